/*
 * Models an editable arrow as a closed polyline of segments shaped by one extra handle, the first
 * point of segment 0, which fixes where the head begins and how thick the shaft is. The handle
 * exists both as a point inside a type-dependent handle range of the segment bounds and as that
 * point normalized to 0..1 within the range. createSegmentPointsWithBaseBounds turns a position
 * and bounds into outline points, which constructWithBaseBounds uses to create segments and
 * applyHandlePosition2 uses to rewrite them. With head-length preservation on, the distance from
 * the right edge to the handle is kept in a field and the model, and bounds changes re-derive the
 * handle's x from it instead of scaling. Handle state is also exchanged as variation maps of
 * position, preserved length and content scale, and most overrides guard against an element with
 * no segments.
 */
package com.zenvitec.un.draw2.module.element.shape;

import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.share.Path;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.segment.DrSgSegment;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.element.DrEditContext;

import java.util.HashMap;
import java.util.Map;

public class DrArrowShapeElement extends DrSegmentalShapeElement {
	// ==================================================
	// public
	// == public - enum ================================
	public enum DrArrowShapeType {
		/**
		 * STANDARD types are symmetric about the middle row of the bounds, the shaft running
		 * between the handle's y and its mirror; HALF types keep a flat bottom edge, the shaft
		 * running from the handle's y down to the bottom. DOUBLE types add a second head on the
		 * left, mirrored across the middle column.
		 */
		STANDARD_SINGLE,
		STANDARD_DOUBLE,
		HALF_SINGLE,
		HALF_DOUBLE,
	}

	// ==================================================
	// private
	// == private - constant ===========================
	private static final String MODEL_PROPERTY_ARROW_SHAPE_TYPE = "a";
	/**
	 * Written only while the length is non-negative, so the presence of this property on load is
	 * what switches preservation on.
	 */
	private static final String MODEL_PROPERTY_PRESERVED_ARROW_HEAD_LENGTH = "l";

	/**
	 * Keys of a handle variation map. Entries left out read back as -1 for x, y and length and as
	 * 1 for the content scale.
	 */
	private static final String VARIATION_KEY_EXTRA_HANDLE_POSITION_X = "x";
	private static final String VARIATION_KEY_EXTRA_HANDLE_POSITION_Y = "y";
	private static final String VARIATION_KEY_PRESERVED_ARROW_HEAD_LENGTH = "l"; // : float
	private static final String VARIATION_KEY_CONTENT_SCALE = "c"; // : float

	// == private - property ===========================
	private DrArrowShapeType m_arrowShapeType;
	/**
	 * When true, bounds changes keep the head length in content units instead of scaling the
	 * outline as a whole.
	 */
	private boolean m_preserveArrowHeadLength;
	/**
	 * Distance from the right edge of the segment bounds to the handle point's x, or -1 for none;
	 * applyPreservedArrowHeadLength writes -1 whenever preservation is off and mirrors each change
	 * into the model.
	 */
	private float m_preservedArrowHeadLength;

	// ==================================================
	// public
	public DrArrowShapeType arrowShapeType() {
		return m_arrowShapeType;
	}

	/**
	 * Once the element is destroyed this logs and answers true instead of reading the flag.
	 */
	public boolean preserveArrowHeadLength() {
		boolean result;

		if (isDestroyed())
		{
			DrUtLogger.error(0, null);
			result = true;
		}
		else
		{
			result = m_preserveArrowHeadLength;
		}

		return result;
	}

	/**
	 * Normalized position in, each axis brought into 0..1 first, then the outline is rebuilt
	 * inside the current segment bounds. With STANDARD_SINGLE in bounds 100 wide, x 0.6 puts the
	 * handle at 60 and, when preserving, stores a head length of 40.
	 */
	public void setExtraHandlePosition(PointF extraHandlePosition) {
		if (isDestroyed())
		{
			DrUtLogger.error(0, null);
		}
		else if (this.segmentCount() == 0)
		{
			// Without segments there is no handle point to move.
			DrUtLogger.error(1, null);
		}
		else
		{
			PointF pt = IOSUtil.copy(extraHandlePosition);

			float[] v = DrUtMathUtility.tempFloatArray();
			v[0] = pt.x;
			if (!DrUtMathUtility.adjustFloatValue(v, 0.0f, 1.0f, -1))
			{
				DrUtLogger.error(2, null);
			}
			pt.x = v[0];

			v[0] = pt.y;
			if (!DrUtMathUtility.adjustFloatValue(v, 0.0f, 1.0f, -1))
			{
				DrUtLogger.error(3, null);
			}
			pt.y = v[0];

			// update handle position
			this.applyHandlePosition2(pt, this.segmentBounds(), true, true);

			// apply preserved arrow head length
			if (m_preserveArrowHeadLength)
			{
				// Measured after applyHandlePosition2, so it reflects the rebuilt segment 0.
				float arrowHeadLength = IOSUtil.CGRectGetMaxX(this.segmentBounds()) - this.handlePoint().x;
				this.applyPreservedArrowHeadLength(arrowHeadLength);
			}
		}
	}

	// ==================================================
	// protected - override
	// == protected - DrShapeElement - override ======
	@Override
	protected boolean initWithTranslate_(float translateX, float translateY, float scaleWidth, float scaleHeight, boolean reverseX, boolean reverseY, float contentScale) {
		// set default value
		m_arrowShapeType = DrArrowShapeType.STANDARD_SINGLE;

		m_preservedArrowHeadLength = -1; // : any negative value means not setting
		m_preserveArrowHeadLength = false;

		// An element without segments keeps the defaults and never reads the model.
		if (this.segmentCount() != 0) {
			// If model was specified, load stored values from model object.
			IModel modelObject = this.model();
			if (modelObject != null) {
				// arrow shape type
				DrArrowShapeType arrowShapeType = DrAcModel.intPropertyForName(MODEL_PROPERTY_ARROW_SHAPE_TYPE, DrArrowShapeType.STANDARD_SINGLE, modelObject);

				// Only the four known types are taken; anything else is logged and STANDARD_SINGLE
				// stays.
				switch (arrowShapeType) {
				case STANDARD_SINGLE:
				case STANDARD_DOUBLE:
				case HALF_SINGLE:
				case HALF_DOUBLE:
					m_arrowShapeType = arrowShapeType;
					break;
				default:
					DrUtLogger.error(0, null);
					break;
				}

				// preserved arrow head length
				m_preservedArrowHeadLength = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRESERVED_ARROW_HEAD_LENGTH, m_preservedArrowHeadLength, modelObject);
			}

			// Negative lengths are removed from the model rather than stored, so preservation
			// comes on only when a non-negative length was loaded; the loaded value is then
			// reconciled with the actual segments.
			m_preserveArrowHeadLength = (m_preservedArrowHeadLength >= 0);

			// update preserved arrow head length
			this.updatePreservedArrowHeadLengthWithBaseBounds(this.segmentBounds());
		}

		return false;
	}

	@Override
	protected DrShapeType shapeType_() {
		return DrShapeType.ARROW_SHAPE;
	}

	@Override
	protected boolean editOriginally_() {
		return m_preserveArrowHeadLength;
	}

	@Override
	protected boolean isAbleToFill_() {
		return true; // always true
	}

	/**
	 * Without preservation the base class handles the new bounds. With it, the stored length is
	 * first multiplied by contentScale and saved (40 at scale 2 becomes 80), and only then turned
	 * into a handle x for the new bounds, so that order matters; the normalized y is carried over
	 * from the old layout.
	 */
	@Override
	protected void applySegmentBounds_(RectEx segmentBounds, float contentScale) {
		if (this.segmentCount() == 0) {
			return; // no operation
		}

		if (!m_preserveArrowHeadLength) {

			// apply segment bounds by DrSegmentalShapeElement
			super.applySegmentBounds_(segmentBounds, contentScale);

		} else {

			// apply content scale
			if (contentScale != 1.0f) {
				this.applyPreservedArrowHeadLength(m_preservedArrowHeadLength * contentScale); // apply content scale
			}

			// apply segment bounds (by retaining handle position, not by affine transform)
			PointF handlePosition = this.handlePosition();

			handlePosition.x = DrArrowShapeElement.handlePositionXFromArrowHeadLength(m_preservedArrowHeadLength, m_arrowShapeType, segmentBounds);

			// Both refresh flags are false here, so only segment geometry changes in this step.
			this.applyHandlePosition2(handlePosition, segmentBounds, false, false);
		}
	}

	/**
	 * After segments change, the stored head length grows or shrinks to the new outline as
	 * updatePreservedArrowHeadLengthWithBaseBounds decides.
	 */
	@Override
	protected void applySegments_() {
		if (this.segmentCount() == 0) {
			return; // no operation
		}

		// update preserved arrow head length
		this.updatePreservedArrowHeadLengthWithBaseBounds(this.segmentBounds());
	}

	@Override
	protected int extraHandleCount_() {
		return this.segmentCount() == 0 ? 0 : 1; // arrow head length handle
	}

	@Override
	protected PointF extraHandlePointAtIndex_(int index) {
		// arrow head length handle
		return this.segmentCount() == 0 ? IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE) : this.handlePoint();

		// MEMO : Returns (x, y) = (MAX, MAX) when element is empty.
	}

	/**
	 * Computes where a recorded variation would put the handle without changing the element. A
	 * variation lacking x or y is logged and answered with the top-left of the segment bounds.
	 */
	@Override
	protected PointF extraHandlePointAtIndex_(int index, Map<String, Number> variation) {
		// arrow head length handle
		if (this.segmentCount() == 0) {
			return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
		}

		// generate point by handle position and base bounds
		PointF handlePosition = handlePositionFromVariation(variation); // (-1, -1) means not setting

		if (handlePosition.x < 0.0f || handlePosition.y < 0.0f) {
			DrUtLogger.error(0, null);
			RectEx baseBounds = this.segmentBounds();
			return IOSUtil.CGPointMake(baseBounds.x, baseBounds.y); // top-left
		}

		if (m_preserveArrowHeadLength) {

			float preservedArrowHeadLength = preservedArrowHeadLengthFromVariation(variation); // -1 means not setting
			float contentScale = contentScaleFromVariation(variation);
			if (contentScale != 0) {
				// The length was recorded at the variation's content scale and is converted to the
				// current one: l 40 at c 2 with a current scale of 1 gives 20.
				// contentScaleFromVariation turns 0 into 1, so the division is defined.
				preservedArrowHeadLength = (preservedArrowHeadLength) * (this.contentScale() / contentScale);
			}

			// The length overrides the recorded x so the point follows the current bounds; y still
			// comes from the variation.
			handlePosition.x = DrArrowShapeElement.handlePositionXFromArrowHeadLength(preservedArrowHeadLength, m_arrowShapeType, this.segmentBounds());
		}

		return DrArrowShapeElement.handlePointFromHandlePosition(handlePosition, m_arrowShapeType, this.segmentBounds());
	}

	@Override
	protected boolean extraHandleEnablementAtIndex_(int index) {
		return this.segmentCount() != 0; // arrow head length handle
	}

	/**
	 * The content scale is recorded only when preserving; otherwise 1 is passed, which
	 * variationFromHandlePosition leaves out of the map.
	 */
	@Override
	protected Map<String, Number> extraHandleVariationAtIndex_(int index) {
		if (this.segmentCount() == 0) {
			return null;
		}

		float contentScale = 1.0f;
		if (m_preserveArrowHeadLength) {
			contentScale = this.contentScale();
		}
		return DrArrowShapeElement.variationFromHandlePosition(this.handlePosition(), m_preservedArrowHeadLength, contentScale);
	}

	/**
	 * Variation a dragged point would produce: the point is kept in the handle range, normalized,
	 * and when preserving turned into a head length from the bounds' right edge, so x 70 in bounds
	 * ending at 100 gives 30.
	 */
	@Override
	protected Map<String, Number> extraHandleVariationAtIndex_(int index, PointF extraHandlePoint) {
		if (this.segmentCount() == 0) {
			return null;
		}

		PointF handleP = this.adjustHandlePoint(extraHandlePoint, true);

		PointF handleP2 = handlePositionFromHandlePoint(handleP, m_arrowShapeType, this.segmentBounds());

		float preservedArrowHeadLength = -1;
		if (m_preserveArrowHeadLength) {
			preservedArrowHeadLength = IOSUtil.CGRectGetMaxX(this.segmentBounds()) - handleP.x;
		}

		float contentScale = 1.0f;
		if (m_preserveArrowHeadLength) {
			contentScale = this.contentScale();
		}
		return DrArrowShapeElement.variationFromHandlePosition(handleP2, preservedArrowHeadLength, contentScale);
	}

	/**
	 * With preservation on, the recorded length is rescaled to the current content scale, stored
	 * first, and then drives the handle x, so a variation taken at another scale lands at the same
	 * content length. The outline is rebuilt only when the resulting position differs from the
	 * current one.
	 */
	@Override
	protected void setExtraHandleVariation_(Map<String, Number> variation, int index) {
		if (this.segmentCount() == 0) {
			return; // no operation
		}

		PointF handlePosition = handlePositionFromVariation(variation); // (-1, -1) means not setting

		// A variation without a full position cannot be applied.
		if (handlePosition.x < 0.0f || handlePosition.y < 0.0f) {
			DrUtLogger.error(0, null);
			return;
		}

		if (m_preserveArrowHeadLength) {

			float preservedArrowHeadLength = preservedArrowHeadLengthFromVariation(variation); // -1 means not setting
			float contentScale = contentScaleFromVariation(variation);

			if (contentScale != 0) {
				preservedArrowHeadLength = (preservedArrowHeadLength) * (this.contentScale() / contentScale);
			}

			this.applyPreservedArrowHeadLength(preservedArrowHeadLength); // -1 means not setting

			handlePosition.x = DrArrowShapeElement.handlePositionXFromArrowHeadLength(preservedArrowHeadLength, m_arrowShapeType, this.segmentBounds());
		}

		if (IOSUtil.CGPointEqualToPoint(this.handlePosition(), handlePosition)) {
			return; // no operation
		}

		this.applyHandlePosition2(handlePosition, this.segmentBounds(), true, true);
	}

	/**
	 * Both variations must carry x and y; then position, preserved length and content scale must
	 * all agree within the tolerance given to checkEquality, missing lengths comparing as -1 and
	 * missing scales as 1.
	 */
	@Override
	protected boolean checkEqualityOfExtraHandleVariation(Map<String, Number> variation1, Map<String, Number> variation2, int index) {
		PointF handlePosition1 = DrArrowShapeElement.handlePositionFromVariation(variation1); // (-1, -1) means not setting

		if (handlePosition1.x < 0.0f) {
			DrUtLogger.error(0, null);
			return false;
		}
		if (handlePosition1.y < 0.0f) {
			DrUtLogger.error(1, null);
			return false;
		}

		PointF handlePosition2 = DrArrowShapeElement.handlePositionFromVariation(variation2); // (-1, -1) means not setting

		if (handlePosition2.x < 0.0f) {
			DrUtLogger.error(2, null);
			return false;
		}
		if (handlePosition2.y < 0.0f) {
			DrUtLogger.error(3, null);
			return false;
		}

		float preservedArrowHeadLength1 = preservedArrowHeadLengthFromVariation(variation1); // -1 means not setting
		float preservedArrowHeadLength2 = preservedArrowHeadLengthFromVariation(variation2); // -1 means not setting

		float contentScale1 = contentScaleFromVariation(variation1);
		float contentScale2 = contentScaleFromVariation(variation2);

		return (DrUtMathUtility.checkEquality(handlePosition1, handlePosition2, 5)
		    && DrUtMathUtility.checkEquality(preservedArrowHeadLength1, preservedArrowHeadLength2, 5)
		    && DrUtMathUtility.checkEquality(contentScale1, contentScale2, 5));
	}

	/**
	 * Counts as a move only on a non-empty element whose point actually changed.
	 */
	@Override
	protected boolean checkMovementOfExtraHandleAtIndex_(int index, PointF newCenterPoint, PointF oldCenterPoint) {
		return this.segmentCount() != 0 && !DrUtMathUtility.checkEquality(newCenterPoint, oldCenterPoint, 5);
	}

	@Override
	protected PointF evaluateExtraHandlePoint_(PointF extraHandlePoint, int index) {
		return this.segmentCount() != 0 ? this.adjustHandlePoint(extraHandlePoint, false) : extraHandlePoint;
		// MEMO : adjustHandlePoint() keeps far-off points within the handle range.
	}

	@Override
	protected void cancelEvaluationOfExtraHandleAtIndex_(int index) {
		super.cancelEvaluationOfExtraHandleAtIndex_(index);
	}


	@Override
	protected boolean editExtraHandleWithVariationAlways_() {
		return m_preserveArrowHeadLength;
	}

	/**
	 * The head length is stored before the equality check, so it updates even when the normalized
	 * position does not change; true is returned only when the outline was rebuilt.
	 */
	@Override
	protected boolean applyExtraHandlePoint_(PointF extraHandlePoint, int index) {
		if (this.segmentCount() == 0) {
			return false; // no operation
		}

		PointF handleP = this.adjustHandlePoint(extraHandlePoint, true);

		PointF handleP2 = handlePositionFromHandlePoint(handleP, m_arrowShapeType, this.segmentBounds());

		if (m_preserveArrowHeadLength) {
			// apply preserved arrow head length
			float arrowHeadLength = IOSUtil.CGRectGetMaxX(this.segmentBounds()) - handleP.x;
			this.applyPreservedArrowHeadLength(arrowHeadLength);
		}

		// update arrow length
		if (IOSUtil.CGPointEqualToPoint(this.handlePosition(), handleP2)) {
			return false; // no operation
		}

		this.applyHandlePosition2(handleP2, this.segmentBounds(), true, true);

		return true;
	}

	/**
	 * Preview of the outline for prospective bounds. When preserving it repeats the
	 * applySegmentBounds_ calculation with the scaled length held in a local value, so showing the
	 * preview stores nothing.
	 */
	@Override
	protected Path highlightPathWithSegmentBounds_(RectEx segmentBounds, float contentScale) {
		if (this.segmentCount() == 0) {
			return null; // no operation
		}

		if (!m_preserveArrowHeadLength) {

			// highlight path by DrSegmentalShapeElement
			return super.highlightPathWithSegmentBounds_(segmentBounds, contentScale);

		} else {

			// generate path by current handle position
			PointF handlePosition = this.handlePosition();

			handlePosition.x = DrArrowShapeElement.handlePositionXFromArrowHeadLength(m_preservedArrowHeadLength * contentScale, m_arrowShapeType, segmentBounds);

			return DrArrowShapeElement.createPathWithBaseBounds(segmentBounds, m_arrowShapeType, handlePosition);
		}
	}

	@Override
	protected RectEx highlightRectWithExtraHandlePoint_(PointF extraHandlePoint, int index) {
		return this.segmentBounds();
	}

	/**
	 * Uses the same clamping and normalization as applyExtraHandlePoint_, but builds a path from
	 * the candidate position and leaves the segments untouched.
	 */
	@Override
	protected Path highlightPathWithExtraHandlePoint_(PointF extraHandlePoint, int index) {
		if (this.segmentCount() == 0) {
			return null; // no operation
		}

		PointF handleP = this.adjustHandlePoint(extraHandlePoint, true);

		PointF handleP2 = handlePositionFromHandlePoint(handleP, m_arrowShapeType, this.segmentBounds());

		return DrArrowShapeElement.createPathWithBaseBounds(this.segmentBounds(), m_arrowShapeType, handleP2);
	}

	/**
	 * createSpecialPathWithBaseBounds answers null for every type, so this returns null.
	 */
	@Override
	protected Path replacementPath_() {
		return DrArrowShapeElement.createSpecialPathWithBaseBounds(this.segmentBounds(), m_arrowShapeType, this.handlePosition());
	}

	@Override
	protected boolean containsPoint_(PointF point) {
		return false; // always false
	}

	@Override
	protected void destroy_() {
		// inherited
		super.destroy_();
	}

	// ==================================================
	// public - static
	public static IModel newEmptyArrowShapeElementModelWithFamily(IModel familyObject) {
		// Starts from the segmental-shape model and tags it with the arrow shape type under "t"; a
		// null from the base factory is logged and passed on.
		IModel modelObject = DrSegmentalShapeElement.newEmptySegmentalShapeElementModelWithFamily(familyObject);
		if (modelObject != null)
		{
			DrAcModel.setIntPropertyForName("t", DrShapeType.ARROW_SHAPE, modelObject);
		}
		else
		{
			DrUtLogger.error(0, null);
		}

		return modelObject;
	}

	/**
	 * Rejects bounds that checkFiniteRect refuses or that have negative width or height; zero size
	 * passes. The handle position is clamped into 0..1 and a model is created only when a family
	 * is given, before the outline is built and an edit context optionally applied.
	 */
	public static DrArrowShapeElement newArrowShapeElementWithBaseBounds(
		RectEx baseBounds, DrArrowShapeType arrowShapeType, PointF extraHandlePosition, boolean preserveArrowHeadLength,
		DrStSimplePenStyle penStyle,
		IModel familyObject, DrModuleContext module, DrEditContext editContext)
	{

		if (!DrUtMathUtility.checkFiniteRect(baseBounds)) {
			DrUtLogger.error(0, null);
			return null;
		}

		if (baseBounds.width < 0 || baseBounds.height < 0)
		{
			DrUtLogger.error(1, null);
			return null;
		}

		extraHandlePosition = IOSUtil.copy(extraHandlePosition);
		float[] v = DrUtMathUtility.tempFloatArray();
		v[0] = extraHandlePosition.x;
		if (!DrUtMathUtility.adjustFloatValue(v, 0.0f, 1.0f, -1))
		{
			DrUtLogger.error(2, null);
		}
		extraHandlePosition.x = v[0];

		v[0] = extraHandlePosition.y;
		if (!DrUtMathUtility.adjustFloatValue(v, 0.0f, 1.0f, -1))
		{
			DrUtLogger.error(3, null);
		}
		extraHandlePosition.y = v[0];

		IModel modelObject = null;
		if (familyObject != null) {
			modelObject = DrArrowShapeElement.newEmptyArrowShapeElementModelWithFamily(familyObject);
		}

		DrArrowShapeElement element = (DrArrowShapeElement)(new DrArrowShapeElement()).initWithModel(modelObject, module, null);

		element.setPenStyle(penStyle);

		// construct
		element.constructWithBaseBounds(baseBounds, arrowShapeType, extraHandlePosition, preserveArrowHeadLength);

		// edit with editing context (if necessary)
		if (editContext != null) {

			// edit
			element.editWithContext(editContext);
		}

		return element;
	}


	// ==================================================
	// private
	// == private - method =============================
	private void constructWithBaseBounds(RectEx baseBounds, DrArrowShapeType arrowShapeType, PointF extraHandlePosition, boolean preserveArrowHeadLength) {
		// The type goes into the model before segments are made. STANDARD_SINGLE in bounds
		// (0,0,100,40) at position (0.6,0.5) gives eight points, seven segments, a handle at
		// (60,10) and, when preserving, a stored length of 40.
		m_arrowShapeType = arrowShapeType;
		m_preserveArrowHeadLength = preserveArrowHeadLength;

		// modify model object (if necessary)
		IModel modelObject = this.model();
		if (modelObject != null) {

			// save arrow shape type
			DrArrowShapeElement.saveArrowShapeTypeToModel(modelObject, m_arrowShapeType);

		}

		// add segments
		PointArray segmentPoints = DrArrowShapeElement.createSegmentPointsWithBaseBounds(baseBounds, m_arrowShapeType, extraHandlePosition);

		int pointCount = DrAcPointArray.count(segmentPoints);
		if (pointCount > 0)
		{
			// add first segment
			DrSgSegment segment = DrSgSegment.newSegmentWithFamily(this.model());

			// The first segment takes two points and each later one a single point, so a segment
			// count of point count minus one is what applyHandlePosition2 later checks for.
			segment.setLine(DrAcPointArray.pointAtIndex(0, segmentPoints), DrAcPointArray.pointAtIndex(1, segmentPoints));

			this.addSegment(segment);

			// add line segments
			for (int pointIndex = 2; pointIndex < pointCount; ++pointIndex) // from 3rd point
			{
				segment = DrSgSegment.newSegmentWithFamily(this.model());

				segment.setLine(DrAcPointArray.pointAtIndex(pointIndex, segmentPoints));

				this.addSegment(segment);
			}

			// update segments
			this.updateSegments();

			// update extra handles
			this.updateExtraHandles();

			// apply preserved arrow head length
			if (m_preserveArrowHeadLength)
			{
				// Measured against baseBounds, the bounds the outline was just built in.
				float arrowHeadLength = IOSUtil.CGRectGetMaxX(baseBounds) - this.handlePoint().x;
				this.applyPreservedArrowHeadLength(arrowHeadLength);
			}
		}
		else
		{
			DrUtLogger.error(0, null);
		}
	}

	/**
	 * Every outline starts and ends at the handle point, so segment 0's start point is the handle;
	 * at least one segment must exist.
	 */
	private PointF handlePoint() {
		DrSgSegment segment = this.segmentAtIndex(0); // arrow head in outline.

		return segment.startPoint();
	}

	/**
	 * Point (70,10) in STANDARD_DOUBLE bounds (0,0,100,40) gives (0.4,0.5).
	 */
	private PointF handlePosition() {
		return DrArrowShapeElement.handlePositionFromHandlePoint(this.handlePoint(), m_arrowShapeType, this.segmentBounds());
	}

	/**
	 * Rewrites the existing segments in place and requires the new outline to have exactly one
	 * point more than there are segments; otherwise it logs and changes nothing.
	 */
	private void applyHandlePosition2(PointF extraHandlePosition, RectEx segmentBounds, boolean updateSegments, boolean updateExtraHandles)
	{
		PointArray segmentPoints = DrArrowShapeElement.createSegmentPointsWithBaseBounds(segmentBounds, m_arrowShapeType, extraHandlePosition);

		int pointCount = DrAcPointArray.count(segmentPoints);
		if (pointCount - 1 != this.segmentCount())
		{
			DrUtLogger.error(0, null);

			// segment count does not match the segment points: skip
			return;
		}

		DrSgSegment segment = this.segmentAtIndex(0); // arrow head in outline.

		segment.setLine(DrAcPointArray.pointAtIndex(0, segmentPoints), DrAcPointArray.pointAtIndex(1, segmentPoints));

		// Segment k takes point k+1, as in constructWithBaseBounds.
		for (int pointIndex = 2; pointIndex < pointCount; ++pointIndex) // from 3rd point
		{
			segment = this.segmentAtIndex(pointIndex - 1);

			segment.setLine(DrAcPointArray.pointAtIndex(pointIndex, segmentPoints));
		}

		// update segments
		if (updateSegments)
		{
			this.updateSegments();
		}

		// update extra handles
		if (updateExtraHandles)
		{
			this.updateExtraHandles();
		}
	}

	/**
	 * Stores a head length, forcing -1 when preservation is off, and touches the model only on
	 * change; a negative value removes the model property.
	 */
	private void applyPreservedArrowHeadLength(float preservedArrowHeadLength)
	{
		boolean preserveArrowHeadLength = m_preserveArrowHeadLength;

		if (!preserveArrowHeadLength)
		{
			preservedArrowHeadLength = -1;
		}

		if (m_preservedArrowHeadLength != preservedArrowHeadLength)
		{
			m_preservedArrowHeadLength = preservedArrowHeadLength;

			IModel modelObject = this.model();
			if (modelObject != null)
			{
				// update model
				DrArrowShapeElement.savePreservedArrowHeadLengthToModel(modelObject, m_preservedArrowHeadLength);
			}
		}
	}

	/**
	 * A longer actual head always replaces the stored length; a shorter one does so only while
	 * below the handle range width, because a head squeezed by narrow bounds sits at the range's
	 * left edge with length equal to that width. STANDARD_SINGLE: stored 40, width shrunk to 30,
	 * actual 30 is not below 30 so 40 stays and widening back restores 40; a drag to 20 in width
	 * 100 stores 20.
	 */
	private void updatePreservedArrowHeadLengthWithBaseBounds(RectEx baseBounds)
	{
		if (m_preserveArrowHeadLength)
		{
			float arrowHeadLength = IOSUtil.CGRectGetMaxX(baseBounds) - this.handlePoint().x;

			RectEx handleRange = DrArrowShapeElement.handleRangeFromArrowShapeType(m_arrowShapeType, baseBounds);
			float rangeWidth = handleRange.width;

			float preservedArrowHeadLength = m_preservedArrowHeadLength;

			if (arrowHeadLength > preservedArrowHeadLength)
			{
				// widen area of arrow head
				preservedArrowHeadLength = arrowHeadLength;
			}
			else if (arrowHeadLength < preservedArrowHeadLength)
			{
				if (arrowHeadLength < rangeWidth)
				{
					preservedArrowHeadLength = arrowHeadLength;
				}
			}

			this.applyPreservedArrowHeadLength(preservedArrowHeadLength);
		}
	}

	/**
	 * Keeps a point inside the handle range; logging is optional so evaluateExtraHandlePoint_ can
	 * clamp without logging.
	 */
	private PointF adjustHandlePoint(PointF handlePoint, boolean log)
	{
		PointF handleP = IOSUtil.copy(handlePoint);

		RectEx handleRange = DrArrowShapeElement.handleRangeFromArrowShapeType(m_arrowShapeType, this.segmentBounds());
		boolean result = DrUtMathUtility.adjustPoint(handleP, handleRange, 5);

		if (!result && log)
		{
			DrUtLogger.error(0, null);
		}

		return handleP;
	}

	// ==================================================
	// private - static
	private static PointArray createSegmentPointsWithBaseBounds(RectEx baseBounds, DrArrowShapeType arrowShapeType, PointF extraHandlePosition)
	{
		// Points right of the handle form the head, whose tip sits on the right edge at midY for
		// STANDARD types or at maxY for HALF types; rMaxY mirrors the handle's y across the middle
		// row and rMinX its x across the middle column.
		PointF handlePoint = handlePointFromHandlePosition(extraHandlePosition, arrowShapeType, baseBounds);

		float minX = IOSUtil.CGRectGetMinX(baseBounds);
		float maxX = IOSUtil.CGRectGetMaxX(baseBounds);
		float minY = IOSUtil.CGRectGetMinY(baseBounds);
		float maxY = IOSUtil.CGRectGetMaxY(baseBounds);

		PointArray segmentPoints;

		switch (arrowShapeType)
		{
		case STANDARD_SINGLE:
			{
				float midY = (minY + maxY) / 2.0f;
				// Bounds (0,0,100,40), handle (60,10): midY 20, rMaxY 30, giving
				// (60,10),(60,0),(100,20),(60,40),(60,30),(0,30),(0,10),(60,10).
				float rMaxY = minY + maxY - handlePoint.y;

				segmentPoints = DrAcPointArray.newPointArrayWithCapacity(8);

				DrAcPointArray.addPoint(handlePoint, segmentPoints);
				DrAcPointArray.addPoint(handlePoint.x, minY, segmentPoints);
				DrAcPointArray.addPoint(maxX, midY, segmentPoints);
				DrAcPointArray.addPoint(handlePoint.x, maxY, segmentPoints);
				DrAcPointArray.addPoint(handlePoint.x, rMaxY, segmentPoints);
				DrAcPointArray.addPoint(minX, rMaxY, segmentPoints);
				DrAcPointArray.addPoint(minX, handlePoint.y, segmentPoints);
				DrAcPointArray.addPoint(handlePoint, segmentPoints); // same as first point
			}
			break;

		case STANDARD_DOUBLE:
			{
				float midY = (minY + maxY) / 2.0f;
				// Handle (70,10) in (0,0,100,40) gives rMinX 30 and a left head through
				// (30,30),(30,40),(0,20),(30,0),(30,10); the top-right handle range keeps rMinX
				// left of the middle.
				float rMinX = minX + maxX - handlePoint.x;
				float rMaxY = minY + maxY - handlePoint.y;

				segmentPoints = DrAcPointArray.newPointArrayWithCapacity(11);

				DrAcPointArray.addPoint(handlePoint, segmentPoints);
				DrAcPointArray.addPoint(handlePoint.x, minY, segmentPoints);
				DrAcPointArray.addPoint(maxX, midY, segmentPoints);
				DrAcPointArray.addPoint(handlePoint.x, maxY, segmentPoints);
				DrAcPointArray.addPoint(handlePoint.x, rMaxY, segmentPoints);
				DrAcPointArray.addPoint(rMinX, rMaxY, segmentPoints);
				DrAcPointArray.addPoint(rMinX, maxY, segmentPoints);
				DrAcPointArray.addPoint(minX, midY, segmentPoints);
				DrAcPointArray.addPoint(rMinX, minY, segmentPoints);
				DrAcPointArray.addPoint(rMinX, handlePoint.y, segmentPoints);
				DrAcPointArray.addPoint(handlePoint, segmentPoints); // same as first point
			}
			break;

		// No mirroring: the left edge runs from maxY up to the handle's y, and the head's lower
		// side meets the flat bottom.
		case HALF_SINGLE:
			{
				segmentPoints = DrAcPointArray.newPointArrayWithCapacity(6);

				DrAcPointArray.addPoint(handlePoint, segmentPoints);
				DrAcPointArray.addPoint(handlePoint.x, minY, segmentPoints);
				DrAcPointArray.addPoint(maxX, maxY, segmentPoints);
				DrAcPointArray.addPoint(minX, maxY, segmentPoints);
				DrAcPointArray.addPoint(minX, handlePoint.y, segmentPoints);
				DrAcPointArray.addPoint(handlePoint, segmentPoints); // same as first point
			}
			break;

		// Only x is mirrored, so both heads share the flat bottom edge.
		case HALF_DOUBLE:
			{
				float rMinX = minX + maxX - handlePoint.x;

				segmentPoints = DrAcPointArray.newPointArrayWithCapacity(7);

				DrAcPointArray.addPoint(handlePoint, segmentPoints);
				DrAcPointArray.addPoint(handlePoint.x, minY, segmentPoints);
				DrAcPointArray.addPoint(maxX, maxY, segmentPoints);
				DrAcPointArray.addPoint(minX, maxY, segmentPoints);
				DrAcPointArray.addPoint(rMinX, minY, segmentPoints);
				DrAcPointArray.addPoint(rMinX, handlePoint.y, segmentPoints);
				DrAcPointArray.addPoint(handlePoint, segmentPoints); // same as first point
			}
			break;

		// An empty array yields no segments in constructWithBaseBounds and a count mismatch in
		// applyHandlePosition2.
		default:
			DrUtLogger.error(0, null);
			segmentPoints = DrAcPointArray.newPointArray(); // skip adding segments
			break;
		}

		return segmentPoints;
	}

	/**
	 * Falls back to a polyline through the outline points; the last point repeats the first, so
	 * the path closes without a close call.
	 */
	private static Path createPathWithBaseBounds(RectEx baseBounds, DrArrowShapeType arrowShapeType, PointF handlePosition)
	{
		Path path = DrArrowShapeElement.createSpecialPathWithBaseBounds(baseBounds, arrowShapeType, handlePosition);

		if (path == null)
		{
			PointArray segmentPoints = DrArrowShapeElement.createSegmentPointsWithBaseBounds(baseBounds, arrowShapeType, handlePosition);

			final int pointCount = DrAcPointArray.count(segmentPoints);

			if (pointCount == 0)
			{
				DrUtLogger.error(0, null);
				path = Path.create(); // returns empty path
			}
			else
			{
				path = Path.create();

				PointF point = DrAcPointArray.pointAtIndex(0, segmentPoints);
				path.moveTo(point.x, point.y);

				for (int pointIndex = 1; pointIndex < pointCount; ++pointIndex)
				{
					point = DrAcPointArray.pointAtIndex(pointIndex, segmentPoints);

					path.lineTo(point.x, point.y);
				}
			}
		}

		return path;
	}

	private static Path createSpecialPathWithBaseBounds(RectEx baseBounds, DrArrowShapeType arrowShapeType, PointF handlePosition)
	{
		// no special path for any arrow shape type
		return null;
	}


	/**
	 * Each range keeps the mirrored points on their side: top half for STANDARD_SINGLE since rMaxY
	 * mirrors y, top-right quarter for STANDARD_DOUBLE since x is mirrored too, right half for
	 * HALF_DOUBLE. Every range shares the bounds' right edge, so the bounds' maxX minus handle x
	 * is the head length for every type.
	 */
	private static RectEx handleRangeFromArrowShapeType(DrArrowShapeType arrowShapeType, RectEx baseBounds)
	{
		RectEx handleRange = new RectEx();

		switch (arrowShapeType)
		{
		case STANDARD_SINGLE:
			handleRange.set(baseBounds.x, baseBounds.y, baseBounds.width, baseBounds.height / 2.0f); // top half
			break;

		case STANDARD_DOUBLE:
			handleRange.set(IOSUtil.CGRectGetMidX(baseBounds), baseBounds.y, baseBounds.width / 2.0f, baseBounds.height / 2.0f); // top-right
			break;

		case HALF_SINGLE:
			handleRange.set(baseBounds);
			break;

		case HALF_DOUBLE:
			handleRange.set(IOSUtil.CGRectGetMidX(baseBounds), baseBounds.y, baseBounds.width / 2.0f, baseBounds.height); // right half
			break;

		default:
			DrUtLogger.error(0, null);
			handleRange.set(IOSUtil.CGRectGetMidX(baseBounds), baseBounds.y, baseBounds.width / 2.0f, baseBounds.height / 2.0f); // top-right
			break;
		}

		return handleRange;
	}


	/**
	 * Lengths beyond the range width pin the handle to the range's left edge, and a zero-width
	 * range gives 0. STANDARD_DOUBLE in (0,0,100,40): range 50..100, length 30 gives x 70 and
	 * position 0.4, length 60 gives 0.
	 */
	private static float handlePositionXFromArrowHeadLength(float arrowHeadLength, DrArrowShapeType arrowShapeType, RectEx baseBounds)
	{
		RectEx handleRange = DrArrowShapeElement.handleRangeFromArrowShapeType(arrowShapeType, baseBounds);

		float minX = IOSUtil.CGRectGetMinX(handleRange);
		float maxX = IOSUtil.CGRectGetMaxX(handleRange);

		float handlePointX;
		if (arrowHeadLength > handleRange.width)
		{
			handlePointX = minX;
		}
		else
		{
			handlePointX = maxX - arrowHeadLength;
		}

		float handlePositionX;
		if (minX == maxX)
		{
			handlePositionX = 0.0f;
		}
		else
		{
			handlePositionX = (handlePointX - minX) / (maxX - minX);
		}

		float[] v = DrUtMathUtility.tempFloatArray();

		v[0] = handlePositionX;

		if (!DrUtMathUtility.adjustFloatValue(v, 0.0f, 1.0f, 5))
		{
			DrUtLogger.error(0, null);
		}

		handlePositionX = v[0];

		return handlePositionX;
	}

	/**
	 * Position (0.4,0.5) in range (50,0,50,20) maps to point (70,10).
	 */
	private static PointF handlePointFromHandlePosition(PointF handlePosition, DrArrowShapeType arrowShapeType, RectEx baseBounds)
	{
		RectEx handleRange = DrArrowShapeElement.handleRangeFromArrowShapeType(arrowShapeType, baseBounds);

		return IOSUtil.CGPointMake(handleRange.x + handleRange.width * handlePosition.x, handleRange.y + handleRange.height * handlePosition.y);
	}

	/**
	 * Each coordinate is first brought into the range and then divided by the range size; an axis
	 * with zero extent stays 0 rather than dividing by zero.
	 */
	private static PointF handlePositionFromHandlePoint(PointF handlePoint, DrArrowShapeType arrowShapeType, RectEx baseBounds)
	{
		RectEx handleRange = DrArrowShapeElement.handleRangeFromArrowShapeType(arrowShapeType, baseBounds);

		float minX = IOSUtil.CGRectGetMinX(handleRange);
		float maxX = IOSUtil.CGRectGetMaxX(handleRange);
		float minY = IOSUtil.CGRectGetMinY(handleRange);
		float maxY = IOSUtil.CGRectGetMaxY(handleRange);

		float handlePointX;
		float handlePointY;

		float[] v = DrUtMathUtility.tempFloatArray();

		v[0] = handlePoint.x;

		if (!DrUtMathUtility.adjustFloatValue(v, minX, maxX, 5))
		{
			DrUtLogger.error(0, null);
		}

		handlePointX = v[0];

		v[0] = handlePoint.y;

		if (!DrUtMathUtility.adjustFloatValue(v, minY, maxY, 5))
		{
			DrUtLogger.error(1, null);
		}

		handlePointY = v[0];

		float handlePositionX = 0;
		float handlePositionY = 0;

		if (minX != maxX)
		{
			handlePositionX = (handlePointX - minX) / (maxX - minX);

			v[0] = handlePositionX;

			if (!DrUtMathUtility.adjustFloatValue(v, 0.0f, 1.0f, 5))
			{
				DrUtLogger.error(2, null);
			}

			handlePositionX = v[0];
		}

		if (minY != maxY)
		{
			handlePositionY = (handlePointY - minY) / (maxY - minY);

			v[0] = handlePositionY;

			if (!DrUtMathUtility.adjustFloatValue(v, 0.0f, 1.0f, 5))
			{
				DrUtLogger.error(3, null);
			}

			handlePositionY = v[0];
		}

		return IOSUtil.CGPointMake(handlePositionX, handlePositionY);
	}

	// ==================================================
	// private - static - style
	private static void saveArrowShapeTypeToModel(IModel modelObject, DrArrowShapeType arrowShapeType)
	{
		if (modelObject == null)
		{
			return; // no operation
		}

		// STANDARD_SINGLE is stored by removing the property, because initWithTranslate_ reads a
		// missing value as that type.
		if (arrowShapeType != DrArrowShapeElement.DrArrowShapeType.STANDARD_SINGLE)
		{
			DrAcModel.setIntPropertyForName(DrArrowShapeElement.MODEL_PROPERTY_ARROW_SHAPE_TYPE, arrowShapeType, modelObject);
		}
		else
		{
			DrAcModel.removePropertyForName(DrArrowShapeElement.MODEL_PROPERTY_ARROW_SHAPE_TYPE, modelObject);
		}
	}

	private static void savePreservedArrowHeadLengthToModel(IModel modelObject, float preservedArrowHeadLength)
	{
		if (modelObject == null)
		{
			return; // no operation
		}

		// A negative length removes the property, which initWithTranslate_ reads back as -1 with
		// preservation off.
		if (preservedArrowHeadLength >= 0)
		{
			DrAcModel.setFloatPropertyForName(DrArrowShapeElement.MODEL_PROPERTY_PRESERVED_ARROW_HEAD_LENGTH, preservedArrowHeadLength, modelObject);
		}
		else
		{
			DrAcModel.removePropertyForName(DrArrowShapeElement.MODEL_PROPERTY_PRESERVED_ARROW_HEAD_LENGTH, modelObject);
		}
	}

	// ==================================================
	// private - static - variation
	private static HashMap<String, Number> variationFromHandlePosition(PointF handlePosition, float preservedArrowHeadLength, float contentScale)
	{
		// Values readers treat as unset are left out: positions outside 0..1 such as -1, negative
		// lengths, and a scale of exactly 1.
		HashMap<String, Number> variation = new HashMap<String, Number>();

		// MEMO : position values outside the range from 0 to 1 are not stored into the variation.
		if (handlePosition.x >= 0.0f && handlePosition.x <= 1.0f)
		{
			variation.put(VARIATION_KEY_EXTRA_HANDLE_POSITION_X, (Number)(Float)handlePosition.x);
		}
		if (handlePosition.y >= 0.0f && handlePosition.y <= 1.0f)
		{
			variation.put(VARIATION_KEY_EXTRA_HANDLE_POSITION_Y, (Number)(Float)handlePosition.y);
		}

		if (preservedArrowHeadLength >= 0)
		{
			variation.put(VARIATION_KEY_PRESERVED_ARROW_HEAD_LENGTH, (Number)(Float)preservedArrowHeadLength);
		}

		if (contentScale != 1.0f)
		{
			variation.put(VARIATION_KEY_CONTENT_SCALE, (Number)(Float)contentScale);
		}

		return variation;
	}

	private static PointF handlePositionFromVariation(Map<String, Number> variation)
	{
		float[] v = DrUtMathUtility.tempFloatArray();

		// A missing axis stays -1 so callers can reject the variation; a present one is brought
		// into 0..1.
		float handlePositionX = -1; // -1 means not setting
		Number number = variation.get(VARIATION_KEY_EXTRA_HANDLE_POSITION_X);
		if (number != null)
		{
			handlePositionX = number.floatValue();

			v[0] = handlePositionX;

			if (!DrUtMathUtility.adjustFloatValue(v, 0.0f, 1.0f, -1))
			{
				DrUtLogger.error(0, null);
			}

			handlePositionX = v[0];
		}

		float handlePositionY = -1; // -1 means not setting
		number = variation.get(VARIATION_KEY_EXTRA_HANDLE_POSITION_Y);
		if (number != null)
		{
			handlePositionY = number.floatValue();

			v[0] = handlePositionY;

			if (!DrUtMathUtility.adjustFloatValue(v, 0.0f, 1.0f, -1))
			{
				DrUtLogger.error(1, null);
			}

			handlePositionY = v[0];
		}

		return IOSUtil.CGPointMake(handlePositionX, handlePositionY);
	}

	private static float preservedArrowHeadLengthFromVariation(Map<String, Number> variation)
	{
		// Missing or negative lengths both come back as -1.
		float preservedArrowHeadLength = -1; // -1 means not setting
		Number number = variation.get(VARIATION_KEY_PRESERVED_ARROW_HEAD_LENGTH);
		if (number != null)
		{
			preservedArrowHeadLength = number.floatValue();

			if (preservedArrowHeadLength < 0)
			{
				DrUtLogger.error(0, null);
				preservedArrowHeadLength = -1;
			}
		}

		return preservedArrowHeadLength;
	}

	private static float contentScaleFromVariation(Map<String, Number> variation)
	{
		float contentScale = 1;

		Number number = variation.get(VARIATION_KEY_CONTENT_SCALE);
		if (number != null)
		{
			contentScale = number.floatValue();

			// A scale of 0 is logged and replaced with 1 because callers divide by it.
			if (contentScale == 0)
			{
				DrUtLogger.error(0, null);
				contentScale = 1;
			}
		}

		return contentScale;
	}
}
