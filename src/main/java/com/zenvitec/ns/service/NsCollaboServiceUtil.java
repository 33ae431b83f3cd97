/*
 * Helpers that turn a finished NsCollaboURLConnection into either a parsed JSON map or an
 * NsCollaboServiceException, and that format such an exception into a message for the user.
 * parseResponseJson reads the status code, body bytes and reason phrase the connection stored
 * after its request. messageWithException later joins a loaded string resource with the text and
 * the response and error codes the exception carries.
 */
package com.zenvitec.ns.service;

import android.annotation.SuppressLint;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;

import java.util.Map;

import org.json.JSONObject;

public class NsCollaboServiceUtil
{
	/**
	 * レスポンスコードから成功判定
	 * @param statusCode レスポンスコード
	 * @return ～199 -> false, 200～299 -> true, 300～ -> false
	 */
	static public boolean isSuccessStatusCode(int statusCode)
    {
        return ((200 <= statusCode) && (statusCode < 300));
    }
	/**
	 * Responseの解析
	 * - レスポンスJSONをパース
	 * - responseCodeに応じたエラー
	 * - errorCodeに応じたエラー
	 * @param connection 通信
	 * @return パーズ成功 -> JSON
	 *         パーズ失敗・エラー -> NsCollaboServiceException
	 */
	static public Map<String, Object> parseResponseJson(NsCollaboURLConnection connection)
	{
		Map<String, Object> json = null;
		String errorCode = null;
		String errorMessage = null;

        int responseCode = connection.m_statusCode;
        boolean responseSuccess = NsCollaboServiceUtil.isSuccessStatusCode(connection.m_statusCode);

        // parse jsonResponse
        try{
        	String dataText; 
        	// Only the first getLength() bytes of the buffer are decoded, as UTF-8, before being
        	// handed to JSONObject.
        	dataText = new String(connection.m_responseData.getByteArray(), 0, connection.m_responseData.getLength(), "UTF-8");
        	JSONObject jsonObject = new JSONObject(dataText);
        	json = CmJson.createMapFromJson(jsonObject);
        	
        	CmLog.debug("[MMJNsCollaboServiceUtil]Response JSON=\n%s", dataText);
        }
        catch ( Exception e){
        	// A body that is not JSON fails the call even on a 2xx status: a 200 with an HTML body
        	// throws (200, "0", "invalid response json."), while a 404 with HTML keeps the
        	// server's reason phrase as the message.
        	errorCode = "0";
        	if (responseSuccess) {
        		errorMessage = "invalid response json.";
        	}
        	else {
        		errorMessage = connection.m_responseReasonPhrase;
        	}
        	responseSuccess = false;
        }
        
		if ( ! responseSuccess ){
			// case error
			if ( json != null ){
        		errorCode = CmUtils.toString(json.get("errorCode"));
        		errorMessage = CmUtils.toString(json.get("errorMessage"));
        	}
			throw new NsCollaboServiceException(responseCode, errorCode, errorMessage);
		}
		return json; 
	}
	/**
	 * Lint's locale warning is suppressed because String.format below runs with the default
	 * locale.
	 */
	@SuppressLint("DefaultLocale")
	static public String messageWithException(Exception ex , int msgid) {
		
		int responseCode = 0;
		String errorCode = "0";
		String errorMessage = ex.getMessage();
		
		// Only NsCollaboServiceException carries codes; any other exception is shown with the
		// defaults (0:0).
		if (ex instanceof NsCollaboServiceException) {
			
			responseCode =((NsCollaboServiceException)ex).getResponseCode();
			errorCode = ((NsCollaboServiceException)ex).getErrorCode();
		}
		
		String message = CmUtils.loadString(msgid);
		// With the resource text "Failed", message "timeout" and codes 0 and "0" the result is
		// "Failed\ntimeout(0:0)"; with a null or empty message it is "Failed\n(0:0)".
		if ( errorMessage != null && errorMessage.length() > 0 ){
			return String.format("%s\n%s(%d:%s)", message, errorMessage, responseCode, errorCode);
		}
		else {
			return String.format("%s\n(%d:%s)", message, responseCode, errorCode);
		}

	}
}
