/*
 * Contributes an empty map, so only the base class's common fields reach the JSON.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * ダイレクトメッセージ取得の為のサーバーへの POST パラメーター。
 */
public class CsGetDirectMessageParam extends CsParamBaseAbstract {

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		return new HashMap<String, Object>();
	}
}
