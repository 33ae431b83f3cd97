/*
 * Singleton that queues the start-sync service with the user info bean as an extra.
 * initIntentServices leaves server download on, which is the service's default.
 * initIntentServicesWithoutDownload also sets "serverdownload" to false, so the service reports
 * only local changes.
 */
package com.zenvitec.dm.impl.sync.common;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class DmDocumentsStartSyncFireEventIntentServiceController extends DmIntentServiceController
{
	/**
	 * Created eagerly when the class loads; the private constructor keeps this the only instance.
	 */
	private static DmDocumentsStartSyncFireEventIntentServiceController _instance = new DmDocumentsStartSyncFireEventIntentServiceController();
	
	private DmDocumentsStartSyncFireEventIntentServiceController()
	{
	}
	
	public static DmDocumentsStartSyncFireEventIntentServiceController getInstance()
	{
		return _instance;
	}
	
  @Override
  public void initIntentServices(DmSyncUserInfoBean userInfo)
  {
	  ConcurrentHashMap<String,Serializable> extra = new ConcurrentHashMap<String,Serializable>();
	  // ConcurrentHashMap rejects null values, so a null userInfo throws NullPointerException
	  // here.
	  extra.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
	  this.pushService(DmDocumentsStartSyncEventFireIntentService.class.getName() ,DmDocumentsStartSyncEventFireIntentService.class, extra);
  }
  
  public void initIntentServicesWithoutDownload(DmSyncUserInfoBean userInfo)
  {
	  ConcurrentHashMap<String,Serializable> extra = new ConcurrentHashMap<String,Serializable>();
	  extra.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
	  // The service reads this key with getBooleanExtra and a default of true, so only an explicit
	  // false turns the server scan off.
	  extra.put("serverdownload",false);
	  this.pushService(DmDocumentsStartSyncEventFireIntentService.class.getName() ,DmDocumentsStartSyncEventFireIntentService.class, extra);
  }
}
