/*
 * Holds a pen style's stroke settings (line width, RGB colour, alpha and an ink id), mirrors them
 * in a property model and applies them to Path and Graphics targets. init_ reads width, colour and
 * alpha from the model, falling back to 1.0, black and 1.0, and stores them through the clamping
 * update helpers without writing back. The public setters compare, clamp and then persist through
 * save helpers that remove a property when it holds its default. Subclasses supply the pen type
 * and extra equality, copy and clone logic through the abstract hooks, which cloneWithScale and
 * copyToPenStyle run before copying the shared fields.
 */
package com.zenvitec.un.draw2.library.style.pen;

import android.graphics.Color;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Path;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.style.DrStStyle;
import com.zenvitec.un.draw2.library.style.DrStStyleType;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;

public abstract class DrStPenStyle extends DrStStyle {

    // モデルのプロパティ名
    protected static final String MODEL_PROPERTY_PEN_TYPE = "P"; // Integer
    protected static final String MODEL_PROPERTY_LINE_WIDTH = "W"; // Float
    protected static final String MODEL_PROPERTY_LINE_COLOR = "C"; // Integer
    protected static final String MODEL_PROPERTY_LINE_ALPHA = "A"; // Float

    // メンバ変数
    private float m_lineWidth;
    private int m_lineColorRed;
    private int m_lineColorGreen;
    private int m_lineColorBlue;
    /**
     * Packed colour kept in step with the three channel fields by updateLineColorRGB; Color.rgb
     * makes it fully opaque, and opacity is held separately in m_lineAlpha.
     */
    private Integer m_lineColor;
    private float m_lineAlpha;
    /**
     * Not read from or saved to the model; only setInkId changes it, and cloneWithScale copies it
     * while copyToPenStyle does not.
     */
    private String m_inkId;

    @Override
    protected boolean init_() {

        // These defaults match the values the save helpers treat as absent, so a model without a
        // property gives the same state as one holding the default.
        float lineWidth = 1.0f;
        int r = 0;
        int g = 0;
        int b = 0;
        float lineAlpha = 1.0f;

        if (null != model()) {
            lineWidth = DrAcModel.floatPropertyForName(MODEL_PROPERTY_LINE_WIDTH, lineWidth, model());
            Integer lineColor = DrAcModel.colorForName(MODEL_PROPERTY_LINE_COLOR, model());
            // A missing colour leaves r, g and b at 0 (black); any alpha channel in the stored
            // colour is dropped, since only red, green and blue are extracted.
            if (null != lineColor) {
                r = Color.red(lineColor);
                g = Color.green(lineColor);
                b = Color.blue(lineColor);
            }
            lineAlpha = DrAcModel.floatPropertyForName(MODEL_PROPERTY_LINE_ALPHA, lineAlpha, model());
        }

        // ここではモデルに保存したくないので updateLine..関数を使って更新する
        updateLineWidth(lineWidth);
        updateLineColorRGB(r, g, b);
        updateLineAlpha(lineAlpha);

        return true;
    }

    @Override
    protected DrStStyleType type_() {
        return DrStStyleType.PEN;
    }

    @Override
    protected boolean isEqualToStyle_(DrStStyle aStyle) {
        // Short-circuit evaluation means the cast runs only when the style reports the PEN type,
        // so other styles return false without a cast.
        return aStyle.type() == DrStStyleType.PEN && isEqualToPenStyle((DrStPenStyle) aStyle);
    }

    @Override
    protected DrStStyle cloneWithFamily_(IModel modelFamily) {
        // Scale 1.0 keeps the line width unchanged in the clone.
        return cloneWithScale(1.0f, modelFamily);
    }

    @Override
    protected boolean copyToStyle_(DrStStyle aStyle) {
        return aStyle.type() == DrStStyleType.PEN && copyToPenStyle((DrStPenStyle) aStyle, 1.0f);
    }

    /**
     * ペンタイプを取得する
     *
     * @return {@link DrStPenType}
     */
    public DrStPenType penType() {
        return penType_();
    }

    /**
     * 線幅を取得する
     *
     * @return 線幅
     */
    public float lineWidth() {
        return m_lineWidth;
    }

    public void setLineWidth(final float lineWidth) {
        // Exact comparison against the unclamped argument; an equal value skips both the clamp and
        // the model write.
        if (m_lineWidth != lineWidth) {
            updateLineWidth(lineWidth);
            saveLineWidth();
        }
    }

    /**
     * RGB の線色を取得する
     *
     * @return Red の色成分
     */
    public int lineColorRed() {
        return m_lineColorRed;
    }
    public int lineColorGreen() {
        return m_lineColorGreen;
    }
    public int lineColorBlue() {
        return m_lineColorBlue;
    }

    public Integer lineColor() {
        return m_lineColor;
    }

    public float lineAlpha() {
        return m_lineAlpha;
    }
    public void setLineAlpha(final float lineAlpha) {
        if (m_lineAlpha != lineAlpha) {
            updateLineAlpha(lineAlpha);
            saveLineAlpha();
        }
    }

    public String inkId() {
        return m_inkId;
    }
    public void setInkId(final String value) {
        m_inkId = value;
    }

    public void setLineColorRGB(final int r, final int g, final int b) {
        // Compared with the raw arguments, so asking for (300, 0, 0) when red is already 255 still
        // re-runs the update and the save.
        if (m_lineColorRed != r || m_lineColorGreen != g || m_lineColorBlue != b) {
            updateLineColorRGB(r, g, b);
            saveLineColor();
        }
    }

    /**
     * 引数の線色を設定する
     *
     * @param value 線色
     */
    public void setLineColorWithColor(Integer value) {
        int r = 0;
        int g = 0;
        int b = 0;
        // Null maps to black, which saveLineColor records by removing the colour property; the
        // argument's alpha channel is ignored.
        if (null != value) {
            int lineColor = value;
            r = Color.red(lineColor);
            g = Color.green(lineColor);
            b = Color.blue(lineColor);
        }
        setLineColorRGB(r, g, b);
    }

    /**
     * 自分自身と引数のペンスタイルが等しいかどうかを取得する
     *
     * @param aPenStyle 等しいかどうか比較するペンスタイル
     * @return 等しいかどうか
     */
    public boolean isEqualToPenStyle(DrStPenStyle aPenStyle) {
        boolean result = false;
        if (null == aPenStyle) {
            result = false;
        }
        else {
            if (aPenStyle == this) {
                result = true;
            } else {
                // checkEquality covers the shared width, colour and alpha, and the subclass hook
                // covers its own fields; the ink id takes part in neither.
                result = checkEquality(this, aPenStyle) && isEqualToPenStyle_(aPenStyle);
            }
        }
        return result;
    }

    public DrStPenStyle cloneWithScale(float scale, IModel modelFamily) {
        DrStPenStyle clone = cloneWithScale_(scale, modelFamily);
        if (null != clone) {
            // The clone's setters write to its own model and skip values it already holds; the
            // width is scaled, e.g. width 2.0 at scale 0.5 gives 1.0, which is saved by removing
            // the width property.
            clone.setLineWidth(m_lineWidth * scale);
            clone.setLineColorRGB(m_lineColorRed, m_lineColorGreen, m_lineColorBlue);
            clone.setLineAlpha(m_lineAlpha);
            clone.setInkId(inkId());
        } else {
            // A null result from the subclass hook is logged and passed back to the caller as
            // null.
            DrUtLogger.error(0, null);
        }
        return clone;
    }

    /**
     * 引数のスタイル（{@link DrStPenStyle}）と自分自身の各プロパティ（線幅、線の色（RGB）、アルファ値）を等しくさせる
     *
     * @param aPenStyle {@link DrStPenStyle}　スタイル
     * @return 複製が成功したかどうか
     */
    public boolean copyToPenStyle(DrStPenStyle aPenStyle, float scale) {
        boolean result = false;

        // The subclass hook runs first; if it returns false, none of the shared width, colour or
        // alpha values are copied and the method returns false.
        if (copyToPenStyle_(aPenStyle, scale)) {
            aPenStyle.setLineWidth(m_lineWidth * scale);
            aPenStyle.setLineColorRGB(m_lineColorRed, m_lineColorGreen, m_lineColorBlue);
            aPenStyle.setLineAlpha(m_lineAlpha);
            result = true;
        }

        return result;
    }

    /**
     * 空のモデルを作成して、ペンスタイルとして使用するモデルを作成する
     */
    static public IModel newEmptyPenStyleModelWithFamily(IModel modelFamily) {
        IModel styleModel = DrStStyle.newEmptyStyleModelWithFamily(modelFamily);
        if (null != styleModel) {
            // Marks the new model as a pen style under the style type key "T", which
            // checkPenStyleModel later tests.
            DrAcModel.setIntPropertyForName("T", DrStStyleType.PEN, styleModel);
        } else {
            DrUtLogger.error(0, null);
        }
        return styleModel;
    }

    static public boolean checkPenStyleModel(IModel penStyleModel) {
        // Both the general style check and a PEN type are required.
        return DrStStyle.checkStyleModel(penStyleModel) && DrStStyleType.PEN == DrStStyle.getStyleTypeFromModel(penStyleModel);
    }

    /**
     * モデルのペンタイプを取得する
     *
     * @param aPenStyleModel　モデル
     */
    static public DrStPenType getPenTypeFromModel(IModel aPenStyleModel) {
        // A null or non-pen model is logged and gives NONE; a valid model without a pen type
        // property also gives NONE.
        if (null != aPenStyleModel && checkPenStyleModel(aPenStyleModel)) {
            return DrAcModel.<DrStPenType> intPropertyForName(MODEL_PROPERTY_PEN_TYPE, DrStPenType.NONE, aPenStyleModel);
        } else {
            DrUtLogger.error(0, null);
            return DrStPenType.NONE;
        }
    }

    /**
     * 線幅を取得する
     *
     * @param aPenStyleModel モデル
     * @return 線幅
     */
    static public float getLineWidthFromModel(IModel aPenStyleModel) {
        if (null != aPenStyleModel && checkPenStyleModel(aPenStyleModel)) {
            // A valid model without a width gives the default 1.0, while a null or non-pen model
            // gives 0.0.
            return DrAcModel.floatPropertyForName(MODEL_PROPERTY_LINE_WIDTH, 1.0f, aPenStyleModel);
        } else {
            DrUtLogger.error(0, null);
            return 0.0f;
        }
    }

    /**
     * ２つ引数が等しいかを取得する
     * <p>
     * 同じインスタンス以外では線幅、RGB、アルファ値の等価比較が行われる
     *
     * @param penStyle1 ペンスタイル
     * @param penStyle2 ペンスタイル
     * @return ２つのペンスタイルが等しいか
     */
    static public boolean checkEquality(DrStPenStyle penStyle1, DrStPenStyle penStyle2) {
        boolean result = false;
        if (null != penStyle1 && null != penStyle2) {
            if (penStyle1 == penStyle2) {
                result = true;
            } else {
                // Width is compared through DrUtMathUtility.checkEquality rather than ==, while
                // alpha uses exact float equality and the colour channels exact int equality.
                if (DrUtMathUtility.checkEquality(penStyle1.lineWidth(), penStyle2.lineWidth(), 5) &&
                        penStyle1.lineColorRed() == penStyle2.lineColorRed() &&
                        penStyle1.lineColorGreen() == penStyle2.lineColorGreen() &&
                        penStyle1.lineColorBlue() == penStyle2.lineColorBlue() &&
                        penStyle1.lineAlpha() == penStyle2.lineAlpha()) {
                    result = true;
                }
            }
        }
        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // private メソッド
    //
    ///////////////////////////////////////////////////////////////////////////

    private void updateLineWidth(float aLineWidth) {
        // Negative widths become 0; there is no upper bound.
        m_lineWidth = aLineWidth < 0f ? 0f : aLineWidth;
    }

    /**
     * 線色を構成するＲＧＢの各色の値から、線色変数を生成する
     *
     * @param r Red の色値
     * @param g Green の色値
     * @param b Blue の色値
     */
    private void updateLineColorRGB(final int r, final int g, final int b) {
        int _r;
        int _g;
        int _b;

        // Any negative channel resets all three to 0, e.g. (-1, 200, 200) becomes black rather
        // than (0, 200, 200); values above 255 are then capped per channel, e.g. (300, 10, 10)
        // becomes (255, 10, 10).
        if (r < 0 || g < 0 || b < 0) {
            _r = _g = _b = 0;
        }
        else {
            _r = r;
            _g = g;
            _b = b;
        }

        m_lineColorRed = _r > 255 ? 255 : _r;
        m_lineColorGreen = _g > 255 ? 255 : _g;
        m_lineColorBlue = _b > 255 ? 255 : _b;

        // Recomputed on every update, so after init_ this field is not null.
        m_lineColor = Color.rgb(m_lineColorRed, m_lineColorGreen, m_lineColorBlue);
    }

    private void updateLineAlpha(float aLineAlpha) {
        // Clamped to the 0 to 1 range, e.g. 1.5 becomes 1.0 and -0.2 becomes 0.0.
        m_lineAlpha = aLineAlpha < 0f ? 0f : aLineAlpha > 1f ? 1f : aLineAlpha;
    }

    private void saveLineWidth() {
        if (null != model()) {
            // The default width 1.0 is removed rather than stored, matching the fallback init_
            // uses when reading.
            if (this.m_lineWidth != 1.0f) {
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_LINE_WIDTH, m_lineWidth, model());
            } else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_LINE_WIDTH, model());
            }
        }
    }

    private void saveLineColor() {
        if (null != model()) {
            // Black is the read default, so it is stored by removing the property.
            if (m_lineColorRed == 0 && m_lineColorGreen == 0 && m_lineColorBlue == 0) {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_LINE_COLOR, model());
            } else {
                DrAcModel.setColorRGBForName(MODEL_PROPERTY_LINE_COLOR, m_lineColorRed, m_lineColorGreen, m_lineColorBlue, model());
            }
        }
    }

    private void saveLineAlpha() {
        if (null != model()) {
            // Full opacity 1.0 is the read default, so it is removed rather than stored.
            if (m_lineAlpha != 1.0f) {
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_LINE_ALPHA, m_lineAlpha, model());
            } else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_LINE_ALPHA, model());
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // protected 仮想関数
    //
    ///////////////////////////////////////////////////////////////////////////

    protected abstract DrStPenType penType_();

    protected abstract boolean isEqualToPenStyle_(DrStPenStyle aStyle);

    protected abstract boolean copyToPenStyle_(DrStPenStyle aStyle, float scale);

    protected abstract DrStPenStyle cloneWithScale_(float scale, IModel modelFamily);

    //--------------------------------------------------------
    // 線の描画設定の適用
    //--------------------------------------------------------

    public void applyTo(Path path) {
        // Width is set even when it is 0, whereas paint and alpha are set only when the stroke
        // would be visible; otherwise the path keeps whatever paint and alpha it had.
        path.setLineWidth(m_lineWidth);
        if(m_lineWidth > 0 && m_lineAlpha > 0){
            // Falls back to black if the packed colour has not been set yet.
            path.setLinePaint(new PaintSolid(m_lineColor != null ? m_lineColor : Color.BLACK));
            path.setLineAlpha(m_lineAlpha);
        }
    }

    public void applyTo(Graphics graphics){
        // Same rule as the Path version: width always set, paint and alpha only for a visible
        // stroke.
        graphics.setLineWidth(m_lineWidth);
        if(m_lineWidth > 0 && m_lineAlpha > 0){
            graphics.setLinePaint(new PaintSolid(m_lineColor != null ? m_lineColor : Color.BLACK));
            graphics.setLineAlpha(m_lineAlpha);
        }
    }

    // アルファ値を反映した線色（ARGB）を取得する
    public int getLineColorARGB() {
        // The cast truncates, e.g. alpha 0.5 gives 127; the range checks guard values outside 0 to
        // 1, which updateLineAlpha normally prevents.
        int alpha = (int)(m_lineAlpha * 255f);
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 0xff) {
            alpha = 0xff;
        }

        return Color.argb(alpha, m_lineColorRed, m_lineColorGreen, m_lineColorBlue);
    }

}
