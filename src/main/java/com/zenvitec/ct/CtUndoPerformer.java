/*
 * Links contents-tag undo entries to the current document's tag manager. The static helpers create
 * undo models stamped with type "CTUNDO" and version 1, and fill them with per-direction maps from
 * contents key to model. registerPerformer installs an instance under that type.
 * checkUndoModelVersion tells whether an entry carries that type and version, and
 * performUndoOrRedo hands the entry to the tag manager captured when the instance was built.
 */
package com.zenvitec.ct;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.IUndoPerformer;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;

import java.util.HashMap;
import java.util.Map;

/**
 * Undoエントリ
 */
public class CtUndoPerformer implements IUndoPerformer {
	private final static String CT_CONTENTS_TAG_UNDO_TYPE = "CTUNDO";
	private final static int CT_CONTENTS_TAG_UNDO_VERSION = 1;
	
	public final static String CT_DIRECTION_TYPE_UNDO = "UD";
	public final static String CT_DIRECTION_TYPE_REDO = "RD";
	
	private CtDocTagManager docTagManager;

	// 生成時点で編集中のドキュメントのタグマネージャを保持します。
	CtUndoPerformer() {
		// An editor document must be open when the performer is created. Its tag manager is
		// captured once, so later document switches are not followed.
		NtDocument doc = NtEditorWindowController.getInstance().getDocument();
		this.docTagManager = doc.getDocTagManager();
	}
	
	@Override
	public void performUndoOrRedo(IModel undoModel, boolean isUndo) {
		this.docTagManager.performUndoOrRedo(isUndo, undoModel);
	}
	@Override
	public boolean checkUndoModelVersion(IModel undoModel) {
		String type = undoModel.getPropertyAsString("!type");
		// A missing version reads as 0, which never matches version 1.
		int version = undoModel.getPropertyAsInt("!version", 0);
		return CT_CONTENTS_TAG_UNDO_TYPE.equals(type) &&
				CT_CONTENTS_TAG_UNDO_VERSION == version;
	}

	/**
	 * Undoモデルを生成します。
	 * \sa IModel
	 */
	public static IModel createUndoModel(IModelManager modelManager) {
		IModel undoModel = modelManager.newModel(CT_CONTENTS_TAG_UNDO_TYPE);
		undoModel.setVersion(CT_CONTENTS_TAG_UNDO_VERSION);
		return undoModel;
	}

	/**
	 * Undoエントリを設定します。
	 * @param modelManager データセットを保持している IModelManager オブジェクトのインスタンスです。
	 * \sa IModelManager
	 * \return なし。
	 */
	public static void registerPerformer(IModelManager modelManager) {
		CtUndoPerformer undoPerformer = new CtUndoPerformer();
		modelManager.registerUndoPerformer(CT_CONTENTS_TAG_UNDO_TYPE, undoPerformer);
	}

	/**
	 * Undoエントリを解放します。
	 * @param modelManager データセットを保持している IModelManager オブジェクトのインスタンスです。
	 * \sa IModelManager
	 * \return なし。
	 */
	public static void unregisterPerformer(IModelManager modelManager) {
		// Unregistering puts null under the same type.
		modelManager.registerUndoPerformer(CT_CONTENTS_TAG_UNDO_TYPE, null);
	}

	/**
	 * Undoモデルにcontentstagデータをセットします。
	 * @param undoModel Undoモデルです。undoModel == nullの場合はなにもしません。
	 * @param undoType
	 * @param contentsKey contentstagデータのキーです。
	 * @param contentsModel contentstagデータのモデルです。
	 * \return なし
	 */
	public static void setToUndoModel(IModel undoModel, String undoType, String contentsKey, IModel contentsModel) {
		if (undoModel == null)
			return;
		// An existing map is reused, so several contents keys build up under one direction key
		// such as CT_DIRECTION_TYPE_UNDO or CT_DIRECTION_TYPE_REDO.
		Map<String, Object> undoMap = undoModel.getPropertyAsDictionary(undoType);
		if (undoMap == null) {
			undoMap = new HashMap<String, Object>();
		}
		if (contentsModel != null) {
			undoMap.put(contentsKey, contentsModel);
		} else {
			// A null model is still stored, so the key stays present with a null value.
			undoMap.put(contentsKey, null);
		}
		// The map is written back every time, which is what stores a newly created map.
		undoModel.setProperty(undoType, undoMap);
	}
}
