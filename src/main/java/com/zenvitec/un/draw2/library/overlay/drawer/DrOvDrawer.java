/*
 * Contract shared by overlay drawers: a drawer is attached to a DrOvDrawerLayer, reports
 * completion to its DrOvDrawerOwner, and is fed by begin, path-building calls and temporary
 * preview calls, then end or cancel.
 */
package com.zenvitec.un.draw2.library.overlay.drawer;

import android.graphics.PointF;

public interface DrOvDrawer {
	public DrOvDrawerOwner owner();
	public void setOwner(DrOvDrawerOwner owner);

	public DrOvDrawerLayer layer();
	public void setLayer(DrOvDrawerLayer layer);

	public int uid();
	public void setUid(int id);

	public boolean ending();
	public void end();

	public void begin();
	public void cancel();

	public void moveToPoint(PointF p);
	public void addLineToPoint(PointF p);
	public void addQuadCurveToPoint(PointF p, PointF c);

	public void addTemporaryLineToPoint(PointF p);
	public void addTemporaryQuadCurveToPoint(PointF p, PointF c);

	public void repaint();
}
