/*
 * Unchecked exception for collaboration-service failures that carries an HTTP status and a server
 * error code string. Static helpers read those values from any Exception, returning 0 for other
 * exception types, and classify numeric codes. Callers extract codes with the *FromException
 * helpers and then test them with checkResponseCode and errorCode.
 */
package com.zenvitec.ns.service;

import com.zenvitec.cm.CmUtils;

/**
 * コラボサービス (ロビー、ソケット、メディア) の通信エラー。
 * responseCode は HTTP ステータス (通信できなかった場合は 0)、errorCode はサーバーが返したエラーコードです。
 */
public class NsCollaboServiceException extends RuntimeException {

	/**
	 * Fixed serial version for this RuntimeException subclass.
	 */
	private static final long serialVersionUID = 1L;

	private final int		m_responseCode;
	private final String	m_errorCode;

	public NsCollaboServiceException(int responseCode, String errorCode, String message) {
		this(responseCode, errorCode, message, null);
	}

	public NsCollaboServiceException(int responseCode, String errorCode, String message, Throwable cause) {
		super(message, cause);
		m_responseCode = responseCode;
		m_errorCode = errorCode;
	}

	public int getResponseCode() {
		return m_responseCode;
	}

	public String getErrorCode() {
		return m_errorCode;
	}

	/**
	 * 例外の HTTP ステータス。NsCollaboServiceException でなければ 0
	 */
	public static int responseCodeFromException(Exception ex) {
		if (ex instanceof NsCollaboServiceException) {
			return ((NsCollaboServiceException)ex).getResponseCode();
		}
		return 0;
	}

	/**
	 * 例外のエラーコード (数値)。NsCollaboServiceException でないか、数値でなければ 0
	 */
	public static int errorCodeFromException(Exception ex) {
		if (ex instanceof NsCollaboServiceException) {
			return CmUtils.toInt(((NsCollaboServiceException)ex).getErrorCode(), 0);
		}
		return 0;
	}

	/**
	 * レスポンスコードが base の百番台 (base ～ base+99) にあるか
	 */
	public static boolean checkResponseCode(int responseCode, int base) {
		// Example: base 400 accepts 400 through 499, so 404 gives true and 500 gives false.
		return (base <= responseCode) && (responseCode < base + 100);
	}

	/**
	 * エラー番号 (エラーコードの下 3 桁)
	 */
	public static int errorCode(int errorCode) {
		// Example: 12345 gives 345, because the digits above the last three are dropped.
		return errorCode % 1000;
	}
}
