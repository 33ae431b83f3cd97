/*
 * Holds one reference that a called method can replace for its caller; it starts as null.
 */
package com.zenvitec.cm.mutable;

/**
 * 値を書き換えられる入れ物. 出力引数に使う。
 */
public class Mutable<T> {
	private T _value;
	
	public Mutable() {
		_value = null;
	}
	
	public Mutable(T value) {
		_value = value;
	}
	
	public T getValue() { return _value; }
	public void setValue(T value) { _value = value; }
}
