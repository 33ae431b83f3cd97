/*
 * Builds the request body for resending a drive invitation; getBeanToMap returns a map that may be
 * empty.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * ドライブへの招待再送の為のサーバーへの POST パラメーター。
 */
public class CsReInviteToDriveParam extends CsParamBaseAbstract {

	/** ドライブ ID */
	public String driveId;
	
	/** 招待メッセージ (未設定なら送らない) */
	public String message;
	
	
	/**
	 * driveId goes in the request path, not in this map.
	 */
	@Override
	protected HashMap<String, Object> getBeanToMap() {
		
		HashMap<String, Object>	params = new HashMap<String, Object>();
		
		// A null message leaves the map empty rather than holding a null entry.
		if (this.message != null) {
			params.put("message",	this.message);
		}
		
		return params;
	}
}
