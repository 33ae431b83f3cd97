/*
 * Result of turning an edit flag on: whether a flag is present, its value, a location id and a
 * user id.
 */
package com.zenvitec.sd.cs.response;

public class SdTurnOnEditFlagResult extends SdResponseResult
	{
	public boolean hasEditFlag;
	public boolean editFlag;
	public String locationId;
	public String userId;
	}
