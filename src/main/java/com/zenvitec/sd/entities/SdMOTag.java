/*
 * Maps one row of the SdMOTag table through ORMLite, with an indexed name, an integer colour, an
 * update time, a revision string and two boolean flags. The primary key is inherited from
 * SdManagedObject, and the accessors only pass values through.
 */
package com.zenvitec.sd.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "SdMOTag")
public class SdMOTag extends SdManagedObject {

	/**
	 * Name is indexed, so lookups by tag name can use the index.
	 */
	@DatabaseField (columnName = "f_name", index = true)
	private String m_name;

	@DatabaseField (columnName = "f_color")
	private Integer m_color;

	@DatabaseField (columnName = "f_update", dataType=DataType.DATE_LONG)
	private Date   m_update;

	@DatabaseField (columnName = "f_revision")
	private String m_revision;

	/**
	 * Both flags are indexed, unlike the rest of the row, so queries that filter tags by update or
	 * delete state can use an index.
	 */
	@DatabaseField (columnName = "f_updateFlag", index = true)
	private Boolean m_updateFlag;

	@DatabaseField (columnName = "f_deleteFlag", index = true)
	private Boolean m_deleteFlag;

	// ---------------------------------------------------------------
	// Getter / Setter
	// ---------------------------------------------------------------

	public Integer getColor() {
		return m_color;
	}

	public void setColor(Integer value) {
		m_color = value;
	}

	public Boolean getDeleteFlag() {
		return m_deleteFlag;
	}

	public void setDeleteFlag(Boolean value) {
		m_deleteFlag = value;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String value) {
		m_name = value;
	}

	public String getRevision() {
		return m_revision;
	}

	public void setRevision(String value) {
		m_revision = value;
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
