/*
 * Mutable record of one document's metadata: id, title, MIME type, creation and update dates,
 * revision, three change flags and an integer attribute bit field. isWaitingSync reports any
 * pending title, tag or contents change. isProtected reads bit 0 of the attribute, which is the
 * same bit SdUtils.contentsAttributeFromEditor sets or clears.
 */
package com.zenvitec.sd.beans;

import java.util.Date;

public class SdDocumentMetaDataBean extends SdBean
{
	private String  m_docId;
	private String  m_title;
	private String  m_contentsMimeType;
	private Date    m_contentsCreate;
	private Date    m_contentsUpdate;
	private String  m_contentsRevision;
	private boolean m_titleUpdateFlag;
	private boolean m_tagsUpdateFlag;
	private boolean m_contentsUpdateFlag;
	/**
	 * Bit field whose bit 0 is the only bit interpreted here, as the protected flag.
	 */
	private int m_contentsAttribute;

	public String getDocId()
	{
		return m_docId;
	}

	public void setDocId(String aValue)
	{
		m_docId = aValue;
	}

	public String getTitle()
	{
		return m_title;
	}
	
	public void setTitle(String aValue)
	{
		m_title = aValue;
	}
	
	public String getContentsMimeType()
	{
		return m_contentsMimeType;
	}
	
	public void setContentsMimeType(String aValue)
	{
		m_contentsMimeType = aValue;
	}
	
	public Date getContentsCreate()
	{
		return m_contentsCreate;
	}
	
	public void setContentsCreate(Date aValue)
	{
		m_contentsCreate = aValue;
	}
	
	public Date getContentsUpdate()
	{
		return m_contentsUpdate;
	}
	
	public void setContentsUpdate(Date aValue)
	{
		m_contentsUpdate = aValue;
	}
	
	public String getContentsRevision()
	{
		return m_contentsRevision;
	}
	
	public void setContentsRevision(String aValue)
	{
		m_contentsRevision = aValue;
	}

	public boolean getTitleUpdateFlag()
	{
		return m_titleUpdateFlag;
	}

	public void setTitleUpdateFlag(boolean aValue)
	{
		m_titleUpdateFlag = aValue;
	}

	public boolean getTagsUpdateFlag()
	{
		return m_tagsUpdateFlag;
	}

	public void setTagsUpdateFlag(boolean aValue)
	{
		m_tagsUpdateFlag = aValue;
	}

	public boolean getContentsUpdateFlag()
	{
		return m_contentsUpdateFlag;
	}

	public void setContentsUpdateFlag(boolean aValue)
	{
		m_contentsUpdateFlag = aValue;
	}

	public int getContentsAttribute()
	{
		return m_contentsAttribute;
	}
	
	public void setContentsAttribute(int aValue)
	{
		m_contentsAttribute = aValue;
	}
	
	public boolean isWaitingSync()
	{
		// Non-short-circuit OR of the three change flags, true when any one is set.
		return m_titleUpdateFlag | m_tagsUpdateFlag | m_contentsUpdateFlag;
	}
	
	public boolean isProtected()
	{
		// Attribute 1 or 3 reads as protected; 0 or 2 does not.
		return ((m_contentsAttribute & 1) > 0);
	}
}
