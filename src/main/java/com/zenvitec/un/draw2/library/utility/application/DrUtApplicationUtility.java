/*
 * Static helpers that hand a Runnable to CmTaskManager's UI-thread or background runner; an
 * exception while posting to the UI thread is logged through DrUtLogger instead of being thrown.
 */
package com.zenvitec.un.draw2.library.utility.application;

import com.zenvitec.cm.CmTaskManager;

public class DrUtApplicationUtility
{
	public DrUtApplicationUtility()
	{
	}

	public static void performActionOnMainThread(final Runnable action)
	{
		try
		{
			CmTaskManager.getInstance().runOnUIThread(action);
		}
		catch(final Exception e)
		{
			DrUtLogger.error(0, null, e);
		}
	}

	public static void performActionOnBackgroundThread(final Runnable action)
	{
		CmTaskManager.getInstance().runOnBackground(action);
	}
}
