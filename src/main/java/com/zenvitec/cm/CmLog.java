/*
 * Static logging facade. initialize stores the logcat tag and app name, picks a logger and reads
 * an optional control file. Each error, warn, info, debug and verbose method forwards to that
 * logger, or does nothing while the logger is still null. The debug logger writes each message to
 * the Android log and then passes it to the base logger, which writes to a file through ErrorInfo
 * when the message's level is at or above FILELOG_LEVEL. While FILELOG_LEVEL holds the
 * out-of-range value 100, those level checks fail; the control file or setFileLogLevel can lower
 * it, and stopFileLog restores 100.
 */
package com.zenvitec.cm;

import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

public class CmLog {

	private static final int FILELOG_LEVEL_NEVER = 100;
	
	// FILELOG_LEVEL >= Log.VERBOSE の範囲でファイルに出力する
	// FILELOG_LEVEL_NEVER の時はファイルに出力しない
	private static int FILELOG_LEVEL  = FILELOG_LEVEL_NEVER;

	private static String TAG = "ZenviTec";
	private static Logger sLogger = null;

	private static String sAppName = null;
	
    public static void initialize(boolean forDebug, String logCatTag, String appName, String ctrlFileName) {

        TAG = logCatTag;
        sAppName = appName;

		if (forDebug) {
			sLogger = new DebugLogger();
		} else {
			sLogger = new Logger();
		}

		// The logger is already chosen at this point, so the info and error calls made while
		// reading the control file reach it.
		initFileLog(ctrlFileName);
	}

	public static String getAppName() {
		return sAppName;
	}

	public static String getTagName() {
		return TAG;
	}

	//--------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------
	
	public static void setFileLogLevel(int level) {
		// android.util.Log に存在するレベルのみ許容します
		if (level < Log.VERBOSE || level > Log.ASSERT) {
			// Android levels run from VERBOSE (2) to ASSERT (7). A value outside that range, such
			// as 0 or 8, turns file logging off instead of being stored.
			level = FILELOG_LEVEL_NEVER;
		}
        FILELOG_LEVEL = level;
		if (level != FILELOG_LEVEL_NEVER) {
			// This message is filtered by the new level, so it reaches the file only when the
			// level is INFO or lower.
			CmLog.info("FileLog enabled by mushroom.");
		}
	}

	//--------------------------------------------------------------------------------
	public static boolean isFileLogEnabled() {
		// ファイルに出力する必要があるか
		return (Log.VERBOSE <= FILELOG_LEVEL && FILELOG_LEVEL <= Log.ASSERT);
	}
	
	//--------------------------------------------------------------------------------
	public static void stopFileLog() {
		FILELOG_LEVEL = FILELOG_LEVEL_NEVER;
	}

	//--------------------------------------------------------------------------------

	private static void initFileLog( String ctrlFileName ) {
		try {
			// The control file sits directly under the external storage root, and only content
			// equal to "DebugLog=verbose" enables file logging at VERBOSE. Any Throwable raised
			// while reading is logged and swallowed, so initialize does not fail here.
			File dir = Environment.getExternalStorageDirectory();
			File ctrlFile = new File(dir, ctrlFileName);
			
			if( ctrlFile.exists() ) {
				String str = CmUtils.readStringFromFile( ctrlFile );
				if( str != null && str.equals( "DebugLog=verbose" ) ) {
					FILELOG_LEVEL = Log.VERBOSE;
					CmLog.info( "FileLog enabled by control file.");
				}
			}
			
		} catch( Throwable e) {
			CmLog.error(e);
		}
	}

	
	
    //--------------------------------------------------------------------------------


	public static void error( String message) {
		if (sLogger!=null) {
			sLogger.error( message);
		}
	}

	public static void error( String format, Object... args) {
		if (sLogger!=null) {
			sLogger.error( format, args);
		}
	}

	public static void error( Throwable e) {
		if (sLogger!=null) {
			sLogger.error(e);
		}
	}

	public static void error( Throwable e, String message) {
		if (sLogger!=null) {
			sLogger.error(e, message);
		}
	}

	public static void error( Throwable e, String format, Object... args) {
		if (sLogger!=null) {
			sLogger.error(e, format, args);
		}
	}

	public static void warn( String message) {
		if (sLogger!=null) {
			sLogger.warn(message);
		}
	}

	public static void warn( String format, Object... args) {
		if (sLogger!=null) {
			sLogger.warn(format, args);
		}
	}

	public static void info( String message) {
		if (sLogger!=null) {
			sLogger.info(message);
		}
	}

	public static void info( String format, Object... args) {
		if (sLogger!=null) {
			sLogger.info( format, args);
		}
	}

	public static void debug( String message) {
		if (sLogger!=null) {
			sLogger.debug(message);
		}
	}
	
	public static void debug( String format, Object... args) {
		if (sLogger!=null) {
			sLogger.debug(format, args);
		}
	}
	
	public static void verbose( String message) {
		if (sLogger!=null) {
			sLogger.verbose(message);
		}
	}

	public static void verbose( String format, Object... args) {
		if (sLogger!=null) {
			sLogger.verbose( format, args);
		}
	}
	
    public static void dumpView(View view, StringBuffer sb, String prefix) {
		// Dumping happens only with the debug logger. Each view adds a line with its class, id,
		// position and size, and its children follow depth first with the prefix lengthened by
		// "--", so a grandchild's line starts with "----".
		if (sLogger instanceof DebugLogger) {
			sb.append( prefix);
			sb.append( view.getClass().getSimpleName());
			sb.append( " id=");
			sb.append( view.getId());
			sb.append( " x=");
			sb.append( view.getX());
			sb.append( " y=");
			sb.append( view.getY());
			sb.append( " w=");
			sb.append( view.getWidth());
			sb.append( " h=");
			sb.append( view.getHeight());
			sb.append( "\n");

			if (view instanceof ViewGroup) {
				ViewGroup v = (ViewGroup)view;
				for (int i=0; i<v.getChildCount(); i++) {
					View c = v.getChildAt(i);
					dumpView( c, sb, prefix + "--");
				}
			}
		}
	}
	
	public static void dumpView( View view) {
		if (sLogger instanceof DebugLogger) {
			StringBuffer sb = new StringBuffer();
			sb.append( "dump view tree...\n");
			dumpView( view, sb, "");
			// Sent through debug, so the tree goes to the Android log, and also to the file when
			// the file level is DEBUG or lower.
			debug( sb.toString());
		}
	}
	
    //--------------------------------------------------------------------------------

	private static class DebugLogger extends Logger {
		
		public DebugLogger() {
		}

		@Override
		public void error( String message) {
			Log.e(TAG, message);
			super.error( message);
		}

		@Override
		public void error( String format, Object... args) {
			// Formatting happens here with the default locale, even when file logging is off,
			// because the text is always needed for the Android log. The result goes through this
			// class's own message overload.
			error( String.format(format, args));
		}

		@Override
		public void error( Throwable e) {
			// Routes through the two-argument override, so the Android log gets the exception's
			// stack trace under the label "error".
			error( e, "error");
		}

		@Override
		public void error( Throwable e, String message) {
			Log.e(TAG, message, e);
			super.error( e,message);
		}
		
		@Override
		public void error( Throwable e, String format, Object... args) {
			error( e, String.format(format, args));
		}
		
		@Override
		public void warn( String message) {
			Log.w(TAG, message);
			super.warn( message);
		}

		@Override
		public void warn( String format, Object... args) {
			warn( String.format(format, args));
		}
		
		@Override
		public void info( String message) {
			Log.i(TAG, message);
			super.info( message);
		}

		@Override
		public void info( String format, Object... args) {
			info( String.format(format, args));
		}

		@Override
		public void debug( String message) {
			Log.d(TAG, message);
			super.debug( message);
		}

		@Override
		public void debug( String format, Object... args) {
			debug( String.format(format, args));
		}

		@Override
		public void verbose( String message) {
			Log.v(TAG, message);
			super.verbose( message);
		}

		@Override
		public void verbose( String format, Object... args) {
			verbose( String.format(format, args));
		}
	}
	
    //--------------------------------------------------------------------------------

	private static class Logger {
	
		public Logger() {
		}
	
		public void error( String message) {
			// With the Android constants running from ERROR (6) down to VERBOSE (2), a file level
			// of INFO (4) lets error, warn and info through but drops debug and verbose.
			if (FILELOG_LEVEL <= Log.ERROR) {
				ErrorInfo.writeLog( message);
			}
		}
	
		public void error( String format, Object... args) {
			if (FILELOG_LEVEL <= Log.ERROR) {
				// Formatting is done only after the level check, so a suppressed message costs no
				// String.format call.
				ErrorInfo.writeLog( String.format( format, args));
			}
		}

		public void error( Throwable e) {
			error( e,"Error");
		}
		
		public void error( Throwable e, String message) {
			ErrorInfo.writeError(e, message);
		}
		
		public void error( Throwable e, String format, Object... args) {
			if (FILELOG_LEVEL <= Log.ERROR) {
				ErrorInfo.writeError(e, String.format(format, args));
			}
		}
		public void warn( String message) {
			if (FILELOG_LEVEL <= Log.WARN) {
				ErrorInfo.writeLog( message);
			}
		}
		
		public void warn( String format, Object... args) {
			if (FILELOG_LEVEL <= Log.WARN) {
				ErrorInfo.writeLog( String.format( format, args));
			}
		}
		
		public void info( String message) {
			if (FILELOG_LEVEL <= Log.INFO) {
				ErrorInfo.writeLog( message);
			}
		}
		
		public void info( String format, Object... args) {
			if (FILELOG_LEVEL <= Log.INFO) {
				ErrorInfo.writeLog( String.format( format, args));
			}
		}
		
		public void debug( String message) {
			if (FILELOG_LEVEL <= Log.DEBUG) {
				ErrorInfo.writeLog( message);
			}
		}

		public void debug( String format, Object... args) {
			if (FILELOG_LEVEL <= Log.DEBUG) {
				ErrorInfo.writeLog( String.format( format, args));
			}
		}

		public void verbose( String message) {
			if (FILELOG_LEVEL <= Log.VERBOSE) {
				ErrorInfo.writeLog( message);
			}
		}
		
		public void verbose( String format, Object... args) {
			if (FILELOG_LEVEL <= Log.VERBOSE) {
				ErrorInfo.writeLog( String.format( format, args));
			}
		}
		
	}
}
