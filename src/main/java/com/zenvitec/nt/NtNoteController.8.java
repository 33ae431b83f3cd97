package com.zenvitec.nt;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmLog;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.ISettings;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.library.sheet.LibrarySheetViewDialog;
import com.zenvitec.un.text.SearchWordUtil;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NtNoteController extends DfNoteController
		implements ICommandProcessor, INtAppFrame, UiDialog.Callback, INsDirectionHandler, INtController {
	
	public CmEventListener<CmContext>	onViewportScrollStartEventListener;
	public CmEventListener<Void>	onViewportScrollChangingEventListener;
	public CmEventListener<CmContext>	onViewportScrollEndEventListener;
	public CmEventListener<CmContext>	onViewportScrollChangedEventListener;
	public CmEventListener<CmContext>	onViewportZoomStartEventListener;
	public CmEventListener<Void>	onViewportZoomChangingEventListener;
	public CmEventListener<CmContext>	onViewportZoomEndEventListener;
	public CmEventListener<CmContext>	onViewportZoomChangedEventListener;
	public CmEventListener<CmContext>	onViewportSizeChangedEventListener;
	public CmEventListener<CmContext>	onOrientationChangeEventListener;
	public CmEventListener<DfPageController>	onPaperSizeChangedEventListener;
	public CmEventListener<DfPageController>	onWorkareaChangedEventListener;

	private NtFocusManager	_focusManager;
	

	/**
	 * undoperformer for NtNoteController.
	 *
	 */

	private static class NoteUndoPerformer extends NtControllerUndoPerformer {
		@Override
		public boolean checkUndoModelVersion(IModel model) {
			String modelType = model.getModelType();
			int version = model.getVersion();
			 if (modelType.equals("pageundo")) {
				return 1 == version;
			 } else if (modelType.equals("addpagesundo")) {
				return 1 == version;
			 } else if (modelType.equals("removepagesundo")) {
				return 1 == version;
			 } else if (modelType.equals("movepageundo")) {
				return 1 == version;
			 } else if (modelType.equals("applytemplateundo")) {
				return 1 == version;
			 } else {
				 CmLog.info("[" + modelType + "] unsupported version : " + version);
				 return false;
			 }
		}
	}

	private class NoNeedCurrentPageUndo implements INoNeedUpdatePageThumbnailUndo {}
	
	void handleTextShowHideMazec() {		
		if (this.getToolMode() == NtDocument.ToolMode.TEXT) {
			if (this.getFocusUnit() instanceof UnTextUnit) {
				UnTextUnit textUnit = (UnTextUnit) this.getFocusUnit();
				if (textUnit != null) {
					NtEditorWindowController.getInstance().toggleSoftInput(textUnit.getViewForSoftInput());
				}
			}
		}
	}
	
	void handleShowSearchTextBar(CmContext ev) {
		INtEditor editor = this.getEditorDelegate();
		if (editor != null) {
			editor.updateSearchTextBarPosition();
			editor.getSearchTextBar().show();
		}
	}
	
	void handleHideSearchTextBar(CmContext ev) {
		INtEditor editor = this.getEditorDelegate();
		if (editor != null) {
			editor.getSearchTextBar().hide();
		}
		
		if (this.getEditMode() == NtDocument.EditMode.VIEWMODE) {
			this.getCurrentPage().broadcastEventToDescendent(new NtSearchTextWordChangeEventContext(), false);
		}
	}
	
	void handleSearchTextNext(CmContext ev) {
		this.handleSearchTextNext(ev, true);
	}
	
	void handleSearchTextNext(CmContext ev, boolean showNotFoundMessage) {
		String keyword = (String)ev.getExtData("searchWord");
		// Unboxing throws NullPointerException if the event carries no "ignoreCase" value.
		boolean compareNoCase = (Boolean)ev.getExtData("ignoreCase");
		
		TextModel startModel = null;
		TextPosition startPos = null;
		
		if (this.getEditMode() == NtDocument.EditMode.VIEWMODE) {
			// ビューモード
			if (SearchWordUtil.hasSearchResultInChildModels(this.getCurrentPage().getModel())) {
				// A page that already holds a search result continues after its last child model,
				// so the next match moves on instead of finding the same one again.
				startModel = SearchWordUtil.getNextTextModel(SearchWordUtil.getLastChildModel(this.getCurrentPage().getModel()));
			} else {
				startModel = SearchWordUtil.getNextTextModel(this.getCurrentPage().getModel());
			}
			if (startModel != null) {
				startPos = startModel.beginningOfDocument();
			}
		} else {
			// 編集モード			
			if (this.getFocusUnit() instanceof UnTextUnit) {
				// フォーカス中の文字オブジェクトから検索
				startModel = (TextModel)this.getFocusUnit().getModel();
				startPos = SearchWordUtil.getSearchStartPos(startModel, true);
			} else {
				// フォーカスが他のオブジェクトにある場合
				startModel = SearchWordUtil.getNextTextModel(this.getCurrentPage().getModel());
				if (startModel != null) {
					startPos = startModel.beginningOfDocument();
				}
			}
		}
		if (startModel != null) {
			TextModel model = startModel;
			TextPosition pos = startPos;
			TextRange result = null;
			//検索オプション取得
			SearchWordUtil.CompareOptionType compareOption= SearchWordUtil.CompareOptionType.None;
			if (compareNoCase) {compareOption = SearchWordUtil.CompareOptionType.NoCase;}
			
			int loopCount = 0;
			// The loop stops once the walk over the next text models comes back around to
			// startModel, so each model is searched at most once from its beginning; if
			// getNextTextModel never returns to startModel, the loop does not end.
			do {
				result = SearchWordUtil.searchForward(model.getStringWsArrayObject(), keyword, pos, compareOption);
				if (result != null) {
					// 見つかった場合カレントページを設定
					SearchWordUtil.changeCurrentPageAndSetFocus(this, model, result);
					return;
				} else {				
					model = SearchWordUtil.getNextTextModel(model);
					pos = model.beginningOfDocument();	
				}
				if (model.equalsToModel(startModel)) loopCount++;		
			} while (loopCount < 1);		
			
			// When the search began partway into startModel, text before startPos has not been
			// searched yet, so startModel is searched once more from its beginning; when it began
			// at the beginning, that text was already covered.
			if (startPos.compareTo(startModel.beginningOfDocument()) != 0) {
				// examine it once again to avoid missing searchStr;
				result = SearchWordUtil.searchForward(startModel.getStringWsArrayObject(), keyword, startModel.beginningOfDocument(), compareOption);
				if (result != null) {
					// The focus goes to model, the last model in the walk, not startModel, while
					// result was found in startModel's text.
					SearchWordUtil.changeCurrentPageAndSetFocus(this, model, result);
					return;
				}
			}
			
			// 検索モード終了
			SearchWordUtil.processAfterSearchText(null, showNotFoundMessage);
		} else {
			// No text model was found to start from, so the not-found message is always shown
			// here, whatever showNotFoundMessage says.
			SearchWordUtil.processAfterSearchText(null, true);
		}
	}
		
	void handleSearchTextPrev(CmContext ev) {
		String keyword = (String)ev.getExtData("searchWord");
		boolean compareNoCase = (Boolean)ev.getExtData("ignoreCase");
		
		TextModel startModel = null;
		TextPosition startPos = null;
		
		if (this.getEditMode() == NtDocument.EditMode.VIEWMODE) {
			// ビューモード
			if (SearchWordUtil.hasSearchResultInChildModels(this.getCurrentPage().getModel())) {
				// The view-mode choices are the reverse of the forward search: with a result on
				// the page, stepping back starts from the page model, and without one it starts
				// from the last child model.
				startModel = SearchWordUtil.getPrevTextModel(this.getCurrentPage().getModel());
			} else {
				startModel = SearchWordUtil.getPrevTextModel(SearchWordUtil.getLastChildModel(this.getCurrentPage().getModel()));
			}
			if (startModel != null) {
				startPos = startModel.endOfDocument();
			}
		} else {
			// 編集モード			
			if (this.getFocusUnit() instanceof UnTextUnit) {
				// フォーカス中の文字オブジェクトから検索
				startModel = (TextModel)this.getFocusUnit().getModel();
				startPos = SearchWordUtil.getSearchStartPos(startModel, false);
			} else {
				// フォーカスが他のオブジェクトにある場合
				startModel = SearchWordUtil.getPrevTextModel(this.getCurrentPage().getModel());
				if (startModel != null) {
					startPos = startModel.endOfDocument();
				}				
			}
		}
		if (startModel != null) {
			TextModel model = startModel;
			TextPosition pos = startPos;
			TextRange result = null;
			//検索オプション
			SearchWordUtil.CompareOptionType compareOption = SearchWordUtil.CompareOptionType.None;
			if (compareNoCase) {compareOption = SearchWordUtil.CompareOptionType.NoCase;}
			
			int loopCount = 0;
			// This mirrors the forward search: the walk over the previous text models ends when it
			// comes back to startModel, and each model is searched backward from its end.
			do {
				result = SearchWordUtil.searchBackward(model.getStringWsArrayObject(), keyword, pos, compareOption);
				if (result != null) {
					SearchWordUtil.changeCurrentPageAndSetFocus(this, model, result);
					return;
				} else {				
					model = SearchWordUtil.getPrevTextModel(model);
					pos = model.endOfDocument();	
				}
				if (model.equalsToModel(startModel)) loopCount++;		
			} while (loopCount < 1);		
			
			// When the backward search began before the end of startModel, text after startPos has
			// not been searched yet, so startModel is searched once more from its end.
			if (startPos.compareTo(startModel.endOfDocument()) != 0) {
				// examine it once again to avoid missing searchStr;
				result = SearchWordUtil.searchBackward(startModel.getStringWsArrayObject(), keyword, startModel.endOfDocument(), compareOption);
				if (result != null) {
					SearchWordUtil.changeCurrentPageAndSetFocus(this, model, result);
					return;
				}
			}
			// 検索モード終了
			SearchWordUtil.processAfterSearchText(null, true);
		} else {
			// 検索モード終了
			SearchWordUtil.processAfterSearchText(null, true);
		}
	}
		
	
	/**
	 * 帳票テンプレートをこのノートに適用する
	 * @param importModelManager
	 * @param changeType
	 * @return 常に true
	 */
	public boolean applyFormTemplate(IModelManager importModelManager, LibrarySheetViewDialog.SheetChangeType changeType) {
		IModel pageModel = null;
		
		// Adding a page during collaboration records no undo, and so no edit context is opened;
		// the finally block then marks the document to be saved instead.
		boolean isUndoable = true;
		if (changeType == LibrarySheetViewDialog.SheetChangeType.AddPage) {
			if (this.isCollabo()) {
				isUndoable = false;
			}
		}

		EditContext editContext = null;
		if (isUndoable) {
			editContext = this.beginEdit(
					new NoNeedCurrentPageUndo());				
		}
		try {
			Map<String, Object> undoPages = new HashMap<String, Object>(1);
			IModel undoModel = null;
			if (isUndoable) {
				// One "applytemplateundo" model covers the whole apply, whatever the change type,
				// and its version must be 1 for checkUndoModelVersion to accept it.
				undoModel = (IModel)NtNoteController.NoteUndoPerformer.makeNewUndoModelForController(this, "applytemplateundo");
				undoModel.setVersion(1);
			}
			
			IModel formModel = importModelManager.getRootModel();
			IModel formPageModel = formModel.getFirstChild();

			switch (changeType) {
				case CurrentPage:
					this.applyFormTemplateFrom(formPageModel, this.getCurrentPageIndex(), editContext, undoPages);
					break;
				case CurrentPageAndAfter:
				{
					int numPages = this.getNumberOfPages();
					int from = this.getCurrentPageIndex();
					for (int i = from ; i < numPages ; i ++) {
						this.applyFormTemplateFrom(formPageModel, i, editContext, undoPages);
					}
					break;
				}
				case AllPages:
				{
					int numPages = this.getNumberOfPages();
					for (int i = 0; i < numPages; i++) {
						this.applyFormTemplateFrom(formPageModel, i, editContext, undoPages);
					}
					break;
				}
				case AddPage:
				case AddCover:
				{
					this.readyCanonicalPageList();
					int oldPageIndex = this.getCurrentPageIndex();
					int addPageIndex = oldPageIndex + 1;
					if (changeType == LibrarySheetViewDialog.SheetChangeType.AddCover) {
						addPageIndex = 0;
						// A cover is inserted at index 0, so the page that was current moves down
						// by one; oldPageIndex is shifted so undo can go back to that same page.
						oldPageIndex++;
						NtDocument doc = (NtDocument) NtEditorWindowController.getInstance().getDocument();
						ISettings settings = doc.getDocumentSettingsForType("MMJNtDocumentSettings");
						if (settings != null && settings instanceof NtDocumentSettings)
						{
							NtDocumentSettings nds = (NtDocumentSettings)settings;
							// "ofc" holds the front-cover setting before the change and "nfc" the
							// setting after it, so undo and redo can each restore their side.
							undoModel.setProperty("ofc", nds.hasFrontCover());
							nds.setFrontCover(true);
							undoModel.setProperty("nfc", true);
						}
					}
					pageModel = NtDocumentTemplate.newPage(this.getModelManager());
					this.insertPageAt(addPageIndex, pageModel);
					this.applyFormTemplateFrom(formPageModel, addPageIndex, editContext, undoPages);
					this.setCurrentPageIndex(addPageIndex);
					this.scrollWhenPageChange("leftTop");

					List<IModel> models = new ArrayList<IModel>();
					models.add(pageModel);

					if (isUndoable) {
						undoModel.setProperty("a", models);	
						// The index stored is one less than the page that was added, for example 2
						// when the page went in at index 3, which is the form
						// performAddPagesUndoOrRedo reads back.
						undoModel.setProperty("i", addPageIndex - 1);
						undoModel.setProperty("p", oldPageIndex);
					}
					break;
				}
				case ChangeCover:
				{
					this.applyFormTemplateFrom(formPageModel, 0, editContext, undoPages);
					break;
				}
				default:
					break;
			}
			
			if (isUndoable) {
				// "pd" maps each page index, as a string, to the per-page undo model filled in by
				// applyFormTemplateFrom.
				undoModel.setProperty("pd", undoPages);
				editContext.addUndo(undoModel, true);				
			}
		} finally {
			if (isUndoable) {
				this.endEdit(editContext);
			} else {
				// 編集コンテキストがないため保存フラグを直接立てる
				NtDocument document = (NtDocument)_document;
				document.setSaveOnEnd(true);
			}			
		}
		
		return true;
	}
	/**
	 * Each call makes a new "pu" model that the page fills with its undo data, keyed by the page
	 * index so undo can find the page again.
	 */
	private void applyFormTemplateFrom(IModel formModel, int dstPageIndex, EditContext editContext, Map<String, Object> undoDic) {
		IModel pageModel = this.getModelManager().newModel("pu");
		NtPageController dstPage = (NtPageController)this.getChild(dstPageIndex);
		dstPage.applyFormTemplateFrom(formModel, editContext, pageModel);
		undoDic.put(Integer.toString(dstPageIndex), pageModel);
	}
	/**
	 * Order matters. On redo, the added page has to exist again before its template can be
	 * applied, so the pages are re-added first. On undo, the template is reverted while the page
	 * still exists, and only then is the page removed.
	 */
	public void performApplyTemplateUndoOrRedo(boolean isUndo, IModel model) {
		
		// The cover setting changes only when the side being restored was recorded: "ofc" on undo,
		// "nfc" on redo.
		if ((model.hasProperty("ofc") && isUndo) ||
			(model.hasProperty("nfc") && !isUndo))
		{
			boolean isFrontCover = model.getPropertyAsBool(isUndo ? "ofc" : "nfc", false);
			NtDocument doc = NtEditorWindowController.getInstance().getDocument();
			ISettings settings = doc.getDocumentSettingsForType("MMJNtDocumentSettings");
			if (settings != null && settings instanceof NtDocumentSettings)
			{
				NtDocumentSettings nds = (NtDocumentSettings)settings;
				nds.setFrontCover(isFrontCover);	
			}
		}
		
		List<Object> appendPageList =  model.getPropertyAsList("a");
		if (appendPageList != null && !isUndo)
		{
			this.performAddPagesUndoOrRedo(isUndo, model);
		}

		Map<String, Object> undoDic = model.getPropertyAsDictionary("pd");
		if (undoDic != null)
		{
			for (Map.Entry<String, Object> e : undoDic.entrySet()) {
				IModel pageModel = (IModel) e.getValue();
				// The keys are the page indices written by applyFormTemplateFrom.
				int pageIndex = Integer.parseInt(e.getKey());
				NtPageController tgtPage = this.getPage(pageIndex);
				tgtPage.performPageApplyTemplateUndoOrRedo(isUndo, pageModel);
			}
		}

		if (appendPageList != null && isUndo)
		{
			this.performAddPagesUndoOrRedo(isUndo, model);
		}
	}


	//------------------------------------------------------------------
	// カレントページ・ページ数の表記
	//------------------------------------------------------------------
	/**
	 * UI 向けカレントページ取得
	 */
	public int getCurrentPageIndexForUI() {
		// Without a front cover, the first page is shown as 1, so the zero-based index is raised
		// by one. With a cover, the cover is index 0 and the index is shown as it is.
		int currentPageForUI = this.getCurrentPageIndex(); 

		NtDocument document = this.getDocument();
		
		ISettings settings = document.getDocumentSettingsForType("MMJNtDocumentSettings");
		if (settings != null && settings instanceof NtDocumentSettings)
		{
			NtDocumentSettings nds = (NtDocumentSettings)settings;
			if (!nds.hasFrontCover())
			{
				currentPageForUI++;
			}
		}
		return currentPageForUI;
	}

	/**
	 * UI 向けページ数
	 * @return 表紙を除いたページ数
	 */
	public int getNumberOfPagesForUI() {
		// A front cover is not counted, so a note with a cover and 5 pages shows 4.
		int numberOfPagesForUI = this.getNumberOfPages();
		
		NtDocument document = this.getDocument();

		ISettings settings = document.getDocumentSettingsForType("MMJNtDocumentSettings");
		if (settings != null && settings instanceof NtDocumentSettings)
		{
			NtDocumentSettings nds = (NtDocumentSettings)settings;
			if (nds.hasFrontCover())
			{
				numberOfPagesForUI--;	
			}
		}

		return numberOfPagesForUI;
	}

	@Override
	public void onViewportScrollStart(CmContext ev) {
		// Scroll and zoom start events go to the listeners before the base class handles them,
		// while end, changed and size events go to the base class first, so listeners see the
		// updated state.
		this.onViewportScrollStartEventListener.fire(ev);

		super.onViewportScrollStart(ev);
	}
				
	private void onViewportScrollChanging() {

		this.onViewportScrollChangingEventListener.fire(null);
	}

	@Override
	public void onViewportScrollEnd(CmContext ev) {

		super.onViewportScrollEnd(ev);

		this.onViewportScrollEndEventListener.fire(ev);
	}
	
	@Override
	public void onViewportScrollChanged(CmContext ev) {
		super.onViewportScrollChanged(ev);
		
		this.onViewportScrollChangedEventListener.fire(ev);
	}

	@Override
	public void onViewportZoomStart(CmContext ev) {
		this.onViewportZoomStartEventListener.fire(ev);

		super.onViewportZoomStart(ev);
	}
	
	public void onViewportZoomChanging() {
		
		this.onViewportZoomChangingEventListener.fire(null);
	}
		
	@Override
	public void onViewportZoomEnd(CmContext ev) {

		super.onViewportZoomEnd(ev);

		this.onViewportZoomEndEventListener.fire(ev);
	}

	@Override
	public void onViewportZoomChanged(CmContext ev) {

		super.onViewportZoomChanged(ev);

		this.onViewportZoomChangedEventListener.fire(ev);
	}

	@Override
	public void onViewportSizeChanged(CmContext ev) {
		super.onViewportSizeChanged(ev);
		
		this.onViewportSizeChangedEventListener.fire(ev);
	}
	
	@Override
	public void onOrientationChange(CmContext ev) {
		super.onOrientationChange(ev);
		
		this.onOrientationChangeEventListener.fire(ev);
	}
	
	@Override
	public void paperSizeChanged(DfPageController pc) {
		super.paperSizeChanged(pc);
		
		this.onPaperSizeChangedEventListener.fire(pc);
	}
	
	@Override
	public void workareaChanged(DfPageController pc) {
		super.workareaChanged(pc);
		
		this.onWorkareaChangedEventListener.fire(pc);
	}

	public boolean canGoBackPage() {
		return (this.getCurrentPageIndex() > 0);
	}
	
	public boolean canGoForwardPage() {
		return (this.getCurrentPageIndex() + 1 < this.getNumberOfPages());
	}

	@Override
	public void bindToWindow () {
		super.bindToWindow();		
	}

	//------------------------------------------------------------------
	// 制御系イベント処理群
	//------------------------------------------------------------------
	private void handlePageChanging(CmContext ev) {
		// Focus is cleared before the page changes so that no unit on the old page keeps focus.
		if (_focusManager.getFocusUnit() != null) {
			_focusManager.requestSetFocus(null, null);
		}
	}

	private void handlePageChanged(CmContext ev) {
		// reset focus controller
		_focusManager.changeFocus(this);
		if (this.getEditMode() == NtDocument.EditMode.VIEWMODE) {
			_focusManager.setFocusToRootUnit();
		}
		
		// broadcast current status
		this.broadcastToolModeChanged(this.getEditMode(), this.getToolMode());	
	}

	private void handleChangePagecount(CmContext ev) {
		_focusManager.changeFocus(this);
	}
	
	private void handleEndEditMode() {
		if (!_focusManager.isFocusUnitRoot()) {
			_focusManager.requestKillFocus();
		}
	}

	private void _changeUnitbarAndToolMode(NtDocument.ToolMode toolMode, CmContext options) {}

	private void handleSelectTool() {
		if (this.getToolMode() != NtDocument.ToolMode.SELECT) {
			// Leaving a tool other than select ends the current edit first.
			this.getCommandManager().execCommand(NtCommand.CMD_END_EDIT, null);
		}
		this._changeUnitbarAndToolMode(NtDocument.ToolMode.SELECT, null);
	}

	private void handlePenEraserTool() {
		// ビューモード、またはペン・消しゴム以外のツールならペンに切り替える
		if (this.getEditMode() == NtDocument.EditMode.VIEWMODE
				|| (this.getToolMode() != NtDocument.ToolMode.PEN && this.getToolMode() != NtDocument.ToolMode.ERASER)) {
			this.handlePenTool(null);
		}
	}

	private void chgPenToolIfViewmode() {
		if (this.getEditMode() == NtDocument.EditMode.VIEWMODE) {
			this.handlePenTool(null);
		}
	}

	private void handlePenTool(CmContext options) {
		if (this.getToolMode() != NtDocument.ToolMode.PEN) {
			this.getCommandManager().execCommand(NtCommand.CMD_END_EDIT, null);
		}
		this._changeUnitbarAndToolMode(NtDocument.ToolMode.PEN, options);
	}

	private void handleEraserTool(CmContext options) {
		if (this.getToolMode() != NtDocument.ToolMode.ERASER) {
			this.getCommandManager().execCommand(NtCommand.CMD_END_EDIT, null);
		}
		this._changeUnitbarAndToolMode(NtDocument.ToolMode.ERASER, options);
	}

	private void _selectToolModeCommand(NtDocument.ToolMode toolMode) {
		NtCommandManager commandManager = this.getCommandManager();
		// Only the button for the given tool is shown as selected; the other two are cleared.
		commandManager.selectCommand(NtCommand.CMD_NAV_SELECTTOOL, toolMode == NtDocument.ToolMode.SELECT);
		commandManager.selectCommand(NtCommand.CMD_NAV_PENTOOL, toolMode == NtDocument.ToolMode.PEN);
		commandManager.selectCommand(NtCommand.CMD_NAV_ERASERTOOL, toolMode == NtDocument.ToolMode.ERASER);
	}

	private void setNumberOfTouchesPanGesture(int n) {
		if (_focusManager.isFocusUnitRoot()) {
			// This is only logged; the gesture setting is still applied.
			CmLog.error("setNumberOfTouchesPanGesture called when rootUnit has been focused");
		}
		this.getViewport().setNumberOfTouchesPanGesture(n);
	}

	private void handleCloseMenu() {}

	private void handleTextUnitPenEdit() {}

	private void handleTextPenSet() {}

	public void setSaveOnEnd() {
		NtDocument.setSaveOnEnd(this.getModelManager(), true);
	}
}
