/*
 * Store dialog for sheets that creates a sheet store page sized to the dialog's main content and
 * reports the sheet product type.
 */
package com.zenvitec.ui.library.sheet;

import android.content.Context;

import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.ui.library.item.LibraryPageView;
import com.zenvitec.ui.library.note.LibraryNoteStoreViewDialog;

import java.util.Map;

public class LibrarySheetStoreViewDialog extends LibraryNoteStoreViewDialog {
	@Override
	protected LibraryPageView createStoreViewClass(Context context, Map<String, Object> pageDic) {
		LibrarySheetStorePageView storePageView = new LibrarySheetStorePageView(context);
		// The width and height are read when the page is created, so they are only meaningful once
		// the main content has been laid out.
		storePageView.createContents(context, this, pageDic, m_mainContent.getWidth(), m_mainContent.getHeight());
		return storePageView;
	}

	@Override
	protected NtTrialManager.ProductType productType() {
		return NtTrialManager.ProductType.SHEET;
	}
}
