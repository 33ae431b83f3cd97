/*
 * Shows every tag known to the document manager as a searchable list with checkboxes, so the user
 * can choose which tags a note carries. Check state is kept by tag name in one map that outlives
 * filtering. The search box rebuilds the adapter's contents from the full tag list, while a row
 * click flips the map entry and the visible checkbox. The caller sets the note's current entries
 * with setTagIds before the dialog is created. On OK the checked names replace that list, which
 * getTagIds then returns.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.ui.cabinet.CabinetDef;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.common.UiButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DocumentInfoTagList extends UiDialog {
	// ------------------------------------------------------------------------------
	// インナークラス   
	// ------------------------------------------------------------------------------
	private static class ViewHolder {
		/**
		 * Caches the three views of one row built in getView, so a recycled row is refilled
		 * without building its views again.
		 */
		public CheckBox _checkBox;		//!<　チェックボックス　
		public TextView _tagImage;		//!< テキストビュー
		public TextView _tagTop;		//!< テキストビュー
	}
	
	// ------------------------------------------------------------------------------
	// メンバー変数   
	// ------------------------------------------------------------------------------
	private ArrayAdapter<TdTagInfoBean> _adapter;			// 　listviewに割り当てるデータ
	/**
	 * This same list object backs the adapter, so the adapter's remove and add calls in
	 * searchTagProc change it, and click positions index into it.
	 */
	private List<TdTagInfoBean> _sysTags;					// リストに表示されているTagのList		
	/**
	 * Unfiltered source for search and updateTags; it is reloaded only when a new-tag entry dialog
	 * closes with done.
	 */
	private List<TdTagInfoBean> _sysAllTags;				// 存在するTagsの全リスト
	/**
	 * Before the dialog is created this holds the caller's entries, matched against both tag id
	 * and name; after onDone it holds only the checked names as Strings.
	 */
	private	ArrayList<Object> 	_tagIds;				// このノートに含まれるTagのリスト
	/**
	 * Keyed by name, so it covers filtered-out tags too; it is saved in the instance state under
	 * "HashMap".
	 */
	private HashMap<String,Boolean> _tagToCheck;			// タグ名とチェック状態の対応　
	
	/* Dialogを表示する */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	DmDocumentManager dm = DmDocumentManager.getInstance();
    	
		_sysAllTags = dm.getTagList();							// 存在するTagsを取得
    	// A copy, so filtering can replace the displayed contents without touching _sysAllTags.
    	_sysTags = new ArrayList<>(_sysAllTags);			// 表示用のTagリスト

    	// On recreation the check states come from the saved map rather than _tagIds, so toggles
    	// made before recreation survive.
    	if (savedInstanceState != null) {
    		// 再表示
    		_tagToCheck = getTagToCheck(savedInstanceState);
		}
		else {
    		// 新規表示
			try {
				_tagToCheck = new HashMap<String,Boolean>();
				for (int i=0; i<_sysTags.size(); ++i) {
					TdTagInfoBean tagInfo = _sysTags.get(i);
					if (_tagIds != null) {
						// A tag is checked if the list holds either its id or its name, so both an
						// id list and the name list built by onDone work. Example: _tagIds
						// ["Work"] checks the tag named Work whatever its id.
						_tagToCheck.put(tagInfo.name, _tagIds.contains(tagInfo.tagId) || _tagIds.contains(tagInfo.name));
					}
					else {
						_tagToCheck.put(tagInfo.name, false);
					}
				}
			} catch (CmException ex) {
				CmLog.error(ex, "[DocumentInfo] :: ERROR onCreateDialog:");
				CabinetUtils.dmErrorAnalise(getActivity(), ex);
			}

    	}

    	mViewId = R.layout.dialog_doc_info_tag_list;				// Viewの読み込み
    	mTitleId = R.string.Editor_NoteInfo_TagInfo_Title;
    	
    	Dialog dlg = super.onCreateDialog(savedInstanceState);
    	
    	final Context context = NtEditorWindowController.getCurrentActivity().getApplicationContext();

    	EditText searchTagText = (EditText)dlg.findViewById(R.id.Tag_SearchText);       // 文字入力エリアの参照
    	assert(searchTagText != null);
    	searchTagText.setInputType(InputType.TYPE_CLASS_TEXT);
    	// Every edit re-filters the list; clearing the text restores all tags.
    	searchTagText.addTextChangedListener(new TextWatcher() {
    		@Override
    		public void afterTextChanged(Editable s) {
    			// 文字が変わったとき
    			searchTagProc(s.toString());
    		}

    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    		}

    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) {
    		}
    	});

     	UiButton newBtn = (UiButton)dlg.findViewById(R.id.dlg_docinfo_new_tag_btn);			
    	assert(newBtn != null);
    	newBtn.setOnClickListener(new View.OnClickListener() {				// 新しいタグボタンを押した時の設定
			
			@Override
			public void onClick(View view) {
				// Null means the entry dialog creates a new tag instead of editing one.
				showEntryTagDialog(null);
			}
		});
    	
       	ListView tagListView = (ListView)dlg.findViewById(R.id.dlg_docinfo_tag_list_view);			
    	assert(tagListView != null);
    	tagListView.setDividerHeight(0);
    	tagListView.setClickable(true);
    	
    	// Resource id 0 is never used because getView builds each row in code: a checkbox, a label
    	// with a color background, and a color cap view.
    	_adapter = new ArrayAdapter<TdTagInfoBean>(getActivity(), 0, _sysTags) {
    		
    		// ListViewのレイアウトを担当
    		
		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		    	ViewHolder holder;
		    	
		    	if ( convertView == null ) {
					LinearLayout linearLayout = new LinearLayout(context);
					linearLayout.setOrientation(LinearLayout.HORIZONTAL);
					linearLayout.setPadding(CabinetDef.TAG_LIST_PADDING_SIZE, CabinetDef.TAG_LIST_PADDING_SIZE, CabinetDef.TAG_LIST_PADDING_SIZE, 0);
					
					CheckBox checkBox = new CheckBox(context);
					checkBox.setMaxHeight(CabinetDef.TAG_LIST_ICON_SIZE);
					checkBox.setButtonDrawable(R.drawable.cabinet_check_box);
					checkBox.setGravity(Gravity.TOP);
					// Not clickable or focusable, so taps reach the list's item click listener,
					// which owns the toggle.
					checkBox.setClickable(false);
					checkBox.setFocusable(false);
					linearLayout.addView(checkBox);
					
					TextView tagImage = new TextView(context);
					// Width 0 with weight 1.0 lets the label take all width left after the
					// checkbox and the cap.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, CabinetDef.TAG_LIST_ICON_SIZE,1.0f);
					tagImage.setLayoutParams(params);
					tagImage.setGravity(Gravity.CENTER_VERTICAL);
					tagImage.setPadding( CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0, 0);
					tagImage.setEllipsize(TextUtils.TruncateAt.END);
					tagImage.setLines(1);
					linearLayout.addView(tagImage);

					final TextView tagTop = new TextView(context);
					tagTop.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, CabinetDef.TAG_LIST_ICON_SIZE));
					tagTop.setGravity(Gravity.CENTER_VERTICAL);
					linearLayout.addView(tagTop);


					holder = new ViewHolder();
					holder._checkBox = checkBox;
					holder._tagImage = tagImage;
					holder._tagTop = tagTop;
					
					convertView = linearLayout;
					convertView.setTag(holder);
				}
		    	else {
					holder = (ViewHolder) convertView.getTag();
				}
		    	
		    	TdTagInfoBean tagInfo = _sysTags.get(position);
		    	// State is read from the map by name, so a recycled view always shows the check
		    	// state of the tag now at this position.
		    	holder._checkBox.setChecked(_tagToCheck.get(tagInfo.name).booleanValue());
		    	holder._tagImage.setText(tagInfo.name);
		    	holder._tagImage.setTextColor(Color.rgb(0, 0, 0));
				// The tag's color, cast to int, picks both the label background and the cap
				// background.
				holder._tagImage.setBackgroundResource(CabinetUtils.getTagButtonImageID((int)tagInfo.color));
				holder._tagImage.setPadding( CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0, 0);
		    	holder._tagTop.setBackgroundResource(CabinetUtils.getTagTopImageID((int)tagInfo.color));
		    	
		    	return convertView;
		    }
		};
		tagListView.setAdapter(_adapter);
		tagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			/* 個別のTagをタッチした時に実行される。
			 * タグ名のトグルを切り替えて、checkedBoxへ反映
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				TdTagInfoBean tagInfo = _sysTags.get(position);
				boolean b = _tagToCheck.get(tagInfo.name).booleanValue() == false;
				_tagToCheck.put(tagInfo.name, b);
				// Only visible rows have a child view; the child index is the position minus the
				// first visible one, e.g. position 12 with first visible 10 gives child 2. Rows
				// off screen pick up the new state from the map in getView.
				int childIdx = position - parent.getFirstVisiblePosition();
				if (childIdx >= 0 && childIdx < parent.getChildCount()) {
					ViewHolder holder = (ViewHolder)parent.getChildAt(childIdx).getTag();
					holder._checkBox.setChecked(b);
				}
			}
		});
		// An empty StateListDrawable removes the default pressed highlight.
		tagListView.setSelector(new StateListDrawable());
		
		restoreInstanceStateIfAvailable(dlg);

		return dlg;
	}
    
	
    /* 非表示にする前のインスタンスを保存 */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// The key must match the one read in getTagToCheck.
    	outState.putSerializable("HashMap", _tagToCheck);
    }
    
    /* OKボタンを押した時に実行する */
	@Override
	public void onDone(View view) {
		//! done時の処理
		// _tagIdsリストを初期化:リスト重複を避けるため
		_tagIds = new ArrayList<Object>();
		if ( _tagToCheck.containsValue(true)) {		// CheckがONのタグを_tagIdsにsetしていく　
			Set<String> selects = _tagToCheck.keySet();
			for (String name: selects) {
				if ( _tagToCheck.get(name).booleanValue() ) {
					// Names, not ids, are stored; the name match in onCreateDialog lets this list
					// be passed back in with setTagIds.
					_tagIds.add(name);
				}
			}
		}
		
		super.onDone(view);
	}

	// ------------------------------------------------------------------------------
	// 公開メソッド   
	// ------------------------------------------------------------------------------
	
	/* Cancelする時の処理 */
	@Override
	public void onCancel(View view) {
		super.onCancel(view);
	}

	/* このノートに含まれるTag idsを返す。 */
	public ArrayList<Object> getTagIds() {
		return _tagIds;
	}
	
	/* このノートに表示させるTagを設定し、tagIdsに入れる */
	public void setTagIds(ArrayList<Object> tagIds) {
		_tagIds = tagIds;
	}
	
	// ------------------------------------------------------------------------------
	// 非公開メソッド   
	// ------------------------------------------------------------------------------
	
	private void showEntryTagDialog(TdTagInfoBean tagInfo) {	//　tagをnewから作成する時
		// The fragment tag check keeps a second entry dialog from opening on a repeated tap.
		if (getFragmentManager().findFragmentByTag("EntryTag") == null) {
			EntryTag dlg = new EntryTag(null, tagInfo, (ArrayList)_sysTags);
			dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
				@Override
				public void onDialogClosed(String tag, Bundle args, boolean done) {
					if (done) {
						DmDocumentManager dm = DmDocumentManager.getInstance();
						try {
							_sysAllTags = dm.getTagList();
						} catch (CmException e) {
						}
						// Rebuilding the map first gives the new tag an entry before rows are
						// redrawn, since getView reads the map for every shown name.
						updateTags();
						_adapter.notifyDataSetChanged();
					}
				}
			});
			dlg.show(getFragmentManager(), "EntryTag");
		}
	}

	/* Entry Tagで新しいTagが追加された時、タグとチェックの関係を更新 */
	private void updateTags() {
		// Rebuilding from the full list drops names no longer present and adds new tags unchecked,
		// while checked tags stay checked. Example: map {A:true} with tags A and B becomes
		// {A:true, B:false}.
		HashMap<String,Boolean> newTagToCheck = new HashMap<String,Boolean>();
		int tagsCount = _sysAllTags.size();
		for (int i=0; i<tagsCount; ++i) {
			TdTagInfoBean tagInfo = _sysAllTags.get(i);
			Boolean checked = _tagToCheck.get(tagInfo.name);
			if (checked != null && checked == true) {
				newTagToCheck.put(tagInfo.name, true);
			}
			else {
				newTagToCheck.put(tagInfo.name, false);
			}
		}
		// Member set
		_tagToCheck = newTagToCheck;
	}
	
	/* 文字列にマッチするタグを探す */
	private void searchTagProc(final String text) {
		List<TdTagInfoBean> lists;
		
		if (text == null || text.length() == 0) {	//　文字が無いものはすべて表示
		    lists = _sysAllTags;
		} else {
			lists = new ArrayList<TdTagInfoBean>();
			
			int count = _sysAllTags.size();
			for (int ix=0; ix<count; ++ix) {
				TdTagInfoBean tagInfo = _sysAllTags.get(ix);
				// Case-insensitive substring match: "wo" matches both "Work" and "Homework".
				if (tagInfo.name.toUpperCase().indexOf(text.toUpperCase()) != -1) {
					lists.add(tagInfo);
				}
			}
		}

		int tagcount = _adapter.getCount();
		// Removes from the end so the remaining indices stay valid, then re-adds the matches in
		// full-list order.
		for (int ix=tagcount; ix>0; --ix) {
			_adapter.remove(_adapter.getItem(ix-1));
		}
		
		int addcount = lists.size();
		for (int ix=0; ix<addcount; ++ix) {
			_adapter.add(lists.get(ix));
		}
		_adapter.notifyDataSetChanged();
	}
	
	private HashMap<String,Boolean> getTagToCheck(Bundle savedInstanceState) {
		// Returns the map stored by onSaveInstanceState under the same key.
		return (HashMap<String,Boolean>)savedInstanceState.getSerializable("HashMap");
	}
	
}
