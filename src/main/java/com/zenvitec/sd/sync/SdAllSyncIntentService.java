/*
 * Intent service that runs an SdAllSyncProcess, built from the extras the controller put in its
 * data map.
 */
package com.zenvitec.sd.sync;

import java.util.ArrayList;

public class SdAllSyncIntentService extends SdSyncIntentService {

	private String _name = "SdSyncIntentService";

	@Override
    public String getName() {
        return _name;
    }

    @Override
    public void setName(String name) {
        _name = name;
    }

	@Override
	protected SdSyncProcess createSyncProcess() {
		// The key matches the one the controller writes; when the extra is absent the mode falls
		// back to 0.
		int syncMode = getIntExtra("mmjsd.sync.extparam.key.driveEntrySyncMode", 0);
		// Gives null when the controller put no id list in the map.
		ArrayList<String> specifiedIds = (ArrayList<String>) getSerializableExtra("mmjsd.sync.extparam.key.specifiedIds");
		return new SdAllSyncProcess(this, syncMode, specifiedIds);
	}
}
