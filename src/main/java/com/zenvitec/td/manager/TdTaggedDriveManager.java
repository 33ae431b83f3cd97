/*
 * Runs document and folder copy and move operations, and updates to the Tagged Drive master table,
 * through one shared DAO and lock manager. Most public write methods first check the write lock,
 * then open the DAO, begin a transaction and delegate to a private tran* method or to folder,
 * document and tag transaction helpers that receive that same open DAO. Those methods commit on
 * NoError, roll back otherwise, and close the DAO in finally. The check* methods run the same
 * tran* logic but never commit and roll back in finally, so they only report whether the operation
 * would succeed. Any exception whose message begins with "TdTaggedDriveDAO::" is reported as
 * SQLError, and any other exception as UnexpectedError.
 */
package com.zenvitec.td.manager;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.td.TdErrorCode;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Only one instance is created, eagerly, when the class is initialised, so every caller of
 * getInstance shares its DAO and its lock manager.
 */
public class TdTaggedDriveManager {

    /** シングルトン TdTaggedDriveManager */
    private static TdTaggedDriveManager    _instance = new TdTaggedDriveManager();

    /**
     * No tran* method opens this DAO itself. Each one receives it already open, with a transaction
     * begun by the public caller, so all the work of one call runs on a single connection.
     */
    private TdTaggedDriveDAO m_taggedDriveDAO;
    
    /** Tagged Driveのロック管理 */
    protected TdTaggedDriveLockManager m_lockManager;

    
    /**
     * コンストラクタ
     */
    protected TdTaggedDriveManager() {
        super();
        // Every public method assigns this DAO and calls openDB on it, so it has to be set here
        // before any operation runs.
        m_taggedDriveDAO = TdTaggedDriveDAO.getInstance();
        // This lock manager is passed to every transaction helper the class creates, so the
        // helpers share the lock object that the guards in this class consult.
        m_lockManager = new TdTaggedDriveLockManager();
    }

    /**
     * シングルトンインスタンスの取得
     * @return TdTaggedDriveManager
     */
    public static TdTaggedDriveManager getInstance() {
        // Returns the object built during class initialisation; nothing in this class assigns
        // _instance again.
        return _instance;
    }

    /**
     * Tagged Driveのロック管理用オブジェクトを取得します。
     * @return TdTaggedDriveLockManager Tagged Driveのロック管理
     */
    public TdTaggedDriveLockManager getTaggedDriveLockManager() {
        // Callers get the same object whose isLockedTaggedDriveForWrite state makes the write
        // methods return WriteLockForSync.
        return m_lockManager;
    }
    
    
    /**
     * コンストラクタ(DAOとロック管理は初期化しない)
     * @param dbFile DBの格納場所
     */
    protected TdTaggedDriveManager(String dbFile){
        // Both fields stay null on an instance built this way, so the null guards around
        // m_lockManager skip every write-lock check.
        super();
    }

    /**
     * Tagged DriveマスタのVALUEカラムに、任意の値を
     * セットする(差し替え)
     * @param code セットする値に対するCODEカラムの値
     * @param value 更新後の値
     * @return TdErrorCode.NoError : 正常終了
     * TdErrorCode.SQLError：DB関連のエラーが発生した
     * TdErrorCode.UnexpectedError:上記で補足できなかった
     * TdErrorCode.WriteLockForSync   書き込みロック発生
     */
    public TdErrorCode setTaggedDriveMaster(int code, String value){
        // check lock error
        if (m_lockManager != null && m_lockManager.isLockedTaggedDriveForWrite()) {
            // ロックエラー発生
            return TdErrorCode.WriteLockForSync;
        }
        
        // The DAO is declared outside the try so that finally can still reach it. It stays null if
        // the failure happens before it is assigned.
        TdTaggedDriveDAO dao = null; 
        try {

            // The row is passed as column name to string value pairs. CODE is the int written in
            // decimal, so code 7 is stored as "7".
            @SuppressWarnings("unchecked")
                HashMap<String,String> data = new HashMap();
            data.put("CODE", Integer.toString(code));
            // A null value leaves the VALUE key out of the map entirely instead of storing a null
            // entry.
            if(value != null){
                data.put("VALUE", value);
            }
            // LASTUPDATE is the current date as a number, formatted with the pattern "#.###": at
            // most three fraction digits and no trailing zeros. A whole number therefore prints
            // with no decimal point.
            DecimalFormat df = DmUtils.getDecimalFormatForSync("#.###");
            String lastUpdate = df.format(DmUtils.nowDateAsNumber());
            data.put("LASTUPDATE", lastUpdate);

            // No beginTransaction is called here. The single update is followed directly by
            // commit.
            dao = m_taggedDriveDAO;
            dao.openDB();
            dao.updateTaggedDriveMaster(data);
            dao.commit();
            dao.closeDB();
            return TdErrorCode.NoError;
        } catch (Exception ex) {
            // DAO failures are recognised by the message prefix, not by the exception type. A
            // message "TdTaggedDriveDAO::update" gives SQLError, while an exception with a null
            // message gives UnexpectedError.
            if (ex.getMessage() != null && ex.getMessage().startsWith("TdTaggedDriveDAO::")) {
                CmLog.error("[TdTaggedDriveManager] :: ERROR checkCopyDocument: SQL error.");
                return  TdErrorCode.SQLError;
            }
            CmLog.error("[TdTaggedDriveManager] :: ERROR checkCopyDocument:" + ex.getMessage());
            return  TdErrorCode.UnexpectedError;
        } finally {
            // closeDBQuietly runs on every path once the DAO has been assigned, including the
            // success path, which has already called closeDB.
            if (dao != null) {
                dao.closeDBQuietly();
            }
        }
    }

    
    /**
     * ドキュメントのコピーが実行可能かどうかを調べる.
     * @param documentId コピーするドキュメントID
     * @param fromAbsPath コピー元パス
     * @param toAbsPath コピー先パス
     * @return true: コピー可能, false: コピー不可
     */
    public boolean checkCopyDocument(String documentId, String fromAbsPath, String toAbsPath) {
        
        TdTaggedDriveDAO dao = null; 
        try {
            dao = m_taggedDriveDAO;
            dao.openDB();
            // A real transaction is begun so that tranCopyDocument can apply its tag changes and
            // read them back. This method never commits it.
            dao.beginTransaction();

            // Every code other than NoError becomes false, including WriteLockForSync from the
            // lock guard inside tranCopyDocument, so the caller cannot tell which check failed.
            TdErrorCode result = tranCopyDocument(documentId, fromAbsPath, toAbsPath, dao);
            if (result != TdErrorCode.NoError) {
                return false;
            }
            
            return true;
            
        } catch (Exception ex) {
            if (ex.getMessage() != null && ex.getMessage().startsWith("TdTaggedDriveDAO::")) {
                CmLog.error("[TdTaggedDriveManager] :: ERROR checkCopyDocument: SQL error.");
                return false;
            }
            CmLog.error("[TdTaggedDriveManager] :: ERROR checkCopyDocument:" + ex.getMessage());
            return false;
        } finally {
            if (dao != null) {
                // The rollback runs on success as well and discards the tags appended during the
                // trial. That is what keeps this a check rather than a copy.
                TdUtils.rollbackQuietly(dao);
                dao.closeDBQuietly();
            }
        }
    }
    
    /**
     * ドキュメントのコピーが実行できるかどうかを調べる.<br>
     * ビジネスロジックのエラーチェック.
     * @param documentId: ドキュメントID
     * @param fromAbsPath: コピー元のDocument情報
     * @param toAbsPath: コピー先のファルダ
     * @return TdErrorCode.NoError : 正常終了
     *       TdErrorCode.SQLError：DB関連のエラーが発生した
     *       TdErrorCode.UnexpectedError:上記で補足できなかった場合
     *       TdErrorCode.DocumentNotExist:コピーするDocument情報なし
     *       TdErrorCode.InvalidCopyDocumentToFolder:フォルダにコピーできない
     *       TdErrorCode.WriteLockForSync     Tagged Drive同期による書き込みロック発生
     */
    private TdErrorCode tranCopyDocument(String documentId, String fromAbsPath, String toAbsPath, TdTaggedDriveDAO dao) {
        
        // check lock error
        if (m_lockManager != null && m_lockManager.isLockedTaggedDriveForWrite()) {
            // ロックエラー発生
            return TdErrorCode.WriteLockForSync;
        }
        
        // to日付から操作に必要なタグを取得する
        ArrayList<Object> appendTagList = TdUtils.getTagNameList(toAbsPath);
        
        // ドキュメントに対してタグを追加(インクリメント)
        TdErrorCode result = TdErrorCode.NoError;
        // TdUtils.getTagNameList is called before this try, so an exception it throws is not
        // mapped here. It reaches the caller's catch instead.
        try {
            // The copy is made by appending the tag list derived from toAbsPath to the same
            // documentId.
            TdDocumentManagerTransaction docMgr = new TdDocumentManagerTransaction(m_lockManager);
            result = docMgr.appendTagToDocument(documentId, appendTagList, dao);
            // When the append fails, its code is logged and returned unchanged, and both folder
            // checks are skipped.
            if (result != TdErrorCode.NoError) {
                CmLog.error("append tag to document error.");
            } else {
                // コピーの継続チェック
                TdFolderManagerTransaction fdMgr = new TdFolderManagerTransaction(m_lockManager);
                // コピー先にちゃんとコピーされたかチェックする
                boolean inDestination = fdMgr.existsDocumentInFolder(documentId, toAbsPath, dao);

                // After the append, the document has to be found under toAbsPath and still be
                // found under fromAbsPath. Failing either check returns
                // InvalidCopyDocumentToFolder, and the caller rolls the append back.
                if (!inDestination) {
                    // コピーできなかった場合
                    return TdErrorCode.InvalidCopyDocumentToFolder;
                } else {
                    // コピー元から消されていないのが正しい
                    boolean inSource = fdMgr.existsDocumentInFolder(documentId, fromAbsPath, dao);
                    if (!inSource) {
                        // コピー元から消えているのでエラー
                        return TdErrorCode.InvalidCopyDocumentToFolder;
                    }
                }
            }
        } catch (Exception ex) {
            // The prefix test matches the one in the public callers, so a DAO error raised inside
            // the helpers becomes SQLError here, before the caller sees it.
            if (ex.getMessage() != null && ex.getMessage().startsWith("TdTaggedDriveDAO::")) {
                CmLog.error("[TdTaggedDriveManager] :: ERROR tranCopyDocument: SQL error.");
                return TdErrorCode.SQLError;
            }
            CmLog.error("[TdTaggedDriveManager] :: ERROR tranCopyDocument:" + ex.getMessage());
            return TdErrorCode.UnexpectedError;
        }
        // Reached with NoError when both folder checks pass, or with the code from a failed
        // append.
        return result;
    }
    
    /**
     * ドキュメントのコピーを実行します。
     * @param documentId コピーするドキュメントID
     * @param fromAbsPath コピー元フォルダパス
     * @param toAbsPath コピー先フォルダパス
     * @return TdErrorCode.NoError : 正常終了
     *         TdErrorCode.SQLError：DB関連のエラーが発生した
     *         TdErrorCode.UnexpectedError:上記で補足できなかった場合
     * TdErrorCode.WriteLockForSync   Tagged Drive同期による書き込みロック発生
     */
    public TdErrorCode copyDocument(String documentId, String fromAbsPath, String toAbsPath) {
        
        // check lock error
        if (m_lockManager != null && m_lockManager.isLockedTaggedDriveForWrite()) {
            // ロックエラー発生
            return TdErrorCode.WriteLockForSync;
        }
        
        // The write lock is checked both here and inside tranCopyDocument. Either guard returns
        // WriteLockForSync.
        TdErrorCode result = TdErrorCode.NoError;
        TdTaggedDriveDAO dao = null; 
        try {
            dao = m_taggedDriveDAO;
            dao.openDB();
            dao.beginTransaction();
            
            // tranCopyDocument appends the tags and checks that the document is now in both
            // folders, all inside the transaction begun just above.
            result = tranCopyDocument(documentId, fromAbsPath, toAbsPath, dao);
            if (result != TdErrorCode.NoError) {
                // This is the plain rollback. If it throws, control moves to the catch, which
                // calls rollbackQuietly again and maps the exception.
                dao.rollback();
                return result;
            }
            
            // The commit is reached only after tranCopyDocument has confirmed the document under
            // both paths.
            dao.commit();
            
            return TdErrorCode.NoError;

        } catch (Exception ex) {
            // The transaction is rolled back before the exception is classified, so no error code
            // is returned while the transaction is still open.
            TdUtils.rollbackQuietly(dao);
            if (ex.getMessage() != null && ex.getMessage().startsWith("TdTaggedDriveDAO::")) {
                CmLog.error("[TdTaggedDriveManager] :: ERROR copyDocument: SQL error.");
                return TdErrorCode.SQLError;
            }
            CmLog.error("[TdTaggedDriveManager] :: ERROR copyDocument:" + ex.getMessage());
            return TdErrorCode.UnexpectedError;
        } finally {
            if (dao != null) {
                dao.closeDBQuietly();
            }
        }
    }
    
    /**
     * ドキュメントの移動が実行可能かどうかを調べる.
     * @param documentId 移動するドキュメントID
     * @param fromAbsPath 移動元フォルダパス
     * @param toAbsPath 移動先フォルダパス
     * @return true: 移動可能, false: 移動不可
     */
    public boolean checkMoveDocument(String documentId, String fromAbsPath, String toAbsPath) {
        
        TdTaggedDriveDAO dao = null;
        try {
            dao = m_taggedDriveDAO;
            dao.openDB();
            // As in checkCopyDocument, the move is really carried out inside a transaction that is
            // rolled back in finally and never committed.
            dao.beginTransaction();

            // A DocumentNotExist, InvalidMoveDocumentToFolder or WriteLockForSync code all become
            // the same false.
            TdErrorCode result = tranMoveDocument(documentId, fromAbsPath, toAbsPath, dao);
            if (result != TdErrorCode.NoError) {
                return false;
            }
            
            return true;

        } catch (Exception ex) {
            if (ex.getMessage() != null && ex.getMessage().startsWith("TdTaggedDriveDAO::")) {
                CmLog.error("[TdTaggedDriveManager] :: ERROR checkMoveDocument: SQL error.");
                return false;
            }
            CmLog.error("[TdTaggedDriveManager] :: ERROR checkMoveDocument:" + ex.getMessage());
            return false;
        } finally {
            if (dao != null) {
                // The rollback runs on every path, including success, and undoes the tag
                // replacement made by the trial move.
                TdUtils.rollbackQuietly(dao);
                dao.closeDBQuietly();
            }
        }
    }
    
    /**
     * ドキュメントの移動が実行できるかどうかを調べる.<br>
     * ビジネスロジックのエラーチェック.
     * @param documentId ドキュメントID
     * @param fromAbsPath ドキュメントの移動元
     * @param toAbsPath ドキュメントの移動先
     * @return TdErrorCode.NoError : 正常終了
     *       TdErrorCode.SQLError：DB関連のエラーが発生した
     *       TdErrorCode.UnexpectedError:上記で補足できなかった場合
     *       TdErrorCode.DocumentNotExist:移動するドキュメントなし
     *       TdErrorCode.InvalidMoveDocumentToFolder:フォルダに移動できない
     * TdErrorCode.WriteLockForSync:Tagged Drive同期による書き込みロック発生
     */
    private TdErrorCode tranMoveDocument(String documentId, String fromAbsPath, String toAbsPath, TdTaggedDriveDAO dao) {
         
        // check lock error
        if (m_lockManager != null && m_lockManager.isLockedTaggedDriveForWrite()) {
            // ロックエラー発生
            return TdErrorCode.WriteLockForSync;
        }
        
        // Every business failure below is returned as a code rather than thrown, and the caller
        // decides whether to roll back.
        TdErrorCode result = TdErrorCode.NoError;
        try {

            TdDocumentManagerTransaction   docMgr = new TdDocumentManagerTransaction(m_lockManager);
            TdFolderManagerTransaction     fdMgr  = new TdFolderManagerTransaction(m_lockManager);
            // ドキュメントが存在するかのチェック
            boolean preChk = fdMgr.existsDocumentInFolder(documentId, fromAbsPath, dao);
            if (!preChk) {
                // 存在しないのでそのまま戻ります.
                return TdErrorCode.DocumentNotExist;
            }
            
            // 移動元の日付
            ArrayList<Object> fromTagList = TdUtils.getTagNameList(fromAbsPath);
            
            // ドキュメントの日付
            ArrayList<Object> setTagList = docMgr.getTagIdsForDocument(documentId, dao);
            
            // 移動先の日付
            ArrayList<Object> toTagList = TdUtils.getTagNameList(toAbsPath);
      
            // 移動先の配下フォルダを取得する
            ArrayList<TdFolderInfoBean> toSubFolder = fdMgr.getSubFolder(toAbsPath, dao);
            // The tagId of each folder below toAbsPath is collected so that those tags can be
            // excluded from the document's new tag list.
            ArrayList<Object> toSubFolderTagNameMap = new ArrayList<Object>();
            for (TdFolderInfoBean bean : toSubFolder) {
                toSubFolderTagNameMap.add(bean.tagId);
            }
            
            // ドキュメントの日付を移動先の日付にリプレースするための新規日付リストを作成する
            // 新規日付リストに、ドキュメントの日付と移動先の日付をセットする
            ArrayList<Object> newSetTagList = new ArrayList<Object>(toTagList);
            // The new list starts with the destination tags, then keeps each current tag that is
            // not a source tag, a destination tag or a destination subfolder tag. For example,
            // from [A,B], current [A,B,C,D], to [E] and subfolders [D] give [E,C].
            for (Object setTag : setTagList) {
                // 移動元のタグ以外で且つ移動先のタグに存在しない且つ移動先の配下フォルダに存在しないタグは
                // そのまま残すタグである
                if (!fromTagList.contains(setTag) && !toSubFolderTagNameMap.contains(setTag) && !toTagList.contains(setTag)) {
                    // The check against toTagList keeps destination tags from being added twice,
                    // since the list already starts with them.
                    newSetTagList.add(setTag);
                }
            }

            // 移動
            result = docMgr.setTagToDocument(documentId, newSetTagList, dao);
            // The folder checks run only when setting the tags succeeded. A failed set returns its
            // own code unchanged.
            if (result == TdErrorCode.NoError) {
                // 移動できたかのチェック
                boolean inDestination = fdMgr.existsDocumentInFolder(documentId, toAbsPath, dao);
                // A move counts as done only if the document is now under toAbsPath and is no
                // longer under fromAbsPath. Failing either gives InvalidMoveDocumentToFolder,
                // which the caller rolls back.
                if (!inDestination) {
                    result = TdErrorCode.InvalidMoveDocumentToFolder;
                } else {
                    // 移動元から消されているかのチェック
                    boolean inSource = fdMgr.existsDocumentInFolder(documentId, fromAbsPath, dao);
                    if (inSource) {
                        result = TdErrorCode.InvalidMoveDocumentToFolder;
                    }
                }
            }
        } catch (Exception ex) {
            // The exception is mapped here, so the public caller receives an error code instead of
            // an exception and goes through its rollback branch.
            if (ex.getMessage() != null && ex.getMessage().startsWith("TdTaggedDriveDAO::")) {
                CmLog.error("[TdTaggedDriveManager] :: ERROR tranMoveDocument: SQL error.");
                return TdErrorCode.SQLError;
            }
            CmLog.error("[TdTaggedDriveManager] :: ERROR tranMoveDocument:" + ex.getMessage());
            return  TdErrorCode.UnexpectedError;
        }
        return result;
    }
    
    
    /**
     * ドキュメントの移動を実行します。
     * @param documentId 移動するドキュメントID
     * @param fromAbsPath 移動元フォルダパス
     * @param toAbsPath 移動先フォルダパス
     * @return TdErrorCode.NoError 正常終了
     *   ビジネスロジックのエラー :
     *         TdErrorCode.DocumentNotExist:移動するドキュメントなし
     *         TdErrorCode.InvalidMoveDocumentToFolder:フォルダに移動できない
     *  DB関連のエラー :
     *         TdErrorCode.SQLError：DB関連のエラーが発生した
     * TdErrorCode.WriteLockForSync   Tagged Drive同期による書き込みロック発生
     *  上記以外 :
     *         TdErrorCode.UnexpectedError:上記で補足できなかった場合
     */
    public TdErrorCode moveDocument(String documentId, String fromAbsPath, String toAbsPath) {
        
        // check lock error
        if (m_lockManager != null && m_lockManager.isLockedTaggedDriveForWrite()) {
            // ロックエラー発生
            return TdErrorCode.WriteLockForSync;
        }
        
        TdErrorCode result = TdErrorCode.NoError;
        TdTaggedDriveDAO dao = null; 
        try {
            dao = m_taggedDriveDAO;
            dao.openDB();
            dao.beginTransaction();
            
            // Lock, existence, tag replacement and the location checks all happen in
            // tranMoveDocument, on the transaction begun here.
            result = tranMoveDocument(documentId, fromAbsPath, toAbsPath, dao);
            if (result != TdErrorCode.NoError) {
                // Every business code other than NoError, such as DocumentNotExist, is returned
                // after the transaction has been rolled back.
                TdUtils.rollbackQuietly(dao);
                return result;
            }

            // The commit comes only after the document has been seen under toAbsPath and no longer
            // under fromAbsPath.
            dao.commit();
            return TdErrorCode.NoError;

        } catch (Exception ex) {
            TdUtils.rollbackQuietly(dao);
            if (ex.getMessage() != null && ex.getMessage().startsWith("TdTaggedDriveDAO::")) {
                CmLog.error("[TdTaggedDriveManager] :: ERROR moveDocument: SQL error.");
                return TdErrorCode.SQLError;
            }
            CmLog.error("[TdTaggedDriveManager] :: ERROR moveDocument:" + ex.getMessage());
            return  TdErrorCode.UnexpectedError;
        } finally {
            if (dao != null) {
                dao.closeDBQuietly();
            }
        }
    }
    
    
    /**
     * フォルダ情報のコピーが可能かどうかを調べる.
     * @param fromAbsPath コピー元のフォルダパス
     * @param toParentPath コピー先の親フォルダパス
     * @param order ソート情報
     * @return    true: コピー可能
     *          false: コピー不可
     */
    public boolean checkCopyFolder(String fromAbsPath, String toParentPath, ArrayList<Object> order) {
        TdTaggedDriveDAO dao = null; 
        try {
            dao = m_taggedDriveDAO;
            dao.openDB();
            dao.beginTransaction();
            
            // tranCopyFolder inserts the copied tree inside this transaction, and the rollback in
            // finally discards it whatever the result.
            TdErrorCode result = tranCopyFolder(fromAbsPath, toParentPath, order, dao);

            if (result != TdErrorCode.NoError) {
                return false;
            }
            
            return true;
            
        } catch (Exception ex) {
            String message = ex.getMessage();
            if ((message != null) && message.startsWith("TdTaggedDriveDAO::")) {
                CmLog.error("[TdTaggedDriveManager] :: ERROR checkCopyFolder: SQL error.");
                return false;
            }
            CmLog.error("[TdTaggedDriveManager] :: ERROR checkCopyFolder:" + ex.getMessage());
            return false;
        } finally {
            if (dao != null) {
                // Rolling back on success too means that a passing check leaves no copied folders
                // behind.
                TdUtils.rollbackQuietly(dao);
                dao.closeDBQuietly();
            }
        }
    }
    
    /**
     * フォルダ情報のコピーを実行します。
     * @param fromAbsPath コピー元のフォルダパス
     * @param toParentPath コピー先の親フォルダパス
     * @param order ソート情報
     * @return 結果
     */
    public TdErrorCode copyFolder(String fromAbsPath, String toParentPath, ArrayList<Object> order) {
        // This initial value is never returned. The lock guard returns first, and tranCopyFolder
        // overwrites the value otherwise.
        TdErrorCode result = TdErrorCode.NoError;
        
        // check lock error
        if (m_lockManager != null && m_lockManager.isLockedTaggedDriveForWrite()) {
            // ロックエラー発生
            return TdErrorCode.WriteLockForSync;
        }
        
        TdTaggedDriveDAO dao = null; 
        try {
            dao = m_taggedDriveDAO;
            dao.openDB();
            dao.beginTransaction();
            
            // The write lock is checked here and again inside tranCopyFolder.
            result = tranCopyFolder(fromAbsPath, toParentPath, order, dao);
    
            if (result != TdErrorCode.NoError) {
                TdUtils.rollbackQuietly(dao);
                return result;
            }
            
            dao.commit();
            return TdErrorCode.NoError;
            
        } catch (Exception ex) {
            TdUtils.rollbackQuietly(dao);
            if (ex.getMessage() != null && ex.getMessage().startsWith("TdTaggedDriveDAO::")) {
                CmLog.error("[TdTaggedDriveManager] :: ERROR copyFolder: SQL error.");
                return TdErrorCode.SQLError;
            }
            CmLog.error("[TdTaggedDriveManager] :: ERROR copyFolder:" + ex.getMessage());
            return TdErrorCode.UnexpectedError;
        } finally{
            if (dao != null) {
                dao.closeDBQuietly();
            }
        }
    }
    
    /**
     * フォルダのコピーが実行できるかどうかを調べる.<br>
     * ビジネスロジックのエラーチェック.
     * @param fromAbsPath コピー元の絶対パス
     * @param toParentPath コピー先の親フォルダパス
     * @param order ソート情報
     * @return TdErrorCode.NoError : 正常終了
     *         TdErrorCode.SQLError：DB関連のエラーが発生した
     *         TdErrorCode.UnexpectedError:上記で補足できなかった場合
     *         TdErrorCode.WriteLockForSync:Tagged Drive同期による書き込みロック発生
     */
    private TdErrorCode tranCopyFolder(String fromAbsPath, String toParentPath, ArrayList<Object> order, TdTaggedDriveDAO dao) {
        TdErrorCode result = TdErrorCode.NoError;
        
        // check lock error
        if (m_lockManager != null && m_lockManager.isLockedTaggedDriveForWrite()) {
            // ロックエラー発生
            return TdErrorCode.WriteLockForSync;
        }
        
        try {
            // フォルダの操作を実行する
            TdFolderManagerTransaction fdMgr = new TdFolderManagerTransaction(m_lockManager);
            // All tree work is left to copyInsertFolderTree, with order passed through unchanged,
            // and its code is returned as is.
            result = fdMgr.copyInsertFolderTree(fromAbsPath, toParentPath, order, dao);
        } catch (Exception ex) {
            if (ex.getMessage() != null && ex.getMessage().startsWith("TdTaggedDriveDAO::")) {
                CmLog.error("[TdTaggedDriveManager] :: ERROR tranCopyFolder: SQL error.");
                return TdErrorCode.SQLError;
            }
            CmLog.error("[TdTaggedDriveManager] :: ERROR tranCopyFolder:" + ex.getMessage());
            return  TdErrorCode.UnexpectedError;
        }
        return result;
    }
    
    /**
     * フォルダ情報の移動が可能かどうかを調べる.
     * @param fromAbsPath 移動元のフォルダパス
     * @param toParentPath 移動先の親フォルダパス
     * @param order ソート情報
     * @return    true: 移動可能
     *          false: 移動不可
     */
    public boolean checkMoveFolder(String fromAbsPath, String toParentPath, ArrayList<Object> order) {
        // Only the copy step of a move is tried here. The recursive removal that moveFolder
        // performs afterwards is not exercised.
        return checkCopyFolder(fromAbsPath, toParentPath, order);
    }
    
    /**
     * フォルダ情報の移動を実行します。
     * @param fromAbsPath 移動元のフォルダパス
     * @param toParentPath 移動先の親フォルダパス
     * @param order ソート情報
     * @return 結果
     */
    public TdErrorCode moveFolder(String fromAbsPath, String toParentPath, ArrayList<Object> order) {
        TdErrorCode result = TdErrorCode.NoError;
        
        // check lock error
        if (m_lockManager != null && m_lockManager.isLockedTaggedDriveForWrite()) {
            // ロックエラー発生
            return TdErrorCode.WriteLockForSync;
        }
        
        TdTaggedDriveDAO dao = null; 
        try {
            dao = m_taggedDriveDAO;
            dao.openDB();
            dao.beginTransaction();
    
            // コピーを実行する
            result = tranCopyFolder(fromAbsPath, toParentPath, order, dao);
    
            // A folder move is a copy followed by a recursive removal of the source, both in one
            // transaction. A failure in either step rolls back both, so neither step is committed
            // alone.
            if (result != TdErrorCode.NoError) {
                TdUtils.rollbackQuietly(dao);
                return result;
            }
            
            // 削除を実行する
            TdFolderManagerTransaction fdMgr = new TdFolderManagerTransaction(m_lockManager);
            // The removal runs only after the copy has succeeded, so the source tree still exists
            // while copyInsertFolderTree reads it.
            result = fdMgr.removeFolderRecursive(fromAbsPath, dao);
            if (result != TdErrorCode.NoError) {
                TdUtils.rollbackQuietly(dao);
                return result;
            }
            
            // The commit makes the copy and the removal visible together.
            dao.commit();
            return TdErrorCode.NoError;
        } catch (Exception ex) {
            TdUtils.rollbackQuietly(dao);
            if (ex.getMessage() != null && ex.getMessage().startsWith("TdTaggedDriveDAO::")) {
                CmLog.error("[TdTaggedDriveManager] :: ERROR moveFolder: SQL error.");
                return TdErrorCode.SQLError;
            }
            CmLog.error("[TdTaggedDriveManager] :: ERROR moveFolder:" + ex.getMessage());
            return TdErrorCode.UnexpectedError;
        } finally {
            if (dao != null) {
                dao.closeDBQuietly();
            }
        }
    }
    
    /**
     * Tagged Drive同期用に各テーブルのメタ情報をリセットします。
     * メタ情報にはTagged Drive同期用のGUIDや最終更新日時が含まれ、
     * リセットした場合、Document/Tag/FolderInfoなど各テーブルの情報と
     * Tagged Driveとの同期が取れていない状態とみなされます。
     * @return 処理結果
     */
    public TdErrorCode disconnectAndResetAllSyncInfo() {
        TdErrorCode result = TdErrorCode.NoError;
        
        // check lock error
        if (m_lockManager != null && m_lockManager.isLockedTaggedDriveForWrite()) {
            // ロックエラー発生
            return TdErrorCode.WriteLockForSync;
        }
        
        TdTaggedDriveDAO dao = null; 
        try {
            // The three helpers share the lock manager and each gets the same open DAO below, so
            // all three resets land in one transaction.
            TdFolderManagerTransaction    folderManagerTransaction   = new TdFolderManagerTransaction(m_lockManager);
            TdDocumentManagerTransaction  docManagerTransaction      = new TdDocumentManagerTransaction(m_lockManager);
            TdTagInfoManagerTransaction   tagManagerTransaction      = new TdTagInfoManagerTransaction(m_lockManager);
            
            dao = m_taggedDriveDAO;
            dao.openDB();
            dao.beginTransaction();
            
            // The resets run in a fixed order: folder info, then document info, then tag info. The
            // first code other than NoError rolls back any earlier reset and is returned.
            result = folderManagerTransaction.resetSyncDataForFolderInfo(dao);
            if (result != TdErrorCode.NoError) {
                TdUtils.rollbackQuietly(dao);
                return result;
            }
            result = docManagerTransaction.resetSyncDataForDocumentInfo(dao);
            if (result != TdErrorCode.NoError) {
                TdUtils.rollbackQuietly(dao);
                return result;
            }
            result = tagManagerTransaction.resetSyncDataForTagInfo(dao);
            if (result != TdErrorCode.NoError) {
                TdUtils.rollbackQuietly(dao);
                return result;
            }
            
            // The commit runs only after all three resets have returned NoError.
            dao.commit();

            return TdErrorCode.NoError;
        } catch (Exception ex) {
            TdUtils.rollbackQuietly(dao);
            if (ex.getMessage() != null && ex.getMessage().startsWith("TdTaggedDriveDAO::")) {
                CmLog.error("[TdTaggedDriveManager] :: ERROR disconnectAndResetAllSyncInfo: SQL error.");
                return TdErrorCode.SQLError;
            }
            CmLog.error("[TdTaggedDriveManager] :: ERROR disconnectAndResetAllSyncInfo:" + ex.getMessage());
            return TdErrorCode.UnexpectedError;
        } finally {
            if (dao != null) {
                dao.closeDBQuietly();
            }
        }
    }
}
