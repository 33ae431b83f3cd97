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
import android.animation.Animator;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.view.textservice.TextServicesManager;
import android.widget.FrameLayout;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.Range;
import com.zenvitec.cm.RectUtils;
import com.zenvitec.cm.mutable.Mutable;
import com.zenvitec.ct.CtObjectListener;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.ct.CtTaggedObjectFilter;
import com.zenvitec.ct.object.CtObjectType;
import com.zenvitec.df.controller.BroadcastContext;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.ISettings;
import com.zenvitec.df.controller.MediaChangedBroadcastContext;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.TouchEvent;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.mazecclient.stroke.CalligraphyPaintType;
import com.zenvitec.mazecclient.stroke.FountainProperties;
import com.zenvitec.mazecclient.stroke.IFountainProperties;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.mazecclient.stroke.IStrokeInk;
import com.zenvitec.mazecclient.stroke.IStrokePenInfo;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeInk;
import com.zenvitec.mazecclient.stroke.StrokeInkType;
import com.zenvitec.mazecclient.stroke.StrokePenInfo;
import com.zenvitec.mazecclient.stroke.StrokePenType;
import com.zenvitec.mazecclient.stroke.StrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeStyleOverwriteFlag;
import com.zenvitec.mazecclient.stroke.StrokeStylePropertyFlag;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.NtAuthorInfo;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.NtFocusOption;
import com.zenvitec.nt.NtRetainData;
import com.zenvitec.nt.NtSearchTextBar;
import com.zenvitec.nt.NtSearchTextWordChangeEventContext;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtTextUnitDropShadowStateChangeEventContext;
import com.zenvitec.nt.NtTextUnitInputStyleBar;
import com.zenvitec.nt.NtTextUnitSettings;
import com.zenvitec.nt.NtToolModeChangedContext;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.MenuCloseEventListener;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.UiMenuItem.MMJUIMenuCheckState;
import com.zenvitec.ui.dialog.BackgroundColor;
import com.zenvitec.ui.dialog.SelectBulletedListChar;
import com.zenvitec.ui.dialog.SelectBulletedListNumberedKind;
import com.zenvitec.ui.dialog.TextColor;
import com.zenvitec.ui.dialog.TextSize;
import com.zenvitec.ui.dialog.TextUnitStyle;
import com.zenvitec.un.draw2.unit.DrUnUnitController;
import com.zenvitec.un.text.collabo.UnTextUnitDirectionData;
import com.zenvitec.un.text.hotspot.HotSpotLocationForSpellCheck;
import com.zenvitec.un.text.hotspot.HotSpotUtil;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.ITextInput;
import com.zenvitec.un.text.model.MMJEdTrdParagraphMark;
import com.zenvitec.un.text.model.StringWithStrokesArray;
import com.zenvitec.un.text.model.TextKind;
import com.zenvitec.un.text.model.UnitBorderStyle;
import com.zenvitec.un.text.model.attr.Attributes.PropertyFlag;
import com.zenvitec.un.text.model.attr.MutableStringAttributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.paragstyle.MutableParagraphStyle;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;
import com.zenvitec.un.text.model.paragtable.ParagraphInfo;
import com.zenvitec.un.text.model.paragtable.ParagraphInfoFactory;
import com.zenvitec.un.text.model.paragtable.ParagraphTable;
import com.zenvitec.un.text.model.paragtable.TaggedParagraphInfo;
import com.zenvitec.un.text.model.paragtable.TaggedParagraphInfoFactory;
import com.zenvitec.un.text.model.stringws.ImmutableStringWithStrokes;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;
import com.zenvitec.un.text.model.undo.TextUndoDataCreator;
import com.zenvitec.un.text.model.undo.TextUndoDataExecutor;
import com.zenvitec.un.text.util.CursorInfoUpdater;
import com.zenvitec.un.util.UnTaggableSaveObject;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimerTask;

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


        /*
         **************************************************
         * フォーカス管理
         **************************************************
         */

    // フォーカスを外す
    @Override
    public void killFocus(boolean isFocusOutFromDescendents)
    {
        INtEditor editorPage = getEditorDelegate();
        if (editorPage != null) {
            editorPage.getTextUnitInputStyleBar().setUnitController(null);
        }
        
        // Modes are cancelled before the focus is cleared, while this unit is still the focused
        // one.
        cancelMode(CancelModeType.MenuAndStrokeReedit);
        clearBackgroundColorToMazec();

        // このユニットのフォーカスを解除
        if( this==UnTextUnitStateManager.sharedInstance().focusTextUnit() )
        {
            UnTextUnitStateManager.sharedInstance().setFocusTextUnit(null);
        }

        // ラバーバンドを終了
        _rubberBand.end();

        // リスナーを外す
        getInteractiveEventManager().removeLongPressListener(this);
        getInteractiveEventManager().removeViewportListener(this);

        // 編集フラグ
        if (editing) {
            editing = false;

            setNeedsDisplay();
        }

        // カーソルを非表示
        insPtCurCtrl.killFocus();
        selModCurCtrl.killFocus();

        // ＩＭＥを非表示
        if (NtMazecImsManager.isUseMazec()) {
            NtMazecImsManager.getInstance().finishInput();
        }
        // The soft-input view is detached later on the UI thread. The editor is looked up again
        // then, because it can be gone by that time.
        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                INtEditor activity = getEditorDelegate();
                if (activity != null) {
                    activity.detachViewForSoftInput(_viewForSI);
                }
            }
        });
        
        // 変換中テキストを確定
        if( getTextModel().unitControllerDelegate!=null )
        {
            TUInputConnection ic = _viewForSI._ic;
            ic.finishComposingText();
        }

        // トグルリスナーとダイアログリスナーを外す
        NtMazecImsManager.setToggleListener(null);
        UiDialog.removeOnGlobalShowDismissListener(this);
        
        // テキストユニットのデータを送信
        sendTextUnitData();
        
        // フォーカスが外れた場合、カーソルの表示状態を確認
        checkVisibleCursor();
        
        // フォーカスが外れた場合は文字ユニットのスプライトを編集モードからはずす
        textSprite.setRendererMarkInViewMode(false);

        // ホットスポットがある場合は行テーブルを作り直す
        if(hotSpotLocations != null && hotSpotLocations.size() > 0) {
            getTextModel().needsRemakeLineTable(null);
        }
        
        // ディレクタブルな場合はアンドゥをクリアする
        if( isDirectable() ) {
            NtEditorWindowController.getInstance().getDocument().clearUndo();
        }
    }
    
    @Override
    public void onToggleImeAndMazecHideAfter()
    {
        if (NtMazecImsManager.isUseMazec()) {
            NtMazecImsManager.getInstance().finishInput();
        }
        // Passing null to restartInput ends input tied to the soft-input view after the toggle
        // hides it.
        InputMethodManager imm = (InputMethodManager)_viewForSI.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);   
        if (imm != null) {
            imm.restartInput(null);
        }
    }
    
    @Override
    public void onToggleImeAndMazecShowBefore()
    {
        InputMethodManager imm = (InputMethodManager)_viewForSI.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.restartInput(_viewForSI);
        }
        if (NtMazecImsManager.isUseMazec())
        {
            // MAZECの入力接続を開始
            EditorInfo ei = new EditorInfo();
            ei.packageName = "";
            NtMazecImsManager.getInstance().startInput(_viewForSI.createInputConnection(ei),ei);
        }
    }


	/*
     **************************************************
     * テキストモデル操作
     **************************************************
     */

    // このサブビューを更新
    private void update(IModel model)
    {
        float width = (float)model.getPropertyAsDouble("width", 0.0);
        float height = (float)model.getPropertyAsDouble("height", 0.0);
        getBaseSprite().setWidth(width);
        getBaseSprite().setHeight(height);
        
        // 反映
        textSprite.invalidate();

        updateMaxMaxWidth();
    }

    // サブビュー上の指定された位置以降を描画
    @Override
    public void setNeedsDisplayFrom( TextPosition fromPos ) {
        if( fromPos==null) {
            setNeedsDisplay();
        }
        else {
            LineTable lineTable = getTextModel().getLineTable();
            RectF r = getTextModel().caretRectInWholeViewForPosition(fromPos);
            // A position at the very start of the document always repaints from the top of the
            // view, with no line lookup.
            if (fromPos.swsaOffset == 0 && fromPos.textOffset == 0) {
            	r.top = 0;
            }
            else {
            	// Repainting starts below the line before the one holding fromPos, so a change
            	// that moves text back onto the previous line is redrawn too. On line 0 or 1 the
            	// area starts at 0.
            	int l = lineTable.getLineIndex(fromPos);            
            	if (l >= 1) {
            		l = l - 1;
            	}
            	LineInfo lineInfo = lineTable.getLineInfoAtIndex(l);
            	RectF lineRect = new RectF();
            	RectUtils.setOrigin(lineRect, lineInfo.origin);
            	RectUtils.setSize(lineRect, lineInfo.size);
            	if (l >= 1) {
            		r.top = lineRect.top + lineRect.height();
            	}
            	else {
            		r.top = 0.0f;
            	}
            }
            // The area reaches the left edge and the bottom of the sprite bounds, so everything
            // after fromPos is redrawn, not just its own line.
            RectF viewRect = new RectF();
            _sprite.buildBounds(viewRect);
            // Left is forced to 0 because a change can reflow every later line from its start.
            viewRect.left = 0;
            viewRect.top = r.top;
            setNeedsDisplay(viewRect );
        }
    }
    @Override
    public void setNeedsDisplay() {
        textSprite.invalidate();
    }
    public void setNeedsDisplay( RectF rect ) {
        Rect rect2 = new Rect();
        // roundOut widens to whole pixels, so an area with fractional edges is never clipped by
        // one pixel.
        rect.roundOut(rect2);
        textSprite.invalidate( new RectF( rect2 ) );
    }

    private RectF getInvalidateRangeRect(TextRange range) {
        RectF rect = new RectF();
        
        // An empty range repaints only the caret rect at its end.
        if( range.isEmpty() )
        {
            // Both ends are reached through the normalized range, so a selection made backwards
            // still gives start before end.
            rect = getTextModel().caretRectInWholeViewForPosition( range.getEnd() );
        }
        else
        {            
            TextRange tr = range.getNormalizedTextRange();
            TextPosition start = tr.getStart();
            TextPosition end = tr.getEnd();
            
            LineTable lineTable = getTextModel().getLineTable();

            int si = lineTable.getLineIndex(start);
            int ei = lineTable.getLineIndex(end);
            LineInfo sLineInfo = lineTable.getLineInfoAtIndex(si);
            LineInfo eLineInfo;
            if( si == ei ){
                eLineInfo = sLineInfo;
            }
            else {
                eLineInfo = lineTable.getLineInfoAtIndex(ei);
            }

            RectF startRect = lineTable.getRectOfTextPosition(start, getTextModel());
            // The start rect is stretched to the right edge of the text sprite, since a selection
            // that spans lines covers the rest of the first line.
            if (startRect.right < textSprite.getWidth()) {
                RectUtils.setWidth(startRect, textSprite.getWidth() - startRect.left);
            }
            RectF startLineRect = RectUtils.RectBySize(
            		sLineInfo.origin.x, sLineInfo.origin.y,
            		sLineInfo.size.width, sLineInfo.size.height);
            // Joining with the line rect makes the area as tall as the whole line, not just the
            // caret height.
            RectF union = RectUtils.union(startRect, startLineRect);
            startRect.top = union.top;
            RectUtils.setHeight(startRect, union.height());
                        
            RectF endRect = lineTable.getRectOfTextPosition(end, getTextModel());
            float right = endRect.right;
            // The end rect starts no further right than x = 0, so the part of the last line before
            // the end position is covered. For example, with left 40 and right 90 the result is
            // left 0 and width 90.
            endRect.left = Math.min(endRect.left, 0);
            
            RectUtils.setWidth(endRect, right - endRect.left);
            RectF endLineRect = RectUtils.RectBySize(
            		eLineInfo.origin.x, eLineInfo.origin.y,
            		eLineInfo.size.width, eLineInfo.size.height);
            RectF eunion = RectUtils.union(endRect, endLineRect);
            endRect.top = eunion.top;
            RectUtils.setHeight(endRect, eunion.height());

            rect = RectUtils.union(startRect, endRect);
        }
        return rect;
    }

    // 指定した範囲の文字列を更新
    public void invalidateRange(TextRange range) {
        // A null range means the current selection.
        if (range == null) {
            range = getTextModel().getSelectedTextRange();
        }
        
        RectF rect = getInvalidateRangeRect(range);
        
        setNeedsDisplay(rect);
    }

    @Override
    public TextModel getTextModel() {
        return (TextModel)getModel();
    }

    /* *************************************** */

    // 選択範囲を取得
    @Override
    public TextRange getSelectedTextRange() {
        return getTextModel().getSelectedTextRange();
    }
    // 選択範囲を設定
    public void setSelectedTextRange(TextRange newRange) {
        TextModel textModel = getTextModel();
        TextRange beforeRange = textModel.getSelectedTextRange();
        textModel.setSelectedTextRange(newRange);
        
        // Scrolling follows whichever end of the selection moved, and the start is checked first.
        // When the caret is hidden, no scrolling happens.
        if (!caretNotHide()) {
            if ( !newRange.isEmpty() )
    		{
    			if( !beforeRange.getStart().equals(newRange.getStart()) ) {
    				scrollRectToVisible( textModel.caretRectInWholeViewForPosition(newRange.getStart()), false );
    			}
    			else if( !beforeRange.getEnd().equals(newRange.getEnd()) ) {
    				scrollRectToVisible( textModel.caretRectInWholeViewForPosition(newRange.getEnd()), false );
    			}
    		}
    		else {
    			// キャレット位置が見えるようにスクロール
                scrollRectToVisible( textModel.caretRectInWholeViewForPosition(newRange.getEnd()), false );
            }
        }
        
        // 以前の範囲と、新しい範囲とをそれぞれ更新
        if ( !beforeRange.isEmpty() ) {
        	setNeedsDisplay();
        }
		else {
            // キャレットが消えた
            RectF caretRect = textModel.caretRectInWholeViewForPosition(beforeRange.getEnd());
            setNeedsDisplay(caretRect);
        }
        if ( !newRange.isEmpty() ) {
        	setNeedsDisplay();
        }
		else {
		    // キャレットが出現した
            RectF caretRect = textModel.caretRectInWholeViewForPosition(newRange.getEnd());
            setNeedsDisplay(caretRect);
        }

        // メニューとストローク再編集モードを解除
        cancelMode(CancelModeType.MenuAndStrokeReedit);
    }

    // 指定した座標の位置にカーソルを移動
    public void moveCaretToPoint(PointF point) {
        TextPosition newPos = getTextModel().closestPositionToPoint(point);
        TextRange newRange = new TextRange(newPos);
        setSelectedTextRange(newRange);
        // The selection is set before listeners are told of it, so they read the new range.
        notifySelectedRangeChanged(true);
    }

    // 最後尾にカーソルを移動
    private void moveCaretToEnd() {
        TextPosition newPos = getTextModel().endOfDocument();
        TextRange newRange = new TextRange(newPos);
        setSelectedTextRange(newRange);
        notifySelectedRangeChanged(true);
    }
    
    /*
     **************************************************
     * ラバーバンド管理
     **************************************************
     */

    public boolean rubberBandChanged(GeometricProps props) {
        // ストローク再編集モードを抜ける
        leaveStrokeReeditMode();

        // 幅・高さが0の場合は0.5にする
        if(props.size != null) {
            SizeF size = new SizeF(props.size);

            if(0.0f == size.width) {
                size.width = 0.5f;
            }
            if(0.0f == size.height) {
                size.height = 0.5f;
            }

            if(!props.size.equals(size)) {
                props.size = size;
            }
        }

        // Stage queueing wraps the whole edit task, so the geometry change is applied as one
        // batch.
        getStage().setQueueing(true);

        // Undo/Redoデータを初期化
        preResizeUndoData = null;
        inhibitAddSelfResizeUndo = false;

        // 編集タスクの開始
        startEditTextTask("textUnitResize");

        // ジオメトリを設定
        boolean result = setGeometricPropsSelf(props, this, false, false, false, null, false, null, false);

        // 編集タスクの完了
        endEditTextTask();

        getStage().setQueueing(false);
        
        return result;
    }
	
	@Override
	public void setGeometricProps(GeometricProps props, EditContext editContext, GeometricPropsOption options) {
		// かならず初期化をするようにします.
		preResizeUndoData = null;
		// Both fields are reset on every call so state from an earlier resize never leaks into
		// this one.
		inhibitAddSelfResizeUndo = false;
		boolean updateRubberBand = hasFocus();
		try {
			GeometricProps undoProps = getGeometricUndoOrRedo(props);
			
			//sprite系を変更するか否か.
			boolean needsRemakeLineTable = false;
			//変更後かわらない場合は無視する.
			if( props.size != null ) {
				// The line table is rebuilt only when the size really changes; a move or rotation
				// alone leaves it as is.
				if( !(getWidth() == props.size.width && getHeight() == props.size.height)) {
					needsRemakeLineTable = true;
				}
			}
			
			//テキストはやり直すタイミングを別けておく
			Mutable<Float> oldContentScale = new Mutable<Float>();
			Mutable<Boolean> remakeLineTable = new Mutable<Boolean>();
			Mutable<Boolean> updateGeometricOfParagraph = new Mutable<Boolean>();
			boolean update = setGeometricPropsCore1(props, false, oldContentScale, remakeLineTable, updateGeometricOfParagraph);
			if( update ) {
				//テキストサイズ変更を後から適用する.
				setGeometricPropsCore2(remakeLineTable.getValue(), true, false, updateGeometricOfParagraph.getValue());
				List<Object> undoDatas = null;
				if (editContext != null) {
					undoDatas = new ArrayList<Object>();
				}
				else {
					// Without an EditContext no resize undo is recorded, and nested self resizes
					// are told not to add their own.
					inhibitAddSelfResizeUndo = true;
				}
				
				
				Map<String,Object> resizeUndoData = null;
				
				if( undoDatas != null )
				{
					resizeUndoData = TextUndoDataCreator.createResizeUnitParams(undoProps, props, null);
					undoDatas.add(resizeUndoData);
				}
				// Nested self resizes attach their undo data to this entry as relatedResizeModel;
				// it is reset to null at the start of every call.
				preResizeUndoData = resizeUndoData;
				
				if( oldContentScale.getValue() != null ) {
					float oldContentScaleValue = oldContentScale.getValue();
					// A stored scale of zero is treated as 1.0 so the font-size ratio below cannot
					// divide by zero.
					if(0.000 == oldContentScaleValue) {
						oldContentScaleValue = 1.0f;
					}
					
					float contentScale = props.contentScale;
					float oldFontSize = getTextModel().getDefaultStringAttributes().getFontSize();
					// The default font size follows the scale ratio and is rounded, e.g. 12 at
					// scale 1.0 resized to 1.5 becomes 18, and the whole text is shifted by delta
					// 6.
					float newFontSize = (float)Math.round(oldFontSize * contentScale / oldContentScaleValue);
					float delta = newFontSize - oldFontSize;
					List<Map<String,Object>> changeFontSizeUndoDatas = changeFontSizeOfWholeChar(delta);
					
					// The font-size undo data is nested inside the resize entry so that one undo
					// reverts both.
					if (resizeUndoData != null && changeFontSizeUndoDatas != null) {
						Map<String,Object> resizeUndoDataParams = (Map<String,Object>)resizeUndoData.get("param");
						if( resizeUndoDataParams != null ) {
							resizeUndoDataParams.put("fontSizeUndoModel", changeFontSizeUndoDatas); 
						}
					}
				}
				
				if (undoDatas != null) {
					createUndoModelAndAdd(editContext, undoDatas);
					if (needsRemakeLineTable) {
						// The undo list is kept so later self resizes during the line-table
						// rebuild can append to it.
						undoDatasBindToDrawEditContext = undoDatas;
					}
				}
				if (needsRemakeLineTable) {
					getTextModel().needsRemakeLineTable(null);
				}
			}
		} catch (Exception e) {
			// 例外は無視して範囲外処理を続ける
		} finally {
			// The check flag is consumed here in finally, so it is cleared even when the resize
			// above threw; -1 means the flag was never set.
			int checkLocationInPaper = getModel().getPropertyAsInt("textmode.locationcheck.paper", -1);
			if (-1 != checkLocationInPaper) {
				//範囲外処理フラグ削除
				getModel().deleteProperty("textmode.locationcheck.paper");
			}
			// Only the plain-text paste case repositions the unit, and only when no EditContext
			// was passed; the property is read before deletion so this branch still sees the value
			// after it is removed.
			if (TextUnitSizeCheckDoInitType.TextUnitSizeCheckDoInitType_PlainTextPaste.toIntValue() == checkLocationInPaper)
			{
				//敏腕チェックでユニットのX,Yを調整する
				if (null == editContext)
				{
					double x = getModel().getPropertyAsDouble("x", 0.0);
					double y = getModel().getPropertyAsDouble("y", 0.0);
					double width = getModel().getPropertyAsDouble("width", 0.0);
					double height = getModel().getPropertyAsDouble("height", 0.0);
					
					NtPageController pageController = getPageController();
					double l = 0.0;
					double t = 0.0;
					double w = pageController.getPaperWidth();
					double h = pageController.getPaperHeight();
					//ユニットを生成した画面内に収まるようにする。
					double margin = 10;				//マージンは適当に10
					if (0.0 != getNoteController().getZoom()) {
						margin = margin / getNoteController().getZoom();
					}
					// The allowed area is the visible viewport clipped to the paper, shrunk by the
					// margin and shifted by half of it, e.g. viewport offset 100, width 800,
					// margin 10 gives l=105, l+w=895.
					w = Math.min(pageController.getViewportWidth(), w);
					w -= margin;
					
					h = Math.min(pageController.getViewportHeight(), h);
					h -= margin;
					
					l = Math.max(pageController.getViewportOffsetX(), l);
					l = l+ (margin/2.0);
					
					t = Math.max(pageController.getViewportOffsetY(), t);
					t = t+ (margin/2.0);
					
					double adjustX = x;
					double adjustY = y;
					// The right and bottom edges are clamped first, then the left and top, so a
					// unit larger than the area ends up aligned to l or t rather than pushed off
					// the left or top.
					if (adjustX + width >= l+w ) {
						adjustX = l+w - width;
					}
					if (adjustX < l) {
						adjustX = l;
					}
					if (adjustY + height >= t + h) {
						adjustY = t + h - height;
					}
					if (adjustY < t) {
						adjustY = t;
					}
					
					// With no correction the sprite is made visible on the UI thread at once;
					// otherwise it stays hidden until the move has been applied.
					if ( (x==adjustX) && (y==adjustY) ) {
						//範囲外補正必要なし
						CmTaskManager.getInstance().safeRunOnUIThread(
							new Runnable() {
								@Override
								public void run() {
									//画像部分を表示可能にする.
									getBaseSprite().setVisible(true);
									_rubberBand.setEnableVisible(true);
									setNeedsDisplay();
								}
							}
						);
					} else {
						
						//処理の重いタスクとしてセット
						final float moveX = (float)adjustX;
						final float moveY = (float)adjustY;
						
						// The rubber band is updated inside the posted task after the move, so the
						// update at the end of this method is skipped to avoid drawing it at the
						// old position.
						updateRubberBand = false;
						
						handler.post(
							new Runnable()
							{
								@Override
								public void run()
								{
									//xy移動を行う.
									GeometricProps props = new GeometricProps(new PointF(moveX, moveY), null, null, null);
									// The move passes no undo manager, so it adds no undo entry of
									// its own.
									setGeometricPropsSelf(props, null, false, true, false, null, false, null, false);
									CmTaskManager.getInstance().safeRunOnUIThread(
										new Runnable()
										{
											@Override
											public void run()
											{
												//画像部分を表示可能にする.
												getBaseSprite().setVisible(true);
												_rubberBand.setEnableVisible(true);
												setNeedsDisplay();
											}
										}
									);
									if( hasFocus() )
									{
										_rubberBand.update();
									}
								}
							}
						);
					}
				}
			}
		}
		if( updateRubberBand ) {
			_rubberBand.update();
		}
	}

	/**
	 * リサイズのアンドゥデータからアンドゥモデルを作り、編集コンテキストに登録する。
	 */
	private void createUndoModelAndAdd(EditContext editContext, List<Object> undoDatas) {
		IModel undoModel = UndoPerformer.makeNewUndoModelForController(this, UndoModelDef.MODELTYPE_TEXTEDIT, UndoModelDef.VERSION_LATEST_TEXTEDIT);
		undoModel.setProperty(MMJUN_PROP_UNDO_DATAS, undoDatas);
		editContext.addUndo(undoModel, true);
	}
	/**
	 * Applies geometry the unit computes for itself. Undo data goes, in order of precedence, into
	 * preResizeUndoData, then into the undo manager when no bound list is given, otherwise into
	 * the bound list.
	 */
	private boolean setGeometricPropsSelf(GeometricProps geometric, ITextUndoManager undoMgr, boolean selfAdjustWidth, boolean noRemakeLineTable, boolean byModelChanged, List<Object> undoDatasBindToDrawEditContext, boolean handleDirection, Map<String, Object> preResizeUndoData, boolean inhibitAddSelfResizeUndo) {
		GeometricProps undoProps = getGeometricUndoOrRedo(geometric);
		
		Mutable<Float> oldContentScale = new Mutable<Float>();
		Mutable<Boolean> remakeLineTable = new Mutable<Boolean>();
		Mutable<Boolean> updateGeometricOfParagraph = new Mutable<Boolean>();
		boolean update = setGeometricPropsCore1(geometric, selfAdjustWidth, oldContentScale, remakeLineTable, updateGeometricOfParagraph);
		EditContext editContext = null;
		// An EditContext is created only when undo is wanted, so the parent's undo can be detached
		// and stored with the resize entry.
		if (undoMgr != null && !inhibitAddSelfResizeUndo) {
			editContext = new EditContext();
		}
		boolean ret = notifyGeometricPropsChangedToParent(geometric, editContext);
		// During editing a direction change does not count as a collaboration edit.
		if (editing && !handleDirection) {
			_collaboModified = true;
			sendTextUnitData();
		}
		if (ret) {

			IModel drUndoModel = null;
			if (editContext != null) {
				drUndoModel = editContext.detachUndo();
			}
			if (update) {
				setGeometricPropsCore2(remakeLineTable.getValue(), noRemakeLineTable, byModelChanged, updateGeometricOfParagraph.getValue());
				if (editContext != null) {
					Map<String,Object> undoData = TextUndoDataCreator.createResizeUnitParams(undoProps, geometric, drUndoModel);
					if( preResizeUndoData != null ) {
						Map<String,Object> resizeUndoDataParams = (Map<String,Object>)preResizeUndoData.get("param");
						if( resizeUndoDataParams != null ) {
							List<Map<String,Object>> relatedResizeModel = (List<Map<String,Object>>)resizeUndoDataParams.get("relatedResizeModel"); 
							if( relatedResizeModel == null ) {
								relatedResizeModel = new ArrayList<Map<String, Object>>();
								resizeUndoDataParams.put("relatedResizeModel", relatedResizeModel);
							}
							relatedResizeModel.add(undoData);
						}
					}else if (undoDatasBindToDrawEditContext == null) {
						undoMgr.addUndoData(undoData);
					} else if (undoDatasBindToDrawEditContext != null) {
						undoDatasBindToDrawEditContext.add(undoData);
					}
				}
				_collaboModified = true;
				if (this.enableSendTextUnitEdittingData() && !getTextModel().getLineTable().needsReconstruct) {
					sendTextUnitEdittingData();
				}
				// Outside editing, shared data is sent only for resizes that belong to an outer
				// resize.
				if (!editing && !handleDirection && preResizeUndoData != null) {
					this.shareSendTextUnitData();
				}
			}
		}
		return ret;
	}
	
	/**
	 * Writes only the changed properties to the model and reports through the out parameters what
	 * follow-up work Core2 must do; it returns false when nothing changed.
	 */
	private boolean setGeometricPropsCore1(GeometricProps props, boolean selfAdjustWidth, Mutable<Float> outOldContentScale, Mutable<Boolean> remakeLineTable, Mutable<Boolean> updateGeometricOfParagraph) {
		outOldContentScale.setValue(null);
		remakeLineTable.setValue(false);
		updateGeometricOfParagraph.setValue(false);
		float oldX = (float) getModel().getPropertyAsDouble("x", 0.0);
		float oldY = (float) getModel().getPropertyAsDouble("y", 0.0);
		float oldWidth = (float) getModel().getPropertyAsDouble("width", 0.0);
		float oldHeight = (float) getModel().getPropertyAsDouble("height", 0.0);
		float oldRotation = (float) getModel().getPropertyAsDouble("rotation", 0.0);
		boolean update = false;
		if (props.origin != null) {
			PointF origin = props.origin;
			if (oldX != origin.x || oldY != origin.y) {
				getModel().setProperty("x", origin.x);
				getModel().setProperty("y", origin.y);
				update = true;
				updateGeometricOfParagraph.setValue(true);
			}
		}
		if (props.size != null) {
			SizeF size = props.size;
			if (oldWidth != size.width || oldHeight != size.height) {
				getModel().setProperty("width", size.width);
				getModel().setProperty("height", size.height);
				update = true;
				remakeLineTable.setValue(true);
				// A manual width change above 0.0005 turns off automatic width adjustment;
				// self-adjusting calls keep it on.
				if (Math.abs(oldWidth - size.width) >= 0.0005 && !selfAdjustWidth && getTextModel().unitWidthSelfAdjustment) {
					getTextModel().unitWidthSelfAdjustment = false;
				}
			}
		}
		if (props.contentScale != null) {
			double oldContentScale = getContentScale();
			if (0.0 == oldContentScale) {
				oldContentScale = 1.0;
			}
			
			float contentScale = props.contentScale;
			if (oldContentScale != contentScale) {
				outOldContentScale.setValue((float)oldContentScale);
				setContentScale(contentScale);
				update = true;
			}
		}
		if (props.rotation != null) {
			float rotation = props.rotation;
			if (oldRotation != rotation) {
				getModel().setProperty("rotation", rotation);
				update = true;
				updateGeometricOfParagraph.setValue(true);
			}
		}
		return update;
	}
	/**
	 * Applies the visual side of a change. noRemakeLineTable lets the caller defer the rebuild, as
	 * setGeometricProps does until it knows whether the size changed.
	 */
	private void setGeometricPropsCore2(boolean remakeLineTable, boolean noRemakeLineTable, boolean byModelChanged, boolean updateGeometricOfParagraph) {
		if (remakeLineTable && !noRemakeLineTable) {
			getTextModel().needsRemakeLineTable(null); //サイズ変更時
		}
		setSpriteGeometry(new GeometricProps());
		updateMaxMaxWidth();
		setNeedsDisplay();
		
		// カーソルの回転を更新する
		insPtCurCtrl.updateRotate();
		selModCurCtrl.updateRotate();
		
		if (byModelChanged && hasFocus()) {
			_rubberBand.update();
		}
		// Only paragraphs with a tag id are reported as moved, and nothing is sent when there are
		// none.
		if (updateGeometricOfParagraph) {
			//geometricChanged
			List<CtTaggableObject> movedParagArray = new ArrayList<CtTaggableObject>();
			ParagraphTable paragTable = getTextModel().getParagraphTable();
			int count = paragTable.count();
			for (int i=0; i<count; i++) {
				TaggedParagraphInfo paragraphInfo = (TaggedParagraphInfo)paragTable.paragraphInfoAt(i);
				String tagId = paragraphInfo.getParagraphStyle() != null ? paragraphInfo.getParagraphStyle().getTagId() : null;
				if (tagId != null) {
					movedParagArray.add(paragraphInfo);
				}
			}
			if (movedParagArray.size() > 0) {
				notifyObjectsGeometricChanged(movedParagArray);
			}
		}
		
	}

	
	//===================================================================
	// フォントサイズ調整
	//===================================================================
	
	// フォントサイズを4〜96の範囲に収まるよう調整する。
	public static float adjustFontSize(float size) {
		return adjustFontSize(size, false);
	}
	
	public static float adjustFontSize(double size, boolean isForce)
	{
		// With isForce the value is floored instead of rounded, e.g. 12.7 gives 12 rather than 13;
		// the result is always between 4 and 96.
		size = isForce ? (int) Math.floor(size) : Math.round(size); // 4〜96の許容範囲内の中でできるだけ元のサイズに近い値にする。
		if (size < 4){ size = 4; }
		if (size > 96){ size = 96;}

		return (float)size;
	}

	@Override
	protected void setSpriteGeometry(GeometricProps prop) {
		super.setSpriteGeometry(prop);
		
		textSprite.boundsChange();
		
	}

    public boolean isContentEmpty() {

        return getTextModel().isContentEmpty();
    }

    /**
     * performCommand
     * 
     */
    @Override
    public boolean performCommand(NtCommand command, CmContext options) {

		// Every command, handled here or not, also falls through to the superclass.
		switch (command) {
		case CMD_FONTSIZE_BIGGER:
			// The step is +1 or -1 for bigger and smaller.
			this.commandTextUnitFontSizeIncDec(1.0F);
			break;
			
		case CMD_FONTSIZE_SMALLER:
			this.commandTextUnitFontSizeIncDec(-1.0F);
			break;
			
		case CMD_TEXT_SHOW_CONTEXT_MENU:
			this.appearContextMenu();
			break;
			
		case CMD_TEXT_INPUTSTYLE_BAR:
			commandTextInputStyleBar();
			break;

		case CMD_PASTE:
			commandPaste();
			break;

		case CMD_COPY:
			commandCopy();
			break;

		case CMD_CUT:
			commandCut();
			break;

		default:
			break;
		}

		return super.performCommand(command, options);
    }
    
    ///
	// ITUInputConnectionClient implements
    ///
    public ITextInput getTextInput() {
    	
        return getTextModel();
    }
    
    public void notifySelectedRangeChanged() {
        this.notifySelectedRangeChanged(false, false);
    }
    
    public void notifySelectedRangeChanged(boolean doSpellCheck) {
        this.notifySelectedRangeChanged(doSpellCheck, false);
    }
    
    public void notifySelectedRangeChanged(boolean doSpellCheck, boolean forceSpellCheck) {
        MazecAction mazecAction = getMazecAction();
        if ( null != mazecAction ) {
            mazecAction.notifyCursorChanged(getTextModel().getStrokesBeforeCaret());
        }
        
        this.updateInputStyleBar(EnumSet.allOf(Attributes.PropertyFlag.class));
        
        final TextRange range = this.getSelectedTextRange();

        // スペルミスチェック
        if ( isCheckSpellingWhenTyping() &&
             ((doSpellCheck && range.isEmpty()) || forceSpellCheck) ) {
        	
            StringAttributes strAttr = CmUtils.as(getTextModel().getAttributesInRange(range), StringAttributes.class);
        	if ( null != strAttr && ! strAttr.isSpellErrorMark() ) {
        		
		        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
		            @Override
		            public void run() {
			            checkSpellingAt(range.getEnd(), new IAction1<List<HotSpotLocation>>() {
                            public void perform(List<HotSpotLocation> newSpellErros) {
                                setNeedsDisplay();
                            }
                        });
		            }
		        });
        	}
        }

        InputMethodManager imm = null;
        if (null != this._viewForSI) {
        	imm = (InputMethodManager)_viewForSI.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
        }
		if (null != imm) {

			TextModel textModel = this.getTextModel();
			// Offsets for the IME are counted from the start of the document. The selection is
			// collapsed to the range end, and -1/-1 means there is no composing span.
			int newSelStart = textModel.offsetFromPosition(textModel.beginningOfDocument(), range.getEnd());
			int newSelEnd   = newSelStart;
			int newCandStart = -1;
			int newCandEnd   = -1;
			
			if( null != composingSpan ){
				newCandStart = textModel.offsetFromPosition(textModel.beginningOfDocument(), composingSpan.getStart());
                // The candidate end is the span length added to its start offset.
                newCandEnd   = newCandStart + textModel.offsetFromPosition(composingSpan.getStart(), composingSpan.getEnd());
			}

			imm.updateSelection(this._viewForSI, newSelStart, newSelEnd 
		                            , newCandStart, newCandEnd);
			notifyImeCaretPos();
		}
    }

    public void insertStrokes(List<IHandwriteStrokes> strokesArray, String characterString) {
        
        // 再変換中なら再変換タスクを終了する。
        this.endReconvertTaskIfNeeded();
        
    	// Stage queueing brackets the model change so that drawing sees only the finished insert.
    	this.getStage().setQueueing(true);
    	
        if ( null == characterString ) {
        	// テキスト変換結果が無いときは、ストロークのまま挿入する。
            this.getTextModel().insertStrokes(strokesArray);
        }
        else {
        	// テキスト変換結果があるときは、文字列をストロークと共に挿入する。
            this.getTextModel().insertText(characterString, strokesArray);
        }
        this.setNeedsCheckCaretHideOrNot(this.getSelectedTextRange().getEnd());

    	this.getStage().setQueueing(false);
    	
        // 再編集時、次の再編集範囲の検索開始位置をカレット位置にする。
        if ( this.isStrokeReeditMode() ) {
            // Only stroke reedit advances the search start, and it does so after queueing ends and
            // the caret has moved.
            _fromPosOnSearchNextReeditRange = this.getSelectedTextRange().getEnd();
        }
        this.reeditNextStrokesLaterIfNeeded();
        cancelMode(CancelModeType.Menu);
    }
    
    public void skipStrokeReedit() {
        if ( this.isStrokeReconvertMode() ) {
            // 再変換中ならキャンセルする。
            this.cancelReconvertTask();
        }
         
        this.reeditNextStrokesLaterIfNeeded();
    }
        
    public void performUndoOrRedo(boolean isUndo, IModel undoOrRedoModel) {
        
        String undoModelType = undoOrRedoModel.getModelType();
        if ( undoModelType.equals("textUnitUndo") ) {
			performTextEditUndoOrRedo(isUndo, undoOrRedoModel);
		}
		else {
            CmLog.info("unknown undo model type ({0})", undoModelType);
		}
	}
	
    private void performTextEditUndoOrRedo(boolean isUndo, IModel undoOrRedoModel) {
        String undoModelType = undoOrRedoModel.getModelType();
        if ( undoModelType.equals("textUnitUndo") ) {

            // A live reconvert task is cancelled, and thereby undone, before this undo or redo is
            // applied.
            if ( null != _undoDatasForReconvert ) {
            	this.cancelReconvertTask(); 
            }
	            
			// アンドゥ、リドゥ処理の前にこのオブジェクトのStageを待機状態にする。
			this.getStage().setQueueing(true);

			undoSelfBufferOff();

            List<Object> undoTasks = undoOrRedoModel.getPropertyAsList("undoDatas");
            // A fresh list captures records produced while replaying, which then become the
            // model's data for the reverse direction.
            this.undoDatas = new ArrayList<Object>();

            try {

                this.getTextModel().processUndoTask(undoTasks, isUndo);

                Map<String, Object> selectedTextRangeJSON;

                if ( isUndo ) {
                    selectedTextRangeJSON = undoOrRedoModel.getPropertyAsDictionary("undoSelectedTextRangeBefore");
                }
                else {
                	selectedTextRangeJSON = undoOrRedoModel.getPropertyAsDictionary("undoSelectedTextRangeAfter");
                }
                // The line table is rebuilt before the selection is restored so that positions
                // resolve against the current text.
                this.getTextModel().needsRemakeLineTable(null);
                if ( null != selectedTextRangeJSON ) {
                    TextRange newSelRange = TextUndoDataExecutor.createTextRange(selectedTextRangeJSON);
                    this.setSelectedTextRange(newSelRange);
                    
                    String taskName = undoOrRedoModel.getPropertyAsString("taskName");
					
					if ( null != taskName ) {
						// Only text-changing tasks clear the spell-error marks at the restored
						// caret.
						if ( taskName.equals("insertText") ||
							 taskName.equals("insertTextWithStrokes") ||
							 taskName.equals("deleteBackward") ||
							 taskName.equals("deleteForward") ||
							 taskName.equals("cut") ||
							 taskName.equals("paste") ) {
							removeSpellErrorLocations(newSelRange.getEnd());
						}
					}
					
                    this.notifySelectedRangeChanged(true, true);
                    
					// 範囲指定状態だったときのみ、カーソルを表示させる。
					if ( ! this.getSelectedTextRange().isEmpty() ) {
						if ( ! this.isInComposition() ) {
							if ( this.textSprite.isRedererCursor() ) {
								CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
			                        @Override
			                        public void run() {
										selModCurCtrl.show();		// 選択カーソルの表示
									}
								});
							}
						}
					}
                }
				
				// Runs only if processing did not throw.
				undoOrRedoModel.setProperty("undoDatas", this.undoDatas);

            } finally {
                
                this.undoDatas = null;
                undoSelfBufferOn();
                this.getStage().setQueueing(false);
				
                if (this.hasFocus()) {
					_rubberBand.update();
				}
            }
        }
    }    
    
    // undo/redo performer
    public static void registerPerformer(IModelManager targetModelManager) {
    	
	    UndoPerformer undoPerformer = new UndoPerformer();
	    targetModelManager.registerUndoPerformer("textUnitUndo", undoPerformer);
	}
	
	public static void unregisterPerformer(IModelManager targetModelManager) {

	    // Registering null removes the performer for this model type.
	    targetModelManager.registerUndoPerformer("textUnitUndo", null);
	}
    public void setDuringInsertComposingText(boolean isDuringInsertComposingText) {

        _duringInsertComposingText = isDuringInsertComposingText;
        // The IME caret position is reported once composing insertion ends.
        if ( ! isDuringInsertComposingText ) {
            // 合成テキストの挿入が終わったら、ImeCaretの位置を通知しておく。
            this.notifyImeCaretPos();
        }
    }
    
	/**
	 * テキスト編集開始通知を受ける。
	 */
	public void startEditTextTask(String taskName) {

	    // Composing-text insertion is collected into its own list, so it neither opens nor closes
	    // a regular undo task. endEditTextTask mirrors this check, so the pair stays balanced.
	    if ( _duringInsertComposingText ) {
	        return;
	    }
	    this.undoDatas = new ArrayList<Object>();

        this.undoModel = UndoPerformer.makeNewUndoModelForController(this, "textUnitUndo", 2);
        undoModel.setProperty("undoSelectedTextRangeBefore", TextUndoDataCreator.createJSONTextRange(this.getSelectedTextRange()));
        undoModel.setProperty("taskName", taskName);
	}

	private void startReconvertTask(TextRange textRange) {
	    _undoDatasForReconvert = new ArrayList<Object>();
        _undoModelForReconvert = UndoPerformer.makeNewUndoModelForController(this, "textUnitUndo", 2);
        _undoModelForReconvert.setProperty("undoSelectedTextRangeBefore", TextUndoDataCreator.createJSONTextRange(this.getSelectedTextRange()));
	    
	    // The reconvert range is widened to whole entries: start at offset 0 of the first entry,
	    // end at offset 0 of the entry before the range end. For example, a range ending at entry
	    // 5 switches entries through 4.
	    TextPosition switchRangeStart = new TextPosition(textRange.getStart().swsaOffset, 0);
	    TextPosition switchRangeEnd   = new TextPosition(textRange.getEnd().swsaOffset-1, 0);
	    TextRange lastSwitchedRange = new TextRange(switchRangeStart, switchRangeEnd);

	    setRenderStrokes(SetRenderStrokesSwitch.ON, lastSwitchedRange);
	    
	    StringWithStrokesArray stringWsArray = this.getTextModel().getStringWsArrayObject();
	    StringWithStrokes stringWs = stringWsArray.textsAtIndex(switchRangeEnd.swsaOffset);
	    // A trailing newline is split into its own entry so that the reconverted entry no longer
	    // contains it.
	    if ( stringWs.stringEndWithNewLineChar() ) {
			// 末尾が改行文字の場合には改行を別swsに分割する。
	        stringWsArray.splitLastNewLineChar(switchRangeEnd.swsaOffset);
		}
	}

	/**
	 * テキスト編集終了通知を受ける。
	 */
	public void endEditTextTask() {

	    if ( _duringInsertComposingText ) {
	        return;
	    }
        // Assumes startEditTextTask ran first; otherwise undoModel is null.
        undoModel.setProperty("undoSelectedTextRangeAfter", TextUndoDataCreator.createJSONTextRange(this.getSelectedTextRange()));
		undoModel.setProperty("undoDatas", this.undoDatas);
		this.undoDatas = null;

        // Registration is deferred while the line table must be rebuilt, earlier deferred entries
        // exist, or composition is active, which keeps entries in order behind those already
        // buffered.
        if ( this.getTextModel().getLineTable().needsReconstruct || this.existUndoDataInSelfBuffer() || this.isInComposition() ) {
        	// すぐには登録せず、セルフバッファに溜める。
            this.addUndoDataToSelfBuffer(this.undoModel);            
        }
        else {
	        final EditContext editContext = this.beginEdit(null);
	        editContext.addUndo(this.undoModel, true);
	        this.endEdit(editContext);
        }
        this.undoModel = null;
	}
    
    private void endReconvertTask() {
        // An empty reconvert produces no undo entry. A non-empty one goes to the self buffer
        // rather than straight to the edit context.
        if ( _undoDatasForReconvert.size() > 0 ) {
	        
            _undoModelForReconvert.setProperty("undoSelectedTextRangeAfter", TextUndoDataCreator.createJSONTextRange(this.getSelectedTextRange()));
            _undoModelForReconvert.setProperty("undoDatas", _undoDatasForReconvert);
            
            _undoDatasForReconvert = null;
            
            this.addUndoDataToSelfBuffer(_undoModelForReconvert);
        }
        else {
            _undoDatasForReconvert = null;
		}
		_undoModelForReconvert = null;
    }
	
	public void endReconvertTaskIfNeeded() {
	    
	    if ( ReeditMode.Reconvert == _reeditMode ) {
			this.endReconvertTask();
		}
	}
	
    public void cancelReconvertTask() {
	    _duringCancelReconvertTask = true;
	    try {
	        // Throws if no reconvert task was started, since the list is then null.
	        if ( _undoDatasForReconvert.size() > 0 ) {
    	        
    	        _undoModelForReconvert.setProperty("undoSelectedTextRangeAfter", TextUndoDataCreator.createJSONTextRange(this.getSelectedTextRange()));
    	        _undoModelForReconvert.setProperty("undoDatas", _undoDatasForReconvert);
                
                TextRange newSelRange = null;
                // For a pending reconvert, an end that falls inside a string entry rendered as
                // strokes is snapped to the entry boundary, the start to its beginning and the end
                // to the start of the next entry. The saved before and after ranges are dropped,
                // so the undo below does not restore them and newSelRange is applied instead.
                if ( ReeditMode.RePendingReconvert == _reeditMode ) {
                    TextPosition selStart = this.getSelectedTextRange().getStart();
                    TextPosition selEnd   = this.getSelectedTextRange().getEnd();
                    
                    TextPosition newStartPos, newEndPos;
                    StringWithStrokes    stringWs = this.getTextModel().getStringWsArrayObject().textsAtIndex(selStart.swsaOffset);
                    if ( stringWs.hasString() && stringWs.isRenderStrokes() && selStart.textOffset > 0 ) {
                        newStartPos = new TextPosition(selStart.swsaOffset, 0);
                    }
                    else {
                        newStartPos = new TextPosition(selStart);
                    }
                    stringWs = this.getTextModel().getStringWsArrayObject().textsAtIndex(selEnd.swsaOffset);
                    if ( stringWs.hasString() && stringWs.isRenderStrokes() && selEnd.textOffset > 0 ) {
                        newEndPos = new TextPosition(selEnd.swsaOffset + 1, 0);
                    }
                    else {
                        newEndPos = new TextPosition(selEnd);
                    }
                    newSelRange = new TextRange(newStartPos, newEndPos);
                    
                    _undoModelForReconvert.deleteProperty("undoSelectedTextRangeBefore");
                    _undoModelForReconvert.deleteProperty("undoSelectedTextRangeAfter");
                }
                
    	        // Cleared before the undo runs, because performTextEditUndoOrRedo cancels the
    	        // reconvert task again whenever this list is non-null.
    	        _undoDatasForReconvert = null;
    	        
    	        this.performTextEditUndoOrRedo(true, _undoModelForReconvert);
    	        
                if ( null != newSelRange ) {
                    this.setSelectedTextRange(newSelRange);
                }
    	    	
    	    }
    	    else {
    	        _undoDatasForReconvert = null;
    		}
    		_undoModelForReconvert = null;
	    }
	    finally {
	        // Reset in finally so the flag never stays set after an exception during the undo.
	        _duringCancelReconvertTask = false;    
	    }
	}
	public List<Object> getUndoDatasForComposingText() {
	    return undoDatasForComposingText;
	}
	
	/**
	 * アンドゥタスクにアンドゥデータを追加する。
	 */
	public void addUndoData(Map<String, Object> undoData) {

	    // A pending reconvert task takes priority: while _undoDatasForReconvert is non-null, every
	    // undo record goes there and no other buffer sees it. The branches are exclusive, so a
	    // record lands in at most one list.
	    if ( null != _undoDatasForReconvert ) {
	        _undoDatasForReconvert.add(undoData);
	    }
	    else if ( duringChangeUnitSizeByRemakeLineTable.get() ) {
	        undoDatasForChangeUnitSizeByRemakeLineTable.add(undoData);
	    }
	    else if ( _duringInsertComposingText ) {
		    undoDatasForComposingText.add(undoData);
	    }            
	    else if ( null != this.undoDatas ) {
	    	undoDatas.add(undoData);   
		}
		// Independent of which list received the record: during a font-size attribute change, the
		// last overwrite-attributes record is kept in preResizeUndoData, and a later match
		// replaces an earlier one.
		if (duringChangeFontSizeAttr) {
			String name = (String) undoData.get("name");
			if (name != null
					&& ("overwriteStringAttributes".equals(name) || "overwriteStrokesAttributes"
							.equals(name))) {
				preResizeUndoData = undoData;
			}
		}
	}

    public GeometricProps getGeometricUndoOrRedo(final GeometricProps props){
	    
	    // Only the properties present in props are filled, taken from the current model; missing
	    // model values read as 0.
	    final GeometricProps undoRedoProps = new GeometricProps();
	    if( props.origin != null )
	    {
	    	float x = (float)getModel().getPropertyAsDouble("x", 0);
        	float y = (float)getModel().getPropertyAsDouble("y", 0);
        	undoRedoProps.origin = new PointF(x,y);
	    }
	    if( props.size != null )
	    {
        	float width = (float)getModel().getPropertyAsDouble("width", 0);
        	float height = (float)getModel().getPropertyAsDouble("height", 0);
        	undoRedoProps.size = new SizeF(width, height);
	    }
	    if( props.rotation != null )
	    {
			float rot = (float) getModel().getPropertyAsDouble("rotation", 0);
			undoRedoProps.rotation = rot;
        }
        if( props.contentScale != null )
        {
        	undoRedoProps.contentScale = (float)getContentScale();
        }

	    return undoRedoProps;
	}

    public void setGeometricUndoOrRedo(final GeometricProps props, final IModel drUndoModel, final boolean isUndo, final boolean runOnUIThread){

        final GeometricProps capturedProps = props;
        final IModel capturedDrUndoModel = drUndoModel;
        final boolean capturedIsUndo = isUndo;

        Runnable action = new Runnable() {
            public void run() {
                setGeometricUndoOrRedoCore(capturedProps, capturedDrUndoModel, capturedIsUndo);
            }
        };

        // When true the action runs through the synchronous UI-thread call, otherwise it is posted
        // asynchronously.
        if ( runOnUIThread == true ) {
            CmTaskManager.getInstance().safeRunOnUIThread(action);
        }
        else {
            CmTaskManager.getInstance().safeRunOnUIThreadAsync(action);
        }
    }

	public void setGeometricUndoOrRedoCore(GeometricProps props, IModel drUndoModel, boolean isUndo) {
	
	    // Ordering is mirrored: on redo the nested undo model is replayed before this unit's
	    // geometry is written, and on undo it is replayed after, so each direction reverses the
	    // other.
	    if ( ! isUndo && null != drUndoModel ) {
			IModelManager modelManager = drUndoModel.getModelManager();
			modelManager.callUndoPerformer(drUndoModel, isUndo);
		}

		boolean updateGeometricOfParagraph = false;

		if( props.origin != null )
	    {
	    	getModel().setProperty("x", props.origin.x);
	    	getModel().setProperty("y", props.origin.y);
	    	updateGeometricOfParagraph = true;
	    }
	    if( props.size != null )
	    {
	    	getModel().setProperty("width", props.size.width);
	    	getModel().setProperty("height", props.size.height);
	    }
	    if( props.rotation != null )
	    {
	    	getModel().setProperty("rotation", props.rotation);
	    	updateGeometricOfParagraph = true;
	    }
	    if( props.contentScale != null )
		{
			 setContentScale(props.contentScale.floatValue());
		}			
		
		if ( isUndo && null != drUndoModel ) {
			IModelManager modelManager = drUndoModel.getModelManager();
			modelManager.callUndoPerformer(drUndoModel, isUndo);
		}

	    
        // Only redo with a nested model re-runs the self-adjusting geometry pass; undo relies on
        // the restored model values alone.
        if (  ! isUndo && null != drUndoModel ) {
	        setGeometricPropsSelf(props, null, getTextModel().unitWidthSelfAdjustment, true, true, null, false, null, false);
        }
	        
		setSpriteGeometry(new GeometricProps());

		updateMaxMaxWidth();

		this.setNeedsDisplay();

		// Only origin or rotation changes move tagged paragraphs; a size-only change notifies
		// nobody. Paragraphs without a style tag id are skipped, and an empty list sends no
		// notification.
		if (updateGeometricOfParagraph) {
			List<CtTaggableObject> movedParagArray = new ArrayList<CtTaggableObject>();

			ParagraphTable paragTable = this.getTextModel().getParagraphTable();
			int count = paragTable.count();
			for (int ix = 0; ix < count; ix++) {
				TaggedParagraphInfo paragraphInfo = (TaggedParagraphInfo)paragTable.paragraphInfoAt(ix);
				String tagId = (paragraphInfo.getParagraphStyle() != null ? paragraphInfo.getParagraphStyle().getTagId() : null);
				if ( tagId != null ) {
					movedParagArray.add(paragraphInfo);
				}
			}

			if (movedParagArray.size() > 0) {
				this.notifyObjectsGeometricChanged(movedParagArray);
			}
		}
	}

	private void checkVisibleCursor() {
		boolean current = textSprite.isRedererCursor();
		boolean visible = false;

		// The cursor is shown only while editing, with no media type and in edit mode; it is
		// redrawn only when visibility changes.
		if (editing) {
			if (ControllerContext.MediaType.MEDIATYPE_NONE == this.mediaType)
			{
				if (NtDocument.EditMode.EDITMODE == this.editMode) {
					visible = true;
				}
			}
		}

		if(current != visible){
		textSprite.setRendererCursor(visible);
		this.setNeedsDisplay();
	}
    }

    private void appearContextMenu() {
    	// No context menu is built while strokes are being re-edited.
    	if(isStrokeReeditMode() == false){
			Context context = CmUtils.getApplicationContext();
			Resources res = context.getResources();
			ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
			UiMenuItem item;
			if (canPerformCommand(CommandId.Select)) {
				menus.add(new UiMenuItem(CommandId.Select, null, R.string.ContextMenu_Select));
			}
			if (canPerformCommand(CommandId.SelectAll)) {
				menus.add(new UiMenuItem(CommandId.SelectAll, null, R.string.ContextMenu_SelectAll));
			}

            if (canPerformCommand(CommandId.Cut)) {
                menus.add(new UiMenuItem(CommandId.Cut, null, R.string.ContextMenu_Cut));
            }

            if (canPerformCommand(CommandId.Copy)) {
                menus.add(new UiMenuItem(CommandId.Copy, null, R.string.ContextMenu_Copy));
            }

            if (canPerformCommand(CommandId.Paste)) {
                menus.add(new UiMenuItem(CommandId.Paste, null, R.string.ContextMenu_Paste));
            }

            if (canPerformCommand(CommandId.Delete)) {
                menus.add(new UiMenuItem(CommandId.Delete, null, R.string.ContextMenu_Remove));
            }
            if(canPerformCommand(CommandId.CharDeco)){
        		ArrayList<UiMenuItem> decoItems = new ArrayList<UiMenuItem>();

				EnumSet<TextKind> textKind = getTextModel().textKindInRange(null);
				EnumSet<PropertyFlag> attrMask = EnumSet.noneOf(PropertyFlag.class);
				Attributes attr = getTextModel().getAttributesInRange(null, attrMask);
				StringAttributes strAttr = CmUtils.as(attr,StringAttributes.class);

        		if(textKind.contains(TextKind.Stroke)){
					decoItems.add(new UiMenuItem(CommandId.StrokePen, null, R.string.ContextMenu_TextStroke_Pen));
        		}
        		{
					// A flag is read only if getAttributesInRange added it to attrMask, which
					// starts empty. If FontSize is absent, value stays null and the item gets no
					// subtitle. When the range does not set a size, the default size is shown and
					// marked as inherited.
					Boolean inherited = false;
					Float value = null;
					if (attrMask.contains(PropertyFlag.FontSize)) {
						if (attr.isUseFontSize()) {
							value = attr.getFontSize();
						} else {
							inherited = true;
							value = getTextModel().getDefaultStringAttributes().getFontSize();
						}
					}
					item = new UiMenuItem(CommandId.TextSize,
							new Object[] { value, inherited}, R.string.ContextMenu_TextSize);
					if (value != null) {
						// The size is shown with no decimals, so 12.4 is shown as "12". An
						// inherited size is wrapped in the normal prefix, giving "prefix(12)".
						String str = String.format("%.0f", value);
						if (inherited)
							str = String.format("%s(%s)",
									res.getString(R.string.ContextMenu_NormalPrefix), str);
						item.set_subTitle(str);
					}
					decoItems.add(item);
        		}
				if (textKind.contains(TextKind.String)) {
					// Colour follows the same rule as size: null when the flag is absent, and the
					// default colour marked as inherited when the range does not set one.
					Boolean inherited = false;
					Integer color = null;
					if (attrMask.contains(PropertyFlag.Color)) {
						if (attr.isUseColor()) {
							color = attr.getColor().getUIColor();
						} else {
							inherited = true;
							color = getTextModel().getDefaultStringAttributes().getColor().getUIColor();
						}
					}
					item = new UiMenuItem(CommandId.TextColor,
							new Object[] { color, inherited}, R.string.ContextMenu_TextColor);
					if (color != null)
						item.set_color(color, inherited);
					decoItems.add(item);
				}

				/**
				 * 部分背景色
				 */
				if (canPerformCommand(CommandId.TextParticalBackgroundColor)) {
					Integer bgclr = null;
					// isNone means the range agrees on having no background colour. In that case
					// set_color receives null. When the flag is absent, the colour stays unset and
					// the range is treated as mixed.
					boolean isNone = false;
					if (attrMask.contains(PropertyFlag.BackgroundColor)) {
						if (attr.isUseBackgroundColor()) {
							bgclr = attr.getBackgroundColor().getUIColor();
						}
						else {
							isNone = true;
						}
					}

					item = new UiMenuItem(
							CommandId.TextParticalBackgroundColor,
							new Object[] { bgclr, isNone},
							R.string.CHARDECORATION_BACKGROUNDCOLOR);
					// The swatch is set for a known colour and also for an agreed "none". It is
					// left unset only when the range is mixed.
					if ((bgclr != null) || isNone) {
						item.set_color(bgclr);
					}
					decoItems.add(item);
				}

				if (textKind.contains(TextKind.String)) {
					MMJUIMenuCheckState cs = MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_NONE;
					// The value stored in the Bold item is the weight to apply when it is chosen,
					// so the item toggles. A range whose weight is above 400, such as 700, offers
					// 400. Anything else, including a weight that is not in use, offers 700.
					// Without the FontWeight flag the range is mixed, so the check state stays
					// NONE and 700 is offered.
					int w = 700;
					if (attrMask.contains(PropertyFlag.FontWeight)) {
						if (attr.isUseFontWeight() && attr.getFontWeight() > 400) {
							cs = MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON;
							w = 400;
						}
						else {
							cs = MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF;
							w = 700;
						}
					}
					item = new UiMenuItem(CommandId.TextBold,
							w, R.string.ContextMenu_TextBold);
					item.set_checkState(cs);
					decoItems.add(item);
				}
				if (textKind.contains(TextKind.String)) {
					MMJUIMenuCheckState cs = MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_NONE;
					// The italic item carries the value to apply when chosen. It is false when the
					// range is already italic and true otherwise. A null strAttr counts as not
					// italic.
					boolean b = true;
					if (attrMask.contains(PropertyFlag.Italic)) {
						if (strAttr != null && strAttr.isItalic()) {
							cs = MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON;
							b = false;
						}
						else {
							cs = MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF;
							b = true;
						}
					}
					item = new UiMenuItem(CommandId.TextItalic,
							b, R.string.CONTEXTMENU_TEXTITALIC);
					item.set_checkState(cs);
					decoItems.add(item);
				}

				{
					MMJUIMenuCheckState cs = MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_NONE;
					boolean b = true;
					if (attrMask.contains(PropertyFlag.Underline)) {
						if (attr.isUnderline()) {
							cs = MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON;
							b = false;
						}
						else {
							cs = MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF;
							b = true;
						}
					}

					item = new UiMenuItem(CommandId.TextUnderLine,
							b,	R.string.ContextMenu_TextUnderline);
					item.set_checkState(cs);
					decoItems.add(item);
				}

				{
					MMJUIMenuCheckState cs = MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_NONE;
					boolean b = true;
					if (attrMask.contains(PropertyFlag.Strikeout)) {
						if (attr.isStrikeout()) {
							cs = MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON;
							b = false;
						}
						else {
							cs = MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF;
							b = true;
						}
					}
					item = new UiMenuItem(CommandId.TextStrikeTrough,
							b, R.string.ContextMenu_TextStriketrough);
					item.set_checkState(cs);
					decoItems.add(item);
				}



        		// A submenu is added only when at least one of its items passed its check. The
        		// same rule applies to the align, list, voice and other groups.
        		if(decoItems.size()>0){
        			menus.add(new UiMenuItem(decoItems, R.string.ContextMenu_CharDeco, 0, 0));
        		}
            }
            ArrayList<UiMenuItem> alignItems = new ArrayList<UiMenuItem>();
			if(canPerformCommand(CommandId.AlignLeft)){
				alignItems.add(new UiMenuItem(CommandId.AlignLeft, null, R.string.ContextMenu_TextAlign_Left));
			}
			if(canPerformCommand(CommandId.AlignCenter)){
				alignItems.add(new UiMenuItem(CommandId.AlignCenter, null, R.string.ContextMenu_TextAlign_Center));
			}
			if(canPerformCommand(CommandId.AlignRight)){
				alignItems.add(new UiMenuItem(CommandId.AlignRight, null, R.string.ContextMenu_TextAlign_Right));
			}
			if(alignItems.size()>0){
				menus.add(new UiMenuItem(alignItems, R.string.ContextMenu_TextAlign, 0, 0));
			}

            ArrayList<UiMenuItem> paragListItems = new ArrayList<UiMenuItem>();
			if (canPerformCommand(CommandId.BulletedList)) {
				paragListItems.add(new UiMenuItem(CommandId.BulletedList, null, R.string.CONTEXTMENU_TEXT_BULLETEDLIST));
			}
			if (canPerformCommand(CommandId.BulletedListNumberd)) {
				paragListItems.add(new UiMenuItem(CommandId.BulletedListNumberd, null, R.string.CONTEXTMENU_TEXT_NUMBEREDLIST));
			}
			if (canPerformCommand(CommandId.BulletedListLevelDemote)) {
				paragListItems.add(new UiMenuItem(CommandId.BulletedListLevelDemote, null, R.string.CONTEXTMENU_TEXT_DEMOTE_LISTLEVEL));
			}
			if (canPerformCommand(CommandId.BulletedListLevelPromote)) {
                paragListItems.add(new UiMenuItem(CommandId.BulletedListLevelPromote, null, R.string.CONTEXTMENU_TEXT_PROMOTE_LISTLEVEL));
			}
			if (canPerformCommand(CommandId.BulletedListRemove)) {
				paragListItems.add(new UiMenuItem(CommandId.BulletedListRemove, null, R.string.CONTEXTMENU_TEXT_REMOVE_LISTFORMAT));
			}
			if (paragListItems.size() > 0) {
				menus.add(new UiMenuItem(paragListItems, R.string.CONTEXTMENU_TEXT_BULLETEDLIST_COMMAND, 0, 0));
			}

            ArrayList<UiMenuItem> voiceItems = new ArrayList<UiMenuItem>();
            List<NtAuthorInfo> authorInfos = new ArrayList<NtAuthorInfo>();
            // The collected author infos become the item's payload, so the handler receives
            // exactly the list that the enable check saw.
            collectSelectedAuthorInfos(authorInfos);
            if (canPerformPlayFromAuthorInfo(authorInfos)) {
                voiceItems.add(new UiMenuItem(CommandId.VoicePlayFromAuthorInfo, authorInfos, R.string.Voice_PlayFromCreateTime));
            }
            if (canPerformPlayFromVoiceTag()) {
                voiceItems.add(new UiMenuItem(CommandId.VoicePlayFromVoiceTag, null, R.string.Voice_PlayTag));
            }
            if (canPerformAttachVoiceTag()) {
                voiceItems.add(new UiMenuItem(CommandId.VoiceAttachVoiceTag, null, R.string.Voice_AssociateTag));
            }
            if (canPerformDetachVoiceTagSelectedObjects()) {
                voiceItems.add(new UiMenuItem(CommandId.VoiceDetachVoiceTag, null, R.string.Voice_DetachLink));
            }
            if (voiceItems.size() > 0) {
                menus.add(new UiMenuItem(voiceItems, R.string.Voice_Menu, 0, 0));
            }

            ArrayList<UiMenuItem> otherItems = new ArrayList<UiMenuItem>();
        	if(canPerformCommand(CommandId.Reedit)){
				otherItems.add(new UiMenuItem(CommandId.Reedit, null, R.string.ContextMenu_ReEdit));
        	}

        	if(canPerformCommand(CommandId.Reconvert)){
				otherItems.add(new UiMenuItem(CommandId.Reconvert, null, R.string.CONTEXTMENU_RECONVERT));
        	}

        	if(canPerformCommand(CommandId.InsertDateTime)){
				otherItems.add(new UiMenuItem(CommandId.InsertDateTime, null, R.string.ContextMenu_InsertDate));
        	}
        	if(canPerformCommand(CommandId.InsertLineSeparator)){
				otherItems.add(new UiMenuItem(CommandId.InsertLineSeparator, null, R.string.ContextMenu_InsertLineSeparator));
        	}
        	// Unit style commands are offered only when nothing is selected, meaning the caret is
        	// collapsed.
        	if(canPerformCommand(CommandId.TextUnitStyle) && getTextModel().getSelectedTextRange().isEmpty()){
				otherItems.add(new UiMenuItem(CommandId.TextUnitStyle, null, R.string.ContextMenu_TextUnitStyle));
        	}
			if(canPerformCommand(CommandId.TextUnitStyleToSystem) && getTextModel().getSelectedTextRange().isEmpty()){
				otherItems.add(new UiMenuItem(CommandId.TextUnitStyleToSystem, null, R.string.ContextMenu_TextUnitStyle_To_System));
			}
			if(canPerformCommand(CommandId.SeparateUnit)){
				otherItems.add(new UiMenuItem(CommandId.SeparateUnit, null, R.string.SEPARATE_TEXTUNIT));
			}

			if (otherItems.size() > 0) {
				menus.add(new UiMenuItem(otherItems, R.string.ContextMenu_TextUnitOthers, 0, 0));
			}

			MenuEventListener menuEventListener = new MenuEventListener() {
				@Override
				public void onSelect(View view, Object index, Object options){
					// The flag is cleared before the command runs, so a command that opens another
					// menu or dialog sees no context menu as showing.
					_visibleContextMenu = false;
					// The menu index is the CommandId given to the UiMenuItem, and options is that
					// item's payload, or null.
					handleCommandMenu((CommandId)index, options);
				}
			};
			appearContextMenuInPosition(menus, menuEventListener);
		}
	}

	private void appearContextMenuInPosition(ArrayList<UiMenuItem> menus, MenuEventListener menuEventListener) {
		// With no items, nothing is shown and _visibleContextMenu is left unchanged.
		if (menus.size() > 0) {
			// メニューを表示する矩形を、選択範囲に基づいて算出する。
			RectF targetRect;
			TextRange selRange = getTextModel().getSelectedTextRange();
			// The menu is anchored to the caret at the start of the selection. For a collapsed
			// selection, this is the whole anchor.
			RectF startRect = getTextModel().caretRectInWholeViewForPosition(selRange.getStart());
			if (!selRange.isEmpty()) {
				// 範囲選択時は終端のキャレット矩形を算出し、上記 startRect とマージする。
				RectF endRect = getTextModel().caretRectInWholeViewForPosition(selRange.getEnd());
				LineTable lineTable = getTextModel().getLineTable();
				int startLineIx = lineTable.getLineIndex(selRange.getStart());
				int endLineIx = lineTable.getLineIndex(selRange.getEnd());
				// A selection that spans lines covers the full sprite width, from the top of the
				// first caret to the bottom of the last.
				if (startLineIx != endLineIx) {
					// 複数行のときはスプライトの幅全体を対象とする。
					targetRect = new RectF(0, startRect.top, _sprite.getWidth(), endRect.bottom);
				} else {
					// 単一行のときには独自の union を実行する。
					targetRect = RectUtils.union(startRect, endRect);
				}
			} else {
				targetRect = startRect;
			}
			// The rectangle is converted from sprite coordinates to viewport coordinates before it
			// is padded and made absolute.
			targetRect = spriteToViewPort(targetRect);

			// 矩形の下端を 35dp 分広げる。
			Context context = CmUtils.getApplicationContext();
			Resources res = context.getResources();
			float density = res.getDisplayMetrics().density;
			// The bottom edge is padded by 35dp so the menu has room below the anchor. At a
			// density of 2.0, this adds 70 pixels.
			targetRect.bottom += 35 * density;

			Rect targetRect2 = new Rect();
			// roundOut rounds outward to whole pixels, so the integer rect always contains the
			// float rect. For example, 10.2–20.7 becomes 10–21.
			targetRect.roundOut(targetRect2);
			Rect rect = new Rect();
			getViewport().getGlobalVisibleRect(rect);
			// This shifts from viewport-local coordinates to the viewport's global visible
			// position, which ShowContextMenu is given.
			targetRect2.offset(rect.left, rect.top);

			MenuCloseEventListener menuCloseEventListener = new MenuCloseEventListener() {
				@Override
				public void onClose() {
					// Closing the menu without choosing an item also clears the flag.
					_visibleContextMenu = false;
				}
			};
			NtEditorWindowController.ShowContextMenu(menus, menuEventListener, menuCloseEventListener, targetRect2);
			// The flag follows whether the popup is actually visible after the show request, not
			// whether a show was attempted.
			_visibleContextMenu = NtEditorWindowController.isCurrentPopupVisible();
		}
	}

    /**
     * This dismisses menus only when this unit believes its context menu is showing. Note that
     * cancelAllMenus closes every menu, not only this one.
     */
    public void clearContextMenu() {
        if (_visibleContextMenu) {
            NtEditorWindowController.cancelAllMenus();
            _visibleContextMenu = false;
        }
    }

	/**
	 * Returns false for any command without a case, such as the voice commands and None, because
	 * canPerform starts false.
	 */
	public boolean canPerformCommand(CommandId cmdId) {
		boolean canPerform = false;

		switch (cmdId) {
			case Copy:
				// Copy and Cut are never allowed in trial mode, even with a non-empty selection.
				// Delete has no such check.
				if (!NtTrialManager.getInstance().isTrialMode()) {
					canPerform = !getSelectedTextRange().isEmpty();
				}
				break;
			case Cut:
				if (!NtTrialManager.getInstance().isTrialMode()) {
					canPerform = !getSelectedTextRange().isEmpty();
				}
				break;
			case Delete:
				canPerform = !getSelectedTextRange().isEmpty();
				break;
			case Paste:
				canPerform = ClipboardUtils.canPaste();
				break;
			case Select:
			case SelectAll:
				// Select and SelectAll are offered only when there is content and no selection
				// exists yet.
				canPerform = !isContentEmpty() && getSelectedTextRange().isEmpty();
				break;
			case Reedit:
				if(NtFeatureManager.getInstance().isAvailable(NtFeature.TextReedit)){
					if (isSupportReedit())
						canPerform = !this.isContentEmpty();
				}
				else{
					canPerform = false;
				}
				break;
			case Reconvert:
				if(NtFeatureManager.getInstance().isAvailable(NtFeature.TextReconvert)) {
					if (isSupportReedit())
						canPerform = !this.isContentEmpty();
				}
				else{
					canPerform = false;
				}
				break;
			case CharDeco:
			case StrokePen:
			case Font:
			case TextSize:
			case TextColor:
			case TextBold:
			case TextItalic:
			case TextUnderLine:
			case TextStrikeTrough:
				{
					if(!getSelectedTextRange().isEmpty()) {
						TextModel textModel = getTextModel();
						// Decoration commands also need the model to report at least one kind of
						// text in the selection.
						canPerform =  !textModel.textKindInRange(null).isEmpty();
					}
					break;
				}
			case TextParticalBackgroundColor:
				{
					TextModel textModel = getTextModel();
					canPerform = !getSelectedTextRange().isEmpty()
						&& !textModel.textKindInRange(null).isEmpty();
				}
				break;
			case AlignLeft:
			case AlignCenter:
			case AlignRight:
				canPerform = true;
				break;
			case InsertDateTime:
				canPerform = canPerformInsertCurrentDateString();
				break;
			case InsertLineSeparator:
				canPerform = editing ? true : false;
				break;
			case TextUnitStyle:
			case TextUnitStyleToSystem:
				canPerform = true;
				break;
			case SeparateUnit:
				canPerform = canPerformSeparateUnit();
				break;
			case BulletedList:
			case BulletedListNumberd:
				if(!NtFeatureManager.getInstance().isAvailable(NtFeature.TextParagraphList)){
					canPerform = false;
				}else {
					canPerform = true;
				}
				break;
			case BulletedListLevelDemote:
			case BulletedListLevelPromote:
			case BulletedListRemove:
				if(!NtFeatureManager.getInstance().isAvailable(NtFeature.TextParagraphList)){
					canPerform = false;
				}else {
					canPerform = true;
					// Objects that are not TaggedParagraphInfo are skipped. If the list is empty,
					// the command stays enabled.
					List<CtTaggableObject> objs = getTextModel().selectedParagraphInfos(null);
					// Only enabled when every selected paragraph is already a list item.
					for(CtTaggableObject obj : objs){
						TaggedParagraphInfo paragraphInfo = null;
						if((obj instanceof TaggedParagraphInfo)){
							paragraphInfo = (TaggedParagraphInfo) obj;
						}
						if(paragraphInfo != null) {
							ParagraphStyle paragStyle = paragraphInfo.getParagraphStyle();
							if(paragStyle == null || ParagraphStyle.ListKind.NoList == paragStyle.getListKind()){
								canPerform = false;
								break;
							}
						}
					}
				}
				break;
			case ViewAuthorInfo:
				canPerform = false;
				break;
		}
		return canPerform;
	}

	/**
	 * command is selected
	 */
	private void handleCommandMenu(CommandId cmdId, Object option) {

		switch (cmdId)
		{
		case Copy:
			commandCopy();
			break;
		case Cut:
			commandCut();
			break;
		case Delete:
			commandDelete();
			break;
		case Paste:
			commandPaste();
			break;
		case Select:
			commandSelect();
			break;
		case SelectAll:
			commandSelectAll();
			break;
		case Reedit:
		case Reconvert:
				commandReedit(cmdId);
			break;
		case StrokePen:
			commandStrokePenStyle();
			break;
		case TextSize:
			{
				// For TextSize the option must be an Object[] of {Float size, Boolean isDefault}.
				// TextColor and TextParticalBackgroundColor use {Integer, Boolean}, and a wrong
				// shape throws ClassCastException.
				Object[] params = (Object[])option;
				handleCharDecoTextSizeTap((Float)params[0], (Boolean)params[1]);
			}
			break;
		case TextColor:
			{
				Object[] params = (Object[])option;
				handleCharDecoTextColorTap((Integer)params[0], (Boolean)params[1]);
			}
			break;
		case TextBold:
			handleCharDecoTextBoldTap((Integer)option);
			break;
		case TextItalic:
			handleCharDecoTextItalicTap((Boolean)option);
			break;
		case TextUnderLine:
			handleCharDecoTextUnderLineTap((Boolean)option);
			break;
		case TextStrikeTrough:
			handleCharDecoTextStrikeThroughTap((Boolean)option);
			break;
		case TextParticalBackgroundColor:
			{
				Object[] params = (Object[])option;
				handleCharDecoTextParticalBackgroundColorTap((Integer)params[0], (Boolean)params[1]);
			}
			break;
		case AlignLeft:
			commandTextAlign(ParagraphStyle.Align.Left);
			break;
		case AlignCenter:
			commandTextAlign(ParagraphStyle.Align.Centering);
			break;
		case AlignRight:
			commandTextAlign(ParagraphStyle.Align.Right);
			break;
		case InsertDateTime:
			commandInsertCurrentDateString();
			break;
		case InsertLineSeparator:
			commandInsertLineSeparator();
			break;
		case TextUnitStyle:
			commandTextUnitStyle();
			break;
		case TextUnitStyleToSystem:
			commandTextUnitStyleToSystem();
			break;
		case SeparateUnit:
			commandSeparateUnit();
			break;
		case BulletedList:
			commandInsertBulletedList();
			break;
		case BulletedListNumberd:
			commandInsertBulletedListNumbered();
			break;
		case BulletedListLevelDemote:
			commandBulletedListLevelDemote();
			break;
		case BulletedListLevelPromote:
			commandBulletedListLevelPromote();
			break;
		case BulletedListRemove:
			commandBulletedListRemove();
			break;
		case VoicePlayFromAuthorInfo:
			{
				CmContext cxt = new CmContext();
				cxt.setExtData("authorInfos", option);
				getCommandManager().execCommand( NtCommand.CMD_VC_PLAY_FROM_AUTHOR_INFO, cxt );
			}
			break;
		case VoicePlayFromVoiceTag:
			{
				getCommandManager().execCommand( NtCommand.CMD_VC_PLAY_FROM_VOICE_TAG, null );
			}
			break;
		case VoiceAttachVoiceTag:
			{
				getCommandManager().execCommand( NtCommand.CMD_VC_ADD_INDEX_AND_TAG, null );
			}
			break;
		case VoiceDetachVoiceTag:
			{
				getCommandManager().execCommand( NtCommand.CMD_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS, null );
			}
			break;
		}
	}
	private void commandCopy()
	{
		if (!canPerformCommand(CommandId.Copy))
		{
			return;
		}
		TextModel textModel = this.getTextModel();
		ClipboardUtils.copy(textModel, textModel.getSelectedTextRange());
	}

	/*---------------------------------------------------------------
	 Helper methods
	 ---------------------------------------------------------------*/
	private void  commandCut() {
		if (!canPerformCommand(CommandId.Cut))
		{
			return;
		}
		// The selection is copied to the clipboard before cut() removes it, because after the cut
		// the range is empty and Copy would be refused.
		commandCopy();

		endReconvertTaskIfNeeded();
		// The model edit is wrapped in stage queueing, which is switched on before the change and
		// off after it. Paste and Delete follow the same pattern.
		getStage().setQueueing(true);
		this.getTextModel().cut();
		getStage().setQueueing(false);
		notifySelectedRangeChanged();
		cancelMode(CancelModeType.MenuAndStrokeReedit);
	}

	private void commandPaste()
	{
		// Paste is ignored while input composition is in progress.
		if(isInComposition()){
			return;
		}
		ClipboardUtils.PasteContent content = new ClipboardUtils.PasteContent();
		if(!ClipboardUtils.getPasteContent(content)){
			return;
		}

		endReconvertTaskIfNeeded();
		getStage().setQueueing(true);

		// Stroke content takes priority over plain text. If both are null, nothing is inserted,
		// but the mode is still cancelled.
		if (content.swsArray != null)  {
			this.getTextModel().paste(content.swsArray);
		}else
		if (content.plainText != null) {
			this.getTextModel().paste(content.plainText);
		}
		setNeedsCheckCaretHideOrNot(getSelectedTextRange().getEnd());
		getStage().setQueueing(false);
		notifySelectedRangeChanged();
		cancelMode(CancelModeType.MenuAndStrokeReedit);
	}

	private void commandDelete() {
		if (!canPerformCommand(CommandId.Delete))
		{
			return;
		}

		getStage().setQueueing(true);
		this.getTextModel().deleteBackward();
		getStage().setQueueing(false);
		notifySelectedRangeChanged();
	}

	private void commandSelect() {
		TextModel textModel = this.getTextModel();
		TextRange uiRange = textModel.characterRangeAtPosition(textModel.getSelectedTextRange().getStart());

		if (uiRange != null)
			textModel.setSelectedTextRange(uiRange);
		notifySelectedRangeChanged(true);
		setNeedsDisplay();

		selModCurCtrl.show();
		NtEditorWindowController.getInstance().hideSoftInput(_viewForSI);
		// The context menu is posted to the main looper so it appears after the current work,
		// including hiding the soft input, has finished.
		handler.post(new Runnable() {
			@Override
			public void run() {
				appearContextMenu();
			}
		});
	}

	private void commandSelectAll() {
		TextRange uiRange = getTextModel().getSelectedTextRange();
		// This changes the model's own range object in place rather than creating a new one, so
		// observers learn of the change only through notifySelectedRangeChanged.
		uiRange.setEmpty(false);

		uiRange.setStart(getTextModel().beginningOfDocument());
		uiRange.setEnd(getTextModel().endOfDocument());
		uiRange.setSelectedAll(true);
		notifySelectedRangeChanged();
		setNeedsDisplay();

		selModCurCtrl.show();
		NtEditorWindowController.getInstance().hideSoftInput(_viewForSI);
		handler.post(new Runnable() {
			@Override
			public void run() {
				appearContextMenu();
			}
		});

	}
	
	/**
	 * Collapses a non-empty selection to a caret at its end. An empty selection is left as it is.
	 */
	public void commandClearSelect() {
		if(!getTextModel().getSelectedTextRange().isEmpty()) {
			TextRange uiRange;
			TextPosition newPos = getTextModel().getSelectedTextRange().getEnd();
			uiRange = new TextRange(newPos);
			setSelectedTextRange(uiRange);
		}
	}

	/**
	 * Selects the whole paragraph under the tap point and then opens the context menu. If no line
	 * at or above the tapped line has paragraphTop set, nothing is selected and no menu appears.
	 */
	private void commandSelectParagraphWithTapPoint(PointF point) {
		LineTable lineTable = getTextModel().getLineTable();
		if (lineTable != null) {
			int lineCount = lineTable.getLineCount();
			TextPosition newPos = getTextModel().closestPositionToPoint(point);
			// 選択範囲の始めは、段落の一行目。
			// 始めまで見てゆく。
			int lineIndex = lineTable.getLineIndex(newPos);
			LineInfo startLineInfo = null;
			// The search runs upward from the tapped line down to index 0, so the tapped line
			// itself counts when it is the first line of its paragraph.
			for (int i = lineIndex; 0 <= i; i --) {
				LineInfo lineInfo = lineTable.getLineInfoAtIndex(i);
				if (lineInfo.paragraphTop) {
					startLineInfo = lineInfo;
					break;
				}
			}
			// 存在していた。
			if (startLineInfo != null) {

				// 選択範囲の終わりは、段落の最終行。
				// 終わり（改行文字）まで見てゆく。
				int endLineIndex = lineCount;	// 見つからない場合は末尾。
				for (int i = lineIndex; i < lineCount; i ++) {
					LineInfo lineInfo = lineTable.getLineInfoAtIndex(i);
					if (lineInfo.endOfParagraph) {
						endLineIndex = i; // これが段落の最終行。
						break;
					}
				}

				// 範囲を準備する。
				TextPosition startPos = startLineInfo.position;
				TextPosition endPos = null;
				// The end is one position before the start of the next line, so the paragraph's
				// trailing line break is not selected. For example, if the next line starts at
				// offset 20, the selection ends at 19.
				if (endLineIndex+1 < lineCount) {
					// 段落の末尾の一つ前は、段落の終り（改行文字）の一つ前。
					// つまり、次の行の一つ前。
					TextPosition nextLinePos = lineTable.getLineInfoAtIndex(endLineIndex+1).position;
					endPos = getTextModel().positionFromPosition(nextLinePos, -1);
				}
				// This covers the last paragraph, where there is no next line, and also a null
				// result from positionFromPosition.
				if (endPos == null) {
					// 最後の段落だった。
					endPos = getTextModel().endOfDocument();
				}
				TextRange uiRange = new TextRange(startPos,endPos);

				// 範囲を設定する。
				if (uiRange != null)
					getTextModel().setSelectedTextRange(uiRange);
				notifySelectedRangeChanged(true);
				setNeedsDisplay();

				// メニューを表示する。
				selModCurCtrl.show();
				NtEditorWindowController.getInstance().hideSoftInput(_viewForSI);
				handler.post(new Runnable() {
					@Override
					public void run() {
						appearContextMenu();
					}
				});
			}
		}
	}

	/**
	 * The switch runs in a posted Runnable, so isSupportReedit() is checked again at run time,
	 * after the menu that issued the command has been handled; a state change in between makes the
	 * command do nothing.
	 */
	private void commandReedit(final CommandId commandId) {
		handler.post(new Runnable() {
			@Override
			public void run() {

				if(isSupportReedit()){
					switch (commandId)
					{
					case Reedit:
						enterStrokeReeditMode(ReeditMode.Reedit);
						break;
					case Reconvert:
						enterStrokeReeditMode(ReeditMode.Reconvert);
						break;
					default:
						break;
					}
				}
			}
		});
	}

	private void handleCharDecoTextSizeTap(Float fontSize, boolean isDefault)
	{
		float defSize = this.getTextModel().getDefaultStringAttributes().getFontSize();
		final TextSize dlg = new TextSize(fontSize, isDefault, defSize);
			dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle data, boolean isComplete) {
				// A NaN size means the dialog produced no size. Unless the user chose the default,
				// nothing is applied in that case.
				if (isComplete && (dlg.isToDefault() || !Float.isNaN(dlg.getTextSize()))) {
					changeAttrFontSize(adjustFontSize(dlg.getTextSize()), dlg.isToDefault());
					updateInputStyleBar();
					if(enableSendTextUnitEdittingData()) {
						sendTextUnitEdittingData();
					}
				}
				// The context menu is shown again whether the dialog completed or was cancelled.
				appearContextMenu();
			}
		});
		FragmentManager manager = this.getEditorDelegate().getActivity().getFragmentManager();
		dlg.show(manager, "TextSize");
	}

	/**
	 * FontSizeを変更する。
	 *
	 * <p>ユーザが選択したフォントサイズを、作成中のテキストオブジェクトの属性に反映する。
	 *
	 * @param fontSize
	 */
	public void changeAttrFontSize(float fontSize, boolean toDefault){
		// Both undo-related fields are reset before every font size change, so resize undo data
		// left over from an earlier change is never reused for this one.
		preResizeUndoData = null;
		inhibitAddSelfResizeUndo = false;
		// The try/finally guarantees duringChangeFontSizeAttr returns to false even if
		// putStringAttributes throws, so later resizes are not treated as part of a font size
		// change.
		try {
			duringChangeFontSizeAttr = true;
			// Only the FontSize property is overwritten, so other attributes already in the
			// selection keep their values.
			EnumSet<Attributes.PropertyFlag> owFlag = EnumSet.of(Attributes.PropertyFlag.FontSize);
			MutableStringAttributes newAttr = new MutableStringAttributes();
			if(toDefault) {
				// 設定にフォントサイズ指定を解除。
				newAttr.setUseFontSize(false);
			} else {
				// 指定サイズを反映。
				newAttr.setFontSize(fontSize);
			}
			getTextModel().putStringAttributes(newAttr, null, owFlag);
		} finally {
			duringChangeFontSizeAttr = false;
		}
	}

	/*---------------------------------------------------------------
	 Helper methods
	 ---------------------------------------------------------------*/
	private void handleCharDecoTextColorTap(Integer color, boolean isDefault)
	{
		int defColor = this.getTextModel().getDefaultStringAttributes().getColor().getUIColor();
		final TextColor dlg = new TextColor(color, isDefault, defColor);
			dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
				public void onDialogClosed(String tag, Bundle data,
				boolean isComplete) {
					if (isComplete && (dlg.isToDefault() || dlg.getInkColors() != null)) {
						int inkColor = (dlg.getInkColors() != null) ? dlg.getInkColors().get(0) : 0;
						changeAttrTextColor(inkColor, dlg.isToDefault(), dlg.getInkType(), dlg.getInkColors(), dlg.getInkId());
						updateInputStyleBar();
						if(enableSendTextUnitEdittingData()) {
							sendTextUnitEdittingData();
						}
					}
				// The context menu is shown again whether the dialog completed or was cancelled.
				appearContextMenu();
			}
		});
		FragmentManager manager = this.getEditorDelegate().getActivity().getFragmentManager();
		dlg.show(manager, "TextColor");
	}

	/**
	 * <p>ユーザが選択したフォントの カラーを、作成中のオブジェクトの属性に反映する。
	 * @param textColor
	 */
	public void changeAttrTextColor(int textColor, boolean toDefault, String inkType, List<Integer> inkColors, String inkId){
		EnumSet<Attributes.PropertyFlag> attrOverwriteFlag = EnumSet.of(Attributes.PropertyFlag.Color);
		MutableStringAttributes attributes = new MutableStringAttributes();
		if(toDefault) {
			// 設定に色指定を解除。
			attributes.setUseColor(false);
			getTextModel().putStringAttributes(attributes, null, attrOverwriteFlag);
		} else {
			// 指定色を反映。
			EnumSet<StrokeStyleOverwriteFlag> strokeOverwriteFlag
					= EnumSet.of(StrokeStyleOverwriteFlag.LINE_COLOR_RGB, StrokeStyleOverwriteFlag.LINE_COLOR_A);

			IStrokeInk ink = null;
			IStrokePenInfo penInfo = null;

			// Any non-null inkType adds the INK overwrite flag, even when no ink object was built
			// and ink stays null.
			if(inkType != null) {
				if("gradation".equals(inkType)){
					// A gradation or two-color ink needs at least two colors; only the first two
					// are used.
					if (inkColors != null && inkColors.size() >= 2){
						ink = StrokeInk.strokeInkGradation( inkColors.get(0), inkColors.get(1) );
					}
				}else if("2colors".equals(inkType)){
					if (inkColors.size() >= 2){
						ink = StrokeInk.strokeInkCubic2Surface( inkColors.get(0), inkColors.get(1) );
					}
				}
				strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.INK);
			}
			if(inkId != null){
				NtPenStyle tmpPenStyle = new NtPenStyle();
				// Only the ink id is carried over into the pen info; penId is left null.
				tmpPenStyle.penId = null;
				tmpPenStyle.inkId = inkId;
				penInfo = StrokePenInfo.strokePenInfoFromPenStyle( tmpPenStyle );
			}

			// The stroke style uses the chosen color with a fixed width of 10.0f.
			IStrokeStyle strokeStyle = StrokeStyle.standartStyle( textColor, 10.0f, ink);
			attributes.setColor(new ColorComponent(textColor));
			// The character color and the stroke style are applied in one call, and the ink flags
			// limit which stroke properties are overwritten.
			getTextModel().putTextAttributes(attributes, attrOverwriteFlag, strokeStyle, penInfo, strokeOverwriteFlag, null);
		}
	}
	
	/**
	 * Applies text color and/or background color to the current selection. A null textColor or
	 * bgColor leaves that property untouched, because only non-null values add their overwrite
	 * flag.
	 */
	public void changeAttrTextAndBackgroundColor(Integer textColor,boolean toDefault,
			   String inkType,List<Integer> inkColors,String inkId,Integer bgColor,boolean useBgColor) {
		//判断是否需要更新attributes
		EnumSet<Attributes.PropertyFlag> attrOverwriteFlag = EnumSet.noneOf(Attributes.PropertyFlag.class);
		//not nil mean has changed
		MutableStringAttributes attributes=new MutableStringAttributes();
		
		// When useBgColor is false, only the use flag is cleared and no background color value is
		// set.
		if(bgColor!=null) {
			if(useBgColor){
				ColorComponent cc = new ColorComponent(bgColor);
				attributes.setBackgroundColor(cc);
				attributes.setUseBackgroundColor(true);
			}else{
				attributes.setUseBackgroundColor(false);
			}
			attrOverwriteFlag.add(Attributes.PropertyFlag.BackgroundColor);
		}	
		
		if(textColor!=null) {
			attrOverwriteFlag.add(Attributes.PropertyFlag.Color);
		}
		
		//create ink
		if (textColor!=null && !toDefault) {		
			
			EnumSet<StrokeStyleOverwriteFlag> strokeOverwriteFlag = EnumSet
					.of(StrokeStyleOverwriteFlag.LINE_COLOR_RGB,
							StrokeStyleOverwriteFlag.LINE_COLOR_A);
			
			IStrokeInk ink = null;
			IStrokePenInfo penInfo = null;

			// The INK overwrite flag is added whenever an inkType is given, even when too few
			// inkColors were supplied or the type is unrecognised. In that case a null ink is
			// written, which replaces any existing ink.
			if (inkType != null) {
				if ("gradation".equals(inkType)) {
					// Only the first two colors are used. Fewer than two leaves ink null.
					if (inkColors != null && inkColors.size() >= 2) {
						int gradationStartColor = inkColors.get(0);
						int gradationEndColor = inkColors.get(1);
						ink = StrokeInk.strokeInkGradation(gradationStartColor,
								gradationEndColor);
					}

				} else if ("2colors".equals(inkType)) {
					if (inkColors != null && inkColors.size() >= 2) {
						int mainColor = inkColors.get(0);
						int subColor = inkColors.get(1);
						ink = StrokeInk.strokeInkCubic2Surface(mainColor,
								subColor);
					}

				}
				strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.INK);
			}

			if (inkId != null) {
				NtPenStyle penStyle = new NtPenStyle();
				// Only the ink id is carried over. penId is kept null so no pen is taken from this
				// style.
				penStyle.penId = null;
				penStyle.inkId = inkId;
				penInfo = StrokePenInfo
						.strokePenInfoFromPenStyle(penStyle);
			}

			// The stroke style is built from textColor with a fixed width of 10. Only the
			// LINE_COLOR and INK flags are overwritten on strokes, so the width itself is not
			// applied to them.
			IStrokeStyle strokeStyle =
					StrokeStyle.standartStyle(textColor, 10.0f, ink);
			
			attributes.setColor(new ColorComponent(textColor));
			
			getTextModel().putTextAttributes(attributes, attrOverwriteFlag, strokeStyle, penInfo, strokeOverwriteFlag, null);
			
		} else {
			// Clearing the use flag reverts the selection to the unit's default text color instead
			// of storing an explicit color.
			attributes.setUseColor(false);
			getTextModel().putStringAttributes(attributes, null, attrOverwriteFlag);
		}
	}
	
	private void handleCharDecoTextParticalBackgroundColorTap(
			Integer color, boolean isNone) {
		// With the "none" option, 0 is passed as the initial color rather than the current one.
		BackgroundColor dlg = new BackgroundColor(isNone ? Integer.valueOf(0) : color,
				R.string.CHARDECORATION_BACKGROUNDCOLOR);

		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {

			public void onDialogClosed(String tag, Bundle args, boolean done) {
				Integer selectedColor = dlg.getColor();
				if (done) {

					// Nothing is written when the dialog returns no color and "none" is not
					// checked.
					if(dlg.isNoneChecked()||selectedColor != null){
						final EnumSet<Attributes.PropertyFlag> owFlag = EnumSet
								.of(Attributes.PropertyFlag.BackgroundColor);

						MutableStringAttributes newAttr = new MutableStringAttributes();

						if (!dlg.isNoneChecked()) {
							newAttr.setBackgroundColor(new ColorComponent(
									selectedColor));
						} else {
							newAttr.setUseBackgroundColor(false);
						}

						getTextModel().putStringAttributes(newAttr, null,
								owFlag);
					}
					
				}

				// The context menu is brought back whether the dialog was confirmed or cancelled.
				appearContextMenu();
			}
		});

		FragmentManager manager = getEditorDelegate().getActivity()
				.getFragmentManager();
		dlg.show(manager, "CharDecoTextParticalBackgroundColor");
	}
	
	
	/**
	 * Each character decoration handler applies the attribute, then refreshes the style bar so it
	 * reflects the new state, then reopens the context menu.
	 */
	private void handleCharDecoTextBoldTap(int newValue) {
		 changeAttrFontWeight(newValue);
		 updateInputStyleBar();
		 appearContextMenu();
	}


    /**
     * Only the FontWeight flag is set, so other attributes of the selection are left as they are.
     */
    public void changeAttrFontWeight(int newValue) {
		final EnumSet<Attributes.PropertyFlag> owFlag = EnumSet.of(Attributes.PropertyFlag.FontWeight);
		 final int newFontWeightValue = newValue;
		 MutableStringAttributes newAttr = new MutableStringAttributes();
		 newAttr.setFontWeight(newFontWeightValue);
		 getTextModel().putStringAttributes(newAttr, null, owFlag);
		 
	}
	
	
	private void handleCharDecoTextItalicTap(boolean newValue) {
		 changeAttrFontItalic(newValue);
		 updateInputStyleBar();
		 appearContextMenu();
	}


	public void changeAttrFontItalic(boolean newValue) {
		final EnumSet<Attributes.PropertyFlag> owFlag = EnumSet
				.of(Attributes.PropertyFlag.Italic);
		 final boolean newFontItalicValue = newValue;
		 MutableStringAttributes newAttr = new MutableStringAttributes();
		 newAttr.setItalic(newFontItalicValue);
		 getTextModel().putStringAttributes(newAttr, null, owFlag);
	}
	
	private void handleCharDecoTextUnderLineTap(boolean newValue) {
		 changeAttrFontUnderline(newValue);
		 updateInputStyleBar();
		 appearContextMenu();
		
	}


	public void changeAttrFontUnderline(boolean newValue) {
		final EnumSet<Attributes.PropertyFlag> owFlag = EnumSet.of(Attributes.PropertyFlag.Underline);
		 final boolean newFontUnderlineValue = newValue;
		 MutableStringAttributes newAttr = new MutableStringAttributes();
		 newAttr.setUnderline(newFontUnderlineValue);
		 getTextModel().putStringAttributes(newAttr, null, owFlag);
	}
	private void handleCharDecoTextStrikeThroughTap(boolean newValue) {
		 changeAttrFontStrikeThrough(newValue);
		 updateInputStyleBar();
		 appearContextMenu();
	}


	public void changeAttrFontStrikeThrough(boolean newValue) {
		 final EnumSet<Attributes.PropertyFlag> owFlag = EnumSet.of(Attributes.PropertyFlag.Strikeout);
		 final boolean newFontStrikeoutValue = newValue;
		 MutableStringAttributes newAttr = new MutableStringAttributes();
		 newAttr.setStrikeout(newFontStrikeoutValue);
		 getTextModel().putStringAttributes(newAttr, null, owFlag);
	}
	
	
	/**
	 * Inserting the date is allowed only while the unit is being edited.
	 */
	private boolean canPerformInsertCurrentDateString(){
		
		return editing;
	}
	private void commandInsertCurrentDateString(){
		// The date string is built from the device's default locale and time zone when the command
		// runs.
		DateFormat df = DateFormat.getDateTimeInstance(
                DateFormat.LONG, DateFormat.MEDIUM);
        String dateStr = df.format(new Date());
        TextModel textModel = getTextModel();
        textModel.insertText(dateStr);
        // After the text is inserted, the caret sits at the end of the selection. This schedules a
        // check of whether it is still visible.
        setNeedsCheckCaretHideOrNot(getSelectedTextRange().getEnd());
		
	}
	public void commandInsertLineSeparator() {
		insertStrokes(null, TextModel.UNICODE_LINE_SEPARATOR_STRING);
	}
	
	public void commandTextUnitStyle() {
		TextUnitStyle dlg = new TextUnitStyle(getTextModel().getUnitStyles());

		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {

			public void onDialogClosed(String tag, Bundle args, boolean done) {
				if (done) {
					handleChangeTextStyleAttributes(
							dlg.getUnitStyles());
				}
			}
		});

		FragmentManager manager = getEditorDelegate().getActivity()
				.getFragmentManager();
		dlg.show(manager, "TextUnitStyle");
	}
	/**
	 * Copies this unit's current style into the system text unit settings, but only when a
	 * document with document settings is open. Each value is written only if it differs from the
	 * stored one.
	 */
	public void commandTextUnitStyleToSystem(){
		NtDocumentSettings doc = null;
		NtEditorWindowController ewc = NtEditorWindowController.getInstance();
        if(null != ewc){
        	NtDocument document = ewc.getDocument();
            if(null != document){
                ISettings documentSettingsItem = document.getDocumentSettingsForType("MMJNtDocumentSettings");
                if(null != documentSettingsItem && documentSettingsItem instanceof NtDocumentSettings){
                	doc = (NtDocumentSettings) documentSettingsItem;
                }
            }
        }
        
        NtTextUnitSettings NtSystemSettingTextUnitSettings = null;
        if(null != doc){
            // システムのTextUnitSettingsを取得
        
            ISettings textUnitSettingItem = NtSystemSettings.getInstance().getSettings("MMJNtTextSettings");
            if(null != textUnitSettingItem && textUnitSettingItem instanceof NtTextUnitSettings){
                NtSystemSettingTextUnitSettings = (NtTextUnitSettings) textUnitSettingItem;
            }
        }
        
        //後の処理はこのsetting(NtSystemSettingTextUnitSettings)に則って動くようにする
        NtTextUnitSettings primarySetting = null;
        if(NtSystemSettingTextUnitSettings!=null){
            primarySetting = NtSystemSettingTextUnitSettings;
        }
        
        if(primarySetting!=null){
            // The stored line height is the model's line spacing plus one.
            float textUnitLineHeight = getTextModel().getLineSpacing()+1;
            if(primarySetting.getTextUnitLineHeight()!=textUnitLineHeight){
            	primarySetting.setTextUnitLineHeight(textUnitLineHeight);
            }
            
            float textUnitFontSize = getTextModel().getDefaultStringAttributes().getFontSize();
            if(primarySetting.getTextUnitFontSize()!=textUnitFontSize){
            	primarySetting.setTextUnitFontSize(textUnitFontSize);
            }
            
            String textUnitRuledLineStyle = DataUtil.createRuledLineStyleString(getTextModel().getRuledLineStyle());
            if(!primarySetting.getTextUnitRuledLineStyle().equals(textUnitRuledLineStyle)){
            	primarySetting.setTextUnitRuledLineStyle(textUnitRuledLineStyle);
            }
            
            String textUnitBorderStyle = DataUtil.createTextUnitBorderStyleString(getTextModel().getUnitBorderStyle());
            if(!primarySetting.getTextUnitBorderStyle().equals(textUnitBorderStyle)){
            	primarySetting.setTextUnitBorderStyle(textUnitBorderStyle);
            }
            
            float bgColorAlpha = getTextModel().getUnitBackgroundColor().alpha;
            if(primarySetting.getTextUnitBackgroundColorAlpha()!=bgColorAlpha){
            	primarySetting.setTextUnitBackgroundColorAlpha(bgColorAlpha);
            }
            
            // A fully transparent background is stored as an empty string. Otherwise the color is
            // stored opaque, because its alpha is kept in its own setting above.
            String textUnitBackgroundColor = "";
            if(0.0f != bgColorAlpha){
            	ColorComponent color = new ColorComponent(getTextModel().getUnitBackgroundColor());
                color.alpha = 1.0f;
                textUnitBackgroundColor = DataUtil.createCSSColorStringFromMMJEdColorComponent(color);
            }
            if(!primarySetting.getTextUnitBackgroundColor().equals(textUnitBackgroundColor)){
            	primarySetting.setTextUnitBackgroundColor(textUnitBackgroundColor);
            }
            
            // Opaque black is stored as an empty string. Any other default text color is stored as
            // a CSS color string.
            String textUnitFontColor = "";
            float alpha = getTextModel().getDefaultStringAttributes().getColor().alpha;
            float red = getTextModel().getDefaultStringAttributes().getColor().red;
            float blue = getTextModel().getDefaultStringAttributes().getColor().blue;
            float green = getTextModel().getDefaultStringAttributes().getColor().green;
            if(1.0f != alpha || 0.0f != red || 0.0f != green || 0.0f != blue){
                ColorComponent color = new ColorComponent(alpha,red,green,blue);
                textUnitFontColor = DataUtil.createCSSColorStringFromMMJEdColorComponent(color);
            }
            if(!primarySetting.getTextUnitFontColor().equals(textUnitFontColor)){
            	primarySetting.setTextUnitFontColor(textUnitFontColor);
            }
        }
	}
	
	private List<Map<String,Object>> changeFontSizeOfWholeChar(float sizeDelta){

		final float oldSize = getTextModel().getDefaultStringAttributes().getFontSize();
		List<Map<String,Object>> ret;
		// Nothing changes when the default size already sits at a bound and the delta pushes
		// further out; null tells the caller to record no undo step.
		if( (sizeDelta > 0 && oldSize >= 96.0f) || (sizeDelta < 0 && oldSize <= 4.0f) ){
			ret = null;
		}else{
			// The default size is clamped into 4..96 and the delta shrunk to match. For example,
			// old 94 and delta +4 gives 98, so the new size becomes 96 and the delta becomes +2.
			float newSize = oldSize+sizeDelta;
			if(newSize >= 96.0f){
				newSize = 96.0f;
				sizeDelta = newSize-oldSize;
			}
			if(newSize <= 4.0f){
				newSize = 4.0f;
				sizeDelta = newSize-oldSize;
			}
			
			
			final List<TextRange> rangesFontSizeDesignated = getTextModel().rangesFontSizeDesignated();
			final float[] maxmin = getTextModel().maxFontSize(rangesFontSizeDesignated);
			
			// Ranges with their own font size are checked separately. If the largest is already 96
			// while growing, or the smallest is already 4 while shrinking, the whole change is
			// dropped, including the default size.
			if( (sizeDelta > 0 && maxmin[0] >= 96.0f) || (sizeDelta < 0 && maxmin[1] <= 4.0f) ){
				ret = null;
			}else{
				// The delta is cut so the largest designated range lands exactly on 96. For
				// example, a max of 95 and a delta of +2 gives +1. The default size computed above
				// is not recomputed from this smaller delta.
				if(maxmin[0]+sizeDelta >= 96.0f){
                    sizeDelta = 96.0f-maxmin[0];
                }
                // The delta applied to ranges is limited separately so the smallest range stops at
                // 4. For example, a min of 5 and a delta of -3 gives -1; otherwise the current
                // delta is kept.
                float minFontSizeDelta = maxmin[1]+sizeDelta <= 4.0f ? 4.0f-maxmin[1] : sizeDelta;
				ret = new ArrayList<Map<String,Object>>();
				// The first undo entry restores the old default size. The entries that follow, one
				// per range, come from expandOrReduceFontSizeCore in the order it returns them.
				final UnitStyles oldStyles = new UnitStyles() { {this.fontSize = oldSize;}};
				final Map<String,Object> undoData = TextUndoDataCreator.createUnitStyleParams
                (oldStyles, Float.valueOf(newSize),false);
				ret.add(undoData);
				UnitStyles newStyles = new UnitStyles();
                newStyles.fontSize = newSize;
                // The unit default size is applied before the ranges are rescaled, so the returned
                // list holds the unit-level entry first.
                getTextModel().setUnitStyles(newStyles, true, false);
                //全フォントサイズを一括変更
                List<Map<String,Object>> undoDatas = getTextModel().expandOrReduceFontSizeCore(minFontSizeDelta,rangesFontSizeDesignated);
                for(Map<String,Object> rangeUndoData : undoDatas){
                	ret.add(rangeUndoData);
                }
			}
		}
		return ret;
	}
	
	private void commandTextUnitFontSizeIncDec(float sizeDelta){
		// A zero delta does nothing, not even the style bar refresh.
		if(0.0f != sizeDelta){
            List<Map<String,Object>> undoDatas = changeFontSizeOfWholeChar(sizeDelta);
            // The undo entries are grouped inside one "textUnitStyle" edit task, so a single undo
            // reverts the default size and every range together.
            if(undoDatas!=null){
                startEditTextTask("textUnitStyle");
                for(Map<String,Object> undoData : undoDatas){
                    addUndoData(undoData);
                }
                endEditTextTask();
                getTextModel().setModified(true);
                getTextModel().needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(null);
            }
            // The style bar is refreshed even when the change was refused at a size bound, so it
            // shows the size that actually applies.
            updateInputStyleBar(EnumSet.of(Attributes.PropertyFlag.FontSize));
		}
	}
	
	private  void  commandTextAlign(ParagraphStyle.Align inAlign)
	{
		changeTextAlign(inAlign);
	}

	public void changeTextAlign(ParagraphStyle.Align inAlign) {
		//do directly
		this.getTextModel().applyParagraphAlign(inAlign);
		setNeedsDisplay();
	}
	
	/**
	 * Runs only when the selection holds strokes. Each pen style field is taken only when
	 * strokeStyleMask reports it. Otherwise the field is set to -1, or to null for the type and
	 * ink colors, for the command to read.
	 */
	private void commandStrokePenStyle(){
		EnumSet<TextKind> textKind;
		textKind = getTextModel().textKindInRange(null);
		if(textKind.contains(TextKind.Stroke)){
			PenStyleSet penStyleSet = new PenStyleSet();
			EnumSet<StrokeStylePropertyFlag> strokeStyleMask = EnumSet.noneOf(StrokeStylePropertyFlag.class);
			penStyleSet.strokeStyle = getTextModel().getStrokeStyleInRange(null, strokeStyleMask);
			penStyleSet.penStyle = new NtPenStyle();
			String penType = null;
			if(strokeStyleMask.contains(StrokeStylePropertyFlag.PenType)){
				if(StrokePenType.CALLIGRAPHY == penStyleSet.strokeStyle.getPenType()){
					penType = "calligraphy";
				}else if(StrokePenType.FOUNTAIN == penStyleSet.strokeStyle.getPenType()){
					penType = "fountainpen";
				}else{
					penType = "standard";
				}
			}
			penStyleSet.penStyle.type = penType;
			
			//strokeline color
			int lineColor;
            if(strokeStyleMask.contains(StrokeStylePropertyFlag.LineColor)){
                lineColor = penStyleSet.strokeStyle.getLineColor();
                // The line color's 0..255 alpha is scaled to 0..1. For example, 128 becomes about
                // 0.502.
                penStyleSet.penStyle.lineAlpha = (float)Color.alpha(lineColor)/255.0f;
            }else{
                penStyleSet.penStyle.lineAlpha = -1.0f;
            }
			
			List<Integer> inkColors = null;
			if(strokeStyleMask.contains(StrokeStylePropertyFlag.Ink)){
				final IStrokeInk ink = penStyleSet.strokeStyle.getInk();
				StrokeInkType inkType;
				if(ink != null){
					inkType = ink.getType();
				}else{
					inkType = StrokeInkType.NONE;
				}
				// Gradient ink passes start and end colors. Other ink types pass only the main
				// color. With no ink, the line color is passed forced to full alpha.
				if(StrokeInkType.GRADIATION == inkType){
					inkColors = new ArrayList<Integer>(){{this.add(ink.getGradationStartColor());this.add(ink.getGradationEndColor());}};
                }else if(StrokeInkType.NONE != inkType){
                	inkColors = new ArrayList<Integer>(){{this.add(ink.getMainColor());}};
                }else{
                	final int color = ColorUtils.colorWithAlpha(penStyleSet.strokeStyle.getLineColor(),255);
                	inkColors = new ArrayList<Integer>(){{this.add(color);}};
                }
			}
			penStyleSet.penStyle.setInkColors(inkColors);
			penStyleSet.penStyle.lineDash = null;
			
			//stroke line width
            float lineWidth;
            if(strokeStyleMask.contains(StrokeStylePropertyFlag.LineWidthRatio)){
            	lineWidth = penStyleSet.strokeStyle.getLineWidthRatio();
            	penStyleSet.penStyle.lineWidth = lineWidth;
            }else{
                penStyleSet.penStyle.lineWidth = -1.0f;
            }
            float calliAngle;
            if(strokeStyleMask.contains(StrokeStylePropertyFlag.LineCalliAngle)){
            	calliAngle = penStyleSet.strokeStyle.getCalliAngle();
            	penStyleSet.penStyle.penAngle = calliAngle;
            }else{
                penStyleSet.penStyle.penAngle = -1.0f;
            }
            float calliRate;
            if(strokeStyleMask.contains(StrokeStylePropertyFlag.LineCalliRate)){
            	calliRate = penStyleSet.strokeStyle.getCalliRate();
            	penStyleSet.penStyle.penRate = calliRate;
            }else{
                penStyleSet.penStyle.penRate = -1.0f;
            }
			
			if(strokeStyleMask.contains(StrokeStylePropertyFlag.FountainProps)){
				final IFountainProperties fountainProps = penStyleSet.strokeStyle.getFountainProperties();
				// Fountain properties are copied only when present. If they are absent, those pen
				// style fields keep their NtPenStyle defaults.
				if(fountainProps!=null){
					penStyleSet.penStyle.trans = (float)fountainProps.getTrans();
					penStyleSet.penStyle.beginStay = (float)fountainProps.getBeginStay();
					penStyleSet.penStyle.beginStayRate = (float)fountainProps.getBeginStayRate();
					penStyleSet.penStyle.beginStayDelta = (float)fountainProps.getBeginStayDelta();
					penStyleSet.penStyle.beginRun = (float)fountainProps.getBeginRun();
					penStyleSet.penStyle.beginRunRate = (float)fountainProps.getBeginRunRate();
					penStyleSet.penStyle.beginRunDelta = (float)fountainProps.getBeginRunDelta();
					penStyleSet.penStyle.endStay = (float)fountainProps.getEndStay();
					penStyleSet.penStyle.endStayRate = (float)fountainProps.getEndStayRate();
					penStyleSet.penStyle.endStayDelta = (float)fountainProps.getEndStayDelta();
					penStyleSet.penStyle.endRun = (float)fountainProps.getEndRun();
					penStyleSet.penStyle.endRunRate = (float)fountainProps.getEndRunRate();
					penStyleSet.penStyle.endRunDelta = (float)fountainProps.getEndRunDelta();
					penStyleSet.penStyle.tailStay = (float)fountainProps.getTailStay();
					penStyleSet.penStyle.tailStayRate = (float)fountainProps.getTailStayRate();
					penStyleSet.penStyle.tailStayDelta = (float)fountainProps.getTailStayDelta();
					penStyleSet.penStyle.tailRun = (float)fountainProps.getTailRun();
					penStyleSet.penStyle.tailRunRate = (float)fountainProps.getTailRunRate();
					penStyleSet.penStyle.tailRunDelta = (float)fountainProps.getTailRunDelta();
				}
			}
			
			// The collected style is handed to CMD_CHANGE_STYLE under the "selectInfo" key.
			CmContext context = new CmContext();
			context.setExtData("selectInfo", penStyleSet);
			getCommandManager().execCommand(NtCommand.CMD_CHANGE_STYLE, context);
		}
	}
	
	//===================
	//  テキストユニット分割コマンド
	//===================
	private boolean canPerformSeparateUnit()
	{
		// 機能が有効か
		if(!NtFeatureManager.getInstance().isAvailable(NtFeature.SeparateTextUnit))
			return false;
			
		// 選択範囲が空であること
		TextModel textModel = getTextModel();
		// A non-empty selection is refused because only the end of the selection is used as the
		// division point.
		if(!textModel.getSelectedTextRange().isEmpty())
			return false;
		
		// カレットがテキストの先頭または末尾に無ければ許可
		TextPosition pos = textModel.getSelectedTextRange().getEnd();
		// compareTo is compared to exactly 1 and -1, so the caret must lie strictly inside the
		// text; a caret at the very start or end would leave one of the two new units empty.
		if(1 == pos.compareTo(textModel.beginningOfDocument()) && -1 == pos.compareTo(textModel.endOfDocument()))
			return true;
		
		return false;
	}
	
	private void commandSeparateUnit()
	{
		if(!canPerformSeparateUnit())
			return;
		
		NtEditorWindowController editorController = NtEditorWindowController.getInstance();
		NtNoteController sheet = editorController.getMainSheet();
		NtUnitController parentController = sheet.getCurrentRootUnitController();
		
		if(parentController instanceof DrUnUnitController)
		{
			DrUnUnitController drUnUnitController = (DrUnUnitController)parentController;

			// 元に戻す復旧用のEdit開始
			NtPageController pageController = parentController.getPageController();
			EditContext undoEditContext = pageController.beginEdit(null);
			
			int caretLineIndex = -1;
			
			float lineBottomPosition;
			List<StringWithStrokes> firstSwsArray;  // 分割位置前の文字列
			List<StringWithStrokes> secondSwsArray; // 分割位置以降の文字列
			TextModel textModel = getTextModel();
			// Both halves and the caret rectangle are read under the model lock so they come from
			// one consistent text state; the finally block releases the lock even if a read
			// throws.
			textModel.getModelManager().lock();
			try
			{
				// 分割位置設定
				TextPosition divisionPos = textModel.getSelectedTextRange().getEnd();
				TextPosition beforeDivisionPos = divisionPos;
				// カレット位置の文字が改行文字なら、分割位置を改行文字の次へ移動
				boolean isHeadNewLine = false;
				{
					// 文字列を持つ無印状態かをチェック
					StringWithStrokes sws = textModel.getStringWsArrayObject().textsAtIndex(getSelectedTextRange().getEnd().swsaOffset);
					if(!sws.isRenderStrokes() && sws.hasString())
					{
						// カレット位置の文字を取得
						char ch = sws.substringWithRange(new Range(getSelectedTextRange().getEnd().textOffset, 1)).charAt(0);
						if(CharacterSet.newlineCharacterSet().characterIsMember(ch))
						{
							isHeadNewLine = true;
							// When the caret sits on a newline, that newline is left out of both
							// halves: the first half ends before it and the second half starts
							// after it, so neither unit begins or ends with a stray line break.
							divisionPos = textModel.positionFromPosition(beforeDivisionPos, 1);
						}
					}
				}
				// 挿入予定の行インデックスを事前取得
				if(!isHeadNewLine)
					caretLineIndex =  getTextModel().getLineTable().getLineIndex(divisionPos);
				
				// 分割位置より前の文字列を取得
				TextRange textRange = new TextRange(textModel.beginningOfDocument(), beforeDivisionPos);
				firstSwsArray = textModel.getStringWsArrayObject().getAsStringWsArrayWithRange(textRange, true);
				// 分割位置以降の文字列を取得
				textRange = new TextRange(divisionPos, textModel.endOfDocument());
				secondSwsArray = textModel.getStringWsArrayObject().getAsStringWsArrayWithRange(textRange, true);
				// 分割カレットの見た目上の下端
				lineBottomPosition = textModel.caretRectInWholeViewForPosition(divisionPos).bottom;
			}
			finally
			{
				textModel.getModelManager().unlock();
			}
			
			// 分割前ユニットを作成・初期化
			TextModel firstTextModel = createNewTextModelBySeparateUnit(firstSwsArray, 0.0);
			
			// 分割後ユニットを作成・初期化（分割カレットの下端から20下に配置）
			TextModel secondTextModel = createNewTextModelBySeparateUnit(secondSwsArray, lineBottomPosition + 20.0F);
			
			// テキストユニット化
			drUnUnitController.convertStrokeToTextWithModels(
					Arrays.asList(firstTextModel, secondTextModel), new ArrayList<>(),
					0, Arrays.asList(0));
			
			// CtApi: 分割
			CtObjectListener ctObjectListener = getObjectListener();
			if(ctObjectListener != null)
			{
				// unitから取得する
				DfController controller1 = parentController.getControllerOf(firstTextModel);
				DfController controller2 = parentController.getControllerOf(secondTextModel);
				UnTextUnit unit1 = null;
				UnTextUnit unit2 = null;
				if(controller1 instanceof UnTextUnit) unit1 = (UnTextUnit)controller1;
				if(controller2 instanceof UnTextUnit) unit2 = (UnTextUnit)controller2;
				if(unit1 != null && unit2 != null)
				{
					// 分割通知
					List<CtTaggableObject> afterdividedObjects = new ArrayList<CtTaggableObject>();
					afterdividedObjects.add(unit1);
					afterdividedObjects.add(unit2);
					ctObjectListener.notifyObjectDivided(this, afterdividedObjects);

					// 分割前ユニットのパラグラフ情報を取得
					List<CtTaggableObject> removeParagraphInfos = new ArrayList<CtTaggableObject>();
					collectAllParagraphInfos(removeParagraphInfos, false);
					
					// 分割位置の行の次に空の情報を挿入
					if(-1 != caretLineIndex && caretLineIndex + 1 <= removeParagraphInfos.size())
					{
						// 空行用のID生成
						String id = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
						UnTaggableSaveObject emptyInfo = UnTaggableSaveObject.createObject(CtObjectType.CT_OBJTYPE_ELEM, id, null, null);
						removeParagraphInfos.add(caretLineIndex + 1, emptyInfo);
					}
					
					// 分割後のユニットのサブオブジェクトを取得
					List<CtTaggableObject> afterUnitSubObjects = new ArrayList<CtTaggableObject>();
					unit1.collectAllParagraphInfos(afterUnitSubObjects, false);
					unit2.collectAllParagraphInfos(afterUnitSubObjects, false);
	
					// 移行
					for(CtTaggableObject afterUnitSubObject : afterUnitSubObjects)
					{
						if(removeParagraphInfos.size() <= 0) break;
						CtTaggableObject fromObject = removeParagraphInfos.get(0);
						ctObjectListener.notifyObjectTransferred(fromObject, afterUnitSubObject);
						removeParagraphInfos.remove(0);
					}
					
					// 残りは削除
					if(removeParagraphInfos.size() > 0) ctObjectListener.notifyObjectsRemoving(removeParagraphInfos);
				}
			}
			
			// The model is captured before removeUnit so the undo entry can still refer to the
			// original unit's text model.
			IModel tfDivisedModel = getTextModel();
			
			// 元ユニットを削除
			drUnUnitController.removeUnit(this, new CmContext());
			
			// 元に戻す復旧用のうち分割処理を取り出す
			IModel undoAndRedoModel = undoEditContext.detachUndo();
			if (undoAndRedoModel != null) {
				IModel undoModel = 
					NtControllerUndoPerformer.makeNewUndoModelForController(pageController,	"page.textunit.separate.undo", 1);
				undoModel.setProperty("m", undoAndRedoModel);
				undoModel.setProperty("f", tfDivisedModel);
				List<Object> divisedModels = new ArrayList<Object>();
				divisedModels.add(firstTextModel);
				divisedModels.add(secondTextModel);
				undoModel.setProperty("t", divisedModels);
				undoModel.setProperty("i", caretLineIndex);
				undoEditContext.addUndo(undoModel, true);
			}
			
			// 元に戻す復旧用のEdit終了
			pageController.endEdit(undoEditContext);
		}//if
		else
		{
			CmLog.error("UnTextUnit.commandSeparateUnit: unknown UnitController");
		}
	}
	
	/**
	 * 文字列からテキストモデルを作成
	 * @param stringWsArray 新しいテキストモデルに設定する文字列
	 * @param offsetY このユニットの位置からの縦方向のずらし量
	 * @return 作成したテキストモデル
	 */
	private TextModel createNewTextModelBySeparateUnit(List<StringWithStrokes> stringWsArray, double offsetY) {
		NtEditorWindowController editorController = NtEditorWindowController.getInstance();
		NtNoteController sheet = editorController.getMainSheet();
		TextModel textModel =
			(TextModel)createNewTextModel(editorController.getDocument().getModelManager(), sheet.getTextUnitSettings());
		textModel.setUnitStyles(getTextModel().getUnitStyles());
		textModel.unitWidthSelfAdjustment = getTextModel().unitWidthSelfAdjustment;
		textModel.setStringWsArrayObject(stringWsArray);
		
		// width 設定
		if(!getTextModel().unitWidthSelfAdjustment)
			textModel.setProperty("width", this.getWidth());
		
		// rotation, x, yをセット
		textModel.setProperty("rotation", this.getRotation());
		// Rotation is compared exactly to 0.0; any non-zero value, however small, takes the
		// rotated path.
		if(0.0 == this.getRotation())
		{
			// 回転していない場合
			textModel.setProperty("x", this.getX());
			textModel.setProperty("y", this.getY() + offsetY);
		}
		else
		{
			// 回転している場合
			// 左上座標を設定
			PointF tl = getTextModel().getRotatedTL();
			// With rotation, the vertical offset is applied along the unit's rotated downward axis
			// (-sin, cos). For example, at 90° an offset of 20 moves the top-left point by (-20,
			// 0).
			if(0.0 != offsetY)
			{
				double cosv = Math.cos(this.getRotation());
				double sinv = Math.sin(this.getRotation());
				tl.x -= sinv * offsetY;
				tl.y += cosv * offsetY;
			}
			textModel.setRotatedTL(tl);
		}
		
		return textModel;
	}
	
	//===================
	//  テキストユニット結合コマンド処理
	//===================
	/**
	 * @return 結合できるならtrue
	 */
	public static boolean canPerformTextUnitCombine()
	{
		return (getTextUnitCombineUnits() != null);
	}
	
	/**
	 * @return 結合対象のユニット一覧。結合できなければnull
	 */
	private static List<NtUnitController> getTextUnitCombineUnits()
	{
		// 機能が有効か
		if(!NtFeatureManager.getInstance().isAvailable(NtFeature.CombineTextUnit))
			return null;
		
		NtEditorWindowController editorController = NtEditorWindowController.getInstance();
		NtNoteController sheetController = editorController.getMainSheet();
		NtUnitController parentController = sheetController.getCurrentRootUnitController();
		
		DrUnUnitController drUnUnitController = null;
		if(parentController instanceof DrUnUnitController)
			drUnUnitController = (DrUnUnitController)parentController;
		
		// 選択UnitControllerリストを取得
		List<NtUnitController> unitControllers = null;
		if(null != drUnUnitController)
			unitControllers = drUnUnitController.getSelectedUnitControllers();
		
		// 2つ以上選択されていることが条件
		if ((unitControllers == null)||(unitControllers.size() < 2))
		{
			return null;
		}
		
		// ストロークや図形を選択中でない
		if(drUnUnitController != null)
		{
			if(drUnUnitController.isSelectingStroke() || drUnUnitController.isSelectingShape())
				return null;
		}
		
		// すべてテキストユニットが選択されていることが条件
		for(NtUnitController unitController : unitControllers)
		{
			if(!(unitController instanceof UnTextUnit))
				return null;
		}
		
		return unitControllers;
	}
	
	/**
	 * @return 結合したならtrue
	 */
	public static boolean commandTextUnitCombine()
	{
		List<NtUnitController> unitControllers = getTextUnitCombineUnits();
		if(null == unitControllers)
			return false;
		
		NtEditorWindowController editorController = NtEditorWindowController.getInstance();
		NtNoteController sheetController = editorController.getMainSheet();
		NtUnitController parentController = sheetController.getCurrentRootUnitController();
		
		if(parentController instanceof DrUnUnitController)
		{
			DrUnUnitController drUnUnitController = (DrUnUnitController)parentController;

			// 元に戻す復旧用のEdit開始
			NtPageController pageController = parentController.getPageController();
			EditContext undoEditContext = pageController.beginEdit(null);
			
			// ユニットごとの外接矩形キャッシュ
			final SparseArray<RectF> minBoundRects = new SparseArray<RectF>();
			
			// ソート
			Collections.sort(unitControllers, new Comparator<NtUnitController>()
			{
				@Override
				public int compare(NtUnitController unit1, NtUnitController unit2)
				{
					RectF bRect;
	
					bRect = minBoundRects.get(unit1.getModelID());
					if(null == bRect)
					{
						bRect = ((UnTextUnit)unit1).getMinBoundRect();
						minBoundRects.put(unit1.getModelID(), bRect);
					}
					RectF rect1 = bRect;
	
					bRect = minBoundRects.get(unit2.getModelID());
					if(null == bRect)
					{
						bRect = ((UnTextUnit)unit2).getMinBoundRect();
						minBoundRects.put(unit2.getModelID(), bRect);
					}
					RectF rect2 = bRect;
					
					// Reading order is top first, then the shorter height, then left, then the
					// narrower width, so units on the same row are joined left to right.
					if(rect1.top < rect2.top) return -1;
					if(rect2.top < rect1.top) return 1;
					if(rect1.height() < rect2.height()) return -1;
					if(rect2.height() < rect1.height()) return 1;
					if(rect1.left < rect2.left) return -1;
					if(rect2.left < rect1.left) return 1;
					if(rect1.width() < rect2.width()) return -1;
					if(rect2.width() < rect1.width()) return 1;
					
					return 0;
				}
			});
			
			UnTextUnit firstUnitController = (UnTextUnit)unitControllers.get(0);
			// 先頭のテキストモデル取得
			TextModel firstTextModel = firstUnitController.getTextModel();
			
			// 選択解除
			drUnUnitController.deselect();
			
			//新しいテキストモデルを作成
			TextModel combinedTextModel = (TextModel)createNewTextModel(editorController.getDocument().getModelManager(), sheetController.getTextUnitSettings());
			// 先頭のテキストのスタイル設定
			combinedTextModel.setUnitStyles(firstTextModel.getUnitStyles());
			
			StringWithStrokesArray stringWsArray = combinedTextModel.getStringWsArrayObject();
			
			double maxWidth = 0;
			MutableParagraphStyle prevParagraphStyle = null;
			List<CtTaggableObject> removeTaggableUnits = new ArrayList<CtTaggableObject>();
			List<CtTaggableObject> removeParagraphInfos = new ArrayList<CtTaggableObject>();
			List<Object> combinedModels = new ArrayList<Object>();
			for(int i = 0; i < unitControllers.size(); i++)
			{
				NtUnitController unitController = unitControllers.get(i);
				
				if (unitController instanceof UnTextUnit) {
					// テキストモデルに追加
					TextModel textModel = (TextModel)unitController.getModel();
					
					// Only fixed-width units add to maxWidth; if every unit self-adjusts, maxWidth
					// stays 0 and the combined unit keeps self-adjustment.
					if(!textModel.unitWidthSelfAdjustment)
					{
						maxWidth = Math.max(maxWidth, unitController.getWidth());
					}
					
					StringWithStrokesArray swsArray = textModel.getStringWsArrayObject();
					int swsCount = swsArray.getCount();
					for (int j = 0; j < swsCount; j++) {
						StringWithStrokes sws = swsArray.textsAtIndex(j);
						if (sws != null) {
							// clone
							StringWithStrokes newSws = new StringWithStrokes(sws);
							
							// パラグラフスタイルは個人情報を除いてクローン
							newSws.setParagraphStyle(sws.getParagraphStyle().cloneMutableExceptPersonalInfo());
							
							// 追加
							stringWsArray.addStringWs(newSws);
							
							// 直前のパラグラフスタイルを保持
							prevParagraphStyle = sws.getParagraphStyle();
						}
					}
						
					// 最後のユニットでなければ改行追加
					if(i != unitControllers.size() - 1)
					{
						StringWithStrokes sws = new StringWithStrokes("\n");
						// パラグラフ設定
						if (prevParagraphStyle != null)
						{
							// 直前のスタイルを引き継ぎ
							sws.setParagraphStyle(prevParagraphStyle.cloneMutableExceptPersonalInfo());
						}
						
						// 追加
						stringWsArray.addStringWs(sws);
					}
					
					// CT関連
					removeTaggableUnits.add(unitController);
					combinedModels.add(textModel);
					((UnTextUnit)unitController).collectAllParagraphInfos(removeParagraphInfos, false);
				}
			}
			
			// サイズ調整
			if(0.0 < maxWidth)
			{
				combinedTextModel.unitWidthSelfAdjustment = false;
				combinedTextModel.setProperty("width", maxWidth);
			}
			
			// 回転角セット
			combinedTextModel.setProperty("rotation", firstUnitController.getRotation());
			// Position and rotation come from the first unit in reading order, not from the first
			// unit that was selected.
			combinedTextModel.setRotatedTL(firstTextModel.getRotatedTL());

 			// テキストユニット化
			drUnUnitController.convertStrokeToTextWithModels(
					Arrays.asList(combinedTextModel), new ArrayList<>(),
					-1, Arrays.asList(0));
			
			//-- CtApi連携 -----------
			// if it is available, connect CtApi
			DfController controller = drUnUnitController.getControllerOf(combinedTextModel);
			
			UnTextUnit textUnit = null;
			if(controller instanceof UnTextUnit)
				textUnit = (UnTextUnit)controller;
			
			CtObjectListener ctObjectListener = parentController.getObjectListener();
			if(textUnit != null && ctObjectListener != null)
			{
				// 結合通知
				ctObjectListener.notifyObjectUnificated(removeTaggableUnits, textUnit);
				
				// Move paragraphs
				List<CtTaggableObject> afterUnitSubObjects = new ArrayList<CtTaggableObject>();
				textUnit.collectAllParagraphInfos(afterUnitSubObjects, false);
				
				for(CtTaggableObject afterUnitSubObject : afterUnitSubObjects)
				{
					if(removeParagraphInfos.size() <= 0) break;
					CtTaggableObject fromObject = removeParagraphInfos.get(0);
					ctObjectListener.notifyObjectTransferred(fromObject, afterUnitSubObject);
					removeParagraphInfos.remove(0);
				}
				
				// Remove the free paragraphs
				if(removeParagraphInfos.size() > 0)
					ctObjectListener.notifyObjectsRemoving(removeParagraphInfos);
			}
			
			// The source units are removed only after the CtApi notifications, because collecting
			// their paragraph information needs them to still be present.
			for (NtUnitController unit : unitControllers) {
				drUnUnitController.removeUnit(unit, new CmContext());
			}
			
			// 元に戻す復旧用のうち結合処理を取り出す
			IModel undoAndRedoModel = undoEditContext.detachUndo();
			if (undoAndRedoModel != null) {
				IModel undoModel = 
					NtControllerUndoPerformer.makeNewUndoModelForController(pageController,	"page.textunit.combine.undo", 1);
				undoModel.setProperty("m", undoAndRedoModel);
				undoModel.setProperty("f", combinedModels);
				// textUnit can be null here if the combined model did not produce an UnTextUnit
				// controller.
				undoModel.setProperty("t", textUnit.getTextModel());
				undoEditContext.addUndo(undoModel, true);
			}
			
			// 元に戻す復旧用のEdit終了
			pageController.endEdit(undoEditContext);
			
			return true;
		}
		else
		{
			CmLog.error("UnTextUnit.commandSeparateUnit: unknown UnitController");
		}
		
		return false;
	}
	
	//===================
	//  テキスト抽出処理
	//===================
	/**
	 * @param _selectedTextUnits 抽出対象のテキストユニット
	 * @return 位置順に改行で連結したテキスト。無ければnull
	 */
	public static String extractTextInTextUnits(List<UnTextUnit> _selectedTextUnits)
	{
		String combinedString = null;
		
		// テキストを抽出
		if (_selectedTextUnits != null)
		{
			ArrayList<UnTextUnit> selctedTextUnits = new ArrayList<UnTextUnit>(_selectedTextUnits);
			
			// ソート
			Collections.sort(selctedTextUnits, new Comparator<UnTextUnit>()
			{
				@Override
				public int compare(UnTextUnit unit1, UnTextUnit unit2)
				{
					RectF rect1 = unit1.getMinBoundRect();
					RectF rect2 = unit2.getMinBoundRect();
					
					if(rect1.top < rect2.top) return -1;
					if(rect2.top < rect1.top) return 1;
					if(rect1.height() < rect2.height()) return -1;
					if(rect2.height() < rect1.height()) return 1;
					if(rect1.left < rect2.left) return -1;
					if(rect2.left < rect1.left) return 1;
					if(rect1.width() < rect2.width()) return -1;
					if(rect2.width() < rect1.width()) return 1;

					return 0;
				}
			});
			
			for(UnTextUnit textUnit : selctedTextUnits)
			{
				// ユニットのテキスト抽出
				String str = textUnit.extractText();
				
				// Empty strings are treated like null, so units with no text add neither their
				// text nor a separator.
				if(str != null &&  str.length() == 0) str = null;
				if(str != null)
				{
					// ソートしたうえで各ユニットのテキストを改行で連結
					if(combinedString != null && combinedString.length() > 0)
					{
						combinedString += "\n";
					}
					if(combinedString == null)
					{
						combinedString = str;
					}
					else
					{
						combinedString += str;
					}
				}
			}
		}
		return combinedString;
	}
	
	/**
	 * @return 回転を考慮した最小外接矩形
	 */
	private RectF getMinBoundRect()
	{
		float width = this.getWidth();
		float height = this.getHeight();
		float left = this.getX();
		float right = this.getX() + width;
		float top = this.getY();
		float bottom = this.getY() + height;
			
		// 最小bound(AABB)を取得
		RectF rect = null;
		// Rotation here is about the centre of the unit, and the result is the axis-aligned box
		// around the four rotated corners. For example, a 100×20 box at (0,0) rotated 90° gives
		// left 40, top -40, right 60, bottom 60.
		if(0.0 == this.getRotation())
		{
			// 回転していない場合
			rect = new RectF(left, top, right, bottom);
		}
		else
		{
			// 回転している場合、中心回転としてAABBを取得
			float cosv = (float)Math.cos(this.getRotation());
			float sinv = (float)Math.sin(this.getRotation());
			PointF centerPt = new PointF(width / 2.0f + left, height / 2.0f + top);
			PointF ptTL;
			PointF ptTR;
			PointF ptBL;
			PointF ptBR;
			ptTL = new PointF((left - centerPt.x) * cosv - (top - centerPt.y) * sinv + centerPt.x, (left - centerPt.x) * sinv + (top - centerPt.y) * cosv + centerPt.y);
			ptTR = new PointF((right - centerPt.x) * cosv - (top - centerPt.y) * sinv + centerPt.x, (right - centerPt.x) * sinv + (top - centerPt.y) * cosv + centerPt.y);
			ptBL = new PointF((left - centerPt.x) * cosv - (bottom - centerPt.y) * sinv + centerPt.x, (left - centerPt.x) * sinv + (bottom - centerPt.y) * cosv + centerPt.y);
			ptBR = new PointF((right - centerPt.x) * cosv - (bottom - centerPt.y) * sinv + centerPt.x, (right - centerPt.x) * sinv + (bottom - centerPt.y) * cosv + centerPt.y);
			left = Math.min(ptTL.x, Math.min(ptTR.x, Math.min(ptBL.x, ptBR.x)));
			top = Math.min(ptTL.y, Math.min(ptTR.y, Math.min(ptBL.y, ptBR.y)));
			right = Math.max(ptTL.x, Math.max(ptTR.x, Math.max(ptBL.x, ptBR.x)));
			bottom = Math.max(ptTL.y, Math.max(ptTR.y, Math.max(ptBL.y, ptBR.y)));
			rect = new RectF(left, top, right, bottom);
		}
		
		return rect;
	}


    //-------------------------------------------------------------------------------
    //
    // スタティックメンバ
    //
    //-------------------------------------------------------------------------------

    /**
     * 改ページユニット文字単位コンバインのundo or redo処理を実行します。
     *
     * @param isUndo     trueでUndo,falseでRedo
     * @param model      undoManager.{txtuconbine}
     *
     */
    public static void performPageTextUnitCombineUndoOrRedo(boolean isUndo, IModel model) {

        //----------------------
        // model{txtuxffb}
        //  m-- append03JC0qBhW0oGuv         txtuxffb コンバインundoモデル
        //  t-- append03JC0qBhW2pHuv         txtmeid  最終結果テキストユニット
        //  f-[  short01hBNt6VTPpNQF         txtmeid  ---コンバイン前テキストユニット
        //    [  short01hBNt6VTR4kA0         ...
        //----------------------

        IModel combineUndo = model.getPropertyAsModel("m");
        if (null == combineUndo)
        {
            return;
        }

        //----------------------
        // object information
        //----------------------
        boolean callPerformer = false;

        // テキストコンバインのUndo/Redo発生直前のオブジェクト構成
        NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();    
        
        // The current root unit controller is the only place where models are resolved to
        // controllers; without it the method only performs the model undo.
        NtNoteController noteController = editorViewController.getMainSheet();
        NtUnitController rootController = noteController.getCurrentRootUnitController();
        if (null != rootController){
            CtObjectListener ctListener = rootController.getObjectListener();

            if (null != ctListener){
                if (isUndo) {

                    // from/toチェック用のオブジェクト構成情報
                    List<CtTaggableObject> fromParagraphInfos = (List<CtTaggableObject>)new ArrayList();        // fromテキストユニットの段落情報リスト 移動イベント用

                    //---- from textModel model (get modelTree -> model)
                    IModel fromTextModel  = model.getPropertyAsModel("t");              // fromテキストモデル
                    // Under undo the keys swap roles: "t" is the combined unit and is the event
                    // source, while "f" holds the units it splits back into.
                    List   toTextModels   = model.getPropertyAsList("f");               // toテキストモデルのリスト

                    // fromテキストモデルを保持するコントローラを取得
                    DfController fromController = rootController.getControllerOf(fromTextModel);
                    // A model that is not held by a text unit controller leaves this as null, and
                    // then no events are sent for it.
                    UnTextUnit   fromTextUnit   = (fromController instanceof UnTextUnit)? (UnTextUnit)fromController : null;

                    // If the combined unit cannot be resolved, no events are sent and only the
                    // fallback performer call runs.
                    if (null != fromTextUnit)
                    {
                        // fromテキストユニットの段落情報リストを取得
                        fromTextUnit.collectAllParagraphInfos(fromParagraphInfos, true);

                        // parentテキストユニット(ダミー)作成 + parentテキストユニットにmoveイベント発行
                        String dummyID = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
                        // The dummy unit has a fresh id and no parent; it holds the paragraphs
                        // while the real units are swapped underneath by the performer.
                        UnTaggableSaveObject  fromDummyUnit = UnTaggableSaveObject.createObject(fromTextUnit.getObjectType(), dummyID, null, null);
                        // Paragraph dummies keep the original object ids, so listeners can follow
                        // each paragraph through both transfer events.
                        List<CtTaggableObject> fromDummyParagraphInfos = (List<CtTaggableObject>)new ArrayList();   // fromの段落のダミー 移動イベント用
                        for(CtTaggableObject paragraph : fromParagraphInfos)
                        {
                            // paragraphのダミー
                            UnTaggableSaveObject paragraphSaveObject = UnTaggableSaveObject.createObject(paragraph.getObjectType(), paragraph.getObjectId(), fromDummyUnit, fromDummyUnit);

                            // ダミーのリストに追加
                            fromDummyParagraphInfos.add(paragraphSaveObject);
                        }

                        // to parent parentテキストユニット移動イベント発行(textUnit -> textUnitのダミー)
                        ctListener.notifyObjectTransferred(fromTextUnit, fromDummyUnit);

                        // 各段落をダミーへmoveする
                        for(CtTaggableObject taggableObject : fromDummyParagraphInfos)
                        {
                            // Each source paragraph is paired with its dummy by position; if there
                            // are more dummies than sources, the loop stops once the sources run
                            // out.
                            if (0 >= fromParagraphInfos.size()) break;

                            // Always take the head of the list and remove it afterwards, so the
                            // source and dummy lists stay aligned by index.
                            CtTaggableObject fromTaggableObject = fromParagraphInfos.get(0);


                            // 移動イベント発行(paragraph -> paragraphのダミー)
                            ctListener.notifyObjectTransferred(fromTaggableObject, taggableObject);

                            // fromのリストの先頭から取り除く
                            fromParagraphInfos.remove(0);
                        }

                        // fromの残りを削除
                        if(0 < fromParagraphInfos.size() ) ctListener.notifyObjectsRemoving(fromParagraphInfos);                        

                        // undo
                        combineUndo.getModelManager().callUndoPerformer(combineUndo, isUndo);
                        // This is set right after the performer runs, so the fallback call at the
                        // end of the method is skipped and the undo is never performed twice.
                        callPerformer = true;

                        //----------------------
                        // 段落リストを取得
                        //----------------------
                        List<CtTaggableObject> toParagraphInfos   = (List<CtTaggableObject>)new ArrayList();        // toテキストユニットの段落情報リスト 移動イベント用
                        // Only units resolved to text units are gathered, so the divide event
                        // lists only controllers that really exist.
                        List<CtTaggableObject> toTextUnits = (List<CtTaggableObject>)new ArrayList();   // toテキストユニットのリスト

                        //---- to textModels models & get modelTree -> model to paragraphs　&　blank
                        for(Object textModelObject : toTextModels)
                        {
                            UnTextUnit toTextUnit = null;

                            // Under undo the list entries must be TextModel instances; in every
                            // other branch an IModel is enough.
                            if(textModelObject instanceof TextModel) {

                                // 各toモデルを保持するコントローラを取得
                                DfController toController = rootController.getControllerOf((TextModel)textModelObject);
                                toTextUnit = (toController instanceof UnTextUnit)? (UnTextUnit)toController : null;
                            }

                            if(null != toTextUnit){

                                // toテキストユニットのリスト
                                toTextUnits.add(toTextUnit);

                                // to段落情報リストを取得
                                toTextUnit.collectAllParagraphInfos(toParagraphInfos, true);
                            }
                        }

                        // parentテキストユニット(ダミー)から分割イベント発行
                        ctListener.notifyObjectDivided(fromDummyUnit, toTextUnits);

                        // ダミーの段落をtoの各段落へmoveする
                        for(CtTaggableObject taggableObject : toParagraphInfos)
                        {
                            // fromのリストが全部無くなったら終わり
                            if(0 >= fromDummyParagraphInfos.size()) break;

                            // 移動イベント発行(paragraphのダミー -> paragraph )
                            CtTaggableObject fromTaggbleObject = fromDummyParagraphInfos.get(0);
                            // Dummy paragraphs are handed to the resulting paragraphs in order, so
                            // paragraph N of the combined unit maps to paragraph N across the
                            // separated units; any extra target paragraphs get no move event.
                            ctListener.notifyObjectTransferred(fromTaggbleObject, taggableObject);

                            // fromのリストの先頭から取り除く
                            fromDummyParagraphInfos.remove(0);
                        }


                        // fromの残りを削除
                        if(0 < fromDummyParagraphInfos.size() ) ctListener.notifyObjectsRemoving(fromDummyParagraphInfos);                       

                    }
                }
                else {
                    //---- from textModels models(get modelTree -> model) 
                    List<Object> fromTextModels = model.getPropertyAsList("f");       // fromの各テキストモデルのリスト
                    
                    //---- to textModel model (get modelTree -> model)
                    IModel toTextModel = model.getPropertyAsModel("t");         // toテキストモデル

                    // イベント用の作業領域
                    List<UnTextUnit> fromTextUnits = new ArrayList();
                    
                    // fromの各テキストモデルをモデルを保持するコントローラを取得
                    for(Object textModelObject : fromTextModels)
                    {
                        UnTextUnit fromTextUnit = null;

                        // Under redo, "f" lists the separate units that get merged and "t" is the
                        // combined result.
                        if(textModelObject instanceof IModel) {

                            // 各fromモデルを保持するコントローラを取得
                            DfController fromController = rootController.getControllerOf((IModel)textModelObject);
                            fromTextUnit = (fromController instanceof UnTextUnit)? (UnTextUnit)fromController : null;
                        }

                        if(null != fromTextUnit){

                            // fromテキストユニットのリスト
                            fromTextUnits.add(fromTextUnit);
                        }
                    }


                    //----------------------
                    // fromにmove イベント発行
                    //----------------------
                    // イベント用の作業領域
                    List<CtTaggableObject> fromDummyUnits = new ArrayList();
                    // Paragraph dummies from every source unit are collected into one list in unit
                    // order, so the final transfer maps them onto the merged unit's paragraphs in
                    // that same order.
                    List<CtTaggableObject> fromDummyParagraphInfos = new ArrayList();
                    
                    // fromの各textUnitに対して
                    for(UnTextUnit fromTextUnit : fromTextUnits)
                    {
                        // parentテキストユニットのダミー作成 + parentテキストユニットにmoveイベント発行
                        String dummyID = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
                        // Each source unit gets its own dummy unit, and together these dummies
                        // form the source list of the merge event.
                        UnTaggableSaveObject  fromDummyUnit = UnTaggableSaveObject.createObject(fromTextUnit.getObjectType(), dummyID, null, null);
                        fromDummyUnits.add(fromDummyUnit);
                        
                        // 「move」移動イベント発行(textUnit -> textUnitのダミー)
                        ctListener.notifyObjectTransferred(fromTextUnit, fromDummyUnit);

                        // 各段落情報のリストを取得
                        List<CtTaggableObject> paragraphInfos = new ArrayList();                        
                        // Paragraphs are collected before the performer runs, so they describe the
                        // layout before the merge.
                        fromTextUnit.collectAllParagraphInfos(paragraphInfos, true);
                        
                        // 各paragraghをmove
                        for (CtTaggableObject paragraph : paragraphInfos)
                        {
                            // paragraphのダミー
                            UnTaggableSaveObject paragraphSaveObject = UnTaggableSaveObject.createObject(paragraph.getObjectType(), paragraph.getObjectId(), fromDummyUnit, fromDummyUnit);
                            // Unlike the undo path, each paragraph is moved to its dummy as soon
                            // as the dummy is created.
                            fromDummyParagraphInfos.add(paragraphSaveObject);
                            
                            // 「move」移動イベント発行(paragraph -> paragraphのダミー)
                            ctListener.notifyObjectTransferred(paragraph, paragraphSaveObject);
                        }
                    }

                    // redo
                    combineUndo.getModelManager().callUndoPerformer(combineUndo, isUndo);
                    // Redo runs only after all transfer events to the dummies have been sent, so
                    // listeners see the old objects leave before the new layout exists.
                    callPerformer = true;

                    //----------------------
                    // to 段落リストを取得
                    //----------------------
                    List<CtTaggableObject> toParagraphInfos = new ArrayList();        // toテキストユニットの段落情報リスト 移動イベント用

                    //---- to textModel -> textUnit
                    DfController toController = rootController.getControllerOf(toTextModel);
                    // The merged unit is looked up after the performer, because only then does its
                    // model hold the combined paragraphs.
                    UnTextUnit   toTextUnit = (toController instanceof UnTextUnit)? (UnTextUnit)toController : null;

                    // If the merged unit cannot be resolved, the dummies from this pass get no
                    // merge or remove event, but the performer has already run.
                    if (null != toTextUnit)
                    {
                        // 段落のリストを取得
                        toTextUnit.collectAllParagraphInfos(toParagraphInfos, true);

                        // mergeイベントの発行(copy to)
                        ctListener.notifyObjectUnificated(fromDummyUnits, toTextUnit);


                        // toのすべての段落に対して
                        for(CtTaggableObject taggableObject : toParagraphInfos)
                        {
                            // fromリストが空になったら抜ける
                            if( 0 >= fromDummyParagraphInfos.size() ) {
                                // Once every dummy has been matched, any remaining target
                                // paragraphs get no move event.
                                break;
                            }

                            // 先頭のものを移動
                            CtTaggableObject fromTaggbleObject = fromDummyParagraphInfos.get(0);

                            // 移動イベント発行(paragraphのダミー -> paragraph)
                            ctListener.notifyObjectTransferred(fromTaggbleObject, taggableObject);

                            // fromのリストの先頭から取り除く
                            fromDummyParagraphInfos.remove(0);
                        }

                        // 削除の発行
                        if(0 < fromDummyParagraphInfos.size()) {
                            // Dummies with no matching target paragraph are reported as removed,
                            // so no object is left without an owner.
                            ctListener.notifyObjectsRemoving(fromDummyParagraphInfos);
                        }
                    }
                }
            }
        }

        // コールバックの呼び出しが無かったら呼ぶ。
        if (!callPerformer){
            // This runs only when no branch reached the performer, for example when there is no
            // root controller, no listener, or the source unit cannot be resolved, so the undo or
            // redo still reaches the model without any move events.
            combineUndo.getModelManager().callUndoPerformer(combineUndo, isUndo);
        }
    }
   
    /**
     * 改ページユニット文字単位セパレートのundo or redo処理を実行します。
     *
     * @param isUndo     trueでUndo,falseでRedo
     * @param model    undoManager.{txtuseprate}
     *
     */
    public static void performPageTextUnitSeparateUndoOrRedo(boolean isUndo, IModel model) {
        //----------------------
        // model
        //----------------------
        //  m-[ append03JC0qBijIuo10_MM10_JC001 seprate undo model
        //  t-[ short01hBNt6VTTykK0 first seprate textunit
        //    -- short01hBNt6VTUmlf0 secound seprate text unit
        //  i-- 9 inde
        //  f-- append03JC0qBikIvo03 origin textUnit

        IModel separateUndo = model.getPropertyAsModel("m");
        // Key layout: "m" is the undo model, "t" is the list of separated units, "i" is the start
        // line index, and "f" is the original unit.
        if (null == separateUndo)
        {
            return;
        }

        //----------------------
        // object information
        //----------------------
        boolean callPerformer = false;

        // テキストセパレートのUndo/Redo発生直前のオブジェクト構成
        NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        
        NtNoteController noteController = editorViewController.getMainSheet();
        NtUnitController rootController = noteController.getCurrentRootUnitController();
        if (null != rootController){

            CtObjectListener ctListener = rootController.getObjectListener();

            if (null != ctListener){

                if (isUndo) {

                    //----------------------
                    // fromの段落リストを取得
                    //----------------------

                    //---- from textModels models(get textModel -> modelTree) 
                    List<Object> fromTextModels = model.getPropertyAsList("t");       // fromの各テキストモデルのリスト
                    
                    //---- to textModel model (get textModel -> modelTree)
                    // to textModel -> textUnit 
                    IModel toTextModel = model.getPropertyAsModel("f");       // toテキストモデル
                    
                    // -1 means no index was stored, and then no separator paragraph is inserted or
                    // removed.
                    int startLineIndex = model.getPropertyAsInt("i", -1);   // 開始ライン

                    // イベント用の作業領域
                    List<UnTextUnit> fromTextUnits = (List<UnTextUnit>) new ArrayList();
                    
                    // fromの各テキストモデルをモデルを保持するコントローラを取得
                    for(Object textModelObject : fromTextModels)
                    {
                        UnTextUnit fromTextUnit = null;
                        if(textModelObject instanceof IModel) {

                            // 各fromモデルを保持するコントローラを取得
                            DfController fromController = rootController.getControllerOf((IModel)textModelObject);
                            fromTextUnit = (fromController instanceof UnTextUnit)? (UnTextUnit)fromController : null;
                        }

                        if(null != fromTextUnit){

                            // fromテキストユニットのリスト
                            fromTextUnits.add(fromTextUnit);
                        }
                    }


                    //----------------------
                    // fromにmove イベント発行
                    //----------------------
                    // イベント用の作業領域
                    List<CtTaggableObject> fromDummyUnits = (List<CtTaggableObject>) new ArrayList();
                    List<CtTaggableObject> fromDummyParagraphInfos = (List<CtTaggableObject>) new ArrayList();
                    
                    // fromの各textUnitに対して
                    for(UnTextUnit fromTextUnit : fromTextUnits)
                    {
                        // parentテキストユニットのダミー作成 + parentテキストユニットにmoveイベント発行
                        String dummyID = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
                        UnTaggableSaveObject  fromDummyUnit = UnTaggableSaveObject.createObject(fromTextUnit.getObjectType(), dummyID, null, null);
                        fromDummyUnits.add(fromDummyUnit);
                        
                        // 「move」移動イベント発行(textUnit -> textUnitのダミー)
                        ctListener.notifyObjectTransferred(fromTextUnit, fromDummyUnit);

                        // 各段落情報のリストを取得
                        List<CtTaggableObject> paragraphInfos = new ArrayList();                        
                        fromTextUnit.collectAllParagraphInfos(paragraphInfos, true);
                        
                        // 各paragraghをmove
                        for (CtTaggableObject paragraph : paragraphInfos)
                        {
                            // paragraphのダミー
                            UnTaggableSaveObject paragraphSaveObject = UnTaggableSaveObject.createObject(paragraph.getObjectType(), paragraph.getObjectId(), fromDummyUnit, fromDummyUnit);
                            fromDummyParagraphInfos.add(paragraphSaveObject);
                            
                            // 「move」移動イベント発行(paragraph -> paragraphのダミー)
                            ctListener.notifyObjectTransferred(paragraph, paragraphSaveObject);
                        }
                    }

                    //----------------------
                    // 改行コードになる段落を削除
                    //----------------------
                    CtTaggableObject removeObject;
                    // The paragraph just after the start line, at index i+1, is the one that stood
                    // for the line break between the separated units. For example, with i=2 the
                    // dummy at index 3 is dropped before merging.
                    if (-1 != startLineIndex && startLineIndex+1 < fromDummyParagraphInfos.size())
                    {
                        // This check keeps i+1 inside the list, so an index at or past the end
                        // removes nothing.
                        removeObject = fromDummyParagraphInfos.get(startLineIndex+1);
                        fromDummyParagraphInfos.remove(startLineIndex+1);
                        // The removal is announced before the performer runs, while the dummy
                        // still exists in the event list.
                        ctListener.notifyObjectRemoving(removeObject);
                    }

                    // separate
                    separateUndo.getModelManager().callUndoPerformer(separateUndo, isUndo);
                    callPerformer = true;

                    //----------------------
                    // to 段落リストを取得
                    //----------------------
                    List<CtTaggableObject> toParagraphInfos = (List<CtTaggableObject>) new ArrayList();        // toテキストユニットの段落情報リスト 移動イベント用

                    //---- to textModel -> textUnit
                    DfController toController = rootController.getControllerOf(toTextModel);
                    // The original unit is looked up only after the performer has restored it.
                    UnTextUnit   toTextUnit = (toController instanceof UnTextUnit)? (UnTextUnit)toController : null;

                    if (null != toTextUnit)
                    {
                        // 段落のリストを取得
                        toTextUnit.collectAllParagraphInfos(toParagraphInfos, true);

                        // mergeイベントの発行(copy to)
                        ctListener.notifyObjectUnificated(fromDummyUnits, toTextUnit);


                        // toのすべての段落に対して
                        for(CtTaggableObject taggableObject : toParagraphInfos)
                        {
                            // fromリストが空になったら抜ける
                            if( 0 >= fromDummyParagraphInfos.size() ) {
                                break;
                            }

                            // 先頭のものを移動
                            CtTaggableObject fromTaggbleObject = fromDummyParagraphInfos.get(0);

                            // 移動イベント発行(paragraphのダミー -> paragraph)
                            ctListener.notifyObjectTransferred(fromTaggbleObject, taggableObject);

                            // fromのリストの先頭から取り除く
                            fromDummyParagraphInfos.remove(0);
                        }

                        // 削除の発行
                        if(0 < fromDummyParagraphInfos.size()) {
                            // Dummies that are not matched to a paragraph of the restored unit are
                            // reported as removed.
                            ctListener.notifyObjectsRemoving(fromDummyParagraphInfos);
                        }
                    }
                }
                else {

                    //----------------------
                    // Fromの段落リストを取得
                    //----------------------
                    List<CtTaggableObject> fromParagraphInfos = (List<CtTaggableObject>) new ArrayList();        // fromテキストユニットの段落情報リスト 移動イベント用
                    
                    //---- from textModels model
                    // from textModel -> textUnit 
                    IModel fromTextModel = model.getPropertyAsModel("f");       // fromテキストモデル
                    // Redo of a separate mirrors the undo of a combine: the single unit "f" is
                    // split into the units listed in "t".
                    List   toTextModels  = model.getPropertyAsList("t");       // toの各テキストモデルのリスト
                    
                    // 開始ライン
                    int startLineIndex = model.getPropertyAsInt("i", -1);   // 開始ライン
                    
                    // fromテキストモデルを保持するコントローラを取得
                    DfController fromController = rootController.getControllerOf(fromTextModel);
                    // If the original unit cannot be resolved, the method skips all events and
                    // relies on the fallback performer call.
                    UnTextUnit   fromTextUnit   = (fromController instanceof UnTextUnit)? (UnTextUnit)fromController : null;

                    if (null != fromTextUnit)
                    {
                        // fromテキストユニットの段落情報リストを取得
                        fromTextUnit.collectAllParagraphInfos(fromParagraphInfos, true);


                        //----------------------
                        // 段落に改行コードになる段落を追加
                        //----------------------
                        // リストの最後まで
                        if (-1 != startLineIndex && startLineIndex+1 <= fromParagraphInfos.size() )
                        {
                            // A placeholder paragraph with a fresh id stands for the line break
                            // that the separate turns into a unit boundary.
                            String emptyDummyID = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
                            UnTaggableSaveObject emptyInfo = UnTaggableSaveObject.createObject(CtObjectType.CT_OBJTYPE_ELEM, emptyDummyID, null, null);
                            // This inserts after the start line, so positions line up with the
                            // target paragraphs after the split.
                            fromParagraphInfos.add(startLineIndex + 1, emptyInfo);
                        }

                        // parentテキストユニット(ダミー)作成 + parentテキストユニットにmoveイベント発行
                        String dummyID = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
                        UnTaggableSaveObject fromDummyUnit = UnTaggableSaveObject.createObject(fromTextUnit.getObjectType(), dummyID, null, null);
                        List<CtTaggableObject> fromDummyParagraphInfos = (List<CtTaggableObject>) new ArrayList<CtTaggableObject>();
                        for(CtTaggableObject paragraph : fromParagraphInfos)
                        {
                            // paragraphのダミー
                            UnTaggableSaveObject paragraphSaveObject = UnTaggableSaveObject.createObject(paragraph.getObjectType(), paragraph.getObjectId(), fromDummyUnit, fromDummyUnit);

                            // ダミーのリストに追加
                            fromDummyParagraphInfos.add(paragraphSaveObject);
                        }

                        // to parent parentテキストユニット移動イベント発行(textUnit -> textUnitのダミー)
                        ctListener.notifyObjectTransferred(fromTextUnit, fromDummyUnit);

                        // 各段落をダミーへmoveする
                        for(CtTaggableObject taggableObject : fromDummyParagraphInfos)
                        {
                            // The placeholder has no real object, yet it is still sent as a
                            // transfer source here like any other paragraph.
                            if (0 >= fromParagraphInfos.size()) break;

                            CtTaggableObject fromTaggableObject = fromParagraphInfos.get(0);


                            // 移動イベント発行(paragraph -> paragraphのダミー)
                            ctListener.notifyObjectTransferred(fromTaggableObject, taggableObject);

                            // fromのリストの先頭から取り除く
                            fromParagraphInfos.remove(0);
                        }

                        // fromの残りを削除
                        if(0 < fromParagraphInfos.size() ) ctListener.notifyObjectsRemoving(fromParagraphInfos);                        


                        //----------------------
                        // seprate command push
                        //----------------------
                        separateUndo.getModelManager().callUndoPerformer(separateUndo, isUndo);
                        // The performer runs after the original paragraphs have moved to dummies
                        // and before the new units are looked up.
                        callPerformer = true;

                        //----------------------
                        // to 段落リストを取得
                        //----------------------
                        List<CtTaggableObject> toParagraphInfos = (List<CtTaggableObject>) new ArrayList();        // toテキストユニットの段落情報リスト 移動イベント用
                        List<CtTaggableObject> toTextUnits      = (List<CtTaggableObject>) new ArrayList();   // toテキストユニットのリスト

                        //---- to textModels models & get modelTree -> model to paragraphs　&　blank
                        for(Object textModelObject : toTextModels)
                        {
                            UnTextUnit toTextUnit = null;

                            if(textModelObject instanceof IModel) {

                                // 各toモデルを保持するコントローラを取得
                                DfController toController = rootController.getControllerOf((IModel)textModelObject);
                                // Separated units that are missing or not text units are skipped,
                                // so their paragraphs do not count toward the positional match.
                                toTextUnit = (toController instanceof UnTextUnit)? (UnTextUnit)toController : null;
                            }

                            if(null != toTextUnit){

                                // toテキストユニットのリスト
                                toTextUnits.add(toTextUnit);

                                // to段落情報リストを取得
                                toTextUnit.collectAllParagraphInfos(toParagraphInfos, true);
                            }
                        }

                        // parentテキストユニット(ダミー)から分割イベント発行
                        ctListener.notifyObjectDivided(fromDummyUnit, toTextUnits);

                        // ダミーの段落をtoの各段落へmoveする
                        for(CtTaggableObject taggableObject : toParagraphInfos)
                        {
                            // fromのリストが全部無くなったら終わり
                            if(0 >= fromDummyParagraphInfos.size()) break;

                            // 移動イベント発行(paragraphのダミー -> paragraph )
                            CtTaggableObject fromTaggbleObject = fromDummyParagraphInfos.get(0);
                            // Dummies are matched to the separated units' paragraphs in list
                            // order, across unit boundaries.
                            ctListener.notifyObjectTransferred(fromTaggbleObject, taggableObject);

                            // fromのリストの先頭から取り除く
                            fromDummyParagraphInfos.remove(0);
                        }

                        // fromの残りを削除
                        if(0 < fromDummyParagraphInfos.size() ) ctListener.notifyObjectsRemoving(fromDummyParagraphInfos);                       
                    }                
                }
            }
        }
        
        // コールバックの呼び出しが無かったら呼ぶ。
        if (!callPerformer){
            // This runs only when no branch reached the performer, so the separate undo or redo
            // happens exactly once.
            separateUndo.getModelManager().callUndoPerformer(separateUndo, isUndo);
        }
    }
    
    /**
     * このユニットの段落情報をリストに追加します。
     * 
     * @param paragraphs            追加先の段落のリスト
     * @param reconstructLineTable  ラインテーブルを再構成するか否か
     */
    public void collectAllParagraphInfos(List<CtTaggableObject> paragraphs, boolean reconstructLineTable) {
        // LineTable再構成
        if (reconstructLineTable || getTextModel().getLineTable().needsReconstruct)
        {
            getTextModel().reconstructLineTable();
        }

        // 本文が無い場合は、何も追加しない
        if (null == getTextModel().getParagraphTable() || getTextModel().isContentEmpty())
        {
            return;
        }

        // UI用選択範囲
        TextRange uiRange = new TextRange(getTextModel().beginningOfDocument(), getTextModel().endOfDocument());
        uiRange.setEmpty(false);
        uiRange.setSelectedAll(true);


        // リストを追加
        List<CtTaggableObject> paragraphInfos = getTextModel().selectedParagraphInfos(uiRange);
        // Entries are appended rather than replacing the list, so callers can gather several units
        // into one ordered list.
        paragraphs.addAll(paragraphInfos);

    }

    /**
     * 「箇条書きを挿入」コマンド処理を実行します。
     */
    public void commandInsertBulletedList() {
        final SelectBulletedListChar dlg = new SelectBulletedListChar();
        dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
            @Override
            public void onDialogClosed(String tag, Bundle args, boolean done) {
                // A cancelled dialog changes nothing.
                if (done) {
                    MutableParagraphStyle paragStyle = new MutableParagraphStyle();
                    paragStyle.setBulletedChar(dlg.getBulletedChar());
                    
                    // Only the list kind and bullet character are overwritten; all other paragraph
                    // attributes stay as they are.
                    getTextModel().putParagraphStyle(paragStyle, 
                                                     EnumSet.of(ParagraphStyle.OverwriteFlag.ListKind,
                                                                ParagraphStyle.OverwriteFlag.BulletedListChar ), null);
                }
            }
        });
        
        FragmentManager manager = getEditorDelegate().getActivity().getFragmentManager();
        dlg.show(manager, "SelectBulletedListChar");
    }

    /**
     * 「箇条書き(連番)を挿入」コマンド処理を実行します。
     */
    public void commandInsertBulletedListNumbered() {
        final SelectBulletedListNumberedKind dlg = new SelectBulletedListNumberedKind();
        dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
            @Override
            public void onDialogClosed(String tag, Bundle args, boolean done) {
                if (done) {
                    MutableParagraphStyle paragStyle = new MutableParagraphStyle();
                    // The list kind is set explicitly here, while the bulleted case relies on
                    // setBulletedChar; both write the list kind flag.
                    paragStyle.setListKind(ParagraphStyle.ListKind.NumberedList);
                    paragStyle.setNumberedListKind(dlg.getNumberedListKind());
                    
                    getTextModel().putParagraphStyle(paragStyle, 
                                                     EnumSet.of(ParagraphStyle.OverwriteFlag.ListKind,
                                                                ParagraphStyle.OverwriteFlag.NumeralListKind ), null);
                }
            }
        });
        
        FragmentManager manager = getEditorDelegate().getActivity().getFragmentManager();
        dlg.show(manager, "SelectBulletedListNumberedKind");
    }

    /**
     * 「箇条書きの階層を下げる」コマンド処理を実行します。
     */
    public void commandBulletedListLevelDemote() {
        getTextModel().demoteParagraphListLevel();
    }

    /**
     * 「箇条書きの階層を上げる」コマンド処理を実行します。
     */
    public void commandBulletedListLevelPromote() {
        getTextModel().promoteParagraphListLevel();
    }

    /**
     * 「箇条書きを解除」コマンド処理を実行します。
     * ParagraphStyle.OverwriteFlag.ListKind / BulletedListCharを既定のスタイルで上書きする
     */
    public void commandBulletedListRemove() {
        // A default style together with these flags resets the list kind and bullet character to
        // their defaults, which removes the list.
        MutableParagraphStyle paragStyle = new MutableParagraphStyle();
        
        // The numeral list kind is not in these flags, so it is kept on the paragraph.
        getTextModel().putParagraphStyle(paragStyle, 
                                         EnumSet.of(ParagraphStyle.OverwriteFlag.ListKind,
                                                    ParagraphStyle.OverwriteFlag.BulletedListChar ), null);
    }

    /**
     * UTCが行う「モード」を抜けます。
     *
     * @param modeType モードタイプ。
     */
    private void cancelMode(CancelModeType modeType) {
        boolean cancelStrokeReedit = false;
        boolean cancelMenus = false;
        // The default case only keeps the switch total; every current constant sets at least one
        // flag.
        switch (modeType) {
        case Menu:
            cancelMenus = true;
            break;
        case MenuAndStrokeReedit:
            cancelMenus = true;
            cancelStrokeReedit = true;
            break;
        default:
            break;
        }
        
        // Stroke re-edit is left before the menus are cleared when both are requested.
        if (cancelStrokeReedit) {
            leaveStrokeReeditModeLaterIfNeeded();
        }
        if (cancelMenus) {
            clearContextMenu();
        }
    }

    /**
     * MazecActionを返します。
     * 生成されていない場合は生成して返します。
     */
    @Override
    public MazecAction getMazecAction() {
        // The action is created lazily and only once the soft input view exists; until then this
        // returns null and keeps retrying on later calls.
        if (this.mazecAction == null) {
            // MazecActionの生成
            if (_viewForSI != null) {
                this.mazecAction = new MazecAction(_viewForSI);
            }
        }
        return this.mazecAction;
    }
    private boolean isSupportReedit() {
        return _isSupportReedit;
    }
    @Override public void setSupportReedit(boolean isSupportReedit) {
        _isSupportReedit = isSupportReedit;
    }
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
	public void shareSendTextUnitData() {
		// 編集外の変更(リサイズ・スタイル・アンドゥ)をコラボレーションに送信する
		_collaboModified = true;
		sendTextUnitData();
	}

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

    @Override
    public void checkUnitMinSizeOnInit(SizeF unitMinSize)
    {
        SizeF curSize = new SizeF(this.getWidth(), this.getHeight());
        // Does nothing when the unit already meets the minimum in both dimensions. Otherwise each
        // dimension grows to at least the minimum and never shrinks. For example, 50x200 with a
        // minimum of 100x100 becomes 100x200.
        if ( curSize.height < unitMinSize.height || curSize.width < unitMinSize.width ) {
            SizeF newSize = new SizeF(Math.max(curSize.width, unitMinSize.width),
                                      Math.max(curSize.height, unitMinSize.height));
            double rotation = this.getRotation();
            if ( 0.0 != rotation ) {
                // 回転時は中心位置が変わらないように原点を補正する
                double cos = Math.cos(rotation);
                double sin = Math.sin(rotation);
                // Keeps the unit's center fixed while it grows under rotation: the origin moves by
                // half the size change, rotated. With rotation 0 the terms reduce to zero, which
                // is why that case is skipped.
                double x2 = this.getX() + ((-this.getWidth() + newSize.width) * cos + (this.getHeight() - newSize.height) * sin
                        + this.getWidth() - newSize.width) / 2.0;
                double y2 = this.getY() + ((-this.getWidth() + newSize.width) * sin + (-this.getHeight() + newSize.height) * cos
                        + this.getHeight() - newSize.height) / 2.0;
                this.getModel().setProperty("x", x2);
                this.getModel().setProperty("y", y2);
            }
            this.getModel().setProperty("width", newSize.width);
            this.getModel().setProperty("height", newSize.height);
            // Reapplies the new x, y, width and height from the model to the sprite, and only
            // after all four properties are set. Calling it earlier would leave the sprite with a
            // half-updated frame.
            this.setSpriteGeometry(new GeometricProps());
            this.updateMaxMaxWidth();
        }
    }

    @Override
    public UnitBorderStyle transcribeUnitBorderStyle(UnitBorderStyle originalStyle)
    {
        UnitBorderStyle result = UnitBorderStyle.valueOf(originalStyle.getIntValue());
        // The dashed border stands in for no border only while editing is possible on the current
        // layer, outside pen mode, and while the unit is not being edited itself.
        if ( UnitBorderStyle.None == result && NtDocument.EditMode.EDITMODE == this.editMode
                && ControllerContext.MediaType.MEDIATYPE_NONE == this.mediaType && NtDocument.ToolMode.PEN != this.toolMode
                && !this.editing && getDispTextUnitDropShadow() ) {
            NtPageController pageController = this.getPageController();
            if ( pageController != null && this.layerController() == pageController.getCurrentLayer() ) {
                result = UnitBorderStyle.StyleBonyari;
            }
        }
        // The flag is written on every call, on the value built from the original style. A stale
        // true value therefore cannot survive once another user's editing stops.
        if ( _collaboOtherEditting && this.getDirectionManager() != null
                && ControllerContext.MediaType.MEDIATYPE_NONE == this.mediaType ) {
            result._plusBonyari = true;
        } else {
            result._plusBonyari = false;
        }
        return result;
    }

	@Override
	public void remakeLineTableBefore()
	{
		//タグ付きパラグラフ変更
		TaggedParagraphInfoFactory paragraphInfoFactory = new TaggedParagraphInfoFactory(this);
		// Switches the paragraph factory to tagged paragraph infos before the table is rebuilt.
		// The casts to TaggedParagraphInfo here and in remakeLineTableAfter depend on it.
		ParagraphInfoFactory.setFactory(paragraphInfoFactory);

		// 変更検知用Map作成
		_taggedParagraphDic = null ;
		// Records each tagged paragraph's bounds before the table is rebuilt. With no table, the
		// map stays null and remakeLineTableAfter reports nothing.
		ParagraphTable paragTable = this.getTextModel().getParagraphTable();
		if( paragTable != null ){
			_taggedParagraphDic = new HashMap<String, RectEx>();
			int count = paragTable.count();
			for(int ix=0; ix < count; ix++) {
				TaggedParagraphInfo paragraphInfo = (TaggedParagraphInfo)paragTable.paragraphInfoAt(ix);
				// タグ識別子作成
				String tagId = null ;
				if( paragraphInfo.getParagraphStyle() != null ){
					tagId = paragraphInfo.getParagraphStyle().getTagId();
				}
				if(tagId != null){
					RectEx rect = paragraphInfo.getObjectBounds();
					// If two paragraphs share a tag ID, the later one's bounds replace the earlier
					// one's.
					_taggedParagraphDic.put(tagId, rect);
				}
			}
		}
	}
	
	@Override
	public void remakeLineTableAfter()
	{
		this.getTextModel().makeParagraphTable(null);

		// 変更されたタグ付きパラグラフと削除されたタグ付きパラグラフリスト作成
		if( _taggedParagraphDic != null && _taggedParagraphDic.size() > 0 ){

			final List<CtTaggableObject> movedParagArray = new ArrayList<CtTaggableObject>();
			ParagraphTable newParagTable = this.getTextModel().getParagraphTable();
			int count = newParagTable.count();
			for(int ix=0; ix < count; ix++) {
				TaggedParagraphInfo paragraphInfo = (TaggedParagraphInfo)newParagTable.paragraphInfoAt(ix);
				// タグ識別子作成
				String tagId = null ;
				if( paragraphInfo.getParagraphStyle() != null ){
					tagId = paragraphInfo.getParagraphStyle().getTagId();
				}
				// タグID検索する
				RectEx oldRect = _taggedParagraphDic.get(tagId);
				if(oldRect != null){
					// 位置が変更されたかチェック
					RectEx newRect = paragraphInfo.getObjectBounds();
					// Only paragraphs whose bounds changed count as moved. A paragraph that kept
					// its position is not reported, even if its text changed.
					if(!oldRect.equals(newRect)){
						movedParagArray.add(paragraphInfo);
					}
					_taggedParagraphDic.remove(tagId);
				}
			}
			if(movedParagArray.size()>0){
				// パラグラフ位置変更
                this.notifyObjectsGeometricChanged(movedParagArray);
	    		// The geometry change is reported right away. The content change and removals are
	    		// queued on the UI thread, so they are delivered after this method returns and
	    		// after the map has been released.
	    		CmTaskManager.getInstance().runOnUIThreadAsync( new Runnable(){
	    			public void run(){
						// パラグラフ内容変更
                		UnTextUnit.this.notifyObjectsContentChanged(movedParagArray);
	    			}
	    		});
			}
			if(_taggedParagraphDic.size() > 0){
				// パラグラフ削除
				final List<CtTaggableObject> removedParagArray = new ArrayList<CtTaggableObject>(_taggedParagraphDic.size());
				for(String tagId : _taggedParagraphDic.keySet()){
					// Removed paragraphs no longer exist in the table, so each one is represented
					// by an info built only from its tag ID.
					removedParagArray.add(new TaggedParagraphInfo(this, tagId));
				}
	    		CmTaskManager.getInstance().runOnUIThreadAsync( new Runnable(){
	    			public void run(){
	    				UnTextUnit.this.notifyObjectsRemoving(removedParagArray);
	    			}
	    		});
			}
		}
		
		// 変更検知用Map解放
		_taggedParagraphDic = null;
	}    
    
    private PointF viewportToTextSprite(PointF pt)
    {
        // Converts the point through viewport, stage and sprite spaces in turn.
        // textSpriteToViewport applies the same steps in reverse order.
        return (_sprite.globalToLocal(this.getStage().stageToSprite(this.getViewport().viewportToStage(pt))));
    }
    
    private PointF textSpriteToViewport(PointF pt)
    {
        return (this.getViewport().stageToViewport(this.getStage().spriteToStage((_sprite.localToGlobal(pt)))));
    }
    
    public PointF localToViewPoint( PointF point, final View toView ) {
		PointF p = this.getBaseSprite().localToGlobal(point);
		p = this.getStage().spriteToStage(p);
		Viewport vp = this.getViewport();
		return CmUtils.transformPoint(vp.stageToViewport(p), vp, toView);
    }
    
    @Override
    public void updateCursorControlerPositions()
    {
    	if ( insPtCurCtrl.isShowing() ) {
    		insPtCurCtrl.updatePosition();
    	}
    	
    	if ( selModCurCtrl.isShowing() ) {
    		selModCurCtrl.updatePosition();
    	}
    }
    
    @Override
    public void changedTextModelModified(boolean value)
    {
    	_collaboModified = value;
    }
    
    public void hideInsertionPointCursorController()
    {
    	if ( insPtCurCtrl.isShowing() ) {
        	// Hiding is deferred to the UI thread only when the cursor controller is showing at
        	// the moment of the call.
        	CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
        		@Override public void run() {
    		    	insPtCurCtrl.hideImmediately();
                	return;
        		}
        	});
    	}
    }
    
    @Override
    public void hideSelectionModifierCursorController()
    {
    	if ( selModCurCtrl.isShowing() ) {
        	CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
        		@Override public void run() {
    		    	selModCurCtrl.hideImmediately();
                	return;
        		}
        	});
    	}
    }
    
    public void hideControllers()
    {
    	this.hideInsertionPointCursorController();
    	this.hideSelectionModifierCursorController();
    }
    
    @Override
    public boolean processInhibitCommand(NtCommand command)
    {
    	// While text is being composed, undo, redo and font size changes are refused here instead
    	// of being passed to the parent class.
    	if ( (NtCommand.CMD_UNDO == command || NtCommand.CMD_REDO == command || NtCommand.CMD_FONTSIZE_BIGGER == command || NtCommand.CMD_FONTSIZE_SMALLER == command) && isInComposition() ) {
    		return false;
    	}
    	
    	return super.processInhibitCommand(command);
    }
    
    @Override
    public NtPenStyle penStyleFromSelection(Object selectInfo)
    {
        // 引数の選択情報とペンスタイル情報を分解する。
        // 選択範囲のペンスタイル を返す。
        PenStyleSet selSet = (PenStyleSet)selectInfo;
        return selSet.penStyle;
    }
    
    @Override
    public void applyPenStyle(NtPenStyle penStyle, Object selectInfo)
    {
        // 引数の選択情報とペンスタイル情報を分解する。

        PenStyleSet selSet = (PenStyleSet)selectInfo;
        NtPenStyle oldPenStyle = selSet.penStyle;
        IStrokeStyle oldStrokeStyle = selSet.strokeStyle;
        IStrokeStyle strokeStyle = null;
        MutableStringAttributes textAttributes = null;
        
        EnumSet<Attributes.PropertyFlag> attrOverwriteFlag = EnumSet.noneOf( Attributes.PropertyFlag.class );
        EnumSet<StrokeStyleOverwriteFlag> strokeOverwriteFlag = EnumSet.noneOf( StrokeStyleOverwriteFlag.class );
        
        CalligraphyPaintType paintType = CalligraphyPaintType.DEFAULT;
        StrokePenType penType = oldStrokeStyle.getPenType();
        // Pen type names that are not listed keep the old stroke's pen type. A null type also
        // leaves the pen type flag unset.
        if ( "calligraphy".equals(penStyle.type) ) {
            penType = StrokePenType.CALLIGRAPHY;
        } else if ( "fountainpen".equals(penStyle.type) ) {
            penType = StrokePenType.FOUNTAIN;
        } else if ( "standard".equals(penStyle.type) || "markerpen".equals(penStyle.type) ) {
            penType = StrokePenType.STANDARD;
        }
        if ( penStyle.type != null ) {
            if ( !penStyle.type.equals(oldPenStyle.type) ) strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.PEN_TYPE);
        }
        // ペンカラーアルファ値が未指定の場合は従来値を使う。
        int lineColor = oldPenStyle.getLineColor();
        // ペンカラーRGB値を設定する。
        if ( penStyle.getInkColors() != null ) {
            if ( lineColor != penStyle.getLineColor() ){
                strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.LINE_COLOR_RGB);
                // A new RGB value is set at full opacity. An alpha that is given then overrides
                // this in the next step.
                lineColor = ColorUtils.colorWithAlphaByFloat(penStyle.getLineColor(), 1.0f);
            }
        }
        // ペンカラーアルファ値を設定する。
        if ( -1.0f != penStyle.lineAlpha ) {
            strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.LINE_COLOR_A);
            lineColor = ColorUtils.colorWithAlpha(lineColor, (int)(penStyle.lineAlpha * 255f));
        }
        if(strokeOverwriteFlag.contains(StrokeStyleOverwriteFlag.LINE_COLOR_RGB)){
            textAttributes = new MutableStringAttributes();
            // The text color is always opaque, whatever alpha the stroke gets.
            textAttributes.setColor( new ColorComponent( ColorUtils.colorWithAlpha(lineColor, 255) ) );
            attrOverwriteFlag.add( Attributes.PropertyFlag.Color );
        }            
        // インクを設定する。
        IStrokeInk ink = null;
        IStrokePenInfo penInfo = null;
        if ( penStyle.inkType != null ) {
            if ( "gradation".equals(penStyle.inkType) ) {
                List<Integer> inkColors = penStyle.getInkColors();
                // Gradation and two-color inks need at least two colors. With fewer, the ink is
                // left unchanged.
                if ( inkColors.size() >= 2 ) {
                    IStrokeInk tempInk = StrokeInk.strokeInkGradation(inkColors.get(0), inkColors.get(1));
                    if ( oldStrokeStyle.getInk() == null || !oldStrokeStyle.getInk().equals(tempInk) ) {
                        strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.INK);
                        ink = tempInk;
                    }
                }
            } else if ( "2colors".equals(penStyle.inkType) ) {
                List<Integer> inkColors = penStyle.getInkColors();
                if ( inkColors.size() >= 2 ) {
                    IStrokeInk tempInk = StrokeInk.strokeInkCubic2Surface(inkColors.get(0), inkColors.get(1));
                    if ( oldStrokeStyle.getInk() == null || !oldStrokeStyle.getInk().equals(tempInk) ) {
                        strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.INK);
                        ink = tempInk;
                    }
                }
            } else if ( strokeOverwriteFlag.contains(StrokeStyleOverwriteFlag.LINE_COLOR_RGB) || strokeOverwriteFlag.contains(StrokeStyleOverwriteFlag.LINE_COLOR_A) ) {
                strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.INK);
            }
        }
        if ( penStyle.inkId != null ) {
            penInfo = StrokePenInfo.strokePenInfoFromPenStyle(penStyle);
        }
        //  極太画線幅、極細画線幅の指定（画線幅で設定）
        float lineWidthRatio = oldPenStyle.lineWidth;
        if ( -1.0f != penStyle.lineWidth && lineWidthRatio != penStyle.lineWidth ) {
            strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.LINE_WIDTH_RATIO);
            lineWidthRatio = penStyle.lineWidth;
        }
        if ( StrokePenType.CALLIGRAPHY == penType ) {
            float angle = oldPenStyle.penAngle;
            if ( -1.0f != penStyle.penAngle && angle != penStyle.penAngle ) {
                strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.CALLI_ANGLE);
                angle = penStyle.penAngle;
            }
            float rate = oldStrokeStyle.getCalliRate();
            if ( -1.0f != penStyle.penRate && rate != penStyle.penRate ) {
                strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.CALLI_RATE);
                rate = penStyle.penRate;
            }
            // Switching to calligraphy rewrites every calligraphy field, so none of the old pen's
            // values carry over.
            if ( strokeOverwriteFlag.contains(StrokeStyleOverwriteFlag.PEN_TYPE) ) {
                strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.CALLI_PAINT_TYPE);
                strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.CALLI_ANGLE);
                strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.CALLI_RATE);
            }
            strokeStyle = StrokeStyle.calligraphyStyle(paintType, angle, rate, lineColor, lineWidthRatio, ink);
        } else if ( StrokePenType.FOUNTAIN == penType ) {
            FountainProperties fountainProps = new FountainProperties(penStyle);
            FountainProperties oldFountainProps = new FountainProperties(oldPenStyle);
            if ( strokeOverwriteFlag.contains(StrokeStyleOverwriteFlag.PEN_TYPE) || !oldFountainProps.equals(fountainProps) ) {
                strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.FOUNTAIN_PROPS);
            }
            strokeStyle = StrokeStyle.fountainStyle(lineColor, lineWidthRatio, ink, fountainProps);
        } else if ( StrokePenType.STANDARD == penType ) {
            strokeStyle = StrokeStyle.standartStyle(lineColor, lineWidthRatio, ink);
        }

        // 変更があれば選択範囲に反映する。
        if ( strokeStyle != null && ( !attrOverwriteFlag.isEmpty() || !strokeOverwriteFlag.isEmpty() ) ) {
        	this.getTextModel().putTextAttributes(textAttributes, attrOverwriteFlag, strokeStyle, penInfo, strokeOverwriteFlag, null);
        	this.setNeedsDisplay();
            this.notifySelectedRangeChanged();
        }
        if ( this.enableSendTextUnitEdittingData() ) {
        	this.sendTextUnitEdittingData();
        }
        this.appearContextMenu();
    }
    
    private void handleChangeTextStyleAttributes(UnitStyles attributes)
    {
    	// Clears any pending resize undo data before the new style undo is registered.
    	// preResizeUndoData then points at this change's undo data.
    	this.preResizeUndoData = null ;
    	inhibitAddSelfResizeUndo = false;
        this.startEditTextTask("textUnitStyle");
        UnitStyles newStyls = new UnitStyles();
        UnitStyles oldStyls = new UnitStyles();
        
        // フォントサイズ値が設定されているか調べる。設定されている場合は値が変化しているか調べる。
    	if ( attributes.fontSize != null && this.getTextModel().getDefaultStringAttributes().getFontSize() != attributes.fontSize ) {
            newStyls.fontSize = attributes.fontSize;
            oldStyls.fontSize = this.getTextModel().getDefaultStringAttributes().getFontSize();
    	}
    	
        // 文字色が設定されているか調べる。設定されている場合は値が変化しているか調べる。
    	int oldCharColor = this.getTextModel().getDefaultUnitFontColor().getUIColor();
        if ( attributes.charColor != null && oldCharColor != attributes.charColor ) {
            newStyls.charColor = attributes.charColor;
            oldStyls.charColor = oldCharColor;
        }

        // 行間が設定されているか調べる。設定されている場合は値が変化しているか調べる。
        if ( attributes.lineHeight != null && this.getTextModel().getLineSpacing() != attributes.lineHeight - 1.0f ) {
            newStyls.lineHeight = attributes.lineHeight;
            oldStyls.lineHeight = this.getTextModel().getLineSpacing() + 1.0f;
        }
        
        // 罫線が設定されているか調べる。設定されている場合は値が変化しているか調べる。
        if ( attributes.ruledLineStyle != null && this.getTextModel().getRuledLineStyle() != attributes.ruledLineStyle ) {
            newStyls.ruledLineStyle = attributes.ruledLineStyle;
            oldStyls.ruledLineStyle = this.getTextModel().getRuledLineStyle();
        }
        
        // テキストユニット背景色が設定されているか調べる。設定されている場合は値が変化しているか調べる。
        final int oldBGColor = this.getTextModel().getUnitBackgroundColor().getUIColor();
    	if ( attributes.bgColor != null && oldBGColor != attributes.bgColor ) {
            newStyls.bgColor = attributes.bgColor;
            oldStyls.bgColor = oldBGColor;
    	}
        
        // テキストユニット枠線スタイルが設定されているか調べる。設定されている場合は値が変化しているか調べる。
        if ( attributes.unitBorderStyle != null && this.getTextModel().getUnitBorderStyle() != attributes.unitBorderStyle ) {
            newStyls.unitBorderStyle = attributes.unitBorderStyle;
            oldStyls.unitBorderStyle = this.getTextModel().getUnitBorderStyle();
        }
        
        // The undo data is added before setUnitStyles, inside the same edit task that began with
        // startEditTextTask.
        final Map<String, Object> undoData = TextUndoDataCreator.createUnitStyleParams(oldStyls, newStyls.fontSize, true);
        this.addUndoData(undoData);
        this.preResizeUndoData = undoData;
        this.getTextModel().setUnitStyles(newStyls);
        this.endEditTextTask();
        
        if ( this.hasFocus() ) {
        	INtEditor editorPage = NtEditorWindowController.getInstance().getEditorDelegate();
            if ( editorPage.getTextUnitInputStyleBar() != null && NtTextUnitInputStyleBar.beTextUnitInputStyleBarShown()) {
                ( editorPage.getTextUnitInputStyleBar() ).updateDefaultValue(newStyls);
            }
        }
        // While editing, changes are sent as editing data, and only if that is enabled. Otherwise
        // the whole unit's data is sent.
        if(editing ){
            if( this.enableSendTextUnitEdittingData() )
                this.sendTextUnitEdittingData() ;
        }else{
            this.sendTextUnitData() ;
        }
    }
	
	@Override
	public void pageActivated(DfPageController pageController)
	{
		super.pageActivated(pageController);
	}
    
	@Override
	public void pageDeactivating(DfPageController pageController)
	{
        super.pageDeactivating(pageController);
        
        // The unit is removed from the state manager first. Then, if it was still being edited,
        // its final data is sent.
        UnTextUnitStateManager.sharedInstance().removeTextUnitInPage(this) ;
        
        if(this.editing){
            this.sendTextUnitData() ;
        }
    }
    
    @Override
    public void onViewportSizeChanged( CmContext pos )
    {
    	if( this.editing && ControllerContext.MediaType.MEDIATYPE_NONE == this.mediaType         //コンテンツ以外
    		&& NtDocument.EditMode.EDITMODE == this.editMode) {   // 編集モード
    		// A viewport size change during in-place editing in edit mode rechecks caret
    		// visibility at the selection end and asks for its frame to be brought into view.
    		this.setNeedsCheckCaretHideOrNot( this.getTextModel().getSelectedTextRange().getEnd(), true );
    	}
    }
    
    @Override
    public void setNeedsCheckCaretHideOrNot( TextPosition positionToView )
    {
    	this.setNeedsCheckCaretHideOrNot( positionToView, false );
    }
    
    private void setNeedsCheckCaretHideOrNot( TextPosition positionToView, boolean frameToView )
    {
    	this.setNeedsCheckCaretHideOrNot( positionToView, frameToView, false );
    }

    private void setNeedsCheckCaretHideOrNot(final TextPosition positionToView, final boolean frameToView, boolean forceImmediate) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                // The unit may be torn down before a deferred action runs, so the action does
                // nothing once _alive is false.
                if (_alive) {
                    // First bring the whole unit frame into view, then the caret. The caret scroll
                    // runs last so it wins when both are requested.
                    if (frameToView) {
                        if (!caretNotHide()) {
                            RectF frameRect = new RectF(0, 0, _sprite.getWidth(), _sprite.getHeight());
                            if (!inVisibleViewRect(frameRect)) {
                                scrollRectToVisible(frameRect, false);
                            }
                        }
                    }
                    if (!caretNotHide()) {
                        // キャレットの位置が見えるようにスクロールする。
                        scrollRectToVisible(getTextModel().caretRectInWholeViewForPosition(positionToView), false);
                    }
                }
            }
        };

        // While the line table still needs rebuilding, caret geometry is not final. The scroll
        // check is therefore deferred: to the background queue when called from the background
        // thread, otherwise to the next main-looper turn. forceImmediate skips this deferral.
        if (getTextModel().getLineTable().needsReconstruct && !forceImmediate) {
            CmTaskManager taskMan = CmTaskManager.getInstance();
            if (taskMan.isBackgroundThread()) {
                taskMan.requestRunOnBackground(action);
            } else {
                assert (taskMan.isUIThread());
                handler.post(action);
            }
        } else {
            action.run();
        }
    }

    /*
     * selectedTextRange（選択範囲）が表示されていれば、isHideCaret（キャレット非表示状態）ではない
     */
    private boolean caretNotHide() {
        boolean ret = true;
        // Queueing is switched on and the model is locked, so the selection cannot change while
        // its endpoints are measured. Both are released in reverse order in finally, even if a
        // measurement throws.
        getStage().setQueueing(true);
        getTextModel().getModelManager().lock();
        try {
            TextRange selectedTextRange = getTextModel().getSelectedTextRange();
            // With an empty selection only the caret position matters. For a range, both ends must
            // be inside the viewport; one hidden end counts as hidden.
            if (selectedTextRange.isEmpty()) {
                ret = inVisibleViewRect(getTextModel().caretRectInWholeViewForPosition(selectedTextRange.getEnd()));
            } else {
                if (!inVisibleViewRect(getTextModel().caretRectInWholeViewForPosition(selectedTextRange.getStart())) 
                        || !inVisibleViewRect(getTextModel().caretRectInWholeViewForPosition(selectedTextRange.getEnd()))) {
                    ret = false;
                }
            }
        } finally {
            getTextModel().getModelManager().unlock();
            getStage().setQueueing(false);
        }
        return ret;
    }

    public boolean inSelectedTextRect(PointF textPoint) {
        boolean ret = false;
        TextRange selectedTextRange = getSelectedTextRange();
        if (selectedTextRange != null && !selectedTextRange.isEmpty()) {
            TextPosition start = selectedTextRange.getStart();
            TextPosition end = selectedTextRange.getEnd();
            // Normalize so start is the earlier position. This relies on compareTo returning
            // exactly 1 when start is after end.
            if (1 == start.compareTo(end)) {
                start = end;
                end = selectedTextRange.getStart();
            }
            LineTable lineTable = getTextModel().getLineTable();
            int startLine = lineTable.getLineIndex(start);
            int endLine = lineTable.getLineIndex(end);
            RectF startRect = getTextModel().caretRectInWholeViewForPosition(start);
            RectF endRect = getTextModel().caretRectInWholeViewForPosition(end);
            LineInfo startLineInfo = lineTable.getLineInfoAtIndex(startLine);
            LineInfo endLineInfo;
            if (startLine == endLine) {
                endLineInfo = startLineInfo;
            } else {
                endLineInfo = lineTable.getLineInfoAtIndex(endLine);
            }
            // Stretch each endpoint's caret rect vertically to the full line height. This keeps a
            // tap anywhere on the line's height inside the hit area.
            RectF tmpRect = RectUtils.union(startRect, new RectF(startLineInfo.origin.x, startLineInfo.origin.y, startLineInfo.origin.x+startLineInfo.size.width, startLineInfo.origin.y+startLineInfo.size.height));
            startRect.top = tmpRect.top;
            startRect.bottom = tmpRect.bottom;
            RectF tmpRect2 = RectUtils.union(endRect, new RectF(endLineInfo.origin.x, endLineInfo.origin.y, endLineInfo.origin.x+endLineInfo.size.width, endLineInfo.origin.y+endLineInfo.size.height));
            endRect.top = tmpRect2.top;
            endRect.bottom = tmpRect2.bottom;
            if (startLine == endLine) {
                RectF rc = RectUtils.union(startRect, endRect);
                if (rc.contains(textPoint.x, textPoint.y)) {
                    return true;
                }
            } else if (startLine != endLine) {
                endLineInfo = lineTable.getLineInfoAtIndex(endLine);
                // On a multi-line selection, any point in the full-width band between the first
                // line's bottom and the last line's top counts as inside.
                if (startLineInfo.origin.y + startLineInfo.size.height <= textPoint.y && textPoint.y < endLineInfo.origin.y
                        && 0 <= textPoint.x && textPoint.x < getWidth()) {
                    return true;
                }
                // The first line is selected from the start position to the right edge of the
                // unit.
                if (startRect.right < getWidth()) {
                    startRect.right = getWidth();
                }
                if (startRect.contains(textPoint.x, textPoint.y)) {
                    return true;
                }
                // The last line is selected from the left edge, x = 0, up to the end position.
                endRect.left = Math.min(endRect.left, 0);
                if (endRect.contains(textPoint.x, textPoint.y)) {
                    return true;
                }
            }
        }
        return ret;
    }

    private boolean inVisibleViewRect(RectF rect) {
        Viewport vp = getViewport();
        RectF vpRect = new RectF(0, 0, vp.getWidth(), vp.getHeight());
        // A rect counts as visible only if it lies wholly inside the viewport, not merely
        // overlapping it.
        return vpRect.contains(spriteToViewPort(rect));
    }

    // テキストスプライト上の矩形を、ビューポート座標系での外接矩形に変換
    private RectF spriteToViewPort(RectF rect) {
        PointF tl = textSpriteToViewport(new PointF(rect.left, rect.top));
        PointF tr = textSpriteToViewport(new PointF(rect.right, rect.top));
        PointF bl = textSpriteToViewport(new PointF(rect.left, rect.bottom));
        PointF br = textSpriteToViewport(new PointF(rect.right, rect.bottom));
        RectF ret = new RectF();
        // All four corners are transformed and then bounded, because the sprite may be rotated or
        // flipped. For example, under a 90° rotation the transformed top-left is no longer the
        // minimum corner.
        ret.left = Math.min(Math.min(Math.min(tl.x, tr.x), bl.x), br.x);
        ret.top = Math.min(Math.min(Math.min(tl.y, tr.y), bl.y), br.y);
        ret.right = Math.max(Math.max(Math.max(tl.x, tr.x), bl.x), br.x);
        ret.bottom = Math.max(Math.max(Math.max(tl.y, tr.y), bl.y), br.y);
        return ret;
    }

    private PointF spriteToPaperSprite(PointF pos) {
        return getPageController().getPaperSprite().globalToLocal(_sprite.localToGlobal(pos));
    }

    private RectF spriteToPaperSprite(RectF rect) {
        PointF tl = spriteToPaperSprite(new PointF(rect.left, rect.top));
        PointF tr = spriteToPaperSprite(new PointF(rect.right, rect.top));
        PointF bl = spriteToPaperSprite(new PointF(rect.left, rect.bottom));
        PointF br = spriteToPaperSprite(new PointF(rect.right, rect.bottom));
        RectF ret = new RectF();
        ret.left = Math.min(Math.min(Math.min(tl.x, tr.x), bl.x), br.x);
        ret.top = Math.min(Math.min(Math.min(tl.y, tr.y), bl.y), br.y);
        ret.right = Math.max(Math.max(Math.max(tl.x, tr.x), bl.x), br.x);
        ret.bottom = Math.max(Math.max(Math.max(tl.y, tr.y), bl.y), br.y);
        return ret;
    }

    private PointF paperSpriteToTextSprite(PointF pos) {
        return _sprite.globalToLocal(getPageController().getPaperSprite().localToGlobal(pos));
    }

    /**
     * The page controller scrolls in paper-sprite coordinates, so the rect must be converted
     * first.
     */
    private void scrollRectToVisible(RectF rect, boolean animated) {
        rect = spriteToPaperSprite(rect); // PaperSpriteからの座標系に変換
        getPageController().scrollRectToVisible(rect, animated);
    }
    /**
     * Buffering is on once the list exists. Calling this again keeps any data already buffered.
     */
    private void undoSelfBufferOn() {
        if (temporaryStackedUndoDatas == null)
            temporaryStackedUndoDatas = new ArrayList<IModel>();
    }
    private void undoSelfBufferOff() {
        temporaryStackedUndoDatas = null;
    }
    private void addUndoDataToSelfBuffer(IModel undoData) {
        // Calling this while buffering is off fails, because the list is null.
        temporaryStackedUndoDatas.add(undoData);
    }
    private void cleanupUndoDataSelfBuffer() {
        temporaryStackedUndoDatas.clear();
    }
    private boolean existUndoDataInSelfBuffer() {
        return ((temporaryStackedUndoDatas != null) && (temporaryStackedUndoDatas.size() > 0)) ? true : false;
    }

    /**
     * Several buffered undo entries are merged into one. The combined undoDatas keep their order.
     * The "before" selection and task name come from the first entry that has them, and the
     * "after" selection from the last. Size-change data from line-table rebuilds is appended after
     * all buffered entries. Both sources are emptied. Returns null when nothing was collected.
     */
    private IModel joinUndoModels() {
        Map<String, Object> selectedTextRangeBefore = null;
        Map<String, Object> selectedTextRangeAfter = null;
        String taskName = null;
        List<Object> joinedUndoDatas = new ArrayList<Object>();

        if (temporaryStackedUndoDatas != null) {
            for (IModel undoModel : temporaryStackedUndoDatas) {
                List<Object> undoDatas = undoModel.getPropertyAsList("undoDatas");
                joinedUndoDatas.addAll(undoDatas);

                if (selectedTextRangeBefore == null) {
                    Map<String, Object> listTmp = undoModel.getPropertyAsDictionary("undoSelectedTextRangeBefore");
                    if (listTmp != null) selectedTextRangeBefore = listTmp;
                }
                Map<String, Object> listTmp = undoModel.getPropertyAsDictionary("undoSelectedTextRangeAfter");
                if (listTmp != null) selectedTextRangeAfter = listTmp;

                if (taskName == null) {
                    taskName = undoModel.getPropertyAsString("taskName");
                }
            }
            temporaryStackedUndoDatas.clear();
        }

        // 行テーブル再作成によるサイズ変更分のundoデータも合成する。
        joinedUndoDatas.addAll(undoDatasForChangeUnitSizeByRemakeLineTable);
        undoDatasForChangeUnitSizeByRemakeLineTable.clear();

        IModel ret = null;
        if (joinedUndoDatas.size() > 0) {
            // The type and version must match what UndoPerformer.checkUndoModelVersion accepts
            // ("textUnitUndo", version 2). Otherwise the entry is rejected on undo.
            ret = UndoPerformer.makeNewUndoModelForController(this, "textUnitUndo", 2);
            ret.setProperty("undoDatas", joinedUndoDatas);
            ret.setProperty("undoSelectedTextRangeBefore", selectedTextRangeBefore);
            ret.setProperty("undoSelectedTextRangeAfter", selectedTextRangeAfter);
            ret.setProperty("taskName", taskName);
        }
        return ret;
    }

    // 内部バッファUndoデータをアプリUndoに登録する。
    private void addUndoDataInSelfBufferToAppUndo() {
        IModel undoModel = joinUndoModels();
        if (undoModel != null) {
            EditContext ctxt = beginEdit(null);
            ctxt.addUndo(undoModel, true);
            endEdit(ctxt);
        }
    }

    @Override
    public void didEndMakingLineTable() {
        // While an IME composition is in progress the buffer is kept, so the whole composition
        // becomes a single undo step once it ends.
        if (!isInComposition()) {
            addUndoDataInSelfBufferToAppUndo();
        }

        if (enableSendTextUnitEdittingData()) {
            sendTextUnitEdittingData();
        }
    }

    @Override
    public void willUndoOrRedo(boolean isUndo) {
        // 内部バッファに残っているundoデータを統合して、先に取り消しておく。
        if (existUndoDataInSelfBuffer()) {
            IModel undoModel = joinUndoModels();
            if (undoModel != null) {
                performTextEditUndoOrRedo(true, undoModel);
            }
            cleanupUndoDataSelfBuffer();
        }
    }

    @Override
    public void didUndoOrRedo(boolean isUndo) {
        // 保留していた共有送信をUIスレッドで行う。
        if (_delayShareSendAfterUndoOrRedo) {
            _delayShareSendAfterUndoOrRedo = false;
            CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                @Override
                public void run() {
                    shareSendTextUnitData();
                }
            });
        }
    }
    @Override
    public boolean isVisibleHotSpots() {
        // Hotspots are shown while focused, or in view mode when no media type is set.
        return hasFocus() ||
               (NtDocument.EditMode.VIEWMODE == editMode
                 && ControllerContext.MediaType.MEDIATYPE_NONE == mediaType);
    }

    private String hotspotURLStringFromPoint(PointF textPoint) {
        String retURL = null;
        if (hotSpotLocations != null && hotSpotLocations.size() > 0) {
            for (HotSpotLocation hsl : hotSpotLocations) {
                if (hsl.rectsContainsPoint(textPoint)) {
                    retURL = getTextModel().getStringWsArrayObject()
                            .substringWithRange(HotSpotUtil.rangeForSubString(hsl.range), false).toString();
                    // check scheme
                    if (-1 == retURL.indexOf(":")) {
                        retURL = String.format("mailto:%s", retURL);
                    }
                    break;
                }
            }
        }
        return retURL;
    }

    @Override
    public String linkHitTest(PointF point) {
        String ret = null;
        if (isVisibleHotSpots()) {
            ret = hotspotURLStringFromPoint(point);
        }
        return ret;
    }

    public boolean isInComposition() {
        return (composingSpan != null);
    }

    @Override
    public TextRange getComposingSpan() {
        return composingSpan;
    }

    @Override
    public void setComposingSpan(TextRange ls) {
        // Only a real change (identity or equals) triggers a redraw and command updates. A null
        // span does not equal a non-null one.
        if (ls != composingSpan && (ls == null || !ls.equals(composingSpan))) {
            composingSpan = ls;
            setNeedsDisplay();
            // Undo系コマンドのグレーアウト制御
            NtCommandManager cm = NtEditorWindowController.getInstance().getCommandManager();
            // Undo, redo and font size stay disabled while composing, so they cannot change the
            // text under an active composition.
            if (composingSpan != null) {
                cm.enableCommand(NtCommand.CMD_UNDO, NtCommandManager.Grayout.DISABLE);
                cm.enableCommand(NtCommand.CMD_REDO, NtCommandManager.Grayout.DISABLE);
                // フォントの大小ボタンをグレーアウト制御
                cm.enableCommand(NtCommand.CMD_FONTSIZE_BIGGER, NtCommandManager.Grayout.DISABLE);
                cm.enableCommand(NtCommand.CMD_FONTSIZE_SMALLER, NtCommandManager.Grayout.DISABLE);
            } else {
                cm.enableCommand(NtCommand.CMD_UNDO, NtCommandManager.Grayout.AUTO);
                cm.enableCommand(NtCommand.CMD_REDO, NtCommandManager.Grayout.AUTO);
                // フォントの大小ボタンをグレーアウト制御
                cm.enableCommand(NtCommand.CMD_FONTSIZE_BIGGER, NtCommandManager.Grayout.AUTO);
                cm.enableCommand(NtCommand.CMD_FONTSIZE_SMALLER, NtCommandManager.Grayout.AUTO);
            }
            INtEditor ed = getEditorDelegate();
            NtTextUnitInputStyleBar tuisb = (ed != null) ? ed.getTextUnitInputStyleBar() : null;
            if (tuisb != null) {
                tuisb.checkControlEnable();
            }
        }
    }

    @Override
    public void setQueueing(boolean onoff) {
        getStage().setQueueing(onoff);
    }

    @Override
    public boolean requestCursorUpdates(int cursorUpdateRequest) {
        // The bit values match InputConnection.CURSOR_UPDATE_IMMEDIATE (1) and
        // CURSOR_UPDATE_MONITOR (2).
        final int UPDATE_IMMEDIATE = (1 << 0);
        final int UPDATE_MONITOR = (1 << 1);

        if ((cursorUpdateRequest & UPDATE_IMMEDIATE) != 0) {
            updateImeCaretPos();
        }

        // Monitoring is re-set on every request, so a request without the monitor bit turns it
        // off.
        _monitorCaretPos = ((cursorUpdateRequest & UPDATE_MONITOR) != 0);
        return true;
    }

    private void notifyImeCaretPos() {
        if (_monitorCaretPos) {
            updateImeCaretPos();
        }
    }

    private void updateImeCaretPos() {
        // 変換中なら変換範囲の先頭、それ以外は選択範囲の先頭の行情報を求める
        TextPosition caret = (composingSpan != null) ? composingSpan.getStart() : getSelectedTextRange().getStart();
        TextModel text = getTextModel();
        LineTable lineTable = text.getLineTable();
        RectF rectInfo = lineTable.getRectOfTextPosition(caret, text);
        LineInfo lineInfo = lineTable.getLineInfoAtPosition(caret);

        float corx = rectInfo.left;
        float cory = lineInfo.origin.y;
        float baseline = lineInfo.baseline;
        float lineHeight = lineInfo.size.height;

        // テキストスプライト座標系からビューポート座標系への変換
        Matrix midx = _sprite.getGlobalMatrix();
        midx.postConcat(getStage().getStageMatrix());
        midx.postConcat(getViewport().getViewportMatrix());

        // screen座標系に変換
        int[] wpos = new int[2];
        getViewport().getLocationOnScreen(wpos);
        midx.postTranslate(wpos[0], wpos[1]);

        // 文字ごとの矩形は渡さない
        RectF[] charRect = null;
        CursorInfoUpdater.updateCursor(_viewForSI, midx, corx, cory, baseline, lineHeight, charRect);
    }

    public static UnTextUnit getFocusedTextUnit() {
        NtEditorWindowController ewc = NtEditorWindowController.getInstance();
        NtDocument doc = (ewc != null) ? ewc.getDocument() : null;
        NtNoteController nc = (doc != null) ? doc.getMainSheet() : null;
        Object unit = (nc != null) ? nc.getFocusUnit() : null;
        
        // Any other focused unit type, or a missing editor, document or sheet, yields null.
        unit = unit instanceof UnTextUnit ? (UnTextUnit)unit : null;
        return (UnTextUnit)unit;
    }

    /**
     * SoftwareInputのビューにフォーカスし、SoftwareInputを表示する
     */
    public void focusToViewForSoftInputAndShowSoftInput() {
        focusToViewForSoftInputAndShowSoftInput(false);
    }
    public void focusToViewForSoftInputAndShowSoftInput(boolean dontDoAnythingIfFocused) {
        final View v = getViewForSoftInput();
        // With dontDoAnythingIfFocused set, an already focused view is left untouched.
        if(!dontDoAnythingIfFocused || !v.isFocused()){
            v.requestFocus();
            // With the Mazec IME, input is started directly here using an EditorInfo like the one
            // onCreateInputConnection receives.
            if (NtMazecImsManager.isUseMazec()) {
                // onCreateInputConnectionで渡されるEditorInfoを作成して、
                // startInputを呼ぶ。
                EditorInfo editorInfo = new EditorInfo();
                editorInfo.packageName = "";
                NtMazecImsManager.getInstance().startInput(
                        ((ViewForSoftInput) v).createInputConnection(editorInfo),
                        editorInfo);
            }

            // 次のRunLoopでSoftwareInputを表示する。
            CmTaskManager.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The view is fetched again when the posted task runs, and nothing is shown if
                    // it is null by then.
                    View softInputView = getViewForSoftInput();
                    if (softInputView != null) {
                        NtEditorWindowController ewc = NtEditorWindowController.getInstance();
                        ewc.showSoftInput(softInputView);
                    }
                }
            });
        }
    }

    public void updateInputStyleBar() {
        updateInputStyleBar(EnumSet.allOf(Attributes.PropertyFlag.class), true);
    }
    private void updateInputStyleBar(EnumSet<Attributes.PropertyFlag> updateAttrFlag) {
        updateInputStyleBar(updateAttrFlag, false);
    }
    private void updateInputStyleBar(EnumSet<Attributes.PropertyFlag> updateAttrFlag, boolean immediately) {
        // Cancelling the pending runnable and posting a new one must happen as one step. Otherwise
        // a concurrent caller could post a second runnable, or drop flags between the read and the
        // reset.
        synchronized (_updateInputStyleBarLock) {
            // first cancel pending runnable
            EnumSet<Attributes.PropertyFlag> canceledUpdateAttrFlg = EnumSet.noneOf(Attributes.PropertyFlag.class);
            if (_updateInputStyleBarRunnable != null) {
                // Keep the flags of the update being cancelled so they can be merged into the new
                // request below.
                canceledUpdateAttrFlg = _inputStyleBarUpdateAttrFlag;

                handler.removeCallbacks(_updateInputStyleBarRunnable);
                _updateInputStyleBarRunnable = null;
            }
            // Clear this even when the bar is hidden, so stale flags are not carried into the next
            // call.
            _inputStyleBarUpdateAttrFlag = null;
            // then, if input style bar is visible, update it
            if (NtTextUnitInputStyleBar.beTextUnitInputStyleBarShown()) {
                _updateInputStyleBarRunnable = new Runnable() {
                    public void run() {
                        timerUpdateInputStyleBar();
                    }
                };
                _inputStyleBarUpdateAttrFlag = updateAttrFlag;
                // Pending flags from a cancelled update are merged in, so an update that is
                // coalesced away never loses its flags. Note that this mutates the caller's set,
                // so the caller must pass a set it owns. The public overload always builds a fresh
                // allOf set.
                _inputStyleBarUpdateAttrFlag.addAll(canceledUpdateAttrFlg);
                if (!immediately) {
                    // Delay by 10 ms so a burst of attribute changes collapses into a single bar
                    // refresh.
                    handler.postDelayed(_updateInputStyleBarRunnable, 10);
                } else {
                    // This runs on the caller's thread and still holds the lock. The runnable
                    // stays referenced, so a later call will still try to remove it from the
                    // handler.
                    timerUpdateInputStyleBar();
                }
            }
        }
    }

    private enum SpellCheckCmdId {
        NotReplace,
        Replace,
    }
    /**
     * Applies the style-bar refresh queued in _inputStyleBarUpdateAttrFlag. The flags are taken
     * and cleared under _updateInputStyleBarLock, so one call consumes every flag queued since the
     * last run; a second call with nothing queued returns at once.
     */
    private void timerUpdateInputStyleBar() {
        EnumSet<Attributes.PropertyFlag> updateAttrFlag = null;
        synchronized (_updateInputStyleBarLock) {
            if (null == _inputStyleBarUpdateAttrFlag) {
                return;
            }
            updateAttrFlag = _inputStyleBarUpdateAttrFlag;
            // Clearing the pending runnable here lets the next attribute change schedule a fresh
            // refresh instead of assuming one is still queued.
            _updateInputStyleBarRunnable = null;
            _inputStyleBarUpdateAttrFlag = null;
        }

        INtEditor editor = getEditorDelegate();
        if (null != editor) {
            NtTextUnitInputStyleBar bar = editor.getTextUnitInputStyleBar();
            if (null != bar) {
                bar.clearModifiedFlag();
                TextRange selectedRange = getTextModel().getSelectedTextRange();
                boolean hasSelected = !selectedRange.isEmpty();
                bar.setSelectedStateTextKind(hasSelected ? getTextModel().textKindInRange(null) : EnumSet.noneOf(TextKind.class));

                // Starts empty and is filled by getAttributesInRange with the flags whose value is
                // the same across the whole selection. A flag left out means the selection is
                // mixed, and the bar then shows a neutral value.
                EnumSet<Attributes.PropertyFlag> attrMask = EnumSet.noneOf(Attributes.PropertyFlag.class);
                Attributes attr;
                if (hasSelected) {
                    attr = getTextModel().getAttributesInRange(selectedRange, attrMask);
                } else {
                    attr = getTextModel().getAttributeForInsertTextOrStroke(false);
                }
                StringAttributes strAttr = CmUtils.as(attr, StringAttributes.class);

                Float updateFontSize = null;
                boolean updateFontSizeIsDefault = false;
                Boolean updateFontBold = null;
                Boolean updateFontItalic = null;
                Boolean updateFontUnderLine = null;
                Boolean updateFontStrikeThrough = null;
                Integer updateTextColor = null;
                boolean updateTextColorIsDefault = false;
                Integer updateBackgroundColor = null;
                boolean updateUseBackgroundColor = false;

                if (updateAttrFlag.contains(Attributes.PropertyFlag.FontSize)) {
                    // Mixed sizes in the selection are shown as 0.0f. With no selection and no
                    // explicit size, the model default is shown and flagged as default.
                    if (hasSelected && !attrMask.contains(Attributes.PropertyFlag.FontSize)) {
                        updateFontSize = 0.0f;
                    } else if (null != attr && attr.isUseFontSize()) {
                        updateFontSize = attr.getFontSize();
                    } else {
                        updateFontSize = getTextModel().getDefaultStringAttributes().getFontSize();
                        updateFontSizeIsDefault = true;
                    }
                }
                if (updateAttrFlag.contains(Attributes.PropertyFlag.FontWeight)) {
                    if (hasSelected && !attrMask.contains(Attributes.PropertyFlag.FontWeight)) {
                        updateFontBold = false;
                    } else {
                        if (null != attr) {
                            updateFontBold = attr.isBold();
                        } else {
                            updateFontBold = false;
                        }
                    }
                }
                if (updateAttrFlag.contains(Attributes.PropertyFlag.Italic)) {
                    // Italic is read only from StringAttributes, so any other Attributes subtype,
                    // or a null attr, shows as not italic.
                    if (null == strAttr) {
                        updateFontItalic = false;
                    } else if (hasSelected && !attrMask.contains(Attributes.PropertyFlag.Italic)) {
                        updateFontItalic = false;
                    } else {
                        updateFontItalic = strAttr.isItalic();
                    }
                }
                if (updateAttrFlag.contains(Attributes.PropertyFlag.Underline)) {
                    if (hasSelected && !attrMask.contains(Attributes.PropertyFlag.Underline)) {
                        updateFontUnderLine = false;
                    } else if (null != attr) {
                        updateFontUnderLine = attr.isUnderline();
                    } else {
                        updateFontUnderLine = false;
                    }
                }
                if (updateAttrFlag.contains(Attributes.PropertyFlag.Strikeout)) {
                    if (hasSelected && !attrMask.contains(Attributes.PropertyFlag.Strikeout)) {
                        updateFontStrikeThrough = false;
                    } else if (null != attr) {
                        updateFontStrikeThrough = attr.isStrikeout();
                    } else {
                        updateFontStrikeThrough = false;
                    }
                }

                if (updateAttrFlag.contains(Attributes.PropertyFlag.Color)) {
                    if (hasSelected && !attrMask.contains(Attributes.PropertyFlag.Color)) {
                        // Fully transparent black (argb 0,0,0,0) marks a mixed text colour in the
                        // selection.
                        updateTextColor = Color.argb(0, 0, 0, 0);
                    } else if (null != attr && attr.isUseColor()) {
                        updateTextColor = attr.getColor().getUIColor();
                    } else {
                        updateTextColor = getTextModel().getDefaultStringAttributes().getColor().getUIColor();
                        updateTextColorIsDefault = true;
                    }
                }
                if (updateAttrFlag.contains(Attributes.PropertyFlag.BackgroundColor)) {
                    if (hasSelected && !attrMask.contains(Attributes.PropertyFlag.BackgroundColor)) {
                        // Mixed background colours are also shown as transparent black, but with
                        // the background still marked as used. The "none" case below uses
                        // transparent white with used = false, so the two stay distinguishable.
                        updateBackgroundColor = Color.argb(0, 0, 0, 0);
                        updateUseBackgroundColor = true;
                    } else if (null != attr && attr.isUseBackgroundColor()) {
                        updateBackgroundColor = attr.getBackgroundColor().getUIColor();
                        updateUseBackgroundColor = true;
                    } else {
                        updateBackgroundColor = Color.argb(0, 255, 255, 255);
                        updateUseBackgroundColor = false;
                    }
                }

                // Only the properties named in the queued flags are pushed to the bar; the others
                // keep whatever the bar already shows.
                if (null != updateFontSize) {
                    bar.setFontSize(updateFontSize, updateFontSizeIsDefault);
                }
                if (null != updateFontBold) {
                    bar.setFontBold(updateFontBold);
                }
                if (null != updateFontItalic) {
                    bar.setFontItalic(updateFontItalic);
                }
                if (null != updateFontUnderLine) {
                    bar.setFontUnderline(updateFontUnderLine);
                }
                if (null != updateFontStrikeThrough) {
                    bar.setFontStrikeThrough(updateFontStrikeThrough);
                }
                if (null != updateTextColor) {
                    bar.setTextColor(updateTextColor, updateTextColorIsDefault);
                }
                if (null != updateBackgroundColor) {
                    bar.setTextBackgroundColor(updateBackgroundColor, updateUseBackgroundColor);
                }
            }
        }
    }

    @Override
    public Attributes overrideAttributesByStyleBar(Attributes attr) {
        // Without an editor the attributes pass through unchanged. With one, the bar's current
        // settings override them.
        INtEditor editorActivity = NtEditorWindowController.getInstance().getEditorDelegate();
        if (null != editorActivity) {
            return editorActivity.getTextUnitInputStyleBar().overrideAttributes(attr);
        } else {
            return attr;
        }
    }



    public Attributes GetAttributesInRange(TextRange range) {
        return getTextModel().getAttributesInRange(range);
    }

    public float GetDefaultFontSize() {
        return getTextModel().getDefaultStringAttributes().getFontSize();
    }



    // インプットスタイルバーの表示／非表示
    private void commandTextInputStyleBar() {
        NtTextUnitInputStyleBar.toggleShowSetting();
    }

    // -------------------------------------------------------------------------
    // テキストユニットの設定

    static public int getTextUnitOption() {
        // A negative value means the option has not been loaded yet. It is read lazily from user
        // defaults once and cached for the process.
        if (s_textUnitOption < 0) {
            s_textUnitOption = NtUserDefaults.getInstance().getIntValue("MMJTextUnitOption", UnTextUnitOption.UnTextUnitOption_None.toIntValue());
        }
        return s_textUnitOption;
    }

    static public void setTextUnitOption(int textUnitOption) {
        // Writes to user defaults only when the value really changes.
        if (s_textUnitOption != textUnitOption) {
            s_textUnitOption = textUnitOption;
            NtUserDefaults.getInstance().setValue("MMJTextUnitOption", s_textUnitOption);
        }
    }

    static public boolean isEnableFlagTextUnitOption(UnTextUnitOption textUnitOptionFlag) {
        int textUnitOption = getTextUnitOption();
        // The options are bit flags. UnTextUnitOption_None is 0, so testing it always returns
        // false.
        return (0 != (textUnitOptionFlag.toIntValue() & textUnitOption));
    }

    static public void setEnableFlagTextUnitOption(boolean enable, UnTextUnitOption textUnitOptionFlag) {
        int textUnitOption = getTextUnitOption();
        if (enable) {
            if (0 == (textUnitOptionFlag.toIntValue() & textUnitOption)) {
                textUnitOption |= textUnitOptionFlag.toIntValue();
            }
        } else {
            if (0 != (textUnitOptionFlag.toIntValue() & textUnitOption)) {
                textUnitOption &= ~textUnitOptionFlag.toIntValue();
            }
        }
        setTextUnitOption(textUnitOption);
    }

    //
    // ドロップシャドウ表示の設定
    //
    static public boolean getDispTextUnitDropShadow() {
        // The stored flag means "hide", so the display setting is its negation.
        return !isEnableFlagTextUnitOption(UnTextUnitOption.UnTextUnitOption_HideDropShadow);
    }

    //
    // ドロップシャドウ表示の設定
    //
    static public void setDispTextUnitDropShadow(boolean disp) {
        boolean newSetting = !disp;
        boolean oldSetting = isEnableFlagTextUnitOption(UnTextUnitOption.UnTextUnitOption_HideDropShadow);
        if (oldSetting != newSetting) {
            // After the flag is stored, the new hide setting is broadcast to the current page's
            // descendants so existing text units update their shadows right away.
            setEnableFlagTextUnitOption((newSetting ? true : false), UnTextUnitOption.UnTextUnitOption_HideDropShadow);

            NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
            if (null != editorViewController) {
                NtNoteController noteController = editorViewController.getMainSheet();
                if (null != noteController) {
                    NtTextUnitDropShadowStateChangeEventContext context = NtTextUnitDropShadowStateChangeEventContext.eventWithHideSetting(newSetting);
                    noteController.getCurrentPage().broadcastEventToDescendent(context, false);
                }
            }
        }
    }


    /** spell check が利用可能か問い合わせる
     *  端末によっては対応していない場合もあるので、調べてみないとわからない。 */
    static public boolean isSpellCheckAvailable() {
        boolean ret = false;
        if (NtFeatureManager.getInstance().isAvailable(NtFeature.TextSpellCheck)) {
            // 該当端末で利用可能かは、使ってみないと分からない
            SpellCheckerSession scs = newSpellCheckerSession(_scslForSpellCheckAvailable);
            ret = (scs != null);
            if (ret) {
                scs.close();
            }
        }

        return ret;
    }

    /** spell check オブジェクトの生成
        対応していない場合は、nullを返すことがある */
    static public SpellCheckerSession newSpellCheckerSession(SpellCheckerSession.SpellCheckerSessionListener scsl) {
        // Only one session is kept in the static field; any previous one is closed before a new
        // one is made.
        if (_spellCheckerSession != null) {
            _spellCheckerSession.close();
        }
        _spellCheckerSession = null;

        // Spell checker sessions are requested only on API 16 and above. On lower versions the
        // method always returns null.
        if (android.os.Build.VERSION_CODES.JELLY_BEAN <= android.os.Build.VERSION.SDK_INT) {
            TextServicesManager tsm = (TextServicesManager)CmUtils.getApplicationContext().getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE);

            _spellCheckerSession = tsm.newSpellCheckerSession(
                                        null,
                                        null,
                                        scsl,
                                        true);

            // 取得できなければ英語で再試行する
            if (_spellCheckerSession == null) {
                // Falls back to an English session with the referToSpellCheckerLanguageSettings
                // flag off when the default-language request gives nothing.
                _spellCheckerSession = tsm.newSpellCheckerSession(
                                            null,
                                            Locale.ENGLISH,
                                            scsl,
                                            false);
            }
        }

        // With no session, checking while typing is forced off. Otherwise the saved preference is
        // reloaded, but only while the flag is currently off.
        if (_spellCheckerSession == null) {
            if (_checkSpelling) {
                _checkSpelling = false;
            }
        } else if (!_checkSpelling) {
            // 保存設定を読み出す
            _checkSpelling = NtUserDefaults.getInstance().getBoolValue("MMJTextUnitAutoSpellCheck", false);
        }

        return _spellCheckerSession;
    }

    static public boolean isCheckSpellingWhenTyping() {
        return _checkSpelling;
    }

    static public void setCheckSpellingWhenTyping(boolean checkSpelling) {
        // When the TextSpellCheck feature is unavailable the call is ignored, and neither the flag
        // nor the preference changes.
        if (NtFeatureManager.getInstance().isAvailable(NtFeature.TextSpellCheck)) {
            if (_checkSpelling != checkSpelling) {
                _checkSpelling = checkSpelling;

                NtUserDefaults userDefaults = NtUserDefaults.getInstance();
                userDefaults.setValue("MMJTextUnitAutoSpellCheck", _checkSpelling);
            }

        }
    }

    @Override
    public void checkSpellingAt(TextPosition positionEdited, final IAction1<List<HotSpotLocation>> onCompletedAction) {
        // スペルチェック実行
        HotSpotUtil.spellCheck(getTextModel().getStringWsArrayObject(), positionEdited, new IAction1<List<HotSpotLocation>>() {

            @Override
            public void perform(List<HotSpotLocation> spellCheckErrors) {
                // 編集位置近辺のハイライトに絞り込み
                for (HotSpotLocation hotspotLocation : spellCheckErrors) {
                    TextRange range = hotspotLocation.range;
                    range.setEnd(getTextModel().positionFromPosition(range.getEnd(), 1));
                }
                int count = spellCheckErrors.size();
                // Goes backwards so that removing by index does not shift the entries still to be
                // visited.
                for (int ix = count - 1; ix >= 0; --ix) {
                    HotSpotLocation hotspotLocation = spellCheckErrors.get(ix);
                    if (!hotspotLocation.range.contains(positionEdited)) {
                        spellCheckErrors.remove(ix);
                    }
                }

                // ハイライト表示
                count = spellCheckErrors.size();
                List<TextRange> ranges = new ArrayList<TextRange>(count);
                for (HotSpotLocation hotspotLocation : spellCheckErrors) {
                    ranges.add(hotspotLocation.range);
                }
                // Only errors that cover the edited position are marked. Marks already present
                // elsewhere are left as they are.
                putSpellErrorMarkToTextAttributes(ranges);

                if (onCompletedAction != null) {
                    onCompletedAction.perform(spellCheckErrors);
                }
            }

        });
    }

    private void putSpellErrorMarkToTextAttributes(List<TextRange> rangeArray) {
        MutableStringAttributes attributes = new MutableStringAttributes();
        attributes.setSpellErrorMark(true);
        for (TextRange range : rangeArray) {
            getTextModel().putTextAttributesCore(attributes,
                                                 EnumSet.of(Attributes.PropertyFlag.SpellErrorMark),
                                                 null,
                                                 null,
                                                 EnumSet.noneOf(StrokeStyleOverwriteFlag.class),
                                                 range);
        }
    }

    @Override
    public void removeSpellErrorLocations(TextPosition pos) {
        TextModel textModel = getTextModel();
        StringWithStrokesArray swsArray = textModel.getStringWsArrayObject();
        StringAttributes attr = CmUtils.as(swsArray.attributesAt(pos), StringAttributes.class);
        // If the character at pos carries no mark, the one just before it is tried as well, which
        // covers a caret sitting right after a marked word.
        if (attr == null || !attr.isSpellErrorMark()) {
            pos = textModel.positionFromPosition(pos, -1);
            attr = CmUtils.as(swsArray.attributesAt(pos), StringAttributes.class);
        }
        if (attr != null && attr.isSpellErrorMark()) {
            TextRange spellErrorRange = swsArray.rangeForSameAttributes(attr, EnumSet.of(Attributes.PropertyFlag.SpellErrorMark), pos);
            if (spellErrorRange != null) {
                MutableStringAttributes newAttr = new MutableStringAttributes();
                newAttr.setSpellErrorMark(false);
                // The range for the shared mark is widened by one at the end, as in
                // checkSpellingAt, before the mark is cleared.
                TextPosition endPos = textModel.positionFromPosition(spellErrorRange.getEnd(), 1);
                TextRange rangeToClear = new TextRange(spellErrorRange.getStart(), endPos);
                textModel.putTextAttributesCore(newAttr,
                                                EnumSet.of(Attributes.PropertyFlag.SpellErrorMark),
                                                null,
                                                null,
                                                EnumSet.noneOf(StrokeStyleOverwriteFlag.class),
                                                rangeToClear);
            }
        }
    }

    private void appearContextMenuForSpellCheck(final HotSpotLocationForSpellCheck hotspotLoc) {

        ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
        // A null location or an empty suggestion list gives a single "no suggestion" item, which
        // does nothing when chosen.
        if (hotspotLoc == null || hotspotLoc.suggestions == null || hotspotLoc.suggestions.size() == 0) {
            menus.add(new UiMenuItem(SpellCheckCmdId.NotReplace, null, R.string.TEXT_SPELLCHECK_MSG_NO_SUGGESTION));
        } else {
            for (String suggestStr : hotspotLoc.suggestions) {
                menus.add(new UiMenuItem(SpellCheckCmdId.Replace, suggestStr, suggestStr));
            }
        }

        MenuEventListener menuEventListener = new MenuEventListener() {
            @Override
            public void onSelect(View view, Object index, Object options) {
                // Selecting any item closes the menu; only Replace items change the text.
                _visibleContextMenu = false;
                switch ((SpellCheckCmdId)index) {
                case Replace:
                    replaceSpellCheckError(hotspotLoc, (String)options);
                    break;
                }
            }
        };

        appearContextMenuInPosition(menus, menuEventListener);
    }

    private void replaceSpellCheckError(HotSpotLocationForSpellCheck hotspotLoc, String suggestStr) {
        TextModel textModel = getTextModel();
        TextPosition endPos = textModel.positionFromPosition(hotspotLoc.range.getEnd(), 1);
        TextRange replaceRange = new TextRange(hotspotLoc.range.getStart(), endPos);
        // Replacement is done by selecting the error range and inserting over it, so it goes
        // through the normal insert path.
        textModel.setSelectedTextRange(replaceRange);
        textModel.insertText(suggestStr);
    }

    /**
     * テキストユニットデータの送信。
     * 入力確定した内容を送信する。
     *
     */
    public void sendTextUnitData() {
        stopSendToCollaboTimer();
        sendTextDataDirection(true);
    }

    /**
     * テキストユニット編集中データの送信。
     * 編集中の内容を送信する。
     *
     */
    public void sendTextUnitEdittingData() {
        // Any pending delayed send is cancelled first, so only the latest edit is sent after 500
        // ms.
        stopSendToCollaboTimer();
        if (enableSendTextUnitEdittingData()) {
            _timerForSendToCollabo = new Timer();
            _timerForSendToCollabo.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTimerSendToCollabo();
                }
            }, 500);
        }
    }

    private void stopSendToCollaboTimer() {
        if (null != _timerForSendToCollabo) {
            _timerForSendToCollabo.cancel();
            _timerForSendToCollabo = null;
        }
    }

    private void onTimerSendToCollabo() {
        stopSendToCollaboTimer();
        sendTextDataDirection(false);
    }

    private boolean enableSendTextUnitEdittingData() {
        // Always false, so sendTextUnitEdittingData never starts the timer and only cancels it.
        return false; // 入力確定以外の状態では送信しない
    }



    // 入力確定後、変更があれば送信する
    private void sendTextDataDirection(boolean endEdit) {
        // Sends only when the edit is committed, no IME composition is open, and something has
        // changed since the last send. The modified flag is cleared only after a send actually
        // happens.
        if ( endEdit && !isInComposition() &&  _collaboModified) {

            NsDirectionManager directionManager = getSendDirectionManager();
            if (null != directionManager) {
                UnTextUnitDirectionData directionData = (UnTextUnitDirectionData)UnTextUnitDirectionData.newDirectionDataWithTextModel(getTextModel());

                // endEdit is always true here, so the direction is sent as not disposable.
                sendTextUnitDirectionData(directionData, directionManager, (!endEdit), true);
                _collaboModified = false;
            }
        }
    }

    /**
     * テキストユニットのディレクションを送信する
     */
    private void sendTextUnitDirectionData(UnTextUnitDirectionData directionData, NsDirectionManager directionManager, boolean disposable, boolean sendBack) {
        directionManager.sendDirection(directionData.getDirection(), getDirectionHandlerID(), disposable, sendBack);
		// TextModel対象のDirectionなら切り離し、それ以外は破棄する
		if (UnTextUnitDirectionData.isTargetTextModelDirection(directionData.getDirection())) {
			directionData.detachDirection();
		} else {
			directionData.destroy();
		}
    }

    private void registerCollaboHandler() {
        // The _registerCollabo guard stops the handler from being registered twice. The flag is
        // set only when a direction manager exists.
        if (! _registerCollabo && isDirectable()) {
            NsDirectionManager directionManager = getAppFrame().getDirectionManager();
            if (null != directionManager) {
                directionManager.registerHandler(this);
                _registerCollabo = true;
            }
        }
    }

    private void unregisterCollaboHandler() {
        // Unregisters only what was registered. If the unit is no longer directable, the flag
        // stays set.
        if (_registerCollabo && isDirectable()) {
            NsDirectionManager directionManager = getAppFrame().getDirectionManager();
            if (null != directionManager) {
                directionManager.unregisterHandler(this);
                _registerCollabo = false;
            }
        }
    }

    private NsDirectionManager getSendDirectionManager() {
        // Returns null when the unit is not directable or has no model, and callers then send
        // nothing.
        return (isDirectable() && null != getModel()) ? getAppFrame().getDirectionManager() : null;
    }

    @Override
    public String getDirectionHandlerID() {
        // The unit id is used as the handler id, so directions are routed per text unit.
        return getUnitId();
    }

    /**
     * ソフトウェアキーボードからの入力を受けるための View
     *
     */
    public class ViewForSoftInput extends View {

        public ViewForSoftInput(Context context) {
            super(context);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

            InputConnection ic;
            if (NtMazecImsManager.isUseMazec()) {
                ic = null;
            } else {
                ic = createInputConnection(outAttrs);
            }

            return ic;
        }

        public TUInputConnection _ic;

        public InputConnection createInputConnection(EditorInfo outAttrs) {

            outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
            outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE;
            //mazec API 用のパラメータ
            outAttrs.privateImeOptions = "com.zenvitec.mazec-api?ver=2";
            _isSupportReedit = false;
            _ic = new TUInputConnection(this, UnTextUnit.this);
            return _ic;

        }


        @Override
        public boolean onCheckIsTextEditor() {
            boolean result;
            if (NtMazecImsManager.isUseMazec()) {
                result = false;
            } else {
                result = true;
            }
            return result;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return UnTextUnit.this.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            return UnTextUnit.this.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void handleDirections(List<NsReceivedDirection> receivedDirections, INsDirectionObserver observer, Runnable runnable) {
        try {
            //無視すべきテキスト系のモデルを末尾からチェックし、あったら即座にdestroyする。
            //テキスト用のモデルと、対象となるディレクションだけをリストにいれる。
            int directionCount = receivedDirections.size();
            ArrayList<UnTextUnitDirectionData> reflectArray = new ArrayList<UnTextUnitDirectionData>();
            UnTextUnitDirectionData latestTextModelDirection = null;
            // Walk newest to oldest so the first text-model direction addressed to this unit is
            // the latest one; every older text-model direction is destroyed, and only that latest
            // one is applied.
            for (int i = directionCount - 1; i >= 0; i--) {
                final NsReceivedDirection recvDirection = receivedDirections.get(i);
                if (UnTextUnitDirectionData.isTargetTextModelDirection(recvDirection.direction())) {
                    final IModel model = (IModel) recvDirection.direction();
                    if (latestTextModelDirection != null) {
                        // テキスト系の場合、最新値のみリスペクトするので、それ以外はdestroyで。
                        model.destroy();
                    } else {
                        final String unitID = model.getPropertyAsString("unitId");
                        // Text-model directions for other units are destroyed right away; they
                        // never reach reflectArray and so are never destroyed a second time below.
                        if(getDirectionHandlerID().equals(unitID)) {
                            //自分であればリストの一番上に
                            latestTextModelDirection = new UnTextUnitDirectionData(recvDirection.direction(), recvDirection.receiveInfo().bySendBack);
                            // Inserting at index 0 while walking backwards puts reflectArray back
                            // into arrival order, with the latest text model at its own place
                            // among the other target directions.
                            reflectArray.add(0, latestTextModelDirection);
                        } else {
                            //自分そのものでなければ、すぐに destroy
                            model.destroy();
                        }
                    }
                } else if (UnTextUnitDirectionData.isTargetDirection(recvDirection.direction())) {
                    reflectArray.add(0, new UnTextUnitDirectionData(recvDirection.direction(), recvDirection.receiveInfo().bySendBack));
                }
            }

            //要求の解析
            for (UnTextUnitDirectionData direction : reflectArray) {
                // A failure in one direction is swallowed so the rest still apply, and destroy
                // below still runs for the failed one.
                try {
                    if (direction.isTextModelTypeDirection()) {
                        // Directions sent back from this side are not applied again, but they are
                        // still destroyed.
                        if (!direction.bySendback()) {
                            //ディレクションを反映する
                            reflectDirectionWithTextModel((TextModel) direction.getDirection());
                        }
                    } else if (!direction.isModelTypeDirection()) {
                        direction.isDictionaryTypeDirection();
                    }
                } catch (Exception e) {
                    // 反映に失敗したディレクションは無視する
                }
                direction.destroy();
            }
            reflectArray.clear();
        } finally {
            // Runs even when parsing throws, so the observer is always told the document and page
            // changed and the runnable is always called.
            observer.documentModified();
            observer.pageContentsChanged(getPageController());

            runnable.run();
        }
    }

    /**
     * While editing, only position, size, rotation and scale are taken from the incoming model, so
     * the text being typed is not overwritten.
     */
    private void reflectDirectionWithTextModel(TextModel directionTextModel) {
        if (editing) {
            //編集中なら、幾何情報だけ反映する
            reflectGeometricPropsFromModel(directionTextModel);
        } else {
            /* テキストはundo情報がないため、タグ情報をまっさらにしてしまうため、
            * 予めCtObjectListener 経由で外部向けにも更新をかける
            */
            UnTaggableSaveObject dummyRootObject = null;
            List<CtTaggableObject> dummyParagraphs = null;
            final CtObjectListener ctListener = getObjectListener();
            if (null!=ctListener) {
                final String dummyID = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
                dummyRootObject = UnTaggableSaveObject.createObject(getObjectType(), dummyID , null, null);
                dummyParagraphs = new ArrayList<CtTaggableObject>();
                List<CtTaggableObject> paragraphInfos = new ArrayList<CtTaggableObject>();
                collectAllParagraphInfos(paragraphInfos, true);
                for (CtTaggableObject paragraphInfo : paragraphInfos) {
                    UnTaggableSaveObject dummyParagraph = UnTaggableSaveObject.createObject(paragraphInfo.getObjectType(), paragraphInfo.getObjectId() , dummyRootObject, dummyRootObject);
                    ctListener.notifyObjectTransferred(paragraphInfo, dummyParagraph);
                    dummyParagraphs.add(dummyParagraph);
                }
                ctListener.notifyObjectTransferred(this, dummyRootObject);
            }
            final TextModel selfTextModel = getTextModel();
            selfTextModel.applyModel(directionTextModel);
            selfTextModel.setModified(true);

            _collaboModified = false;

            // A missing x, y, width or height becomes 0 and a missing contentScale becomes 1, so a
            // direction without them moves and resizes the unit to those values.
            final float x = (float) directionTextModel.getPropertyAsDouble("x", 0.0);
            final float y = (float) directionTextModel.getPropertyAsDouble("y", 0.0);
            final float w = (float) directionTextModel.getPropertyAsDouble("width", 0.0);
            final float h = (float) directionTextModel.getPropertyAsDouble("height", 0.0);
            final float contentScale = (float) directionTextModel.getPropertyAsDouble("contentScale", 1.0);

            final GeometricProps props = new GeometricProps();
            props.origin = new PointF(x, y);
            props.size = new SizeF(w, h);
            props.contentScale = contentScale;
            // Read before the geometry is set and written back after the line table is remade, so
            // the self-adjusting width flag on the text model is kept across the update.
            final boolean widthSelfAdjustment = selfTextModel.unitWidthSelfAdjustment;
            setGeometricPropsSelf(props, null, false, false, false, null, true, null, true);

            final float rotation = (float) directionTextModel.getPropertyAsDouble("rotation", 0.0);
            final float selfRotation = (float) selfTextModel.getPropertyAsDouble("rotation", 0.0);
            // Rotation goes in a second call and only when it differs from the current rotation.
            if (selfRotation != rotation) {
                final GeometricProps rotationProps = new GeometricProps();
                rotationProps.rotation = rotation;
                setGeometricPropsSelf(rotationProps, null, false, false, false, null, true, null, true);
            }


            selfTextModel.needsRemakeLineTable(null);
            selfTextModel.unitWidthSelfAdjustment = widthSelfAdjustment;

            //dummyParagraph と紐つける
            if (null!=dummyRootObject && null!=dummyParagraphs) {
                final List<CtTaggableObject> newParagraphs = new ArrayList<CtTaggableObject>();
                collectAllParagraphInfos(newParagraphs, false);
                // New paragraphs are matched to placeholders by order: with 3 old and 2 new
                // paragraphs, the first two placeholders are transferred and the third is reported
                // as removed; with 2 old and 3 new, the third new paragraph gets nothing.
                for (CtTaggableObject newParagraph : newParagraphs) {
                    if (dummyParagraphs.size()<=0)
                        break;
                    ctListener.notifyObjectTransferred(dummyParagraphs.get(0), newParagraph);
                    dummyParagraphs.remove(0);
                }
                ctListener.notifyObjectTransferred(dummyRootObject, this);
                if (dummyParagraphs.size()>0) {
                    ctListener.notifyObjectsRemoving(dummyParagraphs);
                }
            }
        }
    }

    /**
     * Unlike the full reflect, a property that is absent is left out of props, so only origin,
     * size or scale actually present in the model are applied.
     */
    private void reflectGeometricPropsFromModel(IModel model) {
        if (null!=model) {
            final GeometricProps props = new GeometricProps();
            if(model.hasProperty("x") && model.hasProperty("y")) {
                props.origin = new PointF((float)model.getPropertyAsDouble("x", 0), (float)model.getPropertyAsDouble("y", 0));
            }
            if(model.hasProperty("width") && model.hasProperty("height")) {
                props.size = new SizeF((float)model.getPropertyAsDouble("width", 0), (float)model.getPropertyAsDouble("height", 0));
            }
            if(model.hasProperty("rotation")) {
                props.rotation = (float)model.getPropertyAsDouble("rotation", 0);
            }
            if(model.hasProperty("contentScale")) {
                // A contentScale that is present but cannot be read becomes 0 here, not 1.
                props.contentScale = (float)model.getPropertyAsDouble("contentScale", 0);
            }

            final TextModel selfTextModel = getTextModel();
            selfTextModel.setModified(true);
            UnTextUnitStateManager.sharedInstance().setCollaboModifiedFlagOnIdle(false);


            final GeometricProps rect = new GeometricProps();
            rect.origin = props.origin;
            rect.size = props.size;
            rect.contentScale = props.contentScale;
            final boolean widthSelfAdjustment = selfTextModel.unitWidthSelfAdjustment;
            setGeometricPropsSelf(rect, null, false, false, false, null, true, null, true);

            // rotation の指定が無い場合は 0.0f として扱う
            final float value;
            if (props.rotation != null) {
                value = props.rotation;
            } else {
                value = 0.0f;
            }
            final float selfRotation = (float) selfTextModel.getPropertyAsDouble("rotation", 0.0);
            if (selfRotation != value) {
                final GeometricProps rotationProps = new GeometricProps();
                rotationProps.rotation = value;
                setGeometricPropsSelf(rotationProps, null, false, false, false, null, true, null, true);
            }


            selfTextModel.needsRemakeLineTable(null);
            selfTextModel.unitWidthSelfAdjustment = widthSelfAdjustment;

            // The rubber band is refreshed only while the unit has focus, so its frame follows the
            // new geometry.
            if (hasFocus()) {
                _rubberBand.update();
            }
        }
    }

    public void setCollaboOtherEdittingFlag(boolean otherEditting) {
        // Redraw only when the flag actually changes.
        if (otherEditting != _collaboOtherEditting) {
            _collaboOtherEditting = otherEditting;
            setNeedsDisplay();
        }
    }

    /**
     * 選択中のパラグラフの AuthorInfo を収集する
     */
    @Override
    public void collectSelectedAuthorInfos(List<NtAuthorInfo> result) {
        TextRange range = getSelectedTextRange();
        ParagraphTable paragraphTable = getTextModel().getParagraphTable();

        // With an empty selection only the paragraph at the caret is checked; otherwise every
        // paragraph from the one holding the start to the one holding the end, both included.
        if (range.isEmpty()) {
            int ix = paragraphTable.getParagraphIndexFromTextPosition(range.getStart());
            ParagraphInfo paragInfo = paragraphTable.paragraphInfoAt(ix);
            ParagraphStyle parafStyle = (null == paragInfo ? null : paragInfo.getParagraphStyle());
            if (null != parafStyle && parafStyle.getAuthorInfo() != null)
                result.add(parafStyle.getAuthorInfo());
        } else {
            int startIx = paragraphTable.getParagraphIndexFromTextPosition(range.getStart());
            int endIx = paragraphTable.getParagraphIndexFromTextPosition(range.getEnd());
            for (int ix = startIx; ix <= endIx; ix++) {
                ParagraphInfo paragInfo = paragraphTable.paragraphInfoAt(ix);
                ParagraphStyle parafStyle = (null == paragInfo ? null : paragInfo.getParagraphStyle());
                if (null != parafStyle && parafStyle.getAuthorInfo() != null)
                    result.add(parafStyle.getAuthorInfo());
            }
        }
    }

    @Override
    public void notificateAuthorInfoCreating(MutableParagraphStyle paragStyle) {
        // An existing author info is kept; a new one is stamped with the current time only when
        // none is set.
        if (paragStyle.getAuthorInfo() == null) {
            paragStyle.setAuthorInfo(NtAuthorInfo.newAuthorInfoOfNow());
        }
    }

    public RectF getRectIncludingParagraph(ParagraphInfo info) {
        return getTextModel().getRectIncludingParagraph(info);
    }

    //パラグラフがタグ付けされているかを返す
    @Override
    public boolean hasTag(MMJEdTrdParagraphMark tag, ParagraphInfo paragInfo) {

        // Assumes paragInfo is a TaggedParagraphInfo; any other ParagraphInfo throws
        // ClassCastException.
        CtTaggedObjectFilter filter = getObjectFilterForTag();
        return filter.select(CtTaggedObjectFilter.CtObject.CT_OBJECT_PARAGRAPH,
                getUnitId(),
                ((TaggedParagraphInfo)paragInfo).getObjectId());
    }


    /**
     * Only element-type events owned by this unit count; the first paragraph whose tag id matches
     * the element gets the Voice mark or has its mark cleared, and only its first character is
     * redrawn.
     */
    private void onTagChangedEvent(List<CtEventTagChanged> tagChangedEvents) {
        for (CtEventTagChanged oneEvent : tagChangedEvents) {
            if (CtObjectType.CT_OBJTYPE_ELEM == oneEvent.getObjectType()) {
                String unitId = oneEvent.getOwnerId();
                if (unitId.equals(getUnitId())) {
                    String elementId = oneEvent.getObjectId();
                    ParagraphTable paragTable = getTextModel().getParagraphTable();
                    int count = paragTable.count();
                    for (int ix = 0; ix < count; ix++) {
                        TaggedParagraphInfo paragraphInfo = (TaggedParagraphInfo)paragTable.paragraphInfoAt(ix);
                        ParagraphStyle paragStyle = paragraphInfo.getParagraphStyle();
                        if (null != paragStyle) {
                            if (elementId.equals(paragStyle.getTagId())) {
                                int lineNo = paragraphInfo.startLine.lineNo;
                                if (oneEvent.isExistTagInstance()) {
                                    getTextModel().setParagraphMarkOfLine(MMJEdTrdParagraphMark.Voice, lineNo);
                                } else {
                                    getTextModel().clearParagraphMarkOfLine(lineNo);
                                }
                                LineInfo lineInfo = getTextModel().getLineTable().getLineInfoAtIndex(lineNo);
                                TextPosition endPos = getTextModel().positionFromPosition(lineInfo.position, 1);
                                invalidateRange(new TextRange(lineInfo.position, endPos));
                                break;
                            }
                        }
                    }
                }
            }
        }
    }


    @Override
    public List<CtTaggableObject> getSelectedTaggableObjects(CtTaggedObjectFilter filter) {

        TextModel model = getTextModel();

        // A null list from the model is returned as null; with no filter the list is returned as
        // it is, otherwise a new list holding only matches.
        List<CtTaggableObject> paragraphInfos = model.selectedParagraphInfos(null);

        if (null!=paragraphInfos) {
            if (null!=filter) {
                List<CtTaggableObject> result = new ArrayList<CtTaggableObject>();
                for(CtTaggableObject paragraphInfo : paragraphInfos ) {
                    if (filter.select(CtTaggedObjectFilter.CtObject.CT_OBJECT_PARAGRAPH,
                            getUnitId(),
                            paragraphInfo.getObjectId())) {
                        result.add(paragraphInfo);
                    }
                }
                paragraphInfos = result;
            }
        } else {
            paragraphInfos = null;
        }
        return paragraphInfos;
    }

    /**
     * Counts the same paragraphs getSelectedTaggableObjects would return, with 0 for a null list.
     */
    @Override
    public int getSelectedTaggableObjectCount(CtTaggedObjectFilter filter) {

        TextModel model = getTextModel();


        int count;
        List<CtTaggableObject> paragraphInfos = model.selectedParagraphInfos(null);

        if (null!=paragraphInfos) {
            if (null==filter) {
                count = paragraphInfos.size();
            } else {
                count = 0;
                for(CtTaggableObject paragraphInfo : paragraphInfos ) {
                    if (filter.select(CtTaggedObjectFilter.CtObject.CT_OBJECT_PARAGRAPH,
                            getUnitId(),
                            paragraphInfo.getObjectId())) {
                        count++;
                    }
                }
            }
        } else {
            count = 0;
        }
        return count;
    }


    private class SelectionModifierCursorController extends CursorController {
        public SelectionModifierCursorController() {
            super();
        }
        @Override
        public boolean forSelection() {
            return true;
        }

        private HandleView leftHandle =
                new HandleView(this, 0);
        private HandleView rightHandle =
                new HandleView(this, 2);
        public void setFocus() {
            leftHandle.setFocus();
            rightHandle.setFocus();
            updateRotate();
        }
        public void killFocus() {
            leftHandle.killFocus();
            rightHandle.killFocus();
        }

        @Override
        public void updateRotate() {
            // The rotation comes from the sprite's global matrix: atan2(skewY, scaleY) gives the
            // angle of its y axis, for example skewY 1 and scaleY 0 give 90 degrees. With no
            // matrix the handles stay at 0.
            Matrix mt = _sprite.getGlobalMatrix();
            float deg = 0;
            if (null!=mt) {
                float[] mtVal = new float[9];
                mt.getValues(mtVal);
                double rad = Math.atan2(mtVal[Matrix.MSKEW_Y], mtVal[Matrix.MSCALE_Y]);
                deg = (float)( 180.0 * rad / Math.PI );
            }
            leftHandle.setRotation(deg);
            rightHandle.setRotation(deg);
        }

        public void show() {
            updatePosition();
            // The insertion handle is hidden first so the caret handle and the selection handles
            // never show together.
            hideInsertionPointCursorController();
            leftHandle.show();
            rightHandle.show();
        }

        public void hideImmediately() { leftHandle.hideImmediately(); rightHandle.hideImmediately(); }
        public boolean isShowing() {
            return leftHandle.isShowing() || rightHandle.isShowing();
        }

        public void updatePosition() {
            TextRange textRange = getSelectedTextRange();
            TextPosition startPos = textRange.getStart();
            TextPosition endPos = textRange.getEnd();
            leftHandle.positionAtCursor(startPos);
            rightHandle.positionAtCursor(endPos);
        }

        @Override
        public void updatePosition(HandleView cursorHandle, PointF eventPt) {
            TextRange textRange = getSelectedTextRange();
            TextPosition selStart = textRange.getStart();
            TextPosition selEnd = textRange.getEnd();

            //ドラッグされたノブに対応する現在の選択端
            TextPosition oldPos = ((cursorHandle == leftHandle) ? selStart : selEnd );
            PointF spritePt = viewportToTextSprite(eventPt);

            //文字ユニット座標からヒステリシスをチェックして位置を求める
            TextPosition newPos = getHysteresisPosition(spritePt, oldPos);

            // Keeps the selection at least one character long: the left end stops one position
            // before the end, for example end 10 limits start to 9.
            if (cursorHandle == leftHandle) {
                // Only a changed end updates the selection and notifies listeners, so drags within
                // the hysteresis cause no events.
                if (newPos.compareTo(selStart) != 0) {
                    //左ノブがドラッグされた場合、選択範囲の終端を考慮する
                    TextPosition startLimitPos = getTextModel().positionFromPosition(selEnd, -1);
                    if (1 == newPos.compareTo(startLimitPos)) {
                        //左端が選択範囲の終端を超えないようにする
                        newPos = startLimitPos;
                    }

                    setSelectedTextRange(new TextRange(newPos, selEnd));
                    notifySelectedRangeChanged();
                }
            } else {
                if (newPos.compareTo(selEnd) != 0) {
                    //右ノブがドラッグされた場合、選択範囲の始端を考慮する
                    TextPosition endLimitPos = getTextModel().positionFromPosition(selStart, 1);
                    // Likewise the right end stops one position after the start, for example start
                    // 4 limits end to 5.
                    if (-1 == newPos.compareTo(endLimitPos)) {
                        //右端が選択範囲の始端を超えないようにする
                        newPos = endLimitPos;
                    }

                    setSelectedTextRange(new TextRange(selStart, newPos));
                    notifySelectedRangeChanged();
                }
            }

        }

    }
    private class InsertionPointCursorController extends CursorController {
        public InsertionPointCursorController() {
            super();
        }
        @Override
        public boolean forSelection() {
            return false;
        }

        private final HandleView handle =
                new HandleView(this, 1);
        public void setFocus() {
            handle.setFocus();
            updateRotate();
        }
        public void killFocus() {
            handle.killFocus();
        }

        @Override
        public void updateRotate() {
            Matrix mt = _sprite.getGlobalMatrix();
            float deg = 0;
            if (null!=mt) {
                float[] mtVal = new float[9];
                mt.getValues(mtVal);
                double rad = Math.atan2(mtVal[Matrix.MSKEW_Y], mtVal[Matrix.MSCALE_Y]);
                deg = (float)( 180.0 * rad / Math.PI );
            }
            handle.setRotation(deg);
        }

        public void show() {
            updatePosition();
            handle.show();
            // After showing, the handle hides itself after a delay.
            hideDelayed();
        }

        private void hideDelayed() {
            handle.hideDelayed();
        }

        public void hideImmediately() {
            handle.hideImmediately();
        }
        public boolean isShowing() {
            return handle.isShowing();
        }

        public void updatePosition() {
            // The caret is taken as the end of the selected range.
            TextPosition pos = getSelectedTextRange().getEnd();
            handle.positionAtCursor(pos);
        }

        @Override
        public void updatePosition(HandleView handle, PointF eventPt) {
            PointF spritePt = viewportToTextSprite(eventPt);
            // 現在の挿入ポイント位置からのヒステリシスチェック
            TextPosition oldPos = getSelectedTextRange().getEnd();
            TextPosition newPos = getHysteresisPosition(spritePt, oldPos);
            // Only a new position collapses the selection to a caret there and notifies listeners.
            if (newPos.compareTo(oldPos) != 0) {
                //新しい位置設定
                setSelectedTextRange(new TextRange(newPos));
                notifySelectedRangeChanged(true);
            }
        }
    }

    private abstract class CursorController {
        // カーソルの新しい位置を計算する。(引数は viewport 座標)
        abstract void updatePosition(HandleView handleView, PointF viewportPoint);

        // カーソルの表示向きを更新する。
        abstract void updateRotate();

        // カーソルが選択範囲を指定するものかどうか
        abstract boolean forSelection();

        // カーソルのヒステリシスを求める
        TextPosition getHysteresisPosition(PointF viewportPoint, TextPosition oldPos){
            LineTable lineTable = getTextModel().getLineTable();
            int lineidx = lineTable.getLineIndexForVertical(viewportPoint.y);
            int sellineIdx = lineTable.getLineIndex(oldPos);
            // If the finger moves just into the next line, the old line stays selected until the
            // finger passes that line's vertical midpoint. For a 40px line starting at y=100, the
            // line changes only at y>=120.
            if(lineidx == sellineIdx + 1) {
                // 下の行をさしている場合。２行目の上半分を指している場合はまだ前の行の選択を見せる
                LineInfo line = lineTable.getLineInfoAtIndex(lineidx);
                if( viewportPoint.y < (line.origin.y + line.size.height/2.0f)) {
                    lineidx = sellineIdx;
                }
            }
            else if(sellineIdx > 0) {
                // 上行をさしている場合。前行の上0.25未満のところにカーソルがある場合はさらに上の行を選択する
                LineInfo line = lineTable.getLineInfoAtIndex(sellineIdx);
                if( viewportPoint.y < (line.origin.y + line.size.height/4.0f)) {
                    lineidx = sellineIdx-1;
                }

            }
            return lineTable.getPositionForHorizontal(lineidx, viewportPoint.x, getTextModel());
        }
    }

    /** カーソルハンドル */
    private class HandleView implements View.OnTouchListener, Animator.AnimatorListener {

        /** 左選択カーソル */
        public static final int LEFT = 0;
        /** キャレットカーソル */
        public static final int CENTER = 1;
        /** 右選択カーソル */
        public static final int RIGHT = 2;

        /** auto-hide までの、カーソルを表示し続ける時間 (msec) */
        private static final int FADE_OUT_START_DELAY = 3000;
        /** auto-hide でフェードアウトする時間 (msec) */
        private static final int FADE_OUT_DURATION = 350;
    
        /** カーソルのビュー */
		private View cursorView;
    
        /** カーソルビューの左上座標 (回転前の絶対位置) */
		private Point position;
    
        /** カーソルがタッチされた座標オフセット (回転後の絶対位置) */
		private PointF pressedOffset;

		private CursorController controller;

		/**
		 * カーソルの位置指定操作は親 CursorController に委譲される。
		 * @param controller 制御親
		 * @param which カーソル
		 */
        public HandleView(CursorController controller, int which) {
            this.controller = controller;
            NtRetainData retainData = NtEditorWindowController.retainData();
            if(retainData !=  null){
                TextCursors textCursors = (TextCursors)retainData.get("textCursors");
                if(textCursors != null ){
                    switch(which){
                        case LEFT:
                            cursorView = textCursors._selL;
                            break;
                        case CENTER:
                            cursorView = textCursors._ins;
                            break;
                        case RIGHT:
                            cursorView = textCursors._selR;
                            break;
                    }
                }
            }
        }

        /**
         * カーソルの表示向きを設定する。
         * @param angle 角度 (deg)
         */
        public void setRotation(float angle) {
            cursorView.setRotation(angle);
        }

        /** 入力焦点セット */
        public void setFocus() {
            cursorView.setOnTouchListener(this);
            cursorView.animate().setListener(this);
        }
    
        /** 入力焦点削除 */
        public void killFocus() {
            // Removing the listener before cancelling means that onAnimationEnd cannot fire on the
            // cancelled fade. Visibility is then set directly here.
            cursorView.setOnTouchListener(null);
            cursorView.animate().cancel();
            cursorView.animate().setListener(null);
            cursorView.setVisibility(View.INVISIBLE);
            this.isShowing = false;
        }

        @Override
        public void onAnimationStart(Animator animation){
            //nop
        }
        @Override
        public void onAnimationEnd(Animator animation){
            cursorView.setVisibility(View.INVISIBLE);
            this.isShowing = false;
        }
        @Override
        public void onAnimationCancel(Animator animation){
            //nop
        }
        @Override
        public void onAnimationRepeat(Animator animation){
            //nop
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
              case MotionEvent.ACTION_DOWN:
                onActionDown(event);
                break;
              case MotionEvent.ACTION_MOVE:
                onActionMove(event);
                break;
              case MotionEvent.ACTION_CANCEL:
              case MotionEvent.ACTION_UP:
                onActionUp(event);
                break;
            }
            // Returning true keeps the whole gesture on the handle, so the views below never see
            // these touches.
            return true;
        }

        // MOTION_EVENT_DOWN 処理
        private void onActionDown(MotionEvent event) {
            // The offset is the touch point inside the view plus its current translation, so a
            // translated handle does not jump when first dragged.
            pressedOffset = new PointF(event.getX(), event.getY());
            pressedOffset.x += cursorView.getTranslationX();
            pressedOffset.y += cursorView.getTranslationY();
            // フェードアウトアニメーションのキャンセル
            show();
            // 長押ししながらハンドルを動かしていたとしたら
            // もう戻らない長押しにモードを変更する
            if (ReeditMode.ReNone != _reeditMode) {
                _reeditMode = switchReeditPendingMode(_reeditMode);
            }
            clearContextMenu();
        }

        // MOTION_EVENT_MOVE 処理
        private void onActionMove(MotionEvent event) {
            if (pressedOffset != null ) {
                // -「タッチの位置」（絶対値）から「オフセット」を引く
                // -「オフセット」は、絶対値の指と、そこから相対距離をもっているタッチハンドルの位置関係を維持するために使う
                getViewport().getLocationOnScreen(tmpLoc);
                // Subtracting the viewport's screen origin turns raw screen coordinates into
                // viewport coordinates. Subtracting pressedOffset keeps the grab point fixed: with
                // a finger 10px right of the handle origin, the handle is placed 10px left of the
                // finger.
                PointF viewportPoint = new PointF(event.getRawX()-tmpLoc[0] - pressedOffset.x, event.getRawY()-tmpLoc[1] - pressedOffset.y);
                controller.updatePosition(this, viewportPoint);
            }
        }

        // MOTION_EVENT_UP 処理
        private void onActionUp(MotionEvent event) {
            if (controller.forSelection()) {
                // 選択されていたら
                if (reeditModeIsPending(_reeditMode)) {
                    // 保留中の再編集モードを開始する
                    enterStrokeReeditMode(switchReeditPendingMode(_reeditMode));
                }
                else {
                    appearContextMenu();
                }
            }
            else {
                // 選択されていなかったら
                hideDelayed();
            }
        }
    
        /** カーソルを表示する */
        public void show() {
            // Cancelling first stops a pending fade-out, and the alpha is reset because a fade may
            // have been partly done. `position` must already have been set by moveTo, or this
            // throws.
            cursorView.animate().cancel();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cursorView.getLayoutParams();
            layoutParams.setMargins(position.x, position.y, 0, 0);
            cursorView.setLayoutParams(layoutParams);
            cursorView.setAlpha(1.0f);
            cursorView.setVisibility(View.VISIBLE);
            this.isShowing = true;
        }
    
        /** カーソルのフェードアウトアニメーションを開始する */
        public void hideDelayed() {
            ViewPropertyAnimator vpa = cursorView.animate();
            vpa.setStartDelay(FADE_OUT_START_DELAY);
            vpa.setDuration(FADE_OUT_DURATION);
            vpa.alpha(0.0f);
        }

        /** カーソルを隠す */
        public void hideImmediately() {
            cursorView.animate().cancel();
            cursorView.setVisibility(View.INVISIBLE);
            this.isShowing = false;
        }
    
        private boolean isShowing;
        public boolean isShowing() {
            return isShowing;
        }
    
        /**
         * カーソルセッタ。カーソルの種別から text view 相対をviewport座標に変換し、子供のcursorViewの絶対位置指定。
         * @param pos 対象となるテキスト位置
         */
        public void positionAtCursor(TextPosition pos) {
            // 指定されたテクストポジションの座標をセットする
            PointF pt;
            if(!controller.forSelection()){
                // CENTER(カーソルの先端)モード
                RectF r = getTextModel().caretRectInWholeViewForPosition(pos);
                pt = new PointF(r.left, r.bottom);
                pt.x += r.width()/2.0f;//カーソルの下端がキャレットの中央辺り
            }
            else {
                // LEFT,RIGHTの選択カーソルの場合
                LineTable lineTable = getTextModel().getLineTable();
                RectF r = lineTable.getRectOfTextPosition(pos, getTextModel());
                LineInfo line = lineTable.getLineInfoAtPosition(pos);
                pt = new PointF(r.left, line.origin.y + line.size.height);
            }
            // view -> viewport座標変換
            PointF viewportPoint = textSpriteToViewport(pt);

            moveTo(viewportPoint);
        }

        // 引数は viewport 座標であり、canvasに対する指定位置とみなす。
        private void moveTo(PointF viewportPoint) {
            // Fractions are truncated, because layout margins are whole pixels.
            position = new Point((int)viewportPoint.x, (int)viewportPoint.y);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cursorView.getLayoutParams();

            params.setMargins(position.x, position.y, 0, 0);
            cursorView.setLayoutParams(params);
        }

        /**
         * This is a reused buffer for getLocationOnScreen, so no array is created on every move
         * event.
         */
        private int[] tmpLoc = new int[2];
    }
    
    private static class UndoPerformer extends NtControllerUndoPerformer
    {
        @Override
        public boolean checkUndoModelVersion(IModel model)
        {
            boolean supported = true;
            String modelType = model.getModelType();
            int modelVersion = model.getVersion();
            // Only the text-edit undo model at exactly VERSION_LATEST_TEXTEDIT is accepted. Older
            // or newer versions, and any other type, are rejected.
            if (modelType.equals(UndoModelDef.MODELTYPE_TEXTEDIT))
            {
                if (UndoModelDef.VERSION_LATEST_TEXTEDIT != modelVersion)
                {
                    supported = false;
                }
            }
            else
            {
                Object[] args = {modelType};
                CmLog.info("unknown undo model type ({0})", args);
                supported = false;
            }
            return supported;
        }
    }
    
    static class UndoModelDef
    {
        final public static String MODELTYPE_TEXTEDIT = "textUnitUndo";
        final public static int VERSION_LATEST_TEXTEDIT = 2;
    }
    ;

    //*************************
    // ノード設定
    //*************************
    public enum UnTextUnitOption {
        UnTextUnitOption_None(0x0),
        UnTextUnitOption_NoSetLocationUI(0x1),          // 位置設定UIを無効化する
        UnTextUnitOption_NoOutsideTapLocationUI(0x2),   // タップ位置座標移動UIを無効化する
        UnTextUnitOption_HideDropShadow(0x4)
        ;

        private int _value;

        UnTextUnitOption(int value)
        {
            _value = value;
        }

        public int toIntValue()
        {
            return _value;
        }

        /**
         * Returns null for unknown values and for combinations of flags. Only single flags and
         * None match, although the values are bit masks.
         */
        public static UnTextUnitOption fromIntValue(int value)
        {
            UnTextUnitOption src = null;
            for (UnTextUnitOption valueEnum : UnTextUnitOption.values())
            {
                if (valueEnum.toIntValue() == value)
                {
                    src = valueEnum;
                    break;
                }
            }
            return src;
        }

    }

    public enum CommandId {
        Copy,
        Cut,
        Paste,
        Delete,
        Select,
        SelectAll,
        Reedit,
        Reconvert,
        CharDeco,
        AlignLeft,
        AlignCenter,
        AlignRight,
        StrokePen,
        Font,
        TextSize,
        TextColor,
        TextParticalBackgroundColor,
        TextBold,
        TextUnderLine,
        TextStrikeTrough,
        TextItalic,
        InsertDateTime,
        InsertLineSeparator,
        TextUnitStyle,
        SeparateUnit,
        BulletedList,
        BulletedListNumberd,
        BulletedListLevelDemote,
        BulletedListLevelPromote,
        BulletedListRemove,
        TextUnitStyleToSystem,
        ViewAuthorInfo,
        VoicePlayFromAuthorInfo,
        VoicePlayFromVoiceTag,
        VoiceAttachVoiceTag,
        VoiceDetachVoiceTag,
        None
    }

    private static class PenStyleSet
    {
        public NtPenStyle penStyle;
        public IStrokeStyle strokeStyle;
    }

    private enum SetRenderStrokesSwitch
    {
        TOGGLE,
        OFF,
        ON,
    }
}
