/*
 * Carries two untyped lists, Childs and ParentTag, as public fields.
 */
package com.zenvitec.nt.cabinet;

import java.util.ArrayList;

public class ReOrderInfo {
    public ArrayList<Object> Childs;
    public ArrayList<Object> ParentTag;
}
