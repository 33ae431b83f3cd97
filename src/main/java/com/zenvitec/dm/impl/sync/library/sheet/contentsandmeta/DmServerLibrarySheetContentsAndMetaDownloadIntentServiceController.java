/*
 * Picks the sheet templates on the server that need downloading and queues one download service
 * for each. It reads the server's dead properties under the user home URL and the client's dead
 * properties, which are looked up by server id. It then walks the server entries: it drops
 * directories, deletes or skips temporary entries, and skips any entry whose client revision
 * matches the server's. Each entry left is pushed with the dead properties already fetched and the
 * user info.
 */
package com.zenvitec.dm.impl.sync.library.sheet.contentsandmeta;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内部利用シートテンプレートのメタ情報・コンテンツのサーバ→クライアント同期　サーバデータデータから、
 * ダウンロードが必要なものを抽出し、ダウンロード処理を委譲する。
 */
public class DmServerLibrarySheetContentsAndMetaDownloadIntentServiceController extends DmIntentServiceController {

//#pragma mark - Singleton Class
	
	private static DmServerLibrarySheetContentsAndMetaDownloadIntentServiceController _instance = null;

	private DmServerLibrarySheetContentsAndMetaDownloadIntentServiceController() { }

	public static DmServerLibrarySheetContentsAndMetaDownloadIntentServiceController getInstance() 
	{
		// Creates the single instance lazily on the first call; every later call returns that same
		// object.
		if (_instance == null) {
			_instance = new DmServerLibrarySheetContentsAndMetaDownloadIntentServiceController();
		}
		return _instance;
	}

//#pragma mark - Override methods
	
	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfo) {
		// サーバーのオブジェクト一覧
		// deadPropertyの中にあるデイジタルキャビネットのオブジェクトが変わっている時のみダウンロードする
		/*
		 *  { "リソースID":{ "lastSyncedDate":"最終同期日付", 
		 *					 			  				"lastSyncedRevision":"最終同期リビジョン" 
		 *								}　
		 *	}
		 */
		DmDigitalCabinetAccessUtils util = new DmDigitalCabinetAccessUtils();
		// util is initialised with the user info before its URLs and server queries are used
		// below.
		util.init(userInfo);
		HashMap<String, HashMap<String, String>> serverProps = util.getServerResourceDeadProperties(util.getUserHomeUrl());

		// クライアントのUUIDと最後に同期したリビジョン情報
		/*
		 *  { "クライントシートテンプレートUUID":{ "lastSyncedDate":"最終同期日付", 
		 *					 			  							"lastSyncedRevision":"最終同期リビジョン", } 
		 *	}
		 */
		DmSyncClientSheetContentsAndMetaProxy proxy = new DmSyncClientSheetContentsAndMetaProxy();
		HashMap<String, HashMap<String, Object>> clientProps = proxy.getAllClientDeadPropertiesDictWityServerIdKey();

		// サーバーにしか存在しないもしくはリビジョンが違うシートテンプレートがないかチェックする
		for (String key : serverProps.keySet()) {

			// デイレクトリは無視 
			if (key.endsWith("/")) {
				continue;
			}

			// 一時ファイルは消すか消さないか程度で無視
			if (util.isTemporaryServerId(key) == true) {
				if (util.isTemporaryServerId(key, true) == true) {
					CmLog.warn("%s is temporary Id delete.", key);
					
					String lastPath = key;
					// Only the last path segment is appended to the user home URL. For key
					// "a/b/c", pos is 3 and lastPath becomes "c"; a key without a slash is used
					// whole.
					int pos = lastPath.lastIndexOf("/");
					if (pos >= 0) {
						lastPath = key.substring(pos+1);
					}
					
					util.deleteFromServer(util.getUserHomeUrl() + lastPath);
				}
				else {
					CmLog.warn("%s is temporary Id skipped.", key);
				}
				// Temporary entries never reach the download step, whether they were deleted or
				// not.
				continue;
			}

			// サーバーのコンテンツをクライアントにダウンロードする
			HashMap<String, String> serverDeadProps = serverProps.get(key);
			String serverId = serverDeadProps.get("serverId");
			String serverUrl = util.getServerUrl() + serverId;
			HashMap<String, Object> clientDeadProps = null;
			// When the client has no entry for this server id, clientDeadProps stays null. The
			// revision check is then bypassed and the template is downloaded.
			if (clientProps.containsKey(serverId) == true) {
				clientDeadProps = clientProps.get(serverId);
			}
			if (clientDeadProps != null) {
				String lastSyncedRevision = (String)clientDeadProps.get("lastSyncedRevision");
				String serverLastSyncedRevision = serverDeadProps.get("lastSyncedRevision");
				// A null client revision, or one that differs from the server's (including a
				// missing server revision), falls through to a download.
				if (lastSyncedRevision != null && lastSyncedRevision.equals(serverLastSyncedRevision) == true) {
					// リビジョンが同じなのでチェックしない
					continue;
				}
			}

			//	deadPropertyは上記のチェックで通信済みの内容を再利用する
			ConcurrentHashMap<String, Serializable> extra = new ConcurrentHashMap<String, Serializable>();
			extra.put("mmjdm.sync.fw.extparam.key.deadProperties", serverDeadProps);
			extra.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
			pushService(serverUrl, DmServerLibrarySheetContentsAndMetaDownloadIntentService.class, extra);
		}
	}
}
