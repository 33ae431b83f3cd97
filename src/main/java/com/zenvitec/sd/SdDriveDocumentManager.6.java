package com.zenvitec.sd;

import android.content.res.Resources;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.beans.SdTagBean;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentTag;
import com.zenvitec.sd.entities.SdMOTag;
import com.zenvitec.sd.entities.SdMOTagOrder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

//
//  ログ書式指定
//    CmLog.debug("[SdDriveDocumentManager] :: XXX: %s", "message")
//

/**
 * ドキュメント管理全般を行うcontroller
 */
public class SdDriveDocumentManager {

   /**
    * ドライブが適応されているDataModel Manager
    */
   protected SdDriveContentsMOManager m_managedObjectManager;

   /**
    * ドライブが保有しているコンテキストのマネージャ
    */
   protected SdDriveContentsMOCManager m_managedObjectContextManager;

   /**
    * drive上のデータ操作のロック状態
    */
   protected boolean m_locked;

   /**
    * ドキュメントをドライブに保存します.<br>
    * ドキュメントIDがnullの場合、エディタをDiscardモードで閉じ、保存は行いません。
    *
    *<pre>
    * 失敗した場合、失敗時のブロックにエラーが渡されます。
    *  errorCodeは次のいずれかとなります。
    *   SdErrCode#ArgumentIsNilError  エディタがnull
    *   SdErrCode#DriveIsDiscardError   ドライブが存在しない
    *   SdErrCode#DataSaveFailedError コンテキストへの保存に失敗
    *   SdErrCode#UnkownError         その他のエラー
    *</pre>
    *
    * @param editor ドキュメントエディタ
    * @param closeMode クローズ実行モード
    * @param success 成功時のブロック
    * @param failure 失敗時のブロック
    */
    public void closeDocument(IDmDocumentEditor editor, final DmDocumentManagerCloseMode closeMode, SdSuccessBlock success, SdFailureBlock failure) {
        // The sync flag is reset before any argument check, so even a call that fails at once, on
        // a null editor or a missing context, still resets it.
        resetNeedSyncFlag();

        if (editor == null) {
            callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
            return;
        }

        final String docId = editor.getDocumentID();
        // With no document ID there is nothing to key the record on, so the editor is closed with
        // Discard, whatever closeMode asked for. Neither callback is called in this case, and the
        // document is not unlocked.
        if (docId == null) {
            CmLog.warn("[SdDriveDocumentManager] :: WARN closeDocument \"Save document id is nil!!! close editor wit Discard...\"");
            editor.closeInMode(DmDocumentManagerCloseMode.Discard);
            return;
        }

        // Each call works in its own child context, which the outer finally always closes. A null
        // context means the drive is gone.
        final SdManagedObjectContext childContext = this.m_managedObjectContextManager.createChildContext();

        if (null == childContext) {
            callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
            return;
        }

        // The outer try turns any unexpected exception into UnkownError. An SQLException from the
        // transaction is caught inside the block and reported as DataSaveFailedError instead.
        try {
            SdValue<SdError> err = new SdValue<SdError>();

            // One timestamp is taken and reused for the title, tags, contents-update and create
            // fields, so every field written in this save carries the same time.
            final double nowDate = DmUtils.nowDateAsNumber();
            final Date nowDateValue = DmUtils.dateFromNumber(nowDate);
            try{
                childContext.performBlock(new SdBlock<Void>() {
                   @Override
                   public Void call() throws Exception {
                      // SQL errors are caught here so that the editor is still closed and the
                      // document still unlocked. Only err records the failure, and it is checked
                      // after the finally.
                      try {
                         childContext.callInTransaction(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                // A null result means the ID is not in the DB yet. In Save mode
                                // that creates a new record. In the other modes it means nothing
                                // is written.
                                SdMODocument moDocument = SdDriveDocumentManager.this.m_managedObjectManager.getDocumentById(docId, childContext);

                                if (DmDocumentManagerCloseMode.Save == closeMode){
                                    boolean isNewDoc = false;
                                    if (moDocument == null) {
                                        isNewDoc = true;
                                        moDocument = new SdMODocument();
                                        moDocument.setId(docId);
                                    }

                                    // エディターのメタ情報にあるmimeTypeを取り込む
                                    Object mimeType = editor.metaDataForKey("mimeType");
                                    // A mimeType that is missing or not a String leaves the stored
                                    // value as it was.
                                    if (mimeType != null && mimeType instanceof String){
                                        moDocument.setContentsMimeType((String)mimeType);
                                    }

                                   {
                                      // タイトル取り込み
                                      Object title = editor.metaDataForKey("title");
                                      // A title that is absent or not a String is replaced by the
                                      // localized "no title" string. It is written back to the
                                      // editor too, so the editor's meta data and the DB agree.
                                      if (title instanceof String) {
                                         moDocument.setTitle((String) title);
                                      }
                                      else {
                                         Resources res = CmUtils.getApplicationContext().getResources();
                                         String defaultTitle = res.getString(R.string.Cabinet_NoTitle);

                                         editor.setMetaData("title", defaultTitle);
                                         moDocument.setTitle(defaultTitle);
                                      }

                                      // タイトルの更新日,更新済フラグ
                                      moDocument.setTitleUpdate(nowDateValue);
                                      moDocument.setTitleUpdateFlag(true);
                                   }

                                   // タグ取り込み
                                   ArrayList<String> docTags = new ArrayList<String>();
                                   {
                                      Object tags = editor.metaDataForKey("tags");
                                      // Tags are only taken from an ArrayList. Each element is
                                      // cast to String, so any other element type throws
                                      // ClassCastException, and that ends up as UnkownError.
                                      if (tags != null && tags instanceof ArrayList<?>) {
                                         @SuppressWarnings("unchecked")
                                         ArrayList<Object> doctags = (ArrayList<Object>)tags;
                                         for (Object tagObj : doctags) {
                                            String tagName = (String)tagObj;

                                            SdMOTag moTag = SdDriveDocumentManager.this.m_managedObjectManager.getTagByName(tagName, childContext);
                                            // Names with no tag record, or whose tag is flagged
                                            // deleted, are silently dropped rather than failing
                                            // the save.
                                            if (moTag != null && !moTag.getDeleteFlag()) {
                                               docTags.add(tagName);
                                            }
                                         }
                                      }

                                      // タグの更新日,更新済フラグ
                                      moDocument.setTagsUpdate(nowDateValue);
                                      moDocument.setTagsUpdateFlag(true);
                                   }
                                    // 作成時間の保存 (不正なデータを自動修復)
                                    Object createDateObj = editor.metaDataForKey("create");
                                    // A create value that is missing or not numeric becomes 0.0.
                                    // When dateFromNumber returns null, the current time is used
                                    // and written back to the editor, which repairs the bad data.
                                    Date createDate      = DmUtils.dateFromNumber(CmUtils.toDouble(createDateObj, 0.0));
                                    if (createDate == null) {
                                        editor.setMetaData("create", nowDate);
                                        moDocument.setContentsCreate(nowDateValue);
                                    } else {
                                        moDocument.setContentsCreate(createDate);
                                    }

                                    editor.setMetaData("update", nowDate);
                                    moDocument.setContentsUpdate(nowDateValue);
                                    moDocument.setContentsUpdateFlag(true);
                                    // The current attribute is passed in as the base, so the
                                    // editor can only adjust the stored value rather than start
                                    // from nothing.
                                    moDocument.setContentsAttribute(SdUtils.contentsAttributeFromEditor(editor, moDocument.getContentsAttribute()));

                                   {
                                      // 最終アクセス時刻の取り込み
                                      Object lastaccessDateObj = editor.metaDataForKey("lastaccess");
                                      // The editor's lastaccess is copied only when it parses to a
                                      // date. It is then cleared from the editor in both cases, so
                                      // a stale value cannot be applied again on a later close.
                                      Date lastaccessDate = DmUtils.dateFromNumber(CmUtils.toDouble(lastaccessDateObj, 0.0));
                                      if (lastaccessDate != null) {
                                         moDocument.setLastAccess(lastaccessDate);
                                      }

                                      // エディターから最終アクセス時刻の削除
                                      editor.setMetaData("lastaccess", null);
                                   }

                                   // Saving always revives a document that was flagged deleted.
                                   moDocument.setDeleteFlag(false);

                                    // On update, every existing document-tag link is deleted
                                    // first, so the tags re-added below replace the set rather
                                    // than merge with it. A new document has no links to clear.
                                    if(isNewDoc){
                                        // 新規作成
                                        SdDriveDocumentManager.this.m_managedObjectManager.createDocument(moDocument, childContext);
                                    } else {
                                        // 更新
                                        Iterator<SdMODocumentTag> it_moDocTag = moDocument.getTags().iterator();
                                        while(it_moDocTag.hasNext()){
                                            // タグの関連付けを削除
                                            SdMODocumentTag moDocTag = it_moDocTag.next();
                                            SdDriveDocumentManager.this.m_managedObjectManager.deleteDocumentTag(moDocTag, childContext);
                                        }
                                        SdDriveDocumentManager.this.m_managedObjectManager.updateDocument(moDocument, childContext);

                                    }

                                    // Links are built from the filtered docTags only, after the
                                    // document has been created or updated. Duplicate names in the
                                    // editor's list are not removed here.
                                    for (String tagName : docTags) {
                                        // タグの関連付けを追加
                                        SdDriveDocumentManager.this.m_managedObjectManager.createDocumentTag(new SdMODocumentTag(moDocument, tagName), childContext);
                                    }

                                } else {
                                    // 保存しない場合は、アクセス日時の更新のみを行う
                                    if (moDocument != null) {
                                        // In Discard and other non-Save modes only lastaccess is
                                        // applied, and only to an existing record. The editor's
                                        // lastaccess is not cleared in this branch.
                                        Object date = editor.metaDataForKey("lastaccess");
                                        Date lastaccessDate = DmUtils.dateFromNumber(CmUtils.toDouble(date, 0.0));
                                        if (lastaccessDate != null) {
                                            moDocument.setLastAccess(lastaccessDate);
                                        }
                                    }
                                }

                                return null;
                            }
                         });
                      } catch (SQLException se) {
                          CmLog.error("[SdDriveDocumentManager] :: ERROR closeDocument:%s", se.getMessage());
                          err.setValue(new SdError(SdErrCode.DataSaveFailedError));
                      }
                      return null;
                   }
                });

                // The editor is closed with the requested mode even after a failed transaction,
                // because err is only checked after the unlock.
                editor.closeInMode(closeMode);
                // The edit flag is cleared only when nothing was saved, the editor was writable,
                // the DB holds no pending contents update, and the cloud service is not under
                // maintenance.
                if(DmDocumentManagerCloseMode.Save != closeMode && !editor.isReadOnly() && !isUpdatedDocumentContents(docId) && !isCloudServiceUnderMaintenance()) {
                   turnOffEditFlag(docId);
                }
            }
            finally {
                // Unlocking happens in a finally, so the document is released even when the block
                // or closeInMode throws.
                unlockDocument(docId);
            }

            if (err.getValue() != null) {
                callFailure(failure, err.getValue());
            } else {
                callSuccess(success, new HashMap<String, Object>());
            }
         } catch (Exception ex) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR closeDocument: %s", ex.getMessage());
            callFailure(failure, new SdError(SdErrCode.UnkownError));
         } finally {
            if (null != childContext) {
                childContext.close();
            }
         }
    }

   /**
    * 引数で指定したドキュメントがDBに無いかどうかを判断し、無いものを新規OpenFileの条件としている。
    *
    * @param docId ドキュメントID
    * @return true:ファイルが探せないので新規OPEN, false:ファイルが存在する
    */
   public boolean isNewOpenDocument(String docId) {
      boolean result = false;
      // If no context can be created, this returns false, which means "exists". Errors are logged
      // and also give false.
      SdManagedObjectContext childContext = this.m_managedObjectContextManager.createChildContext();
      if (null == childContext) {
         return result;
      }
      try {
         SdMODocument moDocument = this.m_managedObjectManager.getDocumentById(docId, childContext);
         if (moDocument == null) {
            result = true;
         }
      } catch (Exception ex) {
         CmLog.error("[SdDriveDocumentManager] :: ERROR isNewOpenDocument: %s", ex.getMessage());
      } finally {
         if (null != childContext) {
            childContext.close();
         }
      }
      return result;
   }

   /**
    * 引数で指定したドキュメントがドライブ上のものかつ、DBで更新済みか
    *
    * @param docId ドキュメントID
    * @return true:更新済み, false:更新なし
    */
   private boolean isUpdatedDocumentContents(String docId) {
      boolean result = false;
      SdManagedObjectContext childContext = this.m_managedObjectContextManager.createChildContext();
      if (null == childContext) {
         return result;
      }
      try {
         SdMODocument moDocument = this.m_managedObjectManager.getDocumentById(docId, childContext);
         if (moDocument != null) {
            // A document flagged deleted counts as not updated, even when its contents update flag
            // is set.
            if (moDocument.getDeleteFlag()) {
               return result;
            }
            result = moDocument.getContentsUpdateFlag();
         }
      } catch (Exception ex) {
         CmLog.error("[SdDriveDocumentManager] :: ERROR isUpdatedDocumentContents: %s", ex.getMessage());
      } finally {
         if (null != childContext) {
            childContext.close();
         }
      }
      return result;
   }

   /**
    * 指定したコンテンツUUIDで示されるドキュメントのタグ一覧を取得します
    *
    * @param docId ドキュメント識別ID
    * @return 該当するタグ名称一覧,値が取得できない場合は空の配列
    */
   public List<String> getTagNameListForDocument(String docId) {
      List<String> results = new ArrayList<String>();
      SdManagedObjectContext childContext = this.m_managedObjectContextManager.createChildContext();
      if (null == childContext) {
         return results;
      }
      try {
         SdMODocument moDocument = this.m_managedObjectManager.getDocumentById(docId, childContext);
         // A null delete flag is treated as not deleted here.
         if (moDocument != null && (moDocument.getDeleteFlag() == null || !moDocument.getDeleteFlag())) {
            Iterator<SdMODocumentTag> it_moDocTag = moDocument.getTags().iterator();
            while (it_moDocTag.hasNext()) {
               SdMODocumentTag moDocumentTag = it_moDocTag.next();
               results.add(moDocumentTag.getName());
            }
         }
      } catch (Exception ex) {
         CmLog.error("[SdDriveDocumentManager] :: ERROR getTagNameListForDocument: %s", ex.getMessage());
      } finally {
         if (null != childContext) {
            childContext.close();
         }
      }
      return results;
   }

   /**
    * 指定したドキュメントに対してタグセットを行います.
    *
    * <pre>
    * タグを上書き保存します。
    * タグ名配列が空であれば該当する全タグを削除します。
    * 失敗した場合、失敗時のブロックにエラーが渡されます。
    *  errorCodeは次のいずれかとなります。
    *   SdErrCode#ArgumentIsNilError  タグ名配列がnull
    *   SdErrCode#DriveIsDiscardError ドライブが存在しない。
    *   SdErrCode#DriveIsLockedError  ドライブがロックされている。
    *   SdErrCode#DocumentNotFoundError 指定したIDのドキュメントが存在しない、またはdeleteフラグON
    *   SdErrCode#TagNotFoundError    指定したタグ名のタグが存在しない
    *   SdErrCode#DataSaveFailedError コンテキストへの保存に失敗
    *   SdErrCode#UnkownError         その他のエラー
    * </pre>
    *
    * @param docId ドキュメント識別ID
    * @param tagNames 設定するタグ名称の配列
    * @param success 成功時のコールバックブロック
    * @param failure 失敗時のコールバックブロック
    */
   public void setTagToDocument(final String docId, final List<String> tagNames, SdSuccessBlock success, SdFailureBlock failure) {
      resetNeedSyncFlag();

      // An empty list is allowed and removes every tag from the document. Only null is rejected.
      if (tagNames == null) {
         callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
         return;
      }

      final SdManagedObjectContext childContext = this.m_managedObjectContextManager.createChildContext();
      try {
         // do/while(false) lets each guard break out to the shared finally, which closes the
         // context.
         do {
            if (null == childContext) {
                callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
                break;
            }

            if (this.m_locked) {
                callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
                break;
            }

            final SdDriveContentsMOManager moMgr = this.m_managedObjectManager;
            final Date nowDate = new Date();
            final SdValue<SdError> err = new SdValue<SdError>();

            childContext.performBlock(new SdBlock<Void>() {
               @Override
               public Void call() throws Exception {
                  // The set of live tag names is built before the transaction starts, and names
                  // are looked up in it.
                  HashMap<String, Object> tagCheckMap = new HashMap<String, Object>();
                  List<String> tagList = moMgr.getTagNameListWithoutDeleted(childContext);

                  for (String tagName : tagList) {
                      tagCheckMap.put(tagName, SdUtils.NULL_OBJECT);
                  }

                  try {
                      childContext.callInTransaction(new Callable<Void>() {
                          @Override
                          public Void call() throws Exception {
                              SdMODocument moDocument = moMgr.getDocumentById(docId, childContext);
                              if(moDocument != null && !moDocument.getDeleteFlag()){
                                  HashMap<String, Object> dupCheckMap = new HashMap<String, Object>();
                                  ArrayList<String> checkedTags = new ArrayList<String>();

                                  // One unknown name rejects the whole request before anything is
                                  // deleted. Repeated names are kept once, in the order they first
                                  // appear. For example, [a, b, a] becomes [a, b].
                                  for (String tagName : tagNames) {
                                      if (!tagCheckMap.containsKey(tagName)) {
                                          err.setValue(new SdError(SdErrCode.TagNotFoundError));
                                          return null;
                                      }
                                      if(!dupCheckMap.containsKey(tagName)){
                                        dupCheckMap.put(tagName, SdUtils.NULL_OBJECT);
                                        checkedTags.add(tagName);
                                      }
                                  }

                                  // ドキュメントの既存のDocumentTagを全て削除。
                                  Iterator<SdMODocumentTag> it = moDocument.getTags().iterator();
                                  while(it.hasNext()){
                                      SdMODocumentTag moDocumentTag = it.next();
                                      moMgr.deleteDocumentTag(moDocumentTag, childContext);
                                  }
                                  for (String tagName : checkedTags) {
                                      moMgr.createDocumentTag(new SdMODocumentTag(moDocument, tagName), childContext);
                                  }
                                  moDocument.setTagsUpdate(nowDate);
                                  moDocument.setTagsUpdateFlag(true);

                                  moMgr.updateDocument(moDocument, childContext);
                              } else {
                                  // A document that is missing or flagged deleted gives
                                  // DocumentNotFoundError and leaves the document's tags as they
                                  // were.
                                  err.setValue(new SdError(SdErrCode.DocumentNotFoundError));
                              }

                              return null;
                          }
                      });
                  }
                  catch (SQLException se) {
                      CmLog.error("[SdDriveDocumentManager] :: ERROR setTagToDocument:%s", se.getMessage());
                      err.setValue(new SdError(SdErrCode.DataSaveFailedError));
                  }
                  return null;
               }
            });

            if (err.getValue() == null) {
                callSuccess(success, new HashMap<String, Object>());
            } else {
                callFailure(failure, err.getValue());
            }
         } while (false);
      } catch (Exception ex) {
         CmLog.error("[SdDriveDocumentManager] :: ERROR setTagToDocument: %s", ex.getMessage());
         callFailure(failure, new SdError(SdErrCode.UnkownError));
      } finally {
         if (null != childContext) {
            childContext.close();
         }
      }
   }

   /**
    * tagを作成します.<br>
    * orderはdefaultのtagOrderの先頭に追加します。
    *
    * <pre>
    * 次のケースのとき失敗時のブロックにエラーが渡される。
    *  SdErrCode#ArgumentIsNilError     タグまたはタグ名がnull
    *  SdErrCode#DriveIsDiscardError    ドライブが存在しない。
    *  SdErrCode#DriveIsLockedError     ドライブがロックされている。
    *  SdErrCode#InvalidTagNameError    タグ名が使用できない。
    *  SdErrCode#TagAlreadyExistsError  すでに指定した名前のタグは存在している。
    *  SdErrCode#TagCountLimitError     ドライブがもつタグ数の上限1000タグを超える。
    *  SdErrCode#DataSaveFailedError    コンテキストへの保存に失敗
    *  SdErrCode#UnkownError            その他のエラー
    * </pre>
    *
    * @param tag       作成するtagの属性を持ったオブジェクト
    * @param success   成功時のコールバックブロック
    * @param failure   失敗時のコールバックブロック
    */
   public void createTag(final SdTagBean tag, SdSuccessBlock success, SdFailureBlock failure) {
      resetNeedSyncFlag();

      // A null tag or a null name is rejected before any context is created.
      if (tag == null || tag.getName() == null) {
         callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
         return;
      }

      final SdManagedObjectContext childContext = this.m_managedObjectContextManager.createChildContext();
      try {
         do {
            if (null == childContext) {
               callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
               break;
            }

            if (this.m_locked) {
               callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
               break;
            }

            final SdValue<SdError> err = new SdValue<SdError>();

            childContext.performBlock(new SdBlock<Void>() {
               @Override
               public Void call() throws Exception {
                  try {
                      childContext.callInTransaction(new Callable<Void>() {
                          @Override
                          public Void call() throws Exception {
                              // The count excludes deleted tags, and it is taken before the checks
                              // run. The checks go in order: name validity, then duplicates, then
                              // the limit.
                              long cnt = SdDriveDocumentManager.this.m_managedObjectManager.getTagCountWithoutDeleted(childContext);

                              if (!SdUtils.isAvailableTagName(tag.getName())) {
                                  err.setValue(new SdError(SdErrCode.InvalidTagNameError));
                              }
                              else {
                                  SdMOTag moTag = SdDriveDocumentManager.this.m_managedObjectManager.getTagByName(tag.getName(), childContext);
                                  // A tag flagged deleted with the same name is not a duplicate.
                                  // It is reused and revived below instead of a new record being
                                  // made.
                                  if (moTag != null && !moTag.getDeleteFlag()) {
                                      err.setValue(new SdError(SdErrCode.TagAlreadyExistsError));
                                  }
                                  else
                                  if (cnt + 1 > 1000L) {
                                      err.setValue(new SdError(SdErrCode.TagCountLimitError));
                                  }
                                  else {
                                      final Date nowDate = new Date();

                                      if (moTag == null)
                                      {
                                          moTag = new SdMOTag();
                                      }
                                      moTag.setName(tag.getName());
                                      moTag.setColor(tag.getColor());
                                      moTag.setUpdate(nowDate);
                                      moTag.setUpdateFlag(Boolean.TRUE);
                                      moTag.setDeleteFlag(Boolean.FALSE);
                                      SdDriveDocumentManager.this.m_managedObjectManager.createOrUpdateTag(moTag, childContext);

                                      SdMOTagOrder moTagOrder = SdDriveDocumentManager.this.m_managedObjectManager.getTagOrderByDefaultId(childContext);
                                      List<String> tagOrder = SdUtils.tagsFromPath(moTagOrder.getTagOrder());
                                      // The new name is put at the front of the default order. The
                                      // order is then matched against the live tag list, so the
                                      // stored order only holds existing, non-deleted tags.
                                      tagOrder.add(0, tag.getName());
                                     List<String> tagNameList = SdDriveDocumentManager.this.m_managedObjectManager.getTagNameListWithoutDeleted(childContext);
                                      moTagOrder.setTagOrder(SdUtils.pathFromTags(SdUtils.matchOrderWithTagList(tagNameList, tagOrder)));
                                      moTagOrder.setUpdate(nowDate);
                                      moTagOrder.setUpdateFlag(Boolean.TRUE);
                                      SdDriveDocumentManager.this.m_managedObjectManager.updateTagOrder(moTagOrder, childContext);
                                  }
                              }
                              return null;
                          }
                      });
                  }
                  catch (SQLException se) {
                      CmLog.error("[SdDriveDocumentManager] :: ERROR createTag:%s", se.getMessage());
                      err.setValue(new SdError(SdErrCode.DataSaveFailedError));
                  }
                  return null;
               }
            });

            if (err.getValue() == null) {
                callSuccess(success, new HashMap<String, Object>());
            } else {
                callFailure(failure, err.getValue());
            }
         } while (false);
      } catch (Exception ex) {
         CmLog.error("[SdDriveDocumentManager] :: ERROR createTag: %s", ex.getMessage());
         callFailure(failure, new SdError(SdErrCode.UnkownError));
      } finally {
         if (null != childContext) {
            childContext.close();
         }
      }
   }
}
