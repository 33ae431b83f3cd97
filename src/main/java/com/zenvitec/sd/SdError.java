package com.zenvitec.sd;

import java.util.Map;

/**
 * StorageDataEngineのエラークラス
 *
 */
public class SdError {
	
	private SdErrCode	m_errCode;
	private Map<String,Object> m_userInfo;

	/**
	 * StorageDataEngineのエラークラス
	 *
	 * @param errCode エラーコード
	 */
	public SdError(SdErrCode errCode) {
		// Same as passing a null info map, so getUserInfo may return null.
		this(errCode, null);
	}
	
	/**
	 * StorageDataEngineのエラークラス。インフォメーションつき。
	 * 
	 * @param errCode エラーコード
	 * @param userInfo インフォメーション
	 */
	public SdError(SdErrCode errCode, Map<String,Object> userInfo) {
		m_errCode = errCode;
		// The map is stored as given, not copied; later changes by the caller show through.
		m_userInfo = userInfo;
	}
	
	/**
	 * エラーコードを取得する。
	 * 
	 * @return エラーコード
	 */
	public SdErrCode getErrCode() {
		return m_errCode;
	}
	
	public void setErrCode(SdErrCode value) {
		m_errCode = value;
	}
	
	/**
	 * インフォメーションを取得する。
	 * 
	 * @return インフォメーション
	 */
	public Map<String,Object> getUserInfo() {
		return m_userInfo;
	}
	
	public void setUserInfo(Map<String,Object> value) {
		m_userInfo = value;
	}

}
