/*
 * Posts a CreateUniqueID request whose single multipart part, authInfo, is a JSON object holding
 * the given device code, the guest auth type, the product name and version and the current locale.
 * Unlike the room requests it needs no stored device info or account credentials, only deviceCode.
 */
package com.zenvitec.ns.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.nt.NtLocaleUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class NsCollaboURLConnectionForCreateUniqueID extends NsCollaboURLConnection
{
	/**
	 * Must be non-empty; a null or empty value makes sendRequest return false without contacting
	 * the server.
	 */
	public String deviceCode;
	
	public NsCollaboURLConnectionForCreateUniqueID(NsCollaboBgTaskBase aBgTask)
    {
        super(aBgTask);
    }
	
	@Override
    public boolean sendRequest()
    {
    	boolean result = false;
    	
    	if ( deviceCode != null && deviceCode.length() != 0 ) {
    		
    		String postURL = baseURL("cosmos/CreateUniqueID");
    		String productName = "Android-Draw-G-P";
        	String productVersion = ModelInfo.getProductVersion();
        	String locale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());

        	try {
        		Charset charsetUTF_8 = Charset.forName("UTF-8");
        		MultipartEntity bodyData = new MultipartEntity(HttpMultipartMode.STRICT, null, charsetUTF_8);
            	
                // part-1 : authInfo
                String authInfoStr = String.format("{ \"deviceCode\":\"%s\", \"authType\":\"guest\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\" }",
                		                           deviceCode, productName, productVersion, locale);
                StringBody body = new StringBody(authInfoStr, "application/json", charsetUTF_8);
                FormBodyPart part = new FormBodyPart("authInfo", body);
                bodyData.addPart(part); 
                
                // Callers normally reach this through responseJsonFromRequest, which calls
                // sendRequest and then parses the stored response.
                result = postRequest(postURL, bodyData);
        	}
        	catch (UnsupportedEncodingException e){
        		CmLog.error(e, "NsCollaboURLConnectionForCreateUniqueID.sendRequest");
        		// Encoding failures are rethrown as NsCollaboServiceException with error code
        		// "encoding" and an empty message.
        		throw new NsCollaboServiceException(0, "encoding", "", e);
        	}
        } // if ( deviceCode != null && deviceCode.length() != 0 ) {

        return result;
    }
}
