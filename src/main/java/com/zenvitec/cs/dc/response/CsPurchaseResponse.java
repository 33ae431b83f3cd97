/*
 * Adds result and version strings to the inherited response fields.
 */
package com.zenvitec.cs.dc.response;

public class CsPurchaseResponse extends CsResponseBaseAbstract{

// 正常の場合
public String result;
public String version;

}
