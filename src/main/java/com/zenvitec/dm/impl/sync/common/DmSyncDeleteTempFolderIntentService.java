/*
 * Background service step that removes the app's cache directory. Success is judged by whether the
 * directory still exists afterward. The before and after hooks do nothing and always report
 * success.
 */
package com.zenvitec.dm.impl.sync.common;

import android.content.Intent;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.fw.sync.DmIntentService;

import java.io.File;

//
// Digitalcabinetのクライアント環境で不要になったテンポラリフォルダを削除する
//
public class DmSyncDeleteTempFolderIntentService extends DmIntentService {

	@Override
	public StatusCode beforeProcess(Intent intent) {
		return StatusCode.Success;
	}

	@Override
	public StatusCode processOne(Intent intent) {
		File deletePath = DmUtils.getDmCacheDir();
		// The delete call's result is not read; the existence check below decides the outcome.
		CmUtils.deleteDirOrFile(deletePath);

		StatusCode status;
		// A directory that survives the delete yields FailSkipNext; a null path or a path that no
		// longer exists counts as Success.
		if (deletePath != null && deletePath.exists()) {
			CmLog.error("DmSyncDeleteTempFolderIntentService : Error : deletePath = %s", deletePath);
			status = StatusCode.FailSkipNext;
		} else {
			CmLog.debug("DmSyncDeleteTempFolderIntentService : Success : deletePath = %s", deletePath);

			status = StatusCode.Success;
		}

		return status;
	}

	@Override
	public StatusCode afterProcess(Intent intent) {
		return StatusCode.Success;
	}

}
