/*
 * Wraps a recording index map so callers can read its entries by key, with getObjectID reading the
 * "$id" entry as a String.
 */
package com.zenvitec.media.voice.controller;

import java.util.Map;

/**
 * 録音におけるインデックスを表すクラスです。
 */
public class VcIndex {
    /**
     * Holds the caller's map by reference, so later changes to that map show through here.
     */
    Map<String, Object> _index;

    /**
     * コンストラクタ
     */
    public VcIndex(Map<String, Object> index) {
        _index = index;
    }

    /**
     * 指定したキーのオブジェクトを取得します。
     */
    public Object objectForKey(String aKey) {
        return _index.get(aKey);
    }

    /**
     * インデックスのIDを取得します。
     */
    public String getObjectID() {
        return (String) _index.get(VcRecordingsDef.MODELPROP_RECORDING_INDEX_ID);
    }
}
