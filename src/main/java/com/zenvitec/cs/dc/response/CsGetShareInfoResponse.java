/*
 * Adds result, version, a hasBaseLicense flag and a message string to the base.
 */
package com.zenvitec.cs.dc.response;

public class CsGetShareInfoResponse extends CsResponseBaseAbstract{

	// 正常の場合
	public String result;
	public String version;
	public boolean hasBaseLicense;
	
	// サーバーエラーの場合
	public String message;

}
