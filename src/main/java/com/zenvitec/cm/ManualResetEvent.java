/*
 * Builds a ResetableEvent from the given initial state, always passing false as its second
 * argument.
 */
package com.zenvitec.cm;

/**
 * 手動リセットのイベント. set されると reset されるまで待つ側を全て通す。
 */
public class ManualResetEvent extends ResetableEvent {
	public ManualResetEvent(boolean initialState) {
		super(initialState, false);
	}
}
