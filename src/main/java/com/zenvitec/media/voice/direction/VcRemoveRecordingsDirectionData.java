/*
 * Describes recordings to delete as a plain dictionary rather than a model: a type entry, a
 * version entry and a list of ticket ids under one key. The constructor keeps the given map
 * itself, so setRemoveTickets writes straight into the caller's dictionary and getRemoveTickets
 * reads from it.
 */
package com.zenvitec.media.voice.direction;

import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

//収録データ削除用DirectionData
public class VcRemoveRecordingsDirectionData extends NsDirectionData {

    //指定したDirectionに削除用情報が格納されているか判定
    static public boolean isTargetDirection(Object direction) {
        return isDictionaryDirection(direction, MODELTYPE_REMOVERECORDINGSDIRECTION);
    }

    /*
     * DictionaryからDirectionDataを作成
     * dataがmutableのとき、変更のたびに適切なsetXXXメソッドを使って設定すること。
     */
    public VcRemoveRecordingsDirectionData(Map<String, Object> direction) {
        super(direction);
        _direction = direction;
    }

    /*
     * 新規生成したDirectionDataを返す
     */
    public static VcRemoveRecordingsDirectionData newDirectionData(IModelManager modelManager) {
        HashMap<String, Object> directionDict = new HashMap<String, Object>();
        // The type string is the same constant isTargetDirection checks against.
        directionDict.put("!type", MODELTYPE_REMOVERECORDINGSDIRECTION);
        directionDict.put("!version", MODELPROPVALUE_REMOVERECORDINGSDIRECTION_VERSION_LATEST);
        return new VcRemoveRecordingsDirectionData(directionDict);
    }

    /*
     * 削除するチケットを配列で設定する
     * tickets 削除するチケットの配列
     */
    public void setRemoveTickets(List<String> tickets) {
        // This replaces any earlier list. The list is stored as given, so later edits to it show
        // through.
        _direction.put(MODELPROP_REMOVERECORDINGSDIRECTION_TABLE, tickets);
    }

    /*
     * 削除するチケットを配列で取得する
     * 戻り値 削除対象チケットの配列
     */
    public List<String> getRemoveTickets() {
        // Returns null when no ticket list has been set. The stored value is cast to List<String>
        // without checking its element type.
        return (List<String>)_direction.get(MODELPROP_REMOVERECORDINGSDIRECTION_TABLE);
    }

    public String toString() {
        return super.toString() + " data=" + m_direction;
    }


    //Dictionaryとして保持しているDirection情報
    private Map<String, Object> _direction;

    private final static String MODELTYPE_REMOVERECORDINGSDIRECTION = "removerecordingsdirection";
    private final static int MODELPROPVALUE_REMOVERECORDINGSDIRECTION_VERSION_LATEST = 1;
    private final static String MODELPROP_REMOVERECORDINGSDIRECTION_TABLE = "t";

}
