/*
 * Collects, at the start of a sync, the ids of everything that needs syncing and broadcasts their
 * count and list. Local New, Update and Delete ids come from DmDocumentSyncDataManager. Unless the
 * "serverdownload" extra is false, the server listing under the user home is also scanned. That
 * scan adds server ids whose last synced revision does not match the local one, and deletes
 * timed-out temporary resources. The before and after steps do nothing, and no contents proxy is
 * used.
 */
package com.zenvitec.dm.impl.sync.common;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.DmEntitySyncType;
import com.zenvitec.dm.fw.sync.DmIntentService;
import com.zenvitec.dm.impl.metadata.DmDocumentSyncDataManager;
import com.zenvitec.dm.impl.sync.documents.DmSyncClientDocumentsProxy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class DmDocumentsStartSyncEventFireIntentService extends DmDigitalCabinetSyncIntentService
{
	public DmDocumentsStartSyncEventFireIntentService()
	{
		super();
	}

	@Override
	public DmIntentService.StatusCode beforeProcess()
	{
		// nothing to do.
		return StatusCode.Success;
	}
	
	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy()
	{
		// Null is returned because processOne() here calls none of the base helpers that need a
		// proxy.
		return null;
	}
	
	@Override
	public DmIntentService.StatusCode processOne()
	{
		
		boolean isServerDownload = getBooleanExtra("serverdownload", true);
		
		DmDocumentSyncDataManager syncMgr = DmDocumentSyncDataManager.getInstance();

		ArrayList<String> newList = syncMgr.getEntityIdListWithSyncType(DmEntitySyncType.New);
		ArrayList<String> updateList = syncMgr.getEntityIdListWithSyncType(DmEntitySyncType.Update);
		ArrayList<String> deleteList = syncMgr.getEntityIdListWithSyncType(DmEntitySyncType.Delete);
		
		// The lists are concatenated without removing duplicates, so "count" equals the total
		// number of entries.
		ArrayList<String> allSync = new ArrayList<String>(newList);
		allSync.addAll(updateList);
		allSync.addAll(deleteList);
		
		if (isServerDownload)
		{
			DmDigitalCabinetAccessUtils util = getAccessUtils();
			
			//サーバー上の一覧を取得します。
			HashMap<String, HashMap<String, String>> serverProps
				= util.getServerResourceDeadProperties(util.getUserHomeUrl());
			
			DmSyncClientDocumentsProxy proxy = new DmSyncClientDocumentsProxy();
			
			//クライアント上の非同期データ一覧を取得します。
			HashMap<String, HashMap<String, Object>>
				clientProps = proxy.getAllClientDeadPropertiesDictWityServerIdKey();
			
			// Keys ending in "/" are folders, and temporary ids are either deleted or left alone;
			// neither reaches allSync.
			for (String key: serverProps.keySet())
			{
				//フォルダに対する処理をskipします。
				if(key.endsWith("/") == true)
				{
					continue;
				}
				
				//一時IDは同期対象から除外します。
				if (util.isTemporaryServerId(key) == true)
				{
					if (util.isTemporaryServerId(key, true) == true)
					{
						// タイムアウトした一時IDはサーバーから削除します。
						CmLog.warn("%s is temporary Id delete.", key);
				   
						// Only the last path segment is kept and prefixed with the user home URL.
						// For example "x/y/t1" becomes home + "t1", and a key with no "/" is used
						// whole.
						String lastPath = key;
						int pos = lastPath.lastIndexOf("/");
						if (pos >= 0)
						{
							lastPath = key.substring(pos + 1);
						}
						util.deleteFromServer(util.getUserHomeUrl() + lastPath);
						continue;
					}
					else
					{
						// 時間内に存在する場合は、何も操作を行わない。
						CmLog.warn("%s is temporary Id skipped.", key);
						continue;
					}
				}
				
				HashMap<String, String> serverDeadProps = serverProps.get(key);
				String serverId = serverDeadProps.get("serverId");
				
				HashMap<String, Object> clientDeadProps = null;
				if (clientProps.containsKey(serverId) == true)
				{
					clientDeadProps = clientProps.get(serverId);
				}
				
				if (clientDeadProps != null)
				{
					String lastSyncedRevision
						= (String) clientDeadProps.get("lastSyncedRevision");
					
					String serverLastSyncedRevision
						= serverDeadProps.get("lastSyncedRevision");
					
					// Only equal, non-null revisions skip the entry. A local "r1" with a server
					// "r1" is skipped, but a server "r2", or a server entry with no local match,
					// is added.
					if (lastSyncedRevision != null && lastSyncedRevision.equals(serverLastSyncedRevision) == true)
					{
						//コンテンツが最新なので同期処理を行う必要がありません。
						continue;
					}
				}
				
				allSync.add(serverId);
			}
		}
		
		HashMap<String, Serializable> param = new HashMap<String, Serializable>();
		// The size is autoboxed to an Integer so it fits the Serializable map.
		param.put("count", allSync.size());
		param.put("entityIds", allSync);
		
		sendBroadcast("ProcessOne", "notesSyncStart", null, param);
		
		return StatusCode.Success;
	}

	@Override
	public DmIntentService.StatusCode afterProcess()
	{
		// at the end.
		return StatusCode.Success;
	}

}
