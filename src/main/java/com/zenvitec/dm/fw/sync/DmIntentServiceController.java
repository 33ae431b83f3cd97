/*
 * Queues background services by service-list key and starts them through
 * DmIntentServiceRunManager, then relays their progress back. pushService stores one service class
 * with its options per key. startServices turns each entry into an intent, hands it to the run
 * manager and removes it from the queue. The constructor registers an event handler and has a
 * receiver created for this controller's action. A broadcast from a running service then goes
 * through the receiver's onReceive, fireEvent and dispatchEvent, which looks up a handler in the
 * run manager by event key. Subclasses supply initIntentServices and may override the UI hooks.
 */
package com.zenvitec.dm.fw.sync;

import android.content.Context;
import android.content.Intent;

import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.ICmEventHandler;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * com.zenvitec.dm.fw.sync <br>
 * <br>
 * IntentService 群を生成し実行する機能を持たす抽象クラスです。<br>
 * IntentService 群を起動するクラスは、このクラスを継承する必要があります。
 * また、IntentService の起動要求以外の処理を行う必要がある場合、目的だけの処理を行うメソッドを持つことも可能です。
 * (この場合、これなくても実装可能な処理を記述することは推奨しません。概念を崩さないようにこのクラスの用途を考えていく事が重要です。)<br>
 * 画面で同期の起動を行い、画面の表示更新処理をしたい場合に継承クラスを作成します。<br>
 * ユーザーの操作トリガによって、実処理を行うために IntentService 群を生成し compact DB データへのアクセス処理等の処理を行なわせます。
 */
public abstract class DmIntentServiceController {

	/**
	 * push service を行った結果の種類
	 */
	public static enum PushServiceResult {
		/**
		 * push service が成功した場合は Success を頂く。
		 */
		Success,
		
		/**
		 * 指定した IntentService が待機(start 前)の IntentService 群にある場合<br>
		 * オプションで上書きする場合もエラーとなる。
		 */
		DuplicateEntry
	}
	
	/**
	 * 同期の強制実行を行う場合の設定攻めの文字列
	 */
	private static final String INTENTSERVICE_ISFORCE = "intentservice.isforce";

	// -------------------------------------------------------------------------
	// Param
	// -------------------------------------------------------------------------
	/**
	 * このインスタンス専用の Action 名
	 */
	private String _action = this.getClass().getName();

	/**
	 * 実行を控えているシングル同期実行セット (IDataColumnsDefinition単位, 同期)が
	 * 記述されたリスト。<br>
	 * スレッドセーフ対応。
	 */
	private volatile ConcurrentHashMap<
						String, // サービス・リスト・キー
						ConcurrentHashMap<
							Class<? extends DmIntentService>,
							ConcurrentHashMap<
								String,				// IntentService にセットするオプションキー
								Serializable		// オプション値
							>
						>
					> _serviceList = new ConcurrentHashMap<String,ConcurrentHashMap<Class<? extends DmIntentService>,ConcurrentHashMap<String,Serializable>>>();

	/**
	 * IntenService の実行を受け取る Event Listener。<br>
	 * Event は、DmIntentServiceEventParams に対して行う。<br>
	 * スレッドセーフ対応。<br>
	 */
	private volatile CmEventListener<DmIntentServiceEventParams> 
		_eventListener 
		= new CmEventListener<DmIntentServiceEventParams>();
	
	/**
	 * このクラスでは静的に使用するクラスをインスタンス化して利用します。
	 */
	protected DmIntentServiceRunManager _runMgr = DmIntentServiceRunManager.getInstance();
	
	/**
	 * 継承クラスから Action 名のアクセスを公開する時に使用します。
	 * 
	 * @return ブロードキャストのアクション名
	 */
	public String getAction() {
		// The value is the concrete subclass name, so each controller class has its own action,
		// while two instances of the same subclass share it.
		return _action;
	}
	
	/**
	 * 基底コンストラクタ <br>
	 */
	protected DmIntentServiceController() {
		ICmEventHandler<DmIntentServiceEventParams> _handler = new ICmEventHandler<DmIntentServiceEventParams>() {
			@Override
			public void invoke(DmIntentServiceEventParams arg) {
				dispatchEvent(arg);
			}
		};
		// Every event fired on this controller reaches dispatchEvent through this handler. The
		// next step asks the run manager to create a receiver bound to this controller.
		_eventListener.add(_handler);

		// DmIntentServiceBroadcastReceiver の生成
		_runMgr.createAndPustReceiver(this, true);
	}

	/**
	 * 一つの IntentService を指定された同期サービス群に push します。 <br>
	 * IntentService の起動トリガーは別途 startServices を実行してから行なってください。
	 * 
	 * @param serviceListKey
	 *            サービスリストキー
	 * @param cls
	 *            IntentService
	 * @param extra
	 *            Service に渡したいパラメータをキーと値の対で指定してください。(自由に使用可) <br>
	 *            Activity の Intent にセットする Extra に相当します。
	 * @return PushServiceResult push した結果の種類
	 */
	protected final PushServiceResult pushService(String serviceListKey, 
													Class<? extends DmIntentService> cls, 
													ConcurrentHashMap<String,Serializable> extra) {
		return pushService(serviceListKey, cls, extra, false);
	}

	/**
	 * 一つの IntentService を指定された同期サービス群に push します。 <br>
	 * IntentService の起動トリガーは別途 startServices を実行してから行なってください。
	 * 
	 * @param serviceListKey
	 *            サービスリストキー
	 * @param cls
	 *            IntentService
	 * @param extra
	 *            Service に渡したいパラメータをキーと値の対で指定してください。(自由に使用可) <br>
	 *            Activity の Intent にセットする Extra に相当します。
	 * @param isForce
	 *            強制的に Stop 指令を受け取り同期処理を行います。 <br>
	 *            通常の DmIntentService は Stop 指令が出ていると処理を行いません。
	 * @return PushServiceResult push した結果の種類
	 */
	protected final PushServiceResult pushService(String serviceListKey, 
													Class<? extends DmIntentService> cls, 
													ConcurrentHashMap<String,Serializable> extra, 
													boolean isForce) {
		PushServiceResult result;
		// Each key holds exactly one service. A second push with a key that startServices has not
		// yet taken returns DuplicateEntry and leaves the queued class and options unchanged.
		if(_serviceList.containsKey(serviceListKey) == true) {
			// 登録済みの場合
			result = PushServiceResult.DuplicateEntry;
		}else{
			// KVP の生成
			ConcurrentHashMap<Class<? extends DmIntentService>,  ConcurrentHashMap<String,Serializable>> kvp = new ConcurrentHashMap<Class<? extends DmIntentService>,ConcurrentHashMap<String,Serializable>>();

			// A null extra gets a fresh map. A caller's map is stored by reference, so it also
			// receives the force flag, and later changes to it alter the queued options.
			if(extra == null){
				extra = new ConcurrentHashMap<String,Serializable>();
			}
			if(isForce){
				// Force is carried as a Boolean under the reserved key and taken out again in
				// startServices instead of going into the intent. Callers must not put any other
				// value type under that key, or the cast there fails.
				extra.put(INTENTSERVICE_ISFORCE, true);
			}
			
			// Value に IntentService の実行オプション情報をセット
			kvp.put(cls, extra);

			// push
			_serviceList.put(serviceListKey, kvp);
			
			result = PushServiceResult.Success;
		}

		return result;
	}

	/**
	 * pushService された IntentService を起動します。 一つの IntentService あたり起動できる権利は、 1度です。 <br>
	 * 実際の動作はインテントサービスラインマネージャを介して行います。 <br>
	 * startService中にpushServiceが実行された場合は、pushServiceされたデータ列は次のstartServices実行で実行されます。
	 */
	public void startServices() {
		
		// イテレータを使用
		Set<Map.Entry<String,
						ConcurrentHashMap<Class<? extends DmIntentService>,
						ConcurrentHashMap<String,Serializable>>
					>> entrySet =_serviceList.entrySet();
		// ConcurrentHashMap iteration is weakly consistent, so keys pushed while this loop runs
		// may or may not be visited in this pass.
		Iterator<Map.Entry<String, 
							ConcurrentHashMap<
								Class<? extends DmIntentService>,
								ConcurrentHashMap<String,Serializable>
							>
			>> it = entrySet.iterator();
		
		// IntentService を順に起動
		while (it.hasNext()) {

			// このサービスリストが扱うIntent/サービスクラスを取得(外側のループ)
			Map.Entry<String, ConcurrentHashMap<Class<? extends DmIntentService>,  ConcurrentHashMap<String,Serializable>>> entry = it.next();
			String key = entry.getKey();
			ConcurrentHashMap<Class<? extends DmIntentService>, ConcurrentHashMap<String,Serializable>> kvp = entry.getValue();

			Set<Class<? extends DmIntentService>> clz = kvp.keySet();

			// Intent生成
			Class<? extends DmIntentService> cls = clz.iterator().next();
			// pushService puts exactly one class in each entry, so the first key is the service to
			// start.
			Intent intent = _runMgr.createIntentForIntentService(cls);
			boolean isForce = false;

			// Extra情報設定
			// 実体が無い場合を許容
			ConcurrentHashMap<String,Serializable> options = kvp.get(cls);
			// Example: options {intentservice.isforce=true, id=5} start the service with extra
			// id=5 and isForce true.
			if (options != null) {
				Set<String> optKeys = options.keySet();
				for (String optKey :  optKeys) {
					if(optKey.equals(INTENTSERVICE_ISFORCE)){
						isForce = (Boolean)options.get(optKey);
					}else{
						intent.putExtra(optKey, options.get(optKey));
					}
				}
			}

			// 起動トリガ
			_runMgr.pushAndStartIntentService(key, intent, this, isForce);

			
			// 実際にスタートさせたら、キューから取り除く。
			it.remove();

			// 残ってたら捨てる
			if(_serviceList.containsKey(key)){
				// Removing through the iterator already dropped the entry. This second removal
				// also discards an entry pushed again under the same key in the meantime, so that
				// push is never started.
				_serviceList.remove(key);
			}

		}

	}

	/**
	 * IntentService からブロードキャストを受信したときに実行されます UI の更新処理を制御するときなどに使います。 <br>
	 * 必要がなければオーバーライドしなくていいです。
	 */
	protected void onReceiveDmIntentService(Context context, Intent intent){}

	/**
	 * IntentService からブロードキャストを受信したときに実行されます UI の更新処理を制御するときなどに使います。 <br>
	 * 必要がなければオーバーライドしなくていいです。
	 */
	protected void onReceiveDmIntentServiceBeforeProcess(Context context, Intent intent){}

	/**
	 * IntentService からブロードキャストを受信したときに実行されます UI の更新処理を制御するときなどに使います。 <br>
	 * 必要がなければオーバーライドしなくていいです。
	 */
	protected void onReceiveDmIntentServiceProcessOne(Context context, Intent intent){}

	/**
	 * IntentService からブロードキャストを受信したときに実行されます UI の更新処理を制御するときなどに使います。 <br>
	 * 必要がなければオーバーライドしなくていいです。
	 */
	protected void onReceiveDmIntentServiceAfterProcess(Context context, Intent intent){}

	/**
	 * IntentService からブロードキャストを受信したときに実行されます。
	 */
	protected final void onReceiveDmIntentServiceDestoroy(Context context, Intent intent){}
	
	/**
	 * 同期の状態を受け取る EventHandle <br>
	 * ブロードキャストファイヤーさせる EventListener
	 * 
	 * @param arg IntentService によるブロードキャストデータ(DmBackgroundContext)
	 */
	void dispatchEvent(DmIntentServiceEventParams arg) {
		// The event key chooses the handler, so system and domain broadcasts can go to different
		// handlers registered in the run manager.
		String key = arg.getEventKey();

		ICmEventHandler<DmIntentServiceEventParams> handler = _runMgr.getEventHandler(key);

		// With no handler for the key, the event is dropped without error.
		if (handler != null) {
			handler.invoke(arg);
		}
	}
	
	/**
	 * このクラスが持つ Event(同期状態のライン) をファイヤーさせます。 <br>
	 * onReceiveDmIntentService などで自動的にこのメソッドがコールされます。 DmIntentService の
	 * ブロードキャストを受け取って、ドメインロジックがメインスレッドの EventHandle で受け取りたい場合には、
	 * このメソッドにより DmBackgroundContext を格納して、自ら Event Fire してください。
	 * 
	 * @param arg
	 */
	void fireEvent(DmIntentServiceEventParams arg) {
		// Hands arg to _eventListener, whose handler added in the constructor forwards it to
		// dispatchEvent.
		_eventListener.fire(arg);
	}

	/**
	 * IntentService 群の登録を行います。 <br>
	 * (実際の同期の動作は実行されません。pushService で登録し、startServices で開始します。)
	 * 
	 * @param userInfo
	 */
	public abstract void initIntentServices(DmSyncUserInfoBean userInfo);
}
