/*
 * Base for the engines that edit one restored document: it holds the model manager and MIME type
 * and exposes metadata read from the model's docMetaData child. Subclasses decide how a new
 * document is built and what finalizing does. They extend metaDataForKey by handling their own
 * keys before falling back to this one. After close the model manager is null, so every metadata
 * lookup except mimeType yields null and writes are dropped.
 */
package com.zenvitec.nt.doceditor.editorengine;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

public abstract class NtDocumentEditEngine {

    protected String documentID = null;
    protected IModelManager modelManager = null;

    protected String mimeType = null;


    //-----------------------------------------------------------------------------------------
    // initializer
    //-----------------------------------------------------------------------------------------

    public NtDocumentEditEngine( IModelManager modelManager, String mimeType )
    {
        // Nothing in this class assigns documentID again, so getDocumentID returns null unless a
        // subclass sets it.
        documentID = null;

        this.modelManager = modelManager;
        this.mimeType = mimeType;

        return;
    }

    public String getDocumentID()
    {
        return documentID;
    }

    public String getMimeType() {
        return mimeType;
    }

    public IModelManager getModelManager()
    {
        return modelManager;
    }

    public void close()
    {
        // Closes the manager once and drops the reference, so a second close does nothing.
        if (modelManager != null) {
            modelManager.close();
            modelManager = null;
        }
        return;
    }

    //-----------------------------------------------------------------------------------------
    // create new empty document
    //-----------------------------------------------------------------------------------------

    abstract public void makeNewDocument();

    //-----------------------------------------------------------------------------------------
    // finalize
    //-----------------------------------------------------------------------------------------

    abstract public void finalizeEditingData();

    //------------------------------------------------------------------------------------------
    /**
     * メタデータを読み取る(ファイル情報画面等の表示用)
     *
     * docMetaDataモデルとその下位モデルのみをみること.
     */
    public Object metaDataForKey(String key) {
        // The mimeType key is answered from the field, so it still works after close.
        if ( "mimeType".equals( key ) ) {
            return mimeType;
        }

        if (modelManager != null) {
            //----- モデルマネージャが開いている場合のみ、値の取得処理を行う -----//
            IModel rootModel = modelManager.getRootModel();
            if (rootModel != null) {
                // docMetaData: ドキュメントのメタデータモデル
                IModel docMetaData = rootModel.getPropertyAsModel("docMetaData");
                if (docMetaData != null) {
                    return docMetaData.getPropertyAsObject(key);
                }
            }
        }
        // Reached when the manager is closed, the root model is missing, or there is no
        // docMetaData model.
        return null;
    }

    //------------------------------------------------------------------------------------------
    /**
     * メタデータを書き込む
     *
     * docMetaDataモデルの下にあるモデルに向けてのみ書き込んでよい.
     * ロードが行われていることを前提とする。
     */
    public void setMetaData(String key, Object data) {
        // Each missing link (closed manager, no root, no docMetaData) turns the write into a
        // silent no-op; nothing reports that it was dropped.
        if (modelManager != null) {
            IModel rootModel = modelManager.getRootModel();
            if (rootModel != null) {
                IModel docMetaData = rootModel.getPropertyAsModel("docMetaData");
                if (docMetaData != null) {
                    docMetaData.setPropertyWithObject(key, data);
                }
            }
        }
    }
}
