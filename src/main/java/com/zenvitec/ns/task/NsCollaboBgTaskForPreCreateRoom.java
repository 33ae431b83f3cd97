/*
 * Runs the checks that come before creating a room as a background task, then starts the creation
 * on the UI thread. The checks are DC maintenance, the server version and the cabinet user info.
 * The user's email, password, user id and nickname are then passed to
 * NsCollaboCommand.createRoomSub. deleteCurrentDoc and shareTemplateDic are read only when that UI
 * Runnable runs, so callers set them before starting the task.
 */
package com.zenvitec.ns.task;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.ui.NsCollaboWaitView;

import java.util.Map;

public class NsCollaboBgTaskForPreCreateRoom extends NsCollaboBgTaskBase {
	public NsCollaboBgTaskForPreCreateRoom(INsCollaboAction action) {
		super(action);
	}

	public boolean deleteCurrentDoc;
	public Map<String, Object> shareTemplateDic; 
	
	protected void taskExec() {
		NsCollaboWaitView waitView = getWaitView();
		waitView.setMessage(R.string.PreCreateRoom_Checking);
		waitView.cancelable(true);
		
		// A maintenance state or a failed version check ends the task without creating anything.
		if (isMaintenanceDCServer()) {
			return;
		}
		
		if (!checkServerVersion()) {
			return;
		}

		// If no cabinet user info is available, nothing is scheduled and the room is not created.
		CsDCUserInfo info = getCabinetUserInfo();
		if (info != null) {
			String email = info.email;
			String password = info.loginedPassword;
			String userId = info.userId;
			String nickName = info.nickname;
			// The company id is always passed as null.
			String companyId = null;
			
			// Anonymous classes can capture only final or effectively final locals, so these
			// copies give the Runnable fixed values.
			final String _companyId = companyId;
			final String _email = email;
			final String _password = password;
			final String _userId = userId;
			final String _nickName = nickName;
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				public void run() {
					NsCollaboCommand.createRoomSub(_companyId, _email, _password, _userId, _nickName, deleteCurrentDoc, shareTemplateDic);
				}
			});
		}
	}
}
