/*
 * Fetches nicknames for a list of room members from the server and passes a map from member key to
 * nickname to a callback on the UI thread. taskExec fills m_nickNamesMapFromServer from the
 * response. onCompleted then fills in any requested members still missing when the task did not
 * complete, and hands over the map.
 */
package com.zenvitec.ns.task;

import android.content.Context;
import android.content.res.Resources;
import android.util.Base64;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboSettings;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.service.NsCollaboURLConnectionForGetMemberList;
import com.zenvitec.ns.ui.NsCollaboWaitView;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class NsCollaboBgTaskForGetMemberList extends NsCollaboBgTaskBase {
	
	// 入力
	public List<Map<String, Object>> memberDicArray;
	
	// 出力
	INsGetNickNamesMapFromServerAfterAction m_getNickNamesMapFromServerAfterAction;
	/**
	 * Keyed by NsCollaboSettings.makeNickNamesMapKeyForUserID(userId, roomId). The first value
	 * stored for a key is kept.
	 */
	Map<String, String> m_nickNamesMapFromServer;

    public NsCollaboBgTaskForGetMemberList(INsCollaboAction afterAction, INsGetNickNamesMapFromServerAfterAction getNickNamesMapFromServerAfterAction) {
        super(afterAction);
        m_getNickNamesMapFromServerAfterAction = getNickNamesMapFromServerAfterAction;
        m_nickNamesMapFromServer = new HashMap<String, String>();
    }

    @Override
    protected void taskExec() {
		// With nothing to ask for, the task returns before any request is made or the wait view is
		// shown.
		if ((this.memberDicArray == null) || (this.memberDicArray.size() == 0)) return;

		NsCollaboURLConnectionForGetMemberList connection = new NsCollaboURLConnectionForGetMemberList(this);
        connection.memberDicArray = this.memberDicArray;
        // Stored in the base class field before the wait view becomes cancelable.
        cancellableConnection = connection;

    	// 待ちウインドウ表示
		final NsCollaboWaitView waitView = getWaitView();
		waitView.setMessage(R.string.GetMemberList_Requesting);
        waitView.cancelable(true);

        Map<String, Object> jsonDic;
		try {
			jsonDic = connection.responseJsonFromRequest();
			if (jsonDic == null) return;
		}
		catch (Exception ex) {
			CmLog.error(ex, "NsCollaboBgTaskForGetMemberList.taskExec");
            // Blocks until the user closes the failure alert, so completion follows the alert
            // instead of running alongside it.
            final CountDownLatch cdl = new CountDownLatch(1);
			NsCollaboUtils.showAlertMessage(NsCollaboServiceUtil.messageWithException(ex, R.string.GetMemberList_Msg_Failed), new INsCollaboAction() {
				public void action(boolean isCancelled) {
					cdl.countDown();
				}
			});
			try {
				cdl.await();
			}
			catch (InterruptedException ex2) {
			}
			return;
		}
		
        // ここから先はキャンセル不可
		waitView.cancelable(false);

		List<Map<String, Object>> memberList = NsCollaboManager.GetValue(jsonDic, "memberList");
		if (memberList != null) {
			Resources res = CmUtils.getApplicationContext().getResources();
			String unKnown = res.getString(R.string.NickName_UnKnown);
			for (Map<String, Object> memberDic : memberList) {
				String roomId = NsCollaboManager.GetValue(memberDic, "roomID");
				String userId = NsCollaboManager.GetValue(memberDic, "userID");
				// Entries without a room ID or user ID cannot form a key and are skipped.
				if ((roomId == null) || (roomId.length() == 0) || (userId == null) || (userId.length() == 0)) continue;
				String key = NsCollaboSettings.makeNickNamesMapKeyForUserID(userId, roomId);

				String nickName;
				String encodeNickName = NsCollaboManager.GetValue(memberDic, "nickname");
				if (encodeNickName == null) {
					nickName = unKnown;
				}
				else {
					// The server sends the nickname Base64-encoded, and its bytes are read as
					// UTF-8. A missing nickname becomes the localized unknown label.
					byte[] encodedData = Base64.decode(encodeNickName, Base64.DEFAULT);
					try {
						nickName = new String(encodedData, "UTF-8");
					} catch (UnsupportedEncodingException ex) {
						CmLog.error(ex, "NsCollaboBgTaskForGetMemberList.Base64decode");
						nickName = unKnown;
					}
				}

				if (!m_nickNamesMapFromServer.containsKey(key)) m_nickNamesMapFromServer.put(key, nickName);
			}
		}
	}

	@Override
	protected void onCompleted(boolean completed, Throwable e) {
		super.onCompleted(completed, e);
		// When the task did not complete, each requested member with a usable room and user ID and
		// no entry yet gets the unknown label, so the callback still gets a name for each member.
		// Names already found are kept.
		if (!completed) {
			Context context = CmUtils.getApplicationContext();
			Resources res = context.getResources();
			String unKnown = res.getString(R.string.NickName_UnKnown);
			for (Map<String, Object> memberDic : this.memberDicArray) {
				String roomId = NsCollaboManager.GetValue(memberDic, "roomID");
				String userId = NsCollaboManager.GetValue(memberDic, "userID");
				if ((roomId == null) || (roomId.length() == 0) || (userId == null) || (userId.length() == 0)) continue;
				String key = NsCollaboSettings.makeNickNamesMapKeyForUserID(userId, roomId);
				if (!m_nickNamesMapFromServer.containsKey(key)) m_nickNamesMapFromServer.put(key, unKnown);
			}
		}
		
		if (m_getNickNamesMapFromServerAfterAction != null) {
			// The callback runs on the UI thread, after super.onCompleted.
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				public void run() {
					m_getNickNamesMapFromServerAfterAction.action(m_nickNamesMapFromServer);
				}
			});
		}
	}
}
