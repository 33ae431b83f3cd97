/*
 * Uploads changed library contents and metadata for document templates, reusing the inherited
 * update-upload flow and replacing only the proxy, the per-entity broadcasts and three hooks.
 * isSyncTargetClient filters entities first: a template whose metadata is gone, or a user template
 * whose backing document is no longer flagged as a template, is queued for deletion under the
 * note-style library type instead of being uploaded. lockClientId and unlockClientId share the
 * _docId field so that a user template and its backing document are locked and released as a pair.
 * onServerIsDeleted handles a template removed on the server by disconnecting it locally and
 * uploading it again as new.
 */
package com.zenvitec.dm.impl.sync.library.document.contentsandmeta;

import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.sync.DmIntentService;
import com.zenvitec.dm.impl.metadata.DmDocumentMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryContentsSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryDocumentTemplateMetaDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateType;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmUpdateLibraryContentsAndMetaUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * 更新分のライブラリーデータのアップロードのIntentService。
 * ノート／テンプレートテンプレートで使用されるライブラリーデータのアップロードを行う。
 * <p>
 * ユーザ操作やネットワーク環境の変化などにより、
 * 自分（IntentService本体）に対して外部から操作が渡される。
 * <p>
 * startService … 最初にサービスが動き出した時に呼び出される。
 * 中身は汎用クラス。
 * データ処理は、runTrans内のやる処理に実装
 * stopService … サービスが停止するときに呼び出される。
 * 中身は汎用クラス。
 * onClean内の実装が呼び出される(各ユーザークラスごとのデータクリーンアップを行う)
 * wakeupService … 休眠解除するときに呼び出される。
 * 中身は汎用クラス。
 * 即座にsuspendCheckを呼び出す。
 * sleepService … 一時停止の要求を受けたときに呼び出される。
 * 中身は汎用クラス。再開可能な休眠に突入させる。次回の休眠解除から再開する
 * （休眠からの再開のときは、休眠に入った処理の先頭からやり直す必要がある）
 * suspendService … 一時停止の要求を受けたときに呼び出される。
 * 中身は汎用クラス。復帰のとき、stopServiceを動かす。
 * （一時停止からの再開時は、シリアライズ化したものを復元して再開する必要がある）
 */
public class DmUpdateLibraryDocumentTemplateUploadIntentService 
                                extends DmUpdateLibraryContentsAndMetaUploadIntentService
{
    // データ送受信proxy
    DmSyncClientDocumentTemplateContentsAndMetaProxy _proxy = new DmSyncClientDocumentTemplateContentsAndMetaProxy();
    
	/**
	 * コンテンツアップロード開始、のbroadcastを再定義
	 * @param clientId ライブラリID
	 */
    @Override
	protected void sendOneContentsUploadStartMessage(final String clientId)
	{
		/* extra作成 */
		HashMap<String,Serializable> exParams = new HashMap<String,Serializable>();
		// The start broadcast carries the entity id plus action "upload"; the skipped and end
		// broadcasts below carry only the entity id.
		exParams.put( "entityId", clientId );
		exParams.put( "action", "upload" );
		
		/* broadcast発行 */
		sendBroadcast("ProcessOne", "onelibraryTemplateSyncStart", null, exParams);
	}

    /**
     * コンテンツアップロードスキップ、のbroadcastを再定義
     * @param clientId ライブラリID
     */
    @Override
    protected void sendOneContentsUploadSkippedMessage(final String clientId)
    {
        /* extra作成 */
        HashMap<String,Serializable> exParams = new HashMap<String,Serializable>();
        exParams.put( "entityId", clientId );
        
        /* broadcast発行 */
        sendBroadcast("ProcessOne", "onelibraryTemplateSyncSkipped", null, exParams);
    }

    /**
	 * コンテンツアップロード終了、のbroadcastを再定義
	 * @param clientId ライブラリID
	 */
    @Override
	protected void sendOneContentsUploadEndMessage(final String clientId)
	{
		/* extra作成 */
		HashMap<String,Serializable> exParams = new HashMap<String,Serializable>();
		exParams.put( "entityId", clientId );
		
		/* broadcast発行 */
		sendBroadcast("ProcessOne", "onelibraryTemplateSyncEnd", null, exParams);
	}

    /**
     * サーバ側で削除されていた場合、サーバとの関連付けを解除し、新規としてアップロードし直す。
     */
    @Override
    public DmIntentService.StatusCode onServerIsDeleted(final String clientId, final double clientlastupdate, final String resourceId)
    {
        // Both helpers are read once into locals; proxy is final so the anonymous callable below
        // can use it.
        final IDmSyncClientContentsCproxy proxy = this.getContentsProxy();
        final DmDigitalCabinetAccessUtils utils = this.getAccessUtils();

        final String cl = clientId;

        // The disconnect runs inside the proxy's transaction; a false return is turned into an
        // exception so it leaves the callable like any other failure.
        Callable<Void> task = new Callable<Void>(){

            @Override
            public Void call() throws Exception
            {
                boolean ret = proxy.disconnectFromServer(cl);
                if(!ret){
                    throw new Exception();
                }
                return null;
            }
        };

        try
        {
            proxy.executeTrans(task);
        }
        catch (Exception e)
        {
            // Any exception from the transaction ends handling here with FailSkipNext, before any
            // server id is looked up or an upload is tried.
            return StatusCode.FailSkipNext;
        }

        // The server id comes from the resource id, and the last-synced revision is built from the
        // client id and that server id before the new upload starts.
        String serverId = utils.getServerIdForResourceId(resourceId);
        String lastSyncedRevision = utils.generateLastSyncedRevision(clientId, serverId);

        DmIntentService.StatusCode status = this.uploadNew(clientId, resourceId, lastSyncedRevision);
        if( status != DmIntentService.StatusCode.Success){
            // On any status other than Success, the resource is deleted from the server and a
            // skipped broadcast is sent; only on Success is the sync status set to the end-of-new
            // state.
            utils.deleteFromServer(resourceId);
            sendOneContentsUploadSkippedMessage(clientId);
        }
        else{
            proxy.setEndToNewSyncStatus(clientId);
        }
        return status;
    }

    
    /**
     * Returns true only when the template checks pass and super agrees. Returns false and queues a
     * delete under LibraryTypeNoteStyle when the metadata is missing, or when a user template
     * (UserDCSynced or UserNotDCSync) maps to a document whose getTemplateFlg() is false. If the
     * document id or its metadata is null, the check falls through to super.
     */
    @Override
    protected boolean isSyncTargetClient(String clientId)
    {
        boolean isTarget = false;

        DmLibraryDocumentTemplateMetaDataManager tmm = DmLibraryDocumentTemplateMetaDataManager.getInstance();
        DmLibraryDocumentTemplateMetaData templateMeta = (DmLibraryDocumentTemplateMetaData)tmm.getMetaData(clientId);        

        if(templateMeta != null){

            if(templateMeta.getType() == DmLibraryDocumentTemplateType.UserDCSynced ||
                    templateMeta.getType() == DmLibraryDocumentTemplateType.UserNotDCSync)
            {
                String docId = tmm.getDocumentIdFromUserTemplateEntityId(clientId);
                if(docId != null){

                    DmDocumentMetaDataManager dmm = DmDocumentMetaDataManager.getInstance();
                    DmDocumentMetaData docMeta = (DmDocumentMetaData)dmm.getMetaData(docId);

                    if(docMeta != null){

                        // Example: for a user template whose backing document is found but is no
                        // longer a template, a delete is queued and false is returned without
                        // asking super.
                        if( !docMeta.getTemplateFlg()){

                            DmLibraryContentsSyncDataManager syncMgr = DmLibraryContentsSyncDataManager.getInstance();
                            syncMgr.putContentsSyncDataForDelete(clientId, DmLibraryType.LibraryTypeNoteStyle);

                            return isTarget;
                        }
                    }
                }
            }

            isTarget = super.isSyncTargetClient(clientId);
        }
        else{
            DmLibraryContentsSyncDataManager syncMgr = DmLibraryContentsSyncDataManager.getInstance();
            syncMgr.putContentsSyncDataForDelete(clientId, DmLibraryType.LibraryTypeNoteStyle);
        }

        return isTarget;
    }

    /**
     * Holds the document id locked together with the current template entity. lockClientId sets it
     * and unlockClientId clears it, so it holds at most one id at a time for this instance.
     */
    private String _docId = null;
    @Override
    protected boolean lockClientId(String clientId)
    {
        // A document lock left from a previous call is released before a new lock pair is taken.
        if(_docId != null){
            super.unlockClientId(_docId);
        }
        _docId = null;

        DmLibraryDocumentTemplateMetaDataManager tmm = 
               DmLibraryDocumentTemplateMetaDataManager.getInstance();
        DmLibraryDocumentTemplateMetaData templateMeta = 
               (DmLibraryDocumentTemplateMetaData)tmm.getMetaData(clientId);

        if(templateMeta != null){

            if(templateMeta.getType() == DmLibraryDocumentTemplateType.UserDCSynced ||
                    templateMeta.getType() == DmLibraryDocumentTemplateType.UserNotDCSync)
            {

                // Only user templates have a backing document; other template types go straight to
                // locking the template id alone.
                String docId = tmm.getDocumentIdFromUserTemplateEntityId(clientId);
                if(docId != null){
                    _docId = docId;

                    boolean ret = super.lockClientId(_docId);
                    // If the document lock fails, the method returns false without trying the
                    // template lock. _docId is cleared so unlock will not release a lock it does
                    // not hold.
                    if(ret == false){
                        _docId = null;
                        return false;
                    }
                }
            }
        }

        // The template id is locked after the document id; if this fails, the document lock taken
        // above is released so neither stays held.
        boolean childRet = super.lockClientId(clientId);
        if(!childRet){
            if(_docId != null){
                super.unlockClientId(_docId);
            }
            _docId = null;
        }

        return childRet;
    }

    @Override
    protected void unlockClientId(String clientId)
    {
        // Releases the template id first, then the paired document id if one was locked, and then
        // clears the field.
        super.unlockClientId(clientId);

        if(_docId != null){
            super.unlockClientId(_docId);
        }
        _docId = null;
    }

    /*(非 Javadoc)
     * 
     * このクラスで使うProxyのインスタンスを返す。
     * 
     * @see com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmUpdateLibraryContentsAndMetaUploadIntentService#getContentsProxy()
     */
    protected IDmSyncClientContentsCproxy getContentsProxy(){
        // The inherited upload logic reads this proxy, so all contents and metadata transfer for
        // this service goes through the document-template proxy.
        return _proxy;
    }
    
}
