/*
 * Stores note-style template index XML sync data in its own table, and reports
 * LibraryTypeNoteStyle as its library type; everything else comes from its superclass.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.DmLibraryType;

/**
 * ライブラリビューの便せんリストのXML情報.<br>
 */
@DatabaseTable(tableName = "DmLibraryDocumentTemplateIndexXMLSyncData")
public class DmLibraryDocumentTemplateIndexXMLSyncData extends DmLibraryIndexXMLSyncData {

	@Override
	public DmLibraryType getLibraryType() {
		return DmLibraryType.LibraryTypeNoteStyle;
	}
}
