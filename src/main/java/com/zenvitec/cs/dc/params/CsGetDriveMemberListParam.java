/*
 * The map built here stays empty, so stringify sends only the common fields copied from the shared
 * context.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * ドライブメンバーリスト取得の為のサーバーへの POST パラメーター。
 */
public class CsGetDriveMemberListParam extends CsParamBaseAbstract {
	
	/** ドライブ ID */
	public String driveId;
	
	
	@Override
	protected HashMap<String, Object> getBeanToMap() {
		
		HashMap<String, Object>	params = new HashMap<String, Object>();
		
		return params;
	}
}
