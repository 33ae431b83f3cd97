/*
 * Expiry checkpoints as second counts, for example EXPIRE_IN_1DAY = 1*24*60*60 = 86400; EXPIRED is
 * 0, and NOTYET is Double.MAX_VALUE, which is above every finite checkpoint.
 */
package com.zenvitec.cs.dc.user;

public class CsDCPremiumUserValidateCheckPoint {
	public static final double EXPIRED=0.0;
	public static final double EXPIRE_IN_1DAY=1*24*60*60;
	public static final double EXPIRE_IN_3DAY=3*24*60*60;
	public static final double EXPIRE_IN_7DAY=7*24*60*60;
	public static final double EXPIRE_IN_15DAY=15*24*60*60;
	public static final double EXPIRE_IN_30DAY=30*24*60*60;
	public static final double NOTYET=Double.MAX_VALUE;
}
