/*
 * Keeps one sync-tracking record per entity id and moves it through sync types and status strings
 * as content is created, changed, deleted and synchronised. Record-level puts (putSyncInfo,
 * putContentsSyncDataForUpdate/Delete, revertFromDeleteSyncInfo) change the sync type and set the
 * status to "nop". initSyncStatus sets the status of pending New, Update and Delete records to
 * "target", and the setEnd methods mark a record Synced with status "end" or remove it. Methods
 * taking a DmManagedObjectContext run inside a caller's transaction, while the same-named methods
 * without one open an update context and wrap the work in executeInTransaction. Read-only lookups
 * lock on the shared core data manager, build a predicate with bound arguments, and fetch through
 * the core manager's common context.
 */
package com.zenvitec.dm.impl.metadata;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.DmEntitySyncType;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.fw.metadata.DmCoreDataManager;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.metadata.DmManagedObjectRequest;
import com.zenvitec.dm.fw.metadata.DmMetaDataManagerBase;
import com.zenvitec.dm.fw.metadata.DmPredicate;
import com.zenvitec.dm.fw.metadata.DmSortDescriptor;
import com.zenvitec.dm.fw.metadata.DmSqlDriver;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryContentsSyncData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;

@SuppressWarnings("serial")
public abstract class  DmLibraryContentsSyncDataManagerAbstract extends DmMetaDataManagerBase {

    /**
     * Static, so all instances of every subclass share this one lock object; none of the methods
     * here lock on it, since they synchronise on m_coreDataManager instead.
     */
    protected static final Object _lockObject = new Object();
    protected DmSqlDriver _sqlDriver = null;

    //==========================================================================
    //
    // MARK: - Constructor
    //
    //==========================================================================

    protected DmLibraryContentsSyncDataManagerAbstract(DmCoreDataManager coreDataManager) {

        // Every query and write below goes through this core manager, and the read paths also use
        // it as their monitor, so the instance passed here decides which other threads they are
        // serialised against.
        m_coreDataManager = coreDataManager;
    }

    //==========================================================================
    //
    // MARK: - overridable methods
    //
    //==========================================================================

    protected DmLibraryType getType(){

        // Subclasses override this to report the library they manage; in this class the value is
        // only used in the warning logged when a delete finds no record.
        return null;
    }

    //==========================================================================
    //
    // MARK: - find operations
    //
    //==========================================================================

    public DmLibraryContentsSyncData getMetaDataWithServerResourceId( final String serverResourceId ){
        // Locking the shared core manager keeps this read from interleaving with other code that
        // synchronises on the same instance.
        synchronized ( m_coreDataManager ) {

            //---------------------------------------------------------
            // create request
            //---------------------------------------------------------

            final DmManagedObjectRequest request = createMyFetchRequest();

            //---------------------------------------------------------
            // prepare
            //---------------------------------------------------------

            final DmPredicate predicate = getPredicate();

            // The where builder and its bindings map both come from the same predicate object, so
            // the condition added below and its value travel together to executeFetchRequest.
            Where<?, Integer> where = predicate.getPredicate();
            HashMap<SelectArg, String> bindings = predicate.getBindings();
            // A SelectArg is an ORMLite placeholder, so the server id is sent as a bound argument
            // at query time instead of being placed into the SQL text.
            final SelectArg selectArg = new SelectArg();
            bindings.put( selectArg, serverResourceId );
            // If the clause cannot be built, the lookup logs and returns null, exactly as when no
            // row matches, so callers cannot tell the two cases apart.
            try {
                where.eq( "serverId", selectArg );
            } catch( SQLException e ) {
                CmLog.error( "Unable to create where Clause" );
                return null;
            }

            //-----------------------------------------------------------
            // create commonSortDescriptors
            //-----------------------------------------------------------

            final String sortFunc = DmLibraryContentsSyncData.sortKeyItemOfString();
            // The results are ordered by the entity's string sort key before the fetch, so when
            // more than one row carries the same server id the first in that order is returned.
            final DmSortDescriptor sortDesc = new DmSortDescriptor( sortFunc, true );
            ArrayList<DmSortDescriptor> sortDescArray = new ArrayList<DmSortDescriptor>();
            sortDescArray.add( sortDesc );

            //-----------------------------------------------------------
            // execute query
            //-----------------------------------------------------------

            ArrayList<DmManagedObjectBase> results = m_coreDataManager.executeFetchRequest( request, m_coreDataManager.managedObjectContext(), predicate, sortDescArray, 0, 1 );

            // The fetch is limited to the first row (offset 0, count 1); an empty or null result
            // gives null.
            DmLibraryContentsSyncData data = null;
            if (results != null && results.size() > 0) {
                data = (DmLibraryContentsSyncData)results.get( 0 );
            }

            return data;
        }
    }

    //==========================================================================
    //
    // MARK: - set end of sync type
    //
    //==========================================================================

    public void setEndnewSyncInfo( final String entityId ){

        // Writes use the update context, not the common read context used by the lookups, and the
        // same ctx is captured by the callable so the fetch and the put share one transaction.
        final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate();
        final DmManagedObjectRequest request = createMyFetchRequest();

        try {
            // The callable reports failure only by throwing; executeInTransaction propagates that
            // to the catch below, which logs and returns, so callers of this void method never
            // learn whether the record changed.
            executeInTransaction(ctx, request, new Callable<Void>() {
                @Override
                public Void call() throws Exception {

                    //
                    // update meta data
                    //

                    DmLibraryContentsSyncData selData = getMetaData(entityId, ctx);
                    // An unknown entity id is logged as a warning and then turned into an
                    // exception so the transaction is abandoned rather than committed empty.
                    if( selData == null ) {
                        CmLog.warn("DmLibraryContentsSyncDataManager#setEndnewSyncInfo:entityId:%s is not defined. return nop...", entityId);
                        throw new Exception();
                    }

                    DmLibraryContentsSyncData mdata = selData;
                    // The current type is copied into prev before being overwritten; for example a
                    // record of type New ends as prev New, type Synced, status "end".
                    mdata.setSyncTypePrev( mdata.getSyncType() );
                    mdata.setSyncType( DmEntitySyncType.Synced );
                    mdata.setSyncStatus( "end" );
                    // putMetaDataTrans reports failure with false, which is converted into an
                    // exception so the transaction does not finish as a success.
                    if( !putMetaDataTrans( mdata, ctx ) ) {
                        throw new Exception();
                    }

                    return null;
                }
            });
        } catch (Exception e) {
            // The exception itself is discarded here, so the log line is the only trace of which
            // step failed.
            CmLog.error("Unable to set end to new sync info");
        }
    }

    public void setEndToUpdateSyncInfo( final String entityId ){

        // Same sequence as setEndnewSyncInfo: fetch in the update context, move the current type
        // into prev, set Synced with status "end", and abort the transaction by throwing when the
        // record is missing or the write fails.
        final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate();
        final DmManagedObjectRequest request = createMyFetchRequest();

        try {
            executeInTransaction(ctx, request, new Callable<Void>() {
                @Override
                public Void call() throws Exception {

                    //
                    // update meta data
                    //

                    DmLibraryContentsSyncData selData = getMetaData(entityId, ctx);
                    if( selData == null ) {
                        CmLog.warn("DmLibraryContentsSyncDataManager#setEndToUpdateSyncInfo:entityId:%s is not defined. return nop...", entityId);
                        throw new Exception();
                    }

                    DmLibraryContentsSyncData mdata = selData;
                    // For an Update record this ends as prev Update, type Synced, status "end".
                    mdata.setSyncTypePrev( mdata.getSyncType() );
                    mdata.setSyncType( DmEntitySyncType.Synced );
                    mdata.setSyncStatus( "end" );
                    if( !putMetaDataTrans( mdata, ctx ) ) {
                        throw new Exception();
                    }

                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("Unable to set end to update sync info");
        }
    }

    /**
     * Finishing a delete removes the tracking row itself instead of marking it Synced, so after
     * success no record remains for this entity id.
     */
    public void setEndToDeleteSyncInfo( final String entityId ){

        final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate();
        final DmManagedObjectRequest request = createMyFetchRequest();

        try {
            executeInTransaction(ctx, request, new Callable<Void>() {
                @Override
                public Void call() throws Exception {

                    //
                    // delete meta data
                    //

                    DmLibraryContentsSyncData selData = getMetaData(entityId, ctx);
                    // The lookup before deleting makes a missing id fail with a warning instead of
                    // passing an unknown id to deleteMetaDataTrans.
                    if( selData == null ) {
                        CmLog.warn("DmLibraryContentsSyncDataManager#setEndToDeleteSyncInfo:entityId:%s is not defined. return nop...", entityId);
                        throw new Exception();
                    }
                    // The delete runs in the same ctx as the lookup, so both happen inside the one
                    // transaction opened above.
                    if( !deleteMetaDataTrans( entityId, ctx ) ) {
                        throw new Exception();
                    }

                    return null;
                }
            });
        } catch (Exception e) {
            CmLog.error("Unable to set end to delete sync info");
        }
    }

    //==========================================================================
    //
    // MARK: - management sync information
    //
    //==========================================================================

    public boolean putSyncInfo( String entityId, DmEntitySyncType syctype, DmManagedObjectContext ctx ){

        // Runs within the caller's transaction context; this method neither opens nor commits a
        // transaction, it only stages the write through putMetaDataTrans.
        DmLibraryContentsSyncData syncData = getMetaData( entityId, ctx );
        DmLibraryContentsSyncData putSyncData;

        // With no stored record a fresh mutable object is created; otherwise the fetched record is
        // updated in place and written back.
        if( syncData == null ) {
            putSyncData = (DmLibraryContentsSyncData)newMutableDataObject();
            putSyncData.setSyncTypePrev( DmEntitySyncType.New );
        } else {
            putSyncData = syncData;
        }

        // The entity id is set on both paths, so a newly created object gets its key before it is
        // stored.
        putSyncData.setEntityId( entityId );
        putSyncData.setSyncUpdate( new Date( System.currentTimeMillis() ) );
        // prev takes the type held before this call; for example an existing Synced record put
        // with Update ends as prev Synced, type Update.
        putSyncData.setSyncTypePrev( putSyncData.getSyncType() );
        putSyncData.setSyncType( syctype );
        // Every put resets the status to "nop", which clears any "target" or "end" left by an
        // earlier sync pass.
        putSyncData.setSyncStatus( "nop" );

        // The result is whatever putMetaDataTrans returns, so false means the staged write failed.
        return putMetaDataTrans( putSyncData, ctx );
    }

    /**
     * Thin wrapper that fixes the sync type to New; the same holds for the Update and Delete
     * wrappers below.
     */
    public boolean putNewSyncInfo( String entityId, DmManagedObjectContext ctx ){

        return putSyncInfo( entityId, DmEntitySyncType.New, ctx );
    }

    public boolean putUpdateSyncInfo( String entityId, DmManagedObjectContext ctx ){

        return putSyncInfo( entityId, DmEntitySyncType.Update, ctx );
    }

    public boolean putDeleteSyncInfo( String entityId, DmManagedObjectContext ctx ){

        return putSyncInfo( entityId, DmEntitySyncType.Delete, ctx );
    }

    /**
     * Undoes a Delete mark by restoring the type stored in prev, falling back to creating a New
     * record when none exists.
     */
    public boolean revertFromDeleteSyncInfo( String entityId, DmManagedObjectContext ctx ){

        boolean ret;
        DmLibraryContentsSyncData syncData = getMetaData( entityId, ctx );
        if ( syncData == null ) {
            // With no stored record there is nothing to restore, so a New record is written
            // through putSyncInfo instead.
            ret = putNewSyncInfo( entityId, ctx );
        } else {
            DmLibraryContentsSyncData putSyncData = syncData;
            // Type and prev are swapped around Delete; for example type Delete, prev Synced
            // becomes type Synced, prev Delete, while the status is left as it was.
            putSyncData.setSyncType( putSyncData.getSyncTypePrev() );
            putSyncData.setSyncTypePrev( DmEntitySyncType.Delete );
            putSyncData.setSyncUpdate( new Date( System.currentTimeMillis() ) );
            ret = putMetaDataTrans( putSyncData, ctx );
        }

        return ret;
    }

    //==========================================================================
    //
    // MARK: - delete operations
    //
    //==========================================================================
    public boolean deleteMetaDataTransForLibrary( String entityId, DmManagedObjectContext ctx ){

        // This stays true; the method returns false only through the catch below.
        boolean succeeded = true;

        // The record is looked up in the caller's context so the delete and the later registration
        // act on the object held by that transaction.
        DmManagedObjectBase metadata = getMetaData( entityId, ctx );

        try {
            DmManagedObjectRequest request = createMyFetchRequest();
            // The core manager performs the delete with a request built for this entity type,
            // inside the caller's ctx.
            m_coreDataManager.deleteManagedObject( request,metadata, ctx );
        } catch (Exception exception) {
            // Any exception from the delete is logged and reported as false, and the object is
            // then not registered with the context.
            CmLog.warn("delete meta data transaciton occurs error:%s", exception.getMessage());
            return false;
        }

        // ctx registration...
        ctx.addTransactionObject( metadata );
        // Reached only after the delete call returned and the object was added to the context's
        // transaction objects.
        return succeeded;
    }
    
    //==========================================================================
    //
    // MARK: - management sync information
    //
    //==========================================================================

    public boolean containsNewSyncInfo( String entityId ) {

        // This uses the base class's single-argument getMetaData, not the context-taking override
        // below, and the result is cast to the record type.
        DmLibraryContentsSyncData syncData = (DmLibraryContentsSyncData)getMetaData( entityId );
        // True only when a record exists and its current type is New; a missing record and any
        // other type both give false.
        return (syncData != null && syncData.getSyncType() == DmEntitySyncType.New)? true : false;
    }

    public boolean containsUpdateSyncInfo( String entityId ) {

        DmLibraryContentsSyncData syncData = (DmLibraryContentsSyncData)getMetaData( entityId );
        // Same test as containsNewSyncInfo, but for type Update.
        return (syncData != null && syncData.getSyncType() == DmEntitySyncType.Update)? true : false;
    }

    public boolean containsDeleteSyncInfo( String entityId ) {

        DmLibraryContentsSyncData syncData = (DmLibraryContentsSyncData)getMetaData( entityId );
        // Same test again, for type Delete.
        return (syncData != null && syncData.getSyncType() == DmEntitySyncType.Delete)? true : false;
    }

    /**
     * Collects the entity ids of every record whose current sync type equals the given one, in
     * sort-key order.
     */
    public ArrayList<String> getEntityIdListWithSyncType( DmEntitySyncType syncType ){

        synchronized ( m_coreDataManager ) {

            //---------------------------------------------------------
            // create request
            //---------------------------------------------------------

            final DmManagedObjectRequest request = createMyFetchRequest();

            //---------------------------------------------------------
            // prepare
            //---------------------------------------------------------

            final DmPredicate predicate = getPredicate();
            // The enum value is passed to where.eq directly instead of through a SelectArg bound
            // in the predicate's bindings map.
            Where<?, Integer> where = predicate.getPredicate();
            // A failed clause returns null rather than an empty list, so callers see null on a
            // query error and an empty list when nothing matches.
            try {
                where.eq( "syncType", syncType );
            } catch( SQLException e ) {
                CmLog.error( "Unable to create where Clause" );
                return null;
            }

            //-----------------------------------------------------------
            // create commonSortDescriptors
            //-----------------------------------------------------------

            final String sortFunc = DmLibraryContentsSyncData.sortKeyItemOfString();
            final DmSortDescriptor sortDesc = new DmSortDescriptor( sortFunc, true );
            ArrayList<DmSortDescriptor> sortDescArray = new ArrayList<DmSortDescriptor>();
            sortDescArray.add( sortDesc );

            //-----------------------------------------------------------
            // execute query
            //-----------------------------------------------------------

            final DmManagedObjectContext commonContext = m_coreDataManager.managedObjectContext();
            // Single-record lookups pass 0, 1 and take the first element; here 0, 0 is passed and
            // every row returned is collected.
            ArrayList<DmManagedObjectBase> fetchResults = m_coreDataManager.executeFetchRequest( request, commonContext, predicate, sortDescArray, 0, 0 );

            ArrayList<String> results = new ArrayList<String>();
            // Only entity ids are copied out, so callers receive plain strings rather than the
            // managed objects from the common context.
            for( DmManagedObjectBase data : fetchResults ) {
                results.add( data.getEntityId() );
            }

            return results;
        }
    }

    //==========================================================================
    //
    // MARK: - find operations
    //
    //==========================================================================

    public DmLibraryContentsSyncData getMetaDataWithClientId( final String clientId ) {

        // Same query as getMetaDataWithServerResourceId, but matching the entityId column, and it
        // reads through the common context rather than a caller's context.
        synchronized ( m_coreDataManager ) {

            //---------------------------------------------------------
            // create request
            //---------------------------------------------------------

            final DmManagedObjectRequest request = createMyFetchRequest();

            //---------------------------------------------------------
            // prepare
            //---------------------------------------------------------

            final DmPredicate predicate = getPredicate();

            Where<?, Integer> where = predicate.getPredicate();
            HashMap<SelectArg, String> bindings = predicate.getBindings();
            final SelectArg selectArg = new SelectArg();
            // The client id is bound through a SelectArg and registered in the predicate's
            // bindings so it is supplied as a query argument.
            bindings.put( selectArg, clientId );
            try {
                where.eq( "entityId", selectArg );
            } catch( SQLException e ) {
                CmLog.error( "Unable to create where Clause" );
                return null;
            }

            //-----------------------------------------------------------
            // create commonSortDescriptors
            //-----------------------------------------------------------

            final String sortFunc = DmLibraryContentsSyncData.sortKeyItemOfString();
            final DmSortDescriptor sortDesc = new DmSortDescriptor( sortFunc, true );
            ArrayList<DmSortDescriptor> sortDescArray = new ArrayList<DmSortDescriptor>();
            sortDescArray.add( sortDesc );

            //-----------------------------------------------------------
            // execute query
            //-----------------------------------------------------------

            ArrayList<DmManagedObjectBase> results = m_coreDataManager.executeFetchRequest( request, m_coreDataManager.managedObjectContext(), predicate, sortDescArray, 0, 1 );

            // First row in sort-key order, or null when nothing matches.
            DmLibraryContentsSyncData data = null;
            if (results != null && results.size() > 0) {
                data = (DmLibraryContentsSyncData)results.get( 0 );
            }

            return data;
        }
    }

    /**
     * Same lookup as the one-argument version, except the fetch runs in the given ctx, so it can
     * see records staged in that context's transaction.
     */
    public DmLibraryContentsSyncData getMetaDataWithClientId( final String clientId, DmManagedObjectContext ctx ) {

        // The core manager is still used as the lock even though the query targets the caller's
        // context.
        synchronized ( m_coreDataManager ) {

            //---------------------------------------------------------
            // create request
            //---------------------------------------------------------

            final DmManagedObjectRequest request = createMyFetchRequest();

            //---------------------------------------------------------
            // prepare
            //---------------------------------------------------------

            final DmPredicate predicate = getPredicate();

            Where<?, Integer> where = predicate.getPredicate();
            HashMap<SelectArg, String> bindings = predicate.getBindings();
            final SelectArg selectArg = new SelectArg();
            bindings.put( selectArg, clientId );
            try {
                where.eq( "entityId", selectArg );
            } catch( SQLException e ) {
                CmLog.error( "Unable to create where Clause" );
                return null;
            }

            //-----------------------------------------------------------
            // create commonSortDescriptors
            //-----------------------------------------------------------

            final String sortFunc = DmLibraryContentsSyncData.sortKeyItemOfString();
            final DmSortDescriptor sortDesc = new DmSortDescriptor( sortFunc, true );
            ArrayList<DmSortDescriptor> sortDescArray = new ArrayList<DmSortDescriptor>();
            sortDescArray.add( sortDesc );

            //-----------------------------------------------------------
            // execute query
            //-----------------------------------------------------------

            ArrayList<DmManagedObjectBase> results = m_coreDataManager.executeFetchRequest( request, ctx, predicate, sortDescArray, 0, 1 );

            // The fetch is limited to one row and the first row is returned, or null when there is
            // none.
            DmLibraryContentsSyncData data = null;
            if (results != null && results.size() > 0) {
                data = (DmLibraryContentsSyncData)results.get( 0 );
            }

            return data;
        }
    }

    /**
     * No condition is added to the predicate, so the ids of all records that getPredicate's
     * predicate matches are returned, whatever their sync type.
     */
    public ArrayList<String> getAllSyncTypeEntityIdListWithLibraryType(){

        // Same locking and sort order as getEntityIdListWithSyncType.
        synchronized ( m_coreDataManager ) {

            //---------------------------------------------------------
            // create request
            //---------------------------------------------------------

            final DmManagedObjectRequest request = createMyFetchRequest();

            //---------------------------------------------------------
            // prepare
            //---------------------------------------------------------

            final DmPredicate predicate = getPredicate();

            //-----------------------------------------------------------
            // create commonSortDescriptors
            //-----------------------------------------------------------

            final String sortFunc = DmLibraryContentsSyncData.sortKeyItemOfString();
            final DmSortDescriptor sortDesc = new DmSortDescriptor( sortFunc, true );
            ArrayList<DmSortDescriptor> sortDescArray = new ArrayList<DmSortDescriptor>();
            sortDescArray.add( sortDesc );

            //-----------------------------------------------------------
            // execute query
            //-----------------------------------------------------------

            final DmManagedObjectContext commonContext = m_coreDataManager.managedObjectContext();
            // The common read context is used and the 0, 0 arguments are passed, as in the other
            // list queries.
            ArrayList<DmManagedObjectBase> fetchResults = m_coreDataManager.executeFetchRequest( request, commonContext, predicate, sortDescArray, 0, 0 );

            // Only ids are returned, in the order the fetch produced them.
            ArrayList<String> results = new ArrayList<String>();
            for( DmManagedObjectBase data : fetchResults ) {
                results.add( data.getEntityId() );
            }

            return results;
        }
    }

    //==========================================================================
    //
    // MARK: - update Contents Sync info
    //
    //==========================================================================
    public boolean putContentsSyncDataForUpdate( final String entityId ){

        // Opens the update context and runs the context-taking overload inside a transaction, so
        // the read and the write of the record are committed together or not at all.
        final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate();
        final DmManagedObjectRequest request = createMyFetchRequest();

        // This local is separate from the same-named variable inside the callable; it is set from
        // whether executeInTransaction completed without an exception.
        boolean succeeded;
        try {
            executeInTransaction(ctx, request, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // This resolves to the two-argument overload, since the call passes both
                    // entityId and ctx.
                    boolean succeeded = putContentsSyncDataForUpdate(entityId, ctx);
                    if (!succeeded) {
                        throw new Exception();
                    }
                    return null;
                }
            });
            // Reached only when executeInTransaction returned normally, which means the callable
            // did not throw.
            succeeded = true;
        } catch (Exception e) {
            CmLog.error("Unable to put contents sync data for update");
            // Any exception, whether raised inside the callable or by executeInTransaction itself,
            // is reported as false.
            succeeded = false;
        }
        return succeeded;
    }

    /**
     * Marks an entity as changed, creating its record as New when none exists, and stages the
     * write in the caller's ctx.
     */
    public boolean putContentsSyncDataForUpdate( String entityId, DmManagedObjectContext ctx ){

        // The lookup uses the caller's context so a record created earlier in the same transaction
        // is found instead of duplicated.
        DmLibraryContentsSyncData meta = getMetaData( entityId, ctx );
        DmLibraryContentsSyncData mmeta;
        if ( meta != null ) {
            mmeta = meta;
        }
        else {
            // A brand-new record starts as type New, so the transitions below leave it New, since
            // an entity never synced stays New when edited.
            mmeta = (DmLibraryContentsSyncData)newMutableDataObject();
            mmeta.setEntityId( entityId );
            mmeta.setSyncType( DmEntitySyncType.New );
        }

        // Synced becomes Update with prev Synced; for example a record synced earlier and then
        // edited ends as prev Synced, type Update.
        if ( mmeta.getSyncType() == DmEntitySyncType.Synced ) {
            mmeta.setSyncTypePrev( DmEntitySyncType.Synced );
            mmeta.setSyncType( DmEntitySyncType.Update );

        }
        else if ( mmeta.getSyncType() == DmEntitySyncType.Delete ) {
            // A Delete mark is replaced by Update with prev Delete, so editing after a pending
            // delete turns it back into an update; records already New or Update keep their type.
            mmeta.setSyncTypePrev( DmEntitySyncType.Delete );
            mmeta.setSyncType( DmEntitySyncType.Update );
        }
        // The sync timestamp and the "nop" status are set on every path, including records whose
        // type did not change.
        mmeta.setSyncUpdate( new Date( System.currentTimeMillis() ) );
        mmeta.setSyncStatus( "nop" );

        // Success depends only on the staged write; the caller's transaction decides when it is
        // committed.
        return putMetaDataTrans( mmeta, ctx );
    }

    //==========================================================================
    //
    // MARK: - delete Contents Sync info
    //
    //==========================================================================
    public boolean putContentsSyncDataForDelete(final String entityId) {

        // Same transaction wrapper as putContentsSyncDataForUpdate, but running the delete
        // overload.
        final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate();
        final DmManagedObjectRequest request = createMyFetchRequest();

        boolean succeeded;
        try {
            // A false result from the overload is turned into an exception, which reaches the
            // catch below as a logged error and a false return.
            executeInTransaction(ctx, request, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    boolean succeeded = putContentsSyncDataForDelete(entityId, ctx);
                    if (!succeeded) {
                        throw new Exception();
                    }
                    return null;
                }
            });
            succeeded = true;
        } catch (Exception e) {
            CmLog.error("Unable to put contents sync data for delete");
            succeeded = false;
        }
        return succeeded;
    }

    public boolean putContentsSyncDataForDelete( String entityId, DmManagedObjectContext ctx ){

        // Stays false when no record exists, so deleting an untracked entity reports failure after
        // logging a warning.
        boolean succeeded = false;

        // Looked up in the caller's context so records staged earlier in the same transaction are
        // seen.
        DmLibraryContentsSyncData meta = getMetaData( entityId, ctx );
        if ( meta != null ) {
            DmLibraryContentsSyncData mmeta = meta;
            // A record still of type New is removed outright instead of being marked Delete.
            if ( mmeta.getSyncType() == DmEntitySyncType.New ) {
                succeeded = deleteMetaDataTrans( entityId, ctx );
            }
            else {
                // Any other type is kept in prev and replaced by Delete; for example prev Synced,
                // type Update becomes prev Update, type Delete with status "nop".
                mmeta.setSyncTypePrev( mmeta.getSyncType() );
                mmeta.setSyncType( DmEntitySyncType.Delete );
                mmeta.setSyncUpdate( new Date( System.currentTimeMillis() ) );
                mmeta.setSyncStatus( "nop" );
                succeeded = putMetaDataTrans( mmeta, ctx );
            }
        }
        else {
            // getType() here is the subclass's library type, or null when the subclass does not
            // override it.
            CmLog.warn("library contents sync metadata id:%s, type:%s is not exists. delete skipped...", entityId, getType());
        }
        return succeeded;
    }

    //==========================================================================
    //
    // MARK: - initialize sync status
    //
    //==========================================================================

    public boolean initSyncStatus() {

        // All matching records are fetched and updated inside one transaction in the update
        // context.
        final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate();
        final DmManagedObjectRequest request = createMyFetchRequest();

        boolean succeeded;
        try {
            // Only an exception thrown from the callable, or from executeInTransaction itself,
            // makes this method return false.
            executeInTransaction(ctx, request, new Callable<Void>() {
                @Override
                public Void call() throws Exception {

                    // A fresh predicate is taken for this query instead of reusing the request's
                    // own predicate.
                    DmPredicate predicate = getPredicate();
                    // The chained or() calls build a single condition matching any of the three
                    // pending types, so records of type Synced are left out.
                    Where<?, Integer> where = predicate.getPredicate();

                    //
                    // create where clause(new, update, delete status)
                    //
                    try {
                        where.eq("syncType", DmEntitySyncType.New).
                                or().eq("syncType", DmEntitySyncType.Update).
                                or().eq("syncType", DmEntitySyncType.Delete);
                    } catch (SQLException e) {
                        // A clause failure is logged and rethrown so the transaction is abandoned
                        // before any status is changed.
                        CmLog.error("Unable to create where Clause");
                        throw new Exception();
                    }

                    //
                    // execute query
                    //
                    ArrayList<DmManagedObjectBase> result = m_coreDataManager.executeFetchRequest(request, ctx, predicate, null, 0, 0);

                    //
                    // syncstatus update
                    //
                    for (DmManagedObjectBase data : result) {
                        // Every fetched row is assumed to be a contents sync record, which holds
                        // because the fetch request comes from createMyFetchRequest for this
                        // manager.
                        DmLibraryContentsSyncData syncData = (DmLibraryContentsSyncData) data;

                        DmLibraryContentsSyncData updateData = syncData;
                        // Pending records get status "target", marking them for the coming sync
                        // pass; their type and prev are not touched.
                        updateData.setSyncStatus("target");

                        // The boolean from putMetaDataTrans is not checked here, so the loop goes
                        // on to the next row whatever the write returned.
                        putMetaDataTrans(updateData, ctx);
                    }

                    return null;
                }
            });
            // True means the transaction wrapper finished without an exception, not that every row
            // write succeeded.
            succeeded = true;
        } catch (Exception e) {
            CmLog.error("Unable to init sync status");
            succeeded = false;
        }
        return succeeded;
    }

    //==========================================================================
    //
    // MARK: - metadata access
    //
    //==========================================================================
    @Override
    public DmLibraryContentsSyncData getMetaData(String entityId, DmManagedObjectContext ctx ){

        // Holds the core manager's lock while the query runs, like the other lookups, even when
        // the caller supplies its own context.
        synchronized ( m_coreDataManager ) {

            DmLibraryContentsSyncData data;

            // A null id returns null without querying, so callers such as putSyncInfo treat it as
            // a missing record.
            if ( entityId == null ) {
                data = null;
            }
            else {
                //---------------------------------------------------------
                // create request
                //---------------------------------------------------------

                final DmManagedObjectRequest request = createMyFetchRequest();
                //---------------------------------------------------------
                // prepare
                //---------------------------------------------------------

                final DmPredicate predicate = getPredicate();

                Where<?, Integer> where = predicate.getPredicate();
                HashMap<SelectArg, String> bindings = predicate.getBindings();
                final SelectArg selectArg = new SelectArg();
                // The id is bound as a SelectArg and registered in the predicate's bindings so it
                // is passed to the query as an argument.
                bindings.put( selectArg, entityId );
                try {
                    where.eq( "entityId", selectArg );
                } catch( SQLException e ) {
                    CmLog.error( "Unable to create where Clause" );
                    return null;
                }

                //-----------------------------------------------------------
                // execute query
                //-----------------------------------------------------------

                ArrayList<DmManagedObjectBase> result = m_coreDataManager.executeFetchRequest( request, ctx, predicate, null, 0, 1 );

                // No sort order is given, so when more than one row shares the id the row returned
                // is whichever the store yields first.
                if (result != null && 1 <= result.size()) {
                    data = (DmLibraryContentsSyncData)result.get( 0 );
                }
                else {
                    data = null;
                }
            }
            return data;
        }
    }

    //==========================================================================
	//
	// MARK: - clear all sync info
	//
	//==========================================================================

    public  boolean disconnectAndResetAllSyncInfo(){

		// The reset runs in the update context, inside a single transaction that covers every row.
		final DmManagedObjectContext ctx = m_coreDataManager.managedObjectContextForUpdate();
		final DmManagedObjectRequest request = createMyFetchRequest();

        boolean succeeded;
        try {
            // Rows are removed or reset one by one inside the callable, and ctx.reset is called
            // only after all of them have been handled.
            executeInTransaction(ctx, request, new Callable<Void>() {
                @Override
                public Void call() throws Exception {

                    // The request's own predicate is used with no condition added, so every row
                    // the request matches is visited.
                    DmPredicate predicate = request.predicate();

                    //
                    // execute query
                    //
                    ArrayList<DmManagedObjectBase> result = m_coreDataManager.executeFetchRequest(request, ctx, predicate, null, 0, 0);

                    //
                    // update all status
                    //
                    for (DmManagedObjectBase data : result) {
                        // Rows without an entity id are skipped entirely, neither deleted nor
                        // reset.
                        if (data.getEntityId() != null) {

                            DmLibraryContentsSyncData resetData = (DmLibraryContentsSyncData) data;

                            // Rows marked Delete are passed to deleteMetaDataTrans and skip the
                            // reset below.
                            if (resetData.getSyncType() == DmEntitySyncType.Delete) {
                                // The delete goes through deleteMetaDataTrans in the same ctx; its
                                // result is not checked.
                                deleteMetaDataTrans(resetData.getEntityId(), ctx);
                                continue;
                            }

                            // Every remaining record is returned to the state of content never
                            // synchronised: type New, status "nop", and no server link.
                            resetData.setSyncStatus("nop");
                            // prev is left as it was, so a later revertFromDeleteSyncInfo would
                            // still see the type held before the reset.
                            resetData.setSyncType(DmEntitySyncType.New);
                            // Clearing the server id and the last synced revision removes the link
                            // to any server copy, so a later sync treats the entity as new.
                            resetData.setServerId(null);
                            resetData.setLastSyncedRevision(null);
                            // Both timestamps are set to now through DmUtils' number conversion
                            // rather than new Date(System.currentTimeMillis()) as used elsewhere.
                            resetData.setServerUpdate(DmUtils.dateFromNumber(DmUtils.nowDateAsNumber()));
                            resetData.setSyncUpdate(DmUtils.dateFromNumber(DmUtils.nowDateAsNumber()));
                            putMetaDataTrans(resetData, ctx);
                        }
                    }
                    // Called once, after all rows have been deleted or reset, with the same
                    // request, and still inside the transaction.
                    ctx.reset(request);
                    return null;
                }
            });
            // True means the transaction wrapper completed without an exception; the individual
            // delete and put results inside the loop are not checked.
            succeeded = true;
        } catch (Exception e) {
            CmLog.error("Unable to disconnect and reset all sync info");
            succeeded = false;
        }
        return succeeded;
	}

}
