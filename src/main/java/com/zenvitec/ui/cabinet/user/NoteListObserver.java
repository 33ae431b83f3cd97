/*
 * A process-wide singleton that holds off note-list refreshes until the registered
 * NoteListViewFragment is resumed. notifyRequest may be called from any thread: it reposts itself
 * to the UI thread, marks an update as pending, and refreshes at once only while resumed. The
 * fragment's lifecycle drives the rest, with onCreate registering it and marking a pending update,
 * onResume flushing a pending update with a null docId, and onPause stopping immediate updates.
 */
package com.zenvitec.ui.cabinet.user;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.ui.cabinet.NoteListViewFragment;

import java.util.Locale;

public class NoteListObserver {
	
	private static NoteListObserver sInstance = new NoteListObserver();
	
	private boolean mResumed = false;
	private NoteListViewFragment mObserver = null;
	private boolean mNeedUpdate = false;
	
	NoteListObserver() {
	}
	
	public static NoteListObserver getInstance(){
		return sInstance;
	}
	
	public void notifyRequest(final String docId) {
		
		// UIスレッドであるかチェック
		CmTaskManager tm = CmTaskManager.getInstance();
		// Off the UI thread the same call is reposted with the same docId, so the flags are only
		// ever touched on the UI thread.
		if (!tm.isUIThread()) {
			//スレッドの場合は、UIスレッドで実行
			tm.safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					//UIスレッド
					notifyRequest(docId);
				}
			});
			return;
		}
		// 更新要求フラグをセット
		mNeedUpdate = true;
		// オブザーバが設定されている場合は更新
		if (mResumed && mObserver != null) {
			// 一覧更新
			update(docId);
		}
	}
	
	/**
	 * Callers must check that an observer is registered and resumed; otherwise this throws, with
	 * the three flags in the message. A successful call clears the pending flag before refreshing.
	 */
	public void update(String docId) {
		// オブザーバが設定されていない状態か、もしくはonResumeされていない状態かをチェックする
		if (mObserver == null || !mResumed) {
			String msg = String.format(Locale.getDefault(), "NoteListObserver: observer=%s, resumed=%s, update=%s",
					mObserver != null, mResumed, mNeedUpdate);
			throw new IllegalStateException(msg);
		}
		
		mNeedUpdate = false;
		mObserver.update(docId);
	}

	public void onCreate(NoteListViewFragment observer) {
		
		mObserver = observer;
		// A newly registered fragment always gets one refresh on its first resume.
		mNeedUpdate = true;
		mResumed = false;
	}

	public void onResume() {
		// onResumeの間か
		mResumed = true;
		// The docId of the request that set the flag is not kept, so a deferred refresh passes
		// null.
		if (mNeedUpdate && mObserver != null) {
			// 一覧更新
			update(null);
		}
	}

	public void onPause() {
		// onPauseされたか
		mResumed = false;
	}
}
