/*
 * Converts the rich-text model (paragraph styles, handwritten stroke groups, stroke text
 * attributes, ruled-line and unit-border styles) to and from a storage form built only from
 * string-keyed maps, lists, numbers and strings. Most writers have a matching reader, and the two
 * sides agree only through the shared KEY and VALUE strings, so a key or value string changed on
 * one side must change on the other. Handwriting loads top-down: makeHandwriteStrokesArray builds
 * each group, createMMJHandwriteStrokeWithMMJEdRichTextHandwriteStroke builds each stroke, and
 * createStrokeStyleFromDictionary and createFontainPropFromDic rebuild its style, while
 * createMMJEdRichTextHandwriteStrokes walks the same tree the other way. Colors are stored as
 * CSS-like strings, and per-point byte lists are stored as hex text. Every member is static, and
 * the only state is constant strings, so calls can come in any order.
 */
package com.zenvitec.un.text;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.mazecclient.stroke.CalligraphyPaintType;
import com.zenvitec.mazecclient.stroke.FountainProperties;
import com.zenvitec.mazecclient.stroke.HandwriteStroke;
import com.zenvitec.mazecclient.stroke.HandwriteStrokes;
import com.zenvitec.mazecclient.stroke.IFountainProperties;
import com.zenvitec.mazecclient.stroke.IHandwriteStroke;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.mazecclient.stroke.IStrokeInk;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeInk;
import com.zenvitec.mazecclient.stroke.StrokeInkType;
import com.zenvitec.mazecclient.stroke.StrokePenType;
import com.zenvitec.mazecclient.stroke.StrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeUtil;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.RuledLineStyle;
import com.zenvitec.un.text.model.UnitBorderStyle;
import com.zenvitec.un.text.model.attr.MutableStrokeAttributes;
import com.zenvitec.un.text.model.attr.StrokeAttributes;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle.ListKind;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle.NumberedListKind;
import com.zenvitec.un.text.util.NtAuthorInfoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds no instances or mutable fields; each method turns its argument into a new map, list, enum
 * or model object.
 */
public class DataUtil {
    
    /**
     * Map keys read and written by the methods below; stored data is looked up by these exact
     * strings, so renaming one leaves earlier saved maps unreadable under the new name.
     */
    public static class KEY {
        public static final String FONT_SIZE = "font-size";
        public static final String COLOR = "color";
        public static final String BACKGROUND_COLOR = "backgroundColor";
        public static final String FONT_WEIGHT = "font-weight";
        public static final String UNDERLINE = "underline";
        public static final String LINE_THROUGH = "line-through";
        public static final String ITALIC = "italic";
        public static final String M_BOUNDS = "m_bounds";
        public static final String M_Y_BASE_LINE = "m_yBaseLine";
        public static final String M_Y_TOP_LINE = "m_yTopLine";
        /**
         * Written with a fixed value by both stroke-group and per-stroke writers; none of the
         * readers in this class look it up.
         */
        public static final String M_GRANULARITY_TYPE = "g";
        public static final String M_HANDWRITE_STROKES = "m_handwriteStrokes";
        /**
         * Key of the list of per-stroke maps inside one stroke-group map;
         * makeHandwriteStrokesArray iterates it and createMMJEdRichTextHandwriteStrokes fills it.
         */
        public static final String M_HANDWRITE_STROKE = "m_handwriteStroke";
        public static final String M_STROKE_ATTRIBUTES = "m_strokeAttributes";
        /**
         * Holds the point list as a single string produced by StrokeUtil.encodeToStringFromPoints
         * and read back by StrokeUtil.decodeToPointsFromString.
         */
        public static final String M_POSITIONS_STR = "m_positionsStr";
        public static final String M_STROKESTYLE = "m_strokeStyle";
        /**
         * Segment attributes stored as hex text, two digits per byte, written only when the stroke
         * has points and a non-empty segment list.
         */
        public static final String M_SEGMENT_ATTR = "m_segmentAttr";
        /**
         * When present, the reader builds the stroke with the delta-taking constructor; when
         * absent it uses the shorter one.
         */
        public static final String M_DELTA = "d";
        /**
         * Per-point pen attributes as hex text, written whenever the stroke has points and its pen
         * attribute list is non-null.
         */
        public static final String M_PEN_ATTR = "pa";
        /**
         * Stroke-style keys: pen type is always present; line color and width only for STANDARD,
         * CALLIGRAPHY and FOUNTAIN; the three calligraphy keys only for CALLIGRAPHY; ink keys only
         * when the style has an ink.
         */
        public static final String SS_PENTYPE = "m_ssPenType";
        public static final String SS_LINECOLOR = "m_ssLineColor";
        public static final String SS_LINEWIDTH = "m_ssLineWidth";
        public static final String SS_CALLI_ANGLE = "m_ssCalliAngle";
        public static final String SS_CALLI_RATE = "m_ssCalliRate";
        public static final String SS_CALLI_PAINTTYPE = "m_ssCalliPaintType";
        /**
         * Nested map of fountain-pen values, written and read only for the FOUNTAIN pen type.
         */
        public static final String SS_FOUNTAIN_PROP = "fp";
        /**
         * Ink type as its 16-bit value; COLOR1 is written for every ink type handled, COLOR2 only
         * for GRADIATION and CUBIC2SURFACE.
         */
        public static final String SS_INK_INKTYPE = "m_ssInkInkType";
        public static final String SS_INK_COLOR1 = "m_ssInkColor1";
        public static final String SS_INK_COLOR2 = "m_ssInkColor2";
        
        //万年筆プロパティ
        public static final String FP_TRANS = "trans";
        /**
         * Short keys of the nested fountain map; together with FP_TRANS they supply the 19 values
         * passed, in this order, to the FountainProperties constructor.
         */
        public static final String FP_BeginStay = "bs";
        public static final String FP_BeginStayRate = "bsr";
        public static final String FP_BeginStayDelta = "bsd";
        public static final String FP_BeginRun = "br";
        public static final String FP_BeginRunRate = "brr";
        public static final String FP_BeginRunDelta = "brd";
        public static final String FP_EndStay = "es";
        public static final String FP_EndStayRate = "esr";
        public static final String FP_EndStayDelta = "esd";
        public static final String FP_EndRun = "er";
        public static final String FP_EndRunRate = "err";
        public static final String FP_EndRunDelta = "erd";
        public static final String FP_TailStay = "ts";
        public static final String FP_TailStayRate = "tsr";
        public static final String FP_TailStayDelta = "tsd";
        public static final String FP_TailRun = "tr";
        public static final String FP_TailRunRate = "trr";
        public static final String FP_TailRunDelta = "trd";
        
        /**
         * Paragraph-style keys named after CSS properties; all values are strings except
         * author-info, which holds a nested map.
         */
        public static final String PARAGRAPH_TEXT_ALIGN       = "text-align";
        public static final String PARAGRAPH_TEXT_INDENT      = "text-indent";
        public static final String PARAGRAPH_PADDING_LEFT     = "padding-left";
        public static final String PARAGRAPH_PADDING_RIGHT    = "padding-right";
        public static final String PARAGRAPH_LIST_TYPE        = "list-type";
        public static final String PARAGRAPH_LIST_STYLE_TYPE  = "list-style-type";
        public static final String PARAGRAPH_LIST_MARK        = "list-mark";
        public static final String PARAGRAPH_LIST_LEVEL       = "list-level";
        public static final String PARAGRAPH_TAG_ID           = "tag-id";
        public static final String PARAGRAPH_AUTHORINFO       = "author-info";
    }
    
    /**
     *  指定された値
     */
    public static class VALUE {
        /**
         * Alignment values; DEFAULT is stored for any alignment other than Left, Centering and
         * Right.
         */
        public static final String TEXT_ALIGN_LEFT    = "left";
        public static final String TEXT_ALIGN_CENTER  = "center";
        public static final String TEXT_ALIGN_RIGHT   = "right";
        public static final String TEXT_ALIGN_DEFAULT = "default";
        
        /**
         * Values of list-type: "ol" for numbered lists, "ul" for bulleted ones.
         */
        public static final String PARAGRAPH_LIST_NUMBERED                             = "ol";
        public static final String PARAGRAPH_LIST_BULLETED                             = "ul";
        /**
         * list-style-type strings paired one-to-one with NumberedListKind by the two conversion
         * methods below.
         */
        public static final String PARAGRAPH_LIST_STYLE_TYPE_ARABIC_NUMERALS_PERIOD    = "decimal-period";
        public static final String PARAGRAPH_LIST_STYLE_TYPE_ARABIC_NUMERALS_RIGHT_PARENTHESIS = "decimal-right-parenthesis";
        public static final String PARAGRAPH_LIST_STYLE_TYPE_ARABIC_NUMERALS_PARENTHESIS = "decimal-parenthesis";
        public static final String PARAGRAPH_LIST_STYLE_TYPE_LOWER_LATIN               = "lower-latin";
        public static final String PARAGRAPH_LIST_STYLE_TYPE_UPPER_LATIN               = "upper-latin";
    }


    //色変換：ColorComponentをCSSカラー文字列に変換（アルファは無視）.
    public static String createCSSColorStringFromMMJEdColorComponent(ColorComponent inColor) {
        // Alpha is dropped on the way out: a half-transparent orange (128, 255, 128, 0) becomes
        // "#ff8000".
        return createCSSColorStringFromUIColor(inColor.getUIColor());
    }

    //色変換：CSSカラー文字列をUIColorに変換（#rrggbb 形式ではアルファは 1.0f）.
    public static Integer createUIColorWithCSSColorString(String cssColorStr, Integer defValue) {
        // The default is returned for a null string and for any string that is neither seven
        // characters long nor starts with "rgba".
        Integer retColor = defValue;
        
        if( cssColorStr != null ) {
            // Only the length is tested, so position 0 is skipped without being checked; "#ff8000"
            // gives red 255, green 128, blue 0 and an opaque color argb(255, 255, 128, 0).
            if( cssColorStr.length() == 7 ) {
                String hex = cssColorStr.substring(1, 3);
                int red = Integer.parseInt(hex, 16);
                int green = Integer.parseInt(cssColorStr.substring(3, 5), 16);
                int blue = Integer.parseInt(cssColorStr.substring(5, 7), 16);
                retColor = Color.argb(255, red, green, blue);
            } else if( cssColorStr.startsWith("rgba") ) {
                retColor = createUIColorFromCSSRgbaColorString(cssColorStr);
            }
        }
        
        return retColor;
    }

    //色変換：CSSカラー文字列をUIColorに変換（変換できない場合は null）.
    public static Integer createUIColorWithCSSColorString(String cssColorStr) {
        // Returns null for unrecognized input, letting callers such as the background-color reader
        // skip the value instead of falling back to a color.
        return createUIColorWithCSSColorString(cssColorStr, null);
    }

    /**
     * CSS の rgba 値から UIColor に変換します。
     * @param cssColorStr CSS の rgba 値（例："rgba(0, 0, 0, 1)"）
     * @return 変換後 UIColor、変換失敗時は非透明で白色
     */
    private static Integer createUIColorFromCSSRgbaColorString(String cssColorStr) {
        // Alpha is the last value assigned inside the try block, so any parse failure leaves it at
        // 1.0 and the fallback color is always opaque white.
        float alpha = 1.0f;
        float red;
        float green;
        float blue;
        try {
            int startLoc;
            int endLoc;
            String value;
            
            // 'rgba(' に続く文字位置から始まり、最初の ',' 直前の位置で終了
            startLoc = cssColorStr.indexOf("(") + 1;
            endLoc = cssColorStr.indexOf(",", startLoc);
            value = cssColorStr.substring(startLoc, endLoc);
            // Components are read on a 0..1 scale, matching what
            // createCSSRgbaColorStringFromUIColor writes, and are scaled to 0..255 only at the
            // end.
            red = Float.parseFloat(value);
            
            // 最初の ',' に続く位置から始まり、その次の ',' 直前の位置で終了
            startLoc = endLoc + 1;
            // Each indexOf starts just after the previous comma, so the substrings keep their
            // leading spaces; Float.parseFloat ignores that surrounding whitespace.
            endLoc = cssColorStr.indexOf(",", startLoc);
            green = Float.parseFloat(cssColorStr.substring(startLoc, endLoc));
            
            // その次の ',' に続く位置から始まり、その次の ',' 直前の位置で終了
            startLoc = endLoc + 1;
            endLoc = cssColorStr.indexOf(",", startLoc);
            blue = Float.parseFloat(cssColorStr.substring(startLoc, endLoc));
            
            // その次の ',' に続く位置から始まり、最後の ')' 直前の位置で終了
            startLoc = endLoc + 1;
            // The fourth value ends at ')' rather than at a comma, so a string with only three
            // components fails here and falls back to white.
            endLoc = cssColorStr.indexOf(")", startLoc);
            alpha = Float.parseFloat(cssColorStr.substring(startLoc, endLoc));
        } catch (Exception e) {
            // アルファ（alpha）もこの時点では未設定の可能性がある
            red = 1.0f;
            green = 1.0f;
            blue = 1.0f;
        }
        
        // Each component is multiplied by 255, capped at 255 and truncated: "rgba(1.000, 0.502,
        // 0.000, 1.000)" gives 255, 128 (0.502 * 255 = 128.01), 0 and alpha 255.
        return Color.argb((int)Math.min(alpha*255f,255),(int)Math.min(red*255f,255),(int)Math.min(green*255f,255),(int)Math.min(blue*255f,255));
    }

    /**
     * Two lowercase hex digits per channel, for example red 255, green 128, blue 0 gives
     * "#ff8000".
     */
    private static final String FORMAT_COLOR_VALUE = "#%02x%02x%02x";
    //色変換：UIColorをCSSカラー文字列に変換（アルファは無視）.
    public static String createCSSColorStringFromUIColor(int color) {
        return String.format(FORMAT_COLOR_VALUE, Color.red(color), Color.green(color), Color.blue(color));
    }
    
    /**
     * Three decimals per channel keep 8-bit values recoverable, since 1/255 is about 0.0039, so
     * rounding to 0.001 and truncating after scaling lands back on the same integer.
     */
    private static final String FORMAT_RGBA_COLOR_VALUE = "rgba(%4.3f, %4.3f, %4.3f, %4.3f)";
    //色変換：UIColorをCSS RGBAカラー文字列に変換（アルファを含む）.
    public static String createCSSRgbaColorStringFromUIColor(int color) {
        // Locale.US forces '.' as the decimal separator, which Float.parseFloat in the rgba reader
        // requires. Example: argb(255, 255, 128, 0) becomes "rgba(1.000, 0.502, 0.000, 1.000)".
        return String.format(Locale.US, FORMAT_RGBA_COLOR_VALUE, (Color.red(color)/255f), (Color.green(color)/255f), (Color.blue(color)/255f), (Color.alpha(color)/255f));
    }

    //番号付きリストスタイルの値をCSS指定文字列に変換
    public static String createParagraphNumberedListKindString(NumberedListKind inValue) {
        // Inverse of createParagraphNumberedListKindFromString; both methods send unknown values
        // to the period style, so a round trip never fails.
        String listStyleTypeValue;
        switch (inValue) {
            case ArabicNumeralsWithRightParenthesis:
                listStyleTypeValue = VALUE.PARAGRAPH_LIST_STYLE_TYPE_ARABIC_NUMERALS_RIGHT_PARENTHESIS;
                break;
            case ArabicNumeralsWithParenthesis:
                listStyleTypeValue = VALUE.PARAGRAPH_LIST_STYLE_TYPE_ARABIC_NUMERALS_PARENTHESIS;
                break;
            case Alphabet:
                listStyleTypeValue = VALUE.PARAGRAPH_LIST_STYLE_TYPE_LOWER_LATIN;
                break;
            case AlphabetCapital:
                listStyleTypeValue = VALUE.PARAGRAPH_LIST_STYLE_TYPE_UPPER_LATIN;
                break;
            case ArabicNumeralsAndPeriod:
            // ArabicNumeralsAndPeriod shares the default branch, so it and any future enum value
            // are written as "decimal-period".
            default:
                listStyleTypeValue = VALUE.PARAGRAPH_LIST_STYLE_TYPE_ARABIC_NUMERALS_PERIOD;
                break;
        }
        return listStyleTypeValue;
    }

    //CSS指定文字列を番号付きリストスタイルの値に変換
    public static NumberedListKind createParagraphNumberedListKindFromString(String inValue) {
        // A null or unrecognized string, and "decimal-period" itself, all give
        // ArabicNumeralsAndPeriod because no branch replaces this initial value.
        NumberedListKind ret = NumberedListKind.ArabicNumeralsAndPeriod;
        if( inValue != null ) {
            if( inValue.equals(VALUE.PARAGRAPH_LIST_STYLE_TYPE_ARABIC_NUMERALS_RIGHT_PARENTHESIS) ) {
                ret = NumberedListKind.ArabicNumeralsWithRightParenthesis;
            } else if( inValue.equals(VALUE.PARAGRAPH_LIST_STYLE_TYPE_ARABIC_NUMERALS_PARENTHESIS) ) {
                ret = NumberedListKind.ArabicNumeralsWithParenthesis;
            } else if( inValue.equals(VALUE.PARAGRAPH_LIST_STYLE_TYPE_LOWER_LATIN) ) {
                ret = NumberedListKind.Alphabet;
            } else if( inValue.equals(VALUE.PARAGRAPH_LIST_STYLE_TYPE_UPPER_LATIN) ) {
                ret = NumberedListKind.AlphabetCapital;
            } 
        }
        return ret;
    }

    //段落スタイルをストレージ用データに変換.
    public static void putStyleOfMMJEdRichTextParagraph(ParagraphStyle inParagStyle, Map<String, Object> paragraphStyleDic) {
        
        // Only adds entries to the caller's map and never removes any, so keys left from an
        // earlier call stay when the new style omits them.
        String valueStr;
        
        // Alignments other than Left, Centering and Right are stored as "default".
        switch( inParagStyle.getAlign() ) {
        case Left:
            valueStr = VALUE.TEXT_ALIGN_LEFT;
            break;
        case Centering:
            valueStr = VALUE.TEXT_ALIGN_CENTER;
            break;
        case Right:
            valueStr = VALUE.TEXT_ALIGN_RIGHT;
            break;
        default:
            valueStr = VALUE.TEXT_ALIGN_DEFAULT;
            break;
        }
        if( valueStr != null ) {
            paragraphStyleDic.put(DataUtil.KEY.PARAGRAPH_TEXT_ALIGN, valueStr);
        }
        
        // Indents are written when the overall left indent or the indent of the lines after the
        // first is nonzero. If both are zero, nothing is stored for either key.
        if( 0.0f != inParagStyle.getLeftIndent() || 0.0f != inParagStyle.getLeftIndentExcept1stLine() ) {
            // String.format here uses the default locale, unlike the rgba writer, so the separator
            // in these strings follows the device setting.
            valueStr = String.format("%.1f", inParagStyle.getLeftIndentExcept1stLine());
            paragraphStyleDic.put(DataUtil.KEY.PARAGRAPH_PADDING_LEFT, valueStr);

            valueStr = String.format("%.1fem", inParagStyle.getLeftIndent() - inParagStyle.getLeftIndentExcept1stLine());
            paragraphStyleDic.put(DataUtil.KEY.PARAGRAPH_TEXT_INDENT, valueStr);
        }
        
        // A zero right indent writes no padding-right key at all.
        if( 0.0f != inParagStyle.getRightIndent() ) {
            valueStr = String.format("%.1f", inParagStyle.getRightIndent());
            paragraphStyleDic.put(DataUtil.KEY.PARAGRAPH_PADDING_RIGHT,valueStr);
        }
        
        // List keys are written only for bulleted or numbered lists; a NoList paragraph leaves
        // list-type, list-mark, list-style-type and list-level all absent.
        if( ListKind.NoList != inParagStyle.getListKind() ) {
            switch( inParagStyle.getListKind() ) {
            case BulletedList:
            {
                paragraphStyleDic.put(DataUtil.KEY.PARAGRAPH_LIST_TYPE,VALUE.PARAGRAPH_LIST_BULLETED);
                // A bulleted list with a null bullet string stores only list-type, without
                // list-mark.
                String bulletedString = inParagStyle.getBulletedChar();
                if( bulletedString != null ) {
                    paragraphStyleDic.put(DataUtil.KEY.PARAGRAPH_LIST_MARK,bulletedString);
                }
            }
                break;
            case NumberedList:
            {
                paragraphStyleDic.put(DataUtil.KEY.PARAGRAPH_LIST_TYPE,VALUE.PARAGRAPH_LIST_NUMBERED);
                // Numbered lists always get a list-style-type, falling back to "decimal-period"
                // for unmatched kinds.
                String listStyleTypeValue = createParagraphNumberedListKindString(inParagStyle.getNumberedListKind());
                paragraphStyleDic.put(DataUtil.KEY.PARAGRAPH_LIST_STYLE_TYPE,listStyleTypeValue);
            }
                break;
            case NoList:
            default:
                break;
            }
            
            // Level 0 is stored by leaving the key out; any other level is written as its decimal
            // string, for example "2".
            if( inParagStyle.getListLevel() != 0 ) {
                valueStr = String.valueOf(inParagStyle.getListLevel());
                paragraphStyleDic.put(DataUtil.KEY.PARAGRAPH_LIST_LEVEL,valueStr);
            }
        }

        // The tag id is stored as it is, with no conversion.
        if( inParagStyle.getTagId() != null ) {
            paragraphStyleDic.put(DataUtil.KEY.PARAGRAPH_TAG_ID, inParagStyle.getTagId());
        }
        
        if( inParagStyle.getAuthorInfo() != null ) {
            // The author info becomes a nested map, and an empty result is left out so the key
            // appears only when it carries data.
            Map<String, Object> authorInfoDic = NtAuthorInfoUtil.encodeToJSONDictionary(inParagStyle.getAuthorInfo());
            if( authorInfoDic.size() > 0 ) {
                paragraphStyleDic.put(DataUtil.KEY.PARAGRAPH_AUTHORINFO,authorInfoDic);
            }
        }
    }

    /**
     * ストレージデータ（MMJEdRichText手書きストローク群）を手書きストローク群の配列に変換.
     * @param mmjEdRichTextHandwriteStrokesArray 変換元
     * @return 変換後
     */
    public static List<IHandwriteStrokes> makeHandwriteStrokesArray(List<Object> mmjEdRichTextHandwriteStrokesArray) {
        // A null input gives a null result rather than an empty list; an empty input gives an
        // empty list.
        List<IHandwriteStrokes> handwriteStrokesArray = null;

        if( mmjEdRichTextHandwriteStrokesArray != null ) {

            handwriteStrokesArray = new ArrayList<IHandwriteStrokes>();

            for( Object mmjEdRichTextHandwriteStrokes_ : mmjEdRichTextHandwriteStrokesArray ){
                @SuppressWarnings("unchecked")
                Map<String,Object> mmjEdRichTextHandwriteStrokes = (Map<String,Object>)mmjEdRichTextHandwriteStrokes_;

                // Both line keys must be present as numbers, since a missing key yields null here
                // and the floatValue call then throws.
                float baseLine = ((Number)mmjEdRichTextHandwriteStrokes.get(DataUtil.KEY.M_Y_BASE_LINE)).floatValue();
                float topLine = ((Number)mmjEdRichTextHandwriteStrokes.get(DataUtil.KEY.M_Y_TOP_LINE)).floatValue();
                
                // The constructor takes the top line first, the reverse of the order in which the
                // two values are read.
                HandwriteStrokes handwriteStrokes = new HandwriteStrokes(topLine, baseLine);
            
                // 配下の手書きストロークの処理
                List<Object> mmjEdRichTextHandwriteStrokeArray = (List<Object>)mmjEdRichTextHandwriteStrokes.get(DataUtil.KEY.M_HANDWRITE_STROKE);
                // Every list element must be a map in the per-stroke layout; each becomes one
                // stroke, added to the group in list order.
                for( Object mmjEdRichTextHandwriteStroke_ : mmjEdRichTextHandwriteStrokeArray ){
                    @SuppressWarnings("unchecked")
                    Map<String,Object> mmjEdRichTextHandwriteStroke = (Map<String,Object>)mmjEdRichTextHandwriteStroke_;
        
                    HandwriteStroke handwriteStroke = createMMJHandwriteStrokeWithMMJEdRichTextHandwriteStroke(mmjEdRichTextHandwriteStroke);
                    handwriteStrokes.addStroke(handwriteStroke);
                }
                
                // 境界値を設定（保存形式は [left, top, width, height]）
                List<Object> boundsArray = (List<Object>)mmjEdRichTextHandwriteStrokes.get(DataUtil.KEY.M_BOUNDS);

                // Bounds come back as [left, top, width, height]: [10, 20, 100, 50] becomes
                // RectF(10, 20, 110, 70), the rectangle createMMJEdRichTextHandwriteStrokes
                // started from.
                float x = ((Number)boundsArray.get(0)).floatValue();
                float y = ((Number)boundsArray.get(1)).floatValue();
                float width = ((Number)boundsArray.get(2)).floatValue();
                float height = ((Number)boundsArray.get(3)).floatValue();
                
                // Set after every stroke has been added, so the stored rectangle is the one the
                // group ends with.
                handwriteStrokes.setOuterBounds(new RectF(x, y, x + width, y + height));
                
                handwriteStrokesArray.add(handwriteStrokes);
                
            }
        }

        return handwriteStrokesArray;
    }
    
    // ストレージデータのMMJEdRichText手書きストロークから手書きストロークを生成.
    private static HandwriteStroke createMMJHandwriteStrokeWithMMJEdRichTextHandwriteStroke(Map<String, Object> mmjEdRichTextHandwriteStroke) {
        // 位置ベクトル
        String encodedPositions = (String)mmjEdRichTextHandwriteStroke.get(DataUtil.KEY.M_POSITIONS_STR);
        // Points are decoded first because their count decides whether the segment and pen
        // attributes are read at all.
        List<PointF> positions = StrokeUtil.decodeToPointsFromString(encodedPositions);
        
        Map<String, Object> strokeStyleDic = (Map<String, Object>)mmjEdRichTextHandwriteStroke.get(DataUtil.KEY.M_STROKESTYLE);
        IStrokeStyle strokeStyle = createStrokeStyleFromDictionary(strokeStyleDic);
            
         // 線属性
        List<Byte> segAttr = null;
        // A stroke with no points keeps a null segment list even when the map holds one.
        if( positions.size() > 0 ) {
            Object segAttrString_ = mmjEdRichTextHandwriteStroke.get(DataUtil.KEY.M_SEGMENT_ATTR);
            if( segAttrString_ != null ) {
                String segmentAttrStr = (String)segAttrString_;
                segAttr = decodeFromHexidecimal(segmentAttrStr);
            }
        }
        
        Object delta = mmjEdRichTextHandwriteStroke.get(DataUtil.KEY.M_DELTA);

        //点の属性を読み込む（pa 無ければnull で）
        List<Byte> penAttr = null;
        if( positions.size() > 0 ) {
            Object penAttrString_ = mmjEdRichTextHandwriteStroke.get(DataUtil.KEY.M_PEN_ATTR);
            if( penAttrString_ != null ) {
                String penAttrStr = (String)penAttrString_;
                penAttr = decodeFromHexidecimal(penAttrStr);
            }
        }
        
        HandwriteStroke retStroke;
        
        // The delta-taking constructor also receives the pen attributes; the shorter one receives
        // null in their place.
        if( delta != null ) {
            retStroke = new HandwriteStroke(positions, segAttr, penAttr, strokeStyle, null, CmUtils.toDouble(delta));
        } else {
            retStroke = new HandwriteStroke(positions, segAttr, null, strokeStyle, null);
        }
        
        
        return retStroke;
    }
    
    /**
     * Mirrors createStrokeStyleDictionary: each group of keys is read only for the pen types that
     * write it, so absent keys for other pen types are never looked up.
     */
    private static IStrokeStyle createStrokeStyleFromDictionary(Map<String,Object> strokeStyleDic) {
        IStrokeStyle strokeStyle = null;

        // The pen type is stored as a number and matched through its 16-bit value; the key is
        // required.
        StrokePenType penType = StrokePenType.valueOf(((Number)strokeStyleDic.get(DataUtil.KEY.SS_PENTYPE)).shortValue());
        
        //LineColor
        int lineColor = Color.BLACK;
        // Line color falls back to black when the stored string is missing or unrecognized.
        if( penType == StrokePenType.STANDARD || penType == StrokePenType.CALLIGRAPHY || penType == StrokePenType.FOUNTAIN ){
            lineColor = DataUtil.createUIColorWithCSSColorString((String)strokeStyleDic.get(DataUtil.KEY.SS_LINECOLOR), Color.BLACK);
        }
        
        float lineWidthRatio = 0.0f;
        if( penType == StrokePenType.STANDARD || penType == StrokePenType.CALLIGRAPHY || penType == StrokePenType.FOUNTAIN ){
            // Line width has no fallback for these three pen types; the stored number must be
            // present.
            lineWidthRatio = ((Number)strokeStyleDic.get(DataUtil.KEY.SS_LINEWIDTH)).floatValue();
        }
        
        float calliAngle = 0.0f;
        float calliRate = 0.0f;
        CalligraphyPaintType calliPaintType = CalligraphyPaintType.DEFAULT;
        // The three calligraphy values are required for CALLIGRAPHY and stay at zero and DEFAULT
        // for the other pen types.
        if( penType == StrokePenType.CALLIGRAPHY ){
            calliAngle = ((Number)strokeStyleDic.get(DataUtil.KEY.SS_CALLI_ANGLE)).floatValue();
            calliRate = ((Number)strokeStyleDic.get(DataUtil.KEY.SS_CALLI_RATE)).floatValue();
            calliPaintType = CalligraphyPaintType.valueOf(((Number)strokeStyleDic.get(DataUtil.KEY.SS_CALLI_PAINTTYPE)).shortValue());
        }
        
        IStrokeInk ink = null;
        // Ink is optional: without an ink-type key the style is built with a null ink.
        Object inkType_ = strokeStyleDic.get(DataUtil.KEY.SS_INK_INKTYPE);
        if( inkType_ != null ) {
            StrokeInkType inkType = StrokeInkType.valueOf(((Number)inkType_).shortValue());
            // The first ink color falls back to black; the second is read only by the two-color
            // ink types.
            int firstColor = DataUtil.createUIColorWithCSSColorString((String)strokeStyleDic.get(DataUtil.KEY.SS_INK_COLOR1), Color.BLACK);
            int secondColor;
            
            switch( inkType ){
            case PLAIN:
                ink = StrokeInk.strokeInkPlain(firstColor);
                break;
            case GRADIATION:
                secondColor = DataUtil.createUIColorWithCSSColorString((String)strokeStyleDic.get(DataUtil.KEY.SS_INK_COLOR2), Color.BLACK);
                ink = StrokeInk.strokeInkGradation(firstColor, secondColor);
                break;
            case CUBIC2SURFACE:
                secondColor = DataUtil.createUIColorWithCSSColorString((String)strokeStyleDic.get(DataUtil.KEY.SS_INK_COLOR2), Color.BLACK);
                ink = StrokeInk.strokeInkCubic2Surface(firstColor, secondColor);
                break;
            default:
                break;
            }
        }
        
        IFountainProperties fontainProp = null;
        // A FOUNTAIN style whose nested map is missing is built with null fountain properties.
        if( penType == StrokePenType.FOUNTAIN ) {
            Object fontainPropDic = strokeStyleDic.get(DataUtil.KEY.SS_FOUNTAIN_PROP);
            if( fontainPropDic != null ) {
                fontainProp = createFontainPropFromDic((Map<String,Object>)fontainPropDic);
            }
        }
        
        // Pen types outside these three produce a null style, which is then passed to the stroke
        // constructor.
        switch( penType ) {
        case STANDARD:
            strokeStyle = StrokeStyle.standartStyle(lineColor, lineWidthRatio, ink);
            break;
        case CALLIGRAPHY:
            strokeStyle = StrokeStyle.calligraphyStyle(calliPaintType, calliAngle, calliRate, lineColor, lineWidthRatio, ink);
            break;
        case FOUNTAIN:
            strokeStyle = StrokeStyle.fountainStyle(lineColor, lineWidthRatio, ink, fontainProp);
            break;
        default:
            break;
        }
        
        return strokeStyle;
    }
    
    /**
     * Arguments are passed in the constructor's order, matching the order createFountainPropDic
     * writes them; swapping two keys here swaps the values in the rebuilt pen.
     */
    private static IFountainProperties createFontainPropFromDic(Map<String, Object> dic) {
        return new FountainProperties(
                CmUtils.toDouble(dic.get(DataUtil.KEY.FP_TRANS)),
                CmUtils.toDouble(dic.get(DataUtil.KEY.FP_BeginStay)),
                CmUtils.toDouble(dic.get(DataUtil.KEY.FP_BeginStayRate)),
                CmUtils.toDouble(dic.get(DataUtil.KEY.FP_BeginStayDelta)),
                CmUtils.toDouble(dic.get(DataUtil.KEY.FP_BeginRun)),
                CmUtils.toDouble(dic.get(DataUtil.KEY.FP_BeginRunRate)),
                CmUtils.toDouble(dic.get(DataUtil.KEY.FP_BeginRunDelta)),
                CmUtils.toDouble(dic.get(DataUtil.KEY.FP_EndStay)),
                CmUtils.toDouble(dic.get(DataUtil.KEY.FP_EndStayRate)),
                CmUtils.toDouble(dic.get(DataUtil.KEY.FP_EndStayDelta)),
                CmUtils.toDouble(dic.get(DataUtil.KEY.FP_EndRun)),
                CmUtils.toDouble(dic.get(DataUtil.KEY.FP_EndRunRate)),
                CmUtils.toDouble(dic.get(DataUtil.KEY.FP_EndRunDelta)),
                CmUtils.toDouble(dic.get(DataUtil.KEY.FP_TailStay)),
                CmUtils.toDouble(dic.get(DataUtil.KEY.FP_TailStayRate)),
                CmUtils.toDouble(dic.get(DataUtil.KEY.FP_TailStayDelta)),
                CmUtils.toDouble(dic.get(DataUtil.KEY.FP_TailRun)),
                CmUtils.toDouble(dic.get(DataUtil.KEY.FP_TailRunRate)),
                CmUtils.toDouble(dic.get(DataUtil.KEY.FP_TailRunDelta)));
    }
    
    /**
     *  ストレージデータを StrokeAttributes にコンバート.
     *  @param  inStrokesAttr 変換元
     *  @return 変換後
     */
    public static StrokeAttributes createStrokeAttributesWithMMJEdRichTextWithStrokesPartStrokeAttributes(Map<String,Object> inStrokesAttr) {

        // Starts from an empty mutable attribute set and sets only the fields whose keys are
        // present, so missing keys leave the object's defaults in place.
        MutableStrokeAttributes outStrokesAttr = new MutableStrokeAttributes();

        // フォントサイズ
        Object fontSize = inStrokesAttr.get(DataUtil.KEY.FONT_SIZE);
        if( fontSize != null ) {
            outStrokesAttr.setFontSize(((Number)fontSize).floatValue());
        }
        
        // カラー
        Object colorStr = inStrokesAttr.get(DataUtil.KEY.COLOR);
        if( colorStr != null ) {
            // Text color falls back to black when the stored string is not a recognized color,
            // unlike background color below.
            int uiColor = DataUtil.createUIColorWithCSSColorString((String) colorStr, Color.BLACK);
            outStrokesAttr.setColor(new ColorComponent(uiColor));
        }
        
        // フォントウェイト
        Object fontWeight = inStrokesAttr.get(DataUtil.KEY.FONT_WEIGHT);
        if( fontWeight != null ) {
            // Font weight is stored as an integer and read through Number, so an integral value
            // stored as a double is accepted too.
            outStrokesAttr.setFontWeight(((Number)fontWeight).intValue());
        }
        
        // アンダーライン
        Object underline = inStrokesAttr.get(DataUtil.KEY.UNDERLINE);
        // Any non-zero number turns underline on; zero or a missing key leaves it unset, and the
        // writer only ever stores 1.
        if( underline != null && ((Number)underline).intValue() != 0 ) {
            outStrokesAttr.setUnderline(true);
        }
        
        // 取り消し線
        Object linethrough = inStrokesAttr.get(DataUtil.KEY.LINE_THROUGH);
        if( linethrough != null && ((Number)linethrough).intValue() != 0 ) {
            outStrokesAttr.setStrikeout(true);
        }
        
        // 背景カラー
        Object backgroundColorStr = inStrokesAttr.get(DataUtil.KEY.BACKGROUND_COLOR);
        if( backgroundColorStr != null ) {
            // The single-argument variant returns null for an unreadable string, so a bad
            // background color is dropped instead of becoming black.
            Integer uiColor = DataUtil.createUIColorWithCSSColorString((String) backgroundColorStr);
            if( uiColor != null ) {
                outStrokesAttr.setBackgroundColor(new ColorComponent(uiColor));
            }
        }
        
        return outStrokesAttr;
    }
        
    /**
     * Builds the map that makeHandwriteStrokesArray reads back: bounds, top and base lines, and
     * one map per stroke in index order.
     */
    public static Map<String, Object> createMMJEdRichTextHandwriteStrokes(IHandwriteStrokes strokes) {
        // 手書きストロークテキスト部の格納
        Map<String,Object> mmjEdRicthTextHandwriteStrokes = new HashMap<String,Object>();

        // 境界値の保存
        List<Object> boundsArray = new ArrayList<Object>(4);
        // Bounds are written as [left, top, width, height], for example RectF(10, 20, 110, 70)
        // gives [10, 20, 100, 50].
        RectF bounds = strokes.getBounds();
        boundsArray.add(bounds.left);
        boundsArray.add(bounds.top);
        boundsArray.add(bounds.width());
        boundsArray.add(bounds.height());
        mmjEdRicthTextHandwriteStrokes.put(DataUtil.KEY.M_BOUNDS, boundsArray);
        
        mmjEdRicthTextHandwriteStrokes.put(DataUtil.KEY.M_Y_BASE_LINE, strokes.getBaseLine());
        mmjEdRicthTextHandwriteStrokes.put(DataUtil.KEY.M_Y_TOP_LINE, strokes.getTopLine());
        // Written as a fixed value that makeHandwriteStrokesArray does not read.
        mmjEdRicthTextHandwriteStrokes.put(DataUtil.KEY.M_GRANULARITY_TYPE, 0x40);
        
        // 配下の手書きストローク配列の処理
        List<Object> mmjEdRichTextHandwriteStrokeArray = new ArrayList<Object>(strokes.getCountOfStroke());
        // Strokes are written in index order, which is the order in which the reader adds them
        // back.
        for( int ni = 0; ni < strokes.getCountOfStroke(); ni++) {
            IHandwriteStroke stroke = strokes.getStrokeAt(ni);
            mmjEdRichTextHandwriteStrokeArray.add(createMMJEdRichTextHandwriteStroke(stroke));
        }
        mmjEdRicthTextHandwriteStrokes.put(DataUtil.KEY.M_HANDWRITE_STROKE, mmjEdRichTextHandwriteStrokeArray);
        
        return mmjEdRicthTextHandwriteStrokes;
    }
    
    /**
     * Builds the per-stroke map read by createMMJHandwriteStrokeWithMMJEdRichTextHandwriteStroke;
     * positions and style are always written, attributes only when there are points.
     */
    private static Map<String, Object> createMMJEdRichTextHandwriteStroke(IHandwriteStroke stroke) {
        Map<String, Object> mmjEdRichTextHandwriteStroke = new HashMap<String,Object>();

        // ハンドライトストロークの位置ベクトル
        String encodedPositions = StrokeUtil.encodeToStringFromPoints(stroke.getPoints());
        mmjEdRichTextHandwriteStroke.put(DataUtil.KEY.M_POSITIONS_STR, encodedPositions);

        // ハンドライトストロークのスタイルは辞書表現にします
        Map<String, Object> strokeStyleDic = createStrokeStyleDictionary(stroke.getStyle());
        mmjEdRichTextHandwriteStroke.put(DataUtil.KEY.M_STROKESTYLE, strokeStyleDic);
        
        // 線全体の領域情報
        // 領域情報は [left, top, width, height] の配列で持ちます.
        List<Object> boundsArray = new ArrayList<Object>(4);
        // Per-stroke bounds are stored for completeness; the per-stroke reader does not look them
        // up.
        RectF bounds = stroke.getBounds();
        boundsArray.add(bounds.left);
        boundsArray.add(bounds.top);
        boundsArray.add(bounds.width());
        boundsArray.add(bounds.height());
        mmjEdRichTextHandwriteStroke.put(DataUtil.KEY.M_BOUNDS, boundsArray);
        
        int granularityType = 0x40;
        mmjEdRichTextHandwriteStroke.put(DataUtil.KEY.M_GRANULARITY_TYPE, granularityType);
        
        // getSegmentAttr must not return null here because its size is taken directly; an empty
        // segment list writes no key.
        if( stroke.getPoints().size() > 0 &&
                stroke.getSegmentAttr().size() > 0 ) {
            String encodedSegmentAttr = encodeToHexidecimal(stroke.getSegmentAttr());
            if( encodedSegmentAttr != null ) {
                mmjEdRichTextHandwriteStroke.put(DataUtil.KEY.M_SEGMENT_ATTR, encodedSegmentAttr);
            }
        }

        // ハンドライトストロークのデルタ
        mmjEdRichTextHandwriteStroke.put(DataUtil.KEY.M_DELTA, stroke.getDelta());

        // ハンドライトストロークの点属性群
        if( stroke.getPoints().size() > 0 ) {
            // A null pen attribute list encodes to null, and the key is then left out.
            String encodedPenAttr = encodeToHexidecimal(stroke.getPenAttr());
            if( encodedPenAttr != null ) {
                mmjEdRichTextHandwriteStroke.put(DataUtil.KEY.M_PEN_ATTR, encodedPenAttr);
            }
        }
        
        return mmjEdRichTextHandwriteStroke;
    }
    
    /**
     * Inverse of createStrokeStyleFromDictionary; keys are written only for the pen types whose
     * reader branch looks them up.
     */
    private static Map<String,Object> createStrokeStyleDictionary(IStrokeStyle strokeStyle) {
        Map<String,Object> strokeStyleDic = new HashMap<String,Object>();

        StrokePenType penType = strokeStyle.getPenType();
        // Stored as the pen type's 16-bit value, which StrokePenType.valueOf turns back into the
        // enum.
        strokeStyleDic.put(DataUtil.KEY.SS_PENTYPE,penType.getInt16Value());
        
        if( penType == StrokePenType.STANDARD || penType == StrokePenType.CALLIGRAPHY || penType == StrokePenType.FOUNTAIN ){
            // Written in rgba form so the line color's alpha survives; the reader handles this
            // form through createUIColorFromCSSRgbaColorString.
            strokeStyleDic.put(DataUtil.KEY.SS_LINECOLOR, createCSSRgbaColorStringFromUIColor(strokeStyle.getLineColor()) );
        }
        
        if( penType == StrokePenType.STANDARD || penType == StrokePenType.CALLIGRAPHY || penType == StrokePenType.FOUNTAIN ){
            strokeStyleDic.put(DataUtil.KEY.SS_LINEWIDTH, strokeStyle.getLineWidthRatio());
        }

        // The paint type is stored as its 16-bit value, like the pen type.
        if( penType == StrokePenType.CALLIGRAPHY ){
            strokeStyleDic.put(DataUtil.KEY.SS_CALLI_ANGLE, strokeStyle.getCalliAngle());
            strokeStyleDic.put(DataUtil.KEY.SS_CALLI_RATE, strokeStyle.getCalliRate());
            strokeStyleDic.put(DataUtil.KEY.SS_CALLI_PAINTTYPE, strokeStyle.getCalliPaintType().getInt16Value());
        }
        
        // A null ink writes no ink keys, which the reader turns back into a null ink.
        if( strokeStyle.getInk() != null ) {
            StrokeInkType inkType = strokeStyle.getInk().getType();
            strokeStyleDic.put(DataUtil.KEY.SS_INK_INKTYPE,inkType.getInt16Value());
            
            switch ( inkType ) {
            case PLAIN:
                strokeStyleDic.put(DataUtil.KEY.SS_INK_COLOR1, createCSSRgbaColorStringFromUIColor(strokeStyle.getInk().getColor()));
                break;
            case GRADIATION:
                strokeStyleDic.put(DataUtil.KEY.SS_INK_COLOR1, createCSSRgbaColorStringFromUIColor(strokeStyle.getInk().getGradationStartColor()));
                strokeStyleDic.put(DataUtil.KEY.SS_INK_COLOR2, createCSSRgbaColorStringFromUIColor(strokeStyle.getInk().getGradationEndColor()));
                break;
            case CUBIC2SURFACE:
                strokeStyleDic.put(DataUtil.KEY.SS_INK_COLOR1, createCSSRgbaColorStringFromUIColor(strokeStyle.getInk().getCubic2SurfaceMainColor()));
                strokeStyleDic.put(DataUtil.KEY.SS_INK_COLOR2, createCSSRgbaColorStringFromUIColor(strokeStyle.getInk().getCubic2SurfaceSubColor()));
                break;
            default:
                break;
            }
        }
        
        // The fountain map is written only when the pen is FOUNTAIN and its properties are
        // non-null.
        if( penType == StrokePenType.FOUNTAIN && strokeStyle.getFountainProperties() != null ) {
            strokeStyleDic.put(DataUtil.KEY.SS_FOUNTAIN_PROP,createFountainPropDic(strokeStyle.getFountainProperties()));
        }

        return strokeStyleDic;
    }
    
    /**
     * Writes all 19 fountain values under the FP_ keys, which createFontainPropFromDic reads back
     * in constructor order.
     */
    private static Map<String, Object> createFountainPropDic(IFountainProperties prop) {
        Map<String,Object> ret = new HashMap<String,Object>();
        
        ret.put(DataUtil.KEY.FP_TRANS,prop.getTrans());
        ret.put(DataUtil.KEY.FP_BeginStay,prop.getBeginStay());
        ret.put(DataUtil.KEY.FP_BeginStayRate,prop.getBeginStayRate());
        ret.put(DataUtil.KEY.FP_BeginStayDelta,prop.getBeginStayDelta());
        ret.put(DataUtil.KEY.FP_BeginRun,prop.getBeginRun());
        ret.put(DataUtil.KEY.FP_BeginRunRate,prop.getBeginRunRate());
        ret.put(DataUtil.KEY.FP_BeginRunDelta,prop.getBeginRunDelta());

        ret.put(DataUtil.KEY.FP_EndStay,prop.getEndStay());
        ret.put(DataUtil.KEY.FP_EndStayRate,prop.getEndStayRate());
        ret.put(DataUtil.KEY.FP_EndStayDelta,prop.getEndStayDelta());
        ret.put(DataUtil.KEY.FP_EndRun,prop.getEndRun());
        ret.put(DataUtil.KEY.FP_EndRunRate,prop.getEndRunRate());
        ret.put(DataUtil.KEY.FP_EndRunDelta,prop.getEndRunDelta());
        
        ret.put(DataUtil.KEY.FP_TailStay,prop.getTailStay());
        ret.put(DataUtil.KEY.FP_TailStayRate,prop.getTailStayRate());
        ret.put(DataUtil.KEY.FP_TailStayDelta,prop.getTailStayDelta());
        ret.put(DataUtil.KEY.FP_TailRun,prop.getTailRun());
        ret.put(DataUtil.KEY.FP_TailRunRate,prop.getTailRunRate());
        ret.put(DataUtil.KEY.FP_TailRunDelta,prop.getTailRunDelta());
        
        return ret;
    }

    /**
     * StrokeAttributes をストレージフォーマットに変換する。
     */
    public static Map<String,Object> createMMJEdRichTextWithStrokesPartStrokeAttributesItem(StrokeAttributes inAttr) {
        
        // Only attributes flagged as in use are written, so a read-back MutableStrokeAttributes
        // sets exactly those fields.
        Map<String, Object> outAttr = new HashMap<String,Object>();
        
        if( inAttr.isUseFontSize() ) {
            outAttr.put(KEY.FONT_SIZE, inAttr.getFontSize());
        }
        
        if( inAttr.isUseColor() ) {
            // Colors use the rgba form, keeping alpha, and both color readers accept it.
            outAttr.put(KEY.COLOR, createCSSRgbaColorStringFromUIColor(inAttr.getColor().getUIColor()));
        }
        
        if( inAttr.isUseFontWeight() ) {
            outAttr.put(KEY.FONT_WEIGHT, inAttr.getFontWeight());
        }
        
        if( inAttr.isUnderline() ) {
            // Underline and strike-through are written only when on, as the number 1; off is
            // stored by leaving the key out.
            outAttr.put(KEY.UNDERLINE, 1);
        }
        
        if( inAttr.isStrikeout() ) {
            outAttr.put(KEY.LINE_THROUGH, 1);
        }
        
        if( inAttr.isUseBackgroundColor() ) {
            outAttr.put(KEY.BACKGROUND_COLOR, createCSSRgbaColorStringFromUIColor(inAttr.getBackgroundColor().getUIColor()));
        }
        
        return outAttr;
    }
    
    
    /**
     * Returns null for a null list and an empty string for an empty list; each byte becomes two
     * lowercase hex digits.
     */
    private static String encodeToHexidecimal(List<Byte> data) {
        String ret = null;
        if( data != null ) {
            int dataLength = data.size();
            StringBuilder str = new StringBuilder(dataLength * 2);
            Iterator<Byte> it = data.iterator();
            while( it.hasNext() ) {
                Byte item = it.next();
                // A Byte formats as its unsigned two-digit value, so the bytes 1 and -1 give
                // "01ff".
                str.append(String.format("%02x",item));
            }
            ret = str.toString();
        }
        return ret;
    }
    
    /**
     * Inverse of encodeToHexidecimal; srcStr must not be null because its length is read directly.
     */
    private static List<Byte> decodeFromHexidecimal(String srcStr) {
        List<Byte> ret = new ArrayList<Byte>(srcStr.length()/2);
        
        // Reads two digits at a time while a full pair remains, so a trailing odd digit is
        // ignored: "abc" gives one byte. "ff" parses to 255, which byteValue turns into -1.
        for( int ni = 0; ni + 1 < srcStr.length(); ni += 2 ) {
            Integer value = Integer.parseInt(srcStr.substring(ni, ni + 2), 16);
            ret.add(value.byteValue());
        }
        
        return ret;
    }
    
    /**
     * Stored names of the ruled-line styles, one per RuledLineStyle value, paired by the two
     * methods below.
     */
    private static final String VALUE_RULEDLINE_STYLE_NONE = "none";
    private static final String VALUE_RULEDLINE_STYLE_L10 = "line10";
    private static final String VALUE_RULEDLINE_STYLE_L11 = "line11";
    private static final String VALUE_RULEDLINE_STYLE_L12 = "line12";
    private static final String VALUE_RULEDLINE_STYLE_L13 = "line13";
    private static final String VALUE_RULEDLINE_STYLE_L14 = "line14";
    private static final String VALUE_RULEDLINE_STYLE_L15 = "line15";
    private static final String VALUE_RULEDLINE_STYLE_L16 = "line16";
    private static final String VALUE_RULEDLINE_STYLE_L17 = "line17";
    private static final String VALUE_RULEDLINE_STYLE_L20 = "line20";
    private static final String VALUE_RULEDLINE_STYLE_L22 = "line22";
    
    public static String createRuledLineStyleString(RuledLineStyle ruledLineStyle) {
        // Starts at "none", so a value with no case of its own is stored as "none".
        String stringKey = VALUE_RULEDLINE_STYLE_NONE;
        switch (ruledLineStyle) {
        case None:
            stringKey = VALUE_RULEDLINE_STYLE_NONE;
            break;
        case L10:
            stringKey = VALUE_RULEDLINE_STYLE_L10;
            break;
        case L11:
            stringKey = VALUE_RULEDLINE_STYLE_L11;
            break;
        case L12:
            stringKey = VALUE_RULEDLINE_STYLE_L12;
            break;
        case L13:
            stringKey = VALUE_RULEDLINE_STYLE_L13;
            break;
        case L14:
            stringKey = VALUE_RULEDLINE_STYLE_L14;
            break;
        case L15:
            stringKey = VALUE_RULEDLINE_STYLE_L15;
            break;
        case L16:
            stringKey = VALUE_RULEDLINE_STYLE_L16;
            break;
        case L17:
            stringKey = VALUE_RULEDLINE_STYLE_L17;
            break;
        case L20:
            stringKey = VALUE_RULEDLINE_STYLE_L20;
            break;
        case L22:
            stringKey = VALUE_RULEDLINE_STYLE_L22;
            break;
        default:
            break;
        }
        return stringKey;
    }

    /**
     * stringKey is dereferenced directly, so it must be non-null; any string not listed gives
     * None.
     */
    public static RuledLineStyle createRuledLineStyleFromString(String stringKey) {
        RuledLineStyle ret = RuledLineStyle.None;
        if (stringKey.equals(VALUE_RULEDLINE_STYLE_L10)) {
            ret = RuledLineStyle.L10;
        } else if (stringKey.equals(VALUE_RULEDLINE_STYLE_L11)) {
            ret = RuledLineStyle.L11;
        } else if (stringKey.equals(VALUE_RULEDLINE_STYLE_L12)) {
            ret = RuledLineStyle.L12;
        } else if (stringKey.equals(VALUE_RULEDLINE_STYLE_L13)) {
            ret = RuledLineStyle.L13;
        } else if (stringKey.equals(VALUE_RULEDLINE_STYLE_L14)) {
            ret = RuledLineStyle.L14;
        } else if (stringKey.equals(VALUE_RULEDLINE_STYLE_L15)) {
            ret = RuledLineStyle.L15;
        } else if (stringKey.equals(VALUE_RULEDLINE_STYLE_L16)) {
            ret = RuledLineStyle.L16;
        } else if (stringKey.equals(VALUE_RULEDLINE_STYLE_L17)) {
            ret = RuledLineStyle.L17;
        } else if (stringKey.equals(VALUE_RULEDLINE_STYLE_L20)) {
            ret = RuledLineStyle.L20;
        } else if (stringKey.equals(VALUE_RULEDLINE_STYLE_L22)) {
            ret = RuledLineStyle.L22;
        }
        return ret;
    }

    /** テキストユニットボーダー線スタイル */
    private static final String VALUE_UNIT_BORDER_STYLE_NONE = "none";
    /**
     * Stored names of the unit border styles, paired one-to-one with UnitBorderStyle by the two
     * methods below.
     */
    private static final String VALUE_UNIT_BORDER_STYLE_1 = "unitBorder1";
    private static final String VALUE_UNIT_BORDER_STYLE_2 = "unitBorder2";
    private static final String VALUE_UNIT_BORDER_STYLE_3 = "unitBorder3";
    private static final String VALUE_UNIT_BORDER_STYLE_4 = "unitBorder4";
    private static final String VALUE_UNIT_BORDER_STYLE_5 = "unitBorder5";
    private static final String VALUE_UNIT_BORDER_STYLE_6 = "unitBorder6";
    private static final String VALUE_UNIT_BORDER_STYLE_7 = "unitBorder7";
    
    public static String createTextUnitBorderStyleString(UnitBorderStyle borderStyle) {
        // Any style without its own case keeps the initial "none".
        String styleString = VALUE_UNIT_BORDER_STYLE_NONE;
        switch (borderStyle) {
        case None:
            styleString = VALUE_UNIT_BORDER_STYLE_NONE;
            break;
        case Style1:
            styleString = VALUE_UNIT_BORDER_STYLE_1;
            break;
        case Style2:
            styleString = VALUE_UNIT_BORDER_STYLE_2;
            break;
        case Style3:
            styleString = VALUE_UNIT_BORDER_STYLE_3;
            break;
        case Style4:
            styleString = VALUE_UNIT_BORDER_STYLE_4;
            break;
        case Style5:
            styleString = VALUE_UNIT_BORDER_STYLE_5;
            break;
        case Style6:
            styleString = VALUE_UNIT_BORDER_STYLE_6;
            break;
        case Style7:
            styleString = VALUE_UNIT_BORDER_STYLE_7;
            break;
        default:
            break;
        }
        return styleString;
    }

    /**
     * A null or unrecognized string gives None, and so does "none" itself, since it is never
     * compared.
     */
    public static UnitBorderStyle createBorderStyleFromString(String unitBorderStyleString) {
        UnitBorderStyle borderStyle = UnitBorderStyle.None;
        if (unitBorderStyleString != null) {
            if (unitBorderStyleString.equals(VALUE_UNIT_BORDER_STYLE_1)) {
                borderStyle = UnitBorderStyle.Style1;
            } else if (unitBorderStyleString.equals(VALUE_UNIT_BORDER_STYLE_2)) {
                borderStyle = UnitBorderStyle.Style2;
            } else if (unitBorderStyleString.equals(VALUE_UNIT_BORDER_STYLE_3)) {
                borderStyle = UnitBorderStyle.Style3;
            } else if (unitBorderStyleString.equals(VALUE_UNIT_BORDER_STYLE_4)) {
                borderStyle = UnitBorderStyle.Style4;
            } else if (unitBorderStyleString.equals(VALUE_UNIT_BORDER_STYLE_5)) {
                borderStyle = UnitBorderStyle.Style5;
            } else if (unitBorderStyleString.equals(VALUE_UNIT_BORDER_STYLE_6)) {
                borderStyle = UnitBorderStyle.Style6;
            } else if (unitBorderStyleString.equals(VALUE_UNIT_BORDER_STYLE_7)) {
                borderStyle = UnitBorderStyle.Style7;
            }
        }
        return borderStyle;
    }
}
