package com.zenvitec.ct;

public final class CtConstants
{
	/**
	 * Names and keys here are stored in the model, so changing a value breaks reading documents
	 * that are already saved.
	 */
	public static final String CT_TAG_MANAGER_HANDLER_ID = "TagManagerHandler";
	
	/**
	 * Tag condition ownerModel structure
	 * - c: conditions key
	 * - n: tag name key
	 */
	public static final String CT_TC_CONDITIONS  = "c";
	/**
	 * The keys only need to be unique within one structure. "p" and "t" are reused across
	 * structures with different meanings.
	 */
	public static final String CT_TC_TAGNAME = "n";
	
	/**
	 * CtSearchCondition ownerModel structure
	 * - a: array - [subconditions]
	 * - s: array - [sort conditions]
	 * - e: array - [extra conditions]
	 */
	public static final String CT_SC_AND_CONDITIONS = "a";
	public static final String CT_SC_SORT_CONDITIONS = "s";
	public static final String CT_SC_EXTRA_CONDITIONS = "e";
	
	/**
	 * CtSearchCondition.Operator ownerModel structure
	 * - t: type key (see [CtSearchCondition type])
	 * - p: propertyName key
	 * - y: value type key (see [CtSearchCondition value type])
	 * - v: value key
	 * - o: operator key (see [CtSearchCondition operator])
	 */
	public static final String CT_PC_TYPE = "t";
	public static final String CT_PC_PROPERTY_NAME = "p";
	public static final String CT_PC_OPERATOR = "o";
	public static final String CT_PC_VALUE = "v";
	public static final String CT_PC_VALUE_TYPE = "y";

	/**
	 * CtOperator ownerModel structure
	 * - o: owner id
	 * - p: page id
	 * - t: object type
	 * - e: object id
	 * - x: x coord
	 * - y: y coord
	 * - w: width
	 * - h: height
	 * - i: image name
	 */
	public static final String CT_OP_OWNER_ID	= "o";
	/**
	 * These keys are separate from the version and count names that CtIdGenerator builds as a
	 * prefix plus "ver" or "cnt".
	 */
	public static final String CT_OP_PAGE_ID	  = "p";
	public static final String CT_OP_TYPE 		= "t";
	public static final String CT_OP_OBJECT_ID = "e";
	public static final String CT_OP_X		    	= "x";
	public static final String CT_OP_Y		    	= "y";
	public static final String CT_OP_WIDTH		= "w";
	public static final String CT_OP_HEIGHT		= "h";
	public static final String CT_OP_IMAGE		  = "i";
	
	/**
	 * This value is declared as double but written as a float literal. 8 converts exactly either
	 * way.
	 */
	public static final double CT_VOICE_TAG_ICON_DISTANCE = 8f; // タグアイコンとVoiceオブジェクトとの間隔。
}
