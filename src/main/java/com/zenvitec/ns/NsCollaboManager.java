/*
 * Coordinates one collaborative shared-note session. It keeps the room connection details, this
 * user's mode and role bits, the connection status, the attached booths and a sorted participant
 * list, and it drives an NsCollaboSocket that calls back through the INsCollaboSocketHandler
 * methods. Every incoming packet enters collaboSocketReceivedData, which routes it by "cmd" to a
 * handler that updates state, notifies the INsCollaboHandler and queues toolbar work on the UI
 * thread. A document opens with initializeOnOpeningCollaboDocument, loginRoomSocket and
 * initializeOnOpenedCollaboDocument, and closes with terminateOnCloseCollaboDocument, which logs
 * out and shuts the background pool down.
 */
package com.zenvitec.ns;

import android.app.Activity;
import android.util.Base64;
import android.view.Window;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmThreadFactory;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.ByteData;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsDirectionReceiveInfo;
import com.zenvitec.ns.socket.INsCollaboSocketHandler;
import com.zenvitec.ns.socket.NsCollaboSocket;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.ns.ui.NsCollaboProgressView;
import com.zenvitec.nt.INtAppFrame;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.UiToast;
import com.zenvitec.un.text.model.TextModel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Implements the socket callbacks for the one live NsCollaboSocket. The instance holds the session
 * state, while the locks, the singleton reference and the background pool are static, so they
 * outlive any one document.
 */
public class NsCollaboManager implements INsCollaboSocketHandler
{
  /**
   * Private so that only initialize creates the instance. It starts with no command to distribute
   * and no reconnect timer running.
   */
  private NsCollaboManager()
  {
    clearDistributeCommandInfo();
    m_retryLoginTimer = null;
  }
  
  /**
   * Receiver of the connection, mode, booth, direction, log-mode and property notifications raised
   * by the socket handlers below.
   */
  public INsCollaboHandler getHandler() { return m_handler; }
  public void setHandler( INsCollaboHandler value ) { m_handler = value; }
  /**
   * The user-info handler is told through updateCollaboUserInfo when the participant list is
   * updated, when a user leaves, or when a non-empty list is cleared.
   */
  public INsCollaboUserInfo getUserInfoHandler() { return m_userInfoHandler; }
  public void setUserInfoHandler( INsCollaboUserInfo userInfoHandler ) { m_userInfoHandler = userInfoHandler; }
  
  ////////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * 初期化
   */
  public static void initialize( )
  {
    // Creates the instance on the first call only and later calls keep it; getInstance returns
    // null until this has run.
    if ( sInstance == null ) sInstance = new NsCollaboManager();
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * singleton インスタンス取得
   */
  public static NsCollaboManager getInstance()
  {
    return sInstance;
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  //  Initialize/Terminate
  //
  ////////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Open NtDocument処理の最初で呼び出す
   */
  public void initializeOnOpeningCollaboDocument( )
  {
    // Sets the type to casual before any server reply, so isCollabo reports true for the whole
    // time the document is open, even while offline; the real type comes later from "rtype". The
    // room mode stays null until a login result carries "rmode".
    synchronized ( m_lockObject ) {
      //  タイプ初期化
      m_collaboType = CollaboType.COLLABO_CASUAL;
      m_roomMode = null;
      m_collaboMode = CollaboMode.COLLABO;
      m_connectStatus = ConnectStatus.OFFLINE;
    }
    
    //  ツールバー
    final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
    if ( editorViewController != null ) {
      // Toolbar changes are posted to the UI thread because this method may be called from a
      // worker; the bar switches to its share-note layout.
      CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { public void run() { 
        editorViewController.collaboModeChanged(true); 
        //  初期化
        NsCollaboModeViewBase bar = getCollaboModeBar();
        if ( bar != null ) bar.initForShareNoteMode();
      } });
    }
  }
  
  /**
   * Open NtDocument処理の最後で呼び出す
   */
  public void initializeOnOpenedCollaboDocument( )
  {
    //  ツールバー
    final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
    if ( editorViewController != null ) {
      // The chat input is set up only once the document has finished opening, and the chat history
      // is then restored from the note's saved chat data.
      CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { public void run() { 
        //  共有テキスト入力袖部品初期化
        NsCollaboModeViewBase bar = getCollaboModeBar();
        if ( bar != null ) bar.initializeChatInputView();
      } });
    }
    
    //  共有データ復元
    initChatModelArray( );
  }

  /**
   * Close NtDocument処理の最初で呼び出す
   */
  public void terminateOnCloseCollaboDocument()
  {
    //  回線切断
    logoutRoomSocketWithContinueCollaboMode( false, false );
    
    //  共有データ破棄
    releaseChatModelArray();
    
    // The logout above clears the room details but, with changePrivateMode false, leaves the
    // collaboration mode as it was. Setting COLLABO_NONE makes isCollabo false, so a later
    // network-up notice no longer triggers a reconnection.
    synchronized ( m_lockObject ) {
      //  タイプ初期化
      m_collaboType = CollaboType.COLLABO_NONE;
      m_roomMode = null;
    }
    
    //  ツールバー
    final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
    if ( editorViewController != null ) {
      // Restores the non-collaboration toolbar and guidance layout, then refreshes the page list's
      // comment icon through the editor delegate.
      CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { public void run() {       
        editorViewController.collaboModeChanged(false); 
        
        NsCollaboModeViewBase collaboModeBar = getCollaboModeBar();
        if ( collaboModeBar != null ) {
          //  初期化
          collaboModeBar.initForGuidanceMode();
        }
        
        //  ページ一覧のコメントアイコン更新
        INtEditor editorPage = editorViewController.getEditorDelegate();
        if ( editorPage != null ) {
          editorPage.updatePageButtonInfoIcon(4);
        }
      } } );        
    }
    
    //  バックグラウンドスレッド削除
    ExecutorService executor;
    // The pool is taken out under its lock, so a runOnBackground call made after this point builds
    // a fresh pool instead of using one that is shutting down. The logout and disconnect that
    // closeSocket just queued run in this pool, so they get the 500 ms wait below before
    // shutdownNow interrupts whatever is still running.
    synchronized ( mExecutorLock )
    {
      executor = mExecutor;
      mExecutor = null;
    }
    if ( executor != null )
    {
      executor.shutdown();
      try
      {
        if ( !executor.awaitTermination( 500, TimeUnit.MILLISECONDS ) )
        {
          executor.shutdownNow();
        }
      }
      catch( InterruptedException e )
      {
        // If this thread is interrupted while it waits, the pool is still forced down so that no
        // worker outlives the document.
        CmLog.error( e, "NsCollaboManager.terminateOnCloseCollaboDocument" );
        executor.shutdownNow();
      }
    }
  }

  /**
   * ネット接続状態通知
   */
  public void didChangeConnectionMode( boolean connected )
  {
    // On reconnection the relogin runs on the manager's own pool. On loss the logout keeps the
    // room details (continueCollaboMode true), so the later relogin has something to connect to.
    if ( connected )
    {
      runOnBackground( new SafeRunnable(){ public void doit() {
        reloginRoomSocketWithDelay( true );
      } } );
    }
    else
    {
      CmTaskManager.getInstance().ensureRunOnBackground( new Runnable() { public void run() {
        logoutRoomSocketWithContinueCollaboMode( true );
      } }, null, null );
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  //  共有種別
  //
  ////////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * 共有か(常にfalse)
   */
  public static boolean isShare()
  {
    // Returns false on every call and reads no state.
    return false;
  }

  /**
   * 設定種別取得
   */
  public CollaboType collaboType()
  {
    return m_collaboType;
  }

  /**
   * コラボ同定中か
   * ※接続中か切断中の場合もtrueを返す
   */
  public boolean isCollabo()
  {
    // True from the opening of a collaboration document until it closes, including while
    // connecting or disconnected.
    return ( collaboType() != CollaboType.COLLABO_NONE );
  }
  
  /**
   * コラボ開始時の部屋モード取得
   */
  public String roomMode()
  {
    return m_roomMode;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * コラボレーションモード取得
   */
  public CollaboMode collaboMode()
  {
    return m_collaboMode;
  }

  /**
   * コラボレーションモード変更
   */
  public void changeMode( CollaboMode mode )
  {
    // Same as the two-argument form, with the toolbar refresh and the toast enabled.
    changeMode( mode, true );
  }

  /**
   * コラボレーションモード変更
   */
  public void changeMode( CollaboMode mode, boolean updateBar )
  {
    // Does nothing when the mode is already the requested one, so no toast or handler call
    // repeats. The UI runnable reads m_collaboMode when it runs rather than capturing it, so after
    // two quick changes both queued runnables show the latest mode. loginRoomSocket and the logout
    // path pass updateBar false to switch silently.
    synchronized ( m_lockObject )
    {
      if ( m_collaboMode != mode )
      {
        m_collaboMode = mode;
        if ( updateBar )
        {
          final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
          if ( editorViewController != null )
          {
            CmTaskManager.getInstance().safeRunOnUIThread( new Runnable()
            {
              @Override
              public void run() {
                //  ツールバー
                NsCollaboModeViewBase bar = getCollaboModeBar();
                if ( bar != null ) bar.updateStatusBtn();
                
                //  ツールバー
                editorViewController.collaboModeChanged( m_collaboMode == CollaboMode.COLLABO );
                
                //  トースト
                NsCollaboProgressView.toast( m_collaboMode == CollaboMode.COLLABO ? R.string.ToastMsg_Change_ShareLayer : R.string.ToastMsg_Change_PrivateLayer );
              }
            } );
          }
        }
        // The handler is called while this thread still holds m_lockObject.
        if ( m_handler != null ) { m_handler.collaboModeChanged( m_collaboMode ); } 
      } 
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * 回線接続状態取得
   */
  public ConnectStatus connectStatus() { return m_connectStatus; }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  //  協議ドキュメントユーザ情報
  //
  ////////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * コラボレーションユーザモード取得
   */
  public int collaboUserMode()
  {
    return m_userMode;
  }

  /**
   * コラボレーションユーザロール取得
   */
  public int collaboUserRole()
  {
    return m_userRole;
  }

  /**
   * 自分がPresenterか
   */
  public boolean isPresenter()
  {
    // Tests one bit of the mode mask. For example, VISITOR|PRESENTER is 1|4 = 5, and 5 & 4 = 4, so
    // the result is true.
    return ( ( m_userMode & CollaboUserMode.MODE_PRESENTER ) != 0 );
  }

  /**
   * 部屋にPresenterがいるか
   */
  public boolean existPresenter()
  {
    // Recomputed from the participant list by updateExistPresenter and also set by
    // modeChangeForPresenter when this user becomes presenter; initUserInfoArray resets it to
    // false.
    return m_existPresenter;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////

  public String roomId() { return m_roomId; }
  public String userId() { return m_userId; }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * 現在ローカルに保存されているデータの操作履歴を配信するといった
   * 処理に掛かる時間が長い場合に、インジケータを非表示にするか設定します。
   */
  public void setLogModeProgressDisabled( boolean disabled )
  {
    synchronized ( m_lockObject )
    {
      // Read when a log-mode start indicator would be shown; every logout resets it to false.
      m_logModeProgressDisabled = disabled;
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  //  コマンド制御
  //
  ////////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * コマンドの有効無効を判定する
   */
  public boolean enableCommand( boolean inOffline, boolean presenterCommand, boolean clerkCommand, boolean speakerCommand, boolean visitorCommand, boolean clerkCommandExistPresenter, boolean speakerCommandExistPresenter, boolean visitorCommandExistPresenter )
  {
    // Outside collaboration every command is allowed whatever the flags say. Otherwise the command
    // is refused when the session is not ONLINE, unless inOffline permits it, and then the user's
    // mode bits are checked: presenter rights first, then the "ExistPresenter" flags if a
    // presenter is in the room, else the plain flags. Example: a clerk (mask 1|16 = 17) with a
    // presenter present gets the command only if clerkCommandExistPresenter is true; clerkCommand
    // is not consulted in that case.
    boolean enable = true;
    CollaboType collaboType = collaboType();
    if ( collaboType == CollaboType.COLLABO_NONE ) 
    {
      //  コラボ以外 --> 常時OK
      enable = true;
    }
    else if ( !inOffline && connectStatus() != ConnectStatus.ONLINE )
    {
      //  オフライン --> NG
      enable = false;
    }
    else
    {
      //  オンライン OR オフライン許可 --> 権限チェック
      int collaboUserMode = collaboUserMode();
      // A presenter command passes here. If the user lacks the presenter bit, the check falls
      // through to the rules for the other modes rather than failing outright.
      if ( presenterCommand && ( collaboUserMode & CollaboUserMode.MODE_PRESENTER ) != 0 )
      {
        //  プレゼンター接続中(Presenter権限OK)
        enable = true;
      }
      else if ( existPresenter() )
      {
        //  Presenter接続中(Presenterがいる が権限なし)
        if ( ( clerkCommandExistPresenter && ( collaboUserMode & CollaboUserMode.MODE_CLERK ) != 0 ) ||
             ( speakerCommandExistPresenter && ( collaboUserMode & CollaboUserMode.MODE_SPEAKER ) != 0 ) ||
             ( visitorCommandExistPresenter && ( collaboUserMode & CollaboUserMode.MODE_VISITOR ) != 0 ) )
        {
          //  権限OK
          enable = true;
        }
        else
        {
          //  権限NG
          enable = false;
        }
      }
      else
      {
        //  プレゼンターなし
        if ( ( clerkCommand && ( collaboUserMode & CollaboUserMode.MODE_CLERK ) != 0 ) ||
             ( speakerCommand && ( collaboUserMode & CollaboUserMode.MODE_SPEAKER ) != 0 ) ||
             ( visitorCommand && ( collaboUserMode & CollaboUserMode.MODE_VISITOR ) != 0 ) )
        {
          //  権限OK
          enable = true;
        }
        else
        {
          //  権限NG
          enable = false;
        }
      }
    }
    return enable;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  //  回線接続／切断
  //
  ////////////////////////////////////////////////////////////////////////////////////////////////////////

  boolean hasConnectInfo() 
  { 
    // All four values are needed to open a socket. A full logout nulls them, which sends
    // reconnection down the mode-switch path instead.
    return ( m_roomId != null && m_host != null && m_port != 0 && m_sessionId != null ); 
  }

  /**
   * Runs entirely under m_lockObject, and the nested calls take the same monitor again, which Java
   * allows. Returning true means only that the socket connected and the login packet was queued;
   * the server's answer comes later through handleLoginRoomResult, which alone leads to ONLINE.
   */
  public boolean loginRoomSocket( String roomId, String host, int port, String sessionId, String dcNickName, boolean withSSL )
  {
    synchronized( m_lockObject )
    { 
      // A still-open socket is torn down with a full logout, which clears the previous room's
      // details and switches to private mode before the new values are stored below.
      if ( m_collaboSocket != null )
      {
        //  既に接続中の場合、切断
        logoutRoomSocketWithContinueCollaboMode( false );
      }

      // Switches to shared mode without a toolbar refresh or toast; openSocket refreshes the
      // toolbar once the status is CONNECTING.
      changeMode( CollaboMode.COLLABO, false );
      
      //  部屋情報保持
      m_roomId     = roomId;
      m_host       = host;
      m_port       = port;
      m_sessionId  = sessionId;
      m_withSSL    = withSSL;
      
      //  ユーザ情報設定
      m_nickName   = dcNickName;
      // A null nickname takes the device's default, an empty one takes the localized no-nickname
      // text, and any other value is used as given.
      if ( m_nickName == null ) {
        //  ニックネーム未指定の場合は端末の標準情報を採用
        NsCollaboDeviceInfo deviceInfo = NsCollaboDeviceInfo.getInstance();
        m_nickName = deviceInfo.m_nickName;
      }
      else if ( m_nickName.length() == 0 ) {
        //  ニックネームが空の場合、ニックネーム無し用の文字列を利用する
        m_nickName = CmUtils.loadString( R.string.Cabinet_SdMemberNoNickname );
      }
      
      // On a connect failure the logout clears the room details but keeps the shared mode
      // (changePrivateMode false), and the caller gets false.
      if ( !openSocket() )
      {
        //  ソケットオープン失敗
        logoutRoomSocketWithContinueCollaboMode( false, false );
        
        return false;
      }
      
      // Starts a new participant generation, so user updates queued for the previous room are
      // discarded.
      initUserInfoArray();
      
      //  ツールバー
      final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
      if ( editorViewController != null ) {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { public void run() { 
          //  初期化
          NsCollaboModeViewBase bar = getCollaboModeBar();
          if ( bar != null ) getCollaboModeBar().initializePanel();
        } });
      }
      
      return true;
    }
  }
   
  /**
   * Background work runs on the manager's own threads, created lazily and discarded when the
   * document closes. A task may wait for one started after it (the room creation opens the new
   * shared note, which waits for its login task), so tasks are not queued behind each other.
   */
  public static void runOnBackground( SafeRunnable action )
  {
    synchronized ( mExecutorLock )
    {
      if ( mExecutor == null )
      {
        mExecutor = Executors.newCachedThreadPool( mThreadFactory );
      }
      // The executor is used while the lock is held, so a document close cannot null or shut it
      // down in between.
      mExecutor.execute( action );
    }
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////////////////

  private NsCollaboModeViewBase getCollaboModeBar()
  {
    // Returns null when no editor window exists; the UI runnables check for that before touching
    // the bar.
    final NtEditorWindowController windowController = NtEditorWindowController.getInstance();
    return ( windowController != null ? windowController.getCollaboModeBar() : null );
  }
  
  private NsCollaboSettings getCollaboSettings( )
  {
    final NtEditorWindowController windowController = NtEditorWindowController.getInstance();
    NtDocument document = null;
    if ( windowController != null ) {
      document = windowController.getDocument();
      if ( document != null ) {
        // The document's settings are looked up by their type key and cast; null comes back when
        // there is no window or no document.
        return (NsCollaboSettings)document.getDocumentSettingsForType( "MMJNsShareSettings" );
      }
    }
    return null;
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * 回線接続用ソケットオープン
   */
  boolean openSocket()
  {
    // Any previous socket is closed first, so the manager has at most one socket wired to itself.
    // The new socket is stored before connect is tried, so if connect throws, it stays in
    // m_collaboSocket until the next closeSocket.
    synchronized( m_lockObject )
    {
      CmLog.debug( "[MMJNsCollaboManager] openSocket --------------------------------" );

      //  既に接続済みの場合は一度切断する
      closeSocket();

      //  ソケット生成
      try
      {
        m_collaboSocket = new NsCollaboSocket();
        m_collaboSocket.setHandler( this );
        m_collaboSocket.connect( m_host, m_port, m_withSSL );
      }
      catch ( Throwable e )
      {
        CmLog.error(e, "[MMJNsCollaboManager] Socket Connect Failed! ERROR : " );
        return false;
      }
      
      // The nickname is sent as Base64 of its UTF-8 bytes with no line wrapping; for example "abc"
      // becomes "YWJj".
      try 
      {
        //  ログイン送信(Base64なので最後の改行削除)
        final String encodeNickName = Base64.encodeToString( m_nickName.getBytes( "UTF-8" ), Base64.NO_WRAP ).trim();
        
        //  接続状態更新
        m_connectStatus = ConnectStatus.CONNECTING;
        // The status becomes CONNECTING before the login is sent. While it holds,
        // reloginRoomSocketInner does nothing, and attach, detach and direction posts return null
        // because they require ONLINE.
        final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        if ( editorViewController != null )
        {
          CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { public void run() {
              //  ツールバー更新
              NsCollaboModeViewBase bar = getCollaboModeBar();
              if ( bar != null ) { bar.updateStatusBtn(); }
              
              //  ツールバー更新
              editorViewController.collaboModeChanged( m_collaboMode == CollaboMode.COLLABO );
              
              //  トースト
              if ( NtUserDefaults.getInstance().getBoolValue( "CollaboDispLoginMessage", true ) )
              {
                // The connecting indicator is stored under its key and removed by
                // hideAllProgressView when login succeeds or the session logs out.
                showProgressView( R.string.ToastMsg_ShareServer_Connecting, PROGRESSVIEW_CONNECTING );
              }
            } } );
        }

        //  ログイン送信
        runOnBackground( new SafeRunnable()  { public void doit() {
          // The login runs on the pool and re-checks the socket under the lock, because a logout
          // may have closed and nulled it before the task starts; the room ID is read when the
          // task runs.
          synchronized ( m_lockObject ){
            if ( m_collaboSocket != null ) {
              NsCollaboDeviceInfo deviceInfo = NsCollaboDeviceInfo.getInstance();
              m_collaboSocket.postCommandLoginWithRoomId( m_roomId, deviceInfo.getDeviceId(), m_sessionId, encodeNickName );
            }
          }
        } } );
        
        //  成功
        return true;
      } 
      catch (UnsupportedEncodingException e) 
      {
        // Reached only when encoding fails. The socket stays assigned, the status stays
        // CONNECTING, and the method reports false.
        CmLog.error(e, "NsCollaboManager.openSocket");
      }
      
      //  失敗
      return false;      
    }
  }
  
  /**
   * 回線接続用ソケット切断
   */
  void closeSocket()
  {
    // Both callers, openSocket and the logout path, hold m_lockObject when they reach here. The
    // handler is cleared first, so the abandoned socket is no longer wired to this manager.
    if ( m_collaboSocket != null )
    {
      final NsCollaboSocket closeSocket = m_collaboSocket;
      closeSocket.setHandler( null );
      
      //  退室送信
      final String closeRoomId = m_roomId;
      // The room ID is captured now because a full logout nulls m_roomId right after this returns.
      // The task sends the logout packet and only then disconnects.
      runOnBackground( new SafeRunnable()  { public void doit() {
        closeSocket.postCommandLogoutWithRoomId( closeRoomId );
        closeSocket.disconnect();
      } } );
      
      // Clearing the field at once lets a new socket be opened while the old one is still
      // finishing its logout on the pool.
      m_collaboSocket = null;
    }
    
    // Pending and attached booths are forgotten together under their shared monitor, so late
    // attach results for the old socket find no pending packet and are ignored.
    synchronized ( m_attachBoothSet )
    {
      m_attachBoothRequestingDic.clear();
      m_attachBoothSet.clear();
    }
    
    // The log-mode booth set has no lock of its own; it is changed here and in modeChangeForLog.
    m_logModeBoothSet.clear();
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * 受信コマンド処理：ログイン結果
   */
  void handleLoginRoomResult( Map<String,Object> paramDic )
  {
    // A result is accepted only when its status is non-negative and "rid" matches the room this
    // manager is logging into, so a reply naming another room takes the failure path. "rtype"
    // selects the room type; any other value is unsupported and ends the session with a protocol
    // alert.
    synchronized ( m_lockObject )
    {
      if ( isSuccess( paramDic ) &&
          m_roomId.equals( NsCollaboManager.GetValue( paramDic, "rid" ) ) )
      {
        //  正常接続成功
        String roomType = (String)NsCollaboManager.GetValue( paramDic, "rtype" );
        if ( roomType.equals( "casual" ) ) 
        {
          m_collaboType = CollaboType.COLLABO_CASUAL;
        }
        else if ( roomType.equals( "formal" ) ) 
        {
          m_collaboType = CollaboType.COLLABO_FORMAL;
        }
        else if ( roomType.equals( "limited" ) ) 
        {
          m_collaboType = CollaboType.COLLABO_LIMITED;
        }
        else
        {
          //  サポートされていないルーム種別
          logoutRoomSocket();
          
          // The session was logged out just above, so only the toolbar refresh and the alert
          // remain. Returning here skips onLoginRoom and leaves the status OFFLINE.
          final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
          if ( editorViewController != null )
          {
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { public void run() {
              //  ツールバー更新
              NsCollaboModeViewBase bar = getCollaboModeBar();
              if ( bar != null ) { getCollaboModeBar().updateStatusBtn(); }
              
              //  ツールバー更新
              editorViewController.collaboModeChanged( m_collaboMode == CollaboMode.COLLABO );
            } } );
          }
          
          //  ダイアログ表示
          NsCollaboUtils.showAlertMessage( R.string.Share_Version_Error_Protocol );
          
          //  処理終了
          return;
        }
        
        //  共有モード保持
        m_roomMode = (String)NsCollaboManager.GetValue( paramDic, "rmode" );
        
        //  ユーザ情報
        m_userId   = (String)NsCollaboManager.GetValue( paramDic, "uid" );
        // The mode string is comma-separated key=value pairs and the role string is a plain comma
        // list; both are turned into bit masks.
        m_userMode = parseUserMode((String)NsCollaboManager.GetValue( paramDic, "mode" ));
        m_userRole = parseUserRole((String)NsCollaboManager.GetValue( paramDic, "role" ));
        
        // Called last, once the room type, room mode, user ID, mode and role are all stored.
        onLoginRoom();
      }
      else
      {
        // A failure status or a room mismatch logs out fully, refreshes the toolbar and then shows
        // an error.
        logoutRoomSocket();
        
        //  ツールバー
        final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        if ( editorViewController != null ) {
          CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { public void run() { 
            //  ツールバー更新
            NsCollaboModeViewBase bar = getCollaboModeBar();
            if ( bar != null ) { getCollaboModeBar().updateStatusBtn(); }
              
            //  ツールバー更新
            editorViewController.collaboModeChanged( m_collaboMode == CollaboMode.COLLABO );
          } } );
        }
          
        //  ステータス別のエラーメッセージ表示(該当なしの場合は汎用メッセージ)
        String status = (String)NsCollaboManager.GetValue( paramDic, "status" );
        // A status with no specific message falls back to the generic failure text, followed by
        // the server's "msg" in parentheses on a new line. For example, msg "room full" gives the
        // generic text, a line break, then "(room full)".
        if ( !NsCollaboUtils.showLoginRoomErrorMessageForSocket( status ) )
        {
          String msg = CmUtils.loadString( R.string.Msg_ShareServer_Connect_Failed );
          String errorMessage = (String)NsCollaboManager.GetValue( paramDic, "msg" );
          if ( errorMessage != null ) {
            msg += String.format( "\n(%s)", errorMessage );
          }
          NsCollaboUtils.showAlertMessage( msg );
        }
      }
    }
  }

  /**
   * The VISITOR bit is always set, and only pairs whose value is exactly "enable" add bits. Tokens
   * that do not split into exactly one key and one value, and unknown keys, are skipped. Example:
   * "presenter=enable,speaker=disable,owner=enable" gives 1|4|2 = 7; null gives 1.
   */
  int parseUserMode( String modeStr )
  {
    int retMode = CollaboUserMode.MODE_VISITOR;
    if ( modeStr != null )
    {
      KeyValue kv = new KeyValue();
      StringTokenizer commaToken = new StringTokenizer( modeStr, "," );
      while ( commaToken.hasMoreTokens() )
      {
        String str = commaToken.nextToken();
        if ( kv.parse( str ) )
        {
          if ( kv.value.equals( "enable" ) )
          {
            if ( "owner".equals( kv.key ) )
            {
              retMode |= CollaboUserMode.MODE_OWNER;
            }
            else if ( "guest".equals( kv.key ) )
            {
              retMode |= CollaboUserMode.MODE_GUEST;
            }
            else if ( "presenter".equals( kv.key ) )
            {
              retMode |= CollaboUserMode.MODE_PRESENTER;
            }
            else if ( "clerk".equals( kv.key ) )
            {
              retMode |= CollaboUserMode.MODE_CLERK;
            }
            else if ( "speaker".equals( kv.key ) )
            {
              retMode |= CollaboUserMode.MODE_SPEAKER;
            }
          }
        }
      }
    }
    return retMode;
  }

  /**
   * Roles are bare names, not key=value pairs, and unknown names are skipped. Example:
   * "presenter,speaker" gives 1|2 = 3, and null gives ROLE_NONE.
   */
  int parseUserRole( String roleStr )
  {
    int retRole = CollaboUserRole.ROLE_NONE;
    if ( roleStr != null )
    {
      StringTokenizer commaToken = new StringTokenizer( roleStr, "," );
      while ( commaToken.hasMoreTokens() )
      {
        String role = commaToken.nextToken();
        if ( "presenter".equals( role ) )
        {
          retRole |= CollaboUserRole.ROLE_PRESENTER;
        }
        else if ( "speaker".equals( role ) )
        {
          retRole |= CollaboUserRole.ROLE_SPEAKER;
        }
      }
    }
    return retRole;
  }

  /**
   * 部屋ログイン時処理：回線接続に成功
   */
  void onLoginRoom()
  {
    // Reached from handleLoginRoomResult while m_lockObject is held.
    CmLog.debug( "[MMJNsCollaboManager] -----||||| onLoginRoom |||||-----" );

    //  接続状態更新
    m_connectStatus = ConnectStatus.ONLINE;
    // The screen-on setting is re-evaluated after the status becomes ONLINE, because it keeps the
    // screen on only while online.
    updateIdleTimerDisabled();
    final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
    if ( editorViewController != null ) {

      // Directions are wired to the bar only once the session is online; onLogoutRoom unwires
      // them.
      CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { public void run() 
      {
        //  ツールバー更新
        NsCollaboModeViewBase collaboModeBar = getCollaboModeBar();
        if ( collaboModeBar != null ) {
          collaboModeBar.updateStatusBtn();
          //  ツールバー更新
          editorViewController.collaboModeChanged( m_collaboMode == CollaboMode.COLLABO );
          //  Directionハンドラ登録
          collaboModeBar.registerDirectionHandler();
        }
        
        //  インジケータ非表示
        hideAllProgressView();
        
        //  トースト
        if ( NtUserDefaults.getInstance().getBoolValue( "CollaboDispLoginMessage", true ) )
        {
          NsCollaboProgressView.toast( R.string.ToastMsg_ShareServer_Connect_Success );
        }
      } } );           

      //  送受信インジケータコマンドを初期化
      synchronized ( m_lockObjectForSendingIndicatorCommand ) {
        // The indicator commands are reset only when an editor window exists.
        m_sendingIndicatorCommand = IndicatorCommand.INDICATOR_NONE;
      }
      synchronized ( m_lockObjectForRevceivingIndicatorCommand ) {
        m_receivingIndicatorCommand = IndicatorCommand.INDICATOR_NONE;
      }
    }
    // The handler is told ONLINE after the UI work is queued, not after that work has run.
    if ( m_handler != null ) { m_handler.connectStatusChanged( m_connectStatus ); }
    
    // m_isClerk survives a logout that keeps the collaboration details. After a reconnect the
    // clerk role is therefore requested again if that command is enabled now; otherwise the flag
    // is dropped and the server's state stands. The presenter flag below follows the same rule.
    if ( m_isClerk ) 
    {
      //  書記引き継ぎ
      if ( editorViewController.getCommandManager().isCommandSurelyEnabled( NtCommand.CMD_COLLABO_BECOME_CLERK ) )
      {
        //  サーバに書記を要求
        changeClerk( true );
      }
      else
      {
        //  サーバ側の結果を優先する
        m_isClerk = false;
      }
    }
    if ( m_isPresenter ) 
    {
      //  プレゼンター引き継ぎ
      if ( editorViewController.getCommandManager().isCommandSurelyEnabled( NtCommand.CMD_COLLABO_BECOME_PRESENTER ) )
      {
        changePresenter( true );
      }
      else
      {
        //  サーバ側の結果を優先する
        m_isPresenter = false;
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * 回線切断
   */
  void logoutRoomSocket()
  {
    // Full logout: the room details are cleared and the mode returns to private.
    logoutRoomSocketWithContinueCollaboMode( false );
  }

  /**
   * 回線切断(協議設定を保持)
   */
  void logoutRoomSocketWithContinueCollaboMode( boolean continueCollaboMode )
  {
    // Passes changePrivateMode true, so a call with continueCollaboMode false also switches to
    // private mode.
    logoutRoomSocketWithContinueCollaboMode( continueCollaboMode, true );
  }

  /**
   * 回線切断(協議設定を保持)
   */
  void logoutRoomSocketWithContinueCollaboMode( boolean continueCollaboMode, boolean changePrivateMode )
  {
    // The order matters: the socket closes first, then the user fields reset, then onLogoutRoom
    // reads the old status to decide on the disconnect toast. With continueCollaboMode true, the
    // room details, the nickname and the remembered presenter and clerk flags stay, which
    // reloginRoomSocketInner and onLoginRoom rely on. changePrivateMode matters only when they are
    // cleared.
    synchronized( m_lockObject )
    {
      //  ソケットを閉じる
      closeSocket();
      
      //  ユーザ情報をクリア
      m_userId = null;
      m_userMode = CollaboUserMode.MODE_VISITOR;
      m_userRole = CollaboUserRole.ROLE_NONE;
      
      //  一時的に設定されたパラメータをクリア
      m_logModeProgressDisabled = false;
      
      //  ログアウト処理
      onLogoutRoom();
      
      //  協議設定を保持しない場合、ログイン設定をクリア
      if ( !continueCollaboMode )
      {
        //  プライベートモードに戻す
        if ( changePrivateMode ) { changeMode( CollaboMode.PRIVATE, false ); }
        
        //  プロトコルバージョン
        m_protocolVersion = -1;
        // Both versions return to -1, the value the version checks store when a version is
        // rejected.
        m_directionVersion = -1;
        
        //  部屋情報クリア
        m_roomId = null;
        m_host = null;
        m_port = 0;
        m_sessionId = null;
        
        //  ユーザ情報クリア
        m_nickName = null;
        
        //  フラグクリア
        m_isPresenter = false;
        m_isClerk = false;
      }
    }
  }

  /**
   * 部屋ログアウト時処理：回線切断(正常に接続されていた場合、切断処理)
   */
  void onLogoutRoom()
  {
    CmLog.debug( "[MMJNsCollaboManager] |||||----- onLogoutRoom -----|||||" );

    // Taken before the status is overwritten, so the disconnect toast shows only when a working
    // session ends; a failure while CONNECTING shows none.
    boolean isConnected = ( m_connectStatus == ConnectStatus.ONLINE );

    //  接続状態更新
    {
      m_connectStatus = ConnectStatus.OFFLINE;
      updateIdleTimerDisabled();
    }
    
    // Bumps the participant generation, so queued room updates see a changed value and skip
    // themselves.
    initUserInfoArray();

    //  ツールバー
    final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
    if ( editorViewController != null ) {
      final boolean isConnected_ = isConnected;
      CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { public void run() {
        NsCollaboModeViewBase bar = getCollaboModeBar();
        if ( bar != null ) {
          //  初期化
          bar.initializePanel();
          //  Directionハンドラ登録解除
          bar.unregisterDirectionHandler();
        }

        //  インジケータ非表示
        hideAllProgressView();

        //  トースト
        if ( isConnected_ ) 
        {
          if ( NtUserDefaults.getInstance().getBoolValue( "CollaboDispLoginMessage", true ) )
          {
            NsCollaboProgressView.toast( R.string.ToastMsg_ShareServer_Disconnect );
          }
        }
      } } );
    }
    // The handler is told OFFLINE on every logout, including ones where the status was already
    // OFFLINE.
    if ( m_handler != null ) { m_handler.connectStatusChanged( m_connectStatus ); }
  }

  ///////////////////////////////////////////////////////////////////////////////////
  //
  //  回線再接続
  //
  ///////////////////////////////////////////////////////////////////////////////////

  /**
   * 回線再接続
   */
  void reloginRoomSocketWithDelay( boolean delay )
  {
    // Reconnects only when the network is reported available and a collaboration document is still
    // open; after close the type is COLLABO_NONE, so nothing happens.
    if ( LbInAppPurchaseUtils.isNetworkAvailable() && 
        isCollabo() )
    { 
        reloginRoomSocketInner();
    }
  }

  /**
   * 回線再接続(内部処理)
   */
  void reloginRoomSocketInner()
  {
    //  コラボモードかつ切断中の場合に接続する
    if ( m_collaboMode == CollaboMode.COLLABO && m_connectStatus == ConnectStatus.OFFLINE )
    {
      //  接続
      if ( hasConnectInfo() )
      {
        // Acts only in shared mode and only when OFFLINE, so a CONNECTING or ONLINE session is
        // left alone. The stored room details are reused, and openSocket closes any leftover
        // socket first.
        openSocket();
      }
      else
      {
        // Without stored details, the mode switch is handed to NsCollaboCommand on the UI thread.
        CmTaskManager.getInstance().safeRunOnUIThread( new Runnable()
        {
          public void run()
          {
            //  接続情報なし --> モード切替
            NsCollaboCommand.changeCollaboMode();
          }
        } );
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////
  //
  //  INsCollaboSocketHandler
  //
  ///////////////////////////////////////////////////////////////////////////////////
  
  /**  INsCollaboSocketHandler  */
  public void collaboSocketClose()
  {
    //  切断
    {
      // The socket dropped, so the session logs out but keeps the room details for the reconnect
      // below.
      logoutRoomSocketWithContinueCollaboMode( true );
    }

    //  再接続タイマーが動いていない場合のみ再接続する(5秒間は再接続しない)
    if ( m_retryLoginTimer == null )
    {
      // The first drop starts a one-shot 5000 ms timer and reconnects at once; further drops
      // inside that window only log out. Example: drops at 0 s, 2 s and 6 s give reconnects at 0 s
      // and 6 s. The timer task clears the field and cancels the timer, which also ends its
      // thread.
      m_retryLoginTimer = new Timer();
      m_retryLoginTimer.schedule( new TimerTask() { public void run() {
        m_retryLoginTimer.cancel();
        m_retryLoginTimer = null;
      } }, (long)5000 );
      
      //  再接続
      reloginRoomSocketWithDelay( true );
    }
  }

  /**  INsCollaboSocketHandler  */
  public void collaboSocketReceivedData( Map<String,Object> paramDic, final String boothId, final String packetNo )
  {
    // Entry point for incoming packets; a null map is ignored. Commands with empty bodies are
    // results or notices this manager does not act on, and unknown names are only logged.
    if ( paramDic != null )
    {
      String command = (String)GetValue( paramDic, "cmd" );

      if      ( "OpenConnection"            .equals( command ) ) {}
      else if ( "LoginRoomResult"           .equals( command ) ) { handleLoginRoomResult( paramDic ); }
      else if ( "AttachBoothResult"         .equals( command ) ) { handleAttachBoothResult( paramDic, packetNo ); }
      else if ( "DetachBoothResult"         .equals( command ) ) { handleDetachBoothResult( paramDic ); }
      else if ( "AddNotifyBoothUpdatedResult".equals( command ) ) {}
      else if ( "ChangeModeResult"          .equals( command ) ) {}
      else if ( "ChangePropertyResult"      .equals( command ) ) {}
      else if ( "PostDataResult"            .equals( command ) ) { handlePostDirectionResult( paramDic, boothId, packetNo ); }
      else if ( "PostData"                  .equals( command ) ) { handleReceiveDirection( paramDic, boothId ); }
      else if ( "RoomUpdated"               .equals( command ) ) { handleRoomUpdated( paramDic ); }
      else if ( "ModeChanged"               .equals( command ) ) { handleModeChanged( paramDic ); }
      else if ( "RoleChanged"               .equals( command ) ) { handleRoleChanged( paramDic ); }
      else if ( "PropertyChanged"           .equals( command ) ) {}
      else if ( "Ping"                      .equals( command ) ) { handlePing(); }
      else if ( "PostMessage"               .equals( command ) ) { handlePostMessage( paramDic ); }
      else if ( "BoothUpdated"              .equals( command ) ) { handleBoothUpdated( paramDic ); }
      else
      {
        CmLog.info( "[MMJNsCollaboManager] --- Unknown Result! ---" );
      }
    }
  }

  boolean isSuccess( Map<String,Object> paramDic )
  {
    String val = (String)GetValue( paramDic, "status" );
    // "status" is parsed as an integer, and any value of zero or more counts as success: "0"
    // passes, "-2" fails, and a missing status fails.
    return ( val != null && CmUtils.toInt( val ) >= 0 );
  }

  /**  INsCollaboSocketHandler  */
  public void collaboSocketSendingData( final boolean isStart )
  {
    // The flag is stored first and the UI update is queued after it. When the UI runnable runs, a
    // stop always updates the indicator, but a start does so only if sending is still under way.
    // Example: if a start and then a stop arrive before the UI thread runs, the start runnable
    // sees false and does nothing, and the stop runnable turns the indicator off.
    synchronized ( m_lockObjectForSending ) {
      m_isDataSending = isStart;
    }
    CmTaskManager.getInstance().runOnUIThreadAsync( new Runnable()
    {
      public void run()
      {
        //  送信インジケータ表示・非表示
        synchronized ( m_lockObjectForSending ) {
          boolean isLedIndicate = ( !isStart || m_isDataSending );
          if ( isLedIndicate )
          {
            final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
            if ( editorViewController != null )
            {
              NsCollaboModeViewBase bar = getCollaboModeBar();
              if ( bar != null ) { bar.outputIndicator( isStart ); }
            }
          }
        }
      }
    } );
  }

  /**  INsCollaboSocketHandler  */
  public void collaboSocketReceivingData( final boolean isStart )
  {
    // Mirrors the sending indicator logic for incoming data, using its own flag and lock.
    synchronized ( m_lockObjectForReceiving ) {
      m_isDataReceiving = isStart;
    }
    CmTaskManager.getInstance().runOnUIThreadAsync( new Runnable()
    {
      public void run()
      {
        //  受信インジケータ表示・非表示
        synchronized ( m_lockObjectForReceiving ) {
          boolean isLedIndicate = ( !isStart || m_isDataReceiving );
          if ( isLedIndicate )
          {
            final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
            if ( editorViewController != null )
            {
              NsCollaboModeViewBase bar = getCollaboModeBar();
              if ( bar != null ) { bar.inputIndicator( isStart ); }
            }
          }
        }
      }
    } );
  }
  
  ///////////////////////////////////////////////////////////////////////////////////
  //
  //  Boothハンドリング
  //
  ///////////////////////////////////////////////////////////////////////////////////

  /**
   * Boothに接続
   */
  public String attachBooth( String boothId, long lastSequence )
  {
    // Returns the packet number of the attach request, or null when there is no ONLINE socket or
    // the post returns null.
    String packetNo = null;
    if ( m_collaboSocket != null && m_connectStatus == ConnectStatus.ONLINE )
    {
      // m_attachBoothSet is the single monitor for both booth collections. Any code that touches
      // m_attachBoothRequestingDic must also hold it. It is held from before the post, so the
      // result, read on the socket's thread, can't be handled before its request is recorded.
      synchronized ( m_attachBoothSet )
      {
        packetNo = m_collaboSocket.postCommandAttachBooth( boothId, lastSequence );
        if ( packetNo != null )
        {
          // Replaces any earlier pending packet for the booth, so only the newest attach request's
          // result is accepted.
          m_attachBoothRequestingDic.remove( boothId );
          m_attachBoothRequestingDic.put( boothId, packetNo );
        }
      }
    }
    return packetNo;
  }
  
  void handleAttachBoothResult( Map<String,Object> paramDic, String packetNo )
  {
    // A result counts only if it succeeded, names a booth, and carries the packet number still
    // pending for that booth. Example: two attaches of booth "B" return p1 and then p2; a result
    // for p1 is dropped, and the one for p2 moves "B" into the attached set. A failure status ends
    // the whole session.
    boolean isSuccess = isSuccess( paramDic );
    if ( isSuccess )
    {
      String boothId = (String)NsCollaboManager.GetValue( paramDic, "bid" );
      if ( boothId != null )
      {
        //  接続済み Boothを管理
        boolean isAttached = false;
        synchronized ( m_attachBoothSet )
        {
          String requestPacketNo = (String)m_attachBoothRequestingDic.get( boothId );
          if ( requestPacketNo != null && requestPacketNo.equals( packetNo ) ) {
            m_attachBoothSet.add( boothId );
            m_attachBoothRequestingDic.remove( boothId );
            isAttached = true;
          }
        }
        // The handler is called after the monitor is released.
        if ( isAttached ) m_handler.collaboBoothAttached( boothId, packetNo );
      }
    }
    else
    {
      //  切断
      logoutRoomSocket();
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////

  /**
   * Boothから切断
   */
  public void preDetachBooth(String boothId)
  {
    // Forgets the booth locally without telling the server. From now on, direction data for it is
    // dropped and a late attach result for it is ignored.
    synchronized ( m_attachBoothSet ) {
      m_attachBoothRequestingDic.remove( boothId );
      m_attachBoothSet.remove( boothId );
    }
  }

  /**
   * Boothから切断
   */
  public String detachBooth( String boothId )
  {
    // The booth is forgotten locally before the detach is sent, so data arriving in between is
    // already dropped. When offline, nothing changes and null comes back.
    String packetNo = null;
    if ( m_collaboSocket != null && m_connectStatus == ConnectStatus.ONLINE )
    {
      //  接続管理から削除
      preDetachBooth(boothId);
      packetNo = m_collaboSocket.postCommandDetachBooth( boothId );
    }
    return packetNo;
  }

  void handleDetachBoothResult( Map<String,Object> paramDic )
  {
    boolean isSuccess = isSuccess( paramDic );
    // A failed detach is handled like a broken session and logs out fully.
    if ( !isSuccess )
    {
      //  切断
      logoutRoomSocket();
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////

  /**
   * Boothの更新通知設定
   */
  public String addNotifyBoothUpdated( Map<String,Long> notifyBoothIdDic )
  {
    // With 3 as the argument, the version test passes whatever version is stored, so the result
    // depends on the socket and the ONLINE status. The packet number or null comes straight from
    // the socket.
    if ( isSupportedProtocolVersion( 3 ) &&
         m_collaboSocket != null && m_connectStatus == ConnectStatus.ONLINE )
    {
      return m_collaboSocket.postCommandAddNotifyBoothUpdated( notifyBoothIdDic );
    }
    else
    {
      return null;
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////

  /**
   * Direction送信
   */
  public String postDirection( byte[] directionData, String boothId, boolean disposable, boolean sendBack, String ripOffSize )
  {
    // The data goes out as binary, and the flag passed to the socket is the inverse of disposable.
    // A failed send is logged and returns null, as does an offline call.
    String packetNo = null;
    if ( m_collaboSocket != null && m_connectStatus == ConnectStatus.ONLINE )
    {
      try
      {
        //	Direction送信(直接バイナリ送信)
        packetNo = m_collaboSocket.postCommandDirectionBinary( directionData, boothId, sendBack, !disposable, ripOffSize );
      }
      catch (Exception e)
      {
        CmLog.error( e, "[MMJNsCollaboManager] postDirection Failed! ERROR : " );
      }
    }
    return packetNo;
  }

  void handlePostDirectionResult( Map<String,Object> paramDic, String boothId, String packetNo )
  {
    boolean isSuccess = isSuccess( paramDic );
    if ( m_handler != null )
    {
      // Every result is forwarded with its success flag, even for booths that are no longer
      // attached.
      m_handler.collaboPostDirectionResult( isSuccess, boothId, packetNo );
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////

  public boolean isAcceptingBooth( String boothId )
  {
    // Read under the booth monitor because attach results change the set on the socket's thread.
    synchronized ( m_attachBoothSet )
    {
      return m_attachBoothSet.contains( boothId );
    }
  }

  void handleReceiveDirection( Map<String,Object> paramDic, String boothId )
  {
    // Data is delivered only for attached booths. The binary field is preferred, otherwise the
    // Base64 "data" field is decoded, and a packet with neither is dropped. A missing "seq"
    // becomes 0, a "self" of 1 marks data sent back to its sender, and "date" is passed on as
    // text.
    if ( m_handler != null && isAcceptingBooth( boothId ) )
    {
      byte[] data = null;
      ByteData byteData = (ByteData)NsCollaboManager.GetValue( paramDic, "binaryData" );
      if ( byteData != null ) {
        data = byteData.getByteArray();
      } else {
        String base64Data = (String)NsCollaboManager.GetValue( paramDic, "data" );
        if ( base64Data != null ) {
          //  Base64デコード
          data = Base64.decode( base64Data, Base64.DEFAULT );
        } else {
          return;
        }
      }

      NsDirectionReceiveInfo receiveInfo = new NsDirectionReceiveInfo();
      receiveInfo.boothId        = boothId;
      receiveInfo.sequenceNo     = CmUtils.toInt( NsCollaboManager.GetValue( paramDic, "seq" ), 0 );
      receiveInfo.bySendBack     = ( CmUtils.toInt( NsCollaboManager.GetValue( paramDic, "self" ), 0 ) == 1 );
      receiveInfo.timestamp      = CmUtils.toString( NsCollaboManager.GetValue( paramDic, "date" ) );

      m_handler.collaboDirectionReceived( data, receiveInfo );
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////
  //
  //  状態変更ハンドリング
  //
  ///////////////////////////////////////////////////////////////////////////////////

  /**
   * Presenter変更要求
   */
  public void changePresenter( final boolean enable )
  {
    // The ONLINE test is made now and the socket is checked again when the task runs. The server's
    // answer arrives as a ModeChanged packet handled by modeChangeForPresenter.
    if ( m_connectStatus == ConnectStatus.ONLINE )
    {
      runOnBackground( new SafeRunnable()  { public void doit() {
        synchronized ( m_lockObject ){
          if ( m_collaboSocket != null )
          {
            m_collaboSocket.postCommandChangeMode( "presenter",  enable ? "enable" : "disable" );
          }
        }
      } } );
    }
  }


  /**
   * Clerk変更要求
   */
  public void changeClerk( final boolean enable )
  {
    if ( m_connectStatus == ConnectStatus.ONLINE )
    {
      // Same pattern as changePresenter; the answer is handled by modeChangeForClerk.
      runOnBackground( new SafeRunnable()  { public void doit() {
        synchronized ( m_lockObject ){
          if ( m_collaboSocket != null )
          {
            m_collaboSocket.postCommandChangeMode( "clerk",  enable ? "enable" : "disable" );
          }
        }
      } } );
    }
  }

  /**
   * プロパティ変更要求
   */
  public void changeProperty( final String key, final String value )
  {
    if ( m_connectStatus == ConnectStatus.ONLINE )
    {
      // Queued the same way; the dispatcher ignores the ChangePropertyResult reply.
      runOnBackground( new SafeRunnable()  { public void doit() {
        synchronized ( m_lockObject ){
          if ( m_collaboSocket != null )
          {
            m_collaboSocket.postCommandChangeProperty( key, value );
          }
        }
      } } );
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  //  Room更新ハンドリング
  //
  ////////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * room更新ハンドリング
   */
  void handleRoomUpdated( final Map<String,Object> paramDic )
  {
    // Only complete key/value pairs are handled. User changes are applied on a background task,
    // room type and room mode directly under the lock, and other keys are ignored.
    final String key   = (String)NsCollaboManager.GetValue( paramDic, "key" );
    final String value = (String)NsCollaboManager.GetValue( paramDic, "value" );
    if ( key != null && value != null )
    {
      if ( "user".equals( key ) )
      {
        //  ユーザ情報更新
        if ( m_connectStatus == ConnectStatus.ONLINE )
        {
          // The generation is captured now and compared when the task runs. If a logout or a new
          // login bumped it (for example from 4 to 5), or the status is no longer ONLINE, the
          // update is dropped.
          final int nowHash = m_userInfoArrayHash;
          CmTaskManager.getInstance().requestRunOnBackground( new Runnable() { public void run() {
            //	バックグラウンドタスクに切替られるため、処理前にStatus判定を入れる
            //	キャンセル時を想定(handleRoomUpdated呼び出し後、logoutRoomSocketを呼び出した場合)
            if ( m_connectStatus == ConnectStatus.ONLINE && nowHash == m_userInfoArrayHash )
            {
              // "login" adds or updates a user with mode and property changes, "logout" removes
              // one, "prop" counts only as a property change, and any value containing "mode"
              // counts only as a mode change. The flags decide which notifications updateUserInfo
              // raises.
              if      (  "login".equals( value ) ) { updateUserInfo( paramDic, true,  true); }
              else if ( "logout".equals( value ) ) { roomUpdateByUserLogout( paramDic ); }
              else if (   "prop".equals( value ) ) { updateUserInfo( paramDic, false, true); }
              else if ( value.contains( "mode" ) ) { updateUserInfo( paramDic, true,  false); }
            }
          } } );
        }
      }
      else if ( "rtype".equals( key ) )
      {
        //  ルーム種別の変更
        synchronized( m_lockObject )
        {
          // The room type can change mid-session; an unknown type logs out fully, taking the same
          // monitor again.
          if ( value.equals( "casual" ) ) 
          {
            m_collaboType = CollaboType.COLLABO_CASUAL;
          }
          else if ( value.equals( "formal" ) ) 
          {
            m_collaboType = CollaboType.COLLABO_FORMAL;
          }
          else if ( value.equals( "limited" ) ) 
          {
            m_collaboType = CollaboType.COLLABO_LIMITED;
          }
          else
          {
            //  サポートされていないルーム種別
            logoutRoomSocket();
          }
        }
      }
      else if ( "rmode".equals( key ) ) 
      {
        //  部屋モード更新
        synchronized( m_lockObject )
        {
          m_roomMode = value;
        }
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////

  /**
   * 部屋のモード変更通知ハンドリング
   */
  void handleModeChanged( Map<String,Object> paramDic )
  {
    // Only the exact value "enable" counts as on, and any other value switches the mode off;
    // unknown keys are ignored.
    String key = (String)NsCollaboManager.GetValue( paramDic, "key" );
    String value = (String)NsCollaboManager.GetValue( paramDic, "value" );
    if ( key != null && value != null )
    {
      if ( "log".equals( key ) )
      {
        //  ログ送信中通知
        String boothId = (String)NsCollaboManager.GetValue( paramDic, "bid" );
        modeChangeForLog( value, boothId );
      }
      else if ( "presenter".equals( key ) )
      {
        //  プレゼンター接続状態通知(Presenter権限追加／削除)
        boolean enable = "enable".equals( value );
        modeChangeForPresenter( enable );
      }
      else if ( "clerk".equals( key ) )
      {
        //  書記接続状態通知(Clerk権限追加／削除)
        boolean enable = "enable".equals( value );
        modeChangeForClerk( enable );
      }
      else if ( "speaker".equals( key ) )
      {
        //  スピーカー接続状態通知(Speaker権限追加／削除)
        boolean enable = "enable".equals( value );
        modeChangeForSpeaker( enable );
      }
    }
  }

  /**
   * 部屋のロール変更通知ハンドリング
   */
  void handleRoleChanged( Map<String,Object> paramDic )
  {
    String key = (String)NsCollaboManager.GetValue( paramDic, "key" );
    String value = (String)NsCollaboManager.GetValue( paramDic, "value" );
    if ( key != null && value != null )
    {
      // Roles are toggled bit by bit. For example, with a role mask of 3, a "presenter" disable
      // gives 3 & ~1 = 2.
      boolean enable = "enable".equals( value );
      int role;
      
      if ( "presenter".equals( key ) )
      {
        role = CollaboUserRole.ROLE_PRESENTER;
      }
      else if ( "speaker".equals( key ) )
      {
        role = CollaboUserRole.ROLE_SPEAKER;
      }
      else 
      {
        return;
      }
      
      synchronized ( m_lockObject )
      {
        if ( enable )
        {
          m_userRole |= role;
        }
        else
        {
          m_userRole &= ~role;
        }
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////
  //
  //  部屋のモード変更通知(ログ)
  //
  ///////////////////////////////////////////////////////////////////////////////////

  void modeChangeForLog( String value, final String boothId )
  {
    // Ignores messages without a value or booth ID, and does nothing when no editor window exists.
    if ( value != null &&
         boothId != null && boothId.length() != 0 )
    {
      NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
      if ( editorViewController != null )
      {
        //  ログモード状態更新
        final INsCollaboHandler.CollaboLogModeStatus logModeStatus;
        boolean logMode = false;
        if ( value.equals( "enable" ) )
        {
          logModeStatus = INsCollaboHandler.CollaboLogModeStatus.LOGMODE_START;
          // Each booth in log mode is tracked, and log mode stays on while any booth remains. With
          // ROOM and CHAT on, disabling CHAT leaves ROOM, so log mode stays on; disabling ROOM
          // then turns it off. A value other than enable or disable changes nothing here but is
          // still reported to the handler as LOGMODE_NONE.
          m_logModeBoothSet.add( boothId );
          logMode = true;
        }
        else if ( value.equals( "disable" ) )
        {
          logModeStatus = INsCollaboHandler.CollaboLogModeStatus.LOGMODE_END;
          m_logModeBoothSet.remove( boothId );
          if ( m_logModeBoothSet.size() > 0 )
          {
            logMode = true;
          }
        }
        else
        {
          logModeStatus = INsCollaboHandler.CollaboLogModeStatus.LOGMODE_NONE;
        }
        
        if ( logModeStatus != INsCollaboHandler.CollaboLogModeStatus.LOGMODE_NONE )
        {
          //  データ受信と同じキューで処理する
          final INtAppFrame  appFrame = editorViewController.getMainSheet();
          final NsDirectionManager directionManager = appFrame.getDirectionManager();
          if ( directionManager != null )
          {
            final boolean logMode_ = logMode;
            final INsCollaboHandler.CollaboLogModeStatus logModeStatus_ = logModeStatus;
            // The change is queued on the direction manager's receive invoker, so it takes effect
            // in order with the direction data received before it.
            directionManager.receiveInvoker().invoke(
                new Runnable() {
                  public void run() {
                    //  ログモード設定
                    directionManager.setLogMode( logMode_ );
                    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { public void run() {
                      //  インジケータ表示・非表示
                      String progressViewText;
                      int    msgKey;
                      // "ROOM", "CHAT" and "RECORDING" each have their own indicator key and
                      // message; any other booth ID counts as a page.
                      if ( boothId.equals( "ROOM" ) )
                      {
                        progressViewText = PROGRESSVIEW_LOGMODE_ROOM;
                        msgKey = R.string.ToastMsg_LogMode_NoteData;
                      }
                      else if ( boothId.equals( "CHAT" ) )
                      {
                        progressViewText = PROGRESSVIEW_LOGMODE_CHAT;
                        msgKey = R.string.ToastMsg_LogMode_ChatData;
                      }
                      else if ( boothId.equals( "RECORDING" ) )
                      {
                        progressViewText = PROGRESSVIEW_LOGMODE_RECORDING;
                        msgKey = R.string.ToastMsg_LogMode_RecordingData;
                      }
                      else
                      {
                        progressViewText = PROGRESSVIEW_LOGMODE_PAGE;
                        msgKey = R.string.ToastMsg_LogMode_PageData;
                      }
                      if ( logModeStatus_ == INsCollaboHandler.CollaboLogModeStatus.LOGMODE_START )
                      {
                        // The disable flag is read when this runs. Hiding is unconditional, so an
                        // end message always clears the indicator, even if its start was
                        // suppressed.
                        if ( !m_logModeProgressDisabled )
                        {
                          showProgressView( msgKey, progressViewText );
                        }
                      }
                      else
                      {
                        hideProgressViewForKey( progressViewText );
                      }
                    } } );
                  }
                }
            );
          }
        }
        // The handler hears of the change at once, possibly before the queued invoker task has
        // run.
        if ( m_handler != null ) { m_handler.logModeChanged( boothId, logModeStatus ); }
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////
  //
  //  部屋のモード変更通知(プレゼンター)
  //
  ///////////////////////////////////////////////////////////////////////////////////

  void modeChangeForPresenter( final boolean enable )
  {
    // Enabling sets the bit and marks that a presenter exists. Disabling only clears the bit and
    // leaves m_existPresenter to updateExistPresenter, which derives it from the participant list.
    // m_isPresenter is kept so the role can be requested again after a reconnect.
    synchronized ( m_lockObject )
    {
      //  trueならプレンセンターあり
      if ( enable )
      {
        m_userMode |= CollaboUserMode.MODE_PRESENTER;
        m_existPresenter = true;
      }
      else
      {
        //  falseならPresenter権限を外す
        m_userMode &= ~CollaboUserMode.MODE_PRESENTER;
      }
      //  自分がPresenterか
      m_isPresenter = enable;
    }
    CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() { public void run() {
      //  トースト
      NsCollaboProgressView.toast( ( enable ? R.string.ToastMsg_Become_Chair : R.string.ToastMsg_Resign_Chair ) );
    } } );
    
    // Reported outside the lock, with the mask and the presence flag as they stand now.
    if ( m_handler != null ) { m_handler.userModeChanged( m_userMode, m_existPresenter ); }
  }

  ///////////////////////////////////////////////////////////////////////////////////
  //
  //  部屋のモード変更通知(書記)
  //
  ///////////////////////////////////////////////////////////////////////////////////

  void modeChangeForClerk( final boolean enable )
  {
    // Same pattern for the clerk bit, which is remembered in m_isClerk for reconnects.
    synchronized ( m_lockObject )
    {
      //  trueなら書記に書き換え
      if ( enable )
      {
        m_userMode |= CollaboUserMode.MODE_CLERK;
      }
      else
      {
        //  falseなら書記権限を外す
        m_userMode &= ~CollaboUserMode.MODE_CLERK;
      }
      //  自分が書記か
      m_isClerk = enable;
    }
    CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() { public void run() {
      //  トースト
      NsCollaboProgressView.toast( ( enable ? R.string.ToastMsg_Become_Clerk : R.string.ToastMsg_Resign_Clerk ) );
    } } );
    
    if ( m_handler != null ) { m_handler.userModeChanged( m_userMode, m_existPresenter ); }
  }

  ///////////////////////////////////////////////////////////////////////////////////
  //
  //  部屋のモード変更通知(スピーカー)
  //
  ///////////////////////////////////////////////////////////////////////////////////

  void modeChangeForSpeaker( boolean enable )
  {
    // The speaker bit gets no toast and no remembered flag, so it is not requested again after a
    // reconnect.
    synchronized ( m_lockObject )
    {
      //  trueならスピーカーに書き換え
      if ( enable )
      {
        m_userMode |= CollaboUserMode.MODE_SPEAKER;
      }
      else
      {
        //  falseならスピーカー権限を外す
        m_userMode &= ~CollaboUserMode.MODE_SPEAKER;
      }
    }
    if ( m_handler != null ) { m_handler.userModeChanged( m_userMode, m_existPresenter ); }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  //  インジケータ制御
  //
  ////////////////////////////////////////////////////////////////////////////////////////////////////////

  void showProgressView( int messageId, String progressViewText )
  {
    // 既に表示している場合は表示しない
    UiToast progressView = (UiToast)GetValue( m_progressViewDic, progressViewText );
    // One indicator per key: showing a key that is already present does nothing, and if the
    // progress view cannot be created, nothing is recorded. Every call in this file runs on the UI
    // thread.
    if ( progressView == null )
    {
      progressView = NsCollaboProgressView.progress( messageId );
      if ( progressView != null )
      {
        m_progressViewDic.put( progressViewText, progressView );
      }
    }
  }

  void hideProgressViewForKey( String progressViewText )
  {
    UiToast progressView = (UiToast)GetValue( m_progressViewDic, progressViewText );
    // Hiding an absent key is a no-op, so end messages and logouts may call this freely.
    if ( progressView != null )
    {
      progressView.hide();
      m_progressViewDic.remove( progressViewText );
    }
  }

  void hideAllProgressView()
  {
    //  削除しながら走査するためキーをコピーする
    Set<String> keyset = new HashSet<String>( m_progressViewDic.keySet() );

    for( String key : keyset )
    {
      hideProgressViewForKey( key );
    }
  }

  /////////////////////////////////////////////////////////////////////////////////////
  //
  //  ユーザ情報取得
  //
  /////////////////////////////////////////////////////////////////////////////////////

  /**	デバイスID取得 */
  public String getDeviceId()
  {
    // The device ID comes from the device info singleton, unlike m_userId, which the server
    // assigns at login.
    NsCollaboDeviceInfo deviceInfo = NsCollaboDeviceInfo.getInstance();
    return deviceInfo.getDeviceId();
  }

  /**	端末ニックネーム取得 */
  public String getNickName()
  {
    return m_nickName;
  }

  /////////////////////////////////////////////////////////////////////////////////////
  //
  //  画面制御
  //
  /////////////////////////////////////////////////////////////////////////////////////

  public void updateIdleTimerDisabled()
  {
    // Any screen-on flag set earlier is cleared first, then set again only if the session is
    // ONLINE and the "MMJCollaboSleepMode" preference, default true, allows it.
    // m_idleTimerDisabled records what was requested, and the window changes themselves run on the
    // UI thread. Example: going OFFLINE after being online clears the flag and leaves it clear.
    INtEditor editor = NtEditorWindowController.editorDelegate();
    if ( editor != null )
    {
      final Activity act = editor.getActivity();
      if ( act != null )
      {
        final Window window = act.getWindow();
        if ( window != null ){
          if ( m_idleTimerDisabled ) {
            CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
              public void run() {
                window.clearFlags( android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
              }
            } );
            m_idleTimerDisabled = false;
          }
          
          NtUserDefaults userDefaults = NtUserDefaults.getInstance();
          if ( m_connectStatus == ConnectStatus.ONLINE && userDefaults.getBoolValue( "MMJCollaboSleepMode", true ) ) {
            m_idleTimerDisabled = true;
            CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
              public void run() {
                window.addFlags( android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
              }
            } );
          }
        }
      }
    }
  }
  
  ///////////////////////////////////////////////////////////////////////////////////
  //
  //  その他ハンドリング
  //
  ///////////////////////////////////////////////////////////////////////////////////

  /**
   * Ping受信時に応答を返す
   */
  void handlePing()
  {
    // The reply goes out on the pool after checking, under the lock, that the socket still exists.
    runOnBackground( new SafeRunnable()  { public void doit() {
      synchronized ( m_lockObject ){
        if ( m_collaboSocket != null )
        {
          m_collaboSocket.postCommandPingResult();
        }
      }
    } } );
  }

  /**
   * メッセージを受信した際のハンドリング
   */
  void handlePostMessage( Map<String,Object> paramDic )
  {
    // The message and the optional title arrive as Base64 of UTF-8 text. A message that cannot be
    // decoded is dropped; a title that cannot be decoded is left null, and the alert, queued to
    // the UI thread, shows the message alone.
    String encodedMessage = (String)NsCollaboManager.GetValue( paramDic, "message" );
    if ( encodedMessage != null )
    {
      byte[] encodedMessageData = Base64.decode( encodedMessage, Base64.DEFAULT );
      
      String message;
      try {
        message = new String( encodedMessageData, "UTF-8" );
      } catch (UnsupportedEncodingException e) {
        CmLog.error(e, "NsCollaboManager.handlePostMessage");
        return;
      }
      
      String title = null;
      
      String encodedTitle = (String)NsCollaboManager.GetValue( paramDic, "title" );
      if ( encodedTitle != null && encodedTitle.length() > 0 )
      {
        byte[] encodedTitleData = Base64.decode( encodedTitle, Base64.DEFAULT );
        
        try {
          title = new String( encodedTitleData, "UTF-8" ); 
        } catch (UnsupportedEncodingException e) {
          CmLog.error(e, "NsCollaboManager.handlePostMessage");
        }
      }

      final String _message = message;
      final String _title = title;
      CmTaskManager.getInstance().runOnUIThreadAsync( new Runnable() { public void run() {
          NsCollaboUtils.showAlertMessage( _message, _title );
      } } );
    }
  }

  /**
   * Boothの更新通知ハンドリング
   */
  void handleBoothUpdated( Map<String,Object> paramDic )
  {
    // The protocol test passes for argument 3 whatever version is stored; the update is forwarded
    // only when there is a handler and a booth ID.
    if ( isSupportedProtocolVersion( 3 ) )
    {
      if ( m_handler != null )
      {
        String boothId = (String)NsCollaboManager.GetValue( paramDic, "bid" );
        if ( boothId != null ) {
          m_handler.boothUpdated( boothId );
        }
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////
  //
  //  協議バージョン管理
  //
  ///////////////////////////////////////////////////////////////////////////////////

  public boolean checkProtocolVersion( int serverVersion )
  {
    // Only server versions 2 and 3 are accepted and stored. Any other value, for example 4, resets
    // both versions to -1 and returns false.
    boolean result;
    if ( serverVersion != 3 && 
         serverVersion != 2 )
    {
      m_protocolVersion = -1;
      m_directionVersion = -1;
      result = false;
    } else {
      m_protocolVersion = serverVersion;
      result = true;
    }
    return result;
  }

  public boolean checkDirectionVersion( int serverVersion )
  {
    boolean result;
    // Any direction version up to 1 is accepted and stored, including 0 and negative values; a
    // larger one resets both versions to -1.
    if ( serverVersion <= 1 )
    {
      m_directionVersion = serverVersion;
      result = true;
    } else {
      m_protocolVersion = -1;
      m_directionVersion = -1;
      result = false;
    }
    return result;
  }

  public int protocolVersion() {
    return m_protocolVersion;
  }

  public int directionVersion() {
    return m_directionVersion;
  }

  public boolean isSupportedProtocolVersion( int checkVersion )
  {
    // True for any argument of 3 or less, whatever was agreed; a higher argument needs the stored
    // version to reach it. checkProtocolVersion stores only 2, 3 or -1, so an argument of 4, for
    // example, gives false.
    return ( checkVersion <= 3 || m_protocolVersion >= checkVersion );
  }

  ///////////////////////////////////////////////////////////////////////////////////
  //
  //  ユーティリティ
  //
  ///////////////////////////////////////////////////////////////////////////////////

  @SuppressWarnings("unchecked")
  public static <T> T GetValue( Map<String,Object> dic , String key )
  {
    // The cast is unchecked, so a wrong type surfaces as a ClassCastException where the caller
    // assigns the result; a null map gives null.
    return (dic == null)? null : (T)dic.get( key );
  }
  
  /////////////////////////////////////////////////////////////////////////////////////
  //
  //  ユーザーデータ管理
  //
  /////////////////////////////////////////////////////////////////////////////////////

  void initUserInfoArray()
  {
    // The counter works as a generation number that queued room-update tasks compare against. The
    // list object is kept and emptied rather than replaced, so holders of userInfoArray see it
    // empty; the user-info handler is told only if entries were removed.
    m_userInfoArrayHash ++;
    
    if ( m_userInfoArray == null ) 
    {
      m_userInfoArray = new ArrayList<NsCollaboUserInfo>();
    }
    else
    {
      int oldCount = m_userInfoArray.size();
      m_userInfoArray.clear();
      if ( oldCount > 0 )
      {
        if ( m_userInfoHandler != null ) { m_userInfoHandler.updateCollaboUserInfo(); }
      }
    }
    m_existPresenter = false;
  }

  public List<NsCollaboUserInfo> userInfoArray()
  {
    // Returns the live list, which this manager reorders and changes in place.
    return m_userInfoArray;
  }
  
  /**
   * Removes the first entry whose ID matches and returns where it was, or -1 when none matches;
   * userId must not be null.
   */
  int removeUserInfoByUserId( String userId )
  {
    for ( int index = 0 ; index < m_userInfoArray.size() ; ++ index ){
      NsCollaboUserInfo userInfo = m_userInfoArray.get(index);
      if ( userId.equals(userInfo.userId) )
      {
        m_userInfoArray.remove(index);
        return index;
      }
    }
    return -1;
  }
  
  /**
   * Linear search by ID that returns -1 when nothing matches; userId must not be null because
   * equals is called on it.
   */
  int userInfoArrayIndexByUserId( String userId )
  {
    for ( int index = 0 ; index < m_userInfoArray.size() ; ++ index ){
      NsCollaboUserInfo userInfo = m_userInfoArray.get(index);
      if ( userId.equals( userInfo.userId ) ) return index;
    }
    return -1;
  }

  /**
   * Adds or updates one participant from a room-update packet, keeps the list in display order,
   * updates the toolbar and settings on the UI thread, and then notifies the handlers. modeChange
   * enables presenter-change messages, and propChange enables per-property notifications.
   */
  void updateUserInfo( Map<String,Object> paramDic, boolean modeChange, boolean propChange )
  {
    //  プレゼンターの変更を把握(InfoMessage生成用)
    boolean presenterChanged = false;
    
    int presenterChangeMsgKey = 0;
    int presenterChangeMsgKeyForInfo = 0;

    String userId  = (String)NsCollaboManager.GetValue( paramDic, "uid" );
    
    String mySelfStr = (String)NsCollaboManager.GetValue( paramDic, "self" );
    boolean mySelf = false;
    if ( CmUtils.toInt( mySelfStr, 0 ) == 1 ) { mySelf = true; }

    String nickName = decodeNickName( paramDic );

    // A new entry for this user goes to the top; entries for others are appended and then moved by
    // sortUserInfoArray.
    int index = userInfoArrayIndexByUserId( userId );
    boolean isAppend = false;
    final NsCollaboUserInfo userInfo;
    int prevUserMode = CollaboUserMode.MODE_VISITOR;
    if ( index < 0 )
    {
      //　新しいユーザー
      isAppend = true;
      userInfo = new NsCollaboUserInfo();
      if ( mySelf ) 
      {
        //  自分自身は先頭に無条件に表示
        index = 0;
        m_userInfoArray.add( index, userInfo );
      }
      else
      {
        //  他人は末尾に追加し、sortUserInfoArray内でソートされる
        m_userInfoArray.add( userInfo );
        index = m_userInfoArray.size() - 1;
      }
    }
    else
    {
      //  既存ユーザーの情報更新
      userInfo = m_userInfoArray.get( index );
      // The previous mask is kept to tell whether the mode changed; a new user is compared against
      // VISITOR alone.
      prevUserMode = userInfo.userMode;
    }
    
    //	ユーザ情報更新
    userInfo.isMyself = mySelf;
    userInfo.userId   = userId;
    // The mask is rebuilt from the packet each time, starting from VISITOR, so a packet with no
    // "mode" leaves the user with only that bit.
    userInfo.userMode = CollaboUserMode.MODE_VISITOR;
    userInfo.nickName = nickName;
    
    boolean isPrivateLayer = false;
    // The private-layer flag also resets on each update and is set again only by
    // "privateLayer=true" in "prop".
    userInfo.isPrivateLayer = isPrivateLayer;
    
    userInfo.timestamp = (String)NsCollaboManager.GetValue( paramDic, "date" );

    //  mode: "presenter=enable,speaker=disable,owner=enable"
    Map<String,Object> modeDic = parseString((String)NsCollaboManager.GetValue( paramDic, "mode" ) );
    Set<String> modeDicKeys = modeDic.keySet();
    for ( String key : modeDicKeys )
    {
      boolean enable = "enable".equals( (String)NsCollaboManager.GetValue( modeDic, key ) );
      if ( "owner".equals( key ) )
      {
        if ( enable ) { userInfo.userMode |= CollaboUserMode.MODE_OWNER; }
      }
      else if ( "guest".equals( key ) )
      {
        if ( enable ) { userInfo.userMode |= CollaboUserMode.MODE_GUEST; }
      }
      else if ( "presenter".equals( key ) )
      {
        if ( enable ) { userInfo.userMode |= CollaboUserMode.MODE_PRESENTER; }
        
        // A presenter change is noted only when mode changes are wanted and the packet's presenter
        // value differs from the previous bit. Example: a previous mask of 5 (VISITOR|PRESENTER)
        // with "presenter=disable" counts as a change and picks the resign messages.
        if ( modeChange )
        {
          boolean prevPresenter = ( ( prevUserMode & CollaboUserMode.MODE_PRESENTER ) != 0 );
          if ( prevPresenter != enable )
          {
            presenterChanged = true;
            if ( enable )
            {
              presenterChangeMsgKey = R.string.ToastMsg_Become_Chair_With_Name;
            }
            else
            {
              presenterChangeMsgKey = R.string.ToastMsg_Resign_Chair_With_Name;
            }
            
            if ( enable )
            {
              presenterChangeMsgKeyForInfo = R.string.ToastMsg_Become_Chair_With_Name_For_Info;
            }
            else
            {
              presenterChangeMsgKeyForInfo = R.string.ToastMsg_Resign_Chair_With_Name;
            }
          }
        }
      }
      else if ( "clerk".equals( key ) )
      {
        if ( enable ) { userInfo.userMode |= CollaboUserMode.MODE_CLERK; }
      }
      else if ( "speaker".equals( key ) )
      {
        if ( enable ) { userInfo.userMode |= CollaboUserMode.MODE_SPEAKER; }
      }
    }
    
    //  prop: "privateLayer=true,..."
    Map<String,Object> propDic = parseString( (String)NsCollaboManager.GetValue( paramDic, "prop" ) );
    Set<String> propDicKeys = propDic.keySet();
    for ( String key : propDicKeys )
    {
      if ( "privateLayer".equals( key ) )
      {
        isPrivateLayer = "true".equals( (String)NsCollaboManager.GetValue( propDic, key ) );
        userInfo.isPrivateLayer = isPrivateLayer;
      }
    }
    
    // The position before sorting is kept, so the bar can move the row from its old place to its
    // new one.
    final int preIndex = index;
    // Sorting is skipped when an existing user's mask did not change.
    if ( isAppend || prevUserMode != userInfo.userMode )
    {
      index = sortUserInfoArray( index );
    }

    final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
    if ( editorViewController != null ) {
      final int index_ = index;
      final boolean isAppend_ = isAppend;
      final boolean presenterChanged_ = presenterChanged;
      final int presenterChangeMsgKey_ = presenterChangeMsgKey;
      final int presenterChangeMsgKeyForInfo_ = presenterChangeMsgKeyForInfo;
      final boolean isSelf = mySelf;
      // A new user gets a row, a joined message when it is not this user, and a nickname entry in
      // the document's settings, also stored as the owner nickname when the owner bit is set. An
      // existing user gets its row updated and, on a presenter change, an info message plus a
      // toast when it is another user.
      CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { public void run() {
        //  ツールバー更新
        NsCollaboModeViewBase bar = getCollaboModeBar();
        if ( isAppend_ ) {
          if ( bar != null ) 
          {
            bar.appendUserInfo( userInfo, index_ );
            //  自分以外のユーザーが接続した際にインフォメーションメッセージ表示
            if ( !isSelf )
            {
              //  協議室更新通知(XXX さんが入室しました)
              String msgFormat = CmUtils.loadString( R.string.Msg_LoginUser_With_Name ).replace( "%@", "%s" );
              String message = String.format( msgFormat, nickName );
              bar.appendRoomUpdateMessage( message, userInfo.timestamp );
            }
          }
          //  ニックネームを共有ドキュメント内に保持
          NsCollaboSettings collaboSettings = getCollaboSettings();
          if ( collaboSettings != null ) {
            collaboSettings.addNickName( nickName, userId, m_roomId );
            if ( ( userInfo.userMode & CollaboUserMode.MODE_OWNER ) != 0 ) { collaboSettings.setOwnerNickName( nickName ); }
          }
        }else{
          if ( bar != null ) 
          {
            bar.updateUserInfo( userInfo, index_, preIndex );
            
            //  協議室更新通知（XXX さんが主席になりました／XXX さんが主席でなくなりました）
            if ( presenterChanged_ ) 
            {
              String msgFormat = CmUtils.loadString( presenterChangeMsgKeyForInfo_ ).replace( "%@", "%s" );
              String msg = String.format( msgFormat, nickName );
              bar.appendRoomUpdateMessage( msg, userInfo.timestamp );
              //  トースト
              if ( !isSelf )
              {
                msgFormat = CmUtils.loadString( presenterChangeMsgKey_ ).replace( "%@", "%s" );
                NsCollaboProgressView.toast( String.format( msgFormat, nickName ) );
              }
            }
          }
        }
        //  自分の場合はモード表示を更新
        if ( bar != null && isSelf )
        {
          bar.updateModeArea();
        }
      }});
    }
    
    // A presenter change recomputes whether any participant is presenter and refreshes the status
    // button.
    if ( presenterChanged ) 
    {
      updateExistPresenter();
      
      //  ステータスボタン更新
      if ( editorViewController != null ) {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { public void run() {
          NsCollaboModeViewBase bar = getCollaboModeBar();
          bar.updateStatusBtn();
        }});
      }
    }
    // Each property in the packet is reported separately. When there are none, one call with an
    // empty key and value still reports the update; parseString never returns null.
    if ( propChange && m_handler != null )
    {
      if ( propDic != null && propDic.size() != 0 )
      {
        propDicKeys = propDic.keySet();
        for ( String key : propDicKeys )
        {
          String val = (String)NsCollaboManager.GetValue( propDic, key );
          m_handler.userPropertyChanged( userInfo, key, val );
        }
      }
      else
      {
        m_handler.userPropertyChanged( userInfo, "", "" );
      }
    }
    // The user-info handler is told after every update, whether or not anything changed.
    if ( m_userInfoHandler != null ) { m_userInfoHandler.updateCollaboUserInfo(); }
  }

  /**
   * Moves one entry so the list stays grouped: this user first, then a presenter, clerks (owners
   * first), speakers (owners, then non-guests, then guests) and visitors (non-guests, then
   * guests). The entry first moves up past entries that rank below it; if it stays put, it moves
   * down past entries that rank above it. Index 0 never moves, and the final index is returned.
   */
  int sortUserInfoArray( int index )
  {
    //  自分自身は先頭に固定
    if ( index == 0 ) { return index; }
    
    final NsCollaboUserInfo userInfo = m_userInfoArray.get(index);

    //  モードがPresenter
    if ( ( userInfo.userMode & CollaboUserMode.MODE_PRESENTER ) != 0 )
    {
      // A presenter goes to the top, or just after this user's entry when that entry holds index
      // 0. Example: [self, A, B, P] becomes [self, P, A, B] and 1 is returned.
      m_userInfoArray.remove( index );

      //  先頭が自分の場合はその次
      NsCollaboUserInfo targetUserInfo = m_userInfoArray.get(0);
      int dstIndex;
      if ( targetUserInfo.isMyself )
      {
        dstIndex = 1;
      }
      else
      {
        dstIndex = 0;
      }
      m_userInfoArray.add( dstIndex, userInfo );
      return dstIndex;
    }
    else
    {
      //  モードがClerk
      if ( ( userInfo.userMode & CollaboUserMode.MODE_CLERK ) != 0 )
      {
        //  書記：オーナー
        if ( ( userInfo.userMode & CollaboUserMode.MODE_OWNER ) != 0 )
        {
          //  上に向かってサーチ：自分、主席、書記(オーナー)の直後
          int dstIndex = index;
          // An owner clerk walks up until the entry above is this user, a presenter or another
          // owner clerk, and is inserted there.
          while ( dstIndex > 0 ) 
          { 
            NsCollaboUserInfo targetUserInfo = m_userInfoArray.get(dstIndex - 1);
            if ( targetUserInfo.isMyself ||
                 ( ( targetUserInfo.userMode & CollaboUserMode.MODE_PRESENTER ) != 0 ) ||
                 ( ( ( targetUserInfo.userMode & CollaboUserMode.MODE_CLERK ) != 0 ) && ( ( targetUserInfo.userMode & CollaboUserMode.MODE_OWNER ) != 0 ) ) ) 
            {
              break; 
            }
            --dstIndex;
          }
          if ( dstIndex != index )
          {
            m_userInfoArray.remove( index );
            m_userInfoArray.add( dstIndex, userInfo );
            return dstIndex;
          }
        }
        else   //  書記：その他
        {
          //  上に向かってサーチ：自分、主席、書記の直後
          int dstIndex = index;
          // A non-owner clerk stops under this user, a presenter or any clerk.
          while ( dstIndex > 0 ) 
          { 
            NsCollaboUserInfo targetUserInfo = m_userInfoArray.get(dstIndex - 1);
            if ( targetUserInfo.isMyself ||
                 ( ( targetUserInfo.userMode & CollaboUserMode.MODE_PRESENTER ) != 0 ) ||
                 ( ( targetUserInfo.userMode & CollaboUserMode.MODE_CLERK     ) != 0 ) ) 
            {
              break; 
            }
            --dstIndex;
          }
          if ( dstIndex != index ) 
          {
            m_userInfoArray.remove( index );
            m_userInfoArray.add( dstIndex, userInfo );
            return dstIndex;
          }

          //  変化なし --> 下に向かってサーチ：書記(オーナー以外)、スピーカー、Visitorの直前
          while ( dstIndex < m_userInfoArray.size()-1 ) 
          { 
            // If it did not move up, it moves down while the next entry is neither a non-owner
            // clerk, nor a speaker, nor a visitor.
            NsCollaboUserInfo targetUserInfo = m_userInfoArray.get(dstIndex + 1);
            if ( ( ( targetUserInfo.userMode & CollaboUserMode.MODE_CLERK ) != 0 && ( targetUserInfo.userMode & CollaboUserMode.MODE_OWNER ) == 0 ) ||
                            ( ( targetUserInfo.userMode & CollaboUserMode.MODE_SPEAKER ) != 0  ) ||
                            isVisitor( targetUserInfo.userMode ) ) 
            {
              break; 
            }
            ++dstIndex;
          }

          if ( dstIndex != index ) 
          {
            m_userInfoArray.remove( index );
            m_userInfoArray.add( dstIndex, userInfo );
            return dstIndex;
          }
        }
      }
      else if ( ( userInfo.userMode & CollaboUserMode.MODE_SPEAKER ) != 0 )  //  モードがSpeaker
      {
        //  スピーカー：オーナー
        if ( ( userInfo.userMode & CollaboUserMode.MODE_OWNER ) != 0 )
        {
          //  上に向かってサーチ：自分、主席、書記、スピーカー(オーナー)の直後
          int dstIndex = index;
          // An owner speaker stops under this user, a presenter, any clerk or another owner
          // speaker.
          while ( dstIndex > 0 ) 
          { 
            NsCollaboUserInfo targetUserInfo = m_userInfoArray.get(dstIndex - 1);
            if ( targetUserInfo.isMyself ||
                 ( ( targetUserInfo.userMode & CollaboUserMode.MODE_PRESENTER ) != 0 ) ||
                 ( ( targetUserInfo.userMode & CollaboUserMode.MODE_CLERK ) != 0 ) ||
                 ( ( ( targetUserInfo.userMode & CollaboUserMode.MODE_SPEAKER ) != 0  ) && ( ( targetUserInfo.userMode & CollaboUserMode.MODE_OWNER ) != 0 ) ) ) 
            {
              break; 
            }
            --dstIndex;
          }
          if ( dstIndex != index )
          {
            m_userInfoArray.remove( index );
            m_userInfoArray.add( dstIndex, userInfo );
            return dstIndex;
          }

          //  変化なし --> 下に向かってサーチ：スピーカー(書記以外)、Visitorの直前
          while ( dstIndex < m_userInfoArray.size()-1 ) 
          { 
            NsCollaboUserInfo targetUserInfo = m_userInfoArray.get(dstIndex + 1);
            // && binds before ||, so the stop test reads: the next entry is a speaker without the
            // clerk bit, or the next entry is a visitor.
            if ( ( ( targetUserInfo.userMode & CollaboUserMode.MODE_CLERK   ) == 0  ) && ( ( targetUserInfo.userMode & CollaboUserMode.MODE_SPEAKER ) != 0 ) ||
                isVisitor( targetUserInfo.userMode ) )
            {
              break; 
            }
            ++dstIndex;
          }
          if ( dstIndex != index )
          {
            m_userInfoArray.remove( index );
            m_userInfoArray.add( dstIndex, userInfo );
            return dstIndex;
          }
        }
        else if ( ( userInfo.userMode & CollaboUserMode.MODE_GUEST ) == 0 )  //  スピーカー：ゲスト以外
        {
          //  上に向かってサーチ：自分、主席、書記、スピーカー(オーナー)、スピーカー(ゲスト以外)の直後
          int dstIndex = index;
          while ( dstIndex > 0 ) 
          { 
            // A non-guest speaker also stops under any speaker that lacks the guest bit.
            final NsCollaboUserInfo targetUserInfo = m_userInfoArray.get(dstIndex - 1);
            if ( targetUserInfo.isMyself ||
                 ( ( targetUserInfo.userMode & CollaboUserMode.MODE_PRESENTER ) != 0 ) ||
                 ( ( targetUserInfo.userMode & CollaboUserMode.MODE_CLERK ) != 0 ) ||
                 ( ( ( targetUserInfo.userMode & CollaboUserMode.MODE_SPEAKER ) != 0 ) && ( ( targetUserInfo.userMode & CollaboUserMode.MODE_OWNER ) != 0 ) ) ||
                 ( ( ( targetUserInfo.userMode & CollaboUserMode.MODE_SPEAKER ) != 0 ) && ( ( targetUserInfo.userMode & CollaboUserMode.MODE_GUEST ) == 0 ) ) ) 
            {
              break; 
            }
            --dstIndex;
          }
          if ( dstIndex != index ) 
          {
            m_userInfoArray.remove( index );
            m_userInfoArray.add( dstIndex, userInfo );
            return dstIndex;
          }

          //  変化なし --> 下に向かってサーチ：スピーカー(書記・オーナー以外)、Visitorの直前
          while ( dstIndex < m_userInfoArray.size()-1 ) 
          { 
            final NsCollaboUserInfo targetUserInfo = m_userInfoArray.get(dstIndex + 1);
            // Stops before a speaker with neither the clerk nor the owner bit, or before a
            // visitor; the && terms bind before the ||.
            if ( ( ( targetUserInfo.userMode & CollaboUserMode.MODE_CLERK   ) == 0 ) && ( ( targetUserInfo.userMode & CollaboUserMode.MODE_SPEAKER ) != 0 ) && 
                ( ( targetUserInfo.userMode & CollaboUserMode.MODE_OWNER ) == 0 )  || isVisitor( targetUserInfo.userMode ) )
            {
              break; 
            }
            ++dstIndex;
          }
          if ( dstIndex != index )
          {
            m_userInfoArray.remove( index );
            m_userInfoArray.add( dstIndex, userInfo );
            return dstIndex;
          }
        }
        else  //  スピーカー：ゲスト
        {
          //  上に向かってサーチ：自分、主席、書記、スピーカーの直後
          int dstIndex = index;
          while ( dstIndex > 0 ) 
          { 
            // A guest speaker stops under this user, a presenter, any clerk or any speaker.
            final NsCollaboUserInfo targetUserInfo = m_userInfoArray.get(dstIndex - 1);
            if ( targetUserInfo.isMyself ||
                 ( ( targetUserInfo.userMode & CollaboUserMode.MODE_PRESENTER ) != 0 ) ||
                 ( ( targetUserInfo.userMode & CollaboUserMode.MODE_CLERK ) != 0 ) ||
                 ( ( targetUserInfo.userMode & CollaboUserMode.MODE_SPEAKER ) != 0 ) ) 
            {
              break; 
            }
            --dstIndex;
          }
          if ( dstIndex != index ) 
          {
            m_userInfoArray.remove( index );
            m_userInfoArray.add( dstIndex, userInfo );
            return dstIndex;
          }

          //  変化なし --> 下に向かってサーチ：スピーカー(書記以外のゲスト)、Visitorの直前
          while ( dstIndex < m_userInfoArray.size()-1 ) 
          { 
            final NsCollaboUserInfo targetUserInfo = m_userInfoArray.get(dstIndex + 1);
            // Stops before a guest speaker without the clerk bit, or before a visitor.
            if ( ( ( targetUserInfo.userMode & CollaboUserMode.MODE_CLERK   ) == 0 ) && ( ( targetUserInfo.userMode & CollaboUserMode.MODE_SPEAKER ) != 0 ) && 
                ( ( targetUserInfo.userMode & CollaboUserMode.MODE_GUEST ) != 0 )  || isVisitor( targetUserInfo.userMode ) )
            {
              break; 
            }
            ++dstIndex;
          }
          if ( dstIndex != index )
          {
            m_userInfoArray.remove( index );
            m_userInfoArray.add( dstIndex, userInfo );
            return dstIndex;
          }
        }
      }
      else if ( ( userInfo.userMode & CollaboUserMode.MODE_GUEST ) == 0 )  //  Visitor：ゲスト以外
      {
        //  上に向かってサーチ：自分、主席、書記、スピーカー、Visitor(ゲスト以外)の直後
        int dstIndex = index;
        while ( dstIndex > 0 ) 
        { 
          // A non-guest visitor stops under this user, anyone with presenter, clerk or speaker
          // rights, or another non-guest visitor; failing that, it moves down until the next entry
          // is a visitor.
          final NsCollaboUserInfo targetUserInfo = m_userInfoArray.get(dstIndex - 1);
          if ( targetUserInfo.isMyself ||
               ( ( targetUserInfo.userMode & CollaboUserMode.MODE_PRESENTER ) != 0 ) ||
               ( ( targetUserInfo.userMode & CollaboUserMode.MODE_CLERK ) != 0 ) ||
               ( ( targetUserInfo.userMode & CollaboUserMode.MODE_SPEAKER ) != 0 ) ||
               ( isVisitor( targetUserInfo.userMode ) && ( ( targetUserInfo.userMode & CollaboUserMode.MODE_GUEST ) == 0 ) ) ) 
          {
            break; 
          }
          --dstIndex;
        }
        if ( dstIndex != index ) 
        {
          m_userInfoArray.remove( index );
          m_userInfoArray.add( dstIndex, userInfo );
          return dstIndex;
        }

        //  変化なし --> 下に向かってサーチ：Visitorの直前
        while ( dstIndex < m_userInfoArray.size()-1 ) 
        { 
          final NsCollaboUserInfo targetUserInfo = m_userInfoArray.get(dstIndex + 1);
          if ( isVisitor( targetUserInfo.userMode ) )
          {
            break; 
          }
          ++dstIndex;
        }
        if ( dstIndex != index )
        {
          m_userInfoArray.remove( index );
          m_userInfoArray.add( dstIndex, userInfo );
          return dstIndex;
        }
      }
      else  //  Visitor：ゲスト
      {
        //  下に向かってサーチ：Visitor(ゲスト)の直前
        int dstIndex = index;
        // A guest visitor only moves down, until the next entry is a guest visitor or the list
        // ends. Example: [self, G, V], with G a guest visitor and V a non-guest visitor, becomes
        // [self, V, G].
        while ( dstIndex < m_userInfoArray.size()-1 ) 
        { 
          final NsCollaboUserInfo targetUserInfo = m_userInfoArray.get(dstIndex + 1);
          if ( isVisitor( targetUserInfo.userMode ) && ( ( targetUserInfo.userMode & CollaboUserMode.MODE_GUEST ) != 0 ) )
          {
            break; 
          }
          ++dstIndex;
        }
        if ( dstIndex != index )
        {
          m_userInfoArray.remove( index );
          m_userInfoArray.add( dstIndex, userInfo );
          return dstIndex;
        }
      }
    }
    return index;
  }

  boolean isVisitor( int userMode )
  {
    // A visitor is anyone without the presenter, clerk or speaker bit; the owner, guest and
    // VISITOR bits are not looked at. Example: mask 3 (VISITOR|OWNER) is a visitor, and 9
    // (VISITOR|SPEAKER) is not.
    if ( ( ( userMode & CollaboUserMode.MODE_PRESENTER ) == 0 ) &&
         ( ( userMode & CollaboUserMode.MODE_CLERK ) == 0 ) &&
         ( ( userMode & CollaboUserMode.MODE_SPEAKER ) == 0 ) ) 
    {
      return true;
    }
    return false;
  }

  void roomUpdateByUserLogout( Map<String,Object> paramDic )
  {
    // Unknown IDs are ignored. The entry is removed before the UI runs; the removal index and the
    // packet's "date" go to the bar, with a left-the-room message for other users, and then the
    // presence of a presenter is recomputed.
    final String userId = (String)NsCollaboManager.GetValue( paramDic, "uid" );
    final int index = userInfoArrayIndexByUserId( userId );
    if ( index >= 0 )
    {
      final NsCollaboUserInfo userInfo = m_userInfoArray.get(index);
      if ( userId.equals( userInfo.userId ) )
      {
        m_userInfoArray.remove( index );
        userInfo.timestamp = (String)NsCollaboManager.GetValue( paramDic, "date" );
        final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        if ( editorViewController != null )
        {
          CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { public void run() {
            //  初期化
            NsCollaboModeViewBase bar = getCollaboModeBar();
            if ( bar != null ) 
            {
              bar.removeUserInfo( userInfo, index );
              //  自分以外のユーザーが退出した際にインフォメーションメッセージ表示
              if ( !userInfo.isMyself )
              {
                //  協議通知(XXXさんが退室しました)
                String msgFormat = CmUtils.loadString( R.string.Msg_LogoutUser_With_Name ).replace( "%@", "%s" );
                String message = String.format( msgFormat, userInfo.nickName );
                bar.appendRoomUpdateMessage( message, userInfo.timestamp );
              }
            }
          }});
        }
        updateExistPresenter();
        if ( m_userInfoHandler != null ) { m_userInfoHandler.updateCollaboUserInfo(); }
      }
    }
  }

  String decodeNickName( Map<String,Object> paramDic )
  {
    // Decodes Base64 and then UTF-8; a missing or empty name, or a failed UTF-8 conversion, yields
    // "" rather than null.
    String nickName = (String)NsCollaboManager.GetValue( paramDic, "name" );
    if ( nickName != null && nickName.length() > 0 )
    {
      byte[] data = Base64.decode( nickName, Base64.DEFAULT );
      try {
        nickName = new String( data, "UTF-8" );
      } catch (UnsupportedEncodingException e) {
        CmLog.error(e, "NsCollaboManager.decodeNickname");
        nickName = null;
      } 
    }
    if ( nickName == null ) nickName = "";
    return nickName;
  }

  /**
   * Splits each comma token at its first "=", so "a=b=c" gives key "a" with value "b=c". Tokens
   * without "=" are skipped, and a repeated key keeps its last value. KeyValue, by contrast, needs
   * exactly two parts.
   */
  Map<String, Object> parseString( String modeStr )
  {
    Map<String, Object> retDic = new HashMap<String, Object>();

    // A null string is treated as empty. updateUserInfo calls this with whatever "mode" and
    // "prop" hold.
    StringTokenizer commaToken = new StringTokenizer( modeStr != null ? modeStr : "", "," );
    while ( commaToken.hasMoreTokens() )
    {
      String str = commaToken.nextToken();
      
      int index = str.indexOf( "=" );
      if ( index >= 0 )
      {
        String key = str.substring( 0, index );
        String val = str.substring( index+1 );
        retDic.put( key, val );
      }
    }
    return retDic;
  }

  /**
   * 部屋にPresenterがいるか更新し、変化があれば通知する
   */
  void updateExistPresenter()
  {
    // Scans the participant list for a presenter bit and calls the handler only when the answer
    // changed.
    synchronized ( m_lockObject )
    {
      boolean existPresenter = false;
      for ( NsCollaboUserInfo userInfo : m_userInfoArray )
      {
        if ( ( userInfo.userMode & CollaboUserMode.MODE_PRESENTER ) != 0 )
        {
          existPresenter = true;
          break;
        }
      }
      if ( m_existPresenter != existPresenter )
      {
        m_existPresenter = existPresenter;
        if ( m_handler != null ) { m_handler.userModeChanged( m_userMode, m_existPresenter ); }
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////

  public abstract static class SafeRunnable implements Runnable
  {
    /**
     * Every Throwable from doit is caught and logged, so a failing task cannot escape into the
     * pool's thread.
     */
    public final void run()
    {
      try
      {
        doit();
      }
      catch( Throwable e )
      {
        CmLog.error( e, "NsCollaboManager.SafeRunnable.run" );
      }
    }

    public abstract void doit();
  }

  /**
   * Helper used by parseUserMode; parse resets both fields first, so a failed parse leaves them
   * null.
   */
  class KeyValue
  {
    String key;
    String value;
    Pattern pattern = Pattern.compile( "=" );

    void clear()
    {
      key   = null;
      value = null;
    }

    boolean parse( String src )
    {
      clear();
      boolean result = true;
      String[] array = pattern.split( src );
      // Pattern.split drops trailing empty strings, so "owner=" yields one part and is rejected,
      // and "a=b=c" yields three parts and is rejected; "owner=enable" yields key "owner" and
      // value "enable".
      if ( array != null && array.length == 2 )
      {
        key   = array[0];
        value = array[1];
      }
      else
      {
        result = false;
      }

      return result;
    }

  }

  /**
   * Indicator command values; onLoginRoom resets both stored commands to INDICATOR_NONE.
   */
  public static class IndicatorCommand
  {
    public static final int INDICATOR_NONE  = 0;		// 何もしない
    public static final int INDICATOR_START = 1;		// 送信・受信中のインジケータ
    public static final int INDICATOR_END   = 2;		// 送信・受信完了のインジケータ
  }

  public enum CollaboType
  {
    COLLABO_NONE,			    // 非コラボ
    COLLABO_CASUAL, 		  // casual
    COLLABO_FORMAL, 		  // formal
    COLLABO_LIMITED,		  // limited
  }

  public enum CollaboMode
  {
    COLLABO,   			  // 共有
    PRIVATE,			    // ローカル
  }

  public enum ConnectStatus
  {
    ONLINE,				    // 接続中
    CONNECTING,			  // 接続開始中
    OFFLINE,			    // 切断中
  }

  /**
   * One bit each (1, 2, 4, 8, 16, 32), combined with OR in m_userMode and in
   * NsCollaboUserInfo.userMode. For example, an owner who is presenter, with the VISITOR bit, is
   * 1|2|4 = 7.
   */
  public static class CollaboUserMode
  {
    public final static int MODE_VISITOR   = ( 1 << 0 );			// visitor
    public final static int MODE_OWNER     = ( 1 << 1 );			// ルームオーナーフラグ (ROOM 管理者)
    public final static int MODE_PRESENTER = ( 1 << 2 );			// Presenter
    public final static int MODE_SPEAKER   = ( 1 << 3 );			// スピーカー (発言者)
    public final static int MODE_CLERK     = ( 1 << 4 );			// 書記
    public final static int MODE_GUEST     = ( 1 << 5 );			// ゲスト
  }

  /**
   * Role bits form a separate mask from the mode bits and are kept in m_userRole.
   */
  public static class CollaboUserRole 
  {
    public static final int ROLE_NONE = 0;
    public static final int ROLE_PRESENTER = ( 1 << 0 );
    public static final int ROLE_SPEAKER = ( 1 << 1 );
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  //  private メンバ変数（共有グローバルデータ）
  //
  ////////////////////////////////////////////////////////////////////////////////////////////////////////

  private final static Object m_lockObject = new Object();
  /**
   * Separate monitors for the sending and receiving flags, so indicator updates on the socket and
   * UI threads never wait on m_lockObject.
   */
  private final static Object m_lockObjectForSending   = new Object();
  private final static Object m_lockObjectForReceiving = new Object();
  private final static Object m_lockObjectForSendingIndicatorCommand   = new Object();
  private final static Object m_lockObjectForRevceivingIndicatorCommand = new Object();
  /**
   * Set once by initialize.
   */
  private static NsCollaboManager sInstance = null;
  /**
   * Guarded by mExecutorLock; null until the first runOnBackground and again after a document
   * closes.
   */
  private static ExecutorService mExecutor;
  private static final Object mExecutorLock = new Object();
  private static final CmThreadFactory mThreadFactory;
  static
  {
    mExecutor = null;
    // A single factory serves every pool this class creates.
    mThreadFactory = new CmThreadFactory( "CollaboManager" );
  }
  
  /**
   * Maps a booth ID to the packet number of its pending attach request; guarded by the
   * m_attachBoothSet monitor.
   */
  final HashMap<String,Object> m_attachBoothRequestingDic = new HashMap<String,Object>();// 接続中
  /**
   * Booths whose attach result was accepted; only these receive direction data.
   */
  final HashSet<String> m_attachBoothSet         = new HashSet<String>();          // 接続済
  /**
   * Incremented by initUserInfoArray; queued room-update tasks compare the value they captured
   * against it.
   */
  int m_userInfoArrayHash = 0;                      // 協議ドキュメントユーザ情報（ハッシュ値）
  List<NsCollaboUserInfo> m_userInfoArray;            // 協議ドキュメントユーザ情報

  INsCollaboHandler m_handler = null;
  INsCollaboUserInfo m_userInfoHandler = null;

  /**
   * -1 until the versions are agreed, and again after a rejection or a full logout.
   */
  int                 m_protocolVersion   = -1;
  int                 m_directionVersion  = -1;
  String              m_roomId            = null;                       // 現在ログイン中の部屋ID
  String              m_host              = null;                       // 現在ログイン中の部屋ホスト
  int                 m_port              = 0;                          // 現在ログイン中の部屋ポート
  String              m_sessionId         = null;                       // 現在ログイン中の部屋セッションID
  String              m_nickName          = null;                       // ログイン中の端末のニックネーム
  /**
   * Both flags survive a logout that keeps the collaboration details and are cleared by a full
   * one.
   */
  boolean             m_isPresenter       = false;                      // 再接続時に引き継ぐためにプレゼンターフラグを保持する
  boolean             m_isClerk           = false;                      // 再接続時に引き継ぐために書記フラグを保持する

  String              m_userId            = null;                       // 回線接続後にサーバより受け取ったユーザID
  boolean             m_existPresenter    = false;
  int                 m_userMode          = CollaboUserMode.MODE_VISITOR; // 回線接続後にサーバより受け取った自分のユーザモード情報
  int                 m_userRole          = CollaboUserRole.ROLE_NONE;    // 回線接続後にサーバより受け取った自分のユーザロール情報
  boolean             m_logModeProgressDisabled = false;

  /**
   * True while this manager has asked for the keep-screen-on window flag.
   */
  boolean             m_idleTimerDisabled = false;                      // スリープ禁止状態
  CollaboType         m_collaboType       = CollaboType.COLLABO_NONE;   // 現在ログイン中の部屋種別
  String              m_roomMode          = null;                       // 現在ログイン中の部屋モード
  CollaboMode         m_collaboMode       = CollaboMode.COLLABO;        // 現在ログイン中のモード
  ConnectStatus       m_connectStatus     = ConnectStatus.OFFLINE;      // 回線接続状態（オフライン/接続中/オンライン）
  NsCollaboSocket m_collaboSocket     = null;                       // 回線接続用ソケット
  boolean             m_withSSL           = false;                      // SSL使用フラグ

  /**
   * Written by the socket callbacks and read by queued UI runnables, each under its own lock.
   */
  boolean m_isDataSending;
  boolean m_isDataReceiving;

  /**
   * Keys into m_progressViewDic, one for each indicator that can be shown.
   */
  private static final String PROGRESSVIEW_CONNECTING = "connecting";
  private static final String PROGRESSVIEW_LOGMODE_ROOM      = "logModeRoom";
  private static final String PROGRESSVIEW_LOGMODE_CHAT      = "logModeChat";
  private static final String PROGRESSVIEW_LOGMODE_RECORDING = "logModeRecording";
  private static final String PROGRESSVIEW_LOGMODE_PAGE      = "logModePage";

  /**
   * Booths currently in log mode, as reported by the server.
   */
  HashSet<String>       			m_logModeBoothSet   = new HashSet<String>();
  /**
   * Maps an indicator key to its shown UiToast; touched only from UI-thread runnables in this
   * file.
   */
  HashMap<String,Object> 				m_progressViewDic   = new HashMap<String,Object>();

  int m_receivingIndicatorCommand;
  int m_sendingIndicatorCommand;

  ///////////////////////////////////////////////////////////

  Timer		m_retryLoginTimer;

  ///////////////////////////////////////////////////////////
  //
  //  チャットモデル管理
  //
  ///////////////////////////////////////////////////////////

  List<Object> m_chatModelArray;

  /**
   * Copies the note's saved chat entries into a new list owned by this manager; when there are
   * any, the bar shows its history button with the count.
   */
  void initChatModelArray()
  {
    NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
    if ( editorViewController != null )
    {
      NtNoteController noteController = editorViewController.getMainSheet();
      List<Object> chatData = noteController.getChatData();
      if ( chatData == null )
      {
        m_chatModelArray = new ArrayList<Object>();
      }
      else
      {
        m_chatModelArray = new ArrayList<Object>( chatData );
      }
      if ( m_chatModelArray.size() > 0 )
      {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { public void run() {
          NsCollaboModeViewBase bar = getCollaboModeBar();
          if ( bar != null ) bar.showChatHistoryButton( m_chatModelArray.size() );
        } });
      }
    }
  }

  void releaseChatModelArray()
  {
    // Null after close; appendChatModel then does nothing and returns -1.
    m_chatModelArray = null;
  }

  /**
   * Returns the live list, or null once the document has closed.
   */
  public List<Object> chatModelArray() { return m_chatModelArray; }

  /**
   * Appends the model, hands the whole list back to the note controller, then returns the model's
   * position found by indexOf. Example: with three entries, the new one gets index 3 unless an
   * equal entry already sits earlier. Returns -1 when there is no list, window or note controller.
   */
  public int appendChatModel( TextModel model )
  {
    int index = -1;
    if ( m_chatModelArray != null )
    {
      NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
      if ( editorViewController != null )
      {
        NtNoteController noteController = editorViewController.getMainSheet();
        if ( noteController != null )
        {
          m_chatModelArray.add( model );
          noteController.setChatData( m_chatModelArray );
          index = m_chatModelArray.indexOf( model );
        }
      }
    }
    return index;
  }

  ///////////////////////////////////////////////////////////
  //
  //  コマンド配信(Internal管理情報の受け渡し)
  //
  ///////////////////////////////////////////////////////////

  NtCommand m_distributeCommand;
  /**
   * Called by the constructor, so no command is pending at start.
   */
  public void clearDistributeCommandInfo()
  {
    setDistributeCommandInfo( null, null );
  }
  /**
   * Stores the references as given, without copying them.
   */
  public void setDistributeCommandInfo( NtCommand command, String[] addressArray )
  {
    m_distributeCommand      = command;
    m_distributeAddressArray = addressArray;
  }

  /**
   * Returns null when no command is pending; otherwise a new map, built through an anonymous
   * HashMap subclass, holding the command and the address array, which may be null.
   */
  public Map<String,Object> getDistributeCommandInfo()
  {
    if ( m_distributeCommand == null )
    {
      return null;
    }
    return new HashMap<String,Object>()
    {{
      put( "distributeCommand", m_distributeCommand );
      put( "distributeAddressArray", m_distributeAddressArray );
    }};
  }

  ///////////////////////////////////////////////////////////

  String[] m_distributeAddressArray;

  ///////////////////////////////////////////////////////////
  //
  //  開発用：接続中の部屋情報表示
  //
  ///////////////////////////////////////////////////////////

  void handleDevRoomInfo()
  {
    // Builds a text listing the current room ID and the attached booth IDs, reading the set under
    // its monitor, and shows it in an alert.
    StringBuilder sb = new StringBuilder();
    sb.append( "[接続中のroomID]\n" );
    sb.append( m_roomId );
    sb.append( "[接続中のboothID]\n" );
    synchronized ( m_attachBoothSet )
    {
      for ( String boothId: m_attachBoothSet )
      {
        sb.append( boothId );
        sb.append( "\n" );
      }
    }

    NsCollaboUtils.showAlertMessage( sb.toString() );
  }

}
