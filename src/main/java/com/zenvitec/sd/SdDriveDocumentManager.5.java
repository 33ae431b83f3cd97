package com.zenvitec.sd;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentTag;
import com.zenvitec.sd.entities.SdMOThumbnailCache;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class SdDriveDocumentManager {

	/** The MO context manager */
	protected SdDriveContentsMOCManager m_managedObjectContextManager;

	/** The MO manager */
	protected SdDriveContentsMOManager m_managedObjectManager;

	/** lock flag */
	protected boolean m_locked;


	///////////////////////////////////////////////////////////////////////////
	// Public Method
	///////////////////////////////////////////////////////////////////////////

	public boolean exportDocumentBinaryFromStorage(String docId, String exportFilePath) {
		boolean result = false;
		String contentsFilePath = contentsPathWithDocId(docId);

		File contentsFile = new File(contentsFilePath);
		if (contentsFile.exists()) {
			File exportFile = new File(exportFilePath);
			// The old export file is removed first so a failed copy does not leave stale data that
			// looks like a successful export.
			if (exportFile.exists()) {
				exportFile.delete();
			}
			if (DmUtils.copyFile(contentsFile,exportFile) == false) {
				CmLog.warn("exportDocumentBinaryFromStorage: copying %s to %s",
						   contentsFile.getAbsolutePath(),exportFile.getAbsolutePath());
			}
			else {
				result = true;
			}
		}
		return result;
	}

	public void copyDocument(final List<String>	   docIds,
			final List<String>	fromTags,
			final List<String>	toTags,
			final SdSuccessBlock success,
			final SdFailureBlock failure) {
		// The sync flag is reset before argument checks, so even a rejected call resets it.
		resetNeedSyncFlag();

		if (docIds == null) {
			callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
			return;
		}
		// A null child context means the drive has been discarded; the context is closed in the
		// finally block on every path once created.
		final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		try {
			if (childContext == null) {
				// drive is discarded
				callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
				return;
			}
			final SdDriveContentsMOManager moMgr = m_managedObjectManager;
			final Date nowDate = new Date();
			// Holds the first error set inside the block; null after the block means success.
			final SdValue<SdError> err = new SdValue<SdError>();

			childContext.performBlock(new SdBlock<Void>() {
				public Void call() throws Exception {
					List<String> fromSubTags = moMgr.getSubFolderNamesWithoutDeletedOnFolder(fromTags,childContext);
					List<String> toSubTags = moMgr.getSubFolderNamesWithoutDeletedOnFolder(toTags,childContext);
                    
					// Names of tags that are not deleted; only these may be added to a document,
					// so tags that no longer exist are silently dropped.
					HashMap<String, Object> tagCheckMap = new HashMap<String, Object>();
					for (String tagName : moMgr.getTagNameListWithoutDeleted(childContext)) {
						tagCheckMap.put(tagName, SdUtils.NULL_OBJECT);
					}

					// Validation runs over all documents before the transaction; the first missing
					// document or failed folder check stops the request with no changes written.
					for (String docId : docIds) {
						SdMODocument moDocument = moMgr.getDocumentById(docId, childContext);
						if (moDocument == null) {
							err.setValue(new SdError(SdErrCode.DocumentNotFoundError));
							return null;
						}

						List<String> docTags = new ArrayList<String>();
						for (Iterator i = moDocument.getTags().iterator(); i.hasNext(); ) {
							SdMODocumentTag moDocumentTag = (SdMODocumentTag)i.next();
							docTags.add(moDocumentTag.getName());
						}
						// A copy keeps every existing tag and only adds destination tags that
						// still exist and are not already on the document, so no tag appears
						// twice.
						List<String> newDocTags = new ArrayList<String>(docTags);

						Map<String, Object> dupCheckMap = new HashMap<String, Object>();
						for (String tagName : docTags) {
							dupCheckMap.put(tagName, SdUtils.NULL_OBJECT);
						}
						for (String tagName : toTags) {
							if (tagCheckMap.containsKey(tagName) && ! dupCheckMap.containsKey(tagName)) {
								newDocTags.add(tagName);
							}
						}

						// After the copy the document must show up in both the destination and the
						// source folder, otherwise the whole request fails before anything is
						// written.
						if (! SdUtils.exsitsDocumentOnFolder(toTags,toSubTags,newDocTags)) {
							err.setValue(new SdError(SdErrCode.CopyDocumentToFolderError));
							return null;
						}
						if (! SdUtils.exsitsDocumentOnFolder(fromTags,fromSubTags,newDocTags)) {
							err.setValue(new SdError(SdErrCode.CopyDocumentToFolderError));
							return null;
						}
					}

					// The transaction recomputes the tag lists rather than reusing the validation
					// pass, and replaces all tags of each document: existing tag rows are deleted
					// and the new list is created.
					try {
						childContext.callInTransaction(new Callable<Void>() {
							public Void call() throws Exception {
								for (String docId : docIds) {
									SdMODocument moDocument = moMgr.getDocumentById(docId, childContext);


									List<String> docTags = new ArrayList<String>();
									for (Iterator i = moDocument.getTags().iterator(); i.hasNext(); ) {
										SdMODocumentTag moDocumentTag = (SdMODocumentTag)i.next();
										docTags.add(moDocumentTag.getName());
									}
									List<String> newDocTags = new ArrayList<String>(docTags);

									Map<String, Object> dupCheckMap = new HashMap<String, Object>();
									for (String tagName : docTags) {
										dupCheckMap.put(tagName, SdUtils.NULL_OBJECT);
									}
									for (String tagName : toTags) {
										if (tagCheckMap.containsKey(tagName) && ! dupCheckMap.containsKey(tagName)) {
											newDocTags.add(tagName);
										}
									}

									for (Iterator i = moDocument.getTags().iterator(); i.hasNext(); ) {
										SdMODocumentTag moDocumentTag = (SdMODocumentTag)i.next();
										moMgr.deleteDocumentTag(moDocumentTag, childContext);
									}

									for (String tagName : newDocTags) {
										moMgr.createDocumentTag(new SdMODocumentTag(moDocument,tagName), childContext);
									}

									// Marks the tag change with one timestamp shared by every
									// document in the request so sync picks it up.
									moDocument.setTagsUpdate(nowDate);
									moDocument.setTagsUpdateFlag(true);
									moMgr.updateDocument(moDocument, childContext);
								}

								return null;
							}
						});
					}
					catch(SQLException se) {
						CmLog.error("[SdDriveDocumentManager] :: ERROR copyDocument:%s", se.getMessage());
						err.setValue(new SdError(SdErrCode.DataSaveFailedError));
					}
					return null;
				}
			});

			if (err.getValue() == null) {
				callSuccess(success, new HashMap<String, Object>());
			}
			else {
				callFailure(failure, err.getValue());
			}
		}
		catch(Exception ex) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR copyDocument: %s", ex.getMessage());
			callFailure(failure, new SdError(SdErrCode.UnkownError));
		}
		finally {
			if (childContext != null) {
				childContext.close();
			}
		}
	}

	public void moveDocument(final List<String>	docIds,
			final List<String>	fromTags,
			final List<String>	toTags,
			final SdSuccessBlock success,
			final SdFailureBlock failure) {
		resetNeedSyncFlag();

		if (docIds == null) {
			callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
			return;
		}
		final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		try {
			if (childContext == null) {
				// drive is discarded
				callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
				return;
			}
			final SdDriveContentsMOManager moMgr = m_managedObjectManager;
			final Date nowDate = new Date();
			final SdValue<SdError> err = new SdValue<SdError>();

			childContext.performBlock(new SdBlock<Void>() {
				public Void call() throws Exception {
					List<String> fromSubTags = moMgr.getSubFolderNamesWithoutDeletedOnFolder(fromTags,childContext);
					List<String> toSubTags = moMgr.getSubFolderNamesWithoutDeletedOnFolder(toTags,childContext);

					HashMap<String, Object> tagCheckMap = new HashMap<String, Object>();
					for (String tagName : moMgr.getTagNameListWithoutDeleted(childContext)) {
						tagCheckMap.put(tagName, SdUtils.NULL_OBJECT);
					}

					for (String docId : docIds) {
						SdMODocument moDocument = moMgr.getDocumentById(docId, childContext);
						if (moDocument == null) {
							err.setValue(new SdError(SdErrCode.DocumentNotFoundError));
							return null;
						}

						List<String> docTags = new ArrayList<String>();
						for (Iterator i = moDocument.getTags().iterator(); i.hasNext(); ) {
							SdMODocumentTag moDocumentTag = (SdMODocumentTag)i.next();
							docTags.add(moDocumentTag.getName());
						}

						// A moved document starts from the destination tags; its own tags are kept
						// only if they still exist and are not the source folders, their
						// subfolders or the destination, so the source folders are dropped.
						List<String> newDocTags = new ArrayList<String>(toTags);

						Map<String,Object> dupCheckMap = new HashMap<String,Object>();
						for (String tagName : fromTags) {
							dupCheckMap.put(tagName, SdUtils.NULL_OBJECT);
						}
						for (String tagName : fromSubTags) {
							dupCheckMap.put(tagName, SdUtils.NULL_OBJECT);
						}
						for (String tagName : toTags) {
							dupCheckMap.put(tagName, SdUtils.NULL_OBJECT);
						}

						for (String tagName : docTags) {
							if (tagCheckMap.containsKey(tagName) && ! dupCheckMap.containsKey(tagName)) {
								newDocTags.add(tagName);
							}
						}

						if (! SdUtils.exsitsDocumentOnFolder(toTags,toSubTags,newDocTags)) {
							err.setValue(new SdError(SdErrCode.MoveDocumentToFolderError));
							return null;
						}
						// The move is rejected if the document would still be visible in the
						// source folder after retagging, as well as if it would not appear in the
						// destination.
						if (SdUtils.exsitsDocumentOnFolder(fromTags,fromSubTags,newDocTags)) {
							err.setValue(new SdError(SdErrCode.MoveDocumentToFolderError));
							return null;
						}
					}

					try {
						childContext.callInTransaction(new Callable<Void>() {
							public Void call() throws Exception {
								for (String docId : docIds) {
									SdMODocument moDocument = moMgr.getDocumentById(docId, childContext);

									List<String> docTags = new ArrayList<String>();
									for (Iterator i = moDocument.getTags().iterator(); i.hasNext(); ) {
										SdMODocumentTag moDocumentTag = (SdMODocumentTag)i.next();
										docTags.add(moDocumentTag.getName());
									}
									List<String> newDocTags = new ArrayList<String>(toTags);

									Map<String,Object> dupCheckMap = new HashMap<String,Object>();
									for (String tagName : fromTags) {
										dupCheckMap.put(tagName, SdUtils.NULL_OBJECT);
									}
									for (String tagName : fromSubTags) {
										dupCheckMap.put(tagName, SdUtils.NULL_OBJECT);
									}
									for (String tagName : toTags) {
										dupCheckMap.put(tagName, SdUtils.NULL_OBJECT);
									}

									for (String tagName : docTags) {
										if (tagCheckMap.containsKey(tagName) && ! dupCheckMap.containsKey(tagName)) {
											newDocTags.add(tagName);
										}
									}

									for (Iterator i = moDocument.getTags().iterator(); i.hasNext(); ) {
										SdMODocumentTag moDocumentTag = (SdMODocumentTag)i.next();
										moMgr.deleteDocumentTag(moDocumentTag, childContext);
									}

									for (String tagName : newDocTags) {
										moMgr.createDocumentTag(new SdMODocumentTag(moDocument,tagName), childContext);
									}

									moDocument.setTagsUpdate(nowDate);
									moDocument.setTagsUpdateFlag(true);
									moMgr.updateDocument(moDocument, childContext);
								}
								return null;
							}
						});
					}
					catch(SQLException se) {
						CmLog.error("[SdDriveDocumentManager] :: ERROR moveDocument:%s", se.getMessage());
						err.setValue(new SdError(SdErrCode.DataSaveFailedError));
					}
					return null;
				}
			});

			if (err.getValue() == null) {
				callSuccess(success, new HashMap<String,Object>());
			}
			else {
				callFailure(failure, err.getValue());
			}
		}
		catch(Exception ex) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR moveDocument: %s", ex.getMessage());
			callFailure(failure, new SdError(SdErrCode.UnkownError));
		}
		finally {
			if (childContext != null) {
				childContext.close();
			}
		}

	}

	public void deleteDocument(final String docId,
			final SdSuccessBlock success,
			final SdFailureBlock failure) {
		resetNeedSyncFlag();

		if (docId == null) {
			callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
			return;
		}

		final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		try {
			if (childContext == null) {
				// drive is discarded
				callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
				return;
			}
			// Deletion is refused while the drive is locked, but copy and move do not check this
			// flag.
			if (m_locked) {
				// drive is locked
				callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
				return;
			}

			final SdDriveContentsMOManager moMgr = m_managedObjectManager;
			final Date nowDate = new Date();
			final SdValue<SdError> err = new SdValue<SdError>();

			// Takes a per-document lock before touching the store; the finally block below
			// releases it even when the block throws, so the lock is never left held.
			if (lockDocument(docId) == false) {
				callFailure(failure, new SdError(SdErrCode.DocumentIsLockedError));
				return;
			}
			try {
				childContext.performBlock(new SdBlock<Void>() {
					public Void call() throws Exception {
						try {
							childContext.callInTransaction(new Callable<Void>() {
								public Void call() throws Exception {
									SdMODocument moDocument = moMgr.getDocumentById(docId, childContext);
									if (moDocument == null) {
										err.setValue(new SdError(SdErrCode.DocumentNotFoundError));
									}
									else {
										// An empty or missing contents revision means the document
										// never reached the server, so it is removed outright with
										// its tags, contents file and thumbnail; otherwise it is
										// only flagged as deleted so the deletion can be synced.
										if (moDocument.getContentsRevision() == null || moDocument.getContentsRevision().length() == 0) {
											// never synced
                                            
											for (SdMODocumentTag moDocumentTag : moDocument.getTags()) {
												moMgr.deleteDocumentTag(moDocumentTag, childContext);
											}
                                                
											moMgr.deleteDocument(moDocument, childContext);
                                                
											File contentsFile = new File(contentsPathWithDocId(docId));
											if (contentsFile.exists()) {
												contentsFile.delete();
											}
                                                
											SdMOThumbnailCache moThumbnailCache = moMgr.getThumbnailCacheById(docId, childContext);
											if (moThumbnailCache != null) {
												File thumbnailFile = new File(thumbnailPathWithDocId(docId,
														moThumbnailCache.getContentsRevision(),
														moThumbnailCache.getContentsUpdate()));
												if (thumbnailFile.exists()) {
													thumbnailFile.delete();
												}
                                                
												moMgr.deleteThumbnailCache(moThumbnailCache, childContext);
											}
										}
										else {
											// A synced document stays in the store marked deleted,
											// with a fresh contents update time and flag so the
											// next sync sends the deletion.
											moDocument.setContentsUpdate(nowDate);
											moDocument.setContentsUpdateFlag(true);
											moDocument.setDeleteFlag(true);
											moMgr.updateDocument(moDocument, childContext);
										}
									}
									return null;
								}
							});
						}
						catch(SQLException se) {
							CmLog.error("[SdDriveDocumentManager] :: ERROR deleteDocument:%s", se.getMessage());
							err.setValue(new SdError(SdErrCode.DataSaveFailedError));
						}
						return null;
					}
				});
			}
			finally {
				unlockDocument(docId);
			}

			if (err.getValue() == null) {
				callSuccess(success, new HashMap<String,Object>());
			}
			else {
				callFailure(failure, err.getValue());
			}
		}
		catch (Exception ex) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR deleteDocument: %s", ex.getMessage());
			callFailure(failure, new SdError(SdErrCode.UnkownError));
		}
		finally {
			if (childContext != null) {
				childContext.close();
			}
		}
	}

}
