package com.zenvitec.cv.xml.image;

/**
 * 画像XML関連の共通定数を定義します.
 */
public class CvImageDef {
	//////////////////////////////////
	// DEFINES

	/** 画像XMLのネームスペース1.0 */
	public static final String NAMESPACE_URI_1_0     = "http://xmlns.zenvitec.com/noteanytime/image/1.0";
	/** 画像XMLのネームスペース2.0 */
	public static final String NAMESPACE_URI_2_0     = "http://xmlns.zenvitec.com/noteanytime/image/2.0";
	/** 画像XMLのネームスペースプレフィックス */
	public static final String NAMESPACE_PREFIX      = "";

	/** 画像XMLのモデルタイプ */
	public static final String MODEL_IMAGE           = "$image";

	/** 画像XMLのコンバーターキー */
	public static final String FILE_PREFIX           = "image";
	/** 画像XMLのファイル拡張子 */
	public static final String FILE_EXTENSION        = "xml";
	/** XML宣言 */
	public static final String XML_PROCINSTRUCTION   = "version=\"1.0\" encoding=\"utf-8\"";
	/** ContextType */
	public static final String XML_TYPE              = "xml";

	/** image element名 */
	public static final String ELEMENT_IMAGE         = "image";
	/** image-data element名 */
	public static final String ELEMENT_IMAGE_DATA    = "image-data";

	/** width 属性 or プロパティ名 */
	public static final String ATTR_WIDTH            = "width";
	/** height 属性 or プロパティ名 */
	public static final String ATTR_HEIGHT           = "height";
	/** unit-id 属性 or プロパティ名 */
	public static final String ATTR_UNIT_ID           = "unit-id";
	/** attachment-ticket 属性 or プロパティ名 */
	public static final String ATTR_ATTACHMENT_TICKET = "attachment-ticket";
	/** マスクオフセットX属性 or プロパティ名 */
	public static final String ATTR_MASK_OFFSET_X = "maskOffsetX";
	/** マスクオフセットY属性 or プロパティ名 */
	public static final String ATTR_MASK_OFFSET_Y = "maskOffsetY";
	/** マスク幅属性 or プロパティ名 */
	public static final String ATTR_MASK_WIDTH = "maskWidth";
	/** マスク高属性 or プロパティ名 */
	public static final String ATTR_MASK_HEIGHT = "maskHeight";
	/** マスク属性 or プロパティ名 */
	public static final String ATTR_MASK_QCURVE_PATH = "maskQCurvePath";
	/** opacity 属性 or プロパティ名 */
	public static final String ATTR_OPACITY          = "opacity";
	/** shadow 属性 or プロパティ名 */
	public static final String ATTR_SHADOW           = "shadow";

	/** "true" メタ情報用テキスト */
	public static final String VALUE_TRUE            = "true";
	/** "false" メタ情報用テキスト */
	public static final String VALUE_FALSE           = "false";

	/** width プロパティ名 */
	public static final String PROPERTY_WIDTH        = "width";
	/** height プロパティ名 */
	public static final String PROPERTY_HEIGHT        = "height";
	/** unit-id プロパティ名 */
	public static final String PROPERTY_UNIT_ID      = "unitId";
}
