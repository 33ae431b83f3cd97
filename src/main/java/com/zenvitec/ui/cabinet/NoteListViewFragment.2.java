package com.zenvitec.ui.cabinet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.beans.SdDocumentMetaDataBean;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiAlertDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NoteListViewFragment extends CabinetNodeViewFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener, MenuEventListener, ICommandProcessor {

    private View _rootView;
    private NoteListGridView _normalView;
    private DetailGridView _detailView;
    private SimpleGridView _simpleView;
    private ImageButton _normalModeBtn;
    private ImageButton _detailModeBtn;
    private ImageButton _simpleModeBtn;
    private Resources _res;
    private boolean _multiSelectMode = false;
    private boolean _isTrash = false;
    private UiButton _trashDeleteBtn;
    private UiButton _driveMemberBtn;
    private ArrayList<Item> _itemList;
    private FolderTreeChangeEventListener _folderChangeEventListener;
    private Activity _activity;
    private NoteListModeType _NoteListMode;

    enum NoteListModeType
    {
        NoteListModeType_Normal,
        NoteListModeType_Detail,
        NoteListModeType_Simple
    }
    boolean _squeezeShare = false;
    private boolean _syncUser = false;
    ImageButton _shareBtn;
    CabinetTreeItem _currentDisplayedFolder;

    private String _selectedDocId = null;


    private ArrayList<Item> getItemList(CabinetTreeItem folderInfo) {
        // All three grids lose their highlight before the rebuild, so a previously selected
        // document that is no longer listed ends up with no highlight at all.
        _normalView._selectedPosition = -1;
        _detailView._selectedPosition = -1;
        _simpleView._selectedPosition = -1;
        ArrayList<Item> result = null;
        try {
            refreshSyncStatus();

            result = new ArrayList<Item>();
            CabinetTreeItem.Type type = folderInfo.getType();

            // Builds the grid rows in a fixed order: the create-note or create-shared-drive entry
            // first, then the blank entry in simple mode, then folders, then documents. The item
            // type codes are 0 for create note, 4 for create shared drive, 3 for blank, 2 for
            // folder and 1 for document, and the other handlers in this class branch on them.
            if (!_isTrash && !_multiSelectMode && type != CabinetTreeItem.Type.TEMPLATE && type != CabinetTreeItem.Type.SHARED_DRIVE_PARENT) {
                result.add(new Item(0, _res.getString(R.string.Cabinet_CreateNote))); // new note entry
            }

            if (!_multiSelectMode && type == CabinetTreeItem.Type.SHARED_DRIVE_PARENT) {
                result.add(new Item(4, _res.getString(R.string.Cabinet_CreateSharedDrive_BtnCaption))); // create shared drive entry
            }

            // The blank entry is added only in simple mode. It shifts every later position by one,
            // so the selected position must be taken from the finished list, never worked out
            // ahead of time.
            if (_NoteListMode == NoteListModeType.NoteListModeType_Simple) {
                result.add(new Item(3, null)); // blank entry
            }

            // Multi-select mode lists no folders and no create entries, so only documents can be
            // selected.
            if (!_multiSelectMode) {
                // List folders.
                for (CabinetTreeItem item : folderInfo.getChildren()) {
                    int noteNum = item.getDescendantNoteCount();
                    result.add(new Item(2, item, null, null, noteNum, false));
                }
            }

            // List document.
            switch (type)
            {
                case TEMPLATE:
                case ALL_NOTE:
                case RECYCLE_BIN:
                case LOCAL_ROOT:
                case LOCAL_FOLDER:
                {
                    List<String> docIds = CabinetUtils.getDocumentIDs(folderInfo, (_squeezeShare) ? "application/vnd.zenvitec.model.atshare" : null);
                    DmDocumentManager mgr = DmDocumentManager.getInstance();
                    HashMap<String, DmDocumentMetaData> metaMap = new HashMap<String, DmDocumentMetaData>();
                    // Metadata is fetched in one batch and keyed by entity id, so each document
                    // needs a map lookup instead of its own query. A document whose id gets no
                    // metadata back is still listed, with null metadata.
                    for (DmDocumentMetaData metadt : mgr.getDocumentsInfo((ArrayList<String>)docIds)) {
                        metaMap.put(metadt.getEntityId(), metadt);
                    }
                    for (String docId:docIds) {
                        final DmDocumentMetaData metadata = metaMap.get(docId);
                        String thumbnailPath = mgr.getDocumentIconImagePath(docId);
                        boolean isWaitingSync = false;

                        if (_syncUser) {
                            String syncStatus = mgr.GetDocumentSyncStatus(docId);
                            // Only the exact status "target" counts as waiting for sync; any other
                            // value, including null, leaves the flag false.
                            if ("target".equals(syncStatus)) { isWaitingSync = true; }
                        }

                        // set data
                        result.add(new Item(1, new Pair<String,String>(docId, null), metadata, thumbnailPath, isWaitingSync));

                        // The position is the index of the entry just added. For example, with one
                        // create-note entry and two folders ahead of it, the first document sits
                        // at position 3, and the same index is pushed into all three grids so
                        // switching view mode keeps the highlight.
                        if (docId.equals(_selectedDocId)) {
                            int position = result.size() - 1;

                            _normalView._selectedPosition = position;
                            _detailView._selectedPosition = position;
                            _simpleView._selectedPosition = position;
                        }
                    }
                    break;
                }
                case SHARED_DRIVE:
                case SHARED_DRIVE_OWN:
                case SHARED_DRIVE_FOLDER:
                {
                    List<String> docIds = CabinetUtils.getDocumentIDs(folderInfo, (_squeezeShare) ? "application/vnd.zenvitec.model.atshare" : null);
                    // Shared-drive documents keep their drive id in the second slot of the pair,
                    // while local documents leave it null. This pair is what tells the two kinds
                    // of document apart later.
                    String driveId = folderInfo.getDriveId();
                    SdDriveDocumentManager sdDocMng = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
                    HashMap<String, SdDocumentMetaDataBean> metaMap = new HashMap<String, SdDocumentMetaDataBean>();
                    for (SdDocumentMetaDataBean bean : sdDocMng.getDocumentsInfo(docIds)) {
                        metaMap.put(bean.getDocId(), bean);
                    }

                    for (String docId:docIds) {
                        SdDocumentMetaDataBean metadata = metaMap.get(docId);
                        String thumbnailPath = sdDocMng.getDocumentIconImagePath(metadata);
                        // Unlike the local branch, this one dereferences the metadata, so every
                        // listed id needs a bean from getDocumentsInfo.
                        result.add(new Item(1, new Pair<String,String>(docId, driveId), metadata, thumbnailPath, metadata.isWaitingSync()));

                        if (docId.equals(_selectedDocId)) {
                            int position = result.size()-1;

                            _normalView._selectedPosition = position;
                            _detailView._selectedPosition = position;
                            _simpleView._selectedPosition = position;
                        }
                    }

                    break;
                }
                case SHARED_DRIVE_PARENT:
                default:
                    // nothing to do.
                    break;
            }
        } catch (CmException ex) {
            CmLog.error(ex, "[NoteListViewFragment] :: ERROR getItemList:");
            CabinetUtils.dmErrorAnalise(_activity, ex);
            result = new ArrayList<Item>();
        }
        return result;
    }

    /**
     * 表示モード選択ボタンの準備を行います。<br>
     */
    private void prepareModeChangeButton() {
        // Exactly one mode button starts selected, chosen from the current mode. Any mode other
        // than normal or detail falls through to simple.
        _normalModeBtn = (ImageButton) _rootView.findViewById(R.id.cabinet_normal_mode_button);
        _detailModeBtn = (ImageButton) _rootView.findViewById(R.id.cabinet_detail_mode_button);
        _simpleModeBtn = (ImageButton) _rootView.findViewById(R.id.cabinet_simple_mode_button);

        if (_NoteListMode == NoteListModeType.NoteListModeType_Normal) {
            _normalModeBtn.setSelected(true);
        } else if (_NoteListMode == NoteListModeType.NoteListModeType_Detail) {
            _detailModeBtn.setSelected(true);
        } else {
            _simpleModeBtn.setSelected(true);
        }

        _normalModeBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On touch down the other two buttons are deselected, and on touch up this mode is
                // applied. The list is rebuilt before its grid is shown, so the blank entry in
                // simple mode is present or absent to match. Returning true only on up leaves the
                // other events to the button.
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    _NoteListMode = NoteListModeType.NoteListModeType_Normal;
                    updateNoteListView(_currentDisplayedFolder);

                    _normalModeBtn.setSelected(true);
                    _normalView.setVisibility(View.VISIBLE);
                    _detailView.setVisibility(View.INVISIBLE);
                    _simpleView.setVisibility(View.INVISIBLE);

                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _detailModeBtn.setSelected(false);
                    _simpleModeBtn.setSelected(false);
                }
                return false;
            }
        });

        _detailModeBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    _NoteListMode = NoteListModeType.NoteListModeType_Detail;
                    updateNoteListView(_currentDisplayedFolder);

                    _detailModeBtn.setSelected(true);
                    _detailView.setVisibility(View.VISIBLE);
                    _normalView.setVisibility(View.INVISIBLE);
                    _simpleView.setVisibility(View.INVISIBLE);

                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _normalModeBtn.setSelected(false);
                    _simpleModeBtn.setSelected(false);
                }
                return false;
            }
        });

        _simpleModeBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    _NoteListMode = NoteListModeType.NoteListModeType_Simple;
                    updateNoteListView(_currentDisplayedFolder);


                    _simpleModeBtn.setSelected(true);
                    _simpleView.setVisibility(View.VISIBLE);
                    _detailView.setVisibility(View.INVISIBLE);
                    _normalView.setVisibility(View.INVISIBLE);

                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _normalModeBtn.setSelected(false);
                    _detailModeBtn.setSelected(false);
                }
                return false;
            }
        });
    }

    /**
     * ごみ箱一括削除ボタンの準備を行います。<br>
     */
    private void prepareTrashAllDeleteButton() {
        _trashDeleteBtn = (UiButton) _rootView.findViewById(R.id.cabinet_trash_all_delete_button);
        _trashDeleteBtn.setVisibility(View.INVISIBLE);
        _trashDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog cannot be cancelled, so the user must answer yes or no. Only yes
                // deletes anything.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_activity, R.style.UiAlertDialogTheme);
                alertDialogBuilder.setTitle(_res.getString(R.string.Cabinet_Msg_Note_Delete_Title));
                alertDialogBuilder.setMessage(_res.getString(R.string.Cabinet_Msg_All_Trash_Data_Delete));
                alertDialogBuilder.setPositiveButton(_res.getString(R.string.Msg_YES), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            DmDocumentManager dm = DmDocumentManager.getInstance();
                            // Walks the entries currently shown and deletes only type 1 (note)
                            // entries, leaving create, blank and folder entries alone. If one
                            // deletion fails, the rest of the loop is skipped, but the refresh
                            // below still runs.
                            int count = _itemList.size();
                            for (int i = 0; i < count; i++) {
                                Item item = getItem(i);
                                // only note entries are deleted
                                if ((null != item) && (1 == item._type)) {
                                    dm.deleteDocument(item.getDocId());
                                }
                            }
                        } catch (CmException ex) {
                            CmLog.error(ex,"[NoteListViewFragment] :: ERROR prepareTrashAllDeleteButton.onClick:");
                            CabinetUtils.dmErrorAnalise(_activity, ex);
                        }
                        // The list and the folder tree are refreshed whether or not the deletion
                        // succeeded, so partly deleted contents show up correctly.
                        update(_currentDisplayedFolder, true);
                        _folderChangeEventListener.onFolderChanged();
                        _folderChangeEventListener.onFolderOpened(_currentDisplayedFolder);
                    }
                });
                alertDialogBuilder.setNegativeButton(_res.getString(R.string.Msg_NO), null);
                alertDialogBuilder.setCancelable(false);
                UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
                alertDialog.show(getFragmentManager(), "NoteList_prepareTrashAllDelete");
            }
        });
    }

    // ドライブメンバー管理ボタンの準備
    private void prepareDriveMemberButton()
    {
        _driveMemberBtn = (UiButton)_rootView.findViewById(R.id.cabinet_drive_member_button);
        // The button starts out GONE; code elsewhere makes it visible for shared drives.
        _driveMemberBtn.setVisibility(View.GONE);

        _driveMemberBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drive id comes from the folder selected in the tree, not from
                // _currentDisplayedFolder. A null or empty id does nothing.
                String driveId = FolderTreeViewFragment.getCurrentFolder().getDriveId();
                if (driveId != null && ! driveId.isEmpty() ) {
                    MainActivity.showDriveMember(getActivity(), driveId);
                }
            }
        } );
    }

    /**
     * 並べ替えボタンの準備を行います。<br>
     */
    private void prepareSortButton() {
        // The sort and search buttons are wired only when hosted by MainActivity and the layout
        // contains them; otherwise they have no handler.
        if (_activity instanceof MainActivity) {
            final MainActivity mainActivity = (MainActivity) _activity;
            View imgBtn = (View) _rootView.findViewById(R.id.cabinet_sort_button);
            if (imgBtn != null) {
                imgBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity.showSortListDialog(getFragmentManager(), mainActivity, mainActivity);
                    }
                });
            }
        }
    }

    /**
     * 共有ボタンの準備を行います。<br>
     */
    private void prepareShareButton() {
        _shareBtn = (ImageButton) _rootView.findViewById(R.id.cabinet_share_button);
        if (_shareBtn != null) {
            // The share button is found but kept hidden here, and its image is set through
            // changeShareBtnImage.
            _shareBtn.setVisibility(View.GONE);
        }
    }

    /**
     * 検索ボタンの準備を行います。<br>
     */
    private void prepareSearchButton() {
        if (_activity instanceof MainActivity) {
            final MainActivity mainActivity = (MainActivity) _activity;
            View imgBtn = (View) _rootView.findViewById(R.id.cabinet_search_button);
            if (imgBtn != null) {
                imgBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mainActivity.openSearchMenu(view);
                    }
                });
            }

        }
    }

    public void changeShareBtnImage(Activity activity, ImageButton shareBtn, boolean bON) {

        LinearLayout.LayoutParams lp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

        Resources res = activity.getResources();
        // On tablets the width is 37dp with no margin. On phones it is 40dp with a 10dp left
        // margin, and the phone versions of the on and off images are used.
        lp.width = (int)CmUtils.dipToPx(37);
        if(CmUtils.isTabletSize() == false)
        {
            lp.width = (int)CmUtils.dipToPx(40);
            lp.leftMargin = (int)CmUtils.dipToPx(10);
        }

        shareBtn.setLayoutParams(lp);

        if(CmUtils.isTabletSize())
        {
            if(bON == true)
            {
                shareBtn.setImageDrawable(res.getDrawable(R.drawable.cabinet_btn_share_on));
            }
            else {
                shareBtn.setImageDrawable(res.getDrawable(R.drawable.cabinet_btn_share_off));
            }

        }
        else
        {
            if(bON == true)
            {
                shareBtn.setImageDrawable(res.getDrawable(R.drawable.cabinet_btn_share_phone_on));
            }
            else {
                shareBtn.setImageDrawable(res.getDrawable(R.drawable.cabinet_btn_share_phone_off));
            }
        }

    }

}
