/*
 * Drives editing of selected drawing elements through rubber band overlays, one touch sequence at
 * a time, by routing BEGAN, MOVED, ENDED and CANCELED touches to separate phases. beginTouch picks
 * one rubber band, either by the layer's own hit test or by starting a move on a hit selection,
 * and maps the band's action to a function type. When variation editing is on, it also caches each
 * element's starting properties. moveTouch feeds only changed action values into a shared
 * DrEditContext for live preview. endTouch checks for a net change and runs the resulting
 * direction as a registered command, or takes a deselect path when no band was picked. The fields
 * set in beginTouch are read by the later phases, so BEGAN must come before MOVED or ENDED.
 */
package com.zenvitec.un.draw2.module.mode.interaction;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBand;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandAction;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandle;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandleOwner;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandLayer;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandOwner;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationTarget;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationType;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrDeselectDirection;
import com.zenvitec.un.draw2.module.command.direction.DrDirection;
import com.zenvitec.un.draw2.module.command.direction.DrEditExtraHandleDirection;
import com.zenvitec.un.draw2.module.command.direction.DrResizeDirection;
import com.zenvitec.un.draw2.module.command.direction.DrRotateDirection;
import com.zenvitec.un.draw2.module.command.direction.DrScaleDirection;
import com.zenvitec.un.draw2.module.command.direction.DrSetExtraHandleVariationDirection;
import com.zenvitec.un.draw2.module.command.direction.DrSetVariationDirection;
import com.zenvitec.un.draw2.module.command.direction.DrTranslateDirection;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrPointsBaseElement;
import com.zenvitec.un.draw2.module.element.DrRectBaseElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as both the touch interaction and the owner that rubber bands call back into. Ownership is
 * granted to the bands of touched selections in beginTouch, and is then withdrawn from every band
 * except the chosen one.
 */
public class DrEditInteraction implements DrInteraction, DrOvRubberBandOwner {
	/**
	 * Only the context is kept here; all per-touch state is reset at the start of beginTouch.
	 */
	public DrEditInteraction(DrModuleContext context) {
		m_context = context;
	}

	// override DrInteraction
	@Override
	public DrInteraction.Type type() {
		return DrInteraction.Type.EDIT;
	}

	@Override
	public void handleTouch(DrOvTouch touch) {
		// A null touch is logged and dropped, without changing any per-touch state.
		if (touch == null) {
			DrUtLogger.error(0, null);
			return;
		}

		// Each phase depends on fields set by the earlier ones; touch types not listed are
		// ignored.
		switch (touch.type()) {
		case BEGAN:
			beginTouch(touch);
			break;

		case MOVED:
			moveTouch(touch);
			break;

		case ENDED:
			endTouch(touch);
			break;

		case CANCELED:
			cancelTouch(touch);
			break;

		default:
			break;
		}
	}

	@Override
	public void destroy() {
		// Drops the cached starting values and every reference held between phases. After this,
		// the next beginTouch creates a fresh edit context and map if it needs them.
		if(null != m_variationMap) {
	    	m_variationMap.clear();
	    	m_variationMap = null;
		}
		m_context = null;

		// delete weak refs;
		m_selection = null;
		m_rubberBand = null;
		m_rubberBandLayer = null;
		m_rubberBandAction = null;

		m_editContext = null;
	}

	@Override
	public boolean isActive() {
		return m_isActive;
	}

	/**
	 * The flag is only stored and returned by isActive; nothing else in this class reads it.
	 */
	@Override
	public void setIsActive(boolean isActive) {
		m_isActive = isActive;
	}

	// override DrOvRubberBandOwner
	@Override
	public boolean checkPermissionToTouch(DrOvTouch touch) {
		// Every touch is allowed, so the rubber band alone decides whether a handle or frame is
		// hit.
		return true;
	}

	@Override
	public PointF getPermittedPointForExtraHandle(DrOvRubberBandHandle handle, PointF requestPoint) {
		// Clamping of a dragged extra handle is left to the handle's owner. Without an owner, the
		// error is logged and the requested point is returned unchanged.
		DrOvRubberBandHandleOwner owner = handle.owner();
		if (owner == null) {
			DrUtLogger.error(0, null);
		} else {
			return owner.evaluateCenterPointOfHandle(handle, requestPoint);
		}
		return requestPoint;
	}

	@Override
	public void receiveAction(DrOvRubberBandAction action) {
		// The band pushes its current action here. moveTouch and endTouch read the live translate,
		// scale, angle and fixed-point values from this object.
		m_rubberBandAction = action;
	}

	// own
	private void beginTouch(DrOvTouch touch) {
		// init params
    	m_selection = null;
    	// Every per-touch field is cleared so that nothing from the previous sequence leaks in.
    	m_rubberBand = null;
    	m_rubberBandLayer = null;
    	m_rubberBandAction = null;
    	m_functionType = DrOvRubberBandHandle.FunctionType.NONE;

    	m_noEdit = false;

    	m_prevTranslateX = 0;
    	m_prevTranslateY = 0;
    	// The previous values start at identity: translate 0, scale 1.0, angle 0. A first move
    	// that reports a scale of exactly 1.0 and 1.0 therefore counts as no change.
    	m_prevScaleWidth = 1.0f;
    	m_prevScaleHeight = 1.0f;
    	m_prevAngleInRadians = 0;
    	m_prevCenterPointTranslateX = 0;
    	m_prevCenterPointTranslateY = 0;

    	// Tracks whether handles were hidden for preview, so they are hidden once per touch and
    	// restored in endTouch or cancelTouch.
    	m_rubberBandObjectsAreHiding = false;

    	// check if there is active selections at the touched point.
    	List<DrSelection> selections = m_context.selectionManager().getSelectionsForTouch(touch);
    	// No selection under the touch means no edit. m_rubberBand stays null, so endTouch takes
    	// the deselect path.
    	if (selections == null || selections.size() == 0) {
    		m_noEdit = true;
    		return;
    	}

		// check if overlay and the layer for rubber band are available
    	if (touch.overlay() == null) {
    		// Without an overlay there is no rubber band layer to route the touch through.
    		DrUtLogger.error(0, null);
    		m_noEdit = true;
    		return;
    	}

    	// The layer found by the context's rubber band layer id is used as a rubber band layer for
    	// the rest of the sequence.
    	m_rubberBandLayer = (DrOvRubberBandLayer)touch.overlay().layerWithId(m_context.rubberBandLayerId());
    	if (m_rubberBandLayer == null) {
    		DrUtLogger.error(1, null);
    		m_noEdit = true;
    		return;
    	}

    	// set owner to active selections
    	for (DrSelection selection : selections) {
    		// Owner is set before the layer handles the touch, so any callbacks raised during hit
    		// testing reach this interaction.
    		DrOvRubberBand rubberBand = selection.rubberBand();
    		if (rubberBand != null) {
				selection.rubberBand().setOwner(this);
			} else {
				DrUtLogger.error(2, null);
			}
    	}

    	// handle touch
    	m_rubberBand = m_rubberBandLayer.handleTouch(touch);  //selected rubberband
		// The layer's own hit test, for frame or handles, failed. The code now falls back to
		// starting a move on a selection whose content is hit.
		if (m_rubberBand == null) {
			// get rubber band of selection for touched point

			final float hitTestMargin = m_context.settings().hitTestMargin/m_context.displayZoom();

			// try move
			for(DrSelection selection : IOSUtil.reversedList(selections)) {
				// Inactive selections and selections already in editing state are skipped for this
				// move fallback.
				if (!selection.isActive() || selection.isEditing()) {
					continue;
				}

				if (!selection.isMovable()) {
					continue;
				}

				if (selection.rubberBand() == null) {
					continue;
				}

				final boolean ignore = selection.rubberBand().isActive();
				if (ignore) {
					//動作中のRubberBandの操作を邪魔しない
					continue;
				}

				// Only a selection whose shape is hit within the margin can start a move.
				final boolean hit = selection.hitTestPoint(touch.point(), hitTestMargin);
				if(!hit) {
					continue;
				}

				m_rubberBand = selection.rubberBand();
    			/* boolean */ final boolean begin = m_rubberBandLayer.beginMoveActionWithTouch(touch, m_rubberBand);
				// On success, the action is taken from the band right away, because this path does
				// not go through receiveAction first.
				if(begin) {
					// setRubberBandAction when beginMoveActionWithTouch
					m_rubberBandAction = m_rubberBand.action();
					break;

				} else {
					// A refused move clears the candidate so the loop keeps looking.
					m_rubberBand = null;
				}
			}
		}

		// reset owner of unused rubberBands
		for (DrSelection selection : selections) {
			// Ownership is withdrawn from every band except the chosen one, so only that band
			// keeps reporting to this interaction.
			if (selection.rubberBand() != null && selection.rubberBand() != m_rubberBand) {
				selection.rubberBand().setOwner(null);
			}
		}

		// check if rubberBand is available
		if (m_rubberBand == null) {
			// No band was picked. The layer's touch is ended and the touch is untagged, and
			// endTouch will run the deselect path because m_rubberBand is null.
			m_rubberBandLayer.cancelTouch(touch);
			touch.setTargetSelectionId(null);
			m_noEdit = true;
			return;
		}

		// get the selection of the rubber band object
		m_selection = m_context.selectionManager().getSelectionById(m_rubberBand.uid());
		if (m_selection == null) {
			// A band without a matching selection is released entirely before the touch is marked
			// as no edit.
			DrUtLogger.error(3, null);
			m_rubberBandLayer.cancelTouch(touch);

			m_rubberBand.setOwner(null);
			touch.setTargetSelectionId(null);
			m_noEdit = true;
			return;
		}

		// Tags the touch with the selection being edited; the later failure paths clear this tag
		// again.
		touch.setTargetSelectionId(m_selection.uid());

    	// make sure rubberband UI is visible
    	if(! m_rubberBand.handleVisibility()) {
    		m_rubberBand.setHandleVisibility(true);
    	}
    	if(! m_rubberBand.extraHandleVisibility()) {
    		m_rubberBand.setExtraHandleVisibility(true);
    	}

    	// ignore the variation at touch end for finger and pen
    	switch(touch.device()) {
    	// Finger and pen touches ignore the variation reported at touch end; every other device
    	// keeps it.
    	case FINGER:
    	case PEN:
    		m_rubberBand.setIgnoreTouchEndVariation(true);
    		break;
    	default:
    		m_rubberBand.setIgnoreTouchEndVariation(false);
    		break;
    	}

		// get function type from rubberBand
    	switch (m_rubberBandAction.type()) {
    	case FRAME_MOVED:
    		// check if selection is movable
    		if (! m_selection.isMovable()) {
    			m_noEdit = true;
    			break;
    		} else {
    			m_functionType = DrOvRubberBandHandle.FunctionType.MOVE;
    		}
    		break;

    	case FRAME_RESIZED:
    		// check if selection is resizable, then set option to the rubber band
    		if (! m_selection.isResizable()) {
    			m_noEdit = true;
    			break;
    		} else {
    			// The selection's reversibility is copied to the band before a resize, so that
    			// dragging past the opposite edge follows the selection's rule.
    			m_rubberBand.setIsReversible(m_selection.isReversible());
    		}

    		// get function type with rubberBandHandle
    		m_functionType = m_context.getFunctionTypeOfRubberBandHandle(m_rubberBandAction.rubberBandHandle());
    		break;

    	case FRAME_ROTATED:
    		// check if selection is rotatable
    		if (! m_selection.isRotatable()) {
    			m_noEdit = true;
    			break;
    		}

    		m_functionType = m_context.getFunctionTypeOfRubberBandHandle(m_rubberBandAction.rubberBandHandle());
    		break;

    	case EXTRA_HANDLE_MOVED:
    		m_functionType = DrOvRubberBandHandle.FunctionType.EXTRA_HANDLE;
    		break;

    	default:
    		// An unknown action type leaves right away, before the cancel and option steps below.
    		DrUtLogger.error(4, null);
    		m_noEdit = true;
        	return;
    	}

    	if (m_noEdit) {
    		// A rejected edit ends the layer's touch and releases ownership. moveTouch and
    		// endTouch then see m_noEdit and a non-null band.
    		m_rubberBandLayer.cancelTouch(touch);
			m_rubberBand.setOwner(null);
    	} else {
    		switch (m_functionType) {
        	case RESIZE:
        	case SCALE:
        		// set aspect ratio flag
        		m_rubberBand.setKeepAspectRatio(true);
        		break;

        	case RESIZE_X:
        	case RESIZE_Y:
        		// set non aspect ratio flag
        		m_rubberBand.setKeepAspectRatio(false);
        		break;

        	case ROTATE:
        		// reset rotation step
        		m_rubberBand.setRotationStep(0);
        		break;

        	case STEP_ROTATE:
        		// set rotation step
        		m_rubberBand.setRotationStep(m_context.settings().rotationStep);
        		break;

        	default:
        		break;
        	}

    		// create or reset editContext
			if(null == m_editContext) {
				// The edit context is created once and reused by later touches; each phase
				// overwrites the parts it needs.
				m_editContext = new DrEditContext();
			}

			// In variation mode, endTouch writes absolute values computed from these cached
			// starting values combined with the total change. The map is therefore rebuilt here
			// for every accepted touch.
			if (m_context.editWithVariationAlways()) {
            	
            	// create or clear variationMap
            	if ( null == m_variationMap) {
                	m_variationMap = new HashMap<DrUtId, ArrayList<Object>>();
				}
            	else {
                	m_variationMap.clear();
            	}
				
            	// create & cache variation
            	ArrayList<Object> objects;
            	DrElement element;
            	// Elements are read by order index from the chosen selection only; endTouch later
            	// looks them up by uid.
            	for (int i = 0; i < m_selection.elementCount(); i++) {
                	element = m_selection.getElementAtOrder(i);
                	
                	switch (element.baseType()) {
                	// Layout for RECT entries: indices 0 and 1 hold translate, 2 and 3 hold scale,
                	// 4 and 5 hold the reversing flags, and 6 and 7 are appended below.
                	// setVariationsWithEditContext reads them at exactly these indices.
                	case RECT:
                    	{
                        	DrRectBaseElement rectBaseElement = (DrRectBaseElement) element;
                        	objects = new ArrayList<Object>(8);
                        	// cache
                        	objects.add(rectBaseElement.translateX());  //0
                        	objects.add(rectBaseElement.translateY());  //1
                        	objects.add(rectBaseElement.scaleWidth());  //2
                        	objects.add(rectBaseElement.scaleHeight()); //3
                        	objects.add(rectBaseElement.isReversingX());//4
                        	objects.add(rectBaseElement.isReversingY());//5
                    	}
                    	break;

                	case POINTS:
                        {
                            DrPointsBaseElement pointsBaseElement = (DrPointsBaseElement) element;
                            objects = new ArrayList<Object>(3);
                            // A copy of the transform is cached, so later changes to the element's
                            // matrix during preview do not alter the starting value.
                            objects.add(new Matrix(pointsBaseElement.transform()));
                        }
                    	break;

                	default:
                    	// Other base types get no cache entry, and continue skips the two shared
                    	// appends below. setVariationsWithEditContext logs them as missing.
                    	continue;
                	}
                	
                	// The shared values are appended after the type-specific ones, so the angle
                	// sits at index 6 for RECT and index 1 for POINTS.
                	objects.add(element.angleInDegrees()); //6 or 1
                	objects.add(element.contentScale());  //7 or 2
                	
                	// cache
                	m_variationMap.put(element.uid(), objects);
            	}
        	}
    	}
	}

	private void moveTouch(DrOvTouch touch) {
    	// When beginTouch refused the touch, moves are ignored entirely.
    	if (m_noEdit) {
    		return;
    	}

    	// The layer updates the band's action from this touch. A different band means the touch is
    	// no longer on the chosen band, so the move is logged and skipped.
    	DrOvRubberBand rubberBand = m_rubberBandLayer.handleTouch(touch);
    	if (rubberBand != m_rubberBand){
    		DrUtLogger.error(0, null);
    		return;
    	}

    	// change stays true for any function type not listed, so such moves still trigger a
    	// preview edit.
    	boolean change = true;
    	switch (m_functionType) {
    	case RESIZE:
    	case RESIZE_X:
		case RESIZE_Y:
        	{
            	/* boolean */final boolean hasVariation =
                		m_rubberBandAction.scaleWidth() != m_prevScaleWidth ||
                		m_rubberBandAction.scaleHeight() != m_prevScaleHeight;

            	if (hasVariation) {
               		m_editContext.setResizeContext(m_rubberBandAction.scaleWidth(), m_rubberBandAction.scaleHeight(),
                        		m_rubberBandAction.fixedPoint());
               		// On the first real change, all handles are hidden except the one being
               		// dragged. The flag keeps this from repeating on every move.
               		if((null != m_rubberBand)&&(! m_rubberBandObjectsAreHiding)) {
               			m_rubberBand.setHandleVisibility(false);
               			m_rubberBand.setExtraHandleVisibility(false);
               			m_rubberBandAction.rubberBandHandle().setIsVisible(true);//FIXME: concrete class
               			m_rubberBandObjectsAreHiding = true;
               		}
                	m_prevScaleWidth = m_rubberBandAction.scaleWidth();
                	m_prevScaleHeight = m_rubberBandAction.scaleHeight();
            	} else {
                	change = false;    // no updates
            	}

            	break;
        	}
    		
    	case SCALE:
    		// if scaleWidth changes
			if (m_rubberBandAction.scaleWidth() != m_prevScaleWidth) {
				m_editContext.setScaleContext(m_rubberBandAction.scaleWidth(), m_rubberBandAction.fixedPoint());
				if((null != m_rubberBand)&&(! m_rubberBandObjectsAreHiding)) {
					m_rubberBand.setHandleVisibility(false);
					m_rubberBand.setExtraHandleVisibility(false);
					m_rubberBandAction.rubberBandHandle().setIsVisible(true);//FIXME: concrete class
					m_rubberBandObjectsAreHiding = true;
				}
				m_prevScaleWidth = m_rubberBandAction.scaleWidth();
				m_prevScaleHeight = m_rubberBandAction.scaleHeight();
			} else {
				change = false;
			}
    		break;

    	case ROTATE:
    	case STEP_ROTATE:
    		// Rotation is compared in radians against the last angle seen.
    		if(m_rubberBandAction.angleInRadians() != m_prevAngleInRadians) {
    			m_editContext.setRotateContextWithAngleInRadians(m_rubberBandAction.angleInRadians(), m_rubberBandAction.fixedPoint());
				if((null != m_rubberBand)&&(! m_rubberBandObjectsAreHiding)) {
					m_rubberBand.setHandleVisibility(false);
					m_rubberBand.setExtraHandleVisibility(false);
					m_rubberBandAction.rubberBandHandle().setIsVisible(true);//FIXME: concrete class
					m_rubberBandObjectsAreHiding = true;
				}
				m_prevAngleInRadians = m_rubberBandAction.angleInRadians();
			} else {
				change = false;
			}
    		break;

    	case MOVE:
    		{
        		/* boolean */final boolean hasVariation =
						((m_rubberBandAction.translateX() != m_prevTranslateX) || (m_rubberBandAction.translateY() != m_prevTranslateY));
        		if (hasVariation) {
            		m_editContext.setTranslateContext(m_rubberBandAction.translateX(), m_rubberBandAction.translateY());
            		// A move has no single dragged handle, so all handles are hidden and none is
            		// kept visible.
            		if((null != m_rubberBand)&&(! m_rubberBandObjectsAreHiding)) {
            			m_rubberBand.setHandleVisibility(false);
            			m_rubberBand.setExtraHandleVisibility(false);
            			m_rubberBandObjectsAreHiding = true;
            		}
               		m_prevTranslateX = m_rubberBandAction.translateX();
            		m_prevTranslateY = m_rubberBandAction.translateY();
        		} else {
            		change = false;    // no updates
        		}
            	break;
    		}

    	case EXTRA_HANDLE:
    		{
        		/* boolean */final boolean hasVariation =
                		((m_rubberBandAction.translateX() != m_prevCenterPointTranslateX) || (m_rubberBandAction.translateY() != m_prevCenterPointTranslateY));

        		if (hasVariation) {
            			m_editContext.setEditExtraHandleContext(m_rubberBandAction.rubberBandHandle().centerPoint(), m_rubberBandAction.rubberBandHandle());

            	// Unlike the other cases, the frame is hidden too, leaving only the dragged extra
            	// handle shown.
            	if((null != m_rubberBand)&&(! m_rubberBandObjectsAreHiding)) {
            		m_rubberBand.setFrameVisibility(false);
            			m_rubberBand.setHandleVisibility(false);
            			m_rubberBand.setExtraHandleVisibility(false);
					m_rubberBandAction.rubberBandHandle().setIsVisible(true);//FIXME: concrete class
            			m_rubberBandObjectsAreHiding = true;
            		}
               		m_prevCenterPointTranslateX = m_rubberBandAction.translateX();
            		m_prevCenterPointTranslateY = m_rubberBandAction.translateY();
        		} else {
            		change = false;    // no updates
        		}
            	break;
        	}
    	default:
    		break;
    	}
    	// The selection manager re-applies the preview once for each move that actually changed
    	// something.
    	if (change) {
        	m_context.selectionManager().editSelection(m_selection, m_editContext);
    	}
	}

	private void endTouch(DrOvTouch touch) {
		// Visibility is restored first, so every return path below leaves the band's frame and
		// handles shown.
		if (m_rubberBandObjectsAreHiding) {
			m_rubberBand.setFrameVisibility(true);
			m_rubberBand.setHandleVisibility(true);
			m_rubberBand.setExtraHandleVisibility(true);
			m_rubberBandObjectsAreHiding = false;
    	}

    	// touched empty point or object which has no editable elements
    	if (m_noEdit) {
    		// No band was chosen at begin, which means the touch hit no editable band.
    		if (m_rubberBand == null) {
    			DrDeselectDirection direction = new DrDeselectDirection();
    			direction.initWithContext(m_context);
    			boolean empty = true;

    			List<DrSelection> selections = m_context.selectionManager().getSelectionsForTouch(touch);
    			// The hit test here uses a zero margin, unlike the margin used in beginTouch.
    			for (int i = 0; i < selections.size(); i++) {
    				DrSelection selection = selections.get(i);
                	// A hit selection cancels the whole deselect path and destroys the direction.
                	// Otherwise, removeSelection is called on the direction for each selection
                	// that was examined and missed.
                	if (selection.hitTestPoint(touch.point(), 0f)) {
    					empty = false;
    					direction.destroy();
    					direction = null;
    					break;
    				} else {
    					direction.removeSelection(selection);
    				}
    			}

    			// deselect unhit selections from 'Deselect' direction 
    			if (empty && direction != null) {
    				// The deselect runs with the NORMAL execution type, while an edit at the end
    				// of this method uses REGISTER.
    				DrCommand command = new DrCommand(m_context);
        			command.setDirection(direction);
        			m_context.commandManager().executeCommand(command, DrCommandExecutionType.NORMAL);
    			}
    		} else {
    			// make sure to cancel ongoing rubberBand's touch when Interaction couldn't handle user touch target for rubberBand.
    			m_rubberBandLayer.cancelTouch(touch);
    		}
    		return;
    	}

    	// One last layer update gives the action its final values. A band mismatch is only logged,
    	// and processing goes on.
    	DrOvRubberBand rubberBand = m_rubberBandLayer.handleTouch(touch);
    	if (rubberBand != m_rubberBand){
    		DrUtLogger.error(0, null);
    	}

    	// The decision is redone from the net change of the whole touch: zero translation, both
    	// scales at 1.0, or an angle that is 0 after adjustRadian all mean no edit.
    	switch (m_rubberBandAction.type()) {
    	case FRAME_MOVED:
    		// check if delta is 0
    		m_noEdit = (m_rubberBandAction.translateX() == 0 && m_rubberBandAction.translateY() == 0);
    		break;

    	case FRAME_RESIZED:
    		m_noEdit = (m_rubberBandAction.scaleWidth() == 1.0f && m_rubberBandAction.scaleHeight() == 1.0f);
    		break;

    	case FRAME_ROTATED:
    		// check if angle is 0
    		m_noEdit = DrUtMathUtility.adjustRadian( m_rubberBandAction.angleInRadians() ) == 0;
    		break;

    	case EXTRA_HANDLE_MOVED:
    		if (m_rubberBandAction.rubberBandHandle() != null) {
    			DrOvRubberBandHandle extraHandle = m_rubberBandAction.rubberBandHandle();

    			DrOvRubberBandHandleOwner owner = extraHandle.owner();
    			if (owner != null) {
    				// The owner judges the movement from the handle's starting position to its
    				// current center. For example, a center of (50, 40) with a translation of (10,
    				// 0) is checked as moving from (40, 40).
    				m_noEdit = ! owner.checkMovementOfHandle(
    						extraHandle,
    						extraHandle.centerPoint(),
    						IOSUtil.CGPointMake(
    								extraHandle.centerPoint().x - m_rubberBandAction.translateX(),
    								extraHandle.centerPoint().y - m_rubberBandAction.translateY()));
    			} else {
    				m_noEdit = (m_rubberBandAction.translateX() == 0 && m_rubberBandAction.translateY() == 0);
    			}
    		} else {
    			DrUtLogger.error(1, null);
    			// A missing handle is logged and the touch is still treated as edited.
    			m_noEdit= false;
    		}
    		break;

    	default:
    		DrUtLogger.error(2, null);
    		break;
    	}

    	// cancel rubberBand's touch if not edited
    	if (m_noEdit) {
    		// Nothing changed, so the repaint removes any preview drawn during the moves.
    		m_rubberBandLayer.cancelTouch(touch);

    		// repaint selection
    		m_context.selectionManager().repaintSelection(m_selection, false);
    		return;
    	}

    	List<DrElement> elements = m_selection.getElements();
    	// A selection with no elements left cannot be edited. Its touch is ended and the selection
    	// is refreshed.
    	if (elements.size() == 0) {
    		m_rubberBandLayer.cancelTouch(touch);
    		m_context.selectionManager().updateSelection(m_selection);
    		touch.setTargetSelectionId(null);
    		return;
    	}

    	// create direction with rubberBand Action
    	DrDirection direction = null;    
    	// Each case first writes its final values into m_editContext, then builds the direction
    	// that stores them.
    	switch (m_functionType) {
    	case MOVE:
    		{
        		/* float */final float translateX = m_rubberBandAction.translateX();
        		/* float */final float translateY = m_rubberBandAction.translateY();
        		
        		m_editContext.setTranslateContext(translateX, translateY);
        		direction = createDirectionWithTranslateX(translateX, translateY, elements);
    		}
    		break;

    	case RESIZE:
    	case RESIZE_X:
		case RESIZE_Y:
        	{
            	// fixed point determines resize origin
            	/* float */final float resizeX = m_rubberBandAction.scaleWidth();
            	/* float */final float resizeY = m_rubberBandAction.scaleHeight();
            	/*PointF*/final PointF fixed  = m_rubberBandAction.fixedPoint();
            	
            	m_editContext.setResizeContext(resizeX, resizeY, fixed);
            	direction = createDirectionWithResizeX(resizeX, resizeY, fixed, elements);
            	break;
        	}
        
        
    	case SCALE:
    		{
    			// fixed point determines scale origin
    			/* float */final float scale = m_rubberBandAction.scaleWidth();
    			/*PointF*/final PointF fixed  = m_rubberBandAction.fixedPoint();
    			
    			m_editContext.setScaleContext(scale, fixed);
    			direction = createDirectionWithScale(scale, fixed, elements);
    		}
    		break;

    	case ROTATE:
    	case STEP_ROTATE:
    		{
    			/* float */final float angleInRadians = m_rubberBandAction.angleInRadians();
    			/*PointF*/final PointF fixed  = m_rubberBandAction.fixedPoint();
    			
    			m_editContext.setRotateContextWithAngleInRadians(angleInRadians, fixed);

            // convert radian to degree to store angle
    			/* float */final float angleInDegree = DrUtMathUtility.degreeFromRadian(angleInRadians);
            // fixed point determines rotate origin
    			direction = createDirectionWithAngleInDegrees(angleInDegree, fixed, elements);  
    		}
    		break;

    	case EXTRA_HANDLE:
    		{
    			DrOvRubberBandHandle extraHandle = m_rubberBandAction.rubberBandHandle();
    			/*float*/ final float translateX = m_rubberBandAction.translateX();
    			/*float*/ final float translateY = m_rubberBandAction.translateY();

    			m_editContext.setEditExtraHandleContext(extraHandle.centerPoint(), extraHandle);
    			direction = createDirectionWithExtraHandle(extraHandle, translateX, translateY);
    		}
    		break;

    	default:
    		DrUtLogger.error(3, null);
    		break;
    	}

    	if (null != direction) {
    		// The edit context is published on the module context only while the command runs,
    		// then cleared. The command is shared permanently with everyone and executed as
    		// REGISTER.
    		m_context.setEditContextOfInteraction(m_editContext);
    		// add the execution of command to the queue.
    		DrCommand command = new DrCommand(m_context);
    		command.setDirection(direction);
    		command.setCollaborationType(DrCollaborationType.PERMANENT);
    		command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);
    		m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
    		m_context.setEditContextOfInteraction(null);
    	}

    	// The layer's touch is always ended after an edit, whether or not a direction was built.
    	m_rubberBandLayer.cancelTouch(touch);
    	// update selection for new elements
    	if (m_selection.isEditing()) {
    		// When the selection is in editing state, it is refreshed so that it reflects the new
    		// elements.
    		m_context.selectionManager().updateSelection(m_selection);
    	}
	}

	private void cancelTouch(DrOvTouch touch) {
    	// Cleanup runs only when a band was chosen at begin; otherwise only the repaint below can
    	// happen.
    	if (m_rubberBandLayer != null && m_rubberBand != null) {
    		m_rubberBandLayer.cancelTouch(touch);
    		if(m_rubberBandObjectsAreHiding) {
    			m_rubberBand.setFrameVisibility(true);
    			m_rubberBand.setHandleVisibility(true);
    			m_rubberBand.setExtraHandleVisibility(true);
    			m_rubberBandObjectsAreHiding = false;
        	}

    		// release used resource from preview action of the handle
    		if (m_rubberBandAction != null &&
    				m_rubberBandAction.rubberBandHandle() != null &&
    				m_rubberBandAction.rubberBandHandle().owner() != null) {
    			// Lets the handle's owner release whatever it kept for previewing the handle.
    			m_rubberBandAction.rubberBandHandle().owner().cancelEvaluationOfHandle(m_rubberBandAction.rubberBandHandle());
    		}

    		m_rubberBand.setOwner(null);
    		touch.setTargetSelectionId(null);
    	}

    	if (m_selection != null && m_selection.isEditing()) {
    		// Repainting an editing selection removes any preview left by earlier moves.
    		m_context.selectionManager().repaintSelection(m_selection, false);
    	}
	}

	/**
	 * Builds the translate direction in one of two modes. In variation mode, a fresh edit context
	 * with the same translation turns the cached starting values into absolute ones. Otherwise, a
	 * plain translate direction gets the deltas and each element.
	 */
	private DrDirection createDirectionWithTranslateX(
			float translateX,
			float translateY,
			List<DrElement> elements) {
		DrTranslateDirection translateDirection = null;
		DrSetVariationDirection setVariationDirection = null;
		DrDirection direction = null;

		if (m_context.editWithVariationAlways()) {
        	setVariationDirection = new DrSetVariationDirection();
        	setVariationDirection.initWithContext(m_context);
        	direction = setVariationDirection;

        	DrEditContext editContext = new DrEditContext();
    		editContext.setTranslateContext(translateX, translateY);
        	
        	setVariationsWithEditContext(editContext, setVariationDirection, elements);
		} else {
			translateDirection = new DrTranslateDirection();
			translateDirection.initWithContext(m_context);
			direction = translateDirection;

			translateDirection.setTranslateX(translateX);
			translateDirection.setTranslateY(translateY);
        		
			// add elements
			for (DrElement element : elements) {
				translateDirection.translateElement(element);
			}
		}
		return direction;
	}

	/**
	 * Same two modes as translation, carrying both resize factors and the fixed point as the
	 * origin.
	 */
	private DrDirection createDirectionWithResizeX(
			float resizeX,
			float resizeY,
			PointF fixed,
			List<DrElement> elements) {
		DrResizeDirection resizeDirection = null;
		DrSetVariationDirection setVariationDirection = null;
		DrDirection direction = null;

		if (m_context.editWithVariationAlways()) {
        	setVariationDirection = new DrSetVariationDirection();
        	setVariationDirection.initWithContext(m_context);
        	direction = setVariationDirection;

        	DrEditContext editContext = new DrEditContext();
    		editContext.setResizeContext(resizeX, resizeY, fixed);
        	setVariationsWithEditContext(editContext, setVariationDirection, elements);
		} else {
			resizeDirection = new DrResizeDirection();
			resizeDirection.initWithContext(m_context);
			direction = resizeDirection;
        		
			resizeDirection.setResizeX(resizeX);
			resizeDirection.setResizeY(resizeY);
			resizeDirection.setFixedPoint(fixed);
        		
			// add elements
			for (DrElement element : elements) {
				resizeDirection.resizeElement(element);
			}
		}
		return direction;
	}

	/**
	 * Same two modes, carrying one uniform scale factor and the fixed point.
	 */
	private DrDirection createDirectionWithScale(
			float scale,
			PointF fixed,
			List<DrElement> elements) {
		DrScaleDirection scaleDirection = null;
		DrSetVariationDirection setVariationDirection = null;
		DrDirection direction = null;

		if (m_context.editWithVariationAlways()) {
        	setVariationDirection = new DrSetVariationDirection();
        	setVariationDirection.initWithContext(m_context);
        	direction = setVariationDirection;

        	DrEditContext editContext = new DrEditContext();
    		editContext.setScaleContext(scale, fixed);
        	
        	setVariationsWithEditContext(editContext, setVariationDirection, elements);
		} else {
			scaleDirection = new DrScaleDirection();
			scaleDirection.initWithContext(m_context);
			direction = scaleDirection;
        		
			scaleDirection.setScale(scale);		// set scale
			scaleDirection.setFixedPoint(fixed);	// set fixed point
        		
			for (DrElement element : elements) {
				scaleDirection.scaleElement(element);
			}
		}
		return direction;
	}

	/**
	 * Same two modes. The edit context receives the angle in degrees, which matches what the
	 * rotate direction stores.
	 */
	private DrDirection createDirectionWithAngleInDegrees(
			float angleInDegrees,
			PointF fixed,
			List<DrElement> elements) {
		DrRotateDirection rotateDirection = null;
		DrSetVariationDirection setVariationDirection = null;
		DrDirection direction = null;
		DrEditContext editContext = null;

		if (m_context.editWithVariationAlways()) {
        	setVariationDirection = new DrSetVariationDirection();
        	setVariationDirection.initWithContext(m_context);
        	direction = setVariationDirection;

        	editContext = new DrEditContext();
        	editContext.setRotateContextWithAngleInDegrees(angleInDegrees, fixed);

        	setVariationsWithEditContext(editContext, setVariationDirection, elements);
		} else {
        	rotateDirection = new DrRotateDirection();
        	rotateDirection.initWithContext(m_context);
        	direction = rotateDirection;

        	rotateDirection.setAngleInDegrees(angleInDegrees);		// set angleInDegrees
        	rotateDirection.setFixedPoint(fixed);					// set fixed point
        		
        	for (DrElement element : elements) {
        		rotateDirection.rotateElement(element);
        	}
		}
		return direction;
	}

	/**
	 * Returns null when the handle has no owner, or when the owner is not an element; endTouch
	 * then runs no command. The variation mode is used when the module or the handle's owner asks
	 * for it.
	 */
	private DrDirection createDirectionWithExtraHandle(
			DrOvRubberBandHandle extraHandle,
			float translateX,
			float translateY) {
		DrEditExtraHandleDirection editExtraHandleDirection;
		DrSetExtraHandleVariationDirection setExtraHandleVariationDirection;
		DrDirection direction = null;

		DrOvRubberBandHandleOwner owner = extraHandle.owner();
		if (owner == null) {
			DrUtLogger.error(0, null);
		} else if (!(owner instanceof DrElement) ) {
			DrUtLogger.error(1, null);
    	
		}
		else
    	if (m_context.editWithVariationAlways() || owner.editWithHandleVariationAlways()) {
        	// delegate owner for permission
			/*ReturnableMap*/final Map<String, Number> map =
					owner.getVariationOfHandle(extraHandle, extraHandle.centerPoint());
        	if (map == null) {
        		DrUtLogger.error(2, null);
        	} else {
        		setExtraHandleVariationDirection = new DrSetExtraHandleVariationDirection();
        		setExtraHandleVariationDirection.initWithContext(m_context);
        		direction = setExtraHandleVariationDirection;
    			// register handle owner and variation to direction
        		setExtraHandleVariationDirection.setExtraHandleVariation(map, extraHandle.owner(), extraHandle.owner().getIndexOfHandle(extraHandle));
        	}
		} else {
			editExtraHandleDirection = new DrEditExtraHandleDirection();
			editExtraHandleDirection.initWithContext(m_context);
			direction = editExtraHandleDirection;
			// register handle owner and position of handle
			// since editWithHandleVariationAlways() is false, use centered position
			editExtraHandleDirection.setExtraHandleCenterPoint(extraHandle.centerPoint(), extraHandle.owner(), extraHandle.owner().getIndexOfHandle(extraHandle));
		}
		return direction;
	}

	/**
	 * For each element, turns its cached starting values and the total change in editContext into
	 * absolute values. Elements without a cache entry are logged and skipped.
	 */
	private void setVariationsWithEditContext(
			DrEditContext editContext,
			DrSetVariationDirection setVariationDirection,
			List<DrElement> elements) {
    	/* RectBase */ float translateX;
    	/* RectBase */ float translateY;
    	/* RectBase */ float scaleWidth;
    	/* RectBase */ float scaleHeight;
    	/* RectBase */ boolean isReversingX;
    	/* RectBase */ boolean isReversingY;
    	/* RectBase */ float angleInDegrees;
    	/* RectBase */ float contentScale;
    	
    	/*Affine*/ Matrix transform;
    	/* PointsBase */float angleInDegrees_Points;
		/* PointsBase */float contentScale_Points;

		for (DrElement element : elements) {
			final List<Object> objects = m_variationMap.get(element.uid());
			if(null == objects) {
				DrUtLogger.error(0, null);
				continue;
			}
			
	        switch (element.baseType()) {
	        
	    	case RECT:	// Set properties directly for DrRectBase elements
	    		{
	            	// The casts depend on the order in which beginTouch appended these values for
	            	// RECT elements.
	            	translateX      = (Float)objects.get(0);
	            	translateY      = (Float)objects.get(1);
	    			scaleWidth      = (Float)objects.get(2);
	            	scaleHeight     = (Float)objects.get(3);
	            	isReversingX    = (Boolean)objects.get(4);
	            	isReversingY    = (Boolean)objects.get(5);
	            	angleInDegrees  = (Float)objects.get(6);
	            	contentScale    = (Float)objects.get(7);
	            	
					DrRectBaseElement rectBaseElement = (DrRectBaseElement) element;
	    			// The context derives rect-specific variations from the element's current rect
	    			// and angle before they are combined.
	    			editContext.updateVariationForRectInDegrees(
	    					rectBaseElement.rect(), rectBaseElement.angleInDegrees());
	    			// Translations are added, scales multiplied, reversing flags XORed, angles
	    			// summed and then passed through adjustDegree, and content scales multiplied.
	    			// For example, a cached scaleWidth of 2.0 with a context factor of 1.5 gives
	    			// 3.0, and a cached reversingX of true with a context flag of true gives
	    			// false.
	    			setVariationDirection.setVariationToRectBaseElement(
	    					rectBaseElement,
	    					translateX + editContext.rectTranslateX(),
	    					translateY + editContext.rectTranslateY(),
	    					scaleWidth  * editContext.rectScaleWidth(),
	    					scaleHeight * editContext.rectScaleHeight(),
	    					isReversingX ^ editContext.rectIsReversingX(),
	    					isReversingY ^ editContext.rectIsReversingY(),
	    					DrUtMathUtility.adjustDegree(editContext.angleInDegrees() + angleInDegrees),
	    					contentScale * editContext.contentScale());
	    		}
	    		break;

	    	case POINTS:	// Set properties via Transform for PointsBase elements
	        	{
	            	// The cached transform is the copy taken at begin, so concatenating it with
	            	// the context's transform starts from the pre-touch state.
	            	transform             = (Matrix)objects.get(0);
	            	angleInDegrees_Points = (Float)objects.get(1);
	    			contentScale_Points   = (Float)objects.get(2);
	            	
	            	DrPointsBaseElement pointsBaseElement = (DrPointsBaseElement) element;
	    			// register variation to direction
	            	setVariationDirection.setVariationToPointsBaseElement(pointsBaseElement,
							IOSUtil.CGAffineTransformConcat(transform, editContext.transform()),
							DrUtMathUtility.adjustDegree(editContext.angleInDegrees() + angleInDegrees_Points),
							editContext.contentScale() * contentScale_Points);
	        	}
	        	break;
	    		
			default:
				DrUtLogger.error(0, DrUtIdGenerator.stringFromId(element.uid()));
				break;
			}
		}
	}

	// own
    private boolean m_isActive;
    private DrModuleContext m_context;

	// on edit
    private boolean m_noEdit;

    // weak vars between begin-ended
    private DrSelection m_selection;
    private DrOvRubberBand m_rubberBand;
    private DrOvRubberBandLayer m_rubberBandLayer;
    private DrOvRubberBandAction m_rubberBandAction;

    /**
     * Decides which edit-context setter and which direction each phase uses; NONE means none of
     * the listed cases apply.
     */
    private DrOvRubberBandHandle.FunctionType m_functionType;

    // vars
    private DrEditContext m_editContext;
    /**
     * Maps an element uid to its cached starting values, in the per-type order built by
     * beginTouch.
     */
    private HashMap<DrUtId, ArrayList<Object>> m_variationMap;
    /**
     * The last action values applied in moveTouch, used to skip repeat preview edits; they are
     * reset to identity at each begin.
     */
    private float/*CGFloat*/  m_prevTranslateX;
    private float/*CGFloat*/  m_prevTranslateY;
    private float/*CGFloat*/  m_prevScaleWidth;
    private float/*CGFloat*/  m_prevScaleHeight;
    private float/*CGFloat*/  m_prevAngleInRadians;
    private float/*CGFloat*/  m_prevCenterPointTranslateX;
    private float/*CGFloat*/  m_prevCenterPointTranslateY;

    /**
     * True while handles are hidden for preview; endTouch and cancelTouch restore visibility only
     * when it is set.
     */
    private boolean m_rubberBandObjectsAreHiding;
    
}
