/*
 * Style kinds with fixed int codes exposed through intValue, so a stored code does not depend on
 * declaration order.
 */
package com.zenvitec.un.draw2.library.style;

import com.zenvitec.un.draw2.library.utility.EnumUtil;

//  物 Declaration =====================================================
//-----------------------------------------------------------------------------
public enum DrStStyleType implements EnumUtil.UnordinalEnum
{
//  物 Constants =======================================================
	
	NONE( -1 ),
	/**
	 * NONE carries -1 and is the fallback DrStStyle uses when a model is not a style model; PEN
	 * carries 0.
	 */
	PEN ( 0  );
	
//  物 Content =========================================================
	
	private final int _value;
	
//  物 Constructor =====================================================
	
	//-------------------------------------------------------------------------
	private DrStStyleType( final int value)
	{
		_value = value;
	}

//  物 Required ========================================================
	
	//-----------------------------------------------------------------------------
	@Override
	public int intValue()
	{
		return _value;
	}
}
