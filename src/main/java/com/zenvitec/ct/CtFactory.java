/*
 * Singleton that chooses the doc tag manager implementation for a document model.
 */
package com.zenvitec.ct;

import com.zenvitec.df.model.IModel;
import com.zenvitec.nt.NtDocument;

/**
 * Ctの各種クラスのインスタンスを提供する
 *
 */
public final class CtFactory {
	private static final CtFactory SINGLETON = new CtFactory();
	
	public static CtFactory instance() {
		return SINGLETON;
	}
	
	public CtDocTagManager createDocTagManager(IModel docModel, String documentId) {
		
		// Without Azami mode and with no CT_SQLDB sub-model, the do-nothing manager is returned.
		if (!NtDocument.isAzami() &&  (docModel.getPropertyAsModel("CT_SQLDB") == null)) {
			return new CtPreOwlDocTagManagerImpl();
		}
		
		return new CtDocTagManagerImpl(docModel, documentId);
	}

	private CtFactory() {
	}
}
