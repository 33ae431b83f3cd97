/*
 * Sheet part view that shows no context menu for any page type and fills its title label from the
 * part dictionary's title.
 */
package com.zenvitec.ui.library.sheet;

import android.content.Context;
import android.view.Gravity;

import com.zenvitec.lb.LbConstants;
import com.zenvitec.ui.library.note.LibraryNotePartView;

public class LibrarySheetPartView extends LibraryNotePartView {
	public LibrarySheetPartView(Context context) {
		super(context);
	}

	protected void showContextMenu(LbConstants.LbPageType pageType) {
	}

	public void updateTitle() {
		String title = (String)m_partDic.get("title");
		// A non-empty title is centred at the top; otherwise the label is cleared and its gravity
		// is left unchanged.
		if(title != null && title.length() > 0){
			m_titleLabel.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			m_titleLabel.setText(title);
		}
		else{
			m_titleLabel.setText("");
		}
	}
}
