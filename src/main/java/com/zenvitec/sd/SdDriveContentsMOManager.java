/*
 * Stores and queries the drive's local records (tag order, tags, documents, pool documents,
 * document-tag links, thumbnail caches and folders) through ORMLite, fetching each DAO from the
 * SdManagedObjectContext passed into every call; the methods here hold nothing between calls
 * except constant column names. Rows are soft-deleted through f_deleteFlag and marked for sync
 * through several update flags, and most finders select by those flags, many of them leaving out
 * deleted rows. A document's place in the folder tree comes from its SdMODocumentTag rows: it lies
 * under a folder when it carries every tag of that folder's path. Folder subtrees are matched with
 * SQLite GLOB prefixes on the absolute path plus f_depth levels. Several queries are rendered to
 * SQL strings and run raw, with positional parameters collected in the same order as their
 * placeholders.
 */
package com.zenvitec.sd;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentTag;
import com.zenvitec.sd.entities.SdMOFolder;
import com.zenvitec.sd.entities.SdMOPoolDocument;
import com.zenvitec.sd.entities.SdMOTag;
import com.zenvitec.sd.entities.SdMOTagOrder;
import com.zenvitec.sd.entities.SdMOThumbnailCache;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Each public method gets its DAO through the matching get...Dao call. It then either forwards a
 * single create, update, createOrUpdate or delete, or builds one query. Any SQLException from the
 * context or the DAO reaches the caller unchanged.
 */
public class SdDriveContentsMOManager extends SdManagedObjectManager {
    
    //--------------------------------------------------------------------------
    //	Public Inheritable
    //--------------------------------------------------------------------------
        
    static public final String TAGORDER_DEFAULT_ID = "/";

    /**
     * Absolute path of the root folder, also used by getFolderOrRootById for a null or empty id.
     */
    static public final String FOLDER_ROOT_ID = "/";
    
    //--------------------------------------------------------------------------
    //	NonPublic Inheritable
    //--------------------------------------------------------------------------
    
    static private final String DOCUMENT_ID_NAME = "f_id";
    
    /**
     * Column holding the external string id of pool documents. Documents use the same column name
     * through DOCUMENT_ID_NAME.
     */
    static private final String POOLDOCUMENT_ID_NAME = "f_id";
    
    /**
     * Tag order rows are looked up by this column and compared with TAGORDER_DEFAULT_ID, which is
     * the same "/" string as FOLDER_ROOT_ID.
     */
    static private final String TAGORDER_ID_NAME = "f_id";
    
    /**
     * Thumbnail caches are found by the id of the document they belong to, not by an id of their
     * own.
     */
    static private final String THUMBNAILCACHE_ID_NAME = "f_documentId";
    
    /**
     * Folders are identified by their absolute path. The same column is the target of the GLOB
     * prefix matches in the subtree queries.
     */
    static private final String FOLDER_ID_NAME = "f_absPath";

    /**
     * Tags are identified by their name, so every tag lookup "by id" here compares against this
     * name column.
     */
    static private final String TAG_ID_NAME = "f_name";
    
    //--------------------------------------------------------------------------
    //	publicAPI for SdMOTagOrder
    //--------------------------------------------------------------------------
    
    public Dao<SdMOTagOrder, Integer> getTagOrderDao(SdManagedObjectContext moc) throws SQLException {
        // Every tag-order method below gets its DAO through this call, so they all work against
        // the context's connection.
        return moc.getDao(SdMOTagOrder.class);
    }
    
    public void updateTagOrder(SdMOTagOrder tag, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOTagOrder, Integer> dao = getTagOrderDao(moc);
        // ORMLite's update writes the row matched by the entity's id field. The parameter is the
        // tag order entity despite its name.
        dao.update(tag);
    }
    
    public boolean isChangedTagOrderByDefaultId(SdManagedObjectContext moc) throws SQLException {
        SdMOTagOrder moTagOrder = getTagOrderByDefaultId(moc);
        // A missing default row counts as unchanged, so the method returns false instead of
        // failing on null.
        return (moTagOrder != null && moTagOrder.getUpdateFlag());
    }
    
    public SdMOTagOrder getTagOrderByDefaultId(SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOTagOrder, Integer> dao = getTagOrderDao(moc);
        QueryBuilder<SdMOTagOrder, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMOTagOrder, Integer> where = queryBuilder.where();
        where.eq(TAGORDER_ID_NAME, TAGORDER_DEFAULT_ID);
        PreparedQuery<SdMOTagOrder> preparedQuery = queryBuilder.prepare();
        // queryForFirst gives null when no row carries the default id "/". If several rows do,
        // only the first is returned.
        return dao.queryForFirst(preparedQuery);
    }
        
    //--------------------------------------------------------------------------
    //	publicAPI for SdMOTag
    //--------------------------------------------------------------------------
    
    public Dao<SdMOTag, Integer> getTagDao(SdManagedObjectContext moc) throws SQLException {
        return moc.getDao(SdMOTag.class);
    }
    
    public void createTag(SdMOTag tag, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOTag, Integer> dao = getTagDao(moc);
        dao.create(tag);
    }
    
    public void updateTag(SdMOTag tag, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOTag, Integer> dao = getTagDao(moc);
        dao.update(tag);
    }
    
    /**
     * createOrUpdate inserts when no row has the entity's id and updates it otherwise, so callers
     * need no existence check first.
     */
    public void createOrUpdateTag(SdMOTag tag, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOTag, Integer> dao = getTagDao(moc);
        dao.createOrUpdate(tag);
    }

    public void deleteTag(SdMOTag tag, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOTag, Integer> dao = getTagDao(moc);
        // This removes the row by the entity's id. It is not the soft deletion that the
        // f_deleteFlag filters below look for.
        dao.delete(tag);
    }

    public long getTagCountWithoutDeleted(SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOTag, Integer> dao = getTagDao(moc);
        QueryBuilder<SdMOTag, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMOTag, Integer> where = queryBuilder.where();
        where.eq("f_deleteFlag", false);
        // setCountOf makes the query SELECT COUNT(*), so countOf returns the number of live tags
        // without loading any rows.
        queryBuilder.setCountOf(true);
        PreparedQuery<SdMOTag> preparedQuery = queryBuilder.prepare();
        return dao.countOf(preparedQuery);
    }
    
    
    public boolean hasChangedTags(SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOTag, Integer> dao = getTagDao(moc);
        QueryBuilder<SdMOTag, Integer> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq("f_updateFlag", true);
        queryBuilder.setCountOf(true);
        queryBuilder.limit(1L);
        // A count above zero means at least one tag, deleted or not, still carries f_updateFlag.
        return (dao.countOf(queryBuilder.prepare()) > 0);
    }
    
    public List<SdMOTag> getChangedTags(SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOTag, Integer> dao = getTagDao(moc);
        QueryBuilder<SdMOTag, Integer> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq("f_updateFlag", true);
        // Sorting f_deleteFlag descending puts tags flagged deleted ahead of the live ones in the
        // returned list.
        queryBuilder.orderBy("f_deleteFlag", false);
        return dao.query(queryBuilder.prepare());
    }
    
    public List<String> getTagNameListWithoutDeleted(SdManagedObjectContext moc) throws SQLException {
        List<String> result = new ArrayList<String>();
        Dao<SdMOTag, Integer> dao = getTagDao(moc);
        QueryBuilder<SdMOTag, Integer> queryBuilder = dao.queryBuilder();
        queryBuilder.selectColumns(TAG_ID_NAME);
        queryBuilder.where().eq("f_deleteFlag", false);

        // Only the name column is selected and run raw, so each result row is a one-element string
        // array holding the name. No SdMOTag objects are built.
        GenericRawResults<String[]> rawResults = dao.queryRaw(queryBuilder.prepareStatementString());
        for(String[] vals : rawResults.getResults()){
            result.add(vals[0]);
        }
        return result;
    }
    
    public List<SdMOTag> getTagListWithoutDeleted(SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOTag, Integer> dao = getTagDao(moc);
        QueryBuilder<SdMOTag, Integer> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq("f_deleteFlag", false);
        // Unlike getTagAll, rows flagged deleted are left out.
        return dao.query(queryBuilder.prepare());
    }

    /**
     * Get a tag by ID.
     */
    public SdMOTag getTagByName(String idValue, SdManagedObjectContext moc) throws SQLException {
        // A null name returns null without a query. Otherwise the result is the first row whose
        // name equals idValue, deleted or not, or null when there is none.
        SdMOTag tag = null;
        if (idValue == null) {
            return tag;
        }
        Dao<SdMOTag, Integer> dao = getTagDao(moc);
        QueryBuilder<SdMOTag, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMOTag, Integer> where = queryBuilder.where();
        where.eq(TAG_ID_NAME, idValue);
        PreparedQuery<SdMOTag> preparedQuery = queryBuilder.prepare();
        tag = dao.queryForFirst(preparedQuery);
        return tag;
    }
    
    /**
     * Get a tag by ID.
     */
    public SdMOTag getTagWithoutDeletedByName(String idValue, SdManagedObjectContext moc) throws SQLException {
        // Unlike getTagByName, deleted rows are ignored, so a name that exists only as a deleted
        // tag gives null.
        SdMOTag tag = null;
        if (idValue == null) {
            return tag;
        }
        Dao<SdMOTag, Integer> dao = getTagDao(moc);
        QueryBuilder<SdMOTag, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMOTag, Integer> where = queryBuilder.where();
        where.eq("f_deleteFlag", false);
        where.and().eq(TAG_ID_NAME, idValue);
        PreparedQuery<SdMOTag> preparedQuery = queryBuilder.prepare();
        tag = dao.queryForFirst(preparedQuery);
        return tag;
    }

    /**
     * Get tags by IDs.
     */
    public List<SdMOTag> getTagsByIds(List<String> idValues, SdManagedObjectContext moc) throws SQLException {
        // The list holds tag names, matched with an IN clause. Names with no row are simply
        // missing from the result, and the order follows the database rather than idValues.
        Dao<SdMOTag, Integer> dao = getTagDao(moc);
        QueryBuilder<SdMOTag, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMOTag, Integer> where = queryBuilder.where();
        where.in(TAG_ID_NAME, idValues);
        PreparedQuery<SdMOTag> preparedQuery = queryBuilder.prepare();
        return dao.query(preparedQuery);
    }
    
    public List<SdMOTag> getTagAll(SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOTag, Integer> dao = getTagDao(moc);
        // Returns deleted and live tags alike.
        return dao.queryForAll();
    }
        
    //--------------------------------------------------------------------------
    //	publicAPI for SdMODocument
    //--------------------------------------------------------------------------
    
    public Dao<SdMODocument, Integer> getDocumentDao(SdManagedObjectContext moc) throws SQLException {
        // All document methods below use this DAO from the given context.
        return moc.getDao(SdMODocument.class);
    }

    public void createDocument(SdMODocument document, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMODocument, Integer> dao = getDocumentDao(moc);
        dao.create(document);
    }
    
    public void updateDocument(SdMODocument document, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMODocument, Integer> dao = getDocumentDao(moc);
        dao.update(document);
    }
        
    public void deleteDocument(SdMODocument document, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMODocument, Integer> dao = getDocumentDao(moc);
        dao.delete(document);
    }
    
    /**
     * Only f_contentsUpdateFlag is checked, on deleted and live documents alike. Documents changed
     * only in title or tags do not count here.
     */
    public boolean hasChangedDocuments(SdManagedObjectContext moc) throws SQLException {
        Dao<SdMODocument, Integer> dao = getDocumentDao(moc);
        QueryBuilder<SdMODocument, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMODocument, Integer> where = queryBuilder.where();
        where.eq("f_contentsUpdateFlag", true);
        queryBuilder.setCountOf(true);
        queryBuilder.limit(1L);
        return (dao.countOf(queryBuilder.prepare()) > 0);
    }

    /**
     * The filter is deleteFlag = false AND contentsUpdateFlag = false AND (titleUpdateFlag OR
     * tagsUpdateFlag). Documents with a contents change are left out, so this reports only live
     * documents whose title or tags alone changed.
     */
    public boolean hasChangedTitleOrTagDocumentsWithoutDeleted(SdManagedObjectContext moc) throws SQLException {
        Dao<SdMODocument, Integer> dao = getDocumentDao(moc);
        QueryBuilder<SdMODocument, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMODocument, Integer> where = queryBuilder.where();
        where.eq("f_deleteFlag", false);
        where.and().eq("f_contentsUpdateFlag", false);
        where.and().or(
                where.eq("f_titleUpdateFlag", true),
                where.eq("f_tagsUpdateFlag", true));
        queryBuilder.setCountOf(true);
        queryBuilder.limit(1L);
        return (dao.countOf(queryBuilder.prepare()) > 0);
    }
    
    /**
     * Applies the same filter as hasChangedTitleOrTagDocumentsWithoutDeleted but returns the
     * matching ids from the single selected column.
     */
    public List<String> getChangedTitleOrTagDocumentIdsWithoutDeleted(SdManagedObjectContext moc) throws SQLException {
        List<String> results = new ArrayList<String>();
        Dao<SdMODocument, Integer> dao = getDocumentDao(moc);
        QueryBuilder<SdMODocument, Integer> queryBuilder = dao.queryBuilder();
        queryBuilder.selectColumns(DOCUMENT_ID_NAME);
        Where<SdMODocument, Integer> where = queryBuilder.where();
        where.eq("f_deleteFlag", false);
        where.and().eq("f_contentsUpdateFlag", false);
        where.and().or(
                where.eq("f_titleUpdateFlag", true),
                where.eq("f_tagsUpdateFlag", true));
        // At most 1000 ids come back per call. Rows past that are reached only by a later call,
        // once earlier rows no longer match the filter.
        queryBuilder.limit(1000L);

        GenericRawResults<String[]> rawResults = dao.queryRaw(queryBuilder.prepareStatementString());
		for(String[] vals : rawResults.getResults()){
			results.add(vals[0]);
		}
        return results;
    }
    
    /**
     * Narrows a batch of ids, such as one from getChangedTitleOrTagDocumentIdsWithoutDeleted, to
     * live documents whose title flag is set and whose contents flag is clear.
     */
    public List<SdMODocument> getChangedTitleDocumentsWithoutDeletedInIds(List<String> idValues, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMODocument, Integer> dao = getDocumentDao(moc);
        QueryBuilder<SdMODocument, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMODocument, Integer> where = queryBuilder.where();
        where.in(DOCUMENT_ID_NAME, idValues);
        where.and().eq("f_deleteFlag", false);
        where.and().eq("f_contentsUpdateFlag", false);
        where.and().eq("f_titleUpdateFlag", true);
        return dao.query(queryBuilder.prepare());
    }
    
    /**
     * The same as the title variant but keyed on f_tagsUpdateFlag. A document with both flags set
     * appears in both lists.
     */
    public List<SdMODocument> getChangedTagDocumentsWithoutDeletedInIds(List<String> idValues, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMODocument, Integer> dao = getDocumentDao(moc);
        QueryBuilder<SdMODocument, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMODocument, Integer> where = queryBuilder.where();
        where.in(DOCUMENT_ID_NAME, idValues);
        where.and().eq("f_deleteFlag", false);
        where.and().eq("f_contentsUpdateFlag", false);
        where.and().eq("f_tagsUpdateFlag", true);
        return dao.query(queryBuilder.prepare());
    }
    
    public String generateDocumentIdWithDriveId(String driveId, SdManagedObjectContext moc) throws SQLException{
    	String generateId = null;
    	
    	// Up to ten candidates are tried. The loop stops at the first one that no existing
    	// document uses, and after ten taken candidates the tenth is returned as it stands.
    	for(int i=0;i<10;i++){
    		// A candidate has the form <lower-case random UUID>--<driveId>, so the drive id can be
    		// read from the end of the document id.
    		generateId = String.format("%s--%s", UUID.randomUUID().toString().toLowerCase(), driveId);
    		SdMODocument document = getDocumentById(generateId, moc);
    		if(document == null){
    			break;
    		}
    	}

		return generateId;
    }
    
    public List<SdMODocument> getDocumentsByIds(List<String> idValues, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMODocument, Integer> dao = getDocumentDao(moc);
        QueryBuilder<SdMODocument, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMODocument, Integer> where = queryBuilder.where();
        where.in(DOCUMENT_ID_NAME, idValues);
        PreparedQuery<SdMODocument> preparedQuery = queryBuilder.prepare();
        // Ids with no document are missing from the result, and rows come back in database order.
        return dao.query(preparedQuery);
    }
        
    public SdMODocument getDocumentById(String idValue, SdManagedObjectContext moc) throws SQLException {
        SdMODocument document = null;
        // Only null short-circuits here. An empty string is still queried, unlike in
        // getFolderById.
        if (idValue == null) {
            return document;
        }
        Dao<SdMODocument, Integer> dao = getDocumentDao(moc);
        QueryBuilder<SdMODocument, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMODocument, Integer> where = queryBuilder.where();
        where.eq(DOCUMENT_ID_NAME, idValue);
        PreparedQuery<SdMODocument> preparedQuery = queryBuilder.prepare();
        document = dao.queryForFirst(preparedQuery);
        return document;
    }

    
    public List<SdMODocument> getDocumentsWithoutDeletedByTagName(String tagName, long offset, long limit, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMODocument, Integer> dao = getDocumentDao(moc);
        QueryBuilder<SdMODocument, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMODocument, Integer> where = queryBuilder.where();
        // The tag name goes in as a SelectArg, so it is bound as a parameter and never spliced
        // into the SQL text.
        SelectArg selectArg = new SelectArg(SqlType.STRING, null);
        selectArg.setValue(tagName);
        where.eq("f_deleteFlag", false);
        where.and().raw("(SELECT COUNT(*) FROM SdMODocumentTag a WHERE a.f_tags = SdMODocument.f_pkey "
        		+ " AND a.f_name in(?)) = 1", selectArg);
        // Ordering by primary key keeps pages stable across calls with growing offsets.
        queryBuilder.orderBy("f_pkey", true);
        // When offset > 0, both offset and the given limit are set. With offset 0, limit applies
        // only when positive, and with both at zero or below every match is returned. For example,
        // offset 40 with limit 20 gives rows 41 to 60.
        if(offset>0){
            queryBuilder.offset(offset);
            queryBuilder.limit(limit);
        }else if(limit>0){
            queryBuilder.limit(limit);
        }
        return dao.query(queryBuilder.prepare());
    }
    
    public List<SdMODocument> getDocumentsWithoutDeletedUnder(List<String> tagsOfAbsPath, long offset, long limit, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMODocument, Integer> dao = getDocumentDao(moc);
        QueryBuilder<SdMODocument, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMODocument, Integer> where = queryBuilder.where();
        where.eq("f_deleteFlag", false);
        // A document matches when its tag rows hit all n path tags: the subquery counts matches
        // among the n names and requires exactly n. With path tags [x, y], a document tagged x, y
        // and z passes and one tagged only x does not. A null or empty list drops the condition,
        // and every live document is returned.
        if(tagsOfAbsPath != null && tagsOfAbsPath.size()>0){
        	// One SelectArg per tag, in list order, fills the IN-list placeholders that
        	// sqlPlaceHolders generates for the same count.
        	SelectArg[] selectArgList = new SelectArg[tagsOfAbsPath.size()];
        	for(int ii=0;ii<tagsOfAbsPath.size();ii++){
        		SelectArg selectArg = new SelectArg(SqlType.STRING, null);
        		selectArg.setValue(tagsOfAbsPath.get(ii));
            	selectArgList[ii] = selectArg;
        	}
            where.and().raw("(SELECT COUNT(*) FROM SdMODocumentTag a WHERE a.f_tags = SdMODocument.f_pkey "
              		 + " AND a.f_name in(" + sqlPlaceHolders(tagsOfAbsPath.size()) + ")) = " + tagsOfAbsPath.size(), selectArgList);
        }
        queryBuilder.orderBy("f_pkey", true);
        if(offset>0){
            queryBuilder.offset(offset);
            queryBuilder.limit(limit);
        }else if(limit>0){
            queryBuilder.limit(limit);
        }
        return dao.query(queryBuilder.prepare());
    }
    
    /**
     * Ids of every document with its contents flag set, deleted ones included and listed first
     * because f_deleteFlag sorts descending.
     */
    public List<String> getChangedDocumentIds(SdManagedObjectContext moc) throws SQLException {
        List<String> results = new ArrayList<String>();
        Dao<SdMODocument, Integer> dao = getDocumentDao(moc);
        
        QueryBuilder<SdMODocument, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMODocument, Integer> where = queryBuilder.where();
        queryBuilder.selectColumns(DOCUMENT_ID_NAME);
        where.eq("f_contentsUpdateFlag", true);
        queryBuilder.orderBy("f_deleteFlag", false);

        GenericRawResults<String[]> rawResults = dao.queryRaw(queryBuilder.prepareStatementString());
		for(String[] vals : rawResults.getResults()){
			results.add(vals[0]);
		}
        return results;
    }
    
    /**
     * Like getChangedDocumentIds but excluding deleted documents, with no ordering applied.
     */
    public List<String> getChangedDocumentIdsWithoutDeleted(SdManagedObjectContext moc) throws SQLException {
        List<String> results = new ArrayList<String>();
        Dao<SdMODocument, Integer> dao = getDocumentDao(moc);
        QueryBuilder<SdMODocument, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMODocument, Integer> where = queryBuilder.where();
        queryBuilder.selectColumns(DOCUMENT_ID_NAME);
        where.eq("f_deleteFlag", false);
        where.and().eq("f_contentsUpdateFlag", true);

        GenericRawResults<String[]> rawResults = dao.queryRaw(queryBuilder.prepareStatementString());
		for(String[] vals : rawResults.getResults()){
			results.add(vals[0]);
		}
        return results;
    }
    
    /**
     * Returns one page of ids of live documents placed directly in the folder given by
     * tagsOfAbsPath, filtered and sorted by searchConditions. The statement is rendered to a
     * string and run with positional parameters, so each raw clause's values are appended to
     * sqlParams in the same order the clauses are added.
     */
    public List<String> getDocumentIdsWithoutDeletedOnFolder(List<String> tagsOfAbsPath,
                                                    SdDocumentSearchConditions searchConditions, long offset, long limit, SdManagedObjectContext moc) throws SQLException {
        List<String> results = new ArrayList<String>();
        Dao<SdMODocument, Integer> dao = getDocumentDao(moc);
        QueryBuilder<SdMODocument, Integer> queryBuilder = dao.queryBuilder();
        queryBuilder.selectColumns(DOCUMENT_ID_NAME);

        // Names of the folder's direct live subfolders. A document carrying any of them as a tag
        // belongs to a subfolder and is excluded below.
        List<String> childFolderNames = getSubFolderNamesWithoutDeletedOnFolder(tagsOfAbsPath, moc);
       
        List<String> sqlParams = new ArrayList<String>();
        Where<SdMODocument, Integer> where = queryBuilder.where();
        where.eq("f_deleteFlag", false);        
        // Requires all n folder tags, as in getDocumentsWithoutDeletedUnder, but binds the names
        // through sqlParams instead of SelectArgs.
        if(tagsOfAbsPath != null && tagsOfAbsPath.size()>0){
            where.and().raw("(SELECT COUNT(*) FROM SdMODocumentTag a WHERE a.f_tags = SdMODocument.f_pkey "
            		 + " AND a.f_name in(" + sqlPlaceHolders(tagsOfAbsPath.size()) + ")) = " + tagsOfAbsPath.size());
            sqlParams.addAll(tagsOfAbsPath);
        }
        // Requiring zero matches against the child folder names keeps out documents filed in a
        // subfolder. For example, in folder [x] with child y, a document tagged x and y is dropped
        // while one tagged x alone stays.
        if(childFolderNames != null && childFolderNames.size()>0){
            where.and().raw("(SELECT COUNT(*) FROM SdMODocumentTag b WHERE b.f_tags = SdMODocument.f_pkey "
             		 + " AND b.f_name in(" + sqlPlaceHolders(childFolderNames.size()) + ")) = 0");
            sqlParams.addAll(childFolderNames);
        }
        
        if(searchConditions != null){
            // The title is GLOB-escaped and wrapped in * on both sides, so it matches anywhere
            // inside f_title. SQLite GLOB compares case-sensitively.
            if(searchConditions.getTitle() != null){
                where.and().raw("f_title GLOB ?");
                sqlParams.add("*"+sqlGLOBEscape(searchConditions.getTitle())+"*");
            }
            // Each bound of the creation and update ranges is optional and inclusive. A null bound
            // leaves that side open.
            if(searchConditions.getCreateFrom() != null){
                where.and().ge("f_contentsCreate", searchConditions.getCreateFrom());
            }
            if(searchConditions.getCreateTo() != null){
                where.and().le("f_contentsCreate", searchConditions.getCreateTo());
            }
            if(searchConditions.getUpdateFrom() != null){
                where.and().ge("f_contentsUpdate", searchConditions.getUpdateFrom());
            }
            if(searchConditions.getUpdateTo() != null){
                where.and().le("f_contentsUpdate", searchConditions.getUpdateTo());
            }
            // The document's total tag count must equal the folder's tag count. Together with the
            // all-path-tags clause, this keeps only documents with no tags beyond the folder path.
            // With a null path the document must have no tags at all.
            if(searchConditions.getOnlyFolderTag()){
                where.and().raw("(SELECT COUNT(*) FROM SdMODocumentTag c WHERE c.f_tags = SdMODocument.f_pkey) = " + (tagsOfAbsPath == null ? 0 : tagsOfAbsPath.size()));
            }
            // Every requested search tag must be present, using the same counting scheme as the
            // path tags. Their values follow the earlier parameters in sqlParams.
            if(searchConditions.getTags() !=null && searchConditions.getTags().size()>0){
                where.and().raw("(SELECT COUNT(*) FROM SdMODocumentTag d WHERE d.f_tags = SdMODocument.f_pkey "
                		 + " AND d.f_name in(" + sqlPlaceHolders(searchConditions.getTags().size()) + ")) = " + searchConditions.getTags().size());
                sqlParams.addAll(searchConditions.getTags());
            }
            if(searchConditions.getMimeType() != null){
                where.and().eq("f_contentsMimeType", searchConditions.getMimeType());
            }
            // Sort conditions become ORDER BY keys in list order, and keys other than create,
            // update and title are skipped. Without any sort condition no ORDER BY is added, so
            // the order is up to the database.
            if(searchConditions.getSort() != null && searchConditions.getSort().size()>0){
                for(SdSortCondition sortCondition : searchConditions.getSort()){
                    String sortKey = sortCondition.getSortKey();
                    boolean ascending = sortCondition.getAscending();
                    if(SdSortCondition.DOCUMENT_SEARCH_SORT_CREATE.equals(sortKey)){
                        queryBuilder.orderBy("f_contentsCreate", ascending);
                    }else if(SdSortCondition.DOCUMENT_SEARCH_SORT_UPDATE.equals(sortKey)){
                        queryBuilder.orderBy("f_contentsUpdate", ascending);
                    }else if(SdSortCondition.DOCUMENT_SEARCH_SORT_TITLE.equals(sortKey)){
                        queryBuilder.orderBy("f_title", ascending);
                    }
                }
            }
        }
        // Same paging rule as the other list queries: a positive offset sets offset and limit, and
        // otherwise only a positive limit is applied.
        if(offset>0){
            queryBuilder.offset(offset);
            queryBuilder.limit(limit);
        }else if(limit>0){
            queryBuilder.limit(limit);
        }
        GenericRawResults<String[]> rawResults = null;
        // The parameter array is passed only when non-empty. Its element order matches the ?
        // placeholders in the rendered statement.
        if(sqlParams.size() > 0){
            rawResults = dao.queryRaw(queryBuilder.prepareStatementString(), sqlParams.toArray(new String[sqlParams.size()]));
        }else{
            rawResults = dao.queryRaw(queryBuilder.prepareStatementString());
        }

		// Only the id column was selected, so ss[0] holds each document id.
		for(String[] ss : rawResults.getResults()){
			results.add(ss[0]);
		}
        return results;
    }
    
    /**
     * Counts live documents carrying all the path tags, by the same rule as
     * getDocumentsWithoutDeletedUnder. There is no subfolder exclusion, and a null or empty list
     * counts every live document.
     */
    public long getDocumentCountWithoutDeletedInFolder(List<String> tagsOfAbsPath, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMODocument, Integer> dao = getDocumentDao(moc);
        QueryBuilder<SdMODocument, Integer> queryBuilder = dao.queryBuilder();

        List<String> sqlParams = new ArrayList<String>();
        queryBuilder.selectRaw("COUNT(*)");
        Where<SdMODocument, Integer> where = queryBuilder.where();
        where.eq("f_deleteFlag", false);
        if(tagsOfAbsPath != null && tagsOfAbsPath.size()>0){
            where.and().raw("(SELECT COUNT(*) FROM SdMODocumentTag a WHERE a.f_tags = SdMODocument.f_pkey "
              		 + " AND a.f_name in(" + sqlPlaceHolders(tagsOfAbsPath.size()) + ")) = " + tagsOfAbsPath.size());
            sqlParams.addAll(tagsOfAbsPath);
        }
        long totalCount = 0;
        if(sqlParams.size()>0){
            // selectRaw("COUNT(*)") makes the statement return one number, which queryRawValue
            // reads as a long.
            totalCount = dao.queryRawValue(queryBuilder.prepareStatementString(), sqlParams.toArray(new String[sqlParams.size()]));
        }else{
            totalCount = dao.queryRawValue(queryBuilder.prepareStatementString());
        }
        return totalCount;
    }
    
    //--------------------------------------------------------------------------
    //	publicAPI for poolDocument
    //--------------------------------------------------------------------------
    
    public Dao<SdMOPoolDocument, Integer> getPoolDocumentDao(SdManagedObjectContext moc) throws SQLException {
        // All pool document methods below use this DAO from the given context.
        return moc.getDao(SdMOPoolDocument.class);
    }
    
    public void createPoolDocument(SdMOPoolDocument document, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOPoolDocument, Integer> dao = getPoolDocumentDao(moc);
        dao.create(document);
    }

    
    public void updatePoolDocument(SdMOPoolDocument document, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOPoolDocument, Integer> dao = getPoolDocumentDao(moc);
        dao.update(document);
    }
    
    public void createOrUpdatePoolDocument(SdMOPoolDocument document, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOPoolDocument, Integer> dao = getPoolDocumentDao(moc);
        // createOrUpdate inserts or updates depending on whether a row with the entity's id
        // already exists.
        dao.createOrUpdate(document);
    }
    
    public void deletePoolDocument(SdMOPoolDocument document, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOPoolDocument, Integer> dao = getPoolDocumentDao(moc);
        dao.delete(document);
    }

    /**
     * Ids are matched with an IN clause on f_id. Ids that are not found are simply absent from the
     * result.
     */
    public List<SdMOPoolDocument> getPoolDocumentsByIds(List<String> idValues, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOPoolDocument, Integer> dao = getPoolDocumentDao(moc);
        QueryBuilder<SdMOPoolDocument, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMOPoolDocument, Integer> where = queryBuilder.where();
        where.in(POOLDOCUMENT_ID_NAME, idValues);
        PreparedQuery<SdMOPoolDocument> preparedQuery = queryBuilder.prepare();
        return dao.query(preparedQuery);
    }

    /**
     * No filter is applied, so every pool document id is returned, one string per raw result row.
     */
    public List<String> getPoolDocumentIdAll(SdManagedObjectContext moc) throws SQLException {
        List<String> result = new ArrayList<String>();
        Dao<SdMOPoolDocument, Integer> dao = getPoolDocumentDao(moc);
        QueryBuilder<SdMOPoolDocument, Integer> queryBuilder = dao.queryBuilder();
        queryBuilder.selectColumns(POOLDOCUMENT_ID_NAME);
        GenericRawResults<String[]> rawResults = dao.queryRaw(queryBuilder.prepareStatementString());
        for(String[] vals : rawResults.getResults()){
            result.add(vals[0]);
        }
        return result;
    }
    
    public SdMOPoolDocument getPoolDocumentById(String idValue, SdManagedObjectContext moc) throws SQLException {
        SdMOPoolDocument document = null;
        // A null id returns null without a query. Otherwise the first pool document with that id
        // is returned, or null.
        if (idValue == null) {
            return document;
        }
        Dao<SdMOPoolDocument, Integer> dao = getPoolDocumentDao(moc);
        QueryBuilder<SdMOPoolDocument, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMOPoolDocument, Integer> where = queryBuilder.where();
        where.eq(POOLDOCUMENT_ID_NAME, idValue);
        PreparedQuery<SdMOPoolDocument> preparedQuery = queryBuilder.prepare();
        document = dao.queryForFirst(preparedQuery);
        return document;
    }
        
    //--------------------------------------------------------------------------
    //	publicAPI for SdMODocumentTag
    //--------------------------------------------------------------------------
    
    public Dao<SdMODocumentTag, Integer> getDocumentTagDao(SdManagedObjectContext moc) throws SQLException {
        // All document-tag link methods below use this DAO. The queries elsewhere read these rows
        // through f_tags (the document's f_pkey) and f_name.
        return moc.getDao(SdMODocumentTag.class);
    }
    
    public void createDocumentTag(SdMODocumentTag documentTag, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMODocumentTag, Integer> dao = getDocumentTagDao(moc);
        dao.create(documentTag);
    }

    public void updateDocumentTag(SdMODocumentTag documentTag, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMODocumentTag, Integer> dao = getDocumentTagDao(moc);
        dao.update(documentTag);
    }

    public void deleteDocumentTag(SdMODocumentTag documentTag, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMODocumentTag, Integer> dao = getDocumentTagDao(moc);
        dao.delete(documentTag);
    }
    
    public Dao<SdMOThumbnailCache, Integer> getThumbnailCacheDao(SdManagedObjectContext moc) throws SQLException {
        // The thumbnail cache methods below use this DAO from the given context.
        return moc.getDao(SdMOThumbnailCache.class);
    }
    
    //--------------------------------------------------------------------------
    //	publicAPI for SdMOThumbnailCache
    //--------------------------------------------------------------------------
    public void createThumbnailCache(SdMOThumbnailCache thumbnailCache, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOThumbnailCache, Integer> dao = getThumbnailCacheDao(moc);
        dao.create(thumbnailCache);
    }

    public void updateThumbnailCache(SdMOThumbnailCache thumbnailCache, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOThumbnailCache, Integer> dao = getThumbnailCacheDao(moc);
        dao.update(thumbnailCache);
    }
    
    public void createOrUpdateThumbnailCache(SdMOThumbnailCache thumbnailCache, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOThumbnailCache, Integer> dao = getThumbnailCacheDao(moc);
        dao.createOrUpdate(thumbnailCache);
    }
    
    public void deleteThumbnailCache(SdMOThumbnailCache thumbnailCache, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOThumbnailCache, Integer> dao = getThumbnailCacheDao(moc);
        dao.delete(thumbnailCache);
    }
    
    /**
     * The argument is the owning document's id, matched against f_documentId. Null returns null
     * with no query.
     */
    public SdMOThumbnailCache getThumbnailCacheById(String idValue, SdManagedObjectContext moc) throws SQLException {
        SdMOThumbnailCache cache = null;
        if (idValue == null) {
            return cache;
        }
        Dao<SdMOThumbnailCache, Integer> dao = getThumbnailCacheDao(moc);
        QueryBuilder<SdMOThumbnailCache, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMOThumbnailCache, Integer> where = queryBuilder.where();
        where.eq(THUMBNAILCACHE_ID_NAME, idValue);
        PreparedQuery<SdMOThumbnailCache> preparedQuery = queryBuilder.prepare();
        cache = dao.queryForFirst(preparedQuery);
        return cache;
    }
    
    //--------------------------------------------------------------------------
    //	publicAPI for SdMOFolder
    //--------------------------------------------------------------------------
    public Dao<SdMOFolder, Integer> getFolderDao(SdManagedObjectContext moc) throws SQLException {
        return moc.getDao(SdMOFolder.class);
    }
    
    public void createFolder(SdMOFolder folder, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOFolder, Integer> dao = getFolderDao(moc);
        dao.create(folder);
    }

    public void updateFolder(SdMOFolder folder, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOFolder, Integer> dao = getFolderDao(moc);
        dao.update(folder);
    }
    
    public void createOrUpdateFolder(SdMOFolder folder, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOFolder, Integer> dao = getFolderDao(moc);
        dao.createOrUpdate(folder);
    }
    
    public void deleteFolder(SdMOFolder folder, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOFolder, Integer> dao = getFolderDao(moc);
        dao.delete(folder);
    }
    
    /**
     * Counts flagged folders whether deleted or not. A count above zero means at least one folder
     * still has f_updateFlag set.
     */
    public boolean hasChangedFolders(SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOFolder, Integer> dao = getFolderDao(moc);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq("f_updateFlag", true);
        queryBuilder.setCountOf(true);
        queryBuilder.limit(1L);
        return (dao.countOf(queryBuilder.prepare()) > 0);
    }
    
    /**
     * Only live folders count, unlike hasChangedFolders, which also sees flagged folders that are
     * deleted.
     */
    public boolean hasChangedChildrenOrders(SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOFolder, Integer> dao = getFolderDao(moc);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMOFolder, Integer> where = queryBuilder.where();
        where.eq("f_deleteFlag", false);
        where.and().eq("f_childrenOrderUpdateFlag", true);
        queryBuilder.setCountOf(true);
        queryBuilder.limit(1L);
        return (dao.countOf(queryBuilder.prepare()) > 0);
    }
    
    /**
     * Returns folders that are flagged deleted and still flagged for update. Because of the depth
     * ordering, a caller walking the list meets each child before its parent.
     */
    public List<SdMOFolder> getDeletedFolders(SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOFolder, Integer> dao = getFolderDao(moc);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMOFolder, Integer> where = queryBuilder.where();
        where.eq("f_deleteFlag", true);
        where.and().eq("f_updateFlag", true);
        
        // NOTE: 必ず階層の深い順に並べる
        queryBuilder.orderBy("f_depth", false);
        // f_absPath descending breaks ties between folders of equal depth, so the order stays
        // fixed from call to call.
        queryBuilder.orderBy("f_absPath", false);
        
        return dao.query(queryBuilder.prepare());
    }
    
    /**
     * Returns live folders still flagged for update. Shallow-first order means each parent comes
     * before its children.
     */
    public List<SdMOFolder> getUpdatedFolders(SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOFolder, Integer> dao = getFolderDao(moc);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMOFolder, Integer> where = queryBuilder.where();
        where.eq("f_deleteFlag", false);
        where.and().eq("f_updateFlag", true);

        // NOTE: 必ず階層の浅い順に並べる
        queryBuilder.orderBy("f_depth", true);
        queryBuilder.orderBy("f_absPath", false);
        
        return dao.query(queryBuilder.prepare());
    }
    
    /**
     * Returns live folders whose children order changed, shallowest first and ties broken by path
     * descending, like getUpdatedFolders.
     */
    public List<SdMOFolder> getChangedChildrenOrderFolders(SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOFolder, Integer> dao = getFolderDao(moc);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMOFolder, Integer> where = queryBuilder.where();
        where.eq("f_deleteFlag", false);
        where.and().eq("f_childrenOrderUpdateFlag", true);
        
        // NOTE: 必ず階層の浅い順に並べる
        queryBuilder.orderBy("f_depth", true);
        queryBuilder.orderBy("f_absPath", false);
        
        return dao.query(queryBuilder.prepare());
    }
    
    /**
     * Matches absolute paths with an IN clause. Paths with no row are absent, and rows come back
     * in database order.
     */
    public List<SdMOFolder> getFoldersByIds(List<String> idValues, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOFolder, Integer> dao = getFolderDao(moc);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMOFolder, Integer> where = queryBuilder.where();
        where.in(FOLDER_ID_NAME, idValues);
        return dao.query(queryBuilder.prepare());
    }

    public SdMOFolder getFolderById(String idValue, SdManagedObjectContext moc) throws SQLException {
        SdMOFolder folder = null;
        // Null or empty paths return null without a query. getFolderOrRootById maps both to the
        // root instead.
        if (idValue == null || idValue.length() == 0) {
            return folder;
        }
        Dao<SdMOFolder, Integer> dao = getFolderDao(moc);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMOFolder, Integer> where = queryBuilder.where();
        where.eq(FOLDER_ID_NAME, idValue);
        return dao.queryForFirst(queryBuilder.prepare());
    }
    
    public SdMOFolder getFolderOrRootById(String idValue, SdManagedObjectContext moc) throws SQLException {
    	String folderId = idValue;
        // Null or empty ids fall back to "/" (FOLDER_ROOT_ID). The result is still null when no
        // root row exists.
        if (folderId == null || folderId.length() == 0) {
        	folderId = FOLDER_ROOT_ID;
        }
        Dao<SdMOFolder, Integer> dao = getFolderDao(moc);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMOFolder, Integer> where = queryBuilder.where();
        where.eq(FOLDER_ID_NAME, folderId);
        return dao.queryForFirst(queryBuilder.prepare());
    }
    
    public long getFolderCountWithoutDeleted(SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOFolder, Integer> dao = getFolderDao(moc);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = dao.queryBuilder();
        // COUNT(*) is read straight back as a long by queryRawValue, and deleted folders are not
        // counted.
        queryBuilder.selectRaw("COUNT(*)");
        Where<SdMOFolder, Integer> where = queryBuilder.where();
        where.eq("f_deleteFlag", false);
        return dao.queryRawValue(queryBuilder.prepareStatementString());
    }
    
    /**
     * Matches on f_name, not on the path, so when folders in different places share a name only
     * the first row returned is used.
     */
    public SdMOFolder getFolderWithoutDeletedByName(String name, SdManagedObjectContext moc) throws SQLException {
        SdMOFolder folder = null;
        if (name == null || name.length() == 0) {
            return folder;
        }
        Dao<SdMOFolder, Integer> dao = getFolderDao(moc);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMOFolder, Integer> where = queryBuilder.where();
        where.eq("f_deleteFlag", false).and().eq("f_name", name);
        return dao.queryForFirst(queryBuilder.prepare());
    }
    
    /**
     * Like getFolderWithoutDeletedByName but also matches deleted folders.
     */
    public SdMOFolder getFolderByName(String name, SdManagedObjectContext moc) throws SQLException {
        SdMOFolder folder = null;
        if (name == null || name.length() == 0) {
            return folder;
        }
        Dao<SdMOFolder, Integer> dao = getFolderDao(moc);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMOFolder, Integer> where = queryBuilder.where();
        where.eq("f_name", name);
        return dao.queryForFirst(queryBuilder.prepare());
    }
    
    /**
     * Returns live folders strictly below absPath. The GLOB prefix picks paths that start with the
     * escaped absPath, and f_depth >= tag count + 1 drops absPath itself and anything shallower.
     * For example, a path of two tags needs depth 3 or more, and a null tag list needs depth 1 or
     * more.
     */
    public List<SdMOFolder> getFoldersWithoutDeletedUnder(String absPath, boolean depthSortAscending, long offset, long limit, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOFolder, Integer> dao = getFolderDao(moc);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMOFolder, Integer> where = queryBuilder.where();
        List<String> tags = SdUtils.tagsFromPath(absPath);
        SelectArg selectArg = new SelectArg(SqlType.STRING, null);
        selectArg.setValue(sqlGLOBEscape(absPath)+"*");
        where.raw("f_absPath GLOB ?", selectArg);
        where.and().ge("f_depth", (tags == null ? 1 : tags.size()+1));
        where.and().eq("f_deleteFlag", false);        
        // depthSortAscending picks shallow-first or deep-first order. Folders at equal depth have
        // no further sort key.
        queryBuilder.orderBy("f_depth", depthSortAscending);
        if(offset>0){
            queryBuilder.offset(offset);
            queryBuilder.limit(limit);
        }else if(limit>0){
            queryBuilder.limit(limit);
        }
        return dao.query(queryBuilder.prepare());
    }
    
    /**
     * Uses the same subtree rule as getFoldersWithoutDeletedUnder but counts only folders whose
     * f_name is in names.
     */
    public long getFolderCountWithoutDeletedUnder(String absPath, List<String> names, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOFolder, Integer> dao = getFolderDao(moc);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = dao.queryBuilder();
        queryBuilder.selectRaw("COUNT(*)");
        List<String> tags = SdUtils.tagsFromPath(absPath);
        List<String> sqlParams = new ArrayList<String>();
        Where<SdMOFolder, Integer> where = queryBuilder.where();
        where.raw("f_absPath GLOB ?");
        // The GLOB value is always bound through sqlParams, which holds exactly this one entry
        // here.
        sqlParams.add(sqlGLOBEscape(absPath)+"*");
        where.and().ge("f_depth", (tags == null ? 1 : tags.size()+1));
        where.and().eq("f_deleteFlag", false);        
        where.and().in("f_name", names);        
        long totalCount = 0;
        if(sqlParams.size()>0){
            totalCount = dao.queryRawValue(queryBuilder.prepareStatementString(), sqlParams.toArray(new String[sqlParams.size()]));
        }else{
            totalCount = dao.queryRawValue(queryBuilder.prepareStatementString());
        }
        return totalCount;
    }
    
    /**
     * Uses the same subtree rule as the overload above, counting every live folder below absPath
     * with no name filter.
     */
    public long getFolderCountWithoutDeletedUnder(String absPath, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOFolder, Integer> dao = getFolderDao(moc);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = dao.queryBuilder();
        queryBuilder.selectRaw("COUNT(*)");
        List<String> tags = SdUtils.tagsFromPath(absPath);
        List<String> sqlParams = new ArrayList<String>();
        Where<SdMOFolder, Integer> where = queryBuilder.where();
        where.raw("f_absPath GLOB ?");
        sqlParams.add(sqlGLOBEscape(absPath)+"*");
        where.and().ge("f_depth", (tags == null ? 1 : tags.size()+1));
        where.and().eq("f_deleteFlag", false);        
        long totalCount = 0;
        if(sqlParams.size()>0){
            totalCount = dao.queryRawValue(queryBuilder.prepareStatementString(), sqlParams.toArray(new String[sqlParams.size()]));
        }else{
            totalCount = dao.queryRawValue(queryBuilder.prepareStatementString());
        }
        return totalCount;
    }
    
    /**
     * Like getFoldersWithoutDeletedUnder but keeps folders flagged deleted.
     */
    public List<SdMOFolder> getFoldersUnder(String absPath, boolean depthSortAscending, long offset, long limit, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOFolder, Integer> dao = getFolderDao(moc);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMOFolder, Integer> where = queryBuilder.where();
        List<String> tags = SdUtils.tagsFromPath(absPath);
        SelectArg selectArg = new SelectArg(SqlType.STRING, null);
        selectArg.setValue(sqlGLOBEscape(absPath)+"*");
        where.raw("f_absPath GLOB ?", selectArg);
        where.and().ge("f_depth", (tags == null ? 1 : tags.size()+1));
        queryBuilder.orderBy("f_depth", depthSortAscending);
        if(offset>0){
            queryBuilder.offset(offset);
            queryBuilder.limit(limit);
        }else if(limit>0){
            queryBuilder.limit(limit);
        }
        return dao.query(queryBuilder.prepare());
    }
    
    /**
     * 指定したパスのDepth直下フォルダの総数(サブフォルダ数)を取得.<br>
     * @param tags フォルダパスのタグリスト
     * @param moc SdManagedObjectContext
     * @return サブフォルダ総数
     * @throws SQLException
     */
    public long getSubFolderCountWithoutDeletedByTags(List<String> tags, SdManagedObjectContext moc) throws SQLException {
        // Only direct children match, because depth must equal tag count + 1. Null or empty tags
        // skip the path filter and both give depth 1, the top level. For example, two tags give
        // depth 3 under the path rebuilt by pathFromTags.
        Dao<SdMOFolder, Integer> dao = getFolderDao(moc);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = dao.queryBuilder();
        List<String> sqlParams = new ArrayList<String>();
        Where<SdMOFolder, Integer> where = queryBuilder.where();
        queryBuilder.selectRaw("COUNT(*)");
        where.eq("f_deleteFlag", false);
        if(tags != null && tags.size()>0){
            where.and().raw("f_absPath GLOB ?");
            // The path is rebuilt from the tags and GLOB-escaped before * is appended, so
            // characters special to GLOB in folder names match literally.
            sqlParams.add(sqlGLOBEscape(SdUtils.pathFromTags(tags))+"*");
        }
        where.and().eq("f_depth", (tags == null ? 1 : tags.size()+1));
        long totalCount = 0;
        if(sqlParams.size()>0){
            totalCount = dao.queryRawValue(queryBuilder.prepareStatementString(), sqlParams.toArray(new String[sqlParams.size()]));
        }else{
            totalCount = dao.queryRawValue(queryBuilder.prepareStatementString());
        }
        return totalCount;
    }

    
    /**
     * 指定したパスのDepth直下フォルダ名を取得.<br>
     * @param tags フォルダパスのタグリスト
     * @param moc SdManagedObjectContext
     * @return サブフォルダ名リスト
     * @throws SQLException
     */
    public List<String> getSubFolderNamesWithoutDeletedOnFolder(List<String> tags, SdManagedObjectContext moc) throws SQLException {
    	// Applies the same selection as getSubFolderCountWithoutDeletedByTags but returns each
    	// child's f_name. getDocumentIdsWithoutDeletedOnFolder uses this list to exclude documents
    	// filed in subfolders.
    	List<String> result = new ArrayList<String>();
        Dao<SdMOFolder, Integer> dao = getFolderDao(moc);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = dao.queryBuilder();
        List<String> sqlParams = new ArrayList<String>();
        Where<SdMOFolder, Integer> where = queryBuilder.where();
        queryBuilder.selectColumns("f_name");
        where.eq("f_deleteFlag", false);
        if(tags != null && tags.size()>0){
            where.and().raw("f_absPath GLOB ?");
            sqlParams.add(sqlGLOBEscape(SdUtils.pathFromTags(tags))+"*");
        }
        where.and().eq("f_depth", (tags == null ? 1 : tags.size()+1));
        GenericRawResults<String[]> rawResults = null;
        if(sqlParams.size() > 0){
            rawResults = dao.queryRaw(queryBuilder.prepareStatementString(), sqlParams.toArray(new String[sqlParams.size()]));
        }else{
            rawResults = dao.queryRaw(queryBuilder.prepareStatementString());
        }
        for(String[] vals : rawResults.getResults()){
        	result.add(vals[0]);
        }
        return result;
    }
    
    /**
     * 指定したパスのDepth直下フォルダを取得.<br>
     * @param parentPath フォルダパス
     * @param moc SdManagedObjectContext
     * @return サブフォルダリスト
     * @throws SQLException
     */
    public List<SdMOFolder> getSubFoldersWithoutDeletedByParentPath(String parentPath, SdManagedObjectContext moc) throws SQLException {
        Dao<SdMOFolder, Integer> dao = getFolderDao(moc);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = dao.queryBuilder();
        // The parent path is split into tags and rebuilt through pathFromTags before the GLOB.
        // When tagsFromPath gives null or no tags, no prefix filter applies and depth 1 selects
        // the top-level folders.
        List<String> tags = SdUtils.tagsFromPath(parentPath);
        Where<SdMOFolder, Integer> where = queryBuilder.where();
        where.eq("f_deleteFlag", false);
        if(tags != null && tags.size()>0){
            // Here the prefix is bound through a SelectArg, because the query runs through
            // dao.query rather than a raw string.
            SelectArg selectArg = new SelectArg(SqlType.STRING, null);
            selectArg.setValue(sqlGLOBEscape(SdUtils.pathFromTags(tags))+"*");
            where.and().raw("f_absPath GLOB ?", selectArg);
        }
        where.and().eq("f_depth", (tags == null ? 1 : tags.size()+1));
        return dao.query(queryBuilder.prepare());
    }
}
