package com.zenvitec.sd;
import com.zenvitec.cm.CmLog;
import com.zenvitec.sd.beans.SdFolderBean;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentTag;
import com.zenvitec.sd.entities.SdMOFolder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class SdDriveDocumentManager
{
	protected boolean m_locked;
	protected SdDriveContentsMOCManager m_managedObjectContextManager;
	protected SdDriveContentsMOManager m_managedObjectManager;

	/**
	 * フォルダを配下のフォルダごとコピーします. 文書もコピーする場合は、コピー元配下の文書にコピー先の親フォルダのタグを付与します. 
	 * @param fromTags コピー元フォルダのタグリスト
	 * @param toParentTags コピー先の親フォルダのタグリスト
	 * @param toParentChildrenOrder    The string list of sibling tags relative order after pasting.
	 * @param withCopyDocuments 文書もコピーするかどうか
	 * @param success 成功した場合に空の結果で呼ばれます. 
	 * @param failure 失敗した場合にエラー情報を付けて呼ばれます. 
	 */
	public void copyFolderFrom(final List<String> fromTags
			, final List<String> toParentTags
			, final List<String> toParentChildrenOrder
			, final boolean withCopyDocuments
			, SdSuccessBlock success
			, SdFailureBlock failure
			) {

		resetNeedSyncFlag();
		SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();

		try {

			if(null == childContext) {
				this.callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
				return;
			}
			if(m_locked) {
				this.callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
				return;
			}

			final SdDriveContentsMOManager moMgr = m_managedObjectManager;
			final Date nowDate = new Date();

			final SdValue<SdError> err = new SdValue<SdError>();

			childContext.performBlock(new SdBlock<Void>() {
				@Override
				public Void call() throws Exception {

					String folderName = fromTags.get(fromTags.size() - 1);

					List<String> fromParentTags = new ArrayList<String>(fromTags);
					SdUtils.removeLast(fromParentTags);

					List<String> toTags = new ArrayList<String>(toParentTags);
					toTags.add(folderName);

					String fromPath = SdUtils.pathFromTags(fromTags);
					String fromParentPath = SdUtils.pathFromTags(fromParentTags);
					String toParentPath = SdUtils.pathFromTags(toParentTags);
					String toPath = SdUtils.pathFromTags(toTags);

					// A copy into the source folder itself is refused before anything is read.
					// Checks that need the store come after this.
					if(fromPath.equals(toParentPath)) {
						// コピー先の親がコピー元自身
						err.setValue(new SdError(SdErrCode.CopyFolderAlreadyExistsError));
						return null;
					}

					SdMOFolder moFromFolder = moMgr.getFolderById(fromPath, childContext);
					if(null == moFromFolder || moFromFolder.getDeleteFlag()) {
						// 移動元が存在しない
						err.setValue(new SdError(SdErrCode.FolderNotExistsError));
						return null;
					}

					SdMOFolder moFromParentFolder = moMgr.getFolder2ById(fromParentPath, childContext);
					if(null == moFromParentFolder || moFromParentFolder.getDeleteFlag()) {
						// 移動元の親フォルダが存在しない
						err.setValue(new SdError(SdErrCode.FolderNotExistsError));
						return null;
					}

					SdMOFolder moToParentFolder = moMgr.getFolder2ById(toParentPath, childContext);
					if(null == moToParentFolder || moToParentFolder.getDeleteFlag()) {
						// 移動先の親フォルダが存在しない
						err.setValue(new SdError(SdErrCode.FolderNotExistsError));
						return null;
					}

					// A tag may appear only once along a path, so the folder name cannot already
					// be one of the destination's ancestor tags.
					if(toParentTags.contains(folderName)) {
						// 移動先の親のパスに同じ名前のタグが存在
						err.setValue(new SdError(SdErrCode.TagAlreadyExistInParentError));
						return null;
					}

					int childOffsetDepth = 0;
					List<SdMOFolder> moTmpFolders = moMgr.getFoldersWithoutDeletedUnder(fromPath, false, 0, 1, childContext);
					if(moTmpFolders.size() > 0) {
						// The depth of the first folder under the source, minus the source's own
						// depth, becomes the extra levels the copy adds below toTags. For example,
						// a source at depth 2 whose first subfolder has depth 4 gives an offset of
						// 2.
						childOffsetDepth = moTmpFolders.get(0).getDepth() - fromTags.size();
					}
					// フォルダ階層数上限
					if(toTags.size() + childOffsetDepth > 200) {
						err.setValue(new SdError(SdErrCode.FolderDepthLimitError));
						return null;
					}
					// 同一階層のフォルダ数上限
					if(moMgr.getSubFolderNamesWithoutDeletedOnFolder(toParentTags, childContext).size() + 1 > 200) {
						err.setValue(new SdError(SdErrCode.FolderSiblingLimitError));
						return null;
					}
					if(moMgr.getFolderCountWithoutDeletedUnder(fromPath, toParentTags, childContext) > 0) {
						// 同一ツリーにフォルダが存在
						err.setValue(new SdError(SdErrCode.TagAlreadyExistInParentError));
						return null;
					}

					long allcnt = moMgr.getFolderCountWithoutDeleted(childContext);
					long subcnt = moMgr.getFolderCountWithoutDeletedUnder(fromPath, childContext);

					// ドライブ内フォルダ数上限
					if(allcnt + 1 + subcnt > 1000L) {
						err.setValue(new SdError(SdErrCode.FolderCountLimitError));
						return null;
					}

					try {
						// The top folder and the parent's children order are written in one
						// transaction, so either both exist or neither does.
						childContext.callInTransaction(new Callable<Void>() {
							@Override
							public Void call() throws Exception {

								{
									SdMOFolder moToFolder = moMgr.getFolderById(toPath, childContext);
									// A deleted folder at the target path is reused and revived
									// further down instead of being created again. A live one is
									// an error.
									if(null != moToFolder && !moToFolder.getDeleteFlag()) {
										// 同一階層に同じ名前のフォルダが存在
										err.setValue(new SdError(SdErrCode.TagAlreadyExistsInSiblingError));
										return null;
									}

									// フォルダ作成
									if(null == moToFolder ) {
										moToFolder = new SdMOFolder();
										moToFolder.setAbsPath(toPath);
									}
									String tagName = toTags.get(toTags.size() - 1);

									moToFolder.setDepth(toTags.size());
									moToFolder.setChildrenOrder(moFromFolder.getChildrenOrder());	// 子供順はコピー元から
									moToFolder.setChildrenOrderUpdate(nowDate);
									moToFolder.setChildrenOrderUpdateFlag(true);
									moToFolder.setUpdate(nowDate);
									moToFolder.setUpdateFlag(true);
									moToFolder.setDeleteFlag(false);	// 削除されていても有効化
									moToFolder.setName(tagName);
									moMgr.createOrUpdateFolder(moToFolder, childContext);

									// 移動先の親で子供順を更新
									List<String> children = moMgr.getSubFolderNamesWithoutDeletedOnFolder(toParentTags, childContext);
									// The parent's stored order is rebuilt from the actual
									// children, arranged as the caller's toParentChildrenOrder
									// says.
									List<String> newOrder = SdUtils.matchOrderWithTagList(children, toParentChildrenOrder);
									moToParentFolder.setChildrenOrder(SdUtils.pathFromTags(newOrder));
									moToParentFolder.setChildrenOrderUpdate(nowDate);
									moToParentFolder.setChildrenOrderUpdateFlag(true);
									moMgr.updateFolder(moToParentFolder, childContext);
								}

								return null;
							}

						});
					} catch (SQLException se) {

						CmLog.error("[SdDriveDocumentManager] :: ERROR copyFolderFrom:%s", se.getMessage());

						err.setValue(new SdError(SdErrCode.DataSaveFailedError));
						return null;
					}

					// The transaction block reports a sibling conflict through err, not by
					// throwing, so this check is needed to stop before the subfolders are copied.
					if(null != err.getValue()) {
						return null;
					}

					long offset = 0;
					while(true) {

						// Subfolders are read in pages of 1000 by offset, and each page is written
						// in its own transaction. A page shorter than 1000 ends the loop.
						final List<SdMOFolder> moFolders = moMgr.getFoldersWithoutDeletedUnder(fromPath, true, offset, 1000L, childContext);
						if(0 == moFolders.size()) {
							break;
						}

						try {
							childContext.callInTransaction(new Callable<Void>() {

								@Override
								public Void call() throws Exception {
							
									for (SdMOFolder moSubFolder : moFolders) {

										// Maps each source folder path to the destination by
										// swapping the fromPath prefix for toPath. This relies on
										// every returned absPath starting with fromPath; for
										// example, fromPath "/a/b" and toPath "/c/b" turn "/a/b/x"
										// into "/c/b/x".
										String path = toPath + moSubFolder.getAbsPath().substring(fromPath.length());
										List<String> tags = SdUtils.tagsFromPath(path);

										SdMOFolder moFolder = moMgr.getFolderById(path, childContext);
										if(null == moFolder) {
											moFolder = new SdMOFolder();
											moFolder.setAbsPath(path);
										}
										moFolder.setDepth(tags.size());
										moFolder.setChildrenOrder(moSubFolder.getChildrenOrder());
										// Copied subfolders get an empty origin order, but the top
										// folder does not have its origin set at all.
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

							CmLog.error("[SdDriveDocumentManager] :: ERROR copyFolderFrom:%s", se.getMessage());

							err.setValue(new SdError(SdErrCode.DataSaveFailedError));
							return null;
						}

						offset += 1000L;

						if(moFolders.size() < 1000) {
							break;
						}
					}

					if(!withCopyDocuments) {
						return null;
					}
					
					// 文書のコピーは、別のトランザクション単位とする

					offset = 0;
					while(true) {

						// Documents are not duplicated. Each document under the source gets every
						// destination-parent tag it lacks, so it also shows up at the destination.
						final List<SdMODocument> moDocuments = moMgr.getDocumentsWithoutDeletedUnder(fromTags, offset, 1000L, childContext);
						if(0 == moDocuments.size()) {
							break;
						}

						try {
							childContext.callInTransaction(new Callable<Void>() {

								@Override
								public Void call() throws Exception {
							
									for(SdMODocument moDocument : moDocuments) {

										// The map holds tag names the document already has, so no
										// tag is added twice, even when toParentTags contains
										// duplicates.
										Map<String, Object> checkMap = new HashMap<String, Object>();

										// タグ名を記録
										Iterator<SdMODocumentTag> tagIterator = moDocument.getTags().iterator();
										while(tagIterator.hasNext()) {
											SdMODocumentTag moDocumentTag = tagIterator.next();
											checkMap.put(moDocumentTag.getName(), SdUtils.NULL_OBJECT);
										}
										
										boolean isChange = false;
										Iterator<String> tagNameIterator = toParentTags.iterator();
										while(tagNameIterator.hasNext()) {
											String tagName = tagNameIterator.next();
											if(!checkMap.containsKey(tagName)) {
												isChange = true;
												checkMap.put(tagName, SdUtils.NULL_OBJECT);
												moMgr.createDocumentTag(new SdMODocumentTag(moDocument, tagName), childContext);
											}
										}
										
										// ここでもタグが更新されているので直ちに更新フラグ付与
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

							CmLog.error("[SdDriveDocumentManager] :: ERROR copyFolderFrom:%s", se.getMessage());

							err.setValue(new SdError(SdErrCode.DataSaveFailedError));
							return null;
						}

						offset += 1000L;

						if(moDocuments.size() < 1000) {
							break;
						}
					}

					return null;
				}

			});

			// err is filled inside the block to carry the first failure out of performBlock. If it
			// is still empty, the whole copy succeeded.
			if(null == err.getValue()) {
				callSuccess(success, new HashMap<String, Object>());
			} else {
				callFailure(failure, err.getValue());
			}

		} catch(Exception ex) {

			CmLog.error("[SdDriveDocumentManager] :: ERROR copyFolderFrom: %s", ex.getMessage());

			callFailure(failure, new SdError(SdErrCode.UnkownError));

		} finally {

			// The child context is closed on every path, including the early returns after the
			// null and lock checks.
			if(null != childContext) {
				childContext.close();
			}
		}
	}												

	/**
	 * サブフォルダの一覧を取得します. 
	 * @param parentPath 親フォルダの絶対パス
	 * @return フォルダ情報の一覧が返ります. 存在しない場合は空のリストが返ります. 
	 */
	public List<SdFolderBean> getSubFolderList(String parentPath) {

		List<SdFolderBean> results = new ArrayList<SdFolderBean>();

		SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		
		if(null == childContext) {
			return results;
		}

		try {

			SdMOFolder moParentFolder = m_managedObjectManager.getFolder2ById(parentPath, childContext);

			if(null == moParentFolder || moParentFolder.getDeleteFlag()) {
				return results;
			}

			// The result follows the parent's children order. Children missing from that order are
			// put at the front, and their relative order comes from HashMap iteration.
			List<SdMOFolder> moFolders = m_managedObjectManager.getSubFoldersWithoutDeletedByParentPath(parentPath, childContext);

			Map<String, SdMOFolder> map = new HashMap<String, SdMOFolder>();
			for(SdMOFolder moFolder : moFolders) {
				map.put(moFolder.getName(), moFolder);
			}

			List<String> childrenOrder = SdUtils.tagsFromPath(moParentFolder.getChildrenOrder());
			for(String tagName : childrenOrder) {
				SdMOFolder moFolder = map.get(tagName);
				if(null != moFolder) {
					// Removing a matched child leaves only unordered children in the map. A name
					// listed twice in the order is added only once.
					map.remove(tagName);
					results.add(SdFolderBean.beanWithAbsPath(moFolder.getAbsPath(), SdUtils.tagsFromPath(moFolder.getChildrenOrder())));
				}
			}

			// order情報にないものは先頭に格納
			for(SdMOFolder moFolder : map.values()) {
				results.add(0, SdFolderBean.beanWithAbsPath(moFolder.getAbsPath(), SdUtils.tagsFromPath(moFolder.getChildrenOrder())));
			}

		} catch(Exception ex) {

			CmLog.error("[SdDriveDocumentManager] :: ERROR getSubFolderList: %s", ex.getMessage());

		} finally {

			if(null != childContext) {
				childContext.close();
			}
		}

		return results;
	}

	/**
	 * タグに一致するパスを取得します. 
	 * sample) タグリスト = ["a","a-a","a-a-b"] のとき以下の構成のとき["a", "a-a", "a-a-b"]が返ります. 
	 *   ・a
	 *   ・a -> a-a -> a-a-b  → HIT
	 *   ・a -> a-a -> a-a-c
	 *   ・a -> a-b -> a-b-a
	 *   ・　 -> a2 -> a2-a
	 * @param tags タグリスト
	 * @return タグに一致するパスが存在しない場合は空のリストが返ります. 
	 */
	public List<String> getAbsPathMatchTags(List<String> tags) {

		List<String> results = new ArrayList<String>();

		SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		
		if(null == childContext) {
			return results;
		}

		try {

			// 高速な存在検索を実現するためハッシュ化
			HashMap<String, Object> hashTagMap = new HashMap<String, Object>();
			for(String tagName : tags) {
				hashTagMap.put(tagName, SdUtils.NULL_OBJECT);
			}

			String parentPath = null;
			Boolean isMatch = false;

			while(true) {

				SdMOFolder moParentFolder = m_managedObjectManager.getFolder2ById(parentPath, childContext);
	
				// If a folder on the path is missing or deleted, the empty list is returned, even
				// when some levels have already matched.
				if(null == moParentFolder || moParentFolder.getDeleteFlag()) {
					return results;
				}
	
				List<SdMOFolder> moFolders = m_managedObjectManager.getSubFoldersWithoutDeletedByParentPath(parentPath, childContext);
	
				Map<String, SdMOFolder> map = new HashMap<String, SdMOFolder>();
				for(SdMOFolder moFolder : moFolders) {
					map.put(moFolder.getName(), moFolder);
				}

				isMatch = false;
				List<String> childrenOrder = SdUtils.tagsFromPath(moParentFolder.getChildrenOrder());
				for(String tagName : childrenOrder) {
					SdMOFolder moFolder = map.get(tagName);
					if(null != moFolder && hashTagMap.containsKey(tagName)) {
						results.add(moFolder.getName());
						parentPath = moFolder.getAbsPath();
						isMatch = true;
						break;
					}
				}

				if(!isMatch) {
					break;
				}
			}

		} catch(Exception ex) {

			CmLog.error("[SdDriveDocumentManager] :: ERROR getAbsPathMatchTags: %s", ex.getMessage());

		} finally {

			if(null != childContext) {
				childContext.close();
			}
		}

		return results;
	}



	/**
	 * 文書IDで指定した文書が複数フォルダに存在するかどうかを取得します. 
	 * @param docId 文書ID
	 * @return 複数フォルダに存在する場合はtrue. 存在しないまたは、単一フォルダ存在の場合はfalse. 
	 */
	public boolean isDisplayedMultiFolders(String docId) {

		// フォルダツリーを再帰で探す
		boolean result = true;
		boolean multi = false;

		if(null != docId) {
			List<String> tags = getTagNameListForDocument(docId);
			int count = isDisplayedMultiFoldersCore(docId, tags, "/", 0);
			// True only when the document is found in more than one folder; a null docId gives
			// false.
			multi = (count > 1 ? result : false);
		}

		return multi;
	}

	// absPath配下でタグ名に一致するフォルダをたどり、文書が含まれるフォルダ数をcountに加算して返す
	private int isDisplayedMultiFoldersCore(String docId, List<String> tags, String absPath, int count) {

		if (tags==null || tags.size()==0) {
			return count;
		}

		List<SdFolderBean> subFolders = getSubFolderList(absPath);
		
		for (String tagName : tags) {
			for (SdFolderBean folder : subFolders) {
				if (!tagName.equals(folder.getFolderName())) {
					continue;
				}
				// Only the first 1000 document IDs of a folder are checked, so a document beyond
				// that is not counted for that folder.
				List<String> docIds = getDocumentIds(SdUtils.tagsFromPath(folder.getAbsPath()), null, 0, 1000);
				if (docIds.contains(docId)) {
					count++;
				} else {
					List<String> nextTags = new ArrayList<String>(tags);
					nextTags.remove(tagName);
					count = isDisplayedMultiFoldersCore(docId, nextTags, folder.getAbsPath(), count);
				}
				break;
			}
			
		}

		return count;
	}

	/**
	 * フォルダが存在するか否かを取得します. 
	 * @param absPath 検索するフォルダのパス
	 * @return 存在する場合はtrue. 存在しない場合はfalseが返ります
	 */
	public boolean existsFolder(String absPath) {

		boolean result = false;

		SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
		
		if(null == childContext) {
			return result;
		}

		try {
			SdMOFolder moFolder = m_managedObjectManager.getFolder2ById(absPath, childContext);
			// Deleted folders count as not existing. A missing context or an error also gives
			// false.
			if(null != moFolder && !moFolder.getDeleteFlag()) {
				return true;
			}

		} catch(Exception ex) {

			CmLog.error("[SdDriveDocumentManager] :: ERROR existsFolder: %s", ex.getMessage());
		
		} finally {

			if(null != childContext) {
				childContext.close();
			}
		}

		return result;
	}

}
