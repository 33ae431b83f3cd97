/*
 * Static helpers for an Android app. initialize stores the application object, its UI provider and
 * the context, and caches the internal, cache and app-specific external directories. The getters,
 * dialog helpers, resource readers and asset readers depend on that state, so initialize must run
 * before any of them. Other helpers convert loose values with null or default fallbacks, map file
 * extensions to MIME types and back, delete, copy, read and write files and streams, and translate
 * coordinates between views. The non-modal dialogs are built and shown through the UI provider.
 * The modal ones post the dialog to the UI thread and block the calling background thread on a
 * one-shot latch until a button or a dismissal sets the result. A static ticket table keeps
 * objects alive across activity recreation within the process.
 */
package com.zenvitec.cm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ユーティリティ関数・定数を集めたstatic final  class
 */
public final class CmUtils {
    // LifeCycle
    private static Context _applicationContext = null;

    /**
     * These directory fields are filled only by initialize and stay null before it; the getters
     * below return them without re-reading the context.
     */
    private static File _privateDir = null;
    private static File _privateExtDir = null;
    private static File _cacheDir = null;

    /**
     * Both are set by initialize. Every dialog helper, isTabletSize, getAppLowMemoryManager and
     * the debug-only branches of the MIME mapping dereference them, so calling those first throws
     * a NullPointerException.
     */
    private static ICmUIProvider _uiProvider = null;
    private static ICmApplication _application = null;
    /**
     * This is one shared, mutable instance. Each getDisplayMetrics call refills it and returns the
     * same object, so values read from an earlier result change after any later call.
     */
    public static DisplayMetrics sDisplayMetrics = new DisplayMetrics();

    /**
     * Extension for Any MIME-TYPE
     */
    public final static String MIMETYPE_ALL_IMAGES    = "image/*";            // タイルなど
    public final static String MIMETYPE_PDF           = "application/pdf";    // PDF

    /**
     * Extension for ATDOC
     */
    public static final String MIMETYPE_ATDOC_COMPATI = "application/atdoc";  // 旧版のアプリとの互換性のためのMimeType。
    /**
     * Both ".atdoc" and ".atdo" map to this type, and the reverse mapping yields ".atdoc". No
     * branch in either mapping method produces the page type or the two compatibility types above
     * and below.
     */
    public static final String MIMETYPE_ATDOC         = "application/vnd.zenvitec.atdoc";
    public static final String MIMETYPE_ATDOC_PAGE    = "application/vnd.zenvitec.atdoc.page";

    /**
     * Extension for ATSTATE
     */
    public static final String MIMETYPE_ATSTATE       = "application/vnd.zenvitec.atstate";

    /**
     * Extension for ATSHARE
     */
    public static final String MIMETYPE_ATSHARE_COMPATI = "application/atshare"; // 旧版のアプリとの互換性のためのMimeType。
    /**
     * Both ".atshare" and ".atsh" map to this type, and the reverse mapping yields ".atshare".
     */
    public static final String MIMETYPE_ATSHARE         = "application/vnd.zenvitec.atshare";

    /**
     * Extension for PlainText
     */
    public static final String MIMETYPE_PLAINTEXT     = "text/plain";

    /**
     * Extension for Audio
     */
    public final static String MIMETYPE_AUDIO_AAC     = "audio/aac";

    /**
     * This type is the fallback when neither this class nor OfficeFileUtils maps an extension. It
     * is also one of the values isUnknownMimeType treats as unknown.
     */
    public final static String MIMETYPE_UNKNOWN       = "application/octet-stream";

    /**
     * The extensions ".jpeg", ".jpg" and ".jpe" all map here, and the reverse mapping yields
     * ".jpeg".
     */
    public final static String MIMETYPE_JPEG          = "image/jpeg";

    public final static String MIMETYPE_PNG           = "image/png";

    public final static String MIMETYPE_GIF           = "image/gif";


    /**
     * CmUtilsを利用する前に呼び出す必要がある初期化処理
     * @param app
     * @param context
     */
    public static void initialize( ICmApplication app, Context context )
    {
        // app must be non-null, because its UI provider is fetched on the next line. The provider
        // is cached once, so a later change inside app is not seen here.
        _application = app;
        _uiProvider = app.getUIProvider();
        _applicationContext = context;

        // フォルダの設定を行なう
        // プライベート領域
        _privateDir = _applicationContext.getFilesDir();
        // The files and cache directories are internal storage. getExternalFilesDir(null) on the
        // following line can return null when shared storage is unavailable;
        // getPrivateExtDirectory also guards against that.
        _cacheDir = _applicationContext.getCacheDir();

        // プライベートでもSDCardに格納(アプリ削除と同時に削除される)
        _privateExtDir = _applicationContext.getExternalFilesDir(null);
    }

    /**
     * アプリケーションコンテキストを取得する。
     * @return アプリケーションコンテキスト
     */
    public static Context getApplicationContext() { return _applicationContext; }


    /**
     * アプリケーションクラスを取得する
     * @return アプリケーションクラス
     */
    public static ICmApplication getApplication() { return _application; }


    /**
     * アプリケーションの省メモリマネージャを取得する
     * @return 省メモリマネージャを取得するインターフェイス
     */
    public static ICmAppLowMemory getAppLowMemoryManager() { return _application.getLowMemoryManager(); }


    /**
     * プライベートデータを保存するディレクトリ(data/data/***)の取得
     * @return プライベートデータ保存ディレクトリ
     */
    public static File getPrivateDataDirectory() { return _privateDir; }

    /**
     * 一時ファイルを保存するディレクトリ(data/data/***)の取得
     * @return 一時ファイル保存ディレクトリ
     */
    public static File getTemporaryDataDirectory() { return _cacheDir; }

    /**
     * プライベート＋外部メディアを使うデータを保存するディレクトリ(sdcard)の取得
     * @return プライベート＋外部メディアを使うデータ保存ディレクトリ
     */
    public static File getPrivateExtDirectory(){
        // プライベートでもSDCardに格納(アプリ削除と同時に削除される)
        if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
            // The cached directory is returned only when the storage state is exactly
            // MEDIA_MOUNTED. A read-only mount or removed media gives null even though a path was
            // cached.
            if (_privateExtDir != null) { return _privateExtDir; }
        }
        return null;
    }

    /**
     * 製品のバージョンを取得する
     *
     * @return バージョン文字列。取得できなかった場合、null。
     */
    public static String getProductVersion()
    {
        // Before initialize this returns null instead of throwing.
        if (_applicationContext == null)
            return null;
        String packageName = _applicationContext.getPackageName();
        String appVersion = null;
        try {
            // Only versionName is read from the PackageInfo. A NameNotFoundException is swallowed,
            // which leaves appVersion null.
            PackageInfo packageInfo = _applicationContext.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_META_DATA);
            appVersion = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {}

        return appVersion;
    }

    /**
     * ディスプレイサイズの取得
     * @return DisplayMetrics
     */
    public static DisplayMetrics getDisplayMetrics(){
        // This reads the default display through the application context stored by initialize and
        // fills the shared sDisplayMetrics.
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService( Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(sDisplayMetrics);
        return sDisplayMetrics;
    }

    /**
     * This works like the overload above, but takes the context from the caller, so it can run
     * before initialize; it still overwrites the shared instance.
     */
    public static DisplayMetrics getDisplayMetrics(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(sDisplayMetrics);
        return sDisplayMetrics;
    }

    /**
     * The value is not rounded. For example, at density 2.0, 16 dip becomes 32.0 px.
     */
    public static float dipToPx(float dip){
        float scale = getDisplayMetrics().density;
        return dip * scale;
    }

    public static float dipToPx(Context context, float dip){
        float scale = getDisplayMetrics(context).density;
        return dip * scale;
    }

    /**
     * This is the inverse of dipToPx. For example, 48 px at density 3.0 gives 16.0 dip.
     */
    public static float pxToDip(float px){
        float scale = getDisplayMetrics().density;
        return px / scale;
    }

    /**
     * scaledDensity also reflects the user's font-size setting. For example, density 2.0 with font
     * scale 1.15 gives 2.3, so 14 sp becomes 32.2 px.
     */
    public static float spToPx(float sp){
        float scale = getDisplayMetrics().scaledDensity;
        return sp * scale;
    }

    /**
     * This passes a null activity; how null is handled is left to the application's isTabletSize.
     */
    public static boolean isTabletSize(){
        return isTabletSize(null);
    }

    public static boolean isTabletSize(Activity context) {
        // This delegates to the application object, so initialize must have run.
        return _application.isTabletSize(context);
    }


    /**
     * src が klass のインスタンスであれば src を、そうでなければ null を返す。
     * @param src 判定対象物
     * @param klass    判定するクラス
     * @param <T>    判定したいクラス
     * @return   src か null のどちらか。src が klass である場合、src。どんな場合も、この関数は失敗しない。
     */
    public static <T> T as(Object src, Class<T> klass) {
        // The result is src when klass.isInstance(src) is true, and null otherwise. For example,
        // as(5, Number.class) returns 5, while as("x", Integer.class) returns null. klass must be
        // non-null whenever src is non-null.
        if(src == null){
            src = null;
        }else if(!klass.isInstance(src)){
            src = null;
        }
        return (T) src;
    }

    // 配列の判定関数
    public interface ICmPredicator<E> {
        /**
         * Return true for an element that removeAll should drop.
         */
        public boolean predicate(E value);
    }

    // 配列から削除の関数。
    public static <E> void removeAll(Collection<E> col, ICmPredicator<E> impl){
        // 判定が真となる要素を削除する
        final Iterator<E> itr = col.iterator();
        // Elements are removed through the iterator, so the collection can change during traversal
        // without a ConcurrentModificationException. The collection's iterator must support
        // remove. For example, [1,2,3,4] with an even-number predicate leaves [1,3].
        while( itr.hasNext() ){
            if( impl.predicate(itr.next())){
                itr.remove();
            }
        }
    }


    /**
     * Utility method - safe Float parse.
     * @param strValue - String value to convert.
     * @return  Float value. null if error occurs.
     */
    public static Float safeParseFloat( String strValue )
    {
        // Float.valueOf accepts text such as "1e3", "NaN" and surrounding whitespace. Null input
        // raises a NullPointerException and other bad text a NumberFormatException; both are
        // logged and null is returned.
        Float ret = null;
        try {
            ret = Float.valueOf(strValue);
        }
        catch (Exception e){
            CmLog.error(e);
        }
        return ret;
    }

    public static Float toFloat(final Object value) {
        try{
            // Any Number is narrowed with floatValue, so large long or double values lose
            // precision. A non-empty String is parsed. An empty string, null or another type such
            // as Boolean returns null without logging.
            if(value instanceof Number) {
                return ((Number)value).floatValue();
            }else if(value instanceof String && !((String)value).isEmpty()) {
                return Float.parseFloat((String)value);
            }
        }catch(final Exception e) {
            CmLog.error(e);
        }
        return null;
    }

    /**
     * For example, toFloat("abc", 1.5f) logs the parse failure and returns 1.5f.
     */
    public static float toFloat(final Object value, final float defval) {
        final Float ret = toFloat(value);
        return (ret != null) ? (ret.floatValue()) : (defval);
    }

    /**
     * Utility method - safe Double parse.
     * @param strValue - String value to convert.
     * @return  Double value. null if error occurs.
     */
    public static Double safeParseDouble( String strValue )
    {
        // This follows the same pattern as safeParseFloat: any exception, including a
        // NullPointerException for null, is logged and null is returned.
        Double ret = null;
        try {
            ret = Double.valueOf(strValue);
        }
        catch (Exception e){
            CmLog.error(e);
        }
        return ret;
    }

    /**
     * The rules match toFloat: Numbers go through doubleValue, non-empty Strings are parsed, and
     * everything else gives null.
     */
    public static Double toDouble(final Object value) {
        try{
            if(value instanceof Number) {
                return ((Number)value).doubleValue();
            }else if(value instanceof String && !((String)value).isEmpty()) {
                return Double.parseDouble((String)value);
            }
        }catch(final Exception e) {
            CmLog.error(e);
        }
        return null;
    }

    public static double toDouble(final Object value, final double defval) {
        final Double ret = toDouble(value);
        return (ret != null) ? (ret.doubleValue()) : (defval);
    }

    /**
     * Utility method - safe Integer parse.
     * @param strValue - String value to convert.
     * @return  Integer value. null if error occurs.
     */
    public static Integer safeParseInt( String strValue )
    {
        // Integer.valueOf accepts only plain decimal integer text. For example, "12" gives 12,
        // while "12.0" or " 12" is logged and gives null.
        Integer ret = null;
        try {
            ret = Integer.valueOf(strValue);
        }
        catch (Exception e){
            CmLog.error(e);
        }
        return ret;
    }

    public static Integer toInt(final Object value) {
        try{
            // Numbers are truncated by intValue, so 3.9 gives 3 and -3.9 gives -3, and a long
            // outside int range wraps. Strings must be integer text, so "3.9" logs and gives null.
            if(value instanceof Number) {
                return ((Number)value).intValue();
            }else if(value instanceof String && !((String)value).isEmpty()) {
                return Integer.parseInt((String)value);
            }
        }catch(final Exception e) {
            CmLog.error(e);
        }
        return null;
    }

    /**
     * For example, toInt("", 7) returns 7 silently, because an empty string skips parsing.
     */
    public static int toInt(final Object value, final int defval) {
        final Integer ret = toInt(value);
        return (ret != null) ? (ret.intValue()) : (defval);
    }

    /**
     * Utility method - safe Boolean parse.
     * @param strValue - String value to convert.
     * @return  Boolean value. null if error occurs.
     */
    public static Boolean safeParseBool( String strValue )
    {
        // Boolean.valueOf does not throw: "TRUE" in any case gives true, and null or any other
        // text such as "yes" gives false rather than null.
        Boolean ret = null;
        try {
            ret = Boolean.valueOf(strValue);
        }
        catch (Exception e){
            CmLog.error(e);
        }
        return ret;
    }
    public static boolean toBool(final Object value) { return toBool(value, false); }
    /**
     * A Boolean is returned as is. A Number is true when its intValue is nonzero, so 2 is true and
     * 0.5 is false after truncation. A String is true only for "true" ignoring case, and other
     * text gives false, not defval. Null and other types give defval.
     */
    public static boolean toBool(final Object value, final boolean defval) {
        if(value instanceof Boolean) {
            return ((Boolean)value).booleanValue();
        }else if(value instanceof Number) {
            return (((Number)value).intValue() != 0);
        }else if(value instanceof String) {
            return Boolean.parseBoolean((String)value);
        }
        return defval;
    }
    /**
     * Null becomes the empty string; anything else goes through String.valueOf, so 1.5f gives
     * "1.5".
     */
    public static String toString(final Object value) {
        return (value == null) ? ("") : (String.valueOf(value));
    }

    /**
     * 文字列中にあるdouble型数値を抽出する。複数ある場合は最初のものを。
     * @param  src 対象文字列
     * @return double値。抽出できなければnull。ただし「0」という文字列があれば通常通り0.0が返る
     */
    public static Double extractDoubleFromString(String src) {
        try{
            // The pattern takes an optional sign, digits, an optional fraction and an optional
            // exponent, and the first match is parsed. For example, "width: -12.5e3px" gives
            // -12500.0, and ".5" matches only "5". A null src throws inside matcher, which is
            // logged and gives null.
            Pattern p = Pattern.compile("[+-]?[0-9]+(?:[.][0-9]*)*(?:[eE][+-]?[0-9]+)*");
            Matcher m = p.matcher(src);
            if(m.find()) {
                return Double.parseDouble(m.group());
            }
        }catch(Exception e) {
            CmLog.error(e);
        }
        return null;
    }

    /**
     * 文字列中にあるdouble型数値を抽出する。複数ある場合は最初のものを
     * @param  src 対象文字列
     * @return double値。抽出できなければdefval
     */
    public static double extractDoubleFromString(String src, double defval) {
        // For example, extractDoubleFromString("none", -1) finds no digits and returns -1.0.
        Double ret = extractDoubleFromString(src);
        return (ret != null) ? (ret.doubleValue()) : (defval);
    }

    /**
     * Unix の epoch を返す。UTCで1970年1月1日0:00:00である。現在のタイムゾーンではない。
     * @return Calendar Unix epoch を現す。UTCの1970/1/1 0:00:00
     */
    public static Calendar getUnixEpoch() {
        // The calendar is pinned to UTC, so fields set to 1970-01-01 00:00:00 correspond to zero
        // milliseconds since the epoch regardless of the device time zone.
        Calendar ret = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        ret.set(1970, Calendar.JANUARY, 1, 0, 0, 0);
        // Calendar.set with six fields leaves the millisecond field from the current time in
        // place, so without this line the result could be up to 999 ms past the epoch.
        ret.set(Calendar.MILLISECOND, 0);
        return ret;
    }

    /**
     * Unix の epoch を返す。UTCで1970年1月1日0:00:00である。現在のタイムゾーンではない。Date型で返す
     * @return Date Unix epoch を現す。UTCの1970/1/1 0:00:00
     */
    public static Date getUnixEpochDate() {
        // The returned Date has getTime() equal to 0.
        return getUnixEpoch().getTime();
    }


    /**
     * ディレクトリまたはファイルを削除する。ディレクトリの場合は再帰的に削除する。
     */
    public static boolean deleteDirOrFile( File dirOrFile)
    {
        // A path that is already missing counts as success, so deleting the same path twice
        // returns true both times.
        if( !dirOrFile.exists())
        {
            return true;
        }

        if( dirOrFile.isDirectory())
        {
            // Children are deleted first, because File.delete fails on a non-empty directory. The
            // first child that cannot be deleted stops the walk and returns false, leaving the
            // remaining entries in place.
            for( String child : dirOrFile.list())
            {
                boolean b = deleteDirOrFile( new File( dirOrFile, child));
                if( !b)
                {
                    return false;
                }
            }
        }

        // For a directory this succeeds only when every child above was removed.
        return dirOrFile.delete();
    }

    /**
     * ディレクトリまたはファイルを削除する。ディレクトリの場合は再帰的に削除する。
     */
    public static boolean deleteDirOrFile( File dir, String filename)
    {
        // This builds the child path under dir and applies the recursive delete above.
        return deleteDirOrFile( new File( dir, filename));
    }

    /**
     * ファイル作成時の作成オプション<br>
     */
    public static enum CreationOption
    {
        /** すでに存在する場合は、ファイルの作成は行なわずに、ファイルオブジェクトのみを返す */
        IGNORE,
        /** すでに存在する場合は、元のファイルは削除して、ファイル作成 */
        REMOVE_EXISTING,
        /** すでに存在する場合は、エラーを返し、*/
        ERROR_ON_EXISTS,
    }

    /**
     * ファイル作成を安全に行う
     * @param dir
     * @param fileName
     * @param option
     * @return 作成したファイルオブジェクト 作成失敗時はnull
     */
    public static File safeCreateFile( File dir, String fileName, CreationOption option )
    {
        try
        {
            File file = new File( dir, fileName );
            if( file.exists() )
            {
                // A null option throws a NullPointerException in this switch; it is caught below,
                // so null is returned.
                switch( option )
                {
                    case IGNORE:
                        // 同じファイルがすでに存在している場合は、何もしない
                        return file;
                    case REMOVE_EXISTING:
                        // 同じファイルがすでに存在している場合は、ファイルを削除して、作成しなせる。
                        if( !file.delete() )
                        {
                            CmLog.error( "file %s is already exists and cannot remove it.", file.getAbsolutePath() );
                            return null;
                        }
                        // After the existing file is deleted, control falls through to
                        // createNewFile, just as when no file existed.
                        break;
                    case ERROR_ON_EXISTS:
                        CmLog.error( "file %s is already exists.", file.getAbsolutePath() );
                        return null;
                }
            }
            // createNewFile returns false if the file appeared after the exists check, which
            // yields null. A missing parent directory raises an IOException, which is logged and
            // also yields null.
            if( file.createNewFile() )
            {
                return file;
            }
        }
        catch( Exception ex )
        {
            CmLog.error( ex );
        }
        return null;
    }


    /**
     * ファイルからテキストとして読み込む
     * @param file - ファイル
     * @return - 読み込んだ文字列。ただし、失敗した場合、null。
     */
    public static String readStringFromFile(File file )
    {
        // The bytes are always decoded as UTF-8, independent of the platform default. An empty
        // file returns "".
        String ret = "";
        FileInputStream stream = null;
        InputStreamReader reader = null;
        try {
            stream = new FileInputStream(file);
            reader = new InputStreamReader(stream, "UTF-8");
            StringBuilder sb = new StringBuilder();

            char [] buf = new char[1024];
            int len;
            // read returns -1 at the end of input; each pass appends up to 1024 chars.
            while ( (len = reader.read(buf)) >= 0)
            {
                sb.append(buf, 0, len);
            }
            ret = sb.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // On failure the result is null, which callers can tell apart from "" for an empty
            // file; a missing file fails here with FileNotFoundException.
            ret = null;
        }
        finally
        {
            try {
                // Closing the reader also closes the underlying stream; the second close on the
                // already closed stream has no effect.
                if (reader != null)
                    reader.close();
                if (stream != null)
                    stream.close();
            }
            catch (Exception e)
            {
                CmLog.error(e);
            }
        }
        return ret;
    }

    /**
     * ファイルにテキストを書き込む
     * @param file
     * @param src
     * @param isAppend
     * @return
     */
    public static boolean writeStringToFile(File file, String src, boolean isAppend )
    {
        FileOutputStream stream = null;
        OutputStreamWriter writer = null;;
        boolean ret = false;
        try
        {
            // With isAppend false an existing file is truncated first. The file is created if
            // absent, but its parent directory must exist.
            stream = new FileOutputStream(file, isAppend);
            // The text is encoded as UTF-8, matching readStringFromFile.
            writer = new OutputStreamWriter( stream, "UTF-8" );
            writer.write(src);
            ret = true;
        }
        catch (Exception e)
        {
            CmLog.error( e );
            ret = false;
        }
        finally
        {
            try
            {
                // The writer is closed first so its encoded characters are flushed into the stream
                // before the stream is closed.
                if( writer != null )
                    writer.close();
                if( stream != null )
                    stream.close();
            }
            catch( Exception e )
            {
                CmLog.error( e );
            }
        }

        return ret;
    }

    /**
     * ファイルを別のファイルにコピーする
     * @param from - コピー元ファイル
     * @param to - コピー先ファイル
     * @return - コピーできたらtrue／できなかったらfalse
     */
    public static boolean copyFile(File from, File to){
        FileInputStream input = null;
        FileOutputStream output = null;
        boolean ret = false;
        try
        {
            input  = new FileInputStream(from);
            // Opening the output creates the destination, or truncates it when it already exists,
            // before any byte is copied.
            output = new FileOutputStream(to);
            FileChannel inChannel  = input.getChannel();
            FileChannel outChannel = output.getChannel();
            // The channel transfer starts at position 0 and requests the whole source size in one
            // call.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            ret = true;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally{
            try
            {
                if( input != null )
                    input.close();
                if( output != null )
                    output.close();
            }
            catch( Exception e )
            {
                CmLog.error( e );
            }
        }
        return ret;
    }

    /**
     * ファイルを別のファイルにバッファを使ってコピーする
     * @param from - コピー元ファイル
     * @param to - コピー先ファイル
     * @return - コピーできたらtrue／できなかったらfalse
     */
    public static boolean copyFileByBuffer(File from, File to)
    {
        InputStream in = null;
        OutputStream out = null;
        // ret starts true but is replaced by copyStream's result or by false on an open failure.
        boolean ret = true;
        try {
            in = new BufferedInputStream(new FileInputStream(from));
            out = new BufferedOutputStream(new FileOutputStream(to));
            // copyStream reports read and write errors by returning false, so an IOException
            // caught here can come only from opening either file.
            ret = copyStream(out, in);
        } catch (IOException e) {
            CmLog.error(e);
            ret = false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // 本当に失敗しても何もできないが
                }
            }
            // Closing the buffered output flushes its remaining bytes to the file; errors on close
            // are ignored.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // 本当に失敗しても何もできないが
                }
            }
        }

        return ret;
    }

    /**
     * ストリームをストリームにバッファを使ってコピーする
     * @param out
     * @param in
     * @return
     */
    public static boolean copyStream(OutputStream out, InputStream in)
    {
        // The buffer is borrowed from CmByteBuffer and returned in the finally block; its size is
        // decided there. Neither stream is closed here, so the caller keeps ownership of both.
        byte[] buffer = CmByteBuffer.getBuffer();
        try
        {
            // コピー
            int read;
            // read returns -1 at end of input; a zero-byte read writes nothing and the loop
            // continues.
            while ((read = in.read(buffer)) >= 0)
            {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (Throwable th)
        {
            // Any Throwable, including Errors such as OutOfMemoryError, is logged and turned into
            // false. Bytes written before the failure stay in the output.
            CmLog.error(th);
            return false;
        } finally
        {
            CmByteBuffer.releaseBuffer(buffer);
        }
    }

    /**
     * ファイルをバッファから作成する
     * @param out - 保存ファイル
     * @param buf - 保存バイナリ
     * @return
     */
    public static boolean saveBufferToFile(File out, byte[] buf)
    {
        boolean ret = false;
        FileOutputStream fs = null;
        try {
            // Any existing file is overwritten. A null buf throws inside the try and returns false
            // after logging.
            fs =  new FileOutputStream(out);
            fs.write(buf);
            ret = true;
        } catch (Exception e) {
            CmLog.error(e);
            ret = false;
        } finally {
            if( fs != null )
            {
                try{
                    fs.close();
                }catch(Exception e){
                    CmLog.error(e);
                }
            }
        }
        return ret;
    }

    /**
     * インプットストリームの内容をバイト配列に読み込む<br>
     * インプットストリーム全体を読み込んで配列に格納する。<br>
     * 失敗したらnull<br>
     * 巨大なデータは想定していない。<br>
     * @param inStream インプットストリーム
     * @return 読み込んだ内容
     */
    @Deprecated
    public static byte[] loadStreamInBuffer(InputStream inStream)
    {
        // The whole stream is read into memory. Neither inStream nor the BufferedInputStream
        // wrapper is closed, so the caller must close inStream.
        byte[] buf = null;
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            BufferedInputStream bis = new BufferedInputStream(inStream);
            copyStream(bos, bis);
            buf = bos.toByteArray();
        }
        catch (Exception e)
        {
            // NOP
            buf = null;
        }

        return buf;
    }


    /**
     * ファイルをバッファに読み込む
     * @param inputFile
     * @return
     */
    public static byte[] loadFileInBuffer( File inputFile )
    {
        byte[] buf = null;
        FileInputStream fs = null;
        try {
            // length() is 0 for a missing file; opening it then fails with FileNotFoundException,
            // which returns null.
            final long fileSize = inputFile.length();

            if (fileSize > Integer.MAX_VALUE)
            {
                // OutOfMemoryError is an Error, not an Exception, so it is not caught below and
                // reaches the caller.
                throw new OutOfMemoryError();
            }

            // The array is sized to the length read just before, so the file must not grow or
            // shrink while it is being loaded.
            buf = new byte[(int)fileSize];
            fs = new FileInputStream( inputFile);
            fs.read(buf);
        } catch (Exception e) {
            CmLog.error(e);
            buf = null;
        } finally {
            if( fs != null )
            {
                try{
                    fs.close();
                }catch(Exception e){
                    CmLog.error(e);
                }
            }
        }

        return buf;
    }

    /**
     * ファイル名から拡張子(.も含む)の取得
     * @param fileName - ファイル名
     * @return - 拡張子（例:xxx.atdocから.atdocを返す）
     */
    public static String getExtension(String fileName)
    {
        // A null name yields "" rather than throwing.
        if (fileName == null) { return ""; }

        // Only the last dot counts. For example, "a.tar.gz" gives ".gz", "README" gives "", and
        // ".profile" gives ".profile".
        int e = fileName.lastIndexOf(".");
        if (e != -1) { return fileName.substring(e); }
        else { return ""; }
    }

    /**
     * ファイル名から拡張子(.も含む)を削除
     * @param fileName
     * @return 拡張子を削除したファイル名
     */
    public static String stripExtension( String fileName )
    {
        // fileName must be non-null, because unlike getExtension there is no null check. For
        // example, "a.tar.gz" gives "a.tar", and "README" comes back unchanged.
        int e = fileName.lastIndexOf(".");
        if (e != -1)
        {
            return fileName.substring(0, e);
        }
        else
        {
            return fileName;
        }
    }

    /**
     * Aoixの拡張子からMIME-TYPEを推測する
     * @param extension
     * @return
     */
    public static String getMimeTypeByExtension( String extension )
    {
        // Matching ignores case, and the extension must include the leading dot and be non-null.
        // For example, ".JPG" gives image/jpeg, while "jpg" without the dot falls through to the
        // fallback.
        if(extension.equalsIgnoreCase(".png")) {
            return MIMETYPE_PNG;
        }else if(extension.equalsIgnoreCase(".jpeg") || extension.equalsIgnoreCase(".jpg") || extension.equalsIgnoreCase(".jpe")) {
            return MIMETYPE_JPEG;
        }else if(extension.equalsIgnoreCase(".gif")) {
            return MIMETYPE_GIF;
        }else if(extension.equalsIgnoreCase(".pdf")) {
            return MIMETYPE_PDF;
            //新しい拡張子
        }else if(extension.equalsIgnoreCase(".atdoc")) {
            // ".state" is mapped only while the application reports debug mode; otherwise it falls
            // through to OfficeFileUtils like any unmatched extension.
            return MIMETYPE_ATDOC;
        }else if(extension.equalsIgnoreCase(".atshare")) {
            return MIMETYPE_ATSHARE;
        }else if(extension.equalsIgnoreCase(".state") && _application.isDebug()) {
            //DEBUGモードのみ
            return MIMETYPE_ATSTATE;
            //古い拡張子
        }else if(extension.equalsIgnoreCase(".m4a")) {
            return MIMETYPE_AUDIO_AAC;
        }else if(extension.equalsIgnoreCase(".atdo")) {
            return MIMETYPE_ATDOC;
        }else if(extension.equalsIgnoreCase(".atsh")) {
            return MIMETYPE_ATSHARE;
        }
        // Extensions not matched above go to OfficeFileUtils, and a null result there becomes
        // application/octet-stream.
        String mimetype = OfficeFileUtils.getMimeTypeByExtension(extension);
        if (mimetype == null)
            mimetype = MIMETYPE_UNKNOWN;
        return mimetype;
    }

    /**
     * Aoixの拡張子の取得 <br/>
     * @param mimetype
     * @return 拡張子。該当しない場合は OfficeFileUtils の結果。
     */
    public static String getExtensionByMimeType( String mimetype )
    {
        // Matching ignores case, and mimetype must be non-null. Types without a branch here,
        // including audio/aac and the compatibility types, fall through to OfficeFileUtils.
        if(mimetype.equalsIgnoreCase(MIMETYPE_PNG)) {
            return ".png";
        }else if(mimetype.equalsIgnoreCase(MIMETYPE_JPEG)) {
            return ".jpeg";
        }else if(mimetype.equalsIgnoreCase(MIMETYPE_GIF)) {
            return ".gif";
        }else if(mimetype.equalsIgnoreCase(MIMETYPE_PDF)) {
            return ".pdf";
            //新しい拡張子
        }else if(mimetype.equalsIgnoreCase(MIMETYPE_ATDOC)) {
            return ".atdoc";
        }else if(mimetype.equalsIgnoreCase(MIMETYPE_ATSHARE)) {
            return ".atshare";
        }else if(mimetype.equalsIgnoreCase(MIMETYPE_ATSTATE) && _application.isDebug()) {
            return ".state";
        }
        // Whatever OfficeFileUtils returns is passed back unchanged; unlike the forward mapping,
        // there is no octet-stream fallback here.
        return OfficeFileUtils.getExtensionByMimeType(mimetype);
    }


    /**
     * ファイル名からMIME-TYPEを安定取得する
     * @param fileName
     * @return
     */
    public static String getMimeTypeByFileName(String fileName)
    {
        // For example, "Report.PDF" gives ".PDF" and then application/pdf. A name without a dot
        // passes "" on, which goes straight to the OfficeFileUtils fallback.
        final String extension = getExtension(fileName);
        return getMimeTypeByExtension(extension);
    }

    /**
     * ファイルからMIMETYPE取得
     * @param file
     * @return
     */
    public static String getMimeType(File file) {
        // Only the file name is examined, never the file's contents.
        return getMimeTypeByFileName(file.getName());
    }

    public static boolean isUnknownMimeType(String mimeType) {
        return (mimeType == null || mimeType.isEmpty() ||
                MIMETYPE_UNKNOWN.equalsIgnoreCase(mimeType) ||
                "*/*".equalsIgnoreCase(mimeType) ||
                "application/*".equalsIgnoreCase(mimeType));
    }


    /**
     * URLデコードに失敗しない安全なURLデコード
     * @param value デコードするString
     * @return UTF-8でデコードされたString
     */
    public static String safeURLDecode(String value) {
        // On failure the result stays "". URLDecoder also turns '+' into a space, so "a+b%2Fc"
        // gives "a b/c".
        String ret = "";
        try {
            // URLDecoder throws IllegalArgumentException on a bad escape such as "%zz"; that is
            // caught here and "" is returned.
            ret = URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // UTF-8は無くならないので発生しない exception
            CmLog.error(e);
        }
        return ret;
    }


    /**
     * URLエンコードに失敗しない安全なURLエンコード
     * @param value エンコードするString
     * @return UTF-8でエンコードされたString
     */
    public static String safeURLEncode(String value) {
        String ret = "";
        try {
            // Spaces become '+', and other reserved or non-ASCII characters become UTF-8 percent
            // escapes. For example, "a b/c" gives "a+b%2Fc".
            ret = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8は無くならないので発生しない exception
            CmLog.error(e);
        }
        return ret;
    }

    /**
     * Dictionary型で解析する URLのクエリ（Queryの部分を & と ＝　でパースしてDictionaryにして返す）
     * @param  query URL query string (ex. ?test=1&test2=2&test3)
     * @return query をパースしてDictionary形式にした内容
     */
    public static Map<String, String> parseURLQuery(String query) {
        // For example, "?a=1&b=x%20y&Flag" gives {a="1", b="x y", ""="flag"}. An empty query still
        // puts an empty key mapped to "", and a null query gives an empty map.
        Map<String, String> ret = new HashMap<String, String>();
        if (query != null) {
            // 最初の？があったら落とす
            query = (query.startsWith("?")) ? (query.substring(1)) : (query);
            // quellyを &で切り分けた上で'='でセットする
            String [] queryItems = query.split("&");  // Split items
            for (String item : queryItems) {
                // The split happens at the first '=', so "k=a=b" gives key k and value "a=b". Keys
                // are not URL-decoded, only values and bare items are.
                int idx = item.indexOf('=');
                if (-1 == idx) {
                    // ＝が無い場合は、小文字にした文字列としてセットする
                    ret.put("", safeURLDecode(item.toLowerCase(Locale.US)));
                }else{
                    // ＝　がある場合は、セットする
                    String newkey = item.substring(0, idx);
                    String newval = item.substring(idx + 1);
                    // A later item with the same key overwrites an earlier one. All items without
                    // '=' share the empty key, so only the last of them is kept.
                    newval = (safeURLDecode(newval)==null) ? "" : safeURLDecode(newval);
                    ret.put(newkey, newval);
                }
            }
        }
        return ret;
    }

    /**
     * yesNoDialog
     * @param message
     * @param listener
     * @param cancellable
     */
    public static void yesNoDialog(String message, String title, OnClickListener listener, boolean cancellable) {
        // The wrapper lets only the first click through, so a fast double tap cannot run the
        // caller's action twice.
        if( listener != null ){
            listener = new NoReentrantOnClickListener(listener);
        }

        AlertDialog.Builder builder = _uiProvider.createAlertDialogBuilder();
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton(_uiProvider.getResourceString(ICmUIProvider.ResourceId.OK), listener);
        // Cancel receives the listener only when cancellable is true; otherwise it just closes the
        // dialog. The back key can always dismiss the dialog, because the line below sets it
        // cancelable, and that path calls no listener.
        builder.setNegativeButton(_uiProvider.getResourceString(ICmUIProvider.ResourceId.CANCEL), ((cancellable) ? listener : null));
        builder.setCancelable(true);

        // Showing is delegated to the UI provider; the string is passed along as a tag.
        _uiProvider.showAlertDialog(builder, "yesNoDialog");
    }

    /**
     * yesNoDialog
     * @param messageResource
     * @param titleResource
     */
    public static void yesNoDialog(int messageResource, int titleResource, OnClickListener listener, boolean cancellable) {
        Resources res = getApplicationContext().getResources();
        // A titleResource of 0 or below gives no title, but messageResource must be a valid id.
        String title = (titleResource > 0) ? res.getString(titleResource) : null;
        yesNoDialog(res.getString(messageResource), title, listener, cancellable);
    }

    /**
     * yesNoDialog
     * @param message
     * @param listener
     */
    public static void yesNoDialog(String message, String title, OnClickListener listener) {
        // Here Cancel closes the dialog without notifying the listener; only OK reaches it.
        yesNoDialog(message, title, listener, false);
    }

    /**
     * selectDialog
     * @param message
     * @param title
     * @param strPositiveButton
     * @param strNegativeButton
     * @param listener
     * @param cancellable
     */
    public static void selectDialog(String message, String title, String strPositiveButton, String strNegativeButton, OnClickListener listener, boolean cancellable) {
        if( listener != null ){
            listener = new NoReentrantOnClickListener(listener);
        }

        AlertDialog.Builder builder = _uiProvider.createAlertDialogBuilder();
        builder.setMessage(message);
        builder.setTitle(title);
        // Both buttons share one listener, which tells them apart by the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        builder.setPositiveButton(strPositiveButton, listener);
        builder.setNegativeButton(strNegativeButton, listener);
        // Here cancellable decides whether the back key may dismiss the dialog, unlike
        // yesNoDialog, where it decides whether Cancel is reported.
        builder.setCancelable(cancellable);

        _uiProvider.showAlertDialog(builder, "selectDialog");
    }

    /**
     * selectDialog
     * @param messageResource
     * @param titleResource
     * @param positiveButtonResource
     * @param negativeButtonResource
     * @param listener
     * @param cancellable
     */
    public static void selectDialog(int messageResource, int titleResource, int positiveButtonResource, int negativeButtonResource, OnClickListener listener, boolean cancellable) {
        Resources res = getApplicationContext().getResources();
        String title = (titleResource > 0) ? res.getString(titleResource) : null;
        selectDialog(res.getString(messageResource), title, res.getString(positiveButtonResource), res.getString(negativeButtonResource), listener, cancellable);
    }

    /**
     * SyncObj is a one-shot handoff of a boolean from the UI thread to a background thread that
     * waits for it.
     */
    private static class SyncObj
    {
        private boolean mResult;
        private CountDownLatch mLatch;

        public SyncObj()
        {
            super();
            mResult = false;
            // With a count of 1, the first setResult releases every waiter; later calls change
            // mResult but release nothing more.
            mLatch = new CountDownLatch(1);
        }

        void setResult( boolean result )
        {
            // The value is written before countDown, and the latch orders that write before await
            // returns, so the waiting thread sees the result.
            this.mResult = result;
            this.mLatch.countDown();
        }

        boolean getResult( ) throws InterruptedException
        {
            // This blocks until setResult runs. An interrupt while waiting throws
            // InterruptedException to the caller.
            this.mLatch.await();
            return this.mResult;
        }
    }

    /**
     * This listener is called on the UI thread both for button clicks and for dismissal, and it
     * turns whichever comes first into the SyncObj result.
     */
    private static class ModelSelectDialogListener implements OnClickListener, OnDismissListener {
        SyncObj syncObj;
        boolean hasResult;

        public ModelSelectDialogListener( SyncObj syncObj ) {
            super();
            this.syncObj = syncObj;
            this.hasResult = false;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // A dismissal also follows a button click; hasResult keeps it from overwriting that
            // answer. A dismissal with no click, such as one closed from outside, reports false.
            if (!hasResult) {
                hasResult = true;
                syncObj.setResult( false );
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (!hasResult) {
                hasResult = true;
                // The positive button gives true; the negative button gives false.
                syncObj.setResult( which == DialogInterface.BUTTON_POSITIVE );
            }
        }
    }

    /**
     * modalSelectDialog<br/>
     * 選択用ダイアログをモーダルで出す。ダイアログが閉じるまで復帰しない。
     * 呼び出しはバックグラウンドスレッドからでないと例外を出す。
     * また他モーダルと違いAndroid用にキャンセルはnullを返さない
     * @param message
     * @param title
     * @param strPositiveButton
     * @param strNegativeButton
     * @return  バックグラウンドスレッドからモーダルで出すため、boolで復帰、他のモーダルと違いキャンセルのnullは無い
     */
    public static boolean modalSelectDialog(final String message, final String title, final String strPositiveButton, final String strNegativeButton) throws Exception {
        final CmTaskManager tm = CmTaskManager.getInstance();
        // On the UI thread, the wait on the latch would block the very thread that must show and
        // answer the dialog, so the call would never return; this check rejects that case up
        // front.
        if( tm.isUIThread() ) {
            // UIスレッドから読んではダメ
            throw new IllegalThreadStateException("Modal dialog must be opened from background thread.");
        }

        try {
            // The wait screen is suppressed while this thread blocks and is restored in the
            // finally block, whether the call returns, throws or is interrupted.
            tm.suppressWaitScreen( true );//モーダルでは待ち画面を出さない(デッドロック回避)

            //  UIスレッドに同期コードを挟み込む
            final SyncObj so = new SyncObj();
            // The dialog is built on the UI thread asynchronously, and this thread goes straight
            // on to wait for the result.
            tm.runOnUIThreadAsync( new Runnable(){
                @Override
                public void run() {
                    ModelSelectDialogListener listener = new ModelSelectDialogListener( so  );
                    AlertDialog.Builder builder = _uiProvider.createAlertDialogBuilder();
                    builder.setMessage(message);
                    builder.setTitle(title);
                    builder.setPositiveButton(strPositiveButton, listener);
                    builder.setNegativeButton(strNegativeButton, listener);
                    // The back key cannot close this dialog, so the answer normally comes from one
                    // of the two buttons.
                    builder.setCancelable(false);
                    _uiProvider.showAlertDialog(builder, listener, "modalSelectDialog");
                }
            });


            // 同期受信
            return so.getResult();
        }finally {
            // This runs after the result arrives or the wait is interrupted, so suppression never
            // outlives the call.
            tm.suppressWaitScreen( false );//待ち画面復活
        }
    }



    /**
     * modalSelectDialog<br/>
     * 選択用ダイアログをモーダルで出す。ダイアログが閉じるまで復帰しない。
     * 呼び出しはバックグラウンドスレッドからでないと例外を出す。
     * また他モーダルと違いAndroid用にキャンセルはnullを返さない
     * @param messageResource
     * @param titleResource
     * @param positiveButtonResource
     * @param neagtiveButtonResource
     * @return  バックグラウンドスレッドからモーダルで出すため、boolで復帰、他のモーダルと違いキャンセルのnullは無い
     */
    public static boolean modalSelectDialog(int messageResource, int titleResource, int positiveButtonResource, int neagtiveButtonResource) throws Exception {
        Resources res = getApplicationContext().getResources();
        // Every resource id here must be valid, including the title, because unlike the non-modal
        // overloads there is no check that treats values of 0 or below as "no title".
        return modalSelectDialog(res.getString(messageResource), res.getString(titleResource), res.getString(positiveButtonResource), res.getString(neagtiveButtonResource));
    }

    /**
     * modalYesNoDialog<br/>
     * 選択用ダイアログをモーダルで出す。ダイアログが閉じるまで復帰しない。
     * 呼び出しはバックグラウンドスレッドからでないと例外を出す。
     * また他モーダルと違いAndroid用にキャンセルはnullを返さない。<br/>
     * @param message
     * @param title
     * @return  バックグラウンドスレッドからモーダルで出すため、boolで復帰、他のモーダルと違いキャンセルのnullは無い
     */
    public static boolean modalYesNoDialog(String message, String title) throws Exception {
        // OK gives true, and Cancel gives false; both labels come from the UI provider.
        return modalSelectDialog(message, title, _uiProvider.getResourceString(ICmUIProvider.ResourceId.OK),
                _uiProvider.getResourceString(ICmUIProvider.ResourceId.CANCEL));
    }


    /**
     * modalYesNoDialog<br/>
     * 選択用ダイアログをモーダルで出す。ダイアログが閉じるまで復帰しない。
     * 呼び出しはバックグラウンドスレッドからでないと例外を出す。
     * また他モーダルと違いAndroid用にキャンセルはnullを返さない。<br/>
     * @param messageResource
     * @param titleResource
     * @return  バックグラウンドスレッドからモーダルで出すため、boolで復帰、他のモーダルと違いキャンセルのnullは無い
     */
    public static boolean modalYesNoDialog(int messageResource, int titleResource) throws Exception {
        Resources res = getApplicationContext().getResources();
        return modalSelectDialog(res.getString(messageResource), res.getString(titleResource),
                _uiProvider.getResourceString(ICmUIProvider.ResourceId.OK),
                _uiProvider.getResourceString(ICmUIProvider.ResourceId.CANCEL));
    }

    /**
     * modalConfirmDialog
     * Modalにしてメッセージを確認する。
     * @param message
     * @param title
     */
    public static void modalConfirmDialog(final String message, final String title) {
        final CmTaskManager tm = CmTaskManager.getInstance();
        // The same UI-thread rule applies as in modalSelectDialog: the call throws
        // IllegalThreadStateException there instead of deadlocking.
        if( tm.isUIThread() ) {
            // UIスレッドから読んではダメ
            throw new IllegalThreadStateException("Modal dialog must be opened from background thread.");
        }

        try {
            tm.suppressWaitScreen( true );//モーダルでは待ち画面を出さない(デッドロック回避)

            //  UIスレッドに同期コードを挟み込む
            final SyncObj so = new SyncObj();
            tm.runOnUIThreadAsync( new Runnable(){
                @Override
                public void run() {
                    ModelSelectDialogListener listener = new ModelSelectDialogListener( so );
                    AlertDialog.Builder builder = _uiProvider.createAlertDialogBuilder();
                    builder.setMessage(message);
                    builder.setTitle(title);
                    builder.setPositiveButton(_uiProvider.getResourceString(ICmUIProvider.ResourceId.OK), listener);
                    // Back-key dismissal is allowed here; it still releases the waiting thread,
                    // because dismissal also sets a result.
                    builder.setCancelable(true);
                    _uiProvider.showAlertDialog(builder, listener, "modalConfirmDialog");
                }
            });

            // Returns once the dialog closes, by OK or by cancelling it, because the listener
            // also handles dismiss and sets the result.
            so.getResult();

        } catch( InterruptedException e ) {
            // An interrupt is logged and the method returns without waiting further, even though
            // the dialog may still be on screen.
            CmLog.error( e );
        } finally {
            tm.suppressWaitScreen( false );//待ち状態復活
        }
    }

    /**
     * modalConfirmDialog
     * Modalにしてメッセージを確認する。
     * @param message
     * @param titleResource
     */
    public static void modalConfirmDialog(int message, int titleResource) {
        Resources res = getApplicationContext().getResources();
        // A titleResource of 0 or below gives no title; the message id must be valid.
        String title = (titleResource > 0) ? res.getString(titleResource) : null;
        modalConfirmDialog(res.getString(message),title);
    }

    /**
     * confirmDialog
     * Confirmだけのダイアログ
     * @param message
     * @param title
     * @param listener
     */
    public static void confirmDialog(String message, String title, OnClickListener listener){
        // The listener is wrapped so only the first OK click reaches it.
        if( listener != null ){
            listener = new NoReentrantOnClickListener(listener);
        }

        AlertDialog.Builder builder = _uiProvider.createAlertDialogBuilder();
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton(_uiProvider.getResourceString(ICmUIProvider.ResourceId.OK), listener);
        // Back-key dismissal closes the dialog without calling the listener; only OK does.
        builder.setCancelable(true);

        // The tag string is handed to the UI provider exactly as written.
        _uiProvider.showAlertDialog(builder, "comfirmDialog");
    }

    /**
     * confirmDialog
     * Confirmだけのダイアログ
     * @param messageResource
     * @param titleResource
     * @param listener
     */
    public static void confirmDialog(int messageResource, int titleResource, OnClickListener listener) {
        Resources res = getApplicationContext().getResources();
        String title = (titleResource > 0) ? res.getString(titleResource) : null;
        confirmDialog(res.getString(messageResource), title, listener);
    }

    /**
     * This one-shot wrapper forwards at most one click per instance, so each dialog needs its own
     * wrapper.
     */
    static class NoReentrantOnClickListener implements DialogInterface.OnClickListener{
        DialogInterface.OnClickListener mRealListener;
        boolean mDealt = false;
        public NoReentrantOnClickListener(DialogInterface.OnClickListener target){
            mRealListener = target;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // 一度しか呼ばれないべき。
            if(!mDealt){
                // The flag is set before forwarding, so a click triggered from inside the target's
                // onClick is ignored too.
                mDealt = true;
                if(mRealListener != null){ mRealListener.onClick(dialog, which); }
            }
        }
    };


    /**
     *  文字列リソースを読み込む
     *
     * @param id - ID
     * @return - 読み込んだ文字列
     */
    public static String loadString(int id){
        // An unknown id throws Resources.NotFoundException.
        return getApplicationContext().getResources().getString(id);
    }



    /**
     * アセットにある、filePathのファイルをファイルにコピーして保存する
     * @param filePath - ファイルパス
     * @return - コピーできたらtrue、失敗したらfalseを返す。
     */
    public static boolean copyFileFromAsset(String filePath, File toFile ) {
        boolean ret = false;
        Context ctx = getApplicationContext();
        AssetManager assetManager = ctx.getResources().getAssets();
        InputStream assetToStream = null;
        OutputStream fileStream = null;
        try {
            // The path is relative to the assets root, for example "fonts/a.ttf". An existing
            // toFile is overwritten.
            assetToStream = assetManager.open(filePath);
            fileStream = new FileOutputStream(toFile);

            // IOコピーする。
            ret = copyStream(fileStream, assetToStream);
        } catch(Exception e) {
            CmLog.error(e);
            ret = false;
        } finally {
            // The output is closed before the asset stream; a close error is logged but does not
            // change the result.
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    CmLog.error(e);
                }
            }
            if (assetToStream != null) {
                try {
                    assetToStream.close();
                } catch (IOException e) {
                    CmLog.error(e);
                }
            }
        }
        return ret;
    }

    public static byte[]getBytesFromAsset(String filePath) {
        byte[] ret = null;
        Context ctx = getApplicationContext();
        AssetManager assetManager = ctx.getResources().getAssets();
        InputStream assetToStream = null;
        ByteArrayOutputStream byteStream = null;
        try {
            // The bytes are returned only when copyStream reports success. A missing asset or a
            // copy failure gives null.
            assetToStream = assetManager.open(filePath);
            byteStream = new ByteArrayOutputStream();

            // IOコピーする。
            ret = copyStream(byteStream, assetToStream) ? byteStream.toByteArray() : null;

        } catch(Exception e) {
            CmLog.error(e);
        } finally {
            if (byteStream != null) {
                try {
                    byteStream.close();
                } catch (IOException e) {
                    CmLog.error(e);
                }
            }
            if (assetToStream != null) {
                try {
                    assetToStream.close();
                } catch (IOException e) {
                    CmLog.error(e);
                }
            }
        }
        return ret;
    }


    /**
     * 座標変換。２つのView座標系から、PointFを相対変換する
     * @param pt   変換したい座標
     * @param from 変換元view
     * @param to   変換先view
     * @return     変換後座標
     */
    public static PointF transformPoint(PointF pt, View from, View to) {
        Rect r = new Rect();
        Point offset1 = new Point();
        Point offset2 = new Point();

        // getGlobalVisibleRect fills each offset with that view's top-left position in root
        // coordinates, and a null view leaves (0,0). The rectangle r is scratch space only.
        if (from != null)
            from.getGlobalVisibleRect(r, offset1);
        if (to != null)
            to.getGlobalVisibleRect(r, offset2);

        PointF ptRet = new PointF();
        // The point shifts by the difference between the two origins. For example, a from-origin
        // of (100,200) and a to-origin of (40,50) turn (10,10) into (70,160).
        ptRet.x = pt.x + (offset1.x - offset2.x);
        ptRet.y = pt.y + (offset1.y - offset2.y);

        return ptRet;
    }

    /**
     * 座標変換。２つのView座標系から、RectFを相対変換する
     * @param rc   変換したい座標
     * @param from 変換元view
     * @param to   変換先view
     * @return     変換後座標
     */
    public static RectF transformRect(RectF rc, View from, View to) {
        Rect r = new Rect();
        Point offset1 = new Point();
        Point offset2 = new Point();

        if (from != null){
            from.getGlobalVisibleRect(r, offset1);
        }
        if (to != null){
            to.getGlobalVisibleRect(r, offset2);
        }

        // The input is copied, so rc is left unchanged. For example, with the origins above,
        // (0,0,20,20) becomes (60,150,80,170).
        RectF rcRet = new RectF(rc);
        float dx = offset1.x - offset2.x;
        float dy = offset1.y - offset2.y;
        rcRet.offset(dx, dy);

        return rcRet;
    }

    /**
     * 座標変換。２つのView座標系から、Rectを相対変換する
     * @param rc   変換したい座標
     * @param from 変換元view
     * @param to   変換先view
     * @return     変換後座標
     */
    public static Rect transformRect(Rect rc, View from, View to) {
        Rect r = new Rect();
        Point offset1 = new Point();
        Point offset2 = new Point();

        if (from != null){
            from.getGlobalVisibleRect(r, offset1);
        }
        if (to != null){
            to.getGlobalVisibleRect(r, offset2);
        }

        // This is the integer version of the float overload: the offsets are whole pixels and the
        // input Rect is copied, not modified.
        Rect rcRet = new Rect(rc);
        int dx = offset1.x - offset2.x;
        int dy = offset1.y - offset2.y;
        rcRet.offset(dx, dy);

        return rcRet;
    }


    /**
     * Clipboardからテキストを取得する。
     * @return  クリップボードにあるテキストすべて
     */
    public static String getTextFromClipboard(){
        final ClipboardManager cm = (ClipboardManager)getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData cd = cm.getPrimaryClip();
        if(cd != null){
            boolean dataIsEmpty = true;
            StringBuilder str = new StringBuilder();
            // The text of every item is joined without a separator, so items "ab" and "cd" give
            // "abcd". Items without text, such as URI-only items, are skipped.
            int ci = cd.getItemCount();
            for (int i = 0; i < ci; ++i) {
                ClipData.Item item = cd.getItemAt(i);

                CharSequence s = item.getText();

                if( null != s ) {

                    str.append( s );

                    dataIsEmpty = false;
                }
            }
            // Null is returned when there is no clip or when no item carries text.
            if(dataIsEmpty == false)
                return str.toString();
        }
        return null;
    }

    /**
     * Picturesフォルダ以下のMetaMoJiフォルダを取得する。
     * @return 実在した場合、返す。Picturesは各端末について１つだけなので単数形。
     */
    public static File getPictureDir(){
        // This returns null when the public Pictures directory is unavailable. Otherwise it
        // creates the fixed app subfolder if missing and returns it.
        final File picture = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if(picture == null)
            return null;
        File zenvitec = new File(picture.getPath() + "/ZenviTec/");
        if(!zenvitec.exists()){
            zenvitec.mkdirs();
        }
        return zenvitec;
    }

    /**
     * ユニークなファイル名を取得する。<br/>
     * base+ext が既に存在する場合、ファイル名に -0, -1, -2... をつける。
     * @param  dir  格納ディレクトリ
     * @param  base ベース名
     * @param  ext  拡張子
     * @return null:失敗。成功の場合、存在しないファイル
     */
    public static File getUniqueFilename(File dir, String base, String ext){
        // Candidates are tried in order: base+ext, then base-0+ext, base-1+ext, and so on. For
        // example, if "p.jpg" and "p-0.jpg" exist, the third pass returns "p-1.jpg". The file is
        // not created, and null comes back after 100000 taken names.
        final int UNIQUENAME_MAX = 100000;
        String filename = base + ext;
        for(int i=0;i<UNIQUENAME_MAX;++i){
            File f = new File(dir.getPath() + "/" + filename);
            if(!f.exists()){
                return f;
            }else{
                if(i == 0){
                    filename = base + "-" + Integer.toString(i) + ext;
                }else{
                    filename = base + "-" + Integer.toString(i) + ext;
                }
            }
        }
        return null;
    }

    /**
     * 画像ファイルをギャラリー(MediaStore)に登録する
     * @param filepath ファイルのフルパス
     */
    public static void registerImageToGallery(String filepath, String mimetype){
        // A null mimetype falls back to JPEG.
        if(mimetype == null){ mimetype = MIMETYPE_JPEG; }

        // ファイルを全ストレージライブラリに登録する。
        ContentValues cv = new ContentValues();
        ContentResolver cr = getApplicationContext().getContentResolver();
        cv.put(MediaStore.Images.Media.MIME_TYPE, mimetype);
        // The DATA column takes the file's full path. The Uri returned by insert is discarded.
        cv.put(MediaStore.Images.Media.DATA,  filepath);
        cr.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                cv);
    }


    /**
     * 現在時刻を DATE_FORMAT= "yyyyMMddHHmmss" で取得する
     * @return yyyyMMddHHmmss 現在時刻
     */
    static final String DATE_FORMAT = "yyyyMMddHHmmss";
    public static String getDateStringNow() {
        // A new formatter is built for each call, in the device's default time zone. Locale.US
        // keeps the digits ASCII, so the result is always 14 digits.
        final SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        final Date now = new Date();
        return formatter.format(now);
    }

    /**
     * 画面の向きを現在の向きに固定する、または固定を解除する
     * @param activity
     * @param fixed
     */
    public static void suppressOrientationChange( Activity activity, boolean fixed ) {
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        if(fixed) {
            final WindowManager manager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
            final Display display = manager.getDefaultDisplay();

            // 縦横が逆が True、同じが False
            boolean isReverse = false;

            // ROTATION_180 and ROTATION_270 are treated as the reversed form of the current
            // orientation.
            final int rotation = display.getRotation();
            switch(rotation) {
                case Surface.ROTATION_180:
                case Surface.ROTATION_270:
                    isReverse = true;
                    break;
            }

            final int direction = activity.getResources().getConfiguration().orientation;
            // Landscape picks a landscape lock; every other configuration value picks portrait.
            // For example, landscape at ROTATION_270 gives SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
            switch(direction) {
                default:
                    orientation = isReverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;

                case Configuration.ORIENTATION_LANDSCAPE:
                    orientation = isReverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }
        // When fixed is false, orientation is still UNSPECIFIED, which releases any earlier lock.
        activity.setRequestedOrientation( orientation );
    }


    /*
     * Activity間データ受け渡し時にActivityの再生成で失う可能性のあるデータを預けるための仮保存
     */
    /** 仮保存データリスト */
    private static SparseArray<Object> _retainData = new SparseArray<>();

    /**
     * Activity等の再生成で消えるかもしれないデータを保存<br>
     * 値がnullの場合は保存しない<br>
     * @param value
     * @return  保存時に返される値。この値を　getRetainData/removeRetainDataで回収できる。
     *          値がnullの場合は何も登録しないが、同じ値が必ず0である。具体的には保存の度に 0→1→2→3 と進んでいき、INT_MAXからは-1→-2→-3→-4と進む。0は返らないと思っていい範囲。
     */
    private static int _retainTicket = 0;
    /**
     * A null value stores nothing and returns 0. Otherwise tickets count up from 1. Entries live
     * in process memory until removed, so each stored value must later be taken with
     * getAndRemoveRetainData or removeRetainData.
     */
    public static int setRetainData(final Object value){
        if (value == null) {
            return 0;
        }
        int ret = ++_retainTicket;
        // Because tickets increase, append can add each new key at the end of the SparseArray.
        _retainData.append(ret, value);
        return ret;
    }

    /**
     * 仮保存データを取得<br>
     * @param ticket    仮保存データの登録時に返された値
     * @return    仮保存された値
     */
    public static Object getRetainData(int ticket){
        // Ticket 0, the value returned for null, always yields null, and an unknown ticket yields
        // null from the SparseArray. The entry is left in place.
        if (ticket == 0) {
            return null;
        }
        return _retainData.get(ticket);
    }

    /**
     * 仮保存データを取得し、データを削除<br>
     * @param ticket    仮保存データの登録時に返された値
     * @return    仮保存された値
     */
    public static Object getAndRemoveRetainData(int ticket){
        if (ticket == 0) {
            return null;
        }
        // This reads and then deletes, so a second call with the same ticket returns null.
        Object ret = _retainData.get(ticket);
        _retainData.delete(ticket);
        return ret;
    }

    /**
     * 仮保存データを削除<br>
     * @param ticket    仮保存データの登録時に返された値
     */
    public static void removeRetainData(int ticket){
        // Deleting an unknown ticket does nothing.
        _retainData.delete(ticket);
    }

    /**
     * OSバージョンのチェック
     * @param api_level0
     * @return  OSのバージョンがapi_level0以上の時 true
     */
    public static boolean checkOsVersion( int api_level0 )
    {
        // For example, with SDK_INT 29, checkOsVersion(26) is true and checkOsVersion(30) is
        // false.
        return Build.VERSION.SDK_INT >= api_level0;
    }

    /**
     * dimenリソースを取得
     * @param dimenId
     * @return
     */
    public static int getDimensionPixelSize(int dimenId){
        Context context = getApplicationContext();
        // getDimensionPixelSize converts the dimension to pixels for the current density and
        // rounds it to an int.
        return context.getResources().getDimensionPixelSize(dimenId);
    }

}
