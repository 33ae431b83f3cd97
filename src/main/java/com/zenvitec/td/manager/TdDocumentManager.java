/*
 * Wraps each document and tag operation in its own open, transact and close cycle on the shared
 * tagged-drive DAO, and hands the actual work to a TdDocumentManagerTransaction built over the
 * tagged-drive lock manager. Each write method opens the DB and begins a transaction, then
 * delegates. It commits only when the delegate returns NoError, so a non-NoError code is returned
 * without a commit. On any exception it rolls back, logs, and rethrows a CmException wrapping the
 * cause. The two read methods open and close the DB but start no transaction. Every path closes
 * the DB in a finally block, so each call leaves the DAO closed.
 */
package com.zenvitec.td.manager;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.td.TdErrorCode;
import com.zenvitec.td.TdUtils;

import java.util.ArrayList;

public class TdDocumentManager {
    /**
     * Eagerly created when the class loads, so the constructor and its calls to the DAO and
     * tagged-drive manager singletons run before the first getInstance call returns.
     */
    private static TdDocumentManager _instance = new TdDocumentManager();

    //--------------------------------------------------------------------------
    // privates ()
    //--------------------------------------------------------------------------
    private TdTaggedDriveDAO m_taggedDriveDAO;
    /**
     * Built once in the constructor and shared by every call on the singleton. It receives the DAO
     * per call rather than holding it.
     */
    private TdDocumentManagerTransaction m_transactionManager;

    //--------------------------------------------------------------------------
    // private constructor ()
    //--------------------------------------------------------------------------
    private TdDocumentManager()
    {
        super();
        // Every method below works through this one DAO instance, opening and closing it around
        // each call instead of keeping it open.
        this.m_taggedDriveDAO = TdTaggedDriveDAO.getInstance();

        TdTaggedDriveManager taggedDriveMgr = TdTaggedDriveManager.getInstance();
        // The lock manager is passed through so the transaction layer can refuse writes while the
        // tagged drive is write-locked, for example by returning WriteLockForSync.
        this.m_transactionManager = new TdDocumentManagerTransaction( taggedDriveMgr.getTaggedDriveLockManager() );
    }

    //--------------------------------------------------------------------------
    // static creation
    //--------------------------------------------------------------------------
    public static TdDocumentManager getInstance()
    {
        return _instance;
    }

    //--------------------------------------------------------------------------
    // document add operations
    //--------------------------------------------------------------------------
    public TdErrorCode addDocument( String docId )
    {
        TdErrorCode result = TdErrorCode.NoError;
        TdTaggedDriveDAO dao = null;

        try
        {
            dao = this.m_taggedDriveDAO;
            dao.openDB();

            // The transaction must begin after openDB and before delegating, so that the
            // delegate's inserts and deletes form one unit that commit or rollback settles.
            dao.beginTransaction();
            result = this.m_transactionManager.addDocument( docId, dao );
            // Non-error codes such as DocumentAlreadyExists or WriteLockForSync skip the commit
            // and are returned to the caller as they are, with no exception.
            if ( result == TdErrorCode.NoError )
            {
                dao.commit();
            }
        }
        catch (Exception ex)
        {
            // rollback
            TdUtils.rollbackQuietly( dao );

            // Messages starting with "TdTaggedDriveDAO::" come from the DAO and are logged without
            // their text; others, and those with a null message, are logged in full.
            if ( ex.getMessage() != null && ex.getMessage().startsWith( "TdTaggedDriveDAO::" ) )
            {
                CmLog.error( "[TdDocumentManager] :: ERROR addDocument: SQL error." );
            }
            else
            {
                CmLog.error( "[TdDocumentManager] :: ERROR addDocument:%s", ex.getMessage() );
            }
            // The thrown message says SQL error whichever branch logged, and the original
            // exception is kept as the cause.
            throw new CmException( "[TdDocumentManager] :: ERROR addDocument: SQL error.", ex );
        }
        finally
        {
            if ( dao != null )
            {
                // Runs on success, on a non-error code and after a rethrow alike, so the DB is
                // closed before the result or exception reaches the caller.
                dao.closeDBQuietly();
            }
        }

        return result;
    }

    //--------------------------------------------------------------------------
    // document remove operations
    //--------------------------------------------------------------------------
    public TdErrorCode removeDocument( String docId )
    {
        TdErrorCode result = TdErrorCode.NoError;
        TdTaggedDriveDAO dao = null;

        try
        {
            dao = this.m_taggedDriveDAO;
            dao.openDB();

            dao.beginTransaction();
            // A document that does not exist comes back as NoError from the delegate, so this
            // still commits, although nothing was changed.
            result = this.m_transactionManager.removeDocument( docId, dao );
            if ( result == TdErrorCode.NoError )
            {
                dao.commit();
            }
        }
        catch (Exception ex)
        {
            // rollback
            TdUtils.rollbackQuietly( dao );

            // Same prefix rule as addDocument: DAO-originated messages are logged without their
            // text.
            if ( ex.getMessage() != null && ex.getMessage().startsWith( "TdTaggedDriveDAO::" ) )
            {
                CmLog.error( "[TdDocumentManager] :: ERROR removeDocument: SQL error." );
            }
            else
            {
                CmLog.error( "[TdDocumentManager] :: ERROR removeDocument:%s", ex.getMessage() );
            }
            throw new CmException( "[TdDocumentManager] :: ERROR removeDocument: SQL error.", ex );
        }
        finally
        {
            if ( dao != null )
            {
                dao.closeDBQuietly();
            }
        }

        return result;
    }

    //--------------------------------------------------------------------------
    // document tag operations
    //--------------------------------------------------------------------------
    public TdErrorCode setTagToDocument( String docId, ArrayList<Object> aTagIds )
    {
        TdErrorCode result = TdErrorCode.NoError;
        TdTaggedDriveDAO dao = null;

        try
        {
            dao = this.m_taggedDriveDAO;
            dao.openDB();

            dao.beginTransaction();
            // Replace semantics: the delegate deletes the document's existing tag links before
            // inserting aTagIds. An unknown tag id returns TagNotExist, which skips the commit
            // here.
            result = this.m_transactionManager.setTagToDocument( docId, aTagIds, dao );
            if ( result == TdErrorCode.NoError )
            {
                dao.commit();
            }
        }
        catch (Exception ex)
        {
            // rollback
            TdUtils.rollbackQuietly( dao );

            if ( ex.getMessage() != null && ex.getMessage().startsWith( "TdTaggedDriveDAO::" ) )
            {
                CmLog.error( "[TdDocumentManager] :: ERROR setTagToDocument: SQL error." );
            }
            else
            {
                CmLog.error( "[TdDocumentManager] :: ERROR setTagToDocument:%s", ex.getMessage() );
            }
            throw new CmException( "[TdDocumentManager] :: ERROR setTagToDocument: SQL error.", ex );
        }
        finally
        {
            if ( dao != null )
            {
                dao.closeDBQuietly();
            }
        }

        return result;
    }

    public ArrayList<Object> getTagIdsForDocument( String docId )
    {
        TdTaggedDriveDAO dao = null;
        try
        {
            dao = this.m_taggedDriveDAO;
            dao.openDB();

            // No transaction is begun for this read. The return inside try still runs the finally
            // block, so the DB is closed before the list reaches the caller.
            return this.m_transactionManager.getTagIdsForDocument( docId, dao );
        }
        catch (Exception ex)
        {
            if ( ex.getMessage() != null && ex.getMessage().startsWith( "TdTaggedDriveDAO::" ) )
            {
                CmLog.error( "[TdDocumentManager] :: ERROR getTagIdsForDocument: SQL error." );

                throw new CmException( "[TdDocumentManager] :: ERROR getTagIdsForDocument: SQL error.", ex );
            }
            else
            {
                CmLog.error( "[TdDocumentManager] :: ERROR getTagIdsForDocument:%s", ex.getMessage() );

                // Unlike the write methods, this path puts the original message into the thrown
                // text.
                throw new CmException( "[TdDocumentManager] :: ERROR getTagIdsForDocument:" + ex.getMessage(), ex );
            }
        }
        finally
        {
            if ( dao != null )
            {
                dao.closeDBQuietly();
            }
        }
    }

    public TdErrorCode appendTagToDocument( String docId, ArrayList<Object> aTagIds )
    {
        TdErrorCode result = TdErrorCode.NoError;
        TdTaggedDriveDAO dao = null;

        try
        {
            dao = this.m_taggedDriveDAO;
            dao.openDB();

            dao.beginTransaction();
            // Append semantics: existing links are kept, and only pairs not already present are
            // inserted.
            result = this.m_transactionManager.appendTagToDocument( docId, aTagIds, dao );
            if ( result == TdErrorCode.NoError )
            {
                dao.commit();
            }
        }
        catch (Exception ex)
        {
            // rollback
            TdUtils.rollbackQuietly( dao );

            if ( ex.getMessage() != null && ex.getMessage().startsWith( "TdTaggedDriveDAO::" ) )
            {
                CmLog.error( "[TdDocumentManager] :: ERROR appendTagToDocument: SQL error." );
            }
            else
            {
                CmLog.error( "[TdDocumentManager] :: ERROR appendTagToDocument:%s", ex.getMessage() );
            }
            throw new CmException( "[TdDocumentManager] :: ERROR appendTagToDocument: SQL error.", ex );
        }
        finally
        {
            if ( dao != null )
            {
                dao.closeDBQuietly();
            }
        }

        return result;
    }

    public ArrayList<String> getDocumentIdsForTag( String tagId )
    {
        ArrayList<String> result;
        TdTaggedDriveDAO dao = null;

        try
        {
            dao = this.m_taggedDriveDAO;
            dao.openDB();

            result = this.m_transactionManager.getDocumentIdsForTag( tagId, dao );
        }
        catch (Exception ex)
        {
            // No prefix filtering here, so DAO messages are logged in full.
            CmLog.error( "[TdDocumentManager] :: ERROR getDocumentIdsForTag: " + ex.getMessage() );
            throw new CmException( "[TdDocumentManager] :: ERROR getDocumentIdsForTag", ex );
        }
        finally
        {
            if ( dao != null )
            {
                dao.closeDBQuietly();
            }
        }

        return result;
    }
}
