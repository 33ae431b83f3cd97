/*
 * Sends the media file itself after tentative registration. It posts a UTF-8 multipart form
 * carrying the product name and version, the record id from registration, and the file at the
 * given path with a MIME type chosen from its extension. It returns false without a request when
 * the path is null or empty, and otherwise postRequest's result.
 */
package com.zenvitec.media.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.service.NsCollaboServiceException;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

class MediaUpload extends MediaURLConnection {
	
    private String _shareFile;
    public String getShareFile() {
        return _shareFile;
    }
    public void setShareFile(String value) {
        _shareFile = value;
    }
    
    private String _recordId;
    public String getRecordId() {
        return _recordId;
    }
    public void setRecordId(String value) {
        _recordId = value;
    }
    
    public MediaUpload(MediaBgTask task) {
		super(task);
	}
	
	@Override
	public boolean sendRequest() {
		boolean result = false;
		if(_shareFile == null || _shareFile.length() == 0) {
            return result;
        }
		
		// マルチパートエンティティの作成
		MultipartEntity multipartEntity;
		try {
			multipartEntity = new MultipartEntity(HttpMultipartMode.STRICT, null, _utf8);
			// 送信する情報の作成
			// パラメータの追加
			// file情報の追加
			String extension = CmUtils.getExtension(_shareFile);
			String mineType  = MediaUtil.mimeTypeFromFileExtension(extension);
			
			// URL の作成
			String url = MediaUtil.baseURLForEditIt(MediaServiceConstants.SERVLET_POST_UPLOAD_MEDIA);
			
			addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_PRODUCT_NAME,    "Android-Draw-G-P");// PRODUCT_NAME
			addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_PRODUCT_VERSION, ModelInfo.getProductVersion());
			// No user credentials are sent. The upload is tied to its registration only through
			// this record id.
			addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_RECORD_ID,       _recordId);
			// The file part goes last, after the text fields, under the name mediaFile.
			addContent(multipartEntity, MediaServiceConstants.POST_MEDIA_PARAM_MEDIA_FILE,      new File(_shareFile), mineType);
			
			result = postRequest(url, multipartEntity);
		}
		catch(UnsupportedEncodingException e) {
			CmLog.error(e, "MediaTentativeRegist.sendRequest");
			throw new NsCollaboServiceException(0, "encoding", "", e);
		}
		
		return result;
	}
	
}
