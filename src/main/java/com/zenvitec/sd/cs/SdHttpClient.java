/*
 * Sends one HTTP request to the cloud service, streams the response body into a temporary file and
 * turns the result into an HttpClientResponse. sendRequestWithCommand and getMaintenanceText each
 * build a fresh client with createHttpClinet and a request with createRequest, then call
 * sendRequest. sendRequest leaves its outcome in m_loaded, m_httpStatusCode, m_responseMimeType
 * and m_responseBodyFile, and the callers read those fields once it returns. Cookies live in one
 * static store shared by all instances. cancel may run on another thread; it sets m_isCancel,
 * which nothing resets, so a cancelled instance sends nothing more.
 */
package com.zenvitec.sd.cs;

import android.os.Build;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cs.CsCloudServiceContext;
import com.zenvitec.sd.SdUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class SdHttpClient {
	private static final String USERAGENT = "MMJSdCloudService/1.0";
	/**
	 * Both values are in seconds and are multiplied by 1000 in createHttpClinet.
	 */
	private static final int SO_TIMEOUT = 60;		// ソケットタイムアウト（秒）	
	private static final int CONNECTION_TIMEOUT = 300;	// コネクションタイムオーバー（秒）
	/**
	 * Built once in createRequest and then reused by every instance.
	 */
	private static String _device = null;
	private SdCloudServiceContext m_context;
	private HttpUriRequest m_request;
	private boolean m_isCancel;
	private DefaultHttpClient m_client;
	private Integer m_timeout;
	private boolean m_noCache;
	private boolean m_connectionKeepAlive;
	/**
	 * Shared by all instances so cookies persist across requests; clearCookies swaps in a new
	 * store rather than emptying this one.
	 */
	private static CookieStore _cookieStore = new BasicCookieStore();
	private boolean m_discardCookie;
	private Timer m_timer;

	public SdHttpClient(SdCloudServiceContext context) {
		m_context = context;
	}

	public Integer getTimeout() {
		return m_timeout;
	}

	public void setTimeout(Integer value) {
		m_timeout = value;
	}

	public Boolean getNoCache() {
		return m_noCache;
	}

	public void setNoCache(boolean value) {
		m_noCache = value;
	}

	public Boolean getConnectionKeepAlive() {
		return m_connectionKeepAlive;
	}

	public void setConnectionKeepAlive(boolean value) {
		m_connectionKeepAlive = value;
	}

	public boolean getDiscardCookie() {
		return m_discardCookie;
	}
	public void setDiscardCookie( boolean value )
	{
		m_discardCookie = value;
	}

	/**
	 * A new client with its own thread-safe connection manager is made per request, with a 60 s
	 * read timeout and a 300 s connect timeout.
	 */
	protected DefaultHttpClient createHttpClinet() {
		SchemeRegistry schreg = new SchemeRegistry();
		schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schreg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT*1000);
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT*1000);

		// 文字エンコード
		HttpProtocolParams.setContentCharset(params, "UTF-8");

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(params, schreg);

		return new DefaultHttpClient(connManager, params);
	}

	/**
	 * Returns null when the home directory is empty or when anything throws, since exceptions are
	 * only logged.
	 */
	public HttpClientResponse sendRequestWithCommand(String command, String method, Map<String, Object> params) { 
		HttpClientResponse result = null;
		try {
			String baseUrl = m_context.getHomeDir();
			if (baseUrl == null || baseUrl.length() == 0) {
				return null;
			}

			String url = baseUrl + command;
			m_client = createHttpClinet();

			HttpUriRequest request = createRequest(new URI(url), method);
			if (m_noCache) {
				request.addHeader("Pragma", "no-cache");
				request.addHeader("Cache-Control", "no-cache");
			}
			if (m_connectionKeepAlive) {
				request.setHeader("Connection", "keep-alive");
			}

			sendRequest(request, params, m_timeout);

			boolean isAccept = false;
			if (m_loaded && !m_isCancel) {
				Map<String, Object> map = null;
				if (m_responseBodyFile != null) {
					// The MIME type has its parameters already stripped, so "application/json;
					// charset=utf-8" matches here.
					if ("application/json".equals(m_responseMimeType)) {
						try {
							JSONObject json = new JSONObject(SdUtils.readFileAsString(m_responseBodyFile));
							map = CmJson.createMapFromJson(json);
							isAccept = true;
						} catch (JSONException je) {
							CmLog.error("[SdHttpClient] :: ERROR sendRequestWithCommand: %s", je.getMessage());
						}
						m_responseBodyFile.delete();
					} else if ("text/html".equals(m_responseMimeType)) {
						m_responseBodyFile.delete();
					} else {
						map = new HashMap<String, Object>();
						map.put("responseBodyFile", m_responseBodyFile);
						map.put("responseMimeType", m_responseMimeType);
						// Clearing the field hands the temporary file to the caller, who must
						// delete it; the other branches delete it here.
						m_responseBodyFile = null;
						isAccept = true;
					}
				}
				// HTML bodies and unparsable JSON give an empty response whose httpStatusCode is
				// 0, not the server's code.
				if (isAccept) {
					result = new HttpClientResponse(m_httpStatusCode, map);
				}
				else {
					result = new HttpClientResponse();
				}
			}
			else {
				// 処理が完了していない場合は、受信済みの一時ファイルがあれば削除
				if (m_responseBodyFile != null) {
					m_responseBodyFile.delete();
				}
				m_responseBodyFile = null;
				result = new HttpClientResponse();
				result.isCancel = m_isCancel;
			}
		} catch (Exception e) {
			CmLog.error("[SdHttpClient] :: ERROR sendRequestWithCommand: %s", e.getMessage());
		}

		return result;
	}

	/**
	 * Uses a fixed 5-second abort timer and no-cache headers, and puts the body text in the map
	 * only for 2xx status codes.
	 */
	public HttpClientResponse getMaintenanceText() {
		HttpClientResponse result = null;
		try {
			String url = m_context.getMaintenanceText();
			if (url == null || url.length() == 0) {
				return null;
			}

			Integer timeout = 5;
			m_client = createHttpClinet();
			HttpUriRequest request = createRequest(new URI(url), "GET");
			request.addHeader("Pragma", "no-cache");
			request.addHeader("Cache-Control", "no-cache");
			sendRequest(request, null, timeout);

			if (m_loaded && !m_isCancel) {
				Map<String, Object> map = new HashMap<String, Object>();
				if (m_httpStatusCode >= 200 && m_httpStatusCode < 300) {
					map.put("responseBody", SdUtils.readFileAsString(m_responseBodyFile));
				}	
				map.put("responseMimeType", m_responseMimeType);
				result = new HttpClientResponse(m_httpStatusCode, map);

				m_responseBodyFile.delete();
			} else {
				result = new HttpClientResponse(m_httpStatusCode, null);
				result.isCancel = m_isCancel;
			}
		} catch (Exception e) {
			CmLog.error("[SdHttpClient] :: ERROR getMaintenanceText: %s", e.getMessage());
		}
		return result;
	}

	/**
	 * POST always sends params' "requestBody" string as JSON; PUT streams "requestBodyFile" with
	 * its known length when present, otherwise sends the string. Chunking is off, so a
	 * Content-Length is sent. Errors are logged, not thrown; callers see failure through m_loaded.
	 */
	protected void sendRequest(HttpUriRequest request, final Map<String, Object> params, Integer timeout) { 
		try {
			if (request instanceof HttpPost) {
				request.setHeader("Content-Type", "application/json; charset=utf-8");
				StringEntity param = new StringEntity((String)params.get("requestBody"), "UTF-8");
				param.setChunked(false);
				((HttpPost)request).setEntity(param);
			} else if (request instanceof HttpPut) {
				if (params.get("requestBodyFile") != null) {
					request.setHeader("Content-Type",
							(params.get("contentType") == null) ? "application/octet-stream"
									: (String)params.get("contentType"));
					File file = (File)params.get("requestBodyFile");
					InputStream is = new FileInputStream(file);
					InputStreamEntity isparam = new InputStreamEntity(is, file.length());
					isparam.setChunked(false);
					((HttpPut)request).setEntity(isparam);
				} else{
					request.setHeader("Content-Type", "application/json; charset=utf-8");
					StringEntity param = new StringEntity((String)params.get("requestBody"), "UTF-8");
					param.setChunked(false);
					((HttpPut)request).setEntity(param);
				}
			}

			CmLog.debug("url:::" + request.getURI().toString());

			// Cleared before the cancel check so that a skipped, failed or aborted send leaves it
			// false.
			m_loaded = false;

			// Shares the lock with cancel: either cancel sees m_request and aborts it, or this
			// block sees the flag and sends nothing.
			synchronized (this) {
				if (m_isCancel) {
					return;
				}
				m_request = request;
			}

			// Cookieのクリア
			CookieStore cookieStore = _cookieStore;
			// Removes cookies whose domain matches the request host, exactly or as a dot-prefixed
			// suffix, and whose path is a prefix of the request path. For host api.example.com,
			// ".api.example.com" ends with ".example.com", so that cookie matches. The store is
			// rebuilt from a filtered copy through clear and addCookie.
			if( m_discardCookie ) {
				synchronized (cookieStore) {
					URI uri = request.getURI();
					String domain = uri.getAuthority();
					String filename = uri.getPath();
					List<Cookie> newCookies = new ArrayList<Cookie>(cookieStore.getCookies());
					for (Iterator<Cookie> i = newCookies.iterator(); i.hasNext();) {
						Cookie cookie = i.next();
						if (!domain.equals(cookie.getDomain()) &&
							!(cookie.getDomain().startsWith(".") && ("."+domain).endsWith(cookie.getDomain()))) continue;
						if (filename.startsWith(cookie.getPath())) i.remove();
					}
					cookieStore.clear();
					for (Cookie cookie : newCookies) {
						cookieStore.addCookie(cookie);
					}
				}
			}

			// クッキーをセット
			HttpContext localContext = new BasicHttpContext();
			// The client reads its cookie store from this context attribute, so cookies set by
			// responses land in the shared store.
			localContext.setAttribute("http.cookie-store", cookieStore);

			// レスポンスはメモリではなく一時ファイルに格納する
			File tempFile = File
					.createTempFile("mmj.sd.httpclient.", ".tmp", SdUtils.getTempDir());

			try {
				// タイムアウトで中断する場合用のタイマー設定 
				if (timeout != null) {
					// A daemon timer, so it does not keep the process alive; a timeout of 5 aborts
					// the request after 5000 ms.
					m_timer = new Timer(true);
					m_timer.schedule(new TimerTask() {
						@Override
						public void run() {
							m_request.abort();
						}
					}, timeout * 1000);
				}

				// ファイルに結果を格納するためカスタムを使う
				m_client.execute(request, new ResponseHandler<Void>() {
					@Override
					public Void handleResponse(HttpResponse response) throws ClientProtocolException,
							IOException {
						// タイマーを廃棄 
						if(m_timer!=null) {
							m_timer.cancel();
							m_timer = null;
						}

						// ヘッダ取得 
						m_httpStatusCode = response.getStatusLine().getStatusCode();
						Header contentType = response.getFirstHeader("Content-Type");
						// Keeps only the part before the first ";", for example "text/html;
						// charset=UTF-8" becomes "text/html".
						m_responseMimeType = (contentType == null) ? null
								: contentType.getValue().split(";")[0].trim();

						// コンテント取得 
						HttpEntity resultEntity = response.getEntity();
						InputStream is = null;
						OutputStream os = null;
						try {
							// With no entity the temporary file stays empty but the request still
							// counts as loaded.
							if (resultEntity == null) {
								return null;
							}
							is = new BufferedInputStream(resultEntity.getContent());
							os = new BufferedOutputStream(new FileOutputStream(tempFile));

							byte[] buff = new byte[8192];
							int n;
							// read returns -1 only at end of stream; zero-length reads are
							// skipped.
							while ((n = is.read(buff)) >= 0) {
								if (n > 0) {
									os.write(buff, 0, n);
								}
							}
							os.flush();
						} finally {
							if (os != null) {
								os.close();
							}
							if (is != null) {
								is.close();
							}
						}

						return null;
					}
				}, localContext);

				// Reached only if execute returns normally; an abort from cancel or the timer
				// makes execute throw, leaving this false.
				m_loaded = true;
			} finally {
				if (m_timer != null) {
					m_timer.cancel();
					m_timer = null;
				}
				// On failure the file is deleted here; on success its ownership passes to
				// m_responseBodyFile.
				if (tempFile != null && !m_loaded) {
					tempFile.delete();
				}
			}

			if (m_loaded) {
				m_responseBodyFile = tempFile;
			}
		} catch (Exception ex) {
			CmLog.error("[SdHttpClient] :: ERROR sendRequest:(%s) %s", ex.getClass().getSimpleName(),
					ex.getMessage());
		}
	}

	/**
	 * Matches the method case-insensitively and returns null for anything other than GET, POST,
	 * PUT or DELETE. The device header has the form "model;Android;sdk", built from the Build
	 * fields.
	 */
	protected HttpUriRequest createRequest(URI uri, String method) {
		HttpUriRequest request;
		if (method.equalsIgnoreCase("get")) {
			request = new HttpGet(uri);
		} else if (method.equalsIgnoreCase("post")) {
			request = new HttpPost(uri);
		} else if (method.equalsIgnoreCase("put")) {
			request = new HttpPut(uri);
		} else if (method.equalsIgnoreCase("delete")) {
			request = new HttpDelete(uri);
		} else {
			return null;
		}

		CsCloudServiceContext ctx = CsCloudServiceContext.getInstance();

		if (_device == null) {
			_device = String.format("%s;%s;%s", Build.MODEL, "Android",
					String.valueOf(Build.VERSION.SDK_INT));
		}

		request.addHeader("User-Agent", USERAGENT);
		request.addHeader("X-DM-Locale", ctx.getLocale());
		request.addHeader("X-DM-ProductName", ctx.getProductName());
		request.addHeader("X-DM-ProductVersion", ctx.getProductVersion());
		request.addHeader("X-DM-Device", _device);
		// setHeader replaces any earlier Connection header, so every request asks for keep-alive.
		request.setHeader("Connection", "keep-alive");

		return request;
	}

	/**
	 * Runs only once per instance; the lock pairs with the check in sendRequest so a request in
	 * flight is aborted.
	 */
	public void cancel() {
		synchronized (this) {
			if (!m_isCancel) {
				m_isCancel = true;
				if (m_request != null) {
					m_request.abort();
				}
			}
		}
	}

	/**
	 * Requests already running keep the old store, because sendRequest copies the reference into a
	 * local first.
	 */
	public static void clearCookies() {
		_cookieStore = new BasicCookieStore();
	}


	/**
	 * Written by sendRequest and read by the two public senders after it returns.
	 */
	private File m_responseBodyFile;
	private boolean m_loaded;
	private String m_responseMimeType;
	private int m_httpStatusCode;

	/**
	 * The map holds parsed JSON, or a "responseBodyFile"/"responseMimeType" pair, or a
	 * "responseBody" string for the maintenance text.
	 */
	public class HttpClientResponse {
		public Map<String, Object> bodyJsonMap;
		public int httpStatusCode;
		public boolean isCancel;

		private HttpClientResponse() {
		}

		private HttpClientResponse(int statusCode, Map<String, Object> map) {
			this.bodyJsonMap = map;
			this.httpStatusCode = statusCode;
		}
	}
}
