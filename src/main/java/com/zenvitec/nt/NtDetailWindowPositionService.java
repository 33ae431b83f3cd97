/*
 * Computes where a detail window moves next over a form, given a map from form rectangles to their
 * horizontal line positions. downFrame finds the line info for the rectangle under the window. It
 * steps by lines when at least two are known and stepping is not forced; otherwise it steps by
 * window height times windowStepRate. nextFrame moves down and then snaps x back to 0 or to a left
 * margin line. upFrame moves up by the distance downFrame would move down. NtDetailWindowContext
 * carries the step settings and the current rectangle for one call.
 */
package com.zenvitec.nt;

import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.un.form.UnFormPositionData;

import java.util.ArrayList;
import java.util.HashMap;

// 詳細ウインドウの表示位置を計算するサービス

public class NtDetailWindowPositionService
{
	private HashMap<RectEx, UnFormPositionData.NtUnitHLineInfo> m_dic;

	public NtDetailWindowPositionService(HashMap<RectEx, UnFormPositionData.NtUnitHLineInfo> hLinesInfo)
	{
		m_dic = hLinesInfo;
	}

	// 次のウインドウ枠位置
	// context - 移動コンテキスト
	// 戻り値 - 次のフレームの左上点
	public PointF nextFrame(NtDetailWindowContext context)
	{
		PointF nextPoint = downFrame(context);

		// nextPoint.x をフィールドの左端（または左余白）に戻す
		{
			// x defaults to 0; with margin lines in use, it becomes the last margin value in list
			// order that is at or left of the window's x. For example, margins [10, 40, 80] with x
			// 50 give 40.
			nextPoint.x = 0;

			// 左余白基準
			if (context.useMarginLine()) {

				ArrayList<Float> marginLine = context.marginLine();
				double minX = context.dwRect().x;
				for (float mx : marginLine) {
					// 現在位置以下の左余白のうち、最後に見つかったものを採用する
					if (mx <= minX) {
						nextPoint.x = mx;
					}
				}
			}
		}

		return nextPoint;
	}

	// 前のウインドウ枠位置（下方向の移動量と同じだけ戻す）
	public PointF upFrame(NtDetailWindowContext context)
	{
		PointF downPoint = downFrame(context);
		RectEx dwRect = context.dwRect();
		// Mirrors the downward step. For example, window y 100 and a down target of 160 give dy
		// 60, so the new y is 40 and x is unchanged.
		float dy = (downPoint.y - dwRect.y);
		return new PointF(dwRect.x, dwRect.y - dy);
	}

	// 下のウインドウ枠位置
	public PointF downFrame(NtDetailWindowContext context)
	{
		RectEx dwRect = context.dwRect();
		UnFormPositionData.NtUnitHLineInfo hLinesInfo = hLines(dwRect);

		// 行情報を取得
		ArrayList<Float> hLines = null;

		if ( ! context.forceWindowStep() && (hLinesInfo != null) ) {
			hLines = hLinesInfo.hLines();
		}

		// 初期値は今の座標をセット
		PointF nextPoint = new PointF( dwRect.x, dwRect.y);

		// At least two lines are needed so a line height can be derived.
		if ( (hLines != null) && (2 <= hLines.size() ) ) {
			// ある場合とない場合とで処理分岐

			nextPoint = downFrameInner(hLines, context);
		}
		else{
			// 行情報がない場合は windowStepRate 基準の移動幅にしておく

			nextPoint.y = dwRect.y + (dwRect.height * context.windowStepRate());
		}

		return nextPoint;
	}

	// 下のウインドウ枠位置
	private PointF downFrameInner(ArrayList<Float> hLines, NtDetailWindowContext context)
	{
		RectEx winRect = context.dwRect();
		boolean isLargeMode = context.isLargeMode();
		// Large mode steps a whole number of lines, with feedStep truncated (2.5 gives 2); small
		// mode looks only one line ahead and scales by feedStep inside the loop.
		int step = (isLargeMode ? (int)context.feedStep() : 1);
		
		// 実際に確かめるのは windowRect の上端
		// ・Largemode：上端以降の hLines の[step+1]行目へ移動
		//
		// だけど windowRect がはみ出る場合は、これ以上歩かないようにする
		// 今のところスモールモードのみ対応のつもり

		float dwTop = winRect.y;

		float targetLineY = 0;//行移動時の到達点
		float firstLineY = 0;//移動可能な１行目のY
		float patingTop = -1;//パディングトップ
		int count = 0;//第何行目か？

		int hlineNum = hLines.size();
		for ( int i = 0; i < hlineNum ; i++)
		{
			float hLine = hLines.get(i);
			// Lines above the window top are skipped; the first line at or below it fixes the top
			// padding and the first line's y.
			if (hLine < dwTop) {
				continue;
			}
			
			if (patingTop == -1) {//パディングトップと１行目のY
				patingTop = hLine - dwTop;
				firstLineY = hLine;
			}

			count++;

			if (count == step+1)
			{
				// 移動させる
				if (isLargeMode)
				{
					targetLineY = hLine;//次行のY座標で終了。結果ウインドウのY座標はhLine - patingTop
					break;
				}else{
                    // スモールモードの場合の処理です
					float lh = hLine - firstLineY;//ラインの高さを計算
					float _y = firstLineY + (context.feedStep() * lh);//ラインの高さ基準でfeedStep分歩かせる
					targetLineY = _y;//結果ウインドウのY座標は_y - patingTop
					break;
				}
			} else {
				float hLastLine = hLines.get(hlineNum-1);
				if ( ! isLargeMode )
				{
                    // スモールモードの場合の処理

					RectEx windowRect = winRect;
					// This branch runs on the first qualifying line, before count reaches 2. So in
					// small mode, whenever the window's bottom is above the last line, the result
					// is the top plus feedStep times the height of the last line pair.
					if ( (windowRect.y + windowRect.height) < hLastLine )
					{
                        // 最後の行(hLines の末尾)が windowRect の下端より下にある場合は
                        // 最後の行の高さを基準に feedStep 分ずらしたY位置に変更する。
						float lh =  hLastLine - hLines.get(hlineNum-2);
						float _y = dwTop + (context.feedStep() * lh);
						double _windowTop = _y;
						return new PointF( winRect.x, (float)_windowTop);
					}
				}
			}
		}

		float _mmjY = 0;
		// A target of 0 means no target line was reached (too few lines below the top), so the
		// window-height step is used instead.
		if ( targetLineY != 0)
		{
			_mmjY = targetLineY - patingTop;
		}else{
			_mmjY = dwTop + (winRect.height * context.windowStepRate());
		}

		return new PointF( winRect.x, _mmjY);
	}

	// スコアシート内のXY組から、表示するHLINES情報を検索
	public UnFormPositionData.NtUnitHLineInfo hLines(RectEx rect)
	{
		UnFormPositionData.NtUnitHLineInfo result = null;

		if ( m_dic != null )
		{
			// The probe point sits 20 units inside the window's top-left corner. The first key in
			// HashMap iteration order that contains it wins, so if rectangles overlap, the choice
			// among them is not fixed.
			PointF point = new PointF(rect.x + 20, rect.y + 20);

			for ( RectEx key : m_dic.keySet() )
			{
				if ( key.contains(point) )
				{
					result = m_dic.get(key);
					break;
				}
			}
		}

		return result;
	}

	// 次ウインドウ移動コンテキスト
	public class NtDetailWindowContext
	{
		private float m_feedStep;
		private float m_windowStepRate;
		private boolean m_useMarginLine;
		private ArrayList<Float> m_marginLine;
		private RectEx m_rect;
		private boolean m_forceWindowStep;

		public NtDetailWindowContext(float feedStep, float windowStepRate, boolean useMarginLine, ArrayList<Float> marginLine ,RectEx dwRect, boolean forceWinStep)
		{
			m_feedStep = feedStep;
			m_windowStepRate = windowStepRate;
			m_useMarginLine = useMarginLine;
			m_marginLine = marginLine;
			m_rect = dwRect;
			m_forceWindowStep = forceWinStep;
		}

		public boolean isLargeMode()
		{
			// feedStep がほぼ 1 以上ならラージモード
            return (0.99 < m_feedStep);
		}

		public float feedStep() { return m_feedStep; }
		public float windowStepRate() { return m_windowStepRate; }
		public boolean useMarginLine() { return m_useMarginLine; }
		public ArrayList<Float> marginLine() { return m_marginLine; }
		public RectEx dwRect() { return m_rect; }
		public boolean forceWindowStep() { return m_forceWindowStep; }
	}
}
