/*
 * Deferred task that, when run, calls NsCollaboCommand.handleCollaboNewDocument with true and the
 * share-template map given at construction.
 */
package com.zenvitec.nt;

import com.zenvitec.ns.NsCollaboCommand;

import java.util.Map;

class NewCollaboDocumentRunnable implements Runnable {
	final NtNoteController controller;
	final Map shareTemplateDic;
	NewCollaboDocumentRunnable(NtNoteController controller,Map dic){
		this.controller=controller;
		this.shareTemplateDic=dic;
	}
	@Override
	public void run() {
		NsCollaboCommand.handleCollaboNewDocument(true, shareTemplateDic);
	}
}
