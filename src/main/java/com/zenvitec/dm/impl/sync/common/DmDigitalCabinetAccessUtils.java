/*
 * Keeps one user's credentials and a single reused FMWebDAVRequest for the WebDAV server used by
 * sync. init must run first so that prepareRequest can apply the user, password and app key before
 * each request. Most public server-calling methods first check the network permission and throw
 * CmException if it is refused. The methods build unique resource ids by probing with HEAD, upload
 * to a temporary resource with PROPPATCH and then MOVE it into place, download to a temp file,
 * delete after a HEAD check, and list dead properties under a collection. Server ids and resource
 * ids are converted by adding or stripping the server URL prefix.
 */
package com.zenvitec.dm.impl.sync.common;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.dm.impl.sync.FMWebDAVRequest;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * DigitalCabinetの同期処理において、サーバーへのアクセスに共通するメソッド内容をまとめたクラス
 *
 */
public class DmDigitalCabinetAccessUtils {
	/**
	 * Marks temporary resource names; together with the user lock token it lets
	 * isTemporaryServerId tell this user's temporaries apart.
	 */
	private static final String TEMPORARY_SERVER_ID_PREFIX = "tempdata-";
	private static final String SERVER_DOWNLOAD_CONTENTS_TEMP_FILE_PREFIX = "server.contents";
	private static final String SERVER_DOWNLOAD_CONTENTS_TEMP_FILE_EXTENTOIN = "tmp";
	
	private static final String URL_PATH_SEPARATOR = "/";

	private String _userId;
	private String _password;
	private String _serverUrl;
	private String _userHomeUrl;
	private String _applicationAuthKey;
	private String _userLockToken;
	/**
	 * Lock table handed to the shared request; clear() empties it.
	 */
	private HashMap<String, String>    _lockTable = new HashMap<String, String>();

	/**
	 * The one request object returned by every prepareRequest call.
	 */
	private FMWebDAVRequest request = new FMWebDAVRequest(_lockTable);

	/**
	 * ユーザ情報をインスタンスに格納する
	 * @param dmSyncUserInfoBean
	 */
	public void init(DmSyncUserInfoBean dmSyncUserInfoBean) {
		// The request is recreated only if null, so the same object is kept across repeated init
		// calls.
		if(request == null) {
			request = new FMWebDAVRequest(_lockTable);
		}
		_userId = dmSyncUserInfoBean.getUserId();
		_password = dmSyncUserInfoBean.getPassword();
		_serverUrl = dmSyncUserInfoBean.getServerUrl();
		_userHomeUrl = dmSyncUserInfoBean.getUserHomeUrl();
		_applicationAuthKey = dmSyncUserInfoBean.getApplicationAuthKey();
		_userLockToken = dmSyncUserInfoBean.getUserLockToken();
	}
	/**
	 * ユーザー固有情報のクリア
	 */
	protected void clear() {
		// Fields become empty strings, not null, and the lock table is emptied.
		_userId = "";
		_password = "";
		_serverUrl = "";
		_userHomeUrl = "";
		_applicationAuthKey = "";
		_userLockToken = "";
		_lockTable.clear();
	}
	public String getUserId() {
		return _userId;
	}
	public String getPassword() {
		return _password;
	}
	public String getServerUrl() {
		return _serverUrl;
	}
	public String getUserHomeUrl() {
		return _userHomeUrl;
	}
	public String getApplicationAuthKey() {
		return _applicationAuthKey;
	}

	public String getUserLockToken() {
		return _userLockToken;
	}

	/**
	 * No new object is made: each call reconfigures and returns the shared request, so a caller
	 * still holding an earlier reference sees the new settings.
	 */
	public FMWebDAVRequest prepareRequest() {
		FMWebDAVRequest req = request;
		req.setUsername(_userId);
		req.setPassword(_password);
		req.setAppAuthKey(_applicationAuthKey);
		req.setTimeoutInterval(60);
		return req;
	}

	public boolean validateMultiStatus(FMWebDAVRequest request) {

		// Only a 207 can pass; a plain 200 returns false. Any single status outside 200, 201 or
		// 204 fails the whole check, e.g. one property at 424. An empty multistatus map returns
		// true.
		if (request.responseStatusCode() == 207) {
			request.proppatchResponseListing();
			HashMap<String, HashMap<String, Integer>> multiStatus = request.proppatchResponses();
			Set<String> multiStatusKeys = multiStatus.keySet();
			// 200/201/204以外のステータスが含まれていれば失敗とする
			for (String multiStatusKey : multiStatusKeys) {
				HashMap<String, Integer> kvp = multiStatus.get(multiStatusKey);
				Set<String> keys = kvp.keySet();
				for (Iterator<String> i = keys.iterator(); i.hasNext();) {
					String key = i.next();
					int status = kvp.get(key);
					if (status != 200 &&
						status != 201 &&
						status != 204) {
						return false;
					}
				}
			}
			return true;
			
		} else {
			return false;
		}
	}

	// 仮のリソースIDを生成する
	public String generateTemporaryResourceId() {
		
		// ネットワーク状態からアクセス可能かのチェック
		if (!DmDCSyncManager.getInstance().isPermittedNetwork()) {
			CmLog.warn("network is not permitted state. ");
			throw new CmException("SY0001", "network is not permitted state. ", 1);
		}
		
		// Names are home URL + prefix + lock token + "-" + random id; HEAD is repeated until the
		// status is not 200, so a 404 or any error status ends the loop.
		boolean everExist = true;
		String tempResourceId = null;
		while (everExist) {
			String randomId = TEMPORARY_SERVER_ID_PREFIX + _userLockToken + "-" + CmLocalIdManager.generateRandomId();

			tempResourceId = _userHomeUrl + randomId;

			// リソースIDの重複確認
			FMWebDAVRequest req = prepareRequest();
			req.setUrlString(tempResourceId);
			req.head();
			everExist = (req.responseStatusCode() == 200);
		}

		return tempResourceId;
	}

	// NEW同期ダウンロードファイルの取得
	public ContentsBean downloadFromServer(String resourceId, boolean getDeadProperties) {

		// ネットワーク状態からアクセス可能かのチェック
		if (!DmDCSyncManager.getInstance().isPermittedNetwork()) {
			CmLog.warn("network is not permitted state. ");
			throw new CmException("SY0001", "network is not permitted state. ", 1);
		}
		
		// サーバー上のコンテンツ情報を取得
		FMWebDAVRequest req = prepareRequest();
		req.setUrlString(resourceId);
		req.get();
		
		// Only 200 is accepted; any other status logs and returns null.
		if (req.responseStatusCode() != 200) {
			CmLog.error("GET message failed for new-download : status code=%s, response=%s", 
					String.valueOf(req.responseStatusCode()), req.responseString());
			return null;
		}

		ContentsBean result = new ContentsBean();

		// 一時ファイルに移動
		File file = DmUtils.createTempFileWithPrefix(
				SERVER_DOWNLOAD_CONTENTS_TEMP_FILE_PREFIX,
				SERVER_DOWNLOAD_CONTENTS_TEMP_FILE_EXTENTOIN );
		File responseFile = req.responseFile();
		// renameTo returns false when the move cannot be done, for example across file systems, so
		// the bytes are copied instead.
		if(!responseFile.renameTo(file)) {
			CmUtils.copyFileByBuffer(responseFile, file);
		}
		result.contentsFile = file;
		
		if (getDeadProperties) {
			// dead-propertiesの取得
			req = prepareRequest();
			req.setUrlString(resourceId);
			req.setTimeoutInterval(60);
			req.propfind();
			// A failed PROPFIND nulls the whole result even though the temp file was already
			// written.
			if (validateMultiStatus(req) != true) {
				CmLog.error("PROPFIND message failed for new-download : status code=%s, response=%s", 
						String.valueOf(req.responseStatusCode()), req.responseString());
				result = null;
				
			} else {
				req.propertiesListing();
				HashMap<String, HashMap<String,String>> deadProps = req.deadProperties();
				Set<String> keys = deadProps.keySet();
				// The first key in HashMap iteration order supplies the dead properties.
				String serverPath = keys.iterator().next();
				if (serverPath != null) {
					result.deadProps = deadProps.get(serverPath);
				}
			}
		}
		
		return result;
	}
	
	// NEW同期アップロード
	// 結果、成功した場合は一時ファイルパスを、失敗した場合はnullを返す
	public String uploadToServer(ContentsBean bean) {
		
		// ネットワーク状態からアクセス可能かのチェック
		if (!DmDCSyncManager.getInstance().isPermittedNetwork()) {
			CmLog.warn("network is not permitted state. ");
			throw new CmException("SY0001", "network is not permitted state. ", 1);
		}
		
		File filePath = bean.contentsFile;
		// A null file returns null before any request is sent.
		if (filePath == null) {
			CmLog.warn("contents file path is null !!!...");
			return null;
		}

		// サーバー上に一時保存
		// まず、一時リソースIDを取得
		String tempURL = generateTemporaryResourceId();

		// ファイルを一時リソースIDへ送信(アップロード)する
		FMWebDAVRequest req = prepareRequest();
		req.setUrlString(tempURL);
		req.putData(filePath);

		// PUT accepts 200, 201 or 204; the returned temporary URL is what moveServerResource later
		// moves to the final id.
		if (req.responseStatusCode() == 200 ||
				req.responseStatusCode() == 201 ||
				req.responseStatusCode() == 204) {
			// サーバへContentsUploadのデータを送れたので
			HashMap<String, String> deadProperties = bean.deadProps;
			ArrayList<String> deleteProperties = new ArrayList<String>();

			if (deadProperties != null) {
				// PROPPATCH sets the bean's dead properties with an empty removal list and is
				// skipped when deadProps is null.
				req = prepareRequest();// putできたので、次にPROPPATCHをする提の処理
				req.setUrlString(tempURL);
				req.proppatch(deadProperties, deleteProperties);

				if (validateMultiStatus(req) != true) {
					// コンフリクトの検出またプロパテイの書き込み失敗。
					CmLog.error("PROPPATCH message failed : status code=%s, response=%s",
							String.valueOf(req.responseStatusCode()), req.responseString());
					return null;
				}
			}

		} else {
			// Any other PUT status is logged and null returned.
			CmLog.error("PUT message failed : status code=%s, response=%s",
					String.valueOf(req.responseStatusCode()), req.responseString());
			if (req.responseStatusCode() == 402) {
				// 402 payment required
			} else if (req.responseStatusCode() == 413) {
				// 413 Request entity too large
			}
			return null;
		}
		return tempURL;
	}

	/**
	 * 一時リソースからリソースIDに移動
	 * @param tempResourceId
	 * @param resourceId
	 * @return 成否
	 */
	public boolean moveServerResource(String tempResourceId, String resourceId) {
		
		boolean result = false;

		// ネットワーク状態からアクセス可能かのチェック
		if (!DmDCSyncManager.getInstance().isPermittedNetwork()) {
			CmLog.warn("network is not permitted state. ");
			throw new CmException("SY0001", "network is not permitted state. ", 1);
		}
		
		// 一時保存から永続化保存(Move)。親のディレクトリからみて相対的に処理する
		FMWebDAVRequest req = prepareRequest();
		req.setUrlString(tempResourceId );
		// The destination resource id is URL-encoded before the MOVE.
		req.moveToDestinationURL( DmUtils.getUrlEncodedString(resourceId), true);

		int statusCode = req.responseStatusCode(); 
		// Success is 200, 201 or 204; any other status is logged and false returned.
		if (statusCode == 201 ||        // 201 Created
				statusCode == 204 ||     // 204 No Content
				statusCode == 200) {             // 200 OK
			result = true;

		} else {
			CmLog.error("MOVE message failed : status code=%s, response=%s",
					req.responseStatusCode(), req.responseString());
		}

		return result;
	}

	/**
	 * サーバーからの削除
	 * @param resuorceId
	 * @return 成否
	 */
	public boolean deleteFromServer(String resuorceId) {
		boolean result = false;
		
		// ネットワーク状態からアクセス可能かのチェック
		if (!DmDCSyncManager.getInstance().isPermittedNetwork()) {
			CmLog.warn("network is not permitted state. ");
			throw new CmException("SY0001", "network is not permitted state. ", 1);
		}
		
		// まず HEAD リクエストを送出し、実際に resource が存在しているか確認
		FMWebDAVRequest req = prepareRequest();
		req.setUrlString(resuorceId);
		req.head();

		// A missing resource (for example a 404 on HEAD) is logged and reported as false, not as
		// success.
		if (req.responseStatusCode() == 200 ||
				req.responseStatusCode() == 204 ||   // OK
				req.responseStatusCode() == 207) { // OK or not-OK mixed
			// サーバー上にリソースが存在している場合、DELETE リクエストで削除
			req = prepareRequest();
			req.setUrlString(resuorceId);
			req.delete();

			int statusCode = req.responseStatusCode(); 
			// Only 200 or 204 count as a successful DELETE.
			if (statusCode == 204 ||// 204 No Content, 実装によっては 200 OK を返す場合もある
					statusCode == 200) {         // 200 OK
				result = true;
			} else {
				CmLog.error("DELETE message failed : status code=%s, response=%s",
						statusCode, req.responseString());
			}
		} else {
			CmLog.error("DELETE message failed : status code=%s, response=%s",
					req.responseStatusCode(), req.responseString());
		}
		return result;
	}

	// 仮サーバIDを識別する
	public boolean isTemporaryServerId(String serverId) {
		boolean result = false;
		if (serverId != null) {
			// Example: "a/b/tempdata-x" has its last separator at index 3, leaving "tempdata-x",
			// which matches. A separator only at index 0 is kept, so "/tempdata-x" does not match.
			int sepindex = serverId.lastIndexOf(URL_PATH_SEPARATOR);
			if (sepindex > 0) {
				serverId = serverId.substring(sepindex + 1);
			}
			if (serverId != null) {
				result = serverId.startsWith(TEMPORARY_SERVER_ID_PREFIX);
			}
		}
		return result;
	}
	// 生成された自己トランザクションの仮サーバーIDの場合は trueを戻す
	public boolean isTemporaryServerId(String serverId, boolean isOriginal) {
		boolean result = false;

		if (isTemporaryServerId(serverId)) {

			if (isOriginal) {
				int sepindex = serverId.lastIndexOf(URL_PATH_SEPARATOR);
				if (sepindex > 0) {
					serverId = serverId.substring(sepindex + 1);
				}
				if (serverId != null) {
					String prefix = TEMPORARY_SERVER_ID_PREFIX + _userLockToken + "-";
					result = serverId.startsWith(prefix);
				}
			} else {
				result = true;
			}
		}

		return result;
	}

	// 論理ID単位ロックを獲得する
	public boolean lockClientId(String clientid) {
		boolean result = false;

		// Returns false when CmLocalIdManager cannot take the lock, for example when it is already
		// held.
		result = CmLocalIdManager.getInstance().lockId(clientid);

		return result;
	}

	public void unlockClientId(String clientId) {
		CmLocalIdManager.getInstance().unlockId(clientId);
	}
	
	// サーバ上のコンテンツのdead-property情報を取得する
	public HashMap<String,String> getDeadPropertiesFromServer(String resourceId) {
		// Stays null when PROPFIND fails or no properties come back; otherwise only the first map
		// in iteration order is returned.
		HashMap<String,String> map = null;
		
		// ネットワーク状態からアクセス可能かのチェック
		if (!DmDCSyncManager.getInstance().isPermittedNetwork()) {
			CmLog.warn("network is not permitted state. ");
			throw new CmException("SY0001", "network is not permitted state. ", 1);
		}
		
		FMWebDAVRequest req = prepareRequest();
		req.setUrlString(resourceId);
		req.propfind();
		if (validateMultiStatus(req) != true) {
			CmLog.error("PROPFIND message failed : status code=%s, response=%s",
					req.responseStatusCode(), req.responseString());
			
		} else {
			req.propertiesListing();
			HashMap<String, HashMap<String,String>> allProps = req.deadProperties();
			Set<String> keys = allProps.keySet();
			for (Iterator<String> i = keys.iterator(); i.hasNext();) {
				String key = i.next();
				map = allProps.get(key);
				break;
			}
		}
		
		return map;
	}

	// リソースIDからserverIdの生成(リソースIDのサーバーURLからの相対パス)
	public String getServerIdForResourceId(String resourceId) {
		CmLog.debug("serverUrl:%s", _serverUrl);
		CmLog.debug("userHomeUrl:%s", _userHomeUrl);
		CmLog.debug("resourceId:%s", resourceId);
		// Strips as many leading characters as _serverUrl has, e.g. a 9-character server URL and a
		// 14-character resource id leave the last 5 characters; the prefix itself is not checked.
		int s = _serverUrl.length();
		return resourceId.substring(s);
	}
	
	// serverIdからリソースIDの生成
	public String getResourceIdFromServerId(String serverId) {
		CmLog.debug("serverUrl:%s", _serverUrl);
		CmLog.debug("userHomeUrl:%s", _userHomeUrl);
		CmLog.debug("serverId:%s", serverId);
		// Inverse of getServerIdForResourceId: plain concatenation.
		return _serverUrl + serverId;
	}
	
	// lastSyncedRevisionの生成
	public String generateLastSyncedRevision(String clientId, String serverId) {
		// The current time number is formatted with the pattern "#.000" (three fraction digits);
		// clientId and serverId do not affect the result.
		double now = DmUtils.nowDateAsNumber();
		DecimalFormat formatF3 = DmUtils.getDecimalFormatForSync("#.000");
		return formatF3.format(now);
	}

	// サーバ上にリソースID を算出
	// 有効なリソースIDは { _userHomeUrl +  生成したユニークID }
	public String generateResourceIdOnServer() {
		
		// ネットワーク状態からアクセス可能かのチェック
		if (!DmDCSyncManager.getInstance().isPermittedNetwork()) {
			CmLog.warn("network is not permitted state. ");
			throw new CmException("SY0001", "network is not permitted state. ", 1);
		}
		
		// Same HEAD probe loop as generateTemporaryResourceId, but without the temporary prefix or
		// lock token.
		boolean everExist = true;
		String resourceId = null;
		while (everExist) {

			String randomId = CmLocalIdManager.generateRandomId();
			resourceId = _userHomeUrl + randomId;

			// リソースIDの重複確認
			FMWebDAVRequest req = prepareRequest();
			req.setUrlString(resourceId);
			req.head();
			everExist = (req.responseStatusCode() == 200);
		}

		return resourceId;
	}
	
	
	// コレクションURI以下のリソースのデッドプロパティを含むサーバのファイル情報を取得し
	/**
	 *
	 * serverUri(as-key), <property-name(as-keys), property-value>の構成のラッパーを返す
	 */
	public HashMap<String, HashMap<String, String>> getServerResourceDeadProperties(String collectionUri) {
		
		// ネットワーク状態からアクセス可能かのチェック
		if (!DmDCSyncManager.getInstance().isPermittedNetwork()) {
			CmLog.warn("network is not permitted state. ");
			throw new CmException("SY0001", "network is not permitted state. ", 1);
		}
		
		FMWebDAVRequest request = prepareRequest();
		request.setUrlString(collectionUri);
		
		// Depth-2 listing; a status other than 207 returns an empty map, never null.
		request.fetchDirectoryListingWithDepth(2);

		int statusCode = request.responseStatusCode();
		HashMap<String, HashMap<String, String>> results = new HashMap<String, HashMap<String, String>>();
		if (statusCode == 207) {
			// dead-propertiesの取得
			request.propertiesListing();
			HashMap<String, HashMap<String,String>> ret = request.deadProperties();
			
			Set<Map.Entry<String, HashMap<String, String>>> entrySet = ret.entrySet();
			Iterator<Map.Entry<String, HashMap<String, String>>> it = entrySet.iterator();
			while (it.hasNext()) {
				Map.Entry<String, HashMap<String, String>> entry = it.next();
				String key = entry.getKey();
				HashMap<String, String> deadProps = entry.getValue();
				
				// Keys ending in "/" are collections and are skipped.
				if (key.endsWith(URL_PATH_SEPARATOR)) {
					continue;
				}
				
				// Temporary ids are never returned. This user's own ones are deleted under the
				// home URL by their last path segment, e.g. ".../x/tempdata-T-r" becomes home URL
				// + "tempdata-T-r".
				if (isTemporaryServerId(key)) {
					if (isTemporaryServerId(key, true)) {
						// 自トランザクションの仮ID → 削除
						CmLog.warn("%s is temporary Id delete.",key);
						String lastPath = key;
						int pos = lastPath.lastIndexOf(URL_PATH_SEPARATOR);
						if (pos >= 0) {
							lastPath = key.substring(pos + 1);
						}
						deleteFromServer(_userHomeUrl + lastPath);
					}
					continue;
				}
				// Results are keyed by _serverUrl plus the serverId dead property; entries without
				// it are dropped, and a repeated serverId overwrites the earlier entry.
				String serverId = deadProps.get("serverId");
				if (serverId != null) {
					String serverUrl = _serverUrl + serverId;
					results.put(serverUrl, deadProps);
				}
			}
		}
		
		return results;
	}
	
	
	/**
	 * UserHomeの存在有無をチェック
	 * @return UserHomeがある場合 true、無い場合、作成に失敗したときはfalseを返す
	 */
	public boolean checkHomeCollectionExists() {
		boolean result = false;
		
		// A null home URL returns false without any request.
		if (_userHomeUrl != null) {
			FMWebDAVRequest req = prepareRequest();
			req.setUrlString(_userHomeUrl);
			req.head();

			// 200 means the home exists; a 404 creates it on the same request URL and accepts 200,
			// 201 or 204; any other HEAD status returns false.
			if (req.responseStatusCode() == 200) {
				result = true;

			} else if (req.responseStatusCode() == 404) {
				// ホーム無しの場合は作成する
				req.createDirectory();
				int ret = req.responseStatusCode();
				if (ret == 200 ||        // 200 OK
						ret == 201 ||   // 201 Created
						ret == 204) {// 204 No Content
					result = true;
				}
			}
		}
		
		return result;
	}
	

	
	// WebDavからのBean型
	public static class ContentsBean {
		/**
		 * Temp-file location filled by downloadFromServer and read by uploadToServer; null makes
		 * uploadToServer return null.
		 */
		public File contentsFile;						// コンテンツファイルのフルパス(内部でTmpに移動して公開する)
		/**
		 * Written by PROPPATCH in uploadToServer when non-null.
		 */
		public HashMap<String, String> deadProps;		// サーバーから取得したデッドプロパティーズ
	}
}
