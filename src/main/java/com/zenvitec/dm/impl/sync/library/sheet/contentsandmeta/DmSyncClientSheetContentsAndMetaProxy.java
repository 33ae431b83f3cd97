/*
 * Binds the shared client contents-and-meta proxy to sheet templates. The constructor hands the
 * base class the sheet-template library type, its metadata manager, the "sheettemplate" string and
 * its contents manager. Each override casts entities from the inherited metaDataManager to
 * DmLibrarySheetTemplateMetaData.
 */
package com.zenvitec.dm.impl.sync.library.sheet.contentsandmeta;

import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.impl.contents.DmLibrarySheetTemplateContentsManager;
import com.zenvitec.dm.impl.metadata.DmLibrarySheetTemplateMetaDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmLibrarySheetTemplateMetaData;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmSyncClientLibraryContentsAndMetaProxy;

import java.util.HashMap;

public class DmSyncClientSheetContentsAndMetaProxy extends DmSyncClientLibraryContentsAndMetaProxy {

    public DmSyncClientSheetContentsAndMetaProxy() {
		super(DmLibraryType.LibraryTypeSheetTemplate,
				DmLibrarySheetTemplateMetaDataManager.getInstance(),
				"sheettemplate",
				DmLibrarySheetTemplateContentsManager.getInstance());
	}
	
	@Override
	public boolean isTrialClientContents(String clientUUID) {
		DmLibrarySheetTemplateMetaData meta = (DmLibrarySheetTemplateMetaData)metaDataManager.getMetaData(clientUUID);
		// A document with no metadata counts as not trial.
		if (meta == null) {
			return false;
		}
		else {
			return meta.isTrial();
		}
	}
	
	@Override
	public HashMap<String, Object> getClientMetaDictionaryForJson(String documentId) {
		DmLibrarySheetTemplateMetaData meta =  (DmLibrarySheetTemplateMetaData)metaDataManager.getMetaData(documentId);
		if (meta == null) {
			// Callers get null, not an empty map, when the id has no metadata.
			return null;
		}
		else {
			return meta.dictionaryForSync();	
		}
	}
	
	@Override
	public DmManagedObjectBase newMutableObject(String documentId) {
		// Only the id is set here; the other fields keep whatever newMutableDataObject gives them.
		DmLibrarySheetTemplateMetaData entity = (DmLibrarySheetTemplateMetaData)metaDataManager.newMutableDataObject();
		entity.setEntityId(documentId);
		return entity;
	}
	
	@Override
	public DmManagedObjectBase putJsonDictionaryForMetaData(HashMap<String, Object> jsonBean, DmManagedObjectBase metaData) {
		
		// metaData must be a DmLibrarySheetTemplateMetaData, or the cast throws
		// ClassCastException. The same object is updated in place and returned.
		DmLibrarySheetTemplateMetaData entity = (DmLibrarySheetTemplateMetaData)metaData;
		
		// JSONのデータをメタデータに設定する
		entity.setValuesForSync(jsonBean);
		
		// メタデータを返却する
		return entity;
	}
}
