/*
 * Tag name plus a color, created through beanWithTagName.
 */
package com.zenvitec.sd.beans;

public class SdTagBean extends SdBean
{
	private String m_name;
	private Integer m_color;
	
	public static SdTagBean beanWithTagName(String aTagName, Integer aColor) {
		SdTagBean bean = new SdTagBean();
		bean.m_name = aTagName;
		// A null color is stored as 0, so a freshly built bean never reports a null color.
		if (aColor == null) {
			bean.m_color = 0;
		}
		else {
			bean.m_color = aColor;
		}
		return bean;
	}
	
	private SdTagBean() {
		;
	}

	public String getName()
	{
		return m_name;
	}
	
	public void setName(String aValue)
	{
		m_name = aValue;
	}
	
	public Integer getColor()
	{
		return m_color;
	}
	
	public void setColor(Integer aValue)
	{
		m_color = aValue;
	}
}
