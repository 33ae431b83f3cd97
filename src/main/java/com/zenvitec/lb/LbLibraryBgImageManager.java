/*
 * Keeps background-image library items in step across a metadata store and a contents store, and
 * turns them into page dictionaries for display. Registration writes the image and thumbnail files
 * under one entityId before the metadata, and removes both files if the metadata cannot be stored.
 * Deleting and use-date updates touch the metadata first and record sync entries only when that
 * step succeeds. Bundled system items are installed by extracting asset archives into a fresh
 * temporary directory and reading each part from its index.dat. Product downloads go through the
 * same extraction, retrying once after a login when the server answers with JSON instead of an
 * archive.
 */
package com.zenvitec.lb;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmSortCondition;
import com.zenvitec.dm.impl.contents.DmLibraryBgImageContentsManager;
import com.zenvitec.dm.impl.contents.DmLibraryItemThumbnailsCacheManager;
import com.zenvitec.dm.impl.metadata.DmLibraryBgImageMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryContentsSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryItemSearchCondition;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryBgImageMetaData;
import com.zenvitec.nt.NtLocale;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.un.bgimage.UnBGImageUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * ZenvitecLibrary イメージアイテム 中間レイヤー.
 */
public class LbLibraryBgImageManager
{
    /**
     * Values written to the metadata type field; itemTypeForDic maps them back to page types, and
     * searchItems filters on the system value.
     */
    private static final String META_TYPE_SYSTEM        = "system";
    private static final String META_TYPE_USER          = "user";
    private static final String META_TYPE_DOWNLOAD      = "download";

    /**
     * Contents-manager keys: each item stores its full image and its thumbnail as two separate
     * files under the same entityId.
     */
    private static final String CONTENTS_FILE_TYPE_BGIMAGE      = "bgimage";
    private static final String CONTENTS_FILE_TYPE_BGIMAGE_THUMBNAIL    = "bgimagethumb";

    // temporary directory.
    private static final String DOWNLOAD_TEMP_FILE  = "download_lb_bgimage.product";
    /**
     * Cache file type used only by itemThumbnailPath against the thumbnails cache manager, which
     * is a different store from the bgimagethumb contents file.
     */
    private static final String THUMBNAIL_FILE_NAME = "thumbnail";

    /**
     * Asset paths of the zipped archives that setupSystemItem installs in this order; each must
     * contain an index.dat at its root.
     */
    private static final String[] SYSTEMITEM_FILE_NAME = {
            "init/library/com.zenvitec.noteanytime.sheetbgimage001.sheet.product",
            "init/library/com.zenvitec.noteanytime.coversheetbgimage001.cover.product",
    };
    /**
     * Loop bound for setupSystemItem, kept equal to the array length so adding an asset path needs
     * no other change.
     */
    private static final int SYSTEMITEM_FILE_MAX = SYSTEMITEM_FILE_NAME.length;


    /**
     * Created eagerly at class load; the class holds no mutable instance state, so one shared
     * instance serves all callers.
     */
    private static LbLibraryBgImageManager s_sharedInstance = new LbLibraryBgImageManager();

    /**
     * 外部にさらす singleton なインスタンスの取得.
     *
     * @return LbLibraryBgImageManager : 唯一なインスタンスです
     */
    public static LbLibraryBgImageManager getInstance()
    {
        return s_sharedInstance;
    }

    /**
     * constructor.
     */
    private LbLibraryBgImageManager() {}

    // ====================================================================
    //
    //   internal API
    //
    // ====================================================================

    // ********************************************************************
    //
    //   CONTENTS_TYPE_product
    //
    // ********************************************************************

    public List<Object> loadPageDataArray(boolean isSheet)
    {
        // Only the system page is built, so the returned list holds exactly one page dictionary.
        List<Object> array = new ArrayList<Object>();
        // SYSTEM
        array.addAll(loadPageDataArrayWithType(LbConstants.LbPageType.LbPageType_SYSTEM, isSheet));
        return array;
    }

    /**
     * Builds one page dictionary of the given type and fills its partsArray with part dictionaries
     * for the matching metadata, keeping the search order.
     */
    List<Object> loadPageDataArrayWithType(LbConstants.LbPageType type, boolean isSheet)
    {
        DmLibraryBgImageContentsManager contentsMng = DmLibraryBgImageContentsManager.getInstance();
        List<Object> pageDataArray = new ArrayList<Object>();
        // create new
        Map<String, ?> pageDic = createPageData(type);
        pageDataArray.add(pageDic);
        // For the system type this is sorted by creation date, then by entityId.
        List<DmManagedObjectBase> metaList = searchItems(type);
        Object obj = pageDic.get("partsArray");
        // Guards the cast; createPageData always stores a List under partsArray, so the loop runs
        // for pages made there.
        if (obj != null && obj instanceof List) {
            List<Map<String, Object>> partList = (List<Map<String, Object>>)obj;
            for (DmManagedObjectBase meta : metaList) {
                if (meta instanceof DmLibraryBgImageMetaData) {
                	DmLibraryBgImageMetaData bgMeta = (DmLibraryBgImageMetaData)meta;
                    // Keeps only sheet items when isSheet is true and only non-sheet items
                    // otherwise; the flag comes from the product's p_type at install time.
                    if (isSheet == bgMeta.isSheet()) {
                    	Map<String, Object> dic = createPartDic((DmLibraryBgImageMetaData)meta, contentsMng);
                        partList.add(dic);
                    }
                }
            }
        }
        return pageDataArray;
    }

    /**
     * Linear scan returning the first dictionary whose entityId matches, or null when none does.
     * entityId must be non-null, and every element must be a Map or the cast throws.
     */
    Map<String, Object> contentWithEntityId(String entityId, List<Object> contentsArray)
    {
        Map<String, Object> ret = null;
        for (Object ob : contentsArray) {
            Map<String, Object> map = (Map<String, Object>)ob;
            if (entityId.equals(map.get("entityId"))) {
                ret = map;
                break;
            }
        }
        return ret;
    }

    // create each content
    Map<String, ?> createPageData(LbConstants.LbPageType type)
    {
        // Every page dictionary has this shape: the page type plus a mutable, initially empty
        // partsArray that callers fill in place.
        List<Object> array = new ArrayList<Object>();
        Map<String, Object> pageDic = new HashMap<String, Object>();
        pageDic.put("type", type);
        pageDic.put("partsArray", array);
        return pageDic;
    }

    /**
     * create History page data array.
     */
    List<Object> createHistoryPageDataArray()
    {
        // Unlike loadPageDataArrayWithType, the history page's parts are the raw metadata objects
        // returned by the search, not part dictionaries.
        List<Object> pageDataArray = new ArrayList<Object>();
        // create new
        Map<String, ?> pageDic = createPageData(LbConstants.LbPageType.LbPageType_HISTORY);
        pageDataArray.add(pageDic);


        List<Object> partsArray = (List<Object>)pageDic.get("partsArray");

        partsArray.addAll(searchItems(LbConstants.LbPageType.LbPageType_HISTORY));

        return pageDataArray;
    }

    // create each content
    Map<String, Object> createStoreInitPageData()
    {
        // The store page starts in the maintenance-checking status and has no partsArray.
        Map<String, Object> pageDic = new HashMap<String, Object>();
        pageDic.put("type", LbConstants.LbPageType.LbPageType_STORE);
        pageDic.put("g_pageStatus", LbConstants.StorePageStatus.SERVER_MAINTENANCE_CHECKING);
        return pageDic;
    }

    /**
     * Only the SYSTEM type issues a query; for any other type the result stays null. A failing
     * search is logged and also yields null.
     */
    List<DmManagedObjectBase> searchItems(LbConstants.LbPageType type)
    {
        ArrayList<DmManagedObjectBase> array = null;
        
        try {
            
            DmSortCondition cond = new DmSortCondition();
            // Secondary key: entityId ascending breaks ties among items with the same creation
            // date.
            cond.setSortKey("entityId");
            cond.setAscending(true);
            
            int limit = 0;
            
            DmLibraryItemSearchCondition searchCond  = new DmLibraryItemSearchCondition();
            switch(type) {
            case LbPageType_SYSTEM:
                
                searchCond.setType(META_TYPE_SYSTEM);
                
                // Primary key is creation date, added to the list before cond, so items created at
                // the same moment with ids "b" and "a" come back as "a", then "b".
                DmSortCondition cond2 = new DmSortCondition();
                cond2.setSortKey("create");
                cond2.setAscending(true);
                
                ArrayList<DmSortCondition> conds = new ArrayList<DmSortCondition>();
                conds.add(cond2);
                conds.add(cond);
                
                searchCond.setSort(conds);
                
                // system
                array = DmLibraryBgImageMetaDataManager.getInstance().searchLibraryItem(searchCond, limit, null);
                break;
            default:
                break;
            }
        } catch (Exception e) {
            CmLog.error(e, "[MMJLbLibraryItemManager] :: ERROR searchItems");
        }
        return array;
    }

    /**
     * Convenience overload that passes null as the third argument.
     */
    public Map<String, Object> createPartDic(DmLibraryBgImageMetaData itemMeta, DmLibraryBgImageContentsManager mng)
    {
        return createPartDic(itemMeta, mng, null);
    }


    /**
     * Builds the dictionary one part occupies in a page's partsArray, resolving both file paths
     * from the contents manager by entityId.
     */
    public Map<String, Object> createPartDic(DmLibraryBgImageMetaData itemMeta, DmLibraryBgImageContentsManager mng, Map<String, String> checkthumbnailCheckDic)
    {
        String entityId = itemMeta.getEntityId();

        File imageFile = mng.getContentsFile(entityId, CONTENTS_FILE_TYPE_BGIMAGE);
        File thumbFile = mng.getContentsFile(entityId, CONTENTS_FILE_TYPE_BGIMAGE_THUMBNAIL);
        UnBGImageUnit.Style style;
        // Only the exact value "Tiling" gives a tiled image; any other repeat type is drawn
        // fit-to-paper. repeatType must be non-null here.
        if (itemMeta.repeatType().equals("Tiling")) {
        	style = UnBGImageUnit.Style.TILED;
        } else {
        	style = UnBGImageUnit.Style.FIT_TO_PAPER;
        }

        
        Map<String, Object> ret = new HashMap<String, Object>();
        ret.put("entityId", entityId);
        // Tagged as a system part whatever the stored metadata type is.
        ret.put("type", LbConstants.LbPageType.LbPageType_SYSTEM);
        // A missing file becomes an empty string rather than null, so consumers always get a
        // String.
        ret.put("image", (imageFile!=null)? imageFile.getAbsolutePath() : "");
        // "imagePath" holds the thumbnail path, while "image" holds the full image path.
        ret.put("imagePath", (thumbFile!=null)? thumbFile.getAbsolutePath() : "");
        ret.put("isTrial", itemMeta.isTrial());
        ret.put("imageStyle", style);
        ret.put("index", itemMeta.index());       //キー
        // For tiled items these sizes are 0.0, because createLibrarySystemItemMetaData reads them
        // only for non-tiling items.
        ret.put("paperWidth", itemMeta.paperWidth());
        ret.put("paperHeight", itemMeta.paperHeight());
        ret.put("printWidth", itemMeta.printWidth());
        ret.put("printHeight", itemMeta.printHeight());
        
        return ret;
    }

    /**
     * Maps a stored metadata type string to a page type; an unrecognized string yields null and a
     * null string throws.
     */
    LbConstants.LbPageType itemTypeForDic(String type)
    {
        return (type.equals(META_TYPE_USER)?  LbConstants.LbPageType.LbPageType_USER  :
               (type.equals(META_TYPE_SYSTEM)? LbConstants.LbPageType.LbPageType_SYSTEM:
               (type.equals(META_TYPE_DOWNLOAD)?  LbConstants.LbPageType.LbPageType_DOWNLOAD  : null)));
    }

    // ********************************************************************
    //
    //   LbItem
    //
    // ********************************************************************

    public File getLibraryItemFile(String entityId)
    {
        // Resolves the path without checking that the file exists; null is returned only when the
        // lookup throws.
        File file = null;
        try {
            DmLibraryBgImageContentsManager manager = DmLibraryBgImageContentsManager.getInstance();
            String filePath = manager.getContentsFilePath(entityId, CONTENTS_FILE_TYPE_BGIMAGE);
            CmLog.debug("[MMJLbLibraryBgImageManager] read content entityId: %s filePath: %s", entityId, filePath);
            file = new File(filePath);
        } catch (Exception ex) {
            CmLog.error(ex, "[MMJLbLibraryBgImageManager] :: ERROR read content filePath entityId: " + entityId);
            file = null;
        }
        return file;
    }

    public boolean existsItem(String entityId)
    {
        File file = getLibraryItemFile(entityId);
        // Treats a failed path lookup the same as an absent file.
        return (file == null)? false : file.exists();
    }
    
    /**
     * Returns null both when no metadata exists for the id and when reading it throws; the two
     * cases are told apart only in the log.
     */
    public DmLibraryBgImageMetaData itemMetaData(String entityId)
    {
        DmLibraryBgImageMetaData itemMeta = null;
        try {
            DmLibraryBgImageMetaDataManager metaManager = DmLibraryBgImageMetaDataManager.getInstance();
            itemMeta = (DmLibraryBgImageMetaData)metaManager.getMetaData(entityId);
            CmLog.debug("[MMJLbLibraryItemManager] itemMetaData read entityId: " + entityId + ": " + (itemMeta != null));
        } catch (Exception ex) {
            CmLog.error(ex, "[MMJLbLibraryItemManager] :: ERROR itemMetaData read entityId:" + entityId);
        }

        return itemMeta;
    }

    /**
     * Returns the thumbnails-cache path, or null if the lookup throws; this is not the
     * bgimagethumb contents file that createPartDic reports.
     */
    String itemThumbnailPath(String entityId)
    {
        String thumbFilePath = null;
        try {
            String contentsFileType = THUMBNAIL_FILE_NAME;
            DmLibraryItemThumbnailsCacheManager contManager = DmLibraryItemThumbnailsCacheManager.getInstance();
            thumbFilePath = contManager.getCacheFilePath(entityId, contentsFileType);
        } catch (Exception ex) {
            CmLog.error(ex, "[MMJLbLibraryItemManager] :: ERROR itemThumbnailPath read entityId:" + entityId);
        }
        return thumbFilePath;
    }

    /**
     * Overload for a fresh registration: isUpdate false, so no earlier metadata is merged.
     */
    boolean registerLibraryItemFromFile(File partImageFile, File partThumbFile,
            DmLibraryBgImageMetaData itemMeta, String entityId)
    {
        return registerLibraryItemFromFile(partImageFile, partThumbFile, itemMeta, entityId, false);
    }



    /**
     * Imageアイテムをライブラリに登録.
     * 
     * 
     * @return boolean : 登録の成功、失敗
     */
    public boolean registerLibraryItemFromFile(File partImageFile, File partThumbFile,
                DmLibraryBgImageMetaData itemMeta, String entityId, boolean isUpdate)
    {
        // Steps run in order: image contents, thumbnail contents, then metadata; the first failure
        // returns false. The finally block deletes both source files on every path, so callers
        // must not reuse them afterwards.
        boolean ret = false;
        try {
            // register contens
            ret = false;
            try {
            	DmLibraryBgImageContentsManager contManager = DmLibraryBgImageContentsManager.getInstance();
                ret = contManager.writeContentsDataFromFile(partImageFile, entityId, CONTENTS_FILE_TYPE_BGIMAGE);
                if (ret == false) {
                    return false;
                }
            } catch (Exception ex) {
                CmLog.error(ex, "[MMJLbLibraryBgImageManager] :: ERROR register Content:");
                return false;
            }

            // register thumbnail contens
            ret = false;
            try {
            	DmLibraryBgImageContentsManager contManager = DmLibraryBgImageContentsManager.getInstance();
                ret = contManager.writeContentsDataFromFile(partThumbFile, entityId, CONTENTS_FILE_TYPE_BGIMAGE_THUMBNAIL);
                if (ret == false) {
                    return false;
                }
            } catch (Exception ex) {
                CmLog.error(ex, "[MMJLbLibraryBgImageManager] :: ERROR register Content:");
                return false;
            }

            // register meta data
            ret = false;
            try {
                DmLibraryBgImageMetaDataManager metaManager = DmLibraryBgImageMetaDataManager.getInstance();
                // The stored record takes the caller's entityId, overwriting whatever id the
                // metadata object carried, before the merge and the put.
                itemMeta.setEntityId(entityId);
                if (isUpdate) {
                    // On update, the bookmark flag and use date are carried over from the existing
                    // record so re-registering does not reset them.
                    copyMetaData(itemMeta, entityId);
                }
                // A false result removes both content files so no files remain without metadata;
                // ret stays false and is returned after the finally block.
                ret = metaManager.putMetaData(itemMeta);
                if (ret == false) {
                    cleanContent(entityId);
                }
            } catch (Exception ex) {
                CmLog.error(ex, "[MMJLbLibraryBgImageManager] :: ERROR register MetaData: ");
                // A thrown error during the metadata step also removes both content files before
                // returning false.
                cleanContent(entityId);
                return false;
            }
        } finally {
        	// Runs even after the early returns above, because they sit inside the outer try.
        	CmUtils.deleteDirOrFile(partImageFile);
        	CmUtils.deleteDirOrFile(partThumbFile);
        }


        return ret;
    }

    /**
     * Removes both content files for the id; errors are logged and not thrown, so callers on a
     * failure path continue.
     */
    void cleanContent(String entityId)
    {
        try {
        	DmLibraryBgImageContentsManager manager = DmLibraryBgImageContentsManager.getInstance();
            manager.deleteContentsData(entityId, CONTENTS_FILE_TYPE_BGIMAGE);
            manager.deleteContentsData(entityId, CONTENTS_FILE_TYPE_BGIMAGE_THUMBNAIL);
            CmLog.debug("[MMJLbLibraryItemManager] cleanContent entityId:" + entityId);
        } catch (Exception ex) {
            CmLog.error(ex, "[MMJLbLibraryItemManager] :: ERROR cleanContent entityId:" + entityId);
        }
    }

    /**
     * 更新の場合 使用日 お気に入り の反映
     *
     * @param entityId
     */
    void copyMetaData(DmLibraryBgImageMetaData itemMeta, String entityId)
    {
        // When no earlier record exists, itemMeta keeps its own values, for example bookmarked
        // false and a null use date as set at creation.
        DmLibraryBgImageMetaDataManager metaManager = DmLibraryBgImageMetaDataManager.getInstance();        
        DmLibraryBgImageMetaData prevMeta =  (DmLibraryBgImageMetaData)metaManager.getMetaData(entityId);
        if (prevMeta == null) {
            CmLog.debug("[MMJLbLibraryBgImageManager] copyMetaData target item : Not Found!");
        }
        else {
            itemMeta.setBookmarked(prevMeta.isBookmarked());
            itemMeta.setUseDate(prevMeta.getUseDate());
        }
    }

    public void deleteItem(String entityId)
    {
        CmLog.debug("[MMJLbLibraryBgImageManager] delete item entityId: " + entityId);
        boolean result = false;
        try {
            // delete meta data
            DmLibraryBgImageMetaDataManager metaManager = DmLibraryBgImageMetaDataManager.getInstance();
            // Metadata goes first; the sync record and the content files are touched only when
            // this reports true, so a failed metadata delete leaves the files in place.
            result = metaManager.deleteMetaData(entityId);
            CmLog.debug("[MMJLbLibraryBgImageManager] delete item metadata : " + result);
            if (result) {
            	
                // The delete is queued for sync before the files are removed, so the sync entry is
                // recorded even if file deletion then throws.
                DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForDelete(entityId, DmLibraryType.LibraryTypeItem);

                // delete content file
                DmLibraryBgImageContentsManager contManager = DmLibraryBgImageContentsManager.getInstance();
                contManager.deleteContentsData(entityId, CONTENTS_FILE_TYPE_BGIMAGE);
                CmLog.debug("[MMJLbLibraryBgImageManager] delete item content : " + result);
                contManager.deleteContentsData(entityId, CONTENTS_FILE_TYPE_BGIMAGE_THUMBNAIL);
                CmLog.debug("[MMJLbLibraryBgImageManager] delete item content : " + result);
            }
        } catch (Exception ex) {
            CmLog.error(ex, "[MMJLbLibraryBgImageManager] :: ERROR delete item entityId: " + entityId);
        }
    }

    public void updateItemUseDate(String entityId)
    {
        CmLog.debug("[MMJLbLibraryBgImageManager] update lastaccess of item entityId: " + entityId);
        try {
            DmLibraryBgImageMetaDataManager metaManager = DmLibraryBgImageMetaDataManager.getInstance();
            DmLibraryBgImageMetaData itemMeta =  (DmLibraryBgImageMetaData)metaManager.getMetaData(entityId);
            if (itemMeta == null) {
                CmLog.debug("[MMJLbLibraryBgImageManager] update lastaccess of item : Not Found!");
            }
            else {
                // One Date instance, so the use date and last-access time are exactly equal.
                Date now = new Date();
                itemMeta.setUseDate(now);
                itemMeta.setLastAccess(now);
                boolean result = metaManager.putMetaData(itemMeta);
                
                CmLog.debug("[MMJLbLibraryBgImageManager] update lastaccess of item : " + result);
                // A sync update is recorded only when the metadata was actually stored.
                if (result) {
                    DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeBgImage);
                }
            }
        } catch (Exception ex) {
            CmLog.error(ex, "[MMJLbLibraryBgImageManager] :: ERROR update lastaccess of item entityId: " + entityId);
        }
    }
    
    // ********************************************************************
    //
    //   System init Data
    //
    // ********************************************************************
    // 一時フォルダの作成
    private static synchronized File createTempDirectory()
    {
        File workDir = null;
        try {
            File tempDir = CmUtils.getTemporaryDataDirectory();
            workDir = File.createTempFile("lbItem", "", tempDir);
            try {   // 既にファイルがある場合、削除する
                CmUtils.deleteDirOrFile(workDir);
            } catch (Exception ex) {/* ignore */}
            // mkdir fails if the path reappeared or cannot be created; the caller then sees null
            // and aborts.
            if (!workDir.mkdir()) {
                CmLog.warn("cannot create temporary directory.");
                workDir = null;
            }
        } catch (Exception ex) {
            CmLog.warn("failed to create temporary directory. : " + ex.toString());
            workDir = null;
        }
        return workDir;        
    }

    /**
     * Installs each bundled archive: extract, read its parts, build system metadata, register each
     * part, then delete the work directory. The result turns false only when an archive cannot be
     * parsed; a part that fails to register is only logged.
     */
    public boolean setupSystemItem(boolean isVersionUp)
    {
        // loacle 文字列
        String clientLocale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());

        boolean bSuccess = true;
        for (int i = 0; i < SYSTEMITEM_FILE_MAX; i++) {
            String archiveFilePath = SYSTEMITEM_FILE_NAME[i];
            Map<String, Object> retProductDic = parseSystemItem(archiveFilePath);
            if (retProductDic == null) {
                bSuccess = false;
                continue;
            }

            // A non-null result from parseSystemItem always carries both jsonDic and tempDir.
            Map<String, Object> jsonDic = (Map<String, Object>)retProductDic.get("jsonDic");
            File tempDir = (File)retProductDic.get("tempDir");

            try {
                // create parts
                String productId = (String)jsonDic.get("p_id");
                String productType = (String)jsonDic.get("p_type");
                // Only a p_type of exactly "sheet" marks the parts as sheets; any other value
                // gives non-sheet parts. A missing p_type throws here.
                boolean isSheet = productType.equals("sheet");
                List<Object> partsArray = (List<Object>)jsonDic.get("p_parts");
                for (Object ob : partsArray) {
                    Map<String, Object> jsonPartDic = (Map<String, Object>)ob;
                    String entityId = (String)jsonPartDic.get("entityId");
                    boolean isUpdate = false;
                    // Part file names in index.dat are relative to the extraction directory.
                    File partImageFile = new File(tempDir, (String)jsonPartDic.get("imageFile"));
                    File partThumbFile = new File(tempDir, (String)jsonPartDic.get("thumbnailFile"));

                    DmLibraryBgImageMetaData itemMeta = createLibrarySystemItemMetaData(jsonPartDic, productId, isSheet, clientLocale);
                    // The part files are deleted by registerLibraryItemFromFile whatever the
                    // result; the directory itself is removed in the finally block below.
                    boolean ret = registerLibraryItemFromFile(partImageFile, partThumbFile, itemMeta, entityId, isUpdate); // copy meta if update
                    if (!ret) {
                        CmLog.warn("[MMJLbLibyraryBgImageManager] item regist FAILED! entityId=" + entityId);
                    } else {
                        if (isUpdate) {
                            // 更新リストに入れる
                            DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeItem);
                        }
                    }
                }
            } finally {
                // 作業フォルダの削除
                CmUtils.deleteDirOrFile(tempDir);
            }
        }
        return bSuccess;
    }

    /**
     * Copies an asset archive into a new temp directory, extracts it there and parses index.dat
     * into a map. Returns {jsonDic, tempDir} on success and null on any failure.
     */
    Map<String, Object> parseSystemItem(String archiveFilePath)
    {
        File tempDir = createTempDirectory();
        if (tempDir == null) {
            return null;
        }

        // copy install system product archive to temp directory
        File downloadFile = new File(tempDir, DOWNLOAD_TEMP_FILE);
        // The archive is copied to a real file first because extraction works on a File.
        if (!CmUtils.copyFileFromAsset(archiveFilePath, downloadFile)) {
            CmLog.error("[MMJLbLibraryItemManager] archive copy error!");
            return null;
        }


        // uncompress Documment
        CvResult.Import ret = CvZippedXMLConvertUtils.uncompressDocumentNoCkeckAsync(downloadFile, tempDir, null);
        // Any import result other than Success makes the archive unusable.
        if ((CvResult.Import.Success != ret)) {
            return null;
        }

        // has index ?
        if (!new File(tempDir, "index.dat").exists()) {
            CmLog.warn("[MMJLbLibraryItemManager] index file not found in zip.");
            return null;
        }

        Map<String, Object> retProductDic = null;

        try {
            File indexFile = new File(tempDir, "index.dat");
            String indexString = CmUtils.readStringFromFile(indexFile);
            // Malformed JSON or an unreadable file throws and is caught below, returning null.
            JSONObject json = new JSONObject(indexString);
            Map<String, Object> jsonDic = CmJson.createMapFromJson(json);

            retProductDic = new HashMap<String, Object>();
            retProductDic.put("jsonDic", jsonDic);
            retProductDic.put("tempDir", tempDir);
        } catch (Exception ex) {
            CmLog.error(ex, "[MMJLbLibraryItemManager] product index file dos'nt read...");
            return null;
        }
        return retProductDic;
    }

    /**
     * Builds fresh system-type metadata for one part dictionary from index.dat; user-state fields
     * start cleared: no use date, not bookmarked, no download.
     */
    DmLibraryBgImageMetaData createLibrarySystemItemMetaData(Map<String, Object> jsonPartDic, String productId,
            boolean isSheet, String clientLocale)
    {
        DmLibraryBgImageMetaDataManager metaManager = DmLibraryBgImageMetaDataManager.getInstance();
        DmLibraryBgImageMetaData itemMeta = (DmLibraryBgImageMetaData)metaManager.newMutableDataObject();

        Date now = new Date();

        // date
        String createDateStr = (String)jsonPartDic.get("createDate");
        Date createDate = null;
        if ((createDateStr != null) && (createDateStr.length() > 0)) {
            // Dates are ISO strings; a missing or empty createDate leaves createDate null, and
            // setCreate then falls back to now.
            createDate = TimeUtils.isoStringToDate(createDateStr);
        }
        String updateDateStr = (String)jsonPartDic.get("updateDate");
        Date updateDate = null;
        if ((updateDateStr != null) && (updateDateStr.length() > 0)) {
            updateDate = TimeUtils.isoStringToDate(updateDateStr);
        }
        else {
            // Without updateDate the update time equals createDate, so with neither present the
            // update time is null while create is now.
            updateDate = createDate;
        }

        // repeat-type
        String repeatType = (String)jsonPartDic.get("repeat-type");
        
        // Index
        int index = 0;
        if (jsonPartDic.containsKey("index")) {
            // The JSON value must arrive as an Integer, otherwise the cast throws; when the key is
            // absent the index is 0.
            index = (Integer)jsonPartDic.get("index");
        }
        
        // Width Height (Tiling はこれを使用しない）
        Double paperWidth  = 0.0;
        Double paperHeight = 0.0;
        Double printWidth  = 0.0;
        Double printHeight = 0.0; 
        // Tiled items keep all four sizes at 0.0; other items read them from the part, and each
        // value must be a Double for the cast to succeed.
        if (!repeatType.equals("Tiling")) {
        	paperWidth  = (Double)jsonPartDic.get("paper-width");
            paperHeight = (Double)jsonPartDic.get("paper-height");
            printWidth  = (Double)jsonPartDic.get("print-width"); 
            printHeight = (Double)jsonPartDic.get("print-height");
        }
        // title
        String titleString = titleStringFromJsonPartDic(jsonPartDic, clientLocale);
        // An item with no usable title gets an empty name rather than null.
        if (titleString == null) {
            titleString = "";
        }

        // meta data
        itemMeta.setType(META_TYPE_SYSTEM);
        itemMeta.setName(titleString);
        itemMeta.setCreate((createDate != null)? createDate : now);
        itemMeta.setUpdate(updateDate);
        itemMeta.setLastAccess(now);
        itemMeta.setUseDate(null);           // set null
        itemMeta.setBookmarked(false);      // set false
        itemMeta.setDownload(null);          // set null

        itemMeta.setProductId(productId);
        itemMeta.setProductName(null);      // set null        
        itemMeta.setCreatorId(null);        // set null
        itemMeta.setCreatorName(null);      // set null

        itemMeta.setIsFree(true);
        itemMeta.setIsTrial(false);

        itemMeta.setIndex(index);
        itemMeta.setIsSheet(isSheet);

        itemMeta.setRepeatType(repeatType);
        itemMeta.setPaperWidth(paperWidth);
        itemMeta.setPaperHeight(paperHeight);
        itemMeta.setPrintWidth(printWidth);
        
        itemMeta.setPrintHeight(printHeight);

        return itemMeta;
    }

    /**
     * Resolves the display title from keyword: with a map, it tries the client locale, then "*",
     * then English. A String is used directly and a List gives its first element if that is a
     * String. For example, with the client locale absent and {"*": ["Plain", "Lined"]}, the result
     * is "Plain".
     */
    String titleStringFromJsonPartDic(Map<String, Object> jsonPartDic, String clientLocale)
    {
        String titleString = null;
        Object title = jsonPartDic.get("keyword");
        if ((title != null) && (title instanceof Map)) {
            Map<String, Object> titles = (Map<String, Object>)title;
            title = titles.get(clientLocale);    // get client locale
            if (title == null) {
                title = titles.get("*");
                if (title == null) {
                    title = titles.get(NtLocaleUtils.localeStringFromLocale(NtLocale.en));    // en
                }
            }
        }

        if (title != null) {
            if (title instanceof String) {
                titleString = (String)title;
            } else if (title instanceof List) {
                List<?> list = (List<?>)title;
                // An empty list or a non-String first element leaves the result null, which the
                // caller turns into "".
                if (list.size() > 0) {
                    title = list.get(0);
                    if (title instanceof String) {
                        titleString = (String)title;
                    }
                }
            }
        }
        return titleString;
    }

    // ********************************************************************
    //
    //   Download
    //
    // ********************************************************************

    public Map<String, Object> downloadProduct(String productId, String productURL, LbDownloadUtil.ILbDownloadUtilProgress progressDialog)
    {
        File tempDir = createTempDirectory();
        if (tempDir == null) {
            return null;
        }

        // download
        File downloadFile = CmUtils.safeCreateFile(tempDir, DOWNLOAD_TEMP_FILE, CmUtils.CreationOption.REMOVE_EXISTING);
        // REMOVE_EXISTING ensures bytes left from an earlier download are not mixed with this one.
        CmLog.debug("[LbLibraryItemManager] download temp file path : " + downloadFile.getPath());

        Map<String, Object> retDic = new HashMap<String, Object>();
        retDic.put("tempDir", tempDir);
        retDic = downloadProductInner(retDic, downloadFile, productId, productURL, progressDialog);
        return retDic;  // return information (jsonDic & tempDir)
    }

    protected Map<String, Object> downloadProductInner(Map<String, Object> retDic, File downloadFile, String productId,
            String productURL, final LbDownloadUtil.ILbDownloadUtilProgress progressDialog)
    {
        // A null result adds nothing, so the caller sees tempDir alone, with neither jsonDic nor
        // errorMessage.
        Map<String, Object> downloadInfo = LbDownloadUtil.downloadWithProgressDialog(productURL, downloadFile, progressDialog);
        if (downloadInfo != null) {
            if ((Boolean)downloadInfo.get("error")) {
                String errorMessage = (String)downloadInfo.get("errorMessage");
                if (errorMessage != null) {
                    retDic.put("errorMessage", errorMessage);
                }
            }
            else {
                byte[] contents = (byte[])downloadInfo.get("contents");
                // A JSON content type means the server answered with a status message instead of
                // the archive, which is handled as a possible login requirement.
                if (LbDownloadUtil.checkContentType((Header[])downloadInfo.get("headers"), "application/json"))
                {   // retry login... login & download
                    retDic = retryLogin(retDic, downloadFile, contents, productId, productURL, progressDialog);
                }
                else {
                	
                    // The indeterminate progress switch is posted to the UI thread, while
                    // extraction continues on the calling thread.
                    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                        
                    	@Override
                        public void run() {
                    	    
                    	    progressDialog.setProgressBarIndeterminate(true);
                    	    
                       }
                    });
                    File tempDir = (File)retDic.get("tempDir");
                    // uncompress Documment
                    CvResult.Import ret = CvZippedXMLConvertUtils.uncompressDocumentNoCkeckAsync(downloadFile, tempDir, null);
                    // A failed extraction or a missing index.dat leaves retDic without jsonDic and
                    // without errorMessage; only the log records the cause.
                    if (CvResult.Import.Success == ret) {
                        if (!new File(tempDir, "index.dat").exists()) {
                            CmLog.warn("[LbLibraryItemManager] product index file not found in zip. productId:" + productId);
                        } else {
                            try {
                                File indexFile = new File(tempDir, "index.dat");
                                String indexString = CmUtils.readStringFromFile(indexFile);
                                Map<String, Object> jsonDic = CmJson.createMapFromJson(new JSONObject(indexString));
                                retDic.put("jsonDic", jsonDic);
                            } catch (Exception ex) {
                                CmLog.error(ex, "[LbLibraryItemManager] product index file dos'nt read...");
                            }
                        }
                    }
                }
            }
        }
        return retDic;
    }

    /**
     * A result of "1" in the original JSON triggers a login. A login result of "0" triggers one
     * more download through downloadProductInner. Any other outcome stores the original message.
     */
    protected Map<String, Object> retryLogin(Map<String, Object> retDic, File downloadFile, byte[] oriContents,
            String productId, String productURL, LbDownloadUtil.ILbDownloadUtilProgress progressDialog)
    {
        try {
        	String oriJsonStr = new String(oriContents, "UTF-8");
            Map<String, Object> originalJsonDic = CmJson.createMapFromJson(new JSONObject(oriJsonStr));
            CmLog.debug("[LbLibraryItemManager] downloadProduct responce==================================");
            CmLog.debug(oriJsonStr);
            CmLog.debug("=================================================================================");
            String originalResult = (String)originalJsonDic.get("result");
            // A non-numeric result makes parseInt throw; the catch below then stores the exception
            // message.
            if ((originalResult == null) || (Integer.parseInt(originalResult) != 1)) {
                String message = (String)originalJsonDic.get("message");
                if (message != null) {
                    retDic.put("errorMessage", message);
                }
            } else {
                Map<String, Object> loginInfo = LbDownloadUtil.login();
                if (loginInfo != null) {
                    if ((Boolean)loginInfo.get("error")) {
                        String errorMessage = (String)loginInfo.get("errorMessage");
                        if (errorMessage != null) {
                            retDic.put("errorMessage", errorMessage);
                        }
                    }
                    else {
                        byte[] contents = (byte[])loginInfo.get("contents");
                        String jsonStr = new String(contents, "UTF-8");
                        Map<String, Object> jsonDic = CmJson.createMapFromJson(new JSONObject(jsonStr));
                        CmLog.debug("[LbLibraryItemManager] Retry login responce =====================================");
                        CmLog.debug(jsonStr);
                        CmLog.debug("=================================================================================");
                        String result = (String)jsonDic.get("result");
                        // The loginRetried flag limits the re-download to one attempt. If the
                        // nested download again gets JSON, this check finds the flag and reports
                        // the original message instead of logging in again.
                        if (result == null || (Integer.parseInt(result) != 0) || retDic.containsKey("loginRetried")){
                            String message = (String)originalJsonDic.get("message");
                            if (message != null) {
                                retDic.put("errorMessage", message);
                            }
                        } else {
                            // download
                            retDic.put("loginRetried", Boolean.TRUE);
                            retDic = downloadProductInner(retDic, downloadFile, productId, productURL, progressDialog);
                            retDic.remove("loginRetried");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            CmLog.error(ex, "[LbLibraryItemManager] downloadProduct parse FAILED!!");
            // The exception message can be null, in which case errorMessage is stored as null.
            retDic.put("errorMessage", ex.getMessage());
        }
        return retDic;
    }

    // ********************************************************************
    //
    // 互換
    //
    // ********************************************************************
    
    public int searchItemByProductId(String productId)
    {
        // check already exists...
        DmLibraryItemSearchCondition itemCond = new DmLibraryItemSearchCondition();
        // Matches stored items by product id, with the trial flag condition set to 0.
        itemCond.setProductId(productId);
        itemCond.setIsTrial(0);

        DmLibraryBgImageMetaDataManager metaManager = DmLibraryBgImageMetaDataManager.getInstance();
        List<String> result = metaManager.searchLibraryItemId(itemCond, 0);
        // Only the number of matching ids is returned, not the ids themselves.
        return result.size();        
    }
}
