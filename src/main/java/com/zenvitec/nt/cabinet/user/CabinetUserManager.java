/*
 * Asks CsDigitalCabinetUserManager to refresh the cached user info, passing on the caller's login
 * behavior and activity context. The caller's callback is wrapped in a private class whose
 * callBack hands the response over unchanged, so the caller gets the same response object the
 * refresh produces.
 */
package com.zenvitec.nt.cabinet.user;

import android.content.Context;

import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;

public final class CabinetUserManager {

	public void UpdateUserInfoCacheAsync( ICsCloudServiceExecutorCallBack callBack, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode, Context activityContext ){
		
		UserManagerGetUserInfoCallback callback = new UserManagerGetUserInfoCallback();
		callback.Callback = callBack;
		
		// A new manager is created on every call, and this class keeps no state between calls.
		CsDigitalCabinetUserManager userManager = new CsDigitalCabinetUserManager();
		userManager.updateUserInfoCache( userInteractionMode, activityContext, callback );
	}
	
	private class UserManagerGetUserInfoCallback  implements ICsCloudServiceExecutorCallBack{
		public ICsCloudServiceExecutorCallBack Callback;

		public UserManagerGetUserInfoCallback() {}

		@Override
		public void callBack(CsResponseBaseAbstract response) {
			this.Callback.callBack(response);			
		}
	};	
}
