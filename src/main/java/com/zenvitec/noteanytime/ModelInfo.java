/*
 * Compile-time edition flags and build constants, plus helpers that fetch the product version from
 * CmUtils and shorten it to its major and minor parts. The flags are static final booleans, so
 * code that branches on them is fixed when the app is built.
 */
package com.zenvitec.noteanytime;

import com.zenvitec.cm.CmUtils;

public class ModelInfo {
	public static final boolean isFree = false;
	public static final boolean isPremium = false;
	public static final boolean isKindle = false;
	public static final boolean isVoicePlayOnly = false;
	public static final boolean isEvalEdition = false;
	public static final boolean isPreOwl = false;
	public static final boolean isThirdDmEnabled = false;
	public static final boolean isVoiceEnabled = true;

	public static final boolean isForKigyo = false; //組織利用版
	public static final boolean isForBiz = false; // ビジネスサービス版
	public static final boolean isForConsumer = true; //消費者向けサービス版

    public static final boolean isShare = false; // share版
    
    public static final boolean isBeta = false;
    public static final boolean isBeta2 = false;
    
	static public String getProductVersion() {
		return CmUtils.getProductVersion();
	}

	static public String getProductVersionToMinor() {
		// Cuts the string just before its second dot. For 3.2.1 the first dot is at index 1 and
		// the second at index 3, so the result is 3.2. A string with no dot comes back unchanged.
		String ver = getProductVersion();
		int i1 = ver.indexOf(".");
		if (i1 != -1) {
			int i2 = ver.indexOf(".", i1+1);
			if (i2 != -1) {
				i1 = i2;
			}
		}
		if (i1 != -1) ver = ver.substring(0, i1);
		return ver;
	}

	// Building時に確定する項目
	public class BuildOptions {
	    public static final String DIGITAL_CABINET_URL_ROOT	= "";

		/**
		 * Also passed as the product name to the default model module during application start-up.
		 */
		public static final String BUILD_PRODUCT_NAME = "Android-Draw-G-P";

		public static final String APP_BUNDLE_ID = "com.zenvitec.noteanytime";
		public static final String AUTHORITY = "com.zenvitec.noteanytime2.provider";

		public static final String DOWNLOAD_SERVER_URL_BASE = "http://download.app.example/";
		public static final String CDN_SERVER_URL_BASE = "http://cdn.app.example/";
		public static final String DIGITAL_CABINET_URL_BASE	= "https://cabinet.app.example/";
		public static final String REST_BASE_PATH = "mmjeditor2/2.0";
		public static final String LICENSE_SERVER_BASE_PATH = "mmjeditor2";
		public static final String MAINT_CHECK_PATH = "maintenance2_common.txt";
	}
}
