/*
 * Holds an ordered list of tags and the revision it was last synced at, plus the inherited
 * change-tracking fields.
 */
package com.zenvitec.td.manager.bean;

import java.util.ArrayList;

public class TdTagOrderBean extends TdUpdatableBeanBase {
    
    // member variables:
    public ArrayList<Object> tagOrder ;
    public String lastSyncedRevision ;
    
}
