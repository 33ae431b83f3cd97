/*
 * Overlay that draws faint red dashed guide lines between the ruled lines of the current page's
 * form units that lie inside the detail window's screen area. Guides are spaced at feedstep times
 * each row's height. They are placed downward from the first ruled line at or below the window
 * top, and upward from it. Page coordinates are mapped to this view by the ratio of canvas width
 * to window width. init must be called with the DetailWindow before the first draw.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.zenvitec.cm.RectEx;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.un.form.UnFormPositionData;

import java.util.ArrayList;
import java.util.HashMap;

public class DetailAdditionalLineView extends RelativeLayout {

	/**
	 * Set by init; draw uses it without a null check.
	 */
	private DetailWindow m_dwindow;

	public DetailAdditionalLineView(Context context) {
		super(context);
	}

	public DetailAdditionalLineView(Context context, AttributeSet attrs) {
	super(context, attrs);
	}

	public DetailAdditionalLineView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	}

	public void init(DetailWindow dwindow) {
		m_dwindow = dwindow;
	}

	@Override
	public void draw(Canvas canvas) {
		// 送り幅が等倍、または強制ウィンドウステップ中は表示しない
		float feedstep = m_dwindow.getFeedStep();
		// A feed step above 0.99999 counts as a full row. Returning before super.draw also skips
		// the background and the children.
		if (0.99999 < feedstep || m_dwindow.isForceWindowStep()) {
			return;
		}
		super.draw(canvas);

		// スクリーン範囲内の文字列へ打ち込み用追加点線を表示する
		// DetailWindowからスクリーン範囲を取得する
		RectF rect = m_dwindow.getPosition();
		RectEx dwRect = new RectEx(rect);

		// データ取得
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		NtPageController page = window
				.getMainSheet().getCurrentPage();
		UnFormPositionData posData = page.formPosData();
		HashMap<RectEx, UnFormPositionData.NtUnitHLineInfo> hlineDic
			= posData.inRectHLines(dwRect);
		if (hlineDic == null || hlineDic.isEmpty())
			return;
		// 点線パラメータ
		Paint paint = new Paint();
		paint.setStrokeWidth(2f);
		paint.setStyle(Paint.Style.STROKE);
		// Half-transparent red, alpha 128 out of 255.
		paint.setARGB(128, 255, 0, 0);
		// 10 px dashes with 10 px gaps; drawDashLine also splits each line into the same pattern.
		float[] intervals = {10f,10f};
		paint.setPathEffect(new DashPathEffect(intervals, 0));

		// Viewのサイズから矩形のスケールを算出する
		float cw = canvas.getWidth();
		// The window's left edge is clamped to 0, so x offsets are measured from the page edge
		// when the window starts left of it.
		float rx = Math.max(dwRect.x, 0);
		for (RectEx key : hlineDic.keySet()) {
			UnFormPositionData.NtUnitHLineInfo  info = hlineDic.get(key);
			float sx = info.startX();
			float ex = info.endX();
			//スクリーン行範囲の取得
			float dwTop = dwRect.y;
			float dwBottom = dwTop + dwRect.height;

			float dwWidth = dwRect.width;
			// Scale from page units to view pixels; a 1200 px canvas over a window 600 units wide
			// gives 2.
			float dwsc = cw / dwWidth;
			//スクリーン上端以降にある最初の行を検索する
			int start = 0;
			ArrayList<Float> hlc = info.hLines();
			for (int i = 0; i < hlc.size(); i++) {
				float theight = hlc.get(i);
				if (theight < dwTop)
					continue;
				start = i;
				break;
			}
			// 罫線行範囲の表示　- ユニットの下側方向へ
			for (int i = start; i < hlc.size() - 1; i++) {
				float rowTop = hlc.get(i);
				if (dwBottom < rowTop)
					break;
				float rowBottom = hlc.get(i+1);
				float rowHeight = rowBottom - rowTop; //行の高さ
				// With rowTop 100, rowBottom 160 and feedstep 0.25, guides fall at 115, 130 and
				// 145. 160 is excluded by the rowBottom - 1 limit, so no guide lands on the ruled
				// line itself.
				float bheight = rowTop + rowHeight * feedstep;

				while (true) {
					if (!(bheight < rowBottom - 1))
						break;
					// Only guides strictly inside the window are drawn. y is moved to the window
					// top and scaled, and the x end is clamped to the window's right edge.
					if (dwTop < bheight && bheight < dwBottom)
						drawDashLine(canvas, (sx - rx) * dwsc, (bheight - dwTop) *dwsc,
							(Math.min(ex,dwWidth + rx) - rx) * dwsc, (bheight - dwTop) * dwsc, paint);
					bheight += rowHeight * feedstep;
				}
			}
			// ユニット上側方向へ
			for (int i = start; 0 < i ; i--) {
				float rowBottom = hlc.get(i);
				if (rowBottom < dwTop)
					break;
				float rowTop = hlc.get(i-1);
				float rowHeight = rowBottom - rowTop; //行の高さ
				// Steps up from rowBottom; the same row gives 145, 130 and 115 and stops before
				// rowTop.
				float bheight = rowBottom - rowHeight * feedstep;
				while (true) {
					if (!(rowTop < bheight))
						break;
					if (dwTop < bheight && bheight < dwBottom)
						drawDashLine(canvas, (sx - rx) * dwsc, (bheight - dwTop) *dwsc,
							(Math.min(ex,dwWidth + rx) - rx) * dwsc, (bheight - dwTop) * dwsc, paint);
					bheight -= rowHeight * feedstep;
				}
			}
		}
	}

	/**
	 * 点線を引く
	 *  (startX,startY)-(endX,endY)
	 */
	private void drawDashLine(Canvas canvas, float startX, float startY,
			float endX, float endY, Paint paint) {
		// Draws 10 px segments every 20 px, so 0 to 35 gives 0-10 and 20-30, with the last segment
		// clipped to endX. Only startY is used, so every line is horizontal.
		float xx = startX;
		float ex = endX;
		while (true) {
			if (!(xx < endX))
				break;
			ex = Math.min(endX, xx + 10);
			canvas.drawLine(xx, startY, ex, startY, paint);
			xx += 10 + 10;
		}
	}


}
