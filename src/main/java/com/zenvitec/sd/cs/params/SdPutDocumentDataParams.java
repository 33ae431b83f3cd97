/*
 * Request parameters for uploading document data: a document id, a check string and a local data
 * file.
 */
package com.zenvitec.sd.cs.params;

import java.io.File;
import java.util.HashMap;

public class SdPutDocumentDataParams extends SdRequestParams
	{
	public String documentId;
	public String check;
	public File dataFile;
	
	@Override
	protected HashMap<String, Object> toMap()
		{
		return new HashMap<String, Object>();
		}
	}
