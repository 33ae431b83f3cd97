/*
 * Adds home directory, id, name, email, timezone and locale strings plus a numeric key and
 * appAuthKey to the base.
 */
package com.zenvitec.cs.dc.response;

public class CsGetUserInfoResponse extends CsResponseBaseAbstract{

	public String homeDir;
	public String userId;
	public String name;
	public String email;
	public String timezone;
	public String locale;
	public Number  key;	/**< ユーザの Key */
    public String appAuthKey; /**<クライアントアプリ用認証キー */
}
