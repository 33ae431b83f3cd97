/*
 * Asks for a yes/no confirmation, then uploads a document's current page to Tumblr through
 * OAuth.sendImage. The login dialog is shown first when no stored token and secret exist. After
 * that dialog closes, handleSendTumblrNoneUi reads the stored values again and sends only if both
 * are now present.
 */
package com.zenvitec.nt.sns;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.dialog.TumblrLogin;
import com.zenvitec.ui.dialog.UiDialog;

public class TumblrSendImage {
	public static void loginAndSend(Activity activity, NtDocument doc) {
		final FragmentManager fragment = activity.getFragmentManager();
		CmUtils.yesNoDialog(R.string.Tumblr_Msg_Judg, R.string.Tumblr_Upload_Title, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface di, int i) {
				handleSendTumblrSub(fragment, doc);
			}
		}, false);
	}
	/**
	 * Login is skipped only when both stored values are non-null and non-empty.
	 */
	static void handleSendTumblrSub(FragmentManager fragment, NtDocument doc) {
		NtUserDefaults _defaults	= NtUserDefaults.getInstance();
		String keyToken = _defaults.getStringValue("TumblrKeyToken");
		String keySecret = _defaults.getStringValue("TumblrKeySecret");
		if ( keySecret == null || keyToken == null || keySecret.length() == 0 || keyToken.length() == 0 ) {        
			final TumblrLogin dlg = new TumblrLogin();
			dlg.setOnClosedListener(new UiDialog.OnClosedListener() {

				@Override
				public void onDialogClosed(String tag, Bundle args, boolean save_mode) {
					// Runs on any close of the dialog. The recheck inside handleSendTumblrNoneUi
					// means a login that stored nothing sends nothing.
					handleSendTumblrNoneUi(doc);
				}
			});
			dlg.show(fragment, "TumblrLogin");
		}
		else {
			handleSendTumblrNoneUi(doc);
		}
	}

	public static void handleSendTumblrNoneUi(NtDocument doc) {
		NtUserDefaults _defaults    = NtUserDefaults.getInstance();
		String keyToken = _defaults.getStringValue("TumblrKeyToken");
		String keySecret = _defaults.getStringValue("TumblrKeySecret");
		if ( keySecret != null && keyToken != null && keySecret.length() != 0 && keyToken.length() != 0 ) {        
			// The URL and method start as null, and sendImage(String) sets apiUrl before the POST.
			OAuth oauthapi = new OAuth(null,null,keyToken,keySecret);
			oauthapi.sendImage(doc);
		}
	}
}
