/*
 * Shows a draggable, resizable frame whose rectangle is kept in sprite coordinates and drawn by
 * mapping it through the viewport's stage into viewport coordinates. Callers set pending bits in
 * _updateFlags (move, resize, notify, height-from-width), and updatePosition acts on them in one
 * pass. That pass fixes the aspect ratio, maps the rect, sizes the border view's layout params,
 * shifts the whole view by translation, and reports the rect to the DetailWindow. Touching the
 * border drags the rect, and touching the size handle changes its width within a min/max range.
 * Both touch paths ask the window to adjust on release, and adjustPosition can then pull the rect
 * back inside a bounding rect.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.noteanytime.R;

/**
 * 枠です。
 */
public class DetailFrame extends FrameLayout {

    /**
     * These are update bits held in _updateFlags: NEED_MOVE 1, NEED_RESIZE 2, NEED_NOTIFY 4 and
     * this 8 are distinct powers of two, so combining them with + gives the same value as |.
     * FIX_WIDTH and FIX_HEIGHT are not bits; they only choose the branch in applyRatio.
     */
    private static final int CALC_HEIGHT_FROM_WIDTH = 8; // 横から縦を自動計算
    private static final int FIX_HEIGHT = 1;
    private static final int FIX_WIDTH = 0;

    private static final String KEY_HEIGHT = "Height";

    private static final String KEY_LEFT = "Left";
    private static final String KEY_RATIO = "Ratio";
    private static final String KEY_TOP = "Top";
    private static final int NEED_MOVE = 1;
    private static final int NEED_NOTIFY = 4;
    private static final int NEED_RESIZE = 2;

    private View _border;
    private float _downX, _downY;
    private DetailWindow _dwindow;
    /**
     * The default 100 by 30 matches the default ratio 0.3, since height = width × ratio.
     */
    private RectF _rect = new RectF(0, 20, 100, 50); // [スプライト座標]
    private float _ratio = 0.3f; // 縦横比
    /**
     * These are the border view's left and top margins inside this frame, read once in init.
     * updatePosition subtracts them so that the border, not the frame, lands on the mapped
     * rectangle.
     */
    private float _baseX = 0, _baseY = 0; // [ビューポート座標]
    private float _minWidth = 1, _maxWidth = 100;
    private int _updateFlags = 0;
    private Viewport _viewport;
    /**
     * This snapshot of _rect is taken at ACTION_DOWN and shared by drag and resize; each move
     * rebuilds from it, so deltas do not accumulate.
     */
    private RectF _rectAtDown = new RectF();

    public DetailFrame(Context context) {
        super(context);
    }

    /**
     * Must run before updatePosition or any touch, since it sets the viewport and the border view
     * they use. A saved state is restored before the layout is inflated.
     */
    public void init(
            DetailWindow dwindow, Viewport viewport, Bundle savedInstanceState) {
        _dwindow = dwindow;
        _viewport = viewport;

        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        inflate(getContext(), R.layout.dwindow_frame, this);
        _border = findViewById(R.id.dwindow_frame_border);
        _border.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return DetailFrame.this.onTouch(event);
            }
        });
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams)_border.getLayoutParams();
        _baseX = params.leftMargin;
        _baseY = params.topMargin;
        View handle = findViewById(R.id.dwindow_size_handle);
        handle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onResize(v, event);
            }
        });
    }

    /**
     * Width is not saved; restoreState rebuilds it from the height and the ratio.
     */
    public void saveState(Bundle outState) {
        outState.putFloat(KEY_RATIO, _ratio);
        outState.putFloat(KEY_LEFT, _rect.left);
        outState.putFloat(KEY_TOP, _rect.top);
        outState.putFloat(KEY_HEIGHT, _rect.height());
    }

    public void restoreState(Bundle savedState) {
        _ratio = savedState.getFloat(KEY_RATIO);
        _rect.left = savedState.getFloat(KEY_LEFT);
        _rect.top = savedState.getFloat(KEY_TOP);
        _rect.bottom = _rect.top + savedState.getFloat(KEY_HEIGHT);
        // Width = height / ratio, so height 30 and ratio 0.3 give width 100.
        _rect.right = _rect.left + _rect.height() / _ratio;
    }

    // ========================================
    // 位置
    // ========================================
    // [スプライト座標]

    /**
     * 枠の位置を返します。
     * 誰がいじっても良いよう、クローンが返ります。
     * @return [スプライト座標]
     */
    public RectF getPosition() {
        return new RectF(_rect);
    }

    /**
     * 枠の位置を設定します。
     * @param rc [スプライト座標]
     */
    public void setPosition(RectF rc) {
        // Copies the values, so later changes to rc do not move the frame. Unlike the other
        // setters, this one applies the change at once.
        _rect.set(rc);
        _updateFlags |= NEED_NOTIFY + NEED_RESIZE;
        updatePosition();
    }

    public void setWidthRange(float minWidth, float maxWidth) {
        _minWidth = minWidth;
        _maxWidth = maxWidth;
    }

    /**
     * 枠を置くノートの表示面を設定します。表示面はノートごとに作られます。
     */
    public void setViewport(Viewport viewport) {
        _viewport = viewport;
    }

    /**
     * Only marks a pending resize and notify; nothing changes on screen until updatePosition runs.
     */
    public void setRatio(float ratio) {
        _ratio = ratio;
        _updateFlags |= NEED_NOTIFY + NEED_RESIZE;
    }

    /**
     * Keeps height = width × ratio by recomputing one side: FIX_HEIGHT keeps the height and moves
     * right, and any other value keeps the width and moves bottom. With ratio 0.3, width 50 gives
     * height 15.
     */
    private void applyRatio(int fixSide) {
        if (fixSide == FIX_HEIGHT)
            _rect.right = _rect.left + _rect.height() / _ratio;
        else
            _rect.bottom = _rect.top + _rect.width() * _ratio;
    }

    /**
     * Only marks a pending move; the next updatePosition translates the view.
     */
    public void notifyScroll() {
        _updateFlags |= NEED_MOVE;
    }

    public void notifyZoomChanged() {
        // 位置とサイズを更新
        _updateFlags |= NEED_MOVE + NEED_RESIZE;
    }

    /**
     * Makes the next resize pass keep the width and derive the height, instead of the default,
     * which keeps the height.
     */
    public void calcHeightFromWidth() {
        _updateFlags |= CALC_HEIGHT_FROM_WIDTH;
    }

    /**
     * フラグに応じて位置とサイズを更新します。
     * @return 再レイアウトしたら true
     */
    public boolean updatePosition() {
        // サイズは_borderのレイアウトに設定
        // 位置は、translationで調整
        // すべて、[ビューポート座標]
        boolean ret = false;

        // With no pending bits nothing is mapped or moved, so callers may call this freely.
        if (_updateFlags == 0)
            return ret;

        // Single-pass block: translation is applied on every call that has pending bits, even when
        // only NEED_NOTIFY is set.
        do {
            if ((_updateFlags & NEED_RESIZE) != 0) {
                if ((_updateFlags & CALC_HEIGHT_FROM_WIDTH) != 0)
                    applyRatio(FIX_WIDTH);
                else
                    applyRatio(FIX_HEIGHT);
            }

            Stage stage = _viewport.getStage();
            // Mapping goes sprite → stage → viewport, so the result already includes scroll and
            // zoom.
            RectF rc = stage.spriteToStage(_rect);
            rc = _viewport.stageToViewport(rc);

            if ((_updateFlags & NEED_RESIZE) != 0) {
                ViewGroup.LayoutParams params = _border.getLayoutParams();
                // Sizes are floored to whole pixels, so 99.8 becomes 99.
                params.width = (int)Math.floor(rc.width());
                params.height = (int)Math.floor(rc.height());
                requestLayout();
                ret = true;
            }

            // Example: a mapped left of 120 and a border margin of 8 give translation 112, which
            // puts the border's left edge at 120.
            setTranslationX(rc.left - _baseX);
            setTranslationY(rc.top - _baseY);

            if ((_updateFlags & NEED_NOTIFY) != 0)
                notifyPosition();
        } while (false);

        // All bits are cleared after one pass, so each request is acted on once.
        _updateFlags = 0;
        return ret;
    }

    // ========================================
    // UI
    // ========================================

    private boolean onTouch(MotionEvent event) {
        boolean ret = true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                _rectAtDown.set(_rect);
                _downX = event.getRawX();
                _downY = event.getRawY();
                break;

            // Any bits set before this point, such as by adjustPosition, are applied by the
            // following updatePosition.
            case MotionEvent.ACTION_UP:
                _dwindow.requestAdjustPosition();
                updatePosition();
                break;

            case MotionEvent.ACTION_MOVE:
                float scale = _viewport.getZoomScale();
                // Screen-pixel deltas are divided by the zoom scale to get sprite units; at scale
                // 2, a 60-pixel move shifts the rect by 30.
                float dx = (event.getRawX() - _downX) / scale;
                float dy = (event.getRawY() - _downY) / scale;
                _rect.set(_rectAtDown);
                _rect.offset(dx, dy);
                _updateFlags |= NEED_NOTIFY + NEED_MOVE;
                updatePosition();
                break;

            // Other actions, including cancel, return false, so the event is not consumed here.
            default:
                ret = false;
                break;
        }

        return ret;
    }

    /**
     * Only the horizontal delta is used; the height always follows from the ratio.
     */
    private boolean onResize(View view, MotionEvent event) {
        boolean ret = true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                _rectAtDown.set(_rect);
                _downX = event.getRawX();
                view.setPressed(true);
                break;

            case MotionEvent.ACTION_UP:
                view.setPressed(false);
                _dwindow.requestAdjustPosition();
                updatePosition();
                break;

            case MotionEvent.ACTION_MOVE:
                float scale = _viewport.getZoomScale();
                float dx = (event.getRawX() - _downX) / scale;
                // Example: a width of 50 at down and a 40-pixel move at scale 2 give 70, which is
                // then clamped to the min/max range; with ratio 0.3 the height becomes 21.
                float width = _rectAtDown.width() + dx;
                if (width < _minWidth)
                    width = _minWidth;
                if (width > _maxWidth)
                    width = _maxWidth;
                _rect.right = _rect.left + width;
                applyRatio(FIX_WIDTH);
                // Without CALC_HEIGHT_FROM_WIDTH, updatePosition recomputes the width from this
                // height, which gives back the same width up to float rounding.
                _updateFlags |= NEED_NOTIFY + NEED_RESIZE;
                updatePosition();
                break;

            default:
                ret = false;
                break;
        }

        return ret;
    }

    private void notifyPosition() {
        _dwindow.onFramePositionChanged(_rect);
    }

    /**
     * 親のオーバーレイ領域に収まるよう、位置補正します。
     * @param rc [スプライト座標]
     */
    public void adjustPosition(RectF rc) {
        // Only marks pending bits; the change shows on the next updatePosition.
        boolean adjust = false;

        // Shifts come first, right edge before left edge, so when the rect is wider than rc the
        // left edge wins; top wins over bottom in the same way.
        if (_rect.right > rc.right) {
            _rect.offset(rc.right - _rect.right, 0);
            adjust = true;
        }
        if (_rect.left < rc.left) {
            _rect.offset(rc.left - _rect.left, 0);
            adjust = true;
        }
        if (_rect.bottom > rc.bottom) {
            _rect.offset(0, rc.bottom - _rect.bottom);
            adjust = true;
        }
        if (_rect.top < rc.top) {
            _rect.offset(0, rc.top - _rect.top);
            adjust = true;
        }

        // A rect larger than rc still overflows after shifting and is shrunk. With rc 0..80 and a
        // rect 0..100 wide, the right shift gives -20..80, the left shift gives 0..100, and then
        // the width becomes 80 and the height 24 at ratio 0.3.
        if (adjust) {
            _updateFlags |= NEED_NOTIFY + NEED_MOVE;
            if (_rect.right > rc.right) {
                float width = rc.right - _rect.left;
                // The minimum width wins over rc, so the rect can still stick out.
                if (width < _minWidth)
                    width = _minWidth;
                _rect.right = _rect.left + width;
                _rect.bottom = _rect.top + width * _ratio;
                _updateFlags |= NEED_RESIZE;
            }
            if (_rect.bottom > rc.bottom) {
                float height = rc.bottom - _rect.top;
                // The minimum height is the minimum width times the ratio, which keeps the aspect
                // unchanged.
                if (height < _minWidth * _ratio)
                    height = _minWidth * _ratio;
                _rect.bottom = _rect.top + height;
                _rect.right = _rect.left + height / _ratio;
                _updateFlags |= NEED_RESIZE;
            }
        }
    }
}
