/*
 * Supplies the single process-wide manager for document template sync data, built on the shared
 * contents-sync base class. getInstance creates that instance lazily under the inherited
 * _lockObject and passes it the shared core data manager. sqlAccessManager likewise builds the SQL
 * driver on first use, on the "metadata" database helper. newMetaDataInner hands out fresh
 * DmLibraryDocumentTemplateSyncData entities.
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
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateSyncData;

public class DmLibraryDocumentTemplateSyncDataManager extends
		DmLibraryContentsSyncDataManagerAbstract {
	protected static DmLibraryDocumentTemplateSyncDataManager _instance;

	public static DmLibraryDocumentTemplateSyncDataManager getInstance() {
		// The null check and the creation run under one lock, so concurrent first calls produce a
		// single instance.
		synchronized (_lockObject)
		{
			if (_instance == null)
			{
				DmCoreDataManager manager = DmCoreDataManager.sharedManager();
				_instance = new DmLibraryDocumentTemplateSyncDataManager(manager);
			}
		}
		return _instance;
	}

	private DmLibraryDocumentTemplateSyncDataManager(DmCoreDataManager manager)
	{
		super(manager);
	}

	@Override
	protected DmLibraryType getType() {
		return DmLibraryType.LibraryTypeNoteStyle;
	}

	@Override
	public DmManagedObjectBase newMetaDataInner( DmManagedObjectContext managedObjectContext )
	{
		return new DmLibraryDocumentTemplateSyncData();
	}
	
	@Override
	protected DmPredicate getPredicate() {
		// Reads _sqlDriver without creating it, so it relies on sqlAccessManager having assigned
		// the driver first.
		return _sqlDriver.getPredicate();
	}
	
	@Override
	public DmSqlDriver sqlAccessManager() {
		// Uses the same lock as getInstance, so the database helper and driver are assigned once
		// even when first calls overlap.
		synchronized(_lockObject){
			if(_sqlDriver == null){
				m_databaseHelper = DmDatabaseHelperPool.getDatabaseHelper("metadata");
				_sqlDriver = new DmSqlAccessManager<DmLibraryDocumentTemplateSyncData>(m_databaseHelper, new DmLibraryDocumentTemplateSyncData[0]);
			}
		}
		return _sqlDriver;
		
	}
	
}
