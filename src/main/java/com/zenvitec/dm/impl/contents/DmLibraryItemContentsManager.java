/*
 * Gives one shared content manager for library item content files under the type "library_item".
 * The type is passed in a DmContentsContext to DmContentsManagerBaseAbstract, which does all the
 * work.
 */
package com.zenvitec.dm.impl.contents;

import com.zenvitec.dm.fw.contents.DmContentsContext;
import com.zenvitec.dm.fw.contents.DmContentsManagerBaseAbstract;

/**
 * DmLibraryItemContentsManagerクラス
 * ライブラリアイテムのコンテンツファイルを管理するためのクラス
 *
 */
public class DmLibraryItemContentsManager extends DmContentsManagerBaseAbstract {

	/** コンテンツタイプ:ライブラリアイテム */
	public final static String CONTENTS_TYPE_LIBRARY_ITEM = "library_item";

	protected DmLibraryItemContentsManager(DmContentsContext aContentsContext) {
		super(aContentsContext);
	}

	// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	// Private member variable

    /** instance */
	private static DmLibraryItemContentsManager _instance = new DmLibraryItemContentsManager(new DmContentsContext(CONTENTS_TYPE_LIBRARY_ITEM));

	// Private member variable<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

    /**
     * 自分自身のインスタンスの参照を返す。
     * @return 自分自身のインスタンス参照
     */
    public synchronized static DmLibraryItemContentsManager getInstance() {
    	// The instance already exists from class initialization, so this only returns it.
    	return _instance;
    }
}
