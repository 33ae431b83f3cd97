/*
 * Keeps an ordered list of rubber bands and routes touches to them. When a touch begins, the bands
 * are hit-tested from the last added to the first, and the first hit is stored in a touch-to-band
 * map; later move, long-press, end and cancel events for that touch go to the same band. Adding a
 * band sets its layer and a scale of density divided by zoom, and internalUpdate reapplies that
 * scale before the sprite layer updates. The visible-contents flag follows whether the list is
 * empty.
 */
package com.zenvitec.un.draw2.library.overlay.rubberband;

import com.zenvitec.un.draw2.library.overlay.DrOvLayer;
import com.zenvitec.un.draw2.library.overlay.DrOvLayerType;
import com.zenvitec.un.draw2.library.overlay.DrOvSpriteLayer;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.utility.IOSUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class DrOvRubberBandLayer extends DrOvSpriteLayer implements DrOvLayer {
	
	//--------------------------------------------------------------------------------
	//
	//	Variables
	//
	//--------------------------------------------------------------------------------
	private ArrayList<DrOvRubberBand>				m_rubberbands;
	/**
	 * Each entry lasts from a claimed BEGAN until ENDED or cancelTouch removes it.
	 */
	private HashMap<DrOvTouch, DrOvRubberBand>		m_map;
	private boolean									m_enableNonOwnerRubberBands;
	private float									m_movementThreshold;
	
	//--------------------------------------------------------------------------------
	//
	//	Constructor
	//
	//--------------------------------------------------------------------------------
	public DrOvRubberBandLayer() {
		m_rubberbands				= new ArrayList<DrOvRubberBand>();
		m_map						= new HashMap<DrOvTouch, DrOvRubberBand>();
		m_enableNonOwnerRubberBands	= false;
		m_movementThreshold 		= 0;
		}
	
	//--------------------------------------------------------------------------------
	//
	//	Override
	//
	//--------------------------------------------------------------------------------	
	@Override
	public DrOvLayerType type() {return DrOvLayerType.RUBBER_BAND;}
	
	@Override
	public void clear() {
		removeAllRubberBands();
		super.clear();
		}
	
	@Override
	public void destroy() {
		removeAllRubberBands();
		super.destroy();
		}
	
	//--------------------------------------------------------------------------------
	//
	//	メソッド
	//
	//--------------------------------------------------------------------------------	
	public boolean enableNonOwnerRubberBands() {return m_enableNonOwnerRubberBands;}
	public void setEnableNonOwnerRubberBands(boolean enableNonOwnerRubberBands) {
		m_enableNonOwnerRubberBands = enableNonOwnerRubberBands;
		}
	public boolean addRubberBand(DrOvRubberBand rubberBand) {
		boolean result = true;
		synchronized(this) {
			// A band that is already listed, or that is attached to any layer, is refused, so a
			// band belongs to at most one layer.
			if (m_rubberbands.indexOf(rubberBand) >= 0 || rubberBand.layer() != null) return false;
			// The flag is turned on only when the list goes from empty to one band.
			if (m_rubberbands.size() == 0) super.setHasVisibleContents(true);
			m_rubberbands.add(rubberBand);
			}
		rubberBand.setLayer(this);
		// Needs m_overlay; a density of 2 and a zoom of 4 give a scale of 0.5.
		rubberBand.setScale(m_overlay.density()/m_overlay.zoom());
		return result;
		}
	
	public boolean removeRubberBand(DrOvRubberBand rubberBand) {
		boolean	result = false;
		synchronized(this) {
			int	index = m_rubberbands.indexOf(rubberBand);
			// Removal needs both list membership and this layer as the band's layer; otherwise
			// false is returned and nothing changes.
			if (index >= 0 && rubberBand.layer() == this) {
				m_rubberbands.remove(index);
				if (m_rubberbands.size() == 0) super.setHasVisibleContents(false);
			}
			else return result; 
		}
		rubberBand.setLayer(null);
		return true;
		}
	
	public boolean removeAllRubberBands() {
		synchronized(this) {
			// Every band is detached before the list is cleared; clear and destroy both do this
			// before calling the superclass.
			for (DrOvRubberBand	b : m_rubberbands) {
				b.setLayer(null);
				}
			m_rubberbands.clear();
			super.setHasVisibleContents(false);
			return true;
			}
		}
	public boolean checkRubberBand(DrOvRubberBand rubberBand) {
		synchronized(this) {
			return m_rubberbands.indexOf(rubberBand) >= 0;	
		}
	}
	
	public DrOvRubberBand handleTouch(DrOvTouch touch) {
		// The band is looked up before the switch; for BEGAN nothing should be found yet. The
		// return value is the band that handled the touch, or null.
		DrOvRubberBand rubberband = m_map.get(touch);
		switch (touch.type()) {
			case BEGAN:
				assert(rubberband == null);
				// A touch is claimed only if some band is hit; an unclaimed touch is ignored for
				// all its later events.
				rubberband = hitTest(touch);
				if (rubberband != null) {
					m_map.put(touch, rubberband);
					rubberband.touchBegan();
					}
				break;
			case MOVED:
				if (rubberband != null) rubberband.touchMoved();
				break;
			case LONG_PRESSED:
				if (rubberband != null) rubberband.longPressed();
				break;
			case ENDED:
				if (rubberband != null) {
					rubberband.touchEnded();
					m_map.remove(touch);
					}
				break;
			case CANCELED:
				if (rubberband != null) cancelTouch(touch);
				break;
			default:
				break;
			}

		return rubberband;
		}
	
	public void cancelTouch(DrOvTouch touch) {
		DrOvRubberBand rubberband = m_map.get(touch);
		if (rubberband != null) {
			rubberband.touchCancelled();
			m_map.remove(touch);
			}
		}
	
	public boolean beginMoveActionWithTouch(DrOvTouch touch, DrOvRubberBand rubberBand) {
		boolean	result = false;
		// Starts only for an inactive band and an unclaimed touch, and only if the band accepts
		// the move; the touch is then mapped and touchBegan is sent just as for a hit on BEGAN.
		if (!rubberBand.isActive() && m_map.get(touch) == null) {
			if (rubberBand.beginMoveByTouch(touch)) {
				m_map.put(touch, rubberBand);
				rubberBand.touchBegan();
				result = true;
				}
			}
		return result;
		}
	
	public float movementThreshold() {return m_movementThreshold;}
	public void setMovementThreshold(float movementThreshold) {
		m_movementThreshold = movementThreshold;
		}
	
	//--------------------------------------------------------------------------------
	//
	//	レイヤ更新
	//
	//--------------------------------------------------------------------------------
	private DrOvRubberBand hitTest(DrOvTouch touch) {
		synchronized(this) {
			// The reverse order makes the most recently added band win where bands overlap.
			for (DrOvRubberBand rubberband : IOSUtil.reversedList(m_rubberbands)) {
				if (rubberband.hitTestByTouch(touch)) {
					return rubberband;
					}
				}
			return null;
			}
		}
	
	@Override
	public void internalUpdate() {
		// With m_ignoreCoordinates set, the scale is fixed at 1 whatever the zoom.
		float	scale = m_ignoreCoordinates ? 1 : (m_overlay.density()/m_overlay.zoom());
		synchronized(this) {
			for (DrOvRubberBand	rubberband : m_rubberbands) {
				rubberband.setScale(scale);
				}
			}
		super.internalUpdate();
		}
	
	}
