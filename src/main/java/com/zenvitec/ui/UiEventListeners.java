package com.zenvitec.ui;

import java.util.ArrayList;
import java.util.List;

/** イベントリスナリストクラス
 *  ＜機能＞<br>
 *  ・スレッドセーフにイベントの追加・削除・リスナ一括削除・リスナ取得をサポート <br>
 *  ・イベント発生時のリスナ取得時のコストを抑えるため、リスナ取得時は差分がない限り同一インスタンスを返す <br>
 *  ＜イベント発生の実装例＞<br>
 *  <code><pre><br>
 *    // イベントリスナ配列宣言
 *    private UiEventListeners\<EventListener\>	mOnEnableChangedEventListeners = new UiEventListeners\<EventListener\>();
 *    ...
 *    // イベント発生ロジック実装例（イベント発生メソッド内のFinally句内処理に実装すること）
 *    List\<EventListener\> list = mOnEnableChangedEventListeners.beginInvoke();
 *    if (list != null) {
 *       for (EventListener listener : list) {
 *          listener.invoke(this);
 *       }
 *    }
 *  </code></pre><br>
 *  または ICmEventHandlerインターフェースを用いて ：<br>
 *  <code><pre>
 *    // イベントリスナ配列宣言
 *    public UiEventListeners\<ICmEventHandler\<CmTool\>\> onLostFocusEventListener = new UiEventListeners\<ICmEventHandler\<CmTool\>\>();
 *    ...
 *    // イベント発生ロジック実装例（イベント発生メソッド内に実装すること）
 *    List\<ICmEventHandler\<CmTool\>\> list = onLostFocusEventListener.beginInvoke();
 *    if (list != null) {
 *      for (ICmEventHandler<CmTool> listener : list) {
 *       listener.invoke(this);
 *      }
 *    }
 *  </pre></code>
 */
public class UiEventListeners<T> {

    private ArrayList<T>    mHandlers = new ArrayList<T>();
    private ArrayList<T>    mExpose = null;

    public UiEventListeners() {
    }

    /**
     * イベントリスナ追加
     * @param handler 追加するイベントリスナ
     */
    public void add(T handler) {
    	if (handler != null) {
        	// A change clears the cached snapshot, so the next beginInvoke copies the list again.
        	// Lists already handed out stay unchanged.
        	synchronized (this) {
        		mHandlers.add(handler);
        		mExpose = null;
        	}
    	}
    }

    /**
     * イベントリスナ削除
     * @param handler 削除するイベントリスナ
     */
    public void remove(T handler) {
    	synchronized (this) {
    		// Only clears the cache when something was actually removed. Removing an unknown
    		// handler keeps the cached snapshot.
    		if (mHandlers.remove(handler)) mExpose = null;
    	}
    }

    /**
     * 登録されたイベントリスナ一括削除
     */
    public void removeAll() {
    	synchronized (this) {
    		mHandlers.clear();
    		mExpose = null;
    	}
    }

    /** 
     * イベントリスナ取得処理
     * @return  リスナリスト
     */
    public List<T> beginInvoke() {
    	// Returns null when there are no listeners, so callers must check for null. Otherwise
    	// every call returns the same cached copy until the next change. Callers must not modify
    	// that copy, because it is shared.
    	synchronized (this) {
	        List<T> snapshot;
	        if (mHandlers.size() == 0) {
	            snapshot = null;
	        } else {
	            if (mExpose == null) {
	            	mExpose = new ArrayList<T>(mHandlers);
	            }
	            snapshot = mExpose;
	        }

	        return snapshot;
    	}
    }

    /**
     * イベントリスナ登録状態取得
     * @return  true の場合は一つ以上イベントリスナが登録されている場合
     */
    public boolean hasListener() {
    	synchronized (this) {
    		return mHandlers.size() > 0;
    	}
    }
}
