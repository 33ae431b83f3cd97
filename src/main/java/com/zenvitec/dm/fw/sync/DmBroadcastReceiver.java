/*
 * Base receiver that holds one action string, builds an IntentFilter containing just that action,
 * and reads string extras from incoming intents.
 */
package com.zenvitec.dm.fw.sync;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * com.zenvitec.dm.fw.sync <br>
 * 
 * ブロードキャストをファイヤーさせたいクラスは、このクラスを継承する必要があります。
 * このクラスは、ブロードキャストをファイヤーさせるのに必要な、通用のメソッドを持っています。
 * 
 */
public abstract class DmBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Set once by the constructor; only broadcasts whose action equals this string pass the filter
	 * from getIntentFilter.
	 */
	protected String _action = ""; 

	/**
	 * コンストラクタ <br>
	 * @param action Intent の有効範囲を識別するための Action と呼ばれるアプリごとの識別子を任意につけて下さい。
	 *  
	 */
	protected DmBroadcastReceiver(String action){
		_action = action;
	}

	
	/**
	 * IntentFilter を取得します。
	 * @return IntentFilter
	 */
	protected IntentFilter getIntentFilter(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(_action); 

		return intentFilter;
	}
	
	/**
	 * 引数で指定された文字列型のパラメータを取り出します。
	 * @param intent Intent
	 * @param key パラメータのキー
	 * @return　文字列型のパラメータの値。
	 */
	protected String getString(Intent intent, String key){
		// The intent must carry extras, because getExtras returns null otherwise and the next line
		// would fail.
		final Bundle bundle = intent.getExtras();
		return bundle.getString(key);
	}

}
