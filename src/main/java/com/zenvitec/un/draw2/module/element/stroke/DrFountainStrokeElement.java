/*
 * Turns a recorded pen path into a filled outline of varying width, built by DrUtFountainer from
 * the element's points and the current DrStFountainPenStyle. The reducer delta and zoom, the two
 * distance values, and two byte blobs (segment data and pen attribute data) are written to the
 * element's model whenever they change, and read back in initWithTransform_. The derived geometry
 * is rebuilt by updatePathWithReRedution and kept in fields: bezier points, a filled Path, one
 * cover rect per segment, and the bounds. Edits either move that cached geometry directly
 * (translate, rotate) or transform the pen attribute data and rebuild. Cover 0 is the whole-stroke
 * bounds and cover i is segment i-1; hit testing and erasing use that numbering.
 */
package com.zenvitec.un.draw2.module.element.stroke;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.zenvitec.ci.StrokeCutter;
import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.share.Path;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcRectArray;
import com.zenvitec.un.draw2.library.accessor.DrAcSprite;
import com.zenvitec.un.draw2.library.style.pen.DrStFountainPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.fountainer.DrUtFountainer;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.DrModuleSettings;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrEraseContext;
import com.zenvitec.un.draw2.module.element.DrHighlightContext;

import java.util.List;

/**
 * Stroke element of type FOUNTAIN. With reRedution true, points from applyPoints_ are reduced and
 * fitted. With false, points are treated as already reduced and are drawn again from the stored
 * segment and pen attribute data.
 */
public class DrFountainStrokeElement extends DrStrokeElement
{
	public static final String MODEL_PROPERTY_REDUCER_DELTA	= "d";
	public static final String MODEL_PROPERTY_REDUCER_ZOOM	= "z";
	public static final String MODEL_PROPERTY_SEGMENT_DATA	= "g";
	public static final String MODEL_PROPERTY_PENATTR_DATA	= "q";
	public static final String MODEL_PROPERTY_SCDIST		= "sc";
	public static final String MODEL_PROPERTY_WCDIST		= "wc";
	
	/**
	 * Both blobs use the same generic binary MIME type, and the same constant is passed when
	 * saving and loading, so the two calls must stay in step.
	 */
	public static final String MIME_TYPE_OF_SEGMENT_DATA	= "application/octet-stream";
	public static final String MIME_TYPE_OF_PENATTR_DATA	= "application/octet-stream";
	
	/**
	 * Reducer delta in document units. initWithTransform_ derives it as the settings delta divided
	 * by display zoom, so a settings delta of 2 at zoom 4 gives 0.5, unless the model supplies a
	 * value.
	 */
	private float							m_reducerDelta;
	/**
	 * Display zoom at the time of reduction. saveReducerZoomToModel removes the property when this
	 * equals 1.0.
	 */
	private float							m_reducerZoom;
	/**
	 * Points of the fitted quadratic segments. Segment i reads entries 2i, 2i+1 and 2i+2 (see
	 * distanceToSegment_ and checkEraseIntervalsBySegmentWithPoints_).
	 */
	private PointArray						m_bezierPoints;
	/**
	 * Filled outline from the fountainer. Null or empty means nothing is drawn, and updateBounds
	 * sets m_bounds to the null rect.
	 */
	private Path							m_bezierPath;
	/**
	 * Opaque rect array handled only through DrAcRectArray. It holds one entry per segment, and
	 * entry k becomes cover k+1.
	 */
	private Object							m_pathRects;
	/**
	 * Final and changed in place. bounds_() and coverAtIndex_(0) return this same instance, so
	 * callers holding it see later updates.
	 */
	private final RectEx					m_bounds = new RectEx();
	private List<Byte>						m_segmentData;
	private List<Byte>						m_penAttrData;
	/**
	 * Read by applyPoints_. createSubStrokeWithIndices_ turns it off briefly so that cut points
	 * are not reduced a second time.
	 */
	private boolean							m_applyPointsAndUpdatePathWithReRedution;
	/**
	 * Both distances start from the module settings and may be overridden by the model. A value of
	 * 0 is not stored (see saveSCDistToModel), so on reload the settings value is used.
	 */
	private double 							m_scDist;
	private double 							m_wcDist;
	private DrStFountainPenStyle			m_fountainPenStyle;
	/**
	 * Timestamps handed to the fountainer only on a full re-reduction. They are neither saved to
	 * the model nor cleared when points change.
	 */
	private List<Long>						m_times;
	
	public DrFountainStrokeElement() {}

	/**
	 * Returns -1 after logging if the element is destroyed. Otherwise returns the stored delta.
	 */
	public float reducerDelta()
	{
		if (this.isDestroyed()) {
			DrUtLogger.error(0, null);
			return -1;
		}
		return m_reducerDelta;
	}

	/**
	 * Refused while destroyed or active, and the element is left unchanged. Otherwise the value is
	 * written to the model at once, so the model never lags behind the field.
	 */
	public void setReducerDelta(float reducerDelta)
	{
		if (this.isDestroyed()) {
			DrUtLogger.error(0, null);
			return;
		}
		if (this.isActive()) {
			DrUtLogger.error(1, null);
			return;
		}
		
		m_reducerDelta = reducerDelta;
		if (model() != null) {
			DrFountainStrokeElement.saveReducerDeltaToModel(model(), m_reducerDelta);
		}
	}

	/**
	 * Falls back to 1 when destroyed, the same neutral zoom that saveReducerZoomToModel treats as
	 * absent.
	 */
	public float reducerZoom()
	{
		if (this.isDestroyed()) {
			DrUtLogger.error(0, null);
			return 1;
		}
		return m_reducerZoom;
	}

	/**
	 * Same guards as setReducerDelta. A zoom of exactly 1.0 removes the model property instead of
	 * storing it.
	 */
	public void setReducerZoom(float reducerZoom)
	{
		if (this.isDestroyed()) {
			DrUtLogger.error(0, null);
			return;
		}
		if (this.isActive()) {
			DrUtLogger.error(1, null);
			return;
		}
		m_reducerZoom = reducerZoom;
		if (model() != null) {
			DrFountainStrokeElement.saveReducerZoomToModel(model(), m_reducerZoom);
		}
	}

	/**
	 * Logs and returns 5.0 when destroyed.
	 */
	public double scDist()
	{
		if (this.isDestroyed()) {
			DrUtLogger.error(0, null);
			return 5.0;
		}
		return m_scDist;
	}

	/**
	 * Same guards as the other setters. Passing 0 removes the model property, so the value is
	 * replaced by settings on the next load.
	 */
	public void setSCDist(double value)
	{
		if (this.isDestroyed()) {
			DrUtLogger.error(0, null);
			return;
		}
		if (this.isActive()) {
			DrUtLogger.error(1, null);
			return;
		}
		m_scDist = value;
		if (model() != null) {
			DrFountainStrokeElement.saveSCDistToModel(model(), m_scDist);
		}
	}

	/**
	 * Logs and returns 20.0 when destroyed.
	 */
	public double wcDist()
	{
		if (this.isDestroyed()) {
			DrUtLogger.error(0, null);
			return 20.0;
		}
		return m_wcDist;
	}

	/**
	 * A value of 0 removes the model property, as in setSCDist.
	 */
	public void setWCDist(double value)
	{
		if (this.isDestroyed()) {
			DrUtLogger.error(0, null);
			return;
		}
		if (this.isActive()) {
			DrUtLogger.error(1, null);
			return;
		}
		m_wcDist = value;
		if (model() != null) {
			DrFountainStrokeElement.saveWCDistToModel(model(), m_wcDist);
		}
	}

	/**
	 * Unlike the other accessors there is no destroyed check, and destroy_ sets this to null.
	 */
	public List<Long> times()
	{
		return m_times;
	}

	/**
	 * Stores the caller's list reference. It is used only when the next path update runs with
	 * re-reduction.
	 */
	public void setTimes(List<Long> times)
	{
		m_times = times;
	}

	/**
	 * Cached typed view of penStyle(), refreshed in initWithTransform_, applyPenStyle_ and
	 * updateFountainPenStyleWithTransform.
	 */
	public DrStFountainPenStyle fountainPenStyle()
	{
		if (this.isDestroyed()) {
			DrUtLogger.error(0, null);
			return null;
		}
		return m_fountainPenStyle;
	}

	/**
	 * Returns the field's list itself, so changes by the caller affect later rebuilds.
	 */
	public List<Byte> segmentData()
	{
		if (this.isDestroyed()) {
			DrUtLogger.error(0, null);
			return null;
		}
		return m_segmentData;
	}
	
	public List<Byte> penAttrData()
	{
		if (this.isDestroyed()) {
			DrUtLogger.error(0, null);
			return null;
		}
		return m_penAttrData;
	}

	///////////////////////////////////////////////////////////////////////////////
	// for DrElement
	@Override
	protected void updateBounds()
	{
		// A missing or empty path gives the null rect, and the path's bounding box is not queried
		// in that case. m_bounds is set before the superclass update runs.
		if (m_bezierPath == null || m_bezierPath.resolve().isEmpty()) {
			m_bounds.set(IOSUtil.CGRectNull);
		}
		else {
			IOSUtil.CGPathGetPathBoundingBox(m_bezierPath, m_bounds);
		}
		super.updateBounds();
	}
	
	/**
	 * Order matters. Settings give defaults, the model overrides them, and pen attribute data is
	 * transformed before the superclass init. The path is then built from stored data and not
	 * re-reduced, so a loaded stroke keeps its saved shape.
	 */
	@Override
	protected boolean initWithTransform_(Matrix transform, float angleInDegrees, float contentScale)
	{
		m_reducerZoom = this.context().displayZoom();
		// Example: a settings reducerDelta of 3 at display zoom 1.5 gives 2.0 in document units.
		m_reducerDelta = this.context().settings().reducerDelta / m_reducerZoom;
		m_bezierPoints	= DrAcPointArray.newPointArray();
		m_bezierPath	= Path.create();
		m_pathRects		= DrAcRectArray.newRectArray();
		m_bounds.set(IOSUtil.CGRectNull);
		m_applyPointsAndUpdatePathWithReRedution = true;
		m_scDist = this.context().settings().fountainerSCDistance;
		m_wcDist = this.context().settings().fountainerWCDistance;

		if (model() != null) {
			m_reducerDelta	= DrFountainStrokeElement.checkReducerDeltaFromModel(model(), m_reducerDelta);
			m_segmentData	= DrFountainStrokeElement.getSegmentDataFromModel(model());
			// When segment data already exists, the stroke was reduced earlier, and a missing zoom
			// property means it was saved as 1.0 (saveReducerZoomToModel removes 1.0). A fresh
			// stroke with no data keeps the current display zoom.
			m_reducerZoom	= DrFountainStrokeElement.checkReducerZoomFromModel(model(), (m_segmentData != null) ? 1.0f : m_reducerZoom);
			m_penAttrData	= DrFountainStrokeElement.getPenAttrDataFromModel(model());
			m_scDist		= DrFountainStrokeElement.checkSCDistFromModel(model(), m_scDist);
			m_wcDist		= DrFountainStrokeElement.checkWCDistFromModel(model(), m_wcDist);
		}

		// A non-identity transform is applied to the pen attribute data once here and saved, so
		// the model holds the transformed form.
		if (!IOSUtil.CGAffineTransformIsIdentity(transform)) {
			StrokeCutter.penAttrDataApplyMatrix(m_penAttrData, transform);
			if (model() != null) {
				DrFountainStrokeElement.savePenAttrDataToModel(model(), m_penAttrData);
			}
		}

		// If this fails, false is returned after the fields above have already been filled and the
		// pen attribute data saved.
		if (super.initWithTransform_(transform, angleInDegrees, contentScale) == false) {
			DrUtLogger.error(0, null);
			return false;
		}

		// The cast relies on checkPenStyle_ accepting only DrStFountainPenStyle.
		m_fountainPenStyle = (penStyle() != null) ? (DrStFountainPenStyle)penStyle() : null;
		this.updateFountainPenStyleWithTransform(transform, angleInDegrees, contentScale);
		// false means the geometry is rebuilt from the reduced points and stored blobs without
		// running the reducer again.
		this.updatePathWithReRedution(false);
		this.updateIndexes();
		this.updateBounds();
		return true;
	}

	@Override
	protected DrStrokeType strokeType_()
	{
		return DrStrokeType.FOUNTAIN;
	}

	@Override
	protected RectEx bounds_()
	{
		return m_bounds;
	}

	/**
	 * One cover per segment rect plus cover 0 for the whole bounds. For example, 3 segments give 4
	 * covers.
	 */
	@Override
	protected int coverCount_()
	{
		return DrAcRectArray.count(m_pathRects) + 1; // 1 is cover for bounds
	}

	/**
	 * Index 0 maps to m_bounds, and any other index is shifted down by one into m_pathRects, so
	 * cover 2 returns rect 1.
	 */
	@Override
	protected RectEx coverAtIndex_(int index)
	{
		if (index == 0) {
			return m_bounds;
		}
		index -= 1;
		return DrAcRectArray.rectAtIndex(index, m_pathRects);
	}
	
	/**
	 * The superclass runs first. With no points nothing is drawn, so false is returned before the
	 * pen style or geometry is touched.
	 */
	@Override
	protected boolean editWithContext_(DrEditContext editContext)
	{
		super.editWithContext_(editContext);
		if (DrAcPointArray.count(this.points()) == 0) {
			return false;
		}

		// The pen style is rescaled before the geometry step, so that rebuilds in the resize and
		// scale branches use the scaled width.
		this.updateFountainPenStyleWithTransform(editContext.transform(), editContext.angleInDegrees(), editContext.contentScale());

		boolean isImageChanged = false;

		// Translate and rotate move the cached geometry. Resize and scale rebuild it from
		// transformed pen attribute data. Extra-handle edits report no image change.
		switch (editContext.editType()) {
			case TRANSLATE: isImageChanged = this.translatePathWithTransform(editContext.transform(), editContext.translateX(), editContext.translateY()); break;
			case RESIZE:    isImageChanged = this.resizePathWithTransform(editContext.transform(), editContext.resizeX(), editContext.resizeY(), editContext.fixedPoint()); break;
			case SCALE:     isImageChanged = this.scalePathWithTransform(editContext.transform(), editContext.scale(), editContext.fixedPoint()); break;
			case ROTATE:    isImageChanged = this.rotatePathWithTransform(editContext.transform(), editContext.angleInDegrees(), editContext.fixedPoint()); break;
			case EDIT_EXTRA_HANDLE: break;
			default:        DrUtLogger.error(0, null); break;
		}

		return isImageChanged;
	}
	
	/**
	 * Only ADD and REPAINT draw. They add a shadowed copy of the outline into the context's
	 * snapshot and report m_bounds as the area covered. Nothing is drawn when there is no style,
	 * no path or no snapshot.
	 */
	@Override
	protected void highlightWithContext_(DrHighlightContext highlightContext)
	{
		if (m_fountainPenStyle == null || m_bezierPath == null || m_bezierPath.resolve().isEmpty()) {
			return; 
		}
		
		switch (highlightContext.process()) {
		case ADD:
		case REPAINT: {
				if (highlightContext.snapShot() == null) {
					return;
				}
				Sprite sprite = DrAcSprite.newSprite();
				DrModuleSettings settings = this.context().settings();
				Integer baseColor = this.highlightBaseColor();
				// Shadow offset and blur from settings are divided by display zoom into document
				// units. For example, an offset of 4 at zoom 2 becomes 2.
				float unit = 1.0f / this.context().displayZoom();
				DrAcSprite.setDropShadowWithColor(baseColor, 1.0f,
										settings.highlightDropShadowOffset.x * unit,
										settings.highlightDropShadowOffset.y * unit,
										settings.highlightDropShadowBlur * unit,
										sprite);
				// The outline is a closed filled shape, so the line width is 0 and the fill
				// carries the colour and alpha.
				switch(m_fountainPenStyle.inkType()) {
				case STANDARD:	 	
					DrAcSprite.setLineWidth(0f, sprite);
					DrAcSprite.setLineColor(m_fountainPenStyle.lineColor(), sprite);
					DrAcSprite.setLineAlpha(m_fountainPenStyle.lineAlpha(), sprite);
					DrAcSprite.setFillColor(m_fountainPenStyle.lineColor(), sprite);
					DrAcSprite.setFillAlpha(m_fountainPenStyle.lineAlpha(), sprite);
					DrAcSprite.drawPath(m_bezierPath, sprite);
					break;
				// Draws the solid fill first, then a gradient over the same path.
				case GRADATION: {
					DrAcSprite.setLineWidth(0f, sprite);
					DrAcSprite.setLineColor(m_fountainPenStyle.lineColor(), sprite);
					DrAcSprite.setLineAlpha(m_fountainPenStyle.lineAlpha(), sprite);
					DrAcSprite.setFillColor(m_fountainPenStyle.lineColor(), sprite);
					DrAcSprite.setFillAlpha(m_fountainPenStyle.lineAlpha(), sprite);
					DrAcSprite.drawPath(m_bezierPath, sprite);
					float offsetX = 0f;
					float offsetY = 0f;
					Integer lineColor;
					Integer lineColor2;
					// The gradient runs diagonally across m_bounds, from top-left to bottom-right.
					PointF start = new PointF(m_bounds.x + offsetX, m_bounds.y + offsetY);
					PointF end = new PointF(m_bounds.x + m_bounds.width, m_bounds.y + m_bounds.height);
					
					// Colour choice for the gradient ends: with no list or an empty list, both
					// ends use lineColor. With one entry, both ends use that entry. With two or
					// more, the first two are used and the rest are ignored.
					if(m_fountainPenStyle.inkColors() != null){
						switch(m_fountainPenStyle.inkColors().size()){
						case 0:
							lineColor = m_fountainPenStyle.lineColor();
							lineColor2 = m_fountainPenStyle.lineColor();
							break;
						case 1:
							lineColor = m_fountainPenStyle.inkColors().get(0);
							lineColor2 = m_fountainPenStyle.inkColors().get(0);
							break;
						default:
							lineColor = m_fountainPenStyle.inkColors().get(0);
							lineColor2 = m_fountainPenStyle.inkColors().get(1);
							break;
						}
					}else{
						lineColor = m_fountainPenStyle.lineColor();
						lineColor2 = m_fountainPenStyle.lineColor();
					}
					DrAcSprite.drawLinearGradientPath(m_bezierPath, start, lineColor, m_fountainPenStyle.lineAlpha(),end,lineColor2,m_fountainPenStyle.lineAlpha(), sprite);
					break;
				}
				default:
					break;
				}
				
				// The sprite is added under the snapshot, and the covered area is recorded for
				// redraw.
				DrAcSprite.addChild(sprite, highlightContext.snapShot()); 
				highlightContext.addSnapShotBounds(m_bounds);
			}
			break;
		case REMOVE:
		case EDIT:
			break;
		default:
			DrUtLogger.error(0, null);
			break;
		}
	}

	/**
	 * Distance here is all or nothing: 0 if the point lies inside the filled outline, otherwise
	 * Float.MAX_VALUE. The cover index plays no part.
	 */
	@Override
	protected float distanceToPoint_(PointF point, int coverIndex)
	{
		return IOSUtil.CGPathContainsPoint(m_bezierPath, null, point, false) ? 0 : Float.MAX_VALUE;
	}

	/**
	 * Cover 0 (the bounds) never reports a hit. A segment endpoint inside the fill counts as
	 * distance 0. Otherwise the distance is measured to the curve of segment coverIndex-1; for
	 * example, cover 3 uses bezier points 4, 5 and 6.
	 */
	@Override
	protected float distanceToSegment_(PointF segmentStart, PointF segmentEnd, int coverIndex)
	{
		if (coverIndex == 0) {
			return Float.MAX_VALUE;
		}
		
		if (IOSUtil.CGPathContainsPoint(m_bezierPath, null, segmentStart, false) ||
			IOSUtil.CGPathContainsPoint(m_bezierPath, null, segmentEnd, false)) {
			return 0;
		}
		
		int ptIndex = (coverIndex - 1) * 2;
		PointF ctrlPoint1 = DrAcPointArray.pointAtIndex(ptIndex, m_bezierPoints);
		PointF ctrlPoint2 = DrAcPointArray.pointAtIndex(ptIndex + 1, m_bezierPoints);
		PointF startPoint = DrAcPointArray.pointAtIndex(ptIndex + 2, m_bezierPoints);
		
		return DrUtPathUtility.getDistanceBetweenQuadCurveAndSegment(ctrlPoint1, ctrlPoint2, startPoint, segmentStart, segmentEnd);
	}
	
	/**
	 * Drops references to the derived and stored data before the superclass teardown. m_bounds is
	 * final and keeps its last value.
	 */
	@Override
	protected void destroy_()
	{
		m_segmentData			= null;
		m_penAttrData			= null;

		m_bezierPoints			= null;
		m_bezierPath			= null;
		m_pathRects				= null;
		m_fountainPenStyle		= null;
		m_times					= null;
		super.destroy_();
	}

	@Override
	protected void repaint_()
	{
		// The sprite is cleared first, so stale drawing is gone even when the early return below
		// leaves it empty.
		DrAcSprite.clear(this.sprite());
		if (m_fountainPenStyle == null || m_bezierPath == null || m_bezierPath.resolve().isEmpty()) {
			return;
		}

		switch(m_fountainPenStyle.inkType()) {
		case STANDARD:
			DrAcSprite.setLineWidth(0f, this.sprite());
			DrAcSprite.setLineColor(m_fountainPenStyle.lineColor(), this.sprite());
			DrAcSprite.setLineAlpha(m_fountainPenStyle.lineAlpha(), this.sprite());
			DrAcSprite.setFillColor(m_fountainPenStyle.lineColor(), this.sprite());
			DrAcSprite.setFillAlpha(m_fountainPenStyle.lineAlpha(), this.sprite());
			DrAcSprite.drawPath(m_bezierPath,this.sprite());
			break;
		// In GRADATION mode only the gradient fill is drawn into the sprite. The gradient ends are
		// chosen by the same rules as in highlightWithContext_.
		case GRADATION:
			PointF start = new PointF(m_bounds.x, m_bounds.y);
			PointF end = new PointF(m_bounds.x + m_bounds.width, m_bounds.y + m_bounds.height);
			Integer lineColor;
			Integer lineColor2;
			
			if(m_fountainPenStyle.inkColors() != null){
				switch(m_fountainPenStyle.inkColors().size()){
				case 0:
					lineColor = m_fountainPenStyle.lineColor();
					lineColor2 = m_fountainPenStyle.lineColor();
					break;
				case 1:
					lineColor = m_fountainPenStyle.inkColors().get(0);
					lineColor2 = m_fountainPenStyle.inkColors().get(0);
					break;
				default:
					lineColor = m_fountainPenStyle.inkColors().get(0);
					lineColor2 = m_fountainPenStyle.inkColors().get(1);
					break;
				}
			}else{
				lineColor = m_fountainPenStyle.lineColor();
				lineColor2 = m_fountainPenStyle.lineColor();
			}
			DrAcSprite.drawLinearGradientPath(m_bezierPath, start, lineColor, m_fountainPenStyle.lineAlpha(),end,lineColor2,m_fountainPenStyle.lineAlpha(), this.sprite());
			break;
		default:
			break;
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	// for DrStrokeElement

	@Override
	protected boolean applyPoints_()
	{
		this.updatePathWithReRedution(m_applyPointsAndUpdatePathWithReRedution);
		this.updateIndexes();
		this.updateBounds();
		return true;
	}

	/**
	 * Applies a lasting transform. The pen style is rescaled, and the pen attribute data is
	 * transformed and saved. The outline is then rebuilt from the already reduced points.
	 */
	@Override
	protected boolean applyVariationWithTransform_(Matrix transform, float angleInDegrees, float contentScale)
	{
		super.applyVariationWithTransform_(transform, angleInDegrees, contentScale);
		this.updateFountainPenStyleWithTransform(transform, angleInDegrees, contentScale);
		StrokeCutter.penAttrDataApplyMatrix(m_penAttrData, transform);
		if (model() != null) {
			DrFountainStrokeElement.savePenAttrDataToModel(model(), m_penAttrData);
		}
		this.updatePathWithReRedution(false);
		this.updateBounds();

		return true;
	}

	/**
	 * instanceof is already false for null, so only fountain pen styles pass.
	 */
	@Override
	protected boolean checkPenStyle_(DrStPenStyle penStyle) {
		if (penStyle != null && penStyle instanceof DrStFountainPenStyle) {
			return true;
		}
		return false;	
	}
	
	/**
	 * The cached style is always replaced. An equal style returns false with no rebuild. A change
	 * to colour or other settings outside the listed width and fountain parameters returns true
	 * but keeps the existing path.
	 */
	@Override
	protected boolean applyPenStyle_(DrStPenStyle penStyle, DrStPenStyle oldPenStyle)
	{
		m_fountainPenStyle = (penStyle != null) ? (DrStFountainPenStyle)penStyle : null;
		if (penStyle != null && penStyle.isEqualToPenStyle(oldPenStyle)) {
			return false;
		}

		// don't update stroke if pen width or fountain parameter are not changed...		
		boolean fountainChanged = true;
		if (m_fountainPenStyle != null) {
			if (oldPenStyle != null) {
				// The cast assumes the previous style is also a fountain style, which
				// checkPenStyle_ enforces when styles are accepted.
				DrStFountainPenStyle oldFountainPenStyle = (DrStFountainPenStyle)oldPenStyle;
				if (m_fountainPenStyle.lineWidth() 			== oldFountainPenStyle.lineWidth() &&
					m_fountainPenStyle.trans() 				== oldFountainPenStyle.trans() && 				
					m_fountainPenStyle.beginStay() 			== oldFountainPenStyle.beginStay() &&
					m_fountainPenStyle.beginStayRate() 		== oldFountainPenStyle.beginStayRate() &&
					m_fountainPenStyle.beginStayDelta() 	== oldFountainPenStyle.beginStayDelta() &&
					m_fountainPenStyle.beginRun() 			== oldFountainPenStyle.beginRun() &&
					m_fountainPenStyle.beginRunRate() 		== oldFountainPenStyle.beginRunRate() &&
					m_fountainPenStyle.beginRunDelta() 		== oldFountainPenStyle.beginRunDelta() &&
					m_fountainPenStyle.endStay() 			== oldFountainPenStyle.endStay() &&
					m_fountainPenStyle.endStayRate() 		== oldFountainPenStyle.endStayRate() &&
					m_fountainPenStyle.endStayDelta() 		== oldFountainPenStyle.endStayDelta() &&
					m_fountainPenStyle.endRun() 			== oldFountainPenStyle.endRun() &&
					m_fountainPenStyle.endRunRate() 		== oldFountainPenStyle.endRunRate() &&
					m_fountainPenStyle.endRunDelta() 		== oldFountainPenStyle.endRunDelta() &&
					m_fountainPenStyle.tailStay() 			== oldFountainPenStyle.tailStay() &&
					m_fountainPenStyle.tailStayRate() 		== oldFountainPenStyle.tailStayRate() &&
					m_fountainPenStyle.tailStayDelta() 		== oldFountainPenStyle.tailStayDelta() &&
					m_fountainPenStyle.tailRun() 			== oldFountainPenStyle.tailRun() &&
					m_fountainPenStyle.tailRunRate() 		== oldFountainPenStyle.tailRunRate() &&
					m_fountainPenStyle.tailRunDelta() 		== oldFountainPenStyle.tailRunDelta()) {
					fountainChanged = false;
				}
			}
		}
		else {
			// Both styles null means nothing changed. A new null style with an old non-null one
			// rebuilds, and updatePathWithReRedution then leaves the path empty because the style
			// is missing.
			if (oldPenStyle == null) {
				fountainChanged = false;
			}
		}
		
		if (fountainChanged) {
			this.updatePathWithReRedution(false);
			this.updateBounds();
		}
		
		return true;
	}
	
	/**
	 * Adds erase intervals where a circle of the given radius swept from startPoint to endPoint
	 * crosses segment coverIndex-1. The bounds cover is skipped, as is any segment whose whole
	 * interval the context already holds.
	 */
	@Override
	protected void checkEraseIntervalsBySegmentWithPoints_(PointF startPoint, PointF endPoint, float radius, DrEraseContext eraseContext, int coverIndex)
	{
		if (coverIndex == 0) {
			return;
		}
		
		// Segment i spans parameters i to i+1 along the curve. These are converted to stroke
		// indices so the intervals match those used by createSubStrokeWithIndices_.
		int piIndex = coverIndex - 1;
		double intervalStart = this.indexFromParameter(piIndex, m_bezierPoints);
		double intervalEnd = this.indexFromParameter(piIndex + 1, m_bezierPoints);
		if (eraseContext.containsInterval(intervalStart, intervalEnd, this.uid())) {
			return;
		}
		
		int ptIndex = piIndex * 2;
		PointF ctrlPoint1 = DrAcPointArray.pointAtIndex(ptIndex, m_bezierPoints);
		PointF ctrlPoint2 = DrAcPointArray.pointAtIndex(ptIndex + 1, m_bezierPoints);
		PointF startPoint1 = DrAcPointArray.pointAtIndex(ptIndex + 2, m_bezierPoints);
		float angle = 0;
		
		float[] pathParas = new float[]{0, 0, 0, 0};
		// Fills pathParas with up to two (enter, leave) pairs as fractions within the segment, and
		// returns how many pairs it found.
		int intersectionCount = DrUtPathUtility.checkIntersectionParametersOfQuadCurve(
				ctrlPoint1, ctrlPoint2, startPoint1, angle,
				startPoint, endPoint, radius,
				pathParas);
		
		float pathPara_0 = pathParas[0];
		float pathPara_1 = pathParas[1];
		float pathPara_2 = pathParas[2];
		float pathPara_3 = pathParas[3];

		// Fractions are offset by the segment number. For example, in segment 2 the values 0.25
		// and 0.5 become parameters 2.25 and 2.5 before conversion. Counts other than 1 or 2 add
		// nothing.
		switch (intersectionCount) {
		case 1:
			eraseContext.addEraseInterval(this.indexFromParameter(piIndex + pathPara_0,m_bezierPoints), 
										this.indexFromParameter(piIndex + pathPara_1,m_bezierPoints), this.uid());
			break;
		case 2:
			eraseContext.addEraseInterval(this.indexFromParameter(piIndex + pathPara_0,m_bezierPoints), 
										this.indexFromParameter(piIndex + pathPara_1,m_bezierPoints), this.uid());
			eraseContext.addEraseInterval(this.indexFromParameter(piIndex + pathPara_2,m_bezierPoints), 
										this.indexFromParameter(piIndex + pathPara_3,m_bezierPoints), this.uid());
			break;
		default:
			break;
		}
	}

	/**
	 * Cuts the reduced points and both blobs between two stroke indices, then builds a new
	 * fountain stroke in this model's family from the pieces. Returns null if the cutter produced
	 * no points.
	 */
	@Override
	protected DrStrokeElement createSubStrokeWithIndices_(double startIndex, double endIndex)
	{
		float startParameter = this.parameterFromIndex(startIndex, m_bezierPoints);
		float endParameter = this.parameterFromIndex(endIndex, m_bezierPoints);
		
		StrokeCutter sc = new StrokeCutter();
		sc.reducedPoints = this.points().getBackingStoreList();
		sc.segmentAttr = m_segmentData;
		sc.penAttr = m_penAttrData;
		
		sc.cut(startParameter,endParameter);
		
		List<PointF>	cuttedPoints	= sc.cuttedReducedPoints;
		if (cuttedPoints == null) {
			DrUtLogger.error(0, null);
			return null;
		}
		
		DrFountainStrokeElement subElement = DrFountainStrokeElement.newFountainStrokeElementWithFamily(model(), this.context(), null);
		subElement.setPenStyle(m_fountainPenStyle); 
		// Zoom is set before delta so that the delta is divided by the new element's zoom. A
		// settings delta of 2 at zoom 2 gives 1.
		subElement.setReducerZoom(this.context().displayZoom());
		subElement.setReducerDelta(this.context().settings().reducerDelta / subElement.reducerZoom());
		subElement.setSegmentData(sc.cuttedSegmentAttr);
		subElement.setPenAttrData(sc.cuttedPenAttr);
		subElement.m_applyPointsAndUpdatePathWithReRedution = false; // don't re-reduction when setPoints();
		subElement.setPoints(new PointArray(cuttedPoints));
		// Restored so that later point changes on the sub-stroke are reduced again.
		subElement.m_applyPointsAndUpdatePathWithReRedution = true;
		
		return subElement;
	}

	///////////////////////////////////////////////////////////////////////////////
	// for Model

	public static boolean checkFountainStrokeElementModel(IModel model) {
		return (DrStrokeElement.checkStrokeElementModel(model) &&
				DrStrokeElement.getStrokeTypeFromModel(model) == DrStrokeType.FOUNTAIN);
	}

	
	/**
	 * A null model returns the supplied default unchanged. Otherwise the default is passed through
	 * to the lookup.
	 */
	public static float checkReducerDeltaFromModel(IModel model, float defaultReducerDelta) {
		return (model != null) ? DrAcModel.floatPropertyForName(MODEL_PROPERTY_REDUCER_DELTA, defaultReducerDelta, model) : defaultReducerDelta;
	}
	
	public static float checkReducerZoomFromModel(IModel model, float defaultReducerZoom) {
		return (model != null) ? DrAcModel.floatPropertyForName(MODEL_PROPERTY_REDUCER_ZOOM, defaultReducerZoom, model) : defaultReducerZoom;
	}

	/**
	 * Returns null for a null model. Otherwise returns the stored blob as a mutable byte list
	 * under the segment-data MIME type.
	 */
	public static List<Byte> getSegmentDataFromModel(IModel model)
	{
		if(model == null) return null; 
		return DrAcModel.mutableDataPropertyForName(MODEL_PROPERTY_SEGMENT_DATA, DrFountainStrokeElement.MIME_TYPE_OF_SEGMENT_DATA, model);
	}

	public static List<Byte> getPenAttrDataFromModel(IModel model)
	{
		if(model == null) return null; 
		return DrAcModel.mutableDataPropertyForName(MODEL_PROPERTY_PENATTR_DATA, DrFountainStrokeElement.MIME_TYPE_OF_PENATTR_DATA, model);
	}

	public static double checkSCDistFromModel(IModel model, double defaultSCDist) {
		return (model != null) ? DrAcModel.doublePropertyForName(MODEL_PROPERTY_SCDIST, defaultSCDist, model) : defaultSCDist;
	}
	
	public static double checkWCDistFromModel(IModel model, double defaultWCDist) {
		return (model != null) ? DrAcModel.doublePropertyForName(MODEL_PROPERTY_WCDIST, defaultWCDist, model) : defaultWCDist;
	}
	
	/**
	 * Builds a plain stroke model in the family and marks it as FOUNTAIN. If creation fails, it
	 * logs and returns null.
	 */
	public static IModel newEmptyFountainStrokeElementModelWithFamily(IModel familyModel)
	{
		IModel newModel = DrStrokeElement.newEmptyStrokeElementModelWithFamily(familyModel);
		
		if (newModel != null) {
			DrAcModel.setIntPropertyForName("t", DrStrokeType.FOUNTAIN, newModel);
		}
		else {
			DrUtLogger.error(0, null);
		}

		return newModel;
	}

	/**
	 * A null family gives an element with no model, so every save helper becomes a no-op for it.
	 */
	public static DrFountainStrokeElement newFountainStrokeElementWithFamily(IModel familyModel, DrModuleContext context, DrEditContext editContext)
	{
		IModel newModel =  (familyModel != null) ? DrFountainStrokeElement.newEmptyFountainStrokeElementModelWithFamily(familyModel) : null;
		return (DrFountainStrokeElement)(new DrFountainStrokeElement()).initWithModel(newModel, context, editContext);
	}

	/**
	 * Used only for sub-strokes. Like the public setters, it is refused while destroyed or active,
	 * and it persists immediately.
	 */
	private void setSegmentData(List<Byte> segmentData)
	{
		if (this.isDestroyed()) {
			DrUtLogger.error(0, null);
			return;
		}
		if (this.isActive()) {
			DrUtLogger.error(1, null);
			return;
		}
		
		m_segmentData = segmentData;
		if (model() != null) {
			DrFountainStrokeElement.saveSegmentDataToModel(model(), m_segmentData);
		}
	}

	/**
	 * Same guards and persistence as setSegmentData, for the pen attribute blob.
	 */
	private void setPenAttrData(List<Byte> penAttrData)
	{
		if (this.isDestroyed()) {
			DrUtLogger.error(0, null);
			return;
		}
		if (this.isActive()) {
			DrUtLogger.error(1, null);
			return;
		}
		
		m_penAttrData = penAttrData;
		if (model() != null) {
			DrFountainStrokeElement.savePenAttrDataToModel(model(), m_penAttrData);
		}
	}
	
	/**
	 * Rebuilds all derived geometry. The old results are cleared first, so any early return or
	 * fountainer failure leaves no path, no bezier points and no cover rects instead of stale
	 * ones.
	 */
	private void updatePathWithReRedution(boolean reRedution)
	{
		DrAcPointArray.removeAllPoints(m_bezierPoints);
		DrAcRectArray.removeAllRects(m_pathRects);
		m_bezierPath = null;
		

		if (DrAcPointArray.count(this.points()) == 0 || m_fountainPenStyle == null) {
			return;
		}

		DrUtFountainer fountainer = new DrUtFountainer();
		fountainer.setDelta(m_reducerDelta);
		fountainer.setZoom(m_reducerZoom);
		fountainer.setScDist(m_scDist);
		fountainer.setWcDist(m_wcDist);
		// The pen width is clamped up to the settings minimum. For example, a style width of 0.5
		// with minPenSize 1 is passed as 1.
		if (m_fountainPenStyle.lineWidth() < this.context().settings().minPenSize) {
			fountainer.setPenWidth(this.context().settings().minPenSize);
		}
		else {
			fountainer.setPenWidth(m_fountainPenStyle.lineWidth());
		}
		fountainer.setTrans(m_fountainPenStyle.trans());				
		fountainer.setBeginStay(m_fountainPenStyle.beginStay());
		fountainer.setBeginStayRate(m_fountainPenStyle.beginStayRate());
		fountainer.setBeginStayDelta(m_fountainPenStyle.beginStayDelta());
		fountainer.setBeginRun(m_fountainPenStyle.beginRun());
		fountainer.setBeginRunRate(m_fountainPenStyle.beginRunRate());
		fountainer.setBeginRunDelta(m_fountainPenStyle.beginRunDelta());
		fountainer.setEndStay(m_fountainPenStyle.endStay());
		fountainer.setEndStayRate(m_fountainPenStyle.endStayRate());
		fountainer.setEndStayDelta(m_fountainPenStyle.endStayDelta());
		fountainer.setEndRun(m_fountainPenStyle.endRun());
		fountainer.setEndRunRate(m_fountainPenStyle.endRunRate());
		fountainer.setEndRunDelta(m_fountainPenStyle.endRunDelta());
		fountainer.setTailStay(m_fountainPenStyle.tailStay());
		fountainer.setTailStayRate(m_fountainPenStyle.tailStayRate());
		fountainer.setTailStayDelta(m_fountainPenStyle.tailStayDelta());
		fountainer.setTailRun(m_fountainPenStyle.tailRun());
		fountainer.setTailRunRate(m_fountainPenStyle.tailRunRate());
		fountainer.setTailRunDelta(m_fountainPenStyle.tailRunDelta());
		
		// Re-reduction fits the raw points and timestamps. It then replaces the element's points
		// with the reduced set and writes the new segment and pen attribute data to the fields and
		// the model.
		if (reRedution) {
			fountainer.setPoints(this.points());
			fountainer.setTimes(m_times);
			if (fountainer.reducePoints() == false) {
				DrUtLogger.error(0, null);
				return;
			}
			fountainer.setBezierPoints(m_bezierPoints);
			if (fountainer.updateBezierPaths() == false) {
				DrUtLogger.error(1, null);
				return;
			}
			// Only the first path from the fountainer is kept as the outline.
			m_bezierPath = fountainer.bezierPaths().get(0).getPath();

			this.updatePoints(fountainer.reducedPoints());
			m_segmentData = fountainer.segmentData();
			m_penAttrData = fountainer.penAttrData();
			if (model() != null) {
				DrFountainStrokeElement.saveSegmentDataToModel(model(), m_segmentData);
				DrFountainStrokeElement.savePenAttrDataToModel(model(), m_penAttrData);
			}
		}
		else {
			// Without re-reduction, the current points are taken as already reduced and are paired
			// with the stored blobs. If those blobs do not match the points, the fountainer's
			// update reports failure.
			fountainer.setReducedPoints(this.points());
			fountainer.setSegmentData(m_segmentData);
			fountainer.setBezierPoints(m_bezierPoints);
			fountainer.setPenAttrData(m_penAttrData);
			
			if (fountainer.updateBezierPaths() == false) {
				DrUtLogger.error(2, null);
				return;
			}
			m_bezierPath = fountainer.bezierPaths().get(0).getPath();
		}

		// One cover rect per fitted segment with zero margin. The path lengths used for index and
		// parameter conversion are then refreshed from the same points.
		m_pathRects = DrUtPathUtility.getPathRectsFromBezierPoints(m_bezierPoints, 0.0f);

		this.updatePathLengthsWithBezierPoints(m_bezierPoints);
	}
	
	/**
	 * No-op without a style or at scale 1.0. Otherwise the style is cloned at the new scale
	 * against the same style model, and the cache is refreshed only if updatePenStyle accepts it.
	 */
	private void updateFountainPenStyleWithTransform(Matrix transform, float angleInDegrees, float contentScale)
	{
		if (m_fountainPenStyle == null || contentScale == 1.0f) {
			return;
		}

		DrStFountainPenStyle newPenStyle = (DrStFountainPenStyle)m_fountainPenStyle.cloneWithScale(contentScale, m_fountainPenStyle.model());
		if (this.updatePenStyle(newPenStyle)) {
			m_fountainPenStyle = (DrStFountainPenStyle)this.penStyle();
		}
	}
	
	/**
	 * Scales the reducer delta by the axis factor that differs most from 1, using absolute values.
	 * For resize 2 and 1.1, diffX 1 beats diffY 0.1, so the delta doubles. Changes within 0.001 of
	 * 1 are ignored.
	 */
	private boolean updateReducerDeltaWithResizeX(float resizeX, float resizeY)
	{
		resizeX = Math.abs(resizeX);
		resizeY = Math.abs(resizeY);
		
		float diffX = Math.abs(resizeX - 1.0f);
		float diffY = Math.abs(resizeY - 1.0f);
		
		if (Math.max(diffX, diffY) <= 0.001f) {
			return false;
		}
		if (diffX > diffY) {
			m_reducerDelta *= resizeX;
		}
		else {
			m_reducerDelta *= resizeY;
		}
		
		if (model() != null) {
			DrFountainStrokeElement.saveReducerDeltaToModel(model(), m_reducerDelta);
		}
		
		return true;
		
	}
	
	/**
	 * Axis scale factors come from mapping the unit vectors (1,0) and (0,1) and measuring their
	 * distance from the mapped origin. A uniform scale of 3 with any rotation gives 3 on both
	 * axes, so the delta is multiplied by 3.
	 */
	private boolean updateReducerDeltaWithTransform(Matrix transform)
	{
		PointF p0 = IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointZero, transform);
		PointF px = IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(1, 0), transform);
		PointF py = IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(0, 1), transform);
		
		float resizeX = DrUtPathUtility.getDistanceBetweenPoints(p0, px);
		float resizeY = DrUtPathUtility.getDistanceBetweenPoints(p0, py);
		
		float diffX = Math.abs(resizeX - 1.0f);
		float diffY = Math.abs(resizeY - 1.0f);
		
		if (Math.max(diffX, diffY) <= 0.001f) {
			return false;
		}
		if (diffX > diffY) {
			m_reducerDelta *= resizeX;
		}
		else {
			m_reducerDelta *= resizeY;
		}
		
		if (model() != null) {
			DrFountainStrokeElement.saveReducerDeltaToModel(model(), m_reducerDelta);
		}
		
		return true;
	}
	
	/**
	 * A fountain stroke with no base stroke spans indexes 0 to 1. An index beyond 1 is logged and
	 * reset to that range.
	 */
	private void updateIndexes() {
		if (this.baseStrokeId() == null) { // this is first fountain stroke
			this.setIndexesWithBaseStrokeId(null, 0, 1);
		}
		else if (this.startIndex() > 1 || this.endIndex() > 1) {
			DrUtLogger.error(0, null);
			this.setIndexesWithBaseStrokeId(null, 0, 1);
		}
	}
	
	/**
	 * Moves the cached geometry in place without refitting. Points and rects are shifted by dx and
	 * dy, while the path and pen attribute data take the matrix.
	 */
	private boolean translatePathWithTransform(Matrix transform, float dx, float dy)
	{
		if (dx == 0 && dy == 0) {
			return false;
		}
		
		for (int i = 0, count = DrAcPointArray.count(m_bezierPoints); i < count; i++) {
			PointF pt = DrAcPointArray.pointAtIndex(i, m_bezierPoints);
			DrAcPointArray.replacePointAtIndex(i, pt.x + dx, pt.y + dy, m_bezierPoints);
		}
		
		StrokeCutter.penAttrDataApplyMatrix(m_penAttrData, transform);
		if (model() != null) {
			DrFountainStrokeElement.savePenAttrDataToModel(model(), m_penAttrData);
		}
		
		if (m_bezierPath != null) {
			m_bezierPath.transform(transform);
		}
		
		// Each rect is written back with replaceRectAtIndex, so the offset takes effect whether or
		// not rectAtIndex hands back a copy.
		for (int i = 0, count = DrAcRectArray.count(m_pathRects); i < count; i++) {
			RectEx rc = DrAcRectArray.rectAtIndex(i, m_pathRects);
			rc.offset(dx, dy);
			DrAcRectArray.replaceRectAtIndex(i, rc, m_pathRects);
		}
		// The null rect is left as is, so an empty stroke stays empty.
		if (IOSUtil.CGRectIsNull(m_bounds) == false) {
			m_bounds.offset(dx, dy);
		}
		
		return true;
	}

	/**
	 * Only the pen attribute data is transformed directly. The outline is then rebuilt from it and
	 * the unchanged reduced points. Both factors equal to 1 means no change.
	 */
	private boolean resizePathWithTransform(Matrix transform, float resizeX, float resizeY, PointF origin)
	{
		if (resizeX == 1 && resizeY == 1) {
			return false;
		}
		
		StrokeCutter.penAttrDataApplyMatrix(m_penAttrData, transform);
		if (model() != null) {
			DrFountainStrokeElement.savePenAttrDataToModel(model(), m_penAttrData);
		}

		this.updatePathWithReRedution(false);
		this.updateBounds();

		return true;
	}
	
	/**
	 * Same rebuild path as resize. A scale of exactly 1 reports no change.
	 */
	private boolean scalePathWithTransform(Matrix transform, float scale, PointF origin)
	{
		if (scale == 1) {
			return false;
		}
		
		StrokeCutter.penAttrDataApplyMatrix(m_penAttrData, transform);
		if (model() != null) {
			DrFountainStrokeElement.savePenAttrDataToModel(model(), m_penAttrData);
		}

		this.updatePathWithReRedution(false);
		this.updateBounds();

		return true;
	}

	/**
	 * Rotates the cached bezier points and the path by the matrix. Cover rects are computed again
	 * from the rotated points, because offsetting axis-aligned boxes cannot follow a rotation.
	 */
	private boolean rotatePathWithTransform(Matrix transform, float angle, PointF origin)
	{
		if (angle == 0) {
			return false;
		}

		for (int i = 0, count = DrAcPointArray.count(m_bezierPoints); i < count; i++) {
			PointF pt = DrAcPointArray.pointAtIndex(i, m_bezierPoints);
			pt = IOSUtil.CGPointApplyAffineTransform(pt, transform);
			DrAcPointArray.replacePointAtIndex(i, pt, m_bezierPoints);
		}
			
		StrokeCutter.penAttrDataApplyMatrix(m_penAttrData, transform);
		if (model() != null) {
			DrFountainStrokeElement.savePenAttrDataToModel(model(), m_penAttrData);
		}

		if (m_bezierPath != null) {
			m_bezierPath.transform(transform);
		}
		
		m_pathRects = DrUtPathUtility.getPathRectsFromBezierPoints(m_bezierPoints, 0);

		this.updateBounds();
		
		return true;
	}

	///////////////////////////////////////////////////////////////////////////////
	// Model property

	static private void saveReducerDeltaToModel(IModel model, float reducerDelta) {
		if (model == null) {
			return;
		}
		DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_REDUCER_DELTA, reducerDelta, model);
	}
	
	static private void saveReducerZoomToModel(IModel model, float reducerZoom) {
		if (model == null) {
			return;
		}
		// 1.0 is stored as absence, which initWithTransform_ reads back as 1.0 when segment data
		// is present.
		if (reducerZoom != 1.0f) {
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_REDUCER_ZOOM, reducerZoom, model);
		}
		else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_REDUCER_ZOOM, model);
		}
	}
	
	static private void saveSegmentDataToModel(IModel model, List<Byte> segmentData) {
		if (model == null) {
			return;
		}
		// A null blob removes the property, so a later load returns null instead of stale bytes.
		if (segmentData != null) {
			DrAcModel.setDataPropertyForName(MODEL_PROPERTY_SEGMENT_DATA, segmentData, DrFountainStrokeElement.MIME_TYPE_OF_SEGMENT_DATA, model);
		}
		else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_SEGMENT_DATA, model);
		}
	}
	
	static private void savePenAttrDataToModel(IModel model, List<Byte> penAttr) {
		if (model == null) {
			return;
		}
		if (penAttr != null) {
			DrAcModel.setDataPropertyForName(MODEL_PROPERTY_PENATTR_DATA, penAttr, DrFountainStrokeElement.MIME_TYPE_OF_PENATTR_DATA, model);
		}
		else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_PENATTR_DATA, model);
		}
	}
	
	static private void saveSCDistToModel(IModel model, double scDist) {
		if (model == null) {
			return;
		}
		// Zero is stored as absence, so a reload falls back to the settings distance.
		if (scDist != 0) {
			DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_SCDIST, scDist, model);
		}
		else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_SCDIST, model);
		}
	}

	
	static private void saveWCDistToModel(IModel model, double wcDist) {
		if (model == null) {
			return;
		}
		// Zero is stored as absence, as in saveSCDistToModel.
		if (wcDist != 0) {
			DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_WCDIST, wcDist, model);
		}
		else {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_WCDIST, model);
		}
	}

}
