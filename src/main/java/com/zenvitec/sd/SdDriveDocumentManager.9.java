package com.zenvitec.sd;

import com.zenvitec.cm.CmLog;
import com.zenvitec.sd.beans.SdFolderBean;
import com.zenvitec.sd.beans.SdTagBean;
import com.zenvitec.sd.entities.SdMOFolder;
import com.zenvitec.sd.entities.SdMOTag;
import com.zenvitec.sd.entities.SdMOTagOrder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class SdDriveDocumentManager {

  protected SdDriveContentsMOCManager   m_managedObjectContextManager;
  protected SdDriveContentsMOManager    m_managedObjectManager;
  protected boolean                     m_locked;

  // ========================================================================
  // タグを取得します
  // ========================================================================
  // 機能説明   : 削除されていないタグを名前で取得する
  // 引数       : (tagName) タグ名
  // 返り値     : タグ情報(SdTagBean)。見つからない場合は null
  // ========================================================================
  public SdTagBean getTag(String tagName){

    SdTagBean tag = null;
    // Each read uses its own child context, which is always closed in finally. When no context can
    // be obtained, the empty result is returned.
    SdManagedObjectContext moCtx = m_managedObjectContextManager.createChildContext();
    if( moCtx == null ) return tag;

    try{
      SdMOTag moTag = m_managedObjectManager.getTagWithoutDeletedByName(tagName, moCtx);
      if( moTag != null ){
        tag = SdTagBean.beanWithTagName(moTag.getName(), moTag.getColor());
      }
    }catch (Exception ex) {
      CmLog.error("[SdDriveDocumentManager] :: ERROR getTag: %s", ex.getMessage() );
    }finally{
      if( moCtx != null ) moCtx.close();
    }
    return tag;
  }

  // ========================================================================
  // タグリストを取得します
  // ========================================================================
  // 機能説明   : 指定したタグ名のうち、削除されていないタグの取得
  // 引数       : (tagNames) 取得するタグの文字列リスト
  // 返り値     : タグ情報(SdTagBean)のListを返却する (Return Value)
  // ========================================================================
  public List<SdTagBean> getTags(List<String> tagNames){

    List<SdTagBean> tagList = new ArrayList<SdTagBean>();
    SdManagedObjectContext moCtx = m_managedObjectContextManager.createChildContext();
    if( moCtx == null ) return tagList;

    try{
      List<SdMOTag> moTagList = m_managedObjectManager.getTagsByIds(tagNames, moCtx);
      for (SdMOTag moTag : moTagList) {
        // A null delete flag is treated as not deleted.
        if( moTag.getDeleteFlag() != null && moTag.getDeleteFlag()){
          continue;
        }
        tagList.add(SdTagBean.beanWithTagName(moTag.getName(), moTag.getColor()));

      }
    }catch (Exception ex) {
      CmLog.error("[SdDriveDocumentManager] :: ERROR getTags: %s", ex.getMessage() );
    }finally{
      if( moCtx != null ) moCtx.close();
    }
    return tagList;
  }

  // ========================================================================
  // タグリストを取得します
  // ========================================================================
  // 機能説明   : 削除されていないタグをタグ順序に従って取得する
  //              (順序に含まれないタグは先頭に置く)
  // 引数       : [なし]
  // 返り値     : タグ情報(SdTagBean)のListを返却する (Return Value)
  // ========================================================================
  public List<SdTagBean> getTagList(){

    List<SdTagBean> tagList = new ArrayList<SdTagBean>();
    SdManagedObjectContext moCtx = m_managedObjectContextManager.createChildContext();
    if( moCtx == null ) return tagList;

    try{
      List<SdMOTag> moTagList = m_managedObjectManager.getTagListWithoutDeleted(moCtx);
      if( moTagList == null ){
        return tagList;
      }

      Map<String, SdMOTag>  moDictTag = new HashMap<String, SdMOTag>();
      for (SdMOTag moTag : moTagList) {
        moDictTag.put( moTag.getName(), moTag );

      }
      SdMOTagOrder moTagOrder = m_managedObjectManager.getTagOrderByDefaultId(moCtx);
      // getTagOrderByDefaultId is not checked for null here. An exception from a missing order row
      // is caught below, and the tags collected so far are returned.
      List<String> tags = SdUtils.tagsFromPath(moTagOrder.getTagOrder());
      for (String name : tags ){
        SdMOTag moTag = moDictTag.get(name);
        if(moTag != null ){
          // Removing the tag as it is placed keeps it from being added again by the loop below. It
          // also drops a name that appears twice in the saved order.
          moDictTag.remove(name);
          tagList.add(SdTagBean.beanWithTagName(moTag.getName(), moTag.getColor()));
        }
      }
      // Tags that are missing from the saved tag order are inserted at index 0, ahead of all
      // ordered tags. They come from HashMap iteration, so their order relative to each other is
      // not fixed.
      for (SdMOTag moTag : moDictTag.values() ){
        tagList.add(0, SdTagBean.beanWithTagName(moTag.getName(), moTag.getColor()));
      }

    }catch (Exception ex) {
      CmLog.error("[SdDriveDocumentManager] :: ERROR getTagList: %s", ex.getMessage() );
    }finally{
      if( moCtx != null ) moCtx.close();
    }
    return tagList;
  }

  /**
   * This works like getTagList, but leaves out tags on absPath itself and the names of its direct
   * live subfolders. The rest follow the saved tag order, and unordered tags are placed first.
   */
  public List<SdTagBean> getTagsInFolder(String absPath){

    List<SdTagBean> tagList = new ArrayList<SdTagBean>();
    SdManagedObjectContext moCtx = m_managedObjectContextManager.createChildContext();
    if( moCtx == null ) return tagList;

    try{
      List<SdMOTag> moTagList = m_managedObjectManager.getTagListWithoutDeleted(moCtx);
      if( moTagList == null ){
        return tagList;
      }

      Map<String, SdMOTag>  moDictTag = new HashMap<String, SdMOTag>();
      for (SdMOTag moTag : moTagList) {
        moDictTag.put( moTag.getName(), moTag );

      }

      //パス上のタグと直下のサブフォルダ名のタグは除外
      List<String> parentTags = SdUtils.tagsFromPath(absPath);
      for (String name : parentTags ){
        //自分より上の階層のタグは除外
        moDictTag.remove(name);
      }
      // The subfolder lookup takes the path's tags, not the path string.
      List<String> subFolderNames = m_managedObjectManager.getSubFolderNamesWithoutDeletedOnFolder(parentTags, moCtx);
      for (String name : subFolderNames ){
        moDictTag.remove(name);
      }

      SdMOTagOrder moTagOrder = m_managedObjectManager.getTagOrderByDefaultId(moCtx);
      List<String> tags = SdUtils.tagsFromPath(moTagOrder.getTagOrder());

      for (String name : tags ){
        SdMOTag moTag = moDictTag.get(name);
        if(moTag != null ){
          moDictTag.remove(name);

          tagList.add(SdTagBean.beanWithTagName(moTag.getName(), moTag.getColor()));
        }
      }
      for (SdMOTag moTag : moDictTag.values() ){

        tagList.add(0, SdTagBean.beanWithTagName(moTag.getName(), moTag.getColor()));
      }

    }catch (Exception ex) {
      CmLog.error("[SdDriveDocumentManager] :: ERROR getTagsInFolder: %s", ex.getMessage() );
    }finally{
      if( moCtx != null ) moCtx.close();
    }
    return tagList;
  }

  // ========================================================================
  // フォルダ作成
  // ========================================================================
  // 処理フロー : StartP
  //              (1) 引数 bean または bean.absPath が null の場合、失敗コールバックを呼び、処理中断。
  //              (2) コンテキストが取得できない場合、またはロック中の場合、失敗コールバックを呼び、処理中断。
  //              (3) 以下の条件に当てはまる場合、エラーを設定する。
  //                    tagName が使用できない文字列
  //                    親のタグに tagName が存在する
  //                    親フォルダが存在しない
  //                    同名のフォルダが既に存在する
  //                    フォルダ数 + 1 > 1000
  //                    階層 > 200
  //                    兄弟フォルダ数 > 200
  //              (4) フォルダを作成または更新する。
  //              (5) 親フォルダの childrenOrder の先頭に tagName を挿入し、
  //                    childrenOrderUpdate = Now date、childrenOrderUpdateFlag = true で更新する。
  //              (6) 成功または失敗のコールバックを呼ぶ
  //              EndP
  // ========================================================================
  public void createFolder(final SdFolderBean bean, final SdSuccessBlock success, final SdFailureBlock failure) {

    // The sync flag is reset before validation, so it is reset even when the call fails.
    resetNeedSyncFlag();

    if( bean == null || bean.getAbsPath() == null ){
      callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
      return;
    }

    SdManagedObjectContext moCtx = m_managedObjectContextManager.createChildContext();
    if( moCtx == null ){
      callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
      return;
    }
    try{

      // 変更中フラグ
      if( m_locked ){
        callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
        // The lock check runs after the context is created, so the finally block still closes it
        // on this early return.
        return;
      }

      final SdDriveContentsMOManager moMgr = m_managedObjectManager;
      // One timestamp is taken up front so that the new folder and its parent's children order
      // carry the same update time.
      final Date nowDate = new Date();
      // The blocks below run inside performBlock and cannot return a value, so they record their
      // error here. A null value after the block means success.
      final SdValue<SdError> err = new SdValue<SdError>();

      moCtx.performBlock(new SdBlock <Void>(){

        @Override
        public Void call() throws Exception{

          try{
            moCtx.callInTransaction(new Callable<Void>() {

              @Override
              public Void call() throws Exception {

                // This normalises the incoming path by splitting it into tags and joining them
                // again, so lookups use the same form as stored paths. If the path yields no tags,
                // the get on the next line throws. That exception is not an SQLException, so it
                // reaches the outer catch and is reported as UnkownError.
                List<String> tags = SdUtils.tagsFromPath(bean.getAbsPath());
                String absPath = SdUtils.pathFromTags(tags);
                String tagName = tags.get(tags.size()-1);
                List<String> parentTags = new ArrayList<String>(tags);
                SdUtils.removeLast(parentTags);

                // The count is read before any check. Only rows that are not deleted are counted,
                // so a soft-deleted folder at this path does not count toward the limit.
                long allcnt =  moMgr.getFolderCountWithoutDeleted(moCtx);

                // -- タグ名チェック
                if( ! SdUtils.isAvailableTagName(tagName) ){
                  err.setValue( new SdError(SdErrCode.InvalidTagNameError) );
                  return null;
                }

                // A folder's name may not repeat any tag on its own path. For example, "a/b/a" is
                // rejected.
                if( parentTags.contains(tagName) ){
                  err.setValue( new SdError(SdErrCode.TagAlreadyExistInParentError) );
                  return null;
                }

                // -- 親フォルダチェック
                SdMOFolder moParentFolder = moMgr.getFolder2ById( SdUtils.pathFromTags(parentTags), moCtx );
                if( moParentFolder == null || moParentFolder.getDeleteFlag() ){
                  err.setValue( new SdError(SdErrCode.ParentFolderNotExistsError) );
                  return null;
                }

                // -- フォルダ重複チェック
                SdMOFolder moFolder = moMgr.getFolderById(absPath, moCtx);

                // A soft-deleted folder at the same path is not a conflict. It is reused and
                // revived below instead of creating a new row.
                if( moFolder != null && ! moFolder.getDeleteFlag() ){
                  err.setValue( new SdError(SdErrCode.TagAlreadyExistsInSiblingError) );
                  return null;
                }

                // -- フォルダ個数制限
                if( allcnt + 1 > 1000 ){
                  err.setValue( new SdError(SdErrCode.FolderCountLimitError) );
                  return null;
                }
                // -- フォルダ階層チェック
                if( tags.size() > 200 ){
                  err.setValue( new SdError(SdErrCode.FolderDepthLimitError) );
                  return null;
                }

                // -- フォルダ兄弟数チェック
                List<String> children = moMgr.getSubFolderNamesWithoutDeletedOnFolder( parentTags, moCtx );

                // The count excludes the folder being created. Creation is refused only when more
                // than 200 live siblings already exist.
                if( children.size() > 200 ){
                  err.setValue( new SdError(SdErrCode.FolderSiblingLimitError) );
                  return null;
                }

                // -- フォルダ追加
                if( moFolder == null ){
                  moFolder = new SdMOFolder();
                  moFolder.setAbsPath(absPath);
                }

                moFolder.setDepth( tags.size() );

                List<String> inChirenOrder = bean.getChildrenOrder();
                String convertedChildrenOrderStr = SdUtils.pathFromTags(inChirenOrder);

                moFolder.setChildrenOrder(convertedChildrenOrderStr);

                moFolder.setChildrenOrderOrigin("");

                moFolder.setChildrenOrderUpdate(nowDate);
                moFolder.setChildrenOrderUpdateFlag(false);

                moFolder.setUpdate(nowDate);
                moFolder.setUpdateFlag(true);
                // This clears a soft delete when an existing tombstoned row is being reused.
                moFolder.setDeleteFlag(false);
                moFolder.setName(tagName);

                moMgr.createOrUpdateFolder(moFolder, moCtx);

                // 親フォルダへの処理
                List<String> childrenOrder = SdUtils.tagsFromPath(moParentFolder.getChildrenOrder());
                // The new name goes at the head of the parent's stored order, so a new folder
                // appears first among its siblings.
                childrenOrder.add(0, tagName);

                // The new name is added to the live sibling list before matching. Otherwise
                // matchOrderWithTagList would treat it as absent from the order list.
                children.add(tagName);

                List<String> newOrder = SdUtils.matchOrderWithTagList(children, childrenOrder);

                moParentFolder.setChildrenOrder( SdUtils.pathFromTags(newOrder) );
                moParentFolder.setChildrenOrderUpdate( nowDate );
                moParentFolder.setChildrenOrderUpdateFlag( true );
                moMgr.updateFolder(moParentFolder, moCtx);
                return null;
              }
            });
          }catch(SQLException se){
            CmLog.error("[SdDriveDocumentManager] :: ERROR createFolder:%s", se.getMessage());
            err.setValue( new SdError(SdErrCode.DataSaveFailedError) );
            return null;
          }
          return null;
        }
      });

      if( err.getValue() == null ){
        callSuccess(success, new HashMap<String,Object>());
      }
      else{
        callFailure(failure, err.getValue());
      }
    }catch (Exception ex) {
      // 失敗の時の処理
      CmLog.error("[SdDriveDocumentManager] :: ERROR createFolder: %s", ex.getMessage() );
      callFailure(failure, new SdError(SdErrCode.UnkownError));
    }finally{
      if( moCtx != null ) moCtx.close();
    }
  }

  // ========================================================================
  // フォルダ削除
  // ========================================================================
  // 処理フロー : StartP
  //              (1) 引数 (absPath) が null の場合、失敗コールバックを呼び、処理中断。
  //              (2) コンテキストが取得できない場合、またはロック中の場合、失敗コールバックを呼び、処理中断。
  //              (3) パスが空、またはフォルダが存在しない場合、エラーを設定する。
  //              (4) フォルダ配下のフォルダを 1000 件ずつ削除する。
  //                    revision が無いものは物理削除、あるものは deleteFlag を true にして update する。
  //              (5) フォルダ自身を同様に削除する。
  //              (6) 親フォルダの childrenOrder を現存する子フォルダだけに設定する。
  //                    childrenOrderUpdate = Now、childrenOrderUpdateFlag = true
  //              (7) 成功または失敗のコールバック呼び出し
  // ========================================================================
  public void deleteFolder( final String absPath, final SdSuccessBlock success, final SdFailureBlock failure) {

    resetNeedSyncFlag();

    if( absPath == null ){
      callFailure(failure, new SdError(SdErrCode.ArgumentIsNilError));
      return;
    }

    SdManagedObjectContext moCtx = m_managedObjectContextManager.createChildContext();
    if( moCtx == null ){
      callFailure(failure, new SdError(SdErrCode.DriveIsDiscardError));
      return;
    }
    try{
      // 変更中フラグ
      if( m_locked ){
        callFailure(failure, new SdError(SdErrCode.DriveIsLockedError));
        return;
      }

      final SdDriveContentsMOManager moMgr = m_managedObjectManager;
      final Date nowDate = new Date();

      final SdValue<SdError> err = new SdValue<SdError>();

      moCtx.performBlock(new SdBlock <Void>(){

        @Override
        public Void call() throws Exception{

          List<String> tags = SdUtils.tagsFromPath(absPath);
          String path = SdUtils.pathFromTags(tags);

          // -- 引数チェック
          if( tags.size() == 0 ){
            err.setValue( new SdError(SdErrCode.FolderDeleteError) );
            return null;
          }

          // -- フォルダ存在チェック
          SdMOFolder moFolder = moMgr.getFolderById(path, moCtx);
          if( moFolder == null || moFolder.getDeleteFlag() ){
            err.setValue( new SdError(SdErrCode.FolderNotExistsError) );
            return null;
          }

          // Folders are processed in pages of 1000, always from offset 0. Rows handled in a pass
          // are either physically removed or flagged deleted, so they drop out of the "without
          // deleted" query and the next page moves forward. Each page commits in its own
          // transaction. A failure partway through leaves earlier pages deleted while the folder
          // itself remains.
          for(;;){
            final List<SdMOFolder> moFolders = moMgr.getFoldersWithoutDeletedUnder( moFolder.getAbsPath(), false,
                0L, 1000L, moCtx);
            if( moFolders.size() == 0 ){
              break;
            }
            try{
              moCtx.callInTransaction( new Callable<Void>() {

                @Override
                public Void call() throws Exception {

                  for( SdMOFolder moSubFolder : moFolders ){
                    // A row with no revision is physically removed. A row with a revision is kept
                    // as a tombstone with the delete and update flags set, and the update time is
                    // stamped.
                    if( moSubFolder.getRevision() == null ){
                      moMgr.deleteFolder(moSubFolder, moCtx);
                    }
                    else{
                      moSubFolder.setUpdate(nowDate);
                      moSubFolder.setUpdateFlag(true);
                      moSubFolder.setDeleteFlag(true);
                      moMgr.updateFolder(moSubFolder, moCtx);
                    }
                  }
                  return null;
                }
              });
              // A short page means nothing is left, so the extra query is skipped.
              if( moFolders.size() < 1000 ){
                break;
              }
              // 次のループへ
            }catch(SQLException se){
              CmLog.error("[SdDriveDocumentManager] :: ERROR deleteFolder:%s", se.getMessage());
              err.setValue( new SdError(SdErrCode.DataSaveFailedError) );
              return null;
            }
          }

          // The folder itself is deleted only after every descendant has been handled, using the
          // same revision rule as the descendants.
          try{
            moCtx.callInTransaction( new Callable<Void>() {

              @Override
              public Void call() throws Exception {

                List<String> parentTags = SdUtils.tagsFromPath(moFolder.getAbsPath());
                SdUtils.removeLast(parentTags);

                if( moFolder.getRevision() == null ){
                  moMgr.deleteFolder(moFolder, moCtx);
                }
                else{
                  moFolder.setUpdate(nowDate);
                  moFolder.setUpdateFlag(true);
                  moFolder.setDeleteFlag(true);
                  moMgr.updateFolder(moFolder, moCtx);
                }

                SdMOFolder moParentFolder = moMgr.getFolder2ById(SdUtils.pathFromTags(parentTags), moCtx);

                // The parent's order is rebuilt from its still-live children, kept in the original
                // order sequence. If the parent is missing or deleted, it is left untouched.
                if( moParentFolder != null && ! moParentFolder.getDeleteFlag() ){
                  // 親のvalidな子供を取得
                  List<String> children = moMgr.getSubFolderNamesWithoutDeletedOnFolder( parentTags, moCtx);

                  // 元のオーダー順の配列に現存するものだけを設定
                  List<String> tags = SdUtils.tagsFromPath(moParentFolder.getChildrenOrder());
                  List<String> newOrder = SdUtils.matchOrderWithTagList(children, tags);

                  moParentFolder.setChildrenOrder(SdUtils.pathFromTags(newOrder));
                  moParentFolder.setChildrenOrderUpdate(nowDate);
                  moParentFolder.setChildrenOrderUpdateFlag(true);

                  moMgr.updateFolder(moParentFolder, moCtx);
                }
                return null;
              }
            });
          }catch(SQLException se){
            CmLog.error("[SdDriveDocumentManager] :: ERROR deleteFolder:%s", se.getMessage());
            err.setValue( new SdError(SdErrCode.DataSaveFailedError) );
            return null;
          }
          return null;
        }
      });

      if( err.getValue() == null ){
        callSuccess(success, new HashMap<String,Object>());
      }
      else{
        callFailure(failure, err.getValue());
      }
    }catch (Exception ex) {
      // 失敗の時の処理
      CmLog.error("[SdDriveDocumentManager] :: ERROR deleteFolder: %s", ex.getMessage() );
      callFailure(failure, new SdError(SdErrCode.UnkownError));
    }finally{
      if( moCtx != null ) moCtx.close();
    }
  }
}
