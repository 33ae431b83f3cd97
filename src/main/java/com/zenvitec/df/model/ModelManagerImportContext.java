/*
 * Pairs models of a source manager with models of a destination manager during an import. The
 * first request for a source model creates a destination model of the same type and remembers the
 * pair of IDs. Later requests for that source model get the same destination model back. The new
 * model's data is then filled through importModelData, which receives this context.
 */
package com.zenvitec.df.model;

import android.util.SparseIntArray;

import java.util.List;

/**
 * モデルマネージャ間でモデルをインポートするためのコンテキスト.
 */
public class ModelManagerImportContext
{
    /**
     * コンストラクタ
     */
    public ModelManagerImportContext(IModelManager srcManager, IModelManager destManager)
    {
        this.destManager = destManager;
        this.ignorePropNames = null;
        this.indexTable = new SparseIntArray();
    }
    
    /**
     * 無視するプロパティ名を指定する. 
     * ここで指定したプロパティ名は無条件でコピーされない.
     */
    public List<String> getIgnorePropNames()
    {
        return ignorePropNames;
    }
    public void setIgnorePropNames(List<String> ignorePropNames)
    {
        this.ignorePropNames = ignorePropNames;
    }
    
    /**
     * 指定されたソースモデルに対応するデスティネーション上のモデルを
     * 取得する. 対応するモデルが見付からない場合は新規に作成する. 
     */
    IModel getDestModelCorrespondingTo(IModel srcModel)
    {
        // index 変換
        int srcIndex = srcModel.getModelID();
        // -1 is the default that marks a source ID with no destination model yet.
        int destIndex = indexTable.get(srcIndex, -1);
        
        // [case] destIndex found. 
        IModel destModel;
        if(-1 != destIndex)
        {
            destModel = destManager.getModelByID(destIndex);
        }
        
        // [case] The corresponding dest model does not exist yet. 
        else
        {
            // destModel を作成する. 
            String typeID = srcModel.getModelType();
            destModel = destManager.newModel(typeID);
            
            // 変換テーブルにエントリを登録する. 
            indexTable.put(srcIndex, destModel.getModelID());
            
            // model のデータをインポートする. 
            Model destModelImpl = (Model) destModel;
            Model srcModelImpl = (Model) srcModel;
            
            // The pair is registered before importing, so a repeated lookup of the same source
            // model during the import finds this model instead of creating a second one. Both
            // models must be Model instances for the casts to succeed.
            destModelImpl.importModelData(srcModelImpl, this);
        }
        
        return destModel;
    }

    private IModelManager destManager;
    private List<String> ignorePropNames;
    /**
     * Maps source model IDs to destination model IDs.
     */
    private SparseIntArray indexTable;
}
