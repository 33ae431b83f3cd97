/*
 * Maps one row of the DmDocumentMetaData table through ORMLite, holding a document's creation,
 * last-access and update dates, title, type, template and front-cover flags, and MIME type.
 * dictionary and setValues round-trip these fields through a map on top of the base class's
 * entries. The static sortKey methods return the column names that callers use for ordering.
 * DmSystemMetaDataManager's trash query counts rows of this table by entityId.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;

import java.util.Date;
import java.util.HashMap;

/**
 * DmDocumentMetaDataクラス
 * <pre>
 * [説明]
 * 　ドキュメント管理用のメタデータクラス
 * </pre>
 */
@DatabaseTable(tableName = "DmDocumentMetaData") 
public class DmDocumentMetaData extends DmManagedObjectBase {

    /**
     * @~japanese
     * 作成日時
     * @~english
     * Create date/time
     * @~
     */
    @DatabaseField(columnName = "create")
    private Date _create;

    /**
     * @~japanese
     * 最終アクセス日時
     * @~english
     * Last access date/time
     * @~
     */
    @DatabaseField(columnName = "lastAccess")
    private Date _lastAccess;

    /**
     * @~japanese
     * テンプレートフラグ
     * @~english
     * Template flag
     * @~
     */
    @DatabaseField(columnName = "templateFlg")
    private boolean _templateFlg;

    /**
     * @~japanese
     * タイトル
     * @~english
     * Title
     * @~
     */
    @DatabaseField(columnName = "title")
    private String _title;

    /**
     * @~japanese
     * ファイルタイプ
     * @~english
     * File type
     * @~
     */
    @DatabaseField(columnName = "type")
    private String _type;    
    
    /**
     * @~japanese
     * 更新日時
     * @~english
     * Update date/time
     * @~
     */
    @DatabaseField(columnName = "update")
    private Date _update;

    /**
     * @~japanese
     * 表紙がある
     * @~english
     * Has front cover
     * @~
     */
    @DatabaseField(columnName = "hasFrontCover")
    private boolean _hasFrontCover;
    
    /**
     * @~japanese
     * mimetype
     * @~english
     * mimetype
     * @~
     */
    @DatabaseField(columnName = "mimeType")
    private String _mimeType;


    /**
     * ORMLite needs a no-argument constructor so it can build instances when it reads rows.
     */
    public DmDocumentMetaData(){
    }

    public Date getCreate()
    {
        return _create;
    }

    public void setCreate(Date create)
    {
        _create = create;
    }

    public Date getLastAccess()
    {
        return _lastAccess;
    }

    public void setLastAccess(Date lastAccess)
    {
        _lastAccess = lastAccess;
    }
    
    public boolean getTemplateFlg() {
        return _templateFlg;
    }

    public void setTemplateFlg(boolean templateFlg) {
        _templateFlg = templateFlg;
    }

    public String getTitle()
    {
        return _title;
    }

    public void setTitle(String title)
    {
        _title = title;
    }

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        this._type = type;
    }

    public Date getUpdate() {
        return _update;
    }

    public void setUpdate(Date update) {
        this._update = update;
    }
    
    public boolean hasFrontCover()
    {
        return _hasFrontCover;
    }
    
    public void setHasFrontCover(boolean hasFrontCover)
    {
        _hasFrontCover = hasFrontCover;
    }
    
    public String getMimeType()
    {
        return _mimeType;
    }
    
    public void setMimeType(String mimeType)
    {
        _mimeType = mimeType;
    }

    @Override
    public HashMap<String, Object> dictionary(){
        HashMap<String, Object> dic = super.dictionary();

        dic.put("create", _create);
        // The map key is the lowercase "lastaccess", not the column name "lastAccess"; setValues
        // reads the same key, so the round trip holds, but other code must use the lowercase
        // spelling.
        dic.put("lastaccess", _lastAccess);
        dic.put("templateFlg", _templateFlg);
        dic.put("title", _title);
        dic.put("type",_type);
        dic.put("update",_update);
        dic.put("hasFrontCover", _hasFrontCover);
        dic.put("mimeType", _mimeType);
        return dic;
    }

    @Override
    public void setValues(HashMap<String, Object> dic) {
        // Base fields are restored first, then this class's keys are read from the same map.
        super.setValues(dic);

        _create = (Date)dic.get("create");
        _lastAccess = (Date)dic.get("lastaccess");
        // The templateFlg and hasFrontCover entries must be non-null Boolean values, because each
        // is unboxed into a boolean; the date and string keys may be missing and then leave null.
        _templateFlg = (Boolean)dic.get("templateFlg");
        _title = (String)dic.get("title");
        _type = (String)dic.get("type");
        _update = (Date)dic.get("update");
        _hasFrontCover = (Boolean)dic.get("hasFrontCover");
        _mimeType = (String)dic.get("mimeType");
    }

    /**
     * Returns the column name of the title field, used as the sort key for ordering by text.
     */
    public static String sortKeyItemOfString() {
        return "title";
    }
    
    public static String sortKeyItemOfCreateDateTime() {
        // Returns the column name of the creation date field, used as the sort key for ordering by
        // creation time.
        return "create";
    }
    
    public static String sortKeyItemOfUpdateDateTime() {
        // Returns the column name of the update date field, used as the sort key for ordering by
        // update time.
        return "update";
    }


}
