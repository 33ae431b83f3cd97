package com.zenvitec.sd;

import com.zenvitec.cm.CmLog;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentTag;
import com.zenvitec.sd.entities.SdMOFolder;
import com.zenvitec.sd.entities.SdMOTag;
import com.zenvitec.sd.entities.SdMOTagOrder;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class SdDriveDocumentManager {

	//// Properties

	protected SdDriveContentsMOCManager			m_managedObjectContextManager;
	protected SdDriveContentsMOManager			m_managedObjectManager;
	protected boolean							m_locked;

	//// Operations

	// reNameTag ///////////////////////////////////////////////////////////

	public	void reNameTag(final String beforeName, final String afterName, final Integer color, final SdSuccessBlock success, final SdFailureBlock failure) {
		// Reset runs before argument checks, so it also happens when the call fails.
		this.resetNeedSyncFlag();
		if ((beforeName == null) || (afterName == null)) {
			callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
			return;
		}
		final SdManagedObjectContext managedObjectContext = m_managedObjectContextManager.createChildContext();
		try {
			if (managedObjectContext == null) {
				callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
				return;
			}
			// A locked drive rejects the call; the child context is still closed in finally.
			if (m_locked) {
				callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
				return;
			}
			final SdDriveContentsMOManager		moMgr		 = m_managedObjectManager;
			final Date					nowDate		 = new Date();
			final SdValue<SdError>				err			 = new SdValue<SdError>();
			// Errors from inside the block go to err; the callbacks after it read err to choose
			// success or failure.
			managedObjectContext.performBlock(new SdBlock<Void>() {
				@Override
				public Void call() throws Exception {
					// The do-while(false) lets each step break out on error; later steps run only
					// when err is still null.
					do {
						if (!SdUtils.isAvailableTagName(afterName)) {
							err.setValue(new SdError(SdErrCode.InvalidTagNameError));
							break;
						}
						final SdMOTag moBeforeTag = moMgr.getTagByName(beforeName, managedObjectContext);
						// A missing or deleted source tag ends the rename with TagNotFoundError
						// before anything is written.
						if ((moBeforeTag == null) || moBeforeTag.getDeleteFlag()) {
							err.setValue(new SdError(SdErrCode.TagNotFoundError));
							break;
						}
						try {
							managedObjectContext.callInTransaction(new Callable<Void>() {
								@Override
								public Void call() throws Exception {
									SdMOTag moAfterTag = moMgr.getTagByName(afterName, managedObjectContext);
									// A live tag already named afterName ends the rename with
									// TagAlreadyExistsError; a deleted one is revived and reused
									// instead of creating a second row.
									if ((moAfterTag != null) && !moAfterTag.getDeleteFlag()) {
										err.setValue(new SdError(SdErrCode.TagAlreadyExistsError));
									} else {
										if (moAfterTag == null) {
											moAfterTag = new SdMOTag();
										}
										moAfterTag.setName(afterName);
										moAfterTag.setColor(color);
										moAfterTag.setUpdate(nowDate);
										moAfterTag.setUpdateFlag(Boolean.TRUE);	// 上書き. 
										moAfterTag.setDeleteFlag(Boolean.FALSE);
										m_managedObjectManager.createOrUpdateTag(moAfterTag, managedObjectContext);
										
										SdMOTagOrder moTagOrder 		= m_managedObjectManager.getTagOrderByDefaultId(managedObjectContext);
										List<String> tagOrder			= SdUtils.tagsFromPath(moTagOrder.getTagOrder());
										// The new name is put where the old name stood, or first
										// when the old name is not in the order;
										// matchOrderWithTagList then drops names that are no
										// longer live tags.
										int index = tagOrder.indexOf(beforeName);
										if (index == -1) {
											tagOrder.add(0, afterName);
										} else {
											tagOrder.add(index, afterName);
										}
										List<String> tagNameList = m_managedObjectManager.getTagNameListWithoutDeleted(managedObjectContext);
										moTagOrder.setTagOrder(SdUtils.pathFromTags(SdUtils.matchOrderWithTagList(tagNameList, tagOrder)));
										moTagOrder.setUpdate(nowDate);
										moTagOrder.setUpdateFlag(Boolean.TRUE);
										m_managedObjectManager.updateTagOrder(moTagOrder, managedObjectContext);
									}
									return null;
								}
							});
						} catch (SQLException se) {
							CmLog.error("[SdDriveDocumentManager] :: ERROR reNameTag: %s", se.getMessage());
							err.setValue(new SdError(SdErrCode.DataSaveFailedError));
							break;
						}
						if (err.getValue() != null) {
							break;	// break to do any
						}

						// Keeps looking up a non-deleted folder named beforeName until none is
						// left; each pass deletes or flags the match, so the next lookup returns a
						// different folder or null.
						while (true) {
							// get a folder
							SdMOFolder moMatchFolder = moMgr.getFolderWithoutDeletedByName(beforeName, managedObjectContext);
							if (moMatchFolder == null) {
								break;	// break to do any
							}
							final SdMOFolder moFolder = moMatchFolder;
							
							// update matched path
							try {
								managedObjectContext.callInTransaction(new Callable<Void>() {
									@Override
									public Void call() throws Exception {
										List<String> renameTags	 = SdUtils.replaceTagFromTags(SdUtils.tagsFromPath(moFolder.getAbsPath()), beforeName, afterName);
										String renameAbsPath	 = SdUtils.pathFromTags(renameTags);
										SdMOFolder moRenameFolder = moMgr.getFolderById(renameAbsPath, managedObjectContext);
										if (moRenameFolder == null) {
											moRenameFolder = new SdMOFolder();
										}
										moRenameFolder.setAbsPath(renameAbsPath);
										moRenameFolder.setChildrenOrder(moFolder.getChildrenOrder());
										// Name is the last tag of the new path and depth is the
										// tag count, so a path of three tags gives depth 3.
										moRenameFolder.setName(renameTags.get(renameTags.size() -1));
										moRenameFolder.setDepth(renameTags.size());
										// Children order origin is cleared and the new order is
										// flagged so the whole order is sent as an overwrite.
										moRenameFolder.setChildrenOrderOrigin("");
										moRenameFolder.setChildrenOrderUpdate(nowDate);
										moRenameFolder.setChildrenOrderUpdateFlag(true);
										moRenameFolder.setUpdate(nowDate);
										moRenameFolder.setUpdateFlag(true);											// 上書き同期.
										moRenameFolder.setDeleteFlag(false);
										moMgr.createOrUpdateFolder(moRenameFolder, managedObjectContext);
												
										// reOrder in parent folder
										List<String> parentTags		 = SdUtils.tagsFromPath(moFolder.getAbsPath());
										SdUtils.removeLast(parentTags);
										// The parent is read with getFolder2ById, unlike
										// getFolderById used for the renamed folder.
										SdMOFolder moParentFolder = moMgr.getFolder2ById(SdUtils.pathFromTags(parentTags), managedObjectContext);	// folders2
										if ((moParentFolder != null) && !moParentFolder.getDeleteFlag()) {
											// rebuild children order
											List<String> children			= moMgr.getSubFolderNamesWithoutDeletedOnFolder(parentTags, managedObjectContext);
											// reOrder from recover order.
											List<String> chidrenOrder		= SdUtils.tagsFromPath(moParentFolder.getChildrenOrder());
											// The renamed child takes the old child's slot in the
											// parent order, or goes first when the old name is not
											// found.
											int index = chidrenOrder.indexOf(moFolder.getName());
											if (index == -1) {
												chidrenOrder.add(0, moRenameFolder.getName());
											} else {
												chidrenOrder.add(index, moRenameFolder.getName());
											}
											List<String>	newOrder		= SdUtils.matchOrderWithTagList(children, chidrenOrder);
											moParentFolder.setChildrenOrder(SdUtils.pathFromTags(newOrder));
											moParentFolder.setChildrenOrderUpdate(nowDate);
											moParentFolder.setChildrenOrderUpdateFlag(true);
											moMgr.updateFolder(moParentFolder, managedObjectContext);
										}
										return null;
									}
								});
							} catch (SQLException se) {
								CmLog.error("[SdDriveDocumentManager] :: ERROR reNameTag:%s", se.getMessage());
								err.setValue(new SdError(SdErrCode.DataSaveFailedError));
								break;
							}
							
							// update paths of sub tags
							long offset = 0;
							while (true) {
								final List<SdMOFolder> moFolders = moMgr.getFoldersWithoutDeletedUnder(moFolder.getAbsPath(), true, offset, 1000L, managedObjectContext);
								if (moFolders.size() == 0) {
									break;
								}
								try {
									managedObjectContext.callInTransaction(new Callable<Void>() {
										@Override
										public Void call() throws Exception {
											for (SdMOFolder moSubFolder : moFolders) {
												List<String> renameTags	 = SdUtils.replaceTagFromTags(SdUtils.tagsFromPath(moSubFolder.getAbsPath()), beforeName, afterName);
												String renameAbsPath	 = SdUtils.pathFromTags(renameTags);
												SdMOFolder moRenameFolder = moMgr.getFolderById(renameAbsPath, managedObjectContext);
												if (moRenameFolder == null) {
													moRenameFolder = new SdMOFolder();
												}
												moRenameFolder.setAbsPath(renameAbsPath);
												moRenameFolder.setChildrenOrder(moSubFolder.getChildrenOrder());
												moRenameFolder.setName(renameTags.get(renameTags.size() -1));
												moRenameFolder.setDepth(renameTags.size());
												moRenameFolder.setChildrenOrderOrigin("");
												moRenameFolder.setChildrenOrderUpdate(nowDate);
												moRenameFolder.setChildrenOrderUpdateFlag(true);
												moRenameFolder.setUpdate(nowDate);
												moRenameFolder.setUpdateFlag(true);											// 上書き同期.
												moRenameFolder.setDeleteFlag(false);
												moMgr.createOrUpdateFolder(moRenameFolder, managedObjectContext);
											}
											return null;
										}
									});
								} catch (SQLException se) {
									CmLog.error("[SdDriveDocumentManager] :: ERROR reNameTag:%s", se.getMessage());
									err.setValue(new SdError(SdErrCode.DataSaveFailedError));
									// Returning leaves the whole block at once instead of breaking
									// only this inner loop; err is set, so the caller still
									// reports failure.
									return null;
								}
								// A short page means the last page was read; a page of exactly
								// 1000 costs one more query that returns empty and ends the loop.
								if (moFolders.size() < 1000) {
									break;
								}
								offset += 1000L;
							}
							// delete sub tags
							List<SdMOFolder> moFolders;
							// Always reads from offset 0 because each pass deletes or flags the
							// folders it read, and the next query leaves them out; an offset would
							// skip rows.
							do {
								moFolders = moMgr.getFoldersWithoutDeletedUnder(moFolder.getAbsPath(), false, 0, 1000L, managedObjectContext);
								if (moFolders.size() == 0) {
									break;
								}
								final List<SdMOFolder> deleteFolders = moFolders;
								try {
									managedObjectContext.callInTransaction(new Callable<Void>() {
										@Override
										public Void call() throws Exception {
											for (SdMOFolder moSubFolder : deleteFolders) {
												// Same rule as for tags: rows with no revision are
												// deleted outright, synced rows are flagged deleted
												// and marked for update.
												if (moSubFolder.getRevision() == null) {
													// delete without sync to web
													moMgr.deleteFolder(moSubFolder, managedObjectContext);
												} else {
													// update delete flag
													moSubFolder.setUpdate(nowDate);
													moSubFolder.setUpdateFlag(true);
													moSubFolder.setDeleteFlag(true);											// 上書き同期.
													moMgr.updateFolder(moSubFolder, managedObjectContext);
												}
											}
											return null;
										}
									});
								} catch (SQLException se) {
									CmLog.error("[SdDriveDocumentManager] :: ERROR reNameTag:%s", se.getMessage());
									err.setValue(new SdError(SdErrCode.DataSaveFailedError));
									return null;
								}
							} while (moFolders.size() >= 1000);
							// delete folder
							try {
								managedObjectContext.callInTransaction(new Callable<Void>() {
									@Override
									public Void call() throws Exception {
										List<String> parentTags		 = SdUtils.tagsFromPath(moFolder.getAbsPath());
										SdUtils.removeLast(parentTags);
										if (moFolder.getRevision() == null) {
											// delete without sync to web
											moMgr.deleteFolder(moFolder, managedObjectContext);
										} else {
											// update delete flag
											moFolder.setUpdate(nowDate);
											moFolder.setUpdateFlag(true);
											moFolder.setDeleteFlag(true);											// 上書き同期.
											moMgr.updateFolder(moFolder, managedObjectContext);
										}
												
										// remove from parent order
										SdMOFolder moParentFolder = moMgr.getFolder2ById(SdUtils.pathFromTags(parentTags), managedObjectContext);	// folders2
										if ((moParentFolder != null) && !moParentFolder.getDeleteFlag()) {
											// rebuild children order
											List<String> children		= moMgr.getSubFolderNamesWithoutDeletedOnFolder(parentTags, managedObjectContext);
											// The deleted folder is already gone or flagged, so
											// rebuilding from live children removes it from the
											// parent order.
											List<String> newOrder		= SdUtils.matchOrderWithTagList(children, SdUtils.tagsFromPath(moParentFolder.getChildrenOrder()));
											moParentFolder.setChildrenOrder(SdUtils.pathFromTags(newOrder));
											moParentFolder.setChildrenOrderUpdate(nowDate);
											moParentFolder.setChildrenOrderUpdateFlag(true);
											moMgr.updateFolder(moParentFolder, managedObjectContext);
										}
										return null;
									}
								});
							} catch (SQLException se) {
								CmLog.error("[SdDriveDocumentManager] :: ERROR reNameTag:%s", se.getMessage());
								err.setValue(new SdError(SdErrCode.DataSaveFailedError));
								break;
							}
						}
						if (err.getValue() != null) {
							break;	// break to do any
						}
						
						// update documents
						while (true) {
							final List<SdMODocument> moDocuments = moMgr.getDocumentsWithoutDeletedByTagName(beforeName, 0, 1000L, managedObjectContext);
							if (moDocuments.size() != 0) {
								// update name or delete beforeTag
								try {
									managedObjectContext.callInTransaction(new Callable<Void>() {
										@Override
										public Void call() throws Exception {
											for (SdMODocument moDocument : moDocuments) {
												// get tags
												Map<String, SdMODocumentTag> map = new HashMap<String, SdMODocumentTag>();
												for (SdMODocumentTag moDocumentTag : moDocument.getTags()) {
													map.put(moDocumentTag.getName(), moDocumentTag);
												}
												SdMODocumentTag moDocumentTag = map.get(beforeName);
												if (moDocumentTag != null) {
													// If the document already has afterName, the old tag
													// row is dropped so the document holds no duplicate
													// tag; otherwise the row is renamed in place.
													if (map.containsKey(afterName)) {
														moMgr.deleteDocumentTag(moDocumentTag, managedObjectContext);
													} else {
														moDocumentTag.setName(afterName);
														moMgr.updateDocumentTag(moDocumentTag, managedObjectContext);
													}
												}
												// Tags change time and flag are set on every
												// document in the page, including ones that did not
												// hold beforeName in their tag map.
												moDocument.setTagsUpdate(nowDate);
												moDocument.setTagsUpdateFlag(true);
												moMgr.updateDocument(moDocument, managedObjectContext);
											}
											return null;
										}
									});
								} catch (SQLException se) {
									CmLog.error("[SdDriveDocumentManager] :: ERROR reNameTag:%s", se.getMessage());
									err.setValue(new SdError(SdErrCode.DataSaveFailedError));
									break;
								}
								// Offset stays 0: renamed or removed tags drop the documents out
								// of the by-beforeName query, so each pass sees the next 1000.
								if (moDocuments.size() < 1000) {
									break;
								}
							} else {
								break;
							}
						}
						if (err.getValue() != null) {
							break;	// break to do any
						}
						
						// delete tag
						try {
							managedObjectContext.callInTransaction(new Callable<Void>() {
								@Override
								public Void call() throws Exception {
									// A tag with no revision was never synced, so it is deleted
									// locally; a synced tag is only flagged deleted so the flag
									// can be sent.
									if (moBeforeTag.getRevision() == null) {
										// delete without sync to web
										moMgr.deleteTag(moBeforeTag, managedObjectContext);
									} else {
										// update delete flag
										moBeforeTag.setUpdateFlag(true);	// 上書き同期
										moBeforeTag.setDeleteFlag(true);	// 上書き同期
										moMgr.updateTag(moBeforeTag, managedObjectContext);
									}
	
									// re order tag
									SdMOTagOrder moTagOrder 		= moMgr.getTagOrderByDefaultId(managedObjectContext);
									List<String> tagNameList		= moMgr.getTagNameListWithoutDeleted(managedObjectContext);
									List<String> newOrder 			= SdUtils.matchOrderWithTagList(tagNameList, SdUtils.tagsFromPath(moTagOrder.getTagOrder()));
									moTagOrder.setTagOrder(SdUtils.pathFromTags(newOrder));
									moTagOrder.setUpdate(nowDate);
									moTagOrder.setUpdateFlag(true);
									moMgr.updateTagOrder(moTagOrder, managedObjectContext);
									return null;
								}
							});
						} catch (SQLException se) {
							CmLog.error("[SdDriveDocumentManager] :: ERROR reNameTag:%s", se.getMessage());
							err.setValue(new SdError(SdErrCode.DataSaveFailedError));
							break;
						}
					} while (false);
					return null;
				}
			});

			// callbacks
			if (err.getValue() == null) {
				callSuccess(success, new HashMap<String, Object>());
			} else {
				callFailure(failure, err.getValue());
			}
			
		} catch (Exception ex) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR reNameTag: %s", ex.getMessage());
			callFailure(failure, new SdError(SdErrCode.UnkownError));
		} finally {
			// The context may be null when createChildContext failed, so close is guarded.
			if (managedObjectContext != null) {
				managedObjectContext.close();
			}
		}
	}
	
	// reOrderTag //////////////////////////////////////////////////////////

	public	void reOrderTag(final List<String> tagNames, final SdSuccessBlock success, final SdFailureBlock failure) {
		this.resetNeedSyncFlag();
		if (tagNames == null) {
			callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
			return;
		}
		final SdManagedObjectContext managedObjectContext = m_managedObjectContextManager.createChildContext();
		try {
			if (managedObjectContext == null) {
				callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
				return;
			}
			if (m_locked) {
				callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
				return;
			}
			final SdDriveContentsMOManager moMgr 		= m_managedObjectManager;
			final Date					nowDate 	= new Date();
			final SdValue<SdError>				err 		= new SdValue<SdError>();
			managedObjectContext.performBlock(new SdBlock<Void>() {
				@Override
				public Void call() throws Exception {
					try {
						managedObjectContext.callInTransaction(new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								SdMOTagOrder moTagOrder		 = moMgr.getTagOrderByDefaultId(managedObjectContext);
								List<String> tagNameList	 = moMgr.getTagNameListWithoutDeleted(managedObjectContext);
								List<String> newOrder		 = SdUtils.matchOrderWithTagList(tagNameList, tagNames);
								moTagOrder.setTagOrder(SdUtils.pathFromTags(newOrder));
								moTagOrder.setUpdate(nowDate);
								moTagOrder.setUpdateFlag(true);	// 上書き.
								moMgr.updateTagOrder(moTagOrder, managedObjectContext);
								return null;
							}
						});
					} catch (SQLException se) {
						CmLog.error("[SdDriveDocumentManager] :: ERROR reOrderTag:%s", se.getMessage());
						err.setValue(new SdError(SdErrCode.DataSaveFailedError));
					}
					return null;
				}
			});

			// callbacks
			if (err.getValue() == null) {
				callSuccess(success, new HashMap<String, Object>());
			} else {
				callFailure(failure, err.getValue());
			}
			
		} catch (Exception ex) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR reOrderTag: %s", ex.getMessage());
			callFailure(failure, new SdError(SdErrCode.UnkownError));
		} finally {
			if (managedObjectContext != null) {
				managedObjectContext.close();
			}
		}
	}
	
	
}
