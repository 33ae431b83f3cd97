/*
 * Supplies the item-library flavor of the contents sync-data manager as a lazily created singleton
 * on the shared core data manager. It creates empty DmLibraryItemSyncData records for the
 * superclass, and it builds its SQL driver on the pooled "metadata" helper when sqlAccessManager
 * first runs. That call must happen before getPredicate, which reads the driver field directly.
 */
package com.zenvitec.dm.impl.metadata;

import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.DmDatabaseHelperPool;
import com.zenvitec.dm.fw.metadata.DmCoreDataManager;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.metadata.DmPredicate;
import com.zenvitec.dm.fw.metadata.DmSqlAccessManager;
import com.zenvitec.dm.fw.metadata.DmSqlDriver;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryItemSyncData;

public class DmLibraryItemSyncDataManager extends DmLibraryContentsSyncDataManagerAbstract
{
	/**
	 * Singleton 
	 */
	protected static DmLibraryItemSyncDataManager _instance;
	public static DmLibraryItemSyncDataManager getInstance() {
		// Checking and constructing under the inherited lock keeps concurrent first calls from
		// creating two instances.
		synchronized (_lockObject) {
			if (_instance == null){
				DmCoreDataManager coreDataManager = DmCoreDataManager.sharedManager();
				_instance = new DmLibraryItemSyncDataManager(coreDataManager);
			}
		}
		return _instance;
	}

	/**
	 * Constructor
	 * @param coreDataManager
	 */
	private DmLibraryItemSyncDataManager(DmCoreDataManager coreDataManager) {
		super(coreDataManager);
	}

	@Override
	protected DmLibraryType getType() {
		// Returns the same library type as the item index-XML manager.
		return DmLibraryType.LibraryTypeItem;
	}

	@Override
	public DmManagedObjectBase newMetaDataInner(DmManagedObjectContext managedObjectContext) {
		return new DmLibraryItemSyncData();
	}

	// @see DmLibraryContentsSyncDataManagerAbstract
	@Override
	protected DmPredicate getPredicate() {
		return _sqlDriver.getPredicate();
	}

	@Override
	public DmSqlDriver sqlAccessManager() {
		synchronized (_lockObject) {
			// Only the first call builds the driver; later calls return the stored one.
			if(_sqlDriver == null){
				m_databaseHelper = DmDatabaseHelperPool.getDatabaseHelper("metadata");
				_sqlDriver = new DmSqlAccessManager<DmLibraryItemSyncData>(m_databaseHelper, new DmLibraryItemSyncData[] { });
			}
		}
		return _sqlDriver;
	}

}
