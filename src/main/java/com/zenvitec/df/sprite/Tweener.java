/*
 * Drives time-based property animations: each Tween holds Props that map elapsed time through an
 * Equations easing to a value that the Prop sets. Tweener stamps new tweens with its last tick
 * time, advances all of them on each tick, and removes those that have reached their end. flush
 * jumps every tween to its final values, cancel stops them without doing so, and both then empty
 * the list.
 */
package com.zenvitec.df.sprite;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

// 登録したTweenを時刻に応じて進める
class Tweener {
	// 現在時刻。tick()されるたびに更新され、add()したTweenの開始時刻になる。
	private long current;
	// tweening実行リスト
	private List<Tween> list = new ArrayList<Tween>();
		
	int size() {
		return list.size();
	}
		
	// tweenの登録
	void add(Tween tween) {
		// The start is the last tick time, not the current time, and 0 before any tick; e.g. with
		// a last tick at 1000, a 300 ms tween added later and next ticked at 1600 has elapsed 600
		// and finishes at once.
		tween.start = current;
		list.add(tween);
	}	
		
	// 現在時刻で実行を進める
	void step() {
		tick(SystemClock.uptimeMillis());			
	}
		
	// 時刻を指定して実行を進める
	void tick(long current) {
		this.current = current;
		// 各tweenの実行
		for (int n = list.size(), i = 0; i < n; i++){
			Tween tween = list.get(i);
			tween.tick(this.current);
		}
			
		// 終了したtweenの削除
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).delete) list.remove(i);
		}
	}
		
	// 強制終了させる(終端まで進める)
	void flush() {
		for (int n = list.size(), i = 0; i < n; i++){
			Tween tween = list.get(i);
			// Ticking at exactly start + duration gives every Prop its end value and calls
			// onEnd(true).
			tween.tick(tween.start + tween.duration);
		}
		list.clear();		
	}
	
	// キャンセルする(要請を取り消す)
	void cancel() {
		for (int n = list.size(), i = 0; i < n; i++) {
			Tween tween = list.get(i);
			// Props keep whatever values they last received; each tween gets onEnd(false).
			tween.cancel();
		}
		list.clear();
	}
	
	@Override
	public String toString() {
		String s = " current=" + current;
		String s1 = " list=" + list;		
		return "{Tweener" + s + s1 + "}";
	}
	
	/**
	 * tweening設定（プロパティ設定用）
	 *
	 */
	static abstract class Prop {
		// 始点
		float begin;
		// 差分
		float change;
		// イージング
		Equations eq;
		
		Prop(final float begin, final float end, Equations eq) {
			this.begin = begin;
			// Stored as a difference; e.g. begin 10 and end 30 give change 20, and next passes
			// begin and change to the easing function.
			this.change = end - begin;
			this.eq = eq;
		}

		// 経過時間tに対応する値をイージングで求めて設定する。
		void next(long t, long d) {
			set(eq.f(t, begin, change, d));
		}
		
		// 値設定（抽象メソッド）子クラス側で定義する。
		protected abstract void set(float set);

		@Override
		public String toString() {
			String s = " begin=" + begin;
			String s1 = " change=" + change;
			String s2 = " eq=" + eq;
			return "{Prop" + s + s1 + s2 + "}";
		}
	}
		
	/**
	 * 開始時刻と継続時間をもち、登録したPropをまとめて動かす。
	 */
	static class Tween {
		// 動作の登録
		private List<Prop> list = new ArrayList<Prop>();
		// スタート時刻
		long start;
		// 継続時間
		long duration;
		// 削除
		boolean delete;
		
		// 時刻で生成
		Tween(final long duration) {
			this.duration = duration;
		}
		
		// 動作の登録
		void add(Prop prop) {
			list.add(prop);
		}
		
		// 設定されたprop内容がないかどうか
		boolean isEmpty() {
			return list.isEmpty();
		}
		
		// 次のスパンを実行する
		void tick(long current) {
			// 開始時刻以降のみ処理する
			if (current >= start) {
				// Before start nothing happens; inside the window each Prop gets the elapsed time,
				// and at or past the end each Prop gets the full duration, the tween is marked for
				// deletion and onEnd(true) is called.
				if (current < start + duration) {
					for (int n = list.size(), i = 0; i < n; i++) {
						Prop prop = list.get(i);
						prop.next(current - start, duration);
					}
				} else if (start + duration <= current){
					// 終端の実行
					for (int n = list.size(), i = 0; i < n; i++) {
						Prop prop = list.get(i);
						prop.next(duration, duration);
					}
					delete = true;
					onEnd(true);
				}
					
			}
		}
		
		// キャンセルの要請
		void cancel() {
			// Marks the tween for deletion and reports onEnd(false) without touching the Props.
			delete = true;
			onEnd(false);
		}
		
		// 終端まで進んだ場合はtrue、キャンセルされた場合はfalseで呼ばれる
		protected void onEnd(boolean flushed) {
		}

			
		
		@Override
		public String toString() {
			String s = " start=" + start;
			String s1 = " duration=" + duration;
			String s2 = " delete=" + delete;
			String s3 = " list=" + list;		
			return "{Tween" + s + s1 + s2 + s3 + "}";
		}
	}
}
