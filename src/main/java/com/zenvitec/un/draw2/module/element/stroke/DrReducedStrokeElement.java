/*
 * Represents a freehand stroke whose raw points are thinned by DrUtReducer into a chain of
 * quadratic curves, kept in m_bezierPoints. The drawn path, the per-curve bounding rects and the
 * path lengths are all built from that chain. The reducer tolerance (delta), the zoom the stroke
 * was reduced at and the reducer's segment data are mirrored into the backing model. This lets a
 * stored stroke rebuild its curves from already reduced points without reducing again. Hit testing
 * and erasing work per curve, with path index i using points 2i, 2i+1 and 2i+2. Resizes and scales
 * also scale the tolerance, while rotations only re-bound the transformed curves.
 */
package com.zenvitec.un.draw2.module.element.stroke;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcRectArray;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.library.utility.reducer.DrUtReducer;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrEraseContext;

import java.util.List;

public class DrReducedStrokeElement extends DrSimpleStrokeElement
{
	/**
	 * Model property keys for the tolerance, the zoom and the segment bytes; the segment bytes are
	 * stored as generic binary data.
	 */
	private static final String MODEL_PROPERTY_REDUCER_DELTA = "d";
	private static final String MODEL_PROPERTY_REDUCER_ZOOM = "z";
	private static final String MODEL_PROPERTY_SEGMENT_DATA = "g";
	private static final String MIME_TYPE_OF_SEGMENT_DATA = "application/octet-stream";


	//////////////////////////////////////////////////////////////////////
	// private instance variables

	private float m_reducerDelta;
	/**
	 * Zoom the stroke was reduced at: the display zoom for a new stroke, and 1 for a stored stroke
	 * that has segment data but no stored zoom.
	 */
	private float m_reducerZoom;
	/**
	 * Bytes produced by the reducer. Null until a reduction runs or when the model holds none, and
	 * written back to the model after each reduction.
	 */
	private List<Byte> m_segmentData;
	/**
	 * Chain of quadratic curves that share end points, so n curves take 2n+1 points. Rebuilt by
	 * updatePath and transformed in place by editWithContext_.
	 */
	private PointArray m_bezierPoints;


	//////////////////////////////////////////////////////////////////////
	// public instance methods

	//////////////////////////////////////////////////////////////////////
	// reducerDelta getter/setter

	public float reducerDelta()
	{
		// A destroyed element logs error 0 and yields -1 instead of reading the field.
		float reducerDelta = -1;
		if (isDestroyed()) {
			DrUtLogger.error(0, null);
		} else {
			reducerDelta = m_reducerDelta;
		}
		return reducerDelta;
	}

	public void setReducerDelta(float reducerDelta)
	{
		// Changes are refused with a logged error on a destroyed element (0) or an active one (1).
		// An accepted value is also written to the model when one is attached.
		if (isDestroyed()) {
			DrUtLogger.error(0, null);
		} else if (isActive()) {
			DrUtLogger.error(1, null);
		} else {
			m_reducerDelta = reducerDelta;
			if (model() != null) saveReducerDeltaToModel(model(), m_reducerDelta);
		}
	}

	//////////////////////////////////////////////////////////////////////
	// reducerZoom getter/setter

	public float reducerZoom()
	{
		// A destroyed element reports a neutral zoom of 1.
		float reducerZoom = 1.f;
		if (isDestroyed()) {
			DrUtLogger.error(0, null);
		} else {
			reducerZoom = m_reducerZoom;
		}
		return reducerZoom;
	}

	public void setReducerZoom(float reducerZoom)
	{
		if (isDestroyed()) {
			DrUtLogger.error(0, null);
		} else if (isActive()) {
			DrUtLogger.error(1, null);
		} else {
			m_reducerZoom = reducerZoom;
			if (model() != null) saveReducerZoomToModel(model(), m_reducerZoom);
		}
	}

	public List<Byte> segmentData()
	{
		List<Byte> segmentData = null;
		if (isDestroyed()) {
			DrUtLogger.error(0, null);
		} else {
			segmentData = m_segmentData;
		}
		return segmentData;
	}

	//////////////////////////////////////////////////////////////////////
	// protected instance methods

	@Override
	protected boolean initWithTransform_(Matrix xform, float angleInDegrees, float contentScale)
	{
		// The default tolerance is the settings value divided by the display zoom, so it covers a
		// fixed amount of screen space. For example, a setting of 2 at zoom 4 gives 0.5.
		boolean result = false;

		// reducerZoom
		m_reducerZoom = context().displayZoom();

		// reducerDelta
		m_reducerDelta = context().settings().reducerDelta / m_reducerZoom;

		// bezierPoints
		m_bezierPoints = DrAcPointArray.newPointArray();

		// Stored values override the defaults. When segment data exists, a missing zoom property
		// means 1, matching saveReducerZoomToModel, which removes the property for a zoom of 1;
		// without segment data the display zoom is kept.
		if (model() != null) {
			// reducerDelta
			m_reducerDelta = checkReducerDeltaFromModel(model(), m_reducerDelta);
			// segmentData
			m_segmentData = getSegmentDataFromModel(model());
			// reducerZoom
			m_reducerZoom = checkReducerZoomFromModel(model(), (m_segmentData != null) ? 1.0f : m_reducerZoom);
		}

		// A non-identity transform scales the tolerance by the axis scale that differs more from
		// 1, so the tolerance tracks the transformed geometry.
		if (!IOSUtil.CGAffineTransformIsIdentity(xform)) {
			updateReducerDeltaWithTransform(xform);
		}

		if (super.initWithTransform_(xform, angleInDegrees, contentScale) == false) {
			DrUtLogger.error(0, null);
		} else {
			result = true;
		}

		return result;
	}

	//////////////////////////////////////////////////////////////////////
	// DrElement

	@Override
	protected DrStrokeType strokeType_()
	{
		return DrStrokeType.REDUCED;
	}

	@Override
	protected boolean editWithContext_(DrEditContext editContext)
	{
		// Only geometric edits move the curves. m_bezierPoints must take the same transform before
		// the superclass applies the edit, or later hit tests, erases and path rebuilds would use
		// stale positions.
		switch (editContext.editType()) {
		case TRANSLATE:
		case RESIZE:
		case SCALE:
		case ROTATE:
			DrAcPointArray.applyTransform(editContext.transform(), m_bezierPoints);
			break;
		default:
			break;
		}

		return super.editWithContext_(editContext);
	}

	//////////////////////////////////////////////////////////////////////
	// DrStroke

	// return distance between point and bezierPath
	// - point: point to calculate
	// - pathIndex: index of path
	// return: distance from given point (if invalid index specified, return MAXFLOAT)
	@Override
	protected float distanceToPoint_(PointF point, int pathIndex)
	{
		float distance = 0.f;
		// Curve i uses points 2i to 2i+2, so it exists only while 2i+2 is below the count. With 5
		// points (2 curves), index 1 reads points 2, 3 and 4, and index 2 is rejected.
		int pointIndex = pathIndex * 2;
		if (pointIndex+2 >= DrAcPointArray.count(m_bezierPoints)) {
			DrUtLogger.error(0, null); // invalid index
			distance = Float.MAX_VALUE;
		} else {
			PointF point0 = DrAcPointArray.pointAtIndex(pointIndex++, m_bezierPoints);
			PointF point1 = DrAcPointArray.pointAtIndex(pointIndex++, m_bezierPoints);
			PointF point2 = DrAcPointArray.pointAtIndex(pointIndex++, m_bezierPoints);

			distance = DrUtPathUtility.getDistanceBetweenQuadCurveAndPoint(point0, point1, point2, point);
			// Distance is measured to the stroke's outer edge rather than its centre line, and it
			// is clamped at 0. With width 4, a raw distance of 3 gives 1 and a raw distance of 1
			// gives 0.
			if (simplePenStyle() != null) {
				distance -= simplePenStyle().lineWidth() / 2.f;
				if (distance > 0.f) ; else distance = 0.f;
			}
		}
		return distance;
	}

	// return distance between segment and bezierPath
	// - segmentPoint0, segmentPoint1: segment points to calculate
	// - pathIndex: index of path
	// return: distance from given segment (if invalid index specified, return MAXFLOAT)
	@Override
	protected float distanceToSegment_(PointF segmentPoint0, PointF segmentPoint1, int pathIndex)
	{
		float distance = 0.f;
		int pointIndex = pathIndex * 2;
		// Uses the same index check and edge adjustment as distanceToPoint_, applied to a segment
		// instead of a point.
		if (pointIndex+2 >= DrAcPointArray.count(m_bezierPoints)) {
			DrUtLogger.error(0, null); // invalid index
			distance = Float.MAX_VALUE;
		} else {
			PointF point0 =  DrAcPointArray.pointAtIndex(pointIndex++, m_bezierPoints);
			PointF point1 = DrAcPointArray.pointAtIndex(pointIndex++, m_bezierPoints);
			PointF point2 = DrAcPointArray.pointAtIndex(pointIndex++, m_bezierPoints);

			distance = DrUtPathUtility.getDistanceBetweenQuadCurveAndSegment(point0, point1, point2, segmentPoint0, segmentPoint1);
			if (simplePenStyle() != null) {
				distance -= simplePenStyle().lineWidth() / 2.f;
				if (distance > 0.f) ; else distance = 0.f;
			}
		}
		return distance;
	}

	//////////////////////////////////////////////////////////////////////
	// DrReducedStrokeElement

	@Override
	protected void destroy_()
	{
		// m_reducerDelta - primitive instance variable
		// m_reducerZoom - primitive instance variable

		m_segmentData = null;
		m_bezierPoints = null;

		super.destroy_();
	}

	@Override
	protected boolean applyVariationWithTransform_(Matrix xform, float angleInDegrees, float contentScale)
	{
		// The tolerance is scaled before the superclass applies the variation.
		updateReducerDeltaWithTransform(xform);

		return super.applyVariationWithTransform_(xform, angleInDegrees, contentScale);
	}

	//////////////////////////////////////////////////////////////////////
	// DrSimpleStrokeElement

	@Override
	protected void checkEraseIntervalsBySegmentWithPoints_(PointF segmentPoint0, PointF segmentPoint1,
			float segmentWidth, DrEraseContext eraseContext, int pathIndex)
	{
		// The curve's whole span, parameters pathIndex to pathIndex+1, is converted to indices.
		// The curve is skipped when the erase context already contains that interval for this
		// element's uid.
		double startIndex = indexFromParameter(pathIndex, m_bezierPoints);
		double endIndex = indexFromParameter(pathIndex + 1, m_bezierPoints);

		if (!eraseContext.containsInterval(startIndex, endIndex, uid())) {
			float penLineWidth = 0.f;
			if (simplePenStyle() != null) penLineWidth = simplePenStyle().lineWidth();
			// The intersection routine is given both the pen width and the eraser width, and it
			// fills up to two parameter pairs in this four-slot array.
			float[] parametersOfIntersections = new float[4];
			int count = DrUtPathUtility.checkIntersectionParametersOfQuadCurve(
					DrAcPointArray.pointAtIndex(pathIndex * 2, m_bezierPoints),
					DrAcPointArray.pointAtIndex(pathIndex * 2 + 1, m_bezierPoints),
					DrAcPointArray.pointAtIndex(pathIndex * 2 + 2, m_bezierPoints),
					penLineWidth,
					segmentPoint0,
					segmentPoint1,
					segmentWidth,
					parametersOfIntersections);

			float  p0 = parametersOfIntersections[0];
			float  p1 = parametersOfIntersections[1];
			float  p2 = parametersOfIntersections[2];
			float  p3 = parametersOfIntersections[3];

			// Curve-local parameters are offset by pathIndex before conversion. For example,
			// pathIndex 3 with p0 0.25 and p1 0.5 erases parameters 3.25 to 3.5; a count of 0 adds
			// nothing.
			switch (count) {
			case 1:
				eraseContext.addEraseInterval(indexFromParameter(pathIndex+p0, m_bezierPoints),
						indexFromParameter(pathIndex+p1, m_bezierPoints), uid());
				break;
			case 2:
				eraseContext.addEraseInterval(indexFromParameter(pathIndex+p0, m_bezierPoints),
						indexFromParameter(pathIndex+p1, m_bezierPoints), uid());
				eraseContext.addEraseInterval(indexFromParameter(pathIndex+p2, m_bezierPoints),
						indexFromParameter(pathIndex+p3, m_bezierPoints), uid());
				break;
			default: //0
				break;
			}
		}
	}

	@Override
	protected DrStrokeElement createSubStrokeWithIndices_(double startIndex, double endIndex)
	{
		DrReducedStrokeElement subStroke = null;

		// The index bounds are converted to curve parameters, so the sub-array is cut directly
		// from the quadratic curves.
		double startParameter = parameterFromIndex(startIndex, m_bezierPoints);
		double endParameter = parameterFromIndex(endIndex, m_bezierPoints);
		PointArray subPoints = DrUtPathUtility.getSubPointArrayOfQuadCurvesWithPointArray(m_bezierPoints, (float)startParameter, (float)endParameter, true);
		if (subPoints != null) {
			// The new element takes this element's model as its family and gets fresh reducer
			// settings from the current display zoom. Zoom is set first because the delta is
			// derived from it. A null return means the sub-array could not be built.
			subStroke = newReducedStrokeElementWithFamily(model(), context(), null);
			subStroke.setPenStyle(simplePenStyle());
			subStroke.setReducerZoom(context().displayZoom());
			subStroke.setReducerDelta(context().settings().reducerDelta / subStroke.reducerZoom());
			subStroke.setPoints(subPoints);
		} else {
			DrUtLogger.error(0, null);
		}

		return subStroke;
	}

	@Override
	protected void updatePath()
	{
		// All derived geometry is cleared first, so an empty point list leaves an empty path
		// rather than a stale one.
		DrAcPointArray.removeAllPoints(m_bezierPoints);
		bezierPath().reset();
		DrAcRectArray.removeAllRects(pathRects());

		if (DrAcPointArray.count(points()) == 0) {
			return;
		}

		DrUtReducer reducer = new DrUtReducer();
		reducer.setDelta(m_reducerDelta);
		reducer.setZoom(m_reducerZoom);

		// While initializing, the points are already reduced, so the stored segment data is used
		// only to rebuild the curves; nothing is written back to the model.
		if (isInitializing()) {
			reducer.setReducedPoints(points());
			reducer.setSegmentData(m_segmentData);
			reducer.setBezierPoints(m_bezierPoints);
			if (reducer.updateBezierPoints() == false) {
				DrUtLogger.error(0, null);
				return;
			}
		} else {
			// Otherwise the raw points are reduced and turned into curves, the element's points
			// are replaced by the reduced ones, and the new segment data is saved.
			reducer.setPoints(points());
			if (reducer.reducePoints() == false) {
				DrUtLogger.error(1, null);
				return;
			}
			reducer.setBezierPoints(m_bezierPoints);
			if (reducer.updateBezierPoints() == false) {
				DrUtLogger.error(2, null);
				return;
			}
			updatePoints(reducer.reducedPoints());
			m_segmentData = reducer.segmentData();
			if (model() != null) saveSegmentDataToModel(model(), m_segmentData);
		}

		// The path, the per-curve rects and the lengths are all rebuilt from the same curve chain.
		DrUtPathUtility.constructPathFromBezierPoints(m_bezierPoints, bezierPath(), pathRects(), false);
		updatePathLengthsWithBezierPoints(m_bezierPoints);
	}

	@Override
	protected boolean resizePathWithTransform(Matrix xform, float resizeX, float resizeY, PointF resizeFixedPoint)
	{
		boolean result = false;

		// A unit resize changes nothing and returns false. Mirroring signs are dropped, so the
		// tolerance is scaled by magnitude only.
		if (resizeX != 1.f || resizeY != 1.f) {
			resizeX = Math.abs(resizeX);
			resizeY = Math.abs(resizeY);
			updateReducerDeltaWithResizeX(resizeX, resizeY);
			// When either axis grows and the stroke is not a single point, the existing path and
			// rects are transformed in place. Otherwise they are rebuilt from m_bezierPoints,
			// which editWithContext_ transforms for resize edits.
			if ((resizeX >= 1.f || resizeY >= 1.f) && (this.isPoint() == false)) {
				bezierPath().transform(xform);
				for (int index = 0; index < DrAcRectArray.count(pathRects()); index++) {
					RectEx rect = DrAcRectArray.rectAtIndex(index, pathRects());
					rect = IOSUtil.CGRectApplyAffineTransform(rect, xform);
					DrAcRectArray.replaceRectAtIndex(index, rect, pathRects());
				}
			} else {
				bezierPath().reset();
				DrAcRectArray.removeAllRects(pathRects());
				DrUtPathUtility.constructPathFromBezierPoints(m_bezierPoints, bezierPath(), pathRects(), false);
			}
			updatePathLengthsWithBezierPoints(m_bezierPoints);
			updateBounds();
			result = true;
		}

		return result;
	}

	@Override
	protected boolean scalePathWithTransform(Matrix xform, float scale, PointF scaleFixedPoint)
	{
		boolean result = false;

		// Works like resizePathWithTransform with one factor on both axes, except that the
		// in-place path is used only when scale is strictly above 1.
		if (scale != 1.f) {
			scale = Math.abs(scale);
			updateReducerDeltaWithResizeX(scale, scale);
			if ((scale > 1.f) && (this.isPoint() == false)) {
				bezierPath().transform(xform);
				for (int index = 0; index < DrAcRectArray.count(pathRects()); index++) {
					RectEx rect = DrAcRectArray.rectAtIndex(index, pathRects());
					rect = IOSUtil.CGRectApplyAffineTransform(rect, xform);
					DrAcRectArray.replaceRectAtIndex(index, rect, pathRects());
				}
			} else {
				bezierPath().reset();
				DrAcRectArray.removeAllRects(pathRects());
				DrUtPathUtility.constructPathFromBezierPoints(m_bezierPoints, bezierPath(), pathRects(), false);
			}
			updatePathLengthsWithBezierPoints(m_bezierPoints);
			updateBounds();
			result = true;
		}

		return result;
	}

	@Override
	protected boolean rotatePathWithTransform(Matrix xform, float degree, PointF rotateFixedPoint)
	{
		boolean result = false;

		// Rotation leaves the tolerance unchanged. The path is transformed and each curve's rect
		// is recomputed from m_bezierPoints with zero extra width; a rect count that differs from
		// the previous one is logged as an error.
		if (degree != 0.f) {
			bezierPath().transform(xform);
			int previousCount = DrAcRectArray.count(pathRects());
			DrAcRectArray.removeAllRects(pathRects());
			int index = 0;
			PointF startPoint = DrAcPointArray.pointAtIndex(index++, m_bezierPoints);
			// Each pass reads a control point and an end point, and that end point starts the next
			// curve, giving one rect per curve.
			while (index < DrAcPointArray.count(m_bezierPoints)) {
				PointF controlPoint = DrAcPointArray.pointAtIndex(index++, m_bezierPoints);
				PointF endPoint = DrAcPointArray.pointAtIndex(index++, m_bezierPoints);
				DrAcRectArray.addRect(DrUtPathUtility.getQuadCurveBounds(startPoint, controlPoint, endPoint, 0.f), pathRects());
				startPoint = endPoint;
			}
			if (DrAcRectArray.count(pathRects()) != previousCount) {
				DrUtLogger.error(0, null);
			}
			updateBounds();
			result = true;
		}

		return result;
	}


	//////////////////////////////////////////////////////////////////////
	// static methods

	static boolean checkReducedStrokeElementModel(IModel model)
	{
		// True only for a stroke model whose stored type is REDUCED.
		return checkStrokeElementModel(model) && (getStrokeTypeFromModel(model) == DrStrokeType.REDUCED);
	}

	static float checkReducerDeltaFromModel(IModel model, float defaultValue)
	{
		float result = defaultValue;
		// A null model, or a model without the property, yields the caller's default.
		if (model != null) {
			result = DrAcModel.floatPropertyForName(MODEL_PROPERTY_REDUCER_DELTA, defaultValue, model);
		}
		return result;
	}

	static float checkReducerZoomFromModel(IModel model, float defaultValue)
	{
		float result = defaultValue;
		if (model != null) {
			result = DrAcModel.floatPropertyForName(MODEL_PROPERTY_REDUCER_ZOOM, defaultValue, model);
		}
		return result;
	}

	static List<Byte> getSegmentDataFromModel(IModel model)
	{
		List<Byte> segmentData = null;
		// Returns null for a null model; otherwise returns whatever the model holds under the
		// segment property.
		if (model != null) {
			segmentData = DrAcModel.mutableDataPropertyForName(MODEL_PROPERTY_SEGMENT_DATA, MIME_TYPE_OF_SEGMENT_DATA, model);
		}
		return segmentData;
	}

	static IModel newEmptyReducedStrokeElementModelWithFamily(IModel family)
	{
		IModel model = newEmptyStrokeElementModelWithFamily(family);
		// A null result from the base model factory is logged and returned as null; otherwise the
		// REDUCED type is written under the property "t".
		if (model != null) {
			DrAcModel.setIntPropertyForName("t", DrStrokeType.REDUCED, model);
		} else {
			DrUtLogger.error(0, null);
		}
		return model;
	}

	public static DrReducedStrokeElement newReducedStrokeElementWithFamily(IModel family, DrModuleContext moduleContext, DrEditContext editContext)
	{
		IModel model = null;
		// Without a family the element has no model, so the setters and updatePath skip every
		// model write.
		if (family != null) {
			model = newEmptyReducedStrokeElementModelWithFamily(family);
		}
		return (DrReducedStrokeElement)(new DrReducedStrokeElement()).initWithModel(model, moduleContext, editContext);
	}


	//////////////////////////////////////////////////////////////////////
	// private instance methods

	//////////////////////////////////////////////////////////////////////
	// reducerDelta

	private void updateReducerDeltaWithResizeX(float resizeX, float resizeY)
	{
		// Each factor's distance from 1 is compared. If both are within 0.001 the tolerance is
		// untouched; otherwise it is multiplied by the factor of the axis that changed more, with
		// ties going to Y. For example, factors 2 and 0.9 give offsets 1 and 0.1, so the tolerance
		// doubles.
		float scaleX = Math.abs(Math.abs(resizeX) - 1.f); // offset from 1.f
		float scaleY = Math.abs(Math.abs(resizeY) - 1.f); // offset from 1.f
		if (Math.max(scaleX, scaleY) <= 0.001f) return;
		if (scaleX > scaleY) {
			m_reducerDelta *= resizeX;
		} else {
			m_reducerDelta *= resizeY;
		}
		if (model() != null) saveReducerDeltaToModel(model(), m_reducerDelta);
	}


	private void updateReducerDeltaWithTransform(Matrix xform)
	{
		// Unit vectors are transformed and measured from the transformed origin, which gives each
		// axis's scale with translation cancelled. A pure rotation gives lengths of 1 and no
		// change, while a scale of 3 with any rotation triples the tolerance.
		PointF tpp0 = IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointZero, xform);
		PointF tpp1 = IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(1.f, 0.f), xform); // 1pt right
		PointF tpp2 = IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(0.f, 1.f), xform); // 1pt bottom
		float scaleX = DrUtPathUtility.getDistanceBetweenPoints(tpp0, tpp1);
		float scaleY = DrUtPathUtility.getDistanceBetweenPoints(tpp0, tpp2);
		float offsetX = Math.abs(scaleX - 1.f); // offset from 1.f
		float offsetY = Math.abs(scaleY - 1.f); // offset from 1.f
		if (Math.max(offsetX, offsetY) <= 0.001f) return;
		if (offsetX > offsetY) {
			m_reducerDelta *= scaleX;
		} else {
			m_reducerDelta *= scaleY;
		}
		if (model() != null) saveReducerDeltaToModel(model(), m_reducerDelta);
	}

	private static void saveReducerDeltaToModel(IModel model, float reducerDelta)
	{
		if (model != null) {
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_REDUCER_DELTA, reducerDelta, model);
		}
	}

	private static void saveReducerZoomToModel(IModel model, float reducerZoom)
	{
		if (model != null) {
			// A zoom of 1 is stored as a missing property; initWithTransform_ reads it back as 1
			// for a stored stroke, one that has segment data.
			if (reducerZoom != 1.f) {
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_REDUCER_ZOOM, reducerZoom, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_REDUCER_ZOOM, model);
			}
		}
	}

	private static void saveSegmentDataToModel(IModel model, List<Byte> segmentData)
	{
		if (model != null) {
			// Null segment data removes the property instead of storing an empty value.
			if (segmentData != null) {
				DrAcModel.setDataPropertyForName(MODEL_PROPERTY_SEGMENT_DATA, segmentData, MIME_TYPE_OF_SEGMENT_DATA, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_SEGMENT_DATA, model);
			}
		}
	}


}
