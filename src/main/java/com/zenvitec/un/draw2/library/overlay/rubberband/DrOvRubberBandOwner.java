/*
 * Callbacks a rubber band's owner supplies: taking actions, constraining extra-handle points and
 * allowing touches.
 */
package com.zenvitec.un.draw2.library.overlay.rubberband;

import android.graphics.PointF;

import com.zenvitec.un.draw2.library.overlay.DrOvTouch;

public interface DrOvRubberBandOwner {
	void receiveAction(DrOvRubberBandAction action);
	PointF getPermittedPointForExtraHandle(DrOvRubberBandHandle handle, PointF point);
	boolean checkPermissionToTouch(DrOvTouch touch);
	}
