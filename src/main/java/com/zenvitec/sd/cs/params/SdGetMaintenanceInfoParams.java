/*
 * Request parameters with no fields; toMap returns null instead of a map.
 */
package com.zenvitec.sd.cs.params;

import java.util.HashMap;

public class SdGetMaintenanceInfoParams extends SdRequestParams
	{	
	@Override
	protected HashMap<String, Object> toMap()
		{
		return null;
		}
	}
