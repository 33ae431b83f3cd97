package com.zenvitec.un.draw2.module.element.arrow;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.TypeUtils;
import com.zenvitec.cm.share.Path;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.LineJoin;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcRectArray;
import com.zenvitec.un.draw2.library.accessor.DrAcSprite;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBand;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandle;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandleOwner;
import com.zenvitec.un.draw2.library.style.DrStStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStArrowPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.EnumUtil;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtApplicationUtility;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.arrow.DrUtArrowUtility;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.module.DrModuleSettings;
import com.zenvitec.un.draw2.module.command.DrCommandManager;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.DrHighlightContext;
import com.zenvitec.un.draw2.module.element.DrPointsBaseElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Hit testing, bounds and covers all come from the geometry built here, while the protected
 * methods ending in an underscore near the end are defaults a subclass replaces; in this class
 * they report no extra handles and return false or their input unchanged.
 */
public class DrArrowElement extends DrPointsBaseElement implements DrOvRubberBandHandleOwner
{


    //  NOTE: パスの種類
    public enum DrArrowPathType implements EnumUtil.UnordinalEnum
    {
        /**
         * NONE is the fallback EnumUtil.enumOf gives when a stored integer matches no path type,
         * so readers of m_pathInformation log such a segment and do not draw or measure it as a
         * line or curve.
         */
        NONE(-1),

        //  NOTE: 直線、始点と終点の２つの頂点を持つ
        LINE(0),

        //  NOTE: ２次ベジェ曲線、始点、制御点、終点の３つの頂点を持つ
        QUAD_CURVE(1);

        /**
         * This integer is what gets stored in the path information list and in the model, so the
         * values 0 and 1 must stay stable for saved data to decode.
         */
        public final int intValue()
        {
            return _value;
        }

        private DrArrowPathType(int value)
        {
            _value = value;
        }
        private final int _value;
    }


    //  NOTE: ---------------------------------------------------

    //  NOTE: 編集時互換性用の追加データ名
    private static final String EXTRA_DATA_NAME_PREFIX_POINTS = "EP!";
    /**
     * Together with the EP! constant above, these prefixes are joined with the element uid string
     * in setUid or the lazy getters to form per-element extra data names on the command manager:
     * EP! holds a point array snapshot, EI! a path information snapshot, EU! the marker for an
     * edit made by an unknown-type element and ER! a replacements model.
     */
    private static final String EXTRA_DATA_NAME_PREFIX_PATH_INFORMATION = "EI!";
    private static final String EXTRA_DATA_NAME_PREFIX_EDITED_BY_UNKNOWN = "EU!";
    /**
     * Value written under the EU! name; applyVariationWithTransform_ compares it with equals to
     * choose the replay path that calls applyPaths_.
     */
    private static final String EXTRA_DATA_VALUE_EDITED_BY_UNKNOWN = "U";
    private static final String EXTRA_DATA_NAME_PREFIX_REPLACEMENTS = "ER!";
    /**
     * Model type given to DrAcModel.newModelWithType when the forward and reverse replacement
     * models are created for one edit.
     */
    private static final String EXTRA_DATA_MODEL_TYPE_REPLACEMENTS = "R";

    //  NOTE: ---------------------------------------------------

    //  NOTE: パス情報のプロパティ
    //      - 数値の配列（整数値）
    //      - 内部的に［パスタイプ，最初のインデックス］の繰り返し
    private static final String MODEL_PROPERTY_PATH_INFORMATION = "i";

    //  NOTE: アロータイプのプロパティ
    protected static final String MODEL_PROPERTY_ARROW_TYPE = "a";

    //  NOTE: 線スタイルのプロパティ
    private static final String MODEL_PROPERTY_PEN_STYLE = "p";

    //  NOTE: ---------------------------------------------------

    //  NOTE: 補助ハンドル有効かのプロパティ
    //      - 真偽値. デフォルト値 true
    private static final String MODEL_PROPERTY_EXTRA_HANDLES_ENABLEMENT = "e";

    //  NOTE: ---------------------------------------------------

    //  NOTE: 使用ストローク
    private DrStArrowPenStyle m_penStyle;

    //  NOTE: path information
    private List<Number> m_pathInformation;

    //  NOTE: パスごとの矩形
    private Object m_pathRects;

    //  NOTE: ベジェパス
    private Path m_bezierPath;

    //  NOTE: 矢じり
    private Path m_startHeadPath;
    private Path m_endHeadPath;
    /**
     * Head outlines as produced by DrUtArrowUtility.addHeadPointsToArray: a start point followed
     * by (control, end) pairs, where a pair of equal points is a straight edge; constructHeadPath
     * and both distanceToHeadPath overloads walk this layout.
     */
    private PointArray m_startHeadPoints;
    private PointArray m_endHeadPoints;
    /**
     * Tip of each head plus the two segment points that give its direction; all are reset to
     * positive infinity before each rebuild, so an unset value is not finite.
     */
    private final PointF m_startHeadTip = new PointF();
    private final PointF m_startHeadPoint1 = new PointF();
    private final PointF m_startHeadPoint2 = new PointF();
    private final PointF m_endHeadTip = new PointF();
    private final PointF m_endHeadPoint1 = new PointF();
    private final PointF m_endHeadPoint2 = new PointF();

    //  NOTE: - 矩形群
    private final RectEx m_bounds = new RectEx();
    /**
     * Bounding boxes of the head paths, kept separately because coverAtIndex_ returns them as the
     * last one or two covers.
     */
    private final RectEx m_startHeadBounds = new RectEx();
    private final RectEx m_endHeadBounds = new RectEx();

    //  NOTE: 補正後の線幅
    private float m_adjustedLineWidth;

    //  NOTE: 補助ハンドル
    private ArrayList<DrOvRubberBandHandle> m_extraHandles;

    //  NOTE: 補助ハンドル有効か
    private boolean m_extraHandlesEnablement;

    //  NOTE: 編集時互換性用情報
    private boolean m_isUnknown;
    /**
     * m_necessityOfForwardCompatibility is fixed at init and gates the point and path information
     * snapshots and the replacement registration; m_replacements and m_reverseReplacements exist
     * only between beginRegistrationOfReplacements and endRegistrationOfReplacements.
     */
    private boolean m_necessityOfForwardCompatibility;
    private IModel m_replacements;
    private IModel m_reverseReplacements;
    private String m_extraDataNameForEditedByUnknown;
    private String m_extraDataNameForPoints;
    private String m_extraDataNameForPathInformation;
    private String m_extraDataNameForReplacements;

    //  NOTE: 内部で受け渡す情報
    private boolean m_canRegisterReplacementsOfModel;

    //  NOTE: ハイライト用
    private int m_highlightId;
    /**
     * m_highlightId is -1 and m_highlightOverlayId 0 while no highlight object exists on a layer;
     * deactivate_ uses both to remove a leftover highlight.
     */
    private int m_highlightOverlayId;
    private DrStArrowPenStyle m_highlightPenStyle;
    private float m_highlightLineWidth;
    private float m_highlightLineAlpha;
    private float m_highlightDisplayZoom;
    private DrStArrowPenStyle.DrStArrowHeadType m_highlightStartHeadType;
    private DrStArrowPenStyle.DrStArrowHeadType m_highlightEndHeadType;

    ///////////////////////////////////////////////////////
    // Instance interface
    ///////////////////////////////////////////////////////
    
    
    public DrArrowType arrowType()
    {
        // Like most public methods here, this returns a neutral value after destruction, since
        // destroy_ releases the paths, lists and style the rest of the class reads.
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return DrArrowType.NONE;
        }
        return arrowType_();
    }

    public DrStArrowPenStyle penStyle()
    {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return null;
        }
        return m_penStyle;
    }

    public void setPenStyle(DrStArrowPenStyle penStyle)
    {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return;
        }
        // After a real style change the geometry is rebuilt in dependency order: paths and cover
        // rects use the adjusted line width, bounds use the paths, and covers and the sprite use
        // both.
        if (updatePenStyle(penStyle)) {
            updatePathAndRects();
            updateBounds();
            if (extraHandleCount_() > 0) {
                updateExtraHandles();
            }
            if (isActive()) {
                updateCovers();
                repaint_();
            }
        }
    }

    public float arrowAngle()
    {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return 0;
        }
        return arrowAngle_();
    }


    //  NOTE: 編集時互換性用
    @Override public void setUid(DrUtId uid)
    {
        // The four extra data names are cached here from the uid; with no uid they are cleared and
        // the lazy getters rebuild them later from uid().
        super.setUid(uid);
        if (uid() != null) {
            m_extraDataNameForEditedByUnknown = EXTRA_DATA_NAME_PREFIX_EDITED_BY_UNKNOWN + DrUtIdGenerator.stringFromId(uid());
            m_extraDataNameForPoints = EXTRA_DATA_NAME_PREFIX_POINTS + DrUtIdGenerator.stringFromId(uid());
            m_extraDataNameForPathInformation = EXTRA_DATA_NAME_PREFIX_PATH_INFORMATION + DrUtIdGenerator.stringFromId(uid());
            m_extraDataNameForReplacements = EXTRA_DATA_NAME_PREFIX_REPLACEMENTS + DrUtIdGenerator.stringFromId(uid());
        } else {
            m_extraDataNameForEditedByUnknown = null;
            m_extraDataNameForPoints = null;
            m_extraDataNameForPathInformation = null;
            m_extraDataNameForReplacements = null;
        }
    }

    //  ===================================================
    //
    //    Fulfill DrRubberBandHandleOwner protocol
    //
    //  ===================================================

    //  NOTE: DrOvRubberBandHandleOwner protocol
    @Override public int getHandleCount()
    {
        // Returns 0 while handles are disabled even if handle objects exist; getHandleAtIndex does
        // not look at the enablement flag.
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return 0;
        }

        if (!m_extraHandlesEnablement) {
            return 0;
        }

        if (null != m_extraHandles) {
            return m_extraHandles.size();
        }
        return 0;
    }
    @Override public DrOvRubberBandHandle getHandleAtIndex(int index)
    {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return null;
        }

        DrOvRubberBandHandle extraHandle = null;
        // An index at or past the list size, or a missing list, gives null.
        if (null != m_extraHandles && index < m_extraHandles.size()) {
            extraHandle = m_extraHandles.get(index);
        }
        return extraHandle;
    }
    @Override public int getIndexOfHandle(DrOvRubberBandHandle handle)
    {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return -1;
        }
        if (null == handle) {
            DrUtLogger.error(1, null);
            return -1;
        }
        if (null == m_extraHandles) {
            DrUtLogger.error(2, null);
            return -1;
        }

        // A handle's uid is the position it was given in updateExtraHandles, so it doubles as the
        // list index.
        int index = handle.uid();
        if (index < 0 || index >= m_extraHandles.size()) {
            DrUtLogger.error(3, null);
            return -1;
        }

        // A handle from an earlier rebuild can carry the same uid as a current one; the identity
        // check makes such a stale handle report -1.
        if (handle != m_extraHandles.get(index)) {
            index = -1;
        }
        return index;
    }
    @Override public Map<String, Number> getVariationOfHandle(DrOvRubberBandHandle handle)
    {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return null;
        }
        if (null == handle) {
            DrUtLogger.error(1, null);
            return null;
        }
        if (null == m_extraHandles) {
            DrUtLogger.error(2, null);
            return null;
        }

        int index = handle.uid();
        if (index < 0 || index >= m_extraHandles.size()) {
            DrUtLogger.error(3, null);
            return null;
        }

        return extraHandleVariationAtIndex_(index);
    }
    @Override public Map<String, Number> getVariationOfHandle(DrOvRubberBandHandle handle, PointF centerPoint)
    {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return null;
        }
        if (null == handle) {
            DrUtLogger.error(1, null);
            return null;
        }
        if (null == m_extraHandles) {
            DrUtLogger.error(2, null);
            return null;
        }

        int index = handle.uid();
        if (index < 0 || index >= m_extraHandles.size()) {
            DrUtLogger.error(3, null);
            return null;
        }

        return extraHandleVariationAtIndex_(index, centerPoint);
    }
    @Override public void setVariationOfHandle(DrOvRubberBandHandle handle, Map<String, Number> variation)
    {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return;
        }
        if (null == handle) {
            DrUtLogger.error(1, null);
            return;
        }
        if (null == variation) {
            DrUtLogger.error(2, null);
            return;
        }
        if (null == m_extraHandles) {
            DrUtLogger.error(3, null);
            return;
        }

        int index = handle.uid();
        if (index < 0 || index >= m_extraHandles.size()) {
            DrUtLogger.error(4, null);
            return;
        }

        // Applies a handle variation as a shared, undoable edit in a fixed order: pre-change
        // snapshot, open replacement registration, let the subclass mutate, rebuild, close
        // registration, post-change snapshot.
        DrCommandManager commandManager = context().commandManager();

        //  NOTE: 編集時互換性対応
        boolean setExtraPoints = ((!m_isUnknown) && m_necessityOfForwardCompatibility && (commandManager.willSendCollaborationData() || commandManager.willSendCollaborationDataIndirectly()) && model() != null);
        // The pre-change snapshot is written with true as the third argument, the same flag
        // endRegistrationOfReplacements uses for reverse replacements, so it describes the state
        // to go back to; the post-change snapshot below uses false. Unknown-type elements skip
        // this because applyUnknownVariation reads these snapshots instead.
        if (setExtraPoints) {
            commandManager.setExtraDataPropertyForName(extraDataNameForPoints(), DrAcPointArray.newPointArrayWithArray(points()), true, true);
            commandManager.setExtraDataPropertyForName(extraDataNameForPathInformation(), IOSUtil.copy(m_pathInformation), true, true);
        }

        //  NOTE: 置換登録開始
        beginRegistrationOfReplacements();

        //  NOTE: 変形
        if (setExtraHandleVariation_(variation, index)) {
            //  NOTE: パスの更新
            updatePathAndRects();
            updateBounds();
            // The subclass hook changed the points in memory only, so they are written to the
            // model here when one exists.
            if (model() != null) {
                updatePoints(points());
            }
            //  NOTE: 補助ハンドルの更新
            updateExtraHandles();
            //  NOTE: 再描画
            if (isActive()) {
                updateCovers();
                repaint_();
            }
        }

        //  NOTE: 置換登録終了
        endRegistrationOfReplacements();

        //  NOTE: 編集時互換性対応
        if (setExtraPoints) {
            // Written after endRegistrationOfReplacements so the snapshot holds the points and
            // path information the subclass produced.
            commandManager.setExtraDataPropertyForName(extraDataNameForPoints(), DrAcPointArray.newPointArrayWithArray(points()), false, true);
            commandManager.setExtraDataPropertyForName(extraDataNameForPathInformation(), IOSUtil.copy(m_pathInformation), false, true);
        }
    }
    @Override public boolean applyUnknownVariation(Map<String, Number> variation)
    {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return false;
        }

        if (null == variation) {
            DrUtLogger.error(1, null);
            return false;
        }

        // Only an element whose arrowType_ is UNKNOWN replays changes from snapshots; any other
        // returns false without changing anything.
        if (!m_isUnknown) {
            return false;
        }

        DrCommandManager commandManager = context().commandManager();

        //  NOTE: 点更新
        PointArray extraPoints = CmUtils.as(commandManager.getExtraDataPropertyForName(extraDataNameForPoints(), false), PointArray.class);
        if (null == extraPoints || !DrAcPointArray.checkPointArray(extraPoints)) {
            DrUtLogger.error(0, null);
            return false;
        }

        //  NOTE: パス更新
        Object value = commandManager.getExtraDataPropertyForName(extraDataNameForPathInformation(), false);
        if (null == value || (!(value instanceof List<?>))) {
            DrUtLogger.error(1, null);
            return false;
        }
        // Points and path information are replaced together because updatePathAndRects indexes
        // points by the base indexes stored in that list, and the snapshot list is converted to
        // Numbers first.
        updatePoints(extraPoints);
        m_pathInformation = copyAsNumberList((List<?>)value);
        if (model() != null) {
            savePathInformationToModel(model(), m_pathInformation);
        }

        //  NOTE: パスと矩形の更新
        updatePathAndRects();
        updateBounds();
        if (isActive()) {
            updateCovers();
            repaint_();
        }

        //  NOTE: 置換
        IModel replacements = CmUtils.as(commandManager.getExtraDataPropertyForName(extraDataNameForReplacements(), false), IModel.class);
        // Replacements carry model properties registered by the editing side; applyReplacements
        // copies them into this model after the geometry has been rebuilt.
        applyReplacements(replacements);

        return true;
    }
    @Override public boolean checkVariationsEqualityOfHandle(DrOvRubberBandHandle handle, Map<String, Number> variation1, Map<String, Number> variation2)
    {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return false;
        }
        if (null == handle) {
            DrUtLogger.error(1, null);
            return false;
        }
        if (null == variation1) {
            DrUtLogger.error(2, null);
            return false;
        }
        if (null == variation2) {
            DrUtLogger.error(3, null);
            return false;
        }
        if (null == m_extraHandles) {
            DrUtLogger.error(3, null);
            return false;
        }

        int index = handle.uid();
        if (index < 0 || index >= m_extraHandles.size()) {
            DrUtLogger.error(4, null);
            return false;
        }

        return checkEqualityOfExtraHandleVariations(variation1, variation2, index);
    }
    @Override public boolean checkMovementOfHandle(DrOvRubberBandHandle handle, PointF newCenterPoint, PointF oldCenterPoint)
    {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return false;
        }
        if (null == handle) {
            DrUtLogger.error(1, null);
            return false;
        }
        if (null == m_extraHandles) {
            DrUtLogger.error(2, null);
            return false;
        }

        int index = handle.uid();
        if (index < 0 || index >= m_extraHandles.size()) {
            DrUtLogger.error(3, null);
            return false;
        }

        return checkMovementOfExtraHandleAtIndex_(index, newCenterPoint, oldCenterPoint);
    }
    @Override public PointF getCenterPointOfHandle(DrOvRubberBandHandle handle, Map<String, Number> variation)
    {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            // Float.MAX_VALUE coordinates are the same result the default extraHandlePointAtIndex_
            // gives when there is no handle point.
            return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
        }
        if (null == handle) {
            DrUtLogger.error(1, null);
            return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
        }
        if (null == variation) {
            DrUtLogger.error(2, null);
            return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
        }
        if (null == m_extraHandles) {
            DrUtLogger.error(3, null);
            return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
        }

        int index = handle.uid();
        if (index < 0 || index >= m_extraHandles.size()) {
            DrUtLogger.error(4, null);
            return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
        }

        return extraHandlePointAtIndex_(index, variation);
    }
    @Override public PointF evaluateCenterPointOfHandle(DrOvRubberBandHandle handle, PointF centerPoint)
    {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return centerPoint;
        }
        // On any failure the proposed point comes back unchanged.
        if (null == m_extraHandles || 0 == m_extraHandles.size()) {
            DrUtLogger.error(1, null);
            return centerPoint;
        }
        if (null == handle) {
            DrUtLogger.error(2, null);
            return centerPoint;
        }

        int index = handle.uid();
        if (index < 0 || index >= m_extraHandles.size()) {
            DrUtLogger.error(3, null);
            return centerPoint;
        }

        return evaluateExtraHandlePoint_(centerPoint, index);
    }
    @Override public void cancelEvaluationOfHandle(DrOvRubberBandHandle handle)
    {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return;
        }
        if (null == m_extraHandles || 0 == m_extraHandles.size()) {
            DrUtLogger.error(1, null);
            return;
        }
        if (null == handle) {
            DrUtLogger.error(2, null);
            return;
        }

        int index = handle.uid();
        if (index < 0 || index >= m_extraHandles.size()) {
            DrUtLogger.error(3, null);
            return;
        }

        cancelEvaluationOfExtraHandleAtIndex_(index);
    }
    @Override public boolean editWithHandleVariationAlways()
    {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return false;
        }

        return editExtraHandleWithVariationAlways_();
    }

    @Override public boolean handlesEnablement()
    {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return false;
        }

        return m_extraHandlesEnablement;
    }
    @Override public void setHandlesEnablement(boolean handlesEnablement)
    {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return;
        }

        // Nothing is written when the value is unchanged, so setting the same state leaves the
        // model as it is.
        if (m_extraHandlesEnablement == handlesEnablement) {
            return;
        }

        m_extraHandlesEnablement = handlesEnablement;

        // saveExtraHandlesEnablementToModel stores only false and removes the property for true,
        // matching the default of true read in initWithTransform_.
        if (model() != null) {
            saveExtraHandlesEnablementToModel(model(), m_extraHandlesEnablement);
        }
    }

    @Override public void updateBounds()
    {
        // All three rectangles start null, so with an empty body path they stay null and only the
        // superclass bounds are refreshed.
        m_bounds.set(IOSUtil.CGRectNull);
        m_startHeadBounds.set(IOSUtil.CGRectNull);
        m_endHeadBounds.set(IOSUtil.CGRectNull);
        if (!m_bezierPath.resolve().isEmpty()) {
            // A negative inset grows the rectangle: with an adjusted line width of 4 the radius is
            // -2 and the path box widens by 2 on every side to take in the stroke.
            float radius = (-(m_adjustedLineWidth)) / 2.0f;
            IOSUtil.CGRectInset(IOSUtil.CGPathGetPathBoundingBox(m_bezierPath, m_bounds), radius, radius, m_bounds);

            // Head boxes are unioned without the half-width expansion applied to the body.
            if (!m_startHeadPath.resolve().isEmpty()) {
                IOSUtil.CGPathGetPathBoundingBox(m_startHeadPath, m_startHeadBounds);
                IOSUtil.CGRectUnion(m_bounds, m_startHeadBounds, m_bounds);
            }
            if (!m_endHeadPath.resolve().isEmpty()) {
                IOSUtil.CGPathGetPathBoundingBox(m_endHeadPath, m_endHeadBounds);
                IOSUtil.CGRectUnion(m_bounds, m_endHeadBounds, m_bounds);
            }
            // The superclass update runs after m_bounds is final; bounds_() returns this same
            // object.
            super.updateBounds();
        } else {
            super.updateBounds();
        }
    }

    //  ===================================================
    //
    //    Override methods
    //
    //  ===================================================

    @Override protected boolean initWithTransform_(Matrix transform, float angleInDegrees, float contentScale)
    {
        //  NOTE: 内部変数の初期化
        m_pathInformation = null;
        // Every container is created before any restore because updatePathAndRects and
        // updateBounds, called later in this method, dereference them without null checks.
        m_pathRects = DrAcRectArray.newRectArray();
        m_bezierPath = Path.create();
        m_startHeadPoints = DrAcPointArray.newPointArray();
        m_endHeadPoints = DrAcPointArray.newPointArray();
        m_startHeadPath = Path.create();
        m_endHeadPath = Path.create();
        // Infinity marks the head points as unset until updatePathAndRects computes them.
        m_startHeadTip.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
        m_startHeadPoint1.set(m_startHeadTip);
        m_startHeadPoint2.set(m_startHeadTip);
        m_endHeadTip.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
        m_endHeadPoint1.set(m_endHeadTip);
        m_endHeadPoint2.set(m_endHeadTip);
        m_bounds.set(IOSUtil.CGRectNull);
        m_startHeadBounds.set(IOSUtil.CGRectNull);
        m_endHeadBounds.set(IOSUtil.CGRectNull);
        m_adjustedLineWidth = 0.0f;
        // Defaults the model may override below: handles enabled, and the unknown flag decided by
        // the subclass's arrowType_.
        m_extraHandlesEnablement = true;
        m_isUnknown = (arrowType_() == DrArrowType.UNKNOWN);
        // Computed once here; later edits read this flag to decide whether compatibility snapshots
        // and replacements are written.
        m_necessityOfForwardCompatibility = checkNecessityOfForwardCompatibilityOfElement(this);
        m_canRegisterReplacementsOfModel = false;
        m_highlightId = -1;
        m_highlightOverlayId = 0;

        //  NOTE: モデルからの復元
        if (model() != null) {
            //  NOTE: パス情報を取得
            m_pathInformation = DrAcModel.numberArrayPropertyForName(MODEL_PROPERTY_PATH_INFORMATION, model());

            //  NOTE: 線スタイル
            IModel styleModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_PEN_STYLE, model());
            // A style the manager already tracks is shared by reference; otherwise a standalone
            // copy is restored from the model with its uid cleared. A style of the wrong kind is
            // removed from the model, leaving m_penStyle null so activate_ falls back to a clone
            // of the context default.
            if (null != styleModel) {
                //  NOTE: スタイルマネージャーから利用しているスタイルを取得
                DrStStyle style = context().styleManager().getStyleByModel(styleModel);
                if (null != style) {
                    if (style instanceof DrStArrowPenStyle) {
                        m_penStyle = (DrStArrowPenStyle)style;
                    } else {
                        DrUtLogger.error(0, null);
                        savePenStyleToModel(model(), null);
                    }
                } else {
                    style = DrStStyle.restoreStyleFromModel(styleModel);
                    if (null != style && style instanceof DrStArrowPenStyle) {
                        m_penStyle = (DrStArrowPenStyle)style;
                        m_penStyle.setUid(null);
                    } else {
                        DrUtLogger.error(1, null);
                        savePenStyleToModel(model(), null);
                    }
                }
            }

            //  NOTE: 追加ハンドルの有効
            m_extraHandlesEnablement = DrAcModel.boolPropertyForName(MODEL_PROPERTY_EXTRA_HANDLES_ENABLEMENT,
                    m_extraHandlesEnablement, model());
        }

        //  NOTE: 未取得なら空のパス情報を作成
        if (null == m_pathInformation) {
            // An element with no stored path information gets an empty list; updatePathAndRects
            // then builds nothing and editWithContext_ returns false until segments exist.
            m_pathInformation = new ArrayList<Number>();
        }

        //  NOTE: スタイル再調整
        updatePenStyleWithTransform(transform, angleInDegrees, contentScale);

        //  NOTE: 矩形群の更新
        updatePathAndRects();

        //  NOTE: 領域の更新
        updateBounds();

        //  NOTE: サブクラス調整
        if (initWithTransform_(transform, contentScale)) {
            //  NOTE: 矩形群の更新
            updatePathAndRects();

            //  NOTE: 領域の更新
            updateBounds();

            // The subclass init hook returns true when it changed points, which needs a second
            // rebuild of paths and bounds and a write of the points to the model.
            if (model() != null) {
                updatePoints(points());
            }
        }

        //  NOTE: 追加ハンドルの更新
        if (extraHandleCount_() > 0) {
            // Handles are created last so their positions read the final geometry.
            updateExtraHandles();
        }

        return true;
    }

    @Override protected DrElementType type_()
    {
        return DrElementType.ARROW;
    }

    @Override protected RectEx bounds_()
    {
        return m_bounds;
    }

    @Override
    protected float minScale_() {

        return 0.0f;
    }
    @Override
    protected float minScaleX_() {

        return 0.0f;
    }
    @Override
    protected float minScaleY_() {

        return 0.0f;
    }

    @Override protected int coverCount_()
    {
        // One cover per segment rectangle plus one per non-empty head; heads are not counted when
        // there are no segment rectangles.
        int coverCount = DrAcRectArray.count(m_pathRects);
        if (0 == coverCount) {
            coverCount = 0;
        } else {
            if (!m_startHeadPath.resolve().isEmpty()) {
                ++coverCount;
            }
            if (!m_endHeadPath.resolve().isEmpty()) {
                ++coverCount;
            }
        }
        return coverCount;
    }
    @Override protected RectEx coverAtIndex_(int index)
    {
        // Covers are ordered segments first, then the start head, then the end head. With 3
        // segments and both heads lastCoverIndex is 4: index 4 is the end head, 3 the start head,
        // 0 to 2 the segments. With only one head it is index 3, and index 2 falls through to the
        // segment branch.
        int lastCoverIndex = lastCoverIndex();
        if (lastCoverIndex < 0) {
            DrUtLogger.error(0, null);
            return IOSUtil.CGRectNull;
        }

        //  NOTE: 矢じりか
        if (index + 2 > lastCoverIndex) {
            if (!m_startHeadPath.resolve().isEmpty()) {
                if (!m_endHeadPath.resolve().isEmpty()) {
                    return ((index == lastCoverIndex) ? m_endHeadBounds : m_startHeadBounds);
                } else if (index == lastCoverIndex) {
                    return m_startHeadBounds;
                }
            } else if (!m_endHeadPath.resolve().isEmpty()) {
                if (index == lastCoverIndex) {
                    return m_endHeadBounds;
                }
            }
        }

        //  NOTE: 線
        float radius = (-(m_adjustedLineWidth)) / 2.0f;
        // Segment rectangles hold only the centerline extent, so they are grown by half the
        // adjusted line width, as in updateBounds.
        return IOSUtil.CGRectInset(DrAcRectArray.rectAtIndex(index, m_pathRects), radius, radius);
    }

    @Override protected boolean repaintHighlightAlways_()
    {
        return true;
    }

    @Override protected boolean isSelectable_()
    {
        return true;
    }

    @Override protected boolean isMovable_()
    {
        return true;
    }

    @Override protected boolean isResizable_()
    {
        return true;
    }

    @Override protected boolean isReversible_()
    {
        return true;
    }

    @Override protected boolean isRotatable_()
    {
        return true;
    }

    @Override protected boolean isErasable_()
    {
        return false;
    }

    @Override protected boolean editWithContext_(DrEditContext editContext)
    {
        super.editWithContext_(editContext);
        // With no segments there is nothing to transform, though the superclass has already
        // processed the context.
        if (m_pathInformation.size() == 0) {
            return false;
        }
        // The pen style is rescaled first so adjustLineWidthWithTransform_ and the rebuilt paths
        // use the new width.
        updatePenStyleWithTransform(editContext.transform(), editContext.angleInDegrees(), editContext.contentScale());
        boolean needsPointsUpdating = false;
        boolean needsPathsUpdating = false;
        boolean needsExtraHandlesUpdating = false;
        switch (editContext.editType()) {
        case TRANSLATE:
        case RESIZE:
        case SCALE:
        case ROTATE: {
            needsPathsUpdating = true;
            // applyTransform_ returns true when the subclass moved its points, which also moves
            // its handles; the base version returns false, so only the paths are rebuilt.
            if (applyTransform_(editContext.transform(), editContext.contentScale())) {
                needsExtraHandlesUpdating = true;
            }
        }
        break;
        case EDIT_EXTRA_HANDLE: {
            // The handle uid is its list index; an out-of-range one skips the edit, but the method
            // still returns true after the style update.
            int index = editContext.extraHandle().uid();
            if (index < 0 || index >= m_extraHandles.size()) {
                DrUtLogger.error(0, null);
                break;
            }
            // A rejected handle point returns false without touching points, paths or handles.
            if (applyExtraHandlePoint_(editContext.extraHandleCenterPoint(), index)) {
                needsPointsUpdating = true;
                needsPathsUpdating = true;
                needsExtraHandlesUpdating = true;
            } else {
                return false;
            }
        }
        break;
        default: {
            DrUtLogger.error(1, null);
            return false;
        }
        }
        // Points are written back only for handle edits, the one branch that sets this flag.
        if (needsPointsUpdating && model() != null) {
            updatePoints(points());
        }
        if (needsPathsUpdating) {
            updatePathAndRects();
            updateBounds();
        }
        if (needsExtraHandlesUpdating && extraHandleCount_() > 0) {
            updateExtraHandles();
        }
        return true;
    }

@Override protected void highlightWithContext_(DrHighlightContext highlightContext)
{
    // Without an overlay layer the superclass draws the highlight; the code below builds its own
    // layer object from copies of the arrow paths.
    if (null == highlightContext.layer() || null == highlightContext.layer().overlay()) {
        super.highlightWithContext_(highlightContext);
        return;
    }

    // A missing style or empty path draws nothing and leaves any earlier highlight object as it
    // is.
    if (m_penStyle == null || m_bezierPath.resolve().isEmpty()) {
        return;
    }

    Path bezierPath = null;
    Path startHeadPath = null;
    Path endHeadPath = null;
    boolean needsLayerUpdate = true;
    DrEditContext editContext = highlightContext.editContext();
    DrModuleSettings settings = context().settings();
    switch (highlightContext.process()) {
    case ADD:
    {
        // ADD captures the base width, alpha and zoom and clones the pen style, so later EDIT
        // passes scale from these captured values rather than from m_penStyle.
        m_highlightLineWidth = m_penStyle.lineWidth();
        m_highlightLineAlpha = m_penStyle.lineAlpha();
        m_highlightDisplayZoom = context().displayZoom();
        m_highlightPenStyle = ((DrStArrowPenStyle)m_penStyle.cloneWithFamily(null));
        // Highlight width is in screen units: an adjusted width of 2 at display zoom 1.5 gives 3.
        m_highlightPenStyle.setLineWidth(m_adjustedLineWidth * m_highlightDisplayZoom);
        // Alpha is the pen alpha times the settings' base highlight alpha, for example 0.8 × 0.5 =
        // 0.4.
        m_highlightPenStyle.setLineAlpha(m_highlightLineAlpha * settings.highlightBaseAlpha);
        if (null != m_highlightPenStyle.lineDash()) {
            m_highlightPenStyle.updateLineDashWithScale(m_highlightDisplayZoom, false);
        }
        // Head types are captured so EDIT rebuilds heads with the types in effect when the
        // highlight began.
        m_highlightStartHeadType = startHeadType();
        m_highlightEndHeadType = endHeadType();
        bezierPath = IOSUtil.copy(m_bezierPath);
        if (!m_startHeadPath.resolve().isEmpty()) {
            startHeadPath = IOSUtil.copy(m_startHeadPath);
        }
        if (!m_endHeadPath.resolve().isEmpty()) {
            endHeadPath = IOSUtil.copy(m_endHeadPath);
        }
        //  NOTE: レイヤーの透明度と重複するのを防ぐ
        if (DrAcSprite.alpha(sprite()) < 1.0f) {
            // The sprite is forced opaque while the highlight exists so its alpha is not
            // multiplied with the alpha of the highlight object.
            DrAcSprite.setAlpha(1.0f, sprite());
        }
    }
    break;
    case REPAINT:
    {
        boolean updateLineDash = false;

        // REPAINT rebuilds only when the zoom or the current adjusted width changes the highlight
        // width, or when dashes need rescaling for a new zoom; otherwise needsLayerUpdate is
        // cleared and the layer object is left unchanged.
        float displayZoom = context().displayZoom();
        if (displayZoom != m_highlightDisplayZoom) {
            //  NOTE: 調整が必要
            m_highlightDisplayZoom = displayZoom;
            if (null != m_highlightPenStyle.lineDash()) {
                updateLineDash = true;
            }
        }

        float lineWidth = m_adjustedLineWidth * m_highlightDisplayZoom;
        if (lineWidth != m_highlightPenStyle.lineWidth() || updateLineDash) {
            m_highlightPenStyle.setLineWidth(lineWidth);
            m_highlightPenStyle.setLineAlpha(m_highlightLineAlpha * settings.highlightBaseAlpha);
            if (updateLineDash) {
                // The dash is reset from the pen style before scaling, so each zoom change scales
                // the original pattern instead of compounding earlier scalings.
                m_highlightPenStyle.setLineDash(m_penStyle.lineDash());
                m_highlightPenStyle.updateLineDashWithScale(m_highlightDisplayZoom, false);
            }
            bezierPath = IOSUtil.copy(m_bezierPath);
            if (!m_startHeadPath.resolve().isEmpty()) {
                startHeadPath = IOSUtil.copy(m_startHeadPath);
            }
            if (!m_endHeadPath.resolve().isEmpty()) {
                endHeadPath = IOSUtil.copy(m_endHeadPath);
            }
        } else {
            needsLayerUpdate = false;
        }

        //  NOTE: レイヤーの透明度と重複するのを防ぐ
        if (DrAcSprite.alpha(sprite()) < 1.0f) {
            DrAcSprite.setAlpha(1.0f, sprite());
        }
    }
    break;
    case REMOVE:
    {
        // Clearing the highlight style leaves bezierPath null, so the code after the switch
        // removes the layer object.
        m_highlightPenStyle = null;

        //  NOTE: レイヤーの透明度と重複するのを防ぐ
        if (DrAcSprite.alpha(sprite()) < 1.0f) {
            DrAcSprite.setAlpha(1.0f, sprite());
        }
    }
    break;
    case EDIT:
    {
        if (null == editContext) {
            DrUtLogger.error(0, null);
            return;
        }
        switch (editContext.editType()) {
        case TRANSLATE:
        case RESIZE:
        case SCALE:
        case ROTATE: {
            //  NOTE: 形状調整
            bezierPath = IOSUtil.copy(m_bezierPath);
            // Translate, resize, scale and rotate are previewed on a transformed copy;
            // m_bezierPath itself changes only when editWithContext_ applies the edit.
            bezierPath.transform(editContext.transform());
            // Preview width starts from the width captured at ADD and passes through
            // adjustLineWidthWithTransform_, which by default returns it unchanged.
            float adjustedLineWidth = adjustLineWidthWithTransform_(editContext.transform(), editContext.contentScale(), m_highlightLineWidth);
            float lineWidth = adjustedLineWidth * m_highlightDisplayZoom;
            if (editContext.contentScale() != 1.0f && null != m_highlightPenStyle.lineDash()) {
                m_highlightPenStyle.updateLineDashWithLineWidth(lineWidth);
            }
            m_highlightPenStyle.setLineWidth(lineWidth);
            // Transform previews use the settings' edit alpha instead of the base alpha.
            m_highlightPenStyle.setLineAlpha(m_highlightLineAlpha * settings.highlightEditAlpha);

            if (!m_startHeadPath.resolve().isEmpty()) {
                PointArray headPoints = DrAcPointArray.newPointArray();
                // Heads are regenerated from the transformed direction points instead of
                // transforming the head paths, so their size follows the preview width rather than
                // being scaled with the content.
                DrUtArrowUtility.addHeadPointsToArray(headPoints,
                        IOSUtil.CGPointApplyAffineTransform(m_startHeadPoint1, editContext.transform()),
                        IOSUtil.CGPointApplyAffineTransform(m_startHeadPoint2, editContext.transform()),
                        m_highlightStartHeadType, adjustedLineWidth, m_highlightPenStyle.headRatio());
                startHeadPath = Path.create();
                constructHeadPath(startHeadPath, headPoints);
            }

            if (!m_endHeadPath.resolve().isEmpty()) {
                PointArray headPoints = DrAcPointArray.newPointArray();
                DrUtArrowUtility.addHeadPointsToArray(headPoints,
                        IOSUtil.CGPointApplyAffineTransform(m_endHeadPoint1, editContext.transform()),
                        IOSUtil.CGPointApplyAffineTransform(m_endHeadPoint2, editContext.transform()),
                        m_highlightEndHeadType, adjustedLineWidth, m_highlightPenStyle.headRatio());
                endHeadPath = Path.create();
                constructHeadPath(endHeadPath, headPoints);
            }
        }
        break;
        case EDIT_EXTRA_HANDLE:
        {
            if (0 == extraHandleCount_()) {
                return;
            }
            // getIndexOfHandle confirms the handle still belongs to this element before the
            // subclass previews it.
            int index = getIndexOfHandle(editContext.extraHandle());
            if (index < 0) {
                return;
            }
            // Copies are passed so the subclass hook can write previewed head direction points
            // without disturbing the stored ones.
            PointF startHeadPoint1 = IOSUtil.copy(m_startHeadPoint1);
            PointF startHeadPoint2 = IOSUtil.copy(m_startHeadPoint2);
            PointF endHeadPoint1 = IOSUtil.copy(m_endHeadPoint1);
            PointF endHeadPoint2 = IOSUtil.copy(m_endHeadPoint2);
            bezierPath = highlightPathWithExtraHandlePoint_(editContext.extraHandleCenterPoint(), index, startHeadPoint1, startHeadPoint2, endHeadPoint1, endHeadPoint2);

            float adjustedLineWidth = adjustLineWidthWithExtraHandlePoint_(editContext.extraHandleCenterPoint(), index, m_highlightLineWidth);
            float lineWidth = adjustedLineWidth * m_highlightDisplayZoom;
            if (editContext.contentScale() != 1.0f && null != m_highlightPenStyle.lineDash()) {
                m_highlightPenStyle.updateLineDashWithLineWidth(lineWidth);
            }
            m_highlightPenStyle.setLineWidth(lineWidth);
            // Unlike transform previews, line alpha stays at the captured pen alpha here, and the
            // sprite alpha is set to the edit alpha below.
            m_highlightPenStyle.setLineAlpha(m_highlightLineAlpha);

            if (!m_startHeadPath.resolve().isEmpty()) {
                PointArray headPoints = DrAcPointArray.newPointArray();
                DrUtArrowUtility.addHeadPointsToArray(headPoints, startHeadPoint1, startHeadPoint2,
                        m_highlightStartHeadType, adjustedLineWidth, m_highlightPenStyle.headRatio());
                startHeadPath = Path.create();
                constructHeadPath(startHeadPath, headPoints);
            }
            if (!m_endHeadPath.resolve().isEmpty()) {
                PointArray headPoints = DrAcPointArray.newPointArray();
                DrUtArrowUtility.addHeadPointsToArray(headPoints, endHeadPoint1, endHeadPoint2,
                        m_highlightEndHeadType, adjustedLineWidth, m_highlightPenStyle.headRatio());
                endHeadPath = Path.create();
                constructHeadPath(endHeadPath, headPoints);
            }

            //  NOTE: レイヤーの透明度を反映
            DrAcSprite.setAlpha(settings.highlightEditAlpha, sprite());
        }
        break;
        default:
        {
            DrUtLogger.error(1, null);
            return;
        }
        }
    }
    break;
    default:
    {
        DrUtLogger.error(2, null);
        return;
    }
    }

    // Each pass that produced a body path rebuilds the layer object under one complex id, so body
    // and heads share one alpha and one drop shadow.
    if (needsLayerUpdate) {
        if (null != bezierPath) {
            DrStSimplePenStyle bezierPathStyle;
            DrStSimplePenStyle headPathsStyle = null;

            // Width is raised to the settings minimum so a thin or zoomed-out arrow still gets a
            // visible highlight.
            float minLineWidth = settings.highlightMinLineWidth;
            if (m_highlightPenStyle.lineWidth() < minLineWidth) {
                m_highlightPenStyle.setLineWidth(minLineWidth);
            }

            //  NOTE: BezierPath 用スタイル
            bezierPathStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(null);
            // Alpha is 1 on the individual styles and applied once on the whole object below, so
            // overlapping body and heads do not stack transparency.
            bezierPathStyle.setLineWidth(m_highlightPenStyle.lineWidth());
            bezierPathStyle.setLineColorWithColor(m_highlightPenStyle.lineColor());
            bezierPathStyle.setLineAlpha(1.0f);
            bezierPathStyle.setLineCap(m_highlightPenStyle.lineCap());
            bezierPathStyle.setLineJoin(m_highlightPenStyle.lineJoin());
            bezierPathStyle.setMiterLimit(m_highlightPenStyle.miterLimit());
            bezierPathStyle.setLineDash(m_highlightPenStyle.lineDash());

            // A head style is built only when at least one head path exists; otherwise
            // headPathsStyle stays null and is not used.
            if (startHeadPath != null || endHeadPath != null) {
                headPathsStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(null);
                headPathsStyle.setLineWidth(m_highlightPenStyle.headLineWidth());
                headPathsStyle.setLineColorWithColor(m_highlightPenStyle.headLineColor());
                headPathsStyle.setLineAlpha(1.0f);
                headPathsStyle.setLineCap(m_highlightPenStyle.headLineCap());
                headPathsStyle.setLineJoin(m_highlightPenStyle.headLineJoin());
                headPathsStyle.setMiterLimit(m_highlightPenStyle.headMiterLimit());
                headPathsStyle.setLineDash(m_highlightPenStyle.headLineDash());
                headPathsStyle.setFillType(m_highlightPenStyle.headFillType());
                headPathsStyle.setFillColors(m_highlightPenStyle.headFillColors());
                headPathsStyle.setFillAlpha(1.0f);
            }

            // An existing object is cleared and reused so the id stays stable across REPAINT and
            // EDIT passes; a new id is requested the first time or after removal.
            if (highlightContext.layer().checkObjectWithId(m_highlightId)) {
                highlightContext.layer().clearComplexObjectWithId(m_highlightId);
            } else {
                m_highlightId = highlightContext.layer().createComplexObjectId();
            }

            //  NOTE: アルファチャンネル
            highlightContext.layer().setAlpha(m_highlightPenStyle.lineAlpha(), m_highlightId);

            highlightContext.layer().addPath(bezierPath, bezierPathStyle, m_highlightId);
            if (startHeadPath != null) {
                highlightContext.layer().addPath(startHeadPath, headPathsStyle, m_highlightId);
            }
            if (endHeadPath != null) {
                highlightContext.layer().addPath(endHeadPath, headPathsStyle, m_highlightId);
            }

            //  NOTE: ドロップシャドウ
            highlightContext.layer().setDropShadowWithColor(highlightBaseColor(), 1.0f, settings.highlightDropShadowOffset, settings.highlightDropShadowBlur, m_highlightId);

            // The overlay uid is remembered so deactivate_ can ask the selection manager to remove
            // this object.
            m_highlightOverlayId = highlightContext.layer().overlay().uid();
        } else if (highlightContext.layer().checkObjectWithId(m_highlightId)) {
            // After REMOVE, or when a pass produced no body path, the object is deleted and both
            // ids go back to their none values.
            highlightContext.layer().removeObjectWithId(m_highlightId);
            m_highlightId = -1;
            m_highlightOverlayId = 0;
        }
    }
}

    @Override protected float distanceToPoint_(PointF point, int coverIndex)
    {
        // Covers share the numbering of coverAtIndex_, so head covers are measured against head
        // outlines and the rest against segments.
        int lastCoverIndex = lastCoverIndex();
        if (lastCoverIndex < 0) {
            DrUtLogger.error(0, null);
            return Float.MAX_VALUE;
        }

        if (coverIndex + 2 > lastCoverIndex) {
            if (!m_startHeadPath.resolve().isEmpty()) {
                if (!m_endHeadPath.resolve().isEmpty()) {
                    return (((coverIndex == lastCoverIndex) ? distanceToHeadPath(m_endHeadPath, m_endHeadPoints, point) : distanceToHeadPath(m_startHeadPath, m_startHeadPoints, point)));
                } else if (coverIndex == lastCoverIndex) {
                    return distanceToHeadPath(m_startHeadPath, m_startHeadPoints, point);
                }
            } else if (!m_endHeadPath.resolve().isEmpty()) {
                if (coverIndex == lastCoverIndex) {
                    return distanceToHeadPath(m_endHeadPath, m_endHeadPoints, point);
                }
            }
        }


        // Segment k is described by entries 2k and 2k+1; its point count is the next segment's
        // base index minus its own, or the total point count minus its base for the last one. For
        // [LINE,0, QUAD_CURVE,2] with 4 points, segment 0 has 2 points and segment 1 has 2, its
        // control and end.
        int infoIndex = coverIndex * 2;
        if (infoIndex >= m_pathInformation.size()) {
            DrUtLogger.error(1, null);
            return Float.MAX_VALUE;
        }

        DrArrowPathType pathType = EnumUtil.enumOf(m_pathInformation.get(infoIndex).intValue(), DrArrowPathType.NONE);
        int pathPointBaseIndex = m_pathInformation.get(infoIndex + 1).intValue();
        int pathPointCount;
        PointArray points = points();
        if (infoIndex + 2 < m_pathInformation.size()) {
            pathPointCount = m_pathInformation.get(infoIndex + 3).intValue() - pathPointBaseIndex;
        } else {
            pathPointCount = DrAcPointArray.count(points) - pathPointBaseIndex;
        }

        // A zero or negative count means base indexes overlap or are out of order, and the segment
        // is reported as infinitely far.
        if (pathPointCount <= 0) {
            DrUtLogger.error(2, null);
            return Float.MAX_VALUE;
        }

        float distance = Float.MAX_VALUE;
        switch (pathType) {
        case LINE: {
            PointF startPoint;
            PointF endPoint;
            switch (pathPointCount) {
            // A one-point line is an end point continuing from the point before it; at base 0
            // there is none, so the segment collapses to that point.
            case 1: {
                endPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex, points);
                if (pathPointBaseIndex < 1) {
                    DrUtLogger.error(3, null);
                    startPoint = endPoint;
                } else {
                    startPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex - 1, points);
                }
            }
            break;
            case 2: {
                startPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex, points);
                endPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex + 1, points);
            }
            break;
            // Longer runs are measured using their first two points only.
            default: {
                DrUtLogger.error(4, null);
                startPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex, points);
                endPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex + 1, points);
            }
            break;
            }
            distance = DrUtPathUtility.getDistanceBetweenSegmentAndPoint(startPoint, endPoint, point);
        }
        break;
        case QUAD_CURVE: {
            PointF startPoint;
            PointF controlPoint;
            PointF endPoint;
            switch (pathPointCount) {
            // A one-point curve is measured as a single point.
            case 1: {
                DrUtLogger.error(6, null);
                startPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex, points);
                controlPoint = startPoint;
                endPoint = startPoint;
            }
            break;
            // Two points are control and end, with the start taken from the point just before the
            // segment.
            case 2: {
                controlPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex, points);
                endPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex + 1, points);
                if (pathPointBaseIndex < 1) {
                    DrUtLogger.error(5, null);
                    startPoint = controlPoint;
                } else {
                    startPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex - 1, points);
                }
            }
            break;
            case 3: {
                startPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex, points);
                controlPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex + 1, points);
                endPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex + 2, points);
            }
            break;
            default: {
                DrUtLogger.error(7, null);
                startPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex, points);
                controlPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex + 1, points);
                endPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex + 2, points);
            }
            break;
            }
            distance = DrUtPathUtility.getDistanceBetweenQuadCurveAndPoint(startPoint, controlPoint, endPoint, point);
        }
        break;
        default: {
            DrUtLogger.error(8, null);
        }
        break;
        }

        // The centerline distance is reduced by half the stroke width and clamped at 0, so a point
        // on the stroke counts as touching: distance 5 with width 4 becomes 3, and 1.5 becomes 0.
        // The negated test also turns NaN into 0.
        distance -= m_adjustedLineWidth / 2.0f;
        if (!(distance > 0)) {
            distance = 0.0f;
        }
        return distance;
    }
    @Override protected float distanceToSegment_(PointF segmentStart, PointF segmentEnd, int coverIndex)
    {
        // Same cover mapping, segment decoding and half-width reduction as distanceToPoint_,
        // measured against a query segment instead of a point.
        int lastCoverIndex = lastCoverIndex();
        if (lastCoverIndex < 0) {
            DrUtLogger.error(0, null);
            return Float.MAX_VALUE;
        }

        if (coverIndex + 2 > lastCoverIndex) {
            if (!m_startHeadPath.resolve().isEmpty()) {
                if (!m_endHeadPath.resolve().isEmpty()) {
                    return ((coverIndex == lastCoverIndex) ? distanceToHeadPath(m_endHeadPath, m_endHeadPoints, segmentStart, segmentEnd) : distanceToHeadPath(m_startHeadPath, m_startHeadPoints, segmentStart, segmentEnd));
                } else if (coverIndex == lastCoverIndex) {
                    return distanceToHeadPath(m_startHeadPath, m_startHeadPoints, segmentStart, segmentEnd);
                }
            } else if (!m_endHeadPath.resolve().isEmpty()) {
                if (coverIndex == lastCoverIndex) {
                    return distanceToHeadPath(m_endHeadPath, m_endHeadPoints, segmentStart, segmentEnd);
                }
            }
        }


        int infoIndex = coverIndex * 2;
        if (infoIndex >= m_pathInformation.size()) {
            DrUtLogger.error(1, null);
            return Float.MAX_VALUE;
        }

        DrArrowPathType pathType = EnumUtil.enumOf(m_pathInformation.get(infoIndex).intValue(), DrArrowPathType.NONE);
        int pathPointBaseIndex = m_pathInformation.get(infoIndex + 1).intValue();
        int pathPointCount;
        PointArray points = points();
        if (infoIndex + 2 < m_pathInformation.size()) {
            pathPointCount = m_pathInformation.get(infoIndex + 3).intValue() - pathPointBaseIndex;
        } else {
            pathPointCount = DrAcPointArray.count(points) - pathPointBaseIndex;
        }

        if (pathPointCount <= 0) {
            DrUtLogger.error(2, null);
            return Float.MAX_VALUE;
        }

        float distance = Float.MAX_VALUE;
        switch (pathType) {
        case LINE: {
            PointF startPoint;
            PointF endPoint;
            switch (pathPointCount) {
            case 1: {
                endPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex, points);
                if (pathPointBaseIndex < 1) {
                    DrUtLogger.error(3, null);
                    startPoint = endPoint;
                } else {
                    startPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex - 1, points);
                }
            }
            break;
            case 2: {
                startPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex, points);
                endPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex + 1, points);
            }
            break;
            default: {
                DrUtLogger.error(4, null);
                startPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex, points);
                endPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex + 1, points);
            }
            break;
            }

            distance = DrUtPathUtility.getDistanceBetweenSegments(segmentStart, segmentEnd, startPoint, endPoint);
        }
        break;
        case QUAD_CURVE: {
            PointF startPoint;
            PointF controlPoint;
            PointF endPoint;
            switch (pathPointCount) {
            case 1: {
                DrUtLogger.error(6, null);
                startPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex, points);
                controlPoint = startPoint;
                endPoint = startPoint;
            }
            break;
            case 2: {
                controlPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex, points);
                endPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex + 1, points);
                if (pathPointBaseIndex < 1) {
                    DrUtLogger.error(5, null);
                    startPoint = controlPoint;
                } else {
                    startPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex - 1, points);
                }
            }
            break;
            case 3: {
                startPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex, points);
                controlPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex + 1, points);
                endPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex + 2, points);
            }
            break;
            default: {
                DrUtLogger.error(7, null);
                startPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex, points);
                controlPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex + 1, points);
                endPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex + 2, points);
            }
            break;
            }
            distance = DrUtPathUtility.getDistanceBetweenQuadCurveAndSegment(startPoint, controlPoint, endPoint, segmentStart, segmentEnd);
        }
        break;
        default: {
            DrUtLogger.error(8, null);
        }
        break;
        }

        distance -= m_adjustedLineWidth / 2.0f;
        if (!(distance > 0)) {
            distance = 0.0f;
        }
        return distance;
    }

    @Override protected void destroy_()
    {
        // Geometry and style references are released here; public methods check isDestroyed before
        // touching them.
        m_pathInformation = null;
        m_pathRects = null;
        m_bezierPath = null;
        m_startHeadPoints = null;
        m_endHeadPoints = null;
        m_startHeadPath = null;
        m_endHeadPath = null;
        m_penStyle = null;
        if (null != m_extraHandles) {
            //  NOTE: 補助ハンドルの所有者を解除
            DrOvRubberBandHandle extraHandle;
            for (int i = 0; i < m_extraHandles.size(); ++i) {
                extraHandle = m_extraHandles.get(i);
                // Owners are cleared so a handle still held elsewhere no longer points back at
                // this element.
                extraHandle.setOwner(null);
            }
            m_extraHandles.clear();
            m_extraHandles = null;
        }
        m_highlightPenStyle = null;
        m_extraDataNameForEditedByUnknown = null;
        m_extraDataNameForPoints = null;
        m_extraDataNameForPathInformation = null;
        m_extraDataNameForReplacements = null;
        m_replacements = null;
        m_reverseReplacements = null;
        super.destroy_();
    }

    @Override protected void activate_()
    {
        super.activate_();
        if (null != m_penStyle) {
            // On activation the style is swapped for the manager's equal instance so equal styles
            // share one object, and the model is pointed at that instance's model.
            DrStStyle style = context().styleManager().getStyleEqualsToStyle(m_penStyle);
            if (null != style && style instanceof DrStArrowPenStyle) {
                m_penStyle = ((DrStArrowPenStyle)style);
                if (model() != null) {
                    savePenStyleToModel(model(), m_penStyle);
                }
            }
            // This useStyle is balanced by disuseStyle in deactivate_ and by the swap in
            // updatePenStyle while active.
            context().styleManager().useStyle(m_penStyle);
        } else {
            DrUtLogger.error(0, null);
            // With no style, a clone of the context default is installed through setPenStyle,
            // which also rebuilds the geometry.
            setPenStyle(((DrStArrowPenStyle)(context().defaultArrowPenStyle().cloneWithFamily(model()))));
        }
    }
    @Override protected void deactivate_()
    {
        if (null != m_penStyle) {
            context().styleManager().disuseStyle(m_penStyle);
        }
        // A highlight drawn on an overlay is removed through the selection manager before
        // deactivation, using the ids saved when it was drawn.
        if (m_highlightId >= 0 && 0 != m_highlightOverlayId && context().selectionManager() != null) {
            context().selectionManager().removeHighlightObjectWithId(m_highlightId, m_highlightOverlayId);
        }
        super.deactivate_();
    }

    @Override protected void repaint_()
    {
        // The sprite is cleared first, so an element with no style or path ends up blank instead
        // of keeping its previous drawing.
        DrAcSprite.clear(sprite());
        if (null == m_penStyle || m_bezierPath.resolve().isEmpty()) {
            return;
        }

        // The body stroke uses the adjusted width, which a subclass may derive from the pen width,
        // while the heads below use the style's own head width.
        DrAcSprite.setLineWidth(m_adjustedLineWidth, sprite());
        DrAcSprite.setLineColor(m_penStyle.lineColor(), sprite());
        DrAcSprite.setLineAlpha(m_penStyle.lineAlpha(), sprite());
        DrAcSprite.setLineCap(m_penStyle.lineCap(), sprite());
        DrAcSprite.setLineJoin(m_penStyle.lineJoin(), sprite());
        // Miter limit is set only for miter joins, the one join that uses it.
        if (m_penStyle.lineJoin() == LineJoin.MITER) {
            DrAcSprite.setMiterLimit(m_penStyle.miterLimit(), sprite());
        }
        DrAcSprite.setLineDash(m_penStyle.lineDash(), sprite());
        DrAcSprite.drawPath(m_bezierPath, sprite());

        //  NOTE: 矢印
        boolean hasStartArrowhead = (!m_startHeadPath.resolve().isEmpty());
        boolean hasEndArrowhead = (!m_endHeadPath.resolve().isEmpty());
        // Head attributes are set once and shared by both heads, after the body is drawn, so heads
        // paint over the body ends.
        if (hasStartArrowhead || hasEndArrowhead) {
            DrAcSprite.setLineWidth(m_penStyle.headLineWidth(), sprite());
            DrAcSprite.setLineColor(m_penStyle.headLineColor(), sprite());
            DrAcSprite.setLineAlpha(m_penStyle.headLineAlpha(), sprite());
            DrAcSprite.setLineCap(m_penStyle.headLineCap(), sprite());
            DrAcSprite.setLineJoin(m_penStyle.headLineJoin(), sprite());
            if (m_penStyle.headLineJoin() == LineJoin.MITER) {
                DrAcSprite.setMiterLimit(m_penStyle.headMiterLimit(), sprite());
            }
            DrAcSprite.setLineDash(m_penStyle.headLineDash(), sprite());
            DrAcSprite.setFillColor(m_penStyle.headFillColor(), sprite());
            DrAcSprite.setFillAlpha(m_penStyle.headFillAlpha(), sprite());

            if (hasStartArrowhead) {
                DrAcSprite.drawPath(m_startHeadPath, sprite());
            }
            if (hasEndArrowhead) {
                DrAcSprite.drawPath(m_endHeadPath, sprite());
            }
        }
    }

    @Override protected boolean applyPoints_()
    {
        // This element logs and returns false here; its points change through the path-aware
        // methods instead.
        DrUtLogger.error(0, null);
        return false;
    }

    @Override protected boolean applyVariationWithTransform_(Matrix transform, float angleInDegrees, float contentScale)
    {
        // Applies a stored variation with a transform; it first picks how to apply it from the
        // extra data recorded for this element.
        DrCommandManager commandManager = context().commandManager();

        //  NOTE: アンドゥ / リドゥ時（Unknown エレメントの編集かどうかを取得）
        int applyType = 0;
        PointArray extraPoints = null;
        List<Number> pathInformation = null;
        {
            // applyType 1: this is a normal arrow and the recorded edit came from an unknown-type
            // element, so the subclass recomputes through applyPaths_. applyType 2: this element
            // is unknown-type and point and path snapshots exist, so it adopts them. Otherwise 0
            // applies the transform. Snapshots are read only when no marker is present.
            Object value = commandManager.getExtraDataPropertyForName(extraDataNameForEditedByUnknown(), false);
            if (null != value) {
                if (!m_isUnknown && (value instanceof String)
                        && ((String)value).equals(EXTRA_DATA_VALUE_EDITED_BY_UNKNOWN)) {
                    //  NOTE: Unknown エレメントの編集時互換性対応
                    applyType = 1;
                }
            } else {
                //  NOTE: 点更新
                value = commandManager.getExtraDataPropertyForName(extraDataNameForPoints(), false);
                if (null != value && DrAcPointArray.checkPointArray(CmUtils.as(value, PointArray.class))) {
                    extraPoints = ((PointArray)value);
                }

                //  NOTE: パス更新
                value = commandManager.getExtraDataPropertyForName(extraDataNameForPathInformation(), false);
                if (null != value && (value instanceof List<?>)) {
                    pathInformation = copyAsNumberList((List<?>)value);
                }

                if (m_isUnknown && null != extraPoints && null != pathInformation) {
                    applyType = 2;
                }
            }
        }

        //  NOTE: 置換
        if (m_isUnknown) {
            // An unknown-type element also copies any registered model replacements before the
            // transform is applied.
            applyReplacements(CmUtils.as(commandManager.getExtraDataPropertyForName(extraDataNameForReplacements(), false), IModel.class));
        }

        //  NOTE: コラボレーションデータの送信時、追加データを設定
        boolean needsSetEditedByUnknown = false;
        boolean needsSetPathInformation = false;
        // When the edit is shared, an unknown-type element writes the EU! marker in both
        // directions, while a normal element that needs compatibility writes a pre-change snapshot
        // now and a post-change one at the end.
        if (commandManager.willSendCollaborationData() || commandManager.willSendCollaborationDataIndirectly()) {
            if (m_isUnknown) {
                //  NOTE: 編集時互換性対応
                needsSetEditedByUnknown = true;
            } else if (m_necessityOfForwardCompatibility && model() != null) {
                //  NOTE: 編集時互換性対応
                needsSetPathInformation = true;
            }
        }
        if (needsSetEditedByUnknown) {
            commandManager.setExtraDataPropertyForName(extraDataNameForEditedByUnknown(), EXTRA_DATA_VALUE_EDITED_BY_UNKNOWN, false, true);
            commandManager.setExtraDataPropertyForName(extraDataNameForEditedByUnknown(), EXTRA_DATA_VALUE_EDITED_BY_UNKNOWN, true, true);
        }
        if (needsSetPathInformation) {
            commandManager.setExtraDataPropertyForName(extraDataNameForPoints(), DrAcPointArray.newPointArrayWithArray(points()), true, true);
            commandManager.setExtraDataPropertyForName(extraDataNameForPathInformation(), IOSUtil.copy(m_pathInformation), true, true);
        }

        //  NOTE: アロー固有以外の追加データ群
        HashSet<String> extraDataPropertyNames = new HashSet<String>(commandManager.allExtraDataPropertyNamesForReverse(false));
        if (extraDataPropertyNames.size() > 0) {
            extraDataPropertyNames.remove(extraDataNameForEditedByUnknown());
            extraDataPropertyNames.remove(extraDataNameForReplacements());
            extraDataPropertyNames.remove(extraDataNameForPoints());
            extraDataPropertyNames.remove(extraDataNameForPathInformation());
        }

        // Shortcut for an identity variation: no transform, angle 0, scale 1, nothing to replay
        // and no other extra data. Points and paths stay as they are, so the post-change snapshot
        // equals the pre-change one.
        if (0 == applyType && IOSUtil.CGAffineTransformIsIdentity(transform) && 0.0f == angleInDegrees && 1.0f == contentScale && (0 == extraDataPropertyNames.size())) {
            if (needsSetPathInformation) {
                commandManager.setExtraDataPropertyForName(extraDataNameForPoints(), DrAcPointArray.newPointArrayWithArray(points()), false, true);
                commandManager.setExtraDataPropertyForName(extraDataNameForPathInformation(), IOSUtil.copy(m_pathInformation), false, true);
            }
            return true;
        }

        //  NOTE: スタイル再調整
        updatePenStyleWithTransform(transform, angleInDegrees, contentScale);

        //  NOTE: 変形情報を適用
        boolean needsExtraHandlesUpdating = false;
        switch (applyType) {
        case 0:
        {
            //  NOTE: 置換登録開始
            beginRegistrationOfReplacements();

            // Registration brackets applyTransform_ so replacements the subclass records during it
            // are collected for this edit.
            if (applyTransform_(transform, contentScale) && (extraHandleCount_() > 0)) {
                needsExtraHandlesUpdating = true;
            } else {
                needsExtraHandlesUpdating = false;
            }

            //  NOTE: 置換登録終了
            endRegistrationOfReplacements();
        }
        break;
        case 1:
        {
            needsExtraHandlesUpdating = applyPaths_();
        }
        break;
        case 2:
        {
            // Snapshot points and path information replace the current ones together so base
            // indexes stay consistent.
            updatePoints(extraPoints);
            m_pathInformation = pathInformation;
            if (model() != null) {
                savePathInformationToModel(model(), m_pathInformation);
            }
        }
        break;
        }

        //  NOTE: パスと矩形の更新
        updatePathAndRects();
        // Every applyType ends with a full rebuild from the possibly changed points and path
        // information.
        updateBounds();

        //  NOTE: 補助ハンドルの更新
        if (needsExtraHandlesUpdating) {
            updateExtraHandles();
        }

        if (needsSetPathInformation) {
            commandManager.setExtraDataPropertyForName(extraDataNameForPoints(), DrAcPointArray.newPointArrayWithArray(points()), false, true);
            commandManager.setExtraDataPropertyForName(extraDataNameForPathInformation(), IOSUtil.copy(m_pathInformation), false, true);
        }

        return true;
    }

    /**
     * Subclass hook run once near the end of initialisation; returning true asks the caller to
     * rebuild paths and save points.
     */
    protected boolean initWithTransform_(Matrix transform, float contentScale)
    {
        return false;
    }

    /**
     * Subclasses return their arrow type; UNKNOWN makes the element replay compatibility snapshots
     * instead of producing them.
     */
    protected DrArrowType arrowType_()
    {
        return DrArrowType.NONE;
    }
    protected float arrowAngle_()
    {
        // Angle measured at the start tip between a horizontal reference point 10 units to its
        // right and the end tip; a start tip at (0,0) and end tip at (10,0) give 0.
        return DrUtMathUtility.angleInDegreesMadeByPoints(IOSUtil.CGPointMake(m_startHeadTip.x + 10.0f, m_startHeadTip.y), m_startHeadTip, m_endHeadTip);
    }

    /**
     * Geometry hooks: applyTransform_ and applyPaths_ return true when they changed points, so
     * handles get rebuilt; the defaults change nothing.
     */
    protected boolean applyTransform_(Matrix transform, float contentScale)
    {
        return false;
    }
    protected boolean applyPaths_()
    {
        return false;
    }

    /**
     * Extra handle hooks; with a count of 0 no handles are created, and most public handle methods
     * stop at their null-list checks.
     */
    protected int extraHandleCount_()
    {
        return 0;
    }
    /**
     * Float.MAX_VALUE coordinates are returned when no handle position exists.
     */
    protected PointF extraHandlePointAtIndex_(int index)
    {
        return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
    }
    protected PointF extraHandlePointAtIndex_(int index, Map<String, Number> variation)
    {
        return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
    }
    protected boolean extraHandleEnablementAtIndex_(int index)
    {
        return false;
    }
    protected Map<String, Number> extraHandleVariationAtIndex_(int index)
    {
        return null;
    }
    protected Map<String, Number> extraHandleVariationAtIndex_(int index, PointF centerPoint)
    {
        return null;
    }
    /**
     * Returning true tells setVariationOfHandle to rebuild paths, save points and rebuild handles.
     */
    protected boolean setExtraHandleVariation_(Map<String, Number> variation, int index)
    {
        return false;

    }
    protected boolean checkEqualityOfExtraHandleVariations(Map<String, Number> variation1, Map<String, Number> variation2, int index)
    {
        return false;
    }
    protected boolean checkMovementOfExtraHandleAtIndex_(int index, PointF newCenterPoint, PointF oldCenterPoint)
    {
        return false;
    }
    /**
     * Lets a subclass replace a dragged handle point; the default accepts it unchanged.
     */
    protected PointF evaluateExtraHandlePoint_(PointF centerPoint, int index)
    {
        return centerPoint;
    }
    protected void cancelEvaluationOfExtraHandleAtIndex_(int index)
    {

    }
    protected boolean editExtraHandleWithVariationAlways_()
    {
        return false;

    }
    /**
     * Returning false makes editWithContext_ return false for a handle edit.
     */
    protected boolean applyExtraHandlePoint_(PointF centerPoint, int index)
    {
        return false;
    }

    //  NOTE: ハイライトパス
    protected Path highlightPathWithExtraHandlePoint_(PointF centerPoint, int index, PointF startHeadPoint1, PointF startHeadPoint2, PointF endHeadPoint1, PointF endHeadPoint2)
    {
        // The default preview ignores the handle point and shows a copy of the current path.
        return IOSUtil.copy(m_bezierPath);
    }

    /**
     * Width hooks let a subclass vary the stroke with a transform or handle; updatePathAndRects
     * calls the first with identity and scale 1 to compute m_adjustedLineWidth.
     */
    protected float adjustLineWidthWithTransform_(Matrix transform, float contentScale, float lineWidth)
    {
        return lineWidth;
    }
    protected float adjustLineWidthWithExtraHandlePoint_(PointF centerPoint, int index, float lineWidth)
    {
        return lineWidth;
    }

    //  ===================================================
    //
    //  NOTE: Methods for sub-classes
    //
    //  ===================================================

    public DrStArrowPenStyle.DrStArrowHeadType startHeadType()
    {
        // Without a style both heads report NONE.
        return null != m_penStyle ? m_penStyle.startHeadType() : DrStArrowPenStyle.DrStArrowHeadType.NONE;
    }
    public DrStArrowPenStyle.DrStArrowHeadType endHeadType()
    {
        return null != m_penStyle ? m_penStyle.endHeadType() : DrStArrowPenStyle.DrStArrowHeadType.NONE;
    }
    /**
     * These return the live fields, not copies, so a caller holding one sees later rebuilds.
     */
    public PointF startHeadTip()
    {
        return m_startHeadTip;
    }
    public PointF endHeadTip()
    {
        return m_endHeadTip;
    }

    public float adjustedLineWidth()
    {
        return m_adjustedLineWidth;
    }

    //  NOTE: パス情報参照
    public int pathCount()
    {
        // Each segment uses two list entries, so the count is half the list size.
        return (m_pathInformation.size() / 2);
    }
    public DrArrowPathType pathTypeAtIndex(int index)
    {
        int idx = index * 2;
        if (idx >= m_pathInformation.size()) {
            DrUtLogger.error(0, null);
            return DrArrowPathType.NONE;
        }
        return EnumUtil.enumOf(m_pathInformation.get(idx).intValue(), DrArrowPathType.NONE);
    }
    public DrArrowPathType lastPathType()
    {
        // The last pair's type sits two entries from the end.
        int length = m_pathInformation.size();
        if (length < 2) {
            DrUtLogger.error(0, null);
            return DrArrowPathType.NONE;
        }
        return EnumUtil.enumOf(m_pathInformation.get(length - 2).intValue(), DrArrowPathType.NONE);
    }

    //  NOTE: パスの作成
    public void addLinePathWithStartPoint(PointF startPoint, PointF endPoint)
    {
        // Segments can be appended only while the element is inactive; they are not drawn until
        // updatePaths rebuilds the geometry.
        if (isActive()) {
            DrUtLogger.error(0, null);
            return;
        }
        if (!DrUtMathUtility.checkFinitePoint(startPoint) || !DrUtMathUtility.checkFinitePoint(endPoint)) {
            DrUtLogger.error(1, null);
            return;
        }
        // The new pair's base index is the point count before appending, so this segment's points
        // start there.
        m_pathInformation.add(DrArrowPathType.LINE.intValue());
        m_pathInformation.add(DrAcPointArray.count(points()));
        DrAcPointArray.addPoint(startPoint, points());
        DrAcPointArray.addPoint(endPoint, points());
    }
    public void addLinePathWithEndPoint(PointF endPoint)
    {
        if (isActive()) {
            DrUtLogger.error(0, null);
            return;
        }
        if (!DrUtMathUtility.checkFinitePoint(endPoint)) {
            DrUtLogger.error(1, null);
            return;
        }
        // This form stores one point, and the line starts at the previous segment's end. After a
        // line (0,0)-(10,0) the list is [0,0] with 2 points; adding end (10,10) gives [0,0,0,2]
        // and 3 points.
        m_pathInformation.add(DrArrowPathType.LINE.intValue());
        m_pathInformation.add(DrAcPointArray.count(points()));
        if (m_pathInformation.size() == 0) {
            DrUtLogger.error(2, null);
            DrAcPointArray.addPoint(endPoint, points());
        }
        DrAcPointArray.addPoint(endPoint, points());
    }
    public void addQuadCurvePathWithStartPoint(PointF startPoint, PointF controlPoint, PointF endPoint)
    {
        if (isActive()) {
            DrUtLogger.error(0, null);
            return;
        }
        if (!DrUtMathUtility.checkFinitePoint(startPoint) || !DrUtMathUtility.checkFinitePoint(controlPoint) || !DrUtMathUtility.checkFinitePoint(endPoint)) {
            DrUtLogger.error(1, null);
            return;
        }
        // A three-point curve starts a new subpath when its start differs from the previous end.
        m_pathInformation.add(DrArrowPathType.QUAD_CURVE.intValue());
        m_pathInformation.add(DrAcPointArray.count(points()));
        DrAcPointArray.addPoint(startPoint, points());
        DrAcPointArray.addPoint(controlPoint, points());
        DrAcPointArray.addPoint(endPoint, points());
    }
    public void addQuadCurvePathWithControlPoint(PointF controlPoint, PointF endPoint)
    {
        if (isActive()) {
            DrUtLogger.error(0, null);
            return;
        }
        if (!DrUtMathUtility.checkFinitePoint(controlPoint) || !DrUtMathUtility.checkFinitePoint(endPoint)) {
            DrUtLogger.error(1, null);
            return;
        }
        // Control and end only; the start is the previous segment's end.
        m_pathInformation.add(DrArrowPathType.QUAD_CURVE.intValue());
        m_pathInformation.add(DrAcPointArray.count(points()));
        if (m_pathInformation.size() == 0) {
            DrUtLogger.error(2, null);
            DrAcPointArray.addPoint(controlPoint, points());
        }
        DrAcPointArray.addPoint(controlPoint, points());
        DrAcPointArray.addPoint(endPoint, points());
    }

    //  NOTE: パスの参照
    public boolean checkLinePathAtIndex(int index, PointF startPoint, PointF endPoint)
    {
        // Fails unless the segment owns both of its points, that is, it was added with an explicit
        // start.
        int infoIndex = index * 2;
        if (infoIndex >= m_pathInformation.size()) {
            DrUtLogger.error(0, null);
            return false;
        }
        if (m_pathInformation.get(infoIndex).intValue() != DrArrowPathType.LINE.intValue()) {
            DrUtLogger.error(1, null);
            return false;
        }
        int pathPointIndex = m_pathInformation.get(infoIndex + 1).intValue();
        if (infoIndex + 2 < m_pathInformation.size()) {
            if (pathPointIndex + 1 >= m_pathInformation.get(infoIndex + 3).intValue()) {
                DrUtLogger.error(2, null);
                return false;
            }
        } else {
            if (pathPointIndex + 1 >= DrAcPointArray.count(points())) {
                DrUtLogger.error(3, null);
                return false;
            }
        }
        int pathPointIndex1 = pathPointIndex;
        ++pathPointIndex;
        startPoint.set(DrAcPointArray.pointAtIndex(pathPointIndex1, points()));
        endPoint.set(DrAcPointArray.pointAtIndex(pathPointIndex, points()));
        return true;
    }
    public boolean checkLinePathAtIndex(int index, PointF endPoint)
    {
        int infoIndex = index * 2;
        if (infoIndex >= m_pathInformation.size()) {
            DrUtLogger.error(0, null);
            return false;
        }
        if (m_pathInformation.get(infoIndex).intValue() != DrArrowPathType.LINE.intValue()) {
            DrUtLogger.error(1, null);
            return false;
        }
        // For a two-point line the end is its second point, for a one-point line its only point.
        // With [0,0,0,2] and 3 points, index 0 gives point 1 and index 1 gives point 2.
        int pathPointIndex = m_pathInformation.get(infoIndex + 1).intValue();
        if (infoIndex + 2 < m_pathInformation.size()) {
            if (pathPointIndex + 1 < m_pathInformation.get(infoIndex + 3).intValue()) {
                ++pathPointIndex;
            }
        } else {
            if (pathPointIndex + 1 < DrAcPointArray.count(points())) {
                ++pathPointIndex;
            }
        }
        endPoint.set(DrAcPointArray.pointAtIndex(pathPointIndex, points()));
        return true;
    }
    public boolean checkQuadCurvePathAtIndex(int index, PointF startPoint, PointF controlPoint, PointF endPoint)
    {
        int infoIndex = index * 2;
        if (infoIndex >= m_pathInformation.size()) {
            DrUtLogger.error(0, null);
            return false;
        }
        if (m_pathInformation.get(infoIndex).intValue() != DrArrowPathType.QUAD_CURVE.intValue()) {
            DrUtLogger.error(1, null);
            return false;
        }
        // Requires all three points to belong to this segment.
        int pathPointIndex = m_pathInformation.get(infoIndex + 1).intValue();
        if (infoIndex + 2 < m_pathInformation.size()) {
            if (pathPointIndex + 2 >= m_pathInformation.get(infoIndex + 3).intValue()) {
                DrUtLogger.error(2, null);
                return false;
            }
        } else {
            if (pathPointIndex + 2 >= DrAcPointArray.count(points())) {
                DrUtLogger.error(3, null);
                return false;
            }
        }
        int pathPointIndex1 = pathPointIndex;
        ++pathPointIndex;
        startPoint.set(DrAcPointArray.pointAtIndex(pathPointIndex1, points()));
        pathPointIndex1 = pathPointIndex;
        ++pathPointIndex;
        controlPoint.set(DrAcPointArray.pointAtIndex(pathPointIndex1, points()));
        endPoint.set(DrAcPointArray.pointAtIndex(pathPointIndex, points()));
        return true;
    }
    public boolean checkQuadCurvePathAtIndex(int index, PointF controlPoint, PointF endPoint)
    {
        int infoIndex = index * 2;
        if (infoIndex >= m_pathInformation.size()) {
            DrUtLogger.error(0, null);
            return false;
        }
        if (m_pathInformation.get(infoIndex).intValue() != DrArrowPathType.QUAD_CURVE.intValue()) {
            DrUtLogger.error(1, null);
            return false;
        }
        // Skips the start point when the segment owns one, so control and end are the last two
        // points of the segment.
        int pathPointIndex = m_pathInformation.get(infoIndex + 1).intValue();
        if (infoIndex + 2 < m_pathInformation.size()) {
            if (pathPointIndex + 2 < m_pathInformation.get(infoIndex + 3).intValue()) {
                ++pathPointIndex;
            }
        } else {
            if (pathPointIndex + 2 < DrAcPointArray.count(points())) {
                ++pathPointIndex;
            }
        }
        int pathPointIndex1 = pathPointIndex;
        ++pathPointIndex;
        controlPoint.set(DrAcPointArray.pointAtIndex(pathPointIndex1, points()));
        endPoint.set(DrAcPointArray.pointAtIndex(pathPointIndex, points()));
        return true;
    }

    //  NOTE: 点群の再定義
    public boolean resetLinePathAtIndex(int index, PointF startPoint, PointF endPoint)
    {
        // The reset methods overwrite points in place under the same count rules as the matching
        // check methods; path information is not changed, and updatePaths rebuilds the geometry
        // afterwards.
        if (!DrUtMathUtility.checkFinitePoint(startPoint) || !DrUtMathUtility.checkFinitePoint(endPoint)) {
            DrUtLogger.error(0, null);
            return false;
        }
        int infoIndex = index * 2;
        if (infoIndex >= m_pathInformation.size()) {
            DrUtLogger.error(1, null);
            return false;
        }
        if (m_pathInformation.get(infoIndex).intValue() != DrArrowPathType.LINE.intValue()) {
            DrUtLogger.error(2, null);
            return false;
        }
        int pathPointIndex = m_pathInformation.get(infoIndex + 1).intValue();
        if (infoIndex + 2 < m_pathInformation.size()) {
            if (pathPointIndex + 1 >= m_pathInformation.get(infoIndex + 3).intValue()) {
                DrUtLogger.error(3, null);
                return false;
            }
        } else {
            if (pathPointIndex + 1 >= DrAcPointArray.count(points())) {
                DrUtLogger.error(4, null);
                return false;
            }
        }
        int pathPointIndex1 = pathPointIndex;
        ++pathPointIndex;
        DrAcPointArray.replacePointAtIndex(pathPointIndex1, startPoint, points());
        DrAcPointArray.replacePointAtIndex(pathPointIndex, endPoint, points());
        return true;
    }
    public boolean resetLinePathAtIndex(int index, PointF endPoint)
    {
        if (!DrUtMathUtility.checkFinitePoint(endPoint)) {
            DrUtLogger.error(0, null);
            return false;
        }
        int infoIndex = index * 2;
        if (infoIndex >= m_pathInformation.size()) {
            DrUtLogger.error(1, null);
            return false;
        }
        if (m_pathInformation.get(infoIndex).intValue() != DrArrowPathType.LINE.intValue()) {
            DrUtLogger.error(2, null);
            return false;
        }
        int pathPointIndex = m_pathInformation.get(infoIndex + 1).intValue();
        if (infoIndex + 2 < m_pathInformation.size()) {
            if (pathPointIndex + 1 < m_pathInformation.get(infoIndex + 3).intValue()) {
                ++pathPointIndex;
            }
        } else {
            if (pathPointIndex + 1 < DrAcPointArray.count(points())) {
                ++pathPointIndex;
            }
        }
        DrAcPointArray.replacePointAtIndex(pathPointIndex, endPoint, points());
        return true;
    }
    public boolean resetQuadCurvePathAtIndex(int index, PointF startPoint, PointF controlPoint, PointF endPoint)
    {
        if (!DrUtMathUtility.checkFinitePoint(startPoint) || !DrUtMathUtility.checkFinitePoint(controlPoint) || !DrUtMathUtility.checkFinitePoint(endPoint)) {
            DrUtLogger.error(0, null);
            return false;
        }
        int infoIndex = index * 2;
        if (infoIndex >= m_pathInformation.size()) {
            DrUtLogger.error(1, null);
            return false;
        }
        if (m_pathInformation.get(infoIndex).intValue() != DrArrowPathType.QUAD_CURVE.intValue()) {
            DrUtLogger.error(2, null);
            return false;
        }
        int pathPointIndex = m_pathInformation.get(infoIndex + 1).intValue();
        if (infoIndex + 2 < m_pathInformation.size()) {
            if (pathPointIndex + 2 >= m_pathInformation.get(infoIndex + 3).intValue()) {
                DrUtLogger.error(3, null);
                return false;
            }
        } else {
            if (pathPointIndex + 2 >= DrAcPointArray.count(points())) {
                DrUtLogger.error(4, null);
                return false;
            }
        }
        int pathPointIndex1 = pathPointIndex;
        ++pathPointIndex;
        DrAcPointArray.replacePointAtIndex(pathPointIndex1, startPoint, points());
        pathPointIndex1 = pathPointIndex;
        ++pathPointIndex;
        DrAcPointArray.replacePointAtIndex(pathPointIndex1, controlPoint, points());
        DrAcPointArray.replacePointAtIndex(pathPointIndex, endPoint, points());
        return true;
    }
    public boolean resetQuadCurvePathAtIndex(int index, PointF controlPoint, PointF endPoint)
    {
        if (!DrUtMathUtility.checkFinitePoint(controlPoint) || !DrUtMathUtility.checkFinitePoint(endPoint)) {
            DrUtLogger.error(0, null);
            return false;
        }
        int infoIndex = index * 2;
        if (infoIndex >= m_pathInformation.size()) {
            DrUtLogger.error(1, null);
            return false;
        }
        if (m_pathInformation.get(infoIndex).intValue() != DrArrowPathType.QUAD_CURVE.intValue()) {
            DrUtLogger.error(2, null);
            return false;
        }
        int pathPointIndex = m_pathInformation.get(infoIndex + 1).intValue();
        if (infoIndex + 2 < m_pathInformation.size()) {
            if (pathPointIndex + 2 < m_pathInformation.get(infoIndex + 3).intValue()) {
                ++pathPointIndex;
            }
        } else {
            if (pathPointIndex + 2 < DrAcPointArray.count(points())) {
                ++pathPointIndex;
            }
        }
        int pathPointIndex1 = pathPointIndex;
        ++pathPointIndex;
        DrAcPointArray.replacePointAtIndex(pathPointIndex1, controlPoint, points());
        DrAcPointArray.replacePointAtIndex(pathPointIndex, endPoint, points());
        return true;
    }

    //  NOTE: パス・領域の更新
    public void updatePaths()
    {
        // With no segments there is nothing to rebuild or save, so the model is left as it is.
        if (m_pathInformation.size() == 0) {
            return;
        }

        //  NOTE: パスと矩形の更新
        updatePathAndRects();
        updateBounds();
        // Points and path information are saved together so a reload decodes the same segments.
        if (model() != null) {
            updatePoints(points());
            savePathInformationToModel(model(), m_pathInformation);
        }
        if (isActive()) {
            updateCovers();
            repaint_();
        }
    }

    public boolean updatePenStyle(DrStArrowPenStyle penStyle)
    {
        // Returns whether the style actually changed; setPenStyle rebuilds only on true.
        if (m_penStyle == penStyle) {
            return false;
        }

        if (isActive()) {
            // While active, an equal style already known to the manager replaces the argument so
            // instances are shared, and use counts move from the old style to the new one.
            DrStStyle style = context().styleManager().getStyleEqualsToStyle(penStyle);
            if (null != style && style instanceof DrStArrowPenStyle) {
                penStyle = ((DrStArrowPenStyle)style);
            }
            if (penStyle == m_penStyle) {
                return false;
            }
            if (null != m_penStyle) {
                context().styleManager().disuseStyle(m_penStyle);
            }
            if (null != penStyle) {
                context().styleManager().useStyle(penStyle);
            }
        }
        // The reference is stored even when inactive, without use counting; activate_ registers it
        // later.
        m_penStyle = penStyle;
        if (model() != null) {
            savePenStyleToModel(model(), m_penStyle);
        }
        return true;
    }

    public void updateExtraHandleAtIndex(final int index)
    {
        if (null == m_extraHandles || index >= m_extraHandles.size()) {
            DrUtLogger.error(0, null);
            return;
        }
        final DrOvRubberBandHandle extraHandle = m_extraHandles.get(index);

        // The handle update runs on the main thread, and the point and enablement are read when
        // the action runs, not when it is queued.
        DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
            public void run() { //  <-- UI スレッド上で実行される
                extraHandle.setCenterPoint(extraHandlePointAtIndex_(index));
                extraHandle.setIsEnabled(extraHandleEnablementAtIndex_(index));
            }
        });
    }
    public void updateExtraHandles()
    {
        // Handles are added to or removed from the selection's rubber band only when this element
        // is selected and that selection is not editing; otherwise only the internal list changes.
        DrOvRubberBand rubberBand = null;
        if (uid() != null && context().selectionManager() != null) {
            DrSelection selection = context().selectionManager().getSelectionContainsElementWithId(uid());
            if (selection != null && !selection.isEditing()) {
                rubberBand = selection.rubberBand();
            }
        }

        //  NOTE: 古いハンドルの除去
        if (null != m_extraHandles && m_extraHandles.size() > 0) {
            final DrOvRubberBand rubberBand_ = rubberBand;
            if (null != rubberBand_) {
                // A copy is handed to the main-thread action because the list is cleared right
                // after, possibly before the action runs.
                final ArrayList<DrOvRubberBandHandle> oldExtraHandles = new ArrayList<DrOvRubberBandHandle>(m_extraHandles);
                //  NOTE: UI スレッド上でハンドルを除去
                DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
                    public void run() { //  <-- UI スレッド上で実行される
                        for (DrOvRubberBandHandle extraHandle : oldExtraHandles) {
                            rubberBand_.removeExtraHandle(extraHandle);
                        }
                    }
                });
            }
            m_extraHandles.clear();
        }

        //  NOTE: 新しくハンドルを生成
        int newExtraHandleCount = extraHandleCount_();
        // Zero handles sets the list to null, which getHandleCount and the guard checks treat as
        // no handles.
        if (0 == newExtraHandleCount) {
            m_extraHandles = null;
        } else {
            if (null == m_extraHandles) {
                m_extraHandles = new ArrayList<DrOvRubberBandHandle>(newExtraHandleCount);
            }
            Bitmap handleImage = context().settings().rubberBandExtraHandleImage;
            for (int i = 0; i < newExtraHandleCount; ++i) {
                final DrOvRubberBandHandle extraHandle = new DrOvRubberBandHandle(handleImage);
                extraHandle.setCenterPoint(extraHandlePointAtIndex_(i));
                extraHandle.setIsEnabled(extraHandleEnablementAtIndex_(i));
                // The uid is the list index, which getIndexOfHandle and the other protocol methods
                // rely on.
                extraHandle.setUid(i);
                extraHandle.setOwner(this);
                m_extraHandles.add(extraHandle);

                if (null != rubberBand) {
                    //  NOTE: 補助ハンドル
                    final DrOvRubberBand rubberBand_ = rubberBand;
                    DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
                        public void run() { //  <-- UI スレッド上で実行される
                            rubberBand_.addExtraHandle(extraHandle);
                        }
                    });
                }
            }
        }
    }

    //  NOTE: 置換の登録
    public void registerReplacementOfModelPropertyForName(String name, Object value, boolean isReverse)
    {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return;
        }

        if (null == name) {
            DrUtLogger.error(1, null);
            return;
        }

        // Registration is accepted only between beginRegistrationOfReplacements and
        // endRegistrationOfReplacements, and only when that begin call enabled it; otherwise the
        // call logs and drops the value.
        if (!m_canRegisterReplacementsOfModel) {
            DrUtLogger.error(2, null);
            return;
        }
        // Reverse entries go into the model for going back and forward entries into the other; a
        // null value removes the name instead of storing it.
        if (isReverse) {
            if (null != value) {
                DrAcModel.setPropertyForName(name, value, m_reverseReplacements);
            } else {
                DrAcModel.removePropertyForName(name, m_reverseReplacements);
            }
        } else {
            if (null != value) {
                DrAcModel.setPropertyForName(name, value, m_replacements);
            } else {
                DrAcModel.removePropertyForName(name, m_replacements);
            }
        }
    }
    public boolean canRegisterReplacementsOfModel()
    {
        return m_canRegisterReplacementsOfModel;
    }

    //  ===================================================
    //
    //  NOTE: Model Helper Methods
    //
    //  ===================================================

    //  NOTE: モデルのチェック
    public static boolean checkArrowElementModel(IModel model)
    {
        // A valid arrow model is a valid points model whose element type is ARROW.
        if (!DrPointsBaseElement.checkPointsBaseElementModel(model)) {
            return false;
        }
        if (DrElement.getTypeFromModel(model) != DrElementType.ARROW) {
            return false;
        }
        return true;
    }

    //  NOTE: モデルから情報取得
    public static DrArrowType getArrowTypeFromModel(IModel model)
    {
        if (null == model) {
            return DrArrowType.UNKNOWN;
        }
        // A missing arrow type property reads as UNKNOWN, the same value a null model gives.
        return DrAcModel.intPropertyForName(MODEL_PROPERTY_ARROW_TYPE, DrArrowType.UNKNOWN, model);
    }
    public static IModel getPenStyleModelFromModel(IModel model)
    {
        if (null == model) {
            return null;
        }
        return DrAcModel.modelPropertyForName(MODEL_PROPERTY_PEN_STYLE, model);
    }

    //  NOTE: モデルへの情報加工
    public static void setPenStyleModelToModel(IModel model, IModel styleModel)
    {
        if (null == model) {
            return;
        }

        // An invalid style model is logged and ignored, leaving any earlier style property.
        if (DrStPenStyle.checkPenStyleModel(styleModel)) {
            DrAcModel.setModelPropertyForName(MODEL_PROPERTY_PEN_STYLE, styleModel, model);
        } else {
            DrUtLogger.error(0, null);
        }
    }

    //  NOTE: 空のモデルを生成
    public static IModel newEmptyArrowElementModelWithFamily(IModel family)
    {
        IModel arrowElementModel = newEmptyPointsBaseElementModelWithFamily(family);
        if (null != arrowElementModel) {
            // The element type property is stored under the name T.
            DrAcModel.setIntPropertyForName("T", DrElementType.ARROW, arrowElementModel);
        } else {
            DrUtLogger.error(0, null);
        }
        return arrowElementModel;
    }

    //  NOTE: スタイルモデルの変更
    public static DrArrowElement changePenStyleOfArrowElement(DrArrowElement arrowElement, DrStPenStyle newPenStyle)
    {
        if (null == arrowElement) {
            DrUtLogger.error(0, null);
            return null;
        }
        // A null style changes nothing and returns the element as it was.
        if (null == newPenStyle) {
            DrUtLogger.error(1, null);
            return arrowElement;
        }

        DrStArrowPenStyle arrowPenStyle;
        // The new style is built on the new style's model family; head type and position are kept
        // from the element's current style so switching pens keeps the arrowheads.
        switch (newPenStyle.penType()) {
        case SIMPLE: {
            //  NOTE: シンプルペンスタイルから変換
            arrowPenStyle = DrStArrowPenStyle.newArrowPenStyleWithFamily(newPenStyle.model());

            //  NOTE: 線スタイルをコピー
            ((DrStSimplePenStyle)newPenStyle).copyToStyle(arrowPenStyle);

            //  NOTE: ink 情報を設定
            arrowPenStyle.setInkId(newPenStyle.inkId());

            //  NOTE: 矢じりの種類を古いスタイルから継承
            arrowPenStyle.setHeadType(arrowElement.penStyle().headType());
            arrowPenStyle.setHeadPosition(arrowElement.penStyle().headPosition());
        }
        break;
        case CALLIGRAPHIC: case FOUNTAIN: {
            //  NOTE: 筆スタイルから変換
            arrowPenStyle = DrStArrowPenStyle.newArrowPenStyleWithFamily(newPenStyle.model());

            //  NOTE: 線スタイルを継承
            arrowPenStyle.setLineWidth(newPenStyle.lineWidth());
            // Brush styles contribute only width, color, alpha and ink id; cap, join, miter, dash,
            // fill and heads come from the old arrow style.
            arrowPenStyle.setLineColorRGB(newPenStyle.lineColorRed(), newPenStyle.lineColorGreen(), newPenStyle.lineColorBlue());
            arrowPenStyle.setLineAlpha(newPenStyle.lineAlpha());

            //  NOTE: ink 情報を設定
            arrowPenStyle.setInkId(newPenStyle.inkId());

            //  NOTE: その他の情報を継承
            DrStArrowPenStyle oldArrowPenStyle = arrowElement.penStyle();
            arrowPenStyle.setLineCap(oldArrowPenStyle.lineCap());
            arrowPenStyle.setLineJoin(oldArrowPenStyle.lineJoin());
            arrowPenStyle.setMiterLimit(oldArrowPenStyle.miterLimit());
            if (null != oldArrowPenStyle.lineDash()) {
                // The old dash is not copied: its scale against the first base interval is
                // measured, then the two-interval base pattern is set and rescaled by it, so a
                // dash twice the base length stays twice as long.
                float lineDashScale = oldArrowPenStyle.getLineDashScaleWithBaseDashInterval(
                        arrowElement.context().settings().lineDashBaseInterval1, true);
                arrowPenStyle.setLineDash(new float[] {
                        arrowElement.context().settings().lineDashBaseInterval1,
                        arrowElement.context().settings().lineDashBaseInterval2
                });
                arrowPenStyle.updateLineDashWithScale(lineDashScale, true);
            }
            arrowPenStyle.setFillType(oldArrowPenStyle.fillType());
            arrowPenStyle.setFillColors((null != oldArrowPenStyle.fillColors() ? IOSUtil.copy(oldArrowPenStyle.fillColors()) : null));
            arrowPenStyle.setFillAlpha(oldArrowPenStyle.fillAlpha());
            arrowPenStyle.setHeadType(oldArrowPenStyle.headType());
            arrowPenStyle.setHeadPosition(oldArrowPenStyle.headPosition());
        }
        break;
        case ARROW: {
            // Arrow styles are used as given, without cloning.
            arrowPenStyle = (DrStArrowPenStyle)newPenStyle;
        }
        break;
        default: { //  NOTE: UNKNOWN 或いは NONE
            //  NOTE: スタイル変更を無視
            DrUtLogger.error(2, null);
            // Unknown or missing pen types keep the current style, so setPenStyle below finds no
            // change and does nothing.
            arrowPenStyle = arrowElement.penStyle();
        }
        break;
        }

        //  NOTE: スタイルを変更
        arrowElement.setPenStyle(arrowPenStyle);

        return arrowElement;
    }

    //  ===================================================
    //
    //  NOTE: Privates
    //
    //  ===================================================

    //  NOTE: 最後の被覆のインデックス（被覆がなければ -1）
    private int lastCoverIndex()
    {
        // Cover count minus one, matching coverCount_: with no segment rectangles it is -1 even if
        // head paths exist.
        int lastIndex = DrAcRectArray.count(m_pathRects) - 1;
        if (lastIndex < 0) {
            return -1;
        }
        if (!m_startHeadPath.resolve().isEmpty()) {
            ++lastIndex;
        }
        if (!m_endHeadPath.resolve().isEmpty()) {
            ++lastIndex;
        }
        return lastIndex;
    }

    //   NOTE: 矢印のスタイルをスケールに応じて変更
    private void updatePenStyleWithTransform(Matrix transform, float angleInDegrees, float contentScale)
    {
        // Scaling replaces the style with a clone on the same model family, with width times scale
        // and dashes refit: width 3 at scale 2 becomes 6. A scale of exactly 1 keeps the current
        // style.
        if (null == m_penStyle) {
            return;
        }

        //  NOTE: スケーリングがなければ変更しない
        if (contentScale == 1.0f) {
            return;
        }

        //  NOTE: スケーリングを反映した線幅
        float scaledLineWidth = m_penStyle.lineWidth() * contentScale;

        //  NOTE: 新しい線スタイル
        DrStArrowPenStyle updatedPenStyle = ((DrStArrowPenStyle)m_penStyle.cloneWithFamily(m_penStyle.model()));

        //  NOTE: 破線間隔を調整
        updatedPenStyle.updateLineDashWithLineWidth(scaledLineWidth);

        //  NOTE: 線幅
        updatedPenStyle.setLineWidth(scaledLineWidth);

        //  NOTE: スタイルを適用
        updatePenStyle(updatedPenStyle);
    }

    //  NOTE: パス情報からベジェパス・矩形群・矢じりを更新
    private void updatePathAndRects()
    {
        // The body path and cover rectangles are rebuilt from scratch on each call.
        m_bezierPath.reset();
        DrAcRectArray.removeAllRects(m_pathRects);
        // With no segments this returns before the head section, so head fields are not reset
        // here.
        int pathInformationLength = m_pathInformation.size();
        if (0 == pathInformationLength) {
            return;
        }

        DrArrowPathType pathType;
        int pathPointBaseIndex;
        int pathPointCount;

        PointArray points = points();
        // prevEndPoint starts at infinity so the first segment fails the continuation test, which
        // forces a moveTo, and is seen as having no previous end.
        PointF prevEndPoint = IOSUtil.CGPointMake(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
        PointF startPoint;
        PointF controlPoint;
        PointF endPoint;

        // Segments are joined into one Path: a segment whose start matches the previous end,
        // compared by checkEquality with argument 5, continues the current subpath; otherwise a
        // moveTo starts a new one.
        for (int i = 0; i < pathInformationLength; i += 2) {
            pathType = EnumUtil.enumOf(m_pathInformation.get(i).intValue(), DrArrowPathType.NONE);
            pathPointBaseIndex = m_pathInformation.get(i+1).intValue();
            if (i + 2 < pathInformationLength) {
                pathPointCount = m_pathInformation.get(i + 3).intValue() - pathPointBaseIndex;
            } else {
                pathPointCount = DrAcPointArray.count(points) - pathPointBaseIndex;
            }

            // A segment with no points of its own is skipped without updating prevEndPoint.
            if (pathPointCount <= 0) {
                DrUtLogger.error(0, null);
                continue;
            }

            switch (pathType) {
            case LINE: {
                boolean needsMoveToStartPoint = false;
                switch (pathPointCount) {
                // One point: the line continues from the previous end; with none, it degenerates
                // to a point at the end.
                case 1: {
                    endPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex, points);
                    if (DrUtMathUtility.checkFinitePoint(prevEndPoint)) {
                        startPoint = prevEndPoint;
                    } else {
                        DrUtLogger.error(1, null);
                        startPoint = endPoint;
                    }
                }
                break;
                case 2: {
                    startPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex, points);
                    endPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex + 1, points);
                    if (!DrUtMathUtility.checkEquality(startPoint, prevEndPoint, 5)) {
                        needsMoveToStartPoint = true;
                    }
                }
                break;
                default: {
                    DrUtLogger.error(2, null);
                    startPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex, points);
                    endPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex + 1, points);
                    if (!DrUtMathUtility.checkEquality(startPoint, prevEndPoint, 5)) {
                        needsMoveToStartPoint = true;
                    }
                }
                break;
                }

                //  NOTE: 直線を追加
                if (needsMoveToStartPoint) {
                    m_bezierPath.moveTo(startPoint.x, startPoint.y);
                }
                m_bezierPath.lineTo(endPoint.x, endPoint.y);

                //  NOTE: 矩形を追加
                DrAcRectArray.addRect(DrUtMathUtility.boundsOfPoints(startPoint, endPoint), m_pathRects);
                // Each drawn segment adds one rectangle; cover and hit-test code assume rectangle
                // k matches segment k.
                prevEndPoint = endPoint;
            } // case LINE

            break;

            case QUAD_CURVE: {
                boolean needsMoveToStartPoint = false;
                switch (pathPointCount) {
                case 1: {
                    DrUtLogger.error(4, null);
                    startPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex, points);
                    controlPoint = startPoint;
                    endPoint = startPoint;
                }
                break;
                // Two points: control and end, starting from the previous end.
                case 2: {
                    controlPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex, points);
                    endPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex + 1, points);
                    if (DrUtMathUtility.checkFinitePoint(prevEndPoint)) {
                        startPoint = prevEndPoint;
                    } else {
                        DrUtLogger.error(3, null);
                        startPoint = controlPoint;
                    }
                }
                break;
                case 3: {
                    startPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex, points);
                    controlPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex + 1, points);
                    endPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex + 2, points);
                    if (!DrUtMathUtility.checkEquality(startPoint, prevEndPoint, 5)) {
                        needsMoveToStartPoint = true;
                    }
                }
                break;
                default: {
                    DrUtLogger.error(5, null);
                    startPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex, points);
                    controlPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex + 1, points);
                    endPoint = DrAcPointArray.pointAtIndex(pathPointBaseIndex + 2, points);
                    if (!DrUtMathUtility.checkEquality(startPoint, prevEndPoint, 5)) {
                        needsMoveToStartPoint = true;
                    }
                }
                break;
                }

                //  NOTE: 2次ベジェ曲線を追加
                if (needsMoveToStartPoint) {
                    m_bezierPath.moveTo(startPoint.x, startPoint.y);
                }
                // Curve covers come from getQuadCurveBounds with a zero margin; the stroke
                // half-width is added later in coverAtIndex_.
                m_bezierPath.quadTo(controlPoint.x, controlPoint.y, endPoint.x, endPoint.y);

                //  NOTE: 矩形を追加
                DrAcRectArray.addRect(DrUtPathUtility.getQuadCurveBounds(startPoint, controlPoint, endPoint, 0.0f), m_pathRects);
                prevEndPoint = endPoint;
            } // case QUAD_CURVE

            break;
            default: {
                DrUtLogger.error(6, null);
            }
            break;
            }
        }

        //  NOTE: 補助点群を計算
        if (null != m_penStyle) {
            // Heads are rebuilt only when a style exists, since their size depends on the adjusted
            // width and head ratio.
            m_adjustedLineWidth = adjustLineWidthWithTransform_(IOSUtil.CGAffineTransformIdentity, 1.0f, m_penStyle.lineWidth());
            DrAcPointArray.removeAllPoints(m_startHeadPoints);
            DrAcPointArray.removeAllPoints(m_endHeadPoints);
            m_startHeadPath.reset();
            m_endHeadPath.reset();
            m_startHeadTip.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
            m_startHeadPoint1.set(m_startHeadTip);
            m_startHeadPoint2.set(m_startHeadTip);
            m_endHeadTip.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
            m_endHeadPoint1.set(m_endHeadTip);
            m_endHeadPoint2.set(m_endHeadTip);

            //  NOTE: 先頭ヘッド
            switch (EnumUtil.enumOf(m_pathInformation.get(0).intValue(), DrArrowPathType.NONE)) {
            case LINE: {
                // The start head's direction runs from the second stored point toward the first,
                // so for a curve it follows the control point: points (0,0),(5,5),(10,0) aim the
                // head along (5,5) to (0,0).
                m_startHeadPoint1.set(DrAcPointArray.pointAtIndex(1, points));
                m_startHeadPoint2.set(DrAcPointArray.pointAtIndex(0, points));
            }
            break;
            case QUAD_CURVE: {
                m_startHeadPoint1.set(DrAcPointArray.pointAtIndex(1, points));
                m_startHeadPoint2.set(DrAcPointArray.pointAtIndex(0, points));
            }
            break;
            default: {
                DrUtLogger.error(7, null);
            }
            break;
            }
            // The outline from addHeadPointsToArray becomes a Path whose emptiness later decides
            // whether the head is drawn, counted as a cover and hit tested.
            DrUtArrowUtility.addHeadPointsToArray(m_startHeadPoints, m_startHeadPoint1, m_startHeadPoint2, startHeadType(), m_adjustedLineWidth, m_penStyle.headRatio(), m_startHeadTip);
            constructHeadPath(m_startHeadPath, m_startHeadPoints);

            //  NOTE: 末尾ヘッド
            int pointCount = DrAcPointArray.count(points);
            switch (EnumUtil.enumOf(m_pathInformation.get(pathInformationLength - 2).intValue(), DrArrowPathType.NONE)) {
            case LINE: {
                // The end head uses the last two points, from the second-to-last toward the last,
                // which for a final three-point curve is control to end.
                m_endHeadPoint1.set(DrAcPointArray.pointAtIndex(pointCount - 2, points));
                m_endHeadPoint2.set(DrAcPointArray.pointAtIndex(pointCount - 1, points));
            }
            break;
            case QUAD_CURVE: {
                m_endHeadPoint1.set(DrAcPointArray.pointAtIndex(pointCount - 2, points));
                m_endHeadPoint2.set(DrAcPointArray.pointAtIndex(pointCount - 1, points));
            }
            break;
            default: {
                DrUtLogger.error(8, null);
            }
            break;
            }
            DrUtArrowUtility.addHeadPointsToArray(m_endHeadPoints, m_endHeadPoint1, m_endHeadPoint2, endHeadType(), m_adjustedLineWidth, m_penStyle.headRatio(), m_endHeadTip);
            constructHeadPath(m_endHeadPath, m_endHeadPoints);
        }
    }

    //  NOTE: 変形可能な属性に対する置換の登録開始
    private void beginRegistrationOfReplacements()
    {
        // Replacements are collected only when the command manager accepts extra data, the element
        // is not unknown-type, compatibility is needed and a model exists.
        m_canRegisterReplacementsOfModel = (context().commandManager().extraDataAcceptability()
                && !m_isUnknown && m_necessityOfForwardCompatibility && model() != null);
        if (m_canRegisterReplacementsOfModel) {
            // Both models are created on this element's model with the replacements type.
            m_replacements = DrAcModel.newModelWithType(EXTRA_DATA_MODEL_TYPE_REPLACEMENTS, model());
            m_reverseReplacements = DrAcModel.newModelWithType(EXTRA_DATA_MODEL_TYPE_REPLACEMENTS, model());
        }
    }
    //  NOTE: 変形可能な属性に対する置換の登録終了
    private void endRegistrationOfReplacements()
    {
        if (m_canRegisterReplacementsOfModel) {
            //  NOTE: 置換が登録されているか
            DrCommandManager commandManager = context().commandManager();
            // A non-empty model is handed to the command manager, forward with false and reverse
            // with true; an empty one is destroyed at once.
            if (DrAcModel.checkPropertiesOfModel(m_replacements, true)) {
                commandManager.setExtraDataPropertyForName(extraDataNameForReplacements(), m_replacements, false, false);
            } else {
                //  NOTE: 直ちに破棄
                DrAcModel.removeAllProperties(m_replacements);
                DrAcModel.destroy(m_replacements);
            }
            if (DrAcModel.checkPropertiesOfModel(m_reverseReplacements, true)) {
                commandManager.setExtraDataPropertyForName(extraDataNameForReplacements(), m_reverseReplacements, true, false);
            } else {
                //  NOTE: 直ちに破棄
                DrAcModel.removeAllProperties(m_reverseReplacements);
                DrAcModel.destroy(m_reverseReplacements);
            }
            // Closing the window makes later registerReplacementOfModelPropertyForName calls log
            // and return.
            m_replacements = null;
            m_reverseReplacements = null;
            m_canRegisterReplacementsOfModel = false;
        }
    }
    private void applyReplacements(IModel replacements)
    {
        if (null == replacements || model() == null) {
            return;
        }
        Object value;
        // Each stored property is copied onto this element's model; a null value is logged and
        // skipped rather than removing the property.
        for (String name : DrAcModel.allPropertyNames(replacements, true)) {
            value = DrAcModel.propertyForName(name, replacements);
            if (null != value) {
                DrAcModel.setPropertyForName(name, value, model());
            } else {
                DrUtLogger.error(0, null);
            }
        }
    }

    //  ===================================================
    //
    //  NOTE: Extra Data 名のヘルパ
    //
    //  ===================================================
    private String extraDataNameForEditedByUnknown()
    {
        // Built lazily from uid() when setUid has not cached it.
        if (null == m_extraDataNameForEditedByUnknown) {
            m_extraDataNameForEditedByUnknown = EXTRA_DATA_NAME_PREFIX_EDITED_BY_UNKNOWN + DrUtIdGenerator.stringFromId(uid());
        }
        return m_extraDataNameForEditedByUnknown;
    }
    private String extraDataNameForPoints()
    {
        if (null == m_extraDataNameForPoints) {
            m_extraDataNameForPoints = EXTRA_DATA_NAME_PREFIX_POINTS + DrUtIdGenerator.stringFromId(uid());
        }
        return m_extraDataNameForPoints;
    }
    private String extraDataNameForPathInformation()
    {
        if (null == m_extraDataNameForPathInformation) {
            m_extraDataNameForPathInformation = EXTRA_DATA_NAME_PREFIX_PATH_INFORMATION + DrUtIdGenerator.stringFromId(uid());
        }
        return m_extraDataNameForPathInformation;
    }
    private String extraDataNameForReplacements()
    {
        if (null == m_extraDataNameForReplacements) {
            m_extraDataNameForReplacements = EXTRA_DATA_NAME_PREFIX_REPLACEMENTS + DrUtIdGenerator.stringFromId(uid());
        }
        return m_extraDataNameForReplacements;
    }

    //  ===================================================
    //
    //  NOTE: Privates
    //
    //  ===================================================

    //  NOTE: 構造された headPoints から path を生成
    private static void constructHeadPath(Path headPath, PointArray headPoints)
    {
        // Expects headPoints laid out as a start point then (control, end) pairs; the path is
        // appended to, not reset, so callers pass a fresh or reset Path.
        int headPointCount = DrAcPointArray.count(headPoints);
        PointF startPoint = DrAcPointArray.pointAtIndex(0, headPoints);
        PointF controlPoint;
        PointF endPoint;
        headPath.moveTo(startPoint.x, startPoint.y);
        int i = 1;
        while (i < headPointCount) {
            controlPoint = DrAcPointArray.pointAtIndex(i, headPoints);
            endPoint = DrAcPointArray.pointAtIndex(i + 1, headPoints);
            //  NOTE: 制御点と終点が一致すれば直線
            if (IOSUtil.CGPointEqualToPoint(controlPoint, endPoint)) {
                // Equal control and end points encode a straight edge; for example
                // (0,0),(4,2),(4,2),(0,4),(0,4) gives two lines.
                headPath.lineTo(endPoint.x, endPoint.y);
            } else {
                headPath.quadTo(controlPoint.x, controlPoint.y, endPoint.x, endPoint.y);
            }
            i += 2;
        }
    }

    //  NOTE: headPoints に対する headPath と指定した点の距離を計算
    private static float distanceToHeadPath(Path headPath, PointArray headPoints, PointF point)
    {
        //  NOTE: 含まれていれば 0.0 を返す
        if (IOSUtil.CGPathContainsPoint(headPath, null, point, false)) {
            return 0.0f;
        }

        // Otherwise the result is the smallest distance to any outline edge, walking edges in the
        // layout constructHeadPath uses; an exact 0 returns early.
        float distance = Float.MAX_VALUE;
        int headPointCount = DrAcPointArray.count(headPoints);
        PointF startPoint = DrAcPointArray.pointAtIndex(0, headPoints);
        PointF controlPoint;
        PointF endPoint;
        int i = 1;
        float d_;
        while (i < headPointCount) {
            controlPoint = DrAcPointArray.pointAtIndex(i, headPoints);
            endPoint = DrAcPointArray.pointAtIndex(i + 1, headPoints);
            //  NOTE: 制御点と終点が一致すれば直線
            if (IOSUtil.CGPointEqualToPoint(controlPoint, endPoint)) {
                d_ = DrUtPathUtility.getDistanceBetweenSegmentAndPoint(startPoint, endPoint, point);
            } else {
                d_ = DrUtPathUtility.getDistanceBetweenQuadCurveAndPoint(startPoint, controlPoint, endPoint, point);
            }

            //  NOTE: 入れ替え
            if (d_ < distance) {
                if (0.0f == d_) {
                    return 0.0f;
                }
                distance = d_;
            }

            startPoint = endPoint;
            i += 2;
        }
        return distance;
    }

    //  NOTE: headPoints に対する headPath と指定した線分の距離を計算
    private static float distanceToHeadPath(Path headPath, PointArray headPoints, PointF segmentStart, PointF segmentEnd)
    {
        //  NOTE: 含まれていれば 0.0 を返す
        if (IOSUtil.CGPathContainsPoint(headPath, null, segmentStart, false) || IOSUtil.CGPathContainsPoint(headPath, null, segmentEnd, false)) {
            // For a query segment only its two end points are tested for containment before the
            // edge distances are measured.
            return 0.0f;
        }

        float distance = Float.MAX_VALUE;
        int headPointCount = DrAcPointArray.count(headPoints);
        PointF startPoint = DrAcPointArray.pointAtIndex(0, headPoints);
        PointF controlPoint;
        PointF endPoint;
        int i = 1;
        float d_;
        while (i < headPointCount) {
            controlPoint = DrAcPointArray.pointAtIndex(i, headPoints);
            endPoint = DrAcPointArray.pointAtIndex(i + 1, headPoints);
            //  NOTE: 制御点と終点が一致すれば直線
            if (IOSUtil.CGPointEqualToPoint(controlPoint, endPoint)) {
                d_ = DrUtPathUtility.getDistanceBetweenSegments(startPoint, endPoint, segmentStart, segmentEnd);
            } else {
                d_ = DrUtPathUtility.getDistanceBetweenQuadCurveAndSegment(startPoint, controlPoint, endPoint, segmentStart, segmentEnd);
            }

            //  NOTE: 入れ替え
            if (d_ < distance) {
                if (0.0f == d_) {
                    return 0.0f;
                }
                distance = d_;
            }

            startPoint = endPoint;
            i += 2;
        }
        return distance;
    }

    //  NOTE: モデルに情報組み込み
    private static void savePathInformationToModel(IModel model, List<Number> pathInformation)
    {
        // An empty or null list removes the property, so this method never writes an empty path
        // list.
        if (null == model) {
            return;
        }
        if (null != pathInformation && pathInformation.size() > 0) {
            DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_PATH_INFORMATION, pathInformation, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_PATH_INFORMATION, model);
        }
    }
    private static void savePenStyleToModel(IModel model, DrStArrowPenStyle penStyle)
    {
        if (null == model) {
            return;
        }
        // A style without a model cannot be referenced, so the property is removed.
        if (null == penStyle || null == penStyle.model()) {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_PEN_STYLE, model);
        } else {
            DrAcModel.setModelPropertyForName(MODEL_PROPERTY_PEN_STYLE, penStyle.model(), model);
        }
    }
    private static void saveExtraHandlesEnablementToModel(IModel model, boolean extraHandlesEnablement)
    {
        if (null == model) {
            return;
        }
        // Only false is stored; true is the default read at init, so it is represented by the
        // property's absence.
        if (!extraHandlesEnablement) {
            DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_EXTRA_HANDLES_ENABLEMENT, false, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_EXTRA_HANDLES_ENABLEMENT, model);
        }
    }

    private List<Number> copyAsNumberList(List<?> source)
    {
        // Snapshot lists may hold any numeric-like values; each is converted with
        // TypeUtils.toNumber so later intValue calls work.
        List<Number> dest = new ArrayList<Number>(source.size());
        for (Object value : source) {
            dest.add(TypeUtils.toNumber(value));
        }
        return dest;
    }

}
