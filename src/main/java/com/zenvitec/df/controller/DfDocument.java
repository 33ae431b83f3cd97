/*
 * Holds one loaded document: the model manager, the controller factory and tree, and the settings
 * and attachments for the root model. init wires these together and builds the controller tree
 * from the root model, and destroy tears them down. createControllerContext and
 * updateControllerContext prepare the context that carries document, factory and current parent
 * through controller creation, initialisation and teardown. The dump methods write the controller,
 * model and sprite hierarchies to the debug log, and the Android Context comes from the subclass.
 */
package com.zenvitec.df.controller;

import android.content.Context;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Viewport;

public abstract class DfDocument {
    protected SettingsFactory _settingsFactory;
    protected ControllerFactory _controllerFactory;
    protected SizeF _displaySize;
    protected IModelManager _modelManager;
    protected DfNoteController _rootController;
    protected SettingsManager _settingsManager;
    protected AttachmentsManager _attachmentManager;
    protected boolean _fromTemplate = false; // テンプレートファイルから読み込んだDocumentかどうか
    
    /**
     * 初期化.
     *
     * @param ownerView オーナービュー
     * @param modelManager モデルマネージャー
     * @param controllerFactory コントローラーファクトリ
     * @param settingsFactory 設定値ファクトリ
     * @param displaySize  画面サイズ
     * @param controllerContext コントローラーコンテキスト
     *
     */
    public void init(IOwnerView ownerView, IModelManager modelManager, ControllerFactory controllerFactory, SettingsFactory settingsFactory, SizeF displaySize, ControllerContext controllerContext) {
        _modelManager = modelManager;
        _controllerFactory = controllerFactory;
        _settingsFactory = settingsFactory;
        
        // Settings and attachment managers are built from the root model before any controller
        // exists, so creators can already reach them through the document.
        IModel rootModel = modelManager.getRootModel();
        _settingsManager = new SettingsManager();
        _settingsManager.init(rootModel, _settingsFactory);
        _attachmentManager = new AttachmentsManager(rootModel);
        // The passed context is reset to this document with no parent, or a new one is made when
        // it is null. The viewport is set on it before the tree is built.
        controllerContext = updateControllerContext(controllerContext, null);
        controllerContext.setViewport(ownerView.getViewport());
        // The cast requires the root model's creator to return a DfNoteController. The tree is
        // initialised with index -1 only after every controller exists.
        _rootController = (DfNoteController)_controllerFactory.createAsDepthFirst(controllerContext, rootModel, 0);
        _rootController.initDescendants(controllerContext,-1);
        _displaySize = displaySize;
    }
    
    public boolean isFromTemplate() {
    	return _fromTemplate;
    }
    
    public void bindToWindow() {
        _rootController.bindToWindow();
    }
    
    public DfController getRootController() {
        return _rootController;
    }
    
    public SettingsManager getSettingsManager() {
        return _settingsManager;
    }
    
    /**
     * AttachmentManager取得.
     */
    public AttachmentsManager getAttachmentManager() {
        return _attachmentManager;
    }
    
    /**
     * 後片付け.
     * 最初に生成したcontrollerを破棄する．
     * 関連付いている保持クラスを破棄する．
     */
    public void destroy() {
        if (_rootController != null) {
            // Teardown uses a fresh context marked closed. preDestroyController covers the whole
            // tree before destroyController starts, and destroyController also empties the factory
            // registry model by model.
            ControllerContext ctx = createControllerContext(null);
            ctx.setClosed(true);
            _rootController.preDestroyController(ctx);
            _rootController.destroyController(ctx);
            _rootController = null;
        }
        // The model manager is only dropped here, while attachments and settings get their own
        // destroy calls. Nulled fields make a second call skip each step.
        if (_modelManager != null) {
            _modelManager = null;
        }
        if (_attachmentManager != null) {
            _attachmentManager.destroy();
            _attachmentManager = null;
        }
        if (_settingsManager != null) {
            _settingsManager.destroy();
            _settingsManager = null;
        }
        _controllerFactory = null;
        _settingsFactory = null;
    }
    
    public void saveModels() {
        if (_modelManager != null) {
            _modelManager.ensureSavedToStateData(new ModelManagerSaveContext());
        }
    }
    ///////////////////////////
    /**
     * ControllerContext生成
     */
    public ControllerContext createControllerContext(DfController parent) {
        // All fields are filled from this document and all three flags start false.
        ControllerContext controllerContext = new ControllerContext();
        controllerContext.parent = parent;
        controllerContext.factory = _controllerFactory;
        controllerContext.settingsFactory = _settingsFactory;
        controllerContext.document = this;
        controllerContext.modelManager = _modelManager;
        controllerContext.setPurged(false);
        controllerContext.setClosed(false);
        controllerContext.setRestored(false);
        return controllerContext;
    }
    
    public ControllerContext updateControllerContext(ControllerContext controllerContext,DfController parent) {
        // A null context is replaced by a new one. An existing one gets the same settings as
        // createControllerContext, and its ext data is also cleared.
        if (controllerContext == null) {
            return createControllerContext(parent);
        }
        controllerContext.parent = parent;
        controllerContext.factory = _controllerFactory;
        controllerContext.settingsFactory = _settingsFactory;
        controllerContext.document = this;
        controllerContext.modelManager = _modelManager;
        controllerContext.setPurged(false);
        controllerContext.setClosed(false);
        controllerContext.setRestored(false);
        controllerContext.clearExtData();
        return controllerContext;
    }
    
    ///////////////////////////
    /**
     * ルートコントローラーよりViewport取得
     *
     * @return Viewport
     */
    public Viewport getMainView() {
        return _rootController != null ? _rootController.getViewport() : null;
    }
    
    ///////////////////////////
    /**
     * Modelに対応するControllerを取得する．
     *
     * @param model IModel
     * @return DfController
     */
    public DfController getControllerOf(IModel model) {
        // Uses the factory's registry keyed by model ID, so only controllers created and not yet
        // destroyed are found, and a null model yields null.
        return _controllerFactory.getControllerOf(model);
    }
    
    /**
     * Documentレベルの設定値取得.
     *
     * @param keyIdentify String
     * @return ISettings
     */
    public ISettings getDocumentSettingsForType(String keyIdentify) {
        return _settingsManager != null ? _settingsManager.getSettings(keyIdentify) : null;
    }
    
    ///////////////////////////
    /**
     * ControllerFactoryを取得．
     * @return ControllerFactory
     */
    public ControllerFactory getControllerFactory() {
        return _controllerFactory;
    }
    
    ///////////////////////////
    /**
     * 画面サイズを取得．
     * @return SizeF
     */
    public SizeF getDisplaySize() {
        return _displaySize;
    }
    
    ///////////
    /**
     * IModelManagerを取得する．
     */
    public IModelManager getModelManager() {
        return _modelManager;
    }
    
    /**
     * ContextからAndroidContextを取得する
     * @return AndroidのContext
     */
    public abstract Context getAndroidContext();
    
    // デバッグ用
    private void dumpController(StringBuilder stringBuilder, DfController controller, String indentString) {
        // Writes one line per controller with class, type, model type and ID or (null), and
        // geometry to four decimals. Each level adds "--" to the prefix, so the root starts with
        // "--" and its children with "----".
        stringBuilder.append(indentString)
        .append("Class=")
        .append(controller.getClass().getName())
        .append(" Type=")
        .append(controller.getType())
        .append(" Model=");
        IModel model = controller.getModel();
        if(model!=null){
            stringBuilder.append(model.getModelType()).append(String.format(" (%d)", model.getModelID()));
        }else{
            stringBuilder.append("(null)");
        }
        stringBuilder.append(String.format(" x=%4.4f, y=%4.4f, width=%4.4f, height=%4.4f rotation=%4.4f%n",
                                           controller.getX(),controller.getY(),controller.getWidth(),controller.getHeight(), controller.getRotation()));
        for(DfController child: controller.getChildren()){
            dumpController(stringBuilder,child,indentString+"--");
        }
    }
    
    /**
     * Walks models through getChildModels whether or not they have controllers, so this dump can
     * differ from the controller dump where the factory passed models over.
     */
    private void dumpModel(StringBuilder stringBuilder, IModel model, String indentString) {
        stringBuilder.append(indentString)
        .append(String.format("Model=%s (%d)%n", model.getModelType(), model.getModelID()));
        for(IModel childModel: model.getChildModels()){
            dumpModel(stringBuilder,childModel,indentString+"--");
        }
    }
    
    private void dumpSprite(StringBuilder stringBuilder, Sprite sprite, String indentString) {
        stringBuilder.append(indentString)
        .append(sprite).append("\n");
        for(Sprite childSprite: sprite.getChildren()){
            dumpSprite(stringBuilder,childSprite,indentString+"--");
        }
    }
    
    // コントローラー・モデル・スプライト階層のダンプ（デバグ用）
    public void dump() {
        // Each hierarchy goes into its own StringBuilder and log entry. This needs the root
        // controller, so it only works between init and destroy.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Dump Controllers...\n");
        dumpController(stringBuilder, getRootController(), "--");
        CmLog.debug(stringBuilder.toString());
        
        stringBuilder = new StringBuilder();
        stringBuilder.append("Dump Models...\n");
        dumpModel(stringBuilder, getRootController().getRootModel(), "--");
        CmLog.debug(stringBuilder.toString());
        
        stringBuilder = new StringBuilder();
        stringBuilder.append("Dump Sprites...\n");
        dumpSprite(stringBuilder, getRootController().getBaseSprite(), "--");
        CmLog.debug(stringBuilder.toString());
    }
    
    String loadResourceString(int resourceID) {
        // Resolves an Android string resource ID through the subclass's Context. Controllers reach
        // it via DfController.loadResourceString.
        return getAndroidContext().getString(resourceID);
    }
    
}
