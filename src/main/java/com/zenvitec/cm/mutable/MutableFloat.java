/*
 * Holds one float that a called method can set for its caller; it starts as 0.
 */
package com.zenvitec.cm.mutable;

public class MutableFloat {
	private float _value;
	
	public MutableFloat() {
		_value = 0.0f;
	}
	
	public MutableFloat(float value) {
		_value = value;
	}
	
	public float getValue() { return _value; }
	public void setValue(float value) { _value = value; }
}
