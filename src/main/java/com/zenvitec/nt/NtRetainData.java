/*
 * Holds arbitrary objects under string keys in one map; the three constants name the keys the
 * callers expect to use.
 */
package com.zenvitec.nt;

import java.util.HashMap;

//画面回転時、アクティビティーを破棄・作り直す場合に、アクティビティー内の情報の保持／復元を行う

public class NtRetainData
{
    private HashMap<String, Object> mMap = new HashMap<String, Object>();

    //以下の固定想定キー
    public static final String KEY_SOFTINPUTVISIBLE = "softInputVisible";
    public static final String KEY_TEXTCURSORS      = "textCursors";
    public static final String KEY_DOCUMENTEDITOR   = "documentEditor";

    public void set(String name, Object obj)
    {
        // Putting a value under a key that already exists replaces the earlier value.
        mMap.put(name, obj);
    }

    public Object get(String name)
    {
        // Returns null both for a missing key and for a stored null.
        return mMap.get(name);
    }

    public void clear()
    {
        mMap.clear();
    }
}
