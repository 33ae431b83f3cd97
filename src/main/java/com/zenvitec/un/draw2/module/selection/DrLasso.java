/*
 * Pairs a stroke drawer with a path and forwards style and repaint requests to the drawer,
 * treating a null drawer as nothing to draw. destroy() detaches the drawer from its layer before
 * clearing both references.
 */
package com.zenvitec.un.draw2.module.selection;

import com.zenvitec.cm.share.Path;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvSimpleStrokeDrawer;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;

public class DrLasso {

	private DrOvSimpleStrokeDrawer m_drawer;
	private Path m_path;

	public DrLasso(
				DrOvSimpleStrokeDrawer drawer,
				Path path) {
		m_drawer = drawer;
		m_path = path;
	}

	public DrOvSimpleStrokeDrawer drawer() {
		return m_drawer;
	}

	public DrStSimplePenStyle style() {
		return m_drawer != null ? m_drawer.style() : null;
	}
	public Path path() {
		return m_path;
	}

	public void repaint() {
		if (m_drawer != null) {
			m_drawer.repaint();
		}
	}

	/**
	 * Removes the drawer from its layer only when it has one, then drops both references so later
	 * calls see a null drawer and do nothing.
	 */
	public void destroy() {
		m_path = null;
		if (null != m_drawer) {
			if (null != m_drawer.layer()) {
				m_drawer.layer().removeDrawer(m_drawer);
			}
			m_drawer = null;
		}
	}
}
