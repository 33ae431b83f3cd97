/*
 * Base class for the media connectors. It extends NsCollaboURLConnection, adds a product-name
 * header to every request, and gives subclasses two helpers that append a UTF-8 text part or a
 * file part to a multipart form. Subclasses implement sendRequest and pass the finished entity to
 * postRequest, or a URL to getRequest.
 */
package com.zenvitec.media.service;

import com.zenvitec.ns.service.NsCollaboURLConnection;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

class MediaURLConnection extends NsCollaboURLConnection {
	
	/**
	 * Shared charset for the subclasses' multipart entities and for every text part.
	 */
	protected static Charset _utf8 = Charset.forName("UTF-8");
	
	public MediaURLConnection(MediaBgTask task) {
		super(task);
	}
	
	@Override
	protected void addFieldToRequestHeader(HttpUriRequest method) {
		method.addHeader(MediaServiceConstants.POST_MEDIA_PARAM_PRODUCT_NAME,	"Android-Draw-G-P");
	}
	
	protected static void addContent(MultipartEntity multipartEntity, String name, String value) throws UnsupportedEncodingException {
		// ボディー部の送信に UTF-8 を使う。
		StringBody sc = new StringBody(value, "text/plain", _utf8);
		FormBodyPart fbp = new FormBodyPart(name, sc);
		multipartEntity.addPart(fbp);
	}
	
	/**
	 * Adds the file under the given name, with mineType passed as its content type.
	 */
	protected static void addContent(MultipartEntity multipartEntity, String name, File file, String mineType) {
		FileBody sc = new FileBody(file, mineType);
		FormBodyPart fbp = new FormBodyPart(name, sc);
		multipartEntity.addPart(fbp);
	}
	
}
