/*
 * Runs a drive sync. It builds an SdDriveSyncProcess from the drive id that was passed in as an
 * extra, and keeps its service name in a field that can be changed.
 */
package com.zenvitec.sd.sync;

public class SdDriveSyncIntentService extends SdSyncIntentService {
    private String _name = "SdDriveSyncIntentService";
    private String _driveId = null;

    public String getDriveId() {
        return _driveId;
    }

    public void setDriveId(String driveId) {
        _driveId = driveId;
    }	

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
        // The drive id comes from the extra under the same key the controller writes, and the
        // controller writes that key only when it has a non-null id. The _driveId field is not
        // read here.
        return new SdDriveSyncProcess(this, getStringExtra("mmjsd.sync.extparam.key.driveId"), true);
    }
	
	
	
}
