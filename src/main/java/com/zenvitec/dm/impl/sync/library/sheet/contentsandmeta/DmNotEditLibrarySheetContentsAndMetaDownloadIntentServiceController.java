/*
 * Chooses which non-editable library sheets to hand to the not-edit service: those the client
 * knows about but the server no longer lists. It fetches the server's resources under the user
 * home and the client's non-editable ids. It drops every id whose server id is still listed, then
 * queues one service per remaining id with the user info as its extra.
 */
package com.zenvitec.dm.impl.sync.library.sheet.contentsandmeta;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

//---------------------------------------------------------------------------------------
//LibrarySheet編集不可コンテンツ＆メタデータ対応同期サイクル開始クラス
//---------------------------------------------------------------------------------------

public class DmNotEditLibrarySheetContentsAndMetaDownloadIntentServiceController extends
		DmIntentServiceController {

	//単一Controller保持
	private static DmNotEditLibrarySheetContentsAndMetaDownloadIntentServiceController _instance = null;

    //コンストラクタ
    private DmNotEditLibrarySheetContentsAndMetaDownloadIntentServiceController() {
        
    }

    //インスタンス取得
    public static DmNotEditLibrarySheetContentsAndMetaDownloadIntentServiceController getInstance(){
        // Created lazily on the first call, then reused.
        if(_instance == null) {
            _instance = new DmNotEditLibrarySheetContentsAndMetaDownloadIntentServiceController();
        }
        return _instance;
    }

	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfo) {
        DmDigitalCabinetAccessUtils util = new DmDigitalCabinetAccessUtils();
        // init must come first, because the home URL, the server URL and the temporary-id check
        // all depend on the user info.
        util.init(userInfo);
        //サーバーリソースのデッドプロパティ群取得
        HashMap<String, HashMap<String,String>> serverProps = util.getServerResourceDeadProperties(util.getUserHomeUrl());
        
        DmSyncClientSheetContentsAndMetaProxy proxy = new DmSyncClientSheetContentsAndMetaProxy();
        //編集不可コンテンツの一覧を取得
        ArrayList<String> documentList = proxy.getNoEditList();
        // Only the keys matter here; the dead property values are not read.
        for(String key : serverProps.keySet()){
            //ディレクトリではなく、一時Idでないものについて
            //サーバーに存在するものは編集不可コンテンツリストから除外
            if(!key.endsWith("/") && !util.isTemporaryServerId(key)){
                // Removes the server URL prefix to get the bare id, so a 20-character server URL
                // and a 23-character key leave the last 3 characters.
                String serverId = key.substring(util.getServerUrl().length());
                // Returns null when no client item maps to this server id; such keys remove
                // nothing.
                String clientId = proxy.getClientIdFromServerId(serverId);
                if(clientId != null && documentList.contains(clientId)){
                    // Removes by value, not by index, because the argument is a String; only the
                    // first matching entry is dropped.
                    documentList.remove(clientId);
                }
            }
        }

        //残った編集不可コンテンツについてIntentServiceを登録
        for(String documentId : documentList){
            // Ids left here exist on the client but not on the server, and each gets its own
            // extras map.
            ConcurrentHashMap<String,Serializable> extra = new ConcurrentHashMap<String,Serializable>();
                                                                        //UserInfoの取り回し
            extra.put("mmjdm.sync.fw.extparam.key.userInfoBean",userInfo);
            // Queued under the client id, using the not-edit service class.
            pushService(documentId, DmNotEditLibrarySheetContentsAndMetaDownloadIntentService.class, extra);
        }
	}
}
