/*
 * Request parameters naming a document id and a revision string for fetching a document thumbnail.
 */
package com.zenvitec.sd.cs.params;

import java.util.HashMap;

public class SdGetDocumentThumbnailParams extends SdRequestParams
	{
	public String documentId;
	public String revision;

	@Override
	protected HashMap<String, Object> toMap()
		{
		return new HashMap<String, Object>();
		}
	}
