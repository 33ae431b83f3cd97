/*
 * Sends a single entry under the key "group", taken from the group field, beside the common fields
 * the base class adds in stringify.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * ドキュメント共有相手候補リスト取得の為のサーバーへの POST パラメーター。
 */
public class CsGetAllUsersParam extends CsParamBaseAbstract {

	/** サーバーから取得したユーザーが所属する組織の name */
	public String	group;
	
	
	@Override
	protected HashMap<String, Object> getBeanToMap() {
		
		HashMap<String, Object>	params = new HashMap<String, Object>();
		
		params.put("group",	this.group);
		
		return params;
	}
}
