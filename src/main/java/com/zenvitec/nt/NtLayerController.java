/*
 * Controller for layer models. createNewLayerModel builds a fresh "$layer" model stamped with
 * CURRENT_VERSION, the given layer type, a newly generated layer sub-id and visible set to true.
 * visitModelForLayerID is the per-layer step of an identifier visit. It either replaces the layer
 * id and records old to new in the context's table, or it registers the current id against the
 * model. The nested constants name the system layer types, fixed layer positions and model
 * property keys, and the object listener is taken from the parent controller.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.ct.CtObjectListener;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfLayerController;
import com.zenvitec.df.controller.ModelVisitContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

public class NtLayerController extends DfLayerController implements INtController {

	//==========================================================
	//	定数
	//==========================================================
	public static final int CURRENT_VERSION=1;
	/**
	 * Model type that NtLayerFilterTraverseRouter also uses to tell layer children of a page apart
	 * from other children.
	 */
	public static final String MODELTYPE = "$layer";
	/**
	 * Sub-id type passed to CmLocalIdManager whenever a layer id is generated or renewed.
	 */
	public static final String SUBID_TYPE = "layer";

	/**
	* レイヤー種別定義。
	*
	* <div lang="ja">レイヤー種別（システム）をリテラルで定義しています。</div>
	*/
	public class SystemLayerType {
		public static final String PRIVATE = "system:private";
		public static final String EDIT = "system:edit";
		public static final String FORM = "system:form";
		public static final String BGDATA = "system:bgdata";
		public static final String GRID = "system:grid";
		public static final String BACKGROUND = "system:background";
	}

	/**
	* レイヤー位置定義。
	*
	* <div lang="ja">レイヤー位置の固定値を列挙型で定義しています。</div>
	*/
	public enum LayerIndex
	{
		EDIT(4),
		GRID(3),
		BGDATA(2),
		FORM(1),
		BGIMAGE(0),
		/**
		 * _LAST uses -1, so valueOf(-1) returns it instead of throwing.
		 */
		_LAST(-1);

		private int _intValue;

		private LayerIndex(int value)
		{
			_intValue = value;
		}

		public int intValue()
		{
			return _intValue;
		}

		/**
		 * Searches the constants one by one; unlike NtLinkJump.Type.valueOf, an unmatched value
		 * such as 5 throws IncompatibleClassChangeError instead of returning a fallback.
		 */
		public static LayerIndex valueOf(int intValue)
		{
			LayerIndex result = null;
			for(LayerIndex val : LayerIndex.values())
			{
				if(val.intValue() == intValue)
				{
					result = val;
					break;
				}
			}
			if(result == null)
				throw new IncompatibleClassChangeError("cannot cast int to LayerIndex");
			return result;
		}
	}

	public class ModelDef extends DfLayerController.ModelDef {
		public static final String LAYER_TYPE = "layerType";
		public static final String LAYER_ID = "layerId";
		public static final String VISIBLE = "visible";
	}

	//==========================================================
	// 初期化
	//==========================================================
	public NtLayerController(ControllerContext aContext, IModel aModel, String aType) {
		super(aContext, aModel,aType);
	}

	public static IModel createNewLayerModel(IModelManager mdlmgr, String aLayerType){
		IModel mdlLayer = mdlmgr.newModel(MODELTYPE);
		mdlLayer.setVersion(CURRENT_VERSION);

		mdlLayer.setProperty(ModelDef.LAYER_TYPE, aLayerType);
		// Each new layer gets its own sub-id, which visitModelForLayerID can later replace.
		mdlLayer.setProperty(ModelDef.LAYER_ID,CmLocalIdManager.getInstance().generateSubIdWithType(SUBID_TYPE));
		mdlLayer.setProperty(ModelDef.VISIBLE, true);

		return mdlLayer;
	}

	//============================================================================================================
	// サブID用処理基本
	//============================================================================================================
	// レイヤーIDの更新・収集処理
	static public void visitModelForLayerID(IModel mdlLayer, ModelVisitContext ctx){

		// The visit must run with an NtIdentifiersModelVisitContext; any other context throws
		// ClassCastException here.
		NtIdentifiersModelVisitContext  idCtx = (NtIdentifiersModelVisitContext)ctx;

		if( NtIdentifiersModelVisitContext.Command.RenewID == idCtx.getCommand()){
			final String MODEL_PROP_NAME = ModelDef.LAYER_ID;
			final String MODEL_TYPE = SUBID_TYPE;
			String oldID = mdlLayer.getPropertyAsString(MODEL_PROP_NAME);
			// In RenewID, layers without an id are left alone, and no table entry is made for
			// them.
			if(oldID != null){
				//サブIDの種別指定
				CmLocalIdManager localIdMng = CmLocalIdManager.getInstance();
				//ID生成
				String newID = localIdMng.generateSubIdWithType(MODEL_TYPE);
				// モデルの更新
				mdlLayer.setProperty(MODEL_PROP_NAME, newID);
				// The table maps the old id to its replacement, so the new id can be looked up
				// from the old one after the visit.
				idCtx.getIdTable().put(oldID, newID);
			}
		}else if(NtIdentifiersModelVisitContext.Command.CollectModel == idCtx. getCommand()){
			// レイヤーIDとモデルを登録

			String oldID = mdlLayer.getPropertyAsString(ModelDef.LAYER_ID);
			// In CollectModel the same table maps the id to the layer model itself and the id is
			// not changed; SearchModel does nothing for layers.
			idCtx.getIdTable().put(oldID, mdlLayer);

		}else if(NtIdentifiersModelVisitContext.Command.SearchModel == idCtx. getCommand()){
		}
	}
	
	//============================================================================================================
	// 初期化
	//============================================================================================================
	@Override
	protected void init(ControllerContext aContext){
		super.init(aContext);
	}
	
	//============================================================================================================
	// アクセス
	//============================================================================================================
	private String getLayerId(){
		return getModel().getPropertyAsString(ModelDef.LAYER_ID);
	}
	

	public String getLayerType(){
		return _model.getPropertyAsString(ModelDef.LAYER_TYPE);
	}

	public CtObjectListener getObjectListener()
	{
		// Null when there is no parent; otherwise the parent must implement INtController or the
		// cast fails.
		return (getParent() != null) ? ((INtController) getParent()).getObjectListener() : null;
	}
}
