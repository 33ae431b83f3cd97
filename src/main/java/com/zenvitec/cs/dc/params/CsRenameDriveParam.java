/*
 * Builds the request body for renaming a drive; getBeanToMap returns a new map with both driveId
 * and driveName.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * ドライブ名変更の為のサーバーへの POST パラメーター。
 */
public class CsRenameDriveParam extends CsParamBaseAbstract {
	
	/** ドライブ ID */
	public String driveId;
	
	/** 新しいドライブ名 */
	public String driveName;
	
	
	/**
	 * The rename path is fixed, so driveId goes in the body with the new name.
	 */
	@Override
	protected HashMap<String, Object> getBeanToMap() {
		
		HashMap<String, Object>	params = new HashMap<String, Object>();
		
		// Both go in even when null, so the map always has two entries.
		params.put("driveId",		this.driveId);
		params.put("driveName",		this.driveName);
		
		return params;
	}
}
