/*
 * Request parameters carrying only the local data file to upload as drive data.
 */
package com.zenvitec.sd.cs.params;

import java.io.File;
import java.util.HashMap;

public class SdPutDriveDataParams extends SdRequestParams
	{
	public File dataFile;

	@Override
	protected HashMap<String, Object> toMap()
		{
		return new HashMap<String, Object>();
		}
	}
