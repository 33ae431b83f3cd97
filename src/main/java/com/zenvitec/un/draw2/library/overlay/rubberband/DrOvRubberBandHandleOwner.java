/*
 * Declares what an owner of rubber band handles must answer: how many handles there are, how
 * handles map to indexes, how a handle's center converts to and from a map of named numbers,
 * whether handles are enabled, and how to compare or apply such maps, judge movement and cancel an
 * evaluation. The map keys and their meaning are set by each implementer.
 */
package com.zenvitec.un.draw2.library.overlay.rubberband;

import android.graphics.PointF;

import java.util.Map;

public interface DrOvRubberBandHandleOwner {
	
	int getHandleCount();
	
	DrOvRubberBandHandle getHandleAtIndex(int index);
	int getIndexOfHandle(DrOvRubberBandHandle handle);
	PointF evaluateCenterPointOfHandle(DrOvRubberBandHandle handle, PointF centerPoint);
	PointF getCenterPointOfHandle(DrOvRubberBandHandle handle, Map<String, Number> variation);
	boolean handlesEnablement ();
	void setHandlesEnablement (boolean enablement);
	Map<String, Number> getVariationOfHandle(DrOvRubberBandHandle handle);
	Map<String, Number> getVariationOfHandle(DrOvRubberBandHandle handle, PointF centerPoint);
	boolean checkVariationsEqualityOfHandle(DrOvRubberBandHandle handle, Map<String, Number> variation1, Map<String, Number> variation2);
	boolean applyUnknownVariation(Map<String, Number> variation);
	void setVariationOfHandle(DrOvRubberBandHandle handle, Map<String, Number> variation);
	boolean checkMovementOfHandle(DrOvRubberBandHandle handle, PointF point1, PointF point2);
	boolean editWithHandleVariationAlways();
	void cancelEvaluationOfHandle(DrOvRubberBandHandle handle);
	}
