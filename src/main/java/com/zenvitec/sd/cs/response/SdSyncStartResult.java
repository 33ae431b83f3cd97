/*
 * Result carrying the drive id and an entry type that is a boxed Integer and so may be null.
 */
package com.zenvitec.sd.cs.response;

public class SdSyncStartResult extends SdResponseResult
	{
	public String driveId;
	public Integer entryType;
	}
