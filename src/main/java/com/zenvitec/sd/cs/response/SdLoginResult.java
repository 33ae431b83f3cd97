/*
 * Result carrying only the user id beyond the common response fields.
 */
package com.zenvitec.sd.cs.response;

public class SdLoginResult extends SdResponseResult
	{
	public String userId;
	}
