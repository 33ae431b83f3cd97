package com.zenvitec.sd;

import com.zenvitec.cm.CmLog;
import com.zenvitec.sd.beans.SdTagBean;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentTag;
import com.zenvitec.sd.entities.SdMOFolder;
import com.zenvitec.sd.entities.SdMOTag;
import com.zenvitec.sd.entities.SdMOTagOrder;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class SdDriveDocumentManager
{
    protected SdDriveContentsMOManager m_managedObjectManager;
    protected SdDriveContentsMOCManager m_managedObjectContextManager;
    protected boolean m_locked;

    public void updateTag(final SdTagBean tag, SdSuccessBlock success, SdFailureBlock failure)
    {
        // The sync flag is reset before the arguments are checked, so even a call that fails
        // resets it.
        resetNeedSyncFlag();

        if (tag == null || tag.getName() == null) {
            callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
            return;
        }

        // The child context is created before the try block and closed in finally. This covers
        // every early return inside the try, including the lock check.
        final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();

        try {
            // With no child context the drive is treated as discarded.
            if (childContext == null) {
                callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
                return;
            }

            if (m_locked) {
                callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
                return;
            }

            // The result of the block is passed out through this holder. A null value after
            // performBlock counts as success.
            final SdValue<SdError> err = new SdValue<SdError>();

            childContext.performBlock(new SdBlock<Void>() {
                @Override
                public Void call() throws Exception {
                    try {
                        // MO のタグレコードに記録
                        childContext.callInTransaction(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                // The name is validated inside the transaction before lookup. An
                                // invalid name leaves the record unchanged.
                                if (!SdUtils.isAvailableTagName(tag.getName())) {
                                    err.setValue(new SdError(SdErrCode.InvalidTagNameError));
                                } else {
                                    SdMOTag moTag = m_managedObjectManager.getTagByName(tag.getName(), childContext);
                                    // A tag marked deleted is treated as not found, so this call
                                    // cannot bring a deleted tag back.
                                    if (moTag == null || moTag.getDeleteFlag()) {
                                        err.setValue(new SdError(SdErrCode.TagNotFoundError));
                                    } else {
                                        Date nowDate = new Date();

                                        // The name is set again to the value it was looked up by.
                                        // Only the color and timestamps really change.
                                        moTag.setName(tag.getName());
                                        moTag.setColor(tag.getColor());
                                        moTag.setUpdate(nowDate);
                                        moTag.setUpdateFlag(true);
                                        // The delete flag is cleared here as well, though a
                                        // deleted tag is already rejected above.
                                        moTag.setDeleteFlag(false);

                                        m_managedObjectManager.updateTag(moTag, childContext);
                                    }
                                }
                                return null;
                            }
                        });
                    } catch (SQLException e) {
                        // Only a SQLException from the transaction is mapped to a save failure.
                        // Any other exception reaches the outer catch and is reported as an
                        // unknown error.
                        CmLog.error("[SdDriveDocumentManager] :: ERROR updateTag:%s", e.getMessage());
                        err.setValue(new SdError(SdErrCode.DataSaveFailedError));
                    }
                    return null;
                }
            });

            // 更新失敗
            if (err.getValue() != null)
                callFailure(failure, err.getValue());
            else
                callSuccess(success, new HashMap<String, Object>());
        } catch (Exception e) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR updateTag: %s", e.getMessage());
            callFailure(failure, new SdError(SdErrCode.UnkownError));
        } finally {
            if (childContext != null) {
                childContext.close();
            }
        }
    }

    public void deleteTags(final List<String> tagNames, SdSuccessBlock success, SdFailureBlock failure)
    {
        // Reset happens before any check, as in updateTag.
        resetNeedSyncFlag();

        // A null list is rejected. An empty list does nothing and succeeds.
        if (tagNames == null) {
            callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
            return;
        }

        final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();

        try {
            if (childContext == null) {
                callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
                return;
            }

            if (m_locked) {
                callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
                return;
            }

            final SdDriveContentsMOManager moMgr = m_managedObjectManager;
            // One timestamp is shared by every change in this call, so all the updates carry the
            // same time.
            final Date nowDate = new Date();
            final SdValue<SdError> err = new SdValue<SdError>();

            childContext.performBlock(new SdBlock<Void>() {
                @Override
                public Void call() throws Exception {
                    for (final String tagName : tagNames) {
                        // フォルダ
                        SdMOFolder moMatchFolder = moMgr.getFolderWithoutDeletedByName(tagName, childContext);

                        // The folder for this tag is looked up again after each pass, so the loop
                        // keeps going while any undeleted folder still matches the name. If the
                        // delete or update did not take it out of that query, the loop would never
                        // end.
                        while (moMatchFolder != null) {
                            final SdMOFolder moFolder = moMatchFolder;

                            // フォルダの削除
                            while (true) {
                                // Pages of at most 1000 undeleted folders under this folder's path
                                // are fetched from offset 0 every time, because each processed
                                // page drops out of the "without deleted" query once deleted or
                                // flagged. Paging by offset would skip rows.
                                final List<SdMOFolder> moFolders = moMgr.getFoldersWithoutDeletedUnder(moFolder.getAbsPath(), false, 0L, 1000L, childContext);
                                if (moFolders.size() == 0) {
                                    break;
                                }

                                try {
                                    childContext.callInTransaction(new Callable<Void>() {
                                        @Override
                                        public Void call() throws Exception {
                                            for (SdMOFolder moSubFolder : moFolders) {
                                                // A folder with no revision is removed outright. One
                                                // with a revision is kept and marked deleted with an
                                                // update flag, so the deletion can still be synced.
                                                if (moSubFolder.getRevision() == null) {
                                                    moMgr.deleteFolder(moSubFolder, childContext);
                                                } else {
                                                    moSubFolder.setUpdate(nowDate);
                                                    moSubFolder.setUpdateFlag(true);
                                                    moSubFolder.setDeleteFlag(true);

                                                    moMgr.updateFolder(moSubFolder, childContext);
                                                }
                                            }
                                            return null;
                                        }
                                    });
                                } catch (SQLException e) {
                                    CmLog.error("[SdDriveDocumentManager] :: ERROR deleteTags:%s", e.getMessage());
                                    err.setValue(new SdError(SdErrCode.DataSaveFailedError));
                                    // Returning from the block stops every remaining tag.
                                    // Transactions that already committed are not rolled back.
                                    return null;
                                }

                                // A short page means no undeleted subfolder was left, so the loop
                                // ends without one more empty query. A full page of exactly 1000
                                // always leads to one more fetch.
                                if (moFolders.size() < 1000) {
                                    break;
                                }
                            }

                            try {
                                childContext.callInTransaction(new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        // 上位フォルダの更新
                                        List<String> parentTags = SdUtils.tagsFromPath(moFolder.getAbsPath());
                                        // The parent's tag list is the folder's path tags without
                                        // the last one. It is taken before the folder is changed,
                                        // to find the parent's record and its children.
                                        SdUtils.removeLast(parentTags);

                                        // 対象フォルダの削除
                                        if (moFolder.getRevision() == null) {
                                            moMgr.deleteFolder(moFolder, childContext);
                                        } else {
                                            moFolder.setUpdate(nowDate);
                                            moFolder.setUpdateFlag(true);
                                            moFolder.setDeleteFlag(true);

                                            moMgr.updateFolder(moFolder, childContext);
                                        }

                                        // 上位フォルダのorderから削除
                                        SdMOFolder moParentFolder = moMgr.getFolder2ById(SdUtils.pathFromTags(parentTags), childContext);
                                        if (moParentFolder != null && !moParentFolder.getDeleteFlag()) {
                                            List<String> children = moMgr.getSubFolderNamesWithoutDeletedOnFolder(parentTags, childContext);
                                            // The parent's stored child order is trimmed to the
                                            // subfolder names that are still live. This removes
                                            // the deleted folder's name from it.
                                            List<String> newOrder = SdUtils.matchOrderWithTagList(children, SdUtils.tagsFromPath(moParentFolder.getChildrenOrder()));
                                            moParentFolder.setChildrenOrder(SdUtils.pathFromTags(newOrder));
                                            moParentFolder.setChildrenOrderUpdate(nowDate);
                                            moParentFolder.setChildrenOrderUpdateFlag(true);

                                            moMgr.updateFolder(moParentFolder, childContext);
                                        }
                                        return null;
                                    }
                                });
                            } catch (SQLException e) {
                                CmLog.error("[SdDriveDocumentManager] :: ERROR deleteTags:%s", e.getMessage());
                                err.setValue(new SdError(SdErrCode.DataSaveFailedError));
                                return null;
                            }

                            // Re-query only after the subtree and the folder itself are gone. This
                            // is what moves the outer while loop on.
                            moMatchFolder = moMgr.getFolderWithoutDeletedByName(tagName, childContext);
                        }

                        // ドキュメントからタグを削除
                        do {
                            // Documents still holding this tag are fetched in pages of 1000 from
                            // offset 0. Removing the document tag is what takes each document out
                            // of the next fetch.
                            final List<SdMODocument> moDocuments = moMgr.getDocumentsWithoutDeletedByTagName(tagName, 0L, 1000L, childContext);
                            if (moDocuments.size() == 0) {
                                break;
                            }

                            try {
                                childContext.callInTransaction(new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        // タグ名が一致するDocumentTagを削除
                                        for (SdMODocument moDocument : moDocuments) {
                                            for (SdMODocumentTag moDocumentTag : moDocument.getTags()) {
                                                if (tagName.equals(moDocumentTag.getName())) {
                                                    moMgr.deleteDocumentTag(moDocumentTag, childContext);
                                                    // Only the first document tag with a matching name
                                                    // is removed from each document.
                                                    break;
                                                }
                                            }
                                            // The tags-update time and flag are set on every
                                            // document in the page. This happens even when no
                                            // document tag matched, and they are not saved through
                                            // an explicit update call.
                                            moDocument.setTagsUpdate(nowDate);
                                            moDocument.setTagsUpdateFlag(true);
                                        }
                                        return null;
                                    }
                                });
                            } catch (SQLException e) {
                                CmLog.error("[SdDriveDocumentManager] :: ERROR deleteTags:%s", e.getMessage());
                                err.setValue(new SdError(SdErrCode.DataSaveFailedError));
                                return null;
                            }

                            // moDocumentsの取得件数が最大数未満の場合はtagに紐づくDocumentがなくなったということなので
                            // ループは終了
                            if (moDocuments.size() < 1000) {
                                break;
                            }
                        } while(true);

                        // タグ
                        final SdMOTag moTag = moMgr.getTagByName(tagName, childContext);
                        // A tag that is missing or already deleted fails the whole call. Names
                        // earlier in the list stay deleted, and later names are not processed.
                        if (moTag == null || moTag.getDeleteFlag()) {
                            err.setValue(new SdError(SdErrCode.TagNotFoundError));
                            return null;
                        }

                        try {
                            childContext.callInTransaction(new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    if (moTag.getRevision() == null) {
                                        moMgr.deleteTag(moTag, childContext);
                                    } else {
                                        // Unlike folders, the tag's update time is not set here,
                                        // only the update and delete flags.
                                        moTag.setUpdateFlag(true);
                                        moTag.setDeleteFlag(true);

                                        moMgr.updateTag(moTag, childContext);
                                    }

                                    // 表示順を更新
                                    SdMOTagOrder moTagOrder = moMgr.getTagOrderByDefaultId(childContext);
                                    List<String> tagNameList = moMgr.getTagNameListWithoutDeleted(childContext);

                                    List<String> newOrder = SdUtils.matchOrderWithTagList(tagNameList, SdUtils.tagsFromPath(moTagOrder.getTagOrder()));
                                    moTagOrder.setTagOrder(SdUtils.pathFromTags(newOrder));
                                    moTagOrder.setUpdate(nowDate);
                                    moTagOrder.setUpdateFlag(true);

                                    moMgr.updateTagOrder(moTagOrder, childContext);
                                    return null;
                                }
                            });
                        } catch (SQLException e) {
                            CmLog.error("[SdDriveDocumentManager] :: ERROR deleteTags:%s", e.getMessage());
                            err.setValue(new SdError(SdErrCode.DataSaveFailedError));
                            return null;
                        }
                    }
                    return null;
                }
            });

            // 削除失敗
            if (err.getValue() != null)
                callFailure(failure, err.getValue());
            else
                callSuccess(success, new HashMap<String, Object>());
        } catch (Exception e) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR deleteTags: %s", e.getMessage());
            callFailure(failure, new SdError(SdErrCode.UnkownError));
        } finally {
            if (childContext != null) {
                childContext.close();
            }
        }
    }

}
