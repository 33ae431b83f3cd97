/*
 * Adapts the shared library contents-and-meta proxy to document templates by deciding which
 * templates take part in upload and download and by fixing up user templates derived from
 * documents. The upload and download checks accept only the System and Downloaded types. When
 * server data is turned into metadata, user templates take their name from the linked document's
 * title, and a UserDCSynced template whose document is missing on the client yields null. After a
 * save from the temporary copy, a user template is kept only if its document still has the
 * template flag and it wins among templates sharing its server id.
 */
package com.zenvitec.dm.impl.sync.library.document.contentsandmeta;

import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmSortCondition;
import com.zenvitec.dm.impl.contents.DmLibraryDocumentTemplateContentsManager;
import com.zenvitec.dm.impl.metadata.DmDocumentMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmDocumentSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryDocumentTemplateMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryDocumentTemplateSearchCondition;
import com.zenvitec.dm.impl.metadata.DmLibraryDocumentTemplateSyncDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentSyncData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateSyncData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateType;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmSyncClientLibraryContentsAndMetaProxy;
import com.zenvitec.lb.LbLibraryDocumentTemplateManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class for manage client meta-data of notestyle and notestyle contents file.
 */
public class DmSyncClientDocumentTemplateContentsAndMetaProxy
		extends DmSyncClientLibraryContentsAndMetaProxy {

	/**
	 * constructor.
	 */
	public DmSyncClientDocumentTemplateContentsAndMetaProxy() {

		// Binds the base proxy to the note style library type, the template metadata manager, the
		// "documenttemplate" name and the template contents manager.
		super(DmLibraryType.LibraryTypeNoteStyle,
				DmLibraryDocumentTemplateMetaDataManager.getInstance(),
				"documenttemplate",
				DmLibraryDocumentTemplateContentsManager.getInstance());
	}

	/**
	 * determines that meta-data can upload to server or not
	 * @param clientId client id
	 * @return if true is can upload to server
	 */
	@Override
	public boolean isUploadContents(String clientId) {
		boolean result = false;
		DmLibraryDocumentTemplateMetaDataManager metaMgr =
				DmLibraryDocumentTemplateMetaDataManager.getInstance();
		DmLibraryDocumentTemplateMetaData metaData =
				(DmLibraryDocumentTemplateMetaData)(metaMgr.getMetaData(clientId));
		if(metaData != null) {
			DmLibraryDocumentTemplateType type = metaData.getType();
			// User template types fall through, so isUploadContents returns false for them, and a
			// template with no metadata also gives false.
			if(type == DmLibraryDocumentTemplateType.System ||
					type == DmLibraryDocumentTemplateType.Downloaded) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * determines that meta-data can download to client or not
	 * @param clientId client id
	 * @return if true is can download from server
	 */
	@Override
	public boolean isDownloadContents(String clientId) {
		boolean result = false;
		
		// The decision is made on the temporary server copy, not on stored metadata: the
		// properties go into a throwaway metadata object only to read the type, and null or empty
		// properties mean no download.
		HashMap<String, Object> props = getTemporaryMetaDataHashMap(clientId);
		if(props != null && props.size() != 0) {
			DmLibraryDocumentTemplateMetaData metaData = new DmLibraryDocumentTemplateMetaData();
			metaData.setValuesForSync(props);
			DmLibraryDocumentTemplateType type = metaData.getType();
			if(type == DmLibraryDocumentTemplateType.System ||
				type == DmLibraryDocumentTemplateType.Downloaded) {
				result = true;
			}
		}
	
		return result;
	}
	
	/**
	 * judge trial or not
	 * @param clientId client id
	 * @return if true then trial
	 */
	@Override
	public boolean isTrialClientContents(String clientId) {
		DmLibraryDocumentTemplateMetaData metaData =
				(DmLibraryDocumentTemplateMetaData)metaDataManager.getMetaData(clientId);
		// A template without metadata is not treated as trial.
		if(metaData == null) {
			return false;
		}
		return metaData.isTrial();
	}

	/**
	 * Get the meta-data for json data.
	 * @param clientId id of meta-data entity
	 * @return meta-data hash map data for json data.
	 */
	@Override
	public HashMap<String, Object> getClientMetaDictionaryForJson(String clientId) {
		DmLibraryDocumentTemplateMetaData metaData =
				(DmLibraryDocumentTemplateMetaData)metaDataManager.getMetaData(clientId);
		// No metadata means no dictionary, so callers receive null.
		if(metaData == null) {
			return null;
		}

		return metaData.dictionaryForSync();
	}

	/**
	 * gets new DmLibraryDocumentTemplateMetaData object
	 * @param clientId client id of meta-data
	 * @return DmLibraryDocumentTemplateMetaData object
	 */
	@Override
	public DmLibraryDocumentTemplateMetaData newMutableObject(String clientId) {

		// Only the entity id is set here; the other fields stay as newMutableDataObject left them
		// until putJsonDictionaryForMetaData fills them.
		DmLibraryDocumentTemplateMetaData metaData =
				(DmLibraryDocumentTemplateMetaData)(metaDataManager.newMutableDataObject());
		metaData.setEntityId(clientId);

		return metaData;
	}

	/**
	 * Get a meta-data object for json data.
	 * @param props the meta-data to convert to json
	 * @param metaBean re-used meta-data object
	 * @return the meta-data generated from json
	 */
	@Override
	public DmManagedObjectBase putJsonDictionaryForMetaData(HashMap<String, Object> props, DmManagedObjectBase metaBean) {
		// The passed object is filled in place and returned, unless a user template check below
		// replaces the result with null.
		DmLibraryDocumentTemplateMetaData metaData = (DmLibraryDocumentTemplateMetaData)metaBean;
		metaData.setValuesForSync(props);

		// For UserDCSynced the resource id is looked up as a server resource id to find the
		// document's sync data, and a missing sync record or missing document makes the result
		// null.
		if(metaData.getType() == DmLibraryDocumentTemplateType.UserDCSynced) {
		
		DmDocumentSyncDataManager docSyncMgr = DmDocumentSyncDataManager.getInstance();
		DmDocumentSyncData docSyncData = docSyncMgr.getMetaDataWithServerResourceId(metaData.getResourceId());
		if(docSyncData == null) {
			metaData = null;
		} else {
			String docId = docSyncData.getEntityId();
			DmDocumentMetaDataManager docMetaMgr = DmDocumentMetaDataManager.getInstance();
			DmDocumentMetaData docMeta = (DmDocumentMetaData)docMetaMgr.getMetaData(docId);
			if(docMeta == null) {
				metaData = null;
			} else {
				String docTitle = docMeta.getTitle();
				if(docTitle != null) {
					metaData.setName(docTitle);
				}
			}
		}
		} else if(metaData.getType() == DmLibraryDocumentTemplateType.UserNotDCSync) {
			// For UserNotDCSync the resource id is used directly as the client document id, and a
			// missing document only leaves the name unchanged instead of dropping the template.
			String docId = metaData.getResourceId();
			if(docId != null) {
				DmDocumentMetaDataManager docMetaMgr = DmDocumentMetaDataManager.getInstance();
				DmDocumentMetaData docMeta = (DmDocumentMetaData)docMetaMgr.getMetaData(docId);
				if(docMeta != null) {
					String docTitle = docMeta.getTitle();
					if(docTitle != null) {
						metaData.setName(docTitle);
					}
				}
			}
		}
		
		return metaData;
	}

	/**
	 * do the processing necessary on save meta-data and contents data from server to client.
	 * @param clientId client id
	 * @return result of the save
	 * @exception Exception save contents process error
	 */
	@Override
	public boolean saveTemporaryToStorage(String clientId) throws Exception {

		// The base save runs first; the checks below can only turn a successful save into false,
		// never a failed one into true.
		boolean ret = super.saveTemporaryToStorage(clientId);
		
		if(ret == true) {
			// for user document template
			DmLibraryDocumentTemplateMetaDataManager templateMetaMgr =
					(DmLibraryDocumentTemplateMetaDataManager)metaDataManager;
			DmLibraryDocumentTemplateMetaData meta =
					(DmLibraryDocumentTemplateMetaData)(templateMetaMgr.getMetaData(clientId));
			if(meta == null) {
				ret = false;
			} else {
				DmLibraryDocumentTemplateType type = meta.getType();
				// Only user types get the extra checks; System and Downloaded templates keep the
				// base result.
				if(type == DmLibraryDocumentTemplateType.UserDCSynced ||
						type == DmLibraryDocumentTemplateType.UserNotDCSync) {
					// document template from document
					String docId =
							templateMetaMgr.getDocumentIdFromUserTemplateEntityId(clientId);
					if(docId == null) {
						ret = false;
					} else {
						// Each missing link, such as no document id, a document that is not an
						// editor template, or no document sync data, makes the save report false.
						if(DmDocumentManager.getInstance().isTemplateDocumemtFromEditor(docId) == false) {
							ret = false;
						} else {
							DmDocumentSyncDataManager docSyncMgr = DmDocumentSyncDataManager.getInstance();
							DmDocumentSyncData docSyncData = (DmDocumentSyncData)(docSyncMgr.getMetaData(docId));
							if(docSyncData == null) {
								ret = false;
							} else {
								String serverId = docSyncData.getServerId();

								// Searches all user templates that point at the document's server
								// id.
								DmLibraryDocumentTemplateSearchCondition sc = new DmLibraryDocumentTemplateSearchCondition();
								sc.setResourceId(serverId);
								sc.setType(DmLibraryDocumentTemplateType.UserAll);
								
								DmDocumentMetaDataManager docMetaMgr = DmDocumentMetaDataManager.getInstance();
								DmDocumentMetaData docMetaData = (DmDocumentMetaData)(docMetaMgr.getMetaData(docId));
								
								// 同じServerIDのLibrary Document Templateが複数あった場合は最終更新日、最終利用日の新しい順に一個だけ残して削除する
								// clientIdが選ばれなければ登録しない。
								boolean retRegist = true;
								
								DmSortCondition scondLD = new DmSortCondition();
								scondLD.setSortKey("lastaccess");
								scondLD.setAscending(false);
								DmSortCondition scondUD = new DmSortCondition();
								scondUD.setSortKey("update");
								scondUD.setAscending(false);
								// Sorts by last access descending first and by update time
								// descending second, so of two templates with equal last access,
								// the one updated more recently comes first.
								sc.setSort(new ArrayList<DmSortCondition>() {
									{
										add(scondLD);
										add(scondUD);
									}
								});
								
								ArrayList<String> templateIds = templateMetaMgr.searchLibraryDocumentTemplateId(sc);
								if(templateIds.size() > 0) {
									// Only the first template in this order survives; if it is not
									// clientId, clientId is not registered and its metadata is
									// deleted below.
									String templateIdFirst = templateIds.get(0);
									if(templateIdFirst.equals(clientId) == false) {
										retRegist = false;
									}
									// Every other match, which can include clientId, has its
									// metadata deleted, and when it has sync data it is passed to
									// putContentsSyncDataForDelete.
									for(int i = 1 ; i < templateIds.size() ; i ++) {
										String templateId = templateIds.get(i);
										templateMetaMgr.deleteMetaData(templateId);
										DmLibraryDocumentTemplateSyncDataManager syncDataMgr =
												DmLibraryDocumentTemplateSyncDataManager.getInstance();
										DmLibraryDocumentTemplateSyncData syncDataAnother =
												(DmLibraryDocumentTemplateSyncData) syncDataMgr.getMetaData(templateId);
										// for upload and delete
										if(syncDataAnother != null) {
											syncDataMgr.putContentsSyncDataForDelete(templateId);
										}
									}
								}
								
								// Registration as UserDCSynced happens only when the document
								// still carries the template flag and clientId won; otherwise
								// clientId's metadata is deleted while ret stays true.
								if(docMetaData.getTemplateFlg() == true && retRegist == true) {
									LbLibraryDocumentTemplateManager.getInstance().registerLibraryUserDocumentTemplate(
											docId, serverId, DmLibraryDocumentTemplateType.UserDCSynced, 
											templateMetaMgr.managedObjectContextForUpdate(), false, false);

								} else {
									// for upload delete process
									templateMetaMgr.deleteMetaData(clientId);
								}
							}
						}
					}
				}
			}
		}
		return ret;
	}
}
