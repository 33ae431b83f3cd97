/*
 * Shows and edits a note's properties in a dialog: title, creation and update times, an optional
 * password and the set of attached tags. onCreateDialog loads the current document from
 * NtEditorWindowController and the tag lists from DmDocumentManager, fills the views and wires
 * listeners that keep the tag check state in _tagToCheck, a map from tag name to checked flag that
 * survives re-creation through onSaveInstanceState. The list is backed by _sysTags, which the
 * search box and the new-tag dialog rewrite, while _sysAllTags keeps the full list. onDone
 * validates the title, then runs chketc off the UI thread to write password, title and tags to the
 * document before closing on the UI thread.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.HashGenerator;
import com.zenvitec.cm.PBE;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.ui.cabinet.CabinetDef;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiTextView;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DocumentInfo extends UiDialog {
	private EditText _editText;
	private String _title;
	private CheckBox _passwordset;
	private EditText _password;
	/**
	 * Holds the document's stored password hash while the field shows a masked hint; it becomes
	 * null as soon as the user types in or focuses the password field, and chketc reads null as
	 * "no existing password to keep".
	 */
	private String _passwordHash;
	private String _lastUpdated;
	private ListView _tagListView;
	private ArrayAdapter<TdTagInfoBean> _adapter;
	/**
	 * Keyed by tag name, not tag id, so two tags with the same name share one entry.
	 */
	private HashMap<String, Boolean> _tagToCheck;
	/**
	 * _sysAllTags is every tag from DmDocumentManager; _sysTags starts as a copy, is what the
	 * adapter displays and is trimmed to the matches by searchTagProc, so list positions always
	 * index _sysTags.
	 */
	private List<TdTagInfoBean> _sysTags, _sysAllTags;
	private Context _context;
	private EditText _searchTagText;
	private ScrollView _scrollview;
	/**
	 * Touch state for handing scrolling between list and ScrollView: the pointer's last Y and
	 * whether the next move is the first one after a press.
	 */
	float mPrevY;
	boolean mFirst = false;
	private NtDocument _document;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		DmDocumentManager dm = DmDocumentManager.getInstance();
		_sysAllTags = dm.getTagList();
		_sysTags = new ArrayList<TdTagInfoBean>(_sysAllTags);
		_document = NtEditorWindowController.getInstance().getDocument();

		// On re-creation the map saved by onSaveInstanceState is reused so unsaved toggles
		// survive; otherwise it is rebuilt from the document.
		if(savedInstanceState != null){
			@SuppressWarnings("unchecked")
			HashMap<String, Boolean> temp = (HashMap<String, Boolean>)savedInstanceState.getSerializable("HashMap");
			_tagToCheck = temp;
		}
		else {
			// まずタグデータを獲得しておく
			try {
				@SuppressWarnings("unchecked")
				ArrayList<Object> tagIds = (ArrayList<Object>) _document.getDocumentTags();

				// _tagToCheck は選択状況を保持する為のリスト
				_tagToCheck = new HashMap<String, Boolean>();
				for (int i = 0; i < _sysTags.size(); i++) {
					TdTagInfoBean tagInfo = _sysTags.get(i);
					if (tagIds != null) {
						// The document's list is matched by tagId while the map stores names; e.g.
						// a tag named "Work" whose id is in the document's list gets ("Work",
						// true).
						_tagToCheck.put(tagInfo.name, tagIds.contains(tagInfo.tagId));
					} else {
						_tagToCheck.put(tagInfo.name, false);
					}
				}
			} catch (CmException ex) {
				CmLog.error(ex, "[DocumentInfo] :: ERROR onCreateDialog:");
				_tagToCheck = new HashMap<String, Boolean>();
				for (TdTagInfoBean tagInfo : _sysTags) {
					_tagToCheck.put(tagInfo.name, false);
				}
				CabinetUtils.dmErrorAnalise(getActivity(), ex);
			}
		}

		// Assigned before the superclass call below, which returns the dialog whose views are
		// looked up afterwards.
		mViewId = R.layout.dialog_doc_info;
		mTitleId = R.string.Editor_NoteInfo_Title;

		_context = NtEditorWindowController.getCurrentActivity().getApplicationContext();

		// TITLE
		_title = _document.getDocumentTitle();
		if (_title == null || _title.length() == 0) {
			// 「無題」は入れておく
			_title = NtEditorWindowController.getCurrentActivity().getApplicationContext().getResources().getString(R.string.Cabinet_NoTitle);
		}

		Dialog dlg = super.onCreateDialog(savedInstanceState);

		// DOCUMENT TITLE
		_editText = (EditText)dlg.findViewById(R.id.dlg_docinfo_doctitle_edit);
		_editText.setHint(getResources().getString(R.string.Cabinet_NoTitle));
		// When the title equals the no-title string the field stays empty and only the hint shows
		// it, so saving without typing writes that same string again in onDone.
		if (_editText != null && !getResources().getString(R.string.Cabinet_NoTitle).equals(_title)) {
			_editText.setText(_title);
		}

		// CREATE TIME
		UiTextView createtime = (UiTextView)dlg.findViewById(R.id.dlg_docinfo_createtime);
		createtime.setText(_document.getDocumentCreate());

		// TIMESTAMP
		_lastUpdated = _document.getDocumentUpdate();
		UiTextView update = (UiTextView)dlg.findViewById(R.id.dlg_docinfo_timestamp);
		update.setText(_lastUpdated);

		// PASSWORD
		_passwordset = (CheckBox)dlg.findViewById(R.id.dlg_docinfo_pass_chk);
		_password = (EditText)dlg.findViewById(R.id.dlg_docinfo_pass_edit);

		if (isEnablePassword()) {
			_passwordHash = _document.getPassword();
			// A non-empty stored hash means the note already has a password: the box starts
			// checked and the field shows a mask instead of any real text.
			if(_passwordHash != null && _passwordHash.length() > 0) {
				_passwordset.setChecked(true);
				_password.setHint("●●●●●●●●●●");
			}
			else {
				_passwordset.setChecked(false);
			}

			_passwordset.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checking the box enables the field and opens the soft keyboard on it;
					// unchecking only disables it, and chketc then clears the password on save.
					if (_passwordset.isChecked()) {
						_password.setEnabled(true);
						_password.requestFocus();
						InputMethodManager imm = (InputMethodManager)NtEditorWindowController.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null) {
							imm.showSoftInput(_password, InputMethodManager.SHOW_IMPLICIT);
						}
					} else {
						_password.setEnabled(false);
					}
 				}
			});
			_password.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,int count) {
					// マスク表示の場合は、マスク表示を取り消して全クリアする
					if (_passwordHash != null && _passwordHash.length() > 0) {
						_passwordHash = null;
						_password.setHint((String)null);
					}
				}
			});
			_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					// Focusing the field drops the kept hash even without typing, so leaving it
					// empty afterwards makes chketc report an empty password.
					if (hasFocus) {
						// マスク表示の場合は、マスク表示を取り消して全クリアする
						_passwordHash = null;
						_password.setHint((String)null);
					}
				}
			});
		} else {
			((UiTextView)dlg.findViewById(R.id.dlg_docinfo_pass_title)).setVisibility(View.GONE);
			_passwordset.setChecked(false);
			_passwordset.setVisibility(View.GONE);
			_password.setVisibility(View.GONE);
		}

		// Search Text
		_searchTagText = (EditText)dlg.findViewById(R.id.Tag_SearchText);
		if (_searchTagText != null) {
			_searchTagText.setInputType(InputType.TYPE_CLASS_TEXT);

			// Filtering runs after every edit of the search box, rebuilding the displayed tags
			// from the full list.
			_searchTagText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					searchTagProc(s.toString());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,int count) {
				}
			});
		}

		// New Button
		UiButton newBtn = (UiButton)dlg.findViewById(R.id.dlg_docinfo_new_tag_btn);
		// Passing null opens EntryTag for a new tag rather than an existing one.
		newBtn.setOnClickListener(new UiButton.OnClickedListener() {
			@Override
			public void onClick(View view) {
				showEntryTagDialog(null);
			}
		});

		// タグリストの構築
        _tagListView = (ListView)dlg.findViewById(R.id.dlg_docinfo_taglist_view);

        _tagListView.setDividerHeight(0);
		_tagListView.setClickable(true);

		_adapter = new ArrayAdapter<TdTagInfoBean>(getActivity(), 0, _sysTags) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                ViewHolder holder = null;

        		// Rows are built in code and reused: a new row gets a checkbox, a label weighted
        		// to fill the remaining width and a fixed-height cap view, all kept in a
        		// ViewHolder stored as the row's tag.
        		if (convertView == null) {

                    LinearLayout linearLayout = new LinearLayout(_context);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.setPadding(CabinetDef.TAG_LIST_PADDING_SIZE, CabinetDef.TAG_LIST_PADDING_SIZE, CabinetDef.TAG_LIST_PADDING_SIZE, 0);

                    CheckBox checkBox = new CheckBox(_context);
             		checkBox.setMaxHeight(CabinetDef.TAG_LIST_ICON_SIZE);
					checkBox.setButtonDrawable(R.drawable.cabinet_check_box);
					checkBox.setGravity(Gravity.TOP);
					// The checkbox is neither clickable nor focusable so taps reach the list's
					// item click listener, which toggles the state itself.
					checkBox.setClickable(false);
					checkBox.setFocusable(false);
					linearLayout.addView(checkBox);

         			TextView tagImage = new TextView(_context);
             		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, CabinetDef.TAG_LIST_ICON_SIZE, 1.0f);
             		tagImage.setLayoutParams(params);
             		tagImage.setGravity(Gravity.CENTER_VERTICAL);
             		tagImage.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0, 0);
             		tagImage.setEllipsize(TextUtils.TruncateAt.END);
             		tagImage.setLines(1);
					linearLayout.addView(tagImage);

					TextView tagTop = new TextView(_context);
					tagTop.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, CabinetDef.TAG_LIST_ICON_SIZE));
					tagTop.setGravity(Gravity.CENTER_VERTICAL);
					linearLayout.addView(tagTop);

                    holder = new ViewHolder();
                    holder._checkBox = checkBox;
                    holder._tagImage = tagImage;
                    holder._tagTop = tagTop;

                	convertView = linearLayout;

                	convertView.setTag(holder);

        		} else {

        		    holder = (ViewHolder)(convertView.getTag());

        		}

    			/**
    			 * タグリストのデータ設定
                 */
    		    TdTagInfoBean tagInfo = _sysTags.get(position);

    		    // チェック状況を設定
            	holder._checkBox.setChecked(_tagToCheck.get(tagInfo.name));
    			// タグイメージの設定
				holder._tagImage.setText(tagInfo.name);					// タグ文字の設定
				holder._tagImage.setTextColor(Color.rgb(0, 0, 0));		// タグ文字の色（黒色）
				// The tag's color value selects both the label background and the cap background
				// through CabinetUtils.
				holder._tagImage.setBackgroundResource(CabinetUtils.getTagButtonImageID((int)tagInfo.color));
				holder._tagTop.setBackgroundResource(CabinetUtils.getTagTopImageID((int)tagInfo.color));

                return convertView;
            }

        };


        _tagListView.setAdapter(_adapter);

        _tagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TdTagInfoBean tagInfo = _sysTags.get (position);
				// Flips the flag for the tapped tag by name; e.g. "Work" false becomes true.
				boolean newVal = !_tagToCheck.get(tagInfo.name);
				_tagToCheck.put(tagInfo.name, newVal);

				// Only the visible row is updated in place instead of refreshing the whole
				// adapter: with first visible position 5 and a tap on position 7, the row is child
				// 2. A row outside the visible children is skipped and picks up the map value when
				// next bound.
				final int pos = position - parent.getFirstVisiblePosition();
				if(0 <= pos && pos < parent.getChildCount()) {
					final ViewHolder holder = (ViewHolder) parent.getChildAt(pos).getTag();
					holder._checkBox.setChecked(newVal);
				}
			}
        });
        // リストのタップ中の色を表現しない
        _tagListView.setSelector(new StateListDrawable());

        _scrollview = (ScrollView)dlg.findViewById(R.id.dlg_docinfo_scrollview);
        _tagListView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				int count = _tagListView.getCount();
				switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
    				// While the list has items, a press on it stops the enclosing ScrollView from
    				// taking the gesture, so the list can scroll inside it.
    				if(count > 0) _scrollview.requestDisallowInterceptTouchEvent(true);//親のスクロールを禁止する
                    mPrevY = ev.getY();
                    mFirst = true;
                    break;
                case MotionEvent.ACTION_UP:
                	break;
                case MotionEvent.ACTION_MOVE:
                    final float y = ev.getY();
                    final float dy = y - mPrevY;
                    mPrevY = y;

                    // Only the first move after a press may hand the gesture back to the
                    // ScrollView. Moving the finger up (dy < 0) hands it back when the child at
                    // index count-1 exists and its bottom lies above the list's bottom, e.g.
                    // height 400 and a last row at y 300 with height 60 ending at 360. Moving down
                    // hands it back when the first child starts below the list's top edge.
                    if(count > 0) {
                        // Engage scrolling if the touch moves up or down
                        if (dy < 0) {
							int h = _tagListView.getHeight();
							final View view = CmUtils.as(_tagListView.getChildAt(count-1), View.class);
							if ((view != null) && mFirst && (h > view.getY()+view.getHeight())) {//下のknobが一番下にきたら
								_scrollview.requestDisallowInterceptTouchEvent(false);
							}
                        } else {
							final View view = CmUtils.as(_tagListView.getChildAt(0), View.class);
                        	if ((view != null) && mFirst && (view.getY() > 0)) {
                        		_scrollview.requestDisallowInterceptTouchEvent(false);//親のスクロールを許可する
                            }
                        }
                        mFirst = false;
                    }
                    break;
            }
            // Returning false lets the ListView handle the event as usual after interception has
            // been adjusted.
            return false;
 
		}
        });

        restoreInstanceStateIfAvailable(dlg);

		return dlg;
	}

	/**
	 * Check if password feature is enabled.
	 */
	private boolean isEnablePassword() {
		// Always returns true, so the password row is always shown.
		final boolean enable = true;

		return enable;
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved under the key that onCreateDialog reads back on re-creation.
		outState.putSerializable("HashMap", _tagToCheck);
	}

	@Override
	public void onDone(final View view) {
		Resources res = NtEditorWindowController.getCurrentActivity().getApplicationContext().getResources();
		// An empty title is replaced by the no-title string before validation, so validation never
		// gets an empty title from this path.
		_title = _editText.getText().toString();
		if (_title == null || _title.length() == 0) {
			// 「無題」を入れる
			_title = res.getString(R.string.Cabinet_NoTitle);
		}
		final String err = CabinetUtils.getValidDocumentTitleError(_title);
		if(err != "") {
			CmUtils.confirmDialog(err, null, null);
		} else {
			// chketc writes to the document on a background thread; only when it succeeds are the
			// keyboard hidden and the dialog closed, both back on the UI thread because they touch
			// views.
			CmTaskManager.getInstance().runOnBackground(new Runnable() {
				@Override
				public void run() {
					if (chketc()) {
						CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
							@Override
							public void run() {
								InputMethodManager imm = (InputMethodManager)NtEditorWindowController.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(_editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
								DocumentInfo.super.onDone(view);
							}
						});
					}
				}
			});
		}
	}

	private boolean chketc() {
		Resources res = NtEditorWindowController.getCurrentActivity().getApplicationContext().getResources();
		// With the box checked there are three cases: empty text with the kept hash leaves the
		// current password untouched; empty text without it shows an error and fails; typed text
		// is hashed and checked before it replaces the password.
		if (_passwordset.isChecked()) {

			String Password = _password.getText().toString();
			if (Password == null || Password.length() == 0) {
				if(_passwordHash == null) {
					final String fMessage =  res.getString(R.string.Password_Error_Empty);
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							CmUtils.confirmDialog(fMessage, null, null);
							_password.requestFocus();
						}
					});
					return false;
				}
			}
			else {
				try {
					// The typed text is hashed with SHA-1 plus HashGenerator's secret seed, and
					// UiPasswordDialog.checkPassword must return a non-null PBE for that hash
					// before setPassword stores both text and hash.
					HashGenerator gen = new HashGenerator(HashGenerator.Algorithm.SHA1);
					gen.append(Password);
					gen.appendSecretSeed();
					String newPasswordHash = gen.getHashString();

					//ドキュメントのポップアップで直接PW拾う場合のPW認証チェック、
					//認証エラーなら帰す
					try {
						PBE pbe = UiPasswordDialog.checkPassword(newPasswordHash);
						if (pbe == null) {
							return false;
						}
					} catch (Exception e) {
						CmLog.error(e);
						return false;
					}

					_document.setPassword(Password, newPasswordHash);

				} catch (NoSuchAlgorithmException e) {
					// A missing SHA-1 algorithm aborts the save and leaves the dialog open.
					e.printStackTrace();
					return false;
				}
			}
		} else {
			// An unchecked box removes any password from the document.
			_document.clearPassword();
		}
		_document.setDocumentTitle(_title);

		// The names, not ids, of the checked entries go to setDocumentTags; with nothing checked
		// an empty list is passed.
		@SuppressWarnings("unchecked")
		ArrayList<Object> tagIds = new ArrayList<Object>();
		if (_tagToCheck.containsValue(true)) {
			Set<String> selects = _tagToCheck.keySet();
			for (String name: selects) {
				if (_tagToCheck.get(name)) {
					tagIds.add(name);
				}
			}
		}
		_document.setDocumentTags(tagIds);

		return true;
	}

	@Override
	public void onCancel(View view) {
		// Hides the keyboard opened for the title or password before the dialog closes.
		InputMethodManager imm = (InputMethodManager)NtEditorWindowController.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		super.onCancel(view);
	}

	/**
	 * タグの編集のダイアログ
	 */
	private void showEntryTagDialog(TdTagInfoBean tagInfo) {

		// The fragment tag check keeps a second EntryTag from opening while one is already
		// showing.
		if (getFragmentManager().findFragmentByTag("EntryTag") == null) {

			// _sysTags was created as an ArrayList, so the cast holds; EntryTag receives the
			// displayed list itself, not a copy.
			EntryTag dlg = new EntryTag(_document.getDriveID(), tagInfo, (ArrayList<TdTagInfoBean>)_sysTags );

			// Add onClosed listener
			dlg.setOnClosedListener(new OnClosedListener() {
				@Override
				public void onDialogClosed(String dialogTag, Bundle argument, boolean done) { //第2引数未使用
					if (done) {
						// Update tag list
						DmDocumentManager dm = DmDocumentManager.getInstance();
						try {
							// On a failed reload the previous full list is kept and the error is
							// dropped; the check map is still rebuilt and the list refreshed.
							_sysAllTags = dm.getTagList();
						} catch (CmException e) {
						}
				        updateTags();
				        _adapter.notifyDataSetChanged();
					}
				}
			});
			dlg.show(getFragmentManager(), "EntryTag");
		}
	}

	/**
	 * タグの変更のために変更前と変更後の差を埋めるメソッド
	 */
	private void updateTags(){

        // Rebuilds the check map over the current tags so new tags get an entry, starting
        // unchecked, tags that were checked stay checked by name, and names no longer present are
        // dropped.
        HashMap<String, Boolean> newTagToCheck = new HashMap<String, Boolean>();

        // A tag EntryTag just made on the note's drive is only in _sysTags.
        List<TdTagInfoBean> tags = new ArrayList<TdTagInfoBean>(_sysAllTags);
        tags.addAll(_sysTags);
        int tagsCount = tags.size();

		for (int i = 0 ; i < tagsCount; i++) {
    	    TdTagInfoBean tagInfo = tags.get(i);

    	    Boolean checked = _tagToCheck.get(tagInfo.name);

        	if (checked != null && checked) {
                // タグのデータがあるものは、同名のフラグを残す
        		newTagToCheck.put(tagInfo.name, true);
            }
            else {
        		newTagToCheck.put(tagInfo.name, false);
            }

        }

        _tagToCheck = newTagToCheck;
    }

/**
 * Case-insensitive substring filter: "wo" matches "Work" because "WORK" contains "WO". Null or
 * empty text shows every tag.
 */
private void searchTagProc(String searchText) {
	List<TdTagInfoBean> lists;

	if(searchText == null || searchText.length() == 0) {
		lists = _sysAllTags;
	} else {
		lists = new ArrayList<TdTagInfoBean>();
        int count = _sysAllTags.size();
        for (int ix = 0; ix < count; ix++) {
        	TdTagInfoBean tagInfo = _sysAllTags.get(ix);
            if (tagInfo.name.toUpperCase().indexOf(searchText.toUpperCase()) != -1) {
            	lists.add(tagInfo);
            }
        }
	}


	// 全データ削除
	int tagcount = _adapter.getCount();
	// The adapter removes from and adds to its backing list _sysTags, so clearing and refilling it
	// rewrites _sysTags in place; going from the last item down keeps each getItem index valid.
	for (int ix = tagcount; ix > 0; ix--) {
		_adapter.remove(_adapter.getItem(ix - 1));
	}

    // Adapterにタグデータの追加
	int addcount = lists.size();
	for (int ix = 0; ix < addcount; ix++) {
		_adapter.add(lists.get(ix));
	}

	_adapter.notifyDataSetChanged();
}

    // view holder object.
    private static class ViewHolder {
        public CheckBox _checkBox;
        public TextView _tagImage;
        public TextView _tagTop;
    }

}
