/*
 * Manages the library's sheet templates as a singleton. It turns stored metadata into page and
 * part maps for the library screen, and saves page layouts as one index XML per page type.
 * Registration writes the template file to the contents store, then its metadata, then a thumbnail
 * taken from the template's own metadata; if the metadata write fails, the new file is deleted.
 * Bundled system templates are unpacked from a zipped asset, and store products are downloaded
 * into temporary directories, with at most one login retry. Metadata edits, deletions and index
 * writes queue sync entries only after the underlying write succeeds.
 */
package com.zenvitec.lb;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmSortCondition;
import com.zenvitec.dm.impl.contents.DmLibrarySheetTemplateContentsManager;
import com.zenvitec.dm.impl.contents.DmLibrarySheetTemplateThumbnailsCacheManager;
import com.zenvitec.dm.impl.metadata.DmLibraryContentsSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryIndexXMLSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibrarySheetTemplateMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmLibrarySheetTemplateSearchCondition;
import com.zenvitec.dm.impl.metadata.entity.DmLibrarySheetTemplateMetaData;
import com.zenvitec.lb.LbConstants.LbPageType;
import com.zenvitec.lb.LbConstants.StorePageStatus;
import com.zenvitec.nt.NtLocale;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.doceditor.NtDocumentEditorForMetaData;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Holds no mutable fields; the state it works on lives in the Dm manager singletons it calls.
 */
public class LbLibrarySheetTemplateManager {

	/**
	 * LibrarySheetTemplateデータ管理クラス.
	 * 
	 * シングルトンオブジェクト。
	 */

	private static final String CONTENTS_FILE_TYPE_SHEETTEMPLATE = "sheettemplate";
	/**
	 * Content type keys passed with an entity id to the contents manager: "sheettemplate" selects
	 * the template file and "index" selects the page index XML.
	 */
	private static final String CONTENTS_FILE_TYPE_INDEX = "index";
	private static final String THUMBNAIL_FILE_NAME = "thumbnail";

	/**
	 * Entity ids under which each page type's index XML is stored; libraryIndexEntityId maps the
	 * bookmark, system and download pages to them.
	 */
	private final static String ID_INDEX_BOOKMARK	= "index_bookmark";
	private final static String ID_INDEX_SYSTEM		= "index_system";
	private final static String ID_INDEX_DOWNLOAD	= "index_download";

	/**
	 * Values written to and searched for in the metadata type field; sheetTemplateTypeForDic maps
	 * them back to page types.
	 */
	private final static String META_TYPE_SYSTEM = "system";
	private final static String META_TYPE_DOWNLOAD = "download";

	private final static String SYSTEMSHEETTEMPLATE_FILE_NAME = "init/library/com.zenvitec.noteanytime.sheet.system001.product";
	/**
	 * Must equal the length of pageTypes, because loadPageDataArray indexes that array from 0 up
	 * to this count; the array order is the order of pages in the loaded list.
	 */
	private final static int PAGE_TYPE_COUNT = 5;
	private final static LbPageType pageTypes[] = {LbPageType.LbPageType_HISTORY,
		LbPageType.LbPageType_BOOKMARK, LbPageType.LbPageType_SYSTEM, LbPageType.LbPageType_DOWNLOAD, LbPageType.LbPageType_STORE};

	/**
	 * File name used inside a temporary directory, both for the copied system archive and for a
	 * downloaded product.
	 */
	private final static String DOWNLOAD_TEMP_FILE = "download_lb_sheettemplate.product";

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static LbLibrarySheetTemplateManager sharedInstance = new LbLibrarySheetTemplateManager();

	public static LbLibrarySheetTemplateManager getInstance() {
		return sharedInstance;
	}

	private LbLibrarySheetTemplateManager() {
		super();
	}

	// PageDataArrayをロードする
	public List<Object> loadPageDataArray() {
		// Builds one flat list of page maps in pageTypes order: the history page, then the
		// bookmark, system and download pages read from their index XML, then a single store page.
		// Each page map has a "type" entry. All pages except the store page carry a "partsArray"
		// of part maps; the store page carries "g_pageStatus" instead.
		List<Object> array = new ArrayList<Object>();
		for (int index = 0; index < PAGE_TYPE_COUNT; index++) {
			switch (pageTypes[index]) {
			case LbPageType_HISTORY:
				{
					List<Object> pageDataArray = createHistoryPageDataArray();
					array.addAll(pageDataArray);
				}
				break;
			case LbPageType_STORE:
				{
					// Store用初期化データ
					array.add(createStoreInitPageData());
				}
				break;
			default:
				{
					List<Object> pageDataArray = loadPageDataArrayWithType(pageTypes[index]);
					array.addAll(pageDataArray);
				}
				break;
			}
		}
		return array;
	}


	/**
	 * Returns the index entity id for bookmark, system and download pages, and null for history,
	 * store and any other type, since those have no index XML.
	 */
	String libraryIndexEntityId(LbPageType type) {
		String entityId = null;
		switch (type) {
		case LbPageType_BOOKMARK:
			entityId = ID_INDEX_BOOKMARK;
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
		return entityId;
	}

	// LbPageType_HISTORY、LbPageType_STORE以外のタイプのPageDataArrayをロードする
	List<Object> loadPageDataArrayWithType(LbPageType type) {
		// Merges the saved page layout with the current search results. The index XML decides
		// which page each template sits on and in what position; the search decides which
		// templates still exist. When no index can be read, one empty page of this type serves as
		// the layout.
		List<Object> pageDataArray = null;
		String entityId = libraryIndexEntityId(type);

		DmLibrarySheetTemplateContentsManager manager = DmLibrarySheetTemplateContentsManager.getInstance();
		if (manager.existsContentsData(entityId, CONTENTS_FILE_TYPE_INDEX)) {	// LibraryIndex.xmlがあったら読み込み
			String filePath = manager.getContentsFilePath(entityId, CONTENTS_FILE_TYPE_INDEX);
			if (filePath != null) {
				try {
					CmLog.debug("[MMJLbLibrarySheetTemplateManager] LibraryIndex : entityId=" + entityId + " filePath=" + filePath);
					pageDataArray = LbLibraryIndexParser.parse(type, new File(filePath));	// LibraryIndexを読み込む
				}
				catch (Exception e) {
					// A parse failure is only logged. pageDataArray then stays null, so the
					// default single page is used and every found template is appended to it.
					CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR parseIndexData");
				}
			}
		}
		if (pageDataArray == null) {
			pageDataArray = new ArrayList<Object>();
			pageDataArray.add(createPageData(type));
		}

		// このタイプのSheetTemplateを取得
		List<Object> contentsArray = searchSheetTemplates(type);

		boolean isDeadLink = false;
		// Walks each page's parts from the end, so removing an entry by index does not shift parts
		// not yet visited. Each index entry is replaced by the freshly built part map, and the
		// matched content is removed from contentsArray. That way a template is placed once, and
		// what remains is the set of templates the index does not mention. Example: index parts A,
		// B, C and search results B, C, D leave this page with B, C, flag A as a dead link, and
		// leave D for the next loop.
		for (Object pageObject: pageDataArray) {
			Map<String, Object> pageDic = (Map<String, Object>)pageObject;
			List<Object> partsArray = (List<Object>)pageDic.get("partsArray");
			for (int index = partsArray.size() -1; index >= 0; index--) {
				Map<String, Object> part = (Map<String, Object>)partsArray.get(index);

				Map<String, Object> content = contentWithEntityId((String)part.get("entityId"), contentsArray);
				if (null != content) {
					partsArray.set(index, content);
					contentsArray.remove(content);	// 取得済みなら除去
				} else {
					partsArray.remove(index);
					isDeadLink = true;
				}
			}
		}

		// まだ不足してたらPageDataArrayに追加する
		for (Object contentObject: contentsArray) {
			Map<String, Object> content = (Map<String, Object>)contentObject;
			List<Object> partsArray = null;
			for (Object pageObject: pageDataArray) {
				Map<String, Object> pageDic = (Map<String, Object>)pageObject;
				List<Object> checkPartsArray = (List<Object>)pageDic.get("partsArray"); // パーツがいっぱいになってないPageを探す
				// パーツがいっぱいになったかの判断。現状は何個でもOKとする。
				if (checkPartsArray.size() < Integer.MAX_VALUE) {
					partsArray = checkPartsArray;
					break;
				}
			}
			if (partsArray == null) {
				Map<String, Object> newDic = createPageData(type);	// 新しいページを用意
				pageDataArray.add(newDic);
				partsArray = (List<Object>)newDic.get("partsArray");
			}
			partsArray.add(content);
		}

		// dead linkを除去した結果、空のページがあれば除去
		if (isDeadLink) {
			for (int index = pageDataArray.size() -1; index >= 0; index--) {
				Map<String, Object> pageDic = (Map<String, Object>)pageDataArray.get(index);
				List<Object> partsArray = (List<Object>)pageDic.get("partsArray");
				if (partsArray.size() == 0) {
					pageDataArray.remove(index);
				}
			}

			// すべてのページが除去された場合ダミーページを一つ生成しておく.
			if (pageDataArray.size() == 0) {
				pageDataArray.add(createPageData(type));
			}
		}

		return pageDataArray;
	}

	/**
	 * Linear search on "entityId" that returns the first matching part map, or null. entityId must
	 * be non-null because equals is called on it.
	 */
	Map<String, Object> contentWithEntityId(String entityId, List<Object> contentsArray) {
		Map<String, Object> ret = null;
		for (Object contentObject: contentsArray) {
			Map<String, Object> content = (Map<String, Object>)contentObject;
			Object val = content.get("entityId");
			if (entityId.equals(val)) {
				ret = content;
				break;
			}
		}
		return ret;
	}


	// 与えられたPageDataArrayを保存する
	public void savePageDataArray(List<Object> pageDataArray) {
		// LbPageType_MAX serves as the all-types marker for the overload below.
		savePageDataArray(pageDataArray, LbPageType.LbPageType_MAX);
	}

	// 与えられたPageDataArrayのうち、特定のタイプのみ保存する
	public void savePageDataArray(List<Object> pageDataArray, LbPageType type) {
		// Buckets pages by their "type" value. Only bookmark, system and download have buckets, so
		// history and store pages are dropped. When all types are saved, each bucket is written
		// even when it is empty. Keys come out in HashMap order, so the three writes happen in no
		// fixed order.
		Map<LbPageType, Object> arrayDic = new HashMap<LbPageType, Object>();
		arrayDic.put(LbPageType.LbPageType_BOOKMARK, new ArrayList<Object>());
		arrayDic.put(LbPageType.LbPageType_SYSTEM, new ArrayList<Object>());
		arrayDic.put(LbPageType.LbPageType_DOWNLOAD, new ArrayList<Object>());

		for (Object pageObject: pageDataArray) {
			Map<String, Object> pageDic = (Map<String, Object>)pageObject;
			LbPageType pageType = (LbPageType)pageDic.get("type");
			List<Object> obArray = (List<Object>)arrayDic.get(pageType);
			if (obArray != null) {// LbPageType_historyやLbPageType_storeはnullが返ってくる
				obArray.add(pageDic);
			}
		}

		// ページのタイプごとに別のLibraryIndex.xml(LbPageType_history,LbPageType_storeはここでは除く)に保存
		Iterator<LbPageType> iterator = arrayDic.keySet().iterator();
		while (iterator.hasNext()) {
			LbPageType targetType = iterator.next();
			if (type == LbPageType.LbPageType_MAX || type == targetType) {
				List<Object> array = (List<Object>)arrayDic.get(targetType);
				savePageDataArrayExec(array, targetType);
			}
		}
	}

	/**
	 * Serializes one type's pages to index.xml in a fresh temporary directory and hands that file
	 * to the contents store under the type's index entity id. The index is queued for sync only
	 * when that write reports success. Returns false if the directory cannot be made, if the write
	 * fails, or if anything throws.
	 */
	boolean savePageDataArrayExec(List<Object> array, LbPageType type) {
		CmLog.debug("[MMJLbLibrarySheetTemplateManager] save PageDataArray type: " + type);

		boolean ret = false;
		String entityId = libraryIndexEntityId(type);

		File tempDir = null;
		try {
			tempDir = createTempDirectory();
			if (tempDir == null) {
				return false;
			}

			File tempFile = new File(tempDir, "index.xml");
			LbLibraryIndexParser.save(array, tempFile);
			ret = DmLibrarySheetTemplateContentsManager.getInstance().writeContentsDataFromFile(tempFile, entityId, CONTENTS_FILE_TYPE_INDEX); // LibraryIndex.xml が 更新される
			CmLog.debug("[MMJLbLibrarySheetTemplatemManager] save PageDataArray write : " + ret);

			if (ret) {
				// LibraryIndex.xmlが更新された場合即同期対象に登録する
				DmLibraryIndexXMLSyncDataManager.getInstance().putIndexXMLSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeSheetTemplate);
			}
		}
		catch (Exception e) {
			CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR save PageDataArray write type=" + type);
			ret = false;
		} finally {
			// Runs on success and failure alike, after the contents store write has returned.
			CmUtils.deleteDirOrFile(tempDir);
		}
		return ret;
	}


	// 指定タイプの空のPageDataを生成する
	Map<String, Object> createPageData(LbPageType type) {
		// Empty page of the given type; loadPageDataArrayWithType and savePageDataArray rely on
		// the "type" and "partsArray" keys set here.
		List<Object> array = new ArrayList<Object>();
		Map<String, Object> pageDic = new HashMap<String, Object>();
		pageDic.put("type", type);
		pageDic.put("partsArray", array);
		return pageDic;
	}

	// LbPageType_historyのPageDataArrayを生成する.
	List<Object> createHistoryPageDataArray() {
		// History has no index XML: a single page holds the search results, ordered by most recent
		// use.
		List<Object> pageDataArray = new ArrayList<Object>();
		Map<String, Object> pageDic = createPageData(LbPageType.LbPageType_HISTORY);
		pageDataArray.add(pageDic);
		List<Object> partsArray = (List<Object>)pageDic.get("partsArray");
		partsArray.addAll(searchSheetTemplates(LbPageType.LbPageType_HISTORY));
		return pageDataArray;
	}

	// LbPageType_storeの初期PageDataを生成する.
	Map<String, Object> createStoreInitPageData() {
		// The store page has no parts list; it carries only its type and an initial status of
		// SERVER_MAINTENANCE_CHECKING.
		Map<String, Object> pageDic = new HashMap<String, Object>();
		pageDic.put("type", LbPageType.LbPageType_STORE);
		pageDic.put("g_pageStatus", StorePageStatus.SERVER_MAINTENANCE_CHECKING);
		return pageDic;
	}

	/**
	 * LibraryType_sheettemplate の検索条件による検索結果を格納した、part構造データのリスト を返す.
	 * 
	 * LbPageType_HISTORY、LbPageType_BOOKMARK、LbPageType_SYSTEM、LbPageType_DOWNLOADのみ有効.
	 * partの引数の仕様は、createPartDic()メソッドを利用.
	 */
	List<Object> searchSheetTemplates(LbPageType type) {

		// Each type sets one filter and a primary sort, with entityId ascending as the second key
		// so templates with equal dates come back in a stable order. History alone passes a limit
		// of 12 to the search; the other types pass 0. Returns null for any other page type, or
		// when the search throws.
		try {
			DmSortCondition sort;
			int limit = 0;
			DmSortCondition sortId = new DmSortCondition();
			sortId.setSortKey("entityId");
			sortId.setAscending(true);
			DmLibrarySheetTemplateSearchCondition condition = new DmLibrarySheetTemplateSearchCondition();

			ArrayList<DmSortCondition> sortCondition;

			switch (type) {
			case LbPageType_HISTORY:
				// 使用日(useDate)による降順
				condition.setUseDateIsNotNULL(-1);
				sort = new DmSortCondition();
				sort.setSortKey("useDate");
				sort.setAscending(false);
				sortCondition = new ArrayList<DmSortCondition>();
				sortCondition.add(sort);
				sortCondition.add(sortId);
				condition.setSort(sortCondition);
				limit = 12;
				break;
			case LbPageType_BOOKMARK:
				// 登録日(create)による昇順
				condition.setBookmarked(-1);
				sort = new DmSortCondition();
				sort.setSortKey("create");
				sort.setAscending(true);
				sortCondition = new ArrayList<DmSortCondition>();
				sortCondition.add(sort);
				sortCondition.add(sortId);
				condition.setSort(sortCondition);
				break;
			case LbPageType_SYSTEM:
				// 登録日(create)による昇順
				condition.setType(META_TYPE_SYSTEM);
				sort = new DmSortCondition();
				sort.setSortKey("create");
				sort.setAscending(true);
				sortCondition = new ArrayList<DmSortCondition>();
				sortCondition.add(sort);
				sortCondition.add(sortId);
				condition.setSort(sortCondition);
				break;
			case LbPageType_DOWNLOAD:
				// ダウンロード日(download)による昇順
				condition.setType(META_TYPE_DOWNLOAD);
				sort = new DmSortCondition();
				sort.setSortKey("download");
				sort.setAscending(true);
				sortCondition = new ArrayList<DmSortCondition>();
				sortCondition.add(sort);
				sortCondition.add(sortId);
				condition.setSort(sortCondition);
				break;
			default:
				return null;
			}

			DmLibrarySheetTemplateMetaDataManager metaManager = DmLibrarySheetTemplateMetaDataManager.getInstance();
			List<DmManagedObjectBase> result = metaManager.searchLibrarySheetTemplate(condition, limit, null);
			CmLog.debug("[MMJLbLibrarySheetTemplateManager] searchSheetTemplates type=%s result:%d", type, Integer.valueOf(result != null ? result.size() : 0));

			List<Object> array = new ArrayList<Object>();
			List<Object> unCompCache = null;
			// The incompatible-id list is read from user defaults only when there are results to
			// mark.
			if (result != null && result.size() > 0) {
				NtUserDefaults defaults =  NtUserDefaults.getInstance();
				unCompCache = (List<Object>)defaults.getListValue("LibtatySheetUnCompatible");
			}
			// Libraryの各パーツ用のデータを生成
			for (DmManagedObjectBase meta: result) {
				// A template is flagged unCompatible when its entity id appears in that stored
				// list. Each createPartDic call may regenerate a missing thumbnail, so this loop
				// can open template files.
				boolean unCompatible = (unCompCache != null && unCompCache.contains(meta.getEntityId()));
				Map<String, Object> partDic = createPartDic((DmLibrarySheetTemplateMetaData)meta, null, unCompatible);
				if (partDic != null) {
					array.add(partDic);
				}
			}

			return array;
		}
		catch (Exception e) {
			CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR searchSheetTemplates");
		}
		return null;
	}

	/**
	 * LibraryType_sheettemplate のメタデータから part構造データの Mapを返す.
	 * 
	 * createPartDic(sheetTemplateMeta, null, false) と等価
	 * 
	 * サムネイルチェック : あり
	 * 
	 * return : part構造データのMap({	// SheetTemplateの場合
	 * 		"entityId"		: 書類/ファイルのID,
	 * 		"type"			: Library書類の種類を示す値(LbPageType_SYSTEM|LbPageType_DOWNLOAD),
	 * 		"imagePath"		: サムネイルイメージファイルの絶対パス,
	 * 		"isTrial"		: トライアル版？(bool値),
	 * 		"title"			: タイトル,
	 * 		"unCompatible"	: 非互換？(bool値)
	 * 		})
	 */
	public Map<String, Object> createPartDic(DmLibrarySheetTemplateMetaData sheetTemplateMeta) {
		// Convenience form with no check map and the template marked compatible.
		return createPartDic(sheetTemplateMeta, null, false);
	}

	/**
	 * LibraryType_sheettemplate のメタデータから part構造データの Mapを返す.
	 * 
	 * サムネイルが存在しない場合はその場で更新する.
	 * checkthumbnailCheckDic は使用しない.
	 * 
	 * return : part構造データのMap
	 */
	public Map<String, Object> createPartDic(DmLibrarySheetTemplateMetaData sheetTemplateMeta,
			Map<String, String> checkthumbnailCheckDic, boolean unCompatible) {

		// Regenerates the thumbnail on the calling thread when the cache has none, so building
		// parts can open each template file that lacks one. A failed regeneration still yields a
		// part whose imagePath is the cache path. The "type" entry is null for metadata whose type
		// is neither system nor download.
		String entityId = sheetTemplateMeta.getEntityId();
		DmLibrarySheetTemplateThumbnailsCacheManager thumbManager = DmLibrarySheetTemplateThumbnailsCacheManager.getInstance();

		if (!thumbManager.existsCacheData(entityId, THUMBNAIL_FILE_NAME)) {
			updateThumbnail(entityId);
		}
		String thumbPath = sheetTemplateThumbnailPath(entityId);

		Map<String, Object> ret = new HashMap<String, Object>();
		ret.put("entityId", entityId);
		ret.put("type", sheetTemplateTypeForDic(sheetTemplateMeta.getType()));
		ret.put("imagePath", thumbPath);
		ret.put("isTrial", sheetTemplateMeta.isTrial());
		ret.put("title", sheetTemplateMeta.getName());
		ret.put("unCompatible", unCompatible);
		return ret;
	}

	/**
	 * Works synchronously on the calling thread. For each entry it regenerates the thumbnail when
	 * the recorded path is null or empty, or when the cache holds no thumbnail for that id.
	 */
	void checkThumbnailAsync(Map<String, String> checkDic) {
		DmLibrarySheetTemplateThumbnailsCacheManager thumbManager = DmLibrarySheetTemplateThumbnailsCacheManager.getInstance();
		for (String entityId: checkDic.keySet()) {
			String thumbPath = checkDic.get(entityId);
			if (thumbPath == null || thumbPath.length() == 0 || !thumbManager.existsCacheData(entityId, THUMBNAIL_FILE_NAME)) {
				updateThumbnail(entityId);
			}
		}
	}

	/**
	 * type must be non-null. "system" maps to LbPageType_SYSTEM, "download" to
	 * LbPageType_DOWNLOAD, and any other value to null.
	 */
	LbPageType sheetTemplateTypeForDic(String type) {
		return type.equals(META_TYPE_SYSTEM) ? LbPageType.LbPageType_SYSTEM : (type.equals(META_TYPE_DOWNLOAD) ? LbPageType.LbPageType_DOWNLOAD : null);
	}

	/**
	 * エントリID(entityId)からシートテンプレートファイルを返す.
	 */
	public File getLibrarySheetTemplateFile(String entityId) {
		// Returns a File for the stored path without checking that it exists. Null comes back only
		// when the lookup or the File construction throws, for example when the path is null.
		File ret = null;
		try {
			DmLibrarySheetTemplateContentsManager contentsManager = DmLibrarySheetTemplateContentsManager.getInstance();

			String filePath = contentsManager.getContentsFilePath(entityId, CONTENTS_FILE_TYPE_SHEETTEMPLATE);

			CmLog.debug("[MMJLbLibrarySheetTemplateManager] read content entityId: %s filePath: %s", entityId, filePath);

			ret = new File(filePath);
		}
		catch (Exception e) {
			CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR read content filePath entityId: " + entityId);
		}
		return ret;
	}
	/**
	 * エントリID(entityId)からシートテンプレートファイルが存在するか返す.
	 */
	public boolean existsSheetTemplate(String entityId) {
		// False both when no path could be formed and when the file is absent on disk.
		File file = getLibrarySheetTemplateFile(entityId);
		return (file == null ? false : file.exists());
	}


	/**
	 * LibraryType_sheettemplate のメタデータを返す.
	 * 
	 * return : DmLibrarySheetTemplateMetaData
	 */
	public DmLibrarySheetTemplateMetaData sheetTemplateMetaData(String entityId) {
		// Null both when no metadata exists for the id and when the lookup throws.
		DmLibrarySheetTemplateMetaData metaData = null;
		try {
			DmLibrarySheetTemplateMetaDataManager metaManager = DmLibrarySheetTemplateMetaDataManager.getInstance();
			metaData = (DmLibrarySheetTemplateMetaData)metaManager.getMetaData(entityId);

			CmLog.debug("[MMJLbLibrarySheetTemplateManager] sheetTemplateMetaData read entityId: " + entityId + ": " + (metaData != null));
		}
		catch (Exception e) {
			CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR sheetTemplatemMeta read entityId:" + entityId);
		}
		return metaData;
	}

	/**
	 * エントリID(entityId)からサムネイルファイルパスを返す.
	 */
	String sheetTemplateThumbnailPath(String entityId) {
		// Returns the cache path for the thumbnail key without checking that a thumbnail is stored
		// there; returns null on error.
		String path;
		try {
			DmLibrarySheetTemplateThumbnailsCacheManager itemsCacheManager = DmLibrarySheetTemplateThumbnailsCacheManager.getInstance();

			path = itemsCacheManager.getCacheFilePath(entityId, THUMBNAIL_FILE_NAME);
		}
		catch (Exception e) {
			CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR sheetTemplateThumbnailPath read entityId:" + entityId);
			path = null;
		}
		return path;
	}

	/**
	 * シートテンプレートの登録.
	 * 
	 * ファイルをContentsManager内に、MetaDataをMetaDataManager内に登録する.
	 * エントリID（entityId）は生成済みのものが渡される事.
	 * 
	 * @param sheetFile				登録するシートテンプレートのファイル.
	 * @param sheetTemplateMeta		登録するシートテンプレートのメタデータ.
	 * @param entityId				登録するシートテンプレートのエントリID.
	 * @return						成功ならtrue
	 */
	boolean registerLibrarySheetTemplateFromFile(File sheetFile, DmLibrarySheetTemplateMetaData sheetTemplateMeta, String entityId) {
		// Registers as new rather than as an update, so bookmark and last-use values are not
		// carried over from any existing record.
		return registerLibrarySheetTemplateFromFile(sheetFile, sheetTemplateMeta, entityId, false);
	}
	/**
	 * シートテンプレートの登録（更新）.
	 * 
	 * ファイルをContentsManager内に、MetaDataをMetaDataManager内に登録する.
	 * エントリID（entityId）は生成済みのものが渡される事.
	 * 
	 * @param sheetFile				登録するシートテンプレートのファイル.
	 * @param sheetTemplateMeta		登録するシートテンプレートのメタデータ.
	 * @param entityId				登録するシートテンプレートのエントリID.
	 * @param isUpdate				更新ならtrue
	 * @return						成功ならtrue
	 */
	public boolean registerLibrarySheetTemplateFromFile(File sheetFile, DmLibrarySheetTemplateMetaData sheetTemplateMeta, String entityId, boolean isUpdate) {
		// シートテンプレートの登録
		boolean ret = false;
		// まず、ファイルを登録
		try {
			// The source file is deleted in the finally block whatever the outcome, so callers
			// hand over sheetFile and must not use it afterwards. A failed write returns before
			// any metadata is touched.
			DmLibrarySheetTemplateContentsManager contentsManager = DmLibrarySheetTemplateContentsManager.getInstance();

			ret = contentsManager.writeContentsDataFromFile(sheetFile, entityId, CONTENTS_FILE_TYPE_SHEETTEMPLATE);

			if (!ret) {
				return false;
			}
		}
		catch (Exception e) {
			CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR register Content:");
			ret = false;
			return false;
		}
		finally {
			CmUtils.deleteDirOrFile(sheetFile);
		}

		// 次に、メタデータを登録
		try {
			DmLibrarySheetTemplateMetaDataManager metaManager = DmLibrarySheetTemplateMetaDataManager.getInstance();

			// The entity id is set before copying, so the record being replaced and the new one
			// share the same id. With isUpdate, the previous bookmark flag and use date are copied
			// onto the new metadata, so re-registration keeps the user's state.
			sheetTemplateMeta.setEntityId(entityId);

			if (isUpdate) {
				copyMetaData(sheetTemplateMeta, entityId);
			}
			ret = metaManager.putMetaData(sheetTemplateMeta);
			if (!ret) {
				// MetaDataが登録できなかったらファイルも削除
				cleanContent(entityId);
				return false;
			}
		}
		catch (Exception e) {
			CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR register MetaData: ");
			ret = false;
			// MetaDataが登録できなかったらファイルも削除
			cleanContent(entityId);
			return false;
		}

		// 最後にサムネイル登録(結果は登録の成否に影響しない)
		updateThumbnail(entityId);
		// Reached only after both content and metadata were stored; a missing or unreadable
		// thumbnail does not change the true result.
		ret = true;
		return ret;
	}

	/**
	 * Removes only the template file, to roll back a registration whose metadata could not be
	 * stored; errors are logged and swallowed.
	 */
	void cleanContent(String entityId) {
		try {
			DmLibrarySheetTemplateContentsManager contentsManager = DmLibrarySheetTemplateContentsManager.getInstance();
			contentsManager.deleteContentsData(entityId, CONTENTS_FILE_TYPE_SHEETTEMPLATE);
			CmLog.debug("[MMJLbLibrarySheetTemplateManager] cleanContent entityId:" + entityId);
		}
		catch (Exception e) {
			CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR cleanContent entityId:" + entityId);
		}
	}

	/**
	 * Copies the bookmark flag and use date from the stored record onto the incoming metadata;
	 * when no record exists, the incoming values are left as they were.
	 */
	void copyMetaData(DmLibrarySheetTemplateMetaData sheetTemplateMeta, String entityId) {
		DmLibrarySheetTemplateMetaDataManager metaManager = DmLibrarySheetTemplateMetaDataManager.getInstance();

		DmLibrarySheetTemplateMetaData prevMeta = (DmLibrarySheetTemplateMetaData)metaManager.getMetaData(entityId);
		if (prevMeta == null) {
			CmLog.debug("[MMJLbLibrarySheetTemplateManager] copyMetaData target sheetTemplate : Not Found!");
		}
		else {
			sheetTemplateMeta.setBookmarked(prevMeta.isBookmarked());
			sheetTemplateMeta.setUseDate(prevMeta.getUseDate());
		}
	}

	/**
	 * Opens the stored template through the model manager, reads its "thumbnail" metadata blob and
	 * writes the bytes into the thumbnail cache. The editor is disposed in the inner finally even
	 * when reading fails. Returns false when the template has no thumbnail blob, when the cache
	 * write fails, or when anything throws.
	 */
	boolean updateThumbnail(String entityId) {
		boolean updated = false;

		try {
			File partFileStorage = getLibrarySheetTemplateFile(entityId);
			if (partFileStorage != null) {
				IModelManager modelManager = ModelManagerFactory.restoreModelManager(partFileStorage);
				NtDocumentEditorForMetaData editor = new NtDocumentEditorForMetaData(modelManager);

				try {
					// SheetTemplateのメタデータからthumbnailを抽出
					Blob thumbnail = (Blob)editor.metaDataForKey("thumbnail");
					if (thumbnail != null) {
						byte[] data = thumbnail.getData();
						updated = updateThumbnail(entityId, data);
					}
				} finally {
					if (editor != null) {
						editor.dispose();
					}
				}
			}
		} catch (Exception e) {
			CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] updateThumbnail failed. id=" + entityId);
		}
		return updated;
	}

	/**
	 * Copies a thumbnail file into the cache under the shared thumbnail key; any failure returns
	 * false.
	 */
	boolean updateThumbnail(String entityId, File thumbFile) {
		boolean updated = false;
		try {
			DmLibrarySheetTemplateThumbnailsCacheManager itemsCacheManager = DmLibrarySheetTemplateThumbnailsCacheManager.getInstance();

			updated = itemsCacheManager.writeCacheDataFromFile(thumbFile, entityId, THUMBNAIL_FILE_NAME);
		}
		catch (Exception e) {
			CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR register Thumbnail:");
			updated = false;
		}
		return updated;
	}

	/**
	 * Byte-array form used by updateThumbnail(entityId) after it extracts the blob; any failure
	 * returns false.
	 */
	boolean updateThumbnail(String entityId, byte[] data) {
		boolean updated = false;
		try {
			DmLibrarySheetTemplateThumbnailsCacheManager itemsCacheManager = DmLibrarySheetTemplateThumbnailsCacheManager.getInstance();
			updated = itemsCacheManager.writeCacheDataFromData(data, entityId, THUMBNAIL_FILE_NAME);
		} catch (Exception e) {
			CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR register Thumbnail:");
			updated = false;
		}
		return updated;
	}
	
	
	/**
	 * エントリID(entityId)からシートテンプレートファイル及びサムネイルを削除する.
	 */
	public void deleteSheetTemplate(String entityId) {
		// Deleting the metadata comes first and gates the rest. If it fails, the template file and
		// thumbnail stay in place and no delete is queued for sync. If it succeeds, the sync
		// delete is queued before the file and thumbnail are removed. The later log lines repeat
		// the metadata result, not the outcome of those removals.
		CmLog.debug("[MMJLbLibrarySheetTemplateManager] delete sheetTemplate entityId: " + entityId);

		try {
			DmLibrarySheetTemplateMetaDataManager metaManager = DmLibrarySheetTemplateMetaDataManager.getInstance();
			boolean result = metaManager.deleteMetaData(entityId);
			CmLog.debug("[MMJLbLibrarySheetTemplateManager] delete sheetTemplate metadata : " + result);
			if (result) {
				DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForDelete(entityId, DmLibraryType.LibraryTypeSheetTemplate);

				DmLibrarySheetTemplateContentsManager contentsManager = DmLibrarySheetTemplateContentsManager.getInstance();
				contentsManager.deleteContentsData(entityId, CONTENTS_FILE_TYPE_SHEETTEMPLATE);
				CmLog.debug("[MMJLbLibrarySheetTemplateManager] delete sheetTemplate content : " + result);

				DmLibrarySheetTemplateThumbnailsCacheManager itemsCacheManager = DmLibrarySheetTemplateThumbnailsCacheManager.getInstance();
				itemsCacheManager.deleteCacheData(entityId, THUMBNAIL_FILE_NAME);
				CmLog.debug("[MMJLbLibrarySheetTemplateManager] delete sheetTemplate thumbnail : " + result);
			}
		}
		catch (Exception e) {
			CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR delete sheetTemplate entityId: " + entityId);
		}
	}

	/**
	 * エントリID(entityId)からシートテンプレートmetaファイルの最終利用日日付を更新する.
	 */
	public void updateSheetTemplateUseDate(String entityId) {
		// Sets the use date and last access to the same instant. The use date is what the history
		// search filters and sorts on, so this moves the template to the front of history. Sync is
		// queued only when the put succeeds; an unknown id is just logged.
		CmLog.debug("[MMJLbLibrarySheetTemplateManager] update lastaccess of sheetTemplate entityId: " + entityId);
		try {
			DmLibrarySheetTemplateMetaDataManager metaManager = DmLibrarySheetTemplateMetaDataManager.getInstance();
			DmLibrarySheetTemplateMetaData sheetTemplateMeta = (DmLibrarySheetTemplateMetaData)metaManager.getMetaData(entityId);
			if (sheetTemplateMeta == null) {
				CmLog.debug("[MMJLbLibrarySheetTemplateManager] update lastaccess of sheetTemplateMeta : Not Found!");
			}
			else {
				Date now = new Date();
				sheetTemplateMeta.setUseDate(now);
				sheetTemplateMeta.setLastAccess(now);

				boolean result = metaManager.putMetaData(sheetTemplateMeta);
				CmLog.debug("[MMJLbLibrarySheetTemplateManager] update lastaccess of sheetTemplateMeta : " + result);
				if (result) {
					DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeSheetTemplate);
				}
			}
		}
		catch (Exception e) {
			CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR update lastaccess of sheetTemplateMeta entityId: " + entityId);
		}
	}
	
	/**
	 * エントリID(entityId)からシートテンプレートmetaファイルの名前を更新する.
	 */
	public void updateSheetTemplateName(String entityId, String name) {
		// Read-modify-write of the name plus last access. An unknown id is logged and ignored, and
		// sync is queued only on a successful put.
		CmLog.debug("[MMJLbLibrarySheetTemplateManager] update name of sheetTemplate entityId: " + entityId);
		try {
			DmLibrarySheetTemplateMetaDataManager metaManager = DmLibrarySheetTemplateMetaDataManager.getInstance();
			DmLibrarySheetTemplateMetaData sheetTemplateMeta = (DmLibrarySheetTemplateMetaData)metaManager.getMetaData(entityId);
			if (sheetTemplateMeta == null) {
				CmLog.debug("[MMJLbLibrarySheetTemplateManager] update name of sheetTemplate : Not Found!");
			}
			else {
				sheetTemplateMeta.setName(name);
				sheetTemplateMeta.setLastAccess(new Date());

				boolean result = metaManager.putMetaData(sheetTemplateMeta);
				CmLog.debug("[MMJLbLibrarySheetTemplateManager] update name of sheetTemplate : " + result);
				if( result ) {
					DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeSheetTemplate);
				}
			}
		}
		catch (Exception e) {
			CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR update name of sheetTemplate entityId: " + entityId);
		}
	}

	/**
	 * エントリID(entityId)からシートテンプレートmetaファイルのブックマーク属性を更新する.
	 */
	public void updateSheetTemplateBookmarked(String entityId, boolean bookmarked) {
		// Same pattern for the bookmark flag, which is the filter behind the bookmark page search.
		CmLog.debug("[MMJLbLibrarySheetTemplateManager] update bookmarked of sheetTemplate entityId: " + entityId);
		try {
			DmLibrarySheetTemplateMetaDataManager metaManager = DmLibrarySheetTemplateMetaDataManager.getInstance();
			DmLibrarySheetTemplateMetaData sheetTemplateMeta = (DmLibrarySheetTemplateMetaData)metaManager.getMetaData(entityId);
			if (sheetTemplateMeta == null) {
				CmLog.debug("[MMJLbLibrarySheetTemplateManager] update bookmarked of sheetTemplate : Not Found!");
			}
			else {
				sheetTemplateMeta.setBookmarked(bookmarked);
				sheetTemplateMeta.setLastAccess(new Date());

				boolean result = metaManager.putMetaData(sheetTemplateMeta);
				CmLog.debug("[MMJLbLibrarySheetTemplateManager] update bookmarked of sheetTemplate : " + result);
				if (result) {
					DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeSheetTemplate);
				}
			}
		}
		catch (Exception e) {
			CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] :: ERROR bookmarked name of sheetTemplate entityId: " + entityId);
		}
	}

	/**
	 * 一時ディレクトリを生成する.
	 *
	 * 作成された一時ディレクトリを Fileオブジェクトで返す。
	 * @return		一時ディレクトリのFileオブジェクト
	 */
	private	synchronized static File createTempDirectory() {
		File workDir = null;
		try {
			File tempDir = CmUtils.getTemporaryDataDirectory();
			workDir = File.createTempFile("lbSheetTemplate", "", tempDir);
			try {
				CmUtils.deleteDirOrFile(workDir);
			} catch (Exception e) {}
			if (!workDir.mkdir() ) {
				CmLog.warn("cannot create temporary directory.");
				workDir = null;
			}
		} catch (Exception e) {
			CmLog.warn("failed to create temporary directory. : " + e.toString());
			workDir = null;
		}
		return workDir;
	}

	// isVersionUpがtrueの場合は既存のシステムシートテンプレートを削除してから登録し直す
	public boolean setupSystemSheetTemplate(boolean isVersionUp) {
		// A version-up first deletes each system template found by the type search, through
		// deleteSheetTemplate, before re-registering from the bundled archive.
		if (isVersionUp) {
			cleanupSystemSheetTemplate();
		}

		// リソースの言語を取得
		String clientLocale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());

		String archiveFilePath = SYSTEMSHEETTEMPLATE_FILE_NAME;

		Map<String, Object> retProductDic = parseSystemSheetTemplate(archiveFilePath);
		if (retProductDic == null) {
			return false;
		}

		Map<String, Object> jsonDic = (Map<String, Object>)retProductDic.get("jsonDic");
		File tempDir = (File)retProductDic.get("tempDir");

		boolean ret = true;
		try {
			// p_id becomes the product id of each registered template, and p_parts lists the
			// entries to register.
			String productId = (String)jsonDic.get("p_id");
			List<Object> partsArray = (List)jsonDic.get("p_parts");

			for (Object partObject: partsArray) {
				Map<String, Object> jsonPartDic = (Map<String, Object>)partObject;
				String entityId = (String)jsonPartDic.get("entityId");
				boolean isUpdate = false;
				// On a plain setup each part is registered as new. On a version-up, needUpdate
				// decides: parts whose metadata is absent or older than the archive's updateDate
				// are re-registered as updates, and the others are skipped.
				if (!isVersionUp) {
					isUpdate = false;
				} else {
					isUpdate = needUpdate(entityId, jsonPartDic, false);
				}
				if (isVersionUp && !isUpdate) {
					continue;
				}
				File partFile = new File(tempDir, (String)jsonPartDic.get("partFile"));

				// 登録処理
				DmLibrarySheetTemplateMetaData sheetTemplateMeta = 
						createLibrarySystemSheetTemplateMetaData(jsonPartDic, productId, clientLocale);
				// A failed part makes the whole setup return false but does not stop the loop.
				// Sync is queued only for parts registered as updates, so a plain setup queues
				// none.
				if (!registerLibrarySheetTemplateFromFile(partFile, sheetTemplateMeta, entityId, isUpdate)) {
					ret = false;
					CmLog.warn("[MMJLbLibyrarySheetTemplateManager] sheetTemplate regist FAILED! entityId=" + entityId);
				} else if (isUpdate) {
					// 書類が更新された場合のみ同期対象として登録しておく
					DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeSheetTemplate);
				}
			}
		}
		finally {
			// The unpacked archive directory is removed after the loop, even if registration
			// throws.
			if (tempDir != null) {
				CmUtils.deleteDirOrFile(tempDir);
			}
		}
		return ret;
	}

	/**
	 * Copies the bundled asset into a fresh temporary directory, unzips it there, and parses
	 * index.dat as JSON. On success the map holds "jsonDic" and "tempDir", and the caller becomes
	 * responsible for deleting tempDir. Returns null when the copy, unzip, index lookup or parse
	 * fails.
	 */
	Map<String, Object> parseSystemSheetTemplate(String archiveFilePath) {
		Map<String, Object> ret = null;
		File tempDir = createTempDirectory();
		if (tempDir == null) {
			return ret;
		}

		File downloadFile = new File(tempDir, DOWNLOAD_TEMP_FILE);
		boolean released = CmUtils.copyFileFromAsset(archiveFilePath, downloadFile);
		if (!released) {
			CmLog.error("[MMJLbLibrarySheetTemplateManager] archive copy error!");
			ret = null;
			return ret;
		}
		CvResult.Import result = CvZippedXMLConvertUtils.uncompressDocumentNoCkeckAsync(downloadFile, tempDir, null);
		if (CvResult.Import.Success != result) {
			ret = null;
			return ret;
		}
		File file = new File(tempDir, "index.dat");
		if (!file.exists()) {
			CmLog.warn("[MMJLbLibrarySheetTemplateManager] index file not found in zip.");
			return null;
		}

		try {

			file = new File(tempDir, "index.dat");
			String indexString = CmUtils.readStringFromFile(file);

			JSONObject json = new JSONObject(indexString);
			Map<String, Object> jsonDic = CmJson.createMapFromJson(json);
			ret = new HashMap<String, Object>();
			ret.put("jsonDic", jsonDic);
			ret.put("tempDir", tempDir);
		} catch (Exception e) {
			CmLog.error(e, "[MMJLbLibrarySheetTemplateManager] product index file dos'nt read...");
			ret = null;
		}
		return ret;
	}
	
	/**
	 * Builds metadata for a bundled template: type "system", title chosen by locale, free, not a
	 * trial, not bookmarked, and never used or downloaded. updateDate falls back to createDate
	 * before createDate falls back to now. So a part with neither date gets a create date of now
	 * and a null update date, and needUpdate treats that as older than any dated archive entry.
	 */
	DmLibrarySheetTemplateMetaData createLibrarySystemSheetTemplateMetaData(Map<String, Object> jsonPartDic, String productId, String clientLocale) {
		DmLibrarySheetTemplateMetaDataManager metaManager = DmLibrarySheetTemplateMetaDataManager.getInstance();
		DmLibrarySheetTemplateMetaData sheetTemplateMeta = (DmLibrarySheetTemplateMetaData)metaManager.newMutableDataObject();

		Date now = new Date();
		Date createDate = null;
		Date updateDate = null;
		String createDateStr = (String)jsonPartDic.get("createDate");
		if (createDateStr != null && createDateStr.length() > 0) {
			createDate = TimeUtils.isoStringToDate(createDateStr);
		}
		String updateDateStr = (String)jsonPartDic.get("updateDate");
		if (updateDateStr != null && updateDateStr.length() > 0) {
			updateDate = TimeUtils.isoStringToDate(updateDateStr);
		} else {
			updateDate = createDate;
		}

		String title = titleStringFromJsonPartDic(jsonPartDic, clientLocale);
		
		sheetTemplateMeta.setType(META_TYPE_SYSTEM);
		sheetTemplateMeta.setName(title);

		if (createDate == null) {
			createDate = now; // 日付が含まれないものは現在日付としておく
		}
		sheetTemplateMeta.setCreate(createDate);
		sheetTemplateMeta.setUpdate(updateDate);
		sheetTemplateMeta.setLastAccess(now);
		sheetTemplateMeta.setUseDate(null);
		sheetTemplateMeta.setBookmarked(false);
		sheetTemplateMeta.setDownload(null);
		sheetTemplateMeta.setProductId(productId);
		sheetTemplateMeta.setProductName(null);
		sheetTemplateMeta.setCreatorId(null);
		sheetTemplateMeta.setCreatorName(null);
		sheetTemplateMeta.setIsFree(true);
		sheetTemplateMeta.setIsTrial(false);
		return sheetTemplateMeta;
	}
	
	// jsonPartDic内のtitle(Map<String, String>)から、clientLocaleに合ったタイトルを検索する. 
	// title設定の優先順序
	// 　　１．"clientLocale"(ex: ja_JP)で見つかる
	// 　　２．"*"で見つかる
	// 　　３．"en"で見つかる
	// 　　４．以上すべてで見つからなければ null
	String titleStringFromJsonPartDic(Map<String, Object> jsonPartDic, String clientLocale) {
		String titleStr = null;
		Object title = jsonPartDic.get("title");
		if (title != null && title instanceof Map) {
			Map<String, String> titles = (Map<String, String>)title;
			Object localized = titles.get(clientLocale);
			if (localized == null) {
				localized = titles.get("*");
				if (localized == null) {
					// The "en" key is tried only when both the client locale and "*" are missing,
					// and its value may itself be null.
					titleStr = titles.get(NtLocaleUtils.localeStringFromLocale(NtLocale.en));
				} else {
					titleStr = (String)localized;
				}
			} else {
				titleStr = (String)localized;
			}
		} else if (title != null) {
			titleStr = (String)title;
		}
		
		return titleStr;
	}

	/**
	 * Prepares a fresh temporary directory with an empty download file, then delegates the
	 * transfer and unpacking. Returns null only when the directory cannot be made. Otherwise the
	 * map has "tempDir", which the caller must delete, plus "jsonDic" on success. A failure may
	 * add "errorMessage"; a map with neither key means a failure that carried no message.
	 */
	public Map<String, Object> downloadProduct(String productId, String productURL, final LbDownloadUtil.ILbDownloadUtilProgress progressDialog) {

		File tempDir = createTempDirectory();
		if (tempDir == null) {
			return null;
		}

		final File downloadFile = CmUtils.safeCreateFile(tempDir, DOWNLOAD_TEMP_FILE, CmUtils.CreationOption.REMOVE_EXISTING);
		CmLog.debug("[LbLibrarySheetTemplateManager] download temp file path : " + downloadFile.getPath());

		Map<String, Object> retDic = new HashMap<String, Object>();
		retDic.put("tempDir", tempDir);

		retDic = downloadProductInner(retDic, downloadFile, productId, productURL, progressDialog);
		return retDic;
	}

	protected Map<String, Object> downloadProductInner(Map<String, Object> retDic, final File downloadFile, final String productId, final String productURL, final LbDownloadUtil.ILbDownloadUtilProgress progressDialog) {
		//ダウンロード処理
		Map<String, Object> downloadInfo = LbDownloadUtil.downloadWithProgressDialog(productURL, downloadFile, progressDialog);
		// A null download result returns the map with neither "jsonDic" nor "errorMessage".
		if (downloadInfo == null) {
			return retDic;
		}
		if ((Boolean)downloadInfo.get("error")) {		// ダウンロードでエラーが発生した場合
			String errorMessage = (String)downloadInfo.get("errorMessage");
			if (errorMessage != null) {
				retDic.put("errorMessage", errorMessage);
			}
			return retDic;
		}

		byte[] contents = (byte[])downloadInfo.get("contents");
		Header[] headers = (Header[])downloadInfo.get("headers");
		// A JSON body instead of an archive is treated as a server status reply; retryLogin
		// decides whether to log in and download again into the same file.
		if (LbDownloadUtil.checkContentType(headers, "application/json")) {	// JSONが返ってきた場合はログインし直して再試行
			retDic = retryLogin(retDic, downloadFile, contents, productId, productURL, progressDialog);
			return retDic;
		}

		// The indeterminate progress state is posted to the UI thread through the task manager
		// before the unzip step starts.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.setProgressBarIndeterminate(true);
			}
		});

		File tempDir = (File)retDic.get("tempDir");
		// Unpacks into the same directory that holds the downloaded file. A failed unzip or a
		// missing index.dat returns without "jsonDic".
		CvResult.Import result = CvZippedXMLConvertUtils.uncompressDocumentNoCkeckAsync(downloadFile, tempDir, null);
		if (CvResult.Import.Success != result) {
			return retDic;
		}

		File file = new File(tempDir, "index.dat");
		if (!file.exists()) {
			CmLog.warn("[LbLibrarySheetTemplateManager] product index file not found in zip. productId:" + productId);
			return retDic;
		}

		try {
			file = new File(tempDir, "index.dat");
			String indexString = CmUtils.readStringFromFile(file);

			JSONObject json = new JSONObject(indexString);
			Map<String, Object> jsonDic = CmJson.createMapFromJson(json);
			retDic.put("jsonDic", jsonDic);
		} catch (Exception e) {
			CmLog.error(e, "[LbLibrarySheetTemplateManager] product index file dos'nt read...");
		}

		return retDic;
	}

	/**
	 * Parses the server's JSON reply. A result of "1" triggers an automatic login, and if that
	 * login reports "0" the download is repeated once. The "loginRetried" marker stops a second
	 * "1" reply from looping. Example: download, reply 1, login 0, download, reply 1, login 0; the
	 * marker is now set, so that reply's "message" becomes "errorMessage". Any parse failure,
	 * including a non-numeric result, stores the exception message instead.
	 */
	protected Map<String, Object> retryLogin(Map<String, Object> retDic, File downloadFile, byte[] oriContents, String productId, String productURL, final LbDownloadUtil.ILbDownloadUtilProgress progressDialog) {
		Map<String, Object> jsonDic = null;
		try {
			String oriJsonStr = new String(oriContents, "UTF-8");
			Map<String, Object> originalJsonDic = CmJson.createMapFromJson(new JSONObject(oriJsonStr));
			CmLog.debug("[LbLibrarySheetTemplateManager] downloadProduct responce==================================");
			CmLog.debug(oriJsonStr);
			CmLog.debug("=================================================================================");

			String result = (String)originalJsonDic.get("result");
			if (result != null && Integer.parseInt(result) == 1) {	// ステータスコードが1の場合(ログインしていない時のcode)
				Map<String, Object> loginInfo = LbDownloadUtil.login();
				if (loginInfo == null) {
					return retDic;
				}
				if ((Boolean)loginInfo.get("error")) {	// 自動ログインでエラーが発生した場合
					String errorMessage = (String)loginInfo.get("errorMessage");
					if (errorMessage != null) {
						retDic.put("errorMessage", errorMessage);
					}
					return retDic;
				}

				byte[] contents = (byte[])loginInfo.get("contents");
				String jsonStr = new String(contents, "UTF-8");
				jsonDic = CmJson.createMapFromJson(new JSONObject(jsonStr));
				CmLog.debug("[LbLibrarySheetTemplateManager] Retry login responce =====================================");
				CmLog.debug(jsonStr);
				CmLog.debug("=================================================================================");

				result = (String)jsonDic.get("result");
				if (result != null && Integer.parseInt(result) == 0 && !retDic.containsKey("loginRetried")) {	// ステータスコードが0の場合(ログインに成功した時)
					retDic.put("loginRetried", Boolean.TRUE);
					retDic = downloadProductInner(retDic, downloadFile, productId, productURL, progressDialog);	// ダウンロードもう一回
					// The marker is removed after the retry, so the map returned to the caller
					// carries no trace of it.
					retDic.remove("loginRetried");
				} else {
					String message = (String)originalJsonDic.get("message");
					if (message != null) {
						retDic.put("errorMessage", message);
					}
				}
			} else {
				String message = (String)originalJsonDic.get("message");
				if (message != null) {
					retDic.put("errorMessage", message);
				}
			}
		} catch (Exception e) {
			CmLog.error(e, "[LbLibrarySheetTemplateManager] downloadProduct parse FAILED!!");
			retDic.put("errorMessage", e.getMessage());
		}

		return retDic;
	}

	/**
	 * True in three cases: no metadata exists for the id; the incoming updateDate is present and
	 * the stored update date is either missing or earlier; or the stored copy is a trial and the
	 * incoming one is not. Example: a stored trial with the same dates as a purchased download
	 * still returns true, while a part without updateDate that replaces no trial returns false.
	 */
	public boolean needUpdate(String entityId, Map<String, Object> jsonPartDic, boolean isTrial) {
		DmLibrarySheetTemplateMetaDataManager metaManager = DmLibrarySheetTemplateMetaDataManager.getInstance();
		DmLibrarySheetTemplateMetaData sheetTemplateMeta = (DmLibrarySheetTemplateMetaData)metaManager.getMetaData(entityId);
		if (sheetTemplateMeta == null) {
			CmLog.debug("[MMJLbLibrarySheetTemplateManager] needUpdate check sheetTemplateMeta : Not Found!");
			return true;
		} else {
			Date date = null;
			String updateDateStr = (String)jsonPartDic.get("updateDate");
			if (null != updateDateStr && updateDateStr.length() > 0) {
				date = TimeUtils.isoStringToDate(updateDateStr);
			}
			if ((date != null && (sheetTemplateMeta.getUpdate() == null || date.after(sheetTemplateMeta.getUpdate())))
					|| (sheetTemplateMeta.isTrial() && isTrial == false)
			) {// "updateDate"がデータベースの"update"より新しい時やトライアルからの移行時
					return true;
			}
		}
		return false;
	}

	/**
	 * Builds metadata for a downloaded template. The title comes from the product's "p_partsArray"
	 * entry with the same entityId, falling back to the part's own title map. A p_isFree of "0"
	 * makes the template not free; any other string makes it free. The download date and last
	 * access are both set to now.
	 */
	public DmLibrarySheetTemplateMetaData createLibraryDownloadSheetTemplateMetaData(Map<String, Object> jsonPartDic, Map<String, Object> productDic, boolean isTrial, String clientLocale) {
		DmLibrarySheetTemplateMetaDataManager metaManager = DmLibrarySheetTemplateMetaDataManager.getInstance();
		DmLibrarySheetTemplateMetaData sheetTemplateMeta = (DmLibrarySheetTemplateMetaData)metaManager.newMutableDataObject();

		Date now = new Date();
		Date createDate = null;
		Date updateDate = null;
		String title = null;
		String createDateStr = (String)jsonPartDic.get("createDate");
		if (createDateStr != null && createDateStr.length() > 0) {
			createDate = TimeUtils.isoStringToDate(createDateStr);
		}
		String updateDateStr = (String)jsonPartDic.get("updateDate");
		if (updateDateStr != null && updateDateStr.length() > 0) {
			updateDate = TimeUtils.isoStringToDate(updateDateStr);
		} else {
			updateDate = createDate;
		}
		
		String entityId = (String)jsonPartDic.get("entityId");

		List<Object> partsArray = (List)productDic.get("p_partsArray");
		for (Object partObject: partsArray) {
			Map<String, Object> jpDic = (Map<String, Object>)partObject;
			Object val = jpDic.get("entityId");
			if (entityId.equals(val)) {
				title = (String)jpDic.get("title");
				break;
			}
		}

		// テンプレートの場合タイトルのkeyが無い場合がある...
		if (title == null) {
			title = titleStringFromJsonPartDic(jsonPartDic, clientLocale);
		}

		sheetTemplateMeta.setType(META_TYPE_DOWNLOAD);
		sheetTemplateMeta.setName(title);

		if (createDate == null) {
			createDate = now; // 日付が含まれないものは現在日付としておく
		}
		sheetTemplateMeta.setCreate(createDate);
		sheetTemplateMeta.setUpdate(updateDate);
		sheetTemplateMeta.setLastAccess(now);
		sheetTemplateMeta.setUseDate(null);
		sheetTemplateMeta.setBookmarked(false);
		sheetTemplateMeta.setDownload(now);
		sheetTemplateMeta.setProductId((String)productDic.get("p_id"));
		sheetTemplateMeta.setProductName((String)productDic.get("p_title"));

		sheetTemplateMeta.setCreatorId((String)productDic.get("p_creatorID"));
		sheetTemplateMeta.setCreatorName((String)productDic.get("p_creatorName"));
		sheetTemplateMeta.setIsFree(!((String)productDic.get("p_isFree")).equals("0"));
		sheetTemplateMeta.setIsTrial(isTrial);
		return sheetTemplateMeta;
	}
	
	/**
	 * Counts template ids found for the product with the trial filter set to 0, passing a limit of
	 * 0 like the other id searches.
	 */
	public int searchSheetTemplateByProductId(String productId) {
		DmLibrarySheetTemplateSearchCondition condition = new DmLibrarySheetTemplateSearchCondition();

		condition.setProductId(productId);
		condition.setIsTrial(0);

		DmLibrarySheetTemplateMetaDataManager metaManager = DmLibrarySheetTemplateMetaDataManager.getInstance();
		List<String> result = metaManager.searchLibrarySheetTemplateId(condition, 0);
		return result.size();
	}
	/**
	 * Deletes each template whose metadata type matches, one at a time through
	 * deleteSheetTemplate, so each gets its own sync delete and file and thumbnail removal.
	 */
	private void _cleanupSheetTemplateByType(String type){
		DmLibrarySheetTemplateSearchCondition condition = new DmLibrarySheetTemplateSearchCondition();
		condition.setType(type);
		List<String> result = DmLibrarySheetTemplateMetaDataManager.getInstance().searchLibrarySheetTemplateId(condition, 0);
		CmLog.debug("[LbLibrarySheetTemplateManager] cleanupSheetTemplateByType: " + type + " count:" + result.size());
		for (String entityId : result) {
			deleteSheetTemplate(entityId);
		}
	}
	/**
	 * Called by setupSystemSheetTemplate on a version-up.
	 */
	public void cleanupSystemSheetTemplate() {
		_cleanupSheetTemplateByType(META_TYPE_SYSTEM);
	}
	public void cleanupDownloadSheetTemplate() {
		_cleanupSheetTemplateByType(META_TYPE_DOWNLOAD);
	}

	/**
	 * Deletes the templates matched by the trial filter -1, each through deleteSheetTemplate.
	 */
	public void cleanupTrialSheetTemplate() {
		DmLibrarySheetTemplateSearchCondition condition = new DmLibrarySheetTemplateSearchCondition();
		condition.setIsTrial(-1);
		List<String> result = DmLibrarySheetTemplateMetaDataManager.getInstance().searchLibrarySheetTemplateId(condition, 0);
		CmLog.debug("[LbLibrarySheetTemplateManager] cleanupTrialSheetTemplate : " + result.size());
		for (String entityId : result) {
			deleteSheetTemplate(entityId);
		}
	}

	/**
	 * "*" selects trial templates of every product, any other id restricts the search to that
	 * product, and null does nothing. Each matched template has its trial flag cleared and stored,
	 * and sync is queued only when that put succeeds. The try block wraps each id, so one failure
	 * does not stop the rest.
	 */
	public void purchaseTrialSheetTemplate(String productId) {
		if (productId == null) {
			return;
		}
		DmLibrarySheetTemplateSearchCondition condition = new DmLibrarySheetTemplateSearchCondition();
		if (!productId.equals("*")) {
			condition.setProductId(productId);
		}
		condition.setIsTrial(-1);
		DmLibrarySheetTemplateMetaDataManager metaManager = DmLibrarySheetTemplateMetaDataManager.getInstance();
		List<String> ids = metaManager.searchLibrarySheetTemplateId(condition, 0);

		for (String entityId : ids) {
			try {
				DmLibrarySheetTemplateMetaData itemMeta = (DmLibrarySheetTemplateMetaData)metaManager.getMetaData(entityId);
				if (itemMeta == null) {
					CmLog.debug("[LbLibrarySheetTemplateManager] purchaseTrialSheetTemplate : Not Found! " + entityId);
					continue;
				}
				itemMeta.setIsTrial(false);
				boolean result = metaManager.putMetaData(itemMeta);
				CmLog.debug("[LbLibrarySheetTemplateManager] purchaseTrialSheetTemplate : entityId=" + entityId + " ,result=" + result);
				if (result) {
					DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeSheetTemplate);
				}
			} catch (Exception e) {
				CmLog.error(e, "[LbLibrarySheetTemplateManager] :: ERROR updatepurchaseTrialSheetTemplate entityId:" + entityId);
			}
		}
	}
}
