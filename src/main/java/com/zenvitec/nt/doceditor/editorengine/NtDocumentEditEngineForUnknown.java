/*
 * Fallback edit engine for a document whose format has no dedicated engine. It can hold and close
 * the model and answer base docMetaData lookups. It refuses to create a new document, and
 * finalizing leaves the model untouched, so no attachment pruning happens.
 */
package com.zenvitec.nt.doceditor.editorengine;

import com.zenvitec.cm.CmException;
import com.zenvitec.df.model.IModelManager;

public class NtDocumentEditEngineForUnknown extends NtDocumentEditEngine {

    //-----------------------------------------------------------------------------------------
    // initializer
    //-----------------------------------------------------------------------------------------

    public NtDocumentEditEngineForUnknown(IModelManager modelManager, String type) {
        super(modelManager, type);

        return;
    }

    //-----------------------------------------------------------------------------------------
    // create new empty document
    //-----------------------------------------------------------------------------------------

    @Override
    public void makeNewDocument() {
        // Throws, so no empty document of an unrecognized format can be started.
        throw new CmException("AP0072", "cannot create new unknown document.");
    }

    //-----------------------------------------------------------------------------------------
    // finalize
    //-----------------------------------------------------------------------------------------

    @Override
    public void finalizeEditingData() {
        // do nothing
    }

}
