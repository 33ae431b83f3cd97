/*
 * Adds a needRecovery flag to the inherited response fields.
 */
package com.zenvitec.cs.dc.response;

public class CsLockUserResponse extends CsResponseBaseAbstract{
	public boolean needRecovery;

}
