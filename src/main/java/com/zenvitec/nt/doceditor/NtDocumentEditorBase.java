/*
 * Holds the state shared by document editors: state file, document and drive ids, read-only flag,
 * an encryptor and the edit engine. Metadata, settings and model queries go to the edit engine,
 * and return null or do nothing when no engine is open. Subclasses supply the open and close
 * operations.
 */
package com.zenvitec.nt.doceditor;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.PBE;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.doceditor.editorengine.NtDocumentEditEngine;
import com.zenvitec.nt.doceditor.editorengine.NtDocumentEditEngineForFreenote;

import java.io.File;

public abstract class NtDocumentEditorBase implements IDmDocumentEditor {
	protected File _stateFile = null;
	protected String _docID = null;
	protected String _driveID = null;
	protected boolean _isReadOnly = false;
	protected PBE _encryptor = null;
	protected NtDocumentEditEngine _editEngine = null;

	/**
	 * Closes the engine and clears the state file reference, document id and encryptor. The file
	 * is not deleted, and the drive id and read-only flag are left as they are.
	 */
	public void dispose() {
		try {
			if (_editEngine != null) {
				_editEngine.close();
				_editEngine = null;
			}
			_stateFile = null;
			_docID    = null;
			_encryptor = null;
		} catch(Throwable e) {
			CmLog.error(e, "NtDocumentEditorBase.dispose");
		}
	}

	@Override
	public String getDocumentID() {
		return _docID;
	}

	@Override
	public String getDriveID() {
		return _driveID;
	}

	@Override
	public boolean isReadOnly() {
		return _isReadOnly;
	}

	@Override
	public Object metaDataForKey(String key){
		return _editEngine != null
				? _editEngine.metaDataForKey(key)
				: null;
	}

	@Override
	public void setMetaData(String key, Object data){
		if(_editEngine != null){
			_editEngine.setMetaData(key, data);
		}
	}

	@Override
	public NtDocumentSettings getDocumentSettings(){
		// Settings exist only when the engine is the freenote engine; any other engine yields
		// null.
		return _editEngine != null && _editEngine instanceof NtDocumentEditEngineForFreenote
			? ((NtDocumentEditEngineForFreenote)_editEngine).getDocumentSettings()
			: null;
	}

	public String getHashedPassword(){
		if(_editEngine != null){
			IModelManager modelManager = _editEngine.getModelManager();
			if(modelManager != null){
				IModel root = modelManager.getRootModel();
				// The root's "password" property is returned only when it is a String; anything
				// else gives null.
				Object pwObj = root.getPropertyAsObject("password");
				if(pwObj != null && pwObj instanceof String){
					return (String)pwObj;
				}
			}
		}
		return null;
	}

	@Override
	public NtDocumentEditEngine getEditEngine(){
		return _editEngine;
	}

	@Override
	public IModelManager getModelManager(){
		return _editEngine != null
				? _editEngine.getModelManager()
				: null;
	}

	public void setEncryptor(PBE encryptor) {
		_encryptor = encryptor;
	}

	public PBE getEncryptor() {
		return _encryptor;
	}

	public boolean isCollabo() {
		boolean result = false;
		Object r = this.metaDataForKey("mimeType");
		if(r != null && r instanceof String) {
			// True only when the engine reports the atshare MIME type; with no engine, the
			// metadata is null and the result is false.
			result = "application/vnd.zenvitec.model.atshare".equals(r);
		}
		return result;
	}

	@Override
	abstract public void openNewStateFile(String docID, String mimeType);
	@Override
	abstract public void openStateFile(String docId, File filePath);
	@Override
	abstract public void openStateFile(String docId, String driveId, File filePath, boolean isReadOnly);
	@Override
	abstract public void closeInMode(DmDocumentManagerCloseMode mode);
}
