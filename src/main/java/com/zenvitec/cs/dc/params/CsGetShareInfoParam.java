/*
 * Adds no fields of its own, but replaces the context timezone with the system timezone.
 */
package com.zenvitec.cs.dc.params;

import com.zenvitec.lb.LbInAppPurchaseUtils;

import java.util.HashMap;

/**
 * 共有情報取得の為のサーバーへの POST パラメーター。
 */

public class CsGetShareInfoParam extends CsParamBaseAbstract {
	
	/**
	 * The base constructor has already set m_timezone by this point, so this assignment wins and
	 * stringify sends the system value.
	 */
	public CsGetShareInfoParam() {
		// タイムゾーンはシステムのタイムゾーンで上書きする
		m_timezone = LbInAppPurchaseUtils.systemTimeZone();
	}

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		
		HashMap<String, Object>	params = new HashMap<String, Object>();
		
		return params;
	}
}
