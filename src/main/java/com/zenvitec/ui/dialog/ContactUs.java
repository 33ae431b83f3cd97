/*
 * Shows a dialog with only a close button, built from the contact layout; onCreateDialog sets the
 * layout, title and button flags, then lets UiDialog build the dialog.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.noteanytime.R;

public class ContactUs extends UiDialog {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		
    	// These fields must be set before super.onCreateDialog runs, since that call builds the
    	// dialog from them.
    	mViewId = R.layout.dialog_contactus;
    	mTitleId = R.string.Menu_ContactUs;
    	mDone = false;
    	mCancel = false;
    	mBack = false;
    	mClose = true;
    	
        Dialog dlg = super.onCreateDialog(savedInstanceState); // Creates this-dialog according to "mViewId".

        restoreInstanceStateIfAvailable(dlg);
        
        return dlg; // Returns the generated dialog
	}
	
	@Override
	public void onDone(android.view.View view){
		super.onDone(view);
	}

	@Override
	public void onCancel(android.view.View view){
		super.onCancel(view);
	}
}
