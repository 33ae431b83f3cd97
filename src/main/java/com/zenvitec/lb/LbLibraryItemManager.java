/*
 * Singleton that keeps library items in step across three stores. Each item is a zipped part with
 * a manifest. The contents manager holds the part files and one LibraryIndex.xml per indexed page
 * type, the metadata manager holds the item records, and the thumbnail cache holds images taken
 * from each part. loadPageDataArray builds the page list as maps with "type" and "partsArray",
 * merging the saved index order with a metadata search. savePageDataArray writes that list back
 * one type at a time. Registering, deleting and updating items also queue sync records. Every
 * unzip or index write works in its own temporary directory, which is deleted when done.
 */
package com.zenvitec.lb;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.cv.xml.partmanifest.CvPartManifestDef;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmSortCondition;
import com.zenvitec.dm.impl.contents.DmLibraryItemContentsManager;
import com.zenvitec.dm.impl.contents.DmLibraryItemThumbnailsCacheManager;
import com.zenvitec.dm.impl.metadata.DmLibraryContentsSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryIndexXMLSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryItemMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryItemSearchCondition;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryItemMetaData;
import com.zenvitec.lb.LbConstants.LbPageType;
import com.zenvitec.lb.LbConstants.StorePageStatus;
import com.zenvitec.nt.NtLocale;
import com.zenvitec.nt.NtLocaleUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * LibraryItem(素材)データ管理クラス.
 * 
 * シングルトンオブジェクト。
 * アイテムの実体はパーツファイル(manifest.1.xml を持つ zip)で、
 * ファイルを DmLibraryItemContentsManager に、メタデータを DmLibraryItemMetaDataManager に登録する。
 */
public class LbLibraryItemManager {

	private static final String CONTENTS_FILE_TYPE_ITEM = LbConstants.LIBRARY_CONTENTS_FILE_TYPE_ITEM;
	private static final String CONTENTS_FILE_TYPE_INDEX = LbConstants.LIBRARY_CONTENTS_FILE_TYPE_INDEX;
	private static final String THUMBNAIL_FILE_NAME = "thumbnail";

	/**
	 * Values of the metadata type field; searchItems filters on them and itemTypeForDic maps them
	 * to page types.
	 */
	private final static String META_TYPE_USER = "user";
	private final static String META_TYPE_SYSTEM = "system";
	private final static String META_TYPE_DOWNLOAD = "download";

	/**
	 * Asset path of the bundled system item archive that setupSystemItem unpacks.
	 */
	private final static String SYSTEMITEM_FILE_NAME = "init/library/com.zenvitec.noteanytime.item.system001.product";
	/**
	 * Order in which loadPageDataArray joins the pages; LbPageType_MAX is not included.
	 */
	private final static LbPageType pageTypes[] = {LbPageType.LbPageType_HISTORY,
		LbPageType.LbPageType_BOOKMARK, LbPageType.LbPageType_USER, LbPageType.LbPageType_SYSTEM,
		LbPageType.LbPageType_DOWNLOAD, LbPageType.LbPageType_STORE};

	/**
	 * Fixed file name, which never clashes because every download or asset copy gets its own new
	 * temp directory.
	 */
	private final static String DOWNLOAD_TEMP_FILE = "download_lb_item.product";

	/**
	 * Created eagerly when the class loads; the private constructor keeps it the only instance.
	 */
	private static LbLibraryItemManager sharedInstance = new LbLibraryItemManager();

	public static LbLibraryItemManager getInstance() {
		return sharedInstance;
	}

	private LbLibraryItemManager() {
		super();
	}

	// PageDataArrayをロードする
	public List<Object> loadPageDataArray() {
		List<Object> array = new ArrayList<Object>();
		// History, Bookmark, User, System, Download, Store の順
		for (LbPageType type : pageTypes) {
			// History and Store are not read from index files. History is one page rebuilt from a
			// use-date search, and Store is a single placeholder page whose status starts at
			// maintenance checking.
			switch (type) {
			case LbPageType_HISTORY:
				array.addAll(createHistoryPageDataArray());
				break;
			case LbPageType_STORE:
				// Store用初期化データ
				array.add(createStoreInitPageData());
				break;
			default:
				array.addAll(loadPageDataArrayWithType(type));
				break;
			}
		}
		return array;
	}

	/**
	 * LibraryIndex.xml を持つタイプ(Bookmark, User, System, Download)のエントリIDを返す. 他は null.
	 */
	String libraryIndexEntityId(LbPageType type) {
		// Only these four types own an index file; History, Store and MAX give null.
		switch (type) {
		case LbPageType_BOOKMARK:
			return LbConstants.LIBRARY_INDEX_BOOKMARK;
		case LbPageType_USER:
			return LbConstants.LIBRARY_INDEX_USER;
		case LbPageType_SYSTEM:
			return LbConstants.LIBRARY_INDEX_SYSTEM;
		case LbPageType_DOWNLOAD:
			return LbConstants.LIBRARY_INDEX_DOWNLOAD;
		default:
			return null;
		}
	}

	// LbPageType_HISTORY、LbPageType_STORE以外のタイプのPageDataArrayをロードする
	@SuppressWarnings("unchecked")
	List<Object> loadPageDataArrayWithType(LbPageType type) {
		List<Object> pageDataArray = null;
		String entityId = libraryIndexEntityId(type);

		DmLibraryItemContentsManager manager = DmLibraryItemContentsManager.getInstance();
		// The saved index supplies the page layout and part order, and the metadata search below
		// supplies the actual items.
		if (manager.existsContentsData(entityId, CONTENTS_FILE_TYPE_INDEX)) {	// LibraryIndex.xmlがあったら読み込み
			String filePath = manager.getContentsFilePath(entityId, CONTENTS_FILE_TYPE_INDEX);
			if (filePath != null) {
				try {
					pageDataArray = LbLibraryIndexParser.parse(type, new File(filePath));
				}
				catch (Exception e) {
					CmLog.error(e, "[LbLibraryItemManager] :: ERROR parseIndexData");
				}
			}
		}
		// pageDataArray is still null after a missing index, a null path or a parse exception;
		// each case gets one empty page of the type.
		if (pageDataArray == null) {
			pageDataArray = new ArrayList<Object>();
			pageDataArray.add(createPageData(type));
		}

		// このタイプのアイテムを取得
		List<Object> contentsArray = searchItems(type);

		// Records whether any indexed part no longer has an item, so that empty pages are pruned
		// only in that case.
		boolean isDeadLink = false;
		for (Object pageObject: pageDataArray) {
			Map<String, Object> pageDic = (Map<String, Object>)pageObject;
			List<Object> partsArray = (List<Object>)pageDic.get("partsArray");
			// Walks backwards so that removing index i does not shift parts not yet visited. Each
			// matched part is replaced by a freshly built part map and removed from contentsArray
			// so it is not appended again. For example, an index [A, X] with items [A, B] yields
			// [A], X is dropped as dead, and B is appended below.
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

		// まだ不足してたら最初のページに追加する(パーツの数に上限はない)
		for (Object contentObject: contentsArray) {
			// Items the index does not mention are appended, in search order, to the end of the
			// first page.
			Map<String, Object> pageDic = (Map<String, Object>)pageDataArray.get(0);
			((List<Object>)pageDic.get("partsArray")).add(contentObject);
		}

		// dead linkを除去した結果、空のページがあれば除去
		if (isDeadLink) {
			// Walks backwards again so removal keeps the indexes valid. Any empty page is removed
			// here, including one that was already empty in the saved index.
			for (int index = pageDataArray.size() -1; index >= 0; index--) {
				Map<String, Object> pageDic = (Map<String, Object>)pageDataArray.get(index);
				if (((List<Object>)pageDic.get("partsArray")).size() == 0) {
					pageDataArray.remove(index);
				}
			}
			// すべてのページが除去された場合ダミーページを一つ生成しておく.
			if (pageDataArray.size() == 0) {
				// Keeps at least one page so the type is always represented in the result.
				pageDataArray.add(createPageData(type));
			}
		}
		return pageDataArray;
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> contentWithEntityId(String entityId, List<Object> contentsArray) {
		// Linear scan in which the first part whose entityId matches wins; null when none does.
		// entityId must not be null, since equals is called on it.
		for (Object contentObject: contentsArray) {
			Map<String, Object> content = (Map<String, Object>)contentObject;
			if (entityId.equals(content.get("entityId"))) {
				return content;
			}
		}
		return null;
	}

	// 与えられたPageDataArrayを保存する
	public void savePageDataArray(List<Object> pageDataArray) {
		// LbPageType_MAX is the save-all marker for the overload below.
		savePageDataArray(pageDataArray, LbPageType.LbPageType_MAX);
	}

	// 与えられたPageDataArrayのうち、特定のタイプのみ保存する(LbPageType_MAX は全タイプ)
	@SuppressWarnings("unchecked")
	public void savePageDataArray(List<Object> pageDataArray, LbPageType type) {
		// Only the four indexed types get buckets, so pages of any other type are skipped. With
		// MAX every bucket is written, even an empty one, which leaves an empty index for a type
		// that has no pages in the input.
		Map<LbPageType, List<Object>> arrayDic = new HashMap<LbPageType, List<Object>>();
		arrayDic.put(LbPageType.LbPageType_BOOKMARK, new ArrayList<Object>());
		arrayDic.put(LbPageType.LbPageType_USER, new ArrayList<Object>());
		arrayDic.put(LbPageType.LbPageType_SYSTEM, new ArrayList<Object>());
		arrayDic.put(LbPageType.LbPageType_DOWNLOAD, new ArrayList<Object>());

		for (Object pageObject: pageDataArray) {
			Map<String, Object> pageDic = (Map<String, Object>)pageObject;
			List<Object> obArray = arrayDic.get((LbPageType)pageDic.get("type"));
			if (obArray != null) {// LbPageType_historyやLbPageType_storeはnullが返ってくる
				obArray.add(pageDic);
			}
		}

		// ページのタイプごとに別のLibraryIndex.xmlに保存
		Iterator<LbPageType> iterator = arrayDic.keySet().iterator();
		while (iterator.hasNext()) {
			LbPageType targetType = iterator.next();
			// A specific type saves only its own bucket, and a type without a bucket, such as
			// History, saves nothing. HashMap key order is not fixed, so the order of the saves
			// varies.
			if (type == LbPageType.LbPageType_MAX || type == targetType) {
				savePageDataArrayExec(arrayDic.get(targetType), targetType);
			}
		}
	}

	boolean savePageDataArrayExec(List<Object> array, LbPageType type) {
		CmLog.debug("[LbLibraryItemManager] save PageDataArray type: " + type);

		boolean ret = false;
		String entityId = libraryIndexEntityId(type);

		File tempDir = null;
		try {
			// The index is built in a scratch file and then handed to the contents manager, so a
			// failure inside LbLibraryIndexParser.save happens before the stored index is touched.
			tempDir = createTempDirectory();
			if (tempDir == null) {
				return false;
			}
			File tempFile = new File(tempDir, "index.xml");
			LbLibraryIndexParser.save(array, tempFile);
			ret = DmLibraryItemContentsManager.getInstance().writeContentsDataFromFile(tempFile, entityId, CONTENTS_FILE_TYPE_INDEX);
			// Sync is queued only after the write succeeds.
			if (ret) {
				// LibraryIndex.xmlが更新された場合即同期対象に登録する
				DmLibraryIndexXMLSyncDataManager.getInstance().putIndexXMLSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeItem);
			}
		}
		catch (Exception e) {
			CmLog.error(e, "[LbLibraryItemManager] :: ERROR save PageDataArray write type=" + type);
			ret = false;
		} finally {
			// The scratch directory is removed on every path, including after an exception.
			CmUtils.deleteDirOrFile(tempDir);
		}
		return ret;
	}

	// 指定タイプの空のPageDataを生成する
	Map<String, Object> createPageData(LbPageType type) {
		// Each call makes a new map and list, so pages can be filled independently.
		Map<String, Object> pageDic = new HashMap<String, Object>();
		pageDic.put("type", type);
		pageDic.put("partsArray", new ArrayList<Object>());
		return pageDic;
	}

	// LbPageType_historyのPageDataArrayを生成する.
	@SuppressWarnings("unchecked")
	List<Object> createHistoryPageDataArray() {
		// History is never saved to an index; it is always a single page filled from the use-date
		// search.
		List<Object> pageDataArray = new ArrayList<Object>();
		Map<String, Object> pageDic = createPageData(LbPageType.LbPageType_HISTORY);
		pageDataArray.add(pageDic);
		((List<Object>)pageDic.get("partsArray")).addAll(searchItems(LbPageType.LbPageType_HISTORY));
		return pageDataArray;
	}

	// LbPageType_storeの初期PageDataを生成する.
	Map<String, Object> createStoreInitPageData() {
		// Unlike other pages it has no partsArray; its state is carried in g_pageStatus.
		Map<String, Object> pageDic = new HashMap<String, Object>();
		pageDic.put("type", LbPageType.LbPageType_STORE);
		pageDic.put("g_pageStatus", StorePageStatus.SERVER_MAINTENANCE_CHECKING);
		return pageDic;
	}

	/**
	 * ページのタイプの検索条件で探したアイテムの、part構造データのリストを返す.
	 * 
	 * History は使用日の新しい順(最大 LIBRARY_ITEM_MAX_HISTORY_COUNT 件)、Bookmark・User・System は登録日順、
	 * Download はダウンロード日順。
	 */
	List<Object> searchItems(LbPageType type) {
		List<Object> array = new ArrayList<Object>();
		try {
			DmLibraryItemSearchCondition condition = new DmLibraryItemSearchCondition();
			DmSortCondition sort = new DmSortCondition();
			// limit is set only for History; other types pass 0, and the default branch returns an
			// empty list for Store and MAX.
			int limit = 0;
			switch (type) {
			case LbPageType_HISTORY:
				condition.setUseDateIsNotNULL(DmLibraryItemSearchCondition.BOOL3_TRUE);
				sort.setSortKey("useDate");
				sort.setAscending(false);
				limit = LbConstants.LIBRARY_ITEM_MAX_HISTORY_COUNT;
				break;
			case LbPageType_BOOKMARK:
				condition.setBookmarked(DmLibraryItemSearchCondition.BOOL3_TRUE);
				sort.setSortKey("create");
				sort.setAscending(true);
				break;
			case LbPageType_USER:
				condition.setType(META_TYPE_USER);
				sort.setSortKey("create");
				sort.setAscending(true);
				break;
			case LbPageType_SYSTEM:
				condition.setType(META_TYPE_SYSTEM);
				sort.setSortKey("create");
				sort.setAscending(true);
				break;
			case LbPageType_DOWNLOAD:
				condition.setType(META_TYPE_DOWNLOAD);
				sort.setSortKey("download");
				sort.setAscending(true);
				break;
			default:
				return array;
			}
			// 同じ日付のものはentityId順
			DmSortCondition sortId = new DmSortCondition();
			sortId.setSortKey("entityId");
			sortId.setAscending(true);
			ArrayList<DmSortCondition> sortCondition = new ArrayList<DmSortCondition>();
			sortCondition.add(sort);
			sortCondition.add(sortId);
			condition.setSort(sortCondition);

			List<DmManagedObjectBase> result = DmLibraryItemMetaDataManager.getInstance().searchLibraryItem(condition, limit, null);
			CmLog.debug("[LbLibraryItemManager] searchItems type=%s result:%d", type, Integer.valueOf(result != null ? result.size() : 0));
			// A null result is treated as no items.
			if (result != null) {
				for (DmManagedObjectBase meta: result) {
					array.add(createPartDic((DmLibraryItemMetaData)meta));
				}
			}
		}
		catch (Exception e) {
			// Any failure is logged, and the parts built so far are returned, possibly an empty
			// list.
			CmLog.error(e, "[LbLibraryItemManager] :: ERROR searchItems");
		}
		return array;
	}

	/**
	 * アイテムのメタデータから part構造データの Mapを返す.
	 * サムネイルが存在しない場合はその場で更新する.
	 * 
	 * return : {"entityId", "type"(LbPageType_USER|SYSTEM|DOWNLOAD), "imagePath"(サムネイルの絶対パス),
	 *           "isTrial", "title", "unCompatible"}
	 */
	public Map<String, Object> createPartDic(DmLibraryItemMetaData itemMeta) {
		String entityId = itemMeta.getEntityId();
		DmLibraryItemThumbnailsCacheManager thumbManager = DmLibraryItemThumbnailsCacheManager.getInstance();
		// A missing thumbnail is generated on demand by unzipping the part. imagePath is set from
		// the cache path whether or not that succeeds.
		if (!thumbManager.existsCacheData(entityId, THUMBNAIL_FILE_NAME)) {
			updateThumbnail(entityId);
		}

		Map<String, Object> ret = new HashMap<String, Object>();
		ret.put("entityId", entityId);
		// Null when the stored type is not user, system or download.
		ret.put("type", itemTypeForDic(itemMeta.getType()));
		ret.put("imagePath", itemThumbnailPath(entityId));
		ret.put("isTrial", itemMeta.isTrial());
		ret.put("title", itemMeta.getName());
		ret.put("unCompatible", false);
		return ret;
	}

	LbPageType itemTypeForDic(String type) {
		// Maps the stored strings "user", "system" and "download" to their page types; anything
		// else gives null.
		return type.equals(META_TYPE_USER) ? LbPageType.LbPageType_USER :
			(type.equals(META_TYPE_SYSTEM) ? LbPageType.LbPageType_SYSTEM :
			(type.equals(META_TYPE_DOWNLOAD) ? LbPageType.LbPageType_DOWNLOAD : null));
	}

	/**
	 * エントリID(entityId)からアイテムファイルを返す.
	 */
	public File getLibraryItemFile(String entityId) {
		File ret = null;
		try {
			// A null path makes new File throw, and the catch turns that, like any other failure,
			// into a null return. A returned File may not exist, which is why existsItem checks
			// it.
			String filePath = DmLibraryItemContentsManager.getInstance().getContentsFilePath(entityId, CONTENTS_FILE_TYPE_ITEM);
			CmLog.debug("[LbLibraryItemManager] read content entityId: %s filePath: %s", entityId, filePath);
			ret = new File(filePath);
		}
		catch (Exception e) {
			CmLog.error(e, "[LbLibraryItemManager] :: ERROR read content filePath entityId: " + entityId);
		}
		return ret;
	}

	/**
	 * エントリID(entityId)からアイテムファイルが存在するか返す.
	 */
	public boolean existsItem(String entityId) {
		File file = getLibraryItemFile(entityId);
		return (file == null ? false : file.exists());
	}

	public DmLibraryItemMetaData itemMetaData(String entityId) {
		DmLibraryItemMetaData metaData = null;
		try {
			// Null both when no record exists and when the read throws.
			metaData = (DmLibraryItemMetaData)DmLibraryItemMetaDataManager.getInstance().getMetaData(entityId);
			CmLog.debug("[LbLibraryItemManager] itemMetaData read entityId: " + entityId + ": " + (metaData != null));
		}
		catch (Exception e) {
			CmLog.error(e, "[LbLibraryItemManager] :: ERROR itemMetaData read entityId:" + entityId);
		}
		return metaData;
	}

	String itemThumbnailPath(String entityId) {
		try {
			return DmLibraryItemThumbnailsCacheManager.getInstance().getCacheFilePath(entityId, THUMBNAIL_FILE_NAME);
		}
		catch (Exception e) {
			CmLog.error(e, "[LbLibraryItemManager] :: ERROR itemThumbnailPath read entityId:" + entityId);
			return null;
		}
	}

	/**
	 * アイテムの登録（更新）.
	 * 
	 * ファイルをContentsManager内に、MetaDataをMetaDataManager内に登録する.
	 * エントリID（entityId）は生成済みのものが渡される事. itemFile は成否に関わらず削除される.
	 * 
	 * @param isUpdate				更新ならtrue(ブックマークと使用日を引き継ぐ)
	 * @return						成功ならtrue
	 */
	public boolean registerLibraryItemFromFile(File itemFile, DmLibraryItemMetaData itemMeta, String entityId, boolean isUpdate) {
		// まず、ファイルを登録
		try {
			// The file is written first and the metadata second. If the metadata step fails,
			// cleanContent removes the new file, so no record is left pointing at a missing file.
			if (!DmLibraryItemContentsManager.getInstance().writeContentsDataFromFile(itemFile, entityId, CONTENTS_FILE_TYPE_ITEM)) {
				return false;
			}
		}
		catch (Exception e) {
			CmLog.error(e, "[LbLibraryItemManager] :: ERROR register Content:");
			return false;
		}
		finally {
			CmUtils.deleteDirOrFile(itemFile);
		}

		// 次に、メタデータを登録
		try {
			// The id is set before copyMetaData, which reads the previous record under the same id
			// and puts its bookmark and use date over the new values.
			itemMeta.setEntityId(entityId);
			if (isUpdate) {
				copyMetaData(itemMeta, entityId);
			}
			if (!DmLibraryItemMetaDataManager.getInstance().putMetaData(itemMeta)) {
				// MetaDataが登録できなかったらファイルも削除
				cleanContent(entityId);
				return false;
			}
		}
		catch (Exception e) {
			CmLog.error(e, "[LbLibraryItemManager] :: ERROR register MetaData: ");
			cleanContent(entityId);
			return false;
		}

		// 最後にサムネイル登録(結果は登録の成否に影響しない)
		updateThumbnail(entityId);
		return true;
	}

	/**
	 * パーツファイルをマイアイテム(type "user")として新しいエントリIDで登録し、同期対象にする.
	 * 名前はパーツのタイトル. partFile は成否に関わらず削除される.
	 */
	public boolean registerLibraryMyItemFromFile(File partFile) {
		// Each call takes a fresh root id, so registering the same part twice creates two items.
		String entityId = CmLocalIdManager.getInstance().generateRootId(DmLibraryItemContentsManager.CONTENTS_TYPE_LIBRARY_ITEM);

		DmLibraryItemMetaData itemMeta = (DmLibraryItemMetaData)DmLibraryItemMetaDataManager.getInstance().newMutableDataObject();
		Date now = new Date();
		String title = null;
		// The manifest is read in a temp dir that readPartManifest deletes itself. If reading
		// fails, title stays null and the name becomes empty.
		Element manifest = readPartManifest(partFile, null);
		if (manifest != null) {
			Element titleElem = XmlUtils.Incoming.getChildElementByName(manifest, CvPartManifestDef.ELEMENT_TITLE, CvPartManifestDef.NAMESPACE_URI);
			if (titleElem != null) {
				title = titleElem.getTextContent();
			}
		}
		itemMeta.setType(META_TYPE_USER);
		itemMeta.setName(title != null ? title : "");
		itemMeta.setCreate(now);
		itemMeta.setUpdate(now);
		itemMeta.setLastAccess(now);
		itemMeta.setUseDate(null);
		itemMeta.setBookmarked(false);
		itemMeta.setDownload(null);
		itemMeta.setProductId(null);
		itemMeta.setProductName(null);
		itemMeta.setCreatorId(null);
		itemMeta.setCreatorName(null);
		itemMeta.setIsFree(true);
		itemMeta.setIsTrial(false);

		boolean ret = registerLibraryItemFromFile(partFile, itemMeta, entityId, false);
		CmLog.debug("[LbLibraryItemManager] registerLibraryMyItemFromFile entityId=" + entityId + " result=" + ret);
		// Sync is queued only for a successful registration.
		if (ret) {
			DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeItem);
		}
		return ret;
	}

	void cleanContent(String entityId) {
		try {
			// Failures are only logged, so the caller's own result stands.
			DmLibraryItemContentsManager.getInstance().deleteContentsData(entityId, CONTENTS_FILE_TYPE_ITEM);
			CmLog.debug("[LbLibraryItemManager] cleanContent entityId:" + entityId);
		}
		catch (Exception e) {
			CmLog.error(e, "[LbLibraryItemManager] :: ERROR cleanContent entityId:" + entityId);
		}
	}

	// 更新の場合 使用日 お気に入り を引き継ぐ
	void copyMetaData(DmLibraryItemMetaData itemMeta, String entityId) {
		// Only the bookmark and use date carry over; the name, dates and every other field come
		// from the new itemMeta.
		DmLibraryItemMetaData prevMeta = (DmLibraryItemMetaData)DmLibraryItemMetaDataManager.getInstance().getMetaData(entityId);
		if (prevMeta == null) {
			CmLog.debug("[LbLibraryItemManager] copyMetaData target item : Not Found!");
		}
		else {
			itemMeta.setBookmarked(prevMeta.isBookmarked());
			itemMeta.setUseDate(prevMeta.getUseDate());
		}
	}

	/**
	 * パーツファイルを一時ディレクトリに展開して manifest 要素を返す. 失敗なら null.
	 * dir が null なら一時ディレクトリを作って読み終えたら消す.
	 */
	Element readPartManifest(File partFile, File dir) {
		// When dir is given, the caller owns it and the extracted files are kept; updateThumbnail
		// relies on this to copy the image afterwards.
		File tempDir = (dir != null) ? dir : createTempDirectory();
		if (tempDir == null) {
			return null;
		}
		try {
			// Any import result other than Success gives null.
			if (CvResult.Import.Success != CvZippedXMLConvertUtils.uncompressDocumentNoCkeckAsync(partFile, tempDir, null)) {
				return null;
			}
			File manifestFile = new File(tempDir, CvZippedXMLConvertUtils.ROOT_MANIFEST_FILENAME);
			if (!manifestFile.exists()) {
				return null;
			}
			Document doc = XmlUtils.loadXMLFile(manifestFile);
			// Returns the manifest element in the part manifest namespace, or null when the
			// document has none.
			return XmlUtils.Incoming.getChildElementByName(doc, CvPartManifestDef.ELEMENT_MANIFEST, CvPartManifestDef.NAMESPACE_URI);
		}
		catch (Exception e) {
			CmLog.error(e, "[LbLibraryItemManager] part manifest read failed. " + partFile);
			return null;
		}
		finally {
			// Only a directory created here is deleted.
			if (dir == null) {
				CmUtils.deleteDirOrFile(tempDir);
			}
		}
	}

	/**
	 * アイテムファイル(パーツ)の manifest が指すサムネイル画像をキャッシュに登録する.
	 */
	boolean updateThumbnail(String entityId) {
		boolean updated = false;
		// This method owns the temp dir and hands it to readPartManifest, so the extracted image
		// is still there when it is copied to the cache.
		File tempDir = createTempDirectory();
		if (tempDir == null) {
			return false;
		}
		try {
			File partFile = getLibraryItemFile(entityId);
			Element manifest = (partFile != null && partFile.exists()) ? readPartManifest(partFile, tempDir) : null;
			if (manifest != null) {
				Element thumbElem = XmlUtils.Incoming.getChildElementByName(manifest, CvPartManifestDef.ELEMENT_THUMBNAIL, CvPartManifestDef.NAMESPACE_URI);
				// ref is a path relative to the extracted part. DOM getAttribute returns an empty
				// string for an absent attribute, and isEmpty catches that as well as null.
				String ref = (thumbElem != null) ? thumbElem.getAttribute(CvPartManifestDef.ATTR_REF) : null;
				if (!XmlUtils.isEmpty(ref)) {
					updated = DmLibraryItemThumbnailsCacheManager.getInstance().writeCacheDataFromFile(new File(tempDir, ref), entityId, THUMBNAIL_FILE_NAME);
				}
			}
		}
		catch (Exception e) {
			CmLog.error(e, "[LbLibraryItemManager] updateThumbnail failed. id=" + entityId);
		}
		finally {
			CmUtils.deleteDirOrFile(tempDir);
		}
		// False for any failure; registerLibraryItemFromFile ignores this result.
		return updated;
	}

	/**
	 * エントリID(entityId)からアイテムファイル及びサムネイルを削除する.
	 * @param noSync	trueなら同期対象に登録しない
	 */
	public void deleteItem(String entityId, boolean noSync) {
		CmLog.debug("[LbLibraryItemManager] delete item entityId: " + entityId);
		try {
			// Deleting the metadata gates the rest: if no record was deleted, the file and
			// thumbnail stay and no sync is queued.
			boolean result = DmLibraryItemMetaDataManager.getInstance().deleteMetaData(entityId);
			CmLog.debug("[LbLibraryItemManager] delete item metadata : " + result);
			if (result) {
				if (!noSync) {
					// The delete sync record is queued before the file and thumbnail are removed.
					DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForDelete(entityId, DmLibraryType.LibraryTypeItem);
				}
				DmLibraryItemContentsManager.getInstance().deleteContentsData(entityId, CONTENTS_FILE_TYPE_ITEM);
				DmLibraryItemThumbnailsCacheManager.getInstance().deleteCacheData(entityId, THUMBNAIL_FILE_NAME);
			}
		}
		catch (Exception e) {
			CmLog.error(e, "[LbLibraryItemManager] :: ERROR delete item entityId: " + entityId);
		}
	}

	/**
	 * メタデータを読み、changer で変更して保存し、保存できたら同期対象に登録する.
	 */
	interface IMetaDataChanger {
		/**
		 * Edits the loaded record in place; updateItem saves that same object afterwards.
		 */
		void change(DmLibraryItemMetaData itemMeta);
	}

	void updateItem(String entityId, String what, IMetaDataChanger changer) {
		// what only labels the log lines.
		CmLog.debug("[LbLibraryItemManager] update " + what + " of item entityId: " + entityId);
		try {
			DmLibraryItemMetaDataManager metaManager = DmLibraryItemMetaDataManager.getInstance();
			DmLibraryItemMetaData itemMeta = (DmLibraryItemMetaData)metaManager.getMetaData(entityId);
			// A missing record is a silent no-op, with nothing saved or queued.
			if (itemMeta == null) {
				CmLog.debug("[LbLibraryItemManager] update " + what + " of item : Not Found!");
				return;
			}
			changer.change(itemMeta);
			boolean result = metaManager.putMetaData(itemMeta);
			CmLog.debug("[LbLibraryItemManager] update " + what + " of item : " + result);
			// Sync is queued only when the save succeeds.
			if (result) {
				DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeItem);
			}
		}
		catch (Exception e) {
			CmLog.error(e, "[LbLibraryItemManager] :: ERROR update " + what + " of item entityId: " + entityId);
		}
	}

	/**
	 * 最終利用日を更新する(History に並ぶ).
	 */
	public void updateItemUseDate(String entityId) {
		updateItem(entityId, "lastaccess", new IMetaDataChanger() {
			@Override
			public void change(DmLibraryItemMetaData itemMeta) {
				// Use date and last access get the same instant; History sorts on the use date.
				Date now = new Date();
				itemMeta.setUseDate(now);
				itemMeta.setLastAccess(now);
			}
		});
	}

	public void updateItemName(String entityId, final String name) {
		updateItem(entityId, "name", new IMetaDataChanger() {
			@Override
			public void change(DmLibraryItemMetaData itemMeta) {
				itemMeta.setName(name);
				itemMeta.setLastAccess(new Date());
			}
		});
	}

	public void updateItemBookmarked(String entityId, final boolean bookmarked) {
		updateItem(entityId, "bookmarked", new IMetaDataChanger() {
			@Override
			public void change(DmLibraryItemMetaData itemMeta) {
				itemMeta.setBookmarked(bookmarked);
				itemMeta.setLastAccess(new Date());
			}
		});
	}

	/**
	 * 一時ディレクトリを生成する. 失敗なら null.
	 */
	private synchronized static File createTempDirectory() {
		File workDir = null;
		try {
			// createTempFile reserves a unique name, and the file is then replaced by a directory
			// of that name. The class-level lock keeps callers in this class from interleaving
			// between the delete and the mkdir.
			workDir = File.createTempFile("lbItem", "", CmUtils.getTemporaryDataDirectory());
			try {
				CmUtils.deleteDirOrFile(workDir);
			} catch (Exception e) {}
			if (!workDir.mkdir()) {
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

	private void cleanupItemByType(String type, boolean noSync) {
		DmLibraryItemSearchCondition condition = new DmLibraryItemSearchCondition();
		condition.setType(type);
		// 0 is passed as the limit; the result must not be null, since size() is called on it.
		List<String> result = DmLibraryItemMetaDataManager.getInstance().searchLibraryItemId(condition, 0);
		CmLog.debug("[LbLibraryItemManager] cleanupItemByType: " + type + " count:" + result.size());
		for (String entityId : result) {
			// Each deletion goes through deleteItem, so noSync decides whether it is queued for
			// sync.
			deleteItem(entityId, noSync);
		}
	}

	/**
	 * アセットのシステムアイテムを登録する.
	 * @param isVersionUp	trueなら既存のシステムアイテムを消してから登録し直す
	 * @param noSync		trueなら登録・削除を同期対象にしない
	 */
	@SuppressWarnings("unchecked")
	public boolean setupSystemItem(boolean isVersionUp, boolean noSync) {
		if (isVersionUp) {
			// On version up, every existing system item is deleted first, so items no longer in
			// the new archive disappear.
			cleanupItemByType(META_TYPE_SYSTEM, noSync);
		}

		// リソースの言語を取得
		String clientLocale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());

		Map<String, Object> retProductDic = parseSystemItem(SYSTEMITEM_FILE_NAME);
		if (retProductDic == null) {
			return false;
		}

		Map<String, Object> jsonDic = (Map<String, Object>)retProductDic.get("jsonDic");
		// From here this method owns tempDir and deletes it in finally.
		File tempDir = (File)retProductDic.get("tempDir");

		// Stays true unless some part fails. A failure does not stop the loop, so the remaining
		// parts are still registered.
		boolean ret = true;
		try {
			String productId = (String)jsonDic.get("p_id");
			List<Object> partsArray = (List<Object>)jsonDic.get("p_parts");
			for (Object partObject: partsArray) {
				Map<String, Object> jsonPartDic = (Map<String, Object>)partObject;
				String entityId = (String)jsonPartDic.get("entityId");
				File partFile = new File(tempDir, (String)jsonPartDic.get("partFile"));

				DmLibraryItemMetaData itemMeta = createLibrarySystemItemMetaData(jsonPartDic, productId, clientLocale);
				// Entity ids come from the archive's index rather than being generated, so a
				// system item keeps the same id across setups. Each partFile is deleted by
				// registerLibraryItemFromFile.
				if (!registerLibraryItemFromFile(partFile, itemMeta, entityId, false)) {
					ret = false;
					CmLog.warn("[LbLibraryItemManager] item regist FAILED! entityId=" + entityId);
				} else if (!noSync) {
					DmLibraryContentsSyncDataManager.getInstance().putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeItem);
				}
			}
		}
		finally {
			CmUtils.deleteDirOrFile(tempDir);
		}
		return ret;
	}

	/**
	 * アセットのアーカイブを展開し、"jsonDic"(index.dat)と"tempDir"(展開先、呼び出し側で削除)を返す. 失敗なら null.
	 */
	Map<String, Object> parseSystemItem(String archiveFilePath) {
		// The asset is copied to a real file first because the unzip takes a File. On failure the
		// temp dir is deleted here; otherwise ownership passes to the caller through "tempDir".
		File tempDir = createTempDirectory();
		if (tempDir == null) {
			return null;
		}
		File downloadFile = new File(tempDir, DOWNLOAD_TEMP_FILE);
		if (!CmUtils.copyFileFromAsset(archiveFilePath, downloadFile)) {
			CmLog.error("[LbLibraryItemManager] archive copy error!");
			CmUtils.deleteDirOrFile(tempDir);
			return null;
		}
		Map<String, Object> jsonDic = readProductIndex(downloadFile, tempDir, null);
		if (jsonDic == null) {
			CmUtils.deleteDirOrFile(tempDir);
			return null;
		}
		Map<String, Object> ret = new HashMap<String, Object>();
		ret.put("jsonDic", jsonDic);
		ret.put("tempDir", tempDir);
		return ret;
	}

	/**
	 * 製品アーカイブを tempDir に展開して index.dat を読む. 失敗なら null.
	 */
	Map<String, Object> readProductIndex(File archiveFile, File tempDir, String productId) {
		// Unzips into a directory the caller owns; productId is used only in the log.
		if (CvResult.Import.Success != CvZippedXMLConvertUtils.uncompressDocumentNoCkeckAsync(archiveFile, tempDir, null)) {
			return null;
		}
		File file = new File(tempDir, LbConstants.PRODUCT_INDEX_FILE_NAME);
		if (!file.exists()) {
			CmLog.warn("[LbLibraryItemManager] product index file not found in zip. productId:" + productId);
			return null;
		}
		try {
			// CmJson turns the JSON text into nested maps, which callers cast.
			return CmJson.createMapFromJson(new JSONObject(CmUtils.readStringFromFile(file)));
		} catch (Exception e) {
			CmLog.error(e, "[LbLibraryItemManager] product index file dos'nt read...");
			return null;
		}
	}

	DmLibraryItemMetaData createLibrarySystemItemMetaData(Map<String, Object> jsonPartDic, String productId, String clientLocale) {
		DmLibraryItemMetaData itemMeta = (DmLibraryItemMetaData)DmLibraryItemMetaDataManager.getInstance().newMutableDataObject();
		Date now = new Date();
		// A missing update date falls back to the create date, and a missing create date falls
		// back to now. update stays null only when both are absent, and needUpdate then treats any
		// dated package as newer.
		Date createDate = dateFromJsonPartDic(jsonPartDic, "createDate");
		Date updateDate = dateFromJsonPartDic(jsonPartDic, "updateDate");
		if (updateDate == null) {
			updateDate = createDate;
		}

		itemMeta.setType(META_TYPE_SYSTEM);
		// May be null when the part has no title at all.
		itemMeta.setName(titleStringFromJsonPartDic(jsonPartDic, clientLocale));
		itemMeta.setCreate(createDate != null ? createDate : now); // 日付が含まれないものは現在日付としておく
		itemMeta.setUpdate(updateDate);
		itemMeta.setLastAccess(now);
		itemMeta.setUseDate(null);
		itemMeta.setBookmarked(false);
		itemMeta.setDownload(null);
		itemMeta.setProductId(productId);
		itemMeta.setProductName(null);
		itemMeta.setCreatorId(null);
		itemMeta.setCreatorName(null);
		itemMeta.setIsFree(true);
		itemMeta.setIsTrial(false);
		return itemMeta;
	}

	Date dateFromJsonPartDic(Map<String, Object> jsonPartDic, String key) {
		// Assumes a string value; a missing or empty value gives null.
		String dateStr = (String)jsonPartDic.get(key);
		if (dateStr != null && dateStr.length() > 0) {
			return TimeUtils.isoStringToDate(dateStr);
		}
		return null;
	}

	// jsonPartDic内のtitleから、clientLocale、"*"、"en" の順に見つかったタイトルを返す. なければ null.
	@SuppressWarnings("unchecked")
	String titleStringFromJsonPartDic(Map<String, Object> jsonPartDic, String clientLocale) {
		// title is either a plain string, returned as it is, or a map keyed by locale string. For
		// example, if the map lacks the client locale but has "*" and the en key, the "*" value is
		// returned.
		Object title = jsonPartDic.get("title");
		if (title instanceof Map) {
			Map<String, Object> titles = (Map<String, Object>)title;
			title = titles.get(clientLocale);
			if (title == null) {
				title = titles.get("*");
				if (title == null) {
					title = titles.get(NtLocaleUtils.localeStringFromLocale(NtLocale.en));
				}
			}
		}
		return (String)title;
	}

	// ========================================================================
	// ダウンロード用
	// ========================================================================

	/**
	 * 製品をダウンロードして展開する.
	 * 戻り値には常に "tempDir"(呼び出し側で削除)があり、index.dat を読めたら "jsonDic"、
	 * エラーメッセージがあれば "errorMessage" がある. 一時ディレクトリを作れなければ null.
	 */
	public Map<String, Object> downloadProduct(String productId, String productURL, final LbDownloadUtil.ILbDownloadUtilProgress progressDialog) {
		File tempDir = createTempDirectory();
		if (tempDir == null) {
			return null;
		}
		// REMOVE_EXISTING lets the download start from an empty file.
		File downloadFile = CmUtils.safeCreateFile(tempDir, DOWNLOAD_TEMP_FILE, CmUtils.CreationOption.REMOVE_EXISTING);
		CmLog.debug("[LbLibraryItemManager] download temp file path : " + downloadFile.getPath());

		Map<String, Object> retDic = new HashMap<String, Object>();
		// tempDir goes in first, so every return, failures included, gives the caller the
		// directory to delete.
		retDic.put("tempDir", tempDir);
		return downloadProductInner(retDic, downloadFile, productId, productURL, progressDialog);
	}

	protected Map<String, Object> downloadProductInner(Map<String, Object> retDic, File downloadFile, String productId, String productURL, final LbDownloadUtil.ILbDownloadUtilProgress progressDialog) {
		// Null download info means there is nothing to report, so only tempDir is returned.
		Map<String, Object> downloadInfo = LbDownloadUtil.downloadWithProgressDialog(productURL, downloadFile, progressDialog);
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
		// The content type decides, not the body: a JSON response is treated as a status reply
		// rather than the archive.
		if (LbDownloadUtil.checkContentType((Header[])downloadInfo.get("headers"), "application/json")) {	// JSONが返ってきた場合はログインし直して再試行
			return retryLogin(retDic, downloadFile, contents, productId, productURL, progressDialog);
		}

		// Switches the dialog to indeterminate, because readProductIndex passes no progress
		// callback while it unzips.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.setProgressBarIndeterminate(true);
			}
		});

		// A missing jsonDic means the unzip or index read failed, and the caller sees only
		// tempDir.
		Map<String, Object> jsonDic = readProductIndex(downloadFile, (File)retDic.get("tempDir"), productId);
		if (jsonDic != null) {
			retDic.put("jsonDic", jsonDic);
		}
		return retDic;
	}

	protected Map<String, Object> retryLogin(Map<String, Object> retDic, File downloadFile, byte[] oriContents, String productId, String productURL, final LbDownloadUtil.ILbDownloadUtilProgress progressDialog) {
		try {
			String oriJsonStr = new String(oriContents, "UTF-8");
			Map<String, Object> originalJsonDic = CmJson.createMapFromJson(new JSONObject(oriJsonStr));
			CmLog.debug("[LbLibraryItemManager] downloadProduct responce : " + oriJsonStr);

			String result = (String)originalJsonDic.get("result");
			String message = (String)originalJsonDic.get("message");
			// result is a numeric string. A non-numeric value throws, and the catch below reports
			// the exception message as errorMessage.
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
				String jsonStr = new String((byte[])loginInfo.get("contents"), "UTF-8");
				CmLog.debug("[LbLibraryItemManager] Retry login responce : " + jsonStr);
				result = (String)CmJson.createMapFromJson(new JSONObject(jsonStr)).get("result");
				// loginRetried prevents endless recursion. If the second download also gets JSON
				// and the login succeeds again, the flag is still set and the retry is skipped. So
				// at most one login-and-redownload happens per download.
				if (result != null && Integer.parseInt(result) == 0 && !retDic.containsKey("loginRetried")) {	// ステータスコードが0の場合(ログインに成功した時)
					retDic.put("loginRetried", Boolean.TRUE);
					retDic = downloadProductInner(retDic, downloadFile, productId, productURL, progressDialog);	// ダウンロードもう一回
					// The marker is removed so the returned map carries only the download result.
					retDic.remove("loginRetried");
					return retDic;
				}
			}
			// Reached when the status is not 1, when the login result is not 0, or when a retry
			// has already happened; the message from the first response becomes errorMessage.
			if (message != null) {
				retDic.put("errorMessage", message);
			}
		} catch (Exception e) {
			CmLog.error(e, "[LbLibraryItemManager] downloadProduct parse FAILED!!");
			retDic.put("errorMessage", e.getMessage());
		}
		return retDic;
	}

	/**
	 * 未登録、"updateDate"が登録済みの"update"より新しい、またはトライアルから製品版への移行なら true.
	 */
	public boolean needUpdate(String entityId, Map<String, Object> jsonPartDic, boolean isTrial) {
		DmLibraryItemMetaData itemMeta = (DmLibraryItemMetaData)DmLibraryItemMetaDataManager.getInstance().getMetaData(entityId);
		if (itemMeta == null) {
			CmLog.debug("[LbLibraryItemManager] needUpdate check itemMeta : Not Found!");
			return true;
		}
		Date date = dateFromJsonPartDic(jsonPartDic, "updateDate");
		// Without an updateDate in the part, only a trial-to-full change triggers an update. For
		// example, a stored trial item gives true for a full package even with the same date.
		return (date != null && (itemMeta.getUpdate() == null || date.after(itemMeta.getUpdate())))
				|| (itemMeta.isTrial() && !isTrial);
	}

	@SuppressWarnings("unchecked")
	public DmLibraryItemMetaData createLibraryDownloadItemMetaData(Map<String, Object> jsonPartDic, Map<String, Object> productDic, boolean isTrial, String clientLocale) {
		DmLibraryItemMetaData itemMeta = (DmLibraryItemMetaData)DmLibraryItemMetaDataManager.getInstance().newMutableDataObject();

		Date now = new Date();
		Date createDate = dateFromJsonPartDic(jsonPartDic, "createDate");
		Date updateDate = dateFromJsonPartDic(jsonPartDic, "updateDate");
		if (updateDate == null) {
			updateDate = createDate;
		}

		// 製品の"p_partsArray"のタイトルを優先する
		String entityId = (String)jsonPartDic.get("entityId");
		String title = null;
		// A title from the product's p_partsArray wins over the part's own title. entityId must
		// not be null, since equals is called on it.
		List<Object> partsArray = (List<Object>)productDic.get("p_partsArray");
		if (partsArray != null) {
			for (Object partObject: partsArray) {
				Map<String, Object> jpDic = (Map<String, Object>)partObject;
				if (entityId.equals(jpDic.get("entityId"))) {
					title = (String)jpDic.get("title");
					break;
				}
			}
		}
		if (title == null) {
			title = titleStringFromJsonPartDic(jsonPartDic, clientLocale);
		}

		itemMeta.setType(META_TYPE_DOWNLOAD);
		itemMeta.setName(title);
		itemMeta.setCreate(createDate != null ? createDate : now);
		itemMeta.setUpdate(updateDate);
		itemMeta.setLastAccess(now);
		itemMeta.setUseDate(null);
		itemMeta.setBookmarked(false);
		// The download date set here is what the Download page sorts on.
		itemMeta.setDownload(now);
		itemMeta.setProductId((String)productDic.get("p_id"));
		itemMeta.setProductName((String)productDic.get("p_title"));
		itemMeta.setCreatorId((String)productDic.get("p_creatorID"));
		itemMeta.setCreatorName((String)productDic.get("p_creatorName"));
		// "p_isFree" が "0" なら有償
		itemMeta.setIsFree(!"0".equals(productDic.get("p_isFree")));
		itemMeta.setIsTrial(isTrial);
		return itemMeta;
	}

	/**
	 * 製品IDの(トライアルでない)アイテムの数を返す.
	 */
	public int searchItemByProductId(String productId) {
		DmLibraryItemSearchCondition condition = new DmLibraryItemSearchCondition();
		condition.setProductId(productId);
		condition.setIsTrial(DmLibraryItemSearchCondition.BOOL3_FALSE);
		// Counts ids only, and trial items are excluded, so a product with only trial items gives
		// 0.
		return DmLibraryItemMetaDataManager.getInstance().searchLibraryItemId(condition, 0).size();
	}

	// ========================================================================
	// トライアル用
	// ========================================================================

	public void cleanupTrialItem() {
		DmLibraryItemSearchCondition condition = new DmLibraryItemSearchCondition();
		condition.setIsTrial(DmLibraryItemSearchCondition.BOOL3_TRUE);
		List<String> result = DmLibraryItemMetaDataManager.getInstance().searchLibraryItemId(condition, 0);
		CmLog.debug("[LbLibraryItemManager] cleanupTrialItem : " + result.size());
		for (String entityId : result) {
			// Passes noSync false, so every trial deletion is queued for sync.
			deleteItem(entityId, false);
		}
	}

	/**
	 * 製品ID("*"なら全製品)のトライアルアイテムを製品版にする.
	 */
	public void purchaseTrialItem(String productId) {
		if (productId == null) {
			return;
		}
		DmLibraryItemSearchCondition condition = new DmLibraryItemSearchCondition();
		// "*" leaves the product condition unset, so every trial item matches.
		if (!productId.equals("*")) {
			condition.setProductId(productId);
		}
		condition.setIsTrial(DmLibraryItemSearchCondition.BOOL3_TRUE);
		List<String> ids = DmLibraryItemMetaDataManager.getInstance().searchLibraryItemId(condition, 0);
		for (String entityId : ids) {
			// Each item is saved and queued for sync on its own, and a missing record skips only
			// that item.
			updateItem(entityId, "trial", new IMetaDataChanger() {
				@Override
				public void change(DmLibraryItemMetaData itemMeta) {
					itemMeta.setIsTrial(false);
				}
			});
		}
	}
}
