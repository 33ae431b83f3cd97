package com.zenvitec.cs.dc.user;

/**
 * User state codes stored under "userStatus"; values are 1, 2 and 4, and 1 is the default when no
 * status is stored.
 */
public class CsDCUserType {
	//not regisreterd use
	public static final int  USERTYPE_NOT_REGIST = 1;
	
	//registered state but not active user
	public static final int  USERTYPE_REGISTERED_AND_NOT_ACTIVATE = 2;
	
	//active user
	public static final int  USERTYPE_REGISTERD_AND_ACTIVATED = 4;
}
