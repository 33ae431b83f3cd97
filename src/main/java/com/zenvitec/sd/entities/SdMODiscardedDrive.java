/*
 * ORMLite-mapped row in table SdMODiscardedDrive holding a drive id and a local cache id, each
 * behind a plain getter and setter. Its column names f_id and f_localCacheId match the same two
 * columns in SdMODrive.
 */
package com.zenvitec.sd.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable( tableName="SdMODiscardedDrive" )
public class SdMODiscardedDrive extends SdManagedObject
   {
   /**
    * Indexed, so queries filtering on this id can use the index rather than scanning the table.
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
