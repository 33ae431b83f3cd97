/*
 * Switches a room between read-only and free mode by posting a UTF-8 multipart form to the
 * cosmos/UpdateRoomInfo path. It first checks device info and that the room ID and credentials are
 * non-null. It then sends a cabinet-type authInfo JSON with escaped credentials, the roomID, and a
 * roomInfo JSON holding only the mode. It returns postRequest's result, and encoding failures are
 * logged and rethrown as NsCollaboServiceException.
 */
package com.zenvitec.ns.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.NsCollaboDeviceInfo;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.nt.NtLocaleUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class NsCollaboURLConnectionForUpdateRoomMode extends
		NsCollaboURLConnection {

	public NsCollaboURLConnectionForUpdateRoomMode(NsCollaboBgTaskBase task) {
		super(task);
	}

	// <<ivar>>
	public String companyId;				// 企業ID
	public String email;							// ログインしているクラウドのID
	public String password;						// ログインしているクラウドのパスワード
	public String roomId;							// 入室するルームのID
	/**
	 * Defaults to false, which sends the free mode unless the flag is set before sendRequest.
	 */
	public boolean isReadOnly;				// 読み取り専用モードにするかどうか

	// JSON文字列値としてエスケープする
	private static String escapeJson(String value) {
		// Doubling backslashes before escaping quotes keeps the quote's new backslash single; the
		// value a\b becomes a\\b and say"hi" becomes say\"hi\".
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	// <<public>>
	public boolean sendRequest() {

    	// パラメータ検査
    	NsCollaboDeviceInfo di = NsCollaboDeviceInfo.getInstance();
    	// Any failed check returns false without contacting the server; only null values are
    	// rejected, so empty strings pass.
    	if( di.valid() == false 
    	 || roomId == null 
    	 || email == null || password == null
    	 ){
    		return false;
    	}

    	// URL作成
    	String url = baseURL("cosmos/UpdateRoomInfo");

    	// パラメータ作成
        String appName  = "Android-Draw-G-P";
        String appVer  = ModelInfo.getProductVersion();
        String locale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());

		try {
			// リクエストデータ作成
	    	Charset charset = Charset.forName("UTF-8");
	        MultipartEntity data = new MultipartEntity(HttpMultipartMode.STRICT, null, charset);
	        
	    	FormBodyPart part = null;
	        StringBody body = null;

	        String authStr = String.format("{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", "
	        		+ "\"authType\":\"cabinet\", \"userID\":\"%s\", \"userPassword\":\"%s\", "
	        		+ "\"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\" }",
	        		di.getDeviceId(), di.getDeviceCode(), 
	        		escapeJson(email), escapeJson(password), 
	        		appName, appVer, locale);
	        body = new StringBody(authStr, "application/json", Charset.forName("UTF-8"));
	        
	    	part = new FormBodyPart("authInfo", body);
	        data.addPart(part);
	        
	        body = new StringBody(roomId, charset);
	    	part = new FormBodyPart("roomID", body);
	        data.addPart(part);

        	
			// true produces {"mode":"readonly"} and false {"mode":"free"}; no other room fields
			// are included in roomInfo.
			String roomInfo = isReadOnly ? "{ \"mode\":\"readonly\" }"
					: "{ \"mode\":\"free\" }";		
	        
        	body = new StringBody(roomInfo, charset);
        	part = new FormBodyPart("roomInfo", body);
        	data.addPart(part);

	        // 実リクエスト実行
	        return postRequest(url, data);
		} catch (UnsupportedEncodingException e) {
				CmLog.error(e, "NsCollaboURLConnectionForUpdateRoomMode.sendRequest");
				throw new NsCollaboServiceException(0, "encoding", "", e);
		}
	}
}
