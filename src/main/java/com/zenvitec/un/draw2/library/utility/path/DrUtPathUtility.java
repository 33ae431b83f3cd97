/*
 * Turns a stroke given as quadratic Bézier points (a start followed by control/end pairs) into
 * path commands, a mirrored point array and per-piece bounding rectangles, and supplies static
 * geometry for segments, quadratic curves, circles and ellipses. The instance's outputs are
 * optional and set through setters. beginConstructionAtPoint seeds the tracked last and base
 * points; each addQuadCurveToPoint then classifies the next piece as a curve, one line or two
 * lines, writes every configured output and advances the tracked points, so that call order is
 * required. constructPathFromBezierPoints drives this over a whole array. The static methods cover
 * distances, intersections, widened hit ranges, arc lengths, bounds, sub-curves and arc
 * generation.
 */
package com.zenvitec.un.draw2.library.utility.path;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.share.Path;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcRectArray;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;

/*!
 * ベジエ点配列からのパス構成と、線分・２次ベジエ曲線のジオメトリ計算を行うクラス
 */
public class DrUtPathUtility {
	/*
	 * Enum
	 */
	
	/**
	 * パスタイプ
	 */
	static public enum DrUtAddedPathType {
		/**
		 * Set by beginConstructionAtPoint and clearConstruction before any piece is added; the
		 * path switch emits nothing for it.
		 */
		NONE,					//!< 無し
		/**
		 * Chosen when start, control and end all differ and the bend at the control point is not
		 * collapsed by the acute-angle option; emitted with quadTo.
		 */
		QUAD_CURVE,				//!< 2次ベジエ曲線
		/**
		 * Chosen when the control point equals the start or the end while the end differs from the
		 * start, and also when all three points coincide; a zero-length piece is drawn with a
		 * nudged end point.
		 */
		SINGLE_LINE_SEGMENT,	//!< 直線
		/**
		 * Chosen when the end returns to the start with a different control point, or when the
		 * acute-angle option collapses a sharp curve; the curve's apex replaces the control point
		 * and two lines meet there.
		 */
		DOUBLE_LINE_SEGMENTS	//!< 2つの直線
	}
		

	/*
	 * 定 数
	 */
	
	/**
	 * 弧を扱う場合の１区間の最大角度
	 */
	static final double MAX_ARC_DIVISION_ANGLE = Math.PI / 5.0;

	/**
	 * 弧を扱う場合に分割する最大の個数
	 */
	static final int MAX_ARC_DIVISION_COUNT = 10;

	/**
	 * 長さ0の直線を描画する場合に終了点をずらす最小量
	 */
	private static final float DRAWPOINT_DELTA = (float) 4e-4;
	
    
	/*
	 * 変 数
	 */
	
	/**
	 * ストロークの位置を構成するベジエ点配列
	 */
	private PointArray m_bezierPoints;
	
	/**
	 * ベジエ点をパスにしたもの
	 */
	private Path m_bezierPath;
	
	/**
	 * ベジエ曲線のバウンドを表す矩形の配列
	 */
	private Object m_pathRects;
	
	/**
	 * 鋭角に折れる曲線を折れ線として扱うかどうか
	 */
	private boolean m_optimizeForAcuteAngle;
	
	/**
	 * パスに追加されたストロークのタイプ
	 */
	private DrUtAddedPathType m_addedPathType;
	
	/**
	 * パスに追加されたストロークの開始点の移動
	 */
	private boolean m_startPointMoved;
	
	/**
	 * パスに最後に追加されたストロークの開始点
	 */
	private final PointF m_lastStartPoint = new PointF();
	
	/**
	 * パスに最後に追加されたストロークの制御点
	 */
	private final PointF m_lastControlPoint = new PointF();
	
	/**
	 * パスに最後に追加されたストロークの終了点
	 */
	private final PointF m_lastEndPoint = new PointF();
	
	/**
	 * 前回のストロークの開始点の移動の基準位置
	 */
	private final PointF m_basePoint = new PointF();
	

	/*
	 * 取得・設定
	 */
	
	/**
	 * ベジエ点配列を取得する
	 */
	public Object bezierPoints() {
		// Returns the stored array typed as Object: the instance given to setBezierPoints, or
		// null; construction passes this same instance to DrAcPointArray.addPoint.
		return m_bezierPoints;
	}

	/**
	 * ベジエ点配列を設定する
	 */
	public void setBezierPoints(PointArray value) {
		// A null value clears the field so construction records no points; a non-null value that
		// fails checkPointArray is logged and leaves the previous array in place rather than
		// replacing or clearing it.
		if(value == null) {
			m_bezierPoints = null;
		} else if(! DrAcPointArray.checkPointArray(value)) {
			DrUtLogger.error(0, null);
		} else {
			m_bezierPoints = value;
		}
	}
	
	/**
	 * ベジエパスを取得する
	 */
	public Path bezierPath() {
		return m_bezierPath;
	}
	
	/**
	 * ベジエパスを設定する
	 */
	public void setBezierPath(Path value) {
		// Stored without any check; while it is null, beginConstructionAtPoint, moveToPoint and
		// addQuadCurveToPoint issue no path commands.
		m_bezierPath = value;
	}
	
	/**
	 * ベジエ曲線のバウンドを表す矩形の配列を取得する
	 */
	public Object pathRects() {
		return m_pathRects;
	}
	
	/**
	 * ベジエ曲線のバウンドを表す矩形の配列を設定する
	 */
	public void setPathRects(Object value) {
		// Same rule as setBezierPoints: null disables rectangle output, and a value rejected by
		// checkRectArray is logged while the old value stays. While this field is null,
		// addQuadCurveToPoint skips every bounds computation.
		if(value == null) {
			m_pathRects = null;
		} else if(! DrAcRectArray.checkRectArray(value)) {
			DrUtLogger.error(0, null);
		} else {
			m_pathRects = value;
		}
	}
	
	/**
	 * 描画精度を上げるために、鋭角に折れる曲線を折れ線として扱うのかどうかを取得する
	 */
	public boolean optimizeForAcuteAngle() {
		return m_optimizeForAcuteAngle;
	}
	
	/**
	 * 描画精度を上げるために、鋭角に折れる曲線を折れ線として扱うのかどうかを設定する
	 */
	public void setOptimizeForAcuteAngle(boolean value) {
		// Read only by addQuadCurveToPoint, where it enables both the start-point acuteness test
		// and the collapse of sharp curves into two lines; clearConstruction resets it to false.
		m_optimizeForAcuteAngle = value;
	}
	
	/**
	 * パスに追加されたストロークのタイプを取得する
	 */
	public DrUtAddedPathType addedPathType() {
		// Reflects the most recent addQuadCurveToPoint, or NONE after beginConstructionAtPoint or
		// clearConstruction; moveToPoint leaves it unchanged, and a fresh instance returns null.
		return m_addedPathType;
	}
	
	/**
	 * 曲線の開始点が移動されたかどうかを取得する
	 */
	public boolean startPointMoved() {
		// True only when the last addQuadCurveToPoint ran with the acute-angle option and the test
		// at the previous end succeeded; each add resets it first.
		return m_startPointMoved;
	}
	
	/**
	 * 最後に計算した開始点を取得する
	 */
	public PointF lastStartPoint() {
		// Returns the field object itself, so a caller that modifies it alters the tracked state,
		// and the next add or move overwrites what the caller holds.
		return m_lastStartPoint;
	}
	
	/**
	 * 最後に計算した制御点を取得する
	 */
	public PointF lastControlPoint() {
		// Same live object rule; after a two-line piece it holds the computed apex, not the
		// control point that was passed in.
		return m_lastControlPoint;
	}
	
	/**
	 * 最後に計算した終了点を取得する
	 */
	public PointF lastEndPoint() {
		// Holds the end of the last piece, which is also where the next added piece starts.
		return m_lastEndPoint;
	}
	
	
	/*
	 * 処 理
	 */
	
	/**
	 * 構成処理を開始する
	 */
	public void beginConstructionAtPoint(PointF startPoint) {
		// ローカル変数の初期化
		m_addedPathType = DrUtAddedPathType.NONE;
		
		// ストローク情報の初期化
		m_startPointMoved = false;
		// All three tracked points collapse onto the start, so the first add compares its control
		// and end against this point only.
		m_lastStartPoint.set(startPoint);
		m_lastControlPoint.set(startPoint);
		m_lastEndPoint.set(startPoint);
		
		// 基準点を開始点にする
		m_basePoint.set(startPoint);
		
		// ベジエ点配列を更新する
		if(m_bezierPoints != null) {
			// The start becomes the first element; each later add appends a control and an end, so
			// the array holds one start plus a control/end pair per added piece.
			DrAcPointArray.addPoint(startPoint, m_bezierPoints);
		}
		
		// パスが設定されている場合は、始点にする
		if(m_bezierPath != null) {
			m_bezierPath.moveTo(startPoint.x, startPoint.y);
		}
	}
	

	/**
	 * パスの移動位置を変更する
	 */
	public void moveToPoint(PointF endPoint) {
		// ストローク情報を更新する
		m_lastStartPoint.set(endPoint);
		// Unlike beginConstructionAtPoint, this leaves the point array, m_addedPathType and
		// m_startPointMoved untouched, so the jump shows up only as a moveTo in the path, not in
		// the Bézier points.
		m_lastControlPoint.set(endPoint);
		m_lastEndPoint.set(endPoint);
		
		// 基準点を開始点にする
		m_basePoint.set(endPoint);
		
		// パスが設定されている場合は、始点にする
		if(m_bezierPath != null) {
			m_bezierPath.moveTo(endPoint.x, endPoint.y);
		}
	}
	

	/**
	 * 直線を追加して、パスを成長させる
	 */
	public void addLineToPoint(PointF endPoint) {
		// 2次ベジェ曲線として直線を処理する
		addQuadCurveToPoint(endPoint, endPoint);
	}

	
	/**
	 * 2次ベジエ曲線を追加して、パスを成長させる
	 */
	public void addQuadCurveToPoint(PointF endPoint, PointF controlPoint) {
		// 開始点が基準点から鋭角に折れているかどうかを検査する
		m_startPointMoved = false;
		if(m_optimizeForAcuteAngle) {
			// The test uses the base point left by the previous add, the previous end as middle
			// argument, and the new control point. A positive result later inserts a moveTo at the
			// previous end before this piece is drawn. It must run before the branches below,
			// because they overwrite m_basePoint; with the option off the flag stays false.
			m_startPointMoved = DrUtMathUtility.checkAcutenessOfAngle(m_basePoint, m_lastEndPoint, controlPoint);
		}
		
		// パスタイプ毎に追加点と必要な矩形を計算する
		RectEx pathBounds = IOSUtil.CGRectNull();
		
		// 各点が一致しているかどうかを調べる
		boolean isStartEqualToControl = IOSUtil.CGPointEqualToPoint(m_lastEndPoint, controlPoint);
		boolean isControlEqualToEnd = IOSUtil.CGPointEqualToPoint(controlPoint, endPoint);
		boolean isEndEqualToStart = IOSUtil.CGPointEqualToPoint(endPoint, m_lastEndPoint);
		// Branch table: end equal to start gives one line when all three coincide, otherwise two
		// lines; three distinct points give a curve, or two lines when acute; the remaining case
		// (control equals start or end) gives one line. Example: start (0,0), control (4,0), end
		// (0,0) takes the two-line branch.
		if(isEndEqualToStart) {
			if(isStartEqualToControl) {
				// 全ての点が一致しているので直線セグメントを設定する
				m_addedPathType = DrUtAddedPathType.SINGLE_LINE_SEGMENT;
				
				// 獲得最小矩形を求める
				if(m_pathRects != null) {
					// A zero-size rectangle at the point bounds the single dot that is drawn.
					pathBounds.set(endPoint.x, endPoint.y, 0, 0);
				}
			} else {
				// 頂点で折り返す２つの直線を設定する
				m_addedPathType = DrUtAddedPathType.DOUBLE_LINE_SEGMENTS;
				// When the end returns to the start, F·M/|M|² in getApexParameterOfQuadCurve is
				// exactly 0.5, so the apex lies halfway between start and control: start (0,0),
				// control (4,0) gives the tip (2,0). From here on controlPoint refers to that
				// apex, which the point array and m_lastControlPoint then receive.
				controlPoint = getApexPointOnQuadCurve(m_lastEndPoint, controlPoint, endPoint);
				
				// 獲得最小矩形を求める
				if(m_pathRects != null) {
					// Only the outbound half is bounded because the return line retraces it.
					getLineSegmentBounds(m_lastEndPoint, controlPoint, 0.0f, pathBounds);
				}

				// 基準点を更新する
				m_basePoint.set(controlPoint);
			}
		} else if(! isStartEqualToControl && ! isControlEqualToEnd) {
			// Here all three points differ. With the option on, a sharp turn at the control point
			// is drawn as two straight lines through the apex instead of a quadratic curve.
			if(m_optimizeForAcuteAngle && DrUtMathUtility.checkAcutenessOfAngle(m_lastEndPoint, controlPoint, endPoint)) {
				// 頂点で折れる２つの直線を設定する
				m_addedPathType = DrUtAddedPathType.DOUBLE_LINE_SEGMENTS;
				// Reassigning the parameter replaces the caller's control point for the rest of
				// the method, so the recorded Bézier points, the next base point and
				// m_lastControlPoint all use the apex.
				controlPoint = getApexPointOnQuadCurve(m_lastEndPoint, controlPoint, endPoint);
				
				// 獲得最小矩形を求める
				if(m_pathRects != null) {
					getLineSegmentBounds(m_lastEndPoint, controlPoint, 0.0f, pathBounds);
					// The union of both halves' rectangles is written back into pathBounds.
					IOSUtil.CGRectUnion(pathBounds, getLineSegmentBounds(controlPoint, endPoint, 0.0f), pathBounds);
				}
			} else {
				// 2次ベジェ曲線を設定する
				m_addedPathType = DrUtAddedPathType.QUAD_CURVE;
				
				// 獲得最小矩形を求める
				if(m_pathRects != null) {
					// Uses the curve's actual extrema through rangeOfQuadratic rather than the
					// control polygon, with zero width.
					getQuadCurveBounds(m_lastEndPoint, controlPoint, endPoint, 0.0f, pathBounds);
				}
			}

			// 基準点を更新する
			m_basePoint.set(controlPoint);
		} else {
			// 直線セグメントを設定する
			m_addedPathType = DrUtAddedPathType.SINGLE_LINE_SEGMENT;
			
			// 獲得最小矩形を求める
			if(m_pathRects != null) {
				// Reached when the control point equals the start or the end (not both, since the
				// end differs from the start), so the piece is the straight line from the previous
				// end; the next acuteness test then uses the previous end as its base point.
				getLineSegmentBounds(m_lastEndPoint, endPoint, 0.0f, pathBounds);
			}

			// 基準点を更新する
			m_basePoint.set(m_lastEndPoint);
		}
		
		// ベジエ点を追加する
		if(m_bezierPoints != null) {
			// The control point (or apex) and the end are appended as a pair even for straight
			// pieces, so the array keeps the layout that constructPathFromBezierPoints reads back
			// two points at a time.
			DrAcPointArray.addPoint(controlPoint, m_bezierPoints);
			DrAcPointArray.addPoint(endPoint, m_bezierPoints);
		}
		
		// パスを生成する
		if(m_bezierPath != null) {
			// 開始点の移動時は開始点を移動する
			if(m_startPointMoved) {
				// Restarts the subpath at the previous end so the new piece begins a separate run
				// from the acute corner.
				m_bezierPath.moveTo(m_lastEndPoint.x, m_lastEndPoint.y);
			}
			
			// パスタイプ毎に追加を行う
			switch(m_addedPathType) {
			case NONE:
				break;
			case QUAD_CURVE:
				m_bezierPath.quadTo(controlPoint.x, controlPoint.y, endPoint.x, endPoint.y);
				break;
			case SINGLE_LINE_SEGMENT:
				if(IOSUtil.CGPointEqualToPoint(m_lastEndPoint, endPoint)) {
					// 長さ0の直線は描画されないため、終了点をわずかにずらす
					float x = endPoint.x;
					float y = endPoint.y;
					// The smaller-magnitude coordinate is nudged, since its ulp, and so the step,
					// is smaller. The step is the larger of 32 ulps and DRAWPOINT_DELTA: at x =
					// 100, 32·ulp ≈ 2.4e-4, so 4e-4 is used; at x = 10000, 32·ulp = 0.03125 takes
					// over so the addition is not lost to float rounding.
					if(Math.abs(x) < Math.abs(y)) {
						x += Math.max(32.0f * Math.ulp(x), DRAWPOINT_DELTA);
					} else {
						y += Math.max(32.0f * Math.ulp(y), DRAWPOINT_DELTA);
					}
					m_bezierPath.lineTo(x, y);
				} else {
					m_bezierPath.lineTo(endPoint.x, endPoint.y);
				}
				break;
			case DOUBLE_LINE_SEGMENTS:
				// The apex ends the first line and starts the second; the moveTo between them
				// keeps the two lines as separate runs instead of one joined polyline.
				m_bezierPath.lineTo(controlPoint.x, controlPoint.y);
				m_bezierPath.moveTo(controlPoint.x, controlPoint.y);
				m_bezierPath.lineTo(endPoint.x, endPoint.y);
				break;
			default:
				break;
			}
		}
		
		// 獲得最小矩形を追加する
		if((m_pathRects != null) && (! IOSUtil.CGRectIsNull(pathBounds))) {
			// pathBounds keeps the null rectangle from CGRectNull when no branch filled it, so
			// with rectangle output on, one rectangle is appended per added piece.
			DrAcRectArray.addRect(pathBounds, m_pathRects);
		}
		
		// ストローク情報を更新する
		m_lastStartPoint.set(m_lastEndPoint);
		m_lastControlPoint.set(controlPoint);
		m_lastEndPoint.set(endPoint);
	}
	

	/**
	 * 構成処理をクリアする
	 */
	public void clearConstruction() {
		// ベジエ点配列とパスを破棄する
		m_bezierPoints = null;
		// Only the references are dropped; the arrays and path keep what was already added to
		// them.
		m_bezierPath = null;
		
		// ベジエ曲線のバウンドを表す矩形の配列を破棄する
		m_pathRects = null;
		
		// 鋭角に折れる曲線を折れ線として扱わない
		m_optimizeForAcuteAngle = false;
		
		// ストローク情報をクリアする
		m_addedPathType = DrUtAddedPathType.NONE;

		// 開始点の移動を未動作にする
		m_startPointMoved = false;
		// All tracked points become (Float.MAX_VALUE, Float.MAX_VALUE) until
		// beginConstructionAtPoint or moveToPoint sets a real position.
		m_lastStartPoint.set(Float.MAX_VALUE, Float.MAX_VALUE);
		m_lastControlPoint.set(m_lastStartPoint);
		m_lastEndPoint.set(m_lastStartPoint);
		
		// 基準点を設定する
		m_basePoint.set(m_lastStartPoint);
	}
		

	/*
	 * メソッド/ ジオメトリ論理
	 */
	
	/**
	 * ２つの点の距離を算出する
	 */
	static public float getDistanceBetweenPoints(
			PointF point1,
			PointF point2)
	{
		// Example: (0,0) and (3,4) give dx = −3, dy = −4 and a distance of 5.
		float dx = point1.x - point2.x;
		float dy = point1.y - point2.y;
		
		// Math.hypot avoids overflow when squaring large differences; the double result is
		// narrowed to float.
		return (float)Math.hypot(dx, dy);
	}

	
	/**
	 * 線分と点との距離を算出する
	 */
	static public float getDistanceBetweenSegmentAndPoint(
			PointF startPoint,
			PointF endPoint,
			PointF point)
	{
		// 点と線分の距離を確認する
		float distance;
		// v is the segment direction; the projection parameter t below is 0 at startPoint and 1 at
		// endPoint.
		float vx = endPoint.x - startPoint.x;
		float vy = endPoint.y - startPoint.y;

		// Only a truly degenerate segment falls back to point distance, which also keeps the
		// division below away from a zero denominator.
		if(vx == 0 && vy == 0) {
			// 線分が点の場合
			distance = DrUtPathUtility.getDistanceBetweenPoints(startPoint, point);
		} else {
			// 点を線分に射影したパラメータを算出
			float t = ((point.x - startPoint.x) * vx + (point.y - startPoint.y) * vy) / (vx * vx + vy * vy);
			// Clamping by branch: segment (0,0)-(10,0) with point (15,3) gives t = 1.5, so the end
			// is nearest at about 5.83; point (4,3) gives t = 0.4, foot (4,0), distance 3.
			if(t < 0) {
				// 開始点が最短の場合
				distance = DrUtPathUtility.getDistanceBetweenPoints(startPoint, point);
			} else if(t > 1) {
				// 終了点が最短の場合
				distance = DrUtPathUtility.getDistanceBetweenPoints(endPoint, point);
			} else {
				// 線分上に最短点が存在する
				vx = startPoint.x + vx * t - point.x;
				// The vector from the point to its projection start + v·t; its length is the
				// perpendicular distance.
				vy = startPoint.y + vy * t - point.y;
				distance = (float)Math.hypot(vx, vy);
			}
		}

		return distance;
	}

	
	/**
	 * ２点を通る直線の方程式 ax + by + c = 0 の係数を算出する
	 */
	static public float[] checkLineParameters(
			PointF startPoint,
			PointF endPoint)
	{
		// 直線のパラメータを設定する
		float a = endPoint.y - startPoint.y;
		// Coefficients are a = Δy, b = −Δx, c = x2·y1 − x1·y2. Example: (0,0)-(2,2) gives 2x − 2y
		// + 0 = 0. Identical points give all zeros, which describes no line.
		float b = startPoint.x - endPoint.x;
		float c = endPoint.x * startPoint.y - startPoint.x * endPoint.y;

		// 係数を配列にして返す
		float array[] = { a, b, c };
		// A new three-element array {a, b, c} is returned on each call.
		return array;
	}
	
	
	/**
	 * 直線に下ろした垂線の足の座標を算出する
	 */
	static public PointF getFootOfPerpendicularLine(
			PointF startPoint,
			PointF endPoint,
			PointF pointOnPerpendicular)
	{
		// For a degenerate line (both coefficients zero) the returned object is startPoint itself,
		// not a new point.
		PointF position = startPoint;
		float a = endPoint.y - startPoint.y;
		float b = startPoint.x - endPoint.x;

		// 可能な場合のみ、垂線との交差を計算する
		if ((a != 0) || (b != 0)) {
			// 直線のパラメータを設定する
			float c = endPoint.x * startPoint.y - startPoint.x * endPoint.y;
			// t is the signed residual over a²+b²; moving the point by −t·(a,b) along the normal
			// lands on the line. Line (0,0)-(10,0), point (3,4): a = 0, b = −10, c = 0, t = −0.4,
			// foot (3,0).
			float t = (a * pointOnPerpendicular.x + b * pointOnPerpendicular.y + c) / (a * a + b * b);
			position = IOSUtil.CGPointMake(pointOnPerpendicular.x - a * t, pointOnPerpendicular.y - b * t);
		}

		return position;
	}
	
	
	/**
	 * 線分の範囲内の点のうち、とある点に最短の点を抽出する
	 */
	static public PointF getNearestPointToSegment(
			PointF startPoint,
			PointF endPoint,
			PointF targetPoint)
	{
		// 垂線の足を算出する
		PointF point = getFootOfPerpendicularLine(startPoint, endPoint, targetPoint);
		
		// 垂線の足が線分の範囲外にある場合は、端点に寄せる
		float startEndX0 = Math.min(startPoint.x, endPoint.x);
		// The segment's bounding box drives the clamping. Because the foot lies on the line, a
		// foot beyond the box on both axes sits past one end, and the box corner it snaps to is
		// that endpoint.
		float startEndY0 = Math.min(startPoint.y, endPoint.y);
		float startEndX1 = Math.max(startPoint.x, endPoint.x);
		float startEndY1 = Math.max(startPoint.y, endPoint.y);
		
		// Example: segment (0,0)-(10,10), target (−4,−2): the foot is (−3,−3), below and left of
		// the box, so it snaps to (0,0). A foot strictly inside the bounds on an axis is returned
		// unchanged.
		if (point.x <= startEndX0) {
			if (point.y <= startEndY0) {
				point.x = startEndX0;
				point.y = startEndY0;
			} else if (point.y >= startEndY1) {
				point.x = startEndX0;
				point.y = startEndY1;
			}
		} else if (point.x >= startEndX1) {
			if (point.y <= startEndY0) {
				point.x = startEndX1;
				point.y = startEndY0;
			} else if (point.y >= startEndY1) {
				point.x = startEndX1;
				point.y = startEndY1;
			}
		}
		
		return point;
	}
	
	
	/**
	 * 直線に対する対称点を算出する
	 */
	static public PointF getSymmetricPointForLine(
			PointF startPoint,
			PointF endPoint,
			PointF point)
	{
		PointF p = null;
		float a, b;
		
		// 直線のパラメータを設定する
		a = endPoint.y - startPoint.y;
		b = startPoint.x - endPoint.x;
		
		// Degenerate line: the point is reflected through the single point, e.g. center (1,1) maps
		// (3,2) to (−1,0).
		if (a == 0 && b == 0) {
			// 線分が点の場合は、その点に対する対称点を求める
			p = IOSUtil.CGPointMake(2 * startPoint.x - point.x, 2 * startPoint.y - point.y);
		} else {		
			// 直線のパラメータを設定する
			float c = endPoint.x * startPoint.y - startPoint.x * endPoint.y;
			
			// 直線に対して対称点を求める
			float k = (a * point.x + b * point.y + c) / (a * a + b * b);
			// Same residual as for the perpendicular foot but applied twice, landing the same
			// distance on the far side. Line (0,0)-(10,0), point (3,4): k = −0.4, result (3,−4).
			p = IOSUtil.CGPointMake(point.x - 2 * a * k, point.y - 2 * b * k);
		}
		
		return p;
	}


	/**
	 * ２つの線分の交点を算出する
	 */
	static public boolean checkIntersectionOfSegments(
			PointF startPoint1,
			PointF endPoint1,
			PointF startPoint2,
			PointF endPoint2,
			PointF intersectionPoint)
	{
		// 内分点の比率を計算する
		float a = endPoint1.x - startPoint1.x;
		// Writing segment 1 as start1 + t·(a,c) and segment 2 as start2 − u·(b,d), equality gives
		// t·(a,c) + u·(b,d) = (e,f), solved by Cramer's rule with determinant S.
		float b = startPoint2.x - endPoint2.x;
		float c = endPoint1.y - startPoint1.y;
		float d = startPoint2.y - endPoint2.y;
		float e = startPoint2.x - startPoint1.x;
		float f = startPoint2.y - startPoint1.y;
        
		boolean intersected;
		// S = 0 means parallel directions or at least one degenerate segment; each sub-case below
		// is settled without dividing.
		float S = a * d - b * c;
		if (S == 0) {
			if (a == 0 && c == 0) {
				if (b == 0 && d == 0) {
					// Two single points intersect only when they coincide, i.e. e = f = 0.
					if (e == 0 && f == 0) {
						// 点同士の場合
						intersectionPoint.set(startPoint1);
						intersected = true;
					} else {
						// 非同一点同士の場合
						intersected = false;
					}
				} else {
					// 第１線分が点の場合。その点が第２線分上にあるかどうかを検査する
					float g = endPoint2.x - startPoint1.x;
					float h = endPoint2.y - startPoint1.y;
					// e,f and g,h run from start1 to the two ends of segment 2. A zero cross
					// product means collinear, and a non-positive dot product means the ends lie
					// on opposite sides of start1 or one equals it. Example: segment 2
					// (0,0)-(4,0), start1 (1,0): cross 0, dot −3, so it lies on the segment.
					if (e * h - f * g == 0 && e * g + f * h <= 0) {
						// ２つの線分は交差している
						intersectionPoint.set(startPoint1);
						intersected = true;
					} else {
						// ２つの線分は交差していない
						intersected = false;
					}
				}
			} else {
				// Non-degenerate parallel segments, collinear or not, return false here.
				if (b == 0 && d == 0) {
					// 第２線分が点の場合。その点が第１線分上にあるかどうかを検査する
					float g = startPoint2.x - endPoint1.x;
					float h = startPoint2.y - endPoint1.y;
					// Mirrors the case above: the vectors from start1 and from end1 to start2 must
					// be collinear and opposed.
					if (e * h - f * g == 0 && e * g + f * h <= 0) {
						// ２つの線分は交差している
						intersectionPoint.set(startPoint2);
						intersected = true;
					} else {
						// ２つの線分は交差していない
						intersected = false;
					}
				} else {
					// 平行な線分の場合
					intersected = false;
				}
			}
		} else {
			// ２つの線分の内分点を計算して、交差する場合のみ点を計算して設定する
			float t = (d * e - b * f) / S;
			// t runs along segment 1 and u along segment 2; both must lie in [0,1]. Example:
			// (0,0)-(2,2) against (0,2)-(2,0): S = 8, t = u = 0.5, crossing at (1,1).
			float u = (a * f - c * e) / S;
			if ((0 <= t && t <= 1) && (0 <= u && u <= 1)) {
				// ２つの線分は交差している
				intersectionPoint.x = startPoint1.x + t * a;
				intersectionPoint.y = startPoint1.y + t * c;
				intersected = true;
			} else {
				// ２つの線分は交差していない
				intersected = false;
			}
		}
		
		return intersected;
	}
	
	
	/**
	 * 幅を持つ２つの線分が交差する範囲を第１線分のパラメータで求めて、実際に交差しているかどうかを調べる
	 */
	static public int checkIntersectionParametersOfSegment(
			PointF startPoint1,
			PointF endPoint1,
			float width1,
			final PointF startPoint2,
			final PointF endPoint2,
			float width2,
			float[] parameters)
	{
		// ２つのセグメントの許容範囲を計算する
		int cutCount = 0;
		// The two widths are averaged into one tolerance. The result is at most one interval
		// [parameters[0], parameters[1]] on segment 1, and parameters is written only when 1 is
		// returned.
		float avgWidth = (width1 + width2) / 2.0f;
		PointF pt1A = new PointF(endPoint1.x - startPoint1.x, endPoint1.y - startPoint1.y);
		// lengthP is the squared length of segment 1.
		float lengthP = DrUtMathUtility.dotProductOfVector(pt1A, pt1A);
		float err = avgWidth * 1e-3f;
		
		// 第１セグメントの線分が一点かどうかを調べる
		if (lengthP < err * err) {
			// 点が許容範囲に入っているかどうか調べる
			float distance = DrUtPathUtility.getDistanceBetweenSegmentAndPoint(startPoint2, endPoint2, startPoint1);
			// A segment 1 shorter than a thousandth of the average width counts as a point; when
			// that point is within avgWidth of segment 2, the whole range [0,1] is reported.
			if (distance < avgWidth) {
				// パラメータを設定する
				parameters[0] = 0.0f;
				parameters[1] = 1.0f;
				cutCount = 1;
			}
		} else {
			// 第１セグメントが(0,0)-(1,0)になる座標系への変換を求める
			float ilene = 1.0f / lengthP;
			float cosT = pt1A.x * ilene;
			float sinT = pt1A.y * ilene;
			Matrix mat1 = IOSUtil.CGAffineTransformMake(
					cosT, -sinT,
					sinT, cosT,
					-DrUtMathUtility.dotProductOfVector(startPoint1, pt1A) * ilene, DrUtMathUtility.crossProductOfVector(startPoint1, pt1A) * ilene);
			
			PointF pt2A = IOSUtil.CGPointApplyAffineTransform(startPoint2, mat1);
			PointF pt2B = IOSUtil.CGPointApplyAffineTransform(endPoint2, mat1);
			// The average width in the scaled frame: a segment 1 of length 10 with widths 2 and 4
			// gives avgWidth 3 and r_lene 0.3.
			float r_lene = (float)(avgWidth * Math.sqrt(ilene));
			
			// 交差範囲を計算する
			if (DrUtPathUtility.signbit(pt2A.y) == DrUtPathUtility.signbit(pt2B.y)) {
				// 正値に変換する
				if (pt2A.y < 0) {
					// Segment 2 lies wholly on one side (a zero y counts as the non-negative
					// side); mirroring it to y ≥ 0 lets one set of formulas serve both sides.
					pt2A.y = -pt2A.y;
					pt2B.y = -pt2B.y;
				}
				
				// 第２セグメントがx軸に平行かどうかを調べる
				if (pt2A.y == pt2B.y) {
	    			// 許容範囲内にあるかどうかを検査する
	    			if (pt2A.y <= r_lene) {
	    				// Half-chord where a disc of radius r_lene at height y meets the x axis;
	    				// the parallel segment's x span is widened by it on both sides. Example:
	    				// r_lene 0.3, y 0.18, span 0.5..1.4 give ptT 0.24 and cut 0.26..1.64,
	    				// reported as [0.26, 1].
	    				float ptT = (float)Math.sqrt(r_lene * r_lene - pt2A.y * pt2A.y);
		    			float cutX1 = Math.min(pt2A.x, pt2B.x) - ptT;
						float cutX2 = Math.max(pt2A.x, pt2B.x) + ptT;
			    		
						if (! (cutX2 < 0 || cutX1 > 1)) {
			    			// パラメータを設定する
			    			parameters[0] = Math.max(cutX1, 0);
			    			parameters[1] = Math.min(cutX2, 1);
			    			cutCount = 1;
						}
	    			}
				} else {
	    			// yが小さい方の点を点Aとする
	    			if (pt2A.y > pt2B.y) {
						// After the swap A is the end nearer the axis, so its disc is the first
						// part of the band to reach it.
						PointF  pt2T = pt2A;
	    				pt2A = pt2B;
	    				pt2B = pt2T;
	    			}
	    			
	    			// 許容範囲内にあるかどうかを検査する
	    			if (pt2A.y <= r_lene) {
	    				// 点Aの周りの許容範囲がx軸と重なる範囲を求める
	    				float ptT = (float)Math.sqrt(r_lene * r_lene - pt2A.y * pt2A.y);
	    				// Starts from the disc around A; the range may be widened below along the
	    				// band of segment 2.
	    				float cutX1 = pt2A.x - ptT;
						float cutX2 = pt2A.x + ptT;
						
						// 第２セグメントの方向を求める
						float lene = DrUtPathUtility.getDistanceBetweenPoints(pt2A, pt2B);
						float sinA = Math.abs(pt2B.x - pt2A.x) / lene;
						float cosA = (pt2B.y - pt2A.y) / lene;
	    				
						// 線分の側面がx軸に届くかどうかを調べる
						float cutP1 = pt2A.y - sinA * r_lene;
						// cutP1 is the height of the band's lower edge on A's side; a negative
						// value means the band itself, not just A's disc, reaches the axis. If B's
						// edge is also below the axis, the bound on B's side comes from B's disc,
						// otherwise from the offset cosA·r_lene − cutP1·sinA/cosA past A, on
						// whichever side of A the point B lies.
						if (cutP1 < 0) {
	    					// 点B側も許容範囲に入る場合は、点Bを基準に範囲を広げる
							if (pt2B.y - sinA * r_lene < 0) {
								ptT = (float)Math.sqrt(r_lene * r_lene - pt2B.y * pt2B.y);
								if (pt2A.x < pt2B.x) {
									cutX2 = pt2B.x + ptT;
								} else {
									cutX1 = pt2B.x - ptT;
								}
							} else {
								if (pt2A.x < pt2B.x) {
									cutX2 = pt2A.x + (cosA * r_lene - cutP1 * sinA / cosA);
								} else {
									cutX1 = pt2A.x - (cosA * r_lene - cutP1 * sinA / cosA);
								}
							}
						}
	    				
						// The interval is kept only if it overlaps [0,1], and is then clipped to
						// it.
						if (! (cutX2 < 0 || cutX1 > 1)) {
			    			// パラメータを設定する
			    			parameters[0] = Math.max(cutX1, 0);
			    			parameters[1] = Math.min(cutX2, 1);
			    			cutCount = 1;
						}
	    			}
				}
			} else {
				// 第２セグメントがx軸と交差しているので、点Aが下側、点Bが上側になるように並べ替える
				if (pt2A.y > 0) {
					// Segment 2 crosses the axis. For nonzero y values the mirroring and swapping
					// leave A below the axis, B above and A.x ≤ B.x, so cosT ≥ 0 and sinT > 0 in
					// the formulas below.
					if (pt2A.x < pt2B.x) {
						pt2A.y = -pt2A.y;
						pt2B.y = -pt2B.y;
					} else {
						PointF ptT = pt2A;
						pt2A = pt2B;
						pt2B = ptT;
					}
				} else {
					if (pt2A.x > pt2B.x) {
						PointF ptT = pt2A;
						pt2A = pt2B;
						pt2B = ptT;
						pt2A.y = -pt2A.y;
						pt2B.y = -pt2B.y;
					}
				}
				
	    		// 第２セグメントの方向を求める
				float lene = DrUtPathUtility.getDistanceBetweenPoints(pt2A, pt2B);
				cosT = (pt2B.x - pt2A.x) / lene;
				sinT = (pt2B.y - pt2A.y) / lene;
	    		// cotV is the x change per unit y, used for the point where segment 2's centre
	    		// line crosses the axis, A.x − A.y·cotV.
	    		float cotV = (pt2B.x - pt2A.x) / (pt2B.y - pt2A.y);
	    		
				// 交差範囲の最小値を求める
				float cutX1;
				// If A's band edge still lies below the axis, the low bound is where the band's
				// left edge crosses, r_lene/sinT left of the centre-line crossing; otherwise A's
				// disc gives it. Vertical example: A (0.5,−1), B (0.5,1), r_lene 0.2: cosT 0, sinT
				// 1, cutX1 0.3 and, symmetrically, cutX2 0.7.
				if (pt2A.y + cosT * r_lene < 0) {
					cutX1 = pt2A.x - pt2A.y * cotV - r_lene / sinT;
				} else {
					cutX1 = (pt2A.x - (float)Math.sqrt(r_lene * r_lene - pt2A.y * pt2A.y));
				}
				
				// A lower bound beyond 1 means no overlap with segment 1, and the upper bound is
				// not computed.
				if (cutX1 > 1) {
					cutCount = 0;
				} else {
	    			// 交差範囲の最大値を求める
					float cutX2;
	    			// Mirror of the lower-bound rule, taken at B's end.
	    			if (pt2B.y - cosT * r_lene > 0) {
	    				cutX2 = pt2B.x - pt2B.y * cotV + r_lene / sinT;
	    			} else {
	    				cutX2 = (pt2B.x + (float)Math.sqrt(r_lene * r_lene - pt2B.y * pt2B.y));
	    			}
	    			
	    			// パラメータを設定する
	    			if (cutX2 < 0) {
	    				cutCount = 0;
	    			} else {
		    			parameters[0] = Math.max(cutX1, 0);
		    			parameters[1] = Math.min(cutX2, 1);
		    			cutCount = 1;
	    			}
				}
			}
		}
		
		return cutCount;
	}
	

	/**
	 * 線分間の距離を算出する
	 */
	static public float getDistanceBetweenSegments(
			PointF point1A,
			PointF point1B,
			PointF point2A,
			PointF point2B)
	{
		// 点のクロス積を求める
		PointF pt1BA = new PointF(point1B.x - point1A.x, point1B.y - point1A.y);
		// Each product below is negative exactly when the two ends of one segment fall on opposite
		// sides of the other segment's line; the sign convention of crossProductOfVector cancels
		// in the product.
		PointF pt1CA = new PointF(point2A.x - point1A.x, point2A.y - point1A.y);
		PointF pt1DA = new PointF(point2B.x - point1A.x, point2B.y - point1A.y);
		float aCrs = DrUtMathUtility.crossProductOfVector(pt1CA, pt1BA) * DrUtMathUtility.crossProductOfVector(pt1DA, pt1BA);
		
		PointF pt2BA = new PointF(point2B.x - point2A.x, point2B.y - point2A.y);
		PointF pt2CA = new PointF(point1A.x - point2A.x, point1A.y - point2A.y);
		PointF pt2DA = new PointF(point1B.x - point2A.x, point1B.y - point2A.y);
		float bCrs = DrUtMathUtility.crossProductOfVector(pt2CA, pt2BA) * DrUtMathUtility.crossProductOfVector(pt2DA, pt2BA);
		
		float distance;
		// Both negative means a proper crossing. An endpoint touching the other segment makes a
		// product zero and falls through to the endpoint-distance branch, which then also yields
		// 0.
		if (aCrs < 0 && bCrs < 0) {
			// 線分が交差しているので０を返す
			distance = 0;
		} else if (aCrs == 0 && bCrs == 0) {
			// 両方の線分が同一直線上にある場合
			if (pt1BA.x == 0 && pt1BA.y == 0 && pt2BA.x == 0 && pt2BA.y == 0) {
				// 両方の線分が点である場合は、その点間の距離を返す
				distance = DrUtPathUtility.getDistanceBetweenPoints(point1A, point2A);
				return distance;
			} else {
				// 直線がy軸に平行であれば、yを基準に距離を求める
				float min1;
				float max1;
				float min2;
				float max2;
				float slope;
				// Collinear segments are compared along one axis: y when both are vertical, x
				// otherwise, and the axis gap is converted to a true distance by √(1+slope²).
				// Example: (0,0)-(1,1) and (3,3)-(4,4): x ranges [0,1] and [3,4], gap 2, distance
				// 2√2 ≈ 2.83.
				if (pt1BA.x == 0 && pt2BA.x == 0) {
					// y軸に平行な直線の場合は、yを基準にして距離を求める
					if (point1A.y < point1B.y) {
						min1 = point1A.y;
						max1 = point1B.y;
					} else {
						min1 = point1B.y;
						max1 = point1A.y;
					}
					if (point2A.y < point2B.y) {
						min2 = point2A.y;
						max2 = point2B.y;
					} else {
						min2 = point2B.y;
						max2 = point2A.y;
					}
					if (pt1BA.y != 0) {
						slope = pt1BA.x / pt1BA.y;
					} else {
						slope = pt2BA.x / pt2BA.y;
					}
				} else {
					// その他の場合は、xを基準にして距離を求める
					if (point1A.x < point1B.x) {
						min1 = point1A.x;
						max1 = point1B.x;
					} else {
						min1 = point1B.x;
						max1 = point1A.x;
					}
					if (point2A.x < point2B.x) {
						min2 = point2A.x;
						max2 = point2B.x;
					} else {
						min2 = point2B.x;
						max2 = point2A.x;
					}
					if (pt1BA.x != 0) {
						slope = pt1BA.y / pt1BA.x;
					} else {
						slope = pt2BA.y / pt2BA.x;
					}
				}
	
				// ２つの線分が重なっているかどうかを検査する
				if (max1 < min2) {
					distance = (min2 - max1) * (float)Math.sqrt(1 + slope * slope);
				} else if (max2 < min1) {
					distance = (min1 - max2) * (float)Math.sqrt(1 + slope * slope);
				} else {
					distance = 0;
				}
				return distance;
			}
		} else if (aCrs == 0 && pt1BA.x == 0 && pt1BA.y == 0) {
			// 第１線分が点の場合は、第２線分からの距離を返す
			distance = DrUtPathUtility.getDistanceBetweenSegmentAndPoint(point2A, point2B, point1A);
		} else if (bCrs == 0 && pt2BA.x == 0 && pt2BA.y == 0) {
			// 第２線分が点の場合は、第１線分からの距離を返す
			distance = DrUtPathUtility.getDistanceBetweenSegmentAndPoint(point1A, point1B, point2A);
		} else {
			// その他の場合は、端点と線分との距離の最小値を返す
			distance = DrUtPathUtility.getDistanceBetweenSegmentAndPoint(point2A, point2B, point1A);
			// Here the segments do not cross, so the closest pair involves an endpoint and the
			// smallest of the four endpoint-to-segment distances is the answer.
			distance = Math.min(distance, DrUtPathUtility.getDistanceBetweenSegmentAndPoint(point2A, point2B, point1B));
			distance = Math.min(distance, DrUtPathUtility.getDistanceBetweenSegmentAndPoint(point1A, point1B, point2A));
			distance = Math.min(distance, DrUtPathUtility.getDistanceBetweenSegmentAndPoint(point1A, point1B, point2B));
		}
		
		return distance;
	}


	/*
	 * 関 数
	 */
	
	/**
	 * 線分の長さを算出する
	 */
	static public float getSegmentLength(
			PointF startPoint,
			PointF endPoint)
	{
		// ２つの点の距離を求めるだけ
		return getDistanceBetweenPoints(startPoint, endPoint);
	}

	
	/**
	 * 線分のバウンドを表す矩形を算出する。
	 */
	static public RectEx getLineSegmentBounds(
			PointF startPoint,
			PointF endPoint,
			float width)
	{
		// Allocates a fresh RectEx; the four-argument form fills one supplied by the caller.
		return getLineSegmentBounds(startPoint, endPoint, width, new RectEx());
	}
	
	
	/**
	 * 線分のバウンドを表す矩形を算出して、outBounds に設定して返す。
	 */
	static public RectEx getLineSegmentBounds(
			PointF startPoint,
			PointF endPoint,
			float width,
			RectEx outBounds)
	{
		// 獲得最小矩形を構成する点を求める
		float x1, y1;
		float x2, y2;
		
		// 幅の半分
		width /= 2;
		
		// width is the full stroke width, so half is added on every side. Example: start (5,1),
		// end (2,4), width 2 give x 1..6 and y 0..5, i.e. rect (1, 0, 5, 5).
		if (startPoint.x < endPoint.x) {
			x1 = startPoint.x - width;
			x2 = endPoint.x + width;
		} else {
			x1 = endPoint.x - width;
			x2 = startPoint.x + width;
		}
		if (startPoint.y < endPoint.y) {
			y1 = startPoint.y - width;
			y2 = endPoint.y + width;
		} else {
			y1 = endPoint.y - width;
			y2 = startPoint.y + width;
		}
		outBounds.set(x1, y1, x2 - x1, y2 - y1);
		
		return outBounds;
	}
	
	
	/**
	 * ２つの点の中点を算出する
	 */
	static public PointF getCenterOfSegment(
			PointF point1,
			PointF point2)
	{
		// ２つの点の中点を求める
		PointF center = new PointF(
				(point1.x + point2.x) / 2,
				(point1.y + point2.y) / 2);
		
		return center;
	}
	
	
	/**
	 * ２つの点の内分点を算出する
	 */
	static public PointF getDivisionOfSegment(
			PointF point1,
			PointF point2,
			float scale1,
			float scale2)
	{
		// scale1 and scale2 are the shares of the split measured from point1 and from point2:
		// (0,0)-(10,0) with 1 and 3 gives (2.5,0).
		PointF location = new PointF();
		
		// Equal points and zero shares short-circuit: scale1 = 0 yields point1 and scale2 = 0
		// yields point2.
		if (IOSUtil.CGPointEqualToPoint(point1, point2)) {
			location.set(point1);
		} else if (scale1 == 0) {
			location.set(point1);
		} else if (scale2 == 0) {
			location.set(point2);
		} else {
			float sum = scale1 + scale2;
			// Shares that cancel, such as 2 and −2, pick point1 when scale1 < scale2 and point2
			// otherwise.
			if (sum == 0) {
				location.set(scale1 < scale2 ? point1 : point2);
			} else {
				location.x = (point1.x * scale2 + point2.x * scale1) / sum;
				location.y = (point1.y * scale2 + point2.y * scale1) / sum;
			}
		}
		
		return location;
	}

	
	/**
	 * ２次ベジエ曲線と点との最短距離を算出する
	 */
	static public float getDistanceBetweenQuadCurveAndPoint(
			PointF startPoint,
			PointF controlPoint,
			PointF endPoint,
			PointF point)
	{
		// 頂点パラメータを求める
		float t = getApexParameterOfQuadCurve(startPoint, controlPoint, endPoint);
		// The curve is approximated by the two chords through its apex, with an apex parameter
		// outside (0,1) replaced by 0.5, and the smaller chord distance is returned. Example:
		// (0,0),(5,10),(10,0) gives t = 0.5 and point (5,5), so the chords are (0,0)-(5,5) and
		// (5,5)-(10,0).
		if (!(0 < t && t < 1)) {
			t = 0.5f;
		}
		
		// 取得した頂点パラメータをもとに頂点を算出する
		PointF mid = getPointOnQuadCurve(startPoint, controlPoint, endPoint, t);
		
		return Math.min(
				getDistanceBetweenSegmentAndPoint(startPoint, mid, point),
				getDistanceBetweenSegmentAndPoint(mid, endPoint, point));
	}
	
	
	/**
	 * ２次ベジエ曲線と線分の交点を算出する
	 */
	static public int checkIntersectionOfQuadCurveAndSegment(
			PointF startPoint,
			PointF controlPoint,
			PointF endPoint,
			PointF segmentPoint1,
			PointF segmentPoint2,
			PointF[] intersectionPoints)
	{
        float x0, x1, x2;
        float y0, y1, y2;
    	
        // 各点の座標を設定する
        x0 = startPoint.x;      y0 = startPoint.y;
        x1 = controlPoint.x;    y1 = controlPoint.y;
        x2 = endPoint.x;        y2 = endPoint.y;
        
        // 制御点から見た開始点・終了点のベクトルを求める
        float kax, kbx, kcx;
        float kay, kby, kcy;
        // ka and kb run from the control point to the start and to the end; S below is their cross
        // product, zero when the three points are collinear.
        kax = x0 - x1;	        kay = y0 - y1;
        kbx = x2 - x1;	        kby = y2 - y1;
        kcx = kax + kbx;        kcy = kay + kby;
        
        // ３点が同一直線上にあるかどうかを調べる
        float S = kbx * kay - kax * kby;
        
        int cutCount = 0;
        if (S == 0) {
        	// ２次ベジエ曲線が直線になっている場合は、曲線が通る範囲を線分として判定する
        	PointF pt1 = startPoint;
        	// pt1 and pt2 default to the curve's ends, which cover the whole curve when the
        	// control point lies between them. In this collinear branch a hit is written into the
        	// PointF already held in intersectionPoints[0].
        	PointF pt2 = endPoint;
        	
        	// A positive dot product puts both ends on the same side of the control point, so the
        	// curve overshoots and turns back at (x0·x2 − x1²)/(x0 − 2x1 + x2) per axis; the
        	// covered range runs from that turn to the end farther from the control point.
        	// Example: (0,0),(4,4),(2,2) turns at (8/3, 8/3) and covers (0,0) up to it.
        	if (kax * kbx + kay * kby > 0) {
        		// 曲線が折り返しているので、折り返し点から遠い方の端点までを線分とする
            	pt1 = new PointF((x0 * x2 - x1 * x1) / kcx, (y0 * y2 - y1 * y1) / kcy);
            	if (kax * kax + kay * kay > kbx * kbx + kby * kby) {
            		pt2 = new PointF(x0, y0);
            	} else {
            		pt2 = new PointF(x2, y2);
            	}
        	}
        	
        	// 直線の交点を判定する
        	if (checkIntersectionOfSegments(pt1, pt2, segmentPoint1, segmentPoint2, intersectionPoints[0])) {
        		cutCount = 1;
        	}
        } else {
        	// 一般の２次ベジエ曲線の場合は、曲線が放物線 x = (1-y^2)/2 になる座標系に変換して交点を求める
	        float invS = 1.0f / S;
	        // With the CoreGraphics argument order (a, b, c, d, tx, ty), this maps the start to x
	        // = 1, the control point to x = 0 and the end to x = −1, both ends at y = 0 and the
	        // control point at y = 1; the curve becomes y = (1 − x²)/2 with x = 1 − 2t for curve
	        // parameter t.
	        Matrix orgAff = IOSUtil.CGAffineTransformMake(
	        		-invS * kcy, invS * (y2 - y0),
	        		invS * kcx, -invS * (x2 - x0),
	        		(x1 * kcy - y1 * kcx) * invS, -invS * (x0 * y2 - y0 * x2));
        	
	        // 線分の２つの点に変換を適用する
        	float[] pointArray = DrUtMathUtility.tempFloatArray();
        	pointArray[0] = segmentPoint1.x;
        	pointArray[1] = segmentPoint1.y;
        	pointArray[2] = segmentPoint2.x;
        	pointArray[3] = segmentPoint2.y;
        	
        	// Both segment ends are mapped in place: indices 0–1 hold the first end and 2–3 the
        	// second.
        	orgAff.mapPoints(pointArray, 0, pointArray, 0, 2);
    		float px = pointArray[0]; float qx = pointArray[2]; float dx = px - qx;
    		float py = pointArray[1]; float qy = pointArray[3]; float dy = py - qy;
    		
    		// A segment that is vertical in the mapped frame meets the parabola at most once, at y
    		// = (1 − x²)/2, provided |x| ≤ 1 and y lies between the two end heights.
    		if (dx == 0) {
    			// 線分がy軸に平行な場合は、放物線上の点を求める
    			float x = px;
    			float y = (1 - x * x) / 2;
    			// 点が線分の範囲に含まれているか検査する
    			if (Math.abs(x) <= 1 && (y - py) * (y - qy) <= 0) {
    				// 交点を逆変換して、元の座標系に戻す
    				orgAff.invert(orgAff);
	            	// orgAff has just been inverted in place, and pointArray[0] still holds the
	            	// mapped x, so only y is replaced before mapping the hit back.
	            	pointArray[1] = y;
	            	orgAff.mapPoints(pointArray, 0, pointArray, 0, 1);
	            	
	            	// This branch and those below store new PointF objects into the slots, while
	            	// the collinear branch writes into slot 0's existing object;
	            	// intersectionPoints needs at least two slots.
	            	intersectionPoints[0] = new PointF(pointArray[0], pointArray[1]);
	            	cutCount = 1;
    			}
    		} else {
    			// 線分のパラメータについての２次方程式を解く
    			float D = dx * dx - 2 * dx * (px * qy - py * qx) + dy * dy;
    			// D is the discriminant of the quadratic in the segment parameter; a negative
    			// value means the segment's line misses the parabola.
    			if (D < 0) {
    				// 交差しない場合
    				cutCount = 0;
    			} else if (D == 0) {
    				// 重解の場合
    				float t = (px * dx + dy) / (dx * dx);
    				// t is the segment parameter (0 at segmentPoint1, 1 at segmentPoint2) and u =
    				// (1 − x)/2 is the curve parameter of the hit, since x = 1 − 2u on the mapped
    				// curve; both must lie in [0,1]. The hit is interpolated on the original
    				// segment, so no inverse mapping is needed.
    				float u = (dx + dy) / (2 * dx);
	            	
    				// 取得したパラメータが範囲内にあるかどうか検査する
    				if ((0 <= t && t <= 1) && (0 <= u && u <= 1)) {
		            	// 交点を求める
    					intersectionPoints[0] = new PointF(segmentPoint1.x * (1 - t) + segmentPoint2.x * t, segmentPoint1.y * (1 - t) + segmentPoint2.y * t);
		            	cutCount = 1;
    				}
    			} else {
	            	D = (float) Math.sqrt(D);
	            	float t = (px * dx + dy - D) / (dx * dx);
	            	// The smaller root is tried first and stored at index 0 if valid; the larger
	            	// goes into the next free slot, so up to two hits fill the array from the
	            	// front.
	            	float u = (dx + dy - D) / (2 * dx);
	            	
	            	// 方程式の解が範囲内にあるか検査する
    				cutCount = 0;
	            	if ((0 <= t && t <= 1) && (0 <= u && u <= 1)) {
		            	// 交点を求める
    					intersectionPoints[cutCount] = new PointF(segmentPoint1.x * (1 - t) + segmentPoint2.x * t, segmentPoint1.y * (1 - t) + segmentPoint2.y * t);
		            	cutCount++;
	            	}
	            	t = (px * dx + dy + D) / (dx * dx);
	            	u = (dx + dy + D) / (2 * dx);
	            	if ((0 <= t && t <= 1) && (0 <= u && u <= 1)) {
		            	// 交点を求める
    					intersectionPoints[cutCount] = new PointF(segmentPoint1.x * (1 - t) + segmentPoint2.x * t, segmentPoint1.y * (1 - t) + segmentPoint2.y * t);
    					cutCount++;
	            	}
    			}
        	}
        }
        
        return cutCount;
	}
	
	
	/**
	 * ２次ベジエ曲線と線分の交差範囲にあたるパラメータを算出する
	 */
	static public int checkIntersectionParametersOfQuadCurve(
			PointF startPoint,
			PointF controlPoint,
			PointF endPoint,
			float curveWidth,
			PointF segmentPoint1,
			PointF segmentPoint2,
			float segmentWidth,
			float[] parameters)
	{
        // ２次ベジエ曲線を開始点から中間点、中間点から終了点までの２つの線分に近似して衝突判定をする
		PointF pt1 = new PointF(0.25f * startPoint.x + 0.5f * controlPoint.x + 0.25f * endPoint.x, 0.25f * startPoint.y + 0.5f * controlPoint.y + 0.25f * endPoint.y);
		// pt1 is the curve point at t = 0.5 (weights 0.25, 0.5, 0.25), splitting the curve into
		// two chords tested as widened segments; parameters must hold four values, one interval
		// per chord.
		int cutCount;
		
		// 始点と中点の間の線分の衝突検査をする
		float[] parameterStartEnd = {0.0f, 0.0f};
		int cutCount1 = DrUtPathUtility.checkIntersectionParametersOfSegment(
				startPoint, pt1, curveWidth, segmentPoint1, segmentPoint2, segmentWidth,
				parameterStartEnd);
		
		// 計算されたパラメータを保持する
		parameters[0] = parameterStartEnd[0];
		// Each pair is copied right after its call because the scratch array is reused; a pair
		// whose call returned 0 holds whatever the scratch array contained at that moment.
		parameters[1] = parameterStartEnd[1];
		
		// 中点と終点の間の線分の衝突検査をする
		int cutCount2 = DrUtPathUtility.checkIntersectionParametersOfSegment(
				pt1, endPoint, curveWidth, segmentPoint1, segmentPoint2, segmentWidth,
				parameterStartEnd);
		
		parameters[2] = parameterStartEnd[0];
		parameters[3] = parameterStartEnd[1];
		
		cutCount = cutCount1 + cutCount2;
		if (cutCount == 0) {
			// 衝突点が無い場合は０を返す
			cutCount = 0;
		} else {
			// 近似した線分上のパラメータなので、曲線上のパラメータに変換する
			float seg1Len = DrUtPathUtility.getDistanceBetweenPoints(startPoint, controlPoint);
			float seg2Len = DrUtPathUtility.getDistanceBetweenPoints(controlPoint, endPoint);
			
			// Chord parameters are mapped to curve parameters through a quadratic only when the
			// control legs sum to more than segmentWidth and differ by more than 0.1 % of it;
			// nearly equal legs would make d = seg1Len/(seg1Len − seg2Len) grow without bound.
			if (seg1Len + seg2Len > segmentWidth && Math.abs(seg1Len - seg2Len) > 0.001f * segmentWidth) {
		    	float d = seg1Len / (seg1Len - seg2Len);
		    	int signD = d > 0 ? 1 : -1;
		    	
		    	if (cutCount1 == 1) {
					// A hit covering the whole first chord becomes [0, 0.5] directly.
					if (parameters[0] == 0 && parameters[1] == 1) {
						// 線分全体が衝突している場合は、中間点までとする
						parameters[1] = 0.5f;
					} else {
			    		// On the first chord the mapping sends 0 to 0 and 1 to 0.5. Example: legs
			    		// 3 and 1 give d = 1.5, and chord parameter 0.5 becomes 1.5 − √(0.5·(0.25
			    		// − 1.5) + 2.25) ≈ 0.225 on the curve.
			    		float pd = d * d;
			    		float ad = 0.25f - 2 * d * 0.5f;
			    		
		    			if (parameters[0] != 0) {
				    		parameters[0] = d - signD * (float)Math.sqrt(parameters[0] * ad + pd);
		    			}
		    			if (parameters[1] != 1) {
				    		parameters[1] = d - signD * (float)Math.sqrt(parameters[1] * ad + pd);
		    			} else {
		    				parameters[1] = 0.5f;
		    			}
					}
		    	}

		    	if (cutCount2 == 1) {
					if (parameters[2] == 0 && parameters[3] == 1) {
						// 線分全体が衝突している場合は、中間点からとする
						parameters[2] = 0.5f;
					} else {
			    		// On the second chord the same construction sends 0 to 0.5 and 1 to 1; a
			    		// hit starting at the shared midpoint becomes exactly 0.5 so it can join
			    		// the first range.
			    		float pd = (d - 0.5f) * (d - 0.5f);
			    		float ad = (1.5f - 2 * d) * 0.5f;
			    		
		    			if (parameters[2] != 0) {
				    		parameters[2] = d - signD * (float)Math.sqrt(parameters[2] * ad + pd);
		    			} else {
		    				parameters[2] = 0.5f;
		    			}
		    			if (parameters[3] != 1) {
				    		parameters[3] = d - signD * (float)Math.sqrt(parameters[3] * ad + pd);
		    			}
					}
		    	}
	        } else {
	        	// 直線に近い場合は、線分上のパラメータをそのまま曲線の前半・後半に割り当てる
		    	if (cutCount1 != 0) {
		    		// Linear fallback: chord 1 covers curve parameters 0–0.5 and chord 2 covers
		    		// 0.5–1.
		    		parameters[0] = parameters[0] / 2;
		    		parameters[1] = parameters[1] / 2;
		    	}
		    	if (cutCount2 != 0) {
		    		parameters[2] = (1 + parameters[2]) / 2;
		    		parameters[3] = (1 + parameters[3]) / 2;
		    	}
	        }
			
	        // ２つの範囲が連続している場合は１つにまとめ、後半のみの場合は前に詰める
			if (cutCount == 2 && parameters[1] == parameters[2]) {
	    		// Ranges meeting at the midpoint merge into one; a hit only on the second chord
	    		// moves to slots 0–1, so a count of 1 always means the range is in slots 0–1.
	    		parameters[1] = parameters[3];
	    		cutCount = 1;
			} else if (cutCount1 == 0 && cutCount2 == 1) {
				parameters[0] = parameters[2];
				parameters[1] = parameters[3];
	    	}
	    }
		
		return cutCount;
	}

	
	/**
	 * ２次ベジエ曲線と線分との距離を算出する
	 */
	static public float getDistanceBetweenQuadCurveAndSegment(
			PointF startPoint,
			PointF controlPoint,
			PointF endPoint,
			PointF segmentPoint1,
			PointF segmentPoint2)
	{
		// 頂点パラメータを求める
		float t = getApexParameterOfQuadCurve(startPoint, controlPoint, endPoint);
		// Same two-chord approximation through the apex as getDistanceBetweenQuadCurveAndPoint,
		// using segment-to-segment distances.
		if (!(0 < t && t < 1)) {
			t = 0.5f;
		}
		
		// 取得した頂点パラメータをもとに頂点を算出する
		PointF mid = getPointOnQuadCurve(startPoint, controlPoint, endPoint, t);
		
		return Math.min(
				getDistanceBetweenSegments(startPoint, mid, segmentPoint1, segmentPoint2),
				getDistanceBetweenSegments(mid, endPoint, segmentPoint1, segmentPoint2));
	}

	
	/**
     * ２次ベジエ曲線のパラメータ t0 から t1 までの長さを近似的に算出する
     */
    static public double getQuadCurveLength(
    		PointF startPoint,
    		PointF controlPoint,
    		PointF endPoint,
    		double t0,
    		double t1)
	{
		// A = start − control, M = start − 2·control + end, D = end − start; MM = |M|² is near
		// zero only when the control point sits at the midpoint, which makes the curve a uniformly
		// traced line.
		double Ax = startPoint.x - controlPoint.x;
		double Mx = endPoint.x + Ax - controlPoint.x;
		double Ay = startPoint.y - controlPoint.y;
		double My = endPoint.y + Ay - controlPoint.y;
		double Dx = endPoint.x - startPoint.x;
		double Dy = endPoint.y - startPoint.y;
		double MM = Mx * Mx + My * My;
		
		double distance;
		if (MM < 1e-12) {
			// 直線とみなして長さを求める
			distance = (t1 - t0) * Math.hypot(Dx, Dy);
		} else {
			// 頂点のパラメータを求める
			double tm = (Ax * Mx + Ay * My) / MM;
			// tm = A·M/|M|² is the apex parameter, as in getApexParameterOfQuadCurve. B and C are
			// computed from tm before it is replaced by 0.5 when outside (0,1).
			double B = 1 - 2 * tm;
			double C = (Dx * Dx + Dy * Dy) / MM;
			if (!(0 < tm && tm < 1)) {
				tm = 0.5;
			}
			
			// 頂点を求める
			double t = tm;
			// P is the curve point at tm; L1 and L2 are the chord lengths start→P and P→end.
			double s = 1 - t;
			double t2 = t * t;
			double s2 = s * s;
			double st2 = 2 * s * t;
			double Px = startPoint.x * s2 + controlPoint.x * st2 + endPoint.x * t2;
			double Py = startPoint.y * s2 + controlPoint.y * st2 + endPoint.y * t2;
			
			// 開始点から頂点まで、頂点から終了点までの距離を算出する
			double L1 = Math.hypot(startPoint.x - Px, startPoint.y - Py);
			double L2 = Math.hypot(endPoint.x - Px, endPoint.y - Py);
			
			// パラメータと長さの比率を補正する係数を求める
			double c1 = (s - (2 - t) * B + C) / (s2 - 2 * s * B + C);
			// c1 and c2 set the slope of the length model at the start and at the end. Each half
			// is modelled as L·u·((1 − u)·c + u), which is 0 at u = 0 and the full chord at u = 1,
			// so t0 = 0 to t1 = 1 yields exactly L1 + L2.
			double c2 = ((2 - s) * B + t + C) / (2 * t * B + t2 + C);
			
			// 開始点から t0 までの長さを求める
			double start;
			if (t0 < tm) {
				// Before the apex, u = t0/tm measures progress from the start; after it, u = (1 −
				// t0)/(1 − tm) measures what remains to the end. Example: (0,0),(5,10),(10,0): tm
				// 0.5, B 0, C 0.25, c1 1.5, L1 ≈ 7.07, so t = 0.25 lies about 0.625·7.07 ≈ 4.42
				// along.
				t = t0 / tm;
				start = ((1 - t) * c1 + t) * t * L1;
			} else {
				t = (1 - t0) / (1 - tm);
				start = L1 + (1 - ((1 - t) * c2 + t) * t) * L2;
			}
			
			// 開始点から t1 までの長さを求める
			double end;
			if (t1 < tm) {
				t = t1 / tm;
				end = ((1 - t) * c1 + t) * t * L1;
			} else {
				t = (1 - t1) / (1 - tm);
				end = L1 + (1 - ((1 - t) * c2 + t) * t) * L2;
			}
			
			// The result is negative when t1 < t0.
			distance = end - start;
		}
		
		return distance;
	}
	
	
    /**
     * ２次ベジエ曲線のパラメータ t0 から t1 までの長さを積分の解析解により算出する
     */
    static public double getExactQuadCurveLength(
    		PointF startPoint,
    		PointF controlPoint,
    		PointF endPoint,
    		double t0,
    		double t1)
	{
    	// 微分ベクトル K*t + L の成分
		double Kx = 2 * (startPoint.x - 2 * controlPoint.x + endPoint.x);
		double Ky = 2 * (startPoint.y - 2 * controlPoint.y + endPoint.y);
		double Lx = 2 * (controlPoint.x - startPoint.x);
		double Ly = 2 * (controlPoint.y - startPoint.y);
		
    	// 被積分関数 sqrt(A*t^2 + B*t + C) の定数
		double A = Kx * Kx + Ky * Ky;
		double B = 2 * (Kx * Lx + Ky * Ly);
		double C = Lx * Lx + Ly * Ly;
		// The squared speed is A·t² + B·t + C, and R = B² − 4AC is never positive by the
		// Cauchy–Schwarz inequality, so R = 0 marks collinear points whose speed is a perfect
		// square; otherwise R < 0.
		double R = B * B - 4 * A * C;
		
    	// 長さの算出
		double distance;
		// Example: (0,0),(5,0),(10,0) gives K = 0, A = 0, C = 100 and a length of (t1 − t0)·10.
		if (R == 0) {
			// 判別式が0の場合
			if (A == 0) {
				// 直線なので、速さは一定
				distance = (t1 - t0) * Math.sqrt(C);
			} else {
			   	// With R = 0 and A > 0 the speed is √A·|t + B/(2A)|, whose integral gives the
			   	// |G|·G form; the sign handles a curve that stops and reverses along its line.
			   	double G1 = 2 * A * t0 + B;
			   	double G2 = 2 * A * t1 + B;
			   	
			   	distance = (Math.abs(G2) * G2 - Math.abs(G1) * G1) / (8 * A * Math.sqrt(A));
			}
		} else {
		   	// General case: G(t) = 2√(A·speed²) + 2A·t + B, and the closed-form antiderivative
		   	// built from G is evaluated at t1 and t0 and subtracted.
		   	double G1 = 2 * Math.sqrt(((A * t0 + B) * t0 + C) * A) + 2 * A * t0 + B;
		   	double G2 = 2 * Math.sqrt(((A * t1 + B) * t1 + C) * A) + 2 * A * t1 + B;
		   	
	    	double GSt1 = G1 * G1;
		   	double GSt2 = G2 * G2;
	    	distance = (GSt2 - GSt1 - (4 * Math.log(G2 / G1) + (1 / GSt2 - 1 / GSt1) * R) * R) / (32 * A * Math.sqrt(A));
		}
		
		return distance;
	}
	
	
	/**
     * ２次ベジエ曲線のパラメータ t0 までの長さの全長に対する比率を近似的に算出する
	 */
	static public double getQuadCurveLengthRatio(
			PointF startPoint,
			PointF controlPoint,
			PointF endPoint,
			float t0)
	{
        double result;
		
        // Uses the same piecewise model as getQuadCurveLength divided by L1 + L2, so ratios run
        // from 0 to 1; within 1e-4 of either end the parameter is returned as is.
        if (t0 < 1e-4 || (1 - t0) < 1e-4) {
        	// 端点付近では補正を行わない
        	result = t0;
		} else {
			double Ax = startPoint.x - controlPoint.x;
			double Mx = endPoint.x + Ax - controlPoint.x;
			double Ay = startPoint.y - controlPoint.y;
			double My = endPoint.y + Ay - controlPoint.y;
			double Dx = endPoint.x - startPoint.x;
			double Dy = endPoint.y - startPoint.y;
			double MM = Mx * Mx + My * My;
			
			if (MM < 1e-12) {
				// 直線とみなしてパラメータをそのまま比率とする
				result = t0;
			} else {
				// 頂点のパラメータを求める
				double tm = (Ax * Mx + Ay * My) / MM;
				double B = 1 - 2 * tm;
				double C = (Dx * Dx + Dy * Dy) / MM;
				if (!(0 < tm && tm < 1)) {
					tm = 0.5;
				}
				
				// 頂点を求める
				double t = tm;
				double s = 1 - t;
				double t2 = t * t;
				double s2 = s * s;
				double st2 = 2 * s * t;
				double Px = startPoint.x * s2 + controlPoint.x * st2 + endPoint.x * t2;
				double Py = startPoint.y * s2 + controlPoint.y * st2 + endPoint.y * t2;
				
				// 開始点から頂点まで、頂点から終了点までの距離を算出する
				double L1 = Math.hypot(startPoint.x - Px, startPoint.y - Py);
				double L2 = Math.hypot(endPoint.x - Px, endPoint.y - Py);
				// Example: (0,0),(5,10),(10,0) with t0 = 0.25: tm 0.5, c1 1.5 and L1 = L2, so the
				// ratio is 0.625·0.5 = 0.3125, reflecting the higher speed near the ends than at
				// the apex.
				if (t0 < tm) {
					// 開始点からの長さの比率を求める
					double c1 = (s - (2 - t) * B + C) / (s2 - 2 * s * B + C);
					t = t0 / tm;
					result = ((1 - t) * c1 + t) * t * L1 / (L1 + L2);
				} else {
					// 終了点までの残りの長さから比率を求める
					double c2 = ((2 - s) * B + t + C) / (2 * t * B + t2 + C);
					t = (1 - t0) / (1 - tm);
					result = 1 - ((1 - t) * c2 + t) * t * L2 / (L1 + L2);
				}
			}
		}
		
		return result;
	}

	
	/**
     * ２次ベジエ曲線の長さの比率に対応するパラメータを近似的に算出する
	 */
	static public float getQuadCurveParameter(
			PointF startPoint,
			PointF controlPoint,
			PointF endPoint,
			double param)
	{
		float result;
		
        // Inverse of getQuadCurveLengthRatio under the same model; the end tolerance here is 1e-6.
        if (param < 1e-6 || (1 - param) < 1e-6) {
        	// 端点付近では補正を行わない
        	result = (float) param;
		} else {
			double Ax = startPoint.x - controlPoint.x;
			double Mx = endPoint.x + Ax - controlPoint.x;
			double Ay = startPoint.y - controlPoint.y;
			double My = endPoint.y + Ay - controlPoint.y;
			double Dx = endPoint.x - startPoint.x;
			double Dy = endPoint.y - startPoint.y;
			double MM = Mx * Mx + My * My;
			
			if (MM < 1e-12) {
				// 直線とみなして比率をそのままパラメータとする
				result = (float) param;
			} else {
				// 頂点のパラメータを求める
				double tm = (Ax * Mx + Ay * My) / MM;
				double B = 1 - 2 * tm;
				double C = (Dx * Dx + Dy * Dy) / MM;
				if (!(0 < tm && tm < 1)) {
					tm = 0.5;
				}
				
				// 頂点を求める
				double t = tm;
				double s = 1 - t;
				double t2 = t * t;
				double s2 = s * s;
				double st2 = 2 * s * t;
				double Px = startPoint.x * s2 + controlPoint.x * st2 + endPoint.x * t2;
				double Py = startPoint.y * s2 + controlPoint.y * st2 + endPoint.y * t2;
				
				// 開始点から頂点まで、頂点から終了点までの距離を算出する
				double L1 = Math.hypot(startPoint.x - Px, startPoint.y - Py);
				double L2 = Math.hypot(endPoint.x - Px, endPoint.y - Py);
				
				// 開始点から頂点までの長さに対する比率
				double k = param * (1 + L2 / L1);
				// k is the requested length as a fraction of L1; below 1 the point lies before the
				// apex. With b = c1 and a = 1 − b, a·u² + b·u = k is solved as 2k/(√(b² + 4ak) +
				// b), a form without cancellation. Example: ratio 0.3125 on (0,0),(5,10),(10,0)
				// gives k 0.625, u 0.5 and t = 0.25, matching the forward conversion.
				if (k < 1) {
					// 開始点から頂点までの区間で、長さの近似式の逆関数を解く
					double b = (s - (2 - t) * B + C) / (s2 - 2 * s * B + C);
					double a = 1 - b;
					result = (float)(2 * k / (Math.sqrt(b * b + 4 * a * k) + b) * tm);
				} else {
					// 頂点から終了点までの区間で、残りの長さの近似式の逆関数を解く
					k = (1 - param) * (1 + L1 / L2);
					// Past the apex, k is the remaining length as a fraction of L2, solved with c2
					// and measured back from the end.
					double b = ((2 - s) * B + t + C) / (2 * t * B + t2 + C);
					double a = 1 - b;
					s = 2 * k / (Math.sqrt(b * b + 4 * a * k) + b);
					result = (float)(1 - (1 - tm) * s);
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * ２次ベジエ曲線のバウンドを表す矩形を算出する
	 */
	static public RectEx getQuadCurveBounds(
			PointF startPoint,
			PointF controlPoint,
			PointF endPoint,
			float width)
	{
		return getQuadCurveBounds(startPoint, controlPoint, endPoint, width, new RectEx());
	}


	/**
	 * ２次ベジエ曲線のバウンドを表す矩形を算出して、outBounds に設定して返す。
	 */
	static public RectEx getQuadCurveBounds(
			PointF startPoint,
			PointF controlPoint,
			PointF endPoint,
			float width,
			RectEx outBounds)
	{
		// 幅の半分
		width /= 2;

		// 補助配列を取得する
		float extPoints[] = DrUtMathUtility.tempFloatArray();
		
		// ２次ベジエ曲線の範囲を求める
		rangeOfQuadratic(startPoint.x, controlPoint.x, endPoint.x, extPoints);
		// Each axis is bounded on its own by rangeOfQuadratic and widened by half the width.
		// Example: (0,0),(5,10),(10,0) with width 2: x 0..10 and y 0..5 give rect (−1, −1, 12, 7).
		float x = extPoints[0] - width;
		float w = extPoints[1] - extPoints[0] + 2 * width;
		
		rangeOfQuadratic(startPoint.y, controlPoint.y, endPoint.y, extPoints);
		float y = extPoints[0] - width;
		float h = extPoints[1] - extPoints[0] + 2 * width;
		
		outBounds.set(x, y, w, h);
		
		return outBounds;
	}
	
	
	/**
	 * ２次ベジエ曲線上の点を求める
	 */
	static public PointF getPointOnQuadCurve(
			PointF startPoint,
			PointF controlPoint,
			PointF endPoint,
			float t)
	{
		// Bernstein weights: t = 0.5 weights the points 0.25, 0.5, 0.25. t is not clamped, so
		// values outside [0,1] extend the parabola past the ends.
		float s = 1 - t;
		float s2 = s * s;
		float st2 = 2 * s * t;
		float t2 = t * t;

		return new PointF(
				startPoint.x * s2 + controlPoint.x * st2 + endPoint.x * t2,
				startPoint.y * s2 + controlPoint.y * st2 + endPoint.y * t2);
	}
	
	
	/**
	 * ２次ベジエ曲線上の頂点となるt値を求める
	 */
	static public float getApexParameterOfQuadCurve(
			PointF startPoint,
			PointF controlPoint,
			PointF endPoint)
	{
		// The derivative is 2(control − start) + 2t·M with M the second difference; making it
		// perpendicular to M gives T = (start − control)·M/|M|², the parabola's vertex and
		// lowest-speed point. The result is not clamped and can fall outside [0,1]; a control
		// point at the midpoint (M = 0) yields 0.5.
		float fx = startPoint.x - controlPoint.x;
		float fy = startPoint.y - controlPoint.y;
		float mx = startPoint.x - 2 * controlPoint.x + endPoint.x;
		float my = startPoint.y - 2 * controlPoint.y + endPoint.y;
		float T;
		
		float denominator = mx * mx + my * my;
		if(denominator != 0) {
			T = (fx * mx + fy * my) / (mx * mx + my * my);
		} else {
			T = 0.5f;
		}
		
		return T;
	}
	
	
	/**
	 * ２次ベジエ曲線上の頂点を求める
	 */
	static public PointF getApexPointOnQuadCurve(
			PointF startPoint,
			PointF controlPoint,
			PointF endPoint)
	{
		// 頂点となるパラメータを計算する
		float t = getApexParameterOfQuadCurve(startPoint, controlPoint, endPoint);
		
		// 計算されたパラメータをもとに、頂点を求める
		return getPointOnQuadCurve(startPoint, controlPoint, endPoint, t);
	}
	
	
	/**
	 * ２次ベジエ曲線を頂点を利用して、直線セグメントに近似する
	 */
	static public PointArray getApproximateSegmentsOfQuadCurve(
			PointF startPoint,
			PointF controlPoint,
			PointF endPoint)
	{
		// 頂点パラメータと頂点を取得する
		float t = getApexParameterOfQuadCurve(startPoint, controlPoint, endPoint);
		// The result is the three-point polyline start, on-curve apex (or the t = 0.5 point), end,
		// the same split the distance methods use.
		if (!(0 < t && t < 1)) {
			t = 0.5f;
		}
		PointF mid = getPointOnQuadCurve(startPoint, controlPoint, endPoint, t);
		
		// 配列を作成して、開始点、頂点、終点をそれぞれ追加する
		PointArray segments = DrAcPointArray.newPointArrayWithCapacity(3);
		DrAcPointArray.addPoint(startPoint, segments);
		DrAcPointArray.addPoint(mid, segments);
		DrAcPointArray.addPoint(endPoint, segments);
		
		return segments;
	}
	
	
	/**
	 * ２次ベジエ曲線のパラメータ startT から endT までの部分曲線の制御点を求める
	 */
	static public void checkSubPointsOfQuadCurve(
			PointF curveStartPoint,
			PointF curveControlPoint,
			PointF curveEndPoint,
			float startT,
			float endT,
			PointF startPoint,
			PointF controlPoint,
			PointF endPoint)
	{
		// 初期値を設定する
		PointF tmpStartPoint = startPoint;
		// startPoint, controlPoint and endPoint are outputs. The inputs are copied into them
		// first, in start, control, end order, so an output may share an object with an input read
		// earlier, as when a caller passes the same PointF as curveStartPoint and endPoint.
		PointF tmpControlPoint = controlPoint;
		PointF tmpEndPoint = endPoint;
		tmpStartPoint.set(curveStartPoint);
		tmpControlPoint.set(curveControlPoint);
		tmpEndPoint.set(curveEndPoint);
		
		// The first de Casteljau split at endT keeps [0, endT]: its end becomes the curve point at
		// endT and its control moves along start→control. Example: (0,0),(5,10),(10,0) split at
		// 0.5 gives (0,0),(2.5,5),(5,5).
		if (endT != 1) {
			// パラメータ endT で分割した前半の曲線を求める
			float s = 1 - endT;
			
			tmpEndPoint.x = tmpControlPoint.x*s+tmpEndPoint.x*endT;
			tmpEndPoint.y = tmpControlPoint.y*s+tmpEndPoint.y*endT;
			
			tmpControlPoint.x = tmpStartPoint.x*s+tmpControlPoint.x*endT;
			tmpControlPoint.y = tmpStartPoint.y*s+tmpControlPoint.y*endT;
			
			// 終点を修正する
			tmpEndPoint.x = tmpControlPoint.x*s+tmpEndPoint.x*endT;
			tmpEndPoint.y = tmpControlPoint.y*s+tmpEndPoint.y*endT;
		}
		
		if (startT != 0) {
			// 前半の曲線を startT に対応する位置で分割して、後半の曲線を求める
			float t, s;
			// The kept piece is reparameterized to [0,1], so startT is rescaled to startT/endT
			// before the second split keeps the later part; this relies on endT > 0 whenever
			// startT ≠ 0.
			t = startT / endT;
			s = 1 - t;
			tmpStartPoint.x = tmpStartPoint.x * s + tmpControlPoint.x * t;
			tmpStartPoint.y = tmpStartPoint.y * s + tmpControlPoint.y * t;
			
			tmpControlPoint.x = tmpControlPoint.x * s + tmpEndPoint.x * t;
			tmpControlPoint.y = tmpControlPoint.y * s + tmpEndPoint.y * t;
			
			tmpStartPoint.x = tmpStartPoint.x * s + tmpControlPoint.x * t;
			tmpStartPoint.y = tmpStartPoint.y * s + tmpControlPoint.y * t;
		}
	}
	
	
	/**
	 * ２次ベジエ曲線の点配列から任意の区間の曲線だけを抽出した結果を配列にして返す
	 */
	static public PointArray getSubPointArrayOfQuadCurvesWithPointArray(
			PointArray pointArray,
			float startT,
			float endT,
			boolean addDirectionalPoint)
	{
		// 戻り値の初期化
		PointArray newPoints = null;
		
		// ベジエ曲線の数を割り出す
		int pathCount = (DrAcPointArray.count(pointArray) - 1) / 2;
		
		// 範囲の検査を行う
		if ((startT < 0) || (endT > pathCount) || (startT >= endT)) {
			// Parameters count whole curves: the integer part picks a curve and the fraction a
			// position inside it, so a 5-point array holds 2 curves and accepts 0 ≤ startT < endT
			// ≤ 2. Out-of-range or empty requests are logged and return null.
			DrUtLogger.error(0, null);
		} else {
			// 開始位置・終了位置を含む曲線の番号を算出する
			int startPathIndex = (int)Math.floor(startT);
			boolean isStartPartial = (startT != startPathIndex);
			
			int endPathIndex = (int)Math.floor(endT);
			boolean isEndPartial = (endT != endPathIndex);
			
			// 配列を準備する
			int segmentCount = endPathIndex - startPathIndex;
			// Capacity estimate: startT 0.5 and endT 1.5 span curves 0 and 1, both partial, giving
			// (0 + 1 + 1)·2 + 1 = 5 points.
			newPoints = DrAcPointArray.newPointArrayWithCapacity(
					(segmentCount - 1 + (isStartPartial ? 1 : 0) + (isEndPartial ? 1 : 0)) * 2 + 1);
			
			// pIndex is the array index of the current curve's start point; curve i starts at 2i.
			int pIndex = startPathIndex * 2;
			
			// 一時変数
			PointF subPoint1, subPoint2, subPoint3;
			PointF tmpPoint1 = new PointF();
			PointF tmpPoint2 = new PointF();
			PointF tmpPoint3 = new PointF();
			
			// Both ends in one curve: one split with the two local parameters yields the whole
			// result.
			if (startPathIndex == endPathIndex) {
				// 開始位置から終了位置までが１つの曲線に含まれる場合
				checkSubPointsOfQuadCurve(
						DrAcPointArray.pointAtIndex(pIndex, pointArray),
						DrAcPointArray.pointAtIndex(pIndex + 1, pointArray),
						DrAcPointArray.pointAtIndex(pIndex + 2, pointArray),
						startT - startPathIndex, endT - startPathIndex,
						tmpPoint1, tmpPoint2, tmpPoint3);
				subPoint1 = tmpPoint1;
				
				// With addDirectionalPoint each control point is replaced by an on-curve point
				// (apex, or t = 0.5 when the apex falls outside), so the output holds only points
				// the stroke passes through.
				if(addDirectionalPoint) {
					// 制御点の代わりに曲線上の点を使う
					subPoint2 = getTransitPointOfQuadCurve(tmpPoint1, tmpPoint2, tmpPoint3);
				} else {
					subPoint2 = tmpPoint2;
				}
				subPoint3 = tmpPoint3;
				
				DrAcPointArray.addPoint(subPoint1, newPoints);
				DrAcPointArray.addPoint(subPoint2, newPoints);
				DrAcPointArray.addPoint(subPoint3, newPoints);
			} else {
				// A partial first curve contributes its split start, control and end, and the
				// index then moves to the next curve.
				if (isStartPartial) {
					// 開始位置を含む曲線を分割する
					checkSubPointsOfQuadCurve(
							DrAcPointArray.pointAtIndex(pIndex, pointArray),
							DrAcPointArray.pointAtIndex(pIndex + 1, pointArray),
							DrAcPointArray.pointAtIndex(pIndex + 2, pointArray),
							startT - startPathIndex, 1,
							tmpPoint1, tmpPoint2, tmpPoint3);
					subPoint1 = tmpPoint1;
					
					if (addDirectionalPoint) {
						// 制御点の代わりに曲線上の点を使う
						subPoint2 = getTransitPointOfQuadCurve(tmpPoint1, tmpPoint2, tmpPoint3);
					} else {
						subPoint2 = tmpPoint2;
					}
					subPoint3 = tmpPoint3;
					
					DrAcPointArray.addPoint(subPoint1, newPoints);
					DrAcPointArray.addPoint(subPoint2, newPoints);
					DrAcPointArray.addPoint(subPoint3, newPoints);
					
					pIndex += 2;
				} else {
					// 開始点のみを追加する
					subPoint1 = DrAcPointArray.pointAtIndex(pIndex, pointArray);
					// A whole first curve contributes only its start here; subPoint3 is primed
					// with it so the loop treats it as the first curve's start.
					DrAcPointArray.addPoint(subPoint1, newPoints);
					subPoint2 = subPoint1;
					subPoint3 = subPoint1;
				}
				
				// 途中の曲線を追加する
				while (pIndex < endPathIndex * 2) {
					// Each whole curve adds its control and end; its start is the previous end,
					// already in the output.
					subPoint1 = subPoint3;
					pIndex++;
					subPoint2 = DrAcPointArray.pointAtIndex(pIndex, pointArray);
					pIndex++;
					subPoint3 = DrAcPointArray.pointAtIndex(pIndex, pointArray);
					
					if (addDirectionalPoint) {
						// 制御点の代わりに曲線上の点を使う
						subPoint2 = getTransitPointOfQuadCurve(subPoint1, subPoint2, subPoint3);
					}
					
					DrAcPointArray.addPoint(subPoint2, newPoints);
					DrAcPointArray.addPoint(subPoint3, newPoints);
				}
				
				// 終了位置を含む曲線を分割して追加する
				if (isEndPartial) {
					// Fresh PointF objects receive the final split, so it never writes into
					// objects already passed to addPoint or read from the source array.
					PointF tmpPt1 = new PointF(subPoint1.x, subPoint1.y);
					PointF tmpPt2 = new PointF(subPoint2.x, subPoint2.y);
					PointF tmpPt3 = new PointF(subPoint3.x, subPoint3.y);
					
					checkSubPointsOfQuadCurve(
		        			tmpPt3,
							DrAcPointArray.pointAtIndex(pIndex + 1, pointArray),
							DrAcPointArray.pointAtIndex(pIndex + 2, pointArray),
							0, endT - endPathIndex,
							tmpPt1, tmpPt2, tmpPt3);
					
					if (addDirectionalPoint) {
						// 制御点の代わりに曲線上の点を使う
						tmpPt2 = getTransitPointOfQuadCurve(tmpPt1, tmpPt2, tmpPt3);
					}
					
					// 開始点は追加済みの点と同じなので追加しない
					DrAcPointArray.addPoint(tmpPt2, newPoints);
					DrAcPointArray.addPoint(tmpPt3, newPoints);
				}
			}
		}
		
		return newPoints;
	}
    

	/*
	 * メソッド/ 円・楕円
	 */
	
	/**
	 * 単位円上の弧の１区間を２次ベジエ曲線として、変換を適用した制御点と終了点を点配列に追加する
	 */
	static void addArcSegmentOfAngleRange(
			PointArray pointArray,
			double startAngle,
			double extentAngle,
			Matrix transform)
	{
		// 制御点は区間の中間角度の方向で、両端の接線が交わる位置にある
		float r = (float)(1.0 / Math.cos(extentAngle / 2.0));
		// The control point sits on the mid-angle ray at distance 1/cos(extent/2), where the
		// tangents at both ends cross; for a 36° piece that is about 1.0515. Only control and end
		// are appended, so the caller must already have added the start.
		double midAngle = startAngle + extentAngle / 2.0;
		double endAngle = startAngle + extentAngle;
		
		float[] points = DrUtMathUtility.tempFloatArray();
		points[0] = (float)(r * Math.cos(midAngle));
		points[1] = (float)(r * Math.sin(midAngle));
		points[2] = (float)Math.cos(endAngle);
		points[3] = (float)Math.sin(endAngle);
		
		// 単位円から実際の座標系に変換する
		transform.mapPoints(points, 0, points, 0, 2);
		// Mapping after construction is valid because an affine map keeps a tangent-crossing
		// control point correct for the mapped arc, which is what lets the same code serve
		// ellipses.
		DrAcPointArray.addPoint(points[0], points[1], pointArray);
		DrAcPointArray.addPoint(points[2], points[3], pointArray);
	}
	
	
	/**
	 * 円を表す２次ベジエ曲線の点を点配列に追加する
	 */
	static public void addCirclePointsToArray(
			PointArray pointArray,
			PointF center,
			float radius)
	{
		addEllipsePointsToArray(pointArray, center, radius, radius);
	}
	
	
	/**
	 * 円弧を表す２次ベジエ曲線の点を点配列に追加する（角度はラジアン）
	 */
	static public void addCircleArcPointsToArrayInRadians(
			PointArray pointArray,
			PointF center,
			float radius,
			double startAngleInRadians,
			double endAngleInRadians,
			boolean clockwise)
	{
		// 単位円から実際の円への変換
		Matrix transform = new Matrix();
		transform.setScale(radius, radius);
		transform.postTranslate(center.x, center.y);
		
		// 回転方向に合わせて弧の角度を求める。同じ角度の場合は一周とする
		double extent = endAngleInRadians - startAngleInRadians;
		// The arc runs in the increasing-angle direction when clockwise is true: the extent ends
		// up in [0, 2π) then, and in (−2π, 0] otherwise, Java's % keeping the dividend's sign.
		// Example: 0 to −π/2 clockwise gives −π/2, then +2π = 3π/2.
		if (extent == 0) {
			if (clockwise) {
				extent = 2.0 * Math.PI;
			} else {
				extent = -2.0 * Math.PI;
			}
		} else {
			extent %= 2.0 * Math.PI;
			if (clockwise) {
				if (extent < 0) {
					extent += 2.0 * Math.PI;
				}
			} else if (extent > 0) {
				extent -= 2.0 * Math.PI;
			}
		}
		
		// 開始点を追加する
		double start = startAngleInRadians;
		// The start is computed directly from the circle rather than through the transform, and
		// appended before the segments.
		PointF startPoint = new PointF((float)Math.cos(start) * radius + center.x, (float)Math.sin(start) * radius + center.y);
		DrAcPointArray.addPoint(startPoint, pointArray);
		
		// 最大角度以内の区間に分割して追加する
		int division = (int)(Math.abs(extent) / MAX_ARC_DIVISION_ANGLE) + 1;
		// The division count ⌊|extent|/(π/5)⌋ + 1 keeps each piece strictly under π/5: an extent
		// of 3π/2 gives 7.5, so 8 pieces of 3π/16.
		extent /= division;
		for (int i = 0; i < division; i++) {
			addArcSegmentOfAngleRange(pointArray, start, extent, transform);
			start += extent;
		}
	}
	
	
	/**
	 * 円弧を表す２次ベジエ曲線の点を点配列に追加する（角度は度）
	 */
	static public void addCircleArcPointsToArrayInDegrees(
			PointArray pointArray,
			PointF center,
			float radius,
			double startAngleInDegrees,
			double endAngleInDegrees,
			boolean clockwise)
	{
		addCircleArcPointsToArrayInRadians(pointArray, center, radius,
				Math.toRadians(startAngleInDegrees), Math.toRadians(endAngleInDegrees), clockwise);
	}
	
	
	/**
	 * 楕円を表す２次ベジエ曲線の点を点配列に追加する
	 */
	static public void addEllipsePointsToArray(
			PointArray pointArray,
			PointF center,
			float radiusX,
			float radiusY)
	{
		// 単位円から実際の楕円への変換
		Matrix transform = new Matrix();
		// The full ellipse is MAX_ARC_DIVISION_COUNT pieces of π/5 (10 × 36° = 360°) starting at
		// angle 0, the point (center.x + radiusX, center.y), for 21 points in all; the last end
		// comes from cos and sin of the final angle, so it matches the start only up to rounding.
		transform.setScale(radiusX, radiusY);
		transform.postTranslate(center.x, center.y);
		
		// 角度0の点から開始する
		PointF startPoint = new PointF(1.0f * radiusX + center.x, 0.0f * radiusY + center.y);
		DrAcPointArray.addPoint(startPoint, pointArray);
		
		// 一周を最大角度の区間に分割して追加する
		float angle = (float) MAX_ARC_DIVISION_ANGLE;
		for (int i = 0; i < MAX_ARC_DIVISION_COUNT; i++) {
			addArcSegmentOfAngleRange(pointArray, i * angle, angle, transform);
		}
	}
	
	
	/**
	 * 楕円弧を表す２次ベジエ曲線の点を点配列に追加する（角度はラジアン）
	 */
	static public void addEllipseArcPointsToArrayInRadians(
			PointArray pointArray,
			PointF center,
			float radiusX,
			float radiusY,
			double startAngleInRadians,
			double endAngleInRadians,
			boolean clockwise)
	{
		// 単位円から実際の楕円への変換
		Matrix transform = new Matrix();
		transform.setScale(radiusX, radiusY);
		transform.postTranslate(center.x, center.y);
		
		// 中心から見た角度を、単位円上の角度に変換する
		float fullAngle = (float)(2.0 * Math.PI);
		// Angles are measured from the center to the point, so each is turned into the parametric
		// angle φ with tan φ = (radiusX/radiusY)·tan θ. Example: radiusX 2, radiusY 1, θ = 45°
		// gives φ = atan2(1.414, 0.707) ≈ 63.4°, and (2 cos φ, sin φ) ≈ (0.894, 0.894) lies on the
		// 45° ray.
		float start = (float)Math.atan2(radiusX * Math.sin(startAngleInRadians), radiusY * Math.cos(startAngleInRadians));
		// atan2 returns values in (−π, π], so the difference already lies within (−2π, 2π) and
		// needs no remainder step before the direction adjustment.
		float extent = (float)Math.atan2(radiusX * Math.sin(endAngleInRadians), radiusY * Math.cos(endAngleInRadians)) - start;
		
		// 回転方向に合わせて弧の角度を求める。同じ角度の場合は一周とする
		if (extent == 0) {
			if (clockwise) {
				extent = fullAngle;
			} else {
				extent = -fullAngle;
			}
		} else if (clockwise) {
			if (extent < 0) {
				extent += fullAngle;
			}
		} else if (extent > 0) {
			extent -= fullAngle;
		}
		
		// 開始点を追加する
		PointF startPoint = new PointF((float)Math.cos(start) * radiusX + center.x, (float)Math.sin(start) * radiusY + center.y);
		DrAcPointArray.addPoint(startPoint, pointArray);
		
		// 最大角度以内の区間に分割して追加する
		int division = (int)(Math.abs(extent) / MAX_ARC_DIVISION_ANGLE) + 1;
		extent /= division;
		for (int i = 0; i < division; i++) {
			addArcSegmentOfAngleRange(pointArray, start, extent, transform);
			start += extent;
		}
	}
	
	
	/**
	 * 楕円弧を表す２次ベジエ曲線の点を点配列に追加する（角度は度）
	 */
	static public void addEllipseArcPointsToArrayInDegrees(
			PointArray pointArray,
			PointF center,
			float radiusX,
			float radiusY,
			double startAngleInDegrees,
			double endAngleInDegrees,
			boolean clockwise)
	{
		addEllipseArcPointsToArrayInRadians(pointArray, center, radiusX, radiusY,
				Math.toRadians(startAngleInDegrees), Math.toRadians(endAngleInDegrees), clockwise);
	}
 	
 
	/*
	 * メソッド/ ジオメトリのベジエ線処理
	 */
	
	/**
	 * ベジエ点配列からパスと矩形の配列を生成する
	 */
	static public void constructPathFromBezierPoints(
			PointArray bezierPoints,
			Path bezierPath,
			Object bezierRects,
			boolean optimizeForAcuteAngle)
	{
		// 線の制御点を検査する
		if (bezierPoints == null ||
				! DrAcPointArray.checkPointArray(bezierPoints)) {
			DrUtLogger.error(0, null);
		} else {
			// 最小矩形配列を検査する
			if (bezierRects != null &&
					! DrAcRectArray.checkRectArray(bezierRects)) {
				DrUtLogger.error(1, null);
			} else {
				// 点を取得して、パスを構成する
				int count = DrAcPointArray.count(bezierPoints);
				// A valid array needs at least three points and an odd count, one start plus
				// control/end pairs; fewer than three points is ignored without logging, while an
				// even count is logged.
				if(3 <= count) {
					if(0 == (count-1) % 2) {
			            // ベジエ配列を処理する。
						DrUtPathUtility pathUtility = new DrUtPathUtility();
						
						// The temporary instance gets the path, rectangle array and option but no
						// point array, so the input array is only read, never appended to.
						pathUtility.setBezierPath(bezierPath);
						pathUtility.setPathRects(bezierRects);
						pathUtility.setOptimizeForAcuteAngle(optimizeForAcuteAngle);
						
						pathUtility.beginConstructionAtPoint(DrAcPointArray.pointAtIndex(0, bezierPoints));
						
						int  index = 1;
						PointF controlPoint;
						PointF endPoint;
						while(index < count) {
							controlPoint = DrAcPointArray.pointAtIndex(index++, bezierPoints);
							endPoint = DrAcPointArray.pointAtIndex(index++, bezierPoints);

							// addQuadCurveToPoint takes the end first and the control point
							// second, the reverse of the array order.
							pathUtility.addQuadCurveToPoint(endPoint, controlPoint);
						}
					} else {
						DrUtLogger.error(2, null);
					}
				}
			}
		}
	}
	

	/**
	 * ベジエ点配列から線の幅を考慮したバウンドを表す矩形の配列を生成する
	 */
	static public Object getPathRectsFromBezierPoints(PointArray bezierPoints, float shapeWidth)
	{
		// 矩形配列を作成して、点配列が正しいかどうかを検査し、矩形をそれぞれ追加する
		Object pathRects;
		
		if (! DrAcPointArray.checkPointArray(bezierPoints)) {
			DrUtLogger.error(0, null);
			pathRects = null;
		} else {
			// Fewer than three points yields this empty rectangle array; an even count is logged
			// and yields null instead.
			pathRects = DrAcRectArray.newRectArray();
			
			// 点を取得して、矩形を求める
			int count = DrAcPointArray.count(bezierPoints);
			if(3 <= count) {
				if(0 == count % 2) {
					DrUtLogger.error(1, null);
					pathRects = null;
				} else {
		            // ベジエ配列を処理する。
					PointF startPoint = DrAcPointArray.pointAtIndex(0, bezierPoints);
					int  index = 1;
					while(true) {
						// Every piece is bounded as a quadratic curve with the stroke width,
						// whatever addQuadCurveToPoint would classify it as; the odd count
						// guarantees each read finds a control/end pair.
						PointF controlPoint = DrAcPointArray.pointAtIndex(index++, bezierPoints);
						PointF endPoint = DrAcPointArray.pointAtIndex(index++, bezierPoints);
						
						// 曲線のバウンドを表す矩形を追加する
						DrAcRectArray.addRect(getQuadCurveBounds(startPoint, controlPoint, endPoint, shapeWidth), pathRects);
						
						// 全ての点を処理したら終了する
						if(index >= count) break;
						
						// 開始点を設定する
						startPoint = endPoint;
					}
				}
			}
		}
		
		return pathRects;
	}
	
	
	/*
	 * メソッド/ 内部
	 */
	
	/**
	 * ２次ベジエ曲線の１成分がとる値の範囲を算出する
	 */
	static private void rangeOfQuadratic(
			float fromVal,
			float crsVal,
			float toVal,
			float[] outRangeValues)
	{
		// 各点の大小関係を調べる
		int fcCSign = Float.compare(fromVal, crsVal);
		int crcTSign = Float.compare(crsVal, toVal);
		
		// A non-negative sign product means the control value lies between the ends or equals one
		// of them, so the component is monotone and the ends form the range; the sign sum picks
		// their order.
		if(fcCSign * crcTSign >= 0) {
			// 単調なので、端点が範囲になる
			if(fcCSign + crcTSign < 0) {
				outRangeValues[0] = fromVal;
				outRangeValues[1] = toVal;
			} else {
				outRangeValues[0] = toVal;
				outRangeValues[1] = fromVal;
			}
		} else {
			// 極値を持つので、極値と端点で範囲を求める
			double from = fromVal;
			double to = toVal;
			double twiceCrs = 2.0f * crsVal;
			
			// 極値を算出する
			double maxDiff = from + to + twiceCrs - (from - to) * (from - to) / (from + to - twiceCrs);
			// maxDiff ends up as (from·to − crs²)/(from − 2·crs + to), the component's extreme
			// value. Example: 0, 10, 0 gives −100/−20 = 5, so with both ends at 0 the range is [0,
			// 5].
			maxDiff = maxDiff / 4;
			
			// 極値と端点を比較する
			if(fcCSign == -1) {
				// fcCSign = −1 here means the control value exceeds both ends, so the extreme is a
				// maximum and the smaller end is the minimum; otherwise the extreme is a minimum
				// and the larger end the maximum.
				outRangeValues[0] = fromVal < toVal ? fromVal : toVal;
				outRangeValues[1] = (float)maxDiff;
			} else {
				outRangeValues[0] = (float)maxDiff;
				outRangeValues[1] = fromVal > toVal ? fromVal : toVal;
			}
		}
	}
	
	
	/**
	 * 制御点の代わりとなる曲線上の頂点を求める。頂点が範囲外の場合は中点とする
	 */
	static private PointF getTransitPointOfQuadCurve(PointF startPoint, PointF controlPoint, PointF endPoint) {
		float t = getApexParameterOfQuadCurve(startPoint, controlPoint, endPoint);
		// Values of exactly 0 or 1 also fall back to 0.5, as does any parameter outside (0,1).
		if(t <= 0 || 1 <= t) {
			t = 0.5f;
		}
		
		return getPointOnQuadCurve(startPoint, controlPoint, endPoint, t);
	}
	
	
	/**
	 * 負値の場合は1、それ以外は0を返す
	 */
	static private int signbit(float value) {
		// −0.0f is not less than 0, so it yields 0 here; a y of zero of either sign counts as the
		// non-negative side.
		return value < 0 ? 1 : 0;
	}
}
