/*
 * Entry activity that decides where an incoming intent goes and then closes itself. It finishes at
 * once when the cached license is invalid or the activity is being recreated from saved state, and
 * hands off to StartupActivity while startup is still pending. Otherwise it initialises startup
 * and forwards a copy of the intent, chosen by MIME type, to ImportActivity or EditorActivity. An
 * unsupported type shows an error dialog whose button finishes the activity. onPause dismisses all
 * dialogs when the activity is finishing and unregisters it from the current-activity manager.
 */
package com.zenvitec.noteanytime;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.IntentContent;
import com.zenvitec.ex.google.ExGoogleDriveManager;
import com.zenvitec.lc.LicenseChecker;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.ui.ImportActivity;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.UiDialog;

public class EntryActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		CmLog.debug("EntryActivity: onCreate");
		
		if (!LicenseChecker.isLicenseCacheValid(this)) {
			// invalid license - normally never come here.
			CmLog.debug("EntryActivity: invalid license.");
			finish();
		}
		
		// restored if previously destroyed.
		else if (savedInstanceState!=null) {
			// dispose old restored.
			CmLog.debug("EntryActivity: never restored.");
			finish();
		}
		
		// to be initialized by other trial(launcher icon etc.)
		else if (NtStartup.isNeedToStartup()) {
			CmLog.debug("EntryActivity ... to be initialized. (ignore request)");
			// StartupActivity is launched only when no startup instance exists yet; either way
			// this activity finishes and the request is dropped.
			if (NtStartup.getInstance()==null) {
				CmLog.debug("EntryActivity: switch to StartupActivity.");
				Intent newIntent = new Intent(CmUtils.getApplicationContext(), StartupActivity.class);
				startActivity(newIntent);
			}
			
			//If it is already running, call finish().
			finish();
		}
		
		else {
			NtStartup.initialize(this);
			
			// forward request.
			Intent intent = new Intent(getIntent());
			// Keeps only the read and write URI grant bits of the original flags, so the target
			// can still read a shared content URI; all other original flags are replaced.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| (getIntent().getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)));
			String mime = IntentContent.getMimeType(intent);
			
			// Octet-stream and unrecognised MIME types are sent to import as well, so files whose
			// type the sender did not set still get handled.
			if (
				"application/vnd.zenvitec.atdoc".equalsIgnoreCase(mime) || // hayabusa ドキュメント
				"application/octet-stream".equalsIgnoreCase(mime) || // ex. chrome
				"application/pdf".equalsIgnoreCase(mime) ||  // PDF
				"application/atdoc".equalsIgnoreCase(mime) ||
				"application/vnd.zenvitec.atshare".equalsIgnoreCase(mime) || // hayabusa シェア
				"application/atshare".equalsIgnoreCase(mime) ||
				CmUtils.isUnknownMimeType(mime)
				) {
				// note文書は新規ノートとして作成
				intent.putExtra("closeDocument", true);
				// The closeDocument extra is set on both import paths but not on the editor path.
				intent.setClass(this, ImportActivity.class);
				CmLog.debug("EntryActivity: accepts docs or pdfs ... switch to ImportActivity");
				startActivity(intent);
			}
			else if (
				"image/jpeg".equalsIgnoreCase(mime) || 
				"image/png".equalsIgnoreCase(mime) || 
				"image/gif".equalsIgnoreCase(mime) || 
				"image/*".equalsIgnoreCase(mime) ||
				"text/plain".equalsIgnoreCase(mime) ||
				"application/vnd.zenvitec.atdoc.page".equalsIgnoreCase(mime) 
				) {
				intent.setClass(this, EditorActivity.class);
				CmLog.debug("EntryActivity: accepts images, texts or atdoc pages ... switch to EditorActivity");
				startActivity(intent);
			}
			else if (ExGoogleDriveManager.supportMimeType(mime)) {
				intent.putExtra("closeDocument", true);
				intent.setClass(this, ImportActivity.class);
				CmLog.debug("EntryActivity: accepts ms-office documents ... switch to ImportActivity");
				startActivity(intent);
			}
			else {
				CmLog.debug("EntryActivity: reject unknown type.");
				
				// Registers the activity before the confirm dialog; onPause unregisters it.
				UiCurrentActivityManager.getInstance().registerActivity(this);
				CmUtils.confirmDialog(R.string.Msg_Error_ImportInvalidFileType_Message,R.string.app_name, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						finish();
					}
				});
				
				// Returning here skips finish(), so the activity stays until the dialog button is
				// pressed.
				return;
			}
			finish();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		CmLog.debug("EntryActivity: has been destroyed.");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		CmLog.debug("EntryActivity: onNewIntent ... ignored.");
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Dialogs are dismissed only when the activity is really finishing, not on an ordinary
		// pause.
		if (isFinishing()) {
			UiDialog.dismissAllDialogs();
		}
		UiCurrentActivityManager.getInstance().unregisterActivity(this);
	}

}
