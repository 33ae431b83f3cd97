/*
 * Holds the servlet paths, timeout, form field names and JSON response keys that the media
 * connectors share. The servlet paths are passed to MediaUtil.baseURLForEditIt to form request
 * URLs. The field names serve both as multipart part names and as query parameter names.
 */
package com.zenvitec.media.service;

final class MediaServiceConstants {
    
    // リクエスト用 URL 構成要素
    public static final String SERVLET_POST_TENTATIVE_REGIST_MEDIA = "gallery/TentativeRegistMedia";
    public static final String SERVLET_POST_UPLOAD_MEDIA           = "gallery/UploadMedia";
    public static final String SERVLET_POST_DELETE_MEDIA           = "gallery/DeleteMediaFile";
    public static final String SERVLET_GET_MEDIA_LIST              = "gallery/GetMediaList";
    public static final String SERVLET_GET_MEDIA_STATUS            = "gallery/GetMediaStatus";
    /**
     * Unlike the other paths, this one ends with a slash.
     */
    public static final String SERVLET_GET_MEDIA_FILE              = "gallery/saview/";
    public static final String SERVLET_POST_SET_MEDIA_TITLE        = "gallery/SetMediaTitle";
    
    // タイムアウト時間設定
    public static final int MEDIA_TIMEOUT_INTERVAL = 60;
    
    // リクエスト用 POST 文字列
    public static final String POST_MEDIA_PARAM_LOGIN_NAME      = "loginName";
    public static final String POST_MEDIA_PARAM_USER_ID         = "userId";
    public static final String POST_MEDIA_PARAM_PASSWORD        = "password";
    public static final String POST_MEDIA_PARAM_NICKNAME        = "nickname";
    /**
     * MediaTentativeRegist sends 0, or 1 when a room id is set, or 2 when only a drive id is set.
     */
    public static final String POST_MEDIA_PARAM_OWNER_TYPE      = "ownerType";
    public static final String POST_MEDIA_PARAM_ROOM_ID         = "roomId";
    public static final String POST_MEDIA_PARAM_DRIVE_ID        = "driveId";
    /**
     * Also used as an HTTP header name by MediaURLConnection.addFieldToRequestHeader.
     */
    public static final String POST_MEDIA_PARAM_PRODUCT_NAME    = "productName";
    public static final String POST_MEDIA_PARAM_PRODUCT_VERSION = "productVersion";
    /**
     * Carries the creation time, multiplied by 1000 and formatted with no decimals by
     * MediaTentativeRegist.
     */
    public static final String POST_MEDIA_PARAM_CREATE_MEDIA_TIME = "createMediaTime";
    public static final String POST_MEDIA_PARAM_TIME_ZONE       = "timeZone";
    public static final String POST_MEDIA_PARAM_CONTENT_TYPE    = "contentType";
    public static final String POST_MEDIA_PARAM_SUFFIX          = "suffix";
    /**
     * MediaUpload sends this name bare. MediaSetMediaTitle appends an index, giving recordId0,
     * recordId1 and so on, paired with title0, title1.
     */
    public static final String POST_MEDIA_PARAM_RECORD_ID       = "recordId";
    public static final String POST_MEDIA_PARAM_TITLE           = "title";
    /**
     * Fixed first-index name, used by MediaDelete for its single record.
     */
    public static final String POST_MEDIA_PARAM_RECORD_ID_0     = "recordId0";
    public static final String POST_MEDIA_PARAM_MEDIA_FILE      = "mediaFile";
    
    // レスポンス用 JSON keyString
    public static final String RESPONSE_JSONDIC_KEY_RESPONSECODE             = "responseCode";
    public static final String RESPONSE_JSONDIC_KEY_ERRORCODE                = "errorCode";
    public static final String RESPONSE_JSONDIC_KEY_ERRORMESSAGE             = "errorMessage";
    
}
