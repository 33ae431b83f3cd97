package com.zenvitec.un.draw2.unit;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtUnitCommandInfo;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.un.draw2.library.accessor.DrAcUnit;
import com.zenvitec.un.draw2.library.gesture.DrGsGestureEventListener;
import com.zenvitec.un.draw2.library.overlay.DrOvOverlay;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationManager;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationTarget;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationType;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandEventListener;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrAddRemoveDirection;
import com.zenvitec.un.draw2.module.command.direction.DrSelectDirection;
import com.zenvitec.un.draw2.module.element.unit.DrUnitElement;
import com.zenvitec.un.draw2.module.undo.DrUndoManager;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class DrUnUnitController extends NtUnitController implements DrUnUnitDefinitions, ViewportListener, MenuEventListener, INsDirectionHandler, DrGsGestureEventListener, DrUndoManager, DrCollaborationManager, DrCommandEventListener {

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
        UnitMenus		// register menus provided by each unit
    }

    private DrUnUnitContext m_context;
    private DrOvOverlay m_overlay;
    private DrUtId m_selectionIdForContextMenu; // may be null
    /**
     * Builds and shows the drawing context menu. It holds only the items named by menuItem and
     * otherMenuItems, and every command is given the same map. The menu is not shown if there is
     * no stage.
     */
    private void showContextMenuWithOption(Map<String, Object> map, RectEx rect, MenuItem menuItem, MenuItem... otherMenuItems) {
        // check stage
        if (getStage() == null) {
            DrUtLogger.error(0, null);
            return;
        }
        // create array of Menu Items
        EnumSet<MenuItem> menuItemSet = EnumSet.of(menuItem, otherMenuItems);
        ArrayList<UiMenuItem> list = new ArrayList<UiMenuItem>();
        // CMD_COLLABO_MOVE_TO_SHARELAYER
        if (menuItemSet.contains(MenuItem.MoveToShareLayer)) {
            // add options
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_COLLABO_MOVE_TO_SHARELAYER, map, R.string.ShareMenu_Move_To_ShareLayer);
            list.add(uiMenu);
        }
        // Cut
        if (menuItemSet.contains(MenuItem.Cut)) {
            // add options
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_CUT, map, R.string.ContextMenu_Cut);
            list.add(uiMenu);
        }
        // Copy
        if (menuItemSet.contains(MenuItem.Copy)) {
            // add options
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_COPY, map, R.string.ContextMenu_Copy);
            list.add(uiMenu);
        }
        // Paste
        if (menuItemSet.contains(MenuItem.Paste)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_PASTE, map, R.string.ContextMenu_Paste);
            list.add(uiMenu);
        }
        // Remove
        if (menuItemSet.contains(MenuItem.Remove)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_REMOVE, map, R.string.ContextMenu_Remove);
            list.add(uiMenu);
        }
        // AddTextUnit
        if (menuItemSet.contains(MenuItem.AddTextUnit)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_ADD_TEXT_UNIT, map, R.string.ContextMenu_Add_Text);
            list.add(uiMenu);
        }
        // AddItem
        if (menuItemSet.contains(MenuItem.AddItem)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_PUTIN_PARTS, map, R.string.ContextMenu_Add_Item);
            list.add(uiMenu);
        }
        // AddShape
        if (menuItemSet.contains(MenuItem.AddShape)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_PUTIN_SHAPE, map, R.string.Menu_AddShape);
            list.add(uiMenu);
        }
        
        // items of the operation submenu
        ArrayList<UiMenuItem> arrayInSubMenu = new ArrayList<UiMenuItem>();
        // Group
        if (menuItemSet.contains(MenuItem.Group)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_GROUP, map, R.string.ContextMenu_Group);
            arrayInSubMenu.add(uiMenu);
        }
        // UnGroup
        if (menuItemSet.contains(MenuItem.UnGroup)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_UNGROUP, map, R.string.ContextMenu_Ungroup);
            arrayInSubMenu.add(uiMenu);
        }
        // ChangeStyle
        if (menuItemSet.contains(MenuItem.ChangeStyle)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_CHANGE_STYLE, map, R.string.ContextMenu_Change_Style);
            arrayInSubMenu.add(uiMenu);
        }
        // ChangeShapeStyle
        if (menuItemSet.contains(MenuItem.ChangeShapeStyle)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_CHANGE_SHAPE_STYLE, map, R.string.ShapeChangeStyle);
            arrayInSubMenu.add(uiMenu);
        }
        // BringToFront
        if (menuItemSet.contains(MenuItem.BringToFront)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_BRING_TO_FRONT, map, R.string.ContextMenu_Bring_To_Front);
            arrayInSubMenu.add(uiMenu);
        }
        // SendToBack
        if (menuItemSet.contains(MenuItem.SendToBack)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_SEND_TO_BACK, map, R.string.ContextMenu_Send_To_Back);
            arrayInSubMenu.add(uiMenu);
        }
        // SelectBelow
        if (menuItemSet.contains(MenuItem.SelectBelow)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_SELECT_BELOW, map, R.string.ContextMenu_Select_Below);
            arrayInSubMenu.add(uiMenu);
        }
        // RegisterItem
        if (menuItemSet.contains(MenuItem.RegisterItem)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_REGISTERMYITEM, map, R.string.ContextMenu_Register_Item);
            arrayInSubMenu.add(uiMenu);
        }
        // CMD_SHOW_INFORMATION_VIEW
        if (menuItemSet.contains(MenuItem.ShowInformationView)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_SHOW_INFORMATION_VIEW, map, R.string.CONTEXT_SHARE_OBJECT_INFO_VIEW);
            arrayInSubMenu.add(uiMenu);
        }
        // CMD_TEXTUNIT_COMBINE
        if (menuItemSet.contains(MenuItem.CombineTextUnits)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_TEXTUNIT_COMBINE, map, R.string.COMBINE_TEXTUNIT);
            list.add(uiMenu);
        }
        // CMD_EDIT_CONVERTTEXT_TOFONT
        if (menuItemSet.contains(MenuItem.ConvertToFontTextUnit)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_EDIT_CONVERTTEXT_TOFONT, map, R.string.CONVERT_TEXT_TO_FONTTEXT);
            list.add(uiMenu);
        }
        // CMD_EDIT_CONVERTTEXT_TOSTROKE
        if (menuItemSet.contains(MenuItem.ConvertToStrokeTextUnit)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_EDIT_CONVERTTEXT_TOSTROKE, map, R.string.CONVERT_TEXT_TO_STROKETEXT);
            list.add(uiMenu);
        }
        
        // The Operation submenu is added only when it has entries, so an empty submenu is never
        // shown. It lands after the text-conversion items and before the Order submenu.
        if (arrayInSubMenu.size() > 0) {
            UiMenuItem subMenuItem = new UiMenuItem(arrayInSubMenu, R.string.ContextMenu_Operation, 0, 0);
            list.add(subMenuItem);
        }
        
        // The Order submenu always holds all eight alignment commands together; they cannot be
        // requested one by one.
        if (menuItemSet.contains(MenuItem.Order)) {
            ArrayList<UiMenuItem> subArrayInSubMenu = new ArrayList<UiMenuItem>(10);
            UiMenuItem subMenuItem;
            subMenuItem = new UiMenuItem(NtCommand.CMD_ORDER_LEFT, map, R.string.CONTEXTMENU_ORDER_LEFT);
            subArrayInSubMenu.add(subMenuItem);
            subMenuItem = new UiMenuItem(NtCommand.CMD_ORDER_HORIZONTAL, map, R.string.CONTEXTMENU_ORDER_HORIZONTAL);
            subArrayInSubMenu.add(subMenuItem);
            subMenuItem = new UiMenuItem(NtCommand.CMD_ORDER_RIGHT, map, R.string.CONTEXTMENU_ORDER_RIGHT);
            subArrayInSubMenu.add(subMenuItem);
            subMenuItem = new UiMenuItem(NtCommand.CMD_ORDER_TOP, map, R.string.CONTEXTMENU_ORDER_TOP);
            subArrayInSubMenu.add(subMenuItem);
            subMenuItem = new UiMenuItem(NtCommand.CMD_ORDER_VERTICAL, map, R.string.CONTEXTMENU_ORDER_VERTICAL);
            subArrayInSubMenu.add(subMenuItem);
            subMenuItem = new UiMenuItem(NtCommand.CMD_ORDER_BOTTOM, map, R.string.CONTEXTMENU_ORDER_BOTTOM);
            subArrayInSubMenu.add(subMenuItem);
            subMenuItem = new UiMenuItem(NtCommand.CMD_ORDER_HORIZONTAL_ADJUST, map, R.string.CONTEXTMENU_ORDER_HORIZONTAL_ADJUST);
            subArrayInSubMenu.add(subMenuItem);
            subMenuItem = new UiMenuItem(NtCommand.CMD_ORDER_VERTICAL_ADJUST, map, R.string.CONTEXTMENU_ORDER_VERTICAL_ADJUST);
            subArrayInSubMenu.add(subMenuItem);
            subMenuItem = new UiMenuItem(subArrayInSubMenu, R.string.CONTEXTMENU_ORDER, 0, 0);
            list.add(subMenuItem);
        }
        
        // Menus supplied by the selected units come last. A null or empty command list adds
        // nothing.
        if (menuItemSet.contains(MenuItem.UnitMenus)) {
            List<NtUnitCommandInfo> unitCommands = commandsForSelectedUnits();
            if (unitCommands != null && unitCommands.size() > 0) {
                for (NtUnitCommandInfo unitCommand : unitCommands) {
                    // The menu's canvas origin is stored under "location" in each unit command's
                    // ext-info map. That map is updated in place, so the value is visible to
                    // whoever else holds the map. Commands with no ext-info map get no location.
                    if (unitCommand.getExtInfos() != null) {
                        unitCommand.getExtInfos().put("location", new PointF(rect.x, rect.y));
                    }
                    UiMenuItem mi = new UiMenuItem(unitCommand.getCommand(), unitCommand.getExtInfos(), unitCommand.getDisplayName());
                    list.add(mi);
                }
            }
        }
        
        // show context menu
        RectF rectF = rect.getRectF();
        m_overlay.matrixFromCanvasToOverlay().mapRect(rectF);

        Rect r = new Rect();
        rectF.round(r);
        final INtEditor noteAnyTimeEditor = NtEditorWindowController.editorDelegate();
        FrameLayout parent = (FrameLayout) noteAnyTimeEditor.getActivity().findViewById(R.id.editing_area);
        r = CmUtils.transformRect(r, parent, null);
        NtEditorWindowController.ShowContextMenu(FxManagerDef.FxId.FXUIID_DRAW_MENU, list, this, r);
    }
    
    /**
     * Execute the command with specified command tag and context.
     * 
     * @param view          view of the menu item
     * @param tag           command tag
     * @param map           data for execution.
     */
    private void fireCommandForContextMenuComponent(View view, NtCommand tag, Map<String, ?> map) {
        // clear lassoes
        m_context.clearAllLassoes();
        
        // execute command
        CmContext context = new CmContext();
        RectEx targetRect = null;           // action range
        DrUtId selectionId = null;          // *selection action target
        DrUtId nextTargetId = null;         // *next target
        // The keys "DrR", "DrS" and "DrN" are pulled out of the map and checked by type. A value
        // of the wrong type is logged and ignored. Every other key is copied into the context
        // unchanged.
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String key = entry.getKey();
            Object obj = entry.getValue();
            if (key.equals("DrR")) {
                if (obj instanceof RectEx) {
                    targetRect = (RectEx) obj;
                } else {
                    DrUtLogger.error(0, null);
                }
            } else if (key.equals("DrS")) {
                if (obj instanceof DrUtId) {
                    selectionId = (DrUtId) obj;
                } else {
                    DrUtLogger.error(1, null);
                }
            } else if (key.equals("DrN")) {
                if (obj instanceof DrUtId) {
                    nextTargetId = (DrUtId) obj;
                } else {
                    DrUtLogger.error(2, null);
                }
            } else {
                context.setExtData(key, obj);
            }
        }
        // The target rect is stored as a new RectEx built from the map's value. "location" is set
        // to the rect's centre; for example, a rect at x=10, y=20 with width 100 and height 40
        // gives (60, 40).
        if (targetRect != null) {
            context.setExtData("DrR", new RectEx(targetRect));
            RectEx rect = targetRect;
            context.setExtData("location", IOSUtil.CGPointMake(IOSUtil.CGRectGetMidX(rect), IOSUtil.CGRectGetMidY(rect)));
        }
        if (selectionId != null) {
            context.setExtData("DrS", selectionId);
        }
        // Select Below needs the next target, and both style commands need the selection ID under
        // "selectInfo". If a required value is missing, it is logged, but the command still runs.
        switch (tag) {
            case CMD_SELECT_BELOW:
                if (nextTargetId != null) {
                    context.setExtData("DrN", nextTargetId);
                } else {
                    DrUtLogger.error(4, null);
                }
                break;
            case CMD_CHANGE_STYLE:
                if (selectionId != null) {
                    context.setExtData("selectInfo", selectionId);
                } else {
                    DrUtLogger.error(3, null);
                }
                break;
            case CMD_CHANGE_SHAPE_STYLE:
                if (selectionId != null) {
                    context.setExtData("selectInfo", selectionId);
                } else {
                    DrUtLogger.error(3, null);
                }
                break;
            default:
                break;
        }
        getCommandManager().execCommand(tag, context);
    }
    
    /**
     * Dismiss context menu with animation.
     */
    private void dismissContextMenuWithAnimation(boolean withAnimation) {
        m_context.dismissContextMenuWithAnimation(withAnimation);
        m_selectionIdForContextMenu = null;
    }

    /**
	 * Add NtUnitController by executing direction and command.
	 * 
	 * @param unitController	A UnitController to add.
	 * @param x				X-translation of position of the unit.
	 * @param y				Y-translation of position of the unit.
	 * @param scaleX		X-scaling for the unit.
	 * @param scaleY		Y-scaling for the unit.
	 * @param radian		Rotation in radians for the unit.
	 * @param select		True to select the unit.
	 * @param focus			True to focus to the unit.
	 */
	public void addUnit(NtUnitController unitController, float x, float y, float scaleX, float scaleY, float radian, boolean select, boolean focus) {
		// The position is offset by x and y and the size is scaled by scaleX and scaleY. For
		// example, a rect of (5, 5, 20, 10) with x=3, y=4, scaleX=2 and scaleY=1.5 becomes (8, 9,
		// 40, 15). Rotation is not applied to the rect; radian is passed along on its own.
		RectEx rect = DrAcUnit.rect(unitController);
		rect.x += x;
		rect.y += y;
		rect.width *= scaleX;
		rect.height *= scaleY;
		m_context.notifyUnit(unitController, rect, radian, DrAcUnit.contentScale(unitController));
		// In collaboration mode, the unit model's attachments are shared before the add command
		// runs.
		if(isDirectable())
		{
		    final IModel unitModel = DrAcUnit.model(unitController);
            getAppFrame().shareAttachmentsOnCollabo(IOSUtil.listWithObjects(new IModel[]{unitModel}));
		}
		DrUnitElement unitElement = DrUnitElement.newUnitElementWithFamily(m_context.model(), m_context, null);
		unitElement.setUnit(unitController);
        unitElement.setInformation(m_context.generateInformation());
		// An index of -1 is passed when adding the element.
		DrAddRemoveDirection direction = (DrAddRemoveDirection) new DrAddRemoveDirection().initWithContext(m_context);
		direction.addElement(unitElement, -1, null);
		DrCommand command = new DrCommand(m_context);
		command.setDirection(direction);
		// The add command is a permanent change sent to every collaborator, and it is registered,
		// unlike the select command further down, which runs as NORMAL.
		command.setCollaborationType(DrCollaborationType.PERMANENT);
		command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);
		m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);

		// Focus takes priority over select. When both are true, the unit is only focused and no
		// select command is issued.
		if (focus) {
			// focus to unit
			m_context.focusToUnit(unitElement.unit(), false);
		} else if (select) {
			// select the unit
			DrSelectDirection selectDirection = (DrSelectDirection) new DrSelectDirection().initWithContext(m_context);
			selectDirection.setOverlay(m_overlay);
			// The selection is carried out as if by a single finger touch.
			selectDirection.setTouch(getFingerTouchWithFinger(1));
			selectDirection.selectElement(unitElement);
			DrCommand command2 = new DrCommand(m_context);
			command2.setDirection(selectDirection);
			m_context.commandManager().executeCommand(command2, DrCommandExecutionType.NORMAL);
		}
	}
}
