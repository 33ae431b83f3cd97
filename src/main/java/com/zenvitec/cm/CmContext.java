/*
 * Holds optional extension data as string-keyed objects, in a map that the first setExtData
 * creates.
 */
package com.zenvitec.cm;

import java.util.HashMap;
import java.util.Map;

/**
 * 拡張データを保持するためのコンテキストクラス
 */
public class CmContext
{
    private HashMap<String, Object> extdata = null;
    
    /**
     * 拡張データを設定します。
     * 同じキィの値が存在するときはそのキィの値を上書きします。
     */
    public void setExtData(String key, Object obj)
    {
        if (null == extdata)
            {
                extdata = new HashMap<String, Object>();
            }
        extdata.put(key, obj);
    }
    /**
     * 拡張データを取得します。
     * 存在しない場合nullが返されます。
     */
    public Object getExtData(String key)
    {
        return (null == extdata) ? null : extdata.get(key);
    }

    /**
     * 拡張データを取得します。
     * keyに対する値が存在しない場合defaultValueが返されます。
     */
    public <T> T getExtData(String key, T defaultValue)
    {
        Object value = getExtData(key);
        // A stored null also yields defaultValue. The cast is unchecked, so a value of the wrong
        // type fails with ClassCastException where the caller uses the result.
        return (value != null) ? (T)value : defaultValue;
    }

    /**
     * 拡張データをクリアします。
     */
    public void clearExtData()
    {
        if (null != extdata)
            {
                extdata.clear();
            }
    }

    /**
     * 拡張データmapを返却します。
     */
    public Map<String, Object> extraData()
    {
        // Returns null until setExtData has been called. After that it returns the field's own
        // map, so changes made through it affect this context.
        return extdata;
    }
}
