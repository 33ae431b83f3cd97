/*
 * Sends the user's agreement to one EULA version to the cloud service and keeps the response for
 * getResponseState. eulaAgreeVersion is set by package code before executeSync. clear resets it to
 * 0 and drops the response. The sub-executor callbacks do nothing.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.cs.dc.params.CsAgreeEulaParam;
import com.zenvitec.cs.dc.response.CsAgreeEulaResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;

public class CsAgreeEULAExecutor implements ICsExecutor{
    int eulaAgreeVersion;
    private CsResponseBaseAbstract response = null;
    @Override
    public void executeSync() throws Exception {
        CsAgreeEulaParam param = new CsAgreeEulaParam();
        param.eulaAgreeVersion = this.eulaAgreeVersion;
        CsAgreeEulaResponse response = CsCloudService.executeAgreeEULAWithParams(param);
        if(response!=null && response.errorCode!=CsCloudServiceErrorCode.NO_ERROR){
        }
        // Stored whatever it holds (success, an error code or null), so the caller must check
        // errorCode itself.
        this.response = response;
    }

    @Override
    public void clear() {
        this.eulaAgreeVersion = 0;
        this.response = null;
    }

    @Override
    public CsResponseBaseAbstract getResponseState() {
        return this.response;
    }

    @Override
    public void onFailedSubExecutor(ICsExecutor sub) {
    }

    @Override
    public void onSuccessSubExecutor(ICsExecutor sub) {
    }

    @Override
    public void onCancelSubExecutor(ICsExecutor sub) {
    }
}
