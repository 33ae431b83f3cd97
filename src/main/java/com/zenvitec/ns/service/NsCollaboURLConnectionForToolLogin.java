/*
 * Posts a tool login as a URL-encoded UTF-8 form of email, password, current locale and system
 * time zone. The path is built by the inherited baseURLForMMJEditor2, and postRequest's result is
 * returned; encoding failures are logged and rethrown as NsCollaboServiceException.
 */
package com.zenvitec.ns.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.nt.NtLocaleUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class NsCollaboURLConnectionForToolLogin extends NsCollaboURLConnection {

	public NsCollaboURLConnectionForToolLogin(NsCollaboBgTaskBase task) {
		super(task);
	}

	// <<ivar>>
	public String companyId;			// 企業ID
	public String email;				// メールアドレス (必須)
	public String password;				// パスワード (必須)

	// <<public>>
	@Override
	public boolean sendRequest() {
		// パラメータ検査
		if( email == null || password == null ){
			// Only null is rejected here; empty strings still produce a request.
			return false;
		}

		// URL作成
		String url = baseURLForMMJEditor2("mmjeditor2/CosmosToolLogin");

		try {
			// パラメータ作成
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			// Parameters are added in a fixed order, and the form entity encodes them with the
			// UTF-8 charset given at its construction.
			params.add( new BasicNameValuePair("email", email) );
			params.add( new BasicNameValuePair("password", password) );
			String locale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());
			params.add( new BasicNameValuePair("locale", locale) );
			String timezone = LbInAppPurchaseUtils.systemTimeZone();
			params.add( new BasicNameValuePair("timezone", timezone) );

			// 実リクエスト実行
			return postRequest(url, new UrlEncodedFormEntity(params, "UTF-8"));

		} catch (UnsupportedEncodingException e) {
			CmLog.error(e, "NsCollaboURLConnectionForToolLogin.sendRequest");
			throw new NsCollaboServiceException(0, "encoding", "", e);
		}
	}
}
