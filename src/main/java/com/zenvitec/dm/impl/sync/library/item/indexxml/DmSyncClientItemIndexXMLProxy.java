/*
 * Binds the shared library index proxy to library items: it passes the item library type, the item
 * metadata manager, the index name "index" and the item contents manager to the base class.
 */
package com.zenvitec.dm.impl.sync.library.item.indexxml;

import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.impl.contents.DmLibraryItemContentsManager;
import com.zenvitec.dm.impl.metadata.DmLibraryItemMetaDataManager;
import com.zenvitec.dm.impl.sync.library.common.indexxml.DmSyncClientLibraryIndexXMLProxy;

//---------------------------------------------------------------------------------------
//LibraryItem対応クライアントindex.xmlコンテンツコントローラークラス
//---------------------------------------------------------------------------------------

public class DmSyncClientItemIndexXMLProxy extends
		DmSyncClientLibraryIndexXMLProxy {
	
    /**
     * Each instance fetches the two managers through getInstance, so all proxies created here
     * share them.
     */
    public DmSyncClientItemIndexXMLProxy() {
        //Libraryタイプ・LibraryItem用メタデータマネージャ・index名・LibraryItemコンテンツマネージャを渡す。
        super(DmLibraryType.LibraryTypeItem, 
              DmLibraryItemMetaDataManager.getInstance(),
              "index",
              DmLibraryItemContentsManager.getInstance()
              );
    }
}
