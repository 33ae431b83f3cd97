/*
 * Draws a single line of text over an ImageView, shortened with "..." to fit the content width and
 * shrunk to fit the content height. setText stores the string and requests a new layout. onMeasure
 * sets the text size, finds where to cut the text and builds a StaticLayout, which onDraw then
 * paints at the padding offset. The text must be set before the first measure pass, because the
 * cut is computed from its characters.
 */
package com.zenvitec.ui.cabinet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;

public class DetailNormalTagView extends ImageView{
	
    public DetailNormalTagView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public DetailNormalTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DetailNormalTagView(Context context) {
        super(context);
        init();
    }

    /**
     * _layout is rebuilt on each measure; _ellipsisStart is the count of characters kept, and
     * _ellipsisCount is the count dropped.
     */
    private StaticLayout _layout;
    private TextPaint _paint;
    private String _text;
    private int _ellipsisStart, _ellipsisCount;
    private static final String ELLIPSIS_NORMAL = "...";

    private void init() {
        _paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        _paint.setColor(0xFF000000);
    }
    
    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        Context context = CmUtils.getApplicationContext();
        
        float textSize = context.getResources().getDimension(R.dimen.cabinetNormalTagTextSize);
        _paint.setTextSize(textSize);
        
        Paint.FontMetrics fm = _paint.getFontMetrics();
        // Full line height from ascent to descent, compared below against the content height.
        float fontHeight = -fm.ascent + fm.descent;
        
        // ImageView描画領域の幅・高さを取得
        int boxHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int boxWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        
        // テキストを縮める
        if (boxHeight < fontHeight) {
        	// Scales the size by the height ratio; for example, a 30px box with a 40px font height
        	// scales the size by 0.75.
        	textSize *= boxHeight / fontHeight;
        }
        _paint.setTextSize(textSize);
        
        // 省略位置を特定
        calculateEllipsis();
        
        // 表示文字列を生成
        String lText = _text;
        // Keeps the characters before the cut point and appends the ellipsis; for example,
        // "Meeting notes" cut at 7 becomes "Meeting...".
        if (_ellipsisCount > 0) {
        	lText = String.format("%s%s", _text.substring(0, _ellipsisStart), ELLIPSIS_NORMAL);
        }
        
        // StaticLayout作成
        _layout = new StaticLayout(lText, _paint, boxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Shifts the canvas so the layout is drawn inside the padding.
        canvas.translate(getPaddingLeft(), getPaddingTop());
        
        _layout.draw(canvas);

        canvas.restore();
    }
    
    public void setText(String text) {
    	_text = text;
    	
    	// Requests a new measure pass because the cut point and layout are only computed in
    	// onMeasure.
    	this.requestLayout();
    	this.invalidate();
    }
    
    private void calculateEllipsis() {
    	float width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    	
    	_ellipsisStart = 0;
    	_ellipsisCount = 0;
    	
    	int len = _text.length();
    	float widths[] = new float[len];
    	
    	_paint.getTextWidths(_text, widths);
    	
        // サロゲートペアは2文字分の幅を先頭にまとめる
        for (int index = 0; index < len; index++) {
        	// The width of the whole pair goes on its first char and 0 on its second, so the cut
        	// loop below can never stop between the two halves.
        	if (index + 1 < len && Character.isSurrogatePair(_text.charAt(index), _text.charAt(index + 1))) {
                StaticLayout layout = new StaticLayout(
                    _text,
                    index,
                    index + 2,
                    _paint,
                    Integer.MAX_VALUE,
                    Layout.Alignment.ALIGN_NORMAL,
                    1.0f,
                    0.0f,
                    false
                );

                widths[index] = layout.getLineWidth(0);
                widths[index + 1] = 0;
                ++index;
			}
        }
        
    	float ellipsisWidth = _paint.measureText(ELLIPSIS_NORMAL);
    	float sum = 0;
    	
    	int index;
    	for (index = 0; index < len; ++index) {
    		float w = widths[index];
    		
    		// Room for the ellipsis is reserved at every step. With a 100px width, a 15px ellipsis
    		// and 10px chars, 8 chars are kept, even for a 9-char text that would fit on its own.
    		if (sum + w + ellipsisWidth > width) {
    			break;
    		}
    		
    		sum += w;
    	}
    	
    	// If every character fits, the start index equals the length and nothing is dropped.
    	_ellipsisStart = index;
    	_ellipsisCount = len - _ellipsisStart;
    }
}
