/*
 * Sends a room's type and its presenter, speaker and visitor lists to the server with the given
 * credentials. Once the server answers, it dismisses the caller's dialog on the UI thread. All
 * inputs are public fields that the task owner sets before running it; if any required one is
 * missing, the task ends without a request. Support for protocol version 3 only switches the wait
 * and failure texts between role wording and plain wording. A failed or empty reply leaves the
 * dialog open.
 */
package com.zenvitec.ns.task;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.service.NsCollaboURLConnectionForUpdateRoomInfo;
import com.zenvitec.ns.ui.NsCollaboWaitView;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.List;
import java.util.Map;

/** NsCollaboBgTaskForUpdateRoomInfo: Task [UpdateRoomInfo]
 *  - Update room type and member roles on the server.
 */
public class NsCollaboBgTaskForUpdateRoomInfo extends NsCollaboBgTaskBase {
	public NsCollaboBgTaskForUpdateRoomInfo(INsCollaboAction afterAction) {
		super(afterAction);
	}
	
	// settings from task owner
	public String companyId;
	public String roomId;
	public String email;
	public String password;
	public String roomType;
	public List<Map<String, Object>> formalPresenterArray;
	public List<Map<String, Object>> formalSpeakerArray;
	public List<Map<String, Object>> formalVisitorArray;
	public UiDialog dialog;
	
	//////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void taskExec() {
		
		// Any null field, or an empty room id, returns silently; companyId is not part of this
		// check.
		if (roomId == null || roomId.length()==0 || email == null || password == null || dialog == null || roomType == null || formalPresenterArray == null || formalSpeakerArray == null || formalVisitorArray == null) {
			return;
		}
		
		RETRY_LOOP:
		{
			// This flag affects only which message strings are shown, not what is sent.
			boolean isProtocolVersion3 = NsCollaboManager.getInstance().isSupportedProtocolVersion(3);
			
			NsCollaboWaitView waitView = this.getWaitView();
			waitView.setMessage(isProtocolVersion3 ? R.string.UpdateRoomInfo_Role_Requesting : R.string.UpdateRoomInfo_Requesting);
			// The update cannot be cancelled from the wait view.
			waitView.cancelable(false);
			
			Map<String, Object> jsonDic = null;
			
			NsCollaboURLConnectionForUpdateRoomInfo c = new NsCollaboURLConnectionForUpdateRoomInfo(this);

			c.roomId = roomId;
			c.email = email;
			c.password = password;
			c.roomType = roomType;
			c.formalPresenterArray = formalPresenterArray;
			c.formalSpeakerArray = formalSpeakerArray;
			c.formalVisitorArray = formalVisitorArray;

			try {
				jsonDic = c.responseJsonFromRequest();
				// A null reply ends the task with no alert and leaves the dialog open.
				if (jsonDic == null) {
					break RETRY_LOOP;
				}
			}
			catch (Exception ex) {
				CmLog.error(ex, "NsCollaboBgTaskForUpdateRoomInfo.taskExec");

				// The failure text is chosen with the same protocol-3 switch as the wait message.
				NsCollaboUtils.showAlertMessage(NsCollaboServiceUtil.messageWithException(ex, isProtocolVersion3? R.string.UpdateRoomInfo_Role_Msg_Failed : R.string.UpdateRoomInfo_Msg_Failed));

				break RETRY_LOOP;
			}

			// Dialog 強制終了。
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				public void run() {
					dialog.dismiss();
				}
			});
		}

	}
}
