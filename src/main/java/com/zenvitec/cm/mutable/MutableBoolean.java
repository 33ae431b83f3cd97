/*
 * Holds one boolean that a called method can set for its caller; it starts as false.
 */
package com.zenvitec.cm.mutable;

public class MutableBoolean {
	private boolean _value;
	
	public MutableBoolean() {
		_value = false;
	}
	
	public MutableBoolean(boolean value) {
		_value = value;
	}
	
	public boolean getValue() { return _value; }
	public void setValue(boolean value) { _value = value; }
}
