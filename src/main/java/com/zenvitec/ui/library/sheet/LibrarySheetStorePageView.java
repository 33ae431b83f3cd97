/*
 * Store page for sheet templates: it supplies the sheet page loader, always allows trials, and
 * asks the sheet template manager singleton whether a product or entity is already present.
 */
package com.zenvitec.ui.library.sheet;

import android.content.Context;

import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.ui.library.item.LibraryURLConnectionForGetAllPages;
import com.zenvitec.ui.library.note.LibraryNoteStorePageView;

public class LibrarySheetStorePageView extends LibraryNoteStorePageView {
	public LibrarySheetStorePageView(Context context) {
		super(context);
	}

	protected LibraryURLConnectionForGetAllPages getAllPagesClass() {
		return new LibrarySheetURLConnectionForGetAllPages(this);
	}

	@Override
	protected boolean canTrial() {
		return true;
	}

	@Override
	protected boolean containProduct(String productId) {
		// A null product id counts as not contained; otherwise a search result above 0 counts as
		// present.
		return productId != null && LbLibrarySheetTemplateManager.getInstance().searchSheetTemplateByProductId(productId) > 0;
	}

	@Override
	protected boolean isDownloadedContents(String entityId) {
		return LbLibrarySheetTemplateManager.getInstance().existsSheetTemplate(entityId);
	}

}
