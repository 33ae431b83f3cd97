/*
 * Logs the user into a collaboration room as a background task and then opens the room socket.
 * After checking the room id, it sends a login-room request with the room id, room password and
 * account credentials. It reads the socket address, port and session id from the JSON reply, and
 * checks the server's protocol and direction versions against NsCollaboManager. If both pass, it
 * hands the endpoint to NsCollaboManager.loginRoomSocket. Each failure shows an alert or simply
 * stops, and leaves the labeled block early. The wait view can be cancelled only until the server
 * has answered.
 */
package com.zenvitec.ns.task;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.service.NsCollaboURLConnectionForLoginRoom;
import com.zenvitec.ns.ui.NsCollaboWaitView;

import java.util.Map;

/** NsCollaboBgTaskForLogin: Task [LoginRoom]
 *  - Log in to a collaboration room and connect its socket.
 */
public class NsCollaboBgTaskForLogin extends NsCollaboBgTaskBase {
	public NsCollaboBgTaskForLogin(INsCollaboAction afterAction) {
		super(afterAction);
	}

	String m_email;
	String m_password;
	
	/** RoomID */
	public String roomId;
	/** RoomPassword */
	public String roomPassword;
	
	//////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void taskExec() {
		
		// A null or empty room id ends the task with an alert, before the wait view is set up or
		// any request is sent.
		if (roomId == null || roomId.length()==0) {
			NsCollaboUtils.showAlertMessage(R.string.Import_AtCollabo_Failed_Message);
			return;
		}

		// RETRY_LOOP labels a plain block, not a loop, so every break leaves the block once and
		// ends the task body; the request is never repeated.
		RETRY_LOOP:
		{
			NsCollaboWaitView waitView = this.getWaitView();
			waitView.setMessage(R.string.LoginRoom_Requesting);
			waitView.cancelable(true);

			/////////////////////////////////////////////////////////////////////////////////////
			// ユーザ名/パスワードを取得する
			Map<String, Object> jsonDic = null;

			// While the DC server is in maintenance, nothing inside this branch runs and no alert
			// is shown here.
			if (!isMaintenanceDCServer()) {

				CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
				CsDCUserInfo info = settings.getUserInfo();

				String dcNickName = null;

				// Credentials are reloaded only for user type 4. If getCabinetUserInfo returns
				// null, m_email and m_password keep their earlier values; the method exits only if
				// the task was also cancelled.
				if (info != null && info.userType == 4) {
					info = getCabinetUserInfo();
					if (info != null) {
						m_email = info.email;
						m_password = info.loginedPassword;
					}
					else if (isCancelled()) {
						break RETRY_LOOP;
					}
				}

				NsCollaboURLConnectionForLoginRoom c = new NsCollaboURLConnectionForLoginRoom(this);

				c.roomId = roomId;
				c.roomPassword = roomPassword;
				c.email = m_email;
				c.password = m_password;
				// The connection is stored on the base task as cancellableConnection before the
				// request starts, while the wait view still allows cancelling.
				this.cancellableConnection = c;

				try {
					jsonDic = c.responseJsonFromRequest();

					// A null reply ends the task without any alert from this method.
					if (jsonDic == null) {
						break RETRY_LOOP;
					}
				}
				catch (Exception ex) {
					CmLog.error(ex, "NsCollaboBgTaskForLogin.taskExec");

					// showLoginRoomErrorMessage gets the first chance to report the exception. The
					// generic failure text built from the exception is shown only when it returns
					// false.
					if (!NsCollaboUtils.showLoginRoomErrorMessage(ex)) {
						NsCollaboUtils.showAlertMessage(NsCollaboServiceUtil.messageWithException(ex, R.string.LoginRoom_Msg_Failed));
					}
					break RETRY_LOOP;
				}

				// Cancelling is turned off once a reply has arrived, so the version checks and
				// socket login that follow run without the cancel option.
				waitView.cancelable(false);

				String serverAddress = (String)NsCollaboManager.GetValue(jsonDic, "serverAddress");
				int serverPort = CmUtils.toInt(NsCollaboManager.GetValue(jsonDic, "serverPort"));
				String sessionId = (String)NsCollaboManager.GetValue(jsonDic, "sessionID");

				String protocolVersion = (String)NsCollaboManager.GetValue(jsonDic, "serverProtocolVersion");
				String directionVersion = (String)NsCollaboManager.GetValue(jsonDic, "clientDirectionVersion");
				
				// The SSL address and port default to null and -1. A failure while reading them is
				// swallowed because the reply may not contain them.
				String sslServerAddress = null;
				int sslServerPort = -1;
				try {
					sslServerAddress = (String)NsCollaboManager.GetValue(jsonDic, "sslServerAddress");
					sslServerPort = CmUtils.toInt(NsCollaboManager.GetValue(jsonDic, "sslServerPort"), -1);
				}
				catch (Exception e) {
					// ない場合もあるので
				}
				
				NsCollaboManager manager = NsCollaboManager.getInstance();

				// Both version values arrive as strings and go through Integer.parseInt. A missing
				// or non-numeric value therefore throws here instead of showing the version alert.
				if (!manager.checkProtocolVersion(Integer.parseInt(protocolVersion))) {
					NsCollaboUtils.showAlertMessage(R.string.Share_Version_Error_Protocol);
					break RETRY_LOOP;
				}

				if (!manager.checkDirectionVersion(Integer.parseInt(directionVersion))) {
					NsCollaboUtils.showAlertMessage(R.string.Share_Version_Error_Direction);
					break RETRY_LOOP;
				}

				NsCollaboManager.getInstance().loginRoomSocket(
					roomId,
					serverAddress,
					serverPort,
					sessionId,
					dcNickName,
					false);
			}
		}

	}

	
}
