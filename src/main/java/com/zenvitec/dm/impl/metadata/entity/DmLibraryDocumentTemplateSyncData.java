/*
 * Persists sync records for document templates in their own table, reporting LibraryTypeNoteStyle
 * as the library type and taking all other state from DmLibraryContentsSyncData.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.DmLibraryType;

@DatabaseTable(tableName="DmLibraryDocumentTemplateSyncData")
public class DmLibraryDocumentTemplateSyncData extends DmLibraryContentsSyncData {

    @Override
    public DmLibraryType getLibraryType() {
        return DmLibraryType.LibraryTypeNoteStyle;
    }

}
