/*
 * Loads a room's member roles from the server and opens NsCollaboMemberSettingsDialog with them.
 * The request uses the email and password of the cabinet user returned by getCabinetUserInfo, and
 * it needs a stored DC user of type 4. The response is read in one of two layouts, chosen by
 * whether protocol version 3 is supported. Both layouts are turned into lists of member maps, so
 * the dialog gets the same shape either way.
 */
package com.zenvitec.ns.task;

import android.app.Activity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.service.NsCollaboURLConnectionForGetRoomInfo;
import com.zenvitec.ns.ui.NsCollaboMemberSettingsDialog;
import com.zenvitec.ns.ui.NsCollaboWaitView;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NsCollaboBgTaskForGetRoomInfo extends NsCollaboBgTaskBase {

	// 入力
	public String roomId;

	// 接続するユーザ情報
	String m_email;
	/**
	 * Held in fields so that the UI-thread runnable can pass them to the dialog.
	 */
	String m_password;

    public NsCollaboBgTaskForGetRoomInfo(INsCollaboAction afterAction) {
        super(afterAction);
    }

    @Override
    protected void taskExec() {
		// Each of these ends the task without a request: a null or empty room ID, a missing DC
		// user, a user type other than 4, or a missing cabinet user email.
		if ((this.roomId == null) || (this.roomId.length() == 0)) return;

		CsDCUserInfoSettings dcUserInterface = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo dcUserInfo = dcUserInterface.getUserInfo();
		if ((dcUserInfo == null) || (dcUserInfo.userType != 4)) {
			return;
		}
		boolean isProtocolVersion3 = NsCollaboManager.getInstance().isSupportedProtocolVersion(3);
		final NsCollaboWaitView waitView = getWaitView();
		// The protocol check chooses the waiting text here, and further down the failure text and
		// the response layout.
		waitView.setMessage(isProtocolVersion3 ? R.string.GetRoomInfo_Role_Requesting : R.string.GetRoomInfo_Requesting);
		waitView.cancelable(true);

		String userId = null;
		String companyId = null;
		CsDCUserInfo cabinetUserInfo = this.getCabinetUserInfo();
		if (cabinetUserInfo != null) {
			m_email = cabinetUserInfo.email;
			m_password = cabinetUserInfo.loginedPassword;
			userId = cabinetUserInfo.userId;
		}
		
		if (m_email == null) return;
		
		NsCollaboURLConnectionForGetRoomInfo connection = new NsCollaboURLConnectionForGetRoomInfo(this);
		connection.roomId = this.roomId;
		connection.email = m_email;
		connection.password = m_password;
        // Stored in the base class field while the wait view is cancelable.
        cancellableConnection = connection;

		Map<String, Object> jsonDic;
		try {
			jsonDic = connection.responseJsonFromRequest();
			if (jsonDic == null) return;
		}
		catch (Exception ex) {
			CmLog.error(ex, "NsCollaboBgTaskForGetRoomInfo.taskExec");
			// ルーム情報の取得に失敗しました
			NsCollaboUtils.showAlertMessage(NsCollaboServiceUtil.messageWithException(ex, isProtocolVersion3 ? R.string.GetRoomInfo_Role_Msg_Failed : R.string.GetRoomInfo_Msg_Failed));
			return;
		}
		
		final String roomType = NsCollaboManager.GetValue(jsonDic, "roomType");
		Map<String, Object> roleDic = NsCollaboManager.GetValue(jsonDic, "role");
		final List<Map<String, Object>> presenterArray = new ArrayList<Map<String, Object>>();
		final List<Map<String, Object>> speakerArray = new ArrayList<Map<String, Object>>();
		final List<Map<String, Object>> visitorArray = new ArrayList<Map<String, Object>>();
		final String ownerUserId;
		final String ownerNickName;
		final String ownerAddress;
		// Protocol 3: the owner is a map with userId and nickname, and each role list holds member
		// maps. Non-map elements are skipped, and ownerAddress stays null.
		if (isProtocolVersion3) {
			ownerAddress = null;
			Map<String, Object> ownerDic = (Map<String, Object>)roleDic.get("owner");
			if (ownerDic != null) {
				ownerUserId = (String)ownerDic.get("userId");
				ownerNickName = (String)ownerDic.get("nickname");
			}
			else {
				ownerUserId = null;
				ownerNickName = null;
			}
			List<Object> obArray = (List<Object>)roleDic.get("presenter");
			if (obArray != null) {
				for (Object infoDic : obArray) {
					if (infoDic instanceof Map) presenterArray.add((Map<String, Object>)infoDic);
				}
			}
			obArray = (List<Object>)roleDic.get("speaker");
			if (obArray != null) {
				for (Object infoDic : obArray) {
					if (infoDic instanceof Map) speakerArray.add((Map<String, Object>)infoDic);
				}
			}
			obArray = (List<Object>)roleDic.get("visitor");
			if (obArray != null) {
				for (Object infoDic : obArray) {
					if (infoDic instanceof Map) visitorArray.add((Map<String, Object>)infoDic);
				}
			}
		}
		else {
			// Older protocol: the owner is an address string, and each role list holds email
			// strings, which are wrapped as mailUser maps. Non-string elements are skipped, and
			// the owner user ID and nickname stay null.
			ownerUserId = null;
			ownerNickName = null;
			ownerAddress = (String)roleDic.get("owner");
			List<Object> obArray = (List<Object>)roleDic.get("presenter");
			if (obArray != null) {
				for (Object email : obArray) {
					if (email instanceof String) presenterArray.add(this.createInfoDicWithAddress((String)email));
				}
			}
			obArray = (List<Object>)roleDic.get("speaker");
			if (obArray != null) {
				for (Object email : obArray) {
					if (email instanceof String) speakerArray.add(this.createInfoDicWithAddress((String)email));
				}
			}
			obArray = (List<Object>)roleDic.get("visitor");
			if (obArray != null) {
				for (Object email : obArray) {
					if (email instanceof String) visitorArray.add(this.createInfoDicWithAddress((String)email));
				}
			}
		}

		// No dialog is shown if the task has been cancelled by this point.
		if (!this.isCancelled()) {
			final String finalUserId = userId;
			final String finalCompanyId = companyId;
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				public void run() {
					NsCollaboMemberSettingsDialog dlg = new NsCollaboMemberSettingsDialog();
					dlg.m_roomId = roomId;
					dlg.m_email = NsCollaboBgTaskForGetRoomInfo.this.m_email;
					dlg.m_password = NsCollaboBgTaskForGetRoomInfo.this.m_password;
					// No create dialog is linked here, and the signed-in user's email also serves
					// as m_myAddress.
					dlg.m_createCollaboDlg = null;
					dlg.m_roomType = roomType;
					dlg.m_ownerUserId = ownerUserId;
					dlg.m_ownerNickName = ownerNickName;
					dlg.m_ownerAddress = ownerAddress;
					dlg.m_presenterArray = presenterArray;
					dlg.m_speakerArray = speakerArray;
					dlg.m_visitorArray = visitorArray;
					dlg.m_myAddress = NsCollaboBgTaskForGetRoomInfo.this.m_email;
					dlg.m_myUserId = finalUserId;
					Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
					dlg.show(act.getFragmentManager(), "NsCollaboMemberSettingsDialog");
				}
			});
		}
    }

	/**
	 * Builds the member map that the protocol 3 layout holds for a mail user: type mailUser, the
	 * given address, and an empty userId and nickname. This lets both layouts reach the dialog in
	 * one shape. It uses an anonymous HashMap subclass filled in its initializer.
	 */
	Map<String, Object> createInfoDicWithAddress(final String address) {
		return new HashMap<String, Object>() {{
			put("type", "mailUser");
			put("address", address);
			put("userId", "");
			put("nickname", "");
		}};
	}
}
