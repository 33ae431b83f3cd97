/*
 * Shows a dialog with a close button and two buttons, each of which opens a link taken from string
 * resources through an ACTION_VIEW intent. Each listener reads its URL at click time, using
 * resources taken from the current activity when the dialog is created. Saved state is restored
 * after the listeners are attached.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButton;

public class SNSPromotionDialog extends UiDialog {
	
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		mViewId = R.layout.dialog_sns_promotion;
		mTitleId = R.string.Promotion_SNS_Title;
		mDone = false;
		mCancel = false;
		mClose = true;
		// Only close is shown; done and cancel are turned off before the base class builds the
		// dialog.
		mBackgroundBlack = true;
		
		Dialog dlg = super.onCreateDialog(savedInstanceState);		
		
		final Resources res = UiCurrentActivityManager.getInstance().getCurrentActivity().getResources();
		
		// Facebookボタン
		UiButton btn = (UiButton)dlg.findViewById(R.id.dlg_sns_promo_btn_facebook);
		// findViewById returns null if the layout has no such button, and in that case no listener
		// is attached.
		if (btn != null) {
			
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// URL文字列 -> URI
					Uri uri;
					uri = Uri.parse(res.getString(R.string.Promotion_SNS_Facebook_URL));
					
					// アクティビティを開始
					Intent intent;
					intent = new Intent(Intent.ACTION_VIEW, uri);
					// Started through the fragment, so the system chooses the app that handles the
					// URL.
					SNSPromotionDialog.this.startActivity(intent);
				}
			});
		}
		
		// Twitterボタン
		btn = (UiButton)dlg.findViewById(R.id.dlg_sns_promo_btn_twitter);
		if (btn != null) {
			
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// URL文字列 -> URI
					Uri uri;
					uri = Uri.parse(res.getString(R.string.Promotion_SNS_Twitter_URL));
					
					// アクティビティを開始
					Intent intent;
					intent = new Intent(Intent.ACTION_VIEW, uri);
					SNSPromotionDialog.this.startActivity(intent);
				}
			});
		}
		
		restoreInstanceStateIfAvailable(dlg);		
		
		return dlg;
	}
	
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	public void onDone(View view) {
		super.onDone(view);
	}

	public void onCancel(View view) {
		super.onCancel(view);
	}
	
}
