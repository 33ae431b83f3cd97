/*
 * Hosts nothing but a NotifyPreview dialog fragment, showing the page at the intent's data URL,
 * and registers with UiCurrentActivityManager while in front.
 */
package com.zenvitec.ui;

import android.app.Activity;
import android.os.Bundle;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.ui.dialog.NotifyPreview;
import com.zenvitec.ui.dialog.UiDialog;

/**
 * お知らせのページ(インテントのURL)をNotifyPreviewダイアログだけで見せる画面。
 * ダイアログが閉じるとNotifyPreview.onDismissがこの画面を閉じる。
 */
public class NotifyPreviewActivity extends Activity {
	private static final String DIALOG_TAG = "NotifyPreview";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NtStartup.initialize(this);

		/* register activity */
		UiCurrentActivityManager.getInstance().registerActivity(this);

		// A recreated activity gets its dialog back from the fragment manager.
		if (savedInstanceState == null) {
			NotifyPreview dialog = new NotifyPreview();
			dialog.setTitle(R.string.Menu_Notice);
			// The intent's data as a string; an intent without data gives null.
			dialog.setUrl(getIntent().getDataString());
			dialog.show(getFragmentManager(), DIALOG_TAG);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		/* register-activity */
		UiCurrentActivityManager.getInstance().registerActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing()) {
			/* dismiss dialogs */
			UiDialog.dismissAllDialogs();
		}
		/* unregister activity */
		UiCurrentActivityManager.getInstance().unregisterActivity(this);
	}
}
