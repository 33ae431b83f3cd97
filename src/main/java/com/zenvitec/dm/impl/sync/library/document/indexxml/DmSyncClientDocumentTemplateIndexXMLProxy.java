/*
 * Configures the shared library index-XML client proxy for document templates, passing it
 * LibraryTypeNoteStyle, the document template metadata and contents managers, and the name
 * "index".
 */
package com.zenvitec.dm.impl.sync.library.document.indexxml;

import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.impl.contents.DmLibraryDocumentTemplateContentsManager;
import com.zenvitec.dm.impl.metadata.DmLibraryDocumentTemplateMetaDataManager;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmSyncClientLibraryIndexXMLProxy;

public class DmSyncClientDocumentTemplateIndexXMLProxy extends
		DmSyncClientLibraryIndexXMLProxy {
	public DmSyncClientDocumentTemplateIndexXMLProxy(){
		super( DmLibraryType.LibraryTypeNoteStyle,  DmLibraryDocumentTemplateMetaDataManager.getInstance(), "index", DmLibraryDocumentTemplateContentsManager.getInstance() );
	}
}
