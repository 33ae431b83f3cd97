/*
 * Loader for all sheet store pages that reuses the note loader unchanged except for the page type
 * code returned by getAllPagesType, which is 2.
 */
package com.zenvitec.ui.library.sheet;

import com.zenvitec.ui.library.item.LibraryStorePageView;
import com.zenvitec.ui.library.note.LibraryNoteURLConnectionForGetAllPages;

public class LibrarySheetURLConnectionForGetAllPages extends
		LibraryNoteURLConnectionForGetAllPages {

	public LibrarySheetURLConnectionForGetAllPages(LibraryStorePageView pageView) {
		super(pageView);
	}

	@Override
	protected int getAllPagesType() {
		return 2;
	}
}
