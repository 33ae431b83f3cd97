/*
 * Builds and edits a rectangle shape as a chain of segments whose four corners can each be
 * CONVEX_SQUARE, CONCAVE_SQUARE, CONVEX_ROUND, CONCAVE_ROUND or SLANT, each sized by a corner
 * width and height. The segment list is laid out as top side, top-right corner, right side,
 * bottom-right corner, bottom side, bottom-left corner, left side, top-left corner. Most index
 * arithmetic depends on that order and on square corners taking two segments while the others take
 * one. Corners flagged in a bitmask share one flexible size, driven by a single extra handle at
 * the top-left corner, and the remaining corners share one fixed size. Optional preserved absolute
 * sizes and a preserved height-to-width ratio stop corners from simply scaling with the shape.
 * Elements come from the factory, which calls initWithModel, setPenStyle, constructWithBaseBounds
 * and editWithContext in that order; initWithTranslate_ restores the settings from the model,
 * where default values are removed rather than stored.
 */
package com.zenvitec.un.draw2.module.element.shape;

import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.share.Path;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.segment.DrSgSegment;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.element.DrEditContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// 矩形要素のクラス
public class DrRectangleElement extends DrSegmentalShapeElement {

	/**
	 * Shape of one corner. The two square kinds are built from two line segments and the other
	 * three from one segment (an elliptical arc, a line for SLANT, or a line in place of a
	 * zero-sized arc), so the corner-bounds lookups below pick segment indices from these values.
	 */
	enum DrRectangleCornerType {
		CONVEX_SQUARE,
		CONCAVE_SQUARE,
		CONVEX_ROUND,
		CONCAVE_ROUND,
		SLANT,
	};

	public DrRectangleCornerType leftTopCornerType() {
		return m_leftTopCornerType;
	}

	public DrRectangleCornerType rightTopCornerType() {
		return m_rightTopCornerType;
	}

	public DrRectangleCornerType leftBottomCornerType() {
		return m_leftBottomCornerType;
	}

	public DrRectangleCornerType rightBottomCornerType() {
		return m_rightBottomCornerType;
	}

	/**
	 * On a destroyed element each of these getters logs an error and returns its fallback instead
	 * of the field: 0 here, true for the three preserve flags and false for the two handle
	 * movabilities.
	 */
	public int flexibleCornerPosition() {
		int nResult = 0;

		if (isDestroyed()) {
			DrUtLogger.error(0, null);
		} else {
			nResult = m_flexibleCornerPosition;
		}

		return nResult;
	}

	public boolean preserveCornerWidth() {
		boolean bResult = true;

		if (isDestroyed()) {
			DrUtLogger.error(0, null);
		} else {
			bResult = m_preserveCornerWidth;
		}

		return bResult;
	}

	public boolean preserveCornerHeight() {
		boolean bResult = true;

		if (isDestroyed()) {
			DrUtLogger.error(0, null);
		} else {
			bResult = m_preserveCornerHeight;
		}

		return bResult;
	}

	public boolean preserveCornerAspectRatio() {
		boolean bResult = true;

		if (isDestroyed()) {
			DrUtLogger.error(0, null);
		} else {
			bResult = m_preserveCornerAspectRatio;
		}

		return bResult;
	}

	public boolean extraHandleHorizontalMovability() {
		boolean bResult = false;

		if (isDestroyed()) {
			DrUtLogger.error(0, null);
		} else {
			bResult = m_handleHorizontalMovability;
		}

		return bResult;
	}

	public boolean extraHandleVerticalMovability() {
		boolean bResult = false;

		if (isDestroyed()) {
			DrUtLogger.error(0, null);
		} else {
			bResult = m_handleVerticalMovability;
		}

		return bResult;
	}

	/**
	 * Sets both corner sizes from ratios of half the current segment bounds, where 1 means the
	 * corner reaches the midpoint of that side. It requires a live element that has segments. The
	 * segments are rebuilt in place, then the preserved sizes and the preserved ratio are
	 * refreshed so that later resizes keep the new corners.
	 */
	public void setFlexibleCornerSizeRatio(SizeF cornerSizeRatio, SizeF fixedCornerSizeRatio) {
		if (isDestroyed()) {
			DrUtLogger.error(0, null);
			return;
		}

		if (segmentCount() == 0) {
			DrUtLogger.error(1, null);
			return;
		}

		// Copies are taken so that the clamping and the sentinel resets below never write into the
		// caller's SizeF objects.
		cornerSizeRatio = new SizeF(cornerSizeRatio);
		fixedCornerSizeRatio = new SizeF(fixedCornerSizeRatio);
		// Each ratio is clamped into 0..1 through the shared scratch array; a failed adjustment is
		// logged, but the adjusted value is still used.
		float[] fTemp = DrUtMathUtility.tempFloatArray();

		fTemp[0] = cornerSizeRatio.width;
		if (!DrUtMathUtility.adjustFloatValue(fTemp,0,1,-1)) {
			DrUtLogger.error(2, null);
		}
		cornerSizeRatio.width = fTemp[0];

		fTemp[0] = cornerSizeRatio.height;
		if (!DrUtMathUtility.adjustFloatValue(fTemp,0,1,-1)) {
			DrUtLogger.error(3, null);
		}
		cornerSizeRatio.height = fTemp[0];

		fTemp[0] = fixedCornerSizeRatio.width;
		if (!DrUtMathUtility.adjustFloatValue(fTemp,0,1,-1)) {
			DrUtLogger.error(4, null);
		}
		fixedCornerSizeRatio.width = fTemp[0];

		fTemp[0] = fixedCornerSizeRatio.height;
		if (!DrUtMathUtility.adjustFloatValue(fTemp,0,1,-1)) {
			DrUtLogger.error(5, null);
		}
		fixedCornerSizeRatio.height = fTemp[0];

		// With no flexible corner the flexible size is unused, so it gets the -1 no-size sentinel,
		// which cornerSizeFromCornerSizeRatio passes through unchanged.
		if (m_flexibleCornerPosition == DrRectangleCornerPosition_NONE) {
			cornerSizeRatio.set(-1, -1);
		}

		// When all four corners are flexible, no fixed corner remains to be sized.
		if (m_flexibleCornerPosition == DrRectangleCornerPosition_ALL) {
			fixedCornerSizeRatio.set(-1, -1);
		}

		// Under a preserved aspect ratio a corner that is flat on one axis cannot keep a ratio, so
		// it collapses to zero on both axes; for example (0.5, 0) becomes (0, 0).
		if (m_preserveCornerAspectRatio && (cornerSizeRatio.width == 0 || cornerSizeRatio.height == 0)) {
			cornerSizeRatio.set(IOSUtil.CGSizeZero);
		}

		RectEx baseBounds = segmentBounds();
		SizeF baseSize = DrRectangleElement.size(baseBounds);
		// Example: bounds of 200 by 100 with a ratio of (0.5, 0.4) give a corner of 50 by 20.
		SizeF cornerSize = DrRectangleElement.cornerSizeFromCornerSizeRatio(cornerSizeRatio, baseSize);
		SizeF fixedCornerSize = DrRectangleElement.cornerSizeFromCornerSizeRatio(fixedCornerSizeRatio, baseSize);

		// The order matters here. The segments are rebuilt first, then the preserved sizes take
		// the new values (-1 on axes that are not preserved), and the ratio update is skipped for
		// corners that are zero on either axis.
		applyFlexibleCornerSize(cornerSize, fixedCornerSize, baseBounds, true, true);
		applyPreservedFlexibleCornerSize(cornerSize);
		applyPreservedFixedCornerSize(fixedCornerSize);
		updatePreservedCornerSizeRatioWithCornerSize(cornerSize);

		return;
	}

	//--------------------------------------------------------------------------------
	// Override of Superclass - Initialization and Loading
	//--------------------------------------------------------------------------------

	@Override
	protected boolean initWithTranslate_(float nTx, float nTy, float nSx, float nSy, boolean bFx, boolean bFy, float nContentScale) {
		// Every corner setting is reset to its default first, so an element without a model, or a
		// model lacking a property, ends up with these defaults; they are the same values that the
		// save helpers remove from the model.
		m_leftTopCornerType = DrRectangleCornerType.CONVEX_SQUARE;
		m_rightTopCornerType = DrRectangleCornerType.CONVEX_SQUARE;
		m_leftBottomCornerType = DrRectangleCornerType.CONVEX_SQUARE;
		m_rightBottomCornerType = DrRectangleCornerType.CONVEX_SQUARE;
		m_flexibleCornerPosition = DrRectangleCornerPosition_NONE;
		m_preservedFlexibleCornerSize.set(-1,-1);
		m_preservedFixedCornerSize.set(-1,-1);
		m_preserveCornerWidth = false;
		m_preserveCornerHeight = false;
		m_preserveCornerAspectRatio = true;
		m_handleHorizontalMovability = true;
		m_handleVerticalMovability = true;
		m_preservedCornerSizeRatio = 0;
		m_fixedCornerSizeRatio = 0;

		// Nothing else can be loaded or measured without segments.
		if (segmentCount() == 0) {
			return false;
		}

		if (model() != null) {
			{
				final DrRectangleCornerType defaultCornerType = DrRectangleCornerType.CONVEX_SQUARE;
				// Only a listed corner type is accepted; anything else is logged and the
				// CONVEX_SQUARE default stays. The three blocks that follow repeat this for the
				// other corners, each with its own error code.
				DrRectangleCornerType cornerType = DrAcModel.intPropertyForName(MODEL_PROPERTY_LEFT_TOP_CORNER_TYPE,defaultCornerType,model());

				switch (cornerType) {
					case CONVEX_SQUARE:
					case CONCAVE_SQUARE:
					case CONVEX_ROUND:
					case CONCAVE_ROUND:
					case SLANT:
						m_leftTopCornerType = cornerType;
						break;
					default:
						DrUtLogger.error(0, null);
						break;
				}
			}

			{
				final DrRectangleCornerType defaultCornerType = DrRectangleCornerType.CONVEX_SQUARE;
				DrRectangleCornerType cornerType = DrAcModel.intPropertyForName(MODEL_PROPERTY_RIGHT_TOP_CORNER_TYPE,defaultCornerType,model());

				switch (cornerType) {
					case CONVEX_SQUARE:
					case CONCAVE_SQUARE:
					case CONVEX_ROUND:
					case CONCAVE_ROUND:
					case SLANT:
						m_rightTopCornerType = cornerType;
						break;
					default:
						DrUtLogger.error(1, null);
						break;
				}
			}

			{
				final DrRectangleCornerType defaultCornerType = DrRectangleCornerType.CONVEX_SQUARE;
				DrRectangleCornerType cornerType = DrAcModel.intPropertyForName(MODEL_PROPERTY_LEFT_BOTTOM_CORNER_TYPE,defaultCornerType,model());

				switch (cornerType) {
					case CONVEX_SQUARE:
					case CONCAVE_SQUARE:
					case CONVEX_ROUND:
					case CONCAVE_ROUND:
					case SLANT:
						m_leftBottomCornerType = cornerType;
						break;
					default:
						DrUtLogger.error(2, null);
						break;
				}
			}

			{
				final DrRectangleCornerType defaultCornerType = DrRectangleCornerType.CONVEX_SQUARE;
				DrRectangleCornerType cornerType = DrAcModel.intPropertyForName(MODEL_PROPERTY_RIGHT_BOTTOM_CORNER_TYPE,defaultCornerType,model());

				switch (cornerType) {
					case CONVEX_SQUARE:
					case CONCAVE_SQUARE:
					case CONVEX_ROUND:
					case CONCAVE_ROUND:
					case SLANT:
						m_rightBottomCornerType = cornerType;
						break;
					default:
						DrUtLogger.error(3, null);
						break;
				}
			}

			{
				final int defaultCornerPosition = 0;
				// Any non-negative bitmask is accepted as stored; a negative one is logged and
				// NONE stays.
				int nFlexibleCornerPosition = DrAcModel.intPropertyForName(MODEL_PROPERTY_FLEXIBLE_CORNER_POSITION,defaultCornerPosition,model());

				if (nFlexibleCornerPosition >= 0) {
					m_flexibleCornerPosition = nFlexibleCornerPosition;
				} else {
					DrUtLogger.error(4, null);
				}
			}

			// Booleans default to the values just reset above, matching the save helpers, which
			// write only false and remove the property for true.
			m_preserveCornerAspectRatio = DrAcModel.boolPropertyForName(MODEL_PROPERTY_PRESERVE_CORNER_ASPECT_RATIO,
					m_preserveCornerAspectRatio,model());

			m_handleHorizontalMovability = DrAcModel.boolPropertyForName(MODEL_PROPERTY_EXTRA_HANDLE_HORIZONTAL_MOVABILITY,
					m_handleHorizontalMovability,model());

			m_handleVerticalMovability = DrAcModel.boolPropertyForName(MODEL_PROPERTY_EXTRA_HANDLE_VERTICAL_MOVABILITY,
					m_handleVerticalMovability,model());

			// Preserved sizes are written to the model only when non-negative, so an absent
			// property reads back as the -1 sentinel.
			m_preservedFlexibleCornerSize.width = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRESERVED_FLEXIBLE_CORNER_WIDTH,
					m_preservedFlexibleCornerSize.width,model());

			m_preservedFlexibleCornerSize.height = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRESERVED_FLEXIBLE_CORNER_HEIGHT,
					m_preservedFlexibleCornerSize.height,model());

			m_preservedFixedCornerSize.width = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRESERVED_FIXED_CORNER_WIDTH,
					m_preservedFixedCornerSize.width,model());

			m_preservedFixedCornerSize.height = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRESERVED_FIXED_CORNER_HEIGHT,
					m_preservedFixedCornerSize.height,model());

			m_preservedCornerSizeRatio = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRESERVED_CORNER_SIZE_RATIO,
					m_preservedCornerSizeRatio,model());
		}

		// The preserve flags are not stored directly; they are derived from whether either corner
		// kind holds a non-negative preserved width or height.
		m_preserveCornerWidth = (m_preservedFlexibleCornerSize.width >= 0) || (m_preservedFixedCornerSize.width >= 0);
		m_preserveCornerHeight = (m_preservedFlexibleCornerSize.height >= 0) || (m_preservedFixedCornerSize.height >= 0);

		// Brings the loaded preserved sizes into line with the corners as built, raising any
		// preserved value that is smaller than the current corner.
		updatePreservedCornerSizesWithBaseBounds(segmentBounds());

		{
			// The fixed-corner ratio is not stored in the model, so it is recomputed here as
			// height over width of the fixed corner when both are positive. Otherwise it stays 0,
			// which turns off ratio-based capping of the fixed corner.
			SizeF fixedCornerSize = fixedCornerSize();

			if ((fixedCornerSize.width > 0) && (fixedCornerSize.height > 0)) {
				m_fixedCornerSizeRatio = fixedCornerSize.height / fixedCornerSize.width;
			}
		}

		return false;
	}

	//--------------------------------------------------------------------------------
	// Override of Superclass - General Element Information
	//--------------------------------------------------------------------------------

	@Override
	protected DrShapeType shapeType_() {
		return DrShapeType.RECTANGLE;
	}

	/**
	 * This and editExtraHandleWithVariationAlways_ report preserved-size mode, which is on when
	 * either axis keeps an absolute corner size.
	 */
	@Override
	protected boolean editOriginally_() {
		return m_preserveCornerWidth || m_preserveCornerHeight;
	}

	@Override
	protected boolean isAbleToFill_() {
		return true;
	}

	//--------------------------------------------------------------------------------
	// Override of Superclass - Geometry
	//--------------------------------------------------------------------------------

	@Override
	protected void applySegmentBounds_(RectEx oldBounds, float nContentScale) {
		if (segmentCount() == 0) {
			return;
		}

		// With preserved sizes the corners are not simply scaled with the shape. Each corner size
		// is recomputed against the given bounds: preserved axes keep their absolute size capped
		// at half the side, and other axes scale by the ratio of the given bounds to the current
		// segment bounds. The possibly capped preserved sizes are stored, then the segments are
		// rebuilt. Otherwise the superclass handles the resize.
		if (m_preserveCornerWidth || m_preserveCornerHeight) {
			SizeF cornerSize = flexibleCornerSize();
			SizeF fixedCornerSize = fixedCornerSize();
			// Copies are used because the check methods scale and modify these in place, and the
			// fields should change only through the apply methods.
			SizeF preservedCornerSize = new SizeF(m_preservedFlexibleCornerSize);
			SizeF preservedFixedCornerSize = new SizeF(m_preservedFixedCornerSize);
			checkFlexibleCornerSizesForBaseBounds(oldBounds,nContentScale,cornerSize,preservedCornerSize);
			checkFixedCornerSizesForBaseBounds(oldBounds,nContentScale,fixedCornerSize,preservedFixedCornerSize);
			applyPreservedFlexibleCornerSize(preservedCornerSize);
			applyPreservedFixedCornerSize(preservedFixedCornerSize);
			// The preserved sizes are stored before the rebuild, and the rebuild uses the bounds
			// passed in, not segmentBounds().
			applyFlexibleCornerSize(cornerSize,fixedCornerSize,oldBounds,false,false);
		} else {
			super.applySegmentBounds_(oldBounds,nContentScale);
		}

		return;
	}

	@Override
	protected void applySegments_() {
		if (segmentCount() == 0) {
			return;
		}

		// After the segments change, the preserved sizes are pulled toward the corners as they are
		// now built.
		updatePreservedCornerSizesWithBaseBounds(segmentBounds());

		return;
	}

	//--------------------------------------------------------------------------------
	// Override of Superclass - Extra Handles
	//--------------------------------------------------------------------------------

	@Override
	protected int extraHandleCount_() {
		// At most one extra handle exists, and there is none when it could move on neither axis.
		if (segmentCount() == 0) {
			return 0;
		}

		if (!m_handleHorizontalMovability && !m_handleVerticalMovability) {
			return 0;
		}

		return 1;
	}

	@Override
	protected PointF extraHandlePointAtIndex_(int nIndex) {
		// A point at Float.MAX_VALUE on both axes is the result when there are no segments.
		if (segmentCount() == 0) {
			return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
		}

		// The handle sits at the inner edge of the top-left corner's bounds on each movable axis
		// and at its outer edge on a fixed axis; for example, corner bounds (0, 0, 20, 10) with
		// only horizontal movement give (20, 0).
		RectEx handleBounds = DrRectangleElement.this.leftTopCornerBounds();
		float nX,nY;

		if (m_handleHorizontalMovability) {
			nX = IOSUtil.CGRectGetMaxX(handleBounds);
		} else {
			nX = IOSUtil.CGRectGetMinX(handleBounds);
		}

		if (m_handleVerticalMovability) {
			nY = IOSUtil.CGRectGetMaxY(handleBounds);
		} else {
			nY = IOSUtil.CGRectGetMinY(handleBounds);
		}

		return IOSUtil.CGPointMake(nX,nY);
	}

	@Override
	protected PointF extraHandlePointAtIndex_(int nIndex, Map<String,Number> extraHandleVariation) {
		if (segmentCount() == 0) {
			return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
		}

		// Reconstructs where the handle would be for a stored variation rather than for the
		// current geometry. A missing ratio key comes back as -1 and is rejected, with the segment
		// origin as the fallback point.
		SizeF cornerSizeRatio = DrRectangleElement.cornerSizeRatioFromVariation(extraHandleVariation);

		if (cornerSizeRatio.width < 0) {
			DrUtLogger.error(0, null);
			return origin(segmentBounds());
		}

		if (cornerSizeRatio.height < 0) {
			DrUtLogger.error(0, null);
			return origin(segmentBounds());
		}

		RectEx baseBounds = segmentBounds();
		SizeF cornerSize = DrRectangleElement.cornerSizeFromCornerSizeRatio(cornerSizeRatio,DrRectangleElement.size(baseBounds));

		// In preserved-size mode the corner is recomputed from the recorded absolute size,
		// rescaled by the current content scale over the one recorded with it. For example, a
		// width of 40 recorded at scale 2 becomes 20 at scale 1 and is then capped at half the
		// side.
		if (m_preserveCornerWidth || m_preserveCornerHeight) {
			SizeF preservedCornerSize = DrRectangleElement.preservedCornerSizeFromVariation(extraHandleVariation);
			float nContentScale = DrRectangleElement.contentScaleFromVariation(extraHandleVariation);
			checkFlexibleCornerSizesForBaseBounds(baseBounds,this.contentScale() / nContentScale,cornerSize,preservedCornerSize);
		}

		// The corner size is added only on movable axes, matching the placement that
		// extraHandlePointAtIndex_ uses for the live corner.
		PointF p = origin(baseBounds);
		float nX,nY;

		if (m_handleHorizontalMovability) {
			nX = p.x + cornerSize.width;
		} else {
			nX = p.x;
		}

		if (m_handleVerticalMovability) {
			nY = p.y + cornerSize.height;
		} else {
			nY = p.y;
		}

		return IOSUtil.CGPointMake(nX, nY);
	}

	@Override
	protected boolean extraHandleEnablementAtIndex_(int nIndex) {
		if (segmentCount() == 0) {
			return false;
		}

		return (m_handleHorizontalMovability || m_handleVerticalMovability);
	}

	@Override
	protected Map<String,Number> extraHandleVariationAtIndex_(int nIndex) {
		if (segmentCount() == 0) {
			return null;
		}

		float nContentScale;

		// The content scale is recorded only in preserved-size mode; a value of 1 is left out of
		// the map, and readers default a missing scale to 1.
		if (m_preserveCornerWidth || m_preserveCornerHeight) {
			nContentScale = contentScale();
		} else {
			nContentScale = 1;
		}

		// The variation records the current flexible corner as ratios of half the bounds plus the
		// preserved flexible size, whose -1 axes are omitted from the map.
		SizeF cornerSizeRatio = DrRectangleElement.cornerSizeRatioFromCornerSize(flexibleCornerSize(), DrRectangleElement.size(segmentBounds()));

		return DrRectangleElement.variationFromCornerSizeRatio(cornerSizeRatio,m_preservedFlexibleCornerSize,nContentScale);
	}

	@Override
	protected Map<String,Number> extraHandleVariationAtIndex_(int nIndex, PointF ptHandlePoint) {
		if (segmentCount() == 0) {
			return null;
		}

		// Builds the variation that a drag to this point would produce without changing the
		// element: the point is clamped into the top-left quarter, turned into a corner size and
		// expressed as ratios.
		ptHandlePoint = adjustHandlePoint(ptHandlePoint,true);
		SizeF cornerSize = cornerSizeFromHandlePoint(ptHandlePoint);
		SizeF cornerSizeRatio = DrRectangleElement.cornerSizeRatioFromCornerSize(cornerSize, DrRectangleElement.size(segmentBounds()));

		// The corner size then doubles as the preserved size; axes that are not preserved become
		// -1 and so stay out of the map.
		if (!m_preserveCornerWidth) {
			cornerSize.width = -1;
		}

		if (!m_preserveCornerHeight) {
			cornerSize.height = -1;
		}

		float nContentScale;

		if (m_preserveCornerWidth || m_preserveCornerHeight) {
			nContentScale = contentScale();
		} else {
			nContentScale = 1;
		}

		return DrRectangleElement.variationFromCornerSizeRatio(cornerSizeRatio,cornerSize,nContentScale);
	}

	@Override
	protected void setExtraHandleVariation_(Map<String,Number> extraHandleVariation, int nIndex) {
		if (segmentCount() == 0) {
			return;
		}

		// Applies a stored variation, the counterpart of extraHandleVariationAtIndex_. The ratios
		// are turned back into a corner size for the current bounds. In preserved-size mode the
		// recorded absolute size, rescaled by content scale and capped at half the side, overrides
		// the ratio and is stored as the new preserved size.
		SizeF cornerSizeRatio = DrRectangleElement.cornerSizeRatioFromVariation(extraHandleVariation);

		if (cornerSizeRatio.width < 0) {
			DrUtLogger.error(0, null);
			return;
		}

		if (cornerSizeRatio.height < 0) {
			DrUtLogger.error(0, null);
			return;
		}

		// The ratio is resolved against the current bounds, so a variation recorded on a larger
		// shape yields a proportionally larger corner here when sizes are not preserved.
		RectEx baseBounds = segmentBounds();
		SizeF cornerSize = DrRectangleElement.cornerSizeFromCornerSizeRatio(cornerSizeRatio,size(baseBounds));

		if (m_preserveCornerWidth || m_preserveCornerHeight) {
			SizeF preservedCornerSize = DrRectangleElement.preservedCornerSizeFromVariation(extraHandleVariation);
			float nContentScale = DrRectangleElement.contentScaleFromVariation(extraHandleVariation);
			checkFlexibleCornerSizesForBaseBounds(baseBounds,contentScale() / nContentScale,cornerSize,preservedCornerSize);
			applyPreservedFlexibleCornerSize(preservedCornerSize);
		}

		// An unchanged corner skips the rebuild and the ratio update; the preserved size above has
		// already been stored either way.
		SizeF currentCornerSize = flexibleCornerSize();
		if (IOSUtil.CGSizeEqualToSize(cornerSize,currentCornerSize)) {
			return;
		}

		// The fixed corner keeps its currently measured size during the rebuild.
		applyFlexibleCornerSize(cornerSize,fixedCornerSize(),baseBounds,true,true);
		updatePreservedCornerSizeRatioWithCornerSize(cornerSize);

		return;
	}

	/**
	 * Two variations match when their ratios, preserved sizes and content scales all agree within
	 * the tolerance given to checkEquality; a variation lacking either ratio key is logged and
	 * never matches.
	 */
	@Override
	protected boolean checkEqualityOfExtraHandleVariation(Map<String,Number> extraHandleVariation1, Map<String,Number> extraHandleVariation2, int nIndex) {
		final SizeF sizeRatio1 = cornerSizeRatioFromVariation(extraHandleVariation1);

		if (sizeRatio1.width < 0) {
			DrUtLogger.error(0, null);
			return false;
		}

		if (sizeRatio1.height < 0) {
			DrUtLogger.error(1, null);
			return false;
		}

		final SizeF sizeRatio2 = cornerSizeRatioFromVariation(extraHandleVariation2);

		if (sizeRatio2.width < 0) {
			DrUtLogger.error(2, null);
			return false;
		}

		if (sizeRatio2.height < 0) {
			DrUtLogger.error(3, null);
			return false;
		}

		final SizeF preservedSize1 = DrRectangleElement.preservedCornerSizeFromVariation(extraHandleVariation1);
		final SizeF preservedSize2 = DrRectangleElement.preservedCornerSizeFromVariation(extraHandleVariation2);
		final float nScale1 = DrRectangleElement.contentScaleFromVariation(extraHandleVariation1);
		final float nScale2 = DrRectangleElement.contentScaleFromVariation(extraHandleVariation2);

		if (!DrUtMathUtility.checkEquality(sizeRatio1,sizeRatio2,5)) {
			return false;
		}

		if (!DrUtMathUtility.checkEquality(preservedSize1,preservedSize2,5)) {
			return false;
		}

		if (!DrUtMathUtility.checkEquality(nScale1,nScale2,5)) {
			return false;
		}

		return true;
	}

	@Override
	protected boolean checkMovementOfExtraHandleAtIndex_(int nIndex, PointF ptNewHandlePoint, PointF ptOldHandlePoint) {
		if (segmentCount() == 0) {
			return false;
		}

		// Any difference beyond the checkEquality tolerance counts as a move.
		return !DrUtMathUtility.checkEquality(ptNewHandlePoint,ptOldHandlePoint,5);
	}

	@Override
	protected PointF evaluateExtraHandlePoint_(PointF ptHandlePoint, int nIndex) {
		// Constrains a dragged handle point. It is first kept within the top-left quarter of the
		// bounds on movable axes, with a fixed axis pinned to the minimum edge. Under a preserved
		// aspect ratio it is then placed on the line from the top-left corner that keeps the
		// corner's proportions.
		if (segmentCount() == 0) {
			return ptHandlePoint;
		}

		float nX = ptHandlePoint.x;
		float nY = ptHandlePoint.y;
		RectEx baseBounds = segmentBounds();
		float nMinX = IOSUtil.CGRectGetMinX(baseBounds); // this value is not modified, so save it.
		// The handle may reach the bounds' midpoint, so a corner never exceeds half a side.
		float nMaxX = IOSUtil.CGRectGetMidX(baseBounds);
		float nMinY = IOSUtil.CGRectGetMinY(baseBounds); // this value is not modified, so save it.
		float nMaxY = IOSUtil.CGRectGetMidY(baseBounds);

		if (m_handleHorizontalMovability) {
			if (nX < nMinX) {
				nX = nMinX;
			} else {
				if (nX > nMaxX) {
					nX = nMaxX;
				}
			}
		} else {
			nX = nMinX;
		}

		if (m_handleVerticalMovability) {
			if (nY < nMinY) {
				nY = nMinY;
			} else {
				if (nY > nMaxY) {
					nY = nMaxY;
				}
			}
		} else {
			nY = nMinY;
		}

		// Without a preserved ratio, the clamped point is the result.
		if (!m_preserveCornerAspectRatio) {
			return IOSUtil.CGPointMake(nX,nY);
		}

		// CASE:aspect ratio is preserved

		RectEx cornerBounds = new RectEx(leftTopCornerBounds());

		double eps = 1e-5;

		// Widths or heights below a tiny fraction of the coordinate magnitude are treated as zero,
		// so that float rounding in the segment bounds is not taken for a real corner; for
		// example, at x = 1000 anything under 0.01 counts as 0.
		if (cornerBounds.width < eps * Math.abs(cornerBounds.x)) {
			cornerBounds.width = 0;
		}

		if (cornerBounds.height < eps * Math.abs(cornerBounds.y)) {
			cornerBounds.height = 0;
		}

		// nWidth and nHeight span the whole allowed quarter; the box is then shrunk on one axis so
		// that its height-to-width ratio matches the corner's.
		float nWidth = nMaxX - nMinX;
		float nHeight = nMaxY - nMinY;

		// With no current corner the stored ratio decides the box. For example, a 100 by 50
		// quarter with ratio 1 gives 0.5, which is below 1, so nMaxX becomes nMinX + 50 and the
		// box is 50 by 50.
		if ((cornerBounds.width == 0) && (cornerBounds.height == 0)) {
			if ((nHeight / nWidth) > m_preservedCornerSizeRatio) {
				nMaxY = nMinY + nWidth * m_preservedCornerSizeRatio;
			} else {
				nMaxX = nMinX + nHeight / m_preservedCornerSizeRatio;
			}
		} else {
			// Otherwise the current corner is scaled up by the smaller of the two fits, and an
			// axis of zero length uses a factor of 1. For example, a 30 by 10 corner in a 100 by
			// 50 quarter gives ratioW 3.33 and ratioH 5, so nMaxY becomes nMinY + 33.3 and the box
			// keeps its 3 to 1 shape.
			float ratioW, ratioH;

			if (cornerBounds.width != 0) {
				ratioW = nWidth / cornerBounds.width;
			} else {
				ratioW = 1;
			}

			if (cornerBounds.height != 0) {
				ratioH = nHeight / cornerBounds.height;
			} else {
				ratioH = 1;
			}

			if (ratioW > ratioH) {
				nMaxX = nMinX + cornerBounds.width * ratioH;
			} else {
				nMaxY = nMinY + cornerBounds.height * ratioW;
			}
		}

		// The recomputed limits are clamped back into the quarter so that the box never passes the
		// midpoint.
		float fTemp[] = DrUtMathUtility.tempFloatArray();

		fTemp[0] = nMaxX;

		if (!DrUtMathUtility.adjustFloatValue(fTemp,nMinX, IOSUtil.CGRectGetMidX(baseBounds),5)) {
			DrUtLogger.error(0, null);
		}

		nMaxX = fTemp[0];

		fTemp[0] = nMaxY;

		if (!DrUtMathUtility.adjustFloatValue(fTemp,nMinY, IOSUtil.CGRectGetMidY(baseBounds),5)) {
			DrUtLogger.error(1, null);
		}

		nMaxY = fTemp[0];

		// When the handle moves on both axes, the result is the point on the diagonal from the
		// top-left corner to (nMaxX, nMaxY) that is nearest the original, unclamped point. When it
		// moves on one axis, the earlier clamp is tightened to the new limits.
		if (m_handleHorizontalMovability && m_handleVerticalMovability) {
			PointF pt = DrUtPathUtility.getNearestPointToSegment(IOSUtil.CGPointMake(nMinX,nMinY),
					IOSUtil.CGPointMake(nMaxX,nMaxY),
					ptHandlePoint);

			nX = pt.x;
			nY = pt.y;
		} else {
			if (nX > nMaxX) {
				nX = nMaxX;
			}

			if (nY > nMaxY) {
				nY = nMaxY;
			}
		}

		return IOSUtil.CGPointMake(nX, nY);
	}

	@Override
	protected void cancelEvaluationOfExtraHandleAtIndex_(int nIndex) {
		super.cancelEvaluationOfExtraHandleAtIndex_(nIndex);
		return;
	}

	@Override
	protected boolean editExtraHandleWithVariationAlways_() {
		return m_preserveCornerWidth || m_preserveCornerHeight;
	}

	@Override
	protected boolean applyExtraHandlePoint_(PointF ptHandlePoint, int nIndex) {
		// Turns the handle point into a corner size and applies it. The preserved flexible size is
		// stored before the equality check, so it follows the handle even when the corner itself
		// stays unchanged; true is returned only when the segments were rebuilt.
		if (segmentCount() == 0) {
			return false;
		}

		ptHandlePoint = adjustHandlePoint(ptHandlePoint,true);
		SizeF cornerSize = cornerSizeFromHandlePoint(ptHandlePoint);

		applyPreservedFlexibleCornerSize(cornerSize);

		if (IOSUtil.CGSizeEqualToSize(cornerSize,flexibleCornerSize())) {
			return false;
		}

		applyFlexibleCornerSize(cornerSize,fixedCornerSize(),segmentBounds(),true,true);
		updatePreservedCornerSizeRatioWithCornerSize(cornerSize);

		return true;
	}

	@Override
	protected Path highlightPathWithSegmentBounds_(RectEx newBounds, float nContentScale) {
		if (segmentCount() == 0) {
			return null;
		}

		// Without preserved sizes the superclass outline is used. Otherwise the outline is built
		// from corner sizes recomputed for the new bounds, as applySegmentBounds_ does, but on
		// copies, so the element and its preserved sizes stay untouched.
		if (!m_preserveCornerWidth && !m_preserveCornerHeight) {
			return super.highlightPathWithSegmentBounds_(newBounds, nContentScale);
		}

		SizeF cornerSize = flexibleCornerSize();
		SizeF fixedCornerSize = fixedCornerSize();
		SizeF preservedCornerSize = new SizeF(m_preservedFlexibleCornerSize);
		SizeF preservedFixedCornerSize = new SizeF(m_preservedFixedCornerSize);
		checkFlexibleCornerSizesForBaseBounds(newBounds,nContentScale,cornerSize,preservedCornerSize);
		checkFixedCornerSizesForBaseBounds(newBounds,nContentScale,fixedCornerSize,preservedFixedCornerSize);

		return createPathWithBaseBounds(newBounds, m_leftTopCornerType, m_rightTopCornerType,
				m_leftBottomCornerType, m_rightBottomCornerType,
				m_flexibleCornerPosition, cornerSize, fixedCornerSize);
	}

	@Override
	protected RectEx highlightRectWithExtraHandlePoint_(PointF ptHandlePoint, int nIndex) {
		return segmentBounds();
	}

	@Override
	protected Path highlightPathWithExtraHandlePoint_(PointF ptHandlePoint, int nIndex) {
		// Previews the outline for a handle point using the same clamping and conversion as
		// applyExtraHandlePoint_, without changing the segments.
		if (segmentCount() == 0) {
			return null;
		}

		return createPathWithBaseBounds(segmentBounds(), m_leftTopCornerType, m_rightTopCornerType,
				m_leftBottomCornerType, m_rightBottomCornerType,
				m_flexibleCornerPosition, cornerSizeFromHandlePoint(adjustHandlePoint(ptHandlePoint,true)), fixedCornerSize());
	}

	//--------------------------------------------------------------------------------
	// Override of Superclass - Replacement
	//--------------------------------------------------------------------------------

	@Override
	protected Path replacementPath_() {
		return null;
	}

	//--------------------------------------------------------------------------------
	// Override of Superclass - Hit Testing
	//--------------------------------------------------------------------------------

	@Override
	protected boolean containsPoint_(PointF ptPoint) {
		return false;
	}

	//--------------------------------------------------------------------------------
	// Override of Superclass - Destruction
	//--------------------------------------------------------------------------------

	@Override
	protected void destroy_() {
		super.destroy_();
	}

	//================================================================================
	// Method(Public static)
	//================================================================================

	//--------------------------------------------------------------------------------
	// Factory - Models
	//--------------------------------------------------------------------------------

	public static IModel newEmptyRectangleElementModelWithFamily(IModel familyModel) {
		// Starts from the segmental shape model and tags it with the rectangle shape type; a null
		// base model is logged and null is returned.
		IModel model = DrSegmentalShapeElement.newEmptySegmentalShapeElementModelWithFamily(familyModel);
		if (model != null) {
			DrAcModel.setIntPropertyForName("t", DrShapeType.RECTANGLE, model);
		} else {
			DrUtLogger.error(0, null);
		}
		return(model);
	}

	//--------------------------------------------------------------------------------
	// Factory - Shapes
	//--------------------------------------------------------------------------------

	public static DrRectangleElement newRectangleElementWithBaseBounds(RectEx baseBounds,
			DrRectangleCornerType leftTopCornerType, DrRectangleCornerType rightTopCornerType,
			DrRectangleCornerType leftBottomCornerType, DrRectangleCornerType rightBottomCornerType,
			int flexibleCornerPosition, SizeF cornerSizeRatio, SizeF fixedCornerSizeRatio,
			boolean preserveCornerWidth, boolean preserveCornerHeight,
			boolean preserveCornerAspectRatio, boolean handleHorizontalMovability, boolean handleVerticalMovability,
			DrStSimplePenStyle penStyle, IModel familyModel,
			DrModuleContext moduleContext, DrEditContext editContext) {

		DrRectangleElement newElement = null;

		// Non-finite bounds, and bounds without a positive width and height, are rejected with a
		// null result.
		if (!DrUtMathUtility.checkFiniteRect(baseBounds)) {
			DrUtLogger.error(0, null);
			return newElement;
		}

		if ((baseBounds.width <= 0) || (baseBounds.height <= 0)) {
			DrUtLogger.error(1, null);
			return newElement;
		}

		// Unlike in setFlexibleCornerSizeRatio, the clamped ratios here are written back into the
		// caller's SizeF objects.
		float[] fTemp = DrUtMathUtility.tempFloatArray();

		fTemp[0] = cornerSizeRatio.width;
		if (!DrUtMathUtility.adjustFloatValue(fTemp,0,1,-1)) {
			DrUtLogger.error(2, null);
		}
		cornerSizeRatio.width = fTemp[0];

		fTemp[0] = cornerSizeRatio.height;
		if (!DrUtMathUtility.adjustFloatValue(fTemp,0,1,-1)) {
			DrUtLogger.error(3, null);
		}
		cornerSizeRatio.height = fTemp[0];

		fTemp[0] = fixedCornerSizeRatio.width;
		if (!DrUtMathUtility.adjustFloatValue(fTemp,0,1,-1)) {
			DrUtLogger.error(4, null);
		}
		fixedCornerSizeRatio.width = fTemp[0];

		fTemp[0] = fixedCornerSizeRatio.height;
		if (!DrUtMathUtility.adjustFloatValue(fTemp,0,1,-1)) {
			DrUtLogger.error(5, null);
		}
		fixedCornerSizeRatio.height = fTemp[0];

		// A model is created only when a family model is given; otherwise the element is
		// initialised with a null model and no settings are saved.
		IModel model = null;
		if (familyModel != null) {
			model = DrRectangleElement.newEmptyRectangleElementModelWithFamily(familyModel);
		}

		// The pen style is set before any segments exist; constructWithBaseBounds then builds
		// them, and the edit context is applied last.
		newElement = (DrRectangleElement) new DrRectangleElement().initWithModel(model, moduleContext, editContext);
		newElement.setPenStyle(penStyle);
		newElement.constructWithBaseBounds(baseBounds,
				leftTopCornerType,
				rightTopCornerType,
				leftBottomCornerType,
				rightBottomCornerType,
				flexibleCornerPosition,
				cornerSizeRatio,
				fixedCornerSizeRatio,
				preserveCornerWidth,
				preserveCornerHeight,
				preserveCornerAspectRatio,
				handleHorizontalMovability,
				handleVerticalMovability);

		if (editContext != null) {
			newElement.editWithContext(editContext);
		}

		return newElement;
	}

	//--------------------------------------------------------------------------------
	// Constructor
	//--------------------------------------------------------------------------------

	private void constructWithBaseBounds(RectEx baseBounds,
			DrRectangleCornerType leftTopCornerType, DrRectangleCornerType rightTopCornerType,
			DrRectangleCornerType leftBottomCornerType, DrRectangleCornerType rightBottomCornerType,
			int flexibleCornerPosition, SizeF cornerSizeRatio, SizeF fixedCornerSizeRatio,
			boolean preserveCornerWidth, boolean preserveCornerHeight,
			boolean preserveCornerAspectRatio, boolean handleHorizontalMovability, boolean handleVerticalMovability) {

		// A flexible corner needs a top-left type other than CONVEX_SQUARE, a non-empty position
		// mask and at least one movable handle axis. If any of these is missing, the flexible
		// size, aspect-ratio preservation and handle movement are all turned off. Otherwise the
		// top-left bit is forced into the mask; for example, RIGHT_BOTTOM (8) becomes 9.
		if ((leftTopCornerType == DrRectangleCornerType.CONVEX_SQUARE) || (flexibleCornerPosition == DrRectangleCornerPosition_NONE)
				|| (!handleHorizontalMovability && !handleVerticalMovability)) {
			flexibleCornerPosition = DrRectangleCornerPosition_NONE;
			cornerSizeRatio = IOSUtil.CGSizeMake(-1,-1);
			preserveCornerAspectRatio = false;
			handleHorizontalMovability = false;
			handleVerticalMovability = false;
		} else {
			// the top-left corner is always flexible
			flexibleCornerPosition |= DrRectangleCornerPosition_LEFT_TOP;
		}

		// Once every corner is flexible, the fixed size is unused and gets the -1 sentinel.
		if (flexibleCornerPosition == DrRectangleCornerPosition_ALL) {
			fixedCornerSizeRatio = IOSUtil.CGSizeMake(-1,-1);
		}

		if (preserveCornerAspectRatio && (cornerSizeRatio.width == 0 || cornerSizeRatio.height == 0)) {
			cornerSizeRatio = new SizeF(0,0);
		}

		// Ratios are fractions of half the base size; a -1 ratio yields a -1 size.
		SizeF cornerSize = DrRectangleElement.cornerSizeFromCornerSizeRatio(cornerSizeRatio, DrRectangleElement.size(baseBounds));
		SizeF fixedCornerSize = DrRectangleElement.cornerSizeFromCornerSizeRatio(fixedCornerSizeRatio, DrRectangleElement.size(baseBounds));

		m_leftTopCornerType = leftTopCornerType;
		m_rightTopCornerType = rightTopCornerType;
		m_leftBottomCornerType = leftBottomCornerType;
		m_rightBottomCornerType = rightBottomCornerType;
		m_flexibleCornerPosition = flexibleCornerPosition;

		// The preserved sizes start as the initial corner sizes on preserved axes and -1
		// elsewhere, which is what marks an axis as not preserved when the model is loaded again.
		if (preserveCornerWidth) {
			m_preservedFlexibleCornerSize.width = cornerSize.width;
			m_preservedFixedCornerSize.width = fixedCornerSize.width;
		} else {
			m_preservedFlexibleCornerSize.width = -1;
			m_preservedFixedCornerSize.width = -1;
		}

		if (preserveCornerHeight) {
			m_preservedFlexibleCornerSize.height = cornerSize.height;
			m_preservedFixedCornerSize.height = fixedCornerSize.height;
		} else {
			m_preservedFlexibleCornerSize.height = -1;
			m_preservedFixedCornerSize.height = -1;
		}

		m_preserveCornerWidth = preserveCornerWidth;
		m_preserveCornerHeight = preserveCornerHeight;
		m_preserveCornerAspectRatio = preserveCornerAspectRatio;
		m_handleHorizontalMovability = handleHorizontalMovability;
		m_handleVerticalMovability = handleVerticalMovability;

		// The stored ratio is height over width. For example, a base of 200 by 100 with ratios
		// (0.2, 0.4) gives a 20 by 20 corner and a ratio of 1. The value 0 means no aspect
		// preservation, and 1 is used when the corner is empty.
		if (preserveCornerAspectRatio) {
			if ((cornerSizeRatio.width == 0) || (cornerSizeRatio.height == 0)) {
				// if there is no corner, reset the corner size ratio
				m_preservedCornerSizeRatio = 1;
			} else {
				m_preservedCornerSizeRatio = cornerSize.height / cornerSize.width;
			}
		} else {
			m_preservedCornerSizeRatio = 0;
		}

		if ((fixedCornerSize.width > 0) && (fixedCornerSize.height > 0)) {
			m_fixedCornerSizeRatio = fixedCornerSize.height / fixedCornerSize.width;
		}

		// Every setting except the fixed-corner ratio is saved, which is why loading recomputes
		// that ratio.
		if (model() != null) {
			DrRectangleElement.saveCornerTypesToModel(model(),m_leftTopCornerType,m_rightTopCornerType,
					m_leftBottomCornerType,m_rightBottomCornerType);
			DrRectangleElement.saveFlexibleCornerPositionToModel(model(),m_flexibleCornerPosition);
			DrRectangleElement.savePreserveCornerAspectRatioToModel(model(),m_preserveCornerAspectRatio);
			DrRectangleElement.saveExtraHandleHorizontalMovabilityToModel(model(),m_handleHorizontalMovability);
			DrRectangleElement.saveExtraHandleVerticalMovabilityToModel(model(),m_handleVerticalMovability);
			DrRectangleElement.savePreservedFlexibleCornerWidthToModel(model(),m_preservedFlexibleCornerSize.width);
			DrRectangleElement.savePreservedFlexibleCornerHeightToModel(model(),m_preservedFlexibleCornerSize.height);
			DrRectangleElement.savePreservedFixedCornerWidthToModel(model(),m_preservedFixedCornerSize.width);
			DrRectangleElement.savePreservedFixedCornerHeightToModel(model(),m_preservedFixedCornerSize.height);
			DrRectangleElement.savePreservedCornerSizeRatioToModel(model(),m_preservedCornerSizeRatio);
		}

		// These segments are created against the element's model, whereas rebuilds and previews
		// pass null.
		java.util.ArrayList<DrSgSegment> segments = createSegmentsWithBaseBounds(baseBounds,
				m_leftTopCornerType, m_rightTopCornerType,
				m_leftBottomCornerType, m_rightBottomCornerType,
				m_flexibleCornerPosition, cornerSize, fixedCornerSize, model());

		// Segments are added in list order, and the index lookups in the corner-bounds methods
		// depend on that order.
		for (DrSgSegment segment : segments) {
			addSegment(segment);
		}

		updateSegments();
		updateExtraHandles();

		return;
	}

	//--------------------------------------------------------------------------------
	// Method(Private)
	//--------------------------------------------------------------------------------

	private RectEx leftTopCornerBounds() {
		RectEx bounds;

		// The top-left corner is at the end of the segment list: the last two segments for a
		// square type and the last one otherwise. The default branch returns an empty rect at the
		// bounds' top-left point.
		switch (m_leftTopCornerType) {
			case CONVEX_SQUARE:
			case CONCAVE_SQUARE:
			{
				DrSgSegment segment1 = lastSegment();
				DrSgSegment segment2 = segment1.prevSegment();
				RectEx bounds1 = segment1.bounds();
				RectEx bounds2 = segment2.bounds();
				bounds = IOSUtil.CGRectUnion(bounds1, bounds2);
				break;
			}
			case CONVEX_ROUND:
			case CONCAVE_ROUND:
			case SLANT:
			{
				bounds = lastSegment().bounds();
				break;
			}
			default:
			{
				DrUtLogger.error(0, null);
				float originX = IOSUtil.CGRectGetMinX(segmentBounds());
				float originY = IOSUtil.CGRectGetMinY(segmentBounds());
				bounds = IOSUtil.CGRectMake(originX,originY,0,0);
				break;
			}
		}

		return bounds;
	}

	private RectEx rightTopCornerBounds() {
		RectEx bounds;

		// The top-right corner follows the top side at index 0, so it occupies indices 1 and 2 for
		// a square type and index 1 otherwise.
		switch (m_rightTopCornerType) {
			case CONVEX_SQUARE:
			case CONCAVE_SQUARE: {
				DrSgSegment segment1 = segmentAtIndex(2);
				DrSgSegment segment2 = segment1.prevSegment();
				RectEx bounds1 = segment1.bounds();
				RectEx bounds2 = segment2.bounds();
				bounds = IOSUtil.CGRectUnion(bounds1, bounds2);
				break;
			}
			case CONVEX_ROUND:
			case CONCAVE_ROUND:
			case SLANT: {
				bounds = segmentAtIndex(1).bounds();
				break;
			}
			default: {
				DrUtLogger.error(0, null);
				float originX = IOSUtil.CGRectGetMaxX(segmentBounds());
				float originY = IOSUtil.CGRectGetMinY(segmentBounds());
				bounds = IOSUtil.CGRectMake(originX, originY, 0, 0);
				break;
			}
		}

		return(bounds);
	}

	private RectEx leftBottomCornerBounds() {
		RectEx bounds;
		int segmentIndex;

		// The bottom-left corner is found from the end of the list. After skipping the top-left
		// corner (two or one segments) and the left side, its last segment is at count - 4 or
		// count - 3, and a square type also uses the segment before that.
		switch (m_leftTopCornerType) {
			case CONVEX_SQUARE:
			case CONCAVE_SQUARE: {
				segmentIndex = segmentCount() - 4;
				break;
			}
			case CONVEX_ROUND:
			case CONCAVE_ROUND:
			case SLANT: {
				segmentIndex = segmentCount() - 3;
				break;
			}
			default: {
				DrUtLogger.error(0, null);
				float originX = IOSUtil.CGRectGetMinX(segmentBounds());
				float originY = IOSUtil.CGRectGetMaxY(segmentBounds());
				bounds = IOSUtil.CGRectMake(originX, originY, 0, 0);
				return(bounds);
			}
		}

		switch (m_leftBottomCornerType) {
			case CONVEX_SQUARE:
			case CONCAVE_SQUARE: {
				DrSgSegment segment1 = segmentAtIndex(segmentIndex);
				DrSgSegment segment2 = segment1.prevSegment();
				RectEx bounds1 = segment1.bounds();
				RectEx bounds2 = segment2.bounds();
				bounds = IOSUtil.CGRectUnion(bounds1, bounds2);
				break;
			}
			case CONVEX_ROUND:
			case CONCAVE_ROUND:
			case SLANT: {
				bounds = segmentAtIndex(segmentIndex).bounds();
				break;
			}
			default: {
				DrUtLogger.error(1, null);
				float originX = IOSUtil.CGRectGetMinX(segmentBounds());
				float originY = IOSUtil.CGRectGetMaxY(segmentBounds());
				bounds = IOSUtil.CGRectMake(originX, originY, 0, 0);
				break;
			}
		}

		return(bounds);
	}

	private RectEx rightBottomCornerBounds() {
		RectEx bounds;
		int segmentIndex;

		// The bottom-right corner starts after the top side, the top-right corner and the right
		// side, so it is at index 4 after a square top-right corner and at index 3 otherwise; a
		// square type spans that index and the next.
		switch (m_rightTopCornerType) {
			case CONVEX_SQUARE:
			case CONCAVE_SQUARE: {
				segmentIndex = 4;
				break;
			}
			case CONVEX_ROUND:
			case CONCAVE_ROUND:
			case SLANT: {
				segmentIndex = 3;
				break;
			}
			default: {
				DrUtLogger.error(0, null);
				float originX = IOSUtil.CGRectGetMaxX(segmentBounds());
				float originY = IOSUtil.CGRectGetMaxY(segmentBounds());
				bounds = IOSUtil.CGRectMake(originX, originY, 0, 0);
				return(bounds);
			}
		}

		switch (m_rightBottomCornerType) {
			case CONVEX_SQUARE:
			case CONCAVE_SQUARE: {
				DrSgSegment segment1 = segmentAtIndex(segmentIndex + 1);
				DrSgSegment segment2 = segment1.prevSegment();
				RectEx bounds1 = segment1.bounds();
				RectEx bounds2 = segment2.bounds();
				bounds = IOSUtil.CGRectUnion(bounds1, bounds2);
				break;
			}
			case CONVEX_ROUND:
			case CONCAVE_ROUND:
			case SLANT: {
				bounds = segmentAtIndex(segmentIndex).bounds();
				break;
			}
			default: {
				DrUtLogger.error(1, null);
				float originX = IOSUtil.CGRectGetMaxX(segmentBounds());
				float originY = IOSUtil.CGRectGetMaxY(segmentBounds());
				bounds = IOSUtil.CGRectMake(originX, originY, 0, 0);
				break;
			}
		}

		return(bounds);
	}

	private float upperSideLength() {
		float nLength;
		int index = 0;

		DrSgSegment segment = segmentAtIndex(index);
		RectEx bounds = segment.bounds();
		nLength = bounds.width;
		return(nLength);
	}

	private float lowerSideLength() {
		float nLength;
		int index = 4;

		switch (m_rightTopCornerType) {
			case CONVEX_SQUARE:
			case CONCAVE_SQUARE: {
				index += 1;
			}
			case CONVEX_ROUND:
			case CONCAVE_ROUND:
			case SLANT: {
				switch (m_rightBottomCornerType) {
					case CONVEX_SQUARE:
					case CONCAVE_SQUARE: {
						index += 1;
						break;
					}
					case CONVEX_ROUND:
					case CONCAVE_ROUND:
					case SLANT: {
						break;
					}
					default: {
						DrUtLogger.error(1, null);
						nLength = segmentBounds().width;
						return(nLength);
					}
				}
				break;
			}
			default: {
				DrUtLogger.error(0, null);
				nLength = segmentBounds().width;
				return(nLength);
			}
		}

		DrSgSegment segment = segmentAtIndex(index);
		RectEx bounds = segment.bounds();
		nLength = bounds.width;
		return(nLength);
	}

	private float leftSideLength() {
		float nLength;
		int index;

		switch (m_leftTopCornerType) {
			case CONVEX_SQUARE:
			case CONCAVE_SQUARE: {
				index = segmentCount() - 3;
				break;
			}
			case CONVEX_ROUND:
			case CONCAVE_ROUND:
			case SLANT: {
				index = segmentCount() - 2;
				break;
			}
			default: {
				DrUtLogger.error(0, null);
				nLength = segmentBounds().height;
				return(nLength);
			}
		}

		DrSgSegment segment = segmentAtIndex(index);
		RectEx bounds = segment.bounds();
		nLength = bounds.height;
		return(nLength);
	}

	private float rightSideLength() {
		float nLength;
		int index;

		switch (m_rightTopCornerType) {
			case CONVEX_SQUARE:
			case CONCAVE_SQUARE: {
				index = 3;
				break;
			}
			case CONVEX_ROUND:
			case CONCAVE_ROUND:
			case SLANT: {
				index = 2;
				break;
			}
			default: {
				DrUtLogger.error(0, null);
				nLength = segmentBounds().height;
				return(nLength);
			}
		}

		DrSgSegment segment = segmentAtIndex(index);
		RectEx bounds = segment.bounds();
		nLength = bounds.height;
		return(nLength);
	}

	private SizeF flexibleCornerSize() {
		// The flexible size is measured from the top-left corner, which constructWithBaseBounds
		// adds to any non-empty mask it keeps; without that bit, the -1 sentinel signals that
		// there is no flexible corner.
		if ((m_flexibleCornerPosition & DrRectangleCornerPosition_LEFT_TOP) != 0) {
			return size(leftTopCornerBounds());
		} else {
			return IOSUtil.CGSizeMake(-1,-1);
		}
	}

	private SizeF fixedCornerSize() {
		// All fixed corners share one size, so it is read from the first corner missing from the
		// mask, checked in the order top-right, bottom-left, bottom-right. With every bit set it
		// is -1, and with the top-left bit clear the top-left corner itself is the fixed one.
		if ((m_flexibleCornerPosition & DrRectangleCornerPosition_LEFT_TOP) != 0) {
			if ((m_flexibleCornerPosition & DrRectangleCornerPosition_RIGHT_TOP) == 0) {
				return DrRectangleElement.size(rightTopCornerBounds());
			} else if ((m_flexibleCornerPosition & DrRectangleCornerPosition_LEFT_BOTTOM) == 0) {
				return DrRectangleElement.size(leftBottomCornerBounds());
			} else if ((m_flexibleCornerPosition & DrRectangleCornerPosition_RIGHT_BOTTOM) == 0) {
				return DrRectangleElement.size(rightBottomCornerBounds());
			} else {
				return IOSUtil.CGSizeMake(-1,-1);
			}
		} else {
			return DrRectangleElement.size(leftTopCornerBounds());
		}
	}

	private void applyFlexibleCornerSize(SizeF cornerSize, SizeF fixedCornerSize, RectEx baseBounds, boolean bUpdateSegment, boolean bUpdateExtraHandle) {
		// Rebuilds geometry in place. Fresh segments are generated without a model and copied one
		// by one onto the existing segments, so the element keeps its own segment objects. This
		// needs the same segment count, which holds while corner types are unchanged; on a
		// mismatch the temporary segments are discarded and nothing changes.
		java.util.ArrayList<DrSgSegment> segments = createSegmentsWithBaseBounds(baseBounds,
				m_leftTopCornerType, m_rightTopCornerType,
				m_leftBottomCornerType, m_rightBottomCornerType,
				m_flexibleCornerPosition, cornerSize, fixedCornerSize, null);

		if (segments.size() != segmentCount()) {
			DrUtLogger.error(0, null);

			for (DrSgSegment segment : segments) {
				segment.destroy();
			}
		} else {
			// Index i of the new list maps to index i of the element, which relies on the fixed
			// side and corner layout.
			for(int i=0; i<segments.size(); i++){
				DrSgSegment segment = segments.get(i);
				segment.copyToSegment(segmentAtIndex(i));
				segment.destroy();
			}

			if (bUpdateSegment) {
				updateSegments();
			}

			if (bUpdateExtraHandle) {
				updateExtraHandles();
			}
		}

		return;
	}

	private void applyPreservedFlexibleCornerSize(SizeF preservedCornerSize) {
		// A preserved size is stored only on preserved axes, with -1 forced elsewhere, and the
		// model is written only for values that actually changed; writing -1 removes the model
		// property. applyPreservedFixedCornerSize below follows the same rule for the fixed
		// corner.
		float nW = preservedCornerSize.width;
		float nH = preservedCornerSize.height;

		if (!m_preserveCornerWidth) {
			nW = -1;
		}

		if (!m_preserveCornerHeight) {
			nH = -1;
		}

		if (m_preservedFlexibleCornerSize.width != nW) {
			m_preservedFlexibleCornerSize.width = nW;

			if (model() != null) {
				DrRectangleElement.savePreservedFlexibleCornerWidthToModel(model(),m_preservedFlexibleCornerSize.width);
			}
		}

		if (m_preservedFlexibleCornerSize.height != nH) {
			m_preservedFlexibleCornerSize.height = nH;

			if (model() != null) {
				DrRectangleElement.savePreservedFlexibleCornerHeightToModel(model(),m_preservedFlexibleCornerSize.height);
			}
		}

		return;
	}

	private void applyPreservedFixedCornerSize(SizeF preservedCornerSize) {
		float nW = preservedCornerSize.width;
		float nH = preservedCornerSize.height;

		if (!m_preserveCornerWidth) {
			nW = -1;
		}

		if (!m_preserveCornerHeight) {
			nH = -1;
		}

		if (m_preservedFixedCornerSize.width != nW) {
			m_preservedFixedCornerSize.width = nW;

			if (model() != null) {
				DrRectangleElement.savePreservedFixedCornerWidthToModel(model(),m_preservedFixedCornerSize.width);
			}
		}

		if (m_preservedFixedCornerSize.height != nH) {
			m_preservedFixedCornerSize.height = nH;

			if (model() != null) {
				DrRectangleElement.savePreservedFixedCornerHeightToModel(model(),m_preservedFixedCornerSize.height);
			}
		}

		return;
	}

	private void updatePreservedCornerSizesWithBaseBounds(RectEx baseBounds) {
		// Keeps each preserved size consistent with the corner as built, with the flexible corner
		// as rect 1 and the first fixed corner as rect 2. A preserved value smaller than the
		// corner is raised to match it. A larger one is lowered only when the corner's inner edge
		// stops short of the centre, because then the corner was not capped at half a side and its
		// size is the real one.
		if (!m_preserveCornerWidth && !m_preserveCornerHeight) {
			return;
		}

		RectEx cornerRect1 = new RectEx();
		RectEx cornerRect2 = new RectEx();

		boolean bWGreater1 = false;
		boolean bHGreater1 = false;
		boolean bWGreater2 = false;
		boolean bHGreater2 = false;

		// Example: for bounds 200 wide, the centre is at 100. A top-left corner 40 wide ends at
		// 40, which is below 100, so a preserved width of 60 drops to 40; a corner 100 wide
		// reaches the centre, so a preserved width of 150 is kept as a capped value.
		float x = IOSUtil.CGRectGetMidX(baseBounds);
		float y = IOSUtil.CGRectGetMidY(baseBounds);

		if ((m_flexibleCornerPosition & DrRectangleCornerPosition_LEFT_TOP) != 0) {
			cornerRect1.set(leftTopCornerBounds());

			if (IOSUtil.CGRectGetMaxX(cornerRect1) < x) {
				bWGreater1 = true;
			} else {
				bWGreater1 = false;
			}

			if (IOSUtil.CGRectGetMaxY(cornerRect1) < y) {
				bHGreater1 = true;
			} else {
				bHGreater1 = false;
			}

			// The fixed corner to compare is picked in the same order as in fixedCornerSize, and
			// for each position the inner edge is the one facing the centre: the max edge for left
			// or top, the min edge for right or bottom.
			if ((m_flexibleCornerPosition & DrRectangleCornerPosition_RIGHT_TOP) == 0) {
				cornerRect2.set(rightTopCornerBounds());

				if (IOSUtil.CGRectGetMinX(cornerRect2) > x) {
					bWGreater2 = true;
				} else {
					bWGreater2 = false;
				}

				if (IOSUtil.CGRectGetMaxY(cornerRect2) < y) {
					bHGreater2 = true;
				} else {
					bHGreater2 = false;
				}
			} else if ((m_flexibleCornerPosition & DrRectangleCornerPosition_LEFT_BOTTOM) == 0) {
				cornerRect2.set(leftBottomCornerBounds());

				if (IOSUtil.CGRectGetMaxX(cornerRect2) < x) {
					bWGreater2 = true;
				} else {
					bWGreater2 = false;
				}

				if (IOSUtil.CGRectGetMinY(cornerRect2) > y) {
					bHGreater2 = true;
				} else {
					bHGreater2 = false;
				}
			} else if ((m_flexibleCornerPosition & DrRectangleCornerPosition_RIGHT_BOTTOM) == 0) {
				cornerRect2.set(rightBottomCornerBounds());

				if (IOSUtil.CGRectGetMinX(cornerRect2) > x) {
					bWGreater2 = true;
				} else {
					bWGreater2 = false;
				}

				if (IOSUtil.CGRectGetMinY(cornerRect2) > y) {
					bHGreater2 = true;
				} else {
					bHGreater2 = false;
				}
			}
		} else {
			// Without a flexible corner, the top-left corner is the fixed one.
			cornerRect2.set(leftTopCornerBounds());

			if (IOSUtil.CGRectGetMaxX(cornerRect2) < x) {
				bWGreater2 = true;
			} else {
				bWGreater2 = false;
			}

			if (IOSUtil.CGRectGetMaxY(cornerRect2) < y) {
				bHGreater2 = true;
			} else {
				bHGreater2 = false;
			}
		}

		// Copies keep the fields unchanged until the apply methods below store the results and
		// update the model.
		SizeF preservedCornerSize = new SizeF(m_preservedFlexibleCornerSize);
		SizeF preservedFixedCornerSize = new SizeF(m_preservedFixedCornerSize);

		if (!IOSUtil.CGRectIsNull(cornerRect1)) {
			if (m_preserveCornerWidth && ((preservedCornerSize.width < cornerRect1.width)
					|| ((preservedCornerSize.width > cornerRect1.width) && bWGreater1))) {
				preservedCornerSize.width = cornerRect1.width;
			}

			if (m_preserveCornerHeight && ((preservedCornerSize.height < cornerRect1.height)
					|| ((preservedCornerSize.height > cornerRect1.height) && bHGreater1))) {
				preservedCornerSize.height = cornerRect1.height;
			}
		}

		if (!IOSUtil.CGRectIsNull(cornerRect2)) {
			if (m_preserveCornerWidth && ((preservedFixedCornerSize.width < cornerRect2.width)
					|| ((preservedFixedCornerSize.width > cornerRect2.width) && bWGreater2))) {
				preservedFixedCornerSize.width = cornerRect2.width;
			}

			if (m_preserveCornerHeight && ((preservedFixedCornerSize.height < cornerRect2.height)
					|| ((preservedFixedCornerSize.height > cornerRect2.height) && bHGreater2))) {
				preservedFixedCornerSize.height = cornerRect2.height;
			}
		}

		applyPreservedFlexibleCornerSize(preservedCornerSize);
		applyPreservedFixedCornerSize(preservedFixedCornerSize);

		return;
	}

	private void updatePreservedCornerSizeRatioWithCornerSize(SizeF cornerSize) {
		// A zero axis would give a ratio of 0 or infinity, so such corners leave the stored ratio
		// as it is; otherwise the model is written only when the ratio changes beyond the
		// tolerance. For example, a 40 by 20 corner stores 0.5.
		if (!m_preserveCornerAspectRatio || (cornerSize.width == 0) || (cornerSize.height == 0)) {
			return;
		}

		float nNewCornerSizeRatio = cornerSize.height / cornerSize.width;

		if (!DrUtMathUtility.checkEquality(m_preservedCornerSizeRatio,nNewCornerSizeRatio,5)) {
			m_preservedCornerSizeRatio = nNewCornerSizeRatio;

			if (model() != null) {
				DrRectangleElement.savePreservedCornerSizeRatioToModel(model(),m_preservedCornerSizeRatio);
			}
		}

		return;
	}

	/**
	 * Computes, in place, the corner size for the given bounds. Preserved sizes are first
	 * multiplied by the content-scale factor. A preserved axis takes the preserved value capped at
	 * half the side, and under a preserved ratio a capped axis also sets the other axis from the
	 * ratio. A non-preserved axis scales with the bounds; for example, width 20 with segment
	 * bounds 200 wide and given bounds 300 wide becomes 30.
	 */
	private void checkFlexibleCornerSizesForBaseBounds(RectEx baseBounds, float nContentScale, SizeF cornerSize, SizeF preservedCornerSize) {
		// A factor of 1 leaves the preserved sizes as they are; otherwise only the preserved axes
		// are rescaled.
		if (nContentScale != 1) {
			if (m_preserveCornerWidth) {
				preservedCornerSize.width *= nContentScale;
			}

			if (m_preserveCornerHeight) {
				preservedCornerSize.height *= nContentScale;
			}
		}

		if (m_preserveCornerWidth) {
			if (m_preserveCornerAspectRatio && (m_preservedCornerSizeRatio != 0)) {
				cornerSize.width = preservedCornerSize.width;
				// Example: a preserved width of 20 and a ratio of 0.5 in bounds 30 wide cap the
				// width at 15 and set the height to 7.5.
				float nMaxWidth = baseBounds.width / 2;

				if (cornerSize.width > nMaxWidth) {
					cornerSize.width = nMaxWidth;
					cornerSize.height = nMaxWidth * m_preservedCornerSizeRatio;
					preservedCornerSize = cornerSize;
				}
			} else {
				cornerSize.width = Math.min(preservedCornerSize.width, baseBounds.width / 2);
			}
		} else {
			float nW = cornerSize.width;
			float nRatioX = 0;

			// Segment bounds of zero width give a factor of 0, which collapses the axis instead of
			// dividing by zero.
			if (segmentBounds().width != 0) {
				nRatioX = baseBounds.width / segmentBounds().width;
			}

			cornerSize.width = nW * nRatioX;
		}

		// Height is handled after width, so under a preserved ratio a height cap can override the
		// width chosen above.
		if (m_preserveCornerHeight) {
			if (m_preserveCornerAspectRatio && (m_preservedCornerSizeRatio != 0)) {
				cornerSize.height = preservedCornerSize.height;
				float nMaxHeight = baseBounds.height / 2;

				if (cornerSize.height > nMaxHeight) {
					cornerSize.height = nMaxHeight;
					cornerSize.width = nMaxHeight / m_preservedCornerSizeRatio;
				}
			} else {
				cornerSize.height = Math.min(preservedCornerSize.height, baseBounds.height / 2);
			}
		} else {
			float nH = cornerSize.height;
			float nRatioY = 0;

			if (segmentBounds().height != 0) {
				nRatioY = baseBounds.height / segmentBounds().height;
			}

			cornerSize.height = nH * nRatioY;
		}

		return;
	}

	/**
	 * Same computation for the fixed corner, using the fixed corner's own height-to-width ratio.
	 */
	private void checkFixedCornerSizesForBaseBounds(RectEx baseBounds, float nContentScale, SizeF cornerSize, SizeF preservedCornerSize) {
		if (nContentScale != 1) {
			if (m_preserveCornerWidth) {
				preservedCornerSize.width *= nContentScale;
			}

			if (m_preserveCornerHeight) {
				preservedCornerSize.height *= nContentScale;
			}
		}

		if (m_preserveCornerWidth) {
			if (m_preserveCornerAspectRatio && (m_fixedCornerSizeRatio != 0)) {
				cornerSize.width = preservedCornerSize.width;
				float nMaxWidth = baseBounds.width / 2;

				if (cornerSize.width > nMaxWidth) {
					cornerSize.width = nMaxWidth;
					cornerSize.height = nMaxWidth * m_fixedCornerSizeRatio;
					preservedCornerSize = cornerSize;
				}
			} else {
				cornerSize.width = Math.min(preservedCornerSize.width, baseBounds.width / 2);
			}
		} else {
			float nW = cornerSize.width;
			float nRatioX = 0;

			if (segmentBounds().width != 0) {
				nRatioX = baseBounds.width / segmentBounds().width;
			}

			cornerSize.width = nW * nRatioX;
		}

		if (m_preserveCornerHeight) {
			if (m_preserveCornerAspectRatio && (m_fixedCornerSizeRatio != 0)) {
				cornerSize.height = preservedCornerSize.height;
				float nMaxHeight = baseBounds.height / 2;

				if (cornerSize.height > nMaxHeight) {
					cornerSize.height = nMaxHeight;
					cornerSize.width = nMaxHeight / m_fixedCornerSizeRatio;
				}
			} else {
				cornerSize.height = Math.min(preservedCornerSize.height, baseBounds.height / 2);
			}
		} else {
			float nH = cornerSize.height;
			float nRatioY = 0;

			if (segmentBounds().height != 0) {
				nRatioY = baseBounds.height / segmentBounds().height;
			}

			cornerSize.height = nH * nRatioY;
		}

		return;
	}

	private PointF adjustHandlePoint(PointF ptHandlePoint, boolean bReportError) {
		// Works on a copy and clamps it into the top-left quarter of the segment bounds; for
		// example, bounds (10, 20, 200, 100) give the area (10, 20, 100, 50).
		ptHandlePoint = new PointF(ptHandlePoint.x,ptHandlePoint.y);

		RectEx bounds = segmentBounds();
		RectEx halfBounds = new RectEx(bounds.x,bounds.y,bounds.width/2,bounds.height/2);

		boolean bResult = DrUtMathUtility.adjustPoint(ptHandlePoint,halfBounds,5);

		if (!bResult && bReportError) {
			DrUtLogger.error(0, null);
		}

		return ptHandlePoint;
	}

	private SizeF cornerSizeFromHandlePoint(PointF ptHandlePoint) {
		RectEx bounds = segmentBounds();
		float initX = IOSUtil.CGRectGetMinX(bounds);
		float midX = IOSUtil.CGRectGetMidX(bounds);
		float initY = IOSUtil.CGRectGetMinY(bounds);
		float midY = IOSUtil.CGRectGetMidY(bounds);

		// The limits are the distance from the top-left of the bounds to its centre, and the
		// handle's offset from that top-left becomes the corner size.
		float nMaxW = midX - initX;
		float nMaxH = midY - initY;
		float nW = ptHandlePoint.x - initX;
		float nH = ptHandlePoint.y - initY;
		SizeF cornerSize = DrRectangleElement.size(leftTopCornerBounds());
		float newCornerW = cornerSize.width;
		float newCornerH = cornerSize.height;

		// Under a preserved ratio with one movable axis, the other axis scales in proportion to
		// the current corner; for example, a 20 by 10 corner dragged to a width of 40 becomes 40
		// by 20. A current axis of zero falls back to the stored ratio. If neither offset is
		// positive, the corner is removed.
		if (m_preserveCornerAspectRatio) {
			// CASE:aspect ratio is preserved

			if ((nW > 0) || (nH > 0)) {
				if (m_handleHorizontalMovability) {
					if (m_handleVerticalMovability) {
						newCornerW = nW;
						newCornerH = nH;
					} else {
						// only horizontal movement
						if (newCornerW == 0) {
							// 幅がゼロの時高さは幅と連動させる
							newCornerH = nW * m_preservedCornerSizeRatio;
						} else {
							newCornerH *= (nW / newCornerW);
						}

						newCornerW = nW;
					}
				} else {
					if (m_handleVerticalMovability) {
						// only vertical movement
						if (newCornerH == 0) {
							// 高さがゼロの時幅は高さと連動させる
							newCornerW = nH / m_preservedCornerSizeRatio;
						} else {
							newCornerW *= (nH / newCornerH);
						}

						newCornerH = nH;
					} else {
						DrUtLogger.error(0, null);
						newCornerW = 0;
						newCornerH = 0;
					}
				}
			} else {
				newCornerW = 0;
				newCornerH = 0;
			}
		} else {
			// CASE:aspect ratio is not preserved

			if (m_handleHorizontalMovability) {
				// Without ratio preservation each movable axis follows the handle, and a fixed
				// axis keeps the current corner size.
				newCornerW = nW;
			}

			if (m_handleVerticalMovability) {
				newCornerH = nH;
			}
		}

		// Negative sizes are clamped to 0 and oversized ones to half the side.
		float[] fTemp = DrUtMathUtility.tempFloatArray();

		fTemp[0] = newCornerW;
		if (!DrUtMathUtility.adjustFloatValue(fTemp,0,nMaxW,5)) {
			DrUtLogger.error(1, null);
		}
		newCornerW = fTemp[0];

		fTemp[0] = newCornerH;
		if (!DrUtMathUtility.adjustFloatValue(fTemp,0,nMaxH,5)) {
			DrUtLogger.error(2, null);
		}
		newCornerH = fTemp[0];

		return IOSUtil.CGSizeMake(newCornerW,newCornerH);
	}

	private static java.util.ArrayList<DrSgSegment> createSegmentsWithBaseBounds(RectEx baseBounds,
			DrRectangleCornerType leftTopCornerType, DrRectangleCornerType rightTopCornerType,
			DrRectangleCornerType leftBottomCornerType, DrRectangleCornerType rightBottomCornerType,
			int flexibleCornerPosition, SizeF cornerSize, SizeF fixedCornerSize, IModel familyModel) {

		// Every corner starts with the flexible size, and the branches below switch each corner
		// not in the mask to the fixed size. For example, bounds (0, 0, 200, 100), mask LEFT_TOP,
		// flexible 20 by 10 and fixed 5 by 5 give a top side from x 20 to 195 and a left side from
		// y 95 up to 10.
		float cornerW_LT = cornerSize.width;
		float cornerH_LT = cornerSize.height;
		float cornerW_RT = cornerSize.width;
		float cornerH_RT = cornerSize.height;
		float cornerW_LB = cornerSize.width;
		float cornerH_LB = cornerSize.height;
		float cornerW_RB = cornerSize.width;
		float cornerH_RB = cornerSize.height;
		float fixedCornerW_LT = fixedCornerSize.width;
		float fixedCornerH_LT = fixedCornerSize.height;
		float fixedCornerW_RT = fixedCornerSize.width;
		float fixedCornerH_RT = fixedCornerSize.height;
		float fixedCornerW_LB = fixedCornerSize.width;
		float fixedCornerH_LB = fixedCornerSize.height;
		float fixedCornerW_RB = fixedCornerSize.width;
		float fixedCornerH_RB = fixedCornerSize.height;

		final float initX = IOSUtil.CGRectGetMinX(baseBounds);
		final float endX = IOSUtil.CGRectGetMaxX(baseBounds);
		final float initY = IOSUtil.CGRectGetMinY(baseBounds);
		final float endY = IOSUtil.CGRectGetMaxY(baseBounds);

		float leftTopStartX, rightTopEndX, leftBottomStartX, rightBottomEndX,
		leftTopStartY, rightTopStartY, leftBottomEndY, rightBottomEndY;

		if ((flexibleCornerPosition & DrRectangleCornerPosition_LEFT_TOP) != 0) {
			leftTopStartX = initX + cornerW_LT;
			leftTopStartY = initY + cornerH_LT;
		} else {
			cornerW_LT = fixedCornerW_LT;
			cornerH_LT = fixedCornerH_LT;
			leftTopStartX = initX + fixedCornerW_LT;
			leftTopStartY = initY + fixedCornerH_LT;
		}

		if ((flexibleCornerPosition & DrRectangleCornerPosition_RIGHT_TOP) != 0) {
			rightTopEndX = endX - cornerW_RT;
			rightTopStartY = initY + cornerH_RT;
		} else {
			cornerW_RT = fixedCornerW_RT;
			cornerH_RT = fixedCornerH_RT;
			rightTopEndX = endX - fixedCornerW_RT;
			rightTopStartY = initY + fixedCornerH_RT;
		}

		if ((flexibleCornerPosition & DrRectangleCornerPosition_LEFT_BOTTOM) != 0) {
			leftBottomStartX = initX + cornerW_LB;
			leftBottomEndY = endY - cornerH_LB;
		} else {
			cornerW_LB = fixedCornerW_LB;
			cornerH_LB = fixedCornerH_LB;
			leftBottomStartX = initX + fixedCornerW_LB;
			leftBottomEndY = endY - fixedCornerH_LB;
		}

		if ((flexibleCornerPosition & DrRectangleCornerPosition_RIGHT_BOTTOM) != 0) {
			rightBottomEndX = endX - cornerW_RB;
			rightBottomEndY = endY - cornerH_RB;
		} else {
			cornerW_RB = fixedCornerW_RB;
			cornerH_RB = fixedCornerH_RB;
			rightBottomEndX = endX - fixedCornerW_RB;
			rightBottomEndY = endY - fixedCornerH_RB;
		}

		// Sides are added in the order top, right, bottom, left; each side line runs from the end
		// of one corner to the start of the next and is followed by the next corner, so the
		// top-left corner comes last and ends at the top side's start.
		java.util.ArrayList<DrSgSegment> segments = new java.util.ArrayList<DrSgSegment>();

		// upper side
		{
			PointF pt1, pt2;

			DrSgSegment segment = DrSgSegment.newSegmentWithFamily(familyModel);
			pt1 = IOSUtil.CGPointMake(leftTopStartX, initY);
			pt2 = IOSUtil.CGPointMake(rightTopEndX, initY);
			segment.setLine(pt1, pt2);
			segments.add(segment);

			// Each corner rect spans from the side's end to the outer edge of the bounds; corner
			// segments are given end points only and follow on from the segment added before them.
			java.util.ArrayList<DrSgSegment> segmentList = DrRectangleElement.createCornerSegmentsWithCornerType(rightTopCornerType,
					DrRectangleCornerPosition_RIGHT_TOP,
					new RectEx(rightTopEndX, initY, cornerW_RT, cornerH_RT), familyModel);
			segments.addAll(segmentList);
		}

		// right side
		{
			PointF pt1, pt2;

			DrSgSegment segment = DrSgSegment.newSegmentWithFamily(familyModel);
			pt1 = IOSUtil.CGPointMake(endX, rightTopStartY);
			pt2 = IOSUtil.CGPointMake(endX, rightBottomEndY);
			segment.setLine(pt1, pt2);
			segments.add(segment);

			java.util.ArrayList<DrSgSegment> segmentList = DrRectangleElement.createCornerSegmentsWithCornerType(rightBottomCornerType,
					DrRectangleCornerPosition_RIGHT_BOTTOM,
					new RectEx(rightBottomEndX, rightBottomEndY, cornerW_RB, cornerH_RB), familyModel);
			segments.addAll(segmentList);
		}

		// lower side
		{
			PointF pt1, pt2;

			DrSgSegment segment = DrSgSegment.newSegmentWithFamily(familyModel);
			pt1 = IOSUtil.CGPointMake(rightBottomEndX, endY);
			pt2 = IOSUtil.CGPointMake(leftBottomStartX, endY);
			segment.setLine(pt1, pt2);
			segments.add(segment);

			java.util.ArrayList<DrSgSegment> segmentList = DrRectangleElement.createCornerSegmentsWithCornerType(leftBottomCornerType,
					DrRectangleCornerPosition_LEFT_BOTTOM,
					new RectEx(initX, leftBottomEndY, cornerW_LB, cornerH_LB), familyModel);
			segments.addAll(segmentList);
		}

		// left side
		{
			PointF pt1, pt2;

			DrSgSegment segment = DrSgSegment.newSegmentWithFamily(familyModel);
			pt1 = IOSUtil.CGPointMake(initX, leftBottomEndY);
			pt2 = IOSUtil.CGPointMake(initX, leftTopStartY);
			segment.setLine(pt1, pt2);
			segments.add(segment);

			java.util.ArrayList<DrSgSegment> segmentList = DrRectangleElement.createCornerSegmentsWithCornerType(leftTopCornerType,
					DrRectangleCornerPosition_LEFT_TOP,
					new RectEx(initX, initY, cornerW_LT, cornerH_LT), familyModel);
			segments.addAll(segmentList);
		}

		return segments;
	}

	private static Path createPathWithBaseBounds(RectEx baseBounds,
			DrRectangleCornerType leftTopCornerType, DrRectangleCornerType rightTopCornerType,
			DrRectangleCornerType leftBottomCornerType, DrRectangleCornerType rightBottomCornerType,
			int flexibleCornerPosition, SizeF cornerSize, SizeF fixedCornerSize) {

		// Builds an outline without touching any element: temporary segments without a model are
		// appended to a fresh path and then destroyed, with the current point set to NaN before
		// the first one.
		java.util.ArrayList<DrSgSegment> segments = createSegmentsWithBaseBounds(baseBounds,
				leftTopCornerType, rightTopCornerType,
				leftBottomCornerType, rightBottomCornerType,
				flexibleCornerPosition, cornerSize, fixedCornerSize, null);

		Path path = Path.create();
		PointF currentPoint = new PointF(Float.NaN,Float.NaN);

		for (DrSgSegment segment : segments) {
			segment.addToPath(path,currentPoint);
			segment.destroy();
		}

		return path;
	}

	private static java.util.ArrayList<DrSgSegment> createCornerSegmentsWithCornerType(DrRectangleCornerType cornerType,
			int cornerPosition, RectEx bounds, IModel familyModel) {

		// An unknown position or type is logged and yields an empty list rather than the usual one
		// or two segments.
		java.util.ArrayList<DrSgSegment> segments = new java.util.ArrayList<DrSgSegment>();

		final float initX = IOSUtil.CGRectGetMinX(bounds);
		final float endX = IOSUtil.CGRectGetMaxX(bounds);
		final float initY = IOSUtil.CGRectGetMinY(bounds);
		final float endY = IOSUtil.CGRectGetMaxY(bounds);

		switch (cornerType) {
			case CONVEX_SQUARE: {
			PointF endPoint1, endPoint2;

				// A CONVEX_SQUARE corner goes out to the rect's outer corner and then to the next
				// side's start; at the top-left, for example, that is (initX, initY) then (endX,
				// initY).
				switch (cornerPosition) {
					case DrRectangleCornerPosition_LEFT_TOP:
						endPoint1 = IOSUtil.CGPointMake(initX, initY);
						endPoint2 = IOSUtil.CGPointMake(endX, initY);
						break;
					case DrRectangleCornerPosition_RIGHT_TOP:
						endPoint1 = IOSUtil.CGPointMake(endX, initY);
						endPoint2 = IOSUtil.CGPointMake(endX, endY);
						break;
					case DrRectangleCornerPosition_LEFT_BOTTOM:
						endPoint1 = IOSUtil.CGPointMake(initX, endY);
						endPoint2 = IOSUtil.CGPointMake(initX, initY);
						break;
					case DrRectangleCornerPosition_RIGHT_BOTTOM:
						endPoint1 = IOSUtil.CGPointMake(endX, endY);
						endPoint2 = IOSUtil.CGPointMake(initX, endY);
						break;
					default:
						DrUtLogger.error(0, null);
						return segments;
				}

				DrSgSegment segment1 = DrSgSegment.newSegmentWithFamily(familyModel);
				DrSgSegment segment2 = DrSgSegment.newSegmentWithFamily(familyModel);

				segment1.setLine(endPoint1);
				segment2.setLine(endPoint2);

				segments.add(segment1);
				segments.add(segment2);
				break;
			}
			case CONCAVE_SQUARE: {
				// CASE:concave square corner

				PointF endPoint1, endPoint2;

				// A CONCAVE_SQUARE corner goes instead through the rect's inner corner, leaving a
				// rectangular notch; at the top-left, for example, that is (endX, endY) then
				// (endX, initY).
				switch (cornerPosition) {
					case DrRectangleCornerPosition_LEFT_TOP:
						endPoint1 = IOSUtil.CGPointMake(endX, endY);
						endPoint2 = IOSUtil.CGPointMake(endX, initY);
						break;
					case DrRectangleCornerPosition_RIGHT_TOP:
						endPoint1 = IOSUtil.CGPointMake(initX, endY);
						endPoint2 = IOSUtil.CGPointMake(endX, endY);
						break;
					case DrRectangleCornerPosition_LEFT_BOTTOM:
						endPoint1 = IOSUtil.CGPointMake(endX, initY);
						endPoint2 = IOSUtil.CGPointMake(initX, initY);
						break;
					case DrRectangleCornerPosition_RIGHT_BOTTOM:
						endPoint1 = IOSUtil.CGPointMake(initX, initY);
						endPoint2 = IOSUtil.CGPointMake(initX, endY);
						break;
					default:
						DrUtLogger.error(1, null);
						return segments;
				}

				DrSgSegment segment1 = DrSgSegment.newSegmentWithFamily(familyModel);
				DrSgSegment segment2 = DrSgSegment.newSegmentWithFamily(familyModel);

				segment1.setLine(endPoint1);
				segment2.setLine(endPoint2);

				segments.add(segment1);
				segments.add(segment2);
				break;
			}
			case CONVEX_ROUND: {
				DrSgSegment segment;

				switch (cornerPosition) {
					case DrRectangleCornerPosition_LEFT_TOP: {
						segment = DrSgSegment.newSegmentWithFamily(familyModel);

						// A rect of zero width or height cannot hold an arc, so a line to the same
						// end point is used and the corner still takes one segment.
						if (initX == endX || initY == endY) {
							segment.setLine(IOSUtil.CGPointMake(endX, initY));
						} else {
							// The convex arc is centred at the inner corner, with the rect's width
							// and height as radii, and sweeps a quarter turn with the last flag
							// true; the concave arcs below are centred at the outer corner and
							// sweep the other way with the flag false.
							segment.setEllipseArcInDegrees(IOSUtil.CGPointMake(endX, endY),
									endX - initX, endY - initY, 180, 270, true);
						}

						break;
					}
					case DrRectangleCornerPosition_RIGHT_TOP: {
						segment = DrSgSegment.newSegmentWithFamily(familyModel);

						if (initX == endX || initY == endY) {
							segment.setLine(IOSUtil.CGPointMake(endX, endY));
						} else {
							segment.setEllipseArcInDegrees(IOSUtil.CGPointMake(initX, endY),
									endX - initX, endY - initY, 270, 360, true);
						}

						break;
					}
					case DrRectangleCornerPosition_LEFT_BOTTOM: {
						segment = DrSgSegment.newSegmentWithFamily(familyModel);

						if (initX == endX || initY == endY) {
							segment.setLine(IOSUtil.CGPointMake(initX, initY));
						} else {
							segment.setEllipseArcInDegrees(IOSUtil.CGPointMake(endX, initY),
									endX - initX, endY - initY, 90, 180, true);
						}

						break;
					}
					case DrRectangleCornerPosition_RIGHT_BOTTOM: {
						segment = DrSgSegment.newSegmentWithFamily(familyModel);

						if (initX == endX || initY == endY) {
							segment.setLine(IOSUtil.CGPointMake(initX, endY));
						} else {
							segment.setEllipseArcInDegrees(IOSUtil.CGPointMake(initX, initY),
									endX - initX, endY - initY, 0, 90, true);
						}

						break;
					}
					default:
						DrUtLogger.error(2, null);
						return segments;
				}

				segments.add(segment);
				break;
			}
			case CONCAVE_ROUND: {
				DrSgSegment segment;

				switch (cornerPosition) {
					case DrRectangleCornerPosition_LEFT_TOP: {
						segment = DrSgSegment.newSegmentWithFamily(familyModel);

						if (initX == endX || initY == endY) {
							segment.setLine(IOSUtil.CGPointMake(endX, initY));
						} else {
							segment.setEllipseArcInDegrees(IOSUtil.CGPointMake(initX, initY),
									endX - initX, endY - initY, 90, 0, false);
						}

						break;
					}
					case DrRectangleCornerPosition_RIGHT_TOP: {
						segment = DrSgSegment.newSegmentWithFamily(familyModel);

						if (initX == endX || initY == endY) {
							segment.setLine(IOSUtil.CGPointMake(endX, endY));
						} else {
							segment.setEllipseArcInDegrees(IOSUtil.CGPointMake(endX, initY),
									endX - initX, endY - initY, 180, 90, false);
						}

						break;
					}
					case DrRectangleCornerPosition_LEFT_BOTTOM: {
						segment = DrSgSegment.newSegmentWithFamily(familyModel);

						if (initX == endX || initY == endY) {
							segment.setLine(IOSUtil.CGPointMake(initX, initY));
						} else {
							segment.setEllipseArcInDegrees(IOSUtil.CGPointMake(initX, endY),
									endX - initX, endY - initY, 360, 270, false);
						}

						break;
					}
					case DrRectangleCornerPosition_RIGHT_BOTTOM: {
						segment = DrSgSegment.newSegmentWithFamily(familyModel);

						if (initX == endX || initY == endY) {
							segment.setLine(IOSUtil.CGPointMake(initX, endY));
						} else {
							segment.setEllipseArcInDegrees(IOSUtil.CGPointMake(endX, endY),
									endX - initX, endY - initY, 270, 180, false);
						}

						break;
					}
					default:
						DrUtLogger.error(3, null);
						return segments;
				}

				segments.add(segment);
				break;
			}
			case SLANT: {
				PointF endPoint;

				// A SLANT corner is a single straight line across the rect to the next side's
				// start.
				switch (cornerPosition) {
					case DrRectangleCornerPosition_LEFT_TOP:
						endPoint = IOSUtil.CGPointMake(endX, initY);
						break;
					case DrRectangleCornerPosition_RIGHT_TOP:
						endPoint = IOSUtil.CGPointMake(endX, endY);
						break;
					case DrRectangleCornerPosition_LEFT_BOTTOM:
						endPoint = IOSUtil.CGPointMake(initX, initY);
						break;
					case DrRectangleCornerPosition_RIGHT_BOTTOM:
						endPoint = IOSUtil.CGPointMake(initX, endY);
						break;
					default:
						DrUtLogger.error(4, null);
						return segments;
				}

				DrSgSegment segment = DrSgSegment.newSegmentWithFamily(familyModel);

				segment.setLine(endPoint);

				segments.add(segment);
				break;
			}
			default: {
				DrUtLogger.error(5, null);
				break;
			}
		}

		return segments;
	}

	/**
	 * Ratios are fractions of half the base size, so 1 reaches the midpoint; for example, a base
	 * of 200 by 100 with (0.25, 1) gives 25 by 50. A negative ratio on an axis yields -1, the
	 * no-size sentinel.
	 */
	private static SizeF cornerSizeFromCornerSizeRatio(SizeF cornerSizeRatio, SizeF baseSize) {
		float w, h;

		if (cornerSizeRatio.width >= 0) {
			w = baseSize.width / 2 * cornerSizeRatio.width;
		} else {
			w = -1;
		}

		if (cornerSizeRatio.height >= 0) {
			h = baseSize.height / 2 * cornerSizeRatio.height;
		} else {
			h = -1;
		}

		return IOSUtil.CGSizeMake(w, h);
	}

	/**
	 * Inverse of cornerSizeFromCornerSizeRatio, clamped into 0..1, with 0 for a zero base axis;
	 * for example, a 25 by 50 corner on 200 by 100 gives (0.25, 1).
	 */
	private static SizeF cornerSizeRatioFromCornerSize(SizeF cornerSize, SizeF baseSize) {
		SizeF ratio;
		float w, h;

		if (baseSize.width != 0) {
			w = cornerSize.width / (baseSize.width / 2);
		} else {
			w = 0;
		}

		if (baseSize.height != 0) {
			h = cornerSize.height / (baseSize.height / 2);
		} else {
			h = 0;
		}

		float[] fTemp = DrUtMathUtility.tempFloatArray();

		fTemp[0] = w;
		if (!DrUtMathUtility.adjustFloatValue(fTemp,0,1,5)) {
			DrUtLogger.error(0, null);
		}
		w = fTemp[0];

		fTemp[0] = h;
		if (!DrUtMathUtility.adjustFloatValue(fTemp,0,1,5)) {
			DrUtLogger.error(1, null);
		}
		h = fTemp[0];

		ratio = IOSUtil.CGSizeMake(w,h);

		return ratio;
	}

	private static void saveCornerTypesToModel(IModel model, DrRectangleCornerType cornerTypeLT, DrRectangleCornerType cornerTypeRT,
			DrRectangleCornerType cornerTypeLB, DrRectangleCornerType cornerTypeRB) {

		// Each save helper removes the property when the value equals the load default
		// (CONVEX_SQUARE, NONE, true, a negative size or a zero ratio) and writes it otherwise, so
		// the model holds only non-default settings and initWithTranslate_ restores the rest from
		// its defaults.
		if (model != null) {
			if (cornerTypeLT != DrRectangleCornerType.CONVEX_SQUARE) {
				DrAcModel.setIntPropertyForName(MODEL_PROPERTY_LEFT_TOP_CORNER_TYPE, cornerTypeLT, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_LEFT_TOP_CORNER_TYPE, model);
			}

			if (cornerTypeRT != DrRectangleCornerType.CONVEX_SQUARE) {
				DrAcModel.setIntPropertyForName(MODEL_PROPERTY_RIGHT_TOP_CORNER_TYPE, cornerTypeRT, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_RIGHT_TOP_CORNER_TYPE, model);
			}

			if (cornerTypeLB != DrRectangleCornerType.CONVEX_SQUARE) {
				DrAcModel.setIntPropertyForName(MODEL_PROPERTY_LEFT_BOTTOM_CORNER_TYPE, cornerTypeLB, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_LEFT_BOTTOM_CORNER_TYPE, model);
			}

			if (cornerTypeRB != DrRectangleCornerType.CONVEX_SQUARE) {
				DrAcModel.setIntPropertyForName(MODEL_PROPERTY_RIGHT_BOTTOM_CORNER_TYPE, cornerTypeRB, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_RIGHT_BOTTOM_CORNER_TYPE, model);
			}
		}

		return;
	}

	private static void saveFlexibleCornerPositionToModel(IModel model, int cornerPosition) {
		if (model != null) {
			if (cornerPosition != DrRectangleCornerPosition_NONE) {
				DrAcModel.setIntPropertyForName(MODEL_PROPERTY_FLEXIBLE_CORNER_POSITION, cornerPosition, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_FLEXIBLE_CORNER_POSITION, model);
			}
		}

		return;
	}

	private static void savePreserveCornerAspectRatioToModel(IModel model, boolean bPreserveCornerAspectRatio) {
		if (model != null) {
			if (!bPreserveCornerAspectRatio) {
				DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_PRESERVE_CORNER_ASPECT_RATIO, false, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_PRESERVE_CORNER_ASPECT_RATIO, model);
			}
		}

		return;
	}

	private static void saveExtraHandleHorizontalMovabilityToModel(IModel model, boolean bHandleHorizontalMovability) {
		if (model != null) {
			if (!bHandleHorizontalMovability) {
				DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_EXTRA_HANDLE_HORIZONTAL_MOVABILITY, false, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_EXTRA_HANDLE_HORIZONTAL_MOVABILITY, model);
			}
		}

		return;
	}

	private static void saveExtraHandleVerticalMovabilityToModel(IModel model, boolean bHandleVerticalMovability) {
		if (model != null) {
			if (!bHandleVerticalMovability) {
				DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_EXTRA_HANDLE_VERTICAL_MOVABILITY, false, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_EXTRA_HANDLE_VERTICAL_MOVABILITY, model);
			}
		}

		return;
	}

	private static void savePreservedFlexibleCornerWidthToModel(IModel model, float nPreservedFlexibleCornerWidth) {
		if (model != null) {
			if (nPreservedFlexibleCornerWidth >= 0) {
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PRESERVED_FLEXIBLE_CORNER_WIDTH, nPreservedFlexibleCornerWidth, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_PRESERVED_FLEXIBLE_CORNER_WIDTH, model);
			}
		}

		return;
	}

	private static void savePreservedFlexibleCornerHeightToModel(IModel model, float nPreservedFlexibleCornerHeight) {
		if (model != null) {
			if (nPreservedFlexibleCornerHeight >= 0) {
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PRESERVED_FLEXIBLE_CORNER_HEIGHT, nPreservedFlexibleCornerHeight, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_PRESERVED_FLEXIBLE_CORNER_HEIGHT, model);
			}
		}

		return;
	}

	private static void savePreservedFixedCornerWidthToModel(IModel model, float nPreservedFixedCornerWidth) {
		if (model != null) {
			if (nPreservedFixedCornerWidth >= 0) {
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PRESERVED_FIXED_CORNER_WIDTH, nPreservedFixedCornerWidth, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_PRESERVED_FIXED_CORNER_WIDTH, model);
			}
		}

		return;
	}

	private static void savePreservedFixedCornerHeightToModel(IModel model, float nPreservedFixedCornerHeight) {
		if (model != null) {
			if (nPreservedFixedCornerHeight >= 0) {
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PRESERVED_FIXED_CORNER_HEIGHT, nPreservedFixedCornerHeight, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_PRESERVED_FIXED_CORNER_HEIGHT, model);
			}
		}

		return;
	}

	private static void savePreservedCornerSizeRatioToModel(IModel model, float nPreservedCornerSizeRatio) {
		if (model != null) {
			if (nPreservedCornerSizeRatio != 0) {
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PRESERVED_CORNER_SIZE_RATIO, nPreservedCornerSizeRatio, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_PRESERVED_CORNER_SIZE_RATIO, model);
			}
		}

		return;
	}

	private static HashMap<String,Number> variationFromCornerSizeRatio(SizeF cornerSizeRatio, SizeF preservedCornerSize, float nContentScale) {
		// Keys are added only for usable values: ratios within 0..1, non-negative preserved sizes
		// and a content scale other than 1. The readers below treat a missing key as -1 for ratios
		// and sizes and as 1 for the scale.
		HashMap<String,Number> variation = new HashMap<String,Number>();

		if ((cornerSizeRatio.width >= 0) && (cornerSizeRatio.width <= 1)) {
			variation.put(VARIATION_KEY_CORNER_WIDTH_RATIO,cornerSizeRatio.width);
		}

		if ((cornerSizeRatio.height >= 0) && (cornerSizeRatio.height <= 1)) {
			variation.put(VARIATION_KEY_CORNER_HEIGHT_RATIO,cornerSizeRatio.height);
		}

		if (preservedCornerSize.width >= 0) {
			variation.put(VARIATION_KEY_PRESERVED_CORNER_WIDTH, preservedCornerSize.width);
		}

		if (preservedCornerSize.height >= 0) {
			variation.put(VARIATION_KEY_PRESERVED_CORNER_HEIGHT, preservedCornerSize.height);
		}

		if (nContentScale != 1) {
			variation.put(VARIATION_KEY_CONTENT_SCALE, nContentScale);
		}

		return variation;
	}

	private static SizeF cornerSizeRatioFromVariation(Map<String,Number> variation) {
		float nWidthRatio = -1;
		// A present ratio is clamped into 0..1; a missing one stays -1, which the callers reject.
		Number number = variation.get(VARIATION_KEY_CORNER_WIDTH_RATIO);
		float[] fTemp = DrUtMathUtility.tempFloatArray();

		if (number != null) {
			nWidthRatio = number.floatValue();

			fTemp[0] = nWidthRatio;

			if(!DrUtMathUtility.adjustFloatValue(fTemp,0,1,-1)){
				DrUtLogger.error(0, null);
			}

			nWidthRatio = fTemp[0];
		}

		float nHeightRatio = -1;
		number = variation.get(VARIATION_KEY_CORNER_HEIGHT_RATIO);

		if (number != null) {
			nHeightRatio = number.floatValue();

			fTemp[0] = nHeightRatio;

			if(!DrUtMathUtility.adjustFloatValue(fTemp,0,1,-1)){
				DrUtLogger.error(1, null);
			}

			nHeightRatio = fTemp[0];
		}

		return IOSUtil.CGSizeMake(nWidthRatio, nHeightRatio);
	}

	private static SizeF preservedCornerSizeFromVariation(Map<String,Number> variation) {
		float w = -1;
		Number v = variation.get(VARIATION_KEY_PRESERVED_CORNER_WIDTH);

		// A negative stored size is logged but still returned as it is.
		if (v != null) {
			w = v.floatValue();

			if (w < 0) {
				DrUtLogger.error(0, null);
			}
		}

		float h = -1;
		v = variation.get(VARIATION_KEY_PRESERVED_CORNER_HEIGHT);

		if (v != null) {
			h = v.floatValue();

			if (h < 0) {
				DrUtLogger.error(1, null);
			}
		}

		return IOSUtil.CGSizeMake(w, h);
	}

	private static float contentScaleFromVariation(Map<String,Number> variation) {
		float scale = 1;
		Number v = variation.get(VARIATION_KEY_CONTENT_SCALE);

		if (v != null) {
			scale = v.floatValue();

			// A scale of 0 is replaced by 1 because callers divide by it.
			if (scale == 0) {
				DrUtLogger.error(0, null);
				scale = 1;
			}
		}

		return scale;
	}

	private static PointF origin(RectEx r) {
		return new PointF(r.x,r.y);
	}

	/**
	 * Both helpers return new objects, so callers may modify the results freely.
	 */
	private static SizeF size(RectEx r) {
		return new SizeF(r.width,r.height);
	}

	//================================================================================
	// Property
	//================================================================================

	/** 左上の角を構成する線分の性質を示す定数*/
	private DrRectangleCornerType m_leftTopCornerType;
	/** 右上の角を構成する線分の性質を示す定数*/
	private DrRectangleCornerType m_rightTopCornerType;
	/** 左下の角を構成する線分の性質を示す定数*/
	private DrRectangleCornerType m_leftBottomCornerType;
	/** 右下の角を構成する線分の性質を示す定数*/
	private DrRectangleCornerType m_rightBottomCornerType;
	/** セグメント角丸め要素の「任意に移動可能な角の位置」を示す定数*/
	private int m_flexibleCornerPosition;
	/** セグメント角丸め要素の「保持されている角丸め部のサイズ」*/
	private final SizeF m_preservedFlexibleCornerSize = new SizeF();
	/** セグメント角丸め要素の「保持されている固定角のサイズ」*/
	private final SizeF m_preservedFixedCornerSize = new SizeF();
	/** セグメント角丸め要素の「角丸め部の幅のサイズが保持されていること」*/
	private boolean m_preserveCornerWidth;
	/** セグメント角丸め要素の「角丸め部の高さのサイズが保持されていること」*/
	private boolean m_preserveCornerHeight;
	/** セグメント角丸め要素の「角の縦横比が保持されていること」*/
	private boolean m_preserveCornerAspectRatio;
	/** セグメント角丸め要素の「追加ハンドルに対する水平方向の移動可能性」*/
	private boolean m_handleHorizontalMovability;
	/** セグメント角丸め要素の「追加ハンドルに対する垂直方向の移動可能性」*/
	private boolean m_handleVerticalMovability;
	/** セグメント角丸め要素の「保持されている角丸め部の縦横比率」*/
	private float m_preservedCornerSizeRatio;
	/** セグメント角丸め要素の「固定角の縦横比率」*/
	private float m_fixedCornerSizeRatio;

	//================================================================================
	// Variable
	//================================================================================

	//--------------------------------------------------------------------------------
	// Constant
	//--------------------------------------------------------------------------------

	/** 角の位置を示すビットフラグ */
	static final int DrRectangleCornerPosition_NONE = 0;
	/**
	 * The single-corner bits are LEFT_TOP 1, RIGHT_TOP 2, LEFT_BOTTOM 4 and RIGHT_BOTTOM 8, and
	 * every other value is their bitwise OR; for example, UPPER_SIDE 3 is LEFT_TOP | RIGHT_TOP,
	 * LEFT_SLANT 6 is RIGHT_TOP | LEFT_BOTTOM, and ALL 15 is all four.
	 */
	static final int DrRectangleCornerPosition_LEFT_TOP = 1;
	static final int DrRectangleCornerPosition_RIGHT_TOP = 2;
	static final int DrRectangleCornerPosition_UPPER_SIDE = 3;
	static final int DrRectangleCornerPosition_LEFT_BOTTOM = 4;
	static final int DrRectangleCornerPosition_LEFT_SIDE = 5;
	static final int DrRectangleCornerPosition_LEFT_SLANT = 6;
	static final int DrRectangleCornerPosition_OTHER_THAN_RIGHT_BOTTOM = 7;
	static final int DrRectangleCornerPosition_RIGHT_BOTTOM = 8;
	static final int DrRectangleCornerPosition_RIGHT_SLANT = 9;
	static final int DrRectangleCornerPosition_RIGHT_SIDE = 10;
	static final int DrRectangleCornerPosition_OTHER_THAN_LEFT_BOTTOM = 11;
	static final int DrRectangleCornerPosition_LOWER_SIDE = 12;
	static final int DrRectangleCornerPosition_OTHER_THAN_RIGHT_TOP = 13;
	static final int DrRectangleCornerPosition_OTHER_THAN_LEFT_TOP = 14;
	static final int DrRectangleCornerPosition_ALL = 15;

	/** 左上の角の種類を示すタグ名 */
	private static final String MODEL_PROPERTY_LEFT_TOP_CORNER_TYPE = "0";
	/** 右上の角の種類を示すタグ名 */
	private static final String MODEL_PROPERTY_RIGHT_TOP_CORNER_TYPE = "1";
	/** 左下の角の種類を示すタグ名 */
	private static final String MODEL_PROPERTY_LEFT_BOTTOM_CORNER_TYPE = "2";
	/** 右下の角の種類を示すタグ名 */
	private static final String MODEL_PROPERTY_RIGHT_BOTTOM_CORNER_TYPE = "3";
	/** タグ名より、位置が任意可動である角丸めとその角を示します。*/
	private static final String MODEL_PROPERTY_FLEXIBLE_CORNER_POSITION = "f";
	/** タグ名より、「角丸めの縦横が保持されていること」を認識します。*/
	private static final String MODEL_PROPERTY_PRESERVE_CORNER_ASPECT_RATIO = "a";
	/** タグ名より、追加ハンドルの水平方向の移動が可能であることを認識します。*/
	private static final String MODEL_PROPERTY_EXTRA_HANDLE_HORIZONTAL_MOVABILITY = "z";
	/** タグ名より、追加ハンドルの垂直方向の移動が可能であることを認識します。*/
	private static final String MODEL_PROPERTY_EXTRA_HANDLE_VERTICAL_MOVABILITY = "c";
	/** タグ名より、「保持されている角丸め部の幅の値」を示します。*/
	private static final String MODEL_PROPERTY_PRESERVED_FLEXIBLE_CORNER_WIDTH = "w";
	/** タグ名より、「保持されている角丸め部の高さの値」を示します。*/
	private static final String MODEL_PROPERTY_PRESERVED_FLEXIBLE_CORNER_HEIGHT = "h";
	/** タグ名より、「保持されている固定角の幅の値」を示します。*/
	private static final String MODEL_PROPERTY_PRESERVED_FIXED_CORNER_WIDTH = "d";
	/** タグ名より、「保持されている固定角の高さの値」を示します。*/
	private static final String MODEL_PROPERTY_PRESERVED_FIXED_CORNER_HEIGHT = "g";
	/** タグ名より、「保持されている角丸め部の縦横比率」を示します。*/
	private static final String MODEL_PROPERTY_PRESERVED_CORNER_SIZE_RATIO = "r";

	/** 角に対する横方向の比率 */
	private static final String VARIATION_KEY_CORNER_WIDTH_RATIO = "i";
	/** 角に対する縦方向の比率 */
	private static final String VARIATION_KEY_CORNER_HEIGHT_RATIO = "e";
	/** 保持されている角の幅 */
	private static final String VARIATION_KEY_PRESERVED_CORNER_WIDTH = "w";
	/** 保持されている角の高さ */
	private static final String VARIATION_KEY_PRESERVED_CORNER_HEIGHT = "h";
	/**コンテントスケール */
	private static final String VARIATION_KEY_CONTENT_SCALE = "c";
}
