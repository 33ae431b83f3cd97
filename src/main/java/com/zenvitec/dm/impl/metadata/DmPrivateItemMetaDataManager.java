/*
 * Serves as the single shared manager for private-item metadata entities: getInstance builds it
 * once around the shared core data manager, newMetaDataInner creates new entity objects, and
 * sqlAccessManager lazily builds a static SQL driver on the "metadata" database.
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
import com.zenvitec.dm.impl.metadata.entity.DmPrivateItemMetaData;

/**
 *個人ライブラリのメターデータ群を操作する・管理するマネージャです。
 * 	主に{@link DmPrivateItemMetaData}群の永続オブジェクトの取得、保存、削除を行います。
 *  
 */
public class DmPrivateItemMetaDataManager extends DmMetaDataManagerBase {

	/**
	 * インスタンス変数
	 */
	private static DmPrivateItemMetaDataManager _instance;
	/**
	 * シンクロナイズオブジェクト
	 */
	private static final Object _lockObject = new Object();

	/**
	 * コンストラクタ
	 * @param pCoreDataManager データマネージャーへの参照。
	 */
	private DmPrivateItemMetaDataManager(DmCoreDataManager pCoreDataManager) {
		m_coreDataManager = pCoreDataManager;
	}
	
	/**
	 * 個人ライブラリマネージャーのインスタンスを取得します。
	 * @return インスタンスオブジェクト
	 */
	public static DmPrivateItemMetaDataManager getInstance()
	{
		// The same static lock guards both singleton creation and driver creation, so the two
		// never run concurrently.
		synchronized (_lockObject)
		{
			if (_instance == null)
			{
				DmCoreDataManager coreDataManager = DmCoreDataManager.sharedManager();
				_instance = new DmPrivateItemMetaDataManager(coreDataManager);
			}
		}
		return _instance;
	}
	
	/**
	 * 新規の永続オブジェクトを生成する。
	 * @param	managedObjectContext	生成先となるコンテキスト
	 * @return	生成した永続オブジェクト
	 */
	@Override
	public DmManagedObjectBase newMetaDataInner(DmManagedObjectContext managedObjectContext) {
		return new DmPrivateItemMetaData();
	}
	
	/**
	 * Shared by all instances and null until sqlAccessManager first runs; getPredicate reads it,
	 * so sqlAccessManager must have been called before any predicate is requested.
	 */
	private static DmSqlDriver _sqlDriver = null;

	/**
	 * 条件式を取得する。
	 * @return	条件式
	 */
	@Override
	protected DmPredicate getPredicate() {
		return _sqlDriver.getPredicate();
	}

	/**
	 * 実装依存(抽象)
	 * @return SQLドライバ
	 */
	@Override
	public DmSqlDriver sqlAccessManager() {
		synchronized (_lockObject) {
			if (_sqlDriver == null) {
				// The pool is asked for the "metadata" helper only once, when the driver is first
				// built; later calls return the stored driver.
				m_databaseHelper = DmDatabaseHelperPool.getDatabaseHelper("metadata");	//フレームワークのDB(読み替え必須)
				_sqlDriver = new DmSqlAccessManager<DmPrivateItemMetaData>(
								m_databaseHelper, new DmPrivateItemMetaData[] {});
			}
		}
		return _sqlDriver;
	}
}
