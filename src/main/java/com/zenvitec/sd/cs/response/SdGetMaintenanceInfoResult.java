/*
 * Result whose constructor fills the inherited maintenance flag and message from its two
 * arguments.
 */
package com.zenvitec.sd.cs.response;

public class SdGetMaintenanceInfoResult extends SdResponseResult
	{
	public SdGetMaintenanceInfoResult( boolean isUnderMaintenance, String strMessage )
		{
		this.isUnderMaintenance = isUnderMaintenance;
		this.maintMessage = strMessage;
		}
	}
