/*
 * Holds one int that a called method can set for its caller; it starts as 0.
 */
package com.zenvitec.cm.mutable;

public class MutableInt {
	private int _value;
	
	public MutableInt() {
		_value = 0;
	}
	
	public MutableInt(int value) {
		_value = value;
	}
	
	public int getValue() { return _value; }
	public void setValue(int value) { _value = value; }
}
