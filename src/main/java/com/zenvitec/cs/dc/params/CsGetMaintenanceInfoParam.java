/*
 * Carries one flag, fixed at construction and read back through isForDCUser, while getBeanToMap
 * returns null instead of a map.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * クラウドストレージサーバーのメンテナンス情報のPOSTパラメーター
 */
public class CsGetMaintenanceInfoParam extends CsParamBaseAbstract {

	boolean m_forDCUser;
	
	public CsGetMaintenanceInfoParam(boolean forDCUser) {
		m_forDCUser = forDCUser;
	}
	
	public boolean isForDCUser() {
		return m_forDCUser;
	}
	
	@Override
	protected HashMap<String, Object> getBeanToMap() {
		return null;
	}

}
