/*
 * Sync rows for sheet template index XML, kept in their own table and typed as
 * LibraryTypeSheetTemplate.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.DmLibraryType;

@DatabaseTable(tableName="DmLibrarySheetTemplateIndexXMLSyncData")
public class DmLibrarySheetTemplateIndexXMLSyncData extends DmLibraryIndexXMLSyncData {

	@Override
	public DmLibraryType getLibraryType() {
		return DmLibraryType.LibraryTypeSheetTemplate;
	}

}
