/*
 * A callback that takes one argument and returns nothing.
 */
package com.zenvitec.cm;

public interface IAction1<T> {
	void perform(T arg);
}
