/*
 * Plays short, self-removing visual effects over an overlay's viewport instead of keeping drawable
 * content, so most layer methods are stubs or return fixed values. shrinkCircle is the working
 * path: it optionally converts a canvas circle into overlay coordinates, builds a
 * PathAnimationView that draws the circle with the pen style, and hands it a two-phase animation.
 * The view is attached to the viewport only while that animation runs, through AnimationSupporter.
 * toCap and toJoin translate the sprite library's line enums into the Paint settings that the view
 * uses.
 */
package com.zenvitec.un.draw2.library.overlay.effect;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.zenvitec.df.sprite.LineCap;
import com.zenvitec.df.sprite.LineJoin;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.un.draw2.library.overlay.DrOvLayer;
import com.zenvitec.un.draw2.library.overlay.DrOvLayerType;
import com.zenvitec.un.draw2.library.overlay.DrOvOverlay;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;

public class DrOvEffectLayer implements
    DrOvLayer
{
    // instance data / インスタンスデータ
    private int m_uid;
    private DrOvOverlay m_overlay;

    /**
     * When true, shrinkCircle treats its center, radius and style as already in overlay
     * coordinates and skips both the point conversion and the zoom/density scaling.
     */
    private boolean m_ignoreCoordinates = false;

    
    // properties / プロパティ
    public DrOvLayerType type() {
        return DrOvLayerType.EFFECT;
    }
    
    public DrOvOverlay overlay() {
        return m_overlay;
    }
    public void setOverlay(final DrOvOverlay overlay) {
        m_overlay = overlay;
    }
    
    public boolean ignoreCoordinates() {
        return m_ignoreCoordinates;
    }
    public void setIgnoreCoordinates(final boolean ignoreCoordinates) {
        m_ignoreCoordinates = ignoreCoordinates;
    }
    
    
    // public methods only for applications / アプリケーション専用メソッド
    
    //@property
    public boolean isVisible() {
        // Always reports not visible, and setIsVisible ignores its argument: the layer has no
        // sprite and draws nothing lasting, because each effect view removes itself when its
        // animation finishes.
        return false;
    }
    //@method
    public void setIsVisible(boolean is_visible) {
    }
    
    //@property
    public boolean autoVisible() {
        return true;
    }
    //@method
    public void setAutoVisible(boolean auto_visible) {
    }
    
    
    // public methods / パブリックメソッド
    
    //@property
    public int uid() {
        return m_uid;
    }
    //@method
    public void setUid(int uid) {
        m_uid = uid;
    }
    
    public void repaint() {
    }
    
    public void repaintWithRect(RectF canvas_rect) {
    }
    
    public void clear() {
    }
    
    public void destroy() {
        // clear does nothing in this layer, so destroy has no effect beyond the call.
        this.clear();
    }
    
    public void internalUpdate() {
    }
    
    public Sprite sprite() {
        return null;
    }
    
    
    /**
     * Does nothing without an overlay or a viewport; factor multiplies both phase durations, so
     * 1.0 gives 450 ms plus 550 ms.
     */
    public void shrinkCircle(PointF center, float r, DrStSimplePenStyle style, double factor) {
        if (m_overlay == null) {
            return;
        }
        // 効果領域指定が変換前の座標系の場合Overlay座標系に変換する
        Viewport vp = m_overlay.getViewport();
        if (vp != null) {
            if (!m_ignoreCoordinates) {
                center = m_overlay.overlayPointFromCanvasPoint(center);
                // Converts canvas units to overlay units, e.g. zoom 2 at density 4 gives 0.5, so a
                // radius of 10 becomes 5; the view's own density scale set in its constructor then
                // brings the on-screen size back to zoom times the canvas size.
                float datascale = m_overlay.zoom() / m_overlay.density();
                r *= datascale;
                // The style is cloned with the same factor so that line width and dashes shrink or
                // grow with the radius, while the caller's style object is left unchanged.
                style = (DrStSimplePenStyle)style.cloneWithScale(datascale, null);
            }
            
            PathAnimationView v = new PathAnimationView(vp.getContext());
            // Pivoting on the circle's center makes the scale and rotation animations shrink and
            // turn the circle in place rather than about the view's middle.
            v.setPivotX(center.x);
            v.setPivotY(center.y);
            Path p = new Path();
            p.addCircle(center.x, center.y, r, Path.Direction.CW);
            // These read back the density scale from the constructor, so the scale animation ends
            // at that scale rather than at 1; at density 3 scaleX runs from 15 to 3.
            float sx = v.getScaleX();
            float sy = v.getScaleY();
            
            // shrink from 5x while rotating and fading in, then fade out
            AnimatorSet a1 = new AnimatorSet();
            a1.playTogether(
                    ObjectAnimator.ofFloat(v, "alpha", 0, 1),
                    ObjectAnimator.ofFloat(v, "rotation", 45, 0),
                    ObjectAnimator.ofFloat(v, "scaleX", 5 * sx, 1 * sx),
                    ObjectAnimator.ofFloat(v, "scaleY", 5 * sy, 1 * sy));
            // With factor 2 this phase lasts 900 ms and the fade-out 1100 ms, 2000 ms in all.
            a1.setDuration((long)(450.0 * factor));
            a1.setInterpolator(new DecelerateInterpolator());
            
            ObjectAnimator a2 = ObjectAnimator.ofFloat(v, "alpha", 1, 0);
            a2.setDuration((long)(550.0 * factor));
            
            AnimatorSet a = new AnimatorSet();
            // The fade-out starts only after the shrink set has ended, so the circle is fully
            // opaque when it begins to fade.
            a.play(a1).before(a2);
            
            // setup must come before start, because start attaches its listener to the animator
            // stored by setup.
            v.setup(p, style, a);
            v.start(vp);
        }
    }
    
    /**
     * Maps the sprite library's cap enum onto the Paint cap with the same name; toJoin below does
     * the same for joins.
     */
    static private Paint.Cap toCap(LineCap v) {
        Paint.Cap r = null;
        switch (v) {
        case BUTT:
            r = Paint.Cap.BUTT;
            break;
        case ROUND:
            r = Paint.Cap.ROUND;
            break;
        case SQUARE:
            r = Paint.Cap.SQUARE;
            break;
        }
        return r;
    }
    
    static private Paint.Join toJoin(LineJoin v) {
        Paint.Join r = null;
        switch (v) {
        case BEVEL:
            r = Paint.Join.BEVEL;
            break;
        case MITER:
            r = Paint.Join.MITER;
            break;
        case ROUND:
            r = Paint.Join.ROUND;
            break;
        }
        return r;
    }

    // inner classes / インナークラス
    
    private static class AnimationSupporter implements Animator.AnimatorListener {

        /**
         * The parent holds the effect view only while the animation runs: it is added on start and
         * removed on end or cancel, so the caller keeps no reference to clean up.
         */
        private ViewGroup parent;
        private View child;
        
        public AnimationSupporter(ViewGroup parent, View child) {
            this.child = child;
            this.parent = parent;
        }
        
        @Override
        public void onAnimationCancel(Animator animation) {
            parent.removeView(child);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            parent.removeView(child);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
            parent.addView(child);
        }
    }
    
    /**
     * Lets an effect be started in a parent group and stopped early; PathAnimationView is its
     * implementation here.
     */
    private static interface EffectAnimation {
        public void start(ViewGroup parent);
        public void cancel();
    }

    /**
     * Draws one path with a fill and/or stroke taken from a pen style, and plays the animator it
     * was given while it is attached to the parent.
     */
    private static class PathAnimationView extends View implements EffectAnimation {

        private final Paint m_paint = new Paint();
        private Path m_path;
        private Integer m_strokeColor;
        private Integer m_fillColor;
        private AnimatorSet m_animator;
        
        public PathAnimationView(Context context) {
            super(context);
            // Starting at the display density scale means the path, which is given in overlay
            // units, appears at density-scaled size; shrinkCircle relies on this when it reads
            // getScaleX.
            float d = context.getResources().getDisplayMetrics().density;
            this.setScaleX(d);
            this.setScaleY(d);
        }

        public void setup(Path path, DrStSimplePenStyle style, AnimatorSet a) {
            m_path = path;
            m_paint.setAntiAlias(false);
            applyStyle(style);
            m_animator = a;
        }
        
        @Override
        public void start(ViewGroup parent) {
            // A new listener is added on every start, and it adds this view to the parent when the
            // animation begins.
            m_animator.addListener(new AnimationSupporter(parent, this));
            m_animator.start();
        }
        
        @Override
        public void cancel() {
            m_animator.cancel();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Fill is drawn before stroke so that the outline stays on top; either one is skipped
            // when applyStyle left its color null.
            if (m_fillColor != null) {
                m_paint.setStyle(Paint.Style.FILL);
                m_paint.setColor(m_fillColor);
                canvas.drawPath(m_path, m_paint);
            }
            if (m_strokeColor != null) {
                m_paint.setStyle(Paint.Style.STROKE);
                m_paint.setColor(m_strokeColor);
                canvas.drawPath(m_path, m_paint);
            }
        }
        
        private void applyStyle(DrStSimplePenStyle style) {
            // A stroke is set up only when both width and alpha are positive; otherwise
            // m_strokeColor is null and onDraw skips the stroke.
            if (style.lineWidth() > 0 && style.lineAlpha() > 0) {
                m_paint.setStrokeWidth(style.lineWidth());
                m_paint.setStrokeCap(toCap(style.lineCap()));
                m_paint.setStrokeJoin(toJoin(style.lineJoin()));
                final float[] dashes = style.lineDash();
                // A null or empty dash array, or one with an odd count, gives a solid line, since
                // the dash effect needs on/off pairs.
                if (dashes == null || dashes.length == 0 || (dashes.length % 2) != 0) {
                    m_paint.setPathEffect(null);
                }
                else {
                    m_paint.setPathEffect(new DashPathEffect(style.lineDash(), 0));
                }
                m_strokeColor = style.getLineColorARGB();
            }
            else {
                m_strokeColor = null;
            }
            
            // Fill needs a fill color and a positive fill alpha; otherwise m_fillColor is null and
            // onDraw skips the fill.
            if (style.fillColor() != null && style.fillAlpha() > 0) {
                m_fillColor = style.getFillColorARGB();
            }
            else {
                m_fillColor = null;
            }
        }
    }
}
