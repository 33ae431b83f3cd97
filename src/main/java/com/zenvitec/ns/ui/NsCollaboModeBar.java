/*
 * Runs the side panel fragment for shared note sessions. The panel has a large and a small bar for
 * share mode and a large and a small bar for guidance mode, and two flags, m_isGuidanceMode and
 * m_isSmall, choose which one is shown. The collaboration manager feeds participant changes into
 * the user list through appendUserInfo, updateUserInfo and removeUserInfo. Chat messages come in
 * through handleDirections and go out through sendChatData. Both paths end in appendChatMessage,
 * which builds rows for the chat adapter. Bar visibility and size changes are reported as pixel
 * widths to registered listeners.
 */
package com.zenvitec.ns.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.ActionBar;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.NoteAnytimeApplication;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUserInfo;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.INtAppFrame;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.TextUnitEdit;
import com.zenvitec.ui.TextUnitView;
import com.zenvitec.ui.UiEventListeners;
import com.zenvitec.ui.cabinet.CabinetDef;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.model.TextModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * initForShareNoteMode, initForGuidanceMode and changeBarSize set one of the four containers
 * VISIBLE and the other three GONE. Many controls exist in a large and a small copy, and the
 * update methods set both copies so either bar shows the same state.
 */
public class NsCollaboModeBar extends NsCollaboModeViewBase
{
	// -----------------------------------------------------------------
	// コントロール
	// -----------------------------------------------------------------

	// メインコンテナ
	View				m_mainContainer;

	// ステータス領域
	LinearLayout		m_collaboModeBtn;
	/**
	 * updateStatusBtn switches this drawable between the online and offline share icons, and sets
	 * the same resource on m_subCollaboModeBtn.
	 */
	ImageView			m_collaboModeBtnImage;
	LinearLayout		m_privateModeBtn;

	// モードエリア領域
	ImageView			m_modeIcon;
	RelativeLayout		m_userLabelLayout;
	TextView			m_userListLabel;
	TextView			m_userCountLabel;

	// ユーザリスト
	ListView			m_userList;

	// チャットリスト
	ListView			m_chatList;
	TextUnitEdit		m_chatInputField;
	UiButton			m_chatSendBtn;
	
	/**
	 * These indicators and their small-bar copies must keep an AnimationDrawable background,
	 * because updateStatusBtn and the indicator methods cast getBackground() to that type.
	 */
	ImageView			m_inputIndicator;
	ImageView			m_outputIndicator;

	// 開終操作ボタン(大)
	ImageButton			m_closeButton;

	// サブコンテナ
	View				m_subContainer;

	// 開終操作ボタン(小)
	ImageButton			m_subCollaboModeBtn;
	ImageButton			m_subPrivateModeBtn;
	
	// 共有モードアイコン
	ImageView			m_subModeIcon;

	// メンバーアイコン
	ImageView			m_subPresenterIcon;		// for Presenter
	/**
	 * The presenter icon is only shown or hidden. The clerk, speaker and visitor icons each pair
	 * with a label that updateSubMemberIcon fills with the count for that role.
	 */
	ImageView			m_subClerkIcon;			// for Clerk
	TextView			m_subClerkLabel;		// for Clerk
	ImageView			m_subSpeakerIcon;		// for Speaker
	TextView			m_subSpeakerLabel;		// for Speaker
	ImageView			m_subVisitorIcon;		// for Visitor
	TextView			m_subVisitorLabel;		// for Visitor

	ImageView			m_subInputIndicator;
	ImageView			m_subOutputIndicator;

	// 開閉ボタン(大)
	ImageButton			m_openButton;
	// 用件ありボタン
	ImageButton			m_chatAlert;
	
	// メインコンテナ(ガイダンス)
	View				m_mainContainerForGuidance;
	
	// 新規作成ボタン(ガイダンス)
	LinearLayout		m_collaboStartBtn;
	
	// 開閉ボタン(ガイダンス)
	ImageButton			m_closeButtonForGuidance;
	
	// ガイダンス画面 ScrollView
	ScrollView			m_guidanceScrollView;
	
	// ガイダンスサービス利用中ラベル
	LinearLayout		m_guidanceServiceUsingLabel;
	// ガイダンスサービス加入ボタン
	Button				m_guidanceServiceBtn;
	// サブコンテナ(ガイダンス)
	View				m_subContainerForGuidance;

	// 新規作成ボタン(小ガイダンス)
	ImageButton			m_subCollaboStartBtn;
	
	// 開閉ボタン(ガイダンス)
	ImageButton			m_openButtonForGuidance;
	
	// ----------------
	// コントロールリスト
	// ----------------
	UserListAdapter		m_userListDataAdapter;			// ユーザリスト
	/**
	 * The fragment is retained, so these adapters survive view recreation; onActivityCreated
	 * creates them only when they are still null.
	 */
	ChatListAdapter		m_chatListDataAdapter;			// チャットリスト
	/**
	 * onSaveInstanceState captures the chat field's focus here, and initializeChatInputView reads
	 * it to refocus the field and reopen the keyboard.
	 */
	boolean				m_isChatInputFieldFocused = false;
	/**
	 * When true, the guidance pair of containers is used instead of the share pair;
	 * initForGuidanceMode sets it and initForShareNoteMode clears it.
	 */
	boolean				m_isGuidanceMode = false;

	/**
	 * show and hide act only when this flag changes, and onWidthChanged reports width 0 while it
	 * is false.
	 */
	boolean				m_isShow = false;				// 表示状態か
	/**
	 * Set by either init method. Until then, onActivityCreated leaves container visibility as the
	 * layout gives it and skips the panel refresh.
	 */
	boolean				m_isInitialized;

	// チャット履歴表示数
	int					m_chatHistoryNum = 0;

	/** 入力インジケータ停止期間 */
	private static final int INDICATOR_ANIMATION_DURATION = 350;
	/** 入力インジケータ停止タイマー */
	UiTimer				m_inputIndicatorStopTimer = new UiTimer();
	/** 出力インジケータ停止タイマー */
	UiTimer				m_outputIndicatorStopTimer = new UiTimer();

	/**
	 * These row-type values are stored under the "chatListType" key of each chat row map and also
	 * set as row view tags. Code compares them with equals.
	 */
	static final Integer ChatListType_INFO = 1;   // お知らせ
	static final Integer ChatListType_CHAT = 2;   // チャット
	static final Integer ChatListType_CHAT_HISTORY_BTN = 3;   // 過去ログ見るボタン
	
	/**
	 * True selects the small container of the current mode. onSaveInstanceState recomputes it from
	 * that container's visibility before saving.
	 */
	boolean				m_isSmall = true;

	// メッセージ
	private String		m_msgFormat = null;
	
	/**
	 * onWidthChanged fans out through this listener, passing the width of the visible container,
	 * or 0 while the panel is hidden.
	 */
	private WidthChangedListener mWidthChangedHandlers = new WidthChangedListener( );

	// ジェスチャー(フリック)
	GestureDetector		m_gestureDetector;

	public NsCollaboModeBar( ) {
		// Retaining the instance keeps the adapters, timers and flags across activity recreation;
		// only the views are found again in onActivityCreated.
		setRetainInstance(true);

		// This one detector serves the root view, the guidance scroll view, the user list and the
		// chat list, whose touch listeners return whatever it returns.
		m_gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener( )
		{
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				try {
					// A fling whose vertical travel exceeds SEPARATOR_SWIPE_MAX_OFF_PATH is
					// treated as a scroll, and the bar size is left alone.
					if (Math.abs(e1.getY() - e2.getY()) > CabinetDef.SEPARATOR_SWIPE_MAX_OFF_PATH) {
						return false;
					}

					// A right-to-left move past the minimum distance and above the velocity
					// threshold enlarges the bar; the same move left-to-right shrinks it.
					if (e1.getX() - e2.getX() > CabinetDef.SEPARATOR_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > CabinetDef.SEPARATOR_SWIPE_THRESHOLD_VELOCITY) {
						// 右 → 左
						handleLeftSwipeGesture( );
					}
					else if (e2.getX() - e1.getX() > CabinetDef.SEPARATOR_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > CabinetDef.SEPARATOR_SWIPE_THRESHOLD_VELOCITY) {
						// 左 → 右
						handleRightSwipeGesture( );
					}
				}
				catch (Exception e) {
					// 何もしない
				}

				// onFling reports false, so the fling does not mark the event as handled and the
				// lists keep scrolling normally.
				return false;
			}
		});

	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.collabo_mode_bar, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// The action bar fragment's current height becomes the top padding so the panel starts
		// below it. setTopPadding ignores this on non-tablet screens.
		final ActionBar bar = (ActionBar)getFragmentManager().findFragmentById(R.id.actionbar);
		View barview = bar.getView( );
		if ( barview != null ) {
			setTopPadding( barview.getHeight( ) );
		}

		// Brings the view's visibility in line with m_isShow by first setting the flag to the
		// opposite value, so the guard in hide or show lets the call through. Example: m_isShow is
		// false but the view is visible, so the flag is set true, then hide() sets it false and
		// makes the view GONE.
		boolean shown = (view.getVisibility() == View.VISIBLE);
		if ( m_isShow != shown ) {
			if ( !m_isShow ) {
				m_isShow = true;
				hide( );
			}
			else {
				m_isShow = false;
				show( );
			}
		}
	}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
		
		// rootView
		final View rootView = getView( );

		// The adapters take the application context rather than the activity because they outlive
		// the activity while the fragment is retained.
		Context context = NoteAnytimeApplication.getInstance( ).getApplicationContext( );

		// アダプタを設定
		if (m_userListDataAdapter == null) {
			m_userListDataAdapter = new UserListAdapter( context );
		}
		if (m_chatListDataAdapter == null) {
			m_chatListDataAdapter = new ChatListAdapter( context );
		}

		// Counts the chat models already accounted for, that is, the hidden history count plus
		// every restored chat row. Models from this index on arrived after saving and are appended
		// at the end of this method.
		int chatCountInRestore = 0;
		
		if ( savedInstanceState != null ) {
			m_isInitialized = savedInstanceState.getBoolean("m_isInitialized");
			m_isSmall = savedInstanceState.getBoolean("m_isSmall");
			m_isGuidanceMode = savedInstanceState.getBoolean("m_isGuidanceMode");
			m_isShow = savedInstanceState.getBoolean("m_isShow");
			m_isChatInputFieldFocused = savedInstanceState.getBoolean("m_isChatInputFieldFocused");
			
			NsCollaboManager man = NsCollaboManager.getInstance( );
			if ( man != null ) {
				m_chatHistoryNum = savedInstanceState.getInt("m_chatHistoryNum");

				// The retained adapters still hold their rows, so they are rebuilt from the saved
				// state instead of appended to.
				m_userListDataAdapter.clear( );
				m_chatListDataAdapter.clear( );
				List<NsCollaboUserInfo> userInfoArray = man.userInfoArray( );
				if ( userInfoArray != null ) {
					for ( NsCollaboUserInfo userInfo : userInfoArray ) {
						m_userListDataAdapter.add( userInfo );
					}
				}

				// Restored chat rows have no TextModel, because it was removed when saving;
				// ChatListAdapter looks it up again from textModelIndex when the row is drawn.
				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String, Object>> chatListDataList = (ArrayList<HashMap<String, Object>>)savedInstanceState.getSerializable("chatListDataList");
				chatCountInRestore = m_chatHistoryNum;
				for ( HashMap<String, Object> data : chatListDataList ) {
					Integer chatListType = (Integer)data.get("chatListType");
					
					if ( chatListType.equals(ChatListType_CHAT) ) {
						chatCountInRestore++;
					}
					m_chatListDataAdapter.add( data );
				}
				
				// Chat directions are received only while online, so the handler is registered
				// again only when the manager reports ONLINE.
				if ( man.connectStatus( ) == NsCollaboManager.ConnectStatus.ONLINE ) {
					registerDirectionHandler( );
				}
			}
		}

		// ジェスチャー
		rootView.setOnTouchListener(new View.OnTouchListener( )
		{
			public boolean onTouch(View v, MotionEvent event) {
				return m_gestureDetector.onTouchEvent(event);
			}
		});

		// The current activity is cast to EditorActivity; its setHelpItem calls below attach help
		// anchors to the buttons and lists.
		EditorActivity editorActivity = (EditorActivity)NtEditorWindowController.getCurrentActivity( );
		
		// メインコンテナ(ガイダンス)
		m_mainContainerForGuidance = rootView.findViewById( R.id.mainContainerForGuidance );

		// 新規作成ボタン(ガイダンス)
		m_collaboStartBtn = (LinearLayout)rootView.findViewById( R.id.collaboStartBtn );
		m_collaboStartBtn.setOnClickListener(new View.OnClickListener( ) {
			@Override
			public void onClick( View view ) {
				handleStartCollaboButtonTap( );
			}
		});
		// Most help items get an empty Rect; the open and close buttons further down get explicit
		// 21 by 41 dip bounds instead.
		editorActivity.setHelpItem( FxManagerDef.FxId.FXUIID_COLLABO_NEW_DOCUMENT, m_collaboStartBtn, new Rect( ), FxManager.FxAnchorState.RIGHT );

		// 開閉ボタン(ガイダンス)
		m_closeButtonForGuidance = (ImageButton)rootView.findViewById(R.id.closeButtonForGuidance);
		m_closeButtonForGuidance.setOnClickListener(new View.OnClickListener( ) {
			@Override
			public void onClick(View v) {
				handleChangeSmallBarButtonTap( );
			}
		});
	
		// ガイダンス画面 ScrollView
		m_guidanceScrollView = (ScrollView)rootView.findViewById( R.id.guidanceScrollView );
		// Touches on the guidance scroll view go to the detector too, so swiping over the guidance
		// content still resizes the bar.
		m_guidanceScrollView.setOnTouchListener(new View.OnTouchListener( )
		{
			public boolean onTouch(View v, MotionEvent event) {
				return m_gestureDetector.onTouchEvent(event);
			}
		});
		
		// ガイダンスサービスボタン
		m_guidanceServiceUsingLabel = (LinearLayout)rootView.findViewById(R.id.guidanceLabel);
		m_guidanceServiceBtn = (Button)rootView.findViewById(R.id.guidanceBtn);
		m_guidanceServiceBtn.setOnClickListener(new View.OnClickListener( ) {
			@Override
			public void onClick(final View v) {
				handleGuidanceButtonTap( );
			}
		});
		
		// サブコンテナ(ガイダンス)
		m_subContainerForGuidance = rootView.findViewById( R.id.subContainerForGuidance );

		// 新規作成ボタン(小)
		m_subCollaboStartBtn = (ImageButton)rootView.findViewById( R.id.subCollaboStartBtn );
		m_subCollaboStartBtn.setOnClickListener(new View.OnClickListener( ) {
			@Override
			public void onClick( View view ) {
				handleStartCollaboButtonTap( );
			}
		});
		editorActivity.setHelpItem( FxManagerDef.FxId.FXUIID_COLLABO_NEW_DOCUMENT, m_subCollaboStartBtn, new Rect( ), FxManager.FxAnchorState.RIGHT );
	
		// 開閉ボタン
		m_openButtonForGuidance = (ImageButton)rootView.findViewById(R.id.openButtonForGuidance);
		m_openButtonForGuidance.setOnClickListener(new View.OnClickListener( ) {
			@Override
			public void onClick( View v ) {
				handleChangeLargeBarButtonTap( );
			}
		});

		
		// メインコンテナ
		m_mainContainer = rootView.findViewById(R.id.mainContainer);

		// ステータス領域
		// 開終ボタン：共有開始/閉じる
		m_collaboModeBtn = (LinearLayout)rootView.findViewById(R.id.collaboModeBtn);
		m_collaboModeBtn.setOnClickListener(new View.OnClickListener( ) {
			@Override
			public void onClick( View view ) {
				handleCollaboModeButtonTap( );
			}
		});
		editorActivity.setHelpItem( FxManagerDef.FxId.FXUIID_COLLABO_SHARE_MODE_BTN, m_collaboModeBtn, new Rect( ), FxManager.FxAnchorState.RIGHT );
		// ステータスボタン(共有中アイコン)
		m_collaboModeBtnImage = (ImageView)rootView.findViewById(R.id.collaboModeBtnImage);

		// 開終ボタン：しまう
		m_privateModeBtn = (LinearLayout)rootView.findViewById(R.id.privateModeBtn);
		m_privateModeBtn.setOnClickListener(new View.OnClickListener( ) {
			@Override
			public void onClick( View view ) {
				handlePrivateModeButtonTap( );
			}
		});
		editorActivity.setHelpItem( FxManagerDef.FxId.FXUIID_COLLABO_PRIVATE_MODE_BTN, m_privateModeBtn, new Rect( ), FxManager.FxAnchorState.RIGHT );

		// モードエリア領域
		// モードアイコン
		m_modeIcon = (ImageView)rootView.findViewById(R.id.modeIcon);

		// ユーザーリスト/人数ラベル
		m_userLabelLayout = (RelativeLayout)rootView.findViewById( R.id.userLabelLayout );
		m_userListLabel = (TextView)rootView.findViewById(R.id.userListLabel);
		m_userCountLabel = (TextView)rootView.findViewById(R.id.userCountLabel);

		// ユーザリスト
		m_userList = (ListView)rootView.findViewById(R.id.userList);

		// ユーザーリスト設定
		m_userList.setAdapter( m_userListDataAdapter );

		m_userList.setOnTouchListener(new View.OnTouchListener( )
		{
			public boolean onTouch(View v, MotionEvent event) {
				return m_gestureDetector.onTouchEvent(event);
			}
		});

		editorActivity.setHelpItem( FxManagerDef.FxId.FXUIID_COLLABO_USER_VIEW, m_userList, new Rect( ), FxManager.FxAnchorState.RIGHT );

		// チャットリスト
		m_chatList = (ListView)rootView.findViewById(R.id.chatList);

		// チャットリスト設定
		m_chatList.setAdapter( m_chatListDataAdapter );

		m_chatList.setOnTouchListener(new View.OnTouchListener( )
		{
			public boolean onTouch(View v, MotionEvent event) {
				return m_gestureDetector.onTouchEvent(event);
			}
		});

		editorActivity.setHelpItem( FxManagerDef.FxId.FXUIID_COLLABO_CHAT_VIEW, m_chatList, new Rect( ), FxManager.FxAnchorState.RIGHT );

		m_chatList.setOnItemClickListener( new AdapterView.OnItemClickListener( )
		{
			public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
				// Only rows tagged ChatListType_CHAT open the text unit's context menu; taps on
				// info rows and the history button row do nothing here.
				if ( view.getTag( ).equals( ChatListType_CHAT ) ) {
					TextUnitView textUnitView = (TextUnitView)view.findViewById( R.id.textUnit );
					textUnitView.appearContextMenu( );
				}
			}
		});

		// チャット入力フィールド
		m_chatInputField = (TextUnitEdit)rootView.findViewById(R.id.chatInputField);

		m_chatInputField.setOnFocusChangeListener( new View.OnFocusChangeListener( )
		{
			public void onFocusChange( View v, boolean hasFocus ) {
				// フォーカスがなくなったらキーボードを隠す
				if ( !hasFocus ) {
					// When the chat field loses focus, the keyboard is hidden using the fragment
					// view's window token.
					InputMethodManager imm = (InputMethodManager)getView( ).getContext( ).getSystemService( Context.INPUT_METHOD_SERVICE );
					if ( imm != null ) {
						imm.hideSoftInputFromWindow( getView( ).getWindowToken( ), 0 );
					}
				}
			}
		});

		// メッセージ送信ボタン
		m_chatSendBtn = (UiButton)rootView.findViewById(R.id.chatSendBtn);

		m_chatSendBtn.setOnClickListener(new View.OnClickListener( ) {

			@Override
			public void onClick( View v ) {
				// sendChatData itself checks that the field has content and that the send button
				// is enabled.
				sendChatData( );
			}
		});

		// 出力/入力
		m_inputIndicator = (ImageView)rootView.findViewById(R.id.inputIndicator);
		m_outputIndicator = (ImageView)rootView.findViewById(R.id.outputIndicator);
		
		// 開閉ボタン
		m_closeButton = (ImageButton)rootView.findViewById(R.id.closeButton);

		m_closeButton.setOnClickListener(new View.OnClickListener( ) {
			@Override
			public void onClick(View v) {
				handleChangeSmallBarButtonTap( );
			}
		});
		// The close and open buttons get a fixed 21 by 41 dip help area converted to pixels,
		// unlike the empty rectangles used elsewhere.
		editorActivity.setHelpItem( FxManagerDef.FxId.FXUIID_COLLABO_BAR_CLOSE_BTN, m_closeButton, new Rect( 0, 0, (int)CmUtils.dipToPx(21), (int)CmUtils.dipToPx(41)), 
								    FxManager.FxAnchorState.RIGHT );

		// サブコンテナ
		m_subContainer = rootView.findViewById(R.id.subContainer);

		// 開終ボタン：共有開始/閉じる
		m_subCollaboModeBtn = (ImageButton)rootView.findViewById(R.id.subCollaboModeBtn);
		m_subCollaboModeBtn.setOnClickListener(new View.OnClickListener( ) {
			@Override
			public void onClick( View view ) {
				handleCollaboModeButtonTap( );
			}
		});
		editorActivity.setHelpItem( FxManagerDef.FxId.FXUIID_COLLABO_SHARE_MODE_BTN, m_subCollaboModeBtn, new Rect( ), FxManager.FxAnchorState.RIGHT );

		// 開終ボタン：しまう
		m_subPrivateModeBtn = (ImageButton)rootView.findViewById(R.id.subPrivateModeBtn);
		m_subPrivateModeBtn.setOnClickListener(new View.OnClickListener( ) {
			@Override
			public void onClick( View view ) {
				handlePrivateModeButtonTap( );
			}
		});
		editorActivity.setHelpItem( FxManagerDef.FxId.FXUIID_COLLABO_PRIVATE_MODE_BTN, m_subPrivateModeBtn, new Rect( ), FxManager.FxAnchorState.RIGHT );

		// モードエリア領域
		// モードアイコン
		m_subModeIcon = (ImageView)rootView.findViewById(R.id.subModeIcon);

		// メンバーアイコン
		m_subPresenterIcon = (ImageView)rootView.findViewById(R.id.subPresenterIcon);
		m_subClerkIcon = (ImageView)rootView.findViewById(R.id.subClerkIcon);
		m_subClerkLabel = (TextView)rootView.findViewById(R.id.subClerkLabel);
		m_subSpeakerIcon = (ImageView)rootView.findViewById(R.id.subSpeakerIcon);
		m_subSpeakerLabel = (TextView)rootView.findViewById(R.id.subSpeakerLabel);
		m_subVisitorIcon = (ImageView)rootView.findViewById(R.id.subVisitorIcon);
		m_subVisitorLabel = (TextView)rootView.findViewById(R.id.subVisitorLabel);

		// 出力/入力
		m_subInputIndicator = (ImageView)rootView.findViewById(R.id.subInputIndicator);
		m_subOutputIndicator = (ImageView)rootView.findViewById(R.id.subOutputIndicator);

		// 開閉ボタン
		m_openButton = (ImageButton)rootView.findViewById(R.id.openButton);
		m_openButton.setOnClickListener(new View.OnClickListener( ) {
			@Override
			public void onClick( View v ) {
				handleChangeLargeBarButtonTap( );
			}
		});
		editorActivity.setHelpItem( FxManagerDef.FxId.FXUIID_COLLABO_BAR_OPEN_BTN, m_openButton, new Rect( 0, 0, (int)CmUtils.dipToPx(21), (int)CmUtils.dipToPx(41)),
								    FxManager.FxAnchorState.RIGHT );

		// 用件ありボタン
		m_chatAlert = (ImageButton)rootView.findViewById(R.id.chatAlert);
		// The chat alert opens the large bar; changeBarSize(false) then hides the alert again in
		// share mode.
		m_chatAlert.setOnClickListener(new View.OnClickListener( ) {
			@Override
			public void onClick( View v ) {
				handleChangeLargeBarButtonTap( );
			}
		});

		// After recreation, the container chosen by the restored guidance and size flags is made
		// visible. For example, guidance mode with m_isSmall true shows m_subContainerForGuidance.
		if ( m_isInitialized ) {
			View bar;

			if ( m_isGuidanceMode ) {
				if ( m_isSmall ) {
					bar = m_subContainerForGuidance;
				}
				else {
					bar = m_mainContainerForGuidance;
				}
			}
			else {
				if ( m_isSmall ) {
					bar = m_subContainer;
				}
				else {
					bar = m_mainContainer;
				}
			}
			bar.setVisibility( View.VISIBLE);

			if ( m_isGuidanceMode ) {
				updateGuidanceCommandState( );
			}
			else {
				// The share-mode refresh runs only when a collaboration manager exists, since
				// updateStatusBtn, updateModeArea and updateSubMemberIcon call it without a null
				// check.
				if(NsCollaboManager.getInstance( ) != null) {
					// ステータスボタンの表示
					updateStatusBtn( );
					// モードボタンの表示
					updateModeArea( );
					// ユーザーリストと参加人数の表示
					updateUserCount( );
					updateSubMemberIcon( );
					// ビューのメッセージキュー経由で後から実行する
					getView( ).post(new Runnable( ) {
						public void run( ) {
							// チャット入力フィールド・リストの初期化
							initializeChatInputView( );
						}
					});
				}
			}

			// Reports the width of the container just made visible; a zero width is skipped and
			// reported later from onLayoutChange.
			onWidthChanged( );
		}

		// A layout change on any container re-reports the width. onDestroyView removes these same
		// listeners because the views are rebuilt while this object is kept.
		m_mainContainerForGuidance.addOnLayoutChangeListener( this );
		m_subContainerForGuidance.addOnLayoutChangeListener( this );
		m_mainContainer.addOnLayoutChangeListener( this );
		m_subContainer.addOnLayoutChangeListener( this );
		
		if ( savedInstanceState != null ) {
			NsCollaboManager man = NsCollaboManager.getInstance( );
			if ( man != null ) {
				List<Object> chatModelArray = man.chatModelArray( );
				// Appends the chat models that arrived after saving, starting at the counted
				// index. Example: a history count of 5 and three restored chat rows give 8; if the
				// manager holds 10 models, models 8 and 9 are appended and the list scrolls to
				// them.
				if ( chatModelArray != null && chatCountInRestore < chatModelArray.size( ) ) {
					while( chatCountInRestore < chatModelArray.size( ) ) {
						TextModel textModel = (TextModel)chatModelArray.get( chatCountInRestore );
						appendChatMessage(textModel, chatCountInRestore);
						chatCountInRestore++;
					}
				}
			}
		}

		// Guidance visibility is evaluated last, once m_guidanceScrollView and the service
		// controls are bound.
		onFeatureConditionChanged( );
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		// These removals match the addOnLayoutChangeListener calls in onActivityCreated; without
		// them the old views would keep calling into this retained object.
		m_mainContainerForGuidance.removeOnLayoutChangeListener( this );
		m_subContainerForGuidance.removeOnLayoutChangeListener( this );
		m_mainContainer.removeOnLayoutChangeListener( this );
		m_subContainer.removeOnLayoutChangeListener( this );
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		View bar;
		if ( m_isGuidanceMode ) {
			bar = m_subContainerForGuidance;
		}
		else {
			bar = m_subContainer;
		}

		// m_isSmall is read from the small container of the current mode, so the saved size
		// matches what is on screen.
		m_isSmall = (bar.getVisibility() == View.VISIBLE);

		outState.putBoolean( "m_isInitialized", m_isInitialized );
		outState.putBoolean( "m_isSmall", m_isSmall );
		outState.putBoolean( "m_isGuidanceMode", m_isGuidanceMode );
		outState.putBoolean( "m_isShow", m_isShow );
		outState.putInt("m_chatHistoryNum", m_chatHistoryNum);

		// リストデータをリストアできるように保存
		ArrayList<HashMap<String, Object>> chatListDataList = new ArrayList<HashMap<String, Object>>( );
		for ( int i = 0; i < m_chatListDataAdapter.getCount( ); i++ ) {
			HashMap<String, Object> data = (HashMap<String, Object>)m_chatListDataAdapter.getItem( i );
			
			Integer chatListType = (Integer)data.get("chatListType");
			// Chat rows are cloned and the clone loses its textModel, so the live row keeps its
			// model while the saved list holds only the type, nickname, timestamp text and model
			// index.
			if ( chatListType.equals(ChatListType_CHAT) ) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> copyData = (HashMap<String, Object>)data.clone( );
				copyData.remove("textModel");
				data = copyData;
			}

			chatListDataList.add( data );
		}

		outState.putSerializable( "chatListDataList", chatListDataList );
		// Focus is captured at save time so the restored panel can reopen the keyboard on the chat
		// field.
		m_isChatInputFieldFocused = m_chatInputField.isFocused( );
		outState.putBoolean( "m_isChatInputFieldFocused", m_isChatInputFieldFocused );
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onFeatureConditionChanged( )
	{
		// ガイダンス画面の表示・非表示を制御
		if ( !CmUtils.isTabletSize( ) ) {
			return;
		}

		if ( m_guidanceScrollView == null ) {
			return;
		}
		
		boolean showGuidance = NtFeatureManager.getInstance( ).isAvailable( NtFeature.ShareBarGuidance );
		// INVISIBLE rather than GONE keeps the guidance area's space in the layout when the
		// feature is off.
		m_guidanceScrollView.setVisibility( showGuidance ? View.VISIBLE : View.INVISIBLE );
		
		// ガイダンスサービスの表示制御
		if ( showGuidance ) {
			CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings( );
			// The license result decides which one of the "in use" label and the join button is
			// visible; the other is GONE.
			boolean isUsing = settings.getUserInfo( ).isLicenseValid( ".anytimeservice.trial" );
			
			m_guidanceServiceUsingLabel.setVisibility( isUsing ? View.VISIBLE : View.GONE );
			m_guidanceServiceBtn.setVisibility( isUsing ? View.GONE : View.VISIBLE );
		}
	}

	public
	boolean					isShow( )
	{
		return m_isShow;
	}


	@Override
	public
	void show( )
	{
		// Acts only on a hidden-to-shown change, then reports the visible container's width to the
		// listeners.
		if ( !m_isShow ) {
			m_isShow = true;

			View v = this.getView( );
			if ( v != null ) {
				v.setVisibility( View.VISIBLE );
			}

			onWidthChanged( );
		}
	}


	@Override
	public
	void hide( )
	{
		// Acts only on a shown-to-hidden change; onWidthChanged then reports width 0.
		if ( m_isShow ) {
			m_isShow = false;

			View v = this.getView( );
			if ( v != null ) {
				v.setVisibility( View.GONE );
			}

			onWidthChanged( );
		}
	}


	@Override
	public
	void initForShareNoteMode( )
	{
		// Runs on first use or when leaving guidance mode. A second call while already in share
		// mode does nothing, so the panel is not reset again.
		if ( !m_isInitialized || m_isGuidanceMode ) {
			// ガイダンスモード起動後に共有モードの場合に特殊処理が必要
			m_isInitialized = true;
			// The size carries over from guidance mode: a visible large guidance container gives a
			// large share bar, and anything else gives the small bar.
			boolean isSmall = (m_mainContainerForGuidance.getVisibility() == View.VISIBLE ) ? false : true;
			m_isGuidanceMode = false;
			m_isSmall = isSmall;	// the width told to the listeners is the shown container's

			m_mainContainer.setVisibility( isSmall ? View.GONE : View.VISIBLE );
			m_subContainer.setVisibility( isSmall ? View.VISIBLE : View.GONE );

			m_mainContainerForGuidance.setVisibility( View.GONE );
			m_subContainerForGuidance.setVisibility( View.GONE );

			initializePanel( );
		}
	}


	@Override
	public
	void initForGuidanceMode( )
	{
		// Leaving share mode clears the chat rows and the history count through terminatePanel;
		// the user list is left as it is.
		if ( m_isInitialized && !m_isGuidanceMode) {
			terminatePanel( );
		}
		m_isInitialized = true;
		// Reads the large container of the mode still in effect, before the flag changes. Example:
		// coming from a visible large share bar gives isSmall false, so the large guidance
		// container is shown.
		boolean isSmall = ( m_isGuidanceMode ? m_mainContainerForGuidance.getVisibility( ) : m_mainContainer.getVisibility( ) ) == View.VISIBLE ? false : true;
		m_isGuidanceMode = true;

		m_mainContainer.setVisibility( View.GONE );
		m_subContainer.setVisibility( View.GONE );

		m_mainContainerForGuidance.setVisibility( isSmall ? View.GONE : View.VISIBLE );
		m_subContainerForGuidance.setVisibility( isSmall ? View.VISIBLE : View.GONE );
	}

	// 左→にスワイプしたとき
	void handleLeftSwipeGesture( )
	{
		// Left swipes are skipped only when both large containers are visible. Otherwise the large
		// bar is requested, and changeBarSize ignores the request while the panel is hidden.
		if ( m_mainContainer.getVisibility( ) == View.VISIBLE &&
			 m_mainContainerForGuidance.getVisibility( ) == View.VISIBLE ) {
			return;
		}
		
		// 表示状態が小のとき大にする
		changeBarSize( false );
	}


	// 右→にスワイプしたとき
	void handleRightSwipeGesture( )
	{
		// Right swipes are skipped only when both small containers are visible. Otherwise the
		// small bar is requested.
		if ( m_subContainer.getVisibility( ) == View.VISIBLE &&
			 m_subContainerForGuidance.getVisibility( ) == View.VISIBLE ) {
			return;
		}
		
		// 表示状態が大のとき小にする
		changeBarSize( true );
	}


	// 開閉ボタン(小)を押したとき
	void handleChangeSmallBarButtonTap( )
	{
		changeBarSize( true );
	}


	// 開閉ボタン(大)を押したとき
	void handleChangeLargeBarButtonTap( )
	{
		changeBarSize( false );
	}


	@Override
	public
	void changeBarSize( boolean small )
	{
		// While the panel is hidden, swipes and button taps leave the bar size unchanged.
		if ( !m_isShow ) {
			return;
		}
		
		// In guidance mode the requested small flag is stored in user defaults under this key, and
		// the chat handling below is skipped.
		if ( m_isGuidanceMode ) {
			// ガイダンスモードは表示状態を保持
			NtUserDefaults.getInstance( ).setValue( "MMJCollaboGuidanceBarClose", small );

		}
		else {
			if ( small ) {
				// Shrinking while the chat field has focus hides the keyboard, then gives input
				// back to the focused text unit in the editor if there is one.
				if ( m_chatInputField != null && m_chatInputField.hasFocus( ) ) {
					InputMethodManager imm = (InputMethodManager)NtEditorWindowController.getCurrentActivity( ).getSystemService( Context.INPUT_METHOD_SERVICE );
					if ( imm != null ) {
						imm.hideSoftInputFromWindow( m_chatInputField.getWindowToken( ), 0 );
					}
					
					// フォーカスのあるテキストユニットがあれば、入力状態に戻す
					final UnTextUnit textUnit = UnTextUnit.getFocusedTextUnit( );
					if ( textUnit != null) {
						textUnit.focusToViewForSoftInputAndShowSoftInput( );
					}
				}
			}
			else {
				// Enlarging the share bar makes the chat list visible, so the unread-chat alert on
				// the small bar is cleared.
				m_chatAlert.setVisibility( View.INVISIBLE );
			}
		}

		// 小/大の切り替え
		View showLayout, hideLayout;

		if ( small ) {
			showLayout = m_isGuidanceMode ? m_subContainerForGuidance : m_subContainer;
			hideLayout = m_isGuidanceMode ? m_mainContainerForGuidance : m_mainContainer;
		}
		else {
			showLayout = m_isGuidanceMode ? m_mainContainerForGuidance : m_mainContainer;
			hideLayout = m_isGuidanceMode ? m_subContainerForGuidance : m_subContainer;
		}

		// The old container is hidden before the new one is shown, then m_isSmall is updated
		// before the width is reported.
		hideLayout.setVisibility( View.GONE );
		showLayout.setVisibility( View.VISIBLE );

		m_isSmall = small;
		
		onWidthChanged( );
	}

	private
	void 					onWidthChanged( )
	{
		// ユーザーラベルの表示・非表示
		if ( m_userLabelLayout != null ) {
			// The user label and user list are hidden while the editor's soft keyboard is visible
			// and shown again when it closes. Both change only when the label's visibility differs
			// from the target.
			INtEditor act = NtEditorWindowController.editorDelegate( );
			if ( act != null ) {
				int visibility = act.isSoftInputVisible( ) ? View.GONE : View.VISIBLE;
				if ( m_userLabelLayout.getVisibility( ) != visibility ) {
					m_userLabelLayout.setVisibility( visibility );
					m_userList.setVisibility( visibility );
				}
			}
		}

		// 表示幅の変更通知
		if ( mWidthChangedHandlers != null ) {
			// A hidden panel reports width 0 so listeners can give back the panel's space.
			if( !m_isShow ){
				mWidthChangedHandlers.onWidthChanged( 0 );
			}
			else {
				View	view;	// 共有バーが表示されている領域
				if ( m_isSmall ) {
					view = m_isGuidanceMode ? m_subContainerForGuidance : m_subContainer;
				}
				else {
					view = m_isGuidanceMode ? m_mainContainerForGuidance : m_mainContainer;
				}
				if ( view != null ) {
					// 表示中のViewの幅を渡す
					final int w = view.getWidth( );
					// A width of 0 means the container has not been laid out yet, so nothing is
					// reported. onLayoutChange posts another call after layout, which reports the
					// real width.
					if ( w != 0 ) {
						mWidthChangedHandlers.onWidthChanged( w );
					}
				}
			}
		}
	}


	@Override
	public
	void					setTopPadding( int height )
	{
		if ( CmUtils.isTabletSize( ) ) {
			final View view = this.getView( );

			// Padding is set only when the top padding differs, so repeated calls with the same
			// height do not change the view.
			if ( view != null && view.getPaddingTop( ) != height ) {
				view.setPadding( view.getPaddingLeft( ), height, view.getPaddingRight( ), view.getPaddingBottom( ) );
			}
		}
	}


	/** パネル表示の初期化 */
	@Override
	public
	void initializePanel( )
	{
		// 画面表示の初期化

		// ステータスボタンの表示
		updateStatusBtn( );

		// モードエリア領域
		updateModeArea( );

		// ユーザーリストと参加人数の表示
		m_userCountLabel.setText("");

		// ユーザリストの初期化
		m_userListDataAdapter.clear( );

		// initializePanel blanks the participant count and empties the user list without calling
		// updateUserCount; the count text comes back on the next appendUserInfo or removeUserInfo.
		updateSubMemberIcon( );
	}


	/** パネル表示の終了 */
	public
	void						terminatePanel( )
	{
		// Clears every chat row, including any history button, and zeroes the hidden history
		// count, so showChatHistory does nothing until showChatHistoryButton sets it again.
		m_chatListDataAdapter.clear( );

		m_chatHistoryNum = 0;
	}


	/**
	 * ステータスボタン表示処理
	 */
	@Override
	public
	void updateStatusBtn( )
	{
		// 共有モードか
		NsCollaboManager man = NsCollaboManager.getInstance( );
		// The manager is used without a null check, so callers must make sure
		// NsCollaboManager.getInstance() is not null.
		boolean isCollaboMode = ( man.collaboMode( ) == NsCollaboManager.CollaboMode.COLLABO ? true : false );
		NsCollaboManager.ConnectStatus connectStatus = man.connectStatus( );
		boolean isOfflineState = (connectStatus == NsCollaboManager.ConnectStatus.OFFLINE ? true : false);

		if ( isCollaboMode ) {
			m_collaboModeBtn.setVisibility(View.VISIBLE);
			m_subCollaboModeBtn.setVisibility(View.VISIBLE);

			m_privateModeBtn.setVisibility(View.GONE);
			m_subPrivateModeBtn.setVisibility(View.GONE);

			// In share mode the icon reflects the connection: the offline share icon when OFFLINE,
			// the normal share icon in any other state.
			final int resId = isOfflineState ? R.drawable.collabo_icon_share_offline : R.drawable.collabo_icon_share;

			// アイコンを共有アイコンに変更
			m_collaboModeBtnImage.setImageResource( resId );
			m_subCollaboModeBtn.setImageResource( resId );
		}
		else {
			m_collaboModeBtn.setVisibility(View.GONE);
			m_subCollaboModeBtn.setVisibility(View.GONE);

			m_privateModeBtn.setVisibility(View.VISIBLE);
			m_subPrivateModeBtn.setVisibility(View.VISIBLE);
		}

		// Indicators are hidden when offline and shown in any other connection state.
		int visibility = isOfflineState ? View.GONE : View.VISIBLE;
		m_inputIndicator.setVisibility(visibility);
		m_subInputIndicator.setVisibility(visibility);
		m_outputIndicator.setVisibility(visibility);
		m_subOutputIndicator.setVisibility(visibility);
			
		// When offline, every indicator animation is stopped and reset to frame 0, so a later
		// reconnect starts from the idle image.
		if( isOfflineState ){
			ImageView[] indicators = {m_inputIndicator,m_subInputIndicator,m_outputIndicator,m_subOutputIndicator};
			for (View indicator : indicators) {
				AnimationDrawable animDraw = (AnimationDrawable)indicator.getBackground( );
				animDraw.stop( );
				animDraw.selectDrawable(0);
			}
		}

		// ステータスボタンの動作状態
		statusBtnEnableChange( connectStatus != NsCollaboManager.ConnectStatus.CONNECTING );
		// The mode buttons are disabled only while CONNECTING. The send button is enabled only
		// when ONLINE, and sendChatData checks that state before sending.
		m_chatSendBtn.setEnabled( connectStatus == NsCollaboManager.ConnectStatus.ONLINE );
	}


	// ステータスボタンの有効・無効を切り替える
	void statusBtnEnableChange( boolean enable )
	{
		// The large and small copies of both mode buttons change together, so either bar behaves
		// the same.
		m_collaboModeBtn.setEnabled(enable);
		m_privateModeBtn.setEnabled(enable);

		m_subCollaboModeBtn.setEnabled(enable);
		m_subPrivateModeBtn.setEnabled(enable);
	}


	@Override
	public
	void updateModeArea( )
	{
		int img;

		NsCollaboManager man = NsCollaboManager.getInstance( );
		// Bits of collaboUserMode pick the role image in a fixed order: 4 first, then 0x10, then
		// 8, and otherwise the visitor image. A mode with both 4 and 8 set shows the presenter
		// image. Any state other than ONLINE shows the offline image.
		if ( man.connectStatus( ) == NsCollaboManager.ConnectStatus.ONLINE ) {
			int userMode = man.collaboUserMode( );
			if ( (userMode & 4) != 0 ) {
				img = R.drawable.collabo_status_presenter;
			}
			else if ( (userMode & 0x10) != 0 ) {
				img = R.drawable.collabo_status_clerk;
			}
			else if ( (userMode & 8) != 0 ) {
				img = R.drawable.collabo_status_speaker;
			}
			else {
				img = R.drawable.collabo_status_visitor;
			}
		}
		else {
			img = R.drawable.collabo_status_offline;
		}

		m_modeIcon.setImageResource(img);
		m_subModeIcon.setImageResource(img);
	}


	@Override
	public 
	void					updateGuidanceCommandState( )
	{
		if ( m_isGuidanceMode ) {
			NtEditorWindowController controller = NtEditorWindowController.getInstance( );
			// Both start buttons follow whether the new-document command is surely enabled; with
			// no controller they are disabled. Outside guidance mode nothing changes.
			boolean enabled = (controller != null && controller.getCommandManager( ).isCommandSurelyEnabled( NtCommand.CMD_COLLABO_NEW_DOCUMENT ) );
			m_collaboStartBtn.setEnabled( enabled );
			m_subCollaboStartBtn.setEnabled( enabled );
		}
	}


	// 共有開始/閉じるボタンを押したとき
	void handleCollaboModeButtonTap( )
	{
		// The share-mode button is visible only in COLLABO mode (see updateStatusBtn), so its tap
		// asks for PRIVATE; the private-mode button below asks for COLLABO in the same way.
		NsCollaboCommand.handleCollaboModeChange( NsCollaboManager.CollaboMode.PRIVATE );
	}


	// しまうボタンを押したとき
	void handlePrivateModeButtonTap( )
	{
		NsCollaboCommand.handleCollaboModeChange( NsCollaboManager.CollaboMode.COLLABO );
	}


	// 新規作成ボタンを押したとき
	void handleStartCollaboButtonTap( )
	{
		NsCollaboCommand.handleCollaboNewDocument( false );
	}

	
	// ガイダンスサービスに加入ボタンを押したとき
	void handleGuidanceButtonTap( )
	{
		// A user whose userType is 4 is sent to the add-on store; any other type, or no user info,
		// gets the cabinet registration message.
		CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings( );
		CsDCUserInfo user = settings.getUserInfo( );
		// キャビネットユーザの場合はアドオンストアを開く
		if ( user != null && user.userType == 4 ) {
			NsCollaboUtils.jumpAddOnStoreToAnytimeService( );
		}
		else {
			NsCollaboUtils.showCabinetUserRegistrationMessage( R.string.MMJID_MSG_NOT_REGIST_CABINETUSER_FOR_ANYTIMESERVICE );
		}
	}

	
	/**
	 * 入力インジケータ制御
	 * @param isStart true:起動 false:停止
	 */
	@Override
	public
	void inputIndicator( boolean isStart )
	{
		// 入力が途切れない限りアニメーションを続ける
		if( isStart ){
			// A start cancels any pending delayed stop, so the animation keeps running without a
			// gap while input continues.
			m_inputIndicatorStopTimer.cancel( );

			ImageView[] indicators = {m_inputIndicator,m_subInputIndicator};
		
			for (View indicator : indicators) {
				AnimationDrawable animDraw = (AnimationDrawable)indicator.getBackground( );
				animDraw.start( );
			}
		}
		else if( !m_inputIndicatorStopTimer.isEnabled() ){
			m_inputIndicatorStopTimer.schedule( new TimerTask( )
			{
				@Override
				public void run( )
				{
					// The timer is cancelled first, then both input indicators stop and show frame
					// 0. The stop branch schedules a new timer only when isEnabled() is false.
					NsCollaboModeBar.this.m_inputIndicatorStopTimer.cancel( );
		
					ImageView[] indicators = {NsCollaboModeBar.this.m_inputIndicator,NsCollaboModeBar.this.m_subInputIndicator};
		
					for ( View indicator : indicators ) {
						AnimationDrawable animDraw = (AnimationDrawable)indicator.getBackground( );
						animDraw.stop( );
						// 停止した状態の画像に変更
						animDraw.selectDrawable(0);
					}
				}
			}, INDICATOR_ANIMATION_DURATION);
		}
	}
	
	/**
	 * 出力インジケータ制御
	 * @param isStart true:起動 false:停止
	 */
	@Override
	public
	void				outputIndicator( boolean isStart )
	{
		// 出力が途切れない限りアニメーションを続ける
		if( isStart ){
			// Same scheme as inputIndicator: a start cancels the pending stop, and a stop waits
			// INDICATOR_ANIMATION_DURATION before resetting both output indicators.
			m_outputIndicatorStopTimer.cancel( );

			ImageView[] indicators = {m_outputIndicator,m_subOutputIndicator};
		
			for (View indicator : indicators) {
				AnimationDrawable animDraw = (AnimationDrawable)indicator.getBackground( );
				animDraw.start( );
			}
		}
		else if( !m_outputIndicatorStopTimer.isEnabled() ){
			m_outputIndicatorStopTimer.schedule( new TimerTask( )
			{
				@Override
				public void run( )
				{
					m_outputIndicatorStopTimer.cancel( );
		
					ImageView[] indicators = {m_outputIndicator,m_subOutputIndicator};
		
					for ( View indicator : indicators ) {
						AnimationDrawable animDraw = (AnimationDrawable)indicator.getBackground( );
						animDraw.stop( );
						// 停止した状態の画像に変更
						animDraw.selectDrawable(0);
					}
				}
			}, INDICATOR_ANIMATION_DURATION);
		}
	}


	/** 参加人数の表示 */
	void updateUserCount( )
	{
		// The format string is loaded once and cached; the count is the number of rows in the user
		// adapter, not in the manager's list.
		if ( m_msgFormat == null ) {
			m_msgFormat = CmUtils.loadString( R.string.ShareBar_Participants_Count );
		}
		m_userCountLabel.setText( String.format( m_msgFormat, Integer.valueOf( m_userListDataAdapter.getCount( ) ) ) );
	}


	/** 小バーのメンバーアイコンの表示 */
	void updateSubMemberIcon( )
	{
		// Role counts come from the manager's user list rather than the adapter, so this method
		// works even while the adapter is being rebuilt.
		String presenterName = null;
		int clerkNum = 0;
		int speakerNum = 0;
		int visitorNum = 0;

		List<NsCollaboUserInfo> userInfoArray = NsCollaboManager.getInstance( ).userInfoArray( );
		if ( userInfoArray != null ) {
			for ( NsCollaboUserInfo userInfo : userInfoArray ) {
				// Each user is counted once, using the same bit order as updateModeArea. With
				// several presenters, the nickname of the last one wins; only its presence matters
				// for the icon.
				if ( (userInfo.userMode & 4) != 0 ) {
					presenterName = userInfo.nickName;
				}
				else if ( (userInfo.userMode & 0x10) != 0 ) {
					clerkNum++;
				}
				else if ( (userInfo.userMode & 8) != 0 ) {
					speakerNum++;
				}
				else {
					visitorNum++;
				}
			}
		}

		if ( presenterName != null ) {
			m_subPresenterIcon.setVisibility( View.VISIBLE );
		}
		else {
			m_subPresenterIcon.setVisibility( View.GONE );
		}

		if ( clerkNum > 0 ) {
			m_subClerkIcon.setVisibility( View.VISIBLE );
			m_subClerkLabel.setVisibility( View.VISIBLE );
			// A role with zero members has its icon and label hidden and the label text cleared.
			m_subClerkLabel.setText( String.format( "%d", Integer.valueOf( clerkNum ) ) );
		}
		else {
			m_subClerkIcon.setVisibility( View.GONE );
			m_subClerkLabel.setVisibility( View.GONE );
			m_subClerkLabel.setText( "" );
		}

		if ( speakerNum > 0 ) {
			m_subSpeakerIcon.setVisibility( View.VISIBLE );
			m_subSpeakerLabel.setVisibility( View.VISIBLE );
			m_subSpeakerLabel.setText( String.format( "%d", Integer.valueOf( speakerNum ) ) );
		}
		else {
			m_subSpeakerIcon.setVisibility( View.GONE );
			m_subSpeakerLabel.setVisibility( View.GONE );
			m_subSpeakerLabel.setText( "" );
		}

		if ( visitorNum > 0 ) {
			m_subVisitorIcon.setVisibility( View.VISIBLE );
			m_subVisitorLabel.setVisibility( View.VISIBLE );
			m_subVisitorLabel.setText( String.format( "%d", Integer.valueOf( visitorNum ) ) );
		}
		else {
			m_subVisitorIcon.setVisibility( View.GONE );
			m_subVisitorLabel.setVisibility( View.GONE );
			m_subVisitorLabel.setText( "" );
		}
	}


	/** ユーザー情報を追加 */
	@Override
	public
	void appendUserInfo( NsCollaboUserInfo userInfo, int index )
	{
		// The row is inserted at the index the manager supplies, then the count and the small-bar
		// icons are refreshed.
		m_userListDataAdapter.insert( userInfo, index );

		updateUserCount( );
		updateSubMemberIcon( );
	}


	/** ユーザー情報を更新 */
	@Override
	public
	void updateUserInfo( NsCollaboUserInfo userInfo, int index, int preIndex )
	{
		// The row at preIndex is removed before inserting, so index applies to the list without
		// the old row. Example: a move from 2 to 0 removes row 2, then inserts at 0. The count
		// does not change, so only the small icons are refreshed.
		NsCollaboUserInfo preData = m_userListDataAdapter.getItem( preIndex );
		if ( preData != null ) {
			m_userListDataAdapter.remove( preData );
		}
		m_userListDataAdapter.insert( userInfo, index );

		updateSubMemberIcon( );
	}


	/** ユーザー情報を削除 */
	@Override
	public
	void removeUserInfo( NsCollaboUserInfo userInfo, int index )
	{
		// The row is removed by position, so the index must match the adapter's order; the
		// userInfo argument itself is not used.
		NsCollaboUserInfo data = m_userListDataAdapter.getItem( index );
		if ( data != null ) {
			m_userListDataAdapter.remove( data );
		}

		updateUserCount( );
		updateSubMemberIcon( );
	}

	// １行分のアイテムアダプター
	class UserListAdapter extends ArrayAdapter<NsCollaboUserInfo>
	{
		private LayoutInflater m_layoutInflater;

		public UserListAdapter( Context context ) {
			// Resource id 0 is passed because getView inflates its own row layout instead of using
			// ArrayAdapter's default view.
			super( context, 0 );

			m_layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			NsCollaboUserInfo userInfo = getItem( position );

			View row;
			// A recycled row is reused as is; createUserInfoCtrl fills it for the current user.
			if (convertView == null) {
				row = m_layoutInflater.inflate( R.layout.collabo_mode_bar_userlist_item, null );
			}
			else {
				row = convertView;
			}

			return createUserInfoCtrl( row, userInfo );
		}
	}


	// １行分のアイテムアダプター
	class ChatListAdapter extends ArrayAdapter<Map<String, Object>>
	{
		private LayoutInflater m_layoutInflater;

		public ChatListAdapter( Context context ) {
			super( context, 0 );

			m_layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			Map<String, Object> itemData = getItem( position );

			Integer type = (Integer)itemData.get("chatListType");

			View row = null;
			// A recycled row whose tag is a different row type is dropped, because each type has
			// its own layout.
			if (convertView != null && !convertView.getTag( ).equals( type ) )
				convertView = null;

			if (convertView == null) {
				if ( ChatListType_INFO.equals( type ) ) {
					row = m_layoutInflater.inflate( R.layout.collabo_mode_bar_chatlist_info, null );
					row.setTag( ChatListType_INFO );
				}
				else if ( ChatListType_CHAT.equals( type ) ) {
					row = m_layoutInflater.inflate( R.layout.collabo_mode_bar_chatlist_chat, null );
					row.setTag( ChatListType_CHAT );
				}
				else if ( ChatListType_CHAT_HISTORY_BTN.equals( type ) ) {
					row = m_layoutInflater.inflate( R.layout.collabo_mode_bar_chatlist_chat_history_btn, null );
					row.setTag( ChatListType_CHAT_HISTORY_BTN );
				}
			} else {
				row = convertView;
			}
			
			if ( ChatListType_INFO.equals( type ) ) {
				String timeStamp = (String)itemData.get( "timeStamp" );
				TextView tv = (TextView)row.findViewById( R.id.timeStamp );
				tv.setText( timeStamp );
				
				String infoText = (String)itemData.get( "infoText" );
				tv = (TextView)row.findViewById( R.id.infoText );
				tv.setText( infoText );
			}
			else if ( ChatListType_CHAT.equals( type ) ) {
				String nickName = (String)itemData.get( "nickName" );
				TextView tv = (TextView)row.findViewById( R.id.nickName );
				tv.setText( nickName );
		
				String timeStamp = (String)itemData.get( "timeStamp" );
				tv = (TextView)row.findViewById( R.id.timeStamp );
				tv.setText( timeStamp );

				TextModel textModel = (TextModel)itemData.get( "textModel" );
				// Restored rows have no model, so it is fetched from the manager by textModelIndex
				// and cached in the row map. Later draws, and the next save, reuse or strip that
				// cached model.
				if ( textModel == null ) {
					int textModelIndex = (Integer)itemData.get( "textModelIndex" );
					List<Object> chatModelArray = NsCollaboManager.getInstance( ).chatModelArray( );
					textModel = (TextModel)chatModelArray.get( textModelIndex );

					itemData.put( "textModel", textModel );
				}

				TextUnitView textUnitView = (TextUnitView)row.findViewById( R.id.textUnit );
				textUnitView.setTextModel( textModel );
			}
			else if ( ChatListType_CHAT_HISTORY_BTN.equals( type ) ) {
				UiButton btn = (UiButton)row.findViewById( R.id.chatHistoryBtn );
				// The click listener is set again on every bind, since a recycled history-button
				// view may be reused here.
				btn.setOnClickListener(new View.OnClickListener( ) {
	
					@Override
					public void onClick( View view ) {
						handleChatHistoryButtonTap( );
					}
				});
			}
			return row;
		}
	}

	/** チャット履歴を読み込むボタンが押されたとき */
	private
	void						handleChatHistoryButtonTap( )
	{
		// Each tap loads the next page of older messages through showChatHistory.
		showChatHistory( );
	}


	// メッセージ受信ハンドラの登録
	@Override
	public
	void				registerDirectionHandler( )
	{
		// The handler is registered with the main sheet's direction manager; with no main sheet or
		// no manager, nothing is registered.
		INtAppFrame appFrame = NtEditorWindowController.getInstance( ).getMainSheet( );
		if ( appFrame != null ) {
			NsDirectionManager directionManager = appFrame.getDirectionManager( );
			if ( directionManager != null ) {
				directionManager.registerHandler( this );
			}
		}
	}

	// メッセージ受信ハンドラの登録解除
	@Override
	public
	void				unregisterDirectionHandler( )
	{
		// Unregisters from the same main sheet direction manager used by registerDirectionHandler.
		INtAppFrame appFrame = NtEditorWindowController.getInstance( ).getMainSheet( );
		if ( appFrame != null ) {
			NsDirectionManager directionManager = appFrame.getDirectionManager( );
			if ( directionManager != null ) {
				directionManager.unregisterHandler( this );
			}
		}
	}

	// チャットリストに内容を表示
	void appendChatMessage(TextModel textModel, int textModelIndex )
	{
		// Position -1 makes the row go at the end of the list, and the list then scrolls to it.
		appendChatMessage(textModel, textModelIndex, -1);
	}

	/**
	 * getDirectionHandlerID returns this id, and sendChatDirection passes it with every outgoing
	 * chat model.
	 */
	private static final String MMJNT_CHAT_HANDLER_ID = "TheChat";

	// チャットの内容を送信(メッセージ送信ハンドラ呼び出し）
	void sendChatDirection( TextModel textModel )
	{
		// The sender's nickname is stored on the model so that receivers' appendChatMessage can
		// show it.
		textModel.setProperty( MMJDF_MODELPROP_CHAT_NICKNAME, NsCollaboManager.getInstance( ).getNickName( ) );

		NtEditorWindowController controller = NtEditorWindowController.getInstance( );
		INtAppFrame appFrame = controller.getMainSheet( );
		NsDirectionManager directionManager = appFrame.getDirectionManager( );
		if ( directionManager != null ){
			// If the main sheet has no direction manager, the message is not sent.
			directionManager.sendDirection( textModel, getDirectionHandlerID( ), false, true, "CHAT" );
		}
	}
	@Override
	public
	String				getDirectionHandlerID( )
	{
		return MMJNT_CHAT_HANDLER_ID;
	}
	
	@Override
	public void handleDirections( List<NsReceivedDirection> receivedDirections, INsDirectionObserver observer, Runnable onCompleted )
	{
		try {
			// Each received direction is handled on its own; one without a TextModel is logged
			// with its sequence number and skipped.
			for ( NsReceivedDirection receivedDirection : receivedDirections ) {
		        Object directionModel = receivedDirection.direction( );
		        TextModel  textModel  = directionModel instanceof TextModel  ? (TextModel)directionModel  : null;
		        
	        	if ( textModel == null ) {
	        		CmLog.error( "[Chat] direction model is nill... sequenceNo:%d", receivedDirection.receiveInfo( ).sequenceNo );
	        		continue;
	        	}
	        	
	        	// The receive timestamp is stored on the model before it is kept, because
	        	// appendChatMessage reads the time from this property.
	        	textModel.setProperty( MMJDF_MODELPROP_CHAT_TIMESTAMP, receivedDirection.receiveInfo( ).timestamp );
	            
	            // A negative index from appendChatModel means the manager did not add the model,
	            // so no row is shown for it.
	            int index = NsCollaboManager.getInstance( ).appendChatModel( textModel );
	            if ( index >= 0 ) {
	        		appendChatMessage( textModel, index );
	            }
	        }
	    }
	    finally {
	    	// onCompleted runs in finally, so the observer is told the batch is done even if a
	    	// model throws.
	    	onCompleted.run( );
	    }
	}


	/** チャット履歴ボタンを表示 */
	@Override
	public
	void showChatHistoryButton( int hiddenNum )
	{
		// A count of zero adds nothing. Otherwise the count of hidden older messages is stored and
		// the history button row goes to the top, at position 0.
		if ( hiddenNum != 0 ) {
			m_chatHistoryNum = hiddenNum;

			HashMap<String, Object> itemData = new HashMap<String, Object>( ) {{
			    put( "chatListType", ChatListType_CHAT_HISTORY_BTN );
			}};

			m_chatListDataAdapter.insert( itemData, 0 );
		}
	}


	void showChatHistory( )
	{
		if ( m_chatHistoryNum != 0 ) {

			int to = m_chatHistoryNum;
			int from;
			int insertPosOffset;
			// Loads up to CHAT_HISTORY_DISP_NUM of the newest hidden messages. Example: 45 hidden
			// gives from 25 and to 45, and models 25 to 44 are inserted at rows 1 to 20. The count
			// becomes 25, then 5 on the next tap.
			int visibleCount = Math.min( to, CHAT_HISTORY_DISP_NUM );
			from = Math.max( 0, to - visibleCount );
			to = from + visibleCount;

			List<Object> chatModelArray = NsCollaboManager.getInstance( ).chatModelArray( );
			// When the oldest model has been reached, the history button at row 0 is removed and
			// the count is zeroed, so rows are inserted from position 0. Example: 5 hidden gives
			// models 0 to 4 at rows 0 to 4.
			if ( chatModelArray == null || from == 0 ) {
				insertPosOffset = 0;
				HashMap<String, Object> preData = (HashMap<String, Object>)m_chatListDataAdapter.getItem( 0 );
				if ( preData != null ) {
					Integer chatListType = (Integer)preData.get( "chatListType" );
					if ( ChatListType_CHAT_HISTORY_BTN.equals(chatListType) ) {
						m_chatListDataAdapter.remove( preData );
					}
				}
				m_chatHistoryNum = 0;
			}
			else {
				m_chatHistoryNum = from;
				// Older pages go just below the history button, which stays at row 0 while older
				// messages remain.
				insertPosOffset = 1;
			}

			int insertPos = insertPosOffset;
			for ( int modelIndex = from; modelIndex < to; modelIndex++ ) {
				TextModel textModel = (TextModel)chatModelArray.get( modelIndex );
				// History rows are inserted without scrolling, so loading old messages does not
				// jump the list or raise the chat alert.
				appendChatMessage(textModel, modelIndex, insertPos, false);
				insertPos++;
			}
		}
	}

	/** チャット内容を表示 */
	void appendChatMessage( final TextModel textModel, final int textModelIndex, final int pos )
	{
		// A chat shown at a given position still scrolls the list to the end.
		appendChatMessage(textModel, textModelIndex, pos, true);
	}

	void appendChatMessage( final TextModel textModel, final int textModelIndex, final int pos, final boolean isScroll )
	{
		// The nickname and timestamp come from the model properties set by sendChatDirection and
		// handleDirections.
		final String		nickName = textModel.getPropertyAsString( MMJDF_MODELPROP_CHAT_NICKNAME );
		final String		timestamp = textModel.getPropertyAsString( MMJDF_MODELPROP_CHAT_TIMESTAMP );

		final Date date = NsCollaboUtils.parseTimestampString( timestamp );
		
		appendChatMessage( textModel, textModelIndex, pos, nickName, date, isScroll );
	}

	/** チャット内容を表示 */
	void appendChatMessage( final TextModel textModel, final int textModelIndex, final int pos, 
						    final String		nickName, 
						    final Date date, final boolean isScroll )
	{
		// The row is built on the UI thread, since handleDirections may call this from another
		// thread.
		CmTaskManager.getInstance( ).runOnUIThreadAsync(new Runnable( ) {
			public void run( ) {
				// 日付文字列の生成
				final String timestamp = NsCollaboUtils.timestampString( date );
	
				HashMap<String, Object> itemData = new HashMap<String, Object>( ) {{
				    put(   "chatListType", 	ChatListType_CHAT );
				    put(          "nickName", 		nickName );
				    put(     "timeStamp", 		timestamp );
				    put(       "textModel",	 	textModel );
				    put( "textModelIndex", 		textModelIndex );
				}};
		
				// A negative pos appends the row; otherwise the row is inserted at pos.
				if ( pos < 0 ) {
					m_chatListDataAdapter.add( itemData );
				}
				else {
					m_chatListDataAdapter.insert( itemData, pos );
				}
		
				if ( isScroll ) {
				}
				// With scrolling on, the list jumps to its last row, and the chat alert appears if
				// the large share container is not visible.
				if ( isScroll ) {
					m_chatList.setSelection( m_chatList.getCount( ) - 1 );
		
					if( m_mainContainer.getVisibility( ) != View.VISIBLE ){
						m_chatAlert.setVisibility( View.VISIBLE );
					}
				}
			}
		});
	}

	/** お知らせ内容を表示 */
	@Override
	public
	void appendRoomUpdateMessage( final String message, final String timestamp ) {
		// Join and leave notices are shown only when the "CollaboDispMemberInOut" user default is
		// true; it defaults to false.
		boolean dispMemberInOut = NtUserDefaults.getInstance( ).getBoolValue( "CollaboDispMemberInOut", false );

		if (dispMemberInOut) {
			String _tmp_timestamp = "";
			// A null timestamp leaves the time text empty; otherwise it is parsed and formatted
			// the same way as chat timestamps.
			if (timestamp != null) {
				Date date = NsCollaboUtils.parseTimestampString( timestamp );
				_tmp_timestamp = NsCollaboUtils.timestampString( date );
			}
			final String timestampString = _tmp_timestamp;
			
			HashMap<String, Object> itemData = new HashMap<String, Object>( ) {{
			    put(  "chatListType", 	ChatListType_INFO );
			    put( "timeStamp", 		timestampString );
			    put( "infoText",		message );
			}};
	
			// Unlike chat messages, this row is added at once on the calling thread and the list
			// then scrolls to the end.
			m_chatListDataAdapter.add( itemData );
	
			m_chatList.setSelection( m_chatList.getCount( ) - 1 );
		}

	}


	/** チャット入力欄の初期化 */
	@Override
	public
	void						initializeChatInputView( )
	{
		if ( m_chatInputField != null ) {
			m_chatInputField.initTextModel( );
			// Focus and the keyboard come back only if the field had focus when the state was
			// saved.
			if ( m_isChatInputFieldFocused ) {
				m_chatInputField.requestFocus( );
				m_chatInputField.showSoftInput( );
			}
		}
	}


	/** チャット内容を送信 */
	void sendChatData( )
	{
		// Sends only if the field is bound, has content and the send button is enabled, which
		// updateStatusBtn allows only while ONLINE.
		if ( m_chatInputField != null && !m_chatInputField.isContentEmpty( ) && m_chatSendBtn.isEnabled( ) ) {
			// The model is detached from the input field and destroyed once sent.
			final TextModel textModel = m_chatInputField.detatchTextModel( );

			sendChatDirection( textModel );

			textModel.destroy( );
		}
	}

	// 大きさが変わった場合に呼び出されるハンドラ
	private
	class WidthChangedListener extends UiEventListeners<ICollaboModeBarWidthChanged>
	   						   implements ICollaboModeBarWidthChanged
	{
		@Override
		public
		void onWidthChanged( int width )
		{
			// A failure in one width handler is logged and does not stop the rest from being
			// called.
			final List<ICollaboModeBarWidthChanged> ary = this.beginInvoke( );
			if ( ary != null ) {
				for ( int i = 0, ci = ary.size( ); i < ci; i++ ) {
					final ICollaboModeBarWidthChanged handler = ary.get( i );
					try {
						handler.onWidthChanged( width );
					}
					catch ( Throwable e ) {
						CmLog.error( e, "WidthChangedListener error." );
					}
				}
			}
		}
	}


	@Override
	public
	void				onLayoutChange( View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom )
	{
		// The width is read in a posted runnable, after the layout pass has given the container
		// its new size.
		v.post(new Runnable( )
		{
			public void run( ) {
				onWidthChanged( );
			}
		});
	}
	
	@Override
	public
	void				addStateChangedListener( ICollaboModeBarWidthChanged listener )
	{
		// Listeners added here receive every width reported by onWidthChanged, including the 0
		// sent while the panel is hidden.
		mWidthChangedHandlers.add( listener );
	}


	@Override
	public
	void				removeStateChangedListener( ICollaboModeBarWidthChanged listener )
	{
		mWidthChangedHandlers.remove( listener );
	}
	
	// ------------------------------
	// 定数定義
	// ------------------------------

	static final int		CHAT_HISTORY_DISP_NUM = 20;

	// ------------------------------
	// チャット関連
	// ------------------------------
	/** Nick Name 用モデルプロパティ */
	public static final String	MMJDF_MODELPROP_CHAT_NICKNAME = "[chat]nickname";
	/** Time Stamp 用モデルプロパティ */
	public static final String	MMJDF_MODELPROP_CHAT_TIMESTAMP = "[chat]timestamp";
}
