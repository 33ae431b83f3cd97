/*
 * Sends a room update that replaces the presenter, speaker and visitor role lists and, on newer
 * protocols, the room type. sendRequest validates every input and builds a cabinet-type authInfo
 * JSON from device identifiers and the escaped credentials, then adds roomID. Each role list is
 * turned into a string by NsCollaboUtils.createRoleParamString, and the three strings go into a
 * roomInfo JSON whose shape depends on the protocol version reported by NsCollaboManager. The
 * multipart form is posted with postRequest, whose result is returned.
 */
package com.zenvitec.ns.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.NsCollaboDeviceInfo;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.nt.NtLocaleUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class NsCollaboURLConnectionForUpdateRoomInfo extends
		NsCollaboURLConnection {

	public NsCollaboURLConnectionForUpdateRoomInfo(NsCollaboBgTaskBase task) {
		super(task);
	}

	// <<ivar>>
	public String companyId;										// 企業ID
	public String email;												// ログインしているクラウドのID
	public String password;											// ログインしているクラウドのパスワード
	public String roomId;												// 入室するルームのID
	public String roomType;												// ルームの形態
	/**
	 * The three role lists are required; each is rendered by createRoleParamString into the
	 * contents placed between a JSON array's brackets.
	 */
	public List<Map<String, Object>> formalPresenterArray;
	public List<Map<String, Object>> formalSpeakerArray;
	public List<Map<String, Object>> formalVisitorArray;

	// JSON文字列値としてエスケープする
	private static String escapeJson(String value) {
		// Backslashes are doubled first so that a backslash added before a quote is not doubled
		// again; for example p"w becomes p\"w.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	// <<public>>
	public boolean sendRequest() {

    	// パラメータ検査
    	NsCollaboDeviceInfo di = NsCollaboDeviceInfo.getInstance();
    	// Returning false sends nothing. There is no guest path here, so both credentials are
    	// required; only null values are checked, so empty strings pass.
    	if( di.valid() == false 
    	 || roomId == null 
    	 || email == null || password == null
    	 || roomType == null 
    	 || formalPresenterArray == null
    	 || formalSpeakerArray == null
    	 || formalVisitorArray == null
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
	        
	        // The room ID goes as a two-argument StringBody with the default text/plain type.
	        body = new StringBody(roomId, charset);
	    	part = new FormBodyPart("roomID", body);
	        data.addPart(part);
	        
	        // 3つのroleパラメータを作る
			String presenterString = NsCollaboUtils.createRoleParamString(formalPresenterArray);
			String speakerString = NsCollaboUtils.createRoleParamString(formalSpeakerArray);
			String visitorString = NsCollaboUtils.createRoleParamString(formalVisitorArray);
			
			String roomInfo = null;
			NsCollaboManager manager = NsCollaboManager.getInstance();
			// With protocol 3 or newer the roomType is passed through as given, e.g. "casual"
			// yields {"roomType":"casual", "role":{...}}.
			if(manager.isSupportedProtocolVersion(3) == true) {
				// プロトコルバージョンが 3 以上だったら、roomType も指定する
	        	roomInfo =  String.format("{ \"roomType\":\"%s\", "
	        			+ "\"role\":{ \"presenter\":[%s], \"speaker\":[%s], \"visitor\":[%s] } }", 
	        			roomType, presenterString, speakerString, visitorString);
			}else{
				// プロトコルバージョンが 2以下の場合
				// formal以外の部屋には対応していないのでエラー
				if(	!roomType.equals("formal") ){
					return false;
				}
				roomInfo =  String.format("{ \"roomType\":\"formal\", "
	        			+ "\"role\":{ \"presenter\":[%s], \"speaker\":[%s], \"visitor\":[%s] } }", 
	        			presenterString, speakerString, visitorString);
			}
        	body = new StringBody(roomInfo, "application/json", charset);
        	part = new FormBodyPart("roomInfo", body);
        	data.addPart(part);

	        // 実リクエスト実行
	        return postRequest(url, data);
		} catch (UnsupportedEncodingException e) {
				CmLog.error(e, "NsCollaboURLConnectionForUpdateRoomInfo.sendRequest");
				throw new NsCollaboServiceException(0, "encoding", "", e);
		}
	}
}
