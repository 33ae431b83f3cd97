/*
 * Holds a list of name/value pairs supplied by the caller and returns that same list from
 * getParamDic, while getBeanToMap returns null, so the pairs are not part of any map.
 */
package com.zenvitec.cs.dc.params;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;

/**
 * サーバーへの実機課金用の POST パラメーター。
 */

public class CsPurchaseParam extends CsParamBaseAbstract {

	public CsPurchaseParam(ArrayList<NameValuePair> paramDic) {
		m_paramDic = paramDic;
	}
	
	private ArrayList<NameValuePair> m_paramDic;
	
	public ArrayList<NameValuePair> getParamDic() {
		return m_paramDic;
	}

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		return null;
	}
}
