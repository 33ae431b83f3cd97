/*
 * Builds and edits a speech-balloon shape: a circle with a triangular tail, stored as four
 * segments (an invisible bounding diagonal, two tail lines and an arc). The tail is kept as a tip
 * position and a half-width angle in a base space where the circle has radius 50 around the
 * origin, and m_transform with its inverse m_invert maps that space onto the current segment
 * bounds. Handle drags, previews and resizes all turn their input into a tip and an angle, clamp
 * them, save changed values to the model, and rebuild the segments with
 * createSegmentsWithBalloonType. When preserveProperties is set, a resize re-derives the tip from
 * where the current tip lands under the new bounds and reversal, and records before and after
 * values through the command manager's extra data and the model replacement calls. Model keys hold
 * only non-default values, so the defaults read in initWithTranslate_ must match the ones the save
 * helpers omit.
 */
package com.zenvitec.un.draw2.module.element.shape;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.share.Path;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.segment.DrSgSegment;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.command.DrCommandManager;
import com.zenvitec.un.draw2.module.element.DrEditContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Segment indices are fixed: 0 is the invisible diagonal from (-50, -50) to (50, 50) in base
 * space, 1 and 2 are the tail lines and 3 is the arc; tailWidthHandlePoint reads segment 2 and
 * containsPoint_ reads segment 3 by these indices.
 */
public class DrBalloonShapeElement extends DrSegmentalShapeElement {
	//==================================================
	//	Enum
	//==================================================
	private enum DrBalloonShapeHandleType {
		/**
		 * Returned by handleTypeFromHandleIndex for an index that maps to no enabled handle; every
		 * switch on the handle type logs an error for this case.
		 */
		NONE,
		TAIL_POSITION,
		TAIL_WIDTH,
	}

	//==================================================
	//	Const
	//==================================================
	private static final float BASE_SHAPE_RADIUS = 50.0f;
	/**
	 * Upper limit in degrees for the tail half-width; the tail's two roots sit on the circle at
	 * the tip direction plus and minus the width angle.
	 */
	private final float MAX_TAIL_WIDTH_BASE_ANGLE = 22.5f;

	/**
	 * Each prefix is joined with the element's uid string in setUid and in the lazy name getters,
	 * so every element stores its extra data under its own names.
	 */
	private static final String EXTRA_DATA_NAME_PREFIX_TAIL_BASE_POSITION_X = "Ex!";
	private static final String EXTRA_DATA_NAME_PREFIX_TAIL_BASE_POSITION_Y = "Ey!";
	private static final String EXTRA_DATA_NAME_PREFIX_TAIL_WIDTH_BASE_ANGLE = "Ea!";

	/**
	 * The save helpers remove a key when its value is the default (ELLIPSE, 0 or true), and
	 * initWithTranslate_ reads those same defaults back when a key is absent.
	 */
	private static final String MODEL_PROPERTY_BALLOON_TYPE = "b";
	private static final String MODEL_PROPERTY_TAIL_BASE_POSITION_X = "x";
	private static final String MODEL_PROPERTY_TAIL_BASE_POSITION_Y = "y";
	private static final String MODEL_PROPERTY_TAIL_WIDTH_BASE_ANGLE = "a";
	private static final String MODEL_PROPERTY_TAIL_POSITION_HANDLE_ENABLEMENT = "o";
	private static final String MODEL_PROPERTY_TAIL_WIDTH_HANDLE_ENABLEMENT = "w";
	private static final String MODEL_PROPERTY_PRESERVE_PROPERTIES = "r";

	/**
	 * A zero value is left out of a variation map, and the ...FromVariation helpers read a missing
	 * key back as 0.
	 */
	private static final String VARIATION_KEY_TAIL_BASE_POSITION_X = "x";
	private static final String VARIATION_KEY_TAIL_BASE_POSITION_Y = "y";
	private static final String VARIATION_KEY_TAIL_WIDTH_BASE_ANGLE = "a";

	//==================================================
	//	StaticLet
	//==================================================
	private static final RectEx BASE_SHAPE_BOUNDS = new RectEx(-BASE_SHAPE_RADIUS, -BASE_SHAPE_RADIUS, BASE_SHAPE_RADIUS * 2.0f, BASE_SHAPE_RADIUS * 2.0f);
	/**
	 * Center of the base circle; when a tip or handle point is within tolerance of it no direction
	 * can be measured, so several methods fall back to the current value.
	 */
	private static final PointF BASE_SHAPE_CENTER = new PointF(0.0f, 0.0f);
	
	//==================================================
	//	Field
	//==================================================
	private String m_extraDataNameForTailBasePositionX;
	/**
	 * Cached extra-data names for the three tail values, built from the prefixes and the uid in
	 * setUid and rebuilt by the extraDataNameFor... getters when null.
	 */
	private String m_extraDataNameForTailBasePositionY;
	private String m_extraDataNameForTailWidthBaseAngle;

	/**
	 * Read from the model in initWithTranslate_; a stored value other than ELLIPSE or RECTANGLE is
	 * logged and ignored.
	 */
	private DrBalloonType m_balloonType;
	private boolean m_tailPositionHandleEnablement;
	private boolean m_tailWidthHandleEnablement;
	private boolean m_preserveProperties;
	/**
	 * Tail tip in base space; a tip within radius 50 of the origin, or equal to it within
	 * tolerance, is an inner tail and is drawn collapsed onto the circle.
	 */
	private final PointF m_tailBasePosition = new PointF();
	/**
	 * Half-width of the tail root in degrees; when derived from a handle point or a resize it is
	 * capped at 22.5, and at draw time it is further capped by
	 * adjustTailWidthBaseAngleWithBalloonType.
	 */
	private float m_tailWidthBaseAngle;
	/**
	 * Maps base space to segment bounds. Every assignment is followed at once by inverting it into
	 * m_invert; both must stay in step, because dragged points are brought back into base space
	 * through m_invert.
	 */
	private final Matrix m_transform = new Matrix();
	private final Matrix m_invert = new Matrix();

	//==================================================
	//	Accessor (Property)
	//==================================================
	public DrBalloonType balloonType() { return m_balloonType; }
	public boolean tailPositionHandleEnablement() { return m_tailPositionHandleEnablement; }
	public boolean tailWidthHandleEnablement() { return m_tailWidthHandleEnablement; }
	public boolean preserveProperties() { return m_preserveProperties; }

	//==================================================
	//	Accessor (DrElement)
	//==================================================
	public void setUid(DrUtId uid) {
		super.setUid(uid);
		if (this.uid() != null) {
			m_extraDataNameForTailBasePositionX = EXTRA_DATA_NAME_PREFIX_TAIL_BASE_POSITION_X + DrUtIdGenerator.stringFromId(this.uid());
			m_extraDataNameForTailBasePositionY = EXTRA_DATA_NAME_PREFIX_TAIL_BASE_POSITION_Y + DrUtIdGenerator.stringFromId(this.uid());
			m_extraDataNameForTailWidthBaseAngle = EXTRA_DATA_NAME_PREFIX_TAIL_WIDTH_BASE_ANGLE + DrUtIdGenerator.stringFromId(this.uid());
		} else {
			m_extraDataNameForTailBasePositionX = null;
			m_extraDataNameForTailBasePositionY = null;
			m_extraDataNameForTailWidthBaseAngle = null;
		}
	}

	//==================================================
	//	Init/Term
	//==================================================
	protected boolean initWithTranslate_(float translateX, float translateY, float scaleWidth, float scaleHeight,
			boolean reverseX, boolean reverseY, float contentScale) {
		// Defaults are set before the segment check, so an element without segments still has a
		// defined state; they equal the values the save helpers leave out of the model.
		m_balloonType = DrBalloonType.ELLIPSE;
		m_tailPositionHandleEnablement = true;
		m_tailWidthHandleEnablement = true;
		m_preserveProperties = true;
		m_tailBasePosition.set(IOSUtil.CGPointZero);
		m_tailWidthBaseAngle = 0;
		m_transform.reset();
		m_invert.reset();
		
		if (this.segmentCount() == 0) {
			return false;
		}
		
		/*
		 *  Update properties with models
		 */
		if (this.model() != null) {
			DrBalloonType balloonType = DrBalloonType.ELLIPSE;
			// The type is read through the int accessor with ELLIPSE as the default; an unknown
			// stored type is logged and m_balloonType stays ELLIPSE.
			balloonType = DrAcModel.intPropertyForName(MODEL_PROPERTY_BALLOON_TYPE, balloonType, this.model());
			switch (balloonType) {
			case ELLIPSE:
			case RECTANGLE:
				m_balloonType = balloonType;
				break;
			default:
				DrUtLogger.error(0, null);
				break;
			}
			// Each read falls back to the value just reset above, so a missing key yields the
			// default.
			m_tailBasePosition.x = DrAcModel.floatPropertyForName(MODEL_PROPERTY_TAIL_BASE_POSITION_X, m_tailBasePosition.x, this.model());
			m_tailBasePosition.y = DrAcModel.floatPropertyForName(MODEL_PROPERTY_TAIL_BASE_POSITION_Y, m_tailBasePosition.y, this.model());
			m_tailWidthBaseAngle = DrAcModel.floatPropertyForName(MODEL_PROPERTY_TAIL_WIDTH_BASE_ANGLE, m_tailWidthBaseAngle, this.model());
			m_tailPositionHandleEnablement = DrAcModel.boolPropertyForName(MODEL_PROPERTY_TAIL_POSITION_HANDLE_ENABLEMENT, m_tailPositionHandleEnablement, this.model());
			m_tailWidthHandleEnablement = DrAcModel.boolPropertyForName(MODEL_PROPERTY_TAIL_WIDTH_HANDLE_ENABLEMENT, m_tailWidthHandleEnablement, this.model());
			m_preserveProperties = DrAcModel.boolPropertyForName(MODEL_PROPERTY_PRESERVE_PROPERTIES, m_preserveProperties, this.model());
		}

		// The transform is taken from the existing segment bounds, since the segment count was
		// checked to be non-zero above.
		this.getTransformToBounds(this.segmentBounds(), m_transform);
		m_transform.invert(m_invert);
		
		return false;
	}

	protected void destroy_() {
		m_extraDataNameForTailBasePositionX = null;
		m_extraDataNameForTailBasePositionY = null;
		m_extraDataNameForTailWidthBaseAngle = null;

		super.destroy_();
	}

	//==================================================
	//	Override (DrShapeElement)
	//==================================================
	protected DrShapeType shapeType_() {
		return DrShapeType.BALLOON_SHAPE;
	}
	
	/**
	 * Reports the same flag that decides whether a resize goes through this class's tail logic or
	 * is handed to the superclass.
	 */
	protected boolean editOriginally_() {
		return m_preserveProperties;
	}
	
	protected boolean isAbleToFill_() {
		return true;
	}
	
	//==================================================
	//	Override (DrSegmentalShapeElement)
	//==================================================
	protected void applySegmentBounds_(RectEx bounds, float factor) {
		if (this.segmentCount() == 0) {
			return;
		}
		if (!m_preserveProperties) {
			super.applySegmentBounds_(bounds, factor);
			return;
		}
		/*
		 *  Create ExtraData & Replacement
		 */
		DrCommandManager commandManager = this.context().commandManager();
		// Before-values are written first (third argument true) so that, with the after-values
		// below, they bracket the change. Extra data is gated by extraDataAcceptability and model
		// replacements separately by canRegisterReplacementsOfModel, so either record can exist
		// without the other.
		if (commandManager.extraDataAcceptability()) {
			commandManager.setExtraDataPropertyForName(this.extraDataNameForTailBasePositionX(), m_tailBasePosition.x, true, false);
			commandManager.setExtraDataPropertyForName(this.extraDataNameForTailBasePositionY(), m_tailBasePosition.y, true, false);
			commandManager.setExtraDataPropertyForName(this.extraDataNameForTailWidthBaseAngle(), m_tailWidthBaseAngle, true, false);
		}
		if (this.canRegisterReplacementsOfModel()) {
			this.registerReplacementOfModelPropertyForName(this.extraDataNameForTailBasePositionX(), m_tailBasePosition.x, true);
			this.registerReplacementOfModelPropertyForName(this.extraDataNameForTailBasePositionY(), m_tailBasePosition.y, true);
			this.registerReplacementOfModelPropertyForName(this.extraDataNameForTailWidthBaseAngle(), m_tailWidthBaseAngle, true);
		}
		/*
		 *  Read ExtraData
		 */
		Number extraDataOldTailBasePositionX = CmUtils.as(commandManager.getExtraDataPropertyForName(this.extraDataNameForTailBasePositionX(), false), Number.class);
		Number extraDataOldTailBasePositionY = CmUtils.as(commandManager.getExtraDataPropertyForName(this.extraDataNameForTailBasePositionY(), false), Number.class);
		Number extraDataOldTailWidthBaseAngle = CmUtils.as(commandManager.getExtraDataPropertyForName(this.extraDataNameForTailWidthBaseAngle(), false), Number.class);
		// Works on copies so m_tailBasePosition keeps the before-value until
		// updateTailBasePosition compares against it.
		PointF localTailBasePosition = IOSUtil.copy(m_tailBasePosition);
		float localTailWidthBaseAngle = m_tailWidthBaseAngle;
		if (extraDataOldTailBasePositionX != null
				&& extraDataOldTailBasePositionY != null
				&& extraDataOldTailWidthBaseAngle != null) {
			localTailBasePosition.set(extraDataOldTailBasePositionX.floatValue(), extraDataOldTailBasePositionY.floatValue());
			localTailWidthBaseAngle = extraDataOldTailWidthBaseAngle.floatValue();
		} else {
			if (factor == 1) {
				// Only a size change beyond tolerance triggers recomputation; with the same width
				// and height the tail is kept as it is.
				if (!DrUtMathUtility.checkEquality(this.segmentBounds().width, bounds.width, 5)
						|| !DrUtMathUtility.checkEquality(this.segmentBounds().height, bounds.height, 5)) {
					// An interaction's edit context is first refreshed with the current rect and
					// angle; the element's own edit context is used as it is.
					DrEditContext editContext = null;
					if (this.editContext() == null) {
						/*
						 *  Use the edit context of the current interaction when none is set.
						 */
						editContext = this.context().editContextOfInteraction();
						if (editContext != null) {
							editContext.updateVariationForRectInDegrees(this.rect(), this.angleInDegrees());
						}
					} else {
						editContext = this.editContext();
					}
					boolean isReversingX = false;
					boolean isReversingY = false;
					PointF fixedPoint = IOSUtil.CGPointZero;
					if (editContext != null) {
						isReversingX = editContext.rectIsReversingX();
						isReversingY = editContext.rectIsReversingY();
						fixedPoint = editContext.fixedPoint();
					} else {
						// With no edit context the tail is recomputed with no new reversal and a
						// fixed point of (0, 0).
						DrUtLogger.error(0, null);
					}
					// The element's current reversal flags and the context's new flags are passed
					// separately; the new tip is written into localTailBasePosition and the new
					// angle is returned.
					localTailWidthBaseAngle = this.checkTailBasePosition(localTailBasePosition, bounds, this.isReversingX(), this.isReversingY(), isReversingX, isReversingY, fixedPoint);
				}
			}
		}
		/*
		 *  Update properties
		 */
		this.updateTailBasePosition(localTailBasePosition);
		this.updateTailWidthBaseAngle(localTailWidthBaseAngle);
		// The transform must follow the new bounds before applyTailBasePosition, which builds the
		// segments through m_transform.
		this.getTransformToBounds(bounds, m_transform);
		m_transform.invert(m_invert);
		/*
		 *  Apply properties
		 */
		this.applyTailBasePosition(m_tailBasePosition, m_tailWidthBaseAngle, m_balloonType, bounds, false, false);
		// After-values (third argument false) close the pair opened before the change.
		if (commandManager.extraDataAcceptability()) {
			commandManager.setExtraDataPropertyForName(this.extraDataNameForTailBasePositionX(), m_tailBasePosition.x, false, false);
			commandManager.setExtraDataPropertyForName(this.extraDataNameForTailBasePositionY(), m_tailBasePosition.y, false, false);
			commandManager.setExtraDataPropertyForName(this.extraDataNameForTailWidthBaseAngle(), m_tailWidthBaseAngle, false, false);
		}
		if (this.canRegisterReplacementsOfModel()) {
			this.registerReplacementOfModelPropertyForName(this.extraDataNameForTailBasePositionX(), m_tailBasePosition.x, false);
			this.registerReplacementOfModelPropertyForName(this.extraDataNameForTailBasePositionY(), m_tailBasePosition.y, false);
			this.registerReplacementOfModelPropertyForName(this.extraDataNameForTailWidthBaseAngle(), m_tailWidthBaseAngle, false);
		}
	}
	
	/**
	 * Segments are rewritten directly by applyTailBasePosition, so there is nothing left to derive
	 * here.
	 */
	protected void applySegments_() {
		if (this.segmentCount() == 0) {
			return;
		}
		/*
		 *  Intentionally does nothing.
		 */
	}

	//--------------------------------------------------
	//	Handle
	//--------------------------------------------------
	protected int extraHandleCount_() {
		// One handle per enabled flag, so 0 to 2; handleTypeFromHandleIndex maps indices in the
		// same range.
		if (this.segmentCount() == 0) {
			return 0;
		}
		int count = 0;
		if (m_tailPositionHandleEnablement) {
			count++;
		}
		if (m_tailWidthHandleEnablement) {
			count++;
		}
		return count;
	}

	/**
	 * Live handle position in bounds coordinates: the tip through m_transform, or the end of
	 * segment 2 for the width handle. (Float.MAX_VALUE, Float.MAX_VALUE) is returned when there is
	 * no point.
	 */
	protected PointF extraHandlePointAtIndex_(int index) {
		if (this.segmentCount() == 0) {
			return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
		}
		PointF pt = null;
		DrBalloonShapeHandleType handleType = handleTypeFromHandleIndex(index, m_tailPositionHandleEnablement, m_tailWidthHandleEnablement);
		switch (handleType) {
		case TAIL_POSITION:
			pt = this.tailPositionHandlePoint();
			break;
		case TAIL_WIDTH:
			pt = this.tailWidthHandlePoint();
			break;
		default:
			DrUtLogger.error(0, null);
			pt = IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
			break;
		}
		return pt;
	}

	/**
	 * Computes where a handle would sit for a given variation without changing any state. For the
	 * width handle (ELLIPSE only), an inner tip pins it to the circle at the tail direction, and
	 * an outer tip places it at the tail direction plus the variation's angle after the tangent
	 * cap.
	 */
	protected PointF extraHandlePointAtIndex_(int index, Map<String, Number> variation) {
		if (this.segmentCount() == 0) {
			return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
		}
		PointF pt = null;
		DrBalloonShapeHandleType handleType = handleTypeFromHandleIndex(index, m_tailPositionHandleEnablement, m_tailWidthHandleEnablement);
		switch (handleType) {
		case TAIL_POSITION:
			return IOSUtil.CGPointApplyAffineTransform(tailBasePositionFromVariation(variation), m_transform);
		case TAIL_WIDTH:
			switch (m_balloonType) {
			case ELLIPSE:
				if (!DrUtMathUtility.checkEquality(m_tailBasePosition, BASE_SHAPE_CENTER, 5)) {
					float tailAngleInDegrees = tailAngleFromBasePosition(m_tailBasePosition);
					if (checkInnerTailBasePosition(m_tailBasePosition, m_balloonType)) {
						pt = DrUtMathUtility.pointOnCircleWithCenterInDegrees(BASE_SHAPE_CENTER, BASE_SHAPE_RADIUS, tailAngleInDegrees);
					} else {
						float tailWidthBaseAngle = tailWidthBaseAngleFromVariation(variation);
						// The same cap the segment builder uses, so the handle lands on the drawn
						// tail root.
						tailWidthBaseAngle = adjustTailWidthBaseAngleWithBalloonType(m_balloonType, m_tailBasePosition, tailWidthBaseAngle);
						pt = DrUtMathUtility.pointOnCircleWithCenterInDegrees(BASE_SHAPE_CENTER, BASE_SHAPE_RADIUS, tailAngleInDegrees + tailWidthBaseAngle);
					}
					pt = IOSUtil.CGPointApplyAffineTransform(pt, m_transform);
				} else {
					pt = this.tailWidthHandlePoint();
				}
				break;
			default:
				DrUtLogger.error(0, null);
				break;
			}
			break;
		default:
			break;
		}
		// Reached for NONE and for any balloon type other than ELLIPSE.
		if (pt == null) {
			DrUtLogger.error(1, null);
			pt = IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
		}
		return pt;
	}

	protected boolean extraHandleEnablementAtIndex_(int index) {
		if (this.segmentCount() == 0) {
			return false;
		}
		boolean enablement = false;
		DrBalloonShapeHandleType handleType = handleTypeFromHandleIndex(index, m_tailPositionHandleEnablement, m_tailWidthHandleEnablement);
		switch (handleType) {
		case TAIL_POSITION:
			enablement = m_tailPositionHandleEnablement;
			break;
		case TAIL_WIDTH:
			// The width handle is off while the tip is inside the circle, because an inner tail is
			// built without using the width angle.
			enablement = m_tailWidthHandleEnablement && !checkInnerTailBasePosition(m_tailBasePosition, m_balloonType) ? true : false;
			break;
		default:
			DrUtLogger.error(0, null);
			break;
		}
		return enablement;
	}

	/**
	 * Captures only the value the handle edits: the tip for the position handle, or the angle for
	 * the width handle. The other value stays zero and is therefore left out of the map.
	 */
	protected Map<String, Number> extraHandleVariationAtIndex_(int index) {
		if (this.segmentCount() == 0) {
			return null;
		}
		PointF tailBasePosition = IOSUtil.CGPointZero;
		float tailWidthBaseAngle = 0;
		DrBalloonShapeHandleType handleType = handleTypeFromHandleIndex(index, m_tailPositionHandleEnablement, m_tailWidthHandleEnablement);
		switch (handleType) {
		case TAIL_POSITION:
			// This aliases the field, but its coordinates are boxed into the map as values, so
			// later edits to the field do not change the returned map.
			tailBasePosition = m_tailBasePosition;
			break;
		case TAIL_WIDTH:
			tailWidthBaseAngle = m_tailWidthBaseAngle;
			break;
		default:
			DrUtLogger.error(0, null);
			return null;
		}
		return variationFromTailBasePosition(tailBasePosition, tailWidthBaseAngle);
	}

	/**
	 * Turns a dragged point into a variation: the position handle maps pt back through m_invert
	 * into base space, and the width handle converts pt into a clamped angle.
	 */
	protected Map<String, Number> extraHandleVariationAtIndex_(int index, PointF pt) {
		if (this.segmentCount() == 0) {
			return null;
		}
		// Used as the output of CGPointApplyAffineTransform in the position case.
		PointF tailBasePosition = IOSUtil.CGPointZero();
		float tailWidthBaseAngle = 0;
		DrBalloonShapeHandleType handleType = handleTypeFromHandleIndex(index, m_tailPositionHandleEnablement, m_tailWidthHandleEnablement);
		switch (handleType) {
		case TAIL_POSITION:
			IOSUtil.CGPointApplyAffineTransform(pt, m_invert, tailBasePosition);
			break;
		case TAIL_WIDTH:
			tailWidthBaseAngle = this.tailWidthBaseAngleFromTailWidthHandlePoint(pt);
			break;
		default:
			DrUtLogger.error(0, null);
			return null;
		}
		return variationFromTailBasePosition(tailBasePosition, tailWidthBaseAngle);
	}

	/**
	 * Applies a variation for one handle while keeping the other property, brackets the change
	 * with model replacements before and after, and rebuilds the segments and handles.
	 */
	protected void setExtraHandleVariation_(Map<String, Number> variation, int index) {
		if (this.segmentCount() == 0) {
			return;
		}
		PointF tailBasePosition = null;
		float tailWidthBaseAngle = 0;
		DrBalloonShapeHandleType handleType = handleTypeFromHandleIndex(index, m_tailPositionHandleEnablement, m_tailWidthHandleEnablement);
		switch (handleType) {
		case TAIL_POSITION:
			tailBasePosition = tailBasePositionFromVariation(variation);
			tailWidthBaseAngle = m_tailWidthBaseAngle;
			break;
		case TAIL_WIDTH:
			// This aliases m_tailBasePosition, so updateTailBasePosition compares the field with
			// itself and saves nothing for the tip.
			tailBasePosition = m_tailBasePosition;
			tailWidthBaseAngle = tailWidthBaseAngleFromVariation(variation);
			break;
		default:
			DrUtLogger.error(0, null);
			return;
		}
		/*
		 *  Register replacements before the change
		 */
		if (this.canRegisterReplacementsOfModel()) {
			this.registerReplacementOfModelPropertyForName(this.extraDataNameForTailBasePositionX(), m_tailBasePosition.x, true);
			this.registerReplacementOfModelPropertyForName(this.extraDataNameForTailBasePositionY(), m_tailBasePosition.y, true);
			this.registerReplacementOfModelPropertyForName(this.extraDataNameForTailWidthBaseAngle(), m_tailWidthBaseAngle, true);
		}
		this.updateTailBasePosition(tailBasePosition);
		this.updateTailWidthBaseAngle(tailWidthBaseAngle);
		this.applyTailBasePosition(m_tailBasePosition, m_tailWidthBaseAngle, m_balloonType, this.segmentBounds(), true, true);
		/*
		 *  Register replacements after the change
		 */
		if (this.canRegisterReplacementsOfModel()) {
			this.registerReplacementOfModelPropertyForName(this.extraDataNameForTailBasePositionX(), m_tailBasePosition.x, false);
			this.registerReplacementOfModelPropertyForName(this.extraDataNameForTailBasePositionY(), m_tailBasePosition.y, false);
			this.registerReplacementOfModelPropertyForName(this.extraDataNameForTailWidthBaseAngle(), m_tailWidthBaseAngle, false);
		}
	}

	/**
	 * Compares only the part of the maps that the handle at index edits; a difference in the other
	 * part is ignored.
	 */
	protected boolean checkEqualityOfExtraHandleVariation(Map<String, Number> variation1, Map<String, Number> variation2, int index) {
		boolean equality = false;
		DrBalloonShapeHandleType handleType = handleTypeFromHandleIndex(index, m_tailPositionHandleEnablement, m_tailWidthHandleEnablement);
		switch (handleType) {
		case TAIL_POSITION:
			equality = DrUtMathUtility.checkEquality(tailBasePositionFromVariation(variation1), tailBasePositionFromVariation(variation2), 5);
			break;
		case TAIL_WIDTH:
			equality = DrUtMathUtility.checkEquality(tailWidthBaseAngleFromVariation(variation1), tailWidthBaseAngleFromVariation(variation2), 5);
			break;
		default:
			DrUtLogger.error(0, null);
			break;
		}
		return equality;
	}

	/**
	 * Counts as movement only when pt and basePt differ beyond tolerance.
	 */
	protected boolean checkMovementOfExtraHandleAtIndex_(int index, PointF pt, PointF basePt) {
		if (this.segmentCount() == 0) {
			return false;
		}
		return !DrUtMathUtility.checkEquality(pt, basePt, 5);
	}

	/**
	 * Snaps a width-handle drag onto the circle: pt becomes a clamped angle, which is mapped back
	 * to the circle point at the tail direction plus that angle. Position drags pass through
	 * unchanged.
	 */
	protected PointF evaluateExtraHandlePoint_(PointF pt, int index) {
		if (this.segmentCount() == 0) {
			return pt;
		}
		DrBalloonShapeHandleType handleType = handleTypeFromHandleIndex(index, m_tailPositionHandleEnablement, m_tailWidthHandleEnablement);
		switch (handleType) {
		case TAIL_POSITION:
			break;
		case TAIL_WIDTH:
			pt = this.tailWidthHandlePointFromTailWidthBaseAngle(this.tailWidthBaseAngleFromTailWidthHandlePoint(pt));
			break;
		default:
			DrUtLogger.error(0, null);
			pt = IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
			break;
		}
		return pt;
	}

	protected void cancelEvaluationOfExtraHandleAtIndex_(int index) {
		super.cancelEvaluationOfExtraHandleAtIndex_(index);
		
		/*
		 *  Do nothing
		 */
	}

	protected boolean editExtraHandleWithVariationAlways_() {
		return true;
	}

	/**
	 * Commits a handle drag. The position handle takes pt through m_invert as the new tip and
	 * keeps the angle; the width handle keeps the tip and derives the angle from pt. Changed
	 * values go to the model and the segments and handles are rebuilt, but unlike
	 * setExtraHandleVariation_ no model replacements are registered.
	 */
	protected boolean applyExtraHandlePoint_(PointF pt, int index) {
		if (this.segmentCount() == 0) {
			return false;
		}
		PointF localTailBasePosition = null;
		float localTailWidthBaseAngle = 0.0f;
		DrBalloonShapeHandleType handleType = handleTypeFromHandleIndex(index, m_tailPositionHandleEnablement, m_tailWidthHandleEnablement);
		switch (handleType) {
		case TAIL_POSITION:
			localTailBasePosition = IOSUtil.CGPointApplyAffineTransform(pt, m_invert);
			localTailWidthBaseAngle = m_tailWidthBaseAngle;
			break;
		case TAIL_WIDTH:
			localTailBasePosition = m_tailBasePosition;
			localTailWidthBaseAngle = this.tailWidthBaseAngleFromTailWidthHandlePoint(pt);
			break;
		default:
			DrUtLogger.error(0, null);
			return false;
		}
		this.updateTailBasePosition(localTailBasePosition);
		this.updateTailWidthBaseAngle(localTailWidthBaseAngle);
		this.applyTailBasePosition(m_tailBasePosition, m_tailWidthBaseAngle, m_balloonType, this.segmentBounds(), true, true);
		return true;
	}

	/**
	 * Preview path for a resize that leaves the element unchanged: it repeats the tip and angle
	 * recomputation of applySegmentBounds_ on local copies and draws with a transform built for
	 * bounds rather than m_transform.
	 */
	protected Path highlightPathWithSegmentBounds_(RectEx bounds, float factor) {
		if (this.segmentCount() == 0) {
			return null;
		}
		if (!m_preserveProperties) {
			return super.highlightPathWithSegmentBounds_(bounds, factor);
		}
		PointF localTailBasePosition = IOSUtil.copy(m_tailBasePosition);
		float localTailWidthBaseAngle = m_tailWidthBaseAngle;
		if (factor == 1) {
			if (!DrUtMathUtility.checkEquality(this.segmentBounds().width, bounds.width, 5)
					|| !DrUtMathUtility.checkEquality(this.segmentBounds().height, bounds.height, 5)) {
				// The flags combine as exclusive-or: an element already reversed in X with a
				// context that reverses X gives false, and a non-reversed element gives true.
				boolean isReversingX = this.isReversingX();
				boolean isReversingY = this.isReversingY();
				DrEditContext editContext = this.highlightContext().editContext();
				boolean newIsReversingX = editContext.rectIsReversingX();
				boolean newIsReversingY = editContext.rectIsReversingY();
				if (newIsReversingX) {
					if (!isReversingX) {
						isReversingX = true;
					} else {
						isReversingX = false;
					}
				}
				if (newIsReversingY) {
					if (!isReversingY) {
						isReversingY = true;
					} else {
						isReversingY = false;
					}
				}
				PointF fixedPoint = editContext.fixedPoint();
				localTailWidthBaseAngle = this.checkTailBasePosition(localTailBasePosition, bounds, isReversingX, isReversingY, newIsReversingX, newIsReversingY, fixedPoint);
			}
		}
		// getTransformToBounds(bounds) fills a new matrix, so m_transform and m_invert stay as
		// they are.
		return createPathWithBalloonType(m_balloonType, localTailBasePosition, localTailWidthBaseAngle, getTransformToBounds(bounds));
	}

	protected RectEx highlightRectWithExtraHandlePoint_(PointF pt, int index) {
		return this.segmentBounds();	// Always return the segmentBounds of origin
	}

	/**
	 * Preview of a handle drag: it makes the same tip and angle choice as applyExtraHandlePoint_
	 * on local values and draws with the current m_transform.
	 */
	protected Path highlightPathWithExtraHandlePoint_(PointF pt, int index) {
		if (this.segmentCount() == 0) {
			return null;
		}
		PointF localTailBasePosition = null;
		float localTailWidthBaseAngle = 0.0f;
		DrBalloonShapeHandleType handleType = handleTypeFromHandleIndex(index, m_tailPositionHandleEnablement, m_tailWidthHandleEnablement);
		switch (handleType) {
		case TAIL_POSITION:
			localTailBasePosition = IOSUtil.CGPointApplyAffineTransform(pt, m_invert);
			localTailWidthBaseAngle = m_tailWidthBaseAngle;
			break;
		case TAIL_WIDTH:
			localTailBasePosition = m_tailBasePosition;
			localTailWidthBaseAngle = this.tailWidthBaseAngleFromTailWidthHandlePoint(pt);
			break;
		default:
			DrUtLogger.error(0, null);
			return null;
		}
		return createPathWithBalloonType(m_balloonType, localTailBasePosition, localTailWidthBaseAngle, m_transform);
	}

	protected Path replacementPath_() {
		return null;	
	}

	//--------------------------------------------------
	//	Touch
	//--------------------------------------------------
	protected boolean containsPoint_(PointF pt) {
		// Only the tail triangle is tested here, and an inner tail reports false. The corners are
		// the tip in bounds coordinates and the two ends of arc segment 3, which is also in bounds
		// coordinates because segments are built through m_transform.
		boolean contains = false;
		if (checkInnerTailBasePosition(m_tailBasePosition, m_balloonType)) {
			contains = false;
		} else {
			/*
			 *  Check the triangle made by the tail point and both ends of the arc
			 */
			DrSgSegment arcSegment = this.segmentAtIndex(3);	// Ellipse arc
			contains = DrUtMathUtility.checkInnerPoint(pt, tailPositionHandlePoint(), arcSegment.startPoint(), arcSegment.endPoint());
		}
		return contains;
	}

	//==================================================
	//	Function
	//==================================================
	private void constructWithBaseBounds(RectEx baseBounds, DrBalloonType balloonType, PointF tailPosition, float widthRate, boolean tailPositionHandleEnablement, boolean tailWidthHandleEnablement, boolean preserveProperties) {
		// The transform for baseBounds must be set first: tailPosition is given in bounds
		// coordinates and goes through m_invert, and createSegmentsWithBalloonType applies
		// m_transform.
		this.getTransformToBounds(baseBounds, m_transform);
		m_transform.invert(m_invert);
		/*
		 *  Tail Position
		 */
		IOSUtil.CGPointApplyAffineTransform(tailPosition, m_invert, m_tailBasePosition);
		/*
		 *  Tail Width
		 */
		m_tailWidthBaseAngle = widthRate * MAX_TAIL_WIDTH_BASE_ANGLE;
		/*
		 *  Balloon Type
		 */
		m_balloonType = balloonType;
		m_tailPositionHandleEnablement = tailPositionHandleEnablement;
		m_tailWidthHandleEnablement = tailWidthHandleEnablement;
		m_preserveProperties = preserveProperties;
		/*
		 *  Model : Set initial model entries
		 */
		if (this.model() != null) {
			// Every property is written, with defaults removed, so the model matches the fields
			// from the start.
			saveBalloonTypeToModel(this.model(), m_balloonType);
			saveTailBasePositionXToModel(this.model(), m_tailBasePosition.x);
			saveTailBasePositionYToModel(this.model(), m_tailBasePosition.y);
			saveTailWidthBaseAngleToModel(this.model(), m_tailWidthBaseAngle);
			saveTailPositionHandleEnablementToModel(this.model(), m_tailPositionHandleEnablement);
			saveTailWidthHandleEnablementToModel(this.model(), m_tailWidthHandleEnablement);
			savePreservePropertiesToModel(this.model(), m_preserveProperties);
		}
		// Segments are created with the model as family, unlike the temporary ones in
		// applyTailBasePosition and createPathWithBalloonType, which pass null.
		ArrayList<DrSgSegment> segments = createSegmentsWithBalloonType(m_balloonType, m_tailBasePosition, m_tailWidthBaseAngle, m_transform, this.model());
		for (DrSgSegment segment : segments) {
			this.addSegment(segment);
		}
		// Segments and handles are refreshed once, after all segments have been added.
		this.updateSegments();
		this.updateExtraHandles();
	}

	//--------------------------------------------------
	//	Resize
	//--------------------------------------------------
	private PointF tailPositionHandlePoint() {
		return IOSUtil.CGPointApplyAffineTransform(m_tailBasePosition, m_transform);
	}

	private PointF tailWidthHandlePoint() {
		// Reads the end of segment 2, the tail line set toward the arc's start point, which sits
		// at the tail direction plus the width angle (or at the tail direction for an inner tail).
		DrSgSegment segment = this.segmentAtIndex(2);
		return segment.endPoint();
	}

	/**
	 * Finds the tail after a resize to bounds. The current tip is carried out through m_transform
	 * and this.transform(), mirrored for the new reversal, then brought back into base space of
	 * the new bounds and written into localTailBasePosition. The returned width angle is either
	 * the current one or one re-measured on the stretched circle.
	 */
	private float checkTailBasePosition(PointF localTailBasePosition, RectEx bounds, boolean isReversingX, boolean isReversingY, boolean newIsReversingX, boolean newIsReversingY, PointF fixedPoint) {
		/*
		 *  Reverse the tail position handle point by newIsReversingX/newIsReversingY
		 *  and convert it back to the base coords of the new bounds.
		 */
		PointF newTailPositionHandlePoint = this.tailPositionHandlePoint();
		/*
		 *  Transform this.transform()
		 */
		newTailPositionHandlePoint = IOSUtil.CGPointApplyAffineTransform(newTailPositionHandlePoint, this.transform());
		/*
		 *  Transform reversing
		 */
		if (newIsReversingX) {
			// Inside the axis-switching zone for the element's angle, an X reversal mirrors Y
			// instead, and the reverse holds below. Mirroring about fixedPoint is x = 2 * fixed.x
			// - x, so fixed.x 100 and x 130 give 70.
			if (DrUtMathUtility.checkAxisSwitchingZoneForAngleInDegrees(this.angleInDegrees())) {
				newTailPositionHandlePoint.y = fixedPoint.y * 2.0f - newTailPositionHandlePoint.y;
			} else {
				newTailPositionHandlePoint.x = fixedPoint.x * 2.0f - newTailPositionHandlePoint.x;
			}
		}
		if (newIsReversingY) {
			if (DrUtMathUtility.checkAxisSwitchingZoneForAngleInDegrees(this.angleInDegrees())) {
				newTailPositionHandlePoint.x = fixedPoint.x * 2.0f - newTailPositionHandlePoint.x;
			} else {
				newTailPositionHandlePoint.y = fixedPoint.y * 2.0f - newTailPositionHandlePoint.y;
			}
		}
		/*
		 *  Convert to the base coords
		 */
		newTailPositionHandlePoint = IOSUtil.CGPointApplyAffineTransform(newTailPositionHandlePoint, IOSUtil.CGAffineTransformInvert(transformForSegmentBounds(bounds, this.angleInRadians(), isReversingX, isReversingY)));
		// The point was first taken back through the inverse of transformForSegmentBounds with the
		// isReversingX/Y arguments; this inverse then maps bounds coordinates into base space.
		Matrix transform = IOSUtil.CGAffineTransformInvert(this.getTransformToBounds(bounds));
		IOSUtil.CGPointApplyAffineTransform(newTailPositionHandlePoint, transform, localTailBasePosition);
		float localTailWidthBaseAngle = 0;
		// The angle is kept when it is already zero, when the tip is at the center, or when either
		// rect is empty, which would otherwise make the resize rates below divide by zero.
		if (DrUtMathUtility.checkEquality(m_tailWidthBaseAngle, 0, 5)
				|| DrUtMathUtility.checkEquality(m_tailBasePosition, BASE_SHAPE_CENTER, 5)
				|| IOSUtil.CGRectIsEmpty(this.segmentBounds())
				|| IOSUtil.CGRectIsEmpty(bounds)) {
			/*
			 *  Keep the current tailWidthBaseAngle
			 */
			localTailWidthBaseAngle = m_tailWidthBaseAngle;
		} else {
			boolean transformScaling = true;
			// Example: segment bounds 100 wide resized to 200 wide give resizeRateX 2; with the
			// height unchanged the scaling branch is still taken.
			float resizeRateX = bounds.width / this.segmentBounds().width;
			float resizeRateY = bounds.height / this.segmentBounds().height;
			if (DrUtMathUtility.checkEquality(resizeRateX, 1.0f, 5)
					&& DrUtMathUtility.checkEquality(resizeRateY, 1.0f, 5)) {
				transformScaling = false;
			}
			if (!transformScaling) {
				localTailWidthBaseAngle = m_tailWidthBaseAngle;
			} else {
				// The current tip is scaled by the rates into newTailPositionHandlePoint, which is
				// reused as scratch, and its direction gives baseAngleInDegrees.
				Matrix scalingTransform = IOSUtil.CGAffineTransformMakeScale(resizeRateX, resizeRateY);
				IOSUtil.CGPointApplyAffineTransform(m_tailBasePosition, scalingTransform, newTailPositionHandlePoint);
				float baseAngleInDegrees = DrUtMathUtility.angleInDegreesMadeByVector(IOSUtil.CGPointMake(BASE_SHAPE_RADIUS, 0), newTailPositionHandlePoint);
				/*
				 *  The center of the base shape is at the origin.
				 */
				PointF leftTailWidthHandlePoint = DrUtMathUtility.pointOnEllipseWithCenterInDegrees(BASE_SHAPE_CENTER, BASE_SHAPE_RADIUS * resizeRateX,  BASE_SHAPE_RADIUS * resizeRateY, baseAngleInDegrees - m_tailWidthBaseAngle);
				PointF rightTailWidthHandlePoint = DrUtMathUtility.pointOnEllipseWithCenterInDegrees(BASE_SHAPE_CENTER, BASE_SHAPE_RADIUS * resizeRateX,  BASE_SHAPE_RADIUS * resizeRateY, baseAngleInDegrees + m_tailWidthBaseAngle);
				scalingTransform.invert(scalingTransform);
				leftTailWidthHandlePoint = IOSUtil.CGPointApplyAffineTransform(leftTailWidthHandlePoint, scalingTransform);
				rightTailWidthHandlePoint = IOSUtil.CGPointApplyAffineTransform(rightTailWidthHandlePoint, scalingTransform);
				// Half the angle at the center between the two unscaled points; abs and the cap
				// keep the result between 0 and 22.5, so -30 becomes 22.5.
				localTailWidthBaseAngle = DrUtMathUtility.angleInDegreesMadeByPoints(leftTailWidthHandlePoint, BASE_SHAPE_CENTER, rightTailWidthHandlePoint) / 2;
				localTailWidthBaseAngle = Math.min(Math.abs(localTailWidthBaseAngle), MAX_TAIL_WIDTH_BASE_ANGLE);
			}
		}
		return localTailWidthBaseAngle;
	}

	/**
	 * Builds fresh segments through m_transform, copies them into the existing segments by index
	 * with copyToSegment, and destroys the temporary ones, so the element keeps its own segment
	 * objects. On a count mismatch it logs, discards them and leaves the segments as they were.
	 */
	private void applyTailBasePosition(PointF tailBasePosition, float tailWidthBaseAngle, DrBalloonType balloonType, RectEx bounds, boolean updateSegments, boolean updateExtraHandles) {
		ArrayList<DrSgSegment> newSegments = createSegmentsWithBalloonType(balloonType, tailBasePosition, tailWidthBaseAngle, m_transform, null);
		if (newSegments.size() != this.segmentCount()) {
			DrUtLogger.error(0, null);
			for (DrSgSegment segment : newSegments) {
				segment.destroy();
			}
		} else {
			for (int i = 0; i < newSegments.size(); i++) {
				DrSgSegment newSegment = newSegments.get(i);
				DrSgSegment segment = this.segmentAtIndex(i);
				newSegment.copyToSegment(segment);
				newSegment.destroy();
			}
			if (updateSegments) {
				this.updateSegments();
			}
			if (updateExtraHandles) {
				this.updateExtraHandles();
			}
		}
	}
	
	//--------------------------------------------------
	//	Property
	//--------------------------------------------------
	private void updateTailBasePosition(PointF position) {
		// Each coordinate is saved to the model only when it differs exactly, so an unchanged
		// value causes no model write.
		if (m_tailBasePosition.x != position.x) {
			m_tailBasePosition.x = position.x;
			if (this.model() != null) {
				saveTailBasePositionXToModel(this.model(), m_tailBasePosition.x);
			}
		}
		if (m_tailBasePosition.y != position.y) {
			m_tailBasePosition.y = position.y;
			if (this.model() != null) {
				saveTailBasePositionYToModel(this.model(), m_tailBasePosition.y);
			}
		}
	}

	/**
	 * Uses the same exact comparison as the tip, so an unchanged angle causes no model write.
	 */
	private void updateTailWidthBaseAngle(float angle) {
		if (m_tailWidthBaseAngle != angle) {
			m_tailWidthBaseAngle = angle;
			if (this.model() != null) {
				saveTailWidthBaseAngleToModel(this.model(), m_tailWidthBaseAngle);
			}
		}
	}

	/**
	 * Turns a width-handle point into a half-width angle: the angle at the center between the tip
	 * and the point in base space, set to 0 when negative and capped at 22.5. For an outer tip it
	 * is also capped at the tangent angle acos(50 / distance); a tip 52 away allows about 15.9
	 * degrees, so a drag measuring 20 gives 15.9.
	 */
	private float tailWidthBaseAngleFromTailWidthHandlePoint(PointF pt) {
		float tailWidthBaseAngle = 0;
		PointF localPt = IOSUtil.CGPointApplyAffineTransform(pt, m_invert);
		if (DrUtMathUtility.checkEquality(localPt, BASE_SHAPE_CENTER, 5)) {
			tailWidthBaseAngle = m_tailWidthBaseAngle;
		} else {
			tailWidthBaseAngle = DrUtMathUtility.angleInDegreesMadeByPoints(m_tailBasePosition, BASE_SHAPE_CENTER, localPt);
			if (tailWidthBaseAngle < 0) {
				tailWidthBaseAngle = 0;
			} else {
				if (tailWidthBaseAngle > MAX_TAIL_WIDTH_BASE_ANGLE) {
					tailWidthBaseAngle = MAX_TAIL_WIDTH_BASE_ANGLE;
				}
				if (!checkInnerTailBasePosition(m_tailBasePosition, m_balloonType)) {
					float distanceBetweenBaseAndTail = DrUtPathUtility.getDistanceBetweenPoints(BASE_SHAPE_CENTER, m_tailBasePosition);
					float cosValue = BASE_SHAPE_RADIUS / distanceBetweenBaseAndTail;
					float adjustedTailWidthBaseAngle = DrUtMathUtility.degreeFromRadian((float) Math.acos(cosValue));
					if (tailWidthBaseAngle > adjustedTailWidthBaseAngle) {
						tailWidthBaseAngle = adjustedTailWidthBaseAngle;
					}
				}
			}
		}
		return tailWidthBaseAngle;
	}

	/**
	 * Counterpart of the method above for display: the circle point at the tail direction plus
	 * angle, mapped into bounds coordinates.
	 */
	private PointF tailWidthHandlePointFromTailWidthBaseAngle(float angle) {
		PointF pt = DrUtMathUtility.pointOnCircleWithCenterInDegrees(BASE_SHAPE_CENTER, BASE_SHAPE_RADIUS, tailAngleFromBasePosition(m_tailBasePosition) + angle);
		pt = IOSUtil.CGPointApplyAffineTransform(pt, m_transform);
		return pt;
	}

	//--------------------------------------------------
	//	Tail
	//--------------------------------------------------
	private String extraDataNameForTailBasePositionX() {
		// Rebuilt here when setUid has not set it or destroy_ has cleared it.
		if (m_extraDataNameForTailBasePositionX == null) {
			m_extraDataNameForTailBasePositionX = EXTRA_DATA_NAME_PREFIX_TAIL_BASE_POSITION_X + DrUtIdGenerator.stringFromId(this.uid());
		}
		return m_extraDataNameForTailBasePositionX;
	}

	private String extraDataNameForTailBasePositionY() {
		if (m_extraDataNameForTailBasePositionY == null) {
			m_extraDataNameForTailBasePositionY = EXTRA_DATA_NAME_PREFIX_TAIL_BASE_POSITION_Y + DrUtIdGenerator.stringFromId(this.uid());
		}
		return m_extraDataNameForTailBasePositionY;
	}

	private String extraDataNameForTailWidthBaseAngle() {
		if (m_extraDataNameForTailWidthBaseAngle == null) {
			m_extraDataNameForTailWidthBaseAngle = EXTRA_DATA_NAME_PREFIX_TAIL_WIDTH_BASE_ANGLE + DrUtIdGenerator.stringFromId(this.uid());
		}
		return m_extraDataNameForTailWidthBaseAngle;
	}

	//==================================================
	//	Class Function
	//==================================================
	public static IModel newEmptyBalloonShapeElementModelWithFamily(IModel family) {
		// Starts from the segmental model and marks it with the balloon shape type under key "t";
		// a null result is logged and returned as null.
		IModel model = DrSegmentalShapeElement.newEmptySegmentalShapeElementModelWithFamily(family);
		if (model != null) {
			DrAcModel.setIntPropertyForName("t", DrShapeType.BALLOON_SHAPE, model);
		} else {
			DrUtLogger.error(0, null);
		}
		return model;
	}

	/**
	 * A non-finite rect or tip, or a negative size, returns null. The model is created only when
	 * family is non-null; with a null model every save helper skips its write. tailPosition is in
	 * bounds coordinates, and widthRate goes through adjustFloatValue with limits 0 and 1 (a false
	 * result is only logged) before being scaled by 22.5, so 0.5 gives 11.25 degrees.
	 */
	public static DrBalloonShapeElement newBalloonShapeElementWithBaseBounds(RectEx baseBounds, DrBalloonType balloonType, PointF tailPosition, float widthRate, boolean tailPositionHandleEnablement, boolean tailWidthHandleEnablement, boolean preserveProperties, DrStSimplePenStyle penStyle, IModel family, DrModuleContext context, DrEditContext editContext) {
		/*
		 *  Validate args
		 */
		if (!DrUtMathUtility.checkFiniteRect(baseBounds)) {
			DrUtLogger.error(0, null);
			return null;
		}
		// A zero width or height is accepted; the transform then scales that axis to zero.
		if (baseBounds.width < 0 || baseBounds.height < 0) {	// Allowed for 0
			DrUtLogger.error(1, null);
			return null;
		}
		if (!DrUtMathUtility.checkFinitePoint(tailPosition)) {
			DrUtLogger.error(2, null);
			return null;
		}
		float[] _widthRate = new float[] { widthRate };
		if (!DrUtMathUtility.adjustFloatValue(_widthRate, 0, 1, -1)) {
			DrUtLogger.error(3, null);
		}
		widthRate = _widthRate[0];
		/*
		 *  Create new model
		 */
		IModel model = null;
		if (family != null) {
			model = DrBalloonShapeElement.newEmptyBalloonShapeElementModelWithFamily(family);
		}
		/*
		 *  Create instance
		 */
		DrBalloonShapeElement element = (DrBalloonShapeElement)new DrBalloonShapeElement().initWithModel(model, context, null);
		element.setPenStyle(penStyle);
		element.constructWithBaseBounds(baseBounds, balloonType, tailPosition, widthRate, tailPositionHandleEnablement, tailWidthHandleEnablement, preserveProperties);
		// The edit context, if any, is applied last, after the segments exist.
		if (editContext != null) {
			element.editWithContext(editContext);
		}
		return element;
	}

	/**
	 * Builds the segments in base space, then maps every one through transform unless it is the
	 * identity. The order is fixed (diagonal, two tail lines, arc); the diagonal is invisible and
	 * is the only segment not marked non-boundable.
	 */
	private static ArrayList<DrSgSegment> createSegmentsWithBalloonType(DrBalloonType balloonType, PointF tailBasePosition, float tailWidthBaseAngle, Matrix transform, IModel family) {
		ArrayList<DrSgSegment> segments = new ArrayList<DrSgSegment>();
		DrSgSegment segment = null;
		/*
		 *  Segment boundary (0)
		 */
		segment = DrSgSegment.newSegmentWithFamily(family);
		segment.setIsVisible(false);
		segment.setLine(IOSUtil.CGPointMake(-BASE_SHAPE_RADIUS, -BASE_SHAPE_RADIUS), IOSUtil.CGPointMake(BASE_SHAPE_RADIUS, BASE_SHAPE_RADIUS));
		segments.add(segment);	// Segment Index::0
		/*
		 *  Others
		 */
		switch (balloonType) {
		case ELLIPSE: {
			float tailAngleInDegrees = tailAngleFromBasePosition(tailBasePosition);
			if (checkInnerTailBasePosition(tailBasePosition, balloonType)) {
				/*
				 *  The tail lines collapse onto the point of the arc at the tail angle
				 */
				DrSgSegment arcSegment = DrSgSegment.newSegmentWithFamily(family);
				arcSegment.setIsBoundable(false);
				arcSegment.setCircleArcInDegrees(BASE_SHAPE_CENTER, BASE_SHAPE_RADIUS, tailAngleInDegrees, tailAngleInDegrees, true);
				segment = DrSgSegment.newSegmentWithFamily(family);
				segment.setIsBoundable(false);
				segment.setLine(arcSegment.endPoint(), arcSegment.endPoint());
				segments.add(segment);	// Segment Index::1 (Tail line)
				segment = DrSgSegment.newSegmentWithFamily(family);
				segment.setIsBoundable(false);
				segment.setLine(arcSegment.startPoint());
				segments.add(segment);	// Segment Index::2 (Tail line)
				segments.add(arcSegment);	// Segment Index::3 (Ellipse arc)
			} else {
				// Outer tail: the roots sit at the tail direction plus and minus the capped angle,
				// so direction 90 with angle 20 gives 110 and 70.
				float adjustedTailWidthBaseAngle = adjustTailWidthBaseAngleWithBalloonType(balloonType, tailBasePosition, tailWidthBaseAngle);
				float leftTailWidthAngle = tailAngleInDegrees + adjustedTailWidthBaseAngle;
				float rightTailWidthAngle = tailAngleInDegrees - adjustedTailWidthBaseAngle;
				/*
				 *  Ellipse arc between the left & right tail roots
				 */
				DrSgSegment arcSegment = DrSgSegment.newSegmentWithFamily(family);
				arcSegment.setIsBoundable(false);
				arcSegment.setCircleArcInDegrees(BASE_SHAPE_CENTER, BASE_SHAPE_RADIUS, leftTailWidthAngle, rightTailWidthAngle, true);
				/*
				 *  Right tail line
				 */
				segment = DrSgSegment.newSegmentWithFamily(family);
				segment.setIsBoundable(false);
				segment.setLine(arcSegment.endPoint(), tailBasePosition);
				segments.add(segment);	// Segment Index::1 (Right tail line)
				/*
				 *  Left tail line
				 */
				segment = DrSgSegment.newSegmentWithFamily(family);
				segment.setIsBoundable(false);
				segment.setLine(arcSegment.startPoint());
				segments.add(segment);	// Segment Index::2 (Left tail line)
				segments.add(arcSegment);	// Segment Index::3 (Ellipse arc)
			}
			break;
		}
		default:
			DrUtLogger.error(0, null);
			break;
		}
		/*
		 *  Apply transform
		 */
		if (!IOSUtil.CGAffineTransformIsIdentity(transform)) {
			for (DrSgSegment transformSegment : segments) {
				transformSegment.applyTransform(transform);
			}
		}
		return segments;
	}

	/**
	 * Builds a throwaway path: temporary segments are added in order to one Path with a shared
	 * prePoint that starts at Float.MAX_VALUE, and each segment is destroyed right after it is
	 * added.
	 */
	private static Path createPathWithBalloonType(DrBalloonType balloonType, PointF tailBasePosition, float tailWidthBaseAngle, Matrix transform) {
		ArrayList<DrSgSegment> segments = createSegmentsWithBalloonType(balloonType, tailBasePosition, tailWidthBaseAngle, transform, null);
		/*
		 *  Create Path
		 */
		Path path = Path.create();
		PointF prePoint = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
		for (DrSgSegment segment : segments) {
			segment.addToPath(path, prePoint);
			segment.destroy();
		}
		return path;
	}
	
	//--------------------------------------------------
	//	Transform/Angle
	//--------------------------------------------------
	private static Matrix getTransformToBounds(RectEx bounds) {
		Matrix transform = new Matrix();
		getTransformToBounds(bounds, transform);
		return transform; 
	}

	/**
	 * Translates to the bounds center and pre-scales by the bounds size over 100, so with bounds
	 * (10, 20, 200, 100) the base point (50, 0) lands at (210, 70).
	 */
	private static void getTransformToBounds(RectEx bounds, Matrix returnTransform) {
		returnTransform.setTranslate(IOSUtil.CGRectGetMidX(bounds), IOSUtil.CGRectGetMidY(bounds));
		returnTransform.preScale(bounds.width / BASE_SHAPE_BOUNDS.width, bounds.height / BASE_SHAPE_BOUNDS.height);
	}

	//--------------------------------------------------
	//	Angle
	//--------------------------------------------------
	private static float tailAngleFromBasePosition(PointF tailPosition) {
		// Direction of the tip measured against the +x axis and shifted into 0 to 360, so -90
		// becomes 270.
		float angle = DrUtMathUtility.angleInDegreesMadeByVector(IOSUtil.CGPointMake(BASE_SHAPE_RADIUS, 0), tailPosition);
		if (angle < 0) {
			angle += 360;
		}
		return angle;
	}

	//--------------------------------------------------
	//	Tail
	//--------------------------------------------------
	private static boolean checkInnerTailBasePosition(PointF tailBasePosition, DrBalloonType balloonType) {
		// Points on the circle also count as inner, so the tangent math elsewhere runs only when
		// the distance exceeds 50 and 50 / distance stays below 1, within the domain of acos.
		boolean checkResult = false;
		switch (balloonType) {
		case ELLIPSE:
			/*
			 *  Since this balloon shape module is relative to origin and sizeable, it's okay to evaluate distance.
			 */
			float distance = DrUtPathUtility.getDistanceBetweenPoints(BASE_SHAPE_CENTER, tailBasePosition);
			if (distance <= BASE_SHAPE_RADIUS 
					|| DrUtMathUtility.checkEquality(distance, BASE_SHAPE_RADIUS, 5)) {
				checkResult = true;
			}
			break;
		default:
			DrUtLogger.error(0, null);
			break;
		}
		return checkResult;
	}

	/**
	 * Same test for a point in bounds coordinates, which is first taken into base space by the
	 * inverse bounds transform.
	 */
	private static boolean checkInnerTailPosition(PointF tailPosition, DrBalloonType balloonType, RectEx bounds) {
		Matrix inverseTransform = IOSUtil.CGAffineTransformInvert(getTransformToBounds(bounds));
		PointF convertedPointInTransform = IOSUtil.CGPointApplyAffineTransform(tailPosition, inverseTransform);
		return checkInnerTailBasePosition(convertedPointInTransform, balloonType);
	}

	/**
	 * For an outer tip, caps the angle at acos(50 / distance), where lines from the tip just touch
	 * the circle: distance 100 gives 60 and distance 54 about 22.2. An angle within tolerance of 0
	 * after adjustDegree becomes exactly 0, and an inner tip returns the angle unchanged.
	 */
	private static float adjustTailWidthBaseAngleWithBalloonType(DrBalloonType balloonType, PointF tailBasePosition, float tailWidthBaseAngle) {
		if (!checkInnerTailBasePosition(tailBasePosition, balloonType)) {
			/*
			 *  Normalize tail width base angle
			 */
			if (DrUtMathUtility.checkEquality(DrUtMathUtility.adjustDegree(tailWidthBaseAngle), 0, 5)) {
				tailWidthBaseAngle = 0;
			} else {
				switch (balloonType) {
				case ELLIPSE:
					float distanceBetweenBaseAndTail = DrUtPathUtility.getDistanceBetweenPoints(BASE_SHAPE_CENTER, tailBasePosition);
					float cosValue = BASE_SHAPE_RADIUS / distanceBetweenBaseAndTail;
					float adjustedTailWidthBaseAngle = DrUtMathUtility.degreeFromRadian((float) Math.acos(cosValue));
					if (adjustedTailWidthBaseAngle < tailWidthBaseAngle) {
						tailWidthBaseAngle = adjustedTailWidthBaseAngle;
					}
					break;
				default:
					DrUtLogger.error(0, null);
					break;
				}
			}
		}
		return tailWidthBaseAngle;
	}

	//--------------------------------------------------
	//	Handle
	//--------------------------------------------------
	private static DrBalloonShapeHandleType handleTypeFromHandleIndex(int index, boolean tailPositionHandleEnablement, boolean tailWidthHandleEnablement) {
		// The width handle takes index 0 whenever it is enabled; with both handles enabled, 0 is
		// width and 1 is position, and with only one enabled just index 0 exists. Every other case
		// yields NONE.
		DrBalloonShapeHandleType handleType = DrBalloonShapeHandleType.NONE;
		switch (index) {
		case 0:
			if (tailWidthHandleEnablement) {
				handleType = DrBalloonShapeHandleType.TAIL_WIDTH;
			} else if (tailPositionHandleEnablement) {
				handleType = DrBalloonShapeHandleType.TAIL_POSITION;
			}
			break;
		case 1:
			if (tailWidthHandleEnablement && tailPositionHandleEnablement) {
				handleType = DrBalloonShapeHandleType.TAIL_POSITION;
			}
			break;
		default:
			break;
		}
		return handleType;
	}

	//--------------------------------------------------
	//	Variation
	//--------------------------------------------------
	private static HashMap<String, Number> variationFromTailBasePosition(PointF tailBasePosition, float tailWidthBaseAngle) {
		// Zero components are left out, and the readers below return 0 for missing keys, so zeros
		// survive the round trip.
		HashMap<String, Number> variation = new HashMap<String, Number>();
		if (tailBasePosition.x != 0.0f) {
			variation.put(VARIATION_KEY_TAIL_BASE_POSITION_X, tailBasePosition.x);
		}
		if (tailBasePosition.y != 0.0f) {
			variation.put(VARIATION_KEY_TAIL_BASE_POSITION_Y, tailBasePosition.y);
		}
		if (tailWidthBaseAngle != 0.0f) {
			variation.put(VARIATION_KEY_TAIL_WIDTH_BASE_ANGLE, tailWidthBaseAngle);
		}
		return variation;
	}

	private static PointF tailBasePositionFromVariation(Map<String, Number> variation) {
		PointF pt = IOSUtil.CGPointZero();
		Number number = null;
		number = variation.get(VARIATION_KEY_TAIL_BASE_POSITION_X);
		if (number != null) {
			pt.x = number.floatValue();
		}
		number = variation.get(VARIATION_KEY_TAIL_BASE_POSITION_Y);
		if (number != null) {
			pt.y = number.floatValue();
		}
		return pt;
	}

	private static float tailWidthBaseAngleFromVariation(Map<String, Number> variation) {
		float angle = 0;
		Number number = null;
		number = variation.get(VARIATION_KEY_TAIL_WIDTH_BASE_ANGLE);
		if (number != null) {
			angle = number.floatValue();
		}
		return angle;
	}

	//--------------------------------------------------
	//	Model
	//--------------------------------------------------
	private static void saveBalloonTypeToModel(IModel model, DrBalloonType balloonType) {
		if (model != null) {
			if (balloonType != DrBalloonType.ELLIPSE) {
				DrAcModel.setIntPropertyForName(MODEL_PROPERTY_BALLOON_TYPE, balloonType, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_BALLOON_TYPE, model);
			}
		}
	}

	private static void saveTailBasePositionXToModel(IModel model, float tailBasePositionX) {
		if (model != null) {
			// Zero is stored by removing the key, and initWithTranslate_ reads a missing key as 0.
			if (tailBasePositionX != 0) {
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TAIL_BASE_POSITION_X, tailBasePositionX, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_TAIL_BASE_POSITION_X, model);
			}
		}
	}

	private static void saveTailBasePositionYToModel(IModel model, float tailBasePositionY) {
		if (model != null) {
			if (tailBasePositionY != 0) {
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TAIL_BASE_POSITION_Y, tailBasePositionY, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_TAIL_BASE_POSITION_Y, model);
			}
		}
	}

	private static void saveTailWidthBaseAngleToModel(IModel model, float widthBaseAngle) {
		if (model != null) {
			if (widthBaseAngle != 0) {
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TAIL_WIDTH_BASE_ANGLE, widthBaseAngle, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_TAIL_WIDTH_BASE_ANGLE, model);
			}
		}
	}

	private static void saveTailPositionHandleEnablementToModel(IModel model, boolean positionHandleEnablement) {
		if (model != null) {
			// Stored only when false; true is the default that initWithTranslate_ reads back for a
			// missing key.
			if (!positionHandleEnablement) {		// default:true
				DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_TAIL_POSITION_HANDLE_ENABLEMENT, positionHandleEnablement, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_TAIL_POSITION_HANDLE_ENABLEMENT, model);
			}
		}
	}

	private static void saveTailWidthHandleEnablementToModel(IModel model, boolean widthHandleEnablement) {
		if (model != null) {
			if (!widthHandleEnablement) {			// default:true
				DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_TAIL_WIDTH_HANDLE_ENABLEMENT, widthHandleEnablement, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_TAIL_WIDTH_HANDLE_ENABLEMENT, model);
			}
		}
	}

	private static void savePreservePropertiesToModel(IModel model, boolean preserveProperties) {
		if (model != null) {
			if (!preserveProperties) {				// default:true
				DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_PRESERVE_PROPERTIES, preserveProperties, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_PRESERVE_PROPERTIES, model);
			}
		}
	}
	
	//==================================================
	//	Class
	//==================================================
	public enum DrBalloonType { ELLIPSE, RECTANGLE }
}
