/*
 * Sends the account password under "password", together with the common fields that stringify adds
 * from the base class.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * ユーザーデータ退会の為のサーバーへの POST パラメーター。
 */
public class CsWithdrawParam extends CsParamBaseAbstract {

	/** パスワード */
	public String	password;
	

	@Override
	protected HashMap<String, Object> getBeanToMap() {

		HashMap<String, Object>	params = new HashMap<String, Object>();
		
		params.put("password", 	this.password);
		
		return params;
	}
}
