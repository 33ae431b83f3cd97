/*
 * Keeps an editable frame (a base rect, outsets, a center and a rotation angle), draws it with
 * handles into a sprite, and turns touches into move, resize/scale or rotate actions. A gesture
 * runs touchStart, then any number of touchMove calls, then touchEnd or touchCancel. touchStart
 * hit-tests the point, snapshots the geometry into _start and precomputes per-gesture constants;
 * touchMove and touchEnd throw unless an action is open. Each move recomputes the geometry from
 * the snapshot rather than from the previous move, and setters and moves call updateSprite to
 * redraw. bounds, hitTest and getSizeOf read the frame style's line width, so a frame style must
 * be set before they are used.
 */
package com.zenvitec.rb;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.Sprite;

public class RbRubberBand {

	// handleTemplate
	private static final _HandleTemplateRec[] handleTemplate = {
		new _HandleTemplateRec( RbConstants.Activity.HANDLE_LEFT,             new PointF(-1,  0), new PointF(  0, 0)),
		new _HandleTemplateRec( RbConstants.Activity.HANDLE_RIGHT,            new PointF( 1,  0), new PointF(  0, 0)),
		new _HandleTemplateRec( RbConstants.Activity.HANDLE_TOP,              new PointF( 0, -1), new PointF(  0, 0)),
		new _HandleTemplateRec( RbConstants.Activity.HANDLE_BOTTOM,           new PointF( 0,  1), new PointF(  0, 0)),
		new _HandleTemplateRec( RbConstants.Activity.HANDLE_UPPER_LEFT,       new PointF(-1, -1), new PointF(  0, 0)),
		new _HandleTemplateRec( RbConstants.Activity.HANDLE_UPPER_RIGHT,      new PointF( 1, -1), new PointF(  0, 0)),
		new _HandleTemplateRec( RbConstants.Activity.HANDLE_LOWER_LEFT,       new PointF(-1,  1), new PointF(  0, 0)),
		new _HandleTemplateRec( RbConstants.Activity.HANDLE_LOWER_RIGHT,      new PointF( 1,  1), new PointF(  0, 0)),
		new _HandleTemplateRec( RbConstants.Activity.HANDLE_SCALE_UPPER_LEFT, new PointF(-1, -1), new PointF(-26,-26)),
		new _HandleTemplateRec( RbConstants.Activity.HANDLE_SCALE_LOWER_RIGHT, new PointF( 1,  1), new PointF( 26, 26)),
		new _HandleTemplateRec( RbConstants.Activity.HANDLE_ROTATION_LEFT,    new PointF(-1,  0), new PointF(-36,  0)),
		new _HandleTemplateRec( RbConstants.Activity.HANDLE_ROTATION_RIGHT,   new PointF( 1,  0), new PointF( 36,  0)),
		new _HandleTemplateRec( RbConstants.Activity.HANDLE_STEP_ROTATION_LEFT,  new PointF(-1,  0), new PointF(-76,  0)),
		new _HandleTemplateRec( RbConstants.Activity.HANDLE_STEP_ROTATION_RIGHT, new PointF( 1,  0), new PointF( 76,  0)),
	};

	/**
	 * Each template row holds a handle type, its position relative to the frame center in units of
	 * the rotated half-width and half-height, and an extra offset in density-independent units.
	 * For example, HANDLE_UPPER_LEFT at (-1,-1) sits on the frame corner, while the scale handle
	 * with the same relative position is pushed further out along both axes.
	 */
	private static final int HANDLE_COUNT = handleTemplate.length;

	/**
	 * Base rectangle in unrotated coordinates; rotation about _center is applied only when
	 * drawing, hit-testing and computing bounds.
	 */
	private RectEx          _rect         = new RectEx();
	/**
	 * Kept equal to the center of _rect and recomputed wherever _rect changes.
	 */
	private PointF          _center       = new PointF();
	private RectEx          _boundsCache;
	/**
	 * Distances by which the content bounds extend beyond _rect on each side; setBaseBounds resets
	 * them to zero.
	 */
	private Insets          _outset       = new Insets();

	/**
	 * Also holds the outsets, angle, aspect flag and clamp limits captured at touchStart;
	 * touchMove and touchCancel work from these values.
	 */
	private _TouchStartInfo _start        = new _TouchStartInfo(); // start information for continual operation
	private handle_t[]      _handle       = null;
	/**
	 * Non-null exactly while a gesture is open, which is what touching() reports.
	 */
	private RbRubberBandAction _action;
	private RbConstants.ActionType _actionType;
	/**
	 * Relative position opposite the active handle; during a resize the action center is reported
	 * at this point.
	 */
	private PointF          _fixedPoint   = new PointF();
	private float           _hitTestMargin;

	// constants calculated from start information
	private PointF          _activePoint  = new PointF();
	/**
	 * Per-axis distance from the fixed point to the active handle in unrotated units: for the
	 * lower-right handle on a 200x100 rect it is (200,100). Its reciprocal in _normalize turns a
	 * drag into a scale change, and a zero component disables that axis.
	 */
	private PointF          _direction    = new PointF();
	private PointF          _normalize    = new PointF();
	/**
	 * Maps relative scale changes to the shift of the rect origin that keeps the fixed point
	 * still.
	 */
	private _Jacobian       _jacobian     = new _Jacobian();
	/**
	 * Angle from the center to the touch point when a rotation starts.
	 */
	private float           _initialAngle;

	// rotation step
	private float           _rotationStepRadian ;
	/**
	 * Number of steps applied so far in the current rotation; touchMove reports only when it
	 * changes.
	 */
	private int             _rotationStepNumber ;

	/**
	 * Size and scale limits form exclusive pairs: setting one zeroes the other, and the getters
	 * derive the zeroed one from the current _rect.
	 */
	private SizeF           _minSize      = new SizeF();
	private SizeF           _maxSize      = new SizeF();
	private PointF          _minScale     = new PointF();
	private PointF          _maxScale     = new PointF();

	// layout
	private Sprite          _sprite       = new Sprite();
	/**
	 * Radii, padding and offsets are multiplied by this inverted zoom so their on-screen size
	 * stays constant.
	 */
	private float           _scale        = 1;  // scale for suppressing zoom factor of owner view
	private float           _framePadding;
	/**
	 * Bitmask of handle types allowed to show.
	 */
	private int             _handleVisibility = RbConstants.Activity.HANDLES_ALL.toValule();
	private boolean         _hideInactiveHandles = false;
	private float           _angle;
	/**
	 * Unit vectors of the rotated x and y axes; setAngle keeps _e2 equal to _e1 turned by a right
	 * angle.
	 */
	private PointF          _e1           = new PointF(1, 0);
	private PointF          _e2           = new PointF(0, 1);

	/**
	 * Handles actually drawn and hit-tested. It starts at 0, so none appear until
	 * setHandleVisibility or a touch sets it, and it narrows to the active handle during a gesture
	 * when inactive handles are hidden.
	 */
	private int             _currentHandleVisibility;
	
	// helper
	private static int bit_position(int powerOf2) {

		final int _MultiplyDeBruijnBitPosition2[] =
		{
			0,  1, 28,  2, 29, 14, 24,  3,
			30, 22, 20, 15, 25, 17,  4,  8,
			31, 27, 13, 23, 21, 19, 16,  7,
			26, 12, 18,  6, 11,  5, 10,  9
		};
		// Looks up a position in the table using the top five bits of the product, then verifies
		// it. Any input that is not a single set bit, such as 0 or 6, fails the check and yields
		// -1.
		int pos = _MultiplyDeBruijnBitPosition2[((powerOf2 * 0x077cb531) >>> 27)];
		if ((1 << pos) != powerOf2) {
			pos = -1;
		}
		return pos;
	}

	// init
	public RbRubberBand() {
		// get framePadding
		final float logicalDensity = CmUtils.getApplicationContext().getResources().getDisplayMetrics().density;
		// Frame padding is two density-independent units, expressed in pixels.
		_framePadding = logicalDensity * 2;

		// init handles
		_handle = new handle_t[HANDLE_COUNT];
		for (int i = 0; i < HANDLE_COUNT; ++i) {
			_HandleTemplateRec temp = handleTemplate[i];
			_handle[i] = new handle_t();
			_handle[i].type = temp.type;
			_handle[i].relative = temp.relativePosition;
			// Offsets are converted to pixels here. Radius and margin are defaults that
			// setHandleStyle and setHandleMargin replace, and hitRadius2 stays unset until
			// setHandleStyle or updateHandles computes it.
			_handle[i].offset = new PointF(temp.offset.x * logicalDensity, temp.offset.y * logicalDensity);
			_handle[i].radius = 7.5f;
			_handle[i].margin = 5;
		}

		// The default maximum size also clears any max scale.
		setMaxSize(new SizeF(10000, 10000));

		// Default step for the step rotation handles, in degrees.
		_rotationStep = 45;
	}

	// hit testing
	private static RectEx rect_inset(RectEx rc, float dx, float dy) {
		// Shrinks the rect by dx and dy on each side; the callers pass negative values to grow it.
		return new RectEx(rc.x + dx, rc.y + dy, rc.width - dx * 2, rc.height - dy * 2);
	}

	// CGRectStandardize相当
	private static RectEx CGRectStandardize(float x, float y, float width, float height) {

	    // Moves the origin to the smaller edge when a size is negative: x 10 with width -4 gives x
	    // 6 and width 4.
	    float l = width < 0 ? x + width : x;
	    float t = height < 0 ? y + height : y;

	    return new RectEx(l, t, Math.abs(width), Math.abs(height));
	}

	private static Matrix newMatrix(float m11, float m12, float m21, float m22, float dx, float dy) {

		Matrix m = new Matrix();

		// Arguments follow the affine order a, b, c, d, tx, ty. Android's row-major layout needs
		// them transposed, so a point maps to (m11·x + m21·y + dx, m12·x + m22·y + dy).
		float [] nums = {
			m11, m21, dx,
			m12, m22, dy,
			0.0f, 0.0f, 1.0f
		};

		m.setValues(nums);

		return m;
	}

	// transform directly, assuming bounds is standardized.
	private static RectEx transformBounds(RectEx bounds, Matrix transform) {

		RectF rect = bounds.getRectF();
		// mapRect replaces the rect with the axis-aligned box around the transformed corners, so a
		// rotated frame yields its enclosing box.
		transform.mapRect(rect);
		return new RectEx(rect);
	}

	private static float limit_scale(float scale, float min, float max, boolean negatable) {
		// With negatable set, the magnitude is clamped and the sign kept: -3 with limits 0.5 and 2
		// becomes -2. A scale of exactly 0 takes the negative branch and becomes -min.
		if (negatable) {
			if (scale > 0) {
				return limit_scale(scale, min, max, false);
			} else {
				return -limit_scale(-scale, min, max, false);
			}
		} else {
			if (scale < min) return min;
			if (scale > max) return max;
			return scale;
		}
	}


	// Properties
	public Sprite sprite() {
		return _sprite;
	}

	public void setHandleMargin(float margin) {
		for (int i = 0; i < HANDLE_COUNT; ++i) {
			// Only the margin changes here; hitRadius2 picks it up at the next updateHandles or
			// setHandleStyle.
			_handle[i].margin = margin;
		}
	}
	//  Settings
	public RectEx baseBounds() {
		return _rect;
	}

	public void setBaseBounds(RectEx value) {
		_rect.set(value);
		// Outsets are dropped, so the content bounds equal the new rect until setContentBounds is
		// called.
		_outset.reset();
		_center.x = _rect.x + _rect.width  / 2;
		_center.y = _rect.y + _rect.height / 2;
		updateSprite();
	}

	public float angle() {
		return _angle;
	}

	public void setAngle(float value) {
		_angle = value;
		// The angle is in radians, as cos and sin take it.
		_e1.x = (float) Math.cos(value);
		_e1.y = (float) Math.sin(value);
		_e2.x = -_e1.y;
		_e2.y =  _e1.x;
		updateSprite();
	}

	public float zoom() {
		return 1 / _scale;
	}

	public void setZoom(float value) {
		// A zoom of 2 gives _scale 0.5, so a handle of radius 7.5 is drawn with radius 3.75 in
		// local units and looks unchanged once the view magnifies it.
		_scale = 1 / value;
		updateSprite();
	}

	public RectEx contentBounds() {
		// Standardizing keeps the result valid if the outsets make a size negative.
		return CGRectStandardize(_rect.x - _outset.left, _rect.y - _outset.top, _rect.width + _outset.left + _outset.right, _rect.height + _outset.top + _outset.bottom);
	}

	public void setContentBounds(RectEx value) {
		// Outsets are differences from _rect: rect (10,10,100,50) with content (0,5,120,60) gives
		// left 10, top 5, right 10 and bottom 5.
		_outset.left   = _rect.x - value.x;
		_outset.top    = _rect.y - value.y;
		_outset.right  = value.width  - _rect.width - _outset.left;
		_outset.bottom = value.height - _rect.height - _outset.top;
		updateSprite();
	}

	// Appearance
	public boolean visible() {
		return _sprite.isVisible();
	}

	public void setVisible(boolean value) {
		_sprite.setVisible(value);
		updateSprite();
	}

	private RbPathStyle _frameStyle;
	public RbPathStyle frameStyle() {
		return _frameStyle;
	}

	public void setFrameStyle(RbPathStyle value) {
		_frameStyle = value;
		updateSprite();
	}

	private RbHandleStyle _handleStyle;
	public RbHandleStyle handleStyle() {
		return _handleStyle;
	}

	public void setHandleStyle(RbHandleStyle value) {
		_handleStyle = value;
		// The style arrays are indexed by the bit position of each handle type.
		Bitmap[] images = _handleStyle.images();
		PointF [] centers = _handleStyle.center();
		for (int i = 0; i < HANDLE_COUNT; ++i) {
			final int idx = bit_position(_handle[i].type.toValule());
			Bitmap   image   = images[idx];
			PointF center  = centers[idx];
			_handle[i].image = image;
			_handle[i].pivot = center != null ? new PointF(center.x, center.y) : null;
			_handle[i].radius = _handleStyle.radius()[idx];
	        // The hit radius uses the current _scale; updateHandles refreshes it for visible
	        // handles.
	        final float hitRadius = (_handle[i].radius  + _handle[i].margin) * _scale;
	        _handle[i].hitRadius2 = hitRadius * hitRadius;
		}
		updateSprite();
	}

	// Handle visibility. (0-bitfield of Activity.)
	public int handleVisibility() {
		return _handleVisibility;
	}

	public void setHandleVisibility(int value) {
		_handleVisibility = value;
		_currentHandleVisibility = value;
		updateSprite();
	}

	// Hide interactive handles
	public boolean hideInteractiveHandles() {
		return _hideInactiveHandles;
	}

	public void setHideInteractiveHandles(boolean value) {
		if (_hideInactiveHandles != value) {
			_hideInactiveHandles = value;
			if (null != _action) {
				// Only an open gesture is affected here; otherwise the flag takes effect at the
				// next touchStart.
				_currentHandleVisibility = _hideInactiveHandles ? _action.activity().toValule() : _handleVisibility;
			}
		}
	}

	private boolean _hideFrame;
	// Hide Frame
	public boolean hideFrame() {
		return _hideFrame;
	}

	public void setHideFrame(boolean value) {
		_hideFrame = value;
	}

	// Keep aspect ratio
	private int _keepAspectRatio;

	// Rotation step in degrees (used by step rotation handles)
	private int _rotationStep;

	// Rotation step
	public int rotationStep() {
		return _rotationStep;
	}

	public void setRotationStep(int value) {
		_rotationStep = value;
	}

	// Keep aspect ratio
	public int keepAspectRatio() {
		return _keepAspectRatio;
	}

	public void setKeepAspectRatio(int value) {
		_keepAspectRatio = value;
	}

	// Display bounds
	private RectEx _displayBounds;

	// Display bounds
	public RectEx displayBounds() {
		return _displayBounds;
	}

	public void setDisplayBounds(RectEx value) {
		_displayBounds = value;
	}

	// Label
	private String _label;

	// Label
	public String label() {
		return _label;
	}

	public void setLabel(String value) {
		_label = value;
	}

	// Min size
	public SizeF minSize() {
		// A 200-wide rect with min scale 0.5 and no min size reports a min width of 100.
		return (_minSize.isEmpty()) ? new SizeF(_minScale.x * _rect.width, _minScale.y * _rect.height) : _minSize;
	}

	public void setMinSize(SizeF value) {
		_minSize.set(value);
		_minScale.x = _minScale.y = 0;
	}

	// Max size
	public SizeF maxSize() {
		return (_maxSize.isEmpty()) ? new SizeF(_maxScale.x * _rect.width, _maxScale.y * _rect.height) : _maxSize;
	}

	public void setMaxSize(SizeF value) {
		_maxSize.set(value);
		_maxScale.x = _maxScale.y = 0;
	}

	// Min scale
	public PointF minScale() {
		// Derived from the sizes when no scale is set; touchStart then clamps the result so that 1
		// stays in range.
		return (_minScale.x == 0 && _minScale.y == 0) ? new PointF(_minSize.width / _rect.width, _minSize.height / _rect.height) : _minScale;
	}

	public void setMinScale(PointF value) {
		_minScale.set(value);
		_minSize.height = _minSize.width = 0;
	}

	// Max scale
	public PointF maxScale() {
		return (_maxScale.x == 0 && _maxScale.y == 0) ? new PointF(_maxSize.width / _rect.width, _maxSize.height / _rect.height) : _maxScale;
	}

	public void setMaxScale(PointF value) {
		_maxScale.set(value);
		_maxSize.height = _maxSize.width = 0;
	}

	private boolean _invertible;

	public boolean invertible() {
		return _invertible;
	}

	public void setInvertible(boolean value) {
		_invertible = value;
	}

	// Behavior
	public boolean touching() {
		return _action != null;
	}

	public RectEx bounds() {
		RectEx rc = null;
		if (!visible()) {
			rc = new RectEx(0,0,0,0);
		} else {
			// The scaled padding plus the full line width is added on each side of the content
			// bounds before rotation.
			float outset = _scale * (_framePadding + _frameStyle.lineWidth());
			rc = rect_inset(contentBounds(), -outset, -outset);

			// R rotates about _center: a point p maps to center + rotation(p − center), because
			// the translation terms cancel the rotation of the center itself.
			final Matrix R = newMatrix(
				_e1.x, _e1.y, _e2.x, _e2.y,
				(1 - _e1.x) * _center.x + (0 - _e2.x) * _center.y,
				(0 - _e1.y) * _center.x + (1 - _e2.y) * _center.y
			);

			rc = transformBounds(rc, R);

			// The box is then widened to cover every visible handle circle.
			if ((_currentHandleVisibility & RbConstants.Activity.HANDLES_ALL.toValule()) != 0) {
				updateHandles();

				float xmin = rc.x;
				float xmax = xmin + rc.width ;
				float ymin = rc.y;
				float ymax = ymin + rc.height;

				for (int i = 0; i < HANDLE_COUNT; ++i) {
					handle_t h = _handle[i];
					if ((_currentHandleVisibility & h.type.toValule()) != 0) {
						float radius = _scale * h.radius;
						xmin = Math.min(xmin, h.center.x - radius);
						xmax = Math.max(xmax, h.center.x + radius);
						ymin = Math.min(ymin, h.center.y - radius);
						ymax = Math.max(ymax, h.center.y + radius);
					}
				}

				rc = new RectEx(xmin, ymin, xmax - xmin, ymax - ymin);
			}
		}
		return rc;
	}

	public RbRubberBandAction action() {
		return _action;
	}

	private boolean containsPoint(PointF p) {
		return hitTest(p) != RbConstants.Activity.NONE;
	}

	// local hit-test. point must be a local coordinate.
	public RbConstants.Activity hitTest(PointF point) {
		if ((_currentHandleVisibility & RbConstants.Activity.HANDLES_ALL.toValule()) != 0) {
			updateHandles();
			// Handles are tested from last to first, so scale and rotation handles win over frame
			// handles they overlap. A point inside a handle circle returns that handle's type
			// before the frame is checked.
			for (int i = HANDLE_COUNT - 1; i >= 0; --i) {
				if ((_currentHandleVisibility & _handle[i].type.toValule()) != 0) {
					final float dx = point.x - _handle[i].center.x;
					final float dy = point.y - _handle[i].center.y;
					if (dx * dx + dy * dy < _handle[i].hitRadius2) {
						return _handle[i].type;
					}
				}
			}
		}
		// The frame test uses the same outset as bounds, so touches on the stroke and the padding
		// count as the body.
		final float outset = _scale * (_framePadding + _frameStyle.lineWidth());
		final RectEx frameRect = rect_inset(contentBounds(), -outset, -outset);
		PointF hitPoint = new PointF(point.x, point.y);
		if (0 != _angle) {
			// rotate the point back around the center into the unrotated frame
			double length = Math.sqrt(Math.pow((point.x - _center.x),2) + Math.pow((point.y - _center.y),2));
			PointF pointD = new PointF(point.x - _center.x,point.y - _center.y);
			// When the point lies straight above or below the center, the angle is taken as a
			// right angle.
			double pointDRadians = Math.PI / 2;
			if (0 != pointD.x) {
				pointDRadians = Math.atan(pointD.y / pointD.x);
			}
			double hitAngle = pointDRadians  - _angle;
			hitPoint = new PointF((float)(length * Math.cos(hitAngle)), (float)(length * Math.sin(hitAngle)));
			hitPoint.x += _center.x;
			hitPoint.y += _center.y;
		}

		return frameRect.getRectF().contains(hitPoint.x, hitPoint.y) ? RbConstants.Activity.BODY : RbConstants.Activity.NONE;
	}

	public PointF getCenterOf(RbConstants.Activity activity) {
		PointF center = null;
	    if (activity != RbConstants.Activity.NONE) {
			if (activity == RbConstants.Activity.BODY) {
				// This returns the live field, not a copy, so it follows later moves.
				center = _center;
			} else {
				final int n = bit_position(activity.toValule());
				// Handle n-1 is looked up for bit position n; handle centers are those from the
				// last updateHandles.
				if (n > 0 && n <= HANDLE_COUNT) {
					center = _handle[n - 1].center;
				}
			}
		}
		return center;
	}

	public SizeF getSizeOf(RbConstants.Activity activity) {
		SizeF size = null;
		if (activity == RbConstants.Activity.NONE) {
			size = new SizeF();

		} else if (activity == RbConstants.Activity.BODY) {
			// Width and height gain the outset twice, once per side.
			float outset = _scale * 2 * (_framePadding + _frameStyle.lineWidth());
			size = new SizeF(contentBounds().width + outset, contentBounds().height + outset);
		} else {
			int n = bit_position(activity.toValule());
			if (n > 0 && n <= HANDLE_COUNT) {
				float l = _scale * _handle[n - 1].radius * 2;
				size = new SizeF(l, l);
			} else {
				size = new SizeF();
			}
		}
		return size;
	}

	public RbRubberBandAction touchStart(PointF point) {

		CmLog.debug("[RB]touchStart");

		// A miss returns null and leaves any open action and the geometry alone. Any hit opens a
		// new action, replacing one still open.
		final RbConstants.Activity activity = hitTest(point);
		if (activity == RbConstants.Activity.NONE) {
			return null;
		}
		_action = new RbRubberBandAction();
		_action.setType( RbConstants.ActionType.REACTED );
		_action.setActivity( activity );
		_action.setScale( new PointF(1, 1) );

		// touchMove measures every move from this snapshot, and touchCancel restores it.
		_start.rect.set( _rect );
		_start.outset.set( _outset );
		_start.x = point.x;
		_start.y = point.y;

		_currentHandleVisibility = _hideInactiveHandles ? activity.toValule() : _handleVisibility;

		if (activity == RbConstants.Activity.BODY) {
			// move action
			_actionType = RbConstants.ActionType.MOVED;
			_action.setCenter(_center);
		} else if ((activity.toValule() & RbConstants.Activity.HANDLES_TO_RESIZE_OR_SCALE.toValule()) != 0) {
			// resize or scale action
			_actionType = RbConstants.ActionType.RESIZED;
			// The fixed point is the relative position opposite the dragged handle.
			_activePoint.set( _handle[bit_position(activity.toValule()) - 1].relative );
			_fixedPoint.x = -_activePoint.x;
			_fixedPoint.y = -_activePoint.y;
			final float w_2 = _rect.width  / 2;
			final float h_2 = _rect.height / 2;
			PointF E1 = new PointF(_e1.x * w_2, _e1.y * w_2);
			PointF E2 = new PointF(_e2.x * h_2, _e2.y * h_2);
			// The action center is the fixed point in view coordinates. For the lower-right
			// handle, fixed (-1,-1) gives _center − E1 − E2, the upper-left corner of the rotated
			// rect.
			_action.setCenter( new PointF(_center.x + _fixedPoint.x * E1.x + _fixedPoint.y * E2.x,
										  _center.y +	_fixedPoint.x * E1.y + _fixedPoint.y * E2.y));
			
			if ((activity.toValule() & RbConstants.Activity.HANDLES_LEFT_RIGHT.toValule()) != 0) {
				_resizingX = true; _resizingY = false;
			} else if ((activity.toValule() & RbConstants.Activity.HANDLES_TOP_BOTTOM.toValule()) != 0) {
				_resizingX = false; _resizingY = true;
			} else {
				_resizingY = true; _resizingX = true;
			}
			// Scale handles always keep the aspect ratio; other handles do so when their bit is
			// set in keepAspectRatio().
			_start.keepAspectRatio = ((activity.toValule() & RbConstants.Activity.HANDLES_TO_SCALE.toValule()) != 0) || ((activity.toValule() & keepAspectRatio()) != 0);

			PointF v = new PointF ( -_fixedPoint.x * w_2, -_fixedPoint.y * h_2 );
			// At angle 0 this gives xx = (active.x − 1)·w/2. That is 0 for a right-side handle, so
			// x stays put, and −w for a left-side handle, so x moves by −w·scale change as the
			// width grows. When rotated, the terms also shift the rect so the fixed point stays
			// put on screen.
			_jacobian.xx = _e1.x * v.x - w_2;
			_jacobian.xy = _e2.x * v.y;
			_jacobian.yx = _e1.y * v.x;
			_jacobian.yy = _e2.y * v.y - h_2;

			_direction.x = (_activePoint.x - _fixedPoint.x) * w_2;
			_direction.y = (_activePoint.y - _fixedPoint.y) * h_2;
			_normalize.x = _direction.x != 0 ? 1 / _direction.x : 0;
			_normalize.y = _direction.y != 0 ? 1 / _direction.y : 0;
			PointF min = minScale();
			PointF max = maxScale();
			if( _start.keepAspectRatio) {
				// The limits are made uniform and widened to include 1, so the starting size is
				// always reachable.
				float minScale = Math.min(Math.max(min.x, min.y), 1.0f);
				float maxScale = Math.max(Math.min(max.x, max.y), 1.0f);
				_start.minScale = new PointF(minScale, minScale);
				_start.maxScale = new PointF(maxScale, maxScale);
			} else {
				_start.minScale = new PointF(Math.min(min.x,1.0f),Math.min(min.y,1.0f));
				_start.maxScale = new PointF(Math.max(max.x,1.0f),Math.max(max.y,1.0f));
			}
		} else if ((activity.toValule() & RbConstants.Activity.HANDLES_TO_ROTATE.toValule()) != 0) {
			// rotate action
			_actionType = RbConstants.ActionType.ROTATED;
			_action.setCenter(_center);
			_fixedPoint = new PointF();
			_start.angle = _angle;
			// Rotation is measured as the change of this angle around _center, which does not move
			// during the gesture.
			_initialAngle = (float)Math.atan2(point.y - _center.y, point.x - _center.x);
			if ((activity.toValule() & RbConstants.Activity.HANDLES_STEP_ROTATION.toValule()) != 0) {
				// Step handles rotate in multiples of rotationStep degrees; the others rotate in
				// one-degree steps.
				_rotationStepRadian = rotationStep() * ((float)Math.PI / 180);
			} else {
				_rotationStepRadian = (float)Math.PI / 180;
			}
			_rotationStepNumber = 0;
		} else {
			// Any hit other than the body, a resize/scale handle or a rotate handle is rejected.
			throw new CmException("RB001", "invalid activity");
		}
		return _action;
	}

	private boolean _resizingX;
	private boolean _resizingY;

	public RbRubberBandAction touchMove(PointF point) {
		if( _action == null ) {
			throw new CmException("RB002", "-[touchStart:] must be called first");
		}

		_action.setType( _actionType );
		// The displacement is taken from the touch start, not from the previous move, so each call
		// replaces earlier results.
		final PointF d = new PointF( point.x - _start.x, point.y - _start.y );
		switch( _actionType ) {
		case MOVED:
			_action.setDx( d.x );
			_action.setDy( d.y );
			_rect.x = _start.rect.x + d.x;
			_rect.y = _start.rect.y + d.y;
			_center.x = _rect.x + _rect.width  / 2;
			_center.y = _rect.y + _rect.height / 2;
			break;
		// Projects the drag onto the rotated axes, converts it to a relative scale through
		// _normalize and clamps it. A 200-wide rect dragged 50 along its x axis by the lower-right
		// handle gives 50/200 = 0.25, scale 1.25 and dw 50.
		case RESIZED: {
			// get relative displacement
			PointF d1 = new PointF(_e1.x * d.x + _e1.y * d.y,
								   _e2.x * d.x + _e2.y * d.y);

			// Calculate scale.
			PointF minScale = _start.minScale;
			PointF maxScale = _start.maxScale;

			if (_start.keepAspectRatio) {
				float dscale;
				// Edge handles use their only driven axis; corners take the larger of the two
				// relative changes.
				if (_direction.x == 0) {
					dscale =         d1.y * _normalize.y ;
				} else if (_direction.y == 0) {
					dscale =         d1.x * _normalize.x ;
				} else {
					dscale = Math.max(d1.x * _normalize.x, d1.y * _normalize.y);
				}
				// min and max scales are uniform when keeping aspect ratio
				dscale = limit_scale(1 + dscale, minScale.x, maxScale.x, invertible()) - 1;
				d1.x = dscale;
				d1.y = dscale;
			} else {
				d1.x *= _normalize.x;
				d1.y *= _normalize.y;
				d1.x = limit_scale(1 + d1.x, minScale.x, maxScale.x, invertible()) - 1;
				d1.y = limit_scale(1 + d1.y, minScale.y, maxScale.y, invertible()) - 1;
			}

			// The Jacobian turns the relative scale into the origin shift that keeps the fixed
			// point still.
			_action.setDx( _jacobian.xx * d1.x + _jacobian.xy * d1.y );
			_action.setDy( _jacobian.yx * d1.x + _jacobian.yy * d1.y );
			_action.setDw( _start.rect.width  * d1.x );
			_action.setDh( _start.rect.height * d1.y );
			_action.setScale( new PointF( 1 + d1.x, 1 + d1.y ) );

			// The rect is rebuilt from the snapshot, so clamping in one move never carries into
			// the next.
			_rect.x = _start.rect.x + _action.dx();
			_rect.y = _start.rect.y + _action.dy();
			_rect.width  = _start.rect.width  + _action.dw();
			_rect.height = _start.rect.height + _action.dh();
			_center.x = _rect.x + _rect.width  / 2;
			_center.y = _rect.y + _rect.height / 2;
			break;
		}
		case ROTATED: {
			float angle = (float)Math.atan2(point.y - _center.y, point.x - _center.x);
			float da = angle - _initialAngle;
			// The angle change is rounded to whole steps. With a 45-degree step (about 0.785 rad),
			// a change of 0.5 rad rounds to 1 step and applies exactly 45 degrees.
			int n = Math.round(da / _rotationStepRadian);
			if (n == _rotationStepNumber) {
				// No new step means no update: the caller gets null and the sprite is not redrawn.
				return null;
			}
			_action.setDa( n * _rotationStepRadian );
			_rotationStepNumber = n;
			// setAngle recomputes the axes from the snapshot angle plus the whole steps.
			setAngle( _start.angle + _action.da() );
			break;
		}
		default:
			throw new CmException("RB003", "invalid activity");
		}

		updateSprite();
		return _action;
	}

	public RbRubberBandAction touchEnd(PointF point) {
		CmLog.debug("[RB]touchEnd");
		if (_action == null) {
			throw new CmException("RB004", "- [touchStart:] must be called first");
		}
		// The final point is applied first and its result discarded, so a rotation with no new
		// step still returns the open action.
		touchMove(point);
		RbRubberBandAction action = _action;
		_action = null;
		// Visibility goes back to the configured set once the gesture closes.
		_currentHandleVisibility = _handleVisibility;
		return action;
	}

	public void touchCancel() {
		if (_action == null) {
			return;
		}
		_action = null;
		// The geometry returns to the snapshot; setAngle restores the angle and redraws.
		_rect.set(_start.rect);
		_outset.set(_start.outset);
		_center.x = _rect.x + _rect.width  / 2;
		_center.y = _rect.y + _rect.height / 2;
		_currentHandleVisibility = _handleVisibility;
		setAngle(_start.angle);
	}

	//  Coordinate conversion
	private void updateHandles() {

		// Half the line width puts handles on the middle of the frame stroke, whereas bounds and
		// hitTest use the full width.
		final float framePadding = _scale * (_framePadding + _frameStyle.lineWidth() / 2);

		final RectEx frameRect = rect_inset(contentBounds(), -framePadding, -framePadding);
		PointF center = new PointF(_center.x, _center.y);
		// Shifts from the center of _rect to the center of the content bounds.
		center.x += (_outset.right  - _outset.left) / 2;
		center.y += (_outset.bottom - _outset.top ) / 2;
		PointF E1 = new PointF(_e1.x * frameRect.width / 2, _e1.y * frameRect.width / 2);
		PointF E2 = new PointF (_e2.x * frameRect.height / 2, _e2.y * frameRect.height / 2);
		for (int i = 0; i < HANDLE_COUNT; ++i) {
			if ((_currentHandleVisibility & _handle[i].type.toValule()) != 0) {
				// Position = content center + relative position times the rotated half extents +
				// the offset turned by the axes and scaled.
				_handle[i].center = new PointF(
					center.x + _handle[i].relative.x * E1.x + _handle[i].relative.y * E2.x + (_handle[i].offset.x * _e1.x + _handle[i].offset.y * _e2.x) * _scale,
					center.y + _handle[i].relative.x * E1.y + _handle[i].relative.y * E2.y + (_handle[i].offset.x * _e1.y + _handle[i].offset.y * _e2.y) * _scale);

		        // The hit radius is refreshed with the current _scale for visible handles only.
		        final float r = (_handle[i].radius  + _handle[i].margin) * _scale;
		        _handle[i].hitRadius2 = r * r;
			}
		}
	}

	private void updateSprite() {

		// Until a frame style is set, or while hidden, nothing is drawn until a later setter
		// redraws.
		if (!visible() || _frameStyle == null) {
			return; // avoid exception
		}

		Graphics g = _sprite.getGraphics();
		g.clear();

		final float framePadding = _scale * (_framePadding + _frameStyle.lineWidth() / 2);

		final RectEx frameRect = rect_inset(contentBounds(), -framePadding, -framePadding);
		// The sprite origin is the content center, so everything below is drawn in local
		// coordinates centered on 0 and rotated by the sprite.
		_sprite.setX( _center.x + (_outset.right  - _outset.left) / 2 );
		_sprite.setY( _center.y + (_outset.bottom - _outset.top ) / 2 );
		_sprite.setRotation( this.angle() );

		float W = frameRect.width / 2;
		float H = frameRect.height / 2;

		// draw frame
		if (!hideFrame()) {
			_frameStyle.applyToGraphics(g, _scale);
			g.drawRect(-W, -H, frameRect.width, frameRect.height);
		}

		// draw handles
		for (int i = 0; i < HANDLE_COUNT; ++i) {
			if ((_currentHandleVisibility & _handle[i].type.toValule()) != 0) {
				// Unrotated local position of the handle; the sprite's rotation turns it.
				float X = _handle[i].relative.x * W + _handle[i].offset.x * _scale;
				float Y = _handle[i].relative.y * H + _handle[i].offset.y * _scale;
				if (_handle[i].image == null) {
					g.drawCircle(X, Y, _handle[i].radius * _scale);
				} else {
					// Shifting by the scaled pivot puts the image's pivot point on the handle
					// position.
					X -= _handle[i].pivot.x * _scale;
					Y -= _handle[i].pivot.y * _scale;
					Rect src = RectEx.newRect(0, 0, _handle[i].image.getWidth(), _handle[i].image.getHeight());
					// The image is drawn at its pixel size times _scale.
					RectF dst = RectEx.newRectF(X, Y, src.width() * _scale, src.height() * _scale);
					g.drawImage(_handle[i].image, src, dst);
				}
			}
		}
	}
}
