/*
 * Contributes no entries, so only the base class's common fields are serialized.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * ユーザーの UserEntry を取得の為のサーバーへの POST パラメーター。
 */
public class CsGetUserInfoParam extends CsParamBaseAbstract {

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		return new HashMap<String, Object>();
	}
}
