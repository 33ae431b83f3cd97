/*
 * Contract for a step that runs synchronously, takes in a sub-step's outcome through the success,
 * cancel or failure callbacks, and exposes its response until cleared.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;

public interface ICsExecutor {

	/** 実行 **/
	public void executeSync() throws Exception;

	/** コールバック **/
	public void onSuccessSubExecutor( ICsExecutor sub );
	public void onCancelSubExecutor( ICsExecutor sub );
	public void onFailedSubExecutor( ICsExecutor sub );

	/** Response取得用 **/
	public CsResponseBaseAbstract getResponseState();

	/** 状態のクリア **/
	public void clear();
}
