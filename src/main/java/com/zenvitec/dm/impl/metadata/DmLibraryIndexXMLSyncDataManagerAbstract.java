/*
 * Keeps one sync-tracking row per library entity for the index.xml sync, recording its current and
 * previous sync type, a status string (nop, target or end), timestamps and a server resource id.
 * Lookups build an ORMLite where clause on the predicate from getPredicate, bind ids through
 * SelectArg placeholders and run executeFetchRequest while holding the core data manager's
 * monitor. Public writers open an update context and run their work inside executeInTransaction;
 * the callable throws to signal failure, and the outer catch logs it and reports false or nothing.
 * A typical cycle marks rows New, Update or Delete, flags pending rows as target in
 * initSyncStatus, and the setEnd methods then settle each row as Synced with status end or remove
 * it.
 */
package com.zenvitec.dm.impl.metadata;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.DmEntitySyncType;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.fw.metadata.DmCoreDataManager;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.metadata.DmManagedObjectRequest;
import com.zenvitec.dm.fw.metadata.DmMetaDataManagerBase;
import com.zenvitec.dm.fw.metadata.DmPredicate;
import com.zenvitec.dm.fw.metadata.DmSortDescriptor;
import com.zenvitec.dm.fw.metadata.DmSqlDriver;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryIndexXMLSyncData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * ライブラリ管理の index.xml 用同期データ管理クラス
 */
public abstract class DmLibraryIndexXMLSyncDataManagerAbstract extends DmMetaDataManagerBase
{
	protected static final Object _lockObject = new Object();
	protected DmSqlDriver _sqlDriver = null;
	//-------------------------------------------------------------------------
	// コンストラクタ
	//-------------------------------------------------------------------------
	protected DmLibraryIndexXMLSyncDataManagerAbstract(DmCoreDataManager coreDataManager)
	{
		// The core data manager is the shared collaborator for every fetch, delete and context
		// lookup below, and its monitor serialises the read methods.
		m_coreDataManager = coreDataManager;
	}
	/**
	 * Returns null by default; subclasses can override it, and the value is only used in the
	 * warning logged when a delete targets a missing row.
	 */
	protected DmLibraryType getType(){ return null; }
	
	// サーバリソースIDでデータ取得
	public DmLibraryIndexXMLSyncData getMetaDataWithServerResourceId(String serverResourceId){
		// Finds the row whose serverId equals the given resource id. Returns null when building
		// the clause fails or nothing matches; only the first element of the sorted results is
		// used.
		synchronized(m_coreDataManager) {
			DmManagedObjectRequest request = createMyFetchRequest();
			DmPredicate predicate = getPredicate();
			// getPredicate supplies the where builder and the bindings map together; the id goes
			// into the map under its SelectArg placeholder rather than into the clause text, and
			// the same predicate is then handed to executeFetchRequest.
			Where<?, Integer> where = predicate.getPredicate();
			HashMap<SelectArg, String> bindings = predicate.getBindings();
			SelectArg idArg = new SelectArg();
			bindings.put(idArg, serverResourceId);
			try {
				where.eq("serverId",  idArg);
			} catch (SQLException e) {
				CmLog.error("Unable to create where Clause");
				return null;
			}
			String sortFunc = DmLibraryIndexXMLSyncData.sortKeyItemOfString();
			DmSortDescriptor sortDesc = new DmSortDescriptor(sortFunc, true);
			ArrayList<DmSortDescriptor> sortDescArray = new ArrayList<DmSortDescriptor>();
			sortDescArray.add(sortDesc);
			ArrayList<DmManagedObjectBase> results = m_coreDataManager.executeFetchRequest(request, m_coreDataManager.managedObjectContext(), predicate, sortDescArray, 0, 1);
			DmLibraryIndexXMLSyncData data;
			if(results != null && results.size() > 0) {
				data = (DmLibraryIndexXMLSyncData)results.get(0);
			} else {
				data = null;
			}
			return data;
		}
	}

	/**
	 * Finishes a New sync in one transaction: the current type moves to syncTypePrev, the type
	 * becomes Synced and the status end. Failures are only logged, so callers get no result.
	 */
	public void setEndNewSyncInfo(final String entityId)
	{
		final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate();
		final DmManagedObjectRequest request = createMyFetchRequest();
		try {
			executeInTransaction(ctx, request, new Callable<Void>() {
			  @Override
			  public Void call() throws Exception {
				// メタデータを取得
				DmLibraryIndexXMLSyncData selData = getMetaData(entityId, ctx);
				if (selData == null) {
					CmLog.warn("DmLibraryIndexXMLSyncDataManager#setEndnewSyncInfo:entityId:%s is not defined. return nop...", entityId);
					// The thrown exception has no message, so the outer catch logs only its fixed
					// text; this warning is where the id is recorded.
					throw new Exception();
				}
				// 元々あった同期情報をSyncTypePrevに保持
				DmLibraryIndexXMLSyncData mdata = selData;
				mdata.setSyncTypePrev(mdata.getSyncType());
				mdata.setSyncType(DmEntitySyncType.Synced);
				mdata.setSyncStatus("end");
				
				// 更新された内容を登録
				if (!putMetaDataTrans(mdata, ctx))
					throw new Exception();
				return null;
			  }
			});
		} catch(Exception e) {
			CmLog.error("Unable to set end to new sync info");
		}
	}

	/**
	 * Same steps as setEndNewSyncInfo for an updated row: a row with type Update and prev Synced
	 * ends with prev Update, type Synced and status end.
	 */
	public void setEndToUpdateSyncInfo(final String entityId)
	{
		final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate();
		final DmManagedObjectRequest request = createMyFetchRequest();
		try {
			executeInTransaction(ctx, request, new Callable<Void>() {
			  @Override
			  public Void call() throws Exception {
				// メタデータを取得
				DmLibraryIndexXMLSyncData selData = getMetaData(entityId, ctx);
				if (selData == null) {
					CmLog.warn("DmLibraryIndexXMLSyncDataManager#setEndToUpdateSyncInfo:entityId:%s is not defined. return nop...", entityId);
					throw new Exception();
				}
				// 元々あった同期情報をSyncTypePrevに保持
				DmLibraryIndexXMLSyncData mdata = selData;
				mdata.setSyncTypePrev(mdata.getSyncType());
				mdata.setSyncType(DmEntitySyncType.Synced);
				mdata.setSyncStatus("end");

				// 更新された内容を登録
				if (!putMetaDataTrans(mdata, ctx))
					throw new Exception();
				return null;
			  }
			});
		} catch(Exception e) {
			CmLog.error("Unable to set end to update sync info");
		}
	}

	/**
	 * Finishes a Delete sync by removing the row itself rather than marking it Synced; a missing
	 * row or a failed delete is only logged.
	 */
	public void setEndToDeleteSyncInfo(final String entityId)
	{
		final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate();
		final DmManagedObjectRequest request = createMyFetchRequest();
		try {
			executeInTransaction(ctx, request, new Callable<Void>() {
			  @Override
			  public Void call() throws Exception {
				// メタデータを取得
				DmLibraryIndexXMLSyncData selData = getMetaData(entityId, ctx);
				if (selData == null) {
					CmLog.warn("DmLibraryIndexXMLSyncDataManager#setEndToDeleteSyncInfo:entityId:%s is not defined. return nop...", entityId);
					throw new Exception();
				}
				// メタデータの削除
				if (!deleteMetaDataTrans(entityId, ctx))
					throw new Exception();
				return null;
			  }
			});
		} catch(Exception e) {
			CmLog.error("Unable to set end to delete sync info");
		}
	}

	/**
	 * Shared helper for the put methods: reuses the existing row or creates one, stamps the
	 * current time, shifts the old type into syncTypePrev, sets the requested type and resets the
	 * status to nop. Example: a Synced row given New ends with prev Synced and type New. Runs in
	 * the caller's context, so the caller owns the transaction.
	 */
	boolean putSyncInfo(String entityId, DmEntitySyncType syctype, DmManagedObjectContext ctx)
	{
		// 同期情報の一部を設定
		DmLibraryIndexXMLSyncData syncData = getMetaData(entityId, ctx);
		DmLibraryIndexXMLSyncData putSyncData;
		
		if (syncData == null) {
			putSyncData = (DmLibraryIndexXMLSyncData)newMutableDataObject();
			putSyncData.setSyncTypePrev(DmEntitySyncType.New);
		} else {
			putSyncData = syncData;
		}
		putSyncData.setEntityId(entityId);
		putSyncData.setSyncUpdate(new Date(System.currentTimeMillis()));
		putSyncData.setSyncTypePrev(putSyncData.getSyncType());
		putSyncData.setSyncType(syctype);
		putSyncData.setSyncStatus("nop");
		
		// The put result is returned unchanged so the caller can decide whether to abort its
		// transaction.
		return putMetaDataTrans(putSyncData, ctx);
	}

	public boolean putNewSyncInfo(String entityId, DmManagedObjectContext ctx)
	{
		// Marks the entity as newly created in the caller's context; see putSyncInfo for the
		// fields written.
		return putSyncInfo(entityId, DmEntitySyncType.New, ctx);
	}

	/**
	 * Undoes a delete mark. A row that no longer exists is recreated as New; otherwise the type
	 * saved before deletion is restored and Delete becomes the previous type. Example: a Synced
	 * row marked for deletion holds type Delete and prev Synced; after this it holds type Synced
	 * and prev Delete.
	 */
	public boolean revertFromDeleteSyncInfo(String entityId, DmManagedObjectContext ctx)
	{
		boolean result;
		// 同期情報を再設定
		DmLibraryIndexXMLSyncData syncData = getMetaData(entityId, ctx);
		if (syncData == null) {
			// 同期情報を newとして、ライブラリの作成処理
			result = putNewSyncInfo(entityId, ctx);
		} else {
			// 同期情報を、削除される前の状態に戻す
			DmLibraryIndexXMLSyncData putSyncData = syncData;
			putSyncData.setSyncType(putSyncData.getSyncTypePrev());
			putSyncData.setSyncTypePrev(DmEntitySyncType.Delete);
			putSyncData.setSyncUpdate(new Date(System.currentTimeMillis()));
			
			result = putMetaDataTrans(putSyncData, ctx);
		}
		return result;
	}

	// 同期情報を削除する
	public boolean removeDeleteSyncInfo(String entityId, DmManagedObjectContext ctx)
	{
		// Removes the whole row, not just the delete mark; the caller's context carries the
		// transaction.
		return deleteMetaDataTrans(entityId, ctx);
	}

	// 指定したライブラリの新規同期情報があるかを返す
	public boolean containsNewSyncInfo(String entityId)
	{
		// Uses the one-argument getMetaData, which takes no context; a missing row counts as
		// false.
		DmLibraryIndexXMLSyncData syncData = (DmLibraryIndexXMLSyncData)getMetaData(entityId);
		return ((syncData != null) && (syncData.getSyncType() == DmEntitySyncType.New));
	}

	/**
	 * Same check as containsNewSyncInfo, for type Update.
	 */
	public boolean containsUpdateSyncInfo(String entityId)
	{
		DmLibraryIndexXMLSyncData syncData = (DmLibraryIndexXMLSyncData)getMetaData(entityId);
		return ((syncData != null) && (syncData.getSyncType() == DmEntitySyncType.Update));
	}
	
	/**
	 * Same check for type Delete; such rows stay until one of the delete paths or a reset removes
	 * them.
	 */
	public boolean containsDeleteSyncInfo(String entityId)
	{
		DmLibraryIndexXMLSyncData syncData = (DmLibraryIndexXMLSyncData)getMetaData(entityId);
		return ((syncData != null) && (syncData.getSyncType() == DmEntitySyncType.Delete));
	}
	
	// 指定した同期タイプの entityId 配列を返す
	public ArrayList<String> getEntityIdListWithSyncType(DmEntitySyncType syncType){
			// Collects the entityId of every row with the given sync type, ordered by the entity's
			// sort key. The type is compared directly in the clause rather than through a
			// SelectArg, and a clause error returns null rather than an empty list, so callers
			// must handle both.
			synchronized(m_coreDataManager) {
				DmManagedObjectRequest request = createMyFetchRequest();
				DmPredicate predicate = getPredicate();
				Where<?, Integer> where = predicate.getPredicate();
				try {
					where.eq("syncType",  syncType);
				} catch (SQLException e) {
					CmLog.error("Unable to create where Clause");
					return null;
				}
				String sortFunc = DmLibraryIndexXMLSyncData.sortKeyItemOfString();
				DmSortDescriptor sortDesc = new DmSortDescriptor(sortFunc, true);
				ArrayList<DmSortDescriptor> sortDescArray = new ArrayList<DmSortDescriptor>();
				sortDescArray.add(sortDesc);
				
				DmManagedObjectContext commonContext = m_coreDataManager.managedObjectContext();
				ArrayList<DmManagedObjectBase> fetchResults = m_coreDataManager.executeFetchRequest(request, commonContext, predicate, sortDescArray, 0, 0);
				
				ArrayList<String> results = new ArrayList<String>();
				for(DmManagedObjectBase data : fetchResults) {
					results.add(data.getEntityId());
				}
				return results;
			}
	}
	
	
	//-------------------------------------------------------------------------
	// データ取得
	//-------------------------------------------------------------------------
	// クライアント側のID（entityId）でデータ取得
	public DmLibraryIndexXMLSyncData getMetaDataWithClientId(String clientId){
			// Same lookup as getMetaDataWithServerResourceId, but matched on entityId and read
			// through the shared managedObjectContext rather than a caller's context.
			synchronized(m_coreDataManager) {
				DmManagedObjectRequest request = createMyFetchRequest();
				DmPredicate predicate = getPredicate();
				Where<?, Integer> where = predicate.getPredicate();
				HashMap<SelectArg, String> bindings = predicate.getBindings();
				SelectArg idArg = new SelectArg();
				bindings.put(idArg, clientId);
				try {
					where.eq("entityId",  idArg);
				} catch (SQLException e) {
					CmLog.error("Unable to create where Clause");
					return null;
				}
				String sortFunc = DmLibraryIndexXMLSyncData.sortKeyItemOfString();
				DmSortDescriptor sortDesc = new DmSortDescriptor(sortFunc, true);
				ArrayList<DmSortDescriptor> sortDescArray = new ArrayList<DmSortDescriptor>();
				sortDescArray.add(sortDesc);
				ArrayList<DmManagedObjectBase> results = m_coreDataManager.executeFetchRequest(request, m_coreDataManager.managedObjectContext(), predicate, sortDescArray, 0, 1);
				DmLibraryIndexXMLSyncData data;
				if(results != null && results.size() > 0) {
					data = (DmLibraryIndexXMLSyncData)results.get(0);
				} else {
					data = null;
				}
				return data;
			}
	}
	
	// クライアント側のID（entityId）でデータ取得
	public DmLibraryIndexXMLSyncData getMetaDataWithClientId(String clientId, DmManagedObjectContext ctx){
			// Overload that runs the same entityId lookup on the supplied context, so a caller can
			// read through the context it is already using, such as an update context inside a
			// transaction.
			synchronized(m_coreDataManager) {
				DmManagedObjectRequest request = createMyFetchRequest();
				DmPredicate predicate = getPredicate();
				Where<?, Integer> where = predicate.getPredicate();
				HashMap<SelectArg, String> bindings = predicate.getBindings();
				SelectArg idArg = new SelectArg();
				bindings.put(idArg, clientId);
				try {
					where.eq("entityId",  idArg);
				} catch (SQLException e) {
					CmLog.error("Unable to create where Clause");
					return null;
				}
				String sortFunc = DmLibraryIndexXMLSyncData.sortKeyItemOfString();
				DmSortDescriptor sortDesc = new DmSortDescriptor(sortFunc, true);
				ArrayList<DmSortDescriptor> sortDescArray = new ArrayList<DmSortDescriptor>();
				sortDescArray.add(sortDesc);
				ArrayList<DmManagedObjectBase> results = m_coreDataManager.executeFetchRequest(request, ctx, predicate, sortDescArray, 0, 1);
				DmLibraryIndexXMLSyncData data;
				if(results != null && results.size() > 0) {
					data = (DmLibraryIndexXMLSyncData)results.get(0);
				} else {
					data = null;
				}
				return data;
			}
	}


	// 全同期情報の entityId 配列を返す。where句は不要
	public ArrayList<String> getAllSyncTypeEntityIdListWithLibraryType(){
			// Lists the entityIds of all rows regardless of type; no condition is added to the
			// predicate, and the order follows the same sort key as the other list queries.
			synchronized(m_coreDataManager) {
				DmManagedObjectRequest request = createMyFetchRequest();
				DmPredicate predicate = getPredicate();
				String sortFunc = DmLibraryIndexXMLSyncData.sortKeyItemOfString();
				DmSortDescriptor sortDesc = new DmSortDescriptor(sortFunc, true);
				ArrayList<DmSortDescriptor> sortDescArray = new ArrayList<DmSortDescriptor>();
				sortDescArray.add(sortDesc);
				
				DmManagedObjectContext commonContext = m_coreDataManager.managedObjectContext();
				ArrayList<DmManagedObjectBase> fetchResults = m_coreDataManager.executeFetchRequest(request, commonContext, predicate, sortDescArray, 0, 0);
				
				ArrayList<String> results = new ArrayList<String>();
				for(DmManagedObjectBase data : fetchResults) {
					results.add(data.getEntityId());
				}
				return results;
			}
	}
	
	//-------------------------------------------------------------------------
	// データ更新
	//-------------------------------------------------------------------------
	/**
	 * ライブラリ指定で、サーバ同期情報に一括登録
	 */
public boolean putIndexXMLSyncDataForUpdate(final String entityId){
	// Wraps putContentsSyncDataForUpdate in its own update context and transaction, and turns any
	// false result or exception into false.
	final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate();
	final DmManagedObjectRequest request = createMyFetchRequest();
	boolean succeeded;
	try {
	  executeInTransaction(ctx, request, new Callable<Void>() {
	    @Override
	    public Void call() throws Exception {
		    if (!putContentsSyncDataForUpdate(entityId, ctx))
			    throw new Exception();
		  	return null;
	    }
	  });
		// Reached only when the callable returned normally.
		succeeded = true;
	} catch(Exception e) {
		CmLog.error("Unable to put index XML sync data for update");
		succeeded = false;
	}
	return succeeded;
}
	
	/**
	 * Context-aware lookup used by every write path here. A null id returns null without querying,
	 * no sort is applied, and only the first matching row is used; a null or empty result also
	 * gives null.
	 */
	@Override
	public DmLibraryIndexXMLSyncData getMetaData(String entityId, DmManagedObjectContext ctx)
	{
		synchronized(m_coreDataManager) {
			DmLibraryIndexXMLSyncData data;
			if(entityId == null) {
				data = null;
			} else {
				DmManagedObjectRequest request = createMyFetchRequest();
				DmPredicate predicate = getPredicate();
				Where<?, Integer> where = predicate.getPredicate();
				HashMap<SelectArg, String> bindings = predicate.getBindings();
				SelectArg idArg = new SelectArg();
				bindings.put(idArg, entityId);
				try {
					where.eq("entityId",  idArg);
				} catch (SQLException e) {
					CmLog.error("Unable to create where Clause");
					return null;
				}
				ArrayList<DmManagedObjectBase> result = m_coreDataManager.executeFetchRequest(request, ctx, predicate, null, 0, 1);
	
				if(result != null && (1 <= result.size())) {
					data = (DmLibraryIndexXMLSyncData)result.get(0);
				} else {
					data = null;
				}
			}
			return data;
		}
	}
	//-------------------------------------------------------------------------
	// コンテンツの同期更新情報を登録　同期済は SyncType_Update になる
	//-------------------------------------------------------------------------
	public boolean putContentsSyncDataForUpdate(String entityId, DmManagedObjectContext ctx){
			// Records a content change. A missing row is created as New; a Synced row becomes
			// Update with prev Synced; a row already New, Update or Delete keeps its type. Every
			// path refreshes syncUpdate and resets the status to nop. Example: a row with type
			// Synced and status end ends with type Update, prev Synced and status nop.
			DmLibraryIndexXMLSyncData meta = getMetaData(entityId, ctx);
			
			DmLibraryIndexXMLSyncData mmeta;
			if(meta != null) {
				mmeta = meta;
			} else {
				mmeta = (DmLibraryIndexXMLSyncData)newMutableDataObject();
				mmeta.setEntityId(entityId);
				mmeta.setSyncType(DmEntitySyncType.New);
			}
			// ライブラリ同期情報のタイプを変更
			if(mmeta.getSyncType() == DmEntitySyncType.Synced) {
				// 同期済なので、SyncTypePrevに SyncType_Synced を記録し、SyncType_Synced ⇒ SyncType_Update　に変更
				mmeta.setSyncTypePrev(DmEntitySyncType.Synced);
				mmeta.setSyncType(DmEntitySyncType.Update);
			}
			// 更新タイムスタンプを変更
			mmeta.setSyncUpdate(new Date(System.currentTimeMillis()));
			mmeta.setSyncStatus("nop");
			return putMetaDataTrans(mmeta, ctx);
	}
	//-------------------------------------------------------------------------
	// コンテンツの同期削除情報を登録　SyncType_Delete になる（New の場合は削除）
	//-------------------------------------------------------------------------
	public boolean putContentsSyncDataForDelete(final String entityId){
		// Transactional entry point for the two-argument overload below; any false result or
		// exception becomes false here.
		final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate();
		final DmManagedObjectRequest request = createMyFetchRequest();
		boolean succeeded;
		try {
		  executeInTransaction(ctx, request, new Callable<Void>() {
		    @Override
		    public Void call() throws Exception {
			    if (!putContentsSyncDataForDelete(entityId, ctx))
				    throw new Exception();
			  return null;
		    }
		  });
			succeeded = true;
		} catch(Exception e) {
			CmLog.error("Unable to put contents sync data for delete");
			succeeded = false;
		}
		return succeeded;
	}
	
	/*
	   DB情報を更新削除
	   returns true : metadata update or delete success / return false : metadata update or delete failed
	*/
	public boolean putContentsSyncDataForDelete(String entityId, DmManagedObjectContext ctx) {
			// Marks an entity for deletion. A row still New is removed outright; for any other
			// type the current value is saved into syncTypePrev and replaced with Delete, which
			// revertFromDeleteSyncInfo can undo. Example: type Update becomes type Delete with
			// prev Update. A missing row logs a warning and returns false.
			boolean result = false;
			// 既存データのチェック
			DmLibraryIndexXMLSyncData meta = getMetaData(entityId, ctx);
			if(meta != null) {
				DmLibraryIndexXMLSyncData mmeta = meta;
				if(mmeta.getSyncType() == DmEntitySyncType.New) {
					// 同期情報が DmEntitySyncStatus_New 追加の場合、DBに行ごと削除 
					result = deleteMetaDataTrans(entityId, ctx);
				} else {
					// 同期フラグを更新 DmEntitySyncStatus_Delete 削除すべきライブラリ
					mmeta.setSyncTypePrev(mmeta.getSyncType());			// 同期前のステータスを記録しておく
					mmeta.setSyncType(DmEntitySyncType.Delete);
					mmeta.setSyncUpdate(new Date(System.currentTimeMillis()));
					result = putMetaDataTrans(mmeta, ctx);
				}
			} else {
				CmLog.warn("library contents sync metadata id:%s, type:%s is not exists. delete skipped...", entityId, getType());
			}
			
			return result;
	}

	/**
	 * Flags every row whose type is New, Update or Delete with status target and leaves Synced
	 * rows untouched. The three equality tests are chained with or() into one condition; a single
	 * failed put throws, and the whole call returns false.
	 */
	public boolean initSyncStatus(){
		// New / Update / Delete のものを、ターゲット状態に変更
		final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate();
		final DmManagedObjectRequest request = createMyFetchRequest();
		boolean succeeded;
		try {
		  executeInTransaction(ctx, request, new Callable<Void>() {
		    @Override
		    public Void call() throws Exception {
				DmPredicate predicate = getPredicate();
				Where<?, Integer> where = predicate.getPredicate();
				try {
					where.eq("syncType", DmEntitySyncType.New);
					// SyncType.Delete状態のものも同期対象とする
					where.or();
					where.eq("syncType", DmEntitySyncType.Update);
					where.or();
					where.eq("syncType", DmEntitySyncType.Delete);
				} catch (SQLException e) {
					CmLog.error("Unable to create where Clause");
					throw new Exception();
				}
				ArrayList<DmManagedObjectBase> result = m_coreDataManager.executeFetchRequest(request, ctx, predicate, null, 0, 0);
				for(DmManagedObjectBase data : result ){
					DmLibraryIndexXMLSyncData syncData = (DmLibraryIndexXMLSyncData)data;
					DmLibraryIndexXMLSyncData updateData;
	
					updateData = syncData;
					updateData.setSyncStatus("target");
		
					if (!putMetaDataTrans(updateData, ctx))
						throw new Exception();
				}
			  return null;
		    }
		  });
			succeeded = true;
		} catch(Exception e) {
			CmLog.error("Unable to init sync status");
			succeeded = false;
		}
		return succeeded;
	}
	
	
	//-------------------------------------------------------------------------
	// トランザクションの実施
	//-------------------------------------------------------------------------
	@Override
	public boolean deleteMetaDataTrans(String entityId, DmManagedObjectContext ctx)
	{
		// Looks the row up in the given context, deletes it, then registers it with the context as
		// a transaction object. An exception from the delete is logged and returns false before
		// the row is registered; otherwise the result is true.
		boolean succeeded = true;
		DmManagedObjectBase metadata = getMetaData(entityId, ctx);
		
		try {
			DmManagedObjectRequest request = createMyFetchRequest();
			m_coreDataManager.deleteManagedObject(request, metadata, ctx);
		} catch(Exception exception) {
			//エラー
			CmLog.warn("delete meta data transaciton occurs error:%s", exception.getMessage());
			return false;
		}
		ctx.addTransactionObject(metadata);
		return succeeded;    
	}
	// 全ライブラリ同期情報リセット
	public boolean disconnectAndResetAllSyncInfo()
	{
		// Resets every row inside one transaction. Rows marked Delete are removed; every other row
		// with an entityId goes back to New with status nop, no server id or revision, and both
		// dates set to now. Rows with a null entityId are skipped. The fetch uses the request's
		// own predicate, not getPredicate.
		final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate();
		final DmManagedObjectRequest request = createMyFetchRequest();
		boolean succeeded;
		try {
		  executeInTransaction(ctx, request, new Callable<Void>() {
		    @Override
		    public Void call() throws Exception {
				DmPredicate predicate = request.predicate();
				ArrayList<DmManagedObjectBase> results = m_coreDataManager.executeFetchRequest(request, ctx, predicate, null, 0, 0);
				
				for(DmManagedObjectBase data:results){
					if(data.getEntityId() != null){
						DmLibraryIndexXMLSyncData resetData = (DmLibraryIndexXMLSyncData) data; // テーブルから取得したレコード
						if(resetData.getSyncType() == DmEntitySyncType.Delete) {
							// 同期情報が Delete の場合は、削除する
							deleteMetaDataTrans(resetData.getEntityId(), ctx);
							// A removed row needs no field reset, so the loop moves on.
							continue;
						}
	
						resetData.setSyncStatus("nop");				// 同期ステータスの初期化
						resetData.setSyncType(DmEntitySyncType.New);						// 同期状態の初期化
						resetData.setServerId(null);									// サーバリソースIDの利用停止
						resetData.setLastSyncedRevision(null);							// リビジョン情報の初期化
						resetData.setServerUpdate(DmUtils.dateFromNumber(DmUtils.nowDateAsNumber()));	// サーバ側の更新日を初期化
						resetData.setSyncUpdate(DmUtils.dateFromNumber(DmUtils.nowDateAsNumber()));	// クライアント側の更新日を初期化
						
						putMetaDataTrans(resetData, ctx);
					}
				}
				// Called once, after every row has been deleted or rewritten in the same
				// transaction.
				ctx.reset(request);
			  return null;
		    }
		  });
			succeeded = true;
		} catch(Exception e) {
			CmLog.error("Unable to disconnect and reset all sync info");
			succeeded = false;
		}
		return succeeded;
	}
}
