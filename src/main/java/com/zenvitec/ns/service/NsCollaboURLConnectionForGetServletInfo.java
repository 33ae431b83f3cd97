/*
 * Posts to the cosmos/GetServletInfo path built by the inherited baseURL with a null body, and
 * returns whatever postRequest reports.
 */
package com.zenvitec.ns.service;

import com.zenvitec.ns.task.NsCollaboBgTaskBase;

public class NsCollaboURLConnectionForGetServletInfo extends NsCollaboURLConnection {

	public NsCollaboURLConnectionForGetServletInfo(NsCollaboBgTaskBase task) {
		super(task);
	}

	// <<ivar>>
	public String companyId;				// 企業ID

	// <<public>>
    public boolean sendRequest() {
    	String url = baseURL("cosmos/GetServletInfo");
        return postRequest(url, null);
    }
}
