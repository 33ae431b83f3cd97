/*
 * Decides which server documents need downloading and queues one download service for each.
 * initIntentServices initializes a cabinet access helper, then fetches the dead properties of
 * every resource under the user's home URL and the client's dead properties keyed by server id. It
 * walks the server entries: folders are skipped, temporary ids are skipped or deleted from the
 * server, and resources whose last synced revision matches the client's are left alone. Each
 * remaining resource is pushed as a DmServerDocumentDownloadIntentService keyed by its full server
 * URL, carrying the server dead properties and the user info bean.
 */
package com.zenvitec.dm.impl.sync.documents;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.sync.DmIntentService;
import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @desc DmServerDocumentDownloadIntentServiceController
 */
public class DmServerDocumentDownloadIntentServiceController extends DmIntentServiceController {

	// singleton
	private static DmServerDocumentDownloadIntentServiceController _instance = null;

	private DmServerDocumentDownloadIntentServiceController() {
	}

	public static DmServerDocumentDownloadIntentServiceController getInstance() {
		if ( _instance == null ) {
			_instance = new DmServerDocumentDownloadIntentServiceController();
		}
		return _instance;
	}
	// end: singleton

	@SuppressWarnings("unchecked")
	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfo) {

		// init AccessUtil
		DmDigitalCabinetAccessUtils util = new DmDigitalCabinetAccessUtils();
		util.init(userInfo);

		// get serverData
		String userHomeUrl = util.getUserHomeUrl();
		HashMap<String, HashMap<String, String>> serverProps = 
				util.getServerResourceDeadProperties(userHomeUrl);

		// cproxy
		DmSyncClientDocumentsProxy proxy = new DmSyncClientDocumentsProxy();

		// get ClientDeadProperties
		HashMap<String, HashMap<String, Object>> clientProps = 
				proxy.getAllClientDeadPropertiesDictWityServerIdKey();

		// diff detect
		Iterator<String> i = serverProps.keySet().iterator();
		while(i.hasNext()) {
			String key = i.next();

			// 以下の条件に当てはまるIDはコンテンツではないため除外する。
			// 1. URLの最後の文字列が / で終わるIDは特別なデータ(フォルダ等)のためskipする
			// 2. 一時IDはskipまたは削除する。
			if(key.endsWith("/") == true) 			continue;

			if(util.isTemporaryServerId(key) == true) {
				// Only temporary ids that the two-argument check also accepts are deleted; the
				// rest stay on the server with a warning.
				if(util.isTemporaryServerId(key, true) == false) {
					CmLog.warn("%s is temporary Id skipped." , key);
					continue;
				}
				CmLog.warn("%s is temporary Id delete." , key);

				// 一時IDのリソースをサーバから削除する。
				String lastPath = key;
				// Only the part after the last slash is appended to the home URL, so a key ending
				// in "/x/tmp1" yields "tmp1"; with no slash, pos is -1 and the whole key is used.
				int pos = lastPath.lastIndexOf("/");
				if(pos >= 0) {
					lastPath = key.substring(pos+1);
				}
				util.deleteFromServer(userHomeUrl + lastPath);
				continue;
			}

			HashMap<String,String> serverDeadProps = serverProps.get(key);
			// The client lookup uses the serverId stored in the server's dead properties, not the
			// resource key itself.
			String serverId = serverDeadProps.get("serverId");
			String serverUrl = util.getServerUrl() + serverId;

			HashMap<String, Object> clientDeadProps = null;
			if(clientProps.containsKey(serverId) == true) {
				clientDeadProps = clientProps.get(serverId);
			}
			if(clientDeadProps != null) {
				String lastSyncedRevision = (String)clientDeadProps.get("lastSyncedRevision");
				String serverLastSyncedRevision = serverDeadProps.get("lastSyncedRevision");
				// A missing client entry or a null client revision always leads to a download;
				// equal revisions mean the client already has this version.
				if(lastSyncedRevision != null && lastSyncedRevision.equals(serverLastSyncedRevision) == true) {
					// 同じリビジョンのデータのため、ダウンロードは行わない。
					continue;
				}
			}

			// pack extParam
			ConcurrentHashMap<String, Serializable> extra = new ConcurrentHashMap<String, Serializable>();
			extra.put("mmjdm.sync.fw.extparam.key.deadProperties", serverDeadProps);
			extra.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
			
			// serviceKey
			String serviceKey = serverUrl;
			Class<? extends DmIntentService> serviceClass = DmServerDocumentDownloadIntentService.class;
			// Unlike the upload controllers, this keys the service by the full server URL rather
			// than by a client id.
			this.pushService(serviceKey, serviceClass, extra);
		}
    }

}
