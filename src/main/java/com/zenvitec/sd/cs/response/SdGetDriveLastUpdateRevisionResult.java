/*
 * Result carrying the drive id and its last update revision string.
 */
package com.zenvitec.sd.cs.response;

public class SdGetDriveLastUpdateRevisionResult extends SdResponseResult
	{
	public String driveId;
	public String lastUpdateRevision;
	}
