/*
 * Builds and posts a delete request for one media record. The stored user id and password, product
 * name and version, time zone and record id go into a UTF-8 multipart form, which is posted to the
 * delete servlet. The caller sets the record id before calling sendRequest. The result is
 * postRequest's return value.
 */
package com.zenvitec.media.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.service.NsCollaboServiceException;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

class MediaDelete extends MediaURLConnection {
	
    private String _recordId;
    public String getRecordId() {
        return _recordId;
    }
    public void setRecordId(String value) {
        _recordId = value;
    }
    
	public MediaDelete(MediaBgTask task) {
		super(task);
	}
	
	@Override
	public boolean sendRequest() {
		boolean result = false;
		// A null or empty record id, or missing stored user info, returns false without any
		// network call.
		if(_recordId == null || _recordId.length() == 0) {
			return result;
		}
		
		CsDCUserInfoSettings csDcUserInfoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo csDCUserInfo = csDcUserInfoSettings.getUserInfo();
		if(csDCUserInfo == null) {
			return result;
		}
		
		// URL の作成
		String url = MediaUtil.baseURLForEditIt(MediaServiceConstants.SERVLET_POST_DELETE_MEDIA);
		// マルチパートエンティティの作成
		MultipartEntity multipartEntity;
		try {
			multipartEntity = new MultipartEntity(HttpMultipartMode.STRICT, null, _utf8);
			
			addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_USER_ID,         csDCUserInfo.userId);
			addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_PASSWORD,        csDCUserInfo.password);
			addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_PRODUCT_NAME,    "Android-Draw-G-P");// PRODUCT_NAME
			addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_PRODUCT_VERSION, ModelInfo.getProductVersion());
			addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_TIME_ZONE,       LbInAppPurchaseUtils.systemTimeZone());
			// The record id is sent under the indexed name recordId0, so each request carries
			// exactly one record.
			addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_RECORD_ID_0,     _recordId);
		}
		catch(UnsupportedEncodingException e) {
			CmLog.error(e, "MediaDelete.sendRequest");
			// An encoding failure is logged and rethrown as NsCollaboServiceException, so the
			// caller sees an exception instead of false.
			throw new NsCollaboServiceException(0, "encoding", "", e);
		}
		
		result = postRequest(url, multipartEntity);
		
		return result;
	}
	
}
