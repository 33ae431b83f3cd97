/*
 * Element kinds with fixed integer codes from -1 to 4; intValue returns the code regardless of
 * declaration order.
 */
package com.zenvitec.un.draw2.module.element;

import com.zenvitec.un.draw2.library.utility.EnumUtil;

public enum DrElementType implements EnumUtil.UnordinalEnum {
	NONE( -1 ), UNKNOWN( 0 ), STROKE( 1 ), UNIT( 2 ), SHAPE( 3 ), ARROW( 4 );

	private final int _value;

	DrElementType( int v ){ _value = v; }

	@Override
	public int intValue(){ return _value; }
}
