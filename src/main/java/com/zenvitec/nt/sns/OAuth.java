/*
 * Builds OAuth 1.0 HMAC-SHA1 Authorization headers and uses them to upload the current page of a
 * document to Tumblr as a photo. sendImage(NtDocument) shows a progress dialog and starts a signed
 * GET of the user info. This object is the callback, so that result returns to onPostExecute.
 * There the user name is read, and sendImage(String) renders the page and starts a signed
 * multipart POST. Its result comes back to onPostExecute as well. The tasks share apiUrl, reqparam
 * and statusCode. statusCode is written on background threads and read when each task finishes.
 */
package com.zenvitec.nt.sns;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.RejectedExecutionException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuth implements OAuthTaskCallBack {
	/**
	 * The %s in TumblrApiPost takes the user name read from the user-info response, and both URLs
	 * pass through tumblrURL before use.
	 */
	private static String TumblrApiUserInfo = "https://api.tumblr.com/v2/user/info";
	private static String TumblrApiPost = "https://api.tumblr.com/v2/blog/%s.tumblr.com/post";
	private static String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static String CONSUMER_KEY_SECRET = "YOUR_CONSUMER_SECRET";
	private String keyToken;
	private String keySecret;
	private String apiUrl;
	/**
	 * A TreeMap keeps the parameters sorted by key, and GetAuthHeader joins them in this order to
	 * build the signature base string.
	 */
	private TreeMap<String, String> reqparam;
	/**
	 * Holds only the parameters added through AddParam, without the oauth_ entries.
	 */
	private HashMap<String, String> subParam;
	/**
	 * The same algorithm name serves both the key spec and the Mac lookup in encrypt.
	 */
	static String SHA = "HmacSHA1";

	OAuth() {
	}

	/**
	 * Tumblr の URL のホストを設定 DevTumblrServer(末尾は/)に置き換える。未設定なら URL のまま。
	 */
	static String tumblrURL(String url) {
		String server = NtUserDefaults.getInstance().getStringValue(NtUserDefaultsConstants.Keys.DEV_TUMBLR_SERVER, null);
		return server == null ? url : server + url.substring(url.indexOf('/', "https://".length()) + 1);
	}

	/**
	 * Seeds reqparam with the fixed oauth_ entries. oauth_token is added only when a token is
	 * given, and ClearParam rebuilds the same set.
	 */
	public OAuth(String apiurl, String method, String token, String secret) {
		apiUrl = apiurl;
		keyToken = token;
		keySecret = secret;
		subParam = new HashMap<String, String>();
		reqparam = new TreeMap<String, String> ();
		reqparam.put("oauth_consumer_key",CONSUMER_KEY.toString());
		if ( keyToken != null ) {
			reqparam.put("oauth_token", keyToken.toString());
		}
		reqparam.put("oauth_signature_method","HMAC-SHA1");
		reqparam.put("oauth_version","1.0");
	}
	/**
	 * Added pairs are signed together with the oauth_ entries. A duplicate key replaces the
	 * earlier value in both maps.
	 */
	public void AddParam(String key, String val) {
		reqparam.put(key, val);
		subParam.put(key, val);
	}
	/**
	 * Restores the constructor's starting entries and also drops any nonce and timestamp left in
	 * reqparam by an earlier GetAuthHeader call.
	 */
	public void ClearParam() {
		reqparam.clear();
		subParam.clear();
		reqparam.put("oauth_consumer_key",CONSUMER_KEY.toString());
		if ( keyToken != null ) {
			reqparam.put("oauth_token", keyToken.toString());
		}
		reqparam.put("oauth_signature_method","HMAC-SHA1");
		reqparam.put("oauth_version","1.0");
	}

	/**
	 * Returns the header value, or null if a signing exception is caught. Each call puts a new
	 * nonce and timestamp into reqparam, replacing the previous pair.
	 */
	public String GetAuthHeader(String url, String method) {
		try {
			Date now = new Date();
			// Integer division of milliseconds truncates to whole seconds, so 5,999 ms gives "5".
			String timestamp = String.valueOf(now.getTime()/1000);
			Random rnd = new Random();
			// The nonce lies in the range 0 to 999,999,999.
			int Nonce = rnd.nextInt(1000000000);
			String nonce = String.valueOf(Nonce);
			// パラメータにノンスとタイムスタンプ情報を追加
			reqparam.put("oauth_nonce", nonce);
			reqparam.put("oauth_timestamp", timestamp);
			String SigBaseStringParams = "";
			boolean first = true;
			// Pairs are joined as key=value with & between them, in key order, so
			// oauth_consumer_key comes before oauth_nonce.
			Iterator it = reqparam.keySet().iterator();
			while(it.hasNext()) {
				String key = (String)it.next();
				if ( !first) {
					SigBaseStringParams = SigBaseStringParams + "&";
				}
				SigBaseStringParams = SigBaseStringParams + key + "=" + reqparam.get(key);
				first = false;
			}
			// Encoding the joined string turns its separators into escapes, so a=b&c=d becomes
			// a%3Db%26c%3Dd inside the base string.
			String SigBaseString = method + "&"  +  URLEncoder.encode(url, "UTF-8") 
			+ "&" + URLEncoder.encode(SigBaseStringParams, "UTF-8");
			// With no token secret, the key ends in a bare &.
			String secret = CONSUMER_KEY_SECRET + "&";
			if ( keySecret != null ) {
				secret = secret + keySecret;
			}
			// The Base64 signature can contain +, / and =, so it is URL-encoded before it goes
			// into the quoted header field.
			String Signature = URLEncoder.encode(encrypt(SigBaseString, secret), "UTF-8");
			// The nonce and timestamp written here are the same values that were signed above.
			String DataToPost = "OAuth ";
			DataToPost += "oauth_consumer_key=\"" + CONSUMER_KEY.toString() + "\",";
			if ( keyToken != null ) {
				DataToPost += "oauth_token=\"" + keyToken + "\",";
			}
			DataToPost += "oauth_signature_method=\"HMAC-SHA1\",";
			DataToPost += "oauth_signature=\"" + Signature + "\",";
			DataToPost += "oauth_timestamp=\"" + timestamp + "\",";
			DataToPost += "oauth_nonce=\"" + nonce + "\",";
			DataToPost += "oauth_version=\"1.0\"";
			return DataToPost;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Computes HMAC-SHA1 over the string's bytes in the default charset and Base64-encodes the
	 * result. Flag 0 is Base64.DEFAULT, which turns the 20-byte digest into 28 characters plus a
	 * trailing line break, and trim removes that break.
	 */
	public static String encrypt(String originalString, String secretKey) throws NoSuchAlgorithmException,
	NoSuchPaddingException,
	InvalidKeyException,
	IllegalBlockSizeException,
	BadPaddingException {
		SecretKeySpec sk = new SecretKeySpec(secretKey.getBytes(), SHA);
		Mac mac = null;
		try {
			mac = Mac.getInstance(SHA);
			mac.init(sk);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}	
		return Base64.encodeToString(mac.doFinal(originalString.getBytes()),0).trim();
	}
	/**
	 * Resets statusCode, then sends data as a form-encoded POST body to apiUrl. The result goes to
	 * the given callback rather than to this object.
	 */
	public void doLogin(final String data, OAuthTaskCallBack callback) {
		statusCode = NetError.Unknown;
		OAuthLoginTask task = new OAuthLoginTask(callback);
		task.execute(new String[] { data }); 
	}

	/**
	 * Keeps the document for the later POST step and shows a non-cancelable dialog on the current
	 * activity. The dialog stays up until onPostExecute gets a result it cannot continue from.
	 */
	public void sendImage(NtDocument doc) {
		_doc = doc;
		final Context context = UiCurrentActivityManager.getInstance().getCurrentActivity();
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getResources().getString(R.string.Tumblr_Send_Wait_Message));
		progressDialog.setCancelable(false);
		progressDialog.show();
		statusCode=OAuth.NetError.Unknown;
		final OAuthGetTask task = new OAuthGetTask(this);
		try {	
			// If the pool rejects the task, one retry is posted to the shared handler after 500
			// ms. A second rejection or an IllegalStateException is ignored.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tumblrURL(TumblrApiUserInfo));
		} catch (RejectedExecutionException e) {
			Handler handler=CmTaskManager.getInstance().getHandler();
			final Runnable job =new Runnable() {
				@Override
				public void run() {
					try {
						new OAuthGetTask(OAuth.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tumblrURL(TumblrApiUserInfo));
					}catch(RejectedExecutionException  e1) {
					}catch(IllegalStateException e2) {
					}
				}
			};
			handler.postDelayed(job, 500);  									
		}			
	}
	public static enum NetError {
		NetworkError,
		Unauthorized,
		Unknown,
		Success
	};
	/**
	 * Each send step resets this to Unknown, and the task threads then set it from the HTTP
	 * outcome.
	 */
	public NetError statusCode = NetError.Unknown;
	ProgressDialog progressDialog;
	NtDocument _doc;
	/**
	 * Blog name from the user-info response, used to build the post URL.
	 */
	String _name;
	/**
	 * Receives the results of both the GET and the POST tasks.
	 */
	@Override
	public void onPostExecute(String res) {

		// Becomes true only once a POST has been started, and this keeps the dialog open.
		boolean tuzuku = false;
		if ( res != null ) {
			try {
				// The POST result is the response code as text, such as "201", not a JSON object.
				// The parse therefore throws, and control falls through to the closing branch.
				JSONObject responce = new JSONObject(res);
				JSONObject user = responce.getJSONObject("response").getJSONObject("user");
				_name = user.getString("name");
				if ( _name.length() > 0 ) {
					tuzuku = true;
					sendImage(tumblrURL(String.format(TumblrApiPost, _name)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// A null result, a JSON error, an empty name or the end of the POST all close the dialog
		// here and report statusCode.
		if ( tuzuku == false && progressDialog != null) {
			if ( progressDialog.isShowing() == true  ) {
				try  {
					progressDialog.dismiss();
				} catch ( Exception e ) {
					
				}
			}
			progressDialog = null;	
			TumblrUtils.message(statusCode);
		}
	}
	/**
	 * Needs _doc to have been set by sendImage(NtDocument).
	 */
	void sendImage(String uri) {
		ClearParam();
		// These two pairs are signed here and are also written as form fields in OAuthPostTask.
		AddParam("type","photo");
		AddParam("tags","noteanytime");
		NtPageController cpage = _doc.getMainSheet().getCurrentPage();
		float scale;
		NtUserDefaults _defaults	= NtUserDefaults.getInstance();
		//CMタグ[_defaults]に格納されている画像生成時の解像度の値を取得。
		boolean genHD = _defaults == null || _defaults.getBoolValue("GenerateHDImage",true);
		final boolean isPrivate = _doc.isPrivate();
		if (genHD)	{	
			scale = 2;	
		} else {	
			scale = 1; 
		}
		final Bitmap img = cpage.takeSnapshot(scale,isPrivate);
		final OAuthPostTask task = new OAuthPostTask(this);
		statusCode=OAuth.NetError.Unknown;
		// Must be set before the task runs, because both the POST and its signature read apiUrl.
		apiUrl = uri;
		try {	
			// Uses the same single delayed retry on rejection as sendImage(NtDocument).
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, img);
		} catch (RejectedExecutionException e) {
			Handler handler=CmTaskManager.getInstance().getHandler();
			final Runnable job =new Runnable() {
				@Override

				public void run() {
					try {
						new OAuthPostTask(OAuth.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, img);
					}catch(RejectedExecutionException  e1) {
					}catch(IllegalStateException e2) {
					}
				}
			};
			handler.postDelayed(job, 500);  									
		}
	}
	/**
	 * Posts the bitmap as multipart/form-data to apiUrl. Returns the HTTP response code as text,
	 * or null if the connection throws.
	 */
	private class OAuthPostTask extends AsyncTask<Bitmap, Void, String> {
		Boolean error = false;
		String errorMessage = null;
		OAuthTaskCallBack _callback;
		private String mBoundary;
		private static final String twohyphens = "--";
		private static final String end = "\r\n";
		private static final String dq ="\"";
		public OAuthPostTask(OAuthTaskCallBack callback) {
			this._callback = callback;
		}

		@Override
		protected String doInBackground(Bitmap... data) {
			String responceMessage =null;
			DataOutputStream os = null;
			try {
				URL url = new URL(apiUrl);
				// The boundary comes from the current milliseconds, for example *****1234*****.
				mBoundary = "*****"+Long.toString(System.currentTimeMillis())+"*****";
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				// Signing runs on the background thread and writes a new nonce and timestamp into
				// the shared reqparam.
				conn.setRequestProperty("Authorization",GetAuthHeader(apiUrl,"POST"));
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+mBoundary);
				os = new DataOutputStream(conn.getOutputStream());
				append_string(os,"type","photo");
				append_string(os,"tags","noteanytime");
				append_bitmap(os,data[0]);
				append_final(os);
				// Codes 200 to 299 map to Success and 401 to Unauthorized. Codes of 500 and above
				// map to NetworkError, and any other code, such as 404 or 302, maps to Unknown.
				int responceCode = conn.getResponseCode();
				Log.d("Tumblr Post","responceCode: " + responceCode);
				responceMessage = String.valueOf(responceCode);
				if (responceCode >=200 && responceCode < 300) {
					statusCode = OAuth.NetError.Success;
				}
				else if (responceCode==401) { 
					statusCode = OAuth.NetError.Unauthorized;
				}
				else if (responceCode>=500) {
					statusCode = OAuth.NetError.NetworkError;
				}
				else {  
					statusCode = OAuth.NetError.Unknown;
				}
				// 作成した投稿メッセージを送信
				os.flush();
				os.close();
				conn.disconnect();

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return responceMessage;
		}
		/**
		 * Each text part is the delimiter line, the Content-Disposition header, a blank line, and
		 * then the value followed by CRLF.
		 */
		private void append_string(DataOutputStream os, String name, String value) throws IOException{
			os.writeBytes(twohyphens + mBoundary + end);
			os.writeBytes("Content-Disposition: form-data; name=" + dq + name + dq + end + end);
			os.writeBytes(value + end);
		}

		private void append_bitmap(DataOutputStream os, Bitmap bitmap) throws IOException{
			os.writeBytes(twohyphens + mBoundary + end);
			os.writeBytes("Content-Disposition: form-data; name=\"data\"; filename=\"photo.png\"" + end);
			os.writeBytes("Content-Type: image/png" + end + end);
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.writeBytes(end);
		}
		private void append_final(DataOutputStream os) throws IOException{
			// The closing delimiter carries a trailing -- that ends the multipart body.
			os.writeBytes(twohyphens + mBoundary + twohyphens + end);
		}

		@Override
		protected void onPostExecute(String res) {
			_callback.onPostExecute(res);
		}
	}
	/**
	 * Posts a form body to apiUrl with 60-second connect and read timeouts. Returns the body for
	 * statuses below 400, otherwise null, and sets Unauthorized on 401.
	 */
	private class OAuthLoginTask extends AsyncTask<String, Void, String> {
		DefaultHttpClient m_http ;
		HttpPost m_request;
		OAuthTaskCallBack _callback;

		public OAuthLoginTask(OAuthTaskCallBack callback) {
			m_http = new DefaultHttpClient();
			// タイムアウト設定（ミリ秒）
			HttpParams params = m_http.getParams();
			HttpConnectionParams.setConnectionTimeout(params, 60000);
			HttpConnectionParams.setSoTimeout(params, 60000);
			m_request = null;
			this._callback = callback;
		}
		// ダウンロード、接続をキャンセルするメソッド
		void connectionAbort() {
			synchronized (this) {
				if (m_request != null) {
					m_request.abort();
				}
				m_request = null;
				if (m_http != null) {
					try {
						m_http.getConnectionManager().closeExpiredConnections();
					} catch (Exception e) {
						CmLog.error(e, "[DownloadTask] URLConnection request cancel FAILED!!");
					}
				}
				m_http = null;
			}
		}
		@Override
		protected String doInBackground(String... data) {
			String ret = null;
			Boolean error = false;
			HttpResponse response = null;
			try {
				try {
					// リクエストを作成
					m_request = new HttpPost(apiUrl);
					m_request.setHeader("Authorization",GetAuthHeader(apiUrl,"POST"));
					// リクエスト確定
					if (data[0] != null) {
						StringEntity paramEntity = new StringEntity(data[0]);
						paramEntity.setChunked(false);
						paramEntity.setContentType("application/x-www-form-urlencoded");
						m_request.setEntity(paramEntity);
					}
					response = m_http.execute(m_request);
				} catch (ClientProtocolException e) {
					CmLog.error(e, "[DownloadTask] Request FAILED!!");
					e.getMessage();
				} catch (IOException e) {
					CmLog.error(e, "[DownloadTask] Request FAILED!!");
					e.getMessage();
				}
				if (response != null) {
					if (response.getStatusLine().getStatusCode() < 400) {
						ret = EntityUtils.toString(response.getEntity(), "UTF-8");
					} else {
						if ( response.getStatusLine().getStatusCode() == 401 ) {
							statusCode = OAuth.NetError.Unauthorized;
						}
					}
				} else {
					error = true;
					CmLog.debug("[DownloadTask] Not SuccessStatusCode...");
				}
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				connectionAbort();
			}
			return ret;
		}
		@Override
		protected void onPostExecute(String res) {
			this._callback.onPostExecute(res);
		}
	}
	/**
	 * Same flow as the login task but uses GET on the URL passed in. It also sets NetworkError
	 * when no response arrives at all.
	 */
	private class OAuthGetTask extends AsyncTask<String, Void, String> {
		DefaultHttpClient m_http;
		HttpGet m_request;
		Boolean error = false;
		String errorMessage = null;
		OAuthTaskCallBack _callback;

		public OAuthGetTask(OAuthTaskCallBack callback) {
			this._callback = callback;
			m_http = new DefaultHttpClient();
			// タイムアウト設定（ミリ秒）
			HttpParams params = m_http.getParams();
			HttpConnectionParams.setConnectionTimeout(params, 60000);
			HttpConnectionParams.setSoTimeout(params, 60000);
			m_request = null;
		}
		// ダウンロード、接続をキャンセルするメソッド
		void connectionAbort() {
			synchronized (this) {
				if (m_request != null) {
					m_request.abort();
				}
				m_request = null;
				if (m_http != null) {
					try {
						m_http.getConnectionManager().closeExpiredConnections();
					} catch (Exception e) {
						CmLog.error(e, "[DownloadTask] URLConnection request cancel FAILED!!");
					}
				}
				m_http = null;
			}
		}
		@Override
		protected String doInBackground(String... data) {
			String ret = null;
			HttpResponse response = null;
			try {
				try {
					// リクエストを作成
					m_request = new HttpGet(data[0]);
					m_request.setHeader("Authorization",GetAuthHeader(data[0],"GET"));
					// リクエスト確定
					response = m_http.execute(m_request);
				} catch (ClientProtocolException e) {
					CmLog.error(e, "[DownloadTask] Request FAILED!!");
					errorMessage = e.getMessage();
				} catch (IOException e) {
					CmLog.error(e, "[DownloadTask] Request FAILED!!");
					errorMessage = e.getMessage();
				}
				if (response != null) {
					// The body is returned only for statuses below 400. Other failures leave
					// statusCode unchanged except for 401.
					if (response.getStatusLine().getStatusCode() < 400) {
						ret = EntityUtils.toString(response.getEntity(), "UTF-8");
					} else {
						if ( response.getStatusLine().getStatusCode() == 401 ) {
							statusCode = OAuth.NetError.Unauthorized;
						}
					}
				} else {
					error = true;
					CmLog.debug("[DownloadTask] Not SuccessStatusCode...");
					statusCode = OAuth.NetError.NetworkError;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				connectionAbort();
			}
			return ret;
		}
		@Override
		protected void onPostExecute(String res) {
			this._callback.onPostExecute(res);
		}
	}
}
