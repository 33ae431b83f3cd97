/*
 * Creates a collaboration room on the server, then opens a new local collaboration document bound
 * to it. Callers fill the public input fields before the task runs. taskExec sends those fields,
 * with a freshly generated room password, through NsCollaboURLConnectionForCreateRoom, closes the
 * create dialog and builds NsCollaboBasicSettings from the returned room ID. The mailUser
 * addresses of the three member lists are registered with NsCollaboManager as distribution targets
 * just before the document is created.
 */
package com.zenvitec.ns.task;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.PBE;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboBasicSettings;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.service.NsCollaboURLConnectionForCreateRoom;
import com.zenvitec.ns.ui.NsCollaboWaitView;
import com.zenvitec.ns.ui.NsCreateCollaboDocumentDialogEx;
import com.zenvitec.nt.NtCommand;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NsCollaboBgTaskForCreateRoom extends NsCollaboBgTaskBase {

	// 入力
	public NsCreateCollaboDocumentDialogEx viewController;
	public String title;
	public String roomType;
	public List<Map<String, Object>> formalPresenterArray;
	public List<Map<String, Object>> formalSpeakerArray;
	public List<Map<String, Object>> formalVisitorArray;
	public String userId;
	public String email;
	public String password;
	public String documentPasswordHash;
	public PBE documentEncryptor;
	public NtCommand distributeCommand;
	public String distributeSharedDriveId;
	public List<String> distributeSharedDriveTags;
	/**
	 * deleteCurrentDoc is passed on to document creation. deleteCurrentDocEvenIfCancel is read
	 * only when that creation fails, and decides whether the open document is closed after the
	 * error alert.
	 */
	public boolean deleteCurrentDoc;
	public boolean deleteCurrentDocEvenIfCancel;
	public String companyId;

    public NsCollaboBgTaskForCreateRoom(INsCollaboAction afterAction) {
        super(afterAction);
    }

    @Override
    protected void taskExec() {
    	// These inputs are required: if any is null, the task ends without contacting the server
    	// or touching the wait view. The member lists and the distribution fields may be null.
    	if ((this.viewController == null) || (this.userId == null) || (this.email == null) || (this.password == null) || (this.title == null) || (this.roomType == null)) return;

		final NsCollaboWaitView waitView = getWaitView();
		waitView.setMessage(R.string.CreateRoom_Requesting);
		waitView.cancelable(true);

		// The wait view can be cancelled only until the maintenance check returns; after that the
		// request runs to its end.
		if (this.isMaintenanceDCServer()) return;

		// ここから先はキャンセル不可
		waitView.cancelable(false);

		SecureRandom rnd = new SecureRandom();
		int intRnd = rnd.nextInt();
		// A negative value is negated before it becomes the decimal room-password string, e.g.
		// -4821 becomes "4821".
		if (intRnd < 0) intRnd *= -1;
		String roomPassword = String.valueOf(intRnd);
		
		NsCollaboURLConnectionForCreateRoom connection = new NsCollaboURLConnectionForCreateRoom(this);
		connection.email = this.email;
		connection.password = this.password;
		connection.roomPassword = roomPassword;
		connection.roomType = this.roomType;
		connection.formalPresenterArray = this.formalPresenterArray;
		connection.formalSpeakerArray = this.formalSpeakerArray;
		connection.formalVisitorArray = this.formalVisitorArray;
		connection.title = this.title;
		Map<String, Object> jsonDic;
		try {
			jsonDic = connection.responseJsonFromRequest();
			// A null response ends the task quietly and leaves the create dialog open.
			if (jsonDic == null) return;
		}
		catch (Exception ex) {
			// When showCreateRoomErrorMessage returns true, the create dialog is dismissed as
			// well. Otherwise a generic failure alert built from the exception is shown, and the
			// dialog stays open.
			if (NsCollaboUtils.showCreateRoomErrorMessage(ex)) {
				// 新規作成ダイアログを閉じる
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					public void run() {
						viewController.dismiss();
					}
				});
			}
			else {
				NsCollaboUtils.showAlertMessage(NsCollaboServiceUtil.messageWithException(ex, R.string.CreateRoom_Msg_Failed));
			}
			return;
		}
		// 作成ダイアログを閉じる
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			public void run() {
				viewController.dismiss();
			}
		});
	
		String roomId = NsCollaboManager.GetValue(jsonDic, "roomID");
		
		// 作成されたルームの情報を設定
		NsCollaboManager manager = NsCollaboManager.getInstance();
		// プロトコルバージョン3以上ならルーム作成時のパスワードを設定する。
		if (!manager.isSupportedProtocolVersion(3)) roomPassword = null;
		// The server has already received roomPassword. The settings keep it only when protocol
		// version 3 is supported; otherwise null is stored.
		NsCollaboBasicSettings collaboSettings = new NsCollaboBasicSettings(roomId, roomPassword, this.userId, this.companyId);

		// ローカルドキュメントの作成＆起動
		waitView.setMessage(R.string.ShareNote_Opening);
		try {
			List<String> addressArray = new ArrayList<String>();
			this.addAddressArray(addressArray, this.formalPresenterArray);
			this.addAddressArray(addressArray, this.formalSpeakerArray);
			this.addAddressArray(addressArray, this.formalVisitorArray);
			// The distribution info must be set before the document is created, and the catch
			// below clears it again when creation fails.
			manager.setDistributeCommandInfo(this.distributeCommand, addressArray.toArray(new String[addressArray.size()]));
			NsCollaboCommand.createAndEditCollaboFileWithBasicSettings(collaboSettings, this.documentPasswordHash, this.documentEncryptor, this.title, this.deleteCurrentDoc, this.distributeSharedDriveId, this.distributeSharedDriveTags);
		}
    	catch (Exception ex) {
    		manager.clearDistributeCommandInfo();
    		CmLog.error(ex, "NsCollaboBgTaskForCreateRoom.taskExec");
			NsCollaboUtils.showAlertMessage(ex.getLocalizedMessage(), new INsCollaboAction() {
				public void action(boolean isCancelled) {
					// Runs when the user closes the error alert, whatever isCancelled says.
					if (deleteCurrentDocEvenIfCancel) {
			    		NsCollaboCommand.closeDocumentWithOriginalNoteDescard();
					}
				}
			});
		}
	}

	/**
	 * Appends each distinct non-null address whose entry has type mailUser, keeping first-seen
	 * order; a null list adds nothing. E.g. presenters [{mailUser, a}] and visitors [{mailUser,
	 * a}, {other type, b}] leave targetArray as [a].
	 */
	void addAddressArray(List<String> targetArray, List<Map<String, Object>> infoDicArray) {
		if (infoDicArray != null) {
			for (Map<String, Object> infoDic : infoDicArray) {
				String type = (String)infoDic.get("type");
				if ((type != null) && (type.equals("mailUser"))) {
					String address = (String)infoDic.get("address");
					if (address != null && !targetArray.contains(address)) targetArray.add(address);
				}
			}
		}
	}
}
