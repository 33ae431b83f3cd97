/*
 * Builds the user information update body: getBeanToMap copies five public fields into a new map
 * under the same names.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * ユーザー情報更新の為のサーバーへの PUT パラメーター。
 */
public class CsUpdateUserInfoParam extends CsParamBaseAbstract {

	/** メールアドレス */
	public String	email;
	
	/** パスワード */
	public String	password;
	
	/** ニックネーム */
	public String	name;
	
	/** 更新するロケール */
	public String	updateLocale;
	
	/** 更新するタイムゾーン */
	public String	updateTimezone;
	

	@Override
	protected HashMap<String, Object> getBeanToMap() {

		HashMap<String, Object>	params = new HashMap<String, Object>();
		
		// Every key is put, null or not, so updating only the name still yields a five-entry map
		// whose other four values are null.
		params.put("email", 			this.email);
		params.put("password", 			this.password);
		params.put("name", 				this.name);
		params.put("updateLocale", 		this.updateLocale);
		params.put("updateTimezone", 	this.updateTimezone);
		
		return params;
	}
}
