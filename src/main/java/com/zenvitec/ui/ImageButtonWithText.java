/*
 * Image button that draws one line of caption text over its image. onMeasure fits the text size to
 * the padded content area, not going below a minimum. It then places the text centered vertically,
 * and horizontally when requested, cuts it with "..." if it is still too wide, and builds a
 * StaticLayout. onDraw only translates to the saved point and draws that layout. Text and sizes
 * come from XML attributes in init or from setText, which triggers a new measure.
 */
package com.zenvitec.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;

public class ImageButtonWithText extends ImageButton {
    private String _text;
    private int _textSize;
    private int _minTextSize;
    private int _textHAlign;
    private TextPaint _paint;
    private StaticLayout _layout;
    private PointF _drawPt;
    private int _ellipsisStart;
    private int _ellipsisCount;

    private static final String ELLIPSIS_NORMAL = "...";

    @Override
    @SuppressLint("DrawAllocation")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (_text == null) {
            _layout = null;
            return;
        }
        _paint.setTextSize(_textSize);
        int textSizeH = _textSize;
        final Paint.FontMetrics fm = _paint.getFontMetrics();
        final float fontHeight = -fm.ascent + fm.descent;
        final int contentHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        final int contentWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        // Scales the size by the height ratio. The int compound assignment truncates, so size 16
        // with fontHeight 20 and contentHeight 15 gives 12.
        if (contentHeight < fontHeight) {
            textSizeH *= (contentHeight / fontHeight);
        }
        int textSizeW = _textSize;
        // The text is measured at the full size, so the ratio below shrinks the size in proportion
        // to the overflow.
        float textWidth = getTextWidths(_paint, _text, null);
        if (contentWidth < textWidth) {
            textSizeW *= (contentWidth / textWidth);
        }
        // The smaller fit wins, and the minimum can push the text back over the width.
        // calculateEllipsis handles that case.
        int textSize = Math.min(textSizeH, textSizeW);
        if (textSize < _minTextSize) {
            textSize = _minTextSize;
        }
        _paint.setTextSize(textSize);
        final Paint.FontMetrics fm2 = _paint.getFontMetrics();
        // contentHeight / 2 is integer division. With top padding 4, contentHeight 40 and a font
        // height of 14, the layout's top sits at 4 + 20 - 7 = 17.
        _drawPt = new PointF(getPaddingLeft(), getPaddingTop() + contentHeight / 2 - (-fm2.ascent + fm2.descent) / 2);
        // Centering happens only when the alignment attribute equals CENTER_HORIZONTAL; otherwise
        // the text starts at the left padding. The width is measured again only if the size
        // changed. Text wider than the content stays left-aligned.
        if (_textHAlign == Gravity.CENTER_HORIZONTAL) {
            if (_textSize != textSize) {
                textWidth = getTextWidths(_paint, _text, null);
            }
            if (textWidth < contentWidth) {
                _drawPt.x += contentWidth / 2 - textWidth / 2;
            }
        }
        calculateEllipsis();
        // Keeps the first _ellipsisStart characters and appends the three dots.
        final String s = _ellipsisCount > 0 ? String.format("%s%s", _text.substring(0, _ellipsisStart), ELLIPSIS_NORMAL) : _text;
        _layout = new StaticLayout(s, _paint, contentWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // _layout is null when there is no text, so only the image is drawn.
        if (_layout != null) {
            canvas.save();
            canvas.translate(_drawPt.x, _drawPt.y);
            _layout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * The paint is created even without attributes, so onMeasure always has one to use.
     */
    private void init(Context context, AttributeSet attrs) {
        if (context != null && attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageButtonWithText);
            _text = a.getString(R.styleable.ImageButtonWithText_text);
            _textSize = a.getDimensionPixelSize(R.styleable.ImageButtonWithText_textSize, (int) CmUtils.spToPx(12.0f));
            _minTextSize = a.getDimensionPixelSize(R.styleable.ImageButtonWithText_minTextSize, (int) CmUtils.spToPx(4.0f));
            _textHAlign = a.getInt(R.styleable.ImageButtonWithText_textHorizontalAlign, 0);
        }
        // paint
        _paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        _paint.setColor(Color.BLACK);
    }

    public ImageButtonWithText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public ImageButtonWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ImageButtonWithText(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * requestLayout makes onMeasure rebuild the layout for the new text. A null text removes the
     * caption at the next measure.
     */
    public void setText(String text) {
        _text = text;
        this.requestLayout();
        this.invalidate();
    }

    // Sums the character widths, measuring a surrogate pair as a single glyph.
    private float getTextWidths(Paint paint, String text, float[] widths) {
        final int len = text.length();
        if (widths == null) {
            widths = new float[len];
        }
        paint.getTextWidths(text, widths);
        float textWidth = 0;
        for (int ni = 0; ni < len; ++ni) {
            if (ni + 1 < len && Character.isSurrogatePair(_text.charAt(ni), _text.charAt(ni + 1))) {
                final float charWidth = new StaticLayout(_text, ni, ni + 2, _paint, Integer.MAX_VALUE, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false).getLineWidth(0);
                widths[ni] = charWidth;
                widths[ni + 1] = 0;
                textWidth += charWidth;
                ++ni;
            } else {
                textWidth += widths[ni];
            }
        }
        return textWidth;
    }

    /**
     * Greedily keeps characters while their widths plus the ellipsis fit the padded width. For
     * example, with avail 50, ellipsis 9 and 10px characters, four fit (49) and the fifth would
     * make 59, so the cut starts at index 4. A pair's low half has width 0, so once its high half
     * fits, the low half fits too and a pair is never split.
     */
    private void calculateEllipsis() {
        final float avail = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        _ellipsisStart = 0;
        _ellipsisCount = 0;
        // _text is non-null here because onMeasure returns earlier when it is null.
        final int len = _text.length();
        final float widths[] = new float[len];
        float textWidth = getTextWidths(_paint, _text, widths);
        if (textWidth <= avail) {
            return;
        }
        final float ellipsisWidth = _paint.measureText(ELLIPSIS_NORMAL);
        float sum = 0;
        int i = 0;
        for (; i < len; ++i) {
            final float w = widths[i];
            if (w + sum + ellipsisWidth > avail) {
                break;
            }
            sum += w;
        }
        _ellipsisStart = i;
        _ellipsisCount = len - i;
    }
}
