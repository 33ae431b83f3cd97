/*
 * Builds and refreshes the breadcrumb row of the note selection dialog: a root icon and root
 * label, followed by one colored label per tag in the current path. The constructor creates these
 * views and places them in the dialog's horizontal scroll view. updateView then rebuilds only the
 * tag labels from a list of tag names. Each click hands a tag list to SelectNote.updateList: an
 * empty list from the root icon or text, or the tag names of the clicked label's folder.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.ui.cabinet.CabinetDef;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.DetailNormalTagView;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;

import java.util.ArrayList;

//=================================================================================================
/** フォルダーパス表示クラス<br>
 * 	カレントフォルダーのパス位置を表示する<br>
 *
 */
class SelectNoteFolderPathManager {

	//=============================================================================================
	/** SelectNote へのリファレンス */
	private SelectNote				_selectnote;

	/** Context */
	private Context 				_context;
	/** フォルダーアイコン*/
	private ImageView 				_folderPathIcon;
	/** パスを表す文字列 */
	private TextView				_folderPathText;
	/** タグリスト */
	private LinearLayout 			_tagList;

	//---------------------------------------------------------------------------------------------

	//=============================================================================================
	/**
	 * コンストラクター
	 */
	SelectNoteFolderPathManager(SelectNote selectnote, Dialog dlg, Context context){
		_context = context;
		_selectnote = selectnote;

		// Path Layout
		LinearLayout folderPathLayout = new LinearLayout(_context);
		folderPathLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// folder path icon (root icon)
		_folderPathIcon = new ImageView(_context);
		_folderPathIcon.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		_folderPathIcon.setMaxWidth(CabinetDef.FOLDER_PATH_ICON_SIZE);
		_folderPathIcon.setMaxHeight(CabinetDef.FOLDER_PATH_ICON_SIZE);
		_folderPathIcon.setAdjustViewBounds(true);
		folderPathLayout.addView(_folderPathIcon);
		// An empty list asks SelectNote for the top level; the root text below sets the same
		// listener, so either part of the root reacts.
		_folderPathIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//blankボタンを押した場合、cabinet rootに変更する。
				ArrayList<Object> tags = new ArrayList<>();
				selectnote.updateList(tags);
			}
		});

		// folder path root text
		_folderPathText = new TextView(_context);
		_folderPathText.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		_folderPathText.setPadding(
				CabinetDef.FOLDER_PATH_PADDING_SIZE,
				0,
				CabinetDef.FOLDER_PATH_PADDING_SIZE,
				0);
		_folderPathText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		_folderPathText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// blankボタンを押した場合、cabinet rootに変更する。
				ArrayList<Object> tags = new ArrayList<>();
				selectnote.updateList(tags);
			}
		});
		folderPathLayout.addView(_folderPathText);

		// tag list
		_tagList = new LinearLayout(_context);
		_tagList.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		folderPathLayout.addView(_tagList);

		// The dialog layout must hold this id as a HorizontalScrollView; that view takes only one
		// direct child, so this constructor can run only once per dialog.
		HorizontalScrollView folderPathView =
				(HorizontalScrollView) dlg.findViewById(R.id.cabinet_folder_path_view);
		folderPathView.addView(folderPathLayout);
	}


	//=============================================================================================
	/**
	 * タグ表示をアップデートする
	 * @param tags : 表示タグのリスト
	 */
	void updateView(ArrayList<Object> tags){

		try{
			// Clears the old labels first, so repeated calls replace the path rather than add to
			// it.
			_tagList.removeAllViews();

			_folderPathIcon.setImageResource(R.drawable.cabinet_tree_thumb_root);
			_folderPathText.setText(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO.getTagId() + " ＞ ");
			// The root folder's absolute path is kept as the view tag, while its tag id is shown
			// with the ＞ separator.
			_folderPathText.setTag(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO.getAbsPath());
			DmDocumentManager dm = DmDocumentManager.getInstance();
			// Each label gets the path prefix up to and including its own tag: for [A, B, C] the
			// labels carry [A], [A, B] and [A, B, C]. Elements must be String tag names, since
			// they are cast for the lookup.
			for (int i = 0; i < tags.size(); i++){
				TdTagInfoBean tagInfo = dm.getTag((String)tags.get(i));
				// subList is copied into a new ArrayList so the bean does not hold a view backed
				// by tags; the tag color is cast to int for the background lookup.
				TagLabel tagLabel = new TagLabel(_selectnote, _context, TdFolderInfoBean.beanWithTagsList(new ArrayList<Object>(tags.subList(0,i+1))), (int)tagInfo.color);
				_tagList.addView(tagLabel);

			}
		}catch(CmException e){
			// A CmException stops the loop and is only logged, so labels already added stay on
			// screen.
			CmLog.error(e, "[FolderPathManager] :: ERROR updateView:");
		}
	}


	//=============================================================================================
	/**
	 * カラー付きタグの表示
	 *
	 */
	class TagLabel extends LinearLayout {

		//=========================================================================================
		/**
		 * コンストラクター
		 * @param context : Context
		 * @param folderInfo : フォルダー情報
		 */
		public TagLabel(final SelectNote selectnote, Context context, final TdFolderInfoBean folderInfo, int color) {
			// Each label holds a tag name view followed by a colored tag-top view, both
			// TAG_LIST_ICON_SIZE high.
			super(context);
			this.setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.MATCH_PARENT));

			// tag text
			DetailNormalTagView tagImage = new DetailNormalTagView(context);
			tagImage.setLayoutParams(new LayoutParams(
					CabinetDef.FOLDER_PATH_TEXT_WIDTH,
					CabinetDef.TAG_LIST_ICON_SIZE));
			tagImage.setText(folderInfo.tagId);
			tagImage.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0);
			tagImage.setBackgroundResource(CabinetUtils.getTagButtonImageID(color));
			// setOnClickListener below makes the view clickable again, so taps still reach the
			// listener.
			tagImage.setClickable(false);
			tagImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Rebuilds the tag name list from the folder's absolute path and hands it to
					// SelectNote, moving the path to this label's depth.
					ArrayList<Object> tags = TdUtils.getTagNameList(folderInfo.absPath);
					selectnote.updateList(tags);
				}
			});
			this.addView(tagImage);

			// tag top (user color)
			TextView tagTop = new TextView(context);
			tagTop.setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT,
					CabinetDef.TAG_LIST_ICON_SIZE));
			tagTop.setGravity(Gravity.CENTER_VERTICAL);
			tagTop.setBackgroundResource(com.zenvitec.ui.cabinet.CabinetUtils.getTagTopImageID(color));
			this.addView(tagTop);

			// separator
			this.setPadding(0,CabinetDef.FOLDER_PATH_PADDING_SIZE,CabinetDef.FOLDER_PATH_PADDING_SIZE,0);
		}
	}

	//---------------------------------------------------------------------------------------------
} //end SelectNoteFolderPathManager
