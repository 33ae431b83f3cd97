/*
 * Holds the metadata of one library document template as a row mapped by ORMLite, adding dates, a
 * template type, product and creator details, flags and a resource id to DmManagedObjectBase. Two
 * map forms carry the same state. dictionary and setValues use plain keys holding Java objects and
 * chain to the base class. dictionaryForSync and setValuesForSync use keys prefixed with cd, store
 * dates as Double values, store the type as its integer code and store booleans as 1 or 0.
 * sortKeyItemOfObject turns the SORT_KEY constants into property name strings.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;

import java.util.Date;
import java.util.HashMap;

@DatabaseTable(tableName="DmLibraryDocumentTemplateMetaData")

public class DmLibraryDocumentTemplateMetaData extends DmManagedObjectBase {

    // 各ソートキーの識別子
    public static final int SORT_KEY_ENTITY_ID = 0;
	/**
	 * The sort key identifiers run from 0 to 14 with no gaps, and each one has a case in
	 * sortKeyItemOfObject.
	 */
	public static final int SORT_KEY_TYPE = 1;
	public static final int SORT_KEY_NAME = 2;
	public static final int SORT_KEY_CREATE = 3;
	public static final int SORT_KEY_UPDATE = 4;
	public static final int SORT_KEY_LASTACCESS = 5;
	public static final int SORT_KEY_USE_DATE = 6;
	public static final int SORT_KEY_BOOKMARKED = 7;
	public static final int SORT_KEY_DOWNLOAD = 8;
	public static final int SORT_KEY_PRODUCT_ID = 9;
	public static final int SORT_KEY_PRODUCT_NAME = 10;
	public static final int SORT_KEY_CREATOR_ID = 11;
	public static final int SORT_KEY_CREATOR_NAME = 12;
	public static final int SORT_KEY_IS_FREE = 13;
	public static final int SORT_KEY_IS_TRIAL = 14;
	
	public Date getCreate() {
	    return _create;
	}
	public void setCreate(Date created) {
	    this._create = created;
	}
	public Date getLastAccess() {
        return _lastAccess;
    }
	public void setLastAccess(Date lastAccess) {
        this._lastAccess = lastAccess;
    }

    public DmLibraryDocumentTemplateType getType() {
        return _type;
    }
    public void setType(DmLibraryDocumentTemplateType type) {
        this._type = type;
    }

    public boolean isBookmarked() {
        return _bookmarked;
    }
    public void setBookmarked(boolean bookmarked) {
        this._bookmarked = bookmarked;        
    }

	public String getName() {
        return _name;
    }
    public void setName(String name) {
        this._name = name;
    }

    public Date getUpdate() {
        return _update;
    }
    public void setUpdate(Date update) {
        this._update = update;
    }

	public Date getUseDate() {
        return _useDate;
    }
    public void setUseDate(Date useDate) {
        this._useDate = useDate;
    }

    public Date getDownload() {
        return _download;
    }
    public void setDownload(Date download) {
        this._download = download;
    }

    public String getProductId() {
        return _productId;
    }
    public void setProductId(String productId) {
        this._productId = productId;
    }

	public String getProductName() {
        return _productName;
    }
    public void setProductName(String productName) {
        this._productName = productName;
    }

    public String getCreatorId() {
        return _creatorId;
    }
    public void setCreatorId(String creatorId) {
        this._creatorId = creatorId;
    }

    public String getCreatorName() {
        return _creatorName;
    }
    public void setCreatorName(String creatorName) {
        this._creatorName = creatorName;
    }

	public boolean isFree() {
        return _isFree;
    }
    public void setIsFree(boolean isFree) {
        this._isFree = isFree;        
    }

	public boolean isTrial() {
        return _isTrial;
    }
    public void setIsTrial(boolean isTrial) {
        this._isTrial = isTrial;        
    }

    public String getResourceId() {
        return _resourceId;
    }
    public void setResourceId(String resourceId) {
        this._resourceId = resourceId;
    }
    
	/**
	 * Starts from the base class map, so the base keys stay in the result and these entries are
	 * added to them. Booleans are stored boxed as Boolean, and dates are stored as Date objects.
	 */
	@Override
	public HashMap<String, Object> dictionary() {
	    HashMap<String, Object> dic = super.dictionary();
	    dic.put("create", _create);
	    dic.put("lastaccess", _lastAccess);
	    dic.put("type", _type);
	    dic.put("bookmarked", _bookmarked);
	    dic.put("name", _name);
	    dic.put("update", _update);
	    dic.put("useDate", _useDate);
	    dic.put("download", _download);
	    dic.put("productId", _productId);
	    dic.put("productName", _productName);
	    dic.put("creatorId", _creatorId);
	    dic.put("creatorName", _creatorName);
	    dic.put("isFree", _isFree);
	    dic.put("isTrial", _isTrial);
	    dic.put("resourceId", _resourceId);
		return dic;
	}
	
	/**
	 * Reads back the keys that dictionary writes, so a key renamed in one method must be renamed
	 * in the other. A value of the wrong type throws ClassCastException. A missing Date or String
	 * key leaves that field null. A missing bookmarked, isFree or isTrial key throws
	 * NullPointerException when the null Boolean is unboxed.
	 */
	@Override
    public void setValues(HashMap<String, Object> dic) {
        super.setValues(dic);
        _create = (Date)dic.get("create");
        _lastAccess = (Date)dic.get("lastaccess");
        _type = (DmLibraryDocumentTemplateType)dic.get("type");
        _bookmarked = (Boolean)dic.get("bookmarked");
        _name = (String)dic.get("name");
        _update = (Date)dic.get("update");
        _useDate = (Date)dic.get("useDate");
        _download = (Date)dic.get("download");
        _productId = (String)dic.get("productId");
        _productName = (String)dic.get("productName");
        _creatorId = (String)dic.get("creatorId");
        _creatorName = (String)dic.get("creatorName");
        _isFree = (Boolean)dic.get("isFree");
        _isTrial = (Boolean)dic.get("isTrial");
        _resourceId = (String)dic.get("resourceId");
    }
	
	/**
	 * Fills the object from the cd-prefixed map form and does not call super.setValues, so
	 * entityId is the only base class state it sets.
	 */
	public void setValuesForSync(HashMap<String, Object> dic) {
	    setEntityId((String)dic.get("cdEntityId"));
	    // The type code is parsed from the value's toString. An Integer 2 or a String "2" both
	    // give Downloaded. A Double 2.0 gives "2.0", which throws NumberFormatException. A code
	    // with no matching constant, such as 7, leaves _type null.
	    _type = DmLibraryDocumentTemplateType.valueOf((new Integer(dic.get("cdType").toString())).intValue());
	    _name = (String)dic.get("cdName");
	    // Each date goes through two helpers: it is first read from the map as a Double, then
	    // converted to a Date.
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
	    // cdBookmarked must hold an Integer. Any nonzero value, for example 2, becomes true and 0
	    // becomes false. A Long or Boolean throws ClassCastException, and a missing key throws
	    // NullPointerException on unboxing. cdIsFree and cdIsTrial below follow the same rule.
	    _bookmarked = ((Integer)dic.get("cdBookmarked")).intValue() != 0? true : false;
        _download = dDownload;
        _productId = (String)dic.get("cdProductId");
        _productName = (String)dic.get("cdProductName");
        _creatorId = (String)dic.get("cdCreatorId");
	    _creatorName = (String)dic.get("cdCreatorName");
	    _isFree = ((Integer)dic.get("cdIsFree")).intValue() != 0? true : false;
	    _isTrial = ((Integer)dic.get("cdIsTrial")).intValue() != 0? true : false;
        _resourceId = (String)dic.get("cdResourceId");
	}
	
	/**
	 * Builds a new map instead of extending super.dictionary, so entityId is the only base value
	 * it includes. Its output uses the shapes that setValuesForSync reads: the type as an Integer
	 * code and flags as 1 or 0.
	 */
	public HashMap<String, Object> dictionaryForSync() {
	    HashMap<String, Object> dic = new HashMap<String, Object>();
        dic.put("cdEntityId", getEntityId());
        // _type must be non-null here, because its code is read through getIntValue.
        dic.put("cdType", _type.getIntValue());
        dic.put("cdName", _name);
        // The created and updated dates pass false as the second argument to getDoubleFromDate.
        // The last access, use and download dates below pass true.
        dic.put("cdCreate", DmMetaDataEntityUtils.getDoubleFromDate(_create, false));
        dic.put("cdUpdate", DmMetaDataEntityUtils.getDoubleFromDate(_update, false));
        dic.put("cdLastaccess", DmMetaDataEntityUtils.getDoubleFromDate(_lastAccess, true));
        dic.put("cdUseDate", DmMetaDataEntityUtils.getDoubleFromDate(_useDate, true));
        dic.put("cdBookmarked", _bookmarked ? 1 : 0);
        dic.put("cdDownload", DmMetaDataEntityUtils.getDoubleFromDate(_download, true));
        dic.put("cdProductId", _productId);
        dic.put("cdProductName", _productName);
        dic.put("cdCreatorId", _creatorId);
        dic.put("cdCreatorName", _creatorName);
        dic.put("cdIsFree", _isFree ? 1 : 0);
        dic.put("cdIsTrial", _isTrial ? 1 : 0);
        dic.put("cdResourceId", _resourceId);
        return dic;
    }
	
    /**
     * Maps a SORT_KEY constant to a property name string. Any int outside 0 to 14, such as 15 or
     * -1, matches no case and returns null.
     */
    public static String sortKeyItemOfObject(int sortKey) {
        String key = null;
        switch (sortKey) {
        case SORT_KEY_ENTITY_ID:     key = "entityId"; break;
        case SORT_KEY_TYPE:     key = "type"; break;
        case SORT_KEY_NAME:     key = "name"; break;
        case SORT_KEY_CREATE:   key = "create"; break;
        case SORT_KEY_UPDATE:   key = "update"; break;
        case SORT_KEY_LASTACCESS:  key = "lastAccess"; break;
        case SORT_KEY_USE_DATE: key = "useDate"; break;
        case SORT_KEY_BOOKMARKED:   key = "bookmarked"; break;
        case SORT_KEY_DOWNLOAD: key = "download"; break;
        case SORT_KEY_PRODUCT_ID:   key = "productId"; break;
        case SORT_KEY_PRODUCT_NAME: key = "productName"; break;
        case SORT_KEY_CREATOR_ID:   key = "creatorId"; break;
        case SORT_KEY_CREATOR_NAME: key = "creatorName"; break;
        case SORT_KEY_IS_FREE:  key = "isFree"; break;
        case SORT_KEY_IS_TRIAL: key = "isTrial"; break;
        }
        return key;
    }

	//-------- Fields --------//
	@DatabaseField(columnName="create")
	private Date _create;
	@DatabaseField(columnName="type")
	private DmLibraryDocumentTemplateType _type;
	@DatabaseField(columnName="bookmarked")
	private boolean _bookmarked;
	@DatabaseField(columnName="name")
	private String _name;
	@DatabaseField(columnName="update")
	private Date _update;
	@DatabaseField(columnName="useDate")
	private Date _useDate;
	@DatabaseField(columnName="download")
	private Date _download;
	@DatabaseField(columnName="productId")
	private String _productId;
	@DatabaseField(columnName="productName")
	private String _productName;
	@DatabaseField(columnName="creatorId")
	private String _creatorId;
	@DatabaseField(columnName="creatorName")
	private String _creatorName;
	@DatabaseField(columnName="isFree")
	private boolean _isFree;
	@DatabaseField(columnName="isTrial")
	private boolean _isTrial;
	@DatabaseField(columnName="resourceId")
	private String _resourceId;
	/**
	 * The column and sort key are named lastAccess, while dictionary and setValues use the key
	 * lastaccess.
	 */
	@DatabaseField(columnName="lastAccess")
	private Date _lastAccess;
}
