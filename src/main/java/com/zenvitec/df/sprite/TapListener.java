/*
 * Callback for tap events; Nil is a shared listener that does nothing.
 */
package com.zenvitec.df.sprite;

/* タップリスナーのインターフェース */
public interface TapListener {
	public void tap(TouchEvent tap);
	
	// 空実装
	public static final TapListener Nil = new TapListener() {
		@Override
		public void tap(TouchEvent ev) {						
		}
	};
}
