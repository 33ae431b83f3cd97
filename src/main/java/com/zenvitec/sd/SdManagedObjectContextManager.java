/*
 * Manages helpers for one SQLite database file: a main helper set up once, plus a pool of up to
 * three helpers handed to child contexts. Every manager for the same path shares one lock object,
 * so setup, migration and child context blocks on that file are serialized across managers.
 * Subclasses must override createDatabaseHelper. discard releases the pool and the main helper and
 * stops new helpers from being handed out.
 */
package com.zenvitec.sd;

import com.zenvitec.cm.CmUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class SdManagedObjectContextManager {
	
	private static final int MAX_POOL_HELPER_COUNT = 3;
	private static final String DATABASE_DIR = "/.sdstorage";

	protected boolean m_discarded;	
	protected Object m_lockObject = null;
	protected String m_dbpath = null;
	protected SdDatabaseHelper m_helper = null;
	protected ArrayList<SdDatabaseHelper> m_pool = new ArrayList<SdDatabaseHelper>();
	
	private static HashMap<String, Object> _lockObjects;

	public static String getDatabaseFileDir() {
		return CmUtils.getPrivateDataDirectory() + DATABASE_DIR;
	}
	
	public static String getDatabaseFilePathWithFileName(String filename) {
		String dirpath = getDatabaseFileDir();
		File dir = new File(dirpath);
		if (!dir.exists()) {
			dir.mkdir();
		}
		return (dirpath + "/" + filename);
	}
	
	/**
	 * This method is static and synchronized, so two managers for the same path always get the
	 * same lock object.
	 */
	protected synchronized static Object getLockObjectFromDbPath(String dbpath) {
		if (_lockObjects == null) {
			_lockObjects = new HashMap<String, Object>();
		}
		Object lockObject = _lockObjects.get(dbpath);
		if (lockObject == null) {
			lockObject = new Object();
			_lockObjects.put(dbpath, lockObject);
		}
		return lockObject;
	}
	
	public SdManagedObjectContextManager(String dbpath) {
		m_dbpath = dbpath;
		m_lockObject =  getLockObjectFromDbPath(dbpath);
	}

	public void setupMainContext() {
		synchronized(m_lockObject) {
			m_helper = createDatabaseHelper();
			m_helper.getWritableDatabase();
		}
	}
	
	public SdManagedObjectContext createChildContext() {
		// Returns null until setupMainContext has run.
		if (m_helper == null) {
			return null;
		} else {
			SdManagedObjectContext childContext = null;
			SdDatabaseHelper _helper = null;
			try {
				_helper = getDatabaseHelper();
				if (_helper != null) {
					childContext = new SdManagedObjectContext(_helper, m_lockObject);
				}
			} finally {
				if (_helper != null) {
					// The context holds its own reference, so the one taken by getDatabaseHelper
					// is dropped here. A pooled helper at count 1 goes to 2 when fetched, 3 inside
					// the constructor and back to 2 here, then returns to 1 when the context
					// closes.
					_helper.releaseReference();
					_helper = null;
				}
			}
			return childContext;
		}
	}
	
	public void doMigration() {
		synchronized(m_lockObject) {
			SdDatabaseHelper _helper = null;
			try {
				_helper = createDatabaseHelper();
			} finally {
				if (_helper != null) {
					_helper.releaseReference();					
				}
			}
		}
	}
	
	public boolean isDbFileExists() {
		if (m_dbpath != null) {
    		File dbfile = new File(m_dbpath);
    		if (dbfile.exists()) {
    			return true;
    		}
    	}
		return false;
	}

	protected synchronized SdDatabaseHelper getDatabaseHelper() {
		if (!m_discarded) {
			SdDatabaseHelper _helper = null;
			for (SdDatabaseHelper _pool_helper : m_pool) {
				// A pooled helper at reference count 1 is treated as free and is reused.
				if (_pool_helper.getReferenceCount() == 1) {
					_helper = _pool_helper;
					_pool_helper.addReference();
					break;
				}
			}
			if (_helper == null) {
				_helper = createDatabaseHelper();
				// Once three helpers are pooled, any further helpers are returned to the caller
				// without being pooled.
				if (m_pool.size() < MAX_POOL_HELPER_COUNT) {
					m_pool.add(_helper);
					_helper.addReference();
				}
			}
			return _helper;
		}
		return null;
	}
	
	protected SdDatabaseHelper createDatabaseHelper() {
		throw new UnsupportedOperationException();
	}

	public boolean isDiscarded() {
		return m_discarded;
	}

	public synchronized void discard() {
		m_discarded = true;
		for (SdDatabaseHelper _pool_helper : m_pool) {
			_pool_helper.releaseReference();
		}
		m_pool.clear();
		if (m_helper != null) {
			m_helper.releaseReference();
			m_helper = null;
		}
	}
	
	public String getDatabaseFilePath() {
		return m_dbpath;
	}
	
}
