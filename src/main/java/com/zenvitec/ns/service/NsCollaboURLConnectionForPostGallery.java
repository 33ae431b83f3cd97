/*
 * Uploads a shared document with its thumbnail to a gallery endpoint whose host comes from user
 * defaults rather than from the inherited baseURL. sendRequest checks the required fields and
 * builds the URL with baseURLForEditIt. It then fills a UTF-8 multipart form in this order: a
 * fixed command, room ID, product name and version, an empty encryptedHash, title, text, time
 * zone, the document file and a JPEG image. It returns postRequest's result, and encoding failures
 * are logged and rethrown as NsCollaboServiceException.
 */
package com.zenvitec.ns.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class NsCollaboURLConnectionForPostGallery extends
		NsCollaboURLConnection {

	public NsCollaboURLConnectionForPostGallery(NsCollaboBgTaskBase task) {
		super(task);
	}

	// <<ivar>>
	public String roomId;				// ルームID
	public String shareFile;			// ファイルのパス
	public String title;				// タイトル
	public String text;					// テキスト
	public byte[] thumbnailData;		// サムネイルイメージ

	// <<protected>>
	/*
	 * ギャラリー投稿先のURLを作る (先頭の/は取り除く)
	 */
	protected String baseURLForEditIt(String uri){
		// A stored server setting overrides the built-in default host. The host is joined to the
		// path with no separator, so it needs its own trailing slash.
		String servletHost = NtUserDefaults.getInstance().getStringValue(NtUserDefaultsConstants.Keys.DEV_EDITIT_SERVER, "https://cabinet.example/");

		StringBuilder sb = new StringBuilder(servletHost);
		// Dropping one leading slash avoids a doubled slash: "/gallery/x" and "gallery/x" both
		// yield the host followed by gallery/x.
		if( uri.startsWith("/") ){
			sb.append(uri.substring(1));
		}else{
			sb.append(uri);
		}
		
		return sb.toString();
	}

	// <<public>>
	@Override
	public boolean sendRequest() {
		// パラメータ検査
		if( roomId == null || roomId.length() == 0
		 || shareFile == null || shareFile.length() == 0
		 || thumbnailData == null 
		 ){
			// roomId and shareFile must be non-empty and thumbnailData non-null. title and text
			// may be null because they are replaced with empty strings below.
			return false;
		}

		// URL作成
		String url = baseURLForEditIt("gallery/PostForShareAnytime");

		try {
			// リクエストパラメータ作成
			Charset charset = Charset.forName("UTF-8");
	        MultipartEntity data = new MultipartEntity(HttpMultipartMode.STRICT, null, charset);

	    	FormBodyPart part = null;
	        StringBody body = null;

	        // (1) cmd : カテゴリを決め打ち
	        body = new StringBody("post", charset); // post しか使わない
	    	part = new FormBodyPart("cmd", body);
	        data.addPart(part);

	        // (2) roomId
	        body = new StringBody(roomId, "text/plain", charset);
	    	part = new FormBodyPart("roomId", body);
	        data.addPart(part);

	        // (3) productName
	        String appName  = "Android-Draw-G-P";
	    	body = new StringBody(appName, "text/plain", charset);
	    	part = new FormBodyPart("productName", body);
	        data.addPart(part);

	        // (4) productVersion
	        String appVer  = ModelInfo.getProductVersion();
	    	body = new StringBody(appVer, "text/plain", charset);
	    	part = new FormBodyPart("productVersion", body);
	        data.addPart(part);

	        // (5) encryptedHash : 空文字を送る
	    	body = new StringBody("", "text/plain", charset);
	    	part = new FormBodyPart("encryptedHash", body);
	    	data.addPart(part);

	        // (6) title : タイトルはnullの場合空文字を送る
	    	String ttl = title;
	    	if( ttl == null ){
	    		ttl = "";
	    	}
	    	body = new StringBody(ttl, "text/plain", charset);
	    	part = new FormBodyPart("title", body);
	    	data.addPart(part);


	        // (7) text : コメントはnullのときは空文字を送る
	    	String cmt = text;
	    	if( cmt == null ){
	    		cmt = "";
	    	}
	    	body = new StringBody(cmt, "text/plain", charset);
	    	part = new FormBodyPart("text", body);
	    	data.addPart(part);

	        // (9) timezone
	    	String timezone = null;
	        // The system time zone string is sent as a plain-text part.
	        timezone = LbInAppPurchaseUtils.systemTimeZone();
            body = new StringBody(timezone, "text/plain", charset);
            part = new FormBodyPart("timezone", body);
            data.addPart(part);

	        // (10) document : ファイルを送る
	        File fp = new File(shareFile); 
	    	FileBody fileBody = new FileBody(fp, "application/vnd.zenvitec.atshare");
	        part = new FormBodyPart("document", fileBody);
	        data.addPart(part);

	        // (11) image : jpgを送る
	    	ByteArrayBody imageBody = new ByteArrayBody(thumbnailData, "image/jpeg");
	        part = new FormBodyPart("image", imageBody);
	        data.addPart(part);

	        // 実リクエスト実行
	        return postRequest(url, data);
        } catch (UnsupportedEncodingException e) {
        	CmLog.error(e, "NsCollaboURLConnectionForPostGallery.sendRequest");
        	throw new NsCollaboServiceException(0, "encoding", "", e);
        }
	}
}
