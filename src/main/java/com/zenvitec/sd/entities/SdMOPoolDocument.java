/*
 * Maps one row of the SdMOPoolDocument table through ORMLite. Each row holds a document keyed by
 * an indexed string id, and the contents, title and tags each have their own revision string and
 * update time. The row also stores a MIME type, a creation time, an integer attribute and a delete
 * flag. The integer primary key is inherited from SdManagedObject, and the getters and setters
 * only read and write the fields, with no checks or conversion.
 */
package com.zenvitec.sd.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "SdMOPoolDocument")
public class SdMOPoolDocument extends SdManagedObject {

	/**
	 * Indexed string id, separate from the generated f_pkey, so lookups by this id need not scan
	 * the table.
	 */
	@DatabaseField (columnName = "f_id", index = true)
	private String m_id;

	@DatabaseField (columnName = "f_contentsRevision")
	private String m_contentsRevision;

	/**
	 * DATE_LONG stores the Date as a long millisecond count rather than as a date string; the
	 * other Date fields here are stored the same way.
	 */
	@DatabaseField (columnName = "f_contentsUpdate", dataType=DataType.DATE_LONG)
	private Date   m_contentsUpdate;

	/**
	 * The default of 0 is part of the column definition ORMLite uses when it creates the table. A
	 * Java object built in code still starts with null here until the setter is called.
	 */
	@DatabaseField (columnName = "f_contentsAttribute", defaultValue="0")
	private Integer m_contentsAttribute;

	@DatabaseField (columnName = "f_contentsMimeType")
	private String m_contentsMimeType;

	@DatabaseField (columnName = "f_contentsCreate", dataType=DataType.DATE_LONG)
	private Date   m_contentsCreate;

	@DatabaseField (columnName = "f_titleRevision")
	private String m_titleRevision;

	@DatabaseField (columnName = "f_titleUpdate", dataType=DataType.DATE_LONG)
	private Date   m_titleUpdate;

	@DatabaseField (columnName = "f_title")
	private String m_title;

	@DatabaseField (columnName = "f_tagsRevision")
	private String m_tagsRevision;

	@DatabaseField (columnName = "f_tagsUpdate", dataType=DataType.DATE_LONG)
	private Date   m_tagsUpdate;

	@DatabaseField (columnName = "f_tags")
	private String m_tags;

	/**
	 * Boxed Boolean, so a row can also hold null besides true and false; callers unboxing it must
	 * allow for that.
	 */
	@DatabaseField (columnName = "f_deleteFlag")
	private Boolean m_deleteFlag;

	// ---------------------------------------------------------------
	// Getter / Setter
	// ---------------------------------------------------------------

	public String getId() {
		return m_id;
	}

	public void setId(String value) {
		m_id = value;
	}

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

	public Integer getContentsAttribute() {
		return m_contentsAttribute;
	}

	public void setContentsAttribute(Integer value) {
		m_contentsAttribute = value;
	}

	public String getContentsMimeType() {
		return m_contentsMimeType;
	}

	public void setContentsMimeType(String value) {
		m_contentsMimeType = value;
	}

	public Date getContentsCreate() {
		return m_contentsCreate;
	}

	public void setContentsCreate(Date value) {
		m_contentsCreate = value;
	}

	public String getTitleRevision() {
		return m_titleRevision;
	}

	public void setTitleRevision(String value) {
		m_titleRevision = value;
	}

	public Date getTitleUpdate() {
		return m_titleUpdate;
	}

	public void setTitleUpdate(Date value) {
		m_titleUpdate = value;
	}

	public String getTitle() {
		return m_title;
	}

	public void setTitle(String value) {
		m_title = value;
	}

	public String getTagsRevision() {
		return m_tagsRevision;
	}

	public void setTagsRevision(String value) {
		m_tagsRevision = value;
	}

	public Date getTagsUpdate() {
		return m_tagsUpdate;
	}

	public void setTagsUpdate(Date value) {
		m_tagsUpdate = value;
	}

	public String getTags() {
		return m_tags;
	}

	public void setTags(String value) {
		m_tags = value;
	}

	public Boolean getDeleteFlag() {
		return m_deleteFlag;
	}

	public void setDeleteFlag(Boolean value) {
		m_deleteFlag = value;
	}

}
