/*
 * Hands out one shared manager for document contents metadata, built on the first getInstance call
 * with the shared core data manager. It also hands out one shared SQL driver, built on the first
 * sqlAccessManager call over the "metadata" database helper. Both lazy steps take the same static
 * lock, so concurrent first calls build each object only once.
 */
package com.zenvitec.dm.impl.metadata;

import com.zenvitec.dm.fw.DmDatabaseHelperPool;
import com.zenvitec.dm.fw.metadata.DmCoreDataManager;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.metadata.DmMetaDataManagerBase;
import com.zenvitec.dm.fw.metadata.DmPredicate;
import com.zenvitec.dm.fw.metadata.DmSqlAccessManager;
import com.zenvitec.dm.fw.metadata.DmSqlDriver;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentContentsMetaData;

/**
 * ドキュメントコンテンツのメタデータを管理するクラス
 */
public class DmDocumentContentsMetaDataManager extends DmMetaDataManagerBase {
	
	/**
	 * 唯一のインスタンス
	 */
	private static DmDocumentContentsMetaDataManager _instance;

	/**
	 * 唯一のインスタンス生成時適用ロック用 シングルトンオブジェクト
	 */
	private static final Object _lockObject = new Object();

	/**
	 * 唯一のSQLアクセスマネージャ
	 */
	private static DmSqlDriver _sqlDriver = null;
	
	/**
	 * コンストラクタ 
	 * 
	 * シングルトンのため、外部からの呼び出しは禁止
	 * 
	 * @param manager コアデータマネージャ
	 */
	private DmDocumentContentsMetaDataManager(DmCoreDataManager manager){
		m_coreDataManager = manager;
	}
	
	/**
	 * 唯一のインスタンスを返す
	 * 
	 * @return インスタンスを返す
	 */
	public static DmDocumentContentsMetaDataManager getInstance(){
		synchronized(_lockObject) {
			if (_instance == null) {
				DmCoreDataManager manager = DmCoreDataManager.sharedManager();
				_instance = new DmDocumentContentsMetaDataManager(manager);
			}
		}
		return _instance;
	}

	@Override
	public DmManagedObjectBase newMetaDataInner(DmManagedObjectContext managedObjectContext){
		return new DmDocumentContentsMetaData();
	}

	@Override
	protected DmPredicate getPredicate() {
		// Reads the static driver with no lock and no lazy creation, so sqlAccessManager must have
		// run at least once before this, or the call throws NullPointerException.
		return _sqlDriver.getPredicate();
	}
	
	@Override
	public DmSqlDriver sqlAccessManager() {
		synchronized(_lockObject) {
			if (_sqlDriver == null) {
				// The helper is stored in the inherited field only on the call that creates the
				// driver.
				m_databaseHelper = DmDatabaseHelperPool.getDatabaseHelper("metadata");
				_sqlDriver = new DmSqlAccessManager<DmDocumentContentsMetaData>(m_databaseHelper, new DmDocumentContentsMetaData[0]);
			}
		}
		return _sqlDriver;
	}
}
