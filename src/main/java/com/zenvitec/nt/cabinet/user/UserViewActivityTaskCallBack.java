/*
 * Provides default handlers for user view activity events: login, entry and cancel button clicks,
 * which receive the parent activity, and destroy. Each body only logs its own name through
 * CmLog.error. The class is Serializable, so an instance can be written out with Java
 * serialization.
 */
package com.zenvitec.nt.cabinet.user;

import android.app.Activity;

import com.zenvitec.cm.CmLog;

import java.io.Serializable;

public class UserViewActivityTaskCallBack implements Serializable {

	public void OnClickLoginUserButton_UserViewActivityTaskCallBack( Activity parentActivity )
	{
		CmLog.error( "OnClickLoginUserButton_UserViewActivityTaskCallBack" );
	}
	
	public void OnClickEntryUserButton_UserViewActivityTaskCallBack( Activity parentActivity )
	{
		CmLog.error( "OnClickEntryUserButton_UserViewActivityTaskCallBack" );
	}
	
	public void OnClickCancelButton_UserViewActivityTaskCallBack( Activity parentActivity )
	{
		CmLog.error( "OnClickCancelButton_UserViewActivityTaskCallBack" );
	}
	
	public void OnDestroy_UserViewActivityTaskCallBack()
	{
		CmLog.error( "OnDestroy_UserViewActivityTaskCallBack" );
	}
}
