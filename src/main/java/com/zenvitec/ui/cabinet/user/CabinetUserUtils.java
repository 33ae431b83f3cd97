/*
 * Static helpers for cabinet user accounts. They turn server error codes into localized alert
 * messages, check an e-mail before a password reset, open a system-notice URL in a web dialog,
 * decide at startup whether the login dialog runs, and read or change the user's sync flag. An
 * error flows from analiseCabinetUserError to showCabinetUserErrorAlertDialog, then through
 * convertConsumerMessage, which swaps some message IDs for consumer variants using two parallel
 * arrays. The sync helpers share the user info held by CsDCUserInfoSettings.
 */
package com.zenvitec.ui.cabinet.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.CsCloudServiceErrorCode;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.cs.dc.CsShowLoginDialogExecutor;
import com.zenvitec.cs.dc.params.CsGetMaintenanceInfoParam;
import com.zenvitec.cs.dc.response.CsGetMaintenanceInfoResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.cabinet.user.management.UserManagement;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetActivityInterface;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.dialog.PreviewView;
import com.zenvitec.ui.dialog.UiAlertDialog;

/**
 * Cabinetのユーザ関連のユーテリティクラス
 */
public final class CabinetUserUtils {

    // privateコンストラクタ
    private CabinetUserUtils() {
    }

    /**
     * Callbacks for forgetPassword's confirmation dialog: onSuccess for the positive button,
     * onClose for any other button.
     */
    public interface OnSuccessListener{
        void onSuccess();
        void onClose();
    }

    // キー変換マップ
    private static int convertKey[] = {
        R.string.Cabinet_User_Msg_Register_Failed_AddrOrPass,
        R.string.Cabinet_User_Disconnect_Error,
        R.string.Cabinet_User_Msg_Error_Login_Limit_Exeption,
        R.string.Cabinet_User_Msg_Register_Already,
        R.string.Cabinet_User_Msg_Not_Login_Exception,
        R.string.Cabinet_User_Msg_Register_Invalid_Email,
        R.string.Cabinet_User_Msg_Register_Input_Email,
        R.string.Cabinet_User_Msg_Error_Alredy_Withdrawal_Exeption
    };
    // 変換後のメッセージマップ
    private static int consumerMsgKey[] = {
        R.string.MMJID_CABINET_USER_MSG_REGISTER_FAILED_ADDRORPASS,
        R.string.MMJID_CABINET_USER_SYSOP_DISCONNECT_MSG2,
        R.string.MMJID_CABINET_USER_MSG_REGISTER_INVALID_LOGIN,
        R.string.MMJID_CABINET_USER_MSG_REGISTER_ALREADY,
        R.string.MMJID_CABINET_USER_MSG_NOT_LOGIN_EXCEPTION,
        R.string.MMJID_CABINET_USER_MSG_REGISTER_INVALID_EMAIL,
        R.string.MMJID_CABINET_USER_MSG_REGISTER_INPUT_EMAIL,
        R.string.MMJID_CABINET_USER_MSG_REGISTER_INVALID_WITHDRAWAL
    };

    // ------------------------------------------------------------------------------------------
    // 公開用メソッド
    // ------------------------------------------------------------------------------------------

    /**
     * エラーコードを解析して、メッセージを表示する
     * @param act 実行コンテキスト
     * @param user DCユーザーの情報
     */
    public static void analiseCabinetUserError(Activity act, CsResponseBaseAbstract user){
        // A null response is shown as code 100, the general error.
        if (user == null){
            //戻り値エラー
            showCabinetUserErrorAlertDialog(act, 100);
        } else {
            // Maintenance is checked before the error code, and a code of CANCEL_FROM_USER shows
            // nothing at all.
            if (user.isUnderMaintenance){
                // メンテナンスの場合、エラーコードの検索をせずに、メンテナンスメッセージをそのまま表示する。
                CabinetUtils.showMsgDialog(act, user.maintMessage);
            } else if (user.errorCode != CsCloudServiceErrorCode.CANCEL_FROM_USER) {
                //その他エラー
                showCabinetUserErrorAlertDialog(act, user.errorCode);
            }
        }
    }

    /**
     * エラーコードに対応したアラートダイアログを表示する.
     * @param act 実行コンテキスト
     * @param errCode エラーコード
     */
    public static void showCabinetUserErrorAlertDialog(Activity act, int errCode){
        int msgId;
        // Codes 141/142 and 109/110 share a message each; any code not listed, including 0, falls
        // to the general error message.
        switch (errCode){
        case -202 :                                        // -202 : メールアドレスまたはパスワードが不正
            msgId = R.string.Cabinet_User_Msg_Register_Failed_AddrOrPass;
            break;
        case -100 :                                        // -100 : 通信エラー
            msgId = R.string.Cabinet_User_Msg_Network_Error;
            break;
        case 100 :                                         // 100 : 一般エラー
            msgId = R.string.Cabinet_User_Msg_General_Error;
            break;
        case 101 :                                         // 101 : メタモジID非対応のバージョン
            msgId = R.string.Cabinet_User_Msg_Unsupported_Version_Exception;
            break;
        case -101 :                                        // -101 : 切断エラー
            msgId = R.string.Cabinet_User_Disconnect_Error;
            break;
        case 106 :                                         // 106 : 未ログインエラー
            msgId = R.string.Cabinet_User_Msg_Not_Login_Exception;
            break;
        case 107 :                                         // 107 : 利用登録済みエラー
            msgId = R.string.Cabinet_User_Msg_Register_Already;
            break;
        case 103 :                                         // 103 : メールアドレスの正規化エラー
            msgId = R.string.Cabinet_User_Msg_Register_Invalid_Email;
            break;
        case 104 :                                         // 104 : 不正なパスワード
            msgId = R.string.Cabinet_User_Msg_Register_Invalid_Password;
            break;
        case 108 :                                         // 108 : ニックネームのテキストが不正
            msgId = R.string.Cabinet_User_Msg_Error_Invalid_Nickname;
            break;
        case 141 :
        case 142 :                                         // 141 / 142 : アカウントがロックされている
            msgId = R.string.Cabinet_User_Msg_Error_Register_Invalid_LockUser;
            break;
        case 109 :
        case 110 :                                         // 109 / 110: 製品バージョンが不正
            msgId = R.string.Cabinet_User_Msg_Error_Invalid_Productversion;
            break;
        case 113 :                                         // 113 : アクセス過多エラー
            msgId = R.string.Cabinet_User_Msg_Error_Access_Limit_Exeption;
            break;
        case 114 :                                         //114 : ログイン可能端末数制限超過
            msgId = R.string.Cabinet_User_Msg_Error_Login_Limit_Exeption;
            break;
        case 117 :                                         // 117 : すでに退会済みアカウント
            msgId = R.string.Cabinet_User_Msg_Error_Alredy_Withdrawal_Exeption;
            break;
        case 121 :                                         // 121 : 新しいパスワードが不正
            msgId = R.string.Cabinet_User_Msg_Error_Invalid_New_Password;
            break;
        case 150 :                                         // 150 : ゲスト数の上限超過
            msgId = R.string.CabinetSdGuestLimitOver_Msg;
            break;
        case 151 :                                         // 151 : 許可されていないドライブに対する操作
            msgId = R.string.Cabinet_SdDriveMsgPermission;
            break;
        case 152 :                                         // 152 : Anytimeライセンスが不正
            msgId = R.string.CabinetAnytimeLicenseInvalidException_Msg;
            break;
        case 153 :                                         // 153 : ライセンス期限切れ
            msgId = R.string.CabinetAnytimeLicenseExpiredException_Msg;
            break;
        case 154 :                                         // 154 : 作成可能な試用ドライブの最大数を超えた
            msgId = R.string.CabinetSdTrialCourseMaxDriveCount_Msg;
            break;
        case 155 :                                         // 155 : 削除済みドライブに対するリクエスト
            msgId = R.string.Cabinet_Error_Message_DriveAlreadyDeleted_Text;
            break;
        case 156 :                                         // 156 : if not 'invited' drive participate request
            msgId = R.string.Cabinet_SdParticipate_NotInvited_Msg_Error;
            break;
        case 158 :                                         // 158 : 不正なドライブ名が入力された時
            msgId = R.string.Cabinet_UserMsgInvalidDriveName;
            break;
        default :
            msgId = R.string.Cabinet_User_Msg_General_Error;
            break;
        }
        // 変換マップに該当するメッセージは、コンシューマ向けのメッセージに変換する。
        msgId = convertConsumerMessage(msgId);

        // Lookup runs on the converted ID. Worked case: -202 maps to Register_Failed_AddrOrPass,
        // index 0 in convertKey, so the text of consumerMsgKey[0] is shown; 114 maps to
        // Login_Limit at index 2, so the MMJID invalid-login text is shown.
        String strMsg = act.getResources().getString(msgId);
        CabinetUtils.showMsgDialog(act, strMsg);
    }

    /**
     * エラーコードに対応したメッセージを、コンシューマ向けのメッセージに変換する.
     * @param id エラーコードに対応したメッセージ
     * @return 表示用のメッセージ
     */
    private static int convertConsumerMessage(int id) {
        // convertKey and consumerMsgKey are parallel: an index found in the first selects the
        // replacement in the second, so the two must keep the same length and order.
        int key = checkConvertKey(id);
        if (key >= 0) {
            return consumerMsgKey[key];
        }
        // 変換マップに見つからない場合は、キーの値をそのまま返却する
        return id;
    }

    /**
     * 変換マップにキーが存在しているかどうかチェックする
     * @param id チェックするキー
     * @return 存在した場合は、キーの位置、存在しない場合は-1
     */
    private static int checkConvertKey(int id) {
        // Linear search that returns the first matching index; a duplicate key after it would
        // never be reached.
        int length = convertKey.length;
        for (int index = 0; index < length; index++) {
            if (convertKey[index] == id) {
                return index;
            }
        }
        return -1;
    }

    /**
    * パスワードを忘れた場合にダイアログを表示する前の入力チェック.
    * @param act アクティビティ
    */
    public static boolean isCheckForgotPassword(Activity act, String email){
        // email must be non-null, since length() is called on it. Only the empty string fails; it
        // shows the enter-address dialog and returns false.
        boolean ret = true;
        // メールアドレスが未入力
        if (email.length() <= 0) {
            // 「連絡先メールアドレスを入力してください。」
            CabinetUtils.showMsgDialog(act, act.getResources().getString(R.string.SystemOption_Msg_CabinetUser_ChangePassword_1));
            ret = false;
        }
        return ret;
    }

    /**
     * URLのダイアログ表示.
     * @param fm FragmentManager
     * @param act アクティビティ
     * @param key システムお知らせからURLを取得するキー
     * @param titleResId ダイアログのタイトル文字
     */
    public static void jumpURL(FragmentManager fm, Activity act, String key, int titleResId) {
        // Only online opens the page and offline shows the offline alert; any other state does
        // nothing. Both dialogs use the same tag.
        if (NtSysInfoManager.GetState() == NtSysInfoManager.STATE_ONLINE){
            // アクティブ状態の場合のみ処理を行う
            // 2重起動防止チェック
            if (fm.findFragmentByTag("SystemOption_AboutUs") == null) {
                // URLの取得
                String url = NtSysInfoManager.GetStringData(key);
                // WebViewを表示
                PreviewView dlg = new PreviewView();
                // Reached only when no fragment with the shared tag exists; the URL is read from
                // system-notice data by key and shown in a web dialog with header buttons.
                dlg.setHeaderButton(true);
                dlg.setTitle(titleResId);
                dlg.setUrl(url);
                dlg.show(fm, "SystemOption_AboutUs");
            }
        } else if (NtSysInfoManager.GetState() == NtSysInfoManager.STATE_OFFLINE) {
            // オフライン状態の場合はエラーを表示する
            AlertDialog.Builder dlg = new AlertDialog.Builder(act, R.style.UiAlertDialogTheme);
            // The offline alert is shown without checking the tag. Its OK button has no listener,
            // so it only dismisses, and the builder is wrapped in UiAlertDialog so it can be shown
            // as a fragment.
            Resources r = act.getResources();
            dlg.setTitle(r.getString(titleResId));
            dlg.setMessage(r.getString(R.string.AnytimeNotify_Dialog_Msg_Offline));
            dlg.setPositiveButton(r.getString(R.string.Msg_OK), null);
            UiAlertDialog uiDlg = new UiAlertDialog(dlg);
            uiDlg.show(fm, "SystemOption_AboutUs");
        }
    }

    /**
     * メタモジIDの設定状況を判定し、必要な場合はログインダイアログを表示する。
     * 表示しない場合は afterAction を実行する。
     *
     * @param afterAction DCLoginDialogFragmentが閉じた後実行するActionのインスタンス
     * @param startupActivity アプリの起動アクティビティ
     */
    public static void showLoginDlgWithAfterAction(ICabinetUserAction afterAction, Activity startupActivity) {

        // With no action there is nothing to report, so nothing runs. Every early exit below calls
        // action(false). Only the last path hands the action to the login executor instead of
        // calling it.
        if (afterAction == null) {
            return;
        }

        // Without a startup activity the login flow is skipped.
        if (startupActivity == null) {
            afterAction.action(false);
            return;
        }

        NtUserDefaults def = NtUserDefaults.getInstance();

        CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
        // For userType 4, an unfinished setup flag first turns sync on through
        // updateUserInfoUseSync(true), which saves it and may refresh the sync button.
        if (userInfo != null && userInfo.userType == 4) {
            boolean isMMJIDSetupFinished = def.getBoolValue("isMMJIDSetupFinished", false);
            // [MMJID 設定ガイド]画面が未完了の場合
            if (!isMMJIDSetupFinished) {
                updateUserInfoUseSync(true);
            }
            // 登録ユーザーの場合、ガイド画面を表示させない
            afterAction.action(false);
            return;
        }

        // ID設定ガイド画面を表示しない設定の場合
        boolean hide = def.getBoolValue("ZenviTec_ID_Guide_Hide", false);
        // This preference lets the user suppress the guide entirely.
        if (hide) {
            afterAction.action(false);
            return;
        }

        if (!LbInAppPurchaseUtils.isNetworkAvailable()) {
            // ネットワーク状況が正常ではない場合、初期設定ガイド画面を表示させない
            afterAction.action(false);
            return;
        }

        // メンテナンスのチェックを行う
        CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(false);
        // The maintenance check is a blocking call on the caller's thread. A null result counts as
        // failure, and so does NETWORK_ERROR.
        CsGetMaintenanceInfoResponse mcheckResult = CsCloudService.executeGetMaitenanceInfoWitParams(mcheckParam);
        // Maintenance is checked only after the network availability check succeeded.
        if (mcheckResult == null ||
                        // メンテナンス中の場合、次の処理を行わせない
                        mcheckResult.isUnderMaintenance ||
                                // ネットワーク状態が悪い場合、次の処理を行わせない
                                mcheckResult.errorCode == CsCloudServiceErrorCode.NETWORK_ERROR) {
            afterAction.action(false);
            return;
        }

        // The executor singleton carries afterAction and startup mode only for the length of the
        // blocking updateUserInfoCacheSync call. Both are reset right after, so later login
        // dialogs neither run this action nor act in startup mode.
        CsShowLoginDialogExecutor executor = CsShowLoginDialogExecutor.getInstance();
        executor.setAfterAction(afterAction);
        executor.setStartupMode(true);
        CsDigitalCabinetUserManager mgr = new CsDigitalCabinetUserManager();
        // Runs on the caller's thread. Any user interaction, and whether afterAction is called on
        // this path, is left to the executor; this method does not call it here.
        mgr.updateUserInfoCacheSync(CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING);
        executor.setAfterAction(null);
        executor.setStartupMode(false);
    }

    /**
     * syncが使えるかどうかを判定する。<br>
     * ユーザー情報が無い場合は false。
     *
     * @return syncを使う場合はtrue
     */
    public static boolean isUseSync() {

        // Defaults to false when no user info is stored.
        boolean isUseSync = false;
        CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
        if (userInfo == null) {
            return isUseSync;
        }

        isUseSync = userInfo.useSync;
        return isUseSync;
    }

    /**
     * userInfoのuseSyncの状態を変更してキャッシュを更新し通信モードを変更する。
     *
     * @param useSync syncを使う場合は true
     */
    public static void updateUserInfoUseSync(boolean useSync) {
        CsDCUserInfoSettings setting = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        CsDCUserInfo userInfo = setting.getUserInfo();
        // With no stored user info nothing is changed, saved or refreshed.
        if (userInfo == null) {
            return;
        }

        userInfo.useSync = useSync;
        // The change is saved before any view refresh, so refreshSyncButton and reloadAllView read
        // the new value.
        setting.updateUserInfoForSettings(userInfo); //userInfoをキャッシュに保存
        Activity ac = UiCurrentActivityManager.getInstance().getCurrentActivity();
        // メインアクティビティのsyncボタンを更新する
        if (ac instanceof CabinetActivityInterface) {
            MainActivity.refreshSyncButton(ac);
        }

        // 同期OFFに切り替わった場合は、キャッシュを開放
        if (useSync == false){
            // Only turning sync off clears every drive cache and reloads views, using the current
            // activity whatever its type; turning it on does neither.
            CabinetUtils.clearAllDrive(true);
            CabinetUtils.reloadAllView(ac);
        }
    }

    /**
     * パスワードを忘れた場合の処理
     *
     * @param email メールアドレス
     * @param ac アクティビティ
     * @param listener リスナ
     */
    public static void forgetPassword(String email, final Activity ac, final OnSuccessListener listener) {
        // A null or empty address shows the enter-address prompt and never reaches the
        // confirmation dialog.
        if(email == null || email.length() == 0) {
            CmUtils.confirmDialog(R.string.MMJID_CABINET_USER_MSG_REGISTER_INPUT_EMAIL, 0, null);
            return;
        }
        // The format check uses UserManagement.isMailaddress; a failing address gets its own
        // alert.
        if(!UserManagement.isMailaddress(email)) {
            CmUtils.confirmDialog(R.string.MMJID_ALERT_NOT_SET_METAMOJIID, 0, null);
            return;
        }

        // The final copy lets the anonymous listener capture the address.
        final String finalEmail = email;
        CmUtils.yesNoDialog(R.string.CabinetUserPasswordResetConfirmMessage, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // listener is called without a null check, so callers must pass one.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Empty addresses were rejected above, so this check passes for any
                            // address that reaches here.
                            if (!isCheckForgotPassword(ac, finalEmail)) {
                                return;
                            }
                            listener.onSuccess();

                        } else {
                            listener.onClose();
                        }
                    }
                }, true);
    }
}
