/*
 * Logs the registered cabinet user into the owner tool and, on success, opens the owner site in a
 * preview dialog. It first requires stored user info with user type 4; otherwise it shows the
 * cabinet registration message. A tool-login request with the cabinet email and password returns a
 * result code and a message. When the result is 0 and the message is present, the message is used
 * as a pass token: it is URI-encoded into the owner tool path and shown on the UI thread. Any
 * other reply shows the failure text together with the server's message and code.
 */
package com.zenvitec.ns.task;

import android.app.Activity;
import android.content.res.Resources;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.service.NsCollaboURLConnection;
import com.zenvitec.ns.service.NsCollaboURLConnectionForToolLogin;
import com.zenvitec.ns.ui.NsCollaboWaitView;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.PreviewView;

import java.util.Map;

/** NsCollaboBgTaskForOwnerTool: Task [OwnerTool]
 *  - Log in to the owner tool and open the owner site.
 */
public class NsCollaboBgTaskForOwnerTool extends NsCollaboBgTaskBase {
	public NsCollaboBgTaskForOwnerTool(INsCollaboAction afterAction) {
		super(afterAction);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void taskExec() {
		CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo info = settings.getUserInfo();
		// Both a missing user info and any user type other than 4 lead to the registration prompt,
		// and no request is made.
		if (info == null || info.userType != 4) {
			NsCollaboUtils.showCabinetUserRegistrationMessage(R.string.MMJID_MSG_NOT_REGIST_CABINETUSER_FOR_CREATESHARENOTE);
			return;
		}
		
		RETRY_LOOP:
		{
			NsCollaboWaitView waitView = this.getWaitView();
			waitView.setMessage(R.string.OwnerToolLogin_Requesting);
			waitView.cancelable(true);
			
			/////////////////////////////////////////////////////////////////////////////////////
			// ユーザ名/パスワードを取得する
			Map<String, Object> jsonDic = null;
			
			// In maintenance mode the block ends with no request and no alert from this method.
			if (!isMaintenanceDCServer()) {
				
				String userEMail = null;
				String userPassword = null;

				// Credentials are fetched again through getCabinetUserInfo. A null info leaves
				// userEMail null, so the request is skipped and nothing is shown.
				info = getCabinetUserInfo();
				if (info != null) {
					userEMail = info.email;
					userPassword = info.loginedPassword;
				}
				
				if (userEMail != null) {
					NsCollaboURLConnectionForToolLogin c = new NsCollaboURLConnectionForToolLogin(this);
					
					c.email = userEMail;
					c.password = userPassword;
					// The connection is published as cancellableConnection while the wait view
					// still allows cancelling.
					this.cancellableConnection = c;
					
					try {
						jsonDic = c.responseJsonFromRequest();
						
						// A null reply ends the task without an alert here.
						if (jsonDic == null) {
							break RETRY_LOOP;
						}
					}
					catch (Exception ex) {
						CmLog.error(ex, "NsCollaboBgTaskForOwnerTool.taskExec");
						
						// Unlike room login, there is no specific error handler; every exception
						// becomes the generic owner-tool failure text.
						NsCollaboUtils.showAlertMessage(NsCollaboServiceUtil.messageWithException(ex, R.string.OwnerToolLogin_Msg_Failed));
						break RETRY_LOOP;
					}
					
					String result = (String)NsCollaboManager.GetValue(jsonDic, "result");
					String pass = (String)NsCollaboManager.GetValue(jsonDic, "message");
					// Success means the result parses to 0 and a message is present. A non-numeric
					// result makes Integer.parseInt throw at this point.
					if (result != null && Integer.parseInt(result) == 0 && pass != null) {
						// If the task was cancelled after a successful reply, the site is not
						// opened and no message is shown.
						if (!isCancelled()) {
							// ★URL組み立て
							pass = LbInAppPurchaseUtils.encodeURIComponent(pass);
							String path = String.format("mmjeditor2/CosmosOwnerTool?pass=%s", pass);
							final String siteUrl = NsCollaboURLConnection.baseURLForMMJEditor2(path);

							// The PreviewView fragment is built and shown on the UI thread, using
							// whichever activity is current when the Runnable runs.
							CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
								public void run() {
									PreviewView viewer = new PreviewView();
									viewer.setTitle(R.string.ShareMenu_Browse_Owner_Site);
									viewer.setUrl(siteUrl);
									
									Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity(); 
									viewer.show(act.getFragmentManager(), "Owner_Site");
								}
							});
						}
					}
					else {
						// For result 3 and message x, the alert reads as the failure text, a
						// newline, then x(3). A missing message becomes an empty string and a
						// missing result becomes ?.
						Resources resources = CmUtils.getApplicationContext().getResources();
						String msg =
							String.format("%s\n%s(%s)",
										  resources.getString(R.string.OwnerToolLogin_Msg_Failed),
										  (pass != null)? pass: "",
										  (result != null)? result: "?"
										  );
						NsCollaboUtils.showAlertMessage(msg);
					}
					
				}
			}
			
		}

	}

	
}
