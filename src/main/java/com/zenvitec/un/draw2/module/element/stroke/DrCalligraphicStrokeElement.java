/*
 * Models a calligraphic stroke: it turns the element's input points into a filled outline path
 * using the pen's width, angle and rate, plus a reducer delta and zoom. updatePath is the hub.
 * While initializing, it rebuilds quadratic bezier control points from the already reduced points
 * and the stored segment data. Otherwise it reduces the points, replaces the element's points with
 * the reduced ones and saves new segment data. Edits and variation transforms first adjust the pen
 * style and reducer delta, then either shift the cached geometry directly or rebuild it through
 * updatePath followed by updateBounds. The reducer delta, reducer zoom and segment data are
 * mirrored into the model under short keys. Hit testing, erasing and sub-stroke creation treat the
 * bezier points as consecutive quad curves, where cover k (k >= 1) uses points 2(k-1) to 2(k-1)+2.
 */
package com.zenvitec.un.draw2.module.element.stroke;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.share.Path;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcRectArray;
import com.zenvitec.un.draw2.library.accessor.DrAcSprite;
import com.zenvitec.un.draw2.library.style.pen.DrStCalligraphicPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.calligrapher.DrUtCalligrapher;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.DrModuleSettings;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrEraseContext;
import com.zenvitec.un.draw2.module.element.DrHighlightContext;

import java.util.List;

public class DrCalligraphicStrokeElement extends DrStrokeElement {
	
	// properties in model.
	private final static String MODEL_PROPERTY_REDUCER_DELTA     = "d";
	/**
	 * The zoom key is dropped from the model whenever the zoom is 1.0, so its absence on load
	 * means 1.0 (see saveReducerZoomToModel and initWithTransform_).
	 */
	private final static String MODEL_PROPERTY_REDUCER_ZOOM      = "z";
	private final static String MODEL_PROPERTY_SEGMENT_DATA      = "g";
	/**
	 * Read once in initWithTransform_, subtracted from the incoming angle, then removed from the
	 * model so the correction is not applied on a later load.
	 */
	private final static String MODEL_PROPERTY_OLD_INTERNAL_ANGLE = "oi";
	
	// MIME-Type
	private final static String MIME_TYPE_OF_SEGMENT_DATA = "application/octet-stream";
	
	// instance members.
	private float m_reducerDelta;
	/**
	 * Display zoom at the time the points were reduced; it is passed to the calligrapher together
	 * with the delta on every rebuild.
	 */
	private float m_reducerZoom;
	/**
	 * Control points of consecutive quadratic curves that share endpoints: curve k uses points 2k,
	 * 2k+1 and 2k+2.
	 */
	private PointArray m_bezierPoints;
	private Path m_bezierPath;
	/**
	 * Opaque rect array handled only through DrAcRectArray; rect i is matched with curve i by
	 * coverAtIndex_ and distanceToSegment_.
	 */
	private Object m_pathRects;
	/**
	 * Final and mutated in place; it holds CGRectNull whenever there is no path or the path is
	 * empty.
	 */
	private final RectEx m_bounds = new RectEx();
	private DrStCalligraphicPenStyle m_calligraphicPenStyle;
	/**
	 * Bytes produced by the calligrapher when reducing and stored under "g"; with the reduced
	 * points they let updatePath rebuild beziers without reducing again.
	 */
	private List<Byte> m_segmentData;
	
	// properties.
	public float reducerDelta() {
		// A destroyed element logs and returns -1 as a sentinel instead of a stored delta.
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			return -1.0f;
		}
		
		return m_reducerDelta;
	}
	/**
	 * Refused while destroyed or active. Only the field and model change here; the path is rebuilt
	 * on the next updatePath, which is why createSubStrokeWithIndices_ sets the delta before
	 * setPoints.
	 */
	public void setReducerDelta(float reducerDelta) {
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			return;
		}
		
		if(isActive()) {
			DrUtLogger.error(1, null);
			return;
		}
		
		m_reducerDelta = reducerDelta;
		if(model() != null) {
			saveReducerDeltaToModel(model(), m_reducerDelta);
		}
	}
	
	public float reducerZoom() {
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			return 1.0f;
		}
		
		return m_reducerZoom;
	}
	/**
	 * Same guards as setReducerDelta; a zoom of exactly 1.0 removes the model key instead of
	 * storing it.
	 */
	public void setReducerZoom(float reducerZoom) {
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			return;
		}
		
		if(isActive()) {
			DrUtLogger.error(1, null);
			return;
		}
		
		m_reducerZoom = reducerZoom;
		if(model() != null) {
			saveReducerZoomToModel(model(), m_reducerZoom);
		}
	}
	
	public DrStCalligraphicPenStyle calligraphicPenStyle() {
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			return null;
		}
		
		return m_calligraphicPenStyle;
	}
	
	public List<Byte> segmentData() {
		if(isDestroyed()) {
			DrUtLogger.error(0, null);
			return null;
		}
		
		return m_segmentData;
	}

	// DrStrokeElement interfaces.
	@Override
	protected DrStrokeType strokeType_() {
		return DrStrokeType.CALLIGRAPHIC;
	}
	@Override
	protected RectEx bounds_() {
		return m_bounds;
	}
	/**
	 * Cover 0 is the whole stroke's bounds; each path rect adds one more cover, so an empty rect
	 * array still yields one cover.
	 */
	@Override
	protected int coverCount_() {
		return DrAcRectArray.count(m_pathRects) + 1;
	}
	@Override
	protected RectEx coverAtIndex_(int coverIndex) {
		// Maps cover 0 to m_bounds and cover k to rect k-1.
		return (coverIndex == 0) ? m_bounds : DrAcRectArray.rectAtIndex(coverIndex - 1, m_pathRects);
	}
	
	@Override
	protected void updateBounds() {
		// A missing or empty path gives CGRectNull bounds, which translatePathWithTransform checks
		// before offsetting; the bounds are set before super.updateBounds runs.
		if(m_bezierPath == null ||
		   m_bezierPath.resolve().isEmpty()) {
			m_bounds.set(IOSUtil.CGRectNull);
		} else {
			IOSUtil.CGPathGetPathBoundingBox(m_bezierPath, m_bounds);
		}
		
		super.updateBounds();
	}
	
	@Override
	protected boolean initWithTransform_(Matrix transform, float angleInDegrees, float contentScale) {
		// Defaults before reading the model: the delta is stored in content units, e.g. a settings
		// delta of 2 at display zoom 4 gives 0.5.
		m_reducerZoom = context().displayZoom();
		m_reducerDelta = context().settings().reducerDelta / m_reducerZoom;
		
		// initialize path info.
		m_bezierPoints = DrAcPointArray.newPointArray();
		m_bezierPath = Path.create();
		m_pathRects = DrAcRectArray.newRectArray();
		m_bounds.set(IOSUtil.CGRectNull);
		
		// load instance members from model.
		if(model() != null) {
			// Model values replace the defaults, and the delta is loaded before any transform
			// scales it.
			m_reducerDelta = DrCalligraphicStrokeElement.checkReducerDeltaFromModel(model(), m_reducerDelta);
			m_segmentData = DrCalligraphicStrokeElement.getSegmentDataFromModel(model());
			// When segment data exists, a missing zoom key falls back to 1.0, because
			// saveReducerZoomToModel removes the key exactly when the zoom was 1.0; without
			// segment data the current display zoom is kept.
			m_reducerZoom = DrCalligraphicStrokeElement.checkReducerZoomFromModel(model(), (m_segmentData != null) ? 1.0f : m_reducerZoom);
		}
		
		// A non-identity transform scales the delta by the transform's dominant stretch and saves
		// it.
		if(!IOSUtil.CGAffineTransformIsIdentity(transform)) {
			// apply the transform and update m_reducerDelta.
			updateReducerDeltaWithTransform(transform);
		}
		
		// penStyle() is read only after the superclass init has succeeded.
		if(!super.initWithTransform_(transform, angleInDegrees, contentScale)) {
			DrUtLogger.error(0, null);
			return false;
		}
		
		// initialize the instance.
		m_calligraphicPenStyle = (penStyle() != null) ? (DrStCalligraphicPenStyle)penStyle() : null;
		
		//
		// update the stroke by information that set  "after"  calling super-class's initWithTransform_(). 
		//
		if(model() != null && m_calligraphicPenStyle != null) {
			// The stored angle is subtracted from the caller's angle so that
			// updateCalligraphicPenStyleWithTransform rotates the pen only by the remainder.
			Number oi = DrAcModel.floatPropertyForName(MODEL_PROPERTY_OLD_INTERNAL_ANGLE, model());
			if(oi != null) {
				angleInDegrees -= oi.floatValue();
				DrAcModel.removePropertyForName(MODEL_PROPERTY_OLD_INTERNAL_ANGLE, model());
			}
		}
		
		// Pen style first, because updatePath reads its width, angle and rate; bounds last,
		// because they come from the new path. updatePath takes its isInitializing branch when
		// that flag is set.
		updateCalligraphicPenStyleWithTransform(transform, angleInDegrees, contentScale);
		updatePath();
		updateIndexes();
		updateBounds();
		
		return true;
	}
	
	@Override
	protected void destroy_() {
		// Fields are released before super.destroy_, as the note below requires.
		m_segmentData = null;
		m_bezierPoints = null;
		m_bezierPath = null;
		m_pathRects = null;
		m_calligraphicPenStyle = null;
		
		// Don't add any statement after 'super destroy_'.
		super.destroy_();
	}
	
	@Override
	protected boolean editWithContext_(DrEditContext editContext) {
		boolean edited = false;
		// The superclass edit runs first; with no points left there is nothing to rebuild, so the
		// edit reports false.
		super.editWithContext_(editContext);
		
		if(DrAcPointArray.count(points()) == 0) {
			return false;
		}
		
		// update m_calligraphicPenStyle and update the pen style.
		//      - update line width, pen angle and pen rate from given transform.
		updateCalligraphicPenStyleWithTransform(editContext.transform(), editContext.angleInDegrees(), editContext.contentScale());
		
		// TRANSLATE shifts the cached geometry, RESIZE and SCALE rebuild it from points(), and
		// ROTATE transforms the points and path and then recomputes the rects.
		switch(editContext.editType()) {
		case TRANSLATE:
			// update path and indexes and transform path using transform.
			edited = translatePathWithTransform(editContext.transform(), editContext.translateX(), editContext.translateY());
			break;
		case RESIZE: {
			// update path and indexes and transform path using transform.
			edited = resizePathWithTransform(editContext.transform(), editContext.resizeX(), editContext.resizeY(), editContext.fixedPoint());
			break;
		}
		case SCALE: {
			// update path and indexes and transform path using transform.
			edited = scalePathWithTransform(editContext.transform(), editContext.scale(), editContext.fixedPoint());
			break;
		}
		case ROTATE: {
			// update path and indexes and transform path using transform.
			edited = rotatePathWithTransform(editContext.transform(), editContext.angleInDegrees(), editContext.fixedPoint());
			break;
		}
		case EDIT_EXTRA_HANDLE:
			// do nothing.
			break;
		default:
			DrUtLogger.error(0, null);
			break;
		}
		
		return edited;
	}
	/**
	 * Bezier points, rects and bounds are offset by translateX/translateY, while the path is moved
	 * with the matrix; both describe the same move. A zero offset reports no edit.
	 */
	private boolean translatePathWithTransform(Matrix transform, float translateX, float translateY) {
		// do nothing if translation is identity.
		if(translateX == 0.0f && translateY == 0.0f) {
			return false;
		}
		
		// update point array.
		int i;
		for(i=0; i<DrAcPointArray.count(m_bezierPoints); i++) {
			PointF point = DrAcPointArray.pointAtIndex(i, m_bezierPoints);
			
			DrAcPointArray.replacePointAtIndex(i, point.x + translateX, point.y + translateY, m_bezierPoints);
		}
		
		// update path.
		if(m_bezierPath != null) {
			m_bezierPath.transform(transform);
		}
		
		// update path rects.
		for(i=0; i<DrAcRectArray.count(m_pathRects); i++) {
			RectEx rect = DrAcRectArray.rectAtIndex(i, m_pathRects);
			
			// The offset rect is written back with replaceRectAtIndex.
			rect.offset(translateX, translateY);
			
			DrAcRectArray.replaceRectAtIndex(i, rect, m_pathRects);
		}
		
		// update bounds.
		if(!IOSUtil.CGRectIsNull(m_bounds)) {
			// Null bounds stay null instead of being offset.
			m_bounds.offset(translateX, translateY);
		}
		
		return true;
	}
	/**
	 * Scales the delta by the dominant resize factor, then rebuilds the path and bounds from
	 * points(); unlike init, indexes are not updated here.
	 */
	private boolean resizePathWithTransform(Matrix transform, float resizeX, float resizeY, PointF fixedPoint) {
		if(resizeX == 1.0f && resizeY == 1.0f) {
			return false;
		}
		
		// calculate new reducer delta.
		updateReducerDeltaWithResizeX(resizeX, resizeY);
		updatePath();
		updateBounds();
		
		return true;
	}
	/**
	 * A uniform scale is handled like a resize with equal factors, e.g. scale 1.5 multiplies the
	 * delta by 1.5.
	 */
	private boolean scalePathWithTransform(Matrix transform, float scale, PointF fixedPoint) {
		if(scale == 1.0f) {
			return false;
		}
		
		// calculate new reducer delta.
		updateReducerDeltaWithResizeX(scale, scale);
		updatePath();
		updateBounds();
		
		return true;
	}
	private boolean rotatePathWithTransform(Matrix transform, float angleInDegrees, PointF fixedPoint) {
		if(angleInDegrees == 0.0f) {
			return false;
		}
		
		// update point array.
		for(int i=0; i<DrAcPointArray.count(m_bezierPoints); i++) {
			PointF point = DrAcPointArray.pointAtIndex(i, m_bezierPoints);
			
			point = IOSUtil.CGPointApplyAffineTransform(point, transform);
			
			DrAcPointArray.replacePointAtIndex(i, point, m_bezierPoints);
		}
		
		// update path.
		if(m_bezierPath != null) {
			m_bezierPath.transform(transform);
		}
		
		// update path rects.
		m_pathRects = DrUtPathUtility.getPathRectsFromBezierPoints(m_bezierPoints, 0.0f);
		
		// update bounds.
		updateBounds();
		
		return true;
	}
	
	@Override
	protected void highlightWithContext_(DrHighlightContext highlightContext) {
		// With no pen style or no drawable path, no highlight is produced.
		if(m_calligraphicPenStyle == null || 
		   m_bezierPath == null || 
		   m_bezierPath.resolve().isEmpty()) {
			return;
		}
		
		switch(highlightContext.process()) {
		case ADD:
		case REPAINT: // when repaint, create shadow and add it to snapShot.
			// ADD and REPAINT both need a snapshot to attach the shadow sprite to; without one
			// nothing is added.
			if(highlightContext.snapShot() == null) {
				return;
			}
			
			// add shadow highlight.
			Sprite highlight = DrAcSprite.newSprite();
			DrModuleSettings settings = context().settings();
			// Holds the inverse of the display zoom, so the shadow offset and blur keep a constant
			// on-screen size, e.g. at zoom 2 an offset of 4 becomes 2 content units.
			float displayZoom = 1 / context().displayZoom();
			Integer highlightColor = highlightBaseColor();
			DrAcSprite.setDropShadowWithColor(highlightColor, 1.0f, settings.highlightDropShadowOffset.x * displayZoom, settings.highlightDropShadowOffset.y * displayZoom, settings.highlightDropShadowBlur * displayZoom, highlight);
			// Both ink types fill the outline with the line color and a zero-width line; GRADATION
			// then draws a gradient over it.
			switch(m_calligraphicPenStyle.inkType()) {
			case STANDARD:
				// create path sprite.
				DrAcSprite.setLineWidth(0, highlight);
				DrAcSprite.setLineColor(m_calligraphicPenStyle.lineColor(), highlight);
				DrAcSprite.setLineAlpha(m_calligraphicPenStyle.lineAlpha(), highlight);
				DrAcSprite.setFillColor(m_calligraphicPenStyle.lineColor(), highlight);
				DrAcSprite.setFillAlpha(m_calligraphicPenStyle.lineAlpha(), highlight);
				DrAcSprite.drawPath(m_bezierPath, highlight);
				break;
			case GRADATION:
				// create path sprite.
				DrAcSprite.setLineWidth(0, highlight);
				DrAcSprite.setLineColor(m_calligraphicPenStyle.lineColor(), highlight);
				DrAcSprite.setLineAlpha(m_calligraphicPenStyle.lineAlpha(), highlight);
				DrAcSprite.setFillColor(m_calligraphicPenStyle.lineColor(), highlight);
				DrAcSprite.setFillAlpha(m_calligraphicPenStyle.lineAlpha(), highlight);
				DrAcSprite.drawPath(m_bezierPath, highlight);
				
				// The gradient runs diagonally from the top-left to the bottom-right corner of the
				// stroke bounds.
				PointF startPoint = new PointF(m_bounds.x, m_bounds.y);
				PointF endPoint = new PointF(m_bounds.x + m_bounds.width, m_bounds.y + m_bounds.height);
				Integer startColor, endColor;
				// Null or empty ink colors use the line color at both ends, one color is used at
				// both ends, and with two or more only the first two are used.
				if(m_calligraphicPenStyle.inkColors() != null) {
					switch(m_calligraphicPenStyle.inkColors().size()) {
					case 0:
						startColor = m_calligraphicPenStyle.lineColor();
						endColor = startColor;
						break;
					case 1:
						startColor = m_calligraphicPenStyle.inkColors().get(0);
						endColor = startColor;
						break;
					default:
						startColor = m_calligraphicPenStyle.inkColors().get(0);
						endColor = m_calligraphicPenStyle.inkColors().get(1);
						break;
					}
				} else {
					startColor = m_calligraphicPenStyle.lineColor();
					endColor = startColor;
				}
				DrAcSprite.drawLinearGradientPath(m_bezierPath,
												  startPoint, startColor,
												  m_calligraphicPenStyle.lineAlpha(),
												  endPoint, endColor,
												  m_calligraphicPenStyle.lineAlpha(),
												  highlight);
				break;
			default:
				break;
			}
			
			// The shadow is added as a child of the snapshot and the stroke bounds are registered
			// so the snapshot's area covers it.
			DrAcSprite.addChild(highlight, highlightContext.snapShot());
			highlightContext.addSnapShotBounds(m_bounds);
			
			break;
		// Removing or editing a highlight needs no work from this element.
		case REMOVE:
		case EDIT:
			break;
		default:
			DrUtLogger.error(0, null);
			break;
		}
	}
	
	@Override
	protected float distanceToPoint_(PointF targetPoint, int coverIndex) {
		// The result is binary: 0 inside the filled outline, otherwise Float.MAX_VALUE; the cover
		// index is not used.
		return (IOSUtil.CGPathContainsPoint(m_bezierPath, null, targetPoint, false)) ? 0.0f : Float.MAX_VALUE;
	}
	
	@Override
	protected float distanceToSegment_(PointF aPoint, PointF bPoint, int coverIndex) {
		// return the distance between end points of segment and lines of path.
		if(coverIndex == 0) {
			return Float.MAX_VALUE;
		} else if(IOSUtil.CGPathContainsPoint(m_bezierPath, null, aPoint, false) ||
				  IOSUtil.CGPathContainsPoint(m_bezierPath, null, bPoint, false)) {
			return 0.0f;
		} else {
			// Cover 3, for example, gives pointIndex 4 and uses control points 4, 5 and 6.
			int pointIndex = (coverIndex-1) * 2;
			return DrUtPathUtility.getDistanceBetweenQuadCurveAndSegment(DrAcPointArray.pointAtIndex(pointIndex+0, m_bezierPoints), DrAcPointArray.pointAtIndex(pointIndex+1, m_bezierPoints), DrAcPointArray.pointAtIndex(pointIndex+2, m_bezierPoints), aPoint, bPoint);
		}
	}
	
	@Override
	protected void repaint_() {
		// clear the shape
		DrAcSprite.clear(sprite());
		
		// The sprite is cleared first, so a missing style or empty path leaves it blank.
		if(m_calligraphicPenStyle == null || 
		   m_bezierPath == null || 
		   m_bezierPath.resolve().isEmpty()) {
			return;
		}
		
		switch(m_calligraphicPenStyle.inkType()) {
		case STANDARD:
			// create path sprite.
			DrAcSprite.setLineWidth(0, sprite());
			DrAcSprite.setLineColor(m_calligraphicPenStyle.lineColor(), sprite());
			DrAcSprite.setLineAlpha(m_calligraphicPenStyle.lineAlpha(), sprite());
			DrAcSprite.setFillColor(m_calligraphicPenStyle.lineColor(), sprite());
			DrAcSprite.setFillAlpha(m_calligraphicPenStyle.lineAlpha(), sprite());
			DrAcSprite.drawPath(m_bezierPath, sprite());
			break;
		// Unlike the highlight, the gradient here is drawn alone, with no solid fill under it.
		case GRADATION:
			
			PointF startPoint = new PointF(m_bounds.x, m_bounds.y);
			PointF endPoint = new PointF(m_bounds.x + m_bounds.width, m_bounds.y + m_bounds.height);
			Integer startColor, endColor;
			if(m_calligraphicPenStyle.inkColors() != null) {
				switch(m_calligraphicPenStyle.inkColors().size()) {
				case 0:
					startColor = m_calligraphicPenStyle.lineColor();
					endColor = startColor;
					break;
				case 1:
					startColor = m_calligraphicPenStyle.inkColors().get(0);
					endColor = startColor;
					break;
				default:
					startColor = m_calligraphicPenStyle.inkColors().get(0);
					endColor = m_calligraphicPenStyle.inkColors().get(1);
					break;
				}
			} else {
				startColor = m_calligraphicPenStyle.lineColor();
				endColor = startColor;
			}
			DrAcSprite.drawLinearGradientPath(
					m_bezierPath,
					startPoint, startColor,
					m_calligraphicPenStyle.lineAlpha(),
					endPoint, endColor,
					m_calligraphicPenStyle.lineAlpha(),
					sprite());
			
			break;
		default:
			break;
		}
	}
	
	@Override
	protected boolean applyPoints_() {
		// update path.
		updatePath();
		updateIndexes();
		updateBounds();
		
		return true;
	}
	
	@Override
	protected boolean applyVariationWithTransform_(Matrix transform, float angleInDegrees, float contentScale) {
		// Pen style, then delta, then geometry: updatePath needs both the adjusted style and the
		// scaled delta.
		super.applyVariationWithTransform_(transform, angleInDegrees, contentScale);
		
		// update m_calligraphicPenStyle and update the pen style.
		//      - update line width, pen angle and pen rate from given transform.
		updateCalligraphicPenStyleWithTransform(transform, angleInDegrees, contentScale);
		
		// apply the transform and update m_reducerDelta.
		updateReducerDeltaWithTransform(transform);
		
		// after applying variation, reduce points, update beziers, path, path rects and bounds.
		updatePath();
		updateBounds();
		
		return true;
	}
	
	@Override
	protected boolean checkPenStyle_(DrStPenStyle penStyle) {
		// instanceof is already false for null, so the null test does not change the result.
		return penStyle != null && penStyle instanceof DrStCalligraphicPenStyle;
	}
	
	@Override
	protected boolean applyPenStyle_(DrStPenStyle penStyle, DrStPenStyle oldPenStyle) {
		m_calligraphicPenStyle = (penStyle != null) ? (DrStCalligraphicPenStyle)penStyle : null;
		
		// Only a changed style returns true. The geometry is rebuilt only when the width, angle or
		// rate differ, or when exactly one of the styles is null; a color-only change repaints
		// without reshaping.
		if(penStyle == null || !penStyle.isEqualToPenStyle(oldPenStyle)) {
			boolean bNeedPathUpdate = true;
			if(m_calligraphicPenStyle != null) {
				if(oldPenStyle != null) {
					DrStCalligraphicPenStyle calligraphicPenStyle = (DrStCalligraphicPenStyle)oldPenStyle;
					// The old style is cast without a type check, so it must be calligraphic when
					// non-null.
					if(m_calligraphicPenStyle.lineWidth() == calligraphicPenStyle.lineWidth() &&
					   m_calligraphicPenStyle.penAngle() == calligraphicPenStyle.penAngle() &&
					   m_calligraphicPenStyle.penRate() == calligraphicPenStyle.penRate()) {
						bNeedPathUpdate = false;
					}
				}
			} else {
				if(oldPenStyle == null) {
					bNeedPathUpdate = false;
				}
			}
			
			if(bNeedPathUpdate) {
				updatePath();
				updateBounds();
			}
			
			return true;
		}
		
		return false;
	}
	
	@Override
	protected void checkEraseIntervalsBySegmentWithPoints_(PointF aPoint, PointF bPoint, float segmentWidth, DrEraseContext eraseContext, int coverIndex) {
		// coverIndex: 0, stroke, 1-n, child path rect
		// calc intersection between bounds and the segment that width is segmentWidth.
		if(coverIndex == 0) {
			return;
		}
		
		// convert index to param.
		int segmentIndex = coverIndex - 1;
		// The curve spans parameters segmentIndex to segmentIndex+1, which are converted to
		// element indexes so they can be compared with intervals already recorded.
		double startIndex = indexFromParameter(segmentIndex, m_bezierPoints);
		double endIndex   = indexFromParameter(segmentIndex + 1, m_bezierPoints);
		
		// A curve that is already fully inside a recorded interval is not tested again.
		if(eraseContext.containsInterval(startIndex, endIndex, uid())) {
			return;
		}
		
		// get element points.
		int pointIndex = segmentIndex * 2;
		
		// Receives up to two start/end parameter pairs local to the curve, and the call returns
		// how many pairs it filled.
		float[] data = new float[]{0, 0, 0, 0};
		int countParameters = DrUtPathUtility.checkIntersectionParametersOfQuadCurve(DrAcPointArray.pointAtIndex(pointIndex, m_bezierPoints), DrAcPointArray.pointAtIndex(pointIndex+1, m_bezierPoints), DrAcPointArray.pointAtIndex(pointIndex+2, m_bezierPoints), 0, aPoint, bPoint, segmentWidth, data);
		
		float sParam1 = data[0], eParam1 = data[1], sParam2 = data[2], eParam2 = data[3];
		
		switch(countParameters) {
		case 1:
			// Local parameters are offset by the curve index, e.g. curve 2 with 0.25 to 0.5
			// becomes 2.25 to 2.5 before conversion to indexes.
			eraseContext.addEraseInterval(indexFromParameter(segmentIndex + sParam1, m_bezierPoints), indexFromParameter(segmentIndex + eParam1, m_bezierPoints), uid());
			break;
		case 2:
			eraseContext.addEraseInterval(indexFromParameter(segmentIndex + sParam1, m_bezierPoints), indexFromParameter(segmentIndex + eParam1, m_bezierPoints), uid());
			eraseContext.addEraseInterval(indexFromParameter(segmentIndex + sParam2, m_bezierPoints), indexFromParameter(segmentIndex + eParam2, m_bezierPoints), uid());
			break;
		case 0:
		default:
			break;
		}
	}
	
	@Override
	protected DrStrokeElement createSubStrokeWithIndices_(double aIndex, double bIndex) {
		// get param from index.
		double aParam = parameterFromIndex(aIndex, m_bezierPoints);
		double bParam = parameterFromIndex(bIndex, m_bezierPoints);
		
		PointArray subPoints = DrUtPathUtility.getSubPointArrayOfQuadCurvesWithPointArray(m_bezierPoints, (float)aParam, (float)bParam, true);
		if(subPoints == null) {
			DrUtLogger.error(0, null);
			return null;
		}
		
		// The new element shares this element's model as its family and gets no edit context.
		DrCalligraphicStrokeElement stroke = DrCalligraphicStrokeElement.newCalligraphicStrokeElementWithFamily(model(), context(), null);
		stroke.setPenStyle(m_calligraphicPenStyle);
		stroke.setReducerZoom(context().displayZoom());
		// Zoom and delta come from the current display zoom and settings, not from this element,
		// and they are set before setPoints so the rebuild uses them.
		stroke.setReducerDelta(context().settings().reducerDelta / stroke.reducerZoom());
		stroke.setPoints(subPoints);
		
		return stroke;
	}
	
	//
	// class methods.
	//
	public static boolean checkCalligraphicStrokeElementModel(IModel model) {
		// The model must pass the generic stroke check and also carry the calligraphic stroke
		// type.
		return DrStrokeElement.checkStrokeElementModel(model) &&
			   DrStrokeElement.getStrokeTypeFromModel(model) == DrStrokeType.CALLIGRAPHIC;
	}
	
	public static float checkReducerDeltaFromModel(IModel model, float defaultValue) {
		// A null model returns the default unchanged.
		return (model != null) ? DrAcModel.floatPropertyForName(MODEL_PROPERTY_REDUCER_DELTA, defaultValue, model) : defaultValue;
	}
	
	public static float checkReducerZoomFromModel(IModel model, float defaultValue) {
		return (model != null) ? DrAcModel.floatPropertyForName(MODEL_PROPERTY_REDUCER_ZOOM, defaultValue, model) : defaultValue;
	}
	
	public static List<Byte> getSegmentDataFromModel(IModel model) {
		return (model == null) ? null : DrAcModel.mutableDataPropertyForName(MODEL_PROPERTY_SEGMENT_DATA, MIME_TYPE_OF_SEGMENT_DATA, model);
	}
	
	//
	// static methods.
	//
	public static IModel newEmptyCalligraphicStrokeElementModelWithFamily(IModel family) {
		IModel newModel = DrStrokeElement.newEmptyStrokeElementModelWithFamily(family);
		if(newModel != null) {
			// Marks the model as calligraphic so checkCalligraphicStrokeElementModel accepts it.
			DrAcModel.setIntPropertyForName("t", DrStrokeType.CALLIGRAPHIC, newModel);
		} else {
			DrUtLogger.error(0, null);
		}
		
		return newModel;
	}
	
	public static DrCalligraphicStrokeElement newCalligraphicStrokeElementWithFamily(IModel family, DrModuleContext moduleContext, DrEditContext editContext) {
		IModel model = null;
		// Without a family the element is built with no model, and every save-to-model step is
		// skipped.
		if(family != null) {
			model = DrCalligraphicStrokeElement.newEmptyCalligraphicStrokeElementModelWithFamily(family);
		}
		
		return (DrCalligraphicStrokeElement)(new DrCalligraphicStrokeElement()).initWithModel(model, moduleContext, editContext);
	}
	
	//
	// private methods.
	//
	
	private void updatePath() {
		// initialize path info.
		DrAcPointArray.removeAllPoints(m_bezierPoints);
		DrAcRectArray.removeAllRects(m_pathRects);
		m_bezierPath = null;
		
		// Geometry is cleared before this check, so any early return leaves a null path that
		// repaint, highlight and updateBounds treat as nothing to draw.
		if(DrAcPointArray.count(points()) == 0 || m_calligraphicPenStyle == null) {
			return;
		}
		
		DrUtCalligrapher calligrapher = new DrUtCalligrapher();
		calligrapher.setDelta(m_reducerDelta);
		calligrapher.setZoom(m_reducerZoom);
		// Thin pens are raised to the settings minimum for the outline only, e.g. width 0.5 with a
		// minimum of 1 uses 1; the pen style itself is not changed.
		if(m_calligraphicPenStyle.lineWidth() < context().settings().minPenSize) {
			calligrapher.setPenWidth(context().settings().minPenSize);
		} else {
			calligrapher.setPenWidth(m_calligraphicPenStyle.lineWidth());
		}
		calligrapher.setPenAngle(m_calligraphicPenStyle.penAngle());
		calligrapher.setPenRate(m_calligraphicPenStyle.penRate());
		
		if(isInitializing()) {
			// points are already reduced; rebuild beziers from the stored segment data.
			calligrapher.setReducedPoints(points());
			// The segment data comes from the model and may be null if none was stored.
			calligrapher.setSegmentData(m_segmentData);
			calligrapher.setBezierPoints(m_bezierPoints);
			if(!calligrapher.updateBezierPaths()) {
				DrUtLogger.error(0, null);
				return;
			}
			
			// Only the first path produced by the calligrapher is kept.
			m_bezierPath = calligrapher.bezierPaths().get(0).getPath();
		} else {
			// reduce the points.
			calligrapher.setPoints(points());
			// Reduction runs on the current points; if it fails, the geometry stays cleared.
			if(!calligrapher.reducePoints()) {
				DrUtLogger.error(1, null);
				return;
			}
			
			// create beziers.
			calligrapher.setBezierPoints(m_bezierPoints);
			if(!calligrapher.updateBezierPaths()) {
				DrUtLogger.error(2, null);
				return;
			}
			
			// create path.
			m_bezierPath = calligrapher.bezierPaths().get(0).getPath();
			
			// replace the points by reduced points.
			updatePoints(calligrapher.reducedPoints());
			
			// set new segment data.
			m_segmentData = calligrapher.segmentData();
			// The element's points are now the reduced ones, so the segment data is saved to the
			// model to let a later load take the initializing branch.
			if(model() != null) {
				saveSegmentDataToModel(model(), m_segmentData);
			}
		}
		
		// get path rects.
		m_pathRects = DrUtPathUtility.getPathRectsFromBezierPoints(m_bezierPoints, 0.0f);
		
		// update length and segment length.
		updatePathLengthsWithBezierPoints(m_bezierPoints);
	}
	
	private void updateCalligraphicPenStyleWithTransform(Matrix transform, float angleInDegrees, float contentScale) {
		// A negative determinant means the transform mirrors the drawing.
		boolean bMirror = (DrUtMathUtility.determinantOfTransform(transform) < 0) ? true : false;
		
		// Without a mirror, rotation or scale change, the pen style is left as it is.
		if(m_calligraphicPenStyle == null || (!bMirror && angleInDegrees == 0.0f && contentScale == 1.0f)) {
			// do nothing.
			return;
		}
		// The clone's size is scaled by contentScale, and it keeps the current style's model.
		DrStCalligraphicPenStyle newCalligraphicPenStyle = (DrStCalligraphicPenStyle)m_calligraphicPenStyle.cloneWithScale(contentScale, m_calligraphicPenStyle.model());
		
		if(angleInDegrees != 0.0f) {
			// Rotating the content by an angle turns the pen by the opposite amount, and
			// adjustDegree normalizes the result.
			newCalligraphicPenStyle.setPenAngle(DrUtMathUtility.adjustDegree(newCalligraphicPenStyle.penAngle() - angleInDegrees));
		}
		
		if(bMirror) {
			// A mirror reflects the pen angle, e.g. 30 becomes 330.
			newCalligraphicPenStyle.setPenAngle(360 - newCalligraphicPenStyle.penAngle());
		}
		
		// The field is re-read from penStyle() only when the superclass accepted the new style.
		if(updatePenStyle(newCalligraphicPenStyle)) {
			m_calligraphicPenStyle = (DrStCalligraphicPenStyle)penStyle();
		}
	}
	
	/**
	 * Absolute values make a flip (-1) count as no resize.
	 */
	private void updateReducerDeltaWithResizeX(float resizeX, float resizeY) {
		// scale the delta by the resize factor that differs most from 1.
		float scale;
		float absResizeX = Math.abs(resizeX);
		float absResizeY = Math.abs(resizeY);
		
		float absSubOneResizeX = Math.abs(absResizeX - 1.0f);
		float absSubOneResizeY = Math.abs(absResizeY - 1.0f);
		
		if(Math.max(absSubOneResizeX, absSubOneResizeY) <= 0.001f) {
			return;
		}
		
		// The factor farthest from 1 wins, e.g. 1.2 and 0.7 give distances 0.2 and 0.3, so the
		// delta is multiplied by 0.7; ties use Y.
		if(absSubOneResizeX > absSubOneResizeY) {
			scale = absResizeX;
		} else {
			scale = absResizeY;
		}
		
		m_reducerDelta *= scale;
		if(model() != null) {
			saveReducerDeltaToModel(model(), m_reducerDelta);
		}
	}
	
	/**
	 * The images of the unit vectors, taken relative to the image of the origin, cancel
	 * translation. For example, scale 2 with a 90-degree rotation stretches both vectors to length
	 * 2.
	 */
	private void updateReducerDeltaWithTransform(Matrix transform) {
		// measure how the transform stretches the unit vectors.
		PointF transformedPoints0 = IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointZero, transform);
		PointF transformedPoints1 = IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(1, 0), transform);
		PointF transformedPoints2 = IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(0, 1), transform);
		
		// These lengths are never negative, so no abs is needed, unlike in
		// updateReducerDeltaWithResizeX.
		float resizeX = DrUtPathUtility.getDistanceBetweenPoints(transformedPoints0, transformedPoints1);
		float resizeY = DrUtPathUtility.getDistanceBetweenPoints(transformedPoints0, transformedPoints2);
		
		float scale;
		float absSubOneResizeX = Math.abs(resizeX - 1.0f);
		float absSubOneResizeY = Math.abs(resizeY - 1.0f);
		
		// Stretches within 0.001 of 1 leave the delta and model untouched.
		if(Math.max(absSubOneResizeX, absSubOneResizeY) <= 0.001f) {
			return;
		}
		
		if(absSubOneResizeX > absSubOneResizeY) {
			scale = resizeX;
		} else {
			scale = resizeY;
		}
		
		m_reducerDelta *= scale;
		if(model() != null) {
			saveReducerDeltaToModel(model(), m_reducerDelta);
		}
	}
	
	private void updateIndexes() {
		// With no base stroke the indexes span 0 to 1; a base stroke with an index above 1 is
		// logged and reset to that full range.
		if(baseStrokeId() == null) {
			setIndexesWithBaseStrokeId(null, 0.0, 1.0);
		} else if(startIndex() > 1.0 || endIndex() > 1.0) {
			DrUtLogger.error(0, null);
			setIndexesWithBaseStrokeId(null, 0.0, 1.0);
		}
	}
	
	//
	// model handling methods.
	//
	private static void saveReducerDeltaToModel(IModel model, float reducerDelta) {
		if(model != null) {
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_REDUCER_DELTA, reducerDelta, model);
		}
	}
	
	private static void saveReducerZoomToModel(IModel model, float reducerZoom) {
		if(model != null) {
			// A zoom of 1.0 removes the key, which initWithTransform_ reads back as 1.0 when
			// segment data exists.
			if(reducerZoom != 1.0f) {
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_REDUCER_ZOOM, reducerZoom, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_REDUCER_ZOOM, model);
			}
		}
	}
	
	private static void saveSegmentDataToModel(IModel model, List<Byte> segmentData) {
		if(model != null) {
			// Null segment data removes the stored bytes instead of writing an empty value.
			if(segmentData != null) {
				DrAcModel.setDataPropertyForName(MODEL_PROPERTY_SEGMENT_DATA, segmentData, MIME_TYPE_OF_SEGMENT_DATA, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_SEGMENT_DATA, model);
			}
		}
	}
}
