package com.zenvitec.un.draw2.unit;
import android.graphics.PointF;
import android.view.View;
import com.zenvitec.cm.CmContext;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.IAutoScrollSupporter;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.gesture.DrGsGestureEventListener;
import com.zenvitec.un.draw2.library.overlay.DrOvOverlay;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationManager;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationTarget;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationType;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandEventListener;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrAddRemoveDirection;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.unit.DrUnitElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.undo.DrUndoManager;
import com.zenvitec.un.draw2.unit.tag.DrUnTagProxy;
import com.zenvitec.un.draw2.unit.tag.DrUnTaggableObject;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drawing-unit controller that routes view, gesture, menu, undo and command events to the shared
 * DrUnUnitContext. Once m_closed is set, every entry point only logs and returns, or falls back to
 * the superclass for command handling.
 */
public class DrUnUnitController extends    NtUnitController
                                implements DrUnUnitDefinitions, ViewportListener, MenuEventListener, INsDirectionHandler, DrGsGestureEventListener, DrUndoManager, DrCollaborationManager, DrCommandEventListener {
    private boolean m_autoScrollEnabled;
    private IAutoScrollSupporter m_autoScrollSupporter;
    private DrSelection m_autoScrollTargetSelection;
    private boolean m_closed;
    private DrUnUnitContext m_context;
    private boolean m_delayEndRegistration;
    private boolean m_delayingEndRegistration;
    private DrOvOverlay m_overlay;
    private boolean m_scrollStarted;
    DrUnTagProxy m_tagProxy;
    private boolean m_zoomStarted;
    private final PointF m_autoScrollDisplayOrigin = new PointF();

    // Delete child unit controller
    @Override
    public void removeUnit(NtUnitController childUnitController, CmContext commandContext) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

  		// Only a child that maps to a unit element is removed. The removal runs as a registered
  		// command shared permanently with everyone, so it can be undone and is sent to
  		// collaborators. An unknown child is ignored.
  		DrUnitElement unitElement = m_context.getUnitElementByChildUnitController(childUnitController);
        if (unitElement != null) {
            DrAddRemoveDirection addRemoveDirection = (DrAddRemoveDirection) new DrAddRemoveDirection().initWithContext(m_context);
            addRemoveDirection.removeElement(unitElement);

            DrCommand command = new DrCommand(m_context);
            command.setDirection(addRemoveDirection);
            command.setCollaborationType(DrCollaborationType.PERMANENT);
            command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);
            m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
        }
    }

    // Find unit by point
    @Override
    public NtUnitController unitHitTest(PointF point) {
        NtUnitController unitController = null;

        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return unitController;
        }

        // Find element by point
        DrElementManager elementManager = m_context.elementManager();
        // The search walks from the highest order down, so the topmost unit that contains the
        // point wins when units overlap. Only a distance of exactly 0 counts as a hit.
        for (int order = elementManager.lastElementOrder(); order >= 0; order--) {
            DrElement element = elementManager.getElementByOrder(order);
            if (element.type() == DrElementType.UNIT) {
                DrUnitElement unitElement = (DrUnitElement)element;
                if (unitElement.distanceToPoint(point) == 0) {
                    unitController = unitElement.unit();
                    break;
                }
            }
        }

        return unitController;
    }

    // Get tag object by specified ID
    public CtTaggableObject getTaggableObject(String objectId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return null;
        }

        // Argument check
        if (objectId == null) {
            DrUtLogger.error(1, null);
            return null;
        }

        return m_tagProxy.getTaggableObjectWithObjectId(objectId, false);
    }
    // Find tag object by point(local for self)
    @Override
    public CtTaggableObject tagHitTest(PointF point) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return null;
        }

        // Find unit by point
        NtUnitController unitController = unitHitTest(point);
        if (unitController == null) {
            return null;
        }

        // Parent to Local
        point = unitController.getBaseSprite().parentToLocal(point);
        // Call in unit
        return unitController.tagHitTest(point);
    }

    // Perform command
    @Override
    public boolean performCommand(NtCommand command, CmContext commandContext) {
        boolean response = true;

        // ViewController are already closed -> do nothing
        if (m_closed) {
            // After close, commands still go to the superclass so the base behaviour and the
            // return value are kept.
            DrUtLogger.error(0, null);
            response = super.performCommand(command, commandContext);
            return response;
        }

        switch (command) {
        // Share layer
        case CMD_COLLABO_MOVE_TO_SHARELAYER:
        // Edit
        case CMD_COPY:
        case CMD_PASTE:
        case CMD_CUT:
        case CMD_REMOVE:
        // Group
        case CMD_GROUP:
        case CMD_UNGROUP:
        // Order
        case CMD_BRING_TO_FRONT:
        case CMD_SEND_TO_BACK:
        // Parts
        case CMD_REGISTERMYITEM:
        case CMD_INSERT_PARTS:
        // Other
        case CMD_INSERT_SHAPE:
        case CMD_SELECT_BELOW:
        case CMD_ORDER_LEFT:
        case CMD_ORDER_RIGHT:
        case CMD_ORDER_TOP:
        case CMD_ORDER_BOTTOM:
        case CMD_ORDER_HORIZONTAL:
        case CMD_ORDER_VERTICAL:
        case CMD_ORDER_HORIZONTAL_ADJUST:
        case CMD_ORDER_VERTICAL_ADJUST:
        case CMD_ORDER_LATTICE:
        case CMD_DRAW_CLEAR:
        case CMD_DRAW_CHANGE_LONGPRESSSETTING:
            // Cancel any touches and lassoes
            cancelAllTouches();
            m_context.clearAllLassoes();

            switch (command) {
            // Share layer
            case CMD_COLLABO_MOVE_TO_SHARELAYER:
                // Move to share layer
                handleMoveToShareLayerCommand(commandContext);
                break;
            // Edit
            case CMD_COPY:
                // Copy
                handleCopyCommand(commandContext);
                break;
            case CMD_PASTE:
                // Paste
                handlePasteCommand(commandContext);
                break;
            case CMD_CUT:
                // Cut
                handleCutCommand(commandContext);
                break;
            case CMD_REMOVE:
                // Delete
                handleRemoveCommand(commandContext);
                break;
            // Group
            case CMD_GROUP:
                // Group
                handleGroupCommand(commandContext);
                break;
            case CMD_UNGROUP:
                // Ungroup
                handleUngroupCommand(commandContext);
                break;
            // Order
            case CMD_BRING_TO_FRONT:
                // Bring to front
                handleBringToFrontCommand(commandContext);
                break;
            case CMD_SEND_TO_BACK:
                // Send to back
                handleSendToBackCommand(commandContext);
                break;
            // Parts
            case CMD_REGISTERMYITEM:
                // Register favorite item
                handleRegisterPartsCommand(commandContext);
                break;
            case CMD_INSERT_PARTS:
                // Insert parts
                handleInsertPartsCommand(commandContext);
                break;
            // Other
            case CMD_INSERT_SHAPE:
                // Insert shape
                handleInsertShapeCommand(commandContext);
                break;
            case CMD_SELECT_BELOW:
                // Select below element
                handleSelectBelowCommand(commandContext);
                break;
            case CMD_ORDER_LEFT:
            case CMD_ORDER_RIGHT:
            case CMD_ORDER_TOP:
            case CMD_ORDER_BOTTOM:
            case CMD_ORDER_HORIZONTAL:
            case CMD_ORDER_VERTICAL:
            case CMD_ORDER_HORIZONTAL_ADJUST:
            case CMD_ORDER_VERTICAL_ADJUST:
            case CMD_ORDER_LATTICE:
                // Align
                handleOrderCommand(command, commandContext);
                break;
            case CMD_DRAW_CLEAR:
                // Remove all
                handleRemoveAllCommand(commandContext);
                break;
            case CMD_DRAW_CHANGE_LONGPRESSSETTING:
                // Change longpress setting
                handleChangeLongPressSettingCommand(commandContext);
                break;
            }
            break;
        default:
            // Commands not listed above are left to NtUnitController, and its result is returned.
            // Listed commands always report true.
            response = super.performCommand(command, commandContext);
            break;
        }

        return response;
    }
    @Override
    public boolean processInhibitCommand(NtCommand command) {
        boolean isInhibit = false;

        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            isInhibit = super.processInhibitCommand(command);
            return isInhibit;
        }

    	switch (command)
        {
        // Draw order
    	case CMD_ORDER:
    		// CMD_ORDER is blocked only when the DrawOrder feature is unavailable. Otherwise the
    		// superclass decides.
    		if (!NtFeatureManager.getInstance().isAvailable(NtFeature.DrawOrder)) {
    			isInhibit = true;
            	return isInhibit;
    		}
    		break;
    	}

    	isInhibit = super.processInhibitCommand(command);
        return isInhibit;
    }

    // Perform undo or redo
    @Override
    public void performUndoOrRedo(boolean isUndo, IModel undoModel) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        // CommandManager are not created -> do nothing
        if (m_context.commandManager() == null) {
            DrUtLogger.error(1, null);
            return;
        }

        // The undo or redo flag stays set for the whole rebuild and execution, and is cleared
        // after executeCommands returns.
        if (isUndo)
            m_context.setIsUndoing(true);
        else
            m_context.setIsRedoing(true);

        // Cancel any touches and lassoes
        cancelAllTouches();
        m_context.clearAllLassoes();

    	// Set not notify
    	m_context.setNotifyUnit(false);

    	// From Undo, Redo Model create DrCommand list.
        List<DrCommand> commandList = new ArrayList<DrCommand>();

        // Each child of the undo model is expected to be one serialized command. Children that
        // fail the check or fail to restore are logged and skipped, so an empty or partly broken
        // model replays only the valid commands, in sibling order.
        IModel child = DrAcModel.firstChild(undoModel);
    	while (child != null) {
    		if (DrCommand.checkCommandModel(child)) {
    			DrCommand command = new DrCommand(m_context);
                // Restore for undo or for redo
                if (command.restoreFromModel(child, isUndo, !isUndo)) {
    			    commandList.add(command);
                } else {
                    DrUtLogger.error(2, null);
                    // A command that fails to restore is destroyed right away, because it is never
                    // handed to the command manager.
                    command.destroy();
                }
			} else {
				DrUtLogger.error(3, null);
			}

    		child = DrAcModel.nextSibling(child);
    	}

        if (isUndo) {
            m_context.commandManager().executeCommands(commandList, DrCommandExecutionType.UNDO);
            m_context.setIsUndoing(false);
        } else {
            m_context.commandManager().executeCommands(commandList, DrCommandExecutionType.REDO);
            m_context.setIsRedoing(false);
        }

    	// Set notify
    	m_context.setNotifyUnit(true);
    }

    // Scroll view
    @Override
    public void scrollStart() {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        // Already started -> do nothing
        if (m_scrollStarted) {
            return;
        }
        m_scrollStarted = true;

        // Dismiss context menu with animation
        if (showingContextMenu()) {
            dismissContextMenuWithAnimation(true);
        }
        // Hide overlay
        m_overlay.setIsVisible(false);
    }
    @Override
    public void scrollEnd(boolean inertia) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        // Inertia scrolling follows -> do nothing
        if (inertia) {
            return;
        }

        // When already ended -> do nothing
        if (!m_scrollStarted) {
            return;
        }
        m_scrollStarted = false;

        // During auto-scroll only the first coordinate update is requested. Otherwise the other
        // flags are passed too, which the comment in scrollChanged ties to clearing selection and
        // lasso.
        if (m_autoScrollSupporter != null) {
            repaintOverlayWithUpdateCoordinates(true, false, false, false);
        } else {
            repaintOverlayWithUpdateCoordinates(true, true, true, false);
        }
    }
    @Override
    public void scrollChanging() {
    }
    @Override
    public void scrollChanged() {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        // Auto scrolling -> do not clear selection and lasso
        if ((m_autoScrollSupporter != null) && (m_autoScrollTargetSelection != null) && (m_autoScrollTargetSelection.touch() != null)) {
            // Update coordinates
            repaintOverlayWithUpdateCoordinates(true, false, false, false);

            // Acquire current position on the display (logical position)
            PointF displayLeftTop = m_context.displayLeftTop();

            // Get current touch position
            PointF currentPoint = m_autoScrollTargetSelection.touch().point();

            // Compensated touch coordinates (add delta of display position to currentPoint)
            currentPoint.x += displayLeftTop.x - m_autoScrollDisplayOrigin.x;
            currentPoint.y += displayLeftTop.y - m_autoScrollDisplayOrigin.y;

            // Disable auto scroll before emulate touch pan
            m_autoScrollEnabled = false;

            // Emulate touch move
            PointF point = currentPoint;
            DrOvTouch touch = m_autoScrollTargetSelection.touch();
            // The elapsed time is measured from the real start of the touch, so the synthetic move
            // carries a time that matches the ongoing gesture.
            long timeElapsed = Calendar.getInstance().getTimeInMillis() - m_autoScrollTargetSelection.touch().startDateTime().getTimeInMillis();

            // A gesture id of -1 marks this move as synthetic, not as coming from the gesture
            // recognizer.
            touchMovedAtPoint(point, touch, timeElapsed, -1);

            // Reenable auto scrolling
            m_autoScrollEnabled = true;

            // Update current position
            m_autoScrollDisplayOrigin.set(displayLeftTop);
        } else {
            repaintOverlayWithUpdateCoordinates(true, true, true, false);
        }
    }
    @Override
    public void scrollInertiaStart() {
    }
    @Override
    public void scrollInertiaEnd(boolean complete) {
        if (complete) {
            scrollChanged();
        }
    }

    // Zoom view
    @Override
    public void zoomStart() {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        // Already started -> do nothing
        if (m_zoomStarted) {
            return;
        }
        m_zoomStarted = true;

        // Dismiss context menu with animation
        if (showingContextMenu()) {
            dismissContextMenuWithAnimation(true);
        }
        // Hide overlay
        m_overlay.setIsVisible(false);
    }
    @Override
    public void zoomEnd(boolean isRebound) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        // In rebound
        if (isRebound) {
            return;
        }

        // When already ended -> do nothing
        if (!m_zoomStarted) {
            return;
        }
        m_zoomStarted = false;

        if (m_autoScrollSupporter != null) {
            repaintOverlayWithUpdateCoordinates(true, false, false, false);
        } else {
            repaintOverlayWithUpdateCoordinates(true, true, true, false);
        }
    }
    @Override
    public void zoomChanging() {
    }
    @Override
    public void zoomChanged() {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        if (m_autoScrollSupporter != null) {
            repaintOverlayWithUpdateCoordinates(true, false, false, false);
        } else {
            repaintOverlayWithUpdateCoordinates(true, true, true, false);
        }
    }
    @Override
    public void zoomReboundStart() {
    }
    @Override
    public void zoomReboundEnd(boolean isCanceled) {
        // The argument is the inverse of isCanceled. A cancelled rebound goes through the normal
        // zoom end.
        zoomEnd(!isCanceled);
    }

    // Size changed
    @Override
    public void sizeChanged(int w, int h) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        if (m_autoScrollSupporter != null) {
            repaintOverlayWithUpdateCoordinates(true, false, false, false);
        } else {
            // A size change outside auto-scroll also sets the fourth update flag. Scroll and zoom
            // ends leave it off.
            repaintOverlayWithUpdateCoordinates(true, true, true, true);
        }
    }

    // Handle menu event
    public void onSelect(View view, Object tag, Object optionalInfo) {
        Map<String, ?> optionalInfoMap;
        // Menu info that is not a Map is replaced by an empty map, so the handler always receives
        // a map. Keys are assumed to be Strings and are not checked.
        if (optionalInfo instanceof Map<?, ?>) {
            optionalInfoMap = (Map<String, ?>)optionalInfo;
        } else {
            optionalInfoMap = new HashMap<String,Object>();
        }
        // The menu item's tag must be an NtCommand, or this cast throws.
        fireCommandForContextMenuComponent(view, (NtCommand)tag, optionalInfoMap);
    }

    // Handle finger events
    // Finger touch began
    @Override
    public void fingerTouchBeganAtPoint(PointF point, int finger, Calendar startDateTime, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        // Each finger number maps to its own touch object, so simultaneous fingers are tracked
        // apart. All input kinds then go through the same touch pipeline.
        DrOvTouch touch = getFingerTouchWithFinger(finger);
        touchBeganAtPoint(point, touch, startDateTime, gestureId);
    }
    // Finger touch moved
    @Override
    public void fingerTouchMovedAtPoint(PointF point, int finger, long timeElapsed, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        DrOvTouch touch = getFingerTouchWithFinger(finger);
        touchMovedAtPoint(point, touch, timeElapsed, gestureId);
    }
    // Finger touch ended
    @Override
    public void fingerTouchEndedAtPoint(PointF point, int finger, long timeElapsed, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        DrOvTouch touch = getFingerTouchWithFinger(finger);
        touchEndedAtPoint(point, touch, timeElapsed, gestureId);
    }
    // Finger touch longpressed
    @Override
    public void fingerTouchLongPressedAtPoint(PointF point, int finger, long timeElapsed, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        DrOvTouch touch = getFingerTouchWithFinger(finger);
        touchLongPressedAtPoint(point, touch, timeElapsed, gestureId);
    }
    // Finger touch canceled
    @Override
    public void fingerTouchCanceled(int finger, long timeElapsed, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        DrOvTouch touch = getFingerTouchWithFinger(finger);
        touchCanceled(touch, timeElapsed, gestureId);
    }

    // Handle pen events
    // Pen touch began
    @Override
    public void penTouchBeganAtPoint(PointF point, String penId, Calendar startDateTime, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        // Pens are told apart by their id, so each pen keeps its own touch state.
        DrOvTouch touch = getPenTouchWithPenId(penId);
        touchBeganAtPoint(point, touch, startDateTime, gestureId);
    }
    // Pen touch moved
    @Override
    public void penTouchMovedAtPoint(PointF point, String penId, long timeElapsed, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        DrOvTouch touch = getPenTouchWithPenId(penId);
        touchMovedAtPoint(point, touch, timeElapsed, gestureId);
    }
    // Pen touch ended
    @Override
    public void penTouchEndedAtPoint(PointF point, String penId, long timeElapsed, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        DrOvTouch touch = getPenTouchWithPenId(penId);
        touchEndedAtPoint(point, touch, timeElapsed, gestureId);
    }
    // Pen touch longpressed
    @Override
    public void penTouchLongPressedAtPoint(PointF point, String penId, long timeElapsed, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        DrOvTouch touch = getPenTouchWithPenId(penId);
        touchLongPressedAtPoint(point, touch, timeElapsed, gestureId);
    }
    // Pen touch canceled
    @Override
    public void penTouchCanceled(String penId, long timeElapsed, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        DrOvTouch touch = getPenTouchWithPenId(penId);
        touchCanceled(touch, timeElapsed, gestureId);
    }

    // Handle mouse events
    // Mouse(Pen) touch begin
    @Override
    public void mouseTouchBeganAtPoint(PointF point, Calendar startDateTime, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        // There is only one mouse touch, so mouse events always share one touch object.
        DrOvTouch touch = getMouseTouch();
        touchBeganAtPoint(point, touch, startDateTime, gestureId);
    }
    // Mouse(Pen) touch moved
    @Override
    public void mouseTouchMovedAtPoint(PointF point, long timeElapsed, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        DrOvTouch touch = getMouseTouch();
        touchMovedAtPoint(point, touch, timeElapsed, gestureId);
    }
    // Mouse(Pen) touch ended
    @Override
    public void mouseTouchEndedAtPoint(PointF point, long timeElapsed, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        DrOvTouch touch = getMouseTouch();
        touchEndedAtPoint(point, touch, timeElapsed, gestureId);
    }
    // Mouse(Pen) touch longpressed
    @Override
    public void mouseTouchLongPressedAtPoint(PointF point, long timeElapsed, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        DrOvTouch touch = getMouseTouch();
        touchLongPressedAtPoint(point, touch, timeElapsed, gestureId);
    }
    // Mouse(Pen) touch canceled
    @Override
    public void mouseTouchCanceled(long timeElapsed, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        DrOvTouch touch = getMouseTouch();
        touchCanceled(touch, timeElapsed, gestureId);
    }

    // Undo
    // Get undo model
    public IModel undoModel() {
        // Not undo registering
        if (!m_context.undoRegistering()) {
            DrUtLogger.error(0, null);
            return null;
        }

        return m_context.undoModel();
    }
    // Returns true if delays endRegistration.
    public boolean delayEndRegistration() {
        return m_delayEndRegistration;
    }
    // Sets the flag to delay endRegistration.
    public void setDelayEndRegistration(boolean is) {
        // Turning the delay on, or turning it off while no end is pending, only changes the flag.
        // Turning it off after endRegistration was deferred runs the deferred end here, so the
        // pending undo registration is closed before the flag changes.
        if (is || !m_delayingEndRegistration) {
            // immediately
            m_delayEndRegistration = is;
        } else {
            // end registration immediately and  set flag
            // Undo by self
            if (m_context.undoBySelf()) {
                endEdit(m_context.undoEditContext());
                m_context.setUndoEditContext(null);
                m_context.setUndoBySelf(false);
            }
            // Clear undo information
            m_context.setUndoModel(null);
            m_context.setUndoRegistering(false);

            // reset Flag
            m_delayingEndRegistration = false;

            // setting new flag
            m_delayEndRegistration = is;
        }

    }

    // Begin undo
    public void beginRegistration() {
        // Already undo registering
        if (m_context.undoRegistering()) {
            DrUtLogger.error(0, null);
            return;
        }

        // Start undo registering
        m_context.setUndoRegistering(true);

        // undo: Begin an own edit if the caller has no undo edit context
        if (m_context.undoEditContext() == null) {
            m_context.setUndoEditContext(beginEdit(null));
            m_context.setUndoBySelf(true);
        }
        // undo: Undo edit context could not be created
        if (m_context.undoEditContext() == null) {
            // logical error or out of memory
            DrUtLogger.error(1, null);

            // This rolls back only what this method began. A caller's edit context is left alone.
            if (m_context.undoBySelf()) {
                // undo: By self
                endEdit(null);
                // undo: By self
                m_context.setUndoBySelf(false);
            }
            m_context.setUndoRegistering(false);
            return;
        }

        // Create an undo model
        m_context.setUndoModel(NtControllerUndoPerformer.makeNewUndoModelForController(this, "U"));
        // create undo model is failed
        if (m_context.undoModel() == null) {
            // logical error or out of memory
            DrUtLogger.error(2, null);

            if (m_context.undoBySelf()) {
                // End undo edit context
                endEdit(m_context.undoEditContext());
                // undo edit context nil
                m_context.setUndoEditContext(null);
                m_context.setUndoBySelf(false);
            }
            m_context.setUndoRegistering(false);
            return;
        }

        // Set the version
        int ver = 5;
        DrAcModel.setVersion(ver, m_context.undoModel());

        // Sets the type
        DrAcModel.setIntPropertyForName("R", 0, m_context.undoModel());

        // Add undo model by the edit context
        m_context.undoEditContext().addUndo(m_context.undoModel(), true);
    }

    // Register undo model
    public void registerUndoModel(IModel undoModel) {
        // Not undo registering
        if (!m_context.undoRegistering()) {
            DrUtLogger.error(0, null);
            return;
        }

        // Argument check
        if (undoModel == null) {
            DrUtLogger.error(1, null);
            return;
        }
        // Only models that pass the command-model check are added as children. performUndoOrRedo
        // applies the same check when it rebuilds commands from these children.
        if (!DrCommand.checkCommandModel(undoModel)) {
            DrUtLogger.error(2, null);
            return;
        }

        // Add the command model as a child of the undo model
        DrAcModel.addChild(undoModel, m_context.undoModel());
    }

    // End undo
    public void endRegistration() {
        // Not undo registering
        if (!m_context.undoRegistering()) {
            DrUtLogger.error(0, null);
            return;
        }

        // While the delay flag is set, the end is only recorded in m_delayingEndRegistration. The
        // undo model and edit context stay open until setDelayEndRegistration(false) finishes
        // them.
        if (m_delayEndRegistration) {
            // Register the end but deferred process
            m_delayingEndRegistration = true;
            return;
        }

        // Undo by self
        if (m_context.undoBySelf()) {
            // End the undo edit context
            endEdit(m_context.undoEditContext());
            // undo editing context should nil
            m_context.setUndoEditContext(null);
            // undo flag by its own
            m_context.setUndoBySelf(false);
        }

        // Initialize the undo model
        m_context.setUndoModel(null);

        // Reset undo registration
        m_context.setUndoRegistering(false);
    }

    // Cancel undo
    public void cancelRegistration() {
        // Not undo registering
        if (!m_context.undoRegistering()) {
            DrUtLogger.error(0, null);
            return;
        }

        // Initialize the undo model
        DrAcModel.removeChildren(m_context.undoModel());

        // Undo by self
        if (m_context.undoBySelf()) {
            // End the undo edit context
            endEdit(m_context.undoEditContext());
            // undo editing context should nil
            m_context.setUndoEditContext(null);
            // undo flag by its own
            m_context.setUndoBySelf(false);
        }
        // Initialize the undo model
        m_context.setUndoModel(null);

        // reset registration
        m_context.setUndoRegistering(false);
        // reset Flag
        m_delayingEndRegistration = false;
    }


}
