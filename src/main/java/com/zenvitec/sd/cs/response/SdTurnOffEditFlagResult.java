/*
 * Result with no fields beyond the common response fields.
 */
package com.zenvitec.sd.cs.response;

public class SdTurnOffEditFlagResult extends SdResponseResult
	{
	}
