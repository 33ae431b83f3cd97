/*
 * A callback that takes three arguments of separate types and returns nothing.
 */
package com.zenvitec.cm;

public interface IAction3<T1, T2, T3> {
	void perform(T1 arg1, T2 arg2, T3 arg3);
}
