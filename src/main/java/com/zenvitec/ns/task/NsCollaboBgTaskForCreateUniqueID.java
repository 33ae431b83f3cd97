/*
 * Obtains a device ID from the server and stores it in the NsCollaboDeviceInfo singleton, together
 * with the random device code that was sent to get it. The request can be cancelled only during
 * the maintenance check. On failure an alert is shown, and the task waits for it to be closed.
 */
package com.zenvitec.ns.task;

import com.zenvitec.cm.CmLog;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboDeviceInfo;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.service.NsCollaboURLConnectionForCreateUniqueID;
import com.zenvitec.ns.ui.NsCollaboWaitView;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class NsCollaboBgTaskForCreateUniqueID extends NsCollaboBgTaskBase {

	/**
	 * Optional. onCompleted calls it with the completion flag before super.onCompleted.
	 */
	public INsCollaboAction startupMsgRollbackAction;

    public NsCollaboBgTaskForCreateUniqueID(INsCollaboAction afterAction) {
        super(afterAction);
    }

	@Override
	protected void taskExec() {
        NsCollaboWaitView waitView = getWaitView();
        waitView.setMessage(R.string.CreateUniqueId_Requesting);
        waitView.cancelable(true);

		if (this.isMaintenanceDCServer()) return;

		// ここから先はキャンセル不可
		waitView.cancelable(false);

		SecureRandom rnd = new SecureRandom();
		int intRnd = rnd.nextInt();
		if (intRnd < 0) intRnd *= -1;
		// As for a room password, a negative random value is negated before it becomes the decimal
		// device code.
		String deviceCode = String.valueOf(intRnd);

        NsCollaboURLConnectionForCreateUniqueID connection = new NsCollaboURLConnectionForCreateUniqueID(this);
        connection.deviceCode = deviceCode;
        Map<String, Object> jsonDic;
		try {
			jsonDic = connection.responseJsonFromRequest();
	        if (jsonDic == null) return;
		}
        catch (Exception ex) {
            CmLog.error("NsCollaboBgTaskForCreateUniqueID", ex);
            // The latch blocks taskExec until the user closes the alert, so the task does not
            // complete while the message is still on screen.
            final CountDownLatch cdl = new CountDownLatch(1);
    		NsCollaboUtils.showAlertMessage(NsCollaboServiceUtil.messageWithException(ex, R.string.CreateUniqueId_Msg_Failed), new INsCollaboAction() {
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

		NsCollaboDeviceInfo deviceInfo = NsCollaboDeviceInfo.getInstance();
		// Device info is written only after a successful response; the failure and null-response
		// paths leave it unchanged.
		deviceInfo.setDeviceId(NsCollaboManager.GetValue(jsonDic, "deviceID"));
		deviceInfo.setDeviceCode(deviceCode);
	}

	@Override
	protected void onCompleted(boolean completed, Throwable e) {
		if (this.startupMsgRollbackAction != null) {
			// 初回起動結果のメッセージのロールバックアクション（閉じる）を実行
			this.startupMsgRollbackAction.action(completed);
		}
		super.onCompleted(completed, e);
	}
}
