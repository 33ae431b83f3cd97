/*
 * Mutable box holding one value of type T, null when built without an argument.
 */
package com.zenvitec.sd;

public class SdValue<T>
{
	private T m_value;

	public SdValue()
	{
		this(null);
	}

	public SdValue(T aValue)
	{
		m_value = aValue;
	}

	public void setValue(T aValue)
	{
		m_value = aValue;
	}

	public T getValue()
	{
		return m_value;
	}
}
