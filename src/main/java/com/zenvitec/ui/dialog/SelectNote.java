/*
 * Implements a dialog for browsing the local store, the template area and shared drives, and then
 * either picking a note or confirming a destination folder or drive, as selectMode decides.
 * Navigation state lives in three fields: _nowDriveId, which is null for the local store,
 * _nowTags, which holds the folder path as names, and _cabinetFolderMode. Each navigation step
 * changes those fields, then getItemList rebuilds _itemList and prepareNormalView binds a new
 * ArrayAdapter to the grid and refreshes the path bar. Thumbnail touches go through a Timer whose
 * UI-thread runnable cancels it and then descends, goes back, switches root or calls onDone.
 * onDone copies the chosen document, drive and tags into public fields before delegating to
 * UiDialog.
 */
package com.zenvitec.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.beans.SdDocumentMetaDataBean;
import com.zenvitec.sd.beans.SdDriveBean;
import com.zenvitec.sd.beans.SdFolderBean;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetDef;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.CabinetTreeItem.Type;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.FolderPathManager;
import com.zenvitec.ui.cabinet.FolderTreeChangeEventListener;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.cabinet.NormalGridView;
import com.zenvitec.ui.cabinet.NoteListGridView;
import com.zenvitec.ui.common.UiButtonHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

/**
 * The non-default constructor below is what this lint suppression covers; onSaveInstanceState here
 * writes only the title id to the bundle, so the mode, exclusions and navigation fields start at
 * their defaults when the framework recreates the dialog.
 */
@SuppressLint("ValidFragment")
public class SelectNote extends UiDialog implements FolderTreeChangeEventListener, FolderTreeViewFragment.OnFolderClickListener{
    
    /**
     * Serves as the Bundle key under which onSaveInstanceState stores mTitleId and onCreateDialog
     * reads it back.
     */
    public static String TAG = "SelectNoteTitleID";
    public final static String KEY_DOCUMENT_ID = "docid";
    /**
     * Decides which root entries appear, whether notes are listed, whether a done button is looked
     * up, and what onDone records. It must be set before onCreateDialog runs, because that method
     * reads it to choose the starting location.
     */
    public Mode selectMode = Mode.SelectNote ;
    
    /**
     * SelectNote finishes when a note is tapped. The other three confirm the current location with
     * the header's right button: CopyNote and MoveNote accept local or drive roots and folders,
     * and SelectSharedDrive accepts any place inside a drive.
     */
    public enum Mode{
         SelectNote                 // Note select mode
        ,SelectSharedDrive          // Shareg drive select mode
        ,CopyNote                   // Copy note
        ,MoveNote                   // Move note
    }
    
    /**
     * Tags each grid cell; getView picks the layout and holder by it, getTitleString picks the
     * label, and the touch handler picks the navigation step. Back goes one level up, LocalDrive,
     * Template and Share are root menu entries, and SharedDrive is one concrete drive.
     */
    public enum NoteListItemType {
        NoteListItemType_Note, NoteListItemType_Folder, NoteListItemType_Back, NoteListItemType_LocalDrive,NoteListItemType_SharedDrive,NoteListItemType_Template,NoteListItemType_Share
    }
    
    /**
     * Used when the framework recreates the fragment; the title id then comes only from the saved
     * Bundle, and the exclusion list stays null.
     */
    public SelectNote() {
        // dummy
    }
    
    /**
     * Constructor
     * 
     * @param titleId title string resource id 
     * @param excludeDocIDs NULLABLE
     */
    public SelectNote(int titleId, ArrayList<String> excludeDocIDs) {
        super();

        mTitleId = titleId;
        // Kept by reference; getItemList drops any note whose id equals an entry, and null
        // disables that filter.
        this._excludeDocIDs = excludeDocIDs;
        this.selectMode = Mode.SelectNote;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        // On recreation the title saved by onSaveInstanceState replaces the value set through the
        // constructor.
        if (savedInstanceState != null) {
            mTitleId = savedInstanceState.getInt(TAG);
        }
        
        // Both are assigned before super.onCreateDialog so the base call sees them; mDone is false
        // only in SelectNote mode, where tapping a note ends the dialog through the touch handler
        // instead of a done button.
        mViewId = R.layout.dialog_select_note;
        mDone = (selectMode != Mode.SelectNote);
        
        // call UiDialog onCreateDialog
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        
        // Only confirming modes look up the right header button; in SelectNote _doneBtn stays
        // null, and every later use checks for that.
        if(selectMode != Mode.SelectNote){
            _doneBtn = (UiButtonHeader) dlg.findViewById(R.id.dlg_right_button);
        }
        
        this._btnDriveList = dlg.findViewById(R.id.select_note_drive_list);
        
        Context context = this.getActivity();
        
        //create FolderPathText
        HorizontalScrollView folderPathView = (HorizontalScrollView) dlg.findViewById(R.id.cabinet_folder_path_view);
        // The path bar reports back to this dialog through both listener interfaces; only
        // onFolderItemClick acts, turning the tapped node's path into tags.
        _folderPathMgr = new FolderPathManager(folderPathView,context,this,this);
        
        //normal View
        _normalView = (NormalGridView) dlg.findViewById(R.id.cabinet_normal_view);
        ViewTreeObserver normalViewObserver = _normalView.getViewTreeObserver();
        _normalViewOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                SelectNote.this.setNormalViewNumColumns();
            }
        };
        // The listener fires after every layout pass of the grid, not once, and stays registered
        // on the tree observer.
        normalViewObserver.addOnGlobalLayoutListener(_normalViewOnGlobalLayoutListener);

        // With no preset drive, the mode picks the start: SelectSharedDrive opens the drive list,
        // and SelectNote takes the app's current drive. CopyNote and MoveNote keep whatever folder
        // mode setInitDriveId already stored.
        if(this._nowDriveId == null){
            // Non-drive means local drive.
            
            // _nowTags = 0-size ArrayList means the root level.
            if (this.selectMode == Mode.SelectSharedDrive) {
                // Shard drive select mode
                this._cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE_PARENT;
            } else if (this.selectMode == Mode.SelectNote) {
                // Note select mode
                this._nowDriveId = SdDriveManager.getInstance().getCurrentDrive();
                // When the app has no current shared drive, SelectNote starts at the local root;
                // with a drive, _cabinetFolderMode keeps its earlier value.
                if (this._nowDriveId == null) {
                    // under local_root
                    this._cabinetFolderMode = CabinetTreeItem.Type.LOCAL_ROOT;
                }
            }
        }

        // Only SelectNote falls back to the app's current folder when no tags were preset. Other
        // modes need setInitDriveId to have created _nowTags, since btnDriveList_Click and the
        // touch handler call methods on it.
        if (this._nowTags == null && this.selectMode == Mode.SelectNote) {
            // getCurrentFolder reads _nowDriveId and _cabinetFolderMode, so the drive choice above
            // has to come first.
            this._nowTags = getCurrentFolder();
        }

        // getItemList also enables or disables _btnDriveList, which is why that button is looked
        // up before this call.
        this._itemList = this.getItemList();

        // In the drive select mode, the folder path view is change visible in the root level.
        if (this._cabinetFolderMode == CabinetTreeItem.Type.SHARED_DRIVE_PARENT) {
            this._folderPathMgr.setVisibilty(View.VISIBLE);
            if (this._doneBtn != null)
                this._doneBtn.setVisibility(View.INVISIBLE);
        }

        this._btnDriveList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnDriveList_Click();
            }
        });
        
        // Needs _normalView, _itemList and _folderPathMgr, all of which are set above.
        prepareNormalView();
        return dlg;
    }
    
    View _btnDriveList; 
    UiButtonHeader _doneBtn;
    
    /**
     * Returns to the top of the hierarchy. MoveNote stays in its current store at the local root
     * or drive root. Other modes drop the drive and show either the drive list (SelectSharedDrive)
     * or the mixed root of local, template and share entries (UNKNOWN), hiding the path bar for
     * the mixed root.
     */
    void btnDriveList_Click() {
        
        // Clearing in place also empties any list that was handed in through updateList, because
        // _nowTags holds that list itself.
        this._nowTags.clear();
        
        if (this.selectMode == Mode.MoveNote) {
            if (this._nowDriveId == null) {
                this._cabinetFolderMode = CabinetTreeItem.Type.LOCAL_ROOT;
            } else {
                this._cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE;
            }
            // Tags are now empty, so for MoveNote getItemList adds no Back item and disables the
            // drive list button.
            this._itemList = this.getItemList();
        } else {
            // In the other mode, the folder path view is change visibility in the root level.
            
            if (this.selectMode == Mode.SelectSharedDrive) {
                this._cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE_PARENT;
            } else {
                this._folderPathMgr.setVisibilty(View.INVISIBLE);
                this._cabinetFolderMode = CabinetTreeItem.Type.UNKNOWN;
            }
            
            // getRootItemList is used directly, so unlike getItemList no Back item is added and
            // the drive list button's enabled state is left as it was.
            this._itemList = this.getRootItemList();
            // Cleared after the root list is built; getRootItemList does not read it.
            this._nowDriveId = null;
        }

        // MoveNote keeps the button's visibility because it stays at LOCAL_ROOT or SHARED_DRIVE,
        // which the touch handler counts as valid targets; CopyNote and SelectSharedDrive have
        // left any valid target.
        if(_doneBtn != null && (selectMode == Mode.CopyNote ||selectMode == Mode.SelectSharedDrive)){
          _doneBtn.setVisibility(View.INVISIBLE);
        }
        
        prepareNormalView();
    }
    
    /**
     * For SelectSharedDrive the root is the drive list itself. Otherwise it is a fixed menu: Local
     * Drive always, Template unless copying, and one Share entry only when at least one drive
     * exists. For example, CopyNote with two drives gives [LocalDrive, Share].
     */
    ArrayList<SelectNoteItem> getRootItemList() {
        
        ArrayList<SelectNoteItem> list; // List Data
        
        // Create Root List 
        if (selectMode != Mode.SelectSharedDrive) {
            // LocalDrive、Template、SharedDrive view
            
            list = new ArrayList<SelectNoteItem>();
            
            SdDriveManager drvMgr = SdDriveManager.getInstance();
            // The drive list is fetched here only to test whether it is non-empty.
            List<SdDriveBean> drives = drvMgr.getDriveAll();
            
            // Local Drive
            list.add(new SelectNoteItem(NoteListItemType.NoteListItemType_LocalDrive, null));
    
            // Copy note can't copy to the template
            if (selectMode != Mode.CopyNote)
                list.add(new SelectNoteItem(NoteListItemType.NoteListItemType_Template, null));
    
            // Shared Drive
            if (drives != null && drives.size() > 0) {
                list.add(new SelectNoteItem(NoteListItemType.NoteListItemType_Share, null));
            }
        } else {
            list = getShareRootItemList();
        }

        return list;
    }
    
    /**
     * Creates one SharedDrive item per SdDriveBean, in the order getDriveAll returns them; a null
     * result gives an empty list. The bean is kept as content so getView can read its admin flag
     * and the touch handler its drive id.
     */
    ArrayList<SelectNoteItem> getShareRootItemList() {
        // Shared Drive
        ArrayList<SelectNoteItem> root = new ArrayList<SelectNoteItem>();

        SdDriveManager drvMgr = SdDriveManager.getInstance();
        List<SdDriveBean> drives = drvMgr.getDriveAll();
        if (drives != null) {
            for (SdDriveBean driveBean : drives) {
                SelectNoteItem driveItem = new SelectNoteItem(NoteListItemType.NoteListItemType_SharedDrive, driveBean);
                root.add(driveItem);
            }
        }

        return root;
    }
    
    /**
     * Id of a note that is hidden from the list; while it is null, nothing is hidden, because
     * docId.equals(null) is false.
     */
    private String _edittingDocId;
    public void setEdittingDocId(String docId) {
        this._edittingDocId = docId;
    }
    
    // selected drive id (includ n-drive)
    private String _nowDriveId;

    // selected tag list (in drive)
    private ArrayList<Object> _nowTags;
    
    // excluded document id
    private ArrayList<String> _excludeDocIDs;

    /**
     * Initialize drive id and slected tag name list.
     * This function is used before showing.
     * 
     * @param driveId 
     *          Focus drive id(ation:include null.)
     * @param tags
     *          Inclused selected tag list。
     */
    public void setInitDriveId(String driveId, List<String> tags) {
        // Call this before the dialog is shown; onCreateDialog only falls back to the current
        // drive and folder while these fields are still null.
        this._nowDriveId = driveId;

        // A fresh list is always created and filled element by element, so later navigation never
        // changes the caller's tags.
        this._nowTags = new ArrayList<Object>();
        // In SelectSharedDrive mode the tags are ignored unless a non-empty drive id is given. For
        // example, driveId null with tags [a, b] leaves _nowTags empty and the mode at
        // SHARED_DRIVE_PARENT.
        if (tags != null && (this.selectMode != Mode.SelectSharedDrive || this._nowDriveId != null && !this._nowDriveId.isEmpty())) {
            for (String tag : tags) {
                this._nowTags.add(tag);
            }
        }
        
        // A null or empty id maps to SHARED_DRIVE_PARENT in SelectSharedDrive mode, and otherwise
        // to LOCAL_ROOT without tags or LOCAL_FOLDER with them. A real id maps to SHARED_DRIVE or
        // SHARED_DRIVE_FOLDER depending on the tags. _nowDriveId itself keeps the empty string
        // rather than null.
        if(driveId == null || driveId.isEmpty()) {
            if (this.selectMode == Mode.SelectSharedDrive) {
                // shared drive root
                this._cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE_PARENT;
            } else if(tags == null || tags.isEmpty()) {
                // local drive root
                this._cabinetFolderMode = CabinetTreeItem.Type.LOCAL_ROOT;
            } else {
                this._cabinetFolderMode = CabinetTreeItem.Type.LOCAL_FOLDER;
            }
        } else {
            if(tags == null || tags.isEmpty()) {
                // drive root
                this._cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE;
            } else {
                this._cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE_FOLDER;
            }
        }
    }
    
    /**
     * Only the title id is added here; mode, exclusions and navigation state are not written to
     * the bundle by this class.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // save states
        outState.putInt(TAG,mTitleId);
    }
    
    // View Item List （Normal）
    private ArrayList<SelectNoteItem> _itemList;
    
    private FolderPathManager _folderPathMgr;
    
    /*
     *  Item list acquisition 
     *  Returns an empty list if it fails
     */
    private ArrayList<SelectNoteItem> getItemList() {
        
        // Builds the grid content in three parts. First comes an optional Back item, which also
        // sets whether the drive list button is enabled. Next come the folders or root entries for
        // _cabinetFolderMode, and in SelectNote mode the notes of the current folder follow. A
        // CmException throws away any partial result and returns an empty list.
        ArrayList<SelectNoteItem> result;
        
        try {
            result = new ArrayList<SelectNoteItem>();
            
            // Back and the drive list button go together. MoveNote shows them only below a drive's
            // top level (non-empty tags), SelectSharedDrive everywhere except the drive list, and
            // the other modes everywhere except the mixed root.
            if (this.selectMode == Mode.MoveNote){
                if (this._nowTags == null || this._nowTags.size() == 0) {
                    this._btnDriveList.setEnabled(false);
                } else {
                    result.add(new SelectNoteItem(NoteListItemType.NoteListItemType_Back, null));
                    this._btnDriveList.setEnabled(true);
                }
            }else if(this.selectMode == Mode.SelectSharedDrive) {
                if (this._cabinetFolderMode == Type.SHARED_DRIVE_PARENT) {
                    this._btnDriveList.setEnabled(false);
                } else {
                    result.add(new SelectNoteItem(NoteListItemType.NoteListItemType_Back, null));
                    this._btnDriveList.setEnabled(true);
                }
            } else {
                if (this._cabinetFolderMode == Type.UNKNOWN) {
                    this._btnDriveList.setEnabled(false);
                } else {
                    result.add(new SelectNoteItem(NoteListItemType.NoteListItemType_Back, null));
                    this._btnDriveList.setEnabled(true);
                }
            }
    
            // Gets a document management
            DmDocumentManager mgr = null;
            SdDriveDocumentManager sdDocMgr = null;
            // Exactly one manager is fetched: mgr for the local store, or sdDocMgr for a drive.
            // sdDocMgr may be null, which yields no folders and a null id list, so the note loop
            // never reaches it in that case.
            if(this._nowDriveId == null){
                // Get local drive's document manager
                mgr = DmDocumentManager.getInstance();
            }else {
                // Get share drive's document manager
                sdDocMgr = SdDriveManager.getInstance().getDocumentManagerByDriveId(this._nowDriveId);
            }
            
            // The folder mode picks the middle section: the mixed root menu, the drive list,
            // nothing for templates, or the sub folders at the current path.
            if(this._cabinetFolderMode == Type.UNKNOWN) {
                result.addAll(getRootItemList());
            } else if (this._cabinetFolderMode == Type.SHARED_DRIVE_PARENT) {
                result.addAll(getShareRootItemList());
            } else if (this._cabinetFolderMode == Type.TEMPLATE) {
                // The template folder has no sub folders.
            }else{
                // Gets the absolute path
                String absPath = "";
                // With no tags the path stays as the initial empty string, which is what gets
                // passed for a store's top level; otherwise TdUtils.createAbsPath builds it from
                // the tag list.
                if (this._nowTags.size() > 0)
                    absPath = TdUtils.createAbsPath(this._nowTags);
                
                // Folder acquisition
                if (this._nowDriveId == null){
                    // Folder list acquisition 
                    List<TdFolderInfoBean> subFolders = mgr.getSubFolderList(absPath);
                    
                    // Add folder list
                    int folderCount = subFolders.size();
                    for (int i = 0; i < folderCount; ++i) {
                        // Add folder list
                        TdFolderInfoBean subFolder = subFolders.get(i);
                        result.add(new SelectNoteItem(NoteListItemType.NoteListItemType_Folder, subFolder));
                    }
                } else {
                    if (sdDocMgr != null) {
                        List<SdFolderBean> subFolders = sdDocMgr.getSubFolderList(absPath);
                        
                        // Add folder list
                        int folderCount = subFolders.size();
                        for (int i = 0; i < folderCount; ++i) {
                            // Add folder list
                            SdFolderBean subFolder = subFolders.get(i);
                            result.add(new SelectNoteItem(NoteListItemType.NoteListItemType_Folder, subFolder));
                        }
                    }
                }
            }
            
            // Document acquisition
            if(this.selectMode== Mode.SelectNote){
                List<String> docIds;
                
                // get document ID list(In the folder、Local document list)
                if (this._nowDriveId == null){
                    // getCurrentNode maps the template mode to the template folder node and
                    // otherwise builds a node from the tags, so template notes and folder notes
                    // come from the same lookup.
                    CabinetTreeItem treeItem = this.getCurrentNode();
                    
                    // Gets the node document ID list(In the folder、Local document list)
                    docIds = CabinetUtils.getDocumentIDs(treeItem,"application/vnd.zenvitec.model.atdoc");
                } else {
                    // Creates a tag list
                    List<String> tags = new ArrayList<String>(this._nowTags.size());
                    for (Object v : this._nowTags) {
                        tags.add(v.toString());
                    }
                    
                    // Get document id
                    docIds = (sdDocMgr != null) ? sdDocMgr.getDocumentIds(tags, null, 0, 1000) : null;
                }
                
                if (docIds != null) {
                    // Add document
                    int docCount = docIds.size();
                    for (int i = 0; i < docCount; ++i) {
                        String docId = docIds.get(i);
                        // Skips the note held in _edittingDocId.
                        if (docId.equals(this._edittingDocId)) {
                            // This document doesn't show. Because this document is open for editing.
                            continue;
                        }
                        // The exclusion list is scanned once per note, so the work grows with
                        // notes times exclusions; for example, 200 notes and 3 exclusions need at
                        // most 600 comparisons.
                        boolean bAdd = true;
                        if (this._excludeDocIDs!= null) {
                            for (String checkID : this._excludeDocIDs) {
                                if (docId.equals(checkID)) {
                                    bAdd = false;
                                    break;
                                }
                            }
                        }
                        if (bAdd) {
                            // Adds documents
                            Object documentInfo = null;
                            String thumbnailPath = null;
                            
                            // Info and icon path come from the same manager that produced the id,
                            // so the metadata is a local or a drive type to match.
                            if (this._nowDriveId == null){
                                // Get local document info
                                documentInfo = mgr.getDocumentInfo(docId);
                                // Image of document thumnail
                                thumbnailPath = mgr.getDocumentIconImagePath(docId);
                            } else {
                                // Get document info
                                documentInfo = sdDocMgr.getDocumentInfo(docId);
                                // Image of document thumnail
                                thumbnailPath = sdDocMgr.getDocumentIconImagePath(docId);
                            }
                            
                            // The document id becomes the content, which getDocumentId returns.
                            // The metadata feeds the title and the template badge, and the path is
                            // the first thumbnail source tried.
                            result.add(new SelectNoteItem(NoteListItemType.NoteListItemType_Note, docId, documentInfo, thumbnailPath));
                        }
                    }
                }
            }
        } catch (CmException ex) {
            // Default return value
            CmLog.error(ex, "[SelectNote] :: ERROR getItemList:");
            // Besides logging, the error is passed to CabinetUtils with the activity; the
            // reassignment below then drops any items collected before the failure.
            CabinetUtils.dmErrorAnalise(this.getActivity(), ex);
            
            result = new ArrayList<SelectNoteItem>();
        }
        
        return result;
    }

    /**
     * Set as the tag of each inflated cell; getView compares getType with the item's type to
     * decide whether a recycled cell can be reused, since notes and folders use different layouts.
     */
    abstract static class ViewHolder {
        abstract NoteListItemType getType();
    }
    
    /**
     * Fields that getView fills for every cell type, whatever the layout.
     */
    abstract static class NormalViewHolder extends ViewHolder {
        public ImageView _thumbnail;
        public TextView _mainText;
    }
    
    /**
     * Holder for folder cells; the same folder layout also backs the Back, LocalDrive, Template,
     * SharedDrive and Share holders, which differ only in type and thumbnail image.
     */
    private static class NormalFolderViewHolder extends NormalViewHolder {
        public TextView _subText;
        
        @Override
        public NoteListItemType getType() {
            return NoteListItemType.NoteListItemType_Folder;
        }
    }
    
    /**
     * Holder for note cells inflated from the document layout; getView fills the thumbnail, main
     * text, sub text and template icon.
     */
    private static class NormalDocumentViewHolder extends NormalViewHolder {
        public ImageView _tagOverflow;
        public TextView _subText;
        public ImageView[] _tagViews;
        public ImageView _templateIcon;
        
        @Override
        public NoteListItemType getType() {
            return NoteListItemType.NoteListItemType_Note;
        }
    }
    
    private static class NormalFolderBackViewHolder extends NormalViewHolder {
        public TextView _subText;

        @Override
        public NoteListItemType getType() {
            return NoteListItemType.NoteListItemType_Back;
        }
    }

    private static class NormalLocalRootViewHolder extends NormalViewHolder {
        public TextView _subText;

        @Override
        public NoteListItemType getType() {
            return NoteListItemType.NoteListItemType_LocalDrive;
        }
    }
    
    private static class NormalTemplateViewHolder extends NormalViewHolder {
        public TextView _subText;
    
        @Override
        public NoteListItemType getType() {
            return NoteListItemType.NoteListItemType_Template;
        }
    }
    
    private static class NormalSharedDriveViewHolder extends NormalViewHolder {
        public TextView _subText;
    
        @Override
        public NoteListItemType getType() {
            return NoteListItemType.NoteListItemType_SharedDrive;
        }
    }
    
    private static class NormalShareViewHolder extends NormalViewHolder {
        public TextView _subText;
    
        @Override
        public NoteListItemType getType() {
            return NoteListItemType.NoteListItemType_Share;
        }
    }
    
    // Normal View Grid View
    private NoteListGridView _normalView;
    // Show Adapter(Normal)
    private ArrayAdapter<SelectNoteItem> _normalViewAdapter;
    // Global Layou tListener（Normal）
    private ViewTreeObserver.OnGlobalLayoutListener _normalViewOnGlobalLayoutListener;
    
    // View ( for GridView . )
    private int[] _forLocOnSc = new int[2];
    
    // Image cache
    WeakHashMap<String, Bitmap> _imageCache = new WeakHashMap<String, Bitmap>();
    
    
    private void setNormalViewNumColumns() {
    }

    /**
     * The current place in the hierarchy. Together with _nowDriveId and _nowTags it decides the
     * item list, the path bar node and the done button's visibility. It stays null until
     * onCreateDialog or setInitDriveId assigns it.
     */
    private CabinetTreeItem.Type _cabinetFolderMode;
    
    /* (non-Javadoc)
     * @see com.zenvitec.ui . dialog . UiDialog # onDone
     */
    @Override
    public void onDone(View view) {
        // In SelectSharedDrive mode a confirm is ignored until a drive is entered. Otherwise the
        // result fields are filled first and the base onDone is called last. In SelectNote the
        // document comes from _currentItem, which the touch handler sets just before calling
        // onDone(null).
        if (this.selectMode != Mode.SelectSharedDrive || this._nowDriveId != null){
            if(this.selectMode== Mode.SelectNote)
                this.DocumentID = this._currentItem.getDocumentId();
            this.DriveID = this._nowDriveId;
            this.Tags = new ArrayList<String>();
            // Copied into a new String list, each element cast, so later navigation in this dialog
            // leaves Tags unchanged.
            for (Object o : this._nowTags) {
                this.Tags.add((String)o);
            }
            super.onDone(view);
        }
    }
    
    /**
     * Results read by the caller after confirmation; DocumentID is only assigned in SelectNote
     * mode, and DriveID is null for the local store.
     */
    public String DocumentID;
    public String DriveID;
    public List<String> Tags;
    
    /**
     * Starting path for SelectNote: empty for the template area, the local manager's current
     * folder when no drive is active, and otherwise the drive manager's current folder copied into
     * an Object list.
     */
    private ArrayList<Object> getCurrentFolder() {
        ArrayList<Object> currentFolder;
        if (this._cabinetFolderMode == Type.TEMPLATE) {
            currentFolder = new ArrayList<Object>();
        } else {
            if (_nowDriveId == null) {
                DmDocumentManager mgr = DmDocumentManager.getInstance();
                currentFolder = mgr.getCurrentFolder();
            } else {
                SdDriveManager sdMgr = SdDriveManager.getInstance();
                List<String> tags = sdMgr.getCurrentFolder();
                currentFolder = new ArrayList<Object>(tags.size());
                for (String tag : tags) {
                    currentFolder.add((Object)tag);
                }
            }
        }
        return currentFolder;
    }
    
    /**
     * Creates a new adapter over _itemList on every call instead of updating the old one, so each
     * change to _itemList has to be followed by this method. The path bar is then refreshed from
     * getCurrentNode.
     */
    private void prepareNormalView() {
        
        // Show Adapter（Normal）
        _normalViewAdapter = new ArrayAdapter<SelectNoteItem>(getActivity(), 0, _itemList) {
    
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
    
                // Positions outside _itemList, the list the adapter wraps, get an empty
                // placeholder view.
                if (position < 0 || _itemList.size() <= position) {
                    // Default return value
                    return new View(SelectNote.this.getActivity());
                }
    
                View view = convertView;
                SelectNoteItem currentItem = getItem(position);
    
                NormalViewHolder viewHolderBase = null;
     
                // A recycled cell is reused only when its holder has the same type; otherwise a
                // new cell is inflated. Folder, note and Back cells use the current-activity
                // manager's inflater, the rest use getActivity's.
                if( view == null  || ((NormalViewHolder)view.getTag()).getType() != currentItem._type ){   
                    if (NoteListItemType.NoteListItemType_Folder == currentItem._type) {
                    
                        Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
    
                        view = activity.getLayoutInflater().inflate(R.layout.item_cabinet_normal_folder, parent, false);
                        NormalFolderViewHolder viewHolder = new NormalFolderViewHolder();
                        viewHolder._thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                        viewHolder._mainText = (TextView) view.findViewById(R.id.mainText);
                        viewHolder._subText = (TextView) view.findViewById(R.id.subText);
                        viewHolder._thumbnail.setImageResource(R.drawable.cabinet_thumb_folder);
                        viewHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
                        
                        viewHolderBase = viewHolder;
                    } else if (NoteListItemType.NoteListItemType_Note == currentItem._type) {
                        Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
    
                        view = activity.getLayoutInflater().inflate(R.layout.item_cabinet_normal_doc, parent, false);
                        NormalDocumentViewHolder viewHolder = new NormalDocumentViewHolder();
                        viewHolder._thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                        viewHolder._mainText = (TextView) view.findViewById(R.id.mainText);
                        viewHolder._subText = (TextView) view.findViewById(R.id.subText);
                        viewHolder._templateIcon = (ImageView) view.findViewById(R.id.cabinetnotetemplateicon);
                        viewHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
                        
                        viewHolderBase = viewHolder;
                    } else if (NoteListItemType.NoteListItemType_Back == currentItem._type) {
                        
                        Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
    
                        view = activity.getLayoutInflater().inflate(R.layout.item_cabinet_normal_folder, parent, false);
                        NormalFolderBackViewHolder viewHolder = new NormalFolderBackViewHolder();
                        viewHolder._thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                        viewHolder._mainText = (TextView) view.findViewById(R.id.mainText);
                        viewHolder._subText = (TextView) view.findViewById(R.id.subText);
                        viewHolder._thumbnail.setImageResource(R.drawable.cabinet_thumb_folderback);
                        viewHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
                        
                        viewHolderBase = viewHolder;
                    } else if (NoteListItemType.NoteListItemType_LocalDrive == currentItem._type) {
                        view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_folder, parent, false);
                        NormalLocalRootViewHolder viewHolder = new NormalLocalRootViewHolder();
                        viewHolder._thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                        viewHolder._mainText = (TextView) view.findViewById(R.id.mainText);
                        viewHolder._subText = (TextView) view.findViewById(R.id.subText);
                        viewHolder._thumbnail.setImageResource(R.drawable.cabinet_thumb_root);
                        viewHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
                        
                        viewHolderBase = viewHolder;
                    } else if (NoteListItemType.NoteListItemType_Template == currentItem._type){
                        view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_folder, parent, false);
                        NormalTemplateViewHolder viewHolder = new NormalTemplateViewHolder();
                        viewHolder._thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                        viewHolder._mainText = (TextView) view.findViewById(R.id.mainText);
                        viewHolder._subText = (TextView) view.findViewById(R.id.subText);
                        viewHolder._thumbnail.setImageResource(R.drawable.cabinet_thumb_templatenote);
                        viewHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
                        
                        viewHolderBase = viewHolder;

                    } else if (NoteListItemType.NoteListItemType_SharedDrive == currentItem._type){
                        view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_folder, parent, false);
                        NormalSharedDriveViewHolder viewHolder = new NormalSharedDriveViewHolder();
                        viewHolder._thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                        viewHolder._mainText = (TextView) view.findViewById(R.id.mainText);
                        viewHolder._subText = (TextView) view.findViewById(R.id.subText);
                        // Determine whether the acquired instance is a personal drive or drive.
                        SdDriveBean driveBean = (SdDriveBean)currentItem._content;
                        if(driveBean.isAdmin()){
                            viewHolder._thumbnail.setImageResource(R.drawable.design1_thumb_mydrive);
                        } else {
                            viewHolder._thumbnail.setImageResource(R.drawable.design1_thumb_drive);
                        }
                        viewHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
                        
                        viewHolderBase = viewHolder;

                    } else if (NoteListItemType.NoteListItemType_Share == currentItem._type) {
                        view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_folder, parent, false);
                        NormalShareViewHolder viewHolder = new NormalShareViewHolder();
                        viewHolder._thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                        viewHolder._mainText = (TextView) view.findViewById(R.id.mainText);
                        viewHolder._subText = (TextView) view.findViewById(R.id.subText);
                        viewHolder._thumbnail.setImageResource(R.drawable.design1_thumb_drive);
                        viewHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
                        
                        viewHolderBase = viewHolder;
                    }
                    
                    if(view != null){
                        view.setTag(viewHolderBase);
                    }
                } else {
                    // convertView is the same object as view here, so this reads the holder
                    // attached when that cell was inflated.
                    viewHolderBase = (NormalViewHolder) convertView.getTag();
                }
    
                // The touch handler only receives the touched thumbnail, so the item is stored on
                // it to identify what was tapped.
                viewHolderBase._thumbnail.setTag(currentItem);
                String title = getTitleString(currentItem);
                viewHolderBase._mainText.setText(title);
                
                //set thumbnail 
                if (NoteListItemType.NoteListItemType_Note == currentItem._type) {
                    setThumbnailImage(currentItem, viewHolderBase._thumbnail);
                    setTemplateIconVisibility(((NormalDocumentViewHolder)viewHolderBase)._templateIcon, isTemplate(currentItem._metadata));
                }
    
                return view;
            }
        };
        
        // The grid gets the new adapter, then a change notice so it redraws from the rebuilt list.
        _normalView.setAdapter(_normalViewAdapter);
        _normalViewAdapter.notifyDataSetChanged();
        
        // Update Folder path view.
        this._folderPathMgr.updateView(this.getCurrentNode());
    }
    
    /**
     * Get the current node information.
     * 
     * @return The CabinetTreeItem.
     */
    private CabinetTreeItem getCurrentNode() {
        // Maps navigation state to a tree node for the path bar and for local note lookup. In the
        // local store, the template and drive-list modes get fixed nodes and everything else is
        // built from the tags. Inside a drive, tags give a folder node and no tags give the
        // drive's own node.
        CabinetTreeItem treeItem;
        if(this._nowDriveId == null) {
            if (this._cabinetFolderMode == Type.TEMPLATE) {
                treeItem = CabinetTreeItem.createAsTemplateFolder();
            } else if (this._cabinetFolderMode == Type.SHARED_DRIVE_PARENT) {
                treeItem = CabinetTreeItem.createAsSharedDriveRoot();
            } else {
                // Map tagnamelist
                treeItem = CabinetTreeItem.createFromTags(this._nowTags, this._nowDriveId);
            }
        } else if (this._nowTags.size() > 0) {
            // Map tagnamelist
            treeItem = CabinetTreeItem.createFromTags(this._nowTags, this._nowDriveId);
        } else {
            treeItem = CabinetTreeItem.createAsSharedDrive(this._nowDriveId);
        }
        
        return treeItem;
    }
    
    /**
     * Update the list.
     * 
     * @param tags
     *          Selected tag list of new.
     */
    public void updateList(ArrayList<Object> tags) {
        // Takes the caller's list itself, so later taps append to and remove from that list.
        this._nowTags = tags;
        // Reloads the items and rebinds the grid for the new tags.
        updateList();
    }
    
    /**
     * Update the list.
     */
    public void updateList(){
        // Item list reacquisition 
        this._itemList = getItemList();
        
        prepareNormalView();
    }
    
    /**
     * Folders are labelled with the bean's name and notes with the metadata title, which is null
     * for unknown metadata. Fixed entries use string resources and drives use the bean's name.
     */
    private String getTitleString(SelectNoteItem item) {

        String s;
        if ( NoteListItemType.NoteListItemType_Folder == item._type ) {
            s = item.getFolderName();
        } else if ( NoteListItemType.NoteListItemType_Note == item._type ) {
             s = item.getTitle();
        } else if ( NoteListItemType.NoteListItemType_Back == item._type) {
                s = getActivity().getResources().getString(R.string.Cabinet_User_Main_BackButton);
        } else if ( NoteListItemType.NoteListItemType_LocalDrive == item._type) {
            s = getActivity().getResources().getString(R.string.Cabinet_Root);
        } else if ( NoteListItemType.NoteListItemType_Template == item._type) {
            s = getActivity().getResources().getString(R.string.Cabinet_NoteTemplate_Title);
        } else if ( NoteListItemType.NoteListItemType_SharedDrive == item._type) {
            SdDriveBean driveBean = (SdDriveBean)item._content;
            s = driveBean.getName();
        } else if ( NoteListItemType.NoteListItemType_Share == item._type) {
            s = getActivity().getResources().getString(R.string.CabinetSdRootLabel_Text);
        }else {
            s = (String)item._content;
        }

        return s;
    }
    
    /**
     * Tries three sources in order: the item's icon path, then for drive notes the drive thumbnail
     * cache or a lock image when protected, and finally the placeholder. The drop-shadow
     * background is set in every case.
     */
    private void setThumbnailImage(SelectNoteItem currentItem, ImageView thumbnail) {
        Size thumbnailSize = new Size(
                CabinetDef.NORMAL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW,
                CabinetDef.NORMAL_THUMBNAIL_HIGHT_EXCLUDE_SHADOW);
         
        // getItemList asks both managers for an icon path, so the metadata branch below runs only
        // when that path came back null.
        if ( currentItem._thumbnailPath != null ) {
            // Icon replacement setting
            
            // Check the cache and draw
            Bitmap bmp;
            String docid = currentItem.getDocumentId();
            if ( docid != null ) {
                bmp = _imageCache.get(currentItem);
            } else {
                bmp = null;
            }
            // When nothing was found, the file is decoded at the thumbnail size without shadow; a
            // null result falls through to the placeholder below.
            if ( bmp == null ) {
                //Create icon substitution
                bmp = ImageUtils.createBitmapFromFile2(
                        currentItem._thumbnailPath,
                        CabinetDef.NORMAL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW,
                        CabinetDef.NORMAL_THUMBNAIL_HIGHT_EXCLUDE_SHADOW);
            }
            if ( bmp != null ) {
                // Image replacement
                Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
                Drawable d = new BitmapDrawable(activity.getResources(), bmp);
                thumbnail.setImageDrawable(d);
                d.setCallback(null);
            }
            else{
                // Default icon
                thumbnail.setImageResource(R.drawable.cabinet_thumbnail_hatena);
            }
            
        } else if (currentItem._metadata instanceof SdDocumentMetaDataBean) {
            // This branch is reached only for drive metadata, so _nowDriveId names the drive the
            // note was listed from.
            String driveId = this._nowDriveId;
            String docId = currentItem.getDocumentId();
            SdDriveManager driveMan = SdDriveManager.getInstance();
            SdDriveDocumentManager docMan = driveMan.getDocumentManagerByDriveId(driveId);
            
            SdDocumentMetaDataBean metadata = (SdDocumentMetaDataBean)currentItem._metadata;
            // Protected notes show the lock image and never read the thumbnail cache.
            if (metadata.isProtected()) {
                thumbnail.setImageResource(R.drawable.design1_lock_note);
            } else {
                String thumbnailPath = docMan.getDocumentThumbnailCachePathWithDocId(docId);
                // A null or empty cache path leaves the placeholder.
                if (thumbnailPath != null && !thumbnailPath.isEmpty()) {
                    Drawable drawable = getThumbnailDrawable(thumbnailPath, thumbnailSize);
                    thumbnail.setImageDrawable(drawable);
                } else {
                    thumbnail.setImageResource(R.drawable.cabinet_thumbnail_hatena);
                }
            }
            
        } else {
             //Default icon
             thumbnail.setImageResource(R.drawable.cabinet_thumbnail_hatena);
        }
        thumbnail.setBackgroundResource(R.drawable.cabinet_thumbnail_dropshadow);
    }
    
    /**
     * GONE rather than INVISIBLE, so a hidden badge takes no layout space.
     */
    private void setTemplateIconVisibility(ImageView templateIcon, boolean templateFlg){
        if(templateFlg){
            templateIcon.setVisibility(View.VISIBLE);
        } else {
            templateIcon.setVisibility(View.GONE);
        }
    }
    
    /**
     * Only local metadata is checked for a template flag; drive metadata and null both give false,
     * so drive notes never show the badge.
     */
    private boolean isTemplate(Object metaData){
        if(metaData instanceof DmDocumentMetaData){
            DmDocumentMetaData metaBean = (DmDocumentMetaData) metaData;
            return metaBean.getTemplateFlg();
        }
        else {
            return false;
        }
    }
    
    /**
     * The note tapped last; onDone reads its document id in SelectNote mode.
     */
    private SelectNoteItem _currentItem;
    /**
     * Attached to every cell's thumbnail. On ACTION_DOWN it moves the highlight from the stored
     * _selectedPosition to the cell under the finger and schedules handling of the tapped item. It
     * returns true for every event, so the thumbnail takes the whole gesture.
     */
    private View.OnTouchListener _normalThumbOnTouchListner = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                _normalView.getLocationOnScreen(_forLocOnSc);
                // The grid's screen origin is subtracted from the raw coordinates to get
                // grid-local ones; for example, a touch at raw (300, 500) on a grid at (40, 200)
                // tests point (260, 300). pointToPosition gives INVALID_POSITION (-1) when no cell
                // is there.
                int pos = _normalView.pointToPosition(
                    (int)(event.getRawX() - _forLocOnSc[0]), (int)(event.getRawY() - _forLocOnSc[1]));
                
                // Update the previous selected location
                _normalView.setItemViewActivated( _normalView._selectedPosition, false );
                // Updates the current selected position
                _normalView.setItemViewActivated( pos, true );
                // Storing current selected position
                _normalView._selectedPosition = pos;
                
                // Handle the touched item on the UI thread shortly after the touch
                if ( m_Timer == null ) {
                    // While m_Timer is non-null a tap is still pending, so further touches only
                    // move the highlight. The task is scheduled with a 10 ms delay and a 1000 ms
                    // period and posts to the UI thread, where the timer is cancelled and cleared
                    // first.
                    m_Timer = new Timer();
                    m_Timer.schedule(new TimerTask () {
                        @Override
                        public void run() {
                            CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                                @Override
                                public void run() {
                                    if (m_Timer != null) {
                                        m_Timer.cancel();
                                        m_Timer = null;
                                    }
                                    
                                    // The item was stored on the thumbnail by getView when the
                                    // cell was bound.
                                    SelectNoteItem item = (SelectNoteItem)v.getTag();

                                    
                                    // Note items exist only in SelectNote mode; choosing one
                                    // finishes the dialog at once.
                                    if ( item != null && item._type == NoteListItemType.NoteListItemType_Note ) {
                                        _currentItem = item;
                                        onDone(null);
                                    }
                                    else if ( item != null && item._type == NoteListItemType.NoteListItemType_Folder ) {
                                        // Descends by appending the folder's name to the path,
                                        // then reloads.
                                        _nowTags.add(item.getFolderName());
                                        updateList();
                                    }
                                    else if ( item != null && item._type == NoteListItemType.NoteListItemType_Back ) {
                                        // Move to the superior candidate
                                        if ( _nowTags != null && _nowTags.size() > 0)
                                        {
                                            // Back drops the last path element, e.g. [a, b]
                                            // becomes [a]. At a drive's top level it leaves the
                                            // drive for the drive list, and at the local top level
                                            // it does the same reset as the drive list button.
                                            _nowTags.remove(_nowTags.size() - 1);
                                            updateList();
                                        } else if (_nowDriveId != null) {
                                            _nowDriveId = null;
                                            _cabinetFolderMode = Type.SHARED_DRIVE_PARENT;
                                            updateList();
                                        } else {
                                            btnDriveList_Click();
                                        }
                                    }
                                    else if ( item != null && item._type == NoteListItemType.NoteListItemType_LocalDrive ) {
                                        // Each root entry shows the path bar, sets the drive and
                                        // folder mode, empties the path and reloads; Share opens
                                        // the drive list, and SharedDrive enters the tapped drive.
                                        _folderPathMgr.setVisibilty(View.VISIBLE);
                                        _nowDriveId = null;
                                        _cabinetFolderMode = Type.LOCAL_ROOT;
                                        _nowTags.clear();
                                        updateList();                                    
                                    }
                                    else if ( item != null && item._type == NoteListItemType.NoteListItemType_Template ) {
                                        _folderPathMgr.setVisibilty(View.VISIBLE);
                                        _nowDriveId = null;
                                        _cabinetFolderMode = Type.TEMPLATE;
                                        _nowTags.clear();
                                        updateList();                                    
                                    }
                                    else if ( item != null && item._type == NoteListItemType.NoteListItemType_SharedDrive ) {
                                        _folderPathMgr.setVisibilty(View.VISIBLE);
                                        SdDriveBean driveBean = (SdDriveBean)item._content;
                                        // The drive id comes from the bean the item was built from
                                        // in getShareRootItemList.
                                        _nowDriveId = driveBean.getDriveId();
                                        _cabinetFolderMode = Type.SHARED_DRIVE;
                                        _nowTags.clear();
                                        updateList();                                    
                                    }
                                    else if ( item != null && item._type == NoteListItemType.NoteListItemType_Share ) {
                                        _folderPathMgr.setVisibilty(View.VISIBLE);
                                        _nowDriveId = null;
                                        _cabinetFolderMode = Type.SHARED_DRIVE_PARENT;
                                        _nowTags.clear();
                                        updateList();                                    
                                    }
                                    
                                    // Recomputed after every tap in the confirming modes. CopyNote
                                    // and MoveNote allow local or drive roots and folders, but not
                                    // the template area, the mixed root or the drive list.
                                    // SelectSharedDrive allows any place inside a drive; for
                                    // example, MoveNote tapping Template sets TEMPLATE and hides
                                    // the button.
                                    if(selectMode != Mode.SelectNote && _doneBtn != null) {
                                        
                                        int visivilityDone = View.INVISIBLE;
                                        if(selectMode == Mode.CopyNote ||selectMode == Mode.MoveNote ){
                                            // Only drive roots and folders enable the button.
                                            if(_cabinetFolderMode == Type.SHARED_DRIVE || _cabinetFolderMode == Type.SHARED_DRIVE_FOLDER || 
                                                    _cabinetFolderMode == Type.LOCAL_FOLDER || _cabinetFolderMode == Type.LOCAL_ROOT) {
                                                visivilityDone = View.VISIBLE;
                                            } 
                                        }else if(selectMode == Mode.SelectSharedDrive){
                                            if (_nowDriveId != null) {
                                                visivilityDone = View.VISIBLE;
                                            }
                                        }
                                        _doneBtn.setVisibility(visivilityDone);
                                    }
                                }
                            });
                        }
                    } , 10, 1000 );
                }
                
                break;
            }
            
            return true;
        }
    };
    
    /**
     * Pending-tap timer, null when no tap is waiting; the touch listener creates it and the posted
     * UI runnable clears it.
     */
    Timer m_Timer;

    /**
     * Tree events need no action here; navigation happens through onFolderItemClick, the drive
     * list button and grid taps.
     */
    @Override
    public void onFolderOpened(CabinetTreeItem item) {
        // Nothing to do.
        
    }

    @Override
    public void onFolderChanged() {
        // Noting to do.
        
    }

    /**
     * The tapped node's absolute path is split back into tag names that replace _nowTags. Drive id
     * and folder mode stay unchanged, so the list reloads within the current store.
     */
    @Override
    public void onFolderItemClick(CabinetTreeItem item) {
        String absPath = item.getAbsPath();
        ArrayList<Object> tags;
        
        tags = TdUtils.getTagNameList( absPath );
        updateList(tags);
    }
    

    /**
     * Used for drive thumbnails read from the cache path; it takes resources from the fragment,
     * while the icon-path branch uses the current activity's.
     */
    private Drawable getThumbnailDrawable(String thumbnailPath, Size size) {
        Bitmap bmp = ImageUtils.createBitmapFromFile2(
                thumbnailPath,
                size.width,
                size.height);

        Drawable drawable = new BitmapDrawable(getResources(), bmp);
        drawable.setCallback(null);

        return drawable;
    }


    /**
     * Show Item Class 
     */
    class SelectNoteItem {
        /**
         * _content depends on the type: a document id String for notes, a TdFolderInfoBean or
         * SdFolderBean for folders, and an SdDriveBean for drives. Back and the root menu entries
         * carry null.
         */
        private NoteListItemType _type;
        private Object _content;
        /**
         * Document info from the list's manager; only note items have it, and getTitle and
         * isTemplate test its class.
         */
        private Object _metadata;
        private String _thumbnailPath;
        
        /**
         * Constructor 
         * 
         * @param type Item Type
         * @param content Type Content
         * @param metadata メタデータ（Nullを許容）
         * @param thumbnailPath アイコン画像のパス（Nullを許容）
         */
        public SelectNoteItem( NoteListItemType type, Object content, Object metadata, String thumbnailPath ) {
            this._type = type;
            this._content = content;
            this._metadata = metadata;
            this._thumbnailPath = thumbnailPath;
        }
        
        /**
         * Constructor 
         * 
         * @param type Item Type
         * @param content Type Content
         */
        public SelectNoteItem( NoteListItemType type, Object content ) {
            this( type, content, null, null );
        }
        
        /**
         * Get Document ID
         * If Item Type is not Note , Return null;
         * @return document ID or null
         */
        public String getDocumentId() {
            // Non-note items give null, even for other types whose _content might be a String.
            String ret = null;
            if ( this._type == NoteListItemType.NoteListItemType_Note ) {
                ret = (String)this._content;
            }
            return ret;
        }
        
        /**
         * Local folders use the bean's tagId and drive folders its folder name; any other content
         * gives null, and this value is what a folder tap appends to _nowTags.
         */
        private String getFolderName() {
            String folderName = null;
            if (_content instanceof TdFolderInfoBean) {
                folderName = ((TdFolderInfoBean)this._content).tagId;
            } else if (_content instanceof SdFolderBean) {
                folderName = ((SdFolderBean)this._content).getFolderName();
            }
            
            return folderName;
        }
        
        /**
         * Reads the title from local or drive metadata; any other metadata, including null, gives
         * a null title.
         */
        private String getTitle() {
            String title = null;
            if (_metadata instanceof DmDocumentMetaData) {
                title = ((DmDocumentMetaData)_metadata).getTitle();
            } else if (_metadata instanceof SdDocumentMetaDataBean) {
                title = ((SdDocumentMetaDataBean)_metadata).getTitle();
            }
            
            return title;
        }
    }
}
