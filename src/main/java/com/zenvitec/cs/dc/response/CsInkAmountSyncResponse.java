/*
 * Adds result and version strings and an untyped licenseList to the base.
 */
package com.zenvitec.cs.dc.response;

import java.util.ArrayList;

public class CsInkAmountSyncResponse extends CsResponseBaseAbstract {

// 正常の場合
public String result;
public String version;
public ArrayList<Object> licenseList;

}
