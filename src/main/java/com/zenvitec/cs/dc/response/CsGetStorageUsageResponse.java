/*
 * Adds one amountUsage string field to the inherited response fields.
 */
package com.zenvitec.cs.dc.response;

/**
* レスポンスデータ
* 
*/
public class CsGetStorageUsageResponse extends CsResponseBaseAbstract{

	public String amountUsage;//文字列形式で表した使用量(バイト)
}
