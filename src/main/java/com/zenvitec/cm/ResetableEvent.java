/*
 * Models a wait event on a Semaphore whose available permit means signalled. waitOne blocks for a
 * permit; in auto-reset mode it then drains all permits so the next waiter blocks, otherwise it
 * puts the permit back so later waiters also pass.
 */
package com.zenvitec.cm;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class ResetableEvent {

    private boolean mAutoReset;
    private Semaphore mSemaphore;

    public ResetableEvent(boolean initialState, boolean autoReset) {
        mAutoReset = autoReset;
        mSemaphore = new Semaphore(1, false);
        if (initialState == false) {
            mSemaphore.drainPermits();
        }
    }

    /**
     * Each call adds one permit, so repeated sets stack until a drain clears them.
     */
    public void set() {
        mSemaphore.release(1);
    }

    // false になるのを明示的に指定する。リセットしたい時に。
    public void reset() {
        mSemaphore.drainPermits();
    }

    public void waitOne() throws InterruptedException {
        mSemaphore.acquire(1); // waitダス
        if (mAutoReset) {
            mSemaphore.drainPermits(); // resetダス
        } else {
            mSemaphore.release();
        }
    }

    public boolean waitOne(long millis) throws InterruptedException {
        boolean ret = true;
        if (mSemaphore.tryAcquire(1, millis, TimeUnit.MILLISECONDS) == false) {
            ret = false;
        } else if (mAutoReset) {
            mSemaphore.drainPermits(); // resetダス
        } else {
            mSemaphore.release();
        }

        return ret;
    }

}
