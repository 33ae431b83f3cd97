/*
 * Builds the password reset request body: a new map with email as its only key, present even when
 * null.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * パスワード再発行の為のサーバーへの POST パラメーター。
 */
public class CsResetPasswordParam extends CsParamBaseAbstract {

	/** メールアドレス */
	public String	email;
	

	@Override
	protected HashMap<String, Object> getBeanToMap() {

		HashMap<String, Object>	params = new HashMap<String, Object>();
		
		params.put("email", 	this.email);
		
		return params;
	}
}
