/*
 * Blocks the calling thread while an AsyncTask, started on the UI thread, fetches one URL over
 * HTTP and either writes the body to a file or keeps it in memory. Each static entry point builds
 * a fresh LbDownloadUtil whose fields carry the output file, progress sink and result between the
 * caller and the inner task; the caller waits on that instance until onPostExecute or onCancelled
 * calls complatedNotify. login() uses the POST subclass and downloads use GET, and all tasks share
 * one static cookie store, so cookies set by one request are sent on later ones. The result is a
 * map with contents, headers, error and errorMessage, or null if the task was cancelled.
 */
package com.zenvitec.lb;

import android.os.AsyncTask;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LbDownloadUtil {
	/**
	 * setProgress receives the total size and the byte count of the latest chunk, not a running
	 * total; setCancelableTask hands the task over so the UI can cancel it.
	 */
	public interface ILbDownloadUtilProgress {
		public void setProgressBarIndeterminate(boolean value);
		public void setProgress(int maxSize, int downloadSizeDiff);
		public void setCancelableTask(LbDownloadTask task);
	}
	
	/**
	 * ダウンロード用クッキーストア置き場
	 */
	static CookieStore	s_cookieStore = new BasicCookieStore();
	
	/**
	 * 指定URLのドキュメントをダウンロード
	 * @param url ダウンロード対象URL
	 * @param output ダウンロードファイル(null時にメモリに読む)
	 * @param progressDlg 進捗表示先(null可)
	 * @return ダウンロード結果(失敗時はnullの場合あり)
	 */
	public static Map<String, Object> downloadWithProgressDialog(String url, File output, ILbDownloadUtilProgress progressDlg) {
		// A new instance per call keeps m_outputFile, m_progressDlg and m_retMap separate for
		// concurrent downloads.
		LbDownloadUtil task = new LbDownloadUtil();
		return task.doDownload(url, output, progressDlg);
	}
	
	/**
	 * ログイン.
	 * @return ログイン結果
	 */
	public static Map<String, Object> login() {
		String url = LbInAppPurchaseUtils.loginURL();
		CmLog.debug("[RetryLogin] URL=" + url);
		LbDownloadUtil task = new LbDownloadUtil();
		return task.doLogin(url);
	}	
	
	/**
	 * 取得結果のcontent-typeを確認
	 * @param headers ヘッダリスト
	 * @param check チェック対象文字列
	 * @return true/false
	 */
	public static boolean checkContentType(final Header[] headers, String check) {
		// The header name must match Content-Type case-sensitively, while the value is matched as
		// a case-insensitive substring; for example Application/JSON; charset=UTF-8 matches
		// application/json. No such header, or an empty array, gives false.
		boolean ret = false;
		for( Header header : headers ){
			if(false==header.getName().equals("Content-Type")){
				continue;
			}
			// 最初のContent-Typeヘッダのみで判定する
			String value = header.getValue().toLowerCase();
			if(-1!=value.indexOf(check.toLowerCase())){
				ret = true;
			}
			break;
		}
		return ret;
	}
	
	/**
	 * パッケージドキュメント取得APIクラス
	 */
	public class LbDownloadTask extends AsyncTask<String, Void, Map<String,Object>> {
		/**
		 * Each task owns its client; connectionAbort sets m_http to null, so a task serves one
		 * request only.
		 */
		DefaultHttpClient m_http;
		HttpRequestBase m_request;
		int m_maxSize;
		int m_downloadSizeDiff;
		
		public LbDownloadTask() {
			m_http = new DefaultHttpClient();
			HttpParams httpParams = m_http.getParams();
			// The 60000 ms TIMEOUT_INTERVAL is used both for connecting and for waiting on the
			// socket.
			HttpConnectionParams.setConnectionTimeout(httpParams, (int)LbConstants.TIMEOUT_INTERVAL);
			HttpConnectionParams.setSoTimeout(httpParams, (int)LbConstants.TIMEOUT_INTERVAL);
			m_request = null;
			m_maxSize = 0;
			m_downloadSizeDiff = 0;
			// Sharing s_cookieStore lets a session cookie from login() accompany later downloads.
			m_http.setCookieStore(s_cookieStore);
		}
		
		/**
		 * Writes the outer instance's m_progressDlg, which onProgressUpdate reads.
		 */
		public void setUiDownloadProgress(ILbDownloadUtilProgress progressDlg){
			m_progressDlg = progressDlg;
		}
		
		void connectionAbort() {
			synchronized(this) {
				// 接続チャネル解放
				if(null!=m_request) {
					m_request.abort();
				}
				m_request = null;
				if(null!=m_http) {
					try {
						m_http.getConnectionManager().closeExpiredConnections();
					}catch(Exception e) {
						// 通信中のリクエストをキャンセルした際の発生例外を吸収
						CmLog.error(e, "[DownloadTask] URLConnection request cancel FAILED!!");
					}
				}
				m_http = null;
			}
		}
		
		@Override
		protected void onPreExecute() {
		};

		@Override
		protected Map<String,Object> doInBackground(String... params) {
			byte[] contents = null;
			Header[] headers = null;
			// error starts true and becomes false only after the whole body is copied, so every
			// early exit reports failure.
			Boolean error = true;
			String errorMessage = null;
			try {
				HttpResponse response = null;
				try {
					m_request = createMethod(params[0]);
					response = m_http.execute(m_request);
				} catch(ClientProtocolException e) {
					CmLog.error(e, "[DownloadTask] Request FAILED!!");
					errorMessage = e.getMessage();
				} catch(IOException e) {
					CmLog.error(e, "[DownloadTask] Request FAILED!!");
					errorMessage = e.getMessage();
				}
				// A null response means execute threw; headers stay null and errorMessage holds
				// the exception message.
				if( null != response ){
					headers = response.getAllHeaders();
					do{
						if( null==m_outputFile ){
							break;
						}
						// Clearing the outer m_outputFile makes the JSON body land in contents,
						// and it also skips the Content-Length and progress block below.
						if( false==checkContentType(headers, "application/json") ){
							break;
						}
						// ファイルに対応しているAPIを利用して、Content-Typeが"application/json"の場合は、エラーになっているためそのまま
						// レスポンスを返すようにする。
						m_outputFile = null;
					} while (false);
					do{
						if( null==m_outputFile ){
							break;
						}
						// The last Content-Length header wins; m_maxSize stays 0 if none is sent,
						// and this first progress call reports (maxSize, 0).
						for( Header header : headers ) {
							if(header.getName().equals("Content-Length")) {
								m_maxSize = Integer.parseInt(header.getValue());
							}
						}
						publishProgress();
					}while(false);
					// Status 400 and above keeps error true and contents null but still returns
					// the headers, so callers can inspect the failure.
					if(response.getStatusLine().getStatusCode()< 400) {
						byte[] buf = new byte[1024];
						InputStream inStream = null;
						OutputStream outStream = null;
						try {
							try {
								inStream = response.getEntity().getContent();
								if( m_outputFile == null ) {
									outStream = new ByteArrayOutputStream();
								} else {						
									outStream = new FileOutputStream(m_outputFile);
								}
								int size = 0;
								// Reads in 1024-byte chunks; for a 3000-byte file setProgress
								// would typically see diffs of 1024, 1024 and 952, which the sink
								// must add up itself.
								for(;(size = inStream.read(buf)) > 0;){					
									outStream.write(buf,0,size);
									//ProgressDialog更新
									if( m_outputFile != null ){
										m_downloadSizeDiff = size;
										publishProgress();
									}
								}
								error = false;
								// With a file target, contents stays null even on success because
								// the data is on disk.
								if( m_outputFile == null ) {
									contents = ((ByteArrayOutputStream)outStream).toByteArray();
								}
							} catch(Exception e) {
								CmLog.error(e, "[DownloadTask] Request FAILED!!");
								errorMessage = e.getMessage();
							}
						} finally {
							if( inStream !=null ) {
								try {
									inStream.close();
								}catch(IOException e) {
								}
							}
							if( outStream !=null ) {
								try {
									outStream.close();
								}catch(IOException e) {
								}
							}
						}
					}
				} else {
					CmLog.debug("[DownloadTask] Not SuccessStatusCode...");
				}
			} finally {
				// Runs on every path, including thrown exceptions, so the connection is released
				// before the result map is built.
				connectionAbort();
			}
			Map<String,Object> retMap = new HashMap<String,Object>(); 
			retMap.put("contents", contents);
			retMap.put("headers", headers);
			retMap.put("error", Boolean.valueOf(error));
			retMap.put("errorMessage", errorMessage);
			return retMap;
		}
		
		protected HttpRequestBase createMethod(String url) {
			return new HttpGet(url);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// プログレス反映
			if( null != m_progressDlg ){
				m_progressDlg.setProgress(m_maxSize, m_downloadSizeDiff);
			}
		}

		@Override
		protected void onPostExecute(Map<String,Object> result) {
			// Hands the map to the waiting doDownload or doLogin through the outer m_retMap.
			m_retMap = result;
			complatedNotify();
		}

		@Override
		protected void onCancelled() {
			// Cancellation yields a null result, which the blocked caller returns as is.
			m_retMap = null;
			complatedNotify();
		}
	}

	protected LbDownloadUtil() {
	}
	
	/**
	 * The caller blocks in wait() until onPostExecute or onCancelled, both of which AsyncTask runs
	 * on the UI thread, so this must be called from another thread.
	 */
	protected Map<String,Object> doDownload(String url, File outputFile, ILbDownloadUtilProgress progressDlg) {
		m_outputFile = outputFile;
		m_progressDlg = progressDlg;
		m_retMap = null;
		m_completed = false;
		// The lock is this instance, the same object complatedNotify synchronizes on.
		m_lockThread = this;
		try {
			CmTaskManager.getInstance().runOnUIThread(new Runnable(){
				@Override
				public void run() {
					LbDownloadTask task = new LbDownloadTask();
					if( null != progressDlg ){
						progressDlg.setCancelableTask(task);
					}
					// THREAD_POOL_EXECUTOR lets several downloads run in parallel instead of
					// queueing on AsyncTask's serial default executor.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{url});
				}
			});
			// The completion flag is checked under the lock, so a notify sent before wait() is
			// reached is not missed.
			synchronized (m_lockThread) {
				while( !m_completed ){
					m_lockThread.wait();
				}
			}
		}catch(Exception e) {
			// An interrupted wait lands here and returns whatever m_retMap holds at that moment.
			CmLog.error(e, "[LbDownloadUtil] doDownload Error.");
		}	
		return m_retMap;
	}
	
	/**
	 * Same handshake as doDownload but with the POST task and no progress sink; login() passes a
	 * fresh instance whose m_outputFile is null, so the response lands in contents.
	 */
	protected Map<String,Object> doLogin(String url) {
		m_retMap = null;
		m_completed = false;
		m_lockThread = this;
		try {
			CmTaskManager.getInstance().runOnUIThread(new Runnable(){
				@Override
				public void run() {
					LbLoginTask task = new LbLoginTask();
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{url});
				}
			});
			synchronized (m_lockThread) {
				while( !m_completed ){
					m_lockThread.wait();
				}
			}
		}catch(Exception e) {
			CmLog.error(e, "[LbDownloadUtil] doLogin Error.");
		}	
		return m_retMap;
	}
	
	/**
	 * Setting the flag before notify lets the waiter's loop exit; clearing m_progressDlg makes any
	 * later onProgressUpdate do nothing.
	 */
	protected void complatedNotify() {
		synchronized (m_lockThread) {
			m_completed = true;
			m_lockThread.notify();
			m_outputFile = null;
			m_progressDlg = null;
		}
	}
	
	private class LbLoginTask extends LbDownloadTask {
		/**
		 * Overrides only the request method, sending a POST with no body.
		 */
		protected HttpRequestBase createMethod(String url) {
			return new HttpPost(url);
		}
	}
	
	
	/**
	 * Shared between the blocked caller and the inner task; the caller reads m_retMap only after
	 * m_completed is seen true under the lock.
	 */
	Object m_lockThread;
	boolean m_completed;
	File   m_outputFile;
	ILbDownloadUtilProgress m_progressDlg;
	Map<String,Object> m_retMap;
}
