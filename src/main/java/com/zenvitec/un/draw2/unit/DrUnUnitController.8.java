package com.zenvitec.un.draw2.unit;
import android.graphics.PointF;
import android.util.SparseArray;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.un.draw2.library.gesture.DrGsGestureEventListener;
import com.zenvitec.un.draw2.library.gesture.DrGsGestureRecognizer;
import com.zenvitec.un.draw2.library.overlay.DrOvOverlay;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationManager;
import com.zenvitec.un.draw2.module.command.DrCommandEventListener;
import com.zenvitec.un.draw2.module.mode.DrMode;
import com.zenvitec.un.draw2.module.mode.interaction.DrCalligraphicDrawInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrEditInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrEraseInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrFountainDrawInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrLassoInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrLongPressInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrReducibleDrawInteraction;
import com.zenvitec.un.draw2.module.undo.DrUndoManager;
import java.util.Calendar;
import java.util.Map;

public class DrUnUnitController extends NtUnitController
	implements
		DrUnUnitDefinitions,
		ViewportListener,
		MenuEventListener,
		INsDirectionHandler,
		DrGsGestureEventListener,
		DrUndoManager,
		DrCollaborationManager,
		DrCommandEventListener
{
	private DrUnUnitContext m_context;
	private DrGsGestureRecognizer m_gestureRecognizer;
	private DrGsGestureRecognizer m_gestureRecognizer2;
	private DrOvOverlay m_overlay;
	
	// methods for styles
	
	private DrStPenStyle getCurrentPenStyleForTouch(DrOvTouch t, boolean adjustLineDashOnZoom)
	{
		DrStPenStyle style=m_context.currentPenStyle();
		// update line dash by display zoom
		if(adjustLineDashOnZoom){
			if(style instanceof DrStSimplePenStyle){
				DrStSimplePenStyle simpleStyle=(DrStSimplePenStyle) style;
				if(simpleStyle.lineDash()!=null){
					// Dash lengths are divided by the display zoom so they look the same on
					// screen. For example, at zoom 2.0 the scale is 0.5.
					float scale=1.0f/m_context.displayZoom();
					simpleStyle.updateLineDashWithScale(scale,true);
				}
			}
		}
		return style;
	}
	
	private DrStSimplePenStyle getCurrentEraserStyleForTouch(DrOvTouch t, boolean adjustLineWidthOnZoom)
	{
		DrStSimplePenStyle style=m_context.currentEraserStyle();
		if(adjustLineWidthOnZoom){
			// The line width is divided by the zoom each time this runs. If the context hands back
			// the same object every time, repeated calls keep shrinking it, because the value is
			// not taken from an unscaled base.
			style.setLineWidth(style.lineWidth()/m_context.displayZoom());
		}
		return style;
	}
	
	private DrStSimplePenStyle getCurrentLassoStyleForTouch(DrOvTouch t, boolean adjustLineWidthAndLineDashOnZoom)
	{
		DrStSimplePenStyle style=m_context.currentLassoStyle();
		if(adjustLineWidthAndLineDashOnZoom){
			float scale=1.0f/m_context.displayZoom();
			style.setLineWidth(style.lineWidth()*scale);
			style.updateLineDashWithScale(scale,false);
		}
		return style;
	}
	
	private DrStSimplePenStyle getCurrentRubberBandFrameStyleForTouch(DrOvTouch t, boolean adjustLineWidthAndLineDashOnZoom)
	{
		DrStSimplePenStyle style=m_context.currentRubberBandFrameStyle();
		if(adjustLineWidthAndLineDashOnZoom){
			float scale=1.0f/m_context.displayZoom();
			style.setLineWidth(style.lineWidth()*scale);
			style.updateLineDashWithScale(scale,false);
		}
		return style;
	}
	
	// method for modes
	
	private enum DrUnAppMode
	{
		NONE,
		PEN,
		LASSO,
		ERASER,
	};
	
	private enum DrUnAppPenType
	{
		NONE,
		SIMPLE,
		CALLIGRAPHIC,
		FOUNTAIN,
	};
	
	private enum DrUnAppLassoType
	{
		NONE,
		NORMAL,
		INCLUSIVE,
	};
	
	private class DrUnUnitMode
	{
		DrUnAppMode      appMode;
		DrUnAppPenType   appPenType;
		DrUnAppLassoType appLassoType;
		boolean          markerModeEnabled;
	};
	
	private SparseArray<DrUnUnitMode> m_unitModeMap;
	
	/**
	 * Copies the context's current tool, pen and lasso settings into the touch's mode entry,
	 * creating the entry on first use. The pen type and marker flag are updated only in pen mode,
	 * so otherwise they keep their earlier values.
	 */
	private DrUnUnitMode updateUnitModeForTouch(DrOvTouch t)
	{
		int tuid=t.uid();
		DrUnUnitMode unitMode=m_unitModeMap.get(tuid);
		if(unitMode==null){
			unitMode=new DrUnUnitMode();
			m_unitModeMap.put(tuid,unitMode);
		}
		
		switch(m_context.currentToolMode()){
			case PEN:
				unitMode.appMode=DrUnAppMode.PEN;
				switch(m_context.currentPenType()){
					case SIMPLE:
						unitMode.appPenType=DrUnAppPenType.SIMPLE;
						break;
					case CALLIGRAPHIC:
						unitMode.appPenType=DrUnAppPenType.CALLIGRAPHIC;
						break;
					case FOUNTAIN:
						unitMode.appPenType=DrUnAppPenType.FOUNTAIN;
						break;
					default:
						DrUtLogger.error(0,null);
						unitMode.appPenType=DrUnAppPenType.NONE;
						break;
				}
				unitMode.markerModeEnabled=m_context.markerModeEnabled();
				break;
			case ERASER:
				unitMode.appMode=DrUnAppMode.ERASER;
				break;
			case SELECT:
				unitMode.appMode=DrUnAppMode.LASSO;
				break;
			default:
				unitMode.appMode=DrUnAppMode.NONE;
				break;
		}
		
		if(m_context.inclusiveLassoEnabled()){
			unitMode.appLassoType=DrUnAppLassoType.INCLUSIVE;
		}else{
			unitMode.appLassoType=DrUnAppLassoType.NORMAL;
		}

		return unitMode;
	}
	
	/**
	 * Refreshes the mode entry of every cached touch, including touches that are already in
	 * progress.
	 */
	private void updateUnitModeForAllTouches()
	{
		{
			final int count=m_fingerTouchMap.size();
			for(int i=0;i<count;i++){
				final DrOvTouch t=m_fingerTouchMap.valueAt(i);
				updateUnitModeForTouch(t);
			}
		}
		
		if(m_mouseTouch!=null){
			updateUnitModeForTouch(m_mouseTouch);
		}
		
		for(final DrOvTouch t : m_penTouchMap.values()){
			updateUnitModeForTouch(t);
		}
	}
	
	// methods for touch management & interaction
	
	private int m_penIdCounter;
	private SparseArray<DrOvTouch> m_fingerTouchMap;
	private Map<String,DrOvTouch> m_penTouchMap;
	private DrOvTouch m_mouseTouch;
	
	private boolean m_contextMenuWasShownWhenTouchBegan;

	// ------------------------

	private DrMode m_penMode;
	private DrMode m_eraserMode;
	private DrMode m_lassoMode;
	
	/**
	 * One set of interactions is built per touch and shared across the three modes. A change to an
	 * interaction's state through one mode is therefore seen by the others for the same touch.
	 */
	private void resetInteractionsForTouch(DrOvTouch t)
	{
		DrLassoInteraction lasso=new DrLassoInteraction(m_context);
		DrEraseInteraction eraser=new DrEraseInteraction(m_context);
		DrLongPressInteraction longPress=new DrLongPressInteraction(m_context);
		DrEditInteraction edit=new DrEditInteraction(m_context);
		
		longPress.setHideRubberBandHandlesOfNewSelection(true);
		
		// "pen(foundation)" mode
		m_penMode.setInteractionForTouch(t,edit,DrMode.Process.NORMAL_SELECT);
		m_penMode.setInteractionForTouch(t,longPress,DrMode.Process.LONG_PRESS);
		m_penMode.setInteractionForTouch(t,lasso,DrMode.Process.LONG_PRESS_TOUCH);
		
		// "eraser(foundation)" mode
		m_eraserMode.setInteractionForTouch(t,eraser,DrMode.Process.NORMAL_TOUCH);
		m_eraserMode.setInteractionForTouch(t,edit,DrMode.Process.NORMAL_SELECT);
		m_eraserMode.setInteractionForTouch(t,longPress,DrMode.Process.LONG_PRESS);
		m_eraserMode.setInteractionForTouch(t,lasso,DrMode.Process.LONG_PRESS_TOUCH);
		
		// "lasso(foundation)" mode
		m_lassoMode.setInteractionForTouch(t,lasso,DrMode.Process.NORMAL_TOUCH);
		m_lassoMode.setInteractionForTouch(t,edit,DrMode.Process.NORMAL_SELECT);
		m_lassoMode.setInteractionForTouch(t,longPress,DrMode.Process.LONG_PRESS);
	}
	
	/**
	 * Styles are reset only while nothing is selected, so a touch on a selection keeps the styles
	 * it had from before.
	 */
	private void resetStylesForTouch(DrOvTouch t)
	{
		if(m_context.selectionManager().hasSelection()==false){
			DrUnUnitMode unitMode=m_unitModeMap.get(t.uid());
			if(unitMode==null){
				unitMode=updateUnitModeForTouch(t);
			}
			
			// stroke style / eraser style
			switch(unitMode.appMode){
				case PEN:
					m_context.setStrokeStyleForTouch(t,getCurrentPenStyleForTouch(t,true));
					break;
				case ERASER:
					m_context.setEraserStyleForTouch(t,getCurrentEraserStyleForTouch(t,true));
					break;
				default:
					break;
			}
			
			// lasso style
			m_context.setLassoStyleForTouch(t,getCurrentLassoStyleForTouch(t,true));
		}
	}
	
	private void resetFixedStylesForTouch(DrOvTouch t)
	{
		// rubber-band frame style
		m_context.setRubberBandFrameStyleForTouch(t,getCurrentRubberBandFrameStyleForTouch(t,false));
	}
	
	// methods for long-press
	
	private void updateLongPressSettings()
	{
		// A duration of -1 means long press is off for pen and eraser when it is disabled, and for
		// any other tool mode. The select tool always uses 0.8.
		double duration=-1.0f;
		
		switch(m_context.currentToolMode()){
			case PEN:
			case ERASER:
				duration=m_context.longPressEnabled() ? m_context.longPressDuration() : -1;
				break;
			case SELECT:
				duration=0.8;
				break;
			default:
				break;
		}
		
		// update settings & gesture recognizers
		m_context.settings().longPressDuration=duration;
		m_gestureRecognizer.setLongPressDuration(duration);
		m_gestureRecognizer2.setLongPressDuration(duration);
		
		// apply long-press settings to the active recognizer
		if(m_context.autoWristGuardEnabled()){
			m_gestureRecognizer2.updateLongPressSettings();
		}else{
			m_gestureRecognizer.updateLongPressSettings();
		}
	}
	
	// ------------------------
	
	private void repaintOverlayWithUpdateCoordinates(boolean updateCoordinates,boolean clearAllLassoes,boolean repaintAllSelections,boolean repaintAllLayers)
	{
		if(clearAllLassoes){
			m_context.clearAllLassoes();
		}
		
		if(updateCoordinates){
			this.updateCoordinates();
		}
		
		if(repaintAllSelections){
			m_context.selectionManager().repaintAllSelections();
		}
		
		if(repaintAllLayers){
			m_overlay.repaintAllLayers();
		}
		
		m_overlay.setIsVisible(true);
	}
	
	// ------------------------
	
	private DrOvTouch getFingerTouchWithFinger(int finger)
	{
		DrOvTouch t=null;
		
		// Finger numbers of 100000 or more are rejected and null is returned, so callers must
		// handle a null touch.
		if(finger>=100000){
			DrUtLogger.error(0,null);
			return t;
		}
		// Finger touches use negated finger numbers as uids, so they never collide with pen uids
		// counted up from m_penIdCounter or with the mouse uid 0, provided finger numbers are
		// positive and the counter starts at zero or above. All three kinds share m_unitModeMap,
		// which is keyed by uid.
		final int tuid=-finger;
		final int touchKey=tuid;
		t=m_fingerTouchMap.get(touchKey);
		if(t==null){
			t=new DrOvTouch();
			t.setType(DrOvTouch.Type.NONE);
			t.setDevice(DrOvTouch.Device.FINGER);
			t.setUid(tuid);
			m_fingerTouchMap.put(touchKey,t);
			
			updateUnitModeForTouch(t);
			resetInteractionsForTouch(t);
			resetFixedStylesForTouch(t);
		}
		
		return t;
	}
	
	/**
	 * Each new pen id gets the next counter value as its uid and keeps it for the life of this
	 * controller.
	 */
	private DrOvTouch getPenTouchWithPenId(String penId)
	{
		DrOvTouch t=m_penTouchMap.get(penId);
		if(t!=null){
			return t;
		}else{
			t=new DrOvTouch();
			t.setType(DrOvTouch.Type.NONE);
			t.setDevice(DrOvTouch.Device.PEN);
			t.setUid(m_penIdCounter++);
			m_penTouchMap.put(penId,t);
			
			updateUnitModeForTouch(t);
			resetInteractionsForTouch(t);
			resetFixedStylesForTouch(t);
			
			return t;
		}
	}
	
	/**
	 * The single mouse touch always uses uid 0.
	 */
	private DrOvTouch getMouseTouch()
	{
		if(m_mouseTouch!=null){
			return m_mouseTouch;
		}else{
			m_mouseTouch=new DrOvTouch();
			m_mouseTouch.setType(DrOvTouch.Type.NONE);
			m_mouseTouch.setDevice(DrOvTouch.Device.MOUSE);
			m_mouseTouch.setUid(0);
			updateUnitModeForTouch(m_mouseTouch);
			resetInteractionsForTouch(m_mouseTouch);
			resetFixedStylesForTouch(m_mouseTouch);
			
			return m_mouseTouch;
		}
	}
	
	/**
	 * Only overlay id 1 is mapped. Any other id gives null, which leaves the touch without an
	 * overlay until a later event supplies a valid id.
	 */
	private DrOvOverlay getOverlayWithId(int overlayId)
	{
		DrOvOverlay overlay=null;
		
		switch (overlayId) {
		case 1:
			overlay = m_overlay;
			break;
		}

		return overlay;
	}
	
	private void touchBeganAtPoint(PointF p,DrOvTouch t,Calendar cal,int overlayId)
	{
		if(t.overlay()==null){
			t.setOverlay(getOverlayWithId(overlayId));
		}
		
		boolean cancel=false;
		
		t.setType(DrOvTouch.Type.BEGAN);
		t.setPoint(p);
		t.setStartPoint(p);
		t.setMaxDistanceFromStartPoint(0.0f);
		// Every per-stroke field is reset because DrOvTouch objects are cached and reused for each
		// new stroke from the same finger, pen or mouse.
		t.setTimeOffset(0);
		t.setStartDateTime(cal);
		t.setLongPressed(false);
		t.setIsIgnored(false);
		t.setTargetSelectionId(null);
		
		DrUnUnitMode unitMode=m_unitModeMap.get(t.uid());
		if(unitMode==null){
			unitMode=updateUnitModeForTouch(t);
		}
		
		// The began event handler may mark the touch ignored. That skips style reset and mode
		// dispatch here, and the moved, ended and long-pressed handlers then do nothing for this
		// touch.
		handleTouchBeganEventByTouch(t);
		cancel=t.isIgnored();
		
		if(cancel==false){
			// reset appearance-related states for touch
			resetStylesForTouch(t);
			
			// dispose of interaction by app mode
			switch(unitMode.appMode){
				case PEN:
				{
					if(m_context.selectionManager().hasSelection()==false){
						DrInteraction inter=null;
						
						// dispose of drawing interaction by pen type
						switch(unitMode.appPenType){
							case SIMPLE:
								inter=new DrReducibleDrawInteraction(m_context);
								((DrReducibleDrawInteraction) inter).setMarkerModeEnabled(unitMode.markerModeEnabled);
								break;
							case CALLIGRAPHIC:
								inter=new DrCalligraphicDrawInteraction(m_context);
								((DrCalligraphicDrawInteraction) inter).setMarkerModeEnabled(unitMode.markerModeEnabled);
							    break;
							case FOUNTAIN:
								inter=new DrFountainDrawInteraction(m_context);
								((DrFountainDrawInteraction) inter).setMarkerModeEnabled(unitMode.markerModeEnabled);
								break;
							default:
								DrUtLogger.error(0,null);
								return;
						}
						
						// register drawing interaction
						m_penMode.setInteractionForTouch(t,inter,DrMode.Process.NORMAL_TOUCH);
					}
					
					// set inclusion-only flag to lasso interaction by app lasso type
					{
						DrLassoInteraction lasso=(DrLassoInteraction) m_penMode.getInteractionForTouch(t,DrMode.Process.LONG_PRESS_TOUCH);
						switch(unitMode.appLassoType){
							case NORMAL:
								lasso.setInclusionOnly(false);
								break;
							case INCLUSIVE:
								lasso.setInclusionOnly(true);
								break;
							default:
								break;
						}
					}
					
					m_penMode.handleTouch(t);
					break;
				}
				case ERASER:
				{
					// set inclusion-only flag to lasso interaction by app lasso type
					{
						// This reads the lasso from m_penMode, not m_eraserMode. Both modes were
						// given the same lasso instance for LONG_PRESS_TOUCH in
						// resetInteractionsForTouch, so setting it here changes the one the eraser
						// mode uses.
						DrLassoInteraction lasso=(DrLassoInteraction) m_penMode.getInteractionForTouch(t,DrMode.Process.LONG_PRESS_TOUCH);
						switch(unitMode.appLassoType){
							case NORMAL:
								lasso.setInclusionOnly(false);
								break;
							case INCLUSIVE:
								lasso.setInclusionOnly(true);
								break;
							default:
								break;
						}
					}
					
					m_eraserMode.handleTouch(t);
					break;
				}
				case LASSO:
				{
					// set inclusion-only flag to lasso interaction by app lasso type
					{
						DrLassoInteraction lasso=(DrLassoInteraction) m_lassoMode.getInteractionForTouch(t,DrMode.Process.NORMAL_TOUCH);
						switch(unitMode.appLassoType){
							case NORMAL:
								lasso.setInclusionOnly(false);
								break;
							case INCLUSIVE:
								lasso.setInclusionOnly(true);
								break;
							default:
								break;
						}
					}
					
					m_lassoMode.handleTouch(t);
					break;
				}
				default:
					DrUtLogger.error(1,null);
					break;
			}
		}
	}
	
	private void touchMovedAtPoint(PointF p,DrOvTouch t,long offset,int overlayId)
	{
		// moved
		if(t.isIgnored()==false){
			// track the maximum distance from the start point
			float distance = DrUtPathUtility.getDistanceBetweenPoints(p,t.startPoint());
			if (distance > t.maxDistanceFromStartPoint()) {
				t.setMaxDistanceFromStartPoint(distance);
			}
			
			if(t.overlay()==null){
				t.setOverlay(getOverlayWithId(overlayId));
			}
			
			t.setType(DrOvTouch.Type.MOVED);
			t.setPoint(p);
			t.setTimeOffset(offset);
			
			DrUnUnitMode unitMode=m_unitModeMap.get(t.uid());
			if(unitMode==null){
				unitMode=updateUnitModeForTouch(t);
			}
			
			// dispose of interaction (mode) by app mode
			switch(unitMode.appMode){
				case PEN:
					m_penMode.handleTouch(t);
					break;
				case ERASER:
					m_eraserMode.handleTouch(t);
					break;
				case LASSO:
					m_lassoMode.handleTouch(t);
					break;
				default:
					DrUtLogger.error(0,null);
					return;
			}
			
			handleTouchMovedEventByTouch(t);
		}
	}
	
	private void touchEndedAtPoint(PointF p,DrOvTouch t,long offset,int overlayId)
	{
		// ended
		if(t.isIgnored()==false){
			boolean isTapped=checkTapForTouch(t);
			// A tap is canceled instead of ended only when it lands outside the content bounds,
			// the content bounds are not empty, and nothing is selected. For example, with bounds
			// 800x600, a tap at (900,10) is canceled and a tap at (100,10) is ended.
			boolean shouldBlur=(isTapped && (IOSUtil.CGRectIsEmpty(m_context.contentBounds())==false) && (m_context.selectionManager().hasSelection()==false) ?
				(IOSUtil.CGRectContainsPoint(IOSUtil.CGRectMake(0,0,m_context.contentBounds().width,m_context.contentBounds().height), t.point())==false ? true : false) :
				false);
			
			if(t.overlay()==null){
				t.setOverlay(getOverlayWithId(overlayId));
			}
			
			t.setType(shouldBlur ? DrOvTouch.Type.CANCELED : DrOvTouch.Type.ENDED);
			t.setPoint(p);
			t.setTimeOffset(offset);
			
			DrUnUnitMode unitMode=m_unitModeMap.get(t.uid());
			if(unitMode==null){
				unitMode=updateUnitModeForTouch(t);
			}
			
			boolean selected=false;
			final DrUtId prevId=t.targetSelectionId();
			
			// dispose of interaction (mode) by app mode
			switch(unitMode.appMode){
				case PEN:
					m_penMode.handleTouch(t);
					break;
				case ERASER:
					m_eraserMode.handleTouch(t);
					break;
				case LASSO:
					// restore inclusion-only flag to be used for re-selecting.
					// inclusion-only is turned on in inclusive-lasso-mode when the touch begins.
					if(
						(unitMode.appLassoType==DrUnAppLassoType.INCLUSIVE) &&
						isTapped &&
						(shouldBlur==false) &&
						(m_context.selectionManager().hasSelection()==false) &&
						(m_contextMenuWasShownWhenTouchBegan==false)
					){
						// In inclusive-lasso mode, a plain tap that selects nothing switches the
						// lasso back to non-inclusive so the tap can re-select. touchBeganAtPoint
						// turns inclusion-only back on at the next touch start.
						DrLassoInteraction lasso=(DrLassoInteraction) m_lassoMode.getInteractionForTouch(t,DrMode.Process.NORMAL_TOUCH);
						lasso.setInclusionOnly(false);
					}
					
					m_lassoMode.handleTouch(t);
					break;
				default:
					DrUtLogger.error(0,null);
					return;
			}
			
			if(t.targetSelectionId()!=null){
				// A touch counts as selecting only if its handling set a target selection id that
				// differs from the one it had before. Re-hitting the same selection reports false.
				if((prevId!=null) && prevId.isEqualToId(t.targetSelectionId())){
					selected=false;
				}else{
					selected=true;
				}
			}
			
			if(isTapped){
				handleTouchTappedEventByTouch(t,selected,shouldBlur);
			}else{
				handleTouchEndedEventByTouch(t,selected);
			}
		}
	}
	
	private void touchLongPressedAtPoint(PointF p,DrOvTouch t,long offset,int overlayId)
	{
		// long-pressed
		if(t.isIgnored()==false){
			if(t.overlay()==null){
				t.setOverlay(getOverlayWithId(overlayId));
			}
			
			t.setType(DrOvTouch.Type.LONG_PRESSED);
			t.setPoint(p);
			t.setTimeOffset(offset);
			t.setLongPressed(true);
			
			DrUnUnitMode unitMode=m_unitModeMap.get(t.uid());
			if(unitMode==null){
				unitMode=updateUnitModeForTouch(t);
			}
			
			boolean selected=false;
			final DrUtId prevId=t.targetSelectionId();
			
			// dispose of interaction (mode) by app mode
			switch(unitMode.appMode){
				case PEN:
					m_penMode.handleTouch(t);
					break;
				case ERASER:
					m_eraserMode.handleTouch(t);
					break;
				case LASSO:
					m_lassoMode.handleTouch(t);
					break;
				default:
					DrUtLogger.error(0,null);
					return;
			}
			
			if(t.targetSelectionId()!=null){
				if((prevId!=null) && prevId.isEqualToId(t.targetSelectionId())){
					selected=false;
				}else{
					selected=true;
				}
			}
			
			handleTouchLongPressedEventByTouch(t,selected);
		}
	}
}
