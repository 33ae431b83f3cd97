/*
 * Result of deleting document data, echoing the drive id and document id.
 */
package com.zenvitec.sd.cs.response;

public class SdDeleteDocumentDataResult extends SdResponseResult
	{
	public String driveId;
	public String documentId;
	}
