/*
 * Runs a Callable passed in at construction on the background thread of an AsyncTaskLoader and
 * discards its result, returning null, so the callable is run only for its side effects.
 */
package com.zenvitec.dm;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.zenvitec.cm.CmLog;

import java.util.concurrent.Callable;

/**
 * 非同期処理をAsyncTaskLoaderを使って実装するためのヘルパークラスです。
 */
public class DmAsyncTaskLoaderHelper extends AsyncTaskLoader<Void> {
	
	//***************************************************************
    // フィールド：コールバック関数
    //***************************************************************
    Callable<Void> _callable;

	//================================================================
	/**
	 * コンストラクタです。
	 * 非同期処理的に実行させたい処理をcallメソッド内に記述した、Callableを渡してください。
	 */
	public DmAsyncTaskLoaderHelper(Context context, Callable<Void> callable) {
		super(context);
		_callable = callable;
	}
	
	//================================================================
	/**
	 * 親クラスから実装が要求された loadInBackground の実装です。
	 */
	@Override
	public Void loadInBackground() {
		try {
			_callable.call();
		} catch (Exception ex) {
			// call() declares Exception but this override cannot throw checked exceptions, so
			// failures are logged and swallowed here; Errors are not caught.
			CmLog.error(ex);
		}
		return null;
	}

}
