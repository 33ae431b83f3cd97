/*
 * Gathers static helpers for recordings and the media server: building server URLs, choosing MIME
 * types and cache names, starting list and delete tasks, and formatting times, dates and messages
 * for display. The list dialog and deletion each start a MediaBgTask, whose results come back
 * through callbacks. UI work is posted to the UI thread with safeRunOnUIThread. A counter guarded
 * by s_operationLock tracks running media tasks. MediaBgTask calls beginOperation and endOperation
 * around each run, and other code can poll busyOperationQueue or block in waitOperationQueue until
 * the count returns to zero.
 */
package com.zenvitec.media;

import android.app.Activity;
import android.widget.Toast;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.media.service.MediaBgTask;
import com.zenvitec.media.service.MediaBgTaskForDelete;
import com.zenvitec.media.service.MediaBgTaskForGetList;
import com.zenvitec.media.ui.MediaUploadedListDialog;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.UiDialog;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * メディア (録音ファイル) とメディアサーバーの共通処理。
 */
public final class MediaUtil {
	
	// メディアサーバー (EditIt サーバー) の既定のホスト
	private static final String EDITIT_SERVER = "https://cabinet.example/";
	
	//---------------------------------------------------------------------------
	// メディアサーバー
	
	/**
	 * メディアサーバーの URL を作る (先頭の/は取り除く)。
	 * サーバーは設定 DevEditItServer で変えられる。
	 */
	public static String baseURLForEditIt(String path) {
		// A stored DEV_EDITIT_SERVER setting takes priority over the default host. The path is
		// appended directly after the host string, with no separator added.
		String servletHost = NtUserDefaults.getInstance().getStringValue(NtUserDefaultsConstants.Keys.DEV_EDITIT_SERVER, EDITIT_SERVER);
		
		StringBuilder sb = new StringBuilder(servletHost);
		// Only one leading slash is stripped, so "/a/b" and "a/b" produce the same URL.
		if(path.startsWith("/")) {
			sb.append(path.substring(1));
		}
		else {
			sb.append(path);
		}
		
		return sb.toString();
	}
	
	/**
	 * 拡張子 (.を含む) から録音ファイルの MIME-TYPE を返す。録音ファイルでなければ null
	 */
	public static String mimeTypeFromFileExtension(String extension) {
		// Only ".m4a", in any letter case, counts as a recording. Every other extension, including
		// null, yields null.
		if(".m4a".equalsIgnoreCase(extension)) {
			return CmUtils.MIMETYPE_AUDIO_AAC;
		}
		return null;
	}
	
	/**
	 * 録音ファイルのキャッシュファイル名
	 */
	public static String createCacheFileName(String ticket, String extension) {
		// The extension is appended as given, so it must already include the dot: ticket "ABC"
		// with ".m4a" gives "ABC.m4a".
		return ticket + extension;
	}
	
	/**
	 * 録音やインデックスの ID (重複しない文字列)
	 */
	public static String makeTicket() {
		// Produces a random UUID as a 36-character upper-case string with hyphens.
		return UUID.randomUUID().toString().toUpperCase();
	}
	
	/**
	 * アップロード済みファイルの管理を禁止するか (クラウドにログインしていない場合は禁止)
	 */
	public static boolean processInhibitMediaServerUploadedFiles() {
		CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
		// Management is allowed only when user info exists, its userType is 4 and it has a userId.
		// If any of these is missing, the method returns true, meaning management is inhibited.
		return !(userInfo != null && userInfo.userType == 4 && userInfo.userId != null);
	}
	
	/**
	 * アップロード済みファイルの一覧ダイアログを開く
	 * 
	 * @param fromDocument	ノートから開く場合 true
	 */
	public static void openMediaListDialog(boolean fromDocument) {
		openMediaListDialog(fromDocument, null);
	}
	
	public static void openMediaListDialog(final boolean fromDocument, final UiDialog.OnClosedListener listener) {
		MediaBgTaskForGetList bgTask = new MediaBgTaskForGetList(MediaBgTask.IMediaAction.NOP, new MediaBgTaskForGetList.IMediaBgTaskForGetListCompleteAction() {
			@Override
			public void action(final List<Object> mediaList) {
				// Null signals a failed fetch and shows an error instead of the dialog. An empty
				// but non-null list still opens the dialog.
				if(mediaList == null) {
					MediaResultCheck.showError(CmUtils.loadString(R.string.PostGallery_Msg_Failed));
					return;
				}
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						// The current activity is read when the result arrives, not when the
						// request started. If there is none, the result is dropped, and the
						// listener never fires because it is attached only to a dialog that is
						// shown.
						Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
						if(activity == null) {
							return;
						}
						MediaUploadedListDialog dlg = new MediaUploadedListDialog();
						dlg.init(mediaList, fromDocument);
						if(listener != null) {
							dlg.setOnClosedListener(listener);
						}
						dlg.show(activity.getFragmentManager(), "MediaUploadedListDialog");
					}
				});
			}
		});
		// Through MediaBgTask, this counts the task into the operation counter before the request
		// runs.
		bgTask.doInBackground();
	}
	
	/**
	 * メディアサーバーからメディアを削除する
	 */
	public static void removeMedia(String recordId, MediaBgTaskForDelete.IMediaBgTaskForDeleteCompleteAction completeAction) {
		// The callback receives true only when the task completed and the server status was 0.
		MediaBgTaskForDelete bgTask = new MediaBgTaskForDelete(MediaBgTask.IMediaAction.NOP, completeAction);
		bgTask.setRecordId(recordId);
		bgTask.doInBackground();
	}
	
	//---------------------------------------------------------------------------
	// 操作キュー (MediaBgTask が実行中の間、操作中とする)
	
	private static final Object s_operationLock = new Object();
	/**
	 * Counts tasks between beginOperation and endOperation. It is read and written only while
	 * holding s_operationLock.
	 */
	private static int s_operationCount = 0;
	
	public static void beginOperation() {
		synchronized(s_operationLock) {
			s_operationCount++;
		}
	}
	
	public static void endOperation() {
		synchronized(s_operationLock) {
			s_operationCount--;
			// Wakes every thread blocked in waitOperationQueue so each one rechecks the count.
			s_operationLock.notifyAll();
		}
	}
	
	/**
	 * 実行中または実行待ちのメディア操作があるか
	 */
	public static boolean busyOperationQueue() {
		synchronized(s_operationLock) {
			return s_operationCount > 0;
		}
	}
	
	/**
	 * メディア操作がすべて (完了アクションまで) 終わるのを待つ
	 */
	public static void waitOperationQueue() {
		synchronized(s_operationLock) {
			// The count is rechecked after each wake-up, because endOperation notifies on every
			// decrement, not only at zero, and wait can also wake spuriously.
			while(s_operationCount > 0) {
				try {
					s_operationLock.wait();
				}
				catch(InterruptedException e) {
					// After an interrupt the wait is abandoned once it is logged, so the method
					// can return while operations are still pending.
					CmLog.error(e, "MediaUtil.waitOperationQueue");
					return;
				}
			}
		}
	}
	
	//---------------------------------------------------------------------------
	// 表示
	
	/**
	 * 時間 (秒) を "m:ss" または "h:mm:ss" にする
	 */
	public static String formattedTimeStringFromTime(double time) {
		// Fractions are truncated and hours never wrap. For example, 3725.9 becomes 3725 s, which
		// is 1 h 2 min 5 s, shown as "1:02:05". 125 gives "2:05".
		long seconds = (long)time;
		long hour = seconds / 3600;
		long minute = (seconds / 60) % 60;
		long second = seconds % 60;
		if(hour > 0) {
			return String.format("%d:%02d:%02d", hour, minute, second);
		}
		return String.format("%d:%02d", minute, second);
	}
	
	/**
	 * 日時を端末の書式 (短い形式) にする
	 */
	public static String formattedDateStringFromDate(Date date) {
		// A new formatter is created on each call, so no DateFormat instance is shared between
		// threads. It uses the default locale's short style for both date and time.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		return df.format(date);
	}
	
	/**
	 * メッセージを短時間表示する
	 */
	public static void showMessage(final String message) {
		// Posting to the UI thread lets background callers show a toast. The application context
		// means no activity is needed.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CmUtils.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * メディア操作のエラー表示
	 */
	public static class MediaResultCheck {
		
		/**
		 * Logs the message, then shows it in a confirmation dialog. The method is an instance
		 * method and protected, so a subclass can override how errors appear.
		 */
		protected void onError(String a_errMsg) {
			CmLog.error(a_errMsg);
			CmUtils.confirmDialog(a_errMsg, null, null);
		}
		
		/**
		 * Callable from any thread: a new MediaResultCheck runs onError on the UI thread.
		 */
		public static void showError(final String a_errMsg) {
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					new MediaResultCheck().onError(a_errMsg);
				}
			});
		}
	}
}
