package com.zenvitec.dm.impl.metadata;

import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.DmDatabaseHelperPool;
import com.zenvitec.dm.fw.metadata.DmCoreDataManager;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.metadata.DmPredicate;
import com.zenvitec.dm.fw.metadata.DmSqlAccessManager;
import com.zenvitec.dm.fw.metadata.DmSqlDriver;
import com.zenvitec.dm.impl.metadata.entity.DmLibrarySheetTemplateSyncData;

/**
 * 閲覧テンプレートライブラリの同期に関する永続オブジェクトの取得、保存、削除を行います。
 *  
 */

public class DmLibrarySheetTemplateSyncDataManager extends DmLibraryContentsSyncDataManagerAbstract {

	/**
	 * コンストラクタ
	 * @param pCoreDataManager	コアデータマネージャ
	 */
	private DmLibrarySheetTemplateSyncDataManager(DmCoreDataManager pCoreDataManager) {
		// The base class keeps the core data manager; the lock and the SQL driver used below come
		// from that base.
		super(pCoreDataManager);
	}
	protected static DmLibrarySheetTemplateSyncDataManager _instance;

	/**
	 * {@link #_instance インスタンス}を返す
	 * @return インスタンス
	 */
	public static DmLibrarySheetTemplateSyncDataManager getInstance() {
		// This lock comes from the base class, shared by every subclass that uses it, so their
		// singleton creation is serialized together.
		synchronized(_lockObject) {
			if(_instance == null) {
				DmCoreDataManager coreDataManager = DmCoreDataManager.sharedManager();
				_instance = new DmLibrarySheetTemplateSyncDataManager(coreDataManager);
			}
		}
		return _instance;
	}

	/**
	 * 実装依存(抽象)
	 */
	@Override
	protected DmLibraryType getType() {
		// The library type reported here is LibraryTypeSheetTemplate; the base class names it in the
		// log of a skipped delete.
		return DmLibraryType.LibraryTypeSheetTemplate;
	}
	
	/**
	 * 実装依存(抽象)
	 * @param managedObjectContext MO context
	 * @return MO
	 */
	@Override
	public DmManagedObjectBase newMetaDataInner(DmManagedObjectContext managedObjectContext) {
		return new DmLibrarySheetTemplateSyncData();
	}

	/**
	 * 実装依存(抽象)
	 * @return 条件式
	 */
	@Override
	protected DmPredicate getPredicate() {
		// Only valid after sqlAccessManager() has created the driver; before that this is a
		// NullPointerException.
		return _sqlDriver.getPredicate();
	}
	
	/**
	 * 実装依存(抽象)
	 * @return SQLドライバ
	 */
	@Override
	public DmSqlDriver sqlAccessManager() {
		// The driver is created once under the shared lock; whether _sqlDriver is shared between
		// subclasses depends on how the base declares it.
		synchronized (_lockObject) {
			if (_sqlDriver == null) {
				m_databaseHelper = DmDatabaseHelperPool.getDatabaseHelper("metadata");	//フレームワークのDB(読み替え必須)
				_sqlDriver = new DmSqlAccessManager<DmLibrarySheetTemplateSyncData>(
								m_databaseHelper, new DmLibrarySheetTemplateSyncData[] {});
			}
		}
		return _sqlDriver;
	}
}
