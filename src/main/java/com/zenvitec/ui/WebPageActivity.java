/*
 * Lets the user browse from a URL passed in the launching Intent and returns the page they settle
 * on. The done button is disabled while a page loads and enabled once it finishes. Pressing it
 * renders the WebView into capturedBlob and finishes with the last finished or typed URL, plus any
 * unit id received; cancel finishes with RESULT_CANCELED. The URL and the WebView history are
 * saved in onSaveInstanceState and restored in onCreate. The activity registers itself with the
 * current-activity manager on create and resume, and unregisters on every pause.
 */
package com.zenvitec.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.web.BookmarkListDialog;

public class WebPageActivity extends Activity {

	// results
	public static final String	KEY_URL					= "url";
	public static final String	KEY_UNITID				= "unitId";

	/**
	 * The captured image goes back through this static field, not the result Intent, and keeps the
	 * last successful capture until it is overwritten.
	 */
	public static Blob capturedBlob = null;
	private WebView _webView;
	private ImageButton _back;
	private ImageButton _forward;
	private EditText _editText;

	/**
	 * Set from the Intent or the saved state, then replaced whenever a page finishes or the user
	 * submits the address field; this is the URL put in the result.
	 */
	private String _url;
	private String _unitId = null;

	private void enableButton(ImageButton btn, boolean enable) {
		btn.setEnabled(enable);
		// Disabled buttons are drawn at 30% opacity.
		btn.setAlpha(enable ? 1.0f : 0.3f);
	}

	private void enableButton(UiButtonHeader btn, boolean enable) {
		btn.setEnabled(enable);
		btn.setAlpha(enable ? 1.0f : 0.3f);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NtStartup.initialize(this);
		// 現在のアクティビティ登録
		UiCurrentActivityManager.getInstance().registerActivity(this);

		// Bundle読み込み
		Bundle bundle = getIntent().getExtras();
		// The Intent extras are read even on recreation, because the unit id is kept only there.
		// The URL prefers the saved state, so a recreated activity resumes where the user was.
		if (savedInstanceState == null) {
			_url = bundle.getString(KEY_URL);
		} else {
			_url = savedInstanceState.getString(KEY_URL);
		}
		_unitId = bundle.getString(KEY_UNITID, null);

		setContentView(R.layout.activity_web_page);
		// Cancelボタンの色を指定
		UiButtonHeader cancelbtn = (UiButtonHeader) findViewById(R.id.cancel);
		cancelbtn.setTextColor(getResources().getColor(R.color.button_header_blue));

		_webView = (WebView) findViewById(R.id.web_view);

		// OKボタンを使用不可に
		enableButton((UiButtonHeader) findViewById(R.id.done), false);

		WebSettings ws = _webView.getSettings();
		ws.setBuiltInZoomControls(true);
		ws.setLoadWithOverviewMode(true); // ズームを画面に合わせる
		ws.setJavaScriptEnabled(true); // JaveScriptを有効に
		ws.setUseWideViewPort(true); // ページが画面サイズに合わせる

		// The listener touches _editText, _back and _forward, which are assigned later in onCreate
		// but before the first load is started at its end.
		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				_url = url;
				_editText.setText(url);
				enableButton(_back, _webView.canGoBack());
				enableButton(_forward, _webView.canGoForward());

				// OKボタンを使用可に
				enableButton((UiButtonHeader) findViewById(R.id.done), true);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Disabling done on every page start keeps a capture from being taken of a page
				// that is still loading; onPageFinished re-enables it.
				super.onPageStarted(view, url, favicon);
				// OKボタンを使用不可に
				enableButton((UiButtonHeader) findViewById(R.id.done), false);
			}
		});

		_editText = (EditText) findViewById(R.id.text_url);
		_editText.setText(_url);
		_editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean ret = false;
				// Accepts either an Enter key-down from a hardware keyboard or, when no event is
				// given, the IME Go action. Any other action returns false, so default handling
				// continues.
				if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) || (event == null && actionId == EditorInfo.IME_ACTION_GO)) {

					_url = v.getText().toString();
					_webView.loadUrl(_url);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					ret = true;
				}
				return ret;
			}
		});

		_back = (ImageButton) findViewById(R.id.back);
		_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_webView.canGoBack()) {
					_webView.goBack();
				}
			}
		});

		_forward = (ImageButton) findViewById(R.id.forward);
		_forward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_webView.canGoForward()) {
					_webView.goForward();
				}
			}
		});

		findViewById(R.id.bookmark).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final BookmarkListDialog dlg = new BookmarkListDialog();
				dlg.setAddedBookmarkName(_webView.getTitle());
				dlg.setAddedBookmarkUrl(_webView.getUrl());
				dlg.setOnBookmarkSelectedListener(new BookmarkListDialog.OnBookmarkSelected() {
					@Override
					public void onBookmarkSelected(String url) {
						dlg.dismiss();
						// The activity is taken from the dialog rather than from this instance, so
						// the URL loads in whichever activity hosts the dialog at that moment.
						WebPageActivity activity = (WebPageActivity) dlg.getActivity();
						activity._webView.loadUrl(url);
					}
				});
				dlg.show(getFragmentManager(), "BookmarkList");
			}
		});

		findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// キーボードを隠す
				View focus = getCurrentFocus();
				if (focus != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
					}
				}
				captureAndFinish();
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED, null);
				finish();
			}
		});

		// A fresh page has no history, so both navigation buttons start disabled. After
		// recreation, restoreState brings back the history and page instead of reloading _url.
		if (savedInstanceState == null) {
			enableButton(_back, false);
			enableButton(_forward, false);

			_webView.loadUrl(_url);
		} else {
			_webView.restoreState(savedInstanceState);
		}
	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
		super.onWindowAttributesChanged(params);
	}

	// キャプチャーして終了する
	private void captureAndFinish() {
		try {
			// キャプチャー
			_webView.buildDrawingCache();
			capturedBlob = ImageUtils.createBlobFromBitmap(Bitmap.createBitmap(_webView.getDrawingCache()));
			_webView.destroyDrawingCache();

			// 結果を渡す
			Intent data = new Intent();
			data.putExtra(KEY_URL, _url);
			// The unit id is echoed back only when the launching Intent supplied one.
			if (_unitId != null) {
				data.putExtra(KEY_UNITID, _unitId);
			}
			setResult(Activity.RESULT_OK, data);

			// アクティビティを終了する
			finish();
		} catch (Throwable th) {
			CmLog.error(th, "WebPageActivity.captureAndFinish");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 読み込みを停止して WebView を解放する
		if (_webView != null) {
			// The clients are detached before the blank page loads, so that load reports nothing
			// back to this activity; the field is nulled afterwards.
			_webView.stopLoading();
			_webView.setWebChromeClient(null);
			_webView.setWebViewClient(null);
			_webView.loadUrl("about:blank");	// ここで強制的にJSが停止される
			_webView = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// saveState writes the WebView history into the same Bundle that onCreate later passes to
		// restoreState.
		_webView.saveState(outState);
		if (_url != null) {
			outState.putString(KEY_URL, _url);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 現在のアクティビティ登録
		UiCurrentActivityManager.getInstance().registerActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// 終了時にはダイアログを閉じる
		if (isFinishing()) {
			UiDialog.dismissAllDialogs();
		}

		// 現在のアクティビティ登録解除
		UiCurrentActivityManager.getInstance().unregisterActivity(this);
	}

}
