/*
 * Maintains a selection frame (a "rubber band") around a rectangle of content and the handles
 * attached to it, and turns touches on them into actions that are passed to an owner. Content
 * bounds, rotation, padding, minimum sizes and the current zoom scale feed updateGeometry, which
 * sizes a frame centred on the sprite's origin, places the sprite at the content centre,
 * repositions handles and redraws into the sprite that setLayer attaches to a layer. A touch first
 * goes through hitTestByTouch or beginMoveByTouch, which pick the frame or a handle and check
 * permission. Then touchBegan creates an action, and touchMoved, touchEnded or touchCancelled
 * update it and forward it. The list of visible handles is cached and dropped whenever the handle
 * set or their visibility may have changed.
 */
package com.zenvitec.un.draw2.library.overlay.rubberband;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandle.Position;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class DrOvRubberBand {
    /**
     * Equals the number of Position constants and sizes m_fixedHandles. The placement table below
     * is also indexed by ordinal, so its 25 entries must stay in the same order as Position.
     */
    private static final int FIXED_HANDLE_COUNT = EnumSet.allOf(Position.class).size();
    // Indexed by Position ordinal: origin (relative to frame size) and offset of each fixed handle
    private static final FixedHandleProperty[] FIXED_HANDLE_POSITION = {
        null,
        FixedHandleProperty.create(-0.5f, 0, 0, 0),
        FixedHandleProperty.create(0.5f, 0, 0, 0),
        FixedHandleProperty.create(0, -0.5f, 0, 0),
        FixedHandleProperty.create(0, 0.5f, 0, 0),
        FixedHandleProperty.create(-0.5f, -0.5f, 0, 0),
        FixedHandleProperty.create(-0.5f, 0.5f, 0, 0),
        FixedHandleProperty.create(0.5f, -0.5f, 0, 0),
        FixedHandleProperty.create(0.5f, 0.5f, 0, 0),
        FixedHandleProperty.create(-0.5f, 0, -36, 0),
        FixedHandleProperty.create(0.5f, 0, 36, 0),
        FixedHandleProperty.create(0, -0.5f, 0, -36),
        FixedHandleProperty.create(0, 0.5f, 0, 36),
        FixedHandleProperty.create(-0.5f, -0.5f, -26, -26),
        FixedHandleProperty.create(-0.5f, 0.5f, -26, 26),
        FixedHandleProperty.create(0.5f, -0.5f, 26, -26),
        FixedHandleProperty.create(0.5f, 0.5f, 26, 26),
        FixedHandleProperty.create(-0.5f, 0, -72, 0),
        FixedHandleProperty.create(0.5f, 0, 72, 0),
        FixedHandleProperty.create(0, -0.5f, 0, -72),
        FixedHandleProperty.create(0, 0.5f, 0, 72),
        FixedHandleProperty.create(-0.5f, -0.5f, -52, -52),
        FixedHandleProperty.create(-0.5f, 0.5f, -52, 52),
        FixedHandleProperty.create(0.5f, -0.5f, 52, -52),
        FixedHandleProperty.create(0.5f, 0.5f, 52, 52)
    };

    /**
     * Holds one table entry; setHandle copies both points into the handle with set, so the shared
     * table entries are not handed out.
     */
    private static class FixedHandleProperty
    {
        final PointF origin = new PointF();
        final PointF offset = new PointF();

        static FixedHandleProperty create(float ox, float oy, float x, float y)
        {
            FixedHandleProperty ins = new FixedHandleProperty();
            ins.origin.set(ox, oy);
            ins.offset.set(x, y);
            return ins;
        }
    }

    /**
     * Decides whether touches are allowed and receives every action; when null, the layer's
     * enableNonOwnerRubberBands setting decides instead.
     */
    private DrOvRubberBandOwner m_owner;
    private DrOvRubberBandLayer m_layer;
    /**
     * All frame and handle drawing goes into this sprite's graphics; it is positioned at the
     * content centre and rotated, so frame coordinates are local and centred on zero.
     */
    private final Sprite m_sprite = new Sprite();
    private boolean m_isVisible = true;
    private DrUtId m_uid;

    /**
     * Chooses the action a fixed handle triggers by default, for example OUTSIDE_LEFT gives
     * FRAME_ROTATED and OUTSIDE_RIGHT_BOTTOM gives FRAME_RESIZED.
     */
    static DrOvRubberBandAction.Type defaultActionForPosition(Position position)
    {
        int pos = position.ordinal();
        DrOvRubberBandAction.Type type;
        // Relies on Position declaring every frame position contiguously from FRAME_LEFT to
        // FRAME_RIGHT_BOTTOM; all of them resize.
        if((pos >= Position.FRAME_LEFT.ordinal() && pos <= Position.FRAME_RIGHT_BOTTOM.ordinal())) {
            type = DrOvRubberBandAction.Type.FRAME_RESIZED;
        } else {
            switch (position) {
                case OUTSIDE_LEFT:
                case OUTSIDE_RIGHT:
                case OUTSIDE_2_LEFT:
                case OUTSIDE_2_RIGHT: type = DrOvRubberBandAction.Type.FRAME_ROTATED; break;
                case OUTSIDE_LEFT_TOP:
                case OUTSIDE_RIGHT_BOTTOM: type = DrOvRubberBandAction.Type.FRAME_RESIZED; break;
                // Any position not listed, including those with no mapping, throws, so setHandle
                // with such a position fails before storing the handle.
                default: throw new InvalidParameterException("ActionType for the argument is not defined");
            }
        }
        return type;
    }

    public DrOvRubberBandOwner owner()
    {
        return m_owner;
    }

    public void setOwner(DrOvRubberBandOwner value)
    {
        m_owner = value;
    }

    public DrOvRubberBandLayer layer()
    {
        return m_layer;
    }

    /**
     * A non-null layer adds the sprite as its child without detaching it from an earlier layer,
     * and null detaches from the current layer, so the expected order is set a layer, then pass
     * null before setting another.
     */
    public void setLayer(DrOvRubberBandLayer layer)
    {
        if (layer != null) {
            layer.sprite().addChild(m_sprite);
        } else {
            m_layer.sprite().removeChild(m_sprite);
        }
        m_layer = layer;
    }

    /**
     * When true, touchEnded skips the final update, so the owner gets the action as it stood after
     * the last move.
     */
    private boolean m_ignoreTouchEndVariation = false;
    public boolean ignoreTouchEndVariation() { return m_ignoreTouchEndVariation; }
    public void setIgnoreTouchEndVariation(boolean value) { m_ignoreTouchEndVariation = value; }

    public DrUtId uid() {
        return m_uid;
    }

    public void setUid(DrUtId uid) {
        m_uid = uid;
    }

    private final RectEx m_contentBounds = new RectEx();

    public RectEx contentBounds()
    {
        return m_contentBounds;
    }

    /**
     * The bounds are copied into the owned RectEx, then the frame is rebuilt and redrawn
     * immediately.
     */
    public void setContentBounds(RectEx contentBounds)
    {
        m_contentBounds.set(contentBounds);
        updateGeometry();
    }

    private float m_angleInRadians;

    public float angleInRadians()
    {
        return m_angleInRadians;
    }

    public void setAngleInRadians(float angleInRadians)
    {
        // Only rotates the sprite; the frame size does not depend on the angle, so no geometry
        // update or redraw is needed.
        m_angleInRadians = angleInRadians;
        m_sprite.setRotation(angleInRadians);
    }

    private final SizeF m_minContentSize = new SizeF();

    public SizeF minContentSize()
    {
        return m_minContentSize;
    }

    /**
     * Values are stored unscaled and multiplied by the current scale in minScale; like the other
     * size and padding setters here, this does not rebuild the geometry until the next
     * updateGeometry.
     */
    public void setMinContentSize(SizeF value)
    {
        m_minContentSize.set(value);
    }

    private final SizeF m_minFrameSize = new SizeF();

    public SizeF minFrameSize()
    {
        return m_minFrameSize;
    }

    public void setMinFrameSize(SizeF value)
    {
        m_minFrameSize.set(value);
    }

    private final SizeF m_minExtraHandleableFrameSize = new SizeF();

    public SizeF minExtraHandleableFrameSize()
    {
        return m_minExtraHandleableFrameSize;
    }

    public void setMinExtraHandleableFrameSize(SizeF value)
    {
        m_minExtraHandleableFrameSize.set(value);
    }

    DrStSimplePenStyle m_frameStyle;

    public DrStSimplePenStyle frameStyle()
    {
        return m_frameStyle;
    }

    /**
     * The drawn style is m_scaledFrameStyle, which is only refreshed in setScale, so a new style
     * shows after the next setScale.
     */
    public void setFrameStyle(DrStSimplePenStyle value)
    {
        m_frameStyle = value;
    }

    private float m_framePadding;

    public float framePadding()
    {
        return m_framePadding;
    }

    public void setFramePadding(float value)
    {
        m_framePadding = value;
    }

    private boolean m_optimizeFrameForZoom;

    public boolean optimizeFrameForZoom()
    {
        return m_optimizeFrameForZoom;
    }

    public void setOptimizeFrameForZoom(boolean value)
    {
        m_optimizeFrameForZoom = value;
    }

    private int m_rotationStep;

    public int rotationStep()
    {
        return m_rotationStep;
    }

    public void setRotationStep(int value)
    {
        m_rotationStep = value;
    }

    private float m_touchMargin;

    public float touchMargin()
    {
        return m_touchMargin;
    }

    public void setTouchMargin(float value)
    {
        m_touchMargin = value;
    }

    private float[] m_adsorptionAngles;

    public float[] adsorptionAngles()
    {
        return m_adsorptionAngles;
    }

    public void setAdsorptionAngles(float[] value)
    {
        m_adsorptionAngles = value;
    }

    private float m_adsorptionMargin;

    public float adsorptionMargin()
    {
        return m_adsorptionMargin;
    }

    public void setAdsorptionMargin(float value)
    {
        m_adsorptionMargin = value;
    }

    private boolean m_keepAspectRatio = false;

    public boolean keepAspectRatio()
    {
        return m_keepAspectRatio;
    }

    public void setKeepAspectRatio(boolean value)
    {
        m_keepAspectRatio = value;
    }

    private boolean m_isReversible = false;

    public boolean isReversible()
    {
        return m_isReversible;
    }

    public void setIsReversible(boolean value)
    {
        m_isReversible = value;
    }

    private boolean m_frameVisibility = true;

    public boolean frameVisibility() {
        return m_frameVisibility;
    }

    public void setFrameVisibility(boolean frameVisibility) {
        if(m_frameVisibility != frameVisibility) {
            m_frameVisibility = frameVisibility;
            updateContents();
        }
    }

    /**
     * True only when every non-null fixed handle is visible; with no fixed handles set it is true.
     */
    public boolean handleVisibility()
    {
        boolean result = true;
        for(DrOvRubberBandHandle handle: m_fixedHandles) {
            if(handle != null && !handle.isVisible()) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Applies to every fixed handle present, then redraws from the visible-handle list.
     */
    public void setHandleVisibility(boolean handleVisibility)
    {
        for(DrOvRubberBandHandle handle : m_fixedHandles) {
            if(handle != null) {
                handle.setIsVisible(handleVisibility, false);
            }
        }
        updateContents();
    }

    /**
     * True only if every extra handle is visible; with no extra handles it is true.
     */
    public boolean extraHandleVisibility()
    {
        boolean result = true;
        for(DrOvRubberBandHandle handle : m_extraHandles) {
            if(!handle.isVisible()) {
                result = false;
                break;
            }
        }
        return result;
    }

    public void setExtraHandleVisibility(boolean extraHandleVisibility)
    {
        for(DrOvRubberBandHandle handle : m_extraHandles) {
            handle.setIsVisible(extraHandleVisibility, false);
        }
        updateContents();
    }

    /**
     * An action exists from touchBegan until touchEnded or touchCancelled clears it.
     */
    public boolean isActive()
    {
        return m_action != null;
    }

    private DrOvRubberBandAction m_action = null;

    public DrOvRubberBandAction action()
    {
        return m_action;
    }

    /**
     * Returned as a new RectEx in the parent's coordinates; hit tests use it as a coarse check
     * before converting points to local space.
     */
    public RectEx bounds()
    {
        return new RectEx(m_sprite.bounds());
    }

    private DrOvRubberBandHandle[] m_fixedHandles = new DrOvRubberBandHandle[FIXED_HANDLE_COUNT];
    private ArrayList<DrOvRubberBandHandle> m_extraHandles = new ArrayList<>();
    /**
     * Returns a copy taken under the lock, so callers may iterate while handles are added or
     * removed.
     */
    public List<DrOvRubberBandHandle> extraHandles()
    {
        synchronized (m_extraHandles) {
            return new ArrayList<>(m_extraHandles);
        }
    }

    public DrOvRubberBandHandle getHandleAtPosition(Position position)
    {
        return m_fixedHandles[position.ordinal()];
    }
    /**
     * Replacing a handle with itself does nothing. Otherwise the old handle is detached and moved
     * to NONE, and the new one gets its placement from the table and its default action, which may
     * throw for positions without one.
     */
    public void setHandle(DrOvRubberBandHandle handle, Position position)
    {
        DrOvRubberBandHandle oldHandle = m_fixedHandles[position.ordinal()];
        if (oldHandle == handle) {
            return;
        }

        // The visible set may change, so the cache is dropped before anything else.
        m_visibleHandles = null;

        if (oldHandle != null) {
            oldHandle.rubberband = null;
            oldHandle.setPosition(Position.NONE);
        }
        if (handle != null) {
            handle.rubberband = this;
            handle.origin.set(FIXED_HANDLE_POSITION[position.ordinal()].origin);
            handle.offset.set(FIXED_HANDLE_POSITION[position.ordinal()].offset);
            handle.action = defaultActionForPosition(position);
            handle.setPosition(position);
        }
        m_fixedHandles[position.ordinal()] = handle;
        if (handle != null) {
            // Positions the new handle with the current frame so it is correct before any redraw.
            handle.updateGeometry(m_frameWidth, m_frameHeight, m_scale, m_density);
        }
        // Redraws only when a visible handle appears or disappears.
        if ((oldHandle != null && oldHandle.isVisible()) || (handle != null && handle.isVisible())) {
            updateContents();
        }
    }
    /**
     * The handle is attached and always triggers EXTRA_HANDLE_MOVED. ArrayList accepts duplicates,
     * so adding the same handle twice lists it twice.
     */
    public void addExtraHandle(DrOvRubberBandHandle handle)
    {
        synchronized (m_extraHandles) {
            m_extraHandles.add(handle);
            // A hidden handle does not change the visible list, so the cache is kept.
            if (handle.isVisible()) {
                m_visibleHandles = null;
            }
        }

        handle.rubberband = this;
        handle.action = DrOvRubberBandAction.Type.EXTRA_HANDLE_MOVED;
        handle.updateGeometry(m_frameWidth, m_frameHeight, m_scale, m_density);
        if (m_isVisible) {
            updateContents();
        }
    }
    /**
     * Removes only the first matching entry, but the handle is detached even if it was not in the
     * list.
     */
    public void removeExtraHandle(DrOvRubberBandHandle handle)
    {
        synchronized (m_extraHandles) {
            m_extraHandles.remove(handle);
            handle.rubberband = null;
            if (handle.isVisible()) {
                m_visibleHandles = null;
            }
        }
        if (m_isVisible) {
            updateContents();
        }
    }
    /**
     * Detaches every extra handle, then always drops the cache and redraws.
     */
    public void removeAllExtraHandles()
    {
        synchronized (m_extraHandles) {
            for (DrOvRubberBandHandle handle : m_extraHandles) {
                handle.rubberband = null;
            }
            m_extraHandles.clear();
            m_visibleHandles = null;
        }
        updateContents();
    }
    public boolean checkExtraHandle(DrOvRubberBandHandle handle)
    {
        synchronized (m_extraHandles) {
            return m_extraHandles.indexOf(handle) >= 0;
        }
    }

    /**
     * Tests handles first with the scaled margin and no distance output, then the frame grown by
     * that margin on each side. For example, a margin of 10 at scale 2 turns a 100 by 60 frame
     * into a 140 by 100 accepted area around the centre.
     */
    public boolean hitTestPoint(PointF point)
    {
        // まずは大雑把に bounds のチェック
        if (!IOSUtil.CGRectContainsPoint(bounds(), point)) {
            return false;
        }

        // ローカル座標に変換
        PointF localPoint = m_sprite.parentToLocal(point);
        final float scaledMargin = m_touchMargin * m_scale;

        // ハンドルのチェック
        ArrayList<DrOvRubberBandHandle> visibleHandles = visibleHandles();

        for (DrOvRubberBandHandle handle : visibleHandles) {
            if (handle.hitTest(localPoint, scaledMargin, null)) {
                return true;
            }
        }
        // フレームのチェック
        // フレームは frameBounds を使う
        RectF marginFrameBounds = IOSUtil.CGRectInset(m_frameBounds, -scaledMargin, -scaledMargin);
        return IOSUtil.CGRectContainsPoint(marginFrameBounds, localPoint);
    }

    /**
     * Always stored with positive width and height centred on zero; the flip in updateGeometry
     * only negates m_frameWidth and m_frameHeight.
     */
    final private RectF m_frameBounds = new RectF();
    private float m_frameWidth;
    private float m_frameHeight;

    /**
     * Zoom factor applied to margins, minimum sizes and thresholds; density comes from the layer's
     * overlay in setScale.
     */
    private float m_scale = 1;
    private float m_density = 1;

    float scale()
    {
        return m_scale;
    }

    /**
     * Density is refreshed only while a layer is set. With optimizeFrameForZoom the style is
     * cloned at this scale, so m_frameStyle must be set first; otherwise the style is used as is.
     */
    void setScale(float value)
    {
        if (m_layer != null) {
            m_density = m_layer.overlay().density();
        }
        m_scale = value;
        if (m_optimizeFrameForZoom) {
            m_scaledFrameStyle = (DrStSimplePenStyle) m_frameStyle.cloneWithScale(value, null);
        } else {
            m_scaledFrameStyle = m_frameStyle;
        }
        updateGeometry();
    }

    /**
     * Gives the smallest per-axis factor the content may shrink to, capped at 1. With padding 5
     * (10 total), zoom off, scale 1, minimum frame 40 by 40, minimum content 20 by 20 and content
     * 200 by 100: sx is max(30, 20) / 200 = 0.15 and sy is 30 / 100 = 0.3.
     */
    PointF minScale()
    {
        final float framePadding = 2.0f * m_framePadding;
        float sx;
        float sy;
        float paddingX = framePadding;
        float paddingY = framePadding;
        if (m_optimizeFrameForZoom) {
            paddingX *= m_scale;
            paddingY *= m_scale;
        }

        float minFrameWidth = m_minFrameSize.width;
        float minFrameHeight = m_minFrameSize.height;
        float minContentWidth = m_minContentSize.width;
        float minContentHeight = m_minContentSize.height;

        minFrameWidth *= m_scale;
        minFrameHeight *= m_scale;
        minContentWidth *= m_scale;
        minContentHeight *= m_scale;

        // A zero content width with a positive numerator gives infinity, which the cap below turns
        // into 1.
        sx = Math.max((minFrameWidth - paddingX), minContentWidth) / m_contentBounds.width;
        sy = Math.max((minFrameHeight - paddingY), minContentHeight) / m_contentBounds.height;

        sx = Math.min(sx, 1);
        sy = Math.min(sy, 1);

        return new PointF(sx, sy);
    }

    /**
     * Cached list of handles to draw and hit-test; null means it must be rebuilt.
     */
    ArrayList<DrOvRubberBandHandle> m_visibleHandles = null;
    /**
     * 表示中のハンドル一覧を返す。m_visibleHandles が null にされていれば作り直す。
     */
    private ArrayList<DrOvRubberBandHandle> visibleHandles()
    {
        if (m_visibleHandles != null) {
            return m_visibleHandles;
        }

        synchronized (m_extraHandles) {
            // Fixed handles go in ordinal order, then extra handles, and this order decides which
            // handle wins near-ties in hitTestByTouch. The cached list itself is returned, not a
            // copy.
            m_visibleHandles = new ArrayList<>();

            // 固定ハンドルを追加
            for (DrOvRubberBandHandle handle : m_fixedHandles) {
                if (handle != null && handle.isVisible()) {
                    m_visibleHandles.add(handle);
                }
            }

            // 拡張ハンドルを追加
            if (m_drawExtraHandles) {
                for (DrOvRubberBandHandle handle : m_extraHandles) {
                    if (handle.isVisible()) {
                        m_visibleHandles.add(handle);
                    }
                }
            }
        }
        return m_visibleHandles;
    }
    /**
     * Cleared by updateGeometry when the frame is smaller than the minimum extra-handleable size,
     * which hides extra handles from drawing and hit tests.
     */
    private boolean m_drawExtraHandles = true;

    Sprite sprite()
    {
        return m_sprite;
    }

    private DrStSimplePenStyle m_scaledFrameStyle = null;

    /**
     * Nothing is drawn until a layer is set; each redraw clears the graphics and draws everything
     * again.
     */
    private void updateContents()
    {
        if (m_layer != null) {
            Graphics graphics = m_sprite.getGraphics();
            graphics.clear();
            drawInContext(graphics);
        }
    }

    /**
     * Example: content 100 by 50, padding 8 with zoom optimization at scale 2 gives padding 16 and
     * a 132 by 82 frame. A minimum frame of 80 by 100 scaled to 160 by 200 raises it to 160 by
     * 200, so the bounds are (-80, -100, 80, 100).
     */
    private void updateGeometry()
    {
        // フレーム領域の計算
        m_frameWidth = m_contentBounds.width;
        m_frameHeight = m_contentBounds.height;
        float padding = m_framePadding;
        if (m_optimizeFrameForZoom) {
            padding *= m_scale;
        }
        m_frameWidth += 2.0f * padding;
        m_frameHeight += 2.0f * padding;

        final float minFrameWidth = m_minFrameSize.width * m_scale;
        if (m_frameWidth < minFrameWidth) {
            m_frameWidth = minFrameWidth;
        }
        final float minFrameHeight = m_minFrameSize.height * m_scale;
        if (m_frameHeight < minFrameHeight) {
            m_frameHeight = minFrameHeight;
        }

        m_frameBounds.set(-m_frameWidth / 2, -m_frameHeight / 2, m_frameWidth / 2, m_frameHeight / 2);

        // 拡張ハンドル描画判定
        final float minExtraHandleableWidth = m_minExtraHandleableFrameSize.width * m_scale;
        final float minExtraHandleableHeight = m_minExtraHandleableFrameSize.height * m_scale;
        boolean drawExtraHandles = true;
        if (m_frameWidth < minExtraHandleableWidth || m_frameHeight < minExtraHandleableHeight) {
            drawExtraHandles = false;
        }

        // 拡張ハンドルの判定分でハンドルが切り替わった時は visibleHandles の更新が必要
        if (m_drawExtraHandles != drawExtraHandles) {
            m_drawExtraHandles = drawExtraHandles;
            m_visibleHandles = null;
        }

        // 反転の処理
        if (m_action != null) {
            if (m_action.scaleWidth() < 0) {
                m_frameWidth = -m_frameWidth;
            }
            if (m_action.scaleHeight() < 0) {
                m_frameHeight = -m_frameHeight;
            }
        }

        m_sprite.setX(IOSUtil.CGRectGetMidX(m_contentBounds));
        m_sprite.setY(IOSUtil.CGRectGetMidY(m_contentBounds));
        m_sprite.setRotation(m_angleInRadians);

        // すべてのハンドルのジオメトリを更新する
        ArrayList<DrOvRubberBandHandle> visibleHandles = visibleHandles();
        // Only visible handles are repositioned here; hidden ones are updated when setHandle,
        // addExtraHandle or updateHandle runs.
        for(final DrOvRubberBandHandle handle : visibleHandles) {
            handle.updateGeometry(m_frameWidth, m_frameHeight, m_scale, m_density);
        }

        updateContents();
    }

    /**
     * Repositions one handle and drops the cache since its visibility may have changed; it redraws
     * only when isContent is true.
     */
    void updateHandle(DrOvRubberBandHandle handle, boolean isContent)
    {
        handle.updateGeometry(m_frameWidth, m_frameHeight, m_scale, m_density);
        m_visibleHandles = null;

        if (isContent) {
            updateContents();
        }
    }

    /**
     * Repositions the handle only, without dropping the cache or redrawing.
     */
    void updateHandle(DrOvRubberBandHandle handle, RectF oldFrameBounds)
    {
        handle.updateGeometry(m_frameWidth, m_frameHeight, m_scale, m_density);
    }

    /**
     * Either this rubber band (the frame is touched) or a DrOvRubberBandHandle, hence Object;
     * touchBegan reads it to choose the action.
     */
    private Object m_activeHandle = null;
    private DrOvTouch m_touch = null;

    /**
     * Reset first so a failed test leaves nothing active from an earlier touch.
     */
    boolean hitTestByTouch(DrOvTouch touch)
    {
        m_activeHandle = null;

        // まずは大雑把に bounds のチェック
        final PointF point = touch.point();
        if (!IOSUtil.CGRectContainsPoint(bounds(), point)) {
            return false;
        }

        // 座標変換
        final PointF localPoint = m_sprite.parentToLocal(point);
        float delta = m_touchMargin * m_scale;

        boolean inFrame = IOSUtil.CGRectContainsPoint(m_frameBounds, localPoint);
        // Inside the frame the frame becomes the target and the handle tolerance is halved, so a
        // handle must be touched more closely to take over from the frame.
        if (inFrame) {
            m_activeHandle = this;// フレームを触っている
            delta *= 0.5f;
        }

        float minDistance = Float.MAX_VALUE;

        ArrayList<DrOvRubberBandHandle> visibleHandles = visibleHandles();
        for (DrOvRubberBandHandle handle : visibleHandles) {
            float distance[] = {0};
            if (handle.hitTest(localPoint, delta, distance)) {
                // The small allowance lets a later handle win a near-tie. At scale 1, distances
                // 5.000 then 5.005 pass because 5.005 < 5.01, so the second handle is chosen.
                if (distance[0] < minDistance + 0.01 * m_scale) {
                    m_activeHandle = handle;
                    minDistance = distance[0];
                }
            }
        }

        if (m_activeHandle != null) {
            // ルバンを保持するオブジェクトが設定されていない場合は、触ってよい (レイヤーの設定次第で変わる)。
            // 設定されている場合は、そのオブジェクトがオッケーしない限り触らない。
            if ((m_owner == null && m_layer.enableNonOwnerRubberBands()) ||
                    (m_owner != null && m_owner.checkPermissionToTouch(touch))) {
                m_touch = touch;
            } else {
                m_activeHandle = null;
                return false;
            }
            return true;
        }
        return false;
    }

    // 指定された位置でフレーム移動を開始したかのように振る舞う。
    // 実際にはタッチの到着を待って開始する
    boolean beginMoveByTouch(DrOvTouch touch)
    {
        if ((m_owner == null && m_layer.enableNonOwnerRubberBands()) ||
                (m_owner != null && m_owner.checkPermissionToTouch(touch))) {
            m_touch = touch;
            m_activeHandle = this;// フレームを触っている
            return true;
        }

        return false;
    }

    /**
     * Expects a target chosen by hitTestByTouch or beginMoveByTouch. A handle's own action type is
     * used, and the frame gets FRAME_MOVED.
     */
    void touchBegan()
    {
        // アクションを生成する
        DrOvRubberBandHandle handle = null;
        if (m_activeHandle == this) {
            m_action = DrOvRubberBandAction.actionForType(DrOvRubberBandAction.Type.FRAME_MOVED);
        } else {
            handle = (DrOvRubberBandHandle)m_activeHandle;
            m_action = DrOvRubberBandAction.actionForType(handle.action);
            m_action.setRubberBandHandle(handle);
        }
        m_action.setRubberBand(this);
        m_action.setTouch(m_touch);

        // アクションにタッチ開始を通知する
        m_action.setThreshold(m_layer.movementThreshold() * m_scale);
        m_action.prepare();

        // ルバンの保持者に通知する
        if (m_owner != null) {
            m_owner.receiveAction(m_action);
        }
    }

    void touchMoved()
    {
        // With no owner, update is not even called because of the short-circuit, so the action
        // does not advance.
        if (m_owner != null && m_action.update()) {
            // アクションに更新があれば、ルバンの保持者に通知する
            m_owner.receiveAction(m_action);
        }
    }

    /**
     * The owner receives the action one last time, then it is cleared so isActive turns false;
     * m_activeHandle and m_touch are reset by the next hit test.
     */
    void touchEnded()
    {
        if (false == m_ignoreTouchEndVariation) {
            // アクションにタッチを通知してから
            m_action.update();
        }

        // ルバンの保持者に通知する
        if (m_owner != null) {
            m_owner.receiveAction(m_action);
        }

        // アクションを消滅させる
        m_action = null;
    }

    /**
     * Cancels before notifying, so the owner sees the cancelled state, then the action is cleared
     * as in touchEnded.
     */
    void touchCancelled()
    {
        // アクションをキャンセルしてから
        m_action.cancel();

        // ルバンの保持者に通知する
        if (m_owner != null) {
            m_owner.receiveAction(m_action);
        }

        // アクションを消滅させる
        m_action = null;
    }

    void longPressed()
    {

    }

    private void drawInContext(Graphics graphics)
    {
        if(!m_isVisible)
        {
            return;
        }

        // The scaled style exists only after setScale has run, so nothing is framed before that;
        // the positive m_frameBounds are drawn even during a flip.
        if(m_frameVisibility && (m_scaledFrameStyle != null))
        {
            m_scaledFrameStyle.applyTo(graphics);

            graphics.drawRect(m_frameBounds.left,
                    m_frameBounds.top,
                    m_frameBounds.width(),
                    m_frameBounds.height());
        }

        // ハンドルを描く
        ArrayList<DrOvRubberBandHandle> visibleHandles = visibleHandles();
        // Handles are drawn after the frame, in visible-list order.
        for(final DrOvRubberBandHandle handle : visibleHandles) {
            handle.drawInContext(graphics);
        }
    }
}
