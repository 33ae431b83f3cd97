/*
 * Keeps the sync bookkeeping for the documents of one library type and moves each document's
 * contents file in and out of a zipped XML form for transfer. Every record is read or written
 * through the DmLibraryIndexXMLSyncDataManager singleton, looked up by client id or server id
 * together with the library type given at construction. Flagging methods set a record's sync type
 * with status "nop", and the setEndTo methods move it to Synced with status "end", except that a
 * finished delete removes the record. A file from the server passes through
 * writeContentsFilePathToTemporary and then saveTemporaryToStorage, which must follow for the same
 * client id because it reads the temp folder the first one filled. executeTrans runs caller work
 * under DmDocumentManager._lockObject.
 */
package com.zenvitec.dm.impl.sync.library.common.indexxml;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmEntitySyncType;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.fw.contents.DmContentsManagerBaseAbstract;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.metadata.DmManagedObjectRequest;
import com.zenvitec.dm.fw.metadata.DmMetaDataManagerBase;
import com.zenvitec.dm.impl.metadata.DmLibraryIndexXMLSyncDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryIndexXMLSyncData;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;

abstract public class DmSyncClientLibraryIndexXMLProxy implements IDmSyncClientContentsCproxy {
	
	private static final String CONTENTSMETA_FILE = "data.json";
	private DmContentsManagerBaseAbstract contentsManager;
	private DmMetaDataManagerBase metaDataManager;
	private String contentsFileType;
	private DmLibraryType libraryType;
	/**
	 * Root of the working area; per-client folders are created under its "tempIndex" and
	 * "exportIndex" subfolders.
	 */
	private File syncWorkDir = new File(DmUtils.getDmCacheDir(), "sync.library");
	
	/**
	 * contentsFileType is passed to the contents manager as the file type and is also the file
	 * name used inside the temp and export folders.
	 */
	public DmSyncClientLibraryIndexXMLProxy(DmLibraryType libraryType,DmMetaDataManagerBase metaDataManager,String contentsFlileType, DmContentsManagerBaseAbstract contentsManager)
	{
		this.libraryType = libraryType;
		this.contentsManager = contentsManager;
		this.contentsFileType = contentsFlileType;
		this.metaDataManager = metaDataManager;
	}

	
	/**
	 * Returns the stored record, or for an unknown id a new managed record with the entity id set
	 * but not yet written with putMetaData. Null comes back only for a null clientId, so callers'
	 * null checks catch only that case.
	 */
	protected DmLibraryIndexXMLSyncData getSyncDataWtihClientId(String clientId)
	{
		if(clientId==null)
			return null;
		DmLibraryIndexXMLSyncDataManager syncMgr = DmLibraryIndexXMLSyncDataManager.getInstance();
		DmLibraryIndexXMLSyncData source = syncMgr.getMetaDataWithClientId(clientId,libraryType);
		if(source==null)
		{
			source = (DmLibraryIndexXMLSyncData)syncMgr.newManagedMetaData(syncMgr.managedObjectContextForUpdate(),libraryType);
			source.setEntityId(clientId);
		}
		return source;
	}
	/**
	 * Returns the entity ids of this library type's records whose sync type matches.
	 */
	private ArrayList<String> getSyncListWithType(DmEntitySyncType syncType)
	{
		DmLibraryIndexXMLSyncDataManager syncDataManager = DmLibraryIndexXMLSyncDataManager.getInstance();
		return syncDataManager.getEntityIdListWithSyncType(syncType,this.libraryType); 
	}

	@Override
	public ArrayList<String> getNewSyncList() {
		return this.getSyncListWithType(DmEntitySyncType.New);
	}

	@Override
	public ArrayList<String> getUpdateSyncList() {
		return this.getSyncListWithType(DmEntitySyncType.Update);
	}

	@Override
	public ArrayList<String> getDeleteSyncList() {
		return this.getSyncListWithType(DmEntitySyncType.Delete);
	}

	@Override
	public ArrayList<String> getNoEditList() {
		// Documents with nothing pending are the ones whose type is Synced.
		return this.getSyncListWithType(DmEntitySyncType.Synced);
	}

	@Override
	public ArrayList<String> getAllClientSyncList() {
		DmLibraryIndexXMLSyncDataManager syncMgr = DmLibraryIndexXMLSyncDataManager.getInstance();
		return syncMgr.getAllSyncTypeEntityIdListWithLibraryType(libraryType);
	}
	/**
	 * クライアントIDからサーバーリソースIDを取得します
	 */
	@Override
	public String getServerId(String clientId) {
		// Goes through the creating lookup, so an unknown client id yields the server id of a
		// fresh, unsaved record rather than null.
		DmLibraryIndexXMLSyncData syncData = this.getSyncDataWtihClientId(clientId);
		if(syncData==null)
			return null;
		return syncData.getServerId();
	}
	/**
	 * サーバーリソースIDから削除済み以外のデータのクライアントIDを取得します
	 */
	@Override
	public String getClientIdFromServerId(String serverId) {
		return this.getClientIdFromServerId(serverId,false);
	}

	/**
	 * サーバーリソースIDからクライアントIDを取得します
	 */
	@Override
	public String getClientIdFromServerId(String serverId, boolean withDeleteSync) {
		// Looks up by server id; with withDeleteSync false, a Delete-flagged record is hidden. For
		// example, a record of type Delete gives null here but its entity id when withDeleteSync
		// is true.
		DmLibraryIndexXMLSyncDataManager syncMgr = DmLibraryIndexXMLSyncDataManager.getInstance();
		DmLibraryIndexXMLSyncData syncData = syncMgr.getMetaDataWithServerResourceId(serverId,this.libraryType);
		if(syncData==null)
		{
			CmLog.warn("serverId:%s is not exists client.",serverId);
			return null;
		}
		if(!withDeleteSync)
		{
			if(syncData.getSyncType()==DmEntitySyncType.Delete)
			{
				return null;
			}
		}
		return syncData.getEntityId();
	}

	/**
	 * クライアント追加時にクライアントIDを発行するためのメソッド
	 */
	@Override
	public String generateClientId() {
		// The new id comes from CmLocalIdManager, rooted at the contents type of the contents
		// manager's context.
		return CmLocalIdManager.getInstance().generateRootId(contentsManager.getConctext().getContentsType());
	}
	
	/**
	 * クライアントにサーバーリソースIDを登録
	 */
	@Override
	public boolean setServerId(String serverId, String toClientId) {
		DmLibraryIndexXMLSyncDataManager syncMgr = DmLibraryIndexXMLSyncDataManager.getInstance();
		// Looks only at stored records, so the client id must already have one before its server
		// id can be set.
		DmLibraryIndexXMLSyncData syncData = syncMgr.getMetaDataWithClientId(toClientId,this.libraryType);
		syncData.setServerId(serverId);
		return syncMgr.putMetaData(syncData, this.libraryType);
	}

	/**
	 * サーバーリソースIDが削除同期対象かどうか
	 */
	@Override
	public boolean isDeleteSyncServerId(String serverId) {
		DmLibraryIndexXMLSyncDataManager syncMgr = DmLibraryIndexXMLSyncDataManager.getInstance();
		// A server id with no record at all counts as not pending delete.
		DmLibraryIndexXMLSyncData syncData = syncMgr.getMetaDataWithServerResourceId(serverId,libraryType);
		// そもそも存在しない時はFalse
		if(syncData==null)
			return false;
		return syncData.getSyncType()==DmEntitySyncType.Delete; 
	}

	/**
	 * サーバーリソースIDからクライアントIDを取得
	 */
	@Override
	public String getDeleteSyncClientIdFromServerId(String serverId) {
		DmLibraryIndexXMLSyncDataManager syncMgr = DmLibraryIndexXMLSyncDataManager.getInstance();
		// Unlike getClientIdFromServerId, this returns the entity id whatever the record's sync
		// type.
		DmLibraryIndexXMLSyncData syncData = syncMgr.getMetaDataWithServerResourceId(serverId,libraryType);
		if(syncData==null)
			return null;
		return syncData.getEntityId();
	}
	
	/**
	 * 削除履歴にあるクライアントIDからサーバーリソースIDを取得します
	 */
	@Override
	public String getDeleteSyncServerId(String clientId) {
		DmLibraryIndexXMLSyncData syncData = this.getSyncDataWtihClientId(clientId);
		if(syncData==null)
			return null;
		return syncData.getServerId();
	}
	/**
	 * 同期履歴からステータスを取得(end,nop等)
	 */
	@Override
	public String getEntitySyncStatus(String clientId) {
		// Returns the stored status string, such as "nop" while pending or "end" once finished.
		DmLibraryIndexXMLSyncData syncData = this.getSyncDataWtihClientId(clientId);
		if(syncData==null)
			return null;
		return syncData.getSyncStatus();
	}

	/**
	 * ステータスを完了状態にする:newリストで使用
	 */
	@Override
	public void setEndToNewSyncStatus(String clientId) {
		DmLibraryIndexXMLSyncDataManager syncMgr = DmLibraryIndexXMLSyncDataManager.getInstance();
		DmLibraryIndexXMLSyncData syncData = syncMgr.getMetaDataWithClientId(clientId,this.libraryType);
		if(syncData==null)
		{
			return;
		}
		// The current type is copied to the previous-type field before being overwritten. For
		// example, an Update record ends with previous type Update, type Synced and status "end".
		syncData.setSyncTypePrev(syncData.getSyncType());
		syncData.setSyncType(DmEntitySyncType.Synced);
		syncData.setSyncStatus("end");
		syncMgr.putMetaData(syncData, this.libraryType);
	}
	/**
	 * ステータスを完了状態にする:updateリストで使用
	 */
	@Override
	public void setEndToUpdateSyncStatus(String clientId) {
		DmLibraryIndexXMLSyncDataManager syncMgr = DmLibraryIndexXMLSyncDataManager.getInstance();
		DmLibraryIndexXMLSyncData syncData = syncMgr.getMetaDataWithClientId(clientId,this.libraryType);
		if(syncData==null)
		{
			return;
		}
		// Same transition as for a new record: previous type keeps Update, type becomes Synced,
		// status "end".
		syncData.setSyncTypePrev(syncData.getSyncType());
		syncData.setSyncType(DmEntitySyncType.Synced);
		syncData.setSyncStatus("end");
		syncMgr.putMetaData(syncData, this.libraryType);
	}
	/**
	 * ステータスを完了状態にする:deleteリストで使用
	 */
	@Override
	public void setEndToDeleteSyncStatus(String clientId) {
		DmLibraryIndexXMLSyncDataManager syncMgr = DmLibraryIndexXMLSyncDataManager.getInstance();
		DmLibraryIndexXMLSyncData syncData = syncMgr.getMetaDataWithClientId(clientId,this.libraryType);
		if(syncData==null)
		{
			return;
		}
		// A finished delete removes the whole record instead of marking it Synced, so later
		// lookups by this client id find nothing stored.
		syncMgr.deleteMetaData(clientId,this.libraryType);
	}
	/**
	 * ステータスを完了状態にする:サーバーから取得したときの管理用
	 */
	@Override
	public void setEndToDownloadDeleteSyncStatus(String clientId)
			throws Exception {
		DmLibraryIndexXMLSyncDataManager syncMgr = DmLibraryIndexXMLSyncDataManager.getInstance();
		DmLibraryIndexXMLSyncData syncData = syncMgr.getMetaDataWithClientId(clientId,this.libraryType);
		if(syncData==null)
		{
			return;
		}
		// Marks the record Synced with status "end" like the other completion methods; the record
		// is kept, not removed.
		syncData.setSyncTypePrev(syncData.getSyncType());
		syncData.setSyncType(DmEntitySyncType.Synced);
		syncData.setSyncStatus("end");
		syncMgr.putMetaData(syncData, this.libraryType);
	}
	/**
	 * ステータスを完了状態にする:サーバーから取得したときの管理用
	 */
	@Override
	public void setEndToServerDownloadStatus(String clientId) throws Exception {
		DmLibraryIndexXMLSyncDataManager syncMgr = DmLibraryIndexXMLSyncDataManager.getInstance();
		DmLibraryIndexXMLSyncData syncData = syncMgr.getMetaDataWithClientId(clientId,this.libraryType);
		if(syncData==null)
		{
			return;
		}
		// Completes a download by the same Synced and "end" transition, keeping the old type as
		// the previous type.
		syncData.setSyncTypePrev(syncData.getSyncType());
		syncData.setSyncType(DmEntitySyncType.Synced);
		syncData.setSyncStatus("end");
		syncMgr.putMetaData(syncData, this.libraryType);
	}
	
	/**
	 * ステータスを完了状態にする:バージョンが変更されていなかった場合の管理用
	 */
	@Override
	public void setEndToNotModifiedStatus(String clientId) {
		DmLibraryIndexXMLSyncDataManager syncMgr = DmLibraryIndexXMLSyncDataManager.getInstance();
		DmLibraryIndexXMLSyncData syncData = syncMgr.getMetaDataWithClientId(clientId,this.libraryType);
		if(syncData==null)
		{
			return;
		}
		// An unchanged version is recorded as completed in the same way as a real transfer.
		syncData.setSyncTypePrev(syncData.getSyncType());
		syncData.setSyncType(DmEntitySyncType.Synced);
		syncData.setSyncStatus("end");
		syncMgr.putMetaData(syncData, this.libraryType);
	}
	/**
	 * クライアントに指定のSyncTypeのフラグをセットする
	 */
	private boolean putSyncInfo(String clientId,DmEntitySyncType syncType) {
		// Existing records keep their old type as the previous type. New records get the type set
		// first, so previous and current type match. For example, a Synced record flagged Update
		// ends with previous Synced, type Update and status "nop". A new record flagged New ends
		// with both types New.
		DmLibraryIndexXMLSyncDataManager syncMgr = DmLibraryIndexXMLSyncDataManager.getInstance();
		DmLibraryIndexXMLSyncData syncData = syncMgr.getMetaDataWithClientId(clientId,this.libraryType);
		if(syncData==null)
		{
			syncData = (DmLibraryIndexXMLSyncData)syncMgr.newManagedMetaData(syncMgr.managedObjectContextForUpdate(),this.libraryType);
			syncData.setEntityId(clientId);
			syncData.setSyncType(syncType);
		}
		syncData.setSyncTypePrev(syncData.getSyncType());
		syncData.setSyncType(syncType);
		syncData.setSyncStatus("nop");
		return syncMgr.putMetaData(syncData, this.libraryType);
	}
	/**
	 * クライアントの同期情報を削除する
	 */
	private boolean removeSyncInfo(String clientId,DmEntitySyncType syncType)
	{
		// The syncType argument is not consulted: the whole record is deleted in a transaction
		// whatever its type. A missing record counts as success.
		DmLibraryIndexXMLSyncDataManager syncMgr = DmLibraryIndexXMLSyncDataManager.getInstance();
		DmLibraryIndexXMLSyncData syncData = syncMgr.getMetaDataWithClientId(clientId,this.libraryType);
		if(syncData==null)
		{
			return true;
		}
		return syncMgr.deleteMetaDataTrans(clientId,this.libraryType,syncMgr.managedObjectContextForUpdate());
	}
	/**
	 * クライアントのSyncTypeを確認
	 */
	private boolean containsSyncInfo(String clientId,DmEntitySyncType syncType) {
		// Uses the creating lookup; a fresh record for an unknown id is compared by whatever type
		// it starts with.
		DmLibraryIndexXMLSyncData syncData = this.getSyncDataWtihClientId(clientId);
		if(syncData==null)
			return false;
		return syncData.getSyncType()==syncType;
	}
	/**
	 * クライアントにNewのフラグをセットする
	 */
	@Override
	public boolean putNewSyncInfo(String clientId) {
		return this.putSyncInfo(clientId,DmEntitySyncType.New);
	}
	/**
	 * クライアントのNewのフラグを外す
	 */
	@Override
	public boolean removeNewSyncInfo(String clientId) {
		return this.removeSyncInfo(clientId,DmEntitySyncType.New);
	}
	/**
	 * クライアントのSyncTypeを確認
	 */
	@Override
	public boolean containsNewSyncInfo(String clientId) {
		return this.containsSyncInfo(clientId,DmEntitySyncType.New);
	}

	/**
	 * クライアントにUpdateのフラグをセットする
	 */
	@Override
	public boolean putUpdateSyncInfo(String clientId,
			HashMap<String, String> deadProps) {
		// deadProps is not used; only the Update flag is stored.
		return this.putSyncInfo(clientId,DmEntitySyncType.Update);
	}
	/**
	 * クライアントのUpdateのフラグを外す
	 */
	@Override
	public boolean removeUpdateSyncInfo(String clientId) {
		return this.removeSyncInfo(clientId,DmEntitySyncType.Update);
	}
	/**
	 * クライアントのSyncTypeを確認
	 */
	@Override
	public boolean containsUpdateSyncInfo(String clientId) {
		return this.containsSyncInfo(clientId,DmEntitySyncType.Update);
	}

	/**
	 * クライアントにDeleteのフラグをセットする
	 */
	@Override
	public boolean putDeleteSyncInfo(String clientId,
			HashMap<String, String> deadProps) {
		// deadProps is not used; only the Delete flag is stored.
		return this.putSyncInfo(clientId,DmEntitySyncType.Delete);
	}
	/**
	 * クライアントのDeleteのフラグを外す
	 */
	@Override
	public boolean removeDeleteSyncInfo(String clientId) {
		return this.removeSyncInfo(clientId,DmEntitySyncType.Delete);
	}
	/**
	 * クライアントのSyncTypeを確認
	 */
	@Override
	public boolean containsDeleteSyncInfo(String clientId) {
		return this.containsSyncInfo(clientId,DmEntitySyncType.Delete);
	}

	/**
	 * サーバーから切り離し
	 */
	@Override
	public boolean disconnectFromServer(String clientId) {
		// A Delete-flagged record is removed outright and not re-flagged. If that removal
		// succeeds, the follow-up removals find nothing and return true.
		boolean ret = false;
		if(this.containsDeleteSyncInfo(clientId))
		{
			boolean isDeleted = this.removeDeleteSyncInfo(clientId);
			if(isDeleted)
			{
				this.removeNewSyncInfo(clientId);
				this.removeUpdateSyncInfo(clientId);
				ret = true;
			}
		}
		else if(this.containsUpdateSyncInfo(clientId))
		{
			// The first removal deletes the record whatever its type, and the next two find
			// nothing. putNewSyncInfo then creates a fresh New record, so the old server id and
			// revision are not carried over.
			this.removeDeleteSyncInfo(clientId);
			this.removeNewSyncInfo(clientId);
			this.removeUpdateSyncInfo(clientId);
			boolean put = this.putNewSyncInfo(clientId);
			if(put)
			{
				ret = true;
			}
		}
		else
		{
			// Runs the same steps as the Update branch, so any other record also comes back as a
			// fresh New record.
			this.removeDeleteSyncInfo(clientId);
			this.removeNewSyncInfo(clientId);
			this.removeUpdateSyncInfo(clientId);
			boolean put = this.putNewSyncInfo(clientId);
			if(put)
			{
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * 同期情報を取得
	 */
	@Override
	public HashMap<String, String> getSyncInfoMetaData(String clientId) {
		// Returns an empty map only for a null clientId, because the lookup creates a record for
		// any other id.
		DmLibraryIndexXMLSyncData syncData = this.getSyncDataWtihClientId(clientId);
		HashMap<String,String> ret = new HashMap<String,String>();
		if(syncData!=null)
		{
			DecimalFormat df = DmUtils.getDecimalFormatForSync("#.###");
			
			ret.put("lastSyncedRevision", syncData.getLastSyncedRevision());
			ret.put("serverId", syncData.getServerId());
			// The sync time goes out as a number with at most three decimal places, using the
			// DmUtils sync formatter.
			ret.put("syncUpdate", df.format(DmUtils.dateAsNumber(syncData.getSyncUpdate())));
			// The "create" key is always present, with a null value.
			ret.put("create", null);
		}
		return ret;
	}
	/**
	 * 同期情報を取得
	 */
	@Override
	public HashMap<String,String> getSyncInfoMetaData(String clientId,boolean transaction){
		// The transaction flag is ignored; the result is the same as the one-argument form.
		return this.getSyncInfoMetaData(clientId);
	}

	/**
	 * 同期情報を更新
	 */
	@Override
	public boolean putSyncInfoMetaData(String clientId,
			HashMap<String, String> deadProperties) throws ParseException {
		// A null map writes nothing and reports false.
		if(deadProperties==null)
			return false;
		DmLibraryIndexXMLSyncDataManager syncMgr = DmLibraryIndexXMLSyncDataManager.getInstance();
		DmLibraryIndexXMLSyncData syncData = this.getSyncDataWtihClientId(clientId);
		if(syncData==null)
		{
			syncData = (DmLibraryIndexXMLSyncData)syncMgr.newManagedMetaData(syncMgr.managedObjectContextForUpdate(),libraryType);
			syncData.setEntityId(clientId);
			syncData.setSyncStatus("nop");
		}
		// 最終バージョン
		if(deadProperties.containsKey("lastSyncedRevision"))
		{
			String lastSyncedRevision = deadProperties.get("lastSyncedRevision");
			syncData.setLastSyncedRevision(lastSyncedRevision);
		}
		// 同期上の時間
		if(deadProperties.containsKey("syncUpdate"))
		{
			String syncUpdateS = deadProperties.get("syncUpdate");
			// Text that is not a number throws NumberFormatException here, not the declared
			// ParseException.
			double syncUpdateN = Double.parseDouble(syncUpdateS);
			
			Date syncDate = DmUtils.dateFromNumber(syncUpdateN);
			syncData.setSyncUpdate(syncDate);
		}
		// サーバーリソースID
		if(deadProperties.containsKey("serverId"))
		{
			String serverId = deadProperties.get("serverId");
			syncData.setServerId(serverId);
		}
		return syncMgr.putMetaData(syncData, this.libraryType);
	}
	/**
	 * 削除したドキュメントの削除時間を返す
	 */
	@Override
	public double getDeletedTime(String clientId) {
		// Returns 0 when the record is not Delete-flagged, so 0 also means not deleted.
		DmLibraryIndexXMLSyncData syncData = this.getSyncDataWtihClientId(clientId);
		if(syncData==null || syncData.getSyncType()!=DmEntitySyncType.Delete)
			return 0;
		return DmUtils.dateAsNumber(syncData.getSyncUpdate());
	}
	/**
	 * クライアントのリビジョンIDを取得
	 */
	@Override
	public String getLastSyncedRevisionFromClient(String clientId) {
		DmLibraryIndexXMLSyncData syncData = this.getSyncDataWtihClientId(clientId);
		if(syncData==null)
			return null;
		return syncData.getLastSyncedRevision();
	}
	/**
	 *サーバーから取得したデッドプロパティからリビジョンIDを取得
	 */
	@Override
	public String getLastSyncedRevisionFromServerDeadProperties(HashMap<String, String> deadProps) {
		// Reads the revision straight from the server's property map; a null map gives null.
		return deadProps==null?null:deadProps.get("lastSyncedRevision");
	}
	/**
	 * クライアントのリビジョンIDを設定
	 */
	@Override
	public boolean setLastSyncedRevision(String clientId,String revision) {
		DmLibraryIndexXMLSyncDataManager syncMgr = DmLibraryIndexXMLSyncDataManager.getInstance();
		// Unlike putSyncInfoMetaData, a missing record is not created; the method reports false
		// instead.
		DmLibraryIndexXMLSyncData syncData = syncMgr.getMetaDataWithClientId(clientId,this.libraryType);
		if(syncData==null)
		{
			return false;
		}
		syncData.setLastSyncedRevision(revision);
		return syncMgr.putMetaData(syncData, this.libraryType);
	}
	/**
	 * クライアントの同期上の最終更新日時を返す
	 */
	@Override
	public double getLastupdateTime(String clientId) {
		// Returns 0 only for a null clientId; otherwise the sync time is converted by
		// DmUtils.dateAsNumber.
		DmLibraryIndexXMLSyncData syncData = this.getSyncDataWtihClientId(clientId);
		if(syncData==null)
			return 0;
		return DmUtils.dateAsNumber(syncData.getSyncUpdate());
	}
	
	/**
	 * ドキュメントがある場合のみtrueを返す
	 */
	@Override
	public boolean hasContentsData(String clientId) {
		// Delegates the existence check to the contents manager, using this proxy's file type.
		return this.contentsManager.existsContentsData(clientId, contentsFileType);
	}
	/**
	 * ドキュメントをクライアントから削除
	 */
	@Override
	public boolean removeClientResource(String clientId) throws Exception{
		DmLibraryIndexXMLSyncDataManager syncMgr = DmLibraryIndexXMLSyncDataManager.getInstance();
		// The result of deleting the record is not used; the return value reflects only the
		// removal of the contents file.
		syncMgr.deleteMetaDataTrans(clientId,this.libraryType,syncMgr.managedObjectContextForUpdate());
		return this.contentsManager.deleteContentsData(clientId, this.contentsFileType);
	}
	/**
	 * ローカルのドキュメントからエクスポートファイルを取得
	 */
	@Override
	public File getContentsFilePathFromStorage(String clientId) throws Exception {
		// No contents path means nothing to export, so null is returned before any folder is
		// touched.
		String filePath = this.contentsManager.getContentsFilePath(clientId, this.contentsFileType);
		if(filePath==null)
		{
			return null;
		}
		// エクスポートフォルダを取得
		File exportFolder = getExportFolderPath(clientId);
		// getExportFolderPath creates the folder on demand, so this fails only if that creation
		// failed.
		if(exportFolder==null || !exportFolder.exists())
		{
			return null;
		}
		// 出力先のXML圧縮ファイル
		File exportContentsFile = new File(exportFolder,contentsFileType);

		// 一時フォルダ
		File tempFolder = this.getTemporaryFolderPath(clientId);
		// フォルダを作成するが、あらかじめ削除は無し
		
		// コンテンツファイルをコピー
		String contentsFilePath = this.contentsManager.getContentsFilePath(clientId, contentsFileType);
		// sourceのXML
		File contentsFile = new File(contentsFilePath);
		// A stale copy left from an earlier run is removed before the copy.
		File tempContentsFile = new File(tempFolder,contentsFileType);
		if(tempContentsFile.exists())
		{
			tempContentsFile.delete();
		}
		boolean copied = CmUtils.copyFile(contentsFile, tempContentsFile);
		if(!copied)
		{
			return null;
		}
		// 一時フォルダを圧縮
		CvResult.Export result = null;
		// The temp folder's contents are compressed into the export file, and the finally block
		// deletes the temp folder even if compression throws.
		try
		{
			// 一時ファイルをコピーし圧縮して取得
			result = CvZippedXMLConvertUtils.compressDocumentInDirectory(tempFolder, exportContentsFile, null);
		}
		finally
		{
			// 一時フォルダはすぐに削除
			CmUtils.deleteDirOrFile(tempFolder);
		}
		// Any result other than Success gives null. A partly written export file may stay in the
		// export folder.
		if(result!=CvResult.Export.Success)
		{
			return null;
		}
		// The export file is left in place for the caller to transfer.
		return exportContentsFile;
	}
	/**
	 * サーバーから取得したコンテンツファイルを一時フォルダに展開する
	 */
	@Override
	public File writeContentsFilePathToTemporary(String clientId,File cf) {
		// A null or missing input file gives null without creating a temp folder.
		if(cf!=null && cf.exists())
		{
			// 一時フォルダを取得
			File tempFolder = this.getTemporaryFolderPath(clientId);
			// 一時フォルダに展開し、失敗時は一時フォルダを削除
			CvResult.Import result = CvZippedXMLConvertUtils.uncompressDocument(cf, tempFolder, null, true);
			// On a failed unzip the temp folder is removed, so no partial contents are left for
			// saveTemporaryToStorage.
			if(CvResult.Import.Success!=result)
			{
				CmUtils.deleteDirOrFile(tempFolder);
				return null;
			}
			// XMLファイルが存在していれば成功
			File downloadContentsFile = new File(tempFolder,contentsFileType);
			// The archive counts as valid only if it holds a top-level file named after
			// contentsFileType.
			if(!downloadContentsFile.exists())
			{
				CmUtils.deleteDirOrFile(tempFolder);
				return null;
			}
			// The temp folder is kept on success; saveTemporaryToStorage consumes and deletes it.
			return downloadContentsFile;
		}
		return null;
	}
	/**
	 * 一時フォルダをストレージに保存
	 */
	@Override
	public boolean saveTemporaryToStorage(String clientId)throws Exception {
		// exist check
		File uncompressdFolder = this.getTemporaryFolderPath(clientId);
		// The finally block deletes the temp folder in every case, including a missing file, a
		// failed move or an exception. A second call for the same download therefore finds
		// nothing.
		try
		{
			// XMLファイルが存在しなければ失敗
			File contentsFile = new File(uncompressdFolder,contentsFileType);
			if(!contentsFile.exists())
			{
				return false;
			}
			// ストレージに移動
			return this.contentsManager.moveContentsDataFromFile(contentsFile, clientId,this.contentsFileType);
		}
		finally
		{
			// 一時フォルダを削除
			CmUtils.deleteDirOrFile(uncompressdFolder);
		}
	}
	/**
	 * 競合中のドキュメントを複製する:ライブラリーIndexXMLでは使わない
	 */
	@Override
	public String duplicateConflictedDocument(String fromClientId)throws Exception {
		// Conflict duplication is not supported for this library; every call throws CmException.
		throw new CmException("not supoort function.");
	}
	/**
	 * 重複したドキュメントの不要な方を削除する:ライブラリーIndexXMLでは使わない
	 */
	@Override
	public boolean deleteDuplicatedDocument(String clientId) {
		// Every call throws CmException, so callers must not route duplicate cleanup here.
		throw new CmException("not supoort function.");
	}
	
	/**
	 * 一時フォルダ
	 */
	@Override
	public File getTemporaryFolderPath(String clientId)
	{
		// The path is syncWorkDir/tempIndex/<clientId>, created on demand with mkdir results
		// ignored. Calls for the same client id share one folder.
		File parent = new File(this.syncWorkDir,"tempIndex");
		if(!parent.exists())
		{
			parent.mkdirs();
		}
		File tempFolder = new File(parent,clientId);
		if(!tempFolder.exists())
		{
			tempFolder.mkdir();
		}
		return tempFolder;
	}
	
	/**
	 * エクスポートフォルダ
	 * ここにzip化された同期用データが生成される
	 */
	@Override
	public File getExportFolderPath(String clientId)
	{
		// The path is syncWorkDir/exportIndex/<clientId>, created on demand like the temp folder.
		// The compressed contents file lands here.
		File parent = new File(this.syncWorkDir,"exportIndex");
		if(!parent.exists())
		{
			parent.mkdirs();
		}
		File tempFolder = new File(parent,clientId);
		if(!tempFolder.exists())
		{
			tempFolder.mkdir();
		}
		return tempFolder;
	}
	
	@Override
	public boolean initSyncStatus() {
		DmLibraryIndexXMLSyncDataManager syncDataManager = DmLibraryIndexXMLSyncDataManager.getInstance();
		// Resetting sync status is left entirely to the sync data manager.
		return syncDataManager.initSyncStatus();
	}

	/**
	 * Intentionally a no-op for this library; per-entity status is cleared through the removal
	 * methods instead.
	 */
	@Override
	public void deleteSyncStatus(String entityId) {
	}

	/**
	 * Re-linking is not done here; the method changes nothing and returns false.
	 */
	@Override
	public boolean disconnectAndResetAllSyncInfo() {
		// 紐づけなおしは無し
		return false;
	}
	@Override
	public HashMap<String, HashMap<String, Object>> getAllClientDeadPropertiesDictWityServerIdKey() {
		// Builds a map from server id to the fields of each Synced record of this library type.
		// Records without a server id are skipped. If two records share a server id, the one later
		// in the list wins.
		DmLibraryIndexXMLSyncDataManager syncMgr = DmLibraryIndexXMLSyncDataManager.getInstance();
		HashMap<String, HashMap<String, Object>> ret = new HashMap<String, HashMap<String, Object>>();
		
		ArrayList<DmManagedObjectBase> list = syncMgr.getMetaDataAllForContext(syncMgr.managedObjectContextForUpdate(),this.libraryType);
		if(list!=null)
		{
			Iterator<DmManagedObjectBase> it = list.iterator();
			while(it.hasNext())
			{
				DmLibraryIndexXMLSyncData syncData = (DmLibraryIndexXMLSyncData)it.next();
				if(syncData.getSyncType()==DmEntitySyncType.Synced && syncData.getLibraryType()==this.libraryType)
				{
					HashMap<String, Object> value = new HashMap<String, Object>();
					String serverId = syncData.getServerId();
					if(serverId!=null)
					{
						String lastSyncedRevision = syncData.getLastSyncedRevision();
						double nUpdate = DmUtils.dateAsNumber(syncData.getSyncUpdate());
						value.put("serverId", serverId);
						value.put("lastSyncedRevision", lastSyncedRevision);
						value.put("entityId", syncData.getEntityId());
						// The sync time is stored as a boxed Double, while the other values are
						// strings.
						value.put("syncUpdate", nUpdate);
						ret.put(serverId, value);
					}
				}
			}
		}
		return ret;
	}
	@Override
	public <T> T executeTrans(Callable<T> callable) throws Exception {
		// The shared document-manager lock serializes this with other work under _lockObject. The
		// callable runs inside the manager's transaction, using the update context and a fetch
		// request for this library type.
		synchronized(DmDocumentManager._lockObject)
		{
			DmLibraryIndexXMLSyncDataManager syncMgr = DmLibraryIndexXMLSyncDataManager.getInstance();
			DmManagedObjectContext transactionContext = syncMgr.managedObjectContextForUpdate();
			DmManagedObjectRequest request = syncMgr.createMyFetchRequest(this.libraryType);
			return syncMgr.executeInTransaction(transactionContext, request, this.libraryType, callable);
		}
	}
}
