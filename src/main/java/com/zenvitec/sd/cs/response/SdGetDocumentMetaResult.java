/*
 * Result carrying drive id, document id and a map of metadata values.
 */
package com.zenvitec.sd.cs.response;

import java.util.Map;

public class SdGetDocumentMetaResult extends SdResponseResult
	{
	public String driveId;
	public String documentId;
	public Map<String, Object> meta;	
	}
