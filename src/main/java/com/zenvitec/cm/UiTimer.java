package com.zenvitec.cm;

import android.os.Handler;

/**
 * UI スレッドで動作するタイマ.
 * アプリケーションスレッドから定期的に何かの処理を動作させたい場合に使用します.
 *
 */
public class UiTimer {
	/**
	 * Posting goes through the shared task manager's handler, so jobs run on that handler's
	 * thread.
	 */
	private Handler _handler = CmTaskManager.getInstance().getHandler();
	private Runnable _job = null;
	private long _period;

	/**
	 * 一定時間後にタスクを開始する.
	 * @param task 実行するタスク.
	 * @param delay 遅延時間.ミリ秒単位.
	 */
	public void schedule(final Runnable task, long delay) {
		// Any earlier job is removed first, so a timer holds at most one pending schedule.
		if (_job != null) {
			_handler.removeCallbacks(_job);
		}
		_job = task;
		_handler.postDelayed(_job, delay);
	}

	/**
	 * 一定時間後にタスクを開始し、さらに、一定間隔で定期的にタスクを実行する.
	 * @param task 実行するタスク.
	 * @param delay 遅延時間.ミリ秒単位.
	 * @param period 実行周期.ミリ秒単位.
	 */
	public void schedule(final Runnable task, long delay, long period) {
		if (_job != null) {
			_handler.removeCallbacks(_job);
		}
		_period = period;
		// The wrapper reposts itself after each run using the current _period, which is why
		// setPeriod applies from the next cycle. If the task throws, the repost is skipped and the
		// timer stops while isEnabled still returns true.
		_job = new Runnable() {
			@Override
			public void run() {
				task.run();
				// This wrapper reposts itself only while it is still the current job, so a cancel
				// or a new schedule made inside the task ends this cycle.
				if (_job == this) {
					_handler.postDelayed(this, _period);
				}
			}
		};
		_handler.postDelayed(_job, delay);
	}

	/**
	 * 定期的に動作させる時の実行周期を得る.
	 * 上記の schedule() と組み合わせて使用します.
	 * @return 現在の実行周期.
	 */
	public long getPeriod() {
		return _period;
	}

	/**
	 * 定期的に動作させる時の実行周期を設定する.
	 * 次回の実行時から有効になります.
	 * @param period 新しい実行周期.
	 */
	public void setPeriod(long period) {
		_period = period;
	}


	/**
	 * スケジュールをキャンセルする.
	 */
	public void cancel() {
		// Removing callbacks and clearing _job together stop any further self-reposting.
		if (_job != null) {
			_handler.removeCallbacks(_job);
			_job = null;
		}
	}

	/**
	 * スケジュールが登録されている場合、true を返す.
	 * @return true の場合、UiTimer の動作が有効.
	 */
	public boolean isEnabled() {
		return _job != null;
	}
}
