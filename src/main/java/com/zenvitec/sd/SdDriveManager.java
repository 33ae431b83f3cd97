/*
 * Keeps the app's list of drives in a local store and hands out one document manager per drive,
 * each wired to that drive's contents database and a cloud-service context. Every method that
 * reads or writes opens a short-lived child context from the main context manager and closes it in
 * a finally block; writes run through performBlock and then callInTransaction. Document managers
 * are cached by drive id and rebuilt once their context manager reports it is discarded. Clearing
 * a drive turns its row into a discarded-drive row, and an optional background thread later
 * deletes that drive's files and rows. The class also holds the invited-drive list fetched from
 * the cloud service, the current drive and folder in user defaults, and a location id stored on
 * disk.
 */
package com.zenvitec.sd;

import android.database.SQLException;
import android.os.Handler;
import android.os.HandlerThread;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsGetProvDriveEntryParam;
import com.zenvitec.cs.dc.response.CsGetProvDriveEntryResponse;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.sd.beans.SdDriveBean;
import com.zenvitec.sd.beans.SdInvitedDriveBean;
import com.zenvitec.sd.cs.SdCloudServiceContext;
import com.zenvitec.sd.entities.SdMODiscardedDrive;
import com.zenvitec.sd.entities.SdMODrive;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public class SdDriveManager
{
    /**
     * Created lazily by getInstance and shared from then on.
     */
    private static SdDriveManager _instance = null;

    /**
     * Main context manager; each method creates its short-lived child contexts from it.
     */
    protected SdDriveMOCManager m_managedObjectContextManager;
    /**
     * Query and update helper for drive rows; every call is given the child context to work in.
     */
    protected SdDriveMOManager m_managedObjectManager;
    /**
     * Document managers keyed by drive id. A discarded entry is not removed;
     * getDocumentManagerByDriveId overwrites it with a freshly built manager.
     */
    private ConcurrentHashMap<String, SdDriveDocumentManager> m_driveDocumentManagerMap = new ConcurrentHashMap<String, SdDriveDocumentManager>();
    /**
     * Raw invited-drive entries from the cloud. Reads and writes hold the lock on this object, and
     * the list is replaced as a whole rather than changed in place.
     */
    protected List<Map<String, Object>> m_invitedDriveList;
    /**
     * Created on the first cleanup request in clearDrive and reused for every later one.
     */
    protected HandlerThread m_cleanupHandlerThread;
    /**
     * Filled on the first successful getLocationId call and returned from then on.
     */
    protected String m_locationId;

	/**
	 * Expects a context manager whose main context is already set up; getInstance calls
	 * setupMainContext before passing it in.
	 */
	public SdDriveManager( final SdDriveMOCManager managedObjectContextManager )
    {
        m_managedObjectContextManager = managedObjectContextManager;
        m_managedObjectManager = new SdDriveMOManager();
        m_invitedDriveList = new ArrayList<Map<String, Object>>();
    }

    public static SdDriveManager getInstance()
    {
        // The first call builds the main context manager and sets up its main context before the
        // instance is created.
        if ( _instance == null )
        {
            SdDriveMOCManager driveMOCManager = new SdDriveMOCManager();
            driveMOCManager.setupMainContext();
            _instance = new SdDriveManager( driveMOCManager );
        }

        return _instance;
    }

    public SdDriveMOCManager getManagedObjectContextManager()
    {
        return m_managedObjectContextManager;
    }

    /**
     * Returns the cached manager while it is live; otherwise it loads the drive row, builds a new
     * manager and caches it. The method is synchronized, so two callers cannot build two managers
     * for the same id at once.
     */
    public synchronized SdDriveDocumentManager getDocumentManagerByDriveId( final String driveId )
    {
        SdDriveDocumentManager documentManager = m_driveDocumentManagerMap.get( driveId );

        // A manager discarded by clearDrive or discardDocumentManagerByDriveId fails this test and
        // is rebuilt from the current drive row.
        if ( (documentManager != null) && (documentManager.getManagedObjectContextManager().isDiscarded() == false) )
        {
            return documentManager;
        }

        final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();

        try
        {
            SdMODrive driveObject = m_managedObjectManager.getDriveById( driveId, childContext );

            if ( driveObject == null )
            {
                // With no drive row, nothing is built or cached, and the value read from the map
                // is returned unchanged (null when nothing was cached).
                return documentManager;
            }

            SdDriveContentsMOCManager driveContentsMOCManager
                = new SdDriveContentsMOCManager( driveObject.getId(), driveObject.getLocalCacheId() );

            // The contents database's main context is set up only when its file already exists;
            // otherwise the manager gets a context manager that has not been set up.
            if ( driveContentsMOCManager.isDbFileExists() )
            {
                driveContentsMOCManager.setupMainContext();
            }

            // The cloud context is keyed by the drive id and seeded with the home dir and
            // maintenance text stored on the drive row.
            SdCloudServiceContext driveCloudServiceContext = new SdCloudServiceContext( driveObject.getId() );
            driveCloudServiceContext.setHomeDir( driveObject.getHomeDir() );
            driveCloudServiceContext.setMaintenanceText( driveObject.getMaintenanceText() );

            documentManager = new SdDriveDocumentManager( driveContentsMOCManager, driveCloudServiceContext );

            // Overwrites any discarded entry for this id, so later calls hit the fast path above.
            m_driveDocumentManagerMap.put( driveId, documentManager );
        }
        catch ( Exception e )
        {
            CmLog.error("[SdDriveManager] :: ERROR getDocumentManagerByDriveId: %s", e.getMessage());
            // Any exception yields null, even one thrown after a manager was built.
            documentManager = null;
        }
        finally
        {
            if ( childContext != null )
            {
                childContext.close();
            }
        }

        return documentManager;
    }

    /**
     * Copies id, name, owner, type and status from the stored row into a new bean. Returns null
     * when no child context can be made, when no row exists, or on any exception.
     */
    public SdDriveBean getDriveById( final String idvalue )
    {
        SdDriveBean bean = null;
        final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();

        if ( childContext == null )
        {
            return bean;
        }

        try
        {
            SdMODrive driveObject = m_managedObjectManager.getDriveById(idvalue, childContext);
            if ( driveObject == null )
            {
                return bean;
            }

            bean = new SdDriveBean();
            bean.setDriveId( driveObject.getId() );
            bean.setName( driveObject.getName() );
            bean.setOwner( driveObject.getOwner() );
            bean.setType( driveObject.getType() );
            bean.setStatus( driveObject.getStatus() );
        }
        catch ( Exception e )
        {
            CmLog.error("[SdDriveManager] :: ERROR getDriveById: %s", e.getMessage());
            bean = null;
        }
        finally
        {
            if ( childContext != null )
            {
                childContext.close();
            }
        }

        return bean;
    }

    /**
     * Always returns a non-null list: empty when there is no child context. An exception partway
     * through the loop leaves the beans converted so far in the result.
     */
    public List<SdDriveBean> getDriveAll()
    {
        List<SdDriveBean> driveList = new ArrayList<SdDriveBean>();

        final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();

        if ( childContext == null )
        {
            return driveList;
        }

        try
        {
            List<SdMODrive> drives = m_managedObjectManager.getDriveAll( childContext );

            if ( drives != null )
            {
                for ( SdMODrive moDrive : drives )
                {
                    SdDriveBean bean = new SdDriveBean();
                    bean.setDriveId( moDrive.getId() );
                    bean.setName( moDrive.getName() );
                    bean.setOwner( moDrive.getOwner() );
                    bean.setType( moDrive.getType() );
                    bean.setStatus( moDrive.getStatus() );

                    driveList.add( bean );
                }
            }
        }
        catch ( Exception e )
        {
            CmLog.error("[SdDriveManager] :: ERROR getDriveAll: %s", e.getMessage());
        }
        finally
        {
            if ( childContext != null )
            {
                childContext.close();
            }
        }

        return driveList;
    }

    /**
     * Moves the drive row to the discarded-drive table and marks any cached document manager as
     * discarded, then chooses the success or failure callback from errorValue. With cleanup set,
     * it also queues removal of the files of all discarded drives.
     */
    public void clearDrive( final String driveId,
        final boolean cleanup,
        final SdSuccessBlock successBlock,
        final SdFailureBlock failureBlock )
    {
        if ( driveId == null )
        {
            callFailure( failureBlock, new SdError( SdErrCode.ArgumentIsNilError ) );
            return;
        }

        // Fetched before the transaction so the manager now in use can be discarded afterwards; it
        // is null when the drive is unknown.
        final SdDriveDocumentManager ddmgr = getDocumentManagerByDriveId( driveId );
        final SdValue<SdError> errorValue = new SdValue<SdError>();
        final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();

        try
        {
            if ( childContext != null )
            {
                childContext.performBlock( new SdBlock<Void>() {
                        @Override
                        public Void call() throws Exception {
                            try
                            {
                                // The discarded row, holding the id and local cache id that
                                // cleanup needs to find the files, is created before the drive row
                                // is deleted, and both steps run in one transaction call.
                                childContext.callInTransaction(new Callable<Void>() {

                                        @Override
                                        public Void call() throws Exception {
                                            SdMODrive moDrive = m_managedObjectManager.getDriveById( driveId, childContext );
                                            // An unknown id is not an error: the transaction does
                                            // nothing and success is still reported.
                                            if ( moDrive != null ) {
                                                SdMODiscardedDrive moDiscardedDrive = new SdMODiscardedDrive();
                                                moDiscardedDrive.setId( moDrive.getId() );
                                                moDiscardedDrive.setLocalCacheId( moDrive.getLocalCacheId() );
                                                m_managedObjectManager.createDiscardedDrive( moDiscardedDrive, childContext );
                                                m_managedObjectManager.deleteDrive( moDrive, childContext );
                                            }

                                            return null;
                                        }
                                    }
                                );

                                // Runs only after callInTransaction returns without throwing, so a
                                // failed transaction leaves the cached manager live.
                                if ( ddmgr != null )
                                {
                                    ddmgr.getManagedObjectContextManager().discard();
                                }
                            }
                            catch ( SQLException e)
                            {
                                // Only SQLException is turned into DataSaveFailedError here; any
                                // other exception leaves this block.
                                errorValue.setValue( new SdError( SdErrCode.DataSaveFailedError ) );
                            }
                            return null;
                        }
                    }
                );
            }
            else
            {
                // No child context is reported as DriveIsDiscardError; the finally block still
                // runs before the return.
                callFailure( failureBlock, new SdError( SdErrCode.DriveIsDiscardError ) );
                return;
            }
        }
        catch ( Exception e )
        {
            errorValue.setValue( new SdError( SdErrCode.UnkownError ) );
        }
        finally
        {
            if ( childContext != null )
            {
                childContext.close();
            }
        }

        if ( errorValue.getValue() == null )
        {
            // Success is reported before cleanup is queued, so the callback does not wait for any
            // files to be deleted.
            callSuccess( successBlock, new HashMap<String, Object>() );
            if( cleanup ) {
                // The thread is started once and kept alive; each request posts a new Runnable to
                // its looper, so cleanups run one after another.
                if ( m_cleanupHandlerThread == null )
                {
                    m_cleanupHandlerThread = new HandlerThread( "sd_cleanupHandler" );
                    m_cleanupHandlerThread.start();
                }
                Handler handler = new Handler( m_cleanupHandlerThread.getLooper() );
                handler.post( new Runnable() {
                        @Override
                        public void run() {
                            // Processes every discarded-drive row, not only the drive just
                            // cleared.
                            clearnupDiscardedDrives();
                        }
                    });
            }
        }
        else
        {
            callFailure( failureBlock, errorValue.getValue() );
        }
    }

    /**
     * For each discarded-drive row, deletes the thumbnail dir, then the contents dir, then the
     * database dir, and only after that deletes the row. An exception stops the loop, leaving the
     * remaining rows for a later run; it is logged, not rethrown.
     */
    public void clearnupDiscardedDrives()
    {
        final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();

        String driveId;
        String localCacheId;
        try
        {
            List<SdMODiscardedDrive> discardedDrives = m_managedObjectManager.getDiscardedDriveAll( childContext );
            for ( final SdMODiscardedDrive discardedDrive : discardedDrives )
            {
                driveId = discardedDrive.getId();
                localCacheId = discardedDrive.getLocalCacheId();
                // The database dir path comes from SdDriveContentsMOCManager, and the contents and
                // thumbnail paths come from the drive dir name that SdDriveDocumentManager builds
                // from the same id and cache id.
                File dbFileDir = new File( SdDriveContentsMOCManager.getDatabaseFileDirWithDriveId( driveId, localCacheId ) );

                String driveDirName = SdDriveDocumentManager.dirNameForDrive( driveId, localCacheId );
                File contentsDir = new File( SdDriveDocumentManager.documentContentsDirPathWithName( driveDirName ) );
                File thumbnailDir = new File( SdDriveDocumentManager.documentThumbnailDirPathWithName( driveDirName ) );

                CmUtils.deleteDirOrFile( thumbnailDir );
                CmUtils.deleteDirOrFile( contentsDir );
                CmUtils.deleteDirOrFile( dbFileDir );

                // The row is handed over as the block's argument; the local variable inside
                // shadows the loop variable.
                childContext.performBlock( new SdParameterizedBlock<Void,SdMODiscardedDrive>( discardedDrive ) {
                        @Override
                        public Void call() throws Exception {
                            SdMODiscardedDrive discardedDrive = getArgument();
                            m_managedObjectManager.deleteDiscardedDrive( discardedDrive, childContext );

                            return null;
                        }
                    }
                );
            }
        }
        catch ( Exception e )
        {
            CmLog.error("[SdDriveManager] :: ERROR clearnupDiscardedDrives: %s", e.getMessage());
        }
        finally
        {
            if ( childContext != null )
            {
                childContext.close();
            }
        }
    }

    /**
     * Sets the given bits on the stored status by OR, for example old 0b0101 with status 0b0010
     * gives 0b0111. Returns false when no child context can be made, the drive is missing, or an
     * exception occurs.
     */
    public boolean putDriveStatusOn( final String driveId, final int status )
    {
        final SdValue<Boolean> errorValue = new SdValue<Boolean>( false );
        final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();

        if ( childContext == null )
        {
            return false;
        }

        boolean hasError = false;
        try
        {
            childContext.performBlock( new SdBlock<Void>() {
                                           @Override
                                           public Void call() throws Exception {
                                               childContext.callInTransaction(new Callable<Void>() {

                                                       @Override
                                                       public Void call() throws Exception {
                                                           SdMODrive moDrive = m_managedObjectManager.getDriveById( driveId, childContext );
                                                           if ( moDrive == null ) {
                                                               errorValue.setValue( true );
                                                           } else {
                                                               int oldStatus = moDrive.getStatus();
                                                               moDrive.setStatus( oldStatus | status );
                                                               m_managedObjectManager.updateDrive( moDrive, childContext );
                                                           }

                                                           return null;
                                                       }
                                                   }
                                                );

                                               return null;
                                           }
                                       }
            );
            // The flag is set inside the transaction when no row exists, and is read only after
            // performBlock returns.
            hasError = errorValue.getValue();
        }
        catch ( Exception e )
        {
            CmLog.error("[SdDriveManager] :: ERROR putDriveStatusOn: %s", e.getMessage());
            hasError = true;
        }
        finally
        {
            if ( childContext != null )
            {
                childContext.close();
            }
        }

        if ( hasError == true )
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public boolean putDriveStatusOff( final String driveId, final int status )
    {
        // Mirrors putDriveStatusOn, but clears bits instead of setting them.
        final SdValue<Boolean> errorValue = new SdValue<Boolean>( false );
        final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();

        if ( childContext == null )
        {
            return false;
        }

        boolean hasError = false;
        try
        {
            childContext.performBlock( new SdBlock<Void>() {
                @Override
                public Void call() throws Exception {
                    childContext.callInTransaction(new Callable<Void>() {

                        @Override
                        public Void call() throws Exception {
                            SdMODrive moDrive = m_managedObjectManager.getDriveById( driveId, childContext );
                            if ( moDrive == null ) {
                                errorValue.setValue( true );
                            } else {
                                int oldStatus = moDrive.getStatus();
                                // old minus (old AND status) equals old AND NOT status. For
                                // example old 0b0111 with status 0b0110 gives 7 - 6 = 1, while old
                                // 0b0101 with status 0b0010 gives 5 - 0 = 5, leaving unset bits
                                // untouched.
                                moDrive.setStatus( oldStatus - ( oldStatus & status ) );
                                m_managedObjectManager.updateDrive( moDrive, childContext );
                            }

                            return null;
                        }
                    }
                    );

                    return null;
                }
            }
            );
            hasError = errorValue.getValue();
        }
        catch ( Exception e )
        {
            CmLog.error("[SdDriveManager] :: ERROR putDriveStatusOff: %s", e.getMessage());
            hasError = true;
        }
        finally
        {
            if ( childContext != null )
            {
                childContext.close();
            }
        }

        if ( hasError == true )
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Returns 0 for a drive with no bits set, and also when the drive is missing, no child context
     * can be made, or an error occurs.
     */
    public int getDriveStatus( final String driveId )
    {
        int status = 0;
        final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();

        if ( childContext == null )
        {
            return status;
        }

        try
        {
            SdMODrive moDrive = m_managedObjectManager.getDriveById( driveId, childContext );
            if ( moDrive != null )
            {
                status = moDrive.getStatus();
            }
        }
        catch ( Exception e )
        {
            CmLog.error("[SdDriveManager] :: ERROR getDriveStatus: %s", e.getMessage());
        }
        finally
        {
            if ( childContext != null )
            {
                childContext.close();
            }
        }

        return status;
    }

    /**
     * Marks the cached manager discarded but leaves it in the map; the next
     * getDocumentManagerByDriveId call rebuilds it. Does nothing when no manager is cached.
     */
    public synchronized void discardDocumentManagerByDriveId( final String driveId )
    {
        SdDriveDocumentManager documentManager = m_driveDocumentManagerMap.get( driveId );
        if ( documentManager != null )
        {
            documentManager.getManagedObjectContextManager().discard();
        }
    }

    /**
     * Renames the stored drive in a transaction. A missing drive still reports success; only a
     * null argument, no child context or an exception reports failure.
     */
    public void updateDriveName( final String driveId,
        final String driveName,
        final SdSuccessBlock successBlock,
        final SdFailureBlock failureBlock )
    {
        if ( (driveId == null) || (driveName == null) )
        {
            callFailure( failureBlock, new SdError( SdErrCode.ArgumentIsNilError ) );
            return;
        }

        final SdValue<SdError> errorValue = new SdValue<SdError>();
        final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();

        try
        {
            if ( childContext != null )
            {
                childContext.performBlock( new SdBlock<Void>() {
                        @Override
                        public Void call() throws Exception {
                            childContext.callInTransaction(new Callable<Void>() {

                                    @Override
                                    public Void call() throws Exception {
                                        SdMODrive driveObject = m_managedObjectManager.getDriveById( driveId, childContext );
                                        if ( driveObject != null ) {
                                            driveObject.setName( driveName );
                                            m_managedObjectManager.updateDrive( driveObject, childContext );
                                        }

                                        return null;
                                    }
                                }
                            );
                        return null;
                        }
                    }
                );
            }
            else
            {
                // No child context gives the same DriveIsDiscardError code that clearDrive uses.
                callFailure( failureBlock, new SdError( SdErrCode.DriveIsDiscardError ) );
                return;
            }
        }
        catch ( Exception e )
        {
            CmLog.error("[SdDriveManager] :: ERROR updateDriveName: %s", e.getMessage());
            errorValue.setValue( new SdError( SdErrCode.UnkownError ) );
        }
        finally
        {
            if ( childContext != null )
            {
                childContext.close();
            }
        }

        if ( errorValue.getValue() == null )
        {
            callSuccess( successBlock, new HashMap<String, Object>() );
        }
        else
        {
            callFailure( failureBlock, errorValue.getValue() );
        }
    }

    /**
     * Reads the id once from locationId.txt beside the database files, or creates a lowercase
     * random UUID and writes it there, then caches it. After an exception, whatever m_locationId
     * holds at that moment is returned, which may be null or an id that was never written.
     */
    public String getLocationId()
    {
        try
        {
            if ( m_locationId == null ) {
                StringBuilder fileNameBuilder = new StringBuilder();
                fileNameBuilder.append( "locationId.txt" );
                File locationIdFile = new File( SdManagedObjectContextManager.getDatabaseFilePathWithFileName( fileNameBuilder.toString() ) );
                if ( locationIdFile.exists() ) {
                    m_locationId = SdUtils.readFileAsString( locationIdFile );
                } else {
                    m_locationId =  UUID.randomUUID().toString().toLowerCase();
                    SdUtils.writeStringAsFile( m_locationId, locationIdFile );
                }

                CmLog.debug("locationId.txt:%s", m_locationId );
            }
        }
        catch ( Exception e )
        {
            CmLog.error("[SdDriveManager] :: ERROR getLocationId: %s", e.getMessage());
        }

        return m_locationId;
    }

    /**
     * A null driveId removes both the current drive and the current folder, so no folder is left
     * behind without a drive.
     */
    public void setCurrentDrive( final String driveId )
    {
        NtUserDefaults ud = NtUserDefaults.getInstance();
        if ( driveId != null )
        {
            ud.setValue( "SdCurrentDrive", driveId );
        }
        else
        {
            ud.removeValue( "SdCurrentDrive" );
            ud.removeValue( "SdCurrentFolder" );
        }
    }

    public String getCurrentDrive()
    {
        NtUserDefaults ud = NtUserDefaults.getInstance();
        return ud.getStringValue( "SdCurrentDrive" );
    }

    /**
     * Stored as one path string built by SdUtils.pathFromTags; getCurrentFolder turns it back into
     * tags with tagsFromPath.
     */
    public void setCurrentFolder( final List<String> tags )
    {
        NtUserDefaults ud = NtUserDefaults.getInstance();

        ud.setValue( "SdCurrentFolder", SdUtils.pathFromTags( tags ) );
    }

    public List<String> getCurrentFolder()
    {
        NtUserDefaults ud = NtUserDefaults.getInstance();
        String path = ud.getStringValue( "SdCurrentFolder" );

        return SdUtils.tagsFromPath( path );
    }

    /**
     * Converts the entries to beans while holding the lock; the returned list is new, and adding
     * to or removing from it does not affect the field.
     */
    public List<SdInvitedDriveBean> getInvitedDriveList()
    {
        List<SdInvitedDriveBean> invitedDriveList = new ArrayList<SdInvitedDriveBean>();

        synchronized( this )
        {
            for ( Map<String, Object> driveInfo : m_invitedDriveList ) {
                invitedDriveList.add( getInvitedDriveBean( driveInfo ) );
            }
        }

        return invitedDriveList;
    }

    /**
     * Keeps the caller's list reference as it is; getInvitedDriveList iterates it under the lock.
     */
    public void setInvitedDriveList( List<Map<String, Object>> driveList )
    {
        synchronized( this ) {
            m_invitedDriveList = driveList;
        }
    }

    public void clearInviedDriveList()
    {
        synchronized( this ) {
            m_invitedDriveList = new ArrayList<Map<String, Object>>();
        }
    }

    /**
     * Asks the cloud service, with automatic login, for the provisional drive entries. Returns
     * null when there is no response or errorCode is non-zero; otherwise returns a new list
     * holding the response entries, which is empty when the response list is null.
     */
    public List<Map<String, Object>>  invitedDriveListUsingRequest() {
        List<Map<String, Object>> invitedDriveList = null;

        // Get list
        CsGetProvDriveEntryParam param = new CsGetProvDriveEntryParam();
        CsGetProvDriveEntryResponse response = (CsGetProvDriveEntryResponse)CsCloudService.executeWithAutoLoginFor( "executeGetProvDriveEntryWithParams", param );
        if ( (response == null) || (response.errorCode != 0) )
        {
            return invitedDriveList;
        }

        invitedDriveList = new ArrayList<Map<String, Object>>();
        if ( response.list != null )
        {
            invitedDriveList.addAll( response.list );
        }

        return invitedDriveList;
    }

    /**
     * The stored list is replaced only when the request succeeds; a failed request keeps the
     * previous list.
     */
    public void updateInvitedDriveList() {
        List<Map<String, Object>> invitedDriveList = invitedDriveListUsingRequest();
        if ( invitedDriveList != null ) {
            setInvitedDriveList( invitedDriveList );
        }
    }

    /**
     * Returns null for a missing drive, when no child context can be made, or on error.
     */
    public String getLastUpdateRevisionByDriveId( final String driveId )
    {
        String lastUpdateRevision = null;
        final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();

        if ( childContext == null )
        {
            return lastUpdateRevision;
        }

        try
        {
            SdMODrive driveObject = m_managedObjectManager.getDriveById( driveId, childContext );
            if ( driveObject != null ) {
                lastUpdateRevision = driveObject.getLastUpdateRevision();
            }
        }
        catch ( Exception e )
        {
            CmLog.error("[SdDriveManager] :: ERROR getLastUpdateRevisionByDriveId: %s", e.getMessage());
        }
        finally
        {
            if ( childContext != null )
            {
                childContext.close();
            }
        }

        return lastUpdateRevision;
    }

    /**
     * Reads the keys "id", "name" and "ownerName"; a missing key leaves that field null, and a
     * value that is not a String throws ClassCastException.
     */
    static private SdInvitedDriveBean getInvitedDriveBean( Map<String, Object> params ) {
        SdInvitedDriveBean invitedDrive  = new SdInvitedDriveBean();
        invitedDrive.setDriveId( (String)params.get( "id" ) );
        invitedDrive.setName( (String)params.get( "name" ) );
        invitedDrive.setOwnerName( (String)params.get( "ownerName" ) );

        return invitedDrive;
    }

    /**
     * Sets the stored drive's type in a transaction. Returns true even when the drive is missing;
     * false only when no child context can be made or an exception escapes.
     */
    public boolean updateDriveEntryType( final String driveId, final Integer entryType )
    {
        final SdValue<SdError> errorValue = new SdValue<SdError>();
        final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();

        if ( childContext == null )
        {
            return false;
        }

        try
        {
            childContext.performBlock( new SdBlock<Void>() {
                    @Override
                    public Void call() throws Exception {
                        childContext.callInTransaction(new Callable<Void>() {

                                @Override
                                public Void call() throws Exception {
                                    SdMODrive driveObject = m_managedObjectManager.getDriveById( driveId, childContext );
                                    if ( driveObject != null ) {
                                        driveObject.setType( entryType );
                                        m_managedObjectManager.updateDrive( driveObject, childContext );
                                    }

                                    return null;
                                }
                            }
                        );
                    return null;
                    }
                }
            );
        }
        catch ( Exception e )
        {
            CmLog.error("[SdDriveManager] :: ERROR updateDriveName: %s", e.getMessage());
            errorValue.setValue( new SdError( SdErrCode.UnkownError ) );
        }
        finally
        {
            if ( childContext != null )
            {
                childContext.close();
            }
        }

        if ( errorValue.getValue() == null )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Hands the result to the block as its argument before calling it; exceptions thrown by the
     * callback are logged and never reach the caller.
     */
    private void callSuccess( final SdSuccessBlock successBlock, final Map<String, Object> result )
    {
        if ( successBlock != null )
        {
            successBlock.setArgument( result );
            try
            {
                successBlock.call();
            }
            catch ( Exception e )
            {
                CmLog.error("[SdDriveManager] :: ERROR callSuccess: %s", e.getMessage());
            }
        }
    }

    /**
     * Hands the error to the block as its argument before calling it; exceptions thrown by the
     * callback are logged and never reach the caller.
     */
    private void callFailure( final SdFailureBlock failureBlock, final SdError error )
    {
        if ( failureBlock != null )
        {
            failureBlock.setArgument( error );
            try
            {
                failureBlock.call();
            }
            catch ( Exception e )
            {
                CmLog.error("[SdDriveManager] :: ERROR failureCall: %s", e.getMessage());
            }
        }
    }
}
