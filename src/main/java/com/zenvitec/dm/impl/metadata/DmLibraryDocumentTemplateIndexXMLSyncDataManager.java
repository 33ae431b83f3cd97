/*
 * Singleton manager for DmLibraryDocumentTemplateIndexXMLSyncData records, giving its abstract
 * superclass the entity type, library type and SQL driver for this data. getInstance lazily builds
 * the one instance around the shared core data manager. sqlAccessManager lazily builds the SQL
 * driver on the "metadata" database helper, and getPredicate then draws new predicates from that
 * driver. Both lazy steps lock on the inherited _lockObject.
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
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateIndexXMLSyncData;

public class DmLibraryDocumentTemplateIndexXMLSyncDataManager extends DmLibraryIndexXMLSyncDataManagerAbstract {
	/**
	 * Holds the single instance; it is only assigned inside the lock in getInstance.
	 */
	protected static DmLibraryDocumentTemplateIndexXMLSyncDataManager _instance;
	
	/**
	 * The check and the creation run under the lock, so concurrent first callers still get one
	 * instance; the field is read for the return after the lock is released.
	 */
	public static DmLibraryDocumentTemplateIndexXMLSyncDataManager getInstance() {
		synchronized (_lockObject) {
			if (_instance == null) {
				DmCoreDataManager manager = DmCoreDataManager.sharedManager();
				_instance = new DmLibraryDocumentTemplateIndexXMLSyncDataManager(manager);
			}
		}
		return _instance;
	}
	
	private DmLibraryDocumentTemplateIndexXMLSyncDataManager(DmCoreDataManager manager) {
		super(manager);
	}
	
	/**************************************************************************
	 * genaral method
	 **************************************************************************/
	@Override
	protected DmLibraryType getType() {
		// Reports LibraryTypeNoteStyle as the library type of this manager to the superclass.
		return DmLibraryType.LibraryTypeNoteStyle;
	}
	
    /**************************************************************************
     * meta data function
     **************************************************************************/
	 @Override
    public DmManagedObjectBase newMetaDataInner(DmManagedObjectContext managedObjectContext) {
        return new DmLibraryDocumentTemplateIndexXMLSyncData();
    }
	 
	@Override
	protected DmPredicate getPredicate() {
		// Relies on _sqlDriver already being set, which sqlAccessManager does on its first call.
		return _sqlDriver.getPredicate();
	}

	 /**************************************************************************
	  * sql funciton
	  **************************************************************************/
	@Override
	public DmSqlDriver sqlAccessManager() {
	    // The driver is created once and reused by every later call; m_databaseHelper is set at
	    // the same time to the "metadata" helper it wraps.
	    synchronized (_lockObject) {
	        if (_sqlDriver == null) {
	            m_databaseHelper = DmDatabaseHelperPool.getDatabaseHelper("metadata");
	            _sqlDriver = new DmSqlAccessManager<DmLibraryDocumentTemplateIndexXMLSyncData>(m_databaseHelper, new DmLibraryDocumentTemplateIndexXMLSyncData[0]);
	        }
	    }
	    return _sqlDriver;
	}
}
