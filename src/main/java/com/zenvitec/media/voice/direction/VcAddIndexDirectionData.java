/*
 * Records, in a data-framework model, new indexes to add to recordings, each keyed by its ticket.
 * The constructor copies the model's ticket table into a private map. addIndex updates that map
 * and writes it back to the model, and forEachIndex hands every ticket and index pair to a
 * caller-supplied block. newDirectionData creates a fresh model of the matching type at version 1
 * and wraps it.
 */
package com.zenvitec.media.voice.direction;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.Map;

//インデックス追加用DirectionData
public class VcAddIndexDirectionData extends NsDirectionData {


    //指定したチケットにインデックスを追加する
    public void addIndex(String ticket, Map<String, Object> index) {
        // A ticket holds at most one pending index, so adding a second index for the same ticket
        // replaces the first.
        _indexTable.put(ticket, index);
        // The whole table is written back after each change because the constructor works on a
        // copy, not on the model's own dictionary.
        _direction.setProperty(MODELPROP_ADD_INDEX_DIRECTION_TABLE, _indexTable);

    }

    //指定したDirectionにIndex追加情報が格納されているか判定
    static public boolean isTargetDirection(Object direction) {
        return isModelDirection(direction, MODELTYPE_ADD_INDEX_DIRECTION);
    }

    //Index追加情報の格納されたDirectionからIndex数分イテレータを作成
    public boolean forEachIndex(IForEachBlock block) {
        // Every entry is visited even after a block returns true. The result is true if any block
        // did, and false for an empty table.
        boolean isEdited = false;
        for (String ticket : _indexTable.keySet()) {
            Map<String, Object> index = (Map<String, Object>) _indexTable.get(ticket);
            if(block.block(ticket, index)) {
                isEdited = true;
            }
        }
        return isEdited;
    }

    //モデルからDirectionDataを作成
    public VcAddIndexDirectionData(IModel direction) {
        super(direction);
        _direction = direction;
        Map<String, Object> table = direction.getPropertyAsDictionary(MODELPROP_ADD_INDEX_DIRECTION_TABLE);
        if (table == null) {
            _indexTable = new HashMap<String, Object>();
        }
        else {
            _indexTable = new HashMap<String, Object>(table);
        }

    }

    //MMDFモデルとして保持しているDirection情報のインターフェイス
    private IModel _direction;

    //TODO:型宣言変更
    //チケットIDに対応した新規インデックス
    private Map<String, Object> _indexTable;


    //格納されている新規Indexへの繰り返し処理で使用するインターフェイス
    public interface IForEachBlock {
        public boolean block(String ticket, Map<String, Object> index);
    }

    private final static String MODELPROP_ADD_INDEX_DIRECTION_TABLE = "t";//モデル(dfモデル)の追加Indexテーブル(チケットIDをキー、Indexを値とした辞書)プロパティ
    private final static String MODELTYPE_ADD_INDEX_DIRECTION = "addIndexDirection";//モデル(dfモデル)のDirectionタイプ
    private final static int MODELPROPVALUE_ADD_INDEX_DIRECTION_VERSION_LATEST = 1;//モデル(dfモデル) Direction用​の​バージョン情報

    public static VcAddIndexDirectionData newDirectionData(IModelManager modelManager) {
        IModel directionModel = modelManager.newModel(MODELTYPE_ADD_INDEX_DIRECTION);
        directionModel.setVersion(MODELPROPVALUE_ADD_INDEX_DIRECTION_VERSION_LATEST);
        return new VcAddIndexDirectionData(directionModel);
    }

    public String toString() {
        return super.toString() + " data=" + m_direction;
    }

}
