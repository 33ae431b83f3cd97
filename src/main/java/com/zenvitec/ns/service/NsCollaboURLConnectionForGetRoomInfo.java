/*
 * Posts a GetRoomInfo request for one room: an authInfo JSON part with the stored device ID and
 * code, the account credentials, the product version and the locale, followed by a roomID part.
 * The device info must be valid and roomId, email and password present, otherwise sendRequest
 * returns false and nothing is sent.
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
import org.json.JSONObject;

public class NsCollaboURLConnectionForGetRoomInfo extends NsCollaboURLConnection
{
	/**
	 * Account credentials; JSONObject.quote quotes and escapes them into the authInfo JSON.
	 */
	public String email;
	public String password;
	/**
	 * Target room; a null or empty value prevents the request.
	 */
	public String roomId;
	public String companyId;
	
	public NsCollaboURLConnectionForGetRoomInfo(NsCollaboBgTaskBase aBgTask)
    {
        super(aBgTask);
    }
	
	@Override
    public boolean sendRequest()
    {
		boolean result = false;
    	
    	NsCollaboDeviceInfo deviceInfo = NsCollaboDeviceInfo.getInstance();
    	
    	if ( ! deviceInfo.valid() || roomId == null || roomId.length() == 0 || email == null || password == null )
    		return result;
    	
    	String postURL = baseURL("cosmos/GetRoomInfo");
    	String productName = "Android-Draw-G-P";
    	String productVersion = ModelInfo.getProductVersion();
    	String locale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());
    	
    	try {
    		
    		Charset charsetUTF_8 = Charset.forName("UTF-8");
        	MultipartEntity bodyData = new MultipartEntity(HttpMultipartMode.STRICT, null, charsetUTF_8);
            
            // part-1 : authInfo
            String authInfoStr = String.format("{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":%s, \"userPassword\":%s, \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\" }",
            		                            deviceInfo.getDeviceId(), deviceInfo.getDeviceCode(), JSONObject.quote(email), JSONObject.quote(password), productName, productVersion, locale);
            StringBody body = new StringBody(authInfoStr, "application/json", charsetUTF_8);
            FormBodyPart part = new FormBodyPart("authInfo", body);
            bodyData.addPart(part);	
            
            // part-2 : roomID
            body = new StringBody(roomId, charsetUTF_8);
            // The roomID part carries the raw ID as UTF-8 text, not JSON, unlike the authInfo part
            // before it.
            part = new FormBodyPart("roomID", body);
            bodyData.addPart(part);
            
            // True once the server returned response data, which responseJsonFromRequest then
            // parses into the room details.
            result = postRequest(postURL, bodyData);
    	}
    	catch (UnsupportedEncodingException e){
    		CmLog.error(e, "NsCollaboURLConnectionForGetRoomInfo.sendRequest");
    		// Encoding failures are rethrown as NsCollaboServiceException with error code
    		// "encoding" and an empty message.
    		throw new NsCollaboServiceException(0, "encoding", "", e);
    	}
        return result;
    }
}
