/*
 * Runs one background unit of work in a fixed order and reports each phase by broadcast.
 * onHandleIntent records the context, action and service-list key from the starting intent. It
 * asks DmIntentServiceRunManager whether services are running and whether this key is forced, then
 * calls beforeProcess, processOne and afterProcess, sending a system broadcast before each. The
 * status from processOne can set the error flag in DmDCSyncManager or stop all services. Every
 * broadcast carries the recorded action, so it reaches the receiver whose filter holds that
 * action.
 */
package com.zenvitec.dm.fw.sync;

import android.content.Context;
import android.content.Intent;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

/**
 * com.zenvitec.dm.fw.sync <br>
 * <br>
 * バックグランドでリアルタイム同期を行う IntentService の基本クラスです。<br>
 * バックグランドで動作させたいクラスは、このクラスを継承する必要があります。
 */
public abstract class DmIntentService {

	/**
	 * 戻り値を定義した要挙型クラス <br>
	 * バックグランド処理をした結果を DmDCSyncManager に戻すときに使用
	 */
	public enum StatusCode {
		// 続行
		// 次の処理を継続します
		Success, 

		// コードエラー
		// 次の処理をスキップして継続します
		FailSkipNext, 

		// 強制停止
		// 次のすべての処理をスキップして中断します
		FatalStopError
	}

	/**
	 * Set by onHandleIntent and dereferenced by sendBroadcast and onDestroy, so neither may run
	 * before that method has started.
	 */
	private Context _baseContext;
	private String _action = "";
	private String _servicelistKey = "";

	/**
	 * コンストラクタ <br>
	 */
	protected DmIntentService() {
	}
	
	/**
	 * ブロードキャストのアクション名を取得します。
	 * 
	 * @return ブロードキャストのアクション名
	 */
	protected String getActionName() {
		return _action;
	}

	/**
	 * サービスのキーを取得します。
	 * 
	 * @return サービスのキー
	 */
	protected String getServiceKey() {
		return _servicelistKey;
	}
	
	/**
	 * ベースコンテキストを取得します。
	 * 
	 * @return ベースコンテキスト
	 */
	protected Context getBaseContext() {
		return _baseContext;
	}

	/**
	 * IntentService 共通入口メソッド <br>
	 * 
	 * @param intent
	 * @param baseContext
	 */
	protected final void onHandleIntent(Intent intent, Context baseContext) {

		// 基底処理
		// Intent の識別情報取得
		_baseContext = baseContext;
		// Missing extras leave these fields null, and that null action is then used for every
		// broadcast and for unregistration.
		_action = intent.getStringExtra(DmIntentServiceBroadcastReceiver.ATTRIBUTE_NAME_ACTION);
		_servicelistKey = intent.getStringExtra(DmIntentServiceBroadcastReceiver.ATTRIBUTE_NAME_SERVICE_LIST_KEY);

		DmIntentServiceRunManager runMg = DmIntentServiceRunManager.getInstance();
		boolean isForce = runMg.isForce(_servicelistKey);

		// 同期開始
		String logInfoFormat = "DmIntentService : %s : %s : %s";
		// When services are not running, only a forced key goes on; an unforced one returns here
		// without broadcasting or calling unregistStartedIntent.
		boolean isFirstStartPop = runMg.inService();
		if (isFirstStartPop) {
			// サービス実行中の場合のみ処理を開始します。
			if(isForce){
				CmLog.debug(logInfoFormat, _action, _servicelistKey, "(FORCE) START");
			}else{
				CmLog.debug(logInfoFormat, _action, _servicelistKey, "START");
			}
		}else{
			if (isForce==false) {
				// ForceStart でなければそのまま終了
				return;
			}
			CmLog.debug(logInfoFormat, _action, _servicelistKey, "(FORCE) START <Stop instruction is normal service...>");
		}

		// ドメインロジック直前処理
		sendBroadcast(DmIntentServiceEventParams.KIND_BEFOREPROCESS, DmIntentServiceEventParams.SYSTEM, DmIntentServiceEventParams.START, null);
		beforeProcess(intent);

		// ドメインロジック実行
		sendBroadcast(DmIntentServiceEventParams.KIND_PROCESSONE, DmIntentServiceEventParams.SYSTEM, DmIntentServiceEventParams.START, null);
		// Only this status is examined; the values returned by beforeProcess and afterProcess are
		// not read. A null or Success status changes nothing.
		StatusCode status = processOne(intent);

		if (status != null) {
			switch (status) {
			case FailSkipNext:
				// FailSkipNext only sets the shared static error flag and logs; the run manager is
				// not stopped.
				DmDCSyncManager._errorOccurred = true;
				CmLog.warn("DmIntentService : FailSkipNext !! : %s : %s", _action, _servicelistKey);
				break;

			case FatalStopError:
				// FatalStopError stops the run manager before setting the flag, yet afterProcess
				// and the unregistration below still run for this service.
				runMg.stopServices();
				DmDCSyncManager._errorOccurred = true;
				CmLog.error("DmIntentService : FatalStopError !! : %s : %s", _action, _servicelistKey);
				break;

			default:
				break;
			}
		}

		// ドメインロジック実行後処理
		sendBroadcast(DmIntentServiceEventParams.KIND_AFTERPROCESS, DmIntentServiceEventParams.SYSTEM, DmIntentServiceEventParams.START, null);
		// afterProcess runs whatever the status once processing has begun, and
		// unregistStartedIntent is then called with the same action and key.
		afterProcess(intent);

		// 同期終了
		runMg.unregistStartedIntent(_action, _servicelistKey);
		if(isForce){
			CmLog.debug(logInfoFormat, _action, _servicelistKey, "(FORCE) END");
		}else{
			CmLog.debug(logInfoFormat, _action, _servicelistKey, "END");
		}
	}
	
	/**
	 * 終了前処理。
	 */
	public void onDestroy() {
		// Sends a Destoroy system broadcast, which the receiver maps to
		// onReceiveDmIntentServiceDestoroy.
		sendBroadcast(DmIntentServiceEventParams.KIND_DESTOROY, DmIntentServiceEventParams.SYSTEM, DmIntentServiceEventParams.START, null);
	}

	/**
	 * オーバーライド必須 <br>
	 * オーバーライドして使用する想定です。 Activity 上の UI を更新する必要がある場合のみにご利用ください。<br>
	 * 
	 * 例：同期中際のステータスを画面に書き出すなど
	 * 
	 * @param intent
	 *            ドメインロジック直前処理用 SingleDirectionSyncDataProperty
	 */
	public abstract StatusCode beforeProcess(Intent intent);

	/**
	 * オーバーライド必須 <br>
	 * オーバーライドして使用する想定です。 Activity 上の UI を更新する必要がある場合のみにご利用ください。<br>
	 * 
	 * 例：同期中際のステータスを画面に書き出すなど
	 * 
	 * @param intent
	 *            ドメインロジック処理用 SingleDirectionSyncDataProperty
	 */
	public abstract StatusCode processOne(Intent intent);

	/**
	 * オーバーライド必須
	 * 
	 * @param intent ドメインロジック実行後処理用 SingleDirectionSyncDataProperty
	 */
	public abstract StatusCode afterProcess(Intent intent);
	
	/**
	 * ブロードキャストをファイヤーさせます。(パラメータなし)
	 * @param eventKey イベントキー
	 * @param message パラメータ
	 */
	protected void sendBroadcast(String eventKey, String message){
		// A null kind makes DmIntentServiceBroadcastReceiver treat this as a domain event, so it
		// goes to onReceiveDmIntentService instead of a lifecycle hook.
		sendBroadcast(null, eventKey, message, null);
	}
	
	/**
	 * ブロードキャストをファイヤーさせます。(パラメータあり)
	 * @param eventKey イベントキー
	 * @param message パラメータ
	 * @param exParams 任意のパラメータ
	 */
	protected void sendBroadcast(String eventKey, String message, HashMap<String, Serializable> exParams){
		sendBroadcast(null, eventKey, message, exParams);
	}
	
	/**
	 * ブロードキャストをファイヤーさせます。
	 * @param kindKey 種類
	 * @param eventKey イベントキー
	 * @param message パラメータ
	 * @param exParams 任意のパラメータ
	 */
	protected void sendBroadcast(String kindKey, String eventKey, String message, HashMap<String, Serializable> exParams){
		//ここではイベントを Fire しない。
		
		// intent
		Intent broadcastIntent = new Intent();
		// The action recorded in onHandleIntent decides which receiver's filter matches.
		broadcastIntent.setAction(_action);

		// data
		broadcastIntent.putExtra(DmIntentServiceBroadcastReceiver.ATTRIBUTE_NAME_SERVICE_LIST_KEY, _servicelistKey);
		broadcastIntent.putExtra(DmIntentServiceBroadcastReceiver.ATTRIBUTE_NAME_KIND_KEY, kindKey);
		broadcastIntent.putExtra(DmIntentServiceBroadcastReceiver.ATTRIBUTE_NAME_EVENT_KEY, eventKey);
		broadcastIntent.putExtra(DmIntentServiceBroadcastReceiver.ATTRIBUTE_NAME_MESSAGE_KEY, message);
		
		// Each extra parameter becomes a top-level extra, and a key equal to a reserved
		// ATTRIBUTE_NAME_* key would replace the value set above.
		if (exParams != null) {
			Set<String> keys = exParams.keySet();

			for (String key : keys) {
				broadcastIntent.putExtra(key, exParams.get(key));
			}
		}

		// 送信
		_baseContext.sendBroadcast(broadcastIntent);
	}

}
