/*
 * Implements the editor's share-note commands: it builds the share menu, converts a plain note
 * into a shared note and back, distributes a shared note as a file or an uploaded URL, changes
 * room roles, modes and types, and logs into a room when a shared note opens. Most handlers read
 * the NtEditorWindowController and NsCollaboManager singletons, fill fields on a background task
 * object and call doInBackground. Conversions export the document binary to a fixed temporary
 * file, rewrite its root model, and import it as a new document inside genericEditDocument's
 * prepare block. Before a room is created or joined, checkCollaboInfoWithAfterAction checks the
 * device info, then the nickname and EULA, then the device ID, in that order, and then calls a
 * continuation. The static s_bgTaskForLogin holds a running login task, and changeCollaboMode
 * starts no new login while it is set.
 */
package com.zenvitec.ns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.PBE;
import com.zenvitec.cm.mutable.Mutable;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.df.controller.SettingsFactory;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.noteanytime.StartupActivity;
import com.zenvitec.ns.task.INsCollaboBgTaskForPostGalleryCompleteAction;
import com.zenvitec.ns.task.INsGetNickNamesMapFromServerAfterAction;
import com.zenvitec.ns.task.NsCollaboBgTaskForCreateRoom;
import com.zenvitec.ns.task.NsCollaboBgTaskForCreateUniqueID;
import com.zenvitec.ns.task.NsCollaboBgTaskForGetMemberList;
import com.zenvitec.ns.task.NsCollaboBgTaskForGetRoomInfo;
import com.zenvitec.ns.task.NsCollaboBgTaskForLogin;
import com.zenvitec.ns.task.NsCollaboBgTaskForOwnerTool;
import com.zenvitec.ns.task.NsCollaboBgTaskForPostGallery;
import com.zenvitec.ns.task.NsCollaboBgTaskForPreCreateRoom;
import com.zenvitec.ns.task.NsCollaboBgTaskForReceiveAllData;
import com.zenvitec.ns.task.NsCollaboBgTaskForUpdateRoomMode;
import com.zenvitec.ns.task.NsCollaboBgTaskForUpdateRoomType;
import com.zenvitec.ns.ui.NsCollaboServiceInfoDialog;
import com.zenvitec.ns.ui.NsCollaboSettingsDialog;
import com.zenvitec.ns.ui.NsCreateCollaboDocumentDialogEx;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFactoryMaps;
import com.zenvitec.nt.NtMRUDocList;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtShare;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.un.text.UnTextUnitStateManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class NsCollaboCommand
{
    /**
     * Fixed name, so every collaborize run reuses one temporary file; collaborizeNote deletes it
     * before exporting and again in its finally block, so a leftover from an earlier failed run is
     * never read as input.
     */
    static final String COLLABO_TEMP_FILENAME = "collaborize.state";  // テンポラリフォルダでの「state」ファイル名（共有ノート化処理用）
    /**
     * Counterpart of COLLABO_TEMP_FILENAME for uncollaborizeNote, which deletes this file in its
     * finally block after importing the converted note.
     */
    private static final String TEMP_UNCOLLABO_FILENAME = "uncollaborize.state";  // テンポラリフォルダでの「state」ファイル名（共有ノート解除処理用）
    
    /**
     * Appends one item for each share command that the command manager reports as surely enabled,
     * in a fixed order. Nothing is added when there is no editor window or command manager. The
     * list is only appended to, so any items the caller put in first stay ahead of these.
     */
    public static void addShareMenuItemsForMain(
    		ArrayList<UiMenuItem> menuList)
    {
        NtEditorWindowController    editorViewController = NtEditorWindowController.getInstance();
        if (editorViewController != null)
        {
            // 共有メニュー
            NtCommandManager            commandManager = editorViewController.getCommandManager();
            if (commandManager != null)
            {
                // 共有ノートを作成
                if (commandManager.isCommandSurelyEnabled(NtCommand.CMD_COLLABO_NEW_DOCUMENT))
                {
                    menuList.add(new UiMenuItem(NtCommand.CMD_COLLABO_NEW_DOCUMENT, null, R.string.ShareMenu_New_ShareNote, R.drawable.menu_icon_share_make_n, 0));
                }
                
                // 司会になる
                if (commandManager.isCommandSurelyEnabled(NtCommand.CMD_COLLABO_BECOME_PRESENTER))
                {
                    menuList.add(new UiMenuItem(NtCommand.CMD_COLLABO_BECOME_PRESENTER, null, R.string.ShareMenu_Become_Chair, R.drawable.menu_icon_share_chair_mode_n, 0));
                }

                // 司会をやめる
                if (commandManager.isCommandSurelyEnabled(NtCommand.CMD_COLLABO_RESIGN_PRESENTER))
                {
                    menuList.add(new UiMenuItem(NtCommand.CMD_COLLABO_RESIGN_PRESENTER, null, R.string.ShareMenu_Resign_Chair, R.drawable.menu_icon_share_chair_mode_n, 0));
                }
                
                // 書記になる
                if (commandManager.isCommandSurelyEnabled(NtCommand.CMD_COLLABO_BECOME_CLERK))
                {
                    menuList.add(new UiMenuItem(NtCommand.CMD_COLLABO_BECOME_CLERK, null, R.string.ShareMenu_Become_Clerk, R.drawable.menu_icon_share_clerk_mode_n, 0));
                }

                // 書記をやめる
                if (commandManager.isCommandSurelyEnabled(NtCommand.CMD_COLLABO_RESIGN_CLERK))
                {
                    menuList.add(new UiMenuItem(NtCommand.CMD_COLLABO_RESIGN_CLERK, null, R.string.ShareMenu_Resign_Clerk, R.drawable.menu_icon_share_clerk_mode_n, 0));
                }
                
                // メンバー管理
                if (commandManager.isCommandSurelyEnabled(NtCommand.CMD_COLLABO_MANAGE_MEMBER))
                {
                    // When the manager reports protocol version 3 as supported, the item gets the
                    // role-management label; otherwise it gets the participants label. The command
                    // and icon are the same either way.
                    int resourceStringId = NsCollaboManager.getInstance().isSupportedProtocolVersion(3)
                        ? R.string.ShareMenu_Manage_Role
                        : R.string.ShareMenu_Manage_Participants;
                    menuList.add(new UiMenuItem(NtCommand.CMD_COLLABO_MANAGE_MEMBER, null, resourceStringId, R.drawable.menu_icon_share_memberlist_n, 0));
                }
                
                // 読取り専用モード
                if (commandManager.isCommandSurelyEnabled(NtCommand.CMD_COLLABO_DISABLE_WRITE_ACCESS))
                {
                    menuList.add(new UiMenuItem(NtCommand.CMD_COLLABO_DISABLE_WRITE_ACCESS, null, R.string.ShareMenu_Disable_WriteAccess, R.drawable.menuicon_share_write_disable_n, 0));
                }

                // 自由モード
                if (commandManager.isCommandSurelyEnabled(NtCommand.CMD_COLLABO_ENABLE_WRITE_ACCESS))
                {
                    menuList.add(new UiMenuItem(NtCommand.CMD_COLLABO_ENABLE_WRITE_ACCESS, null, R.string.ShareMenu_Enable_WriteAccess, R.drawable.menuicon_share_write_enable_n, 0));
                }

                // ルームタイプ切替（自由・司会）
                if (commandManager.isCommandSurelyEnabled(NtCommand.CMD_COLLABO_SWITCH_FREE))
                {
                    menuList.add(new UiMenuItem(NtCommand.CMD_COLLABO_SWITCH_FREE, null, R.string.ShareMenu_Switch_Free, R.drawable.menuicon_share_switch_free_n, 0));
                }
                if (commandManager.isCommandSurelyEnabled(NtCommand.CMD_COLLABO_SWITCH_MODERATED))
                {
                    menuList.add(new UiMenuItem(NtCommand.CMD_COLLABO_SWITCH_MODERATED, null, R.string.ShareMenu_Switch_Moderated, R.drawable.menuicon_share_switch_moderated_n, 0));
                }
                
                // 共有ノートの最新データを受信
                if (commandManager.isCommandSurelyEnabled(NtCommand.CMD_COLLABO_RECEIVE_ALL_DATA))
                {
                    menuList.add(new UiMenuItem(NtCommand.CMD_COLLABO_RECEIVE_ALL_DATA, null, R.string.ShareMenu_Receive_All_Data, R.drawable.menu_icon_share_note_reload_n, 0));
                }
                
                // 共有ノートを送る
                if (commandManager.isCommandSurelyEnabled(NtCommand.CMD_COLLABO_DISTRIBUTE))
                {
                    // Distribute is shown as a submenu of its two delivery ways, and each child is
                    // added only if its own command is enabled.
                    ArrayList<UiMenuItem>      subMenus = new ArrayList<UiMenuItem>();
                    
                    // アプリ
                    if (commandManager.isCommandSurelyEnabled(NtCommand.CMD_COLLABO_DISTRIBUTE_BY_APPLICATION))
                    {
                        subMenus.add(new UiMenuItem(NtCommand.CMD_COLLABO_DISTRIBUTE_BY_APPLICATION, null, R.string.SendWindow_Application, R.drawable.menuicon_send_appli_n, 0));
                    }
                    
                    // アプリ(URL)
                    if (commandManager.isCommandSurelyEnabled(NtCommand.CMD_COLLABO_DISTRIBUTE_URL_BY_APPLICATION))
                    {
                        subMenus.add(new UiMenuItem(NtCommand.CMD_COLLABO_DISTRIBUTE_URL_BY_APPLICATION, null, R.string.ShareMenu_Distribute_URL_By_Application, R.drawable.menuicon_send_url_n, 0));
                    }
                    
                    // If neither child is enabled the parent item is dropped, so the menu never
                    // shows an empty submenu.
                    if (subMenus.size() > 0)
                    {
                        menuList.add(new UiMenuItem(subMenus, R.string.ShareMenu_Distribute_Note, R.drawable.menuicon_send_appli_n, 0));
                    }
                }
                
                // サービス情報
                if (commandManager.isCommandSurelyEnabled(NtCommand.CMD_COLLABO_SERVICEINFO))
                {
                    menuList.add(new UiMenuItem(NtCommand.CMD_COLLABO_SERVICEINFO, null, R.string.ShareServiceInfoDlg_Title, R.drawable.menu_icon_share_info, 0));
                }
            }
        }
    }
    
    /**
     * CMD_COLLABO_NEW_DOCUMENTの処理。
     * 
     * @param deleteCurrentDoc
     */
    public static void handleCollaboNewDocument(
            boolean deleteCurrentDoc)
    {
        // Plain entry point with no share template. Passing null means that offline, cancel and
        // failure paths leave the open note in place instead of closing and deleting it.
        handleCollaboNewDocument(deleteCurrentDoc, null);
    }

    /**
     * CMD_COLLABO_NEW_DOCUMENTの処理。
     * 
     * @param deleteCurrentDoc
     */
    public static void handleCollaboNewDocument(
            boolean deleteCurrentDoc,
            final Map<String, Object> shareTemplateDic)
    {
        // 共有ノートを作成

        if (!LbInAppPurchaseUtils.isNetworkAvailable())
        {
            // Offline: only a message is shown. When a share template was given, dismissing the
            // message closes and deletes the open note, because the note cannot become a shared
            // note without a room.
            NsCollaboUtils.showAlertMessage(
                CmUtils.loadString(R.string.AnytimeNotify_Dialog_Msg_Offline),
                CmUtils.loadString(R.string.CreateShareNoteDlg_Title),
                new INsCollaboAction()
                {
                    @Override
                    public void action(boolean isCancelled)
                    {
                        if (shareTemplateDic != null)
                        {
                            // シェア書式の場合はドキュメントを中止
                            closeDocumentWithOriginalNoteDescard();
                        }
                    }
                }
            );
        }
        else
        {
            // validateShareTemplateDic returns a string resource ID, with 0 meaning the template
            // passed; any other value is loaded as the alert text.
            int errorMsg = NsCollaboUtils.validateShareTemplateDic(shareTemplateDic);
            if (errorMsg != 0)
            {
                // A rejected template always ends with the open note closed and deleted, whether
                // or not the alert was cancelled.
                NsCollaboUtils.showAlertMessage(
                    CmUtils.loadString(errorMsg),
                    CmUtils.loadString(R.string.CreateShareNoteDlg_Title),
                    new INsCollaboAction()
                    {
                        @Override
                        public void action(boolean isCancelled)
                        {
                            // シェア書式の場合はドキュメントを中止
                            closeDocumentWithOriginalNoteDescard();
                        }
                    }
                );
            }
            else
            {
                // Continuation for the setup checks. createRoom runs only when every check passed.
                // On cancel, a template start removes the open note and a plain start leaves it.
                final INsCollaboAction afterAction = new INsCollaboAction()
                {
                    @Override
                    public void action(boolean isCancelled)
                    {
                        if (!isCancelled)
                        {
                            createRoom(deleteCurrentDoc, shareTemplateDic);
                        }
                        else
                        {
                            if (shareTemplateDic != null)
                            {
                                // シェア書式の場合はドキュメントを中止
                                closeDocumentWithOriginalNoteDescard();
                            }
                        }
                    }
                };

                // コラボID登録チェック
                checkCollaboInfoWithAfterAction(afterAction);
            }
        }
    }
    
    /**
     * Closes the open editor and discards its changes, deletes that note from local storage, then
     * fires CMD_CLOSE_DOCUMENT. Does nothing when no editor or document is open.
     */
    public static void closeDocumentWithOriginalNoteDescard()
    {
        NtEditorWindowController editorWindow = NtEditorWindowController.getInstance();

        if (editorWindow != null && editorWindow.getDocument() != null)
        {
            // The ID is read before closeDocument, so deleteDocument receives the ID of the note
            // being closed.
            String docID = editorWindow.getDocumentID();

            // 画面を閉じる
            editorWindow.closeDocument(NtEditorWindowController.DiscardOption.Yes);

            // オリジナルを削除
            DmDocumentManager docManager = DmDocumentManager.getInstance();
            docManager.deleteDocument(docID);

            editorWindow.getCommandManager().execCommand(NtCommand.CMD_CLOSE_DOCUMENT, null);
        }
    }
    
    /**
     * Gate before room creation: only a user whose type in the system settings equals 4 reaches
     * NsCollaboBgTaskForPreCreateRoom, which gets the delete flag and the template. Any other
     * user, or no user at all, gets the registration message, and a template start then closes and
     * deletes the open note.
     */
    static void createRoom(
    		boolean deleteCurrentDoc,
    		Map<String, Object> shareTemplateDic)
    {
        CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        CsDCUserInfo        userInfo = settings.getUserInfo();
        if (userInfo != null && userInfo.userType == 4)
        {
            // Constructed with a null action; the two fields set below are the only inputs given
            // to it from here.
            NsCollaboBgTaskForPreCreateRoom bgTask = new NsCollaboBgTaskForPreCreateRoom(null);
            
            bgTask.deleteCurrentDoc = deleteCurrentDoc;
            bgTask.shareTemplateDic = shareTemplateDic;
            
            bgTask.doInBackground();
        }
        else
        {
            NsCollaboUtils.showCabinetUserRegistrationMessage(R.string.MMJID_MSG_NOT_REGIST_CABINETUSER_FOR_CREATESHARENOTE);
            
            if (shareTemplateDic != null)
            {
                // シェア書式の場合はドキュメントを中止
                closeDocumentWithOriginalNoteDescard();
            }
        }
    }
    
    /**
     * Shows the create-share-note dialog prefilled with the account values and the current title.
     * The dialog's onComplete builds NsCollaboBgTaskForCreateRoom from the user's choices plus the
     * password and delete flag captured here. Its cancel action only does something for a template
     * start. Nothing happens when there is no current activity.
     */
    public static void createRoomSub(
    		final String companyId,
    		final String email,
    		final String password,
    		final String userId,
    		final String nickName,
    		final boolean deleteCurrentDoc,
    		Map<String, Object> shareTemplateDic)
    {
        final Activity currentActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();
        if (currentActivity != null)
        {
            final NtEditorWindowController	editorViewController = NtEditorWindowController.getInstance();
            NtDocument currentDocument = editorViewController.getDocument();

            final NsCreateCollaboDocumentDialogEx dlg = new NsCreateCollaboDocumentDialogEx();
            
            dlg.m_email = email;
            dlg.m_userId = userId;
            dlg.m_nickName = nickName;
            dlg.m_title = currentDocument.getDocumentTitle();
            dlg.m_shareTemplateDic = shareTemplateDic;
            
            dlg.m_action = new NsCreateCollaboDocumentDialogEx.IAction()
            {
                // 共有ノート化
                @Override
                public void onComplete(
                        String roomType,
                        String title,
                        List<Map<String, Object>> formalPresenterArray,
                        List<Map<String, Object>> formalSpeakerArray,
                        List<Map<String, Object>> formalVisitorArray,
                        NtCommand distributeCommand,
                        String  distributeSharedDriveId,
                        List<String>    distributeSharedDriveTags,
                        String  passwordHash,
                        PBE encryptor)
                {
                    // The dialog is handed to the task as its view controller, together with the
                    // room type, role lists, title and distribution choices picked in it.
                    NsCollaboBgTaskForCreateRoom bgTask = new NsCollaboBgTaskForCreateRoom(null);
                    
                    bgTask.viewController = dlg;
                    bgTask.userId = userId;
                    bgTask.email = email;
                    bgTask.password = password;
                    bgTask.roomType = roomType;
                    bgTask.formalPresenterArray = formalPresenterArray;
                    bgTask.formalSpeakerArray = formalSpeakerArray;
                    bgTask.formalVisitorArray = formalVisitorArray;
                    bgTask.deleteCurrentDoc = deleteCurrentDoc;

                    bgTask.title = title;
                    
                    bgTask.distributeCommand = distributeCommand;
                    bgTask.distributeSharedDriveId = distributeSharedDriveId;
                    bgTask.distributeSharedDriveTags = distributeSharedDriveTags;
                    
                    // シェア書式の場合は、キャンセル時にドキュメントを中止
                    bgTask.deleteCurrentDocEvenIfCancel = (shareTemplateDic != null);
                    
                    // ドキュメント暗号向け
                    if (passwordHash != null)
                    {
                    	// The hash and encryptor are set as a pair: both come from the dialog when
                    	// it returned a hash, and both are null otherwise, even if an encryptor
                    	// was passed.
                    	bgTask.documentPasswordHash = passwordHash;
                    	bgTask.documentEncryptor = encryptor;
                    }
                    else
                    {
                    	bgTask.documentPasswordHash = null;
                    	bgTask.documentEncryptor = null;
                    }
                    
                    bgTask.doInBackground();
                }
            };
            
            // キャンセル処理
            dlg.m_cancelAction = new INsCollaboAction()
            {
                @Override
                public void action(boolean isCancelled)
                {
                    if (shareTemplateDic != null)
                    {
                        // シェア書式の場合はドキュメントを中止
                        closeDocumentWithOriginalNoteDescard();
                    }
                }
            };
            
            // シェア先ID(originalDocumentをコピーする前の元document)
            NtDocument doc = editorViewController.getDocument();
            // The drive ID and tags come from the note as it is before the copy, so distribution
            // targets the source note's drive and tags.
            NtDocumentEditor editor = doc.getDocumentEditor();

            dlg.m_distributeSharedDriveId = editor.getDriveID();

            // Tags stay null, not empty, when the note reports none, and each element is cast to
            // String.
            List<String> tags = null;
            List<Object> tempTags = doc.getDocumentTags();
            if (tempTags != null)
            {
                tags = new ArrayList<String>();
                
                for (Object ob : tempTags)
                {
                    tags.add((String)ob);
                }
            }
            
            dlg.m_distributeSharedDriveTags = tags;
            
            // Shown on the current activity's fragment manager under a fixed tag. The room is
            // created only when the user completes the dialog.
            dlg.show(currentActivity.getFragmentManager(), "createRoomSub");
        }
    }
    
    /**
     * Converts the open plain note into a shared note and moves the editor to the result. Each
     * precondition throws CmException if it fails: an editor must exist, its note must not already
     * be shared, the editor page must be open, and the note must have an ID. The conversion itself
     * runs inside genericEditDocument's prepare block.
     */
    public static void createAndEditCollaboFileWithBasicSettings(
            final NsCollaboBasicSettings basicSettings,
            final String documentPasswordHash,
            PBE documentEncryptor,
            final String documentTitle,
            final boolean deleteCurrentDoc,
            final String distributeSharedDriveId,
            final List<String>  distributeSharedDriveTags)
    {
        final DmDocumentManager docManager = DmDocumentManager.getInstance();
        final NtEditorWindowController editorWindow = NtEditorWindowController.getInstance();
        if (editorWindow == null)
        {
            throw new CmException("AP0048", "editor not found.");
        }
        
        if (editorWindow.getDocument().isCollabo())
        {
            // collabo file cannot be converted to collabo file.
            throw new CmException("AP0053", "editing document is already collabo file.");
        }
        
        final INtEditor editorActivity = editorWindow.getEditorDelegate();
        if (editorActivity == null)
        {
            throw new CmException("AP0054", "editor page is already closed.");
        }
        
        // Copied to a final local so the anonymous prepare block can capture it.
        final PBE encryptor = documentEncryptor;
        final String docID = editorWindow.getDocument().getDocumentID();
        if (docID == null)
        {
            throw new CmException("AP0055", "no document-id.");
        }

        String driveID = editorWindow.getDocument().getDocumentEditor().getDriveID();
        // A note that the document manager reports as newly opened, looked up by drive and ID, is
        // flagged to save on end before the editor switches documents.
        if (docManager.isNewOpenDocument(driveID, docID))
        {
            editorWindow.getDocument().setSaveOnEnd(true);
        }
        
        editorWindow.genericEditDocument
        (
                // prepareEditBlock
                new NtEditorWindowController.IPrepareDocumentEditor()
                {
                    @Override
                    public NtDocumentEditor createDocumentEditor()
                    {
                        // Runs during the editor switch. collaborizeNote returns newDocID for the
                        // local shared copy and copiedDocID, which is null unless a shared drive
                        // was chosen.
                        Map<String, String> result = collaborizeNote(docID,
                            basicSettings, documentPasswordHash, documentTitle, 
                            driveID,
                            distributeSharedDriveId, distributeSharedDriveTags);
                        
                        String collaboDocID = result.get("newDocID");
                        String copiedDocID = result.get("copiedDocID");

                        // 履歴調整(最近開いたノート)
                        NtMRUDocList mru = NtMRUDocList.getInstance();
                        // The recent-notes entry of the source is replaced. Without a drive copy
                        // it points to the local shared note; with one it points to the drive
                        // copy, with the drive ID and an SDRIVE feed.
                        if (copiedDocID == null)
                        {
                            mru.replaceUsedDoc(docID, null, collaboDocID, collaboDocID, false, NtMRUDocList.FeedFrom.LOCAL);
                        }
                        else
                        {
                            mru.replaceUsedDoc(docID, distributeSharedDriveId, collaboDocID, copiedDocID, false, NtMRUDocList.FeedFrom.SDRIVE);
                        }

                        // The source is deleted only here, after collaborizeNote returned, so any
                        // failure during conversion leaves the original note in storage. Its
                        // recent-notes entry is removed with it.
                        if (deleteCurrentDoc)
                        {
                            DmDocumentManager.getInstance().deleteDocument(docID);
                            mru.removeUsedDoc(docID);
                        }
                        
                        if (distributeSharedDriveId != null)
                        {
                            String pageStoreId = null;

                            // pageStoreId is set only when the source note was on no drive, or on
                            // the same drive object as the target. Otherwise null is passed to
                            // simpleDriveAutoSync.
                            if ((driveID == null) || (driveID == distributeSharedDriveId))
                            {
                                pageStoreId = distributeSharedDriveId;
                            }

                            // When the auto sync reports that it ran, the distribute command info
                            // is set to plain CMD_COLLABO_DISTRIBUTE with no details.
                            boolean bSync = MainActivity.simpleDriveAutoSync(UiCurrentActivityManager.getInstance().getCurrentActivity(), pageStoreId);
                            if(bSync){
                                NsCollaboManager.getInstance().setDistributeCommandInfo(NtCommand.CMD_COLLABO_DISTRIBUTE, null);
                            }

                        }
                        
                        // The editor opened on the new ID is the one genericEditDocument switches
                        // to. The encryptor chosen in the create dialog is attached when present.
                        NtDocumentEditor docEditor = (NtDocumentEditor)docManager.editDocument(collaboDocID);
                        
                        if (encryptor != null)
                        {
                            docEditor.setEncryptor(encryptor);
                        }
                        
                        return docEditor;
                    }
                },
                // discardOption
                NtEditorWindowController.DiscardOption.Auto,
                // editOperation
                NtEditorWindowController.EditOperation.Collaborize,
                // objectDropPoint
                null, // Point
                // dropObjectDictionary
                null, // Map<String, Object>
                // uncolloaboratizeBeforeRetry
                true // boolean
        );
    }

    /**
     * Builds the shared copy of a note from its stored binary. The steps are: export to the temp
     * file, restore the model tree, rebuild the root as a shared note, write it back, import it as
     * a new document, and optionally copy it to a shared drive. Returns a map whose copiedDocID is
     * null when no drive was given. Any failure throws CmException, and the source document is
     * only read, never written.
     */
    static Map<String, String> collaborizeNote(
            String docID,
            NsCollaboBasicSettings basicSettings,
            String passwordHash,
            String title,
            String driveID,
            String distributeSharedDriveId,
            List<String> distributeSharedDriveTags)
    {
        Map<String, String> result = new HashMap<String, String>();
        
        DmDocumentManager docManager = DmDocumentManager.getInstance();
        File tmpDir = CmUtils.getTemporaryDataDirectory();
        // Same location as tmpDir plus the fixed name; both export branches below write to this
        // one file.
        File tempCollabo = new File(CmUtils.getTemporaryDataDirectory(), COLLABO_TEMP_FILENAME);
        
        // 作業フォルダをクリア
        CmUtils.deleteDirOrFile(tempCollabo);

        try
        {
            // A note stored on a drive is exported by that drive's document manager straight to
            // the file path. A local note goes through DmDocumentManager with a directory and a
            // file name.
            if (driveID != null)
            {
                SdDriveDocumentManager sdDm = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveID);
                if (!sdDm.exportDocumentBinaryFromStorage(docID, tempCollabo.getAbsolutePath()))
                {
                    throw new CmException("AP0080", "couldn't export document for collaborize.");
                }
            }
            else
            {
                if (!docManager.exportDocumentBinaryFromStorage(docID, tmpDir, COLLABO_TEMP_FILENAME, false))
                {
                    throw new CmException("AP0049", "couldn't export document for collaborize.");
                }
            }
            
            IModelManager modelManager = ModelManagerFactory.restoreModelManager(tempCollabo);
            if (modelManager == null)
            {
                throw new CmException("AP0050", "couldn't open document for collaborize.");
            }
            
            try
            {
                // コラボ用のモデルを一式作成
                
                IModel oldRootModel = modelManager.getRootModel();
                // Only a root of model type $freenote can be converted; any other root type is
                // rejected before anything is rewritten.
                if (!"$freenote".equals(oldRootModel.getModelType()))
                {
                    throw new CmException("AP0051", "document is not a note.");
                }
                
                // The fresh $sharenote root gets every property of the old root except !type, so
                // it keeps its own type while all other root data carries over.
                IModel newRootModel = modelManager.newModel("$sharenote");
                
                // プロパティを移す
                List<String> allPropNames = oldRootModel.getAllPropertyNames();
                for (String propName : allPropNames)
                {
                    if (!"!type".equals(propName))
                    {
                        newRootModel.setPropertyWithObject(propName, oldRootModel.getPropertyAsObject(propName));
                    }
                }
                
                // Children are moved, not copied. The next sibling is read before add because add
                // moves the child under the new root.
                for (IModel childModel = oldRootModel.getFirstChild(); childModel != null; )
                {
                    IModel nextChildModel = childModel.getNextSibling();
                    newRootModel.add(childModel);
                    childModel = nextChildModel;
                }
                
                // The old root is destroyed only after the swap, when its children have already
                // been moved out of it.
                modelManager.replaceRootModel(newRootModel);
                
                oldRootModel.destroy();
                
                // A null hash deletes any password left from the source, so the shared note is
                // protected only when a hash was supplied.
                if (passwordHash != null)
                {
                    newRootModel.setProperty("password", passwordHash);
                }
                else
                {
                    newRootModel.deleteProperty("password");
                }
                
                // A temporary SettingsManager over the new root gives typed access to the share
                // settings. It is destroyed once they are written.
                SettingsManager docSettingsManager = new SettingsManager();
                docSettingsManager.init(newRootModel, NtFactoryMaps.createDocumentSettingsFactory());
                
                NsCollaboSettings docCommonSettings = (NsCollaboSettings)docSettingsManager.getSettings("MMJNsShareSettings");
                // Copies the chosen basic settings in and starts the seed revision at 1 for the
                // new shared document.
                docCommonSettings.overwriteBasicSettingsFrom(basicSettings);
                docCommonSettings.setSeedRevision(1);
                
                IModel docMetaDataModel = newRootModel.getPropertyAsModel("docMetaData");
                if (docMetaDataModel != null)
                {
                    // A set template flag is cleared, and the given title replaces the stored one.
                    // Without a docMetaData model both steps are skipped.
                    if (docMetaDataModel.getPropertyAsBool("template", false))
                    {
                        docMetaDataModel.setPropertyWithObject("template", false);
                    }
                    docMetaDataModel.setProperty("title", title);
                }
                
                docSettingsManager.destroy();

                // Writes the rewritten tree back to state data before close, so the import below
                // reads the converted note rather than the exported one.
                modelManager.ensureSavedToStateData(new ModelManagerSaveContext());
            }
            finally
            {
                modelManager.close();
            }
            
            // Imported as a new local document with its own ID; the source keeps its ID and
            // content.
            String newDocID = docManager.importDocumentBinaryToStorage(tempCollabo, null);
            result.put("newDocID", newDocID);
            
            if (distributeSharedDriveId != null)
            {
                // The copy may yield null. Both keys are always put into the map, so callers can
                // test copiedDocID for null.
                String copiedDocID = copyDocumentToSharedDrive(newDocID, distributeSharedDriveId, distributeSharedDriveTags);
                result.put("copiedDocID", copiedDocID);
            }
            else
            {
                result.put("copiedDocID", null);
            }
        }
        finally
        {
            // Runs on success and on failure alike, so the temp file never outlives the call.
            CmUtils.deleteDirOrFile(tempCollabo);

            // Also runs in the finally block: when protocol version 3 is supported and the
            // NtDocument flag is not yet on, setAsAzami turns it on, even if the conversion
            // failed.
            if (!NtDocument.isAzami() && NsCollaboManager.getInstance().isSupportedProtocolVersion(3))
            {
                NtDocument.setAsAzami();
            }
        }
        
        return result;
    }

    /**
     * Asks the drive's document manager to copy a local document into the drive, with the given
     * tags or an empty list when null. The success block reads documentId from its argument map
     * into a Mutable, which is returned. If the failure block ran instead, or reading the map
     * threw, the error is logged and the returned value stays null.
     */
    static String copyDocumentToSharedDrive(String docId, String driveId, final List<String> list)
    {
        final Mutable<String>   copiedDocID = new Mutable<String>(null); 
        final SdDriveDocumentManager  sdDM = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
        sdDM.copyDocumentFromLocalDrive(docId, list == null ? new ArrayList<String>() : list,
            new SdSuccessBlock()
            {
                @Override
                public Void call()
                {
                    try
                    {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> dic = this.getArgument();
                        copiedDocID.setValue((String)dic.get("documentId"));
                    }
                    catch(Throwable e)
                    {
                        CmLog.error(e, "Failed to link share note.");
                    }
                    
                    return null;
                }
            }, 
            new SdFailureBlock()
            {
                @Override
                public Void call()
                {
                    CmLog.error("Failed to copyDocumentFromLocalDrive");
                    return null;
                }            
            }
        );
        
        return copiedDocID.getValue();
    }
    
    /**
     * With afterCreateRoom set, the distribute info saved during room creation is used up: it is
     * read, cleared at once so it serves only one call, and its command picks the delivery way.
     * Otherwise, or when no info was saved, a non-cancelable list dialog lets the user choose.
     */
    public static void handleCollaboDistribute(
            boolean afterCreateRoom)
    {
        if (afterCreateRoom)
        {
            // ルーム作成後の送る
            NsCollaboManager            manager = NsCollaboManager.getInstance();
            Map<String, Object>         infoDic = manager.getDistributeCommandInfo();
            
            manager.clearDistributeCommandInfo();
            
            if (infoDic != null)
            {
                NtCommand       command = (NtCommand)infoDic.get("distributeCommand");
                if (command == null)
                {
                    // If the saved info has no command, the call ends here and no dialog is shown.
                    return;
                }
                
                // Optional recipients for the chosen way; may be null.
                final String[]  addressArray = (String[])infoDic.get("distributeAddressArray");
                
                // Each case hands its work to ensureRunOnBackground. A command other than these
                // three falls through to the return below and does nothing.
                switch (command)
                {
                    case CMD_COLLABO_DISTRIBUTE_BY_SHAREDDRIVE:
                    {
                        CmTaskManager.getInstance().ensureRunOnBackground(
                            // runBlock
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    NsCollaboUtils.showAlertMessage(R.string.CreateShareNoteDlg_Guidance_For_SharedDrive);
                                }
                            }, 
                            // completeBlock
                            null, 
                            // errorBlock
                            null
                        );
                        
                        break;
                    }

                    case CMD_COLLABO_DISTRIBUTE_BY_APPLICATION:
                    {
                        CmTaskManager.getInstance().ensureRunOnBackground(
                            // runBlock
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    handleCollaboDistributeByApplication(addressArray);
                                }
                            }, 
                            // completeBlock
                            null, 
                            // errorBlock
                            null
                        );
                        
                        break;
                    }
                    
                    case CMD_COLLABO_DISTRIBUTE_URL_BY_APPLICATION:
                    {
                        CmTaskManager.getInstance().ensureRunOnBackground(
                            // runBlock
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    handleCollaboDistributeUrlByApplication(true, addressArray);
                                }
                            }, 
                            // completeBlock
                            null, 
                            // errorBlock
                            null
                        );
                        
                        break;
                    }
                }
                
                // Returning here keeps the manual choice dialog from also appearing after an
                // automatic distribute.
                return;
            }
        }
        
        // ダイアログを出して送り方を選択
        Activity currentActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();
        
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(currentActivity, R.style.UiAlertDialogTheme);
        
        alertDialogBuilder.setTitle(R.string.Msg_Distribute_ShareNote);
        
        Resources resource = CmUtils.getApplicationContext().getResources();
        // The third item is only a cancel label. After room creation it reads as skipping the
        // send; otherwise it is a plain cancel.
        String[] items =
        {
            resource.getString(R.string.SendWindow_Application),
            resource.getString(R.string.ShareMenu_Distribute_URL_By_Application),
            resource.getString((afterCreateRoom ? R.string.ShareMenu_Distribute_Note_Cancel : R.string.Msg_CANCEL)),
        };
        
        alertDialogBuilder.setItems
        (
                items,
                new AlertDialog.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Item 0 shares the note file, and item 1 shares an uploaded URL after a
                        // confirmation. Item 2 has no case, so it only closes the dialog.
                        switch (which)
                        {
                            case 0:
                            {
                                handleCollaboDistributeByApplication();
                                break;
                            }
                            
                            case 1:
                            {
                                handleCollaboDistributeUrlByApplication();
                                break;
                            }
                        }
                    }
                 }
        );
        
        // Not cancelable, so the dialog closes only through one of its three items.
        alertDialogBuilder.setCancelable(false);
        
        UiAlertDialog       alertDialog = new UiAlertDialog(alertDialogBuilder);
        alertDialog.show(currentActivity.getFragmentManager(), "handleCollaboDistribute");
    }
    
    /**
     * Shares the note file with no preset recipients.
     */
    public static void handleCollaboDistributeByApplication()
    {
        handleCollaboDistributeByApplication(null);
    }
    
    /**
     * Exports the open note through NtShare.shareAsAtshare with optional recipients. Returns
     * silently if there is no editor, editor page or document.
     */
    public static void handleCollaboDistributeByApplication(String[] addressArray)
    {
        NtEditorWindowController    editorWindow = NtEditorWindowController.getInstance();
        if (editorWindow == null)
        {
            return;
        }
        
        Activity    activity = editorWindow.getEditorPage();
        if (activity == null)
        {
            return;
        }
        
        NtDocument doc = editorWindow.getDocument();
        if (doc == null)
        {
            return;
        }
        
        NtShare.shareAsAtshare(doc, addressArray);
    }
    
    /**
     * Exports the open note on a background thread to an .atshare file named after its title, in
     * NtShare's temp folder. The finally block calls completionAction once: with true and the path
     * on success, or with false and null on any failure, including the early return after an error
     * dialog. Without an editor or document, no job starts and completionAction is never called.
     */
    static
    void createInvitationCollaboFileWithCompletionBlock(final INsCreateCollaboFileCompletionAction completionAction)
    {
        final NtEditorWindowController      editorViewController = NtEditorWindowController.getInstance();
        
        if (editorViewController == null)
        {
            return;
        }
        
        NtDocument doc = editorViewController.getDocument();
        if (doc != null)
        {
            CmTaskManager.getInstance().runOnBackground(
                // runBlock
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        boolean     bSuccess = false;
                        String      filePath = null;
                        
                        try
                        {
                            String title = doc.getDocumentTitleForFileName();
                            // For a title of Minutes, the file is Minutes.atshare.
                            String fileName = String.format("%s%s", title, ".atshare");
                            File file = new File(NtShare.getTempFolder(), fileName);
                            String msg = null;
                            
                            try
                            {
                                StringBuffer error = new StringBuffer();

                                // On a false result, the message is the exporter's own text if it
                                // filled the buffer, else the generic export error string. An
                                // exception also maps to the generic string.
                                boolean success = doc.exportAsHayabusadoc(file, null, error, null, true, false, VcRecordingsDef.VcConvOption.SHARED);

                                if (!success)
                                {
                                    if (error.length() > 0)
                                    {
                                        msg = error.toString();
                                    }
                                    else
                                    {
                                        msg = CmUtils.loadString(R.string.Msg_ExportError);
                                    }
                                }
                            }
                            catch (Throwable e)
                            {
                                CmLog.error(e, "NtShare#shareAsShare: caught an unexpected exception.");
                                    
                                msg = CmUtils.loadString(R.string.Msg_ExportError);
                            }
                            
                            if (msg != null)
                            {
                                final String errorMsg = msg;

                                //エラーメッセージを表示
                                CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() 
                                {
                                    @Override
                                    public void run() 
                                    {
                                        CmUtils.confirmDialog(errorMsg,
                                                              CmUtils.loadString(R.string.app_name), null);
                                    }
                                });

                                // bSuccess is still false here, so the finally block reports
                                // failure with a null path.
                                return;
                            }
                            
                            bSuccess = true;
                            filePath = file.getAbsolutePath();
                        }
                        finally
                        {
                            completionAction.onFileCompleted(bSuccess, filePath);
                        }
                    }
                }
            );
        }
    }
    
    /**
     * Menu path: asks the user to confirm before uploading.
     */
    public static void handleCollaboDistributeUrlByApplication()
    {
        handleCollaboDistributeUrlByApplication(false, null);
    }
    
    /**
     * Offline shows a notice and stops. Online, isDirect skips the yes/no confirmation. The
     * post-room-creation flow passes true and the menu passes false.
     */
    public static void handleCollaboDistributeUrlByApplication(
            boolean isDirect,
            final String[] addressArray)
    {
        if (!LbInAppPurchaseUtils.isNetworkAvailable())
        {
            CmUtils.confirmDialog(
                R.string.AnytimeNotify_Dialog_Msg_Offline,
                R.string.ShareMenu_Distribute_URL_By_Application,
                null
            );
        }
        else
        {
            if (isDirect)
            {
                handleCollaboDistributeUrlByApplicationDirect(addressArray);
            }
            else
            {
                // The listener is the yes action; declining does nothing.
                CmUtils.yesNoDialog(R.string.Msg_Distribute_ShareNote_Url_To_Application, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handleCollaboDistributeUrlByApplicationDirect(addressArray);
                    }
                }, false);
            }
        }
    }
    
    /**
     * Uploads the shared-note file. When a non-empty URL comes back, the URL is shared as text
     * with the given recipients. A null or empty URL, or no open editor page at that point, ends
     * silently.
     */
    public static void handleCollaboDistributeUrlByApplicationDirect(
            final String[] addressArray)
    {
        // 一旦アップローダにアップロードする
        
        uploadCollaboFileToGalleryWithCompletionBlock
        (
            // completionBlock
            new INsCollaboBgTaskForPostGalleryCompleteAction()
            {
                @Override
                public void action(String url)
                {
                    if (url != null && !url.isEmpty())
                    {
                        NtEditorWindowController    editorWindow = NtEditorWindowController.getInstance();
                        if (editorWindow == null)
                        {
                            return;
                        }
                        
                        Activity    activity = editorWindow.getEditorPage();
                        if (activity == null)
                        {
                            return;
                        }
                        
                        NtShare.shareAsText(url, addressArray);
                    }
                }
            }
        );
    }
    
    /**
     * Chains file creation and upload. Once the .atshare file exists, an
     * NsCollaboBgTaskForPostGallery task gets the room ID, file path, thumbnail bytes, title and
     * the caller's completion action. The task's afterAction deletes the temp file and logs any
     * error. If the export failed, nothing is uploaded and completionAction is not called.
     */
    static
    void uploadCollaboFileToGalleryWithCompletionBlock(final INsCollaboBgTaskForPostGalleryCompleteAction completionAction)
    {
        final NtEditorWindowController      editorViewController = NtEditorWindowController.getInstance();
        
        if (editorViewController == null)
        {
            return;
        }
        
        createInvitationCollaboFileWithCompletionBlock
        (
                new INsCreateCollaboFileCompletionAction()
                {
                    @Override
                    public void onFileCompleted(
                            boolean bSuccess,
                            final String filePath)
                    {
                        if (bSuccess)
                        {
                            final INsCollaboAction      afterAction = new INsCollaboAction()
                            {
                                @Override
                                public void action(boolean isCancelled)
                                {
                                    try
                                    {
                                        // 一時ファイル削除
                                        File    fileStorage = new File(filePath);
                                        
                                        CmUtils.deleteDirOrFile(fileStorage);
                                    }
                                    catch (Throwable e)
                                    {
                                        CmLog.error(e, "uploadCollaboFileToGalleryWithCompletionBlock:afterAction");
                                    }
                                }
                            };
                            
                            // ルームID
                            String      roomId = NsCollaboManager.getInstance().roomId();
                            
                            // The live room ID from the manager is preferred. Only when it is null
                            // is the ID stored in the note's share settings read instead.
                            if (roomId == null)
                            {
                                // ドキュメントから取得
                                NtDocumentEditor        docEditor = editorViewController.getDocument().getDocumentEditor();
                                IModelManager           modelManager = docEditor.getModelManager();
                                SettingsFactory         settingsFactory = NtFactoryMaps.createDocumentSettingsFactory();
                                IModel                  rootModel = modelManager.getRootModel();
                                SettingsManager         docSettingsManager = new SettingsManager();
                                
                                // init and destroy are paired in try/finally, so the temporary
                                // settings manager is released even if reading the room ID fails.
                                try
                                {
                                    docSettingsManager.init(rootModel, settingsFactory);
                                    
                                    NsCollaboSettings   collaboSettings = (NsCollaboSettings)docSettingsManager.getSettings("MMJNsShareSettings");
                                    
                                    // ルームを取得
                                    roomId = collaboSettings.getRoomId();
                                }
                                finally
                                {
                                    docSettingsManager.destroy();
                                }
                            }
                            
                            // アップロード
                            
                            final NsCollaboBgTaskForPostGallery bgTask = new NsCollaboBgTaskForPostGallery(afterAction, completionAction);
                            
                            bgTask.roomId = roomId;
                            bgTask.shareFile = filePath;
                            
                            // サムネイル：先頭ページのスナップショット、取れなければアイコン画像を使う
                            byte [] thumbData = null;
                            try
                            {
                            	// A snapshot of page 0 is taken on the UI thread and PNG-encoded,
                            	// and the bitmap is recycled after encoding. Any exception inside
                            	// or around the call leaves thumbData null.
                            	thumbData = CmTaskManager.getInstance().runOnUIThread(new Callable<byte[]>() {
                                            public byte [] call(){
                                            	byte [] thumbnail = null;
                                            	try{
		    	                                        Bitmap nbmp = editorViewController.getMainSheet().getPage(0).takeSnapshot(2, false);
		    	                                        Blob noteImage = ImageUtils.createBlobFromBitmap(nbmp, Bitmap.CompressFormat.PNG);
		    	                                        nbmp.recycle();
		    	                                        thumbnail = noteImage.getData();
                                            	}catch(Exception e){
                                            		//生成失敗は無視
                                            	}
		    	                                return thumbnail;
                                            }
                                	});
                            }
                            catch(Exception e)
                            {
                                // 生成失敗は無視
                            }
                            // Fallback thumbnail: the document's icon image file, read whole, with
                            // its MIME type taken from the file.
                            if(thumbData == null){
                                String thumbPath = DmDocumentManager.getInstance().getDocumentIconImagePath(editorViewController.getDocument().getDocumentID());
                                File thumbFile = new File(thumbPath);
                                Blob thumbImage = new Blob(CmUtils.loadFileInBuffer(thumbFile), CmUtils.getMimeType(thumbFile));

                                thumbData = thumbImage.getData();
                            }
                            
                            bgTask.thumbnailData = thumbData;
                            
                            
                            bgTask.title = editorViewController.getDocument().getDocumentTitle();
                            
                            bgTask.doInBackground();
                        }
                    }
                }
        );
    }
    
    /**
     * The four role handlers pass true to take a role and false to give it up; NsCollaboManager
     * carries out the change.
     */
    public static void handleCollaboBecomePresenter()
    {
        NsCollaboManager.getInstance().changePresenter(true);
    }
    
    public static void handleCollaboResignPresenter()
    {
        NsCollaboManager.getInstance().changePresenter(false);
    }
    
    public static void handleCollaboBecomeClerk()
    {
        NsCollaboManager.getInstance().changeClerk(true);
    }
    
    public static void handleCollaboResignClerk()
    {
        NsCollaboManager.getInstance().changeClerk(false);
    }
    
    public static void handleCollaboManageMember()
    {
        // Member management starts by fetching room info for the current room ID, with a null
        // action.
        NsCollaboBgTaskForGetRoomInfo bgTask = new NsCollaboBgTaskForGetRoomInfo(null);
        bgTask.roomId = NsCollaboManager.getInstance().roomId();
        bgTask.doInBackground();
    }
    
    public static void handleCollaboSettings()
    {
        // Menu path: settings are shown outside startup, with the nickname field, and with no
        // follow-up action.
        showCollaboSettings(false, true, null);
    }        
        
    /**
     * Opens the share settings dialog on the current activity. A null action leaves the dialog's
     * own m_action as it is. Does nothing without a current activity.
     */
    static void showCollaboSettings(final boolean isStartup, final boolean inputNickName, final INsCollaboAction action)
    {
        final Activity currentActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();
        if (currentActivity != null)
        {
            final NsCollaboSettingsDialog dlg = new NsCollaboSettingsDialog();
            
            dlg.m_isStartup = isStartup;
            dlg.m_inputNickName = inputNickName;
            if (action != null)
            {
                dlg.m_action = action;
            }
            
            dlg.show(currentActivity.getFragmentManager(), "CollaboSettings");
        }        
    }        
    
    public static void handleCollaboNewNormalDocument()
    {
        // allDataを検査する必要あり
        
        boolean existUpdateBooth = false;
        
        // Creates a plain-note copy of the open shared note. When receiving all data is enabled
        // and the share settings report updated pages, the user picks one of three answers. Yes
        // receives everything first, No converts right away, and Cancel stops. Without updated
        // pages, the conversion starts at once.
        NtEditorWindowController   editorViewController = NtEditorWindowController.getInstance();
        if (editorViewController != null)
        {
            NtCommandManager commandManager = editorViewController.getCommandManager();
            if (commandManager != null)
            {
                if (commandManager.isCommandSurelyEnabled(NtCommand.CMD_COLLABO_RECEIVE_ALL_DATA))
                {
                    NsCollaboSettings   collaboSettings = (NsCollaboSettings)editorViewController.getDocument().getDocumentSettingsForType("MMJNsShareSettings");
                    if (collaboSettings != null)
                    {
                        existUpdateBooth = collaboSettings.existUpdatedBooth();
                    }
                }
            }
        }
        
        // 受信実行後の処理
        final INsCollaboAction      afterAction = new INsCollaboAction()
        {
            @Override
            public void action(boolean isCancelled)
            {
                if (!isCancelled)
                {
                    // The conversion runs in the background. An exception inside it is logged and
                    // shown as an alert; one raised while scheduling is only logged.
                    try
                    {
                        CmTaskManager.getInstance().ensureRunOnBackground(
                            // runBlock
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try 
                                    {
                                    	createAndEditNormalDocumentFromCollaboFile();
                                    }
                                    catch (Throwable e)
                                    {
                                    	CmLog.error(e, "createAndEditNormalDocumentFromCollaboFile");
                                    	NsCollaboUtils.showAlertMessage(e.getLocalizedMessage());
                                    }
                                }
                            }, 
                            // completeBlock
                            null, 
                            // errorBlock
                            null
                        );
                    }
                    catch (Throwable e)
                    {
                        CmLog.error(e, "handleCollaboNewNormalDocument");
                    }
                }
            }
        };
        
        if (existUpdateBooth)
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(NtEditorWindowController.getCurrentActivity(), R.style.UiAlertDialogTheme);
            alert.setMessage(R.string.Share_Check_Receive_All_Page_Data);
            // Yes goes through collaboReceiveAllDataExec, whose ReceiveAllDataFinished wrapper
            // calls afterAction only after a successful receive.
            alert.setPositiveButton(R.string.Msg_YES, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    // 全データを受信してから実行
                    NsCollaboCommand.collaboReceiveAllDataExec(afterAction);
                }
            });
            alert.setNeutralButton(R.string.Msg_NO, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    // 受信せずに実行
                    afterAction.action(false);
                }
            });
            // Cancel has no listener, so the conversion never starts.
            alert.setNegativeButton(R.string.Msg_CANCEL, null);
            alert.setCancelable(false);
            UiAlertDialog alertDialog = new UiAlertDialog(alert);
            Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
            alertDialog.show(act.getFragmentManager(), "handleCollaboNewNormalDocument");
        }
        else
        {
            afterAction.action(false);
        }
    }
    
    // 共有ノートを通常ノートに変換したコピーを作成して開く
    static void createAndEditNormalDocumentFromCollaboFile()
    {
        // Each check throws CmException if it fails: an editor must exist, its note must be
        // shared, and the editor page must be open. The note's encryptor is captured, so the plain
        // copy opened in the prepare block gets the same encryptor.
        final DmDocumentManager docManager = DmDocumentManager.getInstance();
        final NtEditorWindowController editorWindow = NtEditorWindowController.getInstance();
        if (editorWindow == null)
        {
            throw new CmException("AP0066", "editor not found.");
        }
        
        if (!editorWindow.getDocument().isCollabo())
        {
            // normal file cannot be converted to normal file.
            throw new CmException("AP0067", "editing document is not a collabo file.");
        }
        
        final INtEditor editorActivity = editorWindow.getEditorDelegate();
        if (editorActivity == null)
        {
            throw new CmException("AP0068", "editor page is already closed.");
        }
        
        // パスワードがかかっていたらもう一度開いた時にもかけるため、登録する。
        String docID = editorWindow.getDocumentID();

        PBE encryptor = editorWindow.getDocument().getEncryptor();

        // Same save-on-end flag as in the collaborize path, here looked up by ID alone.
        if (docManager.isNewOpenDocument(docID)) {
            editorWindow.getDocument().setSaveOnEnd(true);
        }

        editorWindow.genericEditDocument
        (
                // prepareEditBlock
                new NtEditorWindowController.IPrepareDocumentEditor()
                {
                    @Override
                    public NtDocumentEditor createDocumentEditor()
                    {
                        // uncollaborizeNote imports the plain copy and returns its new ID; the
                        // shared note itself stays in storage.
                        String collaboDocID = uncollaborizeNote(docID);
                        
                        NtDocumentEditor docEditor = (NtDocumentEditor)docManager.editDocument(collaboDocID);

                        if (encryptor != null)
                        {
                            docEditor.setEncryptor(encryptor);
                        }

                        return docEditor;
                    }
                },
                // discardOption
                NtEditorWindowController.DiscardOption.Auto,
                // editOperation
                NtEditorWindowController.EditOperation.Edit,
                // objectDropPoint
                null, // Point
                // dropObjectDictionary
                null, // Map<String, Object>
                // uncolloaboratizeBeforeRetry
                true // boolean
        );
    }
    
    /**
     * Mirror of collaborizeNote. It exports the shared note to a temp file, rebuilds the root as
     * $freenote, drops share-specific data, saves, and imports the result as a new document whose
     * ID is returned. Any failure throws CmException, and the temp file is deleted in every case.
     */
    static
    String uncollaborizeNote(String docID)
    {
        DmDocumentManager docManager = DmDocumentManager.getInstance();
        File tmpDir = CmUtils.getTemporaryDataDirectory();
        File tempNormalNote = new File(tmpDir, TEMP_UNCOLLABO_FILENAME);

        String newDocID = null;
        try
        {
            // Unlike collaborizeNote, export always goes through local storage; there is no drive
            // branch.
            if (!docManager.exportDocumentBinaryFromStorage(docID, tmpDir, TEMP_UNCOLLABO_FILENAME, false))
            {
                throw new CmException("AP0068", "couldn't export document for uncollaborize.");
            }
            
            IModelManager modelManager = ModelManagerFactory.restoreModelManager(tempNormalNote);
            if (modelManager == null)
            {
                throw new CmException("AP0069", "couldn't open document for uncollaborize.");
            }
            
            try
            {
                IModel oldRootModel = modelManager.getRootModel();
            
                // Only a $sharenote root is accepted, so a plain note is rejected before anything
                // is rewritten.
                if (!"$sharenote".equals(oldRootModel.getModelType()))
                {
                    throw new CmException("AP0070", "document is not a collabo note.");
                }

                // ノーマルノートのモデルを一式作成
                IModel newRootModel = modelManager.newModel("$freenote");

                // プロパティを移す
                List<String> allPropNames = oldRootModel.getAllPropertyNames();
                
                for (String propName : allPropNames)
                {
                    if (!"!type".equals(propName))
                    {
                        newRootModel.setPropertyWithObject(propName, oldRootModel.getPropertyAsObject(propName));
                    }
                }

                //コラボの子供をノーマルに持ってくる。
                for (IModel childModel = oldRootModel.getFirstChild(); childModel != null; )
                {
                    // The next sibling is read before the child is moved under the new root, as in
                    // collaborizeNote.
                    IModel nextChildModel = childModel.getNextSibling();
                    newRootModel.add(childModel);                    
                    childModel = nextChildModel;
                }
                
                modelManager.replaceRootModel(newRootModel);
                
                //元のモデルはいらないので破棄。
                oldRootModel.destroy();

                //ここでcollabo用の設定もコンバートする
                SettingsManager docSettingsManager = new SettingsManager();
                //新しいほうにセット
                docSettingsManager.init(newRootModel, NtFactoryMaps.createDocumentSettingsFactory());
                //collaboの設定を削除
                docSettingsManager.resetSettings("MMJNsShareSettings");
                // resetSettings is applied to MMJNsShareSettings before destroy, so the share
                // settings are reset in the new root rather than carried over.
                docSettingsManager.destroy();

                // The canonicalPageList property is removed from the copy.
                newRootModel.deleteProperty("canonicalPageList");

                // Chat data is first unlinked from the root. Then each model in its chatdata list
                // and the container itself are destroyed, and entries that are not models are
                // skipped.
                IModel chatModel = newRootModel.getPropertyAsModel("chatdata");
                if(chatModel != null){
                    newRootModel.deleteProperty("chatdata");

                    List<Object> chatList = chatModel.getPropertyAsList("chatdata");
                    if(chatList != null){
                        for(Object chatItemModel : chatList){
                            if(chatItemModel instanceof IModel){
                                ((IModel)chatItemModel).destroy();
                            }
                        }
                    }

                    chatModel.destroy();
                }

                //全ページからプライベートレイヤーを削除する
                for (IModel pageModel = newRootModel.getFirstChild(); pageModel != null; )
                {
                    // Per page, private layers are removed and currentLayer is remapped; -1 is the
                    // default when the property is missing.
                    int currentLayerIndex = pageModel.getPropertyAsInt("currentLayer", -1);
                                        
                    int privateLayerIndex = -1;
                    int editLayerIndex = -1;
                    int layerIndex = 0;
                    
                    // layerIndex tracks positions after removal: a removed layer decrements it, so
                    // the following increment leaves the next layer on the same index. Example:
                    // layers edit, private, ink with currentLayer 2 give editLayerIndex 0,
                    // privateLayerIndex 1, and ink at index 1; since 2 > 1, currentLayer becomes
                    // 1.
                    for (IModel layerModel = pageModel.getFirstChild(); layerModel != null;  )
                    {
                        IModel nextLayerModel = layerModel.getNextSibling();

                        String layerType = layerModel.getPropertyAsString("layerType");
                        if ("system:private".equals(layerType))
                        {
                            // With several private layers, only the index of the last one met is
                            // kept for the remap below.
                            privateLayerIndex = layerIndex;
                            
                            pageModel.remove(layerModel);
                            layerModel.destroy();
                            --layerIndex;
                        }
                        else if ("system:edit".equals(layerType))
                        {
                            editLayerIndex = layerIndex;
                        }
                        
                        layerModel = nextLayerModel;
                        ++layerIndex;
                    }
                    
                    // If the current layer was the private one, the edit layer index is written,
                    // or -1 when no edit layer was seen. A page without a currentLayer property
                    // and without a private layer also matches, since both values are -1.
                    if (currentLayerIndex == privateLayerIndex)
                    {
                        pageModel.setProperty("currentLayer", editLayerIndex);
                    }
                    else if (privateLayerIndex >= 0 && currentLayerIndex > privateLayerIndex)
                    {
                        pageModel.setProperty("currentLayer", currentLayerIndex - 1);
                    }
                    
                    // Pages are never removed here, so the next page is read after processing
                    // rather than before.
                    pageModel = pageModel.getNextSibling();
                }
                modelManager.ensureSavedToStateData(new ModelManagerSaveContext());
            }
            finally
            {
                modelManager.close();
            }

            newDocID = docManager.importDocumentBinaryToStorage(tempNormalNote, null);
        }
        finally
        {
            CmUtils.deleteDirOrFile(tempNormalNote);
        }

        return newDocID;
    }
    
    public static void handleCollaboReceiveAllData()
    {
        // Asks the user to confirm, then receives all data with no follow-up action.
        CmUtils.yesNoDialog(R.string.Msg_ShareAllPageDataConfirm, 0, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                collaboReceiveAllDataExec(null);
            }
        }, false);
    }                    

    /**
     * Fetches the latest content of every updated page except the current one. It scans all pages
     * and picks those whose ID is in the settings' updated-booth list. It also rebuilds the full
     * page ID list for validateUpdatedBoothIdArray, and the info icons are refreshed when that
     * returns true. Without an editor, main sheet or document, afterAction gets true at once.
     */
    public static void collaboReceiveAllDataExec(final INsCollaboAction afterAction)
    {
        // 開いているコラボノートの最新データを受信
        
        NtNoteController            mainSheet = null;
        NtDocument                  document = null;
        NtEditorWindowController    editorViewController = NtEditorWindowController.getInstance();
        if (editorViewController != null)
        {
            mainSheet = editorViewController.getMainSheet();
            document = editorViewController.getDocument();
        }
        
        if (mainSheet != null && document != null)
        {
            NsCollaboSettings                   collaboSettings = (NsCollaboSettings)document.getDocumentSettingsForType("MMJNsShareSettings");
            NtPageController                    currentPage = mainSheet.getCurrentPage();
            int                                 pageCount = mainSheet.getNumberOfPages();
            ArrayList<NtPageController> targetPages = new ArrayList<NtPageController>(pageCount - 1);
            int                                 index;
            ArrayList<Object>                   pageIdArray = new ArrayList<Object>(pageCount);
            
            // カレントページ以外
            for (index = 0; index < pageCount; ++index)
            {
                NtPageController    pageController = mainSheet.getPage(index);
                // The current page is left out of the targets, but its ID still goes into
                // pageIdArray.
                if (pageController != currentPage)
                {
                    if (isUpdatedBoothId(pageController.getPageId(), collaboSettings))
                    {
                        targetPages.add(pageController);
                    }
                }
                
                // ページIDを再収集
                pageIdArray.add(pageController.getPageId());
            }
            
            // With null settings no page is targeted, because isUpdatedBoothId returns false, and
            // the validation is skipped.
            if (collaboSettings != null && collaboSettings.validateUpdatedBoothIdArray(pageIdArray))
            {
                updatePageInfoIcon();
            }
            
            final ReceiveAllDataFinished    onFinished = new ReceiveAllDataFinished();
            
            NsCollaboBgTaskForReceiveAllData    bgTask = new NsCollaboBgTaskForReceiveAllData(onFinished);
            
            // The wrapper gets its task after construction because the task needs the wrapper in
            // its constructor; the wrapper reads the task's result when it is called back.
            onFinished.setBgTask(bgTask);
            onFinished.setAfterAction(afterAction);
            
            bgTask.setTargetPageControllers(targetPages);
            bgTask.doInBackground();
            
        }
        else
        {
            if (afterAction != null)
            {
                afterAction.action(true);
            }
        }
    }
    
    public static void handleCollaboBrowseOwnerSite()
    {
        // Offline shows a notice; online starts the owner-tool task with no follow-up.
        if (!LbInAppPurchaseUtils.isNetworkAvailable())
        {
            CmUtils.confirmDialog(
                R.string.AnytimeNotify_Dialog_Msg_Offline,
                R.string.ShareMenu_Browse_Owner_Site,
                null
            );
        }
        else
        {
            NsCollaboBgTaskForOwnerTool bgTask = new NsCollaboBgTaskForOwnerTool(null);
            bgTask.doInBackground();
        }
    }
    
    public static void handleCollaboDisableWriteAccess()
    {
        changeRoomMode(true);
    }
    
    public static void handleCollaboEnableWriteAccess()
    {
        changeRoomMode(false);
    }
    
    /**
     * Read-only and free mode share one path: a yes/no dialog with matching text, then
     * NsCollaboBgTaskForUpdateRoomMode for the current room ID. Text focus is released before the
     * task starts.
     */
    public static void changeRoomMode(final boolean isReadOnly)
    {
        CmUtils.yesNoDialog((isReadOnly ? R.string.UpdateRoomMode_Msg_For_ReadOnly : R.string.UpdateRoomMode_Msg_For_Free), 0, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // カーソルが出ている状態かもしれない。
                UnTextUnitStateManager.sharedInstance().requestKillTextUnitFocus();
                
                NsCollaboBgTaskForUpdateRoomMode task = new NsCollaboBgTaskForUpdateRoomMode(null);
                
                task.roomId = NsCollaboManager.getInstance().roomId();
                task.isReadOnly = isReadOnly;
                
                task.doInBackground();
            }
        }, false);
    }    
    
    public static void handleCollaboSwitchFree()
    {
        changeRoomType(true);
    }
    
    public static void handleCollaboSwitchModerated()
    {
        changeRoomType(false);
    }
    
    /**
     * Same pattern as changeRoomMode, for the room type: true switches to free and false to
     * moderated, after a confirmation.
     */
    public static void changeRoomType(final boolean isCasual)
    {
        CmUtils.yesNoDialog((isCasual ? R.string.UpdateRoomType_Msg_For_Free : R.string.UpdateRoomType_Msg_For_Moderated), 0, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // カーソルが出ている状態かもしれない。
                UnTextUnitStateManager.sharedInstance().requestKillTextUnitFocus();
                
                NsCollaboBgTaskForUpdateRoomType task = new NsCollaboBgTaskForUpdateRoomType(null);
                
                task.roomId = NsCollaboManager.getInstance().roomId();
                task.isCasual = isCasual;
                
                task.doInBackground();
            }
        }, false);
    }    
    
    public static void handleCollaboServiceInfo()
    {
        // Offline shows a notice; online shows the service info dialog in dialog mode on the
        // current activity.
        if (!LbInAppPurchaseUtils.isNetworkAvailable())
        {
            CmUtils.confirmDialog(
                R.string.AnytimeNotify_Dialog_Msg_Offline,
                R.string.ShareServiceInfoDlg_Title,
                null
            );
        }
        else
        {
            final NsCollaboServiceInfoDialog dlg = new NsCollaboServiceInfoDialog();
            dlg.m_isDialogMode = true;
            
            Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();

            dlg.show(act.getFragmentManager(), "NsCollaboServiceInfoDialog");
        }        
    }
    
    static
    void checkCollaboInfoWithAfterAction(INsCollaboAction afterAction)
    {
        // Shorthand with no startup activity, so no startup label is shown or restored.
        checkCollaboInfoWithAfterAction(afterAction, null);
    }
    
    /**
     * Runs the setup chain. It ends by calling afterAction with false when setup is complete, or
     * with true when the user cancelled. Valid device info skips the whole chain. Otherwise, on
     * the UI thread, a StartupActivity shows an initializing label and gets a rollback action that
     * restores its previous label, and then checkUserInfoWithAfterAction takes over.
     */
    public static void checkCollaboInfoWithAfterAction(INsCollaboAction afterAction, Activity startupActivity)
    {
        // コラボの設定が正しく行われているか確認
            
        NsCollaboDeviceInfo deviceInfo = NsCollaboDeviceInfo.getInstance();
        
        if (!deviceInfo.valid())
        {
            // 基本的に初回起動時しか通らない
            
            final NsCollaboDeviceInfo           fDeviceInfo = deviceInfo;
            final INsCollaboAction              fAfterAction = afterAction;
            
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    INsCollaboAction        startupMsgRollbackAction = null;
                    
                    if (startupActivity != null && startupActivity instanceof StartupActivity)
                    {
                        // A null previous text is restored as an empty string.
                        final String prevText = ((StartupActivity)startupActivity).getInfoLabelText();
                        
                        startupMsgRollbackAction = new INsCollaboAction()
                        {
                            @Override
                            public void action(boolean isCancelled)
                            {
                                ((StartupActivity)startupActivity).showInfoLabelTextOnMainThread(prevText != null ? prevText : "");
                            }
                        };
                        
                        ((StartupActivity)startupActivity).showInfoLabelTextOnMainThread((startupActivity.getString(R.string.Share_App_First_Time_Initializing)));
                    }
                    
                    checkUserInfoWithAfterAction(fAfterAction, fDeviceInfo, startupActivity, startupMsgRollbackAction);
                }
            });
        }
        else
        {
            afterAction.action(false);
        }
    }
    
    static
    void checkUserInfoWithAfterAction(
            final INsCollaboAction afterAction,
            final NsCollaboDeviceInfo deviceInfo,
            final Activity startupActivity,
            final INsCollaboAction startupMsgRollbackAction)
    {
        final String nickName = deviceInfo.getNickName();
        // A null or empty nickname opens the settings dialog with the nickname field. An EULA not
        // yet accepted, alone, opens it without that field.
        final boolean inputNickName = (nickName == null || nickName.length() == 0);

        if (inputNickName || !deviceInfo.isConformLatestEULA())
        {
            // まだユーザー設定がされていない(ニックネームの設定、EULAへの同意)
            
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showCollaboSettings(true, inputNickName, new INsCollaboAction()
                    {
                        @Override
                        public void action(boolean isCancelled)
                        {
                            if (isCancelled)
                            {
                                // Cancelling the settings ends the chain with isCancelled true,
                                // and the device-ID step is skipped.
                                afterAction.action(true);
                            }
                            else
                            {
                                checkDeviceId(deviceInfo, afterAction, startupMsgRollbackAction);
                            }
                        }
                    });
                }
            });
        }
        else
        {
            checkDeviceId(deviceInfo, afterAction, startupMsgRollbackAction);
        }
    }
    
    static
    void checkDeviceId(
            final NsCollaboDeviceInfo deviceInfo,
            final INsCollaboAction afterAction,
            final INsCollaboAction startupMsgRollbackAction)
    {
        // A device ID is created through a background task when the ID or the code is null or
        // empty. The product of the lengths is 0 exactly when one of them is empty: for example,
        // ID x1 (length 2) and an empty code (0) give 0. Otherwise the startup label is restored
        // and afterAction gets false directly.
        if (    deviceInfo.getDeviceId() == null
            ||  deviceInfo.getDeviceCode() == null
            ||  (deviceInfo.getDeviceId().length() * deviceInfo.getDeviceCode().length()) == 0)
        {
            // デバイスIDを作成
            
            NsCollaboBgTaskForCreateUniqueID    bgTask = new NsCollaboBgTaskForCreateUniqueID(afterAction);
            // At startup, the task gets the rollback action and shows no message of its own.
            if (startupMsgRollbackAction != null)
            {
                bgTask.startupMsgRollbackAction = startupMsgRollbackAction;
                bgTask.dispMessage = false;
            }
            
            bgTask.doInBackground();
        }
        else
        {
            if (startupMsgRollbackAction != null)
            {
                startupMsgRollbackAction.action(false);
            }
            
            afterAction.action(false);
        }
    }
    
    public static void handleCollaboModeChange(NsCollaboManager.CollaboMode mode)
    {
        // Dispatches only when the requested mode differs from the current one, so a repeated
        // request does nothing.
        NsCollaboManager        manager = NsCollaboManager.getInstance();
        
        if (manager.collaboMode() != mode)
        {
            switch (mode)
            {
                case COLLABO:
                {
                    changeCollaboMode();
                    break;
                }
                
                case PRIVATE:
                {
                    changePrivateMode();
                    
                    break;
                }
            }
        }
    }
    
    /**
     * Switching to shared mode. When online, the manager just changes mode. When offline, a login
     * to the room stored in the note starts, unless a login task is already held. Any other status
     * is ignored.
     */
    public static void changeCollaboMode()
    {
        // オフライン →　オンライン
        
        NsCollaboManager    manager = NsCollaboManager.getInstance();
        NsCollaboManager.ConnectStatus      status = manager.connectStatus();
        
        switch (status)
        {
            case OFFLINE:
            {
                if (s_bgTaskForLogin == null)
                {
                    // オフライン →　オンライン
                    
                    NtEditorWindowController        editorViewController = NtEditorWindowController.getInstance();
                    if (editorViewController != null)
                    {
                        NsCollaboSettings   collaboSettings = (NsCollaboSettings)editorViewController.getDocument().getDocumentSettingsForType("MMJNsShareSettings");
                        if (collaboSettings != null)
                        {
                            final String        roomId = collaboSettings.getRoomId();
                            final String        roomPassword = collaboSettings.getRoomPassword();
                            
                            // A shared note without a room ID stops here with an AssertionError.
                            if (roomId == null)
                            {
                                throw new AssertionError("RoomId is nil...");
                            }
                            
                            // ログイン
                            checkCollaboInfoWithAfterAction(new INsCollaboAction()
                            {
                                @Override
                                public void action(boolean isCancelled)
                                {
                                    // Login runs only after the setup chain succeeded. The task's
                                    // own callback clears s_bgTaskForLogin, so a later switch can
                                    // log in again.
                                    if (!isCancelled)
                                    {
                                        s_bgTaskForLogin = new NsCollaboBgTaskForLogin(new INsCollaboAction()
                                        {
                                            @Override
                                            public void action(boolean isCancelled)
                                            {
                                                NsCollaboCommand.s_bgTaskForLogin = null;
                                            }
                                        });

                                        s_bgTaskForLogin.roomId = roomId;
                                        s_bgTaskForLogin.roomPassword = roomPassword;
                                        
                                        NtUserDefaults      def = NtUserDefaults.getInstance();
                                        // Whether the login task shows its message follows the
                                        // CollaboDispLoginMessage user default, which is true when
                                        // unset.
                                        s_bgTaskForLogin.dispMessage = def.getBoolValue("CollaboDispLoginMessage", true);
                                        
                                        s_bgTaskForLogin.doInBackground();
                                    }
                                }
                            });
                        }
                    }
                }
                break;                
            }
            
            case ONLINE:
            {
                manager.changeMode(NsCollaboManager.CollaboMode.COLLABO);
                break;
            }
        }
    }
    
    static
    void changePrivateMode()
    {
        // オンライン →　オフライン
        
        NsCollaboManager    manager = NsCollaboManager.getInstance();
        
        // Going private needs only the manager's mode change; no background task is started from
        // here.
        manager.changeMode(NsCollaboManager.CollaboMode.PRIVATE);
    }
    
    /**
     * Turns keys of the form user@room into userID/roomID maps for the member-list task. Example:
     * u7@r2 becomes userID u7 and roomID r2, while u7 or a@b@c split into 1 or 3 parts and are
     * dropped. A null key list passes null to the task, not an empty list.
     */
    public static void getNickNamesMapFromServer(
        List<String> nickNamesMapKeyArray,
        INsGetNickNamesMapFromServerAfterAction getNickNamesMapFromServerAfterAction)
    {
        List<Map<String, Object>> memberDicArray = null;
        if (nickNamesMapKeyArray != null)
        {
            memberDicArray = new ArrayList<Map<String, Object>>();
            for (String nickNamesMapKey : nickNamesMapKeyArray)
            {
                String[] set = nickNamesMapKey.split("@");
                if (set.length == 2)
                {
                    Map<String, Object> dic = new HashMap<String, Object>();
                    dic.put("userID", set[0]);
                    dic.put("roomID", set[1]);
                    
                    memberDicArray.add(dic);
                }
            }
        }
        NsCollaboBgTaskForGetMemberList bgTask = new NsCollaboBgTaskForGetMemberList(
            null,
            getNickNamesMapFromServerAfterAction
        );
        
        bgTask.memberDicArray = memberDicArray;
        bgTask.doInBackground();
    }
    
    public static void onCollaboDocumentOpening(final NtDocumentEditor documentEditor)
    {
        // 準備
        NsCollaboManager.getInstance().initializeOnOpeningCollaboDocument();
    }
    
    /**
     * Blocks the calling thread until setup and room login are done, with the wait screen
     * suppressed meanwhile. The latch is released when setup is cancelled or when the login task
     * calls back; only then is the manager told that the note is open. An interrupt while waiting
     * throws CmException, and the wait screen is restored in every case.
     */
    public static void onCollaboDocumentOpened(final NtDocumentEditor documentEditor)
    {
        // ログイン（NSラッパーによるネットワーク処理を待つ）
        
        CmTaskManager.getInstance().suppressWaitScreen(true);
        try
        {
            final CountDownLatch     latch = new CountDownLatch(1);
            
            INsCollaboAction         afterAction = new INsCollaboAction()
            {
                @Override
                public void action(boolean isCancelled)
                {
                    if (isCancelled)
                    {
                        latch.countDown();
                    }
                    else
                    {
                        // ログイン
                        
                        IModelManager           modelManager = documentEditor.getModelManager();
                        SettingsFactory         settingsFactory = NtFactoryMaps.createDocumentSettingsFactory();
                        IModel                  rootModel = modelManager.getRootModel();
                        SettingsManager         docSettingsManager = new SettingsManager();
                        
                        final String        roomId, roomPassword;
                        
                        try
                        {
                            docSettingsManager.init(rootModel, settingsFactory);
                            
                            NsCollaboSettings   collaboSettings = (NsCollaboSettings)docSettingsManager.getSettings("MMJNsShareSettings");
                            
                            // ルームを取得
                            roomId = collaboSettings.getRoomId();
                            roomPassword = collaboSettings.getRoomPassword();
                        }
                        finally
                        {
                            docSettingsManager.destroy();
                        }
                        
                        if (roomId == null)
                        {
                            throw new AssertionError("RoomId is nil...");
                        }
                        
                        // The login callback clears the shared task field before releasing the
                        // latch, so the field is null again when the open continues.
                        s_bgTaskForLogin = new NsCollaboBgTaskForLogin(new INsCollaboAction()
                        {
                            @Override
                            public void action(boolean isCancelled)
                            {
                                s_bgTaskForLogin = null;
                                
                                latch.countDown();
                            }
                        });

                        s_bgTaskForLogin.roomId = roomId;
                        s_bgTaskForLogin.roomPassword = roomPassword;
                        
                        NtUserDefaults      def = NtUserDefaults.getInstance();
                        s_bgTaskForLogin.dispMessage = def.getBoolValue("CollaboDispLoginMessage", true);
                        
                        s_bgTaskForLogin.doInBackground();
                    }
                }
            };
                            
            // コラボ情報正常性チェック
            
            checkCollaboInfoWithAfterAction(afterAction);
            
            latch.await();
        }
        catch (InterruptedException e)
        {
            CmLog.error(e, "NsCollaboCommand.onCollaboDocumentOpened");
            throw new CmException("onCollaboDocumentOpening:cancelled.", e);
        }
        finally
        {
            CmTaskManager.getInstance().suppressWaitScreen(false);
        }
        
        // 準備完了
        NsCollaboManager.getInstance().initializeOnOpenedCollaboDocument();
    }
    
    public static void onCollaboDocumentClosed()
    {
        // 終了
        NsCollaboManager.getInstance().terminateOnCloseCollaboDocument();
    }
    
    /**
     * For a plain note, on the UI thread, the mode bar is set up in guidance mode and sized from
     * the saved MMJCollaboGuidanceBarClose flag, which is false when unset. The window is then
     * told that collaboration mode is off.
     */
    public static void onNormalDocumentOpening(final NtDocumentEditor documentEditor)
    {
        // ガイダンスバーモードを初期化
        
        final NtEditorWindowController     editorViewController = NtEditorWindowController.getInstance();
        if (editorViewController != null)
        {
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    editorViewController.getCollaboModeBar().initForGuidanceMode();
                    NtUserDefaults ud = NtUserDefaults.getInstance();
                    boolean isClose =  ud.getBoolValue("MMJCollaboGuidanceBarClose", false);
                    
                    editorViewController.getCollaboModeBar().changeBarSize(isClose);
                    editorViewController.collaboModeChanged(false);
                }
            });
        }
    }
    
    /**
     * After a plain note opens, the guidance command state is refreshed and the share menu command
     * is enabled with automatic grayout, on the UI thread.
     */
    public static void onNormalDocumentOpened(final NtDocumentEditor documentEditor)
    {
        // ガイダンスバーモードを更新
        
        final NtEditorWindowController     editorViewController = NtEditorWindowController.getInstance();
        if (editorViewController != null)
        {
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    editorViewController.getCollaboModeBar().updateGuidanceCommandState();
                    editorViewController.getCommandManager().enableCommand(NtCommand.CMD_COLLABO_MENU, NtCommandManager.Grayout.AUTO);
                }
            });
        }
    }
    
    /**
     * True only when a shared note is open and its settings list this page ID as updated; false
     * when no note, or a plain note, is open.
     */
    public static boolean isUpdatedBoothId(String boothId)
    {
        boolean     isUpdated = false;
        
        NtEditorWindowController        editorViewController = NtEditorWindowController.getInstance();
        if (editorViewController != null)
        {
            NtDocument      document = editorViewController.getDocument();
            if (document != null && document.isCollabo())
            {
                NsCollaboSettings   collaboSettings = (NsCollaboSettings)document.getDocumentSettingsForType("MMJNsShareSettings");
                
                isUpdated = isUpdatedBoothId(boothId, collaboSettings);
            }
        }
        
        return isUpdated;
    }
    
    static
    boolean isUpdatedBoothId(String boothId, NsCollaboSettings collaboSettings)
    {
        // Null settings count as not updated.
        return (collaboSettings == null) ? false : collaboSettings.containsUpdatedBoothIdArray(boothId);
    }
    
    public static void updatePageInfoIcon()
    {
        // Passes a null ID to the one-argument form.
        updatePageInfoIcon(null);
    }
    
    /**
     * Refreshes the page list icon for the given ID and the page button icon. Skipped when there
     * is no editor or editor page.
     */
    public static void updatePageInfoIcon(String boothId)
    {
        NtEditorWindowController    editorViewController = NtEditorWindowController.getInstance();
        if (editorViewController != null)
        {
            INtEditor          editorPage = editorViewController.getEditorDelegate();
            if (editorPage != null)
            {
                editorPage.updatePageListInfoIcon(boothId);
                editorPage.updatePageButtonInfoIcon();
            }
        }
    }
    
    /**
     * True only when a signed-in user with an ID exists, a shared note is open, and its owner user
     * ID equals that ID. Any missing piece yields false.
     */
    public static boolean isShareNoteOwner()
    {
        boolean         isOwner = false;
        
        CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        CsDCUserInfo         userInfo = settings.getUserInfo();
        if (userInfo != null && userInfo.userId != null)
        {
            final NtEditorWindowController      editorViewController = NtEditorWindowController.getInstance();
            if (editorViewController != null)
            {
                NtDocument      document = editorViewController.getDocument();
                if (document != null && document.isCollabo())
                {
                    NsCollaboSettings   collaboSettings = (NsCollaboSettings)document.getDocumentSettingsForType("MMJNsShareSettings");
                    if (collaboSettings != null)
                    {
                        String  ownerDcUserId = collaboSettings.getOwnerDcUserId();
                        if (ownerDcUserId != null)
                        {
                            isOwner = userInfo.userId.equals(ownerDcUserId);
                        }
                    }
                }
            }
        }
        
        return isOwner;
    }
    
    /**
     * Reopens the current note by ID, discarding unsaved changes, and attaches its encryptor
     * again. Throws CmException when there is no editor, editor page, document or document ID.
     */
    public static void reopenCurrentNote()
    {
        final DmDocumentManager docManager = DmDocumentManager.getInstance();
        final NtEditorWindowController editorWindow = NtEditorWindowController.getInstance();
        if (editorWindow == null)
        {
            throw new CmException("AP0060", "editor not found.");
        }
        
        final INtEditor editorActivity = editorWindow.getEditorDelegate();
        if (editorActivity == null)
        {
            throw new CmException("AP0061", "editor page is not opened.");
        }
        
        NtDocument document = editorWindow.getDocument();
        if (document == null)
        {
            throw new CmException("AP0062", "note is not opened.");
        }
        
        final String docID = document.getDocumentID();
        if (docID == null)
        {
            throw new CmException("AP0063", "no document-id.");
        }
        
        final PBE encryptor = document.getEncryptor();

        editorWindow.genericEditDocument
        (
                // prepareEditBlock
                new NtEditorWindowController.IPrepareDocumentEditor()
                {
                    public NtDocumentEditor createDocumentEditor()
                    {
                        // 開き直し
                        
                        NtDocumentEditor    docEditor = (NtDocumentEditor)docManager.editDocument(docID);
                        
                        if (encryptor != null)
                        {
                            docEditor.setEncryptor(encryptor);
                        }

                        return docEditor;
                    }
                },
                NtEditorWindowController.DiscardOption.Yes,  // 変更内容すべて破棄
                NtEditorWindowController.EditOperation.Edit, // 再オープンなのでedit
                null, // objectDropPoint
                null, // dropObjectDictionary
                true
        );
    }
    
    /**
     * 受信後の処理用（受信後に指定アクションを実行）
     */
    private static class ReceiveAllDataFinished
    implements
        INsCollaboAction
    {
        /**
         * Task whose result is read when the callback fires. It must be set before the task runs,
         * because action dereferences it without a null check.
         */
        private NsCollaboBgTaskForReceiveAllData    mBgTask = null;
        /**
         * Optional continuation; null means nothing follows the receive.
         */
        private INsCollaboAction                    mAfterAction = null;
        
        public ReceiveAllDataFinished()
        {
        }
        
        public void setBgTask(NsCollaboBgTaskForReceiveAllData bgTask)
        {
            mBgTask = bgTask;
        }
        public void setAfterAction(INsCollaboAction afterAction)
        {
            mAfterAction = afterAction;
        }
        
        @Override
        public void action(boolean isCancelled)
        {
            String      message = null;
            
            // Result 2 is the disconnected case and gets an alert; other results show nothing
            // here.
            switch (mBgTask.getResult())
            {
                // 切断された
                case 2:
                {
                    message = CmUtils.loadString(R.string.Msg_ShareRecvPageDataDisconnected);
                    break;
                }
            }
            
            if (message != null)
            {
                NsCollaboUtils.showAlertMessage(message);
            }
            
            // The continuation runs only when the callback was not cancelled and the result is 0.
            // A disconnect or any other code stops the chain.
            if (mAfterAction != null && !isCancelled)
            {
                // 成功時のみ
                if (mBgTask.getResult() == 0)
                {
                    mAfterAction.action(false);
                }
            }
        }
    };
    
    /**
     * The login task in flight, or null. It is set when a login starts and cleared by that task's
     * callback; changeCollaboMode starts no new login while it is non-null.
     */
    static NsCollaboBgTaskForLogin      s_bgTaskForLogin = null;
}
