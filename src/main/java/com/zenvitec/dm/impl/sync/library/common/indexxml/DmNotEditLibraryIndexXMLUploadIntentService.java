/*
 * Treats every client entry as a sync target for index XML entries that have no local edits,
 * replacing the parent's per-entry check.
 */
package com.zenvitec.dm.impl.sync.library.common.indexxml;

import com.zenvitec.dm.impl.sync.common.DmNotEditContentsUploadIntentService;

public abstract class DmNotEditLibraryIndexXMLUploadIntentService extends DmNotEditContentsUploadIntentService {
	
	@Override
    protected boolean isSyncTargetClient(String clientId) {
		// インデックスXMLの同期では、常に同期対象ファイルとみなす
		return true;
	}
}
