/*
 * Shows a modal radio-button dialog for choosing how a shared note is distributed. Each selection
 * is written straight into m_distributeCommandId of the create-collaboration dialog held in
 * m_createCollaboDlg. getButtonId and getCommandId translate between NtCommand values and radio
 * button IDs in both directions, so the stored command preselects its button when the dialog
 * opens. m_createCollaboDlg must be set before the dialog is created or cancelled, because the
 * listener, the preselection and onCancel all use it.
 */
package com.zenvitec.ns.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.dialog.UiDialog;

/**
 * 共有開始の方式を選択するダイアログ
 */
public class NsCollaboDistributeSelectDialog extends UiDialog {

    /**
     * Owner dialog whose distribute command this dialog reads and overwrites and whose label it
     * refreshes on cancel.
     */
    public NsCreateCollaboDocumentDialogEx   m_createCollaboDlg;

    /*
     * ダイアログを生成させる
     */
    /* (非 Javadoc)
     * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        // Layout, title and header-button flags are assigned before calling the base
        // implementation, which is the step that builds the Dialog.
        setModal(true);
        
        //Dialogのカスタム
        mViewId = R.layout.dialog_collabo_distribute_select;
        mTitleId = R.string.DistributeShareNoteDlg_Title;
        mDone = false;
        mCancel = false;
        mBack = true;

        Dialog dlg = super.onCreateDialog(savedInstanceState);
        
        //新規生成したダイアログの時
        if (savedInstanceState == null) {
            //共有ドライブ対応処理
            if (CabinetUserUtils.isUseSync() == false) {
                // The shared-drive option is hidden when sync is not in use, leaving only the
                // other choices selectable.
                dlg.findViewById(R.id.distribute_by_shareddrive).setVisibility(View.GONE);
            }
            
            //ラジオグループから取得
            UiRadioGroup radiogroup = (UiRadioGroup) dlg.findViewById(R.id.radiogroup_distribute);
            //変更があったときのリスナー設定
            radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    //選択内容を自分のダイアログに保存
                    m_createCollaboDlg.m_distributeCommandId = getCommandId(checkedId);
                }
            });
            
            //現在の値をセット
            radiogroup.setCurrentButton(getButtonId(m_createCollaboDlg.m_distributeCommandId));
        }

        return dlg;
    }

    /*
     * 配布するボタンのIDを返す
     */
    int getButtonId(NtCommand cmdId)
    {
        //コマンドIDからボタンIDに変換する
        int ret;

        // Maps a command to its radio button, e.g. CMD_COLLABO_DISTRIBUTE_BY_APPLICATION gives
        // distribute_by_application; any other value, including CMD_COLLABO_DISTRIBUTE, selects
        // distribute_cancel. cmdId must not be null, since switching on a null enum throws
        // NullPointerException.
        switch (cmdId)  {
            case CMD_COLLABO_DISTRIBUTE_BY_SHAREDDRIVE:
                ret = R.id.distribute_by_shareddrive;
                break;
            case CMD_COLLABO_DISTRIBUTE_BY_APPLICATION:
                ret = R.id.distribute_by_application;
                break;
            case CMD_COLLABO_DISTRIBUTE_URL_BY_APPLICATION:
                ret = R.id.distribute_url_by_application;
                break;
            default:
                ret = R.id.distribute_cancel;
                break;
        }

        return ret;
    }

    /*
     *  配布するコマンドのIDを返す
     */
    NtCommand getCommandId(int buttonId)
    {
        //ボタンIDからコマンドIDに変換する
        NtCommand ret;

        // Inverse of getButtonId: distribute_cancel or any unknown ID gives
        // CMD_COLLABO_DISTRIBUTE, so that command round-trips through distribute_cancel back to
        // itself.
        switch (buttonId)  {
            case R.id.distribute_by_shareddrive:
                ret = NtCommand.CMD_COLLABO_DISTRIBUTE_BY_SHAREDDRIVE;
                break;
            case R.id.distribute_by_application:
                ret = NtCommand.CMD_COLLABO_DISTRIBUTE_BY_APPLICATION;
                break;
            case R.id.distribute_url_by_application:
                ret = NtCommand.CMD_COLLABO_DISTRIBUTE_URL_BY_APPLICATION;
                break;
            default:
                ret = NtCommand.CMD_COLLABO_DISTRIBUTE;
                break;
        }

        return ret;
    }
    
    /* (非 Javadoc)
     * 継承先でキャンセルボタンを押された場合の処理
     * @see com.zenvitec.ui.dialog.UiDialog#onCancel(android.view.View)
     */
    @Override
    public void onCancel(View v) {        
        // The owner's distribute label is refreshed from the current choice before the base cancel
        // handling runs.
        m_createCollaboDlg.updateDistributeLabel();
        
        super.onCancel(v);
    }
}
