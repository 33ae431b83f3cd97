package com.zenvitec.ui.cabinet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.mutable.MutableBoolean;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiAlertDialog;
import java.util.ArrayList;

/**
 * Fragment listing the notes of a cabinet folder, with a multi-select
 * toolbar and a search label.
 */
public class NoteListViewFragment extends CabinetNodeViewFragment implements  OnItemClickListener, OnItemLongClickListener, OnTouchListener, MenuEventListener, ICommandProcessor {
    private Activity _activity;
    CabinetTreeItem _currentDisplayedFolder;
    private FolderTreeChangeEventListener _folderChangeEventListener;
    private Resources _res;
    private View _rootView;
    private NtUserDefaults _userDefaults;
    private boolean _multiSelectMode=false;
    private boolean _isTrash=false;

    private UiButton _multiSelectBtn;
    private UiButton _multiSelectCancelBtn;
    private Button _multiSelectDeleteBtn;
    private UiButton _multiSelectSelectBtn;
    private UiButton _multiSelectStarBtn;
    private UiButton _multiSelectEtcBtn;
    private UiButton _multiSelectRevertBtn;
    private FrameLayout _normalLayout;
    private FrameLayout _multiselectLayout;
    private TextView _searchLabel;
    private View _searchLabelLeft;
    private View _searchLabelRight;
    private ArrayList<Item> _multiSelectItems;

    /**
     * Finds the toolbar views and wires their click handlers. The action buttons are optional in
     * the layout and start disabled until a selection enables them; the mode toggle, cancel button
     * and both layouts must exist or this throws.
     */
    private void prepareMultiSelectButton(){
        _multiSelectBtn = (UiButton) _rootView.findViewById(R.id.cabinet_multiselect_button);
        _multiSelectCancelBtn = (UiButton) _rootView.findViewById(R.id.cabinet_multiselect_cancel_button);
        _multiSelectDeleteBtn = (Button) _rootView.findViewById(R.id.cabinet_multiselect_delete_button);
        _multiSelectSelectBtn = (UiButton) _rootView.findViewById(R.id.cabinet_multiselect_select_button);
        _multiSelectStarBtn = (UiButton) _rootView.findViewById(R.id.cabinet_multiselect_star_button);
        _multiSelectEtcBtn = (UiButton) _rootView.findViewById(R.id.cabinet_multiselect_etc_button);
        _multiSelectRevertBtn = (UiButton) _rootView.findViewById(R.id.cabinet_multiselect_revert_button);
        _normalLayout = (FrameLayout)_rootView.findViewById(R.id.cabinet_normal_layout);
        _multiselectLayout = (FrameLayout)_rootView.findViewById(R.id.cabinet_multiselect_layout);

        // Entering or leaving multi-select mode always rebuilds the list so the rows match the new
        // mode.
        _multiSelectBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMultiSelectMode(true);
                update(_currentDisplayedFolder, true);
            }
        });
        _multiSelectCancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMultiSelectMode(false);
                update(_currentDisplayedFolder, true);
            }
        });
        if(_multiSelectDeleteBtn != null){
            _multiSelectDeleteBtn.setEnabled(false);
            _multiSelectDeleteBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleMultiDeleteButtonTap();
                }
            });
        }
        if(_multiSelectSelectBtn != null){
            _multiSelectSelectBtn.setEnabled(false);
            _multiSelectSelectBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
                    menus.add(new UiMenuItem(PopupCommand.CABINET_MULTISELECT_SELECT_ALL,
                                             null, R.string.Cabinet_Multiselect_Select_All, R.drawable.mnu_icon_select_note, R.drawable.mnu_icon_select_note));
                    menus.add(new UiMenuItem(PopupCommand.CABINET_MULTISELECT_SELECT_NONE,
                                             null, R.string.Cabinet_Multiselect_Select_None, R.drawable.mnu_icon_unselect, R.drawable.mnu_icon_unselect));
                    MainActivity.showActionMenu(_activity, menus, NoteListViewFragment.this, v);
                }
            });
        }
        if(_multiSelectStarBtn != null){
            _multiSelectStarBtn.setEnabled(false);
            _multiSelectStarBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
                    menus.add(new UiMenuItem(PopupCommand.CABINET_MULTISELECT_STAR_ADD,
                                             null, R.string.Cabinet_Multiselect_Star_Add, R.drawable.mnu_icon_add_star, R.drawable.mnu_icon_add_star));
                    menus.add(new UiMenuItem(PopupCommand.CABINET_MULTISELECT_STAR_REMOVE,
                                             null, R.string.Cabinet_Multiselect_Star_Remove, R.drawable.mnu_icon_remove_star, R.drawable.mnu_icon_remove_star));
                    MainActivity.showActionMenu(_activity, menus, NoteListViewFragment.this, v);
                }
            });
        }
        if(_multiSelectEtcBtn != null){
            _multiSelectEtcBtn.setEnabled(false);
            _multiSelectEtcBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
                    boolean includeSharenote = false;
                    boolean includeTemplate = false;
                    // Scans the selection once for shared notes and templates; the loop stops
                    // early as soon as both kinds are found, since neither flag can change after
                    // that. Null entries are skipped.
                    for(Item item : _multiSelectItems){
                        if(item == null) {
                            continue;
                        }
                        if(!includeSharenote && isShareNote(item._metadata)){
                            includeSharenote = true;
                            if(includeTemplate){
                                break;
                            }
                        }
                        if(!includeTemplate && isTemplate(item._metadata)) {
                            includeTemplate = true;
                            if(includeSharenote){
                                break;
                            }
                        }
                    }

                    // The multi-select history-bar setting defaults to true when unset, so Edit is
                    // offered for any selection size unless the user turned the bar off; with it
                    // off, Edit appears only for one or zero selected items.
                    boolean isVisibleHistoryBar = _userDefaults.getBoolValue("MMJNtHistoryBarShow", true);
                    // Edit is offered only when the selection holds no template and no shared
                    // note.
                    if(!includeTemplate && (!includeSharenote && (isVisibleHistoryBar || _multiSelectItems.size() <= 1))){
                        menus.add(new UiMenuItem(PopupCommand.CABINET_EDIT_NOTE,
                                                 null, R.string.Cabinet_ContextMenu_Edit, R.drawable.mnu_icon_open_note, R.drawable.mnu_icon_open_note));
                    }
                    if(NtFeatureManager.getInstance().isAvailable(NtFeature.CabinetExport)) {
                        // Shared notes are never offered for export, even when the export feature
                        // is available.
                        if(!includeSharenote) {
                            menus.add(new UiMenuItem(PopupCommand.CABINET_EXPORT_NOTES,
                                                     null, R.string.Cabinet_Multiselect_Export_Button_Label, R.drawable.mnu_icon_send_anytime, R.drawable.mnu_icon_send_anytime));
                        }
                    }
                    // copyNote on folder should not be displayed, that is in Template NoteList.
                    if( FolderTreeViewFragment.getCurrentFolder().getType() != CabinetTreeItem.Type.TEMPLATE ){
                        menus.add(new UiMenuItem(PopupCommand.CABINET_COPY_NOTE,
                                                 null, R.string.Cabinet_Folder_Copy, R.drawable.mnu_icon_copy_note, R.drawable.mnu_icon_copy_note));
                        // Move is hidden for the all-notes view and offered only when the drive of
                        // the displayed folder has a folder to move into.
                        if (FolderTreeViewFragment.getCurrentFolder().getType() != CabinetTreeItem.Type.ALL_NOTE) {
                            if (CabinetUtils.hasFolder(_currentDisplayedFolder.getDriveId())) {
                                menus.add(new UiMenuItem(PopupCommand.CABINET_MOVE_NOTE, null, R.string.Cabinet_Folder_Move, R.drawable.mnu_icon_move_note, R.drawable.mnu_icon_move_note));
                            }
                        }
                    }
                    // The menu can end up empty, for example with a shared note selected in the
                    // all-notes view while export is unavailable; no popup is shown then.
                    if (menus.size()>0)
                        MainActivity.showActionMenu(_activity, menus, NoteListViewFragment.this, v);
                }
            });
        }
        if(_multiSelectRevertBtn != null){
            _multiSelectRevertBtn.setEnabled(false);
            _multiSelectRevertBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DmDocumentManager mgr = DmDocumentManager.getInstance();
                    try {
                        // Reverts item by item; a CmException stops the loop, so items before the
                        // failing one stay restored and the list is not refreshed.
                        int count = _multiSelectItems.size();
                        for(int i=0; i<count; i++) {
                            Item item = _multiSelectItems.get(i);
                            mgr.revertFromTrash(item.getDocId());
                        }
                        update(_currentDisplayedFolder, true);
                    } catch (CmException ex) {
                        CmLog.error(ex, "[NoteListViewFragment] :: ERROR restoreNote:");
                        CabinetUtils.dmErrorAnalise(_activity, ex);
                    }
                }
            });
        }
    }
    /**
     * Asks for confirmation, then deletes, trashes or removes the current selection depending on
     * the drive and trash state.
     */
    private void handleMultiDeleteButtonTap(){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_activity, R.style.UiAlertDialogTheme);
        alertDialogBuilder.setTitle( _res.getString(R.string.Cabinet_Msg_Note_Delete_Title) );
        // Captured before the dialog opens so the confirm handler uses the folder shown when
        // delete was tapped.
        final String driveId = _currentDisplayedFolder.getDriveId();
        // In the trash, a fixed message is shown; outside it, the message is built from the ids of
        // the selected documents and the displayed drive.
        if( _isTrash ) {
            alertDialogBuilder.setMessage( _res.getString(R.string.Cabinet_Msg_All_Trash_Data_Delete) );
        }else {
            ArrayList<String> docIds = new ArrayList<String>();
            for(Item item : _multiSelectItems) {
                docIds.add( item.getDocId() );
            }
            alertDialogBuilder.setMessage(CabinetUtils.prepareDeleteNoteMessage(true, driveId, docIds, null));
        }
        alertDialogBuilder.setPositiveButton(_res.getString(R.string.Msg_YES), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final MutableBoolean needUpdate = new MutableBoolean(false);
                // A non-empty drive id routes deletion through the drive document manager;
                // otherwise the local document manager is used.
                if( driveId != null && !driveId.isEmpty() ) {
                    SdDriveDocumentManager sdDocMan = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
                    final MutableBoolean failure = new MutableBoolean(false);
                    // Each deletion reports through callbacks; the failure flag is checked after
                    // each call, so the loop stops at the first failure only if the failure block
                    // has already run by the time deleteDocument returns.
                    for(Item item : _multiSelectItems) {
                        sdDocMan.deleteDocument(item.getDocId(), new SdSuccessBlock() {
                            @Override
                            public Void call() {
                                // Any single success is enough to trigger a refresh after the
                                // loop.
                                needUpdate.setValue( true );
                                return null;
                            }
                        }, new SdFailureBlock() {
                            @Override
                            public Void call() {
                                CabinetUtils.sdErrorAnalize(_activity, getArgument());
                                failure.setValue( true );
                                return null;
                            }
                        });
                        if(failure.getValue()){
                            break;
                        }
                    }
                } else {
                    // A CmException aborts the rest of the selection; items handled before it keep
                    // their new state, and needUpdate still refreshes the list if any succeeded.
                    try {
                        DmDocumentManager dm = DmDocumentManager.getInstance();
                        for(Item item : _multiSelectItems) {
                            if(item == null) {
                                continue;
                            }
                            // only document items (type 1) are deleted
                            if (item._type == 1) {
                                // In the trash, items are deleted outright; elsewhere they are
                                // only moved to the trash.
                                if( _isTrash ) {
                                    dm.deleteDocument( item.getDocId() );
                                } else {
                                    dm.moveToTrash( item.getDocId() );
                                }
                                needUpdate.setValue( true );
                            }
                        }
                    } catch (CmException ex) {
                        CmLog.error(ex, "[NoteListViewFragment] :: ERROR prepareTrashAllDeleteButton.onClick:");
                        CabinetUtils.dmErrorAnalise(_activity, ex);
                    }
                }
                // Refresh the list and notify folder listeners only when something actually
                // changed, so a fully failed deletion leaves the view as it was.
                if( needUpdate.getValue() ) {
                    NoteListViewFragment.this.update(_currentDisplayedFolder, true);
                    NoteListViewFragment.this._folderChangeEventListener.onFolderChanged();
                    NoteListViewFragment.this._folderChangeEventListener.onFolderOpened(NoteListViewFragment.this._currentDisplayedFolder);
                }
            }
        });
        alertDialogBuilder.setNegativeButton( _res.getString(R.string.Msg_NO), null );
        // The dialog cannot be dismissed by back or outside touch; the user must pick Yes or No.
        alertDialogBuilder.setCancelable(false);
        UiAlertDialog alertDialog = new UiAlertDialog( alertDialogBuilder );

        alertDialog.show(getFragmentManager(), "NoteList_prepareTrashAllDelete");
    }

    /**
     * Switches between the normal and multi-select toolbars; the selection is cleared on both
     * entry and exit so no stale items carry over.
     */
    private void changeMultiSelectMode(boolean modeOn) {
        if( modeOn ){
            this._multiSelectMode = true;
            this._normalLayout.setVisibility(View.GONE);
            this._multiselectLayout.setVisibility(View.VISIBLE);
            this._multiSelectItems.clear();
            // The trash view shows select and revert; other folders show select and the
            // extra-actions button, the latter hidden for template folders.
            if( _isTrash ) {
                this._multiSelectSelectBtn.setVisibility(View.VISIBLE);
                this._multiSelectStarBtn.setVisibility(View.GONE);
                this._multiSelectEtcBtn.setVisibility(View.GONE);
                this._multiSelectRevertBtn.setVisibility(View.VISIBLE);
            }else{
                boolean tplMode = FolderTreeViewFragment.getCurrentFolder().getType()==CabinetTreeItem.Type.TEMPLATE;
                this._multiSelectSelectBtn.setVisibility(View.VISIBLE);
                // The star button stays hidden in every mode, even though it is wired in
                // prepareMultiSelectButton.
                this._multiSelectStarBtn.setVisibility(View.GONE);
                this._multiSelectEtcBtn.setVisibility(tplMode?View.GONE:View.VISIBLE);
                this._multiSelectRevertBtn.setVisibility(View.GONE);
            }
            // Sets button enablement for the freshly emptied selection.
            changeMultiselectButtonEnabled();
        }else{
            this._multiSelectMode = false;
            this._multiselectLayout.setVisibility(View.GONE);
            this._normalLayout.setVisibility(View.VISIBLE);
            this._multiSelectItems.clear();
        }
    }
    /**
     * Each part of the search label is optional in the layout, so missing views are skipped.
     */
    private void setSearchLabelVisibility(int visibility) {
        if(_searchLabelLeft != null){
            _searchLabelLeft.setVisibility(visibility);
        };
        if(_searchLabelRight != null){
            _searchLabelRight.setVisibility(visibility);
        };
        if(_searchLabel != null){
            _searchLabel.setVisibility(visibility);
        };
    }
    private void prepareSearchLabel() {
        _searchLabelLeft = _rootView.findViewById(R.id.cabinet_search_label_left);
        _searchLabelRight = _rootView.findViewById(R.id.cabinet_search_label_right);
        _searchLabel = (TextView)_rootView.findViewById(R.id.cabinet_search_label_center);
        // The search label starts hidden.
        setSearchLabelVisibility(View.GONE);
    }
}
