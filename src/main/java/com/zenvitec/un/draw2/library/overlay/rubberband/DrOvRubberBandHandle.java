/*
 * Represents one handle image on a rubber band. Its frame lies in the band sprite's local space
 * and is placed from a relative origin and offset or, for extra handles, from a center point given
 * in parent space. Changes to the center or to visibility are reported to the owning band through
 * updateHandle. hitTest checks the frame grown by a margin and can also report the distance to the
 * frame center.
 */
package com.zenvitec.un.draw2.library.overlay.rubberband;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zenvitec.cm.SizeF;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.un.draw2.library.utility.IOSUtil;

import java.security.InvalidParameterException;

public class DrOvRubberBandHandle {
	
	public enum Position {
		NONE,
		FRAME_LEFT,
		FRAME_RIGHT,
		FRAME_TOP,
		FRAME_BOTTOM,
		FRAME_LEFT_TOP,
		FRAME_LEFT_BOTTOM,
		FRAME_RIGHT_TOP,
		FRAME_RIGHT_BOTTOM,
		OUTSIDE_LEFT,
		OUTSIDE_RIGHT,
		OUTSIDE_TOP,
		OUTSIDE_BOTTOM,
		OUTSIDE_LEFT_TOP,
		OUTSIDE_LEFT_BOTTOM,
		OUTSIDE_RIGHT_TOP,
		OUTSIDE_RIGHT_BOTTOM,
		OUTSIDE_2_LEFT,
		OUTSIDE_2_RIGHT,
		OUTSIDE_2_TOP,
		OUTSIDE_2_BOTTOM,
		OUTSIDE_2_LEFT_TOP,
		OUTSIDE_2_LEFT_BOTTOM,
		OUTSIDE_2_RIGHT_TOP,
		OUTSIDE_2_RIGHT_BOTTOM,
		}
	
	
	public enum FunctionType {
		NONE,
		MOVE,
		RESIZE,
		RESIZE_X,
		RESIZE_Y,
		SCALE,
		ROTATE,
		STEP_ROTATE,
		EXTRA_HANDLE,
		}
	
	private int								m_uid;
	private	DrOvRubberBandHandleOwner		m_owner;
	/**
	 * m_centerPoint is in the sprite's parent space, while m_center is the image's own middle in
	 * pixels and serves as the anchor when m_frame is placed.
	 */
	private final PointF	m_centerPoint			= new PointF();
	private final SizeF		m_size					= new SizeF();
	private final PointF	m_center				= new PointF();
	private final Rect		m_source				= new Rect();
	final PointF			origin 					= new PointF();
	final PointF			offset 					= new PointF();
	DrOvRubberBand			rubberband				= null;
	/**
	 * When this is EXTRA_HANDLE_MOVED, the frame follows m_centerPoint instead of origin and
	 * offset.
	 */
	DrOvRubberBandAction.Type			action			= null;
	private Position		m_position				= null;
	private	final RectF		m_frame					= new RectF();
	private Bitmap			m_image;
	private boolean			m_isVisible;
	private boolean			m_isEnabled;
	
	public DrOvRubberBandHandle(Bitmap image) {
		// A null image is rejected because the size, source rect and anchor all come from it.
		if (image == null) throw new InvalidParameterException();
		m_image = image;
		m_size.set      (image.getWidth(), image.getHeight());
		m_source.set    (0, 0, image.getWidth(), image.getHeight());
		m_center.set    (m_size.width/2, m_size.height/2);
		m_isVisible = true;
		m_isEnabled = true;
		m_position = Position.NONE;
		}
	
	public Position position() {return m_position;}
	public void setPosition(Position value) {m_position = value;}
	
	public Bitmap image() {return m_image;}
	public PointF centerPoint() {return m_centerPoint;}
	public void setCenterPoint(PointF centerPoint) {
		m_centerPoint.set(centerPoint);
		if (rubberband != null) {
			rubberband.updateHandle(this, m_frame);
			}
		}
	
	public RectF bounds() {
		RectF	rect = new RectF();
		// Needs rubberband to be set; it maps the local frame through the sprite matrix into
		// parent coordinates.
		rubberband.sprite().getMatrix().mapRect(rect, m_frame);
		return rect;
		}
	
	public boolean isVisible() {return m_isVisible;}
	public void setIsVisible(boolean isVisible) {setIsVisible(isVisible, true);}
	void setIsVisible(boolean isVisible, boolean repaint) {
		// Showing is refused while the handle is disabled, hiding is always allowed, and an
		// unchanged state does nothing.
		if ((!isVisible || isEnabled()) && isVisible != m_isVisible) {
			m_isVisible = isVisible;
			if (rubberband != null) {
				/* RubberHandleが表示非表示を切り替えたことを RubberBandに通知 */
				rubberband.updateHandle(this, repaint);
				}
			}
		}
	
	public boolean isEnabled() {return m_isEnabled;}
	public void	setIsEnabled(boolean isEnabled) {
		m_isEnabled = isEnabled;
		// Disabling also hides the handle, but enabling it again does not show it.
		if (!isEnabled && m_isVisible) {
			setIsVisible(false);
			}
		}
	public int uid() { return m_uid;}
	public void setUid(int value) { m_uid = value;}
	
	public DrOvRubberBandHandleOwner owner() { return m_owner;}
	public void setOwner(DrOvRubberBandHandleOwner value) { m_owner = value;}
	
	RectF frame() {return m_frame;}
	void updateGeometry(float width, float height, float scale, float density) {
		if (action == DrOvRubberBandAction.Type.EXTRA_HANDLE_MOVED) {
			updateExtraHandleFrameForScale(scale/density);
			}
		else {
			float	rawscale = scale/density;
			// With origin.x 1, width 200, offset.x 10, scale 2, density 2 and a 20-pixel image
			// (anchor 10), rawscale is 1, so left is 200+20-10 = 210 and right is 230. signum
			// flips the offset when the width is negative.
			m_frame.left	= (origin.x * width) + (Math.signum(width) * offset.x * scale) - (m_center.x * rawscale);
			m_frame.top		= (origin.y * height) + (Math.signum(height) * offset.y * scale) - (m_center.y * rawscale);
			m_frame.right	= m_frame.left + (m_size.width * rawscale);
			m_frame.bottom	= m_frame.top + (m_size.height * rawscale);
			}
		}
	
	boolean hitTest(PointF point, float margin, float[] vicinity) {
		boolean	result = false;
		if (IOSUtil.CGRectContainsPoint(IOSUtil.CGRectInset(m_frame, -margin, -margin), point)) {
			if (vicinity != null) {
				// vicinity[0] receives the distance from the frame center, so a caller can pick
				// the nearest of several handles that are hit.
				vicinity[0] = (float)Math.hypot(m_frame.centerX() - point.x, m_frame.centerY() - point.y);
				}
			result = true;
			}
		return result;
		}
	
	void drawInContext(Graphics graphics) {
		graphics.drawImage(m_image, m_source, m_frame);
		}
	
	void updateExtraHandleFrameForScale(float scale) {
		// Converts the parent-space center into local space and centers the scaled image on it.
		offset.set(rubberband.sprite().parentToLocal(m_centerPoint));
		m_frame.left	= offset.x - (m_center.x * scale);
		m_frame.top		= offset.y - (m_center.y * scale);
		m_frame.right	= m_frame.left + (m_size.width * scale);
		m_frame.bottom	= m_frame.top + (m_size.height * scale);
		}
	
}//DrOvRubberBandHandle
