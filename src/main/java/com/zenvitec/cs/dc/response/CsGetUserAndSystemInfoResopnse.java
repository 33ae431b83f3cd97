/*
 * Adds license and user-action maps, a numeric serverTime, and plan, transfer and disk-usage
 * strings to the base fields.
 */
package com.zenvitec.cs.dc.response;

import java.util.HashMap;

/**
 * レスポンスデータ
 * 
 */
public class CsGetUserAndSystemInfoResopnse extends CsResponseBaseAbstract{

	public HashMap<String, Object> licenseInfo;
	public HashMap<String, Object> userActionInfo;
	public Number serverTime;
	public String dcplan;
	public String userTransfer;
	public String userUsageDiskSpace;//文字列形式で表した使用量(バイト)


}
