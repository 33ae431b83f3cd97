/*
 * Holds one char that a called method can set for its caller; it starts as the zero char.
 */
package com.zenvitec.cm.mutable;

public class MutableChar {
	private char _value;
	
	public MutableChar() {
		_value = '\0';
	}
	
	public MutableChar(char value) {
		_value = value;
	}
	
	public char getValue() { return _value; }
	public void setValue(char value) { _value = value; }
}
