/*
 * A generic handler that is called with one event argument.
 */
package com.zenvitec.cm;

/**
 * CmEventListener に登録するイベントハンドラ.
 */
public interface ICmEventHandler<T> {
	void invoke(T arg);
}
