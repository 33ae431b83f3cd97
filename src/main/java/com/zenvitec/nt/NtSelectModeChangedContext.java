/*
 * Carries a single int index, set in the constructor and read back with getIndex, to the receivers
 * of the broadcast.
 */
package com.zenvitec.nt;

import com.zenvitec.df.controller.BroadcastContext;

public class NtSelectModeChangedContext extends BroadcastContext {
	
	// 手書き選択コマンドグループのindex
	int mIndex;
	
    public NtSelectModeChangedContext(int index) {
    	mIndex = index;
    }

    public int getIndex() {
    	return mIndex;
    }
}
