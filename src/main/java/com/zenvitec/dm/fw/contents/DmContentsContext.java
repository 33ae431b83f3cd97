/*
 * Key-value context whose SQL driver is built once, over the pooled "contents" database helper,
 * and returned unchanged on every lookup, unlike the cache context, which re-checks its database
 * file.
 */
package com.zenvitec.dm.fw.contents;

import com.zenvitec.dm.fw.DmDatabaseHelperPool;
import com.zenvitec.dm.fw.metadata.DmSqlAccessManager;
import com.zenvitec.dm.fw.metadata.DmSqlDriver;

public class DmContentsContext extends DmContentsContextAbstract {
	private DmSqlDriver m_driver = new DmSqlAccessManager<DmContentsKeyValueEntity>(DmDatabaseHelperPool.getDatabaseHelper("contents"),new DmContentsKeyValueEntity[0]);

	public DmContentsContext(String type) {
		super(type);
	}
	
	@Override
	protected DmSqlDriver getDriver() {
		return m_driver;
	}
	
}
