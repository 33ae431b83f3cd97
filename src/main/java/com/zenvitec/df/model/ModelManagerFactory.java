package com.zenvitec.df.model;

import com.zenvitec.cm.CmLog;

import java.io.File;

/**
 *	<p>
 *	ModelManager を生成したり復元したりするためのファクトリクラス
 *	</p>
 */
public class ModelManagerFactory
{
	//------------------------------------------------------------------------------
	// publics
	
	/**
	 * 外部ステートと紐付く ModelManager を生成する.
	 * @param file ファイル
	 * @param rootTypeID ルートノードの型. null の場合ルートノードを生成しない. 
	 * @return ModelManager生成結果
	 */
	public static IModelManager newModelManager(File file, String rootTypeID)
	{
		// Uses state data format version 2 by default.
		return newModelManager(file, rootTypeID, 2);
	}
	
	/**
	 *	指定された 外部ステートデータ ファイルを新規作成し、
	 * 	それと同一開始状態の ModelManager を新規に作成する。
	 * @param preferredStateDataVersion フォーマットバージョン
	 * @return ModelManager 生成結果
	 */
	public static IModelManager newModelManager(File file, String rootTypeID, int preferredStateDataVersion)
	{
        // create stateData
        StateData stateData = new StateData();
        if(!stateData.createFile(file))
        {
            // Returns null on failure. Unlike the other paths here, stateData is not destroyed
            // first.
            CmLog.error("ModelManagerFactory.newModelManager: cannot open state file (%s).", file.getName());
            return null;
        }

        // create new model manager
        ModelManager modelMan = new ModelManager(preferredStateDataVersion);
        
        // open ModelManager
        if(!modelMan.openNew(stateData))
        {
            // オープン失敗時はエラー
            CmLog.error("ModelManagerFactory.newModelManager: cannot openNew (%s).", file.getName());
            modelMan.destruct();
            return null;
        }
        
        // create root model (if specified initial root model type). 
        if(rootTypeID != null)
        {
            // The root model is only created after openNew has succeeded.
            IModel rootModel = modelMan.newModel(rootTypeID);
            modelMan.replaceRootModel(rootModel);
        }
        
        // return value
        return modelMan;
	}
	/**
	 * 外部ステートから ModelManager を復元する。
	 * フォーマットバージョン2
	 * がセットされている。stateファイルをオープンできないか、stateファイルの
	 * データが壊れている場合は null を返す. 
	 * @param file ファイル
	 * @return 復元作業の結果
	 */
	public static IModelManager restoreModelManager(File file)
	{
		// Opens the file writable with format version 2.
		return restoreModelManager(file, false, 2);
	}
	
	/**
	 * 外部ステートデータ(ファイル)から ModelManager を復元する。
	 * フォーマットバージョン2
	 * stateファイルをオープンできないか、stateファイルが壊れている場合は null を返す. 
	 * @param file ファイル
	 * @return 復元作業の結果
	 */
	public static IModelManager restoreModelManager(File file, boolean isReadonly)
	{
		return restoreModelManager(file, isReadonly, 2);
	}
	
	/**
	 * 外部ステートデータ(ファイル)から ModelManager を復元する。
	 * stateファイルをオープンできないか、stateファイルが壊れている場合は null を返す. 
	 * @param file ファイル
	 * @param preferredStateDataVersion フォーマットバージョン
	 * @return 復元作業の結果
	 */
	public static IModelManager restoreModelManager(File file, boolean isReadonly, int preferredStateDataVersion)
	{
        // create stateData
        StateData stateData = new StateData();
        if(!stateData.openFile(file, isReadonly))
        {
            CmLog.error("ModelManagerFactory.restoreModelManager: cannot open state file (%s).", file.getName());
            // StateData is destroyed here. After that, modelMan.destruct is relied on to release
            // it.
            stateData.destroy();
            return null;
        }
        
        // create new model manager
        ModelManager modelMan = new ModelManager(preferredStateDataVersion);
        
        // open ModelManager
        if(!modelMan.openExisting(stateData))
        {
            // オープン失敗時はエラー
            modelMan.destruct();
            return null;
        }

        // return value
        return modelMan;
	}
	/**
	 * オンメモリの ModelManager を生成する。
	 * @return ModelManager生成結果
	 */
	public static IModelManager newOnMemoryModelManager()
	{
        // create stateData with buffer. 
        StateData stateData = new StateData();
        if(!stateData.createWithBuffer())
        {
            stateData.destroy();
            return null;
        }

        // create new model manager
        ModelManager modelMan = new ModelManager(2);
        
        // open ModelManager
        if(!modelMan.openNew(stateData))
        {
            // オープン失敗時はエラー
            modelMan.destruct();
            return null;
        }

        // return value
        return modelMan;
	}
	
	/**
	 * 外部ステートデータ(メモリイメージ)から ModelManager を復元する。
	 * stateデータをオープンできないか、stateデータが壊れている場合は null を返す. 
	 * @param buffer メモリイメージ
	 * @param duplicate バッファを複製するか
	 * @return 復元作業の結果
	 */
	public static IModelManager restoreOnMemoryModelManager(byte[] buffer, boolean duplicate)
	{
	    // create stateData
        StateData stateData = new StateData();
        if(!stateData.openWithBuffer(buffer, duplicate))
        {
            stateData.destroy();
            return null;
        }

        // create new model manager
        ModelManager modelMan = new ModelManager(2);
        
        // open ModelManager
        if(!modelMan.openExisting(stateData))
        {
            // オープン失敗時はエラー
            modelMan.destruct();
            return null;
        }

        // return value
        return modelMan;
	}
}
