/*
 * Registers a new account with the cloud service from the values entered in the register dialog.
 * On success it saves those values to the user settings as a type 2 user with auto-login on but
 * not yet logged in. It then reports SUCCESS_ENTRY_USER, which makes the state machine close the
 * register dialog and push the registration-procedure step.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.cs.dc.params.CsRegisterParam;
import com.zenvitec.cs.dc.response.CsRegisterResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;

public class CsRegisterExecutor implements ICsExecutor {

	String email; 
	String password;
	String nickname;
	
	private CsResponseBaseAbstract registerResponse = null;

	@Override
	public void executeSync() throws Exception {
		CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo userInfo = settings.getUserInfo();
		
		/* register user */
		CsRegisterParam param = new CsRegisterParam();
		param.email = email;
		param.password = password;
		param.name = nickname;
		
		CsRegisterResponse response = CsCloudService.executeRegisterWithParams(param);
		// Failed or null responses are stored without changes, and the state machine then handles
		// them by their own code.
		if (response != null && response.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
			userInfo.alreadyLogined = false;
			userInfo.autologin = true;
			userInfo.email = param.email;
			userInfo.password = param.password;
			userInfo.nickname = param.name;
			// loginedPassword is cleared because registering does not log the user in.
			userInfo.loginedPassword = null;
			userInfo.userType = 2;
			settings.updateUserInfoForSettings(userInfo);
			// The success code is replaced so that the state machine takes its SUCCESS_ENTRY_USER
			// path, not the plain NO_ERROR pop.
			response.errorCode = CsCloudServiceErrorCode.SUCCESS_ENTRY_USER;
		}
		registerResponse = response;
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
	public CsResponseBaseAbstract getResponseState() {
		return registerResponse;
	}
	
	@Override
	public void clear() {
		registerResponse = null;
	}

}
