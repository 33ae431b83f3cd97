/*
 * Manages the application's license. It classifies a stored or entered key by its two-letter
 * prefix, unpacks nine bytes from it (serial, day span and issue date), and derives an expiration
 * date, which checkExpirationDate and canActivate turn into a status or a yes/no answer. Offline
 * keys expire a span after their embedded issue date. Package keys expire a span after a stored
 * install date. Online keys get their date from a JSON service whose replies are checked with a
 * salted MD5 hash and cached through LicenseProperties. activate ties these together: it validates
 * the key, asks the server for online keys, persists the key, span and dates on success, and
 * reports through dialogs, toasts and an ActivateCallback. The first expiration computed by
 * checkExpirationDate or canActivate is kept in mExpire, and later date queries on the same
 * instance reuse it.
 */
package com.zenvitec.lc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.Toast;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.UiAlertDialog;

import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public class LicenseUtil {

    // ライセンスキー種別
    enum LicenseType {
        /**
         * getKeyType gives Unknown for a key of at least two characters whose prefix it does not
         * recognize.
         */
        Unknown,    // 不明（普通は無い）
        /**
         * Empty covers keys shorter than two characters, no stored key, and a recognized prefix
         * whose body decode rejects.
         */
        Empty,      // 空
        /**
         * Online, Offline and Package correspond to the prefixes MA, MD and MP tested in
         * getKeyType.
         */
        Online,
        Offline,
        Package,
    }


    // ライセンス有効確認の結果
    public enum ExpirationStatus {
        Error,              // 日付の不当など
        Valid,              // 有効
        NoRegistryKey,      // 未登録
        Expired,            // 期限切れ
        ExpiredWarning,     // 期限切れ間近
        UpdateWarning,      // オンラインライセンス更新間近
        Respite,		    // 猶予期間中で使用できません。
    }



    // キー文字列の長さ
    static final int KEY_LEN            = 29;
    // 期限切れ警告タイミング（通常ライセンス用）
    static final int WARN_BEFORE        = 30;
    // 期限切れ警告タイミング（短期ライセンス用）
    static final int SHORT_KEY          = 90;   // この日数以下なら短期ライセンス
    /**
     * An offline or package key whose span is at most SHORT_KEY days gets this 7-day warning
     * window in checkExpirationDate instead of WARN_BEFORE.
     */
    static final int SHORT_WARN_BEFORE  = 7;

    /**
     * checkTrialKey treats package keys of at most 120 days and offline keys of at most 360 days
     * as trial keys; online keys are never trial keys.
     */
    static final int TRY_PACKAGE        = 120;  // テストキーの日数
    static final int TRY_OFFLINE        = 360;

    /**
     * 7300 days. Spans at or above this map to INFINIT_DATE. activate compares against the same
     * number written literally, so both must change together.
     */
    static final int INFINITE_LICENSE_SPAN = 20 * 365;


    /**
     * Epoch milliseconds. activate writes the key's issue date for offline keys and today's
     * midnight for package keys; getExpirationDate adds the span to it only for package keys.
     */
    static final String PREFKEY_INSTALLDATE = "mmjlc_LicenseInstalledDate";      // 開始日(ミリ秒)
    /**
     * Used only for online keys: holds the cached expiry in milliseconds, or EXPIRED_CACHE after a
     * non-valid server status or clearCache.
     */
    static final String PREFKEY_EXPIRETION_DATE = "mmjlc_LicenseExpirationDate";
    /**
     * activate writes 1 for trial keys and 2 otherwise.
     */
    static final String PREFKEY_LICENSE_ACTOIN = "mmjlc_licenseAction";            // ライセンス操作種別
    static final String PREFKEY_LICENSE_SPAN = "mmjlc_licenseSpan";                // 有効日数
    static final String PREFKEY_LICENSEKEY = "mmjlc_licenseKey";
    /**
     * Created once by getDeviceId and reused for every later request.
     */
    static final String PREFKEY_DEVICEID = "mmjlc_deviceid";             // デバイスID
    static final String PREFKEY_LAST_CHECKED_DATE_OF_VALID_ONLINE_LICENSE = "mmjlc_lastCheckedDateOfValidOnlineLicense"; // オンラインライセンスを内部チェックした最後の時刻(ミリ秒)

    /**
     * getCachedExpirationDate maps this marker to ABORTED, which makes
     * getExpirationDateFromServer(false) answer INVALID_DATE without contacting the server.
     */
    static final long EXPIRED_CACHE = -1;   // さっきチェックしたら無効だった





    // 設定値
    int mSerial = 0;

    // 有効日数
    int mAvailable = 0;

    String mKey;

    LicenseType mType = LicenseType.Empty;
	
    /**
     * Filled by checkExpirationDate and canActivate. Once it is set, getExpirationDate returns
     * copies of it and no longer recomputes or queries anything.
     */
    Date mExpire = null;
	
    /**
     * Instance initializers run after static ones, so INVALID_DATE is already set here even though
     * it is declared below.
     */
    Date mPublished = INVALID_DATE;

    /**
     * These sentinels use the deprecated Date(yearSince1900, month, day) constructor and are
     * recognized with equals, which compares milliseconds. ABORTED is exactly one day after
     * INVALID_DATE, and INFINIT_DATE marks an unlimited license.
     */
    static final Date INVALID_DATE = new Date(0, 0, 1);
    public static final Date INFINIT_DATE = new Date(1000, 11, 31);
    static final Date ABORTED = new Date(0, 0, 2);


    LicenseProperties mLicenseProp;
    /**
     * Parses the stored key at construction, so type, span and issue date are ready before any
     * check method runs.
     */
    public LicenseUtil(Context context)
    {
        mLicenseProp = new LicenseProperties(context);
        String licenseKey = mLicenseProp.getProperty(context, PREFKEY_LICENSEKEY,"");
        if (licenseKey == null || licenseKey.length() == 0) {
            mType = LicenseType.Empty;
        } else {
            setKey(licenseKey);
        }
    }


    /**
     * Updates only in-memory state; nothing is persisted here. getKeyType already turns an
     * undecodable key into Empty, so decode returns a non-null buffer whenever the branch below
     * runs.
     */
    protected void setKey(String aKey)
    {

        mKey = aKey;
        mType = getKeyType(mKey, null);
        if( mType!= LicenseType.Empty && mType!=LicenseType.Unknown ) {
            // 解析
            byte buff[] = decode(mKey);

            // The & 0xFF masks undo Java's signed bytes, so bytes 0–2 form an unsigned big-endian
            // 24-bit value.
            mSerial   = ((buff[0] & 0xFF) << 16) | ((buff[1] & 0xFF) << 8) | (buff[2] & 0xFF);
            // Bytes 3–5 give the span in days the same way, e.g. 0x00, 0x01, 0x2C gives 0x012C =
            // 300 days.
            mAvailable = ((buff[3] & 0xFF) << 16) | ((buff[4] & 0xFF) << 8) | (buff[5] & 0xFF);

            try {
                // Date's year argument counts from 1900, so adding 100 makes byte 6 count years
                // from 2000. Byte 7 is a 1-based month, converted to Date's 0-based month.
                mPublished = new Date(buff[6] + 100, buff[7] - 1, buff[8]);
            }
            catch(Exception err) {
                mPublished = LicenseUtil.INVALID_DATE;
            }
        }
    }

    //  キー種別の判定（trial が指定されていれば試用キーかどうかも返す）
    protected LicenseType getKeyType( String aKey, boolean[] trial ) {
        // 桁数のチェック
        LicenseType type=null;
        if( aKey.length() < 2 ) {
            type = LicenseType.Empty;
        } else {
            type = LicenseType.Unknown;

            //  キーの種別
            String start2 = aKey.substring(0,2);

            // Only the first two characters choose the type; decode itself checks just the leading
            // 'M'.
            if( start2.equals("MA") ){
                type = LicenseType.Online;
            } else if( start2.equals("MD") ){
                type = LicenseType.Offline;
            } else if( start2.equals("MP") ){
                type = LicenseType.Package;
            }

            // A matching prefix is not enough: a key that fails decode's length, alphabet, range
            // or checksum checks is reported as Empty.
            if( type != LicenseType.Unknown ) {
            byte rawValue[] = decode(aKey);
            if( rawValue == null ){
                    type=LicenseType.Empty;
            } else {
                int availableDays = ((rawValue[3] & 0xFF) << 16) | ((rawValue[4] & 0xFF) << 8) | (rawValue[5] & 0xFF);

                // For Unknown or undecodable keys, trial[0] is left unchanged, which is false in
                // activate's fresh array.
                if( trial!=null){
                    trial[0] = checkTrialKey(type, availableDays);
                }
                }

            }
        }
        return type;
    }

    /**
     * Uses the span parsed by setKey, so it is false when no key is loaded.
     */
    public boolean isTrial() {
        return checkTrialKey(mType, mAvailable);
    }


    protected boolean checkTrialKey( LicenseType keyType, int availableDays ) {
        boolean isTrialKey = false;

        if( keyType == LicenseType.Package ) {
            if( availableDays <= TRY_PACKAGE ) {
                isTrialKey = true;
            }
        } else if( keyType == LicenseType.Offline ) {
            if( availableDays <= TRY_OFFLINE ) {
                isTrialKey = true;
            }
        }
        return isTrialKey;
    }

    // 変換
    protected byte[] decode(String aKey)
    {
        // Requires exactly KEY_LEN characters beginning with 'M', then drops the two-character
        // prefix and skips dashes. Each data character's alphabet index is shifted by a rotating
        // offset and must land in 0..15. Two such nibbles form a byte. A checksum character
        // follows each completed group; the first group holds one byte because state starts at 2,
        // and later groups hold two bytes. Any mismatch returns null.
        int ix;
        int text, value;
        byte[] rv = null;

        if (aKey.length()!= KEY_LEN) return rv;
        if (aKey.charAt(0) != 'M') return rv;
        aKey = aKey.substring(2);
        // Layout used by setKey: bytes 0–2 serial, 3–5 span, 6–8 year, month and day. Bytes a key
        // does not reach stay zero.
        rv = new byte[9];

        // state: 0,2 = 上位4ビット, 1,3 = 下位4ビット, 4 = チェックサム文字
        int state=2;
        int val = 22;
        int buf = 0;
        int len = 0;
        int sum = 0;

        // A character's position in this 24-symbol alphabet is its digit value; any character
        // outside it rejects the key.
        String licenseMapChars = "BCDFGHJKMPQRTVWXY2346789";


        for (ix = 0; ix < aKey.length(); ix++) {
            text = aKey.charAt(ix);
            if( text == '-' ) continue;

            value = licenseMapChars.indexOf(text);
            if (value < 0) return null;

            // チェックサム文字の検証
            if( state==4){
                // sum is never reset, so each checksum covers every byte decoded so far, and it is
                // compared with the raw index rather than the shifted one. Example: bytes 10 and
                // 20 give 30 % 24 = 6, so the checksum character must sit at index 6.
                sum%=24;
                if( sum != value ) return null;
                state=0;
                continue;
            }

            // The offset starts at 22 and drops by one after each data character, since adding 23
            // mod 24 subtracts 1 and wraps 0 to 23. Checksum characters and dashes do not advance
            // it. Example: index 5 as the first data character gives (5 + 22) % 24 = 3, and the
            // next data character uses offset 21.
            value = (value + val) % 24;
            if (value > 0x0F) return null;
            val = (val + 23) % 24;

            int current = state;

            // State cycles 0→1→2→3→4; state 4 routes the next character to the checksum branch,
            // which resets state to 0.
            switch ( state++ ) {

                case 0:
                case 2:
                    buf = (int)value;
                    state = current + 1;
                    break;

                case 1:
                case 3:
                    buf = (buf << 4) | value;
                    // Caps the output at nine bytes regardless of how many data characters the key
                    // carries.
                    if (len >= 9) return null;
                    rv[len++] = (byte)buf;
                    sum += buf;
                    state = current + 1;
                    break;

                default:
                    break;
            }

        }

        return rv;
    }

    //有效日期判断
    public ExpirationStatus checkExpirationDate(Context context)
    {
        // 日付からみて有効か
        Date expire = getExpirationDate(context);
        // Caching here makes this instance's later date lookups skip the server and the stored
        // properties.
        mExpire = expire;

        // INVALID_DATE arrives for no key, for an unrecognized key, and for an online key whose
        // server status was not valid or whose cache marks it expired.
        if( expire.equals( INVALID_DATE ) ) {
            return LicenseType.Empty == mType ? ExpirationStatus.NoRegistryKey : ExpirationStatus.Expired;
        }

        Date today = new Date();

        // Expired once now reaches the expiry. Otherwise the warning window is 7 days for offline
        // or package keys of at most 90 days and 30 days for all others; inside it online keys
        // give UpdateWarning and the rest ExpiredWarning. Example: a 60-day offline key expiring
        // in 5 days gives ExpiredWarning; one expiring in 10 days gives Valid.
        return today.compareTo(expire) >= 0 ? ExpirationStatus.Expired :
			   addDays(today, ((mType==LicenseType.Offline || mType==LicenseType.Package) && mAvailable <= SHORT_KEY ? SHORT_WARN_BEFORE : WARN_BEFORE)).compareTo(expire) >= 0 ? LicenseType.Online == mType ?  ExpirationStatus.UpdateWarning : ExpirationStatus.ExpiredWarning : ExpirationStatus.Valid;  

    }


    public Date getExpirationDate( Context context ) {
        Date ans = null;

        if( mExpire != null ) {
            // A copy is returned so callers cannot alter the cached mExpire.
            ans = new Date(mExpire.getTime());
        } else {
            if( mType==LicenseType.Empty || mType==LicenseType.Unknown ) {

                ans = INVALID_DATE;
            } else if( mType==LicenseType.Online) {

                // May make a server request unless the cache marks the license expired; yields
                // null when no usable reply arrives.
                ans = getExpirationDateFromServer(context, false);
            } else if( mAvailable >= INFINITE_LICENSE_SPAN ) {
                ans = INFINIT_DATE;
            } else {

                if( mType==LicenseType.Offline ) {

                    ans=addDays(mPublished, mAvailable);
                } else {

                    // If the package key was never activated, this falls back to INVALID_DATE's
                    // milliseconds.
                    long installDate = mLicenseProp.getProperty(context, PREFKEY_INSTALLDATE, LicenseUtil.INVALID_DATE.getTime());

                    // 86,400,000 ms per day × 120 days = 10,368,000,000, which is far beyond the
                    // int maximum of 2,147,483,647, so the product needs the long factor.
                    Date theDate = new Date(installDate + (24L * 60 * 60 * 1000 * mAvailable));  //必须把乘数之一转为long
                    // One day beyond the span: a package key installed at midnight with a 120-day
                    // span expires at the start of day 121.
                    ans = addDays( theDate, 1);
                }
            }
        }

        return ans;
    }

    // 有効期限を取得
    // @param queryServer: true ならキャッシュを見ずにサーバーへ問い合わせる
    public Date getExpirationDateFromServer( Context context, boolean queryServer ) {
        Date ans = null;

        if (mType != LicenseType.Online) {
            return ans;
        }

        // activate forces the query, skipping the expired-cache shortcut.
        if (queryServer) {
            ans = queryRestDays(context);
        } else {
            Date cache = getCachedExpirationDate(context);
            // The cached value only serves as an expired flag here; any other stored value still
            // leads to a server query.
            if (cache.equals(LicenseUtil.ABORTED)) {
                ans = LicenseUtil.INVALID_DATE;
            } else {
                ans = queryRestDays(context);
            }
        }

        return ans;
    }



    /**
     * Returns null for non-online keys and ABORTED for the EXPIRED_CACHE marker. Otherwise it
     * returns the stored milliseconds as a date, which is INVALID_DATE when nothing is stored.
     */
    Date getCachedExpirationDate(Context context) {
        Date ans;

        if (mType != LicenseType.Online) {
            ans = null;
        } else {

            long datetime = mLicenseProp.getProperty(context, PREFKEY_EXPIRETION_DATE, LicenseUtil.INVALID_DATE.getTime());

            if (datetime == EXPIRED_CACHE) {
                ans = LicenseUtil.ABORTED;
                return ans;
            }

            try {
                ans = new Date(datetime);
            } catch (Exception e) {
                ans = LicenseUtil.INVALID_DATE;
            }
        }

        return ans;
    }

    //  有効性確認
    public boolean canActivate( Context context ) {
        boolean ok = false;

        // Like checkExpirationDate, this stores the result in mExpire.
        Date expire = getExpirationDate(context);
        mExpire = expire;

        if (mType == LicenseType.Online) {
            // Online keys answer true only when their expiry resolved to INVALID_DATE.
            ok = mExpire.equals(LicenseUtil.INVALID_DATE);
        } else {
            if( isTrial() ) {
                ok = true;
            } else {
                Date today = today();

                // Non-trial keys answer true once the expiry is within 30 days of today's midnight
                // or already past.
                if (addDays(today, WARN_BEFORE).compareTo(expire) >= 0) {
                    ok = true;
                }
            }
        }

        return ok;
    }


    /**
     * Uses fixed 24-hour days, so a result crossing a daylight-saving change lands an hour off in
     * local clock time; a negative n moves backwards.
     */
    public static Date addDays(Date date, int n)
    {
        // note that Date does not have method addDays.
        return new Date(date.getTime() + 24L * 60 * 60 * 1000 * n);
    }

    /**
     * Truncates to local midnight with the deprecated Date setters.
     */
    Date today()
    {
        Date ans = new Date();

        ans.setHours(0);
        ans.setMinutes(0);
        ans.setSeconds(0);

        return ans;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // ライセンス登録


    /**
     * UIスレッドで処理を実行します。
     *
     * @param action
     *            UIスレッドで実行させたい処理
     */
    public static void runOnUiThread(Runnable action, Context context) {
        // An Activity context is used directly. Otherwise the tracked current activity is used,
        // and if there is none the action is silently dropped.
        if (context != null && context instanceof Activity) {
            ((Activity) context).runOnUiThread(action);
        } else {
            UiCurrentActivityManager manager = UiCurrentActivityManager.getInstance();
            Activity activity = manager.getCurrentActivity();

            if (activity != null) {
                activity.runOnUiThread(action);
            }
        }
    }

    public static void showAlertDialog( final Context context, final String title, final String message, final DialogInterface.OnClickListener okListener ) {
        LicenseUtil.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // The dialog is attached to the current activity's fragment manager, while the
                // context passed in only supplies the theme.
                Activity currentActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();

                // Not cancelable, so only the OK button, which runs okListener, dismisses it.
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.UiAlertDialogTheme)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.Msg_OK, okListener);

                UiAlertDialog dialog = new UiAlertDialog(builder);
                dialog.setCancelable(false);

                dialog.show(currentActivity.getFragmentManager(), "licenseAlertDialog");
            }

        },context);

    }


    /**
     * Receives the outcome of activate once the user has seen the result, or immediately on
     * success.
     */
    public interface ActivateCallback {
        public void onResult( boolean ok );
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // 通信

    // プレフィクス
    private static final String BASE_URL = "https://license.example/lc/";
    // 接続のタイムアウト
    private static final int CONNECT_TIMEOUT = 3000;
    // データ受信のタイムアウト
    private static final int SOCKET_TIMEOUT = 3000;
	
    // プロダクトID
    private static final String PRODUCT_ID = "Android-Note-Business_3.1.11";
	
    // パラメータ名規則
    private static final String PARAM_DEVICEID = "tt_deviceid";
    /**
     * The hash parameter signs both requests and replies, and each side hashes a different list of
     * fields.
     */
    private static final String PARAM_PRODUCTID = "tt_productid";
    private static final String PARAM_LICENSEKEY = "tt_licensekey";
    private static final String PARAM_DEVICENAME = "tt_devicename";
    private static final String PARAM_HASH = "tt_hash";
    private static final String PARAM_STATUS = "i_status";
    private static final String PARAM_RESULT = "i_result";
    private static final String PARAM_DAYS = "i_days";

    /**
     * A developer setting can replace the base address; the API suffix is appended with a trailing
     * slash, e.g. base + "license/activate2" + "/".
     */
    protected static String getURL(String suffix) {
        return NtUserDefaults.getInstance().getStringValue(NtUserDefaultsConstants.Keys.DEV_LICENSE_SERVER, BASE_URL) + suffix + "/";
    }

    protected static String getDeviceId(Context context) {
        LicenseProperties prop = new LicenseProperties(context);
        String _id = prop.getProperty(context,PREFKEY_DEVICEID,null);

        // A random UUID is generated on the first call and stored, so the id persists until app
        // data is removed.
        if (_id == null) {
            _id = UUID.randomUUID().toString();
            prop.setProperty(context, PREFKEY_DEVICEID, _id);
        }

        return _id;
    }

    protected static String getProductId() {
        return PRODUCT_ID;
    }

    /**
     * Joins the fixed prefix and the arguments with ':' and takes the MD5 via StringUtil.
     * createHash("a", "b") hashes prefix + ":a:b", so argument order must match what the server
     * computes.
     */
    private static String createHash(String... args) {
        String ans = "YOUR_HASH_SALT";
        for (int i = 0; i < args.length; i++) {
            ans += ":" + args[i];
        }
        ans = StringUtil.md5(ans);

        return ans;
    }


    static private JSONObject invokeServiceAPI(String api, JSONObject json) {
        JSONObject result = null;
        String resultJson = HttpUtil.postJson(getURL(api), json.toString(), SOCKET_TIMEOUT, CONNECT_TIMEOUT );
        // Gives null both when the request yields nothing and when the body is not valid JSON.
        if (resultJson != null) {
            try {
                result = new JSONObject(resultJson);
            } catch (Exception ignore) {
            }
        }
        return result;
    }


    // 問い合わせ（サーバーから応答がないときはnull）
    public Date queryRestDays( Context context ) {

        // Stays null on no reply, a nonzero result or a hash mismatch, since those exceptions are
        // swallowed by the catch at the end.
        Date expire = null;

        try {
            JSONObject postObject = new JSONObject();

            String deviceId = getDeviceId(context);
            String deviceName = getDeviceName();
            String productId = getProductId();

            postObject.put(PARAM_DEVICEID,deviceId);
            postObject.put(PARAM_PRODUCTID,productId);
            postObject.put(PARAM_LICENSEKEY,mKey);
            postObject.put(PARAM_DEVICENAME,deviceName);
            postObject.put(PARAM_HASH,createHash(deviceId, productId, mKey, deviceName) );

            JSONObject json = invokeServiceAPI( "license/getremainingdays", postObject );

            if( json != null) {
                String hash = json.optString(PARAM_HASH);
                int status = json.optInt(PARAM_STATUS,-1);
                int result = json.optInt(PARAM_RESULT, -1);
                int days = json.optInt(PARAM_DAYS,0);

                if( result !=  0) {
                    throw new Exception("network error - "+ result);
                }

                // The reply hash covers device id, product id, result, days and status, in that
                // order.
                if( !hash.equals( createHash(deviceId, productId, Integer.toString(result), Integer.toString(days), Integer.toString(status))) ) {
                    throw new Exception("network error - invalid hash");
                }

                // Statuses 4 and 5 give an expiry that many days after today's midnight; every
                // other status gives INVALID_DATE.
                if( status == 4 || status == 5 ) {
                    expire = addDays(today(),days);
                } else {
                    expire = LicenseUtil.INVALID_DATE;
                }

                // While activate is checking, nothing is cached here; activate stores the date
                // itself.
                if( !mChecking ) {
                    // Status 2 leaves the stored cache untouched.
                    switch( status ) {
                        case 2:
                            break;
                        case 4:
                        case 5:
                            mLicenseProp.setProperty(context, PREFKEY_EXPIRETION_DATE, expire.getTime());
                            Date _now = new Date();
                            setLastCheckedDateOfValidOnlineLicense(context,_now);
                            break;
                        default:
                            // Writes the marker that later short-circuits
                            // getExpirationDateFromServer(false).
                            mLicenseProp.setProperty(context, PREFKEY_EXPIRETION_DATE, EXPIRED_CACHE);
                            break;
                    }
                }
            }

        } catch( Exception err ){
        }

        return expire;
    }


    /**
     * Set only around activate's online branch and cleared in its finally block.
     */
    boolean mChecking = false;
    /**
     * True only for status 0 with a reply hash over device id, product id, result and status. A
     * missing or unparseable reply throws; a negative result throws inside the try, is caught
     * there, and yields false.
     */
    boolean onlineActivate( Context context, String licensekey ) throws Exception
    {
        boolean ok = false;
        boolean networkErr = false;

        try {

            JSONObject postObject = new JSONObject();

            String deviceId = getDeviceId(context);
            String deviceName = getDeviceName();
            String productId = getProductId();

            postObject.put(PARAM_DEVICEID,deviceId);
            postObject.put(PARAM_PRODUCTID,productId);
            postObject.put(PARAM_LICENSEKEY,licensekey);
            postObject.put(PARAM_DEVICENAME, deviceName);
            postObject.put(PARAM_HASH,createHash(deviceId, productId, licensekey, deviceName) );

            JSONObject json =  invokeServiceAPI( "license/activate2", postObject );

            if( json != null ) {

                String hash = json.optString(PARAM_HASH);
                int status = json.optInt(PARAM_STATUS, -1);
                int result = json.optInt(PARAM_RESULT, -1);

                if (result < 0) {
                    throw new Exception("network error - " + result);
                }

                if (hash.equals(createHash(deviceId, productId, Integer.toString(result), Integer.toString(status)))) {
                    ok = status == 0;
                }

            } else {
                networkErr = true;
            }

        } catch(Exception err){
        }

        if (networkErr) {
            throw new Exception("network error - ");
        }

        return ok;
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////
    // オンラインライセンス
    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * オンラインライセンスを内部チェックした最後の日時を返します
     */
    public Date getLastCheckedDateOfValidOnlineLicense(Context context) {
        // Returns INVALID_DATE when no check has been recorded.
        return new Date(mLicenseProp.getProperty(context, PREFKEY_LAST_CHECKED_DATE_OF_VALID_ONLINE_LICENSE,
                LicenseUtil.INVALID_DATE.getTime()));
    }

    /**
     * オンラインライセンスを内部チェックした最後の日時を記憶します
     */
    private void setLastCheckedDateOfValidOnlineLicense(Context context, Date date) {
        // Written only for a valid server status in queryRestDays or after a successful online
        // activation.
        mLicenseProp.setProperty(context, PREFKEY_LAST_CHECKED_DATE_OF_VALID_ONLINE_LICENSE, date.getTime());
    }

    /**
     * オンラインライセンスをキャッシュ期間内かどうかを返します
     */
    public boolean isOnlineLicenseCacheValid(Context context) {
        boolean ok = false;
        Date cachedDate = getCachedExpirationDate(context);


        // False for non-online keys, the expired marker, or nothing stored; true while the cached
        // expiry is still in the future.
        if ( (cachedDate != null) && (!cachedDate.equals(ABORTED)) && (!cachedDate.equals(INVALID_DATE)) ) {
            if ((new Date()).compareTo(cachedDate) < 0) {
                ok = true;
            }
        }

        return ok;
    }

    /**
     * オンラインライセンスの有効期限が近いかを返します
     */
    public boolean isOnlineLicenseCacheExpiring(Context context) {
        boolean ok = false;
        Date cachedDate = getCachedExpirationDate(context);


        if ( (cachedDate != null) && (!cachedDate.equals(LicenseUtil.ABORTED)) && (!cachedDate.equals(LicenseUtil.INVALID_DATE)) ) {
            // True when the cached expiry is within 30 days of now, including already past.
            if (addDays(new Date(),WARN_BEFORE).compareTo(cachedDate) >= 0) {
                ok = true;
            }
        }

        return ok;
    }

    public void clearCache(Context context) {
        // Marks the license expired rather than deleting the entry, so isOnlineLicenseCacheValid
        // becomes false and getExpirationDateFromServer(false) answers INVALID_DATE until a status
        // 4 or 5 reply or an activation stores a real date.
        mLicenseProp.setProperty(context, PREFKEY_EXPIRETION_DATE, EXPIRED_CACHE);
    }


    private String getDeviceName() {
        return android.os.Build.BRAND + " " + android.os.Build.MODEL;
    }

    /**
     * ライセンス認証の結果を show します
     * @param context context
     * @param title title
     * @param message message
     * @param callback callback
     * @param isOK true: success, false:failure
     */
    static void showActivateResultDialog( Context context, String title, String message, final ActivateCallback callback, final boolean isOK ) {
        showAlertDialog( context, title, message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The callback fires only after the user taps OK and carries isOK.
                        callback.onResult(isOK);
                    }
                });
    }


    public static void showToast(final Context context, final String message)
    {
        runOnUiThread( new Runnable(){
            @Override
            public void run() {
                Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        },context );
    }


    /**
     * Success uses a toast rather than a dialog, and the callback runs immediately without waiting
     * for the toast.
     */
    static void showActivateSuccessDialog( Context context, Date expirationDate, final ActivateCallback callback ) {
        //	無期限の場合は有効期限の表示を行わない。
        if(!expirationDate.equals(LicenseUtil.INFINIT_DATE)){
            //	非期限の場合は有効期限の表示を行う。
            String format = context.getString(R.string.licensekey_activated_expiration_date);

            // The resource string uses "%@" as its placeholder, which is replaced literally.
            String msg = format.replace("%@",DateFormat.format("yyyy/MM/dd",expirationDate).toString());

            showToast( context, msg );
        }

        callback.onResult(true);

    }


    /**
     * Always reports false through the callback once the user dismisses the dialog.
     */
    static void showActivateErrorDialog( Context context, int msg, final ActivateCallback callback ) {

        String title = context.getString(R.string.lisence_title_input_licensekey);
        String message = context.getString(msg);

        showActivateResultDialog( context, title, message, callback, false );
    }


    /**
     * Returns true only when the key passed every check and was persisted; on most failure paths
     * an error dialog reports false through the callback.
     */
    public boolean activate( Context context, String key, final ActivateCallback callback )
    {
        boolean [] trial = new boolean[1];
        LicenseType type = getKeyType( key, trial );
        boolean isTrial = trial[0];

        // A trial key is accepted only when no key is loaded, so it cannot replace an existing
        // license.
        if( isTrial ) {
            if( mType != LicenseType.Empty ) {
                showActivateErrorDialog( context, R.string.licensekey_err_unsuitable_key, callback );
                return false;
            }
        } else {
            switch( type ) {
                case Online:
                case Offline:
                    break;
                // Non-trial package keys are rejected; only online and offline keys may be entered
                // without a trial span.
                case Package:
                    showActivateErrorDialog( context, R.string.licensekey_err_unsuitable_key, callback );
                    return false;
                // Unknown and Empty keys end here.
                default:
                    showActivateErrorDialog( context, R.string.licensekey_err_invalid_key, callback );
                    return false;
            }
        }

        // Updates in-memory state before the remaining checks; the key is persisted only on the
        // success path below.
        setKey( key );

        int action = isTrial ? 1 : 2;
        int span   = 0;
        Date published = LicenseUtil.INVALID_DATE;
        Date theExpirationDate = LicenseUtil.INVALID_DATE;

        switch( mType ){
            case Offline:
                // An unusable issue date returns false without a dialog and without invoking the
                // callback.
                if( mPublished.equals(LicenseUtil.INVALID_DATE))
                {
                    return false;
                }
                else
                {
                    published = mPublished;
                    span      = mAvailable;

                    if( span >= 7300)
                    {
                        theExpirationDate = LicenseUtil.INFINIT_DATE;
                    } else {
                        // Uses the same formula as getExpirationDate for offline keys.
                        theExpirationDate = addDays( published, span );
                    }
                }
                break;

            case Online:
                // 有効日数取得

                mChecking = true;   // 単に有効期限を取得するだけ
                // mChecking stops queryRestDays from writing the cache, and the finally block
                // resets it on every exit.
                try {
                    if (!onlineActivate(context, key)) {
                        showActivateErrorDialog(context, R.string.licensekey_err_invalid_key, callback);
                        return false;
                    }

                    theExpirationDate = getExpirationDateFromServer(context, true);

                } catch (Exception e) {
                    // Reached when onlineActivate gets no reply from the service.
                    showActivateErrorDialog(context, R.string.licensekey_err_network, callback);
                    return false;
                } finally {
                    mChecking = false;
                }
                break;

            case Package:
                // Package keys start counting from today's midnight, which is stored as the
                // install date. Example: a 120-day span is checked against today + 120, later
                // getExpirationDate gives today + 121, and the toast shows today + 119.
                published = today();
                span      = mAvailable;

                if( span >= 7300 )
                {
                    theExpirationDate = LicenseUtil.INFINIT_DATE;
                }
                else
                {
                    theExpirationDate = addDays( published, span );
                }

                break;

            default:
                break;
        }

        Date today = new Date();


        if( today.compareTo(theExpirationDate) >= 0 ) {
            // 既に期限切れ
            showActivateErrorDialog( context, R.string.licensekey_err_expired, callback );
            return false;
        } else {

            mLicenseProp.setProperty(context, PREFKEY_LICENSE_ACTOIN, action);
            mLicenseProp.setProperty(context, PREFKEY_LICENSEKEY,key);
            mLicenseProp.setProperty(context, PREFKEY_LICENSE_SPAN,span);
             // Online keys store the server's expiry and the check time; other keys store the base
             // date that getExpirationDate reads.
             if( mType == LicenseType.Online ) {
                mLicenseProp.setProperty(context, PREFKEY_EXPIRETION_DATE, theExpirationDate.getTime());
                setLastCheckedDateOfValidOnlineLicense(context, today);
            } else {
                mLicenseProp.setProperty(context, PREFKEY_INSTALLDATE, published.getTime());
            }
            // The displayed date is one day before the computed expiry, i.e. the last full day of
            // use.
            theExpirationDate = addDays( theExpirationDate, -1);
            showActivateSuccessDialog( context, theExpirationDate, callback );
            return true;
        }
    }

}
