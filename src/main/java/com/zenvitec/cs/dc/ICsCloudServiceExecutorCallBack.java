/*
 * Single-method callback that hands over a cloud-service response.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;

public interface ICsCloudServiceExecutorCallBack {
	public void callBack( CsResponseBaseAbstract response );
}
