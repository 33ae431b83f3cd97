/*
 * Holds only public static final String constants for a drawing document and defines no methods or
 * state. The values fall into parallel naming sets: XML element and attribute names (ELEMENT_,
 * ATTR_), short property keys (PROP_, plus a second PROP_VER2_ set), model keys (MODEL_,
 * MODEL_VER2_) and value type tags (TYPE_). One field often appears in several sets under
 * different text; for example, the element type is attribute "type", key "T" and, in the second
 * set, "t". Many constants share one string, within a set and across sets, so a lookup by string
 * alone cannot tell such names apart.
 */
package com.zenvitec.cv.xml.draw;

/**
 * Every field is a constant variable under Java rules (a static final String set from a literal),
 * so classes that read it compile the text into their own code; after a value changes, each such
 * class must be recompiled to see the new text.
 */
public class CvDrawDef {

    // File
    public static final String XML_PROCINSTRUCTION  = "version=\"1.0\" encoding=\"utf-8\"";
    /**
     * FILE_PREFIX has the same text as ELEMENT_DRAW, and FILE_EXTENSION has no leading dot and the
     * same text as XML_TYPE; each is a separate constant, so changing one leaves the others as
     * they are.
     */
    public static final String FILE_PREFIX          = "draw";
    public static final String FILE_EXTENSION       = "xml";
    public static final String XML_TYPE             = "xml";
    /**
     * The standard MIME type for arbitrary binary content that has no more specific type.
     */
    public static final String MIMETYPE_APPLICATION_BIN     = "application/octet-stream";

    // Namespace
    public static final String NAMESPACE_URI        = "http://xmlns.vendor.example/notes/draw/1.0";
    public static final String NAMESPACE_PREFIX     = "";

    /**
     * The two prefixes do not nest: "shapePropType-x".startsWith(UNKNOWN_PREFIX) is false because
     * the character after "shapeProp" is 'T', not '-', so a prefix test with one never matches
     * names built with the other.
     */
    public static final String UNKNOWN_PREFIX       = "shapeProp-";
    public static final String UNKNOWNTYPE_PREFIX   = "shapePropType-";

    // Object
    public static final String ELEMENT_DRAW         = "draw";

    /**
     * Among the property keys, PROP_VERSION keeps the full word "version", while the keys for the
     * modified and loaded versions are the abbreviations "MV" and "LV".
     */
    public static final String ELEMENT_CONTENTS     = "contents";
    public static final String ATTR_VERSION         = "version";
    public static final String ATTR_MODIFIED_VERSION = "modified-version";
    public static final String ATTR_LOADED_VERSION  = "loaded-version";
    public static final String ATTR_UNIT_ID         = "unit-id";
    public static final String ATTR_ELEM_PRE_CONTENTSCALE= "pre-contentscale";

    /**
     * Camel-case "contentScale" differs only in letter case from ATTR_ELEM_CONTENTSCALE
     * ("contentscale"); XML names are case-sensitive, so they are two different attributes, and
     * this one has the same text as PROP_DRAW_CONTENTSCALE.
     */
    public static final String ATTR_DRAW_CONTENTSCALE="contentScale";

    public static final String ELEMENT_ELEMS        = "elements";
    /**
     * ATTR_STYLES_ID_COUNT and ATTR_GROUPS_ID_COUNT have the same "id-count" text, so only the
     * element that carries the attribute separates the three.
     */
    public static final String ATTR_ELEMS_ID_COUNT  = "id-count";

    public static final String ELEMENT_ELEM         = "element";
    /**
     * "type", "shape-type", "stroke-type" and "base-type" are four separate attributes on one
     * element; ATTR_SEGMENT_TYPE and ATTR_STYLE_TYPE reuse plain "type" on their own elements.
     */
    public static final String ATTR_ELEM_TYPE       = "type";
    public static final String ATTR_ELEM_ID         = "id";
    public static final String ATTR_ELEM_SHAPE_TYPE = "shape-type";
    public static final String ATTR_ELEM_STROKE_TYPE= "stroke-type";
    public static final String ATTR_ELEM_BASE_ID    = "base-id";
    public static final String ATTR_ELEM_STYLE_ID   = "style-id";
    /**
     * The written attribute is "ref"; its property key is PROP_ELEM_CHILD_UNIT "u", and the second
     * set uses "u" as well.
     */
    public static final String ATTR_ELEM_CHILD_UNIT = "ref";
    public static final String ATTR_ELEM_BASETYPE   = "base-type";
    /**
     * "x" and "y" are also the text of ATTR_ELEM_BOUNDS_X_V2/Y_V2 and ATTR_DRAW_X/Y, so on one
     * element these names all reach a single attribute.
     */
    public static final String ATTR_ELEM_X          = "x";
    public static final String ATTR_ELEM_Y          = "y";
    public static final String ATTR_ELEM_W          = "w";
    public static final String ATTR_ELEM_H          = "h";
    public static final String ATTR_ELEM_POINTS     = "points";
    public static final String ATTR_ELEM_SCDIST     = "sc";
    public static final String ATTR_ELEM_WCDIST     = "wc";
    public static final String ATTR_ELEM_ZOOM       = "zoom";
    public static final String ATTR_ELEM_ANGLE      = "angle";
    public static final String ATTR_ELEM_INTERANGLE = "internal-angle";
    public static final String ATTR_ELEM_PRE_ANGLE        = "pre-angle";
    public static final String ATTR_ELEM_APEX_POSITION    = "apex";
    public static final String ATTR_ELEM_PENATTR    = "penattr-data";
    public static final String ATTR_ELEM_SEGMENT    = "segment-data";
    /**
     * The is- flags spell out their meaning, but the reversing pair below uses the short forms
     * "rx" and "ry", with "prx" and "pry" for the pre-edit variants; a search for "is-reversing"
     * will not find them.
     */
    public static final String ATTR_ELEM_IS_MOVE              = "is-move";
    public static final String ATTR_ELEM_IS_RESIZE            = "is-resize";
    public static final String ATTR_ELEM_IS_REVERSE           = "is-reverse";
    public static final String ATTR_ELEM_IS_ROTATE            = "is-rotate";
    public static final String ATTR_ELEM_IS_ERASE             = "is-erase";
    public static final String ATTR_ELEM_IS_SELECT            = "is-select";
    public static final String ATTR_ELEM_IS_REVERSING_X       = "rx";
    public static final String ATTR_ELEM_IS_REVERSING_Y       = "ry";
    public static final String ATTR_ELEM_PRE_EDIT             = "pre-edit";

    public static final String ATTR_ELEM_PRE_EDIT_IS_REVERSING_X = "prx";
    public static final String ATTR_ELEM_PRE_EDIT_IS_REVERSING_Y = "pry";
    public static final String ATTR_ELEM_PRE_SCALE_WIDTH     = "pw";
    public static final String ATTR_ELEM_PRE_SCALE_HEIGHT    = "ph";
    
    /**
     * The property keys for these three attributes share the prefix "uI": "uIR", "uIC" and "uIT".
     */
    public static final String ATTR_ELEM_COLLABORATION_ROOM  = "collaboration-room";
    public static final String ATTR_ELEM_CREATOR              = "creator";
    public static final String ATTR_ELEM_CREATION_TIME        = "creation-time";


    public static final String ATTR_ELEM_REDUCER_DELTA        = "reducer-delta";
    /**
     * PRE_TRANSLATE_X and PRE_TRANSFORM_TX are both "px", and PRE_TRANSLATE_Y and PRE_TRANSFORM_TY
     * are both "py", so each pair names one attribute.
     */
    public static final String ATTR_ELEM_PRE_TRANSLATE_X      = "px";
    public static final String ATTR_ELEM_PRE_TRANSLATE_Y      = "py";
    public static final String ATTR_ELEM_PRE_TRANSFORM_TX     = "px";
    public static final String ATTR_ELEM_PRE_TRANSFORM_TY     = "py";
    public static final String ATTR_ELEM_PRE_TRANSFORM_A      = "pa";
    public static final String ATTR_ELEM_PRE_TRANSFORM_B      = "pb";
    public static final String ATTR_ELEM_PRE_TRANSFORM_C      = "pc";
    public static final String ATTR_ELEM_PRE_TRANSFORM_D      = "pd";
    public static final String ATTR_ELEM_SCALE_WIDTH          = "sw";
    public static final String ATTR_ELEM_SCALE_HEIGHT         = "sh";
    /**
     * The current values follow the same pattern as the pre-edit ones: TRANSLATE_X/Y and
     * TRANSFORM_TX/TY are both "tx"/"ty", while the a, b, c and d entries exist only as transform
     * names.
     */
    public static final String ATTR_ELEM_TRANSLATE_X          = "tx";
    public static final String ATTR_ELEM_TRANSLATE_Y          = "ty";
    public static final String ATTR_ELEM_TRANSFORM_TX         = "tx";
    public static final String ATTR_ELEM_TRANSFORM_TY         = "ty";
    public static final String ATTR_ELEM_TRANSFORM_A          = "ta";
    public static final String ATTR_ELEM_TRANSFORM_B          = "tb";
    public static final String ATTR_ELEM_TRANSFORM_C          = "tc";
    public static final String ATTR_ELEM_TRANSFORM_D          = "td";

    /**
     * Same text as ATTR_ELEM_X and ATTR_ELEM_Y, so the version-2 bounds position and the plain
     * position are one attribute.
     */
    public static final String ATTR_ELEM_BOUNDS_X_V2          = "x";  // shape-boundsの X
    public static final String ATTR_ELEM_BOUNDS_Y_V2          = "y";  // shape-boundsの Y

    /**
     * "arrow-type" is also the text of ATTR_ARROW_HEAD_TYPE in the style group, although the two
     * property keys differ ("a" and "h").
     */
    public static final String ATTR_ELEM_ARROW_TYPE           = "arrow-type";  // 線の終端表現
    public static final String ATTR_ELEM_START_HEAD_MOVABILITY= "start-movability";  // 始点の可動性
    public static final String ATTR_ELEM_END_HEAD_MOVABILITY  = "end-movability";  // 終点の可動性
    public static final String ATTR_ELEM_APEX_HANDLE_ENABLEMENT = "apex-enabled";  // 三角以上用の頂点移動可能
    public static final String ATTR_ELEM_EXTRA_HANDLES_ENABLEMENT = "extra-enabled"; // 線種毎のExtraハンドル有効化
    public static final String ATTR_ELEM_START_INDEX          = "start-index"; // バインドを考慮しない始点のセグメントインデックス
    public static final String ATTR_ELEM_END_INDEX            = "end-index";
    public static final String ATTR_ELEM_PATH_INFORMATION            = "path-info";

    public static final String ATTR_START_COUNT   = "start-count";
    
    /**
     * The segment's "points" attribute has the same text as ATTR_ELEM_POINTS, and its two flags
     * use the same "is-" form as the element flags.
     */
    public static final String ELEMENT_SEGMENT              = "shape-segment";
    public static final String ATTR_SEGMENT_TYPE            = "type";
    public static final String ATTR_SEGMENT_POINTS          = "points"; 
    public static final String ATTR_SEGMENT_IS_VISIBLE      = "is-visible"; 
    public static final String ATTR_SEGMENT_IS_BOUNDABLE    = "is-boundable"; 

    /**
     * Styles and groups each have a plural element name, a singular one and an "id" attribute,
     * with "id-count" on the plural one, matching the elements/element pair above.
     */
    public static final String ELEMENT_STYLES       = "styles";
    public static final String ATTR_STYLES_ID_COUNT = "id-count";

    public static final String ELEMENT_STYLE        = "style";
    public static final String ATTR_STYLE_ID        = "id";
    public static final String ATTR_STYLE_TYPE      = "type";

    public static final String ELEMENT_GROUPS       = "groups";
    public static final String ATTR_GROUPS_ID_COUNT = "id-count";

    public static final String ELEMENT_GROUP        = "group";
    public static final String ATTR_GROUP_ID        = "id";

    public static final String ELEMENT_GROUP_ELEM   = "group-element";
    public static final String ATTR_GROUP_ELEM_ID   = "id";

    /**
     * The one-letter "c" is distinct from the "id-count" attributes above; it has the same text as
     * PROP_ID_COUNT and PROP_VER2_ID_COUNT.
     */
    public static final String ATTR_ID_COUNT        = "c";
    /**
     * The revision attributes use full words, while their property keys are "R", "LR" and "MR".
     */
    public static final String ATTR_REVISION        = "revision";
    public static final String ATTR_LOADED_REVISION = "loaded-revision";
    public static final String ATTR_MODIFIED_REVISION = "modified-revision";
    /**
     * IModelプロパティ
     */
    public static final String ATTR_DRAW_X          = "x";
    public static final String ATTR_DRAW_Y          = "y";
    public static final String ATTR_DRAW_WIDTH      = "width";
    public static final String ATTR_DRAW_HEIGHT     = "height";
    public static final String ATTR_DRAW_ROTATION   = "rotation";
    
    /**
     * PROP_VERSION keeps the full word, while the other version and revision keys are one or two
     * capitals: "MV", "LV", "R", "LR", "MR".
     */
    public static final String PROP_VERSION         = "version";
    public static final String PROP_MODIFIED_VERSION = "MV";
    public static final String PROP_LOADED_VERSION  = "LV";
    public static final String PROP_UNIT_ID         = "unitId";
    public static final String PROP_REVISION        = "R";
    public static final String PROP_LOADED_REVISION = "LR";
    public static final String PROP_MODIFIED_REVISION = "MR";
    public static final String PROP_DRAW_X          = "x";
    public static final String PROP_DRAW_Y          = "y";
    public static final String PROP_DRAW_WIDTH      = "width";
    public static final String PROP_DRAW_HEIGHT     = "height";
    public static final String PROP_DRAW_ROTATION   = "rotation";
    public static final String PROP_DRAW_CONTENTSCALE = "contentScale";
    public static final String PROP_START_COUNT     = "SC";
    
    /**
     * "M" here equals PROP_MODULE and MODEL_CONTENTS; "EM" equals PROP_MODULE_EM and
     * MODEL_ELEMENTS; and "C" equals PROP_ELEM_CONTENTSCALE and PROP_LINE_COLOR. Only the map a
     * key is looked up in separates these keys.
     */
    public static final String PROP_CONTENTS        = "M";
    public static final String PROP_ELEMENTS        = "EM";
    public static final String PROP_ELEMS_ID_COUNT  = "C";
    public static final String PROP_ELEM_TYPE       = "T";
    public static final String PROP_ELEM_ID         = "I";
    /**
     * The plain and _V2 bounds keys are both "BX" and "BY", so the two names reach the same key.
     */
    public static final String PROP_ELEM_BOUNDS_X   = "BX";
    public static final String PROP_ELEM_BOUNDS_X_V2   = "BX";
    public static final String PROP_ELEM_BOUNDS_Y   = "BY";
    public static final String PROP_ELEM_BOUNDS_Y_V2   = "BY";
    public static final String PROP_ELEM_BOUNDS_W   = "BW";
    public static final String PROP_ELEM_BOUNDS_H   = "BH";
    /**
     * Some single-letter keys differ only by case: shape type "t" against element type "T", and
     * base id "b" against base type "B"; a case-insensitive comparison would merge them.
     */
    public static final String PROP_ELEM_SHAPE_TYPE = "t";
    public static final String PROP_ELEM_STYLE_ID   = "p";
    public static final String PROP_ELEM_BASETYPE   = "B";
    public static final String PROP_ELEM_BASE_ID    = "b";
    public static final String PROP_ELEM_CHILD_UNIT = "u";
    public static final String PROP_ELEM_POINTS     = "P";
    public static final String PROP_ELEM_SCDIST     = "sc";
    public static final String PROP_ELEM_WCDIST     = "wc";
    public static final String PROP_ELEM_ZOOM       = "z";
    public static final String PROP_ELEM_ANGLE      = "A";
    /**
     * Each boolean flag key in this block ends in "?", from "M?" to "E?", and the pre-edit
     * reversing keys follow the same form ("PRX?", "PRY?"); "PE" has no "?".
     */
    public static final String PROP_ELEM_IS_MOVE              = "M?";
    public static final String PROP_ELEM_IS_RESIZE            = "R?";
    public static final String PROP_ELEM_IS_ROTATE            = "O?";
    public static final String PROP_ELEM_IS_REVERSE           = "V?";
    public static final String PROP_ELEM_IS_REVERSING_X       = "RX?";
    public static final String PROP_ELEM_IS_REVERSING_Y       = "RY?";
    public static final String PROP_ELEM_IS_SELECT            = "S?";
    public static final String PROP_ELEM_IS_ERASE             = "E?";
    public static final String PROP_ELEM_PRE_EDIT             = "PE";
    public static final String PROP_ELEM_PRE_EDIT_IS_REVERSING_X = "PRX?";
    public static final String PROP_ELEM_PRE_EDIT_IS_REVERSING_Y = "PRY?";
    public static final String PROP_ELEM_PRE_SCALE_WIDTH = "PW";
    public static final String PROP_ELEM_PRE_SCALE_HEIGHT = "PH";
    
    public static final String PROP_ELEM_COLLABORATION_ROOM = "uIR";
    public static final String PROP_ELEM_CREATOR = "uIC";
    public static final String PROP_ELEM_CREATION_TIME= "uIT";
    
    /**
     * "d" is also PROP_LINE_DASH among the style keys; the second set uses "RD" for this field.
     */
    public static final String PROP_ELEM_REDUCER_DELTA= "d";
    
    /**
     * As with the attribute names, PRE_TRANSLATE_X/Y and PRE_TRANSFORM_TX/TY share "PX"/"PY", and
     * TRANSLATE_X/Y and TRANSFORM_TX/TY share "TX"/"TY".
     */
    public static final String PROP_ELEM_PRE_TRANSLATE_X = "PX";
    public static final String PROP_ELEM_PRE_TRANSLATE_Y = "PY";
    public static final String PROP_ELEM_PRE_TRANSFORM_TX = "PX";
    public static final String PROP_ELEM_PRE_TRANSFORM_TY = "PY";
    public static final String PROP_ELEM_PRE_TRANSFORM_A = "PA";
    public static final String PROP_ELEM_PRE_TRANSFORM_B = "PB";
    public static final String PROP_ELEM_PRE_TRANSFORM_C = "PC";
    public static final String PROP_ELEM_PRE_TRANSFORM_D = "PD";
    public static final String PROP_ELEM_SCALE_WIDTH = "SW";
    public static final String PROP_ELEM_SCALE_HEIGHT = "SH";
    public static final String PROP_ELEM_TRANSLATE_X = "TX";
    public static final String PROP_ELEM_TRANSLATE_Y = "TY";
    public static final String PROP_ELEM_TRANSFORM_TX = "TX";
    public static final String PROP_ELEM_TRANSFORM_TY = "TY";
    public static final String PROP_ELEM_TRANSFORM_A = "TA";
    public static final String PROP_ELEM_TRANSFORM_B = "TB";
    public static final String PROP_ELEM_TRANSFORM_C = "TC";
    public static final String PROP_ELEM_TRANSFORM_D = "TD";
    
    /**
     * Upper-case "X", "Y", "W" and "H" are distinct keys from the lower-case "x" and "y" of
     * PROP_DRAW_X/Y and PROP_VER2_ELEM_X/Y.
     */
    public static final String PROP_ELEM_X          = "X";
    public static final String PROP_ELEM_Y          = "Y";
    public static final String PROP_ELEM_W          = "W";
    public static final String PROP_ELEM_H          = "H";
    
    public static final String PROP_ELEM_INTERANGLE = "oi";
    public static final String PROP_ELEM_PRE_ANGLE        = "PR";
    /**
     * "a" is also the text of PROP_ELEM_ARROW_TYPE below and of PROP_PEN_ANGLE.
     */
    public static final String PROP_ELEM_APEX_POSITION    = "a";
    public static final String PROP_ELEM_PENATTR    = "q";
    public static final String PROP_ELEM_SEGMENT    = "g";
    
    /**
     * "C" has the same text as PROP_ELEMS_ID_COUNT, PROP_LINE_COLOR and PROP_VER2_LINE_CAP.
     */
    public static final String PROP_ELEM_CONTENTSCALE = "C";
    public static final String PROP_ELEM_PRE_CONTENTSCALE = "PS";
    
    public static final String PROP_ELEM_ARROW_TYPE           = "a";  // 線の終端表現
    public static final String PROP_ELEM_START_HEAD_MOVABILITY= "m";  // 始点の可動性
    public static final String PROP_ELEM_END_HEAD_MOVABILITY  = "v";  // 終点の可動性
    /**
     * APEX_HANDLE_ENABLEMENT, EXTRA_HANDLES_ENABLEMENT and END_INDEX are all "e", so within one
     * map the three names reach a single entry.
     */
    public static final String PROP_ELEM_APEX_HANDLE_ENABLEMENT = "e";  // 三角以上用の頂点移動可能
    public static final String PROP_ELEM_EXTRA_HANDLES_ENABLEMENT = "e";  //線種毎のExtraハンドル有効化
    public static final String PROP_ELEM_START_INDEX          = "s";  // バインドを考慮しない始点のセグメントインデックス
    public static final String PROP_ELEM_END_INDEX            = "e";
    //セグメント
    public static final String PROP_SEGMENT_TYPE              = "T";
    public static final String PROP_SEGMENT_POINTS            = "P";
    public static final String PROP_SEGMENT_IS_VISIBLE      = "V"; 
    public static final String PROP_SEGMENT_IS_BOUNDABLE    = "B";
    public static final String PROP_ELEM_PATH_INFORMATION            = "i";
    
    public static final String PROP_PEN_TYPE          = "P";
    public static final String PROP_PEN_ANGLE         = "a";
    public static final String PROP_PEN_RATE          = "r";
    
    /**
     * PROP_MODULE_EM, _GM and _SM have the same text as PROP_ELEMENTS, PROP_GROUPS and
     * PROP_STYLES, and as MODEL_ELEMENTS, MODEL_GROUPS and MODEL_STYLES.
     */
    public static final String PROP_MODULE          = "M";
    public static final String PROP_MODULE_EM       = "EM";
    public static final String PROP_MODULE_GM       = "GM";
    public static final String PROP_MODULE_SM       = "SM";
    
    public static final String PROP_ID_COUNT        = "c";
    
    public static final String PROP_STYLES          = "SM";
    /**
     * Styles and groups use the id-count key "C!", while elements use "C"; the two "C!" constants
     * have identical text.
     */
    public static final String PROP_STYLES_ID_COUNT = "C!";
    public static final String PROP_GROUPS          = "GM";
    public static final String PROP_GROUPS_ID_COUNT = "C!";
    /**
     * "I" and "T" match the element id and type keys, and each line property has a full-word
     * attribute counterpart further down, such as "W" and "width".
     */
    public static final String PROP_STYLE_ID        = "I";
    public static final String PROP_STYLE_TYPE      = "T";
    public static final String PROP_LINE_COLOR      = "C";
    public static final String PROP_LINE_ALPHA      = "A";
    public static final String PROP_LINE_WIDTH      = "W";
    public static final String PROP_LINE_CAP        = "c";
    public static final String PROP_LINE_JOIN       = "j";
    public static final String PROP_MITER_LIMIT     = "m";
    public static final String PROP_LINE_DASH       = "d";
    public static final String PROP_FILL_COLOR      = "fc";
    public static final String PROP_FILL_TYPE       = "ft";
    public static final String PROP_FILL_ALPHA      = "fa";
    /**
     * Six numbered groups, index 0 through 5, each with t, b and e entries; the ATTR_FOUNTAIN_
     * names further down use exactly the same text.
     */
    public static final String PROP_FOUNTAIN_T0     = "t0";
    public static final String PROP_FOUNTAIN_B0     = "b0";
    public static final String PROP_FOUNTAIN_E0     = "e0";
    public static final String PROP_FOUNTAIN_T1     = "t1";
    public static final String PROP_FOUNTAIN_B1     = "b1";
    public static final String PROP_FOUNTAIN_E1     = "e1";
    public static final String PROP_FOUNTAIN_T2     = "t2";
    public static final String PROP_FOUNTAIN_B2     = "b2";
    public static final String PROP_FOUNTAIN_E2     = "e2";
    public static final String PROP_FOUNTAIN_T3     = "t3";
    public static final String PROP_FOUNTAIN_B3     = "b3";
    public static final String PROP_FOUNTAIN_E3     = "e3";
    public static final String PROP_FOUNTAIN_T4     = "t4";
    public static final String PROP_FOUNTAIN_B4     = "b4";
    public static final String PROP_FOUNTAIN_E4     = "e4";
    public static final String PROP_FOUNTAIN_T5     = "t5";
    public static final String PROP_FOUNTAIN_B5     = "b5";
    public static final String PROP_FOUNTAIN_E5     = "e5";
    
    /**
     * Style attribute names are spelled out, so "width" here equals ATTR_DRAW_WIDTH and
     * PROP_DRAW_WIDTH.
     */
    public static final String ATTR_LINE_COLOR      = "color";
    public static final String ATTR_LINE_ALPHA      = "alpha";
    public static final String ATTR_LINE_WIDTH      = "width";
    public static final String ATTR_LINE_CAP        = "cap";
    public static final String ATTR_LINE_JOIN       = "join";
    public static final String ATTR_MITER_LIMIT     = "miter-limit";
    public static final String ATTR_LINE_DASH       = "dash";
    public static final String ATTR_FILL_COLOR      = "fill-color";
    public static final String ATTR_FILL_TYPE       = "fill-type";
    public static final String ATTR_FILL_ALPHA      = "fill-alpha";
    public static final String ATTR_FOUNTAIN_T0     = "t0";
    public static final String ATTR_FOUNTAIN_B0     = "b0";
    public static final String ATTR_FOUNTAIN_E0     = "e0";
    public static final String ATTR_FOUNTAIN_T1     = "t1";
    public static final String ATTR_FOUNTAIN_B1     = "b1";
    public static final String ATTR_FOUNTAIN_E1     = "e1";
    public static final String ATTR_FOUNTAIN_T2     = "t2";
    public static final String ATTR_FOUNTAIN_B2     = "b2";
    public static final String ATTR_FOUNTAIN_E2     = "e2";
    public static final String ATTR_FOUNTAIN_T3     = "t3";
    public static final String ATTR_FOUNTAIN_B3     = "b3";
    public static final String ATTR_FOUNTAIN_E3     = "e3";
    public static final String ATTR_FOUNTAIN_T4     = "t4";
    public static final String ATTR_FOUNTAIN_B4     = "b4";
    public static final String ATTR_FOUNTAIN_E4     = "e4";
    public static final String ATTR_FOUNTAIN_T5     = "t5";
    public static final String ATTR_FOUNTAIN_B5     = "b5";
    public static final String ATTR_FOUNTAIN_E5     = "e5";
    /**
     * This is the one fountain entry whose two names differ: attribute "trans" against property
     * key "r".
     */
    public static final String ATTR_FOUNTAIN_TRANS  = "trans";
    public static final String ATTR_ARROW_HEAD_TYPE    = "arrow-type";  // 矢印の終端の種類
    public static final String ATTR_ARROW_HEAD_RATIO   = "arrow-ratio";  // 矢印の終端のサイズの割合
    public static final String ATTR_ARROW_HEAD_POSITION= "arrow-pos";  // 矢印の終端の位置による状態
    /**
     * The arrow-head keys are one letter each; "r" is shared with PROP_PEN_RATE and
     * PROP_FOUNTAIN_TRANS, and "p" with PROP_ELEM_STYLE_ID.
     */
    public static final String PROP_ARROW_HEAD_TYPE    = "h";
    public static final String PROP_ARROW_HEAD_RATIO   = "r";
    public static final String PROP_ARROW_HEAD_POSITION= "p";
    public static final String PROP_FOUNTAIN_TRANS  = "r";

    // Operation
    public static final String ATTR_PEN_TYPE        = "pen-type";
    public static final String ATTR_PEN_ANGLE       = "pen-angle";
    public static final String ATTR_PEN_RATE        = "pen-rate";

    /**
     * The ink keys "t" and "c" have the same text as PROP_ELEM_SHAPE_TYPE and PROP_LINE_CAP; the
     * second set uses "IT" and "CA" instead.
     */
    public static final String ATTR_INK_TYPE        = "ink-type";
    public static final String ATTR_INK_COLORS      = "ink-colors";
    public static final String PROP_INK_TYPE        = "t";
    public static final String PROP_INK_COLORS      = "c";

    // Draw2
    public static final String PROP_VER2_LINE_CAP        = "C";
    public static final String PROP_VER2_LINE_DASH = "D";
    public static final String PROP_VER2_LINE_WIDTH      = "s";
    public static final String PROP_VER2_STYLES          = "S";
    public static final String PROP_VER2_ELEMENTS        = "E";
    /**
     * Unlike the other keys in this set, "contents" is a full word, equal to ELEMENT_CONTENTS and
     * MODEL_VER2_CONTENTS.
     */
    public static final String PROP_VER2_CONTENTS        = "contents";
    public static final String PROP_VER2_ID_COUNT        = "c";
    /**
     * In this set the style id and element id are both "i", and the style type and element type
     * are both "t".
     */
    public static final String PROP_VER2_STYLE_ID        = "i";
    public static final String PROP_VER2_STYLE_TYPE      = "t";
    public static final String PROP_VER2_ELEM_ID         = "i";
    public static final String PROP_VER2_ELEM_STROKE_TYPE= "k";
    public static final String PROP_VER2_ELEM_STYLE_ID   = "s";
    public static final String PROP_VER2_ELEM_CHILD_UNIT = "u";
    public static final String PROP_VER2_ELEM_Y        = "y";
    public static final String PROP_VER2_ELEM_X        = "x";
    public static final String PROP_VER2_ELEM_REDUCER_DELTA= "RD";
    public static final String PROP_VER2_ELEM_INTERANGLE = "A";
    public static final String PROP_VER2_ELEM_ZOOM       = "z";
    public static final String PROP_VER2_ELEM_TYPE       = "t";
    public static final String PROP_VER2_ELEM_POINTS     = "p";
    public static final String PROP_VER2_ELEM_ANGLE      = "a";
    public static final String PROP_VER2_ELEM_SEGMENT    = "S";
    public static final String PROP_VER2_LINE_COLOR        = "c";
    public static final String PROP_VER2_LINE_JOIN         = "J";
    public static final String PROP_VER2_LINE_ALPHA        = "a";
    public static final String PROP_VER2_PEN_TYPE          = "k";
    public static final String PROP_VER2_PEN_ANGLE         = "A";
    public static final String PROP_VER2_PEN_RATE          = "R";
    public static final String PROP_VER2_INK_TYPE          = "IT";
    public static final String PROP_VER2_INK_COLORS        = "CA";
    /**
     * "E" and "S" here equal MODEL_ELEMENT, MODEL_SEGMENT and MODEL_STYLE of the first set, so
     * these strings alone do not say which set they belong to.
     */
    public static final String MODEL_VER2_ELEMENT                = "e";
    public static final String MODEL_VER2_STYLE                  = "s";
    public static final String MODEL_VER2_ELEMENTS               = "E";
    public static final String MODEL_VER2_STYLES                 = "S";
    public static final String MODEL_VER2_CONTENTS               = "contents";
    public static final String MODEL_ELEMENT        = "E";
    public static final String MODEL_ELEMENTS       = "EM";
    public static final String MODEL_SEGMENT        = "S";
    public static final String MODEL_CONTENTS       = "M";
    /**
     * MODEL_DRAW is the only constant whose text starts with "$".
     */
    public static final String MODEL_DRAW           = "$draw";
    /**
     * Lower-case "contentscale" is a different XML attribute from ATTR_DRAW_CONTENTSCALE
     * ("contentScale") and from ATTR_ELEM_PRE_CONTENTSCALE ("pre-contentscale").
     */
    public static final String ATTR_ELEM_CONTENTSCALE = "contentscale";

    /*
     * IModelキー
     */

    public static final String MODEL_STYLES         = "SM";

    /**
     * "S" has the same text as MODEL_SEGMENT and MODEL_VER2_STYLES.
     */
    public static final String MODEL_STYLE          = "S";

    public static final String MODEL_GROUPS         = "GM";

    public static final String MODEL_GROUP          = "G";

    // Value type tags
    public static final String TYPE_BOOL            = "b";
    public static final String TYPE_BOOLARRAY       = "ba";
    public static final String TYPE_NUMBER          = "n";
    public static final String TYPE_NUMBERARRAY     = "na";
    public static final String TYPE_POINTARRAY      = "pa";
    public static final String TYPE_STRING          = "s";
    public static final String TYPE_STRINGARRAY     = "sa";
}
