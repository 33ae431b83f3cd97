/*
 * Request parameters naming a document id and a revision string for fetching document data.
 */
package com.zenvitec.sd.cs.params;

import java.util.HashMap;

public class SdGetDocumentDataParams extends SdRequestParams
	{
	public String documentId;
	public String revision;

	@Override
	protected HashMap<String, Object> toMap()
		{
		return new HashMap<String, Object>();
		}
	}
