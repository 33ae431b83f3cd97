/*
 * Carries new start and end playback times for indexes inside recordings. They are stored in a
 * data-framework model as three parallel tables keyed by index id: start time, end time and owning
 * ticket. setStartTime writes one entry to each table and stores all three back on the model, and
 * the constructor copies the three tables out of the model into private maps. forEachIndex walks
 * the start-time keys and looks up the matching end time and ticket, so the tables must share the
 * same index ids.
 */
package com.zenvitec.media.voice.direction;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.Map;

//インデックスに格納されている再生時間の変更用DirectionData
public class VcChangeIndexTimeDirectionData extends NsDirectionData {


    //指定したチケット内のIndexに対して開始時刻を設定する
    public void setStartTime(String ticket, String indexId, double startTime, double endTime) {
        // The tables are keyed by index id, not ticket, so calling again for the same index id
        // overwrites its start, end and ticket together. For example, setStartTime("T1", "I1",
        // 1.5, 3.0) after an earlier call for I1 leaves only 1.5, 3.0 and T1.
        _startTimeTable.put(indexId, startTime);
        // Each table is written back after its put because the maps are copies taken in the
        // constructor.
        _direction.setProperty(MODELPROP_CHANGE_INDEX_TIME_START_TIME_DIRECTION_TABLE, _startTimeTable);
        _endTimeTable.put(indexId, endTime);
        _direction.setProperty(MODELPROP_CHANGE_INDEX_TIME_END_TIME_DIRECTION_TABLE, _endTimeTable);
        _ticketTable.put(indexId, ticket);
        _direction.setProperty(MODELPROP_CHANGE_INDEX_TIME_TICKET_DIRECTION_TABLE, _ticketTable);
    }

    //指定したDirectionにIndexの開始時間情報が格納されているか判定
    static public boolean isTargetDirection(Object direction) {
        return isModelDirection(direction, MODELTYPE_CHANGE_INDEX_TIME_DIRECTION);
    }

    //開始時間情報の格納されたDirectionからIndex数分イテレータを作成
    public boolean forEachIndex(IForEachBlock block) {
        boolean isEdited = false;
        // The start-time table drives the loop, so an index id present only in the end or ticket
        // table is never visited.
        for (String indexId : _startTimeTable.keySet()) {
            // Values are read back through CmUtils conversions because the tables are typed
            // Map<String, Object>. They hold the boxed doubles and strings stored by setStartTime.
            double startTime = CmUtils.toDouble(_startTimeTable.get(indexId));
            double endTime = CmUtils.toDouble(_endTimeTable.get(indexId));
            String ticket = CmUtils.toString(_ticketTable.get(indexId));
            // Every entry is visited, and one block returning true makes the whole call return
            // true.
            if(block.block(ticket, indexId, startTime, endTime)) {
                isEdited = true;
            }
       }
        return isEdited;
    }


    //モデルからDirectionDataを作成
    public VcChangeIndexTimeDirectionData(IModel direction) {
        super(direction);
        _direction = direction;
        {
            Map<String, Object> table = direction.getPropertyAsDictionary(MODELPROP_CHANGE_INDEX_TIME_START_TIME_DIRECTION_TABLE);
            if (table == null) {
                _startTimeTable = new HashMap<String, Object>();
            }
            else {
                _startTimeTable = new HashMap<String, Object>(table);
            }
        }
        {
            Map<String, Object> table = direction.getPropertyAsDictionary(MODELPROP_CHANGE_INDEX_TIME_END_TIME_DIRECTION_TABLE);
            if (table == null) {
                _endTimeTable = new HashMap<String, Object>();
            }
            else {
                _endTimeTable = new HashMap<String, Object>(table);
            }
        }
        {
            Map<String, Object> table = direction.getPropertyAsDictionary(MODELPROP_CHANGE_INDEX_TIME_TICKET_DIRECTION_TABLE);
            if (table == null) {
                _ticketTable = new HashMap<String, Object>();
            }
            else {
                _ticketTable = new HashMap<String, Object>(table);
            }
        }
    }

    //MMDFモデルとして保持しているDirection情報のインターフェイス
    private IModel _direction;

    //チケット内のIndexのIndexIdに対応した開始時間
    private Map<String, Object> _startTimeTable;

    //チケット内のIndexのIndexIdに対応した終了時間
    private Map<String, Object> _endTimeTable;

    //IndexIdに対応したチケット
    private Map<String, Object> _ticketTable;



    //格納されている再生時間の変更対象Indexへの繰り返し処理で使用するインターフェイス
    public interface IForEachBlock {
        public boolean block(String ticket, String indexId, double startTime, double endTime);
    }

    private final static String MODELPROP_CHANGE_INDEX_TIME_START_TIME_DIRECTION_TABLE = "s";//モデル(dfモデル)の再生時間変更Indexテーブル(indexIdをキー、再生開始時間を値とした辞書)プロパティ
    private final static String MODELPROP_CHANGE_INDEX_TIME_END_TIME_DIRECTION_TABLE = "e";//モデル(dfモデル)の再生時間変更Indexテーブル(indexIdをキー、再生終了時間を値とした辞書)プロパティ
    private final static String MODELPROP_CHANGE_INDEX_TIME_TICKET_DIRECTION_TABLE = "i";//モデル(dfモデル)の再生時間変更Indexテーブル(indexIdをキー、チケットを値とした辞書)プロパティ
    private final static String MODELTYPE_CHANGE_INDEX_TIME_DIRECTION = "changeIndexTimeDirection";//モデル(dfモデル)のDirectionタイプ
    private final static int MODELPROPVALUE_CHANGE_INDEX_TIME_DIRECTION_VERSION_LATEST = 1;//モデル(dfモデル) Direction用​の​バージョン情報

    public static VcChangeIndexTimeDirectionData newDirectionData(IModelManager modelManager) {
        IModel directionModel = modelManager.newModel(MODELTYPE_CHANGE_INDEX_TIME_DIRECTION);
        directionModel.setVersion(MODELPROPVALUE_CHANGE_INDEX_TIME_DIRECTION_VERSION_LATEST);
        return new VcChangeIndexTimeDirectionData(directionModel);
    }

    public String toString() {
        return super.toString() + " data=" + m_direction;
    }

}
