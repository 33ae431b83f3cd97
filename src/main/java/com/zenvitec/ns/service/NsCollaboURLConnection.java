/*
 * Base class for the collaboration service's HTTP calls: a subclass overrides sendRequest() to
 * build a GET or POST and pass it to sendRequest(HttpUriRequest), which runs it on the AsyncTask
 * thread pool while the calling thread blocks on a CountDownLatch. The response handler writes the
 * status, reason phrase and either the body bytes or a downloaded temp file into the public
 * fields, and a failure is stored and rethrown on the caller's thread. responseJsonFromRequest,
 * responseStringFromRequest and downloadFileFromRequest call sendRequest() and then read those
 * fields. A wait view shows progress for the duration.
 */
package com.zenvitec.ns.service;

import android.os.AsyncTask;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.ByteData;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.ns.ui.NsCollaboWaitView;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public abstract class NsCollaboURLConnection
{
	/**
	 * Source of the wait view whose progress indicator is toggled; it is dereferenced on every
	 * request, so it must not be null.
	 */
	protected NsCollaboBgTaskBase m_bgTask;
	
	/**
	 * Written by the response handler on the background thread and read by
	 * NsCollaboServiceUtil.parseResponseJson after the latch is released.
	 */
	public int m_statusCode = 0;
	public ByteData m_responseData = null;
	/**
	 * Set only when the status is not 200; on a 200 it keeps whatever an earlier request left.
	 */
	public String m_responseReasonPhrase;
	/**
	 * Failure captured on the background thread; sendRequest rethrows it on the caller's thread
	 * after the wait.
	 */
	public NsCollaboServiceException m_responseError;
    
	/**
	 * Released by connectionDidFinishLoading, either when the background request ends or when
	 * connectionCancel is called.
	 */
	CountDownLatch m_countDownLatch;
	
	/**
	 * Non-null only while a request is in flight; connectionAbort shuts it down and clears it, and
	 * the response handler locks on it.
	 */
	DefaultHttpClient m_httpClient;
	 
	private boolean m_downloadMode;
	private File m_downloadFile;
	
	private static final String TEMP_FOLDER = ".nsdownload"; ///< 一時ファイルを作成するサブディレクトリのPath
    
    /**
     * Shared by every connection instance, so cookies set by one response are sent on later
     * requests from any subclass.
     */
    public static CookieStore s_cookieContainer = new BasicCookieStore();
    
	protected NsCollaboURLConnection(NsCollaboBgTaskBase bgTask) {
		m_bgTask = bgTask;
	}
	protected String baseURL(String path){
		
		String baseURL = NtUserDefaults.getInstance().getStringValue(NtUserDefaultsConstants.Keys.DEV_LOBBY_SERVER, "https://cabinet.service.example/");
		
		// Only one leading slash is dropped, so "/cosmos/GetRoomInfo" and "cosmos/GetRoomInfo"
		// give the same URL on the configured server.
		return baseURL + ((path.startsWith("/")) ? path.substring(1) : path);
	}
	static public String baseURLForMMJEditor2(String path) {
		
		String baseURL = NtUserDefaults.getInstance().getStringValue(NtUserDefaultsConstants.Keys.DEV_LOBBY_SERVER, "https://cabinet.service.example/");
		
		return baseURL + ((path.startsWith("/")) ? path.substring(1) : path);
	}
	
	public Map<String, Object> responseJsonFromRequest()
	{
		Map<String, Object> jsonDic = null;
		
		// A false result means the subclass rejected its inputs or no response data came back, and
		// the caller gets null rather than an exception.
		if ( ! sendRequest() )
			return jsonDic;
		
		jsonDic = NsCollaboServiceUtil.parseResponseJson(this);
		
		return jsonDic;
	}
	public File downloadFileFromRequest()
	{
		// Switches the response handler to stream the body into a temp file instead of memory; the
		// flag stays set for any later request on this instance.
		m_downloadMode = true;
		if ( ! sendRequest() )
            return null;
        
        // Nothing here deletes the returned temp file after a successful download.
        return m_downloadFile;
        
	}
	public String responseStringFromRequest()
	{
		String responseString = null;
		if ( ! sendRequest() )
			return responseString;
		
        try{
        	responseString = new String(m_responseData.getByteArray(), 0, m_responseData.getLength(), "UTF-8");
        }
        catch (UnsupportedEncodingException e) { // エンコードエラーの処理
        	CmLog.error(e, "NsCollaboURLConnection.responseStringFromRequest");
        	throw new NsCollaboServiceException(0, "responseStringFromRequest", "cannot recompose strings.", e);
        }
        return responseString;
	}
	/**
	 * Subclasses build their request here and return the result of getRequest or postRequest; the
	 * base version sends nothing.
	 */
	public boolean sendRequest() {
		// overridden by each request class.
		return false;
	}
	protected boolean getRequest(String aURLString) {
		
		HttpGet get = new HttpGet(aURLString);
		
		return sendRequest(get);
	}
	protected boolean postRequest(String aURLString , HttpEntity bodyData) {
		
		HttpPost post =new HttpPost(aURLString);
		post.setEntity(bodyData);
		
		return sendRequest(post);
	}
	/**
	 * Hook for subclasses to add headers; it runs on the calling thread before the request is
	 * handed to the background task.
	 */
	protected void addFieldToRequestHeader(HttpUriRequest request)
	{
		
	}
	protected boolean sendRequest(final HttpUriRequest request) {
		// まだ接続してたら切る
		connectionAbort();
		
		NsCollaboWaitView waitView = m_bgTask.getWaitView();
        
		if (waitView != null) {
			waitView.setShowProgress(true);
		}
       
		addFieldToRequestHeader(request);
		
		// Created before the task starts, so the countDown in connectionDidFinishLoading finds the
		// latch this call waits on.
		m_countDownLatch = new CountDownLatch(1);
		try {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					
					m_httpClient = new DefaultHttpClient();
					
					try {
						
						HttpParams HTTPParams = m_httpClient.getParams();
						// Both the connect and the read timeouts are 60 seconds (60 * 1000 ms).
						HttpConnectionParams.setConnectionTimeout( HTTPParams, 60 * 1000);
						HttpConnectionParams.setSoTimeout( HTTPParams, 60 * 1000);
						
						m_httpClient.setCookieStore(s_cookieContainer);
						
						ResponseHandler<ByteData> handler = new ResponseHandler<ByteData>() {
                            public ByteData handleResponse(HttpResponse response) throws IOException{
                                
                                ByteData data = null;
                                
                                m_statusCode = response.getStatusLine().getStatusCode();
                                if ( m_statusCode != 200){
                                	m_responseReasonPhrase = response.getStatusLine().getReasonPhrase();
                                }
                                // connectionCancel may have cleared the client from another
                                // thread; the body is then skipped and null is returned.
                                if (m_httpClient != null) {
					                // Locking on the client keeps connectionAbort from clearing it
					                // while the body is being read.
					                synchronized (m_httpClient) {
					                	
					                	if ( m_downloadMode ){
					    					// ダウンロード用のファイルを一時フォルダに作成
					    					File tempDir = new File(CmUtils.getTemporaryDataDirectory(), TEMP_FOLDER);
					    					tempDir.mkdirs();
					    					File srcFile = null;
					    					InputStream  input = null;
					    					OutputStream output = null;
					    					boolean error = true;
					    					try {
					    						
					    						srcFile = File.createTempFile("nst", null, tempDir);
					    						input =  response.getEntity().getContent();			// ネットワーク経由
					    						output = new FileOutputStream(srcFile); 		// tempファイルに
					    						
					    						// コピー
					    						CmUtils.copyStream(output, input);
					                            // Clearing srcFile after handing it to
					                            // m_downloadFile keeps the finally block from
					                            // deleting a completed download.
					                            m_downloadFile = srcFile;
					                            srcFile = null;
					                            error = false;
					    					}
					    					finally {
					    						if ( input != null ){
					    							input.close();
					    							input = null;
					    						}
					    						if ( output != null ){
					    							output.close();
					    							output = null;
					    						}
					    						if ( error && srcFile != null ){
					    							srcFile.delete();
					    							srcFile = null;
					    						}
					    					}
					    					// An empty ByteData only marks success so sendRequest
					    					// returns true; the content lives in m_downloadFile.
					    					data = new ByteData(); // only success flag.
					                    }
					                    else{
					                        data = new ByteData(EntityUtils.toByteArray(response.getEntity()));
					                    }
					                }
                                }
                                return data;
                            }
                        };
                        
                        m_responseData = m_httpClient.execute(request, handler);
					} catch (Throwable e) {
						CmLog.error(e, "NsCollaboURLConnection.sendRequest");
						m_responseError =
								new NsCollaboServiceException(0, "0", (e != null ? e.getLocalizedMessage() : ""));
					}
					finally { // 切断
						// Runs on success and failure alike, so the client is released and the
						// waiting caller is woken.
						connectionAbort();
						connectionDidFinishLoading();
					}

					return null; // void
				}
			};
			// execute
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
			
			// Blocks the calling thread until connectionDidFinishLoading counts down, from the
			// task's finally block or from connectionCancel.
			m_countDownLatch.await();
		} catch (Exception ex) {
			
		}
		
		if (m_responseError != null)
			throw m_responseError;
		
		// True once the handler has stored response data, including the empty marker used in
		// download mode.
		return ( m_responseData != null ) ? true : false;
	}
	protected void connectionAbort() {
		
		if ( m_httpClient != null ){
			synchronized (m_httpClient) {
				final ClientConnectionManager con= m_httpClient.getConnectionManager();
				if (con != null) {
					// The shutdown runs on another thread via CmTaskManager, so this method
					// returns without waiting for it; any error it throws is ignored.
					CmTaskManager.getInstance().requestRunOnBackground(new Runnable() {
						@Override
						public void run() {
							try { // 切断
								con.shutdown();
							} catch (Throwable e) {
							}
						}
					});
				}
				m_httpClient = null;
			}
		}
	}
    /**
     * Lets another thread stop a request: the client is shut down and the latch released, so the
     * blocked sendRequest resumes.
     */
    public void connectionCancel()
    {
    	connectionAbort();
    	connectionDidFinishLoading();
    }
    
	protected void connectionDidFinishLoading() {
		
		NsCollaboWaitView waitView = m_bgTask.getWaitView();
		
		if ( waitView != null ){
			waitView.setShowProgress(false);
		}
		
		// The latch is cleared after counting down, so when both the task's finally block and
		// connectionCancel run, only the first one releases it.
		if ( m_countDownLatch != null ){
			m_countDownLatch.countDown();
			m_countDownLatch = null;
		}
	}
}
