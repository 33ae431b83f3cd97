/*
 * Formats tagged debug and error log lines for the drawing utilities and forwards them to CmLog,
 * naming the calling class and method taken from the stack. Each public method first captures its
 * caller's frame and then hands it to the private formatter. The formatter writes output only
 * while the static enabled flag is on, and setEnable changes that flag for every caller at once.
 */
package com.zenvitec.un.draw2.library.utility.application;

import com.zenvitec.cm.CmLog;

public class DrUtLogger
{
	/**
	 * 各ユーティリティクラスのデバッグ用ログを出力するかのフラグ
	 */
	private static boolean DR_UT_LOGGER_ENABLED = false;

	/**
	 * 各ユーティリティクラスのログを出力するかのフラグの設定
	 *
	 * @param enabled
	 */
	public static void setEnable(final boolean enabled)
	{
		DR_UT_LOGGER_ENABLED = enabled;
	}

	/**
	 * ログの出力
	 *
	 * @param message
	 */
	public static void log(final String message)
	{
		// getCallerLocation uses a fixed stack depth, so it must be called directly from a public
		// method like this one; the -1 code keeps the code field out of the line.
		final StackTraceElement traceElement = getCallerLocation();

		log(false, simpleClassName(traceElement.getClassName()), traceElement.getMethodName(), -1, message, traceElement);
	}

	/**
	 * ログの出力
	 *
	 * @param errorCode
	 * @param message
	 */
	public static void log(final int errorCode, final String message)
	{
		final StackTraceElement traceElement = getCallerLocation();

		log(false, simpleClassName(traceElement.getClassName()), traceElement.getMethodName(), errorCode, message, traceElement);
	}

	/**
	 * エラーログの出力
	 *
	 * @param message
	 */
	public static void error(final String message)
	{
		final StackTraceElement traceElement = getCallerLocation();

		log(true, simpleClassName(traceElement.getClassName()), traceElement.getMethodName(), -1, message, traceElement);
	}

	/**
	 * エラーログの出力
	 *
	 * @param errorCode
	 * @param message
	 */
	public static void error(final int errorCode, final String message)
	{
		final StackTraceElement traceElement = getCallerLocation();

		log(true, simpleClassName(traceElement.getClassName()), traceElement.getMethodName(), errorCode, message, traceElement);
	}

	/**
	 * エラーログの出力
	 *
	 * @param errorCode
	 * @param message
	 * @param e
	 */
	public static void error(final int errorCode, final String message, final Exception e)
	{
		// A null message is replaced so the line always has text. The exception goes to
		// CmLog.error after the formatted line, and that call is outside the enabled check, so it
		// is logged even when the flag is off.
		String msg = message;
		if(msg == null)
		{
			msg = "Caught an exception";
		}

		final StackTraceElement traceElement = getCallerLocation();

		log(true, simpleClassName(traceElement.getClassName()), traceElement.getMethodName(), -1, msg, traceElement);
		CmLog.error(e);
	}

	///////////////////////////////////////////////////////////////////////////
	//Private methods

	private static void log(final boolean isError, final String category, final String subCategory, final int errorCode, final String message, final StackTraceElement traceElement)
	{
		if(DR_UT_LOGGER_ENABLED)
		{
			// With category Foo, method bar, code 3 and message m, the result is "#Draw
			// (Foo|bar|3) m" followed by a new line holding a tab and "at" with the frame.
			final StringBuilder buffer = new StringBuilder("#Draw");
			// category, subCategoryの組み合わせによるパターン判定
			if(category != null)
			{
				buffer.append(" (").append(category);
				if(subCategory != null)
				{
					buffer.append("|").append(subCategory);
				}
				// A negative code means none was given and is left out, so with code -1 the same
				// example gives "#Draw (Foo|bar) m"; zero and higher are printed.
				if(errorCode >= 0)
				{
					buffer.append("|").append(errorCode).append(")");
				}
				else
				{
					buffer.append(")");
				}
			}
			else if(subCategory != null)
			{
				buffer.append(" (|").append(subCategory);
				if(errorCode >= 0)
				{
					buffer.append("|").append(errorCode).append(")");
				}
				else
				{
					buffer.append(")");
				}
			}
			else if(errorCode >= 0)
			{
				buffer.append(" (|").append(errorCode).append(")");
			}
			if(message != null)
			{
				buffer.append(" ").append(message);
			}
			if(traceElement != null)
			{
				buffer.append("\n\tat ").append(traceElement);
			}
			if(isError)
			{
				CmLog.error(buffer.toString());
			}
			else
			{
				CmLog.debug(buffer.toString());
			}
		}
	}

	private static StackTraceElement getCallerLocation()
	{
		StackTraceElement traceElement = null;
		final StackTraceElement[] traceElements = new Throwable().getStackTrace();
		// Frame 0 is this method and frame 1 is the public log or error method, so frame 2 is
		// their caller. Adding a wrapper between a caller and these methods would shift the
		// reported location.
		final int index = 2; // log(), error()からの呼び出し時のインデックス2を返す
		traceElement = traceElements[index];
		return traceElement;
	}

	private static String simpleClassName(final String name)
	{
		// "a.b.C" gives "C", since the last dot is at 3 and the substring starts at 4; a name with
		// no dot gives -1 + 1 = 0 and is returned whole.
		final int index = name.lastIndexOf('.') + 1;
		return name.substring(index);
	}
}
