/*
 * Lets the user choose which tags a document carries: every known tag is listed with a check box,
 * ticked for those the document already has, and tapping a row flips its state. The constructor
 * does all loading, from the drive's document manager when a drive ID is given and otherwise from
 * DmDocumentManager, filling _alltags, the displayed copy _tags and the check map _tagToCheck.
 * onCreateDialog only wires views; the new-tag button opens EntryTag, whose result replaces the
 * displayed list through updateTags. The search box narrows rows to tags whose name contains the
 * text, ignoring case. On done, the checked tag IDs are passed to setTagToDocument on the same
 * source.
 */
package com.zenvitec.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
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
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.beans.SdTagBean;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.ui.cabinet.CabinetDef;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.DetailNormalTagView;
import com.zenvitec.ui.common.UiButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

@SuppressLint("ValidFragment")
public class SelectTagList extends UiDialog {

	/**
	 * Search text kept across view destruction; see onDestroyView.
	 */
	private String _searchString;
	private EditText _searchTagText;
    /**
     * Target document, used when reading its tags and when saving them.
     */
    private String _docID;
    /**
     * A null or empty value selects the local document manager everywhere in this class.
     */
    private String _driveID;
	/**
	 * Full tag list, reloaded by updateTags; search results are drawn from it.
	 */
	private ArrayList<TdTagInfoBean> _alltags;
	/**
	 * Rows are read from this list by position in getView and in the click handler.
	 */
	private ArrayList<TdTagInfoBean> _tags;
	ArrayAdapter<TdTagInfoBean> _adapter;

	/**
	 * getView unboxes the value stored for each row's tag, so a tag without an entry cannot be
	 * drawn.
	 */
	private HashMap<TdTagInfoBean, Boolean>	_tagToCheck;

	// load error kept until an activity can show it
	private CmException _loadError;

	public SelectTagList() {
	}

	/**
	 * Loads everything before any view exists, so a load error can only be stored here and shown
	 * later. Drive tags are converted to TdTagInfoBean so both sources fill the same list type.
	 */
	public SelectTagList(String docID, String driveID) {
		_docID = docID;
		_driveID = driveID;
		DmDocumentManager dm = DmDocumentManager.getInstance();
		SdDriveDocumentManager sdDocMan = null;
		if(_driveID != null && (_driveID.isEmpty() == false))
		{
		    SdDriveManager sdDriveMan = SdDriveManager.getInstance();
		    sdDocMan = sdDriveMan.getDocumentManagerByDriveId(_driveID);
		    List<SdTagBean> sdTagList = sdDocMan.getTagList();
	        _alltags = new ArrayList<TdTagInfoBean>();
	        for(SdTagBean item : sdTagList)
	        {
	            _alltags.add(TdTagInfoBean.beanWithTagNameAndColor(item.getName(),  item.getColor()));
	        }
		}
		else
		{
		    // すべてのtagを取得
	        _alltags = dm.getTagList();
		}
		_tags = new ArrayList<TdTagInfoBean>(_alltags);
		try {
		    // Starts empty so the drive branch can append names to it; the local branch replaces
		    // it.
		    ArrayList<Object> tagIDs = new ArrayList<Object>();
		    
			if(sdDocMan == null)
			{
			    tagIDs = dm.getTagIdListForDocument(docID);
			}
			else
			{
			    List<String> sdTagList = sdDocMan.getTagNameListForDocument(docID);
			    for(String item : sdTagList)
			    {
			        tagIDs.add(item);
			    }
			}
			
            // docIdのドキュメントに付いているタグにチェックが付くようにする。
            _tagToCheck = new HashMap<TdTagInfoBean, Boolean>();
            for (int i = 0; i < _tags.size(); i++) {
                TdTagInfoBean tag = _tags.get(i);
                // A tag is checked when its tagId appears among the document's entries, compared
                // with equals through contains.
                _tagToCheck.put(tag, tagIDs.contains(tag.tagId));
            }
        } catch (CmException e) {
            // On a load error every shown tag still gets an unchecked entry.
            _tagToCheck = new HashMap<TdTagInfoBean, Boolean>();
            for (TdTagInfoBean tag : _tags) {
                _tagToCheck.put(tag, false);
            }
            CmLog.error(e, "[SelectTagList] :: ERROR SelectTagList:");
            _loadError = e;
        }
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_select_tag_list;
		mTitleId = R.string.Editor_NoteInfo_TagInfo_Title;

		Dialog dlg = super.onCreateDialog(savedInstanceState);

		// Views are wired only on a fresh creation; when state is restored the base dialog is
		// returned with no adapter or listeners.
		if ( savedInstanceState == null ) {
			final Context context = getActivity();
			// The constructor's load error is shown here because an activity is needed to display
			// it.
			if (_loadError != null) {
				CabinetUtils.dmErrorAnalise(getActivity(), _loadError);
			}

			UiButton newBtn = (UiButton)dlg.findViewById(R.id.cabinet_newtag_btn);
			newBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showEntryTagDialog(null);
					}
				});

			_searchTagText = (EditText)dlg.findViewById(R.id.Tag_SearchText);
			if ( _searchTagText != null ) {
				if ( _searchString != null ) {
					_searchTagText.setText( _searchString );
				}
				_searchTagText.setInputType( InputType.TYPE_CLASS_TEXT );
				_searchTagText.addTextChangedListener(new TextWatcher(){
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}
						@Override
						public void afterTextChanged(Editable s) {
							searchTagProc(s.toString());
						}
					});
			}

			ListView tagListView = (ListView)dlg.findViewById(R.id.cabinet_select_tag_list_view);
			tagListView.setDividerHeight(0);

			_adapter = new ArrayAdapter<TdTagInfoBean>(getActivity(), 0, _tags) {

					@Override
					public View getView(int position, View view, ViewGroup parent) {

						ViewHolder holder;

						if ( view == null ) {
							LinearLayout layout = new LinearLayout(context);
							layout.setOrientation(LinearLayout.HORIZONTAL);
							layout.setPadding(CabinetDef.TAG_LIST_PADDING_SIZE, CabinetDef.TAG_LIST_PADDING_SIZE, CabinetDef.TAG_LIST_PADDING_SIZE, 0);

							// Neither clickable nor focusable, so taps go to the list's item click
							// listener, which owns the check state.
							CheckBox checkBox = new CheckBox(context);
							checkBox.setMaxHeight(CabinetDef.TAG_LIST_ICON_SIZE);
							checkBox.setButtonDrawable(R.drawable.cabinet_check_box);
							checkBox.setGravity(Gravity.TOP);
							checkBox.setClickable(false);
							checkBox.setFocusable(false);
							layout.addView(checkBox);

							DetailNormalTagView tagView = new DetailNormalTagView(context);
							LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(0, CabinetDef.TAG_LIST_ICON_SIZE, 1.0f);
							tagView.setLayoutParams(par);
							tagView.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0);
							layout.addView(tagView);

							TextView tagTop = new TextView(context);
							tagTop.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, CabinetDef.TAG_LIST_ICON_SIZE));
							tagTop.setGravity(Gravity.CENTER_VERTICAL);
							layout.addView(tagTop);

							holder = new ViewHolder();
							holder._checkBox = checkBox;
							holder._tagImage = tagView;
							holder._tagTop = tagTop;

							view = layout;
  							view.setTag(holder);
						} else {
							holder = (ViewHolder)view.getTag();
						}

						TdTagInfoBean tempTag = _tags.get(position);

						// The state comes from _tagToCheck, not from the recycled check box, so a
						// reused row shows its own tag's state.
						holder._checkBox.setChecked(_tagToCheck.get(tempTag));
						holder._tagImage.setText(tempTag.tagId);
						holder._tagImage.setBackgroundResource(CabinetUtils.getTagButtonImageID((int) tempTag.color));
						// Padding is set again because setBackgroundResource can replace it with
						// the new drawable's.
						holder._tagImage.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0);

						holder._tagTop.setBackgroundResource(CabinetUtils.getTagTopImageID((int)tempTag.color));

						return view;
					}
				};

			tagListView.setAdapter(_adapter);

			tagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					// タグの変更を反映
					@Override
					public void onItemClick(AdapterView<?> l, View view, int position, long id) {

						TdTagInfoBean tag = _tags.get(position);
						// The stored state is flipped first, since getView redraws rows from the
						// map.
						boolean state = !_tagToCheck.get(tag);
						_tagToCheck.put(tag, state);

						// チェックボックスの描画更新
						int childIdx = position - l.getFirstVisiblePosition();
						if(0 <= childIdx && childIdx < l.getChildCount()){
							view = l.getChildAt(childIdx);
							ViewHolder holder = (ViewHolder)view.getTag();
							holder._checkBox.setChecked(state);
						}
					}
				});

			// 空のセレクタを設定し、選択時のハイライトを表示しない
			tagListView.setSelector(new StateListDrawable());
		}

		return dlg;
	}

	private static class ViewHolder {
		public CheckBox _checkBox;
		public DetailNormalTagView _tagImage;
		public TextView _tagTop;
	}

	@Override
	public void onDestroyView () {
		super.onDestroyView();
		if( _searchTagText != null ) {
			_searchString = _searchTagText.getText().toString();
		}
	}

	private void showEntryTagDialog(TdTagInfoBean targetTag) {

		// The lookup by fragment tag keeps a second EntryTag from opening while one is already
		// shown.
		if (getFragmentManager().findFragmentByTag("EntryTag") == null) {
			final EntryTag dlg = new EntryTag(_driveID, targetTag, _tags);
			dlg.setOnClosedListener(new OnClosedListener() {
					@Override
					public void onDialogClosed(String tag, Bundle arg, boolean done) {
						if (done == true) {
							// Only a completed entry replaces the list; the adapter is then told
							// to redraw.
							updateTags(dlg.getTagList());
							_adapter.notifyDataSetChanged();
						}
					}
				});
			dlg.show(getFragmentManager(), "EntryTag");
		}
	}

	/**
	 * Makes the list from EntryTag the displayed list and rebuilds the check map for it: a tag
	 * stays true only if the old map holds true for it, and every other tag gets false, so each
	 * displayed tag has an entry. _alltags is then reloaded from the same source as the
	 * constructor, so later searches include new tags.
	 */
	private void updateTags(ArrayList<TdTagInfoBean> tags) {

		// 表示用リストを更新
		_tags = tags;

		// チェック状態を更新
		HashMap<TdTagInfoBean, Boolean> newTagToCheck = new HashMap<TdTagInfoBean, Boolean>();
		for (int i=0, count=_tags.size(); i<count; i++) {
			TdTagInfoBean tag = _tags.get(i);
			Boolean exist = _tagToCheck.get(tag);
			if (exist != null && exist) {
				newTagToCheck.put(tag, true);
			} else {
				newTagToCheck.put(tag, false);
			}
		}
		_tagToCheck = newTagToCheck;

		// 全リストを更新
		DmDocumentManager dm = DmDocumentManager.getInstance();
		SdDriveDocumentManager sdDocMan = null;
        if(_driveID != null && (_driveID.isEmpty() == false))
        {
            SdDriveManager sdDriveMan = SdDriveManager.getInstance();
            sdDocMan = sdDriveMan.getDocumentManagerByDriveId(_driveID);
        }
		try {
			if(sdDocMan == null)
			{
			    _alltags = dm.getTagList();
			}
			else
			{
			    _alltags = new ArrayList<TdTagInfoBean>();
	            List<SdTagBean> sdTagList = sdDocMan.getTagList();
	            for(SdTagBean item : sdTagList)
	            {
	                _alltags.add(TdTagInfoBean.beanWithTagNameAndColor(item.getName(),  item.getColor()));
	            }
			}
		} catch (CmException e) {
		}
	}

	@Override
	public void onDone(View view) {
		// The document's tags were not read, so saving the unchecked list would remove them.
		if (_loadError != null) {
			onCancel(view);
			return;
		}

		// The tagId of every checked tag is gathered; the order follows HashMap iteration, not the
		// rows.
		ArrayList<Object> check = new ArrayList<Object>();

		Set<TdTagInfoBean> key = _tagToCheck.keySet();
		for(TdTagInfoBean tag : key){
			boolean state = _tagToCheck.get(tag);
			if (state == true){
				check.add(tag.tagId);
			}
		}

		// For a drive the IDs are passed as Strings and the outcome comes back through the success
		// and failure blocks; a failure is shown against this dialog's activity.
		if(_driveID != null && (_driveID.isEmpty() == false))
        {
			ArrayList<String> tagList = new ArrayList<String>();
			for(Object tagId : check)
			{
			    tagList.add((String) tagId);
			}
	        SdDriveManager sdDriveMan = SdDriveManager.getInstance();
	        SdDriveDocumentManager sdDocMan = sdDriveMan.getDocumentManagerByDriveId(_driveID);
	        sdDocMan.setTagToDocument(_docID, tagList, new SdSuccessBlock() {

                @Override
                public Void call() throws Exception {
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    CabinetUtils.sdErrorAnalize(SelectTagList.this.getActivity(), this.getArgument());
                    return null;
                }
            });
        }
		else
		{
    		// 保存
    		DmDocumentManager dm = DmDocumentManager.getInstance();
    		try {
    			// The local save is synchronous; a failure is logged and shown, and super.onDone
    			// still runs below.
    			dm.setTagToDocument(_docID, check);
    		} catch (CmException e) {
    	        CmLog.error(e, "[SelectTagList] :: ERROR onDone:");
    			CabinetUtils.dmErrorAnalise(getActivity(), e);
    		}
		}

		super.onDone(view);
	}

	/**
	 * Replaces the adapter's rows with the tags of _alltags whose name contains the text
	 * regardless of case, or with all of them when the text is null or empty; "ur" keeps "Urgent"
	 * and "Four". Removal runs from the last item down with a count fixed beforehand.
	 */
	private void searchTagProc( String text ) {
		ArrayList<TdTagInfoBean> lists;
		if( text == null || text.length() == 0 ) {
			lists = _alltags;
		} else {
			lists = new ArrayList<TdTagInfoBean>();
			int count = _alltags.size();
			for( int ix = 0; ix < count; ix++ ) {
				TdTagInfoBean tagInfo = _alltags.get(ix);
				if( tagInfo.name.toUpperCase().indexOf(text.toUpperCase()) != -1 ) {
					lists.add(tagInfo);
				}
			}
		}
		int tagcount = _adapter.getCount();
		for( int ix = tagcount; ix > 0; ix-- ) {
			_adapter.remove( _adapter.getItem(ix-1) );
		}
		int addcount = lists.size();
		for( int ix = 0; ix < addcount; ix++ ) {
			_adapter.add( lists.get(ix) );
		}
		_adapter.notifyDataSetChanged();
	}

}
