/*
 * Defines the integer codes stored in result errorCode fields: 0 for success, negative values set
 * by the client itself for network failure, maintenance and cancelling, and values from 10000
 * upward for server-side failures. SdCloudService sets SERVER_EXCEPTION for any 5xx reply and then
 * replaces it with the errorCode the server sends, and executeWithAutoLoginFor retries only on
 * NOT_LOGIN_EXCEPTION.
 */
package com.zenvitec.sd.cs;

/**
 *  Cloud service error code.
 *  スマートデバイスのサービスエラーコード。
 *
 */
public class SdCloudServiceErrorCode {
    //
    // Private 
    //

    private SdCloudServiceErrorCode() {    // 外部からの生成は許可しない
        // The private constructor prevents instances; only the static constants are used.
        super();
    }

    //
    // Publics 
    //
    
    // ====== クラウド結果 ======

    /**  正常完了。 */
    public static final int NO_ERROR = 0;

    /** 　通信エラー　クライアントが定義 */
    public static final int NETWORK_ERROR = -100;
    
    /** 　メンテナンス　クライアントが定義 */
    public static final int SERVER_UNDER_MAINTENANCE = -101;

    /** リクエストキャンセル */
    public static final int REQUEST_CANCELED = -102;
    
    /** サーバー内部エラー */
    public static final int SERVER_EXCEPTION = 10000;
    
    /** ユーザーもしくはパスワードが不正。 */
    public static final int INVALID_USER_OR_PASSWORD_EXCEPTION = 11000;

    /** ログインをしていないのにコマンドを発行したことを表す。 */
    public static final int NOT_LOGIN_EXCEPTION = 11001;
    
    /** クライアント側と保存先のドキュメントのリビジョンが一致しない。 */
    public static final int DOCUMENT_REVISION_CONFLICT_EXCEPTION = 11002;

    /** ドキュメントIDが重複している。 */
    public static final int DUPLICATE_DOCUMENT_ID_EXCEPTION = 11003;

    /** ドキュメントが見つからない。 */
    public static final int DOCUMENT_NOT_FOUND_EXCEPTION = 11004;

    /** ファイルが見つからない。 */
    public static final int FILE_NOT_FOUND_EXCEPTION = 11005;

    /** 1ユーザのドライブの容量を超えた。 */
    public static final int OUT_OF_SPACE_EXCEPTION = 11006;
    
    /** 該当ドライブに対しアクセス権がない。 */
    public static final int ACCESS_DENIED_EXCEPTION = 11007;
    
    /** Cloud CabinetのAPIに対する認可エラー */
    public static final int OPERATION_DENIED_EXCEPTION = 11008;
    
    /** ライセンスのトラフィック上限を超えた。 */
    public static final int TRAFFIC_QUOTA_EXCEED_EXCEPTION = 11009;
    
    /** ライセンスの有効期限が切れている。 */
    public static final int LICENSE_EXPIRY_DATE_EXCEPTION = 11010;
    
    /** 既に該当ドライブは削除済。 */
    public static final int DRIVE_ALREADY_DELETED_EXCEPTION = 11011;
	
}
