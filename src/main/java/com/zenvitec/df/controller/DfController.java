/*
 * Base node of the controller tree, sitting between a model and its sprite. A controller reads and
 * writes geometry as properties of its model, mirrors it onto a base sprite made in the
 * constructor, and keeps an ordered child list. Once the factory has built the tree,
 * initDescendants runs init, then the children, then initAfter. Teardown runs preDestroyController
 * and then destroyController over the whole subtree. Stage, viewport, page, unit container and
 * edit sessions are found by asking up the parent chain, while broadcasts, traversal and tree
 * access walk down it in pre-order.
 */
package com.zenvitec.df.controller;

import android.graphics.PointF;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.RectUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.Viewport;

import java.util.ArrayList;
import java.util.List;

public class DfController {
    protected Sprite _sprite;
    protected DfDocument _document;
    /**
     * Taken from ctx.parent at construction, which is why the factory switches ctx.parent before
     * building each subtree.
     */
    protected DfController _parent;
    protected List<DfController> _children;
    
    protected IModel _model;
    protected String _type;
    /**
     * ControllerFactory sets this when demandChild accepted the build index, so the model's
     * children got no controllers then.
     */
    protected boolean _purged;
    
    /* 'public' accessors
     **************************************************************************/
    public Sprite getSprite() {
        return _sprite;
    }
    
    public DfDocument getDocument() {
        return _document;
    }
    
    public DfController getParent() {
        return _parent;
    }
    
    public String getType() {
        return _type;
    }
    
    public Boolean isPurged() {
        return _purged;
    }
    
    public void setPurged(boolean purged) {
        _purged = purged;
    }
    
    public IModel getModel() {
        return _model;
    }
    
    public List<DfController> getChildren() {
        return _children;
    }
    
    public ControllerFactory getControllerFactory() {
        return _document != null ? _document.getControllerFactory() : null;
    }
    
    public IModelManager getModelManager() {
        return _document != null ? _document.getModelManager() : null;
    }
    
    public ISettings getDocumentSettings(String keyIdentify) {
        return getDocument().getSettingsManager().getSettings(keyIdentify);
    }
    
    public float getWidth() {
        // Geometry reads fall back to 0 when the model lacks the property, and the float cast
        // narrows the stored double.
        return (float)_model.getPropertyAsDouble(ModelDef.WIDTH, 0);
    }
    
    public void setWidth(float width) {
        _model.setProperty(ModelDef.WIDTH, width);
    }
    
    public float getHeight() {
        return (float)_model.getPropertyAsDouble(ModelDef.HEIGHT, 0);
    }
    
    public void setHeight(float height) {
        _model.setProperty(ModelDef.HEIGHT, height);
    }
    
    public float getX() {
        return (float)_model.getPropertyAsDouble(ModelDef.X, 0);
    }
    
    public void setX(float x) {
        _model.setProperty(ModelDef.X, x);
    }
    
    public float getY() {
        return (float)_model.getPropertyAsDouble(ModelDef.Y, 0);
    }
    
    public void setY(float y) {
        _model.setProperty(ModelDef.Y, y);
    }
    
    public double getRotation() {
        return _model.getPropertyAsDouble(ModelDef.ROTATION, 0);
    }
    
    public void setRotation(double rotation) {
        _model.setProperty(ModelDef.ROTATION, rotation);
    }
    
    public double getContentScale() {
        return _model.getPropertyAsDouble(ModelDef.CONTENT_SCALE, 1.0);
    }
    
    public void setContentScale(double contentScale) {
        // Only values other than 1.0 are stored. Setting 1.0 deletes the key, and getContentScale
        // then returns its default of 1.0, so both states read the same.
        if (contentScale != 1.0) {
            _model.setProperty(ModelDef.CONTENT_SCALE, contentScale);
        } else {
            _model.deleteProperty(ModelDef.CONTENT_SCALE);
        }
    }
    
    /**************************************************************************/
    public static class ModelDef {
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
        public static final String X = "x";
        public static final String Y = "y";
        public static final String ROTATION = "rotation";
        public static final String CONTENT_SCALE = "contentScale";
    }
    
    /**************************************************************************/
    public DfController(ControllerContext ctx, IModel model, String type) {
        // Document and parent are captured from ctx, so ctx.parent must already be the parent
        // controller when a creator runs.
        _document = ctx.document;
        _parent = ctx.parent;
        _children = new ArrayList<DfController>();
        
        _model = model;
        _type = type;
        
        // createBaseSprite is overridable and runs from this constructor before any subclass
        // constructor body, so subclasses adjust the sprite only after super returns.
        _sprite = null;
        
        /* ベーススプライトを生成してセットする． */
        _sprite = createBaseSprite();
        
        /* ベーススプライトへプロパティを設定する． */
        setSpriteGeometry(new GeometricProps());
    }
    
    public void initDescendants(ControllerContext ctx, int childIndex) {
        // Runs init, then every child subtree, then initAfter, so initAfter sees its children
        // already initialised. A cancellation stops before the next phase and leaves initAfter
        // uncalled. Children started from here receive -1.
        init(ctx);
        if (ctx.isCancelled()) {
            return;
        }
        initChildrenDescendants(ctx);
        if (ctx.isCancelled()) {
            return;
        }
        initAfter(ctx, childIndex);
    }
    
    protected void initChildrenDescendants(ControllerContext ctx) {
        // ctx.parent points at this controller while the children initialise and is restored
        // afterwards. The loop stops after the first child that leaves ctx cancelled.
        DfController savedParent = ctx.parent;
        ctx.parent = this;
        for (DfController child : _children) {
            child.initDescendants(ctx, -1);
            if (ctx.isCancelled()) {
                break;
            }
        }
        ctx.parent = savedParent;
    }
    
    protected void init(ControllerContext ctx) {
        /* 子要素の初期化前に呼ばれる．必要に応じてサブクラスでオーバーライドする． */
    }
    
    protected void initAfter(ControllerContext ctx, int childIndex) {
        /* 子要素の初期化後に呼ばれる．必要に応じてサブクラスでオーバーライドする． */
    }
    
    public void preDestroyController(ControllerContext ctx) {
        // An exception in one child subtree is logged, and its siblings still run.
        for (DfController ctr : _children) {
            if (ctr != null) {
                try {
                    ctr.preDestroyController(ctx);
                } catch (Exception e) {
                    CmLog.error(e, "preDestroyController");
                }
            }
        }
    }
    
    public void destroyController(ControllerContext ctx) {
        // Children are destroyed first, then this controller leaves the factory registry. That
        // must come before _model is cleared, because removeController reads the model ID.
        // Afterwards isValid returns false.
        for (DfController ctr : _children) {
            if (ctr != null) {
                try {
                    ctr.destroyController(ctx);
                } catch (Exception e) {
                    CmLog.error(e, "destroyController");
                }
            }
        }
        
        _document.getControllerFactory().removeController(this);
        
        _children.clear();
        _parent = null;
        _model = null;
        _sprite = null;
        _document = null;
    }
    
    public boolean isValid() {
        return (_model != null ? true : false);
    }
    
    public boolean demandChild(int childIndex) {
        /* デフォルトでは，デマンドコントローラーではない */
        return false;
    }
    
    public Stage getStage() {
        // Like getViewport, getCurrentUnitContainer and pageController, this asks the parent until
        // some subclass answers. At a root that does not override it, the result is null.
        return _parent != null ? _parent.getStage() : null;
    }
    
    public Viewport getViewport() {
        return _parent != null ? _parent.getViewport() : null;
    }
    
    public void addChild(DfController ctr) {
        _children.add(ctr);
    }
    
    public void insertChildAt(int index, DfController ctr) {
        // A negative index appends. Otherwise ArrayList.add shifts later children right and throws
        // IndexOutOfBoundsException for an index above the size.
        if (index < 0) {
            _children.add(ctr);
        } else {
            _children.add(index, ctr);
        }
    }
    
    public void removeChild(DfController ctr) {
        _children.remove(ctr);
    }
    
    public DfController removeChildAt(int index) {
        DfController ctr = null;
        // Out-of-range indices return null instead of throwing.
        if (index >= 0 && index < _children.size()) {
            ctr = _children.get(index);
            _children.remove(index);
        }
        return ctr;
    }
    public DfController getChild(int index) {
        return (index >= 0 && index < _children.size()) ? _children.get(index) : null;
    }
    
    public int getChildIndex(DfController ctr) {
        return _children.indexOf(ctr);
    }
    
    public static void attachToControllerTree(ControllerContext ctx, DfController parent, int index, DfController child) {
        // The child is inserted before initDescendants because its initAfter gets the index.
        // DfLayerController.initAfter then calls bindToSpriteTree, which finds the next sibling at
        // index+1 in this list. For example, a child inserted at 2 has its sprite placed before
        // the sprite of the controller now at 3.
        parent.insertChildAt(index, child);
        child.initDescendants(ctx, index);
    }
    
    public static void detachFromControllerTree(ControllerContext ctx, DfController parent, DfController child) {
        // The sprite is unbound while the child still holds it, since destroyController sets the
        // child's sprite to null. The child then leaves the list and is torn down in the same two
        // phases as DfDocument.destroy.
        parent.unbindFromSpriteTree(child);
        parent.removeChild(child);
        child.preDestroyController(ctx);
        child.destroyController(ctx);
    }
    
    public Object traverse(IControllerEvaluateHandler e) {
        // Pre-order search: this controller first, then each child subtree in list order. The
        // first non-null result ends the walk.
        Object result = e.Evaluate(this);
        if (result != null) {
            return result;
        }
        for (DfController child : _children) {
            result = child.traverse(e);
            if (result != null) {
                return result;
            }
        }
        return null;
    }
    
    public void accessControllerTree(IControllerAccessHandler a) {
        // Pre-order visit of every controller. A handler exception on one node is logged, and that
        // node's children are still visited.
        try {
            a.Access(this);
        } catch (Exception e) {
            CmLog.error(e, "accessControllerTree");
        }
        for (int i = 0, max = _children.size(); i < max; i++) {
            DfController child = _children.get(i);
            child.accessControllerTree(a);
        }
    }
    
    public ControllerContext createControllerContext(DfController parent) {
        return _document.createControllerContext(parent);
    }
    
    public DfController getControllerOf(IModel model) {
        return _document.getControllerOf(model);
    }
    
    public DfController getCurrentUnitContainer() {
        return _parent != null ? _parent.getCurrentUnitContainer() : null;
    }
    
    public DfPageController pageController() {
        return _parent != null ? _parent.pageController() : null;
    }
    
    public IModel getRootModel() {
        return getModelManager().getRootModel();
    }
    
    public int getModelID() {
        return _model.getModelID();
    }
    
    /* Sprit Accessor
     ********************************************************************************/
    protected Sprite createBaseSprite() {
        Sprite sp = new Sprite();
        sp.name = "defaultBaseSprite";
        return sp;
    }
    public Sprite getBaseSprite() {
        return _sprite;
    }
    public Sprite getBindSprite() {
        return _sprite;
    }
    
    public void setSpritePosition(float x, float y) {
        Sprite sp = getBaseSprite();
        if (sp != null) {
            sp.setX(x);
            sp.setY(y);
        }
    }
    
    /* for BaseSprit Accessor
     ********************************************************************************/
    /* 幾何プロパティをスプライトにセットする．
     回転が入っているときは，要素の中心位置が変わらないように原点を補正する．
     */
    protected void setSpriteGeometry(GeometricProps props) {
        // Each null field of props falls back to the model's stored value. Rotation is in radians,
        // as passed to Math.cos and Math.sin.
        Sprite sp = getBaseSprite();
        if (sp != null) {
            
            PointF pos = props.origin != null ? new PointF(props.origin.x, props.origin.y) : RectUtils.Point(getX(), getY());
            SizeF size = props.size != null ? new SizeF(props.size.width, props.size.height) : RectUtils.Size(getWidth(), getHeight());
            double rotation = props.rotation != null ? props.rotation.floatValue() : getRotation();
            
            /* 中心点を回転させた位置と元の中心点との差分だけ原点をずらす． */
            if (0 != rotation) {
                // Example: size 100x100 at (0,0) with rotation π/2 gives canvasOrigin (50,50) and
                // gm (-50,50), so pos becomes (100,0). Turning the half-size vector by π/2 from
                // that origin lands on (50,50), the unrotated center.
                PointF canvasOrigin = new PointF(size.width / 2, size.height / 2);
                PointF gm = RectUtils.Point(canvasOrigin.x * Math.cos(rotation) - canvasOrigin.y * Math.sin(rotation), canvasOrigin.x * Math.sin(rotation) + canvasOrigin.y * Math.cos(rotation));
                pos.x -= gm.x - canvasOrigin.x;
                pos.y -= gm.y - canvasOrigin.y;
            }
            
            sp.setX(pos.x);
            sp.setY(pos.y);
            sp.setWidth(size.width);
            sp.setHeight(size.height);
            sp.setRotation((float)rotation);
        }
    }
    
    public void bindToSpriteTree(DfController childCtr, int childIndex) {
        Sprite bindSp = getBindSprite();
        // With a non-negative index the sprite goes before the next controller's sprite. If there
        // is no next controller it is appended, and if the next sprite is not bound, nothing is added.
        if (childIndex < 0) {
            bindSp.addChild(childCtr.getBaseSprite());
        } else {
            /// 次のControllerを取得し，そのSpriteのbind先での位置へaddする
            DfController nextCtr = getChild(childIndex+1);
            if( nextCtr != null ) {
                int nextSpIdx = bindSp.getChildIndex(nextCtr.getBaseSprite());
                if (nextSpIdx >= 0) {
                    bindSp.addChildAt(childCtr.getBaseSprite(), nextSpIdx);
                }
            } else {
                bindSp.addChild(childCtr.getBaseSprite());
            }
        }
    }
    
    public void unbindFromSpriteTree(DfController C) {
        getBindSprite().removeChild(C.getBaseSprite());
    }
    
    /* GeometryModelイベント適用
     ********************************************************************************/
    public boolean notifyGeometricPropsChangedToParent(GeometricProps props, EditContext editContext) {
        // Passes this controller as the changed child. The result is false at the root or when the
        // parent keeps the base geometricPropsChanged.
        return _parent != null ? _parent.geometricPropsChanged(props, this, editContext) : false;
    }
    
    public boolean geometricPropsChanged(GeometricProps props, DfController childCtr, EditContext editContext) {
        return false;
    }
    
    /* page events
     ********************************************************************************/
    public void workareaChanged(DfPageController pagecontroller) {
    }
    public void paperSizeChanged(DfPageController pagecontroller) {
    }
    
    
    public void pageActivated(DfPageController pageController) {
    
    }
    
    public void pageDeactivating(DfPageController pageController) {
    
    }
    
    /* Viewport Handler
     **************************************************************************/
    public void onViewportScrollStart(CmContext eventContext) {
    }
    public void onViewportScrollEnd(CmContext eventContext) {
    }
    public void onViewportScrollChanged(CmContext eventContext) {
    }
    public void onViewportZoomStart(CmContext eventContext) {
    }
    public void onViewportZoomEnd(CmContext eventContext) {
    }
    public void onViewportZoomChanged(CmContext eventContext) {
    }
    
    public void onViewportSizeChanged(CmContext eventContext) {
    }
    
    
    public void onOrientationChange(CmContext eventContext){
    }
    
    /* broadcast event handling
     **************************************************************************/
    public void broadcastEventToDescendent(BroadcastContext eventContext, boolean self) {
        // self decides whether this controller hears the event too. Descendants are always reached
        // in pre-order, and listenBroadcast's return value does not stop the broadcast.
        if (self) {
            this.listenBroadcast(eventContext);
        }
        broadcastDescendent(eventContext);
    }
    private void broadcastDescendent(BroadcastContext eventContext) {
        for (DfController ctr : _children) {
            ctr.listenBroadcast(eventContext);
            ctr.broadcastDescendent(eventContext);
        }
    }
    /**
     * ブロードキャストされたイベントを受け取る．
     * 受け取りたいコントローラーはこれをオーバーライドする．
     */
    public boolean listenBroadcast(BroadcastContext eventContext) {
        return false;
    }
    
    /* edit context handler
     **************************************************************************/
    public EditContext beginEdit(Object target) {
        // Edit sessions bubble up to the nearest ancestor that overrides beginEdit and endEdit.
        // With no such ancestor, beginEdit yields null.
        return _parent != null ? _parent.beginEdit(target) : null;
    }
    
    public void endEdit(EditContext ctx) {
        if (_parent != null) {
            _parent.endEdit(ctx);
        }
    }
    
    /**
     * unco処理.
     * @param isUndo undo処理の場合はtrue, redo処理の場合はfalse.
     * @param uncoObject 対象のモデル
     */
    
    public void performUndoOrRedo(boolean isUndo, IModel uncoObject) {
    }
    
    ///////////////////////////
    /**
     * 文字列リソースの読み込み.
     * @param resource 文字列リソースID
     * @return String
     */
    public String loadResourceString(int resource) {
        // Reads _document, which destroyController sets to null, as with attachmentsManager below.
        return _document.loadResourceString(resource);
    }
    
    
    ///////////////////////////
    /**
     * AttachmentsManager取得.
     * @return AttachmentsManager
     */
    public AttachmentsManager attachmentsManager() {
        return _document.getAttachmentManager();
    }
}
