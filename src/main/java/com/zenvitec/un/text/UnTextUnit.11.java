package com.zenvitec.un.text;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import com.zenvitec.cm.Range;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.StringWithStrokesArray;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.stringws.ImmutableStringWithStrokes;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.model.undo.TextUndoDataCreator;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class UnTextUnit extends NtUnitController implements IUnTextUnitDelegate, ITUInputConnectionClient,
										ITextUndoManager, IUndoOrRedoEventHandler, LongPressListener, ViewportListener, 
										UiDialog.OnGlobalShowDismissListener,
										NtMazecImsManager.ToggleListener,
										INsDirectionHandler, IStringWithStrokesArrayDelegate {

	private static ThreadLocal<Boolean> duringChangeUnitSizeByRemakeLineTable;
	private ViewForSoftInput _viewForSI;
	private List<Object> undoDatasBindToDrawEditContext;
	private Map<String, Object> preResizeUndoData = null; 
	private boolean inhibitAddSelfResizeUndo = false; 

	// 再変換をキャンセルするためのundo data
	private List<Object> 	_undoDatasForReconvert = null;
	private boolean _duringCancelReconvertTask = false;
	// 継続手書き修正モードのON/OFF
	private boolean isStrokeReditMode = false;
	// 次のstrokesを探し始める位置
	TextPosition _fromPosOnSearchNextReeditRange;
	// 最後にstrokesを候補として送った範囲
	TextRange _lastCandidateRangeForConvert;
	// undo/redo後にshareSendを遅らせるかどうか
	private boolean _delayShareSendAfterUndoOrRedo = false;
	private SelectionModifierCursorController selModCurCtrl;

	private enum SetRenderStrokesSwitch {
		TOGGLE,
		OFF,
		ON
	}

	enum ReeditMode {
		ReNone(0),
		Reedit(1),
		Reconvert(2),
		// 保留中のモード
		RePendingReedit(-1),
		RePendingReconvert(-2);

		private int _value;
		ReeditMode(int value) {
			_value = value;
		}
		public int toIntValue() {
			return _value;
		}
		/**
		 * Returns null for a value that matches no mode.
		 */
		public static ReeditMode fromIntValue(int value) {
			for (ReeditMode e : ReeditMode.values()) {
				if (e.toIntValue() == value)
					return e;
			}
			return null;
		}
	}
	ReeditMode _reeditMode;
	/**
	 * Pending modes have negative values, so the sign tells whether a mode is pending. Negating
	 * the value switches between the pending and active forms, for example -1 becomes Reedit.
	 */
	private static boolean reeditModeIsPending(ReeditMode mode) {
		return (mode.toIntValue() < 0);
	}
	private static ReeditMode switchReeditPendingMode(ReeditMode mode) {
		return ReeditMode.fromIntValue(- mode.toIntValue());
	}
	private static boolean isReconvertMode(ReeditMode mode) {
		return ReeditMode.Reconvert == mode || ReeditMode.RePendingReconvert == mode;
	}
	/**
	 * 継続手書きの再変換モード中かどうかを返す
	 * 
	 * @return	再変換モード中か
	 */
	public boolean isStrokeReconvertMode() {
		return isStrokeReeditMode() && isReconvertMode(_reeditMode);
	}

	/**
	 * 継続手書きモードかどうかを返す
	 * 
	 * @return	継続手書きモードか
	 */
	public boolean isStrokeReeditMode() {
		return isStrokeReditMode;
	}

	/**
	 * 継続手書きモードに入る
	 * @param mode 入るモード
	 */
	private void enterStrokeReeditMode(ReeditMode mode) {
		// soft keyboardをshow
		NtEditorWindowController.getInstance().showSoftInput(_viewForSI);
		// 初期化
		_reeditMode = mode;
		TextRange selectedRange = getTextModel().getSelectedTextRange();
		TextRange firstStrokesRange = searchFirstContinualStrokesInRange(selectedRange);
		if (null == firstStrokesRange) {
			// 選択範囲内になければ、選択範囲の先頭から探す
			firstStrokesRange = searchNextStrokesFromPosition(selectedRange.getStart(), false);
		}
		if (null != firstStrokesRange) {
			if (ReeditMode.Reconvert == mode) {
				startReconvertTask(firstStrokesRange);
			}

			_lastCandidateRangeForConvert = firstStrokesRange;
			// 継続手書きモード ON
			getMazecAction().setStrokeReedit(true);
			isStrokeReditMode = true;
			sendStrokesInRange(firstStrokesRange);
		} else {
			// 変換するstrokesがなかった。
			_reeditMode = ReeditMode.ReNone;
		}
	}
	/**
	 * 継続手書きモードを抜ける
	 * 
	 * @return leaved stroke reditMode
	 */
	private boolean leaveStrokeReeditMode() {
		boolean leftStrokeReedit = false;
		// While a reconvert is being cancelled, leaving is skipped so that the cancel cannot
		// re-enter this method; the method then reports false.
		if (_duringCancelReconvertTask) {
			return leftStrokeReedit;
		}
		if (isStrokeReconvertMode()) {
			if (null != _undoDatasForReconvert) {
				// 再変換を全て取り消す
				cancelReconvertTask();
			}
		}
		// A pending mode is kept so that it can be resumed later; only an active mode is reset to
		// ReNone.
		if (! reeditModeIsPending(_reeditMode)) {
			_reeditMode = ReeditMode.ReNone;
		}
		_fromPosOnSearchNextReeditRange = null;
		_lastCandidateRangeForConvert = null;
		if (isStrokeReeditMode()) {
			// 継続手書き候補の解除
			getMazecAction().setStrokes(null);
			// 継続手書きモード OFF
			getMazecAction().setStrokeReedit(false);
			isStrokeReditMode = false;
			leftStrokeReedit = true;
		}
		return leftStrokeReedit;
	}

	/**
	 * range内で最初に連続してstrokesを持つStringWsの範囲を検索する
	 * 
	 * @param range current selectedTextRange
	 * @return	range内の先頭の連続StringWsの範囲 or null
	 */
	private TextRange searchFirstContinualStrokesInRange(TextRange range) {
		if (range.isEmpty()) return null;

		StringWithStrokesArray swsArray = getTextModel().getStringWsArrayObject();
		// swsaOffsetとtextOffset
		TextPosition fromPostion = range.getStart();
		TextPosition toPosition = range.getEnd();
		int fromSwsaOffset = fromPostion.swsaOffset;
		int toSwsaOffset   = toPosition.swsaOffset;
		int fromTextOffset = fromPostion.textOffset;
		int toTextOffset   = toPosition.textOffset;

		// 終端がStringWsの先頭なら、ひとつ前のStringWsの末尾とする
		if (toTextOffset == 0) {
			toTextOffset = swsArray.textsAtIndex(--toSwsaOffset).getLength();
		}

		// 連続strokesの最初と最後のswsaOffset, textOffsetを求める
		int rangeSwsaOffset;
		int firstSwsaOffset = -1;
		int lastSwsaOffset  = -1;
		int firstTextOffset = -1;
		int lastTextOffset  = -1;
		ImmutableStringWithStrokes cell;
		// Only the first run of adjacent matching cells is collected; the loop stops at the first
		// non-matching cell after a match.
		for (rangeSwsaOffset = fromSwsaOffset; rangeSwsaOffset <= toSwsaOffset; rangeSwsaOffset++) {
			cell = swsArray.textsAtIndex(rangeSwsaOffset);
			if ((ReeditMode.Reedit == _reeditMode && cell.isRenderStrokes()) ||
					(ReeditMode.Reconvert == _reeditMode && cell.hasStrokes())) {
				if (firstSwsaOffset == -1) {
					firstSwsaOffset = rangeSwsaOffset;
					if (rangeSwsaOffset == fromSwsaOffset) {
						firstTextOffset = fromTextOffset;
					} else {
						firstTextOffset = 0;
					}
				}
				lastSwsaOffset = rangeSwsaOffset;
				if (rangeSwsaOffset == toSwsaOffset) {
					lastTextOffset = toTextOffset;
				} else {
					lastTextOffset = cell.getLength();
				}
			} else {
				if (firstSwsaOffset != -1) {
					break;
				}
			}
		}
		// 末尾まで含むなら次のStringWsの先頭とする
		if (lastSwsaOffset >= 0 && lastSwsaOffset < swsArray.getCount()) {
			cell = swsArray.textsAtIndex(lastSwsaOffset);
			if (lastTextOffset >= cell.getLength()) {
				lastSwsaOffset++;
				lastTextOffset = 0;
			}
		}
		TextRange textRange = null;
		if (firstSwsaOffset != -1) {
			cell = swsArray.textsAtIndex(firstSwsaOffset);
			// When strokes are not rendered, only the whole first StringWs is used, because a part
			// of its text cannot be matched to strokes.
			if (! cell.isRenderStrokes()) {
				/* strokesは描画されていないので、先頭のStringWs全体を対象とする */
				firstTextOffset = 0;
				lastSwsaOffset = firstSwsaOffset + 1;
				lastTextOffset = 0;
			}
			TextPosition from = new TextPosition(firstSwsaOffset, firstTextOffset);
			TextPosition to = new TextPosition(lastSwsaOffset, lastTextOffset);
			textRange = getTextModel().textRangeFromPosition(from, to);
		}
		return textRange;
	}

	/**
	 * fromPosから後方へ(末尾からは先頭へ戻って)探し、最初にstrokesを持つStringWsの範囲を返す
	 * 
	 * @param fromPos  strokes検索開始位置
	 * @param isStrict trueのとき、最初のStringWsはfromPosのtextOffsetからを対象とする
	 * @return	見つけたStrokesを含むTextRange or null
	 */
	private TextRange searchNextStrokesFromPosition(TextPosition fromPos, boolean isStrict) {

		TextPosition fromPostion;
		TextPosition toPosition;
		StringWithStrokesArray swsArray = getTextModel().getStringWsArrayObject();
		ImmutableStringWithStrokes cell;
		int length = swsArray.getCount();
		if (length == 0) {
			return null;
		}
		int startSwsaOffset = -1;
		int SwsaOffset = fromPos.swsaOffset;
		int textOffset = fromPos.textOffset;
		// 終端以降の位置なら先頭から探す
		if ( SwsaOffset >= length ||
				( SwsaOffset == length-1 && swsArray.textsAtIndex(SwsaOffset).getLength() <= textOffset)) {
			SwsaOffset = 0;
			textOffset = 0;
		}
		TextRange range = null;
		// The search goes round the whole array at most once, wrapping at the end, and stops when
		// it comes back to the starting cell; it returns null if no cell matches.
		while (SwsaOffset != startSwsaOffset) {
			if (-1 == startSwsaOffset) {
				startSwsaOffset = SwsaOffset;
			}
			cell = swsArray.textsAtIndex(SwsaOffset);
			if ((ReeditMode.Reedit == _reeditMode && cell.isRenderStrokes()) ||
					(ReeditMode.Reconvert == _reeditMode && cell.hasStrokes())) {
				if (! isStrict) {
					// StringWs全体を対象とする
					fromPostion = new TextPosition(SwsaOffset, 0);
					toPosition = new TextPosition(SwsaOffset + 1, 0);
				} else {
					fromPostion = new TextPosition(SwsaOffset, textOffset);
					toPosition = new TextPosition(SwsaOffset + 1, 0);
				}
				range = getTextModel().textRangeFromPosition(fromPostion, toPosition);
				break;
			}
			SwsaOffset++;
			if (SwsaOffset >= length) {
				SwsaOffset = 0;
			}
			// Only the first cell visited starts at fromPos's textOffset; cells after it start at
			// 0.
			textOffset = 0;
		}
		return range;
	}

	private void reeditNextStrokesLaterIfNeeded() {
		if (isStrokeReeditMode()) {
			updateInputStyleBar(EnumSet.allOf(Attributes.PropertyFlag.class));
			reeditNextStrokes();
		}
	}

	private void leaveStrokeReeditModeLaterIfNeeded() {
		if (isStrokeReeditMode()) {
			updateInputStyleBar(EnumSet.allOf(Attributes.PropertyFlag.class));
			leaveStrokeReeditMode();
		}
	}

	/**
	 * range内のstrokesを候補としてMazecに送る
	 * @param range 送るstrokesの範囲
	 */
	private void sendStrokesInRange(TextRange range) {
		StringWithStrokesArray swsArray = getTextModel().getStringWsArrayObject();
		// swsaOffsetとtextOffset
		TextPosition fromPosition = range.getStart();
		TextPosition toPosition   = range.getEnd();
		int fromSwsaOffset = fromPosition.swsaOffset;
		int toSwsaOffset   = toPosition.swsaOffset;
		int fromTextOffset = fromPosition.textOffset;
		int toTextOffset   = toPosition.textOffset;
		// 終端がStringWsの先頭なら、ひとつ前のStringWsの末尾とする
		if (toTextOffset == 0) {
			toTextOffset = swsArray.textsAtIndex(--toSwsaOffset).getLength();
		}

		List<IHandwriteStrokes> arrayOfStrokingsInRange = new ArrayList<>();
		int i;
		for (i = fromSwsaOffset; i <= toSwsaOffset; i++) {
			ImmutableStringWithStrokes aline = swsArray.textsAtIndex(i);
			Range rstrokeRange;
			if (i == fromSwsaOffset && i == toSwsaOffset) {
				// Range takes a start and a length, so each cell's slice is converted from offsets
				// to a length.
				rstrokeRange = new Range(fromTextOffset, toTextOffset - fromTextOffset);
			} else if (i == fromSwsaOffset) {
				rstrokeRange = new Range(fromTextOffset, aline.getLength() - fromTextOffset);
			} else if (i == toSwsaOffset) {
				rstrokeRange = new Range(0, toTextOffset);
			} else {
				rstrokeRange = new Range(0, aline.getLength());
			}

			arrayOfStrokingsInRange.addAll(aline.getStrokesWithRange(rstrokeRange));
		}
		// 送るstrokesの範囲を選択する
		getTextModel().setSelectedTextRange(new TextRange(range));
		// 候補表示よりselectedTextRange更新が先であること
		getMazecAction().setStrokes(arrayOfStrokingsInRange);
	}

	/**
	 * 継続手書きモードでstrokesを送った後に、変換された範囲を選択する
	 *
	 * @param strokesCount 選択する文字数
	 */
	@Override
	public void selectRangeAfterSendStrokes(int strokesCount) {
		if (isStrokeReeditMode()) {
			if (strokesCount > 0) {
				TextPosition start = getSelectedTextRange().getStart();
				TextPosition end = getTextModel().positionFromPosition(start, strokesCount);
				TextRange range = getTextModel().textRangeFromPosition(start, end);
				// The end is marked as a line end position so that the caret stays after the
				// converted text.
				range.getEnd().lineEndPosition = true;
				getTextModel().setSelectedTextRange(range);
				_fromPosOnSearchNextReeditRange = range.getEnd();
				// 選択範囲の変更を通知する
				notifySelectedRangeChanged();
				setNeedsCheckCaretHideOrNot(getTextModel().getSelectedTextRange().getEnd());
				setNeedsDisplay();
				selModCurCtrl.show();
			} else {
				leaveStrokeReeditMode();
			}
		}
	}

	/**
	 * 次のStringWithStrokesがある範囲を探して、表示する
	 */
	private void reeditNextStrokes() {
		if (isStrokeReeditMode()) {
			TextRange nextStrokesRange = searchNextStrokesFromPosition(_fromPosOnSearchNextReeditRange, true);
			// In reconvert mode, finding the same range again means the search has wrapped back to
			// it with nothing new, so the mode ends instead of looping.
			if (isStrokeReconvertMode() && nextStrokesRange != null &&
					_lastCandidateRangeForConvert.getStart().compareTo(nextStrokesRange.getStart()) == 0 &&
					_lastCandidateRangeForConvert.getEnd().compareTo(nextStrokesRange.getEnd()) == 0) {
				// 前回と同じ範囲なら終わる
				nextStrokesRange = null;
			}
			if (nextStrokesRange != null) {

				if (isStrokeReconvertMode()) {
					startReconvertTask(nextStrokesRange);
				}
				sendStrokesInRange(nextStrokesRange);
				_lastCandidateRangeForConvert = nextStrokesRange;
			} else {
				leaveStrokeReeditMode();
			}
		}
	}

	/**
	 * range内のStringWsのstrokes描画を切り替える
	 * 
	 * @param renderingState strokesの描画をON/OFFするか、TOGGLEで反転する
	 * @param range 対象範囲
	 */
	private void setRenderStrokes(SetRenderStrokesSwitch renderingState, TextRange range) {
		boolean prevFlag;
		StringWithStrokes str;
		StringWithStrokesArray stringArray = getTextModel().getStringWsArrayObject();
		Map<String, Object> undoRedoData = null;
		int i;
		// 終端のindexを配列の最大indexまでに制限する
		int maxIndex = stringArray.getCount() - 1;
		int endTmp = range.getEnd().swsaOffset;
		// The end is clamped to the last index so that a range ending one past the array does not
		// read out of bounds.
		if (maxIndex > endTmp) {
			maxIndex = endTmp;
		}
		for (i = range.getStart().swsaOffset; i <= maxIndex; i++) {
			str = stringArray.textsAtIndex(i);
			if (! str.hasString() || ! str.hasStrokes()) {
				// 文字がなければ意味がない
				// ストロークがなければ意味がない
				continue;
			}

			undoRedoData = null;
			prevFlag = str.isRenderStrokes();
			switch (renderingState) {
				case ON:
					if (! str.isRenderStrokes()) {
						str.setRenderStrokes(true);
						undoRedoData = TextUndoDataCreator.createForSwitchRenderingStringWs(prevFlag, i);
					}
					break;
				case OFF:
					if (str.isRenderStrokes()) {
						str.setRenderStrokes(false);
						undoRedoData = TextUndoDataCreator.createForSwitchRenderingStringWs(prevFlag, i);
					}
					break;
				default:
					// TOGGLE always flips the flag and records undo, unlike ON and OFF, which only
					// act on a change.
					str.setRenderStrokes(! prevFlag);
					undoRedoData = TextUndoDataCreator.createForSwitchRenderingStringWs(prevFlag, i);
					break;
			}
			if (undoRedoData != null) {
				addUndoData(undoRedoData);
				// Each change to rendering marks the line table for rebuild, because showing or
				// hiding strokes changes the layout.
				getTextModel().needsRemakeLineTable(range.getStart());
			}
		}
	}

	@Override
	public void applyBackgroundColorToMazec() {
		MazecAction mazecAction = getMazecAction();
		if (mazecAction != null) {
			ColorComponent colorBackground = getTextModel().getUnitBackgroundColor();
			float red   = colorBackground.red;
			float green = colorBackground.green;
			float blue  = colorBackground.blue;
			float alpha = colorBackground.alpha;
			// 透明な背景は白とし、半透明なら白と合成する
			if (0 == alpha) {
				red = green = blue = 1.0f;
			} else if (alpha < 1.0f) {
				red   = red   * alpha + (1.0f - alpha) * 1.0f;
				green = green * alpha + (1.0f - alpha) * 1.0f;
				blue  = blue  * alpha + (1.0f - alpha) * 1.0f;
			}
			mazecAction.notifyHandwritingBackgroundColorChanged(Color.argb(255, (int)(255 * red), (int)(255 * green), (int)(255 * blue)));
		}
	}

	@Override
	public void shareSendTextUnitData() {}

	@Override
	public void delayShareSendTextUnitDataAfterUndoOrRedo(boolean isUndo) {
		_delayShareSendAfterUndoOrRedo = true;
	}

	/**
	 * 手書き入力の背景色を白に戻す
	 */
	private void clearBackgroundColorToMazec() {
		getMazecAction().notifyHandwritingBackgroundColorChanged(Color.argb(255, 255, 255, 255));
	}

	private float maxMaxWidth;

	/**
	 * textUnitの回転に応じて、紙の端までの幅をmaxMaxWidthに求める
	 */
	private void updateMaxMaxWidth() {
		// If no case below matches, for example when rad is NaN, the width stays unlimited.
		maxMaxWidth = Float.MAX_VALUE;

		// txtUnitの右上と右下
		PointF tr, br;
		tr = spriteToPaperSprite(new PointF(_sprite.getWidth(), 0));
		br = spriteToPaperSprite(new PointF(_sprite.getWidth(), _sprite.getHeight()));
		double rad = 0;
		Matrix mt  = _sprite.getGlobalMatrix();
		float[] vals = new float[9];
		mt.getValues(vals);
		if (mt != null) {
			// The rotation is read from the skew and scale entries of the global matrix, so any
			// scaling in the matrix is included in the ratio.
			rad = Math.atan2(vals[Matrix.MSKEW_Y], vals[Matrix.MSCALE_Y]);
		}

		PointF bl, bl2;
		// The rotation angle picks the paper edge the unit's rightward direction meets: within ±45
		// degrees the right edge, -135 to -45 the top edge, beyond ±135 the left edge, and 45 to
		// 135 the bottom edge.
		if (-(Math.PI * 0.25) <= rad && rad < Math.PI * 0.25) {
			// 紙の右端との交点
			if (tr.x > br.x) {
				bl = spriteToPaperSprite(new PointF(0, 0));
				bl2 = tr;
			} else {
				bl = spriteToPaperSprite(new PointF(0, _sprite.getHeight()));
				bl2 = br;
			}

			PointF rightSlice0 = new PointF();
			rightSlice0.x = getPageController().getPaperWidth();
			float yDiff = bl2.y - bl.y;
			float xDiff = bl2.x - bl.x;
			// The slope of the unit's edge extends it to the paper's right edge; if bl and bl2
			// share an x, xDiff is zero and the result is infinite or NaN, which then becomes
			// maxMaxWidth.
			float ydd   = (yDiff / xDiff);
			rightSlice0.y = ydd * (rightSlice0.x - bl.x) + bl.y;
			// 紙　->　textUnit
			maxMaxWidth = paperSpriteToTextSprite(rightSlice0).x;

		} else if (-(Math.PI * 0.75) <= rad && rad < -(Math.PI * 0.25) ) {

			// 紙の上端との交点
			if (tr.y < br.y) {
				bl = spriteToPaperSprite(new PointF(0, 0));
				bl2 = tr;
			} else {
				bl = spriteToPaperSprite(new PointF(0, _sprite.getHeight()));
				bl2 = br;
			}

			PointF topSlice0 = new PointF();
			topSlice0.y = 0;
			float xDiff = bl2.x - bl.x;
			float yDiff = bl2.y - bl.y;
			float xyD   = (xDiff / yDiff);
			topSlice0.x = xyD * (topSlice0.y - bl.y) + bl.x;
			// 紙　->　textUnit
			maxMaxWidth = paperSpriteToTextSprite(topSlice0).x;
		}
		// This is a separate if, not an else-if, so it runs even after the right or top edge case;
		// its angle ranges do not overlap theirs, so at most one case sets maxMaxWidth.
		if (Math.PI * 0.75 <= rad && rad <= Math.PI ||
				-Math.PI <= rad && rad < -(Math.PI * 0.75)) {
			// 紙の左端との交点
			if (tr.x < br.x) {
				bl = spriteToPaperSprite(new PointF(0, 0));
				bl2 = tr;
			} else {
				bl = spriteToPaperSprite(new PointF(0, _sprite.getHeight()));
				bl2 = br;
			}

			PointF leftSlice0 = new PointF();
			leftSlice0.x = 0;
			float yDiff = bl2.y - bl.y;
			float xDiff = bl2.x - bl.x;
			float xyD    = yDiff / xDiff;
			leftSlice0.y = xyD * (leftSlice0.x - bl.x) + bl.y;
			// 紙　->　textUnit
			maxMaxWidth = paperSpriteToTextSprite(leftSlice0).x;

		} else if (Math.PI * 0.25 <= rad && rad < Math.PI * 0.75) {

			// 紙の下端との交点
			if (tr.y > br.y) {
				bl = spriteToPaperSprite(new PointF(0, 0));
				bl2 = tr;
			} else {
				bl = spriteToPaperSprite(new PointF(0, _sprite.getHeight()));
				bl2 = br;
			}

			PointF bottomSlice0 = new PointF();
			bottomSlice0.y = getPageController().getPaperHeight();
			// The slope through bl and bl2 extends the unit's top or bottom edge to the paper's
			// bottom edge; a horizontal edge gives yDiff of zero and an infinite or NaN x.
			float xDiff = bl2.x - bl.x;
			float yDiff = bl2.y - bl.y;
			float yxD        = (xDiff / yDiff);
			bottomSlice0.x   = yxD * (bottomSlice0.y - bl.y) + bl.x;
			// 紙　->　textUnit
			maxMaxWidth = paperSpriteToTextSprite(bottomSlice0).x;
		}
	}
	@Override
	public float adjustWidthInsidePaper(float maxWidth) {
		// 現在の幅より広げる場合だけ、紙の端までの幅に制限する
		if (maxWidth > _sprite.getWidth()) {
			if (maxWidth > maxMaxWidth)
				return maxMaxWidth;
		}
		return maxWidth;
	}

	@Override
	public void checkUnitMinSize(SizeF unitMinSize) {
		// The list is taken and the field cleared before resizing, so a nested call made during
		// the resize sees null.
		List<Object> _undoDatasBindToDrawEditContext = undoDatasBindToDrawEditContext;
		undoDatasBindToDrawEditContext = null;
		SizeF curSize = new SizeF(getWidth(), getHeight());
		// The unit only grows here; each dimension becomes the larger of the current and minimum
		// size.
		if (curSize.height < unitMinSize.height || curSize.width < unitMinSize.width) {
			SizeF newSize = new SizeF(
					Math.max(curSize.width, unitMinSize.width),
					Math.max(curSize.height, unitMinSize.height));
			GeometricProps props = new GeometricProps ();
			props.size = newSize;
			// The flag is per thread and is reset in finally, so a resize that throws cannot leave
			// later layout believing it is still inside a line-table remake.
			duringChangeUnitSizeByRemakeLineTable.set(true);
			try {
				// 回転している場合は原点を補正する
				double rad = getRotation();
				if (0 != rad) {
					double cosA = Math.cos(rad);
					double sinA = Math.sin(rad);
					double xmv = 0;
					double ymv = 0;
					// A resize about the top-left corner of a rotated unit moves its visual
					// position, so the origin is shifted by half the rotated size change. With rad
					// = 0 both offsets would be zero, which is why that case is skipped.
					xmv += (-getWidth() + newSize.width) * cosA + (getHeight() - newSize.height) * sinA + getWidth() - newSize.width;
					ymv += (-getWidth() + newSize.width) * sinA + (-getHeight() + newSize.height) * cosA + getHeight() - newSize.height;

					double x = getX() + xmv / 2;
					double y = getY() + ymv / 2;
					props.origin = new PointF((float)x, (float)y);

				}
				setGeometricPropsSelf(props, this, true, true, true, null, false, preResizeUndoData, inhibitAddSelfResizeUndo);
				// The pending resize undo data and the inhibit flag apply to one resize only, and
				// are reset after it is used.
				preResizeUndoData = null;
				inhibitAddSelfResizeUndo = false;
			} finally {
				duringChangeUnitSizeByRemakeLineTable.set(false);
			}
		}
	}

}
