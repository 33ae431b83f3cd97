/*
 * Models an arrow pen: the simple pen's attributes plus an arrowhead type, a head position given
 * as START/END bit flags, and a head size ratio, each mirrored in an optional backing model. init_
 * first runs the base init, then reads the three head values from the model over the defaults
 * NONE, NONE and 4.0, and stores them through the update helpers, which normalise without writing
 * back. Public setters act only on a changed value: they normalise it, then write a model property
 * for a non-default value or remove the property for the default, so the model holds only
 * departures from the defaults. Cloning builds a fresh style through the factory and copies the
 * base and arrow attributes into it.
 */
package com.zenvitec.un.draw2.library.style.pen;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.LineCap;
import com.zenvitec.df.sprite.LineJoin;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.EnumUtil;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.List;

// ---------------------------------------------------------------------------
/**
 * 矢印ペンのペンスタイル。
 */

public class DrStArrowPenStyle extends DrStSimplePenStyle {

   
    //----------------------------------------------------------------------
    /**
     * 矢じりタイプ。
     */
    public enum DrStArrowHeadType {
        
        /**
         * 矢じりなし。
         */
        NONE,
        
        /**
         * “へ”の字。
         */
        HAT,
        
        /**
         * パラソル。
         */
        PARASOL,
        
        /**
         * 円形パラソル。
         */
        ROUND_PARASOL,
        
        /**
         * 三角状矢じり。
         */
        TRIANGLE,
        
        /**
         * 直角三角形状矢じり。
         */
        RIGHT_TRIANGLE
    };

    
    //----------------------------------------------------------------------
    /**
     * 矢じり位置ビットオプション。
     */
    public enum DrStArrowHeadPosition  implements EnumUtil.UnordinalEnum {
        /**
         * These values are bit flags: BOTH (3) is START (1) combined with END (2), which the AND
         * tests in startHeadType and endHeadType rely on.
         */
        NONE(0),
        START(1),
        END(2),
        BOTH(3);

        /**
         * Returns the declared flag value, and the bit tests in startHeadType and endHeadType use
         * this number rather than the ordinal.
         */
        public int intValue() {
            return this._value;
        }
        final int _value;
        DrStArrowHeadPosition(int value) {
            this._value = value;
        }
    }

    /**
     * デフォルトの矢じり倍率係数。
     */
    static final float DrStArrowHeadDefaultRatio = 4.0f;
    
    /**
     * Short keys under which the head type, position and ratio are kept in the model; the save
     * methods remove a key whenever its value is the default.
     */
    private static final String MODEL_PROPERTY_HEAD_TYPE = "h";
    private static final String MODEL_PROPERTY_HEAD_POSITION = "p";
    private static final String MODEL_PROPERTY_HEAD_RATIO = "r";
    
    // ========================================================================
    // Internal
    
    /**
     * init_。
     */
    @Override
    protected boolean init_() {
        // ret stays false unless every step completes; each break in the do/while(false) jumps
        // straight to the return, so a failed base init yields false without touching the head
        // fields.
        boolean ret = false;
        do {
            if (!super.init_()) {
                DrUtLogger.error(0, null);
                break;
            }
            
            /*
             デフォルト値保存
             */
            DrStArrowHeadType headType = DrStArrowHeadType.NONE;
            DrStArrowHeadPosition headPosition = DrStArrowHeadPosition.NONE;
            // This is the same constant that saveHeadRatio compares against, so a ratio of 4.0 is
            // removed from the model rather than stored.
            float headRatio = DrStArrowHeadDefaultRatio;
            
            /*
             モデル値適用
             */
            if (this.model() != null) {
                // Model values replace the defaults only when a model exists; a style built
                // without a family keeps NONE, NONE and 4.0.
                headType = DrAcModel.intPropertyForName(MODEL_PROPERTY_HEAD_TYPE, headType, this.model());
                headPosition = DrAcModel.intPropertyForName(MODEL_PROPERTY_HEAD_POSITION, headPosition, this.model());
                headRatio = DrAcModel.floatPropertyForName(MODEL_PROPERTY_HEAD_RATIO, headRatio, this.model());
            }
            
            /*
             メンバ値更新
             */
            this.updateHeadType(headType);
            // The update helpers store without saving, so loading does not rewrite the model; any
            // position other than START, END or BOTH, and any head type outside the five drawn
            // kinds, falls back to NONE.
            this.updateHeadPosition(headPosition);
            this.updateHeadRatio(headRatio);
            
            /*
             戻り値セット
             */
            ret = true;
        } while (false);
        return ret;
    }
    
    @Override
    protected DrStPenType penType_() {
        // ARROW is the type that isEqualToPenStyle_ and checkArrowPenStyleModel test for.
        return DrStPenType.ARROW;
    }

    @Override
    protected boolean isEqualToPenStyle_(DrStPenStyle aPenStyle) {
        boolean ret = false;
        do {
            // Styles of any other pen type return false here, before the cast below is reached.
            if (aPenStyle.penType() != DrStPenType.ARROW) {
                break;
            }
            
            DrStArrowPenStyle arrowPenStyle = (DrStArrowPenStyle)aPenStyle;

            // 基底クラス判定
            if (!DrStSimplePenStyle.checkEquality(this, arrowPenStyle)) {
                break;
            }
            
            // 各種属性判定
            if (arrowPenStyle.headType() != this.m_headType) {
                break;
            }
            if (arrowPenStyle.headPosition() != this.m_headPosition) {
                break;
            }
            // Ratios are compared with exact float equality, so 4.0 and 4.0000005 count as
            // different styles.
            if (arrowPenStyle.headRatio() != this.m_headRatio) {
                break;
            }
            
            ret = true;
        } while (false);
        return ret;
    }
    
    @Override
    protected DrStPenStyle cloneWithScale_(float aScale, IModel aFamily) {
        DrStArrowPenStyle ret = null;
        
        do {
            // The new style gets its own model made from aFamily, or none when aFamily is null;
            // copyToPenStyle passes aScale on to the base copy, copies the arrow attributes
            // unscaled, and its boolean result is not checked.
            ret = DrStArrowPenStyle.newArrowPenStyleWithFamily(aFamily);
            this.copyToPenStyle(ret, aScale);
        } while (false);
        
        return ret;
    }
    
    @Override
    protected boolean copyToPenStyle_(DrStPenStyle aPenStyle, float aScale) {
        boolean ret = false;
        
        do {
            // スーパークラス呼び出し
            if (!super.copyToPenStyle_(aPenStyle, aScale)) {
                break;
            }
            
            // Reached only after the base copy succeeded; the setters, not the update helpers, are
            // used so that the target's model is updated, and each setter skips a value the target
            // already has.
            DrStArrowPenStyle target = (DrStArrowPenStyle) aPenStyle;
            
            // Arrow属性
            target.setHeadType(this.m_headType);
            target.setHeadPosition(this.m_headPosition);
            target.setHeadRatio(this.m_headRatio);
            
            ret = true;
        } while (false);

        return ret;
    }
    

    // ========================================================================
    // Override Super Class Method

    @Override
    public LineCap lineCap() {
        // OPTIMIZE:アロー系は固定
        return LineCap.BUTT;
    }
    
    /**
     * The given cap is ignored and BUTT is stored instead, which matches lineCap above; that
     * getter returns BUTT whatever is stored.
     */
    @Override
    public void setLineCap(LineCap aLineCap) {
        // OPTIMIZE:アロー系は無視されるが、とりあえずBUTTキャップに設定
        super.setLineCap(LineCap.BUTT);
    }

    
    // ========================================================================
    // Public
    // 【ユーティリティメソッド】
    
    /**
     * Head Type
     */
    public DrStArrowHeadType headType() {
        return this.m_headType;
    }
    public void setHeadType(DrStArrowHeadType aHeadType) {
        // An unchanged value does nothing; otherwise the value is normalised, so an unknown type
        // becomes NONE, and is then written to or removed from the model.
        if (this.m_headType != aHeadType) {
            this.updateHeadType(aHeadType);
            this.saveHeadType();
        }
    }
    /**
     * Assigned only in updateHeadType, so once init has run it holds one of the declared types.
     */
    private DrStArrowHeadType m_headType;

    /**
     * Head Position
     */
    public DrStArrowHeadPosition headPosition() {
        return this.m_headPosition;
    }
    public void setHeadPosition(DrStArrowHeadPosition aHeadPosition) {
        // Same pattern as setHeadType: unchanged values are skipped, and anything other than
        // START, END or BOTH becomes NONE before saving.
        if (this.m_headPosition != aHeadPosition) {
            this.updateHeadPosition(aHeadPosition);
            this.saveHeadPosition();
        }
    }
    /**
     * Assigned only in updateHeadPosition; startHeadType and endHeadType read it as bit flags.
     */
    private DrStArrowHeadPosition m_headPosition;
    
    /**
     * Head Ratio
     */
    public float headRatio() {
        return this.m_headRatio;
    }
    public void setHeadRatio(float aHeadRatio) {
        // Any float is accepted without a range check; setting exactly 4.0 removes the ratio key
        // from the model instead of storing it.
        if (this.m_headRatio != aHeadRatio) {
            this.updateHeadRatio(aHeadRatio);
            this.saveHeadRatio();
        }
    }
    private float m_headRatio;
    
    /**
     * Head Line Width
     */
    public float headLineWidth() {
        // The head outline width is fixed at 0 and does not follow the line width.
        return 0;
    }
    
    /**
     * Head Line Color
     */
    public Integer headLineColor() {
        // Head outline and fill both follow the pen's own line colour and alpha, so changing the
        // line colour recolours the arrowheads too.
        return this.lineColor();
    }
    
    /**
     * Head Line Alpha
     */
    public float headLineAlpha() {
        return this.lineAlpha();
    }
    
    /**
     * Head Line Cap
     */
    public LineCap headLineCap() {
        // The head outline's cap and join are fixed at ROUND, independent of the BUTT cap used for
        // the shaft.
        return LineCap.ROUND;
    }

    /**
     * Head Line Join
     */
    public LineJoin headLineJoin() {
        return LineJoin.ROUND;
    }

    /**
     * Head Miter Limit
     */
    public float headMiterLimit() {
        // The miter limit and the dash are fixed at 0 and null, independent of the shaft's
        // settings.
        return 0;
    }
    
    /**
     * Head Line Dash
     */
    public float[] headLineDash() {
        return null;
    }
    
    /**
     * Head Fill Type
     */
    public FillType headFillType() {
        // Heads are filled with the STANDARD fill type whatever the pen's other settings.
        return FillType.STANDARD;
    }
    
    /**
     * Head Fill Colors
     */
    public List<Integer> headFillColors() {
        // A one-element list holding the line colour, matching headFillColor below.
        return IOSUtil.listWithObjects(new Integer[]{this.lineColor()});
    }

    /**
     * Head Fill Color
     */
    public Integer headFillColor() {
        return this.lineColor();
    }
    
    /**
     * Head Fill Alpha
     */
    public float headFillAlpha() {
        return this.lineAlpha();
    }
    
    
    // ========================================================================
    // Public
    // 【派生属性】
    
    /**
     * 始点矢じりタイプ
     */
    public DrStArrowHeadType startHeadType() {
        // Tests the START bit: BOTH is 3 and 3 & 1 = 1, so the head type is returned; END is 2 and
        // 2 & 1 = 0, so NONE is returned.
        if ((this.m_headPosition.intValue() & DrStArrowHeadPosition.START.intValue()) != 0) {
            return this.m_headType;
        }
        return DrStArrowHeadType.NONE;
    }

    /**
     * 終点矢じりタイプ
     */
    public DrStArrowHeadType endHeadType() {
        // Tests the END bit: BOTH gives 3 & 2 = 2 and returns the head type; START gives 1 & 2 = 0
        // and returns NONE.
        if ((this.m_headPosition.intValue() & DrStArrowHeadPosition.END.intValue()) != 0) {
            return this.m_headType;
        }
        return DrStArrowHeadType.NONE;
    }


    // ========================================================================
    // Class Method
    // 【ユーティリティメソッド】
    // ------------------------------------------------------------------------
    /**
     * 矢じりペン用StyleModelをbase modelを元に生成(initWithModelへopへ)。
     */
    public static IModel newEmptyArrowPenStyleModelWithFamily(IModel aFamilyModel) {
        IModel ret = null;
        do {
            // The generic pen style model is built first; on failure the error is logged and null
            // returned, otherwise its pen type property is overwritten with ARROW.
            ret = DrStPenStyle.newEmptyPenStyleModelWithFamily(aFamilyModel);
            if(ret == null){
                DrUtLogger.error(0, null);
                break;
            }
                
            // 矢じりペン用のペンタイプへ更新
            DrAcModel.setIntPropertyForName("P", 
                    DrStPenType.ARROW, ret);
        } while (false);
        return ret;
    }
    
    //----------------------------------------------------------------------
    // チェック
    public static boolean checkArrowPenStyleModel(IModel aModel) {
        // True only when the model passes the generic pen style check and its stored pen type is
        // ARROW.
        return DrStPenStyle.checkPenStyleModel(aModel)
                && DrStPenStyle.getPenTypeFromModel(aModel) == DrStPenType.ARROW;
    }
    
    //----------------------------------------------------------------------
    // ファクトリーメソッド
    // 
    public static DrStArrowPenStyle newArrowPenStyleWithFamily(IModel aFamilyModel) {
        IModel model = null;
        DrStArrowPenStyle ret = null;
        do {
            // With a null family no model is created, so the style runs on defaults and its save
            // methods write nothing.
            if (aFamilyModel != null) {
                model = DrStArrowPenStyle.newEmptyArrowPenStyleModelWithFamily(aFamilyModel);
            }
            ret = (DrStArrowPenStyle) (new DrStArrowPenStyle()).initWithModel(model);
        } while (false);
        return ret;
    }

    // ========================================================================
    // Private
    
    private void updateHeadType(DrStArrowHeadType aHeadType) {
        // The five drawn head types are stored as given; NONE and any other value take the default
        // branch and become NONE.
        switch (aHeadType) {
            case HAT:
            case PARASOL:
            case ROUND_PARASOL:
            case TRIANGLE:
            case RIGHT_TRIANGLE:
            {
                this.m_headType = aHeadType;
            }
                break;

            default:
            {
                this.m_headType = DrStArrowHeadType.NONE;
            }
        }
    }

    /**
     * START, END and BOTH are kept; NONE and anything else become NONE.
     */
    private void updateHeadPosition(DrStArrowHeadPosition aHeadPosition) {
        switch (aHeadPosition) {
            case START:
            case END:
            case BOTH:
            {
                this.m_headPosition = aHeadPosition;
            }
                break;
                
            default:
            {
                this.m_headPosition = DrStArrowHeadPosition.NONE;
            }
                break;
        }
    }
    
    private void updateHeadRatio(float aHeadRatio) {
        // No clamping is done: the ratio is stored as given, including zero or negative values.
        this.m_headRatio = aHeadRatio;
    }
    
    private void saveHeadType() {
        do {
            if (this.model() == null) {
                break;
            }
            
            // A non-NONE type is written; NONE removes the key, so the model records a head type
            // only when there is a real head.
            if (this.m_headType != DrStArrowHeadType.NONE) {
                DrAcModel.setIntPropertyForName(MODEL_PROPERTY_HEAD_TYPE, this.m_headType, this.model());
            }
            else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_HEAD_TYPE, this.model());
            }
        } while (false);
    }

    private void saveHeadPosition() {
        do {
            if (this.model() == null) {
                break;
            }
            
            // The same rule applies to the position: NONE removes the key.
            if (this.m_headPosition != DrStArrowHeadPosition.NONE) {
                DrAcModel.setIntPropertyForName(MODEL_PROPERTY_HEAD_POSITION, this.m_headPosition, this.model());
            }
            else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_HEAD_POSITION, this.model());
            }
        } while (false);
    }

    private void saveHeadRatio() {
        do {
            if (this.model() == null) {
                break;
            }
            
            // An exact comparison with the default 4.0 decides between storing the ratio and
            // removing the key.
            if (this.m_headRatio != DrStArrowHeadDefaultRatio) {
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_HEAD_RATIO, this.m_headRatio, this.model());
            }
            else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_HEAD_RATIO, this.model());
            }
        } while (false);
    }
}
