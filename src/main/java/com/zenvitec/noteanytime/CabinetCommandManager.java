/*
 * Routes cabinet and account commands to the static helpers of MainActivity and to the folder
 * tree, shared-drive, media and user-account classes, all tied to the Activity passed to the
 * constructor. performCommand carries a command out. processInhibitCommand decides whether the
 * same command should be shown disabled, mostly from the folder currently selected in
 * FolderTreeViewFragment and from the stored user info. The sort, folder and tag commands cast the
 * activity to FolderTreeChangeEventListener, so the activity must implement it whenever those
 * commands can fire.
 */
package com.zenvitec.noteanytime;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.ex.google.ExGoogleDriveManager;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.notify.NtAnytimeNotifyButton;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.beans.SdDriveBean;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.FolderTreeChangeEventListener;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.cabinet.user.LoginPageActivity;
import com.zenvitec.ui.library.note.LibraryNoteViewDialog;

public class CabinetCommandManager	implements ICommandProcessor {
	public CabinetCommandManager(Activity activity) {
		super();
		this._activity = activity;
	}

	/**
	 * Every dialog and helper call below is tied to this activity.
	 */
	Activity _activity;

	@Override
	public boolean performCommand(NtCommand cmd, CmContext cmContext) {
		switch (cmd) {
		case CMD_CABINET_SEARCHING_SELECT_TAG:	// フォルダ表示画面：タグ絞込み画面を表示
			MainActivity.showSearchTagListDialog(_activity);
			break;
		case CMD_CABINET_SEARCHING_NOTHING_TAG:	// フォルダ表示画面：タグのないデータを絞込み
			MainActivity.searchNothingTag(_activity);
			break;
		case CMD_CABINET_SEARCHING_STRING:		// フォルダ表示画面：文字絞込みのために、文字入力ダイアログを表示
			MainActivity.refinementString(_activity);
			break;
		case CMD_CABINET_SEARCHING_RELEASE:		// フォルダ表示画面：絞込み解除
			MainActivity.liftSearchCondition(_activity);
			break;
		case CMD_CABINET_SORT_CHG:				// フォルダ_タグ一覧画面で、ノートの並び順序を変更
			// The cast throws ClassCastException if the activity does not implement
			// FolderTreeChangeEventListener.
			MainActivity.showSortListDialog(_activity.getFragmentManager(), _activity, (FolderTreeChangeEventListener)_activity);
			break;
		case CMD_IMPORT_DOCUMENT:				// フォルダ表示画面：はやぶさ文書をインポート
			MainActivity.importHayabusaDoc(_activity);
			break;
		case CMD_IMPORT_PDF:					// フォルダ表示画面：PDFファイルをインポート
			MainActivity.importPdfFile(_activity);
			break;
		case CMD_IMPORT_MSOFFICE:				// フォルダ表示画面：MSオフィスファイルをインポート
			// When MS Office import is not supported the command is silently ignored.
			if (ExGoogleDriveManager.isSupport()) {
				MainActivity.importMsOfficeFile(_activity);
			}
			break;
		case CMD_NEW_DOCUMENT:					// フォルダ表示画面：新規ノート作成
			showLibraryViewDialog(_activity);
			break;
		case CMD_CABINET_MAKE_FOLDER:			// フォルダ_タグ一覧画面で、フォルダの作成
			// The same check disables this command in processInhibitCommand, so this guards calls
			// that arrive while it is not allowed.
			if (MainActivity.canMakeFolder()) {
				CabinetTreeItem selectedItem = FolderTreeViewFragment.getCurrentFolder();
				MainActivity.createNewFolder(_activity, selectedItem, (FolderTreeChangeEventListener)_activity);
			}
			break;
		case CMD_CABINET_TAG_EDIT:				// フォルダ表示画面：タグの編集
			MainActivity.showTagListDialog(_activity.getFragmentManager(), _activity, (FolderTreeChangeEventListener)_activity);
			break;
		case CMD_CABINET_SD_MAKE_DRIVE:			// フォルダ表示画面：共有ドライブの作成
			MainActivity.createDrive(_activity);
			break;
		// Assumes a folder is selected; a null or empty drive id means the selection is not a
		// drive, and nothing is shown.
		case CMD_CABINET_SD_ADD_MEMBER: {
				CabinetTreeItem current = FolderTreeViewFragment.getCurrentFolder();
				String driveId = current.getDriveId();
				if (driveId != null && !driveId.isEmpty()) {
					MainActivity.showDriveMember(_activity, driveId);
				}
			}
			break;
		// These six commands share one handler, which receives the command itself to tell them
		// apart.
		case CMD_LOOK_NOTIFY:
		case CMD_LOOK_MANUAL:
		case CMD_LOOK_SUPPORT:
		case CMD_LOOK_SUPEN:
		case CMD_LOOK_STORE:
		case CMD_LOOK_LEGAL_NOTICES:
			// どんなActivityがきても動くような実装とする
			NtAnytimeNotifyButton.handleCommandExec(_activity, cmd);
			break;
		case CMD_SYSTEM_OPTION:
			MainActivity.showSystemOption(_activity.getFragmentManager(), _activity);
			break;
		case CMD_COLLABO_BROWSE_OWNER_SITE:	// オーナーサイト参照
			NsCollaboCommand.handleCollaboBrowseOwnerSite();
			break;
		case CMD_MEDIA_SERVER_UPLOADED_FILES: {
				MediaUtil.openMediaListDialog(false);
			}
			break;
		case CMD_FORBIZ_LOGOUT:
			LoginPageActivity.logoutWithMessage();
			break;
		case CMD_MMJID_SIGNIN: {
				// ユーザ登録ダイアログを表示
				CsDigitalCabinetUserManager userManager = new CsDigitalCabinetUserManager();
				// Passes no callback, so this method does not learn the outcome of the sign-in
				// dialog.
				userManager.openCabinetUserDialog(CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING, _activity, null);
			}
			break;
		case CMD_MMJID_SIGNOUT: {
				CsDigitalCabinetUserManager userManager = new CsDigitalCabinetUserManager();
				userManager.signOut(_activity);
			}
			break;
		case CMD_MMJID_ACCOUNT:
			CsDigitalCabinetUserManager.showUserAccount(_activity);
			break;
		default:
			break;
		}
		// Every case ends up here, so callers get false even for commands that were handled.
		return false;
	}

	@Override
	public boolean processEnableCommand(NtCommand cmd, boolean isNow) {
		return false;
	}

	@Override
	public boolean processSelectCommand(NtCommand cmd, int iPages) {
		return false;
	}

	@Override
	public boolean processInhibitCommand(NtCommand cmd) {
		// Here true means disable the command; cases that never set it leave the command enabled.
		boolean result = false;
		switch (cmd) {
		case CMD_CABINET_SEARCHING_SELECT_TAG:	// フォルダ表示画面：タグ絞込み画面を表示
		case CMD_CABINET_SEARCHING_NOTHING_TAG:	// フォルダ表示画面：タグのないデータを絞込み
		case CMD_CABINET_SEARCHING_STRING:		// フォルダ表示画面：文字絞込みのために、文字入力ダイアログを表示
		case CMD_CABINET_SEARCHING_RELEASE:		// フォルダ表示画面：絞込み解除
		case CMD_CABINET_SORT_CHG:				// フォルダ_タグ一覧画面で、ノートの並び順序を変更
			// スマホでMainActivityの場合は無効にする
			if( !CmUtils.isTabletSize() && _activity instanceof MainActivity ) {
				// The phone check and the shared-drive check below are independent, so either one
				// alone is enough to disable the search and sort commands.
				result = true;
			}

			// 共有ドライブへの招待先のフォルダの場合
			{
				// Assumes FolderTreeViewFragment always has a current folder; a null one would
				// throw here.
				CabinetTreeItem selectedItem = FolderTreeViewFragment.getCurrentFolder();
				if( selectedItem.getType() == CabinetTreeItem.Type.SHARED_DRIVE_INVITED) {
					result = true;
				}
			}
			break;
		case CMD_IMPORT_DOCUMENT:				// フォルダ表示画面：はやぶさ文書をインポート
			// Importing a document is never disabled.
			break;
		case CMD_NEW_DOCUMENT:					// フォルダ表示画面：新規ノート作成
			// ノート一覧画面が表示されていない場合
			if (MainActivity.getNoteListViewFragment(_activity) == null) {
				// Creating a note needs the note list fragment on screen; without it there is
				// nowhere to show the new note.
				result = true;		// 無効化する
			}
			else {
				CabinetTreeItem selectedItem = FolderTreeViewFragment.getCurrentFolder();
				// Templates, the recycle bin and both kinds of shared-drive node cannot take a new
				// note, so each of them disables the command.
				switch (selectedItem.getType()) {
				case TEMPLATE:
				case RECYCLE_BIN:
				case SHARED_DRIVE_PARENT:	// 共有ドライブドライブ先選択時は無効とする
				case SHARED_DRIVE_INVITED:	// 共有ドライブ受信先 選択時は無効とする
					result = true;
					break;
				default:
					break;
				}
			}
			break;
		case CMD_CABINET_MAKE_FOLDER:			// フォルダ_タグ一覧画面で、フォルダの作成
			// 表示状態に応じて、活性・非活性を切り替える
			if (!MainActivity.canMakeFolder()) {
				result = true;
			}
			break;
		case CMD_CABINET_TAG_EDIT:				// フォルダ表示画面：タグの編集
			// ノート一覧画面が表示されていない場合
			if (MainActivity.getNoteListViewFragment(_activity) == null) {
				result = true;		// 無効化する
			}
			else {
				// 共有ドライブドライブ選択時は無効とする
				CabinetTreeItem selectedItem = FolderTreeViewFragment.getCurrentFolder();
				switch (selectedItem.getType()) {
				case SHARED_DRIVE_PARENT:	// 共有ドライブドライブ先選択時は無効とする
				case SHARED_DRIVE_INVITED:	// 共有ドライブ受信先 選択時は無効とする
					result = true;
					break;
				default:
					break;
				}
			}

			break;
		// Enabled only when the selection is a shared drive, the drive manager knows its id, and
		// the user is admin of that drive; an unknown id gives a null bean and disables the
		// command.
		case CMD_CABINET_SD_ADD_MEMBER: {
				CabinetTreeItem current = FolderTreeViewFragment.getCurrentFolder();
				if (current.isSharedDrive() == false) {	//共有ドライブ選択時以外は無効とする
					result = true;
				} else {
					//選択したドライブのメンバーが管理者以外は無効とする
					String driveId = FolderTreeViewFragment.getCurrentFolder().getDriveId();
					SdDriveBean bean = SdDriveManager.getInstance().getDriveById(driveId);
					if (bean != null && bean.isAdmin()) {
						result = false;		//管理者ならば、有効とする
					} else {
						result = true;
					}
				}
			}
			break;
		case CMD_COLLABO_BROWSE_OWNER_SITE:	//オーナーサイト参照は、無効とする。
			// Disabled unconditionally, whatever the state.
			result = true;
			break;
		case CMD_IMPORT_MSOFFICE:				// フォルダ表示画面：MSオフィスファイルをインポート
			result = false;
			break;
		case CMD_MEDIA_SERVER_UPLOADED_FILES:
			// The media helper decides the state, so that logic lives with the media code.
			result = MediaUtil.processInhibitMediaServerUploadedFiles();
			break;
		case CMD_FORBIZ_LOGOUT:
			result = true;
		case CMD_MMJID_SIGNIN: {
				CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
				CsDCUserInfo userInfo = settings.getUserInfo();
				if (userInfo != null && userInfo.userType == 4) {
					// mmjIDでログイン済みの場合は、mmjIDログインを禁止
					result = true;
				}
			}
			break;
		case CMD_MMJID_SIGNOUT:
		// Sign-out and account pages share one rule: enabled only for the user type the sign-in
		// case above treats as signed in with mmjID, and disabled when no user info is stored.
		case CMD_MMJID_ACCOUNT: {
				CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
				CsDCUserInfo userInfo = settings.getUserInfo();
				if (userInfo != null && userInfo.userType == 4) {
					// mmjIDでログイン済みの場合は、mmjID関連のメニューを許可
					result = false;
				} else {
					// ログイン済みでない場合、ForBizログイン済みの場合は、禁止
					result = true;
				}
			}
			break;
		default:
			break;
		}
		return result;
	}

	static final String TAG_LIBRARY_VIEW_DIALOG = "NoteListViewFragment#showLibraryViewDialog";
	/**
	 * Opens the new-note dialog only when no background task is busy and no dialog with this tag
	 * already exists, so repeated taps never stack dialogs.
	 */
	public static void showLibraryViewDialog(Activity act) {

		if( !CmTaskManager.getInstance().isBusy() ){

			FragmentManager manager = act.getFragmentManager();

			Fragment oldDlg = manager.findFragmentByTag(TAG_LIBRARY_VIEW_DIALOG);
			if( oldDlg == null ){
				LibraryNoteViewDialog newDlg = new LibraryNoteViewDialog();
				newDlg.setCmContext(null);
				newDlg.show(manager,TAG_LIBRARY_VIEW_DIALOG);
			}
		}
	}
}
