/*
 * Overlay layer that holds the active drawers and hangs each drawer's sprite under its own sprite
 * through setLayer. Adding and removing change the list under a lock, then attach or detach the
 * sprite outside it. A drawer whose end() is still pending is detached only in a viewport repaint
 * callback, so its sprite stays shown until then.
 */
package com.zenvitec.un.draw2.library.overlay.drawer;

import com.zenvitec.un.draw2.library.overlay.DrOvLayerType;
import com.zenvitec.un.draw2.library.overlay.DrOvSpriteLayer;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.ArrayList;
import java.util.Iterator;

public class DrOvDrawerLayer extends DrOvSpriteLayer {
	private final ArrayList<DrOvDrawer> m_drawers = new ArrayList<DrOvDrawer>();

	public DrOvDrawerLayer() {
		// Auto-visibility is turned off once through super, and the override below ignores every
		// later call, so it stays off.
		super.setAutoVisible(false);
		super.setHasVisibleContents(true);
	}

	// -- AutoVisible --
	@Override
	public void setAutoVisible(boolean auto) { }

	// -- Drawer --
	public boolean addDrawer(DrOvDrawer drawer) {
		synchronized(m_drawers) {
			// すでに保持されている場合は
			if(m_drawers.indexOf(drawer) >= 0 || drawer.layer() != null) {
				return false;
			}
			m_drawers.add(drawer);
		}
		drawer.setLayer(this);
		
		return true;
	}

	public boolean removeDrawer(DrOvDrawer drawer) {
		synchronized(m_drawers) {
			// 保持されていない場合は
			int index;
			if((index = m_drawers.indexOf(drawer)) < 0 || drawer.layer() != this) {
				return false;
			}
			
			// 追加されている場合は
			m_drawers.remove(index);
		}
		
		// For a drawer whose end() is pending, detaching waits for the viewport's repaint
		// callback, so its sprite stays on this layer until then.
		if(drawer.ending() == true) {
			m_overlay.getViewport().postRepaintCallback(new Runnable() {
				@Override
				public void run() {
					drawer.setLayer(null);
				}
			});
		} else {
			drawer.setLayer(null);
		}

		return true;
	}

	public boolean removeAllDrawers() {
		synchronized(m_drawers) {
			if(m_drawers.size() > 0) {
				
				for(Iterator<DrOvDrawer> iterator = m_drawers.iterator(); iterator.hasNext(); ){
					DrOvDrawer _drawer = iterator.next();
					// With three drawers of which one is ending, two are detached here; the third
					// is moved into remains and detached in the repaint callback, and the list
					// ends empty either way.
					if(_drawer.ending() == false){
						iterator.remove();
						_drawer.setLayer(null);
					}
				}
				
				if(m_drawers.size() > 0){
					final ArrayList<DrOvDrawer> remains = new ArrayList<DrOvDrawer>(m_drawers);
					m_drawers.clear();
					m_overlay.getViewport().postRepaintCallback(new Runnable() {
						@Override
						public void run() {
							for(DrOvDrawer drawer : remains) {
								drawer.setLayer(null);
							}
						}
					});
				}
			}
		}

		repaint();
		return true;
	}

	public boolean checkDrawer(DrOvDrawer drawer) {
		synchronized(m_drawers) {
			return m_drawers.indexOf(drawer) >= 0;
		}
	}

	// -- SpriteLayer --
	@Override
	public DrOvLayerType type() { return DrOvLayerType.DRAWER; }

	@Override
	public void clear() {
		removeAllDrawers();
		super.clear();
	}

	@Override
	public void destroy() {
		removeAllDrawers();
	}

	/**
	 * DrOvSpriteDrawer.end runs its completion task through this; if posting fails, the failure is
	 * only logged.
	 */
	void invokeLater(Runnable action) {
		if(m_overlay.getViewport().post(action) == false) {
			DrUtLogger.error(0, "could not post action");
		}
	}
}
