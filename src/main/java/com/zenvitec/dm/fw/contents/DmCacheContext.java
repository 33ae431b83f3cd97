/*
 * Key-value context for cached data, backed by the pooled "caches" database helper. Before handing
 * out its SQL driver it checks that the helper's database file still exists; if it is gone, it has
 * the pool remove and release that helper, fetches a helper again and builds a new driver over it.
 */
package com.zenvitec.dm.fw.contents;

import com.zenvitec.dm.fw.DmDatabaseHelper;
import com.zenvitec.dm.fw.DmDatabaseHelperPool;
import com.zenvitec.dm.fw.metadata.DmSqlAccessManager;
import com.zenvitec.dm.fw.metadata.DmSqlDriver;

import java.io.File;

public class DmCacheContext extends DmContentsContextAbstract {
    private DmDatabaseHelper m_helper = DmDatabaseHelperPool.getDatabaseHelper("caches");
    private DmSqlDriver m_driver = new DmSqlAccessManager<DmContentsKeyValueEntity>(DmDatabaseHelperPool.getDatabaseHelper("caches"),new DmContentsKeyValueEntity[0]);
    
	public DmCacheContext(String type) {
		super(type);
	}
	
	@Override
	protected DmSqlDriver getDriver() {
		initDriver(m_driver);
		return m_driver;
	}
	
	/**
	 * Synchronized so that two threads finding the file gone do not both swap the helper and
	 * driver at once.
	 */
	private synchronized void initDriver(DmSqlDriver driver) {
		String dbName = m_helper.getDatabaseName();
		File f = new File(dbName);
		if (!f.exists()) {
			DmDatabaseHelperPool.removeAndReleaseDatabaseHelper("caches");
			m_helper = DmDatabaseHelperPool.getDatabaseHelper("caches");
			m_driver = new DmSqlAccessManager<DmContentsKeyValueEntity>(m_helper,new DmContentsKeyValueEntity[0]);
		}	
	}
}
