package com.zenvitec.nt;
import android.app.FragmentManager;
import android.os.Bundle;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.ct.CtObjectListener;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.direction.note.NtInsertPagesDirectionData;
import com.zenvitec.nt.direction.note.NtMovePagesDirectionData;
import com.zenvitec.nt.direction.note.NtRemovePagesDirectionData;
import com.zenvitec.nt.itemlist.NtJumpLocationSettingSupport;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.LaserPointerCanvas;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.PenSettings2;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.MazecAction;
import java.util.ArrayList;
import java.util.List;

/**
 * NtDocumentのViewコントローラ。
 * 本クラスはMVCでいうところのViewコントローラにあたり、主にViewの機能を提供する。
 * ノートを構成するNtPageオブジェクトのViewコントローラであるNtPageControllerを管理する。
 * 
 */
public class NtNoteController
	extends
		DfNoteController
	implements
		ICommandProcessor,
		INtAppFrame,
		UiDialog.Callback,
		INsDirectionHandler,
		INtController {
	/**
	 * ノートモード
	 */
	public static enum NoteMode {
		NONE,
		PEN,
		ERASER,
		SELECT,
		TEXT,
		VIEW,
		LIVE,
		LASER,
		JUMP_SETTING,
		UNKNOWN;
		// finals
		private static final NoteMode[] MAP = values();

		public int intValue() {
			return ordinal();
		}

		/**
		 * An out-of-range ordinal maps to UNKNOWN instead of throwing. Ordinals depend on
		 * declaration order, so reordering the constants changes the mapping.
		 */
		public static NoteMode valueOf(int val) {
			if (val >= 0 && val < MAP.length) {
				return MAP[val];
			}
			return UNKNOWN;
		}
	}
	
	/**
	 * ノート操作のundoモデルのバージョン確認
	 */
	private static class NoteUndoPerformer extends NtControllerUndoPerformer {
		@Override
		public boolean checkUndoModelVersion(IModel model) {
			boolean result = true;
			String modelType = model.getModelType();
			int version = model.getVersion();
			// Every known undo type accepts only version 1. Unknown types are logged and rejected.
			if (modelType.equals("pageundo")) {
				if (1 != version) {
					result = false;
				}
			} else if (modelType.equals("addpagesundo")) {
				if (1 != version) {
					result = false;
				}
			} else if (modelType.equals("removepagesundo")) {
				if (1 != version) {
					result = false;
				}
			} else if (modelType.equals("movepageundo")) {
				if (1 != version) {
					result = false;
				}
			} else if (modelType.equals("applytemplateundo")) {
				if (1 != version) {
					result = false;
				}
			} else {
				CmLog.info("[" + modelType + "] unsupported version : " + version);
				result = false;
			}
			return result;
		}
	}
	
	private class NoteNoNeedUpdatePageThumbnailUndo implements INoNeedCurrentPageUndo {}
	
	/**
	 * 現在のノートモード
	 */
	private NoteMode _currentNoteMode = NoteMode.NONE;
	
	/**
	 * 保存　ノートモード
	 */
	private NoteMode _saveNoteMode;
	
	/**
	 * レーザーレイヤ
	 */
	private LaserPointerCanvas _laserLayer;
	
	/**
	 * ジャンプ位置設定支援
	 */
	private NtJumpLocationSettingSupport _rubberBand;
	
	private boolean whileNoteModeChang = false;
	
	/**
	 * Removes the pages at the specified indices.
	 * @param pageIndices Integer list of pageIndices to remove.
	 */
	private void removePagesCore(List<Integer> pageIndices) {
		EditContext editContext = null;
		boolean isUndoable;
		// In a collaboration session the removal is not undoable. The whole undo history is
		// cleared because a later undo could no longer match the shared page list.
		if (!isCollabo()) {
			isUndoable = true;
		} else {
			isUndoable = false;
		}
		if (!isUndoable) {
			// undoを持つのを中止する
			// そのためのひとつの手段として clearUndo() を使っている
			getDocument().clearUndo();
		}
		if (isUndoable) {
			editContext = beginEdit(new NoteNoNeedUpdatePageThumbnailUndo());
		}
		try {
			// The page list is prepared before any index is resolved, so the indices below and the
			// IDs sent in the direction refer to the same ordering.
			readyCanonicalPageList();
			ArrayList<String> removePageIDs = null;
			if (isDirectable()) {
				removePageIDs = new ArrayList<String>(pageIndices.size());
			}
			List<IModel> pageModels = new ArrayList<IModel>(pageIndices.size());
			// Page models and IDs are collected before removePages runs, because the indices no
			// longer resolve to these pages afterwards.
			for (int index : pageIndices) {
				NtPageController pageController = (NtPageController) getPage(index);
				pageModels.add(pageController.getModel());
				if (removePageIDs != null) {
					removePageIDs.add(pageController.getPageId());
				}
			}
			
			/*
			 * removePages 前にリスナ通知
			 */
			for (int index : pageIndices) {
				NtPageController pageController = (NtPageController) getPage(index);
				if (pageController != null) {
					CtObjectListener objectListener = pageController.getObjectListener();
					if (objectListener != null) {
						objectListener.notifyObjectRemoving(pageController);
					}	
				}
			}
			
			IModel undoModel = null;
			if (isUndoable) {
				undoModel = NoteUndoPerformer.makeNewUndoModelForController(this, "removepagesundo", 1);
				undoModel.setProperty("r",pageModels);
				undoModel.setProperty("i",pageIndices);
				// "p" stores the current page before the removal and "n" stores it after, so undo
				// and redo can restore whichever page was current.
				undoModel.setProperty("p",getCurrentPage().getModel());
			}
			
			// This must run after the undo model captures "p", and before "n" is read.
			removePages(pageIndices);
			
			if (isUndoable) {
				undoModel.setProperty("n",getCurrentPage().getModel());
				editContext.addUndo(undoModel, true);
			}
	
			// notify NSControl
			if (isDirectable()) {
				NtRemovePagesDirectionData directionData = NtRemovePagesDirectionData.newDirectionDataWithModelManager(getModelManager());
				directionData.setRemovePageIDs(removePageIDs);
				sendRemovePagesDirection(directionData);
			}
		} finally {
			if (editContext != null) {
				endEdit(editContext);	
			} else {
				((NtDocument) _document).setSaveOnEnd(true);
			}
		}
	}

	/**
	 * When isUndo is true, the removed pages are reinserted from "r" at the indices in "i".
	 * Otherwise the removal in "i" is repeated. The current page is switched to "p" or "n"
	 * respectively.
	 */
	void performRemovePagesUndoOrRedo(boolean isUndo, IModel model) {
		boolean pageChanged = false;
		IModel currentPageModel = getCurrentPage().getModel();
		readyCanonicalPageList();
		// add pages undo/redo
		if (isUndo) {
			// 変更したための準備
			NtInsertPagesDirectionData directionData = null;
			List<IModel> consecutivePageModels = null;
			String consecutivePageInsertionPoint = null; // 差分の先頭の挿入場所ID
			boolean isDirectable = isDirectable();
			if (isDirectable) {
				directionData = NtInsertPagesDirectionData.newDirectionDataWithModelManager(getModelManager());
				consecutivePageModels = new ArrayList<IModel>();
			}
			// 変更する
			List<Integer> pageIndices = model.getPropertyAsList("i");
			List<IModel> pageModels = model.getPropertyAsList("r");
			int lastAddedPageIndex = -1;
			// Indices are applied in stored order, and each insert shifts the following pages.
			// This matches the original removal only when "i" is ascending.
			for (int ix = 0; ix < pageIndices.size(); ix++) {
				int pageIndex = pageIndices.get(ix);
				IModel pageModel = pageModels.get(ix);
				insertPageAt(pageIndex, pageModel);
				
				// notify NSControl
				if (isDirectable()) {
					// 差分収集
					if (pageIndex != lastAddedPageIndex + 1) {
						// 差分が切れたので送る
						if (isDirectable && consecutivePageModels.size() > 0) {
							directionData.insertPageModels(consecutivePageModels, consecutivePageInsertionPoint);
							consecutivePageModels.clear();
						}
						// For index 0 this looks up page -1, so the anchor relies on getPage
						// tolerating that index.
						consecutivePageInsertionPoint = ((NtPageController) getPage(pageIndex - 1)).getPageId();
					}
					// 差分
					if (isDirectable) {
						consecutivePageModels.add(pageModel);
					}
				}
				lastAddedPageIndex = pageIndex;
			}		
			// 溜まっているものがあれば送る
			if (isDirectable && consecutivePageModels.size() > 0) {
				directionData.insertPageModels(consecutivePageModels, consecutivePageInsertionPoint);
				consecutivePageModels.clear();
			}
			IModel prevPageModel = model.getPropertyAsModel("p");
			if (!currentPageModel.equalsToModel(prevPageModel)) {
				int pageIndex = getPageIndex((DfPageController) getControllerOf(prevPageModel));
				setCurrentPageIndex(pageIndex);
				pageChanged = true;
			}
		}
		// remove pages undo/redo
		else {
			List<Integer> pageIndices = model.getPropertyAsList("i");
			
			ArrayList<String> removePageIDs = null;
			if (isDirectable()) {
				// 差分の添付用
				removePageIDs = new ArrayList<String>(pageIndices.size());
				for (int pageIndex : pageIndices) {
					NtPageController pageController = (NtPageController) getPage(pageIndex);
					if (pageController != null) {
						removePageIDs.add(pageController.getPageId());
					}
				}
			}
			
			// 実行
			
			/*
			 * removePages 前にリスナ通知
			 */
			for (int index : pageIndices) {
				NtPageController pageController = (NtPageController) getPage(index);
				if (pageController != null) {
					CtObjectListener objectListener = pageController.getObjectListener();
					if (objectListener != null) {
						objectListener.notifyObjectRemoving(pageController);
					}	
				}
			}
			
			IModel nextPageModel = model.getPropertyAsModel("n");
			// The current page is moved to "n" before removing, so the current page never points
			// at a page that is being removed.
			if (!currentPageModel.equalsToModel(nextPageModel)) {
				int pageIndex = getPageIndex((DfPageController) getControllerOf(nextPageModel));
				setCurrentPageIndex(pageIndex);
				pageChanged = true;
			}
			removePages(pageIndices);

			// notify NSControl
			if (isDirectable()) {
				// 差分の送信
				NtRemovePagesDirectionData directionData = NtRemovePagesDirectionData.newDirectionDataWithModelManager(getModelManager());
				directionData.setRemovePageIDs(removePageIDs);
				sendRemovePagesDirection(directionData);
			}
		}
		// update the current page by Undo/Redo.
		if (pageChanged) {
			processAfterCurrentPageChanged(true);
		}
	}

	private void handleMovePage(CmContext context) {
		int fromPageIndex = (Integer)context.getExtData("fromPageIndex");
		int toPageIndex = (Integer)context.getExtData("toPageIndex");
		if (toPageIndex != fromPageIndex) {
			// Shifting the target by one when moving forward makes movePage take an insertion
			// point in pre-removal numbering. Example: moving page 2 to position 5 passes
			// toPageIndex 6, so the page lands after the page that was at index 5.
			if(fromPageIndex < toPageIndex) { toPageIndex ++; }
			// Negative indices stop the move before an edit begins, so no undo entry or direction
			// is created.
			if (toPageIndex < 0 || fromPageIndex < 0) return;
			
			EditContext editContext = beginEdit(new NoteNoNeedUpdatePageThumbnailUndo());
			try {
				DfPageController fromPage = getPage(fromPageIndex);
				// The page after the moved one is captured before the move; its new index
				// afterwards is where the page must go back to on undo.
				DfPageController fromNextPage = getPage(fromPageIndex + 1);

				readyCanonicalPageList();
				NtMovePagesDirectionData directionData = null;
				if (isDirectable()) {
					directionData = NtMovePagesDirectionData.newDirectionDataWithModelManager(getModelManager());
					final String toPageID;
					// The direction names the destination by the ID of the page just before it.
					// Null means insert at the front.
					if (toPageIndex > 0) {
						toPageID = ((NtPageController) getPage(toPageIndex - 1)).getPageId();
					} else {
						toPageID = null;
					}
					directionData.movePage(((NtPageController) fromPage).getPageId(), toPageID);
				}
				movePage(fromPageIndex, toPageIndex);

				// The undo entry records the page's new index as "f" and the old successor's index
				// as "t", so replaying movePage(f, t) returns the page to its old slot. If there
				// was no successor, the page count is used, which means the end of the note.
				int movedPageIndex = fromPage.getPageIndex();
				int i = (fromNextPage != null)?fromNextPage.getPageIndex():getNumberOfPages();
				IModel undoModel = NoteUndoPerformer.makeNewUndoModelForController(this, "movepageundo", 1);
				undoModel.setProperty("f", movedPageIndex);
				undoModel.setProperty("t", i);
				editContext.addUndo(undoModel, true);

				if (directionData != null) {
					sendMovePagesDirection(directionData);
				}
			} finally {
				endEdit(editContext);
			}
		}
	}
	
	private void performMovePageUndoOrRedo(boolean isUndo, IModel model) {
		int fromPageIndex = model.getPropertyAsInt("f", -1);
		int toPageIndex = model.getPropertyAsInt("t", -1);
		
		DfPageController fromPage = getPage(fromPageIndex);
		DfPageController fromNextPage = getPage(fromPageIndex + 1);

		readyCanonicalPageList();
		NtMovePagesDirectionData directionData = null;
		if (isDirectable()) {
			directionData = NtMovePagesDirectionData.newDirectionDataWithModelManager(getModelManager());
			final String toPageID;
			if (toPageIndex > 0) {
				toPageID = ((NtPageController) getPage(toPageIndex - 1)).getPageId();
			} else {
				toPageID = null;
			}
			directionData.movePage(((NtPageController) fromPage).getPageId(), toPageID);
		}
		movePage(fromPageIndex, toPageIndex);
		
		int movedPageIndex = fromPage.getPageIndex();
		int i = (fromNextPage != null)?fromNextPage.getPageIndex():getNumberOfPages();
		// The entry is rewritten in place with the reverse move, so the same model works
		// alternately as undo and redo.
		model.setProperty("f", movedPageIndex);
		model.setProperty("t", i);

		if (directionData != null) {
			sendMovePagesDirection(directionData);
		}
	}

	public void changeToViewMode() {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
			@Override
			public void run() {
				CmContext context = new CmContext();
				context.setExtData("index", NoteMode.VIEW);
				handleSetNoteMode(context);
			}
		});
	}
	
	/*
	 * ジャンプ位置設定モードを終了し、直前のノートモードへ戻す
	 */
	void handleExitJumpSettingMode() {
		NoteMode mode = _saveNoteMode;
		if (mode == NoteMode.JUMP_SETTING) {
			mode = NoteMode.VIEW;
		}
		CmContext context = new CmContext();
		context.setExtData("index", mode);
		handleSetNoteMode(context);
	}
	
	private void handleSetNoteMode(CmContext context) {
		// This guard blocks re-entry while a mode change is in progress. The flag is only reset on
		// normal exit, so an exception here would leave every later mode change ignored.
		if (whileNoteModeChang) {return;} // モード変更中の再入を防ぐ
		
		boolean chg = false;
		NtDocument.EditMode editMode = getEditMode();
		NoteMode noteMode = (NoteMode)context.getExtData("index");
		// A requested mode is applied only if its permission command is enabled. LIVE,
		// JUMP_SETTING, NONE and UNKNOWN bypass this check.
		if ( (noteMode != NoteMode.VIEW || getCommandManager().isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_VIEW)) &&
			 (noteMode != NoteMode.LASER || getCommandManager().isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_LASER))  &&
			 (noteMode != NoteMode.PEN || getCommandManager().isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_PEN))  &&
			 (noteMode != NoteMode.ERASER || getCommandManager().isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_ERASER)) &&
			 (noteMode != NoteMode.SELECT || getCommandManager().isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_SELECT)) &&
			 (noteMode != NoteMode.TEXT || getCommandManager().isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_TEXT)) ) {
			if (_currentNoteMode != noteMode) {
				chg = true;
			}
			whileNoteModeChang = true;
			
			// The previous mode is kept so jump-setting mode can return to it.
			// handleExitJumpSettingMode falls back to VIEW if the previous mode was itself
			// JUMP_SETTING.
			_saveNoteMode = _currentNoteMode;
			_currentNoteMode = noteMode;
			if (_saveNoteMode == NoteMode.JUMP_SETTING) {
				if (_rubberBand != null) {
					_rubberBand.end();	
				}

				if (CmUtils.isTabletSize()) {
					if (NtUserDefaults.getInstance().getBoolValue("HoverSelectorEnable", false)){
						NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
						editorViewController.hover_show();
					}
				}
				updateCommandStateForJumpSettingMode();
			}
			
			if (_saveNoteMode == NoteMode.LASER) {
				// When leaving LASER, the laser layer is assumed to exist.
				_laserLayer.disable();	
			}
			
			NtDocument.ToolMode toolMode = NtDocument.ToolMode.NONE;
			
			switch (noteMode) {
			case PEN:
				toolMode = NtDocument.ToolMode.PEN;
				break ;
			case ERASER:
				toolMode = NtDocument.ToolMode.ERASER;
				break ;
			case SELECT:
				toolMode = NtDocument.ToolMode.SELECT;
				break ;
			case TEXT:
				toolMode = NtDocument.ToolMode.TEXT;
				break ;
			default:
				break ;
			}
			
			switch (noteMode) {
			case PEN:
			case ERASER:
			case SELECT:
			case TEXT:
				changeToolModeInConsiderationOfTextMode(toolMode);
				break ;

			case VIEW:
			case LIVE:
			case JUMP_SETTING:
				if(getToolMode() == NtDocument.ToolMode.TEXT) {
					leaveTextToolModeOnTransitingToViewMode();					
				}
				// The view switch is skipped only when the note is already in view edit mode and
				// the note mode is unchanged.
				if (editMode != NtDocument.EditMode.VIEWMODE || chg) {
					changeToViewMode(false);	
				}
				if (noteMode == NoteMode.JUMP_SETTING) {
					jumpSettingModeStart();	
				}
				break ;
			case LASER:
				if(getToolMode() == NtDocument.ToolMode.TEXT) {
					leaveTextToolModeOnTransitingToViewMode();					
				}
				changeToLaserMode(false);	
				break ;
			default:
				break ;
			};
			
			whileNoteModeChang = false;
		}
	}

	/*
	 * ジャンプ位置設定モードの開始
	 */
	void jumpSettingModeStart() {
		updateCommandStateForJumpSettingMode();
		if (CmUtils.isTabletSize()) {
			NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
			editorViewController.hover_hide();
		}
		if (_rubberBand == null) {
			_rubberBand = new NtJumpLocationSettingSupport(this);
		}
		// The pan gesture needs two touches in jump-setting mode, presumably so one finger stays
		// free for the rubber band.
		getViewport().setNumberOfTouchesPanGesture(2);
		// begin receives the mode that was active before jump setting, captured in
		// handleSetNoteMode.
		_rubberBand.begin(_saveNoteMode);
	}
	
	/*
	 * ジャンプ位置の状態中に許可するメニューのコントロール
	 */
	void updateCommandStateForJumpSettingMode() {
		NtCommandManager commandManager = getCommandManager();
		if (commandManager != null) {
			commandManager.enableCommand(NtCommand.CMD_SET_NOTEMODE, NtCommandManager.Grayout.AUTO);
			commandManager.enableCommand(NtCommand.CMD_DETAIL_WINDOW, NtCommandManager.Grayout.AUTO);
			commandManager.enableCommand(NtCommand.CMD_MEMORY_LOCATION, NtCommandManager.Grayout.AUTO);
		}
	}
	
	/*
	 * 圏登録ダイアログの延期処理
	 */
	public void resumeJumpSettingMode() {
		if (_rubberBand != null) {
			_rubberBand.contextShowDelay();
		}
	}
	
	void handleSetPen(CmContext context) {
		NtPenSettings settings = (NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
		int index = (Integer)context.getExtData("index");
		// Tapping the pen that is already selected opens its settings dialog. Tapping a different
		// pen only selects it.
		if (index == settings.getCurrentIndex()) {
			handleSetPen2(context);
		} else {
			settings.setCurrentIndex(index);
			broadcastPenChangedWithIndex(index);
			
			getCommandManager().selectCommand(NtCommand.CMD_SELECTPEN, index);	
		}
	}

	void handleSetPen2(CmContext context) {
		NtPenSettings settings = (NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
		int index = (Integer)context.getExtData("index");
		if (index != settings.getCurrentIndex()) {
			settings.setCurrentIndex(index);
			broadcastPenChangedWithIndex(index);
			
			getCommandManager().selectCommand(NtCommand.CMD_SELECTPEN, index);	
		}
		showPenAttr(index, false);
	}

	void handleChangeLaserPointerColor(CmContext context) {
		getCommandManager().selectCommand(NtCommand.CMD_LASER_POINTER_COLOR_CHANGED, 0);
	}
	
	void handleShowPenAttr(CmContext context) {
		int index = (Integer)context.getExtData("index");
		boolean fromMazec = (Boolean)context.getExtData("fromMazec");
		showPenAttr(index, fromMazec);
	}
	
	void showPenAttr(final int index, final boolean fromMazec) {
		
		/*
		 * ペン設定ダイアログを開く
		 * ターゲットはActivity
		 */
		final FragmentManager manager = 
				UiCurrentActivityManager.getInstance().getCurrentActivity().getFragmentManager();
		// At most one pen settings dialog is shown; the "PenSettings" tag is used to detect one
		// that is already open.
		if (manager == null) {
			return;
		}
		
		/*
		 * 上記Activityでのダイアログの既存確認
		 */
		if(manager.findFragmentByTag("PenSettings") != null) {
			return;
		}
			
		/*
		 * パラメタの設定
		 */
		final NtPenSettings settings = (NtPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
		final NtPenStyle style = settings.getPenAt(index);
		final Bundle args = new Bundle();
		
		final PenSettings2 dlg = new PenSettings2(style);
		dlg.setArguments(args);
		
		dlg.setOnClosedListener(new UiDialog.OnClosedListener(){

			@Override
			public void onDialogClosed(String tag, Bundle params, boolean done) {
				// Settings are applied only when the dialog closes with done. The pen index
				// captured when the dialog opened is used, even if the current pen has changed
				// since.
				if (done) {
					changePenSettings(dlg.getPenStyle(),index);
				}
			}
		});
		
		/*
		 * ダイアログを出す
		 */
		dlg.show(manager, "PenSettings");
		
	}
	
	public void changePenSettings(NtPenStyle style) {
		int targetPenSettingsIndex = -1;
		if (this.getToolMode() == NtDocument.ToolMode.TEXT) {
			// TEXTモード中はmazecのペンパレットで選択中のタブを対象にする
			targetPenSettingsIndex = NtUserDefaults.getInstance().getIntValue("MazecPenPaletteCurrentTab", targetPenSettingsIndex);
		}
		this.changePenSettings(style, targetPenSettingsIndex);
	}
		
	public void changePenSettings(final NtPenStyle style, int index) {
		final NtPenSettings settingsDone = (NtPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
		// A negative index means no explicit target, so the currently selected pen is used.
		if (index < 0) {
			// 対象未指定時は現在選択中のペンを対象にする
			index = settingsDone.getCurrentIndex();
		}
		settingsDone.updatePen(style, index);
		// 現在ページへ通知
		broadcastPenChangedWithIndex(index);
			
		getCommandManager().selectCommand(NtCommand.CMD_PEN_UPDATE, index);
		// Penの設定をMazecへ通知
		MazecAction.sendPenInfo(this.getViewport());
	}
	
	void broadcastPenChangedWithIndex(int index) {
		getCurrentPage().broadcastEventToDescendent(
				new NtToolChangedContext(NtToolChangedContext.Kind.PenIndex, index), true);
	}
	
	void handleSetEraser(CmContext context) {
		NtEraserSettings settings = (NtEraserSettings)NtSystemSettings.getInstance().getSettings("MMJNtEraserSettings");
		int index = (Integer)context.getExtData("index");
		settings.setCurrentIndex(index);
		broadcastEraserChangedWithIndex(index);
		
		getCommandManager().selectCommand(NtCommand.CMD_SELECTERASER, index);
	}
	
	void handleSetSelectType(CmContext context) {
		int index = (Integer)context.getExtData("index");
		NtUserDefaults.getInstance().setValue("RubberBandKindIndex", index);
		broadcastSelectChanged(index);
		
		getCommandManager().selectCommand(NtCommand.CMD_SELECTRUBBERBANDKIND, index);
	}
	
	void broadcastEraserChangedWithIndex(int index) {
		getCurrentPage().broadcastEventToDescendent(
				new NtToolChangedContext(NtToolChangedContext.Kind.EraserIndex, index), true);
	}
	
}
