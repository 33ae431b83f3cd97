/*
 * Gives one shared content manager for the type "library_bgimage". A DmContentsContext holding
 * that type is passed to DmContentsManagerBaseAbstract, which supplies all the behaviour.
 */
package com.zenvitec.dm.impl.contents;

import com.zenvitec.dm.fw.contents.DmContentsContext;
import com.zenvitec.dm.fw.contents.DmContentsManagerBaseAbstract;

/**
 * 背景画像コンテンツマネージャー
 *
 */
public class DmLibraryBgImageContentsManager extends DmContentsManagerBaseAbstract {

	/** コンテンツタイプ:背景画像 */
	public final static String CONTENTS_TYPE_BGIMAGE = "library_bgimage";

	protected DmLibraryBgImageContentsManager(DmContentsContext aContentsContext) {
		super(aContentsContext);
	}

	// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	// Private member variable

	/** instance */
	private static DmLibraryBgImageContentsManager _instance = new DmLibraryBgImageContentsManager(new DmContentsContext(CONTENTS_TYPE_BGIMAGE));

	// Private member variable<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

    /**
     * 自分自身のインスタンスの参照を返す。
     * @return 自分自身のインスタンス参照
     */
    public synchronized static DmLibraryBgImageContentsManager getInstance() {
    	// The instance is built once at class initialization, so this only hands it out.
    	return _instance;
    }
}
