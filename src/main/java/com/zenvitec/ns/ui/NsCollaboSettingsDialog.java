/*
 * Builds the collaboration settings dialog in two modes: a startup mode that is modal, centered
 * and not cancelable and shows only the nickname and policy links, and a normal mode that also
 * shows four display and behaviour switches backed by NtUserDefaults. onCreateDialog fills the
 * views from held-over values or stored settings. onSaveInstanceState captures the current entries
 * into fields, and in startup mode also into the bundle and the static s_action. onDone validates
 * and persists the entries, and the action in m_action is told on close whether the dialog was
 * closed without completing.
 */
package com.zenvitec.ns.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.CsCloudServiceContext;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboDeviceInfo;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiEditText;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.ui.dialog.UiDialog;

/**
 * コラボレート設定ダイアログ。
 */
public class NsCollaboSettingsDialog extends UiDialog {

    /**
     * ニックネーム。
     */
    UiEditText m_nickNameEdit;
    /**
     * メンバー出入り表示のスイッチ。
     */
    UiSwitch m_dispMemberInOutSwitch;
    /**
     * ログイン時のお知らせのスイッチ。
     */
    UiSwitch m_dispLoginMessageSwitch;
    /**
     * プライベートモードのインジケータ色の変更のスイッチ。
     */
    UiSwitch m_dispPrivateModeTypeSwitch;
    /**
     * コラボ中のスリープモード無効のスイッチ。
     */
    UiSwitch m_sleepSwitch;

    /**
     * 永続化するニックネームの値。
     */
    String m_saveNickName = null;
    /**
     * 永続化するメンバー出入り表示のスイッチの状態。
     */
    Boolean m_saveDispMemberInOutSwitch = null;
    /**
     * 永続化するログイン時のお知らせのスイッチの状態。
     */
    Boolean m_saveDispLoginMessageSwitch = null;
    /**
     * 永続化するプライベートモードのインジケータ色の変更のスイッチ。
     */
    Boolean m_saveDispPrivateModeTypeSwitch = null;
    /**
     * 永続化するコラボ中のスリープモード無効のスイッチ。
     */
    Boolean m_saveSleepSwitch = null;

    /**
     * 起動時の初回設定として表示するか(モーダルで中央表示し、システム設定項目は表示しない)。
     */
    public boolean m_isStartup = false;
    /**
     * メンバーのニックネーム設定を行うか。
     */
    public boolean m_inputNickName = true;
    /**
     * 永続化の受け渡しに使うクラス変数。
     */
    static INsCollaboAction s_action = null;
    /**
     * ダイアログを閉じた時に呼び出すアクション。
     */
    public INsCollaboAction m_action = null;

    /**
     * コンストラクタ。
     */
    public NsCollaboSettingsDialog() {

        /** 次回onCreateDialogで読み込み時に使う領域をnull設定 */
        m_saveNickName = null;
        m_saveDispMemberInOutSwitch = null;
        m_saveDispLoginMessageSwitch = null;
        m_saveDispPrivateModeTypeSwitch = null;
        m_saveSleepSwitch = null;
    }

    /**
     * ダイアログ生成。
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // The layout and title resources are set before super.onCreateDialog is called further
        // down.
        mViewId = R.layout.dialog_collabo_settings;
        mTitleId = (m_isStartup) ? R.string.ShareSettingsDlg_Title_For_Init : R.string.ShareSettingsDlg_Title;

        // On recreation the flags and the typed nickname come back from the bundle. These keys are
        // written only by onSaveInstanceState in startup mode, so for a normal-mode bundle
        // Bundle.getBoolean falls back to false and getString to null.
        if (savedInstanceState != null) {
            m_isStartup = savedInstanceState.getBoolean("m_isStartup");
            m_inputNickName = savedInstanceState.getBoolean("m_inputNickName");
            /** onSaveInstanceState()で保存したニックネームを復元 */
            m_saveNickName = savedInstanceState.getString("m_saveNickName");
            // The action is not put into the Bundle; it is carried across recreation in the static
            // s_action that onSaveInstanceState sets.
            m_action = s_action;
        }
        // Cleared on every build so that a later, unrelated instance never inherits an action left
        // from an earlier save.
        s_action = null;


        /** 起動時の場合はモーダルで中央表示 */
        if (m_isStartup) {
            /** キャンセルボタン(mCancel),完了ボタン(mDone)は非表示にする */
            mCancel = false;
            // With both buttons hidden and cancel disabled, entryBtn, which calls onDone, is the
            // dialog's own way to finish in startup mode.
            mDone = false;

            setModal(true);
            setCancelable(false);
            setCentering(true);
        } else {
            // システム情報の更新をリクエスト
            NtSysInfoManager.updateStateAsync();
        }

        Dialog dlg = super.onCreateDialog(savedInstanceState);

        // Views are looked up and wired only in startup mode or on a fresh build; a normal-mode
        // rebuild from saved state skips this whole block and returns the base dialog as it is.
        if (m_isStartup || savedInstanceState == null) {
            // 起動時の場合以外はキーボードを表示させない
            if (!m_isStartup) {
                dlg.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }

            TextView startupGuidance = (TextView) dlg.findViewById(R.id.startupGuidance);

            TextView nickNameLabel = (TextView) dlg.findViewById(R.id.nicknameLabel);

            m_nickNameEdit = (UiEditText) dlg.findViewById(R.id.nickname);

            LinearLayout startupLayout = (LinearLayout) dlg.findViewById(R.id.startupLayout);

            UiButton startupEulaBtn = (UiButton) dlg.findViewById(R.id.startupEulaBtn);
            // The startup panel's EULA and privacy buttons reuse the same handlers as the buttons
            // in the system option area below.
            startupEulaBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handlePolicyButtonTap();
                }
            });

            UiButton startupPrivacyBtn = (UiButton) dlg.findViewById(R.id.startupPrivacyBtn);
            startupPrivacyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handlePrivacyButtonTap();
                }
            });

            Button entryBtn = (Button) dlg.findViewById(R.id.entryBtn);
            entryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entry button goes through onDone, so it gets the same nickname
                    // validation and saving as the done button.
                    NsCollaboSettingsDialog.this.onDone(v);
                }
            });

            LinearLayout systemOptionLayout = (LinearLayout) dlg.findViewById(R.id.systemOptionLayout);

            m_dispMemberInOutSwitch = (UiSwitch) dlg.findViewById(R.id.dispMemberInOutSwitch);
            m_dispLoginMessageSwitch = (UiSwitch) dlg.findViewById(R.id.dispLoginMessageSwitch);
            m_dispPrivateModeTypeSwitch = (UiSwitch) dlg.findViewById(R.id.dispPrivateModeTypeSwitch);
            m_sleepSwitch = (UiSwitch) dlg.findViewById(R.id.sleepSwitch);

            UiButton uiBtn;
            uiBtn = (UiButton) dlg.findViewById(R.id.licenseInfoBtn);
            uiBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleLicenseButtonTap();
                }
            });

            UiButton eulaBtn = (UiButton) dlg.findViewById(R.id.eulaBtn);
            eulaBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handlePolicyButtonTap();
                }
            });

            UiButton privacyBtn = (UiButton) dlg.findViewById(R.id.privacyBtn);
            privacyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handlePrivacyButtonTap();
                }
            });

            /** 表示項目の変更 */
            if (m_isStartup) {
                // Startup mode hides the system options, so the four switches are not initialised
                // here; onSaveInstanceState and onDone read them only when m_isStartup is false.
                systemOptionLayout.setVisibility(LinearLayout.GONE);
                startupGuidance.setVisibility(TextView.VISIBLE);
                startupLayout.setVisibility(LinearLayout.VISIBLE);
                // When no nickname is asked for, the dialog serves only to confirm an EULA update,
                // so the guidance text and the entry button switch to the policy wording.
                startupGuidance.setText(m_inputNickName ? R.string.ShareSettingsDlg_NickName_Guidance : R.string.Share_EULA_Update);
                entryBtn.setText(m_inputNickName ? R.string.Cabinet_User_Entry_Button : R.string.Share_Policy_Btn_Confirm);
            } else {
                NtUserDefaults defaults = NtUserDefaults.getInstance();
                // Each switch prefers a value held over from onSaveInstanceState and otherwise
                // reads the stored setting. For example, with m_saveDispMemberInOutSwitch null and
                // no stored "CollaboDispMemberInOut" entry, this switch starts off, while the
                // other three default to on.
                m_dispMemberInOutSwitch.setChecked((m_saveDispMemberInOutSwitch != null) ? m_saveDispMemberInOutSwitch.booleanValue() : defaults.getBoolValue("CollaboDispMemberInOut", false));
                m_dispLoginMessageSwitch.setChecked((m_saveDispLoginMessageSwitch != null) ? m_saveDispLoginMessageSwitch.booleanValue() : defaults.getBoolValue("CollaboDispLoginMessage", true));
                m_dispPrivateModeTypeSwitch.setChecked((m_saveDispPrivateModeTypeSwitch != null) ? m_saveDispPrivateModeTypeSwitch.booleanValue() : defaults.getBoolValue("CollaboDispPrivateModeType", true));
                m_sleepSwitch.setChecked((m_saveSleepSwitch != null) ? m_saveSleepSwitch.booleanValue() : defaults.getBoolValue("MMJCollaboSleepMode", true));
                // 次回onCreateDialogで読み込み時に使う領域をnull設定
                m_saveDispMemberInOutSwitch = null;
                m_saveDispLoginMessageSwitch = null;
                m_saveDispPrivateModeTypeSwitch = null;
                m_saveSleepSwitch = null;
            }

            /** ニックネームの編集可否と表示項目の選択 */
            if (m_inputNickName) {
                // A held-over nickname wins and is used only once. Otherwise the field is filled
                // from the first non-empty source in this order: the device info nickname, the DC
                // user info nickname, then the cloud service device name.
                if (m_saveNickName != null) {
                    m_nickNameEdit.setText(m_saveNickName);
                    m_saveNickName = null;
                } else {
                    // NsCollaboDeviceInfoのニックネームを使用する
                    String nickName = NsCollaboDeviceInfo.getInstance().getNickName();
                    if (nickName == null || nickName.isEmpty()) {
                        // ニックネームは空の場合はDCのニックネームを確認する。
                        CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
                        if(userInfo != null && userInfo.nickname != null && userInfo.nickname.length() > 0) {
                            nickName = userInfo.nickname;
                        }
                        if (nickName == null || nickName.isEmpty()) {
                            // それでも空の場合はデバイス名を設定
                            nickName = CsCloudServiceContext.getInstance().getDeviceName();
                        }
                    }
                    // If all three sources are null or empty, setText is not called and the field
                    // is left untouched.
                    if (nickName != null && !nickName.isEmpty()) {
                        m_nickNameEdit.setText(nickName);
                    }
                }
            } else {
                // Without nickname input, both the label and the edit box are removed from the
                // layout, and onDone skips nickname handling.
                nickNameLabel.setVisibility(TextView.GONE);
                m_nickNameEdit.setVisibility(TextView.GONE);
            }

            /** 閉じ処理 */
            setOnClosedListener(new OnClosedListener() {
                @Override
                public void onDialogClosed(String dialog_tag, Bundle params, boolean done) {
                    // The action receives !done, so it gets true when the close was not a
                    // completion and false when it was.
                    if (m_action != null) {
                        m_action.action(!done);
                    }
                }
            });

        }

        return dlg;
    }

    /**
     * 状態の保存。
     */
    @Override
    @SuppressLint("UseValueOf")
    public void onSaveInstanceState(Bundle outState) {

        /** 現在のパラメータを保存させておく。 */
        if (m_inputNickName) {
            // The current entries are captured into the m_save fields, which the next
            // onCreateDialog on this instance uses and then clears.
            m_saveNickName = m_nickNameEdit.getText().toString();
        }

        // Switch states are captured only in normal mode, where the switches were initialised.
        // They are kept as Boolean objects so that null can mean nothing is held.
        if (!m_isStartup) {
            m_saveDispMemberInOutSwitch = new Boolean(m_dispMemberInOutSwitch.isChecked());
            m_saveDispLoginMessageSwitch = new Boolean(m_dispLoginMessageSwitch.isChecked());
            m_saveDispPrivateModeTypeSwitch = new Boolean(m_dispPrivateModeTypeSwitch.isChecked());
            m_saveSleepSwitch = new Boolean(m_sleepSwitch.isChecked());
        }

        // Only startup mode writes to the bundle. It also flags the dialog for reconstruction and
        // parks m_action in s_action for the rebuilt instance to pick up.
        if(m_isStartup) {
            /** 再構築ダイアログ */
            outState.putBoolean(Key_ReconstructDialogFlag, true);
            /** 起動時フラグ */
            outState.putBoolean("m_isStartup", m_isStartup);
            /** ニックネームの編集可否フラグ */
            outState.putBoolean("m_inputNickName", m_inputNickName);
            /** ニックネーム */
            outState.putString("m_saveNickName", m_saveNickName);
            /** action */
            s_action = m_action;
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * ダイアログの完了ボタン押下時のハンドラ。
     */
    @Override
    public void onDone(View view) {
        /** デバイス情報を取得 */
        NsCollaboDeviceInfo deviceInfo = NsCollaboDeviceInfo.getInstance();

        if (m_inputNickName) {
            /** ニックネームを設定. */
            String nickname = m_nickNameEdit.getText().toString();

            // 空の場合は完了できない
            if (nickname == null || nickname.isEmpty()) {
                // An empty nickname blocks completion: a message is shown and the method returns
                // before the nickname is stored or super.onDone runs.
                CmUtils.confirmDialog(R.string.ShareSettingsDlg_Msg_No_NickName, 0, null);
                return;
            }

            // ニックネームが変更された場合
            if (!nickname.equals(deviceInfo.getNickName())) {
                // コラボ中の場合はひと声かけてから変更してもらう
                if(NsCollaboManager.getInstance()!=null && NsCollaboManager.getInstance().connectStatus() != NsCollaboManager.ConnectStatus.OFFLINE) {
                    // The notice appears only when the nickname differs from the stored one and
                    // the manager reports any connection state other than OFFLINE. It does not
                    // stop the change, which is saved right after.
                    CmUtils.confirmDialog(R.string.ShareSettingsDlg_Msg_NickName_Changed, 0, null);
                }
            }

            deviceInfo.setNickName(nickname);
        }

        // In startup mode, completing records the latest EULA version as the confirmed one in the
        // device info.
        if (m_isStartup) {
            /** EULA version. */
            deviceInfo.setConfirmEULAVersion(deviceInfo.getLatestEULAVersion());
        } else {
            NtUserDefaults defaults = NtUserDefaults.getInstance();
            // Normal mode persists the three display switches under the same keys that
            // onCreateDialog reads them from.
            defaults.setValue("CollaboDispMemberInOut", m_dispMemberInOutSwitch.isChecked());
            defaults.setValue("CollaboDispLoginMessage", m_dispLoginMessageSwitch.isChecked());
            defaults.setValue("CollaboDispPrivateModeType", m_dispPrivateModeTypeSwitch.isChecked());

            NsCollaboManager manager = NsCollaboManager.getInstance();
            // While collaborating in PRIVATE mode, the current page's layers are set faint. Each
            // link of the chain from editor to document, main sheet and current page is
            // null-checked, and a missing one just skips the step.
            if(manager!=null && manager.collaboMode() == NsCollaboManager.CollaboMode.PRIVATE) {
                NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
                if( editorWindowController != null ) {
                    final NtDocument document = editorWindowController.getDocument();
                    if( document != null ) {
                        final NtNoteController noteController = document.getMainSheet();
                        if( noteController != null ) {
                            NtPageController page = noteController.getCurrentPage();
                            if( page != null ) {
                                page.setLayersColorFaint(true);
                            }
                        }
                    }
                }
            }
            // The sleep setting is stored before updateIdleTimerDisabled is called, so the manager
            // is refreshed after the new value is written.
            defaults.setValue("MMJCollaboSleepMode", m_sleepSwitch.isChecked());
            if(manager!=null)
                manager.updateIdleTimerDisabled();
        }

        // Reached only when the nickname check passed; from here the base dialog's done handling
        // runs.
        super.onDone(view);
    }

    /**
     * Opens the service information dialog through the same fragment manager as this dialog.
     */
    private void handleLicenseButtonTap() {
        NsCollaboServiceInfoDialog dlg = new NsCollaboServiceInfoDialog();
        dlg.show(getFragmentManager(), "NsCollaboServiceInfoDialog");
    }

    void handlePolicyButtonTap() {
        // サービス利用規約表示
        CabinetUserUtils.jumpURL(this.getFragmentManager(), this.getActivity(), "share_EULA", R.string.Share_EULA);
    }

    void handlePrivacyButtonTap() {
        // プライバシーポリシー表示
        CabinetUserUtils.jumpURL(this.getFragmentManager(), this.getActivity(), "privacy", R.string.Cabinet_User_Privacy);
    }
}
