/*
 * Adds a users list of string-keyed maps to the base fields.
 */
package com.zenvitec.cs.dc.response;

import java.util.ArrayList;
import java.util.Map;

public class CsGetAllUsersResponse extends CsResponseBaseAbstract {
public ArrayList<Map<String, Object>> users;
}
