/*
 * Lists indexes to delete from recordings as a ticket-to-index-id table in a data-framework model.
 * The constructor copies the model's table into a private map. setRemoveIndex updates that map and
 * writes it back, and forEachIndex calls a caller-supplied block with each ticket and index id.
 * newDirectionData creates a model of this type at version 1 and wraps it.
 */
package com.zenvitec.media.voice.direction;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.Map;

//インデックス削除用DirectionData
public class VcRemoveIndexDirectionData extends NsDirectionData {


    //指定したチケット内の削除対象Indexを設定する
    public void setRemoveIndex(String ticket, String indexId) {
        // The table is keyed by ticket, so only one index per ticket can be queued.
        // setRemoveIndex("T1", "I1") followed by setRemoveIndex("T1", "I2") leaves only I2 for T1.
        _indexTable.put(ticket, indexId);
        // The table is a copy made in the constructor, so it is stored back on the model after
        // every change.
        _direction.setProperty(MODELPROP_REMOVE_INDEX_DIRECTION_TABLE, _indexTable);
    }

    //指定したDirectionに削除情報が格納されているか判定
    static public boolean isTargetDirection(Object direction) {
        return isModelDirection(direction, MODELTYPE_REMOVE_INDEX_DIRECTION);
    }

    //削除情報の格納されたDirectionからIndex数分イテレータを作成
    public boolean forEachIndex(IForEachBlock block) {
        boolean isEdited = false;
        // Every entry is passed to the block. The result is true if any call returned true, and
        // false for an empty table.
        for (String ticket : _indexTable.keySet()) {
             String indexId = CmUtils.toString(_indexTable.get(ticket));
            if(block.block(ticket, indexId)) {
                isEdited = true;
            }
        }
        return isEdited;
    }

    //モデルからDirectionDataを作成
    public VcRemoveIndexDirectionData(IModel direction) {
        super(direction);
        _direction = direction;
        Map<String, Object> table = direction.getPropertyAsDictionary(MODELPROP_REMOVE_INDEX_DIRECTION_TABLE);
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
    //チケットIDに対応した削除Index(IndexId)
    private Map<String, Object> _indexTable;


    //格納されている削除データへの繰り返し処理で使用するインターフェイス
    public interface IForEachBlock {
        public boolean block(String ticket, String indexId);
    }

    private final static String MODELPROP_REMOVE_INDEX_DIRECTION_TABLE = "t";//モデル(dfモデル)の削除Indexテーブル(チケットIDをキー、IndexIdを値とした辞書)プロパティ
    private final static String MODELTYPE_REMOVE_INDEX_DIRECTION = "removeIndexDirection";//モデル(dfモデル)のDirectionタイプ
    private final static int MODELPROPVALUE_REMOVE_INDEX_DIRECTION_VERSION_LATEST = 1;//モデル(dfモデル) Direction用​の​バージョン情報

    public static VcRemoveIndexDirectionData newDirectionData(IModelManager modelManager) {
        IModel directionModel = modelManager.newModel(MODELTYPE_REMOVE_INDEX_DIRECTION);
        directionModel.setVersion(MODELPROPVALUE_REMOVE_INDEX_DIRECTION_VERSION_LATEST);
        return new VcRemoveIndexDirectionData(directionModel);
    }

    public String toString() {
        return super.toString() + " data=" + m_direction;
    }

}
