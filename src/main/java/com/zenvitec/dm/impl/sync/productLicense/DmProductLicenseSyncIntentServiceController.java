/*
 * Queues the single product licence sync service each time sync starts, without looping over any
 * items. The service is pushed under the fixed identifier "DmProductLicenseSyncIntentService". The
 * user info goes in its extra parameters under the key that processOne reads back.
 */
package com.zenvitec.dm.impl.sync.productLicense;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DmProductLicense用IntenntServiceコントローラー<br>
 * 特にループ処理は行っておらず、DMが利用しているExtensionのライセンス情報を全て取得し直す処理のキックのみを行う。
 */
public class DmProductLicenseSyncIntentServiceController extends DmIntentServiceController
{
	/**
	 * Created eagerly when the class loads, and returned unchanged by getInstance.
	 */
	private static DmProductLicenseSyncIntentServiceController _instance = new DmProductLicenseSyncIntentServiceController();

	/**
	 * コンストラクタ
	 */
	private DmProductLicenseSyncIntentServiceController()
	{
	}

	/**
	 * コントローラのインスタンスを返す
	 * @return インスタンス
	 */
	public static DmProductLicenseSyncIntentServiceController getInstance()
	{
		return _instance;
	}

	/**
	 * pushを呼ぶ
	 *
	 * @param userInfo ユーザ情報
	 */
	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfo) {
	    ConcurrentHashMap<String, Serializable> extParams = new ConcurrentHashMap<String, Serializable>();
        extParams.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
		pushService("DmProductLicenseSyncIntentService", DmProductLicenseSyncIntentService.class, extParams);
	}
}
