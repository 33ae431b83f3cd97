/*
 * Static helpers for the data layer: converting dates to and from seconds-since-epoch doubles and
 * from strings, copying files through channels, creating uniquely named temporary files and
 * folders, building percent-encoded http(s) URLs with Uri.Builder, and US-locale decimal formats.
 * The temporary-item helpers all end in createTempFileOrFolder and default to a cache folder
 * inside the temporary data directory, which removeDmTempFolder deletes as a whole.
 */
package com.zenvitec.dm.fw;

import android.net.Uri;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DmUtils {

	public static final Date    UNIX_EPOCH         			= new Date(0);
	private static final String TEMP_FOLDER_NAME			= "dmTempFolder";

	public static double dateAsNumber(Date date) {
		// A null date is treated as the current time.
		if (date == null) return nowDateAsNumber();
		return ((double)date.getTime()) / 1000.0;
	}
	
	public static double nowDateAsNumber() {
		return ((double)System.currentTimeMillis()) / 1000.0;
	}
	
	public static Date dateFromNumber(double date) {
		// Seconds are scaled to milliseconds and truncated toward zero: 1.5 gives 1500 ms and
		// 1.0009 gives 1000 ms.
		long msec = (long)(date * 1000.0);
		return new Date(msec);
	}

	public static Date dateFromString(String dateStr) {
		Date date = null;
		if(dateStr == null) return date;
		
		try {
			// Month, day, hour, minute and second may each have one or two digits, and the whole
			// string has to match.
			Pattern p = Pattern.compile("[0-9]{4}-[0-1]{0,1}[0-9]{1}-[0-3]{0,1}[0-9]{1} [0-2]{0,1}[0-9]{1}:[0-5]{0,1}[0-9]{1}:[0-5]{0,1}[0-9]{1}");
			Matcher m = p.matcher(dateStr);
			// Strings shaped like "yyyy-M-d H:m:s" are parsed with that exact pattern;
			// other strings are read as a millisecond count.
			if(m.matches()) {
				DateFormat format = new SimpleDateFormat("yyyy-M-d H:m:s", Locale.US);
				date = format.parse(dateStr);
			} else {
				// The default-locale NumberFormat reads a leading number and ignores the rest, so
				// "1500x" gives 1500 ms after the epoch; a string with no leading number throws
				// ParseException.
				NumberFormat format = NumberFormat.getInstance();
				Number num = format.parse(dateStr);
				date = new Date(num.longValue());
			}
		} catch (ParseException e) {
			// Any ParseException falls back to the default-locale date-time format; if that also
			// fails, null is returned.
			try {
				DateFormat format = DateFormat.getDateTimeInstance();
				date = format.parse(dateStr);
			} catch (ParseException e1) {
			}
		}
		
		return date;
	}

	public static boolean copyFile(File source, File dest) {
		FileChannel srcChannel = null;
		FileChannel decChannel = null;
		try {
			srcChannel = new FileInputStream(source).getChannel();
			decChannel = new FileOutputStream(dest).getChannel();
			// Copies the source's full size from position 0 in one transferFrom call; if opening
			// either stream fails, false is returned after closing whatever channel was already
			// opened.
			decChannel.transferFrom(srcChannel, 0, srcChannel.size());
		} catch (IOException e) {
			CmLog.error("Unable to copy file. (%s)", e.getMessage());
			return false;
		} finally {
			if (decChannel != null) {
				try { decChannel.close(); } catch (IOException e) {}
			}
			if (srcChannel != null) {
				try { srcChannel.close(); } catch (IOException e) {}
			}
		}
		return true;
	}

	public static File getDmCacheDir() {
		
		return new File(CmUtils.getTemporaryDataDirectory(), TEMP_FOLDER_NAME);
	}
	
	/**
	 * 一時フォルダを削除する
	 */
	public static void removeDmTempFolder() {
		
		// フォルダパスを取得する
		File folderName = getDmCacheDir();
		// 削除
		CmUtils.deleteDirOrFile(folderName);
	}


	/**
	 * テンポラリファイルを作成する
	 * @param prefix 作成するテンポラリファイルの接頭句
	 * @param extension 作成するテンポラリファイルの拡張子
	 * @return ファイルオブジェクト
	 */
	public static File createTempFileWithPrefix(String prefix, String extension) {
		return createTempFileInFolder(getDmCacheDir(), prefix, extension);
	}

	/**
	 * テンポラリフォルダを指定したフォルダ内に作成する
	 * @param parentFolder フォルダの親ディレクトリ
	 * @param prefix 作成するテンポラリフォルダの接頭句
	 * @return フォルダオブジェクト
	 */
	public static File createTempFolderInFolder(File parentFolder, String prefix) {
		return createTempFileOrFolder(true, parentFolder, prefix, null);
	}
	
	/**
	 * テンポラリフォルダを作成する
	 * @param prefix 作成するテンポラリフォルダの接頭句
	 * @return ファイルオブジェクト
	 */
	public static File createTempFolderWithPrefix(String prefix) {
		return createTempFolderInFolder(getDmCacheDir(), prefix);
	}
	/**
	 * ファイルを作成する
	 * @param prefix 作成するテンポラリファイルの接頭句
	 * @param extension 作成するテンポラリファイルの拡張子
	 * @return ファイルオブジェクト
	 */
	public static File createTempFileInFolder(File parentFolder, String prefix, String extension) {
		return createTempFileOrFolder(false, parentFolder, prefix, extension);
	}
	
	public static File createTempFileOrFolder(boolean isFolder, File parentFolder, String prefix, String extension) {

		// キャッシュフォルダ
		File cacheFolder = parentFolder;

		// フォルダが存在しない場合は作成
		if (!cacheFolder.exists()) {
			cacheFolder.mkdirs();
		}

		//ファイル名作成（一定の間隔で衝突しないようにして生成）
		String itemName;
		// Names start from the current time in whole seconds, and while a name is taken the number
		// grows by a random 0 to 99; with prefix "img", extension "jpg" and number 500, the first
		// try is "img-500.jpg".
		int number = (int)DmUtils.nowDateAsNumber();
		Random rnd = new Random();
		File tempFile;
		if (isFolder) {
			do {
				// Folders also get the extension when one is given, though
				// createTempFolderInFolder always passes null.
				itemName = prefix+"-"+String.valueOf(number);
				if (extension != null) {
					itemName = itemName+"."+extension;
				}
				// The increment comes after the name is built, so the loop tests the name just
				// built; a draw of 0 retries the same name.
				number += rnd.nextInt(100);
			} while (new File(cacheFolder, itemName).exists());
			
			tempFile = new File(cacheFolder, itemName);
			if (!tempFile.exists()) {
				tempFile.mkdirs();
			}
		}else{
			do {
				itemName = prefix+"-"+String.valueOf(number);
				if (extension != null) {
					itemName = itemName+"."+extension;
				}
				number += rnd.nextInt(100);
			} while (new File(cacheFolder, itemName).exists());
			// Unlike the folder branch, creating the file is delegated to CmUtils.safeCreateFile
			// with the IGNORE option, and its result is returned unchanged.
			tempFile = CmUtils.safeCreateFile(cacheFolder, itemName, CmUtils.CreationOption.IGNORE);
		}
		return tempFile;
	}
	
	/**
	 * ディレクトリがない場合のみ作成。いずれの場合もファイルオブジェクトを返す（作成失敗時はnull）
	 */
	public static File createDirectoryOpenIfExists(File dir, String name) {
		
		File directoryFile;
		try {
			directoryFile = new File(dir,  name);
			// An existing entry is returned as is, even if it is a plain file; mkdir creates only
			// the last level, so a missing parent directory yields null.
			if (!directoryFile.exists()) {
				if (!directoryFile.mkdir()) directoryFile = null;
			}
		} catch (Exception e) {
			CmLog.error(e);
			directoryFile = null;
		}
		
		return directoryFile;
	}

	/**
	 * 文字列のURLをエンコード（日本語対応）してURLとして返す
	 */
	public static String getUrlEncodedString(String urlStr) {

		Uri.Builder b = new Uri.Builder();
		
		//URL解析
		int apos = 0;
		if (urlStr.startsWith("http://")) {
			b.scheme("http");
			apos = 7;

		} else if (urlStr.startsWith("https://")) {
			b.scheme("https");
			apos = 8;
			
		} else {
			// とりあえずhttpで済ませておく
			b.scheme("http");
		}
		
		int p = urlStr.indexOf("/", apos);
		if (p >= 0) {
			// 標準URL（スラッシュ区切り）
			b.encodedAuthority(urlStr.substring(apos, p));
			apos = p;
			
			// (片付けるクエリがあるかチェック)
			p = urlStr.indexOf("?", apos);
			if (p >= 0) {
				// スラッシュとクエリがある場合
				b.path(urlStr.substring(apos,p));
				// Characters in the allowed list, including %, pass through, so escape sequences
				// already present such as %20 are kept as they are.
				b.encodedQuery(Uri.encode(urlStr.substring(p+1), "=&%+/?:@,;"));
			} else {
				// スラッシュだけある場合（他はなし）
				b.path(urlStr.substring(apos));
			}
		} else {
			// サーバーネームのみ：パスを空でセットする
			b.encodedAuthority(urlStr.substring(apos));
			b.path("");
		}
		
		//エンコードして返す
		return b.build().toString();
	}
	
	/**
	 * Locale.USのNumberFormatからパターンを適用したDecimalFormatを返す
	 * @param pattern 適用するパターン
	 * @return DecimalFormat
	 */
	public static DecimalFormat getDecimalFormatForSync(String pattern) {

		Locale locale = Locale.US;
		// Fixing Locale.US keeps '.' as the decimal separator and ',' for grouping whatever the
		// device locale is; pattern "0.00" formats 1.5 as "1.50".
		DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(locale);
		df.applyPattern(pattern);
		
		return df;
	}

}
