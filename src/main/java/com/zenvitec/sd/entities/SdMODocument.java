/*
 * ORMLite-mapped document row in table SdMODocument: an id, title and copy source, and for the
 * contents, title and tags each a revision string, a last-update date and an update flag. It also
 * holds the contents creation date, attribute, MIME type, tags origin, copy revision, a delete
 * flag and a last access time. Tags are stored in the SdMODocumentTag table and reached through a
 * lazily loaded foreign collection that ORMLite fills from tag rows whose foreign column points
 * back at this document. Every Date column here is stored as a long count of epoch milliseconds.
 */
package com.zenvitec.sd.entities;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable( tableName="SdMODocument" )
public class SdMODocument extends SdManagedObject
	{
	/**
	 * Indexed, so lookups by document id can use the index.
	 */
	@DatabaseField( columnName="f_id", index=true )
	private String m_id;
	
	public String getId()
		{
		return m_id;
		}	
	public void setId( String value )
		{
		m_id = value;
		}

    	
	/**
	 * Indexed, so queries filtering or ordering on title can use the index.
	 */
	@DatabaseField( columnName="f_title", index=true )
	private String m_title;
	
	public String getTitle()
		{
		return m_title;
		}	
	public void setTitle( String value )
		{
		m_title = value;
		}

	
	@DatabaseField( columnName="f_copyFrom" )
   private String m_copyFrom;
	
   public String getCopyFrom()
      {
      return m_copyFrom;
      }
   public void setCopyFrom( String value )
      {
      m_copyFrom = value;
      }

   
	@DatabaseField( columnName="f_tagsRevision" )
	private String m_tagsRevision;
	
	public String getTagsRevision()
		{
		return m_tagsRevision;
		}	
	public void setTagsRevision( String value )
		{
		m_tagsRevision = value;
		}

		
	@DatabaseField( columnName="f_contentsRevision" )
	private String m_contentsRevision;
	
	public String getContentsRevision()
		{
		return m_contentsRevision;
		}	
	public void setContentsRevision( String value )
		{
		m_contentsRevision = value;
		}

		
	/**
	 * DATE_LONG stores the Date as epoch milliseconds, so comparisons and ordering on this indexed
	 * column work on plain numbers.
	 */
	@DatabaseField( columnName="f_contentsCreate", dataType=DataType.DATE_LONG, index=true )
	private Date m_contentsCreate;
	
	public Date getContentsCreate()
		{
		return m_contentsCreate;
		}	
	public void setContentsCreate( Date value )
		{
		m_contentsCreate = value;
		}

		
	/**
	 * The column is declared with a default of 0 for table creation, while the Java field itself
	 * still starts null on a newly constructed object until set.
	 */
	@DatabaseField( columnName="f_contentsAttribute", defaultValue="0" )
	private Integer m_contentsAttribute;
	
	public Integer getContentsAttribute()
		{
		return m_contentsAttribute;
		}	
	public void setContentsAttribute( Integer value )
		{
		m_contentsAttribute = value;
		}

		
	@DatabaseField( columnName="f_contentsMimeType" )
	private String m_contentsMimeType;
	
	public String getContentsMimeType()
		{
		return m_contentsMimeType;
		}	
	public void setContentsMimeType( String value )
		{
		m_contentsMimeType = value;
		}

		
	@DatabaseField( columnName="f_tagsOrigin" )
	private String m_tagsOrigin;
	
	public String getTagsOrigin()
		{
		return m_tagsOrigin;
		}	
	public void setTagsOrigin( String value )
		{
		m_tagsOrigin = value;
		}

		
	@DatabaseField( columnName="f_titleRevision" )
	private String m_titleRevision;
	
	public String getTitleRevision()
		{
		return m_titleRevision;
		}	
	public void setTitleRevision( String value )
		{
		m_titleRevision = value;
		}

		
	/**
	 * Stored as epoch milliseconds through DATE_LONG, like the other Date columns of this table.
	 */
	@DatabaseField( columnName="f_tagsUpdate", dataType=DataType.DATE_LONG )
	private Date m_tagsUpdate;
	
	public Date getTagsUpdate()
	   {
	   return m_tagsUpdate;
	   }	
	public void setTagsUpdate( Date value )
	   {
	   m_tagsUpdate = value;
	   }

	
	@DatabaseField( columnName="f_titleUpdate", dataType=DataType.DATE_LONG )
	private Date m_titleUpdate;
	
	public Date getTitleUpdate()
	   {
	   return m_titleUpdate;
	   }	
	public void setTitleUpdate( Date value )
	   {
	   m_titleUpdate = value;
	   }

	
	/**
	 * Stored as epoch milliseconds and indexed, so range and ordering queries on the contents
	 * update time can use the index.
	 */
	@DatabaseField( columnName="f_contentsUpdate", dataType=DataType.DATE_LONG, index=true )
	private Date m_contentsUpdate;
	
	public Date getContentsUpdate()
	   {
	   return m_contentsUpdate;
	   }	
	public void setContentsUpdate( Date value )
	   {
	   m_contentsUpdate = value;
	   }

			
	@DatabaseField( columnName="f_copyRevision" )
   private String m_copyRevision;
	
   public String getCopyRevision()
      {
      return m_copyRevision;
      }	
   public void setCopyRevision( String value )
      {
      m_copyRevision = value;

      }
      
		
	/**
	 * A boxed Boolean, so the column can hold null as well as true or false; reading code must
	 * check for null before unboxing.
	 */
	@DatabaseField( columnName="f_contentsUpdateFlag", index=true )
	private Boolean m_contentsUpdateFlag;
	
	public Boolean getContentsUpdateFlag()
	   {
	   return m_contentsUpdateFlag;
	   }	
	public void setContentsUpdateFlag( Boolean value )
	   {
	   m_contentsUpdateFlag = value;
	   }

	
	@DatabaseField( columnName="f_titleUpdateFlag", index=true )
	private Boolean m_titleUpdateFlag;
	
	public Boolean getTitleUpdateFlag()
	   {
	   return m_titleUpdateFlag;
	   }	
	public void setTitleUpdateFlag( Boolean value )
	   {
	   m_titleUpdateFlag = value;
	   }

	
	@DatabaseField( columnName="f_tagsUpdateFlag", index=true )
	private Boolean m_tagsUpdateFlag;
	
	public Boolean getTagsUpdateFlag()
	   {
	   return m_tagsUpdateFlag;
	   }	
	public void setTagsUpdateFlag( Boolean value )
	   {
	   m_tagsUpdateFlag = value;
	   }

	
	/**
	 * Also a boxed Boolean and indexed; null is distinct from false here just as with the update
	 * flags.
	 */
	@DatabaseField( columnName="f_deleteFlag", index=true )
	private Boolean m_deleteFlag;
	
	public Boolean getDeleteFlag()
	   {
	   return m_deleteFlag;
	   }	
	public void setDeleteFlag( Boolean value )
	   {
	   m_deleteFlag = value;
	   }

	
	/**
	 * Last access time, stored as epoch milliseconds and indexed.
	 */
	@DatabaseField( columnName="f_lastAccess", dataType=DataType.DATE_LONG, index=true )
	private Date m_lastAccess;
	
   public Date getLastAccess()
      {
      return m_lastAccess;
      }   
   public void setLastAccess( Date value )
      {
      m_lastAccess = value;
      }

	
	/**
	 * eager=false makes ORMLite build a lazy collection that queries SdMODocumentTag for this
	 * document's rows when it is iterated, instead of loading all tags when the document is read.
	 */
	@ForeignCollectionField( eager=false )
	private ForeignCollection<SdMODocumentTag> m_tags;

	/**
	 * Holds null on a newly constructed document until ORMLite or setTags assigns a collection.
	 */
	public ForeignCollection<SdMODocumentTag> getTags()
		{
		return m_tags;
		}	
	public void setTags( ForeignCollection<SdMODocumentTag> value )
		{
		m_tags = value;
		}
	}
