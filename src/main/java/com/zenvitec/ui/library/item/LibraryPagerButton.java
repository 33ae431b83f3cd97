/*
 * Shows a row of page buttons, one per library page, whose icons reflect each page's type and
 * whether it is the current page. setLibraryViewDialog must be called first, because it creates
 * the button list that the other methods use. configureButton rebuilds the buttons and routes
 * clicks to the dialog's setCurrentIndex. The dialog's index changes come back through
 * setCurrentIndex, which swaps the icons of the old and new selection.
 */
package com.zenvitec.ui.library.item;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.lb.LbConstants.LbPageType;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiImageButton;

import java.util.ArrayList;
import java.util.List;

public class LibraryPagerButton extends LinearLayout {
	public LibraryPagerButton(Context context) {
		super(context);
	}
	
	LibraryViewDialog m_libraryDlg;
	int m_currentIndex;
	List<ImageButton> m_btnList;
	
	public void setLibraryViewDialog(LibraryViewDialog libraryDlg)
	{
		m_libraryDlg = libraryDlg;
		m_currentIndex = -1;
		m_btnList = new ArrayList<ImageButton>();
		
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
	}
	
	public void configureButton(int maxCount)
	{
		this.removeAllViews();
		m_btnList.clear();
		// The selection is reset so the next setCurrentIndex highlights a button even if its index
		// matches the one from before the rebuild.
		m_currentIndex = -1;
		
		Context context = CmUtils.getApplicationContext();
		
		for (int index=0; index<maxCount; index++){
			final UiImageButton imgBtn = new UiImageButton(context);
        	imgBtn.setAdjustViewBounds(true);
        	imgBtn.setPadding(0, 0, 0, 0);
        	imgBtn.setImageResource(getNormalIconId(m_libraryDlg.pageTypeOfIndex(index)));
        	imgBtn.setBackgroundResource(0);
			final int finalIndex = index;
			imgBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_libraryDlg.setCurrentIndex(finalIndex);
				}
			});
			this.addView(imgBtn);
			m_btnList.add(imgBtn);
		}
	}
	
	public void setCurrentIndex(int currentIndex)
	{
		// Does nothing for the index already selected or when there are no buttons. Otherwise
		// currentIndex must be within the button list.
		if (currentIndex != m_currentIndex && m_btnList.size() != 0){
			if (m_currentIndex >= 0){
				ImageButton imgBtn = m_btnList.get(m_currentIndex);
				imgBtn.setImageResource(getNormalIconId(m_libraryDlg.pageTypeOfIndex(m_currentIndex)));
			}
			m_currentIndex = currentIndex;
			ImageButton imgBtn = m_btnList.get(m_currentIndex);
			imgBtn.setImageResource(getSelectedIconId(m_libraryDlg.pageTypeOfIndex(m_currentIndex)));
		}
	}
	
	/**
	 * History, bookmark and store pages have their own icons; every other page type uses the
	 * system icon. getSelectedIconId follows the same mapping.
	 */
	int getNormalIconId(LbPageType pageType)
	{
		int iconId;
		switch (pageType) {
		case LbPageType_HISTORY:
			iconId = R.drawable.library_icon_history_n;
			break;
		case LbPageType_BOOKMARK:
			iconId = R.drawable.library_icon_bookmark_n;
			break;
        case LbPageType_STORE:
            iconId = R.drawable.library_icon_store_n;
            break;
		default:
			iconId = R.drawable.library_icon_system_n;
			break;
		}
		return iconId;
	}
	
	int getSelectedIconId(LbPageType pageType)
	{
		int iconId;
		switch (pageType) {
		case LbPageType_HISTORY:
			iconId = R.drawable.library_icon_history_s;
			break;
		case LbPageType_BOOKMARK:
			iconId = R.drawable.library_icon_bookmark_s;
			break;
        case LbPageType_STORE:
            iconId = R.drawable.library_icon_store_s;
            break;
		default:
			iconId = R.drawable.library_icon_system_s;
			break;
		}
		return iconId;
	}
}
