/*
 * Adds user identity, company, login-name, host and maintenance-check URL strings plus an int
 * companyVersion to the base.
 */
package com.zenvitec.cs.dc.response;

public class CsLoginResponse extends CsResponseBaseAbstract{

	public String userId;
	public String name;
	public String email;
	public String maintCheckURL;//From Drive server 
	public String companyId;
	public String loginName;
	public String restHost;//From Drive server
	public int companyVersion;

}
