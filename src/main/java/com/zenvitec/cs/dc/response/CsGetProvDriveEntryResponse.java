/*
 * Like the drive-entry response but without isInvited: a uid plus a map list.
 */
package com.zenvitec.cs.dc.response;

import java.util.List;
import java.util.Map;

public class CsGetProvDriveEntryResponse extends CsResponseBaseAbstract {

public String uid;//Drive ID
public List<Map<String, Object>> list;//Drive情報


}
