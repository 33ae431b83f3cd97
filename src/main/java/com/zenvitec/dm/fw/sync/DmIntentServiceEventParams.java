/*
 * Holds one decoded broadcast from a DmIntentService for controller event handlers: the action,
 * service-list key, lifecycle kind, event key, message and extra parameters. Instances come only
 * from the two factories. The string constants name the kinds, the system event key and the start
 * message that DmIntentService sends and DmIntentServiceBroadcastReceiver tests.
 */
package com.zenvitec.dm.fw.sync;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * com.zenvitec.dm.fw.sync <br>
 * バックグランド処理同期の状態を表すクラスです。 <br>
 * <br>
 * EyentKey の定数群をクラス定数がクラスのつくり
 */
public class DmIntentServiceEventParams {

	/**
	 * EVENT KEY ラベル
	 */
	public static final String EVENT_KEY = "dm.event.key";
	
	/**
	 * EVENT KEYに対する VALUE ラベル
	 */
	public static final String EVENT_PARMA_KEY = "dm.event.param.key";

	/**
	 * DmIntentService が動き出すときのライフサイクル名（値）
	 */
	public static final String KIND_BEFOREPROCESS = "BeforeProcess";
	
	/**
	 * DmIntentService が同期処理の中で動くときのライフサイクル名（値）
	 */
	public static final String KIND_PROCESSONE = "ProcessOne";
	
	/**
	 * DmIntentService が一連の同期処理が終わった後のライフサイクル名（値）
	 */
	public static final String KIND_AFTERPROCESS = "AfterProcess";

	/**
	 * DmIntentService が破棄されるときのライフサイクル名（値）
	 */
	public static final String KIND_DESTOROY = "Destoroy";
	
	/**
	 * システムイベントを表す EVENT KEY 名（値）
	 */
	public static final String SYSTEM = "dm.system";
	
	/**
	 * DmIntentService の起動開始を表す VALUE 名（値）
	 */
	public static final String START = "dm.start";
	

	/**
	 * The private constructor always overwrites these initial values, so a field is null whenever
	 * its factory argument was null.
	 */
	private String _action = "";
	private String _serviceListKey= "";
	private String _kindKey = null;
	private String _eyentKey = "";
	private String _message = "";
	/**
	 * getExParams returns this map itself, not a copy, so handlers given the same instance see
	 * each other's changes.
	 */
	private ConcurrentHashMap<String, Serializable> _exParams = new ConcurrentHashMap<String, Serializable>();
	
	// コンストラクタ
	private DmIntentServiceEventParams(String action, String serviceListKey, String kindKey, String eventKey, String message, ConcurrentHashMap<String,Serializable> exParams) {
		this._action = action;
		this._serviceListKey = serviceListKey;
		this._kindKey = kindKey;
		this._eyentKey = eventKey;
		this._message = message;
		this._exParams = exParams;
	}
	
	/**
	 * ファクトリーメソッド ライフサイクルの KVP 以外の IntentService のブロードキャストで使用
	 * @param action ブロードキャストアクション
	 * @param serviceListKey サービスリストキー
	 * @param eventKey
	 * @param message ブロードキャストメッセージ
	 * @return 自インスタンス
	 */
	public static DmIntentServiceEventParams newDmBackgroundContext(String action, String serviceListKey, String eventKey, String message) {
		// This short factory leaves kindKey and exParams null, so getKindKey and getExParams
		// return null for such instances.
		return new DmIntentServiceEventParams(action, serviceListKey,null, eventKey, message, null);
	}
	
	/**
	 * ファクトリーメソッド ライフサイクルの KVP ごとの IntentService のブロードキャストで使用
	 * @param action ブロードキャストアクション
	 * @param serviceListKey サービスリストキー
	 * @param kindKey イベントの種類(NULLのものも存在)
	 * @param eventKey
	 * @param message ブロードキャストメッセージ
	 * @param exParams ユーザーが自由に IntentService にセットしたパラメータ
	 * @return 自インスタンス
	 */
	public static DmIntentServiceEventParams newDmBackgroundContext(String action, String serviceListKey, String kindKey, String eventKey, String message, ConcurrentHashMap<String,Serializable> exParams) {
		// The receiver uses this factory with a non-null map, which is empty when the broadcast
		// carried only the reserved extras.
		return new DmIntentServiceEventParams(action, serviceListKey,kindKey, eventKey, message, exParams);
	}


	/**
	 * ブロードキャストのアクション名を取得します
	 * @return ブロードキャストアクション名
	 */
	public String getAction() {
		return _action;
	}
	
	/**
	 * 一連のライフサイクルを抱くもつ ServiceList のキーを取得
	 * @return ServiceListKey
	 */
	public String getServiceListKey() {
		return _serviceListKey;

	}
	
	/**
	 * ブロードキャストがどのライフサイクルか表す KindKey を取得します
	 * @return ブロードキャスト種類 KindKey 名
	 */
	public String getKindKey() {
		return _kindKey;	
	}
	
	/**
	 * ブロードキャストの種類 ([ドメイン] or [システム]) を取得します
	 * @return ブロードキャスト種類名
	 */
	public String getEventKey() {
		return _eyentKey;
	}

	/**
	 * ブロードキャスト送信時のメッセージを取得します
	 * @return ブロードキャスト送信時のメッセージ
	 */
	public String getMessage() {
		return _message;
	}
	
	/**
	 * IntentService にセットされたパラメータを取得します
	 * @return IntentService にセットされたパラメータ
	 */
	public ConcurrentHashMap<String,Serializable> getExParams() {
		return _exParams;
	}
	
	/**
	 * 自データのデバックを行います。 <br>
	 * @return デバッグ用文字列
	 */
	public String debug() {
		// Example: action c.Ctrl, key k1, kind BeforeProcess, event dm.system and message dm.start
		// give five lines, " Action=c.Ctrl" through " Message=dm.start", after the header. Null
		// fields print as null, and exParams is not included.
		String actionLine = " Action=" + _action + "\n";
		String serviceListKeyLine = " ServiceListKey=" + _serviceListKey + "\n";
		String kindKeyLine = " KindKey=" + _kindKey + "\n";
		
		String eventKeyLine = " EyentKey=" + _eyentKey + "\n";
		String messageLine = " Message=" + _message + "\n";
		
		return "\nDmBackgroundContext Debug ---------- \n" + 
				actionLine + 
				serviceListKeyLine +
				kindKeyLine +
				eventKeyLine + 
				messageLine;

	}
}
