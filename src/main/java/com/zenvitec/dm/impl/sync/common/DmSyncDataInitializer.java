/*
 * Rebuilds the sync records for the index files of three library types: items, sheet templates and
 * styles. Each rebuild opens an update context from its own metadata manager and runs a callback
 * in a transaction. For every listed index name whose index file exists, the callback finds or
 * creates the record keyed by that name and library type. It then resets the record to an
 * unsynced, new state stamped with the file's modification time. The public entry points return
 * false once any rebuild throws.
 */
package com.zenvitec.dm.impl.sync.common;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.DmEntitySyncType;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.metadata.DmManagedObjectRequest;
import com.zenvitec.dm.impl.contents.DmLibraryDocumentTemplateContentsManager;
import com.zenvitec.dm.impl.contents.DmLibraryItemContentsManager;
import com.zenvitec.dm.impl.contents.DmLibrarySheetTemplateContentsManager;
import com.zenvitec.dm.impl.metadata.DmLibraryDocumentTemplateMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryIndexXMLSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryItemMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmLibrarySheetTemplateMetaDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryIndexXMLSyncData;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;

//
// Sync系クラスの初期化
//
public class DmSyncDataInitializer {

	//
	// トランザクションセーフに初期化可能な現在ありえるすべてのSyncMetaDataの再構築を一括して行う
	//
	public static boolean doInitializeAsync() {
		// Runs the combined rebuild directly on the calling thread; no other thread is started
		// here.
		return rebuildLibrarySyncMetaData();
	}

	//
	// 現在ありえるすべてのSyncMetaDataの再構築を一括して行う
	//
	public static boolean rebuildLibrarySyncMetaData() {
		// The && short-circuits, so the order is item, then sheet, then style; if the item rebuild
		// returns false, neither of the other two runs.
		return rebuildItemSyncMetaData() && rebuildSheetSyncMetaData() && rebuildStyleSyncMetaData();
	}

	//
	// ItemのSyncMetaData再構築を行う
	//
	private static boolean rebuildItemSyncMetaData() {
		// この初期化処理は原則、すべてのインデックスを初期化対象とする
		final String[] idxes = new String[] {"index_bookmark", "index_user", "index_system", "index_download",};
		// The library type goes into the lookup, the creation and the write, so each type keeps
		// its own record per index name: "index_user" under items and under sheet templates are
		// two separate records.
		final DmLibraryType libraryType = DmLibraryType.LibraryTypeItem;

		final DmLibraryItemMetaDataManager itemMetaMgr = DmLibraryItemMetaDataManager.getInstance();
		final DmLibraryItemContentsManager itemCtsMgr = DmLibraryItemContentsManager.getInstance();
		final DmLibraryIndexXMLSyncDataManager itemIdxSyncMgr = DmLibraryIndexXMLSyncDataManager.getInstance();

		// This single context is shared by the fetch, the lookups and the writes inside the
		// callback, so every change from this rebuild goes through one transaction.
		final DmManagedObjectContext transactionContext = itemMetaMgr.managedObjectContextForUpdate();
		DmManagedObjectRequest request = itemMetaMgr.createMyFetchRequest();
		
		// requestが例外起こさない限りはここはtrueになる
		boolean success = false;
		// Any exception, whether from opening the transaction or from inside call(), is logged and
		// turned into false.
		try {
			itemMetaMgr.executeInTransaction(transactionContext, request, new Callable<Void>() {
				// 各インデックスのSyncMetaDataを未同期の新規状態に初期化する
				@Override
				public Void call() throws Exception {
					// The fetched list is used only as a null check; its entries are never read.
					ArrayList<DmManagedObjectBase> itemMetaAll = itemMetaMgr
							.getMetaDataAllForContext(transactionContext);
					// A null list ends the callback normally, so no record is written but the
					// method still reports success.
					if (itemMetaAll == null) {
						return null;
					}

					// インデックス単位でループ
					for (String idxName : idxes) {
						// index.xmlがfile managerに登録できている場合のみに、metadataデータを生成する
						if (itemCtsMgr.existsContentsData(idxName, "index")) {
							// If the file vanished after the existence check, File.lastModified()
							// returns 0 and the record is stamped Date(0).
							File sf = itemCtsMgr.getContentsFile(idxName, "index");
							// Example: an index file last modified at 1500 ms gives syncUpdate
							// Date(1500).
							Date modified = new Date(sf.lastModified());

							// An existing record is reused, so running the rebuild twice updates
							// one record per index name and type instead of adding a second one.
							DmLibraryIndexXMLSyncData syncData = itemIdxSyncMgr
									.getMetaData(idxName, libraryType, transactionContext);
							DmLibraryIndexXMLSyncData mSyncData;
							// syncデータがまだない場合は新規作成
							if (syncData == null) {
								// Only the entity id is set on a new record; the reset below is
								// applied the same way to new and reused records.
								mSyncData = (DmLibraryIndexXMLSyncData) itemIdxSyncMgr
										.newMutableDataObject(libraryType);
								mSyncData.setEntityId(idxName);
							} else {
								mSyncData = syncData;
							}
							// The reset marks the record New with previous type Synced and status
							// "nop". It also clears the revision and server id and sets the server
							// update time to epoch zero, leaving no link to any server copy.
							mSyncData.setSyncUpdate(modified);
							mSyncData.setSyncType(DmEntitySyncType.New);
							mSyncData.setSyncTypePrev(DmEntitySyncType.Synced);
							mSyncData.setSyncStatus("nop");
							mSyncData.setLastSyncedRevision(null);
							mSyncData.setServerId(null);
							mSyncData.setServerUpdate(new Date(0));

							// The write uses the shared transaction context, so it is kept only if
							// executeInTransaction finishes without throwing.
							itemIdxSyncMgr.putMetaDataTrans(mSyncData, transactionContext, libraryType);
						}
					}

					return null;
				}
			});
			// Reached only when executeInTransaction returns without throwing.
			success = true;

		} catch (Exception e) {
			CmLog.error(e, "Failed to rebuildItemSyncMetaData()");
			return false;
		}
		// At this point success is always true, because every failure path has already returned
		// false.
		return success;
	}

	//
	// SheetTemplateのSyncMetaData再構築を行う
	//
	private static boolean rebuildSheetSyncMetaData() {
		// この初期化処理は原則、すべてのインデックスを初期化対象とする
		final String[] idxes = new String[] {"index_bookmark", "index_user", "index_system", "index_download",};
		// These are the same steps as the item rebuild, but the records are keyed under the
		// sheet-template library type.
		final DmLibraryType libraryType = DmLibraryType.LibraryTypeSheetTemplate;

		final DmLibrarySheetTemplateMetaDataManager sheetMetaMgr = DmLibrarySheetTemplateMetaDataManager.getInstance();
		// The sheet-template contents manager decides which of the four index files exist, and
		// therefore which records are written.
		final DmLibrarySheetTemplateContentsManager itemCtsMgr = DmLibrarySheetTemplateContentsManager.getInstance();
		final DmLibraryIndexXMLSyncDataManager itemIdxSyncMgr = DmLibraryIndexXMLSyncDataManager.getInstance();

		final DmManagedObjectContext transactionContext = sheetMetaMgr.managedObjectContextForUpdate();
		DmManagedObjectRequest request = sheetMetaMgr.createMyFetchRequest();
		
		// requestが例外起こさない限りはここはtrueになる
		boolean success = false;
		try {
			// The transaction comes from the sheet-template metadata manager; the callback body
			// matches the item rebuild step for step.
			sheetMetaMgr.executeInTransaction(transactionContext, request, new Callable<Void>() {
				// 各インデックスのSyncMetaDataを未同期の新規状態に初期化する
				@Override
				public Void call() throws Exception {
					ArrayList<DmManagedObjectBase> itemMetaAll = sheetMetaMgr
							.getMetaDataAllForContext(transactionContext);
					if (itemMetaAll == null) {
						return null;
					}

					// インデックス単位でループ
					for (String idxName : idxes) {
						// index.xmlがfile managerに登録できている場合のみに、metadataデータを生成する
						if (itemCtsMgr.existsContentsData(idxName, "index")) {
							File sf = itemCtsMgr.getContentsFile(idxName,
									"index");
							Date modified = new Date(sf.lastModified());

							DmLibraryIndexXMLSyncData syncData = itemIdxSyncMgr
									.getMetaData(idxName, libraryType, transactionContext);
							DmLibraryIndexXMLSyncData mSyncData;
							// syncデータがまだない場合は新規作成
							if (syncData == null) {
								mSyncData = (DmLibraryIndexXMLSyncData) itemIdxSyncMgr
										.newMutableDataObject(libraryType);
								mSyncData.setEntityId(idxName);
							} else {
								mSyncData = syncData;
							}
							mSyncData.setSyncUpdate(modified);
							mSyncData.setSyncType(DmEntitySyncType.New);
							mSyncData.setSyncTypePrev(DmEntitySyncType.Synced);
							mSyncData.setSyncStatus("nop");
							mSyncData.setLastSyncedRevision(null);
							mSyncData.setServerId(null);
							mSyncData.setServerUpdate(new Date(0));

							itemIdxSyncMgr.putMetaDataTrans(mSyncData, transactionContext, libraryType);
						}
					}

					return null;
				}
			});
			success = true;

		} catch (Exception e) {
			CmLog.error(e, "Failed to rebuildSheetSyncMetaData()");
			return false;
		}
		return success;
	}

	//
	// StyleのSyncMetaData再構築を行う
	//
	private static boolean rebuildStyleSyncMetaData() {
		// この初期化処理は原則、すべてのインデックスを初期化対象とする
		final String[] idxes = new String[] {"index_bookmark", "index_user", "index_system", "index_download",};
		// The styles are keyed under the note-style library type, while their files and
		// transaction come from the document-template managers below.
		final DmLibraryType libraryType = DmLibraryType.LibraryTypeNoteStyle;

		final DmLibraryDocumentTemplateMetaDataManager sheetMetaMgr = DmLibraryDocumentTemplateMetaDataManager
				.getInstance();
		final DmLibraryDocumentTemplateContentsManager itemCtsMgr = DmLibraryDocumentTemplateContentsManager
				.getInstance();
		final DmLibraryIndexXMLSyncDataManager itemIdxSyncMgr = DmLibraryIndexXMLSyncDataManager.getInstance();

		final DmManagedObjectContext transactionContext = sheetMetaMgr.managedObjectContextForUpdate();
		DmManagedObjectRequest request = sheetMetaMgr.createMyFetchRequest();
		
		// requestが例外起こさない限りはここはtrueになる
		boolean success = false;
		try {
			// The callback body matches the other two rebuilds; only the managers and the library
			// type differ.
			sheetMetaMgr.executeInTransaction(transactionContext, request, new Callable<Void>() {
				// 各インデックスのSyncMetaDataを未同期の新規状態に初期化する
				@Override
				public Void call() throws Exception {
					ArrayList<DmManagedObjectBase> itemMetaAll = sheetMetaMgr
							.getMetaDataAllForContext(transactionContext);
					if (itemMetaAll == null) {
						return null;
					}

					// インデックス単位でループ
					for (String idxName : idxes) {
						// index.xmlがfile managerに登録できている場合のみに、metadataデータを生成する
						if (itemCtsMgr.existsContentsData(idxName, "index")) {
							File sf = itemCtsMgr.getContentsFile(idxName,
									"index");
							Date modified = new Date(sf.lastModified());

							DmLibraryIndexXMLSyncData syncData = itemIdxSyncMgr
									.getMetaData(idxName, libraryType, transactionContext);
							DmLibraryIndexXMLSyncData mSyncData;
							// syncデータがまだない場合は新規作成
							if (syncData == null) {
								mSyncData = (DmLibraryIndexXMLSyncData) itemIdxSyncMgr
										.newMutableDataObject(libraryType);
								mSyncData.setEntityId(idxName);
							} else {
								mSyncData = syncData;
							}
							mSyncData.setSyncUpdate(modified);
							mSyncData.setSyncType(DmEntitySyncType.New);
							mSyncData.setSyncTypePrev(DmEntitySyncType.Synced);
							mSyncData.setSyncStatus("nop");
							mSyncData.setLastSyncedRevision(null);
							mSyncData.setServerId(null);
							mSyncData.setServerUpdate(new Date(0));

							itemIdxSyncMgr.putMetaDataTrans(mSyncData, transactionContext, libraryType);
						}
					}

					return null;
				}
			});
			success = true;

		} catch (Exception e) {
			CmLog.error(e, "Failed to rebuildStyleSyncMetaData()");
			return false;
		}
		return success;
	}

}
