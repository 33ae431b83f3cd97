package com.zenvitec.ui.cabinet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.PBE;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtNoteTemplateSettings;
import com.zenvitec.nt.cabinet.NtCabinetClipboard;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.SdUtils;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.dialog.DocumentSettings2;
import com.zenvitec.ui.dialog.SelectNote;
import com.zenvitec.ui.dialog.SelectTagList;
import com.zenvitec.ui.dialog.TitleEdit;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.dialog.UiPasswordDialog;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class NoteListViewFragment extends CabinetNodeViewFragment
implements
AdapterView.OnItemClickListener,
AdapterView.OnItemLongClickListener,
View.OnTouchListener,
MenuEventListener,
ICommandProcessor
{

    /**
     * Static, so it survives between instances; it holds the sync-start flag read just before the
     * editor opens for a copy.
     */
    private static boolean static_startSyncFlg;
    private NoteListModeType _NoteListMode;
    private Activity _activity;
    CabinetTreeItem _currentDisplayedFolder;
    private DetailGridView _detailView;
    private FolderTreeChangeEventListener _folderChangeEventListener;
    private NoteListGridView _normalView;
    private Resources _res;
    private SimpleGridView _simpleView;

    //=====================[ ENUM ]=====================

    enum NoteListModeType {
        NoteListModeType_Normal,
        NoteListModeType_Detail,
        NoteListModeType_Simple,
    }


    //=====================[ VIEW HOLDER ]=====================

    abstract static class NormalViewHolder extends ViewHolder {

        public ImageView _thumbnail;
        public TextView _mainText;

    }

    abstract static class DetailViewHolder extends ViewHolder {

        int _position;

    }

    abstract static class SimpleViewHolder extends ViewHolder {

        int _position;

    }

    private static class NormalDocumentViewHolder extends NormalViewHolder {

        public ImageView _cabinetSync;
        public ImageView _cabinetSyncWait;
        public TextView _subText;
        public ImageView _multiselectCheck;
        public ImageView _tagOverflow;
        public ImageView[] _tagViews;
        public ImageView _shareIcon;
        public ImageView _templateIcon;

        @Override
        public int getType() {

            // The document holders all report type 1, which handleUpdateNoteTemplate checks before
            // it casts a tag to a document holder.
            return 1;

        }

    }

    private static class SimpleDocumentViewHolder extends SimpleViewHolder {

        public ImageView _cabinetSync;
        public ImageView _cabinetSyncWait;
        public ImageView _thumbnail;
        public TextView _title;
        public TextView _createDate;
        public TextView _updateDate;
        public ImageView _multiselectCheck;
        public ImageView _shareIcon;
        public ImageView _templateIcon;

        @Override
        public int getType() {

            return 1;

        }

    }

    private static class DetailDocumentViewHolder extends DetailViewHolder {

        public ImageView _cabinetSync;
        public ImageView _cabinetSyncWait;
        public ImageView _thumbnail;
        public TextView _title;
        public TextView _createDate;
        public TextView _updateDate;
        public DetailNormalTagView[] _normalTagViews;
        public ImageView _normalTagOverflow;
        public ImageView[] _smallTagViews;
        public ImageView _smallTagOverflow;
        public ImageView _multiselectCheck;
        public ImageView _shareIcon;
        public ImageView _templateIcon;

        @Override
        public int getType() {

            return 1;

        }

    }

    /**
     * トラッシュフォルダかどうかのフラグ
     * true トラッシュフォルダ
     */
    private boolean _isTrash = false;

    /**
     * 再選択するノートのID
     */
    private String _selectedDocId = null;

    @Override
    public boolean performCommand(NtCommand command, CmContext options) {
        boolean ret =true;
        switch (command) {

            // Returns true for the commands handled here. CMD_NEW_DOCUMENT is accepted but does
            // nothing. Any other command returns false, so another processor can take it.
            case CMD_CREATE_DOCUMENT_FROM_DOCUMENTTEMPLATE:
                createDocumentFromDocumentTemplate(options);
                break;

            case CMD_NEW_DOCUMENT:
                break;

            case CMD_CABINET_TAG_EDIT:
                MainActivity.showTagListDialog(getFragmentManager(), _activity, (FolderTreeChangeEventListener)_activity);
                break;

            default:
                ret = false;
                break;
        }
        return ret;
    }

    @Override
    public boolean processEnableCommand(NtCommand command, boolean enabled)
    {
        return false;
    }

    @Override
    public boolean processInhibitCommand(NtCommand command)
    {

        return false;
    }

    private void moveNotes(
            final String fromDriveId,
            final ArrayList<String> docIds,
            final List<String> fromTags) {

        final SelectNote dlg = new SelectNote(R.string.Cabinet_Folder_Move, null);
        dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
            @Override
            public void onDialogClosed(String tag, Bundle params, boolean ok) {
                if (ok) {
                    String toDriveId = dlg.DriveID;
                    List<String> toTags = dlg.Tags;
                    CabinetTreeItem targetFolderInfo = CabinetTreeItem.createFromAbsPath(SdUtils.pathFromTags(toTags), toDriveId);
                    // Puts the notes on the clipboard in move mode, then pastes them at once into
                    // the chosen folder. The order matters, because the paste reads what the
                    // clipboard now holds.
                    moveNoteForContextmenu(docIds, SdUtils.pathFromTags(fromTags), fromDriveId);
                    MainActivity.pasteForContextmenu(_activity, targetFolderInfo, _currentDisplayedFolder, _folderChangeEventListener);
                }
            }
        });
        dlg.selectMode = SelectNote.Mode.MoveNote;

        dlg.setInitDriveId(fromDriveId, fromTags);
        dlg.show(getFragmentManager(), "SelectNote");

    }


    /**
     * ノートテンプレート化
     */
    private void addNoteTemplate(Object options) {
        if (options instanceof Item) {
            Item item = (Item)options;
            // Only items of type 1 are changed; 1 is also the type that the document view holders
            // report.
            if (1 == item._type) {
                this.handleUpdateNoteTemplate(item, true);
            }
        }
    }

    /**
     * ノートテンプレート解除
     */
    private void removeNoteTemplate(Object options) {
        if (options instanceof Item) {
            Item item = (Item)options;
            if (1 == item._type) {
                this.handleUpdateNoteTemplate(item, false);
            }
        }
    }

    private void handleUpdateNoteTemplate(Item item, boolean templateFlg) {

        final DmDocumentManager mgr = DmDocumentManager.getInstance();
        try{
            DmDocumentMetaData docInfo = mgr.getDocumentInfo(item.getDocId());
            docInfo.setTemplateFlg(templateFlg);
            mgr.updateDocumentInfo(docInfo);

            // When a note stops being a template while the template folder is shown, it must leave
            // that list, so the whole folder is reloaded. In every other case only the icon and
            // cached metadata of that one item change.
            if (templateFlg == false && FolderTreeViewFragment.getCurrentFolder() == FolderTreeViewFragment.TEMPLATE_FOLDER_INFO){
                this.update(_currentDisplayedFolder, true);
            } else {
                /* 表示項目更新 */
                int itemIndex = getItemIndexForItem(item);
                // A negative index means the item is not in the current list, so no view is
                // touched, although the cached metadata below is still updated.
                if (itemIndex >= 0){
                    ViewHolder viewHolderBase;
                    if (_NoteListMode == NoteListModeType.NoteListModeType_Normal) {
                        View view = _normalView.getItemView(itemIndex);
                        // A null view or a non-document holder returns early and also skips the
                        // metadata update below. The metadata has already been saved through the
                        // manager, so only the cached copy stays stale.
                        if (view == null) return;

                        viewHolderBase = (NormalViewHolder) view.getTag();
                        if (1 != viewHolderBase.getType()) return;

                        NormalDocumentViewHolder viewHolder = (NormalDocumentViewHolder) viewHolderBase;
                        this.changeTemplateIconVisibility(viewHolder._templateIcon, templateFlg);
                    }
                    else if (_NoteListMode == NoteListModeType.NoteListModeType_Detail) {
                        View view = _detailView.getItemView(itemIndex);
                        if (view == null) return;

                        viewHolderBase = (DetailViewHolder) view.getTag();
                        if (1 != viewHolderBase.getType()) return;

                        DetailDocumentViewHolder viewHolder = (DetailDocumentViewHolder) viewHolderBase;
                        this.changeTemplateIconVisibility(viewHolder._templateIcon, templateFlg);
                    }
                    else if (_NoteListMode == NoteListModeType.NoteListModeType_Simple) {
                        View view = _simpleView.getItemView(itemIndex);
                        if (view == null) return;

                        viewHolderBase = (SimpleViewHolder) view.getTag();
                        if (1 != viewHolderBase.getType()) return;

                        SimpleDocumentViewHolder viewHolder = (SimpleDocumentViewHolder) viewHolderBase;
                        this.changeTemplateIconVisibility(viewHolder._templateIcon, templateFlg);
                    }
                }
                // Keeps the item's cached metadata in step with the saved flag, so later redraws
                // show the same template state without reloading.
                DmDocumentMetaData metadata = (DmDocumentMetaData)item._metadata;
                metadata.setTemplateFlg(templateFlg);
                item.SetMetaData(metadata);
            }
        } catch (CmException ex) {
            CmLog.error(ex, "[NoteListViewFragment] :: ERROR restoreNote:");
            CabinetUtils.dmErrorAnalise(_activity, ex);
        }
    }

    private void newNoteTemplateBasedOnNote(final Item item) {

        DmDocumentManager docMgr = DmDocumentManager.getInstance();
        IDmDocumentEditor editor = docMgr.openEditorForQuickEdit(item.getDocId());
        final NtNoteTemplateSettings orgSettings = new NtNoteTemplateSettings();
        orgSettings.applyFromModelMgr(editor.getModelManager());
        orgSettings.titleRule = (String)editor.metaDataForKey("title");
        orgSettings.hasRecordings = VcRecordingsManager.hasRecordings(editor.getModelManager().getRootModel());

        // The editor was opened only to read settings and the title, so it is closed in Discard
        // mode and nothing is written back to the note.
        editor.closeInMode(DmDocumentManagerCloseMode.Discard);

        // The password check runs on a background thread, and the settings dialog is then posted
        // back to the handler. If the user cancels the prompt or the check throws, the dialog is
        // never shown.
        CmTaskManager.getInstance().runOnBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // A note without a password hash skips the prompt and goes straight on to the
                    // settings dialog.
                    if (orgSettings.passwordHash != null) {
                        PBE pbe = UiPasswordDialog.checkPassword(orgSettings.passwordHash);

                        if (pbe == null) return;//キャンセル
                    }
                } catch (Exception e) {
                    CmLog.error(e);
                    return;
                }

                CmTaskManager.getInstance().getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        NoteListViewFragment.this.newNoteTemplateBasedOnNote2(item.getDocId(),
                                orgSettings);

                    }
                });

            }
        });
    }

    private void newNoteTemplateBasedOnNote2(final String docId, final NtNoteTemplateSettings orgSettings) {

        final DocumentSettings2 dlg = new DocumentSettings2(DocumentSettings2.DlgType.NoteTemplateCreate);

        dlg.setTitleRule(orgSettings.titleRule);
        dlg.setHeader(orgSettings.header);
        dlg.setFooter(orgSettings.footer);
        dlg.setFrontCover(orgSettings.hasFrontCover);
        dlg.setPrintCover(!orgSettings.noFrontCoverOnPrinting);
        dlg.setUseNoteSettingsForText(orgSettings.useNoteTextSettings);
        dlg.setUnitStyles(orgSettings.textUnitStyles);
        dlg.setPasswordHash(orgSettings.passwordHash);
        dlg.setIsVoiceGroupVisible(orgSettings.hasRecordings);

        dlg.setOnClosedListener(new UiDialog.OnClosedListener() {

            @Override
            public void onDialogClosed(String tag, Bundle args, boolean ok) {
                if (ok) {
                    NtNoteTemplateSettings newSettings = new NtNoteTemplateSettings();

                    newSettings.titleRule = dlg.getTitleRule();
                    newSettings.header = dlg.getHeader();
                    newSettings.footer = dlg.getFooter();
                    newSettings.hasFrontCover = dlg.getFrontCover();
                    newSettings.noFrontCoverOnPrinting = dlg.getNoFrontCoverOnPrinting();
                    newSettings.useNoteTextSettings = dlg.getUseNoteSettingsForText();
                    newSettings.textUnitStyles = dlg.getUnitStyles();
                    newSettings.passwordHash = dlg.getPasswordHash();
                    newSettings.hasRecordings = dlg.isIncludeVoiceFile();

                    // The third argument is true only when a password was added or removed,
                    // meaning exactly one of the old and new hashes is null. Changing one hash to
                    // another, or leaving both null, keeps the existing thumbnail.
                    newNoteTemplateBasedOnNote(docId,
                            newSettings,
                            (orgSettings.passwordHash != null) == (newSettings.passwordHash != null) ? false : true
                            );
                }
            }
        });


        dlg.show(getFragmentManager(), "DocumentSettings2");
    }

    /**
     * Does nothing while the task manager reports busy, so a second request made during a running
     * job is dropped silently rather than queued.
     */
    private void newNoteTemplateBasedOnNote(String docId, NtNoteTemplateSettings settings, boolean updateThumbnail) {
        if (CmTaskManager.getInstance().isBusy()) return;

        /* タグ操作中は処理しない */
        if (MainActivity.getTagDBLockedFlg()) {
            CabinetUtils.showCabinetAlertDialog(_activity,
                    _res.getString(R.string.Cabinet_Msg_Error_Sync_Stop));
        } else {
            try {

                final DmDocumentManager mgr = DmDocumentManager.getInstance();
                // On success the new template's ID becomes the selection, so the refresh that
                // follows reselects the newly created note; any exception here is swallowed and
                // the list is left unchanged.
                String newDocId = mgr.newNoteTemplateBasedOnNote(docId, settings, updateThumbnail);
                _selectedDocId = newDocId;
                /* 表示項目更新 */
                this.update(_currentDisplayedFolder, true);

            } catch (Exception ex) {
            }
        }
    }


    /**
     * ノート削除
     */
    private void deleteNote(Object options) {
        if (options instanceof Item) {
            final Item item = (Item)options;
            if (1 == item._type) {

                final DmDocumentManager mgr = DmDocumentManager.getInstance();

                /* アラートダイアログ生成 */
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_activity, R.style.UiAlertDialogTheme);
                alertDialogBuilder.setTitle(_res.getString(R.string.Cabinet_Msg_Note_Delete_Title));

                // Inside the trash folder the confirmation deletes the note for good. Everywhere
                // else the note is trashed (local) or deleted on its drive.
                if (_isTrash) {
                    alertDialogBuilder.setMessage(_res.getString(R.string.Cabinet_Msg_Delete_Permanent));
                    /* Yes */
                    alertDialogBuilder.setPositiveButton(_res.getString(R.string.Msg_YES),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    /* ドキュメント削除 */
                                    try {
                                        mgr.deleteDocument(item.getDocId());
                                        /* 表示項目更新 */
                                        NoteListViewFragment.this.update(_currentDisplayedFolder , true);
                                        _folderChangeEventListener.onFolderChanged();
                                        _folderChangeEventListener.onFolderOpened(_currentDisplayedFolder);
                                    } catch (CmException ex) {
                                        CmLog.error(ex, "[NoteListViewFragment] :: ERROR deleteNote:");
                                        CabinetUtils.dmErrorAnalise(_activity, ex);
                                    }
                                }
                            });
                } else {
                    final String driveId = item.getDriveId();
                    alertDialogBuilder.setMessage(CabinetUtils.prepareDeleteNoteMessage(false, driveId, null, item.getDocId()));
                    /* Yes */
                    alertDialogBuilder.setPositiveButton(_res.getString(R.string.Msg_YES),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // A note with no drive ID, or an empty one, goes to the local
                                    // trash and can be restored later. A drive note is deleted
                                    // through its drive's document manager, and the list refresh
                                    // waits for that request to succeed.
                                    if ((driveId == null) || (driveId.isEmpty())) {
                                        try {
                                            mgr.moveToTrash(item.getDocId());
                                            /* 表示項目更新 */
                                            NoteListViewFragment.this.update(_currentDisplayedFolder , true);
                                            _folderChangeEventListener.onFolderChanged();
                                            _folderChangeEventListener.onFolderOpened(_currentDisplayedFolder);
                                        } catch (CmException ex) {
                                            CmLog.error(ex, "[NoteListViewFragment] :: ERROR deleteNote:");
                                            CabinetUtils.dmErrorAnalise(_activity, ex);
                                        }
                                    } else {
                                        SdDriveDocumentManager sdDocMan = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
                                        sdDocMan.deleteDocument(
                                                item.getDocId(),
                                                new SdSuccessBlock() {
                                                    @Override
                                                    public Void call() throws Exception {
                                                        // 表示項目更新
                                                        NoteListViewFragment.this.update(_currentDisplayedFolder, true);
                                                        _folderChangeEventListener.onFolderChanged();
                                                        _folderChangeEventListener.onFolderOpened(_currentDisplayedFolder);
                                                        return null;
                                                    }
                                                },
                                                new SdFailureBlock() {
                                                    @Override
                                                    public Void call() throws Exception {
                                                        CabinetUtils.sdErrorAnalize(_activity, this.getArgument());
                                                        return null;
                                                    }
                                                });
                                    }
                                }
                            });
                }
                /* No */
                alertDialogBuilder.setNegativeButton(_res.getString(R.string.Msg_NO), null);
                // Not cancelable, so the dialog closes only through Yes or No.
                alertDialogBuilder.setCancelable(false);

                UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
                alertDialog.show(getFragmentManager(), "NoteList_deleteNote");
            }
        }
    }

    /**
     * ノート復旧
     */
    private void restoreNote(Object options) {
        if (options instanceof Item) {
            Item item = (Item)options;
            if (1 == item._type) {
                final DmDocumentManager mgr = DmDocumentManager.getInstance();
                /* ドキュメント復旧 */
                try {
                    mgr.revertFromTrash(item.getDocId());
                    /* 表示項目更新 */
                    this.update(_currentDisplayedFolder , true);
                } catch (CmException ex) {
                    CmLog.error(ex, "[NoteListViewFragment] :: ERROR restoreNote:");
                    CabinetUtils.dmErrorAnalise(_activity, ex);
                }
            }
        }
    }

    /**
     * ノートコピーして編集
     */
    private void copyAndEditNote(Object options) {
        if (!CmTaskManager.getInstance().isBusy()) {
            if (options instanceof Item) {
                Item item = (Item)options;
                if (1 == item._type) {
                    final String driveId = item.getDriveId();
                    final String docId = item.getDocId();

                    // A null drive ID means a local note, which can be copied straight away. A
                    // note on a drive must first have its contents fetched. Only null is checked
                    // here, whereas deleteNote also treats an empty drive ID as local.
                    if (driveId == null) {
                        /* タグ操作中は編集しない*/
                        if (MainActivity.getTagDBLockedFlg()) {
                            CabinetUtils.showCabinetAlertDialog(_activity,
                                    _res.getString(R.string.Cabinet_Msg_Error_Sync_Stop));
                        } else {
                            // Saves the main screen's sync-start flag before the editor opens, so
                            // it can be read back after the copy.
                            static_startSyncFlg = MainActivity.getStartSyncFlg();

                            /* ドキュメント編集画面へ遷移 */
                            Intent intent = new Intent(_activity, EditorActivity.class);
                            intent.putExtra("command", "copyNote");
                            intent.putExtra("docid", item.getDocId());
                            intent.putExtra("driveid", item.getDriveId());
                            _activity.startActivity(intent);
                            _activity.overridePendingTransition(R.anim.slide_in_editor, R.anim.slide_out_notelist_from_left);
                        }
                    } else {
                        final SdDriveDocumentManager ddmgr = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
                        final CmTaskManager tm = CmTaskManager.getInstance();
                        // インジケータを表示
                        tm.invokeWaitScreenNow();

                        // The wait screen is revoked as soon as getDocumentContents returns, not
                        // when the success or failure callback runs. If that call only starts the
                        // request, the indicator can be gone before the editor opens.
                        tm.runOnBackground(new Runnable() {
                            @Override
                            public void run() {
                                // Both callbacks hand their work to the UI thread, because
                                // starting an activity or showing an error must not happen on the
                                // thread that runs the callback.
                                ddmgr.getDocumentContents(docId, new SdRequestCanceller(), new SdSuccessBlock() {
                                    @Override
                                    public Void call() throws Exception {
                                        tm.safeRunOnUIThread(new Callable<Void>() {
                                            @Override
                                            public Void call() throws Exception {
                                                static_startSyncFlg = MainActivity.getStartSyncFlg();
                                                /* ドキュメント編集画面へ遷移 */
                                                Intent intent = new Intent(_activity, EditorActivity.class);
                                                intent.putExtra("command", "copyNote");
                                                intent.putExtra("docid", docId);
                                                intent.putExtra("driveid", driveId);
                                                _activity.startActivity(intent);
                                                _activity.overridePendingTransition(R.anim.slide_in_editor, R.anim.slide_out_notelist_from_left);
                                                return null;
                                            }
                                        });
                                        return null;
                                    }
                                }, new SdFailureBlock() {
                                    @Override
                                    public Void call() throws Exception {
                                        final SdError error = this.getArgument();
                                        tm.safeRunOnUIThread(new Callable<Void>() {
                                            @Override
                                            public Void call() throws Exception {
                                                CabinetUtils.sdErrorAnalize(_activity, error);
                                                return null;
                                            }
                                        });
                                        return null;
                                    }

                                });
                                // インジケータを非表示
                                tm.revokeWaitScreenNow();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * タイトル変更
     */
    private void editNoteTitle(Object options) {
        if (options instanceof Item) {
            final Item item = (Item)options;
            if (1 == item._type) {
                TitleEdit dlg = new TitleEdit(item.getDocId(), item.getDriveId());

                dlg.setOnClosedListener(new UiDialog.OnClosedListener() {

                    @Override
                    public void onDialogClosed(String tag, Bundle args, boolean ok) {
                        if (ok) {
                            // Remembers the renamed note so the refreshed list can reselect it.
                            NoteListViewFragment.this._selectedDocId = item.getDocId();
                            NoteListViewFragment.this.update(_currentDisplayedFolder , true);
                        }
                    }
                });

                dlg.show(getFragmentManager(), "TitleEdit");
            }
        }
    }

    /**
     * タグ変更
     */
    private void editNoteTag(Object options) {
        if (options instanceof Item) {
            final Item item = (Item)options;
            if (1 == item._type) {
                /* タグ選択ダイアログ生成 */
                final SelectTagList dlg = new SelectTagList(item.getDocId(), item.getDriveId());
                dlg.setOnClosedListener(new UiDialog.OnClosedListener() {

                    @Override
                    public void onDialogClosed(String tag, Bundle args, boolean ok) {
                        if (ok) {
                            NoteListViewFragment.this.update(NoteListViewFragment.this._currentDisplayedFolder , true);
                        }
                    }
                });
                /* タグ選択ダイアログ表示 */
                dlg.show(getFragmentManager(), "SelectTagList");
            }
        }
    }

    /**
     * ノートコピー
     */
    public static void copyNoteForContextmenu(String docId, String currentFolderPath, String driveId) {

        // Clipboard mode 1 is copy; the 2 matches the value used by the move helpers below.
        NtCabinetClipboard.setData(
                2,
                1,
                docId,
                currentFolderPath,
                driveId);

    }

    public static void copyNoteForContextmenu(List<String> docIds, String currentFolderPath, String driveId) {

        NtCabinetClipboard.setData(
                2,
                1,
                docIds,
                currentFolderPath,
                driveId);

    }

    /**
     * ノート移動
     */
    public static void moveNoteForContextmenu(String docId, String currentFolderPath, String driveId) {

        // Clipboard mode 2 is move, as opposed to 1 for copy; pasting uses it to tell a move from
        // a copy.
        NtCabinetClipboard.setData(
                2,
                2,
                docId,
                currentFolderPath,
                driveId);

    }

    public static void moveNoteForContextmenu(List<String> docIds, String currentFolderPath, String driveId) {

        NtCabinetClipboard.setData(
                2,
                2,
                docIds,
                currentFolderPath,
                driveId);

    }


}
