/*
 * Result of uploading document data: drive id, document id and new revision string.
 */
package com.zenvitec.sd.cs.response;

public class SdPutDocumentDataResult extends SdResponseResult
	{
	public String driveId;
	public String documentId;
	public String revision;
	}
