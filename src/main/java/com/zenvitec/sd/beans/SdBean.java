/*
 * Empty base class with no state or behavior, extended by the drive, folder, tag and document
 * metadata beans.
 */
package com.zenvitec.sd.beans;

public class SdBean
{
	public SdBean()
	{
	}
}
