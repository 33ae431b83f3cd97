/*
 * Request parameters with no fields of their own beyond the inherited canceller.
 */
package com.zenvitec.sd.cs.params;

import java.util.HashMap;

public class SdGetDriveLastUpdateRevisionParams extends SdRequestParams
	{
	
	@Override
	protected HashMap<String, Object> toMap()
		{
		return new HashMap<String, Object>();
		}
	}
