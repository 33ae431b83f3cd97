/*
 * Its only constructor sets the inherited maintenance flag and message, so callers must always
 * supply both.
 */
package com.zenvitec.cs.dc.response;

public class CsGetMaintenanceInfoResponse extends CsResponseBaseAbstract{

	public CsGetMaintenanceInfoResponse(boolean isUnderMaintenance, String message) {
		this.isUnderMaintenance = isUnderMaintenance;
		this.maintMessage  = message;
	}

}
