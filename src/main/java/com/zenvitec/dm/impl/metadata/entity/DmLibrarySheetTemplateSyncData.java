/*
 * Marks sheet template contents sync rows, kept in their own table, as LibraryTypeSheetTemplate.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.DmLibraryType;

@DatabaseTable(tableName="DmLibrarySheetTemplateSyncData")
public class DmLibrarySheetTemplateSyncData extends DmLibraryContentsSyncData {
	@Override
	public DmLibraryType getLibraryType() {return DmLibraryType.LibraryTypeSheetTemplate;}
}
