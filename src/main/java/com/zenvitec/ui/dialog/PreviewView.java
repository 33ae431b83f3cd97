/*
 * Shows a web page in a dialog whose header has either a back or a close button, chosen through
 * setHeaderButton before the dialog is built. On creation it loads mUrl or restores a saved
 * WebView state, and it sends http links ending in .atdoc or .atshare to ImportActivity instead of
 * loading them. If a load error follows a restore, the saved state is dropped and mUrl is loaded
 * afresh. A back-stack listener is added on each creation and removed before it is added again or
 * in onDestroy.
 */
package com.zenvitec.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.ImportActivity;
import com.zenvitec.ui.UiCurrentActivityManager;

public class PreviewView extends UiDialog {
	
	WebView mWebView = null;
	String mUrl = null;
	boolean mIsBack = false;
	Bundle mWebViewState = null;
	FragmentManager.OnBackStackChangedListener m_listener = null;
	
	@SuppressLint("SetJavaScriptEnabled")
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		mViewId = R.layout.dialog_previewview;

		mDone = false;
		mCancel = false;
		mBack = mIsBack;
		// Exactly one of back and close is shown, based on mIsBack.
		mClose = !mIsBack;
		
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		
		mWebView = (WebView)dlg.findViewById(R.id.webview_preview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		mWebView.getSettings().setMinimumLogicalFontSize(20);
		mWebView.setInitialScale(1);
		
		// Captured once here and used later by the link handler to launch the import screen.
		final Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
		if (mWebViewState == null) {
			mWebView.loadUrl(mUrl);
		}
		else {
			mWebView.restoreState(mWebViewState);
		}
		
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// This handler always returns true, so the WebView never follows a link by itself;
				// ordinary links are loaded explicitly with loadUrl into the same view.
				boolean ret = true;
				if (url.startsWith("http")) {
					if (url.endsWith(".atdoc") || url.endsWith(".atshare")) {
						mWebView.stopLoading();
						
						Uri documentUri = Uri.parse(url);
						Intent intentAct = new Intent(Intent.ACTION_VIEW);
						intentAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                           Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// The fixed MIME type together with setClass makes the intent go straight
						// to ImportActivity with the link as its data.
						intentAct.setDataAndType(documentUri, "application/vnd.zenvitec.atdoc");
						intentAct.setClass(act, ImportActivity.class);
						act.startActivity(intentAct);
						ret = true;
					}
					else {
						view.loadUrl(url);
					}
				}
				else {
					view.loadUrl(url);
				}
				return ret;
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// A failure after restoring state is retried once from the original URL; clearing
				// mWebViewState first means a second failure falls through to the default handling
				// instead of looping.
				if (mWebViewState != null) {
					mWebViewState = null;
					mWebView.loadUrl(mUrl);
				}
				else {
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
			}
		});
		
		// Removes any listener left from an earlier creation so that rebuilding the dialog does
		// not stack registrations.
		if (m_listener != null) {
			UiCurrentActivityManager.getInstance().getCurrentActivity().getFragmentManager().removeOnBackStackChangedListener(m_listener);
			m_listener = null;
		}
		m_listener = new FragmentManager.OnBackStackChangedListener() {
			
    		@Override
    	    public void onBackStackChanged() {
    			Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
    			
    			// ダイアログが開いている場合
    			if (activity.getFragmentManager().findFragmentByTag(getTag()) != null) {
    			}
    			// ダイアログが閉じている場合
    			else {
    			}
    	    }
    	};
		UiCurrentActivityManager.getInstance().getCurrentActivity().getFragmentManager().addOnBackStackChangedListener(m_listener);
		
		restoreInstanceStateIfAvailable(dlg);
		
		return dlg;
	}
	
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (mWebView != null) {
			if (mWebViewState == null) {
				mWebViewState = new Bundle();
			}
			// The state is stored in the field, not in outState, so it lasts only as long as this
			// fragment instance.
			mWebView.saveState(mWebViewState);
			if (!mWebView.hasWindowFocus()) {
				mWebView.goBack();
			}
		}
	}
	
	public void onDestroy() {
		if (m_listener != null && getActivity() != null) {
			getActivity().getFragmentManager().removeOnBackStackChangedListener(m_listener);
			m_listener = null;
		}
		super.onDestroy();
	}
	
	public void onDone(View view) {
		super.onDone(view);
	}

	public void onCancel(View view) {
		super.onCancel(view);
	}
	
	public void setTitle(final int resId) {
		this.mTitleId = resId;
	}
	
	public void setUrl(final String urlstr) {
		this.mUrl = urlstr;
	}
	
	public void setHeaderButton(boolean back) {
		mIsBack = back;
	}
}
