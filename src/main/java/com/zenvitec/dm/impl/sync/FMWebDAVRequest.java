/*
 * Sends WebDAV requests (MKCOL, DELETE, PUT, GET, MOVE, HEAD, PROPFIND, PROPPATCH) through one
 * HttpClient that every instance shares, and parses the multistatus XML replies through SAX
 * callbacks on the same object. A caller sets the URL and options, then calls one request method;
 * it builds _request, fills _requestHeader and calls sendRequest, which runs the request on a
 * worker thread and stores the status, headers, body bytes or a temp file. After a PROPFIND or
 * PROPPATCH, a listing method sets _parseState and parses the stored bytes, and startElement,
 * characters and endElement fill whichever result structure that state selects. The static client
 * is created lazily and is rebuilt, cleared or shut down under one lock, and credentials and the
 * connection timeout are set on it, so they reach every request.
 */
package com.zenvitec.dm.impl.sync;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.impl.sync.webdav.DmWebDAVMkcol;
import com.zenvitec.dm.impl.sync.webdav.DmWebDAVMove;
import com.zenvitec.dm.impl.sync.webdav.DmWebDAVPropfind;
import com.zenvitec.dm.impl.sync.webdav.DmWebDAVProppatch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DMWebDAVRequestクラス
 *
 * WebDAVリクエストを発行し，レスポンスを受け取るクラスです．
 * HTTP通信には全リクエストで共有するDefaultHttpClientを使用します．
 * 既定ではリクエスト送信からレスポンス受信までを同期的に実行します．
*/
public class FMWebDAVRequest extends DefaultHandler {
	// TODO:メンバ変数を整理する．
	
	// Parse state
	/** parse state: parse xml results ( to retrieve directory listing )
	 */
	public static final int FMWebDAVDirectoryListing = 1;

	/** parse state: properties listing
	 */
	public static final int FMWebDAVPropertiesListing = 2;

	/** parse state: proppatch responses listing
	 */
	public static final int FMWebDAVProppatchResponsesListing = 4;
	
	// When parsing "property" tag, this identifies how deeply we are inside the tag. "prop" itself is object 1, so we expect 2 when we are inside it.
	// When parsing the proppatch responses, we will see this count to two for the "status" inside the "propstats".
	
	/** Status code */
	/**: WebDAV status code **/
	public static final int FMWebDAVContinueStatusCode					= 100;
	public static final int FMWebDAVSwitchingProtocolsStatusCode		= 101;
	public static final int FMWebDAVProcessingStatusCode				= 102;
	
	public static final int FMWebDAVOKStatusCode						= 200;
	public static final int FMWebDAVCreatedStatusCode					= 201;
	public static final int FMWebDAVAcceptedStatusCode					= 202;
	public static final int FMWebDAVNonAuthoritativeInformationStatusCode = 203;
	public static final int FMWebDAVNoContentStatusCode					= 204;
	public static final int FMWebDAVResetContentStatusCode				= 205;
	public static final int FMWebDAVPartialContentStatusCode			= 206;
	public static final int FMWebDAVMultiStatusStatusCode				= 207;
	public static final int FMWebDAVAlreadyReportedStatusCode			= 208;
	public static final int FMWebDAVIMUsedStatusCode					= 226;
	
	public static final int FMWebDAVMultipleChoicesStatusCode			= 300;
	public static final int FMWebDAVMovedPermanentlyStatusCode			= 301;
	public static final int FMWebDAVFoundStatusCode						= 302; // Previous "Moved Temporarily"
	public static final int FMWebDAVSeeOtherStatusCode					= 303;
	public static final int FMWebDAVNotModifiedStatusCode				= 304;
	public static final int FMWebDAVUseProxyStatusCode					= 305;

	public static final int FMWebDAVTemporaryRedirectStatusCode			= 307;
	
    public static final int FMWebDAVBadRequest							= 400;
    public static final int FMWebDAVUnauthorized						= 401;
    public static final int FMWebDAVPaymentRequired						= 402;
	public static final int FMWebDAVForbiddenStatusCode					= 403;
	public static final int FMWebDAVNotFoundStatusCode					= 404;
	public static final int FMWebDAVMethodNotAllowedStatusCode			= 405;
    public static final int FMWebDAVNotAcceptable						= 406;
    public static final int FMWebDAVProxyAuthenticationRequired			= 407;
    public static final int FMWebDAVRequestTimeout						= 408;
    public static final int FMWebDAVConflict							= 409;
    public static final int FMWebDAVConflictStatusCode					= 409;
    public static final int FMWebDAVGone								= 410;
    public static final int FMWebDAVLengthRequired						= 411;
    public static final int FMWebDAVPreconditionFailed					= 412;
    public static final int FMWebDAVRequestEntityTooLarge				= 413;
    public static final int FMWebDAVRequestURITooLong					= 414;
    public static final int FMWebDAVUnsupportedMediaType				= 415;
    public static final int FMWebDAVRequestedRangeNotSatisfiable		= 416;
    public static final int FMWebDAVExpectationFailed					= 417;
    
    public static final int FMWebDAVUnprocessableEntity					= 422;
    public static final int FMWebDAVLocked                              = 423;	// Resource locked
    public static final int FMWebDAVFailedDependency					= 424;

    public static final int FMWebDAVUpgradeRequired						= 426;
    
    /**
     * Not an HTTP status: the GET handler stores it in _responseStatusCode when copying the
     * response body to the temp file fails.
     */
    public static final int FMWebDAVConnectionError						= 601;	// Contents download error
    
	public static final int FMWebDAVInternalServerError					= 500;
	public static final int FMWebDAVNotImplementedErrorCode				= 501;
    public static final int FMWebDAVBadGateway							= 502;
    public static final int FMWebDAVServiceUnavailable					= 503;
    public static final int FMWebDAVGatewayTimeout						= 504;
    public static final int FMWebDAVHTTPVersionNotSupported				= 505;
    public static final int FMWebDAVVariantAlsoNegotiates				= 506;
	public static final int FMWebDAVInsufficientStorage					= 507;
	public static final int FMWebDAVLoopDetected						= 508;
    public static final int FMWebDAVNotExtended							= 510;
	
	/** lock mode
	 */
	public static final int FMWebDAVLockModeShared = 1;
	public static final int FMWebDAVLockModeExclusive = 2;

	// キーセット
	private String FMWebDAVContentTypeKey = "contenttype";
	private String FMWebDAVETagKey = "etag";
    private String FMWebDAVHREFKey = "href";
    private String FMWebDAVURIKey = "uri";

	// Dead Props
	private static final String DEAD_PROPERTY_CREATE = "create";
	private static final String DEAD_PROPERTY_LASTSYNCEDREVISION = "lastSyncedRevision";
	private static final String DEAD_PROPERTY_SYNCUPDATE = "syncUpdate";

	private static final String ZenviTecStorageNSURI = "http://xmlns.zenvitec.com/digitalcabinet/tinydotnote/1.0/";		// Namespace identifier for ZenviTec's dead properties.
	
	// Decimal point
	private static final char	DECIMAL_POINT_COMMA = ',';
	private static final char	DECIMAL_POINT_PERIOD = '.';
	
	/** member variables
	 */
	private HashMap<String, String>						_responseHeader;
	/**
	 * Filled by propertiesListing: the key is the raw href text of each response, and the value
	 * maps the local names of DAV: properties to their text.
	 */
	private HashMap<String, HashMap<String, String>>	_liveProperties;
	/**
	 * Same keys as _liveProperties, but it holds only properties in the ZenviTec namespace.
	 * Properties in any other namespace are dropped.
	 */
	private HashMap<String, HashMap<String, String>>	_deadProperties;
	/**
	 * sendRequest resets this to 0, and the handler sets it from the status line. It becomes 601
	 * when a GET body can't be copied, and the lock methods set it to 200 without sending
	 * anything.
	 */
	private int											_responseStatusCode;
	/**
	 * When true, sendRequest waits for the worker thread. When false, it returns at once and the
	 * caller polls hasResponse.
	 */
	private boolean										_synchronous;
	
	/** server credentials */
	private String										_username;
	private String										_password;
	
	/** member variables for parsing XML
	 */
	private HashMap<String, HashMap<String, Integer>>	_proppatchResponses;	// Key is the href.
	// Scratch variables for various purposes.
	private int												_parseState;
	/**
	 * 0 outside prop, 1 on the prop (or status) element itself, 2 on its direct children.
	 * endElement reads a property only at 2.
	 */
	private int												_insidePropDepth;		// Level of depth we are inside the "prop" tag, if any.
	/**
	 * Collects one map per response element whose href lies below the requested URL.
	 * directoryListingWithAttributes rebuilds it on each call.
	 */
	private ArrayList<HashMap<String, String>>	_directoryBucket;	// save once a response
	private StringBuilder								_xmlChars;			// save once a characters
	/**
	 * Per-response map, created when a DAV response opens. It is added to _directoryBucket only if
	 * it gained an href key.
	 */
	private HashMap<String, String>						_xmlBucket;			// save once for href size
	private HashMap<String, String>						_livePropBucket;		// save once for href size. Keyed with the local tag name (not the tag content).
	private HashMap<String, String>						_deadPropBucket;		// save once for href size. Keyed with the local tag name (not the tag content).
	/**
	 * Length of the URL-encoded path of the requested URL, used to cut that prefix off each
	 * encoded href.
	 */
	private int												_uriLength;
	/**
	 * Per-response status map for PROPPATCH parsing. It is stored under the response's href by
	 * reference, so later entries still land in it.
	 */
	private HashMap<String, Integer>					_proppatchResponsesBucket;
	private String												_proppatchStatKeyName;

	/** file header for file deserialization */
	private static String FILE_PREFIX_FOR_GET_RESPONSE = "getResponse";
	
	/** buffer length for file deserialization */
    private static int BUFFER_LENGTH_FOR_GET_RESPONSE = 8192;

    /** a http client which is shared by all requests */
	private static DefaultHttpClient _httpClient = null;
	/**
	 * Guards every read and replacement of _httpClient in httpClient, disconnect, clearSession and
	 * renewConnection.
	 */
	private static Object _lockObject = new Object();

	/** FMWebDAVRequestクラスコンストラクタ
	*/
	public FMWebDAVRequest() {
		// initializeMemberVariables sets _lockTable to null, so the table has to be assigned after
		// that call. The request methods that read it expect it to be non-null.
		this.initializeMemberVariables();
		this._lockTable = new HashMap<String, String>();
	}
	
	/** Construct DMWebDAVRequest with lock table specified */
	public FMWebDAVRequest(HashMap<String, String> locktable) {
		// The caller's map is kept as given, so lock tokens the caller adds later are seen by
		// later requests.
		this.initializeMemberVariables();
		this._lockTable = locktable;
	}
	
	/**
	 * Get singleton DefaultHttpClient object
	 * @return DefaultHttpClient
	 */
	private static DefaultHttpClient httpClient() {

	    // Creating the client once is guarded by the same lock that renewConnection,
	    // clearSession and disconnect use.
	    synchronized(_lockObject) {

			// Built on first use only. After disconnect sets it to null, the next call builds a
			// new one.
			if(_httpClient == null) {
				SchemeRegistry schreg = new SchemeRegistry();
				schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				schreg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

				HttpParams params = new BasicHttpParams();
				ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(
						params, schreg);
				// The same params object is shared by the connection manager and the client, so
				// the timeout that sendRequest later sets on the client params applies to all
				// requests.
				_httpClient = new DefaultHttpClient(connManager, params);
			}

			return _httpClient;
	    }
	}
	
	/** check if request has response or not
	*/
	public boolean hasResponse() {
		// In asynchronous mode this turns true once the worker thread finishes, whether it got a
		// response, an HTTP error or an exception.
		return this._hasResponse;
	}
	
	/** stop (abort) request
	 * 
	 * @return there is valid request or not
	 */
	public boolean abortRequest() {
		boolean ret = false;
		// Only a request that was built and has not finished can be aborted. The abort makes
		// execute throw inside the worker, and that exception is stored as _responseException.
		if(this._request != null && !this._hasResponse) {
			this._request.abort();
			ret = true;
		}
		return ret;
	}

	/** responseBytes getter
	*/
	public byte[] responseBytes() {
		return this._responseBytes;
	}

	/** responseFile getter
	*/
	public File responseFile() {
		return this._responseFile;
	}
	
	/** responseHeader getter
	*/
	public HashMap<String, String> responseHeader() {
		return this._responseHeader;
	}

	/** responceException getter
	*/
	public Exception responceException() {
		return this._responseException;
	}
	
	/** requestHeader getter
	*/
	public HashMap<String, String> requestHeader() {
		return this._requestHeader;
	}

	/** requestHeader Setter
	*/
	public void setRequestHeader(HashMap<String, String> value) {
		// The request methods add entries to this map, so it must not be null when one of them
		// runs.
		this._requestHeader = value;
	}
	
	/** timeoutInterval getter
	*/
	public int timeoutInterval() {
		return this._timeoutInterval;
	}
	
	/** timeoutInterval setter
	*/
	public void setTimeoutInterval(int value) {
		// Seconds. sendRequest multiplies it by 1000 for the connection timeout, so 300 gives
		// 300000 ms.
		this._timeoutInterval = value;
	}

	/** lockTimeoutInterval getter
	*/
	public int lockTimeoutInterval() {
		return this._lockTimeoutInterval;
	}
	
	/** lockTimeoutInterval setter
	*/
	public void setLockTimeoutInterval(int value) {
		this._lockTimeoutInterval = value;
	}
	
	/** liveProperties getter
	*/
	public HashMap<String, HashMap<String, String>> liveProperties() {
		return this._liveProperties;
	}
	
	/** liveProperties setter
	*/
	public void setLiveProperties(HashMap<String, HashMap<String, String>> value) {
		// propertiesListing replaces this map with a new one on each call.
		this._liveProperties = value;
	}
	
	/** deadProperties getter
	*/
	public HashMap<String, HashMap<String, String>> deadProperties() {
		return this._deadProperties;
	}
	
	/** deadProperties setter
	*/
	public void setDeadProperties(HashMap<String, HashMap<String, String>> value) {
		this._deadProperties = value;
	}

	/** appAuthKey getter
	*/
	public String appAuthKey() {
		return this._appAuthKey;
	}

	/** appAuthKey setter
	*/
	public void setAppAuthKey(String value) {
		this._appAuthKey = value;
	}
	
	/**
	 * Null until proppatchResponseListing has run. After that, each href maps to a map whose
	 * "status" key holds the parsed status code.
	 */
	public HashMap<String, HashMap<String,Integer>> proppatchResponses() {
		return this._proppatchResponses;
	}

	/** urlString getter
	*/
	public String urlString() {
		return this._urlString;
	}

	/** urlString setter
	*/
	public void setUrlString(String value) {
		this._urlString = value;
	}
	
	/** responseStatusCode getter
	*/
	public int responseStatusCode() {
		return this._responseStatusCode;
	}
	
	/**
	 *  username getter
	 *  
	 */
	public String username() {
		return this._username;
	}
	
	/**
	 *  username setter
	 *  
	 */
	public void setUsername(String value) {
		this._username = value;
		// Credentials reach the shared client only after both username and password are non-null,
		// so the two setters can be called in either order.
		if (this._username != null && this._password != null) {
			this.setCredentials();
		}
	}
	
	/**
	 *  password getter
	 *  
	 */
	public String password() {
		return this._password;
	}
	
	/**
	 *  password setter
	 *  
	 */
	public void setPassword(String value) {
		this._password = value;
		if (this._username != null && this._password != null) {
			this.setCredentials();
		}
	}
		
	public static void disconnect() {
		// This does nothing if no client was ever made or disconnect was already called. The
		// next httpClient() call builds a new one.
		synchronized(_lockObject) {
			if(_httpClient != null) {
				_httpClient.getConnectionManager().shutdown();
				_httpClient = null;
			}
		}
	}
	
	// 内部処理系
	/** initializeMemberVariables
	* 
	*/
	private void initializeMemberVariables(){
		_synchronous	 = true;
		
		this._requestHeader	= new HashMap<String, String>();
		this._responseHeader = new HashMap<String, String>();
		this._lockTable = null;
		
		_username = null;
		_password = null;
		
		_directoryBucket = null;
		
		// In seconds. These replace the field defaults of 0, because field initializers run before
		// the constructor body calls this method.
		_timeoutInterval = 300;			// seconds
		_lockTimeoutInterval = 600;		// seconds
	}
	
	public void setSynchronous(boolean synchronous) {
		// With false, each request method returns while the worker is still running, and the
		// response fields may still be empty.
		_synchronous = synchronous;
	}
	
	/**
	 * Set server credentials
	 */
	private void setCredentials() {
		// clean old credentials and set new
		Credentials credentials = new UsernamePasswordCredentials(_username, _password);
		// A null host and port -1 make the scope match any host and port. Because the client is
		// shared, these credentials are offered to every server any instance contacts.
		AuthScope scope = new AuthScope(null, -1);
		DefaultHttpClient httpClient = httpClient();
		httpClient.getCredentialsProvider().setCredentials(scope, credentials);
	}
	
	private String getUrlString(String url){
		return DmUtils.getUrlEncodedString(url);
	}

	private void sendRequest(DefaultHttpClient httpClient){
		// Clears the results of a previous request on this instance so that a failed call does not
		// leave stale values behind.
		this._responseStatusCode = 0;	// clear
		this._responseHeader.clear();
		this._responseBytes = null;
		this._hasResponse = false;
		this._responseException = null;
		
		HttpParams params = httpClient.getParams();
		// This changes the shared client's params, so the timeout of the most recent caller
		// applies to every request sent afterwards.
		HttpConnectionParams.setConnectionTimeout(params, this._timeoutInterval * 1000);
		// TODO: If get or put, gzip
		this._request.addHeader("Accept-Encoding", "identity");
		// add other headers
		if(this._requestHeader != null) {
    	    Set<String> keySet = this._requestHeader.keySet();
    	    for(String key : keySet) {
    	    	// Every entry in the map is sent, including ones put by earlier method calls on
    	    	// this instance, such as a Depth or If header.
    	    	this._request.addHeader(key, this._requestHeader.get(key));
    	    }			
		}

		// add app auth key
		if(this._appAuthKey != null) {
			this._request.addHeader("x-mmj-appcode", this._appAuthKey);
		}
		
		CmLog.debug("Method : %s", this._request.getMethod());
		CmLog.debug("URL : %s", this._request.getURI().toString());
		
		// The request runs on its own thread, and sendRequest either joins it or returns right
		// away, depending on _synchronous.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					
					// response size is unknown. (because of responseHandler)
					// TODO: check memory state
					if ("GET".equals(_request.getMethod())) {
						
						File result = httpClient.execute(_request, new ResponseHandler<File>() {
		
							@Override
							public File handleResponse(HttpResponse response)
									throws ClientProtocolException, IOException {
								// The status and headers are stored before the error check, so
								// they stay readable even when the handler throws for a status of
								// 400 or more.
								_responseStatusCode = response.getStatusLine().getStatusCode();
								Header[] headers = response.getAllHeaders();
								if(headers != null) {
									for(Header header : headers) {
										// HashMap keeps the last value when a header name repeats.
										_responseHeader.put(header.getName(), header.getValue());
									}
								}

								// The thrown exception leaves execute and is caught below, where
								// it is stored in _responseException; _responseFile is not
								// assigned on this path.
								if(_responseStatusCode >= 400) {
									throw new RuntimeException("Error in Http message sending. StatusCode:"
											+ Integer.toString(_responseStatusCode));
								}

								HttpEntity resultEntity = response.getEntity();

								if(resultEntity == null) {
									throw new RuntimeException("No response for GET.");
								}
								
								// deserialize result to a temp file
								BufferedInputStream inStream = null;
								BufferedOutputStream outStream = null;
								// The body is streamed to this temp file rather than held in
								// memory, and its File object becomes _responseFile.
								File tempFile = DmUtils.createTempFileWithPrefix(FILE_PREFIX_FOR_GET_RESPONSE,
										null);

								try { // ensure closing stream

									try {
										
										inStream = new BufferedInputStream(resultEntity.getContent());
										outStream = new BufferedOutputStream(new FileOutputStream(tempFile));
										
										byte[] buffer = new byte[BUFFER_LENGTH_FOR_GET_RESPONSE];
										int read = -1;
										// The loop stops when read returns -1. A read of 0 bytes
										// writes nothing and the loop goes on.
										while((read = inStream.read(buffer)) >= 0) {
											if(read > 0) {
												outStream.write(buffer, 0, read);
											}
										}
									} catch(Exception e) {
										// TODO: log
										_responseStatusCode = FMWebDAVConnectionError;
										// Any failure while copying turns into status 601 and an
										// exception, which reaches _responseException through the
										// outer catch.
										throw new RuntimeException("Contents download error.");
									}
									
									
								} finally {									
									// ensure closing
									if(outStream != null) {
										// The output is closed first so its buffer is flushed to
										// the file. Both streams are closed even when copying
										// fails.
										outStream.close();
									}
									if(inStream != null) {
										inStream.close();
									}
								}
								
								return tempFile;
							}

						});
						
						_responseFile = result;
												
					} else {
						byte[] result = httpClient.execute(_request, new ResponseHandler<byte[]>() {
		
							@Override
							public byte[] handleResponse(HttpResponse response)
									throws ClientProtocolException, IOException {
								_responseStatusCode = response.getStatusLine().getStatusCode();
								Header[] headers = response.getAllHeaders();
								if(headers != null) {
									for(Header header : headers) {
										_responseHeader.put(header.getName(), header.getValue());
									}
								}

								if(_responseStatusCode >= 400) {
									throw new RuntimeException("Error in Http message sending. StatusCode:"
											+ Integer.toString(_responseStatusCode));
								}

								HttpEntity resultEntity = response.getEntity();
								// A response without a body, such as the reply to HEAD, leaves
								// _responseBytes null.
								return (resultEntity == null) ? null : EntityUtils.toByteArray(resultEntity);
							}
		
						});
			
						_responseBytes = result;
					
					}
										
				} catch (Exception e) {
					CmLog.error("Http connection interruption : %s", e.getMessage());
					// The status code set before the failure stays in _responseStatusCode, so
					// callers can tell an HTTP error from a connection failure.
					_responseException = e;
					
				} finally {
					// Set in every outcome, which lets abortRequest and asynchronous callers tell
					// that the thread has finished.
					_hasResponse = true;
				}
			}
		});
		thread.start();
		
		if(this._synchronous) {
			try {
				// A join that is interrupted is only logged, and the method then returns while the
				// worker may still be running.
				thread.join();
			} catch (Exception e) {
				CmLog.debug("Thread  stopped : %s", e.getMessage());
			}
		}
	}

	/** createDirectory()
	 *  
	 */
    public FMWebDAVRequest createDirectory() {
        try {
        	DefaultHttpClient httpClient = httpClient();
            String urlString = getUrlString(this._urlString);
            this._request = new DmWebDAVMkcol(urlString);
            this._requestHeader.put("content-type", "application/xml");
            // Only a failure while the request is being built returns null. HTTP errors still
            // return this, with the status and exception fields set.
            sendRequest(httpClient);
            
        } catch (Exception e) {
        	CmLog.error("Unable to MKCOL to %s", this._urlString);
            return null;
        }
        return this;
    }
	
	/**
	 *  delete()
	 *
	 */
    public FMWebDAVRequest delete() {
        try {
        	DefaultHttpClient httpClient = httpClient();
            String urlString = getUrlString(this._urlString);
			this._request = new HttpDelete(urlString);
			this._requestHeader.put("content-type", "application/xml");
            sendRequest(httpClient);
            
        } catch (Exception e) {
        	CmLog.error("Unable to DELETE to %s", this._urlString);
            return null;
        }
        return this;
    }

    /**
     *  putData
     *  
     */
    public FMWebDAVRequest putData(byte[] data) {
        // A null array returns null and nothing is sent. An empty array is sent as a zero-length
        // PUT.
        if(data == null || data.length < 0) {
        	CmLog.debug("Data for http PUT is not specified or its length is negative value.");
            return null;
        }
    	
		DefaultHttpClient httpClient;
		try {
			httpClient = httpClient();
			String urlString = getUrlString(this._urlString);
			this._request = new HttpPut(urlString);
			
			this._requestHeader.put("content-type", "application/octet-stream");
		} catch (Exception e) {
			CmLog.error("Unable to PUT to %s", this._urlString);
			return null;
		}
		
		// 書き込み先に対するロックトークンがあれば指定する．
		String lockToken = this._lockTable.get(this._urlString);		
		// Looks up the lock token by the unencoded _urlString, so the table must be keyed the same
		// way. A token T is sent as the header If: (T).
		if (lockToken != null) {			
			String value = "(" + lockToken + ")";			
			this._requestHeader.put("If", value);
			// (<%@> <DAV:no-lock>) should be used if lockNull resource is assumed
		}

		// The byte array becomes the request body.
		try {
			((HttpPut) this._request)
					.setEntity(new ByteArrayEntity(data));
		} catch (Exception e) {
			CmLog.error("Unable to PUT data.");
			return this; // or null?
		}
		
		sendRequest(httpClient);

		return this;
	}

    /**
     *  putData
     *  
     */
    public FMWebDAVRequest putData(File file) {
        // A null file returns null and nothing is sent.
        if(file == null) {
        	CmLog.debug("File for http PUT is not specified.");
            return null;
        }
    	
		DefaultHttpClient httpClient;
		try {
			httpClient = httpClient();
			String urlString = getUrlString(this._urlString);
			this._request = new HttpPut(urlString);
			
			this._requestHeader.put("content-type", "application/octet-stream");
		} catch (Exception e) {
			CmLog.error("Unable to PUT to %s", this._urlString);
			return null;
		}
		
		// 書き込み先に対するロックトークンがあれば指定する．
		String lockToken = this._lockTable.get(this._urlString);		
		if (lockToken != null) {			
			String value = "(" + lockToken + ")";			
			this._requestHeader.put("If", value);
			// (<%@> <DAV:no-lock>) should be used if lockNull resource is assumed
		}

		// The file itself is the request body, with the content type application/octet-stream.
		try {
			((HttpPut) this._request)
					.setEntity(new FileEntity(file, "application/octet-stream"));
		} catch (Exception e) {
			CmLog.error("Unable to PUT data.");
			return this; // or null?
		}
		
		sendRequest(httpClient);

		return this;
	}
	
	/** get()
	 * 
	 */
    public FMWebDAVRequest get() {
        try {
    		DefaultHttpClient httpClient = httpClient();
            String urlString = getUrlString(this._urlString);
			this._request = new HttpGet(urlString);
            // sendRequest branches on the method name GET, so this request's body goes to
            // _responseFile and not to _responseBytes.
            this._requestHeader.put("content-type", "application/octet-stream");
            
            sendRequest(httpClient);
            
        } catch (Exception e) {
        	CmLog.error("Unable to GET to %s", this._urlString);
            return null;
        }
        return this;
    }
    
    /**
     * moveToDestinationURL()
     * 
     */
    public FMWebDAVRequest moveToDestinationURL(String destUrlString, boolean overwrite) {

    	DefaultHttpClient httpClient;
		try {
			httpClient = httpClient();
			String urlString = getUrlString(this._urlString);
			this._request = new DmWebDAVMove(urlString);
		} catch (Exception e) {
			CmLog.error("Unable to MOVE to %s", this._urlString);
			return null;
		}
		
		// Destination
		this._requestHeader.put("Destination", destUrlString);
		
		// overwrite
		this._requestHeader.put("Overwrite", overwrite ? "T" : "F");		
		
		// 移動元とDestinationのロックトークンを指定する．
		String lockToken = this._lockTable.get(this._urlString);
		// The If header lists the lock tokens in order: source first, then destination. With
		// tokens A and B it is (A)(B); with only one of them it is (A) or (B), and with neither it
		// is not sent.
		if (lockToken != null) {					
			String value;
			String destlockToken = this._lockTable.get(destUrlString);
			if (destlockToken != null) {			
				value = "(" + lockToken + ")(" + destlockToken + ")";
			} else {
				value = "(" + lockToken + ")";							
			}
			this._requestHeader.put("If", value);
			// (<%@> <DAV:no-lock>) should be used if lockNull resource is assumed
		} else {
			String destlockToken = this._lockTable.get(destUrlString);
			if (destlockToken != null) {			
				String value = "(" + destlockToken + ")";			
				this._requestHeader.put("If", value);
				// (<%@> <DAV:no-lock>) should be used if lockNull resource is assumed
			}
		}

		sendRequest(httpClient);
			
        return this;
    }

	/** head()
	 * 
	 */
    public FMWebDAVRequest head() {
        try {
    		DefaultHttpClient httpClient = httpClient();
            String urlString = getUrlString(this._urlString);
			// HEAD gets no body, so afterwards only the status and the response headers carry
			// information.
			this._request = new HttpHead(urlString);
            
            sendRequest(httpClient);
            
        } catch (Exception e) {
        	CmLog.error("Unable to HEAD to %s", this._urlString);
            return null;
        }
        return this;
    }
	
	/**
	 * propfind()
	 * @return
	 */
	public FMWebDAVRequest propfind() {
	    // Depth 0 asks about the resource itself only.
	    return fetchDirectoryListingWithDepth(0);
	}
	
	/**
     * fetchDirectoryListing()
     * @return
     */
	public FMWebDAVRequest fetchDirectoryListing() {
        // Depth 1 returns the collection plus its direct members.
        return fetchDirectoryListingWithDepth(1);
    }
	
    /**
     * fetchDirectoryListingWithDepth()
     * @return
     */
    public FMWebDAVRequest fetchDirectoryListingWithDepth(int depth) {
        return fetchDirectoryListingWithDepth(depth, "");
    }
    
	/**
	 * Fetch directory listing
	 * 
	 * @param depth
	 * @param extra
	 * @return
	 */
	public FMWebDAVRequest fetchDirectoryListingWithDepth(int depth,
			String extra) {
		// A null extra is treated as empty, so the request body holds just allprop.
		if (extra == null) {
			extra = "";
		}

		DefaultHttpClient httpClient;
		String urlString;
		try {
			httpClient = httpClient();
			urlString = getUrlString(this._urlString);
			this._request = new DmWebDAVPropfind(urlString);
		} catch (Exception e) {
			CmLog.error("Unable to PROPFIND to %s", this._urlString);
			return null;
		}

		// スキーム部を除いたURLをUTF-8エンコードした長さを，hrefの解析用に保持する．
		urlString = this._urlString;
		// The scheme and host are cut so only the path is kept. The href parser in
		// endElement cuts the same way, so both encoded lengths line up.
		urlString = pathPart(urlString);
		try {
			this._uriLength = URLEncoder.encode(urlString, "UTF-8").length();
		} catch (Exception e) {
			CmLog.error("Unable to encode %s", urlString);
			return null;
		}

		// Depth 0 and 1 are sent as written, while any value above 1 becomes infinity; for
		// example, 3 gives Depth: infinity.
		if (depth > 1) {
			this._requestHeader.put("Depth", "infinity");
		} else {
			this._requestHeader.put("Depth", ("" + depth));
		}

		this._requestHeader.put("content-type", "application/xml");

		// Need to indicate allprops, or server currently won't return dead properties!

		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"
				+ "<D:propfind xmlns:D=\"DAV:\"><D:allprop/>" + extra
				+ "</D:propfind>";
		// The extra fragment sits inside propfind after allprop and becomes part of the body.
		try {
			((DmWebDAVPropfind) this._request).setEntity(new StringEntity(xml));
		} catch (Exception e) {
			CmLog.error("Unable to set xml fragment for PROPFIND.");
			return this; // or null?
		}

		sendRequest(httpClient);

		return this;
	}
	
	/**: proppatchWithString
	 */
	public FMWebDAVRequest proppatchWithString(String setProperties, String removeProperties) {
		DefaultHttpClient httpClient;
		try {
			httpClient = httpClient();
			String urlString = getUrlString(this._urlString);
			this._request = new DmWebDAVProppatch(urlString);
		} catch (Exception e) {
			CmLog.error("Unable to PROPPATCH to %s", this._urlString);
			return null;
		}
		
		// 書き込み先に対するロックトークンがあれば指定する．
		String lockToken = this._lockTable.get(this._urlString);		
		if (lockToken != null) {			
			String value = "(" + lockToken + ")";			
			this._requestHeader.put("If", value);
			// (<%@> <DAV:no-lock>) should be used if lockNull resource is assumed
		}

		this._requestHeader.put("content-type", "application/xml");

		// A null argument is treated as empty, which still sends an empty set or remove block.
		String setProps = setProperties != null ? setProperties : "";
		String removeProps = removeProperties != null ? removeProperties : "";
		// The V prefix is bound to the ZenviTec namespace, so property elements passed in with a
		// V: prefix become dead properties in that namespace.
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"
				+ "<D:propertyupdate xmlns:D=\"DAV:\" xmlns:V=\"" + FMWebDAVRequest.ZenviTecStorageNSURI + "\">"
				+ "<D:set><D:prop>"
				+ setProps
				+ "</D:prop></D:set><D:remove><D:prop>"
				+ removeProps
				+ "</D:prop></D:remove>"
				+ "</D:propertyupdate>";
		
		CmLog.debug("String for proppatch : %s", xml);
		
		try {
			((DmWebDAVProppatch) this._request).setEntity(new StringEntity(xml));
		} catch (Exception e) {
			CmLog.error("Unable to set xml fragment for PROPFIND.");
			return this; // or null?
		}

		sendRequest(httpClient);

		return this;
	}
	
	/**: proppatch
	 */
	public FMWebDAVRequest proppatch(
			HashMap<String, String> setProperties, 
			ArrayList<String> removeProperties)
	{
		// Both arguments must be non-null. Example: the entry syncUpdate=12.5 becomes
		// <V:syncUpdate>12.5</V:syncUpdate>, and the name create in the remove list becomes
		// <V:create/>. Keys and values are inserted as written, so the caller supplies valid XML
		// text.
		StringBuilder setString = new StringBuilder();
		StringBuilder removeString = new StringBuilder();
		
		Iterator<String> setIterator = setProperties.keySet().iterator();
		while (setIterator.hasNext()) {
			String key = setIterator.next();
			String value = setProperties.get(key);
			setString.append("<V:" + key + ">" + value + "</V:" + key + ">");
		}
		
		Iterator<String> removeIterator = removeProperties.iterator();
		while (removeIterator.hasNext()) {
			String key = removeIterator.next();
			removeString.append("<V:" + key + "/>");
		}
		
		// A null from proppatchWithString is not passed on; this method always returns this.
		this.proppatchWithString(setString.toString(), removeString.toString());
		return this;
	}
	
	/** lockResource()
	 *   Wrapper for lockResource:depth:
	 */
	public FMWebDAVRequest lockResource() {
	    // Mode 2 is FMWebDAVLockModeExclusive, with depth 0.
	    return lockResource(2, 0);
	}
	
	/** lockResource()
	 *   Wrapper for lockResource:depth:
	 */
	public FMWebDAVRequest lockResource(int mode) {
	    return lockResource(mode, 0);
	}	
	
	/** */
	public FMWebDAVRequest lockResource(int mode, int depth) {
	    // 未実装 : 常に成功として扱う．
	    this._responseStatusCode = 200;
	    
	    return this; // or null?
	}
	
	/** unlockResource()
	*/
	public FMWebDAVRequest unlockResource() {
	    // 未実装 : 常に成功として扱う．
	    this._responseStatusCode = 200;
	    
	    return this; // or null?
	}
	
	/**
	 *  get Directory listing
	 *
	 *
	 */
	public ArrayList<String> directoryListing() {
		// Gives only the href names relative to the requested URL, in response order. It returns
		// an empty list, not null, when there is no body.
		ArrayList<String> ret = new ArrayList<String>();
		ArrayList<HashMap<String, String>> attrs = this.directoryListingWithAttributes();
		if (attrs != null) {
			for(HashMap<String, String> map : attrs) {
				String href = map.get("href");
				if(href != null) {
					ret.add(href);
				}
			}
		}
		return ret;
	}

	/*
	 * getDirectoryListingWithAttributes()
	 *
	 * hrefだけが取れるのでは弱いのでgetlastmodified（最終更新日），
	 * getcontenttype（コンテンツタイプ）も取れるようにしたい．
	 *
	 * @return
	 */
	public ArrayList<HashMap<String, String>> directoryListingWithAttributes() {
		// Needs the bytes of a non-GET request, usually fetchDirectoryListing; after a GET the
		// body lies in _responseFile, so this returns null.
		if(this._responseBytes ==  null) {
			return null;
		}
		// This state decides which branch the SAX callbacks take, so it must be set before
		// parseXml.
		this._parseState = FMWebDAVDirectoryListing;
		this._directoryBucket = new ArrayList<HashMap<String, String>>(); // Dive into parser
		this.parseXml(this._responseBytes);
		
		return this._directoryBucket;
	}

	/** propertiesListing(setver response from FMWebDAVRequest.propfind()) :
	 	返ってきたリクエスト結果からliveProperties/deadProperties にパースする．
	*/
	public void propertiesListing() {
		this._parseState = FMWebDAVPropertiesListing;
		// The buckets created for each response are put into these maps by reference once the href
		// is read, so properties parsed afterwards still reach them.
		this._liveProperties = new HashMap<String, HashMap<String, String>>();	// This is the big object we are parsing into
		this._deadProperties = new HashMap<String, HashMap<String, String>>();	// This is the other big object we are parsing into
		this._insidePropDepth = 0;	// Not inside any properties yet.
		if (_responseBytes != null) {
			this.parseXml(_responseBytes);	// PARSE: The parser will write the props in as it finds them.
			
			// 小数点のカンマをピリオドに置き換える．
			Set<String> resources = _deadProperties.keySet();
			// Only the values create, lastSyncedRevision and syncUpdate are normalised; for
			// example, 1234,5 becomes 1234.5. Other dead properties keep their commas.
			for (String resource : resources) {
				HashMap<String, String> dic = _deadProperties.get(resource);
				if (dic != null) {
					String value = dic.get(DEAD_PROPERTY_CREATE);
					if (value != null && value.indexOf(DECIMAL_POINT_COMMA) >= 0) {
						value = value.replace(DECIMAL_POINT_COMMA, DECIMAL_POINT_PERIOD);
						dic.put(DEAD_PROPERTY_CREATE, value);
					}
					value = dic.get(DEAD_PROPERTY_LASTSYNCEDREVISION);
					if (value != null && value.indexOf(DECIMAL_POINT_COMMA) >= 0) {
						value = value.replace(DECIMAL_POINT_COMMA, DECIMAL_POINT_PERIOD);
						dic.put(DEAD_PROPERTY_LASTSYNCEDREVISION, value);
					}
					value = dic.get(DEAD_PROPERTY_SYNCUPDATE);
					if (value != null && value.indexOf(DECIMAL_POINT_COMMA) >= 0) {
						value = value.replace(DECIMAL_POINT_COMMA, DECIMAL_POINT_PERIOD);
						dic.put(DEAD_PROPERTY_SYNCUPDATE, value);
					}
				}
			}
		}
	}
	
	/**: */
	public void proppatchResponseListing() {
		// After parsing, _proppatchResponses maps each href to the status code read from its
		// propstat.
		this._parseState = FMWebDAVProppatchResponsesListing;
		this._proppatchResponses = new HashMap<String, HashMap<String, Integer>>();
		this._insidePropDepth = 0;
		if (_responseBytes != null) {
			this.parseXml(_responseBytes);	// PARSE: The parser will write the props in as it finds them.
		}
	}

	/** responseString()
	 * サーバレスポンスを導出する
	 * @return
	 */
	public String responseString() {
		// The bytes are decoded with the platform default charset, not the charset the server
		// declared.
		return _responseBytes == null ? null : new String(_responseBytes, 0, _responseBytes.length);
	}

	/**: parseXml (from nonspecific xml string) */
	private void parseXml(byte[] xml) {
	    SAXParserFactory factory = SAXParserFactory.newInstance();
	    // Namespace awareness makes the callbacks receive local names and the DAV: namespace URI,
	    // which isDAVElement compares against.
	    factory.setNamespaceAware(true);
	    
	    InputStream is = new ByteArrayInputStream(xml);
	    
	    try {
	        SAXParser parser = factory.newSAXParser();
	        XMLReader reader = parser.getXMLReader();
	        // do not resolve external entities
	        try {
	            // A parser that rejects these features throws, and the empty catch lets parsing
	            // continue with its default settings.
	            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        } catch(Exception e) {
	            // feature not supported by this parser
	        }
	        // This object itself receives the callbacks, so the results land in its fields
	        // according to _parseState.
	        reader.setContentHandler(this);
	        InputSource source = new InputSource(is);
	        // A parse error or a thrown callback exception is logged here and ends parsing, but
	        // whatever the callbacks stored up to that point remains.
	        reader.parse(source);
		} catch(Exception e) {
		    // TODO : log
		    CmLog.error("Unable to parse xml.");
		} finally {
		    try {
		        is.close();
		    } catch(Exception e) {
		        // TODO: log
		    }
		}
	}
	
	/*
	 * @param namespaceURI
	 * @param elementName
	 * @param qName
	 * @param attributes
	 */
	@Override
	public void startElement(String namespaceURI, String elementName, String qName, Attributes attributes) {
		// Emptied at each start tag, so endElement sees only the text that came after the most
		// recent start tag.
		if(_xmlChars == null) {
			_xmlChars = new StringBuilder("");
		}
		_xmlChars.setLength(0);
		if (this._parseState == FMWebDAVDirectoryListing) {
			if (isDAVElement(elementName, namespaceURI, "response")) {
				this._xmlBucket = new HashMap<String, String>(); // Create the bucket for parsing
			}
		} else if (this._parseState == FMWebDAVPropertiesListing) {
			// Inside prop each start tag goes one level deeper. The prop element itself then sets
			// the depth to 1.
			if (this._insidePropDepth > 0) {
				this._insidePropDepth++;
			}
			if (isDAVElement(elementName, namespaceURI, "response")) {
				this._livePropBucket = new HashMap<String, String>(); // Create the buckets for parsing
				this._deadPropBucket = new HashMap<String, String>(); // Create the buckets for parsing
			} else if (isDAVElement(elementName, namespaceURI, "prop")) {
				this._insidePropDepth = 1;
			}
		} else if (this._parseState == FMWebDAVProppatchResponsesListing) {
			if (this._insidePropDepth > 0) {
				this._insidePropDepth++;
			}
			if (isDAVElement(elementName, namespaceURI, "response")) {
				this._proppatchResponsesBucket = new HashMap<String, Integer>(); // Create the buckets for parsing
			} else if (isDAVElement(elementName, namespaceURI, "prop")) {
				this._insidePropDepth = 1;
			} else if (isDAVElement(elementName, namespaceURI, "status")) {
				// A status element is treated like prop, so the depth drops back to 0 when it
				// ends.
				this._insidePropDepth = 1;
			}
		}
	}

	/**
	 * @param namespaceURI
	 * @param elementName
	 * @param qName
	 */
	@Override
	public void endElement(String namespaceURI, String elementName, String qName) {
		if (this._parseState == FMWebDAVDirectoryListing) {
			// The href is reduced to its path and encoded the same way as _uriLength, so both
			// lengths are measured in the same units.
			if (isDAVElement(elementName, namespaceURI, "href")) {
				String hrefString = _xmlChars.toString();
				// TODO:エンコード処理は acceptable_uris
				hrefString = pathPart(hrefString);
				try {
					hrefString = URLEncoder.encode(hrefString, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					CmLog.warn("Unable to encode by UTF-8");
				}

				// 要求URLより長いhrefから，要求URL以降の部分を取り出す．
				if (hrefString.length() >= this._uriLength) {
					if (hrefString.toString().startsWith("http")) {}
					// The uri key keeps the raw href text, while the href key, set below, keeps
					// the decoded name relative to the request.
					if (hrefString.length() > 0) {
						this._xmlBucket.put(this.FMWebDAVURIKey, _xmlChars.toString());
					}
					// Example: with _uriLength 16, the encoded href %2Fdav%2Fdocs%2Fa.txt gives
					// a.txt. The requested collection's own href gives an empty string and gets no
					// href key.
					String lastBit = hrefString.substring(_uriLength);
					if (lastBit.length() > 0) {
						try {
							lastBit = URLDecoder.decode(lastBit, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							CmLog.warn("Unable to decode by UTF-8");
						}
						this._xmlBucket.put(this.FMWebDAVHREFKey, lastBit);
					}
					
				}

			} else if (isDAVElement(elementName, namespaceURI, "creationdate")
					|| isDAVElement(elementName, namespaceURI,
							"modificationdate")) {
				// The key is the element's local name, such as creationdate or getlastmodified.
				this._xmlBucket.put(elementName, _xmlChars.toString());
			} else if (isDAVElement(elementName, namespaceURI, "getlastmodified")) {
				this._xmlBucket.put(elementName, _xmlChars.toString());
			} else if (isDAVElement(elementName, namespaceURI, "getetag") && _xmlChars.length() > 0) {
				this._xmlBucket.put(this.FMWebDAVETagKey, _xmlChars.toString());
			} else if (isDAVElement(elementName, namespaceURI, "getcontenttype")) {
				this._xmlBucket.put(this.FMWebDAVContentTypeKey, _xmlChars.toString());
			} else if (isDAVElement(elementName, namespaceURI, "response")) {
				// A response without an href key, such as the requested collection itself or an
				// href shorter than the request path, is left out of the listing.
				if (this._xmlBucket.containsKey("href")) {
					this._directoryBucket.add(this._xmlBucket);
				}
				this._xmlBucket = null;
			}
		} else if (this._parseState == FMWebDAVPropertiesListing) {
			if (this.isDAVElement(elementName, namespaceURI, "prop")) {
				this._insidePropDepth = 0;
			} else if (this.isDAVElement(elementName, namespaceURI, "href") && _xmlChars.length() > 0) {
				String key = _xmlChars.toString();
				// Keyed by the raw href text. The current response's buckets are stored by
				// reference and filled later as the prop children end.
				this._liveProperties.put(key, _livePropBucket);
				this._deadProperties.put(key, _deadPropBucket);
			} else if (this._insidePropDepth == 2) {
				// A direct child of prop is stored by its namespace: DAV: goes to the live bucket
				// and the ZenviTec namespace to the dead bucket, while other namespaces are
				// ignored.
				if (isDAVNamespaceURI(namespaceURI)) {
					this._livePropBucket.put(elementName, _xmlChars.toString());
				} else if (isZenviTecPropNamespaceURI(namespaceURI)) {
					this._deadPropBucket.put(elementName, _xmlChars.toString());
				}
			} else if (this.isDAVElement(elementName, namespaceURI, "response")) {
				this._livePropBucket = null;
				this._deadPropBucket = null;
			}			
			// This undoes the increment from the matching startElement. When prop ends, the depth
			// has already been set to 0.
			if (this._insidePropDepth > 0) {
				this._insidePropDepth--;
			}
		} else if (this._parseState == FMWebDAVProppatchResponsesListing) {
			if (this.isDAVElement(elementName, namespaceURI, "prop")) {
				this._insidePropDepth = 0;
			}
			if (this.isDAVElement(elementName, namespaceURI, "status")) {
				this._insidePropDepth = 0;
				String[] list = _xmlChars.toString().split(" "); // Status lines look like "HTTP/1.1 200 OK"
				// Example: HTTP/1.1 200 OK splits into three parts, and the second, 200, is stored
				// under the key status. Each later status in the same response replaces the
				// earlier one. A part that is not a number throws, which stops parsing in
				// parseXml.
				if (list.length > 1) {
					String statusCode = list[1]; // Should get the status code in the middle
					this._proppatchResponsesBucket.put(elementName, Integer.parseInt(statusCode));
				}
			} else if (this.isDAVElement(elementName, namespaceURI, "href") && _xmlChars.length() > 0) {
				String key = _xmlChars.toString();
				// The response's status map is stored by reference, so a status parsed after the
				// href still reaches it.
				this._proppatchResponses.put(key, _proppatchResponsesBucket);
			} else if (this._insidePropDepth == 2) {
				// Records the local name of the most recent ZenviTec property that ended directly
				// inside prop.
				if (isZenviTecPropNamespaceURI(namespaceURI)) {
					this._proppatchStatKeyName = elementName;
				}
			} else if (this.isDAVElement(elementName, namespaceURI, "response")) {
			}
			if (this._insidePropDepth > 0) {
				this._insidePropDepth--;
			}
		}
	}
	
	/**
	 * @param ch
	 * @param start
	 * @param length
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		// A single text node may arrive over several calls, so the pieces are appended instead of
		// replacing each other.
		_xmlChars.append(ch, start, length);
	}
	

	// Helper methods

	private static String pathPart(String s) {
		int pos = s.indexOf("://");
		if (pos >= 0) {
			int slash = s.indexOf('/', pos + 3);
			s = (slash >= 0) ? s.substring(slash) : "/";
		}
		return s;
	}

	private boolean isDAVElement(String element, String namespaceURI, String elementName) {
		// Both the local name and the DAV: namespace must match, so an element with the same name
		// in another namespace is not mistaken for a WebDAV element.
		return (element != null && element.equals(elementName)
				&& (namespaceURI != null && namespaceURI.equals(this.WebDAVNSURI)));
	}

	private boolean isDAVNamespaceURI(String namespaceURI) {
		return (namespaceURI != null && namespaceURI.equals(this.WebDAVNSURI));
	}

	private boolean isZenviTecPropNamespaceURI(String namespaceURI) {
		return (namespaceURI != null && namespaceURI.equals(FMWebDAVRequest.ZenviTecStorageNSURI));
	}	
	
	private String WebDAVNSURI = "DAV:";
	
	private byte[]	_responseBytes = null;
	private File    _responseFile = null;
	private boolean	_hasResponse = false;
	private Exception	_responseException = null;

	private HashMap<String, String>	_requestHeader = null;
	
	/**
	 * These zero and null defaults apply only until initializeMemberVariables and the constructor
	 * replace them.
	 */
	private int	_timeoutInterval = 0;
	private int	_lockTimeoutInterval = 0;
	
	private HashMap<String, String>	_lockTable = null;
	private String				_appAuthKey = null;
	private String				_urlString = null;
	
	/**
	 * Replaced by each request method. abortRequest acts on the request that was built most
	 * recently.
	 */
	private HttpRequestBase		_request = null;
	
	/**
	 * Clear all cookies
	 */
	public static void clearSession() {
		
		synchronized(_lockObject) {
			
			// The cookies are removed from the shared client, so every instance's next request
			// starts without a session.
			if(_httpClient != null) {
				_httpClient.getCookieStore().clear();
			}
		
		}
		
	}
	
	/**
	 * Renew http connection
	 */
	public static void renewConnection() {
		
		synchronized(_lockObject) {
			
			if(_httpClient != null) {
				
				// renew connection manager, keeping cookies
	    		SchemeRegistry schreg = new SchemeRegistry();
	    		schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    		schreg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

	    		HttpParams params = new BasicHttpParams();
	    		ThreadSafeClientConnManager connManager
	    		    = new ThreadSafeClientConnManager(params, schreg);
	    		
	    		// Only the cookies are carried over: the new client starts with fresh params, so
	    		// the timeout and credentials set by earlier calls are not applied to it until set
	    		// again.
	    		CookieStore cookieStore = _httpClient.getCookieStore(); 
	    		_httpClient = new DefaultHttpClient(connManager, params);
	    		List<Cookie> cookies = cookieStore.getCookies();
	    		for(Cookie cookie : cookies) {
	    			_httpClient.getCookieStore().addCookie(cookie);
	    		}
            }
		}

	}
	
}
