/*
 * Maps one row of the SdMOThumbnailCache table through ORMLite. Each row is tied to a document id
 * and holds a contents update time, a contents revision and a boolean nothing flag. The primary
 * key is inherited from SdManagedObject.
 */
package com.zenvitec.sd.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "SdMOThumbnailCache")
public class SdMOThumbnailCache extends SdManagedObject {

	/**
	 * Indexed so rows can be looked up by document id; nothing here stops several rows from
	 * sharing one id.
	 */
	@DatabaseField (columnName = "f_documentId", index = true)
	private String m_documentId;

	/**
	 * Uses the same column names and DATE_LONG storage as the contents fields of SdMOPoolDocument.
	 */
	@DatabaseField (columnName = "f_contentsUpdate", dataType=DataType.DATE_LONG)
	private Date   m_contentsUpdate;

	@DatabaseField (columnName = "f_contentsRevision")
	private String m_contentsRevision;

	@DatabaseField (columnName = "f_nothingFlag")
	private Boolean m_nothingFlag;

	// ---------------------------------------------------------------
	// Getter / Setter
	// ---------------------------------------------------------------

	public String getContentsRevision() {
		return m_contentsRevision;
	}

	public void setContentsRevision(String value) {
		m_contentsRevision = value;
	}

	public Date getContentsUpdate() {
		return m_contentsUpdate;
	}

	public void setContentsUpdate(Date value) {
		m_contentsUpdate = value;
	}

	public String getDocumentId() {
		return m_documentId;
	}

	public void setDocumentId(String value) {
		m_documentId = value;
	}

	public Boolean getNothingFlag() {
		return m_nothingFlag;
	}

	public void setNothingFlag(Boolean value) {
		m_nothingFlag = value;
	}

}
