/*
 * Wraps an already loaded model manager in an edit engine so that its metadata can be read and
 * written without a state file. The open methods do nothing, or fail when assertions are enabled.
 */
package com.zenvitec.nt.doceditor;

import com.zenvitec.cm.CmException;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.nt.NtFactoryMaps;

import java.io.File;

public class NtDocumentEditorForMetaData extends NtDocumentEditorBase {

	public NtDocumentEditorForMetaData(IModelManager modelManager) {
		// The MIME type comes from the model itself. An unknown format or a missing engine throws,
		// so a constructed instance always has an engine.
		String mimeType = NtFactoryMaps.mimeTypeOfDocument(modelManager);
		if(mimeType == null) {
			throw new CmException("AP0045", "Unknown model format.");
		}
		_editEngine = NtFactoryMaps.createDocumentEditEngineForMimeType(mimeType, modelManager);
		if (_editEngine == null) {
			throw new CmException("AP0046", "Edit engine not found for " + mimeType);
		}
	}

	@Override
	public void openStateFile(String docID, File filePath) {
		assert(false);
	}

	@Override
	public void openStateFile(String docId, String driveId, File filePath,
			boolean isReadOnly) {
		assert(false);

	}

	// document operations.
	@Override
	public void openNewStateFile(String docID, String mimeType) {
		assert(false);
	}

	@Override
	public void closeInMode(DmDocumentManagerCloseMode mode) {
		// Closing ignores the mode and only closes the engine through the base dispose; nothing is
		// saved.
		dispose();
	}

}
