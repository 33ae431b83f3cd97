/*
 * Provides the same four default handlers as the activity variant, but without an Activity
 * argument. Each method only logs its own name through CmLog.error, and instances are
 * Serializable.
 */
package com.zenvitec.nt.cabinet.user;

import com.zenvitec.cm.CmLog;

import java.io.Serializable;

public class UserViewTaskCallBack implements Serializable {

	public void OnClickLoginUserButton_UserViewTaskCallBack()
	{
		CmLog.error( "OnClickLoginUserButton_UserViewTaskCallBack" );
	}
	
	public void OnClickEntryUserButton_UserViewTaskCallBack()
	{
		CmLog.error( "OnClickEntryUserButton_UserViewTaskCallBack" );
	}
	
	public void OnClickCancelButton_UserViewTaskCallBack()
	{
		CmLog.error( "OnClickCancelButton_UserViewTaskCallBack" );
	}
	
	public void OnDestroy_UserViewTaskCallBack()
	{
		CmLog.error( "OnDestroy_UserViewTaskCallBack" );
	}
}
