/*
 * Negative integer status codes under a Login heading, from -1 to -6 plus -10; the constants carry
 * no description beyond their values.
 */
package com.zenvitec.ns.socket;

public class NsCollaboSocketErrorConstants {
	
	// Login
	public static final int COLLABO_SV_LOGINROOM_STATUS_MINUS1 = -1;
	public static final int COLLABO_SV_LOGINROOM_STATUS_MINUS2 = -2;
	public static final int COLLABO_SV_LOGINROOM_STATUS_MINUS3 = -3;
	public static final int COLLABO_SV_LOGINROOM_STATUS_MINUS4 = -4;
	public static final int COLLABO_SV_LOGINROOM_STATUS_MINUS5 = -5;
	public static final int COLLABO_SV_LOGINROOM_STATUS_MINUS6 = -6;
	public static final int COLLABO_SV_LOGINROOM_STATUS_MINUS10 = -10;
	
}
