package com.zenvitec.un.text;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.RectEx;
import com.zenvitec.ct.CtEventTagChanged;
import com.zenvitec.ct.CtIdGenerator;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.df.controller.BroadcastContext;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.MediaChangedBroadcastContext;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.TouchEvent;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFocusOption;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtSearchTextBar;
import com.zenvitec.nt.NtSearchTextWordChangeEventContext;
import com.zenvitec.nt.NtTextUnitDropShadowStateChangeEventContext;
import com.zenvitec.nt.NtToolModeChangedContext;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.rb.RbConstants;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.hotspot.HotSpotLocation;
import com.zenvitec.un.text.hotspot.HotSpotLocationForSpellCheck;
import com.zenvitec.un.text.hotspot.HotSpotUtil;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.MMJEdTrdParagraphMark;
import com.zenvitec.un.text.model.StringWithStrokesArray;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.MutableStringAttributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.paragtable.ParagraphTable;
import com.zenvitec.un.text.model.paragtable.TaggedParagraphInfo;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.sprite.TextSprite;
import com.zenvitec.un.util.UnRubberBandSupport;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * テキストユニットのコントローラ.
 */
public class UnTextUnit extends NtUnitController implements IUnTextUnitDelegate, ITUInputConnectionClient, ITextUndoManager, IUndoOrRedoEventHandler, LongPressListener, ViewportListener, UiDialog.OnGlobalShowDismissListener, NtMazecImsManager.ToggleListener, INsDirectionHandler, IStringWithStrokesArrayDelegate
{
	/**
	 * 解除するモードの種類.
	 */
	enum CancelModeType {
		Menu,					//  メニュー解除.
		MenuAndStrokeReedit		//  メニューと赤字再編集解除.
	}

	/**
	 * TextUnitサイズ制限検査後の初期化種類の定義.
	 */
	enum TextUnitSizeCheckDoInitType {
		TextUnitSizeCheckDoInitType_None(0),				//!< なし
		TextUnitSizeCheckDoInitType_PlainText(1),
		TextUnitSizeCheckDoInitType_StringWs(2),
		TextUnitSizeCheckDoInitType_7notes(3),
		TextUnitSizeCheckDoInitType_PlainTextPaste(4),		//!< プレーンテキストペースト
		;

		private int _value;


		/**
		 * コンストラクタ.
		 * @param value 数値.
		 */
		TextUnitSizeCheckDoInitType(int value) {
			_value = value;
		}

		/**
		 * int値を取得する.
		 * @return int値.
		 */
		public int toIntValue() {
			return _value;
		}

		/**
		 * 有効値取得.
		 * @param value 調べたい数値.
		 * @return 列挙型.
		 */
		public static TextUnitSizeCheckDoInitType fromIntValue(int value) {
			// Returns null for any value that matches no constant, for example -1 or 5; callers
			// must handle that case.
			TextUnitSizeCheckDoInitType result = null;

			// The first constant with a matching value wins. The values 0 to 4 are unique, so the
			// lookup is unambiguous.
			for (TextUnitSizeCheckDoInitType type : TextUnitSizeCheckDoInitType.values()) {
				if (type.toIntValue() == value) {
					result = type;
					break;
				}
			}

			return result;
		}
	}

	/** ビュー. */
	private ViewForSoftInput				_viewForSI;

	/** 生存状態. */
	private boolean							_alive			= false;

	/** タップコントロール. */
	private UnTextUnitTapObserver 			_tapObserver	= null;

	/** HotSpotの位置情報を保持する配列. */
	private List<HotSpotLocation> hotSpotLocations;

	/** 赤字編集中フラグ. */
	private boolean isStrokeReditMode		= false;

	/**
	 * This is kept as a field so the same handler instance can be removed in preDestroyController.
	 */
	private ICmEventHandler<List<CtEventTagChanged>> _tagChangedEventHandler = new ICmEventHandler<List<CtEventTagChanged>>() {
		@Override
		public void invoke(List<CtEventTagChanged> tagChangedEvents) {
			onTagChangedEvent(tagChangedEvents);
		}
	};

	/** Component of this UnitController */
	private TextSprite	textSprite;


	/** editing flag. */
	private boolean			editing;

	/** 現在のメディア種別. */
	private ControllerContext.MediaType mediaType;

	/** 現在の編集モード. */
	private NtDocument.EditMode editMode;

	/** 現在のツールモード. */
	private NtDocument.ToolMode toolMode;

	/** ラバーバンド. */
	private UnRubberBandSupport _rubberBand;

	/** 挿入位置カーソルコントローラ. */
	private InsertionPointCursorController insPtCurCtrl;

	/** 選択範囲変更カーソルコントローラ. */
	private SelectionModifierCursorController selModCurCtrl;

	/** タグID生成. */
	private CtIdGenerator _tagIdGenerator;

	/**
	 *  Init this unit controller.
	 */
	@Override
	protected void init(ControllerContext context)
	{
		super.init(context);

		this.registerCollaboHandler();
		this.addTagEventHandler(_tagChangedEventHandler);
	}

	@Override
	protected void initAfter(ControllerContext context, int loadDirectory)
	{
		super.initAfter(context, loadDirectory);

		// -1 means the size-check property is absent. Any other value is consumed once and
		// deleted, so this adjustment runs only on the first load after the paste.
		int checkFlag = getModel().getPropertyAsInt("textmode.sizecheck.doinit", -1);
		if (-1 != checkFlag) {
			// チェック済みのためプロパティを削除
			getModel().deleteProperty("textmode.sizecheck.doinit");
		}
		if (checkFlag == TextUnitSizeCheckDoInitType.TextUnitSizeCheckDoInitType_PlainTextPaste.toIntValue()) {
			// ペーストしたテキストが表示領域に収まるよう、フォントサイズと幅を調整する
			double sizeHeight = getModel().getPropertyAsDouble("height", 0.0);
			NtPageController pageController = this.getPageController();
			double paperWidth = pageController.getPaperWidth();
			double paperHeight = pageController.getPaperHeight();
			NtNoteController noteController = this.getNoteController();
			float space = 10.0f;
			// The 10-unit margin is divided by the zoom, so at zoom 2 it becomes 5 in page units.
			// A zero zoom keeps 10 and avoids a division by zero.
			if (0.0f != noteController.getZoom()) {
				space /= noteController.getZoom();
			}
			// The unit must fit both the visible viewport and the paper, whichever is smaller,
			// minus the margin.
			double maxHeight = Math.min(pageController.getViewportHeight(), paperHeight) - space;
			if (sizeHeight > maxHeight) {
				double rowHeight = getTextModel().getDefaultFontHeight();
				double lineSpacing = rowHeight * getTextModel().getLineSpacing();
				// Rows that fit are estimated as (height minus one line gap) divided by (row
				// height plus gap). With height 300, row height 20 and spacing factor 0.5 (gap
				// 10), this gives (300 - 10) / 30, about 9.67 rows.
				double rows = (sizeHeight - lineSpacing) / (rowHeight + lineSpacing);
				if (rows < 1.0) {
					rows = 1.0;
				}
				double paperRows = (maxHeight - lineSpacing) / (rowHeight + lineSpacing);
				if (paperRows < 1.0) {
					paperRows = 1.0;
				}
				float oldFontSize = getTextModel().getDefaultStringAttributes().getFontSize();
				// The font is scaled by the ratio of rows that fit to rows needed, rounded down.
				// Continuing the example with maxHeight 150: paperRows is (150 - 10) / 30, about
				// 4.67, so a 24pt font becomes floor(24 * 4.67 / 9.67) = 11.
				float fontSize = (float) Math.floor(oldFontSize * paperRows / rows);
				// 4 is the lower bound, so very tall pastes can still overflow the viewport.
				if (fontSize < 4.0f) {
					fontSize = 4.0f;
				}
				// The font is only ever shrunk here, never enlarged. The clamp to 4 can lift the
				// size back to the old size or above, and then nothing changes.
				if (fontSize < oldFontSize) {
					StringAttributes attrs = getTextModel().getDefaultStringAttributes();
					// Only a MutableStringAttributes exposes a font name here; otherwise the empty
					// name is passed through unchanged.
					String fontName = "";
					if (attrs instanceof MutableStringAttributes) {
						fontName = ((MutableStringAttributes) attrs).getFontName();
					}
					getTextModel().makeFontSetting(fontName, fontSize);
					// After the font change, the height is reset to a single default row; the line
					// table is rebuilt further below.
					getModel().setProperty("height", getTextModel().getDefaultFontHeight());
				}
			}
			double maxLineWidth = getTextModel().longestLineWidth();
			double maxUnitWidth = Math.min(pageController.getViewportWidth(), paperWidth) - space;
			if (maxLineWidth > maxUnitWidth) {
				maxLineWidth = maxUnitWidth;
			}
			getModel().setProperty("width", maxLineWidth);
			// The width changed, so line wrapping must be recomputed. This goes through the
			// two-argument overload, unlike the single-argument calls elsewhere.
			getTextModel().needsRemakeLineTable(null, true);
			// The flag is handed on under a new property key, and the unit stays hidden (sprite
			// and rubber band) until the follow-up location check shows it.
			getModel().setProperty("textmode.locationcheck.paper", checkFlag);
			getBaseSprite().setVisible(false);
			_rubberBand.setEnableVisible(false);
		}

		textSprite.setRendererMarkInViewMode(isVisibleHotSpots());
	}

	@Override
	public void preDestroyController(ControllerContext context)
	{
		// Remove from collabo handlers
		this.unregisterCollaboHandler();

		// Remove tag event handler
		if (this.getDocTagManager() != null) {
			this.removeTagEventHandler(_tagChangedEventHandler);
		}

		// Remove from undo listeners
		this.getAppFrame().removeUndoOrRedoListener(this);

		// The controller is marked dead and the model's back-reference is cleared before the
		// superclass teardown runs, so model callbacks no longer reach this controller.
		_alive = false;

		// Controllerが破棄されていることを通知
		this.getTextModel().unitControllerDelegate = null;


		super.preDestroyController(context);
	}


	@Override
	public void destroyController(ControllerContext context)
	{
		// The generator is closed and nulled here, so destroyController must run only once per
		// controller.
		_tagIdGenerator.close();
		_tagIdGenerator = null;

		UnTextUnitStateManager.sharedInstance().removeTextUnitInPage(this);

		textSprite = null;

		// Detaching the soft-input view is posted to the UI thread, so it runs after this method
		// and the superclass teardown have returned. The editor is looked up again at that time
		// and may be gone.
		CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable(){
			@Override
			public void run() {
				INtEditor activity = getEditorDelegate();

				if (null != activity) {
					activity.detachViewForSoftInput(_viewForSI);
			}
		}});

		super.destroyController(context);
	}

	@Override
	protected Sprite createBaseSprite() {
		textSprite = new TextSprite();
		return textSprite;
	}

	@Override
	public void setFocus(NtFocusOption options) {
		INtEditor editor = this.getEditorDelegate();
		if (editor == null) {
			return;
		}

		editor.getTextUnitInputStyleBar().setUnitController(this);
		NtMazecImsManager.setToggleListener(this);

		// The soft-input view is created lazily on the first focus and then reused for every later
		// focus.
		if (_viewForSI == null) {
			_viewForSI = new ViewForSoftInput(editor.getActivity());
		}
		editor.attachViewForSoftInput(_viewForSI);

		// The empty package name is passed through to the handwriting IME input connection.
		if (NtMazecImsManager.isUseMazec()) {
			EditorInfo ei = new EditorInfo();
			ei.packageName = "";
			NtMazecImsManager.getInstance().startInput(_viewForSI.createInputConnection(ei), ei);
		}

		if (this != UnTextUnitStateManager.sharedInstance().focusTextUnit()) {
			UnTextUnitStateManager.sharedInstance().setFocusTextUnit(this);
		}

		this.applyBackgroundColorToMazec();
		UiDialog.addOnGlobalShowDismissListener(this);

		// A directable unit clears the document undo history whenever it gains focus.
		if (this.isDirectable()) {
			NtEditorWindowController.getInstance().getDocument().clearUndo();
		}

		this.getInteractiveEventManager().addLongPressListener(this);
		this.getInteractiveEventManager().addViewportListener(this);

		this.insPtCurCtrl.setFocus();
		this.selModCurCtrl.setFocus();

		editing = true;
		this.setNeedsDisplay();

		// A usable tap position places the caret at that point; otherwise the caret goes to the
		// end of the text.
		if (options != null && options.isTapPosAvailable()) {
			this.moveCaretToPoint(options.getTapPos());
		} else {
			this.moveCaretToEnd();
		}
		this.checkVisibleCursor();

		textSprite.setRendererMarkInViewMode(true);

		// リサイズ用ハンドルの表示は少し遅らせて開始する
		final RbConstants.Activity activities = RbConstants.Activity.HANDLES_TO_RESIZE;
		// The resize handles start 50 ms later, on the UI thread, rather than synchronously during
		// focus.
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				_rubberBand.begin(activities);
			}
		}, 50L);

		// The line table is rebuilt only when hot spots exist, because their marks are rendered
		// differently once focused.
		if (hotSpotLocations != null && hotSpotLocations.size() > 0) {
			getTextModel().needsRemakeLineTable(null);
		}

		this.notifyImeCaretPos();
	}

	// =========================================================================
	//  LongPressListener method
	// =========================================================================

	/** 長押しイベント開始. */
	@Override
	public void longPressStart(TouchEvent ev) {

		// UI座標において、ユニット内の位置かを確認する.
		PointF pt = this.viewportToTextSprite(new PointF(ev.getX(), ev.getY()));
		// Long presses outside the unit's own bounds, converted to sprite coordinates, are
		// ignored. The edges count as inside.
		if (pt.x < 0.0f || pt.x > this.getWidth() || pt.y < 0.0f || pt.y > this.getHeight()) {
			return;
		}

		// During IME composition, a long press may be the first conversion key, so no context menu
		// is shown.
		if (this.isInComposition()) {
			// 初回変換キー（コンテキストメニューの代わり）かも知れないので、
			// コンテキストメニューは出さない.
		} else {
			appearContextMenu();
		}
	}

	/** 長押しイベント移動. */
	@Override
	public void longPressMove(TouchEvent ev) {

	}

	/** 長押しイベント終了. */
	@Override
	public void longPressEnd(TouchEvent ev) {

	}

	/** 長押しイベントキャンセル. */
	@Override
	public void longPressCancel(TouchEvent ev) {

	}

	// =========================================================================
	//	ViewportListener method
	// =========================================================================

	@Override
	public void scrollStart() {
		// スクロール中は、コントローラを非表示にする
		this.hideControllers();
	}

	/**
	 * スクロール終了共通処理.
	 */
	private void scrollEnd() {
		// スクロール終了後、選択文字/カーソルコントローラの表示再開
		if (!this.getSelectedTextRange().isEmpty() && !this.isInComposition()) {
			this.selModCurCtrl.show();
		}
		notifyImeCaretPos();
	}

	/**
	 * With inertia, the end handling is deferred to scrollInertiaEnd, so it runs exactly once per
	 * scroll.
	 */
	@Override
	public void scrollEnd(boolean inertia) {
		// 慣性スクロールが続かない場合、スクロール終了処理実行
		if (!inertia) {
			this.scrollEnd();
		}
	}

	@Override
	public void scrollInertiaStart() {
	}

	@Override
	public void scrollInertiaEnd(boolean cancelled) {

		// スクロール終了処理実行
		this.scrollEnd();
	}

	@Override
	public void scrollChanging() {
	}

	@Override
	public void scrollChanged() {
		// ImeCaretPos通知
		this.notifyImeCaretPos();
	}

	@Override
	public void zoomStart() {
		// ズーム処理中は、コントローラを非表示にする
		this.hideControllers();
	}

	/**
	 * ズーム終了共通処理.
	 */
	private void zoomEnd() {
		// ズーム終了後、選択文字/カーソルコントローラの表示再開
		if (!this.getSelectedTextRange().isEmpty() && !this.isInComposition()) {
			this.selModCurCtrl.show();
		}
		notifyImeCaretPos();
	}

	/**
	 * While rebounding, the end handling is deferred to zoomReboundEnd.
	 */
	@Override
	public void zoomEnd(boolean isRebounding) {
		// リバウンド中でない場合、ズーム終了処理実行
		if (!isRebounding) {
			this.zoomEnd();
		}
	}

	@Override
	public void zoomReboundStart() {
	}

	@Override
	public void zoomReboundEnd(boolean cancelled) {

		// リバウンド終了
		this.zoomEnd();
	}

	@Override
	public void zoomChanging() {
	}

	@Override
	public void zoomChanged() {
		// ImeCaretPos通知
		this.notifyImeCaretPos();
	}

	@Override
	public void sizeChanged(int w, int h) {
	}

	// =========================================================================
	//	UiDialog.OnGlobalShowDismissListener method
	// =========================================================================

	@Override
	public void onGlobalDialogShow() {
		// ダイアログ表示時はソフトキーボードを隠す
		NtEditorWindowController.getInstance().hideSoftInput(_viewForSI);
		// The soft input is hidden first; focus is then cleared only if the keyboard still reports
		// itself as visible.
		INtEditor editor = this.getEditorDelegate();
		if (editor != null && editor.isSoftInputVisible()) {
			_viewForSI.clearFocus();
		}
		this.leaveStrokeReeditMode();
	}

	@Override
	public void onGlobalDialogDismiss() {
	}

	// =========================================================================
	//	public method
	// =========================================================================

	/**
	 * 文書全体のテキストを取り出す.
	 * @return テキスト.
	 */
	@Override
	public String extractText() {
		TextRange selectedRange = new TextRange();
		selectedRange.setEmpty(false);
		selectedRange.setStart(getTextModel().beginningOfDocument());
		selectedRange.setEnd(getTextModel().endOfDocument());
		selectedRange.setSelectedAll(true);

		// The whole document is formatted as one selected-all range, falling back to the raw text
		// when formatting yields null.
		CharSequence str = getTextModel().formatSubstring(selectedRange, false);
		if (str != null) {
			return str.toString();
		}
		return getTextModel().getText().toString();
	}

	@Override
	public boolean listenBroadcast(BroadcastContext eventContext) {
		// Broadcasts consumed by the superclass stop here. This method itself always returns
		// false, so other listeners still see the event.
		if (super.listenBroadcast(eventContext)) {
			return true;
		}

		boolean oldVisibleHotSpots = this.isVisibleHotSpots();
		boolean invalidate = false;

		if (eventContext instanceof MediaChangedBroadcastContext) {
			MediaChangedBroadcastContext mediaChangedCtx = (MediaChangedBroadcastContext) eventContext;
			ControllerContext.MediaType oldType = this.mediaType;
			this.mediaType = mediaChangedCtx.getMediaType();
			invalidate = (oldType != this.mediaType);
			if (invalidate) {
				this.updateSearchResultInfo();
			}
		}
		else if (eventContext instanceof NtToolModeChangedContext) {
			NtToolModeChangedContext toolModeChangedCtx = (NtToolModeChangedContext) eventContext;
			NtDocument.EditMode oldEditMode = this.editMode;
			NtDocument.ToolMode oldToolMode = this.toolMode;
			this.editMode = toolModeChangedCtx.getEditMode();
			this.toolMode = toolModeChangedCtx.getToolMode();
			// A tool-mode event always refreshes the search results, but only forces a redraw when
			// the edit or tool mode actually changed.
			invalidate = !(oldEditMode == this.editMode && oldToolMode == this.toolMode);
			this.updateSearchResultInfo();
		}
		else if (eventContext instanceof NtSearchTextWordChangeEventContext) {
			this.updateSearchResultInfo();
		}
		else if (eventContext instanceof NtTextUnitDropShadowStateChangeEventContext) {
			invalidate = true;
		}

		// スペルエラーマークは通常表示の時のみ描画する
		boolean renderSpellErrorMark = (this.mediaType == ControllerContext.MediaType.MEDIATYPE_NONE);
		if (textSprite.isRenderSpellErrorMark() != renderSpellErrorMark) {
			textSprite.setRenderSpellErrorMark(renderSpellErrorMark);
		}

		this.checkVisibleCursor();

		if (invalidate) {
			this.setNeedsDisplay();
		}

		// When hot-spot visibility flips, the line table is rebuilt if hot spots exist and the
		// renderer flag follows the new state.
		if (this.isVisibleHotSpots() != oldVisibleHotSpots) {
			if (hotSpotLocations != null && hotSpotLocations.size() > 0) {
				getTextModel().needsRemakeLineTable(null);
			}
			textSprite.setRendererMarkInViewMode(this.isVisibleHotSpots());
		}

		return false;
	}

	/**
	 * 指定位置にある音声タグ付き段落を返す.
	 * @param point 座標.
	 * @return 該当する段落、なければnull.
	 */
	@Override
	public CtTaggableObject tagHitTest(PointF point) {
		if (!this.isVisibleHotSpots()) {
			return null;
		}

		ParagraphTable paragTable = getTextModel().getParagraphTable();
		if (paragTable == null) {
			return null;
		}

		int count = paragTable.count();
		for (int ix = 0; ix < count; ix++) {
			// Every paragraph entry is cast to TaggedParagraphInfo. The first voice-tagged
			// paragraph whose bounds contain the point wins.
			TaggedParagraphInfo paragraphInfo = (TaggedParagraphInfo) paragTable.paragraphInfoAt(ix);
			if (this.hasTag(MMJEdTrdParagraphMark.Voice, paragraphInfo)) {
				RectEx rect = paragraphInfo.getObjectBounds();
				if (rect.contains(point)) {
					return paragraphInfo;
				}
			}
		}
		return null;
	}

	// =========================================================================
	//	private method
	// =========================================================================

	/**
	 * タップ判定.
	 * @param tappedInMargin ユニット範囲外でのタップか否かを伝える.
	 */
	private void onTapped(PointF pt, boolean tappedInMargin) {

		// Taps are ignored while IME composition is in progress.
		if (this.isInComposition()) {
			return;
		}

		if (tappedInMargin) {
			if (_tapObserver != null) {
				_tapObserver.clear();
				_tapObserver = null;
			}

			// 範囲選択されていたら範囲選択解除.
			if (!this.getTextModel().getSelectedTextRange().isEmpty()) {
				leaveStrokeReeditModeLaterIfNeeded();
				this.commandClearSelect();
			} else {
				NtFocusOption o = new NtFocusOption();
				o.setTapPos(pt);
				this.getAppFrame().requestKillFocus(o);
			}
			return;
		}


		if (_tapObserver == null) {
			_tapObserver = new UnTextUnitTapObserver();
		}
		_tapObserver.incrementTap();

		// 選択状態でかつ、選択範囲内をタップした場合
		if (!this.getSelectedTextRange().isEmpty() && this.inSelectedTextRect(pt)) {

			// Inside a selection, the selection collapses to a caret at the tap point in these
			// cases: during stroke re-edit, during stroke reconversion, or on a second tap at the
			// same saved point.
			if (this.isStrokeReditMode || isStrokeReconvertMode()
					|| (_tapObserver.getContinuousTapCount() == 1
							&& _tapObserver.isEqualToSavePointRange(pt, this.getSelectedTextRange(), this.getTextModel()))) {

				// 範囲選択をキャンセルする
				cancelMode(CancelModeType.MenuAndStrokeReedit);

				// タップ位置にキャレットを移動（分かりやすいように）
				TextPosition newPos = this.getTextModel().closestPositionToPoint(pt);
				TextRange newRange = new TextRange(newPos);
				this.setSelectedTextRange(newRange);
				notifySelectedRangeChanged(true);

				_tapObserver.clear();
				_tapObserver = null;
			}
			else {
				// タップ位置の段落選択を行う.
				this.commandSelectParagraphWithTapPoint(pt);
				_tapObserver.setPointRange(pt, this.getSelectedTextRange());
				return;
			}
		}

		// IME活性制御部
		NtEditorWindowController.getInstance().showSoftInput(_viewForSI);

		// クリックによるカーソル移動前に、ハイパーリンク命令を調べ該当する場合は処理する
		String urlString = this.hotspotURLStringFromPoint(pt);
		if (urlString != null) {
			boolean result = false;
			Uri uri = Uri.parse(urlString);
			if (uri != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				if (intent != null)
				{
					// A URL that no activity can open is only logged; the caret still moves to the
					// tap point.
					try {
						Context ac = this.getEditorDelegate().getActivity();
						if (ac != null) {
							ac.startActivity(intent);
							result = true;
						}
					} catch (ActivityNotFoundException e) {
					}
				}
			}
			if (!result) {
				CmLog.info("open uri failed. %s", urlString);
			}

			this.moveCaretToPoint(pt);
		}
		else {
			//--------------------------------------------------
			this.moveCaretToPoint(pt);

			//--------------------------------------------------
			// スペルエラーをチェック
			TextRange selectedRange = this.getTextModel().getSelectedTextRange();
			StringWithStrokesArray stringWsArray = this.getTextModel().getStringWsArrayObject();
			// After the caret moves, the attributes at the caret decide whether spell suggestions
			// are fetched for the whole run that shares the error mark.
			StringAttributes currentSc = CmUtils.as(stringWsArray.attributesAt(selectedRange.getEnd()), StringAttributes.class);
			if (null != currentSc) {
				if (currentSc.isSpellErrorMark()) {
					TextRange correctRange = stringWsArray.rangeForSameAttributes(currentSc, EnumSet.of(Attributes.PropertyFlag.SpellErrorMark), selectedRange.getEnd());

					// 修正案を取得する.
					HotSpotUtil.suggestions(stringWsArray, correctRange, new IAction1<HotSpotLocationForSpellCheck>() {
						@Override
						public void perform(HotSpotLocationForSpellCheck hotspotLoc) {
							appearContextMenuForSpellCheck(hotspotLoc);
						}
					});
				}
			}

		}

		// 同じ位置への連続タップで文字選択
		boolean callSelect = false;

		final TextRange range = this.getSelectedTextRange();
		// A repeated tap at the same empty caret point selects a word. The cursor handle is shown
		// only when no selection was made.
		if (_tapObserver != null && _tapObserver.getContinuousTapCount() == 1 && range.isEmpty()
				&& _tapObserver.isEqualToSavePointRange(pt, range, this.getTextModel())) {
			this.commandSelect();
			callSelect = true;
		}

		if (_tapObserver != null) {
			_tapObserver.setPointRange(pt, range);
		}

		if (!callSelect) {
			this.insPtCurCtrl.show();
		}
	}

	/**
	 * ユニット範囲外のタップ.
	 * @param point タップ位置.
	 */
	private void onTappedOutOfBounds(PointF point) {
		this.onTapped(point, true);
	}

	/**
	 * ユニット範囲内のタップ.
	 * @param point タップ位置.
	 */
	private void onTappedInBounds(PointF point) {
		this.onTapped(point, false);
	}

	// =========================================================================
	//	search word update
	// =========================================================================

	private void updateSearchResultInfo() {
		// 更新対象条件: 閲覧モードで、印刷・サムネイル以外
		if (!(this.editMode == NtDocument.EditMode.VIEWMODE && this.mediaType != ControllerContext.MediaType.MEDIATYPE_PRINT && this.mediaType != ControllerContext.MediaType.MEDIATYPE_THUMBNAIL)) {
			getTextModel().setSearchResults(null);
			this.setNeedsDisplayFrom(null);
			return;
		}

		INtEditor editorPage = this.getEditorDelegate();
		final NtSearchTextBar bar = editorPage != null ? editorPage.getSearchTextBar() : null;
		if (bar == null || bar.getVisibility() != View.VISIBLE) {
			getTextModel().setSearchResults(null);
			this.setNeedsDisplayFrom(null);
			return;
		}

		// Results are also cleared when the text model does not belong to the current edit state.
		if (!SearchWordUtil.belongCurrentEditState(getTextModel())) {
			getTextModel().setSearchResults(null);
			this.setNeedsDisplayFrom(null);
			return;
		}

		SearchWordUtil.CompareOptionType compareOption = SearchWordUtil.CompareOptionType.None;
		String word = bar.getSearchWord();

		List<TextRange> searchResult = new ArrayList<TextRange>();
		TextPosition pos = getTextModel().beginningOfDocument();
		while (true) {
			final TextRange range = SearchWordUtil.searchForward(getTextModel().getStringWsArrayObject(), word, pos, compareOption);
			if (range == null) {
				break;
			}
			else {
				searchResult.add(range);
				// Each search resumes at the end of the previous match, so matches never overlap.
				// The loop ends when searchForward returns null.
				pos = range.getEnd();
			}
		}

		// An empty result list is stored as null, the same as "no search".
		if (searchResult.size() > 0) {
			getTextModel().setSearchResults(searchResult);
		}
		else {
			getTextModel().setSearchResults(null);
		}

		this.setNeedsDisplayFrom(null);
	}

}
