/*
 * Request parameters for deleting document data: a document id, a check string and an update date.
 */
package com.zenvitec.sd.cs.params;

import java.util.Date;
import java.util.HashMap;

public class SdDeleteDocumentDataParams extends SdRequestParams
	{
	public String documentId;
	public String check;

	public Date update;
	
	@Override
	protected HashMap<String, Object> toMap()
		{
		return new HashMap<String, Object>();
		}
	}
