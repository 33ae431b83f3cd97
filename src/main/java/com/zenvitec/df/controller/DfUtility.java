/*
 * Static helpers for the page controllers: caching the device DPI, converting between zoom and
 * magnification at a 72 DPI base, attaching or detaching a child controller from its model, unit
 * conversions between millimetres, pixels and points, and the ancestor chain of model IDs.
 * initDeviceDpi must run before the zoom conversions, which read DEVICE_DPI.x.
 */
package com.zenvitec.df.controller;

import android.app.Activity;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import com.zenvitec.df.model.IModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DfUtility
{
	//[Constant]
	public static final float DEFAULT_DPI = 72.0f;
	/**
	 * Zoom limits as magnifications; callers convert the minimum to a zoom with
	 * getZoomFromMagnification.
	 */
	public static final float DEFAULT_MIN_ZOOM = 0.5f;
	public static final float DEFAULT_MAX_ZOOM = 50.0f;
	
	//[Static]
	public static PointF DEVICE_DPI = null;
	
	//[Public static methods]--------------------------------------------------------------
	public static void initialize(Activity context)
	{
		initDeviceDpi(context);
	}
	
	public static void initDeviceDpi(Activity context)
	{
		// Only the first call reads the display metrics; later calls keep the first value.
		if( DEVICE_DPI ==null )
		{
			DisplayMetrics display = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(display);
			DEVICE_DPI = new PointF(display.xdpi, display.ydpi);
		}
	}

	public static float getZoomFromMagnification(float magnification)
	{
		// zoom = x DPI × magnification / 72; at 144 DPI, magnification 1 gives zoom 2, and
		// getMagnificationFromZoom reverses it.
		return DEVICE_DPI.x * magnification / 72.0f;
	}
	
	public static float getMagnificationFromZoom(float zoom)
	{
		return zoom / DEVICE_DPI.x * 72.0f;
	}

	public static DfController attachChildControllerFromModel(IModel childModel, DfController parentController, int childIdx)
	{
		// A fresh context from the parent is used, then the overload below does the work.
		ControllerContext context = parentController.createControllerContext(parentController);
		return attachChildControllerFromModel(childModel, parentController, childIdx, context);
	}

	/** Attach child controller from model. */
	public static DfController attachChildControllerFromModel(IModel childModel, DfController parentController, int childIdx, ControllerContext context)
	{
		context.setRestored(false);											// モデルから作成されることを通知する。
		// Children are built depth-first by the parent's factory; a null result returns null and
		// nothing is attached.
		DfController childController = parentController.getControllerFactory().createAsDepthFirst(context, childModel, childIdx);
		if( childController == null )
		{
			return null;
		}
		DfController.attachToControllerTree(context, parentController, childIdx, childController);
		return childController;
	}

	/** 子コントローラーの切り離しを行う。 */
	public static void detachChildController(DfController childController)
	{
		if( childController != null )
		{
			DfController parentController = childController.getParent();
			// The child must have a parent; the purged and closed flags are both cleared for a
			// plain detach.
			ControllerContext context = parentController.createControllerContext(parentController);
			context.setPurged(false);
			context.setClosed(false);
			DfController.detachFromControllerTree(context, parentController, childController);
		}
	}
	
	//-------------------------------------------------------------------------
	// [Manage unit]
	//-------------------------------------------------------------------------
	// mm -> pixel 変換
	public static float mm2px(float mm, float dpi)
	{
		// 25.4 mm per inch: 25.4 mm at 160 DPI gives 160 px.
		return mm * dpi / 25.4f;
	}
	
	// pixel -> mm 変換
	public static float px2mm(int px, float dpi)
	{
		return px * 25.4f / dpi;
	}

	// mm -> point 変換
	public static float pointFromMm(float mm)
	{
		// 72 points per inch, so 25.4 mm gives 72 pt.
		return mm * 72.0f / 25.4f;
	}
	
	// point -> mm 変換
	public static float mmFromPoint(float point)
	{
		return point * 25.4f / 72.0f;
	}
	
	/**
	 * Double overloads with the same formula as the float pair.
	 */
	public static double getZoomFromMagnification(double magnification) 
	{
		return DEVICE_DPI.x * magnification / 72.0;
	}
	
	public static double getMagnificationFromZoom(double zoom)
	{
		return zoom / DEVICE_DPI.x * 72.0;
	}
	
	// Model の modelID リストを取得する。「親 : 子」の順としている。
	public static List<Integer> getAncestorModelIDs(IModel model)
	{
		List<Integer> ret = new ArrayList<Integer>();
		IModel node = model;
		// Parent links are walked from the model up to the root, then reversed: root 1, child 5,
		// grandchild 9 give [1, 5, 9]; a null model gives an empty list.
		while( node != null )
		{
			ret.add(node.getModelID());
			node = node.getParent();
		}
		Collections.reverse(ret);
		return ret;
	}
}
