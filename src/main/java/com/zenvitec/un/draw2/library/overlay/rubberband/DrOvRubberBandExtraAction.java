/*
 * Drags an extra handle by the touch's offset from its start, letting the rubber band's owner, if
 * any, replace the point with a permitted one; cancel puts back the center that was captured in
 * prepare.
 */
package com.zenvitec.un.draw2.library.overlay.rubberband;

import android.graphics.PointF;

class DrOvRubberBandExtraAction extends DrOvRubberBandAction {
	private final PointF	m_center = new PointF();
	private DrOvRubberBandOwner 		m_owner = null;
	
	@Override
	void prepare() {
		m_type = DrOvRubberBandAction.Type.EXTRA_HANDLE_MOVED;
		super.prepare();
		m_center.set(m_handle.centerPoint());
		}
	
	@Override
	void start() {
		// The owner is read only when the threshold is crossed, and it is cleared again on cancel.
		m_owner = m_rubberband.owner();
		}
	
	@Override
	boolean update() {
		boolean		result = false;
		if (super.update()) {
			float		prevX = m_translateX;
			float		prevY = m_translateY;
			m_translateX = m_point.x - m_start.x;
			m_translateY = m_point.y - m_start.y;
			PointF point = new PointF(m_center.x + m_translateX, m_center.y + m_translateY);
			if (m_owner != null) {
				point = m_owner.getPermittedPointForExtraHandle(m_handle, point);
				m_translateX = point.x - m_center.x;
				m_translateY = point.y - m_center.y;
				}
			// The handle moves, and update returns true, only when the permitted offset differs
			// from the previous update, so an owner that pins the point stops further updates.
			if (m_translateX != prevX || m_translateY != prevY) {
				m_handle.setCenterPoint(point);
				result = true;
				}
			}
		return result;
		}
	
	@Override
	void cancel() {
		super.cancel();
		m_handle.setCenterPoint(m_center);
		m_owner = null;
		}
	
	} // DrOvRubberBandExtraAction
