/*
 * Posts a request for the media list, built from the stored user's ID and password, a fixed
 * product name, the product version and the system time zone. sendRequest reads the stored user
 * info, builds a form body with addCgiParam joined by '&', and returns whatever postRequest
 * reports.
 */
package com.zenvitec.media.service;

import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.noteanytime.ModelInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.entity.StringEntity;

class MediaGetList extends MediaURLConnection {
	
	public MediaGetList(MediaBgTask task) {
		super(task);
	}
	
	@Override
	public boolean sendRequest() {
		boolean result = false;
		
		CsDCUserInfoSettings csDcUserInfoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo csDCUserInfo = csDcUserInfoSettings.getUserInfo();
		// With no stored user, false is returned before any request is sent.
		if (csDCUserInfo == null) {
			return result;
		}
		
		// URL の作成 (パラメータはパスワードを含むため URL ではなくボディーで送る)
		String url = MediaUtil.baseURLForEditIt(MediaServiceConstants.SERVLET_GET_MEDIA_LIST);
		StringBuilder task = new StringBuilder();
		addCgiParam(task, MediaServiceConstants.POST_MEDIA_PARAM_USER_ID,         csDCUserInfo.userId);
		task.append('&');
		addCgiParam(task, MediaServiceConstants.POST_MEDIA_PARAM_PASSWORD,        csDCUserInfo.password);
		task.append('&');
		addCgiParam(task, MediaServiceConstants.POST_MEDIA_PARAM_PRODUCT_NAME,    "Android-Draw-G-P");
		task.append('&');
		addCgiParam(task, MediaServiceConstants.POST_MEDIA_PARAM_PRODUCT_VERSION, ModelInfo.getProductVersion());
		task.append('&');
		addCgiParam(task, MediaServiceConstants.POST_MEDIA_PARAM_TIME_ZONE,       LbInAppPurchaseUtils.systemTimeZone());
		
		// The body is sent as UTF-8, the same charset addCgiParam encodes values with.
		StringEntity body = new StringEntity(task.toString(), "UTF-8");
		body.setContentType("application/x-www-form-urlencoded");
		result = postRequest(url, body);
		
		return result;
	}
	
	void addCgiParam(StringBuilder url, String name, String value) {
		url.append(name);
		url.append('=');
		try {
			// Only the value is percent-encoded, so a space becomes '+' and '&' becomes %26, and a
			// value cannot split the body into extra parameters.
			url.append(URLEncoder.encode(value, "UTF-8"));
		}
		catch(UnsupportedEncodingException e) {
			// 発生しない前提
		}
	}
	
}
