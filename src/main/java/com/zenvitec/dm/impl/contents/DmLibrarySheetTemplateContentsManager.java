/*
 * Manages stored sheet template content for the type "library_sheettemplate" through the base
 * content manager. It also calls NtCompatibilityUtil.removeUncompatibleCache with the Sheet type
 * after a successful write or delete of the file type "sheettemplate". Both overrides are
 * synchronized on the shared instance, so they do not overlap with each other.
 */
package com.zenvitec.dm.impl.contents;

import com.zenvitec.dm.fw.contents.DmContentsContext;
import com.zenvitec.dm.fw.contents.DmContentsManagerBaseAbstract;
import com.zenvitec.nt.NtCompatibilityUtil;

import java.io.File;

/**
 * シートテンプレートコンテンツマネージャー
 *
 */
public class DmLibrarySheetTemplateContentsManager extends DmContentsManagerBaseAbstract {

	/** コンテンツタイプ:シートテンプレート */
	public final static String CONTENTS_TYPE_LIBRARY_SHEETTEMPLATE = "library_sheettemplate";

	protected DmLibrarySheetTemplateContentsManager(DmContentsContext aContentsContext) {
		super(aContentsContext);
	}

	// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	// Private member variable

	/** instance */
	private static DmLibrarySheetTemplateContentsManager _instance = new DmLibrarySheetTemplateContentsManager(new DmContentsContext(CONTENTS_TYPE_LIBRARY_SHEETTEMPLATE));

	// Private member variable<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

    /**
     * 自分自身のインスタンスの参照を返す。
     * @return 自分自身のインスタンス参照
     */
    public synchronized static DmLibrarySheetTemplateContentsManager getInstance() {
    	return _instance;
    }

    @Override
    public synchronized boolean writeContentsDataFromFile(File fromFile, String aEntityId, String aFileType) {
    	
    	// The base write comes first, and the cache call runs only if it succeeded and the file
    	// type is "sheettemplate".
    	boolean isSuccess = super.writeContentsDataFromFile(fromFile, aEntityId, aFileType);
    	if(isSuccess && "sheettemplate".equals(aFileType)) {
    		NtCompatibilityUtil.removeUncompatibleCache(aEntityId, NtCompatibilityUtil.CompatibleType.Sheet);
    	}
    	return isSuccess;

    }
    @Override
    public synchronized boolean deleteContentsData(String aEntityID, String aFileType) {
    	// After a successful delete of the "sheettemplate" file, the same cache call is made for
    	// the entity; other file types skip it.
    	boolean isSuccess = super.deleteContentsData(aEntityID, aFileType);
    	if(isSuccess && "sheettemplate".equals(aFileType)) {
    		NtCompatibilityUtil.removeUncompatibleCache(aEntityID, NtCompatibilityUtil.CompatibleType.Sheet);
    	}
    	return isSuccess;

    }	

    
}
