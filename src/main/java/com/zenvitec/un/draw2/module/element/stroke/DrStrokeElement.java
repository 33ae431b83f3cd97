/*
 * Models a drawn stroke element that carries a pen style, an optional base stroke ID and a
 * start/end index pair placing it as a fraction of that base stroke, all mirrored into the
 * element's backing model. initWithTransform_ reads these values back from the model. activate_
 * registers the pen style with the context's style manager and the interval with the interval
 * manager, and deactivate_ releases both before the superclass runs. Sub-strokes and pen-style
 * changes build new elements that copy this one's flags, transform and indices. A per-curve length
 * table built from quadratic Bézier points converts between a curve parameter and an index, while
 * the underscore hooks return neutral defaults at this level.
 */
package com.zenvitec.un.draw2.module.element.stroke;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.style.DrStStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenType;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.DrEraseContext;
import com.zenvitec.un.draw2.module.element.DrHighlightContext;
import com.zenvitec.un.draw2.module.element.DrPointsBaseElement;

import java.util.ArrayList;

/**
 * A class of stroke elements.<br/>
 *
 * ストローク要素クラス。
 */
public class DrStrokeElement extends DrPointsBaseElement {
    /**
     * Keys under which the stroke type, pen-style sub-model, indices and base stroke ID are kept
     * in the element model; the save and load code below must use the same keys for data to
     * survive a round trip.
     */
    protected static final String MODEL_PROPERTY_STROKE_TYPE = "t";
    protected static final String MODEL_PROPERTY_PEN_STYLE = "p";
    protected static final String MODEL_PROPERTY_START_INDEX = "s";
    protected static final String MODEL_PROPERTY_END_INDEX = "e";
    protected static final String MODEL_PROPERTY_BASE_STROKE_ID = "b";

    /**
     * Pen style in use; while active it is the style manager's shared instance, and each
     * assignment while active is paired with useStyle and disuseStyle calls.
     */
    private DrStPenStyle m_penStyle;
    /**
     * Start and end of this stroke as fractions of the base stroke; setIndexesWithBaseStrokeId
     * keeps both in 0..1 with start not above end, and both are 0 when the model holds neither.
     */
    private double m_startIndex;
    private double m_endIndex;
    /**
     * ID of the stroke this one was cut from; null when the stroke is not a piece, in which case
     * activate_ registers no interval.
     */
    private DrUtId m_baseStrokeId;

    /**
     * Length of each quadratic curve, in curve order, filled by updatePathLengthsWithBezierPoints.
     */
    private ArrayList<Double> m_pathLengths;
    /**
     * Running total of curve lengths, so entry i is the length from the start through curve i; it
     * always has the same size as m_pathLengths.
     */
    private ArrayList<Double> m_pathTotalLengths;

    //--------------------------------------------------------------------------------------------------------------
    //public
    //--------------------------------------------------------------------------------------------------------------

    //================================
    // Basic
    //================================

    /**
     * Get the type of stroke.<br/>
     * ストローク要素のタイプを取得する。
     *
     * @return DrStrokeType The type of stroke element.<br/>
     *                      ストローク要素のタイプ。
     */
    public DrStrokeType strokeType() {
        // Every public accessor below follows the same guard: after destruction it logs and
        // returns a neutral value instead of reading fields that destroy_ has cleared.
        DrStrokeType ret;
        if(isDestroyed()) {
            DrUtLogger.error(0, null); //already destroyed.
            ret = DrStrokeType.NONE;
        } else {
            ret = strokeType_();
        }
        return ret;
    }
    /**
     * Hook that reports the concrete stroke kind; NONE at this level, which also sends activate_
     * to its default branch when no pen style is set.
     */
    protected DrStrokeType strokeType_() {
        return DrStrokeType.NONE;
    }

    /**
     * Get the start index.<br/>
     * 開始インデックスを取得する。
     *
     * @return double The start index.<br/>
     *                開始インデックス。
     */
    public double startIndex() {
        double ret;
        if(isDestroyed()) {
            DrUtLogger.error(0, null); //already destroyed.
            ret = 0;
        } else {
            ret = m_startIndex;
        }
        return ret;
    }

    /**
     * Get the end index.<br/>
     * 終了インデックスを取得する。
     *
     * @return double The end index.<br/>
     *                終了インデックス。
     */
    public double endIndex() {
        double ret;
        if(isDestroyed()) {
            DrUtLogger.error(0, null); //already destroyed.
            ret = 0;
        } else {
            ret = m_endIndex;
        }
        return ret;
    }

    /**
     * Get the base stroke ID.<br/>
     * 基準ストローク ID を取得する。
     *
     * @return DrUtId The base stroke ID.<br/>
     *                基準ストローク ID。
     */
    public DrUtId baseStrokeId() {
        DrUtId ret = null;
        if(isDestroyed()) {
            DrUtLogger.error(0, null); //already destroyed.
        } else {
            ret = m_baseStrokeId;
        }
        return ret;
    }

    /**
     * Get the pen style.<br/>
     * ペンスタイルを取得する。
     *
     * @return DrStPenStyle The pen style.<br/>
     *                      ペンスタイル。
     */
    public DrStPenStyle penStyle() {
        DrStPenStyle ret = null;
        if(isDestroyed()) {
            DrUtLogger.error(0, null); //already destroyed.
        } else {
            ret = m_penStyle;
        }
        return ret;
    }

    /**
     * Set the pen style.<br/>
     * ペンスタイルを設定する。
     *
     * @param penStyle The new pen style.<br/>
     *                 新しいペンスタイル。
     */
    public void setPenStyle(DrStPenStyle penStyle) {
        if(isDestroyed()) {
            DrUtLogger.error(0, null); //already destroyed.
            return;
        }
        // A null style is allowed and skips the check, so passing null clears the pen style.
        if(penStyle != null && !checkPenStyle_(penStyle)) {
            DrUtLogger.error(1, null); //bad argument.
            return;
        }
        // The previous style is kept because updatePenStyle overwrites m_penStyle and
        // applyPenStyle_ needs both values.
        DrStPenStyle oldPenStyle = m_penStyle;
        if(updatePenStyle(penStyle)) {
            // The new style is already stored and saved by this point, so a false return from the
            // hook only skips covers and repaint; at this level the hook always returns false.
            if(!applyPenStyle_(m_penStyle, oldPenStyle)) {
                return;
            }
            // Only an active element has covers and a display to refresh; an inactive one picks
            // the style up on activation.
            if(isActive()) {
                updateCovers();
                repaint_();
            }
        }
    }

    //================================
    // Erase
    //================================
    /**
     * Check whether the stroke is interected with the eraser at the intervals where the stroke will be altered,
     * the result has been stored to the EraseContext object.<br/>
     * ストロークと消しゴムの交差する区間を求める。<br/>
     *
     * @param beginPoint The start point of the eraser.<br/>
     *                   消しゴムの始点。
     * @param endPoint The end point of the eraser.<br/>
     *                 消しゴムの終点。
     * @param eraseWidth The eraser width.<br/>
     *                   消しゴムの幅。
     * @param eraseContext The object to store the erase result.<br/>
     *                     結果を保存するオブジェクト。
     */
    void checkEraseIntervalsBySegment(PointF beginPoint, PointF endPoint, float eraseWidth, DrEraseContext eraseContext) {
        // Package-level entry that checks every cover, unlike the public variant below, which
        // checks one given cover after range-checking it.
        if(isDestroyed()) {
            DrUtLogger.error(0, null); //already destroyed.
            return;
        }
        if(!isErasable()) {
            DrUtLogger.error(1, null); //not erasable.
            return;
        }
        if(eraseContext == null) {
            DrUtLogger.error(2, null); //bad argument.
            return;
        }
        // coverCount() is re-read on each pass, and each cover adds its own intervals to the
        // shared eraseContext.
        for (int cover=0; cover<coverCount(); cover++) {
            checkEraseIntervalsBySegmentWithPoints_(beginPoint, endPoint, eraseWidth, eraseContext, cover);
        }
    }
    public void checkEraseIntervalsBySegmentWithPoints(PointF beginPoint, PointF endPoint, float eraseWidth, DrEraseContext eraseContext, int cover) {
        if(isDestroyed()) {
            DrUtLogger.error(0, null); //already destroyed.
            return;
        }
        if(!isErasable()) {
            DrUtLogger.error(1, null); //not erasable.
            return;
        }
        if(eraseContext == null) {
            DrUtLogger.error(2, null); //bad argument.
            return;
        }
        // Only the upper bound is tested here; the cover index is otherwise passed straight to the
        // hook.
        if(cover >= coverCount()) {
            DrUtLogger.error(3, null); //bad argument.
            return;
        }
        checkEraseIntervalsBySegmentWithPoints_(beginPoint, endPoint, eraseWidth, eraseContext, cover);
    }
    /**
     * Empty at this level, so erasing a plain stroke records no intervals.
     */
    protected void checkEraseIntervalsBySegmentWithPoints_(PointF beginPoint, PointF endPoint, float eraseWidth, DrEraseContext eraseContext, int cover) {
    }

    //================================
    // Division
    //================================
    /**
     * Break up the stroke according to the specified indices.<br/>
     * 分割を実行する。
     *
     * @param startIndex The start index.<br/>
     *                   開始インデックス。
     * @param endIndex The end index.<br/>
     *                 終了インデックス。
     * @return DrStrokeElement The new stroke.<br/>
     *                         新しい線。
     */
    public DrStrokeElement createSubStrokeWithIndices(double startIndex, double endIndex) {
        DrStrokeElement stroke = null;
        if(isDestroyed()) {
            DrUtLogger.error(0, null); //already destroyed.
        } else if(startIndex < m_startIndex
                || endIndex > m_endIndex
                || endIndex <= startIndex) {
            DrUtLogger.error(1, null); //bad argument.
        } else {
            stroke = createSubStrokeWithIndices_(startIndex, endIndex);
            if(stroke == null) {
                DrUtLogger.error(2, null);
            } else {
                // The hook builds only the geometry, so rotation, scale, capability flags, a clone
                // of the information and the transform are copied here to make the piece behave
                // like its parent.
                stroke.updateAngleInDegrees(angleInDegrees());
                stroke.updateContentScale(contentScale());
                stroke.updateIsSelectable(isSelectable());
                stroke.updateIsMovable(isMovable());
                stroke.updateIsResizable(isResizable());
                stroke.updateIsReversible(isReversible());
                stroke.updateIsRotatable(isRotatable());
                stroke.updateIsErasable(isErasable());
                stroke.setInformation(information()!=null ? information().clone():null);
                stroke.updateTransform(transform());
                // Indices always refer to the original stroke: a piece of a piece keeps the first
                // base ID, while a piece of an unsplit stroke uses this stroke's uid as its base.
                if(m_baseStrokeId != null) {
                    // setIndexesWithBaseStrokeId ignores active elements, so the indices are
                    // recorded only if the hook returns a stroke that has not been activated.
                    stroke.setIndexesWithBaseStrokeId(m_baseStrokeId, startIndex, endIndex);
                } else {
                    stroke.setIndexesWithBaseStrokeId(uid(), startIndex, endIndex);
                }
            }
        }
        return stroke;
    }
    /**
     * Hook for building the piece between two indices; returning null here makes the public method
     * log and return null.
     */
    protected DrStrokeElement createSubStrokeWithIndices_(double startIndex, double endIndex) {
        return null;
    }

    //--------------------------------------------------------------------------------------------------------------
    //protected
    //--------------------------------------------------------------------------------------------------------------
    protected boolean checkPenStyle_(DrStPenStyle penStyle) {
        return true;
    }
    /**
     * Hook that pushes a new style into the stroke's drawing data; here it does nothing and
     * reports false.
     */
    protected boolean applyPenStyle_(DrStPenStyle newStyle, DrStPenStyle oldStyle) {
        return false;
    }
    /**
     * Returns true only when the stored style actually changed; identity, not equality, is
     * compared first.
     */
    protected boolean updatePenStyle(DrStPenStyle penStyle) {
        boolean ret = false;
        if(m_penStyle != penStyle) {
            if(isActive()) {
                // When active, an equal style already held by the style manager replaces the
                // argument, so equal styles share one instance and its use count.
                DrStStyle style = context().styleManager().getStyleEqualsToStyle(penStyle);
                if(style != null && style instanceof DrStPenStyle) {
                    penStyle = (DrStPenStyle) style;
                }
                // The swap can land on the style already in use, in which case nothing changes and
                // false is returned.
                if(penStyle == m_penStyle) {
                    return ret;
                }
                // Release the old style before taking the new one so the manager's use counts stay
                // balanced with activate_ and deactivate_.
                if(m_penStyle != null) {
                    context().styleManager().disuseStyle(m_penStyle);
                }
                if(penStyle != null) {
                    context().styleManager().useStyle(penStyle);
                }
            }
            // An inactive element just stores the style; activate_ later calls useStyle on it.
            m_penStyle = penStyle;
            // The model copy is kept in step so the style survives a reload through
            // initWithTransform_.
            if(model() != null) {
                savePenStyleToModel(model(), m_penStyle);
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Expects the points laid out as one start point followed by (control, end) pairs, with curve
     * i using points 2i, 2i+1 and 2i+2, so 5 points give 2 curves.
     */
    public void updatePathLengthsWithBezierPoints(PointArray bezierPoints) {
        m_pathLengths.clear();
        m_pathTotalLengths.clear();
        int bezierPointCount = DrAcPointArray.count(bezierPoints);
        // With no points both tables stay empty, and parameterFromIndex then logs and returns 0.
        if(bezierPointCount != 0) {
            float totalLength = 0;
            PointF beginPoint = DrAcPointArray.pointAtIndex(0, bezierPoints);
            // The counter advances by two inside the body, once for the control point and once for
            // the end point.
            for (int ctr=1; ctr<bezierPointCount; ) {
                PointF conPoint = DrAcPointArray.pointAtIndex(ctr, bezierPoints);
                ctr++;
                PointF endPoint = DrAcPointArray.pointAtIndex(ctr, bezierPoints);
                ctr++;
                double curveLength = DrUtPathUtility.getQuadCurveLength(beginPoint, conPoint, endPoint, 0, 1);
                totalLength += curveLength;
                m_pathLengths.add(curveLength);
                m_pathTotalLengths.add((double)totalLength);
                // Each curve starts at the previous curve's end point, which makes the curves one
                // continuous path.
                beginPoint = endPoint;
            }
        }
    }
    /**
     * Converts a curve parameter (integer part = curve number, fraction = position on that curve)
     * into an index by measuring the arc length up to it. It relies on the length tables having
     * been built from the same bezierPoints.
     */
    protected double indexFromParameter(float parameter, PointArray bezierPoints) {
        double index;
        // The parameter runs from 0 to the number of curves, e.g. 0..2 for two curves.
        float maxParameter = m_pathLengths.size();
        if(parameter < 0 || parameter > maxParameter) {
            DrUtLogger.error(0, null);
            index = m_startIndex;
        } else if(parameter == 0) {
            index = m_startIndex;
        } else if(parameter == maxParameter) {
            index = m_endIndex;
        } else  {
            int cover = (int) Math.floor(parameter);
            float coverParameter = parameter - cover;
            // Curve number cover needs points up to 2*cover+2; if the array is too short, the call
            // logs and falls back to the start index.
            if(2*cover + 2 >= DrAcPointArray.count(bezierPoints)) {
                DrUtLogger.error(1, null);
                index = m_startIndex;
            } else {
                double partialLength;
                // A whole-number parameter sits exactly at the end of the previous curve, so the
                // running total can be read without measuring. For example, with curve lengths 3
                // and 1, totals 3 and 4, indices 0.2..0.6 and parameter 1.0, the partial length is
                // 3, the ratio is 0.75 and the index is 0.2+0.4*0.75 = 0.5.
                if(coverParameter == 0) {
                    partialLength = m_pathTotalLengths.get(cover-1);
                } else {
                    int ctr = 2*cover;
                    PointF beginPoint = DrAcPointArray.pointAtIndex(ctr,   bezierPoints);
                    PointF conPoint   = DrAcPointArray.pointAtIndex(ctr+1, bezierPoints);
                    PointF endPoint   = DrAcPointArray.pointAtIndex(ctr+2, bezierPoints);
                    // The length fraction up to coverParameter on this curve, applied to that
                    // curve's stored length, plus the lengths of all earlier curves.
                    double ratio = DrUtPathUtility.getQuadCurveLengthRatio(beginPoint, conPoint, endPoint, coverParameter);
                    partialLength = m_pathLengths.get(cover) * ratio;
                    if(cover > 0) {
                        partialLength += m_pathTotalLengths.get(cover-1);
                    }
                }
                // The last running total is the whole path length, and the share of it reached is
                // mapped linearly onto start..end.
                double totalLength = m_pathTotalLengths.get(m_pathTotalLengths.size()-1);
                double ratio = partialLength / totalLength;
                index = m_startIndex + (m_endIndex-m_startIndex) * ratio;
                // Indices are fractions of the base stroke, so any result outside 0..1 is logged
                // and replaced by the start index.
                if(index < 0 || index > 1) {
                    DrUtLogger.error(2, null);
                    index = m_startIndex;
                } else {
                    // round to 14 decimal places
                    int r = 14;
                    // Rounding to 14 decimal places keeps values derived from floats comparable
                    // with stored indices, e.g. against the exact start and end checks in
                    // parameterFromIndex.
                    double multiple = Math.pow(10, r);
                    index = Math.round(index * multiple) / multiple;
                }
            }
        }
        return index;
    }
    /**
     * Inverse of indexFromParameter: maps an index in start..end to a curve parameter by finding
     * the curve that contains the matching arc length. It uses the same length tables and point
     * layout.
     */
    protected float parameterFromIndex(double index, PointArray bezierPoints) {
        float parameter;
        if(index < m_startIndex || index > m_endIndex) {
            DrUtLogger.error(0, null);
            parameter = 0;
        } else if(m_startIndex == m_endIndex) {
            parameter = 0;
        } else if(index == m_startIndex) {
            parameter = 0;
        } else {
            parameter = 0;
            int bezierCount = m_pathLengths.size();
            if(bezierCount == 0) {
                DrUtLogger.error(1, null);
            } else if(index == m_endIndex) {
                // The end index maps exactly to the last curve's end, i.e. a parameter equal to
                // the curve count.
                parameter = bezierCount;
            } else {
                // Starts from the curve count so that, if rounding leaves lengthFromStart just
                // above the summed lengths, the result is still the path's end.
                parameter = bezierCount;
                // For example, with indices 0.2..0.6, curve lengths 3 and 1 and index 0.5, the
                // ratio is 0.75 and lengthFromStart is 4*0.75 = 3, which the loop finds at the end
                // of curve 0.
                double ratio = (index-m_startIndex) / (m_endIndex-m_startIndex);
                double lengthFromStart = m_pathTotalLengths.get(bezierCount-1) * ratio;
                double endPrevious = 0;
                for (int cover=0; cover<bezierCount; cover++) {
                    double beginPrevious = endPrevious;
                    endPrevious += m_pathLengths.get(cover);
                    // The first curve whose running end reaches the target holds the point; ratio2
                    // is the fraction of that curve's length still needed, and it is converted
                    // back into that curve's own parameter.
                    if(endPrevious >= lengthFromStart) {
                        int ctr = 2 * cover;
                        double ratio2 = (lengthFromStart-beginPrevious) / (endPrevious-beginPrevious);
                        parameter = cover +
                                DrUtPathUtility.getQuadCurveParameter(DrAcPointArray.pointAtIndex(ctr, bezierPoints),
                                        DrAcPointArray.pointAtIndex(ctr + 1, bezierPoints),
                                        DrAcPointArray.pointAtIndex(ctr + 2, bezierPoints),
                                        ratio2);
                        break;
                    }
                }
            }
        }
        return parameter;
    }

    //--------------------------------------------------------------------------------------------------------------
    //Override
    //--------------------------------------------------------------------------------------------------------------

    //================================
    // Initialization / Destruction
    //================================
    @Override protected boolean initWithTransform_(Matrix transform, float angleInDegrees, float contentScale) {
        // Fields are reset before reading the model, so a model without these properties gives
        // indices 0..0, no base ID and no pen style.
        m_startIndex = 0;
        m_endIndex = 0;
        m_pathLengths = new ArrayList<Double>();
        m_pathTotalLengths = new ArrayList<Double>();

        if(model() != null) {
            IModel penStyleModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_PEN_STYLE, model());
            if(penStyleModel != null) {
                // An equal style already registered with the manager is preferred, which keeps one
                // shared instance per style.
                DrStStyle style = context().styleManager().getStyleByModel(penStyleModel);
                if(style != null) {
                    if(style instanceof DrStPenStyle) {
                        m_penStyle = (DrStPenStyle) style;
                    } else {
                        DrUtLogger.error(0, null);
                        // A stored style of the wrong kind is dropped from the model so the bad
                        // entry is not loaded again.
                        savePenStyleToModel(model(), null);
                    }
                } else {
                    // Otherwise a standalone style is rebuilt from the sub-model and its uid
                    // cleared, leaving it unregistered until the manager assigns one.
                    style = DrStStyle.restoreStyleFromModel(penStyleModel);
                    if(style == null || !(style instanceof DrStPenStyle)) {
                        DrUtLogger.error(1, null);
                        savePenStyleToModel(model(), null);
                    } else {
                        m_penStyle = (DrStPenStyle) style;
                        m_penStyle.setUid(null);
                    }
                }
                // A style that this stroke kind refuses is discarded in both the field and the
                // model, and activate_ will later apply a default.
                if(m_penStyle != null && !checkPenStyle_(m_penStyle)) {
                    DrUtLogger.error(2, null);
                    m_penStyle = null;
                    savePenStyleToModel(model(), null);
                }
            }
            // Reads start and end indices with the reset values as defaults, so missing keys mean
            // 0.
            m_startIndex = DrAcModel.doublePropertyForName(MODEL_PROPERTY_START_INDEX, m_startIndex, model());
            m_endIndex = DrAcModel.doublePropertyForName(MODEL_PROPERTY_END_INDEX, m_endIndex, model());
            m_baseStrokeId = DrAcModel.idForName(MODEL_PROPERTY_BASE_STROKE_ID, model());
        }
        return true;
    }

    //================================
    // Properties
    //================================
    @Override protected DrElementType type_() { return DrElementType.STROKE; }
    @Override protected RectEx bounds_() { return super.bounds_(); }
    /**
     * The three minimum-scale overrides return 0 here, while bounds, covers, editing and distance
     * calls fall through to the points base class.
     */
    @Override protected float minScale_() { return 0; }
    @Override protected float minScaleX_() { return 0; }
    @Override protected float minScaleY_() { return 0; }
    @Override protected int coverCount_() { return super.coverCount_(); }
    @Override protected RectEx coverAtIndex_(int index) { return super.coverAtIndex_(index); }

    //================================
    // Capabilities
    //================================
    @Override protected boolean repaintHighlightAlways_() { return false; }
    /**
     * All capabilities default to true; createSubStrokeWithIndices and
     * changePenStyleOfStrokeElement copy the current values from the source stroke.
     */
    @Override protected boolean isSelectable_() { return true; }
    @Override protected boolean isMovable_() { return true; }
    @Override protected boolean isResizable_() { return true; }
    @Override protected boolean isReversible_() { return true; }
    @Override protected boolean isRotatable_() { return true; }
    @Override protected boolean isErasable_() { return true; }

    //================================
    // Functional operations
    //================================
    @Override protected boolean editWithContext_(DrEditContext editContext) { return super.editWithContext_(editContext); }
    /**
     * Empty, so this stroke draws no highlight itself.
     */
    @Override protected void highlightWithContext_(DrHighlightContext highlightContext) { }
    @Override protected float distanceToPoint_(PointF point, int cover) { return super.distanceToPoint_(point, cover); }
    @Override protected float distanceToSegment_(PointF beginPoint, PointF endPoint, int cover) { return super.distanceToSegment_(beginPoint, endPoint, cover); }

    //================================
    // Activation / Deactivation
    //================================
    @Override protected void destroy_() {
        // Fields are cleared before the superclass tears down; after this every public accessor
        // takes its destroyed branch.
        m_penStyle = null;
        m_baseStrokeId = null;
        m_pathLengths = null;
        m_pathTotalLengths = null;
        super.destroy_();
    }
    @Override protected void activate_() {
        super.activate_();
        if(m_penStyle != null) {
            // A style the manager does not recognise, for example one rebuilt from the model in
            // initWithTransform_, is replaced by an equal registered one that this stroke kind
            // accepts, and the change is saved and applied.
            if(!context().styleManager().checkStyle(m_penStyle)) {
                DrStStyle style = context().styleManager().getStyleEqualsToStyle(m_penStyle);
                if(style != null && style instanceof DrStPenStyle && checkPenStyle_((DrStPenStyle)style)) {
                    DrStPenStyle oldStyle = m_penStyle;
                    m_penStyle = (DrStPenStyle) style;
                    if(model() != null) {
                        savePenStyleToModel(model(), m_penStyle);
                    }
                    applyPenStyle_(m_penStyle, oldStyle);
                }
            }
            // Registers use of the style whether or not it was swapped; deactivate_ makes the
            // matching disuseStyle call.
            context().styleManager().useStyle(m_penStyle);
        } else {
            DrUtLogger.error(0, null);
            // With no style, a default is cloned from the context by stroke type, with SIMPLE and
            // REDUCED both taking the simple pen; NONE only logs.
            switch (strokeType_()) {
                case SIMPLE:
                case REDUCED:
                    setPenStyle((DrStPenStyle) context().defaultSimplePenStyle().cloneWithFamily(model()));
                    break;
                case CALLIGRAPHIC:
                    setPenStyle((DrStPenStyle) context().defaultCalligraphicPenStyle().cloneWithFamily(model()));
                    break;
                case FOUNTAIN:
                    setPenStyle((DrStPenStyle) context().defaultFountainPenStyle().cloneWithFamily(model()));
                    break;
                default :
                    DrUtLogger.error(1, null);
                    break;
            }
        }
        // Only pieces that have both a base ID and their own uid take part in interval tracking,
        // keyed by uid.
        if(m_baseStrokeId != null && uid() != null) {
            context().intervalManager().addInterval(uid(), m_startIndex, m_endIndex, m_baseStrokeId);
        }
    }
    @Override protected void deactivate_() {
        // Releases the style and the interval before the superclass deactivates, mirroring the
        // steps in activate_.
        if(m_penStyle != null) {
            context().styleManager().disuseStyle(m_penStyle);
        }
        if(m_baseStrokeId != null && uid() != null) {
            context().intervalManager().removeInterval(uid());
        }
        super.deactivate_();
    }
    /**
     * Empty at this level; setPenStyle calls it after updating covers.
     */
    @Override protected void repaint_() {
    }

    //================================
    // Variations
    //================================
    @Override protected boolean applyPoints_() { return false; }
    @Override protected boolean applyVariationWithTransform_(Matrix transform, float angleInDegrees, float contentScale) { return super.applyVariationWithTransform_(transform, angleInDegrees, contentScale); }

    //--------------------------------------------------------------------------------------------------------------
    //public static
    //--------------------------------------------------------------------------------------------------------------
    public static boolean checkStrokeElementModel(IModel model) {
        // A model is a stroke model only if it passes the points-element check and its element
        // type is STROKE.
        return DrPointsBaseElement.checkPointsBaseElementModel(model)
                && DrElement.getTypeFromModel(model)==DrElementType.STROKE;
    }
    public static DrStrokeType getStrokeTypeFromModel(IModel model) {
        // A null model or a missing key gives NONE.
        return model==null ? DrStrokeType.NONE : DrAcModel.intPropertyForName(MODEL_PROPERTY_STROKE_TYPE, DrStrokeType.NONE, model);
    }
    public static IModel getPenStyleModelFromModel(IModel model) {
        return model==null ? null : DrAcModel.modelPropertyForName(MODEL_PROPERTY_PEN_STYLE, model);
    }
    /**
     * indexes must hold at least two slots; both are set to 0 first, so a null model or missing
     * keys leave 0 and 0 while the base ID is returned separately.
     */
    public static DrUtId getBaseStrokeIdAndCheckIndexesFromModel(IModel model, double[] indexes) {
        indexes[0] = 0;
        indexes[1] = 0;
        DrUtId ret;
        if(model == null) {
            ret = null;
        } else {
            indexes[0] = DrAcModel.doublePropertyForName(MODEL_PROPERTY_START_INDEX, indexes[0], model);
            indexes[1] = DrAcModel.doublePropertyForName(MODEL_PROPERTY_END_INDEX, indexes[1], model);
            ret = DrAcModel.idForName(MODEL_PROPERTY_BASE_STROKE_ID, model);
        }
        return ret;
    }
    /**
     * Strips all three piece properties, which turns the model back into that of an unsplit
     * stroke.
     */
    public static void removeBaseStrokeIdAndIndexesFromModel(IModel model) {
        if(model != null) {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_START_INDEX, model);
            DrAcModel.removePropertyForName(MODEL_PROPERTY_END_INDEX, model);
            DrAcModel.removePropertyForName(MODEL_PROPERTY_BASE_STROKE_ID, model);
        }
    }
    public static IModel newEmptyStrokeElementModelWithFamily(IModel family) {
        IModel model = DrPointsBaseElement.newEmptyPointsBaseElementModelWithFamily(family);
        if(model != null) {
            // Stamps the STROKE element type into the new model under its key; a null model is
            // only logged.
            DrAcModel.setIntPropertyForName("T", DrElementType.STROKE, model);
        } else {
            DrUtLogger.error(0, null);
        }
        return model;
    }
    /**
     * Returns the same stroke when the new style's pen type matches the old one and changes it in
     * place; otherwise it returns a new element of the matching kind built on the old one's model
     * family. Callers must handle either outcome and swap the element themselves when a new one
     * comes back.
     */
    public static DrStrokeElement changePenStyleOfStrokeElement(DrStrokeElement oldStroke, DrStPenStyle newPenStyle) {
        DrStrokeElement newStroke;
        if(oldStroke == null) {
            DrUtLogger.error(0, null); //bad argument.
            newStroke = null;
        } else if(newPenStyle == null) {
            DrUtLogger.error(1, null); //bad argument.
            // A null style leaves the stroke unchanged and returns it.
            newStroke = oldStroke;
        } else  {

            //----------------------------
            // change arrow-pen -> simple-pen
            //----------------------------
            if(newPenStyle.penType() == DrStPenType.ARROW) {
                DrStSimplePenStyle simplePenStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(newPenStyle.model());
                newPenStyle.copyToStyle(simplePenStyle);
                simplePenStyle.setInkId(newPenStyle.inkId());
                newPenStyle = simplePenStyle;
            }

            //----------------------------
            // Get properties
            //----------------------------
            float reducerDelta;
            float reducerZoom;
            // Reducer settings carry over from strokes that have them; any other kind takes the
            // context's reducer delta and current display zoom.
            switch (oldStroke.strokeType()) {
                case REDUCED:
                    reducerDelta = ((DrReducedStrokeElement) oldStroke).reducerDelta();
                    reducerZoom = ((DrReducedStrokeElement) oldStroke).reducerZoom();
                    break;
                case CALLIGRAPHIC:
                    reducerDelta = ((DrCalligraphicStrokeElement) oldStroke).reducerDelta();
                    reducerZoom = ((DrCalligraphicStrokeElement) oldStroke).reducerZoom();
                    break;
                case FOUNTAIN:
                    reducerDelta = ((DrFountainStrokeElement) oldStroke).reducerDelta();
                    reducerZoom = ((DrFountainStrokeElement) oldStroke).reducerZoom();
                    break;
                default:
                    reducerDelta = oldStroke.context().settings().reducerDelta;
                    reducerZoom = oldStroke.context().displayZoom();
                    break;
            }

            //----------------------------
            // Change VARIATION
            //----------------------------
            int option = -1;
            DrStPenStyle oldPenStyle = oldStroke.penStyle();
            switch (oldPenStyle.penType()) {
                case SIMPLE:
                    switch (newPenStyle.penType()) {
                        case SIMPLE: option=0; break; //none
                        case CALLIGRAPHIC: option=2; break;
                        case FOUNTAIN: option=3; break;
                        default: DrUtLogger.error(2, null); break; //has to be enum of a pen type.
                    }
                    break;
                case CALLIGRAPHIC:
                    switch (newPenStyle.penType()) {
                        case SIMPLE: option=1; break;
                        case CALLIGRAPHIC: option=0; break; //none
                        case FOUNTAIN: option=3; break;
                        default: DrUtLogger.error(3, null); break; //has to be enum of a pen type.
                    }
                    break;
                case FOUNTAIN:
                    switch (newPenStyle.penType()) {
                        case SIMPLE: option=1; break;
                        case CALLIGRAPHIC: option=2; break;
                        case FOUNTAIN: option=0; break; //none
                        default: DrUtLogger.error(4, null); break; //has to be enum of a pen type.
                    }
                    break;
                default:
                    DrUtLogger.error(5, null); //has to be enum of a pen type.
                    break;
            }
            newStroke = null;
            switch (option) {
                case 0://none
                {
                    // Same pen type, so the style is swapped on the existing element and no new
                    // element is created.
                    oldStroke.setPenStyle(newPenStyle);
                }
                break;
                case 1://X to Simple
                {
                    DrReducedStrokeElement reducedStroke = DrReducedStrokeElement.newReducedStrokeElementWithFamily(oldStroke.model(), oldStroke.context(), null);
                    reducedStroke.setReducerDelta(reducerDelta);
                    reducedStroke.setReducerZoom(reducerZoom);
                    newStroke = reducedStroke;
                }
                break;
                case 2://X to Calligraphic
                {
                    DrCalligraphicStrokeElement calligraphicStroke = DrCalligraphicStrokeElement.newCalligraphicStrokeElementWithFamily(oldStroke.model(), oldStroke.context(), null);
                    calligraphicStroke.setReducerDelta(reducerDelta);
                    calligraphicStroke.setReducerZoom(reducerZoom);
                    newStroke = calligraphicStroke;
                }
                break;
                case 3://X to Fountain
                {
                    DrFountainStrokeElement fountainStroke = DrFountainStrokeElement.newFountainStrokeElementWithFamily(oldStroke.model(), oldStroke.context(), null);
                    fountainStroke.setReducerDelta(reducerDelta);
                    fountainStroke.setReducerZoom(reducerZoom);
                    newStroke = fountainStroke;
                }
                break;
                default:
                    DrUtLogger.error(6, null);
                    break;
            }

            // The replacement takes the old uid, so it stands for the same element, and copies
            // information, rotation, scale, flags, transform, a copy of the points and the piece
            // indices.
            if(newStroke != null) {
                newStroke.setUid(oldStroke.uid());
                newStroke.setInformation(oldStroke.information()!=null ? oldStroke.information().clone():null);
                newStroke.updateAngleInDegrees(oldStroke.angleInDegrees());
                newStroke.updateContentScale(oldStroke.contentScale());
                newStroke.updateIsSelectable(oldStroke.isSelectable());
                newStroke.updateIsMovable(oldStroke.isMovable());
                newStroke.updateIsResizable(oldStroke.isResizable());
                newStroke.updateIsReversible(oldStroke.isReversible());
                newStroke.updateIsRotatable(oldStroke.isRotatable());
                newStroke.updateIsErasable(oldStroke.isErasable());
                newStroke.updateTransform(oldStroke.transform());
                // The style is set before points and indices; setIndexesWithBaseStrokeId applies
                // only while the new element is still inactive.
                newStroke.setPenStyle(newPenStyle);
                newStroke.setPoints(DrAcPointArray.newPointArrayWithArray(oldStroke.points()));
                newStroke.setIndexesWithBaseStrokeId(oldStroke.baseStrokeId(), oldStroke.startIndex(), oldStroke.endIndex());
            } else {
                // Option 0 and unknown pen types both end here, returning the old stroke.
                newStroke = oldStroke;
            }
        }
        return newStroke;
    }
    /**
     * Sets the piece range and base stroke ID together and saves them to the model when any of
     * them differs.
     */
    void setIndexesWithBaseStrokeId(DrUtId baseStrokeId, double sIndex, double eIndex) {
        if(isDestroyed()) {
            DrUtLogger.error(0, null);//already destroyed.
            return;
        }
        // Refused while active because activate_ registered the interval with the values current
        // at that time, and changing them afterwards would leave that registration stale.
        if(isActive()) {
            DrUtLogger.error(1, null);
            return;
        }
        // Both indices must be fractions in 0..1 with start not after end, e.g. 0.3..0.3 is
        // accepted while 0.5..0.4 is not.
        if(sIndex < 0 || sIndex > 1 || eIndex < 0 || eIndex > 1 || eIndex < sIndex) {
            DrUtLogger.error(2, null); //bad argument.
            return;
        }
        if(sIndex != m_startIndex || eIndex != m_endIndex
                || (baseStrokeId == null ? m_baseStrokeId!=null : !baseStrokeId.isEqualToId(m_baseStrokeId))) {
            m_startIndex = sIndex;
            m_endIndex = eIndex;
            m_baseStrokeId = baseStrokeId;
            if(model() != null) {
                saveIndexesToModel(model(), m_startIndex, m_endIndex, m_baseStrokeId);
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------
    //private static
    //--------------------------------------------------------------------------------------------------------------
    static private void savePenStyleToModel(IModel model, DrStPenStyle penStyle) {
        if(model != null) {
            // The style is saved as its own model nested under the pen-style key; a null style or
            // one without a model removes the key.
            if(penStyle == null || penStyle.model() == null) {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_PEN_STYLE, model);
            } else {
                DrAcModel.setModelPropertyForName(MODEL_PROPERTY_PEN_STYLE, penStyle.model(), model);
            }
        }
    }
    static private void saveIndexesToModel(IModel model, double sIndex, double eIndex, DrUtId baseStrokeId) {
        if(model != null) {
            // Zero indices and a null ID are removed rather than stored; loading defaults missing
            // indices to 0, so the round trip still gives the same values.
            if(sIndex != 0) {
                DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_START_INDEX, sIndex, model);
            } else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_START_INDEX, model);
            }
            if(eIndex != 0) {
                DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_END_INDEX, eIndex, model);
            } else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_END_INDEX, model);
            }
            if(baseStrokeId != null) {
                DrAcModel.setIdForName(MODEL_PROPERTY_BASE_STROKE_ID, baseStrokeId, model);
            } else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_BASE_STROKE_ID, model);
            }
        }
    }
}
