/*
 * Thin static pass-throughs that let the media connectors use NsCollaboServiceUtil's status check,
 * JSON parsing and exception message formatting unchanged.
 */
package com.zenvitec.media.service;

import com.zenvitec.ns.service.NsCollaboServiceUtil;

import java.util.Map;

final class MediaServiceUtil {
    
	public static boolean isSuccessStatusCode(int statusCode) {
		return NsCollaboServiceUtil.isSuccessStatusCode(statusCode);
	}
	
	public static Map<String, Object> parseResponseJson(MediaURLConnection connector) {
		return NsCollaboServiceUtil.parseResponseJson(connector);
	}
	
	public static String messageWithException(Exception e, int messageId) {
		return NsCollaboServiceUtil.messageWithException(e, messageId);
	}
	
}
