/*
 * Draws a vertical margin line with an optional drag handle, holding its x in sprite coordinates.
 * It places itself by horizontal translation after mapping x through the stage and viewport. The
 * view stays transparent until it is first sized from zero; then a posted runnable positions the
 * line and handle and shows it, because centering needs a non-zero width and height. Dragging the
 * handle moves x, clamped to a range, and tells the DetailWindow after each move.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.ClipDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.noteanytime.R;

/**
 * マージン線とハンドルです。
 */
public class DetailMargin extends FrameLayout {

    private View _handle;
    private float _downX, _xAtDown; 
    private DetailWindow _dwindow;
    /**
     * _x is clamped to [_minX, _maxX]; _y is used directly as the handle's vertical centre, with
     * no viewport mapping.
     */
    private float _x, _y; // [スプライト座標]
    private float _minX, _maxX; // [スプライト座標]
    private Viewport _viewport;
    private PointF _ptWork = new PointF();

    /**
     * The default range has no upper limit, so only negative x is clamped.
     */
    public DetailMargin(Context context) {
        super(context);
        _x = _y = 0;
        _minX = 0;
        _maxX = Float.MAX_VALUE;
    }

    public void init(DetailWindow dwindow, Viewport viewport, boolean useHandle) {
        _dwindow = dwindow;
        _viewport = viewport;

        // Hidden until onSizeChanged has positioned it after the first sizing.
        setAlpha(0f);
        setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        inflate(getContext(), R.layout.dwindow_margin, this);
        _handle = findViewById(R.id.dwindow_margin);
        if (useHandle) {
            _handle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return onMove(event);
                }
            });
        } else {
            _handle.setVisibility(View.GONE);
        }

        // Level 5000 of ClipDrawable's 0 to 10000 range shows half of the line drawable.
        View line = findViewById(R.id.dwindow_margin_line);
        ((ClipDrawable)line.getBackground()).setLevel(5000);
    }

    // ========================================
    // 位置
    // ========================================
    // [スプライト座標]

    /**
     * マージンの位置を返します。
     */
    public float getPosition() {
        return _x;
    }

    /**
     * マージンの位置を設定します。
     */
    public void setPosition(float x) {
        _x = applyRange(x);
        updatePosition();
    }

    /**
     * マージンを移動できる範囲を設定します。
     */
    public void setRange(float min, float max) {
        // The current position is not re-clamped here; the new range applies on the next
        // setPosition or drag.
        _minX = min;
        _maxX = max;
    }

    /**
     * Clamps to the range; if min exceeds max, max wins.
     */
    private float applyRange(float x) {
        if (x < _minX)
            x = _minX;
        return x > _maxX ? _maxX : x;
    }

    /**
     * マージン位置を更新します。
     */
    public void updatePosition() {

        // Returns early before layout, because centering needs the width; the posted runnable in
        // onSizeChanged repeats the call once the view is sized.
        int width = getWidth();
        if (width == 0)
            return;
        _ptWork.x = _x;
        _ptWork.y = 0;
        Stage stage = _viewport.getStage();
        _ptWork = stage.spriteToStage(_ptWork);
        _ptWork = _viewport.stageToViewport(_ptWork);
        // Centers the view on x; width / 2 is integer division, so a width of 21 shifts by 10.
        setTranslationX(_ptWork.x - width / 2);
    }

    // 上下位置

    public void setHandlePosition(float y) {
        _y = y;
        updateHandlePosition();
    }

    private void updateHandlePosition() {
        int height = _handle.getHeight();
        if (height == 0)
            return;
        // Centers the handle on _y in the same way, using its own height.
        _handle.setTranslationY(_y - height / 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // Only the first sizing from zero posts the deferred update, so later resizes do not run
        // it again.
        if (oldw == 0 || oldh == 0) {
            // レイアウト完了まで先送りになる
            post(new Runnable() {
                @Override
                public void run() {
                    updatePosition();
                    updateHandlePosition();
                    setAlpha(1f);
                }
            });
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    // ========================================
    // UI
    // ========================================

    private boolean onMove(MotionEvent event) {
        boolean ret = true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                _xAtDown = _x;
                _downX = event.getRawX();
                _handle.setPressed(true);
                break;

            case MotionEvent.ACTION_UP:
                _handle.setPressed(false);
                break;

            case MotionEvent.ACTION_MOVE:
                float scale = _viewport.getZoomScale();
                // At zoom scale 2, a 40-pixel drag moves x by 20 sprite units.
                float dx = (event.getRawX() - _downX) / scale;
                _x = applyRange(_xAtDown + dx);
                updatePosition();
                // The window is told after every move, not only on release.
                _dwindow.onMarginPositionChanged();
                break;

            default:
                ret = false;
                break;
        }

        return ret;
    }
}
