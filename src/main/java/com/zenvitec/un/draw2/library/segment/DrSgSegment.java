/*
 * Models one piece of a drawn outline (a straight line, a quadratic curve, or an elliptical run of
 * quadratic pieces) and can store its state in an IModel as properties. A segment is built from a
 * model, or configured by one of the set methods; each setter rewrites the point array, the start
 * and end points and their validity flags, then recomputes the bounds and writes the type and
 * points back to the model. Segments are chained backwards through m_prevSegment. A segment
 * without its own start point draws from the pen position and measures from the previous segment's
 * end point. When no start point can be found up the chain, the "latest start point" setters mark
 * the segment pending, and setPrevSegment finishes the setup once a link supplies one. addToPath,
 * distanceToPoint, distanceToSegment and getBoundsWithTransform all read the same point layouts,
 * so a change to a layout must be made in every one of them.
 */
package com.zenvitec.un.draw2.library.segment;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.share.Path;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;

import java.util.Locale;

/**
 * セグメントクラス。セグメントはモデルを持ち、線や曲線を構成する部品である。
 */
public class DrSgSegment
{
	// ##########################################################################
	// 定数・派生型・メンバ変数
	// ##########################################################################
	// モデルのプロパティ名一覧
	/** セグメントのモデル名 */
	private static final String MODEL_TYPE = "S";
	/** セグメント種別のプロパティ名 */
	private static final String MODEL_PROPERTY_TYPE = "T";
	/** 座標配列のプロパティ名 */
	private static final String MODEL_PROPERTY_POINTS = "P";
	/** 表示／非表示指定のプロパティ名 */
	private static final String MODEL_PROPERTY_IS_VISIBLE = "V";
	/** バウンディング対象指定のプロパティ名 */
	private static final String MODEL_PROPERTY_IS_BOUNDABLE = "B";
	
	// セグメントの属性
	/** 開始点 */
	private final PointF m_startPoint;
	/** 終了点 */
	private final PointF m_endPoint;
	/** 存在範囲 */
	private final RectEx m_bounds;
	/** 座標配列 */
	private PointArray m_points;
	/** 前セグメント */
	private DrSgSegment m_prevSegment;
	/** モデル */
	private IModel m_model;
	/** セグメント種別 */
	private DrSgSegmentType m_type;
	/** 開始点有効 */
	private boolean m_hasStartPoint;
	/** 終了点有効 */
	private boolean m_hasEndPoint;
	/** 表示・非表示 */
	private boolean m_isVisible;
	/** バウンディング対象 */
	private boolean m_isBoundable;
	/** 設定処理の保留フラグ */
	private boolean m_delayingSettings;
	
	/**
	 * セグメント種別を表す列挙型
	 */
	public enum DrSgSegmentType
	{
		/** 不定値 */
		NONE,
		/** 直線 */
		LINE,
		/** 曲線 */
		CURVE,
		/** 楕円 */
		ELLIPSE
	}

	// ##########################################################################
	// コンストラクタ、デストラクタ、初期化メソッド、終了メソッド
	// ##########################################################################
	/**
	 * 指定のモデルを設定するセグメントを生成する。<br>
	 * モデルから属性を取得してセグメントを再設定する事も出来る。<br>
	 * @param model セグメントが持つモデル
	 */
	public DrSgSegment(final IModel model)
	{
		// The segment starts from an empty state: no points, type NONE, both end points invalid,
		// null bounds, visible and boundable. Values read from the model then override this.
		m_points = null;
		m_prevSegment = null;
		m_model = model;
		m_type = DrSgSegmentType.NONE;
		m_startPoint = new PointF();
		m_endPoint = new PointF();
		// A point of (Float.MAX_VALUE, Float.MAX_VALUE) is the placeholder used whenever the
		// matching has-flag is false, and startPoint()/endPoint() return it as is.
		m_startPoint.set(Float.MAX_VALUE, Float.MAX_VALUE);
		m_endPoint.set(m_startPoint);
		m_hasStartPoint = false;
		m_hasEndPoint = false;
		m_bounds = new RectEx();
		m_bounds.set(IOSUtil.CGRectNull);
		m_isVisible = true;
		m_isBoundable = true;
		m_delayingSettings = false;
		
		// Missing properties fall back to the getters' defaults: type NONE, visible and boundable
		// true.
		if (m_model != null)
		{
			m_type = DrSgSegment.getTypeFromModel(m_model);
			m_points = DrSgSegment.getPointsFromModel(m_model);
			m_isVisible = DrSgSegment.getIsVisibleFromModel(m_model);
			m_isBoundable = DrSgSegment.getIsBoundableFromModel(m_model);
		}
		// With no model, or no stored points, an empty array is created, so later count and remove
		// calls always have an array to work on.
		if (m_points == null)
		{
			m_points = DrAcPointArray.newPointArray();
		}
		
		// The stored point count must match the type's layout. A line is [end] or [start, end]; a
		// curve is [control, end] or [start, control, end]. Any other count is logged and the
		// segment is reset to NONE. The model itself is not rewritten here.
		switch (m_type)
		{
		case LINE:
			switch (DrAcPointArray.count(m_points))
			{
			case 1:	// 終点のみ（始点未確定）
				m_startPoint.set(Float.MAX_VALUE, Float.MAX_VALUE);
				m_endPoint.set(DrAcPointArray.pointAtIndex(0, m_points));
				m_hasStartPoint = false;
				m_hasEndPoint = true;
				break;
			
			case 2:	// 始点と終点
				m_startPoint.set(DrAcPointArray.pointAtIndex(0, m_points));
				m_endPoint.set(DrAcPointArray.pointAtIndex(1, m_points));
				m_hasStartPoint = true;
				m_hasEndPoint = true;
				break;
				
			default:
				DrUtLogger.error(0, null);
				this.resetProperties();
				break;
			}
			break;
			
		case CURVE:
			switch (DrAcPointArray.count(m_points))
			{
			case 2:	// 制御点と終点のみ（始点未確定）
				m_startPoint.set(Float.MAX_VALUE, Float.MAX_VALUE);
				m_endPoint.set(DrAcPointArray.pointAtIndex(1, m_points));
				m_hasStartPoint = false;
				m_hasEndPoint = true;
				break;
				
			case 3:	// 始点・制御点・終点
				m_startPoint.set(DrAcPointArray.pointAtIndex(0, m_points));
				m_endPoint.set(DrAcPointArray.pointAtIndex(2, m_points));
				m_hasStartPoint = true;
				m_hasEndPoint = true;
				break;
				
			default:
				DrUtLogger.error(1, null);
				this.resetProperties();
				break;
			}
			break;
			
		case ELLIPSE:
			// An ellipse is stored as a start point followed by (control, end) pairs, so the count
			// must be odd. For example, 5 points give the start plus two quadratic pieces, and the
			// last point is the end.
			if (DrAcPointArray.count(m_points) % 2 == 1)
			{
				m_startPoint.set(DrAcPointArray.pointAtIndex(0, m_points));
				m_endPoint.set(DrAcPointArray.lastPoint(m_points));
				m_hasStartPoint = true;
				m_hasEndPoint = true;
			}
			else
			{
				DrUtLogger.error(2, null);
				this.resetProperties();
			}
			break;
			
		// A NONE segment keeps whatever points were loaded, but both flags stay false, so it draws
		// nothing, measures as Float.MAX_VALUE and has null bounds.
		default:
			break;
		}
		// Bounds are computed only after the type and flags are final, because
		// getBoundsWithTransform reads them.
		this.updateBounds();
	}

	// ##########################################################################
	// ゲッター、セッター
	// ##########################################################################
	/**
	 * セグメントのモデルを取得する。
	 * @return モデル
	 */
	public IModel model()
	{
		return m_model;
	}
	/**
	 * セグメント種別を取得する。
	 * @return セグメント種別
	 */
	public DrSgSegmentType type()
	{
		return m_type;
	}
	/**
	 * 開始点を取得する。
	 * @return 曲線の始点(hasStartPoint=NOのときは、(FLT_MAX, FLT_MAX)）
	 */
	public PointF startPoint()
	{
		// Returns the field object itself, so changing the returned point changes this segment's
		// start point without touching the model or the bounds.
		return m_startPoint;
	}
	/**
	 * 終了点を取得する。
	 * @return 曲線の終点（hasEndPoint=NOのときは (FLT_MAX, FLT_MAX)）
	 */
	public PointF endPoint()
	{
		// Returns the field object itself. While a curve is pending, this holds the stored control
		// point rather than an end point.
		return m_endPoint;
	}
	/**
	 * 開始点有効を取得する。
	 * @return 開始点が有効
	 */
	public boolean hasStartPoint()
	{
		return m_hasStartPoint;
	}
	/**
	 * 終了点有効を取得する。
	 * @return 終了点が有効
	 */
	public boolean hasEndPoint()
	{
		return m_hasEndPoint;
	}
	/**
	 * 存在範囲を取得する。<br>
	 * 範囲が無い場合は IOSUtil.CGRectNull となる。<br>
	 * @return セグメントの存在範囲
	 */
	public RectEx bounds()
	{
		// The same RectEx instance is returned each time, and updateBounds refills it in place, so
		// a held reference sees later updates.
		return m_bounds;
	}

	/**
	 * 一つ前のセグメントを取得する。
	 * @return 一つ前のセグメント
	 */
	public DrSgSegment prevSegment()
	{
		return m_prevSegment;
	}
	/**
	 * 一つ前のセグメントを設定する。<br>
	 * 設定処理が保留されていれば、一つ前のセグメントから始点を取得して設定処理を行う。
	 * @param prevSegment セグメント
	 */
	public void setPrevSegment(final DrSgSegment prevSegment)
	{
		// Linking first and resolving second matters, because the pending setup searches for its
		// start point starting from the newly set previous segment.
		m_prevSegment = prevSegment;
		if (m_delayingSettings)
		{
			final PointF startPoint = new PointF();
			// If no segment up the chain has a start point, the segment stays pending and the
			// method returns without touching the bounds.
			if (!DrSgSegment.checkNearestStartPointFromSegment(m_prevSegment, startPoint))
			{
				DrUtLogger.error(0, null);
				return;
			}
			switch (m_type)
			{
			case LINE:
				this.setLine(startPoint);
				break;
				
			case CURVE:
				// A pending curve stored its control point in m_endPoint. That value is passed as
				// the control point, and the found start point becomes the curve's end.
				this.setCurve(m_endPoint, startPoint);
				break;
				
			default:
				DrUtLogger.error(1, null);
				return;
			}
			m_delayingSettings = false;
		}
		// A segment without its own start point takes its bounds from the previous segment's end
		// point, so the bounds are recomputed whenever the link changes.
		if (!m_hasStartPoint)
		{
			this.updateBounds();
		}
	}

	// ##########################################################################
	// パブリック・メソッド
	// ##########################################################################
	// ==========================================================================
	// セグメント種別毎の設定処理
	// ==========================================================================
	// ## セグメント種別：直線
	/**
	 * セグメントを設定する。
	 * @param startPoint 始点
	 * @param endPoint 終点
	 */
	public void setLine(final PointF startPoint, final PointF endPoint)
	{
		// Writes the two-point line layout [start, end], marks both points valid, refreshes the
		// bounds and persists the type and points. The final reset of m_delayingSettings cancels
		// any pending setup.
		m_type = DrSgSegmentType.LINE;
		if (DrAcPointArray.count(m_points) > 0)
		{
			DrAcPointArray.removeAllPoints(m_points);
		}
		DrAcPointArray.addPoint(startPoint, m_points);
		DrAcPointArray.addPoint(endPoint, m_points);
		m_startPoint.set(startPoint);
		m_endPoint.set(endPoint);
		m_hasStartPoint = true;
		m_hasEndPoint = true;
		this.updateBounds();
		if (m_model != null)
		{
			DrSgSegment.saveTypeToModel(m_model, m_type);
			DrSgSegment.savePointsToModel(m_model, m_points);
		}
		m_delayingSettings = false;
	}
	/**
	 * セグメントを設定する。<br>
	 * 始点は未確定のままとする。<br>
	 * @param endPoint 終点
	 */
	public void setLine(final PointF endPoint)
	{
		// Writes the one-point layout [end] and sets the start to the invalid placeholder.
		// addToPath then draws from the path's current position, and the measuring methods use the
		// previous segment's end point.
		m_type = DrSgSegmentType.LINE;
		if (DrAcPointArray.count(m_points) > 0)
		{
			DrAcPointArray.removeAllPoints(m_points);
		}
		DrAcPointArray.addPoint(endPoint, m_points);
		m_startPoint.set(Float.MAX_VALUE, Float.MAX_VALUE);
		m_endPoint.set(endPoint);
		m_hasStartPoint = false;
		m_hasEndPoint = true;
		this.updateBounds();
		if (m_model != null)
		{
			DrSgSegment.saveTypeToModel(m_model, m_type);
			DrSgSegment.savePointsToModel(m_model, m_points);
		}
		m_delayingSettings = false;
	}
	/**
	 * 前のセグメントから遡った直近の始点を終点とする直線を設定する。<br>
	 * 始点が見つからない場合は設定処理を保留する。<br>
	 */
	public void setLineToLatestStartPoint()
	{
		// Example: with chain A (has start) ← B (no start) ← this, the search looks at B, finds no
		// start, moves to A, and this line ends at A's start point.
		final PointF startPoint = new PointF();
		if (DrSgSegment.checkNearestStartPointFromSegment(m_prevSegment, startPoint))
		{
			this.setLine(startPoint);
		}
		else
		{
			// (^-^) 保留して次のイベントを待つ
			m_delayingSettings = true;
			// The pending branch leaves the points, flags and model unchanged. Only the type is
			// recorded, so setPrevSegment and copyToSegment know which setter to finish with.
			m_type = DrSgSegmentType.LINE;
		}
	}
	
	// ## セグメント種別：ベジェ曲線
	/**
	 * セグメントを設定する。
	 * @param startPoint 始点
	 * @param controlPoint 制御点
	 * @param endPoint 終点
	 */
	public void setCurve(final PointF startPoint, final PointF controlPoint, final PointF endPoint)
	{
		// Writes the three-point curve layout [start, control, end]. addToPath, the distance
		// methods and the bounds read the control point at index 1.
		m_type = DrSgSegmentType.CURVE;
		if (DrAcPointArray.count(m_points) > 0)
		{
			DrAcPointArray.removeAllPoints(m_points);
		}
		DrAcPointArray.addPoint(startPoint, m_points);
		DrAcPointArray.addPoint(controlPoint, m_points);
		DrAcPointArray.addPoint(endPoint, m_points);
		m_startPoint.set(startPoint);
		m_endPoint.set(endPoint);
		m_hasStartPoint = true;
		m_hasEndPoint = true;
		this.updateBounds();
		if (m_model != null)
		{
			DrSgSegment.saveTypeToModel(m_model, m_type);
			DrSgSegment.savePointsToModel(m_model, m_points);
		}
		m_delayingSettings = false;
	}
	/**
	 * セグメントを設定する。<br>
	 * 始点は未確定のままとする。<br>
	 * @param controlPoint 制御点
	 * @param endPoint 終点
	 */
	public void setCurve(final PointF controlPoint, final PointF endPoint)
	{
		// Writes the two-point curve layout [control, end]. The readers take the control point
		// from index 0, and the start from the pen or the previous segment.
		m_type = DrSgSegmentType.CURVE;
		if (DrAcPointArray.count(m_points) > 0)
		{
			DrAcPointArray.removeAllPoints(m_points);
		}
		DrAcPointArray.addPoint(controlPoint, m_points);
		DrAcPointArray.addPoint(endPoint, m_points);
		m_startPoint.set(Float.MAX_VALUE, Float.MAX_VALUE);
		m_endPoint.set(endPoint);
		m_hasStartPoint = false;
		m_hasEndPoint = true;
		this.updateBounds();
		if (m_model != null)
		{
			DrSgSegment.saveTypeToModel(m_model, m_type);
			DrSgSegment.savePointsToModel(m_model, m_points);
		}
		m_delayingSettings = false;
	}
	/**
	 * 前のセグメントから遡った直近の始点を終点とする曲線を設定する。<br>
	 * 始点が見つからない場合は制御点を保持して設定処理を保留する。<br>
	 * @param controlPoint 制御点
	 */
	public void setCurveToLatestStartPointWithControlPoint(final PointF controlPoint)
	{
		final PointF startPoint = new PointF();
		if (DrSgSegment.checkNearestStartPointFromSegment(m_prevSegment, startPoint))
		{
			this.setCurve(controlPoint, startPoint);
		}
		else
		{
			// (^-^) 保留して次のイベントを待つ
			m_delayingSettings = true;
			m_type = DrSgSegmentType.CURVE;
			// Until a start point is known, the control point is kept in m_endPoint.
			// setPrevSegment and copyToSegment read it back from there.
			m_endPoint.set(controlPoint);
		}
	}
	
	// ## セグメント種別：楕円
	/**
	 * セグメントを設定する。
	 * @param centerPoint 中心点
	 * @param radius 半径
	 */
	public void setCircle(final PointF centerPoint, final float radius)
	{
		// A zero radius is logged and leaves the segment completely unchanged. Only exactly 0.0 is
		// rejected here.
		if (radius == 0.0F)
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			m_type = DrSgSegmentType.ELLIPSE;
			if (DrAcPointArray.count(m_points) > 0)
			{
				DrAcPointArray.removeAllPoints(m_points);
			}
			// DrUtPathUtility fills the array, and the result must have the odd ellipse layout for
			// the drawing and measuring loops to stay in range.
			DrUtPathUtility.addCirclePointsToArray (m_points, centerPoint, radius);
			// An even count, including zero, resets the segment to NONE. Nothing is written to the
			// model on this path, so the model keeps its earlier type and points.
			if (DrAcPointArray.count(m_points) % 2 != 1)
			{
				DrUtLogger.error(1, null);
				this.resetProperties();
			}
			else
			{
				m_startPoint.set(DrAcPointArray.pointAtIndex(0, m_points));
				m_endPoint.set(DrAcPointArray.lastPoint(m_points));
				m_hasStartPoint = true;
				m_hasEndPoint = true;
				this.updateBounds();
				if (m_model != null)
				{
					DrSgSegment.saveTypeToModel(m_model, m_type);
					DrSgSegment.savePointsToModel(m_model, m_points);
				}
				m_delayingSettings = false;
			}
		}
	}
	
	/**
	 * セグメントを設定する。<br>
	 * @param centerPoint 中心点
	 * @param radius 半径
	 * @param startAngleInDegrees 開始角度（デグレ）
	 * @param endAngleInDegrees 終了角度（デグレ）
	 * @param clockwise 時計回り
	 */
	public void setCircleArcInDegrees(final PointF centerPoint, final float radius, final float startAngleInDegrees, final float endAngleInDegrees, final boolean clockwise)
	{
		if (radius == 0.0F)
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			m_type = DrSgSegmentType.ELLIPSE;
			if (DrAcPointArray.count(m_points) > 0)
			{
				DrAcPointArray.removeAllPoints(m_points);
			}
			// Both angles pass through DrUtMathUtility.adjustDegree before the arc points are
			// generated.
			DrUtPathUtility.addCircleArcPointsToArrayInDegrees(
			m_points, centerPoint, radius,
			DrUtMathUtility.adjustDegree(startAngleInDegrees),
			DrUtMathUtility.adjustDegree(endAngleInDegrees),
			clockwise);
			if (DrAcPointArray.count(m_points) % 2 != 1)
			{
				DrUtLogger.error(1, null);
				this.resetProperties();
			}
			else
			{
				m_startPoint.set(DrAcPointArray.pointAtIndex(0, m_points));
				m_endPoint.set(DrAcPointArray.lastPoint(m_points));
				m_hasStartPoint = true;
				m_hasEndPoint = true;
				this.updateBounds();
				if (m_model != null)
				{
					DrSgSegment.saveTypeToModel(m_model, m_type);
					DrSgSegment.savePointsToModel(m_model, m_points);
				}
				m_delayingSettings = false;
			}
		}
	}
	/**
	 * セグメントを設定する。<br>
	 * @param centerPoint 中心点
	 * @param radius 半径
	 * @param startAngleInRadians 開始角度（ラジアン）
	 * @param endAngleInRadians 終了角度（ラジアン）
	 * @param clockwise 時計回り
	 */
	public void setCircleArcInRadians(final PointF centerPoint, final float radius, final float startAngleInRadians, final float endAngleInRadians, final boolean clockwise)
	{
		// Converts the angles to degrees and delegates, so the zero-radius and odd-count checks of
		// the degree version apply.
		this.setCircleArcInDegrees(
		centerPoint,radius,
		DrUtMathUtility.degreeFromRadian(startAngleInRadians),
		DrUtMathUtility.degreeFromRadian(endAngleInRadians),
		clockwise);
	}
	
	/**
	 * セグメントを設定する。半径に１つでも 0 があればエラーとする。<br>
	 * @param centerPoint 中心点
	 * @param radiusX 半径X
	 * @param radiusY 半径Y
	 */
	public void setEllipse(final PointF centerPoint, final float radiusX, final float radiusY)
	{
		// Either radius being exactly zero is logged and leaves the segment unchanged. Equal radii
		// are handled as a circle.
		if (radiusX == 0.0F || radiusY == 0.0F)
		{
			DrUtLogger.error(0, null);
		}
		else if (radiusX == radiusY)
		{
			// (^-^) 半径が同じなら、Circleのセグメントを形成する
			this.setCircle(centerPoint, radiusX);
		}
		else
		{
			m_type = DrSgSegmentType.ELLIPSE;
			if (DrAcPointArray.count(m_points) > 0)
			{
				DrAcPointArray.removeAllPoints(m_points);
			}
			// Same layout and odd-count rule as setCircle, but the points come from the two-radius
			// generator.
			DrUtPathUtility.addEllipsePointsToArray (m_points, centerPoint, radiusX, radiusY);
			if (DrAcPointArray.count(m_points) % 2 != 1)
			{
				DrUtLogger.error(1, null);
				this.resetProperties();
			}
			else
			{
				m_startPoint.set(DrAcPointArray.pointAtIndex(0, m_points));
				m_endPoint.set(DrAcPointArray.lastPoint(m_points));
				m_hasStartPoint = true;
				m_hasEndPoint = true;
				this.updateBounds();
				if (m_model != null)
				{
					DrSgSegment.saveTypeToModel(m_model, m_type);
					DrSgSegment.savePointsToModel(m_model, m_points);
				}
				m_delayingSettings = false;
			}
		}
	}
	
	/**
	 * セグメントを設定する。<br>
	 * @param centerPoint 中心点
	 * @param radiusX 半径X
	 * @param radiusY 半径Y
	 * @param startAngleInDegrees 開始角度（デグレ）
	 * @param endAngleInDegrees 終了角度（デグレ）
	 * @param clockwise 時計回り
	 */
	public void setEllipseArcInDegrees(final PointF centerPoint, final float radiusX, final float radiusY, final float startAngleInDegrees, final float endAngleInDegrees, final boolean clockwise)
	{
		if (radiusX == 0.0F || radiusY == 0.0F)
		{
			DrUtLogger.error(0, null);
		}
		else if (radiusX == radiusY)
		{
			// (^-^) 半径が同じなら、Circleのセグメントを形成する
			this.setCircleArcInDegrees(centerPoint, radiusX, startAngleInDegrees, endAngleInDegrees, clockwise);
		}
		else
		{
			m_type = DrSgSegmentType.ELLIPSE;
			if (DrAcPointArray.count(m_points) > 0)
			{
				DrAcPointArray.removeAllPoints(m_points);
			}
			// Angles are normalised with adjustDegree before generation, just as in the circle arc
			// version.
			DrUtPathUtility.addEllipseArcPointsToArrayInDegrees(
			m_points, centerPoint, radiusX, radiusY,
			DrUtMathUtility.adjustDegree(startAngleInDegrees),
			DrUtMathUtility.adjustDegree(endAngleInDegrees),
			clockwise);
			if (DrAcPointArray.count(m_points) % 2 != 1)
			{
				DrUtLogger.error(1, null);
				this.resetProperties();
			}
			else
			{
				m_startPoint.set(DrAcPointArray.pointAtIndex(0, m_points));
				m_endPoint.set(DrAcPointArray.lastPoint(m_points));
				m_hasStartPoint = true;
				m_hasEndPoint = true;
				this.updateBounds();
				if (m_model != null)
				{
					DrSgSegment.saveTypeToModel(m_model, m_type);
					DrSgSegment.savePointsToModel(m_model, m_points);
				}
				m_delayingSettings = false;
			}
		}
	}
	/**
	 * セグメントを設定する。<br>
	 * @param centerPoint 中心点
	 * @param radiusX 半径X
	 * @param radiusY 半径Y
	 * @param startAngleInRadians 開始角度（ラジアン）
	 * @param endAngleInRadians 終了角度（ラジアン）
	 * @param clockwise 時計回り
	 */
	public void setEllipseArcInRadians(final PointF centerPoint, final float radiusX, final float radiusY, final float startAngleInRadians, final float endAngleInRadians, final boolean clockwise)
	{
		// Radians are converted to degrees before delegating, so equal radii still route to the
		// circle arc.
		this.setEllipseArcInDegrees(
		centerPoint, radiusX, radiusY,
		DrUtMathUtility.degreeFromRadian(startAngleInRadians),
		DrUtMathUtility.degreeFromRadian(endAngleInRadians),
		clockwise);
	}
	
	/**
	 * セグメントのフォーマットをベクターに組み込む。
	 * @param path ベクター
	 * @param currentPoint 現在のペン位置へのポインタ
	 */
	public void addToPath(final Path path, final PointF currentPoint)
	{
		// Uses the identity transform, so every point is added exactly as stored.
		this.addToPath(path, IOSUtil.CGAffineTransformIdentity, currentPoint);
	}
	/**
	 * セグメントのフォーマットをベクターに組み込む。
	 * @param path ベクター
	 * @param transform アフィン変換マトリックス
	 * @param currentPoint 現在のペン位置へのポインタ
	 */
	public void addToPath(final Path path, final Matrix transform, final PointF currentPoint)
	{
		// An invisible segment adds nothing to the path and leaves currentPoint unchanged, so the
		// next segment compares against the pen position from before this one.
		if (!m_isVisible)
		{
			return;
		}
		if (path == null)
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			PointF startPoint;
			PointF endPoint;
			PointF controlPoint;
			
			// The transform is skipped entirely for the identity, so the stored PointF objects are
			// used directly in that case.
			boolean needsTransform = false;
			if (!IOSUtil.CGAffineTransformIsIdentity(transform))
			{
				needsTransform = true;
			}
			switch (m_type)
			{
			// A line whose start is valid but whose end is not adds nothing.
			case LINE:
				if (m_hasStartPoint)
				{
					if (m_hasEndPoint)
					{
						if (needsTransform)
						{
							startPoint = IOSUtil.CGPointApplyAffineTransform(m_startPoint, transform);
						}
						else
						{
							startPoint = m_startPoint;
						}
						// パスが空、または現在位置が有効で始点と異なる場合に始点へ移動する
						if (path.resolve().isEmpty() || (!IOSUtil.isnan(currentPoint.x) && !IOSUtil.isnan(currentPoint.y) && !DrUtMathUtility.checkEquality (currentPoint, startPoint, 5)))
						{
							// When currentPoint has a NaN coordinate and the path is not empty, no
							// moveTo is issued, and the line joins from wherever the path
							// currently ends.
							path.moveTo (startPoint.x, startPoint.y);
						}
						if (needsTransform)
						{
							endPoint = IOSUtil.CGPointApplyAffineTransform(m_endPoint, transform);
						}
						else
						{
							endPoint = m_endPoint;
						}
						path.lineTo(endPoint.x, endPoint.y);
						// currentPoint is set to the transformed end point, so the next segment
						// compares its own transformed start point in the same coordinates.
						currentPoint.set(endPoint);
					}
				}
				else if (m_hasEndPoint)
				{
					// Without a start point, only lineTo is added, so the line runs from the
					// path's current position, normally the previous segment's end.
					if (needsTransform)
					{
						endPoint = IOSUtil.CGPointApplyAffineTransform(m_endPoint, transform);
					}
					else
					{
						endPoint = m_endPoint;
					}
					path.lineTo(endPoint.x, endPoint.y);
					currentPoint.set(endPoint);
				}
				break;
				
			case CURVE:
				if (m_hasStartPoint)
				{
					if (m_hasEndPoint)
					{
						if (needsTransform)
						{
							startPoint = IOSUtil.CGPointApplyAffineTransform(m_startPoint, transform);
						}
						else
						{
							startPoint = m_startPoint;
						}
						if (path.resolve().isEmpty() || (!IOSUtil.isnan(currentPoint.x) && !IOSUtil.isnan(currentPoint.y) && !DrUtMathUtility.checkEquality (currentPoint, startPoint, 5)))
						{
							path.moveTo (startPoint.x, startPoint.y);//曲線開始点へ移動
						}
						endPoint = m_endPoint;
						// In the three-point layout the control point sits at index 1.
						controlPoint = DrAcPointArray.pointAtIndex(1, m_points);
						if (needsTransform)
						{
							endPoint = IOSUtil.CGPointApplyAffineTransform(endPoint, transform);
							controlPoint = IOSUtil.CGPointApplyAffineTransform(controlPoint, transform);
						}
						path.quadTo(controlPoint.x, controlPoint.y, endPoint.x, endPoint.y);
						currentPoint.set(endPoint);
					}
				}
				else if (m_hasEndPoint)
				{
					endPoint = m_endPoint;
					// In the two-point layout the control point sits at index 0.
					controlPoint = DrAcPointArray.pointAtIndex(0, m_points);
					if (needsTransform)
					{
						endPoint = IOSUtil.CGPointApplyAffineTransform(endPoint, transform);
						controlPoint = IOSUtil.CGPointApplyAffineTransform(controlPoint, transform);
					}
					path.quadTo(controlPoint.x, controlPoint.y, endPoint.x, endPoint.y);
					currentPoint.set(endPoint);
				}
				break;
				
			case ELLIPSE:
				// An ellipse always has both points valid after a successful setter, so it checks
				// no flags before the moveTo test.
				if (needsTransform)
				{
					startPoint = IOSUtil.CGPointApplyAffineTransform(m_startPoint, transform);
				}
				else
				{
					startPoint = m_startPoint;
				}
				if (path.resolve().isEmpty() || (!IOSUtil.isnan(currentPoint.x) && !IOSUtil.isnan(currentPoint.y) && !DrUtMathUtility.checkEquality (currentPoint, startPoint, 5)))
				{
					path.moveTo (startPoint.x, startPoint.y);
				}
				// endPoint starts as the start point, so an ellipse with no pairs leaves the pen
				// at its start point.
				endPoint = startPoint;
				// 制御点と終点の組を順に2次曲線として追加する
				for (int index = 1; index < DrAcPointArray.count(m_points); )
				{
					// The index advances twice per pass. The odd count guarantees that index+1
					// stays in range; with 5 points, the passes read (1,2) and (3,4), and index 5
					// ends the loop.
					controlPoint = DrAcPointArray.pointAtIndex(index++, m_points);
					endPoint = DrAcPointArray.pointAtIndex(index++, m_points);
					if (needsTransform)
					{
						controlPoint = IOSUtil.CGPointApplyAffineTransform(controlPoint, transform);
						endPoint = IOSUtil.CGPointApplyAffineTransform(endPoint, transform);
					}
					path.quadTo(controlPoint.x, controlPoint.y, endPoint.x, endPoint.y);
				}
				currentPoint.set(endPoint);
				break;
				
				
			default:
				break;
			}
		}
	}
	
	/**
	 * Applies the transform to the stored points, and to the start and end points only while they
	 * are valid, so the invalid placeholder is never transformed. Does nothing for the identity.
	 * Only the points are written back to the model, since the type is unchanged.
	 */
	public void applyTransform(final Matrix transform)
	{
		if (!IOSUtil.CGAffineTransformIsIdentity(transform))
		{
			if (DrAcPointArray.count(m_points) > 0)
			{
				DrAcPointArray.applyTransform(transform, m_points);
			}
			if (m_hasStartPoint)
			{
				m_startPoint.set(IOSUtil.CGPointApplyAffineTransform(m_startPoint, transform));
			}
			if (m_hasEndPoint)
			{
				m_endPoint.set(IOSUtil.CGPointApplyAffineTransform(m_endPoint, transform));
			}
			this.updateBounds();
			if (m_model != null)
			{
				DrSgSegment.savePointsToModel(m_model, m_points);
			}
		}
	}
	
	/**
	 * 指定のセグメントに自身の状態をコピーする。<br>
	 * @param segment コピー先のセグメント
	 */
	public void copyToSegment(final DrSgSegment segment)
	{
		// A null target is logged and ignored.
		if (segment == null)
		{
			DrUtLogger.error(0, null);
			return;
		}
		if (m_delayingSettings)
		{
			// For a pending source, the target is reset and the same pending setter is replayed.
			// The target resolves its start point through its own m_prevSegment, not through this
			// segment's chain.
			segment.resetProperties();
			switch (m_type)
			{
			case LINE:
				segment.setLineToLatestStartPoint();
				break;
				
			case CURVE:
				// (^-^) 保留中の曲線では m_endPoint に制御点が入っている
				segment.setCurveToLatestStartPointWithControlPoint(m_endPoint);
				break;
				
			default:
				DrUtLogger.error(1, null);
				break;
			}
		}
		else
		{
			// Each model-backed field is compared first, and only the properties that differ are
			// written to the target's model at the end.
			boolean updateType = false;
			if (segment.m_type != m_type)
			{
				segment.m_type = m_type;
				updateType = true;
			}
			boolean updatePoints = false;
			if (!DrUtMathUtility.checkEquality(segment.m_points, m_points))
			{
				// The target's array is replaced, not refilled, and only when the point lists
				// differ.
				segment.m_points = DrAcPointArray.newPointArrayWithArray(m_points);
				updatePoints = true;
			}
			// The start and end points and flags have no model property of their own, so they are
			// always copied.
			segment.m_startPoint.set(m_startPoint);
			segment.m_endPoint.set(m_endPoint);
			segment.m_hasStartPoint = m_hasStartPoint;
			segment.m_hasEndPoint = m_hasEndPoint;
			boolean updateIsVisible = false;
			if (segment.m_isVisible != m_isVisible)
			{
				segment.m_isVisible = m_isVisible;
				updateIsVisible = true;
			}
			boolean updateIsBoundable = false;
			if (segment.m_isBoundable != m_isBoundable)
			{
				segment.m_isBoundable = m_isBoundable;
				updateIsBoundable = true;
			}
			// The bounds are recomputed on the target, so a target without a start point uses its
			// own previous segment's end point.
			segment.updateBounds();
			if (segment.m_model != null)
			{
				if (updateType)
				{
					DrSgSegment.saveTypeToModel(segment.m_model, segment.m_type);
				}
				if (updatePoints)
				{
					DrSgSegment.savePointsToModel(segment.m_model, segment.m_points);
				}
				if (updateIsVisible)
				{
					DrSgSegment.saveIsVisibleToModel(segment.m_model, segment.m_isVisible);
				}
				if (updateIsBoundable)
				{
					DrSgSegment.saveIsBoundableToModel(segment.m_model, segment.m_isBoundable);
				}
			}
		}
	}
	
	/**
	 * セグメントの状態をモデルに書き込む。
	 * @param model ターゲットモデル
	 */
	public void saveToModel(final IModel model)
	{
		// A null model is ignored silently, and a model that fails either check is logged and left
		// unwritten. Properties at their defaults (type NONE, empty points, true flags) are
		// removed rather than stored.
		if (model != null)
		{
			if (DrAcModel.checkModel(model) && DrSgSegment.checkSegmentModel(model))
			{
				DrSgSegment.saveTypeToModel(model, m_type);
				DrSgSegment.savePointsToModel(model, m_points);
				DrSgSegment.saveIsVisibleToModel(model, m_isVisible);
				DrSgSegment.saveIsBoundableToModel(model, m_isBoundable);
			}
			else
			{
				DrUtLogger.error(0, null);
			}
		}
	}
	
	/**
	 * 位置座標からセグメントまでの幅を取得する。
	 * @param point 位置座標
	 * @param margin マージン
	 * @return 対象点からの距離
	 */
	public float distanceToPoint(final PointF point, final float margin)
	{
		// Invisible segments return Float.MAX_VALUE directly, without subtracting the margin.
		if (!m_isVisible)
		{
			// (^-^) 不可視は無限遠とする
			return Float.MAX_VALUE;
		}
		
		// distance starts at Float.MAX_VALUE, so a NONE segment, or one lacking usable points,
		// returns Float.MAX_VALUE minus the margin.
		float distance = Float.MAX_VALUE;
		
		switch (m_type)
		{
		case LINE:
			if (m_hasStartPoint)
			{
				if (m_hasEndPoint)
				{
					distance = DrUtPathUtility.getDistanceBetweenSegmentAndPoint(m_startPoint, m_endPoint, point);
				}
			}
			else if (m_hasEndPoint)
			{
				// Without its own start point, the line is measured from the previous segment's
				// end point. With no previous segment, or one without an end, the distance stays
				// at the maximum.
				if ((m_prevSegment != null) && m_prevSegment.hasEndPoint())
				{
					distance = DrUtPathUtility.getDistanceBetweenSegmentAndPoint(m_prevSegment.endPoint(), m_endPoint, point);
				}
			}
			break;
			
		case CURVE:
			if (m_hasStartPoint)
			{
				if (m_hasEndPoint)
				{
					distance = DrUtPathUtility.getDistanceBetweenQuadCurveAndPoint(m_startPoint, DrAcPointArray.pointAtIndex(1, m_points), m_endPoint, point);
				}
			}
			else if (m_hasEndPoint)
			{
				if ((m_prevSegment != null) && m_prevSegment.hasEndPoint())
				{
					// The pending-start curve measures from the previous segment's end, using the
					// control point at index 0.
					distance = DrUtPathUtility.getDistanceBetweenQuadCurveAndPoint(m_prevSegment.endPoint(), DrAcPointArray.pointAtIndex(0, m_points), m_endPoint, point);
				}
			}
			break;
			
		case ELLIPSE:
		{
			// Each quadratic piece starts where the previous one ended, beginning at the stored
			// start point, and the smallest distance found so far is kept.
			float temp = 0.0F;
			PointF startPoint = m_startPoint;
			PointF endPoint = startPoint;
			PointF controlPoint;
			for (int index = 1; index < DrAcPointArray.count(m_points); )
			{
				controlPoint = DrAcPointArray.pointAtIndex(index++, m_points);
				endPoint = DrAcPointArray.pointAtIndex(index++, m_points);
				temp = DrUtPathUtility.getDistanceBetweenQuadCurveAndPoint(startPoint, controlPoint, endPoint, point);
				if (distance > temp)
				{
					distance = temp;
				}
				// Stops as soon as any piece is within the margin, since the final result would be
				// 0 anyway.
				if (distance <= margin)
				{
					return 0.0F;
				}
				startPoint = endPoint;
			}
			break;
		}
		default:
			break;
		}
		// The margin is subtracted from the gap. For example, a distance of 7 with margin 2
		// returns 5, while a distance of 1.5 with margin 2 returns 0.
		return (distance <= margin)? 0.0F: (distance - margin);
	}
	/**
	 * 線分からセグメントまでの幅を取得する。
	 * @param segmentStart 線分の始点
	 * @param segmentEnd 線分の終点
	 * @param margin マージン
	 * @return セグメントまでの幅
	 */
	public float distanceToSegment(final PointF segmentStart, final PointF segmentEnd, final float margin)
	{
		// Same structure and margin rule as distanceToPoint, but measured against the line segment
		// from segmentStart to segmentEnd.
		if (!m_isVisible)
		{
			// (^-^) 不可視は無限遠とする
			return Float.MAX_VALUE;
		}
		
		float distance = Float.MAX_VALUE;
		
		switch (m_type)
		{
		case LINE:
			if (m_hasStartPoint)
			{
				if (m_hasEndPoint)
				{
					distance = DrUtPathUtility.getDistanceBetweenSegments(m_startPoint, m_endPoint, segmentStart, segmentEnd);
				}
			}
			else if (m_hasEndPoint)
			{
				if ((m_prevSegment != null) && m_prevSegment.hasEndPoint())
				{
					distance = DrUtPathUtility.getDistanceBetweenSegments(m_prevSegment.endPoint(), m_endPoint, segmentStart, segmentEnd);
				}
			}
			break;
			
		case CURVE:
			if (m_hasStartPoint)
			{
				if (m_hasEndPoint)
				{
					distance = DrUtPathUtility.getDistanceBetweenQuadCurveAndSegment(m_startPoint, DrAcPointArray.pointAtIndex(1, m_points), m_endPoint, segmentStart, segmentEnd);
				}
			}
			else if (m_hasEndPoint)
			{
				if ((m_prevSegment != null) && m_prevSegment.hasEndPoint())
				{
					// As in distanceToPoint, a curve without a start point is measured from the
					// previous segment's end point with the control point at index 0.
					distance = DrUtPathUtility.getDistanceBetweenQuadCurveAndSegment(m_prevSegment.endPoint(), DrAcPointArray.pointAtIndex(0, m_points), m_endPoint, segmentStart, segmentEnd);
				}
			}
			break;
			
		case ELLIPSE:
		{
			float temp = 0.0F;
			PointF startPoint = m_startPoint;
			PointF endPoint = startPoint;
			PointF controlPoint;
			for (int index = 1; index < DrAcPointArray.count(m_points); )
			{
				controlPoint = DrAcPointArray.pointAtIndex(index++, m_points);
				endPoint = DrAcPointArray.pointAtIndex(index++, m_points);
				temp = DrUtPathUtility.getDistanceBetweenQuadCurveAndSegment(startPoint, controlPoint, endPoint, segmentStart, segmentEnd);
				if (distance > temp)
				{
					distance = temp;
				}
				if (distance <= margin)
				{
					return 0.0F;
				}
				startPoint = endPoint;
			}
			break;
		}
		default:
			break;
		}
		return (distance <= margin)? 0.0F: (distance - margin);
	}
	
	/**
	 * 存在範囲を取得する。
	 * @param transform アフィン変換マトリックス
	 * @return 存在範囲
	 */
	public RectEx getBoundsWithTransform(final Matrix transform)
	{
		// Convenience form that fills and returns a newly allocated RectEx.
		return this.getBoundsWithTransform(transform, new RectEx());
	}
	/**
	 * Fills and returns the caller's rectangle. It is first set to the null rectangle, so any case
	 * that contributes no geometry returns null bounds.
	 */
	public RectEx getBoundsWithTransform(final Matrix transform, final RectEx bounds)
	{
		bounds.set(IOSUtil.CGRectNull);
		boolean needsTransform = false;
		if (!IOSUtil.CGAffineTransformIsIdentity(transform))
		{
			needsTransform = true;
		}
		switch (m_type)
		{
		case LINE:
			if (m_hasStartPoint)
			{
				if (m_hasEndPoint)
				{
					if (needsTransform)
					{
						DrUtMathUtility.boundsOfPoints (IOSUtil.CGPointApplyAffineTransform(m_startPoint, transform),
						IOSUtil.CGPointApplyAffineTransform(m_endPoint, transform), bounds);
					}
					else
					{
						DrUtMathUtility.boundsOfPoints (m_startPoint, m_endPoint, bounds);
					}
				}
			}
			else if (m_hasEndPoint)
			{
				// Without its own start point, the line's box spans from the previous segment's
				// end point to this end point, transformed when needed.
				if ((m_prevSegment != null) && m_prevSegment.hasEndPoint())
				{
					if (needsTransform)
					{
						DrUtMathUtility.boundsOfPoints (IOSUtil.CGPointApplyAffineTransform(m_prevSegment.endPoint(), transform),
						IOSUtil.CGPointApplyAffineTransform(m_endPoint, transform), bounds);
					}
					else
					{
						DrUtMathUtility.boundsOfPoints (m_prevSegment.endPoint(), m_endPoint, bounds);
					}
				}
			}
			break;
			
		case CURVE:
			if (m_hasStartPoint)
			{
				if (m_hasEndPoint)
				{
					if (needsTransform)
					{
						// Each of the three curve points is transformed before the curve bounds
						// are computed.
						DrUtPathUtility.getQuadCurveBounds (IOSUtil.CGPointApplyAffineTransform(m_startPoint, transform),
						IOSUtil.CGPointApplyAffineTransform(DrAcPointArray.pointAtIndex(1, m_points), transform),
						IOSUtil.CGPointApplyAffineTransform(m_endPoint, transform), 0, bounds);
					}
					else
					{
						DrUtPathUtility.getQuadCurveBounds (m_startPoint, DrAcPointArray.pointAtIndex(1, m_points), m_endPoint, 0, bounds);
					}
				}
			}
			else if (m_hasEndPoint)
			{
				if ((m_prevSegment != null) && m_prevSegment.hasEndPoint())
				{
					if (needsTransform)
					{
						DrUtPathUtility.getQuadCurveBounds (IOSUtil.CGPointApplyAffineTransform(m_prevSegment.endPoint(), transform),
						IOSUtil.CGPointApplyAffineTransform(DrAcPointArray.pointAtIndex(0, m_points), transform),
						IOSUtil.CGPointApplyAffineTransform(m_endPoint, transform), 0, bounds);
					}
					else
					{
						DrUtPathUtility.getQuadCurveBounds (m_prevSegment.endPoint(), DrAcPointArray.pointAtIndex(0, m_points), m_endPoint, 0, bounds);
					}
				}
			}
			break;
			
		case ELLIPSE:
		{
			// tmp is reused for every piece's box, and each piece is unioned into bounds, which
			// starts out as the null rectangle.
			final RectEx tmp = new RectEx();
			PointF startPoint = m_startPoint;
			PointF endPoint = startPoint;
			PointF controlPoint;
			for (int index = 1; index < DrAcPointArray.count(m_points);)
			{
				controlPoint = DrAcPointArray.pointAtIndex(index++, m_points);
				endPoint = DrAcPointArray.pointAtIndex(index++, m_points);
				if (needsTransform)
				{
					RectEx newBounds;
					newBounds = DrUtPathUtility.getQuadCurveBounds (IOSUtil.CGPointApplyAffineTransform(startPoint, transform),
					IOSUtil.CGPointApplyAffineTransform(controlPoint, transform),
					IOSUtil.CGPointApplyAffineTransform(endPoint, transform), 0, tmp);
					// The union writes its result back into bounds, accumulating across all
					// pieces.
					IOSUtil.CGRectUnion (bounds, newBounds, bounds);
				}
				else
				{
					RectEx newBounds;
					newBounds = DrUtPathUtility.getQuadCurveBounds (startPoint, controlPoint, endPoint, 0, tmp);
					IOSUtil.CGRectUnion (bounds, newBounds, bounds);
				}
				startPoint = endPoint;
			}
			break;
		}
		default:
			break;
		}
		return bounds;
	}
	
	public boolean isVisible()
	{
		return m_isVisible;
	}
	/**
	 * The model is written only when the value actually changes. false is stored, and true removes
	 * the property.
	 */
	public void setIsVisible(final boolean isVisible)
	{
		if (m_isVisible != isVisible)
		{
			m_isVisible = isVisible;
			if (m_model != null)
			{
				DrSgSegment.saveIsVisibleToModel(m_model, m_isVisible);
			}
		}
	}
	public boolean isBoundable()
	{
		return m_isBoundable;
	}
	/**
	 * Same change-only write as setIsVisible.
	 */
	public void setIsBoundable(final boolean isBoundable)
	{
		if (m_isBoundable != isBoundable)
		{
			m_isBoundable = isBoundable;
			if (m_model != null)
			{
				DrSgSegment.saveIsBoundableToModel(m_model, m_isBoundable);
			}
		}
	}
	
	/**
	 * 各種メンバーの後始末を行う。
	 */
	public void destroy()
	{
		// After this call, setters no longer write to any model, and start-point searches stop at
		// this segment.
		m_model = null;
		m_prevSegment = null;
	}
	
	// ##########################################################################
	// スタティック・メソッド
	// ##########################################################################
	// --------------------------------------------------------------------------
	// モデル
	// --------------------------------------------------------------------------
	/**
	 * セグメント用に指定のモデルが有効か否かを調べる。<br>
	 * モデル名が一致しているか確認している。
	 * @param model モデル
	 * @return 妥当／非妥当
	 */
	public static boolean checkSegmentModel(final IModel model)
	{
		// Compares the model's type string from DrAcModel.type with MODEL_TYPE.
		return MODEL_TYPE.equals(DrAcModel.type(model));
	}

	/**
	 * セグメントとして有効なモデルを生成し、モデルファミリーに追加する。
	 * @param family モデルファミリー
	 * @return 生成されたモデル
	 */
	public static IModel newEmptySegmentModelWithFamily(final IModel family)
	{
		// A failed creation is logged, and null is returned to the caller.
		final IModel model = DrAcModel.newModelWithType(MODEL_TYPE, family);
		if (model == null)
		{
			DrUtLogger.error(0, null);
		}
		return model;
	}

	/**
	 * モデルを持つセグメントを生成する。
	 * @param family モデルファミリー（NULL可）
	 * @return セグメント
	 */
	public static DrSgSegment newSegmentWithFamily(final IModel family)
	{
		// A null family gives a segment without a model, whose changes live only in memory.
		final IModel model = (family != null)? DrSgSegment.newEmptySegmentModelWithFamily(family): null;
		return new DrSgSegment(model);
	}
	
	// ##########################################################################
	// プライベート・メソッド
	// ##########################################################################
	// --------------------------------------------------------------------------
	// セグメント
	// --------------------------------------------------------------------------
	/**
	 * バウンディングボックスを更新する。<br>
	 */
	private void updateBounds()
	{
		// Fills the final m_bounds in place using the identity transform.
		this.getBoundsWithTransform (IOSUtil.CGAffineTransformIdentity, m_bounds);
	}
	
	/**
	 * セグメントの属性を再設定する。
	 */
	private void resetProperties()
	{
		// Clears only the geometry. Visibility, boundability, the model, the previous link and the
		// pending flag are left as they are, and nothing is written to the model.
		m_type = DrSgSegmentType.NONE;
		DrAcPointArray.removeAllPoints(m_points);
		m_startPoint.set(Float.MAX_VALUE, Float.MAX_VALUE);
		m_endPoint.set(m_startPoint);
		m_hasStartPoint = false;
		m_hasEndPoint = false;
		m_bounds.set(IOSUtil.CGRectNull);
	}

	// --------------------------------------------------------------------------
	// セグメントモデル
	// --------------------------------------------------------------------------
	/**
	 * 指定のモデルからセグメント種別を取得する。<br>
	 * @param model モデル
	 * @return セグメント種別
	 */
	private static DrSgSegmentType getTypeFromModel(final IModel model)
	{
		return DrAcModel.intPropertyForName(MODEL_PROPERTY_TYPE, DrSgSegmentType.NONE, model);
	}
	/**
	 * 指定のモデルから座標配列を取得する。
	 * @param model モデル
	 * @return 座標配列
	 */
	private static PointArray getPointsFromModel(final IModel model)
	{
		return DrAcModel.pointArrayPropertyForName(MODEL_PROPERTY_POINTS, model);
	}
	/**
	 * 指定のモデルから表示・非表示指定を取得する。<br>
	 * @param model モデル
	 * @return 表示・非表示指定
	 */
	private static boolean getIsVisibleFromModel(final IModel model)
	{
		return DrAcModel.boolPropertyForName(MODEL_PROPERTY_IS_VISIBLE, true, model);
	}
	/**
	 * 指定のモデルからバウンディング対象指定を取得する。<br>
	 * @param model モデル
	 * @return バウンディング対象指定
	 */
	private static boolean getIsBoundableFromModel(final IModel model)
	{
		return DrAcModel.boolPropertyForName(MODEL_PROPERTY_IS_BOUNDABLE, true, model);
	}

	/**
	 * 指定のモデルにセグメント種別を書き込む。
	 * @param model モデル
	 * @param type セグメント種別
	 */
	private static void saveTypeToModel(final IModel model, final DrSgSegmentType type)
	{
		// NONE removes the property, which the reader then returns as its NONE default, so the
		// model round-trips.
		switch (type)
		{
		case LINE:
		case CURVE:
		case ELLIPSE:
			DrAcModel.setIntPropertyForName(MODEL_PROPERTY_TYPE, type, model);	// (^-^) enumをそのまま設定する。
			break;
			
		default:
			DrAcModel.removePropertyForName(MODEL_PROPERTY_TYPE, model);
			break;
		}
	}
	/**
	 * 指定のモデルに座標配列を書き込む。
	 * @param model モデル
	 * @param points 座標配列
	 */
	private static void savePointsToModel(final IModel model, final PointArray points)
	{
		// A null or empty array removes the property. On reload, the constructor replaces a
		// missing array with a new empty one.
		if ((points == null) || (DrAcPointArray.count(points) == 0))
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_POINTS, model);
		}
		else
		{
			DrAcModel.setPointArrayPropertyForName (MODEL_PROPERTY_POINTS, points, model);
		}
	}
	/**
	 * 指定のモデルに表示・非表示指定を書き込む。
	 * @param model モデル
	 * @param isVisible 表示・非表示
	 */
	private static void saveIsVisibleToModel(final IModel model, final boolean isVisible)
	{
		// Only false is stored. true removes the property, and the reader's default of true
		// restores it.
		if (!isVisible)
		{
			DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_IS_VISIBLE, false, model);
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_IS_VISIBLE, model);
		}
	}
	/**
	 * 指定のモデルにバウンディング対象指定を書き込む。
	 * @param model モデル
	 * @param isBoundable バウンディング対象
	 */
	private static void saveIsBoundableToModel(final IModel model, final boolean isBoundable)
	{
		// Same scheme as visibility: only false is stored, and an absent property reads back as
		// true.
		if (!isBoundable)
		{
			DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_IS_BOUNDABLE, false, model);
		}
		else
		{
			DrAcModel.removePropertyForName(MODEL_PROPERTY_IS_BOUNDABLE, model);
		}
	}
	
	// --------------------------------------------------------------------------
	// セグメント(stateless)
	// --------------------------------------------------------------------------
	/**
	 * 指定のセグメントから前へ遡り、直近の始点をもつセグメントを探す。<br>
	 * 始点を見つけたらそれを返す。<br>
	 * @param segment 基準セグメント
	 * @param startPoint 見つかった最も近い始点
	 * @return 座標点の有効性
	 */
	private static boolean checkNearestStartPointFromSegment(final DrSgSegment segment, final PointF startPoint)
	{
		// The search starts with the given segment itself, not its predecessor, and follows
		// prevSegment links until it finds a segment whose start point is valid.
		DrSgSegment lastSegment = segment;
		// (^-^) 始点が無いセグメントは対象にしない
		while (lastSegment != null)
		{
			if (lastSegment.hasStartPoint())
			{
				startPoint.set(lastSegment.startPoint());
				return true;
			}
			else
			{
				lastSegment = lastSegment.prevSegment();
			}
		}
		return false;
	}
	
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		// m_points is never null once the constructor has run, so size() is always callable here.
		final int np = m_points.size();
		if (np > 0)
		{
			PointF point = m_points.get(0);
			sb.append('(').append(point.x).append(", ").append(point.y).append(')');
			for (int i = 1; i < np; i++)
			{
				point = m_points.get(i);
				sb.append(", (").append(point.x).append(", ").append(point.y).append(")");
				
			}
		}
		// Null bounds print as NULL. Otherwise the origin and size are printed with Locale.US
		// formatting.
		final String bounds = (IOSUtil.CGRectIsNull(m_bounds))? "NULL":
			String.format(Locale.US, "((%g, %g), (%g, %g))", m_bounds.x, m_bounds.y, m_bounds.width, m_bounds.height);
		// The has-flags print as "YES" or "NO ", the trailing space keeping the start and end
		// lines aligned.
		return String.format(Locale.US,
			"<DrSgSegment: 0x%s\n  type: %s, visible: %s, boundable: %s\n  points(%d): [%s]\n  start: %s (%g, %g)\n    end: %s (%g, %g)\n  bounds: %s\n>",
			Integer.toHexString(System.identityHashCode(this)),
			m_type.toString(),
			(m_isVisible)? "YES": "NO",
			(m_isBoundable)? "YES": "NO",
			np, sb.toString(),
			(m_hasStartPoint)? "YES": "NO ", m_startPoint.x, m_startPoint.y,
			(m_hasEndPoint)? "YES": "NO ", m_endPoint.x, m_endPoint.y,
			bounds
		);
	}
}
