/*
 * Adds a single serverUrl string to the inherited response fields.
 */
package com.zenvitec.cs.dc.response;

public class CsGetServerUrlResponse extends CsResponseBaseAbstract {
	
	public String serverUrl ;

}
