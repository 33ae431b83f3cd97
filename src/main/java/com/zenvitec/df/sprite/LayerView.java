/*
 * Abstraction over the Android view showing a Layer: redraw requests, surface size and rect,
 * event, tick and monitor hooks, disposal, and access to the underlying View.
 */
package com.zenvitec.df.sprite;

import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

interface LayerView
{
    void setLayer(Layer layer);
    
    void eventStart();
    void eventStop();
    void dispose();
    
    void setNeedsDisplay();
    void setNeedsDisplay(RectF rect);
    
    Point getSurfaceSize();
    RectF getSurfaceRect();
    
    boolean tick();
    
    void updateFromMonitor();
    
    View asView();
}
