/*
 * Context carrying a viewport point and zoom factor for viewport events.
 */
package com.zenvitec.df.controller;

import android.graphics.PointF;

import com.zenvitec.cm.CmContext;

public class ViewportEventContext extends CmContext {
	public PointF point;
	public float zoom;
}
