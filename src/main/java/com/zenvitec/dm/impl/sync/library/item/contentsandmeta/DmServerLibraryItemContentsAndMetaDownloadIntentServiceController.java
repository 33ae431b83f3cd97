/*
 * Decides which server-side library items must be downloaded to the client. It reads the dead
 * properties of every resource under the user's home URL, and the client's dead properties keyed
 * by server ID, then walks the server entries. Folders and temporary IDs are never queued, and
 * some temporary entries are deleted from the server. An item is also skipped when its client
 * lastSyncedRevision equals the server's. Every other item is queued through pushService as a
 * download service keyed by its server URL, carrying the server property map and the user info.
 */
package com.zenvitec.dm.impl.sync.library.item.contentsandmeta;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * サーバからクライアントへのサーバ主導の同期の同期制御クラス
 * @see DmIntentServiceController 同期を制御するクラス
 */
public class DmServerLibraryItemContentsAndMetaDownloadIntentServiceController extends DmIntentServiceController {
	
	//Singleton化
    private static DmServerLibraryItemContentsAndMetaDownloadIntentServiceController _instance = new DmServerLibraryItemContentsAndMetaDownloadIntentServiceController();
	private DmServerLibraryItemContentsAndMetaDownloadIntentServiceController(){
	}
	public static DmServerLibraryItemContentsAndMetaDownloadIntentServiceController getInstance()
	{
		return _instance;
	}
	
	/**
	 * 同期を行うサービスを作成・キューへ投入する
	 * @param userInfo ユーザ情報
	 */
	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfo) {

		// The accessor is initialised with the user info before any of the URL, property or delete
		// calls below are made on it.
		DmDigitalCabinetAccessUtils accessUtils = new DmDigitalCabinetAccessUtils();
		accessUtils.init(userInfo);
		//サーバのDeadPropertiesの一覧の取得
		HashMap<String,HashMap<String,String>> serverMap = accessUtils.getServerResourceDeadProperties(accessUtils.getUserHomeUrl());
		DmSyncClientItemContentsAndMetaProxy proxy = new DmSyncClientItemContentsAndMetaProxy();
		//クライアントのDeadPropertiesをServerID基準で取得する
		HashMap<String, HashMap<String, Object>> clientMap = proxy.getAllClientDeadPropertiesDictWityServerIdKey();
		for(String serverUrl : serverMap.keySet()){ 
			//フォルダは無視
			if(serverUrl.endsWith("/")){
				continue;
			}
			//一時IDは無視
			if(accessUtils.isTemporaryServerId(serverUrl)){
				// The second check, with true, picks out the temporary IDs that are to be removed.
				// Those are deleted on the server and the rest are only logged, and neither kind
				// is queued for download.
				if(accessUtils.isTemporaryServerId(serverUrl, true)){
					CmLog.warn("%s is temporary Id delete.", serverUrl);
					String name = serverUrl;
					// Keeps only the last path segment: for a URL ending in "/x" the name is "x",
					// which is then appended to the home URL. With no slash, the whole URL is
					// used.
					int pos = name.lastIndexOf("/");
					if(pos>=0){
						name=serverUrl.substring(pos+1);
					}
					//一時IDだが一時削除の場合はサーバから削除して同期の対象外とする
					accessUtils.deleteFromServer(accessUtils.getUserHomeUrl() + name);
				}
				else{
					CmLog.warn("%s is temporary Id skipped.", serverUrl);
				}
				continue;
			}
			
			HashMap<String, String> serverProperty = serverMap.get(serverUrl);
			//サーバ上のServerID
			String serverId = serverProperty.get("serverId");
			//ダウンロード対象とするServer側のURL
			String downloadServerUrl = accessUtils.getServerUrl() + serverId;
			
			HashMap<String, Object> clientProperty = null;
			if(clientMap.containsKey(serverId)){
				//サーバのServerIDがクライアントに存在する場合は、クライアント側のServerIDをキーとしたDeadPropertiesを取得
				clientProperty = clientMap.get(serverId);
			}
			// Cases: no client entry means download; client revision null means download; equal
			// revisions mean skip; different revisions, including a null server revision, mean
			// download. For example, client "5" and server "5" skips, while client "5" and server
			// "6" queues.
			if(clientProperty != null){
				//クライアント側のlastSyncedRevisionがあればサーバ側と比較する
				String clientRevision = (String)clientProperty.get("lastSyncedRevision");
				String serverRevision = serverProperty.get("lastSyncedRevision");
				if(clientRevision != null){
					if(clientRevision.equals(serverRevision)){
						//両方の値が存在し等しい場合はスキップ
						continue;
					}
					//一致しない場合はダウンロードする
				}
				//クライアント側にlastSyncedRevisionがない場合もダウンロードする
			}
			//上記以外はダウンロードする
			ConcurrentHashMap<String,Serializable> params = new ConcurrentHashMap<String,Serializable>();
			//DeadProperty
			params.put( "mmjdm.sync.fw.extparam.key.deadProperties", serverProperty);
			params.put( "mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
			// One service is queued per item. The ConcurrentHashMap is new on each pass, so no
			// parameters are shared between queued services.
			pushService(downloadServerUrl, DmServerLibraryItemContentsAndMetaDownloadIntentService.class, params);
		}
	}
	
}
