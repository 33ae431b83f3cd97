/*
 * Builds a library page whose items are split into stacked categories: user, system, and a
 * download category when the page data reports downloads. Each category gets a header row, a
 * comment label that starts hidden and its own grid of part views. createContents must run first.
 * It fixes the category count through hasDownload, builds the per-category lists and views, then
 * calls configurePage to fill each grid by position from the page dictionaries' "partsArray"
 * lists. Adding, updating, finding and removing parts all index m_partViewArrayArray,
 * m_partViewGridArray, m_commentViewArray and m_pageDicArray with the same categoryNo. Arrangement
 * mode, drag hit-testing and deletion cooperate with the base class through m_handler and the
 * held-part fields.
 */
package com.zenvitec.ui.library.item;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryItemMetaData;
import com.zenvitec.lb.LbConstants.LbPageType;
import com.zenvitec.lb.LbLibraryItemManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.library.LibraryConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LibraryPageViewEx extends LibraryPageView {
	
	static final float COMMENT_LABEL_FONT_SIZE = 12.0f;
	static final int COMMENT_LABEL_MARGIN_TOP = 8;
	static final float TITLE_FONT_SIZE = 14.0f;

	/**
	 * Fixed at three slots, the most categories createPartViewArrayArray makes; with two
	 * categories the third slot stays null, which updateCommentView tolerates.
	 */
	View[] m_headerViewArray = new View[3];
	View[] m_commentViewArray = new View[3];
	FrameLayout[] m_partViewGridArray = new FrameLayout[3];
	protected List<List<LibraryPartView>> m_partViewArrayArray;
	List<Object> m_pageDicArray;

	public LibraryPageViewEx(Context context) {
		super(context);
	}

	public void createContents(Context context, LibraryViewDialog libraryDlg, List<Object> pageDicArray, int width, int height) {
		init(libraryDlg, width, height);
		m_pageDicArray = pageDicArray;
		// Must come before createPartViewArrayArray and the title, comment and type-mapping
		// methods, because all of them branch on hasDownload.
		setHasDownload(LibraryConstants.getInstance().hasDownload(m_pageDicArray));
		
		m_partViewArrayArray = createPartViewArrayArray(); // カテゴリ数 3:ダウンロードあり, 2:ダウンロードなし
		
		LinearLayout scrollContent = new LinearLayout(context);
		scrollContent.setOrientation(LinearLayout.VERTICAL);
		scrollContent.setClipChildren(false);
		addView(scrollContent, new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT));

		// ライブラリのコメント
		int commentMarginLeft = Math.round(CmUtils.dipToPx(COMMENT_LABEL_MARGIN_TOP));
		int commentMarginRight = Math.round(CmUtils.dipToPx(COMMENT_LABEL_MARGIN_TOP));
		int commentMarginTop = Math.round(CmUtils.dipToPx(COMMENT_LABEL_MARGIN_TOP));
		int commentMarginBottom = 0;

        for (int categoryNo = 0; categoryNo < m_partViewArrayArray.size(); categoryNo++) {
			LinearLayout headerView = new LinearLayout(context);
			headerView.setOrientation(LinearLayout.VERTICAL);
			headerView.setPadding(m_marginWidth, m_marginHeight, m_marginWidth, m_marginHeight); // セグメントのマージン
			scrollContent.addView(headerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

			// The separator line is drawn only above the second and later categories, so the first
			// header has no line on top.
			if (categoryNo > 0) { // セグメント先頭判別
				// 線
				View lineView = new View(context);
				lineView.setBackgroundColor(Color.argb(0xff, 0xd2, 0xd2, 0xd2));
				lineView.setPadding(0, 0, 0, m_marginHeight); // 区切り線の下パディング
				headerView.addView(lineView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2)); // 区切り線の高さ
			}

			// タイトルとライセンス
			LinearLayout titleView = new LinearLayout(context);
			titleView.setOrientation(LinearLayout.HORIZONTAL);
			headerView.addView(titleView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			
			int titleStringId = categoryTitleStringId(categoryNo);

			// タイトル
			TextView titleLabel = new TextView(context);
			titleLabel.setTextColor(Color.rgb(0x33,0x44,0x88)); // #334488
			titleLabel.setTextColor(Color.argb(0xff, 0x32, 0x3a, 0x45)); // ライブラリのセグメントテキスト
			titleLabel.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
			titleLabel.setTextSize(TITLE_FONT_SIZE); // タイトルフォントサイズ
			titleLabel.setPadding(0, m_marginHeight, 0, 0); // セグメントタイトルのマージンtop
			if (titleStringId != -1) {
				titleLabel.setText(titleStringId);
			} else {
				titleLabel.setText("");
			}

			titleView.addView(titleLabel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

			// ライセンスアイコンを右寄せするための空白
			View space = new View(context);
			// This zero-width view has weight 1, so it takes all leftover width and pushes the
			// license icon to the right edge of the title row.
			titleView.addView(space, new LinearLayout.LayoutParams(0, 1, 1.0f));

			if (isDownloadItem(categoryNo)) {
				ImageButton licenseIcon = new ImageButton(context);
				licenseIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						m_handler.showCCLicense();
					}
				});
				licenseIcon.setAdjustViewBounds(true);
				licenseIcon.setImageResource(R.drawable.library_cclicense);
				licenseIcon.setBackgroundColor(Color.TRANSPARENT);
				ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.topMargin = m_marginHeight; // CC LICENSEアイコンの上マージン
				licenseIcon.setLayoutParams(lp);
				titleView.addView(licenseIcon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			}
			
			// コメント
			TextView commentLabel = new TextView(context);
			commentLabel.setText(categoryCommentStringId(categoryNo));
			commentLabel.setTextColor(Color.GRAY);
			commentLabel.setGravity(Gravity.LEFT); // コメントは左寄せ
			commentLabel.setTextSize(COMMENT_LABEL_FONT_SIZE);
			commentLabel.setPadding(commentMarginLeft,  commentMarginTop , commentMarginRight , commentMarginBottom); // コメントの左右・上マージン
			// Starts hidden. configurePage shows it for categories with no parts, and
			// removePartView shows it again when a category becomes empty.
			commentLabel.setVisibility(View.GONE);
			headerView.addView(commentLabel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

			m_headerViewArray[categoryNo] = headerView;
			m_commentViewArray[categoryNo] = commentLabel;
			
			// グリッド
			FrameLayout partViewGrid = new FrameLayout(context);
			partViewGrid.setClipChildren(false);
			// The grid stays GONE until appendPartViewWithDic adds its first part.
			partViewGrid.setVisibility(View.GONE);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.TOP | Gravity.LEFT;
			scrollContent.addView(partViewGrid, lp);
			
			m_partViewGridArray[categoryNo] = partViewGrid;
		}
		// configurePage relies on the grids and lists built in the loop above, so it must stay
		// after it.
		this.configurePage(context);
	}

	// 最後のカテゴリにCC LICENSEボタンをつけるかどうかの判断
	protected boolean isDownloadItem(int categoryNo) {
		// The icon goes only on the last category. For example, with downloads there are 3 lists
		// and category 2 qualifies. Without downloads but with showDownloadStyle on, there are 2
		// lists and category 1, the system category, gets it.
		return (LibraryConstants.getInstance().showDownloadStyle() || this.hasDownload()) && categoryNo == (m_partViewArrayArray.size() - 1);
	}

	/**
	 * Two lists (user, system) without downloads and three (user, system, download) with them. The
	 * list count is what every loop over categories uses.
	 */
	protected List<List<LibraryPartView>> createPartViewArrayArray() {
		List<List<LibraryPartView>> listArray = new ArrayList<List<LibraryPartView>>();
		if (this.hasDownload() == false) {
			listArray.add(new ArrayList<LibraryPartView>());
			listArray.add(new ArrayList<LibraryPartView>());
		}
		else {
			listArray.add(new ArrayList<LibraryPartView>());
			listArray.add(new ArrayList<LibraryPartView>());
			listArray.add(new ArrayList<LibraryPartView>());
		}
		return listArray;
	}
	
	/**
	 * A number past the last category falls back to the title of the last category, system or
	 * download depending on hasDownload.
	 */
	protected int categoryTitleStringId(int categoryNo) {
		int titleStringId;
		if (this.hasDownload() == false) {
			switch (categoryNo) {
			case 0: titleStringId = R.string.Library_Title_User; break;
			case 1: titleStringId = R.string.Library_Title_System; break;
			default: titleStringId = R.string.Library_Title_System; break;
			}
		}
		else {
			switch (categoryNo) {
			case 0: titleStringId = R.string.Library_Title_User; break;
			case 1: titleStringId = R.string.Library_Title_System; break;
			case 2: titleStringId = R.string.Library_Title_Download; break;
			default: titleStringId = R.string.Library_Title_Download; break;
			}
		}
		return titleStringId;
	}	
	
	
	/**
	 * Mirrors categoryTitleStringId with comment strings, and uses the same fallback to the last
	 * category for out-of-range numbers.
	 */
	protected int categoryCommentStringId(int categoryNo) {
		int titleStringId;
		if (this.hasDownload() == false) {
			switch (categoryNo) {
			case 0: titleStringId = R.string.Library_Comment_User; break;
			case 1: titleStringId = R.string.Library_Comment_System; break;
			default: titleStringId = R.string.Library_Comment_System; break;
			}
		}
		else {
			switch (categoryNo) {
			case 0: titleStringId = R.string.Library_Comment_User; break;
			case 1: titleStringId = R.string.Library_Comment_System; break;
			case 2: titleStringId = R.string.Library_Comment_Download; break;
			default: titleStringId = R.string.Library_Comment_Download; break;
			}
		}
		return titleStringId;
	}	
	
	@Override
	void configurePage(Context context) {
		int i = 0;
		for (Object obj : m_pageDicArray) {
			Map<String, Object> pageDic = (Map<String, Object>)obj;

			List<Object> partsArray = (List<Object>)pageDic.get("partsArray");
			
			int categoryNo = i++;
			
			if (partsArray.size() > 0) {
				adjustGridHeight(m_partViewGridArray[categoryNo], partsArray.size());
				
				for (Object obj2 : partsArray) {
					Map<String, Object> partDic = (Map<String, Object>)obj2;
					appendPartViewWithDic(context, partDic, categoryNo, false);
				}
			}
			else {
				updateCommentView(categoryNo,false);
			}
		}
	}
	
	/**
	 * hide true makes the comment GONE and false makes it VISIBLE. It does nothing when the slot
	 * was never created.
	 */
	void updateCommentView(final int categoryNo,final boolean hide){
		View commentView = m_commentViewArray[categoryNo];
		if(commentView!=null){
			commentView.setVisibility(hide ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void appendPartViewWithDic(Context context, Map<String, Object> partDic, boolean needAdjust) {
		// This override always appends to the last category, which is download when present and
		// system otherwise. It hides that category's comment because the category is about to hold
		// an item.
		int categoryNo = m_partViewArrayArray.size() - 1;

		updateCommentView(categoryNo,true);
		
		appendPartViewWithDic(context, partDic, categoryNo, needAdjust);
	}

	public void appendPartViewWithDic(Context context, Map<String, Object> partDic, int categoryNo, boolean needAdjust) {
		
		List<LibraryPartView> partViewArray = m_partViewArrayArray.get(categoryNo);
		FrameLayout partViewGrid = m_partViewGridArray[categoryNo];
		
		LibraryPartView partView = createPartView(context, partDic);
		
		// The grid's current child count is the slot number for the new part. For example, with 3
		// parts already there, the new one goes to slot 3 at pointOfIndex(3).
		int index = partViewGrid.getChildCount();
		PointF pos = pointOfIndex(index);
		partView.setTranslationX(pos.x);
		partView.setTranslationY(pos.y);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(m_thumbnailSize.width, m_thumbnailSize.height);
		partViewGrid.addView(partView, lp);
		partViewGrid.setVisibility(View.VISIBLE);
		partViewArray.add(partView);
		// Callers that already sized the grid for the final count, such as configurePage, pass
		// false to avoid a resize and scroll on every item.
		if (needAdjust) {
			adjustGridHeight(partViewGrid, partViewArray.size());
			updateContentOffsetByPartView(partView);
		}
	}

	@Override
	public void removePartViewWithEntityId(String entityIdToFind) {
		ItemInfo info = findPartView(entityIdToFind);
		if (info != null) {
			removePartView(info.partView, info.categoryNo);
		}
	}

	@Override
	public void updatePartViewWithDic(int index, Map<String, Object> partDic){
		// The category comes from the dictionary's "type". Types with no category here, such as
		// download when hasDownload is false, give -1 and the update is skipped. index must be
		// within that category's list.
		LbPageType type=(LbPageType)partDic.get("type");
		int categoryNo=categoryNoFromPageType(type);

		if(categoryNo>=0){
			List<LibraryPartView> partViewArray = m_partViewArrayArray.get(categoryNo);
			FrameLayout partViewGrid = m_partViewGridArray[categoryNo];
			
			LibraryPartView partView = partViewArray.get(index);
			// Only the part's dictionary is swapped; the view stays in its slot and is redrawn
			// with the new data.
			partView.m_partDic = partDic;
			adjustGridHeight(partViewGrid, partViewArray.size());
			updateContentOffsetByPartView(partView);
			partView.invalidate();
		}
	}
	
	/**
	 * Returns -1 for any type that has no category on this page. updatePartViewWithDic and
	 * deletePart both check for this before indexing.
	 */
	protected int categoryNoFromPageType(LbPageType type){
		int categoryNo=0;
		if(this.hasDownload()==false){
            switch (type) {
                case LbPageType_USER:
                    categoryNo=0;
                    break;
                case LbPageType_SYSTEM:
                    categoryNo=1;
                    break;
                default:
                    categoryNo=-1;
                    break;
            }
		}else{
            switch (type) {
                case LbPageType_USER:
                    categoryNo=0;
                    break;
                case LbPageType_SYSTEM:
                    categoryNo=1;
                    break;
                case LbPageType_DOWNLOAD:
                    categoryNo=2;
                    break;
                default:
                    categoryNo=-1;
                    break;
            }			
		}
		return categoryNo;
	}

	@Override
	void updateContentOffsetByEntityId(String entityIdToFind) {
		ItemInfo info = findPartView(entityIdToFind);
		if (info != null) {
			updateContentOffsetByPartView(info.partView);
		}
	}
	
	/**
	 * Searches the categories in order and returns the first part whose "entityId" equals the
	 * argument, with the outer loop supplying its category number. Returns null when there is no
	 * match. entityIdToFind must not be null because equals is called on it.
	 */
	ItemInfo findPartView(String entityIdToFind) {
		int categoryNo = 0;
		for (List<LibraryPartView> partViewArray : m_partViewArrayArray) {
			for (LibraryPartView partView : partViewArray) {
				Object entityId = partView.m_partDic.get("entityId");
				if (entityIdToFind.equals(entityId)) {
					ItemInfo info = new ItemInfo();
					info.categoryNo = categoryNo;
					info.partView = partView;
					return info;
				}
			}
			categoryNo++;
		}
		return null;
	}
	
	@Override
	void updateCommentLabel(int partViewGridHeight){}

	 protected List<LibraryPartView> getPartViewArray(int categoryNo) {
		 return m_partViewArrayArray.get(categoryNo);
	 }
	 
	 protected List<Object> getPartsArray(int categoryNo) {
		 Map<String, Object> pageDic = (Map<String, Object>)m_pageDicArray.get(categoryNo);
		 return (List<Object>)pageDic.get("partsArray");
	 }

	 protected ViewGroup getPartViewGrid(int categoryNo) {
		 return m_partViewGridArray[categoryNo];
	 }
	 	 
	 @Override
	 protected List<LibraryPartView> getPartViewArray() {
		 return getPartViewArray(m_heldPartCategoryNo);
	 }

	 @Override
	 protected List<Object> getPartsArray() {
		 return getPartsArray(m_heldPartCategoryNo);
	 }
	 
	 @Override
	 protected ViewGroup getPartViewGrid() {
		 return getPartViewGrid(m_heldPartCategoryNo);
	 }
	 
	 @Override
	 protected int getTotalCount() {
		int totalCount = 0;
		for (List<LibraryPartView> partViewArray : m_partViewArrayArray) {
			totalCount += partViewArray.size();
		}
		return totalCount;
	 }
	 
	 @Override
	 public LbPageType pageType() {
		 return LbPageType.LbPageType_EXTENSION;
	 }

	 @Override
	 public boolean startArrangementMode() {
		 // Arrangement is refused in trial mode. Otherwise it returns true even when the mode was
		 // already on, without restarting the parts.
		 if (NtTrialManager.getInstance().isTrialMode()) {
			 return false;
		 }
		 else if (m_isArrangementMode == false) {
			 for (List<LibraryPartView> partViewArray : m_partViewArrayArray) {
				 int index = 0;
				 for (LibraryPartView partView : partViewArray) {
					 // The arrangement index restarts at 0 in each category, matching each part's
					 // position within its own grid.
					 partView.startArrangementMode(index++);
				 }
			 }
			 m_isArrangementMode = true;
			 m_heldPartIndex = -1;
			 m_heldPartView = null;
		 }
		 return true;
	 }
	
	 @Override
	 public void stopArrangementMode() {
		 if (m_isArrangementMode == true) {
			 // Auto-scroll is cancelled and the held item returned to its grid before the parts
			 // leave arrangement mode; scrolling is unlocked only after that.
			 cancelAutoScrollTimer();
			 backHeldItemToGrid();
			 for (List<LibraryPartView> partViewArray : m_partViewArrayArray) {
				 for (LibraryPartView partView : partViewArray) {
					 partView.stopArrangementMode();
				 }
			 }
			 m_handler.lockScroll(false);
			 m_heldPartIndex = -1;
			 m_heldPartView = null;
			 m_isArrangementMode = false;
		 }
	 }

	 @Override
	 public void deletePart(final LibraryPartView partView){
		final LbPageType type=(LbPageType)partView.m_partDic.get("type");
		final int        categoryNo=categoryNoFromPageType(type);
		// Parts whose type maps to no category cannot be deleted, so no dialog is shown for them.
		if(categoryNo>=0){
			Activity currentActivity  = UiCurrentActivityManager.getInstance().getCurrentActivity();
			FragmentManager fm = currentActivity.getFragmentManager();
			String   tag  = "LibraryPageViewEx#deletePart";
			// The fragment tag lookup stops a second delete dialog from opening while one is
			// already shown.
			Fragment prev = fm.findFragmentByTag(tag);
			
			if(prev==null){
				final String            entityId=(String)partView.m_partDic.get("entityId");
				DmLibraryItemMetaData   itemMetaData = LbLibraryItemManager.getInstance().itemMetaData(entityId);
				Resources               res       = getResources();
				
				String message1=res.getString(R.string.Library_DeleteAlert_Msg);
				// The resource uses a "%@" placeholder, which is rewritten to "%s" so
				// String.format can insert the item name.
				String message2=res.getString(R.string.Library_DeleteAlert_Msg_With_Name).replace("%@","%s");
				String name = itemMetaData.getName();
				
				String message;
				if(name==null ||  name.length()==0){
					message=message1;
				}else{
					message=String.format(message2,name);
				}
				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_handler.getDlgActivity(),R.style.UiAlertDialogTheme);
				alertDialogBuilder.setTitle(res.getString(R.string.Library_DeleteAlert_Title));
				alertDialogBuilder.setMessage(message);
		        alertDialogBuilder.setPositiveButton(res.getString(R.string.Library_DeleteAlert_Delete), new DialogInterface.OnClickListener() {
		            @Override
					public void onClick(DialogInterface dialog, int id) {
						// The view and its data are removed here before the handler deletes the
						// item. If this was the last part on the page, arrangement mode is stopped
						// on all pages.
						removePartView(partView,categoryNo);
		                m_handler.deletePart(type, entityId);
		                
	                    int totalCount = 0;
	                    for (List<LibraryPartView> partViewArray : m_partViewArrayArray) {
	                        totalCount += partViewArray.size();
	                    }
	                    if (totalCount == 0) {
	                        stopArrangementModeAllPages();
	                    }
		            }
		        })
		         .setNegativeButton(res.getString(R.string.Msg_CANCEL), null);
				new UiAlertDialog(alertDialogBuilder).show(fm, tag);
			}
		}
	}
	
	protected void removePartView(LibraryPartView partView, int categoryNo) {
		List<LibraryPartView> partViewArray = getPartViewArray(categoryNo);
		ViewGroup partViewGrid = getPartViewGrid(categoryNo);

		// The index is taken before removal because it decides which of the following parts must
		// shift.
		int index = partViewArray.indexOf(partView);
		
		// remove
		partViewGrid.removeView(partView);
		if (partViewGrid.getChildCount() == 0) {
			partViewGrid.setVisibility(View.GONE);
		}

		// move
		PointF pos = new PointF();
		// Each later part slides back one slot. For example, removing index 1 of 4 animates part 2
		// to slot 1 and part 3 to slot 2; pos is reused for every step.
		for (int i = index + 1; i < partViewArray.size(); i++) {
			LibraryPartView movingPartView = partViewArray.get(i);
			pointOfIndex(i - 1, pos);
			movingPartView.animate().x(pos.x).y(pos.y);
		}
		
		// remove data
		List<Object> partsArray = getPartsArray(categoryNo);

		// Removing the dictionary from the page's partsArray as well as the view from its list
		// keeps the data and view lists aligned by index.
		partsArray.remove(partView.m_partDic);
		partViewArray.remove(partView);
		
		// adjust
		adjustGridHeight(partViewGrid, partViewArray.size());

		if(partViewArray.size()==0){
			updateCommentView(categoryNo,false);
		}
	}
	 
	 @Override
	 protected ItemInfo hitPartIndex(PointF pos) {
		 ItemInfo retInfo = new ItemInfo();

		 // Categories are walked top to bottom, skipping grids that end at or above the point. The
		 // first grid ending below it is hit-tested in grid coordinates when the point lies within
		 // its top and bottom. If there is no hit, or the point falls in a header above that grid,
		 // the search stops and an unfilled ItemInfo is returned.
		 for (int categoryNo = 0; categoryNo < m_partViewArrayArray.size(); categoryNo++) {
			 ViewGroup grid = getPartViewGrid(categoryNo);
			 if (pos.y >= grid.getBottom()) continue;
			 if (pos.y >= grid.getTop()) {
				 PointF posGrid = CmUtils.transformPoint(pos, this, grid);
				 List<LibraryPartView> partViewArray = getPartViewArray(categoryNo);
				 int index = hitPartIndexInGrid(posGrid, partViewArray.size());
				 if (index >= 0) {
					 retInfo.categoryNo = categoryNo;
					 retInfo.index = index;
					 retInfo.partView = partViewArray.get(retInfo.index);
					 return retInfo;
				 }
			 }
			 break;
		 }
		 return retInfo;
	 }	 
}
