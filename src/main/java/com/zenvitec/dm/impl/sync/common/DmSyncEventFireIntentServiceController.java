/*
 * Controller that queues one event-fire service per call, carrying the event name and optional
 * parameters as extras.
 */
package com.zenvitec.dm.impl.sync.common;

import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

//
// syncイベントをブロードキャストするIntentServiceを登録するためのIntentServiceController
//
public class DmSyncEventFireIntentServiceController extends DmIntentServiceController {

	public DmSyncEventFireIntentServiceController() {
	}

	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfo) {
	}

	public void initEventFireIntentService(String event, HashMap<String,Serializable> eventParam, boolean isForce) {
		ConcurrentHashMap<String, Serializable> extra = new ConcurrentHashMap<String, Serializable>();
		extra.put("dm.event.key", event);
		
		// ConcurrentHashMap rejects null values, so the parameter map is added only when present;
		// a null event would throw at the put above.
		if(eventParam != null) {
			extra.put("dm.event.param.key", eventParam);
		}
		
		// The event name doubles as the service name passed to pushService.
		pushService(event, DmSyncEventFireIntentService.class, extra, isForce);
	}

}
