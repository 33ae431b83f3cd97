/*
 * Holds the descriptive attributes of one private item (a type string, a title and four
 * timestamps) as an ORMLite-mapped row, on top of whatever DmManagedObjectBase stores. Besides the
 * column-annotated fields, dictionary() turns the object into a HashMap and setValues() fills it
 * back from one. Each of these two methods calls the base class first, so base and subclass keys
 * share one map. Both use the same six keys, so a map produced by dictionary() restores the same
 * field values through setValues().
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;

import java.util.Date;
import java.util.HashMap;

/**
 * ORMLite maps this class to the DmPrivateItemMetaData table, and each annotated field below
 * becomes the column named in its annotation.
 */
@DatabaseTable(tableName = "DmPrivateItemMetaData")
public class DmPrivateItemMetaData extends DmManagedObjectBase {
    @DatabaseField(columnName="itemType")
    private String 	_itemType;
    @DatabaseField(columnName="title")
    private String 	_title;
    @DatabaseField(columnName="create")
    private Date    _create;
    @DatabaseField(columnName="update")
    private Date    _update;
    @DatabaseField(columnName="lastAccess")
    private Date    _lastAccess;
    @DatabaseField(columnName="useDate")
    private Date    _useDate;

    /**
     * ゲッタ。
     * @return 種類
     */
    public String getItemType() {
        return _itemType;
    }
    /**
     * セッタ。
     * @param itemType 種類
     */
    public void setItemType(String itemType) {
        this._itemType = itemType;
    }

    /**
     * ゲッタ。
     * @return タイトル
     */
    public String getTite() {
        return _title;
    }

    /**
     * セッタ。
     * @param title タイトル
     */
    public void setTitle(String title) {
        this._title = title;
    }

    /**
     * ゲッタ。
     * @return 登録日時
     */
    public Date getCreate() {
        return _create;
    }

    /**
     * セッタ。

     * @param create 登録日時
     */
    public void setCreate(Date create) {
        this._create = create;
    }

    /**
     * ゲッタ。
     * @return 更新日時
     */
    public Date getUpdate() {
        return _update;
    }

    /**
     * セッタ。
     * @param update 更新日時
     */
    public void setUpdate(Date update) {
        this._update = update;
    }

    /**
     * ゲッタ。
     * @return 最終アクセス日
     */
    public Date getLastAccess() {
        return _lastAccess;
    }

    /**
     * セッタ。
     * @param lastAccess 最終アクセス日
     */
    public void setLastAccess(Date lastAccess) {
        this._lastAccess = lastAccess;
    }

    /**
     * ゲッタ。
     * @return 利用日
     */
    public Date getUseDate() {
        return _useDate;
    }

    /**
     * セッタ。
     * @param useDate 利用日
     */
    public void setUseDate(Date useDate) {
        this._useDate = useDate;
    }

    /**
     * Builds on the map returned by the base class, so a key added here replaces any base key of
     * the same name; the Date values are put in as the objects held by the fields.
     */
    @Override
    public HashMap<String, Object> dictionary() {
        HashMap<String,Object> dic = super.dictionary();
        dic.put("itemType", _itemType);
        dic.put("title", _title);
        dic.put("create", _create);
        dic.put("update", _update);
        // The map key is the lowercase lastaccess, unlike the column name lastAccess; setValues
        // reads the same lowercase key, so the two methods stay paired.
        dic.put("lastaccess", _lastAccess);
        dic.put("useDate", _useDate);

        return dic;
    }

    /**
     * Restores the base fields first, then this class's six fields. A key missing from the map
     * sets its field to null, and a value of another type throws ClassCastException at the cast.
     */
    @Override
    public void setValues(HashMap<String, Object> dic) {
        super.setValues(dic);
        this._itemType 	= (String) dic.get("itemType");
        this._title 	= (String) dic.get("title");
        this._create    = (Date) dic.get("create");
        this._update    = (Date) dic.get("update");
        this._lastAccess= (Date) dic.get("lastaccess");
        this._useDate   = (Date) dic.get("useDate");
    }
}
