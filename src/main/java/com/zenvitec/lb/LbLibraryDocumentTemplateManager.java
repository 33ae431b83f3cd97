/*
 * Keeps the note-style library behind the library window: it builds the per-page lists the window
 * shows, saves page layouts, and registers, updates and deletes templates. One instance is created
 * eagerly and handed out through getInstance, and it holds no mutable state of its own. Operations
 * go through the singleton contents, thumbnail cache, metadata and sync managers. Loading merges
 * each page's saved index file with a metadata query, so templates that were deleted drop out and
 * new ones are appended; saving writes the index back through a temporary directory. Registration
 * writes the content file before metadata and thumbnail, because the thumbnail is extracted from
 * that stored file. Product download and system setup unpack an archive into a temporary directory
 * and hand back its parsed index.dat for the caller to register and clean up.
 */
package com.zenvitec.lb;

import static com.zenvitec.lb.LbConstants.LbPageType.*;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cv.CvResult.Import;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.metadata.DmSortCondition;
import com.zenvitec.dm.impl.contents.DmDocumentContentsManager;
import com.zenvitec.dm.impl.contents.DmLibraryDocumentTemplateContentsManager;
import com.zenvitec.dm.impl.contents.DmLibraryDocumentTemplateThumbnailsCacheManager;
import com.zenvitec.dm.impl.metadata.DmDocumentMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryContentsSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryDocumentTemplateMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryDocumentTemplateSearchCondition;
import com.zenvitec.dm.impl.metadata.DmLibraryIndexXMLSyncDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateType;
import com.zenvitec.lb.LbConstants.LbPageType;
import com.zenvitec.lb.LbConstants.StorePageStatus;
import com.zenvitec.lb.LbDownloadUtil.ILbDownloadUtilProgress;
import com.zenvitec.nt.NtLocale;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.doceditor.NtDocumentEditorForMetaData;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * LbLibraryDocumentTemplateManager
 *
 * This class is ライブラリメインウインド表示のためのDocumentTemplateの検索・保存のサービスを提供する
 *
 */
public class LbLibraryDocumentTemplateManager
{
    /**
     * コンテンツタイプ(ライブラリデフォルNoteStyle)
     */
    private static final String CONTENTS_TYPE_LIBRARY_DOCUMENTTEMPLATE = "library_documenttemplate";

    
    /**
     * コンテンツ種別(index)
     */
    private static final String CONTENTS_FILE_TYPE_INDEX = "index";

    /**
     * コンテンツ種別(documenttemplate)
     */
    private static final String CONTENTS_FILE_TYPE_DOCUMENTTEMPLATE = "documenttemplate";

    /**
     * サムネイル(thumbnail)
     */
    private static final String THUMBNAIL_FILE_NAME = "thumbnail";

    /**
     * 初期NoteStyleアーカイブファイル
     */
    private static final String SYSTEMNOTETEMPLATE_FILE_NAME = "init/library/note-system-001.product";

    /**
     * お気に入り
     */ 
    private static final String ID_INDEX_BOOKMARK  = "index_bookmark";

    /**
     * ユーザーのNoteStyle
     */
    private static final String ID_INDEX_USER      = "index_user";

    /**
     * 製品のNoteStyle
     */
    private static final String ID_INDEX_SYSTEM    = "index_system";

    /**
     * ダウンロード
     */
    private static final String ID_INDEX_DOWNLOAD  = "index_download";

    /**
     * ダウンロードテンポラリーファイル名
     */
    private static final String DOWNLOAD_TEMP_FILE = "download_lb_notetemplate.product";

    /**
     * types[LbPageType]
     *
     * LbLibraryWindowControllerで関連させて順序を変更する場合は
     * 必要に応じて変更修正すること
     */
    private static final int             types_MAX = 6;                               // 配列の要素数
    /**
     * The order here is the order in which pages appear in the list from loadPageDataArray. That
     * method loops types_MAX times rather than types.length, so adding or removing an entry means
     * changing types_MAX as well; otherwise the loop skips entries or indexes past the end of the
     * array.
     */
    private static final LbPageType[]    types = new LbPageType[] {  
                                                                     LbPageType_HISTORY, 
                                                                     LbPageType_BOOKMARK, 
                                                                     LbPageType_USER, 
                                                                     LbPageType_SYSTEM, 
                                                                     LbPageType_DOWNLOAD, 
                                                                     LbPageType_STORE 
                                                                   };

    /**
     * LbLibraryDocumentTemplateManagerの共有インスタンス
     */
    private static LbLibraryDocumentTemplateManager s_sharedInstance;

    /*
     * 共有インスタンスの生成
     */
    static{
        // Built when the class is first initialised, so getInstance never returns null and needs
        // no locking. The constructor is empty, so creating the instance has no side effects.
        s_sharedInstance = new LbLibraryDocumentTemplateManager();
    }

    /**
     * LbLibraryDocumentTemplateの共有インスタンスを取得します。
     * 
     * @return LbLibraryDocumentTemplateの共有インスタンス
     */
    public static LbLibraryDocumentTemplateManager getInstance()
    {
        return (s_sharedInstance);
    }   
    /**
     * private constructor。
     */
    private LbLibraryDocumentTemplateManager()
    {
    }

    //--------------------------------------------------------------------------------
    // ライブラリを取得する
    //--------------------------------------------------------------------------------

    /**
     * 各ページのデータ(表示順)を取得する
     * 
     * @return                    List of Map { LbPageType type, List parts }
     * 
     */
    public List<Object> loadPageDataArray()
    {
        // Each entry is a page map. Pages keep the order of the types array, so a single HISTORY
        // page comes first, then the bookmark, user, system and download pages (each type may
        // contribute several pages from its index), and one STORE placeholder comes last.
        List<Object> array = new ArrayList<Object>();
    
        for (int index=0; index<types_MAX; index++) {

            LbPageType pageType = types[index];

            switch (pageType)
            {

            // History is not backed by an index file: createHistoryPageDataArray always returns
            // exactly one page, built straight from the metadata query.
            case LbPageType_HISTORY:
                @SuppressWarnings("unchecked")
                List<Object> pageDataArray = createHistoryPageDataArray();
                array.addAll(pageDataArray);

                break;
            // The store page carries no parts, only a status value, so the window can show a
            // checking state before any server response arrives.
            case LbPageType_STORE:
                array.add(createStoreInitPageData());
                break;
            default:
                // The bookmark, user, system and download pages each merge their saved index
                // layout with the current metadata.
                array.addAll(loadPageDataArrayWithType(pageType));
                break;
            }
        }
    
        return (array);
    }

    /**
     * LbLibraryDocumentTemplate Index ContentsKey変換
     * プライベートメソッド
     * 
     * @pageType  LbPageType type
     * 
     */
    String libraryIndexEntityId(LbPageType pageType)
    {   
        // Maps a page type to the entity id under which that page's index file is stored in the
        // contents manager. HISTORY, STORE and any other type yield null, so callers must pass
        // only the four index-backed types; savePageDataArray keeps to this by creating buckets
        // for only those four keys.
        String entityId = null;
        switch (pageType)
        {
        case LbPageType_BOOKMARK:
            entityId = ID_INDEX_BOOKMARK;
            break;
        case LbPageType_USER:
            entityId = ID_INDEX_USER;
            break;
        case LbPageType_SYSTEM:
            entityId = ID_INDEX_SYSTEM;
            break;
        case LbPageType_DOWNLOAD:
            entityId = ID_INDEX_DOWNLOAD;
            break;
        default:
            break;
        }
        return (entityId);
    }
    
    /**
     * LbLibraryDocumentTemplate Index parse
     * プライベートメソッド
     * 
     * @param pageType  LbPageType type
     * 
     * @return          List of Map
     *                   key             value
     *                   "type"          LbPageType type
     *                   "partsArray"    List of Map { (String)"entityId", (String)"title" }
     */
    @SuppressWarnings("unchecked")
    List<Object> loadPageDataArrayWithType(LbPageType pageType)
    {
        List<Object> pageDataArray = null;
        // The result is a list of page maps, each with "type" and a mutable "partsArray". The
        // index file decides which pages exist and the order of parts within them. The metadata
        // query decides which parts are still valid, and anything the index does not mention is
        // appended.
        String entityId = libraryIndexEntityId(pageType);
        DmLibraryDocumentTemplateContentsManager contentsMgr = DmLibraryDocumentTemplateContentsManager.getInstance();
        // When there is no index file yet, for example on first run or for a page that was never
        // saved, the code falls through to a single empty page below, and that page then receives
        // every queried template.
        if (contentsMgr.existsContentsData(entityId,CONTENTS_FILE_TYPE_INDEX)) {

            //インデックスファイルの読み込み
            String filePath = contentsMgr.getContentsFilePath(entityId,CONTENTS_FILE_TYPE_INDEX);
            if (filePath!=null) {
        
                try {

                    // parse index data
                    CmLog.debug("[MMJLbLibraryDocumentTemplateManager] LibraryIndex : entityId=" + entityId + " filePath=" + filePath);
                    // A parse failure is logged and leaves pageDataArray null. A corrupt index
                    // therefore falls back to the same default layout as a missing one, instead of
                    // failing the whole window.
                    pageDataArray = LbLibraryIndexParser.parse(pageType, new File(filePath));
                }
                catch (Exception exception)
                {
                    CmLog.error(exception,"[MMJLbLibraryDocumentTemplateManager] :: ERROR parseIndexData");
                }
            }
        }
        // make default empty page data
        if (pageDataArray==null) {
            // This guarantees at least one page, so the append loop below has a partsArray to
            // fill.
            pageDataArray = new ArrayList<Object>();
            pageDataArray.add(createPageData(pageType));
        }
        
        // get entityId list of item
        List<Object> contentsArray = searchDocumentTemplates(pageType);

        // Worked example: the index holds A then B, and the metadata query returns B and C.
        // Walking backwards, B is found, replaced by its fresh metadata map and removed from
        // contentsArray. A has no metadata, so it is removed and isDeadLink becomes true. C is
        // left over and appended later, giving [B, C].
        boolean isDeadLink = false;
        for (Object ob : pageDataArray) {
            
            Map<String,Object> pageDic = (Map<String,Object>)ob;
            List<Object> partsArray = (List<Object>)pageDic.get("partsArray");

            // check missing item
            for (int index=partsArray.size()-1 ; index >= 0 ; index--) {
                
                // The loop runs from the end so that partsArray.remove(index) does not shift the
                // positions still waiting to be visited.
                Map<String,Object> part = (Map<String,Object>)partsArray.get(index);
                
                // check available contents
                Map<String, Object> content = contentWithEntityId((String)part.get("entityId"),contentsArray);
                if (content!=null) {
                    // Replacing the stored index entry with the metadata map refreshes its title,
                    // thumbnail path, trial flag and compatibility flag while keeping the index's
                    // position. Removing the entry from contentsArray stops it from being appended
                    // a second time.
                    partsArray.set(index, content);
                    contentsArray.remove(content);
                }
                else {
                    // An index entry whose template no longer has metadata is dropped. The flag
                    // then triggers removal of any pages this leaves empty.
                    partsArray.remove(index);
                    isDeadLink = true;
                }
            }
        }

        // add missing item to page
        for (Object ob : contentsArray) {
            
            // Everything still left in contentsArray is a template the index does not know about,
            // in the query's sort order.
            Map<String,Object> content = (Map<String,Object>)ob;
            
            // search space of page
            List<Object> partsArray = null;
            for (Object ob2 : pageDataArray) {

                Map<String,Object> pageDic = (Map<String,Object>)ob2;
                List<Object> checkPartsArray = (List<Object>)pageDic.get("partsArray");
                // Any page whose list holds fewer than Integer.MAX_VALUE entries accepts the item,
                // so the first page takes all the leftovers. A new page is created only when
                // pageDataArray is empty, which happens when the parsed index contains no pages at
                // all.
                if (checkPartsArray.size() < Integer.MAX_VALUE) {
                    partsArray = checkPartsArray;
                    break;
                }
            }

            // make new page
            if (partsArray==null) {
                // New pages are built by createPageData, so they have the same map shape as the
                // parsed ones.
                Map<String,Object> newDic = createPageData(pageType);
                pageDataArray.add(newDic);
                partsArray = (List<Object>)newDic.get("partsArray");
            }

            // add item
            partsArray.add(content);
        }

        // delete empty page
        if (isDeadLink) {
            // This runs only after a dead link was removed, so empty pages already present in a
            // saved index are kept on an ordinary load. The loop walks backwards for the same
            // index-shift reason as above.
            for (int index=pageDataArray.size()-1; index>=0; index--) {

                Map<String,Object> pageDic = (Map<String,Object>)pageDataArray.get(index);
                if (((List<Object>)pageDic.get("partsArray")).size() == 0) {
                    pageDataArray.remove(index);
                }
            }

            // If every page emptied out, one empty page is restored so the type still shows a
            // page.
            if (pageDataArray.size() == 0) {
                pageDataArray.add(createPageData(pageType));
            }
        }

        return (pageDataArray);
    }

    /**
     * find map with entityId from map list
     * プライベートメソッド
     * 
     * @param entityId  String
     * @param contentsArray 
     *                  List of Map { (String)"entityId", (String)"title" }
     * @return   Map { (String)"entityId", (String)"title" } / null
     */
    Map<String, Object> contentWithEntityId(String entityId, List<Object> contentsArray)
    {
        // A linear search that returns the first map whose "entityId" equals the argument, or null
        // if none does. It is called once per index entry, so the merge costs index entries times
        // contents comparisons. The argument is the receiver of equals, so it must not be null.
        for (Object ob : contentsArray) {

            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>)ob;
            if (entityId.equals(map.get("entityId"))) {
                return (map);
            }
        }
        return (null);
    }

    //--------------------------------------------------------------------------------
    // ライブラリを保存する
    //--------------------------------------------------------------------------------

    /**
     * DocumentTemplate Indexを保存する
     * 
     * @param pageDataArray     List of Map { (LbPageType)"type", (List)"partsArray": List of Map {(String)"entityId", (String)"title"} }
     * 
     * @return                  なし
     * 
     */
    public void savePageDataArray(List<Object> pageDataArray)
    {
        // LbPageType_MAX acts as a wildcard here, meaning every index-backed type is saved.
        savePageDataArray(pageDataArray, LbPageType_MAX);
    }

    /**
     * DocumentTemplate Indexを保存する
     * 
     * @param pageDataArray     List of Map { (LbPageType)"type", (List)"partsArray": List of Map {(String)"entityId", (String)"title"} }
     * @param targetPageType    LbPageType
     * 
     * @return                  なし
     * 
     */
    public void savePageDataArray(List<Object> pageDataArray, LbPageType targetPageType)
    {
        // Pages are grouped by their "type". Only the four index-backed types get buckets, so
        // HISTORY and STORE pages in the input (as loadPageDataArray produces them) are skipped by
        // the null check below.
        Map<LbPageType,Object> arrayDic = new HashMap<LbPageType,Object>();

        arrayDic.put(LbPageType_BOOKMARK , new ArrayList<Object>());
        arrayDic.put(LbPageType_USER     , new ArrayList<Object>());
        arrayDic.put(LbPageType_SYSTEM   , new ArrayList<Object>());
        arrayDic.put(LbPageType_DOWNLOAD , new ArrayList<Object>());
        
        for (Object ob : pageDataArray) {
            
            @SuppressWarnings("unchecked")
            Map<String,Object> pageDic = (Map<String,Object>)ob;
        
            LbPageType obType = (LbPageType)pageDic.get("type");
            
            @SuppressWarnings("unchecked")
            List<Object> obArray = (List<Object>)arrayDic.get(obType);
            if (obArray!=null) {
                // Pages keep their input order within their bucket, and that order becomes the
                // page order in the saved index.
                obArray.add(pageDic);
            }
        }

        // Every bucket is written even if it is empty, so saving a list with no user pages writes
        // an empty user index. HashMap key order is unspecified, so the four writes happen in no
        // fixed order.
        for (LbPageType type : arrayDic.keySet()) {
        
            // With a specific target type, only that bucket is written and the other index files
            // are left untouched.
            if (targetPageType!=LbPageType_MAX && targetPageType!=type) {
                continue;
            }
            @SuppressWarnings("unchecked")
            List<Object> ob = (List<Object>)arrayDic.get(type);
            
            savePageDataArrayExec(ob, type);
        }
    }

    /**
     * DocumentTemplate Indexを保存する
     * プライベートメソッド
     * 
     * @param pageDataArray     List of Map { (String)"entityId", (String)"title" }
     * @param pageType          LbPageType
     * 
     * @return                  true:成功 false:失敗
     * 
     */
    boolean savePageDataArrayExec(List<Object> pageDataArray, LbPageType pageType)
    {
        CmLog.debug("[MMJLbLibraryDocumentTemplateManager] save PageDataArray type: " + pageType);
        
        boolean result = true;
        // The list here holds the page maps for one type. Writing goes through a fresh temporary
        // directory. The index is serialised to index.xml there and then copied into the contents
        // store under the type's index entity id. The finally block removes the temporary
        // directory whether or not the write succeeded.
        String entityId = libraryIndexEntityId(pageType);
        File tempDir = null;

        try
        {
            // ディレクトリを作成する
            tempDir = createTempDirectory();
            if (tempDir!=null)
            {
                // indexファイルを出力する
                File tempFile = new File(tempDir,"index.xml");
                LbLibraryIndexParser.save(pageDataArray,tempFile);

                // ライブラリにファイルごと保存する
                result = DmLibraryDocumentTemplateContentsManager.getInstance().writeContentsDataFromFile(tempFile, entityId, CONTENTS_FILE_TYPE_INDEX);
                CmLog.debug("[MMJLbLibraryDocumentTemplateManager] save PageDataArray write : " + result);
                
                if (result)
                {
                    // update LibraryContentsSync data
                    DmLibraryIndexXMLSyncDataManager.getInstance().putIndexXMLSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeNoteStyle);
                }
            }
            else
            {
                // A null directory means createTempDirectory failed, and it has already logged a
                // warning.
                result = false;
            }
        }
        catch (Exception exception)
        {
            CmLog.error(exception,"[MMJLbLibraryDocumentTemplateManager] :: ERROR save PageDataArray write type=" + pageType);
            result = false;
        }
        finally
        {
            // ディレクトリを削除する
            CmUtils.deleteDirOrFile(tempDir);   
        }
        
        // 結果を戻す
        return (result);
    }
    
    /**
     * 空のページデータを作成する
     * プライベートメソッド
     * 
     * @param type  LbPageType
     * 
     * @return      Map  { (LbPageType)@"type", (List)@"partsArray" }
     */
    Map<String,Object> createPageData(LbPageType type)
    {
        // Every page map has exactly these two keys. "partsArray" is a fresh mutable ArrayList
        // that the load and merge code adds to and removes from in place.
        List<Object> array = new ArrayList<Object>();
        Map<String,Object> pageDic = new HashMap<String,Object>();
        
        pageDic.put("type", type);
        pageDic.put("partsArray", array);
        
        return (pageDic);
    }

    //--------------------------------------------------------------------------------
    // ライブラリを履歴データを作成する
    //--------------------------------------------------------------------------------

    /**
     * 利用履歴データを作成する
     * プライベートメソッド
     * 
     * @return      List of Map { (LbPageType)@"type", (List)@"partsArray": List of Map { @"entityId", @"imagePath", @"title" }  }
     */
    List<Object> createHistoryPageDataArray()
    {
        // Returns a one-page list so that loadPageDataArray can addAll it like the other types.
        // The page holds the templates from the history query in searchDocumentTemplates, capped
        // at 12, and no index file is read or written for it.
        List<Object> pageDataArray = new ArrayList<Object>();
        
        Map<String,Object> pageDic = createPageData(LbPageType_HISTORY);
        pageDataArray.add(pageDic);
        
        List<Object> partsArray = (List<Object>)pageDic.get("partsArray");

        List<Object> contentsArray = searchDocumentTemplates(LbPageType_HISTORY);
        partsArray.addAll(contentsArray);
        
        return (pageDataArray);
    }
    
    /**
     * ローディング画面用のデモデータ（StoreInit）の作成
     * プライベートメソッド
     * 
     * @return      Map  { (LbPageType)@"type", (constant)"g_pageStatus" }
     */
    Map<String,Object> createStoreInitPageData()
    {
        // Unlike the other pages, this map has no "partsArray". savePageDataArray ignores its
        // type, and the merge code is never handed this page.
        Map<String,Object> pageDic = new HashMap<String,Object>();
        
        pageDic.put("type", LbPageType_STORE);
        pageDic.put("g_pageStatus", StorePageStatus.SERVER_MAINTENANCE_CHECKING);
        
        return (pageDic);
    }
    
    /**
     * query documentTemplate meta data
     * プライベートメソッド
     * 
     * @param pageType      LbPageType to pick meta data
     * 
     * @return              List of Map { @"entityId", @"imagePath", @"title" }
     * 
     */
    List<Object> searchDocumentTemplates(LbPageType pageType)
    {
        List<Object> array = null;

        try 
        {
            // get meta data
            DmSortCondition sortId = new DmSortCondition();
            // Every case sorts by its own key first and by entityId ascending second. Templates
            // with equal dates therefore come back in the same order on every load.
            sortId.setSortKey("entityId");
            sortId.setAscending(true);
            
            // limit is passed to the metadata search; only the history case sets a non-zero value.
            int limit = 0;
            DmLibraryDocumentTemplateSearchCondition cond = new DmLibraryDocumentTemplateSearchCondition();
            switch (pageType) {
            case LbPageType_HISTORY:        // get Entity list order by useDate desc
                // History lists only templates that have been used, that is, whose useDate was set
                // by updateDocumentTemplateUseDate. They come newest first, capped at 12.
                cond.setUseDateIsNotNULL(DmLibraryDocumentTemplateSearchCondition.BOOL3_TRUE);
                limit = 12;
                DmSortCondition sort = new DmSortCondition();
                sort.setSortKey("useDate");
                sort.setAscending(false);
                
                ArrayList<DmSortCondition> sortCondition = new ArrayList<DmSortCondition>();
                sortCondition.add(sort);
                sortCondition.add(sortId);
                cond.setSort(sortCondition);
                break;
                
            case LbPageType_BOOKMARK:       // get Entity list order by create asc
                // Bookmark page: templates whose bookmarked flag is set, in creation order.
                cond.setBookmarked(DmLibraryDocumentTemplateSearchCondition.BOOL3_TRUE);
                limit = 0;
                sort = new DmSortCondition();
                sort.setSortKey("create");
                sort.setAscending(true);
                
                sortCondition = new ArrayList<DmSortCondition>();
                sortCondition.add(sort);
                sortCondition.add(sortId);
                cond.setSort(sortCondition);
                break;
                
            case LbPageType_USER:           // get Entity list order by create asc
                // The user page queries with UserAll. Each result's "type" is later reported as
                // USER by documentTemplateTypeForDic only when it is stored as UserNotDCSync or
                // UserDCSynced.
                cond.setType(DmLibraryDocumentTemplateType.UserAll);
                limit = 0;
                sort = new DmSortCondition();
                sort.setSortKey("create");
                sort.setAscending(true);
                
                sortCondition = new ArrayList<DmSortCondition>();
                sortCondition.add(sort);
                sortCondition.add(sortId);
                cond.setSort(sortCondition);
                break;
                
            case LbPageType_SYSTEM:         // get Entity list order by create asc
                cond.setType(DmLibraryDocumentTemplateType.System);
                limit = 0;
                sort = new DmSortCondition();
                sort.setSortKey("create");
                sort.setAscending(true);
                
                sortCondition = new ArrayList<DmSortCondition>();
                sortCondition.add(sort);
                sortCondition.add(sortId);
                cond.setSort(sortCondition);
                break;
                
            case LbPageType_DOWNLOAD:       // get Entity list order by download asc
                // The download page orders by the download timestamp, which
                // createLibraryDownloadDocumentTemplateMetaData sets to the moment of download.
                cond.setType(DmLibraryDocumentTemplateType.Downloaded);
                limit = 0;
                sort = new DmSortCondition();
                sort.setSortKey("download");
                sort.setAscending(true);
                
                sortCondition = new ArrayList<DmSortCondition>();
                sortCondition.add(sort);
                sortCondition.add(sortId);
                cond.setSort(sortCondition);
                break;
                
            default:    
                // Types with no query, such as STORE, return null rather than an empty list.
                // Callers in this class pass only HISTORY or one of the four index-backed types.
                return (null);
            }
            DmLibraryDocumentTemplateMetaDataManager mgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();
            List<DmManagedObjectBase> result = mgr.searchLibraryDocumentTemplate(cond, limit, null);
            CmLog.debug("[MMJLbLibraryDocumentTemplateManager] searchDocumentTemplates type=%s result:%d", pageType, result!=null?result.size():0);

            array = new ArrayList<Object>();
            
            List<Object> unCompCache = null;
            // The incompatible-id list is read from user defaults only when there are results.
            // Each part gets unCompatible set to true when its entityId appears in that list.
            if (result!=null && result.size()>0) {
                NtUserDefaults defaults = NtUserDefaults.getInstance();
                unCompCache = (List<Object>)defaults.getListValue("LibraryNoteUnCompatible");
            }

            for (DmManagedObjectBase meta : result)
            {
                boolean unCompatible = unCompCache!=null && unCompCache.contains(meta.getEntityId());
                // createPartDic may regenerate a missing thumbnail, so building this list can
                // write to the thumbnail cache.
                Map<String,Object> partDic = createPartDic((DmLibraryDocumentTemplateMetaData)meta, null, unCompatible);
                if (partDic!=null) {
                    array.add(partDic);
                }
            }
        }
        catch (Exception exception)
        {
            CmLog.error(exception,"[MMJLbLibraryDocumentTemplateManager] :: ERROR searchDocumentTemplates");
            // Any failure while building the query or the parts is logged and turned into an empty
            // list. In loadPageDataArrayWithType this makes every index entry count as a dead
            // link, which leaves a single empty page.
            array = new ArrayList<Object>();
        }
        
        return (array);
    }

    //--------------------------------------------------------------------------------
    // ライブラリの各メタデータ等を取得する
    //--------------------------------------------------------------------------------

    /**
     * DocumentTemplateMetaDataから必要な情報を取得する
     * 
     * @param documentTemplateMeta  DmLibraryDocumentTemplateMetaData
     * 
     * @return  Map{ @"entityId", @"imagePath", @"title", @"isTrial" }
     * 
     */
    public Map<String,Object> createPartDic(DmLibraryDocumentTemplateMetaData documentTemplateMeta)
    {
        // Convenience overload: no thumbnail map is passed and the compatibility flag is false.
        return (createPartDic(documentTemplateMeta, null, false));
    }

    /**
     * DocumentTemplateMetaDataから必要な情報を取得する
     * 
     * @param documentTemplateMeta  DmLibraryDocumentTemplateMetaData
     * 
     * @return  Map{ @"entityId", @"imagePath", @"title", @"isTrial" }
     * 
     */
    public Map<String,Object> createPartDic(DmLibraryDocumentTemplateMetaData documentTemplateMeta, Map<String,String> checkthumbnailCheckDic, boolean unCompatible)
    {
        // Builds the map the library window shows for one template. The "type" entry is a page
        // type derived from the stored template type. "imagePath" is the thumbnail cache path,
        // which is null if that lookup threw.
        String entityId = documentTemplateMeta.getEntityId();

        // サムネイル
        DmLibraryDocumentTemplateThumbnailsCacheManager thumbnailMgr = DmLibraryDocumentTemplateThumbnailsCacheManager.getInstance();
        // A template whose thumbnail is not yet cached gets one extracted from its stored content
        // before the path is read. If extraction fails, the cache path is still returned.
        if (!thumbnailMgr.existsCacheData(entityId,THUMBNAIL_FILE_NAME)) {

            // なければ、作成する
            updateThumbnail(entityId);
        }
    
        String thumbPath = documentTemplateThumbnailPath(entityId);
        
        Map<String,Object> ret = new HashMap<String,Object>();
    
        ret.put("entityId", entityId);
        ret.put("type"    , documentTemplateTypeForDic(documentTemplateMeta.getType()));
        ret.put("imagePath", thumbPath);    //画像パス
        ret.put("isTrial", documentTemplateMeta.isTrial());
        ret.put("title", documentTemplateMeta.getName());
        ret.put("unCompatible", unCompatible);
    
        return (ret);
    }

    /**
     * Takes pairs of entityId and thumbnail path. A null or empty path, or a missing cache entry,
     * triggers regeneration from the stored template. Entries with a non-empty path and a cached
     * file are left alone, and the outcome of each regeneration is not reported.
     */
    void checkThumbnail(Map<String,String> checkDic)
    {
        DmLibraryDocumentTemplateThumbnailsCacheManager thumbnailMgr = DmLibraryDocumentTemplateThumbnailsCacheManager.getInstance();
        for (String entityId : checkDic.keySet()) {

            // サムネイル
            String thumbPath = checkDic.get(entityId);

            // パスが空か、サムネイルがなければ作成する
            if (thumbPath==null || thumbPath.length()==0 || !thumbnailMgr.existsCacheData(entityId,THUMBNAIL_FILE_NAME)) {
                updateThumbnail(entityId);
            }
        }
    
    }

    /**
     * ライブラリタイプからライブラリの画面種別を取得する
     * プライベートメソッド
     * 
     * @param type
     * DmLibraryDocumentTemplateType
     * @return
     * LbPageType
     */
    LbPageType documentTemplateTypeForDic(DmLibraryDocumentTemplateType type)
    {
        // System maps to SYSTEM, Downloaded to DOWNLOAD, and the two user sync states to USER. Any
        // other type, including UserAll, yields null. A null argument throws, because equals is
        // called on it.
        if (type.equals(DmLibraryDocumentTemplateType.System))
            return (LbPageType_SYSTEM);
        else if (type.equals(DmLibraryDocumentTemplateType.Downloaded))
            return (LbPageType_DOWNLOAD);
        else if (type.equals(DmLibraryDocumentTemplateType.UserNotDCSync) ||
                 type.equals(DmLibraryDocumentTemplateType.UserDCSynced))
            return (LbPageType_USER);
        else
            return (null);
    }

    /**
     * DocumentTemplateファイルを取得する
     * 
     * @param entityId
     * String
     * @return
     * File
     */
    public File getLibraryDocumentTemplateFile(String entityId)
    {
        // ファイルパスを取得する
        File file = null;
        try {
            // Returns a File for the content path whether or not that file exists;
            // existsDocumentTemplate is the method that checks existence. A null path makes the
            // File constructor throw NullPointerException, which is caught here and turned into a
            // null return.
            String filePath = DmLibraryDocumentTemplateContentsManager.getInstance().getContentsFilePath(entityId,CONTENTS_FILE_TYPE_DOCUMENTTEMPLATE);
            CmLog.debug("[MMJLbLibraryDocumentTemplateManager] read content entityId: %s filePath: %s", entityId, filePath);
            file = new File(filePath);
        }
        catch (Exception exception)
        {
            CmLog.error(exception,"[MMJLbLibraryDocumentTemplateManager] :: ERROR read content filePath entityId: " + entityId);
            file = null;
        }
        return (file);
    }

    /*
     *  DocumentTemplateが存在するかチェックする
     * 
     * @param entityId
     * String
     * @return
     * true：存在する、false：存在しない
     */
    public boolean existsDocumentTemplate(String entityId)
    {
        File file = getLibraryDocumentTemplateFile(entityId);
        // A null File from the lookup counts as absent.
        return (file==null) ? false : file.exists();
    }

    /**
     * DocumentTemplate Meta Dataファイルを取得する
     * 
     * @param entityId
     * String
     * @return
     * DmLibraryDocumentTemplateMetaData
     */
    public DmLibraryDocumentTemplateMetaData documentTemplateMetaData(String entityId)
    {
        // ファイルパスを取得する
        DmLibraryDocumentTemplateMetaData data = null;
        try {
            DmLibraryDocumentTemplateMetaDataManager metaDataManager = DmLibraryDocumentTemplateMetaDataManager.getInstance();
            // A missing record and an exception both yield null, so callers cannot tell a missing
            // template from a read error.
            data = (DmLibraryDocumentTemplateMetaData)metaDataManager.getMetaData(entityId);
            CmLog.debug("[MMJLbLibraryDocumentTemplateManager] documentTemplateMetaData read entityId: " + entityId + ": " + (data!=null));
        }
        catch (Exception exception)
        {
            CmLog.error(exception,"[MMJLbLibraryDocumentTemplateManager] :: ERROR documentTemplateMeta read entityId:" + entityId);
            data = null;
        }
        return (data);
    }

    /*
     * DocumentTemplateのサムネイルファイルのパスを取得する
     * プライベートメソッド
     * 
     * @param entityId
     * String
     * @return
     * String パス
     */
    String documentTemplateThumbnailPath(String entityId)
    {
        // ファイルパスを取得する
        String thumbPath = null;
        try {
            DmLibraryDocumentTemplateThumbnailsCacheManager thumbnailMgr = DmLibraryDocumentTemplateThumbnailsCacheManager.getInstance();
            // This only resolves the cache path; it does not check that the thumbnail file exists.
            thumbPath = thumbnailMgr.getCacheFilePath(entityId,THUMBNAIL_FILE_NAME);
        }
        catch (Exception exception)
        {
            CmLog.error(exception,"[MMJLbLibraryDocumentTemplateManager] :: ERROR documentTemplateThumbnailPath read entityId:" + entityId);
            thumbPath = null;
        }
        return (thumbPath);
    }

    //--------------------------------------------------------------------------------
    // ドキュメントテンプレートデータを登録する
    //--------------------------------------------------------------------------------

    /**
     * ライブラリ２から指定のdocEntityIdのドキュメントを指定のType・resourceIdで
     * ライブラリ２(ユーザーNoteStyle)に保存する
     * 
     * @param docEntityId
     * String id
     * @param serverId
     * String resourceId
     * @param type
     * DmLibraryDocumentTemplateType { UserDCSynced[0] , UserNotDCSync[1] }
     * 
     * @return
     * true:成功 false:失敗
     */
    public boolean registerLibraryUserDocumentTemplate(String docEntityId, String serverId, DmLibraryDocumentTemplateType type)
    {
        // Copies a document's contents.bin into the library as a user template. If a template of
        // the same type already has the same resource id, its entity id is reused and the call
        // becomes an update. Otherwise a new local root id is generated under the library template
        // content type.
        boolean result = true, isUpdate = false;

        DmLibraryDocumentTemplateMetaDataManager mgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();

        // ドキュメントからmetaDataオブジェクトを生成します
        DmLibraryDocumentTemplateMetaData documentTemplateMeta = createLibraryUserDocumentTemplateMetaData(docEntityId, serverId, type);

        // serverIDでレコードをgetする
        DmLibraryDocumentTemplateSearchCondition cond = new DmLibraryDocumentTemplateSearchCondition();
        cond.setType(type);
        // A null serverId falls back to the document id, matching the resource id that
        // createLibraryUserDocumentTemplateMetaData stores. Registering the same document again
        // without a server id therefore finds the earlier entry.
        if (serverId==null) serverId = docEntityId;
        cond.setResourceId(serverId);

        List<String> idArray = mgr.searchLibraryDocumentTemplateId(cond);
        // If several records share the resource id, only the first id returned is used.
        String entityId = (idArray!=null && idArray.size()>0) ? idArray.get(0) : null;
        if (entityId==null) {
            // local idの生成
            entityId = CmLocalIdManager.getInstance().generateRootId(CONTENTS_TYPE_LIBRARY_DOCUMENTTEMPLATE);
        }
        else {
            isUpdate = true;
        }

        try
        {
            // コンテンツ登録
            DmDocumentContentsManager docContentMgr = DmDocumentContentsManager.getInstance();
            DmLibraryDocumentTemplateContentsManager libraryContentMgr = DmLibraryDocumentTemplateContentsManager.getInstance();

            String filePath = docContentMgr.getContentsFilePath(docEntityId,"contents.bin");
            if (filePath!=null) {
                File file = new File(filePath);
                // Content is written first because updateThumbnail later reads this stored file
                // back to extract the image.
                result = libraryContentMgr.writeContentsDataFromFile(file, entityId, CONTENTS_FILE_TYPE_DOCUMENTTEMPLATE);

                if (result) {
                    // mataDataを更新する
                    try
                    {
                        // The entity id is set before putMetaData so the record is stored under
                        // the id chosen above. On an update, copyMetaData carries over the old
                        // bookmark flag and use date, which the fresh metadata would otherwise
                        // reset to false and null.
                        documentTemplateMeta.setEntityId(entityId);
                        if (isUpdate) {
                            copyMetaData(documentTemplateMeta,entityId);
                        }
                        // The upload sync is queued only when the metadata store reports success.
                        if (mgr.putMetaData(documentTemplateMeta)) {

                            // アップロード対象に登録
                            DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeNoteStyle);
                        }
                    }
                    catch (Exception exception)
                    {
                        CmLog.error(exception,"[MMJLbLibraryDocumentTemplateManager] :: ERROR register MetaData: ");
                        result = false;
                    }
                    
                    // サムネイルを更新する
                    if (result) {
                        // The thumbnail is refreshed only after both content and metadata have
                        // succeeded, and a failure here does not change the returned result.
                        updateThumbnail(entityId);
                    }
                }
            }
            else {
                // A document without a contents.bin path cannot be registered.
                result = false;
            }
        }
        catch (Exception exception)
        {
            CmLog.error(exception,"[MMJLbLibraryDocumentTemplateManager] :: ERROR register Content:");
            result = false;
        }

        return (result);
    }
    /**
     * ライブラリ２から指定のdocEntityIdのドキュメントを指定のType・resourceIdで
     * ライブラリ２(ユーザーNoteStyle)に保存する
     * 
     * @param docEntityId
     * String id
     * @param serverId
     * String resourceId
     * @param type
     * DmLibraryDocumentTemplateType { UserDCSynced[0] , UserNotDCSync[1] }
     * @param ctx
     * DmManagedObjectContext
     * 
     * @return
     * true:成功 false:失敗
     */
    public boolean registerLibraryUserDocumentTemplate(String docEntityId, String serverId, DmLibraryDocumentTemplateType type, DmManagedObjectContext ctx, boolean updateSyncInfo, boolean updateMetaInfo)
    {
        // Same flow as the overload above, but metadata is read and written through the given
        // context, and two flags let callers skip steps. With updateMetaInfo false, only the
        // content and thumbnail are written and the metadata is left untouched. With
        // updateSyncInfo false, the metadata is stored but no upload is queued.
        boolean result = true, isUpdate = false;

        DmLibraryDocumentTemplateMetaDataManager mgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();

        // ドキュメントからmetaDataオブジェクトを生成します
        DmLibraryDocumentTemplateMetaData documentTemplateMeta = createLibraryUserDocumentTemplateMetaData(docEntityId, serverId, type, ctx);

        // serverIDでレコードをgetする
        DmLibraryDocumentTemplateSearchCondition cond = new DmLibraryDocumentTemplateSearchCondition();
        cond.setType(type);
        if (serverId==null) serverId = docEntityId;
        cond.setResourceId(serverId);

        List<String> idArray = mgr.searchLibraryDocumentTemplateId(cond);
        String entityId = (idArray!=null && idArray.size()>0) ? idArray.get(0) : null;
        if (entityId==null) {
            // local idの生成
            entityId = CmLocalIdManager.getInstance().generateRootId(CONTENTS_TYPE_LIBRARY_DOCUMENTTEMPLATE);
        }
        else {
            isUpdate = true;
        }

        try
        {
            // コンテンツ登録
            DmDocumentContentsManager docContentMgr = DmDocumentContentsManager.getInstance();
            DmLibraryDocumentTemplateContentsManager libraryContentMgr = DmLibraryDocumentTemplateContentsManager.getInstance();

            String filePath = docContentMgr.getContentsFilePath(docEntityId,"contents.bin");
            if (filePath!=null) {
                File file = new File(filePath);
                result = libraryContentMgr.writeContentsDataFromFile(file, entityId, CONTENTS_FILE_TYPE_DOCUMENTTEMPLATE);

                if (result) {
                    // mataDataを更新する
                    if (updateMetaInfo) {
                        try
                        {
                            documentTemplateMeta.setEntityId(entityId);
                            if (isUpdate) {
                                copyMetaData(documentTemplateMeta,entityId);
                            }
                            // The metadata write goes through ctx, the same context the source
                            // document's metadata was read from in
                            // createLibraryUserDocumentTemplateMetaData.
                            if (mgr.putMetaDataTrans(documentTemplateMeta, ctx)) {

                                // アップロード対象に登録
                                if (updateSyncInfo)
                                    DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeNoteStyle);
                            }
                        }
                        catch (Exception exception)
                        {
                            CmLog.error(exception,"[MMJLbLibraryDocumentTemplateManager] :: ERROR register MetaData: ");
                            result = false;
                        }
                    }

                    // サムネイルを更新する
                    if (result) {
                        // When updateMetaInfo is false, result is still true from the content
                        // write, so the thumbnail is regenerated from the newly written content.
                        updateThumbnail(entityId);
                    }
                }
            }
            else {
                result = false;
            }
        }
        catch (Exception exception)
        {
            CmLog.error(exception,"[MMJLbLibraryDocumentTemplateManager] :: ERROR register Content:");
            result = false;
        }

        return (result);
    }


    /**
     * Meta Dataを生成する
     * 
     * @param docEntityId
     * String id
     * @param serverId
     * String resourceId
     * @param type
     * DmLibraryDocumentTemplateType { UserDCSynced[0] , UserNotDCSync[1] }
     * @return
     * DmLibraryDocumentTemplateMetaData　
     */
    DmLibraryDocumentTemplateMetaData createLibraryUserDocumentTemplateMetaData(String docEntityId, String serverId, DmLibraryDocumentTemplateType type)
    {
        // Builds an unsaved metadata object from the source document's title and its create,
        // update and last-access dates. The usage, bookmark, download, product and creator fields
        // are cleared, and a user template is always free and never a trial. The entity id is left
        // for the caller to set.
        DmDocumentMetaDataManager docMetaDataMgr = DmDocumentMetaDataManager.getInstance();

        // docのメタ情報を取得する
        DmDocumentMetaData docMetaData = (DmDocumentMetaData)docMetaDataMgr.getMetaData(docEntityId);

        // 新しくMetaData生成
        DmLibraryDocumentTemplateMetaDataManager mgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();
        DmLibraryDocumentTemplateMetaData documentTemplateMeta = (DmLibraryDocumentTemplateMetaData)mgr.newMutableDataObject();

        documentTemplateMeta.setType(type);
        documentTemplateMeta.setName(docMetaData.getTitle());
        documentTemplateMeta.setCreate(docMetaData.getCreate());
        documentTemplateMeta.setUpdate(docMetaData.getUpdate());
        documentTemplateMeta.setLastAccess(docMetaData.getLastAccess());
        documentTemplateMeta.setUseDate(null);
        documentTemplateMeta.setBookmarked(false);
        documentTemplateMeta.setDownload(null);
        documentTemplateMeta.setProductId(null);
        documentTemplateMeta.setProductName(null);
        documentTemplateMeta.setCreatorId(null);
        documentTemplateMeta.setCreatorName(null);
        documentTemplateMeta.setIsFree(true);
        documentTemplateMeta.setIsTrial(false);
        documentTemplateMeta.setResourceId((serverId!=null) ? serverId : docEntityId);
        
        return (documentTemplateMeta);
    }
    /**
     * Meta Dataを生成する
     * 
     * @param docEntityId
     * String id
     * @param serverId
     * String resourceId
     * @param type
     * DmLibraryDocumentTemplateType { UserDCSynced[0] , UserNotDCSync[1] }
     * @param ctx
     * DmManagedObjectContext
     * @return
     * DmLibraryDocumentTemplateMetaData　
     */
    DmLibraryDocumentTemplateMetaData createLibraryUserDocumentTemplateMetaData(String docEntityId, String serverId, DmLibraryDocumentTemplateType type, DmManagedObjectContext ctx)
    {
        // Same field mapping as the overload above; only the source document's metadata is read
        // through ctx.
        DmDocumentMetaDataManager docMetaDataMgr = DmDocumentMetaDataManager.getInstance();

        // docのメタ情報を取得する
        DmDocumentMetaData docMetaData = (DmDocumentMetaData)docMetaDataMgr.getMetaData(docEntityId,ctx);

        // 新しくMetaData生成
        DmLibraryDocumentTemplateMetaDataManager mgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();
        DmLibraryDocumentTemplateMetaData documentTemplateMeta = (DmLibraryDocumentTemplateMetaData)mgr.newMutableDataObject();

        documentTemplateMeta.setType(type);
        documentTemplateMeta.setName(docMetaData.getTitle());
        documentTemplateMeta.setCreate(docMetaData.getCreate());
        documentTemplateMeta.setUpdate(docMetaData.getUpdate());
        documentTemplateMeta.setLastAccess(docMetaData.getLastAccess());
        documentTemplateMeta.setUseDate(null);
        documentTemplateMeta.setBookmarked(false);
        documentTemplateMeta.setDownload(null);
        documentTemplateMeta.setProductId(null);
        documentTemplateMeta.setProductName(null);
        documentTemplateMeta.setCreatorId(null);
        documentTemplateMeta.setCreatorName(null);
        documentTemplateMeta.setIsFree(true);
        documentTemplateMeta.setIsTrial(false);
        documentTemplateMeta.setResourceId((serverId!=null) ? serverId : docEntityId);

        return (documentTemplateMeta);
    }
    /**
     *  registerLibraryDocumentTemplateFromFile
     * 
     * @param partFile
     * File ファイル
     * @param documentTemplateMeta
     * DmLibraryDocumentTemplateMetaData
     * @param entityId
     * String
     * @return
     * true：成功 false：失敗
     */
    boolean registerLibraryDocumentTemplateFromFile(File partFile, DmLibraryDocumentTemplateMetaData documentTemplateMeta, String entityId)
    {
        // Non-update registration: any existing bookmark flag and use date are not carried over.
        return (registerLibraryDocumentTemplateFromFile(partFile, documentTemplateMeta, entityId, false));
    }

    /**
     *  registerLibraryDocumentTemplateFromFile
     * 
     * @param partFile
     * File ファイル
     * @param documentTemplateMeta
     * DmLibraryDocumentTemplateMetaData
     * @param entityId
     * String
     * @return
     * true：成功 false：失敗
     */
    public boolean registerLibraryDocumentTemplateFromFile(File partFile, DmLibraryDocumentTemplateMetaData documentTemplateMeta, String entityId, boolean isUpdate)
    {
        // Registers a template from a file the caller hands over. The finally block deletes
        // partFile on every path, success or failure, so callers must not use the file afterwards.
        // Content is stored first, then metadata, then the thumbnail.
        boolean result = false;

        try
        {
            // 所有権をマネージャに移す
            //-------------------------------------------------------------
            // Contents
            //-------------------------------------------------------------
            try
            {
                DmLibraryDocumentTemplateContentsManager contentMgr = DmLibraryDocumentTemplateContentsManager.getInstance();
                result = contentMgr.writeContentsDataFromFile(partFile, entityId, CONTENTS_FILE_TYPE_DOCUMENTTEMPLATE);
            }
            catch (Exception exception)
            {
                CmLog.error(exception,"[MMJLbLibraryDocumentTemplateManager] :: ERROR register Content:");
                result = false;
            }   
            
            if (result)
            {
                //-------------------------------------------------------------
                // MetaData
                //-------------------------------------------------------------
                try
                {
                    // mataDataを更新する
                    DmLibraryDocumentTemplateMetaDataManager metaDataManager  = DmLibraryDocumentTemplateMetaDataManager.getInstance();

                    documentTemplateMeta.setEntityId(entityId);
                    // The metadata manager derives the resource id from the entity id, and this
                    // replaces whatever resource id the caller had set on the metadata.
                    String serverId = metaDataManager.getDocumentIdFromUserTemplateEntityId(entityId);
                    documentTemplateMeta.setResourceId(serverId);

                    if (isUpdate) {
                        copyMetaData(documentTemplateMeta,entityId);
                    }
                    // If the metadata put fails or throws, cleanContent removes the content just
                    // written, so no content file is left without metadata.
                    result = metaDataManager.putMetaData(documentTemplateMeta);
                    
                    if (!result) {
                        // 整合性保持のため、メタデータを更新ができなかった場合は、データもロールバックする
                        
                        // 失敗時に削除
                        cleanContent(entityId);
                    }
                }
                catch (Exception exception)
                {
                    CmLog.error(exception,"[MMJLbLibraryDocumentTemplateManager] :: ERROR register MetaData: ");
                    result = false;
                    
                    // 失敗時に削除
                    cleanContent(entityId);
                }
                
                // サムネイルを更新する
                if (result) {
                    updateThumbnail(entityId);
                }
            }
        }
        finally
        {
            // ファイル削除
            CmUtils.deleteDirOrFile(partFile);
        }

        return (result);
    }

    /**
     * 保存したファイルを削除する
     * プライベートメソッド
     *
     * @param entityId
     * String
     */
    void cleanContent(String entityId)
    {
        // Best-effort removal of the stored template content. Errors are logged and swallowed,
        // since this runs while another failure is already being handled. The thumbnail cache is
        // not touched.
        try 
        {
            DmLibraryDocumentTemplateContentsManager contentMgr = DmLibraryDocumentTemplateContentsManager.getInstance();
            contentMgr.deleteContentsData(entityId,CONTENTS_FILE_TYPE_DOCUMENTTEMPLATE);
            CmLog.debug("[MMJLbLibraryDocumentTemplateManager] cleanContent entityId:" + entityId);
        }
        catch (Exception exception)
        {
            CmLog.error(exception,"[MMJLbLibraryDocumentTemplateManager] :: ERROR cleanContent entityId:" + entityId);
        }
    }

    /**
     * 前のdocumentTemplateから設定を引き継ぐ
     * プライベートメソッド
     * 
     * @param documentTemplateMeta
     * DmLibraryDocumentTemplateMetaData
     * entityId
     * String
     */
    void copyMetaData(DmLibraryDocumentTemplateMetaData documentTemplateMeta, String entityId)
    {
        // Reads the record currently stored under entityId and copies only its bookmark flag and
        // use date onto the new metadata, so a re-registered template stays on the bookmark and
        // history pages. If there is no stored record, the new values stay as given.
        DmLibraryDocumentTemplateMetaDataManager metaDataManager    = DmLibraryDocumentTemplateMetaDataManager.getInstance();
        DmLibraryDocumentTemplateMetaData       prevDocumentTemplateMeta = (DmLibraryDocumentTemplateMetaData)metaDataManager.getMetaData(entityId);
        if (prevDocumentTemplateMeta==null) {
            CmLog.debug("[MMJLbLibraryDocumentTemplateManager] copyMetaData target documentTemplate : Not Found!");
        }
        else {

            // 設定を引き継ぐ項目
            documentTemplateMeta.setBookmarked(prevDocumentTemplateMeta.isBookmarked());
            documentTemplateMeta.setUseDate(prevDocumentTemplateMeta.getUseDate());
        }
    }

    /**
     * Libraryに登録されているDocuemntテンプレートファイルからサムネイルを
     * 作成し、サムネイルを登録する
     * 
     * @param entityId
     * String エンティティID
     * @return
     * true：成功 false：失敗
     */
    boolean updateThumbnail(String entityId)
    {
        boolean result = false;

        try
        {
            // Extracts the thumbnail embedded in the stored template. The file is restored as a
            // model, its "thumbnail" metadata entry is read as a Blob, and the bytes are written
            // to the cache. Returns false when there is no file, no Blob, or any exception.
            File partFile = getLibraryDocumentTemplateFile(entityId);
            if (partFile!=null) {
        
                // open model
                IModelManager mgr = ModelManagerFactory.restoreModelManager(partFile);
                NtDocumentEditorForMetaData docEditor = new NtDocumentEditorForMetaData(mgr);
                
                // サムネイルデータ取得
                try {
                    Blob mt = (Blob)docEditor.metaDataForKey("thumbnail");
                    if (mt!=null && mt instanceof Blob) {
                        byte[] data = mt.getData();
                        result = updateThumbnail(entityId,data);
                    }
                }
                finally {

                    // dispose runs even when reading the metadata throws, so the opened model is
                    // released before the outer catch logs the error.
                    if (docEditor!=null) {

                        // close
                        docEditor.dispose();
                    }
                }
            }
        }
        catch (Exception exception)
        {
            CmLog.error(exception,"[MMJLbLibraryDocumentTemplateManager] updateThumbnail failed. id=" + entityId);
            result = false;
        }
    
        return (result);
    }

    /**
     *  サムネイルを登録する
     * 
     * @param entityId
     * @param thumbnailFile
     * @return
     * true：成功 false：失敗
     */
    @SuppressWarnings("unused")
    boolean updateThumbnail(String entityId, File thumbnailFile)
    {
        // Copies an existing image file into the thumbnail cache under the shared thumbnail name;
        // any exception becomes false.
        boolean result = false;

        try
        {
            DmLibraryDocumentTemplateThumbnailsCacheManager contentMgr = DmLibraryDocumentTemplateThumbnailsCacheManager.getInstance();
            result = contentMgr.writeCacheDataFromFile(thumbnailFile, entityId, THUMBNAIL_FILE_NAME);
        }
        catch (Exception exception)
        {
            CmLog.error(exception,"[MMJLbLibraryDocumentTemplateManager] :: ERROR register Thumbnail:");
            result = false;
        }   

        return (result);
    }

    /**
     *  サムネイルを登録する
     * 
     * @param entityId
     * @param data
     * @return
     * true：成功 false：失敗
     */
    boolean updateThumbnail(String entityId, byte[] data)
    {
        // Writes raw image bytes into the thumbnail cache under the shared thumbnail name. The
        // entity-only overload uses this path.
        boolean result = false;

        try
        {
            DmLibraryDocumentTemplateThumbnailsCacheManager contentMgr = DmLibraryDocumentTemplateThumbnailsCacheManager.getInstance();
            result = contentMgr.writeCacheDataFromData(data,entityId,THUMBNAIL_FILE_NAME);
        }
        catch (Exception exception)
        {
            CmLog.error(exception,"[MMJLbLibraryDocumentTemplateManager] :: ERROR register Thumbnail:");
            result = false;
        }   

        return (result);
    }

    //--------------------------------------------------------------------------------
    // ライブラリを更新する
    //--------------------------------------------------------------------------------

    /**
     * ドキュメントを削除する
     * 
     * @param entityId  String     削除対象のドキュメントエンティティID
     */
    public void deleteDocumentTemplate(String entityId)
    {
        // The default deletion locks the id and records the deletion for sync.
        deleteDocumentTemplate(entityId, true, false);
    }

    /**
     * ドキュメントを削除する
     * 
     * @param entityId  String     削除対象のドキュメントエンティティID
     * @param withLock  boolean    ロックオプション
     * @param noSync    boolean    同期情報の保存オプション
     */
    public void deleteDocumentTemplate(String entityId, boolean withLock, boolean noSync)
    {
        // With withLock set, the id is locked first, and a failed lock throws CmException before
        // anything is deleted. The finally block releases the lock only on the path that acquired
        // it.
        if (withLock == true && entityId != null)
        {
            // id のロック
            boolean ret;
        
            ret = CmLocalIdManager.getInstance().lockId(entityId);
            if (ret == false)
            {
                // id の lock に失敗したらエラー
                throw new CmException("DM0001","failed to delete DocumentTemplate for locked:" + entityId);
            }
        }

        CmLog.debug("[MMJLbLibraryDocumentTemplateManager] delete documentTemplate entityId: " + entityId);

        try
        {
            // meta情報を削除する
            DmLibraryDocumentTemplateMetaDataManager metaDataManager = DmLibraryDocumentTemplateMetaDataManager.getInstance();

            // Metadata is deleted first and acts as the gate. Content and thumbnail are removed
            // only if it reports success, so a failed metadata delete leaves everything in place.
            boolean result = metaDataManager.deleteMetaData(entityId);
            CmLog.debug("[MMJLbLibraryDocumentTemplateManager] delete documentTemplate metadata : " + result);

            if (result) {

                // noSync true skips the sync deletion record. System cleanup during
                // setupSystemDocumentTemplate passes true.
                if (noSync==false) {
                    //LibraryContentsSync
                    DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForDelete(entityId, DmLibraryType.LibraryTypeNoteStyle);
                }
                
                // Contents
                DmLibraryDocumentTemplateContentsManager contentMgr = DmLibraryDocumentTemplateContentsManager.getInstance();
                contentMgr.deleteContentsData(entityId, CONTENTS_FILE_TYPE_DOCUMENTTEMPLATE);
                CmLog.debug("[MMJLbLibraryDocumentTemplateManager] delete documentTemplate content : " + result);  
                
                // Thumbnail
                DmLibraryDocumentTemplateThumbnailsCacheManager thumbnailsCacheManager = DmLibraryDocumentTemplateThumbnailsCacheManager.getInstance();
                thumbnailsCacheManager.deleteCacheData(entityId, THUMBNAIL_FILE_NAME);
                CmLog.debug("[MMJLbLibraryDocumentTemplateManager] delete documentTemplate thumbnail : " + result);
            }
        }
        catch (Exception exception)
        {
            // Exceptions raised after locking are logged and swallowed, so this overload gives
            // callers no signal of failure.
            CmLog.error(exception,"[MMJLbLibraryDocumentTemplateManager] :: ERROR delete documentTemplate entityId: " + entityId);
        }
        finally 
        {
            if (entityId != null && withLock == true)
            {
                // id のアンロック
                CmLocalIdManager.getInstance().unlockId(entityId);
            }
        }
    }
    /**
     * ドキュメントを削除する
     * 
     * @param entityId
     * @param ctx
     * @return
     */
    public boolean deleteDocumentTemplate(String entityId, DmManagedObjectContext ctx)
    {
        // Transactional variant with no id locking. The metadata deletion and the sync deletion
        // record go through ctx, while content and thumbnail are deleted directly. Returns false
        // when the metadata deletion reports false.
        CmLog.debug("[MMJLbLibraryDocumentTemplateManager] delete documentTemplate entityId: " + entityId);

        try
        {
            // meta情報を削除する
            DmLibraryDocumentTemplateMetaDataManager metaDataManager = DmLibraryDocumentTemplateMetaDataManager.getInstance();

            boolean result = metaDataManager.deleteMetaDataTrans(entityId,ctx);
            CmLog.debug("[MMJLbLibraryDocumentTemplateManager] delete documentTemplate metadata : " + result);

            if (result)
            {
                // LibraryContentsSync
                DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForDelete(entityId, DmLibraryType.LibraryTypeNoteStyle, ctx);
                
                // Contents
                DmLibraryDocumentTemplateContentsManager contentMgr = DmLibraryDocumentTemplateContentsManager.getInstance();

                contentMgr.deleteContentsData(entityId, CONTENTS_FILE_TYPE_DOCUMENTTEMPLATE);
                CmLog.debug("[MMJLbLibraryDocumentTemplateManager] delete documentTemplate content : " + result);
                
                // Thumbnail
                DmLibraryDocumentTemplateThumbnailsCacheManager thumbnailsCacheManager = DmLibraryDocumentTemplateThumbnailsCacheManager.getInstance();
                thumbnailsCacheManager.deleteCacheData(entityId, THUMBNAIL_FILE_NAME);
                CmLog.debug("[MMJLbLibraryDocumentTemplateManager] delete documentTemplate thumbnail : " + result);
            }
            else
            {
                return (false);
            }
        }
        catch (Exception exception)
        {
            CmLog.error(exception,"[MMJLbLibraryDocumentTemplateManager] :: ERROR delete documentTemplate entityId: " + entityId);
        }

        return (true);
    }

    /**
     * DocumentTemplateの最終アクセス日を更新する
     * 
     * @param entityId      String 更新対象のdocumentTemplateエンティティID
     */
    public void updateDocumentTemplateUseDate(String entityId)
    {
        CmLog.debug("[MMJLbLibraryDocumentTemplateManager] update lastaccess of documentTemplate entityId: " + entityId);
        try
        {
            DmLibraryDocumentTemplateMetaDataManager metaDataManager = DmLibraryDocumentTemplateMetaDataManager.getInstance();
            // Stamping useDate is what puts a template on the history page, because the history
            // query returns only rows with a non-null useDate, newest first. lastAccess gets the
            // same instant, and a successful put queues an upload.
            DmLibraryDocumentTemplateMetaData documentTemplateMeta = (DmLibraryDocumentTemplateMetaData)metaDataManager.getMetaData(entityId);
            
            if (documentTemplateMeta==null) {
                CmLog.debug("[MMJLbLibraryDocumentTemplateManager] update lastaccess of documentTemplateMeta : Not Found!");
            }
            else {

                Date lastAccess = new Date();
                documentTemplateMeta.setUseDate(lastAccess);
                documentTemplateMeta.setLastAccess(lastAccess);
                boolean result = metaDataManager.putMetaData(documentTemplateMeta);
                CmLog.debug("[MMJLbLibraryDocumentTemplateManager] update lastaccess of documentTemplateMeta : " + result);
                if (result) {
                    
                    //LibraryContentsSync
                    DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeNoteStyle);
                }
            }
        }
        catch (Exception exception)
        {
            CmLog.error(exception,"[MMJLbLibraryDocumentTemplateManager] :: ERROR update lastaccess of documentTemplateMeta entityId: " + entityId);
        }
    }
    
    /**
     * DocumentTemplate name更新を処理する
     * 
     * @param entityId      String 更新対象のdocumentTemplateエンティティID
     */
    public void updateDocumentTemplateName(String entityId, String name)
    {
        CmLog.debug("[MMJLbLibraryDocumentTemplateManager] update name of documentTemplate entityId: " + entityId);
        try
        {
            DmLibraryDocumentTemplateMetaDataManager metaDataManager = DmLibraryDocumentTemplateMetaDataManager.getInstance();
            DmLibraryDocumentTemplateMetaData documentTemplateMeta = (DmLibraryDocumentTemplateMetaData)metaDataManager.getMetaData(entityId);

            if (documentTemplateMeta==null) {
                CmLog.debug("[MMJLbLibraryDocumentTemplateManager] update name of documentTemplate : Not Found!");
            }
            else {

                // The new name becomes the part's "title" on the next load; a missing template is
                // only logged.
                documentTemplateMeta.setName(name);
                
                Date lastAccess = new Date();
                documentTemplateMeta.setLastAccess(lastAccess);
                boolean result = metaDataManager.putMetaData(documentTemplateMeta);
                CmLog.debug("[MMJLbLibraryDocumentTemplateManager] update name of documentTemplate : " + result);
                if (result) {

                    // LibraryContentsSync
                    DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeNoteStyle);
                }
            }
        }
        catch (Exception exception)
        {
            CmLog.error(exception,"[MMJLbLibraryDocumentTemplateManager] :: ERROR update name of documentTemplate entityId: " + entityId);
        }
    }

    /**
     * DocumentTemplate bookmarked更新を処理する
     * 
     * @param entityId      String 更新対象のdocumentTemplateエンティティID
     */
    public void updateDocumentTemplateBookmarked(String entityId, boolean bookmarked)
    {
        CmLog.debug("[MMJLbLibraryDocumentTemplateManager] update bookmarked of documentTemplate entityId: " + entityId);
        try
        {
            DmLibraryDocumentTemplateMetaDataManager metaDataManager = DmLibraryDocumentTemplateMetaDataManager.getInstance();
            DmLibraryDocumentTemplateMetaData documentTemplateMeta = (DmLibraryDocumentTemplateMetaData)metaDataManager.getMetaData(entityId);

            if (documentTemplateMeta==null) {
                CmLog.debug("[MMJLbLibraryDocumentTemplateManager] update bookmarked of documentTemplate : Not Found!");
            }
            else {

                // Changing this flag moves the template into or out of the bookmark page's query,
                // and lastAccess is refreshed along with it.
                documentTemplateMeta.setBookmarked(bookmarked);

                Date lastAccess = new Date();
                documentTemplateMeta.setLastAccess(lastAccess);
                boolean result = metaDataManager.putMetaData(documentTemplateMeta);
                CmLog.debug("[MMJLbLibraryDocumentTemplateManager] update bookmarked of documentTemplate : " + result);
                if (result) {

                    // LibraryContentsSync
                    DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeNoteStyle);
                }
            }
        }
        catch (Exception exception)
        {
            CmLog.error(exception,"[MMJLbLibraryDocumentTemplateManager] :: ERROR bookmarked name of documentTemplate entityId: " + entityId);
        }
    }

    //--------------------------------------------------------------------------------
    // Downloadを実行する
    //--------------------------------------------------------------------------------

    private static synchronized File createTempDirectory() {
        // Gets a unique directory name by letting createTempFile create an empty file under the
        // app's temporary directory, deleting that file, and creating a directory at the same
        // path. The method is synchronized so that two callers in this process do not interleave
        // these steps. A failed mkdir or any exception is logged and yields null.
        File workDir = null;
        try {
            File tempDir = CmUtils.getTemporaryDataDirectory();
            workDir = File.createTempFile("lbDocumentTemplate", "", tempDir);
            try {
                // Delete errors are ignored here; if the file is still present, mkdir below fails
                // and null is returned.
                CmUtils.deleteDirOrFile(workDir);
            } catch (Exception e) {
            }
            if (workDir.mkdir() == false) {
                CmLog.warn("cannot create temporary directory.");
                workDir = null;
            }
        } catch (Exception e) {
            CmLog.warn("failed to create temporary directory. : " + e.toString());
            workDir = null;
        }
        return workDir;
    }
    
    // ========================================================================
    // system用
    // ========================================================================

    public void cleanupBasicDocumentTemplate(boolean noSync)
    {
        // 全削除(メタデータ削除によりコンテンツも芋づる削除される)
        DmLibraryDocumentTemplateSearchCondition cond = new DmLibraryDocumentTemplateSearchCondition();
        // Removes every System-type template one at a time through the locking delete, forwarding
        // noSync to decide whether the deletions are queued for sync.
        cond.setType(DmLibraryDocumentTemplateType.System);
        
        DmLibraryDocumentTemplateMetaDataManager mgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();
        
        List<String> idArray = mgr.searchLibraryDocumentTemplateId(cond,0);
        CmLog.debug("[LbLibraryDocumentTemplateManager] cleanupBasicDocumentTemplate : " + idArray.size());
        for (String entityId : idArray) {
            deleteDocumentTemplate(entityId, true, noSync);
        }
        
    }

    /**
     * Clears all system templates with noSync set to true and returns true; isVersionUp does not
     * affect the outcome.
     */
    public boolean setupSystemDocumentTemplate(boolean isVersionUp)
    {
        boolean result = true;
        
        // 全クリーンアップ
        cleanupBasicDocumentTemplate(true);
        
        return (result);
    }
    
    /**
     * Copies an archive from the app assets into a fresh temporary directory, unzips it there, and
     * parses index.dat as JSON. On success the map holds "jsonDic" and "tempDir", and the caller
     * owns tempDir and the extracted files. A null return covers a missing temporary directory, a
     * failed copy or unzip, a missing index.dat, or unreadable JSON.
     */
    Map<String, Object> parseSystemDocumentTemplate(String archiveFilePath)
    {
        Map<String,Object> ret = null;

        File tempDir = createTempDirectory();
        if (tempDir!=null) {
    
            // set file path to document directory
            File downloadFile = new File(tempDir, DOWNLOAD_TEMP_FILE);
        
            boolean copied = CmUtils.copyFileFromAsset(archiveFilePath, downloadFile);
            if (!copied) {
                CmLog.error("[MMJLbLibraryDocumentTemplateManager] archive copy error!");
                return (ret);
            }
                            
            // The archive is extracted into the same directory that holds the copied archive, so
            // index.dat and the part files end up beside it.
            Import downloadResult = CvZippedXMLConvertUtils.uncompressDocumentNoCkeckAsync(downloadFile, tempDir, null);
            if (downloadResult == Import.Success) {
            
                // check file with unzipped.
                File indexFile = new File(tempDir, "index.dat");
                if (!indexFile.exists()) {
                    CmLog.warn("[MMJLbLibraryDocumentTemplateManager] index file not found in zip.");
                }
                else {
                    
                    try
                    {
                        File indexFileImported = new File(tempDir, "index.dat");
                        String contentStr = CmUtils.readStringFromFile(indexFileImported);

                        JSONObject json = new JSONObject(contentStr);
                        Map<String, Object> jsonDic = CmJson.createMapFromJson(json);

                        ret = new HashMap<String,Object>();
                        ret.put("jsonDic", jsonDic);
                        ret.put("tempDir", tempDir);
                    }
                    catch (Exception exception)
                    {
                        CmLog.error(exception,"[MMJLbLibraryDocumentTemplateManager] product index file dos'nt read...");
                        ret = null;
                    }
                }
            }
        }

        return (ret);
    }

    /**
     * Date fallbacks: create is the JSON createDate, or now if that is absent; update is
     * updateDate, or else createDate even when that is null. With only createDate given, both
     * dates match; with neither, create is now and update stays null. The product id is set and
     * the other product fields are cleared.
     */
    DmLibraryDocumentTemplateMetaData createLibrarySystemDocumentTemplateMetaData(Map<String,Object> jsonPartDic, String productId, String clientLocale)
    {
        DmLibraryDocumentTemplateMetaDataManager documentTemplateMetaDataMgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();
        DmLibraryDocumentTemplateMetaData documentTemplateMeta = (DmLibraryDocumentTemplateMetaData)documentTemplateMetaDataMgr.newMutableDataObject();

        Date now = new Date();
        
        String dateStr = null;
        Date createDate = null;
        dateStr = (String)jsonPartDic.get("createDate");
        if (dateStr!=null && dateStr.length()>0) {
            createDate = TimeUtils.isoStringToDate(dateStr);
        }
        Date updateDate = null;
        dateStr = (String)jsonPartDic.get("updateDate");
        if (dateStr!=null && dateStr.length()>0) {
            updateDate = TimeUtils.isoStringToDate(dateStr);
        }
        else {
            updateDate = createDate;
        }
        
        String title = titleStringFromJsonPartDic(jsonPartDic, clientLocale);
        
        documentTemplateMeta.setType(DmLibraryDocumentTemplateType.System); // ギャラリータイプ => 製品のNoteStyle
        
        documentTemplateMeta.setName(title);
        documentTemplateMeta.setCreate((createDate!=null) ? createDate : now);
        documentTemplateMeta.setUpdate(updateDate);
        
        documentTemplateMeta.setLastAccess(now);
        
        documentTemplateMeta.setUseDate(null);
        documentTemplateMeta.setBookmarked(false);
        documentTemplateMeta.setDownload(null);

        documentTemplateMeta.setProductId(productId);
        documentTemplateMeta.setProductName(null);
        documentTemplateMeta.setCreatorId(null);
        documentTemplateMeta.setCreatorName(null);

        documentTemplateMeta.setIsFree(true);
        documentTemplateMeta.setIsTrial((boolean)false);
        
        return (documentTemplateMeta);
    }

    /**
     * A "title" that is a map is resolved by trying the client locale key, then "*", then the
     * string NtLocaleUtils gives for NtLocale.en. A title that is already a string is returned as
     * is. Example: if the map has "*" and English keys but not clientLocale, the "*" value wins. A
     * missing title gives null.
     */
    String titleStringFromJsonPartDic(Map<String,Object> jsonPartDic, String clientLocale)
    {
        // title
        Object title = jsonPartDic.get("title");
        if (title!=null && title instanceof Map) {

            @SuppressWarnings("unchecked")
            Map<String,Object> titles = (Map<String,Object>)title;

            title = titles.get(clientLocale);
            if (title==null) {
             
                title = titles.get("*");
                if (title==null) {
                    title = titles.get(NtLocaleUtils.localeStringFromLocale(NtLocale.en));
                }
            }
        }
        return ((String)title);
    }

    // ========================================================================
    // ユーザーパーチェス用
    // ========================================================================

    /**
     * document template zipファイルをサーバーからダウンロードし、アンチップし、Index情報をマップで返す
     * 
     * @param productId     product ID
     * @param productURL    ダウンロードURL
     * @param progressDialog 進捗表示
     * @return  Map<String,Object>{tempDir,errorMessage,jsonDic}
     *          tempDir 一時ディレクトリ（不要な場合は削除すること）
     *          jsonDic 解析済みproduct index
     *              null : 一時ディレクトリ作成失敗
     */

    public Map<String,Object> downloadProduct(String productId, String productURL, ILbDownloadUtilProgress progressDialog)
    {
        // Returns null only when no temporary directory could be made. Otherwise the same map
        // always carries "tempDir", plus "jsonDic" on success or "errorMessage" when the server
        // supplied one. The caller must delete tempDir.
        Map<String,Object> retDic = null;

        File tempDir = createTempDirectory();
        if (tempDir!=null) {
        
            File downloadFile = CmUtils.safeCreateFile(tempDir, DOWNLOAD_TEMP_FILE, CmUtils.CreationOption.REMOVE_EXISTING);
            CmLog.debug("[LbLibraryDocumentTemplateManager] download temp file path : " + downloadFile.getPath());

            retDic = new HashMap<String,Object>();
            retDic.put("tempDir", tempDir);

            // The inner step may call itself again through retryLogin, so all results travel in
            // this one retDic map.
            retDic = downloadProductInner(retDic, downloadFile, productId, productURL, progressDialog);
        }
        return (retDic);
    }

    /**
     * Downloads productURL into downloadFile and then decides what came back. An error flag copies
     * the errorMessage. A JSON content type means the server answered with a status document
     * instead of the archive, and that goes to retryLogin. Anything else is treated as the zipped
     * product and unpacked into tempDir.
     */
    protected Map<String,Object> downloadProductInner(Map<String,Object> retDic,
                                                      File downloadFile,
                                                      String productId,
                                                      String productURL,
                                                      final ILbDownloadUtilProgress progressDialog)
    {
        
        Map<String,Object> downloadInfo = LbDownloadUtil.downloadWithProgressDialog(productURL, downloadFile, progressDialog);
        if (downloadInfo!=null) {
            if ((boolean)(Boolean)downloadInfo.get("error")) {

                
                // get error result and error message
                String errorMessage = (String)downloadInfo.get("errorMessage");
                if (errorMessage!=null) {
                    retDic.put("errorMessage", errorMessage);
                }
            }
            else {

                byte[] contents = (byte[])downloadInfo.get("contents");
                Header[] headers = (Header[])downloadInfo.get("headers");

                // check content type
                if (LbDownloadUtil.checkContentType(headers, "application/json")) {
                    // retry login
                    retDic = retryLogin(retDic, downloadFile, contents, productId, productURL, progressDialog);
                    
                } else {
                    
                    // for wait cursor 
                    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
    
                        // The progress bar switches to indeterminate on the UI thread because the
                        // unzip below gets no progress callback. progressDialog is final so this
                        // anonymous class can capture it.
                        @Override
                        public void run() {
                            progressDialog.setProgressBarIndeterminate(true);
                        }
                    });
    
                    // zipファイルの解凍
                    File tempDir = (File)retDic.get("tempDir");
                    Import downloadResult = CvZippedXMLConvertUtils.uncompressDocumentNoCkeckAsync(downloadFile, tempDir, null);
                    if (Import.Success == downloadResult) {
                    
                        // check file with unzipped.
                        File indexFile = new File(tempDir, "index.dat");
                        if (!indexFile.exists()) {
                            CmLog.warn("[LbLibraryDocumentTemplateManager] product index file not found in zip. productId:" + productId);
                        }
                        else {
    
                            try
                            {
                                // A failure reading or parsing index.dat is only logged. retDic
                                // then has neither jsonDic nor errorMessage, and the caller must
                                // treat that as a failure.
                                File indexFileImported = new File(tempDir, "index.dat");
                                String contentStr = CmUtils.readStringFromFile(indexFileImported);
        
                                JSONObject json = new JSONObject(contentStr);
                                Map<String, Object> jsonDic = CmJson.createMapFromJson(json);
                                
                                retDic.put("jsonDic", jsonDic);
                            }
                            catch (Exception exception)
                            {
                                CmLog.error(exception,"[LbLibraryDocumentTemplateManager] product index file dos'nt read...");
                            }
                        }
                    }
                }
            }
        }
        return (retDic);
    }

    /**
     * Interprets the JSON that the download returned. A "result" of "1" triggers a login, and if
     * the login's own result is "0" the download is repeated once. The "loginRetried" key marks
     * that repeat and is removed afterwards. Any other outcome copies the response's "message"
     * into errorMessage.
     */
    protected Map<String,Object> retryLogin(Map<String,Object> retDic, 
                                            File downloadFile, 
                                            byte[] oriContents, 
                                            String productId, 
                                            String productURL,
                                            ILbDownloadUtilProgress progressDialog)
    {
        Map<String,Object> originalJsonDic;

        // check original responsed json data
        try {
            // A result string that is not numeric makes parseInt throw. That, like any JSON parse
            // error, ends in the catch, which stores the exception message as errorMessage.
            String oriJsonStr = new String(oriContents,"UTF-8");
            originalJsonDic = CmJson.createMapFromJson(new JSONObject(oriJsonStr));
            
            CmLog.debug("[LbLibraryDocumentTemplateManager] downloadProduct responce==================================");
            CmLog.debug(oriJsonStr);
            CmLog.debug("=================================================================================");
    
            String originalResult = (String)originalJsonDic.get("result");
    
            if (originalResult!=null && Integer.parseInt(originalResult) == 1) {
                
                // login 
                Map<String,Object> loginInfo = LbDownloadUtil.login();
                if (loginInfo!=null) {
                    if ((Boolean)loginInfo.get("error")) {
                        
                        // get error result and error message
                        String errorMessage = (String)loginInfo.get("errorMessage");
                        if (errorMessage!=null) {
                            retDic.put("errorMessage", errorMessage);
                        }
                    }
                    else
                    {    
                        byte[] contents = (byte[])loginInfo.get("contents");
                        String jsonStr = new String(contents,"UTF-8");
                        
                        Map<String,Object> jsonDic = CmJson.createMapFromJson(new JSONObject(jsonStr));
                        
                        CmLog.debug("[LbLibraryDocumentTemplateManager] Retry login responce =====================================");
                        CmLog.debug(jsonStr);
                        CmLog.debug("=================================================================================");
        
                        String result = (String)jsonDic.get("result");
        
                        if (result!=null && Integer.parseInt(result) == 0 && !retDic.containsKey("loginRetried")) {
                            
                            // retry
                            retDic.put("loginRetried", Boolean.TRUE);
                            // Example: the first download returns JSON with result "1", the login
                            // returns result "0", loginRetried is set and the download runs again.
                            // If that returns the archive, jsonDic is filled in. If it returns
                            // JSON again, the nested retryLogin sees loginRetried and stores that
                            // response's message instead of downloading a third time.
                            retDic = downloadProductInner(retDic,downloadFile,productId,productURL,progressDialog);
                            retDic.remove("loginRetried");
                        }
                        else {
                            
                            String message = (String)originalJsonDic.get("message");
                            if (message!=null) {
                                retDic.put("errorMessage", message);
                            }
                        }
                    }
                }
            }
            else {
                
                String message = (String)originalJsonDic.get("message");
                if (message!=null) {
                    retDic.put("errorMessage", message);
                }
            }
        }
        catch (Exception exception) {

            CmLog.error(exception,"[LbLibraryDocumentTemplateManager] downloadProduct parse FAILED!!");
            
            retDic.put("errorMessage", exception.getMessage());
        }

        return (retDic);
    }
    
    /**
     * 同じIDのドキュメントテンプレートのアップデート判断
     * 
     * @param entityId  String 更新対象のdocumentTemplateエンティティID
     * @param jsonPartDic   Map { (String)"updateDate", (boolean)"isFree", (boolean)"isTrial", (boolean)"unCompatible", (String)"title"->(Map){(String)""-> String, (String)"*"-> String} }
     * @param isTrial true:お試し false:購入済み
     * @return true:アップデートあり false:アップデート無し 
     */
    public boolean  needUpdate(String entityId, Map<String,Object> jsonPartDic, boolean isTrial)
    {
        // Returns true when no metadata exists, when the server updateDate is later than the
        // stored update date, when the stored update date is null, or when the stored copy is a
        // trial and the caller's copy is not. Example: a stored trial with an equal date and
        // isTrial false gives true; a stored purchase with the same date and isTrial true gives
        // false. A missing updateDate can trigger an update only through the trial rule.
        boolean ret = true;

        DmLibraryDocumentTemplateMetaDataManager metaDataManager = DmLibraryDocumentTemplateMetaDataManager.getInstance();
        DmLibraryDocumentTemplateMetaData  documentTemplateMeta = (DmLibraryDocumentTemplateMetaData)metaDataManager.getMetaData(entityId);
        if (documentTemplateMeta==null) {
            CmLog.debug("[MMJLbLibraryDocumentTemplateManager] needUpdate check documentTemplateMeta : Not Found!");
        }
        else {

            String updateDateStr = (String)jsonPartDic.get("updateDate");

            Date updateDate = null;
            if (updateDateStr!=null && updateDateStr.length()>0) {
                updateDate = TimeUtils.isoStringToDate(updateDateStr);
            }

            // サーバーの方が新しい日付、またはお試しから購入済みになった場合にupdateする
            if (updateDate!=null && (documentTemplateMeta.getUpdate()==null || updateDate.after(documentTemplateMeta.getUpdate()))
                    || (documentTemplateMeta.isTrial() && !isTrial)) {
                ret = true;
            }
            else {
                ret = false;
            }
        }
        return (ret);
    }

    /**
     * ダウンロードしたDocumentTemplateのMeta Dataを生成する
     * 
     * @param jsonPartDic   Map { (String)"updateDate", (boolean)"isFree", (boolean)"isTrial", (String)"title"->(Map){(String)""-> String, (String)"*"-> String} }
     * @param productDic    Map { (String)"p_id", (String)"p_title"... }
     * @param isTrial   true:お試し false:新規
     * @param clientLocale  server title key
     * 
     * @return DmLibraryDocumentTemplateMetaData
     */
    public DmLibraryDocumentTemplateMetaData createLibraryDownloadDocumentTemplateMetaData(Map<String,Object> jsonPartDic, Map<String,Object> productDic, boolean isTrial, String clientLocale)
    {
        // Dates follow the same fallbacks as the system metadata. download is also set to now, so
        // the download page, sorted ascending by that field, lists this template after earlier
        // downloads. Product fields come from productDic's p_ keys.
        DmLibraryDocumentTemplateMetaDataManager documentTemplateMetaDataMgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();
        DmLibraryDocumentTemplateMetaData documentTemplateMeta = (DmLibraryDocumentTemplateMetaData)documentTemplateMetaDataMgr.newMutableDataObject();

        Date now = new Date();
        
        String dateStr = null;
        Date createDate = null;
        dateStr = (String)jsonPartDic.get("createDate");
        if (dateStr!=null && dateStr.length()>0) {
            createDate = TimeUtils.isoStringToDate(dateStr);
        }
        Date updateDate = null;
        dateStr = (String)jsonPartDic.get("updateDate");
        if (dateStr!=null && dateStr.length()>0) {
            updateDate = TimeUtils.isoStringToDate(dateStr);
        }
        else {
            updateDate = createDate;
        }
        
        String title = null;
        String entityId = (String)jsonPartDic.get("entityId");

        // transfer product index the device NS data and save
        @SuppressWarnings("unchecked")
        List<Object> partsArray = (List<Object>)productDic.get("p_partsArray");
        // A title found in the product's own parts list wins over the localized title in
        // jsonPartDic. entityId from jsonPartDic must be present, because equals is called on it.
        for (Object ob : partsArray) {
        
            @SuppressWarnings("unchecked")
            Map<String,Object> jpDic = (Map<String,Object>)ob;
            Object val = jpDic.get("entityId");
            if (entityId.equals(val)) {
                title = (String)jpDic.get("title");
                break;
            }
        }
        if (title==null) {
            title = titleStringFromJsonPartDic(jsonPartDic, clientLocale);
        }
        
        documentTemplateMeta.setType(DmLibraryDocumentTemplateType.Downloaded);
        documentTemplateMeta.setName(title);
        documentTemplateMeta.setCreate((createDate!=null) ? createDate : now);
        documentTemplateMeta.setUpdate(updateDate);

        documentTemplateMeta.setLastAccess(now);

        documentTemplateMeta.setUseDate(null);
        documentTemplateMeta.setBookmarked(false);
        documentTemplateMeta.setDownload(now);

        documentTemplateMeta.setProductId((String)productDic.get("p_id"));
        documentTemplateMeta.setProductName((String)productDic.get("p_title"));
        documentTemplateMeta.setCreatorId((String)productDic.get("p_creatorID"));
        documentTemplateMeta.setCreatorName((String)productDic.get("p_creatorName"));

        // isFree is false only when p_isFree is exactly "0"; any other string makes the template
        // free.
        documentTemplateMeta.setIsFree( !((String)productDic.get("p_isFree")).equals((String)"0") );
        documentTemplateMeta.setIsTrial((boolean)isTrial);
        
        // set resource Id by user document template entity Id
        DmLibraryDocumentTemplateMetaDataManager mgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();
        // As in registerLibraryDocumentTemplateFromFile, the metadata manager derives the resource
        // id from the entity id.
        String resourceId = mgr.getDocumentIdFromUserTemplateEntityId(entityId);
        documentTemplateMeta.setResourceId(resourceId);


        return (documentTemplateMeta);
    }

    // ========================================================================
    // clenup
    // ========================================================================

    public int searchDocumentTemplateByProductId(String productId)
    {
        // Returns the number of non-trial templates with the given product id, not the ids
        // themselves.
        DmLibraryDocumentTemplateSearchCondition cond = new DmLibraryDocumentTemplateSearchCondition();
        cond.setProductId((String)productId);
        cond.setIsTrial(DmLibraryDocumentTemplateSearchCondition.BOOL3_FALSE);
        
        DmLibraryDocumentTemplateMetaDataManager mgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();
        List<String> idArray = mgr.searchLibraryDocumentTemplateId(cond,0);
        
        return (idArray.size());
    }
    
    /**
     * お試しdocumentTemplateをすべて削除する
     */
    public void cleanupTrialDocumentTemplate()
    {
        // get trial document template id
        DmLibraryDocumentTemplateSearchCondition cond = new DmLibraryDocumentTemplateSearchCondition();
        // Every trial template, from any product, is deleted with locking and with sync deletion
        // records.
        cond.setIsTrial(DmLibraryDocumentTemplateSearchCondition.BOOL3_TRUE);

        DmLibraryDocumentTemplateMetaDataManager metaDataMgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();
        List<String> idArray = metaDataMgr.searchLibraryDocumentTemplateId(cond,0);
        CmLog.debug("[LbLibraryDocumentTemplateManager] cleanupTrialDocumentTemplate : " + idArray.size());
        for (String entityId : idArray) {
            deleteDocumentTemplate(entityId, true, false);
        }
    }
    
    /**
     * 配下のdocumentTemplateをお試しから同期対象に変更する
     * @param productId 商品ID 
     * 特殊条件"*" 全件
     */
    public void purchaseTrialDocumentTemplate(String productId)
    {
        // A null product id does nothing. "*" leaves the product filter unset, so every trial
        // template is converted.
        if (productId==null) return;
        
        DmLibraryDocumentTemplateSearchCondition cond = new DmLibraryDocumentTemplateSearchCondition();
        if (!productId.equals("*"))
            cond.setProductId(productId);

        cond.setIsTrial(DmLibraryDocumentTemplateSearchCondition.BOOL3_TRUE);
        
        DmLibraryDocumentTemplateMetaDataManager metaDataMgr = DmLibraryDocumentTemplateMetaDataManager.getInstance();
        List<String> idArray = metaDataMgr.searchLibraryDocumentTemplateId(cond,0);
        
        for (String entityId : idArray) {

            // Each template is handled in its own try, so one failing entity is logged and the
            // rest still convert. The upload sync is queued only after a successful put.
            try {
                // trial documentテンプレートを非trialにする
                DmLibraryDocumentTemplateMetaData itemMeta = (DmLibraryDocumentTemplateMetaData)metaDataMgr.getMetaData(entityId);
                if (itemMeta==null) {
                    CmLog.debug("[LbLibraryDocumentTemplateManager] purchaseTrialDocumentTemplate : Not Found! " + entityId);
                }
                else {
                    itemMeta.setIsTrial(false);
                    boolean result = metaDataMgr.putMetaData(itemMeta);
                    CmLog.debug("[LbLibraryDocumentTemplateManager] purchaseTrialDocumentTemplate : entityId=" + entityId + " ,result=" + result);
                    if (result) {
            
                        //LibraryContentsSync
                        DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeNoteStyle);
                    }
                }
            }
            catch (Exception exception)
            {
                CmLog.error(exception, "[LbLibraryDocumentTemplateManager] :: ERROR updatepurchaseTrialDocumentTemplate entityId:" + entityId);
            }
        }
    }
}
