/*
 * Sends the end-user licence version being accepted under the key "eulaAgreeVersion", which
 * stringify in the base class merges with the common device fields.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * エンドユーザー利用許諾合意の為のサーバーへの POST パラメーター。
 */
public class CsAgreeEulaParam extends CsParamBaseAbstract {

	/** 許諾するエンドユーザー利用許諾のバージョン */
	public int eulaAgreeVersion;

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		params.put("eulaAgreeVersion", this.eulaAgreeVersion);
		
		return params;
	}
}
