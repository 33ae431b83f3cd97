/*
 * Keeps the geometry of a rectangle-based drawing element in step with its backing model: a
 * rectangle, the translation and scale built up on top of it, horizontal and vertical flip flags,
 * the four rotated corners, and their axis-aligned bounds. Edits arrive through setRect,
 * applyVariationWithTranslate and editWithContext_, which toggle flips with applyReverse and move
 * or resize with applyTranslate; applyTranslate then calls updateRect, which saves the rectangle
 * and recomputes corners, bounds and minimum scales. The static preEditWithContext records an
 * edit's variation as pre-edit properties on a bare model, and initWithEditContext_ later folds
 * those into the rectangle and clears them. Every save helper removes a property from the model
 * when it holds its neutral value (0 for position, size and translation, 1 for scale, false for
 * flips). A highlight frame is drawn on the highlight context's layer, and its object id is kept
 * so later repaints and removals act on the same frame.
 */
package com.zenvitec.un.draw2.module.element;

import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;

//-----------------------------------------------------------------------------

public class DrRectBaseElement extends DrElement
{
	//-------------------------------------------------------------------------
	// fields
	//-------------------------------------------------------------------------
	
	private RectEx	m_rect;
	/**
	 * Running translation added by applyTranslate and initWithEditContext_ and mirrored to the
	 * model; apart from the reset in initWithEditContext_, it changes only while
	 * context().editWithVariationAlways() is true.
	 */
	private	float	m_translateX;
	private	float	m_translateY;
	/**
	 * Running scale factors, multiplied rather than added; 1 is neutral, so two edits scaling
	 * width by 2 and then 0.5 leave m_scaleWidth at 1.
	 */
	private	float	m_scaleWidth;
	private	float	m_scaleHeight;
	/**
	 * Flip flags; updateBounds swaps corner values according to them, and applyReverse toggles
	 * them instead of setting them.
	 */
	private	boolean	m_isReversingX;
	private	boolean	m_isReversingY;

	/**
	 * Corners filled by updateBounds from m_rect and the angle and then swapped for flips; the
	 * getters return these objects themselves, so a caller holding one sees later updates.
	 */
	private final PointF	m_leftTop;
	private final PointF	m_rightTop;
	private final PointF	m_leftBottom;
	private final PointF	m_rightBottom;
	/**
	 * Axis-aligned box around the rotated corners, or a copy of m_rect when the angle is zero;
	 * bounds_ returns this object.
	 */
	private final RectEx	m_bounds;
	
	/**
	 * Minimum scales per axis taken from the subclass hooks, with width and height exchanged when
	 * updateMinScale finds the angle in the axis-switching zone.
	 */
	private float			m_minScaleX;
	private float			m_minScaleY;

	/**
	 * Layer object id of the highlight frame; -1 means no frame has been drawn, and REMOVE puts it
	 * back to -1.
	 */
	private int				m_highlightId;
	/**
	 * Rectangle the highlight frame was last drawn for on ADD or REPAINT; EDIT previews start from
	 * it and from m_highlightAngleInRadians, not from the live rectangle.
	 */
	private final RectEx	m_highlightRect;
	private float			m_highlightAngleInRadians;
	/**
	 * Overlay uid the frame was drawn on; 0 means none, and deactivate_ needs both this and
	 * m_highlightId to remove the frame.
	 */
	private int				m_highlightOverlayId;

	//-------------------------------------------------------------------------
	// constructor
	//-------------------------------------------------------------------------

	public DrRectBaseElement()
	{
		// Only storage is allocated here; corners and bounds stay at zero until updateBounds first
		// runs, from initWithEditContext_ or updateRect.
		m_rect = new RectEx();

		m_leftTop = new PointF();
		m_rightTop = new PointF();
		m_leftBottom = new PointF();
		m_rightBottom = new PointF();
		
		m_bounds = new RectEx();

		m_highlightRect = new RectEx();
	
		// Note:
		//	最初に行うアップデートはここではなくinit系のメソッド内で
		//	一括で行うべきだろう。

	}
	
	//-------------------------------------------------------------------------
	// public methods
	//-------------------------------------------------------------------------
	
	/**
	 * <h2>rect</h2>
	 * <p>
	 * 	矩形を返します。破棄済みの場合はエラーを記録してnullを返します。
	 * </p>
	 */
	public RectEx rect()
	{
		// The live field is returned, not a copy, so it follows later updates; writes made through
		// it do not reach the model, because saving happens only in updateRect and the init path.
		RectEx result = null;

		if (isDestroyed())
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			result = m_rect;
		}

		return result;
	}

	
	/**
	 * <h2>setRect</h2>
	 * <p>
	 * 	矩形を設定します。現在の矩形との差分を移動量と拡大率として適用します。
	 * </p>
	 * 
	 * @param rect
	 *	設定する矩形。nullの矩形、幅または高さが0の矩形はエラー。
	 */
	public void setRect(RectEx rect)
	{
		// Checks run in order: destroyed, null rectangle, then zero width or height; each failure
		// logs an error and leaves every field untouched.
		if (isDestroyed())
		{
			DrUtLogger.error(0, null);
		}
		else if (IOSUtil.CGRectIsNull(rect))
		{
			DrUtLogger.error(1, null);
		}
		else if (rect.width == 0.0f || rect.height == 0.0f)
		{
			DrUtLogger.error(2, null);
		}
		else if (!IOSUtil.CGRectEqualToRect(rect, m_rect))
		{
			float	translateX;
			float	translateY;
			
			// The new rectangle is turned into a delta against the current one. Current
			// (10,20,100,50) and new (30,20,200,25) give translate (20,0) and scale (2,0.5);
			// applyTranslate then rebuilds (10+20, 20+0, 100*2, 50*0.5) = (30,20,200,25).
			translateX = rect.x - m_rect.x;
			translateY = rect.y - m_rect.y;
			
			float	scaleX	= 1.0f;
			float	scaleY	= 1.0f;
			
			// When the current width is 0 the scale stays 1, and applyTranslate multiplies 0 by
			// it, so setRect can move a zero-width rectangle but cannot give it a width; height
			// behaves the same way.
			if (m_rect.width != 0.0f)
			{
				scaleX = rect.width / m_rect.width;
			}
			
			if (m_rect.height != 0.0f)
			{
				scaleY = rect.height / m_rect.height;
			}
			
			// No flips, zero angle and content scale 1 are passed, so only translation and scale
			// take effect, though the subclass hook still runs.
			applyVariationWithTranslate(
				translateX, translateY,
				scaleX, scaleY,
				false, false,
				0.0f,
				1.0f);
		}
	}
	
	
	
	public float rectX()
	{
		// Float.MAX_VALUE is the value returned after destruction, alongside the logged error;
		// rectY uses the same value.
		float result = Float.MAX_VALUE;

		if (isDestroyed())
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			result = m_rect.x;
		}

		return result;
	}
	
	
	
	public float rectY()
	{
		float result = Float.MAX_VALUE;

		if (isDestroyed())
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			result = m_rect.y;
		}

		return result;
	}
	
	
	
	public float rectWidth()
	{
		// Returns 0 after destruction; rectHeight does the same.
		float result = 0.0f;

		if (isDestroyed())
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			result = m_rect.width;
		}

		return result;
	}
	
	
	
	public float rectHeight()
	{
		float result = 0.0f;

		if (isDestroyed())
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			result = m_rect.height;
		}

		return result;
	}
	
	
	
	public float translateX()
	{
		// Returns 0 after destruction, the neutral translation; translateY matches.
		float result = 0.0f;

		if (isDestroyed())
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			result = m_translateX;
		}

		return result;
	}
	
	
	
	public float translateY()
	{
		float result = 0.0f;

		if (isDestroyed())
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			result = m_translateY;
		}

		return result;
	}
	
	
	
	public float scaleWidth()
	{
		// Returns 1 after destruction, the neutral scale; scaleHeight matches.
		float result = 1.0f;

		if (isDestroyed())
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			result = m_scaleWidth;
		}

		return result;
	}
	
	
	
	public float scaleHeight()
	{
		float result = 1.0f;

		if (isDestroyed())
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			result = m_scaleHeight;
		}

		return result;
	}
	
	
	
	public boolean isReversingX()
	{
		// Returns false after destruction; isReversingY matches.
		boolean result = false;

		if (isDestroyed())
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			result = m_isReversingX;
		}

		return result;
	}
	
	
	
	public boolean isReversingY()
	{
		boolean result = false;

		if (isDestroyed())
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			result = m_isReversingY;
		}

		return result;
	}
	
	
	
	public PointF leftTop()
	{
		// After destruction a fresh point at Float.MAX_VALUE is returned; otherwise the live
		// corner object that updateBounds overwrites in place. The other three corner getters
		// follow the same pattern.
		PointF result = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);

		if (isDestroyed())
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			result = m_leftTop;
		}

		return result;
	}
	
	
	
	public PointF rightTop()
	{
		PointF result = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);

		if (isDestroyed())
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			result = m_rightTop;
		}

		return result;
	}
	
	
	
	public PointF leftBottom()
	{
		PointF result = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);

		if (isDestroyed())
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			result = m_leftBottom;
		}

		return result;
	}
	
	
	
	public PointF rightBottom()
	{
		PointF result = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);

		if (isDestroyed())
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			result = m_rightBottom;
		}

		return result;
	}
	
	
	
	/**
	 * All arguments are deltas: the angle is added to the current angle, contentScale multiplies
	 * the current one, true flip flags toggle, translation is added and scale is multiplied onto
	 * the rectangle.
	 */
	public void applyVariationWithTranslate(float translateX, float translateY, float scaleWidth, float scaleHeight, boolean isReversingX, boolean isReversingY, float angleInDegrees, float contentScale)
	{
		// A non-positive content scale is rejected before anything changes, including the angle.
		if (contentScale <= 0.0f)
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			// The angle is updated before applyTranslate so that updateRect's call to updateBounds
			// rotates the corners by the new angle.
			if (angleInDegrees != 0.0f)
			{
				updateAngleInDegrees(this.angleInDegrees() + angleInDegrees);
			}
			
			if (contentScale != 1.0f)
			{
				updateContentScale(this.contentScale() * contentScale);
			}
			
			// Flips are toggled before the rectangle changes so that the corners recomputed inside
			// updateRect already reflect them.
			applyReverse(isReversingX, isReversingY);
			
			// Identity translation and scale skip updateRect; a pure rotation then needs its own
			// updateBounds call, since the corners depend on the angle.
			if (translateX != 0.0f || translateY != 0.0f || scaleWidth != 1.0f || scaleHeight != 1.0f)
			{
				applyTranslate(translateX, translateY, scaleWidth, scaleHeight);
			}
			else if (angleInDegrees != 0.0f)
			{
				updateBounds();
			}

			// The subclass hook decides whether covers are rebuilt and a repaint is requested; the
			// base hook returns false, and nothing happens while the element is inactive.
			if (applyVariationWithTranslate_(translateX, translateY, scaleWidth, scaleHeight, isReversingX, isReversingY, angleInDegrees, contentScale) && isActive())
			{
				updateCovers();
				
				repaint_();
			}
		}
	}
	
	
	
	/**
	 * Resets the running translation and scale to neutral without moving m_rect; both update
	 * methods ignore the call unless editWithVariationAlways is true.
	 */
	public void clearVariation()
	{
		updateTranslate(0.0f, 0.0f);
		updateScale(1.0f, 1.0f);
	}
	
	
	
	//-------------------------------------------------------------------------
	// protected methods
	//-------------------------------------------------------------------------
	
	//-------------------------------------------------------------------------
	// + init系
	//-------------------------------------------------------------------------
	protected boolean initWithTranslate_(float translateX, float translateY, float scaleWidth, float scaleHeight, boolean isReversingX, boolean isReversingY, float angleInDegrees, float contentScale)
	{
		// Called at the end of initWithEditContext_ with the net deltas it applied; returning
		// false makes the init log an error and skip updateMinScale.
		return true;
	}
	
	
	
	//-------------------------------------------------------------------------
	// + min系
	//-------------------------------------------------------------------------
	protected float minScaleWidth_()
	{
		// The base element has no minimum; the value feeds updateMinScale, which may assign it to
		// the Y axis instead of X.
		return 0.0f;
	}
	
	
	
	protected float minScaleHeight_()
	{
		return 0.0f;
	}

	
	
	//-------------------------------------------------------------------------
	// + apply系
	//-------------------------------------------------------------------------
	protected boolean applyVariationWithTranslate_(float translateX, float translateY, float scaleWidth, float scaleHeight, boolean isReversingX, boolean isReversingY, float angleInDegrees, float contentScale)
	{
		// Subclass hook called after the base has applied a variation; true requests updateCovers
		// and repaint_ while the element is active.
		return false;
	}
	
	
	
	//-------------------------------------------------------------------------
	// + highlight系
	//-------------------------------------------------------------------------
	protected RectEx highlightRectWithContext_(DrHighlightContext highlightContext, RectEx startRect, float startAngleInRadians)
	{
		// Works on a copy, so startRect is never changed. Processes other than EDIT return the
		// copy as is, and EDIT with an edit type outside the four geometric ones does too.
		RectEx	result	= new RectEx(startRect);
		
		switch (highlightContext.process())
		{
			case EDIT:
			{
				DrEditContext	editContext	= highlightContext.editContext();
				
				if (editContext == null)
				{
					DrUtLogger.error(0, null);
					
					// An empty rectangle here makes highlightWithContext_ skip drawing, because it
					// draws only non-empty rectangles.
					result = new RectEx();
				}
				else
				{
					switch (editContext.editType())
					{
						case TRANSLATE:
						case RESIZE:
						case SCALE:
						case ROTATE:
						{
							// The variation must be computed for this rectangle and angle before
							// its rect values are read. Start (0,0,100,50) with translate (5,5)
							// and scale (2,1) yields (5,5,200,50).
							editContext.updateVariationForRectInRadians(startRect, startAngleInRadians);

							result.x		+= editContext.rectTranslateX();
							result.y		+= editContext.rectTranslateY();
							result.width	*= editContext.rectScaleWidth();
							result.height	*= editContext.rectScaleHeight();
							
							break;
						}
					}
				}
				
				break;
			}
		}
		
		return result;
	}
	
	
	
	protected DrStSimplePenStyle highlightFrameStyle_()
	{
		// Returning null turns off highlight drawing, because highlightWithContext_ checks the
		// style first.
		return null;
	}
	
	
	
	protected float highlightFramePadding_()
	{
		return 0.0f;
	}

	
	
	//-------------------------------------------------------------------------
	// + update系
	//-------------------------------------------------------------------------
	protected void updateRect(RectEx rect)
	{
		// A null rectangle logs an error and changes nothing, not even bounds.
		if (IOSUtil.CGRectIsNull(rect))
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			if (!IOSUtil.CGRectEqualToRect(m_rect, rect))
			{
				// The model is written only when the rectangle actually changed, but bounds and
				// minimum scales below are recomputed either way, so calling this with the current
				// rectangle refreshes corners after an angle or flip change.
				m_rect.set(rect);
				
				if (model() != null)
				{
					saveRectToModel(model(), m_rect);
				}
			}
			
			updateBounds();
			
			updateMinScale();
		}
	}
	
	
	
	protected void updateTranslate(float translateX, float translateY)
	{
		// Ignored unless editWithVariationAlways is true; equal values skip the model write.
		if (context().editWithVariationAlways())
		{
			if (m_translateX != translateX || m_translateY != translateY)
			{
				m_translateX	= translateX;
				m_translateY	= translateY;
				
				if (model() != null)
				{
					saveTranslateToModel(model(), m_translateX, m_translateY);
				}
			}
		}
	}
	
	
	
	protected void updateScale(float scaleWidth, float scaleHeight)
	{
		// Same rule as updateTranslate: ignored outside editWithVariationAlways, and saved only on
		// change.
		if (context().editWithVariationAlways())
		{
			if (m_scaleWidth != scaleWidth || m_scaleHeight != scaleHeight)
			{
				m_scaleWidth	= scaleWidth;
				m_scaleHeight	= scaleHeight;
	
				if (model() != null)
				{
					saveScaleToModel(model(), m_scaleWidth, m_scaleHeight);
				}
			}
		}
	}
	
	
	
	/**
	 * Sets the flags outright, unlike applyReverse which toggles them; corners are not recomputed
	 * here, so updateBounds must follow for the change to reach leftTop() and the bounds.
	 */
	public void updateIsReversing(boolean isReversingX, boolean isReversingY)
	{
		if (m_isReversingX != isReversingX || m_isReversingY != isReversingY)
		{
			m_isReversingX	= isReversingX;
			m_isReversingY	= isReversingY;

			if (model() != null)
			{
				saveIsReversingToModel(model(), m_isReversingX, m_isReversingY);
			}
		}
	}

	
	
	/**
	 * In the axis-switching zone the width minimum goes to Y and the height minimum to X;
	 * otherwise each maps straight across.
	 */
	protected void updateMinScale()
	{
		float	minScaleWidth	= minScaleWidth_();
		float	minScaleHeight	= minScaleHeight_();
		
		if (DrUtMathUtility.checkAxisSwitchingZoneForAngleInDegrees(angleInDegrees()))
		{
			m_minScaleX	= minScaleHeight;
			m_minScaleY	= minScaleWidth;
		}
		else
		{
			m_minScaleX	= minScaleWidth;
			m_minScaleY	= minScaleHeight;
		}
	}

	
	
	//-------------------------------------------------------------------------
	// + その他系
	//-------------------------------------------------------------------------
	protected RectEx boundsFromRect(RectEx rect)
	{
		// Does the same corner and bounds computation as updateBounds, but on any rectangle and
		// into local points, leaving the element's corners untouched; with zero angle the argument
		// itself is returned, not a copy.
		RectEx	result;

		if (angleInRadians() == 0.0f)
		{
			result = rect;
		}
		else
		{
			PointF	leftTop		= new PointF();
			PointF	rightTop	= new PointF();
			PointF	leftBottom	= new PointF();
			PointF	rightBottom	= new PointF();
			
			DrUtMathUtility.checkCornerOfRectInRadians(rect, angleInRadians(), leftTop, rightTop, leftBottom, rightBottom);
			
			if (m_isReversingX)
			{
				PointF	temp;

				temp = leftTop;
				leftTop = rightTop;
				rightTop = temp;

				temp = leftBottom;
				leftBottom = rightBottom;
				rightBottom = temp;
			}

			if (m_isReversingY)
			{
				PointF	temp;

				temp = leftTop;
				leftTop = leftBottom;
				leftBottom = temp;

				temp = rightTop;
				rightTop = rightBottom;
				rightBottom = temp;
			}
			
			result = DrUtMathUtility.boundsOfPoints(
				leftTop,
				rightTop,
				leftBottom,
				rightBottom);
		}

		return result;
	}

	
	
	//-------------------------------------------------------------------------
	// overrides
	//-------------------------------------------------------------------------
	@Override
	protected boolean initWithEditContext_(DrEditContext editContext)
	{
		// Rebuilds all state from the model, then applies any pending pre-edit variation and the
		// live edit context as one combined delta.
		PointF	deltaTranslate 	= new PointF();
		PointF	deltaScale		= new PointF();
		boolean	deltaIsReversingX;
		boolean	deltaIsReversingY;
		
		// Everything starts neutral so an element without a model ends up with an empty rectangle
		// at the origin and no variation.
		m_rect.set(0, 0, 0, 0);
		m_translateX	= 0.0f;
		m_translateY	= 0.0f;
		m_scaleWidth	= 1.0f;
		m_scaleHeight	= 1.0f;
		m_isReversingX	= false;
		m_isReversingY	= false;
		
		m_highlightId					= -1;
		
		deltaTranslate.set(0.0f, 0.0f);
		deltaScale.set(1.0f, 1.0f);
		deltaIsReversingX	= false;
		deltaIsReversingY	= false;

		boolean	result = true;

		if (model() != null)
		{
			RectEx	rect;
	
			// Absent rectangle properties read back as 0, matching saveRectToModel, which removes
			// zero components.
			rect = getRectFromModel(model());
			m_rect.set(rect);
					
			// Outside editWithVariationAlways the running translation and scale stay at 0 and 1
			// whatever the model holds.
			if (context().editWithVariationAlways())
			{
				m_translateX	= getTranslateXFromModel(model());
				m_translateY	= getTranslateYFromModel(model());
				m_scaleWidth	= getScaleWidthFromModel(model());
				m_scaleHeight	= getScaleHeightFromModel(model());
			}
			
			m_isReversingX	= getIsReversingXFromModel(model());
			m_isReversingY	= getIsReversingYFromModel(model());
			
			// The pending pre-edit variation becomes the starting delta and is removed from the
			// model, so a later init cannot apply it a second time.
			if (wasPreEdited())
			{
				//保存されている分のVariationを一旦クリア
				deltaTranslate.x		= getPreEditTranslateXFromModel(model());
				deltaTranslate.y		= getPreEditTranslateYfromModel(model());
				deltaScale.x			= getPreEditScaleWidthFromModel(model());
				deltaScale.y			= getPreEditScaleHeightFromModel(model());
				deltaIsReversingX		= getPreEditIsReversingXFromModel(model());
				deltaIsReversingY		= getPreEditIsReversingYFromModel(model());
				
				if (deltaTranslate.x != 0.0f || deltaTranslate.y != 0.0f)
				{
					savePreEditTranslateToModel(model(), 0.0, 0.0);
				}

				if (deltaScale.x != 1.0f || deltaScale.y != 1.0f)
				{
					savePreEditScaleToModel(model(), 1.0, 1.0);
				}
				
				if (deltaIsReversingX || deltaIsReversingY)
				{
					savePreEditIsReversingToModel(model(), false, false);
				}
			}
		}
		
		// When m_rect is the null rectangle, all deltas are dropped and neither the rectangle nor
		// the flips change.
		if (IOSUtil.CGRectIsNull(m_rect))
		{
			deltaTranslate.set(0.0f, 0.0f);
			deltaScale.set(1.0f, 1.0f);
			deltaIsReversingX	= false;
			deltaIsReversingY	= false;
		}
		else 
		{
			PointF	translate		= deltaTranslate;
			PointF	scale			= deltaScale;
			boolean	isReversingX	= deltaIsReversingX;
			boolean	isReversingY	= deltaIsReversingY;

			// The context's variation is computed on the rectangle with the pre-edit delta
			// applied, and the combined result is turned back into one delta against the model
			// rectangle. Model (10,10,100,100) with pre-edit translate (5,0) and scale (2,1) gives
			// (15,10,200,100); a context adding (0,20) and scaling (1,0.5) gives (15,30,200,50),
			// so the delta is translate (5,20) and scale (2,0.5).
			if (editContext != null)
			{
				// Rect前提でOK。

				float	x		= m_rect.x;
				float	y		= m_rect.y;
				float	width	= m_rect.width;
				float	height	= m_rect.height;

				RectEx styledRect = new RectEx(x, y, width, height);

				styledRect.x		+= translate.x;
				styledRect.y		+= translate.y;
				styledRect.width	*= scale.x;
				styledRect.height	*= scale.y;
				
				editContext.updateVariationForRectInDegrees(
					styledRect,
					angleInDegrees());

				// Degree前提でOK。

				styledRect.x		+= editContext.rectTranslateX();
				styledRect.y		+= editContext.rectTranslateY();
				styledRect.width	*= editContext.rectScaleWidth();
				styledRect.height	*= editContext.rectScaleHeight();
				
				deltaTranslate.x	= styledRect.x - x;
				deltaTranslate.y	= styledRect.y - y;
				// A zero original width or height gives a scale of 1 instead of dividing by zero.
				deltaScale			= new PointF(
					(width != 0) ? styledRect.width / width : 1.0f,
					(height != 0) ? styledRect.height / height : 1.0f);
				deltaIsReversingX	= isReversingX;
				deltaIsReversingY	= isReversingY;

				// A flip from the context toggles the pre-edit flip, so a pending flip followed by
				// another flip cancels out.
				if (editContext.rectIsReversingX())
				{
					if (deltaIsReversingX)
					{
						deltaIsReversingX = false;
					}
					else
					{
						deltaIsReversingX = true;
					}
				}

				if (editContext.rectIsReversingY())
				{
					if (deltaIsReversingY)
					{
						deltaIsReversingY = false;
					}
					else
					{
						deltaIsReversingY = true;
					}
				}
			}
			
			// The delta is applied to m_rect directly and saved here, without updateRect; corners
			// and bounds are refreshed once at updateBounds below.
			if (deltaTranslate.x != 0.0f || deltaTranslate.y != 0.0f || deltaScale.x != 1.0f || deltaScale.y != 1.0f)
			{
				m_rect.x		+= deltaTranslate.x;
				m_rect.y		+= deltaTranslate.y;
				m_rect.width	*= deltaScale.x;
				m_rect.height	*= deltaScale.y;

				//ここで変更を直接モデルに反映。
				if (model() != null)
				{
					saveRectToModel(model(), m_rect);
				}
			}

			// Delta flips toggle the stored flags loaded from the model, and both flags are saved
			// together when either changes.
			if (deltaIsReversingX)
			{
				m_isReversingX	= !m_isReversingX;
			}

			if (deltaIsReversingY)
			{
				m_isReversingY	= !m_isReversingY;
			}
			
			if ((deltaIsReversingX || deltaIsReversingY) && model() != null)
			{
				saveIsReversingToModel(model(), m_isReversingX, m_isReversingY);
			}
		}
		
		// The running translation and scale take the same delta, under the same
		// editWithVariationAlways rule as applyTranslate.
		if (context().editWithVariationAlways())
		{
			if (deltaTranslate.x != 0.0f || deltaTranslate.y != 0.0f)
			{
				m_translateX	+= deltaTranslate.x;
				m_translateY	+= deltaTranslate.y;
				
				//reflectして新たに保存。
				if (model() != null)
				{
					saveTranslateToModel(model(), m_translateX, m_translateY);
				}
			}
			
			if (deltaScale.x != 1.0f || deltaScale.y != 1.0f)
			{
				m_scaleWidth	*= deltaScale.x;
				m_scaleHeight	*= deltaScale.y;
	
				if (model() != null)
				{
					saveScaleToModel(model(), m_scaleWidth, m_scaleHeight);
				}
			}
		}
			
		// Runs after the rectangle and flips are final, so corners and bounds match the saved
		// state before the subclass hook sees them.
		updateBounds();

		PointF	translate;
		PointF	scale;
		boolean isReversingX;
		boolean isReversingY;
		float	angleInRadins;
		float	contentScale;
		
		translate		= deltaTranslate;
		scale			= deltaScale;
		isReversingX	= deltaIsReversingX;
		isReversingY	= deltaIsReversingY;
		// The value passed is in degrees: the pre-edit angle plus the context's angle, passed
		// through adjustDegree; without a context only the pre-edit angle is used.
		angleInRadins	= (editContext != null)	? DrUtMathUtility.adjustDegree(preEditAngleInDegrees() + editContext.angleInDegrees())	: preEditAngleInDegrees();
		// Content scale combines multiplicatively, preEditContentScale() times the context's
		// value.
		contentScale	= (editContext != null)	? preEditContentScale() * editContext.contentScale()									: preEditContentScale();

		// The hook gets the deltas just applied, not the resulting rectangle or flags.
		result = initWithTranslate_(
			translate.x, translate.y,
			scale.x, scale.y,
			isReversingX, isReversingY,
			angleInRadins,
			contentScale);
			
		// Minimum scales are computed only on success, since they depend on the subclass hooks
		// being ready.
		if (!result)
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			// Min系計算。
			
			updateMinScale();
		}

		return result;
	}
	
	
	
	protected DrElementType type_()
	{
		return super.type_();
	}
	
	
	
	protected DrElementBaseType baseType_()
	{
		// Matches the RECT base type that newEmptyRectBaseElementModelWithFamily writes and
		// checkRectBaseElementModel tests.
		return DrElementBaseType.RECT;
	}
	
	
	
	protected RectEx bounds_()
	{
		// The live bounds object is returned; updateBounds overwrites it in place.
		return m_bounds;
	}
	
	
	
	protected float minScale_()
	{
		// The larger of the two axis minimums, so one limit covers both axes.
		return Math.max(m_minScaleX, m_minScaleY);
	}
	
	
	
	protected float minScaleX_()
	{
		return m_minScaleX;
	}
	
	
	
	protected float minScaleY_()
	{
		return m_minScaleY;
	}
	
	
	
	protected int coverCount_()
	{
		return super.coverCount_();
	}
	
	
	
	protected RectEx coverAtIndex_(int index)
	{
		return super.coverAtIndex_(index);
	}
	
	
	
	protected boolean repaintHighlightAlways_()
	{
		return super.repaintHighlightAlways_();
	}
	
	
	
	protected boolean isSelectable_()
	{
		return super.isSelectable_();
	}
	
	
	
	protected boolean isMovable_()
	{
		return super.isMovable_();
	}
	
	
	
	protected boolean isResizable_()
	{
		return super.isResizable_();
	}
	
	
	
	protected boolean isReversible_()
	{
		return super.isReversible_();
	}
	
	
	
	protected boolean isRotatable_()
	{
		return super.isRotatable_();
	}
	
	
	
	protected boolean isErasable_()
	{
		return super.isErasable_();
	}
	
	
	
	protected boolean editWithContext_(DrEditContext editContext)
	{
		boolean	result	= false;
		
		// The four geometric edit types share one path; extra-handle edits change nothing here,
		// and any other type logs an error.
		switch (editContext.editType())
		{
			case TRANSLATE:
			case RESIZE:
			case SCALE:
			case ROTATE:
			{
				// The variation must be computed against the rectangle before it changes, because
				// applyReverse and applyTranslate read the context's values relative to it.
				editContext.updateVariationForRectInDegrees(m_rect, angleInDegrees());
				
				// Flips go first so that the updateBounds inside applyTranslate already sees the
				// new flags.
				applyReverse(
					editContext.rectIsReversingX(),
					editContext.rectIsReversingY());
				
				applyTranslate(
					editContext.rectTranslateX(),
					editContext.rectTranslateY(),
					editContext.rectScaleWidth(),
					editContext.rectScaleHeight());
				
				break;
			}

			case EDIT_EXTRA_HANDLE:
			{
				break;
			}
			
			default:
			{
				DrUtLogger.error(0, null);
				break;
			}
		}
		
		return result;
	}
	
	
	
	protected void highlightWithContext_(DrHighlightContext highlightContext)
	{
		DrStSimplePenStyle	style = highlightFrameStyle_();
	
		// Drawing needs a frame style, a layer and an overlay; when any is missing the call does
		// nothing, REMOVE included.
		if (style != null && highlightContext.layer() != null && highlightContext.layer().overlay() != null)
		{
			float				angleInRadians	= 0.0f;
			RectEx				rect			= new RectEx();
			
			switch (highlightContext.process())
			{
				case ADD:
				case REPAINT:
				{
					// ADD and REPAINT snapshot the current angle and the highlight rectangle, so
					// later EDIT previews start from this snapshot.
					m_highlightAngleInRadians	= angleInRadians();
					m_highlightRect.set(highlightRectWithContext_(highlightContext, m_rect, m_highlightAngleInRadians));

					angleInRadians = m_highlightAngleInRadians;
					rect.set(m_highlightRect);
					
					break;
				}
	
				case REMOVE:
				{
					// REMOVE acts only when the layer still holds the frame, resets all highlight
					// state, and returns before the drawing step.
					if (highlightContext.layer().checkObjectWithId(m_highlightId))
					{
						highlightContext.layer().removeObjectWithId(m_highlightId);
						
						m_highlightId				= -1;
						m_highlightOverlayId		= 0;
						m_highlightRect.set(IOSUtil.CGRectNull);
						m_highlightAngleInRadians	= 0.0f;
					}
					
					return;
				}
				
				case EDIT:
				{
					DrEditContext	editContext	= highlightContext.editContext();
					
					if (editContext == null)
					{
						DrUtLogger.error(0, null);
						
						return;
					}
					else
					{
						switch (editContext.editType())
						{
							case TRANSLATE:
							case RESIZE:
							case SCALE:
							case ROTATE:
							{
								// The EDIT preview is derived from the snapshot rectangle and
								// angle plus the context's angle in radians, so it is drawn
								// without changing the element's own rectangle.
								rect.set(highlightRectWithContext_(highlightContext, m_highlightRect, m_highlightAngleInRadians));
								angleInRadians	= DrUtMathUtility.adjustRadian(m_highlightAngleInRadians + editContext.angleInRadians());
								
								break;
							}
						}
					}
					
					break;
				}
				
				// Any other process draws nothing.
				default:
				{
					return;
				}
			}
			
			// An empty rectangle, such as the one returned when the edit context is missing, is
			// not drawn.
			if (!IOSUtil.CGRectIsEmpty(rect))
			{
				// An existing frame is repainted under its id; otherwise a new one is drawn and
				// its id is kept for later repaints and REMOVE.
				if (highlightContext.layer().checkObjectWithId(m_highlightId))
				{
					highlightContext.layer().repaintRect(rect, angleInRadians, style, highlightFramePadding_(), m_highlightId);
				}
				else
				{
					m_highlightId = highlightContext.layer().drawRect(rect, angleInRadians, style, highlightFramePadding_());
				}
				
				// The overlay uid is stored so deactivate_ can ask the selection manager to remove
				// the frame from that overlay.
				m_highlightOverlayId = highlightContext.layer().overlay().uid();
			}
		}
	}
	
	
	
	protected float distanceToPoint_(PointF p, int coverIndex)
	{
		return super.distanceToPoint_(p, coverIndex);
	}
	
	
	
	protected float distanceToSegment_(PointF p0, PointF p1, int coverIndex)
	{
		return super.distanceToSegment_(p0, p1, coverIndex);
	}
	
	
	
	protected int  samplePointCount_()
	{
		// A single sample point is exposed, the left-top corner after flips have been applied.
		return 1;
	}
	
	
	
	protected PointF  samplePointAtIndex_(int index)
	{
		return m_leftTop;
	}
	
	
	
	protected void destroy_()
	{
		super.destroy_();
	}
	
	
	
	protected void repaint_()
	{
		//RectBaseは自身は描かない。
	}
	
	
	
	protected void activate_()
	{
		super.activate_();
	}
	
	
	
	protected void deactivate_()
	{
		// The frame is removed only when one was drawn on a known overlay, and this happens before
		// the base deactivation runs.
		if (m_highlightId >= 0 && m_highlightOverlayId != 0)
		{
			if (context().selectionManager() != null)
			{
				context().selectionManager().removeHighlightObjectWithId(m_highlightId, m_highlightOverlayId);
			}
		}
		
		super.deactivate_();
	}
	
	
	
	protected void updateBounds()
	{
		// Corners come from the rectangle and the angle in radians. An X flip trades left and
		// right corner values and a Y flip trades top and bottom; with both set, each corner ends
		// up diagonally opposite.
		DrUtMathUtility.checkCornerOfRectInRadians(m_rect, this.angleInRadians(), m_leftTop, m_rightTop, m_leftBottom, m_rightBottom);
		
		if (m_isReversingX)
		{
			swap(m_leftTop, m_rightTop);
			swap(m_leftBottom, m_rightBottom);
		}

		if (m_isReversingY)
		{
			swap(m_leftTop, m_leftBottom);
			swap(m_rightTop, m_rightBottom);
		}

		RectEx	bounds;
		
		// With zero angle the bounds are the rectangle itself; otherwise they enclose all four
		// rotated corners.
		if (this.angleInRadians() != 0.0f)
		{
			bounds = DrUtMathUtility.boundsOfPoints(
				m_leftTop,
				m_rightTop,
				m_leftBottom,
				m_rightBottom);
		}
		else
		{
			bounds = m_rect;
		}
		
		// Copying into m_bounds keeps it separate from m_rect even when the angle is zero.
		m_bounds.set(bounds);

		// The base update runs after m_bounds is current.
		super.updateBounds();
	}
	
	
	
	//-------------------------------------------------------------------------
	// private methods
	//-------------------------------------------------------------------------
	
	//-------------------------------------------------------------------------
	// Model Property Name
	//-------------------------------------------------------------------------

	private static final String MODEL_PROPERTY_RECT_X					= "X";
	private static final String MODEL_PROPERTY_RECT_Y					= "Y";
	private static final String MODEL_PROPERTY_RECT_WIDTH				= "W";
	private static final String MODEL_PROPERTY_RECT_HEIGHT				= "H";
	private static final String MODEL_PROPERTY_TRANSLATE_X				= "TX";
	private static final String MODEL_PROPERTY_TRANSLATE_Y				= "TY";
	private static final String MODEL_PROPERTY_SCALE_WIDTH				= "SW";
	private static final String MODEL_PROPERTY_SCALE_HEIGHT				= "SH";
	private static final String MODEL_PROPERTY_IS_REVERSING_X			= "RX?";
	private static final String MODEL_PROPERTY_IS_REVERSING_Y			= "RY?";
	/**
	 * Pre-edit keys hold the variation recorded by preEditWithContext until initWithEditContext_
	 * reads and clears them.
	 */
	private static final String MODEL_PROPERTY_PRE_EDIT_TRANSLATE_X		= "PX";
	private static final String MODEL_PROPERTY_PRE_EDIT_TRANSLATE_Y		= "PY";
	private static final String MODEL_PROPERTY_PRE_EDIT_SCALE_WIDTH		= "PW";
	private static final String MODEL_PROPERTY_PRE_EDIT_SCALE_HEIGHT	= "PH";
	private static final String MODEL_PROPERTY_PRE_EDIT_IS_REVERSING_X	= "PRX?";
	private static final String MODEL_PROPERTY_PRE_EDIT_IS_REVERSING_Y	= "PRY?";
	
	
	
	//-------------------------------------------------------------------------
	// apply & save
	//-------------------------------------------------------------------------
	private void applyTranslate(float translateX, float translateY, float scaleWidth, float scaleHeight)
	{
		// Rect前提でOK。
		
		RectEx	styledRect = new RectEx(
			m_rect.x + translateX,
			m_rect.y + translateY,
			m_rect.width * scaleWidth,
			m_rect.height * scaleHeight);

		// Translation is added and scale multiplied: rect (10,10,40,20) with (5,-5) and (0.5,2)
		// becomes (15,5,20,40). updateRect saves it and refreshes corners, bounds and minimum
		// scales.
		updateRect(styledRect);

		// The running variation takes the same delta, and both pairs are saved together.
		if (context().editWithVariationAlways())
		{
			m_translateX	+= translateX;
			m_translateY	+= translateY;
			m_scaleWidth	*= scaleWidth;
			m_scaleHeight	*= scaleHeight;

			//saveはreflectみたいなもの。
			if (model() != null)
			{
				saveTranslateToModel(model(), m_translateX, m_translateY);
				saveScaleToModel(model(), m_scaleWidth, m_scaleHeight);
			}
		}
	}
	
	
	
	/**
	 * True means toggle, not set; flipping X twice restores the original. Corners are not
	 * recomputed here, so an updateRect or updateBounds call must follow.
	 */
	private void applyReverse(boolean isReversingX, boolean isReversingY)
	{
		if (isReversingX)	m_isReversingX	= !m_isReversingX;
		if (isReversingY)	m_isReversingY	= !m_isReversingY;

		// Both flags are written only when at least one was toggled.
		if ((isReversingX || isReversingY) && model() != null)
		{
			saveIsReversingToModel(model(), m_isReversingX, m_isReversingY);
		}
	}
	
	
	
	//-------------------------------------------------------------------------
	// check
	//-------------------------------------------------------------------------
	public static boolean checkRectBaseElementModel(IModel model)
	{
		// A model qualifies only when it passes the general element check and its base type is
		// RECT.
		return DrElement.checkElementModel(model)
			&& DrElement.getBaseTypeFromModel(model) == DrElementBaseType.RECT;
	}
	
	
	
	/**
	 * Fills out in place, using out's current values as defaults for absent keys; a null model
	 * leaves out unchanged.
	 */
	private static void checkRectFromModel(IModel model, RectEx out)
	{
		if (model != null)
		{
			out.x		= DrAcModel.floatPropertyForName(MODEL_PROPERTY_RECT_X, out.x, model);
			out.y		= DrAcModel.floatPropertyForName(MODEL_PROPERTY_RECT_Y, out.y, model);
			out.width	= DrAcModel.floatPropertyForName(MODEL_PROPERTY_RECT_WIDTH, out.width, model);
			out.height	= DrAcModel.floatPropertyForName(MODEL_PROPERTY_RECT_HEIGHT, out.height, model);
		}
	}
	
	
	
	//-------------------------------------------------------------------------
	// get
	//-------------------------------------------------------------------------
	public static RectEx getRectFromModel(IModel model)
	{
		RectEx	result;
		
		// A null model gives null, and absent keys read as 0, matching saveRectToModel's removal
		// of zero components.
		if (model == null)
		{
			result = null;
		}
		else
		{
			float	x		= DrAcModel.floatPropertyForName(MODEL_PROPERTY_RECT_X, 0.0f, model);
			float	y		= DrAcModel.floatPropertyForName(MODEL_PROPERTY_RECT_Y, 0.0f, model);
			float	w		= DrAcModel.floatPropertyForName(MODEL_PROPERTY_RECT_WIDTH, 0.0f, model);
			float	h		= DrAcModel.floatPropertyForName(MODEL_PROPERTY_RECT_HEIGHT, 0.0f, model);

			result = new RectEx(x, y, w, h);
		}

		return result;
	}
	
	
	
	public static float getTranslateXFromModel(IModel model)
	{
		// Absent keys and a null model both give the neutral value: 0 for translation, 1 for
		// scale, false for flips. The getters below follow the same rule.
		float result = 0.0f;

		if (model != null)
		{
			result = DrAcModel.floatPropertyForName(MODEL_PROPERTY_TRANSLATE_X, 0.0f, model);
		}

		return result;
	}
	
	
	
	public static float getTranslateYFromModel(IModel model)
	{
		float result = 0.0f;

		if (model != null)
		{
			result = DrAcModel.floatPropertyForName(MODEL_PROPERTY_TRANSLATE_Y, 0.0f, model);
		}

		return result;
	}
	
	
	
	public static float getScaleWidthFromModel(IModel model)
	{
		float result = 1.0f; 

		if (model != null)
		{
			result = DrAcModel.floatPropertyForName(MODEL_PROPERTY_SCALE_WIDTH, 1.0f, model);
		}

		return result;
	}
	
	
	
	public static float getScaleHeightFromModel(IModel model)
	{
		float result = 1.0f; 

		if (model != null)
		{
			result = DrAcModel.floatPropertyForName(MODEL_PROPERTY_SCALE_HEIGHT, 1.0f, model);
		}

		return result;
	}
	
	
	
	public static boolean getIsReversingXFromModel(IModel model)
	{
		boolean	result = false;

		if (model != null)
		{
			result = DrAcModel.boolPropertyForName(MODEL_PROPERTY_IS_REVERSING_X, false, model);
		}

		return result;
	}
	
	
	
	public static boolean getIsReversingYFromModel(IModel model)
	{
		boolean	result = false;

		if (model != null)
		{
			result = DrAcModel.boolPropertyForName(MODEL_PROPERTY_IS_REVERSING_Y, false, model);
		}

		return result;
	}
	
		
	
	/**
	 * Pre-edit getters use the same neutral defaults, so a model that was never pre-edited reads
	 * as no variation.
	 */
	public static float getPreEditTranslateXFromModel(IModel model)
	{
		float result = 0.0f;

		if (model != null)
		{
			result = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSLATE_X, 0.0f, model);
		}
		
		return result;
	}
	
	
	
	public static float getPreEditTranslateYfromModel(IModel model)
	{
		float result = 0.0f;

		if (model != null)
		{
			result = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSLATE_Y, 0.0f, model);
		}
		
		return result;
	}
	
	
	
	public static float getPreEditScaleWidthFromModel(IModel model)
	{
		float result = 1.0f;

		if (model != null)
		{
			result = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRE_EDIT_SCALE_WIDTH, 1.0f, model);
		}
		
		return result;
	}
	
	
	
	public static float getPreEditScaleHeightFromModel(IModel model)
	{
		float result = 1.0f;

		if (model != null)
		{
			result = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRE_EDIT_SCALE_HEIGHT, 1.0f, model);
		}
		
		return result;
	}
	
	
	
	public static boolean getPreEditIsReversingXFromModel(IModel model)
	{
		boolean	result = false;

		if (model != null)
		{
			result = DrAcModel.boolPropertyForName(MODEL_PROPERTY_PRE_EDIT_IS_REVERSING_X, false, model);
		}
		
		return result;
	}
	

	
	public static boolean getPreEditIsReversingYFromModel(IModel model)
	{
		boolean	result = false;

		if (model != null)
		{
			result = DrAcModel.boolPropertyForName(MODEL_PROPERTY_PRE_EDIT_IS_REVERSING_Y, false, model);
		}
		
		return result;
	}
	
	
	
	//-------------------------------------------------------------------------
	// set
	//-------------------------------------------------------------------------
	public static void setRectToModel(IModel model, RectEx rect)
	{
		// Public entry point that rejects null and non-finite rectangles before saving; a null
		// model is ignored without logging.
		if (model != null)
		{
			if(IOSUtil.CGRectIsNull(rect))
			{
				DrUtLogger.error(0, null);
			}
			else if (!DrUtMathUtility.checkFiniteRect(rect))
			{
				DrUtLogger.error(1, null);
			}
			else
			{
				saveRectToModel(model, rect);
			}
		}
	}
	
	
	
	//-------------------------------------------------------------------------
	// save
	//-------------------------------------------------------------------------
	private static void saveRectToModel(IModel model, RectEx rect)
	{
		// A null rectangle removes all four keys; otherwise each zero component is removed instead
		// of stored, which reads back as 0.
		if (model !=  null)
		{
			if (rect == null)
			{
				DrAcModel.removePropertyForName(MODEL_PROPERTY_RECT_X, model);
				DrAcModel.removePropertyForName(MODEL_PROPERTY_RECT_Y, model);
				DrAcModel.removePropertyForName(MODEL_PROPERTY_RECT_WIDTH, model);
				DrAcModel.removePropertyForName(MODEL_PROPERTY_RECT_HEIGHT, model);
			}
			else
			{
				{
					if (rect.x != 0.0f)	DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_RECT_X, rect.x, model);
					else				DrAcModel.removePropertyForName(MODEL_PROPERTY_RECT_X, model);
				}
				
				{
					if (rect.y != 0.0f)	DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_RECT_Y, rect.y, model);
					else				DrAcModel.removePropertyForName(MODEL_PROPERTY_RECT_Y, model);
				}
				
				{
					if (rect.width != 0.0f)	DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_RECT_WIDTH, rect.width, model);
					else					DrAcModel.removePropertyForName(MODEL_PROPERTY_RECT_WIDTH, model);
				}
				
				{
					if (rect.height != 0.0f)	DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_RECT_HEIGHT, rect.height, model);
					else						DrAcModel.removePropertyForName(MODEL_PROPERTY_RECT_HEIGHT, model);
				}
			}
		}
	}
	
	
	
	private static void saveTranslateToModel(IModel model, double translateX, double translateY)
	{
		if (model != null)
		{
			// Zero translation is stored as an absent key.
			if (translateX != 0.0)	DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_TRANSLATE_X, translateX, model);
			else					DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSLATE_X, model);
			
			if (translateY != 0.0)	DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_TRANSLATE_Y, translateY, model);
			else					DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSLATE_Y, model);
		}
	}
	
	
	
	private static void saveScaleToModel(IModel model, double scaleWidth, double scaleHeight)
	{
		if (model != null)
		{
			// A scale of 1 is stored as an absent key.
			if (scaleWidth != 1.0)	DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_SCALE_WIDTH, scaleWidth, model);
			else					DrAcModel.removePropertyForName(MODEL_PROPERTY_SCALE_WIDTH, model);

			if (scaleHeight != 1.0)	DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_SCALE_HEIGHT, scaleHeight, model);
			else					DrAcModel.removePropertyForName(MODEL_PROPERTY_SCALE_HEIGHT, model);
		}
	}
	
	
	
	private static void saveIsReversingToModel(IModel model, boolean isReversingX, boolean isReversingY)
	{
		if (model != null)
		{
			// Flags are stored only when true; false removes the key.
			if (isReversingX)	DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_IS_REVERSING_X, true, model);
			else				DrAcModel.removePropertyForName(MODEL_PROPERTY_IS_REVERSING_X, model);
			
			if (isReversingY)	DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_IS_REVERSING_Y, true, model);
			else				DrAcModel.removePropertyForName(MODEL_PROPERTY_IS_REVERSING_Y, model);
		}
	}
	
	
	
	//-------------------------------------------------------------------------
	// save PreEdit
	//-------------------------------------------------------------------------
	private static void savePreEditTranslateToModel(IModel model, double translateX, double translateY)
	{
		if (model != null)
		{
			// Same neutral-removal rule as the live variation, applied to the pre-edit keys.
			if (translateX != 0.0)	DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSLATE_X, translateX, model);
			else					DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSLATE_X, model);
			
			if (translateY != 0.0)	DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSLATE_Y, translateY, model);
			else					DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSLATE_Y, model);
		}
	}
	


	private static void savePreEditScaleToModel(IModel model, double scaleWidth, double scaleHeight)
	{
		if (model != null)
		{
			if (scaleWidth != 1.0)	DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_PRE_EDIT_SCALE_WIDTH, scaleWidth, model);
			else					DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_SCALE_WIDTH, model);

			if (scaleHeight != 1.0)	DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_PRE_EDIT_SCALE_HEIGHT, scaleHeight, model);
			else					DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_SCALE_HEIGHT, model);
		}
	}
	
	
	
	private static void savePreEditIsReversingToModel(IModel model, boolean isReversingX, boolean isReversingY)
	{
		if (model != null)
		{
			if (isReversingX)	DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_PRE_EDIT_IS_REVERSING_X, true, model);
			else				DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_IS_REVERSING_X, model);
			
			if (isReversingY)	DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_PRE_EDIT_IS_REVERSING_Y, true, model);
			else				DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_IS_REVERSING_Y, model);
		}
	}
	
	
	
	//-------------------------------------------------------------------------
	// models
	//-------------------------------------------------------------------------
	public static IModel newEmptyRectBaseElementModelWithFamily(IModel family)
	{
		// Marks the new model's base type as RECT under key "B"; when the base factory returns
		// null, an error is logged and null is returned.
		IModel m = DrElement.newEmptyElementModelWithFamily(family);

		if (m != null)
		{
			DrAcModel.setIntPropertyForName("B", DrElementBaseType.RECT, m);
		}
		else
		{
			DrUtLogger.error(0, null);
		}

		return m;
	}
	
	
	
	//-------------------------------------------------------------------------
	// pre
	//-------------------------------------------------------------------------
	public static void preEditWithContext(DrEditContext editContext, IModel model)
	{
		// Only rectangle-based models and a non-null context are accepted, and an identity
		// transform records nothing.
		if (!checkRectBaseElementModel(model))
		{
			DrUtLogger.error(0, null);
		}
		else if (editContext == null)
		{
			DrUtLogger.error(1, null);
		}
		else if (!IOSUtil.CGAffineTransformIsIdentity(editContext.transform()))
		{
			// Returns silently when the model forbids this kind of edit; resizing or scaling with
			// a reverse is also blocked on models that are not reversible.
			switch (editContext.editType())
			{
				case TRANSLATE:
				{
					if (!DrElement.getIsMovableFromModel(model))
					{
						return;
					}
					break;
				}
					
				case RESIZE:
				case SCALE:
				{
					if (!DrElement.getIsResizableFromModel(model))
					{
						return;
					}
					else
					{
						if (!DrElement.getIsReversibleFromModel(model))
						{
							if (editContext.isReverse())
							{
								return;
							}
						}
					}
					
					break;
				}
					
				case ROTATE:
				{
					if (!DrElement.getIsRotatableFromModel(model))
					{
						return;
					}
					break;
				}
					
				// Edit types other than the four geometric ones log an error and record nothing.
				default:
				{
					DrUtLogger.error(2, null);
					return;
				}
			}
			
			PointF	translate	= new PointF();
			PointF	scale		= new PointF();
			boolean	isReversingX;
			boolean	isReversingY;
			
			RectEx	styledRect;
			float	angleInDegrees;

			// Non-null here because the model passed checkRectBaseElementModel.
			RectEx rect = getRectFromModel(model);
			
			float	x		= rect.x;
			float	y		= rect.y;
			float	width	= rect.width;
			float	height	= rect.height;
			
			// The previous pre-edit variation is the starting point, so successive pre-edits
			// accumulate.
			translate.x		= getPreEditTranslateXFromModel(model);
			translate.y		= getPreEditTranslateYfromModel(model);
			scale.x			= getPreEditScaleWidthFromModel(model);
			scale.y			= getPreEditScaleHeightFromModel(model);
			isReversingX	= getPreEditIsReversingXFromModel(model);
			isReversingY	= getPreEditIsReversingYFromModel(model);
			
			// Rect前提でOK。
			
			styledRect = new RectEx(x, y, width, height);

			styledRect.x += translate.x;
			styledRect.y += translate.y;
			styledRect.width *= scale.x;
			styledRect.height *= scale.y;
			
			angleInDegrees	= DrElement.checkAngleInDegreesFromModel(model, 0.0f);

			editContext.updateVariationForRectInDegrees(
				styledRect,
				angleInDegrees);
			
			// Degree前提でOK。

			styledRect.x	+= editContext.rectTranslateX();
			styledRect.y	+= editContext.rectTranslateY();
			styledRect.width	*= editContext.rectScaleWidth();
			styledRect.height	*= editContext.rectScaleHeight();
			
			// Deltas are measured against the stored model rectangle, so the saved pre-edit value
			// is the total since the last init. Model x=10, an earlier pre-edit of 5 and a context
			// moving 3 give styled x=18 and a stored pre-edit translation of 8.
			translate.x = styledRect.x - x;
			translate.y = styledRect.y - y;
			
			// A zero width or height stores a scale of 1 instead of dividing by zero.
			if (width != 0)		scale.x = styledRect.width / width;
			else				scale.x = 1.0f;
			
			if (height != 0)	scale.y = styledRect.height / height;
			else				scale.y = 1.0f;
			
			savePreEditTranslateToModel(model, translate.x, translate.y);
			savePreEditScaleToModel(model, scale.x, scale.y);
			
			//reversing
			if (editContext.rectIsReversingX())
			{
				// A flip from the context toggles the pending pre-edit flip, so two flips cancel.
				if (isReversingX)	isReversingX = false;
				else				isReversingX = true;
			}

			if (editContext.rectIsReversingY())
			{
				if (isReversingY)	isReversingY = false;
				else				isReversingY = true;
			}
			
			// Pre-edit flags are written only when this edit flips an axis, leaving earlier values
			// otherwise.
			if (editContext.rectIsReversingX() || editContext.rectIsReversingY())
			{
				savePreEditIsReversingToModel(model, isReversingX, isReversingY);
			}
				
			//angle
			if (editContext.angleInDegrees() != 0.0f)
			{
				// Angle and content scale deltas are handed to DrElement helpers instead of being
				// stored here.
				DrElement.applyPreEditAngleInDegreesToModel(model, editContext.angleInDegrees());
			}

			if (editContext.contentScale() != 1.0f)
			{
				DrElement.applyPreEditContentScaleToModel(model, editContext.contentScale());
			}
				
			// The model's pre-edited flag is set only after all pre-edit properties have been
			// written.
			DrElement.applyWasPreEditedToModel(model, true);
		}
	}



	/**
	 * Exchanges coordinates in place and keeps both objects, so the corner objects returned by the
	 * getters stay the same.
	 */
	private static void swap(PointF p1, PointF p2)
	{
		float	x	= p1.x;
		float	y	= p1.y;

		p1.set(p2);
		p2.set(x, y);
	}
}

//-----------------------------------------------------------------------------
