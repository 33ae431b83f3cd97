/*
 * Paints a one-pixel white outline around the text while the view is activated: the text is drawn
 * four times in white at diagonal offsets, the original color is restored, and the normal text is
 * drawn on top.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class OutlineCharacterOnActivatedTextView extends TextView {
	public OutlineCharacterOnActivatedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OutlineCharacterOnActivatedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OutlineCharacterOnActivatedTextView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isActivated()) {
			int colorOrg = getCurrentTextColor();
			setTextColor(android.graphics.Color.WHITE);
			// Each shift is undone right after its draw, so the final draw lands unshifted.
			canvas.translate(-1, -1); super.onDraw(canvas); canvas.translate(+1, +1);	// 左上
			canvas.translate(+1, -1); super.onDraw(canvas); canvas.translate(-1, +1);	// 右上
			canvas.translate(-1, +1); super.onDraw(canvas); canvas.translate(+1, -1);	// 左下
			canvas.translate(+1, +1); super.onDraw(canvas); canvas.translate(-1, -1);	// 右下
			setTextColor(colorOrg);
		}
		super.onDraw(canvas);
	}
}
