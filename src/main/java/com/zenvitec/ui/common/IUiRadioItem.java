/*
 * Contract for a radio-style item that reports its selected index to one listener.
 */
package com.zenvitec.ui.common;

public interface IUiRadioItem {

	public interface IUiSelectChanged {
		void onSelected(int index);
	}

	// 選択のイベント通知先の設定
	public void setSelectChangedListener(IUiSelectChanged listener);
}
