/*
 * Shows a filterable list of tags with check boxes and, on done, turns the checked tags into the
 * search condition. The constructor copies the given tags into _tags, which the adapter uses as
 * its data, and marks each tag checked if its id is among MainActivity's current search tags. Each
 * edit of the search field calls searchTagProc, which refills the adapter, and so _tags, with the
 * matching part of _alltags. _tagToCheck holds every tag's state keyed by the tag object, so
 * checks survive filtering. The static helpers read id, name and color from either a TdTagInfoBean
 * or an SdTagBean.
 */
package com.zenvitec.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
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

import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.beans.SdTagBean;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.ui.cabinet.CabinetDef;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.DetailNormalTagView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

@SuppressLint("ValidFragment")
public class SearchTagList extends UiDialog {
    /**
     * Tag values set on each row's child views so that a recycled row can find them again with
     * findViewWithTag.
     */
    private static final String TAG_IMAGE_TAG = "SearchTagList.tagImage";
    private static final String TAG_TOP_TAG = "SearchTagList.tagTop";
    private static final String CHECKBOX_TAG = "SearchTagList.checkBox";
    /**
     * Text of the search field, kept by onDestroyView and put back into the field when the dialog
     * is built again.
     */
    private String _searchString;
    /**
     * Full, unfiltered tag list; searchTagProc only reads it, so clearing the search text can
     * bring back every tag.
     */
    private ArrayList<Object> _alltags;
    /**
     * Tags currently shown; the adapter adds and removes items in this list, so positions passed
     * to getView and onItemClick index into it.
     */
    private ArrayList<Object> _tags;
    /**
     * Checked state per tag object, filled for every tag in the constructor, so lookups find an
     * entry even for tags the filter hides.
     */
    private HashMap<Object, Boolean> _tagToCheck;
    private EditText _searchTagText;

    /**
     * Leaves the tag fields null; onCreateDialog and onDone rely on them being filled by the list
     * constructor.
     */
    public SearchTagList() {
    }

    public SearchTagList(ArrayList<Object> tagList) {
        this._alltags = tagList;
        // Copied rather than shared, because the adapter later removes items from _tags while
        // _alltags must keep every tag.
        this._tags = new ArrayList<Object>(_alltags);
        // May be null, in which case every tag starts unchecked.
        final ArrayList<Object> searchTags = MainActivity.getSearchTags();
        _tagToCheck = new HashMap<Object, Boolean>();
        final int tagsCount = this._tags.size();
        // 現状登録済のタグリストをチェックボックスリストの初期値とする
		for (int i = 0; i < tagsCount; i++) {
			final Object tagInfo = this._tags.get(i);
			// Compares by id, not by object: a TdTagInfoBean matches on its tagId and an SdTagBean
			// on its name.
			boolean checked = searchTags != null
					&& searchTags.contains(getTagId(tagInfo));
			_tagToCheck.put(tagInfo, checked);
		}
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
		this.mViewId = R.layout.dialog_search_tag_list;
		this.mTitleId = R.string.Cabinet_Search_Tag_Title;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		// Views and adapter are set up only when there is no saved state; otherwise the dialog is
		// returned as the superclass built it.
		if (savedInstanceState == null){
	    	final Context context = getActivity();

            _searchTagText = (EditText)dlg.findViewById(R.id.Tag_SearchText);
            if(_searchTagText != null){
                // Puts back the text kept by onDestroyView, so a rebuilt view shows the last
                // search.
                if(_searchString != null){
                    _searchTagText.setText(_searchString);
                }
                _searchTagText.setInputType(InputType.TYPE_CLASS_TEXT);
                _searchTagText.addTextChangedListener(new TextWatcher() {
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                    public void afterTextChanged(Editable s) {
                        // Every edit refilters the list, ignoring case.
                        searchTagProc(s.toString());
                    }
                });
            }
            final ListView tagListView = (ListView) dlg.findViewById(R.id.cabinet_search_tag_list_view);
		    tagListView.setDividerHeight(0);
		    tagListView.setClickable(true);
		    // Resource id 0 is passed because getView builds every row itself and never inflates a
		    // layout; the adapter keeps this._tags as its data, so add and remove in searchTagProc
		    // change _tags.
		    _adapter = new ArrayAdapter<Object>(getActivity(), 0, this._tags) {
	            @Override
	            public View getView(int position, View convertView, ViewGroup parent) {
	                View view;
	                final Object tagInfo = _tags.get(position);
	                if (convertView == null) {
	                    // 表示すべきタグが画面上に存在しない場合は、新規に作成して作成したタグに関して各種設定を行う
	                	view = new LinearLayout(context);
	                	final LinearLayout layout = (LinearLayout)view;
	                	layout.setOrientation(LinearLayout.HORIZONTAL);

	            	    // CheckBox ================
	                    final CheckBox checkBox = new CheckBox(context);
	                    checkBox.setTag(CHECKBOX_TAG);
	                    // The checkbox neither takes focus nor clicks, so a touch on the row
	                    // reaches the list's item click listener, which toggles the state.
	                    checkBox.setFocusable(false);
	                    checkBox.setClickable(false);
                        checkBox.setMaxHeight(CabinetDef.TAG_LIST_ICON_SIZE);
                        checkBox.setButtonDrawable(R.drawable.cabinet_check_box);
                        checkBox.setGravity(Gravity.TOP);
                        // A new CheckBox starts unchecked, so only the checked case needs setting
                        // here.
                        if(_tagToCheck.get(tagInfo)){
                        	checkBox.setChecked(true);
                        }
                        layout.addView(checkBox);

                        // タグ ================
                        final DetailNormalTagView tagImage = new DetailNormalTagView(context);
                        tagImage.setTag(TAG_IMAGE_TAG);
                        final LinearLayout.LayoutParams textLayout
                            = new LinearLayout.LayoutParams(0, CabinetDef.TAG_LIST_ICON_SIZE, 1);
                        tagImage.setLayoutParams(textLayout);
                        tagImage.setText(getTagName(tagInfo));
                        // Color is cast to int to pick the drawable; a tag of any other type gives
                        // color 0.
                        tagImage.setBackgroundResource(CabinetUtils.getTagButtonImageID((int) getTagColor(tagInfo)));
                        tagImage.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE
                                , CabinetDef.TAG_LIST_LABEL_PADDING_SIZE // 上部表示と下部表示の余白の都合で調整
                                , 0
                                , 0);
                        tagImage.setClickable(false);
                        layout.addView(tagImage);

                        final TextView tagTop = new TextView(context);
                        tagTop.setTag(TAG_TOP_TAG);
                        tagTop.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, CabinetDef.TAG_LIST_ICON_SIZE));
                        tagTop.setGravity(Gravity.CENTER_VERTICAL);
                        tagTop.setBackgroundResource(CabinetUtils.getTagTopImageID((int) getTagColor(tagInfo)));

	                    // レイアウトしたタグを設定
	                    layout.addView(tagTop);

	                    layout.setPadding(CabinetDef.TAG_LIST_PADDING_SIZE
	                            , CabinetDef.TAG_LIST_PADDING_SIZE
	                            , CabinetDef.TAG_LIST_PADDING_SIZE
	                            , 0); // 下部はタグの大きさで調整

	                } else {
	                    // 表示すべきタグが既に存在する場合は既存のビューを再利用して内容を入れ替え
	                    view = convertView;

	            	    // CheckBox ================
	                    final CheckBox checkBox = (CheckBox)((LinearLayout)convertView).findViewWithTag(CHECKBOX_TAG);
	                    // A recycled row may still show another tag's state, so both states are
	                    // set.
	                    if(_tagToCheck.get(tagInfo)){
	                    	checkBox.setChecked(true);
	                    }else{
	                    	checkBox.setChecked(false);
	                    }

	                    // タグ ================
	                    final DetailNormalTagView tagImage
	                        = (DetailNormalTagView)((LinearLayout)convertView).findViewWithTag(TAG_IMAGE_TAG);
	                    tagImage.setText(getTagName(tagInfo));
	                    tagImage.setBackgroundResource(CabinetUtils.getTagButtonImageID((int) getTagColor(tagInfo)));
                        // Only text, backgrounds and padding change; the layout params set at
                        // creation are kept.
                        tagImage.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE
                                , CabinetDef.TAG_LIST_LABEL_PADDING_SIZE // 上部表示と下部表示の余白の都合で調整
                                , 0
                                , 0);

                        // タグの上部も色変更
                        final TextView tagTop = (TextView)((LinearLayout)convertView).findViewWithTag(TAG_TOP_TAG);
                        tagTop.setBackgroundResource(CabinetUtils.getTagTopImageID((int) getTagColor(tagInfo)));
	                }
	                return view;
	            }
	        };
	        tagListView.setAdapter(_adapter);
	        tagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                    Object tagInfo = _tags.get(position);
                    // Toggles the stored state first, then mirrors it on this row's checkbox so
                    // the row shows the change without a refresh.
                    _tagToCheck.put(tagInfo, !_tagToCheck.get(tagInfo));
                    CheckBox checkBox = (CheckBox)view.findViewWithTag(CHECKBOX_TAG);
                    if(_tagToCheck.get(tagInfo)){
                        checkBox.setChecked(true);
                    }else{
                        checkBox.setChecked(false);
                    }
                }
            });
		}
		return dlg;
	}

    @Override public void onDestroyView() {
        super.onDestroyView();
        //検索文字列保持
        if(_searchTagText != null){
            // Keeps the search text so that onCreateDialog can put it back when the view is built
            // again.
            _searchString = _searchTagText.getText().toString();
        }
    }

    //ボタン押下
    @Override public void onDone(View view) {
        // If no tag is checked the current search condition is left as it is and only super.onDone
        // runs.
        if (_tagToCheck.containsValue(true)) {
            ArrayList<Object> hashMapKeyList = new ArrayList<Object>();

            Set<Object> productKeySet = _tagToCheck.keySet();
            // HashMap order is unspecified, so the ids come out in no fixed order rather than in
            // list order.
            for(Object tagInfo: productKeySet){
                if(_tagToCheck.get(tagInfo)){
                    hashMapKeyList.add(getTagId(tagInfo));
                }
            }
            MainActivity.setSearchCondition(hashMapKeyList,null,null,false);
        }
        super.onDone(view);
    }

    private void searchTagProc(final String searchText)
    {
        ArrayList<Object> lists;

        // Null or empty text shows every tag again.
        if (searchText == null || searchText.length() == 0) {
            lists = _alltags;
        } else {
            // 指定箇所を含むタグを検索
            lists = new ArrayList<Object>();
            final int count = _alltags.size();
            for (int ix = 0; ix < count; ix++) {
                final Object tagInfo = _alltags.get(ix);
                // Case-insensitive substring match: the search "wo" becomes "WO" and matches a tag
                // named "Work" ("WORK").
                if (getTagName(tagInfo).toUpperCase().indexOf(searchText.toUpperCase()) != -1) {
                    lists.add(tagInfo);
                }
            }
        }

        final int tagcount = _adapter.getCount();
        // Removes from the end down to index 0; with 3 items it removes item 2, then 1, then 0,
        // leaving the adapter empty.
        for (int ix = tagcount; ix > 0; --ix) {
            _adapter.remove(_adapter.getItem(ix - 1));
        }

        final int addcount = lists.size();
        for (int ix = 0; ix < addcount; ix++) {
            // Refills in the order of lists, which keeps the order of _alltags.
            _adapter.add(lists.get(ix));
        }

        _adapter.notifyDataSetChanged();
    }

    /**
     * Created in onCreateDialog; searchTagProc uses it and is reached only through the text
     * watcher set up in that same method.
     */
    ArrayAdapter<Object> _adapter;
    //tag情報からtagIdを取得
    static String getTagId(Object tagInfo){
        if(tagInfo instanceof TdTagInfoBean){
            return ((TdTagInfoBean)tagInfo).tagId;
        }else if(tagInfo instanceof SdTagBean){
            return ((SdTagBean)tagInfo).getName();
        }
        return null;
    }
    //tag情報からtagColorを取得
    static long getTagColor(Object tagInfo){
        if(tagInfo instanceof TdTagInfoBean){
            return ((TdTagInfoBean)tagInfo).color;
        }else if(tagInfo instanceof SdTagBean){
            return ((SdTagBean)tagInfo).getColor().intValue();
        }
        return 0;
    }
  //tag情報からtagNameを取得
    static String getTagName(Object tagInfo){
        if(tagInfo instanceof TdTagInfoBean){
            return ((TdTagInfoBean)tagInfo).name;
        }else if(tagInfo instanceof SdTagBean){
            return ((SdTagBean)tagInfo).getName();
        }
        return null;
    }

}
