/*
 * Supplies an empty map, so the JSON is made up only of the common fields the base class adds.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * ユーザーの UserEntry とシステム情報を取得の為のサーバーへの POST パラメーター。
 */
public class CsGetUserAndSystemInfoParam extends CsParamBaseAbstract {

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		return new HashMap<String, Object>();
	}
}
