/*
 * Logs in with stored or dialog-entered credentials and writes the outcome to the persisted user
 * info. It first checks the shared CsShowLoginDialogExecutor: after a cancel it clears the dialog
 * and stops. After a successful dialog it clears it and takes the email and password that were
 * saved to settings. On a successful login the user info is filled from the response and saved. On
 * failure the logged-in state is wiped and the error code becomes FAILED_TO_LOGIN_AUTO, unless the
 * account was deleted or the login limit was hit.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.cs.dc.params.CsLoginParam;
import com.zenvitec.cs.dc.response.CsLoginResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;

public class CsAutoLoginExecutor implements ICsExecutor{
    String userId;
    String loginName;
    String email;
    String password;
    String coLoginId;
    boolean doAutoLogin;
    private CsLoginResponse loginResponse = null;

    @Override
    public void executeSync() throws Exception {
        // On cancel no login is attempted; if no earlier response exists, getResponseState stays
        // null.
        if (CsShowLoginDialogExecutor.getInstance().getResponseState() != null
                && CsShowLoginDialogExecutor.getInstance().getResponseState().errorCode  == CsCloudServiceErrorCode.CANCEL_FROM_USER) {
            CsShowLoginDialogExecutor.getInstance().clear();
            if(loginResponse != null){
                this.loginResponse.errorCode = CsCloudServiceErrorCode.CANCEL_FROM_USER;
            }
         } else {
            if (CsShowLoginDialogExecutor.getInstance().getResponseState() != null
                    && CsShowLoginDialogExecutor.getInstance().getResponseState().errorCode == CsCloudServiceErrorCode.NO_ERROR)
            {
                CsShowLoginDialogExecutor.getInstance().clear();
                // Read back from system settings because the dialog stored the entered credentials
                // there.
                CsDCUserInfoSettings loadedSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
                CsDCUserInfo loadedUserInfo = loadedSettings.getUserInfo();
                this.email = loadedUserInfo.email;
                this.password=loadedUserInfo.password;
            }
            // Loaded fresh; the changes below are made on this copy and persisted with
            // updateUserInfoForSettings.
            CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
            CsDCUserInfo userInfo = settings.getUserInfo();
            CsLoginParam param = new CsLoginParam();
            param.email = this.email;
            param.password = this.password;
            param.userId = null;
            CsLoginResponse response = CsCloudService.executeLoginWithParam(param);
            if (response != null && response.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
                // When a different account logs in than before, previousUserId is dropped and all
                // sync info is reset. When previousUserId is null, nothing is reset.
                if(userInfo.previousUserId != null){
                    if(!response.userId.equals(userInfo.previousUserId)){
                        userInfo.previousUserId = null;
                        DmDCSyncManager.getInstance().resetAllSyncInfo();
                    }
                }
                userInfo.email = response.email;
                userInfo.userId = response.userId;
                userInfo.password = this.password;
                userInfo.nickname = response.name;
                userInfo.autologin = this.doAutoLogin;
                userInfo.loginedPassword = this.password;
                userInfo.alreadyLogined = true;
                userInfo.maintenanceCheckURL = response.maintCheckURL;
                // Every successful login stores type 4, so the loader's userType == 1 case no
                // longer matches afterwards.
                if(userInfo.userType != 4) userInfo.userType = 4;
                settings.updateUserInfoForSettings(userInfo);
            } else {
                // Only the logged-in markers are cleared; email and password are kept for the next
                // attempt.
                userInfo.loginedPassword = null;
                userInfo.alreadyLogined = false;
                userInfo.maintenanceCheckURL = null;
                
                settings.updateUserInfoForSettings(userInfo);
                // A null response is reported as a failed auto login, like other failures.
                if (response == null) {
                    response = new CsLoginResponse();
                }
                // Deleted-account and login-limit codes pass through unchanged; every other code
                // is replaced by FAILED_TO_LOGIN_AUTO.
                if (response.errorCode == CsCloudServiceErrorCode.ALREADY_DELETED_EXCEPTION
                        || response.errorCode == CsCloudServiceErrorCode.LOGIN_LIMIT_EXCEPTION ){
                }else{
                    response.errorCode = CsCloudServiceErrorCode.FAILED_TO_LOGIN_AUTO;
                }
            }
            this.loginResponse = response;
        }
    }

    @Override
    public void clear() {
        // Only the response is dropped; the credentials and doAutoLogin stay set.
        this.loginResponse = null;
    }

    @Override
    public CsLoginResponse getResponseState() {
        return this.loginResponse;
    }

    @Override
    public void onFailedSubExecutor(ICsExecutor sub) {
    }

    @Override
    public void onSuccessSubExecutor(ICsExecutor sub) {
    }

    @Override
    public void onCancelSubExecutor(ICsExecutor sub) {
    }
}
