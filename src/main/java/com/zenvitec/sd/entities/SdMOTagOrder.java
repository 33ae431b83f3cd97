/*
 * Maps one row of the SdMOTagOrder table through ORMLite. It holds an indexed id, an update time,
 * a revision string, an update flag and two tag-order strings. The primary key comes from
 * SdManagedObject, and the accessors only pass values through.
 */
package com.zenvitec.sd.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "SdMOTagOrder")
public class SdMOTagOrder extends SdManagedObject {

	@DatabaseField (columnName = "f_id", index = true)
	private String m_id;

	@DatabaseField (columnName = "f_update", dataType=DataType.DATE_LONG)
	private Date   m_update;

	@DatabaseField (columnName = "f_revision")
	private String m_revision;

	/**
	 * Unlike the same flag on SdMOTag, this column has no index.
	 */
	@DatabaseField (columnName = "f_updateFlag")
	private Boolean m_updateFlag;

	/**
	 * Both order fields are stored as plain strings; this class does not parse or check their
	 * content.
	 */
	@DatabaseField (columnName = "f_tagOrder")
	private String m_tagOrder;

	@DatabaseField (columnName = "f_tagOrderOrigin")
	private String m_tagOrderOrigin;

	// ---------------------------------------------------------------
	// Getter / Setter
	// ---------------------------------------------------------------

	public String getId() {
		return m_id;
	}

	public void setId(String value) {
		m_id = value;
	}

	public String getRevision() {
		return m_revision;
	}

	public void setRevision(String value) {
		m_revision = value;
	}

	public String getTagOrder() {
		return m_tagOrder;
	}

	public void setTagOrder(String value) {
		m_tagOrder = value;
	}

	public String getTagOrderOrigin() {
		return m_tagOrderOrigin;
	}

	public void setTagOrderOrigin(String value) {
		m_tagOrderOrigin = value;
	}

	public Date getUpdate() {
		return m_update;
	}

	public void setUpdate(Date value) {
		m_update = value;
	}

	public Boolean getUpdateFlag() {
		return m_updateFlag;
	}

	public void setUpdateFlag(Boolean value) {
		m_updateFlag = value;
	}

}
