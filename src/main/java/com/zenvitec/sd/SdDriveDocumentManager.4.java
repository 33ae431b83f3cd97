package com.zenvitec.sd;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.impl.contents.DmDocumentContentsManager;
import com.zenvitec.dm.impl.contents.DmLibraryDocumentTemplateContentsManager;
import com.zenvitec.dm.impl.contents.DmLibrarySheetTemplateContentsManager;
import com.zenvitec.dm.impl.metadata.DmDocumentMetaDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.NtNoteTemplateSettings;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.doceditor.NtDocumentEditorForQuickEdit;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentTag;
import com.zenvitec.sd.entities.SdMOTag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class SdDriveDocumentManager {

    //==========================================================================
    // メンバ変数
    //==========================================================================
    /** ドキュメントRW用のContentsModel */
    protected SdDriveContentsMOCManager				m_managedObjectContextManager;

    /** ドキュメントMO条件付きMO操作 */
    protected SdDriveContentsMOManager				m_managedObjectManager;

    /** Locked 状態 */
    protected boolean                               m_locked;


    //==========================================================================
    // インスタンス生成
    //==========================================================================
    /**
     * テンプレートライブラリアイテムからコンテンツをコピーし、成功時は "editor" キーにdocumentEditorを格納したマップを引数にしてsuccessBlockを実行します。
     * 失敗した場合、failureBlockを実行します。
     * */
    @SuppressWarnings("unchecked")
    public void copyDocumentFromTemplate(
            final String docId,
            final java.util.ArrayList<Object> tags,
            final SdSuccessBlock successBlock,
            final SdFailureBlock failureBlock) {

        if (docId == null) {
            callFailure(failureBlock, new SdError(SdErrCode.ArgumentIsNilError));
            return;
        }
        // 作業用コンテキストの生成。
        final SdManagedObjectContext childContext = m_managedObjectContextManager
                .createChildContext();
        try {
            // 作業用ドキュメントID生成
            String newDocId = null;

            try {
                newDocId = m_managedObjectManager
                        .generateDocumentIdWithDriveId(
                                m_managedObjectContextManager.getDriveId(),
                                childContext);

                // ドキュメントをロック
                if (lockDocument(newDocId) == false) {
                    callFailure(failureBlock, new SdError(SdErrCode.DocumentIsLockedError));
                    return;
                }
                // ドキュメントファイルが存在すること
                DmLibraryDocumentTemplateContentsManager dcm = DmLibraryDocumentTemplateContentsManager
                        .getInstance();
                if (!dcm.existsContentsData(docId,
                        "documenttemplate")) {
                    // Every failure after a successful lock must unlock newDocId; otherwise the
                    // generated id would stay locked.
                    unlockDocument(newDocId);
                    callFailure(failureBlock, new SdError(SdErrCode.DocumentNotFoundError));
                    return;
                }
                // ドキュメントのパスを取得
                String documentPath = dcm.getContentsFilePath(docId,
                        "documenttemplate");
                // ドキュメントを開く
                IDmDocumentEditor editor = new NtDocumentEditor();
                //set mode non quick edit
                editor.openStateFile(
                        newDocId,
                        m_managedObjectContextManager.getDriveId(),
                        new File(documentPath),
                        false);

                // メタデータ設定
                doInitMetaData(editor);
                // タグ設定
                if (tags != null) {
                    editor.setMetaData("tags",
                            tags);
                }

                Map<String, Object> dic = new HashMap<String, Object>();
                // On success the document stays locked and the editor stays open; the success
                // block owns both from here on.
                dic.put("editor", editor);

                // 正常終了
                callSuccess(successBlock, dic);

            } catch (Exception exception) {
                // newDocId may still be null if id generation threw, so unlockDocument can be
                // called with null here.
                unlockDocument(newDocId);
                callFailure(failureBlock, new SdError(SdErrCode.DocumentNotOpenError));
            }

        } finally {

            // 作業用コンテキストの削除。
            if (childContext != null) {
                // The child context is closed on every path, including early returns. The success
                // block therefore runs while the context is still open.
                childContext.close();
            }
        }

    }

    /**
     * ドキュメント初期メタデータ設定
     * @param editor	ドキュメントエディタ
     */
    private void doInitMetaData(IDmDocumentEditor editor) throws CmException {
        try {
            // （ライブラリドキュメントは）タイトルをデフォルト名にする。
            String title = NtDocument.getValidDocumentTitle(
                    TimeUtils.getDateStringNowForTitle(), "-");

            //タイマ取得
            double now = DmUtils.nowDateAsNumber();

            // create and update share one timestamp, so a fresh copy starts with identical
            // creation and update times.
            editor.setMetaData("title", title );
            editor.setMetaData("template" , false);
            editor.setMetaData("create" , now);
            editor.setMetaData("update" , now);
            editor.setMetaData("tags" , new java.util.ArrayList<Object>());

            // ドキュメントのサムネイルをリセットする
            NtDocumentSettings docSettings = editor.getDocumentSettings();
            docSettings.setThumbnailType(NtDocumentSettings.DocThumbnailType.Auto);
            // Clearing the thumbnail with type Auto makes it regenerate instead of keeping the
            // template's image.
            docSettings.setThumbnail(null);

        } catch (Exception exception) {
            CmLog.error("[SdDriveDocumentManager] :: ERROR doInitMetaData : %s",
                    exception.getMessage());
            // The cause is wrapped and rethrown so that the copy methods' catch unlocks the
            // document and reports DocumentNotOpenError.
            throw new CmException("ERROR doInitMetaData", exception);

        }
    }


    /**
     * シートライブラリアイテムからコンテンツをコピーし、成功時は "editor" キーにdocumentEditorを格納したマップを引数にしてsuccessBlockを実行します。
     * 失敗した場合、failureBlockを実行します。
     * */
    @SuppressWarnings("unchecked")
    public void copyDocumentFromSheetTemplate(
            final String docId,
            final ArrayList<Object> tags,
            final SdSuccessBlock successBlock,
            final SdFailureBlock failureBlock) {

        if (docId == null) {
            callFailure(failureBlock, new SdError(SdErrCode.ArgumentIsNilError));
            return;
        }
        // 作業用コンテキストの生成。
        final SdManagedObjectContext childContext = m_managedObjectContextManager
                .createChildContext();
        try {
            // 作業用ドキュメントID生成
            String newDocId = null;

            try {
                // This follows the same lock and unlock protocol as copyDocumentFromTemplate, but
                // reads from the sheet template store.
                newDocId = m_managedObjectManager
                        .generateDocumentIdWithDriveId(
                                m_managedObjectContextManager.getDriveId(),
                                childContext);

                // ドキュメントをロック
                if (lockDocument(newDocId) == false) {
                    callFailure(failureBlock, new SdError(SdErrCode.DocumentIsLockedError));
                    return;
                }
                // ドキュメントファイルが存在すること
                DmLibrarySheetTemplateContentsManager scm = DmLibrarySheetTemplateContentsManager
                        .getInstance();
                if (!scm.existsContentsData(docId,
                        "sheettemplate")) {
                    unlockDocument(newDocId);
                    callFailure(failureBlock, new SdError(SdErrCode.DocumentNotFoundError));
                    return;
                }
                // ドキュメントのパスを取得
                String documentPath = scm.getContentsFilePath(docId,
                        "sheettemplate");
                // ドキュメントを開く
                IDmDocumentEditor editor = new NtDocumentEditor();
                //set mode non quick edit
                editor.openStateFile(
                        newDocId,
                        m_managedObjectContextManager.getDriveId(),
                        new File(documentPath),
                        false);

                // メタデータ設定
                doInitMetaData(editor);
                // タグ設定
                if (tags != null) {
                    editor.setMetaData("tags",
                            tags);
                }

                Map<String, Object> dic = new HashMap<String, Object>();
                dic.put("editor", editor);

                // 正常終了
                callSuccess(successBlock, dic);

            } catch (Exception exception) {
                unlockDocument(newDocId);
                callFailure(failureBlock, new SdError(SdErrCode.DocumentNotOpenError));
            }

        } finally {

            // 作業用コンテキストの削除。
            if (childContext != null) {
                childContext.close();
            }
        }

    }

    // local contents から仮ミラーにコピーする
    /**
     * ローカルデータセットからコンテンツをコピーします。
     */
    @SuppressWarnings("unchecked")
    public void copyDocumentFromLocalDrive(final String docId,
            final List<String> tags,
            final SdSuccessBlock successBlock,
            final SdFailureBlock failureBlock) {
        copyDocumentFromLocalDrive(docId,
                tags,
                false,
                successBlock,
                failureBlock);
    }
    
    /**
     * ローカルデータセットからコンテンツをコピーします。
     */
    @SuppressWarnings("unchecked")
    public void copyDocumentFromLocalDrive(final String docId,
            final List<String> tags,
            boolean applyTitleRule,
            final SdSuccessBlock successBlock,
            final SdFailureBlock failureBlock) {

        // The sync flag is reset before any argument checks, so it happens even when the call
        // fails immediately.
        resetNeedSyncFlag();

        if (docId == null) {
            // ドキュメント名がNull.
            callFailure(failureBlock, new SdError( SdErrCode.ArgumentIsNilError ));
            return;
        }

        // A locked drive rejects the copy before any context or lock is acquired.
        if( m_locked )
        {
            callFailure(failureBlock, new SdError( SdErrCode.DriveIsLockedError ));
            return;
        }

        final DmDocumentManager localDocMgr = DmDocumentManager.getInstance();
        final DmDocumentContentsManager localConMgr = DmDocumentContentsManager.getInstance();
        final DmDocumentMetaDataManager localMetaMgr = DmDocumentMetaDataManager.getInstance();
        final SdDriveContentsMOManager moMgr = m_managedObjectManager;		// local storage 用

        // 作業用コンテキストの生成。
        final SdManagedObjectContext childContext = m_managedObjectContextManager.createChildContext();
        try
        {
            // A null child context is checked here, inside the try, so the finally clause still
            // runs safely because it skips a null context.
            if(childContext == null){
                callFailure(failureBlock, new SdError(SdErrCode.DriveIsDiscardError));
                return;
            }

            // The id comes from the working child context. It is only locked further down, after
            // the local document lock has been taken.
            final String newDocId = generateDocumentId(childContext);
            if(newDocId == null ){
                throw new Exception( "Can not generate document ID." );
            }

            // contents path
            String contentsPath = localConMgr.getContentsFilePath(docId,"contents.bin");
            final File contentsFile = new File(contentsPath);
            if(!contentsFile.exists())
            {
                // file not found.
                callFailure(failureBlock, new SdError(SdErrCode.DocumentNotFoundError));
                return;
            }

            final Date nowDate = new Date();
            final SdValue<SdError> err = new SdValue<SdError>();

            // The local source is locked before the drive copy is locked. The finally blocks
            // release them in reverse order: the drive copy first, then the local source.
            boolean isLock = localDocMgr.lockDocument(docId);
            if(!isLock)
            {
                // LocalDocument is locked
                callFailure(failureBlock,  new SdError(SdErrCode.LocalDocumentIsLockedError));
                return;
            }

            try
            {
                isLock = lockDocument(newDocId);
                if(!isLock)
                {
                    // DriveDocument is locked
                    callFailure(failureBlock,  new SdError(SdErrCode.DocumentIsLockedError));
                    return;
                }

                try
                {
                    // document meta data を取得
                    final DmDocumentMetaData meta = (DmDocumentMetaData) localMetaMgr.getMetaData(docId);
                    if (meta == null)
                    {
                        callFailure(failureBlock, new SdError(SdErrCode.LocalDocumentMetaNotFoundError));
                        return;
                    }
                    final SdValue<Integer> contentsAttribute = new SdValue<Integer>();
                    String tmpTitle = null;
                    // This editor only reads the source to get the attribute, the template flag
                    // and the title. It is always discarded, so the local document is never
                    // modified.
                    IDmDocumentEditor editor = null;
                    try
                    {
                        editor = localDocMgr.newDocumentEditorForQuickEdit();
                        editor.openStateFile(docId, contentsFile);
                        
                        Float metaVer = CmUtils.toFloat(editor.metaDataForKey("metaVersion"));
                        // metaVersion is compared as metaVer - 1 >= 1, so any value of 2.0 or more
                        // is rejected; for example 1.5 passes and 2.0 fails. A null or unparsable
                        // value skips the check and the copy goes on.
                        if( metaVer != null && (metaVer - 1 >= 1) )
                        {
                            callFailure(failureBlock, new SdError(SdErrCode.CopyDocumentMetaVersionError));
                            return;
                        }

                        contentsAttribute.setValue(SdUtils.contentsAttributeFromEditor(editor,null));

                        // The template-based title rule applies only when the caller asks for it
                        // and the source is a template. Otherwise the local metadata title is
                        // used.
                        if( applyTitleRule )
                        {
                            boolean templateFlg = CmUtils.toBool(editor.metaDataForKey(
                                    "template"));
                            if( templateFlg )
                            {
                                tmpTitle = NtNoteTemplateSettings.formatTitle(editor.getModelManager(), nowDate);
                            }
                        }
                        
                    }
                    finally
                    {
                        if(editor != null)
                        {
                            editor.closeInMode(DmDocumentManagerCloseMode.Discard);
                        }
                    }

                    // local contents data を 仮ミラーストレージにコピー
                    saveDocumentBinaryFileToStorage(contentsFile, newDocId); // 同期的

                    // 仮ミラーストレージに SdMODocumentと実ファイルを作成
                    final String newTitle = tmpTitle;
                    // This block's result is reported through err rather than by throwing. An
                    // SQLException inside the transaction becomes DataSaveFailedError, while any
                    // other exception escapes to the outer catch and is reported as UnkownError.
                    childContext.performBlock(new SdBlock<Void>() {
                        @Override
                        public Void call() throws Exception {
                            try {
                                childContext.callInTransaction(new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        // The do/while(false) runs exactly once; it only groups
                                        // the steps inside the transaction.
                                        do {
                                            // doc id のチェック
                                            SdMODocument moDocument = moMgr.getDocumentById(newDocId, childContext);
                                            // A freshly generated id must not already have a
                                            // document. If one is found, the exception aborts the
                                            // transaction and the caller sees UnkownError.
                                            if(moDocument != null ){
                                                throw new Exception("New document already exist");
                                            }

                                            // SdMODocument を Local data set 上に作成
                                            moDocument = new SdMODocument();
                                            moDocument.setId(newDocId);
                                            moDocument.setTitle((newTitle != null)?newTitle:meta.getTitle());

                                            moDocument.setTitleUpdate(nowDate);
                                            moDocument.setTitleUpdateFlag(true);
                                            moDocument.setTagsUpdate(nowDate);
                                            moDocument.setTagsUpdateFlag(true);

                                            moDocument.setContentsMimeType(meta.getMimeType());
                                            moDocument.setContentsCreate(nowDate);
                                            moDocument.setContentsUpdate(nowDate);
                                            // The flag is set to true because the staged copy
                                            // differs from the local contents until it is synced.
                                            moDocument.setContentsUpdateFlag(true); // 仮ミラーと local contents が不整合のはず
                                            moDocument.setDeleteFlag(false);
                                            moDocument.setContentsAttribute(contentsAttribute.getValue());

                                            moMgr.createDocument(moDocument,childContext);

                                            // tags を SdMODocumentTag を上に作成
                                            for (final String tagName : (List<String>) tags) {
                                                SdMOTag tag = moMgr.getTagByName(tagName, childContext);
                                                // Only tags that already exist and are not marked
                                                // deleted are linked. Unknown or deleted tag names
                                                // are skipped silently, and no new tag is created.
                                                if (tag != null && tag.getDeleteFlag() == false)
                                                {
                                                    moMgr.createDocumentTag(new SdMODocumentTag(moDocument, tagName),
                                                            childContext);
                                                }
                                            }

                                            // Drive 上のコンテンツファイルのメタデータを更新
                                            if(moDocument.getContentsMimeType() != null) {
                                                // This opens the binary that
                                                // saveDocumentBinaryFileToStorage already wrote to
                                                // the staging path. The file's own metadata is then
                                                // aligned with the new title and with nowDate, which
                                                // was also used for the SdMODocument timestamps.
                                                File file = new File(contentsPathWithDocId(newDocId));
                                                IDmDocumentEditor editor = null;
                                                try {
                                                    editor = new NtDocumentEditorForQuickEdit();
                                                    editor.openStateFile(newDocId, file );

                                                    if ("application/vnd.zenvitec.model.atdoc".equals(moDocument
                                                            .getContentsMimeType())) {
                                                        editor.setMetaData("template",
                                                                false);
                                                    }

                                                    double numNowDate = DmUtils.dateAsNumber(nowDate);
                                                    editor.setMetaData("title",
                                                            moDocument.getTitle());
                                                    editor.setMetaData("create",
                                                            numNowDate);
                                                    editor.setMetaData("update",
                                                            numNowDate);

                                                } finally {
                                                    if (editor != null) {
                                                        // The editor is saved even when a metadata write
                                                        // throws, so a partial update may still be persisted
                                                        // before the exception leaves the transaction.
                                                        editor.closeInMode(DmDocumentManagerCloseMode.Save);
                                                    } // editor
                                                }
                                            }
                                        } while(false);
                                        return null;
                                    }
                                });          
                            } catch (SQLException e) {
                                CmLog.error(
                                        "[SdDriveDocumentManager] :: ERROR copyDocumentFromLocalDrive:%s",
                                        e.getMessage());
                                err.setValue(new SdError(SdErrCode.DataSaveFailedError));
                            }
                            return null;
                        }});
                }
                finally
                {
                    unlockDocument(newDocId);
                }
            }
            finally
            {
                localDocMgr.unlockDocument(docId);
            }

            // コピーしたdocId を返す
            if(err.getValue() == null) {
                java.util.Map<String, Object> map = new HashMap<String, Object>();
                map.put("documentId", newDocId);
                callSuccess(successBlock, map);
            }else {
                callFailure(failureBlock, err.getValue());
            }

        }
        catch( Exception exception )
        {
            // Unkown error が発生
            CmLog.error("[SdDriveDocumentManager] :: ERROR copyDocumentFromLocalDrive: %s",
                    exception.getMessage());
            callFailure(failureBlock, new SdError( SdErrCode.UnkownError ));
        }
        finally
        {

            // 作業用コンテキストの削除。
            if (childContext != null) {
                childContext.close();
            }
        }

    }

    public void newDocumentFromLocalDrive(final String docId,
            ArrayList<Object> tags,
            final IAction1<Map<String,Object>> success,
            final IAction1<SdError> failure){

        // The raw List cast passes the Object list through unchanged. Each element is then cast to
        // String when the tags are linked, so a non-String element throws at that point.
        copyDocumentFromLocalDrive(docId, (List) tags, true, // apply rule
                new SdSuccessBlock() {
                    @Override
                    public Void call() throws Exception {
                        // On success, the copied document is reopened in full edit mode from the
                        // staging path, and the editor is handed to the caller.
                        String newDocId = (String) getArgument().get("documentId");

                        String filePath = contentsPathWithDocId(newDocId);
                        File file = new File(filePath);
                        IDmDocumentEditor editor = new NtDocumentEditor();
                        editor.openStateFile(
                                newDocId,
                                m_managedObjectContextManager.getDriveId(),
                                file,
                                false); // set mode non quick edit

                        Map<String,Object> dic = new  HashMap<String,Object>();
                        dic.put("editor", editor);
                        
                        // 正常終了
                        success.perform(dic);

                        return null;
                    }
            

                }, new SdFailureBlock() {
                    @Override
                    public Void call() throws Exception {
                        SdError error = (SdError) getArgument();
                        failure.perform(error);
                        return null;
                    }
                });

    }
    // local document file を仮ミラーにコピーする
    public void saveDocumentBinaryFileToStorage(File file, String docId) throws IOException
    {
        if (file.exists())
        {
            File dst = new File(contentsPathWithDocId(docId));
            if (!dst.getParentFile().exists())
            {
                // mkdir creates only the last directory level, and its result is not checked; a
                // missing grandparent makes the temp copy's rename fail.
                dst.getParentFile().mkdir();
            }

            // 一時ファイルにコピーしてからリネームする
            File dst_tmp = File.createTempFile("mmj.sd.savedoc.", ".tmp", SdUtils.getTempDir());

            FileInputStream fis = new FileInputStream(file);
            FileOutputStream fos = new FileOutputStream(dst_tmp);

            byte[] buf = new byte[8192];
            while(true){
                int n = fis.read(buf);
                if(-1 == n){
                    break;
                }
                fos.write(buf,0,n);
            }
            // The streams are closed only on the normal path, so a read or write IOException
            // leaves both open and the temp file in place.
            fis.close();
            fos.close();

            // ファイル名の変更を行う
            if (dst.exists()) {
                // 存在時に削除
                if (!dst.delete()) {
                    // 削除エラー
                    CmLog.warn("failed remove org data from path=%s", dst.getPath());
                    // If the old file cannot be deleted, the method returns without throwing, so
                    // the caller sees success while the temp copy stays behind and the old
                    // contents remain.
                    return;
                }
            }
            // リネーム
            if (!dst_tmp.renameTo(dst))
            {
                // リネームに失敗。
                CmLog.warn("failed rename new data from path=%s", dst_tmp.getPath());
            }

        }
    }
}
