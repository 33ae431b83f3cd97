/*
 * Implements a straight arrow whose line is path 0 and whose start and end head tips can each be
 * dragged as an extra handle when their movability flag is set. The two flags are read from the
 * model in initWithTransform_ and written to it in constructWithStartPoint. Every extra-handle
 * method turns its index into a head through handleTypeFromHandleIndex, so all of them depend on
 * the same pair of flags. A dragged tip is snapped and pushed away from the opposite tip by
 * evaluateExtraHandlePoint_. It is then turned back into line endpoints by DrUtArrowUtility before
 * path 0 is rewritten. Variations hold those endpoints in untransformed coordinates under the keys
 * sx, sy, ex and ey.
 */
package com.zenvitec.un.draw2.module.element.arrow;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.zenvitec.cm.share.Path;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.style.pen.DrStArrowPenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.arrow.DrUtArrowUtility;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.element.DrEditContext;

import java.util.HashMap;
import java.util.Map;

/**
 * 線矢要素です。
 */
public class DrLineArrowElement extends DrArrowElement
{
// 線矢用のハンドルの種別です。
private enum DrLineArrowHandleType
{
	/**
	 * Returned for any index that matches no movable head; callers log an error and fall back to a
	 * placeholder or a failure result.
	 */
	NONE,
	START_HEAD,
	END_HEAD,
};

// 反対側の矢先にこの半径より近づかないようにします。
static private final float EXCLUSION_RADIUS = 15f;
// 直線に吸着するエリア。
static private final float ADSORPTION_MARGIN = 10f;

// 開始点移動可能性キー
private static final String MODEL_PROPERTY_START_HEAD_MOVABILITY = "m";
// 終了点移動可能性キー
private static final String MODEL_PROPERTY_END_HEAD_MOVABILITY = "v";

// バリエーションの開始点x座標
private static final String VARIATION_KEY_NORMALIZED_START_POINT_X = "sx";
// バリエーションの開始点y座標
private static final String VARIATION_KEY_NORMALIZED_START_POINT_Y = "sy";
// バリエーションの終点x座標
private static final String VARIATION_KEY_NORMALIZED_END_POINT_X = "ex";
// バリエーションの終点y座標
private static final String VARIATION_KEY_NORMALIZED_END_POINT_Y = "ey";

// 始点の移動可能性。
private boolean m_startHeadMovability;
// 終点の移動可能性。
private boolean m_endHeadMovability;

//==================================================================================================
/**
 * 開始点矢先の移動可能性
 * @return 開始点矢先の移動可能性
 */
public boolean startHeadMovability()
{
    // A destroyed element logs an error and reports its head as not movable, whatever the field
    // holds.
    if (this.isDestroyed()) {
        DrUtLogger.error(0, null);
        return false;
    }
    return m_startHeadMovability;
}
//==================================================================================================
/**
 * 終了点矢先の移動可能性
 * @return 終了点矢先の移動可能性
 */
public boolean endHeadMovability()
{
    if (this.isDestroyed()) {
        DrUtLogger.error(0, null);
        return false;
    }
    return m_endHeadMovability;
}

//==================================================================================================
@Override
protected boolean initWithTransform_(Matrix transform, float displayZoom)
{
	// 移動可能
	m_startHeadMovability = true;
	// Both heads start as movable, so a model that lacks the keys yields true; this matches the
	// save methods, which remove the key instead of storing true.
	m_endHeadMovability = true;

	// The model is read only when a path exists and a model is attached; otherwise the defaults of
	// true stand.
	if( this.pathCount() != 0 && this.model() != null )
	{
		m_startHeadMovability = DrAcModel.boolPropertyForName(MODEL_PROPERTY_START_HEAD_MOVABILITY, m_startHeadMovability, this.model());
		m_endHeadMovability = DrAcModel.boolPropertyForName(MODEL_PROPERTY_END_HEAD_MOVABILITY, m_endHeadMovability, this.model());
	}

	// Returns false whatever the flags turned out to be.
	return false /* NO */;

}

//==================================================================================================
@Override
protected DrArrowType arrowType_()
{
	return DrArrowType.LINE;
}

@Override
protected float arrowAngle_()
{
	// Adds nothing to the base class angle.
	return super.arrowAngle_();
}

//==================================================================================================
@Override
protected boolean applyTransform_(Matrix affineTransform, float displayZoom)
{
	boolean result = false;
	// The base transform is applied whenever a path exists, but true is returned only when at
	// least one head is also movable.
	if( this.pathCount() != 0 )
	{
		super.applyTransform_(affineTransform, displayZoom);

		if( this.m_startHeadMovability || this.m_endHeadMovability )
			result = true /* YES */;
	}

	return result;
}

//==================================================================================================
@Override
protected boolean applyPaths_()
{
	boolean result = false;
	if( this.pathCount() != 0 )
	{
		// Same rule as applyTransform_: the base class always runs when a path exists, and the
		// result depends on the movability flags.
		super.applyPaths_();

		if( this.m_startHeadMovability || this.m_endHeadMovability )
			result = true /* YES */;
	}

	return result;
}

//==================================================================================================
@Override
protected int extraHandleCount_()
{
	// Yields 0, 1 or 2: one handle per movable head, and none without a path. With only the end
	// movable the count is 1, and that handle sits at index 0.
	int extraHandleCount = 0;

	if( this.pathCount() == 0 )
		extraHandleCount = 0;
	else
	{
		extraHandleCount = 0;
		if( this.m_startHeadMovability )
			extraHandleCount += 1;
		if( this.m_endHeadMovability )
			extraHandleCount += 1;
	}

	return extraHandleCount;
}

//==================================================================================================
@Override
protected PointF extraHandlePointAtIndex_(int index)
{
	PointF extraHandlePoint;
	// Without a path, a point with Float.MAX_VALUE on both axes is returned in place of a real
	// position.
	if( this.pathCount() == 0 )
		extraHandlePoint = IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
	else
	{
		// The index is resolved through the flags, so with only the end movable, index 0 returns
		// the end tip.
		switch(handleTypeFromHandleIndex(index, this.m_startHeadMovability, this.m_endHeadMovability))
		{
		case START_HEAD:
			extraHandlePoint = this.startHeadTip();
			break;
		case END_HEAD:
			extraHandlePoint = this.endHeadTip();
			break;
		default:
			DrUtLogger.error(0, null);
			extraHandlePoint = IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
			break;
		}
	}

	return extraHandlePoint;
}

//--------------------------------------------------------------------------------------------------
@Override
protected PointF extraHandlePointAtIndex_(int index, Map<String,Number> variation)
{
	PointF extraHandlePoint;

	// The pen style is required because its head ratio feeds the tip computation.
	if( this.pathCount() == 0
     || this.penStyle() == null )
		extraHandlePoint = IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
	else
	{
		PointF startPoint = new PointF();
		PointF endPoint = new PointF();
		// Only the opposite, unchanged endpoint is taken from path 0; the moving endpoint comes
		// from the variation.
		if( this.checkLinePathAtIndex(0, startPoint, endPoint) == false )
		{
			DrUtLogger.error(0, null);
			extraHandlePoint = IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
		}
		else
		{
			switch(handleTypeFromHandleIndex(index, this.m_startHeadMovability, this.m_endHeadMovability))
			{
			case START_HEAD:
				// The start tip is computed from the current end point and the variation's start
				// point, mapped back through transform(), using the start head type, the adjusted
				// line width and the head ratio.
				extraHandlePoint = DrUtArrowUtility.headTipFromStartPoint(
						endPoint,
						startPointFromVariation(variation, this.transform()),
						this.startHeadType(),
						this.adjustedLineWidth(),
						this.penStyle().headRatio());
				break;
			case END_HEAD:
				// The mirror of the start case: the start point is kept and the variation supplies
				// the end point.
				extraHandlePoint = DrUtArrowUtility.headTipFromStartPoint(
						startPoint,
						endPointFromVariation(variation, this.transform()),
						this.endHeadType(),
						this.adjustedLineWidth(),
						this.penStyle().headRatio());
				break;
			default:
				DrUtLogger.error(1, null);
				extraHandlePoint = IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
				break;
			}
		}
	}

	return extraHandlePoint;
}

//==================================================================================================
@Override
protected boolean extraHandleEnablementAtIndex_(int index)
{
	boolean extraHandleEnablement = false;

	if( this.pathCount() == 0 )
		extraHandleEnablement = false;
	else
	{
		// A head is resolved only when its flag is set, so every resolved index is enabled and
		// NONE yields false.
		switch(handleTypeFromHandleIndex(index, this.m_startHeadMovability, this.m_endHeadMovability))
		{
		case START_HEAD:
			extraHandleEnablement = this.m_startHeadMovability;
			break;
		case END_HEAD:
			extraHandleEnablement = this.m_endHeadMovability;
			break;
		default:
			DrUtLogger.error(0, null);
			break;
		}
	}

	return extraHandleEnablement;
}

//==================================================================================================
@Override
protected Map<String,Number> extraHandleVariationAtIndex_(int index)
{
	Map<String,Number> extraHandleVariation = null;

	// The index is ignored, because the variation always records both endpoints of path 0.
	if( this.pathCount() != 0 )
	{
        PointF startPoint = new PointF();
        PointF endPoint = new PointF();
        if( this.checkLinePathAtIndex(0, startPoint, endPoint) == false )
		{
			DrUtLogger.error(0, null);
			extraHandleVariation = null;
		}
		else
			extraHandleVariation = variationFromStartPoint(startPoint, endPoint, this.transform());
	}
	return extraHandleVariation;
}

//--------------------------------------------------------------------------------------------------
@Override
protected Map<String,Number> extraHandleVariationAtIndex_(int index, PointF point)
{
	Map<String,Number> extraHandleVariation = null;

	// Builds the variation that a drag to point would produce, without touching the path.
	if( this.pathCount() == 0
     || this.penStyle() == null )
		extraHandleVariation = null;
	else
	{
		PointF startHeadTip;
		PointF endHeadTip;
		// The dragged handle takes point as its tip, and the other head keeps its current tip.
		switch(handleTypeFromHandleIndex(index, this.m_startHeadMovability, this.m_endHeadMovability))
		{
		case START_HEAD:
			startHeadTip = point;
			endHeadTip = this.endHeadTip();
			break;
		case END_HEAD:
			startHeadTip = this.startHeadTip();
			endHeadTip = point;
			break;
		default:
			DrUtLogger.error(0, null);
			return extraHandleVariation;
		}

        PointF startPoint = new PointF();
		PointF endPoint = new PointF();
		// Converts the two head tips back into line endpoints, using the pen style's raw line
		// width rather than the adjusted width; results are written into startPoint and endPoint.
		DrUtArrowUtility.checkPointsForStartHeadTip(
				startHeadTip, this.startHeadType(),
				endHeadTip, this.endHeadType(),
				this.penStyle().lineWidth(),
				this.penStyle().headRatio(),
				startPoint, endPoint);

		extraHandleVariation = variationFromStartPoint(startPoint, endPoint, this.transform());
	}

	return extraHandleVariation;
}

//==================================================================================================
@Override
protected boolean setExtraHandleVariation_(Map<String,Number> variation, int index)
{
	boolean result = false;

	// Without a path nothing changes and false is returned.
	if( this.pathCount() != 0 )
	{
        PointF startPoint = new PointF();
        PointF endPoint = new PointF();
        if( this.checkLinePathAtIndex(0, startPoint, endPoint) == false )
		{
			DrUtLogger.error(0, null);
			result = false;
		}
		else
		{
            // Variations are stored in untransformed coordinates, so transform() is applied to get
            // back to path coordinates.
            PointF newStartPoint = startPointFromVariation(variation, this.transform());
            PointF newEndPoint = endPointFromVariation(variation, this.transform());
			// Both endpoints must pass DrUtMathUtility.checkEquality with 5 for the variation to
			// count as unchanged; then the path is left alone and false is returned.
			if( DrUtMathUtility.checkEquality(newStartPoint, startPoint, 5)
		     && DrUtMathUtility.checkEquality(newEndPoint, endPoint, 5) )
				result = false /* NO */; // 移動していないので何もしない
			else
			{
				// 開始点終了点を書き換える。
				this.resetLinePathAtIndex(0, newStartPoint, newEndPoint);
				result = true /* YES */;
			}
		}
	}

	return result;
}

//==================================================================================================
@Override
protected boolean checkEqualityOfExtraHandleVariations(Map<String,Number> extraHandleVariation1, Map<String,Number> extraHandleVariation2, int index)
{
    // Both variations are compared in their stored, untransformed space, so the identity transform
    // is used and the index is ignored.
    return(	DrUtMathUtility.checkEquality(startPointFromVariation(extraHandleVariation1, IOSUtil.CGAffineTransformIdentity), startPointFromVariation(extraHandleVariation2, IOSUtil.CGAffineTransformIdentity), 5) &&
            DrUtMathUtility.checkEquality(endPointFromVariation(extraHandleVariation1, IOSUtil.CGAffineTransformIdentity), endPointFromVariation(extraHandleVariation2, IOSUtil.CGAffineTransformIdentity), 5) );
}

//==================================================================================================
@Override
protected boolean checkMovementOfExtraHandleAtIndex_(int index,
		PointF newCenterPoint, PointF oldCenterPoint)
{
	// A move counts only when a path exists and the two centers fail checkEquality with 5.
	return (this.pathCount() != 0 && !DrUtMathUtility.checkEquality(newCenterPoint, oldCenterPoint, 5));
}

//==================================================================================================
@Override
protected PointF evaluateExtraHandlePoint_(PointF point, int index)
{
	// Without a path the point is returned as given.
	if( this.pathCount() != 0 )
	{
		PointF adjacentPoint;
		switch(handleTypeFromHandleIndex(index, this.m_startHeadMovability, this.m_endHeadMovability))
		{
		case START_HEAD:
			// The adjacent point is the opposite head's tip; snapping and exclusion are measured
			// against it.
			adjacentPoint = this.endHeadTip();
			break;
		case END_HEAD:
			adjacentPoint = this.startHeadTip();
			break;
		default:
			DrUtLogger.error(0, null);
			return point;
		}

		// Both distances are divided by displayZoom so they stay the same on screen. At zoom 2 the
		// snap margin is 5 and the exclusion radius is 7.5.
		float adsorptionMargin = ADSORPTION_MARGIN / this.context().displayZoom();
		float exclusionRadius = EXCLUSION_RADIUS / this.context().displayZoom();
		point = IOSUtil.copy(point);

		// 直線スナップ
		if( Math.abs(point.x - adjacentPoint.x) < adsorptionMargin ) // 縦線スナップ
			point.x = adjacentPoint.x;
		else if( Math.abs(point.y - adjacentPoint.y) < adsorptionMargin ) // 横線スナップ
			point.y = adjacentPoint.y;

		// 位置が被った場合には回転方向に避ける。
		if( DrUtPathUtility.getDistanceBetweenPoints(point, adjacentPoint) < exclusionRadius )
		{
			// The check runs after snapping, on the snapped point, which is then moved onto the
			// circle of exclusionRadius around the adjacent tip. The direction is the angle that
			// angleInDegreesMadeByPoints gives for a reference point to the right of that tip, the
			// tip itself and the dragged point.
			point = DrUtMathUtility.pointOnCircleWithCenterInDegrees(
					adjacentPoint,
					exclusionRadius,
					DrUtMathUtility.angleInDegreesMadeByPoints(
							IOSUtil.CGPointMake(adjacentPoint.x+ADSORPTION_MARGIN, adjacentPoint.y),
							adjacentPoint,
							point));
		}
	}

	return point;
}

//==================================================================================================
@Override
protected void cancelEvaluationOfExtraHandleAtIndex_(int index)
{
	// Adds nothing to the base class behaviour.
	super.cancelEvaluationOfExtraHandleAtIndex_(index);
}

//==================================================================================================
@Override
protected boolean editExtraHandleWithVariationAlways_()
{
	// Returns false, so the variation path is not forced for every edit.
	return false /* NO */;
}

//==================================================================================================
@Override
protected boolean applyExtraHandlePoint_(PointF extraHandlePoint, int index)
{
	// Applies a live drag point directly, rather than a stored variation, and returns true only
	// when path 0 was rewritten.
	boolean result = false;
	if( this.pathCount() == 0
     || this.penStyle() == null )
		result = false /* NO */;
	else
	{
        PointF startPoint = new PointF();
        PointF endPoint = new PointF();
        if( this.checkLinePathAtIndex(0, startPoint, endPoint) == false )
		{
			DrUtLogger.error(0, null);
			result = false;
		}
		else
		{
            PointF startHeadTip;
            PointF endHeadTip;
			// The dragged handle takes the new tip and the other head keeps its current tip, as in
			// extraHandleVariationAtIndex_.
			switch(handleTypeFromHandleIndex(index, this.m_startHeadMovability, this.m_endHeadMovability))
			{
			case START_HEAD:
				startHeadTip = extraHandlePoint;
				endHeadTip = this.endHeadTip();
				break;
			case END_HEAD:
				startHeadTip = this.startHeadTip();
				endHeadTip = extraHandlePoint;
				break;
			default:
				DrUtLogger.error(1, null);
				return result;
			}

            PointF newStartPoint = new PointF();
            PointF newEndPoint = new PointF();
			// Uses the same tip-to-endpoint conversion as the variation builder, so both routes
			// give the same line for the same drag.
			DrUtArrowUtility.checkPointsForStartHeadTip(
					startHeadTip, this.startHeadType(),
					endHeadTip, this.endHeadType(),
					this.penStyle().lineWidth(),
					this.penStyle().headRatio(),
					newStartPoint, newEndPoint);

			// Tiny moves within checkEquality with 5 leave the path untouched and return false.
			if( DrUtMathUtility.checkEquality(newStartPoint, startPoint, 5)
		     && DrUtMathUtility.checkEquality(newEndPoint, endPoint, 5) )
				result = false /* NO */; // 移動していないので何もしない
			else
			{
				// 開始点終了点を書き換える。
				this.resetLinePathAtIndex(0, newStartPoint, newEndPoint);
				result = true /* YES */;
			}
		}
	}

	return result;
}

//==================================================================================================
@Override
protected Path highlightPathWithExtraHandlePoint_(PointF extraHandlePoint,
		int index, PointF startHeadPoint1, PointF startHeadPoint2,
		PointF endHeadPoint1, PointF endHeadPoint2)
{
	// Builds the preview line for a drag and fills the four output points; no path and no pen
	// style yields null.
	Path highlightPath = null;
	if( this.pathCount() == 0
     || this.penStyle() == null )
		highlightPath = null;
	else
	{
        PointF startHeadTip;
        PointF endHeadTip;
		switch(handleTypeFromHandleIndex(index, this.m_startHeadMovability, this.m_endHeadMovability))
		{
		case START_HEAD:
			startHeadTip = extraHandlePoint;
			endHeadTip = this.endHeadTip();
			break;
		case END_HEAD:
			startHeadTip = this.startHeadTip();
			endHeadTip = extraHandlePoint;
			break;
		default:
			DrUtLogger.error(0, null);
			return highlightPath;
		}

        PointF startPoint = new PointF();
        PointF endPoint = new PointF();
		DrUtArrowUtility.checkPointsForStartHeadTip(
				startHeadTip, this.startHeadType(),
				endHeadTip, this.endHeadType(),
				this.penStyle().lineWidth(),
				this.penStyle().headRatio(),
				startPoint, endPoint);

		// Each head's pair runs from the opposite endpoint to its own endpoint: the start head
		// gets (end, start) and the end head gets (start, end).
		startHeadPoint1.set(endPoint);
		startHeadPoint2.set(startPoint);
		endHeadPoint1.set(startPoint);
		endHeadPoint2.set(endPoint);

		// The highlight is a single segment from the computed start point to the computed end
		// point.
		highlightPath = Path.create();
		highlightPath.moveTo(startPoint.x, startPoint.y);
		highlightPath.lineTo(endPoint.x, endPoint.y);
	}

	return highlightPath;
}

//==================================================================================================
@Override
protected float adjustLineWidthWithTransform_(Matrix affineTransform, float displayZoom, float lineWidth)
{
	// Scales the width by displayZoom and adjusts it for the transformed endpoints. For example,
	// width 2 at zoom 1.5 is passed as 3.
	if( this.pathCount() != 0 )
	{
		PointF startPoint = new PointF();
		PointF endPoint = new PointF();
		if( this.checkLinePathAtIndex(0, startPoint, endPoint) == false )
		{
			// On a failed line check the width is returned as given, without the zoom scaling.
			DrUtLogger.error(0, null);
			// Ignore
		}
		else
			lineWidth = DrUtArrowUtility.adjustLineWidthForStartHeadPoint(
					IOSUtil.CGPointApplyAffineTransform(startPoint, affineTransform),
					IOSUtil.CGPointApplyAffineTransform(endPoint, affineTransform),
					lineWidth * displayZoom);
	}

	return lineWidth;
}

//==================================================================================================
@Override
protected float adjustLineWidthWithExtraHandlePoint_(PointF extraHandlePoint,
		int index, float cgAdjustedLineWidth)
{
	// Without a path or pen style the incoming width is returned unchanged.
	if( this.pathCount() != 0
     && this.penStyle() != null )
	{
	    PointF startHeadTip;
	    PointF endHeadTip;
		switch(handleTypeFromHandleIndex(index, this.m_startHeadMovability, this.m_endHeadMovability))
		{
		case START_HEAD:
			startHeadTip = extraHandlePoint;
			endHeadTip = this.endHeadTip();
			break;
		case END_HEAD:
			startHeadTip = this.startHeadTip();
			endHeadTip = extraHandlePoint;
			break;
		default:
			DrUtLogger.error(0, null);
			return cgAdjustedLineWidth;
		}

		// The width is recomputed from the proposed tips and both head types, so the preview
		// matches the dragged geometry.
		cgAdjustedLineWidth = DrUtArrowUtility.adjustLineWidthForStartHeadTip(
				startHeadTip, this.startHeadType(),
				endHeadTip, this.endHeadType(),
				cgAdjustedLineWidth,
				this.penStyle().headRatio());
	}

	return cgAdjustedLineWidth;
}

//==================================================================================================
@Override
protected void destroy_()
{
	// Adds nothing to the base class teardown.
	super.destroy_();
}

//==================================================================================================
/**
 * 要素生成用のモデルクラスを返します。
 * @param family ファミリー
 * @return 生成されたIModel
 */
public static IModel newEmptyLineArrowElementModelWithFamily(IModel family)
{
	// Builds the base arrow model and marks it as a line arrow by writing DrArrowType.LINE into
	// property "a"; a null base model is logged and returned as null.
	IModel model = DrArrowElement.newEmptyArrowElementModelWithFamily(family);
	if( model != null )
		DrAcModel.setIntPropertyForName("a", DrArrowType.LINE, model);
	else
		DrUtLogger.error(0, null);

	return model;
}

//==================================================================================================
/**
 * 線矢を生成します。
 * <p>
 *   任意のファミリーに属する線矢を生成します。<br>
 *   編集コンテキストが指定されていれば、その線矢を編集状態にします。
 * </p>
 * @param startPoint 開始点。
 * @param endPoint 終了点。
 * @param startHeadMovability 開始点矢先の移動可能性
 * @param endHeadMovability 終了点矢先の移動可能性
 * @param penStyle 要素のペンスタイル
 * @param family 要素のファミリー
 * @param context 要素のコンテキスト
 * @param editContext 要素の編集コンテキスト
 * @return 生成された線矢要素。エラーの場合は null。
 */
public static DrLineArrowElement newLineArrowElementWithStartPoint(
		PointF startPoint, PointF endPoint,
		boolean startHeadMovability, boolean endHeadMovability,
		DrStArrowPenStyle penStyle, IModel family,
		DrModuleContext context, DrEditContext editContext)
{
	DrLineArrowElement newLineArrowElement;

	// A start or end point that is not finite is rejected with an error, and null is returned.
	if( DrUtMathUtility.checkFinitePoint(startPoint) == false
	 || DrUtMathUtility.checkFinitePoint(endPoint) == false )
	{
		DrUtLogger.error(0, null);
		newLineArrowElement = null;
	}
	else
	{
		IModel model = null;
		// A null family leaves the model null; the element is then built without one and its flags
		// are kept only in the fields.
		if( family != null )
			model = newEmptyLineArrowElementModelWithFamily(family);

		// Order matters: initWithModel attaches the model and context, the pen style is set next,
		// construction then writes the flags and path 0, and editing starts last.
		newLineArrowElement = (DrLineArrowElement)(new DrLineArrowElement()).initWithModel(model, context, editContext);
		newLineArrowElement.setPenStyle(penStyle);
		newLineArrowElement.constructWithStartPoint(startPoint, endPoint, startHeadMovability, endHeadMovability);

		if( editContext != null )
			newLineArrowElement.editWithContext(editContext);
	}

	return newLineArrowElement;
}

//==================================================================================================
// 生成時の構築処理です。線矢の要となる開始点終点情報を管理し、モデルを構築します。
private void constructWithStartPoint(
		PointF startPoint, PointF endPoint,
		boolean startHeadMovability, boolean endHeadMovability)
{
	// 開始点矢先移動可能性を書き込み
	this.m_startHeadMovability = startHeadMovability;
	// Both flags are set before any model write or path update, because the handle methods read
	// them.
	this.m_endHeadMovability = endHeadMovability;
	// Flags reach the model only when one is attached.
	if( this.model() != null )
	{
		saveStartHeadMovabilityToModel(this.model(), this.m_startHeadMovability);
		saveEndHeadMovabilityToModel(this.model(), this.m_endHeadMovability);
	}

	// 経路
	this.addLinePathWithStartPoint(startPoint, endPoint);
	// Paths are updated before updateExtraHandles runs, because the handle positions are derived
	// from path 0.
	this.updatePaths();

	// エキストラハンドル反映
	this.updateExtraHandles();
}

//==================================================================================================
// 引数のハンドルインデックスからそれに対応するハンドル型を返します。主にエキストラハンドルを扱うために用いられます。
private static DrLineArrowHandleType handleTypeFromHandleIndex(
		int handleIndex,
		boolean startHeadMovability, boolean endHeadMovability)
{
	// Both flags set: 0 is START_HEAD and 1 is END_HEAD. Only start set: 0 is START_HEAD. Only end
	// set: 0 is END_HEAD. Neither set, or any other index: NONE.
	switch(handleIndex)
	{
	case 0:
		if( startHeadMovability )
			return DrLineArrowHandleType.START_HEAD;
		else if( endHeadMovability )
			return DrLineArrowHandleType.END_HEAD;
		break;

	case 1:
		if( startHeadMovability
	     && endHeadMovability )
			return DrLineArrowHandleType.END_HEAD;
		break;

	default:
		break;
	}

	return DrLineArrowHandleType.NONE;
}

//==================================================================================================
// 引数の座標値から開始点、終了点のバリエーションを生成します。フォーマットは {"sx": n, "sy": n, "ex": n, "ey": n, } です。
private static HashMap<String,Number> variationFromStartPoint(
		PointF startPoint, PointF endPoint, Matrix transform)
{
	// Points are mapped through the inverse transform so the variation holds untransformed
	// coordinates, which the From methods map back.
	if( !IOSUtil.CGAffineTransformIsIdentity(transform) )
	{
		startPoint = IOSUtil.CGPointApplyAffineTransform(startPoint, IOSUtil.CGAffineTransformInvert(transform));
		endPoint = IOSUtil.CGPointApplyAffineTransform(endPoint, IOSUtil.CGAffineTransformInvert(transform));
	}

	HashMap<String,Number> variationWithStartPoint = new HashMap<String,Number>();
	// Zero coordinates are left out; for example a start point of (0, 5) stores only "sy". The
	// readers take a missing key as 0.
	if( startPoint.x != 0f ) variationWithStartPoint.put(VARIATION_KEY_NORMALIZED_START_POINT_X, startPoint.x);
	if( startPoint.y != 0f ) variationWithStartPoint.put(VARIATION_KEY_NORMALIZED_START_POINT_Y, startPoint.y);
	if( endPoint.x != 0f ) variationWithStartPoint.put(VARIATION_KEY_NORMALIZED_END_POINT_X, endPoint.x);
	if( endPoint.y != 0f ) variationWithStartPoint.put(VARIATION_KEY_NORMALIZED_END_POINT_Y, endPoint.y);
	return variationWithStartPoint;
}

//==================================================================================================
// バリエーションから開始点座標を生成します。アフィン変換を反映することもできます。
private static PointF startPointFromVariation(Map<String,Number> variation, Matrix transform)
{
	// Starts at zero so that a missing key reads back as 0, matching the omitted entries written
	// by variationFromStartPoint.
	PointF point = IOSUtil.CGPointZero();
	Number xAsNumber = variation.get(VARIATION_KEY_NORMALIZED_START_POINT_X);
	if( xAsNumber != null ) point.x = xAsNumber.floatValue();
    Number yAsNumber = variation.get(VARIATION_KEY_NORMALIZED_START_POINT_Y);
	if( yAsNumber != null ) point.y = yAsNumber.floatValue();
	// The transform is skipped when it is the identity; callers comparing variations rely on this
	// by passing the identity.
	if( !IOSUtil.CGAffineTransformIsIdentity(transform) )
		point = IOSUtil.CGPointApplyAffineTransform(point, transform);
	return point;
}

//==================================================================================================
// バリエーションから終了点座標を生成します。アフィン変換を反映することもできます。
private static PointF endPointFromVariation(Map<String,Number> variation, Matrix transform)
{
	// Mirrors startPointFromVariation with the "ex" and "ey" keys.
	PointF point = IOSUtil.CGPointZero();
	Number xAsNumber = variation.get(VARIATION_KEY_NORMALIZED_END_POINT_X);
	if( xAsNumber != null ) point.x = xAsNumber.floatValue();
	Number yAsNumber = variation.get(VARIATION_KEY_NORMALIZED_END_POINT_Y);
	if( yAsNumber != null ) point.y = yAsNumber.floatValue();
	if( !IOSUtil.CGAffineTransformIsIdentity(transform) )
		point = IOSUtil.CGPointApplyAffineTransform(point, transform);
	return point;
}

//==================================================================================================
// モデルに開始点移動可能性を設定します。
private static void saveStartHeadMovabilityToModel(IModel model, boolean startHeadMovability)
{
	if( model != null )
	{
		// False is stored explicitly, while true removes the key, so an absent key reads back as
		// the default true in initWithTransform_.
		if( startHeadMovability == false /* NO */ )
			DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_START_HEAD_MOVABILITY, false, model);	
		else
			DrAcModel.removePropertyForName(MODEL_PROPERTY_START_HEAD_MOVABILITY, model);	
	}
}

//==================================================================================================
// モデルに終了点移動可能性を設定します。	
private static void saveEndHeadMovabilityToModel(IModel model, boolean endHeadMovability)
{
	if( model != null )
	{
		// Same rule as the start flag: only false is stored, under key "v".
		if( endHeadMovability == false /* NO */ )
			DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_END_HEAD_MOVABILITY, false, model);	
		else
			DrAcModel.removePropertyForName(MODEL_PROPERTY_END_HEAD_MOVABILITY, model);	
	}
}


}
