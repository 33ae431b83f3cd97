/*
 * Request parameters carrying only the last sync revision string for fetching drive data.
 */
package com.zenvitec.sd.cs.params;

import java.util.HashMap;

public class SdGetDriveDataParams extends SdRequestParams
	{
	public String lastSyncRevision;

	@Override
	protected HashMap<String, Object> toMap()
		{
		return new HashMap<String, Object>();
		}
	}
