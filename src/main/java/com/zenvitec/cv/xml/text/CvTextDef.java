package com.zenvitec.cv.xml.text;

import com.zenvitec.cm.CmException;
import com.zenvitec.un.text.model.RuledLineStyle;

/**
 * Text コンバーター共通定数定義クラス
 */
public class CvTextDef {
	/** テキストファイルのファイルプレフィックス */
	public static final String FILE_PREFIX = "text";
	/** テキストファイルの拡張子(XML のみ) */
	public static final String FILE_EXTENSION = "xml";
	/** テキストデータのモデル種別文字列 */
	public static final String MODEL_TEXT = "$text";
	/** テキスト テキストファイル種別名（XML） */
	public static final String XML_TYPE = "xml";
	/** XML名前空間URLプレフィックス */
	public static final String NAMESPACE_PREFIX = "";
	/** テキストデータ XML名前空間URL */
	public static final String NAMESPACE_URI = "http://xmlns.zenvitec.com/noteanytime/text/1.0";
	/** データプレフィックス */
	public static final String PREFIX_DATA = "data";
	/** テキストデータ JSON形式値 */
	public static final String TYPE_JSON = "json";
	/** XML一行目の処理命令 */
	public static final String XML_PROCINSTRUCTION = "version=\"1.0\" encoding=\"utf-8\"";
	/** XML stroke/strk添付ファイルのMIME type */
	public static final String MIME_STROKE = "stroke/strk";
	/** ストローク src の書式文字列 */
	public static final String STROKESRC_STRING_FORMAT = "%s:%s;%s,%s";
	
	/** ルート要素名: text */
	public static final String ELEMENT_TEXT = "text";
	/** text ヘッダー要素名: head */
	public static final String ELEMENT_HEAD = "head";
	/** text スタイル定義要素名: style */
	public static final String ELEMENT_STYLE = "style";
	/** text 文字色定義要素名: char-color */
	public static final String ELEMENT_UNIT_CHAR_COLOR = "char-color";
	/** text ユニットパディング要素名: unit-padding */
	public static final String ELEMENT_UNIT_PADDING = "unit-padding";
	/** text フォントファミリー定義要素名: font-family */
	public static final String ELEMENT_FONT_FAMILY = "font-family";
	/** text フォントサイズ定義要素名: font-size */
	public static final String ELEMENT_FONT_SIZE = "font-size";
	/** text フォントスタイル定義要素名: font-style(italic or normal) */
	public static final String ELEMENT_FONT_STYLE = "font-style";
	/** text フォントスタイル定義要素名: font-weight(bold or normal) */
	public static final String ELEMENT_FONT_WEIGHT = "font-weight";
	/** text 下線定義要素名: underline */
	public static final String ELEMENT_FONT_UNDERLINE = "underline";
	/**
	 * Element names for strikeout, text color and background color in character formatting.
	 */
	public static final String ELEMENT_FONT_STRIKEOUT = "strikeout";
	public static final String ELEMENT_FONT_COLOR = "color";
	public static final String ELEMENT_FONT_BACKGROUNDCOLOR = "background-color";
	/** text 行高さ定義要素名: line-height */
	public static final String ELEMENT_LINE_HEIGHT = "line-height";
	/** text 罫線スタイル定義要素名: ruled-line */
	public static final String ELEMENT_RULED_LINE = "ruled-line";
	/** text ユニット背景色定義要素名: unit-background-color */
	public static final String ELEMENT_UNIT_BKCOLOR = "unit-background-color";
	/** text ユニットボーダー線種別定義要素名: unit-border-style */
	public static final String ELEMENT_UNIT_BORDER_STYLE = "unit-border-style";
	/**ユニットサイズ自動調整要素名: unit-width-adjustment */
	public static final String ELEMENT_UNIT_WIDTH_ADJUSTMENT = "unit-width-adjustment";
	/** text ボディ要素名: body */
	public static final String ELEMENT_BODY = "body";
	/** text 段落要素名: p */
	public static final String ELEMENT_P = "p";
	/** text 段落揃え要素名: align */
	public static final String ELEMENT_ALGIN = "align";
	/** text 段落リスト表示要素名: list-mark */
	public static final String ELEMENT_LIST_MARK = "list-mark";
	/** text リストマーク（リストナンバー）スタイル要素名 */
	public static final String ELEMENT_LIST_STYLE_TYPE = "list-style-type";
	/** text 段落リスト深さ定義要素名: list-level */
	public static final String ELEMENT_LIST_LEVEL = "list-level";
	/** text 段落リスト種別定義要素名: list-type*/
	public static final String ELEMENT_LIST_TYPE = "list-type";
	/** text 改行要素名: br */
	public static final String ELEMENT_BR = "br";
	/** text インライン文字装飾定義要素名: char-format */
	public static final String ELEMENT_CHAR_FORMAT = "char-format";
	/** stroke 文字属性要素名: stroke */
	public static final String ELEMENT_STROKE = "stroke";
	/** stroke 添付ファイル要素名: render-strokes */
	public static final String ELEMENT_RENDER_STROKES = "render-strokes";
	/** stroke 添付ファイル要素名: src */
	public static final String ELEMENT_STROKE_SRC = "src";
	/** ユニットタグID要素名: tag-id */
	public static final String ELEMENT_TAG_ID = "tag-id";

	// テキスト モデルプロパティ名
	public static final String PROPERTY_UNIT_ID = "unitId";
	/**
	 * Model property names for the unit size.
	 */
	public static final String PROPERTY_WIDTH = "width";
	public static final String PROPERTY_HEIGHT = "height";

	/**
	 * none 指定時
	 */
	public static final String VALUE_NONE = "none";
	/**
	 * Literal attribute values used for boolean and font-style settings.
	 */
	public static final String VALUE_FALSE = "false";
	public static final String VALUE_TRUE = "true";
	public static final String VALUE_BOLD = "bold";
	public static final String VALUE_ITALIC = "italic";

	/** ユニット幅自動調整 有効時 */
	public static final String VALUE_AUTO = "auto";
	// テキスト unit-id 属性
	public static final String ATTR_UNIT_ID = "unit-id";

	// テキスト unit-padding 属性
	public static final String ATTR_LEFT = "left";
	/**
	 * The four sides are written and read as separate attributes of unit-padding.
	 */
	public static final String ATTR_TOP = "top";
	public static final String ATTR_RIGHT = "right";
	public static final String ATTR_BOTTOM = "bottom";

	// テキスト サイズ属性
	public static final String ATTR_WIDTH = "width";
	/**
	 * Size attributes share their spelling with the model property names above.
	 */
	public static final String ATTR_HEIGHT = "height";

	// テキスト px 単位書式
	public static final String FORMAT_PX = "%fpx";
	// テキスト em 単位書式
	public static final String FORMAT_EM = "%fem";
	/**
	 * Components are written with three decimals, for example 0.5 becomes "0.500".
	 */
	public static final String FORMAT_COLOR = "rgba(%.3f, %.3f, %.3f, %.3f)";
	/**
	 * Prefixes that distinguish an rgba() color string from a "#" color number.
	 */
	public static final String TEXT_PREFIX_RSS_RGBA = "rgba";
	public static final String TEXT_PREFIX_RSS_COLORNUMBER = "#";

	/** テキスト 作成者 属性 */
	public static final String ATTR_ELEM_CREATOR = "creator";
	/** テキスト 作成日時 属性 */
	public static final String ATTR_ELEM_CREATION_TIME = "creation-time";
	/** テキスト コラボレーションルーム 属性 */
	public static final String ATTR_ELEM_COLLABORATION_ROOM = "collaboration-room";

	/** テキスト value 属性 */
	public static final String ATTR_VALUE = "value";
	
	/** テキスト style 属性 */
	public static final String ATTR_STYLE = "style";
	
	/**
	 * RuledLineStyle を文字列にして返す。
	 *
	 * @param src RuledLineStyle値
	 * @return 文字列。
	 */
	public static String lineStyleToString(RuledLineStyle src) {
		String dest = null;
		// A null style throws NullPointerException before any case is reached; an enum constant
		// with no case here throws CmException TX0000, so a new RuledLineStyle needs a case here
		// and a branch in stringToLineStyle.
		switch(src) {
		case None:
			dest = VALUE_NONE;
			break;
		case L10:
			dest = "line10";
			break;
		case L11:
			dest = "line11";
			break;
		case L12:
			dest = "line12";
			break;
		case L13:
			dest = "line13";
			break;
		case L14:
			dest = "line14";
			break;
		case L15:
			dest = "line15";
			break;
		case L16:
			dest = "line16";
			break;
		case L17:
			dest = "line17";
			break;
		case L20:
			dest = "line20";
			break;
		case L22:
			dest = "line22";
			break;
		default:
			throw new CmException("TX0000" , "Unknown RuledLineStyle " + src.toString());
		}
		return dest;
	}

	/**
	 * 文字列を RuledLineStyle に変換して返す。
	 *
	 * @param src 文字列
	 * @return RuledLineStyle値。
	 */
	public static RuledLineStyle stringToLineStyle(String src) {
		RuledLineStyle dest;

		// Matching is exact and case-sensitive; a null src throws NullPointerException, and any
		// unknown token throws CmException TX0001 and aborts the whole import of the file.
		if (src.equals(VALUE_NONE)) {
			dest = RuledLineStyle.None;
		} else if (src.equals("line10")) {
			dest = RuledLineStyle.L10;
		} else if (src.equals("line11")) {
			dest = RuledLineStyle.L11;
		} else if (src.equals("line12")) {
			dest = RuledLineStyle.L12;
		} else if (src.equals("line13")) {
			dest = RuledLineStyle.L13;
		} else if (src.equals("line14")) {
			dest = RuledLineStyle.L14;
		} else if (src.equals("line15")) {
			dest = RuledLineStyle.L15;
		} else if (src.equals("line16")) {
			dest = RuledLineStyle.L16;
		} else if (src.equals("line17")) {
			dest = RuledLineStyle.L17;
		} else if (src.equals("line20")) {
			dest = RuledLineStyle.L20;
		} else if (src.equals("line22")) {
			dest = RuledLineStyle.L22;
		} else {
			throw new CmException("TX0001" , "Unknown RuledLineStyle " + src);
		}
		return dest;
	}
	
	/** ユニット幅自動調整の設定値を文字列にして返す。 */
	public static String unitWidthSelfAdjustmentToString(boolean value) {
		String strVal;
		// Only two tokens are ever produced, so the matching parser reads back exactly what is
		// written here.
		if(value == true) {
			strVal = VALUE_AUTO;
		} else {
			strVal = VALUE_NONE;
		}
		return strVal;
	}
	/** 文字列をユニット幅自動調整の設定値に変換して返す。 */
	public static boolean stringToUnitWidthSelfAdjustment(String src) {
		boolean val;
		// Any value other than "auto", including null, an empty string or a misspelling, reads as
		// false, so a missing element turns adjustment off.
		if (VALUE_AUTO.equals(src)) {
			val = true;
		} else {
			val = false;
		}
		return val;
	}
}
