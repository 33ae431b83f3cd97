package com.zenvitec.dm.impl.sync.library.common;

import com.zenvitec.cm.CmLocalIdManager;

/**
 * ライブラリに対するsync で利用する、client id と resource id を相互に変換するユーティリティ。<br>
 * resource id はユーザーホームURLの後ろに、client id を escape した文字列を付けたもの。<br>
 */
public class DmLibrarySyncUtils {

	/**
	 * コンストラクタ。
	 */
	private DmLibrarySyncUtils() {
	}

	/**
	 * ClientIdからResourceIdを作成する。
	 * 
	 * @param clientId
	 * @param userHomeURL
	 */
	public static String getResourceIdFromClientId(String clientId, String userHomeURL) {
		String homeUrl;
		// A trailing slash is added so the home URL and the escaped id always join as "home/id"; a
		// null home URL is passed through and concatenates as the text "null".
		if (userHomeURL != null && !userHomeURL.endsWith("/")) {
			homeUrl = userHomeURL + "/";
		} else {
			homeUrl = userHomeURL;
		}

		String escapeClientId = CmLocalIdManager.escapeString(clientId);

		return homeUrl + escapeClientId;
	}

	/**
	 * resource id より client id を作成する、
	 * 
	 * @param resourceId
	 * @param userHomeURL
	 */
	public static String getClientIdFromResourceId(String resourceId, String userHomeURL) {

		String clientId;
		if (resourceId == null) {

			// resource id が無い場合は client id も無い
			clientId = null;

		} else {

			// A null home URL means nothing is stripped and the whole resource id is unescaped.
			if (userHomeURL == null) {
				userHomeURL = "";
			} else if (!userHomeURL.endsWith("/")) {
				userHomeURL = userHomeURL + "/";
			}

			// The prefix is cut by length only, so a resource id that does not start with this
			// home URL yields a wrong client id; a shorter one throws
			// StringIndexOutOfBoundsException.
			String escapedClientId = resourceId.substring(userHomeURL.length());
			clientId = CmLocalIdManager.unescapeString(escapedClientId);
		}
		return clientId;
	}

}
