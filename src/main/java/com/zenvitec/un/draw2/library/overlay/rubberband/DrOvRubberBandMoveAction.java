/*
 * Drags the whole rubber band. Once past the threshold, each update offsets the bounds captured in
 * prepare by the touch's total displacement, and cancel sets those starting bounds back.
 */
package com.zenvitec.un.draw2.library.overlay.rubberband;

import com.zenvitec.cm.RectEx;

class DrOvRubberBandMoveAction extends DrOvRubberBandAction {
	private final RectEx	m_bounds = new RectEx();
	private final RectEx	m_bounds0 = new RectEx();
	
	@Override
	void prepare() {
		m_type = DrOvRubberBandAction.Type.FRAME_MOVED;
		super.prepare();
		m_bounds0.set(m_rubberband.contentBounds());
		}
	
	@Override
	boolean update() {
		boolean		result;
		if (!super.update()) {
			result = false;
			}
		else {
			m_translateX = m_point.x - m_start.x;
			m_translateY = m_point.y - m_start.y;
			m_bounds.set(m_bounds0);
			// Starting from m_bounds0 each time makes the result depend only on the latest touch
			// point, not on earlier updates.
			m_bounds.offset(m_translateX, m_translateY);
			m_rubberband.setContentBounds(m_bounds);
			result = true;
			}
		return result;
		}
	
	@Override
	void cancel() {
		super.cancel();
		m_rubberband.setContentBounds(m_bounds0);
		}
	
	}
