/*
 * Shows short collaboration status messages as a timed toast or as an open-ended progress toast
 * over the current activity's content view. Both are skipped when the user default
 * "HideWaitIndicator" is true or no current activity exists. Any error is logged, not thrown.
 */
package com.zenvitec.ns.ui;

import android.app.Activity;
import android.view.View;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiToast;

public class NsCollaboProgressView
{
	/**
	 * Passed to UiToast.showText as the display time for the messages shown by toast.
	 */
	static int HIDE_DELAY_TIME = 4000;

	public static void toast( int messageId )
	{
		toast( CmUtils.loadString( messageId ) );
	}

	public static void toast( String message )
	{
		boolean hideWaitIndicator = NtUserDefaults.getInstance().getBoolValue( "HideWaitIndicator", false );
		if ( ! hideWaitIndicator ) {
			try {
				Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
				if( activity!=null ) {
					View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
					UiToast.showText(rootView, HIDE_DELAY_TIME, message);
				}
			}
			catch (final Throwable e) {
				// Any Throwable, including one from a window or view lookup, is logged so that a
				// failed message never reaches the caller.
				CmLog.error("Collabo: cannot toast");
			}
		}
	}

	/**
	 * The result is null when indicators are hidden, no activity is current, or showing the toast
	 * fails, so callers must check for null before using it. The -1 display time is passed through
	 * to UiToast.showProgress as it stands.
	 */
	public static UiToast progress( int messageId )
	{
		UiToast  progress = null;

		boolean hideWaitIndicator = NtUserDefaults.getInstance().getBoolValue( "HideWaitIndicator", false );
		if ( ! hideWaitIndicator ) {
			try {
				Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
				if( activity!=null ) {
					View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
					progress = UiToast.showProgress(rootView, -1, CmUtils.loadString(messageId));
				}
			}
			catch (final Throwable e) {
				CmLog.error("Collabo: cannot display progress.");
			}
		}

		return progress;
	}

}
