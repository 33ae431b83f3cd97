/*
 * Gives static access to the product version, a set of edition flags and build-specific constants.
 * getProductVersionToMinor trims the version taken from CmUtils. The flags are compile-time
 * constants, so changing one takes a rebuild.
 */
package com.zenvitec.cm;

/**
 * モデル情報クラス
 */
public class ModelInfo
{
	/**
	 * プロダクトバージョンを取得します。
	 * @return プロダクトバージョン
	 */
	public static String getProductVersion()
	{
		return CmUtils.getProductVersion();
	}

	/**
	 * プロダクトバージョンをマイナーバージョンまで取得します。
	 * @return プロダクトバージョン（マイナーバージョンまで）
	 */
	public static String getProductVersionToMinor() {
		String version = ModelInfo.getProductVersion();
		// The version is cut at the second dot if there is one, otherwise at the first. For
		// example "2.3.1" has dots at 1 and 3, giving "2.3". "2.3" has no second dot, so it is cut
		// at 1, giving "2". "5" has no dot and is returned whole.
		int pos = version.indexOf(".");
		if ( pos != -1 ) {
			int pos2 = version.indexOf(".",pos+1);
			if ( pos2 != -1 ) {
				pos = pos2;
			}
		}
		if ( pos != -1 ) {
			version = version.substring(0,pos);
		}
		return version;
	}


	/**
	 * Every edition flag below is a constant false.
	 */
	public static final boolean isFree = false;//ライセンスフリー
	public static final boolean isShare = false; //共有版フラグ
	public static final boolean isKindle = false; //Kindle向けの機能を有効にする場合にtrue
	public static final boolean isPremium = false; //プレミアムフラグ
	public static final boolean isBeta2 = false; //ベータ2版特別処理向けのフラグを有効にする場合にtrue
	public static final boolean isEvalEdition = false; //評価版フラグ
	public static final boolean isBeta = false; //ベータ版フラグ

	/**
	 * ビルド環境固有パラメタ値
	 */
	public class BuildOptions  {
		/**
		 * The plain cabinet base holds the same value as the production one, while a separate
		 * development base sits alongside them.
		 */
		public static final String APP_BUNDLE_ID                = "com.zenvitec.noteanytime";
		public static final String BUILD_PRODUCT_NAME           = "Android-Draw-G-P";
		public static final String DIGITAL_CABINET_URL_BASE     = "https://cabinet.partner.example/";
		public static final String DIGITAL_CABINET_URL_BASE_HON = "https://cabinet.partner.example/"; //本番デジキャビ
		public static final String DIGITAL_CABINET_URL_BASE_DEV = "https://cabinet-test.partner.example/"; //開発環境デジキャビ

		public static final String REST_BASE_PATH         		= "mmjeditor2/2.0";
		public static final String LICENSE_SERVER_BASE_PATH		= "mmjeditor2";
		public static final String MAINT_CHECK_PATH             = "maintenance2_common.txt";
		public static final String CDN_SERVER_URL_BASE			= "http://cdn.vendor.example/";
		public static final String DOWNLOAD_SERVER_URL_BASE = "http://download.vendor.example/";
	}


}
