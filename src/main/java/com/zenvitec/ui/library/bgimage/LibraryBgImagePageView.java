/*
 * A library page for background images. Its thumbnails are based on a size of 130 by 160, and each
 * part dictionary becomes a new LibraryBgImagePartView. The title update hook does nothing.
 */
package com.zenvitec.ui.library.bgimage;

import android.content.Context;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.ui.library.item.LibraryPageView;
import com.zenvitec.ui.library.item.LibraryPartView;

import java.util.Map;

public class LibraryBgImagePageView extends LibraryPageView {

	public static final int THUMBNAIL_WIDTH = 130;
	public static final int THUMBNAIL_HEIGHT = 160;
	
	static final int THUMBNAIL_HORIZONTAL_MAX = 4;
	
	public LibraryBgImagePageView(Context context) {
		super(context);
	}

	@Override
	protected Size getBasicThumbnailSize() {
		return new Size(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
	}

	@Override
	protected int guidanceStringId() {
		return 0;
	}

	@Override
	protected int getHorizontalMaxCount() {
		// Tablets show 4 per row. Smaller screens show 4 in landscape and 4/2 = 2 in portrait.
		return CmUtils.isTabletSize() ? THUMBNAIL_HORIZONTAL_MAX : THUMBNAIL_HORIZONTAL_MAX/(isPortrait()?2:1);
	}

	@Override
	protected LibraryPartView createPartView(Context context, Map<String, Object> partDic) {
		LibraryPartView partView = new LibraryBgImagePartView(context);
		// The part view receives this page along with its dictionary before it is returned.
		partView.createContents(this, partDic);
		return partView;
	}

	@Override
	public void updatePartViewTitle(LbConstants.LbPageType _pageType, int count) {
	}

	
	@Override
	public void deletePart(LibraryPartView partView) {
		// XXX TODO 背景Libraryの削除処理が書かれてない
	}
}
