/*
 * Performs the document and document-tag reads and writes against a DAO that the caller has
 * already opened and usually placed in a transaction. It never opens, commits or closes the DAO
 * itself. Each write first refuses with WriteLockForSync while the lock manager reports the tagged
 * drive locked for write. It then validates arguments and returns error codes for expected
 * failures such as a missing or duplicate document or an unknown tag. Unexpected exceptions are
 * logged and rethrown as CmException; messages prefixed "TdTaggedDriveDAO::" are logged without
 * their text. Add and tag writes stamp rows with an UPDATE_FLG and a formatted LASTUPDATE value.
 */
package com.zenvitec.td.manager;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.td.TdErrorCode;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.bean.TdTagOrderBean;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class TdDocumentManagerTransaction {
    /**
     * May be null. In that case the write-lock checks below are skipped and writes always proceed
     * to validation.
     */
    private TdTaggedDriveLockManager m_lockManager;

    public TdDocumentManagerTransaction( TdTaggedDriveLockManager lockMgr )
    {
        super();
        this.m_lockManager = lockMgr;
    }

    //--------------------------------------------------------------------------
    // document add\remove operations
    //--------------------------------------------------------------------------
    public TdErrorCode addDocument( String docId, TdTaggedDriveDAO dao )
    {
        // The public add always marks the new row as updated ("1") and stamps it with the current
        // time converted through DmUtils' numeric date form.
        return this.addDocumentCore( docId, true, DmUtils.dateFromNumber( DmUtils.nowDateAsNumber() ), dao );
    }

    public TdErrorCode removeDocument( String docId, TdTaggedDriveDAO dao )
    {
        TdErrorCode result = TdErrorCode.NoError;

        //read write locks
        if ( this.m_lockManager != null && this.m_lockManager.isLockedTaggedDriveForWrite() )
        {
            result = TdErrorCode.WriteLockForSync;
        }
        else if ( docId == null )
        {
            CmLog.warn( "docId is null" );
            result = TdErrorCode.ParamError;
        }
        else if ( this.existsDocument(docId, dao) == false ) //docId不在在已存在，返回正常？
        {
            CmLog.warn("document Id not found. return NoError:::"+ docId);
            // Removing an absent document is treated as success, so repeated removes of the same
            // id return NoError.
            result = TdErrorCode.NoError;
        }
        else
        {
            try
            {
                if ( dao != null && dao.isOpenDB() )
                {
                    // Delegates deletion of the document row together with its tag links to a
                    // single DAO call within the caller's transaction.
                    dao.removeDocumentAndTag( docId );
                }
                else
                {
                    throw new CmException( "[TdDocumentManagerTransaction] :: updateTag ERROR dao is invalid." );
                }
            }
            catch(Exception ex)
            {
                if ( ex.getMessage() != null && ex.getMessage().startsWith( "TdTaggedDriveDAO::" ) )
                {
                    CmLog.error( "[TdDocumentManagerTransaction] :: ERROR removeDocument: SQL error." );
                    throw new CmException( "[TdDocumentManagerTransaction] :: ERROR removeDocument SQLException.", ex );
                }
                else
                {
                    CmLog.error("[TdDocumentManagerTransaction] :: ERROR removeDocument:" + ex.getMessage() );
                    throw new CmException("[TdDocumentManagerTransaction] :: ERROR removeDocument : " + ex.getMessage(), ex );
                }
            }
            // Reached only when removal did not throw, since every failure above leaves through
            // the rethrow.
            result = TdErrorCode.NoError;
        }

        return result;
    }

    //--------------------------------------------------------------------------
    // document exists operations
    //--------------------------------------------------------------------------
    private boolean existsDocument( String docId, TdTaggedDriveDAO dao )
    {
        boolean result = false;

        // An unusable DAO is an exception, not a false result, so callers cannot mistake a closed
        // DB for a missing document.
        if ( dao != null && dao.isOpenDB() )
        {
            // Every caller here has already rejected a null docId, so this branch only guards
            // direct use.
            if ( docId == null )
            {
                CmLog.warn("docId is null.");
                result = false;
            }
            else
            {
                try
                {
                    result = dao.existsDocument( docId );
                }
                catch(Exception ex)
                {
                    if ( ex.getMessage() != null && ex.getMessage().startsWith( "TdTaggedDriveDAO::" ) )
                    {
                        CmLog.error( "[TdDocumentManagerTransaction] :: ERROR getTagInfoAll: SQL error." );
                        throw new CmException( "[TdDocumentManagerTransaction] :: ERROR getTagInfoAll SQLException.", ex );
                    }
                    else
                    {
                        CmLog.error( "[TdDocumentManagerTransaction] :: ERROR getTagInfoAll:" + ex.getMessage() );
                        throw new CmException( "[TdDocumentManagerTransaction] :: ERROR getTagInfoAll : " + ex.getMessage(), ex );
                    }
                }
            }
        }
        else
        {
            throw new CmException( "[TdDocumentManagerTransaction] :: existsDocument ERROR dao is invalid" );
        }

        return result;
    }

    //--------------------------------------------------------------------------
    // document operations
    //--------------------------------------------------------------------------
    public ArrayList<Object> getTagIdsForDocument(String docId, TdTaggedDriveDAO dao)
    {
        ArrayList<Object> result = null;

        // A null docId yields an empty list rather than an error.
        if ( docId == null )
        {
            CmLog.warn("docId is null.");
            result = new ArrayList<Object>();
        }
        else
        {
            try
            {
                if ( dao != null && dao.isOpenDB() )
                {
                    result = new ArrayList<Object>();

                    // -----------------------------------------
                    // get tag order
                    dao.searchTagOrder();
                    TdTagOrderBean tagOrderBean = null;
                    // Only the first row of the tag-order search is read. Its tagOrder list
                    // decides both which tags are kept and their order.
                    if ( dao.hasMoreNext() )
                    {
                        HashMap<String, String> resultMap = dao.next();
                        tagOrderBean = TdUtils.tagOrderBeanFromFromMap( resultMap );
                    }

                    // -----------------------------------------
                    // search tag of the doc id
                    if ( tagOrderBean != null )
                    {
                        final ArrayList<Object> tagOrder = tagOrderBean.tagOrder;

                        dao.searchDocumentTag(docId);
                        while( dao.hasMoreNext() )
                        {
                            HashMap<String, String> resultMap = dao.next();
                            String tagId = resultMap.get( "TAGNAME" );
                            if ( tagId != null )
                            {
                                // Tag names absent from the tag order are dropped, and rows
                                // without a TAGNAME are skipped.
                                if ( tagOrder.contains(tagId) )
                                {
                                    result.add( tagId );
                                }
                            }
                        }

                        // Sorts by position in the tag order. For example, with tagOrder [a, b, c]
                        // and found tags [c, a], indexOf gives 2 and 0, so the list becomes [a,
                        // c]. Every element passed the contains check, so no index is -1.
                        Collections.sort(result, new Comparator<Object>()
                                         {
                                            @Override
                                            public int compare(Object lhs, Object rhs) {
                                                return tagOrder.indexOf(lhs) - tagOrder.indexOf(rhs);
                                            }
                                         });
                    }
                }
                else
                {
                    throw new CmException( "[TdDocumentManagerTransaction] :: getTagIdsForDocument ERROR dao is invalid" );
                }
            }
            catch (Exception ex)
            {
                if ( ex.getMessage() != null && ex.getMessage().startsWith( "TdTaggedDriveDAO::" ) )
                {
                    CmLog.error( "[TdDocumentManagerTransaction] :: ERROR getTagIdsForDocument: SQL error." );
                    throw new CmException( "[TdDocumentManagerTransaction] :: ERROR getTagIdsForDocument SQLException.", ex );
                }
                else
                {
                    CmLog.error( "[TdDocumentManagerTransaction] :: ERROR getTagIdsForDocument:" + ex.getMessage() );
                    throw new CmException( "[TdDocumentManagerTransaction] :: ERROR getTagIdsForDocument : " + ex.getMessage(), ex );
                }
            }
        }

        return result;
    }

    //--------------------------------------------------------------------------
    // document tag operations
    //--------------------------------------------------------------------------
    private TdErrorCode addDocumentCore( String docId, boolean updateFlg, Date lastupdate, TdTaggedDriveDAO dao )
    {
        TdErrorCode result = TdErrorCode.NoError;

        //read write locks
        if ( this.m_lockManager != null && this.m_lockManager.isLockedTaggedDriveForWrite() )
        {
            result = TdErrorCode.WriteLockForSync;
        }
        else if ( docId == null )
        {
            CmLog.warn( "docId is null" );
            result = TdErrorCode.ParamError;
        }
        else
        {
            // A null lastupdate falls back to now. The public addDocument always passes a non-null
            // date.
            if ( lastupdate == null )
            {
                lastupdate = DmUtils.dateFromNumber( DmUtils.nowDateAsNumber() );
            }

            try
            {
                if ( dao != null && dao.isOpenDB() )
                {
                    // A duplicate id returns DocumentAlreadyExists with no insert and no
                    // exception, which the manager then does not commit.
                    if (this.existsDocument(docId, dao)) // docId已存在？
                    {
                        CmLog.error("document Id already exists.:" + docId);
                        result = TdErrorCode.DocumentAlreadyExists;
                    }
                    else
                    {
                        // -------------------------------------------
                        // dataMapの採番
                        HashMap<String, String> dataMap = new HashMap<String, String>();

                        // DOCID
                        dataMap.put("DOCID", docId);
                        // UPDATE_FLG
                        dataMap.put("UPDATE_FLG", updateFlg ? "1" : "0");
                        // LASTUPDATE
                        DecimalFormat df = DmUtils.getDecimalFormatForSync("#.###");
                        // The numeric date is formatted with the pattern "#.###", which allows at
                        // most three fraction digits, and stored as a string column value.
                        String v = df.format(DmUtils.dateAsNumber(lastupdate));
                        dataMap.put("LASTUPDATE", v);

                        // -------------------------------------------
                        // DB追加処理
                        dao.addDocument(dataMap);
                    }
                }
                else
                {
                    throw new CmException( "[TdDocumentManagerTransaction] :: addDocumentCore ERROR dao is invalid." );
                }
            }
            catch( Exception ex )
            {
                if ( ex.getMessage() != null && ex.getMessage().startsWith( "TdTaggedDriveDAO::" ) )
                {
                    CmLog.error( "[TdDocumentManagerTransaction] :: ERROR addDocumentCore: SQL error." );
                    throw new CmException( "[TdDocumentManagerTransaction] :: ERROR addDocumentCore SQLException.", ex );
                }
                else
                {
                    CmLog.error( "[TdDocumentManagerTransaction] :: ERROR addDocumentCore:%s", ex.getMessage() );
                    throw new CmException( "[TdDocumentManagerTransaction] :: ERROR addDocumentCore : " + ex.getMessage(), ex );
                }
            }
        }

        return result;
    }

    private TdErrorCode setTagToDocumentCore( String docId, ArrayList<Object> aTagIds, boolean appendModeFlg, boolean updateFlg, Date lastupdate, TdTaggedDriveDAO dao )
    {
        TdErrorCode result = TdErrorCode.NoError;

        //read write locks
        if ( this.m_lockManager != null && this.m_lockManager.isLockedTaggedDriveForWrite() )
        {
            result = TdErrorCode.WriteLockForSync;
        }
        else if ( docId == null )
        {
            CmLog.warn( "docId is null" );
            result = TdErrorCode.ParamError;
        }
        else
        {
            if ( lastupdate == null )
            {
                lastupdate = DmUtils.dateFromNumber( DmUtils.nowDateAsNumber() );
            }

            try
            {
                if ( dao != null && dao.isOpenDB() )
                {
                    // Tags can only be attached to an existing document. Otherwise
                    // DocumentNotExist is returned before any delete or insert.
                    if ( this.existsDocument(docId, dao) == false )
                    {
                        CmLog.error("document Id not exists.:" + docId);
                        result = TdErrorCode.DocumentNotExist;
                    }
                    else
                    {
                        // -----------------------------------------
                        // appendモードでなければ、除去の処理を行う
                        if ( appendModeFlg == false )
                        {
                            // Replace mode removes all current links first. An empty aTagIds
                            // therefore leaves the document with no tags.
                            dao.removeDocumentTagByDocId(docId);
                        }

                        // -----------------------------------------
                        // ドキュメントタグ追加
                        HashMap<String, String> dataMap = new HashMap<String, String>();
                        // Each element is cast to String, so a non-String element throws and
                        // leaves through the catch below as a CmException.
                        for (Object object : aTagIds)
                        {
                            // -------------------------------------------
                            // dataMapの採番
                            dataMap = new HashMap<String, String>();

                            String tagId = (String)object;
                            // Checked per tag inside the loop. Links inserted for earlier tags,
                            // and the delete in replace mode, have already run in the caller's
                            // transaction, which the manager then leaves uncommitted because
                            // TagNotExist is not NoError.
                            if ( dao.existsTagInfo(tagId) == false )
                            {
                                CmLog.warn( "tagId=" + tagId + " is not found. return error" );
                                result = TdErrorCode.TagNotExist;
                                return result;
                            }
                            else
                            {
                                // -----------------------------------------
                                // appendモードで、既存タグ関連を調べて、存在すれば次に移動する
                                if ( appendModeFlg && dao.existsDocumentTag( docId, tagId ) )
                                {
                                    continue;
                                }

                                // DOCID
                                dataMap.put( "DOCID", docId );
                                // TAGNAME
                                dataMap.put( "TAGNAME", tagId );
                                // UPDATE_FLG
                                dataMap.put("UPDATE_FLG", updateFlg ? "1" : "0");
                                // LASTUPDATE
                                DecimalFormat df = DmUtils.getDecimalFormatForSync( "#.###" );
                                // The same LASTUPDATE stamp is computed for every tag inserted in
                                // one call, since lastupdate is fixed before the loop.
                                String v = df.format( DmUtils.dateAsNumber(lastupdate) );
                                dataMap.put( "LASTUPDATE", v );

                                // -------------------------------------------
                                // DB追加処理
                                dao.addDocumentTag(dataMap);

                                // The map has already been handed to addDocumentTag before it is
                                // cleared, and a fresh map is created at the start of each
                                // iteration.
                                dataMap.clear();
                            }
                        }
                    }
                }
                else
                {
                    throw new CmException( "[TdDocumentManagerTransaction] :: setTagToDocumentCore ERROR dao is invalid." );
                }
            }
            catch (Exception ex)
            {
                if ( ex.getMessage() != null && ex.getMessage().startsWith( "TdTaggedDriveDAO::" ) )
                {
                    CmLog.error( "[TdDocumentManagerTransaction] :: ERROR setTagToDocumentCore: SQL error." );
                    throw new CmException( "[TdDocumentManagerTransaction] :: ERROR setTagToDocumentCore SQLException.", ex );
                }
                else
                {
                    CmLog.error( "[TdDocumentManagerTransaction] :: ERROR setTagToDocumentCore:%s", ex.getMessage() );
                    throw new CmException( "[TdDocumentManagerTransaction] :: ERROR setTagToDocumentCore : " + ex.getMessage(), ex );
                }
            }
        }

        return result;
    }

    public TdErrorCode setTagToDocument( String docId, ArrayList<Object> aTagIds, TdTaggedDriveDAO dao )
    {
        Date lastupdate = DmUtils.dateFromNumber( DmUtils.nowDateAsNumber() );
        // Flags: appendModeFlg false means replace the existing links, and updateFlg true writes
        // UPDATE_FLG "1".
        return this.setTagToDocumentCore( docId, aTagIds, false, true, lastupdate, dao );
    }

    public TdErrorCode appendTagToDocument( String docId, ArrayList<Object> aTagIds, TdTaggedDriveDAO dao )
    {
        Date lastupdate = DmUtils.dateFromNumber( DmUtils.nowDateAsNumber() );
        // Same as setTagToDocument except appendModeFlg true, which keeps existing links and skips
        // pairs already present.
        return this.setTagToDocumentCore( docId, aTagIds, true, true, lastupdate, dao );
    }

    //--------------------------------------------------------------------------
    // resetSyncData
    //--------------------------------------------------------------------------
    public TdErrorCode resetSyncDataForDocumentInfo( TdTaggedDriveDAO dao )
    {
        TdErrorCode result = TdErrorCode.NoError;

        // Unlike the other writes, the DAO validity check comes before the lock check, so a closed
        // DAO throws even while write-locked.
        if ( dao != null && dao.isOpenDB() )
        {
            //read write locks
            if ( this.m_lockManager != null && this.m_lockManager.isLockedTaggedDriveForWrite() )
            {
                result = TdErrorCode.WriteLockForSync;
            }
            else
            {
                try
                {
                    // Resets the document table and then the document-tag table on the same DAO.
                    // There is no commit here, so the caller decides whether both resets persist.
                    dao.resetSyncDataForDocumentDef();
                    dao.resetSyncDataForDocumentTag();
                }
                catch(Exception ex)
                {
                    if ( ex.getMessage() != null && ex.getMessage().startsWith( "TdTaggedDriveDAO::" ) )
                    {
                        CmLog.error( "[TdDocumentManagerTransaction] :: ERROR resetSyncDataForDocmentInfo: SQL error." );
                        throw new CmException( "[TdDocumentManagerTransaction] :: ERROR resetSyncDataForDocmentInfo SQLException.", ex );
                    }
                    else
                    {
                        CmLog.error( "[TdDocumentManagerTransaction] :: ERROR resetSyncDataForDocmentInfo:%s", ex.getMessage() );
                        throw new CmException( "[TdDocumentManagerTransaction] :: ERROR resetSyncDataForDocmentInfo : " + ex.getMessage(), ex );
                    }
                }
            }
        }
        else
        {
            throw new CmException( "[TdDocumentManagerTransaction] :: resetSyncDataForDocumentInfo ERROR dao is invalid" );
        }

        return result;
    }

public ArrayList<String> getDocumentIdsForTag(String tagId, TdTaggedDriveDAO dao)
{
    ArrayList<String> result = new ArrayList<String> ();

	// A null tagId only logs a warning and returns the empty list.
	if ( tagId == null )
	{
        CmLog.warn("tagId is null.");
	}
	else
	{
		try
		{
			if ( dao != null && dao.isOpenDB() )
			{
                dao.searchDocumentIdsHasTag(tagId);
                while( dao.hasMoreNext() )
                {
                    HashMap<String, String> resultMap = dao.next();
                    // Rows without a DOCID key are skipped. The DOCIDs are returned in the order
                    // the DAO cursor yields them, and none of them are removed as duplicates.
                    if (resultMap.containsKey("DOCID")) {
                        String val = resultMap.get("DOCID").toString();
                        result.add(val);
                    }

                }
			}
			else
			{
				throw new CmException( "[TdDocumentManagerTransaction] :: getDocumentIdsForTag ERROR dao is invalid" );
			}
		}
		catch(Exception ex)
		{
			if ( ex.getMessage() != null && ex.getMessage().startsWith( "TdTaggedDriveDAO::" ) )
			{
                CmLog.error( "[TdDocumentManagerTransaction] :: ERROR getDocumentIdsForTag: SQL error." );
                throw new CmException( "[TdDocumentManagerTransaction] :: ERROR getDocumentIdsForTag SQLException.", ex );
			}
			else
			{
                CmLog.error( "[TdDocumentManagerTransaction] :: ERROR getDocumentIdsForTag:" + ex.getMessage() );
                throw new CmException( "[TdDocumentManagerTransaction] :: ERROR getDocumentIdsForTag : " + ex.getMessage(), ex );
			}
		}
	}

	return result;
}

}
