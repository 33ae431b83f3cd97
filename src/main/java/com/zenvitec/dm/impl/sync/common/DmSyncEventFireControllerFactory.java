/*
 * Hands out one event-fire controller per event name from a shared map until init() empties the
 * map.
 */
package com.zenvitec.dm.impl.sync.common;

import java.util.concurrent.ConcurrentHashMap;

public class DmSyncEventFireControllerFactory {

	private static DmSyncEventFireControllerFactory _instance = new DmSyncEventFireControllerFactory();
	private volatile ConcurrentHashMap<String, DmSyncEventFireIntentServiceController> _controllerMap = 
			new ConcurrentHashMap<String, DmSyncEventFireIntentServiceController>();

	private DmSyncEventFireControllerFactory() {}

	public static DmSyncEventFireControllerFactory getInstance() {
		return _instance;
	}

	/**
	 * Being synchronized makes the check and the put one atomic step, so concurrent calls with the
	 * same name get the same instance. A null name throws, because ConcurrentHashMap rejects null
	 * keys.
	 */
	public final synchronized DmSyncEventFireIntentServiceController createController(String eventName) {
		String mapKey = eventName;
		DmSyncEventFireIntentServiceController ctrl;
		
		if(_controllerMap.containsKey(mapKey)){
			ctrl = _controllerMap.get(mapKey);
		
		}else{
			ctrl = new DmSyncEventFireIntentServiceController();
			_controllerMap.put(mapKey, ctrl);
			
		}
		
		return ctrl;
	}

	public synchronized void init() {
		// After clearing, later calls build new controllers, while callers keep any controllers
		// they already hold.
		_controllerMap.clear();
	}

}
