/*
 * A reference-counting contract in which each addRef is matched by one release.
 */
package com.zenvitec.cm;

/**
 * 参照カウントで共有されるリソース.
 * addRef で参照を増やし、release で減らす。最後の release で解放される。
 */
public interface ISharedResource {
	void addRef();
	void release();
}
