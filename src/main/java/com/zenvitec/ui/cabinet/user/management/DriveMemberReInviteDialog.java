/*
 * Resends the invitation for one drive, with an optional message typed by the user. The request
 * runs in the background and the result is handled on the UI thread. On success a confirmation
 * appears and the dialog closes through the base onDone; on failure an error alert appears and the
 * dialog stays open so the user can try again.
 */
package com.zenvitec.ui.cabinet.user.management;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.CsCloudServiceErrorCode;
import com.zenvitec.cs.dc.params.CsReInviteToDriveParam;
import com.zenvitec.cs.dc.response.CsReInviteToDriveResponse;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.ui.common.UiEditText;
import com.zenvitec.ui.dialog.UiDialog;

public class DriveMemberReInviteDialog extends UiDialog {
	
	/**
	 * Drive whose invitation is resent; null when the no-argument constructor is used.
	 */
	String m_driveId;
	UiEditText m_inviteMsgEdit;

	public DriveMemberReInviteDialog() {
		
	}
	
	public DriveMemberReInviteDialog(String driveId) {
		mTitleId = R.string.Cabinet_SdDriveReInvite;
		m_driveId = driveId;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setModal(true);
		mViewId = R.layout.dialog_drive_member_reinvite;

		Dialog dlg = super.onCreateDialog(savedInstanceState);
		
		// Set-up runs only on fresh creation: restored without the reconstruct flag, the dialog is
		// dismissed by UiDialog.onCreateDialog.
		if (savedInstanceState == null) {
			m_inviteMsgEdit = (UiEditText) dlg.findViewById(R.id.edittext_invite_msg);
			UiButtonHeader btnRight = (UiButtonHeader)dlg.findViewById(R.id.dlg_right_button);
	        // The null check covers a layout that has no right header button; in that case the
	        // label is simply left as it is.
	        if (btnRight != null) {
	            btnRight.setTitle(R.string.Button_Send);
	        }
		}
		return dlg;
	}
	
	@Override
	public void onDone(final View view) {
		// The text is read on the UI thread before the background hop, so the background task only
		// ever sees a plain String.
		final String inviteMsg = m_inviteMsgEdit.getText().toString();
		
		CmTaskManager.getInstance().runOnBackground(new Runnable() {
			
			@Override
			public void run() {
				final CsReInviteToDriveParam param = new CsReInviteToDriveParam();
				param.driveId = m_driveId;
				// An empty message leaves param.message unset instead of sending an empty string.
				if (!inviteMsg.isEmpty()) {
					param.message = inviteMsg;
				}
				
				final CsReInviteToDriveResponse result = (CsReInviteToDriveResponse)
						CsCloudService.executeWithAutoLoginFor("executeReInviteToDriveWithParam", param);
				
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						if (result != null && result.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
							CmUtils.confirmDialog(R.string.CabinetSd_DriveMember_DgMsg_InvitationSuccess, 0, null);
							// Calls UiDialog's onDone directly, skipping this class's override,
							// which would start the request again; it runs only after a successful
							// response.
							DriveMemberReInviteDialog.super.onDone(view);
						}
						else {
							// 100 (general error) stands in when there is no response at all.
							CabinetUserUtils.showCabinetUserErrorAlertDialog(getActivity(),
									(result != null) ? result.errorCode : 100);
						}
                    }
				});
			}});
	}
	
}
