/*
 * Tag record whose id and display name both start as the given tag name. The factory also stamps
 * the current time, clears updateFlg and resets order to its unset marker.
 */
package com.zenvitec.td.manager.bean;

import com.zenvitec.dm.fw.DmUtils;

public class TdTagInfoBean extends TdUpdatableBeanBase {
    public static final long COLOR_INITIAL_VALUE = (-1) ;
    public static final long ORDER_INITIAL_VALUE = (-1) ;
    
    // member variables:
    public String tagId ;
    public String name ;
    /**
     * Color and order start at -1 even for beans made with new rather than the factory.
     */
    public long color = COLOR_INITIAL_VALUE ;
    public long order = ORDER_INITIAL_VALUE ;
    public String lastSyncedRevision ;
    
    // class methods:
    public static TdTagInfoBean beanWithTagNameAndColor(String tagName, long color) {
        TdTagInfoBean ret = new TdTagInfoBean() ;
        
        ret.tagId = tagName ;
        ret.name = tagName ;
        ret.color = color ;
        ret.order = ORDER_INITIAL_VALUE ;
        ret.lastUpdate = DmUtils.dateFromNumber(DmUtils.nowDateAsNumber()) ;
        ret.updateFlg = false ;
        return ret ;
    }
    
}
