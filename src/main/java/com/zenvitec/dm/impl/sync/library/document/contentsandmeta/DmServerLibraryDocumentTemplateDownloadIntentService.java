package com.zenvitec.dm.impl.sync.library.document.contentsandmeta;

import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.impl.metadata.DmDocumentMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryContentsSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryDocumentTemplateMetaDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateType;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmServerLibraryContentsAndMetaDownloadIntentService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Class for processing intent service of download document template contents file and meta-data.
 */
public class DmServerLibraryDocumentTemplateDownloadIntentService
		extends DmServerLibraryContentsAndMetaDownloadIntentService {

	/**
	 * proxy object
	 */
	DmSyncClientDocumentTemplateContentsAndMetaProxy _proxy =
			new DmSyncClientDocumentTemplateContentsAndMetaProxy();

	/**
	 * Document id locked alongside a user template; it is set by lockClientId and cleared on
	 * unlock or a failed lock.
	 */
	private String _docId = null;
	
	/**
	 * do the notification necessary on start download processing for document template data on server
	 */
	@Override
	protected void sendServerContentDownloadStartMessage(String clientId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		exParams.put("action", "download");
		sendBroadcast("ProcessOne", "onelibraryTemplateSyncStart", null, exParams);
	}

	/**
	 * do the notification necessary on skip download processing for document template data on server
	 */
	@Override
	protected void sendServerContentDownloadSkippedMessage(String clientId) {
		// Unlike the start message, skip and end carry no action key.
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		sendBroadcast("ProcessOne", "onelibraryTemplateSyncSkipped", null, exParams);
	}

	/**
	 * do the notification necessary on end download processing for document template data on server
	 */
	@Override
	protected void sendServerContentDownloadEndMessage(String clientId) {
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
		exParams.put("entityId", clientId);
		sendBroadcast("ProcessOne", "onelibraryTemplateSyncEnd", null, exParams);
	}
	
	/**
	 * determine sync target client id or not
	 * @param clientId client id
	 * @return if true - sync / false - not sync
	 */
	@Override
	protected boolean isSyncTargetClient(String clientId) {
		boolean result = false;
		DmLibraryDocumentTemplateMetaDataManager tmm = DmLibraryDocumentTemplateMetaDataManager.getInstance();
		DmLibraryDocumentTemplateMetaData templateMeta =
				(DmLibraryDocumentTemplateMetaData)tmm.getMetaData(clientId);
		if(templateMeta != null) {
			// A user template built from a document is synced only while that document is still
			// marked as a template; otherwise it is left untouched.
			if(templateMeta.getType() == DmLibraryDocumentTemplateType.UserDCSynced ||
					templateMeta.getType() == DmLibraryDocumentTemplateType.UserNotDCSync) {
				// user document template from document
				String docId = tmm.getDocumentIdFromUserTemplateEntityId(clientId);
				if(docId != null) {
					DmDocumentMetaDataManager mgr = DmDocumentMetaDataManager.getInstance();
					DmDocumentMetaData docMeta = (DmDocumentMetaData)mgr.getMetaData(docId);
					if(docMeta != null && docMeta.getTemplateFlg() == false) {
						return result;
					}
				}
			}
			
			result = super.isSyncTargetClient(clientId);
			
		} else {
			// With no local meta-data the template cannot be synced, so it is queued for delete as
			// a note style entry instead.
			DmLibraryContentsSyncDataManager syncMgr =
					DmLibraryContentsSyncDataManager.getInstance();
			syncMgr.putContentsSyncDataForDelete(clientId, DmLibraryType.LibraryTypeNoteStyle);
		}
		
		return result;
	}
	
	/**
	 * lock the clientId and meta-data.
	 * @return if acquire the lock returns true.
	 */
	@Override
	protected boolean lockClientId(String clientId) {
		// Releases any document lock left from an earlier call before taking new locks, so one
		// instance never holds two document locks.
		if(_docId != null) {
			super.unlockClientId(_docId);
		}
		_docId = null;
		DmLibraryDocumentTemplateMetaDataManager tmm = DmLibraryDocumentTemplateMetaDataManager.getInstance();
		DmLibraryDocumentTemplateMetaData templateMeta =
				(DmLibraryDocumentTemplateMetaData)tmm.getMetaData(clientId);
		if(templateMeta != null &&
				(templateMeta.getType() == DmLibraryDocumentTemplateType.UserDCSynced ||
				templateMeta.getType() == DmLibraryDocumentTemplateType.UserNotDCSync)) {
			// The source document is locked before the template so both stay consistent while the
			// download writes them.
			String docId = tmm.getDocumentIdFromUserTemplateEntityId(clientId);
			if(docId != null) {
				_docId = docId;
				boolean ret = super.lockClientId(_docId);
				if(ret == false) {
					_docId = null;
					return false;
				}
			}
		}

		boolean childRet = super.lockClientId(clientId);
		// If the template lock fails the document lock is released too, so nothing stays held on
		// failure.
		if(childRet == false) {
			if(_docId != null) {
				super.unlockClientId(_docId);
			}
			_docId = null;
		}
		return childRet;
	}

	/**
	 * unlock the clientId and meta-data.
	 */
	@Override
	protected void unlockClientId(String clientId) {
		// Releases the template lock first, then the paired document lock taken in lockClientId.
		super.unlockClientId(clientId);

		if(_docId != null) {
			super.unlockClientId(_docId);
		}
		_docId = null;
	}

	/**
	 * gets the proxy object.
	 * @return proxy object
	 */
	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy() {
		return _proxy;
	}

}
