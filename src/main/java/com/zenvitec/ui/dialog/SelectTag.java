/*
 * Shows the tags of the folder currently open in a CreateFolder dialog as colored rows, and copies
 * the tapped tag into that dialog as the folder name before finishing with onDone. Tags and their
 * colors come from the drive's document manager when the folder dialog has a drive ID that
 * resolves to one, and otherwise from DmDocumentManager. Typing in the search box narrows the rows
 * to tags containing the text, ignoring case, while _alltags keeps the full list for later
 * searches. The typed text is saved when the view is destroyed and put back when the dialog is
 * built again.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.beans.SdTagBean;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.ui.cabinet.CabinetDef;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.DetailNormalTagView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class SelectTag extends UiDialog {

	/**
	 * Supplies the drive ID and current folder and receives the chosen name; stays null after the
	 * no-argument constructor.
	 */
	private CreateFolder _createFolder;
	private EditText _searchTagText;
	/**
	 * Search text saved by onDestroyView and written back into the box in onCreateDialog.
	 */
	private String _searchString;
	/**
	 * Every tag name found in the folder; search results are filtered from this list and never
	 * written back to it.
	 */
	ArrayList<Object> _alltags;
	/**
	 * The list handed to the adapter, so the adapter's add and remove change it in place; getView
	 * and clicks index into it by row position.
	 */
	ArrayList<Object> _tags;
	ArrayAdapter<Object> _adapter;
	
	public SelectTag() {
	}

    /**
     * The folder dialog must be given here; onCreateDialog reads its drive id and current folder,
     * so the no-argument form (a restore, which UiDialog closes) builds no list.
     */
    public SelectTag(CreateFolder createFolder) {
        _createFolder = createFolder;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mViewId = R.layout.dialog_select_tag;
        mTitleId = R.string.Cabinet_CreateFolder_Title;

        mDone = false;

        Dialog dlg = super.onCreateDialog(savedInstanceState);
        if (_createFolder == null) return dlg;

        final Context context = getActivity();

        _searchTagText = (EditText) dlg.findViewById(R.id.Tag_SearchText);
        if (_searchTagText != null) {
			// Restored before the watcher is attached, so putting the text back does not run the
			// filter by itself.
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
					// Each edit filters again from the full list, so deleting characters widens
					// the results again.
					searchTagProc(s.toString());
				}
			});
		}
        
        ListView tagListView = (ListView)dlg.findViewById(R.id.cabinet_select_tag_view);
        tagListView.setDividerHeight(0);

        final DmDocumentManager dm = DmDocumentManager.getInstance();
        
        SdDriveDocumentManager sdDocMan = null;
        String driveID = _createFolder.getDriveId();
        // A null or empty drive ID, or one with no document manager, leaves sdDocMan null and
        // falls back to the local manager below.
        if(driveID != null && (driveID.isEmpty() == false))
        {
            SdDriveManager sdDriveMan = SdDriveManager.getInstance();
            sdDocMan = sdDriveMan.getDocumentManagerByDriveId(driveID);
        }
        String folderAbsPath = _createFolder.getCurrentFolder().getAbsPath();
        if(sdDocMan == null)
        {
            _alltags = dm.getTagsInFolder(folderAbsPath);
        }
        else
        {
            // getView and the search cast every item to String, so only the drive tags' names are
            // stored, matching what the local branch yields.
            _alltags = new ArrayList<Object>();
            List<SdTagBean> sdTagList   = sdDocMan.getTagsInFolder(folderAbsPath);
            for(SdTagBean item : sdTagList)
            {
                _alltags.add(item.getName());
            }
        }
        // A separate copy is needed because each search empties and refills the adapter's list;
        // sharing it with _alltags would wipe the full list, and the empty-text case would remove
        // items from the very list it is about to add back.
        _tags = new ArrayList<Object>(_alltags);
        // Copied into a final local so getView looks colors up in the same source the list was
        // built from.
        final SdDriveDocumentManager sdDocument = sdDocMan;
        _adapter = new ArrayAdapter<Object>(getActivity(), 0, _tags) {

            @Override
            public View getView(int position, View view, ViewGroup parent) {

                ViewHolder holder;
                // New rows are built in code: a label taking the remaining width (width 0, weight
                // 1) followed by the tag's top piece, both the icon size tall; recycled rows reuse
                // the views kept in their holder.
                if (view == null) {
                    LinearLayout layout = new LinearLayout(context);
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    layout.setPadding(CabinetDef.TAG_LIST_PADDING_SIZE, CabinetDef.TAG_LIST_PADDING_SIZE, CabinetDef.TAG_LIST_PADDING_SIZE, 0);

                    DetailNormalTagView tagView = new DetailNormalTagView(context);

                    LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(
                            0, CabinetDef.TAG_LIST_ICON_SIZE, 1.0f);
                    tagView.setLayoutParams(par);
                    tagView.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0);
                    layout.addView(tagView);

                    TextView tagTop = new TextView(context);
                    tagTop.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, CabinetDef.TAG_LIST_ICON_SIZE));
                    tagTop.setGravity(Gravity.CENTER_VERTICAL);
                    layout.addView(tagTop);

                    holder = new ViewHolder();
                    holder._tagImage = tagView;
                    holder._tagTop = tagTop;
                    view = layout;

                    view.setTag(holder);
                }
                else {
                    holder = (ViewHolder)view.getTag();
                }

                String tagId = (String)_tags.get(position);

                int color = 0;
                
                if(sdDocument == null)
                {
                    try {
                        // The color is looked up per row by tag name; if the local lookup throws,
                        // the row is returned without its text or colors being set.
                        TdTagInfoBean tdTag = dm.getTag(tagId);
                        color = (int) tdTag.color;
                    } catch (Exception e) {
                        return view;
                    }
                }
                else
                    {
                    SdTagBean tag = sdDocument.getTag(tagId);
                    color = tag.getColor();
                    }
                

                holder._tagImage.setText(tagId);
                holder._tagImage.setBackgroundResource(CabinetUtils.getTagButtonImageID(color));
                // Set again because setBackgroundResource can replace the padding with that of the
                // new drawable.
                holder._tagImage.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0);

                holder._tagTop.setBackgroundResource(CabinetUtils.getTagTopImageID(color));

                return view;
            }
        };

        tagListView.setAdapter(_adapter);

        tagListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> l, View view, int position, long id) {
                // Reads _tags, not _alltags, since after a search row positions index the filtered
                // list.
                String selectTag = (String)_tags.get(position);
                _createFolder.setFolderName(selectTag);
                onDone(null);
            }
        });
        
        // 空のセレクタを設定し、選択時のハイライトを表示しない
        tagListView.setSelector(new StateListDrawable());

        return dlg;
    }

	/**
	 * Kept in each row's tag so a recycled row is rebound without building its views again.
	 */
	private static class ViewHolder {
		public DetailNormalTagView _tagImage;
		public TextView _tagTop;
	}

	@Override
	public void onDestroyView () {
		super.onDestroyView();
		if( _searchTagText != null ) {
			// The EditText goes away with the view, while this instance may build a new dialog and
			// needs the text then.
			_searchString = _searchTagText.getText().toString();
		}
	}
	
	/**
	 * Rebuilds the adapter from _alltags: null or empty text restores every tag, otherwise a name
	 * is kept when its upper-cased form contains the upper-cased text, so "pro" keeps "Project"
	 * and "PRO_2". Removal runs from the last index down with a count taken beforehand, so exactly
	 * the old rows go before the matches are added in their original order.
	 */
	private void searchTagProc( String text ) {
		ArrayList<Object> lists;
		if( text == null || text.length() == 0 ) {
			lists = _alltags;
		} else {
			lists = new ArrayList<Object>();
			int count = _alltags.size();
			for( int ix = 0; ix < count; ix++ ) {
				String tagInfo = (String)_alltags.get(ix);
				if( tagInfo.toUpperCase().indexOf(text.toUpperCase()) != -1 ) {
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
