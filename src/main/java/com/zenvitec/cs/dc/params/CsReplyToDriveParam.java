/*
 * Sends the accept or decline answer as the boolean "isAccept" entry, and stringify in the base
 * class adds the common fields.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * ドライブ共有命令の応答回答の為のサーバーへの POST パラメーター。
 */
public class CsReplyToDriveParam extends CsParamBaseAbstract {
	
	/** ドライブ ID */
	public String driveId;
	
	/** 応答回答 */
	public boolean isAccept;
	
	
	@Override
	protected HashMap<String, Object> getBeanToMap() {
		
		HashMap<String, Object>	params = new HashMap<String, Object>();
		
		params.put("isAccept",	this.isAccept);
		
		return params;
	}
}
