/*
 * Collects, in a data-framework model, models to be added as recordings, keyed by ticket. The
 * constructor copies the model's table into a private map. addModel updates that map and stores it
 * back on the model, and forEachModel passes each ticket and model to a caller-supplied block.
 * newDirectionData builds a new model of this direction type at version 1 and wraps it.
 */
package com.zenvitec.media.voice.direction;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.Map;

//収録データ追加用DirectionData
public class VcAddRecordingsDirectionData extends NsDirectionData {


    //指定したチケットにモデルを追加する
    public void addModel(String ticket, IModel model) {
        // A ticket holds one model, so putting a model under an existing ticket replaces the
        // earlier one.
        _ticketModelMap.put(ticket, model);
        // The table is written back each time because _ticketModelMap is a copy made in the
        // constructor.
        _direction.setProperty(MODELPROP_ADD_RECORDINGS_DIRECTION_TABLE, _ticketModelMap);

    }

    //指定したDirectionにDict追加情報が格納されているか判定
    static public boolean isTargetDirection(Object direction) {
        return isModelDirection(direction, MODELTYPE_ADD_RECORDINGS_DIRECTION);
    }

    //Dict追加情報の格納されたDirectionからDict数分イテレータを作成
    public boolean forEachModel(IForEachBlock block) {
        boolean ret = false;
        // Blocks are called in HashMap order, which is not fixed. Every block is called, and the
        // result is true if any returned true.
        for (String ticket : _ticketModelMap.keySet()) {
            IModel model = _ticketModelMap.get(ticket);
            if(block.block(ticket, model)) {
                ret = true;
            }

        }
        return ret;
    }


    //モデルからDirectionDataを作成
    public VcAddRecordingsDirectionData(IModel direction) {
        super(direction);
        _direction = direction;
        // With no table property, the direction starts empty.
        Map<String, IModel> table = direction.getPropertyAsDictionary(MODELPROP_ADD_RECORDINGS_DIRECTION_TABLE);
        if (table == null) {
            _ticketModelMap = new HashMap<String, IModel>();
        }
        else {
            _ticketModelMap = new HashMap<String, IModel>(table);
        }

    }
    //モデルに格納されている追加データへの繰り返し処理で使用するインターフェイス
    public interface IForEachBlock {
        public boolean block(String ticket, IModel model);
    }

    //MMDFモデルとして保持しているDirection情報のインターフェイス
    private IModel _direction;

    //チケットIDに対応した新規Model
    private Map<String, IModel> _ticketModelMap;

    //Direction Data生成時のモデルアクセス用プロパティ
    private final static String MODELPROP_ADD_RECORDINGS_DIRECTION_TABLE = "t";//モデル(dfモデル)の追加テーブル(チケットIDをキー、モデルを値とした辞書)プロパティ
    private final static String MODELTYPE_ADD_RECORDINGS_DIRECTION = "addRecordingsDirection";//モデル(dfモデル)のDirectionタイプ
    private final static int MODELPROPVALUE_ADD_RECORDINGS_DIRECTION_VERSION_LATEST = 1;//モデル(dfモデル) Direction用​の​バージョン情報

    public static VcAddRecordingsDirectionData newDirectionData(IModelManager modelManager) {
        IModel directionModel = modelManager.newModel(MODELTYPE_ADD_RECORDINGS_DIRECTION);
        directionModel.setVersion(MODELPROPVALUE_ADD_RECORDINGS_DIRECTION_VERSION_LATEST);
        return new VcAddRecordingsDirectionData(directionModel);
    }

    public String toString() {
        return super.toString() + " data=" + m_direction;
    }

}
