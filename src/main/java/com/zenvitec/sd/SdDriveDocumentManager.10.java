package com.zenvitec.sd;
import com.zenvitec.cm.CmLog;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentTag;
import com.zenvitec.sd.entities.SdMOFolder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class SdDriveDocumentManager {

	protected boolean m_locked;

	protected SdDriveContentsMOCManager m_managedObjectContextManager;
	protected SdDriveContentsMOManager m_managedObjectManager;
	
	/**
	 * 親フォルダに対する子フォルダの順序の設定
	 * 
	 * @param parentTags ルートを含む親フォルダのタグリスト
	 * @param childrenOrder 正準順序で親フォルダに対する子フォルダの順序
	 * @param success 成功した場合のコールバックブロック
	 * @param failure 失敗した場合のコールバックブロック
	 */
	public void reOrderFolderIn(final List<String> parentTags, final List<String> childrenOrder, final SdSuccessBlock success, final SdFailureBlock failure) {
		
		resetNeedSyncFlag();
		final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		try {
			// Null here means the context could not be created. The check sits inside the try so
			// that finally still runs, and it skips close when the context is null.
			if(childContext == null) {
				callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
				return;
			}
			
			if(m_locked) {
				callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
				return;
			}
			
			final SdDriveContentsMOManager moMgr = m_managedObjectManager;
			final Date nowDate = new Date();
			
			// The blocks write to this holder because they cannot report a failure to the caller
			// directly. A null value after performBlock means success.
			final SdValue<SdError> err = new SdValue<SdError>();
			childContext.performBlock(new SdBlock<Void>() {
				public Void call() throws Exception {
					try {
						childContext.callInTransaction(new Callable<Void>() {
							public Void call() throws Exception {
								// 親タグの検索
								SdMOFolder moParentFolder = moMgr.getFolder2ById(SdUtils.pathFromTags(parentTags), childContext);
								// A soft-deleted parent counts the same as a missing one.
								if(moParentFolder == null || moParentFolder.getDeleteFlag()) {
									err.setValue(new SdError(SdErrCode.ParentFolderNotExistsError));
									return null;
								}
								// 親タグ一覧の検索
								List<String> children = moMgr.getSubFolderNamesWithoutDeletedOnFolder(parentTags, childContext);
								// 指定されたchildrenOrderとの整合性をチェック
								List<String> newOrder = SdUtils.matchOrderWithTagList(children, childrenOrder);
								moParentFolder.setChildrenOrder(SdUtils.pathFromTags(newOrder));
								moParentFolder.setChildrenOrderUpdate(nowDate);
								moParentFolder.setChildrenOrderUpdateFlag(true);
								moMgr.updateFolder(moParentFolder, childContext);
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
			
			if(err.getValue() == null) {
				callSuccess(success, new HashMap<String, Object>());
			} else {
				callFailure(failure, err.getValue());
			}
		} catch (Exception ex) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR reOrderFolderIn: %s", ex.getMessage());
			callFailure(failure, new SdError(SdErrCode.UnkownError));
		} finally {
			if(childContext != null) {
				childContext.close();
			}
		}
	}

	/**
	 * 指定されたフォルダの移動(サブフォルダも含む)
	 * 
	 * @param fromTags 移動するフォルダのルートを含むタグ名リスト
	 * @param toParentTags 移動先の親フォルダのルートを含むタグ名リスト
	 * @param toParentChildrenOrder 移動先親フォルダに対する子フォルダの正準順序
	 * @param withMoveDocuments 紐付く文書も同時に移動する場合は true, 指定しない場合は false
	 * @param success 成功した場合のコールバックブロック (結果は空になります)
	 * @param failure 失敗した場合のコールバックブロック
	 */
	public void moveFolderFrom(final List<String> fromTags, final List<String> toParentTags, final List<String> toParentChildrenOrder,
			final boolean withMoveDocuments, final SdSuccessBlock success, final SdFailureBlock failure) {
		
		resetNeedSyncFlag();
		final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		try {
			if(childContext == null) {
				callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
				return;
			}
			
			if(m_locked) {
				callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
				return;
			}
			
			final SdDriveContentsMOManager moMgr = m_managedObjectManager;
			final Date nowDate = new Date();
			
			final SdValue<SdError> err = new SdValue<SdError>();
			
			childContext.performBlock(new SdBlock<Void>() {
				public Void call() throws Exception {
					// タグ名＆親タグパスを取得
					final String folderName = fromTags.get(fromTags.size() - 1);
					final List<String> fromParentTags = new ArrayList<String>(fromTags);
					SdUtils.removeLast(fromParentTags);

					final List<String> toTags = new ArrayList<String>(toParentTags);
					toTags.add(folderName);

					// 移動元と移動先の親が同じの場合はエラー
					final String fromPath = SdUtils.pathFromTags(fromTags);
					final String fromParentPath = SdUtils.pathFromTags(fromParentTags);
					final String toParentPath = SdUtils.pathFromTags(toParentTags);
					final String toPath = SdUtils.pathFromTags(toTags);
					// Rejects moving a folder into itself. This check compares fromPath with the
					// target parent path, not the two parent paths.
					if(fromPath.equals(toParentPath)) {
						err.setValue(new SdError(SdErrCode.CopyFolderAlreadyExistsError));
						return null;
					}
					
					// 移動元フォルダの存在確認
					final SdMOFolder moFromFolder = moMgr.getFolderById(fromPath, childContext);
					if(moFromFolder == null || moFromFolder.getDeleteFlag()) {
						err.setValue(new SdError(SdErrCode.FolderNotExistsError));
						return null;
					}
					// 移動元親フォルダの検索
					final SdMOFolder moFromParentFolder = moMgr.getFolder2ById(fromParentPath, childContext);
					if(moFromParentFolder == null || moFromParentFolder.getDeleteFlag()) {
						err.setValue(new SdError(SdErrCode.FolderNotExistsError));
						return null;
					}
					
					// 移動先親フォルダの検索
					final SdMOFolder moToParentFolder = moMgr.getFolder2ById(toParentPath, childContext);
					if(moToParentFolder == null || moToParentFolder.getDeleteFlag()) {
						err.setValue(new SdError(SdErrCode.FolderNotExistsError));
						return null;
					}
					
					// 移動先親フォルダに重複タグが存在しないことを確認
					if(toParentTags.contains(folderName)) {
						err.setValue(new SdError(SdErrCode.TagAlreadyExistInParentError));
						return null;
					}
					
					// サブフォルダもふくめて階層の深さをチェック
					int childOffsetDepth = 0;
					List<SdMOFolder> moTmpFolders = moMgr.getFoldersWithoutDeletedUnder(fromPath, false, 0, 1, childContext);
					if(moTmpFolders.size() > 0) {
						// The first row of the query is taken as the deepest folder under
						// fromPath, so this gives how many levels the subtree reaches below the
						// moved folder. It stays 0 when there are no subfolders.
						childOffsetDepth = moTmpFolders.get(0).getDepth() - fromTags.size();	// (最大の深さ)-(移動されるフォルダ深さ)
					}
					// The deepest folder after the move sits at toTags.size() plus
					// childOffsetDepth. For example, moving into a parent of depth 3 gives
					// toTags.size() 4, and a subtree 5 levels deep gives 9, which must not exceed
					// 200.
					if(toTags.size() + childOffsetDepth > 200) {
						err.setValue(new SdError(SdErrCode.FolderDepthLimitError));
						return null;
					}
					
					// 移動先親フォルダの兄弟フォルダ数をチェック
					if(moMgr.getSubFolderNamesWithoutDeletedOnFolder(toParentTags, childContext).size() + 1 > 200) {
						err.setValue(new SdError(SdErrCode.FolderSiblingLimitError));
						return null;
					}
					
					// 移動元配下のフォルダと移動先親タグの重複をチェック
					if(moMgr.getFolderCountWithoutDeletedUnder(fromPath, toParentTags, childContext) > 0) {
						err.setValue(new SdError(SdErrCode.TagAlreadyExistInParentError));
						return null;
					}
					
					// フォルダの作成/更新
					try {
						childContext.callInTransaction(new Callable<Void>() {
							public Void call() throws Exception {
								// 既に移動先にデータが存在しないことを確認
								SdMOFolder moToFolder = moMgr.getFolderById(toPath, childContext);
								// A live folder already at toPath stops the move. A soft-deleted
								// one is reused and revived, not created again.
								if(moToFolder != null && !moToFolder.getDeleteFlag()) {
									err.setValue(new SdError(SdErrCode.TagAlreadyExistsInSiblingError));
								} else {
									// フォルダ本体の移動
									if(moToFolder == null) {
										moToFolder = new SdMOFolder();
										moToFolder.setAbsPath(toPath);
									}
									// 作成/更新時に利用する情報をセット
									final String tagName = toTags.get(toTags.size() - 1);
									moToFolder.setDepth(toTags.size());
									// The moved folder keeps its own child order. Only the target
									// parent's order is rebuilt from toParentChildrenOrder.
									moToFolder.setChildrenOrder(moFromFolder.getChildrenOrder());
									moToFolder.setChildrenOrderUpdate(nowDate);
									moToFolder.setChildrenOrderUpdateFlag(true);
									moToFolder.setUpdate(nowDate);
									moToFolder.setUpdateFlag(true);
									moToFolder.setDeleteFlag(false);
									moToFolder.setName(tagName);
									
									moMgr.createOrUpdateFolder(moToFolder, childContext);
									
									// 移動先親フォルダのchildrenOrderを更新
									List<String> children = moMgr.getSubFolderNamesWithoutDeletedOnFolder(toParentTags, childContext);
									// The order is rebuilt from the live children after
									// createOrUpdateFolder, so the new folder is included even if
									// the caller's order leaves it out.
									List<String> newOrder = SdUtils.matchOrderWithTagList(children, toParentChildrenOrder); // 指定されたchildrenOrderとの整合性をチェック
									moToParentFolder.setChildrenOrder(SdUtils.pathFromTags(newOrder));
									moToParentFolder.setChildrenOrderUpdate(nowDate);
									moToParentFolder.setChildrenOrderUpdateFlag(true);
									moMgr.updateFolder(moToParentFolder, childContext);
								}
								return null;
							}
						});
					} catch (SQLException se) {
						CmLog.error("[SdDriveDocumentManager] :: ERROR moveFolderFrom:%s", se.getMessage());
						err.setValue(new SdError(SdErrCode.DataSaveFailedError));
						return null;
					}
					// A conflict found inside the transaction only sets err and does not throw, so
					// it has to be checked here to stop the copy and delete steps.
					if(err.getValue() != null) {
						return null;
					}
					
					// 移動元のサブフォルダを作成/更新
					{
						long offset = 0;
						List<SdMOFolder> moFolders;
						while(true) {
							// Offset paging is correct here because this loop only reads the
							// source folders and writes copies under toPath, so the source result
							// set does not shrink between pages.
							moFolders = moMgr.getFoldersWithoutDeletedUnder(fromPath, true, offset, 1000, childContext);
							if(moFolders.size() == 0) {
								break;
							}
							
							// Each page of up to 1000 folders is written in its own transaction.
							// If a later page fails, the pages already copied stay committed.
							try {
								final List<SdMOFolder> list = moFolders;
								childContext.callInTransaction(new Callable<Void>() {
									public Void call() throws Exception {
										for (SdMOFolder moSubFolder : list) {
											// Swaps the fromPath prefix for toPath and keeps the
											// rest of the path. For example, with fromPath "/a/b",
											// toPath "/c/b" and a subfolder "/a/b/x/y", the result
											// is "/c/b/x/y".
											String path = toPath + moSubFolder.getAbsPath().substring(fromPath.length()); // 移動先のパス
											List<String> tags = SdUtils.tagsFromPath(path);
											SdMOFolder moFolder = moMgr.getFolderById(path, childContext);
											if(moFolder == null) {
												moFolder = new SdMOFolder();
												moFolder.setAbsPath(path);
											}
											// 作成/更新時に使う情報をセット
											moFolder.setDepth(tags.size());
											moFolder.setChildrenOrder(moSubFolder.getChildrenOrder());	// そのまま
											moFolder.setChildrenOrderOrigin("");
											moFolder.setChildrenOrderUpdate(nowDate);
											moFolder.setChildrenOrderUpdateFlag(true);
											moFolder.setName(tags.get(tags.size() - 1));
											moFolder.setUpdate(nowDate);
											moFolder.setUpdateFlag(true);
											moFolder.setDeleteFlag(false);
											
											moMgr.createOrUpdateFolder(moFolder, childContext);
										}
										return null;
									}
								});
							} catch (SQLException se) {
								CmLog.error("[SdDriveDocumentManager] :: ERROR moveFolderFrom:%s", se.getMessage());
								err.setValue(new SdError(SdErrCode.DataSaveFailedError));
								return null;
							}
							if(moFolders.size() < 1000) {
								break;
							}
							offset += 1000;
						}
					}
					
					// 移動元のサブフォルダを削除/削除フラグ
					while(true) {
						// Offset stays at 0 on purpose: each pass marks or deletes the folders it
						// fetched, so they drop out of the "without deleted" query and the next
						// page starts again at the front. Adding an offset here would skip
						// folders.
						final List<SdMOFolder> moFolders = moMgr.getFoldersWithoutDeletedUnder(fromPath, false, 0, 1000, childContext);
						if(moFolders.size() == 0) {
							break;
						}
						
						try {
							childContext.callInTransaction(new Callable<Void>() {
								public Void call() throws Exception {
									for (SdMOFolder moSubFolder : moFolders) {
										// A folder with no revision is removed outright. A folder
										// with a revision is kept and flagged as deleted instead.
										if(moSubFolder.getRevision() == null) {
											// リビジョンがない場合にはデータを削除
											moMgr.deleteFolder(moSubFolder, childContext);
										} else {
											// リビジョンがある場合には削除フラグ
											moSubFolder.setUpdate(nowDate);
											moSubFolder.setUpdateFlag(true);
											moSubFolder.setDeleteFlag(true);
										
											moMgr.updateFolder(moSubFolder, childContext);
										}
									}
									return null;
								}
							});
						} catch (SQLException se) {
							CmLog.error("[SdDriveDocumentManager] :: ERROR moveFolderFrom:%s", se.getMessage());
							err.setValue(new SdError(SdErrCode.DataSaveFailedError));
							return null;
						}
						if(moFolders.size() < 1000) {
							break;
						}
					}
					
					// 移動元フォルダ本体を削除/削除フラグ
					try {
						childContext.callInTransaction(new Callable<Void>() {
							public Void call() throws Exception {
								if(moFromFolder.getRevision() == null) {
									// リビジョンがない場合にはデータを削除
									moMgr.deleteFolder(moFromFolder, childContext);
								} else {
									// リビジョンがある場合には削除フラグ
									moFromFolder.setUpdate(nowDate);
									moFromFolder.setUpdateFlag(true);
									moFromFolder.setDeleteFlag(true);
								
									moMgr.updateFolder(moFromFolder, childContext);
								}
								
								// 移動元親フォルダのchildrenOrderを更新
								List<String> children = moMgr.getSubFolderNamesWithoutDeletedOnFolder(fromParentTags, childContext);
								// The source parent keeps its existing order, filtered to the
								// children still live, so the moved folder drops out of it.
								List<String> newOrder = SdUtils.matchOrderWithTagList(children, SdUtils.tagsFromPath(moFromParentFolder.getChildrenOrder())); // 現在のchildrenOrderとの整合性をチェック
								moFromParentFolder.setChildrenOrder(SdUtils.pathFromTags(newOrder));
								moFromParentFolder.setChildrenOrderUpdate(nowDate);
								moFromParentFolder.setChildrenOrderUpdateFlag(true);
								moMgr.updateFolder(moFromParentFolder, childContext);
								return null;
							}
						});
					} catch (SQLException se) {
						CmLog.error("[SdDriveDocumentManager] :: ERROR moveFolderFrom:%s", se.getMessage());
						err.setValue(new SdError(SdErrCode.DataSaveFailedError));
						return null;
					}
					
					// 紐づく文書を移動する場合
					if(withMoveDocuments) {
						long offset = 0;
						while(true) {
							final List<SdMODocument> moDocuments = moMgr.getDocumentsWithoutDeletedUnder(fromTags, offset, 1000, childContext);
							if(moDocuments.size() == 0) {
								break;
							}
							
							try {
								childContext.callInTransaction(new Callable<Void>() {
									public Void call() throws Exception {
										for (SdMODocument moDocument : moDocuments) {
											Map<String, Object> checkMap = new HashMap<String, Object>();
											// checkMap acts as a set of the document's current tag
											// names, so a tag it already has is not created twice.
											for(SdMODocumentTag moDocumentTag : moDocument.getTags()) {
												checkMap.put(moDocumentTag.getName(), SdUtils.NULL_OBJECT);
											}
											boolean isChange = false;
											// Only tags of the target parent chain are added. The
											// document's old tags are left in place.
											for(String tagName : toParentTags) {
												if(!checkMap.containsKey(tagName)) {
													isChange = true;
													checkMap.put(tagName, SdUtils.NULL_OBJECT);
													moMgr.createDocumentTag(new SdMODocumentTag(moDocument, tagName), childContext);
												}
											}
											
											if(isChange) {
												moDocument.setTagsUpdate(nowDate);
												moDocument.setTagsUpdateFlag(true);
			
												moMgr.updateDocument(moDocument, childContext);
											}
										}
										return null;
									}
								});
							} catch (SQLException se) {
								CmLog.error("[SdDriveDocumentManager] :: ERROR moveFolderFrom:%s", se.getMessage());
								err.setValue(new SdError(SdErrCode.DataSaveFailedError));
								return null;
							}
							if(moDocuments.size() < 1000) {
								break;
							}
							offset += 1000;
						}
					}
					
					return null;
				}
			});
			
			if(err.getValue() == null) {
				callSuccess(success, new HashMap<String, Object>());
			} else {
				callFailure(failure, err.getValue());
			}
		} catch (Exception ex) {
			CmLog.error("[SdDriveDocumentManager] :: ERROR moveFolderFrom: %s", ex.getMessage());
			callFailure(failure, new SdError(SdErrCode.UnkownError));
		} finally {
			if(childContext != null) {
				childContext.close();
			}
			
		}
	}
	
}
