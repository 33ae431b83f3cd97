/*
 * Gives one shared content manager for the content type "document". It passes a DmContentsContext
 * holding that type to DmContentsManagerBaseAbstract, and all storage behaviour comes from that
 * base class.
 */
package com.zenvitec.dm.impl.contents;

import com.zenvitec.dm.fw.contents.DmContentsContext;
import com.zenvitec.dm.fw.contents.DmContentsManagerBaseAbstract;

/**
 * ドキュメント(MIDPapers用)コンテンツマネージャー
 *
 */
public class DmDocumentContentsManager extends DmContentsManagerBaseAbstract {

	/** コンテンツタイプ:ドキュメント(MIDPapers) */
	public final static String CONTENTS_TYPE_DOCUMENT = "document";

	protected DmDocumentContentsManager(DmContentsContext aContentsContext) {
		super(aContentsContext);
	}

	// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	// Private member variable

	/** instance */
	private static DmDocumentContentsManager _instance = new DmDocumentContentsManager(new DmContentsContext(CONTENTS_TYPE_DOCUMENT));

	// Private member variable<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

    /**
     * 自分自身のインスタンスの参照を返す。
     * @return 自分自身のインスタンス参照
     */
    public synchronized static DmDocumentContentsManager getInstance() {
    	// The instance is built once, when the class is initialized, so this only returns it and
    	// never creates another.
    	return _instance;
    }
}
