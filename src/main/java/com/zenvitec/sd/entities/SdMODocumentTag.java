/*
 * ORMLite-mapped tag row that links one name to one SdMODocument through the foreign column
 * f_tags; these rows are what fill the document's lazy tag collection. The no-argument constructor
 * is the one ORMLite uses when building rows it reads, and the two-argument one sets document and
 * name when creating a tag.
 */
package com.zenvitec.sd.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable( tableName="SdMODocumentTag" )
public class SdMODocumentTag extends SdManagedObject
	{
	public SdMODocumentTag()
		{
		}
	public SdMODocumentTag( SdMODocument document, String name )
		{
		m_document = document;
		m_name = name;
		}
	
	/**
	 * With foreign=true only the referenced document's database id is written to f_tags; a tag
	 * read back gets a document object with just that id filled unless it is refreshed.
	 */
	@DatabaseField( columnName="f_tags", foreign=true, index=true )
	private SdMODocument m_document;

	public SdMODocument getDocument()
		{
		return m_document;
		}	
	public void setDocument( SdMODocument value )
		{
		m_document = value;
		}

	
	/**
	 * Indexed, so searches for tags by name can use the index.
	 */
	@DatabaseField( columnName="f_name", index=true )
	private String m_name;
	
	public String getName()
		{
		return m_name;
		}	
	public void setName( String value )
		{
		m_name = value;
		}
	}
