/*
 * Declares the fixed strings and two int limits the document manager shares: metadata key names
 * kept with each document, sort and search keys for documents and library entries, sync status
 * values and property names, sync progress event names with their parameter keys and action
 * values, and work-directory and file names. Every field is public static final and the
 * constructor is private, so the class serves only as a namespace. Each field is a compile-time
 * constant that Java copies into any class reading it, so changing a value needs those classes
 * recompiled too. Several groups reuse identical strings, noted beside them.
 */
package com.zenvitec.dm;

/**
 * 各種定数を定義します。
 *
 */
public class DmConstants {
	/**
	 * Only declared here, with no check attached; the limit of 64 takes effect only where other
	 * code compares a title length against it.
	 */
	public static final int    MMJDM_MAX_DOCUMENT_TITLE_LENGTH = 64;

	/**
	 * Upper-case "DOCUMENT", while the document type values further down are lower case; Java
	 * string equality is case-sensitive, so the two groups never match each other.
	 */
	public static final String MMJDM_DOCUMENT_ID_TYPE = "DOCUMENT";
	public static final String MMJDM_CONTENTS_EXT = "contents.bin";
	/**
	 * Like the title limit, a plain int of 10000 that constrains nothing by itself.
	 */
	public static final int    MMJDM_DOCUMENT_COUNT_MAX = 10000;
	// メタデータにMMJDMで固定で使うキー名 ここから
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_TITLE = "title";	// タイトル。文字列で格納。
	/**
	 * Same text as MMJDM_DOCUMENT_SEARCH_SORT_CREATE, MMJDM_SYNC_PROP_KEY_CREATE and the library
	 * create sort keys, so where these meet in one map or one comparison they are
	 * indistinguishable.
	 */
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_CREATE = "create";	//ドキュメントが作成された日時。long型にキャストされたミリセック値で格納。
	/**
	 * The value "update" is shared with the document and library update sort keys and with the
	 * "update" sync action type, the same overlap as the create key above.
	 */
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_UPDATE = "update";
	// ドキュメントが最後に更新された日時。long型にキャストされたミリセック値で格納。最終更新日時がcreate日時%
	// と同じ場合があるので、その場合は更新日時はセットされない。%
	// この日時はカレットの2デバイス間に跨った編集の先後関係などの判定に使う。
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_LASTACCESS = "lastaccess";	//ドキュメントにアクセスされた最終日時。
	/**
	 * The key is camelCase, "mimeType"; lookups by String key are case-sensitive, so an all
	 * lower-case spelling would find nothing.
	 */
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_MIME_TYPE = "mimeType";	//コンテンツリソースの種別（MMJDM側ではノート型と非ノート型の区別だけ見る）
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_TEMPLATE = "template";	// テンプレートリソースファイルパスを相対パスで格納。
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_META_VESION = "metaVersion";	// 格納するメタデータバージョン文字列。
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_THUMBNAIL = "thumbnail";	// サムネイルファイルの相対パスを格納。
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_PAGE_THUMBNAILS = "pageThumbnails";	// ページ数の数だけページサムネイルファイルの相対パスをJSON文字列形式で格納する。%
	// JacksonのcreateObjectNodeで生成したノードを文字列化したもの。
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_TAGS = "tags";	// ドキュメントのタグ情報配列を格納する。
	// JacksonのcreateArrayNodeで生成したノードを文字列化したもの。

	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_PROTECTED = "protected";
	/**
	 * Sits beside the "protected" key in the same fixed metadata key block; this class holds only
	 * the key name and does no hashing.
	 */
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_HASHED_PASSWORD = "hashedPassword";

	/**
	 * These three collaboration keys follow the camelCase pattern of the other MMJDM metadata keys
	 * and share their text with no other constant here.
	 */
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_COLLABO_COMPANY_ID = "collaboCompanyId";
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_COLLABO_ROOM_ID = "collaboRoomId";
	public static final String MMJDM_DOCUMENT_EDITOR_META_KEY_AT_SHARE_PATH = "atSharePath";
	// メタデータにMMJDMで固定で使うキー名 ここまで

	// メタデータに独自で使う固定キー名 ここから
	public static final String MMJDM_SYSTEM_META_KEY_DOCUMENT_STATUS_LIST = "system_meta_doc_status_list";	// ドキュメント状態リストを格納する。
	/**
	 * The status list key and both sub-key values use snake_case, unlike the camelCase MMJDM
	 * metadata keys, so they cannot collide with those keys.
	 */
	public static final String MMJDM_SYSTEM_META_SUB_KEY_NEW_DOC_LIST = "new_doc_list";	// 新規ドキュメントリストを格納する。
	public static final String MMJDM_SYSTEM_META_SUB_KEY_UPDATE_DOC_LIST = "update_doc_list";	// 更新ドキュメントリストを格納する。

	// メタデータに独自で使う固定キー名 ここまで

	//ドキュメント種別、前提領域のタイプ区別で使う。
	public static final String MMJDM_DOCUMENT_TYPE_USER = "user";
	/**
	 * Lower-case "user" and "system" are the only two document type values declared here.
	 */
	public static final String MMJDM_DOCUMENT_TYPE_SYSTEM = "system";

	//ドキュメント一覧のソート・検索対応のキー
	//タイトル
	public static final String MMJDM_DOCUMENT_SEARCH_SORT_TITLE = "title";	//昇順検索
	//作成日
	public static final String MMJDM_DOCUMENT_SEARCH_SORT_CREATE = "create";	//昇順検索
	//更新日
	public static final String MMJDM_DOCUMENT_SEARCH_SORT_UPDATE = "update";	//昇順検索

	// 同期ワーク前置ディレクトリ名
	public static final String MMJDM_SYNC_DOCUMENTS_WORK_DIR_PREFIX = "dmsyncwork";
	// 同期ワーク内エクスポート用ディレクトリ
	public static final String MMJDM_SYNC_DOCUMENTS_WORK_EXPORT_DIR = "export";
	// 同期ワーク内一時用ディレクトリ
	public static final String MMJDM_SYNC_DOCUMENTS_WORK_TEMP_DIR = "temp";

	// 同期ステータス
	public static final String MMJDM_SYNC_STATUS = "syncStatus";	// 同期用メタデータキー名

	// 同期ステータス値
	public static final String MMJDM_SYNCSTATUS_TARGET = "target";	// 同期対象状態
	/**
	 * The five status values are plain lower-case words stored under the "syncStatus" key; any
	 * check against them must match the exact text.
	 */
	public static final String MMJDM_SYNCSTATUS_SKIPPED = "skipped";	// 同期スキップ状態
	public static final String MMJDM_SYNCSTATUS_START = "start";	// 同期開始状態
	public static final String MMJDM_SYNCSTATUS_END = "end";	// 同期後の状態
	public static final String MMJDM_SYNCSTATUS_NOP = "nop";	// メタデータ削除用無意味状態

	// 同期用メタデータキー名
	public static final String MMJDM_SYNC_PROP_KEY_LASTSYNCREVISION = "lastSyncedRevision";
	/**
	 * "syncUpdate" differs from the metadata key "update", so a sync update time and a document
	 * update time can sit side by side without sharing an entry.
	 */
	public static final String MMJDM_SYNC_PROP_KEY_UPDATE           = "syncUpdate";
	/**
	 * Unlike the update key, this equals the metadata key "create"; if both are kept in one map
	 * they address the same entry.
	 */
	public static final String MMJDM_SYNC_PROP_KEY_CREATE           = "create";
	/**
	 * Same text, "serverId", as MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_SERVERID.
	 */
	public static final String MMJDM_SYNC_PROP_KEY_SERVER_RESOURCE_ID = "serverId";

	// 同期フレームワークで使う追加パラメータキー名
	public static final String MMJDM_SYNC_FW_EXTPARAM_KEY_DEADPROPERTIES = "mmjdm.sync.fw.extparam.key.deadProperties";
	/**
	 * Both extension-parameter keys carry a dotted prefix, which keeps them distinct from every
	 * other value in this class.
	 */
	public static final String MMJDM_SYNC_FW_EXTPARAM_KEY_USERINFOBEAN   = "mmjdm.sync.fw.extparam.key.userInfoBean";
	
	// 同期通知のイベント
	public static final String MMJDM_SYNC_EVENT_NAME_PROCESSES_BEFORE_START = "backgroundProcessesBeforeStart";	// 同期前処理開始
	/**
	 * Uses singular "Process" where the neighbouring event names use "Processes"; a receiver
	 * comparing names must use this constant rather than a guessed spelling.
	 */
	public static final String MMJDM_SYNC_EVENT_NAME_PROCESSES_NOT_STARTED  = "backgroundProcessDidNotStarted";		// 同期開始せず
	public static final String MMJDM_SYNC_EVENT_NAME_PROCESSES_START        = "backgroundProcessesStart";		// 同期処理開始
	/**
	 * Pairs with PROCESSES_START; most event groups below follow the same START and END pairing.
	 */
	public static final String MMJDM_SYNC_EVENT_NAME_PROCESSES_END          = "backgroundProcessesEnd";		// 同期終了
	public static final String MMJDM_SYNC_EVENT_NAME_FOLDERS_START          = "foldersSyncStart";				// フォルダ同期開始
	public static final String MMJDM_SYNC_EVENT_NAME_FOLDERS_END            = "foldersSyncEnd";					// フォルダ同期終了
	/**
	 * The per-folder pair has no SKIPPED value, unlike the per-note, library item, template and
	 * sheet groups.
	 */
	public static final String MMJDM_SYNC_EVENT_NAME_A_FOLDER_START         = "onefolderSyncStart";				// フォルダ１件処理開始
	public static final String MMJDM_SYNC_EVENT_NAME_A_FOLDER_END           = "onefolderSyncEnd";				// フォルダ１件処理終了
	public static final String MMJDM_SYNC_EVENT_NAME_NOTES_START            = "notesSyncStart";				// ノート同期開始
	public static final String MMJDM_SYNC_EVENT_NAME_NOTES_END              = "notesSyncEnd";					// ノート同期終了
	public static final String MMJDM_SYNC_EVENT_NAME_A_NOTE_START           = "onenoteSyncStart";				// ノート１件処理開始
	public static final String MMJDM_SYNC_EVENT_NAME_A_NOTE_END             = "onenoteSyncEnd";					// ノート１件処理終了
	/**
	 * SKIPPED values exist only for notes, library items, library templates and library sheets.
	 */
	public static final String MMJDM_SYNC_EVENT_NAME_A_NOTE_SKIPPED         = "onenoteSyncSkipped";				// ノート１件処理スキップ
	public static final String MMJDM_SYNC_EVENT_NAME_TAGS_START             = "tagDefsSyncStart";				// タグ同期開始
	public static final String MMJDM_SYNC_EVENT_NAME_TAGS_END               = "tagDefsSyncEnd";					// タグ同期終了
	/**
	 * The per-tag names begin "oneTagDef" with capital letters, while the note and folder ones
	 * stay lower case after "one", as in "onenoteSyncStart".
	 */
	public static final String MMJDM_SYNC_EVENT_NAME_A_TAG_START            = "oneTagDefSyncStart";				// タグ１件処理開始
	public static final String MMJDM_SYNC_EVENT_NAME_A_TAG_END              = "oneTagDefSyncEnd";				// タグ１件処理終了
	public static final String MMJDM_SYNC_EVENT_NAME_LIBITEMS_START         = "libraryItemsSyncStart";			// ライブラリアイテム同期開始
	public static final String MMJDM_SYNC_EVENT_NAME_LIBITEMS_END           = "libraryItemsSyncEnd";			// ライブラリアイテム同期終了
	public static final String MMJDM_SYNC_EVENT_NAME_A_LIBITEM_START        = "onelibraryItemSyncStart";		// ライブラリアイテム１件処理開始
	public static final String MMJDM_SYNC_EVENT_NAME_A_LIBITEM_SKIPPED      = "onelibraryItemSyncSkipped";		// ライブラリアイテム１件処理スキップ
	public static final String MMJDM_SYNC_EVENT_NAME_A_LIBITEM_END          = "onelibraryItemSyncEnd";			// ライブラリアイテム１件処理終了
	/**
	 * The tagged drive group has five values: a lock START and END pair, a sync START and END
	 * pair, plus an ERROR value.
	 */
	public static final String MMJDM_SYNC_EVENT_NAME_TAGGEDDRIVE_LOCK_START = "taggedDriveLockStart";			// タグデータドライブロック開始
	public static final String MMJDM_SYNC_EVENT_NAME_TAGGEDDRIVE_LOCK_END   = "taggedDriveLockEnd";				// タグデータドライブロック終了
	public static final String MMJDM_SYNC_EVENT_NAME_TAGGEDDRIVE_START      = "taggedDriveSyncStart";			// タグデータドライブ同期開始
	public static final String MMJDM_SYNC_EVENT_NAME_TAGGEDDRIVE_ERROR      = "taggedDriveSyncError";			// タグデータドライブ同期を異常終了
	public static final String MMJDM_SYNC_EVENT_NAME_TAGGEDDRIVE_END        = "taggedDriveSyncEnd";				// タグデータドライブ同期終了
	/**
	 * Template events mirror the library item group: a set-level START and END plus per-item
	 * START, SKIPPED and END.
	 */
	public static final String MMJDM_SYNC_EVENT_NAME_LIBTEMPLATES_START     = "libraryTemplatesSyncStart";		// テンプレートフォルダ同期開始
	public static final String MMJDM_SYNC_EVENT_NAME_LIBTEMPLATES_END       = "libraryTemplatesSyncEnd";		// テンプレートフォルダ同期終了
	public static final String MMJDM_SYNC_EVENT_NAME_A_LIBTEMPLATE_START    = "onelibraryTemplateSyncStart";	// テンプレートフォルダ内アイテム１件処理開始
	public static final String MMJDM_SYNC_EVENT_NAME_A_LIBTEMPLATE_SKIPPED  = "onelibraryTemplateSyncSkipped";	// テンプレートフォルダ内アイテム１件処理スキップ
	public static final String MMJDM_SYNC_EVENT_NAME_A_LIBTEMPLATE_END      = "onelibraryTemplateSyncEnd";		// テンプレートフォルダ内アイテム１件処理終了
	/**
	 * Sheet events use the same five-value pattern as the template group.
	 */
	public static final String MMJDM_SYNC_EVENT_NAME_LIBSHEETS_START        = "librarySheetsSyncStart";			// シート共有フォルダ同期開始
	public static final String MMJDM_SYNC_EVENT_NAME_LIBSHEETS_END          = "librarySheetsSyncEnd";			// シート共有フォルダ同期終了
	public static final String MMJDM_SYNC_EVENT_NAME_A_LIBSHEET_START       = "onelibrarySheetSyncStart";		// 共有フォルダ内シート１件処理開始
	public static final String MMJDM_SYNC_EVENT_NAME_A_LIBSHEET_SKIPPED     = "onelibrarySheetSyncSkipped";		// 共有フォルダ内シート１件処理スキップ
	public static final String MMJDM_SYNC_EVENT_NAME_A_LIBSHEET_END         = "onelibrarySheetSyncEnd";			// 共有フォルダ内シート１件処理終了
	/**
	 * The ink amount and license groups each have only a set-level START and END pair, with no
	 * per-item values.
	 */
	public static final String MMJDM_SYNC_EVENT_NAME_INKAMOUNT_START        = "inkAmountSyncStart";				// インク量ファイル同期開始
	public static final String MMJDM_SYNC_EVENT_NAME_INKAMOUNT_END          = "inkAmountSyncEnd";				// インク量ファイル同期終了
	public static final String MMJDM_SYNC_EVENT_NAME_PRODUCTLICENSE_START   = "productLicenseSyncStart";		// ライセンス情報同期開始
	public static final String MMJDM_SYNC_EVENT_NAME_PRODUCTLICENSE_END     = "productLicenseSyncEnd";			// ライセンス情報同期終了
	
	// 同期通知イベントのイベントパラメータキー名
	public static final String MMJDM_SYNC_EVENT_PARAM_KEY_ABSPATH           = "absPath";
	/**
	 * The value is "entityId", the same text as the library ENTITYID sort keys; the sync target
	 * list key below is its plural, "entityIds".
	 */
	public static final String MMJDM_SYNC_EVENT_PARAM_KEY_DOCID             = "entityId";
	public static final String MMJDM_SYNC_EVENT_PARAM_KEY_ACTION            = "action";
	public static final String MMJDM_SYNC_EVENT_PARAM_KEY_CLIENTSYNCTARGET  = "entityIds";		// 同期対象ノートリスト
	public static final String MMJDM_SYNC_EVENT_PARAM_KEY_TAGID             = "tagId";
	public static final String MMJDM_SYNC_EVENT_PARAM_KEY_ERROR_CODE        = "errorCode";
	public static final String MMJDM_SYNC_EVENT_PARAM_KEY_LOCKTOKEN         = "lockToken";
	public static final String MMJDM_SYNC_EVENT_PARAM_KEY_COUNT             = "count";

	// 同期通知イベントのイベントパラメータアクション種類
	public static final String MMJDM_SYNC_EVENT_PARAM_ACTION_TYPE_DELETE       = "delete";
	/**
	 * "deleteUpload" is the only camelCase action value; the other four are single lower-case
	 * words.
	 */
	public static final String MMJDM_SYNC_EVENT_PARAM_ACTION_TYPE_DELETE_UPLOAD= "deleteUpload";
	public static final String MMJDM_SYNC_EVENT_PARAM_ACTION_TYPE_UPLOAD       = "upload";
	public static final String MMJDM_SYNC_EVENT_PARAM_ACTION_TYPE_DOWNLOAD     = "download";
	/**
	 * Shares "update" with the metadata update key and the update sort keys.
	 */
	public static final String MMJDM_SYNC_EVENT_PARAM_ACTION_TYPE_UPDATE       = "update";

	// 同期通知イベントのイベント名
	public static final String MMJDM_SYNC_EVENT_NAME_STOP_ERROR_PAYMENT_REQUIRED = "syncStopPaymentRequired";	// Payment Required

	// ワークディレクトリ名
	public static final String MMJDM_SYNC_TAGGEDDRIVE_WORK_DIR_PREFIX        = "tdsyncwork";
	public static final String MMJDM_SYNC_TAGGEDDRIVE_DOWNLOAD_DIR_PREFIX    = "download";
	/**
	 * A full file name with a .zip extension, unlike the bare directory names around it.
	 */
	public static final String MMJDM_SYNC_TAGGEDDRIVE_RESOURCE_FILENAME      = "taggeddrive.zip";
	public static final String MMJDM_SYNC_TAGGEDDRIVE_UNZIP_DIR_PREFIX       = "unzip";
	public static final String MMJDM_SYNC_TAGGEDDRIVE_MASTER_DB_WORK_DIR_PREFIX= "masterdb";
	public static final String MMJDM_SYNC_TAGGEDDRIVE_CLIENT_DB_WORK_DIR_PREFIX= "clientdb";
	/**
	 * "export" also names the document sync export dir and the library contents export dir, so the
	 * string alone does not show which work area a path belongs to.
	 */
	public static final String MMJDM_SYNC_TAGGEDDRIVE_EXPORT_DIR_PREFIX       = "export";
	public static final String MMJDM_SYNC_TAGGEDDRIVE_EXPORT_ZIP_DIR_PREFIX   = "exportzipped";

	// タグデータドライブDBの定数類
	public static final String TAGGED_DRIVE_DB_FILE_NAME = "taggeddrive.db";
	/**
	 * In Java source each "\\" is one backslash, so the value is Assets\Init\td\ and ends in a
	 * separator.
	 */
	public static final String TD_ASSETS_FOLDER_PATH = "Assets\\Init\\td\\";
	/**
	 * Built at compile time from the two constants above, giving Assets\Init\td\taggeddrive.db;
	 * changing either part changes this value.
	 */
	public static final String INIT_TAGGED_DRIVE_DB_FILE = TD_ASSETS_FOLDER_PATH + TAGGED_DRIVE_DB_FILE_NAME;	// assets配下のファイル名

	// コンテンツのライブラリ情報関連定数 ここから
	// ワーク前置ディレクトリ名
	public static final String MMJDM_SYNC_LIBRARY_WORK_DIR_PREFIX                  = "lbsyncwork";
	// インデック関連情報用
	public static final String MMJDM_SYNC_LIBRARY_WORK_INDEX_EXPORT_DIR            = "exportIndex";
	/**
	 * "tempIndex" differs from the contents temp dir "temp" below, so index and contents work dirs
	 * under one parent stay apart.
	 */
	public static final String MMJDM_SYNC_LIBRARY_WORK_INDEX_TEMP_DIR              = "tempIndex";
	// サムネイルコンテンツリソース関連情報用
	public static final String MMJDM_SYNC_LIBRARY_WORK_CONTENTS_EXPORT_DIR         = "export";
	/**
	 * "temp" equals MMJDM_SYNC_DOCUMENTS_WORK_TEMP_DIR, just as the export dir above equals the
	 * document export dir.
	 */
	public static final String MMJDM_SYNC_LIBRARY_WORK_CONTENTS_TEMP_DIR           = "temp";

	// アイテム・シートのソート・検索対応のキー
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_BOOKMARKED           = "bookmarked";	// 昇順検索
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_CREATE               = "create";	// 昇順検索
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_CREATORID            = "creatorId";
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_CREATORNAME          = "creatorName";
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_DOWNLOAD             = "download";	// 昇順検索、未ダウンロードコンテンツ=0
	/**
	 * Library title sorting uses the key "name", while document title sorting uses "title"; the
	 * two are not interchangeable.
	 */
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_TITLE                = "name";	// 昇順検索
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_PRODUCTID            = "productId";
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_PRODUCTNAME          = "productName";
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_UPDATE               = "update";	// 昇順検索
	/**
	 * "lastaccess" equals the document metadata key for last access and is all lower case, unlike
	 * the camelCase keys nearby.
	 */
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_LASTACCESS           = "lastaccess";	// 昇順検索
	/**
	 * "entityId" is also the sync event parameter key for a document id.
	 */
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_ENTITYID             = "entityId";	// 昇順検索
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_TYPE                 = "type";	// 昇順検索
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_USEDATE              = "useDate";	// 昇順検索
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_ISTRIAL              = "isTrial";
	public static final String MMJDM_LIBRARY_ITEM_SEARCH_SORT_ISFREE               = "isFree";

	/**
	 * Each sheet sort key has exactly the same value as the item sort key with the same suffix, so
	 * either constant matches the other in a comparison.
	 */
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_BOOKMARKED          = "bookmarked";
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_CREATE              = "create";
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_CREATORID           = "creatorId";
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_CREATORNAME         = "creatorName";
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_DOWNLOAD            = "download";
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_TITLE               = "name";
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_PRODUCTID           = "productId";
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_PRODUCTNAME         = "productName";
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_UPDATE              = "update";
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_LASTACCESS          = "lastaccess";
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_ENTITYID            = "entityId";
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_TYPE                = "type";
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_USEDATE             = "useDate";
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_ISTRIAL             = "isTrial";
	public static final String MMJDM_LIBRARY_SHEET_SEARCH_SORT_ISFREE              = "isFree";

	/**
	 * Template sort keys repeat the item values one for one and add SERVERID.
	 */
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_BOOKMARKED = "bookmarked";
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_CREATE   = "create";
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_CREATORID= "creatorId";
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_CREATORNAME= "creatorName";
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_DOWNLOAD = "download";
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_TITLE    = "name";
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_PRODUCTID= "productId";
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_PRODUCTNAME= "productName";
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_UPDATE   = "update";
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_LASTACCESS = "lastaccess";
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_ENTITYID = "entityId";
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_TYPE     = "type";
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_USEDATE  = "useDate";
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_ISTRIAL  = "isTrial";
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_ISFREE   = "isFree";
	/**
	 * Only the template group has a "serverId" sort key; its text matches the sync property key
	 * for the server resource id.
	 */
	public static final String MMJDM_LIBRARY_DOCUMENTTEMPLATE_SEARCH_SORT_SERVERID = "serverId";
	// ライブラリアイテム・シート・ドキュメントテンプレートのソート・検索対応のキー ここまで

	// private constructor 定数クラスのためのstaticクラスのため
	private DmConstants() {
     }
}
