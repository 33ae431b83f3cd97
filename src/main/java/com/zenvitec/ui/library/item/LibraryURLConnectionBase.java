/*
 * Runs one HTTP request at a time per instance on the AsyncTask thread pool and hands the UTF-8
 * body to a subclass on the UI thread. requestAsync aborts any earlier request, builds a fresh
 * client and starts a DownloadTask. The task's result map, with keys contents, error and
 * errorMessage, reaches connectionDidFinishLoading. Subclasses supply the URL and may replace the
 * GET through createMethod. m_request and m_http are shared by the UI and worker threads and
 * cleared under the instance lock.
 */
package com.zenvitec.ui.library.item;

import android.os.AsyncTask;
import android.os.Handler;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class LibraryURLConnectionBase {
	/**
	 * Static, so every instance and subclass shares one cookie jar; cookies set by any response,
	 * such as the login POST, go out with later requests.
	 */
	static CookieStore s_cookieStore = new BasicCookieStore();
	
	protected LibraryStorePageView    m_pageView;
	protected HttpRequestBase         m_request;
	protected DefaultHttpClient       m_http;
	
	public LibraryURLConnectionBase(LibraryStorePageView pageView) {
		m_pageView = pageView;
		m_request  = null;
	}

	/**
	 * Clearing m_pageView makes the subclasses' response helpers ignore late results. The abort
	 * runs on a pool thread; if the pool rejects it, the request is simply left running.
	 */
	public void destory() {
		m_pageView = null;

		AsyncTask<Void, Void, Void> abortTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				connectionAbort();
				return null;
			}
			
		};
		try {
			abortTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
		} catch (RejectedExecutionException ex) {
			; // 握りつぶす
		}
	}

	/**
	 * Aborting m_request makes a blocking execute or body read in the task fail. The lock is the
	 * same one taken in DownloadTask's finally block.
	 */
	protected void connectionAbort() {
		synchronized (this)
		{
			if (m_request != null) {
				m_request.abort();
			}
			m_request = null;
			if (m_http != null) {
				
				try {
					m_http.getConnectionManager().closeExpiredConnections();
				} catch (Exception ex) {
					CmLog.error(ex, "[URLConnectionBase] URLConnection request cancel FAILED!!");
					;
				}
			}
			m_http = null;
		}
	}

	public void requestAsync() {
		// The old task will then find a different m_http and leave the new client alone.
		connectionAbort();
		m_http = new DefaultHttpClient();
		the_request:
		{
			HttpParams timeoutParam = m_http.getParams();
			HttpConnectionParams.setConnectionTimeout(timeoutParam, 60 * 1000); // 1 分
			HttpConnectionParams.setSoTimeout(timeoutParam, 60 * 1000);         // 1 分
			m_http.setCookieStore(s_cookieStore);

			String url = requestUrl();
			CmLog.debug("[LibraryURLConnectionBase] URL=" + url);

			// On rejection, one retry is posted 500 ms later; if that is rejected too, no callback
			// ever reaches the subclass.
			try {
				new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			} catch (RejectedExecutionException ex) {
				Handler handler = CmTaskManager.getInstance().getHandler();
				Runnable job = new Runnable() {
					@Override
					public void run() {
						try {
							new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
						}
						catch(RejectedExecutionException ex2)
						{;} // 続行不能 握りつぶす
						catch(IllegalStateException ex2)
						{;} // 続行不能 握りつぶす
					}
				};
		    	handler.postDelayed(job, 500);
			}
		}
	}

	protected HttpRequestBase createMethod(String url) {
		return new HttpGet(url);
	}
	
	private class DownloadTask extends AsyncTask<String, Void, Map<String, Object>> {
		/**
		 * Read when the task is constructed, so it records the client current at that moment; the
		 * finally block uses it to tell whether a newer request has replaced that client.
		 */
		private final DefaultHttpClient m_taskHttp = m_http;

		public DownloadTask() {
			;
		}

		@Override
		protected void onPreExecute() {
			CmTaskManager.getInstance().suppressWaitScreen(true);
		}

		@Override
		protected Map<String, Object> doInBackground(String... urls) {
			String contents = null;
			Boolean error = false;
			String errorMessage = null;

			try {
				do {
					// リクエストを送信
					HttpResponse response = null;
					try {
						m_request = createMethod(urls[0]);
						// If m_http was already cleared by an abort, response stays null and the
						// task reports an error.
						response = m_http != null ? m_http.execute(m_request) : null;
					} catch (ClientProtocolException ex) {
						CmLog.error(ex, "[URLConnectionBase] DownloadTask");
						errorMessage = ex.getMessage();
					} catch (IOException ex) {
						CmLog.error(ex, "[URLConnectionBase] DownloadTask");
						errorMessage = ex.getMessage();
					} catch (Exception ex) {
						CmLog.error(ex, "[URLConnectionBase] DownloadTask");
						errorMessage = ex.getMessage();
					}

					// 検索結果を得る。
					if (response != null && response.getStatusLine().getStatusCode() < 400)
					{
						InputStream objStream = null;
						try {
							objStream = response.getEntity().getContent();
							BufferedReader objBuf = new BufferedReader(new InputStreamReader(objStream, "UTF-8"));
							StringBuilder objJson = new StringBuilder();
							for (;;) {
								// readLine drops line terminators, so a multi-line body is joined
								// into one line.
								String sLine = objBuf.readLine();
								if (sLine == null) break;
								objJson.append(sLine);
							}
							contents = objJson.toString();
						}
						catch(Exception e)
						{
							CmLog.error(e, "[URLConnectionBase] Request FAILED!!");
							errorMessage = e.getMessage();
						} finally {
							if (objStream != null) {
								try {
									objStream.close();
								} catch (IOException ex) {
									;
								}
							}
						}
					}
					else
					{
						error = true;
						CmLog.debug("[URLConnectionBase] Not SuccessStatusCode...");
						break;
					}
				} while(false);
			} finally {
				// Clears the request and client, even on failure, unless a newer requestAsync has
				// already replaced the client.
				synchronized (LibraryURLConnectionBase.this) {
					if (m_http == m_taskHttp) {
						connectionAbort();
					}
				}
			}
			// Never null; error is a Boolean and the other two values may be null.
			Map<String, Object> retMap = new HashMap<String, Object>();
			retMap.put("contents", contents);
			retMap.put("error", error);
			retMap.put("errorMessage", errorMessage);
			return retMap;
		}

		@Override
		protected void onPostExecute(Map<String, Object> retMap) {
			// The wait screen is restored only after the subclass has handled the result.
			connectionDidFinishLoading(retMap);
			CmTaskManager.getInstance().suppressWaitScreen(false);
		}

		@Override
		protected void onCancelled() {
			CmTaskManager.getInstance().suppressWaitScreen(false);
		}
	}
	
	protected abstract void connectionDidFinishLoading(Map<String, Object> retMap);
	
	protected abstract String requestUrl();
}
