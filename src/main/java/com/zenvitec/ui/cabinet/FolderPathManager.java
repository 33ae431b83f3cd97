/*
 * Builds and refreshes a one-row breadcrumb strip of an icon, a clickable path head and a row of
 * colored tag labels, all placed inside the scroll view given to the constructor. The constructor
 * creates the views once. updateView then chooses the icon, the text and the item stored on the
 * text view from the item's type, and rebuilds the label row. Clicks on the path head or on a
 * label go first to the folder-click listener and then to the folder-change listener. Tag colors
 * come from the local document manager or from the drive's own document manager, depending on the
 * type.
 */
package com.zenvitec.ui.cabinet;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.beans.SdTagBean;
import com.zenvitec.td.manager.bean.TdTagInfoBean;

import java.util.ArrayList;

/**
 * アクセス中のフォルダまでのパスをタグ付きで表示するクラスです
 */
public class FolderPathManager{
	/**
	 * Icon for the kind of location shown; its max width and height cap its size while it keeps
	 * its proportions.
	 */
	private ImageView _folderPathIcon;
	/**
	 * Clickable path head; its view tag holds the item that a click opens, and updateView sets it.
	 */
	private TextView _folderPathText;
	/**
	 * One TagLabel per tag of the current folder; updateView empties it on every call.
	 */
	private LinearLayout _tagList;

	private Context _context;
	private FolderTreeViewFragment.OnFolderClickListener _folderClickListener;
	private FolderTreeChangeEventListener _folderChangeEventListener;

	private CabinetTreeItem _currentFolder;
	/**
	 * Outer row added to the parent, kept so setVisibilty can show or hide the icon, text and
	 * labels together.
	 */
	private View _view;

	public FolderPathManager(HorizontalScrollView parentView, Context context,
			FolderTreeViewFragment.OnFolderClickListener folderClickListener,
			FolderTreeChangeEventListener folderChangeEventListener) {
		_context = context;

		_folderClickListener = folderClickListener;
		_folderChangeEventListener = folderChangeEventListener;
		LinearLayout layout = new LinearLayout(_context);
		LayoutParams parentParam = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(parentParam);

		_folderPathIcon = new ImageView(_context);
		_folderPathIcon.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		_folderPathIcon.setMaxWidth(CabinetDef.FOLDER_PATH_ICON_SIZE);
		_folderPathIcon.setMaxHeight(CabinetDef.FOLDER_PATH_ICON_SIZE);
		_folderPathIcon.setAdjustViewBounds(true);
		layout.addView(_folderPathIcon);

		_folderPathText = new TextView(_context);
		_folderPathText.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		_folderPathText.setPadding(CabinetDef.FOLDER_PATH_PADDING_SIZE, 0, CabinetDef.FOLDER_PATH_PADDING_SIZE, 0);
		_folderPathText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		_folderPathText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is only set in updateView, so this handler expects updateView to have
				// run before any click.
				CabinetTreeItem item = (CabinetTreeItem)v.getTag();
				// Only the root type and the three drive types react. Local folders store the
				// cabinet-root item here, and drive folders store their drive root, so clicking
				// the head goes up to that root. ALL_NOTE, RECYCLE_BIN, TEMPLATE and
				// SHARED_DRIVE_PARENT do nothing on click.
				if(item.getType() == CabinetTreeItem.Type.LOCAL_ROOT){
					_folderClickListener.onFolderItemClick(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
					_folderChangeEventListener.onFolderOpened(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
				}else if(item.getType() == CabinetTreeItem.Type.SHARED_DRIVE ||
						item.getType() == CabinetTreeItem.Type.SHARED_DRIVE_OWN ||
						 item.getType() == CabinetTreeItem.Type.SHARED_DRIVE_INVITED ){
					_folderClickListener.onFolderItemClick(item);
					_folderChangeEventListener.onFolderOpened(item);
				}

			}
		});
		layout.addView(_folderPathText);

		_tagList = new LinearLayout(_context);
		_tagList.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		layout.addView(_tagList);

		// HorizontalScrollView accepts only one direct child, so the parent must be empty when
		// this is added.
		parentView.addView(layout);
		_view = layout;
	}

	/**
	 * フォルダーのタグ表示を更新します
	 * @param folderInfo
	 */
	public void updateView(CabinetTreeItem folderInfo) {
		try {
			// Stored before any lookup, so it is set even when the update then fails.
			_currentFolder = folderInfo;
			// Removes the labels of the previous folder; types without tags leave the row empty.
			_tagList.removeAllViews();
			CabinetTreeItem.Type type = folderInfo.getType();
			switch (type) {
			case ALL_NOTE:
				_folderPathIcon.setImageResource(R.drawable.cabinet_tree_thumb_all);
				// For these views the item's own tag id is the whole text, with no separator,
				// since no labels follow.
				_folderPathText.setText(folderInfo.getTagId());
				_folderPathText.setTag(folderInfo);
				break;
			case RECYCLE_BIN:
				_folderPathIcon.setImageResource(R.drawable.cabinet_tree_trash);
				_folderPathText.setText(folderInfo.getTagId());
				_folderPathText.setTag(folderInfo);
				break;
			case TEMPLATE:
				_folderPathIcon.setImageResource(R.drawable.cabinet_tree_thumb_template);
				_folderPathText.setText(folderInfo.getTagId());
				_folderPathText.setTag(folderInfo);
				break;
			case LOCAL_ROOT:
				_folderPathIcon.setImageResource(R.drawable.cabinet_tree_thumb_root);
				// Root and local folders both start with the cabinet-root name plus a separator;
				// for local folders the tag labels follow it.
				_folderPathText.setText(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO.getTagId() + " ＞ ");
				_folderPathText.setTag(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
				break;
			case LOCAL_FOLDER: {
				_folderPathIcon.setImageResource(R.drawable.cabinet_tree_thumb_root);
				_folderPathText.setText(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO.getTagId() + " ＞ ");
				_folderPathText.setTag(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
				DmDocumentManager dm = DmDocumentManager.getInstance();
				ArrayList<String> tags = new ArrayList<String>();
				// Builds a cumulative path: for tags [a, b, c] the labels get items made from [a],
				// [a, b] and [a, b, c], so each label opens that ancestor.
				for (String tag : folderInfo.getTags()) {
					TdTagInfoBean tagInfo = dm.getTag(tag);
					tags.add(tag);
					TagLabel tagLabel = new TagLabel(_context, CabinetTreeItem.createFromTags(tags), (int)tagInfo.color);
					_tagList.addView(tagLabel);
				}
				break;
			}
			case SHARED_DRIVE_PARENT:
				_folderPathIcon.setImageResource(R.drawable.design1_tree_thumb_driveall);
				_folderPathText.setText(folderInfo.getTagId());
				_folderPathText.setTag(folderInfo);
				break;
			case SHARED_DRIVE:
				_folderPathIcon.setImageResource(R.drawable.design1_tree_thumb_drive);
				_folderPathText.setText(folderInfo.getTagId() + " ＞ ");
				_folderPathText.setTag(folderInfo);
				break;
			case SHARED_DRIVE_OWN:
				_folderPathIcon.setImageResource(R.drawable.design1_tree_thumb_mydrive);
				_folderPathText.setText(folderInfo.getTagId() + " ＞ ");
				_folderPathText.setTag(folderInfo);
				break;
			case SHARED_DRIVE_INVITED:
				_folderPathIcon.setImageResource(R.drawable.design1_tree_thumb_drive_invited);
				// An invited drive shows its label name rather than its tag id, and has no
				// separator.
				_folderPathText.setText(folderInfo.getLabelName());
				_folderPathText.setTag(folderInfo);
				break;
			case SHARED_DRIVE_FOLDER: {
				// Own drives get the my-drive icon and any other drive type the generic drive
				// icon; the head then shows and opens the drive root.
				CabinetTreeItem drive = folderInfo.getDriveRoot();
				if(drive.getType() == CabinetTreeItem.Type.SHARED_DRIVE_OWN){
					_folderPathIcon.setImageResource(R.drawable.design1_tree_thumb_mydrive);
				}else{
					_folderPathIcon.setImageResource(R.drawable.design1_tree_thumb_drive);
				}
				_folderPathText.setText(drive.getTagId() + " ＞ ");
				_folderPathText.setTag(drive);
				String driveId = folderInfo.getDriveId();
				// Tags of a drive folder are looked up in that drive's document manager, and the
				// items built for the labels carry the drive id too.
				SdDriveDocumentManager sdDocMan = SdDriveManager.getInstance()
						.getDocumentManagerByDriveId(driveId);
				ArrayList<String> tags = new ArrayList<String>();
				for(String tag:folderInfo.getTags()){
					SdTagBean tagInfo = sdDocMan.getTag(tag);
					tags.add(tag);
					TagLabel tagLabel = new TagLabel(_context, CabinetTreeItem.createFromTags(tags,driveId), tagInfo.getColor());
					_tagList.addView(tagLabel);

				}
			}
			}
		} catch (CmException ex) {
			// Labels added before the failure stay in the row, and the icon and text may already
			// show the new item.
			CmLog.error(ex, "[FolderPathManager] :: ERROR updateView:");
			// The error handler needs an Activity, so with any other context the error is only
			// logged.
			if (_context instanceof Activity) {
				CabinetUtils.dmErrorAnalise((Activity)_context, ex);
			}
		}
	}

	/**
	 * 表示非表示を設定します
	 * @param visibility
	 */
	public void setVisibilty(int visibility) {
		_view.setVisibility(visibility);
	}

	/**
	 * 選択されたタグを表示するクラスです
	 */
	class TagLabel extends LinearLayout {
		/**
		 * A label is two pieces side by side: the tag name on a color-dependent button background,
		 * then a color-dependent end piece, both chosen by CabinetUtils from the tag color.
		 */
		public TagLabel(Context context, CabinetTreeItem folderInfo, int color) {
			super(context);
			setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

			TextView tagImage = new TextView(context);
			tagImage.setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT, CabinetDef.TAG_LIST_ICON_SIZE));
			tagImage.setText(folderInfo.getTagId());
			tagImage.setBackgroundResource(CabinetUtils.getTagButtonImageID(color));
			tagImage.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0, 0);
			tagImage.setGravity(Gravity.CENTER_VERTICAL);
			tagImage.setClickable(false);
			tagImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the cumulative-tag item that updateView built for this label.
					_folderClickListener.onFolderItemClick(folderInfo);
					_folderChangeEventListener.onFolderOpened(folderInfo);
				}
			});
			addView(tagImage);

			TextView tagTop = new TextView(context);
			tagTop.setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT, CabinetDef.TAG_LIST_ICON_SIZE));
			tagTop.setGravity(Gravity.CENTER_VERTICAL);
			tagTop.setBackgroundResource(CabinetUtils.getTagTopImageID(color));
			addView(tagTop);

			// Top and right padding separate the labels from each other and from the strip edge.
			setPadding(0, CabinetDef.FOLDER_PATH_PADDING_SIZE, CabinetDef.FOLDER_PATH_PADDING_SIZE, 0);
		}
	}
}
