/*
 * Opens a saved document state file for quick editing and later closes it, saving or discarding
 * changes. openStateFile restores a model manager from the file, works out the document's MIME
 * type from that model, and builds the matching edit engine. closeInMode then writes the engine's
 * model back to state data on Save, clears the document identifiers and disposes. The fields it
 * sets live in the base editor. The read-only flag handed to the restore comes from
 * isReadonlyQuickEdit, which a subclass can override.
 */
package com.zenvitec.nt.doceditor;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.nt.NtFactoryMaps;

import java.io.File;

public class NtDocumentEditorForQuickEdit extends NtDocumentEditorBase {

    public void openNewStateFile(String docID, String mimeType) {
        throw new CmException("AP0020", "not supported in quick edit.");
    }

    public void openStateFile(String docID, File sessionFile) {
        // Short form with no drive ID and not read-only.
        openStateFile(docID, null, sessionFile, false);
    }

    public void openStateFile(String docID, String driveId, File sessionFile, boolean isReadOnly) {
        _stateFile = sessionFile;

        // The restore is given isReadonlyQuickEdit(), not the isReadOnly argument; that argument
        // is only stored at the end.
        IModelManager modelManager = ModelManagerFactory.restoreModelManager(_stateFile, isReadonlyQuickEdit());

        if (modelManager == null)  {
            throw new CmException("AP0008", "failed to quick edit file: "+_stateFile.getPath());
        }

        String mimeType = NtFactoryMaps.mimeTypeOfDocument( modelManager );
        if ( mimeType == null ) {
            throw new CmException( "AP0043", "Unknown model format." );
        }
        _editEngine = NtFactoryMaps.createDocumentEditEngineForMimeType( mimeType, modelManager );
        if ( _editEngine == null ) {
            throw new CmException( "AP0044", "Edit engine not found for " + mimeType);
        }

        // Identifiers are assigned only after every step has succeeded, so a failed open leaves
        // them as they were, though _stateFile has already changed.
        _docID = docID;
        _driveID = driveId;
        _isReadOnly = isReadOnly;
    }

    public void closeInMode(DmDocumentManagerCloseMode mode) {
        try {
            // Only Save and Discard are accepted; any other mode throws here, and the finally
            // block still disposes the editor.
            if (mode != DmDocumentManagerCloseMode.Save && mode != DmDocumentManagerCloseMode.Discard) {
                throw new CmException("AP0006", "invalid close mode: "+mode.toString());
            }

            if (_editEngine != null) {
                // _editEngine is null, if the file is not readable (corrupted).

                if (mode == DmDocumentManagerCloseMode.Save) {
                    try {
                        IModelManager mm = _editEngine.getModelManager();
                        ModelManagerSaveContext context = new ModelManagerSaveContext();
                        // A failure while writing is logged and rethrown wrapped, so the
                        // identifiers below are not cleared, but dispose still runs.
                        mm.ensureSavedToStateData(context);
                    }
                    catch (Exception ex) {
                        CmLog.warn("failed to save document: "+ex.toString());
                        throw new CmException("failed to save document.", ex);
                    }
                }
            }

            // complete to close
            _docID = null;
            _driveID = null;
            _isReadOnly = false;
        }
        finally {
            dispose();
        }
    }

    /**
     * Returns false here; the read-only subclass returns true, which changes how openStateFile
     * restores the model.
     */
    public boolean isReadonlyQuickEdit() {
        return false;
    }

}
