/*
 * Shared string constants for the free note sheet format: model type names passed to newModel, the
 * XML namespace that elements are looked up in, element and attribute names of the sheet file, and
 * model property keys that attribute values are copied into. The incoming subconverter pairs ATTR_
 * names with PROPERTY_ keys. For example, paper-width on a page element becomes the paperWidth
 * property of the $page model.
 */
package com.zenvitec.cv.xml.freenotesheet;

public class CvFreeNoteDef {

	// ########################################################################
	// $freenote
	// ########################################################################
	final static public String				MODELTYPE				= "$freenote";
	/**
	 * Type names for the page and layer models that the incoming subconverter creates and attaches
	 * as children of the freenote and page models.
	 */
	final static public String				MODEL_PAGE				= "$page";
	final static public String				MODEL_LAYER				= "$layer";
	
	// ########################################################################
	// XML namespace 
	// ########################################################################
	final static public String 				NAMESPACE_URI			= "http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0";
	final static public String				NAMESPACE_PREFIX		= "";

	// ########################################################################
	// XML File related
	// ########################################################################
	final static public String              FILE_PREFIX				= "freenotesheet";	// foo.notesheet の中身のファイル名
	final static public String              FILE_EXTENSION			= "xml";
	static final public String              JUMP_THUMBNAIL_FILE_PREFIX	= "jumpthumb"; // ジャンプ先サムネイルのファイル名接頭辞
	static final public String              THUMBNAIL_FILE_PREFIX	= "thumbnail"; // サムネイルのファイル名接頭辞

    // ########################################################################
	// Elements
	// ########################################################################
	final static public String				ELEMENT_FREE_NOTE_SHEET			= "free-note-sheet";
	final static public String				ELEMENT_PAGES					= "pages";
	final static public String				ELEMENT_PAGE					= "page";
	final static public String				ELEMENT_LAYERS					= "layers";
	/**
	 * A page holds either layers or layers2. The parser sets page model version 1 for layers and 2
	 * for layers2, and prefers layers when both are present.
	 */
	final static public String				ELEMENT_LAYERS2					= "layers2";
	final static public String				ELEMENT_LAYER					= "layer";
	/**
	 * Each layer-content names another part through its ref attribute; that part is imported and
	 * attached as a child of the layer model.
	 */
	final static public String				ELEMENT_LAYER_CONTENT			= "layer-content";
	final static public String				ELEMENT_JUMP_TARGETS			= "jump-targets";
	final static public String				ELEMENT_JUMP_TARGET				= "jump-target";
	/**
	 * The attributes of this element go into the context options under POISONOUS_MUSHROOM, not
	 * into a model.
	 */
	final static public String				ELEMENT_MUSHROOM				= "pm";
	/**
	 * Parsed into a Settings model by the doc settings subconverter and stored on the page model
	 * as textUnitSettings.
	 */
	final static public String				ELEMENT_DEFAULT_TEXT_UNIT_STYLE	= "default-text-unit-style";

	// ########################################################################
	// Element attributes
	// ########################################################################
	final static public String				ATTR_REF                    		= "ref";					// attribute of "layer-content"
	final static public String				ATTR_PAGE_ID						= "page-id";				// attribute of "page"
	/**
	 * The paper and print sizes are read with getAttributeAsDouble into the matching PROPERTY_
	 * keys.
	 */
	final static public String				ATTR_PAPER_WIDTH					= "paper-width";			// attribute of "page"
	final static public String				ATTR_PAPER_HEIGHT					= "paper-height";			// attribute of "page"
	final static public String				ATTR_PRINT_WIDTH					= "print-width";			// attribute of "page"
	final static public String				ATTR_PRINT_HEIGHT					= "print-height";			// attribute of "page"
	/**
	 * Holds space-separated numbers that become a list of Doubles under PROPERTY_DW_LINES.
	 */
	final static public String				ATTR_DW_LINES						= "dw-lines";				// attribute of "page"
	/**
	 * Used on both page and jump-target elements; its value is a file path relative to the
	 * document directory.
	 */
	final static public String				ATTR_THUMBNAIL						= "thumbnail";				// attribute of "page"
	final static public String				ATTR_LAYER_ID						= "layer-id";				// attribute of "layer"
	final static public String				ATTR_LAYER_TYPE						= "layer-type";				// attribute of "layer"
	/**
	 * current-layer is copied as an int with no range check, while current-page falls back to 0
	 * when outside the page count.
	 */
	final static public String				ATTR_CURRENT_LAYER					= "current-layer";			// attribute of "layers"
	final static public String				ATTR_CURRENT_PAGE					= "current-page";			// attribute of "pages"
	final static public String				ATTR_OFFSET_X						= "offset-x";
	final static public String				ATTR_OFFSET_Y						= "offset-y";
	final static public String				ATTR_URL							= "url";					// attribute of "jump-target"
	final static public String				ATTR_ZOOM							= "zoom";
	/**
	 * Copied into the model property named password, not into a PROPERTY_ key.
	 */
	final static public String				ATTR_CREDENTIAL						= "credential";				// attribute of "free-note-sheet"

	// ########################################################################
	// readonly data set
	// ########################################################################
	static public final String				OPTION_DROP_PRIVATE_LAYER = "dropPrivateLayer";

	
	// ########################################################################
	// Property key
	// ########################################################################
	
	final static public String              POISONOUS_MUSHROOM								= "PoisonousMushroom";
	
	/**
	 * Keys under which the incoming subconverter stores attribute values on models. pageId,
	 * layerId and layerType hold strings, the paper and print sizes hold doubles, and currentPage
	 * and currentLayer hold ints.
	 */
	final static public String              PROPERTY_PAGE_ID								= "pageId";
	final static public String              PROPERTY_PAPER_WIDTH							= "paperWidth";
	final static public String              PROPERTY_PAPER_HEIGHT							= "paperHeight";
	final static public String              PROPERTY_PRINT_WIDTH							= "printWidth";
	final static public String              PROPERTY_PRINT_HEIGHT							= "printHeight";
	/**
	 * This key is snake case, unlike the camel case keys around it; its stored value is a List of
	 * Double.
	 */
	final static public String              PROPERTY_DW_LINES								= "dw_lines";
	final static public String              PROPERTY_LAYER_ID								= "layerId";
	final static public String              PROPERTY_LAYER_TYPE								= "layerType";
	final static public String              PROPERTY_CURRENT_PAGE							= "currentPage";
	final static public String              PROPERTY_CURRENT_LAYER							= "currentLayer";
	final static public String              PROPERTY_OFFSET_X								= "offsetX";
	final static public String              PROPERTY_OFFSET_Y								= "offsetY";
	final static public String				PROPERTY_ZOOM									= "zoom";
	
	// ########################################################################
	// XML 1.0
	// ########################################################################
	final static public String				XML_PROCINSTRUCTION						= "version=\"1.0\" encoding=\"utf-8\"";
	/**
	 * Target and data for an XML declaration processing instruction; the data gives version 1.0
	 * and UTF-8 encoding.
	 */
	final static public String              XML_TYPE								= "xml";

}
