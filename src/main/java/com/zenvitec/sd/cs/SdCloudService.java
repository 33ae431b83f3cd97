/*
 * Wraps each REST command of the cloud drive service in one public method that creates its own
 * SdHttpClient from the shared context, sends a single request and turns the reply into a typed
 * result. The command methods follow one path: return null for null params, configure the client,
 * build the command path (the drive commands insert the context's drive id), send it, let
 * setupErrorFromResponse fill the error fields, and copy reply fields only when errorCode is
 * NO_ERROR. executeWithAutoLoginFor calls any such method by name and, on NOT_LOGIN_EXCEPTION,
 * logs in again with stored credentials and repeats the call once. The maintenance query differs:
 * it accepts null params and parses a plain-text reply instead of returning error codes.
 */
package com.zenvitec.sd.cs;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.sd.cs.params.SdDeleteDocumentDataParams;
import com.zenvitec.sd.cs.params.SdGetDocumentDataParams;
import com.zenvitec.sd.cs.params.SdGetDocumentMetaParams;
import com.zenvitec.sd.cs.params.SdGetDocumentThumbnailParams;
import com.zenvitec.sd.cs.params.SdGetDriveDataParams;
import com.zenvitec.sd.cs.params.SdGetDriveLastUpdateRevisionParams;
import com.zenvitec.sd.cs.params.SdGetDrivePropertiesParams;
import com.zenvitec.sd.cs.params.SdGetMaintenanceInfoParams;
import com.zenvitec.sd.cs.params.SdLoginParams;
import com.zenvitec.sd.cs.params.SdPutDocumentDataParams;
import com.zenvitec.sd.cs.params.SdPutDriveDataParams;
import com.zenvitec.sd.cs.params.SdRequestParams;
import com.zenvitec.sd.cs.params.SdSyncStartParams;
import com.zenvitec.sd.cs.params.SdTurnOffEditFlagParams;
import com.zenvitec.sd.cs.params.SdTurnOnEditFlagParams;
import com.zenvitec.sd.cs.response.SdDeleteDocumentDataResult;
import com.zenvitec.sd.cs.response.SdFileResult;
import com.zenvitec.sd.cs.response.SdGetDocumentMetaResult;
import com.zenvitec.sd.cs.response.SdGetDriveLastUpdateRevisionResult;
import com.zenvitec.sd.cs.response.SdGetDrivePropertiesResult;
import com.zenvitec.sd.cs.response.SdGetMaintenanceInfoResult;
import com.zenvitec.sd.cs.response.SdLoginResult;
import com.zenvitec.sd.cs.response.SdPutDocumentDataResult;
import com.zenvitec.sd.cs.response.SdPutDriveDataResult;
import com.zenvitec.sd.cs.response.SdResponseResult;
import com.zenvitec.sd.cs.response.SdSyncStartResult;
import com.zenvitec.sd.cs.response.SdTurnOffEditFlagResult;
import com.zenvitec.sd.cs.response.SdTurnOnEditFlagResult;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Cloud service interface.
 *  クラウドサービスとのインタフェースを提供する。
 *  <p> 各REST API単位の通信の基本単位は1コマンド1通信。
 *
 */
public class SdCloudService {

    // SmartDevice固有情報
    private SdCloudServiceContext		m_context;

    //
    // Public
    //
    /**
    *  クラウドサービスインスタンス生成。contextは必須。
    *
    *  @param 	context     サービスを行うための情報保持クラス
    */
    public SdCloudService(SdCloudServiceContext context) {
        super();
        // The context is kept and shared with every client this service creates; command methods
        // read the drive id from it on each call, and the context offers no way to change that id
        // afterwards.
        m_context = context;
    }
    /**
    *  クラウドサービスで必要なコンテキスト情報保持クラス。
    *
    *  @return  サービスを行うための情報保持クラス
    */
    public SdCloudServiceContext getContext() {
        return m_context;
    }
    //
    // Protected
    //
    /**
     * 各種方法のレスポンスから、共通のレスポンスへエラー情報を設定する。
     * @param responce
     * @param result
     */
    protected void setupErrorFromResponse( SdHttpClient.HttpClientResponse responce, SdResponseResult result ) {
        // A missing response or status 0 is treated as a failed connection; httpStatusCode is left
        // unset in that case, so callers must check errorCode rather than the status.
        if ( responce == null || responce.httpStatusCode == 0 ) {
            result.errorCode = SdCloudServiceErrorCode.NETWORK_ERROR; // 通信エラー
        } else {
            result.httpStatusCode = responce.httpStatusCode;
            // Any 5xx starts as SERVER_EXCEPTION and may be replaced by the server's own code,
            // e.g. a 500 whose body has data.errorCode 11001 becomes NOT_LOGIN_EXCEPTION, which is
            // the case executeWithAutoLoginFor reacts to.
            if ( responce.httpStatusCode >= 500 ) {
                result.errorCode = SdCloudServiceErrorCode.SERVER_EXCEPTION;

                // サーバーエラーの場合はJSONがくるはず
                try {
                    if ( responce.bodyJsonMap != null ) {
                        if ( responce.bodyJsonMap.get("data") != null ) {
                            @SuppressWarnings("unchecked")
                            Map<String,Object> errorData = (Map<String, Object>) responce.bodyJsonMap.get("data");
                            if ( errorData.get("errorCode") != null ) {
                                // toString before parseInt accepts the code whether the JSON holds
                                // a number or a string; a non-numeric value throws, is logged
                                // below, and leaves SERVER_EXCEPTION with no name or message set.
                                result.errorCode = Integer.parseInt(errorData.get("errorCode").toString());
                            }
                            // name and message come from the top level of the body, not from data,
                            // and are copied only when a data object is present.
                            result.errorName = (String)responce.bodyJsonMap.get("name");
                            result.errorMessage = (String)responce.bodyJsonMap.get("message");
                        }
                    }
                } catch (Exception e) {
                    CmLog.error("[SdCloudService] :: ERROR setupErrorFromResponse: %s", e.getMessage());
                }
            } else if ( responce.httpStatusCode >= 200 && responce.httpStatusCode < 300 ) {
                // 大丈夫
            } else {
                // Every other status, including 1xx, 3xx and 4xx such as 404, is reported as
                // NETWORK_ERROR with httpStatusCode still recorded.
                result.errorCode = SdCloudServiceErrorCode.NETWORK_ERROR; // 通信エラー
            }
        }
    }


    //
    // Public
    //

    // ログイン
    public SdLoginResult executeLoginWithParams(SdLoginParams params) {

        if ( params == null )
            return null;

        // Login asks its client to discard cookies before sending, unlike every other command
        // here.
        SdHttpClient httpClient = new SdHttpClient(m_context);
        httpClient.setDiscardCookie(true);
        // The canceller is given this client before the request is sent, so a cancel can reach the
        // request while it runs.
        if ( params.getRequestCanceller()!=null )
            params.getRequestCanceller().setHttpClient(httpClient);

        // リクエストを投げる
        String command = "/rest/users/login";
        String method = "POST";
        Map<String,Object> cmdparams = new HashMap<String,Object>();
        // The login body is whatever params.stringify() returns, passed to the client under the
        // requestBody key.
        cmdparams.put("requestBody", params.stringify());
        SdHttpClient.HttpClientResponse responce = httpClient.sendRequestWithCommand(command, method, cmdparams);
        SdLoginResult result = new SdLoginResult();
        setupErrorFromResponse(responce, result);
        if ( result.errorCode == SdCloudServiceErrorCode.NO_ERROR ) {
            CmLog.debug("data:::%s",debugDescription(responce.bodyJsonMap));
            result.userId=  (String) responce.bodyJsonMap.get("userId");
        }
        return result;
    }

    // 同期開始
    public SdSyncStartResult executeSyncStartWithParams(SdSyncStartParams params) {

        if ( params == null )
            return null;
        SdHttpClient httpClient = new SdHttpClient(m_context);
        httpClient.setNoCache(true);
        // The timeout value is passed to setTimeout as 10 here, while the thumbnail, edit-flag and
        // revision queries pass 5 and the other commands keep the client's default.
        httpClient.setTimeout(10);

        // リクエストを投げる
        String command = String.format("/rest/drives/%s/syncstart",m_context.getDriveId());
        String method = "GET";
        SdHttpClient.HttpClientResponse responce = httpClient.sendRequestWithCommand(command, method, null);
        SdSyncStartResult result = new SdSyncStartResult();
        setupErrorFromResponse(responce, result);
        if ( result.errorCode == SdCloudServiceErrorCode.NO_ERROR ) {
            CmLog.debug("data:::%s",debugDescription(responce.bodyJsonMap));
            result.driveId =  (String) responce.bodyJsonMap.get("driveId");
            // entryType is read as an Integer, so the reply must carry it as a JSON number.
            result.entryType =  (Integer) responce.bodyJsonMap.get("entryType");
        }

        return result;
    }

    // ドキュメントサムネイル取得
    public SdFileResult executeGetDocumentThumbnailWithParams( SdGetDocumentThumbnailParams params ) {
        if ( params == null )
            return null;
        SdHttpClient httpClient = new SdHttpClient(m_context);
        httpClient.setTimeout(5);

        // リクエストを投げる
        String command = String.format("/rest/drives/%s/documents/%s/thumbnail?revision=%s",m_context.getDriveId(),
                params.documentId, params.revision != null?params.revision:"");
        // A null revision is sent as an empty value, e.g. document abc with no revision gives
        // /rest/drives/{driveId}/documents/abc/thumbnail?revision= .
        String method = "GET";
        SdHttpClient.HttpClientResponse responce = httpClient.sendRequestWithCommand(command, method, null);

        SdFileResult result = new SdFileResult();
        setupErrorFromResponse(responce, result);
        if ( result.errorCode == SdCloudServiceErrorCode.NO_ERROR ) {
            // The image is not parsed here: the file and its MIME type are taken from the
            // responseBodyFile and responseMimeType entries of bodyJsonMap.
            CmLog.debug("data:::%s",debugDescription(responce.bodyJsonMap));

            // データファイルを取り出す。
            result.file = (File)responce.bodyJsonMap.get("responseBodyFile");
            result.mimeType =  (String) responce.bodyJsonMap.get("responseMimeType");
        }

        return result;
    }

    // ドキュメントデータ取得
    public SdFileResult executeGetDocumentDataWithParams( SdGetDocumentDataParams params ) {
        if ( params == null )
            return null;
        SdHttpClient httpClient = new SdHttpClient(m_context);
        // The document download keeps the connection alive and disables caching, and, unlike the
        // thumbnail, registers a canceller and sets no timeout.
        httpClient.setConnectionKeepAlive(true);
        httpClient.setNoCache(true);
        if ( params.getRequestCanceller()!=null )
            params.getRequestCanceller().setHttpClient(httpClient);

        // As with the thumbnail, a null revision becomes an empty revision= value in the query.
        String command = String.format("/rest/drives/%s/documents/%s/data?revision=%s", m_context.getDriveId(),
                params.documentId, params.revision != null?params.revision:"");
        String method = "GET";
        SdHttpClient.HttpClientResponse responce = httpClient.sendRequestWithCommand(command, method, null);
        SdFileResult result = new SdFileResult();
        setupErrorFromResponse(responce, result);
        if ( result.errorCode == SdCloudServiceErrorCode.NO_ERROR ) {
            CmLog.debug("data:::%s",debugDescription(responce.bodyJsonMap));
            result.file = (File)responce.bodyJsonMap.get("responseBodyFile");
            result.mimeType =  (String) responce.bodyJsonMap.get("responseMimeType");
        }

        // 終了
        return result;
    }
    // ドキュメント更新情報取得
    public SdGetDocumentMetaResult executeGetDocumentMetaWithParams( SdGetDocumentMetaParams params ) {

        if ( params == null )
            return null;
        SdHttpClient httpClient = new SdHttpClient(m_context);
        httpClient.setNoCache(true);
        // contentsRevisionOnly changes only the timeout; the path and the fields read back are the
        // same either way.
        if ( params.contentsRevisionOnly )
            httpClient.setTimeout(5);
        if ( params.getRequestCanceller()!=null )
            params.getRequestCanceller().setHttpClient(httpClient);

        // リクエストを投げる
        String command = String.format("/rest/drives/%s/documents/%s/meta", m_context.getDriveId(),
                params.documentId);
        String method = "GET";
        SdHttpClient.HttpClientResponse responce = httpClient.sendRequestWithCommand(command, method, null);
        SdGetDocumentMetaResult result = new SdGetDocumentMetaResult();
        setupErrorFromResponse(responce, result);
        if ( result.errorCode == SdCloudServiceErrorCode.NO_ERROR ) {
            CmLog.debug("data:::%s",debugDescription(responce.bodyJsonMap));
            result.documentId=  (String) responce.bodyJsonMap.get("documentId");
            result.driveId=  (String) responce.bodyJsonMap.get("driveId");
            // meta is taken as the nested map from the reply without checking its key or value
            // types.
            result.meta = (Map<String,Object>) responce.bodyJsonMap.get("meta");
        }
        return result;
    }

    // ドキュメントデータ更新
    public SdPutDocumentDataResult executePutDocumentDataWithParams( SdPutDocumentDataParams params ) {

        if ( params == null )
            return null;
        SdHttpClient httpClient = new SdHttpClient(m_context);

        // リクエストを投げる
        String command = String.format("/rest/drives/%s/documents/%s/data?check=%s", m_context.getDriveId(),
                params.documentId, params.check==null?"":params.check);
        // check is added to the query as an empty value when null, e.g. ?check= for a document
        // uploaded without one.
        String method = "PUT";
        Map<String,Object> paramsMap = new HashMap<String,Object>();
        // The upload body is the file in params.dataFile, sent with the application/zip content
        // type rather than a JSON body.
        paramsMap.put("contentType", "application/zip");
        paramsMap.put("requestBodyFile", params.dataFile);
        SdHttpClient.HttpClientResponse responce = httpClient.sendRequestWithCommand(command, method, paramsMap);
        SdPutDocumentDataResult result = new SdPutDocumentDataResult();
        setupErrorFromResponse(responce, result);
        if ( result.errorCode == SdCloudServiceErrorCode.NO_ERROR ) {
            CmLog.debug("data:::%s",debugDescription(responce.bodyJsonMap));
            result.documentId=  (String) responce.bodyJsonMap.get("documentId");
            result.driveId= (String) responce.bodyJsonMap.get("driveId");
            result.revision=  (String) responce.bodyJsonMap.get("revision");
        }
        return result;
    }

    // ドライブデータ更新
    public SdPutDriveDataResult executePutDriveDataWithParams( SdPutDriveDataParams params ) {

        if ( params == null )
            return null;
        SdHttpClient httpClient = new SdHttpClient(m_context);

        // リクエストを投げる
        String command = String.format("/rest/drives/%s/data", m_context.getDriveId());
        // The drive upload sends the file the same way as the document upload but takes no check
        // parameter, and reads back the drive id and new revision.
        String method = "PUT";
        Map<String,Object> paramsMap = new HashMap<String,Object>();
        paramsMap.put("contentType", "application/zip");
        paramsMap.put("requestBodyFile", params.dataFile);
        SdHttpClient.HttpClientResponse responce = httpClient.sendRequestWithCommand(command, method, paramsMap);
        SdPutDriveDataResult result = new SdPutDriveDataResult();
        setupErrorFromResponse(responce, result);
        if ( result.errorCode == SdCloudServiceErrorCode.NO_ERROR ) {
            CmLog.debug("data:::%s",debugDescription(responce.bodyJsonMap));
            result.driveId= (String) responce.bodyJsonMap.get("driveId");
            result.revision=  (String) responce.bodyJsonMap.get("revision");
        }
        return result;
    }

    // ドキュメントデータ削除
    public SdDeleteDocumentDataResult executeDeleteDocumentDataWithParams( SdDeleteDocumentDataParams params ) {

        if ( params == null )
            return null;
        SdHttpClient httpClient = new SdHttpClient(m_context);

        // リクエストを投げる
        String command = String.format("/rest/drives/%s/documents/%s/data?check=%s&update=%s",
                m_context.getDriveId(),
                params.documentId,
                params.check==null?"":params.check,
                String.valueOf(params.update.getTime()));
        // update is sent as the number returned by getTime(), so params.update must be non-null or
        // the call throws before any request, e.g. no check and update 1000 give
        // ?check=&update=1000.
        String method = "DELETE";
        SdHttpClient.HttpClientResponse responce = httpClient.sendRequestWithCommand(command, method, null);
        SdDeleteDocumentDataResult result = new SdDeleteDocumentDataResult();
        setupErrorFromResponse(responce, result);
        if ( result.errorCode == SdCloudServiceErrorCode.NO_ERROR ) {
            CmLog.debug("data:::%s",debugDescription(responce.bodyJsonMap));
            result.documentId=  (String) responce.bodyJsonMap.get("documentId");
            result.driveId= (String) responce.bodyJsonMap.get("driveId");
        }
        return result;
    }

    // ドライブデータ取得
    public SdFileResult executeGetDriveDataWithParams(SdGetDriveDataParams params) {
        if ( params == null )
            return null;

        SdHttpClient httpClient = new SdHttpClient(m_context);
        httpClient.setConnectionKeepAlive(true);
        httpClient.setNoCache(true);

        String command = String.format("/rest/drives/%s/data?lastsyncrev=%s", m_context.getDriveId(),
                params.lastSyncRevision!=null?params.lastSyncRevision:"");
        // A null lastSyncRevision sends lastsyncrev with an empty value; the drive data comes back
        // as a file like the document download.
        String method = "GET";
        SdHttpClient.HttpClientResponse responce = httpClient.sendRequestWithCommand(command, method, null);
        SdFileResult result = new SdFileResult();
        setupErrorFromResponse(responce, result);
        if ( result.errorCode == SdCloudServiceErrorCode.NO_ERROR ) {
            CmLog.debug("data:::%s",debugDescription(responce.bodyJsonMap));
            result.file = (File)responce.bodyJsonMap.get("responseBodyFile");
            result.mimeType =  (String) responce.bodyJsonMap.get("responseMimeType");
        }

        return result;
    }

    // 編集フラグOn
    public SdTurnOnEditFlagResult executeTurnOnEditFlagWithParams(SdTurnOnEditFlagParams params) {
        if ( params == null )
            return null;
        SdHttpClient httpClient = new SdHttpClient(m_context);
        httpClient.setTimeout(5);

        String command = String.format("/rest/drives/%s/documents/%s/editflag/turnon", m_context.getDriveId(),
                params.documentId);
        // Turning the flag on posts params.stringify() as the body and reads back who holds the
        // flag and its state.
        String method = "POST";
        Map<String,Object> cmdparams = new HashMap<String,Object>();
        cmdparams.put("requestBody", params.stringify());
        SdHttpClient.HttpClientResponse responce = httpClient.sendRequestWithCommand(command, method, cmdparams);
        SdTurnOnEditFlagResult result = new SdTurnOnEditFlagResult();
        setupErrorFromResponse(responce, result);
        if ( result.errorCode == SdCloudServiceErrorCode.NO_ERROR ) {
            CmLog.debug("data:::%s",debugDescription(responce.bodyJsonMap));
            result.userId=  (String) responce.bodyJsonMap.get("userId");
            result.locationId=  (String) responce.bodyJsonMap.get("locationId");
            // editFlag and hasEditFlag are read as Boolean objects, so a key absent from the reply
            // leaves the field null rather than false.
            result.editFlag=  (Boolean) responce.bodyJsonMap.get("editFlag");
            result.hasEditFlag=  (Boolean) responce.bodyJsonMap.get("hasEditFlag");
        }
        return result;
    }

    // 編集フラグOff
    public SdTurnOffEditFlagResult executeTurnOffEditFlagWithParams(SdTurnOffEditFlagParams params) {
        if ( params == null )
            return null;

        SdHttpClient httpClient = new SdHttpClient(m_context);
        httpClient.setTimeout(5);

        String command = String.format("/rest/drives/%s/documents/%s/editflag/turnoff", m_context.getDriveId(),
                params.documentId);
        String method = "POST";
        Map<String,Object> cmdparams = new HashMap<String,Object>();
        cmdparams.put("requestBody", params.stringify());
        SdHttpClient.HttpClientResponse responce = httpClient.sendRequestWithCommand(command, method, cmdparams);

        SdTurnOffEditFlagResult result = new SdTurnOffEditFlagResult();
        setupErrorFromResponse(responce, result);
        if ( result.errorCode == SdCloudServiceErrorCode.NO_ERROR ) {
            // Turning the flag off copies no reply fields; callers see only the error fields.
            CmLog.debug("data:::%s",debugDescription(responce.bodyJsonMap));
        }

        return result;
    }

    // ドライブプロパティ取得
    public SdGetDrivePropertiesResult executeGetDrivePropertiesWithParams(SdGetDrivePropertiesParams params) {
        if ( params == null )
            return null;

        SdHttpClient httpClient = new SdHttpClient(m_context);
        httpClient.setNoCache(true);

        // リクエストを投げる
        String command = String.format("/rest/drives/%s/properties", m_context.getDriveId());
        String method = "GET";
        SdHttpClient.HttpClientResponse responce = httpClient.sendRequestWithCommand(command, method, null);
        SdGetDrivePropertiesResult result = new SdGetDrivePropertiesResult();
        setupErrorFromResponse(responce, result);
        if ( result.errorCode == SdCloudServiceErrorCode.NO_ERROR ) {
            CmLog.debug("data:::%s",debugDescription(responce.bodyJsonMap));
            result.driveId=  (String) responce.bodyJsonMap.get("driveId");
            // amountUsed is read as a String, so the reply must carry it as JSON text rather than
            // a number.
            result.amountUsed= (String) responce.bodyJsonMap.get("amountUsed");
        }
        return result;
    }

    // 更新リビジョン取得
    public SdGetDriveLastUpdateRevisionResult executeGetDriveLastUpdateRevisionWithParams(SdGetDriveLastUpdateRevisionParams params) {
        if ( params == null )
            return null;
        SdHttpClient httpClient = new SdHttpClient(m_context);
        httpClient.setNoCache(true);
        httpClient.setTimeout(5);

        // リクエストを投げる
        String command = String.format("/rest/drives/%s/lastupdaterevision", m_context.getDriveId());
        String method = "GET";
        SdHttpClient.HttpClientResponse responce = httpClient.sendRequestWithCommand(command, method, null);
        SdGetDriveLastUpdateRevisionResult result = new SdGetDriveLastUpdateRevisionResult();
        setupErrorFromResponse(responce, result);
        if ( result.errorCode == SdCloudServiceErrorCode.NO_ERROR ) {
            CmLog.debug("data:::%s",debugDescription(responce.bodyJsonMap));
            result.driveId=  (String) responce.bodyJsonMap.get("driveId");
            // lastUpdateRevision is kept as a String as the server returns it; no comparison is
            // made here.
            result.lastUpdateRevision=  (String) responce.bodyJsonMap.get("lastUpdateRevision");
        }
        return result;
    }

    // メンテナンス情報取得
    public SdGetMaintenanceInfoResult executeGetMaintenanceInfoWithParams(SdGetMaintenanceInfoParams params) {
        // params is optional here: it is used only to attach a canceller, and the request goes
        // through getMaintenanceText instead of a command path.
        SdHttpClient httpClient = new SdHttpClient(m_context);

        if ( params != null ) {
            if ( params.getRequestCanceller()!=null )
                params.getRequestCanceller().setHttpClient(httpClient);
        }

        SdHttpClient.HttpClientResponse response = httpClient.getMaintenanceText();
        try {
            // ステータスチェック 404はメンテナンスなし、それ以外の異常ステータスは通信エラーとする
            boolean maintenance = false;
            String maintenanceText = null;
            // A cancel, a missing reply or a status of 0 or less is reported as maintenance with
            // the network error text, so callers show a message for connection failures too.
            if ( response==null || (response.httpStatusCode <= 0) || response.isCancel) {
                // キャンセル or ステータスコードなし
                maintenance = true;
                maintenanceText = CmUtils.getApplicationContext().getResources().getString(R.string.Cabinet_User_Msg_Network_Error);
            }
            else if ( response.httpStatusCode == 404 ) {
                // なし
            }
            else if (response.httpStatusCode < 200 || 300 <= response.httpStatusCode) {
                // エラー
                maintenance = true;
                // Any other non-2xx status also reports maintenance with the network error text;
                // only 404 means no maintenance.
                maintenanceText = CmUtils.getApplicationContext().getResources().getString(R.string.Cabinet_User_Msg_Network_Error);
            }
            else {
                // 正常終了
                String body = null;
                // The plain-text body is read from the responseBody entry; with no body the result
                // is no maintenance and null text.
                if ( response.bodyJsonMap != null && response.bodyJsonMap.get("responseBody") != null ) {
                    body = response.bodyJsonMap.get("responseBody").toString();
                }
    
                if ( body != null ) {
                    // Splitting on CRLF, CR or LF handles all line endings; an empty body still
                    // yields one empty line, so lines[0] always exists.
                    String[] lines = body.split("\r\n|\r|\n");
                	// Maintenance is flagged only when the first line starts with maintenance; any
                	// other first line leaves maintenance false and the text null.
                	if(lines[0].startsWith("maintenance")) {
                		maintenance = true;
                    // Later lines are matched by locale prefix, e.g. with locale name XX the line
                    // XX=Closed until noon yields Closed until noon; the first matching line wins.
                    String lc = NtLocaleUtils.getCurrentLocale().name() + "=";
	                    for(int ii = 1, iiz = lines.length; ii < iiz; ii++) {
	                        final String line = lines[ii];
	                        if(line.startsWith(lc)) {
	                            maintenanceText = line.substring(lc.length());
	                            CmLog.debug("maintenance text:%s", maintenanceText);
	                            break;
	                        }
	                    }
	                    // With no line for the current locale, the built-in under-maintenance
	                    // string is shown instead.
	                    if(maintenanceText == null) {
                            maintenanceText = CmUtils.getApplicationContext().getResources().getString(R.string.Server_Msg_UnderMaintenance);
	                    }
                	}
                }
            }
            // The result is built on every path that reaches here; null is returned only when an
            // exception such as a resource lookup failure is caught below.
            return new SdGetMaintenanceInfoResult(maintenance, maintenanceText);
        } catch (Exception e) {
            CmLog.error("[SdCloudService] :: ERROR executeGetMaintenanceInfoWithParams: %s", e.getMessage());
        }
        return null;
    }

    // 特定コマンドの汎用上位ルーチン
    public SdResponseResult executeWithAutoLoginFor( String methodName, SdRequestParams params ) {
        SdResponseResult response = null;
        try {
            // getMethod needs a public method whose parameter type is exactly the runtime class of
            // params; a subclass, a wrong name or null params throws, is logged below, and null is
            // returned.
            Method method = getClass().getMethod(methodName, params.getClass() );
            response = (SdResponseResult) method.invoke(this, params);
            if ( response != null ) {
                // Only NOT_LOGIN_EXCEPTION causes a login attempt; every other result, success or
                // failure, is returned as it is.
                if ( response.errorCode == SdCloudServiceErrorCode.NOT_LOGIN_EXCEPTION ) {
                    // 自動ログインOnかどうかで判断し可能な場合は、再ログインしてmethodを実行する
                    SdLoginResult loginResult = null;
                    // The user settings are read and the login is sent while holding the object
                    // from CsCloudService.getDisconnectLockObject(), so code that synchronizes on
                    // the same object cannot run in between.
                    synchronized( CsCloudService.getDisconnectLockObject() ) {
                        CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
                        CsDCUserInfo userInfo = settings.getUserInfo();
                        // Only users whose userType is 4 are logged in again; others get the
                        // original NOT_LOGIN_EXCEPTION result.
                        if ( userInfo != null && userInfo.userType == 4 ) {
                            
                            // The stored password is used only with autologin on, and a non-empty
                            // loginedPassword takes precedence over it; e.g. autologin off with an
                            // empty loginedPassword gives no password, so no login is tried.
                            String loginpass = null;
                            if ( userInfo.autologin )
                                loginpass = userInfo.password;
                            if ( userInfo.loginedPassword!=null && userInfo.loginedPassword.length()>0 )
                                loginpass = userInfo.loginedPassword;
    
                            if ( loginpass != null && loginpass.length() > 0 ) {
                                // ログインして、元のメソッドを再度実行する
                                SdLoginParams loginParam = new SdLoginParams();
                                loginParam.password = loginpass;
                                loginParam.userId = userInfo.userId;
                                // The caller's canceller is passed on so the login request can be
                                // cancelled the same way as the command.
                                if ( params.getRequestCanceller() != null )
                                    loginParam.setRequestCanceller(params.getRequestCanceller());
                                loginResult = executeLoginWithParams(loginParam);
                            }
                        }
                    }
                    // The command is repeated once, outside the lock, and only after a login that
                    // returned NO_ERROR; the second result replaces the first even if it fails
                    // again.
                    if ( loginResult!=null && loginResult.errorCode==0 ) {
                        // 返す
                        response = (SdResponseResult) method.invoke(this, params);
                    }
                }
            }
        } catch (Exception e) {
            // The value returned after an exception is whatever response held at that point, e.g.
            // the first result when the repeated call throws.
            CmLog.error(e);
        }
        return response;
    }


    // for debug.
    private String debugDescription(Map<String,Object> jsonMap) {
        // Returns null for a null map or when conversion to JSON fails, so the debug log prints
        // null rather than throwing.
        String info = null;
        if ( jsonMap == null )
            return info;
        try {
            JSONObject responseJson = CmJson.createJsonFromMap(jsonMap);
            info = responseJson.toString();
        } catch (JSONException e) {
            CmLog.error(e);
        }
        return info;
    }
}
