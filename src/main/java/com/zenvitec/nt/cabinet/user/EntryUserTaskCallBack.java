/*
 * Declares callbacks for a user entry step: done, dismiss, a cancel button, and an entry button
 * that carries a map. It also declares key constants for nickname, mail address and password.
 */
package com.zenvitec.nt.cabinet.user;

import java.util.Map;

public interface EntryUserTaskCallBack {
	
	public abstract void OnDone_EntryUserTaskCallBack();
	public abstract void OnDismiss_EntryUserTaskCallBack();
	
	public abstract void OnClickEntryButton_EntryUserTaskCallBack( Map<String, Object> mapData );
	public abstract void OnClickCancelButton_EntryUserTaskCallBack();
	
	static final String Key_Nickname = "nickname";
	static final String Key_Mailaddress = "mailaddress";
	static final String Key_Password = "password";

}
