/*
 * Detects repeated taps: incrementTap counts taps that land within the interval of the previous
 * one and resets the count to zero otherwise. setPointRange stores a point and text range, and
 * isEqualToSavePointRange tells whether a later tap hits the same place within a small pixel
 * tolerance. isWaitStateNextTap reports whether one more tap would still extend the current run.
 * clear resets all of this state.
 */
package com.zenvitec.un.text;

import android.graphics.PointF;

import com.zenvitec.un.text.model.ITextInput;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;

import java.util.Calendar;

public class UnTextUnitTapObserver
{
	// メンバ変数
	private Calendar _tapDate;		// 直前のタップ時刻
	/**
	 * Null after clear, and while it is null isEqualToSavePointRange always returns false.
	 */
	private TextRange _tapTextRange;	// 直前のラッチ範囲
	private PointF _tapPoint;		// 直前のタップ位置
	/**
	 * 0 after a single or isolated tap, 1 after the second tap of a quick run, 2 after the third,
	 * and so on.
	 */
	private short _continuousTapCount;	// 連続タップ回数

	// 初期化処理
	public UnTextUnitTapObserver()
	{
		clear();
	}
	
	// 連続タップカウントを取得する
	public short getContinuousTapCount() {
		return _continuousTapCount;
	}
	
	// クリアする
	public void clear() {
		
		_tapDate = null;
		_tapTextRange = null;
		_tapPoint = new PointF(0, 0);
		_continuousTapCount = 0;
	}
	
	// タップ時刻の比較を行う
	public void incrementTap()
	{
		// タップ処理
		Calendar nowTapDate = Calendar.getInstance();
		
		// Kept so the code can tell afterwards whether this tap extended the run, and can restore
		// the count if the comparison throws.
		short countBk = _continuousTapCount;
		
		// 前回タップ日が無い場合には連続カウントを更新しない。
		// これにより、変数の値がクリアされたことと等価になる
		if (_tapDate != null) {
			
			// 前回のタップから指定ミリ秒間でタップ処理を行っていた場合には、連続カウントを更新する
			// その際に例外処理を直接取り扱うことで更新直前の_tapDateが消滅しないようにする。例外処理
			// が発生した場合には、退避した連続カウント情報を利用する。
			
			try {
				
				// 比較するために指定単位分加算を行う
				_tapDate.add(Calendar.MILLISECOND, UNTEXTUNIT_TAPOBSERVER_CONTINUOUS_TAP_INTERVAL);

				// Moving _tapDate forward does no harm because it is replaced by nowTapDate below.
				// Example: with the previous tap at 1000 ms the limit is 1300 ms, so a tap at 1250
				// counts and one at 1300 does not.
				if (nowTapDate.compareTo(_tapDate) < 0) {

					_continuousTapCount++;
				}
				
			} catch (Throwable e) {

				_continuousTapCount = countBk;
			}
		}
		
		// カウントアップしていない場合にはクリアし、カウントアップした場合にはしない
		if (countBk == _continuousTapCount) {
			
			// A tap that did not extend the run, including the first tap ever or the first after
			// clear, leaves the count at 0.
			_continuousTapCount = 0;
		}
		
		// 前回タップ日時を現在に更新する
		_tapDate = nowTapDate;
	}
	
	// 初期情報を保持する
	public void setPointRange(PointF point, TextRange range) {
	
		_tapPoint = point;
		_tapTextRange = range;
	}
	
	// 保持する初期情報内にあるかを判定する
	public boolean isEqualToSavePointRange(PointF point, TextRange tapRange, ITextInput textInput) {
		
		boolean result = false;
		
		if (_tapTextRange != null) {
		
			// 範囲と則判定する
			if (_tapTextRange.getStart().compareTo(tapRange.getStart()) == 0 && 
				_tapTextRange.getEnd().compareTo(tapRange.getEnd()) == 0 &&
				_tapTextRange.isEmpty() == tapRange.isEmpty() &&
				_tapTextRange.isSelectedAll() == tapRange.isSelectedAll()) {
				
				result = true;
				
			} else {
				
				// 誤差を考慮し、近くの範囲である場合を計算する
				double distantX = Math.abs(_tapPoint.x - point.x);
				double distantY = Math.abs(_tapPoint.y - point.y);
				
				// Example: saved (100, 50) and new (108, 42) differ by 8 and 8, inside the
				// inclusive 10-pixel box; new (112, 50) differs by 12 across and fails.
				boolean isEqual = (distantX <= UNTEXTUNIT_TAPOBSERVER_SAMEPOINT_RANGE_WIDTH) && (distantY <= UNTTEXTUNIT_TAPOBSERVER_SAMEPOINT_RANGE_HEIGHT);
				
				if (isEqual == true) {
					
					// Two cursors match only when the new one sits one position after or before
					// the saved one, as computed by textInput.
					if (_tapTextRange.isEmpty() == true && tapRange.isEmpty() == true) {
						
						// 前後の内どちらかの位置と一致する場合には同一位置とする（両者カーソルの場合）
						TextPosition nextStartPos = textInput.positionFromPosition(_tapTextRange.getEnd(), +1);
						TextPosition prevStartPos = textInput.positionFromPosition(_tapTextRange.getEnd(), -1);
						
						if (tapRange.getEnd().compareTo(nextStartPos) == 0 || tapRange.getEnd().compareTo(prevStartPos) == 0) {
							
							result = true;
						}
	
					} else if (_tapTextRange.isEmpty() == false && tapRange.isEmpty() == false){
	
						// 双方選択の場合は誤差を許容して同一位置とする
						result = true;
						
					} else {
						
						// One selection and one cursor: the non-empty range is tested for
						// containing the other tap's end position.
						TextRange checkRange = _tapTextRange;
						TextPosition checkPos = tapRange.getEnd();
						
						if (_tapTextRange.isEmpty() == true) {
							
							checkRange = tapRange;
							checkPos = _tapTextRange.getEnd();
						}
						
						// 選択、カーソルではカーソルがこの範囲内にあるか判定する
						if (checkRange.contains(checkPos) == true) {
							
							result = true;
						}
					}
				}
			}
		}

		return result;
	}
	
	// 次回タップを待ち受けている状態であるか判定する
	public boolean isWaitStateNextTap() {
		
		boolean result = false;
		
		// 連続タップカウント＋タップ時刻が条件とする。つまり、タップ処理として１以上である場合とする
		if (_continuousTapCount > 0) {
		
			if (_tapDate != null) {
				
				// 前回のタップ時刻にそのインターバルを追加すれば次回タップ受付開始時刻
				// これを例外処理で直接取り扱うことで複製時に変数の内容が消滅しないようにする
				
				try {

					// Works on a copy so the stored tap time stays put. Example: taps at 0 and 200
					// ms leave count 1 and time 200, so this returns true until 500 ms.
					Calendar tapDate = (Calendar) _tapDate.clone();
					tapDate.add(Calendar.MILLISECOND, UNTEXTUNIT_TAPOBSERVER_CONTINUOUS_TAP_INTERVAL);
	
					// 現在時刻が算出した時刻より前の場合には前回タップから待ち受け状態であるとして true を返す
					Calendar nowTapDate = Calendar.getInstance();
	
					if (nowTapDate.compareTo(tapDate) < 0) {
	
						result = true;
					}
					
				} catch (Throwable e) {
					
					// 例外処理では false になる
				}
			}
		}
		
		return result;
	}
	
	// 定数
	public static int UNTEXTUNIT_TAPOBSERVER_CONTINUOUS_TAP_INTERVAL = 300;	/* %dmsec以内に連続タップが行われた場合には対象とする */
	
	public static int UNTEXTUNIT_TAPOBSERVER_SAMEPOINT_RANGE_WIDTH = 10;	/* タップ位置の誤差（横で%dピクセル） */
	public static int UNTTEXTUNIT_TAPOBSERVER_SAMEPOINT_RANGE_HEIGHT = 10;	/* タップ位置の誤差（縦で%dピクセル） */
}
