package com.zenvitec.un.draw2.unit;

import android.graphics.PointF;
import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcUnit;
import com.zenvitec.un.draw2.library.gesture.DrGsGestureEventListener;
import com.zenvitec.un.draw2.library.group.DrGrGroupManager;
import com.zenvitec.un.draw2.library.overlay.DrOvOverlay;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationManager;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationTarget;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationType;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandEventListener;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrAddRemoveDirection;
import com.zenvitec.un.draw2.module.command.direction.DrSelectDirection;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.DrPointsBaseElement;
import com.zenvitec.un.draw2.module.element.DrRectBaseElement;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;
import com.zenvitec.un.draw2.module.element.unit.DrUnitElement;
import com.zenvitec.un.draw2.module.undo.DrUndoManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DrUnUnitController extends NtUnitController implements DrUnUnitDefinitions, ViewportListener,
        MenuEventListener, INsDirectionHandler, DrGsGestureEventListener, DrUndoManager, DrCollaborationManager, DrCommandEventListener
{
    /** Context */
    private DrUnUnitContext m_context;
    /** オーバーレイ */
    private DrOvOverlay     m_overlay;

    /**
     * Adds elements restored from models, applying optional translation and scaling,
     * and optionally selects them.
     * 
     * @param elementModels
     * @param groupModel
     * @param dx
     * @param dy
     * @param ds
     * @param fixedPoint
     * @param doSelect
     * @return map from old group ids to new group ids
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private HashMap<DrUtId, DrUtId> addElementModels(List<IModel> elementModels, IModel groupModel, float dx, float dy, float ds,
            PointF fixedPoint, boolean doSelect) {
        // Each old group id gets exactly one new group, shared across all elements that named it;
        // an element listing the same old group twice gets the same new id twice.
        DrGrGroupManager groupManager = m_context.groupManager();
        // uid : groupIds from element
        HashMap<DrUtId, List<DrUtId>> groupMap = new HashMap();
        // map exchange table
        HashMap<DrUtId, DrUtId> groupIdMap = new HashMap<DrUtId, DrUtId>();
        // create group map
        for (String keyId : DrAcModel.allPropertyNames(groupModel)) {
            List<String> oldGroups = DrAcModel.stringArrayPropertyForName(keyId, groupModel);
            // Entries with no groups, an unparsable element id or unparsable group ids are
            // dropped, so those elements are added without that grouping.
            if (oldGroups == null || oldGroups.size() == 0) continue;
            DrUtId uid = DrUtIdGenerator.idFromString(keyId);
            if (uid == null) continue;
            ArrayList<DrUtId> newGroups = new ArrayList<DrUtId>();
            for (String oldGroup : oldGroups) {
                DrUtId ogId = DrUtIdGenerator.idFromString(oldGroup);
                if (ogId == null) continue;
                // change group
                DrUtId ngId = groupIdMap.get(ogId);
                if (ngId == null) {
                    ngId = groupManager.createGroup();
                    groupIdMap.put(ogId, ngId);
                }
                newGroups.add(ngId);
            }
            groupMap.put(uid, newGroups);
        }
        // for edit
        DrEditContext translate = null;
        // A shift is applied only when dx or dy differs from zero by the tolerance checkEquality
        // uses; otherwise translate stays null and no translation runs.
        if (!DrUtMathUtility.checkEquality(dx, 0f, 5) || !DrUtMathUtility.checkEquality(dy, 0f, 5)) {
            translate = new DrEditContext();
            translate.setTranslateContext(dx, dy);
        }
        // scale context
        DrEditContext scale = null;
        // Scaling is skipped when ds is 1 within the same tolerance, so a plain paste with no size
        // change leaves the models untouched.
        if (!DrUtMathUtility.checkEquality(ds, 1.0f, 5)) {
            scale = new DrEditContext();
            scale.setScaleContext(ds, fixedPoint);
        }
        ArrayList<DrElement> addedElements = null;
        if (doSelect) {
            addedElements = new ArrayList<DrElement>(elementModels.size());
        }
        // add elements
        DrAddRemoveDirection addDirection = (DrAddRemoveDirection) new DrAddRemoveDirection().initWithContext(m_context);
        ArrayList<DrElement> postEditElements = new ArrayList<DrElement>();
        // for unit
        List<IModel> unitModels = null;
        // Unit models are collected only when the controller is directable, and attachments are
        // shared only if at least one unit element was added.
        if (isDirectable() == true) {
            unitModels = new ArrayList<IModel>();
        }
        // Every element goes into one add direction, so the whole batch runs as a single command.
        for (IModel elementModel : elementModels) {
            // Invalid models and models that fail to restore are logged and skipped; the rest of
            // the batch is still added.
            if (!DrElement.checkElementModel(elementModel)) {
                DrUtLogger.error(0, null);
                continue;
            }
            // Base-stroke ids and indexes are removed from the model before restore, so the new
            // stroke keeps no link to strokes in the source.
            if (DrElement.getTypeFromModel(elementModel) == DrElementType.STROKE) {
                // delete base-stroke Ids and indexes
                DrStrokeElement.removeBaseStrokeIdAndIndexesFromModel(elementModel);
            }
            boolean preEdit = true;
            // check 0 rect
            switch (DrElement.getBaseTypeFromModel(elementModel)) {
            case RECT:
                RectEx rect = DrRectBaseElement.getRectFromModel(elementModel);
                if (rect.width > 0.0f && rect.height > 0.0f) {
                    // 編集コンテキストがあれば先に処理
                    if (scale != null) {
                        DrRectBaseElement.preEditWithContext(scale, elementModel);
                    }
                    if (translate != null) {
                        DrRectBaseElement.preEditWithContext(translate, elementModel);
                    }
                } else {
                    // A rect with zero or negative width or height is not edited in its model;
                    // when a scale or shift is pending, the element is edited after restore
                    // instead, through editWithContext.
                    if (scale != null || translate != null) {
                        preEdit = false;
                    } else {
                        preEdit = true;
                    }
                }
                break;
            case POINTS:
                // 編集コンテキストがあれば先に処理
                if (scale != null) {
                    DrPointsBaseElement.preEditWithContext(scale, elementModel);
                }
                if (translate != null) {
                    DrPointsBaseElement.preEditWithContext(translate, elementModel);
                }
                preEdit = true;
                break;
            default:
                break;
            }
            // restore new element with information
            DrElement element = DrElement.restoreElementFromModel(elementModel, m_context, null);
            if (element == null) {
                DrUtLogger.error(1, null);
                continue;
            }
            // groups of the element
            List<DrUtId> groups = groupMap.get(element.uid());
            // clear uid
            element.setUid(null);

            // Elements edited in their model have their variation cleared right away; post-edited
            // ones are cleared only after their edits run.
            if (preEdit) {
                // 変動値をクリア
                switch (element.baseType()) {
                case POINTS:
                    ((DrPointsBaseElement)element).clearVariation();
                    break;
                case RECT:
                    ((DrRectBaseElement)element).clearVariation();
                    break;
                default:
                    break;
                }
            } else {
                // 後編集
                postEditElements.add(element);
            }
            // set information
            element.setInformation(m_context.generateInformation());
            // add element to direction
            addDirection.addElement(element, -1, groups);
            if (addedElements != null) {
                addedElements.add(element);
            }
            // for unit
            if (unitModels != null && element.type() == DrElementType.UNIT) {
                unitModels.add(DrAcUnit.model( ((DrUnitElement)element).unit() ));
            }
        }
        // post edit
        if (postEditElements.size() > 0) {
            for (DrElement element : postEditElements) {
                if (scale != null) {
                    element.editWithContext(scale);
                }
                if (translate != null) {
                    element.editWithContext(translate);
                }
                switch (element.baseType()) {
                case POINTS:
                    ((DrPointsBaseElement)element).clearVariation();
                    break;
                case RECT:
                    ((DrRectBaseElement)element).clearVariation();
                    break;
                default:
                    break;
                }
            }
        }
        
        // for unit
        if (unitModels != null && unitModels.size() > 0) {
            getAppFrame().shareAttachmentsOnCollabo(unitModels);
        }
        // add command
        DrCommand command = new DrCommand(m_context);
        command.setDirection(addDirection);
        command.setCollaborationType(DrCollaborationType.PERMANENT);
        command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);
        // The add command is registered and sent to everyone as permanent; the select command
        // below runs as NORMAL with no collaboration type set, and only after the add command.
        m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
        // selection
        if (doSelect) {
            DrSelectDirection selectDirection = (DrSelectDirection) new DrSelectDirection().initWithContext(m_context);
            selectDirection.setOverlay(m_overlay);
            selectDirection.setTouch(getFingerTouchWithFinger(1));
            // addedElements is non-null here because it is created whenever doSelect is true.
            for (DrElement element : addedElements) {
                selectDirection.selectElement(element);
            }
            // command
            DrCommand selectCommand = new DrCommand(m_context);
            selectCommand.setDirection(selectDirection);
            m_context.commandManager().executeCommand(selectCommand, DrCommandExecutionType.NORMAL);
        }
        // The returned map holds only old group ids that were actually seen; an old id absent from
        // every element's list has no entry.
        return groupIdMap;
    }

}
