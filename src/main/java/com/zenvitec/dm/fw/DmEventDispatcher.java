/*
 * Routes named events to one listener object per name, held in a singleton. Code that wants to
 * react obtains the listener for a name with getListener, which creates and registers it on first
 * request. fireEvent later wraps the name and a CmContext in a DmEventParam and hands it to that
 * listener's fire. Both methods synchronize on one static lock, so firing and registration do not
 * run at the same time.
 */
package com.zenvitec.dm.fw;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmLog;

import java.util.HashMap;
import java.util.Map;

public class DmEventDispatcher {

	/**
	 * Created eagerly when the class loads, so getInstance needs no lock.
	 */
	private static DmEventDispatcher		_instance	= new DmEventDispatcher();
	private static final Object				_lockObject	= new Object();
	
	private Map<String, CmEventListener<DmEventParam>>  m_eventListener;
	
	private DmEventDispatcher() {
		m_eventListener = new HashMap<String, CmEventListener<DmEventParam>>();
	}

	public static DmEventDispatcher getInstance() {
		return _instance;
	}

	/**
	 * 登録済みイベントを発火する
	 * @param eventName	イベント名
	 * @param param		イベントパラメータ
	 * @throws Exception
	 */
	public void fireEvent(String eventName , CmContext param) throws Exception {

		// イベントの衝突制御 
		synchronized (_lockObject) {
			
			CmLog.debug("[DmEventDispatcher] :: START fireEvent event:%s", eventName);
			
			if (eventName==null) {
				// 何もしない
				CmLog.debug("[DmEventDispatcher] :: END fireEvent event: %s", eventName);
				return;
			}
	
			try {
	
				// If no listener was ever requested for this name, firing does nothing.
				CmEventListener<DmEventParam> listener =  m_eventListener.get(eventName);
				if (listener != null) {
	
					// リスナーを呼び出す
					listener.fire(new DmEventParam(eventName, param));
				}
	
			} catch (Exception ex) {
				CmLog.error("[DmEventDispatcher] :: ERROR fireEvent : %s", ex.getMessage());
				// Exceptions from the listener are logged and rethrown to the caller; the finally
				// block still logs the end.
				throw ex;
	
			} finally {
				CmLog.debug("[DmEventDispatcher] :: END fireEvent event: %s", eventName);
			}
		}
	}
	
	/**
	 * リスナーを取得する。そのイベント名での登録済みリスナーが存在しない場合は新しく作成して登録する
	 * @param eventName		取得したいリスナーのイベント名
	 * @return 登録済みのCmEventListener
	 */
	public CmEventListener<DmEventParam> getListener(String eventName) {
		
		// イベントリスナーの衝突制御 
		synchronized (_lockObject) {
		
			// リスナーを取得する
			CmEventListener<DmEventParam> listener =  m_eventListener.get(eventName);
			if (listener == null) {
				// 存在しない場合新しく作成して登録しておく
				listener = new CmEventListener<DmEventParam>();
				m_eventListener.put(eventName, listener);
			}

			return listener;
		}
	}
	
}
