/*
 * Constants naming how text-unit settings are stored. They give a version number, the property and
 * model names used for file and clipboard data, and the nested ModelProp keys for font family,
 * size, line height, colours, background alpha, border style and ruled-line style.
 */
package com.zenvitec.un.text;

public class UnTextSettings {	

	/**************************************************************************
	 *  const
	 **************************************************************************/
	public static final int VERSION = 1;
	public static final String PROP_NAME = "textUnitSettings"; // ファイル・　クリップボードのプロパティ名
	public static final String MODEL_NAME = "Settings"; // ファイル・クリップボードのモデル名 
	/**
	 * The class is inner (non-static) but holds only compile-time String constants, so its keys
	 * are read as UnTextSettings.ModelProp.X with no instance.
	 */
	public class ModelProp{
		public static final String TEXT_UNIT_FONT_FAMILY = "textUnitFontFamily";
		public static final String TEXT_UNIT_FONT_SIZE = "textUnitFontSize";	
		public static final String TEXT_UNIT_LINE_HEIGHT = "textUnitLineHeight";
		public static final String TEXT_UNIT_FONT_COLOR = "textUnitFontColor";	
		public static final String TEXT_UNIT_BACKGROUND_COLOR = "textUnitBackgroundColor";
		public static final String TEXT_UNIT_BACKGROUND_COLOR_ALPHA = "textUnitBackgroundColorAlpha";
		public static final String TEXT_UNIT_BORDER_STYLE = "textUnitBorderStyle";
		public static final String TEXT_UNIT_RULED_LINE_STYLE = "textUnitRuledLineStyle";	
	} 

}
