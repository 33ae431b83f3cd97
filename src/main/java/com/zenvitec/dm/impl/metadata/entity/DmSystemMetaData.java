/*
 * Stores a category string and a trashed flag for a managed object in the ORMLite table
 * DmSystemMetaData, in addition to the base class's fields. dictionary() and setValues() convert
 * these two values to and from a HashMap under the keys category and trashed, each calling the
 * base class first.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;

import java.util.HashMap;

@DatabaseTable(tableName = "DmSystemMetaData")
public class DmSystemMetaData extends DmManagedObjectBase {
    @DatabaseField(columnName="category")
    private String  _category;
    @DatabaseField(columnName="trashed")
    private boolean _trashed;

    /**
     * ゲッタ。
     *
     * @return カテゴリ
     */
    public String getCategory() {
        return _category;
    }

    /**
     * セッタ。
     *
     * @param category カテゴリ
     */
    public void setCategory(String category) {
        this._category = category;
    }

    /**
     * ゲッタ
     *
     * @return true：ゴミ箱にある false：ゴミ箱に無い
     */
    public boolean isTrashed() {
        return _trashed;
    }

    /**
     * セッタ。
     *
     * @param trashed ゴミ箱状態
     */
    public void setTrashed(boolean trashed) {
        this._trashed = trashed;
    }
    @Override
    public HashMap<String, Object> dictionary() {
        HashMap<String,Object> dic = super.dictionary();
        dic.put("category", _category);
        // The primitive boolean is autoboxed to Boolean when it is put into the map.
        dic.put("trashed", _trashed);

        return dic;
    }

    @Override
    public void setValues(HashMap<String, Object> dic) {
        super.setValues(dic);
        this._category 	= (String) dic.get("category");
        // The Boolean is unboxed into the primitive field, so the map must hold a non-null trashed
        // entry; an absent key yields null and a NullPointerException here, and a non-Boolean
        // value a ClassCastException.
        this._trashed 	= (Boolean) dic.get("trashed");
    }


}
