/*
 * writeLog and writeError both go through write, which opens the app's log file on external
 * storage for appending. It writes one line with a timestamp and the thread name, adds the stack
 * trace when there is one, and closes the file. write is synchronized, so lines written through
 * this class do not interleave.
 */
package com.zenvitec.cm;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ファイルログ. CmLog のファイル出力が有効なとき、外部ストレージのログファイルに追記する。
 */
public class ErrorInfo {
	
	private static final String LOG_FILENAME_SUFFIX = "_log.txt";
	
	public static void writeLog(String message) {
		write(message, null);
	}
	
	public static void writeError(Throwable e, String message) {
		write(message, e);
	}
	
	private static synchronized void write(String message, Throwable e) {
		PrintWriter writer = null;
		try {
			String appName = CmLog.getAppName();
			// Without an app name, the file is app_log.txt.
			if (appName == null) {
				appName = "app";
			}
			File file = new File(Environment.getExternalStorageDirectory(), appName + LOG_FILENAME_SUFFIX);
			writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
			
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
			writer.println(time + " [" + Thread.currentThread().getName() + "] " + message);
			if (e != null) {
				e.printStackTrace(writer);
			}
		} catch (Throwable te) {
			// ログ出力の失敗は無視する (ここから CmLog を呼ぶと再帰する)
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
}
