/*
 * Hosts one child view that the user pans with a drag and zooms with a pinch, keeping the scaled
 * child covering the view when it is large enough. Every touch goes to a GestureDetector for
 * panning and a ScaleGestureDetector for zooming; both end in setScrollX/Y or setScale, which act
 * on this view's scroll offset and the child's scaleX/scaleY. On each layout or size change,
 * adjustContentPos restores a saved scroll and scale, fits and centers the child, or re-clamps the
 * scroll. Scroll limits come from getContentRect, which treats the child as sitting at the origin
 * and scaling about its middle.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenvitec.cm.MinMaxF;

import java.util.ArrayList;

/**
  Similar to ScrollView but allows scroll in both vertical and horizontal direction, fit on view (width and height),
  pinch-in-out to scale,
*/
public class UiScrollView extends FrameLayout {

    // Constructor
    public UiScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    // Constructor
    public UiScrollView(Context context) {
        super(context);
        init(context);
    }

    // Constructor
    public UiScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    //-----------------------------------------------------------------------------------------------------
    // ScrollerParcelable
    //-----------------------------------------------------------------------------------------------------
    static class ScrollerParcelable implements Parcelable {
        /**
         * Parcelable requires this public static CREATOR; it rebuilds instances through the
         * private Parcel constructor.
         */
        public static final Parcelable.Creator<ScrollerParcelable> CREATOR = new Parcelable.Creator<ScrollerParcelable>() {
            public ScrollerParcelable createFromParcel(Parcel in) {
                return new ScrollerParcelable(in);
            }
            public ScrollerParcelable[] newArray(int size) {
                return new ScrollerParcelable[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Written as int, int, float; the Parcel constructor must read them in this same
            // order.
            dest.writeInt(_scrollX);
            dest.writeInt(_scrollY);
            dest.writeFloat(_scale);
        }

        private ScrollerParcelable(Parcel in) {
            _scrollX = in.readInt();
            _scrollY = in.readInt();
            _scale = in.readFloat();
        }


        /**
         * Default state is no scroll and scale 1.0.
         */
        public ScrollerParcelable() {
            _scrollX = 0;
            _scrollY = 0;
            _scale = 1.0f;
        }
        public ScrollerParcelable(int x, int y, float scale) {
            _scrollX = x;
            _scrollY = y;
            _scale = scale;
        }
        public float getScale() { return _scale; }
        public int getScrollX() { return _scrollX; }
        public int getScrollY() { return _scrollY; }

        /**
         * Scroll offsets in pixels and the child's scale, as taken in onSaveInstanceState.
         */
        int     _scrollX;
        int     _scrollY;
        float   _scale;
    }

    //-----------------------------------------------------------------------------------------------------
    // IOnZoomed
    //-----------------------------------------------------------------------------------------------------
    /** called when zoom changed */
    public interface IOnZoomed {
        abstract void onZoomed(float oldScale, float newScale);
    }
    /**
     * Listeners are kept in an ArrayList, so a listener added twice is called twice, and removal
     * drops one occurrence.
     */
    public void addOnZoomedListener(IOnZoomed l) {
        _onZoomedListeners.add(l);
    }
    public void removeOnZoomedListener(IOnZoomed l) {
        _onZoomedListeners.remove(l);
    }
    private void fireOnZoomedEvent(float oldScale, float newScale) {
        // Called in registration order; a listener that adds or removes listeners inside onZoomed
        // makes this for-each loop throw ConcurrentModificationException.
        for (IOnZoomed f: _onZoomedListeners) {
            f.onZoomed(oldScale, newScale);
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Attributes
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    private GestureDetector     _scrollGesture;
    private ScaleGestureDetector _scaleGesture;

    /**
     * Clamp for every scale passed to setScale; fitting and restoring may lower its minimum
     * through adjustMinScale but never raise it.
     */
    private MinMaxF             _scaleRange = new MinMaxF(0.2f, 20.0f);
    private ArrayList<IOnZoomed>    _onZoomedListeners = new ArrayList<>();

    /**
     * Pixels kept free on each side when computing the fit scale in fitContents and restoreScroll.
     */
    private int                 _marginX = 10, _marginY = 10;
    /**
     * While true and no saved state is pending, every layout pass re-fits and re-centers the
     * child, replacing any pan or zoom.
     */
    private boolean             _fitOnLayout = true;

    /**
     * Saved state waiting to be applied; set by onRestoreInstanceState and cleared in
     * restoreScroll once the child has a nonzero size.
     */
    ScrollerParcelable      _parcelable;


    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // scale
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    float limitScale(float scale) { return _scaleRange.limit(scale); }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // scroll
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    /** get content rectangle (not content中心じゃない)*/
    private RectF getContentRect() {
        // Half sizes use integer division before widening to float, so a width of 401 gives 200.
        View        v = getChildAt(0);
        float       w = v.getWidth() /2;
        float       h = v.getHeight() /2;
        // The center is placed at (w/2 - scrollX, h/2 - scrollY). Example: a 400x300 child with
        // scroll (50, 0) at scale 2 gives center (150, 150) and rectangle (-250, -150, 550, 450).
        PointF      v_center = new PointF(w - getScrollX(), h - getScrollY());
        w *= v.getScaleX();
        h *= v.getScaleY();
        return new RectF(v_center.x - w, v_center.y - h, v_center.x + w, v_center.y + h);
    }

    /** get scroll range */
    private MinMaxF getScrollRange(float screen_size, float view_size/*w or h*/, float center/*center of content*/) {
        // The minimum puts the scaled left or top edge at 0 and the maximum puts the scaled right
        // or bottom edge at the view's edge. Example: unscaled half width 200, scaled width 800,
        // view width 300 give [200 - 400, 200 - (300 - 400)] = [-200, 300].
        return new MinMaxF(center - view_size / 2,
                            center - (screen_size - view_size / 2));
    }
    /** scrollRequested を制限する */
    private float limitScroll(float scroll_req, float screen, float view_size, float view_center/*center of content*/) {
        MinMaxF range = getScrollRange(screen, view_size, view_center);
        return range.limit(scroll_req);
    }
    /** scrollXRequested を制限する */
    private float limitScrollX(float scrollX, float w, float content_centerx) {
        // Takes this view's current width, so callers pass the scaled content width and the
        // unscaled half width of the child.
        return limitScroll(scrollX, getWidth(), w, content_centerx);
    }
    /** scrollYRequested を制限する */
    private float limitScrollY(float scrollY, float h, float content_centery) { 
        return limitScroll(scrollY, getHeight(), h, content_centery);
    }

    /** setScale(scale, force=false) する */
    void setScale(float scale) {
        setScale(scale, false);
    }

    /** scale を設定する (force なら同じ scale でも設定・通知する) */
    void setScale(float scale, boolean forece) {
        // Clamped first, so the comparison and the listeners see the clamped value; with the
        // default range, 25 becomes 20.
        scale = limitScale(scale);

        View        v = getChildAt(0);
        // This method sets both axes together, so scaleX stands for the current scale.
        float       old = v.getScaleX();

        if (forece || old != scale) {
            v.setScaleX(scale);
            v.setScaleY(scale);

            // Re-clamps the scroll for the new scaled size before listeners run, so they observe
            // an offset inside the new range.
            adjustScroll();

            fireOnZoomedEvent(old, scale);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // gesture
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    void init(Context context) {
        _scaleGesture = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Child scale captured in onScaleBegin; each onScale multiplies this captured value by
            // the detector's current factor.
            float   _scale = 1.0f;

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // setScale clamps to the range, so pinching past a limit stops at that limit.
                setScale(_scale * detector.getScaleFactor());
                return super.onScale(detector);
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                View        v = UiScrollView.this.getChildAt(0);

                _scale = v.getScaleX();
                return super.onScaleBegin(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                super.onScaleEnd(detector);
                // Applies the final factor once more at gesture end, then logs the resulting
                // content rectangle.
                setScale(_scale * detector.getScaleFactor());

                RectF       rect = getContentRect();
                Log.d("ITest.scale", String.format("x=%.3f, y=%.3f, w=%.3f, h=%.3f", rect.left, rect.top, rect.width(), rect.height()));
            }
        });
        _scrollGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // true を返して後続のスクロールイベントを受け取る
                super.onDown(e);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX/Y are the previous minus the current finger position, so adding them
                // to the scroll moves the content with the finger.
                float           x = getScrollX();
                float           y = getScrollY();

                x += distanceX;
                y += distanceY;

                // ScrollView には直接値を入れ
                RectF           rect = getContentRect();
                // The rectangle's size does not depend on scroll, so reading it before the new
                // offset is applied still yields the right range.
                View            v = getChildAt(0);

                // scroll の制限
                x = limitScrollX(x, rect.width(), v.getWidth()/2);
                y = limitScrollY(y, rect.height(), v.getHeight()/2);

                // The int cast truncates toward zero, so sub-pixel parts of each drag step are
                // dropped.
                setScrollX((int)x);
                setScrollY((int)y);

                // The result is not used, since onTouchEvent ignores both detectors' return
                // values.
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        });
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Both detectors see every event in this order; returning true keeps later events of the
        // gesture coming to this view even when neither detector acts.
        _scaleGesture.onTouchEvent(ev);
        _scrollGesture.onTouchEvent(ev);
        return true;
    }



    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // content position adjust
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    /** fit the contents to view */
    private void fitContents(int w, int h) {
        // basic info
        View            v = getChildAt(0);
        if (v != null) {
            int             ih = v.getHeight();
            int             iw = v.getWidth();
            // A zero width or height means the child has no size yet; nothing changes and the next
            // layout pass tries again.
            if (ih > 0 && iw > 0) {
                // scale to fit
                float       mh = (float)(w - _marginX *2) / iw;
                float       mv = (float)(h - _marginY *2) / ih;
                // The smaller ratio fits both axes. Example: a 1000x800 view with 10 px margins
                // and a 2000x1000 child give min(980/2000, 780/1000) = 0.49.
                float       mx = Math.min(mh, mv);
                // Lowers the minimum scale if needed so setScale does not clamp the fit scale
                // away.
                adjustMinScale(mx);

                // scroll to middle
                float       x = (iw - w) /2;
                // Integer division; scroll (iw - w)/2 puts the child's center at the view's
                // center, e.g. (2000 - 1000)/2 = 500 moves center 1000 to 500 = w/2.
                float       y = (ih - h) /2;
                setScrollX((int)x);
                setScrollY((int)y);
                // Scale is set after the centered scroll so adjustScroll inside setScale clamps
                // that scroll for the new size; an unchanged scale skips the clamp and the
                // listeners.
                setScale(mx);
            }
        }
    }

    /** restore saved scroll and scale */
    private void restoreScroll(int w, int h) {
        // Reached only from adjustContentPos when a saved state is pending.
        assert(_parcelable != null);

        View            v = getChildAt(0);
        if (v != null) {
            int             iw = v.getWidth();
            int             ih = v.getHeight();
            // With no child size yet, _parcelable is kept and the restore is retried on the next
            // layout or size change.
            if (iw != 0 && ih != 0) {
                // restore scale (apply min-scale)
                float           mh = (float)(w - _marginX *2) / iw;
                float           mv = (float)(h - _marginY *2) / ih;
                float           mx = Math.min(mh, mv);
                // Both calls only lower the minimum, first to the fit scale and then to the saved
                // scale, so a saved zoom below the configured minimum comes back unchanged; the
                // maximum still clamps it.
                adjustMinScale(mx);
                adjustMinScale(_parcelable.getScale()); // min-max チェックするため。一旦設定
                setScale(_parcelable.getScale());

                // Rectangle at the restored scale, used to choose between centering and clamping
                // on each axis.
                RectF           rect = getContentRect();

                // restore scroll
                float           x = 0, y = 0;
                // Scaled content narrower than the view is centered, and the saved X is ignored.
                // Otherwise the saved X is clamped using the rectangle at the restored scale.
                if (rect.width() < w) {
                    x = (iw - w) / 2;       // center on w
                }
                else {
                    // The saved offset is clamped into the range for the current view size and
                    // restored scale, which matters when the view size differs from when it was
                    // saved.
                    x = limitScrollX(_parcelable.getScrollX(), rect.width(), iw / 2);
                }
                if (rect.height() < h) {
                    y = (ih - h) / 2;       // center on h
                }
                else {
                    y = limitScrollY(_parcelable.getScrollY(), rect.height(), ih / 2);
                }
                setScrollX((int)x);
                setScrollY((int)y);
                // Cleared only here, after scale and both offsets are applied.
                _parcelable = null;
            }
        }
    }

    /**
     * adjust scroll pos
     * (called after the child content layout)
     *
     * make sure new pos is in valid range
     */
    private void adjustScroll() {
        View            v = getChildAt(0);

        if (v != null) {

            RectF           rect = getContentRect();

            // scroll check
            int             img_scroll_x = getScrollX();
            int             img_scroll_y = getScrollY();
            int             img_scroll_x_new = (int)limitScrollX(img_scroll_x, rect.width(), v.getWidth()/2);
            int             img_scroll_y_new = (int)limitScrollY(img_scroll_y, rect.height(), v.getHeight()/2);

            // Only an axis whose clamped value differs is set, avoiding redundant scroll changes.
            if (img_scroll_x_new != img_scroll_x) { setScrollX(img_scroll_x_new); }
            if (img_scroll_y_new != img_scroll_y) { setScrollY(img_scroll_y_new); }

        }
    }

    /**
     * Chooses one path in priority order: a pending saved state, then fit-on-layout, then only
     * re-clamping the current scroll.
     */
    private void adjustContentPos(int w, int h) {
        // _parcelable is cleared once the saved scroll and scale have been applied to a laid-out
        // child, so later layouts and size changes do not restore them again.
        if (_parcelable != null) {
            restoreScroll(w, h);
        }
        else if (_fitOnLayout) {
            fitContents(w, h);
        }
        else {
            adjustScroll();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // super lays out the child first, so the child size read in adjustContentPos reflects this
        // pass.
        super.onLayout(changed, left, top, right, bottom);

        // この ViewGroup のサイズで位置を調整する
        adjustContentPos(right - left, bottom - top);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // When the size changes, the adjustment runs here and again in the following onLayout.
        adjustContentPos(w, h);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // View's own restore rejects a non-null state that is not an AbsSavedState, which
        // ScrollerParcelable is not, so null is passed.
        super.onRestoreInstanceState(null);

        // Other state types are ignored and leave any pending state in place.
        if (state instanceof ScrollerParcelable) {
            _parcelable = (ScrollerParcelable)state;
        }
    }
    @Override
    protected Parcelable onSaveInstanceState() {
        // View requires the superclass call to run, but its returned state is discarded; only
        // scroll and scale are saved.
        super.onSaveInstanceState();

        // Requires a child; scaleX alone is saved because setScale keeps both axes equal.
        return new ScrollerParcelable(getScrollX(), getScrollY(), getChildAt(0).getScaleX());
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // public get/set accessor
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    public int getMarginX() {
        return _marginX;
    }
    /**
     * Takes effect at the next fit or restore; no layout is requested here.
     */
    public void setMarginX(int _margin_x) {
        this._marginX = _margin_x;
    }
    public int getMarginY() {
        return _marginY;
    }
    public void setMarginY(int _margin_y) {
        this._marginY = _margin_y;
    }

    public float getMaxScale() {
        return _scaleRange.getMax();
    }
    /**
     * Does not re-clamp the current scale; the new limit applies from the next setScale.
     */
    public void setMaxScale(float maxScale_) {
        _scaleRange.setMax(maxScale_);
    }

    public float getMinScale() {
        return _scaleRange.getMin();
    }
    public void setMinScale(float minScale_) {
        _scaleRange.setMin(minScale_);
    }

    /**
     * Only lowers the minimum: with minimum 0.2, a fit scale of 0.05 lowers it to 0.05, while 0.49
     * leaves 0.2.
     */
    private void adjustMinScale(float minScale) {
        if (_scaleRange.getMin() > minScale) {
            _scaleRange.setMin(minScale);
        }
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec,
                                           int heightUsed) {
        // FrameLayout's layout params extend MarginLayoutParams, so this cast holds for children
        // that use them.
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();

        // measure the child unconstrained by this view's size (margins only, UNSPECIFIED)
        int     childWidthMeasureSpec =
                MeasureSpec.makeMeasureSpec(lp.leftMargin + lp.rightMargin,
                        MeasureSpec.UNSPECIFIED );
        int     childHeightMeasureSpec =
                MeasureSpec.makeMeasureSpec(lp.topMargin + lp.bottomMargin,
                        MeasureSpec.UNSPECIFIED );

        // Under UNSPECIFIED the size value is no constraint, so the child takes its own desired
        // size, which may exceed this view and is then reached by panning.
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }
}
