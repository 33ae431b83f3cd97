/*
 * Shows a web page in a UiDialog-based dialog through a WebView, and lets the page switch into
 * fullscreen custom views such as embedded video. onCreateDialog builds the dialog, configures the
 * WebView, and either loads mUrl or restores saved WebView state; it then wires the chrome client,
 * the URL handler, the close listener and the back-key handler. The chrome client's show and hide
 * callbacks go through showCustomView and hideCustomView, which share mCustomView,
 * mCustomViewCallback, the fullscreen container and the saved orientation. The back key and the
 * two show paths coordinate through mSelfHideCustomView and mBackPressedHideCustomView.
 */
package com.zenvitec.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.ImportActivity;
import com.zenvitec.ui.NotifyPreviewActivity;
import com.zenvitec.ui.UiCurrentActivityManager;

public class NotifyPreview extends UiDialog {
	/**
	 * Bundle key under which onSaveInstanceState stores the WebView state and onCreateDialog looks
	 * it up.
	 */
	private static String Key_WebViewState = "webviewstate";
	/**
	 * A single shared match-parent params object, used when adding every custom view to its
	 * fullscreen holder.
	 */
	private static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	private ViewGroup mContentView;
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private FrameLayout mFullscreenContainer;
	/**
	 * Orientation the activity requested before a custom view was shown; hideCustomView restores
	 * it.
	 */
	private int mOriginalOrientation;

	WebView mWebView = null;
	String mUrl = null;
	OnNotifyPreviewClosedListener mNotifyPreviewListener = null;
	Bundle mWebViewState = null;
	Dialog mDialog = null;
	/**
	 * Set only by the two-argument onShowCustomView, and tells the back-key handler to tear the
	 * custom view down itself.
	 */
	private boolean mSelfHideCustomView = false;
	/**
	 * True between a back press that already notified mCustomViewCallback and the next
	 * hideCustomView, so the callback is not notified twice.
	 */
	private boolean mBackPressedHideCustomView = false;

	public interface OnNotifyPreviewClosedListener {
        public void onDialogClosed();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// The layout id and the button flags are assigned before super.onCreateDialog is called
    	// below; mClose is the only flag left true.
    	this.mViewId = R.layout.dialog_notify_preview;
        mDone = false;
        mCancel = false;
        mBack = false;
        mClose = true;

        // Captured once here and used by the URL handler below to launch ImportActivity.
        final Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
        mDialog = super.onCreateDialog(savedInstanceState);
        mWebView = (WebView)mDialog.findViewById(R.id.webPreview);

        // Setup webview
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        mWebView.setInitialScale(1);
        if (savedInstanceState != null) {
        	mWebViewState = savedInstanceState.getBundle(Key_WebViewState);
        }
        // A saved state, whether found in savedInstanceState or still held from an earlier
        // onSaveInstanceState on this instance, is restored instead of loading mUrl, so the page
        // and its history survive recreation. With no saved state, mUrl must already have been set
        // through setUrl.
        if (mWebViewState == null) {
        	mWebView.loadUrl(this.mUrl);
        } else {
        	mWebView.restoreState(mWebViewState);
        }

        mWebView.setWebChromeClient(new WebChromeClient() {

                @SuppressWarnings("deprecation")
				@Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    // This older callback supplies no orientation, so the activity's current
                    // requested orientation is passed and rotation stays unchanged.
                    mSelfHideCustomView = true;
                    Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
                    int requestedOrientation = act.getRequestedOrientation();
                    showCustomView(view, requestedOrientation, callback);
                    super.onShowCustomView(view, callback);
                }

                @Override
                public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                    showCustomView(view, requestedOrientation, callback);
                    super.onShowCustomView(view, requestedOrientation, callback);
                }

                @Override
                public void onHideCustomView() {
                    // Ignores hide requests when no custom view is showing, for example after the
                    // back-key path has already removed it.
                    if (mCustomView != null) {
                        hideCustomView();
                        super.onHideCustomView();
                    }
                }
            });

        mWebView.setWebViewClient(new WebViewClient() {
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		boolean res = true;

        		// A link that starts with http and ends in .atdoc is handed to ImportActivity as
        		// an ACTION_VIEW intent with the atdoc MIME type instead of being loaded. Every
        		// other URL is loaded in this same WebView.
        		if (url.startsWith("http") && url.endsWith(".atdoc")) {
        			// Stop loading current webview
        			mWebView.stopLoading();
            		Uri uri = Uri.parse(url);

            		Intent intent = new Intent(Intent.ACTION_VIEW);
            		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            		intent.setDataAndType(uri, "application/vnd.zenvitec.atdoc");
            		intent.setClass(act, ImportActivity.class);
            		act.startActivity(intent);

            		res = true;
            	} else {
            		view.loadUrl(url);
            	}

        		// Always true, so the WebView never performs the navigation itself; the loads in
        		// this handler are the only ones.
        		return res;
        	}
        });

        this.setOnClosedListener(new OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle params, boolean done) {
				// Stopping and then loading about:blank drops the current page, ending anything it
				// is still playing, before the listener is told the preview closed.
				mWebView.stopLoading();
				mWebView.loadUrl("about:blank");
				if (mNotifyPreviewListener != null) {
					mNotifyPreviewListener.onDialogClosed();
				}
			}
        });

        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {

				boolean handled = false;
				// While a custom view is showing, both the down and the up back-key events are
				// consumed, so the dialog itself stays open; only ACTION_UP acts.
				if (keyCode  == KeyEvent.KEYCODE_BACK && mCustomView != null && mCustomViewCallback != null) {
	                if (event.getAction() == KeyEvent.ACTION_UP) {
	                	mBackPressedHideCustomView = true;
	                	// The callback is notified here, and mBackPressedHideCustomView stops
	                	// hideCustomView from notifying it again. If the view came from the
	                	// three-argument path, it stays until onHideCustomView calls
	                	// hideCustomView.
	                	mCustomViewCallback.onCustomViewHidden();
		                if (mSelfHideCustomView) {
		                	hideCustomView();
		                }
		            }
	                handled = true;
	            }
	            return handled;
	        }
        });

        this.restoreInstanceStateIfAvailable(mDialog);

        return mDialog;
    }

    /**
     * Toggles FLAG_FULLSCREEN on the dialog's window, not the activity's, and does nothing before
     * the dialog exists.
     */
    private void setFullscreen(boolean enabled) {
    	if (mDialog != null) {
    		Window win = mDialog.getWindow();
	        WindowManager.LayoutParams winParams = win.getAttributes();
	        if (enabled) {
	            winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	        } else {
	            winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
	            // On leaving fullscreen, system UI visibility is reset on the custom view if it is
	            // still set, which is the case when hideCustomView calls this before clearing it;
	            // otherwise it is reset on the content view.
	            if (mCustomView != null) {
	                mCustomView.setSystemUiVisibility(0);
	            } else if (mContentView != null) {
	                mContentView.setSystemUiVisibility(0);
	            }
	        }
	        win.setAttributes(winParams);
    	}
    }

	private void showCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        // Only one custom view is shown at a time: a second request is answered at once with
        // onCustomViewHidden and nothing else changes.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
        } else {
        	final Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
            mOriginalOrientation = act.getRequestedOrientation();
            mCustomViewCallback = callback;
            mCustomView = view;
            // The holder is added on top of the dialog's own content view and fills it, covering
            // the page.
            mContentView = ((ViewGroup) mDialog.getWindow().getDecorView().findViewById(android.R.id.content));
            mFullscreenContainer = new FullscreenHolder(act);
            mFullscreenContainer.addView(mCustomView, COVER_SCREEN_PARAMS);
            mContentView.addView(mFullscreenContainer);

            setFullscreen(true);

            // The orientation was saved above before this change, so hideCustomView can put it
            // back.
            act.setRequestedOrientation(requestedOrientation);
        }
    }

    /**
     * Reverses showCustomView: it leaves fullscreen, detaches the holder, clears the fields,
     * notifies the callback unless a back press already did, restores the orientation and resets
     * the back-press flag. It does nothing when no custom view is shown.
     */
    public void hideCustomView() {
        if (mCustomView != null) {
        	final Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
            setFullscreen(false);
            mFullscreenContainer.removeView(mCustomView);
            mContentView.removeView(mFullscreenContainer);
            mFullscreenContainer = null;
            mCustomView = null;
            if (!mBackPressedHideCustomView) {
            	mCustomViewCallback.onCustomViewHidden();
            }
            act.setRequestedOrientation(mOriginalOrientation);
            mBackPressedHideCustomView = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reuses the existing bundle if there is one; nothing is saved if the WebView was never
        // created.
        if (mWebView != null) {
        	if (mWebViewState == null) {
            	mWebViewState = new Bundle();
            }
        	mWebView.saveState(mWebViewState);
	        if (outState != null) {
	        	outState.putBundle(Key_WebViewState, mWebViewState);
	        }
        }
    }

    @Override
    public void onDone(View view) {
    	super.onDone(view);
    }

    @Override
    public void onCancel(View view) {
    	super.onCancel(view);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    	super.onDismiss(dialog);

    	// When the current activity is a NotifyPreviewActivity, it is finished along with the
    	// dialog; with any other activity, only the dialog closes.
    	final Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
    	if (act instanceof NotifyPreviewActivity) {
    		act.finish();
    	}
    }

    //===================================================================
	// コンストラクタ
	//===================================================================
    public NotifyPreview() {
    	super();
    }

    //===================================================================
	// メンバー変数アクセサメソッド群
	//===================================================================
    public void setTitle(int resid) {
    	this.mTitleId = resid;
    }
    public void setUrl(String urlstr) {
        // Read only in onCreateDialog and only when no saved WebView state exists, so it must be
        // set before the dialog is created.
        this.mUrl = urlstr;
    }
    public void setOnNotifyPreviewClosedListener(OnNotifyPreviewClosedListener listener) {
        mNotifyPreviewListener = listener;
    }

	//-----------------------------------------------------------------------
	// 全画面表示用のコンテナ（タッチイベントを下に通さない）
	//-----------------------------------------------------------------------
    private static class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context ctx) {
            super(ctx);
            // The black background hides the page beneath wherever the custom view does not cover
            // the holder.
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // Consumes every touch that its children do not take, so none reach the dialog content
            // beneath.
            return true;
        }

    }

}
