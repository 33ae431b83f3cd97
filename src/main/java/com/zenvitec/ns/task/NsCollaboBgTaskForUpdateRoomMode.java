/*
 * Sends a request that switches a room between read-only and editable, as a background task whose
 * action object is handed to the base class. Callers set roomId and isReadOnly before the task
 * runs. taskExec then checks the room ID and the stored user's type, and shows a cancelable wait
 * message. It reads the cabinet user's email and password and copies them, with the two fields,
 * onto a connection object that performs the request. Any exception while getting the JSON
 * response is logged and shown to the user as an alert.
 */
package com.zenvitec.ns.task;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.service.NsCollaboURLConnectionForUpdateRoomMode;
import com.zenvitec.ns.ui.NsCollaboWaitView;

/**
 * 部屋モードを更新するためのタスク（バックグランドタスク）
 *
 */

public class NsCollaboBgTaskForUpdateRoomMode extends NsCollaboBgTaskBase {

    /**
     * 部屋ID
     */
    public String roomId;
    
    /**
     * 部屋モード
     */
    public boolean isReadOnly;
    
    /**
     * コンストラクタ
     * @param afterAction 結果を受けとるインターフェース
     */
    public NsCollaboBgTaskForUpdateRoomMode(INsCollaboAction afterAction) {
        super(afterAction);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void taskExec() {
        // A null or empty room ID ends the task before the wait view is touched.
        if(this.roomId == null || this.roomId.length() == 0) {
            return;
        }
        CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        CsDCUserInfo userInfo = settings.getUserInfo();
        // Only a stored user whose userType is 4 can continue; any other type, or no stored user,
        // returns silently.
        if(userInfo == null || userInfo.userType != 4) {
            return;
        }
        
        NsCollaboWaitView waitView = getWaitView();
        
        waitView.setMessage(R.string.UpdateRoomMode_Requesting);
        // The wait view stays cancelable only while credentials are looked up; it is locked again
        // just before the request starts.
        waitView.cancelable(true);
        
        String email = null;
        String password = null;
        
        userInfo = getCabinetUserInfo();
        if(userInfo != null) {
            email = userInfo.email;
            password = userInfo.loginedPassword;
        }
        // Without an email there is nothing to send, so the task stops, while a null password is
        // still passed on.
        if(email == null) {
            return;
        }
        
        waitView.cancelable(false);
        
        NsCollaboURLConnectionForUpdateRoomMode connection = new NsCollaboURLConnectionForUpdateRoomMode(this);
        connection.roomId = this.roomId;
        connection.email = email;
        connection.password = password;
        connection.isReadOnly = this.isReadOnly;
        
        try {
            //JSON取得
            connection.responseJsonFromRequest();
        }catch (Exception ex){
            CmLog.error(ex, "NsCollaboBgTaskForUpdateRoomMode.taskExec");
            // The alert text is built from the exception together with the mode-update failure
            // string.
            NsCollaboUtils.showAlertMessage(NsCollaboServiceUtil.messageWithException(ex,R.string.UpdateRoomMode_Msg_Failed));
        }
    }
}
