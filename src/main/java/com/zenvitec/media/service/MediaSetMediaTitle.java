/*
 * Posts new titles for one or more media records in a single multipart request. The caller fills a
 * map from record id to title. sendRequest adds the stored login name, user id and logged-in
 * password when present, then the product name and version and the time zone, then one numbered
 * recordId/title pair per map entry. It returns false without a request when no user info is
 * stored.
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
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;

class MediaSetMediaTitle extends MediaURLConnection {
    
    // ディクショナリキーが record id
    // そのバリューが title String
    private Map<String, String> _titles;
    public Map<String, String> getTitles() {
        return _titles;
    }
    public void setTitles(Map<String, String> value) {
        _titles = value;
    }
    
    public MediaSetMediaTitle(MediaBgTask task) {
        super(task);
    }
    
    @Override
    public boolean sendRequest() {
        boolean result = false;
        
        CsDCUserInfoSettings csDCUserInfoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        CsDCUserInfo csDCUserInfo = csDCUserInfoSettings.getUserInfo();
        // Without stored user info, the whole body is skipped and false is returned.
        if(csDCUserInfo != null) {
            // URL の作成
            String url = MediaUtil.baseURLForEditIt(MediaServiceConstants.SERVLET_POST_SET_MEDIA_TITLE);
            // マルチパートエンティティの作成
            MultipartEntity multipartEntity;
            try {
                // This entity uses the default constructor, with no STRICT mode or charset given.
                // Each text part still gets UTF-8 through addContent.
                multipartEntity = new MultipartEntity();
                
                // Credential parts are added only for non-null values. Here the email is sent as
                // loginName, and the password comes from loginedPassword rather than password.
                if(csDCUserInfo.email != null)
                    addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_LOGIN_NAME,      csDCUserInfo.email);
                if(csDCUserInfo.userId != null)
                    addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_USER_ID,         csDCUserInfo.userId);
                if(csDCUserInfo.loginedPassword != null)
                    addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_PASSWORD,        csDCUserInfo.loginedPassword);
                
                addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_PRODUCT_NAME,    "Android-Draw-G-P");// PRODUCT_NAME
                addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_PRODUCT_VERSION, ModelInfo.getProductVersion());
                addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_TIME_ZONE,       LbInAppPurchaseUtils.systemTimeZone());
                
                // Indexes start at 0 and follow the map's iteration order. A map iterated as a→X,
                // b→Y gives recordId0=a, title0=X, recordId1=b, title1=Y.
                int serialNumber = 0;
                // _titles must be set before sending. An empty map posts only the common fields.
                for(Map.Entry<String, String> entry : _titles.entrySet()) {
                    String recordId = entry.getKey();
                    String title = entry.getValue();
                    addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_RECORD_ID + serialNumber, recordId);
                    addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_TITLE     + serialNumber, title);
                    ++ serialNumber;
                }
            }
            catch(UnsupportedEncodingException e) {
                CmLog.error(e, "MediaTentativeRegist.sendRequest");
                // Encoding failures are rethrown as NsCollaboServiceException rather than returned
                // as false.
                throw new NsCollaboServiceException(0, "encoding", "", e);
            }
            
            result = postRequest(url, multipartEntity);
        }
        
        return result;
    }
    
}
