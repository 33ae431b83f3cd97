/*
 * Abstract base that each response class here extends, directly or through another response. It
 * holds the shared fields: HTTP status code and Apache HttpClient status line, maintenance flag
 * and message, server error name, message and code, EULA versions, and raw error and body maps.
 */
package com.zenvitec.cs.dc.response;

import java.util.HashMap;

import org.apache.http.StatusLine;

public abstract class CsResponseBaseAbstract {

	public int httpStatusCode; /**<HTTPレスポンスコード(200OK, 404など) */
	public StatusLine statusLine;

	public boolean isUnderMaintenance; /**<メンテナンス中であればtrue */
	public String maintMessage; /**<メンテナンスメッセージ (ex."Under Maintenance")*/
	// NxServer から帰ってくるレスポンスメッセージ
	public String errorMessage;		/**< 'error' */
	public String errorName;		/**< オンプレミスサーバで 'result' */
	public int errorCode; /**< Nxサーバのエラーコード */
	public int requiredEULAVersion;
	public int currentEULAVersion;


	public HashMap<String, Object> errorData;
	public HashMap<String, Object> bodyMessage;
}
