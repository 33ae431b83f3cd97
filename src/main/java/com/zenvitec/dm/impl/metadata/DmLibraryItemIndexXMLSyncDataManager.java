/*
 * Supplies the item-library flavor of the index-XML sync-data manager as a lazily created
 * singleton built on the shared core data manager. It reports LibraryTypeItem to its superclass,
 * creates empty DmLibraryItemIndexXMLSyncData records on request, and opens its SQL driver on the
 * pooled "metadata" database helper the first time sqlAccessManager runs. getPredicate reads that
 * driver without creating it, so sqlAccessManager has to have been called first.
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
import com.zenvitec.dm.impl.metadata.entity.DmLibraryItemIndexXMLSyncData;

public class DmLibraryItemIndexXMLSyncDataManager extends DmLibraryIndexXMLSyncDataManagerAbstract
{
	/**
	 * Singleton 
	 */
	protected static DmLibraryItemIndexXMLSyncDataManager _instance;
	public static DmLibraryItemIndexXMLSyncDataManager getInstance() {
		// The null check and the construction share the inherited lock, so concurrent first calls
		// still build a single instance.
		synchronized (_lockObject) {
			if (_instance == null){
				DmCoreDataManager coreDataManager = DmCoreDataManager.sharedManager();
				_instance = new DmLibraryItemIndexXMLSyncDataManager(coreDataManager);
			}
		}
		return _instance;
	}

	/**
	 * Constructor
	 * @param coreDataManager
	 */
	private DmLibraryItemIndexXMLSyncDataManager(DmCoreDataManager coreDataManager) {
		super(coreDataManager);
	}

	@Override
	protected DmLibraryType getType() {
		return DmLibraryType.LibraryTypeItem;
	}

	@Override
	public DmManagedObjectBase newMetaDataInner(DmManagedObjectContext managedObjectContext) {
		return new DmLibraryItemIndexXMLSyncData();
	}

	// @see DmLibraryIndexXMLSyncDataManagerAbstract
	@Override
	protected DmPredicate getPredicate() {
		return _sqlDriver.getPredicate();
	}

	@Override
	public DmSqlDriver sqlAccessManager() {
		synchronized (_lockObject) {
			if(_sqlDriver == null){
				m_databaseHelper = DmDatabaseHelperPool.getDatabaseHelper("metadata");
				// The empty array passes the entity type to the access manager, and the driver
				// built here is what every later call returns.
				_sqlDriver = new DmSqlAccessManager<DmLibraryItemIndexXMLSyncData>(m_databaseHelper, new DmLibraryItemIndexXMLSyncData[] {});
			}
		}
		return _sqlDriver;
	}

}
