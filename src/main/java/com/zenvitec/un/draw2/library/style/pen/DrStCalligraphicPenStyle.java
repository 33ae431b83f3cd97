/*
 * Models a calligraphic pen: an ink type, a list of ink colours, a pen angle and a pen rate,
 * mirrored in an optional backing model. init_ runs the base init and starts from STANDARD, the
 * line colour alone, 0 and 1. It overrides these from the model when one exists, then stores them
 * through update helpers that normalise the angle and clamp the rate without writing back. Setters
 * act only on a changed value and save it, storing non-default values and removing default ones,
 * so the model keeps only departures from the defaults. Cloning and copying transfer the four
 * attributes through the target's setters.
 */
package com.zenvitec.un.draw2.library.style.pen;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.color.DrUtColorUtility;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;

import java.util.ArrayList;
import java.util.List;

// ---------------------------------------------------------------------------
/**
 * カリグラフィペンのペンスタイル。
 */
public class DrStCalligraphicPenStyle extends DrStPenStyle {

    
    // ========================================================================
    // Constants
    // 【定数】

    protected static final String MODEL_PROPERTY_INK_TYPE = "t";
    protected static final String MODEL_PROPERTY_INK_COLORS = "c";
    protected static final String MODEL_PROPERTY_PEN_ANGLE = "a";
    protected static final String MODEL_PROPERTY_PEN_RATE = "r";

    
    // ========================================================================
    // Internal
    
    /**
     * init_。
     */
    @Override
    protected boolean init_() {
        boolean ret = false;
        do {
            if (!super.init_()) {
                DrUtLogger.error(0, null);
                break;
            }
            
            /*
             デフォルト値保存
             */
            DrStCalligraphicInkType inkType = DrStCalligraphicInkType.STANDARD;
            // The default ink is a single colour equal to the pen's line colour, which
            // saveInkColors treats as the default and removes.
            List<Integer> inkColors = IOSUtil.listWithObjects(new Integer[]{this.lineColor()});
            float penAngle = 0.0f;
            float penRate = 1.0f;
            
            /*
             モデル値適用
             */
            if (this.model() != null) {
                inkType = DrAcModel.intPropertyForName(MODEL_PROPERTY_INK_TYPE, inkType, this.model());
                // Colours are stored as an array of hex strings; if the key is absent the default
                // list stays, and if conversion yields a null or empty list the error is logged
                // and a one-element line-colour list is used instead.
                List<String> array = DrAcModel.stringArrayPropertyForName(MODEL_PROPERTY_INK_COLORS, this.model());
                if (array != null) {
                    inkColors = DrUtColorUtility.colorsFromHexColorStrings(array);
                    // 空配列時にはデフォルトinkColorsが設定されるので、毎回nilチェックの必要はない
                    if (inkColors == null || inkColors.size() == 0) {
                        DrUtLogger.error(1, null);
                        inkColors = IOSUtil.listWithObjects(new Integer[]{this.lineColor()});
                    }
                }
                // Angle and rate are read over the defaults 0 and 1, the same values that
                // savePenAngle and savePenRate remove.
                penAngle = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PEN_ANGLE, penAngle, this.model());
                penRate = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PEN_RATE, penRate, this.model());
            }
            
            /*
             メンバ値更新
             */
            this.updateInkType(inkType);
            // These helpers store without saving, so loading does not rewrite the model; the
            // colour list is kept as the same list object, not copied.
            this.updateInkColors(inkColors);
            // Here the angle is passed through DrUtMathUtility.adjustDegree and the rate is
            // clamped into 0 to 1; the public setters do neither.
            this.updatePenAngle(penAngle);
            this.updatePenRate(penRate);
            
            /*
             戻り値セット
             */
            ret = true;
        } while (false);
        return ret;
    }

    @Override
    protected DrStPenType penType_() {
        // CALLIGRAPHIC is the type that isEqualToPenStyle_ and checkCalligraphicPenStyleModel test
        // for.
        return DrStPenType.CALLIGRAPHIC;
    }

    @Override
    protected boolean isEqualToPenStyle_(DrStPenStyle aPenStyle) {
        boolean ret = false;
        do {
            // After this type check only the four calligraphic attributes are compared; no
            // base-class attributes are checked here.
            if (aPenStyle.penType() != DrStPenType.CALLIGRAPHIC) {
                break;
            }
            
            DrStCalligraphicPenStyle tmpPenStyle = (DrStCalligraphicPenStyle)aPenStyle;
            
            // 各種属性判定
            if (tmpPenStyle.inkType() != this.m_inkType) {
                break;
            }
            // Colours are compared element by element in order, so the same colours in a different
            // order are unequal.
            if (!this.checkEqualityOfInkColors(tmpPenStyle.inkColors())) {
                    break;
            }
            // Angle and rate use exact float equality.
            if (tmpPenStyle.penAngle() != this.m_penAngle) {
                    break;
            }
            if (tmpPenStyle.penRate() != this.m_penRate) {
                break;
            }
            
            ret = true;
        } while (false);
        return ret;
    }

    @Override
    protected DrStPenStyle cloneWithScale_(float aScale, IModel aFamily) {
        DrStPenStyle ret = null;
        do {
            // The new style has its own model from aFamily, or none when aFamily is null; aScale
            // is not used, and copying through the setters saves each non-default value into the
            // new model.
            DrStCalligraphicPenStyle tmpPenStyle = DrStCalligraphicPenStyle.newCalligraphicPenStyleWithFamily(aFamily);
            // TODO: 現状未スケーリング
            
            tmpPenStyle.setInkType(this.m_inkType);
            // setInkColors copies the list, so the clone does not share this style's list.
            tmpPenStyle.setInkColors(this.m_inkColors);
            tmpPenStyle.setPenAngle(this.m_penAngle);
            tmpPenStyle.setPenRate(this.m_penRate);
            ret = tmpPenStyle;
        } while (false);
        return ret;
    }
    
    @Override
    protected boolean copyToPenStyle_(DrStPenStyle aPenStyle, float aScale) {
        // ret starts false and is set true only after a successful copy, so a calligraphic target
        // returns true and any other type returns false.
        boolean ret = false;
        do {
            // A target of any other class returns false without copying, and the base class copy
            // is not called for any target.
            if (!(aPenStyle instanceof DrStCalligraphicPenStyle)) {
                break;
            }
            
            DrStCalligraphicPenStyle tmpPenStyle = (DrStCalligraphicPenStyle)aPenStyle;
            // TODO: 現状未スケーリング
            
            tmpPenStyle.setInkType(this.m_inkType);
            tmpPenStyle.setInkColors(this.m_inkColors);
            tmpPenStyle.setPenAngle(this.m_penAngle);
            tmpPenStyle.setPenRate(this.m_penRate);
            
            ret = true;
        } while (false);        
        return ret;
    }
    
    
    // ========================================================================
    // Public
    // 【ユーティリティメソッド】
    
    /**
     * Ink Type
     */
    public DrStCalligraphicInkType inkType() { return this.m_inkType; }
    public void setInkType(DrStCalligraphicInkType aInkType) {
        // No normalisation is done: the ink type is stored as given and then written to or removed
        // from the model.
        if (this.m_inkType != aInkType) {
            this.m_inkType = aInkType;
            this.saveInkType();
        }
    }
    private DrStCalligraphicInkType m_inkType;

    /**
     * Ink Colors
     */
    public List<Integer> inkColors() { return this.m_inkColors; }
    /**
     * A null list is ignored; a different list is copied, so later changes to the caller's list do
     * not reach this style, though inkColors() hands out the stored list itself.
     */
    public void setInkColors(List<Integer> aInkColors){
        // 同じ値はスキップ
        if (aInkColors != null && !checkEqualityOfInkColors(aInkColors)) {
            this.m_inkColors = new ArrayList<>(aInkColors);
            this.saveInkColors();
        }
    }
    /**
     * After init this holds the loaded list object; after setInkColors it holds a private copy.
     */
    private List<Integer> m_inkColors;

    /**
     * Pen Angle
     */
    public float penAngle() { return this.m_penAngle; }
    public void setPenAngle(float aPenAngle) {
        // Unlike init_, this stores the angle without adjustDegree.
        if (this.m_penAngle != aPenAngle) {
            this.m_penAngle = aPenAngle;
            this.savePenAngle();
        }
    }
    private float m_penAngle;

    /**
     * Pen Rate
     */
    public float penRate() { return this.m_penRate; }
    public void setPenRate(float aPenRate) {
        // Unlike init_, this stores the rate without clamping to 0 to 1.
        if (this.m_penRate != aPenRate) {
            this.m_penRate = aPenRate;
            this.savePenRate();
        }
    }
    private float m_penRate;

    
    // ========================================================================
    // Class Method
    // 【ユーティリティメソッド】
    // ------------------------------------------------------------------------
    /**
     * カリグラフィペン用StyleModelをbase modelを元に生成(initWithModelへopへ)。
     */
    public static IModel newEmptyCalligraphicPenStyleModelWithFamily(IModel aFamilyModel) {
        IModel ret = null;
        do {
            // The generic pen style model is built first; on failure the error is logged and null
            // returned, otherwise its pen type is set to CALLIGRAPHIC.
            ret = DrStPenStyle.newEmptyPenStyleModelWithFamily(aFamilyModel);
            if(ret == null){
                DrUtLogger.error(0, null);
                break;
            }
            
            // カリグラフィペン用のペンタイプへ更新
            DrAcModel.setIntPropertyForName("P", 
                    DrStPenType.CALLIGRAPHIC, ret);
        } while (false);
        return ret;
    }
    
    //----------------------------------------------------------------------
    // チェック
    public static boolean checkCalligraphicPenStyleModel(IModel aModel) {
        // True only when the generic pen style check passes and the stored pen type is
        // CALLIGRAPHIC.
        return DrStPenStyle.checkPenStyleModel(aModel)
                && DrStPenStyle.getPenTypeFromModel(aModel) == DrStPenType.CALLIGRAPHIC;
    }
    
    //----------------------------------------------------------------------
    // ファクトリーメソッド
    // 
    public static DrStCalligraphicPenStyle newCalligraphicPenStyleWithFamily(IModel aFamilyModel) {
        IModel model = null;
        DrStCalligraphicPenStyle ret = null;
        do {
            // A null family gives a style without a model, so its save methods write nothing.
            if (aFamilyModel != null) {
                model = DrStCalligraphicPenStyle.newEmptyCalligraphicPenStyleModelWithFamily(aFamilyModel);
            }
            ret = (DrStCalligraphicPenStyle) (new DrStCalligraphicPenStyle()).initWithModel(model);
        } while (false);
        return ret;
    }

    
    // ========================================================================
    // Private
    
    private void updateInkType(DrStCalligraphicInkType aInkType) {
        this.m_inkType = aInkType;
    }

    private void updateInkColors(List<Integer> aInkColors) {
        this.m_inkColors = aInkColors;
    }

    private void updatePenAngle(float aPenAngle) {
        this.m_penAngle = DrUtMathUtility.adjustDegree(aPenAngle);
    }

    private void updatePenRate(float aPenRate) {
        // Clamps into 0 to 1: -0.5 becomes 0, 1.5 becomes 1 and 0.3 is kept; NaN fails both tests
        // and is stored as NaN.
        if (aPenRate <= 0.0f) {
            aPenRate = 0.0f;
        } else if (aPenRate > 1.0f) {
            aPenRate = 1.0f;
        }
        this.m_penRate = aPenRate;
    }

    private void saveInkType() {
        do {
            if (this.model() == null) {
                break;
            }
            
            // STANDARD is the default, so that value removes the key rather than storing it.
            if (this.m_inkType != DrStCalligraphicInkType.STANDARD) {
                DrAcModel.setIntPropertyForName(MODEL_PROPERTY_INK_TYPE, this.m_inkType, this.model());
            }
            else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_INK_TYPE, this.model());
            }
        } while (false);
    }
    
    private void saveInkColors() {
        do {
            if (this.model() == null) {
                break;
            }
            
            // A single colour equal to the line colour, or no colour, is the default and is removed;
            // more colours or a different colour are saved as hex strings.
            if (this.m_inkColors.size() > 1 || (this.m_inkColors.size() == 1
                    && !DrUtColorUtility.checkEquality(this.lineColor(), this.m_inkColors.get(0)))) {
                // The hex strings written here are what init_ turns back into colours through
                // colorsFromHexColorStrings.
                DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_INK_COLORS, DrUtColorUtility.hexColorStringsFromColors(this.m_inkColors), this.model());
            }
            else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_INK_COLORS, this.model());
            }
        } while (false);
    }

    private void savePenAngle() {
        do {
            if (this.model() == null) {
                break;
            }
            
            // An angle of 0 is the default and removes the key.
            if (this.m_penAngle != 0) {
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PEN_ANGLE, this.m_penAngle, this.model());
            }
            else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_PEN_ANGLE, this.model());
            }
        } while (false);
    }
    
    private void savePenRate() {
        do {
            if (this.model() == null) {
                break;
            }
            
            // A rate of 1 is the default and removes the key.
            if (this.m_penRate != 1) {
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PEN_RATE, this.m_penRate, this.model());
            }
            else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_PEN_RATE, this.model());
            }
        } while (false);
    }
    
    private boolean checkEqualityOfInkColors(List<Integer> aInkColors) {
        do {
            // A null list or a length mismatch is unequal; otherwise colours are compared pairwise
            // with DrUtColorUtility.checkEquality, so two empty lists are equal, and [a, b]
            // against [a, c] fails at index 1.
            if (aInkColors == null || aInkColors.size() != this.m_inkColors.size()) {
                return false;
            }
            
            for (int i = 0; i < aInkColors.size(); i++) {
                Integer color1 = aInkColors.get(i);
                Integer color2 = this.m_inkColors.get(i);
                if (!DrUtColorUtility.checkEquality(color1, color2)) {
                    return false;
                }
            }
        } while (false);
        return true;
    }
}
