/*
 * Checks that the stored DC user has user type 4 and can reach the server. The task is cancelled
 * at the first failing check: user type, then server maintenance, then server version, then
 * cabinet user lookup.
 */
package com.zenvitec.ns.task;

import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.ui.NsCollaboWaitView;

public class NsCollaboBgTaskForDCLogin extends NsCollaboBgTaskBase {

    public NsCollaboBgTaskForDCLogin(INsCollaboAction afterAction) {
        super(afterAction);
    }

    @Override
    protected void taskExec() {
    	CsDCUserInfoSettings dcUserInterface = CsDCUserInfoSettings.getInstanceFromSystemSettings();
    	CsDCUserInfo dcUserInfo = dcUserInterface.getUserInfo();
    	// Only this check shows a message of its own, and it runs before the wait view is set up.
    	if ((dcUserInfo == null) || (dcUserInfo.userType != 4)) {
    		// ユーザタイプが異なる場合
    		this.cancel();
    		NsCollaboUtils.showCabinetUserRegistrationMessage(R.string.MMJID_MSG_NOT_REGIST_CABINETUSER_FOR_CREATESHARENOTE);
    		return;
    	}
    	final NsCollaboWaitView waitView = getWaitView();
    	waitView.setMessage(R.string.OwnerToolLogin_Requesting);
    	waitView.cancelable(true);

    	if (this.isMaintenanceDCServer()) {
    		this.cancel();
    		return;
    	}

    	// サーバーバージョンのチェック
    	if (!this.checkServerVersion()) {
    		this.cancel();
    		return;
    	}

    	if (this.getCabinetUserInfo() == null) {
    		this.cancel();
    		return;
    	}
    }
}
