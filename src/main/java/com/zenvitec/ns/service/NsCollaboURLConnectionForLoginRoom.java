/*
 * Builds and posts a room-entry request. After checking device info and the room ID, it assembles
 * a UTF-8 multipart form: first an authInfo part, a JSON object with device identifiers, product
 * data, locale and either the user's credentials or a guest marker; then roomID; then
 * roomPassword2 when one is set. Credentials pass through escapeJson before formatting. The result
 * of the inherited postRequest is returned, and an encoding failure is logged and rethrown as the
 * unchecked NsCollaboServiceException.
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

public class NsCollaboURLConnectionForLoginRoom extends NsCollaboURLConnection {

	public NsCollaboURLConnectionForLoginRoom(NsCollaboBgTaskBase task) {
		super(task);
	}

	// <<ivar>>
	public String companyId;				// 企業ID
	public String email;						// ログインしているクラウドのID
	public String password;					// ログインしているクラウドのパスワード
	public String roomId;						// 入室するルームのID
	public String roomPassword;			// 入室するルームのパスワード(パスワードなしのルームの場合はnull)

	// JSON文字列値としてエスケープする
	private static String escapeJson(String value) {
		// Backslashes must be doubled before quotes are escaped, or the backslash inserted for
		// each quote would be doubled too. Example: the input a"b\c becomes a\"b\\c.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	// <<public>>
    public boolean sendRequest() {
    	// パラメータ検査
    	NsCollaboDeviceInfo di = NsCollaboDeviceInfo.getInstance();
    	// Returning false sends nothing. A null or empty roomId is rejected, while a missing email
    	// or password is not, since those select the guest path.
    	if ( di.valid() == false || roomId == null || roomId.length() == 0 ) {
    		return false;
    	}

    	String url = baseURL("cosmos/LoginRoom");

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

	        // (1) OpenCabinetの認証情報を作る
	        StringBody authBody;
	        String authStr = 		null;
	        // Both fields must be non-null for the credential form; if only one is set, the
	        // request falls back to guest authentication.
	        if( email != null && password != null ){
	        	// ログイン済みのユーザーの場合は authType: "cabinet"を使う
	        	authStr = String.format("{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", "
		        		+ "\"authType\":\"cabinet\", \"userID\":\"%s\", \"userPassword\":\"%s\", "
		        		+ "\"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\" }",
		        		di.getDeviceId(), di.getDeviceCode(), 
		        		escapeJson(email), escapeJson(password), 
		        		appName, appVer, locale);
	        } else {
	        	// ログインしていないゲストの場合は authType: "guest"を使う
	        	authStr = String.format("{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", "
		        		+ "\"authType\":\"guest\", "
		        		+ "\"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\" }",
		        		di.getDeviceId(), di.getDeviceCode(), 
		        		appName, appVer, locale);
	        }
	        authBody = new StringBody(authStr, "application/json", charset);
	        
	    	part = new FormBodyPart("authInfo", authBody);
	        data.addPart(part);

	        body = new StringBody(roomId, "application/json", charset);
	    	part = new FormBodyPart("roomID", body);
	        data.addPart(part);

	        // A null or empty room password leaves the part out entirely rather than sending an
	        // empty value.
	        if( roomPassword != null && roomPassword.length() > 0 ){
	        	body = new StringBody(roomPassword, "application/json", charset);
	        	part = new FormBodyPart("roomPassword2", body);
	        	data.addPart(part);
	        }else{
	        	// パスワードがない場合、roomPassword2は送信しない
	        }
	        
	        return postRequest(url, data);
	        
		} catch (UnsupportedEncodingException e) {
			CmLog.error(e, "NsCollaboURLConnectionForLoginRoom.sendRequest");
			throw new NsCollaboServiceException(0, "encoding", "", e);
		}
    }
}
