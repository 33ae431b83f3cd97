/*
 * Adds one list of string-keyed maps to the inherited base fields.
 */
package com.zenvitec.cs.dc.response;

import java.util.List;
import java.util.Map;

public class CsGetDriveMemberListResponse extends CsResponseBaseAbstract{
    public List<Map<String, Object>> list;

  }
