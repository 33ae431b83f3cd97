/*
 * Connects the document store to a generic sync client: it maps local client ids to server ids,
 * tracks each document's sync state (New, Update, Delete, Synced) in DmDocumentSyncDataManager
 * records, and moves document contents in and out of a work folder. An upload goes through
 * getContentsFilePathFromStorage, which compacts contents.bin into temp/<clientId>/temporary.bin
 * and zips that folder into export/<clientId>/export.anydoc. A download runs
 * writeContentsFilePathToTemporary, which unzips into temp/<clientId>, and then
 * saveTemporaryToStorage, which imports temporary.bin and removes the folder, so those two calls
 * must come in that order. Several methods also keep a document's linked note-style library
 * template in step with its sync state. Multi-step writes go through executeTrans, which holds
 * DmDocumentManager._lockObject for the whole transaction.
 */
package com.zenvitec.dm.impl.sync.documents;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.df.model.ModelManagerDataCompactor;
import com.zenvitec.dm.DmConstants;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmEntitySyncType;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.metadata.DmManagedObjectRequest;
import com.zenvitec.dm.impl.contents.DmDocumentContentsManager;
import com.zenvitec.dm.impl.contents.DmLibraryDocumentTemplateContentsManager;
import com.zenvitec.dm.impl.contents.DmLibraryDocumentTemplateThumbnailsCacheManager;
import com.zenvitec.dm.impl.metadata.DmDocumentMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmDocumentSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryContentsSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryDocumentTemplateMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryDocumentTemplateSearchCondition;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentSyncData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryContentsSyncData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateType;
import com.zenvitec.dm.impl.sync.DmDocumentSyncInfo;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.lb.LbLibraryDocumentTemplateManager;
import com.zenvitec.noteanytime.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DmSyncClientDocumentsProxy implements IDmSyncClientContentsCproxy {
    
    
    /**
     * Joined as "export.anydoc" to name the zip built in getContentsFilePathFromStorage; it is
     * created fresh in export/<clientId>, replacing any earlier one.
     */
    protected final String EXPORT_FILE_NAME = "export";
    protected final String EXPORT_FILE_EXT = "anydoc";
    /**
     * Shared name of the compacted binary: compaction writes it, a downloaded zip must contain it
     * after unzipping, and saveTemporaryToStorage imports it, so the upload path, the download
     * path and the import all depend on this one value.
     */
    protected final String TEMPORARY_FILE_NAME = "temporary.bin";

    
    /**
     * Root of this proxy's work area; the temp/<clientId> and export/<clientId> subfolders are
     * created under it on demand by getTemporaryFolderPath and getExportFolderPath.
     */
    private File _syncWorkDir;
    protected File getSyncWorkDir() {
        return _syncWorkDir;
    }
    
    public DmSyncClientDocumentsProxy() {
        // Each proxy instance creates its own work folder with the "dmsyncwork" prefix when it is
        // constructed.
        this._syncWorkDir = DmUtils.createTempFolderWithPrefix("dmsyncwork");
    }

    @Override
    public ArrayList<String> getNewSyncList() {
        
        // Ids of records whose sync type is New, that is, documents not yet uploaded.
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        return syncMgr.getEntityIdListWithSyncType(DmEntitySyncType.New);
    }

    @Override
    public ArrayList<String> getUpdateSyncList() {
        
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        return syncMgr.getEntityIdListWithSyncType(DmEntitySyncType.Update);
    }

    @Override
    public ArrayList<String> getDeleteSyncList() {
        
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        return syncMgr.getEntityIdListWithSyncType(DmEntitySyncType.Delete);
    }
    
    @Override
    public ArrayList<String> getNoEditList() {
        
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        return syncMgr.getEntityIdListWithSyncType(DmEntitySyncType.Synced);
    }
    
    @Override
    public ArrayList<String> getAllClientSyncList() {
        
        // Lists the entity id of every sync record in the update context, whatever its sync type.
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        DmManagedObjectContext transactionContext = syncMgr.managedObjectContextForUpdate();
        return syncMgr.getEntityIdAllForContext(transactionContext);
    }

    @Override
    public String getServerId(String clientId) {
        
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        // Returns null when the document has no sync record or the record has no server id yet.
        DmDocumentSyncData syncData = (DmDocumentSyncData)syncMgr.getMetaData(clientId);
        
        return syncData != null ? syncData.getServerId() : null;
    }

    @Override
    public String getClientIdFromServerId(String serverId) {
        
        return getClientIdFromServerId(serverId, false);
    }

    /**
     * With withDeleteSync false, a document marked for deletion is hidden (null is returned), so
     * callers treat that server resource as having no live local copy; with true the client id is
     * returned anyway.
     */
    @Override
    public String getClientIdFromServerId(String serverId, boolean withDeleteSync) {
        
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        DmDocumentSyncData syncData = syncMgr.getMetaDataWithServerResourceId(serverId);
        
        String clientId = null;
        if (syncData == null) {  clientId = null;  }
        else {
            clientId = syncData.getEntityId();
            if (!withDeleteSync) {
                
                if (containsDeleteSyncInfo(clientId)) {  clientId = null;  }
            }
        }
        return clientId;
    }

    @Override
    public String generateClientId() {
        return DmDocumentManager.getInstance().generateDocumentId();
    }

    @Override
    public boolean setServerId(String serverId, String toClientId) {
        
        // If the document has no sync record yet, a new one is created with type New before the
        // server id is stored, so binding a server id never needs a prior putNewSyncInfo call.
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        DmManagedObjectContext ctx = syncMgr.managedObjectContextForUpdate();
        DmDocumentSyncData data = (DmDocumentSyncData)syncMgr.getMetaData(toClientId, ctx);
        DmDocumentSyncData mdata = data;
        if (data == null) {
            mdata = (DmDocumentSyncData)syncMgr.newMutableDataObject();
            mdata.setEntityId(toClientId);
            mdata.setSyncType(DmEntitySyncType.New);
        }
        mdata.setServerId(serverId);
        return syncMgr.putMetaDataTrans(mdata, ctx);
    }

    /**
     * The lookup must pass true: with false, a document marked for deletion would already come
     * back as null and this check could never succeed.
     */
    @Override
    public boolean isDeleteSyncServerId(String serverId) {
        
        String clientId = getClientIdFromServerId(serverId, true);
        return clientId != null ? containsDeleteSyncInfo(clientId) : false;
    }

    /**
     * Returns the client id of any record that matches the server id, including records marked for
     * deletion; it does not check the delete state itself.
     */
    @Override
    public String getDeleteSyncClientIdFromServerId(String serverId) {
        
        String clientId = getClientIdFromServerId(serverId, true);
        return clientId == null ? null : clientId;
    }

    @Override
    public String getDeleteSyncServerId(String clientId) {
        // Returns the server id only for a document marked for deletion, and null otherwise.
        return containsDeleteSyncInfo(clientId) ? getServerId(clientId) : null;
    }

    @Override
    public String getEntitySyncStatus(String clientId)
    {
    	// Reads the "syncStatus" key of the map built by getSyncInfoMetaData; null when the
    	// document has no sync record.
    	HashMap<String, String> dict = this.getSyncInfoMetaData(clientId);
        return dict == null ? null : dict.get("syncStatus");
    }

    /**
     * The server id is copied to the document's template before the sync record is closed, so the
     * template learns the id that the upload just assigned.
     */
    @Override
    public void setEndToNewSyncStatus(String clientId) {
        
        String serverId = getServerId(clientId);
        dispatchTemplateMetaDataManager(clientId, serverId);
        
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        syncMgr.setEndnewSyncInfo(clientId);
    }

    @Override
    public void setEndToUpdateSyncStatus(String clientId) {
        
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        syncMgr.setEndToUpdateSyncInfo(clientId);
    }

    @Override
    public void setEndToDeleteSyncStatus(String clientId) {
        
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        syncMgr.setEndToDeleteSyncInfo(clientId);
    }

    /**
     * A false result from disconnectLibraryStye becomes an exception inside the transaction; it is
     * logged and rethrown, and setEndToDeleteSyncInfo is then never reached, so the record keeps
     * its delete state.
     */
    @Override
    public void setEndToDownloadDeleteSyncStatus(final String clientId) throws Exception {
        
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        try {
            this.executeTrans(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    boolean ret = disconnectLibraryStye(clientId);
                    if (!ret)
                        throw new Exception();
                    return null;
                }
            });
        } catch (Exception ex) {
            CmLog.error("#SetEndToDownloadDeleteSyncStatus:%s", ex.getMessage());
            throw ex;
        }
        syncMgr.setEndToDeleteSyncInfo(clientId);
    }

    /**
     * If the template step throws, the exception propagates and setEndToServerDownloadSyncInfo is
     * skipped, leaving the record's state unchanged.
     */
    @Override
    public void setEndToServerDownloadStatus(String clientId) throws Exception {
        
        String serverId = getServerId(clientId);
        this.dispatchTemplateMetaDataManagerServerDownload(clientId, serverId);
        
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        syncMgr.setEndToServerDownloadSyncInfo(clientId);
    }
    
    /**
     * Only the template's server id is refreshed here; the sync record itself is not changed.
     */
    @Override
    public void setEndToNotModifiedStatus(String clientId) {
        
        String serverId = getServerId(clientId);
        if (serverId == null) {
            CmLog.warn("DmSyncClientContentsProxy#SetEndToNotModifiedStatus:clientId:%s is not set serverId... return nop...", clientId);
        }
        else {
            dispatchTemplateMetaDataManager(clientId, serverId);
        }
    }

    /**
     * Each put/remove/contains group below delegates to the sync data manager for one sync type;
     * the mutating calls run in the update context, so they join whatever transaction is open on
     * it.
     */
    @Override
    public boolean putNewSyncInfo(String clientId) {
        
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        DmManagedObjectContext ctx = syncMgr.managedObjectContextForUpdate();
        return syncMgr.putNewSyncInfo(clientId, ctx);
    }

    @Override
    public boolean removeNewSyncInfo(String clientId) {
        
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        DmManagedObjectContext ctx = syncMgr.managedObjectContextForUpdate();
        return syncMgr.removeNewSyncInfo(clientId, ctx);
    }

    @Override
    public boolean containsNewSyncInfo(String clientId) {
        
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        return syncMgr.containsNewSyncInfo(clientId);
    }

    @Override
    public boolean putUpdateSyncInfo(String clientId, HashMap<String, String> deadProps) {
    	
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        DmManagedObjectContext ctx = syncMgr.managedObjectContextForUpdate();
        return syncMgr.putUpdateSyncInfo(clientId, ctx);
    }

    @Override
    public boolean removeUpdateSyncInfo(String clientId) {
        
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        DmManagedObjectContext ctx = syncMgr.managedObjectContextForUpdate();
        return syncMgr.removeUpdateSyncInfo(clientId, ctx);
    }

    @Override
    public boolean containsUpdateSyncInfo(String clientId) {
        
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        return syncMgr.containsUpdateSyncInfo(clientId);
    }

    @Override
    public boolean putDeleteSyncInfo(String clientId, HashMap<String, String> deadProps) {
        
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        DmManagedObjectContext ctx = syncMgr.managedObjectContextForUpdate();
        return syncMgr.putDeleteSyncInfo(clientId, ctx);
    }

    @Override
    public boolean removeDeleteSyncInfo(String clientId) {
        
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        DmManagedObjectContext ctx = syncMgr.managedObjectContextForUpdate();
        return syncMgr.removeDeleteSyncInfo(clientId, ctx);
    }

    @Override
    public boolean containsDeleteSyncInfo(String clientId) {
        
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        return syncMgr.containsDeleteSyncInfo(clientId);
    }

    @Override
    public boolean initSyncStatus() {
        
        // Delegates to a fresh DmDocumentSyncInfo, which does the actual reset of sync statuses.
        DmDocumentSyncInfo syncInfo = new DmDocumentSyncInfo();
        return syncInfo.initSyncStatus();
    }

    /**
     * Three cases. A document marked for deletion has its delete record removed, and only if that
     * succeeds are its new and update records cleared. A document marked for update is reset to
     * New so it uploads as a fresh document. Any other document also has its template detached
     * first and is then reset to New. In the last two cases the result is whether putNewSyncInfo
     * succeeded.
     */
    @Override
    public boolean disconnectFromServer(String clientId) {
        
        boolean succeeded = false;
        if ( this.containsDeleteSyncInfo( clientId ) )
        {
            
            boolean removed = this.removeDeleteSyncInfo(clientId);
            if ( removed ){
                this.removeNewSyncInfo( clientId );
                this.removeUpdateSyncInfo( clientId );
                succeeded = true;
            }
        }
        else if ( this.containsUpdateSyncInfo( clientId ) )
        {
            
            this.removeDeleteSyncInfo( clientId );
            this.removeNewSyncInfo( clientId );
            this.removeUpdateSyncInfo( clientId );
            boolean added = this.putNewSyncInfo( clientId );
            if ( added )
                succeeded = true;
        }
        else
        {
            
            // Its result does not affect succeeded; the reset to New below runs either way.
            disconnectLibraryStye(clientId);
            
            this.removeDeleteSyncInfo( clientId );
            this.removeNewSyncInfo( clientId );
            this.removeUpdateSyncInfo( clientId );
            boolean added = this.putNewSyncInfo( clientId );
            if ( added )
                succeeded = true;
        }
        return succeeded;
    }
    
    /**
     * Returns true when the document has no template. Otherwise it deletes the template metadata,
     * then the note-style library sync record, then the template contents and thumbnail cache, and
     * finally re-registers the document as a UserNotDCSync template. A failed deletion returns
     * false and skips the later steps.
     */
    public boolean disconnectLibraryStye(String clientId) {
        
        boolean succeeded = true;
        DmLibraryDocumentTemplateMetaDataManager metaManager = DmLibraryDocumentTemplateMetaDataManager.getInstance();
        DmManagedObjectContext ctx = metaManager.managedObjectContextForUpdate();
        String templateId = metaManager.getTemplateEntityIdFromDocumentId(clientId);
        if (templateId != null) {
            
            boolean result = metaManager.deleteMetaDataTrans(templateId, ctx);
            if (result)
            {
                
                DmLibraryContentsSyncDataManager librarySyncMgr = DmLibraryContentsSyncDataManager.getInstance();
                boolean deleteResult = librarySyncMgr.deleteMetaDataTrans(templateId, DmLibraryType.LibraryTypeNoteStyle, ctx);
                if (!deleteResult)
                {
                	succeeded = false;
                }
                else
                {
                    
                    DmLibraryDocumentTemplateContentsManager.getInstance().deleteContentsData(templateId, "documenttemplate");
                    DmLibraryDocumentTemplateThumbnailsCacheManager.getInstance().deleteCacheData(templateId, "thumbnail");
                    
                    LbLibraryDocumentTemplateManager templateMgr = LbLibraryDocumentTemplateManager.getInstance();
                    // Registers with a null server id, so the document keeps a template but one
                    // that is no longer bound to the server.
                    templateMgr.registerLibraryUserDocumentTemplate(clientId, null, DmLibraryDocumentTemplateType.UserNotDCSync, ctx, true, true);
                }
            }
            else
            {
                succeeded = false;
            }
        }
        
        return succeeded;
    }

    @SuppressWarnings("unchecked")
    @Override
    public HashMap<String, String> getSyncInfoMetaData(String clientId, boolean transaction) {
        
        
        HashMap<String, String> ret = new HashMap<String, String>();
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        
        ret = this.getSyncInfoMetaData(clientId);
        return ret;
    }

    /**
     * Creates a record with status "nop" when none exists, then applies only the keys present in
     * deadProperties, so absent keys leave the stored values as they are. All changes are written
     * together by one putMetaDataTrans call at the end.
     */
    @Override
    public boolean putSyncInfoMetaData(String clientId, HashMap<String, String> deadProperties) throws ParseException {
        
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        DmManagedObjectContext ctx = syncMgr.managedObjectContextForUpdate();
        DmDocumentSyncData syncData = (DmDocumentSyncData) syncMgr.getMetaData(clientId, ctx);
        DmDocumentSyncData putSyncData = syncData;
        if ( syncData == null )
        {
            putSyncData = (DmDocumentSyncData)syncMgr.newMutableDataObject();
            putSyncData.setEntityId(clientId);
            putSyncData.setSyncStatus("nop");
        }
        
        if (deadProperties.containsKey("lastSyncedRevision")) {
            String lastSyncedRevision = deadProperties.get("lastSyncedRevision");
            putSyncData.setLastSyncedRevision(lastSyncedRevision);
        }
        
        if (deadProperties.containsKey("syncUpdate")) {
            String syncUpdateS = deadProperties.get("syncUpdate");
            
            // Locale.US makes "." the decimal separator and "," the grouping separator whatever
            // the device locale is. NumberFormat.parse reads the longest valid prefix, so
            // "1234.500" gives 1234.5 and "12.5x" gives 12.5. A string with no leading number
            // throws, which is logged and rethrown before anything is written.
            Locale locale = Locale.US;
            NumberFormat nf = NumberFormat.getInstance(locale);
            Number numObj = Integer.valueOf(0);
            try {
                numObj = nf.parse(syncUpdateS);
            } catch (ParseException e) {
                
                CmLog.error("#PutSyncInfoMetaData() ERROR:" + Arrays.toString(e.getStackTrace()));
                throw e;
            }
            double syncUpdateN = numObj.doubleValue();
            // The parsed number is turned back into a Date by the inverse of DmUtils.dateAsNumber,
            // which getSyncInfoMetaData uses when it formats the value.
            Date syncUpdate = DmUtils.dateFromNumber(syncUpdateN);
            putSyncData.setSyncUpdate(syncUpdate);
        }
        if ( deadProperties.containsKey("serverId"))
        {
            String serverId = deadProperties.get("serverId");
            putSyncData.setServerId(serverId);
        }
        
        return syncMgr.putMetaDataTrans(putSyncData, ctx);
    }

    @Override
    public double getDeletedTime(String clientId) {
        
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        DmDocumentSyncData syncData = (DmDocumentSyncData)syncMgr.getMetaData(clientId);
        
        // Returns 0 unless the record exists and has type Delete; otherwise it returns the time of
        // the last sync update as a number.
        return (syncData == null || syncData.getSyncType() != DmEntitySyncType.Delete) ? 0 :
            DmUtils.dateAsNumber(syncData.getSyncUpdate());
    }

    @Override
    public boolean hasContentsData(String clientId) {
        
        // Checks only for the main contents.bin file of the document.
        return DmDocumentContentsManager.getInstance().existsContentsData(clientId, "contents.bin");
    }

    /**
     * Moves the document to the trash in the update context instead of deleting it; any exception
     * is logged with its stack and rethrown.
     */
    @Override
    public boolean removeClientResource(String clientId) throws Exception {
        
        DmDocumentManager dm = DmDocumentManager.getInstance();
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        DmManagedObjectContext ctx = syncMgr.managedObjectContextForUpdate();
        
        try {
            return dm.moveToTrashForSync(clientId, ctx);
        }
        catch (Exception ex) {
            CmLog.error("error:"+Arrays.toString(ex.getStackTrace()));
            throw ex;
        }
    }

    /**
     * Builds the upload file: it locates contents.bin, creates an empty
     * export/<clientId>/export.anydoc, compacts the contents into temp/<clientId>/temporary.bin
     * and zips the temp folder into the export file. Failures at most steps return null;
     * exceptions are logged and rethrown.
     */
    @Override
    public File getContentsFilePathFromStorage(String clientId) throws Exception {
        
        try {
            DmDocumentContentsManager ctsMgr = DmDocumentContentsManager.getInstance();
            File filePath = new File(ctsMgr.getContentsFilePath(clientId, "contents.bin"));
            if (filePath == null) { return null; }
            
            File exportFolderPath = this.getExportFolderPath(clientId);
            File exportFilePath = CmUtils.safeCreateFile(exportFolderPath, EXPORT_FILE_NAME + "." + EXPORT_FILE_EXT, CmUtils.CreationOption.REMOVE_EXISTING);
            if (exportFilePath == null) { return null; }

            if(exportFolderPath == null) { return null; }
            File tempFolderPath = this.getTemporaryFolderPath(clientId);
            
            String tempFileName = TEMPORARY_FILE_NAME;
            ModelManagerDataCompactor compactor = new ModelManagerDataCompactor();
            // Compaction writes a new file in the temp folder, so the stored contents.bin is not
            // changed by the upload.
            boolean compactRet = compactor.compactDataFile(filePath, new File(tempFolderPath, tempFileName) );
            if ( ! compactRet ) { CmLog.error("compactor failed:%s", filePath); return null; }
            
            CvResult.Export exportType = CvResult.Export.FailCloseZip;
            // The whole temp folder is zipped, so anything else left in temp/<clientId> goes into
            // the archive too.
            exportType = CvZippedXMLConvertUtils.compressDocumentInDirectory(tempFolderPath, exportFilePath, null);
            
            // The temp folder is deleted before the zip result is checked, so it goes on both
            // success and failure of zipping.
            CmUtils.deleteDirOrFile(tempFolderPath);
            
            if (exportType != CvResult.Export.Success) {  return null; }
            return exportFilePath;
        }
        catch (Exception ex) {
            CmLog.error("error:"+Arrays.toString(ex.getStackTrace()));
            throw ex;
        }
    }

    /**
     * Unzips a downloaded file into temp/<clientId> and returns the path of temporary.bin inside
     * it. If unzipping fails or temporary.bin is missing, the folder is deleted and null is
     * returned. On success the folder is kept for saveTemporaryToStorage.
     */
    @Override
    public File writeContentsFilePathToTemporary(String clientId, File exportFile) {
        
    	File contentsFile = null;

        File exportFilePath = exportFile;
        if (exportFilePath == null) { return null; }
        
        File tempFolderPath = this.getTemporaryFolderPath(clientId);
        if (tempFolderPath == null) { return null; }
        

        CvResult.Import importType = CvResult.Import.FailCloseZip;
        importType = CvZippedXMLConvertUtils.uncompressDocument(exportFilePath, tempFolderPath, null, true);
        if (importType != CvResult.Import.Success) { CmUtils.deleteDirOrFile(tempFolderPath); return null; }
        
        if (!new File(tempFolderPath,TEMPORARY_FILE_NAME).exists()) { CmUtils.deleteDirOrFile(tempFolderPath); return null; }
        
        contentsFile = new File(tempFolderPath, TEMPORARY_FILE_NAME);
        if (contentsFile == null) { CmUtils.deleteDirOrFile(tempFolderPath); return null; }
        return contentsFile;
    }

    /**
     * Must follow a successful writeContentsFilePathToTemporary for the same clientId, since it
     * imports temp/<clientId>/temporary.bin. It returns whether the import produced a storage
     * path.
     */
    @Override
    public boolean saveTemporaryToStorage(String clientId) throws Exception {
        
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        DmManagedObjectContext ctx = syncMgr.managedObjectContextForUpdate();
        
        
        File uncomporessdFolderPath = this.getTemporaryFolderPath(clientId);
        
        File uncompressedFilePath = new File(uncomporessdFolderPath, TEMPORARY_FILE_NAME);
        try {
            
            // A null title is passed, unlike duplicateConflictedDocument, which passes a new
            // title.
            String path = DmDocumentManager.getInstance().importDocumentBinaryToStorageForSync(uncompressedFilePath, null, clientId, ctx);
            return path != null;
        } finally {
            
            CmUtils.deleteDirOrFile(uncomporessdFolderPath);
        }
    }

    /**
     * Keeps both sides of a conflict: it copies the local contents.bin into a new document with a
     * fresh id and a numbered copy title, and returns the new id, or null when the source has no
     * metadata. If the source has a template, the copy is registered as a UserNotDCSync template
     * and the source template's library sync record is marked Synced.
     */
    @Override
    public String duplicateConflictedDocument(String fromClientId) throws Exception {
        
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        DmManagedObjectContext ctx = syncMgr.managedObjectContextForUpdate();
        
        String dupClientId;
        
        
        DmDocumentManager dm = DmDocumentManager.getInstance();
        DmDocumentMetaData docMeta = dm.getDocumentInfo(fromClientId);
        if (docMeta == null) { return null; }
        
        DmDocumentContentsManager ctsMgr = DmDocumentContentsManager.getInstance();
        File orgDataFilePath = new File(ctsMgr.getContentsFilePath(fromClientId, "contents.bin"));
        dupClientId = this.generateClientId();
        String orgTitle = docMeta.getTitle();
        String dupTitle = makeDuplicatedDocumentTitle(orgTitle);
        dm.importDocumentBinaryToStorageForSync(orgDataFilePath, dupTitle, dupClientId, ctx);
        
        DmLibraryDocumentTemplateMetaDataManager templateMetaMgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();
        // Looked up for the source document; the copy's template is created in the next step.
        String templateId = templateMetaMgr.getTemplateEntityIdFromDocumentId(fromClientId, ctx);
        if ( templateId !=null ) {  
            LbLibraryDocumentTemplateManager lbMgr = LbLibraryDocumentTemplateManager.getInstance();
            lbMgr.registerLibraryUserDocumentTemplate(dupClientId, null, DmLibraryDocumentTemplateType.UserNotDCSync, ctx, true, true);
            
            DmLibraryContentsSyncDataManager lbSyncMgr = DmLibraryContentsSyncDataManager.getInstance();
            // This is the library sync record of the source template, not of the copy's template.
            DmLibraryContentsSyncData lbSyncData = lbSyncMgr.getMetaData(templateId, DmLibraryType.LibraryTypeNoteStyle, ctx);
            DmLibraryContentsSyncData mdata = lbSyncData;
            mdata.setSyncType(DmEntitySyncType.Synced);
            // The current time is stored as the record's sync update time.
            mdata.setSyncUpdate(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime());
            lbSyncMgr.putMetaDataTrans(mdata, DmLibraryType.LibraryTypeNoteStyle, ctx);
        }
        return dupClientId;
    }

    /**
     * Any exception from deleteDocument is caught and turned into a false result.
     */
    @Override
    public boolean deleteDuplicatedDocument(String clientId) {
        
    	boolean succeeded = false;
    	try {
            DmDocumentManager dm = DmDocumentManager.getInstance();
            dm.deleteDocument(clientId);
            succeeded = true;
        } catch (Exception e) {
        }
        
        return succeeded;
    }

    /**
     * Changes only the status string and writes it back with putMetaData, outside the update
     * context; a document with no sync record is left as it is.
     */
    @SuppressWarnings("unchecked")
    protected void updateSyncStatus(String clientId, String syncStatus)
    {
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        DmDocumentSyncData syncData = (DmDocumentSyncData)syncMgr.getMetaData(clientId);
        if (syncData != null) {
            DmDocumentSyncData mSyncData = syncData;
            mSyncData.setSyncStatus(syncStatus);
            syncMgr.putMetaData(mSyncData);
        }
    }
    
    @Override
    public void deleteSyncStatus(String entityId) {
        
    }

    /**
     * Holds DmDocumentManager._lockObject for the whole transaction, so this runs one at a time
     * with any other code that locks the same object. It returns the callable's result, and
     * exceptions from the callable propagate, which is how the callables in this class signal
     * failure.
     */
    @Override
    public <T> T executeTrans(Callable<T> callable) throws Exception {
        T retObj = null;
        synchronized ( DmDocumentManager._lockObject )
        {
            DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
            DmManagedObjectContext transactionContext = syncMgr.managedObjectContextForUpdate();
            
            DmManagedObjectRequest request = syncMgr.createMyFetchRequest();
            
            retObj = syncMgr.executeInTransaction(transactionContext, request, callable);
        }
        return retObj;
    }
    
    /**
     * Returns null when the document has no sync record. Otherwise it returns a map with
     * lastSyncedRevision, serverId, syncUpdate and create. Times are numbers from
     * DmUtils.dateAsNumber formatted with "#.000": 1234.5 becomes "1234.500" and 0.25 becomes
     * ".250". create is null when the document metadata is missing.
     */
    @SuppressWarnings("unchecked")
    @Override
    public HashMap<String, String> getSyncInfoMetaData(String clientId)
    {
        HashMap<String, String> ret = null;
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        DmManagedObjectContext ctx = syncMgr.managedObjectContextForUpdate();
        DmDocumentSyncData syncData = (DmDocumentSyncData)syncMgr.getMetaData(clientId, ctx);
        
        
        DmDocumentMetaDataManager docMetaMgr = DmDocumentMetaDataManager.getInstance();
        DmDocumentMetaData metaData = (DmDocumentMetaData)docMetaMgr.getMetaData(clientId, ctx);
        
        DecimalFormat formatF3 = DmUtils.getDecimalFormatForSync("#.000");
        ret = new HashMap<String, String>();
        if (syncData != null) {
            
            ret.put("lastSyncedRevision", syncData.getLastSyncedRevision());
            ret.put("serverId", syncData.getServerId());
            
            ret.put("syncUpdate", formatF3.format(DmUtils.dateAsNumber(syncData.getSyncUpdate())));
            if ( metaData!=null ) {
                ret.put("create", formatF3.format(DmUtils.dateAsNumber(metaData.getCreate())) );
            }
            else {
                ret.put("create", null);
            }
        }
        else {
            ret = null;
        }
        return ret;
    }

    @Override
    public String getLastSyncedRevisionFromClient(String clientId) {
        
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        DmDocumentSyncData syncData = (DmDocumentSyncData)syncMgr.getMetaData(clientId);
        return syncData != null ? syncData.getLastSyncedRevision() : null;
    }
    
    @Override
    public String getLastSyncedRevisionFromServerDeadProperties(HashMap<String, String> deadProps) {
        
        // Null-tolerant: a missing map or a missing key both give null.
        return deadProps == null ? null : deadProps.get("lastSyncedRevision");
    }

    @Override
    public boolean setLastSyncedRevision(String clientId, String revision) {
        
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        DmManagedObjectContext ctx = syncMgr.managedObjectContextForUpdate();
        // The record is read without the context but written with it; a document with no record
        // returns false and nothing is written.
        DmDocumentSyncData syncData = (DmDocumentSyncData)syncMgr.getMetaData(clientId);
        boolean succeeded;
        if (syncData == null) { succeeded = false; }
        else
        {
            DmDocumentSyncData mdata = syncData;
            mdata.setLastSyncedRevision(revision);
            succeeded = syncMgr.putMetaDataTrans(mdata, ctx);
        }
        return succeeded;
    }
    
    /**
     * Only Synced records that have a server id are included. Each entry is keyed by server id and
     * holds serverId, lastSyncedRevision, entityId and syncUpdate as a Double. If two records
     * share a server id, the one iterated last wins.
     */
    @Override
    public HashMap<String, HashMap<String, Object> > getAllClientDeadPropertiesDictWityServerIdKey() {
        
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        HashMap<String, HashMap<String, Object> > ret = new HashMap<String, HashMap<String, Object> >();
        ArrayList<DmManagedObjectBase> list = syncMgr.getMetaDataAllForContext(syncMgr.managedObjectContextForUpdate());
        for (DmManagedObjectBase entity : list) {
            DmDocumentSyncData bean = (DmDocumentSyncData)entity;
            if (bean.getSyncType() == DmEntitySyncType.Synced)
            {
                HashMap<String, Object> value = new HashMap<String, Object>();
                String serverId = bean.getServerId();
                if (serverId != null)
                {
                    String lastSyncedRevision = bean.getLastSyncedRevision();
                    double nUpdate = DmUtils.dateAsNumber(bean.getSyncUpdate());
                    value.put("serverId", serverId);
                    value.put("lastSyncedRevision", lastSyncedRevision);
                    value.put("entityId", bean.getEntityId());
                    value.put("syncUpdate", nUpdate);
                    ret.put(serverId, value);
                }
            }
        }
        return ret;
    }
    
    @Override
    public double getLastupdateTime(String clientId) {
        
        DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
        DmDocumentSyncData syncData = (DmDocumentSyncData)syncMgr.getMetaData(clientId);
        // Returns 0 when the document has no sync record.
        return syncData == null ? 0 : DmUtils.dateAsNumber(syncData.getSyncUpdate());
    }
    
    /**
     * Returns <workDir>/temp/<clientId>, creating it or opening it if it exists, or null if either
     * level fails. Calls for the same clientId get the same folder.
     */
    @Override
    public File getTemporaryFolderPath(String clientId) {
        File parent = DmUtils.createDirectoryOpenIfExists(this.getSyncWorkDir(), "temp");
        return parent == null ? null : DmUtils.createDirectoryOpenIfExists(parent, clientId);
    }
    
    /**
     * Same layout under "export"; getContentsFilePathFromStorage places export.anydoc here.
     */
    @Override
    public File getExportFolderPath(String clientId) {
        File parent =  DmUtils.createDirectoryOpenIfExists(this.getSyncWorkDir(), "export");
        return parent == null ? null : DmUtils.createDirectoryOpenIfExists(parent, clientId);
    }
    /**
     * Builds a copy title from a localized suffix S followed by a number. "NoteS2" matches the
     * pattern, so the base is "Note" and the number is 3, giving "NoteS3". "Note" does not match,
     * so the result is "NoteS1". Because the suffix text is put into the pattern as it stands, it
     * is read as a regular expression.
     */
    private String makeDuplicatedDocumentTitle(String oldTitle) {
        String newTitleBase;
        String newTitleSuffix;
        String suffix = CmUtils.getApplicationContext().getResources().getString(R.string.Cabinet_DocInfo_Copied_Title);
        Pattern pattern = Pattern.compile("^(.*)" + suffix + "([0-9]{1,10})$");
        Matcher matcher = pattern.matcher(oldTitle);
        
        int newCopyNumber;
        
        if (matcher.matches() || (3 <= matcher.groupCount()) ) {
            newTitleBase = matcher.group(1);  
            String copyNumberStr = matcher.group(2);

            newCopyNumber = Integer.parseInt(copyNumberStr) + 1;
            newTitleSuffix = MessageFormat.format("{0}{1}", suffix, newCopyNumber);
        }
        else {
            newTitleBase = oldTitle;
            newCopyNumber = 1;
            newTitleSuffix = MessageFormat.format("{0}{1}", suffix, newCopyNumber);
        }
        
        
        // Only the base is shortened, so the copy suffix always survives: with a limit of 100, a
        // 98-character base and a 5-character suffix, the base is cut to 95 and the result is
        // exactly 100 characters.
        if (newTitleBase.length() + newTitleSuffix.length() > DmConstants.MMJDM_MAX_DOCUMENT_TITLE_LENGTH) {
            newTitleBase = newTitleBase.substring(0, DmConstants.MMJDM_MAX_DOCUMENT_TITLE_LENGTH - newTitleSuffix.length());
        }

        return newTitleBase+newTitleSuffix;
    }
    
    /**
     * Searches all user templates whose resource id is the document id. The server id is set only
     * when exactly one template matches; with none or several, nothing changes.
     */
    public void dispatchTemplateMetaDataManager(final String clientId, final String serverId) {
        
        DmLibraryDocumentTemplateMetaDataManager tmm = DmLibraryDocumentTemplateMetaDataManager.getInstance();
        DmLibraryDocumentTemplateSearchCondition condition= new DmLibraryDocumentTemplateSearchCondition();
        condition.setType(DmLibraryDocumentTemplateType.UserAll);
        condition.setResourceId(clientId);
        ArrayList<DmManagedObjectBase> result = tmm.searchLibraryDocumentTemplate(condition);
        if ( result != null && result.size() == 1 ) {
            DmLibraryDocumentTemplateMetaData templateMeta = (DmLibraryDocumentTemplateMetaData) result.get(0);
            tmm.setDCServerId(serverId, templateMeta.getEntityId());
        }
    }
    
    /**
     * If the document has no template, it returns. If the document is not an editor template
     * document, its template is deleted. Otherwise, in one transaction, the template is registered
     * as UserDCSynced with the server id and renamed to the document's title. A failure throws, is
     * logged and is rethrown.
     */
    public void dispatchTemplateMetaDataManagerServerDownload(final String clientId, final String serverId) throws Exception {
        
        final LbLibraryDocumentTemplateManager tmgr = LbLibraryDocumentTemplateManager.getInstance();
        final DmLibraryDocumentTemplateMetaDataManager tmm = DmLibraryDocumentTemplateMetaDataManager.getInstance();
        final String templateId = tmm.getTemplateEntityIdFromDocumentId(clientId);
    	if (templateId == null)
    		return;
        final DmDocumentManager dm = DmDocumentManager.getInstance();
        if (!dm.isTemplateDocumemtFromEditor(clientId)) {
            
            tmgr.deleteDocumentTemplate(templateId);
        } else {
            
            DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();
            DmManagedObjectContext context = syncMgr.managedObjectContextForUpdate();
        	final DmManagedObjectContext transactionContext = context;
        	try {
                final java.util.concurrent.Callable<Void> callable = new java.util.concurrent.Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // The two false flags differ from the true, true passed in
                        // disconnectLibraryStye and duplicateConflictedDocument.
                        boolean ret = tmgr.registerLibraryUserDocumentTemplate(clientId, serverId, DmLibraryDocumentTemplateType.UserDCSynced, transactionContext, false, false);
                        if (!ret) {
                        	throw new Exception();
                        }
                        else
                        {
                        	DmLibraryDocumentTemplateMetaData lmeta = (DmLibraryDocumentTemplateMetaData) tmm.getMetaData(templateId, transactionContext);
                        	// The template is renamed only when it is a user template of either
                        	// sync type and the document metadata exists; otherwise ret stays as
                        	// returned by the registration.
                        	if (lmeta.getType() == DmLibraryDocumentTemplateType.UserDCSynced || lmeta.getType() == DmLibraryDocumentTemplateType.UserNotDCSync) {
                        		DmLibraryDocumentTemplateMetaData mmeta = lmeta;
                        		DmDocumentMetaData docMeta = (DmDocumentMetaData) DmDocumentMetaDataManager.getInstance().getMetaData(clientId, transactionContext);
                        		if (docMeta != null) {
	                        		mmeta.setName(docMeta.getTitle());
		                        	ret = tmm.putMetaDataTrans(mmeta, transactionContext);
                        		}
                        	}
                        }
                        // At this point ret reflects the rename write if it ran, and otherwise the
                        // registration, so a false from either step throws and fails the whole
                        // transaction.
                        if (!ret) {
                        	throw new Exception();
                        }
                        return null;
                    }
                };
                this.executeTrans( callable );
        	} catch (Exception ex) {
        		CmLog.error("#DispatchTemplateMetaDataManagerServerDownload:%s", ex.getMessage());
        		throw ex;
            }
        }
    }
	@Override
	public boolean disconnectAndResetAllSyncInfo() {
		return false;
	}
}
