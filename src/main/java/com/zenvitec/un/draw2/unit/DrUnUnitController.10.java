package com.zenvitec.un.draw2.unit;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.lb.LbLibraryItemManager;
import com.zenvitec.lb.LbPartsUtils;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.NtPasteDataUtil;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.gesture.DrGsGestureEventListener;
import com.zenvitec.un.draw2.library.group.DrGrGroupManager;
import com.zenvitec.un.draw2.library.overlay.DrOvOverlay;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationManager;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationTarget;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationType;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandEventListener;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrChangeOrderDirection;
import com.zenvitec.un.draw2.module.command.direction.DrDeselectDirection;
import com.zenvitec.un.draw2.module.command.direction.DrGroupDirection;
import com.zenvitec.un.draw2.module.command.direction.DrSelectDirection;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.DrRectBaseElement;
import com.zenvitec.un.draw2.module.element.arrow.DrArrowElement;
import com.zenvitec.un.draw2.module.element.shape.DrShapeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.undo.DrUndoManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DrUnUnitController extends NtUnitController implements
        DrUnUnitDefinitions, ViewportListener,
        MenuEventListener,
        INsDirectionHandler, DrGsGestureEventListener,
        DrUndoManager, DrCollaborationManager, DrCommandEventListener {
   
    private DrUnUnitContext m_context;
    private DrOvOverlay     m_overlay;
    
    private IModel m_model = _model;

    private void handleUngroupCommand(CmContext context) {
        DrUtId selectionId = (DrUtId)context.getExtData("DrS");
        if (selectionId == null) {
            DrUtLogger.error(0, null);
            return;
        }
        
        DrSelection selection = m_context.selectionManager().getSelectionById(selectionId);
        // A selection without groups has nothing to ungroup, so this returns silently instead of
        // logging an error.
        if (selection == null || selection.groupIds() == null || selection.groupIds().size() == 0) {
            return;
        }
        
        // create direction
        DrGroupDirection direction = (DrGroupDirection) new DrGroupDirection().initWithContext(m_context);
        
        // remove group
        for (DrUtId groupId : selection.groupIds()) {
            direction.removeGroup(groupId);
        }
        
        // execution
        DrCommand command = new DrCommand(m_context);
        command.setDirection(direction);
        // Ungrouping is shared as a permanent change with other participants only, while the order
        // changes below target everyone.
        command.setCollaborationType(DrCollaborationType.PERMANENT);     // collaboration
        command.setCollaborationTarget(DrCollaborationTarget.OTHERS);    // collaboration
        m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
    }
    
    private void handleBringToFrontCommand(CmContext context) {
        DrUtId selectionId = (DrUtId)context.getExtData("DrS");
        if (selectionId == null) {
            DrUtLogger.error(0, null);
            return;
        }
        
        DrSelection selection = m_context.selectionManager().getSelectionById(selectionId);
        if (selection == null) {
            return;
        }
        
        List<DrElement> elements = selection.getElements();
        if (elements.size() == 0) { return; }
        
        // create direction
        DrChangeOrderDirection direction = (DrChangeOrderDirection) new DrChangeOrderDirection().initWithContext(m_context);
        // Bring to front and send to back differ only in this change type and share the rest of
        // the command setup.
        direction.setChangeType(DrChangeOrderDirection.DrChangeType.BRING_TO_FRONT);   // type
        
        // change order
        for (DrElement element : elements) {
            direction.changeOrderOfElement(element);
        }
        
        // execution
        DrCommand command = new DrCommand(m_context);
        command.setDirection(direction);
        command.setCollaborationType(DrCollaborationType.PERMANENT);     // collaboration
        command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);  // collaboration
        m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
    }
    
    private void handleSendToBackCommand(CmContext context) {
        DrUtId selectionId = (DrUtId)context.getExtData("DrS");
        if (selectionId == null) {
            DrUtLogger.error(0, null);
            return;
        }
        
        DrSelection selection = m_context.selectionManager().getSelectionById(selectionId);
        if (selection == null) {
            return;
        }
        
        List<DrElement> elements = selection.getElements();
        if (elements.size() == 0) { return; }
        
        // create direction
        DrChangeOrderDirection direction = (DrChangeOrderDirection) new DrChangeOrderDirection().initWithContext(m_context);
        direction.setChangeType(DrChangeOrderDirection.DrChangeType.SEND_TO_BACK);   // type
        
        // change order
        for (DrElement element : elements) {
            direction.changeOrderOfElement(element);
        }
        
        // execution
        DrCommand command = new DrCommand(m_context);
        command.setDirection(direction);
        command.setCollaborationType(DrCollaborationType.PERMANENT);     // collaboration
        command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);  // collaboration
        m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
    }
    
    private void handleRegisterPartsCommand(CmContext context) {
        LbLibraryItemManager manager = LbLibraryItemManager.getInstance();
        if (manager == null) {
            DrUtLogger.error(0, null);
            return;
        }
               
        // get selection
        DrUtId selectionId = (DrUtId)context.getExtData("DrS");
        if (selectionId == null) {
            DrUtLogger.error(0, null);
            return;
        }
        DrSelection selection = m_context.selectionManager().getSelectionById(selectionId);
        if (selection == null) {
            return;
        }
        List<DrElement> elements = selection.getElements();
        int count = elements.size();
        if (count == 0) {
            return;
        }
        
        // model
        List<IModel> models = new ArrayList<>();
        
        // style models
        IModel stylesModel = DrAcModel.newModelWithType("SM", m_model);
        // The styles model goes in first and the groups model second, ahead of the element models,
        // so their position in the list is fixed before any element is added.
        models.add(stylesModel);
        
        // groups model
        IModel groupsModel = DrAcModel.newModelWithType("GM", m_model);
        models.add(groupsModel);
        
        // group manager
        DrGrGroupManager groupManager = m_context.groupManager();
        
        // add elements models, style model, groups model
        for (int i = 0; i < count; i++) {
            DrElement element = elements.get(i);
            // Elements without a uid are skipped entirely, so neither their model nor their style
            // or groups go into the part.
            if (element.uid() == null) {
                DrUtLogger.error(2, null);
                continue;
            }
            
            // origin element model
            models.add(element.model());
            
            // get pen style model
            DrStPenStyle penStyle = null;
            switch (element.type()) {
            case STROKE:
                penStyle = ((DrStrokeElement)element).penStyle();
                break;
            case SHAPE:
                penStyle = ((DrShapeElement)element).penStyle();
                break;
            case ARROW:
                penStyle = ((DrArrowElement)element).penStyle();
                break;
            default:
                break;
            }
            // Pen styles are keyed by their id string in the styles model, so elements sharing one
            // style store it only once.
            if (penStyle != null && penStyle.model() != null) {
                // for style model
                String key = DrUtIdGenerator.stringFromId(penStyle.uid());
                if (key != null) {
                    DrAcModel.setModelPropertyForName(key, penStyle.model(), stylesModel);
                } else {
                    DrUtLogger.error(3, null);
                }
            }
            
            // group model
            Set<DrUtId> groups = groupManager.getGroupsContainingMember(element.uid(), false, false);
            if (groups != null && groups.size() > 0) {
                // for group model
                for (DrUtId groupId : groups) {
                    String key = DrUtIdGenerator.stringFromId(groupId);
                    // check if already have the group
                    IModel model = DrAcModel.modelPropertyForName(key, groupsModel);
                    // Several selected elements can belong to the same group; this check makes
                    // sure each group model is stored only once.
                    if (model != null) {
                        // already have the same key, just continue
                        continue;
                    }
                    model = groupManager.getModelOfGroup(groupId);
                    if (model != null) {
                        DrAcModel.setModelPropertyForName(key, model, groupsModel);
                    }
                }
            }
        } // exit for each element
        
        // catch the bounds
        final RectEx bounds = selection.bounds();
        
        // get snap shot
        RectEx imageBounds = IOSUtil.CGRectUnion(selection.bounds(), selection.displayBounds());
        float setting_parts_icon_max_length = 94.0f;
        // Icon scale maps the longer side of the union of bounds and display bounds to 94 px; e.g.
        // a 470x235 area gives scale 0.2, so the snapshot is 94x47 before the margin.
        float imageScale = setting_parts_icon_max_length / (Math.max(imageBounds.width, imageBounds.height));
        final float setting_parts_icon_margin = 3.0f;
        // The 3 px icon margin is divided by the scale so it stays 3 px after scaling; at scale
        // 0.2 the model rect grows by 15 units on each side. A zero-sized area makes the scale
        // infinite and this inset zero.
        float imageInsetTop = -setting_parts_icon_margin / imageScale;
        float imageInsetHorizontal = -setting_parts_icon_margin / imageScale;
        IOSUtil.CGRectInset(imageBounds, imageInsetHorizontal, imageInsetTop, imageBounds);
        // The same scale is passed for x and y, so the icon keeps the selection's aspect ratio.
        Bitmap snapShotImage = getSnapShotImageOfSelection(selection, imageBounds, imageScale, imageScale);
        if (snapShotImage == null) {
            DrUtLogger.error(4, null);
            return;
        }

        // compress the image to JPEG data
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        snapShotImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] snapShotData = baos.toByteArray();
        // toByteArray returns an array that may be empty but is not null, so this branch only
        // guards the contract.
        if (snapShotData == null) {
            DrUtLogger.error(5, null);
            return;
        }
        
        // metaData
        HashMap<String, Object> metaData = new HashMap<>();
        // The JPEG is stored as the part's thumbnail under the "thumbnail" key of the metadata.
        metaData.put("thumbnail", new Blob(snapShotData, "image/jpeg"));
        
        // generate file
        File partFile = LbPartsUtils.exportPartFileFormModelsAsync(metaData, models, 
                new NtPasteDataUtil.IRootModelCreator() {

                    // The root model carries the selection bounds so that insertion can recenter
                    // and scale the elements; handleInsertPartsCommand and
                    // handleInsertShapeCommand read x, y, width and height back from it.
                    @Override
                    public IModel create(IModelManager manager) {
                        IModel rootModel = manager.newModel("drawelements");
                        
                        // set the version
                        rootModel.setProperty("version", 3);
                        rootModel.setProperty("modelVersion", 5);

                        // set the bounds
                        rootModel.setProperty("x", bounds.x);
                        rootModel.setProperty("y", bounds.y);  
                        rootModel.setProperty("width", bounds.width);
                        rootModel.setProperty("height", bounds.height);

                        return rootModel;
                    }});

        // register to library manager
        manager.registerLibraryMyItemFromFile(partFile);
    }
    
    private void handleInsertPartsCommand(CmContext context) {
        // deselect
        deselect();
        
        // real center geom
        float geomCenterX = 0.0f;
        float geomCenterY = 0.0f;
        {
            // The insert center is taken in order of preference from the rect "DrR", then the
            // point "location", then the midpoint of the visible display.
            Object object = context.getExtData("DrR");
            if (object != null) {
                // center of rect
                RectEx rect = (RectEx)object;
                geomCenterX = IOSUtil.CGRectGetMidX(rect);
                geomCenterY = IOSUtil.CGRectGetMidY(rect);
            } else {
                object = context.getExtData("location");
                if (object != null){
                    // by location
                    PointF point     = (PointF)object;
                    geomCenterX = point.x;
                    geomCenterY = point.y;
                } else {
                    // center of the draw window
                    PointF leftTop     = m_context.displayLeftTop();
                    PointF rightBottom = m_context.displayRightBottom();
                    geomCenterX = (leftTop.x + rightBottom.x)/2;
                    geomCenterY = (leftTop.y + rightBottom.y)/2;
                }
            }
        }
        
        
        File partFile = (File)context.getExtData("storageFile");
        if (partFile == null) {
            DrUtLogger.error(0, null);
            return;
        }
        
        // get the bounds
        final RectEx bounds = new RectEx();
        
        List<IModel> models = LbPartsUtils.importModelsFromPartFile(partFile, getModelManager(), new NtPasteDataUtil.IPreChecker() {
            @Override
            public void preCheck(IModel rootModel) {
                // Throwing here aborts the import of any root model other than "drawelements", the
                // type written by handleRegisterPartsCommand.
                if (!rootModel.getModelType().equals("drawelements")) {
                    // model type error
                    DrUtLogger.error(1, rootModel.getModelType());
                    throw new CmException("DRAW", "unsupported parts data");
                }
                
                // get the bounds
                bounds.x = (float)rootModel.getPropertyAsDouble("x", 0.0);
                bounds.y = (float)rootModel.getPropertyAsDouble("y", 0.0);
                bounds.width  = (float)rootModel.getPropertyAsDouble("width", 0.0);
                bounds.height = (float)rootModel.getPropertyAsDouble("height", 0.0);
            }
        }, null);
        
        // A valid part holds at least a groups model followed by one element model; anything
        // shorter is rejected before indexing.
        if (models == null || models.size() < 2) {
            // NOTE : at least have a groups model and an element model
            DrUtLogger.error(2, null);
            return;
        }
                
        // generate selection
        ArrayList<IModel> elementModels = new ArrayList<>(models);
        
        // groups Model
        IModel groupsModel = elementModels.get(0);
        // The first imported model must be a valid "groups" model; it is removed from the list so
        // only element models remain.
        if (!DrAcModel.checkModel(groupsModel)) {
            DrUtLogger.error(3, DrAcModel.type(groupsModel));
            return;
        }
                
        // element models
        {
            String type = DrAcModel.type(groupsModel);
            if ("groups".equals(type)) {
                // cut off the first one
                elementModels.remove(0);
            } else {
                DrUtLogger.error(3, type);
                return;
            }
        }
        
        // make center position of elements
        float translateX = 0;
        float translateY = 0;
        float scale = 1;
        
        // virtual center geom
        float virtualCenterX = IOSUtil.CGRectGetMidX(bounds);
        float virtualCenterY = IOSUtil.CGRectGetMidY(bounds);
                   
        // get move offset
        translateX = geomCenterX - virtualCenterX;
        translateY = geomCenterY - virtualCenterY;
        
        // scale: to fit the bounds only when larger than it
        if (bounds.width > 0 && bounds.height > 0) {
            
            // get the max bounds
            PointF leftTop = m_context.displayLeftTop();
            PointF rightTop = m_context.displayRightTop();
            PointF leftBottom = m_context.displayLeftBottom();
            // The allowed size is 70% of the display's edge lengths, measured between corner
            // points, so a rotated display still yields the true side lengths.
            final float maxWidth  = DrUtPathUtility.getDistanceBetweenPoints(leftTop, rightTop) * 0.7f;
            final float maxHeight = DrUtPathUtility.getDistanceBetweenPoints(leftTop, leftBottom) * 0.7f;
            
            // get scale to fit max bounds
            float scaleX = 1;
            float scaleY = 1;
            if (bounds.width > maxWidth) {
                scaleX = maxWidth / bounds.width;
            }
            if (bounds.height > maxHeight) {
                scaleY = maxHeight / bounds.height;
            }
            // Scaling only ever shrinks: each axis stays at 1 unless it overflows, and the smaller
            // factor keeps the aspect ratio; e.g. 1000x200 into 700x500 gives scale 0.7.
            scale = (scaleX < scaleY) ? scaleX : scaleY;
        }
        
        // fixed point
        PointF fixedPoint = IOSUtil.CGPointMake(virtualCenterX, virtualCenterY);

        // add elements
        addElementModels(elementModels, groupsModel, translateX, translateY, scale, fixedPoint, true);

    }
    
    private void handleInsertShapeCommand(CmContext context) {
        
        // deselect
        deselect();
        
        // real center geom
        float geomCenterX = 0.0f;
        float geomCenterY = 0.0f;
        {
            Object object = context.getExtData("DrR");
            if (object != null) {
                // center of rect
                RectEx rect = (RectEx)object;
                geomCenterX = IOSUtil.CGRectGetMidX(rect);
                geomCenterY = IOSUtil.CGRectGetMidY(rect);
            } else {
                object = context.getExtData("location");
                if (object != null){
                    // by location
                    PointF point     = (PointF)object;
                    geomCenterX = point.x;
                    geomCenterY = point.y;
                } else {
                    // center of the draw window
                    PointF leftTop     = m_context.displayLeftTop();
                    PointF rightBottom = m_context.displayRightBottom();
                    geomCenterX = (leftTop.x + rightBottom.x)/2;
                    geomCenterY = (leftTop.y + rightBottom.y)/2;
                }
            }
        }
                
        File shapeFile = (File)context.getExtData("storageFile");
        if (shapeFile == null) {
            DrUtLogger.error(0, null);
            return;
        }
               
        // get the bounds
        final RectEx bounds = new RectEx();

        // import models from part file
        List<IModel> models = LbPartsUtils.importModelsFromPartFile(shapeFile, getModelManager(), new NtPasteDataUtil.IPreChecker() {
            @Override
            public void preCheck(IModel rootModel) {
                if (!rootModel.getModelType().equals("drawelements")) {
                    // model type error
                    DrUtLogger.error(1, rootModel.getModelType());
                    throw new CmException("DRAW", "unsupported shape data");
                }
                
                // get the bounds
                bounds.x = (float)rootModel.getPropertyAsDouble("x", 0.0);
                bounds.y = (float)rootModel.getPropertyAsDouble("y", 0.0);
                bounds.width  = (float)rootModel.getPropertyAsDouble("width", 0.0);
                bounds.height = (float)rootModel.getPropertyAsDouble("height", 0.0);
            }
        }, null);
        
        if (models == null || models.size() < 2) {
            // NOTE : at least have a groups model and an element model
            DrUtLogger.error(2, null);
            return;
        }
                
        // get selection models
        ArrayList<IModel> elementModels = new ArrayList<>(models);
        // groups Model
        IModel groupsModel = elementModels.get(0);
        if (!DrAcModel.checkModel(groupsModel)) {
            DrUtLogger.error(3, DrAcModel.type(groupsModel));
            return;
        }
        // element models
        {
            String type = DrAcModel.type(groupsModel);
            if ("groups".equals(type)) {
                // cut off the first one
                elementModels.remove(0);
            } else {
                DrUtLogger.error(3, type);
                return;
            }
        }
        
        // pens model
        IModel elementModel = elementModels.get(0);
        IModel penStyleModel = null;
        DrElementType type = DrElement.getTypeFromModel(elementModel);
        // get pen style model
        float originlineWidth = 0;
        switch (type) {
        case SHAPE: {
            penStyleModel = DrShapeElement.getPenStyleModelFromModel(elementModel);
            break;
        }
        case ARROW: {
            penStyleModel = DrArrowElement.getPenStyleModelFromModel(elementModel);
            break;
        }
        // Element types other than shape or arrow are refused because the pen style cannot be
        // replaced for them.
        default:
            DrUtLogger.error(4, DrAcModel.type(groupsModel));
            return;
        }
        if (penStyleModel != null) {
            // get line width
            originlineWidth =  DrStPenStyle.getLineWidthFromModel(penStyleModel);
        }
        
        
        // pen style passed with the command
        NtPenStyle ntPenStyle = CmUtils.as(context.getExtData("style"), NtPenStyle.class);
        // A pen style passed with the command is required; without it nothing is inserted.
        if (ntPenStyle == null) {
            DrUtLogger.error(5, null);
            return;
        } else {
            // temporary pen style
            DrStSimplePenStyle tempPenStyle = null;
            switch (type) {
            case SHAPE: {
                tempPenStyle = DrUnUnitContext.simplePenStyleFromNtPenStyle(ntPenStyle, elementModel);
                break;
            }
            case ARROW: {
                tempPenStyle = DrUnUnitContext.arrowPenStyleFromNtPenStyle(ntPenStyle, elementModel);
                break;
            }
            default:
                break;
            }
            if (tempPenStyle == null) {
                DrUtLogger.error(6, null);
                return;
            }
            
            // adjust the line dash to the current zoom
            if (tempPenStyle.lineDash() != null) {
                // The dash pattern is divided by the current zoom so that dashes look the same on
                // screen at any zoom level.
                tempPenStyle.updateLineDashWithScale(1.0f / m_context.displayZoom(), true);
            }
            
            // set pen style to model
            switch (type) {
            case SHAPE: {
                DrShapeElement.setPenStyleModelToModel(elementModel, tempPenStyle.model());
                break;
            }
            case ARROW: {
              DrArrowElement.setPenStyleModelToModel(elementModel, tempPenStyle.model());
                break;
            }
            default:
                break;
            }
            
            // NOTE: get the line width gap
            originlineWidth -= tempPenStyle.lineWidth();
            originlineWidth = originlineWidth / 2;
        }
        
        // update bounds
        {
            // for shape
            if (type == DrElementType.SHAPE) {
                // NOTE: shape user the different rect and display rect
                RectEx rect = DrRectBaseElement.getRectFromModel(elementModel);
                rect = IOSUtil.CGRectInset(rect, originlineWidth, originlineWidth);
                DrRectBaseElement.setRectToModel(elementModel, rect);
            }
        }
        // The bounds get the same inset, so recentering and scaling use the stroke-adjusted size.
        IOSUtil.CGRectInset(bounds, originlineWidth, originlineWidth, bounds);
        
        // virtual center geom
        float virtualCenterX = IOSUtil.CGRectGetMidX(bounds);
        float virtualCenterY = IOSUtil.CGRectGetMidY(bounds);
        
        // make center position of elements
        float translateX = 0;
        float translateY = 0;
        float scale = 1;              
        // get move offset
        translateX = geomCenterX - virtualCenterX;
        translateY = geomCenterY - virtualCenterY;

        // scale: to fit the bounds only when larger than it
        if (bounds.width > 0 && bounds.height > 0) {
            
            // get the max bounds
            PointF leftTop = m_context.displayLeftTop();
            PointF rightTop = m_context.displayRightTop();
            PointF leftBottom = m_context.displayLeftBottom();
            final float maxWidth  = DrUtPathUtility.getDistanceBetweenPoints(leftTop, rightTop) * 0.7f;
            final float maxHeight = DrUtPathUtility.getDistanceBetweenPoints(leftTop, leftBottom) * 0.7f;
            
            // get scale to fit max bounds
            float scaleX = 1;
            float scaleY = 1;
            if (bounds.width > maxWidth) {
                scaleX = maxWidth / bounds.width;
            }
            if (bounds.height > maxHeight) {
                scaleY = maxHeight / bounds.height;
            }
            scale = (scaleX < scaleY) ? scaleX : scaleY;

        }
        
        // fixed point
        PointF fixedPoint = IOSUtil.CGPointMake(virtualCenterX, virtualCenterY);

        // add elements
        addElementModels(elementModels, groupsModel, translateX, translateY, scale, fixedPoint, true);
    }
    
    private void handleSelectBelowCommand(CmContext context) {
        DrUtId elementId = (DrUtId)context.getExtData("DrN");
        if (elementId == null) {
            DrUtLogger.error(0, null);
            return;
        }
        
        DrElement target = m_context.elementManager().getElementById(elementId);
        if (target == null) {
            return;
        }
        
        // remove selection
        DrUtId selectionId = (DrUtId)context.getExtData("DrS");
        // The old selection is cleared first with a NORMAL, unregistered command, so selecting the
        // lower element neither adds to the old selection nor creates undo steps.
        if (selectionId != null) {
            DrSelection selection = m_context.selectionManager().getSelectionById(selectionId);
            if (selection != null) {
                DrDeselectDirection deselectDirection = (DrDeselectDirection) new DrDeselectDirection().initWithContext(m_context);
                deselectDirection.removeSelection(selection);
                DrCommand deselectCommand = new DrCommand(m_context);
                deselectCommand.setDirection(deselectDirection);
                m_context.commandManager().executeCommand(deselectCommand, DrCommandExecutionType.NORMAL);            
            }            
        } else {
            // A missing selection id is logged, but the target is still selected.
            DrUtLogger.error(0, null);
        }
        
        DrSelectDirection selectDirection = (DrSelectDirection) new DrSelectDirection().initWithContext(m_context);
        selectDirection.setOverlay(m_overlay);     
        // The selection is attributed to finger touch 1.
        selectDirection.setTouch(getFingerTouchWithFinger(1));
        selectDirection.selectElement(target);        
        DrCommand selectCommand = new DrCommand(m_context);
        selectCommand.setDirection(selectDirection);
        m_context.commandManager().executeCommand(selectCommand, DrCommandExecutionType.NORMAL);
    }
}
