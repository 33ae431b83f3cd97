package com.zenvitec.dm;

/**
 * Tagged Drive 同期処理関連のエラー
 *
 */
public interface DmSyncTaggedDriveErrorCode {
    /** 成功    */
    static final int Success                         = 0;
    /** 不明なエラー */
    static final int Unknown                        = 1001;
    /** ダウンロードエラー */
    static final int DownloadError                  = 1002;
    /** 解凍エラー */
    static final int UnzipError                     = 1003;
    /** Tagged Drive Context取得に失敗 */
    static final int ExportContextLoadError         = 1004;
    /** Export 元DBのModelVersion　が未来のもの */
    static final int ExportModelVersionIsNewer      = 1005;
    /** Export ModelVersion Migrationエラー */
    static final int ExportModelMigrationError      = 1006;
    /** インポートエラー */
    static final int ImportError                    = 1007;
    /** Client DB のコピーエラー */
    static final int CopyClientDBError              = 1008;
    /** フォルダ削除エラー */
    static final int SyncDeleteFolderError          = 1009;
    /** フォルダ更新エラー */
    static final int SyncUpdateFolderError          = 1010;
    /** タグ削除エラー */
    static final int SyncDeleteTagError             = 1011;
    /** タグ更新エラー */
    static final int SyncUpdateTagError             = 1012;
    /** CodeUploadエラー */
    static final int CodeUploadError                = 1013;
    /** 401エラー */
    static final int Unauthorized                   = 1014;

}
