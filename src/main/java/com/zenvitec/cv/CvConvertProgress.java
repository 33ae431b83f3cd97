/*
 * Drives a progress UI whose gauge slows as it nears the end, reporting current/total as a
 * fraction until fill jumps to full.
 */
package com.zenvitec.cv;

import com.zenvitec.nt.INtProgressUI;

/*
 * 進捗状態を表すクラスです。
 * UIを担当する側が、適切なタイミングで{@link #update()}などを呼ぶ形で使用します。
 */
public class CvConvertProgress {

	// 新規インスタンスを生成します。
	// @param prog 使用する進捗表示UI
	public CvConvertProgress(INtProgressUI prog) {
		_total = 100.0f;
		_div = 10.0f;
		
		_progress = prog;
		_remain = _total;
		_current = 0.0f;
	}

	double threshold() {
		return _remain * 0.8;
	}

	// 表示している進捗を少し進めます。
	// 残りの 80% を超えないペースで、ゲージを進めます。
	public void update() {
		double step = _remain / _div;
		// Trace from 0 of 100: steps of 10 reach 80. The next step would pass 0.8 × 100, so the
		// remainder resets to 20 and steps become 2, then 1.8, and so on.
		if (_current + step > threshold()) {
			_remain = _total - _current;
			step = _remain / _div;
		}

		_current = (float)(_current + step);
		_progress.progress(_current / _total);
	}

	// ゲージを満杯にします。
	public void fill() {
		_remain = 0.0f;
		_current = _total;
		_progress.progress(_current / _total);
	}

	final float _total;
	final float _div;
	INtProgressUI _progress;
	float _remain;
	float _current;
}
