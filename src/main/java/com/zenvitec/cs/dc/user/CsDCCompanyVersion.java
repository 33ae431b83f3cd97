/*
 * Holds the integer constant 1 used as the first company version.
 */
package com.zenvitec.cs.dc.user;

public class CsDCCompanyVersion {
	static final public int COMPANYVERSION_FIRST=1;
}
