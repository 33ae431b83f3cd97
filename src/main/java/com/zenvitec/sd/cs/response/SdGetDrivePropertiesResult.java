/*
 * Result carrying the drive id and the amount used, held as a string.
 */
package com.zenvitec.sd.cs.response;

public class SdGetDrivePropertiesResult extends SdResponseResult
	{	
	public String driveId;
	public String amountUsed;
	}
