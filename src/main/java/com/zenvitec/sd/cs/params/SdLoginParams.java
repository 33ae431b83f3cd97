/*
 * Holds the login userId and password; toMap puts both under keys named after the fields, and a
 * null field still goes in as a null value.
 */
package com.zenvitec.sd.cs.params;

import java.util.HashMap;

/**
 * Request parameters for logging in to the drive server.
 */
public class SdLoginParams extends SdRequestParams
	{
	public String userId;
	public String password;

	@Override
	protected HashMap<String, Object> toMap()
		{
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put( "userId", userId );
		map.put( "password", password );
		return map;
		}
	}
