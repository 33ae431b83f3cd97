/*
 * Builds and posts the multipart CreateRoom request: an authInfo JSON part with the device
 * identity, the account credentials, the product version and the locale, and a roomInfo JSON part
 * describing the room. The roomInfo layout depends on whether NsCollaboManager reports protocol
 * version 3 support; with it, roomType is passed through together with the role lists and the room
 * password, and without it only the casual and formal types are accepted. Missing inputs or an
 * unknown room type make sendRequest return false with no network call.
 */
package com.zenvitec.ns.service;

import android.util.Base64;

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
import org.json.JSONObject;

public class NsCollaboURLConnectionForCreateRoom extends NsCollaboURLConnection
{
	/**
	 * Inputs set by the caller before sendRequest; email, password, title and roomPassword must be
	 * non-null and the device info valid, or no request is made.
	 */
	public String	email;
	public String	password;
	public String	companyId;
	public String	roomType;
	public String	title;
	public String	roomPassword;
	/**
	 * Member lists for each role, turned into JSON array contents by
	 * NsCollaboUtils.createRoleParamString.
	 */
	public List<Map<String, Object>> formalPresenterArray;
	public List<Map<String, Object>> formalSpeakerArray;
	public List<Map<String, Object>> formalVisitorArray;
	
	public NsCollaboURLConnectionForCreateRoom(NsCollaboBgTaskBase aBgTask)
    {
        super(aBgTask);
    }
	
	@Override
    public boolean sendRequest()
    {
		boolean result = false;
    	
    	NsCollaboDeviceInfo dviceInfo = NsCollaboDeviceInfo.getInstance();
    	
    	if ( !dviceInfo.valid() || email == null || password == null || roomPassword == null || title == null ) {
    		return result;
    	}
    	
    	String postURL = baseURL("cosmos/CreateRoom");
    	String productName = "Android-Draw-G-P";
    	String productVersion = ModelInfo.getProductVersion();
    	String locale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());
    	
    	try {
    		
    		Charset charsetUTF_8 = Charset.forName("UTF-8");
        	MultipartEntity bodyData = new MultipartEntity(HttpMultipartMode.STRICT, null, charsetUTF_8);
        	
        	// title は Base64 で送る
        	String titleText = Base64.encodeToString(title.getBytes("UTF-8"), Base64.NO_WRAP).trim();
    		
            // part-1 : authInfo
            String authInfoStr = String.format(
            		          "{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":%s, \"userPassword\":%s, \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\" }",
            		                 dviceInfo.getDeviceId(), dviceInfo.getDeviceCode(), JSONObject.quote(email), JSONObject.quote(password), productName, productVersion, locale);
            // The authInfo part is sent as application/json in UTF-8; its userID and userPassword
            // come from JSONObject.quote, which supplies their quotes and escaping.
            StringBody body = new StringBody(authInfoStr, "application/json", charsetUTF_8);
            FormBodyPart part = new FormBodyPart("authInfo", body);
            bodyData.addPart(part);	
            
            // part-2 : roomInfo
            String roomInfoStr = null;
            NsCollaboManager m = NsCollaboManager.getInstance();
            // A protocol version 3 server takes any roomType string, all three role lists, and the
            // room password as roomPassword2.
            if ( m.isSupportedProtocolVersion(3) ) {
            	String presenterString = NsCollaboUtils.createRoleParamString(formalPresenterArray);
            	String speakerString = NsCollaboUtils.createRoleParamString(formalSpeakerArray);
            	String visitorString = NsCollaboUtils.createRoleParamString(formalVisitorArray);
            	// roomType is inserted without JSON escaping, so a quote in it
            	// breaks the JSON.
            	roomInfoStr = String.format("{ \"roomType\":\"%s\", \"role\":{ \"presenter\":[%s], \"speaker\":[%s], \"visitor\":[%s] }, \"roomPassword2\":%s, \"title\":\"%s\" }",
            	                            roomType, presenterString, speakerString, visitorString, JSONObject.quote(roomPassword), titleText);
            }
            else {
            	// Older protocol: a casual room sends only its type and the Base64 title, with no
            	// roles or password.
            	if ( roomType.equals("casual") ) {
                    roomInfoStr = String.format("{ \"roomType\":\"casual\", \"title\":\"%s\" }", titleText);
    			}
    			else if ( roomType.equals("formal") ) {
    	            // A formal room sends the three role lists but, unlike the protocol 3 form, no
    	            // room password.
    	            String presenterString = NsCollaboUtils.createRoleParamString(formalPresenterArray);
    	            String speakerString = NsCollaboUtils.createRoleParamString(formalSpeakerArray);
    	            String visitorString = NsCollaboUtils.createRoleParamString(formalVisitorArray);
    	            roomInfoStr = String.format("{ \"roomType\":\"formal\", \"role\":{ \"presenter\":[%s], \"speaker\":[%s], \"visitor\":[%s] }, \"title\":\"%s\" }",
    	                                        presenterString, speakerString, visitorString, titleText);
    			}
    			else {
    				// Any other room type stops here with false before anything is sent.
    				return false; //  異常
    			}
            }
            
            // The room description goes in a second application/json part named roomInfo.
            body = new StringBody(roomInfoStr, "application/json", charsetUTF_8);
            part = new FormBodyPart("roomInfo", body);
            bodyData.addPart(part);
            
            // True only when the server returned response data; transport failures surface as
            // NsCollaboServiceException from the base class.
            result = postRequest(postURL, bodyData);
    	}
    	catch (UnsupportedEncodingException e){
    		CmLog.error(e, "NsCollaboURLConnectionForCreateRoom.sendRequest");
    		// An UnsupportedEncodingException from getBytes or StringBody is rethrown as
    		// NsCollaboServiceException with error code "encoding".
    		throw new NsCollaboServiceException(0, "encoding", "", e);
    	}
        
        return result;
    }
}
