package com.zenvitec.cm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日付・時刻関連のユーティリティメソッド.
 * 
 */
public class TimeUtils {

	/**
	 * The literal 'Z' is only text in the pattern. Both directions must set UTC, otherwise the
	 * output would be mislabelled as UTC.
	 */
	static final String _date_format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/**
	 * Date から ISO 文字列に変換する.
	 * 
	 * @param date Java の Date データ.
	 * @return ISO 文字列によるタイムスタンプ.
	 */
	public static String dateToISOString(Date date) {
		// A null date yields null instead of throwing.
		String result = null;
		if (date != null) {
			SimpleDateFormat formatter = new SimpleDateFormat(_date_format, Locale.US);
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			result = formatter.format(date);
		}

		return result;
	}

	/**
	 * ISO 文字列から Date に変換する.
	 * 
	 * @param isoString ISO 文字列によるタイムスタンプ.
	 * @return Java の Date データ.
	 */
	public static java.util.Date isoStringToDate(String isoString) {
		java.util.Date result = null;
		try {
			// A new formatter is made per call because SimpleDateFormat is not thread-safe.
			// Locale.US keeps digits ASCII.
			SimpleDateFormat formatter = new SimpleDateFormat(_date_format, Locale.US);
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			result = formatter.parse(isoString);
		} catch (Exception e) {
			// All parse failures, including a null input, surface as CmException with the cause
			// attached.
			throw new CmException(null, "Invalid ISO String", 0, e);
		}
		return result;
	}

	/**
	 * ISO 文字列から UNIX タイムスタンプに変換する.
	 * 
	 * @param isoString ISO 文字列によるタイムスタンプ.
	 * @return UNIX タイムスタンプ.
	 */
	public static double isoStringToUnixTimestamp(String isoString) {
		java.util.Date date = isoStringToDate(isoString);
		return dateToUnixTimestamp(date);
	}

	/**
	 * Java の Date データから UNIX タイムスタンプ(小数付)に変換する.
	 * 
	 * @param date Java の Date データ.
	 * @return UNIX タイムスタンプ(小数付).
	 */
	public static double date2unixtime(java.util.Date date) {
		// Milliseconds are converted to seconds with a fraction. For example, 1500 ms gives 1.5.
		return ((double)date.getTime()) / 1000.0;
	}

	/**
	 * UNIX タイムスタンプ(小数付)から Java の Date データに変換する.
	 * 
	 * @param unixtime UNIX タイムスタンプ(小数付).
	 * @return Java の Date データ.
	 */
	public static java.util.Date unixtime2datetime(double unixtime) {
		// The cast truncates toward zero, so sub-millisecond parts are dropped. For example,
		// 1.2345 s gives 1234 ms.
		return new java.util.Date((long)(unixtime * 1000.0));
	}

	/**
	 * UNIX タイムスタンプ(小数付)から ISO 文字列に変換する.
	 * 
	 * @param unixtime UNIX タイムスタンプ(小数付).
	 * @return ISO 文字列によるタイムスタンプ.
	 */
	public static String unixTimestampToISOString(double unixtime) {
		java.util.Date date = unixtime2datetime(unixtime);
		return dateToISOString(date);
	}

	/**
	 * Java の Date データから UNIX タイムスタンプ(小数付)に変換する.
	 * 
	 * @param date Java の Date データ.
	 * @return UNIX タイムスタンプ(小数付).
	 */
	public static double dateToUnixTimestamp(java.util.Date date) {
		return date2unixtime(date);
	}

	/**
	 * 現在時刻の UNIX タイムスタンプ(小数付)を得る.
	 * 
	 * @return 現在時刻の UNIX タイムスタンプ(小数付).
	 */
	public static double currentUnixTimestamp() {
		return dateToUnixTimestamp(new java.util.Date());
	}

	/**
	 * 指定された Java の Date データを日付時刻の文字列に変換する.
	 * 
	 * @param date Java の Date データ.
	 * @return 変換された文字列.
	 */
	public static String getDateTimeText(Date date) {
		TimeZone tz = TimeZone.getDefault();
		// The text follows the device locale and time zone, so it is meant for display and not for
		// parsing back.
		DateFormat fmt = DateFormat.getDateTimeInstance(
				SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);
		fmt.setTimeZone(tz);
		return fmt.format(date);
	}
	/**
 	* 現在時刻を数値のみで表記して返す.
 	* (2013/03/22 14:22:00 -> 20130322142200).
 	* @return 現在の日時を数値のみの文字列で返す.
 	*/
	public static String getDateStringNowForFilename() {
		// This uses the default time zone and locale, unlike the ISO helpers.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(new Date());
	}

	/**
	 * 現在日付を文字列として返す.
	 * 日付形式は、システムのデフォルトに沿う.
	 * @return 現在の日付の文字列.
	 */
	public static String getDateStringNowForTitle() {
		
		DateFormat fmt = android.text.format.DateFormat.getDateFormat(CmUtils.getApplicationContext());
		Date d = new Date();
		return fmt.format(d);
	}

}
