/*
 * Locks the user through a reflectively invoked cloud method, and adjusts its own response when
 * the state machine runs it again after a sub-step.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.cs.dc.params.CsParamBaseAbstract;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;

public class CsLockUserExecutor extends CsCloudServiceExecutor {

	public CsLockUserExecutor(CsParamBaseAbstract param) {
		super("executeLockUserWithParams", param);
	}
	
	@Override
	public void executeSync() throws Exception {
		// Each run looks at the response left from the previous run. A user cancel is left as it
		// is. A failed login becomes NOT_LOGIN_EXCEPTION, so the state machine retries the login.
		// A forced-lock result becomes NO_ERROR, so it is popped as a success. The cloud method is
		// called only when there is no response yet or the last one was NO_ERROR.
		if (response != null && response.errorCode == CsCloudServiceErrorCode.CANCEL_FROM_USER) {
			// nothing to do for -200
		} else if (response != null && response.errorCode == CsCloudServiceErrorCode.FAILED_TO_LOGIN ) {
			response.errorCode = CsCloudServiceErrorCode.NOT_LOGIN_EXCEPTION;
		} else if (response != null && response.errorCode == CsCloudServiceErrorCode.TODO_LOCK_FORCE ) {
			response.errorCode = CsCloudServiceErrorCode.NO_ERROR;
		}else if (response == null || response.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
			/* lock user */
			response = (CsResponseBaseAbstract) executeMethod.invoke(null, params);
		}
	}

}
