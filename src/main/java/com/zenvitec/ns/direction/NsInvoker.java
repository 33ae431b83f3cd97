/*
 * Runs queued Runnables one at a time on a single daemon thread, in the order invoke accepted
 * them. The queue, pause and dispose flags are all guarded by m_lock, and every change to them
 * notifies the waiting worker. The worker groups consecutive runs into operations: it calls the
 * delegate's begin hook before the first run of a group and its end hook when continuesOperation
 * declines to extend the group. After dispose, the worker drains what remains even while paused,
 * then reports disposal once and exits.
 */
package com.zenvitec.ns.direction;

import com.zenvitec.cm.CmLog;

import java.util.LinkedList;

/**
 * 処理 (Runnable) を専用のスレッド 1 本で受け付けた順に実行する。
 * <p>
 * dispose() の後は invoke() が false を返します。受け付け済みの処理は一時停止中であっても最後まで実行され、
 * その後でスレッドが終了し、デリゲートの onInvokerDisposed() が呼ばれます。
 */
public class NsInvoker {
    // ====================================================================================
    // - Variables
    // ====================================================================================
    final Object m_lock = new Object();
    final LinkedList<Runnable> m_operations = new LinkedList<Runnable>();
    boolean m_pausing;
    boolean m_disposed;
    volatile INsInvokerDelegate m_delegate;
    final Thread m_thread;

    // ====================================================================================
    // - Init/Release
    // ====================================================================================
    protected NsInvoker(String name) {
        m_pausing = false;
        m_disposed = false;
        m_delegate = null;

        m_thread = new Thread(new Runnable() {
            public void run() {
                runOperations();
            }
        }, name);
        // As a daemon, the worker does not keep the JVM alive once other threads finish.
        m_thread.setDaemon(true);
        m_thread.start();
    }

    public void dispose() {
        synchronized (m_lock) {
            m_disposed = true;
            // Wakes the worker even when it is paused or idle, so it can drain the queue and leave
            // its loop.
            m_lock.notifyAll();
        }
    }

    // ====================================================================================
    // - Public Methods
    // ====================================================================================
    public void setDelegate(INsInvokerDelegate delegate) {
        m_delegate = delegate;
    }

    /**
     * 処理をキューの最後に追加する
     *
     * @return	受け付けたら true、dispose() 済みなら false
     */
    public boolean invoke(Runnable operation) {
        synchronized (m_lock) {
            if (m_disposed) {
                return false;
            }
            m_operations.addLast(operation);
            m_lock.notifyAll();
        }
        return true;
    }

    // ====================================================================================
    // - Protected Methods
    // ====================================================================================
    protected boolean isPausingOperations() {
        synchronized (m_lock) {
            return m_pausing;
        }
    }

    // 一時停止中はキューの処理を取り出さない (実行中の処理は最後まで実行する)
    protected void pauseOperations(boolean pausing) {
        synchronized (m_lock) {
            m_pausing = pausing;
            // Without this notify, clearing the pause would not wake a worker blocked in wait
            // until something else was queued.
            m_lock.notifyAll();
        }
    }

    /**
     * 直前の処理を終えたところで、続く処理をまとめて一つの操作とするか。
     * まとめない場合、デリゲートのフックは処理ごとに呼ばれます。
     *
     * @param beganAt	まとめている操作を始めた時刻 (UTC mills)
     */
    protected boolean continuesOperation(long beganAt) {
        // Returning false gives every run its own begin and end hook pair; subclasses override
        // this to merge runs.
        return false;
    }

    // ====================================================================================
    // - Private Methods
    // ====================================================================================
    private void runOperations() {
        boolean inOperation = false;
        long beganAt = 0;

        while (true) {
            Runnable operation;
            synchronized (m_lock) {
                // Waits only while not disposed and either paused or empty; disposal ends the wait
                // regardless of the pause flag.
                while (!m_disposed && (m_pausing || m_operations.isEmpty())) {
                    try {
                        m_lock.wait();
                    }
                    catch (InterruptedException ex) {
                        // An interrupt is only logged, and the loop re-checks its condition and
                        // waits again.
                        CmLog.error(ex, "NsInvoker interrupted.");
                    }
                }
                // The queue can be empty here only after dispose, because the wait loop otherwise
                // keeps waiting.
                if (m_operations.isEmpty()) {
                    break; // disposed
                }
                operation = m_operations.removeFirst();
            }

            // Read once per run so that the begin and end hooks of this run go to the same
            // delegate even if setDelegate is called meanwhile.
            INsInvokerDelegate delegate = m_delegate;
            if (!inOperation) {
                inOperation = true;
                // beganAt is the time of a group's first run and is passed to continuesOperation
                // for every later run in the group.
                beganAt = System.currentTimeMillis();
                if (null != delegate) {
                    delegate.invokerWillBeginOperation(this);
                }
            }

            try {
                operation.run();
            }
            catch (Throwable ex) {
                CmLog.error(ex, "NsInvoker: operation failed.");
            }

            boolean continues;
            synchronized (m_lock) {
                // Short-circuiting means continuesOperation is asked only when not paused and more
                // work is queued. Example: with A and B queued and an override returning true, the
                // hooks go begin, A, B, end.
                continues = !m_pausing && !m_operations.isEmpty() && continuesOperation(beganAt);
            }
            if (!continues) {
                inOperation = false;
                if (null != delegate) {
                    delegate.invokerDidEndOperation(this);
                }
            }
        }

        // Called on the worker thread after the queue has drained, once per invoker.
        INsInvokerDelegate delegate = m_delegate;
        if (null != delegate) {
            delegate.onInvokerDisposed();
        }
    }
}
