/*
 * Posts the tentative registration that precedes a file upload. It describes the file (MIME type,
 * suffix, title, creation time) and its owner (user, room or drive) without sending the file
 * itself. MediaBgTaskForUpload fills its fields, calls it first, and reads the record id from its
 * reply. sendRequest returns false without a request when the path is empty or no user info is
 * stored.
 */
package com.zenvitec.media.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.service.NsCollaboServiceException;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

class MediaTentativeRegist extends MediaURLConnection {
	
    private String _shareFile;
    public String getShareFile() {
        return _shareFile;
    }
    public void setShareFile(String value) {
        _shareFile = value;
    }
    
    private String _title;
    public String getTitle() {
        return _title;
    }
    public void setTitle(String value) {
        _title = value;
    }
    
    private String _roomId;
    public String getRoomId() {
        return _roomId;
    }
    public void setRoomId(String value) {
        _roomId = value;
    }
    
    private String _driveId;
    public String getDriveId() {
        return _driveId;
    }
    public void setDriveId(String value) {
        _driveId = value;
    }
    
    private String _nickname;
    public String getNickname() {
        return _nickname;
    }
    public void setNickname(String value) {
        _nickname = value;
    }
    
    private Date _date;
    public Date getDate() {
        return _date;
    }
    public void setDate(Date value) {
        _date = value;
    }
    
	public MediaTentativeRegist(MediaBgTask task) {
		super(task);
	}
	
	@Override
	public boolean sendRequest() {
		boolean result = false;
		if(_shareFile == null || _shareFile.length() == 0) {
			return result;
		}
		
		CsDCUserInfoSettings csDcUserInfoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo csDCUserInfo = csDcUserInfoSettings.getUserInfo();
		if(csDCUserInfo == null) {
			return result;
		}
		
		// 情報の作成
		String extension = CmUtils.getExtension(_shareFile);
		String mimeType = MediaUtil.mimeTypeFromFileExtension(extension);
		// extension は "."を含んでいるのでそれを取り除く
		if(extension.length() > 1) {
			extension = extension.substring(1);
		}
		
		// URL の作成
		String url = MediaUtil.baseURLForEditIt(MediaServiceConstants.SERVLET_POST_TENTATIVE_REGIST_MEDIA);
		// マルチパートエンティティの作成
		MultipartEntity multipartEntity;
		try {
			multipartEntity = new MultipartEntity(HttpMultipartMode.STRICT, null, _utf8);
			
			// The nickname is sent as loginName, only when non-null. User id and password are
			// likewise left out when null.
			if(_nickname != null)
			    addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_LOGIN_NAME,    _nickname);
			if(csDCUserInfo.userId != null)
			    addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_USER_ID,       csDCUserInfo.userId);
			if(csDCUserInfo.password != null)
			    addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_PASSWORD,      csDCUserInfo.password);
			
			// Owner type is 0 when neither id is set. A room id takes precedence and gives 1; a
			// drive id alone gives 2. Both ids are still sent when both are set.
			int ownerType = 0;
			if(_roomId != null)
			    ownerType = 1;
			else if(_driveId != null)
			    ownerType = 2;
			addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_OWNER_TYPE,      Integer.toString(ownerType));
			if(_roomId != null)
			    addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_ROOM_ID,      _roomId);
			if(_driveId != null)
			    addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_DRIVE_ID,     _driveId);
			
			addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_PRODUCT_NAME,    "Android-Draw-G-P");// PRODUCT_NAME
			addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_PRODUCT_VERSION, ModelInfo.getProductVersion());
			
			// The value from date2unixtime is multiplied by 1000 and formatted with no decimals,
			// so 12.345 becomes "12345".
			double unixTime = TimeUtils.date2unixtime(_date) * 1000;
			CmLog.debug("media upload time = %.0f", unixTime);
			addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_CREATE_MEDIA_TIME, String.format("%.0f", unixTime));
			
			addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_TIME_ZONE,       LbInAppPurchaseUtils.systemTimeZone());
			addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_CONTENT_TYPE,    mimeType);
			addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_SUFFIX,          extension);
			// The title is added without a null check, unlike the credential fields.
			addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_TITLE,           _title);
		}
		catch(UnsupportedEncodingException e) {
			CmLog.error(e, "MediaTentativeRegist.sendRequest");
			throw new NsCollaboServiceException(0, "encoding", "", e);
		}
		
		result = postRequest(url, multipartEntity);
		
		return result;
	}
	
}
