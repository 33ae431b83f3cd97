/*
 * Carries new titles for indexes inside recordings in a data-framework model, as two tables keyed
 * by index id. One table maps to the title, the other to the ticket that holds the index. setTitle
 * writes both and stores them back on the model, and the constructor copies both out of the model.
 * forEachIndex walks the title table and looks up each index's ticket before calling a
 * caller-supplied block. newDirectionData creates a model of this type at version 1 and wraps it.
 */
package com.zenvitec.media.voice.direction;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.Map;

//インデックスに格納されているタイトル情報の変更(リネーム)用DirectionData
public class VcRenameIndexTitleDirectionData extends NsDirectionData {


    //指定したIndexに対してタイトル情報を設定する
    public void setTitle(String ticket, String indexId, String title) {
        // The tables are keyed by index id, so renaming the same index again replaces both its
        // title and its ticket.
        _titleTable.put(indexId, title);
        // Each table is stored back after its put because the fields hold copies made in the
        // constructor.
        _direction.setProperty(MODELPROP_RENAME_INDEX_TITLE_DIRECTION_TABLE, _titleTable);
        _ticketTable.put(indexId, ticket);
        _direction.setProperty(MODELPROP_RENAME_INDEX_TICKET_DIRECTION_TABLE, _ticketTable);
    }

    //指定したDirectionにIndexのタイトル情報が格納されているか判定
    static public boolean isTargetDirection(Object direction) {
        return isModelDirection(direction, MODELTYPE_RENAME_INDEX_TITLE_DIRECTION);
    }

    //タイトル情報の格納されたDirectionからIndex数分イテレータを作成
    public boolean forEachIndex(IForEachBlock block) {
        boolean isEdited = false;
        // Only ids in the title table are visited. setTitle keeps the ticket table on the same
        // keys.
        for (String id : _titleTable.keySet()) {
            String title = CmUtils.toString(_titleTable.get(id));
            String ticket = CmUtils.toString(_ticketTable.get(id));
            // For example, setTitle("T1", "I1", "Intro") leads to block("T1", "I1", "Intro"). The
            // result is true if any block returned true.
            if(block.block(ticket, id, title)) {
                isEdited = true;
            }
        }
        return isEdited;
    }

    //モデルからDirectionDataを作成
    public VcRenameIndexTitleDirectionData(IModel direction) {
        super(direction);
        _direction = direction;
        {
            Map<String, Object> table = direction.getPropertyAsDictionary(MODELPROP_RENAME_INDEX_TITLE_DIRECTION_TABLE);
            if (table == null) {
                _titleTable = new HashMap<String, Object>();
            }
            else {
                _titleTable = new HashMap<String, Object>(table);
            }
        }
        {
            Map<String, Object> table = direction.getPropertyAsDictionary(MODELPROP_RENAME_INDEX_TICKET_DIRECTION_TABLE);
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

    //チケット内のIndexのIndexIdに対応したタイトル
    private Map<String, Object> _titleTable;

    //IndexIdに対応したチケット
    private Map<String, Object> _ticketTable;

    //格納されているチケットへの繰り返し処理で使用するインターフェイス
    public interface IForEachBlock {
        public boolean block(String ticket, String indexId, String title);
    }

    private final static String MODELPROP_RENAME_INDEX_TITLE_DIRECTION_TABLE = "t";//モデル(dfモデル)の変更タイトルIndexテーブル(indexIdをキー、タイトルを値とした辞書)プロパティ
    private final static String MODELPROP_RENAME_INDEX_TICKET_DIRECTION_TABLE = "i";//モデル(dfモデル)の変更タイトルIndexテーブル(indexIdをキー、チケットを値とした辞書)プロパティ
    private final static String MODELTYPE_RENAME_INDEX_TITLE_DIRECTION = "renameIndexTitleDirection";//モデル(dfモデル)のDirectionタイプ
    private final static int MODELPROPVALUE_RENAME_INDEX_TITLE_DIRECTION_VERSION_LATEST = 1;//モデル(dfモデル) Direction用​の​バージョン情報

    public static VcRenameIndexTitleDirectionData newDirectionData(IModelManager modelManager) {
        IModel directionModel = modelManager.newModel(MODELTYPE_RENAME_INDEX_TITLE_DIRECTION);
        directionModel.setVersion(MODELPROPVALUE_RENAME_INDEX_TITLE_DIRECTION_VERSION_LATEST);
        return new VcRenameIndexTitleDirectionData(directionModel);
    }

    public String toString() {
        return super.toString() + " data=" + m_direction;
    }

}
