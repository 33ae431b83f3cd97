package com.zenvitec.un.text;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;

import com.zenvitec.cm.CharacterSet;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.ct.CtEventTagChanged;
import com.zenvitec.ct.CtIdGenerator;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.rb.RbConstants;
import com.zenvitec.rb.RbRubberBandAction;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.hotspot.HotSpotLocation;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.TextLayoutDirection;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.UnitStyles;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.sprite.TextSprite;
import com.zenvitec.un.util.UnRubberBandSupport;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class UnTextUnit extends NtUnitController implements 
									IUnTextUnitDelegate, 
									ITUInputConnectionClient,
									ITextUndoManager,
									IUndoOrRedoEventHandler,
									LongPressListener,
									ViewportListener,
									UiDialog.OnGlobalShowDismissListener,
									NtMazecImsManager.ToggleListener,
									INsDirectionHandler,
									IStringWithStrokesArrayDelegate {

	static{
		// SpellCheckAPIが使用可か否かで切替え、使用可ならユーザーデフォルトの設定を読む
		if( NtFeatureManager.getInstance().isAvailable( NtFeature.TextSpellCheck ) ){
			// The saved auto-spell-check preference is read only when the spell-check feature is
			// available; otherwise spelling stays off whatever the saved value.
			UnTextUnit._checkSpelling = NtUserDefaults.getInstance().getBoolValue( "MMJTextUnitAutoSpellCheck", false );
		}else{				
			UnTextUnit._checkSpelling = false;
		}
		// Per-thread flag, false by default, so marking a size change caused by line-table
		// rebuilding on one thread does not affect another.
		UnTextUnit.duringChangeUnitSizeByRemakeLineTable = new ThreadLocal<Boolean>(){
			@Override
			protected Boolean initialValue() {
				return Boolean.FALSE;
			}
		};
		// スペルチェック使用可否の確認用。結果は使わない
		_scslForSpellCheckAvailable = new SpellCheckerSession.SpellCheckerSessionListener() {
			@Override
			public void onGetSuggestions(SuggestionsInfo[] results) {
			}

			@Override
			public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] results) {
			}
		};
	}

	enum CancelModeType {
		Menu,
		MenuAndStrokeReedit
	}

	enum TextUnitSizeCheckDoInitType {
		TextUnitSizeCheckDoInitType_None(0),
		TextUnitSizeCheckDoInitType_PlainText(1),
		TextUnitSizeCheckDoInitType_StringWs(2),
		TextUnitSizeCheckDoInitType_7notes(3),
		TextUnitSizeCheckDoInitType_PlainTextPaste(4),
		;

        private int _value;
 
        private TextUnitSizeCheckDoInitType( int value ){
        	this._value = value;
        }
 
        public int toIntValue(){
            return _value;
        }
 
        /**
         * Returns null for a value that matches no constant; callers must handle that.
         */
        public static TextUnitSizeCheckDoInitType fromIntValue( int value ){
        	TextUnitSizeCheckDoInitType ret = null;
            for( TextUnitSizeCheckDoInitType v: TextUnitSizeCheckDoInitType.values() ){
                if( v.toIntValue() == value ) {
                    ret = v;
                    break;
                }
            }
            return ret;
        }
	}

	enum ReeditMode {
		ReNone(0),
		Reedit(1),
		Reconvert(2),
		RePendingReedit(-1),
		RePendingReconvert(-2),
		;

        private int _value;
 
        private ReeditMode( int value ){
        	this._value = value;
        }
 
        public int toIntValue(){
            return _value;
        }
 
        /**
         * Negative values mark pending states; an unknown value yields null.
         */
        public static ReeditMode fromIntValue( int value ){
        	ReeditMode ret = null;
            for( ReeditMode v: ReeditMode.values() ){
                if( v.toIntValue() == value ) {
                    ret = v;
                    break;
                }
            }
            return ret;
        }
	}

	public static final String MMJUN_TEXTMODEL_PROPERTY_CTAG_PREFIX = "cTagIdGenerator";

	//	========================================
	//	CONST
	//	========================================

	public static final String MODELTYPE = "$text";

	private static final String TEXTUNIT_KEY_LOCATIONCHECK_INPAPER = "textmode.locationcheck.paper";
	private static final String TEXTUNIT_KEY_SIZECHECK_DOINIT = "textmode.sizecheck.doinit";
	private static final String MMJUN_PROP_UNOD_TASKNAME = "taskName";
	private static final String MMJUN_PROP_UNDO_DATAS = "undoDatas";
	private static final String MMJUN_PROP_UNDO_SELECTED_TEXT_RANGE_BEFORE = "undoSelectedTextRangeBefore";
	private static final String MMJUN_PROP_UNDO_SELECTED_TEXT_RANGE_AFTER = "undoSelectedTextRangeAfter";

	public static final float	MMJUN_TEXT_FONTPOINT_MIN = 4;
	public static final float	MMJUN_TEXT_FONTPOINT_MAX = 96;

	private static boolean _checkSpelling;
	
	/*package*/static SpellCheckerSession _spellCheckerSession;

	private static int s_textUnitOption = -1;

	private static ThreadLocal<Boolean> duringChangeUnitSizeByRemakeLineTable;

	private static final SpellCheckerSession.SpellCheckerSessionListener _scslForSpellCheckAvailable;
	
	//	========================================
	//	Member variables
	//	========================================
		
	private boolean	_selectBack = false;
	private TextSprite textSprite;
	private List<Object> undoDatasBindToDrawEditContext;
	
	private boolean				_alive = false;

	private EnumSet<Attributes.PropertyFlag> _inputStyleBarUpdateAttrFlag; // 入力スタイルバーを更新する必要が発生したAttrFlagプロパティの一覧

	private Runnable _updateInputStyleBarRunnable;

	private Object _updateInputStyleBarLock = new Object();

	private float maxMaxWidth;

	private List<IModel> temporaryStackedUndoDatas;
	
	private Handler	handler = new Handler(Looper.getMainLooper());

	// コラボ関連のメンバー
	private Timer		_timerForSendToCollabo = null;	// コラボレーションに送信するタイマー
	private boolean		_collaboModified = false;		// コラボレーションに送信する必要があるならtrue
	private boolean		_registerCollabo = false;		// コラボレーションの更新タイマーを登録中ならtrue
	private boolean		_collaboOtherEditting = false;	// コラボレーションで他のユーザーが中身を編集中ならtrue

	private UnTextUnitTapObserver _tapObserver = null;

	private boolean				_visibleContextMenu = false;

	private Map<String,Object> preResizeUndoData = null;	// サイズ変更開始時のundoData

	private boolean inhibitAddSelfResizeUndo = false;

	private boolean duringChangeFontSizeAttr = false;

	private boolean editing;
	private ControllerContext.MediaType mediaType;
	private NtDocument.EditMode editMode;
	private NtDocument.ToolMode toolMode;
	
	//	========================================
	//	Member variables
	//	========================================

	/**
	 * 再編集・再変換の状態
	 */
	ReeditMode _reeditMode;
	
	/**
	 * 予測展開状態での再編集モード時の場合、次の再編集受け付け可能範囲
	 */
	TextPosition _fromPosOnSearchNextReeditRange;
	
	/**
	 * 予測展開状態での前回の再編集候補範囲
	 */
	TextRange _lastCandidateRangeForConvert;
	
	/**
	 * 取り消し用のデータ
	 */
	private List<Object> undoDatas = null;

	private IModel			undoModel = null;
	
	private TextRange	composingSpan;
	/**
	 * 入力中の文字列(Composing)の取り消し用のデータ
	 */
	private List<Object> undoDatasForComposingText = new ArrayList<Object>();
	private boolean _duringInsertComposingText = false;

	private List<Object> _undoDatasForReconvert = null;
	private IModel _undoModelForReconvert = null;

	private List<Object> undoDatasForChangeUnitSizeByRemakeLineTable = new ArrayList<Object>();

	private boolean _duringCancelReconvertTask = false;

	private MazecAction mazecAction = null;

	private boolean isStrokeReditMode = false;
	
	private UnRubberBandSupport		_rubberBand;
	private ViewForSoftInput	_viewForSI;
	public	View	getViewForSoftInput(){
		return this._viewForSI;
	}
		
	//	========================================
	private InsertionPointCursorController insPtCurCtrl;
	private SelectionModifierCursorController selModCurCtrl;
	//	========================================

	private List<HotSpotLocation> hotSpotLocations;
	
	@Override
	public List<HotSpotLocation> getHotSpotLocations() {
		return hotSpotLocations;
	}

	@Override
	public void setHotSpotLocations(List<HotSpotLocation> hotSpotLocations) {
		this.hotSpotLocations = hotSpotLocations;
	}

	private boolean _isSupportReedit;

	private boolean _delayShareSendAfterUndoOrRedo = false;
	private boolean _monitorCaretPos = false;

	private ICmEventHandler<List<CtEventTagChanged>> _tagChangedEventHandler = new ICmEventHandler<List<CtEventTagChanged>>() {
		@Override
		public void invoke(List<CtEventTagChanged> tagChangedEvents) {
			UnTextUnit.this.onTagChangedEvent(tagChangedEvents);
		}
	};

	private	CtIdGenerator		_tagIdGenerator;
	public CtIdGenerator getTagIdGenerator() {
		return _tagIdGenerator;
	}

	private Map<String,RectEx>	_taggedParagraphDic;
	
	//	========================================
	public UnTextUnit(ControllerContext context, IModel model,
			String modelType) {
		super(context, model, modelType);

		// The self undo buffer is turned on before update(model) and layout run, so changes made
		// while setting up are buffered instead of being recorded as separate user undo steps.
		this.undoSelfBufferOn();
		
		this.getAppFrame().addUndoOrRedoListener(this);

		this.editing = false;
		this.mediaType = context.mediaType;
		NtNoteController	noteController = this.getDocument().getMainSheet();
		this.editMode = noteController.getEditMode();
		this.toolMode = noteController.getToolMode();
		this._reeditMode = ReeditMode.ReNone;
		this._fromPosOnSearchNextReeditRange = null;
		this._lastCandidateRangeForConvert = null;
		TextModel textModel = (TextModel) model;
		// textSprite is not assigned in this constructor, so it must already be set up during the
		// super constructor; otherwise this line throws NullPointerException.
		this.textSprite.setTextModel( textModel );

		// テキストモデルのデリゲート設定
		textModel.unitControllerDelegate = this;
			
		// テキストモデルのUndoManager設定
		textModel.setEditTextUndoManager( (ITextUndoManager)this );
		
		// テキストモデルのStringWsArrayDelegate設定
		textModel.getStringWsArrayObject().swsArrayDelegate = this;

		this._alive = true;

		// コラボレーションのデータを初期化する
		_timerForSendToCollabo = null;

		_collaboModified = false;
		_registerCollabo = false;

		/* モデルの update ロジックを呼び出す */
		this.update(model);

		this._rubberBand = new UnRubberBandSupport( this, new UnRubberBandSupport.IRubberBandSupportCallback() {
				@Override
				public Boolean onRubberBandChanged(GeometricProps props) {
					return UnTextUnit.this.rubberBandChanged( props );
				}
				@Override
				public RbConstants.Activity hitTest(RbRubberBandAction rbAct, PointF position) {
					RbConstants.Activity act = rbAct.activity();
					// 文字列が選択されているときは本体ドラッグを無効にする
					if( RbConstants.Activity.BODY == act ) {
						if( ! UnTextUnit.this.getSelectedTextRange().isEmpty() ) {						
							act = RbConstants.Activity.NONE;
						}
					}
					return act;
				}

				@Override
				public boolean notifyOutOfBoundsTapped( final PointF position ){
					UnTextUnit.this.onTappedOutOfBounds( position );
					// Returning true reports the out-of-bounds tap as consumed after
					// onTappedOutOfBounds runs.
					return true;
				}
				
				@Override
				public void notifyInBoundsTapped( final PointF position ){
					UnTextUnit.this.onTappedInBounds( position );
				}
			}						
		);

		this.insPtCurCtrl = new InsertionPointCursorController();
		this.selModCurCtrl = new SelectionModifierCursorController();
		
		// タグIDジェネレータを初期化する
		this._tagIdGenerator = new CtIdGenerator(this.getModel(), MMJUN_TEXTMODEL_PROPERTY_CTAG_PREFIX);

		// タグIDが採番されている段落のテーブルを初期化する
		this.getTextModel().clearParagraphTable();

		// The layout is rebuilt from the beginning (null position) with unit-size self adjustment,
		// as the last step once every delegate is in place.
		textModel.needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(null, true);
	}	
	
	public static IModel createNewTextModel(IModelManager modelManager, IUnTextSettings settings ) 
	{
		TextModel tm = (TextModel) modelManager.newModel( UnTextUnit.MODELTYPE );
		tm.setVersion(3);
		
		String unitId = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
		tm.setProperty( "unitId", unitId );
		
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		textPaint.setTextSize(settings.getTextUnitFontSize());
		
		SizeF minSizeWithFont = getMinSizeWithFont(textPaint, settings.getTextUnitLineHeight());

		tm.setProperty("width", minSizeWithFont.width);
		tm.setProperty("height", minSizeWithFont.height);

		Integer bgColorObj = DataUtil.createUIColorWithCSSColorString(settings.getTextUnitBackgroundColor());
		// An unparsable CSS color string falls back to 0 before the alpha is applied.
		int backgroundColor = 0;
		if(bgColorObj != null)
			backgroundColor = bgColorObj;
		
		// Alpha is scaled from 0..1 to 0..255 and capped at 255, so 1.2 gives 255 and 0.5 gives
		// 128. Values below 0 are not clamped.
		int backgroundAlpha = Math.round(
				Math.min(settings.getTextUnitBackgroundColorAlpha() * 255.0F,
						 255.0F));

		backgroundColor = ColorUtils.colorWithAlpha(backgroundColor, backgroundAlpha);
		UnitStyles unitStyles = new UnitStyles();
		unitStyles.fontFamilyName = settings.getTextUnitFontFamily();
		unitStyles.fontSize = settings.getTextUnitFontSize();
		unitStyles.charColor = DataUtil.createUIColorWithCSSColorString(settings.getTextUnitFontColor());
		unitStyles.lineHeight = settings.getTextUnitLineHeight();
		unitStyles.ruledLineStyle = DataUtil.createRuledLineStyleFromString(settings.getTextUnitRuledLineStyle());
		unitStyles.bgColor = backgroundColor;
		unitStyles.unitBorderStyle = DataUtil.createBorderStyleFromString(settings.getTextUnitBorderStyle());		
		
		tm.setUnitStyles(unitStyles);
		
		// New units start with width self-adjustment on, so the width follows the text until
		// something turns it off.
		tm.unitWidthSelfAdjustment = true;
		return tm;
	}

	public static IModel createNewTextModelFromPlainText(String plainText, IModelManager modelManager, IUnTextSettings settings, boolean atPaste) 
	{
		TextModel tm = (TextModel) UnTextUnit.createNewTextModel(modelManager, settings);
		tm.setText(plainText);
		
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		textPaint.setTextSize(settings.getTextUnitFontSize());
		
		SizeF minSizeWithFont = getMinSizeWithFont(textPaint, settings.getTextUnitLineHeight());
		double longestLineWidth = tm.longestLineWidth();
		NtEditorWindowController	editorViewController;			// ノートエディタビューコントローラ

		editorViewController = NtEditorWindowController.getInstance();
		// PAPER幅を基準にする
		NtNoteController	noteController =
					editorViewController.getMainSheet();
		NtUnitController rootUnitController = noteController.getCurrentRootUnitController();
		NtPageController pageController = 
				rootUnitController.getPageController();
		
		double paperWidth;
		paperWidth = pageController.getPaperWidth();	
		// Width is capped to the paper width. When pasting it is also capped to the viewport
		// width, minus a 10-unit on-screen margin converted to page units by the zoom; for
		// example, at zoom 2 the margin is 5.
		double maxWidth = paperWidth; 
		
		if(atPaste){
			// 貼り付け時はビューポート幅も考慮し、余白を引く
			float margin = 10;
			// A zoom of 0 would divide by zero, so in that case the unscaled margin of 10 is used.
			if( 0 != noteController.getZoom() ){
				margin /= noteController.getZoom();
			}

			maxWidth = 
					Math.min( pageController.getViewportWidth(), paperWidth ) - margin;
		}
		double longestLineWidthDealWithMaxWidth;
		if(longestLineWidth > maxWidth){
			longestLineWidthDealWithMaxWidth = maxWidth;
		}else{
			longestLineWidthDealWithMaxWidth = longestLineWidth;
		}

		tm.setProperty("width", longestLineWidthDealWithMaxWidth);
		// Height is only one line's minimum; the paste marker stored below makes the size check
		// run its paste initialization later, so the height can grow to fit the text.
		tm.setProperty("height", minSizeWithFont.height);
		
		if(atPaste){
			tm.setProperty(TEXTUNIT_KEY_SIZECHECK_DOINIT, TextUnitSizeCheckDoInitType.TextUnitSizeCheckDoInitType_PlainTextPaste.toIntValue());
		}
		
		return tm;
	}
	
	/**
	 * Minimum unit size: width is five full-width "Ｗ" glyphs; height is ascent plus descent, grown
	 * by the part of lineHeight above 1. For example, a 20px glyph height with lineHeight 1.5
	 * gives 20 + 0.5*20 = 30. A lineHeight below 1 is ignored rather than shrinking the height.
	 */
	private static SizeF getMinSizeWithFont(Paint paint, float lineHeight) {
		float width = paint.measureText("Ｗ") * 5;	// 5文字分の幅
		float height;
		
		Paint.FontMetrics fm = paint.getFontMetrics();
		
		height = -fm.ascent + fm.descent;
		if(lineHeight >= 1.0f)
		{
			lineHeight = lineHeight - 1.0f;
			if(lineHeight > 0)
				height = height + (lineHeight * height);
		}

		return new SizeF(width, height);
	}
	
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		boolean result = false;
		
		int unichar;
		boolean isCombiningAccent = false;
		/*
		 * Returns the Unicode representation of this key event. For printing keys
		 * this will usually be the character in the default locale. If the key
		 * represents a "dead key" (such as an accent key which is not combined
		 * with another character), the U+80000000 flag is set in the result. The
		 * value 0 will be returned for keys that do not map to a Unicode value.
		 * For combining characters, the associated spacing character is returned,
		 * but the U+80000000 bit will be set to indicate that the key is a
		 * dead key, allowing BasicInputMethod to work with Unicode semantics.
		 * 
		 */
		unichar = event.getUnicodeChar();
		// getUnicodeChar sets the top bit for a dead key; it is tested here before being masked
		// off, so the character is later passed to insertCombiningAccent instead of insertText.
		isCombiningAccent = (0 != (unichar & 0x80000000)) ? true : false;
		// Clears only the dead-key flag so the range checks below see the plain code point; 0
		// still means the key has no Unicode value and falls through to the DEL and arrow
		// handling.
		unichar = unichar & 0x7fffffff;
		if(0 != unichar){
			// The do/while(true) only exists so each branch can leave with break; every path
			// breaks after one pass, so it never loops.
			do{
				// 制御文字は改行のみ受け付ける
				if((0 <= unichar) && (unichar <= 31) ||
				   (128 <= unichar) && (unichar <= 159)){
					if(!CharacterSet.newlineCharacterSet().characterIsMember((char) unichar)){
						if(KeyEvent.KEYCODE_TAB == keyCode){
							result = true;
							break;
						}
						result = false;
						break;
					}
					// Every accepted newline variant is normalized to LF (0x0a) before insertion,
					// so a carriage return typed on a hardware keyboard is stored the same as a
					// soft-keyboard newline.
					unichar = 10;	// 改行は0x0aとしてinsert
				}
				
				// An active reconvert task is ended before typing, so the typed character is not
				// folded into the reconvert undo data.
				this.endReconvertTaskIfNeeded();
				
				// Queueing brackets the model change and the caret check so the stage applies them
				// together; any new early exit between here and setQueueing(false) would leave
				// queueing on.
				this.getStage().setQueueing(true);
				if(!isCombiningAccent){
					this.getTextModel().insertText(String.format("%c", unichar));
				}else{
					this.getTextModel().insertCombiningAccent(unichar);
				}
				
                setNeedsCheckCaretHideOrNot(this.getSelectedTextRange().getEnd());

                this.getStage().setQueueing(false);
				// キャレットの範囲変更を通知する
				notifySelectedRangeChanged();
				
				this.cancelMode(CancelModeType.MenuAndStrokeReedit);

				result = true;
				break;
			}while(true);
		} else {
			
			if (KeyEvent.KEYCODE_DEL == keyCode) { 
				// While composing text exists, backspace trims the composition through the input
				// connection and does not touch the model directly; the span is assumed non-empty
				// here, since an empty one would make subSequence(0, -1) throw.
				if (null != this.getComposingSpan()) {
					CharSequence text = this.getTextModel().getStringWsArrayObject().substringWithRange(this.getComposingSpan(), false);
					this._viewForSI._ic.setComposingText(text.subSequence(0, text.length() - 1), 1);
					result = true;
				} else {
					this.endReconvertTaskIfNeeded();			
					this.getStage().setQueueing(true);

					this.getTextModel().deleteBackward();
					
					this.setNeedsCheckCaretHideOrNot( this.getSelectedTextRange().getEnd() );

					this.getStage().setQueueing(false);
					// キャレットの範囲変更を通知する
					notifySelectedRangeChanged();
					cancelMode(CancelModeType.MenuAndStrokeReedit);
				}
				result = true;
			}else{

				TextLayoutDirection layoutDir = null;
				switch(keyCode){
					case KeyEvent.KEYCODE_DPAD_LEFT:
						layoutDir = TextLayoutDirection.Left;
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						layoutDir = TextLayoutDirection.Right;
						break;
					case KeyEvent.KEYCODE_DPAD_UP:
						layoutDir = TextLayoutDirection.Up;
						break;
					case KeyEvent.KEYCODE_DPAD_DOWN:
						layoutDir = TextLayoutDirection.Down;
						break;
					default:
						break;
				}

				if(null != layoutDir){
					// テキストモデルの取得
					TextModel textModel = this.getTextModel();
					// Shift+arrow extends the selection from the end that is currently moving: the
					// start when _selectBack is true, otherwise the end.
					if(event.isShiftPressed()){
						do{
							TextPosition start = textModel.getSelectedTextRange().getStart();
							TextPosition end = textModel.getSelectedTextRange().getEnd();
							{
								TextPosition pos = null;
								if(_selectBack){
									pos = textModel.positionFromPosition( 
											textModel.getSelectedTextRange().getStart(),
											layoutDir,
											1 );
									start = pos;

								}else{
									pos = textModel.positionFromPosition( 
											textModel.getSelectedTextRange().getEnd(),
											layoutDir,
											1 );
									end = pos;						
								}
							}
							TextPosition aPos = start;
							TextPosition bPos = end;

							// If the moving end crosses the fixed end, the two are swapped so
							// TextRange always gets start <= end, and _selectBack flips so the
							// next Shift+arrow keeps moving the same visual edge.
							if( aPos.compareTo( bPos ) <= 0 ){
								setSelectedTextRange( new TextRange( aPos, bPos ) );
							}else{
								_selectBack = !_selectBack; // 選択方向をスワップ
								TextPosition swiPos = bPos; // スワップ
								bPos = aPos;
								aPos = swiPos;
								this.setSelectedTextRange( new TextRange( aPos, bPos ) );
							}
							this.notifySelectedRangeChanged(true);
						}while(false);
					}else{
						TextPosition pos = null;
						TextPosition selTextPos ;

						// A plain arrow collapses the selection to a caret one step from the
						// moving end, so the direction flag decides which side the caret leaves
						// from.
						if(_selectBack){
							selTextPos = textModel.getSelectedTextRange().getStart();
						}else{
							selTextPos = textModel.getSelectedTextRange().getEnd();
						}
						pos = textModel.positionFromPosition( 
						selTextPos, 
								layoutDir, 
								1 );
						this.setSelectedTextRange(new TextRange(pos));
						this.notifySelectedRangeChanged(true);
					}
					result = true;
				}
			}
		}

		return result;
	}

	public boolean onKeyUp( int keyCode, KeyEvent event ) {
		boolean result = false;
		switch( keyCode ) {
		// DPAD_CENTER is handled on key up, not key down, to open the soft keyboard on the view
		// that owns the input connection.
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// ソフトキーボードを表示する
			NtEditorWindowController.getInstance().showSoftInput(_viewForSI);
			result = true;
			break;
		default:
			break;
		}
		
		return result;
	}
	
	public INtEditor getEditorDelegate()
	{
		NtDocument doc = this.getDocument();
		if (doc != null) {
			return doc.getEditorDelegate();
		}
		return null;
	}	
}
