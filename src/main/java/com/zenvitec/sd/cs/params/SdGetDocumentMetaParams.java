/*
 * Request parameters naming a document id, plus a boolean that defaults to false when left unset.
 */
package com.zenvitec.sd.cs.params;

import java.util.HashMap;

public class SdGetDocumentMetaParams extends SdRequestParams
	{
	public String documentId;
	public boolean contentsRevisionOnly;

	@Override
	protected HashMap<String, Object> toMap()
		{
		return new HashMap<String, Object>();
		}
	}
