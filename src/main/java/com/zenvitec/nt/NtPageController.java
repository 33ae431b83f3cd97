/*
 * Controls one page of a note document: it finds and switches the page's typed layers, records and
 * replays undo models for page-level edits, and renders the page's thumbnail. Layers are found by
 * their "layerType" property. Switching to private mode fades the other layers and may insert a
 * private layer after the edit layer. Edits that touch controllers of a purged page are wrapped in
 * restoreTemporary and turnInTemporary with a thumbnail media context. Each edit writes an undo
 * model into an EditContext, and registerPerformer must be called on a model manager before its
 * five page undo types can be replayed. Commands not handled by the page go to a unit, tag sprites
 * follow tag events in view mode, and viewport handlers report the viewing position only in
 * collaboration documents.
 */
package com.zenvitec.nt;

import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.ct.CtCompositeObjectListener;
import com.zenvitec.ct.CtDocTagManager;
import com.zenvitec.ct.CtEventTagChanged;
import com.zenvitec.ct.CtObjectListener;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.ct.object.CtObjectType;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.BroadcastContext;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.ControllerContext.MediaType;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.IModelVisitor;
import com.zenvitec.df.controller.MediaChangedBroadcastContext;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.controller.ModelVisitContext;
import com.zenvitec.df.controller.StageFrozenDisposer;
import com.zenvitec.df.controller.StageQueueingDisposer;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerImportContext;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Rasterizer;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.tle.TextLineExtractorManager;
import com.zenvitec.ui.dialog.PDFLocation;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.bgimage.UnBGImageUnit;
import com.zenvitec.un.form.UnFormPositionData;
import com.zenvitec.un.pdf.UnPDFUnit;
import com.zenvitec.un.text.IUnTextSettings;
import com.zenvitec.un.text.UnTextUnit;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class NtPageController extends DfPageController implements IUnTextSettings, ICommandProcessor, CtTaggableObject, INtController
{
    /**
     * Page model versions. createNewPageModel stamps CreateModelParams.Version, which defaults to
     * 1, and makeCurrentLayerToPrivate raises a version-1 page to 2 when it inserts a private
     * layer.
     */
    public static final int MMJNT_MODELPROPVALUE_PAGE_VERSION_OLDEST_IN_SUPPORTED = 1;
    public static final int MMJNT_MODELPROPVALUE_PAGE_VERSION_1 = 1;
    public static final int MMJNT_MODELPROPVALUE_PAGE_VERSION_2 = 2;
    public static final int MMJNT_MODELPROPVALUE_PAGE_VERSION_LATEST = MMJNT_MODELPROPVALUE_PAGE_VERSION_2;

    /**
     * Holds the page property keys and the undo model types this controller writes. The one- or
     * few-letter keys name properties inside those undo models, and each *_VERSION_LATEST is the
     * only version NtPageUndoPerformer accepts for its type.
     */
    public class ModelDef extends DfPageController.ModelDef {

        public static final String APPLYTEMPLATEUNDO = "applytemplateundo";
        public static final String DW_LINES = "dw_lines";
        public static final String CURRENTLAYER = "currentLayer";
        public static final String PAGEBGIMAGEUNDO = "pagebgimageundo";
        /**
         * In a background-image undo model, performing the step detaches the model stored under
         * "r" and attaches the one stored under "a". performPageBGImageUndoOrRedo then swaps the
         * two, so each run reverses the previous one.
         */
        public static final String PAGEBGIMAGEUNDO_REMOVE = "r";
        public static final String PAGEBGIMAGEUNDO_ADD = "a";
        public static final int PAGEBGIMAGEUNDO_VERSION_LATEST = 1;
        public static final String PAGESTYLEUNDO = "pagestyleundo";
        /**
         * A page-style undo model keeps the old and new paper and print sizes as separate numbers.
         * It may also nest a background-image undo model under "bg", so a size change and a
         * background change undo as one step.
         */
        public static final String PAGESTYLEUNDO_OLD_PAPER_WIDTH = "ow";
        public static final String PAGESTYLEUNDO_OLD_PAPER_HEIGHT = "oh";
        public static final String PAGESTYLEUNDO_NEW_PAPER_WIDTH = "nw";
        public static final String PAGESTYLEUNDO_NEW_PAPER_HEIGHT = "nh";
        public static final String PAGESTYLEUNDO_OLD_PRINT_WIDTH = "opw";
        public static final String PAGESTYLEUNDO_OLD_PRINT_HEIGHT = "oph";
        public static final String PAGESTYLEUNDO_NEW_PRINT_WIDTH = "npw";
        public static final String PAGESTYLEUNDO_NEW_PRINT_HEIGHT = "nph";
        public static final String PAGESTYLEUNDO_BGIMAGEUNDO = "bg";
        public static final int PAGESTYLEUNDO_VERSION_LATEST = 1;

        /**
         * The combine, separate and convert-text undo types are only dispatched by this class;
         * their data under these keys is read and written by UnTextUnit and
         * TextLineExtractorManager.
         */
        public static final String PAGE_TEXTUNIT_COMBINEUNDO = "page.textunit.combine.undo";
        public static final String PAGE_TEXTUNIT_COMBINEUNDO_FROM = "f";
        public static final String PAGE_TEXTUNIT_COMBINEUNDO_TO = "t";
        public static final String PAGE_TEXTUNIT_COMBINEUNDO_MODEL = "m";
        public static final int PAGE_TEXTUNIT_COMBINEUNDO_VERSION_LATEST = 1;

        public static final String PAGE_TEXTUNIT_SEPARATEUNDO = "page.textunit.separate.undo";
        public static final String PAGE_TEXTUNIT_SEPARATEUNDO_FROM = "f";
        public static final String PAGE_TEXTUNIT_SEPARATEUNDO_TO = "t";
        public static final String PAGE_TEXTUNIT_SEPARATEUNDO_INDEX = "i";
        public static final String PAGE_TEXTUNIT_SEPARATEUNDO_MODEL = "m";
        public static final int PAGE_TEXTUNIT_SEPARATEUNDO_VERSION_LATEST = 1;

        public static final String PAGE_TEXTUNIT_CONVERTTEXTUNDO = "page.textunit.converttext.undo";
        public static final String PAGE_TEXTUNIT_CONVERTTEXTUNDO_TO = "t";
        public static final String PAGE_TEXTUNIT_CONVERTTEXTUNDO_MODEL = "m";
        public static final int PAGE_TEXTUNIT_CONVERTTEXTUNDO_VERSION_LATEST = 1;

        public static final String PAGEID = "pageId";


        /**
         * The page property "thumbModel" holds a child model of type MODELTYPE_PAGETHUMBNAIL, and
         * that model keeps the encoded image blob under "v".
         */
        public static final String PAGE_THUMBNAIL = "thumbModel";
        public static final String PAGE_THUMBNAIL_VALUE = "v";

    };

    /**
     * Undo performer registered for the five page undo types; the part shown here only decides
     * which undo model versions are accepted.
     */
    private static class NtPageUndoPerformer extends NtControllerUndoPerformer {

        /**
         * Accepts an undo model only when its type is one of the five page undo types and its
         * version equals that type's LATEST constant. For example, a "pagestyleundo" model of
         * version 2 returns false, because PAGESTYLEUNDO_VERSION_LATEST is 1.
         */
        @Override
        public boolean checkUndoModelVersion(IModel model) {
            String modelType = model.getModelType();
            int version = model.getVersion();

            if( NtPageController.ModelDef.PAGEBGIMAGEUNDO.equals(modelType) &&
                    ModelDef.PAGEBGIMAGEUNDO_VERSION_LATEST == version ){
                return true;
            }
            if( NtPageController.ModelDef.PAGESTYLEUNDO.equals(modelType) &&
                    ModelDef.PAGESTYLEUNDO_VERSION_LATEST == version ){
                return true;
            }
            if( NtPageController.ModelDef.PAGE_TEXTUNIT_COMBINEUNDO.equals(modelType) &&
                    ModelDef.PAGE_TEXTUNIT_COMBINEUNDO_VERSION_LATEST == version ){
                return true;
            }
            if( NtPageController.ModelDef.PAGE_TEXTUNIT_SEPARATEUNDO.equals(modelType) &&
                    ModelDef.PAGE_TEXTUNIT_SEPARATEUNDO_VERSION_LATEST == version ){
                return true;
            }
            if( NtPageController.ModelDef.PAGE_TEXTUNIT_CONVERTTEXTUNDO.equals(modelType) &&
                    ModelDef.PAGE_TEXTUNIT_CONVERTTEXTUNDO_VERSION_LATEST == version ){
                return true;
            }

            return false;
        }

    };

    /**
     * Scale used by updateThumbnail. A 600 by 800 page is rendered to a 300 by 400 bitmap, with
     * the sizes truncated to int by the rasterizer.
     */
    public static final float THUMBNAIL_SCALE = 0.5f;
    public static final String MIMETYPE_IMAGE_PNG = "image/png";
    public static final String MODELTYPE_PAGETHUMBNAIL = "pagethumbnail";

    /**
     * Model type given to newModel for page models, and the type passed to CmLocalIdManager when
     * page ids are generated.
     */
    public static final String MODELTYPE = "$page";
    public static final String SUBID_TYPE = "page";

    /**
     * Works on models only, so it can be used on template pages that have no controllers. It walks
     * the page's children in order and returns the first one whose "layerType" equals layerType,
     * or null if none matches. A child without that property never matches, and layerType itself
     * must not be null.
     */
    public static IModel layerModelForType(String layerType, IModel pageModel) {
        IModel layerModel = pageModel.getFirstChild();
        while (layerModel != null) {
            String layerTypeForLayerModel = layerModel.getPropertyAsString("layerType");
            if (layerType.equals(layerTypeForLayerModel)) {
                return layerModel;
            }
            layerModel = layerModel.getNextSibling();
        }
        return null;
    }

    /**
     * Casts the child controller at index; every child of a page is assumed to be an
     * NtLayerController.
     */
    public NtLayerController getLayer(int index)
    {
        return (NtLayerController)getChild(index);
    }

    public NtLayerController getCurrentLayer()
    {
        return (NtLayerController)super.getCurrentLayer();
    }

    /**
     * Linear scan over the layer controllers that returns the first index whose type matches, or
     * -1. For layers ordered background, form, edit, "system:edit" gives 2.
     */
    public int layerIndexForType(String layerType)
    {
        for (int i=0; i<getNumberOfLayers(); i++)
        {
            NtLayerController layerController = getLayer(i);
            if (layerType.equals(layerController.getLayerType()))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Looks the form layer up by its "system:form" type, not by position, and returns null when
     * the page has none.
     */
    public NtLayerController getBgFormLayer()
    {
        int index = layerIndexForType("system:form");
        return (index >= 0) ? getLayer(index) : null;
    }

    /**
     * Looks the background layer up by its "system:background" type; compare getBackgroundLayer,
     * which simply takes child 0.
     */
    public NtLayerController getBgImageLayer()
    {
        int index = layerIndexForType("system:background");
        return (index >= 0) ? getLayer(index) : null;
    }

    /**
     * Fading happens only when it is requested and the user default "CollaboDispPrivateModeType"
     * is true, which is the default. Every layer except the private one gets alpha 0.6 when faint
     * and 1.0 otherwise, so the private layer always keeps its own alpha.
     */
    public void setLayersColorFaint(boolean isFaint)
    {
        isFaint = isFaint && NtUserDefaults.getInstance().getBoolValue("CollaboDispPrivateModeType", true);
        float alpha = isFaint ? 0.6f : 1.0f;

        for (int i = 0, count = getNumberOfLayers(); i < count; i++) {
            NtLayerController layerController = getLayer(i);
            if (false == "system:private".equals(layerController.getLayerType())) {
                layerController.getBaseSprite().setAlpha(alpha);
            }
        }
    }

    /**
     * Enters private drawing mode. Other layers are faded first, and the rest runs only when the
     * current layer is not already private.
     */
    public void makeCurrentLayerToPrivate()
    {
        setLayersColorFaint(true);

        NtLayerController currentLayer = getCurrentLayer();
        if ((currentLayer == null || !"system:private".equals(currentLayer.getLayerType())))
        {
            int privateLayerIndex = layerIndexForType("system:private");
            if (privateLayerIndex < 0)
            {
                // The new private layer gets a draw canvas child when
                // NtDocumentTemplate.newDrawCanvas returns one; otherwise the layer starts empty.
                IModel newLayerModel = NtLayerController.createNewLayerModel(getModelManager(), "system:private");
                IModel newDrawModel = NtDocumentTemplate.newDrawCanvas(getModelManager());
                if (newDrawModel != null)
                    newLayerModel.add(newDrawModel);

                // The private layer goes directly after the edit layer. With the edit layer at
                // index 2 it is inserted at 3; with no edit layer the index is -1 and it is
                // inserted at 0.
                int editLayerIndex = layerIndexForType("system:edit");
                privateLayerIndex = editLayerIndex+1;
                insertLayer(privateLayerIndex, newLayerModel);

                // update page model version
                if (1 == this._model.getVersion()) {
                    this._model.setVersion(2);
                }
            }
            // privateLayerIndex now points at the found or newly inserted layer, which is made
            // visible and becomes current.
            NtLayerController privateLayer = getLayer(privateLayerIndex);
            privateLayer.setVisible(true);
            setCurrentLayerIndex(privateLayerIndex);
        }
    }

    /**
     * Leaves private mode. Alpha is restored on all layers, and when the current layer is not the
     * edit layer, the edit layer becomes current and the layer that was current is hidden.
     */
    public void makeCurrentLayerToEdit()
    {
        setLayersColorFaint(false);

        NtLayerController currentLayer = getCurrentLayer();
        if (currentLayer == null || false == "system:edit".equals(currentLayer.getLayerType()))
        {
            int editLayerIndex = layerIndexForType("system:edit");
            setCurrentLayerIndex(editLayerIndex);

            if (currentLayer != null)
            {
                currentLayer.setVisible(false);
            }
        }
    }

    // OVERRIDE
    public void performUndoOrRedo( boolean isUndo, final IModel undoModel ){
        // Dispatches on the undo model's type to the matching handler for each of the five page
        // undo types; models of any other type are ignored. isUndo chooses the direction, except
        // for the background-image handler, which toggles.
        String type = undoModel.getModelType();
        if( type.equals( ModelDef.PAGEBGIMAGEUNDO ) ){
            performPageBGImageUndoOrRedo(isUndo, undoModel);

        } else if( type.equals( ModelDef.PAGESTYLEUNDO ) ){
            performPageStyleUndoOrRedo(isUndo, undoModel);
                        
        } else if( type.equals( ModelDef.PAGE_TEXTUNIT_COMBINEUNDO ) ){
            performPageTextUnitCombineUndoOrRedo(isUndo, undoModel);

        } else if( type.equals( ModelDef.PAGE_TEXTUNIT_SEPARATEUNDO ) ){
            performPageTextUnitSeparateUndoOrRedo(isUndo, undoModel);
            
        } else if( type.equals( ModelDef.PAGE_TEXTUNIT_CONVERTTEXTUNDO ) ){
            performPageTextUnitConvertTextUndoOrRedo(isUndo, undoModel);
        }
    }


    /**
     * One performer instance serves all five page undo types. Call this on a model manager before
     * undo models of these types can be replayed through it.
     */
    public static void registerPerformer( IModelManager targetModelManager ){
        NtPageUndoPerformer undoPerformer = new NtPageUndoPerformer();
        targetModelManager.registerUndoPerformer( ModelDef.PAGEBGIMAGEUNDO, undoPerformer );
        targetModelManager.registerUndoPerformer( ModelDef.PAGESTYLEUNDO, undoPerformer );
        targetModelManager.registerUndoPerformer( ModelDef.PAGE_TEXTUNIT_COMBINEUNDO, undoPerformer );
        targetModelManager.registerUndoPerformer( ModelDef.PAGE_TEXTUNIT_SEPARATEUNDO, undoPerformer );
        targetModelManager.registerUndoPerformer( ModelDef.PAGE_TEXTUNIT_CONVERTTEXTUNDO, undoPerformer );
    }

    /**
     * Clears the same five registrations by registering null for each type.
     */
    public static void unregisterPerformer( IModelManager targetModelManager ){
        targetModelManager.registerUndoPerformer( ModelDef.PAGEBGIMAGEUNDO, null );
        targetModelManager.registerUndoPerformer( ModelDef.PAGESTYLEUNDO, null );
        targetModelManager.registerUndoPerformer( ModelDef.PAGE_TEXTUNIT_COMBINEUNDO, null );
        targetModelManager.registerUndoPerformer( ModelDef.PAGE_TEXTUNIT_SEPARATEUNDO, null );
        targetModelManager.registerUndoPerformer( ModelDef.PAGE_TEXTUNIT_CONVERTTEXTUNDO, null );
    }
        
    /**
     * Operates on layer 0 from getBackgroundLayer and does nothing when that is not an
     * NtLayerController. isUndo is not read, because the model toggles. For example, after
     * setBackgroundImageParams creates an image, the undo model holds r=image; undo removes it and
     * leaves a=image, r=null, and redo adds the image back.
     */
    void performPageBGImageUndoOrRedo( boolean isUndo, final IModel undoModel ){
        NtLayerController bgLayer = CmUtils.as(getBackgroundLayer(), NtLayerController.class);
        if( bgLayer != null ){
                
            IModel model_a = undoModel.getPropertyAsModel( ModelDef.PAGEBGIMAGEUNDO_ADD );
            IModel model_r = undoModel.getPropertyAsModel( ModelDef.PAGEBGIMAGEUNDO_REMOVE );
                
            if( model_a != null ){
                // The model goes back into the layer before a controller is attached for it at the
                // end of the child list (-1).
                bgLayer.getModel().add( model_a );
                DfUtility.attachChildControllerFromModel( model_a, bgLayer, -1 );
            }
            if( model_r != null ){
                // The controller is looked up from the model before the model is removed, so it
                // can still be found and detached.
                NtUnitController bgUnit = CmUtils.as(getControllerOf( model_r ), NtUnitController.class);
                DfUtility.detachChildController( bgUnit );
                bgLayer.getModel().remove( model_r );
            }

            // Swaps the two entries, so the next run re-adds what was just removed and removes
            // what was just added.
            undoModel.setProperty(ModelDef.PAGEBGIMAGEUNDO_REMOVE, model_a);
            undoModel.setProperty(ModelDef.PAGEBGIMAGEUNDO_ADD, model_r);
        }
    }

    /**
     * Changes page size and background as one undoable step. The page is temporarily restored with
     * thumbnail media so its controllers exist even when purged, and turnInTemporary runs in the
     * finally block. Nothing is recorded unless the size changes or background params are given
     * and the background accepts an image.
     */
    public void setPageStyleSpecialWithSizeChanging( boolean doChangeSize, final SizeF paperSize, final SizeF printSize, BGImageParams bgParams, final EditContext targetEditContext ){
        ControllerContext ctx = this.createControllerContext(this);
        ctx.mediaType = MediaType.MEDIATYPE_THUMBNAIL;
        this.restoreTemporary(ctx);
        try{

            {   // 以前の設定を保存
                boolean hasBgImage = this.canSetBackgroundImage();

                // hasBgImage is read before any change. When the background holds another kind of
                // unit (for example a PDF), the background params are ignored.
                if( doChangeSize || (( bgParams != null) && hasBgImage) ){
                    IModel undoModel = NtPageUndoPerformer.makeNewUndoModelForController(this, ModelDef.PAGESTYLEUNDO, ModelDef.PAGESTYLEUNDO_VERSION_LATEST );

                    if( doChangeSize ){
                        undoModel.setProperty( ModelDef.PAGESTYLEUNDO_OLD_PAPER_WIDTH, this.getPaperWidth() );
                        undoModel.setProperty( ModelDef.PAGESTYLEUNDO_OLD_PAPER_HEIGHT, this.getPaperHeight() );
                        undoModel.setProperty( ModelDef.PAGESTYLEUNDO_OLD_PRINT_WIDTH, this.getPrintWidth() );
                        undoModel.setProperty( ModelDef.PAGESTYLEUNDO_OLD_PRINT_HEIGHT, this.getPrintHeight() );

                        undoModel.setProperty( ModelDef.PAGESTYLEUNDO_NEW_PAPER_WIDTH, paperSize.width );
                        undoModel.setProperty( ModelDef.PAGESTYLEUNDO_NEW_PAPER_HEIGHT, paperSize.height );
                        undoModel.setProperty( ModelDef.PAGESTYLEUNDO_NEW_PRINT_WIDTH, printSize.width);
                        undoModel.setProperty( ModelDef.PAGESTYLEUNDO_NEW_PRINT_HEIGHT, printSize.height );

                        this.setPaperSize( paperSize.width, paperSize.height );
                        this.setPrintWidth( printSize.width );
                        this.setPrintHeight( printSize.height );
                    }

                    if( (bgParams != null) && hasBgImage ){
                        // A private EditContext collects the background change so its undo model
                        // can be nested under "bg" instead of becoming a separate step; the
                        // context is destroyed once the undo model has been detached.
                        EditContext ec = new EditContext();
                        this.setBackgroundImageParams(bgParams, ec);
                        IModel umodel = ec.detachUndo();
                        ec.destroy();
                        if( umodel != null ){
                            undoModel.setProperty( ModelDef.PAGESTYLEUNDO_BGIMAGEUNDO, umodel );
                        }
                    }

                    // サムネイル更新
                    this.updateThumbnail(true);
                    // The thumbnail is regenerated before the combined undo model is pushed to the
                    // caller's edit context as a new entry.
                    targetEditContext.addUndo( undoModel, true/* isNew */);
                }
            }

        } finally {
            turnInTemporary(ctx);
        }
    }
        
    /**
     * Applies either the old or the new sizes and then replays any nested background undo in the
     * same direction, inside a temporary restore.
     */
    void performPageStyleUndoOrRedo( boolean isUndo, final IModel undoModel ){
        ControllerContext ctx = this.createControllerContext(this);
        ctx.mediaType = MediaType.MEDIATYPE_THUMBNAIL;
        this.restoreTemporary(ctx);
        try{
            // A missing key falls back to the page's current value. An undo model recorded with
            // background params but no size change therefore leaves the size unchanged in both
            // directions.
            float pw = (float) undoModel.getPropertyAsDouble( (isUndo?ModelDef.PAGESTYLEUNDO_OLD_PAPER_WIDTH:ModelDef.PAGESTYLEUNDO_NEW_PAPER_WIDTH), this.getPaperWidth() );
            float ph = (float) undoModel.getPropertyAsDouble( (isUndo?ModelDef.PAGESTYLEUNDO_OLD_PAPER_HEIGHT:ModelDef.PAGESTYLEUNDO_NEW_PAPER_HEIGHT), this.getPaperHeight() );
            float prw = (float) undoModel.getPropertyAsDouble( (isUndo?ModelDef.PAGESTYLEUNDO_OLD_PRINT_WIDTH:ModelDef.PAGESTYLEUNDO_NEW_PRINT_WIDTH), this.getPrintWidth() );
            float prh = (float) undoModel.getPropertyAsDouble( (isUndo?ModelDef.PAGESTYLEUNDO_OLD_PRINT_HEIGHT:ModelDef.PAGESTYLEUNDO_NEW_PRINT_HEIGHT), this.getPrintHeight() );

            // OLD/NEWの設定
            this.setPaperSize( pw, ph );
            this.setPrintWidth( prw );
            this.setPrintHeight( prh );

            // 背景イメージの参照変化処理
            IModel bgUndo = undoModel.getPropertyAsModel( ModelDef.PAGESTYLEUNDO_BGIMAGEUNDO );
            // The nested background undo runs through its own model manager's registered performer
            // with the same isUndo flag.
            if( bgUndo != null ){
                IModelManager m = bgUndo.getModelManager();
                m.callUndoPerformer( bgUndo, isUndo );
            }

            // サムネイル更新
            this.updateThumbnail(true);

        } finally {
            turnInTemporary(ctx);
        }
    }

    /**
     * The three text-unit undo types are handled entirely by static methods of other classes; the
     * page only routes them.
     */
    void performPageTextUnitCombineUndoOrRedo( boolean isUndo, final IModel undoModel ){
        UnTextUnit.performPageTextUnitCombineUndoOrRedo( isUndo, undoModel );
    }

    void performPageTextUnitSeparateUndoOrRedo( boolean isUndo, final IModel undoModel ){
        UnTextUnit.performPageTextUnitSeparateUndoOrRedo( isUndo, undoModel );
        
    }

    void performPageTextUnitConvertTextUndoOrRedo( boolean isUndo, final IModel undoModel ){
        TextLineExtractorManager.performPageTextUnitConvertTextUndoOrRedo( isUndo, undoModel );
    }

    /**
     * Records a page-style undo even when the new sizes equal the current ones. Unlike
     * setPageStyleSpecialWithSizeChanging, it never touches the background.
     */
    public void setPageStyleSizeChanging( final SizeF paperSize, final SizeF printSize,  final EditContext targetEditContext ) {
        ControllerContext ctx = this.createControllerContext(this);
        ctx.mediaType = MediaType.MEDIATYPE_THUMBNAIL;
        this.restoreTemporary(ctx);
        try{
                // The old sizes must be read before the setters run; otherwise old and new would
                // be recorded as the same values.
                IModel undoModel = NtPageUndoPerformer.makeNewUndoModelForController(this, ModelDef.PAGESTYLEUNDO, ModelDef.PAGESTYLEUNDO_VERSION_LATEST );

                // OLD設定
                undoModel.setProperty( ModelDef.PAGESTYLEUNDO_OLD_PAPER_WIDTH, this.getPaperWidth() );
                undoModel.setProperty( ModelDef.PAGESTYLEUNDO_OLD_PAPER_HEIGHT, this.getPaperHeight() );
                undoModel.setProperty( ModelDef.PAGESTYLEUNDO_OLD_PRINT_WIDTH, this.getPrintWidth() );
                undoModel.setProperty( ModelDef.PAGESTYLEUNDO_OLD_PRINT_HEIGHT, this.getPrintHeight() );

                this.setPaperSize( paperSize.width, paperSize.height );
                this.setPrintWidth( printSize.width );
                this.setPrintHeight( printSize.height );

                // NEW設定
                undoModel.setProperty( ModelDef.PAGESTYLEUNDO_NEW_PAPER_WIDTH, paperSize.width );
                undoModel.setProperty( ModelDef.PAGESTYLEUNDO_NEW_PAPER_HEIGHT, paperSize.height );
                undoModel.setProperty( ModelDef.PAGESTYLEUNDO_NEW_PRINT_WIDTH, printSize.width);
                undoModel.setProperty( ModelDef.PAGESTYLEUNDO_NEW_PRINT_HEIGHT, printSize.height );

                this.updateThumbnail(true);

                // The undo model is pushed only after the thumbnail update has succeeded or been
                // skipped inside the try.
                targetEditContext.addUndo( undoModel, true/* isNew */);
        } finally {
            turnInTemporary(ctx);
        }

    }

    /**
     * Narrows the document type; the document is assumed to be an NtDocument.
     */
    @Override
    public NtDocument getDocument() {
        return (NtDocument) super.getDocument();
    }

    /**
     * Creates, updates or removes the background image unit on the layer typed
     * "system:background", recording undo in targetEditContext. Nothing happens when the page has
     * no such layer.
     */
    void setBackgroundImageParams(BGImageParams param, EditContext targetEditContext) {
        NtLayerController bgLayer = getBgImageLayer();
        if (bgLayer != null)
        {
            // When the first child exists but is not an UnBGImageUnit, the method logs a warning
            // and returns without changing anything, so a PDF background is never replaced.
            DfController bgUnit = bgLayer.getChild(0);
            if (bgUnit != null) {
                if (!(bgUnit instanceof UnBGImageUnit)) {
                    CmLog.warn("Cannot change background image because this page has non-image background. (%s)", bgUnit.getModel().getModelType());
                    return;
                }
            }

            // bgImageUnit is null only when the layer has no child.
            UnBGImageUnit bgImageUnit = (UnBGImageUnit) bgUnit;

            // An image or a color is needed to create or update the unit. Null params, or params
            // with both left null, remove the existing unit instead.
            if (param != null && (param.ImageBlob != null || param.Color != null) ) {
                String ticketId = null;
                // The blob is registered with the document's attachment manager, and the returned
                // id is what the unit model stores. A color-only background passes a null id.
                if (param.ImageBlob != null) {
                    AttachmentsManager attachMan = this.getDocument().getAttachmentManager();
                    ticketId = attachMan.registerAttachment(param.ImageBlob, param.ImageBlob.getMimeType(), null);
                }

                // For a new unit, the undo model stores it under REMOVE, so undo takes it out and
                // redo puts it back.
                if (bgImageUnit == null) {
                    IModel bgImageModel = UnBGImageUnit.createBGImageModel(getModelManager(), ticketId, param.Style_2, param.Color, param.Opacity, param.ColorOpacity);
                    bgLayer.getModel().add(bgImageModel);
                    DfUtility.attachChildControllerFromModel(bgImageModel, bgLayer, -1);

                    IModel undoModel = NtPageUndoPerformer.makeNewUndoModelForController(this, ModelDef.PAGEBGIMAGEUNDO, ModelDef.PAGEBGIMAGEUNDO_VERSION_LATEST );
                    undoModel.setProperty( ModelDef.PAGEBGIMAGEUNDO_REMOVE, bgImageModel );
                    targetEditContext.addUndo( undoModel, true/* isNew */);
                    
                } else {
                    // An existing unit is updated in place, and setParameters records its own undo
                    // in targetEditContext.
                    bgImageUnit.setParameters( ticketId, param.Style_2, param.Color, param.Opacity, param.ColorOpacity, targetEditContext );
                }
            } else {
                // For a removal, the undo model stores the removed model under ADD so undo can
                // re-add it. When the layer was already empty, nothing is recorded.
                if (bgUnit != null) {
                    IModel bgImageUnitModel = bgImageUnit.getModel();
                    // Remove Unit Controller
                    DfUtility.detachChildController( bgUnit );
                    bgLayer.getModel().remove( bgImageUnitModel );
                    
                    IModel undoModel = NtPageUndoPerformer.makeNewUndoModelForController(this, ModelDef.PAGEBGIMAGEUNDO, ModelDef.PAGEBGIMAGEUNDO_VERSION_LATEST );
                    undoModel.setProperty( ModelDef.PAGEBGIMAGEUNDO_ADD, bgImageUnitModel );
                    targetEditContext.addUndo( undoModel, true/* isNew */);
                }
            }

        }
    }

    /**
     * Returns a snapshot of the current background image unit's settings, or null when there is no
     * background layer or its first child is not an UnBGImageUnit. The result can be passed back
     * to setPageStyleSpecialWithSizeChanging.
     */
    public BGImageParams getBackgroundImageParams(){
        NtLayerController bgLayer = getBgImageLayer();
        if( bgLayer != null ){
            DfController bgUnit = bgLayer.getChild(0);
            if( bgUnit != null && bgUnit instanceof UnBGImageUnit ){
                final UnBGImageUnit bgImageUnit = (UnBGImageUnit)bgUnit;
                
                // Double-brace initialisation: an anonymous subclass of BGImageParams whose
                // initializer copies the unit's values.
                BGImageParams param = new BGImageParams(){{
                    this.ImageBlob = bgImageUnit.getImageData();
                    this.Style_2 = bgImageUnit.getBGStyle();
                    this.Color = bgImageUnit.getBgColor();
                    this.Opacity = bgImageUnit.getOpacity();
                    this.ColorOpacity = bgImageUnit.getColorOpacity();
                }};
                return param;
            }
        }
        
        return null;
    }


    /**
     * Plain holder for background settings; setBackgroundImageParams treats a null ImageBlob
     * together with a null Color as a request to remove the background.
     */
    public static class BGImageParams {
        public Blob ImageBlob;
        public UnBGImageUnit.Style Style_2;
        public String Color;
        
        public float Opacity;
        public float ColorOpacity;
    };

    /**
     * Inputs to createNewPageModel. A zero AutoPaper means the "autoPaper" property is not written
     * at all.
     */
    public static class CreateModelParams {
        public int AutoPaper = 0;
        public double PaperWidth = 0;
        public double PaperHeight = 0;
        public double PrintWidth = 0;
        public double PrintHeight = 0;
        /**
         * Double-brace list with two zero entries, stored as the page's dw_lines.
         */
        public List<Double> MarginLines = new ArrayList<Double>(2){{ add((double) 0); add((double)0);}};
        public IModel TextSetting = null;
        public BGImageParams BgImageParams = null;
        public int Version = MMJNT_MODELPROPVALUE_PAGE_VERSION_1;
    }

    /**
     * Builds a bare "$page" model with a fresh page id, its sizes, margin lines and currentLayer
     * 0. It adds no child models, and it writes "textUnitSettings" only when a settings model is
     * given.
     */
    public static IModel createNewPageModel(IModelManager modelManager, final CreateModelParams modelParams) {
        IModel pageModel = modelManager.newModel(NtPageController.MODELTYPE);
        pageModel.setVersion(modelParams.Version);
        

        // The id comes from CmLocalIdManager with the "page" sub-id type, so every new page model
        // gets a distinct pageId.
        String pageId = CmLocalIdManager.getInstance().generateSubIdWithType(NtPageController.SUBID_TYPE);
        pageModel.setProperty(ModelDef.PAGEID, pageId);
        // autoPaper is written only when non-zero; init treats a non-zero _autoPaper as the signal
        // to drop a stored thumbnail.
        if (modelParams.AutoPaper != 0) {
            pageModel.setProperty("autoPaper", modelParams.AutoPaper);
        }

        pageModel.setProperty("paperWidth", modelParams.PaperWidth);
        pageModel.setProperty("paperHeight", modelParams.PaperHeight);
        pageModel.setProperty("printWidth", modelParams.PrintWidth);
        pageModel.setProperty("printHeight", modelParams.PrintHeight);
        pageModel.setProperty(ModelDef.DW_LINES, modelParams.MarginLines);

        pageModel.setProperty(ModelDef.CURRENTLAYER, 0);

        if( modelParams.TextSetting != null ){
            pageModel.setProperty("textUnitSettings", modelParams.TextSetting );                
        }

        return pageModel;
    }

    /**
     * Visitor step for page ids. The context must be an NtIdentifiersModelVisitContext, because it
     * is cast without a check.
     */
    public static void visitModelForPageID(IModel model, ModelVisitContext context) {
        NtIdentifiersModelVisitContext idContext = (NtIdentifiersModelVisitContext)context;
        // RenewID gives the page a new id only when it already had one, and records old to new in
        // the id table. For example, "page-A" becomes a fresh id and the table maps "page-A" to
        // that id.
        if(NtIdentifiersModelVisitContext.Command.RenewID == idContext.getCommand()) {
            String oldID = model.getPropertyAsString(ModelDef.PAGEID);
            if(oldID != null) {
                String newID = CmLocalIdManager.getInstance().generateSubIdWithType("page");
                model.setProperty(ModelDef.PAGEID, newID);
                idContext.getIdTable().put(oldID, newID);
            }
        }
        else if(NtIdentifiersModelVisitContext.Command.CollectModel == idContext.getCommand()) {
            // CollectModel maps the page id to the page model itself; getUnitIdModelMap reads such
            // a table.
            String pageID = model.getPropertyAsString(ModelDef.PAGEID);
            idContext.getIdTable().put(pageID, model);
        }
        else if(NtIdentifiersModelVisitContext.Command.SearchModel == idContext.getCommand()) {
        }
    }

    
    /**
     * _isOnGettingThumbnail blocks re-entry into updateThumbnail. _isOnPurging makes takeSnapshot
     * skip the temporary restore. _thumbnail_dirtyflag marks the stored thumbnail as stale and is
     * also what isModified reports. _altSprite shows the stored thumbnail while the page is
     * purged.
     */
    private boolean _isOnGettingThumbnail = false;
    private boolean _isOnPurging = false;
    private boolean _thumbnail_dirtyflag = false;
    private Sprite _altSprite = null;

    public NtPageController(ControllerContext context, IModel model, String type) {
        super(context, model, type);
    }

    /**
     * _mediaType is the last media type seen and is passed to updateTagSprite. _tagSprite is the
     * "CTAG" child of the base sprite and is sized to the paper. _displayTag is true in view mode.
     * _tagSpriteUpdateListener is subscribed to the tag manager only while in view mode.
     */
    private ControllerContext.MediaType _mediaType;
    private Sprite _tagSprite;
    private boolean _displayTag;
    private ICmEventHandler<List<CtEventTagChanged>> _tagSpriteUpdateListener;

    /**
     * super.init runs first, so _model and _autoPaper are set before the thumbnail check.
     */
    protected void init(ControllerContext context) {
        super.init(context);
        
        try {
            // A stored thumbnail is kept only for a page not loaded from a template that already
            // has one and no auto paper. Any other page is marked dirty so the thumbnail is
            // rebuilt; for example, a template page always starts dirty.
            if(!context.document.isFromTemplate() && (_model.getPropertyAsModel(ModelDef.PAGE_THUMBNAIL) != null)) {
                // 自動用紙サイズの場合はサムネイルを削除
                if(_autoPaper != 0) {
                    _model.deleteProperty(ModelDef.PAGE_THUMBNAIL);
                    _thumbnail_dirtyflag = true;
                }
            }
            else {
                // テンプレートからのロードはサムネイルを保持しない(自動作成する)
                _thumbnail_dirtyflag = true;
            }
        }
        catch(Exception e) {
            // Any exception while reading the thumbnail property is only logged at debug level,
            // and the dirty flag keeps whatever value it had.
            CmLog.debug("maybe old type thumbnail was detected.");
        }

        /* タグSprite生成*/
        _tagSprite = new Sprite();
        // Clipping is off, so tag drawing is not cut at the sprite's bounds.
        _tagSprite.setClipping(false);
        _tagSprite.setName("CTAG");
        getBaseSprite().addChild(_tagSprite);

        /* 属性値取得 */
        _mediaType = context.mediaType;

        // Redraws the tag sprite only for events about a page whose id equals this page's id;
        // other events are skipped, and a null list is ignored.
        _tagSpriteUpdateListener = new ICmEventHandler<List<CtEventTagChanged>>() {
            @Override
            public void invoke(List<CtEventTagChanged> tagChangedEvents) {
                if (tagChangedEvents != null) {
                    for (CtEventTagChanged tagChangedEvent : tagChangedEvents) {
                        if (tagChangedEvent.getObjectType() == CtObjectType.CT_OBJTYPE_PAGE
                                && getPageId().equals(tagChangedEvent.getObjectId())) {
                            updateTagSprite(_mediaType);
                        }
                    }
                }
            }
        };
        
        // Composite object listener built from this page and the document's tag manager, returned
        // by getObjectListener.
        CtDocTagManager docTagManager = getDocument().getDocTagManager();
        this.objectListener = new CtCompositeObjectListener(this, docTagManager);
    }
    
    /**
     * A live page is switched back to the edit layer with full alpha before teardown. The tag
     * listener is removed even if it was never added, and super runs last.
     */
    public void preDestroyController(ControllerContext context) {
        if (!isPurged()) {
            makeCurrentLayerToEdit();
        }
        CtDocTagManager docTagManager = getDocTagManager();
        if(docTagManager != null) {
            docTagManager.removeTagChangedEventHandler(_tagSpriteUpdateListener);
        }
        super.preDestroyController(context);
    }
    
    /**
     * Drops the thumbnail sprite reference and detaches the collaboration viewport handlers before
     * the base class destroys the controller.
     */
    public void destroyController(ControllerContext context) {
        _altSprite = null;
        
        removeEventHandlersForCollabo();
        
        super.destroyController(context);
    }
    
    /**
     * Shows or hides a clipping sprite that draws the stored thumbnail stretched to the paper size
     * over the page.
     */
    protected void showHideAltSprite(boolean doShow) {
        if(doShow) {
            // The thumbnail is read before any sprite change; getThumbnail may purge the thumbnail
            // model's memory again when the page is purged.
            Blob thumbnail = getThumbnail();
            StageQueueingDisposer disposer = new StageQueueingDisposer(getStage());
            try {
                // A sprite that already exists is removed and re-added, so it always ends up as
                // the last child, above the page content.
                if(_altSprite != null) {
                    _sprite.removeChild(_altSprite);
                }
                else {
                    _altSprite = new Sprite();
                }
                _altSprite.setX(0);
                _altSprite.setY(0);
                _altSprite.setWidth(getPaperWidth());
                _altSprite.setHeight(getPaperHeight());
                _altSprite.setClipping(true);
                _altSprite.setVisible(true);
                _altSprite.name = "altPage";
                Graphics gr = _altSprite.getGraphics();
                gr.clear();
                if(thumbnail != null) {
                    Bitmap image = ImageUtils.createBitmapFromBlob(thumbnail, 0,0,null);
                    if(image != null) {
                        // The scale factors stretch the bitmap to the paper size: a 300 by 400
                        // thumbnail on a 600 by 800 paper is drawn at 2 by 2.
                        _altSprite.getGraphics().drawImage(0,0, image, getPaperWidth()/image.getWidth(), getPaperHeight()/image.getHeight());
                    }
                }

                _sprite.addChild(_altSprite);
            } finally {
                disposer.dispose();
            }
        }
        else {
            // Hiding removes the sprite, clears its graphics and drops it; a later show creates a
            // new one.
            if(_altSprite != null) {
                _sprite.removeChild(_altSprite);
                _altSprite.getGraphics().clear();
                _altSprite = null;
            }
        }
    }

    /**
     * Always reports the child as available.
     */
    public boolean demandChild(int index) {
        return true;
    }

    /**
     * The root unit is the first child of the current layer. A current layer must exist, and the
     * cast assumes the child is an NtUnitController.
     */
    public NtUnitController getCurrentRootUnitController() {
        
        DfController rootUnit = getCurrentLayer().getChild(0);
        
        return (NtUnitController)rootUnit;
    }

    public String getPageId() {
        return _model.getPropertyAsString(ModelDef.PAGEID);
    }

    /**
     * Temporarily restores the page so a purged page can still give its text. Returns "" when the
     * current layer has no root unit.
     */
    public String extractText() {
        String result = "";
        ControllerContext ctx = this.createControllerContext(this);
        restoreTemporary(ctx);
        try {
            NtUnitController rootUnitController = getCurrentRootUnitController();
            if (rootUnitController != null) {
                result = rootUnitController.extractText();
            }
        } finally {
            turnInTemporary(ctx);
        }
        return result;
    }

    /**
     * The parent of a page is assumed to be an NtNoteController.
     */
    public NtNoteController getNoteController() {
        return (NtNoteController)this.getParent();
    }



    // implements ICommandProcessor
    public boolean performCommand(NtCommand command, CmContext options) {
        // Zoom-to-paper, fit-to-width and PDF location are handled by the page itself and return
        // true. Any other command falls through to a unit below.
        CmLog.info("MMJNtPageController : " + command);
        boolean ret = false;
        
        switch(command) {
            case CMD_ZOOM_ENTIRE_PAPER:
                fitToPaper();
                ret = true;
                break;
            case CMD_ZOOM_FIT_PAPER_WIDTH:
                fitToPaperWidth();
                ret = true;
                break;
            case CMD_PDF_LOCATION:
            {
                handlePDFLocation(options);
                ret = true;
                break;
            }
            default:
                break;
        }
        
        // コマンド/アクションのディスパッチ
        if(!ret) {
            // In detail window mode the current layer's root unit receives the command; otherwise
            // the app frame's focus unit does. The result is true only when the page or that unit
            // handled it.
            NtUnitController targetUnit = null;			
            if (this.getNoteController().isDetailWindowMode()) {
                targetUnit = this.getCurrentRootUnitController();
            } else {
                targetUnit = this.getNoteController().getAppFrame().getFocusUnit();
            }
            if(targetUnit != null) {
                if(targetUnit.performCommand(command, options)) {
                    ret = true;
                }
            }
        }
        return ret;
    }
    
    /**
     * Opens the PDF location dialog for the PDF unit on the "system:background" layer. It does
     * nothing without an activity, a fragment manager or such a unit.
     */
    private void handlePDFLocation(CmContext options) {
        INtEditor editor = getDocument().getEditorDelegate();
        Activity activity = editor.getActivity();
        if(activity != null) {
            FragmentManager fm = activity.getFragmentManager();
            if(fm != null) {
                // 背景レイヤーのPDFユニットを対象にする
                UnPDFUnit bgPdfUnit = null;
                NtLayerController bgLayer = getBgImageLayer();
                if(bgLayer != null) {
                    DfController bgUnit = bgLayer.getChild(0);
                    if(bgUnit != null && CmUtils.as(bgUnit, UnPDFUnit.class) != null) {
                        bgPdfUnit = (UnPDFUnit) bgUnit;
                    }
                }
                // Final copy so the dialog listener can capture the unit.
                final UnPDFUnit pdfUnit = bgPdfUnit;

                if(pdfUnit != null) {
                    // The detail window is closed and pen mode ensured before the dialog is shown.
                    editor.closeDetailWindowAndEnsurePenMode();
                    
                    final PDFLocation dlg = new PDFLocation();
                    dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
                        @Override
                        public void onDialogClosed(String dialog_tag, Bundle arguments, boolean isPositive) {
                            // Only a positive close applies the dialog's offset, scale and
                            // orientation.
                            if(isPositive) {
                                final float offsetX = dlg.offsetX;
                                final float offsetY = dlg.offsetY;
                                final float scale = dlg.scale;
                                final float orientation = dlg.orientation;
                                
                                
                                // The change runs between beginEdit and endEdit so it becomes one
                                // undoable edit; endEdit is in finally, so the edit is closed even
                                // when the setter throws.
                                EditContext editContext = beginEdit(null);
                                try {
                                    pdfUnit.setPDFLocationWithOffsetX(offsetX, offsetY, scale, orientation, editContext);
                                } catch(Exception e) {
                                } finally {
                                    endEdit(editContext);
                                }
                                
                                
                            }
                        }
                        
                    });
                    
                    // The dialog is pre-filled with the paper size, the PDF's size and image at
                    // scale 1, and the unit's current offset, scale and orientation.
                    SizeF pdfSize = pdfUnit.pdfSize();
                    Bitmap pdfImage = pdfUnit.pdfImageWithScale(1.0f);

                    dlg.setPaperSize(this.getPaperWidth(), this.getPaperHeight());
                    dlg.setPdfSize(pdfSize);
                    dlg.setPdfImage(pdfImage);
                    dlg.setOffset(pdfUnit.offsetX(), pdfUnit.offsetY());
                    dlg.setScale(pdfUnit.scale());
                    dlg.setOrientation(pdfUnit.orientation());
                    dlg.show(fm, "PdfLocation");
                }
            }
        }
    }
    
    /**
     * Enable, select and inhibit queries go only to the app frame's focus unit; unlike
     * performCommand, there is no detail-window branch. false when there is no focus unit.
     */
    @Override
    public boolean processEnableCommand(NtCommand command, boolean enable) {
        boolean ret = false;
        final NtUnitController targetUnit = this.getNoteController().getAppFrame().getFocusUnit();
        
        if( (targetUnit != null) && targetUnit.processEnableCommand( command, enable ) ){
            ret = true;
        }
        
        return ret;
    }
    @Override
    public boolean processSelectCommand(NtCommand command, int selected) {
        boolean ret = false;
        final NtUnitController targetUnit = this.getNoteController().getAppFrame().getFocusUnit();
        
        if( (targetUnit != null) && targetUnit.processSelectCommand( command, selected ) ){
            ret = true;
        }
        
        return ret;
    }

    @Override
    public boolean processInhibitCommand(NtCommand command) {
        boolean ret = false;
        final NtUnitController targetUnit = this.getNoteController().getAppFrame().getFocusUnit();
        
        if( (targetUnit != null) && targetUnit.processInhibitCommand( command ) ){
            ret = true;
        }
        
        return ret;
    }

    /**
     * Copies a template page's background and form layer content, text unit settings, dw_lines and
     * sizes into this page, writing every old and new value into undoModel for
     * performPageApplyTemplateUndoOrRedo. Both pages need a "system:background" layer model,
     * because this page's is dereferenced without a check.
     */
    public void applyFormTemplateFrom(final IModel beFormPageModel, EditContext editContext /*template-page*/, IModel undoModel )
    {
        IModel thisModel = this._model;

        IModelManager fromModelManager = beFormPageModel.getModelManager();
        IModelManager toModelManager = thisModel.getModelManager();

        // A single import context is used for both layer imports and the text settings import.
        ModelManagerImportContext importContext = new ModelManagerImportContext(fromModelManager, toModelManager);

        IModel orgFrompageBgModel = NtPageController.layerModelForType("system:background", beFormPageModel);
        IModel orgTopageBgModel = NtPageController.layerModelForType("system:background", this._model);

        IModel unitModel = orgTopageBgModel.getFirstChild();
        // When this page's background already holds a "$pdf" model, nothing at all is applied and
        // undoModel stays unchanged.
        if (unitModel == null || false == "$pdf".equals(unitModel.getModelType())) {
            IModel bglUndoModel = this.getModelManager().newModel("bgl");
            this.replaceLayerFrom(orgFrompageBgModel, orgTopageBgModel, importContext, bglUndoModel);
            undoModel.setProperty("bgl", bglUndoModel);
            
            IModel orgFrompageFormModel = NtPageController.layerModelForType("system:form", beFormPageModel);
            IModel orgTopageFormModel = NtPageController.layerModelForType("system:form", this._model);
            
            IModel fmlUndoModel = this.getModelManager().newModel("fml");
            this.replaceLayerFrom(orgFrompageFormModel, orgTopageFormModel, importContext, fmlUndoModel);
            undoModel.setProperty("fml", fmlUndoModel);

            
            // textunit settings
            IModel srcTextSettingModel = beFormPageModel.getPropertyAsModel("textUnitSettings");
            IModel targetTextSettingModel = thisModel.getPropertyAsModel( "textUnitSettings" );
            // The old settings are stored as "TSO" only when present; their absence tells undo to
            // delete the property.
            if( targetTextSettingModel != null ){
                undoModel.setProperty( "TSO", targetTextSettingModel );
            }
            // キャッシュを破棄
            m_textUnitSettingsModel = null;
            // The settings are imported as a copy into this page's model manager; a template
            // without settings deletes this page's settings.
            if( srcTextSettingModel != null ){
                IModel importedTextSettingsModel = toModelManager.importModel( srcTextSettingModel, true, importContext );

                // 各モデルの属性値を変更
                thisModel.setProperty("textUnitSettings", importedTextSettingsModel);
                undoModel.setProperty( "TSN", importedTextSettingsModel );
            } else {
                thisModel.deleteProperty("textUnitSettings");
            }   
                
            
            // dw_lines
            undoModel.setProperty( "DLO", thisModel.getPropertyAsList(NtPageController.ModelDef.DW_LINES) ); // 旧リストを保持
                
            // "DLO" was stored even when null. dw_lines are replaced only when the template has
            // them; otherwise "DLN" is absent and this page keeps its lines.
            List<Object> dwLines = beFormPageModel.getPropertyAsList(NtPageController.ModelDef.DW_LINES);
            
            if(dwLines != null) {
                // 各モデルの属性値を変更
                thisModel.setProperty(NtPageController.ModelDef.DW_LINES, dwLines);
                undoModel.setProperty( "DLN", dwLines );                
            }
            
            
            // サイズについては、フォームシートのページモデルの設定をコピー
            SizeF newPaperSize = DfPageController.getPaperSizeFromModel(beFormPageModel,false,true);
            // Paper size comes from the template model. The print size defaults to the mm2px
            // values for 210 and 297 at 72 when the template lacks it.
            int newAutoPaper = beFormPageModel.getPropertyAsInt("autoPaper", 0);
            
            double oldPrintW = beFormPageModel.getPropertyAsDouble("printWidth",
                    Math.round(DfUtility.mm2px(210.0f, 72.0f)));
            double oldPrintH = beFormPageModel.getPropertyAsDouble("printHeight",
                    Math.round(DfUtility.mm2px(297.0f, 72.0f)));
            
            // Auto paper or a zero print size resets the print size to the defaults, oriented to
            // the paper. For a 600 wide by 800 high paper, width gets the 210 value and height the
            // 297 value; a landscape paper gets them swapped.
            if( newAutoPaper!=0 || (Math.abs(oldPrintW) < 0.00001) || (Math.abs(oldPrintH) < 0.00001) ){
                double newPrintW = Math.round(DfUtility.mm2px(210.0f, 72.0f));
                double newPrintH = Math.round(DfUtility.mm2px(297.0f, 72.0f));

                if( newPaperSize.width < newPaperSize.height ){
                    oldPrintW = newPrintW;
                } else {
                    oldPrintW = newPrintH;
                }
            
                if( newPaperSize.width < newPaperSize.height ){
                    oldPrintH = newPrintH;
                } else {
                    oldPrintH = newPrintW;
                }
            }
            
            // Keys: PP is paper, PR is print, W or H is width or height, and a final O or N means
            // old or new.
            undoModel.setProperty( "PPWO", this.getPaperWidth());
            undoModel.setProperty( "PPHO", this.getPaperHeight());
            undoModel.setProperty( "PRWO", this.getPrintWidth());
            undoModel.setProperty( "PRHO", this.getPrintHeight());
            undoModel.setProperty( "PPWN", newPaperSize.width);
            undoModel.setProperty( "PPHN", newPaperSize.height);
            undoModel.setProperty( "PRWN", oldPrintW );
            undoModel.setProperty( "PRHN", oldPrintH );

            // The print size is set before the paper size, and the thumbnail is then forced to
            // refresh.
            this.setPrintWidth((float)oldPrintW);
            this.setPrintHeight((float)oldPrintH);
            this.setPaperSize(newPaperSize.width,newPaperSize.height);

            this.updateThumbnail(true);
        }
    }
    
    /**
     * Replaces the first child of dstLayerModel with an imported copy of the first child of
     * srcLayerModel. The removed and imported models are recorded as "removedModel" and
     * "importedModel". When the source layer is empty, this layer's child is removed and only
     * "removedModel" is recorded.
     */
    private void replaceLayerFrom(IModel srcLayerModel, IModel dstLayerModel, ModelManagerImportContext importContext, IModel undoModel) {
        IModelManager dstModelManager = _model.getModelManager();

        IModel srcLayerChildModel = srcLayerModel.getFirstChild();

        if (srcLayerChildModel != null) {

            // The import goes into this page's model manager; attachments are handled separately
            // below.
            IModel importedModel = dstModelManager.importModel( srcLayerChildModel, true, importContext);

            ModelTraverser attachTraverser = NtFactoryMaps.createAttachmentsModelTraverser();
            IModelVisitor attachVisitor = NtFactoryMaps.createAttachmentsModelVisitor();

            List<IModel> inModels = new ArrayList<IModel>();
            inModels.add(srcLayerChildModel);

            // Attachments referenced by the source child are imported into this document, and the
            // ids in the imported copy are rewritten through the returned table, so the copy
            // points at this document's attachments.
            Map<String, String> replaceTable = NtPasteDataUtil.importAttachments( dstModelManager.getRootModel(), inModels, importContext, attachTraverser, attachVisitor);
            List<IModel> result = new ArrayList<IModel>();
            result.add(importedModel);
            AttachmentsManager.replaceTicket( result, attachTraverser, attachVisitor, replaceTable);

            ModelTraverser idModelTraverser = NtFactoryMaps.createIdentifierModelTraverser();
            IModelVisitor idModelVisitor = NtFactoryMaps.createIdentifierModelVisitor();


            // Unit Controllerの移し替え
            if (!isPurged()) {
                // Controllers exist only while the page is not purged; a purged page changes
                // models only and gets controllers when it is restored.
                NtLayerController currentLayerController = (NtLayerController) getControllerOf( dstLayerModel);
                DfController unit = currentLayerController.getChild(0);
                DfUtility.detachChildController( unit);
            }

            IModel removeModel = dstLayerModel.getFirstChild();
            
            // "removedModel" is written even when null, so undo then only removes the imported
            // content.
            undoModel.setProperty("removedModel", removeModel);

            if (removeModel != null) {
                dstLayerModel.remove(removeModel);
            }

            undoModel.setProperty("importedModel", importedModel);

            dstLayerModel.add(importedModel);

            // The controller for the new child is attached with layout frames ignored.
            if (!isPurged()) {
                NtLayerController bgLayer = (NtLayerController) getControllerOf(dstLayerModel);
                ControllerContext context = bgLayer.createControllerContext(bgLayer);
                context.setIgnoreLayoutFrames(true);
                DfUtility.attachChildControllerFromModel(importedModel, bgLayer, -1, context);
            }
        } else {
            // With an empty source layer, this layer's existing child is detached and removed.
            IModel dstLayerChildModel = dstLayerModel.getFirstChild();
            
            if (dstLayerChildModel != null) {
                
                if (!isPurged()) {
                    NtLayerController currentLayerController = (NtLayerController) getControllerOf( dstLayerModel);
                    DfController unit = currentLayerController.getChild(0);
                    DfUtility.detachChildController( unit);                    
                }

                undoModel.setProperty("removedModel", dstLayerChildModel);

                dstLayerModel.remove(dstLayerChildModel);
            }
        }
    }
        
    /**
     * Replays a template application in either direction from the "bgl", "fml" and other entries
     * written by applyFormTemplateFrom and replaceLayerFrom.
     */
    public void performPageApplyTemplateUndoOrRedo(boolean isUndo, IModel undoModel) {
        CmLog.info("%s", undoModel);
        IModel orgTopageBgModel = NtPageController.layerModelForType("system:background", this._model);
        IModel bglUndoModel = undoModel.getPropertyAsModel("bgl");
        this.performLayerFromUndoOrRedo(isUndo, bglUndoModel, orgTopageBgModel);
        
        IModel orgTopageFormModel = NtPageController.layerModelForType("system:form", this._model);
        IModel fmlUndoModel = undoModel.getPropertyAsModel("fml");
        this.performLayerFromUndoOrRedo(isUndo, fmlUndoModel, orgTopageFormModel);

        
        // キャッシュを破棄
        m_textUnitSettingsModel = null;
        // TextUnit settings
        if( isUndo ){
            // Undo restores "TSO" or deletes the property when none was recorded; redo does the
            // same with "TSN".
            IModel tso = undoModel.getPropertyAsModel("TSO");
            if( tso != null ){
                this._model.setProperty( "textUnitSettings", tso );                
            } else {
                this._model.deleteProperty("textUnitSettings");
            }
        } else {
            IModel orgTextSettingModel = undoModel.getPropertyAsModel("TSN");
            if( orgTextSettingModel != null ){
                this._model.setProperty( "textUnitSettings", orgTextSettingModel );                
            } else {
                this._model.deleteProperty("textUnitSettings");
            }
        }
        
        // dw_lines
        if( isUndo ){
            // Undo writes "DLO" even when it is null. Redo writes "DLN" only when present,
            // matching the apply step that left dw_lines alone when the template had none.
            List<Object> oldDW = undoModel.getPropertyAsList("DLO");
            this._model.setProperty( NtPageController.ModelDef.DW_LINES, oldDW );
        } else {
            List<Object> newDW = undoModel.getPropertyAsList("DLN");
            if( newDW != null ){
                this._model.setProperty( NtPageController.ModelDef.DW_LINES, newDW );                
            }
        }
        
        // paper size
        float pp_width = (float)undoModel.getPropertyAsDouble((isUndo?"PPWO":"PPWN"),417);
        float pp_height = (float)undoModel.getPropertyAsDouble((isUndo?"PPHO":"PPHN"),556);
        float pr_width = (float)undoModel.getPropertyAsDouble((isUndo?"PRWO":"PRWN"),
                Math.round(DfUtility.mm2px(210.0f, 72.0f)));
        float pr_height = (float)undoModel.getPropertyAsDouble((isUndo?"PRHO":"PRHN"),
                Math.round(DfUtility.mm2px(297.0f, 72.0f)));
            
        this.setPrintWidth(pr_width);
        this.setPrintHeight(pr_height);
        this.setPaperSize( pp_width, pp_height );
        this.updateThumbnail(true);
    }

    /**
     * Undo puts back "removedModel" and redo puts back "importedModel". Either way the layer's
     * current first child is detached and removed first. For example, if applying replaced X with
     * Y, undo removes Y and adds X, and redo removes X and adds Y.
     */
    private void performLayerFromUndoOrRedo(boolean isUndo, IModel undoModel, IModel dstLayerModel) {
        
        IModel oldModel = undoModel.getPropertyAsModel("removedModel");
        IModel newModel = undoModel.getPropertyAsModel("importedModel");
        if( ! isUndo )
        {
            oldModel = newModel;
        }

////////////////////////////////
// Detach&Remove
        
        if (!isPurged())
        {
            NtLayerController currentLayerController = (NtLayerController)getControllerOf(dstLayerModel);
            DfController unit = currentLayerController.getChild(0);
            if (unit != null)
            {
                DfUtility.detachChildController( unit );
            }
        }

        // Whatever is first in the layer now is removed, whichever model it is.
        IModel removeModel = dstLayerModel.getFirstChild();

        if (removeModel != null)
        {
            dstLayerModel.remove(removeModel);
        }
        
////////////////////////////////
// Add&Attach


        if( oldModel != null ){
            // A null chosen model leaves the layer empty, as when the template had no content to
            // import or this page had none to remove.
            dstLayerModel.add(oldModel);
            
            if (!isPurged())
            {
                NtLayerController bgLayer = (NtLayerController) getControllerOf(dstLayerModel);
                ControllerContext context = bgLayer.createControllerContext(bgLayer);
                context.setIgnoreLayoutFrames(true);
                DfUtility.attachChildControllerFromModel(oldModel, bgLayer, -1, context);
            }
        }

    }

    // 値はすべてObject型として取得し、必要に応じてCmUtils.toFloatでfloatに変換する
    public float getTextUnitLineHeight()
    {
        // The value comes from the page's settings when present, otherwise from the document
        // settings.
        Object value = valueOrDefault("textUnitLineHeight");

        return CmUtils.toFloat(value,0);
    }    
    /**
     * Setters always write into this page's own settings model, creating it on first write;
     * document settings are never changed.
     */
    public void setTextUnitLineHeight(float value)
    {
        IModel model = getTextUnitSettingsModel();
        model.setProperty("textUnitLineHeight", value);
    }

    public String getTextUnitFontFamily()
    {
        // String getters cast the raw value, so a stored value of another type would throw
        // ClassCastException.
        String value = (String)valueOrDefault("textUnitFontFamily");

        return value;
    }
    public void setTextUnitFontFamily(String value)
    {
        IModel model = getTextUnitSettingsModel();
        model.setProperty("textUnitFontFamily", value);
    }

    public float getTextUnitFontSize()
    {
        Object value = valueOrDefault("textUnitFontSize");

        return CmUtils.toFloat(value,0);
    }
    public void setTextUnitFontSize(float value)
    {
        IModel model = getTextUnitSettingsModel();
        model.setProperty("textUnitFontSize", value);
    }

    public String getTextUnitRuledLineStyle()
    {
        String value = (String)valueOrDefault("textUnitRuledLineStyle");

        return value;
    }
    public void setTextUnitRuledLineStyle(String value)
    {
        IModel model = getTextUnitSettingsModel();
        model.setProperty("textUnitRuledLineStyle", value);
    }

    public String getTextUnitBorderStyle()
    {
        String value = (String)valueOrDefault("textUnitBorderStyle");

        return value;
    }
    public void setTextUnitBorderStyle(String value)
    {
        IModel model = getTextUnitSettingsModel();
        model.setProperty("textUnitBorderStyle", value);
    }

    public String getTextUnitBackgroundColor()
    {
        String value = (String)valueOrDefault("textUnitBackgroundColor");

        return value;
    }
    public void setTextUnitBackgroundColor(String value)
    {
        IModel model = getTextUnitSettingsModel();
        model.setProperty("textUnitBackgroundColor", value);
    }

    public float getTextUnitBackgroundColorAlpha()
    {
        Object value = valueOrDefault("textUnitBackgroundColorAlpha");

        return CmUtils.toFloat(value,0);
    }
    public void setTextUnitBackgroundColorAlpha(float value)
    {
        IModel model = getTextUnitSettingsModel();
        model.setProperty("textUnitBackgroundColorAlpha", value);
    }

    public String getTextUnitFontColor()
    {
        String value = (String)valueOrDefault("textUnitFontColor");

        return value;
    }
    public void setTextUnitFontColor(String value)
    {
        IModel model = getTextUnitSettingsModel();
        model.setProperty("textUnitFontColor", value);
    }

    // textUnitSettingModelから取得する。なければドキュメント設定から取得する
    private Object valueOrDefault(String key)
    {
        // ページから取得
        Object value = null;
        // hasTextUnitSettings also fills the cache used here. A key that is missing or null on the
        // page falls through to the document settings.
        if( hasTextUnitSettings() ) value = m_textUnitSettingsModel.getPropertyAsObject(key);

        // ドキュメント設定から取得
        if( value == null )
        {
            // The document settings object registered as "MMJNtDocumentSettings" must be an
            // NtDocumentSettings.
            NtDocumentSettings documentSettings = (NtDocumentSettings) this.getDocumentSettings("MMJNtDocumentSettings");
            value = documentSettings.valueOrDefault(key);
        }

        return value;
    }

    //
    // TextUnitに関するSettings
    //
    private IModel m_textUnitSettingsModel = null;

    /**
     * The first write on a page without settings creates a version-1 "Settings" model. It is
     * cached here and stored as the page's "textUnitSettings" property.
     */
    private IModel getTextUnitSettingsModel()
    {
        // Lazy Construction
        if( hasTextUnitSettings() == false )
        {
            // The new model is stored on the page model and also cached; later writes mutate it
            // directly.
            m_textUnitSettingsModel = this.getModelManager().newModel( "Settings" );
            m_textUnitSettingsModel.setVersion( 1 );
            _model.setProperty( "textUnitSettings", m_textUnitSettingsModel );
        }

        return m_textUnitSettingsModel;
    }

    /**
     * Returns true once the cache is filled and stays true until the field is cleared. Code that
     * replaces or deletes "textUnitSettings" must also null m_textUnitSettingsModel, as
     * applyFormTemplateFrom and performPageApplyTemplateUndoOrRedo do.
     */
    public boolean hasTextUnitSettings()
    {
        // Cache Hit
        if( m_textUnitSettingsModel != null ) return true;

        m_textUnitSettingsModel = _model.getPropertyAsModel("textUnitSettings");
        // TextUnitSettings
        if( m_textUnitSettingsModel == null ) return false;

        return true;
    }

    /**
     * Reads the property straight from any page model, without the controller's cache.
     */
    public static IModel textUnitSettingsModelFromPageModel( IModel page ){
        return page.getPropertyAsModel("textUnitSettings");
    }

    /**
     * Returns the stored dw_lines list, which may be null.
     */
    public List<Object> getDwLines()
    {
        return _model.getPropertyAsList(NtPageController.ModelDef.DW_LINES);
    }
    public void setDwLines(List<Object> value)
    {
        _model.setProperty(NtPageController.ModelDef.DW_LINES, value);

        // 保存タイミングを明示的に通知する
        NtDocument.setSaveOnEnd( getModelManager(), true );
    }

    /**
     * Created lazily by formPosData; it is cleaned up when the page is purged or the paper size
     * changes.
     */
    private UnFormPositionData m_formPosData;
    public UnFormPositionData formPosData() {
        if( m_formPosData == null ) {
            m_formPosData = new UnFormPositionData();
        }
        return m_formPosData;
    }

    /**
     * Takes layers by position (background at 0, grid at 1), unlike getBgImageLayer and
     * getBgFormLayer, which search by type.
     */
    private NtLayerController getBackgroundLayer()
    {
        return getLayer(0);
    }

    private NtLayerController getGridLayer()
    {
        return getLayer(1);
    }

    /**
     * Reports only whether the thumbnail is stale.
     */
    public boolean isModified() {
        return _thumbnail_dirtyflag;
    }
    
    /**
     * true when layer 0 exists and is empty or starts with a "$bgimage" unit; false when there is
     * no layer 0 or it holds any other unit.
     */
    public boolean canSetBackgroundImage() {
        boolean result = true;
        NtLayerController bgLayer = getBackgroundLayer();
        if (bgLayer != null) {
            DfController bgImageUnit = bgLayer.getChild(0);
            if (bgImageUnit == null || bgImageUnit.getType().equals("$bgimage")) {
                return result;
            }
        }

        return false;
    }
    
    /**
     * true only when layer 0's first child has type "$pdf".
     */
    public boolean isBackgroundPDF() {
        boolean result = false;
        NtLayerController bgLayer = getBackgroundLayer();
        if (bgLayer != null) {
            DfController bgUnit = bgLayer.getChild(0);
            if (bgUnit != null && bgUnit.getType().equals("$pdf")) {
                return true;
            }
        }

        return result;
    }

    /**
     * Returns the UnBGImageUnit on layer 0, or null when there is no layer, the child is not that
     * class, or its model type is not "$bgimage".
     */
    private UnBGImageUnit getBgImageUnit() {
        NtLayerController bgLayer = getBackgroundLayer();
        if (bgLayer == null){
            return null;
        }

        UnBGImageUnit bgImageUnit = CmUtils.as(bgLayer.getChild(0), UnBGImageUnit.class);
        if (bgImageUnit != null) {
            String bgImageUnitType = bgImageUnit.getModel().getModelType();
            if (!bgImageUnitType.equals("$bgimage")) {
                CmLog.warn("Cannot change background image because this page has non-image background. (" + bgImageUnitType + ")");
                return null;
            }
        }

        return bgImageUnit;
    }
    
    /**
     * _isOnPurging is set for the whole call and reset in finally, so any takeSnapshot during
     * purging skips restoreTemporary.
     */
    protected void onPurging ( ControllerContext context ) {
        _isOnPurging = true;
        try {
            super.onPurging( context );
            
            // サムネイルのメモリを開放する。
            try {
                // After the base purge, the thumbnail model's memory is released too; failures are
                // logged and never thrown.
                IModel thumbnailModel = _model.getPropertyAsModel( ModelDef.PAGE_THUMBNAIL );
                if( thumbnailModel != null ) {
                    thumbnailModel.purgeMemory( true );
                }
            } catch(Exception e) {
                CmLog.debug("maybe old type thumbnail was detected.");
                CmLog.error(e);
            }

        } finally {
            _isOnPurging = false;
        }
    }
    
    /**
     * Cached form position data is cleaned after purge.
     */
    protected void onPurged ( ControllerContext context ) {
        super.onPurged( context );
        
        if( m_formPosData != null ){
            m_formPosData.cleanUp();
        }
    }

    // オーバーライド
    @Override
    public void paperSizeChanged( DfPageController pagecontroller ) {
        // Any paper size change cleans the cached form position data.
        if( m_formPosData != null ){
            m_formPosData.cleanUp();
        }
    }
    
    /**
     * Tool-mode changes turn tags on in view mode and off otherwise, subscribing or unsubscribing
     * the tag listener, and always redraw the tag sprite.
     */
    @Override
    public boolean listenBroadcast( BroadcastContext eventContext) {
        boolean ret = super.listenBroadcast(eventContext);
        if(eventContext instanceof NtToolModeChangedContext) {
            NtToolModeChangedContext ctx= (NtToolModeChangedContext) eventContext;
            NtDocument.EditMode mode = ctx.getEditMode();
            if(mode == NtDocument.EditMode.VIEWMODE) {
                _displayTag = true;
                getDocTagManager().addTagChangedEventHandler(_tagSpriteUpdateListener);
            }
            else {
                _displayTag = false;
                getDocTagManager().removeTagChangedEventHandler(_tagSpriteUpdateListener);
            }
            updateTagSprite(_mediaType);
        }
        else if(eventContext instanceof MediaChangedBroadcastContext) {
            MediaChangedBroadcastContext ctx = (MediaChangedBroadcastContext)eventContext;
            MediaType newMediaType = ctx.getMediaType();
            // Media changes redraw the tag sprite only when the type actually differs from the
            // stored one.
            if(newMediaType != _mediaType) {
                _mediaType = newMediaType;
                updateTagSprite(_mediaType);
            }
        }
        return ret;
    }

    public void updateSprite(MediaType mediatype) {
        super.updateSprite(mediatype);
        // The tag sprite is sized to the paper sprite before redrawing; the null check covers
        // calls before init has created it.
        if(_tagSprite != null) {
            Sprite paperSprite = getPaperSprite();
            _tagSprite.setWidth(paperSprite.getWidth());
            _tagSprite.setHeight(paperSprite.getHeight());
            updateTagSprite(mediatype);
        }
    }

    // サブクラス側でオーバーライドして使う。
    public void updateTagSprite(MediaType mediatype) {
    }

    // Map<String,IModel> for page
    Map<String, IModel> getUnitIdModelMap() {
        // Traverses this page's model with the CollectModel command and returns the id table the
        // visitors fill.
        ModelTraverser idTraverser = NtFactoryMaps.createIdentifierModelTraverser();
        IModelVisitor idVisitor = NtFactoryMaps.createIdentifierModelVisitor();
        NtIdentifiersModelVisitContext context = new NtIdentifiersModelVisitContext(idVisitor, null, NtIdentifiersModelVisitContext.Command.CollectModel);
        idTraverser.traverse(getModel(), context);
        return context.getIdTable();
    }

    //CMTagの対象であることを定義
    @Override
    public CtObjectType getObjectType() {
        // Identifies the page to the tag system as a page object keyed by its page id.
        return CtObjectType.CT_OBJTYPE_PAGE;
    }

    @Override
    public String getObjectId() {
        return getPageId();
    }

    /**
     * A page has no owner unit or parent object in the tag hierarchy.
     */
    @Override
    public CtTaggableObject getOwnerUnit() {
        return null;
    }

    @Override
    public CtTaggableObject getParentObject() {
        return null;
    }

    /**
     * Tags attach to the paper sprite and cover the full paper, from (0,0) to paper width and
     * height.
     */
    @Override
    public Sprite getObjectSprite() {
        return getPaperSprite();
    }

    @Override
    public RectEx getObjectBounds() {
        return new RectEx(0, 0, getPaperWidth(), getPaperHeight());
    }
    
    /**
     * The tag manager always comes from the document, so preDestroyController's null check guards
     * a document without one.
     */
    public CtDocTagManager getDocTagManager() {
        return getDocument().getDocTagManager();
    }

    /**
     * Once the real content is restored, the thumbnail sprite shown by pageActivated is removed.
     */
    protected void onRestored(ControllerContext context) {
        super.onRestored(context);

        // 代替Spriteを非表示にする。
        showHideAltSprite(false );
    }
////////////////////////////////////////////////////
//
// ページ活性化・非活性化
//
////////////////////////////////////////////////////

    @Override
    public void pageDeactivating(DfPageController pageController) {
        // Order on leaving a page: base handling, back to the edit layer, undo history cleared in
        // collaboration documents, the direction manager notified, the laser pointer cleared, and
        // finally the thumbnail refreshed only if it is dirty.
        super.pageDeactivating( pageController );
        makeCurrentLayerToEdit();
        
        // Collabo時はundoを掃除する
        NtDocument document = this.getDocument();
        if( document.isCollabo() ){
            document.clearUndo();
        }
        
        NsDirectionManager dm = ((NtDocument)_document).getDirectionManager();
        if( dm != null ){
            dm.currentPageChangingFrom(this);
        }
        ((NtNoteController)this.getParent()).clearLaserPointer();
        this.updateThumbnail(false);
    }

    public Blob getThumbnail() {
        Blob result = null;
        if(_model != null) {
            // Returns null when there is no thumbnail model. For a purged page that is not
            // temporarily restored, the model's memory is purged again right after the blob is
            // read.
            IModel model = _model.getPropertyAsModel(ModelDef.PAGE_THUMBNAIL);
            if(model != null) {
                result = model.getPropertyAsBlob(ModelDef.PAGE_THUMBNAIL_VALUE);
                if(isPurged()) {
                    if(!_temporaryRestored) {
                        model.purgeMemory(true);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Only marks the thumbnail stale; the next updateThumbnail call, for example on page
     * deactivation, rebuilds it.
     */
    public void setNeedsUpdateThumbnail() {
        _thumbnail_dirtyflag = true;
    }

    public void updateThumbnail(boolean doForce) {
        // Runs when the thumbnail is dirty or forced and no update is already in progress;
        // re-entrant calls return at once.
        if(!_isOnGettingThumbnail && ( _thumbnail_dirtyflag || doForce ) ) {
            boolean isPrivate = false;

            _isOnGettingThumbnail = true;
            try {
                // isPrivate is false, so thumbnails never show the private layer.
                final Bitmap bitmap = takeSnapshot(THUMBNAIL_SCALE,isPrivate);
                
                // A null bitmap, for example when there is no stage, leaves the dirty flag set so
                // a later call tries again.
                if(bitmap != null) {
                    Blob result = ImageUtils.createBlobFromBitmap(bitmap);
                    bitmap.recycle();
                    // The thumbnail child model is created on first use and then reused.
                    IModel _thumbnailModel = _model.getPropertyAsModel(ModelDef.PAGE_THUMBNAIL);
                    if(_thumbnailModel == null) {
                        _thumbnailModel = getModelManager().newModel( MODELTYPE_PAGETHUMBNAIL );
                        _model.setProperty(ModelDef.PAGE_THUMBNAIL, _thumbnailModel);
                    }
                    _thumbnailModel.setProperty(ModelDef.PAGE_THUMBNAIL_VALUE, result);
                    _thumbnail_dirtyflag = false;

                    // The parent note controller is told after the flag is cleared, so listeners
                    // see the new blob.
                    NtNoteController controller = (NtNoteController)getParent();
                    controller.fireThumbnailChangeEvent(this);
                    
                    // A purged page that is not temporarily restored releases the new blob's
                    // memory at once, as getThumbnail does.
                    if( isPurged() ){
                        if(!_temporaryRestored){
                            _thumbnailModel.purgeMemory(true);
                        }
                    }
                    
                } else {
                    CmLog.debug("... bitmap is null : page-%d" , this.getPageIndex());
                }
            } finally {
                _isOnGettingThumbnail = false;
            }

        }
    }

    /**
     * Renders the whole paper from the origin on a white background.
     */
    public Bitmap takeSnapshot(float scale, boolean isPrivate ) {
        return takeSnapshot( scale, new PointF(0,0), new SizeF( this.getPaperWidth(), this.getPaperHeight() ), null, isPrivate );
    }
    /**
     * Returns null when the page has no stage. The stage is frozen for the whole render, and the
     * private layer and fading are set for the render and put back afterwards.
     */
    public Bitmap takeSnapshot(float scale, final PointF loc, final SizeF size, PaintSolid backgroundFill, boolean isPrivate ) {
        Bitmap result = null;
        
        Stage stage = getStage();
        if( stage != null ) {
            StageFrozenDisposer stageDisposer = new StageFrozenDisposer(stage);
            try {
                ControllerContext ctx = null;
                // Outside purging, the page is temporarily restored with thumbnail media, and only
                // then is turnInTemporary called in finally.
                if( !_isOnPurging ) {
                    ctx = this.createControllerContext(this);
                    ctx.mediaType = MediaType.MEDIATYPE_THUMBNAIL;
                    restoreTemporary(ctx);
                }
                try {
                    // サムネイル用のメディアタイプを子孫に通知する
                    MediaChangedBroadcastContext ctx2 = new MediaChangedBroadcastContext(MediaType.MEDIATYPE_THUMBNAIL);
                    // Descendants are switched to thumbnail media before painting and back to
                    // MEDIATYPE_NONE afterwards.
                    broadcastEventToDescendent(ctx2, true);
                    
                    // Output size is size times scale. A 600 by 800 area at 0.5 gives a 300 by 400
                    // image, truncated to int for the rasterizer.
                    float width = size.width * scale;
                    float height = size.height * scale;
                    
                    // レイヤーの可視設定の退避
                    boolean wasPrivateLayerVisible = false;
                    NtLayerController privateLayerController = null;
                    int privateLayerIndex = layerIndexForType("system:private");
                    if (privateLayerIndex >= 0)
                    {
                        privateLayerController = getLayer(privateLayerIndex);
                    }
    
                    // The private layer's visibility is forced to isPrivate and restored to its
                    // saved value after rendering.
                    if (privateLayerController != null)
                    {
                        // 退避
                        wasPrivateLayerVisible = privateLayerController.getVisible();

                        // プライベートレイヤー表示
                        privateLayerController.setVisible(isPrivate);
                    }

                    // レイヤーの薄めたフラグ退避
                    boolean wasLayersColorFaint = getCurrentLayer().getLayerType().equals("system:private");
                    // 検証後の表示と反映処理での状態が合わない場合薄めレイヤー効果を反転。
                    if (wasLayersColorFaint != isPrivate)
                    {
                        // The current fade state is taken from whether the current layer is
                        // private, not from alpha. For example, with the private layer current and
                        // isPrivate false, fading is turned off for the render and back on
                        // afterwards; setLayersColorFaint still consults the user default.
                        setLayersColorFaint(isPrivate);
                    }

                    // A filled rectangle with no outline covers the whole output, using
                    // backgroundFill or white, and is painted at scale 1 before the page.
                    Sprite whiteSprite = new Sprite();
                    whiteSprite.setX(0);
                    whiteSprite.setY(0);
                    whiteSprite.setWidth(width);
                    whiteSprite.setHeight(height);
                    Graphics whiteGrph = whiteSprite.getGraphics();
                    whiteGrph.setLinePaint(null);
                    whiteGrph.setFillPaint( backgroundFill==null?PaintSolid.WHITE:backgroundFill );
                    whiteGrph.drawRect(0,0,width,height);
                    
                    Rasterizer rasterizer = new Rasterizer();
                    rasterizer.setWidth((int)width);
                    rasterizer.setHeight((int)height);

                    // 背景を描画
                    rasterizer.paint(whiteSprite, 0,0, 1,1);
                    
                    // メインSpriteを描画
                    rasterizer.paint(getBindSprite(), (-loc.x * scale), (-loc.y * scale), scale, scale);
                    
                    // The page is painted offset by -loc times scale, so loc (100,50) at 0.5
                    // shifts the content by (-50,-25).
                    result = rasterizer.getImage();
                    
                    // レイヤーの表示設定を戻す
                    if (wasLayersColorFaint != isPrivate)
                    {
                        setLayersColorFaint(wasLayersColorFaint);
                    }
                    
                    // レイヤーの表示設定を戻す
                    if (privateLayerController != null)
                    {
                        privateLayerController.setVisible(wasPrivateLayerVisible);
                    }

                    MediaChangedBroadcastContext ctx3 = new MediaChangedBroadcastContext(MediaType.MEDIATYPE_NONE);
                    broadcastEventToDescendent(ctx3, true);
                    
                } finally {
                    // 元に戻す
                    if( !_isOnPurging ) {
                        // turnInTemporary is called only when restoreTemporary was, which is when
                        // not purging.
                        turnInTemporary(ctx);
                    }
                }
            } finally {
                stageDisposer.dispose();
            }
        }
        return result;
    }


    /**
     * Workarea changes need no page-level handling.
     */
    @Override
    public void workareaChanged(DfPageController page) {
    }


    /**
     * A purged page shows its stored thumbnail before activation; onRestored hides it once the
     * content is back.
     */
    @Override
    public void pageActivated(DfPageController pageController) {
        if( isPurged() ){
            showHideAltSprite(true);
        }
        super.pageActivated(pageController);
    }    
    
    /**
     * The handlers stay null until addEventHandlersForCollabo creates them. The null checks there
     * prevent double subscription, and removeEventHandlersForCollabo sets them back to null.
     */
    private ICmEventHandler<CmContext> mOnViewportPositionChangedHandler = null;
    private ICmEventHandler<CmContext> mOnViewportSizeChangedHandler = null;
    private ICmEventHandler<Void> mOnViewportPositionChangingHandler = null;
    private ICmEventHandler<Void> mOnViewportSizeChangingHandler = null;

    /**
     * Set in init and returned by getObjectListener.
     */
    private CtObjectListener objectListener;

    /**
     * Changed and end events report a settled viewing position (stillChanging false).
     */
    private class OnViewportPositionChangedHandler implements ICmEventHandler<CmContext> {
        @Override
        public void invoke(CmContext eventData) {
            NtPageController.this.notifyViewingPositionChangedOnCollabo(false);
        }
    };

    /**
     * A settled size change also asks the direction manager to follow the presenter next time.
     */
    private class OnViewportSizeChangedHandler implements ICmEventHandler<CmContext> {
        @Override
        public void invoke(CmContext eventData) {
            NtPageController.this.notifyViewingPositionChangedOnCollabo(false);
            NsDirectionManager dm = ((NtDocument)NtPageController.this._document).getDirectionManager();
            if( dm != null ){
                dm.followPresenterNextTime();
            }
        }
    };

    /**
     * Changing events report a position still in motion (stillChanging true).
     */
    private class OnViewportPositionChangingHandler implements ICmEventHandler<Void> {
        @Override
        public void invoke(Void param) {
            NtPageController.this.notifyViewingPositionChangedOnCollabo(true);
        }
    };

    /**
     * Subscribed to zoom-changing events; it also asks the direction manager to follow the
     * presenter next time.
     */
    private class OnViewportSizeChangingHandler implements ICmEventHandler<Void> {
        @Override
        public void invoke(Void param) {
            NtPageController.this.notifyViewingPositionChangedOnCollabo(true);
            NsDirectionManager dm = ((NtDocument)NtPageController.this._document).getDirectionManager();
            if( dm != null ){
                dm.followPresenterNextTime();
            }
        }
    };


    /**
     * Subscribes only in collaboration documents. The position handler listens to four scroll and
     * zoom events, and the size-changing handler is created together with the position-changing
     * one.
     */
    private void addEventHandlersForCollabo() {
        if( this.getDocument().isCollabo() ) {
            NtNoteController noteController = this.getNoteController();
            if( mOnViewportPositionChangedHandler == null ) {
                mOnViewportPositionChangedHandler = new OnViewportPositionChangedHandler();
                noteController.onViewportScrollChangedEventListener.add( mOnViewportPositionChangedHandler );
                noteController.onViewportScrollEndEventListener.add( mOnViewportPositionChangedHandler );
                noteController.onViewportZoomChangedEventListener.add( mOnViewportPositionChangedHandler );
                noteController.onViewportZoomEndEventListener.add( mOnViewportPositionChangedHandler );
            }
            if( mOnViewportSizeChangedHandler == null ) {
                mOnViewportSizeChangedHandler = new OnViewportSizeChangedHandler();
                noteController.onViewportSizeChangedEventListener.add( mOnViewportSizeChangedHandler );
            }
            if( mOnViewportPositionChangingHandler == null ) {
                mOnViewportPositionChangingHandler = new OnViewportPositionChangingHandler();
                mOnViewportSizeChangingHandler = new OnViewportSizeChangingHandler();
                noteController.onViewportScrollChangingEventListener.add( mOnViewportPositionChangingHandler );
                noteController.onViewportZoomChangingEventListener.add( mOnViewportSizeChangingHandler );
            }
        }
    }

    /**
     * Unsubscribes each handler that exists, whatever the document mode; handlers that were never
     * added are null and skipped.
     */
    private void removeEventHandlersForCollabo() {
        NtNoteController noteController = this.getNoteController();
        if( mOnViewportPositionChangedHandler != null ) {
            noteController.onViewportScrollChangedEventListener.remove( mOnViewportPositionChangedHandler );
            noteController.onViewportScrollEndEventListener.remove( mOnViewportPositionChangedHandler );
            noteController.onViewportZoomChangedEventListener.remove( mOnViewportPositionChangedHandler );
            noteController.onViewportZoomEndEventListener.remove( mOnViewportPositionChangedHandler );
            mOnViewportPositionChangedHandler = null;
        }
        if( mOnViewportSizeChangedHandler != null ) {
            noteController.onViewportSizeChangedEventListener.remove( mOnViewportSizeChangedHandler );
            mOnViewportSizeChangedHandler = null;
        }
        if( mOnViewportPositionChangingHandler != null ) {
            noteController.onViewportScrollChangingEventListener.remove( mOnViewportPositionChangingHandler );
            mOnViewportPositionChangingHandler = null;
        }
        if( mOnViewportSizeChangingHandler != null ) {
            noteController.onViewportZoomChangingEventListener.remove( mOnViewportSizeChangingHandler );
            mOnViewportSizeChangingHandler = null;
        }
    }

    /**
     * Collaboration handlers are attached after the base activation notice and detached after the
     * base deactivation notice.
     */
    @Override
    public void notifyPageActivated() {
        super.notifyPageActivated();

        this.addEventHandlersForCollabo();
    }

    @Override
    public void notifyPageDeactivating() {
        super.notifyPageDeactivating();

        this.removeEventHandlersForCollabo();
    }

    /**
     * Does nothing without a direction manager. JSON and encoding exceptions from it are logged
     * and not propagated.
     */
    public void notifyViewingPositionChangedOnCollabo( boolean stillChanging ) {
        NsDirectionManager dm = ((NtDocument)_document).getDirectionManager();
        if( dm != null ){
            
            try {
                dm.viewingPositonChanged(this,stillChanging);
            } catch (JSONException e) {
                CmLog.error(e);
            } catch (UnsupportedEncodingException e) {
                CmLog.error(e);
            }
        }
    }

    /**
     * Returns the composite listener built in init, or null before init has run.
     */
    @Override
    public CtObjectListener getObjectListener() {
        return this.objectListener;
    }

}
