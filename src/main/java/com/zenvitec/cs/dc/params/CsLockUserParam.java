/*
 * Sends the lock token under the key "token", together with an isRecover value of 1.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * ユーザー情報をロックすることを示すための POST パラメーター。
 */
public class CsLockUserParam extends CsParamBaseAbstract {

	/** ロックしたいユーザー情報のユーザーのロックトークン */
	public String	lockToken;
	
	/** isRecover はいつも 1 がセットされる */
	public final int	isRecover;
	
	public CsLockUserParam() {
		isRecover = 1;
	}

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		
		HashMap<String, Object>	params = new HashMap<String, Object>();
		
		params.put("token", 		this.lockToken);
		// The literal 1 matches the isRecover field set in the constructor, so the field and the
		// value sent agree.
		params.put("isRecover", 	1);
		
		return params;
	}
}
