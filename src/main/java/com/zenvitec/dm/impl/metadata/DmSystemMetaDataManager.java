/*
 * Gives one shared manager for system metadata records, built lazily over the shared core data
 * manager. It creates DmSystemMetaData entities and opens a single SQL driver on the "metadata"
 * database helper the first time one is needed. It also answers whether any trashed system record
 * has a matching document metadata row. getPredicate reads the static driver directly, so
 * sqlAccessManager must have set that driver before getPredicate or hasDocumentInTrash runs.
 * Creating the instance and creating the driver lock on the same static object, while the trash
 * query locks on the core data manager.
 */
package com.zenvitec.dm.impl.metadata;

import com.j256.ormlite.stmt.Where;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.DmDatabaseHelperPool;
import com.zenvitec.dm.fw.metadata.DmCoreDataManager;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.metadata.DmManagedObjectRequest;
import com.zenvitec.dm.fw.metadata.DmMetaDataManagerBase;
import com.zenvitec.dm.fw.metadata.DmPredicate;
import com.zenvitec.dm.fw.metadata.DmSqlAccessManager;
import com.zenvitec.dm.fw.metadata.DmSqlDriver;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmSystemMetaData;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * @~english
 * Class for managing meta data.
 * @~japanese
 * メタデータ管理用クラス
 * @~
 */
public class DmSystemMetaDataManager extends DmMetaDataManagerBase{



    /**
     * Singleton, assigned at most once, inside the lock in getInstance.
     */
    private static DmSystemMetaDataManager _instance;

    /**
     * One monitor guards both lazy initializations, the singleton and the SQL driver, so neither
     * is built twice by racing first calls.
     */
    private static final Object _lockObject = new Object();

    /**
     * Static, so every caller shares one driver; it stays null until sqlAccessManager first runs.
     */
    private static DmSqlDriver _sqlDriver = null;

    /**
     * @~english
     * Get instance of this class.
     * @return DmSystemMetaDataManager
     * @~japanese
     * 当クラスのインスタンスを取得
     * @return DmSystemMetaDataManager
     * @~
     */
    public static DmSystemMetaDataManager getInstance()
    {
        // The null check sits inside the lock, so two threads making the first call at once still
        // build only one instance.
        synchronized (_lockObject) {
            if (_instance == null)
            {
                DmCoreDataManager manager = DmCoreDataManager.sharedManager();
                _instance = new DmSystemMetaDataManager(manager);
            }
        }
        return _instance;
    }

    /**
     * Constructor
     * @param coreDataManager
     */
    private DmSystemMetaDataManager(DmCoreDataManager coreDataManager)
    {
        // Stores the inherited core data manager reference, which hasDocumentInTrash uses both as
        // its lock and to run the fetch.
        m_coreDataManager = coreDataManager;
    }

    @Override
    public DmManagedObjectBase newMetaDataInner(DmManagedObjectContext managedObjectContext) {
        return new DmSystemMetaData();
    }

    @Override
    protected DmPredicate getPredicate() {
        // Dereferences the static driver, so sqlAccessManager must already have created it.
        return _sqlDriver.getPredicate();
    }

    @Override
    public DmSqlDriver sqlAccessManager() {
        synchronized (_lockObject) {
            if( _sqlDriver == null ) {
                // The inherited helper field is set only on the first call; later calls return the
                // cached driver without touching it.
                m_databaseHelper = DmDatabaseHelperPool.getDatabaseHelper("metadata");
                _sqlDriver = new DmSqlAccessManager<>(m_databaseHelper, new DmSystemMetaData[0]);
            }
        }
        return _sqlDriver;
    }

    /**
     * @~english
     * Search meta data of document in trash.
     * @return true:Exists false:Not exists
     * @~japanese
     * ゴミ箱内のドキュメントメタデータを検索する
     * @return true:存在する false:存在しない
     * @~
     */
    public boolean hasDocumentInTrash()
    {
        // Serializes on the shared core data manager, so this query does not interleave with other
        // users of that manager.
        synchronized (m_coreDataManager) {
            DmManagedObjectRequest dmFetchRequest = createMyFetchRequest();
            DmPredicate dmPredicate = this.getPredicate();
            Where<?, Integer> pr = dmPredicate.getPredicate();
            // The Where object comes from the shared predicate, so any earlier conditions are
            // cleared first; otherwise old clauses would be joined into this query.
            pr.clear();
            try {
                pr.eq("trashed", true);
                // Matches rows that are trashed and that have exactly one DmDocumentMetaData row
                // with the same entityId; the table names in the subquery come from the classes'
                // simple names.
                pr.and().raw(
                        "(select count(*) from " + DmDocumentMetaData.class.getSimpleName()
                                + " a where a.entityId = " + DmSystemMetaData.class.getSimpleName()
                                + ".entityId) = 1");
            } catch (SQLException e) {
                CmLog.error("Unable to set checking entityId to where-phrase");
                // If the condition cannot be built, the method answers false, the same as when
                // nothing is found.
                return false;
            }
            dmFetchRequest.setPredicate(dmPredicate);
            ArrayList<DmManagedObjectBase> entityArray = m_coreDataManager.executeFetchRequest(dmFetchRequest, m_coreDataManager.managedObjectContext(), dmPredicate, null, 0, 1);
            boolean result = false;
            // A null or empty result gives false; one or more rows give true.
            if (entityArray != null && 1 <= entityArray.size()) {
                result = true;
            }
            return result;
        }
    }
}
