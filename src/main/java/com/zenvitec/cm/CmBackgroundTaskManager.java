/*
 * Runs client tasks on one scheduled background thread and tracks which task is current. While a
 * task runs, a second request from another thread is either rejected or queued. _currentTask and
 * _waitingCount are read and written under the monitor of the CmTaskManager singleton. A request
 * made from the background thread itself while busy runs inline as a nested task, with the
 * previous current task saved and restored around it. Each task is wrapped in a BGTask, which
 * records the running thread, captures any exception, reports it through IOnCompleted and notifies
 * CmTaskManager as it begins and finishes.
 */
package com.zenvitec.cm;

import com.zenvitec.cm.CmTaskManager.ICancellable;
import com.zenvitec.cm.CmTaskManager.IOnCompleted;

import java.security.InvalidParameterException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CmBackgroundTaskManager {
	
	/**
	 * This is an inner class, so _bgThread and _currentTask in its code are the enclosing
	 * manager's fields.
	 */
	class BGTask implements Runnable, ICancellable {
		Runnable _runnable;
		Throwable _ex;
		IOnCompleted _completed;
		ICancellable _cancellable;
		CmBackgroundTaskManager _taskManager;
		
		public BGTask(Runnable runnable, IOnCompleted completed, CmBackgroundTaskManager taskManager) {
			_runnable = runnable;
			_completed = completed;
			_cancellable = null;
			_taskManager = taskManager;
			_ex = null;
		}
		public BGTask(Runnable runnable, ICancellable cancellable, IOnCompleted completed, CmBackgroundTaskManager taskManager) {
			this(runnable, completed, taskManager);
			_cancellable = cancellable;
		}
		
		@Override
		public void run() {
			// Remembers the previous _bgThread so the finally block can put it back, which keeps
			// an enclosing task's value intact after a nested inline run.
			Thread orgThread = _bgThread;
			try {
				_taskManager.taskBegining(this);
				_bgThread = Thread.currentThread();
				_ex = null;
				_runnable.run();
			}
			catch (Throwable e) {
				_ex = e;
				// callback completedをnullに設定してきたクライアントは、自力でハンドルするものとする。
				if (_completed == null) {
					CmLog.error(e, "CmBackgroundTaskManager caught an exception and it will not be handled.");
				}
			}
			finally {
				try {
					// completed通知のなかで発生した例外ははゴミなので破棄する。
					if (_completed != null) {
						_completed.onCompleted(_ex);
						// Clearing _ex after a callback that returns normally means runSynchronous
						// rethrows only when no callback took the exception.
						_ex = null;
					}
				}
				catch (Throwable ex) {
					CmLog.error(ex, "CmBackgroundTaskManager-IOnCompleted caught an exception.");
				}
				finally {
					// taskFinished clears _currentTask only if it still points at this task, so a
					// task that replaced it after a cancel stays in place.
					_taskManager.taskFinished(this);
					_bgThread = orgThread;
				}
			}
		}
		@Override
		public boolean isCancellable(String description) {
			return (_cancellable == null) ? false : _cancellable.isCancellable(description);
		}
		@Override
		public boolean cancel(String description) {
			return (_cancellable == null) ? false : _cancellable.cancel(description);
		}
	}	// class BGTask
	
	static public class CmTaskBusyException extends CmException {
		public CmTaskBusyException() {
			super("CmTaskManager: cannot accept the request.");
		}
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Publics
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void initialize() {
        _instance = new CmBackgroundTaskManager();
	}
	public void terminate() {
		_executor.shutdown();
        _instance = null;
	}
	
	public boolean isBusy() {
		synchronized (CmTaskManager.getInstance()) {
			// The background thread never counts as busy for itself, because its own requests run
			// inline instead of being queued.
			return ((_waitingCount != 0 || _currentTask != null) && (Thread.currentThread() != _bgThread));
		}
	}
	
	public boolean isIdleOrCancellable(String description) {
		synchronized (CmTaskManager.getInstance()) {
			return !isBusy() || (_currentTask != null && _currentTask.isCancellable(description));
		}
	}
	
	public boolean isBackgroundThread() {
		synchronized (CmTaskManager.getInstance()) {
			return (_bgThread == Thread.currentThread());
		}
	}
	
	public void cancelAndRunOnBackground(String description, Runnable runnable, ICancellable cancellable, IOnCompleted completed) {
		synchronized (CmTaskManager.getInstance()) {
			// A task that accepts the cancel is dropped as current, so beginTask below sees the
			// manager idle. The cancelled run still holds the single pool thread, so the new task
			// starts after it returns.
			if (_currentTask != null && _currentTask.cancel(description)) {
				CmLog.info("request for background task was accepted.");
				_currentTask = null;
			}
		}
		// Runs outside the lock. If the cancel was refused, a caller not on the background thread
		// gets CmTaskBusyException.
		beginTask(runnable, cancellable, completed);
	}
	
	/**
	 * Returns true at once when idle and false when the current task is not cancellable. Otherwise
	 * it cancels and queues a task that counts down latch, so awaiting latch waits until the
	 * cancelled task has left the thread. It also returns false when that queueing is rejected.
	 */
	public boolean cancel(String description, final CountDownLatch latch) {
		boolean result = false;
		synchronized (CmTaskManager.getInstance()) {
			if (_currentTask == null) {
				return true;
			}
			else if (!_currentTask.isCancellable(description)) {
				return false;
			}
		}
		try {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					latch.countDown();
				}
			};
			cancelAndRunOnBackground(description, runnable, null, null);
			result = true;
		} catch (CmTaskBusyException e) {
			result = false;
		}
		return result;
	}
	
	private BGTask pushTask(BGTask task) {
		synchronized (CmTaskManager.getInstance()) {
			BGTask taskPrev = _currentTask;
			_currentTask = task;
			return taskPrev;
		}
	}
	private void popTask(BGTask taskPrev) {
		synchronized (CmTaskManager.getInstance()) {
			_currentTask = taskPrev;
		}
	}
	private void runSynchronous(BGTask task) {
		// Makes this task current for the nested run. Its taskFinished then nulls _currentTask,
		// and popTask restores the outer task.
		BGTask taskPrev = pushTask(task);
		task.run();
		popTask(taskPrev);
		
		if (task._ex != null) {
			throw new CmException("exception caught in a sub-task.", task._ex);
		}
	}
	private void runSynchronous(Runnable runnable, ICancellable cancellable, IOnCompleted completed) {
		runSynchronous(new BGTask(runnable, cancellable, completed, this));
	}
	
	
	public void beginTask(Runnable runnable, ICancellable cancellable, IOnCompleted completed) {
		if (runnable == null) {
			throw new InvalidParameterException();
		}
		CmTaskManager taskManager = CmTaskManager.getInstance();
		synchronized (taskManager) {
			// When idle, the task becomes current and goes to the pool thread. When busy and
			// called from another thread, it is rejected. When busy and called from the background
			// thread, it falls through to the inline run.
			if (_currentTask == null) {
				taskManager.touch();
				_currentTask = new BGTask(runnable, cancellable, completed, this);
				_executor.execute(_currentTask);
				return;
			}
			else if (!isBackgroundThread()) {
				CmLog.error("task rejected.");
				throw new CmTaskBusyException();
			}
		}
		runSynchronous(runnable, cancellable, completed);
	}
	
	public void ensureBeginTask(Runnable runnable, ICancellable cancellable, IOnCompleted completed) {
		if (runnable == null) {
			throw new InvalidParameterException();
		}
		
		CmTaskManager taskManager = CmTaskManager.getInstance();
		synchronized (taskManager) {
			if (_currentTask == null) {
				taskManager.touch();
				_currentTask = new BGTask(runnable, cancellable, completed, this);
				_executor.execute(_currentTask);
				return;
			}
			else if (!isBackgroundThread()) {
				// Instead of rejecting, this counts a waiting task, so isBusy stays true until the
				// wrapper claims _currentTask once the pool thread reaches it.
				_waitingCount++;
				BGTask task = new BGTask(runnable, completed, this) {
					@Override
					public void run() {
						CmTaskManager taskManager = CmTaskManager.getInstance();
						synchronized (taskManager) {
							_currentTask = this;
							_waitingCount--;
						}
						super.run();
					}
				};
				_executor.execute(task);
				return;
			}
		}
		runSynchronous(runnable, cancellable, completed);
	}
	
	private void taskBegining(BGTask task) {
		CmTaskManager taskManager = CmTaskManager.getInstance();
		taskManager.backgroundTaskBegining();
	}
	
	private void taskFinished(BGTask task) {
		CmTaskManager taskManager = CmTaskManager.getInstance();
		
		synchronized (taskManager) {
			if (_currentTask == task) {
				_currentTask = null;
			}
		}
		
		taskManager.backgroundTaskFinished();
	}
	
	public ScheduledFuture<?> requestTask(Runnable runnable, long delay, IOnCompleted completed) {
		CmTaskManager taskManager = CmTaskManager.getInstance();
		synchronized (taskManager) {
			BGTask task = new BGTask(runnable, completed, this);
			// Scheduled without being made current, so it does not make isBusy true and is never
			// rejected.
			return _executor.schedule(task, delay, TimeUnit.MILLISECONDS);
		}
	}
	
	public ScheduledFuture<?> requestTaskEx(final Runnable runnable, long delay, final IOnCompleted completed) {
		CmTaskManager taskManager = CmTaskManager.getInstance();
		synchronized (taskManager) {
			final BGTask task = new BGTask(runnable, completed, this);
			return _executor.schedule(new Runnable() {
				
				@Override
				public void run() {
					CmTaskManager taskManager = CmTaskManager.getInstance();
					synchronized (taskManager) {
						// If another task is current when the delay expires, a fresh request with
						// zero delay is queued behind it and retried then.
						if (_currentTask != null) {
							CmBackgroundTaskManager.this.requestTaskEx(runnable, 0, completed);
							return;
						}
						_currentTask = task;
					}
					task.run();
				}
			}, delay, TimeUnit.MILLISECONDS);
		}
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Internals
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static CmBackgroundTaskManager _instance;
	
	final static CmThreadFactory _threadFactory = new CmThreadFactory("TaskManager");
	Thread _bgThread;
	ScheduledExecutorService _executor;
	BGTask _currentTask = null;
	int _waitingCount  = 0;
	
	public CmBackgroundTaskManager() {
		// With one thread, queued and scheduled tasks run strictly one after another.
		_executor = Executors.newScheduledThreadPool(1, _threadFactory);
	}
	
}
