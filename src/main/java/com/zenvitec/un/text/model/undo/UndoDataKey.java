package com.zenvitec.un.text.model.undo;

/**
 * The constants are the map keys shared by the code that writes and reads undo records; changing a
 * value breaks existing readers.
 */
public class UndoDataKey {

	// common
	public static final String NAME = "name";							// undo data

	public static final String PARAM = "param";							// undo data
	
	public static final String ARRAY_INDEX = "arrayIndex";				// paramater for undo data
	
	public static final String INDEX = "index";							// paramater for undo data
	
	public static final String RANGE_START = "rangeStart";				// paramater for undo data

	public static final String RANGE_END = "rangeEnd";					// paramater for undo data

	public static final String X = "x";									// paramater for undo data

	public static final String Y = "y";									// paramater for undo data

	/**
	 * The ".New" suffix marks the value after the change; the key without the suffix holds the
	 * value before it.
	 */
	public static final String X_NEW = "x.New";							// paramater for undo data

	public static final String Y_NEW = "y.New";							// paramater for undo data

	public static final String WIDTH = "width";							// paramater for undo data

	public static final String HEIGHT = "height";						// paramater for undo data

	public static final String WIDTH_NEW = "width.New";					// paramater for undo data

	public static final String HEIGHT_NEW = "height.New";				// paramater for undo data

	public static final String ROTATION = "rotation";					// paramater for undo data

	public static final String ROTATION_NEW = "rotation.New";			// paramater for undo data

	public static final String CONTENTSCALE = "contentScale";			// paramater for undo data

	public static final String CONTENTSCALE_NEW = "contentScale.New";	// paramater for undo data

	public static final String DRUNDOMODEL = "drUndoModel";				// paramater for undo data

	public static final String PLIST_KIND = "paragraphListKind";		// paramater for undo data

	public static final String PLIST_LEVEL = "paragraphListLevel";		// paramater for undo data

	public static final String PNUMBEREDLIST_TYPE = "paragraphNumberedListType";// paramater for undo data

	public static final String PLIST_BULLETEDCHAR = "paragraphBulletedChar";// paramater for undo data

	public static final String PLIST_TAGID = "tagId";					// paramater for undo data

	public static final String PLIST_AUTHORINFO = "authorInfo";			// paramater for undo data

	public static final String LINE_INDEX = "lineIndex";				// paramater for undo data

	public static final String LINE_LENGTH = "lineLength";				// paramater for undo data

	// for insertString
	public static final String A_STRING = "aString";					// paramater for undo data

	/**
	 * This key is used for archived bytes in insert records and for a list of maps in overwrite
	 * records, so readers must check the record name first.
	 */
	public static final String STRING_ATTRS = "StringAttrs";			// paramater for undo data

	public static final String STRING_WITH_STROKES = "strWs";			// paramater for undo data

	// for overwriteStringAttributes
	public static final String ATTR_OVERWRITE_FLAG = "overwriteFlag";	// paramater for undo data

	// for overwriteStrokesAttributes
	public static final String STROKES_ATTRS = "strokesAttrs";			// paramater for undo data

	public static final String STROKES_ATTRS_NEW = "strokesAttrsNew";	// paramater for undo data

	public static final String STRING_ATTRS_NEW = "StringAttrs.New";	// paramater for undo data

	// for insertStrokes
	public static final String STROKES_ARRAY = "strokesArray";			// paramater for undo data

	// for overwriteStrokesStyles
	public static final String STROKE_STYLE_ARRAY = "strokeStyleArray";	// paramater for undo data

	// for overwriteParagraphStyles
	public static final String SWSA_INDEXS = "swsaIndexs";				// paramater for undo data

	public static final String PARAG_STYLES = "paragStyles";			// paramater for undo data

	public static final String PARAG_OW_FLAG = "paragOwFlag";			// paramater for undo data

	public static final String REMAKELINETABLE = "remakeLineTable";		// paramater for undo data

	public static final String CLASS = "class";							// paramater for undo data

	public static final String STRING = "String";						// paramater for undo data

	public static final String SWSA_OFFSET = "swsaOffset";				// paramater for undo data

	public static final String TEXT_OFFSET = "textOffset";				// paramater for undo data

	public static final String RELATEDRESIZEMODEL = "relatedResizeModel";// paramater for undo data

	// for setParagraphStyleToStringWithStrokes
	public static final String PARAGRAPH_STYLE = "paragraphStyle";		// paramater for undo data

	// for setSelectedTextRange
	public static final String TEXT_RANGE = "textRange";				// paramater for undo data

	public static final String SELECTED_ALL = "selectedAll";			// paramater for undo data

	public static final String START_POS = "startPos";					// paramater for undo data

	public static final String END_POS = "endPos";						// paramater for undo data

	// for switchRenderingStringWithStrokes
	public static final String RENDER_STROKES = "renderStrokes";		// paramater for undo data

	// for unitStyle
	public static final String FONT_NAME = "fontName";					// paramater for undo data

	public static final String FONT_SIZE = "fontSize";					// paramater for undo data

	public static final String FONT_WEIGHT = "fontWeight";				// paramater for undo data

	public static final String FONT_SIZE_NEW = "fontSize.New";			// paramater for undo data

	public static final String LINE_SPACING = "lineSpacing";			// paramater for undo data

	public static final String RULEDLINE_STYLE = "ruledLineStyle";		// paramater for undo data

	public static final String BORDER_STYLE = "borderStyle";			// paramater for undo data

	public static final String BACKGROUND_COLOR = "backgroundColor";	// paramater for undo data

	public static final String FONT_COLOR = "fontColor";				// paramater for undo data

	public static final String SHARE_SEND = "shareSend";				// paramater for undo data

	public static final String UNDERLINE = "underline";					// paramater for undo data

	public static final String STRIKEOUT = "strikeout";					// paramater for undo data

	public static final String ITALIC = "italic";						// paramater for undo data

	public static final String COLOR = "color";							// paramater for undo data

	public static final String PSTYLE_ALIGN = "pragraphAlign";			// paramater for undo data

	public static final String INDENT_RIGHT = "rightIndent";			// paramater for undo data

	public static final String INDENT_LEFT_2ND = "leftIndent2nd";		// paramater for undo data

	public static final String INDENT_LEFT = "leftIndent";				// paramater for undo data

	public static final String FONTSIZEUNDOMODEL = "fontSizeUndoModel";// paramater for undo data

}
