/*
 * Configures the store page used for notes: trials are turned off, page listings come from the
 * sheet connection class, and each thumbnail is a drop-shadowed image loaded asynchronously and
 * centred in a RelativeLayout. Ownership and download checks query LbLibrarySheetTemplateManager
 * by product id or entity id.
 */
package com.zenvitec.ui.library.note;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zenvitec.cm.Size;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiAsyncImageView;
import com.zenvitec.ui.library.item.LibraryStorePageView;
import com.zenvitec.ui.library.item.LibraryURLConnectionForGetAllPages;
import com.zenvitec.ui.library.item.LibraryViewDialog;
import com.zenvitec.ui.library.sheet.LibrarySheetURLConnectionForGetAllPages;

public class LibraryNoteStorePageView extends LibraryStorePageView
{
    public LibraryNoteStorePageView(Context context)
    {
        super(context);
    }

    @Override
    protected boolean canTrial() {
        return false;
    }

    @Override
    protected LibraryURLConnectionForGetAllPages getAllPagesClass()
    {
        return new LibrarySheetURLConnectionForGetAllPages(this);
    }

    @Override
    protected View createImageView( Context context, int width, String image_url )
    {
        RelativeLayout base = new RelativeLayout(context);
        UiAsyncImageView img = new UiAsyncImageView(context);
        // The square bound of width by width limits the loaded image in both directions.
        Size maxSize = new Size(width, width);
        img.loadImageURL(image_url, maxSize, LibraryViewDialog.getThumbnailThreadPoolExecutor());
        img.setAdjustViewBounds(true);
        img.setPadding(0, 0, 0, 0);
        // shadow
        img.setBackgroundResource(R.drawable.cabinet_thumbnail_dropshadow);

        // Wrap-content params with CENTER_IN_PARENT keep the scaled image centred inside its base
        // layout.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        base.addView(img, lp);
        return base;
    }

    @Override
    protected boolean containProduct(String productID) {
        // A null productID returns false; otherwise the product counts as owned when at least one
        // sheet template has that product id.
        boolean ret = false;
        if( null != productID  ){
            long count = LbLibrarySheetTemplateManager.getInstance().searchSheetTemplateByProductId(productID);
            if(count > 0)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return ret;
    }
    @Override
    protected boolean isDownloadedContents( String entityId )
    {
        // Contents count as downloaded when a sheet template with this entity id exists.
        return LbLibrarySheetTemplateManager.getInstance().existsSheetTemplate(entityId);
    }
}
