/*
 * Receiving-side invoker that runs received directions one after another, can be paused while a
 * handler is busy, and in log mode lets consecutive items merge into one operation. The base
 * NsInvoker asks continuesOperation whether to keep extending the current operation. This class
 * answers from the log-mode flag and the timeout given at construction, so setLogMode and pause
 * are the only controls callers need.
 */
package com.zenvitec.ns.direction;

/**
 * 受信用の invoker。受信したディレクションの処理を受信順に行い、ハンドラの処理中は一時停止する。
 * <p>
 * ログモード (サーバーに溜まったログデータの受信中) では、続けて届いた処理を一つの操作にまとめ、
 * デリゲートのフックはキューが空になるか timeout ミリ秒が経つまで呼ばない。
 * 受信したディレクションがハンドラごと、ブースごとにまとめて渡されるようになる。
 */
public class NsRecvInvoker extends NsInvoker {
    // ====================================================================================
    // - Variables
    // ====================================================================================
    final long m_timeout;
    /**
     * Volatile so that a write from any thread becomes visible, without a lock, to the thread that
     * reads it in continuesOperation.
     */
    volatile boolean m_logMode;

    // ====================================================================================
    // - Init/Release
    // ====================================================================================
    public NsRecvInvoker(long timeout) {
        super("NsRecvInvoker");
        m_timeout = timeout;
        m_logMode = false;
    }

    // ====================================================================================
    // - Public Methods
    // ====================================================================================
    public boolean isPausing() {
        return isPausingOperations();
    }

    public void pause(boolean pausing) {
        pauseOperations(pausing);
    }

    public void setLogMode(boolean logMode) {
        m_logMode = logMode;
    }

    // ====================================================================================
    // - Protected Methods
    // ====================================================================================
    @Override
    protected boolean continuesOperation(long beganAt) {
        // Example with a timeout of 500: an operation begun at t still extends at t+300 but ends
        // at t+500. With log mode off, every operation ends at once whatever the elapsed time.
        return m_logMode && ((System.currentTimeMillis() - beganAt) < m_timeout);
    }
}
