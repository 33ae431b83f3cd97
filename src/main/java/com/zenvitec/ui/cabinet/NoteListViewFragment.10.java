package com.zenvitec.ui.cabinet;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.widget.AdapterView;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.PBE;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.noteanytime.ShortcutManager;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtErrorCode;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.cabinet.NtCabinetClipboard;
import com.zenvitec.nt.doceditor.NtDocumentEditorForQuickEdit;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.beans.SdDriveBean;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.dialog.UiFileSelectDialog;
import com.zenvitec.ui.dialog.UiPasswordDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class NoteListViewFragment extends CabinetNodeViewFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener,
		MenuEventListener, ICommandProcessor {

    private Activity _activity;

	private DetailGridView _detailView;

	private int _thumbViewOriginPoint;

	CabinetTreeItem _currentDisplayedFolder;

	private int thisViewWidth;

	private boolean _multiSelectMode = false;

    private boolean _isTrash = false;


    /** デバッグ用にノートのバイナリを書き出す */
    private void doDumpNoteForDebug(final String driveId, final String docId, final String docTitle) {
        try {
            // 書き出し先ファイルの選択
            String dfltFileName = NtDocument.getDocumentTitleForFileName(docTitle);
            UiFileSelectDialog.selectFileForWrite(MainActivity.getInitiaHayabusaDocFileDir(), dfltFileName, new String[]{".hybsinternal"}, ".hybsinternal", 0, getFragmentManager(), new UiFileSelectDialog.IFileSelectionResult() {
                @Override
                public void fileSelected(File file, File topdir) {
                    final File outFile = file;
                    // set last note export directory
                    NtUserDefaults.getInstance().setValue("LastAtdocDir" , topdir.getPath());

                    try {
                        CmTaskManager.getInstance().runOnBackground(new Runnable() {
                            @Override
                            public void run() {
                                String error_message = null;
                                try {
                                    boolean isSuccess = false;
                                    if (driveId != null && driveId.isEmpty() == false) {
                                        SdDriveDocumentManager sd = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
                                        isSuccess = sd.exportDocumentBinaryFromStorage(docId, outFile.getPath());
                                    } else {
                                        DmDocumentManager dm = DmDocumentManager.getInstance();
                                        isSuccess = dm.exportDocumentBinaryFromStorage(docId, outFile.getParentFile(), outFile.getName(), false);
                                    }
                                    if (isSuccess == true)
                                        error_message = "ノートのデバック書き出しに成功しました。";
                                    else
                                        error_message = "ノートのデバック書き出しに失敗しました。";

                                } catch (Throwable e) {
                                    CmLog.error(e, "NoteListViewFragment#doDumpNoteForDebug: caught an unexpected exception.");
                                    error_message = "ノートのデバック書き出しに失敗しました。";
                                } finally {
                                    // error_message is always set by this point, so a result
                                    // dialog is always shown; it is posted to the UI thread
                                    // because this code runs in the background.
                                    if (error_message != null) {
                                        final String errorMsg = error_message;
                                        CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                                            @Override
                                            public void run() {
                                                CmUtils.confirmDialog(errorMsg, CmUtils.loadString(R.string.app_name), null);
                                            }
                                        });
                                    }
                                }
                            }
                        });

                    } catch (Throwable e) {
                        CmLog.error(e);
                    }
                }
            });

        } catch (Exception e) {
            CmLog.error(e);
        }
    }

    /**
     * An empty or null drive id means a local note, opened straight from the document manager; any
     * other id is loaded through its drive, and nothing happens if no manager exists for that id.
     */
    public void exportNote(final String driveId, final String docId, final String docTitle) {
        if (driveId == null || driveId.isEmpty()) {
            DmDocumentManager dm = DmDocumentManager.getInstance();
            NtDocumentEditorForQuickEdit editor = (NtDocumentEditorForQuickEdit)dm.openEditorForQuickEdit(docId);
            exportNote(editor, docTitle);
        } else {
            final SdDriveDocumentManager sd = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
            if (sd != null) {
                CmTaskManager.getInstance().runOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        // The remote contents are fetched first; only on success is a quick-edit
                        // editor built from the downloaded state file, on the UI thread, and
                        // passed to the export flow.
                        sd.getDocumentContents(docId, new SdRequestCanceller(), new SdSuccessBlock() {
                            @Override
                            public Void call() throws Exception {
                                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Errors while opening the downloaded contents are
                                        // swallowed, so the user gets no dialog in that case.
                                        try {
                                            File contentsFile = new File(sd.contentsPathWithDocId(docId));
                                            NtDocumentEditorForQuickEdit editor = (NtDocumentEditorForQuickEdit) DmDocumentManager.getInstance().newDocumentEditorForQuickEdit();
                                            editor.openStateFile(docId, contentsFile);
                                            exportNote(editor, docTitle);
                                        }
                                        catch (Exception e) {
                                        }
                                    }
                                });
                                return (null);
                            }
                        }, new SdFailureBlock() {
                            @Override
                            public Void call() throws Exception {
                                // On a fetch failure the drive error is reported through the
                                // cabinet utilities instead of the export message dialog.
                                CabinetUtils.sdErrorAnalize(_activity, getArgument());
                                return (null);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Asks for an output ".atdoc" file, then exports the editor's document in the background,
     * checking the note password first when the note has one.
     */
    private void exportNote(final NtDocumentEditorForQuickEdit editor, final String docTitle) {
        try {

            // 書き出し先ファイルの選択
            String dfltFileName = NtDocument.getDocumentTitleForFileName(docTitle);
            UiFileSelectDialog.selectFileForWrite(MainActivity.getInitiaHayabusaDocFileDir(), dfltFileName, new String[]{".atdoc"}, ".atdoc", 0, getFragmentManager(), new UiFileSelectDialog.IFileSelectionResult() {
                @Override
                public void fileSelected(File file, File topdir) {
                    final File outFile = file;
                    // set last note export directory
                    NtUserDefaults.getInstance().setValue("LastAtdocDir" , topdir.getPath());

                    try {
                        CmTaskManager.getInstance().runOnBackground(new Runnable() {
                            @Override
                            public void run() {
                                // Export failures may write a reason into this buffer; it is shown
                                // in place of the generic error text only when the export fails
                                // and the buffer is not empty.
                                StringBuffer error = new StringBuffer();
                                PBE pbe = null;
                                String error_message = null;
                                try {
                                    // パスワードダイアログ
                                    String pwd = editor.getHashedPassword();
                                    // A null hashed password means the note is not protected, and
                                    // pbe stays null for the export call.
                                    if (pwd != null) {
                                        try {
                                            pbe = UiPasswordDialog.checkPassword(pwd);
                                        } catch (Exception e) {
                                            CmLog.error(e);
                                            throw new CmException("fatal error during checking pwd.", e);
                                        }
                                        // A null result from the password check is taken as the
                                        // user cancelling, which is raised with the cancel code so
                                        // the catch below can tell it apart from real errors.
                                        if (pbe == null) {
                                            // ユーザーによるキャンセル
                                            throw new CmException("AP0029", "authentication is canceled.", NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue());
                                        }
                                    }

                                    boolean isCollabo = editor.isCollabo();

                                    HashMap<String, Object> exportOptions = new HashMap<String, Object>();
                                    // The attachment set must be gathered from the root model
                                    // before the export call, because it is handed in through the
                                    // options map under "attachmentTickets".
                                    HashSet<String> attachmentTickets = NtDocument.attachmentTicketsForExportingAsHayabusadoc(editor.getModelManager().getRootModel(), true, null, true, null);
                                    exportOptions.put("attachmentTickets", attachmentTickets);
                                    boolean isSuccess = NtDocument.exportAsHayabusadoc(exportOptions, editor.getModelManager(), true, outFile, null, error, pbe, null, isCollabo, true);
                                    // Exactly one message is chosen here: success text, the reason
                                    // from the buffer, or the generic export error.
                                    if (isSuccess == true) {
                                        error_message = CmUtils.loadString(R.string.Msg_ExportSuccess);
                                    } else if (error.length() > 0) {
                                        error_message = error.toString();
                                    } else {
                                        error_message = CmUtils.loadString(R.string.Msg_ExportError);
                                    }
                                } catch (Throwable e) {
                                    if (e instanceof CmException) {
                                        if (((CmException)e).getCode() == NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue()) {
                                            // パスワード認証のキャンセルはエラーにしない
                                            error_message = null;
                                            // Cancelling the password prompt ends the task
                                            // quietly: the finally block still disposes the
                                            // editor, but with error_message null no dialog is
                                            // shown.
                                            return;
                                        }
                                    }
                                    CmLog.error(e, "NoteListViewFragment#exportNote: caught an unexpected exception.");
                                    error_message = CmUtils.loadString(R.string.Msg_ExportError);
                                } finally {
                                    // The editor is disposed here on every path, including the
                                    // cancel return, so the caller must not use it after handing
                                    // it to exportNote.
                                    if (editor != null)
                                        editor.dispose();
                                    if (error_message != null) {
                                        final String errorMsg = error_message;
                                        CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                                            @Override
                                            public void run() {
                                                CmUtils.confirmDialog(errorMsg, CmUtils.loadString(R.string.app_name), null);
                                            }
                                        });
                                    }
                                }
                            }
                        });

                    } catch (Throwable e) {
                        CmLog.error(e);
                    }
                }
            });

        } catch (Exception e) {
            // Any failure while opening the file dialog is only logged; no dialog or message
            // reaches the user in that case.
            CmLog.error(e);
        }
    }

    /**
     * ホーム画面にショートカット登録する
     */
    private void createShortcutOnHome(Item item) {
        // Type 1 is a note and type 2 is a folder; other types are ignored.
        switch (item._type) {
            case 1: {
                String docId = item.getDocId();
                String title = getTitleString(item);
                Bitmap icon = getThumbnailImage(item);
                ShortcutManager.createOpenShortcutOnHome(docId, title, icon);
                break;
            }
            case 2: {
                CabinetTreeItem info = (CabinetTreeItem)item._content;
                String name = info.getLabelName();
                ShortcutManager.createFolderShortcutOnHome(info, name);
                break;
            }
            default:
                break;
        }
    }

    /**
     * ホーム画面にウィジェットを登録する
     */
    private void createShortcutInWidget(Item item) {
        switch(item._type) {
        	case 1: // ノート
        	{
	            String docId = item.getDocId();
        	    String title = getTitleString(item);
            	ShortcutManager.createOpenShortcutInWidget(docId, title);
            	break;
        	}
        	case 2: // フォルダ
        	{
        	    CabinetTreeItem info = (CabinetTreeItem)item._content;
        	    // Widget folder shortcuts are created with the unique path, but removal and the
        	    // menu check use the absolute path.
        	    String uniquePath = info.getUniquePath();
        	    String name = info.getLabelName();
            	ShortcutManager.createFolderShortcutInWidget(uniquePath, name);
            	break;
        	}
        	default:
        		break;
        }
    }
    
    /**
     * ホーム画面にウィジットを解除する
     */
    private void removeShortcutFromWidget(Item item){
        switch(item._type){
			case 1: {
				String docId = item.getDocId();
				ShortcutManager.removeShortcutFromWidget("Open", docId);
				break;
			}
			case 2: {
				CabinetTreeItem info = (CabinetTreeItem)item._content;
				String absPath = info.getAbsPath();
                ShortcutManager.removeShortcutFromWidget("Folder", absPath);
				break;
			}
			default:
				break;
		}
    }

	/**
	 * A long press during a drag does nothing but still reports the event as consumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		boolean ret = true;

		if(_detailView._dragging){
            // ドラッグ中のため処理しない
			return ret;
		}

		final Item currentItem = getItem(position);
		if (null == currentItem) {
			ret = false;
		} else if (1 == currentItem._type) {
			if (currentItem.getDriveId() == null) {
				showThumbView(view, currentItem.getDocId());
			} else {
				showItemContextMenu(view, currentItem);
			}
		} else if (2 == currentItem._type) {
			showItemContextMenu(view, currentItem);
		} else {
			ret = false;
		}

		return ret;
	}
	private void showThumbView(View view, String docId) {
		// The thumbnail is skipped while the library view dialog is open or multi-select mode is
		// on.
		if ((null == (getFragmentManager().findFragmentByTag("NoteListViewFragment#showLibraryViewDialog")))
				&& (_multiSelectMode == false)) {
			Rect rect = new Rect(0, 0, 0, 0);
			view.getGlobalVisibleRect(rect);
			if (_activity instanceof CabinetActivityInterface) {
				((CabinetActivityInterface)_activity).ShowThumbView(rect, docId, thisViewWidth);
			 	// The thumbnail origin is reset to 0 after each thumbnail is shown.
			 	_thumbViewOriginPoint = 0;
			}
		}
	}

	/**
	 * Builds the context menu for a note (type 1) or a folder (type 2) and shows it at the view's
	 * on-screen rectangle.
	 */
	private void showItemContextMenu(View view, final Item currentItem) {
		ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
		if (1 == currentItem._type) { // ノート

            // Trash
            if ( _isTrash ) {
                menus.add(new UiMenuItem(PopupCommand.CABINET_RESTORE_NOTE, currentItem, R.string.Cabinet_Restore));
                menus.add(new UiMenuItem(PopupCommand.CABINET_DELETE_NOTE, currentItem, R.string.Cabinet_ContextMenu_Delete));
            } else {
                boolean isShared = isShareNote(currentItem._metadata);
                // Templates offer style editing; unshared notes offer copy-and-open, plus
                // read-only open on a shared drive or "new template from note" when not on one.
                // Shared notes get neither branch.
                if (isTemplate(currentItem._metadata) == true) {
                    menus.add(new UiMenuItem(PopupCommand.CABINET_NOTETEMPLATE_EDIT, currentItem, R.string.CABINET_EDIT_NOTESTYLE2));
                }
                else if (isShared == false) {
                    // シェアードドライブ上のノートは読み取り専用で開くこともできる
					if (currentItem.isSharedDrive()) {
						menus.add(new UiMenuItem(PopupCommand.CABINET_VIEW_NOTE, currentItem, R.string.CabinetSdContextMenu_OpenAsReadOnly));
					}

					menus.add(new UiMenuItem(PopupCommand.CABINET_COPY_OPEN_NOTE, currentItem, R.string.Cabinet_ContextMenu_CopyNote));

					if (currentItem.isSharedDrive() == false) {
						menus.add(new UiMenuItem(PopupCommand.CABINET_NEW_NOTETEMPLATE_BASED_ON_NOTE, currentItem, R.string.CABINET_NEW_NOTETEMPLATE_BASED_ON_NOTE));
					}
                }

			    menus.add(new UiMenuItem(PopupCommand.CABINET_DELETE_NOTE, currentItem, R.string.Cabinet_ContextMenu_Delete));
			    menus.add(new UiMenuItem(PopupCommand.CABINET_EDIT_TITLE, currentItem, R.string.Cabinet_ContextMenu_Edit_Title));
				menus.add(new UiMenuItem(PopupCommand.CABINET_EDIT_TAG, currentItem, R.string.Cabinet_ContextMenu_Edit_Tag));
 
			    ArrayList<UiMenuItem> submenus = new ArrayList<UiMenuItem>();
			    // Moving needs a folder that is neither All Notes nor Templates, and the displayed
			    // folder's drive must have folders; copying is blocked only in Templates.
			    CabinetTreeItem.Type type = FolderTreeViewFragment.getCurrentFolder().getType();
			    if ((type != CabinetTreeItem.Type.ALL_NOTE) && (type != CabinetTreeItem.Type.TEMPLATE) && CabinetUtils.hasFolder(_currentDisplayedFolder.getDriveId()))
			    	submenus.add(new UiMenuItem(PopupCommand.CABINET_MOVE_NOTE, currentItem, R.string.Cabinet_Folder_Move));
			    if (type != CabinetTreeItem.Type.TEMPLATE)
			    	submenus.add(new UiMenuItem(PopupCommand.CABINET_COPY_NOTE, currentItem, R.string.ContextMenu_Copy));
                // ノートのエクスポートは機能が有効な場合のみ
                if (!isShared && NtFeatureManager.getInstance().isAvailable(NtFeature.CabinetExport))
                    submenus.add(new UiMenuItem(PopupCommand.EXPORT_ATDOC, currentItem, R.string.Menu_ExportNote));
	
	            if(ShortcutManager.isWidgetExist()){
        	        String mimeType = getMimeType(currentItem._metadata);
	
            	    // Widget add or remove is offered only for notes of the atdoc mime type, keyed
            	    // by doc id under "Open".
            	    if("application/vnd.zenvitec.model.atdoc".equals(mimeType)){
	                    String key = currentItem.getDocId();
    	                if(ShortcutManager.isInWidget("Open", key)){
        	                submenus.add(new UiMenuItem(PopupCommand.WIDGET_REMOVE, currentItem, R.string.ContextMenu_RemoveFromWidget));
            	        }
                	    else{
                    	    submenus.add(new UiMenuItem(PopupCommand.WIDGET_ADD, currentItem, R.string.ContextMenu_AddToWidget));
	                    }
    	            }
        	    }

			    // The "others" submenu is added only when it holds at least one item, so no empty
			    // submenu is shown.
			    if (submenus.size() > 0)
			    	menus.add(new UiMenuItem(submenus, R.string.ContextMenu_TextUnitOthers, 0, 0));
            }
        } else if (2 == currentItem._type) { // フォルダ
        	CabinetTreeItem.Type type = ((CabinetTreeItem)currentItem._content).getType();
        	switch (type) {
	        	case LOCAL_FOLDER: {
	        		menus.add(new UiMenuItem(PopupCommand.CABINET_CREATE_FOLDER, currentItem, R.string.Cabinet_ContextMenu_CreateFolder));
	        		menus.add(new UiMenuItem(PopupCommand.CABINET_DELETE_FOLDER, currentItem, R.string.Cabinet_ContextMenu_Delete));
	        		break;
	        	}
				case SHARED_DRIVE_OWN:
				case SHARED_DRIVE: {
					menus.add(new UiMenuItem(PopupCommand.CABINET_CREATE_FOLDER, currentItem, R.string.Cabinet_ContextMenu_CreateFolder));
					if (NtCabinetClipboard.hasData()) {
						menus.add(new UiMenuItem(PopupCommand.CABINET_PASTE, currentItem, R.string.ContextMenu_Paste));
					}

					menus.add(new UiMenuItem(PopupCommand.CABINET_DRIVE_MEMBER, currentItem, R.string.CabinetSdContextMenu_MemberList));
					ArrayList<UiMenuItem> submenus = new ArrayList<UiMenuItem>();
					SdDriveBean drive = SdDriveManager.getInstance().getDriveById(currentItem.getDriveId());
					// Drive renaming and deletion need admin rights; leaving the drive is offered
					// only to members who are not its owner.
					if (drive.isAdmin()) {
						submenus.add(new UiMenuItem(PopupCommand.CABINET_RENAME_DRIVE, currentItem, R.string.CabinetSdContextMenu_EditDriveName));
						submenus.add(new UiMenuItem(PopupCommand.CABINET_DELETE_DRIVE, currentItem, R.string.CabinetSdContextMenu_DeleteDrive));
					}
					if (drive.getOwner() == false) {
						submenus.add(new UiMenuItem(PopupCommand.CABINET_LEAVE_DRVIE, currentItem, R.string.CabinetSdContextMenu_RemoveFromMembers));
					}
					submenus.add(new UiMenuItem(PopupCommand.CABINET_CHECK_DRIVE_USAGE, currentItem, R.string.CabinetSdContextMenu_ConfirmAmountUsed));
					menus.add(new UiMenuItem(submenus, R.string.CabinetSdContextMenu_DriveOperations, 0, 0));
					break;
				}
	        	case SHARED_DRIVE_FOLDER: {
	        		menus.add(new UiMenuItem(PopupCommand.CABINET_CREATE_FOLDER, currentItem, R.string.Cabinet_ContextMenu_CreateFolder));
	    			menus.add(new UiMenuItem(PopupCommand.CABINET_DELETE_FOLDER, currentItem, R.string.Cabinet_ContextMenu_Delete));
	    			break;
	        	}
	    		default: {
	    			break;
	    		}
    		}

            // エクスポート
            switch(type){
                case LOCAL_FOLDER:
                case SHARED_DRIVE_FOLDER:
                    // ノートのエクスポートは機能が有効な場合のみ
                    if (NtFeatureManager.getInstance().isAvailable(NtFeature.CabinetExport) == true) {
                        // Folder export appears only when the folder holds at least one note
                        // somewhere beneath it.
                        if (((CabinetTreeItem)currentItem._content).getDescendantNoteCount() > 0) {
                            menus.add(new UiMenuItem(PopupCommand.CABINET_EXPORT_NOTES, currentItem, R.string.Menu_ExportNote));
                        }
                    }
                    break;

                default:
                    break;
            }

            // インポート
            switch(type){
                // Import is offered only for local folders and uses the same feature switch as
                // export.
                case LOCAL_FOLDER:
                    // ノートのインポートはエクスポート機能が有効な場合のみ
                    if (NtFeatureManager.getInstance().isAvailable(NtFeature.CabinetExport) == true)
                        menus.add(new UiMenuItem(PopupCommand.CABINET_IMPORT_NOTES, currentItem, R.string.Menu_ImportNote));
                    break;

                default:
                    break;
            }

            if(ShortcutManager.isWidgetExist()){
            	// Folder widget entries are keyed by absolute path under "Folder", the same key
            	// removeShortcutFromWidget uses.
            	if(ShortcutManager.isInWidget("Folder", ((CabinetTreeItem)currentItem._content).getAbsPath())){
            		menus.add(new UiMenuItem(PopupCommand.WIDGET_REMOVE, currentItem, R.string.ContextMenu_RemoveFromWidget));
            	}
            	else{
            		menus.add(new UiMenuItem(PopupCommand.WIDGET_ADD, currentItem, R.string.ContextMenu_AddToWidget));
            	}
            }
        }

		Rect rect = new Rect(0, 0, 0, 0);
		view.getGlobalVisibleRect(rect);
		if (_activity instanceof CabinetActivityInterface) {
			((CabinetActivityInterface)_activity).ShowContextMenu(menus, this, rect);
		}
	}

}
