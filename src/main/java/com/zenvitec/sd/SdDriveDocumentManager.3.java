package com.zenvitec.sd;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.nt.doceditor.NtDocumentEditorForQuickEdit;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentTag;
import com.zenvitec.sd.entities.SdMOTag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class SdDriveDocumentManager {

	protected SdDriveContentsMOManager m_managedObjectManager;
	protected boolean m_locked;
	protected SdDriveContentsMOCManager m_managedObjectContextManager;
	
	protected void copyDocumentToLocalDrive(String docId, List<String> tags, boolean force, SdSuccessBlock success, SdFailureBlock failure){
		try {
			resetNeedSyncFlag();

			if (docId == null) {
				callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
				return;
			}

			// A true force lets the copy proceed even while the drive is locked; no other check is
			// skipped.
			if(m_locked && (force != true) ) {
				callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
				return;
			}

		DmDocumentManager localDocMgr = DmDocumentManager.getInstance();
		SdDriveContentsMOManager moMgr = m_managedObjectManager;
		SdManagedObjectContext childCtx = m_managedObjectContextManager.createChildContext();

		try {
			if (childCtx == null) {
				callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
				return;
			}
			
			String strFromPath = contentsPathWithDocId(docId);
			File fileFromDocument = new File(strFromPath);
			if (false == fileFromDocument.exists()) {
				callFailure(failure, new SdError(SdErrCode.DocumentNotFoundError));
				return;
			}
			
			final SdValue<String> vNewDocumentId = new SdValue<String>();
			final SdValue<SdError> vError = new SdValue<SdError>();
			
			if (lockDocument(docId) == false) {
				callFailure(failure, new SdError(SdErrCode.DocumentIsLockedError));
				return;
			}
			try {
				SdMODocument moFromDocument = moMgr.getDocumentById(docId, childCtx);
				if (moFromDocument == null) {
					callFailure(failure, new SdError(SdErrCode.LocalDocumentMetaNotFoundError));
					return;
				}
				
				String mimeType = moFromDocument.getContentsMimeType();
				if(mimeType!=null && ("application/vnd.zenvitec.model.atdoc".equals(mimeType) || "application/vnd.zenvitec.model.atshare".equals(mimeType))) {

					File tmpFile = null;

	                try {
	                	// The source file is edited only through this temporary copy, so the
	                	// stored original keeps its own metadata; the copy is deleted in the
	                	// finally below whether or not the import succeeds.
	                	tmpFile = File.createTempFile("mmj.sd.savedoc.", ".tmp", SdUtils.getTempDir());
	                    FileInputStream fdis=null;
	                    FileOutputStream fdos=null;
	                    fdis = new FileInputStream(fileFromDocument);
	                    fdos = new FileOutputStream(tmpFile);
	                    
	                    byte[] buf = new byte[8192];
	                    int nByteRead=0;
	                    while(true){
	                    	nByteRead = fdis.read(buf);
	                    	if(-1 == nByteRead)
	                    		break;
	                    	
	                    	fdos.write(buf, 0, nByteRead);	                    	
	                    }
	                    // Both streams must be closed before the editor opens the temp file so
	                    // that every byte written is in the file.
	                    fdis.close();
	                    fdos.close();
	                    
	                    IDmDocumentEditor docEditor = null;
	                    try {
	                    	docEditor = localDocMgr.newDocumentEditorForQuickEdit();
	                    	docEditor.openStateFile(docId, tmpFile);
	                    	
	                    	// documents with a meta version of 2.0 or later cannot be copied
	                    	Float metaVer = CmUtils.toFloat(docEditor.metaDataForKey("metaVersion"));
	                    	// The test equals metaVer >= 2.0, matching the comment above; a
	                    	// missing or non-numeric metaVersion gives null and the copy goes on.
	                    	if(null != metaVer && (metaVer - 1.0f) >= 1.0f) {
	                    		// Returning here still runs the finally blocks: the editor is
	                    		// closed in Save mode, the temp file is deleted and the document
	                    		// is unlocked.
	                    		callFailure(failure, new SdError(SdErrCode.CopyDocumentMetaVersionError));
	                    		return;
	                    	}

	                    	double todayAsNumber = DmUtils.nowDateAsNumber();
	                    	docEditor.setMetaData("create", todayAsNumber);
	                    	docEditor.setMetaData("update", todayAsNumber);

	                    	docEditor.setMetaData("title", moFromDocument.getTitle());
	                    	docEditor.setMetaData("tags", new ArrayList<String>());
	                    } finally {
	                    	if(docEditor != null) {
	                    		// The metadata changes are written to the temp file only when it
	                    		// is closed in Save mode, which has to happen before the import
	                    		// reads it.
	                    		docEditor.closeInMode(DmDocumentManagerCloseMode.Save);
	                    	}
	                    }          
	                	
	                    // The imported copy gets the caller's tags, while the tags stored inside
	                    // the file were just cleared to an empty list.
	                    String newDocumentId = localDocMgr.importDocumentBinaryToStorageWithTags(tmpFile, new ArrayList<Object>(tags));
	                    vNewDocumentId.setValue(newDocumentId);       
	                    
	                } catch (Exception e) {
	                	CmLog.error("[SdDriveDocumentManager] :: ERROR copyDocumentToLocalDrive:%s", e.getMessage());
	                	// An error during the copy is recorded rather than reported here, so that
	                	// the unlock in the outer finally runs before the failure callback.
	                	vError.setValue(new SdError(SdErrCode.DataSaveFailedError));
	                }
	                finally {
	                	if (tmpFile != null)
	                		tmpFile.delete();
	                }
				} else {
					// Only the two model MIME types can be copied to the local drive; any other
					// type, or a null type, fails without touching the file.
					callFailure(failure, new SdError(SdErrCode.CopyDocumentToLocalError));
					return;
				}
				
			} finally {
				// Every path that got past lockDocument, including the early returns and
				// exceptions, releases the lock here.
				unlockDocument(docId);
			}
			
			// Success is reported only after the document is unlocked; the result map holds the
			// new local document id under "documentId".
			if (vError.getValue() == null) {
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("documentId", vNewDocumentId.getValue());
				callSuccess(success, result);
			} else {
				callFailure(failure, vError.getValue());
			}
			return;
			
		} catch (Exception e) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR copyDocumentToLocalDrive: %s", e.getMessage());
			callFailure(failure, new SdError(SdErrCode.UnkownError));
		} finally {
			if (childCtx != null) {
				childCtx.close();
			}
		}
			
		} catch (Throwable t) { throw rethrow$(t); }
	}

	/**
	 * Copies a document from this drive into the drive sd under a new id, tagged with those tags
	 * that exist in sd and are not deleted.
	 */
	public void copyDocument(String docId , final SdDriveDocumentManager sd , final List<String> tags, SdSuccessBlock success, SdFailureBlock failure)
	{
		try {
			resetNeedSyncFlag();
			
			if (docId == null || sd == null) {
				callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
				return;
			}
			// The target drive's flag is reset too, since this copy writes into it.
			sd.resetNeedSyncFlag();

			// Unlike copyDocumentToLocalDrive, there is no force option, and a lock on the target
			// drive is not checked.
			if(m_locked) {
				callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
				return;
			}

            final Date nowDate = new Date();
			final SdValue<SdError> vError = new SdValue<SdError>();
			
			SdDriveContentsMOManager moMgr = m_managedObjectManager;
			SdManagedObjectContext fromChildCtx = m_managedObjectContextManager.createChildContext();
			try {
				try {
					if (fromChildCtx == null) {
						callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
						return;
					}
					// The target context is created only after the source context is known to be
					// valid, and it is closed before the source one.
					final SdManagedObjectContext toChildCtx = sd.getManagedObjectContextManager().createChildContext();
					try {
						if (toChildCtx == null) {
							callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
							return;
						}
						
						String strPath = contentsPathWithDocId(docId);
						final File file = new File(strPath);
						if (!file.exists()) {
							callFailure(failure, new SdError(SdErrCode.DocumentNotFoundError));
							return;
						}
						
						if (!lockDocument(docId)) {
							callFailure(failure, new SdError(SdErrCode.LocalDocumentIsLockedError));
							return;
						}
						try {
							SdMODocument moFromDocument = moMgr.getDocumentById(docId, fromChildCtx);
							if (moFromDocument == null) {
								callFailure(failure, new SdError(SdErrCode.LocalDocumentMetaNotFoundError));
								return;
							}
							
							final SdMODocument moDocument = new SdMODocument();
							final String finMimetype = moFromDocument.getContentsMimeType();
							final String finAttribute = moFromDocument.getContentsAttribute();
							
							final String finTitle = moFromDocument.getTitle();
							{
								toChildCtx.performBlock(new SdBlock<Void>() {
									@Override
									public Void call() throws Exception {
						    			try {
											// The id, the binary file, the document record and its
											// tags are all written inside one transaction on the
											// target context.
											toChildCtx.callInTransaction(new Callable<Void>() {
												public Void call() throws Exception {
													String strFinDocId = sd.generateDocumentId(toChildCtx);
													if(strFinDocId == null) {
														// A null id leaves the error set and writes nothing;
														// the callback runs once the contexts are closed.
														vError.setValue(new SdError(SdErrCode.DataSaveFailedError));
													} else {
														sd.saveDocumentBinaryFileToStorage(file, strFinDocId);
														moDocument.setId(strFinDocId);
														moDocument.setTitle(finTitle);
														moDocument.setTitleUpdate(nowDate);
														moDocument.setTitleUpdateFlag(true);
														moDocument.setTagsUpdate(nowDate);
														moDocument.setTagsUpdateFlag(true);
														moDocument.setContentsMimeType(finMimetype);
														
														moDocument.setContentsCreate(nowDate);
														
														moDocument.setContentsUpdate(nowDate);
														moDocument.setContentsUpdateFlag(true);
														moDocument.setDeleteFlag(false);
														moDocument.setContentsAttribute(finAttribute);
														
														moMgr.createDocument(moDocument, toChildCtx);
														for (String strTag : tags) {
															SdMOTag moTag = moMgr.getTagByName(strTag, toChildCtx);
															// Names missing from the target drive, or marked
															// deleted there, are skipped without an error.
															if (moTag == null || moTag.getDeleteFlag()) {
																continue;
															}
															moMgr.createDocumentTag(new SdMODocumentTag(moDocument, strTag), toChildCtx);
														}
														
														// The stored copy in the target drive is opened
														// again so that its create and update metadata match
														// nowDate, the same time set on the record.
														File fileToDocument = new File(sd.contentsPathWithDocId(strFinDocId));
														IDmDocumentEditor docEditor = null;
														try {
															docEditor = new NtDocumentEditorForQuickEdit();
															
															docEditor.openStateFile(strFinDocId, fileToDocument);
															double todayAsNumber = DmUtils.dateAsNumber(nowDate);
															docEditor.setMetaData("create", todayAsNumber);
															docEditor.setMetaData("update", todayAsNumber);
														} finally {
															if(docEditor != null) {
																docEditor.closeInMode(DmDocumentManagerCloseMode.Save);
															}
														} 
													}
													return null;
												}
											});
						    			} catch (SQLException e) {
						    				CmLog.error("[SdDriveDocumentManager] :: ERROR copyDocument:%s", e.getMessage());
						    				// Only an SQLException becomes DataSaveFailedError;
						    				// other exceptions reach the outer handler and are
						    				// reported as UnkownError.
						    				vError.setValue(new SdError(SdErrCode.DataSaveFailedError));
									}
									return null;
									}
								});
							}
						} finally {
							unlockDocument(docId);
						}
					} finally {
						if (toChildCtx != null) {
							toChildCtx.close();
						}
					}

					if (vError.getValue() == null) {
						Map<String, Object> result = new HashMap<String, Object>();
						// On success the result map is always empty; the new document id is not
						// returned.
						callSuccess(success, result);
					} else {
						callFailure(failure, vError.getValue());
					}
					return;
						
				} catch (Exception exception) {
					CmLog.error("[SdDriveDocumentManager] :: ERROR copyDocument: %s", exception.getMessage());
					callFailure(failure, new SdError(SdErrCode.UnkownError));
				}
			} finally {
				if (fromChildCtx != null) {
					fromChildCtx.close();
				}
			}
		} catch (Throwable t) { throw rethrow$(t); }
	}


}
