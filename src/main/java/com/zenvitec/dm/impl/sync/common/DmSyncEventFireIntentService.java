/*
 * Service step that rebroadcasts an event. It reads the event name and optional parameter map from
 * its extras and sends them as a "ProcessOne" broadcast. It performs no library work, and every
 * hook returns Success.
 */
package com.zenvitec.dm.impl.sync.common;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.sync.DmIntentService;

import java.io.Serializable;
import java.util.HashMap;

//
// 自動Sync系、個別Sync系において、各Library処理前に処理を挟み込むためのIntentService
// どのLibrary種類にも依存しない。
//
public class DmSyncEventFireIntentService extends DmDigitalCabinetSyncIntentService {

	@Override
	public StatusCode beforeProcess() {
		return StatusCode.Success;
	}

	@Override
	public StatusCode processOne() {
		// The keys match those written by
		// DmSyncEventFireIntentServiceController.initEventFireIntentService.
		String event = getStringExtra("dm.event.key");
		// This extra is absent when no parameters were given; it is then passed on as is.
		HashMap<String,Serializable> eventParam = (HashMap<String, Serializable>) getHashMapExtra("dm.event.param.key");
		
		CmLog.debug("sync event fire:%s", event);
		sendBroadcast("ProcessOne", event, null, eventParam);
		return StatusCode.Success;
	}

	@Override
	public StatusCode afterProcess() {
		return StatusCode.Success;
	}

	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy() {
		// processOne here never uses a contents proxy, so none is supplied.
		return null;
	}

}
