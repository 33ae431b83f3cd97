/*
 * Gives one shared thumbnail cache manager for sheet templates, under the type
 * "library_sheettemplate_thumbnails". That type is passed in a DmCacheContext to
 * DmCacheManagerBaseAbstract, which carries all the cache behaviour.
 */
package com.zenvitec.dm.impl.contents;

import com.zenvitec.dm.fw.contents.DmCacheContext;
import com.zenvitec.dm.fw.contents.DmCacheManagerBaseAbstract;

/**
 * シートテンプレートサムネイルキャッシュマネージャクラス
 */
public class DmLibrarySheetTemplateThumbnailsCacheManager extends DmCacheManagerBaseAbstract {

	/** コンテンツタイプ:シートテンプレートサムネイル */
	public final static String CONTENTS_TYPE_LIBRARY_SHEETTEMPLATE_THUMBNAILS = "library_sheettemplate_thumbnails";

	protected DmLibrarySheetTemplateThumbnailsCacheManager(DmCacheContext aCacheContext) {
		super(aCacheContext);
	}

	// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	// Private member variable

	/** インスタンス **/
	private static DmLibrarySheetTemplateThumbnailsCacheManager _instance
		= new DmLibrarySheetTemplateThumbnailsCacheManager(new DmCacheContext(CONTENTS_TYPE_LIBRARY_SHEETTEMPLATE_THUMBNAILS));

	// Private member variable<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

    /**
     * 自分自身のインスタンスの参照を返す。
     * @return 自分自身のインスタンス参照
     */
    public static DmLibrarySheetTemplateThumbnailsCacheManager getInstance() {
    	// Returns the instance created once when the class was initialized.
    	return _instance;
    }
}
