/*
 * Wraps the caller's license map as one value under "update", which the base class's stringify
 * combines with the common device fields.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 * Product Licenseの同期をサーバーと行うためのパラメータ
 */
public class CsProductLicenseSyncParam extends CsParamBaseAbstract {
	public HashMap<String, Object>	update;
	@Override
	protected HashMap<String, Object> getBeanToMap() {
		HashMap<String, Object>	params = new HashMap<String, Object>();
		params.put("update", this.update);
		return params;
	}
}
