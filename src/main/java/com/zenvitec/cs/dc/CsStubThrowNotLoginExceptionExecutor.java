/*
 * Ends a chain with a not-logged-in result unless the previous step succeeded or the user
 * cancelled. All three sub-executor callbacks adopt the sub-executor's response and clear it, and
 * executeSync then rewrites that response if needed.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.cs.dc.response.CsGetUserInfoResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;

public class CsStubThrowNotLoginExceptionExecutor implements ICsExecutor {

	/**
	 * Filled by the sub-executor callbacks before executeSync reads it.
	 */
	CsResponseBaseAbstract response;

	@Override
	public void executeSync() throws Exception {
		// 成功・キャンセル以外の場合は未ログインのレスポンスをセットする
		if( response == null || ( response.errorCode != CsCloudServiceErrorCode.NO_ERROR
				&& response.errorCode != CsCloudServiceErrorCode.CANCEL_FROM_USER ) ) {
			response = new CsGetUserInfoResponse();
			response.errorCode = CsCloudServiceErrorCode.NOT_LOGIN_EXCEPTION;
		}
	}

	@Override
	public CsResponseBaseAbstract getResponseState() {
		return response;
	}

	@Override
	public void clear() {
		response = null;
	}

	@Override
	public void onSuccessSubExecutor(ICsExecutor sub) {
		response =  sub.getResponseState();
		sub.clear();
	}

	@Override
	public void onFailedSubExecutor(ICsExecutor sub) {
		response =  sub.getResponseState();
		sub.clear();
	}

	@Override
	public void onCancelSubExecutor(ICsExecutor sub) {
		response =  sub.getResponseState();
		sub.clear();
	}
}
