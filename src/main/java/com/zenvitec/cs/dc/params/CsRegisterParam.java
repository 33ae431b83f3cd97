/*
 * Builds the registration request body: getBeanToMap copies email, password and name into a new
 * map under the same keys.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * ユーザー登録の為のサーバーへの POST パラメーター。
 */
public class CsRegisterParam extends CsParamBaseAbstract {

	/** メールアドレス */
	public String	email;
	
	/** パスワード */
	public String	password;
	
	/** ニックネーム */
	public String	name;
	

	@Override
	protected HashMap<String, Object> getBeanToMap() {

		HashMap<String, Object>	params = new HashMap<String, Object>();
		
		// Keys are put even for null fields, so the map always has three entries.
		params.put("email", 	this.email);
		params.put("password", 	this.password);
		params.put("name", 		this.name);
		
		return params;
	}
}
