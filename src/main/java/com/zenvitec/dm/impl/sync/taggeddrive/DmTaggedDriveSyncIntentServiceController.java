/*
 * Keeps one shared controller that, when sync starts for a user, hands the tagged-drive intent
 * service to the base controller along with that user's info. The info travels in an
 * extra-parameter map that is passed to pushService together with the service's name and class.
 */
package com.zenvitec.dm.impl.sync.taggeddrive;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class DmTaggedDriveSyncIntentServiceController extends DmIntentServiceController
{
	private static DmTaggedDriveSyncIntentServiceController _instance = null;

	private DmTaggedDriveSyncIntentServiceController()
	{
	}
	
	public static DmTaggedDriveSyncIntentServiceController getInstance()
	{
		if(null==_instance)
		{
			_instance = new DmTaggedDriveSyncIntentServiceController();
		}
		return _instance;
	}
	
    @Override
    public void initIntentServices(DmSyncUserInfoBean userInfoBean)
    {
		ConcurrentHashMap<String,Serializable> ext = new ConcurrentHashMap<String,Serializable>();
		// The bean is stored under this fixed string key, so anything reading it from this map
		// needs the identical key.
		ext.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfoBean);
		
		this.pushService("DmTaggedDriveSyncIntentService", DmTaggedDriveSyncIntentService.class, ext);
    }
}
