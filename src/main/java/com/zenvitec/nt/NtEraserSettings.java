/*
 * Eraser settings stored in a model: the parent model holds the currentIndex property, and its
 * child models, one per eraser, each hold a lineWidth. buildInitModel fills a fresh model with
 * index 0 and three children of widths 5, 15 and 30, in that order, and child position is the
 * eraser index. getEraserAt converts a child into an NtEraserStyle, and the index accessors reject
 * values outside 0 to getCount() - 1.
 */
package com.zenvitec.nt;

import com.zenvitec.df.controller.Settings;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

public class NtEraserSettings extends Settings {

	public static final String MODELTYPE = "MMJNtEraserSettings";
	public static final String SUBTYPE = "MMJNtEraserStyle";

	public class ModelProp {
		public static final String CURRENTINDEX = "currentIndex";
		public static final String LINEWIDTH = "lineWidth";
	}

	public NtEraserSettings(SettingsManager sm, String key, IModel model) {
		super(sm, key, model);
	}

	/**
	 * 消しゴム本数を返す
	 */
	public int getCount() {
		// Fixed at three, matching the three children that buildInitModel adds.
		return 3;
	}
	
	/**
	 * 選択されている消しゴムインデックスを 0 〜 (getCount() - 1) の値で返す
	 */
	public int getCurrentIndex() {
		// Falls back to 0 when the property is absent; the stored value is not range-checked on
		// read.
		return getModel().getPropertyAsInt(NtEraserSettings.ModelProp.CURRENTINDEX, 0);
	}

	/**
	 * 選択されている消しゴムインデックスを 0 〜 (getCount() - 1) の値で設定する
	 */
	public void setCurrentIndex(int idx) {
		// An out-of-range index is ignored silently, leaving the previous selection.
		if (idx < 0 || idx >= getCount()) return;
		getModel().setProperty(NtEraserSettings.ModelProp.CURRENTINDEX, idx);
	}

	/**
	 * 消しゴムインデックスを 0 〜 (getCount() - 1) の値で指定して消しゴムを取得
	 */
	public NtEraserStyle getEraserAt(int idx) {
		if (idx < 0 || idx >= getCount()) return null;
		// Relies on the child order set by buildInitModel: index 0 is the small eraser, 2 the
		// large one.
		IModel model = getModel().getChildModels().get(idx);
		return eraserStyleFromModel(model);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < getCount(); i++) {
			NtEraserStyle st = getEraserAt(i);
			// With the default children this gives
			// "[0]:width=5.000000/[1]:width=15.000000/[2]:width=30.000000/".
			sb.append('[').append(i).append("]:").append(st.toString()).append('/');
		}
		return sb.toString();
	}

	static NtEraserStyle eraserStyleFromModel(IModel model) {
		NtEraserStyle s = new NtEraserStyle();
		// A missing width defaults to 1.0; the stored double is narrowed to float.
		s.setLineWidth((float)model.getPropertyAsDouble(ModelProp.LINEWIDTH, 1.0));
		return s;
	}

	public static void buildInitModel(IModel model) {
		// currentIndex = 0
		model.setProperty(ModelProp.CURRENTINDEX, 0);
		IModelManager mm = model.getModelManager();
		// Order of adding fixes the indices: small, middle, large.
		IModel c1 = defaultEraser1(mm); model.add(c1);
		IModel c2 = defaultEraser2(mm); model.add(c2);
		IModel c3 = defaultEraser3(mm); model.add(c3);
	}
	
	// 線幅デフォルト値
    static final int LINEWIDTH_SMALL = 5;
    static final int LINEWIDTH_MIDDLE = 15;
    static final int LINEWIDTH_LARGE = 30;
	
	static IModel defaultEraser1(IModelManager mm) {
		IModel model = mm.newModel(NtEraserSettings.SUBTYPE);
		model.setProperty(NtEraserSettings.ModelProp.LINEWIDTH, LINEWIDTH_SMALL);
		return model;
	}

	static IModel defaultEraser2(IModelManager mm) {
		IModel model = mm.newModel(NtEraserSettings.SUBTYPE);
		model.setProperty(NtEraserSettings.ModelProp.LINEWIDTH, LINEWIDTH_MIDDLE);
		return model;
	}
	
	static IModel defaultEraser3(IModelManager mm) {
		IModel model = mm.newModel(NtEraserSettings.SUBTYPE);
		model.setProperty(NtEraserSettings.ModelProp.LINEWIDTH, LINEWIDTH_LARGE);
		return model;
	}
}
