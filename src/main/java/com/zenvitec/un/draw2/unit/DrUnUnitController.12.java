package com.zenvitec.un.draw2.unit;

import android.graphics.PointF;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.IAutoScrollSupporter;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteDataProvider;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.un.draw2.library.gesture.DrGsGestureEventListener;
import com.zenvitec.un.draw2.library.gesture.DrGsGestureRecognizer;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtApplicationUtility;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationManager;
import com.zenvitec.un.draw2.module.command.DrCommandEventListener;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.undo.DrUndoManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Touch state below is shared between the tap and cancel handlers and the draw-began and
 * draw-ended notifications, so each begin must be matched by one end.
 */
public class DrUnUnitController extends NtUnitController implements DrUnUnitDefinitions, ViewportListener, MenuEventListener, INsDirectionHandler, DrGsGestureEventListener, DrUndoManager, DrCollaborationManager, DrCommandEventListener {
	private DrUnUnitContext				m_context;
	private DrUtId						m_selectionIdForContextMenu;

	/**
	 * The number of active touches as counted here, or -1 once it has drifted from the gesture
	 * recognizer's own count; while it is -1 it stays unused until it can be resynced.
	 */
	private int							m_touchCount;
	private boolean						m_notifyingTouch;
	/**
	 * Set when a touch began while a context menu was showing; a later plain tap then does not
	 * reopen the menu on the selection.
	 */
	private boolean						m_contextMenuWasShownWhenTouchBegan;

	private DrSelection					m_autoScrollTargetSelection;
	private IAutoScrollSupporter		m_autoScrollSupporter;

	private boolean						m_autoWristGuardEnabled;
	private DrGsGestureRecognizer		m_gestureRecognizer;
	private DrGsGestureRecognizer		m_gestureRecognizer2;

	/**
	 * Ignore fills a menu slot whose command is unavailable, so the argument list passed to
	 * showContextMenuWithOption keeps the same shape.
	 */
	private enum MenuItem {
		Ignore,
		MoveToShareLayer,
		Cut,
		Copy,
		Paste,
		Remove,
		AddTextUnit,
		AddItem,
		AddShape,
		Group,
		UnGroup,
		BringToFront,
		SendToBack,
		SelectBelow,
		RegisterItem,
		ChangeStyle,
		ChangeShapeStyle,
		Order,
		ShowInformationView,
		CombineTextUnits,
		ConvertToFontTextUnit,
		ConvertToStrokeTextUnit,
		UnitMenus,
	}

    /**
     * An internal subroutine for handling a touch-tapped message by the given touch object.
     *
     * @param touch a touch object
     * @param selectionWasTapped true if the selection was tapped
     * @param releaseFocus true if the focused unit should be unfocused, false otherwise
     */
    private void handleTouchTappedEventByTouch(DrOvTouch touch, boolean selectionWasTapped, boolean releaseFocus) {
		// The touch count is lowered first, so the draw-ended notice is sent even if the selection
		// handling below shows a menu or moves focus.
		decrementTouchCountAndNotifyDrawEnded();
		if (m_autoScrollSupporter != null) {
    		m_autoScrollSupporter.autoScrollingEnded();
    		m_autoScrollSupporter = null;
    		m_autoScrollTargetSelection = null;
		}

        if (touch.targetSelectionId() != null) {
            DrSelection selection = m_context.selectionManager().getSelectionById(touch.targetSelectionId());
            if (selection != null) {
				selection.setTouchPosition(touch.point());
				if (selectionWasTapped) {
					showContextMenuOnSelection(selection);
				} else {
					NtUnitController focusableController;
					// A focusable unit under the tap takes focus in place of the menu.
					if ((focusableController = m_context.focusableUnitHitTestAtPoint(touch.point(), selection)) != null) {
						m_context.focusToUnit(focusableController, touch.point(), true);
					} else if (!m_contextMenuWasShownWhenTouchBegan) {
						showContextMenuOnSelection(selection);
					}
				}
            }
        }
		// Blurring runs last, after any focus change or menu request above.
		if (releaseFocus)
			m_context.blurAtPoint(touch.point(), true);
    }

    /**
     * An internal subroutine for handling a touch-canceled message by the given touch object.
     *
     * @param touch a touch object
     */
    private void handleTouchCanceledEventByTouch(DrOvTouch touch) {
		// A cancel ends the touch and any auto-scroll like a tap does, but never opens a menu or
		// changes focus.
		decrementTouchCountAndNotifyDrawEnded();
		if (m_autoScrollSupporter != null) {
    		m_autoScrollSupporter.autoScrollingEnded();
    		m_autoScrollSupporter = null;
    		m_autoScrollTargetSelection = null;
		}
    }


	private void incrementTouchCountAndNotifyDrawBegan() {
		// Out of sync: resync only when the recognizer sees exactly one touch, which is this new
		// touch, so counting restarts from zero.
		if ((m_touchCount < 0)) {
			// With the wrist guard on, the second recognizer is the one whose count is compared.
			if (m_autoWristGuardEnabled) {
				if (m_gestureRecognizer2.touchCount() == 1) {
					m_touchCount = 0;
				}
			} else {
				if (m_gestureRecognizer.touchCount() == 1) {
					m_touchCount = 0;
				}
			}
		}
		if ((m_touchCount >= 0)) {
			m_touchCount++;
			if (m_autoWristGuardEnabled) {
				// Any mismatch with the recognizer marks the count unknown (-1), and no draw-start
				// is sent.
				if (m_touchCount != m_gestureRecognizer2.touchCount()) {
					m_touchCount = -1;
				}
			} else {
				if (m_touchCount != m_gestureRecognizer.touchCount()) {
					m_touchCount = -1;
				}
			}
			if (m_touchCount == 1) {
				// userDrawingStart is sent at most once until the matching userDrawingEnd clears
				// m_notifyingTouch.
				if (! m_notifyingTouch) {
		           	NtEditorWindowController editorViewController = m_context.editorWindowController();
		           	if (null != editorViewController) {
		           		editorViewController.userDrawingStart();
						m_notifyingTouch = true;
		           	}
				}
			}
		}
	}

	private void decrementTouchCountAndNotifyDrawEnded() {
		// A count of zero or -1 is never lowered, so extra end or cancel events cannot push it
		// further down.
		if ((m_touchCount > 0)) {
			m_touchCount--;
			if ((m_touchCount == 0)) {
				if (m_notifyingTouch) {
		           	NtEditorWindowController editorWindowController = m_context.editorWindowController();
		           	if (null != editorWindowController) {
		           		editorWindowController.userDrawingEnd();
		           	}
					m_notifyingTouch = false;
				}
			}
			if (m_autoWristGuardEnabled) {
				if (m_touchCount != m_gestureRecognizer2.touchCount()) {
					m_touchCount = -1;
				}
			} else {
				if (m_touchCount != m_gestureRecognizer.touchCount()) {
					m_touchCount = -1;
				}
			}
		}
		// If the count is unknown, a pending draw-start is still ended here, so the editor is not
		// left in drawing state.
		if ((m_touchCount < 0)) {
			if (m_notifyingTouch) {
	           	NtEditorWindowController editorWindowController = m_context.editorWindowController();
	           	if (null != editorWindowController) {
	           		editorWindowController.userDrawingEnd();
	           	}
				m_notifyingTouch = false;
			}
		}
	}
	
	private void showContextMenuAtPoint(final PointF point) {
		// A zero-size rect anchors the menu at the point itself.
		showContextMenuOnRect(IOSUtil.CGRectMake(point.x, point.y, 0.0f, 0.0f));
	}

	private void showContextMenuOnRect(final RectEx rect) {
		final DrUnUnitController controller = this;
		// Menu building runs on the main thread; the fields read and written here are changed only
		// from this runnable.
		DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
			@Override
			public void run() {
				// No selection owns a menu opened at a point, so any earlier selection id is
				// cleared.
				m_selectionIdForContextMenu = null;

				HashMap<String, Object> option = new HashMap<String, Object>();
				option.put("DrR", rect);

				boolean menuPaste = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_PASTE)) {
					int clipboardType = NtNoteDataProvider.getClipboardType(CmUtils.getApplicationContext());
					if (clipboardType == -1
							|| clipboardType == 2
							|| clipboardType == 3) {
						menuPaste = false;
					}
				}
				boolean menuAddText = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_ADD_TEXT_UNIT)) {
					menuAddText = false;
				}
				boolean menuAddItem = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_PUTIN_PARTS)) {
					menuAddItem = false;
				}
				boolean menuAddShape = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_PUTIN_SHAPE)) {
					menuAddShape = false;
				}

				controller.showContextMenuWithOption(
					option, rect,
					menuPaste ? MenuItem.Ignore : MenuItem.Paste,
					menuAddText ? MenuItem.Ignore : MenuItem.AddTextUnit,
					menuAddItem ? MenuItem.Ignore : MenuItem.AddItem,
					menuAddShape ? MenuItem.Ignore : MenuItem.AddShape
				);
			}
		});
    }

	private void showContextMenuOnSelection(final DrSelection selection) {
		final DrUnUnitController controller = this;
		DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Remembered so the chosen menu command can be matched to this selection.
				m_selectionIdForContextMenu = selection.uid();

				RectEx rect;
				// A rubber-band selection anchors the menu on the band's bounds, not on the bounds
				// of its elements.
				if (selection.rubberBand() != null) {
					rect = selection.rubberBand().bounds();
				} else {
		    		rect = selection.bounds();
				}

				HashMap<String, Object> option = new HashMap<String, Object>();
				option.put("DrR", rect);
				option.put("DrS", selection.uid());

				DrElementManager elementManager = m_context.elementManager();
				Set<DrUtId> elementIds = new HashSet<DrUtId>();

				boolean hasStroke = false;
				boolean hasShape = false;
				boolean hasArrow = false;
				boolean hasInformation = false;
				for (int i = 0; i < selection.elementCount(); i++) {
					DrElement element = selection.getElementAtOrder(i);
					elementIds.add(element.uid());
					switch (element.type()) {
					case STROKE: hasStroke = true; break;
					case SHAPE:  hasShape = true; break;
					case ARROW: hasArrow = true; break;
					default: break;
					}
					if (element.information() != null) {
						hasInformation = true;
					}
				}

				// Lowest and highest drawing orders held by the selection. With no element found
				// they stay at -1 and Integer.MAX_VALUE.
				int maxElementOrder = -1;
				int minElementOrder = Integer.MAX_VALUE;
				for (int i = 0; i < elementManager.elementCount(); i++) {
					DrElement element = elementManager.getElementByOrder(i);
					if (elementIds.contains(element.uid())) {
						if (i > maxElementOrder)
							maxElementOrder = i;
						if (i < minElementOrder)
							minElementOrder = i;
					}
				}

				boolean isTrialMode = m_context.isTrialMode();

				// Moving to the share layer also needs another controller to be collaborating.
				boolean disableMoveToShareLayer = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_COLLABO_MOVE_TO_SHARELAYER)) {
		   			if (m_context.collaboratingAnotherController() == null)
		   				disableMoveToShareLayer = true;
		   			else
		   				disableMoveToShareLayer = false;
				}
				boolean disableCut = true;
				if (!isTrialMode) {
					if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_CUT)) {
						disableCut = false;
					}
				}
				boolean disableCopy = true;
				if (!isTrialMode) {
					if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_COPY)) {
						disableCopy = false;
					}
				}
				boolean disablePaste = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_PASTE)) {
					int clipboardType = NtNoteDataProvider.getClipboardType(CmUtils.getApplicationContext());
					if (clipboardType == -1
							|| clipboardType == 2
							|| clipboardType == 3) {
						disablePaste = false;
					}
				}
				boolean disableGroup = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_GROUP)) {
					// Grouping needs more than one element and is not offered when the selection
					// is exactly the members of one existing group.
					if (selection.elementCount() != 1) {
						if (selection.groupIds() != null && selection.groupIds().size() == 1 && selection.groupMemberOnly()) {
							// disable group
						} else {
							disableGroup = false;
						}
					}
				}
				boolean disableUnGroup = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_UNGROUP)) {
					if (selection.groupIds() != null && selection.groupIds().size() != 0) {
						disableUnGroup = false;
					}
				}
				boolean disableBringToFront = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_BRING_TO_FRONT)) {
					// The selection already fills the top block when min order plus its size
					// reaches the count. For example, 10 elements with 3 selected from order 7
					// give 3 + 7 = 10, so the item is hidden; from order 6 it is shown.
					if (selection.elementCount() + minElementOrder < elementManager.elementCount()) {
						disableBringToFront = false;
					}
				}
				boolean disableSendToBack = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SEND_TO_BACK)) {
					// The selection already fills the bottom block when max order + 1 equals its
					// size. For example, 3 selected at orders 0 to 2 give 2 + 1 = 3, so the item
					// is hidden.
					if (maxElementOrder + 1 > selection.elementCount()) {
						disableSendToBack = false;
					}
				}
				boolean disableSelectBelow = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SELECT_BELOW)) {
	            	PointF position = selection.touchPosition();
	            	// A coordinate equal to Float.MAX_VALUE means no touch position is recorded,
	            	// so select-below is not offered.
	            	if (position.x < Float.MAX_VALUE && position.y < Float.MAX_VALUE) {
	            		DrElement element = null;
	    				Set<DrUtId> hitted = m_context.hitTestAtPoint(position, null);
	    				if (hitted != null && hitted.size() > 0) {  	// at least one candidate
	    					// Orders are ascending, so the loop leaves n at the highest hit order
	    					// still below the selection.
	    					List<Integer> orders = elementManager.getSortedElementOrdersByAscending(true, hitted);
	    					if (orders == null) {
	    						DrUtLogger.error(1, null);
	    						orders = new ArrayList<Integer>();
	    					}
	    					int n = -1;
	    					for (Integer order : orders) {
	    						if (order >= minElementOrder) {
	    							break;
	    						}
	    						n = order;
	    					}
	    					// nothing below the selection: take the topmost hit element above it
	    					if (n < 0
	    							&& orders.get(orders.size() - 1) > maxElementOrder) {
	    						n = orders.get(orders.size() - 1);
	    					}
	    					// Guards against an order outside the element list before the lookup.
	    					if (n >= 0 && n < elementManager.elementCount()) {
	    						element = elementManager.getElementByOrder(n);
	    					}
	    				}
	    				if (element != null) {
	                		disableSelectBelow = false;
	                		// The chosen element id goes with the menu under "DrN" so the command
	                		// can select it.
	                		option.put("DrN", element.uid());
	    				}
	            	}
				}
				boolean disableChangeStyle = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_CHANGE_STYLE)) {
					if (hasStroke) {
						disableChangeStyle = false;
					}
				}
				boolean disableChangeShapeStyle = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_CHANGE_SHAPE_STYLE)) {
					if (hasShape || hasArrow) {
						disableChangeShapeStyle = false;
					}
				}
				boolean disableShowInformationView = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SHOW_OBJECT_INFO_VIEW)) {
					if (hasInformation) {
						disableShowInformationView = false;
					}
				}
				boolean disableOrder = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_ORDER)) {
					// Ordering needs more than one element and is not offered for members of a
					// single connected group.
					if (selection.elementCount() != 1) {
						if (selection.groupMemberOnly() &&
								selection.connectedGroupComponents().size() == 1) {
							// disable order
						} else {
							disableOrder = false;
						}
					}
				}
				boolean disableCombineTextUnits = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_TEXTUNIT_COMBINE)) {
					disableCombineTextUnits = false;
				}
				boolean disableConvertToFontTextUnit = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_EDIT_CONVERTTEXT_TOFONT)) {
					disableConvertToFontTextUnit = false;
				}
				boolean disableConvertToStrokeTextUnit = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_EDIT_CONVERTTEXT_TOSTROKE)) {
					disableConvertToStrokeTextUnit = false;
				}
				controller.showContextMenuWithOption(
					option, rect,
					disableMoveToShareLayer ? MenuItem.Ignore : MenuItem.MoveToShareLayer,
					disableCut ? MenuItem.Ignore : MenuItem.Cut,
					disableCopy ? MenuItem.Ignore : MenuItem.Copy,
					disablePaste ? MenuItem.Ignore : MenuItem.Paste,
					MenuItem.Remove,
					disableGroup ? MenuItem.Ignore : MenuItem.Group,
					disableUnGroup ? MenuItem.Ignore : MenuItem.UnGroup,
					disableBringToFront ? MenuItem.Ignore : MenuItem.BringToFront,
					disableSendToBack ? MenuItem.Ignore : MenuItem.SendToBack,
					disableSelectBelow ? MenuItem.Ignore : MenuItem.SelectBelow,
					isTrialMode ? MenuItem.Ignore : MenuItem.RegisterItem,
					disableChangeStyle ? MenuItem.Ignore : MenuItem.ChangeStyle,
					disableChangeShapeStyle ? MenuItem.Ignore : MenuItem.ChangeShapeStyle,
					disableOrder ? MenuItem.Ignore : MenuItem.Order,
					disableShowInformationView ? MenuItem.Ignore : MenuItem.ShowInformationView,
					disableCombineTextUnits ? MenuItem.Ignore : MenuItem.CombineTextUnits,
					disableConvertToFontTextUnit ? MenuItem.Ignore : MenuItem.ConvertToFontTextUnit,
					disableConvertToStrokeTextUnit ? MenuItem.Ignore : MenuItem.ConvertToStrokeTextUnit,
					MenuItem.UnitMenus
				);
			}
		});
	}

}
