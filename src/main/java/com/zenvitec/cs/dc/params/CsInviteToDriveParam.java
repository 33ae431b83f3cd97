/*
 * Builds the request body for inviting addresses to a drive: getBeanToMap returns a new map with
 * emailList and message.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ドライブへのメンバー招待の為のサーバーへの POST パラメーター。
 */
public class CsInviteToDriveParam extends CsParamBaseAbstract {

	/** ドライブ ID */
	public String driveId;
	
	/** 招待するメールアドレスと種別 ({email, type}) のリスト */
	public List<Map<String, Object>> emailList;
	
	/** 招待メッセージ */
	public String message;
	
	
	/**
	 * driveId goes in the request path, not in this map.
	 */
	@Override
	protected HashMap<String, Object> getBeanToMap() {
		
		HashMap<String, Object>	params = new HashMap<String, Object>();
		
		// Both keys are put even when their values are null, unlike CsReInviteToDriveParam, which
		// leaves out a null message.
		params.put("emailList",	this.emailList);
		params.put("message",	this.message);
		
		return params;
	}
}
