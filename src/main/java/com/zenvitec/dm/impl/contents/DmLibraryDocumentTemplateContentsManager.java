/*
 * Manages stored document template content for the type "library_documenttemplate" through the
 * base content manager, and adds one step to writes and deletes. When either succeeds for the file
 * type "documenttemplate", it calls NtCompatibilityUtil.removeUncompatibleCache for that entity
 * with the Document type. The two overrides are synchronized on the shared instance, so they do
 * not run at the same time.
 */
package com.zenvitec.dm.impl.contents;

import com.zenvitec.dm.fw.contents.DmContentsContext;
import com.zenvitec.dm.fw.contents.DmContentsManagerBaseAbstract;
import com.zenvitec.nt.NtCompatibilityUtil;

import java.io.File;

/**
 * ドキュメントテンプレートコンテンツマネージャー
 *
 */
public class DmLibraryDocumentTemplateContentsManager extends DmContentsManagerBaseAbstract {

	/** コンテンツタイプ:ドキュメントテンプレート */
	public final static String CONTENTS_TYPE_LIBRARY_DOCUMENTTEMPLATE = "library_documenttemplate";

	protected DmLibraryDocumentTemplateContentsManager(DmContentsContext aContentsContext) {
		super(aContentsContext);
	}

	// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	// Private member variable

	/** instance */
	private static DmLibraryDocumentTemplateContentsManager _instance = new DmLibraryDocumentTemplateContentsManager(new DmContentsContext(CONTENTS_TYPE_LIBRARY_DOCUMENTTEMPLATE));

	// Private member variable<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

    /**
     * 自分自身のインスタンスの参照を返す。
     * @return 自分自身のインスタンス参照
     */
    public static DmLibraryDocumentTemplateContentsManager getInstance() {
    	return _instance;
    }

    @Override
    public synchronized boolean writeContentsDataFromFile(File fromFile, String aEntityId, String aFileType) {
    	
    	// The base write runs first, so the cache call comes only after the content is stored. A
    	// failed write, or any other file type, skips it.
    	boolean isSuccess = super.writeContentsDataFromFile(fromFile, aEntityId, aFileType);
    	if(isSuccess && "documenttemplate".equals(aFileType)) {
    		NtCompatibilityUtil.removeUncompatibleCache(aEntityId, NtCompatibilityUtil.CompatibleType.Document);
    	}
    	return isSuccess;

    }
    @Override
    public synchronized boolean deleteContentsData(String aEntityID, String aFileType) {

    	
    	boolean isSuccess = super.deleteContentsData(aEntityID, aFileType);
    	// Deletes follow the same rule: the compatibility cache call comes only after a successful
    	// delete of the "documenttemplate" file.
    	if(isSuccess && "documenttemplate".equals(aFileType)) {
    		NtCompatibilityUtil.removeUncompatibleCache(aEntityID, NtCompatibilityUtil.CompatibleType.Document);
    	}

    	return isSuccess;

    }

}
