/*
 * Gives one shared thumbnail cache manager for the type "library_documenttemplate_thumbnails". A
 * DmCacheContext holding that type is passed to DmCacheManagerBaseAbstract, which supplies every
 * cache operation; nothing is added here.
 */
package com.zenvitec.dm.impl.contents;

import com.zenvitec.dm.fw.contents.DmCacheContext;
import com.zenvitec.dm.fw.contents.DmCacheManagerBaseAbstract;

/**
 * ドキュメントテンプレートサムネイルキャッシュマネージャー
 *
 */
public class DmLibraryDocumentTemplateThumbnailsCacheManager extends DmCacheManagerBaseAbstract {

	/** コンテンツタイプ:ドキュメントテンプレートサムネイル */
	public final static String CONTENTS_TYPE_LIBRARY_DOCUMENTTEMPLATE_THUMBNAILS = "library_documenttemplate_thumbnails";

	protected DmLibraryDocumentTemplateThumbnailsCacheManager(DmCacheContext aContentsContext) {
		super(aContentsContext);
	}

	// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	// Private member variable

	/** instance */
	private static DmLibraryDocumentTemplateThumbnailsCacheManager _instance = new DmLibraryDocumentTemplateThumbnailsCacheManager(new DmCacheContext(CONTENTS_TYPE_LIBRARY_DOCUMENTTEMPLATE_THUMBNAILS));

	// Private member variable<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

    /**
     * 自分自身のインスタンスの参照を返す。
     * @return 自分自身のインスタンス参照
     */
    public static DmLibraryDocumentTemplateThumbnailsCacheManager getInstance() {
    	// Returns the instance created once when the class was initialized.
    	return _instance;
    }

}
