/*
 * Fetches product licences from the cloud service and applies them to the in-app purchase manager.
 * beforeProcess and afterProcess only broadcast start and end events around processOne. processOne
 * stops with a fatal error when the network is not permitted, and does nothing while an editor is
 * open and not closing. Otherwise it sends the sync target product ID suffixes, the store ID and
 * the user's key in one state machine request. Licences are applied only when the reply is a
 * licence sync response with result 0 or -2 and version 1.0.
 */
package com.zenvitec.dm.impl.sync.productLicense;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cs.dc.CsCloudServiceExecutor;
import com.zenvitec.cs.dc.CsCloudServiceStateMachine;
import com.zenvitec.cs.dc.params.CsProductLicenseSyncParam;
import com.zenvitec.cs.dc.response.CsProductLicenseSyncResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.dm.fw.sync.DmIntentService;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetSyncIntentService;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.lb.LbInAppPurchaseManager;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtEditorWindowController;

import java.util.HashMap;
import java.util.List;

/**
 * DmProductLicense同期処理<br>
 * DCサーバから各種DMライセンスを取得
 */
public class DmProductLicenseSyncIntentService extends DmDigitalCabinetSyncIntentService
{
	/**
	 * コンストラクタ
	 */
	public DmProductLicenseSyncIntentService()
	{
		super();
	}
	
	/**
	 * 同期処理前処理を行う
	 */
	@Override
	public DmIntentService.StatusCode beforeProcess() {
	    sendBroadcast("productLicenseSyncStart", null, null);
		return StatusCode.Success;
	}

	/**
	 * 同期処理後処理を行う
	 */
	@Override
	public DmIntentService.StatusCode afterProcess() {
	    sendBroadcast("productLicenseSyncEnd", null, null);
	    return StatusCode.Success;
	}

	/**
     * DCからライセンス情報を同期し端末の保持してるライセンス情報をアップデート
     */
	@Override
	public DmIntentService.StatusCode processOne() {
	    // This is the default result. Any path that does not apply licences ends as FailSkipNext:
	    // an open editor, a null suffix list, an unexpected response or a caught exception.
	    StatusCode ret = StatusCode.FailSkipNext;

		try
		{
		    // ネットワーク通信規制がかかってる状態の場合は即終了
		    if(!DmDCSyncManager.getInstance().isPermittedNetwork()) {
		        CmLog.warn("network is not permitted state. return fail to skip next...");
		        // This case returns FatalStopError rather than the default FailSkipNext.
		        ret = StatusCode.FatalStopError;

		    } else {
		        // エディタ表示中はスキップ
		        INtEditor activity = NtEditorWindowController.editorDelegate();
		        // Sync goes ahead only when there is no editor delegate or when the delegate is
		        // closing.
		        if (activity == null || activity.isClosing()) {
		            // ライブラリライセンスID一覧取得
		            List<String> suffixArray = LbInAppPurchaseManager.getInstance().syncTargetProductIdSuffixArray();
		            if (suffixArray == null) {
		                //nop
		            } else {

		                // The user info bean is looked up under the same key that the controller
		                // uses when it queues this service.
		                Number licensekey = getDmSyncUserInfoBean("mmjdm.sync.fw.extparam.key.userInfoBean").getKey();

		                // ProductLicenseSync通信
		                CsCloudServiceStateMachine stateMachine = new CsCloudServiceStateMachine();
		                CsProductLicenseSyncParam productLicenseParam = new CsProductLicenseSyncParam();
		                // The anonymous HashMap subclass fills itself in an instance initializer.
		                // It captures suffixArray and licensekey, which must therefore stay
		                // effectively final.
		                productLicenseParam.update = new HashMap<String, Object>(){{
		                    put("licenselist", suffixArray);
		                    put("storeid", "GooglePlay");
		                    put("key", licensekey);
		                }};
		                CsCloudServiceExecutor executor = new CsCloudServiceExecutor("executeProductLicenseSyncWithParams", productLicenseParam);
		                stateMachine.pushExecutor(executor);

		                CsResponseBaseAbstract responseBase = stateMachine.executeWithState(false, false);
		                if(responseBase instanceof CsProductLicenseSyncResponse) {
		                    CsProductLicenseSyncResponse productLicenseResult = (CsProductLicenseSyncResponse)responseBase;
		                    // result is a string parsed with Integer.valueOf, and == unboxes it,
		                    // so "-2" compares equal to -2. A non-numeric value throws an
		                    // exception, which is caught below and leaves FailSkipNext.
		                    if(productLicenseResult.result != null
		                            && (Integer.valueOf(productLicenseResult.result) == 0
		                            || Integer.valueOf(productLicenseResult.result) == -2)) {
		                        // A version of "1.0" or "1" parses to 1.0 and passes. A version of
		                        // "1.1" does not, which leaves FailSkipNext.
		                        if(productLicenseResult.version != null && Double.valueOf(productLicenseResult.version) == 1.0d) {
		                            // 取得に成功したライセンス情報を反映する
		                            LbInAppPurchaseManager.getInstance().syncProducts(productLicenseResult.licenseList);
		                            ret = StatusCode.Success;
		                        }
		                    }
		                }
		            }
		        }
		    }
		}
		catch(Exception ex)
		{
			CmLog.error(ex);
		}

		return ret;
	}
	
	/**
	 * コンテンツ同期プロキシ<br>
	 * 未使用
	 */
	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy() {
		// No contents proxy is supplied, because processOne never uses one.
		return null;
	}
}
