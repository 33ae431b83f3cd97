/*
 * Builds the login request body from five public fields through getBeanToMap, which copies them
 * into a new map under the same names.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * ログインの為のサーバーへの POST パラメーター。
 */
public class CsLoginParam extends CsParamBaseAbstract {

	/** メールアドレス */
	public String	email;
	
	/** パスワード */
	public String	password;
	
	/** ユーザー ID (再ログイン時) */
	public String	userId;
	
	/** 企業ログイン ID */
	public String	coLoginId;
	
	/** ログイン名 */
	public String	loginName;
	

	@Override
	protected HashMap<String, Object> getBeanToMap() {

		HashMap<String, Object>	params = new HashMap<String, Object>();
		
		// Every key is put, null or not, so a login that sets only userId still yields a map of
		// five entries, four of them null.
		params.put("email", 		this.email);
		params.put("password", 		this.password);
		params.put("userId", 		this.userId);
		params.put("coLoginId", 	this.coLoginId);
		params.put("loginName", 	this.loginName);
		
		return params;
	}
}
