/*
 * Sends the name of the drive to create under "driveName" in a fresh map, to which stringify then
 * adds the common device fields.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * ドライブ作成の為のサーバーへの POST パラメーター。
 */
public class CsCreateDriveParam extends CsParamBaseAbstract {
	
	/** ドライブ名 */
	public String driveName;
	
	@Override
	protected HashMap<String, Object> getBeanToMap() {
		
		HashMap<String, Object>	params = new HashMap<String, Object>();
		
		params.put("driveName", 		this.driveName);
		
		return params;
	}
}
