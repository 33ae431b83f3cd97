/*
 * Fits a base path into a rotated frame and grows it by a margin that scales with the object's
 * scale. The base path and the generated path are kept separately; the frame's translate and
 * rotate parts are stored once, and the size-plus-margin scale is applied afresh each time
 * generatePath runs.
 */
package com.zenvitec.un.draw2.library.overlay.graphics;

import android.graphics.Matrix;

import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.share.Path;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;

class DrOvGraphicMarginedPath extends DrOvGraphicPath
{
    private final Matrix m_transform = new Matrix();
	private final SizeF m_size = new SizeF();
	private Path m_basePath;
	private float m_margin;

	DrOvGraphicMarginedPath(final Path path, final DrStSimplePenStyle style, final RectEx frame, final float angle, final float margin)
	{
		super(path, style);
		// The superclass stored the given path in m_path; it is moved to m_basePath and m_path
		// becomes the output buffer, which stays empty until setScale or resetPath calls
		// generatePath.
		m_basePath = m_path;
	    m_path = Path.create();
        m_transform.setTranslate(IOSUtil.CGRectGetMidX(frame), IOSUtil.CGRectGetMidY(frame));
        m_transform.preRotate((float)Math.toDegrees(angle));
        m_size.set(frame.width, frame.height);
        m_margin = margin;
	}

	void resetPath(final Path path, final DrStSimplePenStyle style, final RectEx frame, final float angle, final float margin)
	{
	    // super.resetPath overwrites m_path with the new base path, so the output buffer is held
	    // here and put back afterwards.
	    final Path temp = m_path;
	    super.resetPath(path, style);
	    m_basePath = m_path;
	    m_path = temp;
	    m_transform.setTranslate(IOSUtil.CGRectGetMidX(frame), IOSUtil.CGRectGetMidY(frame));
	    m_transform.preRotate((float)Math.toDegrees(angle));
	    m_size.set(frame.width, frame.height);
	    m_margin = margin;
	    generatePath();
	}

	@Override
	void setScale(final float scale)
	{
	    super.setScale(scale);
	    // The margin depends on the scale, so the path has to be rebuilt whenever the scale
	    // changes.
	    generatePath();
	}

	private void generatePath()
	{
	    // The margin is added on both sides, e.g. margin 3 at scale 2 gives delta 12, turning a
	    // 100×40 frame into 112×52.
	    final float delta = 2.0f * m_margin * m_scale;
	    // A copy is scaled so that m_transform keeps only translate and rotate, and repeated calls
	    // do not pile up scales.
	    Matrix transform = new Matrix(m_transform);
	    transform.preScale(m_size.width + delta, m_size.height + delta);
	    m_basePath.transform(transform, m_path);
	}
}
