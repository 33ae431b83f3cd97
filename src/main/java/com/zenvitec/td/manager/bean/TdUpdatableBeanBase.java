/*
 * Change-tracking fields shared by the bean classes: the time of the last update and a flag for a
 * pending update.
 */
package com.zenvitec.td.manager.bean;

import java.util.Date;

public class TdUpdatableBeanBase {
    // member variables
    public Date lastUpdate ;
    public boolean updateFlg ;
    
}
