/*
 * Checks the direction invokers and the manager's detach from the outside, recording what runs and
 * in what order. Recorder gathers the delegate hooks and the queued operations in one list and
 * opens a latch when the invoker reports itself disposed. Each test waits on that latch or on
 * drain before it reads the results, because the work runs on the invoker's own worker and not on
 * the test thread. drain depends on the invoker running its queue in order: a marker queued last
 * can only run after everything queued before it.
 */
package com.zenvitec.ns.direction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The direction manager's invokers: one worker each, in order, held while paused, closed by dispose. */
public class DirectionInvokerTest {

    /** Records the delegate hooks and the operations in the order they happen. */
    static class Recorder implements INsInvokerDelegate {
        /**
         * Synchronized because the worker thread adds to this list while the test thread later
         * compares it.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Counted down only by onInvokerDisposed, so awaiting it means the last expected event has
         * already been recorded.
         */
        final CountDownLatch disposed = new CountDownLatch(1);

        public void invokerWillBeginOperation(NsInvoker invoker) { events.add("begin"); }
        public void invokerDidEndOperation(NsInvoker invoker) { events.add("end"); }
        public void onInvokerDisposed() { events.add("disposed"); disposed.countDown(); }

        Runnable op(final String name) {
            return new Runnable() { public void run() { events.add(name); } };
        }
    }

    @Test
    public void operationsRunInOrderEachWrappedByTheHooks() throws Exception {
        NsRecvInvoker invoker = new NsRecvInvoker(1000);
        Recorder r = new Recorder();
        invoker.setDelegate(r);

        assertTrue(invoker.invoke(r.op("a")));
        assertTrue(invoker.invoke(r.op("b")));
        assertTrue(invoker.invoke(r.op("c")));
        // dispose comes right after the three operations are queued, and all three are still
        // expected to run before "disposed".
        invoker.dispose();

        assertTrue(r.disposed.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("begin", "a", "end", "begin", "b", "end", "begin", "c", "end", "disposed"), r.events);
    }

    @Test
    public void pauseHoldsTheQueueAndLogModeGroupsWhatWaited() throws Exception {
        NsRecvInvoker invoker = new NsRecvInvoker(1000);
        Recorder r = new Recorder();
        invoker.setDelegate(r);

        // Paused before anything is queued, so both operations wait in the queue instead of
        // running.
        invoker.pause(true);
        assertTrue(invoker.isPausing());
        invoker.setLogMode(true);
        invoker.invoke(r.op("a"));
        invoker.invoke(r.op("b"));
        // Gives the worker 200 ms in which it could run something if the pause were not holding
        // it.
        Thread.sleep(200);
        assertTrue("nothing runs while paused", r.events.isEmpty());

        // The resume and the dispose both come before the wait, so the worker drains what waited
        // and then reports its disposal.
        invoker.pause(false);
        invoker.dispose();

        assertTrue(r.disposed.await(5, TimeUnit.SECONDS));
        // In log mode the operations that waited form one operation for the delegate.
        assertEquals(Arrays.asList("begin", "a", "b", "end", "disposed"), r.events);
    }

    @Test
    public void disposeRefusesNewWorkFinishesAcceptedWorkAndCallsBack() throws Exception {
        NsRecvInvoker invoker = new NsRecvInvoker(1000);
        Recorder r = new Recorder();
        invoker.setDelegate(r);

        invoker.pause(true);
        invoker.invoke(r.op("accepted"));
        invoker.dispose();
        // After dispose, invoke returns false and the operation never runs, so "refused" is
        // missing from the expected list.
        assertFalse(invoker.invoke(r.op("refused")));

        assertTrue(r.disposed.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("begin", "accepted", "end", "disposed"), r.events);

        // The send invoker follows the same refusal rule; only the return of invoke is checked
        // here, with no delegate set.
        NsSendInvoker send = new NsSendInvoker();
        send.dispose();
        assertFalse(send.invoke(r.op("refused")));
    }

    @Test
    public void aGracefulDetachCallsBackOnceAfterTheDetach() throws Exception {
        NsDirectionManager manager = new NsDirectionManager(null);
        manager.m_receiveInvoker.setDelegate(null);	// its hooks use the app's task manager, not made here
        final AtomicInteger calls = new AtomicInteger();
        manager.m_sendInvoker.pauseOperations(true);	// the detach waits behind the sends before it
        manager.detachBooth(false, "booth", new Runnable() {
            public void run() { calls.incrementAndGet(); }
        });
        // The receive side has run everything queued so far, yet the callback count is still zero
        // while the sends are held.
        drain(manager.m_receiveInvoker);
        assertEquals("not before the detach", 0, calls.get());

        manager.m_sendInvoker.pauseOperations(false);
        // After the sends resume and drain, the callback has run exactly once.
        drain(manager.m_sendInvoker);
        assertEquals(1, calls.get());
        manager.m_sendInvoker.dispose();
        manager.m_receiveInvoker.dispose();
    }

    /** Returns once the invoker has run the work it accepted before. */
    static void drain(NsInvoker invoker) throws InterruptedException {
        final CountDownLatch ran = new CountDownLatch(1);
        // invoke must accept the marker; a disposed invoker would return false here and fail the
        // test before the wait.
        assertTrue(invoker.invoke(new Runnable() { public void run() { ran.countDown(); } }));
        // A five-second bound, so an invoker that stops running work fails the test instead of
        // hanging it.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }
}
