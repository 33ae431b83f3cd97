/*
 * Store dialog for notes: it creates LibraryNoteStorePageView pages sized to m_mainContent and
 * reports the NOTE product type and the style download message to the base dialog.
 */
package com.zenvitec.ui.library.note;

import android.content.Context;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.ui.library.item.LibraryPageView;
import com.zenvitec.ui.library.item.LibraryStoreViewDialog;

import java.util.Map;

public class LibraryNoteStoreViewDialog extends LibraryStoreViewDialog
{

    @Override
    protected LibraryPageView createStoreViewClass(Context context, Map<String, Object> storeDic) {
        LibraryPageView page = new LibraryNoteStorePageView(context);
        // The page takes m_mainContent's current width and height, so those sizes are only
        // meaningful once the content has been laid out.
        page.createContents(context, this, storeDic, m_mainContent.getWidth(), m_mainContent.getHeight());
        return page;
    }
    @Override
    protected NtTrialManager.ProductType productType()
    {
        return NtTrialManager.ProductType.NOTE;
    }
    @Override
    protected int downloadAlertMessageId( )
    {
        return R.string.Library_Store_Download_Style_Msg;
    }

}
