package com.zenvitec.dm.fw.metadata;

import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.DmDatabaseHelper;
import com.zenvitec.dm.fw.DmDatabaseHelperPool;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Database access utility for a set of entity query classes
 *
 */
public abstract class DmSqlDriver
{
    private static final String TAG = DmSqlDriver.class.getSimpleName();

    protected Object _lockObj = new Object();

    /**
     * Database helper object imposed by the ORMLite framework. 
     */
    protected DmDatabaseHelper _dbHelper = null;

    /**
     * Connection source object provided by the ORMLite framework.
     */
    protected ConnectionSource _connectionSource = null;

    /**
     * Database connection object
     */
    protected DatabaseConnection _dbConnection = null;

    /**
     * A flag that indicates if we are in transaction or not.
     */
    protected boolean _inTransaction = false;

    /**
     * Constructor of this class.
     */
    public DmSqlDriver(DmDatabaseHelper dbHelper)
    {
        // The helper is not assigned yet, so this instance's own lock is held while the connection
        // objects are fetched from the pool.
        synchronized(_lockObj)
        {
            _dbHelper = dbHelper;

            _connectionSource = DmDatabaseHelperPool.getConnectionSource(_dbHelper);
            _dbConnection = DmDatabaseHelperPool.getDatabaseConnection(_dbHelper);
            // If either object is missing, both fields keep what the pool returned, and later
            // calls on the null one will fail.
            if (null != _connectionSource && null != _dbConnection)
            {
                try
                {
                    // Auto-commit starts on, so each statement commits alone until
                    // beginTransaction turns it off.
                    _dbConnection.setAutoCommit(true);
                }
                catch (SQLException e)
                {
                    CmLog.error(e, "Failed to set AutoCommit mode to true.");
                }
            }
            else
            {
                CmLog.error(TAG, "Failed to get database ConnectionSource or DatabaseConnection object.");
            }
        }
    }

    /**
     * Executes a transaction using a given Callable object.
     * The action of transaction is defined by overwritting the Callable#call() method. 
     * @param <T>
     * @param callable
     * @return
     * @throws Exception
     */
    public <T> T executeInTransaction(Callable<T> callable) throws Exception
    {
        T result = null;
        // This locks on the shared helper, not on _lockObj, so drivers built on the same helper
        // run their callable transactions one at a time.
        synchronized(_dbHelper)
        {        
            // ORMLite commits when the callable returns and rolls back when it throws, and the
            // exception reaches the caller.
            result = TransactionManager.callInTransaction(_connectionSource, callable);
        }
        return result;
    }

    /**
     * Returns if the transaction is in progress or not.
     * @return
     */
    public boolean isInTransaction()
    {
        return _inTransaction;
    }

    /**
     * Begins a transaction
     */
    public void beginTransaction()
    {
        // Nested calls do nothing, so there is one flat transaction that the first commit or
        // rollback ends.
        if (!isInTransaction())
        {
            try
            {
                _dbConnection.setAutoCommit(false);
            }
            catch (SQLException ex)
            {
                CmLog.error(ex, "Failed to set auto commit mode");
            }

            // The flag is set even when auto-commit could not be turned off, so later statements
            // may still commit one by one.
            _inTransaction = true;
        }
    }

    /**
     * Ends a transaction
     */
    private void endTransaction()
    {
        try
        {
            _dbConnection.setAutoCommit(true);
        }
        catch (SQLException ex)
        {
            CmLog.error(ex, "Failed to reset auto commit mode");
        }

        _inTransaction = false;
    }

    /**
     * Commits current transaction and ends it.
     * @return false if the commit failed
     */
    public boolean commit()
    {
        boolean committed = true;
        if (isInTransaction())
        {
            try
            {
                // Passing null uses no savepoint, so the whole transaction is committed.
                _dbConnection.commit(null);
            }
            catch (SQLException ex)
            {
                CmLog.error(ex, "Failed to commit");
                committed = false;
            }

            // The transaction ends even after a failed commit; the failure is logged and returned.
            endTransaction();
        }
        return committed;
    }

    /**
     * Rolls back current transaction and ends it.
     */
    public void rollback()
    {
        if (isInTransaction())
        {
            try
            {
                // A null savepoint rolls back the whole transaction.
                _dbConnection.rollback(null);
            }
            catch (SQLException ex)
            {
                CmLog.error(ex, "Failed to rollback");
            }

            endTransaction();
        }
    }

    /**
     * Saves current transaction.
     * @return
     */
    public abstract boolean save();

    public abstract void reset();

    public abstract DmPredicate getPredicate();

    public abstract int countForFetchRequest(DmManagedObjectRequest request);

    public abstract ArrayList<DmManagedObjectBase> executeFetchRequest(DmManagedObjectRequest request);

    public abstract DmManagedObjectBase objectWithId(DmManagedObjectRequest request, DmManagedObjectId objId);

    public abstract boolean putObject(DmManagedObjectBase member);

    public abstract boolean deleteObject(DmManagedObjectBase managedObject);
}
