/*
 * Keeps a cancel request even before any HTTP client is attached, and passes it on to the attached
 * client at once or as soon as one is set.
 */
package com.zenvitec.sd.cs;

public class SdRequestCanceller {
	private SdHttpClient m_client;
	private boolean m_cancel;

	/**
	 * コンストラクタ
	 */
	public SdRequestCanceller() {
	}

	public SdHttpClient getHttpClient() {
		return m_client;
	}
	public void setHttpClient( SdHttpClient value ) {
		m_client = value;
		if( m_cancel && value != null ) value.cancel();
	}

	/**
	 * キャンセル状態を取得
	 * @return キャンセルが実行されたか
	 */
	public boolean isCancel() {
		return m_cancel;
	}

	/**
	 * キャンセル実行
	 */
	public void cancel() {
		if (!m_cancel) {
			m_cancel = true;
			SdHttpClient client = m_client;
			if (client != null) client.cancel();
		}
	}

}
