/*
 * Declares callbacks for a user login step: done, view destroyed, and the cancel, re-entry, login
 * and forgot-password buttons. The last two carry a map, and the keys declared for it are mail
 * address, password and savepassword.
 */
package com.zenvitec.nt.cabinet.user;

import java.util.Map;

public interface LoginUserTaskCallBack {
	
	public abstract void OnDone_LoginUserTaskcallback();
	public abstract void OnDestroyView_LoginUserTaskCallBack();
	
	public abstract void OnClickLoginButton_LoginUserTaskCallBack( Map<String, Object> mapData );
	public abstract void OnClickCancelButton_LoginUserTaskCallBack();
	public abstract void OnClickReentryButton_LoginUserTaskCallBack();
	public abstract void OnClickForgotPassButton_LoginUserTaskCallBack( Map<String, Object> mapData );
	
	static final String Key_Mailaddress = "mailaddress";
	static final String Key_Password = "password";
	static final String Key_SavePassword = "savepassword";
}
