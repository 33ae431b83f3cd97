/*
 * Collects the shared string keys, servlet paths, query templates, limits and enums that the lb
 * package uses to talk to the store server and to build page, product and part dictionaries. The
 * class holds no state and has no methods apart from those in LbPageType, whose int conversion
 * follows the enum's declaration order. LbDownloadUtil reads TIMEOUT_INTERVAL for both its
 * connection and socket timeouts.
 */
package com.zenvitec.lb;

//-----------------------------------------------------------------------------
//Lb共通定数定義
//-----------------------------------------------------------------------------
public class LbConstants {
	// 本を入手の動作モード.
	public enum DownloadMode {
		/**
		 * Purchase, Trial, Download and AlreadyPurchased carry no value or behaviour of their own,
		 * so callers work with the constant itself.
		 */
		Purchase,
		Trial,
		Download,
		AlreadyPurchased,
	}

	// Store用データの取得状況.
	public enum StorePageStatus {
		/**
		 * Nine states; INDEX_DATA_COMPLETED is declared last, after the failure and maintenance
		 * states, so comparing ordinals will not place it between INDEX_DATA_REQUESTING and
		 * PAGE_DATA_REQUESTING.
		 */
		SERVER_MAINTENANCE_CHECKING,
		INDEX_DATA_REQUESTING,
		PAGE_DATA_REQUESTING,
		PAGE_DATA_COMPLETED,
		PAGE_DATA_NOTHING,
		INDEX_REQUEST_FAILED,
		PAGE_REQUEST_FAILED,
		SERVER_MAINTENANCE,
		INDEX_DATA_COMPLETED,
	}

	//-----------------------------------------------------------------------------
	//データライブラリ関連の定数定義
	//-------------------------------------------------------------------------------
	// ライブラリのインデックスの種類
	public static final String LIBRARY_INDEX_USER  = "index_user";
	public static final String LIBRARY_INDEX_SYSTEM = "index_system";
	public static final String LIBRARY_INDEX_DOWNLOAD = "index_download";
	public static final String LIBRARY_INDEX_BOOKMARK = "index_bookmark";
	
	//ライブラリの各インデックス中のコンテンツのtypeの種類
	public static final String LIBRARY_CONTENTS_FILE_TYPE_SHEETTEMPLATE = "sheettemplate";
	/**
	 * Types are compared as exact lowercase strings; BGIMAGE_THUMBNAIL is its own value and not
	 * BGIMAGE with a suffix added.
	 */
	public static final String LIBRARY_CONTENTS_FILE_TYPE_DOCUMENTTEMPLATE = "documenttemplate";
	public static final String LIBRARY_CONTENTS_FILE_TYPE_ITEM = "item";
	public static final String LIBRARY_CONTENTS_FILE_TYPE_INDEX = "index";
	public static final String LIBRARY_CONTENTS_FILE_TYPE_BGIMAGE = "bgimage";
	public static final String LIBRARY_CONTENTS_FILE_TYPE_BGIMAGE_THUMBNAIL = "bgimagethumb";
	
	/** 表示する表紙画像の最大数 */
	public static final int LIBRARY_BGIMAGE_MAX_DISP_COUNT = Integer.MAX_VALUE;
	/** 表示するノートのの最大数 */
	public static final int LIBRARY_NOTE_MAX_DISP_COUNT = Integer.MAX_VALUE;
	/** 表示するシートの最大数 */
	public static final int LIBRARY_SHEET_MAX_DISP_COUNT = Integer.MAX_VALUE;
	/** 表示する素材単体文書の最大数 */
	public static final int LIBRARY_ITEM_MAX_DISP_COUNT = Integer.MAX_VALUE;
	/** ライブラリの履歴一覧に取り込むノート(のコンテンツID)の最大数 */
	public static final int LIBRARY_NOTE_MAX_HISTORY_COUNT = 12;
	/** ライブラリの履歴一覧に取り込む素材(のコンテンツID)の最大数 */
	public static final int LIBRARY_ITEM_MAX_HISTORY_COUNT = 30;
	/** ライブラリの履歴一覧に取り込むシート(のコンテンツID)の最大数 */
	public static final int LIBRARY_SHEET_MAX_HISTORY_COUNT = 12;
	
	// ファイルパッケージ画面関連
	public static final int STORE_CONTENT_TYPE_ITEM = 1;
	/**
	 * Item, sheet and note codes are 1, 2 and 16, each a distinct power of two, so no two of them
	 * share a bit.
	 */
	public static final int STORE_CONTENT_TYPE_SHEET = 2;
	public static final int STORE_CONTENT_TYPE_NOTE = 16;
	
	/**
	 * URL_STORE has no leading slash while URL_MMJEDITOR2 starts with one, which matters when
	 * either is concatenated to a base URL.
	 */
	public static final String URL_STORE = "store";
	public static final String URL_MMJEDITOR2 = "/mmjeditor2";
	
	public static final String PRODUCT_INDEX_FILE_NAME = "index.dat";
	
	/**
	 * Sixty seconds in milliseconds (60 * 1000 = 60000); LbDownloadTask casts it to int.
	 */
	public static final long TIMEOUT_INTERVAL = 60 * 1000;
	
	/**
	 * Pages are identified by ordinal: intValue() and valueOf(int) convert both ways, so inserting
	 * or reordering a member renumbers every later one.
	 */
	public enum LbPageType {
		LbPageType_HISTORY,
		LbPageType_BOOKMARK,
		LbPageType_USER,
		LbPageType_SYSTEM,
		LbPageType_DOWNLOAD,
		LbPageType_STORE,
		/**
		 * LbPageType_MAX has ordinal 6 but is not last; EXTENSION (7) and UNKNOWN (8) follow it,
		 * so the enum has nine members and MAP.length is 9.
		 */
		LbPageType_MAX,
		LbPageType_EXTENSION,
		LbPageType_UNKNOWN;
		/**
		 * values() returns a fresh array on each call, so it is cached once here for valueOf(int).
		 */
		private final static LbPageType[] MAP = values();
		public int intValue() { return ordinal(); }
		/**
		 * Overloads the built-in valueOf(String) with an int lookup; for example valueOf(2) gives
		 * LbPageType_USER and valueOf(7) gives LbPageType_EXTENSION.
		 */
		public static LbPageType valueOf(int value) {
			// Out-of-range input never throws: -1, or 9 and above, falls back to
			// LbPageType_UNKNOWN, whose own ordinal 8 maps back to itself.
			if( value < 0 || MAP.length <= value){
				return LbPageType_UNKNOWN;
			}
			return MAP[value];
		}
	}
	
	/**
	 * PAGEDIC_KEY_TYPE holds the same string as PARTDIC_KEY_TYPE, and PAGEDIC_KEY_PRODUCTURL the
	 * same as PRODUCTDIC_KEY_URL, so those pairs collide if put into one map.
	 */
	public static final String PAGEDIC_KEY_TYPE = "type";
	public static final String PAGEDIC_KEY_STORE_PAGE_FORMAT = "g_pageFormat";
	public static final String PAGEDIC_KEY_STORE_PAGE_URL = "g_pageURL";
	public static final String PAGEDIC_KEY_STORE_PAGE_ID = "g_pageId";
	public static final String PAGEDIC_KEY_STORE_PAGE_TITLE = "g_pageTitle";
	public static final String PAGEDIC_KEY_STORE_STATUS = "g_pageStatus";
	public static final String PAGEDIC_KEY_STORE_PRODUCTSARRAY = "g_productsArray";
	public static final String PAGEDIC_KEY_PRODUCTURL = "productURL";
	public static final String PAGEDIC_KEY_PARTSARRAY = "partsArray";
	
	public static final String PRODUCTDIC_KEY_URL = "productURL";
	public static final String PRODUCTDIC_KEY_ITEMID = "p_itemId";
	public static final String PRODUCTDIC_KEY_ID = "p_id";
	/**
	 * Ends in capital ID while JSON_KEY_GETPAGE_PRODUCT_CREATORID ends in Id, so a value read from
	 * the server JSON must be stored under this key rather than the JSON one.
	 */
	public static final String PRODUCTDIC_KEY_CREATORID = "p_creatorID";
	public static final String PRODUCTDIC_KEY_TITLE = "p_title";
	public static final String PRODUCTDIC_KEY_CREATORNAME = "p_creatorName";
	public static final String PRODUCTDIC_KEY_COMMENT = "p_comment";
	public static final String PRODUCTDIC_KEY_ISFREE = "p_isFree";
	public static final String PRODUCTDIC_KEY_PARTSARRAY = "p_partsArray";
	/**
	 * The tmp_ prefix keeps these two keys apart from the p_ keys that match server field names.
	 */
	public static final String PRODUCTDIC_KEY_TEMP_CARTICON = "tmp_cartIcon";
	public static final String PRODUCTDIC_KEY_TEMP_CARTLABEL = "tmp_cartLabel";
	
	public static final String PARTDIC_KEY_ENTITYID = "entityId";
	public static final String PARTDIC_KEY_TITLE = "title";
	public static final String PARTDIC_KEY_IMAGEPATH = "imagePath";
	public static final String PARTDIC_KEY_UNCOMPATIBLE = "unCompatible";
	public static final String PARTDIC_KEY_TYPE = "type";
	public static final String PARTDIC_KEY_ISTRIAL = "isTrial";
	public static final String PARTDIC_KEY_LINKJUMP_LINKOBJ = "jump_linkobj";
	public static final String PARTDIC_KEY_LINKJUMP_TITLE = "jump_title";
	public static final String PARTDIC_KEY_LINKJUMP_TYPE = "linkjump_type";

	public static final String VALID_RESPONSE_VERSION = "1.0";
	
	public static final String SERVLET_LOGIN = "/Login";
	public static final String PARAM_LOGIN = "?id=guest&pass=";
	public static final String PARAM_LOGIN_PASSWORD = "";
	public static final String JSON_KEY_RESULT = "result";
	
	public static final String SERVLET_GETALLPAGES = "/GetAllPages";
	/**
	 * A String.format template taking one integer; with 5 it yields ?pageType=5.
	 */
	public static final String PARAM_GETALLPAGES = "?pageType=%d";
	public static final String JSON_KEY_GETALLPAGES_PAGES = "pages";
	public static final String JSON_KEY_GETALLPAGES_PAGE_TYPE = "pageType";
	public static final String JSON_KEY_GETALLPAGES_PAGE_ID = "pageID";
	public static final String JSON_KEY_GETALLPAGES_PAGE_FORMAT = "pageFormat";
	public static final String JSON_KEY_GETALLPAGES_PAGE_TITLE = "pageTitle";
	public static final String JSON_KEY_GETALLPAGES_PAGE_URL = "pageURL";

	public static final String SERVLET_PURCHASE = "/Purchase";
	/**
	 * Eleven %s slots filled in order from product to resolution; it begins with & instead of ?,
	 * so it can only follow a query string that already has its ?.
	 */
	public static final String PARAM_POST = "&product=%s&version=%s&clientLocale=%s&osLocale1=%s&osLocale2=%s&timezone=%s&os=%s&osVersion=%s&device=%s&network=%s&resolution=%s";
	public static final String PARAM_KEY_LOGINKEY = "key";
	public static final String PARAM_KEY_PRODUCT_IDS = "productIds";
	public static final String JSON_KEY_MESSAGE = "message";
	public static final String JSON_KEY_GETPAGE_PRODUCTS = "products";
	public static final String JSON_KEY_GETPAGE_PRODUCT_ID = "p_id";
	public static final String JSON_KEY_GETPAGE_PRODUCT_TITLE = "p_title";
	public static final String JSON_KEY_GETPAGE_PRODUCT_CREATORID = "p_creatorId";
	public static final String JSON_KEY_GETPAGE_PRODUCT_CREATORNAME = "p_creatorName";
	public static final String JSON_KEY_GETPAGE_PRODUCT_COMMENT = "p_comment";
	public static final String JSON_KEY_GETPAGE_PRODUCT_ISFREE = "p_isFree";
	public static final String JSON_KEY_GETPAGE_PRODUCT_URL = "p_URL";
	public static final String JSON_KEY_GETPAGE_PRODUCT_PARTS = "p_parts";
	/**
	 * Market keys start with m_ and sit apart from the p_ product keys of the same response.
	 */
	public static final String JSON_KEY_GETPAGE_MARKET_ITEM_ID = "m_itemID";
	public static final String JSON_KEY_GETPAGE_PRODUCT_MARKET = "p_market";
	public static final String JSON_KEY_GETPAGE_MARKET_STORE_ID = "m_storeID";
	public static final String JSON_KEY_GETPAGE_PART_ENTITYID = "entityId";
	public static final String JSON_KEY_GETPAGE_PART_TITLE = "title";
	public static final String JSON_KEY_GETPAGE_PART_THUMBNAILURL = "thumbnailURL";
	public static final String JSON_KEY_GETPAGE_PART_PRODUCTURL = "productURL";
	
	public static final String SERVLET_POSTRECEIPT = "/PostReceipt";
	/**
	 * Takes one string; with VALID_SOTORE_ID it yields ?storeId=GooglePlay.
	 */
	public static final String PARAM_POSTRECEIPT = "?storeId=%s";
	public static final String PARAM_KEY_RECEIPT = "receipt";
	public static final String PARAM_KEY_SUBS_PRODUCT_ID = "subsProductId";
	
	/**
	 * These keys share their strings with the GETPAGE and BGIMAGE_PKG keys, such as p_id, p_parts
	 * and entityId.
	 */
	public static final String JSON_KEY_PROCUCTINFO_ID = "p_id";
	public static final String JSON_KEY_PROCUCTINFO_PART_ID = "entityId";
	public static final String JSON_KEY_PROCUCTINFO_PART_TITLE = "title";
	public static final String JSON_KEY_PROCUCTINFO_PART_CREATEDATE = "createDate";
	public static final String JSON_KEY_PROCUCTINFO_PART_UPDATEDATE = "updateDate";
	public static final String JSON_KEY_PROCUCTINFO_PART_FILE = "partFile";
	public static final String JSON_KEY_PROCUCTINFO_PARTS = "p_parts";
	
	public static final String JSON_KEY_BGIMAGE_PKG_ID = "p_id";
	public static final String JSON_KEY_BGIMAGE_PKG_TYPE = "p_type";
	public static final String JSON_KEY_BGIMAGE_PKG_PARTS = "p_parts";
	public static final String JSON_KEY_BGIMAGE_PKG_PART_ID = "entityId";
	public static final String JSON_KEY_BGIMAGE_PKG_PART_KEYWORD = "keyword";
	public static final String JSON_KEY_BGIMAGE_PKG_PART_CREATEDATE = "createDate";
	public static final String JSON_KEY_BGIMAGE_PKG_PART_UPDATEDATE = "updateDate";
	public static final String JSON_KEY_BGIMAGE_PKG_PART_FILE = "imageFile";
	public static final String JSON_KEY_BGIMAGE_PKG_PART_FILE_THUMBNAIL = "thumbnailFile";
	/**
	 * These five keys use hyphens rather than camel case and must be looked up exactly as written.
	 */
	public static final String JSON_KEY_BGIMAGE_PKG_PART_REPEAT_TYPE = "repeat-type";
	public static final String JSON_KEY_BGIMAGE_PKG_PART_PRINT_WIDTH = "print-width";
	public static final String JSON_KEY_BGIMAGE_PKG_PART_PRINT_HEIGHT = "print-height";
	public static final String JSON_KEY_BGIMAGE_PKG_PART_PAPER_WIDTH = "paper-width";
	public static final String JSON_KEY_BGIMAGE_PKG_PART_PAPER_HEIGHT = "paper-height";
	public static final String JSON_KEY_BGIMAGE_PKG_PART_INDEX = "index";
	/**
	 * These are values rather than keys: the expected contents of the field named by
	 * JSON_KEY_BGIMAGE_PKG_TYPE.
	 */
	public static final String JSON_VALUE_BGIMAGE_PKG_TYPE_COVER = "cover";
	public static final String JSON_VALUE_BGIMAGE_PKG_TYPE_SHEET = "sheet";
	
	public static final String PARAM_KEY_PRODUCT_ID = "productId";
	public static final String JSON_VALUE_PROCUCTINFO_PART_TITLE_ALMIGHTY = "*";
	public static final String VALID_SOTORE_ID = "GooglePlay";
	public static final String JSON_KEY_VERSION = "version";
}
