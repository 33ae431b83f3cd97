/*
 * Gives one shared thumbnail cache manager for the type "library_item_thumbnails". The type is
 * passed in a DmCacheContext to DmCacheManagerBaseAbstract, which provides all cache handling.
 */
package com.zenvitec.dm.impl.contents;

import com.zenvitec.dm.fw.contents.DmCacheContext;
import com.zenvitec.dm.fw.contents.DmCacheManagerBaseAbstract;

/**
 * ライブラリアイテムサムネイルキャッシュマネージャー
 *
 */
public class DmLibraryItemThumbnailsCacheManager extends DmCacheManagerBaseAbstract {

	/** コンテンツタイプ:ライブラリアイテムサムネイル */
	public final static String CONTENTS_TYPE_LIBRARY_ITEM_THUMBNAILS = "library_item_thumbnails";

	protected DmLibraryItemThumbnailsCacheManager(DmCacheContext aContentsContext) {
		super(aContentsContext);
	}

	// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	// Private member variable

	/** instance */
	private static DmLibraryItemThumbnailsCacheManager _instance = new DmLibraryItemThumbnailsCacheManager(new DmCacheContext(CONTENTS_TYPE_LIBRARY_ITEM_THUMBNAILS));

	// Private member variable<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

    /**
     * 自分自身のインスタンスの参照を返す。
     * @return 自分自身のインスタンス参照
     */
    public static DmLibraryItemThumbnailsCacheManager getInstance() {
    	// Returns the single instance built at class initialization.
    	return _instance;
    }

}
