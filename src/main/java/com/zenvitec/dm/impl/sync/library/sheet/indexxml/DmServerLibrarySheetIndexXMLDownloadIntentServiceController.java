/*
 * Works out which sheet template library entries on the server need to be downloaded, and queues
 * one download service for each of them. It reads the dead properties of every resource under the
 * user's home URL. It also reads the client's dead properties, keyed by server ID. It skips
 * entries whose key ends in a slash, entries with temporary IDs, and entries whose last synced
 * revision is the same on both sides. Each queued service gets the server dead properties and the
 * user info in its extra parameters.
 */
package com.zenvitec.dm.impl.sync.library.sheet.indexxml;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DmServerLibrarySheetIndexXMLDownloadIntentServiceController<br>
 * シートテンプレートindex.xmlの同期ダウンロードIntenntServiceコントローラー
 */
public class DmServerLibrarySheetIndexXMLDownloadIntentServiceController extends DmIntentServiceController
{
    /**
     * Created eagerly when the class loads, so getInstance returns this same object every time.
     */
    private static DmServerLibrarySheetIndexXMLDownloadIntentServiceController _instance
            = new DmServerLibrarySheetIndexXMLDownloadIntentServiceController();

    /**
     * コンストラクタ
     */
    private DmServerLibrarySheetIndexXMLDownloadIntentServiceController()
    {
    }

    /**
     * コントローラのインスタンスを取得
     */
    public static DmServerLibrarySheetIndexXMLDownloadIntentServiceController getInstance()
    {
        return _instance;
    }

    /**
     * pushserviceを呼び、サーバーのindex.xmlとクライアントのindex.xmlを比較しサーバー上の同期対象ライブラリの分だけキックします
     */
    @Override
    public void initIntentServices(DmSyncUserInfoBean userInfo) {

        DmDigitalCabinetAccessUtils util = new DmDigitalCabinetAccessUtils();
        // The util is set up from userInfo before any of the server calls below use it.
        util.init(userInfo);

        // ret maps each resource key to the map of that resource's dead properties.
        HashMap<String, HashMap<String, String>> ret = util.getServerResourceDeadProperties(util.getUserHomeUrl());

        DmSyncClientSheetIndexXMLProxy _contentsProxy = new DmSyncClientSheetIndexXMLProxy();
        HashMap<String, HashMap<String, Object>> clientSyncInfoDict = _contentsProxy.getAllClientDeadPropertiesDictWityServerIdKey();

        Set<String> keys = ret.keySet();
        for(String key : keys) {

            // URL末尾が"/"のものはskip
            if(key.endsWith("/")) {
                continue;
            }
            
            // temporaryIdに対する処理
            if(util.isTemporaryServerId(key)) {
                // A key that passes the one-argument temporary check is never downloaded. If the
                // check with true also accepts it, the key is deleted from the server; otherwise
                // it is only logged.
                if (util.isTemporaryServerId(key, true)) {
                    CmLog.warn("%s is temporary Id delete.", key);
                    String serverId = key;
                    // Only the text after the last slash is appended to the home URL, so a key
                    // "a/b/x1" gives "x1". A key with no slash is used whole.
                    int pos = serverId.lastIndexOf("/");
                    if (pos >= 0) {
                        serverId = key.substring(pos + 1);
                    }
                    util.deleteFromServer(util.getUserHomeUrl() + serverId);
                    continue;
                } else {
                    CmLog.warn("%s is temporary Id skipped.", key);
                    continue;
                }
            }

            HashMap<String, String> serverDeadProps = ret.get(key);
            // The server ID comes from the dead properties, not from the key. It is used both to
            // build the URL from getServerUrl and to look up the client entry.
            String serverId = serverDeadProps.get("serverId");
            String url = util.getServerUrl() + serverId;
            HashMap<String, Object> clientDeadProps = null;
            if(clientSyncInfoDict.containsKey(serverId)) {
                clientDeadProps = clientSyncInfoDict.get(serverId);
            }
            // An entry that is missing on the client, or whose client revision is null, is always
            // downloaded. Otherwise it is downloaded only when the two revisions differ; a null
            // server revision counts as different.
            if(clientDeadProps != null) {
                String lastSyncedRevision = (String)clientDeadProps.get("lastSyncedRevision");
                String serverLastSyncedRevision = serverDeadProps.get("lastSyncedRevision");
                if(lastSyncedRevision != null && lastSyncedRevision.equals(serverLastSyncedRevision)) {
                    continue;
                }
            }

            // 最終同期リビジョン番号が違っていてtemporaryIdは含まない場合のみダウンロードsyncが必要なので以下を実行
            ConcurrentHashMap<String, Serializable> extParams = new ConcurrentHashMap<String, Serializable>();
            extParams.put("mmjdm.sync.fw.extparam.key.deadProperties", serverDeadProps);
            extParams.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
            // The server URL is the identifier handed to pushService, one service for each entry
            // that is still pending.
            pushService(url, DmServerLibrarySheetIndexXMLDownloadIntentService.class, extParams);
        }
    }
}
