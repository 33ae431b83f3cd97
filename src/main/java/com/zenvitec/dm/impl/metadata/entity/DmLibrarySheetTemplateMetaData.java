/*
 * Keeps one sheet template's metadata as an ORMLite row and converts it to and from two map forms.
 * dictionary and setValues use plain keys with native Date and Boolean values on top of the base
 * object's map. dictionaryForSync and setValuesForSync use cd-prefixed keys, with dates as numbers
 * through DmMetaDataEntityUtils and flags as 1 or 0. Unlike the sync reader in
 * DmLibraryItemMetaData, this one requires the incoming flags to be Integers.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;

import java.util.Date;
import java.util.HashMap;

/**
 * Each field below is one column of table DmLibrarySheetTemplateMetaData. The entity id comes from
 * DmManagedObjectBase and is set here only in setValuesForSync.
 */
@DatabaseTable(tableName="DmLibrarySheetTemplateMetaData")
public class DmLibrarySheetTemplateMetaData extends DmManagedObjectBase {

	/**
	 * Data Members
	 */
	@DatabaseField(columnName="type")
	private String         _type;
	
	@DatabaseField(columnName="name")
	private String         _name;
	
	/**
	 * The five Date fields are Date columns. In the sync map they become numbers, and lastAccess,
	 * useDate and download can become null there.
	 */
	@DatabaseField(columnName="create")
	private Date           _create;
	
	@DatabaseField(columnName="update")
	private Date           _update;
	
	@DatabaseField(columnName="lastAccess")
	private Date           _lastAccess;
	
	@DatabaseField(columnName="useDate")
	private Date           _useDate;
	
	/**
	 * The three boolean columns are Boolean in dictionary() and the int 1 or 0 in
	 * dictionaryForSync().
	 */
	@DatabaseField(columnName="bookmarked")
	private boolean        _bookmarked;
	
	@DatabaseField(columnName="download")
	private Date           _download;
	
	@DatabaseField(columnName="productId")
	private String         _productId;

	@DatabaseField(columnName="productName")
	private String         _productName;
	
	@DatabaseField(columnName="creatorId")
	private String         _creatorId;
	 
	@DatabaseField(columnName="creatorName")
	private String         _creatorName;
	
	@DatabaseField(columnName="isFree")
	private boolean         _isFree;
	
	@DatabaseField(columnName="isTrial")
	private boolean         _isTrial;
	
	/**
	 * @return the type
	 */
	public String getType() {
		return _type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this._type = type;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return _name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this._name = name;
	}

	/**
	 * @return the create date
	 */
	public Date getCreate() {
		return _create;
	}

	/**
	 * @param create the create date to set
	 */
	public void setCreate(Date create) {
		this._create = create;
	}

	/**
	 * @return the update date
	 */
	public Date getUpdate() {
		return _update;
	}

	/**
	 * @param update the update date to set
	 */
	public void setUpdate(Date update) {
		this._update = update;
	}

	/**
	 * @return the last access date
	 */
	public Date getLastAccess() {
		return _lastAccess;
	}

	/**
	 * @param lastAccess the last access date to set
	 */
	public void setLastAccess(Date lastAccess) {
		this._lastAccess = lastAccess;
	}

	/**
	 * @return the useDate
	 */
	public Date getUseDate() {
		return _useDate;
	}

	/**
	 * @param useDate the useDate to set
	 */
	public void setUseDate(Date useDate) {
		this._useDate = useDate;
	}

	/**
	 * @return the bookmarked
	 */
	public boolean isBookmarked() {
		return _bookmarked;
	}

	/**
	 * @param bookmarked the bookmarked to set
	 */
	public void setBookmarked(boolean bookmarked) {
		this._bookmarked = bookmarked;
	}

	/**
	 * @return the download
	 */
	public Date getDownload() {
		return _download;
	}

	/**
	 * @param download the download to set
	 */
	public void setDownload(Date download) {
		this._download = download;
	}

	/**
	 * @return the productId
	 */
	public String getProductId() {
		return _productId;
	}

	/**
	 * @param productId the productId to set
	 */
	public void setProductId( String productId) {
		this._productId = productId;
	}

	/**
	 * @return the productName
	 */
	public String getProductName() {
		return _productName;
	}

	/**
	 * @param productName the productName to set
	 */
	public void setProductName(String productName) {
		this._productName = productName;
	}

	/**
	 * @return the creatorId
	 */
	public String getCreatorId() {
		return _creatorId;
	}

	/**
	 * @param creatorId the creatorId to set
	 */
	public void setCreatorId(String creatorId) {
		this._creatorId = creatorId;
	}

	/**
	 * @return the creatorName
	 */
	public String getCreatorName() {
		return _creatorName;
	}

	/**
	 * @param creatorName the creatorName to set
	 */
	public void setCreatorName(String creatorName) {
		this._creatorName = creatorName;
	}

	/**
	 * @return the isFree
	 */
	public boolean isFree() {
		return _isFree;
	}

	/**
	 * @param isFree the isFree to set
	 */
	public void setIsFree(boolean isFree) {
		this._isFree = isFree;
	}

	/**
	 * @return the isTrial
	 */
	public boolean isTrial() {
		return _isTrial;
	}

	/**
	 * @param isTrial the isTrial to set
	 */
	public void setIsTrial(boolean isTrial) {
		this._isTrial = isTrial;
	}

	/*
	 * (非 Javadoc)
	 * @see com.zenvitec.dm.fw.metadata.DmManagedObjectBase#dictionary()
	 */
	@Override
	public HashMap<String, Object> dictionary() {
		// Starts from the base class map and adds each field unconverted, so Dates and booleans
		// stay objects.
		HashMap<String, Object> dic = super.dictionary();

		dic.put("type", _type);
		dic.put("name", _name);
		dic.put("create", _create);
		dic.put("update", _update);
		// The key is lowercase "lastaccess", not the column name "lastAccess". setValues reads the
		// same key, so the round trip matches.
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
		return dic;
	}

	/*
	 * (非 Javadoc)
	 * @see com.zenvitec.dm.fw.metadata.DmManagedObjectBase#setValues(java.util.HashMap)
	 */
	@Override
	public void setValues(HashMap<String, Object> dic) {
		// Base values are restored first. The three boolean keys must hold Boolean values, because
		// a null or missing value fails on unboxing; absent keys for the other fields leave them
		// null.
		super.setValues(dic);
	
		_type = (String)dic.get("type");
		_name = (String)dic.get("name");
		_create = (Date)dic.get("create");
		_update = (Date)dic.get("update");
		_lastAccess = (Date)dic.get("lastaccess");
		_useDate = (Date)dic.get("useDate");
		_bookmarked = (Boolean)dic.get("bookmarked");
		_download = (Date)dic.get("download");
		_productId = (String)dic.get("productId");
		_productName = (String)dic.get("productName");
		_creatorId = (String)dic.get("creatorId");
		_creatorName = (String)dic.get("creatorName");
		_isFree = (Boolean)dic.get("isFree");
		_isTrial = (Boolean)dic.get("isTrial");
	}

	/**
	 * super.setValues is not called, so only the entity id is taken from the base part. All other
	 * fields are overwritten, and a missing key sets them to null.
	 */
	public void setValuesForSync(HashMap<String, Object> dic) {		
		this.setEntityId((String)dic.get("cdEntityId"));
		_type = (String)dic.get("cdType");
		_name = (String)dic.get("cdName");
		
		// Any Number is widened to double. A missing key, a null value or a non-number gives null,
		// which the next step keeps as a null Date.
		final Double nCreate = DmMetaDataEntityUtils.getDoubleFromDictionary(dic, "cdCreate");
		final Double nUpdate = DmMetaDataEntityUtils.getDoubleFromDictionary(dic, "cdUpdate");
		final Double nLastacess = DmMetaDataEntityUtils.getDoubleFromDictionary(dic, "cdLastaccess");
		final Double nUseDate = DmMetaDataEntityUtils.getDoubleFromDictionary(dic, "cdUseDate");
		final Double nDownload = DmMetaDataEntityUtils.getDoubleFromDictionary(dic, "cdDownload");
				
		final Date dCreate = DmMetaDataEntityUtils.getDateFromDoubleIfNullAsNull(nCreate);
		final Date dUpdate = DmMetaDataEntityUtils.getDateFromDoubleIfNullAsNull(nUpdate);
		final Date dLastaccess = DmMetaDataEntityUtils.getDateFromDoubleIfNullAsNull(nLastacess);
		final Date dUseDate = DmMetaDataEntityUtils.getDateFromDoubleIfNullAsNull(nUseDate);
		final Date dDownload = DmMetaDataEntityUtils.getDateFromDoubleIfNullAsNull(nDownload);
		
		_create = dCreate;
		_update = dUpdate;
		_lastAccess = dLastaccess;
		_useDate = dUseDate;
		// The value must be an Integer. A missing key fails on unboxing and a Long fails the cast.
		// Any nonzero value, such as 2, reads as true.
		_bookmarked = ((Integer)dic.get("cdBookmarked")) == 0 ? false : true;		
		
		_download = dDownload;		
		_productId = (String)dic.get("cdProductId");
		_productName = (String)dic.get("cdProductName");
		_creatorId = (String)dic.get("cdCreatorId");
		_creatorName = (String)dic.get("cdCreatorName");
		_isFree = ((Integer)dic.get("cdIsFree")) == 0 ? false : true;
		_isTrial = ((Integer)dic.get("cdIsTrial")) == 0 ? false : true;
	}
	
	/**
	 * Builds a fresh map rather than extending super.dictionary(), so cdEntityId is the only base
	 * value included.
	 */
	public HashMap<String, Object> dictionaryForSync() {

		final HashMap<String, Object> dic = new HashMap<String, Object>();

		dic.put("cdEntityId", this.getEntityId());
		dic.put("cdType", _type);
		dic.put("cdName", _name);
		dic.put("cdCreate", DmMetaDataEntityUtils.getDoubleFromDate(_create, false));
		dic.put("cdUpdate", DmMetaDataEntityUtils.getDoubleFromDate(_update, false));
		// With the true flag, a null date or one at or before the epoch is sent as null. For
		// example, a date exactly at the epoch compares as 0 and becomes null, and then reads back
		// as a null Date. create and update pass false, so they always go through
		// DmUtils.dateAsNumber.
		dic.put("cdLastaccess", DmMetaDataEntityUtils.getDoubleFromDate(_lastAccess, true));
		dic.put("cdUseDate", DmMetaDataEntityUtils.getDoubleFromDate(_useDate, true));
		dic.put("cdBookmarked", (_bookmarked ? 1 : 0));
		dic.put("cdDownload", DmMetaDataEntityUtils.getDoubleFromDate(_download, true));
		dic.put("cdProductId", _productId);
		dic.put("cdProductName", _productName);
		dic.put("cdCreatorId", _creatorId);
		dic.put("cdCreatorName", _creatorName);
		dic.put("cdIsFree", (_isFree ? 1 : 0));
		dic.put("cdIsTrial", (_isTrial ? 1 : 0));

		return dic;
	}

	/**
	 * Codes 0 to 14 are contiguous: the entity id, then one code for each column in field order.
	 */
	public static final int SORT_KEY_ENTITY_ID    = 0;
	public static final int SORT_KEY_TYPE         = 1;
	public static final int SORT_KEY_NAME         = 2;
	public static final int SORT_KEY_CREATE       = 3;
	public static final int SORT_KEY_UPDATE       = 4;
	public static final int SORT_KEY_LASTACCESS   = 5;
	public static final int SORT_KEY_USE_DATE     = 6;
	public static final int SORT_KEY_BOOKMARKED   = 7;
	public static final int SORT_KEY_DOWNLOAD     = 8;
	public static final int SORT_KEY_PRODUCT_ID   = 9;
	public static final int SORT_KEY_PRODUCT_NAME = 10;
	public static final int SORT_KEY_CREATOR_ID   = 11;
	public static final int SORT_KEY_CREATOR_NAME = 12;
	public static final int SORT_KEY_IS_FREE      = 13;
	public static final int SORT_KEY_IS_TRIAL     = 14;

	/**
	 * Maps a SORT_KEY_* constant to its field name; null for unknown keys.
	 */
	public static String sortKeyItemOfObject(int sortKey)
	{
		// Returns the matching column name, or "entityId" for 0. For example, 12 gives
		// "creatorName", and any code outside 0 to 14 returns null.
		switch ( sortKey )
		{
		case SORT_KEY_ENTITY_ID:
			return "entityId";
		case SORT_KEY_TYPE:
			return "type";
		case SORT_KEY_NAME:
			return "name";
		case SORT_KEY_CREATE:
			return "create";
		case SORT_KEY_UPDATE:
			return "update";
		case SORT_KEY_LASTACCESS:
			return "lastAccess";
		case SORT_KEY_USE_DATE:
			return "useDate";
		case SORT_KEY_BOOKMARKED:
			return "bookmarked";
		case SORT_KEY_DOWNLOAD:
			return "download";
		case SORT_KEY_PRODUCT_ID:
			return "productId";
		case SORT_KEY_PRODUCT_NAME:
			return "productName";
		case SORT_KEY_CREATOR_ID:
			return "creatorId";
		case SORT_KEY_CREATOR_NAME:
			return "creatorName";
		case SORT_KEY_IS_FREE:
			return "isFree";
		case SORT_KEY_IS_TRIAL:
			return "isTrial";
		}
		
		return null;
	}
}
