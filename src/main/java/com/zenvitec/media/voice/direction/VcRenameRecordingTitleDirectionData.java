/*
 * Holds new titles for whole recordings as a ticket-to-title table in a data-framework model. The
 * constructor copies the model's table into a private map. setTitle updates that map and stores it
 * back, and forEachIndex calls a caller-supplied block with each ticket and title.
 * newDirectionData creates a model of this type at version 1 and wraps it.
 */
package com.zenvitec.media.voice.direction;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.Map;

//収録時に格納されているタイトル情報の変更(リネーム)用DirectionData
public class VcRenameRecordingTitleDirectionData extends NsDirectionData {


    //指定したチケットに対してタイトル情報を設定する
    public void setTitle(String ticket, String title) {
        // A ticket holds one title, so setting a title again for the same ticket replaces the
        // earlier one.
        _titleTable.put(ticket, title);
        // The table is stored back after each change because _titleTable is a copy taken in the
        // constructor.
        _direction.setProperty(MODELPROP_RENAME_RECORDING_TITLE_DIRECTION_TABLE, _titleTable);
    }

    //指定したDirectionに収録のタイトル情報が格納されているか判定
    static public boolean isTargetDirection(Object direction) {
        return isModelDirection(direction, MODELTYPE_RENAME_RECORDING_TITLE_DIRECTION);
    }

    //タイトル情報の格納されたDirectionからチケット数分イテレータを作成
    public boolean forEachIndex(IForEachBlock block) {
        boolean isEdited = false;
        // Each key is a ticket, passed to the block as its id argument. Every entry is visited,
        // and the result is true if any block returned true, or false when the table is empty.
        for (String id : _titleTable.keySet()) {
            String title = CmUtils.toString(_titleTable.get(id));
            if(block.block(id, title)) {
                isEdited = true;
            }
        }
        return isEdited;
    }

    //モデルからDirectionDataを作成
    public VcRenameRecordingTitleDirectionData(IModel direction) {
        super(direction);
        _direction = direction;
        // No table property means no titles yet, so the map starts empty.
        Map<String, Object> table = direction.getPropertyAsDictionary(MODELPROP_RENAME_RECORDING_TITLE_DIRECTION_TABLE);
        if (table == null) {
            _titleTable = new HashMap<String, Object>();
        }
        else {
            _titleTable = new HashMap<String, Object>(table);
        }
    }

    //MMDFモデルとして保持しているDirection情報のインターフェイス
    private IModel _direction;

    //チケットに対応したタイトル
    private Map<String, Object> _titleTable;


    //格納されているチケットへの繰り返し処理で使用するインターフェイス
    public interface IForEachBlock {
        public boolean block(String id, String title);
    }

    private final static String MODELPROP_RENAME_RECORDING_TITLE_DIRECTION_TABLE = "t";//モデル(dfモデル)の変更タイトルテーブル(チケットをキー、タイトルを値とした辞書)プロパティ
    private final static String MODELTYPE_RENAME_RECORDING_TITLE_DIRECTION = "renameRecordingTitleDirection";//モデル(dfモデル)のDirectionタイプ
    private final static int MODELPROPVALUE_RENAME_RECORDING_TITLE_DIRECTION_VERSION_LATEST = 1;//モデル(dfモデル) Direction用​の​バージョン情報

    public static VcRenameRecordingTitleDirectionData newDirectionData(IModelManager modelManager) {
        IModel directionModel = modelManager.newModel(MODELTYPE_RENAME_RECORDING_TITLE_DIRECTION);
        directionModel.setVersion(MODELPROPVALUE_RENAME_RECORDING_TITLE_DIRECTION_VERSION_LATEST);
        return new VcRenameRecordingTitleDirectionData(directionModel);
    }

    public String toString() {
        return super.toString() + " data=" + m_direction;
    }

}
