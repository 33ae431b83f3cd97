/*
 * Builds the request body for removing users from a drive: getBeanToMap returns a new map holding
 * only userList.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ドライブからのメンバー除外の為のサーバーへの POST パラメーター。
 */
public class CsExcludeMemberFromDriveParam extends CsParamBaseAbstract {

	/** ドライブ ID */
	public String driveId;
	
	/** 除外するユーザー ({id, name}) のリスト */
	public List<Map<String, Object>> userList;
	
	
	/**
	 * driveId goes in the request path, not in this map.
	 */
	@Override
	protected HashMap<String, Object> getBeanToMap() {
		
		HashMap<String, Object>	params = new HashMap<String, Object>();
		
		// Put even when null, so the key is always present; the list object is shared with this
		// object, not copied.
		params.put("userList",	this.userList);
		
		return params;
	}
}
