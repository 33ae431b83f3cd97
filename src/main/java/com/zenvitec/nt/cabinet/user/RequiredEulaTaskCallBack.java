/*
 * Declares callbacks for a required EULA step: view destroyed, done, and the yes and no buttons.
 * It also declares a key for the user's mail address.
 */
package com.zenvitec.nt.cabinet.user;

public interface RequiredEulaTaskCallBack {
	
	public abstract void OnDestroyView_RequiredEulaTaskCallBack();
	
	public abstract void OnDone_RequiredEulaTaskCallBack();
	
	public abstract void OnClickYesButton_RequiredEulaTaskCallBack();
	public abstract void OnClickNoButton_RequiredEulaTaskCallBack();
	
	static final String Key_User_Mailaddress = "mailaddress";

}
