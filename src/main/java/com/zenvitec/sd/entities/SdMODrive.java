/*
 * ORMLite-mapped drive row in table SdMODrive: id, name, maintenance text, home directory, last
 * update revision, numeric type and status, an owner flag and a local cache id, each behind a
 * plain getter and setter. Only the id column is indexed.
 */
package com.zenvitec.sd.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable( tableName="SdMODrive" )
public class SdMODrive extends SdManagedObject
	{
	/**
	 * The one indexed column of this table, so lookups by drive id can use the index.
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
	

	@DatabaseField( columnName="f_name" )
	private String m_name;
	
	public String getName()
		{
		return m_name;
		}	
	public void setName( String value )
		{
		m_name = value;
		}
	

	@DatabaseField( columnName="f_maintenanceText" )
	private String m_maintenanceText;
	
	public String getMaintenanceText()
		{
		return m_maintenanceText;
		}	
	public void setMaintenanceText( String value )
		{
		m_maintenanceText = value;
		}

	
	@DatabaseField( columnName="f_homeDir" )
	private String m_homeDir;
	
	public String getHomeDir()
		{
		return m_homeDir;
		}	
	public void setHomeDir( String value )
		{
		m_homeDir = value;
		}
	

	@DatabaseField( columnName="f_lastUpdateRevision" )
	private String m_lastUpdateRevision;
	
	public String getLastUpdateRevision()
		{
		return m_lastUpdateRevision;
		}	
	public void setLastUpdateRevision( String value )
		{
		m_lastUpdateRevision = value;
		}
	

	
	/**
	 * Boxed Integer, so the column may be null as well as hold a number; the same holds for status
	 * below.
	 */
	@DatabaseField( columnName="f_type" )
	private Integer m_type;
	
	public Integer getType()
		{
		return m_type;
		}	
	public void setType( Integer value )
		{
		m_type = value;
		}

	
	@DatabaseField( columnName="f_status" )
	private Integer m_status;
	
	public Integer getStatus()
		{
		return m_status;
		}	
	public void setStatus( Integer value )
		{
		m_status = value;
		}

	
	/**
	 * Boxed Boolean, so null is possible besides true and false and must be checked before
	 * unboxing.
	 */
	@DatabaseField( columnName="f_owner" )
	private Boolean m_owner;
	
	public Boolean getOwner()
		{
		return m_owner;
		}	
	public void setOwner( Boolean value )
		{
		m_owner = value;
		}
	

	/**
	 * Same column name as in SdMODiscardedDrive, which keeps an f_id and f_localCacheId pair as
	 * well.
	 */
	@DatabaseField( columnName="f_localCacheId" )
	private String m_localCacheId;
	
	public String getLocalCacheId()
		{
		return m_localCacheId;
		}	
	public void setLocalCacheId( String value )
		{
		m_localCacheId = value;
		}
	}
