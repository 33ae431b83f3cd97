/*
 * Base for string key-value stores kept as DmContentsKeyValueEntity rows, where the subclass
 * supplies the SQL driver and thus the database. A lookup builds an equality predicate on the key
 * column from the driver's predicate object and fetches through the core data manager. Updates and
 * deletes first look the row up, then put or delete it through the same driver.
 * executeInTransaction hands a callable to the driver so that a caller can group several changes.
 */
package com.zenvitec.dm.fw.contents;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.metadata.DmCoreDataManager;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmManagedObjectRequest;
import com.zenvitec.dm.fw.metadata.DmPredicate;
import com.zenvitec.dm.fw.metadata.DmSqlDriver;
import com.zenvitec.dm.fw.storage.DmInternalStorageManager;
import com.zenvitec.dm.fw.storage.IDmStorageManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

public abstract class DmContentsContextAbstract {
	private volatile boolean m_istrans = false;
		
	private String m_type;
	
	public DmContentsContextAbstract(String type) {
		m_type = type;
	}
	
	public String getContentsType() {
		return m_type;
	}
	
	/**
	 * Every content type gets the same internal storage manager instance.
	 */
	public IDmStorageManager getStorageManager() {
		return DmInternalStorageManager.getInstance();
	}
	
	public <T> T executeInTransaction(Callable<T> callable) throws Exception {
		DmSqlDriver m_driver = getDriver();
		return m_driver.executeInTransaction(callable);
	}
	
	private synchronized boolean begin() {
		final DmSqlDriver m_driver = getDriver();
		try {
			m_driver.beginTransaction();
			m_istrans = true;
		} catch(Exception e) {
			try {
				m_driver.rollback();
			} catch (Exception ex) { 
			} finally {
				m_driver.reset();
			}	
			m_istrans = false;
		}
		return true;
	}
	
	public boolean isInTransaction() {
		return m_istrans;
	}
	
	private synchronized boolean commit() {
		boolean result = false;
		DmSqlDriver m_driver = getDriver();
		try {
			result = m_driver.commit();
			m_istrans = false;
		} catch(Exception e) {
			try {
				m_driver.rollback();
			} catch (Exception ex) { 
			} finally {
				m_driver.reset();
			}	
			m_istrans = false;
			result = false;
		}
		return result;
	}
	
	private synchronized boolean rollback() {
		DmSqlDriver m_driver = getDriver();
		try {
			m_driver.rollback();
		} catch(Exception e) {
			return false;
		} finally {
			m_driver.reset();
		}
		return false;
	}
	
	/**
	 * Loads the existing row or starts a new one whose key and entity id are both the key. A null
	 * value writes nothing and returns true, even when no row exists. An unchanged value also
	 * returns true without a write: for a row "a" holding "x", value "x" returns true untouched,
	 * while value "y" saves the row.
	 */
	public synchronized boolean updateValue(String key, String value) {
		
		if (key == null) {
			return false;
		}
		
		final DmSqlDriver m_driver = getDriver();
		
		DmContentsKeyValueEntity entity = getEntity(key);
		if (entity == null) {
			entity = new DmContentsKeyValueEntity();
			entity.setKey(key);
			entity.setEntityId(key);
		}
		
		String oldValue = entity.getValue();
		if ((value != null)&&(value == null || !value.equals(oldValue))) {
			entity.setValue(value);
			return m_driver.putObject(entity);
		}
		
		return true;
	}
	
	public String getValueAsString(String key) {
		DmContentsKeyValueEntity entity = getEntity(key);
		return (entity != null)?entity.getValue():null;
	}
	
	/**
	 * Synchronized because the predicate and its bindings come from the driver and are cleared and
	 * refilled on every call.
	 */
	private synchronized DmContentsKeyValueEntity getEntity(String key) {
		if (key == null) {
			return null;
		}
		
		final DmSqlDriver m_driver = getDriver();
		
		DmPredicate pred = m_driver.getPredicate();
		Where<DmContentsKeyValueEntity, Integer> where = pred.getPredicate();
		
		HashMap<SelectArg,String> bindings = pred.getBindings();
		
		where.clear();
		// The key is bound through a SelectArg rather than placed into the SQL text.
		SelectArg arg = new SelectArg();
	
		try {
			where.eq("key", arg);
		} catch (SQLException e) {
			CmLog.error("Unable to set checking entityId to where-phrase");
			return null;
		}
		bindings.put(arg,key);
		
		DmManagedObjectRequest request = new DmManagedObjectRequest();
		DmCoreDataManager coreDataManager = DmCoreDataManager.sharedManager();
		
		request.setSqlDriver(m_driver);
		request.setPredicate(pred);
		
		ArrayList<DmManagedObjectBase> result = coreDataManager.executeFetchRequest(request, coreDataManager.managedObjectContext(), pred, null, 0, 1);
		// Only the first fetched row is used; an empty or null fetch gives null.
		return (result != null)&&(1 <= result.size())?(DmContentsKeyValueEntity)result.get(0):null;
	}
	
	public boolean containsKey(String key) {
		return (getEntity(key) != null)?true:false;
	}
	
	/**
	 * A key with no row counts as deleted and returns true; only a null key returns false before
	 * any lookup.
	 */
	public boolean deleteKey(String key) {
		if (key == null) {
			return false;
		}
		DmContentsKeyValueEntity entity = getEntity(key);
		if (entity == null) {
			return true;
		}
		
		final DmSqlDriver m_driver = getDriver();
		
		return  m_driver.deleteObject(entity);
	}
	
	/**
	 * Called on every lookup, update and delete, so a subclass may replace the driver between
	 * calls, as the cache context does.
	 */
	protected abstract DmSqlDriver getDriver();
}
