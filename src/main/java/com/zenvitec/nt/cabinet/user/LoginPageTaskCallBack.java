/*
 * Declares callbacks for a login page: done, view destroyed, and the cancel, re-entry and login
 * buttons, where the login button carries a map. It also declares three key string constants.
 */
package com.zenvitec.nt.cabinet.user;

import java.util.Map;

public interface LoginPageTaskCallBack {
	
	public abstract void OnDone_LoginPageTaskcallback();
	public abstract void OnDestroyView_LoginPageTaskCallBack();
	
	public abstract void OnClickLoginButton_LoginPageTaskCallBack( Map<String, Object> mapData );
	public abstract void OnClickCancelButton_LoginPageTaskCallBack();
	public abstract void OnClickReentryButton_LoginPageTaskCallBack();
	
	static final String Key_LoginName = "loginname";
	static final String Key_CoLoginId = "cologinid";
	static final String Key_Password = "password";

}
