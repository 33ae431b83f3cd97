/*
 * Builds the request body for changing drive members' types; getBeanToMap returns a new map
 * holding only userList.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ドライブメンバーの種別変更の為のサーバーへの POST パラメーター。
 */
public class CsUpdateMemberTypeParams extends CsParamBaseAbstract {

	/** ドライブ ID */
	public String driveId;
	
	/** 変更するユーザー ({id, name, type}) のリスト */
	public List<Map<String, Object>> userList;
	
	
	/**
	 * driveId goes in the request path, not in this map.
	 */
	@Override
	protected HashMap<String, Object> getBeanToMap() {
		
		HashMap<String, Object>	params = new HashMap<String, Object>();
		
		// Put even when null; the list is shared with this object, not copied.
		params.put("userList",	this.userList);
		
		return params;
	}
}
