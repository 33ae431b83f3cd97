/*
 * Stand-in for the Google Drive service that converts Office documents (a sign-in service, not
 * rebuilt here). It recognises the Office types the app hands to it and reports the service as
 * unavailable, so the Office import and the account controls stay hidden.
 */
package com.zenvitec.ex.google;

import android.app.Activity;

import com.zenvitec.cm.OfficeFileUtils;

public class ExGoogleDriveManager {
	/** The service can't be reached here. */
	public static boolean isSupport() {
		return false;
	}

	/** Office documents are what the service converts. */
	public static boolean supportMimeType(String mimeType) {
		return mimeType != null && OfficeFileUtils.getExtensionByMimeType(mimeType) != null;
	}

	/** No account is signed in. */
	public static CharSequence getGoogleDriveAccountName(Activity activity) {
		return null;
	}

	public static void removeGoogleDriveAccountName(Activity activity) {
	}
}
