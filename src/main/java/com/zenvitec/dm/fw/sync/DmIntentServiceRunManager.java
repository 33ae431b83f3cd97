/*
 * Process-wide singleton that tracks the IntentService runs started through
 * DmIntentServiceController, the broadcast receivers kept per controller action, a shared
 * key-value runtime context and named event handlers. pushAndStartIntentService tags the Intent
 * with the action and list key, records it in _startedIntents and starts the service;
 * unregistStartedIntent drops that entry, and isRunning, isRunningAny and isForce read the same
 * map. stopServices clears the _inService flag and drops every non-forced entry, and init sets the
 * flag again. Each receiver is added to or removed from _recieverMap together with registering or
 * unregistering it on the application context.
 */
package com.zenvitec.dm.fw.sync;

import android.content.Context;
import android.content.Intent;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** IntentService の起動やブロードキャストの受信を管理する。 */
public class DmIntentServiceRunManager
{
    /** サービスが起動可能である場合は true */
    private volatile boolean _inService = true;
    /** 全てのサービスが共有するランタイムコンテキスト */
    private volatile ConcurrentHashMap<String, Object> _runtimeContext = new ConcurrentHashMap<String, Object>();
    
    /**
     * Receivers keyed by controller action, so at most one receiver per action is held; each entry
     * is registered on the application context while it stays in the map.
     */
    private ConcurrentHashMap<String, DmIntentServiceBroadcastReceiver> _recieverMap = new ConcurrentHashMap<String, DmIntentServiceBroadcastReceiver>();
    
    /** <eventkey, EventHandler>で、イベントとそのハンドラを保持するオブジェクト */
    private volatile ConcurrentHashMap<String, ICmEventHandler<DmIntentServiceEventParams>> eventListenerStore = new ConcurrentHashMap<String, ICmEventHandler<DmIntentServiceEventParams>>();
    
    //--/ ここからシングルトン /--//////////////////////////////////////////////////////////////////////////////////
    
    private static DmIntentServiceRunManager _mgr = new DmIntentServiceRunManager();
    
    /**
     * Private so that the eagerly created _mgr returned by getInstance is the only instance.
     */
    private DmIntentServiceRunManager() {}

    /** サービスが起動可能であるかを返す。
     *  @return サービスが起動可能である場合は true */
	public boolean inService() {
		// Only stopServices sets this to false and only init sets it back, so it stays true until
		// the first stop.
		return _inService;
	}
    
    public Object getValue(final String key) {
    	// Returns null when the key was never put; ConcurrentHashMap also rejects a null key here
    	// with an exception.
    	return _runtimeContext.get(key);
    }

    public void putValue(final String key, final Object value) {
    	// ConcurrentHashMap rejects null keys and values, so storing null throws instead of
    	// clearing the entry; a later put with the same key replaces the old value.
    	_runtimeContext.put(key, value);
    }
    
    /** 読み取り専用のランタイムコンテキストを返す。 */
    public Map<String, Object> getReadOnlyContext() {
    	// A read-only view, not a copy: later putValue calls show through it, and a terminate
    	// clear empties it.
    	return Collections.unmodifiableMap(_runtimeContext);
    }
    
    public static DmIntentServiceRunManager getInstance() {
        return _mgr;
    }
    
    //--/ ここからパブリック以外 /--/////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void finalize() throws Throwable {
        // Drops the receiver and context maps before the object is collected; receivers are not
        // unregistered from the context here.
        terminate();
        super.finalize();

    }
    
    private synchronized void terminate() {
       
    	 _recieverMap.clear();
    	 _runtimeContext.clear();
    }


    /**
     * Does nothing when no receiver is stored for the controller's action; otherwise unregisters
     * it and removes the map entry, under the same lock as createAndPustReceiver.
     */
    protected synchronized void unregisterReceiver(final DmIntentServiceController ctrl) {
        final String action = ctrl.getAction();
        
        if (_recieverMap.containsKey(action)) {
            
            final DmIntentServiceBroadcastReceiver receiver = _recieverMap.get(action);
            final Context ctx = CmUtils.getApplicationContext();
            
            ctx.unregisterReceiver(receiver);
            _recieverMap.remove(action);
        }
        
    }
    
    protected synchronized DmIntentServiceBroadcastReceiver createAndPustReceiver(final DmIntentServiceController ctrl
                                                                                , final boolean overwrite) {
        
        final Context ctx = CmUtils.getApplicationContext();
        final String action = ctrl.getAction();

        if (_recieverMap.containsKey(action)) {
            
            // With overwrite false an existing receiver is kept and null tells the caller nothing
            // was created.
            if (!overwrite) { return null; }

            final DmIntentServiceBroadcastReceiver receiver = _recieverMap.get(action);
            // The old receiver is unregistered before removal so a replaced action never has two
            // registered receivers.
            ctx.unregisterReceiver(receiver);
            _recieverMap.remove(action);
        } 

        // マップに存在しないかもしくは上書きが有効な場合

        final DmIntentServiceBroadcastReceiver rcvr = new DmIntentServiceBroadcastReceiver(ctrl);

        // Stored before registering, so unregisterReceiver can find it as soon as it may receive
        // broadcasts.
        _recieverMap.put(action, rcvr);
        ctx.registerReceiver(rcvr, rcvr.getIntentFilter());

        return rcvr;
    }    
    
    //--/ 各種状態取得 /--//////////////////////////////////////////////////////////////////////////////////////////
    
    /** 
     * サービスが起動中か
     * @return サービスが起動中ならtrue
     */
    public boolean isRunningAny() {
    	// True while at least one entry remains; for example after stopServices with one forced
    	// entry left, this still returns true.
    	return _startedIntents.size() > 0;
	}
    
    /**
     * 指定のキーでのサービスが起動中か
     * @param key
     * @return 指定のキーのサービスが起動中ならtrue
     */
    public boolean isRunning(String key) {
    	return _startedIntents.containsKey(key);
    }
	
    /**
     *  サービスが強制実行可能か
     * @param key
     * @return 指定のキーのサービスが強制実行可能ならtrue
     */
    public boolean isForce(String key) {
    	DmIntent intentBean = _startedIntents.get(key); 
    	// Unknown keys and entries cleared by stopServices or unregistStartedIntent yield false.
    	return intentBean != null ? intentBean._isForce : false;
    }
    
    /**
     * 起動したサービスのIntent群
     */
    private volatile ConcurrentHashMap<String, DmIntent> _startedIntents = new ConcurrentHashMap<String, DmIntentServiceRunManager.DmIntent>();    
    /**
     * Pairs a started Intent with its force flag, the value stored in _startedIntents.
     */
    class DmIntent 
    {
    	Intent _intent;
    	Boolean _isForce = false;

    	DmIntent(Intent intent, boolean isForce){
    		_intent = intent;
    		_isForce = isForce;
    	}
    }
    
    /**
     * Intent サービス起動する。（サービス稼働有無を見ない。基本的にDmIntentServiceControllerから呼び出す）
     * 
     * @param key
     *            サービスリストのキー。
     * @param intent
     *            サービスに渡す Intent。
     * @param ctrl
     *          アクション名を提供するコントローラ。
     */
    void pushAndStartIntentService(String key, Intent intent, DmIntentServiceController ctrl) {
        // Starts the service as not forced, so a later stopServices will drop its entry.
        pushAndStartIntentService(key, intent, ctrl, false);
    }
    
    /**
     * Intent サービス起動する。（サービス稼働有無を見ない。基本的にDmIntentServiceControllerから呼び出す）
     * 
     * @param key
     *            サービスリストのキー。
     * @param intent
     *            サービスに渡す Intent。
     * @param ctrl
     *          アクション名を提供するコントローラ。
     * @param isForce
     *          指定のIntentがサービス停止不能か
     */
    void pushAndStartIntentService(String key, Intent intent, DmIntentServiceController ctrl, boolean isForce) {
		
        // The action and list key ride in the Intent extras so whatever handles the Intent can
        // find both the receiver and the _startedIntents entry.
        intent.putExtra("DmIntentServiceBroadcastReceiver.action", ctrl.getAction());
        intent.putExtra("DmIntentServiceBroadcastReceiver.servicelistKey", key);               

		DmIntent intentBean = new DmIntent(intent, isForce); 
		// Put before startService so isRunning already reports true when the service begins; an
		// existing entry with the same key is replaced.
		_startedIntents.put(key, intentBean);
		
        // サービス稼働
        Context ctx = CmUtils.getApplicationContext();
        ctx.startService(intent);
	}
    
    /**
     * DmIntentServiceを実行するためのIntentを作成する。
     * @param cz DmIntentServiceを継承しているクラスのクラスオブジェクト。
     * @return IntentServiceを実行するための、intent。
     */
	public Intent createIntentForIntentService(Class<? extends DmIntentService> cz) {
    	// The Intent targets DmIntentServiceRunner, which creates the class named under
    	// CLASS_NAME; on any exception the error is logged and null is returned, so callers must
    	// check for null.
    	Intent intent = null;
    	Context c = CmUtils.getApplicationContext();
    	try{
    		intent = new Intent(c, DmIntentServiceRunner.class);
    		intent.putExtra(DmIntentServiceRunner.CLASS_NAME, cz.getName());
		}catch(Exception ex){
			CmLog.error(ex);
			intent = null;
		}
		return intent;
	}    
	
	/**
	 * サービス処理を再開する。
	 */
	public synchronized void init() {
		_inService = true;
		CmLog.debug("DmIntentServiceRunManager : ----- INIT SERVICE !! -----");
	}
	
	/**
	 * サービス処理を停止し、強制実行でないサービスの登録を全て解除する。
	 */
	public synchronized void stopServices() {
		// A second call while already stopped returns at once without touching the map.
		if (_inService == false) {
			return;
		}
		_inService = false;		
		CmLog.debug("DmIntentServiceRunManager : ----- STOP SERVICE !! -----");
		
		Set<Map.Entry<String, DmIntent>> entrySet = _startedIntents.entrySet();
		Iterator<Map.Entry<String, DmIntent>> it = entrySet.iterator();
		while(it.hasNext()){	
			Map.Entry<String, DmIntent> entry = it.next();
			String key = entry.getKey();
			DmIntent intentBean = entry.getValue();
			Intent intent = intentBean._intent;
			boolean isForce = intentBean._isForce;

			// Only non-forced entries are removed; for example with A forced and B not, only A
			// remains and isForce of A stays true.
			if (isForce == false) {
				it.remove();
				if (_startedIntents.containsKey(key)) {
					_startedIntents.remove(key);
				}
			}
		}
	}
	
	/**
	 * サービスが停止時に、サービスリストの登録を解除する
	 * - サービスを停止したとき
	 * - エラーによるサービス停止
	 * 両方で呼び出されるため、処理を統一化する
	 * @param action ブロードキャスト名
	 * @param key サービスリストのキー
	 */
    synchronized void unregistStartedIntent(final String action, final String key) {
		// The action parameter is not used; only the key decides which entry goes.
		if (_startedIntents.containsKey(key)) {
			_startedIntents.remove(key);
		}
    }
	
	/** 
	 * イベントとそのイベントのハンドラを登録する
	 * 
	 * @param eventName 設定するイベント
	 * @param hEvent イベントのハンドラ
	 */
	public void putEventHandler(String eventName, ICmEventHandler<DmIntentServiceEventParams> hEvent) {
		// One handler per event name; putting again under the same name replaces the previous
		// handler.
		eventListenerStore.put(eventName, hEvent); 
	}
	
	/** 
	 * 指定のイベントをマップから削除する
	 * 
	 * @param eventName イベントの名称
	 */
	public void removeEventHandler(String eventName) {
		eventListenerStore.remove(eventName);
	}
	
	/** 
	 * イベント情報を全てクリアする
	 */
	public void clearEventHandler() {
		eventListenerStore.clear();
	}
	
	/** 
	 * 指定のイベントをマップから取得する
	 * 
	 * @param eventName イベントの名称
	 * @return 指定のイベントが存在した場合そのイベントのハンドラ、存在しない場合はnull
	 */
	public ICmEventHandler<DmIntentServiceEventParams> getEventHandler(String eventName) {
		// Returns null when no handler was put under this name or it was removed or cleared.
		return eventListenerStore.get(eventName);
	}
	
}
