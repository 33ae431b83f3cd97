package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * ユーザーの UserEntry と DriveEntry を取得の為のサーバーへの POST パラメーター。
 */
public class CsGetDriveEntryParam extends CsParamBaseAbstract {

	/**
	 * This request has no parameters of its own; only the common keys are sent.
	 */
	@Override
	protected HashMap<String, Object> getBeanToMap() {
		
		HashMap<String, Object>	params = new HashMap<String, Object>();
		
		return params;
	}
}
