/*
 * Pairs an event name with its CmContext; getParam looks a named value up through the context's
 * getExtData.
 */
package com.zenvitec.dm.fw;

import com.zenvitec.cm.CmContext;

public class DmEventParam {

	private String 		m_name;
	private CmContext 	m_param;
	
	public DmEventParam(String eventName, CmContext param) {
		this.m_name	 = eventName;
		this.m_param = param;
	}
	
	public String getName() {
		return m_name;
	}
	
	public Object getParam(String paramName) {
		return m_param.getExtData(paramName);
	}
}
