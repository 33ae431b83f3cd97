/*
 * Sends the local amounts for two built-in ink ids to the cloud service and applies the amounts
 * the server returns. For each ink it stops if a note editor is open and reads the used and
 * current amounts on the UI thread. It then builds a request keyed by the user's license key and
 * the ink's product id and runs it through a state machine. For each matching license whose type
 * starts with "1", the returned amount is written back to the ink manager on the UI thread. Start
 * and end broadcasts bracket the run, and the end broadcast is sent from finally even after an
 * exception.
 */
package com.zenvitec.dm.impl.sync.ink;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.CsCloudServiceExecutor;
import com.zenvitec.cs.dc.CsCloudServiceStateMachine;
import com.zenvitec.cs.dc.params.CsInkAmountSyncParams;
import com.zenvitec.cs.dc.response.CsInkAmountSyncResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.dm.fw.sync.DmIntentService;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetSyncIntentService;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtInkManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

public class DmInkAmountSyncIntentService extends DmDigitalCabinetSyncIntentService {

    /**
     * The inks are synced in this order, and each id is turned into its product id through
     * NtInkManager.
     */
    private static final ArrayList<String> INK_ID_ARRAY = new ArrayList<String>() {
        {
            add("com.zenvitec.ink.builtin.standard2");
            add("com.zenvitec.ink.gradation");
        }
    };

    @Override
    public DmIntentService.StatusCode afterProcess() {
        return DmIntentService.StatusCode.Success;
    }

    @Override
    public DmIntentService.StatusCode beforeProcess() {
        return DmIntentService.StatusCode.Success;
    }

    @Override
    public DmIntentService.StatusCode processOne() {
        sendBroadcast("ProcessOne", "inkAmountSyncStart", null, new HashMap<String, Serializable>());
        DmIntentService.StatusCode result = DmIntentService.StatusCode.Success;
        try {
            for (int i = 0; i < INK_ID_ARRAY.size(); i++) {
                // The editor check runs again before each ink. If an editor opens after the first
                // ink, the second is skipped with FailSkipNext, while the first ink's sync is
                // kept.
                boolean isEditorOpend = false;
                // ノート画面が開いている場合は同期を中断する
                INtEditor activity = NtEditorWindowController.editorDelegate();
                if (activity != null && !activity.isClosing()) {
                    isEditorOpend = true;
                }
                if (isEditorOpend) {
                    result = DmIntentService.StatusCode.FailSkipNext;
                    break;
                }

                final String inkId = INK_ID_ARRAY.get(i);
                final String productId = NtInkManager.inkProductIdFrominkId(inkId);
                CmTaskManager taskMgr = CmTaskManager.getInstance();
                // Both amounts are read inside a single UI-thread callable and handed back in a
                // map; a null map or a missing entry makes the unboxing below throw, which the
                // catch turns into FailSkipNext.
                HashMap<String,Object> amountInfo = taskMgr.safeRunOnUIThread(new Callable<HashMap<String,Object>>() { @Override public HashMap<String, Object> call() throws Exception {
                    int useAmount = NtInkManager.getUsedInkAmount(inkId);
                    int amount = NtInkManager.getClientInkAmount(inkId);
                    HashMap<String,Object> result = new HashMap<String, Object>();
                    result.put("usedAmount", useAmount);
                    result.put("amount", amount);
                    return result;
                }});

                final int useAmount = ((Integer) amountInfo.get("usedAmount")).intValue();
                final int amount = ((Integer) amountInfo.get("amount")).intValue();
                // The license key comes from the user info bean that the controller put into the
                // extras under this key.
                final Number licenseKey = getDmSyncUserInfoBean("mmjdm.sync.fw.extparam.key.userInfoBean").getKey();

                CsCloudServiceStateMachine stateMachine = new CsCloudServiceStateMachine();
                CsInkAmountSyncParams inkAmountParam = new CsInkAmountSyncParams();
                // The body has the form {key, licenselist: [{licenseId, amount, usedAmount}]} with
                // one entry per request; for example, amount 120 and used 30 give a single entry
                // {licenseId: productId, amount: 120, usedAmount: 30}.
                inkAmountParam.update = new HashMap<String, Object>() {{
                    put("key", licenseKey);
                    put("licenselist", new ArrayList<Object>() {{
                        add(new HashMap<String, Object>() {{
                            put("licenseId", productId);
                            put("amount", amount);
                            put("usedAmount",useAmount);
                        }});
                    }});
                }};
                CsCloudServiceExecutor executor = new CsCloudServiceExecutor("executeInkAmountSyncWithParams", inkAmountParam);
                stateMachine.pushExecutor(executor);

                // execute
                CsResponseBaseAbstract responseBase = stateMachine.executeWithState(false, false);

                // Any other response type sets FailSkipNext but does not break the loop, so the
                // next ink is still tried and the failure is still returned at the end.
                if (responseBase instanceof CsInkAmountSyncResponse) {
                    CsInkAmountSyncResponse inkResult = (CsInkAmountSyncResponse) responseBase;
                    // Server values are applied only when result parses to 0 and version to 1; any
                    // other numbers leave result untouched, while non-numeric strings throw and
                    // become FailSkipNext.
                    if (inkResult.result != null && Integer.valueOf(inkResult.result).intValue() == 0
                            && inkResult.version != null && Double.valueOf(inkResult.version) == 1) {
                        ArrayList<Object> licenseList = inkResult.licenseList;

                        if(licenseList != null) {

                            for (int j = 0; j < licenseList.size(); j++) {

                                HashMap<String, Object> license = (HashMap<String, Object>) licenseList.get(j);
                                String licenseId = (String) license.get("licenseId");
                                String typeStr = (String) license.get("type");
                                // Only entries for this ink's product with a type string starting
                                // with "1" are applied; for example, type "10" matches and "2"
                                // does not.
                                if (licenseId != null &&
                                        licenseId.equals(productId) &&
                                        typeStr != null &&
                                        typeStr.startsWith("1")) {
                                    Number amountNumber = (Number) license.get("amount");

                                    if(amountNumber != null) {
                                        // The amount is copied into a final local so the UI-thread
                                        // Runnable can capture it.
                                        final int amount2 = amountNumber.intValue();
                                        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { @Override public void run() {
                                            NtInkManager.inkAmountSync(amount2, inkId);
                                        }});
                                    }
                                }
                            }
                        }
                    }
                } else {
                    result = DmIntentService.StatusCode.FailSkipNext;
                }
            }
        } catch (final Exception ex) {
            // The exception is logged and reported as FailSkipNext, and any ink not yet processed
            // is skipped.
            CmLog.error(ex);
            result = DmIntentService.StatusCode.FailSkipNext;
        } finally {
            sendBroadcast("ProcessOne", "inkAmountSyncEnd", null, new HashMap<String, Serializable>());
        }

        return result;
    }

    /**
     * Ink sync touches no client contents, so no proxy is supplied.
     */
    @Override
    protected IDmSyncClientContentsCproxy getContentsProxy() {
        return null;
    }
}
