/*
 * Asks the cloud service to reset the password for the email taken from the login dialog, and
 * keeps the response so the state machine can pop this step and pass the result to its parent.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.cs.dc.params.CsResetPasswordParam;
import com.zenvitec.cs.dc.response.CsResetPasswordResponse;

public class CsResetPasswordExecutor implements ICsExecutor {

	String email; 
	private CsResetPasswordResponse response = null;

	@Override
	public void executeSync() throws Exception {
		CsResetPasswordParam param = new CsResetPasswordParam();
		param.email = email;
		
		// This local variable hides the field until it is copied into it below, and a null
		// response is stored as it is.
		CsResetPasswordResponse response = CsCloudService.executeResetPasswordWithParams(param);
		if (response != null && response.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
			
		}
		this.response = response;
	}
	
	@Override
	public void onSuccessSubExecutor(ICsExecutor sub) {
	}

	@Override
	public void onCancelSubExecutor(ICsExecutor sub) {
	}

	@Override
	public void onFailedSubExecutor(ICsExecutor sub) {
	}

	@Override
	public CsResetPasswordResponse getResponseState() {
		return response;
	}

	@Override
	public void clear() {
		response = null;
	}

}
