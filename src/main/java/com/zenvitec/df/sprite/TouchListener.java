/*
 * Receives the start, move, end and cancel phases of a touch sequence as TouchEvents; Nil ignores
 * all four.
 */
package com.zenvitec.df.sprite;

/**
 * Touch listener.
 *
 */
public interface TouchListener {


	void touchStart(TouchEvent ev);
	void touchMove (TouchEvent touch);
	void touchEnd(TouchEvent ev);
	
	void touchCancel(TouchEvent ev);
	
	
	// 空実装
	public static final TouchListener Nil = new TouchListener() {
		@Override
		public void touchStart(TouchEvent ev) {
		}
		@Override
		public void touchMove(TouchEvent ev) {
		}
		@Override
		public void touchEnd(TouchEvent ev) {
		}
		
		@Override
		public void touchCancel(TouchEvent ev) {
			
		}
	};
	
}
