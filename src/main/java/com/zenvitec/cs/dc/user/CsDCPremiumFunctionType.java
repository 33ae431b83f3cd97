/*
 * Integer premium function codes; the values 1, 2 and 4 are distinct powers of two.
 */
package com.zenvitec.cs.dc.user;

public class CsDCPremiumFunctionType {
	public static final int UNLIMITEDINK=1;
	public static final int DISKCAPACITY_10GB=2;
	public static final int ENCRYPT_NOTE=4;
	
}
