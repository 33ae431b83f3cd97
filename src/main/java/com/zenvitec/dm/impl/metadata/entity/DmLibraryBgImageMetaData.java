/*
 * Holds the metadata of one background image as a row of the DmLibraryBgImageMetaData table, each
 * field mapped to its own column. dictionary() and setValues() copy the fields to and from a map
 * under plain keys, on top of the entries from DmManagedObjectBase. dictionaryForSync() and
 * setValuesForSync() use a separate map layout whose keys start with "cd". In that layout dates
 * become doubles through DmMetaDataEntityUtils and flags become 1/0 integers.
 * sortKeyItemOfObject() turns one of the SORT_KEY constants into the field name to sort on.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;

import java.util.Date;
import java.util.HashMap;

/**
 * 背景メタデータ.<br>
 */
@DatabaseTable(tableName = "DmLibraryBgImageMetaData")
public class DmLibraryBgImageMetaData extends DmManagedObjectBase{
	
    /**
     * エントリIDソートキー.<br>
     */
    public static final int SORT_KEY_ENTITY_ID = 0;
    /**
     * 背景タイプソートキー.<br>
     */
    public static final int SORT_KEY_TYPE = 1;
    /**
     * 背景名ソートキー.<br>
     */
    public static final int SORT_KEY_NAME = 2;
    /**
     * 作成日時ソートキー.<br>
     */
    public static final int SORT_KEY_CREATE = 3;
    /**
     * 更新日時ソートキー.<br>
     */
    public static final int SORT_KEY_UPDATE = 4;
    /**
     * 最終アクセス日時ソートキー.<br>
     */
    public static final int SORT_KEY_LASTACCESS = 5;
    /**
     * 最終使用日時ソートキー.<br>
     */
    public static final int SORT_KEY_USE_DATE = 6;
    /**
     * ブックマークソートキー.<br>
     */
    public static final int SORT_KEY_BOOKMARKED = 7;
    /**
     * ダウンロードソートキー.<br>
     */
    public static final int SORT_KEY_DOWNLOAD = 8;
    /**
     * 商品IDソートキー.<br>
     */
    public static final int SORT_KEY_PRODUCT_ID = 9;
    /**
     * 商品名ソートキー.<br>
     */
    public static final int SORT_KEY_PRODUCT_NAME = 10;
    /**
     * 作成元IDソートキー.<br>
     */
    public static final int SORT_KEY_CREATOR_ID = 11;
    /**
     * 作成元名ソートキー.<br>
     */
    public static final int SORT_KEY_CREATOR_NAME = 12;
    /**
     * 有料・無料ソートキー.<br>
     */
    public static final int SORT_KEY_IS_FREE = 13;
    /**
     * お試し版ソートキー.<br>
     */
    public static final int SORT_KEY_IS_TRIAL = 14;

	/**
	 * Each field is persisted under the column named in its annotation; the names
	 * sortKeyItemOfObject returns, such as "lastAccess", match these column names.
	 */
	@DatabaseField(columnName = "type")
	private String _type;
	@DatabaseField(columnName = "name")
	private String _name;
	@DatabaseField(columnName = "create")
	private Date _create;
	@DatabaseField(columnName = "update")
	private Date _update;
	@DatabaseField(columnName = "lastAccess")
	private Date _lastAccess;
	@DatabaseField(columnName = "useDate")
	private Date _useDate;
	/**
	 * The primitive boolean and int fields start as false and 0 when no value is set.
	 */
	@DatabaseField(columnName = "bookmarked")
	private boolean _bookmarked;
	@DatabaseField(columnName = "download")
	private Date _download;
	@DatabaseField(columnName = "productId")
	private String _productId;
	@DatabaseField(columnName = "productName")
	private String _productName;
	@DatabaseField(columnName = "creatorId")
	private String _creatorId;
	@DatabaseField(columnName = "creatorName")
	private String _creatorName;
	@DatabaseField(columnName = "isFree")
	private boolean _isFree;
	@DatabaseField(columnName = "isTrial")
	private boolean _isTrial;
	@DatabaseField(columnName = "index")
	private int _index;
	@DatabaseField(columnName = "isSheet")
	private boolean _isSheet;
	@DatabaseField(columnName = "keyword")
	private String _keyword;
	@DatabaseField(columnName = "repeatType")
	private String _repeatType;
	/**
	 * The four size fields are boxed Doubles, so unlike the primitive fields they can hold null
	 * and pass it through both map layouts.
	 */
	@DatabaseField(columnName = "paperWidth")
	private Double _paperWidth;
	@DatabaseField(columnName = "paperHeight")
	private Double _paperHeight;
	@DatabaseField(columnName = "printWidth")
	private Double _printWidth;
	@DatabaseField(columnName = "printHeight")
	private Double _printHeight;

	// Getters
	public String getType() {
		return _type;
	}
	public String getName() {
		return _name;
	}
	public Date getCreate() {
		return _create;
	}
	public Date getUpdate() {
		return _update;
	}
	public Date getLastAccess() {
		return _lastAccess;
	}
	public Date getUseDate() {
		return _useDate;
	}
	public boolean isBookmarked() {
		return _bookmarked;
	}
	public Date getDownload() {
		return _download;
	}
	public String getProductId() {
		return _productId;
	}
	public String getProductName() {
		return _productName;
	}
	public String getCreatorId() {
		return _creatorId;
	}
	public String getCreatorName() {
		return _creatorName;
	}
	public boolean isFree() {
		return _isFree;
	}
	public boolean isTrial() {
		return _isTrial;
	}
	public int index() {
		return _index;
	}
	public boolean isSheet() {
		return _isSheet;
	}
	public String keyword() {
		return _keyword;
	}
	public String repeatType() {
		return _repeatType;
	}
	public Double paperWidth() {
		return _paperWidth;
	}
	public Double paperHeight() {
		return _paperHeight;
	}
	public Double printWidth() {
		return _printWidth;
	}
	public Double printHeight() {
		return _printHeight;
	}

	// Setters
	public void setType(String type) {
		_type = type;
	}
	public void setName(String name) {
		_name = name;
	}
	public void setCreate(Date create) {
		_create = create;
	}
	public void setUpdate(Date update) {
		_update = update;
	}
	public void setLastAccess(Date lastAccess) {
		_lastAccess = lastAccess;
	}
	public void setUseDate(Date useDate) {
		_useDate = useDate;
	}
	public void setBookmarked(boolean bookmarked) {
		_bookmarked = bookmarked;
	}
	public void setDownload(Date download) {
		_download = download;
	}
	public void setProductId(String productId) {
		_productId = productId;
	}
	public void setProductName(String productName) {
		_productName = productName;
	}
	public void setCreatorId(String creatorId) {
		_creatorId = creatorId;
	}
	public void setCreatorName(String creatorName) {
		_creatorName = creatorName;
	}
	public void setIsFree(boolean isFree) {
		_isFree = isFree;
	}
	public void setIsTrial(boolean isTrial) {
		_isTrial = isTrial;
	}
	public void setIndex(int index) {
		_index = index;
	}
	public void setIsSheet(boolean isSheet) {
		_isSheet = isSheet;
	}
	public void setKeyword(String keyword) {
		_keyword = keyword;
	}
	public void setRepeatType(String repeatType) {
		_repeatType = repeatType;
	}
	public void setPaperWidth(Double paperWidth) {
		_paperWidth = paperWidth;
	}
	public void setPaperHeight(Double paperHeight) {
		_paperHeight = paperHeight;
	}
	public void setPrintWidth(Double printWidth) {
		_printWidth = printWidth;
	}
	public void setPrintHeight(Double printHeight) {
		_printHeight = printHeight;
	}
	
	@Override
	public HashMap<String, Object> dictionary() {
		// Starts from the superclass map so its entries are kept, then adds this class's fields;
		// primitive fields are autoboxed into Boolean and Integer values.
		HashMap<String, Object> dic = super.dictionary();
		dic.put("type", _type);
		dic.put("name", _name);
		dic.put("create", _create);
		dic.put("update", _update);
		// The key is lowercase "lastaccess", unlike the field and column name; setValues reads the
		// same key, so the pair stays consistent.
		dic.put("lastaccess", _lastAccess);
		dic.put("useDate", _useDate);
		dic.put("bookmarked", _bookmarked);
		dic.put("download", _download);
		dic.put("productId", _productId);
		dic.put("productName", _productName);
		dic.put("creatorId", _creatorId);
		dic.put("creatorName", _creatorName);
		dic.put("isFree", _isFree);
		dic.put("isTrial", _isTrial);
		dic.put("index", _index);
		dic.put("isSheet", _isSheet);
		dic.put("keyword", _keyword);
		dic.put("repeatType", _repeatType);
		dic.put("paperWidth", _paperWidth);
		dic.put("paperHeight", _paperHeight);
		dic.put("printWidth", _printWidth);
		dic.put("printHeight", _printHeight);
		return dic;
	}
	
	@Override
	public void setValues( HashMap<String, Object> dic ) {
		// The superclass reads its own entries first; then each field is replaced by the map's
		// value, so a missing key leaves a String, Date or Double field null.
		super.setValues(dic);
		_type = (String) dic.get("type");
		_name = (String) dic.get("name");
		_create = (Date) dic.get("create");
		_update = (Date) dic.get("update");
		_lastAccess = (Date) dic.get("lastaccess");
		_useDate = (Date) dic.get("useDate");
		// Unboxing a missing value throws NullPointerException, so the map must hold the
		// bookmarked, isFree, isTrial, index and isSheet keys.
		_bookmarked = (Boolean) dic.get("bookmarked");
		_download = (Date) dic.get("download");
		_productId = (String) dic.get("productId");
		_productName = (String) dic.get("productName");
		_creatorId = (String) dic.get("creatorId");
		_creatorName = (String) dic.get("creatorName");
		_isFree = (Boolean) dic.get("isFree");
		_isTrial = (Boolean) dic.get("isTrial");
		_index = (Integer) dic.get("index");
		_isSheet = (Boolean) dic.get("isSheet");
		_keyword = (String) dic.get("keyword");
		_repeatType = (String) dic.get("repeatType");
		_paperWidth = (Double) dic.get("paperWidth");
		_paperHeight = (Double) dic.get("paperHeight");
		_printWidth = (Double) dic.get("printWidth");
		_printHeight = (Double) dic.get("printHeight");
	}
	
	/**
	 * Dictionaryをもとにデータを設定する.
	 * 
	 * @param dic Dictionary
	 */
	public void setValuesForSync(HashMap<String, Object> dic) {
		// Reads only the "cd" keys written by dictionaryForSync; the entity ID is set through the
		// superclass setter because it is not a field of this class.
		setEntityId((String) dic.get("cdEntityId"));
		_type = (String) dic.get("cdType");
		_name = (String) dic.get("cdName");
		// Dates arrive as numbers; each one is read as a Double and then converted to a Date by
		// the helper.
		Double nCreate = DmMetaDataEntityUtils.getDoubleFromDictionary(dic, "cdCreate");
		Double nUpdate = DmMetaDataEntityUtils.getDoubleFromDictionary(dic, "cdUpdate");
		Double nLastacess = DmMetaDataEntityUtils.getDoubleFromDictionary(dic, "cdLastaccess");
		Double nUseDate = DmMetaDataEntityUtils.getDoubleFromDictionary(dic, "cdUseDate");
		Double nDownload = DmMetaDataEntityUtils.getDoubleFromDictionary(dic, "cdDownload");
		Date dCreate = DmMetaDataEntityUtils.getDateFromDoubleIfNullAsNull(nCreate);
		Date dUpdate = DmMetaDataEntityUtils.getDateFromDoubleIfNullAsNull(nUpdate);
		Date dLastaccess = DmMetaDataEntityUtils.getDateFromDoubleIfNullAsNull(nLastacess);
		Date dUseDate = DmMetaDataEntityUtils.getDateFromDoubleIfNullAsNull(nUseDate);
		Date dDownload = DmMetaDataEntityUtils.getDateFromDoubleIfNullAsNull(nDownload);
		_create = dCreate;
		_update = dUpdate;
		_lastAccess = dLastaccess;
		_useDate = dUseDate;
		// Any nonzero integer counts as true, so 1 and 2 both give true; a missing cdBookmarked,
		// cdIsFree, cdIsTrial or cdIndex value throws NullPointerException on unboxing.
		_bookmarked = ((Integer) dic.get("cdBookmarked")) != 0 ? true : false;
		_download = dDownload;
		_productId = (String) dic.get("cdProductId");
		_productName = (String) dic.get("cdProductName");
		_creatorId = (String) dic.get("cdCreatorId");
		_creatorName = (String) dic.get("cdCreatorName");
		_isFree = ((Integer) dic.get("cdIsFree")) != 0 ? true : false;
		_isTrial = ((Integer) dic.get("cdIsTrial")) != 0 ? true : false;
		_index = (Integer) dic.get("cdIndex");
		Integer isSheet = (Integer) dic.get("cdIsSheet");
		// Unlike the other flags, cdIsSheet may be missing: null becomes false, 0 becomes false,
		// and any other value becomes true.
		_isSheet = (isSheet != null && isSheet != 0) ? true : false;
		_keyword = (String) dic.get("cdKeyword");
		_repeatType = (String) dic.get("cdRepeatType");
		// The size values are cast straight to Double, so they must already be Double or null in
		// the map.
		_paperWidth = (Double) dic.get("cdPaperWidth");
		_paperHeight = (Double) dic.get("cdPaperHeight");
		_printWidth = (Double) dic.get("cdPrintWidth");
		_printHeight = (Double) dic.get("cdPrintHeight");
	}

	/**
	 * MetaDataをDictionaryに変換.
	 * 
	 * @return Dictionary
	 */
	public HashMap<String, Object> dictionaryForSync() {
		// Builds a new map instead of calling super.dictionary(), so only the "cd" keys appear
		// here, with the entity ID taken from the getter.
		HashMap<String, Object> dic = new HashMap<String, Object>();
		dic.put("cdEntityId", getEntityId());
		dic.put("cdType", _type);
		dic.put("cdName", _name);
		// The second argument to getDoubleFromDate is false for create and update and true for
		// lastAccess, useDate and download; these flags should be kept when editing.
		dic.put("cdCreate", DmMetaDataEntityUtils.getDoubleFromDate(_create, false));
		dic.put("cdUpdate", DmMetaDataEntityUtils.getDoubleFromDate(_update, false));
		dic.put("cdLastaccess", DmMetaDataEntityUtils.getDoubleFromDate(_lastAccess, true));
		dic.put("cdUseDate", DmMetaDataEntityUtils.getDoubleFromDate(_useDate, true));
		// Flags are written as 1 or 0, which setValuesForSync reads back correctly: a true
		// _isTrial becomes cdIsTrial 1, and 1 reads back as true.
		dic.put("cdBookmarked", _bookmarked ? 1 : 0);
		dic.put("cdDownload", DmMetaDataEntityUtils.getDoubleFromDate(_download, true));
		dic.put("cdProductId", _productId);
		dic.put("cdProductName", _productName);
		dic.put("cdCreatorId", _creatorId);
		dic.put("cdCreatorName", _creatorName);
		dic.put("cdIsFree", _isFree ? 1 : 0);
		dic.put("cdIsTrial", _isTrial ? 1 : 0);
		dic.put("cdIndex", _index);
		dic.put("cdIsSheet", _isSheet ? 1 : 0);
		dic.put("cdKeyword", _keyword);
		dic.put("cdRepeatType", _repeatType);
		dic.put("cdPaperWidth", _paperWidth);
		dic.put("cdPaperHeight", _paperHeight);
		dic.put("cdPrintWidth", _printWidth);
		dic.put("cdPrintHeight", _printHeight);
		return dic;
	}
	

	/**
	 * ソートキーからフィールド名を取得する.<br>
	 *
	 * @param sortKey キー値.
	 * @return フィールド名.
	 */
	public static String sortKeyItemOfObject( int sortKey ) {
		// Starts as null and stays null when no case matches, so keys outside 0 to 14, such as -1
		// or 15, return null.
		String sortKeyItem = null;
		switch( sortKey ) {
		case SORT_KEY_ENTITY_ID :
			sortKeyItem = "entityId";
			break;
		case SORT_KEY_TYPE :
			sortKeyItem = "type";
			break;
		case SORT_KEY_NAME :
			sortKeyItem = "name";
			break;
		case SORT_KEY_CREATE :
			sortKeyItem = "create";
			break;
		case SORT_KEY_UPDATE :
			sortKeyItem = "update";
			break;
		case SORT_KEY_LASTACCESS :
			// Example: SORT_KEY_LASTACCESS, which is 5, returns "lastAccess", which matches the
			// column name rather than the "lastaccess" map key.
			sortKeyItem = "lastAccess";
			break;
		case SORT_KEY_USE_DATE :
			sortKeyItem = "useDate";
			break;
		case SORT_KEY_BOOKMARKED :
			sortKeyItem = "bookmarked";
			break;
		case SORT_KEY_DOWNLOAD :
			sortKeyItem = "download";
			break;
		case SORT_KEY_PRODUCT_ID :
			sortKeyItem = "productId";
			break;
		case SORT_KEY_PRODUCT_NAME :
			sortKeyItem = "productName";
			break;
		case SORT_KEY_CREATOR_ID :
			sortKeyItem = "creatorId";
			break;
		case SORT_KEY_CREATOR_NAME :
			sortKeyItem = "creatorName";
			break;
		case SORT_KEY_IS_FREE :
			sortKeyItem = "isFree";
			break;
		case SORT_KEY_IS_TRIAL :
			sortKeyItem = "isTrial";
			break;
		}
		return sortKeyItem;
	}
}
