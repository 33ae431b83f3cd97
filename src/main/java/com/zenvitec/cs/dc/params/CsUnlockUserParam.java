/*
 * Sends the lock token under the key "token", the same key CsLockUserParam uses, alongside the
 * common fields.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * ユーザー情報をアンロックする事を示すための POST パラメーター。
 */
public class CsUnlockUserParam extends CsParamBaseAbstract {

	/** ロックする際に受け取ったロックトークン */
	public String	lockToken;
	

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		
		HashMap<String, Object>	params = new HashMap<String, Object>();
		
		params.put("token", 		this.lockToken);
		
		return params;
	}
}
