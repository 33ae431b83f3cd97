/*
 * Turns broadcasts from DmIntentService into calls on one DmIntentServiceController. The
 * controller's action becomes this receiver's filter action. onReceive splits the intent extras
 * into the four reserved fields and a map holding everything else. A system broadcast with message
 * START calls the lifecycle hook named by its kind, and any other broadcast calls
 * onReceiveDmIntentService. Both paths then pass an event params object to the controller's
 * fireEvent.
 */
package com.zenvitec.dm.fw.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * com.zenvitec.dm.fw.sync <br>
 * 
 * IntentService によるブロードキャスト受信クラス <br>
 * 直接インスタンス化しないでください。
 * 
 */
public class DmIntentServiceBroadcastReceiver extends DmBroadcastReceiver {

	/**
	 * アクション名キー
	 */
	public static final String ATTRIBUTE_NAME_ACTION = "DmIntentServiceBroadcastReceiver.action";
	/**
	 * サービスリストキー
	 */
	public static final String ATTRIBUTE_NAME_SERVICE_LIST_KEY = "DmIntentServiceBroadcastReceiver.servicelistKey";
	/**
	 * アクションの種類キー
	 */
	public static final String ATTRIBUTE_NAME_KIND_KEY = "DmIntentServiceBroadcastReceiver.kindKey";
	/**
	 * イベントキー
	 */
	public static final String ATTRIBUTE_NAME_EVENT_KEY = "DmIntentServiceBroadcastReceiver.eventKey";
	/**
	 * メッセージキー
	 */
	public static final String ATTRIBUTE_NAME_MESSAGE_KEY = "DmIntentServiceBroadcastReceiver.messageKey";
	
	/**
	 * Target of every callback; setDmIntentServiceController replaces it, so later broadcasts go
	 * to the new controller.
	 */
	private DmIntentServiceController _ctrl;

	/**
	 * DmIntentServiceController 登録メソッド <br>
	 * イベントのファイヤー先である DmIntentServiceController を登録します。
	 * 
	 * @param controller
	 */
	protected void setDmIntentServiceController(DmIntentServiceController controller) {
		_ctrl = controller;
	}

	/**
	 * コンストラクタ <br>
	 * ブロードキャストをファイヤーさせるための Action 登録します。 ブロードキャストの受信は、このインスタンスごとに独立
	 * <br>
	 * IntentService 群にるブロードキャストは一人の受信者が受け取ります。 それを
	 * DmIntentServiceController に伝えるクラスです。 <br>
	 * 
	 * @param ctrl
	 *            DmIntentServiceController
	 */
	public DmIntentServiceBroadcastReceiver(DmIntentServiceController ctrl) {
		super(ctrl.getAction());
		this._ctrl = ctrl;
	}

	/**
	 * ブロードキャストを受信します。  
	 */
	public final void onReceive(Context context, Intent intent) {
		// Defaults stay empty when a key is absent. A key present with a null value, such as the
		// null kind sent by the short sendBroadcast overloads, yields null, which is why the
		// checks below test for null.
		String serviceListKey = "";
		String kindKey = "";
		String eventKey = "";
		String message = "";
		ConcurrentHashMap<String, Serializable> exParams = new ConcurrentHashMap<String, Serializable>();

		// エクストラパラメータの取り出し
		final Bundle bundle = intent.getExtras();
		Set<String> keys = bundle.keySet();
		for (String key :  keys) {
			// DmIntentService が自動でつけるパラメータをのぞく
			if (key.equals(ATTRIBUTE_NAME_SERVICE_LIST_KEY)) {
				serviceListKey = bundle.getString(key);
			} else if (key.equals(ATTRIBUTE_NAME_KIND_KEY)) {
				kindKey = bundle.getString(key);
			} else if (key.equals(ATTRIBUTE_NAME_EVENT_KEY)) {
				eventKey = bundle.getString(key);
			} else if (key.equals(ATTRIBUTE_NAME_MESSAGE_KEY)) {

				message = bundle.getString(key);
				
			} else {
				// Every extra that is not one of the four reserved keys lands here.
				// ConcurrentHashMap rejects null values, so each one must hold a non-null
				// Serializable.
				exParams.put(key, bundle.getSerializable(key));
			}
		}

		// システムイベントの場合
		if (kindKey != null
				&& eventKey != null
				&& eventKey.equals(DmIntentServiceEventParams.SYSTEM) 
				&& message != null
				&& message.equals(DmIntentServiceEventParams.START)) 
		{

			// OnReceiveDmIntentService を発生
			if (kindKey.equals(DmIntentServiceEventParams.KIND_BEFOREPROCESS)) {
				// Example: kind BeforeProcess, event dm.system and message dm.start call
				// onReceiveDmIntentServiceBeforeProcess. A kind matching none of the four
				// constants calls no hook but still fires the event below.
				_ctrl.onReceiveDmIntentServiceBeforeProcess(context, intent);
			}else if (kindKey.equals(DmIntentServiceEventParams.KIND_PROCESSONE)) {
				_ctrl.onReceiveDmIntentServiceProcessOne(context, intent);
			}else if (kindKey.equals(DmIntentServiceEventParams.KIND_AFTERPROCESS)) {
				_ctrl.onReceiveDmIntentServiceAfterProcess(context, intent);
			}else if (kindKey.equals(DmIntentServiceEventParams.KIND_DESTOROY)) {
				_ctrl.onReceiveDmIntentServiceDestoroy(context, intent);
			}

			// OnReceiveDmIntentService を発生
			_ctrl.fireEvent(DmIntentServiceEventParams.newDmBackgroundContext(_action, serviceListKey, kindKey, eventKey, message, exParams));
			
		} else {
			// ドメインイベントの場合
			_ctrl.onReceiveDmIntentService(context, intent);
			
			// OnReceiveDmIntentService を発生
			_ctrl.fireEvent(DmIntentServiceEventParams.newDmBackgroundContext(_action, serviceListKey, kindKey, eventKey, message, exParams));
		}
	}
}
