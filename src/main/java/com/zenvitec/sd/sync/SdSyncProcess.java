/*
 * Contract for one sync job driven by the service: setup, then single steps repeated while more
 * remain, then teardown. Each step returns one of three result codes. Events and messages go back
 * through the owning service.
 */
package com.zenvitec.sd.sync;

import java.io.Serializable;
import java.util.HashMap;

public abstract class SdSyncProcess {
    public static final int PROCESS_SUCCESS = 1;
    public static final int PROCESS_FAIL_SKIP_TO_NEXT = 2;
    /**
     * Of the three codes, this is the only one that makes the service loop stop early.
     */
    public static final int PROCESS_FATAL_ERROR = 3;
    /**
     * The owning service. Every event and notification helper below forwards to it, so it must be
     * non-null before any of them is called.
     */
    protected SdSyncIntentService m_intentService = null;

    public SdSyncProcess(SdSyncIntentService intentService) {
        m_intentService = intentService;
    }

    public void fireEvent(String eventStr) {
        // Passes a null extra string to the service's broadcast.
        m_intentService.fireEvent(eventStr, null);
    }
    public void fireEvent( String eventStr, HashMap<String, Serializable> exParams ) {
        m_intentService.fireEvent(eventStr, null, exParams);
    }

    public void notifyMessage(String message) {
        m_intentService.notifyMessage(message);
    }

    /**
     * このプロセスをさす名前を取得する. 主にログで使うために、そういう名前を生成して返すようにして下さい。
     * @return プロセス名
     */
    public abstract String getName();

    /**
     * この同期処理を実行する前に行う処理.
     * 例)同期処理実行に必要な準備
     */
    public abstract void beforeProcesses();
    /**
     * 同期処理実行後に行う処理.
     * 例)実行後の状態チェック等
     * 例)途中で終了するほどのエラーが発生した場合、中途半端になった処理を同期処理前の状態に戻す。
     */
    public abstract void afterProcesses();
    /**
     * 処理すべきオペレーションはまだあるか.
     * @return オペレーションがまだあるならtrue, なければfalse
     */
    public abstract boolean hasMoreNext();
    /**
     * 1つずつオペレーションを実行する.
     * @return 処理結果のコードが返る. 値の種類は{@link #PROCESS_SUCCESS}, {@link #PROCESS_FAIL_SKIP_TO_NEXT},
     * {@link #PROCESS_FATAL_ERROR}
     */
    public abstract int processOne();

}
