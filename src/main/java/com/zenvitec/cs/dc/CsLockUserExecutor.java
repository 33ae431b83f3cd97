package com.zenvitec.cs.dc;

import com.zenvitec.cs.dc.params.CsParamBaseAbstract;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;

public class CsLockUserExecutor extends CsCloudServiceExecutor {

	public CsLockUserExecutor(CsParamBaseAbstract param) {
		super("executeLockUserWithParams", param);
	}
	
	@Override
	public void executeSync() throws Exception {
		if (response != null && response.errorCode == -200) {
			// nothing to do for -200
		} else if (response != null && response.errorCode == -202 ) {
			response.errorCode = 106;
		} else if (response != null && response.errorCode == -1104 ) {
			response.errorCode = 0;
		}else if (response == null || response.errorCode == 0) {
			/* lock user */
			response = (CsResponseBaseAbstract) executeMethod.invoke(null, params);
		}
	}

}
