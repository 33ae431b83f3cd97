/*
 * Maps coLoginId under the same key, and stringify then adds the common fields and turns the map
 * into JSON.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * サーバー URL 取得の為のサーバーへの POST パラメーター。
 */
public class CsGetServerUrlParam extends CsParamBaseAbstract {

	/** ログイン ID */
	public String	coLoginId;
	
	
	@Override
	protected HashMap<String, Object> getBeanToMap() {
		
		HashMap<String, Object>	params = new HashMap<String, Object>();
		
		params.put("coLoginId", 		this.coLoginId);
		
		return params;
	}
}
