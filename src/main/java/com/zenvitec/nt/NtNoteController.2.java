package com.zenvitec.nt;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.IModelVisitor;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.TapListener;
import com.zenvitec.df.sprite.TouchListener;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ui.LaserPointerCanvas;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.UnTextUnit;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class NtNoteController extends DfNoteController
	implements ICommandProcessor, INtAppFrame, UiDialog.Callback, INsDirectionHandler, INtController
{
	/*****************************

	static fields

	*****************************/
	public enum NoteMode {
		NONE,
		PEN,
		ERASER,
		SELECT,
		TEXT,
		VIEW,		// 閲覧モード
		LIVE,		// ライブモード
		LASER,		// レーザーモード
		JUMP_SETTING,
		UNKNOWN;
		
		/**
		 * values() returns a fresh array on every call, so it is cached once here. Lookups go by
		 * ordinal, so reordering or inserting constants changes which int maps to which mode,
		 * including ints already passed through CMD_SET_NOTEMODE.
		 */
		private static final NoteMode[] MAP = values();
		public int intValue()
		{
			return ordinal();
		}
		/**
		 * Any int outside 0..MAP.length-1 maps to UNKNOWN instead of throwing. For example, -1 or
		 * 10 both give UNKNOWN.
		 */
		public static NoteMode valueOf(int i)
		{
			if(i >= 0 && i < MAP.length)
				return MAP[i];
			else
				return UNKNOWN;
		}
	}
	
    public enum TargetLayerType{
    	EDIT,
    	PRIVATE;

    	/**
    	 * The int values are fixed by the switch rather than the ordinal, so reordering the
    	 * constants keeps EDIT=0 and PRIVATE=1.
    	 */
    	public int toInt() {
    	    switch (this) {
                case EDIT: return 0;
                case PRIVATE: return 1;
            }
    	    throw new IllegalArgumentException();
    	}
    	
    	/**
    	 * Only 0 and 1 are accepted. Any other value throws IllegalArgumentException.
    	 */
    	public TargetLayerType valueOf(int iTargetLayerType) {
    		switch (iTargetLayerType) {
    			case 0 : return EDIT;
    			case 1 : return PRIVATE;
    		}
    		throw new IllegalArgumentException();
    	}
    }
	/*****************************

	fields

	*****************************/

	private boolean _initialized = false;
	private NtUnitController _prevFocusUnit = null;
	private LaserPointerCanvas _laserLayer;
	private boolean _prepareTextMode = false;
	VcRecordingsController _recordingsController;
    private TargetLayerType m_targetLayerType = TargetLayerType.EDIT;
    private NoteMode _saveNoteMode;
    
    public CmEventListener<NtPageController> onThumbnailChangedEventListener = new CmEventListener<NtPageController>();
    
    TapListener _tapListener			= null;
    TouchListener _touchListener 		= null;
    LongPressListener _longPressListener = null;
    ViewportListener _viewportListener	= null;

    private NoteMode  _currentNoteMode = NoteMode.NONE;
    private NoteMode  _preModeOfText   = NoteMode.NONE;
    
    /*****************************

    public event

    *****************************/
    public CmEventListener<CmContext> onViewportScrollStartEventListener;
    public CmEventListener<Void> onViewportScrollChangingEventListener;
    public CmEventListener<CmContext> onViewportScrollEndEventListener;
    public CmEventListener<CmContext> onViewportScrollChangedEventListener;
    public CmEventListener<CmContext> onViewportZoomStartEventListener;
    public CmEventListener<Void> onViewportZoomChangingEventListener;
    public CmEventListener<CmContext> onViewportZoomEndEventListener;
    public CmEventListener<CmContext> onViewportZoomChangedEventListener;
    public CmEventListener<CmContext> onViewportSizeChangedEventListener;
    public CmEventListener<CmContext> onOrientationChangeEventListener;
    public CmEventListener<DfPageController> onPaperSizeChangedEventListener;
    public CmEventListener<DfPageController> onWorkareaChangedEventListener;
    
    UserDrawingStartHandler mUserDrawingStartHandler;
    UserDrawingEndHandler   mUserDrawingEndHandler;
    
    private NtFocusManager _focusManager;	// フォーカス管理
    private NtInteractiveEventManager _interactiveEventManager; // タッチイベント管理
    private NtLinkJumpManager _linkJumpManager; // リンクジャンプ管理
    private NtAutoScroller _autoScroller;	// 自動スクロール
    
    /*****************************

    initializing

    *****************************/

	@Override
	protected void init(ControllerContext context)
	{
		// The superclass is initialised first, because getModel() and the managers below depend on
		// it.
		super.init(context);
		
		// ページリンクジャンプ
		IModel linkJumpsModel = getModel().getPropertyAsModel("linkjumps");
		if(linkJumpsModel != null)
		{
			_linkJumpManager.loadFromModel(linkJumpsModel);
			linkJumpsModel.purgeMemory(true);
		}
		
		_focusManager = new NtFocusManager(this);
		_focusManager.init();
		_focusManager.setFocusOrPageChangedCallback(new ICmEventHandler<NtFocusManager>(){
			public void invoke(NtFocusManager arg){
				onChangeFocusUnit(arg);
			}
		});
		_focusManager.setWillFocusOrPageChangeCallback(new ICmEventHandler<Object[]>() {

			@Override
			public void invoke(Object[] arg) {
				onWillChangeFocusUnit(arg);
			}
		});
		_laserLayer = new LaserPointerCanvas(this);
		
		_recordingsController = new VcRecordingsController(this);
		
		// 指示 Interface の登録
		NsDirectionManager directionManager = getDirectionManager();
		if(directionManager != null)
		{
			directionManager.registerHandler(this);
			attachmentsManager().makeDirectableWithDirectionManager(directionManager, "TheAttachMan");
			// LaserLayer
			directionManager.registerHandler(_laserLayer);
			_recordingsController.makeDirectableWithDirectionManager(directionManager, "TheRecordingsMan");
		}
	}
	
	@Override
	protected void initAfter(ControllerContext context, int beginPageIndex)
	{
		super.initAfter(context, beginPageIndex);
		// This is created in initAfter because it needs the viewport. The listener fields are
		// registered as they are at this point.
		_interactiveEventManager = new NtInteractiveEventManager(getViewport());
		
		// イベント設定
		_interactiveEventManager.addTapListener(_tapListener);
		_interactiveEventManager.addLongPressListener(_longPressListener);
		_interactiveEventManager.addTouchListener(_touchListener);
		_interactiveEventManager.addViewportListener(_viewportListener);

		NtEditorWindowController windowController = NtEditorWindowController.getInstance();
		
	    // userDrawingStart event
	    windowController.UserDrawingStartEvent.add(mUserDrawingStartHandler);
	
	    // userDrawingEnd event
	    windowController.UserDrawingEndEvent.add(mUserDrawingEndHandler);
   
	    // laserLayer 初期化
		_laserLayer.init();
	}
	
	public void initSheet(NtEditorWindowController.EditOperation editOperation)
	{
		// Runs its body only on the first call. Later calls do nothing, even with a different
		// editOperation.
		if(!_initialized)
		{
			_initialized = true;
			
			// イベント発行
			getCommandManager().selectCommand(NtCommand.CMD_CHANGE_LAYER, (m_targetLayerType != TargetLayerType.EDIT));
			
			NtDocument document = getDocument();
			NtEditorWindowController editorWindowController = (NtEditorWindowController)document.getWindowController();
			// 画面復帰時ノートモード復帰処理
			NoteMode retainedNoteMode = editorWindowController.getPrevNoteMode(true);
			if( retainedNoteMode != NoteMode.NONE )
			{
				// A read-only document always opens in view mode, whatever mode was retained.
				if( document.isReadOnly() || NoteMode.VIEW == retainedNoteMode )
				{
					// 閲覧モードへ切替え
					changeToViewMode(true);
					_currentNoteMode = NoteMode.VIEW;
					_focusManager.initFocusViewmode();
				}
				else if( NoteMode.LASER == retainedNoteMode )
				{
					changeToLaserMode(true);
					_currentNoteMode = NoteMode.LASER;
					_focusManager.initFocusViewmode();
				}
				else
				{
					// 編集モードへ切替え
					NtDocument.ToolMode toolMode = NtDocument.ToolMode.NONE;
					switch( retainedNoteMode )
					{
					case PEN:
						toolMode = NtDocument.ToolMode.PEN;
						break;
					case ERASER:
						toolMode = NtDocument.ToolMode.ERASER;
						break;
					case SELECT:
						toolMode = NtDocument.ToolMode.SELECT;
						break;
					// TEXT is never restored directly. Both the tool and _currentNoteMode become
					// SELECT.
					case TEXT: // 過渡期のモードであるため、選択に置き換え
						toolMode = NtDocument.ToolMode.SELECT;
						retainedNoteMode = NoteMode.SELECT;
						break;
					// Every other retained mode, such as NONE, JUMP_SETTING or UNKNOWN, falls back
					// to the pen tool with _currentNoteMode set to PEN.
					default: // 過渡期のモードであるため、ペンに置き換え
						toolMode = NtDocument.ToolMode.PEN;
						retainedNoteMode = NoteMode.PEN;
						break;
					}						
					// The edit mode is switched before the tool mode, and _currentNoteMode is set
					// in between.
					changeToEditMode(true);
					_currentNoteMode = retainedNoteMode;
					changeToolMode(toolMode);
				}
			}
			else
			{
				NtDocument.EditMode initEditMode = getEditMode();
				
				// With no retained mode, the open operation decides. Edit, Import, PDF, Welcome
				// and StartGuide open in view mode. Restore opens in view mode only if the stored
				// edit mode was VIEWMODE. Every other operation opens in pen edit mode.
				if( this.isViewmodeOperation(editOperation, initEditMode ) ){
					// 閲覧モードへ切替え
					changeToViewMode(true);
					_currentNoteMode = NoteMode.VIEW;
					_focusManager.initFocusViewmode();
				}
				else{
					// 編集ペンモードへ切替え
					changeToEditMode(true);
					_currentNoteMode = NoteMode.PEN;
					_focusManager.initFocus();
					changeToolMode(NtDocument.ToolMode.PEN);
				}
			}
		}
	}
	
	/*****************************

	destroying

	*****************************/
	public void shutdownViewport()
	{
		Viewport vp = this.getViewport();
		if(vp != null)
			vp.stopThread();
	}

    /**
     * Handlers and listeners are detached here before super runs, while the managers still exist.
     */
    @Override
	public void preDestroyController(ControllerContext context)
	{
		NsDirectionManager directionManager = this.getDirectionManager();
		if(directionManager != null)
		{
    		directionManager.unregisterHandler(this);
			directionManager.unregisterHandler(_laserLayer);
		}
    	attachmentsManager().unmakeDirectable();
		// The recordings controller is nulled here, so it must not be used after predestroy.
		_recordingsController.unmakeDirectable();
		_recordingsController = null;
		
		this.onPageChangedEventListener.removeAll();
		this.onViewportScrollStartEventListener.removeAll();
		this.onViewportScrollChangingEventListener.removeAll();
		this.onViewportScrollEndEventListener.removeAll();
		this.onViewportScrollChangedEventListener.removeAll();
		this.onViewportZoomStartEventListener.removeAll();
		this.onViewportZoomChangingEventListener.removeAll();
		this.onViewportZoomEndEventListener.removeAll();
		this.onViewportZoomChangedEventListener.removeAll();
		this.onViewportSizeChangedEventListener.removeAll();
		this.onOrientationChangeEventListener.removeAll();
		this.onPaperSizeChangedEventListener.removeAll();
		this.onWorkareaChangedEventListener.removeAll();
		
		
		_interactiveEventManager.removeTapListener(_tapListener);
		_interactiveEventManager.removeLongPressListener(_longPressListener);
		_interactiveEventManager.removeTouchListener(_touchListener);
		_interactiveEventManager.removeViewportListener(_viewportListener);
		_focusManager.destroy();
		
		NtEditorWindowController windowController = NtEditorWindowController.getInstance();
		
	    // userDrawingStart event
	    windowController.UserDrawingStartEvent.removeAll();
	
	    // userDrawingEnd event
	    windowController.UserDrawingEndEvent.removeAll();

		_laserLayer.destroy();
		
		super.preDestroyController(context);
	}

    @Override
	public void destroyController(ControllerContext context)
	{
		// The interactive event manager is disposed only here, after preDestroyController has
		// removed the listeners from it.
		_autoScroller = null;
		_focusManager = null;
		_interactiveEventManager.dispose();
		_interactiveEventManager = null;
		_prevFocusUnit = null;
		this.onThumbnailChangedEventListener.removeAll();
		super.destroyController(context);
	}

	/*****************************

	public

	*****************************/
    
 	public NtUnitController getFocusUnit() {
	    // This returns null once destroyController has cleared the focus manager.
	    return (_focusManager != null) ? _focusManager.getFocusUnit() : null;
	}

	public void requestSetFocus(NtUnitController unitController) {
		_focusManager.requestSetFocus(unitController);
	}
	
	public void requestSetFocus(NtUnitController unitController,  NtFocusOption option) {
		_focusManager.requestSetFocus(unitController, option);
	}
	
	public void requestKillFocus() {
		_focusManager.requestKillFocus();
	}
	
	public void requestKillFocus(NtFocusOption option) {
		NtUnitController unit = _focusManager.getFocusUnit();
		
		if(!changeFocusUnitDuringTextToolMode(option))
		{
			if(unit != null && unit instanceof UnTextUnit)
			{
				// If a real mode was active before text entry, that mode is restored through the
				// command. Otherwise the note switches to text mode, or into the location UI when
				// it is enabled.
				if ((NoteMode.NONE != _preModeOfText) && (NoteMode.TEXT != _preModeOfText)) {
					CmContext cemDirectionScroll = new CmContext();
					cemDirectionScroll.setExtData("index", _preModeOfText);
					getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, cemDirectionScroll);
				} else {
					// This flag is raised before focus is killed, so changeEditMode sees a pending
					// text mode during the kill. It is cleared again only on the location-UI path.
					_prepareTextMode = true;
					_focusManager.requestKillFocus();
					if (NtSetTextLocation.isEnableSetLocationUI()){
						_prepareTextMode = false;
						enterTextToolModeWithChangingToolMode(true, null, true, true);
					} else {
						CmContext cemDirectionScroll = new CmContext();
						cemDirectionScroll.setExtData("index", NoteMode.TEXT);
						getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, cemDirectionScroll);
					}
				}		
			}
			else {
				// A focused unit that is not a text unit loses focus with no mode change.
				_focusManager.requestKillFocus();
			}
		}
		
	}	

	public NtInteractiveEventManager getInteractiveEventManager() {
        return _interactiveEventManager;
    }

	public NsDirectionManager getDirectionManager() {
		return null;
	}

	public void shareAttachmentsOnCollabo(List<IModel> models) {
		shareAttachmentsOnCollabo(models, getCurrentPage().getPageId());
	}
	
	private void shareAttachmentsOnCollabo(List<IModel> models, String boothID) {
		ModelTraverser attachTraverser = NtFactoryMaps.createAttachmentsModelTraverser();
		IModelVisitor attachVisitor = NtFactoryMaps.createAttachmentsModelVisitor();
		// Tickets are gathered from the given models and sent under the given booth ID, which is
		// the current page ID for the public overload.
		HashSet<String> tickets = AttachmentsManager.collectTicket(models, attachTraverser, attachVisitor, null);
		attachmentsManager().sendSharingDirectionOfTickets(tickets, boothID);
	}

	public void shareAttachmentsOnCollaboByTickets(Collection<String> tickets) {
		attachmentsManager().sendSharingDirectionOfTickets(tickets, getCurrentPage().getPageId());
	}
	
	private boolean isViewmodeOperation(
			NtEditorWindowController.EditOperation operation,
			NtDocument.EditMode initEditMode) {
		boolean viewmodeOperation = false;
		// Operations not listed here, and Restore with a non-view stored mode, yield false, which
		// means edit mode.
		switch (operation) {
		case Edit:
		case Import:
		case PDF:
		case Welcome:
		case StartGuide:
			viewmodeOperation = true;
		    break;
		case Restore:
			if(initEditMode == NtDocument.EditMode.VIEWMODE) {
				viewmodeOperation = true;
			}
		    break;
		}
		return viewmodeOperation;
	}
	
	public int getStageBackgroundColor() {
        return CmUtils.getApplicationContext().getResources().getColor(R.color.main_stage_background);
	};
	
	@Override
	protected boolean canRestoreOnPurge() {
		return false;
	}

	public NtUnitController getCurrentRootUnitController() {
		NtPageController pageController = this.getCurrentPage();
		// A purged current page has no root unit, so null is returned.
		if(pageController.isPurged())
			return null;
		else
			return pageController.getCurrentRootUnitController();
	}

	/**
	 * Page texts are joined with a newline, skipping null or empty pages. For example, pages "a",
	 * "", "b" give "a\nb".
	 */
	public String extractText() {
		String text = "";

		ControllerContext context = this.createControllerContext(null);			
		NtNoteController.PagesIterator itr = this.getPagesIterator(context);
		while(itr.hasNext())
		{
			NtPageController pageController = (NtPageController)itr.next();
			String pageText = pageController.extractText();
			if(pageText != null && pageText.length() > 0)
			{
				if(text.length() > 0)
					text += "\n";
				text += pageText;
			}
		}
		// The iterator is released after the loop. An exception thrown inside the loop would skip
		// this.
		itr.release();
		
		return text;
	}
	
	/*****************************

    event listener

    *****************************/
	private void onWillChangeFocusUnit(Object[] args) {
		// args[0] is the focus manager, still holding the unit about to lose focus. args[1] is the
		// unit about to gain focus and may be null.
		NtFocusManager focusManager = (NtFocusManager)args[0];
		NtUnitController willLostFocusUnit = focusManager.getFocusUnit();
		
		NtUnitController willGainFocusUnit = (NtUnitController)args[1];

		NtDocument.ToolMode toolMode = this.getToolMode();
		
		UnTextUnit textUnit = null;
		// The keyboard is hidden only in the text tool, and only when focus leaves a text unit for
		// something that is not a $text unit.
		if (toolMode == NtDocument.ToolMode.TEXT) {
			if ( willGainFocusUnit != null && "$text".equals(willGainFocusUnit.getModel().getModelType()) ) {
				// そのまま
			} else {
				if (willLostFocusUnit instanceof UnTextUnit) {
					textUnit = (UnTextUnit)willLostFocusUnit;
				}
			}
		}
		if (textUnit != null) {
			// キーボードを隠す
			NtEditorWindowController.getInstance().hideSoftInput(textUnit.getViewForSoftInput());
		}
	}
	
	// フォーカスユニットが変更された時の処理
	private void onChangeFocusUnit(NtFocusManager focusManager)
	{
		UnTextUnit prevTextUnit = null;
		// The old focus is captured before the field is overwritten, because it is needed below to
		// delete an emptied text unit.
		NtUnitController thePrevFocusUnit = _prevFocusUnit;
		_prevFocusUnit = focusManager.getFocusUnit();
		
		NtDocument.ToolMode toolMode = this.getToolMode();
		if(toolMode != NtDocument.ToolMode.TEXT)
		{
			// Focusing a $text unit outside the text tool enters text tool mode.
			if(_prevFocusUnit != null && "$text".equals(_prevFocusUnit.getModel().getModelType()))
			{
				enterTextToolModeOnFocusChanged((UnTextUnit)_prevFocusUnit);
			}
		}
		else if(toolMode == NtDocument.ToolMode.TEXT && this.getEditMode() == NtDocument.EditMode.EDITMODE)
		{
			// In the text tool, losing focus to nothing or to a non-text unit leaves text tool
			// mode.
			if(_prevFocusUnit == null || !"$text".equals(_prevFocusUnit.getModel().getModelType()))
			{
				leaveTextToolModeOnFocusChanged();
			}
			
			// A text unit left empty when focus moves away is removed. If the root unit is
			// directable, undo history is cleared after the removal.
			if ( thePrevFocusUnit != _prevFocusUnit && thePrevFocusUnit instanceof UnTextUnit)
			{
				// 以前のフォーカスを持っていたテキストユニットが空文字なら削除
				prevTextUnit = (UnTextUnit)thePrevFocusUnit;
				boolean delUnit = false;
				if (prevTextUnit != null) {
					delUnit = prevTextUnit.isContentEmpty();
				}
				if (delUnit) {
					NtUnitController currentRootUnitController = this.getCurrentRootUnitController();
					if (currentRootUnitController != null) {
						assert ("$draw".equals( currentRootUnitController.getModel().getModelType() ));
						currentRootUnitController.removeUnit(prevTextUnit, new CmContext());
						if (currentRootUnitController.isDirectable()) {
							NtDocument document = this.getDocument();
							document.clearUndo();
						}
					}
				}
			}
		}
	}
	
	public NoteMode getNoteMode(){
		NoteMode result;
		switch(this.getEditMode()){
			case VIEWMODE:
				result = NoteMode.VIEW;
				break;
			case LASERMODE:
				result = NoteMode.LASER;
				break;
			case EDITMODE:
				switch(this.getToolMode()){
					case PEN:
						result = NoteMode.PEN;
						break;
					case ERASER:
						result = NoteMode.ERASER;
						break;
					case SELECT:
						result = NoteMode.SELECT;
						break;
					case TEXT:
						result = NoteMode.TEXT;
						break;
					default:
						result = NoteMode.NONE;
						break;
				}
				break;
			default: 
				result = NoteMode.NONE;
				break;
		}
		return result;
	}
	
	public NoteMode getCurrentNoteMode(){
		return _currentNoteMode;
	}

	public NtDocument.EditMode getEditMode(){
		return NtDocument.EditMode.valueOf(this.getEditValue("editMode"));
	}

	public void setEditMode(NtDocument.EditMode value)
	{
		this.setEditValue("editMode", value.intValue());
		getWindowController().notifyEditModeChanged(value);
	}
	
	public NtDocument.ToolMode getToolMode(){
		NtDocument.ToolMode toolMode = NtDocument.ToolMode.valueOf(this.getEditValue("toolMode"));
		if( toolMode == NtDocument.ToolMode.NONE )
		{
			// An unset tool mode is reported as PEN, so callers never see NONE from here.
			toolMode = NtDocument.ToolMode.PEN; // 未設定ならペンとする
		}
		return toolMode;
	}

	public void setToolMode(NtDocument.ToolMode value)
	{
		this.setEditValue("toolMode", value.intValue());
	}
	
	private void changeEditMode(NtDocument.EditMode nextEditMode, boolean bForc)
	{
		// View and laser modes drop focus when forced or when the mode actually changes.
		if (nextEditMode == NtDocument.EditMode.VIEWMODE || nextEditMode == NtDocument.EditMode.LASERMODE) {
			if (bForc || getEditMode() != nextEditMode)
			{
				_focusManager.requestSetFocus(null);
			}
		}
		else
		{
			boolean change;
			if (NtSetTextLocation.isEnableSetLocationUI()){
				if (bForc || getEditMode() != NtDocument.EditMode.EDITMODE) {
					change = true;
				}
				else {
					change = false;
				}				
			}
			else {
				// Without the location UI, staying in edit mode skips refocusing only when all of
				// these hold: it is not forced, the mode is already EDITMODE, and a text mode is
				// pending, a unit has focus, or the saved note mode is not TEXT.
				if (    bForc
					 || getEditMode() != NtDocument.EditMode.EDITMODE
					 || !(   _prepareTextMode
					      || _focusManager.getFocusUnit() != null
					      || NoteMode.TEXT  != _saveNoteMode)
					)
				{
					change = true;
				}
				else {
					change = false;
				}				
			}
			
			if( change )
			{
				TargetLayerType targetLayerType = m_targetLayerType;
				// The page root gets focus only on the private layer, or on the edit layer when it
				// is editable.
				if( targetLayerType == TargetLayerType.PRIVATE
				 || (	targetLayerType == TargetLayerType.EDIT
					 && this.isEditLayerEditable()))
				{
					// ページ全体にフォーカス
					NtUnitController rootunit = this.getCurrentRootUnitController();
					if (rootunit != null)
					{
						_focusManager.requestSetFocus(rootunit);
					}
				}
			}
		}
		
		
		// The mode is stored and the window controller notified only after focus has been
		// adjusted.
		setEditMode(nextEditMode);
		
		// 閲覧モード・レーザーモードに切り替えた際にツールアンドライブラリが出ないようにする。
		if ((nextEditMode == NtDocument.EditMode.VIEWMODE) || (nextEditMode == NtDocument.EditMode.LASERMODE))
		{
			NtDocument.ToolMode toolMode = getToolMode();
			broadcastToolModeChanged(nextEditMode, toolMode);

			// Undo/Redoの状態を明示的に更新する
			this.getDocument().updateUndoRedoCommandState();
			
			// 「ツールアンドライブラリ」ボタンは無効化
			getCommandManager().enableCommand(NtCommand.CMD_TOOLS_AND_LIBRARY, NtCommandManager.Grayout.DISABLE);
		}
	}
	
	private void changeToEditMode(boolean bForc) 
	{
		// In edit mode, panning needs two touches.
		setNumberOfTouchesPanGesture(2);
		changeEditMode(NtDocument.EditMode.EDITMODE, bForc);
		// The note-mode command is always selected as PEN here, whatever tool is set afterwards.
		getCommandManager().selectCommand(NtCommand.CMD_SET_NOTEMODE, NoteMode.PEN.intValue() );

		getCommandManager().enableCommand(NtCommand.CMD_SEARCH_TEXT_NEXT, NtCommandManager.Grayout.AUTO);
		getCommandManager().enableCommand(NtCommand.CMD_SEARCH_TEXT_PREV, NtCommandManager.Grayout.AUTO);
	}
}
