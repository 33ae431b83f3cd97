/*
 * Declares the client-side store that the sync services use to track each local document by its
 * client id. It holds which ids await a new, update, delete or no-edit sync, the matching server
 * id, revision and timestamps, and the local content file. The upload and download services in the
 * documents package reach it through getContentsProxy, and the controllers read its pending lists
 * to decide which services to queue. Multi-step changes are wrapped in executeTrans, which runs a
 * Callable and hands back its result, so a thrown exception lets callers abandon the whole step.
 * After a service finishes, a setEnd... method records the outcome for that id.
 */
package com.zenvitec.dm.impl.sync.common;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * @desc DmSyncClientContentsProxy I/F
 */
public interface IDmSyncClientContentsCproxy {
    // start: id
    public boolean  initSyncStatus();
    /**
     * Returns a new client id; the delete-upload conflict path downloads the server copy under an
     * id taken from here.
     */
    public String   generateClientId();
    public boolean  containsNewSyncInfo(String strClientId);
    public boolean  putNewSyncInfo(String strClientId);
    public boolean  removeNewSyncInfo(String strClientId);
    public boolean  containsUpdateSyncInfo(String strClientId);
    public boolean  putUpdateSyncInfo(String strClientId, HashMap<String, String> syncInfoMetaData);
    public boolean  removeUpdateSyncInfo(String strClientId);
    public boolean  containsDeleteSyncInfo(String strClientId);
    public boolean  putDeleteSyncInfo(String strClientId, HashMap<String, String> syncInfoMetaData);
    public boolean  removeDeleteSyncInfo(String strClientId);
    /**
     * The new, delete and no-edit lists are read by the matching controllers, and each id becomes
     * one queued service key.
     */
    public ArrayList<String> getNewSyncList();
    public ArrayList<String> getUpdateSyncList();
    public ArrayList<String> getDeleteSyncList();
    public ArrayList<String> getNoEditList();
    public void     setEndToNewSyncStatus(String strClientId);
    public void     setEndToUpdateSyncStatus(String strClientId);
    public void     setEndToDeleteSyncStatus(String strClientId);
    public void     setEndToNotModifiedStatus(String strClientId);
    /**
     * Callers treat a null result as failure and otherwise receive the id of the copy, which the
     * new-upload conflict path later uploads as a new document.
     */
    public String   duplicateConflictedDocument(String strClientId) throws Exception;
    /**
     * Used to drop the copy when the server version could not be downloaded into the original
     * document.
     */
    public boolean  deleteDuplicatedDocument(String strClientId);

    // start: dead properties
    public String   getClientIdFromServerId(String strServerId);
    public String   getClientIdFromServerId(String strServerId, boolean isLockedByCaller);
    public String   getServerId(String strClientId);
    public boolean  setServerId(String strClientId, String strServerId);
    public boolean  isDeleteSyncServerId(String strServerId);
    public double   getLastupdateTime(String strClientId);
    public double   getDeletedTime(String strClientId);
    public String   getDeleteSyncClientIdFromServerId(String strServerId);
    public String   getDeleteSyncServerId(String strClientId);
    public String   getEntitySyncStatus(String strClientId);
    public void     deleteSyncStatus(String strClientId);

    public String   getLastSyncedRevisionFromServerDeadProperties(HashMap<String, String> deadProperties);
    public String   getLastSyncedRevisionFromClient(String strClientId);
    public boolean  setLastSyncedRevision(String strClientId, String revision);

    public HashMap<String, String>  getSyncInfoMetaData(String strClientId);
    public HashMap<String, String>  getSyncInfoMetaData(String strClientId, boolean isDeleted);
    public boolean  putSyncInfoMetaData(String strClientId, HashMap<String, String> syncInfoMetaData)
                    throws ParseException;
    
    /**
     * Keyed by server id; the download controller reads each entry's lastSyncedRevision to skip
     * resources whose revision already matches the server's.
     */
    public HashMap<String, HashMap<String, Object>> getAllClientDeadPropertiesDictWityServerIdKey();
    public ArrayList<String>                        getAllClientSyncList();

    public File getExportFolderPath(String strClientId);
    public File getTemporaryFolderPath(String strClientId);
    // end: id

    // for Contents File Access
    public File    writeContentsFilePathToTemporary(String strContentsFilePath, File contentsFile);
    public boolean hasContentsData(String strClientId);
    /**
     * A false result makes the delete-upload conflict path return FailSkipNext.
     */
    public boolean disconnectFromServer(String strClientId);
    public File    getContentsFilePathFromStorage(String strClientId) throws Exception;
    public boolean saveTemporaryToStorage(String strClientId) throws Exception;
    public boolean removeClientResource(String strClientId) throws Exception;

	public boolean disconnectAndResetAllSyncInfo();

    /**
     * Runs the Callable and returns its value; every caller shown maps a thrown exception to
     * FailSkipNext.
     */
    public <T> T executeTrans(Callable<T> p) throws Exception  ;

    public void setEndToServerDownloadStatus(String strClientId) throws Exception;
    public void setEndToDownloadDeleteSyncStatus(String strClientId) throws Exception;
}
