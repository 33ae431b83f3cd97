package com.zenvitec.nt;
import android.graphics.PointF;
import android.graphics.RectF;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.DfPageController.WaType;
import com.zenvitec.df.controller.StageQueueingDisposer;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ui.dialog.UiDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NtNoteController extends DfNoteController
						      implements ICommandProcessor, INtAppFrame, UiDialog.Callback, INsDirectionHandler, INtController
{
	// モード
	public enum NoteMode
	{
		NONE,	// モード指定なし
		PEN,	// 描画モード
		ERASER,	// 消しゴムモード
		SELECT,	// 編集(選択)モード
		TEXT,	// 編集（文字編集）モード
		VIEW,	// 読み込み(閲覧)モード
		LIVE,		// ライブプレゼン、ファシルモード
		LASER,	// レーザーポインタ
		JUMP_SETTING, // リンクジャンプ設定モード

		UNKNOWN;		// 範囲外の値に対するデフォルト値

		/**
		 * Same as ordinal(), so reordering the constants changes the stored int values.
		 */
		public int intValue()
		{
			return this.ordinal();
		}
		/**
		 * Indexes outside 0..UNKNOWN map to UNKNOWN instead of throwing. For example, valueOf(-1)
		 * gives UNKNOWN.
		 */
		public static NoteMode valueOf(final int value)
		{
			return (0<=value && value<MAP.length)? MAP[value] : UNKNOWN;
		}
		private static final NoteMode[] MAP = NoteMode.values();
	}

	VcRecordingsController _recordingsController;
	/**
	 * アンドゥ・リドゥ時のイベントリスナー
	 */
	UndoOrRedoEventListeners _undoOrRedoListeners;

	/**
	 * テキスト入力モードへの移行準備中を示すフラグ
	 */
	private boolean _prepareTextMode = false;

	/**
	 * ページ切り替え中は false になる準備完了フラグ
	 */
	private boolean _isReady = false;

	/**
	 * 現在の編集・表示モード
	 */
	private NoteMode _currentNoteMode = NoteMode.NONE;

	/** ページ活性化時に要求する WA タイプ */
	DfPageController.WaType _requestWaType = WaType.UNDEFINED;

	/**　フォーカスを管理するマネージャ */
	private NtFocusManager _focusManager;

	@Override
	public boolean performCommand(NtCommand command, CmContext options)
	{
		boolean ret = true;
		switch (command) {
			case CMD_UNDO:
				handleUndo();
				break;
			case CMD_REDO:
				handleRedo();
				break;
			case CMD_PAGE_BACKW:
				handlePageBackward(options);
				break;
			case CMD_PAGE_FORW:
				handlePageForward(options);
				break;
			case CMD_PAGE_JUMP:
				handlePageJump(options);
				break;
			case CMD_JUMP_BACKW:
				handleLinkJumpBackward();
				break;
			case CMD_JUMP_FORW:
				handleLinkJumpForward();
				break;
			case CMD_JUMP_JUMP:
				handleLinkJumpJump(options);
				break;
			case CMD_DELETE_JUMP:
				handleLinkJumpDelete(options);
				break;
			case CMD_MOVE_JUMP:
				handleLinkJumpMove(options);
				break;
			case CMD_JUMP_BACK:
				handleLinkJumpBack(null);
				break;
			case CMD_NEW_PAGE:
				handleNewPage(options);
				break;
			case CMD_PAGE_COPY:
				handleCopyPage(options);
				break;
			case CMD_PAGE_CUT:
				handleCutPage(options);
				break;
			case CMD_PAGE_PASTE:
				handlePastePage(options);
				break;
			case CMD_PAGE_DELETE:
				// In collaboration mode the page is deleted by handleDeletePageOnCollabo instead
				// of handleDeletePage.
				if (isCollabo()) {
					handleDeletePageOnCollabo(options);
					break;
				}
				handleDeletePage(options);
				break;
			case CMD_PAGE_MOVE:
				handleMovePage(options);
				break;
			case CMD_SET_NOTEMODE:
				handleSetNoteMode(options);
				break;
			case CMD_EXIT_JUMP_SETTING_MODE:
				handleExitJumpSettingMode();
				break;
			case CMD_SELECTPEN:
				handleSetPen(options);
				break;
			case CMD_SELECTPEN2:
				handleSetPen2(options);
				break;
			case CMD_SELECTERASER:
				handleSetEraser(options);
				break;
			case CMD_SELECTRUBBERBANDKIND:
				handleSetSelectType(options);
				break;
			case CMD_SHOW_PEN_ATTR:
				handleShowPenAttr(options);
				break;
			case CMD_LASER_POINTER_COLOR_CHANGED:
				handleChangeLaserPointerColor(options);
				break;
			// Handled here only to report success; nothing else is done.
			case CMD_SHOW_CONTEXT_MENU:
				ret = true;
				break;
			case CMD_CLOSEMENU:
				handleCloseMenu();
				ret = true;
				break;
			case CMD_END_EDIT:
				handleEndEditMode();
				break;
			case CMD_NAV_SELECTTOOL:
				handleSelectTool();
				break;
			case CMD_NAV_PENTOOL:
				handlePenTool(options);
				break;
			case CMD_NAV_ERASERTOOL:
				handleEraserTool(options);
				break;
			case CMD_TEXT_PEN_EDIT:
				handleTextUnitPenEdit();
				break;
			case CMD_TEXT_PENSET:
				handleTextPenSet();
				break;
			case CMD_TEXT_SHOW_HIDE_MAZEC:
				handleTextShowHideMazec();
				break;
			case CMD_SHOW_SEARCH_TEXT_BAR:
				handleShowSearchTextBar(options);
				break;
			case CMD_HIDE_SEARCH_TEXT_BAR:
				handleHideSearchTextBar(options);
				break;
			case CMD_SEARCH_TEXT_NEXT:
				handleSearchTextNext(options);
				break;
			case CMD_SEARCH_TEXT_PREV:
				handleSearchTextPrev(options);
				break;
			case CMD_INTERNAL_ADD_TEXT_UNIT:
				handleInternalAddTextUnit(options);
				break;
			case CMD_INTERNAL_ADD_PAGE:
				handleInternalAddPage(options);
				break;
			default:
				ret = false;
				break;
		}

		// 未処理のコマンドは録音コントローラ、カレントページの順に委譲する。
		if (!ret) {
			ret = _recordingsController.performCommand(command, options);
		}
		if (!ret) {
			NtPageController currentPage = getCurrentPage();
			if (currentPage != null && currentPage.performCommand(command, options)) {
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public boolean processEnableCommand(NtCommand command, boolean enabled)
	{
		boolean ret = false;
		switch (command) {
			case CMD_SHOW_SEARCH_TEXT_BAR:
				if (!enabled) {
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							INtEditor editorPage = getEditorDelegate();
							NtSearchTextBar searchTextBar = editorPage.getSearchTextBar();
							// 0: View.VISIBLE
							if (searchTextBar != null && searchTextBar.getVisibility() == 0) {
								handleHideSearchTextBar(new CmContext());
							}
						}
					});
				}
				break;
			case CMD_CHANGE_VIEW_LOCATION:
				getViewport().setPanEnabled(enabled);
				getViewport().setPinchEnabled(enabled);
				break;
			case CMD_CAN_NOTEMODE_TEXT:
				if (!enabled) {
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							INtEditor editorPage = getEditorDelegate();
							if (editorPage != null && editorPage.isShowTextUnitLocationView()) {
								editorPage.cancelSetTextUnitLocationView();
							}
						}
					});
				}
				break;
			default:
				break;
		}
		// The own switch cases never set ret, so the recordings controller is asked for every
		// command.
		if (!ret && _recordingsController != null) {
			ret = _recordingsController.processEnableCommand(command, enabled);
		}
		// The current page is always asked, even when an earlier handler already returned true, so
		// that both can react to the enable change.
		NtPageController currentPage = getCurrentPage();
		if (currentPage != null && currentPage.processEnableCommand(command, enabled)) {
			ret = true;
		}
		return ret;
	}

	@Override
	public boolean processSelectCommand(NtCommand command, int selected)
	{
		boolean ret = false;
		if (!ret) {
			ret = _recordingsController.processSelectCommand(command, selected);
		}
		NtPageController currentPage = getCurrentPage();
		if (currentPage != null && currentPage.processSelectCommand(command, selected)) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Returns true when the command must be blocked. Own rules come first, then the recordings
	 * controller, then the current page.
	 */
	@Override
	public boolean processInhibitCommand(NtCommand command)
	{
		boolean ret = false;
		switch (command) {
			case CMD_PAGE_BACKW:
				// Blocked at the first page, and also when the index is negative.
				if (getCurrentPageIndex() <= 0) {
					ret = true;
				}
				break;
			case CMD_PAGE_FORW:
				// Blocked at the last page. With zero pages the limit is -1, so index 0 is blocked
				// too.
				if (getCurrentPageIndex() >= getNumberOfPages() - 1) {
					ret = true;
				}
				break;
			case CMD_SEARCH_TEXT_NEXT:
			case CMD_SEARCH_TEXT_PREV:
				if (getEditMode() == NtDocument.EditMode.LASERMODE) {
					ret = true;
				}
				break;
			case CMD_DETAIL_WINDOW:
			case CMD_SHOW_WRIST_GUARD:
				// テキスト入力準備中、またはフォーカスのないテキストモード中は抑止する。
				if (!_prepareTextMode && (getEditMode() != NtDocument.EditMode.EDITMODE
						|| _currentNoteMode != NoteMode.TEXT || _focusManager.getFocusUnit() != null)) {
					break;
				}
				// Returns right away and skips the recordings controller and page checks: blocked
				// while text input is being prepared, or in EDITMODE with TEXT mode and no focused
				// unit.
				return true;
			default:
				break;
		}
		if (!ret && _recordingsController != null) {
			ret = _recordingsController.processInhibitCommand(command);
		}
		if (!ret) {
			NtPageController currentPage = getCurrentPage();
			if (currentPage != null) {
				ret = currentPage.processInhibitCommand(command);
			}
		}
		return ret;
	}

	/* アンドゥを行う。 */
	void handleUndo()
	{
		final IModelManager modelManager = getModelManager();
		if (modelManager.canUndo()) {
			CmTaskManager.getInstance().runOnBackground(new Runnable() {
				@Override
				public void run() {
					// The disposer is disposed in finally, so stage updates queued during undo are
					// released even if undo throws. The command state is updated after that, and
					// not at all if undo throws.
					StageQueueingDisposer d = new StageQueueingDisposer(getStage());
					try {
						if (_undoOrRedoListeners != null) {
							_undoOrRedoListeners.willUndoOrRedo(true);
						}
						modelManager.undo();
						if (_undoOrRedoListeners != null) {
							_undoOrRedoListeners.didUndoOrRedo(true);
						}
						NtEditorWindowController.getInstance().refreshDetailWindow();
					} finally {
						d.dispose();
					}
					getDocument().updateUndoRedoCommandState();
				}
			}, null);
		}
	}

	/* リドゥを行う。 */
	void handleRedo()
	{
		final IModelManager modelManager = getModelManager();
		if (modelManager.canRedo()) {
			CmTaskManager.getInstance().runOnBackground(new Runnable() {
				@Override
				public void run() {
					// Same order as handleUndo: listeners, redo, detail window refresh, then the
					// disposer in finally.
					StageQueueingDisposer d = new StageQueueingDisposer(getStage());
					try {
						if (_undoOrRedoListeners != null) {
							_undoOrRedoListeners.willUndoOrRedo(false);
						}
						modelManager.redo();
						if (_undoOrRedoListeners != null) {
							_undoOrRedoListeners.didUndoOrRedo(false);
						}
						NtEditorWindowController.getInstance().refreshDetailWindow();
					} finally {
						d.dispose();
					}
					getDocument().updateUndoRedoCommandState();
				}
			}, null);
		}
	}

	@Override
	public DfPageController.WaType queryWorkareaLayoutOnActivation()
	{
		return _requestWaType;
	}

	/**
	 * カレントページインデックスを設定する。
	 * @param pageindex ページインデックス
	 * @param watype ページ活性化時に要求する WA タイプ
	 * @param pagingAction ページングアクション。nullを指定しても良い。
	 * @param completionAction 完了時に実行する追加アクション。キャンセル時は true が渡される。
	 * null を指定しても良い。
	 */
	public void setCurrentPageIndex(final int pageindex,
			DfPageController.WaType watype,
			final ICmEventHandler<Integer> pagingAction,
			final IAction1<Boolean> completionAction)
	{
		//求められたページ番号が有効範囲内にない場合は、エラーを出して何もしない。
		if (0 > pageindex || pageindex >= this.getNumberOfPages()) {
			CmLog.error("CurrentPageIndex set: invalid page number");
			if (null != completionAction) {
				completionAction.perform(true);
			}
			return;
		}

		final CmTaskManager tm = CmTaskManager.getInstance();
		// The idle-or-cancellable check runs only off the background thread; a call made from a
		// background task goes straight to cancelAndRunOnBackground.
		if (!tm.isBackgroundThread()) {
			// バックグラウンドスレッドではない場合、"RestoringPage"タスクが
			// キャンセルできない状態であれば抑止する。
			if (!tm.isIdleOrCancellable("RestoringPage")) {
				// A rejected or out-of-range request still calls completionAction, with true, so
				// callers always get exactly one result.
				if (completionAction != null) {
					completionAction.perform(true);
				}
				return;
			}
		}

		// キューに同じ名前のタスクが存在する場合は、キャンセルされる。
		tm.cancelAndRunOnBackground("RestoringPage", new Runnable() {
			@Override
			public void run() {
				try {
					_isReady = false;
					_requestWaType = watype;
					NtNoteController.super.setCurrentPageIndex(pageindex);

					// Cleared here and set back to true in the finally block, so it stays false
					// for the whole switch, including when it throws.
					if(pagingAction != null) {
						pagingAction.invoke(pageindex);
					}
					processAfterCurrentPageChanged(true, completionAction);
				} catch(Throwable thr) {
					CmLog.error(thr, "NtNoteController.setCurrentPageIndex");
				} finally {
					// Reset after the switch, so queryWorkareaLayoutOnActivation reports the
					// requested WA type only while super.setCurrentPageIndex and the follow-up
					// work run.
					_requestWaType = WaType.UNDEFINED;
					_isReady = true;
				}
			}
		});
	}

	/**
	 * カレントページインデックスを設定する。
	 * @param pageIndex ページインデックス
	 * @param pagingAction ページングアクション
	 */
	public void setCurrentPageIndex(final int pageIndex, ICmEventHandler<Integer> pagingAction)
	{
		setCurrentPageIndex(pageIndex, WaType.UNDEFINED, pagingAction, null);
	}

	/**
	 * カレントページインデックスを設定する。
	 * @param pageIndex ページインデックス
	 */
	@Override
	public void setCurrentPageIndex(int pageIndex)
	{
		setCurrentPageIndex(pageIndex, WaType.UNDEFINED, null, null);
	}

	private void processAfterCurrentPageChanged(boolean cancellable)
	{
		processAfterCurrentPageChanged(cancellable, null);
	}
	/**
	 * Finishes a page switch. completionAction, if given, receives true when the restore was
	 * cancelled.
	 */
	private void processAfterCurrentPageChanged(boolean cancellable, final IAction1<Boolean> completionAction)
	{
		final DfPageController pageController = getCurrentPage();

		// The page's children are restored in the background only when the page is purged;
		// otherwise the focus is adjusted at once and completionAction gets false.
		if (pageController.isPurged())
		{
			// ページがパージされていれば、子要素を復元する
			final ControllerContext context;
			context = getDocument().createControllerContext(this);
			if (cancellable) {
				context.setCancellable("RestoringPage");
			}

			CmTaskManager.getInstance().runOnBackground(new Runnable() {
				@Override
				public void run() {
					NtDocument doc = getDocument();
					doc.suppressAutoSave();
					try {
						pageController.restoreChildren(context);
						pageController.notifyPageActivated();

						// currentPageRestored runs only when the restore was not cancelled, but
						// completionAction below still runs either way and receives the cancelled
						// state.
						if (!context.isCancelled())
						{
							currentPageRestored();
						}
					} finally {
						// Auto-save is held off for the whole restore and allowed again in
						// finally, so an exception in restoreChildren does not leave it
						// suppressed.
						doc.permitAutoSave(2000);
					}
					if (null != completionAction) {
						completionAction.perform(context.isCancelled());
					}
				}
			}, context, null);
		}
		else
		{
			adjustFocusUnitOnPageDisplayed();
			if (null != completionAction) {
				completionAction.perform(false);
			}
		}
	}

	/* 前ページへ移動する。 */
	private void handlePageBackward(CmContext context)
	{
		int pageindex = this.getCurrentPageIndex();
		// No bounds check is made here; an index out of range is logged by setCurrentPageIndex and
		// ignored.
		setCurrentPageIndex(pageindex - 1);

		boolean done = false;
		if (null != context) {
			Object place = context.getExtData("scrollTo");
			if (null != place) {
				// "scrollTo" must hold a String, or the cast throws ClassCastException. It is
				// applied when the call returns, while the page switch itself is still queued in
				// the background.
				scrollWhenPageChange((String)place);
				done = true;
			}
		}

		// デフォルトは、左上原点。
		if (!done) {
			scrollWhenPageChange("leftTop");
		}
	}

	/* 次ページへ移動する。 */
	private void handlePageForward(CmContext context)
	{
		final int pageindex = this.getCurrentPageIndex();
		setCurrentPageIndex(pageindex + 1);

		boolean done = false;
		if (null != context) {
			Object place = context.getExtData("scrollTo");
			if (null != place) {
				scrollWhenPageChange((String)place);
				done = true;
			}
		}

		// デフォルトは、左上原点。
		if (!done) {
			scrollWhenPageChange("leftTop");
		}
	}

	/**
	 * リンクジャンプの履歴を戻る。
	 */
	private void handleLinkJumpBackward()
	{
		final INtEditor editorPage = getEditorDelegate();
		if (editorPage != null)
		{
			editorPage.performLinkJumpBackward();
		}
	}

	/**
	 * リンクジャンプの履歴を進む。
	 */
	private void handleLinkJumpForward()
	{
		final INtEditor editorPage = getEditorDelegate();
		if (editorPage != null)
		{
			editorPage.performLinkJumpForward();
		}
	}

	/**
	 * ページ変更時のスクロール位置を調整する。
	 * @param place "nochange", "left", "top", "right", "bottom", "leftTop"
	 */
	private void scrollWhenPageChange(String place)
	{
		if (!"nochange".equals(place)) {
			final NtPageController page = this.getCurrentPage();
			final PointF viewportOffset = page.getViewportOffset();
			final Viewport viewport = this.getViewport();
			RectF visible = new RectF(0, 0, viewport.getWidth(), viewport.getHeight());

			// The visible rectangle is converted from viewport to stage to sprite coordinates, so
			// it can be compared with the paper size.
			visible = viewport.viewportToStage(visible);
			final Stage stage = viewport.getStage();
			visible = stage.stageToSprite(visible);

			if ("left".equals(place)) {
				if (visible.left > 0 || visible.right < 0) {
					viewportOffset.x = -15.f;
				}
			} else if ("top".equals(place)) {
				if (visible.top > 0 || visible.bottom < 0) {
					viewportOffset.y = -15.f;
				}
			} else if ("right".equals(place)) {
				final float paperRight = page.getPaperWidth();
				if (visible.right < paperRight || visible.left > paperRight) {
					viewportOffset.x = paperRight - page.getViewportWidth() + 15.f;
				}
			} else if ("bottom".equals(place)) {
				final float paperBottom = page.getPaperHeight();
				if (visible.bottom < paperBottom || visible.top > paperBottom) {
					viewportOffset.y = paperBottom - page.getViewportHeight() + 15.f;
				}
			} else if ("leftTop".equals(place)) {
				if (visible.left > 0 || visible.right < 0) {
					viewportOffset.x = -15.f;
				}
				if (visible.top > 0 || visible.bottom < 0) {
					viewportOffset.y = -15.f;
				}
			} else {
				// An unknown place is only logged and leaves the offset unchanged.
				CmLog.warn("unknown place specified : %s", place);
				return;
			}
			page.setViewportOffset(viewportOffset, false);
		}
	}

	// context:pageIndex / rect / zoom / offset (ExtData)[option]
	private void handlePageJump(final CmContext context)
	{
		// pageIndex defaults to -1, and an index outside the page range ignores the whole request.
		int pageIndex = (Integer)context.getExtData("pageIndex", -1);
		if (pageIndex >= 0 && pageIndex < this.getNumberOfPages()) {
			// changing index.
			if (this.getCurrentPageIndex() != pageIndex)
			{
				setCurrentPageIndex(pageIndex, WaType.UNDEFINED, null, new IAction1<Boolean>()
				{
					@Override
					public void perform(Boolean arg)
					{
						// true means the switch was rejected or the restore was cancelled.
						if (arg)
						{
							context.setExtData("cancel", true);
						}
					}
				});
				// This check sees "cancel" only if setCurrentPageIndex called completionAction
				// with true before returning, as its early returns do; the queued switch reports
				// later, after this check.
				if (context.getExtData("cancel") != null)
				{
					return;
				}
			}
			NtPageController page = getCurrentPage();
			boolean done = false;

			// rect
			Object value = context.getExtData("rect");
			// "rect" takes priority; "zoom" and "offset" are used only when it is missing, and
			// both may be applied.
			if (value != null) {
				page.fitToRect((RectF)value);
				done = true;
			} else {
				// zoom
				value = context.getExtData("zoom");
				if (value != null) {
					page.setZoom(CmUtils.toFloat(value), true);
					done = true;
				}

				// offset
				value = context.getExtData("offset");
				if (value != null) {
					page.setViewportOffset((PointF)value, false);
					done = true;
				}
			} // else

			if  (!done) {
				scrollWhenPageChange("leftTop");
			}
		}
	}

	/**
     * 詳細ウィンドウを閉じ、ペンモードにする
     */
    public void closeDetailWindowAndEnsurePenMode()
	{
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		if (window != null)
		{
			window.closeDetailWindowAndEnsurePenMode();
		}
	}


	/** 新しいページを追加する。
	 * @param context 			追加パラメータ。
	 */
	private void handleNewPage(CmContext context)
	{
		// 詳細パレットを閉じる。
		closeDetailWindowAndEnsurePenMode();

		int pageIndex = -1;
		String place = null;
		if (null != context) {
			pageIndex = context.getExtData("page", -1);
			place = context.getExtData("scrollTo", null);
		}

	  	// When the "page" index is missing or negative, the current page is used. The new page is
	  	// built from that page's model.
	  	if (pageIndex < 0) {
	  		pageIndex = this.getCurrentPageIndex();
	  	}

		final DfPageController pageController = getPage(pageIndex);
		if(null == pageController)
		{
			CmLog.error("NtNoteController::handleNewPge invalid page index.");
		}
		else
		{
			final IModel pageModel = NtDocumentTemplate.newPageFromModel(getModelManager(), pageController.getModel());
			List<IModel> models = new ArrayList<IModel>();
			models.add(pageModel);

			addPagesCore(models, pageIndex, place);
			// When no "scrollTo" is given, the view scrolls to the top-left.
			if(null == place)
			{
				scrollWhenPageChange("leftTop");
			}
		}
	}

	/** ペーストを行う。
	 * @param context
	 */
	private void handlePastePage(CmContext context)
	{
		// 詳細パレットを閉じる。
		closeDetailWindowAndEnsurePenMode();

		// ペーストボードから読み込み
		File srcFile = NtNoteDataProvider.getClipboard(CmUtils.getApplicationContext(), 1);

		if(null != srcFile)
		{
			insertPagesCore(srcFile, context);
		}
	}

	/**　ノート内へのページ（群）の挿入を行う。
	 * @param srcFile
	 * @param context
	 */
	private void insertPagesCore(File srcFile, CmContext context)
	{
		// ファイルからモデルを作成
		List<IModel> models = null;

		try
		{
			models = NtPasteDataUtil.importModelsFromFile(srcFile,
																						getDocument(),
																						new NtPasteDataUtil.IPreChecker()
																						{
																							@Override
																							public void preCheck(final IModel inRootModel)
																							{
																								// Only a "pbpage" root at version 1 is accepted. Any
																								// other root throws, and the paste is then logged
																								// and dropped.
																								if (!inRootModel.getModelType().equals("pbpage"))
																								{
																									throw new CmException("AP0013", "unsupported data in handlePastePage");
																								}
																								else if (1 != inRootModel.getVersion())
																								{
																									throw new CmException("AP0014", "unsupported versionin handlePastePage");
																								}
																							}
																						});
		}
		catch(Exception e)
		{
			CmLog.error(e, "failed to retrieve page data in pasteboard.");
			return;
		}

		if (null != models)
		{
			int pageIndex = -1;
			if (null != context) {
				pageIndex = context.getExtData("pageIndex", -1);
			}

		  	// When "pageIndex" is missing or negative, pages are inserted at the current page. The
		  	// key here is "pageIndex", unlike the "page" key in handleNewPage.
		  	if (pageIndex < 0) {
			   pageIndex = this.getCurrentPageIndex();
			}

			addPagesCore(models, pageIndex, null);
		}
	}

}
