/*
 * Shows a dialog that creates a tag, or renames and recolours an existing one, with the colour
 * picked from a list of ten checkbox rows. On Done the input is validated first. The change then
 * goes to the local DmDocumentManager when no drive ID is set, or to that drive's
 * SdDriveDocumentManager otherwise. Any result is written back into the caller's parent tag list:
 * new tags go to the front, and renamed tags go back to the old tag's position. _selected is
 * shared by the adapter's getView, selectTag and onDone, and drive failures are collected in one
 * holder that is checked after the operation.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.zenvitec.noteanytime.ShortcutManager;
import com.zenvitec.nt.cabinet.ReOrderInfo;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdUtils;
import com.zenvitec.sd.SdValue;
import com.zenvitec.sd.beans.SdTagBean;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.ui.cabinet.CabinetDef;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;

import java.util.ArrayList;
import java.util.List;

public class EntryTag extends UiDialog {

    /**
     * Name input; it is looked up only on the first pass of onCreateDialog.
     */
    private EditText _editText;
    private ListView _tagListView;
    /**
     * Position of the checked colour row; because _tagColors holds 0..9, the position is also the
     * colour value.
     */
    private int _selected = 0;

    /**
     * Tag being edited; null means the dialog is in create mode.
     */
    private TdTagInfoBean _targetTagInfo;
    private ArrayList<Integer> _tagColors;
    /**
     * The caller's list, changed in place by onDone; getTagList returns this same reference.
     */
    private ArrayList<TdTagInfoBean> _parentTagList;
    /**
     * Name text kept from onDestroyView so a recreated dialog can show it again.
     */
    private String _tagNameString;
    /**
     * Null or empty selects the local document manager instead of a drive.
     */
    private String _driveID;
    ArrayAdapter<Integer> _adapter;

    /*
     * handle rotation without losing key views
     *   Android recreates a Fragment when user returns from a different orientation, and does not recover a reference to EditText
     *   Retain the EditView content here, and recover during onCreate()
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (_editText != null) {
            _tagNameString = _editText.getText().toString();
        }
    }

    /**
     * Every field keeps its default here; the colours, tag list and drive ID are only set by the
     * three-argument constructor.
     */
    public EntryTag() {
    }

    /**
     * Builds the colour list 0..9 and preselects the edited tag's colour. For example, a tag with
     * colour 3 gives _selected 3, so row 3 starts checked.
     */
    public EntryTag(final String driveID, final TdTagInfoBean info, final ArrayList<TdTagInfoBean> parentTagList) {
        _driveID = driveID;
        _targetTagInfo = info;

        if (_targetTagInfo != null) {
            _selected = (int) _targetTagInfo.color;
        }
        _tagColors = new ArrayList<Integer>();
        for (int i=0;i<10;i++) {
            _tagColors.add(i);
        }
        _parentTagList = parentTagList;
    }

    /**
     * Returns the live list that onDone changes, not a copy.
     */
    public ArrayList<TdTagInfoBean> getTagList() {
        return _parentTagList;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Layout and title are set before the base dialog is built; create mode and edit mode
        // differ only in the title.
        mViewId = R.layout.dialog_entry_tag;

        if (_targetTagInfo != null) {
            mTitleId = R.string.TagList_Title;
        } else {
            mTitleId = R.string.Cabinet_NewTag_Title;
        }

        Dialog dlg = super.onCreateDialog(savedInstanceState);

        // Views are looked up and the adapter is wired only when there is no saved state.
        if (savedInstanceState == null) {    // FIRST PASS
            Context context = getActivity();
            _editText = (EditText) dlg.findViewById(R.id.EntryTag_EditText);

            if (_targetTagInfo != null) {
                // Prefills the existing name and puts the cursor after its last character.
                _editText.setText(_targetTagInfo.tagId);
                _editText.setSelection(_targetTagInfo.tagId.length());
            }

            /*
            * this happens on rotation: restore the text retained in onDestroyView()
            */
            if (_tagNameString != null) {
                // Text kept from an earlier view replaces the prefilled tag name.
                _editText.setText(_tagNameString);
            }

            _tagListView = (ListView) dlg.findViewById(R.id.cabinet_entry_tag_view);
            _tagListView.setDividerHeight(0);

            /**
             * Custom adapter class to tuck away the individual list elements for efficiency sake
             */
            _adapter =
                    new ArrayAdapter<Integer>(getActivity(), 0, _tagColors) {
                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // Builds a row once (checkbox, colour label, top image) and caches its
                            // children in a ViewHolder set as the view's tag, so a recycled row
                            // skips the build.
                            ViewHolder holder;
                            if (convertView == null) {
                                LinearLayout linearLayout = new LinearLayout(context);
                                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                                linearLayout.setPadding(CabinetDef.TAG_LIST_PADDING_SIZE, CabinetDef.TAG_LIST_PADDING_SIZE, CabinetDef.TAG_LIST_PADDING_SIZE, 0);
                                CheckBox checkBox = new CheckBox(context);
                                checkBox.setMaxHeight(CabinetDef.TAG_LIST_ICON_SIZE);
                                checkBox.setButtonDrawable(R.drawable.cabinet_check_box);
                                checkBox.setGravity(Gravity.TOP);
                                // A non-clickable, non-focusable checkbox lets the tap reach the
                                // list's item click listener, which drives selectTag.
                                checkBox.setClickable(false);
                                checkBox.setFocusable(false);
                                linearLayout.addView(checkBox);

                                TextView tagImage = new TextView(context);
                                // Zero width with weight 1 makes the label fill the space left by
                                // the checkbox and the top image.
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, CabinetDef.TAG_LIST_ICON_SIZE, 1.0f);
                                tagImage.setLayoutParams(params);
                                tagImage.setGravity(Gravity.CENTER_VERTICAL);
                                tagImage.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0, 0);
                                tagImage.setEllipsize(TextUtils.TruncateAt.END);
                                tagImage.setLines(1);
                                linearLayout.addView(tagImage);

                                TextView tagTop = new TextView(context);
                                tagTop.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, CabinetDef.TAG_LIST_ICON_SIZE));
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
                                holder = (ViewHolder)convertView.getTag();
                            }

                            // A recycled row may still hold another row's checked state, so every
                            // bind resets it from _selected.
                            holder._checkBox.setChecked(_selected == position);

                            int tagColor= _tagColors.get(position);
                            holder._tagImage.setBackgroundResource(CabinetUtils.getTagButtonImageID(tagColor));
                            // Padding is set again because setting a background resource can
                            // replace the view's padding with the drawable's padding.
                            holder._tagImage.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0, 0);
                            holder._tagTop.setBackgroundResource(CabinetUtils.getTagTopImageID(tagColor));

                            return convertView;
                        }
                    };

            _tagListView.setAdapter(_adapter);
            _tagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectTag(parent, view, position);
                }
            });
            // An empty StateListDrawable turns off the default press highlight, so only the
            // checkbox shows the selection.
            _tagListView.setSelector(new StateListDrawable());
        }

        return dlg;
    }

    /**
     * Unchecks the previous row only if it is on screen; its child index is its position minus the
     * first visible position. For example, _selected 7 with first visible 4 gives child 3.
     * Off-screen rows pick up the right state in getView.
     */
    private void selectTag(AdapterView<?> parent, View view, int position) {
        int childIdx = _selected - parent.getFirstVisiblePosition();
        if (childIdx >= 0 && childIdx < parent.getChildCount()) {
            View preView = parent.getChildAt(childIdx);
            ViewHolder holder = (ViewHolder) preView.getTag();
            holder._checkBox.setChecked(false);
        }

        _selected = position;

        ViewHolder holder = (ViewHolder) view.getTag();
        holder._checkBox.setChecked(true);
    }

    /**
     * Invalid input returns without calling super.onDone, so the dialog stays open.
     */
    @Override
    public void onDone(View view) {

        if (isInputCheck()) {
            SdDriveDocumentManager sdDocMan = null;
            if (_driveID != null && !_driveID.isEmpty()) {
                sdDocMan = SdDriveManager.getInstance().getDocumentManagerByDriveId(_driveID);
            }
            // Failure blocks write the drive error here; it stays null when no failure was
            // reported, and each drive branch checks it straight after its call.
            final SdValue<SdError> sdError = new SdValue<SdError>(null);

            try {
                DmDocumentManager dm = DmDocumentManager.getInstance();
                String tagName = _editText.getText().toString();

                // Three cases: no target means create; a changed name means rename; the same name
                // means a colour-only update.
                if (_targetTagInfo == null || tagName.equals(_targetTagInfo.tagId) == false) {
                    final TdTagInfoBean tagInfo = TdTagInfoBean.beanWithTagNameAndColor(tagName, _selected);
                    if (_targetTagInfo == null) {
                        if (sdDocMan == null) {
                            // The created tag is read back by name, and the stored bean is what
                            // goes to the front of the caller's list.
                            dm.createTag(tagInfo, true);
                            TdTagInfoBean newTagInfo = dm.getTag(tagName);
                            _parentTagList.add(0, newTagInfo);
                        } else {
                            sdDocMan.createTag(SdTagBean.beanWithTagName(tagInfo.name, (int)tagInfo.color)
                                                    , null
                                                    , new SdFailureBlock() {
                                                        @Override
                                                        public Void call() throws Exception {
                                                            sdError.setValue(getArgument());
                                                            return null;
                                                        }
                                                    });
                            // The drive tag is fetched and added to the list only when the create
                            // reported no error.
                            if (sdError.getValue() == null) {
                                SdTagBean sdTagBean = sdDocMan.getTag(tagName);
                                TdTagInfoBean newTagInfo = TdTagInfoBean.beanWithTagNameAndColor(sdTagBean.getName(), sdTagBean.getColor().intValue());
                                _parentTagList.add(0, newTagInfo);
                            }
                        }
                    } else {
                        if (sdDocMan == null) {
                            // A local rename creates the new tag first, moves the folders from the
                            // old tag to it, and only then deletes the old tag.
                            dm.createTag(tagInfo, false);

                            // renameTagWithFolder fills this list, and the ordering is replayed
                            // once the old tag is gone.
                            ArrayList<ReOrderInfo> reOrderList = new ArrayList<ReOrderInfo>();

                            //Reorder
                            //－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
                            ArrayList<Object> tagList = TdUtils.getTagNameList(FolderTreeViewFragment.getCurrentFolder().getAbsPath());
                            // If the current folder's path contains the old tag, the current
                            // folder is cut back to the tags before it. For example, path tags [A,
                            // Old, C] become [A].
                            if (tagList != null && tagList.contains(_targetTagInfo.tagId)) {
                                ArrayList<Object> currentFolderTagList = new ArrayList<Object>();
                                int count = tagList.size();
                                for (int i = 0; i < count; i++) {
                                    String tag = (String) tagList.get(i);
                                    if (tag.equals(_targetTagInfo.tagId)) {
                                        break;
                                    }
                                    currentFolderTagList.add(tag);
                                }
                                FolderTreeViewFragment.setCurrentFolder(getActivity(), CabinetTreeItem.createFromAbsPath(TdUtils.createAbsPath(currentFolderTagList)));
                            }

                            try {
                                // Widget updates stay suppressed during the folder rename; the
                                // finally block turns them back on even after the early return.
                                ShortcutManager.supressUpdateWidget(true);
                                if (CabinetUtils.renameTagWithFolder(getActivity(), null, _targetTagInfo.tagId, tagName, reOrderList) == false) {
                                    // Returning here skips super.onDone, so the dialog stays open.
                                    return;
                                }
                            } finally {
                                ShortcutManager.supressUpdateWidget(false);
                            }

                            if (CabinetUtils.deleteTagWithFolder(getActivity(), _targetTagInfo.tagId, null, false) == false) {
                                return;
                            }

                            // The old tag's list position is taken before removal so the renamed
                            // tag can take its place.
                            dm.deleteTag(_targetTagInfo.tagId);
                            int insertIndex = _parentTagList.indexOf(_targetTagInfo);
                            _parentTagList.remove(_targetTagInfo);

                            // Restores the folder ordering recorded during the rename, now under
                            // the new tag.
                            for (ReOrderInfo info : reOrderList) {
                                dm.reOrderFolderIn(info.ParentTag, info.Childs);
                            }
                            TdTagInfoBean newTagInfo = dm.getTag(tagName);
                            _parentTagList.add(insertIndex, newTagInfo);
                        } else {
                            // The drive rename takes the old name, the new name and the chosen
                            // colour in one call.
                            sdDocMan.reNameTag(_targetTagInfo.tagId
                                            , tagName
                                            , _selected
                                            , null
                                            , new SdFailureBlock() {
                                                @Override
                                                public Void call() throws Exception {
                                                    sdError.setValue(getArgument());
                                                    return null;
                                                }
                                            });
                            if (sdError.getValue() == null) {
                                // ReNameTagがエラーの場合は何もしない

                                CabinetTreeItem currentFolder = FolderTreeViewFragment.getCurrentFolder();
                                // Only a current folder on the same drive is rewritten, with the
                                // old tag replaced in its path. For example, [A, Old] becomes [A,
                                // New].
                                if (currentFolder != null && _driveID.equals(currentFolder.getDriveId())) {
                                    List<String> tagList = SdUtils.tagsFromPath(currentFolder.getAbsPath());
                                    if (tagList.contains(_targetTagInfo.tagId)) {
                                        tagList = SdUtils.replaceTagFromTags(tagList, _targetTagInfo.tagId, tagName);
                                        FolderTreeViewFragment.setCurrentFolder(getActivity(), CabinetTreeItem.createFromAbsPath(SdUtils.pathFromTags(tagList), _driveID));
                                    }
                                }

                                // The renamed tag is read back from the drive and put at the old
                                // tag's index in the caller's list.
                                int insertIndex = _parentTagList.indexOf(_targetTagInfo);
                                _parentTagList.remove(_targetTagInfo);
                                SdTagBean sdTagBean = sdDocMan.getTag(tagName);
                                TdTagInfoBean newTagInfo = TdTagInfoBean.beanWithTagNameAndColor(sdTagBean.getName(), sdTagBean.getColor().intValue());
                                _parentTagList.add(insertIndex, newTagInfo);
                            }
                        }
                    }
                } else {
                    // The name is unchanged, so only the colour is written, onto the existing
                    // bean.
                    _targetTagInfo.color = _selected;
                    if (sdDocMan == null) {
                        dm.updateTag(_targetTagInfo);
                    } else {
                        sdDocMan.updateTag(SdTagBean.beanWithTagName(_targetTagInfo.name, (int)_targetTagInfo.color)
                                                , null
                                                , new SdFailureBlock() {
                                                    @Override
                                                    public Void call() throws Exception {
                                                        sdError.setValue(getArgument());
                                                        return null;
                                                    }
                                                });
                        if (sdError.getValue() != null) {
                            // 何もしない
                        }
                    }
                }

                // A drive error from any branch is reported here, once, after the operation.
                if( sdError.getValue() != null ){
                    CabinetUtils.sdErrorAnalize(getActivity(),sdError.getValue());
                }
            }catch(CmException ex){
                // A CmException from either manager is logged and shown, and super.onDone still
                // runs afterwards, closing the dialog.
                CmLog.error(ex,"[EntryTag] :: ERROR onDone:");
                CabinetUtils.dmErrorAnalise(getActivity(),ex);
            }

            super.onDone(view);
        }
    }

    /**
     * Casts each element to String; a null input gives an empty list.
     */
    private List<String> objectsToStrings(final List<Object> objects) {
        List<String> strings = new ArrayList<String>();

        if (objects != null) {
            for (Object obj : objects) {
                strings.add((String) obj);
            }
        }
        return strings;
    }

    /**
     * Rejects an empty name. Otherwise it walks the prohibited characters by index and lists each
     * one found in corner brackets, separated by commas. For example, "a/b*c" gives 「/」,「*」, in
     * the order of the prohibitions string.
     */
    private boolean isInputCheck() {
        boolean ret = true;

        String tagName = _editText.getText().toString();
        if (tagName == null || tagName.length() == 0) {
            CabinetUtils.showMsgDialog(getActivity(), getResources().getString(R.string.Cabinet_Msg_Error_Input_Tag_Name));
            ret = false;
        } else {
            String errorString = "";
            String prohibitions = "?\\/:*?\"<>|";
            for (int i=0;i<prohibitions.length()-1;i++) {
                String aChar = prohibitions.substring(i, i+1);
                if(tagName.contains(aChar)){
                    ret = false;
                    // A comma goes before every entry except the first.
                    if (errorString != "") {
                        errorString += ",";
                    }
                    errorString += "「";
                    errorString += aChar;
                    errorString += "」";
                }
            }
            if (ret == false) {
                CabinetUtils.showMsgDialog(getActivity(), getResources().getString(R.string.Cabinet_Tag_Msg_Check_Failed_Char) + "\n" + errorString);
            }
        }

        return ret;
    }

    /**
     * Holds one row's child views so getView and selectTag can reach them without searching the
     * row.
     */
    private static class ViewHolder {
        public CheckBox _checkBox;
        public TextView _tagImage;
        public TextView _tagTop;
    }

}
