/*
 * Holds one pending geometric edit (translate, resize, scale, rotate or extra-handle edit) as its
 * parameters plus an Android Matrix, and works out how a given rect should move and stretch under
 * it. Each public set* call first resets every field and then fills only the values for its edit
 * type, so one edit is held at a time. updateVariationForRectInDegrees or its radians form is then
 * called for each rect to fill the rect* results from the stored edit. Those results stay until
 * the next update, clearVariation or set* call.
 */
package com.zenvitec.un.draw2.module.element;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;

/**
 * 編集に関するコンテキスト
 */
public class DrEditContext {
    // メンバ変数
    private DrEditType m_editType;
    private float      m_translateX;
    private float      m_translateY;
    private float      m_resizeX;
    private float      m_resizeY;
    private float      m_scale;
    private float      m_angleInDegrees;
    private float      m_angleInRadians;
    /**
     * Pivot for resize, scale and rotate, kept both here and in m_fixedPointX/Y; reset sets both
     * to Float.MAX_VALUE, and translate or extra-handle edits leave them there.
     */
    private final PointF   m_fixedPoint       = new PointF();
    private float      m_fixedPointX;
    private float      m_fixedPointY;
    /**
     * Absolute value of the scale factor for a SCALE edit, otherwise 1.
     */
    private float      m_contentScale;
    /**
     * Stays identity when the edit changes nothing or its parameters were rejected;
     * updateVariationForRectInDegrees relies on that to skip all delta work.
     */
    private final Matrix   m_transform       = new Matrix();
    private DrOvRubberBandHandle m_extraHandle;
    private final PointF   m_extraHandleCenterPoint = new PointF();

    // メンバ変数
    // 変化差分
    private final RectEx   m_rect            = new RectEx();
    /**
     * Results of the last variation update; the defaults (0 offset, factor 1, no reversal) mean
     * the rect is unchanged.
     */
    private float      m_rectTranslateX;
    private float      m_rectTranslateY;
    private float      m_rectScaleWidth;
    private float      m_rectScaleHeight;
    private float      m_rectAngleInDegrees;
    private float      m_rectAngleInRadians;
    private boolean    m_rectIsReversingX;
    private boolean    m_rectIsReversingY;

    // edittypeのセット(各種初期化に伴う）
    public void setTranslateContext(final float translateX, final float translateY) { reset(); initTranslateContext(translateX, translateY); }
    public void setResizeContext   (final float resizeX   , final float resizeY, final PointF fixedPoint) { reset(); initResizeContext   (resizeX   , resizeY, fixedPoint); }
    public void setScaleContext    (final float scale     , final PointF fixedPoint) { reset(); initScaleContext    (scale     , fixedPoint); }
    public void setRotateContextWithAngleInDegrees(final float angleInDegrees, final PointF fixedPoint) { reset(); initRotateContextWithAngleInDegrees(angleInDegrees, fixedPoint); }
    public void setRotateContextWithAngleInRadians(final float angleInRadians, final PointF fixedPoint) { reset(); initRotateContextWithAngleInRadians(angleInRadians, fixedPoint); }
    public void setEditExtraHandleContext(final PointF centerPoint, DrOvRubberBandHandle extraHandle) { reset(); initEditExtraHandleContext(centerPoint, extraHandle); }

    public DrEditType editType(){ return m_editType; }
    public float      translateX() { return m_translateX; }
    public float      translateY() { return m_translateY; }
    public float      resizeX   () { return m_resizeX; }
    public float      resizeY   () { return m_resizeY; }
    public float      scale     () { return m_scale; }
    public float      angleInDegrees() { return m_angleInDegrees; }
    public float      angleInRadians() { return m_angleInRadians; }
    /**
     * Returns the internal instance, so changes made by a caller alter this context.
     */
    public PointF     fixedPoint() { return m_fixedPoint; }
    public float      fixedPointX() { return m_fixedPointX; }
    public float      fixedPointY() { return m_fixedPointY; }
    public float      contentScale() { return m_contentScale; }
    public Matrix     transform()    { return m_transform; }
    public DrOvRubberBandHandle extraHandle(){ return m_extraHandle; }
    public PointF     extraHandleCenterPoint(){ return m_extraHandleCenterPoint; }

    // Rect
    public RectEx      rect(){ return m_rect; }
    public float       rectTranslateX() { return m_rectTranslateX; }
    public float       rectTranslateY() { return m_rectTranslateY; }
    public float       rectScaleWidth() { return m_rectScaleWidth; }
    public float       rectScaleHeight(){ return m_rectScaleHeight; }
    public boolean     rectIsReversingX() { return m_rectIsReversingX; }
    public boolean     rectIsReversingY() { return m_rectIsReversingY; }

    /**
     * Copies the rect and its angle, resets the deltas to "no change", then delegates to the
     * helper for the current edit type; the helpers read m_rect, so the copy must come first.
     */
    public void updateVariationForRectInDegrees(final RectEx rect, final float angleInDegrees) {
        // A null rect is logged and the earlier results are kept as they were.
        if(IOSUtil.CGRectIsNull(rect)){ DrUtLogger.error(0, null); return; }

        // バリエーションを更新
        m_rect.set(rect);

        // フラグをクリアした上で
        m_rectTranslateX = 0.0f;
        m_rectTranslateY = 0.0f;
        m_rectScaleWidth  = 1.0f;
        m_rectScaleHeight = 1.0f;
        m_rectAngleInDegrees = angleInDegrees;
        m_rectAngleInRadians = DrUtMathUtility.radianFromDegree(m_rectAngleInDegrees);
        m_rectIsReversingX = false;
        m_rectIsReversingY = false;

        // 拡張ハンドル編集時と無変換時はバリエーションを算出しない
        if(m_editType == DrEditType.EDIT_EXTRA_HANDLE || m_transform.isIdentity()){ return; }

        switch(m_editType){
            case TRANSLATE:
                updateVariationByTranslate();
                break;
            case RESIZE:
                updateVariationByResize();
                break;
            case SCALE:
                updateVariationByScale();
                break;
            case ROTATE:
                updateVariationByRotate();
                break;
        }
    }
    /**
     * Converts to degrees and delegates, so both entry points keep the angle in the same form.
     */
    public void updateVariationForRectInRadians(final RectEx rect, final float angleInRadians) { updateVariationForRectInDegrees(rect, DrUtMathUtility.degreeFromRadian(angleInRadians)); };
    /**
     * Puts the rect back to the null rect and every delta back to its "no change" default; reset
     * calls this too.
     */
    public void clearVariation(){
        m_rect.set(IOSUtil.CGRectNull);
        m_rectTranslateX = 0.0f;
        m_rectTranslateY = 0.0f;
        m_rectScaleWidth = 1.0f;
        m_rectScaleHeight = 1.0f;
        m_rectAngleInDegrees = 0.0f;
        m_rectAngleInRadians = 0.0f;
        m_rectIsReversingX = false;
        m_rectIsReversingY = false;
    }

    /**
     * True only for a negative resize component or a negative scale; the other edit types always
     * give false.
     */
    public boolean isReverse() {
        boolean result = false;
        switch(m_editType){
            case RESIZE:
                result = (m_resizeX < 0.0f || m_resizeY < 0.0f);
                break;
            case SCALE:
                result = (m_scale < 0.0f);
                break;
        }
        return result;
    }

    // メソッド(private), --------------------------------------------------------------------------
    // 初期化
    private void reset(){
        m_editType = DrEditType.NONE;
        m_translateX = 0.0f;
        m_translateY = 0.0f;
        m_resizeX = 1.0f;
        m_resizeY = 1.0f;
        m_scale   = 1.0f;
        m_angleInDegrees = 0.0f;
        m_angleInRadians = 0.0f;
        // Float.MAX_VALUE marks the pivot as unset.
        m_fixedPoint.set(Float.MAX_VALUE, Float.MAX_VALUE); // reset
        m_fixedPointX = Float.MAX_VALUE; // reset
        m_fixedPointY = Float.MAX_VALUE; // reset
        m_contentScale = 1.0f;
        m_transform.reset();
        m_extraHandle = null;
        m_extraHandleCenterPoint.set(Float.MAX_VALUE, Float.MAX_VALUE); // reset
        clearVariation();
    }
    private void initTranslateContext(final float translateX, final float translateY){
        // 移動(translate)
        m_editType = DrEditType.TRANSLATE;
        m_translateX = translateX;
        m_translateY = translateY;

        // transformの生成
        if(!(m_translateX == 0 && m_translateY == 0)) { m_transform.setTranslate(m_translateX, m_translateY); }

    }
    private void initResizeContext(final float resizeX, final float resizeY, final PointF fixedPoint){
        // 伸縮(resize)
        m_editType = DrEditType.RESIZE;
        // A zero factor is logged and rejected: the type is still RESIZE, but the transform stays
        // identity and the pivot unset, so updates compute nothing and isReverse gives false.
        if(resizeX == 0.0f || resizeY == 0.0f){ DrUtLogger.error(0, null); return; }
        m_fixedPoint.set(fixedPoint);
        m_fixedPointX = fixedPoint.x;
        m_fixedPointY = fixedPoint.y;

        // transformの生成
        if(!(resizeX == 1.0 && resizeY == 1.0)){
            m_resizeX = resizeX;
            m_resizeY = resizeY;
            m_transform.setScale(m_resizeX, m_resizeY, m_fixedPointX, m_fixedPointY);
        }
    }
    private void initScaleContext(final float scale, final PointF fixedPoint){
        // 拡縮(scale)
        m_editType = DrEditType.SCALE;
        if(scale == 0.0f){ DrUtLogger.error(0, null); return;}
        m_fixedPoint.set(fixedPoint);
        m_fixedPointX = fixedPoint.x;
        m_fixedPointY = fixedPoint.y;

        // transformの生成
        if(!(scale == 1.0)){
            m_scale = scale;
            // Example: scale -2 gives contentScale 2, while the matrix keeps the sign and mirrors
            // about the pivot.
            m_contentScale  = Math.abs(m_scale);
            m_transform.setScale(m_scale, m_scale, m_fixedPointX, m_fixedPointY);
        }
    }
    private void initRotateContextWithAngleInDegrees(final float angleInDegrees, final PointF fixedPoint){
        // 回転(rotate)
        m_editType = DrEditType.ROTATE;
        m_fixedPoint.set(fixedPoint);
        m_fixedPointX = fixedPoint.x;
        m_fixedPointY = fixedPoint.y;

        // transformの生成
        m_angleInDegrees = DrUtMathUtility.adjustDegree(angleInDegrees);
        if(!(m_angleInDegrees == 0.0)){
            m_angleInRadians = DrUtMathUtility.radianFromDegree(m_angleInDegrees);
            m_transform.setRotate(m_angleInDegrees, m_fixedPointX, m_fixedPointY);
        }
    }
    private void initRotateContextWithAngleInRadians(final float angleInRadians, final PointF fixedPoint){
        // 回転(rotate)
        m_editType = DrEditType.ROTATE;
        m_fixedPoint.set(fixedPoint);
        m_fixedPointX = fixedPoint.x;
        m_fixedPointY = fixedPoint.y;

        // transformの生成
        m_angleInDegrees = DrUtMathUtility.degreeFromRadian(angleInRadians);
        if(!(m_angleInDegrees == 0.0)){
            m_angleInRadians = DrUtMathUtility.radianFromDegree(m_angleInDegrees);
            m_transform.setRotate(m_angleInDegrees, m_fixedPointX, m_fixedPointY);
        }
    }
    private void initEditExtraHandleContext(final PointF centerPoint, DrOvRubberBandHandle extraHandle){
        // 拡張ハンドル
        m_editType = DrEditType.EDIT_EXTRA_HANDLE;
        m_extraHandle = extraHandle;
        // The center is copied into the internal point, so later changes to the caller's PointF
        // have no effect.
        m_extraHandleCenterPoint.set(centerPoint);
    }

    // Rectの差分算出
    private void updateVariationByTranslate(){
        // A translation moves the rect by exactly the edit offset and keeps its size.
        m_rectTranslateX = m_translateX;
        m_rectTranslateY = m_translateY;
    }
    private void updateVariationByResize(){
        if(m_resizeX == 1.0f && m_resizeY == 1.0f){ return; }

        // transformを補正
        float centerX = IOSUtil.CGRectGetMidX(m_rect);
        float centerY = IOSUtil.CGRectGetMidY(m_rect);
        // This offset moves the center to where scaling about the pivot would put it. Example:
        // rect (0,0,10,10), center (5,5), pivot (0,0), resize (2,1) gives offset (5,0); scaling
        // about the center gives x -5 to 15, and shifting by 5 gives 0 to 20, the same as scaling
        // about the pivot.
        float variationTraX = (centerX - m_fixedPointX) * (m_resizeX - 1);
        float variationTraY = (centerY - m_fixedPointY) * (m_resizeY - 1);

        Matrix tmptransForm = new Matrix();

        tmptransForm.setTranslate(centerX, centerY);
        // When the rect's angle falls in the axis-switching zone, the X and Y factors are applied
        // to the opposite sides of the rect, and the reversal flags are swapped to match.
        if( DrUtMathUtility.checkAxisSwitchingZoneForAngleInDegrees(m_rectAngleInDegrees)){
            tmptransForm.preScale(m_resizeY, m_resizeX);
            m_rectIsReversingX = m_resizeY < 0;
            m_rectIsReversingY = m_resizeX < 0;
        }else{
            tmptransForm.preScale(m_resizeX, m_resizeY);
            m_rectIsReversingX = m_resizeX < 0;
            m_rectIsReversingY = m_resizeY < 0;
        }
        // Built as translate(center)·scale·translate(-center), so the scale acts about the rect's
        // own center and the pivot shift is added afterwards.
        tmptransForm.preTranslate(-centerX, -centerY);
        RectEx tmpRect = IOSUtil.CGRectApplyAffineTransform(m_rect, tmptransForm);
        tmpRect.offset(variationTraX, variationTraY);
        m_rectTranslateX = tmpRect.x - m_rect.x;
        m_rectTranslateY = tmpRect.y - m_rect.y;
        m_rectScaleWidth  = tmpRect.width  / m_rect.width;
        m_rectScaleHeight = tmpRect.height / m_rect.height;
    }

    private void updateVariationByScale(){
        if(m_scale == 1.0f) { return; }

        // transformのバリエーションを補正
        float centerX = IOSUtil.CGRectGetMidX(m_rect);
        float centerY = IOSUtil.CGRectGetMidY(m_rect);
        // Same correction as for resize, with one factor for both axes.
        float variationTraX = (centerX - m_fixedPointX) * (m_scale - 1);
        float variationTraY = (centerY - m_fixedPointY) * (m_scale - 1);

        Matrix tmptransForm = new Matrix();
        tmptransForm.setScale(m_scale, m_scale, centerX, centerY);
        RectEx tmpRect = IOSUtil.CGRectApplyAffineTransform(m_rect, tmptransForm);
        tmpRect.offset(variationTraX, variationTraY);
        m_rectTranslateX = tmpRect.x - m_rect.x;
        m_rectTranslateY = tmpRect.y - m_rect.y;
        m_rectScaleWidth  = tmpRect.width  / m_rect.width;
        m_rectScaleHeight = tmpRect.height / m_rect.height;
        // A negative uniform scale mirrors both axes, so both flags follow its sign.
        m_rectIsReversingX = m_scale < 0;
        m_rectIsReversingY = m_rectIsReversingX;
    }

    private void updateVariationByRotate(){
        if(m_angleInDegrees == 0.0) { return; }

        // Only the movement of the rect center is recorded; width and height factors stay 1.
        // Example: center (10,0) rotated 90 degrees about (0,0) maps to (0,10), giving a
        // translation of (-10,10).
        PointF anchor = DrUtMathUtility.centerOfRect(m_rect);
        PointF newPoint = IOSUtil.CGPointApplyAffineTransform(anchor, m_transform);

        m_rectTranslateX = newPoint.x - anchor.x;
        m_rectTranslateY = newPoint.y - anchor.y;
    }
}
