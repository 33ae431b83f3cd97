/*
 * Runs app work on either the UI thread or a background task through CmBackgroundTaskManager, and
 * uses a separate watcher thread to show a wait screen for long background work and to fire idle
 * listeners. initialize must be called first, on the thread that is to count as the UI thread,
 * because the constructor records that thread and creates the Handler there. getInstance returns
 * null before initialize and after terminate. The watcher sleeps 500 ms between passes (100 ms
 * while the wait screen is up) and reads the shared tick, suppress and hold fields that the public
 * methods write. Blocking calls wait on a CountDownLatch until the other thread stores its result
 * or error.
 */
package com.zenvitec.cm;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;

/**
 * UIとは別スレッドでバックグラウンド処理を.
 * 
 * UIとは別スレッドでバックグラウンドタスクを行う。
 * 処理が長くなる可能性のあるタスクはメインスレッドではなく、
 * バックグラウンドで行うべきである。
 * また、バックグラウンドでのタスクの進行状態をUIが待っている
 * 場合、スクリーンをマスクして背景と前面というレイヤーをわける
 * ことができる。
 * 
 * 現在のタスクはwatcherスレッドと１対１ではなく、watcherスレッ
 * ドで発行されたタスクは別スレッドで処理される。
 * そして、タスクの移譲は、CmBackgroundTaskManagerが担当する。
 */
public class CmTaskManager {
    /**
     * Single shared manager, set by the first initialize and cleared by terminate or when the
     * watcher thread is interrupted.
     */
    private static CmTaskManager _instance = null;

    /** バックグラウンドで実行されるタスク **/
    public interface ICancellable {
        /** タスクをキャンセルする **/
        boolean cancel(String cancelKey);

        /** タスクをキャンセルできるか **/
        boolean isCancellable(String cancelKey);
    }

    /** 待ち画面のインターフェース **/
    public interface IWaitingScreen {
        /** 待ち画面を開始する **/
        void start(boolean asBackground);

        /** 待ち画面を終了する **/
        void end();
    }

    /** アイドルプロセスを受け取るインターフェース **/
    public interface IOnIdleProcess {
        void onIdle();
    }

    final private long _idleInterval = 3000; // 何ミリ秒でアイドルとみなすか.
    /**
     * Watcher sleep between passes while no wait screen is requested.
     */
    final private long _watchInterval = 500;
    /**
     * Watcher sleep while the wait screen is up, so it is ended soon after the task finishes.
     */
    final private long _watchIntervalFrequent = 100;
    /**
     * Delay before the wait screen appears; it is restored here each time the screen is started.
     */
    final private long _waitDefaultScreenDelay = 2500;
    /**
     * Start time of the running background task, or -1 when none; the watcher shows the screen
     * once now minus this exceeds _waitScreenDelay.
     */
    private long _backgroundTaskTick = -1;
    /**
     * Nesting count; each suppressWaitScreen(true) needs a matching false, and while it is above 0
     * no screen is started and an open one is ended.
     */
    private int _suppressWaitScreen = 0;
    /**
     * Keeps a forced screen up with no background task running, until revokeWaitScreenNow or
     * backgroundTaskFinished clears it.
     */
    private boolean _holdWaitScreen = false;
    /**
     * isBusy sets this to 0 whenever it reports busy, so the next background tick shows the screen
     * on the first watcher pass instead of after 2500 ms.
     */
    private long _waitScreenDelay = _waitDefaultScreenDelay;

    private IWaitingScreen _waitScreen;
    private ICmAppLowMemory _appLowMemory; // メモリ不足通知

    private Thread _uiThread = null;
    /**
     * Count of setBusy(true) calls not yet matched by setBusy(false); any value above 0 makes the
     * manager busy.
     */
    private int _busy;
    /**
     * Last activity time; the manager counts as idle once more than _idleInterval (3000 ms) has
     * passed since it with nothing busy.
     */
    private long _lastAccessed = System.currentTimeMillis();
    /**
     * Watcher loop condition; terminate and an interrupt of the watcher set it to false.
     */
    private boolean _alive = true;

    private CmMemoryInfo _memoryInfo = new CmMemoryInfo();
    /**
     * Bound to the looper of the thread that constructs the manager, so posted runnables run on
     * that UI thread.
     */
    private Handler _handler = new Handler();

    /**
     * Guarded by synchronizing on the list itself; listeners run in registration order inside a
     * background task.
     */
    private final List<IOnIdleProcess> _onIdles = new ArrayList<IOnIdleProcess>();

    private CmBackgroundTaskManager _backgroundTaskManager = new CmBackgroundTaskManager();
    private WaitScreenWatcherRunnable _watcherRunnable;
    private Thread _watcher;

    // ** static method
    public static void initialize(IWaitingScreen waitScreen, ICmAppLowMemory appLowMemory) {
        if (_instance == null) {
            _instance = new CmTaskManager();
            _instance._waitScreen = waitScreen;
            _instance._appLowMemory = appLowMemory;
        }
    }

    /**
     * The watcher thread is not interrupted here; it stops when it next tests _alive at the top of
     * its loop.
     */
    public static void terminate() {
        if (_instance != null) {
            _instance._alive = false;
            _instance._backgroundTaskManager.terminate();
            _instance._waitScreen = null;
            _instance = null;
        }
    }

    public static CmTaskManager getInstance() {
        return _instance;
    }

    /**
     * The calling thread becomes the UI thread for isUIThread and runOnUIThread, and the watcher
     * starts at once.
     */
    private CmTaskManager() {
        this._uiThread = Thread.currentThread();
        this._watcherRunnable = new WaitScreenWatcherRunnable();
        this._watcher = new Thread(_watcherRunnable, "CmTaskManager.Watcher");

        _watcher.start();
    }

    public Handler getHandler() {
        return CmTaskManager.getInstance()._handler;
    }

    public CmBackgroundTaskManager getBackgroundTaskManager() {
        return this._backgroundTaskManager;
    }

    /**
     * アイドル状態になった時の処理を追加する.
     * 
     * 一定間隔でアイドル(操作が行われていない状態)の監視を行います。
     * アイドルとみなされた場合、登録された処理が実行されます。
     * 
     * @param listener
     * 　　登録する処理
     */
    public void addOnIdleListener(IOnIdleProcess listener) {
        synchronized (_onIdles) {
            _onIdles.add(listener);
        }
    }

    /**
     * アイドル処理をクリアする.
     * 
     * 呼び出し時、登録されたアイドル処理を削除します。
     * 
     * @param listener
     *            取り消すアイドル処理
     */
    public void removeOnIdleListener(IOnIdleProcess listener) {
        synchronized (_onIdles) {
            _onIdles.remove(listener);
        }
    }

    // ** public method
    // wait screenを強制的に表示させる
    public void invokeWaitScreenNow() {
        // Shows the wait screen immediately instead of waiting out the delay, unless it is
        // suppressed.
        _watcherRunnable.invokeWaitScreen();
    }

    // 強制的に表示されたwait screenを解除する
    public void revokeWaitScreenNow() {
        // Only clears the hold; the watcher ends the screen on its next pass if no background task
        // tick is set.
        _holdWaitScreen = false;
    }

    // static/privateメソッド
    // アイドル時に合わせてメモリを点検し、メモリ不足時、アプリに通知する
    private void checkMemory() {
        // Runs on the background task after the idle listeners; the low-memory callback is
        // delivered on the UI thread, and this thread blocks until it returns.
        if (!_memoryInfo.checkMemory()) {
            safeRunOnUIThread(new Runnable() {

                @Override
                public void run() {
                    if (_appLowMemory != null) {
                        _appLowMemory.onApplicationLowMemory();
                    }
                }
            });
        }
    }

    // アイドル時に呼び出されるプロセス
    // 登録のあるリスナに対して、アイドルプロセス（アプリ作者がアイドル時に
    // 行いたい処理）が実行される
    private void onIdle() {
        // Called on the watcher thread, which blocks in runOnUIThread until the UI thread has run
        // the check below.
        try {
            synchronized (_onIdles) {
                if (_onIdles.size() == 0) {
                    // With no listeners, touch restarts the 3000 ms idle timer, so the next idle
                    // check comes no sooner than 3 s later.
                    touch();
                    return;
                }
            }

            final long since = System.currentTimeMillis();
            runOnUIThread(new Runnable() { // [tasks] main taskとして実行する

                @Override
                public void run() {

                    final long touchTime = 500; // 500[ms]以内に実行されていないと、idle処理を実行しない.

                    // If the UI thread took more than 500 ms to run this post, the idle work is
                    // skipped. For example, a post made at t that runs at t+700 is skipped. touch
                    // is not called then, so the watcher tries again on its next pass.
                    if (System.currentTimeMillis() - since > touchTime) { // インターバルを満たさない場合
                        CmLog.info("maybe busy... skip idle process.");
                    }
                    else {
                        try {
                            runOnBackground(new Runnable() { // [tasks] background taskとして実行する
                                @Override
                                public void run() {
                                    // Listeners run while holding the list lock, so add or remove
                                    // calls from other threads wait until every listener has run.
                                    // An exception from one listener is logged and the rest still
                                    // run.
                                    synchronized (_onIdles) {
                                        int ci = _onIdles.size();
                                        for (int i = 0; i < ci; i++) {
                                            try {
                                                _onIdles.get(i).onIdle();
                                            }
                                            catch (Throwable e) {
                                                CmLog.error(e, "onIdle caught an exception.");
                                            }
                                        }
                                    }
                                    checkMemory();
                                    // Resets the idle timer after the idle work, so it repeats at
                                    // most about every 3 s.
                                    touch();
                                }
                            });
                        }
                        catch (Throwable e) {
                            // A failure to queue the background task is logged here, and the idle
                            // timer is not reset.
                            CmLog.error(e, "onIdle cannot executed.");
                        }
                    }
                }
            });
        }
        catch (Throwable e) {
            CmLog.error(e, "onIdle could not be started.");
        }
    }

    // ** public method

    /**
     * タスクが処理中かどうかの確認.
     * 
     * 
     * @return UI、バックグランドのどちらかのスレッドが処理中かの有無
     */
    public boolean isBusy() {
        // Busy means nested setBusy calls or a busy background manager. Reporting busy also zeroes
        // the wait-screen delay as a side effect.
        synchronized (this) {
            if (_busy > 0 || getBackgroundTaskManager().isBusy()) {
                _waitScreenDelay = 0;
                return true;
            }
            return false;
        }
    }

    /**
     * cancelKeyに対して、cancelKeyが該当するジョブ(またはジョブなし)か.
     */
    public boolean isIdleOrCancellable(String cancelKey) {
        synchronized (this) {
            // UI-side busy work has no cancel key, so it always counts as not cancellable.
            if (_busy > 0)
                return false;
            return getBackgroundTaskManager().isIdleOrCancellable(cancelKey);
        }
    }

    /**
     * Nested locking is fine because isBusy re-enters the same monitor on this.
     */
    private boolean _isIdling() {
        synchronized (this) {
            if (!isBusy() && (System.currentTimeMillis() - _lastAccessed) > _idleInterval) {
                return true;
            }
            return false;
        }
    }

    /**
     * 処理が開始・終了の度にこのメソッドが呼び出されます。
     * 処理開始のタイミングでbusyにします。
     * 処理の終了時、すべての処理が終わってから呼び出します。
     * 
     * この処理を経ることで、watcherでアイドル状態の確認などを行える
     * 
     * @param busy
     *            true:　処理開始, false: 処理の終了
     */
    public void setBusy(boolean busy) {
        synchronized (this) {
            if (busy) {
                _busy++;
            }
            else {
                --_busy;
                assert (_busy >= 0);
                if (_busy < 0)
                    _busy = 0;
            }
            _lastAccessed = System.currentTimeMillis();
        }
    }

    /**
     * 現在の時間にする
     * 
     * 現在の時間にすることで、アイドルになるまでに時間がかかり、 アイドルの処理が行われなくなります
     */
    public void touch() {
        _lastAccessed = System.currentTimeMillis();
    }

    /**
     * フラグをバックグラウンド処理に切り替える
     */
    void backgroundTaskBegining() {
        // The start of a background task also counts as activity, which delays idle detection.
        _backgroundTaskTick = _lastAccessed = System.currentTimeMillis();
    }

    /**
     * フラグをUI処理に切り替える
     */
    void backgroundTaskFinished() {
        // Clearing both the tick and the hold lets the watcher end a shown screen on its next pass
        // unless it was requested again.
        _backgroundTaskTick = -1;
        _holdWaitScreen = false;
    }

    /**
     * UIスレッドかどうかの判別
     * 
     * @return UIスレッド(TRUE), それ以外のスレッド(FALSE)
     */
    public boolean isUIThread() {
        return (Thread.currentThread() == this._uiThread);
    }

    public boolean isBackgroundThread() {
        return getBackgroundTaskManager().isBackgroundThread();
    }

    public void suppressWaitScreen(boolean suppress) {
        if (suppress) {
            ++_suppressWaitScreen;
        }
        else {
            --_suppressWaitScreen;
            // When the last suppression is released on a background thread, the tick restarts, so
            // the screen delay counts from now. Without this, a task that began 5 s earlier would
            // show the screen on the very next pass.
            if (_suppressWaitScreen == 0 && isBackgroundThread()) {
                backgroundTaskBegining();
            }
        }
    }

    public void setWaitScreen(IWaitingScreen waitScreen) {
        _waitScreen = waitScreen;
    }

    /**
     * UIスレッドでメソッドを実行し、終了を待ちます。
     * 
     * @param runnable 実行する処理
     * @throws Exception
     */
    public void runOnUIThread(Runnable runnable) throws Exception {
        // On the UI thread the runnable runs inline, because posting and then waiting on the same
        // thread could never finish. Elsewhere the caller blocks until the UI thread runs it, and
        // any exception it throws is rethrown to the caller.
        if (Thread.currentThread() == _uiThread) {
            runnable.run();
        }
        else {
            SyncVoidTask task = new SyncVoidTask(runnable);
            _handler.post(task);
            task.await();
        }
    }

    /**
     * UIスレッドで処理し、callableの戻り値を返します
     * @param callable
     *         実行する処理
     * @throws Exception
     */
    public <V> V runOnUIThread(Callable<V> callable) throws Exception {
        if (Thread.currentThread() == _uiThread) {
            return callable.call();
        }
        else {
            SyncTask<V> task = new SyncTask<V>(callable);
            _handler.post(task);
            return task.await();
        }
    }

    /**
     * Same as runOnUIThread, but the exception is logged and false is returned instead.
     */
    public boolean safeRunOnUIThread(Runnable runnable) {
        try {
            runOnUIThread(runnable);
        }
        catch (Exception e) {
            CmLog.error(e);
            return false;
        }
        return true;
    }

    /**
     * Returns null on failure, which cannot be told apart from a callable that returned null.
     */
    public <V> V safeRunOnUIThread(Callable<V> callable) {
        V result = null;

        try {
            result = runOnUIThread(callable);
        }
        catch (Exception e) {
            CmLog.error(e);
        }
        return result;
    }

    /**
     * On the UI thread the runnable has finished before this returns; elsewhere this returns right
     * after posting, without waiting.
     */
    public void runOnUIThreadAsync(Runnable runnable) {
        if (Thread.currentThread() == _uiThread) {
            runnable.run();
        }
        else {
            _handler.post(runnable);
        }
    }

    public boolean safeRunOnUIThreadAsync(Runnable runnable) {

        try {
            runOnUIThreadAsync(runnable);
        }
        catch (Exception e) {
            CmLog.error(e);
            return false;
        }
        return true;
    }

    /**
     * Always posts, even from the UI thread. Returns false if postDelayed reports failure or
     * throws.
     */
    public boolean safeRunOnUIThreadAsync(Runnable runnable, long delayMillis) {

        boolean result = false;
        try {
            result = _handler.postDelayed(runnable, delayMillis);
        }
        catch (Exception e) {
            CmLog.error(e);
        }
        return result;
    }

    public void runOnBackground(Runnable runnable) {
        this.getBackgroundTaskManager().beginTask(runnable, null, null);
    }

    public void runOnBackground(Runnable runnable, IOnCompleted onCompleted) {
        this.getBackgroundTaskManager().beginTask(runnable, null, onCompleted);
    }

    public void runOnBackground(Runnable runnable, ICancellable cancellable, IOnCompleted onCompleted) {
        this.getBackgroundTaskManager().beginTask(runnable, cancellable, onCompleted);
    }

    public boolean safeRunOnBackground(Runnable runnable) {
        try {
            this.runOnBackground(runnable);
            return true;
        }
        catch (CmBackgroundTaskManager.CmTaskBusyException e) {
            return false;
        }
        catch (Throwable e) {
            CmLog.error(e, "safeRunOnBackground error.");
            return false;
        }
    }

    public void cancelAndRunOnBackground(String cancelKey, Runnable runnable, ICancellable cancellable, IOnCompleted onCompleted) {
        this.getBackgroundTaskManager().cancelAndRunOnBackground(cancelKey, runnable, cancellable, onCompleted);
    }

    public void cancelAndRunOnBackground(String cancelKey, Runnable runnable, IOnCompleted onCompleted) {
        this.getBackgroundTaskManager().cancelAndRunOnBackground(cancelKey, runnable, null, onCompleted);
    }

    public void cancelAndRunOnBackground(String cancelKey, Runnable runnable) {
        this.getBackgroundTaskManager().cancelAndRunOnBackground(cancelKey, runnable, null, null);
    }

    /**
     * バックグラウンドでの処理を必ず開始する。
     */
    public void ensureRunOnBackground(Runnable runnable, ICancellable cancellable, IOnCompleted onCompleted) {
        this.getBackgroundTaskManager().ensureBeginTask(runnable, cancellable, onCompleted);
    }

    /**
     * If the cancel-and-run call is refused as busy, the same task is queued through
     * ensureBeginTask; the cancel key plays no part in that fallback.
     */
    public void cancelAndEnsureRunOnBackground(String cancelKey, Runnable runnable, ICancellable cancellable, IOnCompleted onCompleted) {
        // TODO 汚いロジック。ここの処理もCmBackgroundTaskManager内で行うべきか？
        try {
            this.getBackgroundTaskManager().cancelAndRunOnBackground(cancelKey, runnable, cancellable, onCompleted);
        }
        catch (CmBackgroundTaskManager.CmTaskBusyException e) {
            this.getBackgroundTaskManager().ensureBeginTask(runnable, cancellable, onCompleted);
        }
    }

    /**
     * バックグラウンドで処理し、呼び出し元スレッドを終了までwaitさせる.
     */
    public <T> T runModalOnBackground(Callable<T> callable) throws Throwable {
        // Blocking the UI thread on background work is refused.
        if (this.isUIThread()) {
            throw new IllegalThreadStateException("runModalOnBackground called from ui thread.");
        }

        final ModalInfo<T> mi = new ModalInfo<T>();

        ensureRunOnBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // The result and error are written before countDown, and the latch makes them
                    // visible to the waiting caller after await.
                    mi.result = callable.call();
                }
                catch (Throwable e) {
                    CmLog.error(e);
                    mi.e = e;
                }
                finally {
                    mi.countDownLatch.countDown();
                }
            }
        }, null, null);

        mi.await();
        if (mi.e != null) {
            // The callable's exception is logged on the background thread and then rethrown to the
            // caller.
            throw mi.e;
        }
        return mi.result;
    }

    /**
     * バックグラウンドで処理し、呼び出し元スレッドを終了までwaitさせる.
     */
    public boolean runModalOnBackground(Runnable runnable) {
        if (this.isUIThread()) {
            throw new IllegalThreadStateException("runModalOnBackground called from ui thread.");
        }

        final ModalInfo<Boolean> mi = new ModalInfo<Boolean>();

        ensureRunOnBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                    mi.result = true;
                }
                catch (Throwable e) {
                    CmLog.error(e);
                    mi.e = e;
                }
                finally {
                    mi.countDownLatch.countDown();
                }
            }
        }, null, null);

        boolean result = true;
        try {
            mi.await();
        }
        catch (InterruptedException e) {
            CmLog.error(e);
            result = false;
        }
        if (mi.e != null) {
            return false;
        }
        return result;
    }


    public interface IFinish {
        /**
         * 処理を終了する.
         * 待機中の呼び出し元スレッドを解除する
         */
        void finish();
    }


    /**
     * Shared between the caller and the background task; the caller reads its fields only after
     * the latch opens.
     */
    private static class ModalInfo<T>
    {
        public T result;
        public Throwable e = null;
        protected CountDownLatch countDownLatch = new CountDownLatch(1);

        public void await() throws InterruptedException {
            countDownLatch.await();
        }
    }

    /**
     * Passed to the IModal as its IFinish. Calling finish again after the first time has no
     * further effect, because the latch is already at zero.
     */
    private static class FinishModal<T> extends ModalInfo<T> implements IFinish {
        /**
         *  終了処理.
         *  待機中のスレッドをカウントダウンして解除する
         */
        @Override
        public void finish() {
            countDownLatch.countDown();
        }
    }

    public interface IModal<T> {
        /**
         * runModalUntilFinishedOnBackgroundを使うときに、callback的な処理として使う。
         * バックグラウンドで行いたい処理が含まれている。
         * @param finish 処理の終了時に呼び出す
         * @return 処理結果
         */
        T run(IFinish finish);
    }

    /**
     * 呼び出し元スレッドを待たせつつ、バックグラウンドで処理を遂行.
     * 遂行したいバックグランドの処理の中に IFinish finishが含まれてる
     * run処理の中で finishを明示的に実行後、runModalUntilFinishedOnBackgroundを終わらせる
     * @param modal
     *          実行されたい IModal
     */
    public <T> T runModalUntilFinishedOnBackground(final IModal<T> modal) throws Throwable {
        if (this.isUIThread()) {
            throw new IllegalThreadStateException("runModalOnBackground called from ui thread.");
        }
        if (this.isBackgroundThread()) {
            throw new IllegalThreadStateException("runModalOnBackground called from taskManager thread.");
        }

        final FinishModal<T> mi = new FinishModal<T>();
        ensureRunOnBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    mi.result = modal.run(mi);
                }
                catch (Throwable e) {
                    CmLog.error(e);
                    mi.e = e;
                    mi.countDownLatch.countDown();
                }
            }
        }, null, null);

        // Checked right after queuing, before the task has likely run, so a later exception from
        // modal.run is not rethrown; the caller waits until finish() is called or modal.run throws.
        if (mi.e != null) {
            throw mi.e;
        }
        // Waits until modal calls finish() or throws an exception.
        mi.countDownLatch.await();
        return mi.result;
    }

    public ScheduledFuture<?> requestRunOnBackground(Runnable runnable) {
        // Zero delay and no completion callback; the future comes from the background manager.
        return getBackgroundTaskManager().requestTask(runnable, 0L, null);
    }

    public ScheduledFuture<?> requestRunOnBackground(Runnable runnable, long delay, IOnCompleted onCompleted) {
        return getBackgroundTaskManager().requestTask(runnable, delay, onCompleted);
    }

    public ScheduledFuture<?> requestRunOnBackgroundEx(Runnable runnable, long delay, IOnCompleted onCompleted) {
        return getBackgroundTaskManager().requestTaskEx(runnable, delay, onCompleted);
    }

    /**
     * Task用Class。
     */
    public class SyncTask<V> implements Runnable {

        Callable<V> _target;
        Exception _ex = null;
        V _result;
        CountDownLatch _latch = new CountDownLatch(1);

        SyncTask(Callable<V> target) {
            _target = target;
        }

        public void run() {
            try {
                _result = _target.call();
            }
            catch (Exception e) {
                this._ex = e;
            }
            finally {
                _latch.countDown();
            }
        }

        public V await() throws Exception {
            _latch.await();
            if (_ex != null) {
                throw _ex;
            }
            else {
                return _result;
            }
        }
    }

    /**
     * A constructor cannot pass this to super, so _target is set to this afterwards; that way the
     * inherited run calls call, which runs the wrapped Runnable.
     */
    class SyncVoidTask extends SyncTask<Void> implements Callable<Void> {

        Runnable _runnable;

        SyncVoidTask(Runnable target) {
            super(null);
            _target = this;
            _runnable = target;
        }

        @Override
        public Void call() throws Exception {
            _runnable.run();
            return null;
        }
    }

    class WaitScreenWatcherRunnable implements Runnable {
        private final Object mWaitScreenLock = new Object();
        /**
         * Current sleep length, switched between the normal and frequent intervals by
         * showOrHideWaitScreen and invokeWaitScreen.
         */
        long wInterval = _watchInterval; // 待ち時間を設定する
        /**
         * True from the moment this watcher, or invokeWaitScreen, starts the screen until the
         * watcher ends it.
         */
        private boolean mRequestWaitScreen = false;

        @Override
        public void run() {
            while (true == _alive) {
                try {
                    Thread.sleep(wInterval);
                    // Idle checks run only when the wait-screen step reports nothing to do, so
                    // idle work never starts while a background task is tracked.
                    if (!showOrHideWaitScreen()) {
                        if ((true == _isIdling())) {
                            onIdle();
                        }
                    }
                }
                catch (InterruptedException e) {
                    CmLog.info("idle watcher was terminated.");
                    // An interrupt drops the shared instance and stops the loop.
                    _instance = null;
                    _alive = false;
                    break;
                }
                catch (Throwable e) {
                    // Other errors are logged and the loop keeps running.
                    CmLog.error(e, "watcher process caught an exception.");
                }
            }
        }

        /**
         * Returns false only when no screen is requested and there is no unsuppressed background
         * tick. For example, with a tick at 10000 and a delay of 2500, a pass at 12600 sees 2600 >
         * 2500 and starts the screen. The screen ends once nothing holds it and no tick is set, or
         * as soon as it is suppressed.
         */
        private boolean showOrHideWaitScreen() {
            synchronized (mWaitScreenLock) {
                if (this.mRequestWaitScreen) {
                    if ((!_holdWaitScreen && _backgroundTaskTick == -1) || _suppressWaitScreen > 0) {
                        mRequestWaitScreen = false;
                        wInterval = _watchInterval;
                        _waitScreen.end();
                    }
                }
                else if (_backgroundTaskTick != -1 && _suppressWaitScreen == 0) {
                    if ((System.currentTimeMillis() - _backgroundTaskTick) > _waitScreenDelay) {
                        _waitScreenDelay = _waitDefaultScreenDelay;
                        mRequestWaitScreen = true;
                        wInterval = _watchIntervalFrequent;
                        _waitScreen.start(true);
                    }
                }
                else {
                    return false;
                }
            }

            return true;
        }

        /**
         * When called from a background task thread, no hold is set, so the screen ends once that
         * task clears its tick. From any other thread, the hold keeps the screen up until it is
         * revoked.
         */
        public void invokeWaitScreen() {
            synchronized (mWaitScreenLock) {
                if (_suppressWaitScreen == 0) {
                    _waitScreenDelay = _waitDefaultScreenDelay;
                    this.mRequestWaitScreen = true;
                    if (!isBackgroundThread())
                        _holdWaitScreen = true;
                    wInterval = _watchIntervalFrequent;
                    _waitScreen.start(true);
                }
            }
        }
    }

    public interface IOnCompleted {
        void onCompleted(Throwable e);
    }
}
