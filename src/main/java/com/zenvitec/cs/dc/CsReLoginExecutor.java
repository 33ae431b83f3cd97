/*
 * Logs in with credentials copied from the login dialog, then writes the outcome into the stored
 * user settings. On success the account fields are replaced and the user becomes type 4. On
 * failure the login state is cleared, and most error codes are folded into FAILED_TO_LOGIN so the
 * state machine can send it back to the dialog's parent.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.cs.dc.params.CsLoginParam;
import com.zenvitec.cs.dc.response.CsLoginResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;

public class CsReLoginExecutor implements ICsExecutor {

	/**
	 * These fields are package-private so the state machine can fill them before pushing this
	 * executor.
	 */
	String email; 
	String password;
	String loginName;
	String userId;
	String coLoginId;
	boolean doAutoLogin;
	
	private CsLoginResponse loginResponse = null;

	@Override
	public void executeSync() throws Exception {
		CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo userInfo = settings.getUserInfo();
		
		/* login */
		CsLoginParam param = new CsLoginParam();
		param.email = email;
		param.password = password;
		param.userId = userId;
		
		CsLoginResponse response = CsCloudService.executeLoginWithParam(param);
		if (response != null && response.errorCode == CsCloudServiceErrorCode.NO_ERROR) {

			/* 前回ログインしていた場合のみ ID の整合性チェックを行う */
			if (userInfo.previousUserId != null) {
				if (response.userId.equals(userInfo.previousUserId) == false) {
					/* clear previous userId */
					userInfo.previousUserId = null;
					
					/* reset sync info */
					DmDCSyncManager.getInstance().resetAllSyncInfo();
				}
			}
			
			userInfo.email = response.email;
			userInfo.userId = response.userId;
			// The password is stored twice: password is used as the saved credential and
			// loginedPassword as proof of a live login, which the state machine prefers for silent
			// relogin.
			userInfo.password = this.password;
			userInfo.nickname = response.name;
			userInfo.autologin = this.doAutoLogin;
			userInfo.loginedPassword = this.password;
			userInfo.alreadyLogined = true;
			userInfo.maintenanceCheckURL = response.maintCheckURL;
			if (4 != userInfo.userType) {
				userInfo.userType = 4;
			}
			settings.updateUserInfoForSettings(userInfo);
		} else {
			// Settings are updated even on failure, so a later NOT_LOGIN_EXCEPTION sees
			// alreadyLogined false and does not retry silently.
			userInfo.loginedPassword = null;
			userInfo.alreadyLogined = false;
			userInfo.maintenanceCheckURL = null;
			settings.updateUserInfoForSettings(userInfo);
			// Deleted-account and login-limit codes pass through unchanged, and a null response
			// stays null, so the state machine treats it as code 100.
			if (response != null && !(response.errorCode == CsCloudServiceErrorCode.ALREADY_DELETED_EXCEPTION
					|| response.errorCode == CsCloudServiceErrorCode.LOGIN_LIMIT_EXCEPTION)) {
				response.errorCode = CsCloudServiceErrorCode.FAILED_TO_LOGIN;
			}
		}
		this.loginResponse = response;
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
	public CsLoginResponse getResponseState() {
		return loginResponse;
	}

	@Override
	public void clear() {
		loginResponse = null;
	}

}
