/*
 * Shows a promotion web page in a UiDialog, with a download or more-info button and a toggle that
 * stores an opt-out flag in NtUserDefaults. Callers set the URLs, opt-out key, optional more-info
 * tag and close listener first; onCreateDialog reads them, loads or restores the WebView and wires
 * the buttons. Links to .atdoc files are handed to ImportActivity, while other links stay in the
 * WebView. Full-screen page video goes through showCustomView and hideCustomView, which lay a
 * black holder over the content, toggle full screen and set and restore orientation; the back key
 * hides it. Closing blanks the page and notifies the listener, and dismissing also finishes a
 * NotifyPreviewActivity.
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
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.cabinet.GoldservicePromotionItem;
import com.zenvitec.ui.ImportActivity;
import com.zenvitec.ui.NotifyPreviewActivity;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButton;

/**
 * 他PM用
 * 最新情報プレビュー
 */
public class AnotherProductPromotionDialog extends UiDialog
{
	WebView mWebView = null;
	/**
	 * mUrl, mDownLoadUrl and mNoMoreKey come from setUrl and mMoreInfoTag from setMoreInfoTag;
	 * onCreateDialog reads them, so they must be set before the dialog is created.
	 */
	String mUrl = null;
	String mDownLoadUrl = null;
	String mNoMoreKey = null;
	String mMoreInfoTag = null;
	OnNotifyPreviewClosedListener mNotifyPreviewListener = null;
	private static String Key_WebViewState					= "app_webviewstate";
	/**
	 * Holds the WebView state written by onSaveInstanceState; when present, onCreateDialog
	 * restores from it instead of loading mUrl.
	 */
	Bundle mWebViewState									= null;
	Dialog mDialog											= null;
	/**
	 * Match-parent params used to lay the full-screen holder over the whole content view.
	 */
	private static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	private ViewGroup mContentView;
    private View mCustomView;
    private FrameLayout mFullscreenContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private int mOriginalOrientation;
    /**
     * Set by the onShowCustomView variant that takes no orientation; it tells the back-key handler
     * to call hideCustomView itself.
     */
    private boolean mSelfHideCustomView = false;
    /**
     * True once the back key has already sent onCustomViewHidden, so hideCustomView does not send
     * it again; it is cleared at the end of hideCustomView.
     */
    private boolean mBackPressedHideCustomView = false;

    @Override public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The view id and button flags are assigned before super.onCreateDialog is called.
		mViewId  = R.layout.dialog_another_product_promotion;
		mDone = false;
		mCancel = false;
		mBack = false;
		mClose = true;
		// The activity current at creation time; the link handler and button listeners below start
		// activities from it.
		final Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();		
		mDialog = super.onCreateDialog(savedInstanceState);
		mWebView = (WebView) mDialog.findViewById(R.id.APPwebPreview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);    		    		
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		mWebView.setInitialScale(1);
		// A saved bundle wins over loading mUrl. mWebViewState may also already hold state from an
		// earlier onSaveInstanceState on this same instance, even when savedInstanceState is null.
		if (savedInstanceState!= null)
		{
			mWebViewState = savedInstanceState.getBundle(Key_WebViewState);
		}		
		if(mWebViewState == null)
		{
			mWebView.loadUrl(mUrl);
		}
		else
		{
			mWebView.restoreState(mWebViewState);
		}
			
		mWebView.setWebChromeClient(new WebChromeClient()
		{			            
            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback)
            {
            	// This variant gives no orientation, so the activity's current requested
            	// orientation is passed on and the screen does not rotate.
            	mSelfHideCustomView = true;
            	Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();		
            	int requestedOrientation = act.getRequestedOrientation(); 
            	showCustomView(view,requestedOrientation,callback);
                super.onShowCustomView(view, callback);
            }
            @Override
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback)
            {
                showCustomView(view, requestedOrientation, callback);
                super.onShowCustomView(view, requestedOrientation, callback);
            }
            @Override
            public void onHideCustomView()
            {
                // Does nothing when no custom view is shown, for example after the back key has
                // already hidden it.
                if (mCustomView == null)
                    return;
                hideCustomView();
                super.onHideCustomView();
            }
        });
		
		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				boolean ret;
				String url2 = url;
				// The http prefix also matches https; only links that end in .atdoc leave the
				// WebView.
				if (url2.startsWith("http") && url2.endsWith(".atdoc"))
				{
					// Loading stops, and the link is sent as a VIEW intent with the atdoc MIME
					// type. The intent is aimed explicitly at ImportActivity in a new task with
					// CLEAR_TOP.
					mWebView.stopLoading();
					Uri uri = Uri.parse(url);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| 
							Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.setDataAndType(uri, "application/vnd.zenvitec.atdoc");
					i.setClass(act, ImportActivity.class);
					act.startActivity(i);
					// Returning true keeps the WebView from loading the document; for other
					// URLs, true marks the load as taken over after loadUrl.
					ret = true;
				}
				else
				{
					// All other links load inside this same WebView.
					view.loadUrl(url);
					ret = true;
				}
	           
		        return ret;
		    }
		});
		setOnClosedListener(new OnClosedListener() {
				
			@Override
			public void onDialogClosed(String clickedButtonName, Bundle params,
					boolean isDone) 
			{
				// Replacing the page with about:blank stops it running after the dialog closes;
				// the caller's listener is told afterwards.
				mWebView.stopLoading();
				mWebView.loadUrl("about:blank");
				if(mNotifyPreviewListener != null)
					mNotifyPreviewListener.onDialogClosed();
			}
		});

		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
			{
				// While a custom view is shown, both the down and up events of BACK are consumed
				// so the dialog stays open. The hiding work happens only on the up event.
				boolean ret = false;
				if (keyCode == KeyEvent.KEYCODE_BACK 
						&& mCustomView != null 
						&& mCustomViewCallback != null)
				{
					ret = true;
					if(event.getAction() == KeyEvent.ACTION_UP){
						// Set before onCustomViewHidden so that hideCustomView, however it is
						// reached, does not send that callback a second time.
						mBackPressedHideCustomView = true;
						mCustomViewCallback.onCustomViewHidden();
						// A view shown through the variant without orientation is removed here
						// directly.
						if(mSelfHideCustomView){
							hideCustomView();
						}
						
					}
				}
				return ret;
			}
		});
		
		
		UiButton btn = (UiButton) mDialog.findViewById(R.id.APPdownload);

		// Without a download URL the download button is hidden, and a more-info button is shown
		// instead when mMoreInfoTag is set. With a URL, the button opens it in a VIEW intent.
		if (mDownLoadUrl == null)
		{
			btn.setVisibility(View.GONE);
			if(mMoreInfoTag != null)
			{
				UiButton btnMoreInfo = (UiButton) mDialog.findViewById(R.id.APPMoreInfo);
				btnMoreInfo.setVisibility(View.VISIBLE);
				btnMoreInfo.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
						// Only the add-on store tag has an action; a click with any other tag does
						// nothing.
						if (mMoreInfoTag.equals(GoldservicePromotionItem.Tag_NotifyAddonStore))
						{
							NotifyAddonStore dialog = new NotifyAddonStore();
							dialog.setJumpTo(2);
							dialog.show(act.getFragmentManager(), mMoreInfoTag);
						}				
					}
				});			
				
			}
			
		} 
		else
		{
			btn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v)
				{
					Uri uri = Uri.parse(mDownLoadUrl);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					act.startActivity(i);
				}
			});			
		}
		final NtUserDefaults defaults = NtUserDefaults.getInstance();		
		// The opt-out flag defaults to false; when it is set, the toggle button starts selected.
		boolean nomore = defaults.getBoolValue(mNoMoreKey, false);
		final UiButton btn1 = (UiButton) mDialog.findViewById(R.id.APPnomorepromo);
		if (nomore)
		{
			btn1.setSelected(nomore);
		}
		btn1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Stores the button's selection state at click time under mNoMoreKey.
				defaults.setValue(mNoMoreKey, btn1.isSelected());
			}

		});

		// ダイアログインスタンスの復元
		restoreInstanceStateIfAvailable(mDialog);

		// ダイアログ生成
		return mDialog;
		
	}
    /**
     * Adds or clears FLAG_FULLSCREEN on the dialog's window, not the activity's, and does nothing
     * before mDialog exists. When clearing, system UI is made visible on the custom view if one is
     * still attached, else on the content view.
     */
    private void setFullscreen(boolean enabled) {
        if(mDialog != null){
    		Window win = mDialog.getWindow();
	        WindowManager.LayoutParams winParams = win.getAttributes();
	        final int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
	        if (enabled) {
	            winParams.flags |= bits;
	        } else {
	            winParams.flags &= ~bits;
	            if (mCustomView != null) {
	            	mCustomView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	            } else if(mContentView != null){
	            	mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	            }
	        }
	        win.setAttributes(winParams);
    	}
    }
    /**
     * Only one custom view is kept, so a second request is answered at once with
     * onCustomViewHidden. Otherwise the activity's orientation is saved for hideCustomView and the
     * view is wrapped in a black holder laid over the dialog's content. The window then goes full
     * screen and the requested orientation is applied.
     */
    private void showCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        if (mCustomView != null){
            callback.onCustomViewHidden();
        } else {
    		Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();		
            mOriginalOrientation = act.getRequestedOrientation();
            mCustomViewCallback = callback;
            mCustomView = view;
    	   	mContentView = (ViewGroup) mDialog.getWindow().getDecorView().findViewById(android.R.id.content);
            mFullscreenContainer = new FullscreenHolder(act);
            mFullscreenContainer.addView(mCustomView, COVER_SCREEN_PARAMS);
            mContentView.addView(mFullscreenContainer);
	     	setFullscreen(true);
            
            act.setRequestedOrientation(requestedOrientation);
        }
    }

   /**
    * Black container that consumes every touch, so touches do not reach the dialog content beneath
    * it.
    */
   static private class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }
        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }

   
   /**
    * Reverses showCustomView. setFullscreen runs while mCustomView is still set, so system UI is
    * restored on the custom view. onCustomViewHidden is skipped when the back key already sent it;
    * then the saved orientation is restored and the back flag cleared.
    */
   public void hideCustomView() {
       if (mCustomView != null) {
    		Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();		
       	
            setFullscreen(false);
            mFullscreenContainer.removeView(mCustomView);
            mContentView.removeView(mFullscreenContainer);
            mFullscreenContainer = null;
            mCustomView = null;
			if (!mBackPressedHideCustomView)
			{
	            mCustomViewCallback.onCustomViewHidden();
			}
            act.setRequestedOrientation(mOriginalOrientation);
            mBackPressedHideCustomView = false;
        }
    }


   public void onSaveInstanceState(Bundle outState)
   {
	   super.onSaveInstanceState(outState);
	   if (mWebView != null)
	   {
		   // The same bundle is reused and refilled on each save. It is kept in the field as well
		   // as put in outState, so a later onCreateDialog on this instance restores from it.
		   if (mWebViewState == null)
		   {
			   mWebViewState = new Bundle();
		   }
		   mWebView.saveState(mWebViewState);
		   if (outState != null)
		   {
			   outState.putBundle(Key_WebViewState, mWebViewState);
		   }
	   }
   }
	/**
	 * OKボタンの処理
	 * 
	 * @param view
	 *            ビュー
	 */
	@Override public void onDone(View view)
	{
		super.onDone(view);
	}

	/**
	 * Cancelボタンの処理
	 * 
	 * @param view
	 *            ビュー
	 */
	@Override public void onCancel(View view)
	{
		super.onCancel(view);
	}

	/**
	 * Dismiss処理
	 * 
	 * @param dialog
	 *            ダイアログ
	 */
	@Override public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		
		Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
		
		// When the current activity is a NotifyPreviewActivity, dismissing the dialog also
		// finishes it.
		if (act instanceof NotifyPreviewActivity)
		{
			act.finish();
		}
	}	
	
	
	public void setTitle(int tagid)
	{
		mTitleId = tagid;
	}
	/**
	 * A null downloadurl hides the download button; these values are read when the dialog is
	 * created.
	 */
	public void setUrl(String urlstr, String downloadurl, String nomorekey)
	{
		mUrl = urlstr;
		mDownLoadUrl = downloadurl;
		mNoMoreKey = nomorekey;
	}
	public void setMoreInfoTag(String moreinfotag)
	{
		// Used only when no download URL was given.
		this.mMoreInfoTag = moreinfotag;
	}
	/**
	 * NotifyPreviewActivityの結果取得リスナのインタフェース
	 */
	public interface OnNotifyPreviewClosedListener
	{
		public void onDialogClosed();
	}
	public void setOnNotifyPreviewClosedListener(OnNotifyPreviewClosedListener l)
	{
		// Called from the close listener after the page has been blanked.
		mNotifyPreviewListener = l;
	}	
	
}
