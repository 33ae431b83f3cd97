/*
 * Id of an object that others may refer to, compared through isEqualsToId.
 */
package com.zenvitec.ct;

/**
 * 他のオブジェクトへ参照される可能性のあるオブジェクトのIDクラスを表す
 *
 */
public interface CtOID {
	public boolean isEqualsToId(CtOID id);
}
