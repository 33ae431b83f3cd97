/*
 * Builds download jobs for document template index XML. It lists the dead properties of every
 * resource under the user's home collection on the server and compares each with the client record
 * that has the same server id. It then pushes one
 * DmServerLibraryDocumentTemplateIndexXMLDownloadIntentService for each resource that needs
 * pulling. Folders are ignored, temporary server ids are either deleted from the server or
 * skipped, and resources whose lastSyncedRevision matches the client's are left alone.
 */
package com.zenvitec.dm.impl.sync.library.document.indexxml;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DmServerLibraryDocumentTemplateIndexXMLDownloadIntentServiceController extends
		DmIntentServiceController {

	/**
	 * Lazily created single instance; the private constructor leaves getInstance as the only way
	 * to obtain it.
	 */
	private static DmServerLibraryDocumentTemplateIndexXMLDownloadIntentServiceController _instance;
	private DmServerLibraryDocumentTemplateIndexXMLDownloadIntentServiceController(){
		
	};
	public static DmServerLibraryDocumentTemplateIndexXMLDownloadIntentServiceController getInstance(){
		if( _instance == null ){
			_instance = new DmServerLibraryDocumentTemplateIndexXMLDownloadIntentServiceController();
		}
		return _instance;
	}

	@Override
	public void initIntentServices(DmSyncUserInfoBean userInfo) {
		DmDigitalCabinetAccessUtils digitalCabinetAccess;
		digitalCabinetAccess = new DmDigitalCabinetAccessUtils();
		digitalCabinetAccess.init(userInfo);
		// Maps each server resource key to that resource's dead properties, read from the user's
		// home URL; the loop below relies on each value holding a "serverId" entry.
		HashMap<String, HashMap<String, String>> serverProps = digitalCabinetAccess.getServerResourceDeadProperties( digitalCabinetAccess.<String>getUserHomeUrl() );
		final DmSyncClientDocumentTemplateIndexXMLProxy proxy = new DmSyncClientDocumentTemplateIndexXMLProxy();
		// Client records keyed by server id, so a server resource can be matched through the
		// serverId taken from its dead properties.
		HashMap<String, HashMap<String, Object>> clientProps = proxy.getAllClientDeadPropertiesDictWityServerIdKey();
		Set<String> keySet = serverProps.keySet();
		for( String key : keySet ){
			// Keys ending in "/" are collections, not template files.
			if( key.endsWith("/") )
				continue;
			
			// Temporary ids never reach the revision check; the two-argument check decides whether
			// the resource is removed or only logged and left in place.
			if( digitalCabinetAccess.isTemporaryServerId(key) ){
				if( digitalCabinetAccess.isTemporaryServerId(key, true) ){
					CmLog.warn( "%s is temporary Id delete.", key );
					
					// Only the last path segment is kept and appended to the home URL, e.g. key
					// "base/home/t1" gives "t1", so getUserHomeUrl() + "t1" is deleted; a key
					// without "/" is used whole.
					String lastPath = key;
					int pos = lastPath.lastIndexOf("/");
					if( pos >= 0 ){
						lastPath = key.substring(pos + 1 );
					}
					
					digitalCabinetAccess.deleteFromServer( digitalCabinetAccess.getUserHomeUrl() + lastPath);
					continue;
				}else{
					CmLog.warn( "%s is temporary Id skipped.", key );
					continue;
				}
			}
			
			HashMap<String, String> serverDeadProps  = serverProps.get(key);
			String serverId = serverDeadProps.get("serverId");
			// The download target is the server base URL plus the serverId property, not the
			// listing key itself.
			String serverUrl = digitalCabinetAccess.getServerUrl() + serverId;
			
			HashMap<String, Object> clientDeadProps = null;
			if( clientProps.containsKey(serverId) )
				clientDeadProps = clientProps.get(serverId);
			// Skips only when the client has a record, its revision is non-null, and it equals the
			// server's; a missing record, a null client revision or any difference falls through
			// to a download.
			if( clientDeadProps != null ){
				String lastSyncedRevision = (String)clientDeadProps.get("lastSyncedRevision");
				String serverLastSyncedRevision = serverDeadProps.get("lastSyncedRevision");
				if( lastSyncedRevision != null && lastSyncedRevision.equals(serverLastSyncedRevision) ){
					continue;
				}
			}
			
			
			// The job receives the server's dead properties and the user info under framework
			// keys, and is queued under serverUrl.
			ConcurrentHashMap<String, Serializable> extra = new ConcurrentHashMap<String, Serializable>();
			extra.put("mmjdm.sync.fw.extparam.key.deadProperties", serverDeadProps);
			extra.put("mmjdm.sync.fw.extparam.key.userInfoBean", userInfo);
			this.pushService(serverUrl, DmServerLibraryDocumentTemplateIndexXMLDownloadIntentService.class, extra);
		}
	}
}
