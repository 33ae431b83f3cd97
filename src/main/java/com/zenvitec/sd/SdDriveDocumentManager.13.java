package com.zenvitec.sd;
import com.zenvitec.cm.CmLog;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMOPoolDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * Applies a downloaded archive to a document's local contents file and record. Callers go through
 * saveDocumentInArchive; callSuccess and callFailure keep callback exceptions from reaching the
 * caller.
 */
public class SdDriveDocumentManager {
    protected SdDriveContentsMOCManager			m_managedObjectContextManager;
    protected SdDriveContentsMOManager			m_managedObjectManager;

    /**
     * アーカイブファイルから対応するContentsファイルの更新
     * @param archive       更新に使用するアーカイブファイル
     * @param docId         チェックするDocumentID
     */
    private boolean saveDocumentInArchive(File archive, String docId) {
        boolean isSaved = false;

        // When the lock is not taken nothing is read or changed and false is returned. Every path
        // inside releases the lock in the finally block.
        if (lockDocument(docId)) {
            ZipFile zipFile = null;
            JSONObject meta = null;
            File tmpContentsFile = null;
            try {
                zipFile = new ZipFile(archive);
                Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
                while(zipEntries.hasMoreElements()){
                    ZipEntry entry = zipEntries.nextElement();
                    String filename = entry.getName();
                    if (filename.equals("meta.json")) {
                        CheckedInputStream cis = new CheckedInputStream(zipFile.getInputStream(entry), new CRC32());
                        String jsonString = SdUtils.readStreamAsString(cis);
                        cis.close();
                        // A CRC of -1 means the entry carries no checksum, so the data is taken as
                        // is; otherwise it must match what was computed while reading.
                        if (entry.getCrc() == -1 ||
                            entry.getCrc() == cis.getChecksum().getValue()) {
                            // Only the first 254 characters are logged when the JSON is longer
                            // than 255, so large metadata does not flood the log.
                            CmLog.debug("archive data:%s %s", filename, jsonString.length() > 255 ? jsonString.substring(0, 254):jsonString);
                            meta = new JSONObject(jsonString);
                        } else {
                            CmLog.error("CRC Error %s", filename);
                            return isSaved;
                        }
                    } else if (filename.equals("contents") && tmpContentsFile == null) {
                        tmpContentsFile = File.createTempFile("mmj.sd.drivedocumentmanager.contents.", ".tmp", SdUtils.getTempDir());
                        FileOutputStream output = new FileOutputStream(tmpContentsFile, false);
                        CheckedInputStream cis = new CheckedInputStream(zipFile.getInputStream(entry), new CRC32());
                        byte[] buff = new byte[8192];
                        int readSize;
                        while ((readSize = cis.read(buff)) != -1) {
                            output.write(buff, 0, readSize);
                        }
                        cis.close();
                        output.flush();
                        output.close();
                        // The CRC is checked only after the whole entry has been copied, so a
                        // mismatch still leaves a written temporary file, which the finally block
                        // deletes.
                        if (entry.getCrc() == -1 ||
                            entry.getCrc() == cis.getChecksum().getValue()) {
                        } else {
                            CmLog.error("CRC Error %s", filename);
                            return isSaved;
                        }
                    }
                }
                // Both entries must be present; an archive lacking either returns false without
                // touching the record or the contents file.
                if (meta != null && tmpContentsFile != null) {
                    File contentsFile = new File(contentsPathWithDocId(docId));
                    SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
                    if (childContext == null) {
                        return isSaved;
                    }
                    try {
                        // Holders are used so the inner blocks can report back; a local boolean
                        // could not be assigned from inside them.
                        SdValue<Boolean> hasError = new SdValue<Boolean>(false);
                        SdValue<JSONObject> metaValue = new SdValue<JSONObject>(meta);
                        childContext.performBlock(
                            new SdBlock<Void>() {
                                public Void call() throws Exception {
                                    childContext.callInTransaction(
                                        new Callable<Void>() {
                                            public Void call() throws Exception {
                                                SdMODocument moDocument = m_managedObjectManager.getDocumentById(docId, childContext);
                                                // The record is not overwritten when it has unsent
                                                // local contents changes or is marked deleted; that
                                                // case sets hasError and the file is left as is.
                                                if (moDocument != null &&
                                                    !moDocument.getContentsUpdateFlag() &&
                                                    !moDocument.getDeleteFlag()) {
                                                    JSONObject json = metaValue.getValue();
                                                    // A locally edited title is kept, while the contents
                                                    // fields always take the archive's values.
                                                    if (!moDocument.getTitleUpdateFlag()) {
                                                        moDocument.setTitle(json.getString("title"));
                                                        moDocument.setTitleUpdate(SdUtils.timeToDate(json.getLong("titleUpdate")));
                                                        moDocument.setTitleRevision(json.getString("titleRevision"));
                                                    }
                                                    moDocument.setContentsMimeType(json.getString("contentsMimeType"));
                                                    moDocument.setContentsCreate(SdUtils.timeToDate(json.getLong("contentsCreate")));
                                                    moDocument.setContentsUpdate(SdUtils.timeToDate(json.getLong("contentsUpdate")));
                                                    moDocument.setContentsRevision(json.getString("contentsRevision"));
                                                    // A missing or null contentsAttribute is stored as 0
                                                    // rather than making getInt throw.
                                                    if (json.isNull("contentsAttribute")) {
                                                        moDocument.setContentsAttribute(0);
                                                    } else {
                                                        moDocument.setContentsAttribute(json.getInt("contentsAttribute"));
                                                    }
                                                    // The old file is deleted inside the transaction so
                                                    // the rename below does not fail on an existing
                                                    // target on platforms where renameTo will not
                                                    // replace.
                                                    if (contentsFile.exists()) {
                                                        contentsFile.delete();
                                                    }
                                                    m_managedObjectManager.updateDocument(moDocument, childContext);
                                                    // Once the archive's contents are applied, any pool
                                                    // entry for this document is removed.
                                                    SdMOPoolDocument moPoolDocument = m_managedObjectManager.getPoolDocumentById(docId, childContext);
                                                    if (moPoolDocument != null) {
                                                        m_managedObjectManager.deletePoolDocument(moPoolDocument, childContext);
                                                    }
                                                } else {
                                                    hasError.setValue(true);
                                                }
                                                return null;
                                            }
                                        });
                                    return null;
                                }
                            });
                        // This is checked only after performBlock returns, so it relies on the
                        // block running before that call completes.
                        if (hasError.getValue()) {
                            return isSaved;
                        }
                        // mkdir creates just one level, so this assumes the grandparent directory
                        // already exists.
                        if (!contentsFile.getParentFile().exists()) {
                            contentsFile.getParentFile().mkdir();
                        }
                        // When the rename succeeds the temporary file no longer exists, and the
                        // delete in the finally block does nothing.
                        if (!tmpContentsFile.renameTo(contentsFile)) {
                            return isSaved;
                        }
                    } finally {
                        if (childContext != null) {
                            childContext.close();
                        }
                    }
                    isSaved = true;
                }
            } catch (Exception e) {
                // Any exception, including a missing JSON key, ends here and leaves isSaved false;
                // changes already made in the transaction are not undone here.
                CmLog.error("[SdDriveDocumentManager] :: ERROR saveDocumentInArchive: %s", e.getMessage());
            } finally {
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (IOException ignore) {
                    }
                }
                if (tmpContentsFile != null) {
                    tmpContentsFile.delete();
                }
                unlockDocument(docId);
            }
        }

        return isSaved;
    }
    /**
     * 成功時のコールバックの呼び出し
     * @param success     成功時のコールバック
     * @param result      コールバックに渡す結果
     */
    private void callSuccess(SdSuccessBlock success, Map<String, Object> result) {
        // A null callback is skipped. An exception thrown by the callback is logged and not passed
        // on.
        if (success != null) {
            success.setArgument(result);
            try {
                success.call();
            } catch (Exception e) {
                CmLog.error("[SdDriveDocumentManager] :: ERROR callSuccess: %s", e.getMessage());
            }
        }
    }
    /**
     * 失敗時のコールバックの呼び出し
     * @param failure      失敗時のコールバック
     * @param sdError   エラー
     */
    private void callFailure(SdFailureBlock failure, SdError sdError) {
        if (failure != null) {
            failure.setArgument(sdError);
            try {
                failure.call();
            } catch (Exception e) {
                CmLog.error("[SdDriveDocumentManager] :: ERROR failureCall: %s", e.getMessage());
            }
        }
    }
}
