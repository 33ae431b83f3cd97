/*
 * Supplies the sheet-template flavor of the index-XML sync-data manager as a lazily created
 * singleton on the shared core data manager. It hands the superclass empty
 * DmLibrarySheetTemplateIndexXMLSyncData records and a SQL driver opened on the pooled "metadata"
 * helper. The driver exists only after sqlAccessManager has run, and getPredicate depends on that
 * because it reads the field without creating it.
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
import com.zenvitec.dm.impl.metadata.entity.DmLibrarySheetTemplateIndexXMLSyncData;

public class DmLibrarySheetTemplateIndexXMLSyncDataManager extends DmLibraryIndexXMLSyncDataManagerAbstract
{
	/**
	 * Singleton 
	 */
	protected static DmLibrarySheetTemplateIndexXMLSyncDataManager _instance;
	public static DmLibrarySheetTemplateIndexXMLSyncDataManager getInstance() {
		// Holding the inherited lock across the null check and the constructor means concurrent
		// first callers share one instance.
		synchronized (_lockObject) {
			if (_instance == null){
				DmCoreDataManager coreDataManager = DmCoreDataManager.sharedManager();
				_instance = new DmLibrarySheetTemplateIndexXMLSyncDataManager(coreDataManager);
			}
		}
		return _instance;
	}

	/**
	 * Constructor
	 * @param coreDataManager
	 */
	private DmLibrarySheetTemplateIndexXMLSyncDataManager(DmCoreDataManager coreDataManager) {
		super(coreDataManager);
	}

	@Override
	protected DmLibraryType getType() {
		// Returns LibraryTypeSheetTemplate, the same type as the sheet-template contents manager.
		return DmLibraryType.LibraryTypeSheetTemplate;
	}

	@Override
	public DmManagedObjectBase newMetaDataInner(DmManagedObjectContext managedObjectContext) {
		return new DmLibrarySheetTemplateIndexXMLSyncData();
	}

	// @see DmLibraryIndexXMLSyncDataManagerAbstract
	@Override
	protected DmPredicate getPredicate() {
		return _sqlDriver.getPredicate();
	}

	@Override
	public DmSqlDriver sqlAccessManager() {
		synchronized (_lockObject) {
			// The driver is built on first use, typed by the empty entity array, and returned as
			// is on every later call.
			if(_sqlDriver == null){
				m_databaseHelper = DmDatabaseHelperPool.getDatabaseHelper("metadata");
				_sqlDriver = new DmSqlAccessManager<DmLibrarySheetTemplateIndexXMLSyncData>(m_databaseHelper, new DmLibrarySheetTemplateIndexXMLSyncData[] { });
			}
		}
		return _sqlDriver;
	}

}
