/*
 * Decides, for each resource found under the user's home on the server, whether to delete it,
 * ignore it or queue a download of its index data. A configured DmDigitalCabinetAccessUtils lists
 * the server resources with their dead properties. DmSyncClientItemIndexXMLProxy supplies the
 * client's dead properties keyed by server id. Each resource is then sorted three ways: temporary
 * ids marked for deletion are removed from the server, other temporary ids are only logged, and
 * normal ids are queued unless client and server already record the same synced revision. Queued
 * work is registered with pushService under the resource's server URL.
 */
package com.zenvitec.dm.impl.sync.library.item.indexxml;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

//---------------------------------------------------------------------------------------
//LibraryItemサーバーindex.xmlデータ対応同期サイクル開始クラス
//---------------------------------------------------------------------------------------

public class DmServerLibraryItemIndexXMLDownloadIntentServiceController extends DmIntentServiceController {

    //単一インスタンス
    private static DmServerLibraryItemIndexXMLDownloadIntentServiceController _instance = new DmServerLibraryItemIndexXMLDownloadIntentServiceController();

    //コンストラクタ
    private DmServerLibraryItemIndexXMLDownloadIntentServiceController() {
        
    }

    //インスタンス取得
    public static DmServerLibraryItemIndexXMLDownloadIntentServiceController getInstance(){
        // The instance is built eagerly when the class loads, so every caller shares one
        // controller.
        return _instance;
    }

    //IntentService初期化
    @Override
    public void initIntentServices(DmSyncUserInfoBean userInfo) {
        DmDigitalCabinetAccessUtils util = new DmDigitalCabinetAccessUtils();
        
        // init must run before any other call on util, because the home URL, server URL and server
        // access below come from the user info.
        util.init(userInfo);
        //サーバーリソースのデッドプロパティ群取得
        HashMap<String, HashMap<String,String>> serverProps = util.getServerResourceDeadProperties(util.getUserHomeUrl());

        //クライアント対応リソースのデッドプロパティ群取得
        DmSyncClientItemIndexXMLProxy proxy = new DmSyncClientItemIndexXMLProxy();
        // Keyed by server id, not by path, so each server entry's "serverId" property is used
        // below to find its client counterpart.
        HashMap<String, HashMap<String,Object>> clientProps = proxy.getAllClientDeadPropertiesDictWityServerIdKey();

        // Reused on every pass; it holds either the delete target or the key that a download is
        // queued under.
        String serverUrl;

        //ループしてそれぞれの要否から判断
        for(String key : serverProps.keySet()) {
            //パスが/で終わっているのは処理しない。
            if(key.endsWith("/")){
                // Keys ending in "/" are collections, not items, so they are never deleted or
                // downloaded.
                continue;
            }

            //サーバーの一時Idのパスだった場合
            if(util.isTemporaryServerId(key)){
                //削除対象の一時Idか
                if(util.isTemporaryServerId(key, true)){
                    //サーバー側の一時IdをUserHomeUrl配下のURLに変換
                    CmLog.warn("%s is temporary Id delete.",key);
                    // Only the last path segment is kept so the deletion is aimed under the user
                    // home URL, whatever prefix the listed key carried.
                    String lastPath = key;
                    int pos = lastPath.lastIndexOf("/");
                    if(pos >= 0){
                        // For example "x/y/t1" has its last "/" at index 3, so lastPath becomes
                        // "t1"; a key with no "/" is used whole.
                        lastPath = key.substring(pos+1);
                    }
                    // Plain concatenation with no separator added, so home URL "H/" and lastPath
                    // "t1" give "H/t1".
                    serverUrl = util.getUserHomeUrl() + lastPath;
                    //サーバー側から物理削除する
                    util.deleteFromServer(serverUrl);
                }
                else{
                    //処理しない
                    CmLog.warn("%s is temporary Id skipped.",key);
                }
            }

            //通常のサーバーIdのパスだった場合
            else{

                // サーバー側リソースデッドプロパティ取得
                HashMap<String,String> serverDeadProps = serverProps.get(key);
                // The id comes from the resource's own dead properties, not from the listing key.
                String serverId = serverDeadProps.get("serverId");
                // サーバーURLの作成
                serverUrl = util.getServerUrl() + serverId;

                // クライアント側リソースデッドプロパティ取得 (存在しない場合はnull)
                HashMap<String,Object> clientDeadProps = null;
                // Left null when the client has no record of this server id, which forces the
                // download below.
                if( clientProps.containsKey(serverId) ) {
                    clientDeadProps = clientProps.get(serverId);
                }

                // クライアント、サーバー間リビジョンチェック (両方に同一リソースがあるか)
                if(clientDeadProps != null){
                    // Both revisions are read as strings and compared exactly.
                    String clientLastSyncedRevision = (String) clientDeadProps.get("lastSyncedRevision");
                    String serverLastSyncedRevision = serverDeadProps.get("lastSyncedRevision");
                    // リソースのレビジョンが一致する場合DownLoadIntentServiceの登録は行わない（IntentSerivcesをスキップ）
                    if(clientLastSyncedRevision != null && clientLastSyncedRevision.equals(serverLastSyncedRevision)){
                        // Equal revisions mean the client already holds this version. Otherwise,
                        // including a missing client record or a null client revision, the server
                        // dead properties and the user info are packed as extras and a download is
                        // queued under serverUrl.
                        continue;
                    }
                }

                //serverから指定ディレクトリにダウンロードするintentサービスをstack
                ConcurrentHashMap<String,Serializable> extra = new ConcurrentHashMap<String,Serializable>();
                                                                            //Downloadリソースのデッドプロパティ群を格納
                extra.put("mmjdm.sync.fw.extparam.key.deadProperties",serverDeadProps);
                                                                            //UserInfoの取り回し
                extra.put("mmjdm.sync.fw.extparam.key.userInfoBean",userInfo);

                //サービス登録：第1引数指定のサービスキーを対象に第3引数のextraをパラメータとして第2引数のサービスを実行する。
                pushService(serverUrl, DmServerLibraryItemIndexXMLDownloadIntentService.class, extra);
                                            
            }
        }
    }
}
