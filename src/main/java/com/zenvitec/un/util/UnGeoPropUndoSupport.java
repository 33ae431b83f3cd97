/*
 * Records and restores a controller's position, size, rotation and content scale for undo and
 * redo. pushUndoInfo reads the target's current values as the old ones, so it has to run before
 * the change is applied, and takes the new values from the GeometricProps; each group is stored
 * only when its prop is non-null. performUndo picks the old or new key set by its flag and applies
 * only the values present in the model, so groups that were not recorded leave the target
 * unchanged. Both methods share the keys in ModelDef.
 */
package com.zenvitec.un.util;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;

/**
 * Controllerの移動回転拡縮のUndo登録に必要な情報の処理を集めたもの
 */
public class UnGeoPropUndoSupport {

	// ----- public methods
	
	/**
	 * UnGeoPropUndoSupportが利用するModel定義を表すイナーナクラス.
	 */
	public class ModelDef {
		public static final int VERSION_LATEST = 1;
		/**
		 * Short keys under which values are stored in the undo model, each property having an old
		 * (o) and a new (n) key.
		 */
		public static final String OLD_X = "ox";
		public static final String OLD_Y = "oy";
		public static final String NEW_X = "nx";
		public static final String NEW_Y = "ny";
		public static final String OLD_WIDTH = "ow";
		public static final String OLD_HEIGHT = "oh";
		public static final String NEW_WIDTH = "nw";
		public static final String NEW_HEIGHT = "nh";
		public static final String OLD_ROTATION = "or";
		public static final String NEW_ROTATION = "nr" ;
		public static final String OLD_CONTENT_SCALE = "os";
		public static final String NEW_CONTENT_SCALE = "ns";
	}

	/**
	 * targetの現在の位置・大きさ・回転・スケールと、propsで指定された新しい値をundoModelに保存する
	 *
	 * @param target 変更対象のDfController
	 * @param undoModel undo情報を保存するModel
	 * @param props 変更後の値。nullの項目は保存しない
	 */
	public static void pushUndoInfo(DfController target, IModel undoModel, GeometricProps props)
	{
		// Old and new width and height are stored together, so one push records the whole size
		// group or none of it.
		if(null != props.size) {
			undoModel.setProperty(ModelDef.OLD_WIDTH, target.getWidth());
			undoModel.setProperty(ModelDef.OLD_HEIGHT, target.getHeight());
			undoModel.setProperty(ModelDef.NEW_WIDTH, props.size.width);
			undoModel.setProperty(ModelDef.NEW_HEIGHT, props.size.height);
		}
		if(null != props.origin) {
			undoModel.setProperty(ModelDef.OLD_X, target.getX());
			undoModel.setProperty(ModelDef.OLD_Y, target.getY());
			undoModel.setProperty(ModelDef.NEW_X, props.origin.x);
			undoModel.setProperty(ModelDef.NEW_Y, props.origin.y);
		}
		if(null != props.rotation) {
			undoModel.setProperty(ModelDef.OLD_ROTATION, target.getRotation());
			undoModel.setProperty(ModelDef.NEW_ROTATION, props.rotation);
		}
		if(null != props.contentScale) {
			undoModel.setProperty(ModelDef.OLD_CONTENT_SCALE, target.getContentScale());
			undoModel.setProperty(ModelDef.NEW_CONTENT_SCALE, props.contentScale);
		}
	}

	/**
	 * undoModelから、undo復帰のための情報を取得して、targetにセットする
	 * @param target undo実行の対象
	 * @param undoModel undo実行を行うために保存されているModel
	 * @param isUndo undo操作として実行するなら、true
	 */
	public static void performUndo(DfController target, IModel undoModel, boolean isUndo)
	{
		// isUndo true restores the values recorded before the change; false reapplies the new
		// ones, as a redo.
		String prop_x = isUndo?ModelDef.OLD_X:ModelDef.NEW_X;
		String prop_y = isUndo?ModelDef.OLD_Y:ModelDef.NEW_Y;
		String prop_w = isUndo?ModelDef.OLD_WIDTH:ModelDef.NEW_WIDTH;
		String prop_h = isUndo?ModelDef.OLD_HEIGHT:ModelDef.NEW_HEIGHT;
		String prop_r = isUndo?ModelDef.OLD_ROTATION:ModelDef.NEW_ROTATION;
		String prop_s = isUndo?ModelDef.OLD_CONTENT_SCALE:ModelDef.NEW_CONTENT_SCALE;

		Object value;
		value = undoModel.getPropertyAsObject(prop_x);
		// Each value is null-checked, so a missing key keeps the target's current value; present
		// values go through CmUtils.toFloat with 0 as the default argument.
		if(null!=value) target.setX(CmUtils.toFloat(value, 0));
		value = undoModel.getPropertyAsObject(prop_y);
		if(null!=value) target.setY(CmUtils.toFloat(value, 0));
		value = undoModel.getPropertyAsObject(prop_w);
		if(null!=value) target.setWidth(CmUtils.toFloat(value, 0));
		value = undoModel.getPropertyAsObject(prop_h);
		if(null!=value) target.setHeight(CmUtils.toFloat(value, 0));
		value = undoModel.getPropertyAsObject(prop_r);
		if(null!=value) target.setRotation(CmUtils.toFloat(value, 0));
		value = undoModel.getPropertyAsObject(prop_s);
		// The scale passes 1 as its default rather than 0, since a scale of 1 leaves content at
		// its natural size.
		if(null!=value) target.setContentScale(CmUtils.toFloat(value, 1f));
	}

}
