/*
 * toMap carries only contentsRevision and locationId under their field names. documentId is kept
 * as a field but never put in the map, and null fields go in as null values.
 */
package com.zenvitec.sd.cs.params;

import java.util.HashMap;

/**
 * Request parameters for turning off a document's edit flag. documentId goes in the request path.
 */
public class SdTurnOffEditFlagParams extends SdRequestParams
	{
	public String documentId;
	public String contentsRevision;
	public String locationId;

	@Override
	protected HashMap<String, Object> toMap()
		{
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put( "contentsRevision", contentsRevision );
		map.put( "locationId", locationId );
		return map;
		}
	}
