/*
 * Declares a view group that lets child views be dragged with start, move, end and cancel calls at
 * touch points. It reports a drop through onItemMoved with source and destination positions.
 */
package com.zenvitec.ui;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

public interface IDraggableContainer {
    public interface OnItemDropListener {
        void onItemMoved(View view, int src, int dst);
    };

    public interface IDraggableItem {
        void setDraggableContainer(IDraggableContainer container);
    }

    void setOnItemDropListener(OnItemDropListener listener);

    boolean isDragging();

    boolean dragBegin(View view, PointF pt);

    void drag(View view, PointF pt);

    void dragEnd(View view, PointF pt);

    void dragCancel(View view);

    ViewGroup asView();
}
