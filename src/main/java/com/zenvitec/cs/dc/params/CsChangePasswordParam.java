/*
 * Holds the old and new passwords that getBeanToMap places in the request map.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * パスワード変更の為のサーバーへの POST パラメーター。
 */
public class CsChangePasswordParam extends CsParamBaseAbstract {

	/** 旧パスワード */
	public String passwordOld;
	
	/** 新パスワード */
	public String	passwordNew;

	@Override
	protected HashMap<String, Object> getBeanToMap() {

		HashMap<String, Object>	params = new HashMap<String, Object>();
		
		// The old password is sent under "password" and the new one under "newPassword", not under
		// the field names.
		params.put("password", 	this.passwordOld);
		params.put("newPassword", 	this.passwordNew);

		return params;
	}
}
