/*
 * Adds a drive uid string, an isInvited flag and a list of string-keyed maps.
 */
package com.zenvitec.cs.dc.response;

import java.util.List;
import java.util.Map;

public class CsGetDriveEntryResponse extends CsResponseBaseAbstract {

public String uid;//Drive ID
public boolean isInvited;
public List<Map<String, Object>> list;//Drive情報


}
