/*
 * Result of uploading drive data: drive id and revision string.
 */
package com.zenvitec.sd.cs.response;

public class SdPutDriveDataResult extends SdResponseResult
	{
	public String driveId;
	public String revision;
	}
