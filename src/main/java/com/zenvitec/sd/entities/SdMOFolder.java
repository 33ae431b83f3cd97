/*
 * ORMLite-mapped folder row in table SdMOFolder: name, depth, absolute path, revision and update
 * date, plus an update flag and delete flag for the folder itself. A children order string carries
 * its own revision, origin, update date and update flag. Dates are stored as epoch milliseconds,
 * and name, depth, absolute path and all three flags are indexed.
 */
package com.zenvitec.sd.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable( tableName="SdMOFolder" )
public class SdMOFolder extends SdManagedObject
	{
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

		
	/**
	 * Boxed Integer and indexed, so queries selecting folders by depth can use the index; it may
	 * be null.
	 */
	@DatabaseField( columnName="f_depth", index=true )
	private Integer m_depth;
	
	public Integer getDepth()
		{
		return m_depth;
		}	
	public void setDepth( Integer value )
		{
		m_depth = value;
		}

		
	/**
	 * Revision string for the folder as a whole, kept apart from the children order's own
	 * revision.
	 */
	@DatabaseField( columnName="f_revision" )
	private String m_revision;
	
	public String getRevision()
		{
		return m_revision;
		}	
	public void setRevision( String value )
		{
		m_revision = value;
		}

		
	@DatabaseField( columnName="f_childrenOrder" )
	private String m_childrenOrder;
	
	public String getChildrenOrder()
		{
		return m_childrenOrder;
		}	
	public void setChildrenOrder( String value )
		{
		m_childrenOrder = value;
		}
	

	/**
	 * Revision of the children order, tracked separately from the folder revision so each can
	 * change on its own.
	 */
	@DatabaseField( columnName="f_childrenOrderRevision" )
	private String m_childrenOrderRevision;
	
	public String getChildrenOrderRevision()
		{
		return m_childrenOrderRevision;
		}	
	public void setChildrenOrderRevision( String value )
		{
		m_childrenOrderRevision = value;
		}
	

	@DatabaseField( columnName="f_childrenOrderOrigin" )
	private String m_childrenOrderOrigin;
	
	public String getChildrenOrderOrigin()
		{
		return m_childrenOrderOrigin;
		}	
	public void setChildrenOrderOrigin( String value )
		{
		m_childrenOrderOrigin = value;
		}
	

	/**
	 * Stored as epoch milliseconds through DATE_LONG.
	 */
	@DatabaseField( columnName="f_update", dataType=DataType.DATE_LONG )
	private Date m_update;
	
	public Date getUpdate()
		{
		return m_update;
		}	
	public void setUpdate( Date value )
		{
		m_update = value;
		}
	

	/**
	 * Update date of the children order alone, also stored as epoch milliseconds.
	 */
	@DatabaseField( columnName="f_childrenOrderUpdate", dataType=DataType.DATE_LONG )
	private Date m_childrenOrderUpdate;
	
	public Date getChildrenOrderUpdate()
		{
		return m_childrenOrderUpdate;
		}	
	public void setChildrenOrderUpdate( Date value )
		{
		m_childrenOrderUpdate = value;
		}
	

	/**
	 * Boxed Boolean and indexed; null is possible besides true and false.
	 */
	@DatabaseField( columnName="f_updateFlag", index=true )
	private Boolean m_updateFlag;
	
	public Boolean getUpdateFlag()
		{
		return m_updateFlag;
		}	
	public void setUpdateFlag( Boolean value )
		{
		m_updateFlag = value;
		}
	

	/**
	 * Separate flag for the children order, indexed like the folder's own update flag.
	 */
	@DatabaseField( columnName="f_childrenOrderUpdateFlag", index=true )
	private Boolean m_childrenOrderUpdateFlag;
	
	public Boolean getChildrenOrderUpdateFlag()
		{
		return m_childrenOrderUpdateFlag;
		}	
	public void setChildrenOrderUpdateFlag( Boolean value )
		{
		m_childrenOrderUpdateFlag = value;
		}
	

	/**
	 * Boxed Boolean and indexed, so queries on deleted folders can use the index.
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
	 * Indexed, so lookups by absolute path can use the index.
	 */
	@DatabaseField( columnName="f_absPath", index=true )
	private String m_absPath;
	
	public String getAbsPath()
		{
		return m_absPath;
		}	
	public void setAbsPath( String value )
		{
		m_absPath = value;
		}
	}
