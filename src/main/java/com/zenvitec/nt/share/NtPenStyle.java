/*
 * Holds one pen's drawing settings: line, ink, fountain-pen stroke shaping, fill and arrow. The
 * value -1.0f or null marks a field as unset, and the is* methods test for that marker. Values
 * come from a string-keyed map through setPropertiesFrom, from another instance through the copy
 * constructor, or from an Android Parcel through CREATOR. writeToParcel and the private Parcel
 * constructor must handle the same fields in the same order. Line and ink colors are linked:
 * setInkColors copies the first ink color into lineColor, and a lineColor map entry replaces
 * inkColors with a one-element list. equals splits its comparison across three methods, and
 * hashCode uses four of the compared fields.
 */
package com.zenvitec.nt.share;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>ペンの設定レコードクラス。</p>
 * <p>ペンの線種や属性を保持します。</p>
 *
 */
public class NtPenStyle implements Parcelable {

    /**
     * ペンスタイルレコードクラスの、Parcelable用クリエータ
     */
    public static final Parcelable.Creator<NtPenStyle> CREATOR = new Parcelable.Creator<NtPenStyle>() {
        // Called when a style is unparcelled; it hands the stream to the private Parcel
        // constructor, which expects exactly what writeToParcel wrote.
        public NtPenStyle createFromParcel(Parcel in) {
            return new NtPenStyle(in);
        }
        public NtPenStyle[] newArray(int size) {
            // Only allocates the array; every element starts as null.
            return new NtPenStyle[size];
        }
    };

    /**
     * ペンの種類識別子。
     * 「fountainpen」の場合は万年筆固有属性もParcelに書き込まれます。
     */
    public String type = null;

    /**
     * 線の不透明度(0.0-1.0)
     */
    public float lineAlpha = -1.0f;

    /**
     * 線の色(0xAARRGGBB形式)
     */
    private Integer lineColor = null;

    /**
     * 破線パターンの配列(px単位)
     */
    public List<Float> lineDash = new ArrayList<Float>();

    /**
     * 線の太さ
     */
    public float lineWidth = -1.0f;

    /**
     * 角度(ペンと画面のなす角)
     */
    public float penAngle = -1.0f;

    /**
     * 筆圧の補正値
     */
    public float penRate = -1.0f;

    /**
     * ペンのID
     */
    public String penId = null;

    /**
     * インクのID
     */
    public String inkId = null;

    /**
     * インクの種類識別子
     */
    public String inkType = null;

    /**
     * インクの色設定
     */
    private List<Integer> inkColors = null;

    /**
     * 万年筆：線のかすれ具合(0.0 - 1.0)
     */
    public float trans = -1.0f;

    /**
     * 万年筆：始点の保留距離(px単位)
     */
    public float beginStay = -1.0f;

    /**
     * 万年筆：始点の保留筆圧増分距離比(0.0 - 1.0)
     */
    public float beginStayRate = -1.0f;

    /**
     * 万年筆：始点の保留筆圧増分
     */
    public float beginStayDelta = -1.0f;

    /**
     * 万年筆：始点の躍筆距離(px単位)
     */
    public float beginRun = -1.0f;

    /**
     * 万年筆：始点の躍筆筆圧増分距離比(0.0 - 1.0)
     */
    public float beginRunRate = -1.0f;

    /**
     * 万年筆：始点の躍筆筆圧増分
     */
    public float beginRunDelta = -1.0f;

    /**
     * 万年筆：終点の保留距離(px単位)
     */
    public float endStay = -1.0f;

    /**
     * 万年筆：終点の保留筆圧増分距離比(0.0 - 1.0)
     */
    public float endStayRate = -1.0f;

    /**
     * 万年筆：終点の保留筆圧増分
     */
    public float endStayDelta = -1.0f;

    /**
     * 万年筆：終点の躍筆距離(px単位)
     */
    public float endRun = -1.0f;

    /**
     * 万年筆：終点の躍筆筆圧増分距離比(0.0 - 1.0)
     */
    public float endRunRate = -1.0f;

    /**
     * 万年筆：終点の躍筆筆圧増分
     */
    public float endRunDelta = -1.0f;

    /**
     * 万年筆：末尾の保留距離(px単位)
     */
    public float tailStay = -1.0f;

    /**
     * 万年筆：末尾の保留筆圧増分距離比(0.0 - 1.0)
     */
    public float tailStayRate = -1.0f;

    /**
     * 万年筆：末尾の保留筆圧増分
     */
    public float tailStayDelta = -1.0f;

    /**
     * 万年筆：末尾の躍筆距離(px単位)
     */
    public float tailRun = -1.0f;

    /**
     * 万年筆：末尾の躍筆筆圧増分距離比(0.0 - 1.0)
     */
    public float tailRunRate = -1.0f;

    /**
     * 万年筆：末尾の躍筆筆圧増分
     */
    public float tailRunDelta = -1.0f;

    /**
     * 閉曲線に対する塗りつぶし設定
     */
    public boolean hasFill = false;

    /**
     * 領域の塗りつぶし方識別子
     */
    public String fillType = null;

    /**
     * 色の配列( 0xAARRGGBB)
     */
    public List<Integer> fillColors = null;

    /**
     * 塗りの不透明度[0.0-1.0]
     */
    public float fillAlpha;

    /**
     * ラインエンドに対する矢印設定
     */
    public boolean hasArrow = false;

    /**
     * ラインエンドの矢印形状の名前識別子
     */
    public String arrowType = null;

    /**
     * 矢印形状のバリエーション名の識別子
     */
    public String arrowKinds = null;


    /**
     * デフォルトコンストラクタ。
     */
    public NtPenStyle() {
        // fillAlpha has no field initializer, so its -1.0f unset marker is set here. A constructor
        // that does not assign it leaves the Java default 0.0f, which isFillAlpha reports as set.
        this.fillAlpha = -1.0f;
    }

    /**
     * コピーコンストラクタ。<br>
     * 引数からコピーを生成するときは、このコンストラクタを使用してください。<br>
     * メンバに保持するリストは新規に作成されるので、それぞれ独立した状態になります。
     * @param src コピー元のペンスタイルレコード
     */
    public NtPenStyle(NtPenStyle src) {
        // Strings and the boxed lineColor are immutable, so sharing their references is enough;
        // only the lists need new instances.
        this.type = src.type;
        this.lineAlpha = src.lineAlpha;
        this.lineColor = src.lineColor;
        // A new list keeps later edits to either dash list from reaching the other. A null list
        // stays null rather than becoming empty, so isLineDash and equals see the same state as in
        // the source.
        this.lineDash = src.lineDash == null ? null : new ArrayList<Float>(src.lineDash);
        this.lineWidth = src.lineWidth;
        this.penAngle = src.penAngle;
        this.penRate = src.penRate;
        this.penId = src.penId;
        this.inkId = src.inkId;
        this.inkType = src.inkType;
        // lineColor was assigned directly above, not through setInkColors, so the copy keeps the
        // source's line color even when it differs from the first ink color.
        this.inkColors = src.inkColors == null ? null : new ArrayList<Integer>(src.inkColors);
        this.trans = src.trans;
        this.beginStay = src.beginStay;
        this.beginStayRate = src.beginStayRate;
        this.beginStayDelta = src.beginStayDelta;
        this.beginRun = src.beginRun;
        this.beginRunRate = src.beginRunRate;
        this.beginRunDelta = src.beginRunDelta;
        this.endStay = src.endStay;
        this.endStayRate = src.endStayRate;
        this.endStayDelta = src.endStayDelta;
        this.endRun = src.endRun;
        this.endRunRate = src.endRunRate;
        this.endRunDelta = src.endRunDelta;
        this.tailStay = src.tailStay;
        this.tailStayRate = src.tailStayRate;
        this.tailStayDelta = src.tailStayDelta;
        this.tailRun = src.tailRun;
        this.tailRunRate = src.tailRunRate;
        this.tailRunDelta = src.tailRunDelta;

        // Fill and arrow settings are copied here, although writeToParcel does not carry them.
        this.hasFill = src.hasFill;
        this.fillType = src.fillType;
        // Same rule as the dash list: an independent copy when present, null when absent.
        this.fillColors = src.fillColors != null ? new ArrayList<Integer>(src.fillColors) : null;
        this.fillAlpha = src.fillAlpha;

        this.hasArrow = src.hasArrow;
        this.arrowType = src.arrowType;
        this.arrowKinds = src.arrowKinds;
    }

    /**
     * The accessors read and write fields with no range checks. Most fields are also public, so
     * direct assignment has the same effect. Only lineColor and inkColors are private, and
     * setInkColors is the one setter with a side effect.
     */
    public String getType() {
        return type;
    }
    public void setType(String value) {
        this.type = value;
    }

    public float getLineAlpha() {
        return lineAlpha;
    }
    public void setLineAlpha(float value) {
        this.lineAlpha = value;
    }

    public int getLineColor() {
        // An unset color reads as opaque black, 0xFF000000. isLineColor tells a stored black apart
        // from this default.
        return lineColor != null ? lineColor : Color.argb(0xff, 0, 0, 0);
    }
    public void setLineColor(int value) {
        this.lineColor = value;
    }


    public List<Float> getLineDash() {
        return lineDash;
    }
    public void setLineDash(List<Float> value) {
        // Stores the caller's list itself, so later changes made by the caller show through. A
        // null or empty list changes what isLineDash reports.
        this.lineDash = value;
    }

    public float getLineWidth() {
        return lineWidth;
    }
    public void setLineWidth(float value) {
        this.lineWidth = value;
    }

    public float getPenAngle() {
        return penAngle;
    }
    public void setPenAngle(float value) {
        this.penAngle = value;
    }

    public float getPenRate() {
        return penRate;
    }
    public void setPenRate(float value) {
        this.penRate = value;
    }

    public String getPenId() {
        return penId;
    }
    public void setPenId(String value) {
        this.penId = value;
    }

    public String getInkId() {
        return inkId;
    }
    public void setInkId(String value) {
        this.inkId = value;
    }

    public String getInkType() {
        return inkType;
    }
    public void setInkType(String value) {
        this.inkType = value;
    }

    public List<Integer> getInkColors() {
        return inkColors;
    }
    public void setInkColors(List<Integer> value) {
        this.inkColors = value;
        // The first ink color becomes the line color, so a non-null list must have at least one
        // element; get(0) on an empty list throws IndexOutOfBoundsException. Null clears both
        // fields. Example: [0xFF0000FF, 0xFFFF0000] sets lineColor to 0xFF0000FF.
        this.lineColor = this.inkColors != null ? this.inkColors.get(0) : null;
    }

    public float getTrans() {
        return trans;
    }
    public void setTrans(float value) {
        this.trans = value;
    }

    public float getBeginStay() {
        return beginStay;
    }
    public void setBeginStay(float value) {
        this.beginStay = value;
    }

    public float getBeginStayRate() {
        return beginStayRate;
    }
    public void setBeginStayRate(float value) {
        this.beginStayRate = value;
    }

    public float getBeginStayDelta() {
        return beginStayDelta;
    }
    public void setBeginStayDelta(float value) {
        this.beginStayDelta = value;
    }

    public float getBeginRun() {
        return beginRun;
    }
    public void setBeginRun(float value) {
        this.beginRun = value;
    }

    public float getBeginRunRate() {
        return beginRunRate;
    }
    public void setBeginRunRate(float value) {
        this.beginRunRate = value;
    }

    public float getBeginRunDelta() {
        return beginRunDelta;
    }
    public void setBeginRunDelta(float value) {
        this.beginRunDelta = value;
    }

    public float getEndStay() {
        return endStay;
    }
    public void setEndStay(float value) {
        this.endStay = value;
    }

    public float getEndStayRate() {
        return endStayRate;
    }
    public void setEndStayRate(float value) {
        this.endStayRate = value;
    }

    public float getEndStayDelta() {
        return endStayDelta;
    }
    public void setEndStayDelta(float value) {
        this.endStayDelta = value;
    }

    public float getEndRun() {
        return endRun;
    }
    public void setEndRun(float value) {
        this.endRun = value;
    }

    public float getEndRunRate() {
        return endRunRate;
    }
    public void setEndRunRate(float value) {
        this.endRunRate = value;
    }

    public float getEndRunDelta() {
        return endRunDelta;
    }
    public void setEndRunDelta(float value) {
        this.endRunDelta = value;
    }

    public float getTailStay() {
        return tailStay;
    }
    public void setTailStay(float value) {
        this.tailStay = value;
    }

    public float getTailStayRate() {
        return tailStayRate;
    }
    public void setTailStayRate(float value) {
        this.tailStayRate = value;
    }

    public float getTailStayDelta() {
        return tailStayDelta;
    }
    public void setTailStayDelta(float value) {
        this.tailStayDelta = value;
    }

    public float getTailRun() {
        return tailRun;
    }
    public void setTailRun(float value) {
        this.tailRun = value;
    }

    public float getTailRunRate() {
        return tailRunRate;
    }
    public void setTailRunRate(float value) {
        this.tailRunRate = value;
    }

    public float getTailRunDelta() {
        return tailRunDelta;
    }
    public void setTailRunDelta(float value) {
        this.tailRunDelta = value;
    }

    public boolean getHasFill() {
        return hasFill;
    }
    public void setHasFill(boolean value) {
        this.hasFill = value;
    }

    public String getFillType() {
        return fillType;
    }
    public void setFillType(String value) {
        this.fillType = value;
    }

    public List<Integer> getFillColors() {
        return fillColors;
    }
    public void setFillColors(List<Integer> value) {
        // Stores the caller's list reference without copying it.
        this.fillColors = value;
    }

    public float getFillAlpha() {
        return fillAlpha;
    }
    public void setFillAlpha(float value) {
        this.fillAlpha = value;
    }

    public boolean getHasArrow() {
        return hasArrow;
    }
    public void setHasArrow(boolean value) {
        this.hasArrow = value;
    }

    public String getArrowType() {
        return arrowType;
    }
    public void setArrowType(String value) {
        this.arrowType = value;
    }

    public String getArrowKinds() {
        return arrowKinds;
    }
    public void setArrowKinds(String value) {
        this.arrowKinds = value;
    }


    /**
     * Each is* method reports whether a field holds a value rather than its unset marker; none of
     * them changes state.
     */
    public boolean isType() {
        return this.type != null;
    }

    public boolean isLineAlpha() {
        // Any negative alpha counts as unset here, not only -1.0f: -0.5f gives false. Width, angle
        // and rate follow the same rule.
        return lineAlpha >= 0.0f;
    }

    public boolean isLineColor() {
        return lineColor != null;
    }

    public boolean isLineDash() {
        // True when the list is null or has entries. Only an empty list gives false, and that is
        // the state of a new instance.
        return lineDash == null || lineDash.size() > 0;
    }

    public boolean isLineWidth() {
        return lineWidth >= 0.0f;
    }

    public boolean isPenAngle() {
        return penAngle >= 0.0f;
    }

    public boolean isPenRate() {
        return penRate >= 0.0f;
    }

    public boolean isPenId() {
        return this.penId != null;
    }

    public boolean isInkId() {
        return this.inkId != null;
    }

    public boolean isInkType() {
        return this.inkType != null;
    }

    public boolean isInkColors() {
        return this.inkColors != null;
    }

    public boolean isTrans() {
        // The fountain-pen checks compare against exactly -1.0f, so another negative value such as
        // -2.0f counts as set, unlike in isLineAlpha.
        return trans != -1.0f;
    }

    public boolean isBeginStay() {
        return beginStay != -1.0f;
    }

    public boolean isBeginStayRate() {
        return beginStayRate != -1.0f;
    }

    public boolean isBeginStayDelta() {
        return beginStayDelta != -1.0f;
    }

    public boolean isBeginRun() {
        return beginRun != -1.0f;
    }

    public boolean isBeginRunRate() {
        return beginRunRate != -1.0f;
    }

    public boolean isBeginRunDelta() {
        return beginRunDelta != -1.0f;
    }

    public boolean isEndStay() {
        return endStay != -1.0f;
    }

    public boolean isEndStayRate() {
        return endStayRate != -1.0f;
    }

    public boolean isEndStayDelta() {
        return endStayDelta != -1.0f;
    }

    public boolean isEndRun() {
        return endRun != -1.0f;
    }

    public boolean isEndRunRate() {
        return endRunRate != -1.0f;
    }

    public boolean isEndRunDelta() {
        return endRunDelta != -1.0f;
    }

    public boolean isTailStay() {
        return tailStay != -1.0f;
    }

    public boolean isTailStayRate() {
        return tailStayRate != -1.0f;
    }

    public boolean isTailStayDelta() {
        return tailStayDelta != -1.0f;
    }

    public boolean isTailRun() {
        return tailRun != -1.0f;
    }

    public boolean isTailRunRate() {
        return tailRunRate != -1.0f;
    }

    public boolean isTailRunDelta() {
        return tailRunDelta != -1.0f;
    }

    public boolean isFillType() {
        return this.fillType != null;
    }

    public boolean isFillColors() {
        return this.fillColors != null;
    }

    public boolean isFillAlpha() {
        // The same exact-match rule applies, so a fillAlpha of 0.0f reports true.
        return this.fillAlpha != -1.0f;
    }

    public boolean isArrowType() {
        return this.arrowType != null;
    }

    public boolean isArrowKinds() {
        return this.arrowKinds != null;
    }


    /**
     * 指定されたマップを基に、属性定義値のいずれかと同じキーのデータを自身に 設定します。
     * マップに無いキーの属性は変更しません。ただしlineDashはキーが無い場合nullになります。
     * @param properties 属性定義値を格納したマップ
     */
    @SuppressWarnings("unchecked")
	public void setPropertiesFrom(Map<String, Object> properties) {

        // Each key is read once, and a missing or null entry leaves its field alone, except for
        // lineDash. Keys for type, penId, inkId, inkType, fill and arrow are not read here.
        Object tmpValue;

        tmpValue = properties.get("lineAlpha");
        // The value must be a Number such as Integer, Double or Float; any other type throws
        // ClassCastException. floatValue narrows the value, so a Double 0.3 becomes the nearest
        // float.
        if (tmpValue != null)
            this.lineAlpha = ((Number)tmpValue).floatValue();

        tmpValue = properties.get("lineColor");
        // A color of another boxed type, such as Long or Double, is skipped without error. An
        // Integer replaces both lineColor and inkColors.
        if (tmpValue != null && tmpValue instanceof Integer) {
        	// The chained assignment stores the color and also gives the list initializer below a
        	// final local it can capture. Example: 0xFF00FF00 gives lineColor 0xFF00FF00 and
        	// inkColors [0xFF00FF00], the same link that setInkColors keeps.
        	final Object colorValue = this.lineColor = (Integer)tmpValue;
            // The double-brace form creates an anonymous ArrayList subclass. List equality is by
            // content, so equals against a plain ArrayList still compares elements.
            this.inkColors = new ArrayList<Integer>() {{
            	add((Integer)colorValue);
            }};
        }

        tmpValue = properties.get("lineDash");
        // A missing key clears the dash to null. A non-null value that is not a List leaves
        // lineDash unchanged.
        if (tmpValue == null) {
            this.lineDash = null;
        } else if (tmpValue instanceof List) {
            List<Float> dashList = new ArrayList<Float>();
            // Raw elements are converted one at a time. Types other than Integer, Double and Float
            // go through their string form, so a Long 4 becomes "4" and then 4.0f. A non-numeric
            // string throws NumberFormatException, and a null element throws NullPointerException
            // at toString.
            for (Object item : (List) tmpValue) {
                if (item instanceof Integer) {
                    dashList.add(((Integer)item).floatValue());
                } else if (item instanceof Double) {
                    dashList.add(((Double)item).floatValue());
                } else if (item instanceof Float) {
                    dashList.add(((Float)item).floatValue());
                } else {
                    dashList.add(Float.valueOf(item.toString()));
                }
            }
            // An empty list is stored as null, so [] has the same effect as a missing key.
            // Example: [4, 2.5] becomes [4.0f, 2.5f].
            this.lineDash = dashList.size() > 0 ? dashList : null;
        }

        tmpValue = properties.get("lineWidth");
        if (tmpValue != null)
            this.lineWidth = ((Number)tmpValue).floatValue();

        tmpValue = properties.get("penAngle");
        if (tmpValue != null)
            this.penAngle = ((Number)tmpValue).floatValue();

        tmpValue = properties.get("penRate");
        if (tmpValue != null)
            this.penRate = ((Number)tmpValue).floatValue();

        tmpValue = properties.get("trans");
        // Fountain-pen values are applied whatever the type, but writeToParcel carries them only
        // when type is "fountainpen".
        if (tmpValue != null)
            this.trans = ((Number)tmpValue).floatValue();

        tmpValue = properties.get("beginStay");
        if (tmpValue != null)
            this.beginStay = ((Number)tmpValue).floatValue();

        tmpValue = properties.get("beginStayRate");
        if (tmpValue != null)
            this.beginStayRate = ((Number)tmpValue).floatValue();

        tmpValue = properties.get("beginStayDelta");
        if (tmpValue != null)
            this.beginStayDelta = ((Number)tmpValue).floatValue();

        tmpValue = properties.get("beginRun");
        if (tmpValue != null)
            this.beginRun = ((Number)tmpValue).floatValue();

        tmpValue = properties.get("beginRunRate");
        if (tmpValue != null)
            this.beginRunRate = ((Number)tmpValue).floatValue();

        tmpValue = properties.get("beginRunDelta");
        if (tmpValue != null)
            this.beginRunDelta = ((Number)tmpValue).floatValue();

        tmpValue = properties.get("endStay");
        if (tmpValue != null)
            this.endStay = ((Number)tmpValue).floatValue();

        tmpValue = properties.get("endStayRate");
        if (tmpValue != null)
            this.endStayRate = ((Number)tmpValue).floatValue();

        tmpValue = properties.get("endStayDelta");
        if (tmpValue != null)
            this.endStayDelta = ((Number)tmpValue).floatValue();

        tmpValue = properties.get("endRun");
        if (tmpValue != null)
            this.endRun = ((Number)tmpValue).floatValue();

        tmpValue = properties.get("endRunRate");
        if (tmpValue != null)
            this.endRunRate = ((Number)tmpValue).floatValue();

        tmpValue = properties.get("endRunDelta");
        if (tmpValue != null)
            this.endRunDelta = ((Number)tmpValue).floatValue();

        tmpValue = properties.get("tailStay");
        if (tmpValue != null)
            this.tailStay = ((Number)tmpValue).floatValue();

        tmpValue = properties.get("tailStayRate");
        if (tmpValue != null)
            this.tailStayRate = ((Number)tmpValue).floatValue();

        tmpValue = properties.get("tailStayDelta");
        if (tmpValue != null)
            this.tailStayDelta = ((Number)tmpValue).floatValue();

        tmpValue = properties.get("tailRun");
        if (tmpValue != null)
            this.tailRun = ((Number)tmpValue).floatValue();

        tmpValue = properties.get("tailRunRate");
        if (tmpValue != null)
            this.tailRunRate = ((Number)tmpValue).floatValue();

        tmpValue = properties.get("tailRunDelta");
        if (tmpValue != null)
            this.tailRunDelta = ((Number)tmpValue).floatValue();

    }


    /**
     * 線種の内容を比較します。
     * @param obj 比較するもう一方のNtPenStyleオブジェクト
     * @return 比較結果
     */
    @Override
    public boolean equals(Object obj) {

        if (obj == this) {
            // The identity shortcut skips the field-by-field comparison.
            return true;
        }
        if (obj == null || !(obj instanceof NtPenStyle)) {
            return false;
        }

        NtPenStyle other = (NtPenStyle)obj;
        // A reference field matches when both sides hold the same reference (including both null),
        // or when both are non-null and equal by equals. Floats are compared with !=, so NaN never
        // matches itself and 0.0f matches -0.0f. Lists match element by element, in order.
        if ((this.type != other.type && (this.type == null || other.type == null || !this.type.equals(other.type)))
                || this.lineAlpha != other.lineAlpha
                || (this.lineColor != other.lineColor && (this.lineColor == null || other.lineColor == null || !this.lineColor.equals(other.lineColor)))
                || (this.lineDash != other.lineDash && (this.lineDash == null || other.lineDash == null || !this.lineDash.equals(other.lineDash)))
                || this.lineWidth != other.lineWidth
                || this.penAngle != other.penAngle
                || this.penRate != other.penRate
                || (this.penId != other.penId && (this.penId == null || other.penId == null || !this.penId.equals(other.penId)))
                || (this.inkId != other.inkId && (this.inkId == null || other.inkId == null || !this.inkId.equals(other.inkId)))
                || (this.inkType != other.inkType && (this.inkType == null || other.inkType == null || !this.inkType.equals(other.inkType)))
                || (this.inkColors != other.inkColors && (this.inkColors == null || other.inkColors == null || !this.inkColors.equals(other.inkColors)))

                || !this.fountainEquals(other)
                || !this.fillAndArrowEquals(other)

                ) {

            return false;
        }
        return true;
    }

    /**
     * 万年筆固有属性の内容を比較します。
     * @param obj 比較するもう一方のNtPenStyleオブジェクト
     * @return 比較結果
     */
    public boolean fountainEquals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || !(obj instanceof NtPenStyle)) {
            return false;
        }

        NtPenStyle other = (NtPenStyle)obj;
        // Compares all 19 fountain-pen floats with !=, including fields left at -1.0f, so two
        // unset values match each other.
        if (this.trans != other.trans
                || this.beginStay != other.beginStay
                || this.beginStayRate != other.beginStayRate
                || this.beginStayDelta != other.beginStayDelta
                || this.beginRun != other.beginRun
                || this.beginRunRate != other.beginRunRate
                || this.beginRunDelta != other.beginRunDelta
                || this.endStay != other.endStay
                || this.endStayRate != other.endStayRate
                || this.endStayDelta != other.endStayDelta
                || this.endRun != other.endRun
                || this.endRunRate != other.endRunRate
                || this.endRunDelta != other.endRunDelta
                || this.tailStay != other.tailStay
                || this.tailStayRate != other.tailStayRate
                || this.tailStayDelta != other.tailStayDelta
                || this.tailRun != other.tailRun
                || this.tailRunRate != other.tailRunRate
                || this.tailRunDelta != other.tailRunDelta
                ) {

            return false;
        }
        return true;
    }

    /**
     * 閉曲線、及び両端の設定の内容を比較します。
     * @param obj 比較するもう一方のNtPenStyleオブジェクト
     * @return 比較結果
     */
    public boolean fillAndArrowEquals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || !(obj instanceof NtPenStyle)) {
            return false;
        }

        NtPenStyle other = (NtPenStyle)obj;
        // Fill colors are compared by list content and fillAlpha exactly. The flags are compared
        // even when their related type fields are null.
        if (this.hasFill != other.hasFill
                || (this.fillType != other.fillType && (this.fillType == null || other.fillType == null || !this.fillType.equals(other.fillType)))
                || (this.fillColors != other.fillColors && (this.fillColors == null || other.fillColors == null || !this.fillColors.equals(other.fillColors)))
                || this.fillAlpha != other.fillAlpha
                || this.hasArrow != other.hasArrow
                || (this.arrowType != other.arrowType && (this.arrowType == null || other.arrowType == null || !this.arrowType.equals(other.arrowType)))
                || (this.arrowKinds != other.arrowKinds && (this.arrowKinds == null || other.arrowKinds == null || !this.arrowKinds.equals(other.arrowKinds)))

                ) {

            return false;
        }
        return true;
    }


    @Override
    public int hashCode() {
        // Adds the hashes of type, lineColor, penId and inkId when each is set. equals compares
        // all four, so equal styles hash equal. Styles that differ only in floats, lists, fill or
        // arrow share a hash. Integer.hashCode is the int itself, and the sum wraps on int
        // overflow.
        int hash = 0;
        if (this.isType()) hash += this.type.hashCode();
        if (this.isLineColor()) hash += this.lineColor.hashCode();
        if (this.isPenId()) hash += this.penId.hashCode();
        if (this.isInkId()) hash += this.inkId.hashCode();
        return hash;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // String.format uses the default locale, so %f may print a comma as the decimal separator
        // in some locales.
        sb.append(String.format("type=%s,", this.type != null ? this.type : "(null)"));
        sb.append(String.format("alpha=%f,", this.lineAlpha));
        // Reads the raw field, so an unset color prints as "null" rather than the black default of
        // getLineColor.
        sb.append(String.format("color=%08x,", this.lineColor));
        sb.append(String.format("width=%f,", this.lineWidth));
        sb.append("dash=");
        if (this.lineDash != null) {
            sb.append('[');
            int i = 0;
            for (float f : this.lineDash) {
                if (i++ > 0) sb.append(',');
                sb.append(String.valueOf(f));
            }
            sb.append(']');
        } else {
            sb.append("(null)");
        }

        sb.append(String.format(",angle=%f,", this.penAngle));
        sb.append(String.format("rate=%f,", this.penRate));
        sb.append(String.format("penId=%s,", this.penId != null ? this.penId : "(null)"));
        sb.append(String.format("inkId=%s,", this.inkId != null ? this.inkId : "(null)"));
        sb.append(String.format("inkType=%s,", this.inkType != null ? this.inkType : "(null)"));

        sb.append("inkColors=");
        if (this.inkColors != null) {
            sb.append('[');
            int i = 0;
            for (int c : this.inkColors) {
                if (i++ > 0) sb.append(',');
                sb.append(Integer.toHexString(c));
            }
            sb.append(']');
        } else {
            sb.append("(null)");
        }

        // Each fountain group prints only when its first field is set, and then it prints all
        // three values, so an unset rate shows as -1.000000. Example: beginStay 10 alone prints
        // "beginStay=(10.000000,-1.000000,-1.000000)".
        if (this.isTrans())         sb.append(String.format("trans=%f", this.trans));
        if (this.isBeginStay())     sb.append(String.format("beginStay=(%f,%f,%f)", this.beginStay, this.beginStayRate, this.beginStayDelta));
        if (this.isBeginRun())      sb.append(String.format("beginRun=(%f,%f,%f)", this.beginRun, this.beginRunRate, this.beginRunDelta));
        if (this.isEndStay())       sb.append(String.format("endStay=(%f,%f,%f)", this.endStay, this.endStayRate, this.endStayDelta));
        if (this.isEndRun())        sb.append(String.format("endRun=(%f,%f,%f)", this.endRun, this.endRunRate, this.endRunDelta));
        if (this.isTailStay())      sb.append(String.format("tailStay=(%f,%f,%f)", this.tailStay, this.tailStayRate, this.tailStayDelta));
        if (this.isTailRun())       sb.append(String.format("tailRun=(%f,%f,%f)", this.tailRun, this.tailRunRate, this.tailRunDelta));

        // The fill and arrow sections appear only when their flags are true, even if a fill or
        // arrow type is stored.
        if (this.hasFill) {
            sb.append("fill(");
            if (this.isFillType())  sb.append(String.format("fillType=%s", this.fillType));
            if (this.isFillColors()) {
                sb.append("fillColors=");
                if (this.fillColors != null) {
                    sb.append('[');
                    int i = 0;
                    for (int c : this.fillColors) {
                        if (i++ > 0) sb.append(',');
                        sb.append(Integer.toHexString(c));
                    }
                    sb.append(']');
                } else {
                    sb.append("(null)");
                }
            }
            sb.append("),");
        }
        if (this.hasArrow) {
            sb.append("arrow(");
            if (this.isArrowType())     sb.append(String.format("arrowType=%s,", this.arrowType));
            if (this.isArrowKinds())    sb.append(String.format("arrowKinds=%s", this.arrowKinds));
            sb.append("),");
        }

        return sb.toString();
    }


    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order is the parcel layout, and the Parcel constructor reads in exactly this order,
        // so adding or moving a field means changing both. Fill and arrow fields are not written.
        out.writeString(this.type);
        out.writeFloat(this.lineAlpha);
        // writeValue tags the value's type, so a null lineColor can be written and later read back
        // as null. A null list given to writeList also comes back as null from readArrayList.
        out.writeValue(this.lineColor);
        out.writeList(this.lineDash);
        out.writeFloat(this.lineWidth);
        out.writeFloat(this.penAngle);
        out.writeFloat(this.penRate);
        out.writeString(this.penId);
        out.writeString(this.inkId);
        out.writeString(this.inkType);
        out.writeList(this.inkColors);
        // The fountain floats are written only for type "fountainpen". The reader tests the type
        // it has just read, so both sides agree on whether 19 floats follow.
        if ("fountainpen".equals(this.type)) {
            out.writeFloat(this.trans);
            out.writeFloat(this.beginStay);
            out.writeFloat(this.beginStayRate);
            out.writeFloat(this.beginStayDelta);
            out.writeFloat(this.beginRun);
            out.writeFloat(this.beginRunRate);
            out.writeFloat(this.beginRunDelta);
            out.writeFloat(this.endStay);
            out.writeFloat(this.endStayRate);
            out.writeFloat(this.endStayDelta);
            out.writeFloat(this.endRun);
            out.writeFloat(this.endRunRate);
            out.writeFloat(this.endRunDelta);
            out.writeFloat(this.tailStay);
            out.writeFloat(this.tailStayRate);
            out.writeFloat(this.tailStayDelta);
            out.writeFloat(this.tailRun);
            out.writeFloat(this.tailRunRate);
            out.writeFloat(this.tailRunDelta);
        }
    }

    /**
     * Private, so only CREATOR builds a style from a Parcel.
     */
    private NtPenStyle(Parcel in) {
        this.type = in.readString();
        this.lineAlpha = in.readFloat();
        // readValue returns the boxed value or null, matching writeValue. The cast to Integer
        // depends on the reads so far being in step with the writes.
        this.lineColor = (Integer)in.readValue(null);
        // Returns a raw ArrayList whose elements are of the types that were written: Float for
        // lineDash and Integer for inkColors.
        this.lineDash = in.readArrayList(null);
        this.lineWidth = in.readFloat();
        this.penAngle = in.readFloat();
        this.penRate = in.readFloat();
        this.penId = in.readString();
        this.inkId = in.readString();
        this.inkType = in.readString();
        this.inkColors = in.readArrayList(null);
        if ("fountainpen".equals(this.type)) {
            this.trans = in.readFloat();
            this.beginStay = in.readFloat();
            this.beginStayRate = in.readFloat();
            this.beginStayDelta = in.readFloat();
            this.beginRun = in.readFloat();
            this.beginRunRate = in.readFloat();
            this.beginRunDelta = in.readFloat();
            this.endStay = in.readFloat();
            this.endStayRate = in.readFloat();
            this.endStayDelta = in.readFloat();
            this.endRun = in.readFloat();
            this.endRunRate = in.readFloat();
            this.endRunDelta = in.readFloat();
            this.tailStay = in.readFloat();
            this.tailStayRate = in.readFloat();
            this.tailStayDelta = in.readFloat();
            this.tailRun = in.readFloat();
            this.tailRunRate = in.readFloat();
            this.tailRunDelta = in.readFloat();
        } else {
            // Styles that are not fountain pens get the -1.0f markers, so the is* checks report
            // these fields unset, as for a new instance. Fill and arrow fields keep their field
            // initializers. fillAlpha, which only the default constructor sets, stays at 0.0f
            // here.
            this.trans = -1.0f;
            this.beginStay = -1.0f;
            this.beginStayRate = -1.0f;
            this.beginStayDelta = -1.0f;
            this.beginRun = -1.0f;
            this.beginRunRate = -1.0f;
            this.beginRunDelta = -1.0f;
            this.endStay = -1.0f;
            this.endStayRate = -1.0f;
            this.endStayDelta = -1.0f;
            this.endRun = -1.0f;
            this.endRunRate = -1.0f;
            this.endRunDelta = -1.0f;
            this.tailStay = -1.0f;
            this.tailStayRate = -1.0f;
            this.tailStayDelta = -1.0f;
            this.tailRun = -1.0f;
            this.tailRunRate = -1.0f;
            this.tailRunDelta = -1.0f;
        }
    }
}
