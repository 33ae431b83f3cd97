/*
 * Base for undo performers that act through a controller. The undo model stores the controller's
 * own model under a private property. On undo or redo, that model is used to find the live
 * controller in the current editor document, which then performs the change. Subclasses only
 * decide whether a recorded model's version is acceptable.
 */
package com.zenvitec.nt;

import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.IUndoPerformer;

// コントローラ用のundoperformerクラス
public abstract class NtControllerUndoPerformer implements IUndoPerformer
{

	/**
	 * Property key under which each undo model keeps the controller's model; it links the record
	 * back to its controller.
	 */
	static final String MMJNT_MODELPROP_CONTROLLERUNDOPERFORMER_TARGET = "_tcm";

	// undo/redo用のモデルを作成
	public static IModel makeNewUndoModelForController(DfController controller, String modelType, int currentVersion)
	{
		IModel m = makeNewUndoModelForController(controller, modelType);
		m.setVersion(currentVersion);
		return m;
	}

	public static IModel makeNewUndoModelForController(DfController controller, String modelType)
	{
		IModelManager modelMgr = controller.getModelManager();
		IModel m = modelMgr.newModel(modelType);
		m.setProperty(MMJNT_MODELPROP_CONTROLLERUNDOPERFORMER_TARGET, controller.getModel());//自分固有のプロパティ
		return m;
	}

	/*
	 *	IUndoPerformer
	 */
	@Override
	public abstract boolean checkUndoModelVersion(IModel model);

	@Override
	public void performUndoOrRedo(IModel model, boolean undo)
	{
		IModel cm = model.getPropertyAsModel(MMJNT_MODELPROP_CONTROLLERUNDOPERFORMER_TARGET);

		NtEditorWindowController ewc = NtEditorWindowController.getInstance();
		NtDocument doc = ewc.getDocument();
		// If no controller in the current document owns that model any more, the undo or redo is
		// silently skipped.
		DfController controller = doc.getControllerOf(cm);
		if ( controller != null ) {
			// 操作実行
			controller.performUndoOrRedo(undo, model);
		}

	}
}
