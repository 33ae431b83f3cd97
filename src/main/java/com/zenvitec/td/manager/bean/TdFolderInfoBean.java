/*
 * Builds folder records keyed by an absolute path. Each factory derives the parent path and last
 * tag name from the path through TdUtils, stamps lastUpdate with the current time, clears
 * updateFlg and sets folderOrder to the unset marker. The tag-list factory first joins the tags
 * into a path with TdUtils.createAbsPath. The two-argument factories call the one-argument ones
 * and then add driveId. Equality and hashing use absPath alone, so two beans with the same path
 * count as the same key in sets and maps even when their other fields differ.
 */
package com.zenvitec.td.manager.bean;

import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.td.TdUtils;

import java.util.ArrayList;

public class TdFolderInfoBean extends TdUpdatableBeanBase {
    /**
     * Marker for a folder whose order has not been assigned yet; every factory starts folderOrder
     * at this value.
     */
    public static final long ORDER_INITIAL_VALUE = (-1) ;
    
    // member variables:
    public String absPath ;
    public String parentPath ;
    public String tagId ;
    public long folderOrder ;
    public ArrayList<Object> childrenOrder ;
    public String lastSyncedRevision ;
    public String driveId ;
    
    // class methods:
    public static TdFolderInfoBean beanWithAbsPath(String absPath) {
        String tagId ;
        String parentPath ;
        TdFolderInfoBean ret = new TdFolderInfoBean() ;
        ret.folderOrder = ORDER_INITIAL_VALUE ;
        ret.lastUpdate = DmUtils.dateFromNumber(DmUtils.nowDateAsNumber()) ;
        ret.updateFlg = false ;
        // The do/while(false) block lets a null path break out early. The bean is still returned
        // with its timestamp and flags set, but absPath, parentPath and tagId stay null.
        do {
            if ((absPath == null)) {
                break ;
            }
            parentPath = TdUtils.getParentPath(absPath) ;
            tagId = TdUtils.getLastTagName(absPath) ;
            ret.absPath = absPath ;
            ret.parentPath = parentPath ;
            ret.tagId = tagId ;
            
        } while ((false)) ; 
        
        return ret ;
    }

    public static TdFolderInfoBean beanWithTagsList(ArrayList<Object> tagsList) {
        String absPath ;
        String tagId ;
        String parentPath ;
        TdFolderInfoBean ret = new TdFolderInfoBean() ;
        // The path is built from the tag list before the null check below. When createAbsPath
        // gives null, the bean keeps only its default and timestamp fields.
        absPath = TdUtils.createAbsPath(tagsList) ;    
        ret.folderOrder = ORDER_INITIAL_VALUE ;
        ret.lastUpdate = DmUtils.dateFromNumber(DmUtils.nowDateAsNumber()) ;
        ret.updateFlg = false ;
        do {
            if ((absPath == null)) {
                break ;
            }
            parentPath = TdUtils.getParentPath(absPath) ;
            tagId = TdUtils.getLastTagName(absPath) ;
            ret.absPath = absPath ;
            ret.parentPath = parentPath ;
            ret.tagId = tagId ;
            
        } while ((false)) ; 
        
        return ret ;
    }
    
    public static TdFolderInfoBean beanWithAbsPath(String absPath, String driveId) {
        TdFolderInfoBean ret = TdFolderInfoBean.beanWithAbsPath(absPath) ;
        ret.driveId = driveId ;
        return ret ;
    }
    public static TdFolderInfoBean beanWithTagsList(ArrayList<Object> tagsList, String driveId) {
        TdFolderInfoBean ret = TdFolderInfoBean.beanWithTagsList(tagsList) ;
        ret.driveId = driveId ;
        return ret ;
    }
    
    // instance methods:
    public boolean equals(Object o) {
        if (!(o instanceof TdFolderInfoBean)) {
            return false ;
        } 
        
        TdFolderInfoBean next = (TdFolderInfoBean)o ;
        // Requires absPath to be non-null. A bean made from a null path throws
        // NullPointerException here and in hashCode.
        return this.absPath.equals(next.absPath) ;
    }
    
    public int hashCode() {
        return this.absPath.hashCode() ;
    }
    
}
