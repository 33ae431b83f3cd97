/*
 * Fetches a JSON object of system information (page URLs and a notice value) from a server and
 * shares it through static state guarded by one lock. updateStateAsync starts at most one fetch
 * thread at a time. It saves a successful result to user defaults, then publishes it and sets the
 * state to online, or sets the state to offline on any failure. Readers use infos(), which falls
 * back to the last saved result. storeInfos and markNotifyRead together keep the unread-notice
 * flag, by comparing the server's notice value with the last one the user opened.
 */
package com.zenvitec.nt.notify;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * システム情報サーバーから、各種ページのURLや最新の規約版などのキーを取得する。
 * 取得結果はユーザー設定にも控える。状態: 0 取得中(未取得), 1 接続成功, 3 オフライン。
 * サーバーのベースURLはユーザー設定DevSysInfoServerがあればそれを使う。
 */
public class NtSysInfoManager {

    public static final int STATE_PENDING = 0;
    public static final int STATE_ONLINE = 1;
    public static final int STATE_OFFLINE = 3;

    /**
     * Used when DEV_SYSINFO_SERVER is unset or empty.
     */
    private static final String DEFAULT_SERVER = "https://sysinfo.zenvitec.example/";
    private static final String SYSINFO_PATH = "sysinfo.json";
    /**
     * In milliseconds, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT = 15000;
    // お知らせのキー。値が前回見たときから変わっていれば「お知らせあり」とする
    static final String KEY_NOTICE = "notice";

    private static final Object s_lock = new Object();
    /**
     * Starts pending, so the first openPage always starts a fetch.
     */
    private static int s_state = STATE_PENDING;
    /**
     * True while a fetch thread runs, which keeps concurrent calls from starting a second one.
     */
    private static boolean s_updating = false;
    /**
     * Null until infos() loads the saved copy or a fetch succeeds.
     */
    private static Map<String, Object> s_infos = null;

    /** 取得し直す(終わるまでGetStateは0) */
    public static void updateStateAsync() {
        updateStateAsync(null);
    }

    /** 取得し直し、終わったらボタンのお知らせ表示を更新する */
    public static void updateStateAsync(final NtAnytimeNotifyButton button) {
        synchronized (s_lock) {
            // The state is reset even when a fetch is already running, so every caller waits for
            // that fetch. A caller that arrives during the fetch returns here without starting a
            // thread, and its button is not refreshed.
            s_state = STATE_PENDING;
            if (s_updating) {
                return;
            }
            s_updating = true;
        }
        // 呼び出し側が取得完了を待ってスリープすることがあるため、専用スレッドで取得する
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> infos = fetch();
                // 控えを書いてから状態を公開する(状態1を見た呼び出し側が控えも読めるように)
                if (infos != null) {
                    storeInfos(infos);
                }
                synchronized (s_lock) {
                    if (infos != null) {
                        s_infos = infos;
                        s_state = STATE_ONLINE;
                    } else {
                        s_state = STATE_OFFLINE;
                    }
                    s_updating = false;
                }
                if (button != null) {
                    CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                        @Override
                        public void run() {
                            button.updateNotify();
                        }
                    });
                }
            }
        }, "NtSysInfoManager");
        // A daemon thread, so a pending fetch does not hold up process exit.
        thread.setDaemon(true);
        thread.start();
    }

    public static int GetState() {
        synchronized (s_lock) {
            return s_state;
        }
    }

    /** キーの文字列値(無ければnull)。未取得なら前回取得した値を返す。 */
    public static String GetStringData(String key) {
        Object value = infos().get(key);
        // Values that are not strings are turned into text. For example, a JSON number 5 becomes
        // "5". A missing key gives null.
        return (value instanceof String) ? (String)value : (value != null ? value.toString() : null);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> GetDictionaryData(String key) {
        Object value = infos().get(key);
        // Returns the nested map held in the shared data, or null if the value is missing or is
        // not a map.
        return (value instanceof Map) ? (Map<String, Object>)value : null;
    }

    /** まだ見ていないお知らせがあるか */
    static boolean existsNotify() {
        return NtUserDefaults.getInstance().getBoolValue(NtUserDefaultsConstants.Keys.SYSINFO_EXIST_NOTIFY, false);
    }

    /** お知らせを見た: 今の値を控え、「お知らせあり」を消す */
    static void markNotifyRead() {
        NtUserDefaults ud = NtUserDefaults.getInstance();
        String notice = GetStringData(KEY_NOTICE);
        if (notice != null) {
            // The last opened notice is saved under a per-key name built from
            // SYSINFO_SERIAL_PREFIX. storeInfos compares the next fetched value against it.
            ud.setValue(String.format(NtUserDefaultsConstants.Keys.SYSINFO_SERIAL_PREFIX, KEY_NOTICE), notice);
        }
        // This and markNotifyRead are the only places shown that clear the flag. storeInfos only
        // ever sets it.
        ud.setValue(NtUserDefaultsConstants.Keys.SYSINFO_EXIST_NOTIFY, false);
    }

    private static Map<String, Object> infos() {
        synchronized (s_lock) {
            // Loads lazily, once. After that, s_infos changes only when a fetch succeeds.
            if (s_infos == null) {
                Map<?, ?> cached = NtUserDefaults.getInstance().getMapValue(NtUserDefaultsConstants.Keys.SYSINFO_LASTCHECK_INFOS);
                s_infos = new HashMap<String, Object>();
                if (cached != null) {
                    for (Map.Entry<?, ?> e : cached.entrySet()) {
                        // Keys are converted to strings because the saved map's key type is not
                        // guaranteed.
                        s_infos.put(String.valueOf(e.getKey()), e.getValue());
                    }
                }
            }
            // The shared map itself is returned, so callers must only read from it.
            return s_infos;
        }
    }

    private static String versionAndLocale() {
        // Saved with each result. For example, with locale ja_JP this gives "<product
        // version>/ja_JP".
        return String.format("%s/%s", CmUtils.getProductVersion(), Locale.getDefault().toString());
    }

    private static String serverBase() {
        String base = NtUserDefaults.getInstance().getStringValue(NtUserDefaultsConstants.Keys.DEV_SYSINFO_SERVER, null);
        if (base == null || base.isEmpty()) {
            base = DEFAULT_SERVER;
        }
        // A trailing slash is added if missing, so SYSINFO_PATH joins the base as a path segment.
        return base.endsWith("/") ? base : base + "/";
    }

    private static Map<String, Object> fetch() {
        HttpURLConnection connection = null;
        try {
            String version = CmUtils.getProductVersion();
            URL url = new URL(serverBase() + SYSINFO_PATH
                    + "?locale=" + URLEncoder.encode(Locale.getDefault().toString(), "UTF-8")
                    + "&version=" + URLEncoder.encode(version != null ? version : "", "UTF-8"));
            connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Any status other than 200, including redirects the connection did not follow, counts
            // as offline.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                CmLog.warn("NtSysInfoManager: HTTP %d", connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buff = new byte[4096];
            for (int n; (n = in.read(buff)) > 0;) {
                out.write(buff, 0, n);
            }
            in.close();
            return CmJson.createMapFromJson(new JSONObject(out.toString("UTF-8")));
        } catch (Exception e) {
            CmLog.warn("NtSysInfoManager: offline (%s)", e.toString());
            return null;
        } finally {
            // Runs on every path, including the early return for a bad status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void storeInfos(Map<String, Object> infos) {
        NtUserDefaults ud = NtUserDefaults.getInstance();
        ud.setValue(NtUserDefaultsConstants.Keys.SYSINFO_LASTCHECK_INFOS, infos);
        ud.setValue(NtUserDefaultsConstants.Keys.SYSINFO_LASTCHECK_DATE, TimeUtils.dateToISOString(new Date()));
        ud.setValue(NtUserDefaultsConstants.Keys.SYSINFO_LASTCHECK_VERSION_AND_LOCALE, versionAndLocale());
        Object notice = infos.get(KEY_NOTICE);
        if (notice != null) {
            String seen = ud.getStringValue(String.format(NtUserDefaultsConstants.Keys.SYSINFO_SERIAL_PREFIX, KEY_NOTICE), null);
            // The flag is set whenever the fetched notice differs from the last one opened, or
            // when none has been opened yet. For example, if "b" was seen last and the server
            // sends "c", the flag becomes true. A missing notice leaves the flag unchanged.
            if (!notice.toString().equals(seen)) {
                ud.setValue(NtUserDefaultsConstants.Keys.SYSINFO_EXIST_NOTIFY, true);
            }
        }
    }
}
