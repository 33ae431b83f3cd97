/*
 * Executor that also exposes the view it displays, or null.
 */
package com.zenvitec.cs.dc;

public interface ICsUISyncExecutor extends ICsExecutor {
	/** 表示しているUIを取得 **/
	public Object getCreatedView();
}
