/*
 * Shows a promotion dialog that offers only a close control on a black background; its button
 * opens the review page held in mUrl through an ACTION_VIEW intent. onCreateDialog sets the base
 * dialog's layout, title and button flags before calling super.onCreateDialog, then wires the
 * button and restores any saved state onto the built dialog.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButton;

public class CustomerRatingPromotionDialog extends UiDialog {
	static final String mNoteLiteReviewUrl = "http://reviews-note.example/?app=NF";
	static final String mNoteReviewUrl = "http://reviews-note.example/?app=NP";
	static final String mShareLiteReviewUrl = "http://reviews-share.example/?app=SF";
	static final String mShareReviewUrl = "http://reviews-share.example/?app=SP";
	
	/**
	 * Static and set on each onCreateDialog to the note review address, which the click handler
	 * reads when the button is pressed.
	 */
	static String mUrl = null;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		mViewId = R.layout.dialog_customer_promotion;
		mTitleId = R.string.Promotion_Customer_Rating_Title;
		
		// Set before super.onCreateDialog so they are in place when the base dialog is built: done
		// and cancel off, close on.
		mDone = false;
		mCancel = false;
		mClose = true;
		
		mBackgroundBlack = true;
		
		mUrl = mNoteReviewUrl;
		
		// ダイアログ生成
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		
		UiCurrentActivityManager.getInstance().getCurrentActivity().getResources();
		
		UiButton btn = (UiButton) dlg.findViewById( R.id.dlg_customer_promo_btn  );
		// Null-checked, so a layout without the button still yields a usable dialog.
		if( btn != null )
		{
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 Uri uri = Uri.parse(mUrl);
					 Intent i = new Intent(Intent.ACTION_VIEW, uri);
					 startActivity(i);
				}
			} );
		}

	 	// Called after the listener is attached, so restoring state works on the fully wired
	 	// dialog.
	 	restoreInstanceStateIfAvailable( dlg );
	 	
		return dlg;
	}
	
	// 再生成復元用にインスタンス状態を保存
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	// 完了ボタン
	@Override
	public void onDone(View view) {
		super.onDone(view);
	}
	
	// キャンセルボタン
	@Override
	public void onCancel(View view) {
		super.onCancel(view);
	}
}
