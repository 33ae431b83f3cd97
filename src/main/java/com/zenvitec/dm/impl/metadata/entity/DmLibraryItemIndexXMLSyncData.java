/*
 * Concrete, table-backed index XML sync record whose library type is always LibraryTypeItem.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.DmLibraryType;

@DatabaseTable(tableName="DmLibraryItemIndexXMLSyncData")
public class DmLibraryItemIndexXMLSyncData extends DmLibraryIndexXMLSyncData {
    
    @Override
    public DmLibraryType getLibraryType() {
        return DmLibraryType.LibraryTypeItem;
    }
 
}
