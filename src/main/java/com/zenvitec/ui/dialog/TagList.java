/*
 * Shows the tags of one drive, or of the local document store when no drive ID is given, as a
 * checkable, sortable and searchable list, and applies deletions and the new order only when the
 * dialog is confirmed. The constructor loads the tags into _alltags and a working copy _tags,
 * which the adapter then edits in place; _tagToCheck holds each row's checkbox state. The delete
 * button only queues tags in _deleteTags, and the search box refills the adapter from _alltags.
 * onDone then deletes the queued tags, moves the current folder off a deleted tag and writes the
 * order of _tags back through the same manager.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.SdUtils;
import com.zenvitec.sd.SdValue;
import com.zenvitec.sd.beans.SdTagBean;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.ui.cabinet.CabinetDef;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.DetailNormalTagView;
import com.zenvitec.ui.cabinet.FolderTreeChangeEventListener;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.cabinet.NoteListViewFragment;
import com.zenvitec.ui.cabinet.SimpleDragListener;
import com.zenvitec.ui.cabinet.TagListView;
import com.zenvitec.ui.common.UiButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

@SuppressLint("ValidFragment")
public class TagList extends UiDialog {

    /**
     * Set from getActivity() in onCreateDialog; every row view in the adapter is built with it.
     */
    private Context _context;

    /**
     * Null or empty selects the local DmDocumentManager; otherwise the drive's
     * SdDriveDocumentManager is looked up each time it is needed.
     */
    private String					_driveID;
    /**
     * Full tag list as loaded; searches filter from it, and tags queued for deletion are removed
     * from it so a later search cannot bring them back.
     */
    private ArrayList<TdTagInfoBean>		_alltags;
    /**
     * List shown by the adapter, which edits this same list on remove, clear and addAll; onDone
     * sends its order as the new tag order.
     */
    private ArrayList<TdTagInfoBean>		_tags;
    /**
     * Checkbox state per shown tag; the delete button is enabled only while at least one value is
     * true.
     */
    private HashMap<TdTagInfoBean, Boolean> _tagToCheck;
    /**
     * Tags the user has removed from the list; nothing is deleted from storage until onDone.
     */
    private ArrayList<TdTagInfoBean>		_deleteTags;

    private ArrayAdapter<TdTagInfoBean> _adapter;

    private UiButton _deleteBtn;
    private EditText	_searchTagText;
    private TagListView _tagListView;
    private NoteListViewFragment _noteList;
    private FolderTreeChangeEventListener _folderChangeEventListener;

    // load error kept until an activity can show it
    private CmException _loadError;

    // retain search string
    private String _searchString;

    // ---------------------------------------------------------------------------
    public TagList(String driveID, NoteListViewFragment noteList, FolderTreeChangeEventListener folderChangeEventListener) {
        // Loads the tag list at construction, before any view exists, so a failure is kept in
        // _loadError and reported later in onCreateDialog.
        _driveID = driveID;

        // A drive ID that no SD document manager answers for leaves sdDocMan null, so the local
        // manager is used instead.
        SdDriveDocumentManager sdDocMan = null;
        if (_driveID != null && !_driveID.isEmpty()) {
            sdDocMan = SdDriveManager.getInstance().getDocumentManagerByDriveId(_driveID);
        }
        DmDocumentManager dm = DmDocumentManager.getInstance();
        try {
            if (sdDocMan == null) {
                _alltags = dm.getTagList();
            } else {
                _alltags = new ArrayList<TdTagInfoBean>();
                List<SdTagBean> sdTagBeans = sdDocMan.getTagList();
                for (SdTagBean sdTagBean : sdTagBeans) {
                    // SD tags carry a name and a boxed color, so they are converted to
                    // TdTagInfoBean to share one list type with local tags.
                    _alltags.add(TdTagInfoBean.beanWithTagNameAndColor(sdTagBean.getName(), sdTagBean.getColor().intValue()));
                }
            }
            // A separate copy, because the adapter removes and reorders entries in _tags and
            // _alltags must stay the full set.
            _tags = new ArrayList<TdTagInfoBean>(_alltags);
            _tagToCheck = new HashMap<TdTagInfoBean, Boolean>();

            // Every tag starts unchecked, so the delete button starts disabled.
            int tagsCount = _tags.size();
            for (int i = 0; i < tagsCount; i++) {
                _tagToCheck.put(_tags.get(i), false);
            }
            _deleteTags = new ArrayList<TdTagInfoBean>();
            _noteList = noteList;
            _folderChangeEventListener = folderChangeEventListener;
        } catch (CmException ex) {
            // If loading fails, the lists start empty and the error is shown once the dialog is
            // created.
            CmLog.error(ex, "[TagList] :: ERROR TagList:");
            _alltags = new ArrayList<TdTagInfoBean>();
            _tags = new ArrayList<TdTagInfoBean>();
            _tagToCheck = new HashMap<TdTagInfoBean, Boolean>();
            _deleteTags = new ArrayList<TdTagInfoBean>();
            _noteList = noteList;
            _folderChangeEventListener = folderChangeEventListener;
            _loadError = ex;
        }
    }

    /**
     * Leaves all lists unset; only the three-argument constructor loads tags.
     */
    public TagList() {}

    // ---------------------------------------------------------------------------
    // private method
    private void updateTags(ArrayList<TdTagInfoBean> tags) {

        // Takes the list returned by the EntryTag dialog as the new shown list, rebuilds the check
        // map so that tags still present keep their checked state and new ones start unchecked,
        // then reloads _alltags from the store.
        _tags = tags;

        HashMap<TdTagInfoBean, Boolean> newTagToCheck = new HashMap<TdTagInfoBean, Boolean>();

        int tagsCount = _tags.size();
        for (int i = 0; i < tagsCount; i++) {

            TdTagInfoBean tagInfo = _tags.get(i);
            // Looked up in the old map; a tag not present there, such as a newly created one, gets
            // false.
            Boolean checked = _tagToCheck.get(tagInfo);
            if (checked != null && checked) {
                newTagToCheck.put(tagInfo, true);
            } else {
                newTagToCheck.put(tagInfo, false);
            }
        }
        _tagToCheck = newTagToCheck;
        // _alltags is reloaded so a later search also finds tags added or edited in EntryTag; a
        // CmException here leaves it without a report.
        DmDocumentManager dm = DmDocumentManager.getInstance();
        SdDriveDocumentManager sdDocMan = null;
        if (_driveID != null && !_driveID.isEmpty()) {
            sdDocMan = SdDriveManager.getInstance().getDocumentManagerByDriveId(_driveID);
        }

        try {
            if (sdDocMan == null) {
                _alltags = dm.getTagList();
            } else {
                _alltags = new ArrayList<TdTagInfoBean>();
                List<SdTagBean> sdTagBeans = sdDocMan.getTagList();
                for (SdTagBean sdTagBean : sdTagBeans) {
                    _alltags.add(TdTagInfoBean.beanWithTagNameAndColor(sdTagBean.getName(), sdTagBean.getColor().intValue()));
                }
            }
        }catch (CmException ex){
        }
        // Dropped tags may have been the only checked ones, so the button state is recomputed.
        updateDeleteButton();
    }

    /**
     * Enables delete when any value in _tagToCheck is true; must run after _deleteBtn is assigned
     * in onCreateDialog.
     */
    private void updateDeleteButton() {
        // delete all button update
        if (_tagToCheck.containsValue(true)) {
            _deleteBtn.setEnabled(true);
        } else {
            _deleteBtn.setEnabled(false);
        }
    }


    // ---------------------------------------------------------------------------
    // override method from UiDialog
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Dialog View-ID
        mViewId = R.layout.dialog_tag_list;

        // Dialog Title-ID
        mTitleId = R.string.TagList_Title;

        // Retain Instance
        setRetainInstance(true);

        // create dialog
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        // With a saved state the dialog is returned without wiring buttons, search or the adapter,
        // so none of the setup below runs on that path.
        if (savedInstanceState != null) {
            return dlg;
        }

        _context = getActivity();
        // Reported once and then cleared, so recreating the dialog does not show the same load
        // error again.
        if (_loadError != null) {
            CabinetUtils.dmErrorAnalise(getActivity(), _loadError);
            _loadError = null;
        }

        // new tag button
        UiButton newBtn = (UiButton)dlg.findViewById(R.id.cabinet_newtag_btn);
        // Null tagInfo opens EntryTag for a new tag rather than editing one.
        newBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // add tag
                showEntryTagDialog(null);

            }
        });

        // delete all button
        _deleteBtn = (UiButton)dlg.findViewById(R.id.cabinet_delete_tag_btn);
        // Starts disabled; updateDeleteButton at the end of setup sets the real state.
        _deleteBtn.setEnabled(false);
        _deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // get keys
                Set<TdTagInfoBean> tags = _tagToCheck.keySet();

                // Stays false when nothing is checked, so the adapter is untouched.
                boolean needRefresh = false;

                // delete
                for (TdTagInfoBean tag : tags) {

                    boolean delete = _tagToCheck.get(tag);
                    if (delete) {

                        // Matches on tagId and stops at the first hit, because removing from
                        // _alltags while iterating it could not go on safely.
                        for (TdTagInfoBean deleteTag : _alltags) {
                            if (deleteTag.tagId.equals(tag.tagId)) {
                                _alltags.remove(deleteTag);
                                break;
                            }
                        }

                        // Only queued; the storage deletion happens in onDone, so cancelling the
                        // dialog discards it.
                        _deleteTags.add(tag);
                        needRefresh = true;
                    }
                }

                if (needRefresh){
                    // Removing from the adapter also removes the tag from _tags, the adapter's
                    // backing list.
                    for (TdTagInfoBean deleteTag : _deleteTags) {
                        _tagToCheck.remove(deleteTag);
                        _adapter.remove(deleteTag);
                    }
                }
                // Every removed key was checked, so this normally disables the button again.
                _deleteBtn.setEnabled(_tagToCheck.containsValue(true));
            }
        });

        // search tag
        _searchTagText = (EditText)dlg.findViewById(R.id.Tag_SearchText);
        // Text saved by onDestroyView is restored here, because setRetainInstance keeps this
        // object across view recreation.
        if (_searchTagText != null){
            // restore text
            if (_searchString != null) {
                _searchTagText.setText(_searchString);
            }
            // Restoring the text before adding the watcher means the restore itself does not
            // trigger a search.
            _searchTagText.setInputType(InputType.TYPE_CLASS_TEXT);
            // changed event
            _searchTagText.addTextChangedListener(new TextWatcher(){
                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit refilters the list at once from the full tag set.
                    searchTagProc(s.toString());
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }

        // tag list view
        _tagListView = (TagListView)dlg.findViewById(R.id.cabinet_tag_list_view);

        // Row spacing comes from the padding set in getView instead of dividers.
        _tagListView.setDividerHeight(0);

        // Drops are handled by DragListener, which reorders _tags.
        _tagListView.setDragListener(new DragListener());

        // adapter
        _adapter = new ArrayAdapter<TdTagInfoBean>(getActivity(), 0, _tags) {

            // Builds each row in code as checkbox, colored tag label, tag-top strip and move
            // handle, keeping the child views in a ViewHolder stored as the view tag so recycled
            // rows only need rebinding.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // holder
                final ViewHolder holder;

                // A new row is built only when the list has no recycled view to reuse.
                if (convertView == null) {
                    LinearLayout linearLayout = new LinearLayout(_context);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.setPadding(CabinetDef.TAG_LIST_PADDING_SIZE, CabinetDef.TAG_LIST_PADDING_SIZE, CabinetDef.TAG_LIST_PADDING_SIZE, 0);

                    // CheckBox
                    CheckBox checkBox = new CheckBox(_context);
                    checkBox.setMaxHeight(CabinetDef.TAG_LIST_ICON_SIZE);
                    checkBox.setButtonDrawable(R.drawable.cabinet_check_box);
                    checkBox.setGravity(Gravity.TOP);
                    checkBox.setPadding(0, 0, CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0);
                    linearLayout.addView(checkBox);

                    // TagImage
                    DetailNormalTagView tagImage = new DetailNormalTagView(_context);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, CabinetDef.TAG_LIST_ICON_SIZE, 1f);
                    tagImage.setLayoutParams(params);
                    tagImage.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0);
                    tagImage.setClickable(false);
                    linearLayout.addView(tagImage);

                    // TagTop
                    TextView tagTop = new TextView(_context);
                    tagTop.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, CabinetDef.TAG_LIST_ICON_SIZE));
                    tagTop.setGravity(Gravity.CENTER_VERTICAL);
                    linearLayout.addView(tagTop);

                    // Move Handle Image
                    ImageView handle = new ImageView(_context);
                    handle.setAdjustViewBounds(true);
                    handle.setMaxHeight(CabinetDef.TAG_LIST_ICON_SIZE);
                    handle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    handle.setImageResource(R.drawable.cabinet_table_move);
                    linearLayout.addView(handle);
                    // The move handle is hidden while a search filter is active, so rows can only
                    // be reordered in the full, unfiltered list.
                    if(_searchTagText.getText().toString().length() > 0){
                        handle.setVisibility(View.INVISIBLE);
                    }

                    handle.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            // The list is sortable only while the handle is pressed, so a drag
                            // cannot start from the rest of the row.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                _tagListView.setSortable(true);

                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                _tagListView.setSortable(false);
                            }
                            // Returning false leaves the touch to the list view, which performs
                            // the drag itself.
                            return false;
                        }
                    });

                    holder = new ViewHolder();
                    holder._checkBox = checkBox;
                    holder._tagImage = tagImage;
                    holder._tagTop = tagTop;
                    holder._moveHandle = handle;

                    convertView = linearLayout;

                    convertView.setTag(holder);

                } else {

                    holder = (ViewHolder)convertView.getTag();
                    // A recycled row may have been built under a different filter state, so handle
                    // visibility is set again each time.
                    if(_searchTagText.getText().toString().length() > 0){
                        holder._moveHandle.setVisibility(View.INVISIBLE);
                    } else {
                        holder._moveHandle.setVisibility(View.VISIBLE);
                    }

                }

                // Position indexes _tags, the same list the adapter was built on.
                final TdTagInfoBean tagInfo = _tags.get(position);

                // check box checked
                Boolean checked = _tagToCheck.get(tagInfo);
                holder._checkBox.setChecked((checked != null && checked.booleanValue()));

                // check box onClick
                holder._checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The listener is reattached on every bind because a recycled checkbox may
                        // have served another tag; toggling reads the current map value rather
                        // than the checkbox.
                        boolean bCheck = _tagToCheck.get(tagInfo);
                        _tagToCheck.put(tagInfo, !bCheck);

                        _deleteBtn.setEnabled(_tagToCheck.containsValue(true));
                    }
                });

                // tag image
                holder._tagImage.setText(tagInfo.tagId);
                // Label and top-strip images are chosen from the tag's color through CabinetUtils.
                holder._tagImage.setBackgroundResource(CabinetUtils.getTagButtonImageID((int)tagInfo.color));
                holder._tagImage.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0);
                // tag image onClick
                holder._tagImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        showEntryTagDialog(tagInfo);
                    }
                });

                // tag top
                holder._tagTop.setBackgroundResource(CabinetUtils.getTagTopImageID((int) tagInfo.color));


                return convertView;
            }
        };

        // Attaching the adapter draws the rows from _tags, which may be the restored filter's
        // result only after the next text change.
        _tagListView.setAdapter(_adapter);

        // Sets the button from the check map, which may already hold checked tags when the view is
        // recreated.
        updateDeleteButton();

        return dlg;
    }

    @Override
    public void onDestroyView(){
        // Saves the search text so the next onCreateDialog on this retained instance can put it
        // back.
        super.onDestroyView();

        if (_searchTagText != null) {
            _searchString = _searchTagText.getText().toString();
        }
    }

    private void showEntryTagDialog(TdTagInfoBean tagInfo) {

        final String _dialogName = "EntryTag";
        // The fragment tag check keeps a second EntryTag from opening while one is shown.
        if (getFragmentManager().findFragmentByTag(_dialogName) == null) {
            // Receives _tags, the currently shown list, together with the tag to edit or null for
            // a new one.
            EntryTag dlg = new EntryTag(_driveID, tagInfo, _tags);
            dlg.setOnClosedListener(new OnClosedListener() {
                @Override
                public void onDialogClosed(String tag, Bundle args, boolean done) {
                    // Refreshes only when EntryTag reports done; a cancelled entry leaves
                    // everything as it was.
                    if(done){
                        CabinetTreeItem currentFolder = FolderTreeViewFragment.getCurrentFolder();

                        if (_noteList != null){
                            _noteList.update(currentFolder, true);
                        }
                        if (_folderChangeEventListener != null){
                            _folderChangeEventListener.onFolderChanged();
                            _folderChangeEventListener.onFolderOpened(currentFolder);
                        }
                        // Shows EntryTag's tag list as the new contents, then redraws the rows.
                        updateTags(dlg.getTagList());

                        _adapter.notifyDataSetChanged();
                    }
                }
            });
            dlg.show(getFragmentManager(), _dialogName);
        }
    }

    /**
     * Applies queued deletions and then the shown order, using the local manager or the drive's SD
     * manager, reports any error, and closes through super.onDone unless a local tag-file deletion
     * fails.
     */
    @Override
    public void onDone(View view) {

        // delete
        DmDocumentManager dm = DmDocumentManager.getInstance();

        SdDriveDocumentManager sdDocMan = null;
        if (_driveID != null && !_driveID.isEmpty()) {
            sdDocMan = SdDriveManager.getInstance().getDocumentManagerByDriveId(_driveID);
        }

        // Holder written by the SD failure blocks, so the code after each SD call can tell whether
        // it failed.
        final SdValue<SdError> sdError = new SdValue<SdError>(null);
        try {
            int count = _deleteTags.size();
            // Local store: each queued tag is deleted one by one, after the current folder is
            // moved off it.
            if (sdDocMan == null) {
                for(int i = 0; i < count; i++) {
                    TdTagInfoBean tagInfo= _deleteTags.get(i);

                    //現在のフォルダタグ配列
                    ArrayList<Object> currentFolderTagList;
                    // The current folder path is a sequence of tag IDs; if it uses the deleted
                    // tag, the folder is cut back to the tags before it.
                    ArrayList<Object> currentFoldersTagList = TdUtils.getTagNameList(FolderTreeViewFragment.getCurrentFolder().getAbsPath());
                    //削除対象のタグが入っていたら削除する
                    if (currentFoldersTagList!=null && currentFoldersTagList.contains(tagInfo.tagId)){
                        //削除対象のタグまでで複製
                        currentFolderTagList = new ArrayList<Object>();
                        int currentTagsCount = currentFoldersTagList.size();
                        // For a folder path [A, B, C] and deleted tag B, the copy stops at B and
                        // the new current folder is built from [A].
                        for(int j = 0; j < currentTagsCount; j++) {
                            String tag = (String) currentFoldersTagList.get(j);
                            if (tag.equals(tagInfo.tagId) == true){
                                break;
                            }
                            currentFolderTagList.add(tag);
                        }
                        FolderTreeViewFragment.setCurrentFolder(getActivity(), CabinetTreeItem.createAsFolder(TdUtils.createAbsPath(currentFolderTagList),null));
                    }

                    // On a failed tag-file deletion the method returns at once, so the reorder and
                    // super.onDone are skipped for this tap.
                    if(!CabinetUtils.deleteTagWithFolder(getActivity(), tagInfo.tagId, null, true)){
                        // tag file の削除に失敗した場合
                        return;
                    }

                    // Store deletion comes after the folder deletion succeeded.
                    dm.deleteTag(tagInfo.tagId);
                }
            } else {
                // SD drive: all queued tags are deleted in one call by name, not by tagId.
                if (count > 0) {
                    final ArrayList<String> deleteTagNames = new ArrayList<String>();
                    for (int i = 0; i < count; i++) {
                        TdTagInfoBean tagInfo = _deleteTags.get(i);
                        deleteTagNames.add(tagInfo.name);
                    }
                    // The result is read from sdError right after this call returns; the success
                    // block does nothing.
                    sdDocMan.deleteTags(
                            deleteTagNames,
                            new SdSuccessBlock() {
                                @Override
                                public Void call() throws Exception {
                                    return null;
                                }
                            },
                            new SdFailureBlock() {
                                @Override
                                public Void call() throws Exception {
                                    sdError.setValue(getArgument());
                                    return null;
                                }
                            }
                    );

                    // On failure the folder is left unchanged and the error is reported below.
                    if (sdError.getValue() != null) {
                        // Fall to error process
                    } else {
                        CabinetTreeItem currentFolder = FolderTreeViewFragment.getCurrentFolder();
                        // Only a current folder on this same drive can refer to the deleted tags.
                        if (currentFolder != null && _driveID.equals(currentFolder.getDriveId())) {
                            List<String> tagList = SdUtils.tagsFromPath(currentFolder.getAbsPath());
                            ArrayList<String> tmpList = new ArrayList<String>();
                            for (String tagName : tagList) {
                                if (deleteTagNames.contains(tagName)) {
                                    // The folder's tags are walked in order and cut at the first
                                    // deleted one; for [Work, Home, Old] with Old deleted, the new
                                    // folder path is built from [Work, Home].
                                    FolderTreeViewFragment.setCurrentFolder(getActivity(), CabinetTreeItem.createFromAbsPath(SdUtils.pathFromTags(tmpList), _driveID));
                                    break;
                                }
                                tmpList.add(tagName);
                            }
                        }
                    }
                }
            }

            // re-order tag (skipped when deleting failed)
            if (sdError.getValue() == null) {
                // Reorder runs only if deletion reported no SD error; the ID list follows the
                // current order of _tags.
                if(sdDocMan == null) {
                    ArrayList<Object> reorderList = new ArrayList<Object>();
                    int tagsCount = _tags.size();
                    for (int i = 0; i < tagsCount; i++) {
                        TdTagInfoBean tagInfo = _tags.get(i);
                        reorderList.add(tagInfo.tagId);
                    }
                    // Local reorder takes the tag IDs as a list of Object, matching TdUtils'
                    // tag-name lists.
                    dm.reOrderTag(reorderList);
                } else {
                    ArrayList<String> reorderList = new ArrayList<String>();
                    for(TdTagInfoBean bean :  _tags) {
                        reorderList.add(bean.tagId);
                    }
                    sdDocMan.reOrderTag(
                            reorderList,
                            new SdSuccessBlock() {
                                @Override
                                public Void call() throws Exception {
                                    return null;
                                }
                            },
                            new SdFailureBlock() {
                                @Override
                                public Void call() throws Exception {
                                    sdError.setValue(getArgument());
                                    return null;
                                }
                            }
                    );

                    if (sdError.getValue() != null) {
                        // fall to error process
                    }
                }
            }

            // Either SD call may have set sdError; one analysis call reports it.
            if (sdError.getValue() != null){
                CabinetUtils.sdErrorAnalize(getActivity(), sdError.getValue());
            }
        } catch (CmException ex) {
            CmLog.error(ex, "[TagList] :: ERROR onDone:");
            CabinetUtils.dmErrorAnalise(getActivity(), ex);
        }

        // Reached after both success and handled errors, so the dialog closes either way except on
        // the early return above.
        super.onDone(view);
    }

    /**
     * Cancel only closes; queued deletions and the new order are dropped.
     */
    @Override
    public void onCancel(View view) {
        super.onCancel(view);
    }

    // ---------------------------------------------------------------------------
    // inner class
    private static class ViewHolder {
        /**
         * Child views of one row, kept so getView can rebind a recycled row without searching its
         * children.
         */
        public CheckBox 				_checkBox;
        public DetailNormalTagView		_tagImage;
        public TextView					_tagTop;
        public ImageView 				_moveHandle;
    }

    /**
     * Reorders _tags when a drag ends; the tag list view calls onStartDrag and onStopDrag.
     */
    class DragListener extends SimpleDragListener {
        @Override
        public int onStartDrag(int index) {
            // The dragged index is returned unchanged, so dragging may start at any row.
            return index;
        }

        @Override
        public boolean onStopDrag(int fromIndex, int toIndex, int x, int y){

            // A negative target means the drop was outside the rows: above the list goes to index
            // 0, below to the end; with 5 tags and y = 200 the target becomes 4.
            if (toIndex < 0){
                toIndex = (y < 0) ? 0 : _tags.size() - 1;
            }
            if (toIndex >= _tags.size()){

                toIndex = _tags.size() - 1;
            }
            // The tag is moved in _tags itself, which both the adapter and onDone's reorder read.
            TdTagInfoBean obj = _tags.get(fromIndex);
            _tags.remove(obj);
            _tags.add(toIndex, obj);

            _tagListView.invalidateViews();
            // Sorting is turned off again after every drop, so the next drag needs a new press on
            // the handle.
            _tagListView.setSortable(false);

            return super.onStopDrag(fromIndex, toIndex, x, y);
        }
    }

    // ---------------------------------------------------------------------------
    // method
    private void searchTagProc(String text) {
        // Fills the adapter with the tags whose name contains the text, ignoring case, or with all
        // tags when the text is empty.
        ArrayList<TdTagInfoBean> lists;
        if (text == null || text.length() == 0) {
            lists = _alltags;
        } else {
            lists = new ArrayList<TdTagInfoBean>();
            TdTagInfoBean tagInfo = null;
            int count = _alltags.size();
            for (int ix = 0; ix < count; ix++) {
                tagInfo = _alltags.get(ix);
                // Matches a substring anywhere in the name: "wo" matches "Work" and "Homework" but
                // not "Home".
                if (tagInfo.name.toUpperCase().indexOf(text.toUpperCase()) != -1) {
                    lists.add(tagInfo);
                }
            }
        }
        // Because the adapter edits _tags directly, clear and addAll replace the contents of _tags
        // with the filtered list.
        _adapter.clear();


        _adapter.addAll(lists);


        _adapter.notifyDataSetChanged();

    }
}
