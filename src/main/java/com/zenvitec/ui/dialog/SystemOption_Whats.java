/*
 * Shows an About dialog whose three buttons open the terms, privacy and about-us pages. Each
 * button passes a key to jumpURL, which looks up the page URL from NtSysInfoManager. When the
 * manager reports online, the page opens in a PreviewView; when it reports offline, an offline
 * alert appears instead. onCreateDialog starts an asynchronous state update that jumpURL later
 * relies on.
 */
package com.zenvitec.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.common.UiButton;

public class SystemOption_Whats extends UiDialog 
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		// Set before super.onCreateDialog builds the dialog; only the Back button is shown, and
		// Done and Cancel are hidden.
		mViewId   = R.layout.dialog_systemoption_whats;
		mTitleId  = R.string.MMJID_INFO_DLG_ABOUT_BTN;
		mDone     = false;
		mCancel   = false;
		mBack     = true;
		mClose    = false;
		
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		
		UiButton buttonTerm = (UiButton)dlg.findViewById(R.id.button_cabinetuser_term);
		if (buttonTerm != null) {
			buttonTerm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					jumpURL("tos", R.string.Cabinet_User_Button_Title_Term);
				}
			});
		}
		UiButton buttonPrivacy = (UiButton)dlg.findViewById(R.id.button_cabinetuser_privacy);
		if (buttonPrivacy != null) {
			buttonPrivacy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					jumpURL("privacy", R.string.Cabinet_User_Privacy);
				}
			});
		}
		UiButton buttonAboutUs = (UiButton)dlg.findViewById(R.id.button_cabinetuser_aboutus);
		if (buttonAboutUs != null) {
			buttonAboutUs.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					jumpURL("about", R.string.Cabinet_User_Button_Title_AboutUs);
				}
			});
		}
		
		// Starts refreshing the online state that jumpURL checks; a tap made before the refresh
		// finishes sees whatever state is current.
		NtSysInfoManager.updateStateAsync();
		restoreInstanceStateIfAvailable(dlg);

		return dlg;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDone(View view) {
		super.onDone(view);
	}
	
	@Override
	public void onCancel(View view) {
		super.onCancel(view);
	}
	
	/**
	 * Acts only for the online and offline states; any other state makes the tap do nothing. The
	 * tag check prevents stacking a second preview while one with the same tag is showing.
	 */
	private void jumpURL(final String key, final int titleResId) {
		// 状態 1:接続成功 / 3:オフライン
		if(NtSysInfoManager.GetState() == NtSysInfoManager.STATE_ONLINE)
		{
			if (getFragmentManager().findFragmentByTag("SystemOption_AboutUs") == null) {
				String url = NtSysInfoManager.GetStringData(key);
				PreviewView dlg = new PreviewView();
				
				dlg.setHeaderButton(true);
				dlg.setTitle(titleResId);
				dlg.setUrl(url);
				
				dlg.show(getFragmentManager(), "SystemOption_AboutUs");
			}
		} else if(NtSysInfoManager.GetState() == NtSysInfoManager.STATE_OFFLINE){
			AlertDialog.Builder alertDialogBuilder= new AlertDialog.Builder(getActivity(), R.style.UiAlertDialogTheme);
			alertDialogBuilder.setTitle(getResources().getString(titleResId));
			alertDialogBuilder.setMessage(getResources().getString(R.string.AnytimeNotify_Dialog_Msg_Offline));
			alertDialogBuilder.setPositiveButton(getResources().getString(R.string.Msg_OK), null);

			UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
			alertDialog.show(getFragmentManager(), "SystemOption_AboutUs");
		}
	}
	
}
