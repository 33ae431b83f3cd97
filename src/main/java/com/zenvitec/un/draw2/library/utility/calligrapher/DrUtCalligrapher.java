/*
 * Builds calligraphy outline paths from the reducer's bezier points by configuring and solving a
 * CalligraphyFactory. A live stroke starts with beginCalligrapherAtPoint, which resets the path
 * list and creates a factory initialised from bezierPoints. Each later addPoint lets the reducer
 * add points first, then solves from a few points before the new ones and appends the first
 * resulting shape; a scaled point ends the gesture. updateBezierPaths instead rebuilds the whole
 * stroke as one path with a fresh factory. createInferentialPathToPoint previews the stroke toward
 * a point by appending two predicted bezier points and removing them again before it returns.
 */
package com.zenvitec.un.draw2.library.utility.calligrapher;

import android.graphics.PointF;

import com.zenvitec.ci.CalligraphyFactory;
import com.zenvitec.df.sprite.Path;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.library.utility.reducer.DrUtReducer;

import java.util.ArrayList;
import java.util.List;

/**
 * The reducer base class supplies bezierPoints, addedBezierPointCount, delta, zoom,
 * updateBezierPoints and beginReducerAtPoint; this class only turns those points into paths.
 */
public class DrUtCalligrapher extends DrUtReducer {

    // ========================================================================
    // 定数
    // ========================================================================

    // CalligraphyFactory.type に設定する値
    private static final int CF_UNI_SURFACE = 1;

    // ========================================================================
    // プロパティ
    // ========================================================================

    //
    // ペン幅の設定
    //

    // ペンの太さ
    private float m_penWidth = 0;
    // プロパティアクセス用
    public float penWidth() { return m_penWidth;}
    /**
     * Negative widths become 0. The value is read only when a factory is created, so a change
     * affects the next begin or updateBezierPaths, not the factory already in use.
     */
    public void setPenWidth(float penWidth) { m_penWidth = penWidth < 0 ? 0 : penWidth;}

    // ペンの角度
    private float m_penAngle = 0;
    // プロパティアクセス用
    public float penAngle() { return m_penAngle;}
    /**
     * The angle is normalised by adjustDegree before it is stored; like width, it only reaches
     * factories created afterwards.
     */
    public void setPenAngle(float penAngle) { m_penAngle = DrUtMathUtility.adjustDegree(penAngle);}

    // ペンの変化率
    private float m_penRate = 1.0f;
    // プロパティアクセス用
    public float penRate() { return m_penRate;}
    /**
     * Keeps the rate in (0, 1]: zero or negative becomes 0.01 and anything above 1 becomes 1, so
     * 1.5 gives 1 and -2 gives 0.01.
     */
    public void setPenRate(float penRate) {
        if (penRate <= 0.0f) {
            penRate = 0.01f;
        } else if (penRate > 1) {
            penRate = 1;
        }
        m_penRate = penRate;
    }

    //
    // Bezier Path の参照
    //

    // 現在のベジエ曲線Pathリスト
    private ArrayList<Path> m_bezierPaths;
    // プロパティアクセス用
    public ArrayList<Path> bezierPaths() { return m_bezierPaths; }

    //
    // 追加パス数管理
    //

    // 追加されたBezier曲線数
    private int m_addedBezierPathCount;
    // プロパティアクセス用
    public int addedBezierPathCount() { return m_addedBezierPathCount; }

    //
    // 推定パス管理
    //

    // 推定点に対する推定線を線分何対何の割合で推定するかを指定する（0以下ならば推定を行わない）
    private float               m_inferenceRatio;
    // プロパティアクセス用
    public float inferenceRatio()            { return m_inferenceRatio;     }
    /**
     * The ratio cannot change mid-stroke: while a stroke is active the call logs an error and
     * keeps the old value. A value of 0 or less makes createInferentialPathToPoint return null.
     */
    public void  setInferenceRatio(float a_ratio)
    {
        if (m_calligrapherBegan) {
            DrUtLogger.error(0, null);
            return;
        }

        m_inferenceRatio = a_ratio;
    }

    //
    // イベント関連
    //

    // ジェスチャー開始されたか
    private boolean m_calligrapherBegan;

    // ========================================================================
    // 内部インスタンス変数
    // ========================================================================

    // CalligraphyFactoryインスタンス
    private CalligraphyFactory m_calligraphyFactory;

    // ========================================================================
    // @name 重要：オーバーライドメソッド
    // ========================================================================

    @Override
    public void addPoint(PointF veryNewPoint, boolean scaled)
    {
        // The reducer must run first so that bezierPoints and addedBezierPointCount already
        // include this point when the start index is computed below.
        super.addPoint(veryNewPoint, scaled);

        // ジェスチャー開始前ならば処理しない
        if (!m_calligrapherBegan) {
            return;
        }

        // 追加されたベジエ点がない場合の処理
        if (addedBezierPointCount() == 0) {
            // No new bezier points means no path is appended, but a scaled point still ends the
            // gesture.
            if (scaled)
                m_calligrapherBegan = false;
            return;
        }

        // Solving starts three points before the new ones so the new piece joins the earlier
        // curve; with 10 points of which 3 are new, solving starts at 4, and early in a stroke the
        // negative result is raised to 0.
        int startPoint = DrAcPointArray.count(bezierPoints()) - addedBezierPointCount() - 3;
        if (startPoint < 0) {
            startPoint = 0;
        }
        final Path newPath = createPathFromCalligraphyFactory(m_calligraphyFactory, startPoint);
        if (newPath == null) {
            DrUtLogger.error(0, null);
            if (scaled)
                m_calligrapherBegan = false;
            return;
        }
        m_bezierPaths.add(newPath);
        // Set to 1 rather than incremented: it counts only the path added by the most recent call.
        m_addedBezierPathCount = 1;

        // ジェスチャー終了
        if (scaled) {
            m_calligrapherBegan = false;
        }
    }

    /**
     * Dropping the factory and clearing the flag makes later addPoint calls return early and
     * createInferentialPathToPoint return null until a new begin.
     */
    @Override
    public void clear()
    {
        m_bezierPaths = null;
        m_calligraphyFactory = null;
        m_addedBezierPathCount = 0;
        m_calligrapherBegan = false;

        super.clear();
    }

    // ========================================================================
    // @name 重要：パブリック
    // ========================================================================

    // bezierPointsとcalligraphyFactoryからbezierPathsを更新する。
    // reducer.delta及びreducer.zoomを元にCalligraphyFactoryを設定する。
    public boolean updateBezierPaths()
    {
        // If the reducer cannot rebuild its points, the method returns false and m_bezierPaths is
        // left as it was.
        if (!updateBezierPoints()) {
            DrUtLogger.error(0, null);
            return false;
        }

        // パス更新

            // パスリストの再作成
            m_bezierPaths = new ArrayList<Path>();

            // CalligraphyFactoryを作成し、ベジェ曲線を元に初期化する
            final CalligraphyFactory cf = createCalligraphyFactoryWithPenWidth(
                                                m_penWidth,
                                                delta(),
                                                zoom(),
                                                m_penAngle,
                                                m_penRate,
                                                true
                                            );
            // A new local factory is used, so m_calligraphyFactory of a stroke in progress is not
            // reconfigured here.
            cf.init(bezierPoints().getBackingStoreList());

            // Solving from index 0 turns the whole stroke into a single path.
            final Path newPath = createPathFromCalligraphyFactory(cf, 0);
            if (newPath == null) {
                DrUtLogger.error(1, null);
                return false;
            }
            m_bezierPaths.add(newPath);

        return true;
    }

    /**
     * Order matters: the factory is created after beginReducerAtPoint so it picks up the delta and
     * zoom and the bezier points that the reducer's begin sets up.
     */
    public void beginCalligrapherAtPoint(PointF firstPoint)
    {
        m_calligrapherBegan = true;
        m_bezierPaths = new ArrayList<Path>();
        m_addedBezierPathCount = 0;

        beginReducerAtPoint(firstPoint, true);

        // CalligraphyFactoryを作成し、ベジェ曲線を元に初期化する
        m_calligraphyFactory
                = createCalligraphyFactoryWithPenWidth(m_penWidth, delta(), zoom(), m_penAngle, m_penRate, true);
        m_calligraphyFactory.init(bezierPoints().getBackingStoreList());
    }

    /**
     * 入力中のストロークに、指定点へ向かう推定線を仮に付け加えたパスを返す。
     * 推定を行わない場合や、角が鋭くなる場合は null を返す。
     */
    public Path createInferentialPathToPoint(PointF nextPoint)
    {
        // Only valid between beginCalligrapherAtPoint and the scaled point that ends the stroke.
        if (!m_calligrapherBegan) {
            DrUtLogger.error(0, null);
            return null;
        }

        // 推定を行わない設定
        if (m_inferenceRatio <= 0) {
            return null;
        }

        final Path   calligraphyPath;

        final int pathCount = DrAcPointArray.count(bezierPoints());

        // With one or two bezier points there is no full segment yet, so a straight prediction
        // from the first point is used instead.
        if (pathCount < 3) {

            if (pathCount == 0) {
                return null;
            }

            // 0番目のベジェ点と指定点を結ぶ線分上に推定点を置く
            final PointF inferencePoint = DrUtPathUtility.getDivisionOfSegment(DrAcPointArray.pointAtIndex(0, bezierPoints()), nextPoint, m_inferenceRatio, 1);

            // The same point is appended twice to form a complete segment; both copies are removed
            // below even if solving failed, so bezierPoints returns to its original count.
            DrAcPointArray.addPoint(inferencePoint, bezierPoints());
            DrAcPointArray.addPoint(inferencePoint, bezierPoints());

            calligraphyPath = createPathFromCalligraphyFactory(m_calligraphyFactory, 0);
            if (calligraphyPath == null) {
                DrUtLogger.error(1, null);
                // 追加した点を元に戻すため、早期リターンしない
            }

            DrAcPointArray.removeLastPoint(bezierPoints());
            DrAcPointArray.removeLastPoint(bezierPoints());

        } else {

            // 末尾のベジェ点を取得する（点が3つのみの場合は先頭点を前の制御点とみなす）
            final PointF prevControl;
            final PointF start;
            final int controlIndex;
            // With exactly three points there is no previous control point, so the first point
            // acts as both prevControl and start, with control at 1 and end at 2. Otherwise the
            // last segment is used: for 7 points, prevControl is 3, start 4, control 5 and end 6.
            if (pathCount - 4 < 0) {
                prevControl = DrAcPointArray.pointAtIndex(0, bezierPoints());
                start = prevControl;
                controlIndex = 1;
            } else {
                prevControl = DrAcPointArray.pointAtIndex(pathCount - 4, bezierPoints());
                start = DrAcPointArray.pointAtIndex(pathCount - 3, bezierPoints());
                controlIndex = pathCount - 2;
            }

            PointF control = DrAcPointArray.pointAtIndex(controlIndex, bezierPoints());
            PointF end     = DrAcPointArray.pointAtIndex(controlIndex + 1, bezierPoints());

            // 制御点がアンカー点と重なる場合は線分の中点で代用する
            if (IOSUtil.CGPointEqualToPoint(start, control)) {
                control = DrUtPathUtility.getCenterOfSegment(control, end);
            }
            else if (IOSUtil.CGPointEqualToPoint(control, end)) {
                control = DrUtPathUtility.getCenterOfSegment(start, end);
            }

            // 制御点を終点の反対側へ延長し、そこから指定点へ向かう線分上に推定点を置く
            control = DrUtPathUtility.getDivisionOfSegment(control, end, 2, -1);
            // The predicted end lies on the line from the reflected control toward nextPoint, at
            // the position set by the inference ratio.
            end = DrUtPathUtility.getDivisionOfSegment(control, nextPoint, m_inferenceRatio, 1);

            // 鋭角が検出された場合は推定曲線を作成しない
            if (DrUtMathUtility.checkAcutenessOfAngle(prevControl, start, control)
                    || DrUtMathUtility.checkAcutenessOfAngle(start, control, end)) {
                return null;
            }

            DrAcPointArray.addPoint(control, bezierPoints());
            DrAcPointArray.addPoint(end, bezierPoints());

            // 計算開始位置を算出
            int validTimestampStarts = DrAcPointArray.count(bezierPoints())-addedBezierPointCount()-5;
            if (validTimestampStarts < 0) {
                validTimestampStarts = 0;
            }

            // 推定曲線を生成
            calligraphyPath = createPathFromCalligraphyFactory(m_calligraphyFactory, validTimestampStarts);
            if (calligraphyPath == null) {
                DrUtLogger.error(2, null);
                // 追加した点を元に戻すため、早期リターンしない
            }

            // 元に戻す
            DrAcPointArray.removeLastPoint(bezierPoints());
            DrAcPointArray.removeLastPoint(bezierPoints());

        }

        return calligraphyPath;
    }

    // ========================================================================
    // @name 重要：プライベート
    // ========================================================================

    private static CalligraphyFactory createCalligraphyFactoryWithPenWidth(float width,
                                                                    float delta,
                                                                    float zoom,
                                                                    float penAngle,
                                                                    float penRate,
                                                                    boolean degenerateSurface)
    {
        // The input time step is scaled by zoom: delta 2 and zoom 1.5 give deltaOfInputTime 3.0.
        CalligraphyFactory result;
        result = new CalligraphyFactory();
        result.deltaOfInputTime = delta * zoom;
        result.scaleOfInputTime = zoom;
        result.penWidth = width;
        result.penAngle = penAngle;
        result.penRate = penRate;
        result.degenerateSurface = degenerateSurface;

        return result;
    }

    private static Path createPathFromCalligraphyFactory(final CalligraphyFactory inCF, int startPoint)
    {
        CalligraphyFactory cf = inCF;

        // The region is reset before type and roiStart are set, so solve uses only this call's
        // start index; negative starts are raised to 0.
        cf.roiReset();
        cf.type = CF_UNI_SURFACE;
        cf.roiStart = startPoint < 0 ? 0 : startPoint;
        cf.solve();
        final List<com.zenvitec.cm.share.Path> pathList = cf.shapes;

        // Only the first shape is used; an empty result or a null first shape gives null.
        if (pathList.size() == 0 ) {
            DrUtLogger.error(0, null);
            return null;
        }

        final com.zenvitec.cm.share.Path cmPath = pathList.get(0);
        if (cmPath == null) {
            DrUtLogger.error(1, null);
            return null;
        }

        Path newPath;
        // The first shape is wrapped in the sprite Path type used by the rest of this class.
        newPath = new Path(pathList.get(0));

        return newPath;
    }
}
