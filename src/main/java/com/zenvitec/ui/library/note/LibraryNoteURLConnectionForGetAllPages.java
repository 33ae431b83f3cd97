/*
 * All-pages connection whose only override returns page type 2 to the base connection class.
 */
package com.zenvitec.ui.library.note;

import com.zenvitec.ui.library.item.LibraryStorePageView;
import com.zenvitec.ui.library.item.LibraryURLConnectionForGetAllPages;

public class LibraryNoteURLConnectionForGetAllPages extends LibraryURLConnectionForGetAllPages
{
    
    public LibraryNoteURLConnectionForGetAllPages(LibraryStorePageView page)
    {
        super(page);
    }
    
    @Override
    protected int getAllPagesType()
    {
        return 2;
    }
    
}
