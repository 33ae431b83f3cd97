/*
 * Ensures a "dmsyncwork" directory exists under the sync cache directory, creating it if needed,
 * as a single sync step.
 */
package com.zenvitec.dm.impl.sync.common;

import android.content.Intent;

import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.fw.sync.DmIntentService;

import java.io.File;

public class DmSyncCreateTempFolderIntentService extends DmIntentService {

	@Override
	public StatusCode beforeProcess(Intent intent) {
		return StatusCode.Success;
	}

	@Override
	public StatusCode processOne(Intent intent) {
		File tempFolder = DmUtils.createDirectoryOpenIfExists(
				DmUtils.getDmCacheDir(), "dmsyncwork");

		// A null or missing directory returns FatalStopError, which halts the run.
		if (tempFolder == null || !tempFolder.exists()) {
			return StatusCode.FatalStopError;
		}
		return StatusCode.Success;
	}

	@Override
	public StatusCode afterProcess(Intent intent) {
		return StatusCode.Success;
	}
	
}
