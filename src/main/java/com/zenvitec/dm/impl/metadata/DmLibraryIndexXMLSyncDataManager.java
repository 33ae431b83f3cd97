/*
 * Routes library index-XML sync metadata calls to one of three per-type managers: document
 * template, item and sheet template. getInstance lazily builds one shared instance around the core
 * data manager and, in the same step, stores the three delegate singletons in static fields. Most
 * public methods pass their DmLibraryType to getSyncDataManager to pick a delegate, then forward
 * their other arguments to it unchanged and return its answer. removeDeleteSyncInfo,
 * initSyncStatus and disconnectAndResetAllSyncInfo instead call all three delegates in a fixed
 * order and combine the results with a short-circuit AND.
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
import com.zenvitec.dm.impl.metadata.entity.DmLibraryIndexXMLSyncData;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class DmLibraryIndexXMLSyncDataManager extends DmMetaDataManagerBase {
	/**
	 * Created lazily by getInstance under _lockObject and null until the first call; once set it
	 * is never replaced.
	 */
	private static DmLibraryIndexXMLSyncDataManager _instance = null;
	/**
	 * A private monitor guarding singleton creation, so code outside this class cannot lock on it
	 * and contend with getInstance.
	 */
	private static final Object _lockObject = new Object();
	/**
	 * The three delegate fields are static and are assigned only inside getInstance's creation
	 * block, so they are already set on any instance a caller can hold.
	 */
	private static DmLibraryDocumentTemplateIndexXMLSyncDataManager _documentTemplateIndexXMLSyncDataManager;
	private static DmLibraryItemIndexXMLSyncDataManager _itemIndexXMLSyncDataManager;
	private static DmLibrarySheetTemplateIndexXMLSyncDataManager _sheetTemplateIndexXMLSyncDataManager;

	public static DmLibraryIndexXMLSyncDataManager getInstance() {
		// Holding the lock over the whole check-and-create keeps two threads from building two
		// instances. A second caller waits here until the first has also wired all three
		// delegates, so it never sees them half set.
		synchronized (_lockObject) {
			if (_instance == null) {
				// The shared core data manager becomes m_coreDataManager, which the two-argument
				// getMetaData uses to obtain its default context.
				DmCoreDataManager coreDataManager = DmCoreDataManager
						.sharedManager();
				_instance = new DmLibraryIndexXMLSyncDataManager(
						coreDataManager);

				// Each delegate comes from its own getInstance, so every caller of this class
				// shares the same three manager objects.
				_documentTemplateIndexXMLSyncDataManager = DmLibraryDocumentTemplateIndexXMLSyncDataManager
						.getInstance();
				_itemIndexXMLSyncDataManager = DmLibraryItemIndexXMLSyncDataManager
						.getInstance();
				_sheetTemplateIndexXMLSyncDataManager = DmLibrarySheetTemplateIndexXMLSyncDataManager
						.getInstance();
			}
		}
		return _instance;
	}

	/**
	 * Private, so instances come only from getInstance, and that is what guarantees the static
	 * delegates are wired before any instance method runs.
	 */
	private DmLibraryIndexXMLSyncDataManager(DmCoreDataManager coreDataManager) {
		m_coreDataManager = coreDataManager;
	}

	/**
	 * 指定したLibraryTypeに応じた各SyncManagerを取得する
	 *
	 * @param libraryType
	 * @return
	 */
	private DmLibraryIndexXMLSyncDataManagerAbstract getSyncDataManager(
			DmLibraryType libraryType) {
		DmLibraryIndexXMLSyncDataManagerAbstract result = null;
		// Switching on a null libraryType throws NullPointerException in Java before any case is
		// reached, so null never gets to the logging default branch.
		switch (libraryType) {
		case LibraryTypeNoteStyle:
			result = _documentTemplateIndexXMLSyncDataManager;
			break;
		case LibraryTypeItem:
			result = _itemIndexXMLSyncDataManager;
			break;
		case LibraryTypeSheetTemplate:
			result = _sheetTemplateIndexXMLSyncDataManager;
			break;

		// Any other DmLibraryType constant lands here. The error is logged with the type's value
		// and null is returned instead of a delegate.
		default:
			CmLog.error("No applicable SyncDataManager for type %s",
					libraryType);
			result = null;
			break;
		}
		return result;
	}

	/**
	 * 常にnullを返す。
	 *
	 * @param key
	 * @param value
	 * @return null
	 */
	public ArrayList<String> getEntityIdListWithProperty(String key,
			Object value) {
		return null;
	}

	/**
	 * 指定のEntityIdのエンティティを、SyncType by Type SyncUpdateFinished状態にする。
	 *
	 * new/update時用
	 */
	public void setEndNewSyncInfo(String entityId, DmLibraryType type) {
		// No context is passed to the delegate here, unlike the put and remove methods. Which
		// context the delegate uses is up to it.
		DmLibraryIndexXMLSyncDataManagerAbstract syncDataManager = getSyncDataManager(type);
		syncDataManager.setEndNewSyncInfo(entityId);
	}

	/**
	 * 指定のEntityIdのエンティティを、SyncType by Type SyncUpdateFinished状態にする。
	 *
	 * new/update時用
	 */
	public void setEndToUpdateSyncInfo(String entityId, DmLibraryType type) {
		DmLibraryIndexXMLSyncDataManagerAbstract syncDataManager = getSyncDataManager(type);
		syncDataManager.setEndToUpdateSyncInfo(entityId);
	}

	/**
	 * 指定のEntityIdのエンティティを、SyncType by Type Delete状態にする。
	 *
	 * Delete時用
	 */
	public void setEndToDeleteSyncInfo(String entityId, DmLibraryType type) {
		DmLibraryIndexXMLSyncDataManagerAbstract syncDataManager = getSyncDataManager(type);
		syncDataManager.setEndToDeleteSyncInfo(entityId);
	}

	/**
	 * 指定のEntityIdで、SyncType by Type指定のMetaDataを、putする。
	 *
	 * @param type
	 * LibraryType
	 * @param syctype
	 * EntitySyncType
	 * @param entityId
	 * 一意キーとして付与するEntityId
	 * @param managedObjectContext
	 * MOC
	 * @return 各SyncManagerのputSyncInfoの結果
	 */
	private boolean putSyncInfo(String entityId, DmLibraryType type,
			DmEntitySyncType syctype, DmManagedObjectContext managedObjectContext) {
		boolean result = false;

		DmLibraryIndexXMLSyncDataManagerAbstract syncDataManager = getSyncDataManager(type);
		// This is the single shared path for putNewSyncInfo, putUpdateSyncInfo and
		// putDeleteSyncInfo, which differ only in the DmEntitySyncType they pass: New, Update or
		// Delete. The entity id and context reach the delegate unchanged.
		result = syncDataManager.putSyncInfo(entityId, syctype,
				managedObjectContext);

		return result;
	}

	/**
	 * metaDataに新規追加し、SyncTypeInsertdに設定する。
	 *
	 * @param type
	 * @param entityId
	 * @return
	 */
	public boolean putNewSyncInfo(String entityId, DmLibraryType type,
			DmManagedObjectContext managedObjectContext) {
		return putSyncInfo(entityId, type, DmEntitySyncType.New,
				managedObjectContext);
	}

	/**
	 * metaDataに新規追加し、SyncTypeUpdatedに設定する。
	 *
	 * @param type
	 * @param entityId
	 * @return
	 */
	public boolean putUpdateSyncInfo(String entityId, DmLibraryType type,
			DmManagedObjectContext managedObjectContext) {
		return putSyncInfo(entityId, type, DmEntitySyncType.Update,
				managedObjectContext);
	}

	/**
	 * metaDataに新規追加し、SyncTypeDeleteに設定する。
	 *
	 * @param libraryType
	 * @param entityId
	 * @return
	 */
	public boolean putDeleteSyncInfo(String entityId,
			DmLibraryType libraryType,
			DmManagedObjectContext managedObjectContext) {
		return putSyncInfo(entityId, libraryType, DmEntitySyncType.Delete,
				managedObjectContext);
	}

	/**
	 * metaDataを削除済みから未同期にする
	 *
	 * @param entityId
	 *            対象のエンティティID
	 * @param libraryType
	 *            対象のタイプ
	 * @return 正常に更新できた場合はtrue、異常なら false
	 */
	public boolean revertFromDeleteSyncInfo(String entityId,
			DmLibraryType libraryType,
			DmManagedObjectContext managedObjectContext) {
		DmLibraryIndexXMLSyncDataManagerAbstract syncDataManager = getSyncDataManager(libraryType);
		// Only the delegate for libraryType is asked to revert, so the same entity id recorded
		// under another library type is left alone.
		return syncDataManager.revertFromDeleteSyncInfo(entityId,
				managedObjectContext);
	}

	/**
	 * new用のmetaDataフラグを削除する。
	 *
	 * @param type
	 * @param entityId
	 * @return 削除済みの場合true、失敗含み未削除の場合はfalse
	 */
	public boolean removeNewSyncInfo(String entityId, DmLibraryType type,
			DmManagedObjectContext managedObjectContext) {
		// This method and removeUpdateSyncInfo both call deleteMetaDataTrans with the same
		// arguments. Either way, the entity's metadata record is deleted through the type's
		// manager, whichever flag the method name refers to.
		return deleteMetaDataTrans(entityId, type, managedObjectContext);
	}

	/**
	 * update用のmetaDataフラグを削除する。
	 *
	 * @param type
	 * @param entityId
	 * @return 削除済みの場合true、失敗含み未削除の場合はfalse
	 */
	public boolean removeUpdateSyncInfo(String entityId, DmLibraryType type,
			DmManagedObjectContext managedObjectContext) {
		return deleteMetaDataTrans(entityId, type, managedObjectContext);
	}

	/**
	 * delete用のmetaDataフラグを削除する。
	 *
	 * @param entityId
	 * @return 削除済みの場合true、失敗含み未削除の場合はfalse
	 */
	public boolean removeDeleteSyncInfo(String entityId,
			DmManagedObjectContext managedObjectContext) {
		// No library type is given, so all three managers are asked in the order document
		// template, item, sheet template. The && stops at the first false. For example, if the
		// item manager returns false, the sheet template manager is never called and the result is
		// false. The result is true only when all three return true.
		return (_documentTemplateIndexXMLSyncDataManager
				.removeDeleteSyncInfo(entityId, managedObjectContext)
				&& _itemIndexXMLSyncDataManager.removeDeleteSyncInfo(entityId,
						managedObjectContext) && _sheetTemplateIndexXMLSyncDataManager
					.removeDeleteSyncInfo(entityId,
							managedObjectContext));
	}

	/**
	 * metaDataがnewType定義での存在の有無を確認する。
	 *
	 * @param type
	 * @param entityId
	 * @return
	 */
	public boolean containsNewSyncInfo(String entityId, DmLibraryType type) {
		boolean result = false;

		DmLibraryIndexXMLSyncDataManagerAbstract syncDataManager = getSyncDataManager(type);
		// This check takes no context, unlike the put and remove methods. The answer is the
		// delegate's, returned as is.
		result = syncDataManager.containsNewSyncInfo(entityId);

		return result;
	}

	/**
	 * metaDataがupdateType定義での存在の有無を確認する。
	 *
	 * @param type
	 * @param entityId
	 * @return
	 */
	public boolean containsUpdateSyncInfo(String entityId, DmLibraryType type) {
		boolean result = false;

		DmLibraryIndexXMLSyncDataManagerAbstract syncDataManager = getSyncDataManager(type);
		result = syncDataManager.containsUpdateSyncInfo(entityId);

		return result;
	}

	/**
	 * metaDataがdeleteType定義での存在の有無を確認する。
	 *
	 * @param type
	 * @param entityId
	 * @return
	 */
	public boolean containsDeleteSyncInfo(String entityId, DmLibraryType type) {
		boolean result = false;

		DmLibraryIndexXMLSyncDataManagerAbstract syncDataManager = getSyncDataManager(type);
		result = syncDataManager.containsDeleteSyncInfo(entityId);

		return result;
	}

	/**
	 * 指定のSyncTypeのLibraryType指定のentityIdリストを取得。
	 *
	 * @param type
	 * @param syncType
	 * @return
	 */
	public ArrayList<String> getEntityIdListWithSyncType(
			DmEntitySyncType syncType, DmLibraryType type) {
		ArrayList<String> entityIdList = null;

		DmLibraryIndexXMLSyncDataManagerAbstract syncDataManager = getSyncDataManager(type);
		// The delegate's list is returned as is, with no copy or wrapping here. A null or empty
		// list from the delegate therefore comes straight back to the caller.
		entityIdList = syncDataManager.getEntityIdListWithSyncType(syncType);

		return entityIdList;
	}

	/**
	 * metaDataをclientIdから取得する。
	 *
	 * @param libraryType
	 *            対象のタイプ
	 * @param clientId
	 *            クライアントID
	 * @return
	 */
	public DmLibraryIndexXMLSyncData getMetaDataWithClientId(String clientId,
			DmLibraryType libraryType) {
		DmLibraryIndexXMLSyncData data = null;

		DmLibraryIndexXMLSyncDataManagerAbstract syncDataManager = getSyncDataManager(libraryType);
		// This two-argument overload leaves the choice of context to the delegate. The
		// three-argument overload below passes the caller's context through instead.
		data = syncDataManager.getMetaDataWithClientId(clientId);

		return data;
	}

	/**
	 * Same delegate lookup as the two-argument overload, but the caller's context is handed to the
	 * delegate unchanged.
	 */
	public DmLibraryIndexXMLSyncData getMetaDataWithClientId(String clientId,
			DmLibraryType libraryType, DmManagedObjectContext context) {
		DmLibraryIndexXMLSyncData data = null;

		DmLibraryIndexXMLSyncDataManagerAbstract syncDataManager = getSyncDataManager(libraryType);
		data = syncDataManager.getMetaDataWithClientId(clientId, context);

		return data;
	}

	public DmLibraryIndexXMLSyncData getMetaDataWithServerResourceId(
			String serverResourceId, DmLibraryType type) {
		DmLibraryIndexXMLSyncData model = null;

		DmLibraryIndexXMLSyncDataManagerAbstract syncDataManager = getSyncDataManager(type);
		// Looks up by server resource id rather than client id. Only the delegate for the given
		// type is searched, so an id stored under another library type is not found here.
		model = syncDataManager.getMetaDataWithServerResourceId(serverResourceId);

		return model;
	}

	public ArrayList<String> getMetaDataWithSyncType(DmEntitySyncType syncType,
			DmLibraryType libraryType) {
		return null;
	}

	/**
	 * SyncTypeの状態に関わらず、指定LibraryTypeのentityIdのリストを取得する。
	 *
	 * @return 該当のentityIdをArrayListのStringで取得する。
	 */
	public ArrayList<String> getAllSyncTypeEntityIdListWithLibraryType(
			DmLibraryType type) {
		ArrayList<String> result = null;

		DmLibraryIndexXMLSyncDataManagerAbstract syncDataManager = getSyncDataManager(type);
		// No type filter is passed on. The type only selects which delegate is asked, and that
		// delegate's answer is returned unchanged.
		result = syncDataManager.getAllSyncTypeEntityIdListWithLibraryType();

		return result;
	}

	/**
	 * XMLのみをDirty に変更する
	 *
	 * @return 正常に更新できたならtrue.異常ならfalse
	 */
	public boolean putIndexXMLSyncDataForUpdate(String rid,
			DmLibraryType libraryType) {
		DmLibraryIndexXMLSyncDataManagerAbstract syncDataManager = getSyncDataManager(libraryType);
		// Only rid goes to the delegate, with no context, unlike putContentsSyncDataForUpdate,
		// which takes one.
		return syncDataManager.putIndexXMLSyncDataForUpdate(rid);
	}

	/*
	 * SyncData の関連のメソッド
	 */

	/**
	 * ridのメタデータを 取得する(トランザクション使用しない)
	 *
	 * @param rid
	 *            リソースID
	 * @param libraryType
	 *            リソースタイプ
	 * @return SyncData
	 */
	public DmLibraryIndexXMLSyncData getMetaData(String rid,
			DmLibraryType libraryType) {
		// Convenience overload: it takes the context from the core data manager stored by the
		// constructor and defers to the three-argument getMetaData.
		return this.getMetaData(rid, libraryType, m_coreDataManager
				.managedObjectContext());
	}

	/**
	 * ridのメタデータを取得する MOCは個別に指定
	 *
	 * @param rid
	 *            リソースID
	 * @param libraryType
	 *            リソースタイプ
	 * @return SyncData
	 */
	public DmLibraryIndexXMLSyncData getMetaData(String rid,
			DmLibraryType libraryType, DmManagedObjectContext context) {
		DmLibraryIndexXMLSyncDataManagerAbstract syncDataManager = getSyncDataManager(libraryType);
		return syncDataManager.getMetaData(rid, context);
	}

	/**
	 * ファイル内容がdirtyであることを記録する。変更前のファイルサイズとタイムスタンプを保存する
	 *
	 * 既にDirtyである場合ファイルサイズのチェックは行わず情報を壊さない。
	 *
	 * @param rid
	 *            リソースID
	 * @param libraryType
	 *            リソースタイプ
	 * @return SUCCESS:true, FAIL:false
	 */
	public boolean putContentsSyncDataForUpdate(String rid,
			DmLibraryType libraryType, DmManagedObjectContext context) {
		DmLibraryIndexXMLSyncDataManagerAbstract syncDataManager = getSyncDataManager(libraryType);
		// Forwards rid and context. Keeping an already dirty record intact, as the method comment
		// describes, is left to the delegate.
		return syncDataManager.putContentsSyncDataForUpdate(rid, context);
	}

	/**
	 * ファイル内容が削除されたことを記録する。
	 *
	 * @param rid
	 *            リソースID
	 * @param libraryType
	 *            リソースタイプ
	 * @return SUCCESS:true, FAIL:false
	 */
	public boolean putContentsSyncDataForDelete(String rid,
			DmLibraryType libraryType) {
		DmLibraryIndexXMLSyncDataManagerAbstract syncDataManager = getSyncDataManager(libraryType);
		// Of the two putContentsSyncDataForDelete overloads, this one passes no context and the
		// other passes the caller's context through. Both pick the delegate the same way.
		return syncDataManager.putContentsSyncDataForDelete(rid);
	}

	/**
	 * ファイル内容が削除されたことを記録する。
	 *
	 * @param rid
	 *            リソースID
	 * @param libraryType
	 *            リソースタイプ
	 * @return SUCCESS:true, FAIL:false
	 */
	public boolean putContentsSyncDataForDelete(String rid,
			DmLibraryType libraryType, DmManagedObjectContext context) {
		DmLibraryIndexXMLSyncDataManagerAbstract syncDataManager = getSyncDataManager(libraryType);
		return syncDataManager.putContentsSyncDataForDelete(rid, context);
	}

	/**
	 * 同期ステータスを初期化する。
	 *
	 * TODO: エラー時Fallbackを未実装
	 *
	 * @return SUCCESS:true, FAIL:false
	 */
	public boolean initSyncStatus() {
		// Runs in the fixed order document template, item, sheet template and stops at the first
		// false. If the document template manager returns false, neither of the other two managers
		// is called and the result is false.
		return (_documentTemplateIndexXMLSyncDataManager.initSyncStatus()
				&& _itemIndexXMLSyncDataManager.initSyncStatus() && _sheetTemplateIndexXMLSyncDataManager
				.initSyncStatus());
	}

	@Override
	protected DmPredicate getPredicate() {
		return null;
	}

	/**
	 * 指定のEntityIdのメタデータを削除する。
	 *
	 * @param type
	 * @param entityId
	 * @return
	 */
	public boolean deleteMetaDataTrans(String entityId, DmLibraryType type,
			DmManagedObjectContext managedObjectContext) {
		DmLibraryIndexXMLSyncDataManagerAbstract syncDataManager = getSyncDataManager(type);
		// This is also the implementation behind removeNewSyncInfo and removeUpdateSyncInfo, so
		// those methods return the same value this delegate call returns.
		return syncDataManager.deleteMetaDataTrans(entityId,
				managedObjectContext);

	}

	/**
	 * <br/>
	 * 全てのSyncInfoを切断し、全て接続していない状態に戻す trans
	 *
	 * @return
	 */
	public boolean disconnectAndResetAllSyncInfo() {
		// Uses the same short-circuit order as initSyncStatus. A false from the document template
		// manager means the item and sheet template managers are never called, and true means all
		// three returned true.
		return _documentTemplateIndexXMLSyncDataManager
				.disconnectAndResetAllSyncInfo()
				&& _itemIndexXMLSyncDataManager
						.disconnectAndResetAllSyncInfo()
				&& _sheetTemplateIndexXMLSyncDataManager
						.disconnectAndResetAllSyncInfo();
	}

	/**
	 * 管理下のSqlAccessManagerを取得する。常にnullを返す。<br/>
	 */
	@Override
	public DmSqlDriver sqlAccessManager() {
		return null;
	}

	/**
	 * DmMetaDataManagerのcoredataにのみアクセスするためにメタデータへのアクセスをトランザクションなしにする。
	 *
	 * @param managedObjectContext
	 *            管理オブジェクトコンテキスト
	 * @param libraryType
	 *            リソースタイプ
	 * @return SyncData
	 */
	public DmManagedObjectBase newManagedMetaData(
			DmManagedObjectContext managedObjectContext,
			DmLibraryType libraryType) {
		DmLibraryIndexXMLSyncDataManagerAbstract syncDataManager = getSyncDataManager(libraryType);
		// The new object is created by the delegate for libraryType. To store it, pass the same
		// libraryType to putMetaData or putMetaDataTrans so the same delegate receives it.
		return syncDataManager.newManagedMetaData(managedObjectContext);
	}

	/**
	 * DmMetaDataManagerのcoredataにのみアクセスするためにメタデータへのアクセスをトランザクションなしにする。
	 *
	 * @param libraryType
	 *            リソースタイプ
	 * @param syncData
	 *            保存するメタデータ
	 * @return SUCCESS:true, FAIL:false
	 */
	public boolean putMetaData(DmManagedObjectBase syncData,
			DmLibraryType libraryType) {
		DmLibraryIndexXMLSyncDataManagerAbstract syncDataManager = getSyncDataManager(libraryType);
		// Saves through the delegate chosen by libraryType with no context argument. That type
		// should be the one used when syncData was created by newManagedMetaData or
		// newMutableDataObject.
		return syncDataManager.putMetaData(syncData);
	}

	/**
	 * DmMetaDataManagerのcoredataにのみアクセスするためにメタデータへのアクセスをトランザクションなしにする。
	 *
	 * @param libraryType
	 *            リソースタイプ
	 * @param entityIdentifier
	 *            対象のridのID
	 * @return SUCCESS:true, FAIL:false
	 */
	public boolean deleteMetaData(String entityIdentifier,
			DmLibraryType libraryType) {
		DmLibraryIndexXMLSyncDataManagerAbstract syncDataManager = getSyncDataManager(libraryType);
		// Deletes through the type's delegate with no context argument. deleteMetaDataTrans is the
		// variant that takes the caller's context.
		return syncDataManager.deleteMetaData(entityIdentifier);
	}

	/**
	 * 対象のオブジェクトモデルのフェッチリクエストを生成、返却する
	 *
	 * @return
	 */
	public DmManagedObjectRequest createMyFetchRequest(DmLibraryType libraryType) {
		DmLibraryIndexXMLSyncDataManagerAbstract syncDataManager = getSyncDataManager(libraryType);
		// The request comes from the delegate for libraryType. Pass it to executeInTransaction
		// with that same type so one delegate both builds and runs it.
		return syncDataManager.createMyFetchRequest();
	}

	/**
	 * メタデータエンティティを新規に1つ作成して、返却する。
	 *
	 * @return
	 */
	public DmManagedObjectBase newMutableDataObject(DmLibraryType libraryType) {
		DmLibraryIndexXMLSyncDataManagerAbstract syncDataManager = getSyncDataManager(libraryType);
		// The delegate for libraryType creates the object, so which entity it represents depends
		// on the type passed.
		return syncDataManager.newMutableDataObject();
	}

	/**
	 * 渡されたcallbleの処理をトランザクションして実行して、返却する。
	 *
	 * @return
	 */
	public <T> T executeInTransaction(DmManagedObjectContext context,
			DmManagedObjectRequest req, DmLibraryType libraryType,
			Callable<T> callable) throws Exception {
		DmLibraryIndexXMLSyncDataManagerAbstract syncDataManager = getSyncDataManager(libraryType);
		// libraryType alone picks the delegate that runs the callable with context and req. The
		// declared throws Exception lets whatever the delegate or callable throws reach the caller
		// unchanged.
		return syncDataManager
				.executeInTransaction(context, req, callable);
	}

	/**
	 * 指定のContextから、指定LibraryTypeの全メタデータを取得する。
	 *
	 * @return
	 */
	public ArrayList<DmManagedObjectBase> getMetaDataAllForContext(
			DmManagedObjectContext context, DmLibraryType libraryType) {
		DmLibraryIndexXMLSyncDataManagerAbstract syncDataManager = getSyncDataManager(libraryType);
		// Returns every metadata object the type's delegate finds for this context. The list is
		// neither filtered nor copied here.
		return syncDataManager.getMetaDataAllForContext(context);
	}

	/**
	 * syncDataModelに新規エンティティとして追加保存する. MetaDataManagerのcoredataにのみアクセス
	 * ただし、自動トランザクション開始する
	 *
	 * @param syncData
	 *            ブランクsyncDataData
	 * @return SUCCESS:true, FAIL:false
	 */
	public boolean putMetaDataTrans(DmManagedObjectBase syncData,
			DmManagedObjectContext ctx, DmLibraryType libraryType) {
		DmLibraryIndexXMLSyncDataManagerAbstract syncDataManager = getSyncDataManager(libraryType);
		// Unlike putMetaData, the caller's context is passed through, and the delegate for
		// libraryType performs the save.
		return syncDataManager.putMetaDataTrans(syncData, ctx);
	}
}
