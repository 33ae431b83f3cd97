package com.zenvitec.nt;

import android.graphics.PointF;
import android.view.View;

/**
 * Drives drag-time auto scrolling; callers report begin, move and end of a drag, and the listener
 * hears each scroll step.
 */
public interface IAutoScrollSupporter {
	
	/**
	 * オートスクロール開始を通知する.
	 * 
	 * @param pt  ドラッグ位置
	 * @param view  
	 */
	public void autoScrollingBegan(PointF pt, View view);
	
	
	/**
	 * オートスクロール中を通知する.
	 * 
	 * @param pt  ドラッグ位置
	 * @param view  
	 */
	public void autoScrollingMoved(PointF pt, View view);
	
	
	/**
	 * オートスクロール終了を通知する.
	 */
	public void autoScrollingEnded();
	
	
	/**
	 * オートスクロール関係通知を受けるlistenerを設定する.
	 * 
	 * @param listener
	 */
	public void setListener(NtAutoScroller.Listener listener);
}
