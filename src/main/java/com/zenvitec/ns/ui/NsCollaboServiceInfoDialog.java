/*
 * Shows a modal dialog with collaboration-service license information and a button that opens the
 * add-on store. On first creation, it either restores license text saved by onSaveInstanceState or
 * asks NsCollaboLicenseMessageMagic to fetch the text from the server. That fetch allows a login
 * dialog to be shown. The button closes every dialog before jumping to the store.
 */
package com.zenvitec.ns.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ui.dialog.UiDialog;

@SuppressWarnings("serial")
public class NsCollaboServiceInfoDialog extends UiDialog {

	// インスタンス生成時に設定してください
	public boolean m_isDialogMode = false;

	// ライセンス表示エリア
	TextView m_licenseText;
	// 残メッセージ表示
	NsCollaboLicenseMessageMagic m_messageMagic;

	// *** Dialog Delegate ***

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		setModal(true);

		mViewId   = R.layout.dialog_collabo_service_info;
		mTitleId  = R.string.ShareServiceInfoDlg_Title;
		mDone     = false;
		mCancel   = false;

		if (m_isDialogMode) {
			mClose   = true;
		}
		else {
			mBack = true;
		}

		Dialog dlg = super.onCreateDialog(savedInstanceState);

		// View lookup, the button listener and the text fetch all happen only when there is no
		// saved instance state.
		if (savedInstanceState == null) {
			// 初回表示時

			// タブレットの場合、ダイアログサイズを調整する
			if (CmUtils.isTabletSize()) {
				View containerLayout = dlg.findViewById(R.id.containerLayout);
				ViewGroup.LayoutParams params = containerLayout.getLayoutParams();
				// On tablets, the container height is forced to 450 dp, converted to pixels with
				// CmUtils.dipToPx.
				float dp = 450;
				params.height = (int) CmUtils.dipToPx(dp);	// 高さを変更
				containerLayout.setLayoutParams(params);
			}

			// アドオンストアボタン
			Button btn = (Button) dlg.findViewById(R.id.btn);
			btn.setAllCaps(false);
			btn.setText(R.string.CreateShareNoteDlg_AddOnStore);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					handleButtonTap();
				}
				
			});
			
			// ライセンスメッセージエリア
			m_licenseText = (TextView) dlg.findViewById(R.id.licenseText);
			// ステータスアイコン
			ProgressBar indicator = (ProgressBar) dlg.findViewById(R.id.indicator);

			// Magic
			m_messageMagic   = new NsCollaboLicenseMessageMagic(m_licenseText, indicator);
			// Text saved before recreation is reused and then cleared, which avoids a second
			// server request. An empty saved text counts as absent and triggers a fetch.
			if (m_savedLicenseText != null && 0 < m_savedLicenseText.length()) {
				// 保存済みテキストからの復元
				m_licenseText.setText(m_savedLicenseText);
				m_savedLicenseText = null;
			}
			else {
				// サーバからの取得
				m_messageMagic.getServerMessageWithShowLoginDlg(true);
			}
		}

		return dlg;
	}

	/**
	 * Filled by onSaveInstanceState and used at most once by onCreateDialog.
	 */
	CharSequence m_savedLicenseText = null;

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// 表示中テキストの保存
		m_savedLicenseText = m_licenseText.getText();

		super.onSaveInstanceState(outState);
	}

	void handleButtonTap() {
		// All dialogs are dismissed first, so the store opens with no dialogs left on screen.
		__dismissAllDialogs();
		NsCollaboUtils.jumpAddOnStore();
	}

}
