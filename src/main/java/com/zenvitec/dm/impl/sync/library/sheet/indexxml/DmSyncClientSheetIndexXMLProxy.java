/*
 * Binds the generic client library index.xml proxy to sheet templates. The constructor passes the
 * sheet template library type, the sheet template metadata and contents manager singletons, and
 * the name "index" to the superclass.
 */
package com.zenvitec.dm.impl.sync.library.sheet.indexxml;

import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.impl.contents.DmLibrarySheetTemplateContentsManager;
import com.zenvitec.dm.impl.metadata.DmLibrarySheetTemplateMetaDataManager;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmSyncClientLibraryIndexXMLProxy;

/**
 * DmSyncClientSheetIndexXMLProxy<br>
 * DmLibrarySheetTemplateContentsManager を利用するための初期化を行ったプロキシー
 */
public class DmSyncClientSheetIndexXMLProxy extends DmSyncClientLibraryIndexXMLProxy {
    
    public DmSyncClientSheetIndexXMLProxy()
    {
        super(DmLibraryType.LibraryTypeSheetTemplate,
                DmLibrarySheetTemplateMetaDataManager.getInstance(),
                "index",
                DmLibrarySheetTemplateContentsManager.getInstance());
    }
}
