/*
 * Contributes no entries, so the JSON holds only the common fields set by the base class.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * ダイレクトメッセージ削除の為のサーバーへの POST パラメーター。
 */
public class CsDeleteDirectMessageParam extends CsParamBaseAbstract {

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		return new HashMap<String, Object>();
	}
}
