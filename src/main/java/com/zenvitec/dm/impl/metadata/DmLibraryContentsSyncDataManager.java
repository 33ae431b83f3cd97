/*
 * Gives one singleton entry point to library contents sync records and routes each call, by
 * DmLibraryType, to one of three per-type sync managers: note styles to the document template
 * manager, items to the item manager and sheet templates to the sheet template manager.
 * getInstance looks the three managers up once and keeps them in static fields that the routing
 * helper reads. Most methods forward their arguments unchanged to the chosen manager, while
 * initSyncStatus and disconnectAndResetAllSyncInfo call all three in a fixed order. The class
 * keeps no SQL driver or predicate of its own.
 */
package com.zenvitec.dm.impl.metadata;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.DmEntitySyncType;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.metadata.DmCoreDataManager;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.metadata.DmManagedObjectRequest;
import com.zenvitec.dm.fw.metadata.DmMetaDataManagerBase;
import com.zenvitec.dm.fw.metadata.DmPredicate;
import com.zenvitec.dm.fw.metadata.DmSqlDriver;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryContentsSyncData;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class DmLibraryContentsSyncDataManager extends DmMetaDataManagerBase {
	/**
	 * Guards creation of the instance together with the three per-type manager references.
	 */
	private static final Object _lockObject = new Object();
	private static DmLibraryContentsSyncDataManager _instance = null;
	
	/**
	 * Set only in getInstance, in the same step that builds the instance; since the constructor is
	 * private, any instance a caller holds has already had these assigned.
	 */
	private static DmLibraryDocumentTemplateSyncDataManager _documentTemplateSyncManager = null;
	private static DmLibraryItemSyncDataManager _itemSyncManager = null;
	private static DmLibrarySheetTemplateSyncDataManager _sheetTemplateSyncManager =null;
	
	public static DmLibraryContentsSyncDataManager getInstance()
	{
		synchronized(_lockObject)
		{
			if(null == _instance)
			{
				// The three per-type managers are stored in the same locked block that creates the
				// instance, so getInstance never hands out an instance whose routing fields are
				// still unset.
				DmCoreDataManager manager = DmCoreDataManager.sharedManager();
				_instance = new DmLibraryContentsSyncDataManager(manager);
				_documentTemplateSyncManager = DmLibraryDocumentTemplateSyncDataManager.getInstance();
				_itemSyncManager = DmLibraryItemSyncDataManager.getInstance();
				_sheetTemplateSyncManager = DmLibrarySheetTemplateSyncDataManager.getInstance();
			}
		}
		return _instance;
	}
	
	private DmLibraryContentsSyncDataManager(DmCoreDataManager manager)
	{
		m_coreDataManager = manager;
			
	}
	
	/**
	 * Picks the per-type manager for a library type. Any type other than the three handled cases
	 * is logged and yields null, and every method below that forwards to the result then fails
	 * with a NullPointerException for that type.
	 */
	private DmLibraryContentsSyncDataManagerAbstract getSyncDataManager(DmLibraryType libraryType)
	{
		DmLibraryContentsSyncDataManagerAbstract syncManager = null;
		
		switch(libraryType)
		{
			case LibraryTypeNoteStyle:
				syncManager = _documentTemplateSyncManager;
				break;
			case LibraryTypeItem:
				syncManager = _itemSyncManager;
				break;
			case LibraryTypeSheetTemplate:
				syncManager = _sheetTemplateSyncManager;
				break;
			default:
				CmLog.error("No applicable SyncDataManager for type %s", libraryType);
				break;
		}
		
		return syncManager;
	}
	private DmLibraryContentsSyncDataManagerAbstract getSyncDataManager(DmLibraryContentsSyncData data)
	{
		// Routes by the library type the record carries, so the caller need not pass one.
		return getSyncDataManager(data.getLibraryType());
	}
	
	////////////////////////////////////////////////////////////////
	//// DmLibraryItemSyncDataManager との共通 API
	////////////////////////////////////////////////////////////////
	
	// serverResourceId から LibraryItemSyncData(contentsSync用） を取得
	public DmLibraryContentsSyncData getMetaDataWithServerResourceId(String serverResourceId, DmLibraryType libraryType)
	{
		// Only the manager chosen for libraryType is asked; the other two are not consulted.
		DmLibraryContentsSyncDataManagerAbstract manager = getSyncDataManager(libraryType);
		return manager.getMetaDataWithServerResourceId(serverResourceId);
	}
	
	// SyncData用の new同期を完了したという情報をセットする。
	// シートデータのsyncを配慮する
	public void setEndnewSyncInfo(String entityId, DmLibraryType libraryType)
	{
		DmLibraryContentsSyncDataManagerAbstract manager = getSyncDataManager(libraryType);
		manager.setEndnewSyncInfo(entityId);
	}
	
	// SyncData用の update同期を完了したという情報をセットする。
	// シートデータのsyncを配慮する
	public void setEndToUpdateSyncInfo(String entityId,DmLibraryType libraryType)
	{
		DmLibraryContentsSyncDataManagerAbstract manager = getSyncDataManager(libraryType);
		manager.setEndToUpdateSyncInfo(entityId);
	}
	
	// SyncData用の delete同期を完了したという情報をセットする。
	// シートデータのsyncを配慮する
	public void setEndToDeleteSyncInfo(String entityId, DmLibraryType libraryType)
	{
		DmLibraryContentsSyncDataManagerAbstract manager = getSyncDataManager(libraryType);
		manager.setEndToDeleteSyncInfo(entityId);
	}
	
	// ライブラリファイルのSync処理を開始したという情報をセットする、引数によってinsert,update,deleteを変更する。
	// シートデータのsyncを配慮する
	private boolean putSyncInfo(String entityId, DmLibraryType libraryType, DmEntitySyncType syctype, DmManagedObjectContext ctx)
	{
		// Shared by the three public put*SyncInfo wrappers below, which differ only in the
		// DmEntitySyncType they pass: New, Update or Delete.
		DmLibraryContentsSyncDataManagerAbstract manager = getSyncDataManager(libraryType);
		return manager.putSyncInfo(entityId, syctype, ctx);
	}	
	
	// シートデータのsyncを配慮する
	public boolean putNewSyncInfo(String entityId, DmLibraryType libraryType, DmManagedObjectContext ctx)
	{
		return(putSyncInfo(entityId, libraryType, DmEntitySyncType.New, ctx));
	}
	
	// シートデータのsyncを配慮する
	public boolean putUpdateSyncInfo(String entityId, DmLibraryType libraryType, DmManagedObjectContext ctx)
	{
		return(putSyncInfo(entityId, libraryType, DmEntitySyncType.Update, ctx));
	}
	
	// シートデータのsyncを配慮する
	public boolean putDeleteSyncInfo(String entityId, DmLibraryType libraryType, DmManagedObjectContext ctx)
	{
		return(putSyncInfo(entityId, libraryType, DmEntitySyncType.Delete, ctx));
	}    
	
    // delete同期としてマークされているDmLibraryxxxMetaDataをnewまたはupdate同期としてマークします。
    // シートデータのsyncを配慮する
	public boolean revertFromDeleteSyncInfo(String entityId,DmLibraryType libraryType,DmManagedObjectContext ctx)
	{
		// Delegated as a whole to the type's manager inside the caller's context ctx.
		DmLibraryContentsSyncDataManagerAbstract manager = getSyncDataManager(libraryType);
		return manager.revertFromDeleteSyncInfo(entityId, ctx);
	}
	
	// シートデータのsyncを配慮する
	public boolean deleteMetaDataTrans(String entityId,DmLibraryType libraryType,DmManagedObjectContext ctx)
	{
		// Uses the manager's deleteMetaDataTransForLibrary, running in the caller's context ctx.
		DmLibraryContentsSyncDataManagerAbstract manager = getSyncDataManager(libraryType);
		return manager.deleteMetaDataTransForLibrary(entityId, ctx);
	}
	
	// シートデータのsyncを配慮する
	public boolean removeNewSyncInfo(String entityId,DmLibraryType libraryType,DmManagedObjectContext ctx)
	{
		// The three remove methods share this one body: each deletes through deleteMetaDataTrans
		// and no sync type is passed on, so choosing one over another changes nothing here.
		return deleteMetaDataTrans(entityId, libraryType, ctx);
	}
	
	// シートデータのsyncを配慮する
	public boolean removeUpdateSyncInfo(String entityId,DmLibraryType libraryType,DmManagedObjectContext ctx)
	{
		return deleteMetaDataTrans(entityId, libraryType, ctx);
	}
	// シートデータのsyncを配慮する
	public boolean removeDeleteSyncInfo(String entityId,DmLibraryType libraryType,DmManagedObjectContext ctx)
	{
		return deleteMetaDataTrans(entityId, libraryType, ctx);
	}
	
	// 新規追加同期対象かどうかを取得する
	// シートデータのsyncを配慮する
	public boolean containsNewSyncInfo(String entityId,DmLibraryType libraryType)
	{
		DmLibraryContentsSyncDataManagerAbstract manager = getSyncDataManager(libraryType);
		return manager.containsNewSyncInfo(entityId);
	}
	
	// 更新同期対象かどうかを取得する
	// シートデータのsyncを配慮する
	public boolean containsUpdateSyncInfo(String entityId,DmLibraryType libraryType)
	{
		DmLibraryContentsSyncDataManagerAbstract manager = getSyncDataManager(libraryType);
		return manager.containsUpdateSyncInfo(entityId);
	}
	
	// 削除同期対象かどうかを取得する
	// シートデータのsyncを配慮する
	public boolean containsDeleteSyncInfo(String entityId,DmLibraryType libraryType)
	{
		DmLibraryContentsSyncDataManagerAbstract manager = getSyncDataManager(libraryType);
		return manager.containsDeleteSyncInfo(entityId);
	}
	
	// 同期タイプのentityIdのリストを取得する
	// シートデータのsyncを配慮する
	// 引数によってnew,update,deleteを変更する。
	public ArrayList<String> getEntityIdListWithSyncType(DmEntitySyncType syncType,DmLibraryType libraryType)
	{
		// The syncType argument selects New, Update or Delete records; the library type only picks
		// which manager answers.
		DmLibraryContentsSyncDataManagerAbstract manager = getSyncDataManager(libraryType);
		return manager.getEntityIdListWithSyncType(syncType);
	}
	
	public ArrayList<String> getMetaDataWithSyncType(DmEntitySyncType syncType,DmLibraryType libraryType)
	{
		return null;
	}
	
	public DmLibraryContentsSyncData getMetaDataWithClientId(String clientId,DmLibraryType libraryType)
	{
		DmLibraryContentsSyncDataManagerAbstract manager = getSyncDataManager(libraryType);
		return manager.getMetaDataWithClientId(clientId);
	}
	
	public DmLibraryContentsSyncData getMetaDataWithClientId(String clientId,DmLibraryType libraryType,DmManagedObjectContext ctx)
	{
		// Overload that also passes the caller's context ctx through to the manager.
		DmLibraryContentsSyncDataManagerAbstract manager = getSyncDataManager(libraryType);
		return manager.getMetaDataWithClientId(clientId, ctx);
	}
	
	// 指定したライブラリタイプの全同期タイプの SyncData のentityIdリストを取得する
	public ArrayList<String> getAllSyncTypeEntityIdListWithLibraryType(DmLibraryType libraryType)
	{
		// Collects entity ids regardless of sync type, from the one manager chosen by libraryType.
		DmLibraryContentsSyncDataManagerAbstract manager = getSyncDataManager(libraryType);
		return manager.getAllSyncTypeEntityIdListWithLibraryType();
	}
	
	// ConetentsSyncDataをupdateとして登録する。
	public boolean putContentsSyncDataForUpdate(String entityId, DmLibraryType libraryType)
	{
		// Marks entityId for update sync without a caller context; the overload below takes one.
		DmLibraryContentsSyncDataManagerAbstract manager = getSyncDataManager(libraryType);
		return manager.putContentsSyncDataForUpdate(entityId);
	}
	
	public boolean putContentsSyncDataForUpdate(String entityId, DmLibraryType libraryType, DmManagedObjectContext ctx)
	{
		DmLibraryContentsSyncDataManagerAbstract manager = getSyncDataManager(libraryType);
		return manager.putContentsSyncDataForUpdate(entityId, ctx);
	}
	
	// ConetentsSyncDatをdeleteとして登録する。
	public boolean putContentsSyncDataForDelete(String entityId, DmLibraryType libraryType)
	{
		// Marks entityId for delete sync without a caller context; the overload below takes one.
		DmLibraryContentsSyncDataManagerAbstract manager = getSyncDataManager(libraryType);
		return manager.putContentsSyncDataForDelete(entityId);
	}
	
	public boolean putContentsSyncDataForDelete(String entityId, DmLibraryType libraryType, DmManagedObjectContext ctx)
	{
		DmLibraryContentsSyncDataManagerAbstract manager = getSyncDataManager(libraryType);
		return manager.putContentsSyncDataForDelete(entityId, ctx);
	}
	
	////////////////////////////////////////////////////////////////
	
	public boolean initSyncStatus()
	{
		// Uses short-circuit &&: the managers are reset in the order document template, item,
		// sheet template, and the chain stops at the first false. Example: if the item manager
		// returns false, the sheet template manager is never called and the method returns false.
		return _documentTemplateSyncManager.initSyncStatus()
    		&& _itemSyncManager.initSyncStatus()
    		&& _sheetTemplateSyncManager.initSyncStatus();
	}
	
	public DmLibraryContentsSyncData getMetaData(String entityId, DmLibraryType libraryType)
	{
		DmLibraryContentsSyncDataManagerAbstract manager = getSyncDataManager(libraryType);
		// The two-argument form reads through the core data manager's common context.
		return manager.getMetaData(entityId, m_coreDataManager.managedObjectContext());
	}
	
	public DmLibraryContentsSyncData getMetaData(String entityId, DmLibraryType libraryType,DmManagedObjectContext ctx)
	{
		DmLibraryContentsSyncDataManagerAbstract manager = getSyncDataManager(libraryType);
		return manager.getMetaData(entityId, ctx);
	}
	
	public boolean disconnectAndResetAllSyncInfo()
	{
		// Same ordered short-circuit as initSyncStatus: a false from one manager skips resetting
		// the ones after it.
		return _documentTemplateSyncManager.disconnectAndResetAllSyncInfo()
				&& _itemSyncManager.disconnectAndResetAllSyncInfo()
				&& _sheetTemplateSyncManager.disconnectAndResetAllSyncInfo();
	}
	
	// 引数で指定したDbManagedObjectContextに関連づいている DmLibraryContentsSyncData を生成する。
	public DmManagedObjectBase newManagedMetaData(DmManagedObjectContext managedObjectContext,DmLibraryType libraryType)
	{
		DmLibraryContentsSyncDataManagerAbstract manager = getSyncDataManager(libraryType);
		return manager.newManagedMetaData(managedObjectContext);
	}
	
	@Override
	public boolean putMetaData(DmManagedObjectBase data)
	{
		// Accepts only DmLibraryContentsSyncData; any other subclass of DmManagedObjectBase fails
		// the cast with ClassCastException. The target manager is chosen from the record's own
		// library type, so a record whose type is outside the three handled ones ends in a
		// NullPointerException.
		DmLibraryContentsSyncData libSyncData = (DmLibraryContentsSyncData)data;
		DmLibraryContentsSyncDataManagerAbstract manager = getSyncDataManager(libSyncData);
		return manager.putMetaData(data);
	}
	
	public boolean deleteMetaData(String entityId, DmLibraryType libraryType)
	{
		// Deletes without a caller context, unlike deleteMetaDataTrans.
		DmLibraryContentsSyncDataManagerAbstract manager = getSyncDataManager(libraryType);
		return manager.deleteMetaData(entityId);
	}
	
	
	// ライブラリタイプに対応するマネージャのトランザクション内でcallableを実行する
	public <T> T executeInTransaction(DmManagedObjectContext dbManagedObjectContext, DmManagedObjectRequest request,DmLibraryType libraryType, Callable<T> callable)
			throws Exception
	{
		// Declared to throw Exception so failures from the chosen manager's transaction or from
		// the callable reach the caller.
		DmLibraryContentsSyncDataManagerAbstract manager = getSyncDataManager(libraryType);
		return manager.executeInTransaction(dbManagedObjectContext, request, callable);
	}
	
	/**
	 * Fetch Request生成メソッド
	 * @return 生成したFetchRequest
	 * 
	 */
	public DmManagedObjectRequest createMyFetchRequest(DmLibraryType libraryType)
	{
		// The request is built by the type's manager, not by this class.
		DmLibraryContentsSyncDataManagerAbstract manager = getSyncDataManager(libraryType);
		return manager.createMyFetchRequest();
	}
	
	public boolean putMetaDataTrans(DmManagedObjectBase data,DmLibraryType libraryType, DmManagedObjectContext ctx)
	{
		// Saves data through the manager named by libraryType; unlike putMetaData, the record's
		// own type is not consulted.
		DmLibraryContentsSyncDataManagerAbstract manager = getSyncDataManager(libraryType);
		return manager.putMetaDataTrans(data, ctx);
	}
	
	public ArrayList<DmManagedObjectBase> getMetaDataAllForContext(DmManagedObjectContext ctx,DmLibraryType libraryType)
	{
		DmLibraryContentsSyncDataManagerAbstract manager = getSyncDataManager(libraryType);
		return manager.getMetaDataAllForContext(ctx);
	}
	
	@Override
	protected DmPredicate getPredicate() {
		// Returns null: this class builds no predicates of its own, and searches and lookups go
		// through the per-type managers.
		return null;
	}

	@Override
	public DmSqlDriver sqlAccessManager()
	{
		// No driver is created here; storage access belongs to the per-type managers.
		return null;
	}
}
