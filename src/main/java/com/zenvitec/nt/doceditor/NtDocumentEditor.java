/*
 * Runs one document's editing session on a working copy, the state file, kept in an editing folder
 * under the private data directory. A "current" marker file in that folder names the state file,
 * so an interrupted edit can be resumed later. Opening copies or creates the state file, restores
 * its model manager, and picks an edit engine by MIME type. It also stamps an "?editstatus" model
 * on the root holding the document id, drive id and read-only flag. restoreCurrentEditing reads
 * the marker and that status back, and closeInMode saves through the drive or document manager
 * before clearing the marker and disposing.
 */
package com.zenvitec.nt.doceditor;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerCleanupContext;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtDocumentTemplate;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtErrorCode;
import com.zenvitec.nt.NtFactoryMaps;
import com.zenvitec.nt.NtRetainData;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.un.draw2.unit.DrUnUnitController;

import java.io.File;
import java.util.ArrayList;

public class NtDocumentEditor extends NtDocumentEditorBase {

	// constants.
	public static final String MMJNT_DOCUMENT_EDITOR_EDITING_DIR  = "edit.1"; // editing folder name under the private data directory.
	public static final String MMJNT_DOCUMENT_EDITOR_CURRENT      = "current"; // name of the file that holds file basename that is currently opened.
	public static final String MMJNT_DOCUMENT_EDITOR_TRIAL_DOCID  = "__otms__"; // document id given to the original editor in trial mode.

	// work members.
	static public boolean CLOSING = false; // trueの間は継続編集情報の判定を行わない.

	// state methods.
	@Override
	public void dispose() {
		// Unlike the base dispose, this also deletes the state file from disk, so the working copy
		// is lost afterwards. Any error is logged and swallowed, not thrown.
		try {
			if (_editEngine != null) {
				_editEngine.close();
				_editEngine = null;
			}
			if (_stateFile != null) {
				_stateFile.delete();
				_stateFile = null;
			}
			super.dispose();
		} catch(Throwable e) {
			CmLog.error(e, "NtDocumentEditor.dispose");
		}
	}

	// editing files
	private static File getEditingDirNoCreate() {
		// Only builds the path and does not create the folder, so cleanCurrentEditing can delete
		// it without first creating it.
		File privateDir = CmUtils.getPrivateDataDirectory();
		File editingFolder = new File(privateDir, MMJNT_DOCUMENT_EDITOR_EDITING_DIR);
		return editingFolder;
	}

	public static File getEditingDir() {
		File editingDir = getEditingDirNoCreate();
		if(editingDir.exists() == false) {
			// mkdir creates one level only, so the private data directory must already exist;
			// otherwise the CmException below is thrown with ERROR_CREATE_EDITING_FOLDER.
			boolean r = editingDir.mkdir();
			if(r == false)
				throw new CmException("DE0001", "cannot create editing directory.", NtErrorCode.ERROR_CREATE_EDITING_FOLDER.intValue());
		}
		return editingDir;
	}

	public static boolean cleanCurrentEditing()
	{
		boolean result = false;

		File editingDir = getEditingDirNoCreate();
		// Removes the whole editing folder, which holds the marker and every state file, and
		// returns the deletion result.
		result = CmUtils.deleteDirOrFile(editingDir);

		return result;
	}

	public static String makeStateFileNameFromDocID(String docID)
	{
		String stateFileName;

		// Avoids a doubled dot: "abc" gives "abc.state" and "abc." also gives "abc.state".
		if(docID.endsWith(".") == true)
			stateFileName = docID + "state";
		else
			stateFileName = docID + ".state";
		return stateFileName;
	}

	// カレントの編集ドキュメントのstateファイル名を記録する.
	public void setCurrentEditing(boolean isSet) {
		// With isSet true, the marker ends up holding this editor's state file name; with false,
		// the marker is removed. Call it after _stateFile is assigned, because that file's name is
		// what gets recorded.
		String stateFileName;
		if(_stateFile == null)
			stateFileName = "";
		else
			stateFileName = _stateFile.getName();
		File editingDir = getEditingDir();
		File currentFile = new File(editingDir, MMJNT_DOCUMENT_EDITOR_CURRENT);
		if(currentFile.exists()) {
			String name = CmUtils.readStringFromFile(currentFile);
			// The marker already names this state file, so only clearing changes anything.
			if(stateFileName.equals(name)) {
				// ok, name is same.
				if(isSet == false)
					currentFile.delete();
			}
			else {
				// this situation may not be existed.
				// check the situation and delete another one.
				File stateFile = new File(editingDir, name);
				// The marker names a different state file; that file is deleted so that only one
				// resumable edit remains.
				if(stateFile.exists() == true) {
					CmLog.warn("AP0007 : in setCurrentEditing, another editing file exists and is being deleted.");
					stateFile.delete();
				}
				if(isSet == true)
					CmUtils.writeStringToFile(currentFile, stateFileName, false);
				else
					currentFile.delete();
			}
		}
		else
		{
			// With no marker, clearing is a no-op and only setting creates one.
			if(isSet == true) {
				// create.
				File f = CmUtils.safeCreateFile(editingDir, MMJNT_DOCUMENT_EDITOR_CURRENT, CmUtils.CreationOption.IGNORE);
				CmUtils.writeStringToFile(f, stateFileName, false);
			}
		}
	}

	// 継続編集情報があるかチェックする.
	public static boolean isExistRestoreData() {
		boolean result = false;
		if(CLOSING == true)
			return false; // 終了処理中はfalse固定.
		// In-memory retained data counts first. Otherwise a resume exists only when the marker
		// exists and the state file it names exists. getEditingDir may create the folder as a side
		// effect.
		NtRetainData retainData = NtEditorWindowController.retainData();
		if(retainData != null && retainData.get("documentEditor") != null)
			result = true;
		else {
			File editingDir = getEditingDir();
			File currentFile = new File(editingDir, MMJNT_DOCUMENT_EDITOR_CURRENT);
			if(currentFile.exists() == false)
				result = false;
			else {
				String basename = CmUtils.readStringFromFile(currentFile);
				File stateFile = new File(editingDir, basename);
				if(stateFile.exists() == true)
					result = true;
			}
		}
		return result;
	}

	public static NtDocumentEditor restoreCurrentEditing() {
		return restoreCurrentEditing(null);
	}

	/**
	 * Reuses the given editor, or creates one when it is null. Returns null when there is no
	 * marker or the named state file is gone. Throws when the restore fails, unless the document
	 * id was missing.
	 */
	public static NtDocumentEditor restoreCurrentEditing(NtDocumentEditor result) {
		CmLog.debug("NtDocumentEditor.restoreCurrentEditting");
		// The restore reads and copies files and may wait on a modal dialog, so the UI thread is
		// refused.
		if(CmTaskManager.getInstance().isUIThread() == true) {
			throw new IllegalThreadStateException("restoreCurrentEditing: must be called from background thread.");
		}
		File editingDir = getEditingDir();
		File currentFile = new File(editingDir, MMJNT_DOCUMENT_EDITOR_CURRENT);
		if(currentFile.exists() == false) {
			CmLog.debug("NtDocumentEditor.restoreCurrentEditting: no current file.");
			result = null;
		}
		else {
			String basename = CmUtils.readStringFromFile(currentFile);
			File stateFile = new File(editingDir, basename);
			if(stateFile.exists() == false) {
				CmLog.debug("NtDocumentEditor.restoreCurrentEditting: no currentName file.");
				result = null;
			}
			else {
				NtUserDefaults userDefaults = NtUserDefaults.getInstance();
				if(result == null)
					result = new NtDocumentEditor();
				try {
					// 異常終了後や復帰編集を繰り返している場合は、続行するかユーザーに確認する.
					boolean fatalErrorOnEditing = userDefaults.getBoolValue("FatalErrorOnEditing", false);
					int nRestoringCount = userDefaults.getIntValue("DocumentEditorRestoringCount", 0);
					// The counter grows by one on each attempt before restoring. First run reads 0
					// and writes 1, second reads 1 and writes 2, and the third reads 2 and
					// prompts. A recorded fatal editing error also prompts.
					if(fatalErrorOnEditing == true || nRestoringCount > 1) {
						boolean goahead = false;
						try {
							goahead = CmUtils.modalYesNoDialog(
								CmUtils.getApplicationContext().getResources().getString(R.string.Msg_ConfirmRestore), "");
						}
						catch(Throwable t) {}
						// This refusal reaches the catch below, which discards the marker and the
						// state file like any other failure.
						if(!goahead)
							throw new CmException("DE0001", "canceled by user.", NtErrorCode.ERROR_STOP_RISKY_OPERATION.intValue());
					}
					userDefaults.setValue("DocumentEditorRestoringCount", nRestoringCount+1);
					result.restoreFromStateFile(stateFile);
					// The restored document id is locked in the document manager.
					DmDocumentManager.getInstance().lockDocument(result.getDocumentID());
					CmLog.debug("NtDocumentEditor.restoreCurrentEditting: restored (%s)", result.getDocumentID());
				} 
				catch (Exception ex) 
				{
					// On any failure the marker, the open document (closed in Discard mode) and
					// the state file are all removed. The next start therefore does not retry the
					// same broken restore.
					CmLog.warn("at [MMJNtDocumentEditor restoreCurrentEditing] : " + ex.toString());
					CmLog.debug("NtDocumentEditor.restoreCurrentEditting: closing the document failed to be restored (%s) by force.", result.getDocumentID());

					// 復帰編集失敗.
					CmUtils.deleteDirOrFile(editingDir, MMJNT_DOCUMENT_EDITOR_CURRENT);
					try {
						DmDocumentManager.getInstance().closeDocument(result, DmDocumentManagerCloseMode.Discard);
					} catch(Exception e) {
						CmLog.error(e, "[NtDocumentEditor] :: ERROR restoreCurrentEditing:");
					}
					CmUtils.deleteDirOrFile(editingDir, basename);

					// Only a missing document id ends quietly with null; every other failure is
					// rethrown wrapped as "cannot restore document.".
					if(ex instanceof CmException) {
						CmException cex = (CmException)ex;
						if(cex.getCode() == NtErrorCode.ERROR_DOCUMENT_ID_NOT_FOUND_IN_RESTORE_EDITING.intValue()) {
							CmLog.debug("document id not found in restore-editing.");
							result = null;
							return result;
						}
					}
					throw new CmException("cannot restore document.", ex);
				}
			}
		}
		return result;
	}

	void restoreFromStateFile(File stateFile) {
		// Assigned before anything can throw, so the editor refers to the file even when a later
		// step fails.
		_stateFile = stateFile;

		IModelManager restoreModelManager = ModelManagerFactory.restoreModelManager(_stateFile);
		if(restoreModelManager == null) {
			throw new CmException("AP0001", "failed to restore from state file : " + _stateFile.getAbsolutePath());
		}

		String mimeType = NtFactoryMaps.mimeTypeOfDocument(restoreModelManager);
		if (mimeType == null) {
			throw new CmException("AP0038", "unknown model format.");
		}
		_editEngine = NtFactoryMaps.createDocumentEditEngineForMimeType( mimeType, restoreModelManager);
		if (_editEngine == null) {
			throw new CmException("AP0039", "Edit engine not found for " + mimeType);
		}

		String docID = null;
		String driveID = null;
		boolean isReadOnly = false;
		IModel rootModel = restoreModelManager.getRootModel();
		if(rootModel != null) {
			// The edit status is the model stored under the root's "?editstatus" property, as
			// written by createEditStatusOnRootModel.
			IModel editStatus = rootModel.getPropertyAsModel("?editstatus");
			if(editStatus != null) {
				docID = editStatus.getPropertyAsString(MMJNT_MODELPROP_FREENOTEEDITSTATUS_DOCID);
				driveID = editStatus.getPropertyAsString(MMJNT_MODELPROP_DOCEDITSTATUS_DRIVEID);
				isReadOnly = editStatus.getPropertyAsBool(MMJNT_MODELPROP_DOCEDITSTATUS_IS_READONLY,false);
			}
		}

		// The drive id may be null and read-only defaults to false, but a missing document id is
		// fatal. Its error code is the one restoreCurrentEditing treats as nothing to restore.
		if(docID == null) {
			throw new CmException("AP0016", "failed to get document id from restored document.", NtErrorCode.ERROR_DOCUMENT_ID_NOT_FOUND_IN_RESTORE_EDITING.intValue());
		}
		_docID = docID;
		_driveID = driveID;
		_isReadOnly = isReadOnly;

	}

	/**
	 * Model type and property names for the edit-status model and its source-info keys. This class
	 * reads and writes only the document id, drive id, read-only and isSaveOnEnd entries.
	 */
	static public final String MMJNT_MODELTYPE_FREENOTEEDITSTATUS                             = "freenoteeditstatus";
	static public final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_FOCUS                       = "focus";
	static public final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_EDIT_MODE                   = "editMode";
	static public final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_TOOL_MODE                   = "toolMode";
	static public final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_IS_SAVE_ON_END              = "isSaveOnEnd";
	static public final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_DOCID                       = "docID";
	static public final String MMJNT_MODELPROP_DOCEDITSTATUS_DRIVEID                          = "driveID";
	static public final String MMJNT_MODELPROP_DOCEDITSTATUS_IS_READONLY                      = "isReadOnly";
	static public final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_SRC_INFO                    = "srcInfo";
	static public final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_SRC_INFO_KEY_CLASS          = "class";
	static public final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_SRC_INFO_KEY_PACKAGE        = "package";
	static public final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_SRC_INFO_KEY_SENDBACK_FORMAT = "sendbackformat";
	static public final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_SRC_INFO_KEY_NAME           = "name";
	static public final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_SRC_INFO_KEY_DISCARD        = "discard";
	static public final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_SRC_INFO_VALUE_FORMAT_PDF   = "pdf";
	static public final String MMJNT_MODELPROP_FREENOTEEDITSTATUS_SRC_INFO_VALUE_FORMAT_ATDOC = "atdoc";

	private void createEditStatusOnRootModel(IModel rootModel, String docId, String driveId, boolean isReadOnly) {
		// An existing status model is reused and overwritten. isSaveOnEnd is reset to false each
		// time.
		IModel editStatus = rootModel.getPropertyAsModel("?editstatus");
		if(editStatus == null) {
			editStatus = rootModel.getModelManager().newModel(MMJNT_MODELTYPE_FREENOTEEDITSTATUS);
			rootModel.setProperty("?editstatus", editStatus);
		}
		editStatus.setProperty(MMJNT_MODELPROP_FREENOTEEDITSTATUS_DOCID,       docId);
		editStatus.setProperty(MMJNT_MODELPROP_DOCEDITSTATUS_DRIVEID,        driveId);
		editStatus.setProperty(MMJNT_MODELPROP_DOCEDITSTATUS_IS_READONLY   , isReadOnly);
		editStatus.setProperty(MMJNT_MODELPROP_FREENOTEEDITSTATUS_IS_SAVE_ON_END, false);
	}

	// document operations.
	@Override
	public void openNewStateFile(String docID, String mimeType) {
		// first edit for new document.
		String filename = makeStateFileNameFromDocID(docID);
		// getEditingDir creates the folder if needed, before the template writes the new state
		// file into it.
		File outputFilePath = getEditingDir();

		IModelManager modelManager = NtDocumentTemplate.newDocument(outputFilePath, filename);
		if(modelManager == null) {
			throw new CmException("AP0002", "failed to create new state file : " + filename);
		}
		_editEngine = NtFactoryMaps.createDocumentEditEngineForMimeType(mimeType, modelManager);
		_editEngine.makeNewDocument();
		_stateFile = new File(outputFilePath, filename);

		try {
			// A metadata failure is only logged, so the new document still opens.
			DmDocumentManager.getInstance().doInitMetaData(this);
		}
		catch (CmException e) {
			CmLog.error(e, "[NtDocumentEditor] :: ERROR openNewStateFile:");
		}

		IModel rootModel = modelManager.getRootModel();
		// A new document has no drive id and is writable, so a later save goes to
		// DmDocumentManager.
		createEditStatusOnRootModel(rootModel, docID, null, false);
		_docID = docID;
	}

	@Override
	public void openStateFile(String docId, File filePath) {
		openStateFile(docId, null, filePath, false);
	}

	@Override
	public void openStateFile(String docId, String driveId, File filePath, boolean isReadOnly) {
		// File.length() is 0 for an empty file and also for one that does not exist; both cases
		// open a new atdoc document instead.
		if (filePath.length() == 0) {
			// 0-bytes datafile, means new atdoc only.
			// do edit instead.
			openNewStateFile(docId, "application/vnd.zenvitec.model.atdoc");
			return;
		}
		File editingDir = getEditingDir();
		String filename = makeStateFileNameFromDocID(docId);
		_stateFile = new File(editingDir, filename);
		// Edits happen on the copy in the editing folder; the source file is untouched until
		// closeInMode saves back to storage.
		boolean cr = CmUtils.copyFile(filePath, _stateFile);
		if (!cr) {
			throw new CmException("AP0004", "cannot copy state file : " + _stateFile.getAbsolutePath());
		}
		IModelManager modelManager = ModelManagerFactory.restoreModelManager(_stateFile);
		if(modelManager == null) {
			throw new CmException("AP0003", "failed to edit : " + _stateFile.getAbsolutePath());
		}

		String mimeType = NtFactoryMaps.mimeTypeOfDocument(modelManager);
		if (mimeType == null) {
			throw new CmException("AP0040", "unknown model format.");
		}
		_editEngine = NtFactoryMaps.createDocumentEditEngineForMimeType(mimeType, modelManager);
		if (_editEngine == null) {
			throw new CmException("AP0041", "Edit engine not found for " + mimeType);
		}

		IModel rootModel = modelManager.getRootModel();
		createEditStatusOnRootModel(rootModel, docId, driveId, isReadOnly);
		_docID  = docId;
		_driveID = driveId;
		_isReadOnly = isReadOnly;
	}

	/**
	 * The new editor edits a copy of the original's state file under a fixed name. It takes over
	 * the original's document id, drive id and read-only flag. The original's id, in both its
	 * field and its edit-status model, becomes the trial id, and the resume marker is removed.
	 */
	public void openStateFileForTrialModeSpecial(NtDocumentEditor originalEditor) {

		// check mime-type.
		String mimeType = CmUtils.as(originalEditor.metaDataForKey("mimeType"), String.class);
		if (mimeType == null || ! "application/vnd.zenvitec.model.atdoc".equals(mimeType)) {
			throw new CmException("AP0037", "you can trial only when editing Anytime document... " + mimeType);
		}
		// make state-file.
		File orgStateFile = originalEditor._stateFile;
		File editingDir = getEditingDir();
		String basename = "__otmssave__.state";
		_stateFile = new File(editingDir, basename);
		if(CmUtils.copyFile(orgStateFile, _stateFile) == false) {
			throw new CmException("AP0028", "failed to create otms state file : " + basename);
		}
		IModelManager otmsModelManager = ModelManagerFactory.restoreModelManager(_stateFile);
		if (otmsModelManager == null) {
			throw new CmException("AP0027", "failed to edit : " + basename);
		}

		// create edit-engine & update edit status of the original editor.
		_editEngine = NtFactoryMaps.createDocumentEditEngineForMimeType(mimeType, otmsModelManager);
		if (_editEngine == null) {
			throw new CmException("AP0042", "Edit engine not found for " + mimeType);
		}
		_docID     = originalEditor._docID;
		// The trial id is set before the status model is written below, so that model receives the
		// trial id.
		originalEditor._docID     = MMJNT_DOCUMENT_EDITOR_TRIAL_DOCID;
		_driveID    = originalEditor._driveID;
		_isReadOnly = originalEditor._isReadOnly;
		IModel editStatusModel = originalEditor.getModelManager().getRootModel().getPropertyAsModel("?editstatus");
		if(editStatusModel != null) {
			editStatusModel.setProperty(MMJNT_MODELPROP_FREENOTEEDITSTATUS_DOCID,     originalEditor._docID);
			editStatusModel.setProperty(MMJNT_MODELPROP_DOCEDITSTATUS_DRIVEID,    originalEditor._driveID);
			editStatusModel.setProperty(MMJNT_MODELPROP_DOCEDITSTATUS_IS_READONLY,originalEditor._isReadOnly);
		}
		// カレント編集状態情報を削除する.
		CmUtils.deleteDirOrFile(editingDir, MMJNT_DOCUMENT_EDITOR_CURRENT);
	}

	// document operations.
	@Override
	public void closeInMode(DmDocumentManagerCloseMode mode) {
		// Becomes true only when every step succeeds, and the finally block uses it to decide
		// whether to clean up.
		boolean closed = false;
		try {
			// Any mode other than Save or Discard throws here. Because the mode is not Save, the
			// finally block still clears the marker and disposes.
			if (mode != DmDocumentManagerCloseMode.Save && mode != DmDocumentManagerCloseMode.Discard) {
				// allow close mode : SAVE and DISCARD.
				throw new CmException("AP0006", "logical error : invalid close mode: " + mode.toString());
			}
			// Discard skips saving entirely; dispose in the finally block then deletes the state
			// file along with the unsaved edits.
			if (_editEngine != null && mode == DmDocumentManagerCloseMode.Save) {

				try {
					_editEngine.finalizeEditingData(); // フリーノート編集データのデータを保存用に更新する.

					IModelManager openedModelManager = _editEngine.getModelManager();

					// 編集状態プロパティを除いてモデルをクリーンアップする.
					ModelManagerCleanupContext cleanupContext = new ModelManagerCleanupContext();
					// The "?editstatus" session data is dropped so it is not written into the
					// stored document. Model types listed by DrUnUnitController are skipped by the
					// cleanup.
					cleanupContext.setDropPropertyNames(new ArrayList<String>(1){{
						add("?editstatus");
					}});
					ArrayList<String> skippableModelTypes = new ArrayList<String>();
					skippableModelTypes.addAll(DrUnUnitController.getSkippableModelTypesForCleanup());
					cleanupContext.setSkippableModelTypes(skippableModelTypes);

					openedModelManager.cleanupModels(cleanupContext);

					_editEngine.close();
					_editEngine = null;

					// A drive id routes the save to that drive's document manager; without one,
					// the local DmDocumentManager stores the state file under the document id.
					if(_driveID != null) {
						SdDriveDocumentManager dm = SdDriveManager.getInstance().getDocumentManagerByDriveId(_driveID);
						dm.saveDocumentBinaryFileToStorage(_stateFile, _docID);
					}
					else {
						DmDocumentManager dm = DmDocumentManager.getInstance();
						dm.saveDocumentBinaryFileToStorage(_stateFile, _docID);
					}
				}
				catch(CmException ce) {
					CmLog.warn("failed to save document: " + ce.toString());
					throw new CmException("failed to save document.", ce);
				} 
				catch(Exception ex) {
					CmLog.warn("failed to save document: " + ex.toString());
					throw new CmException("failed to save document.", ex);
				}
			}
			// Fields are cleared only after a successful save or a discard. A failed save throws
			// before this point.
			_docID    = null;
			_driveID = null;
			_isReadOnly = false;
			closed = true;
		} finally {
			// A failed save keeps the state file and the resume marker so the edits can be restored.
			if (closed || mode != DmDocumentManagerCloseMode.Save) {
				setCurrentEditing(false);
				dispose();
			}
		}
	}

}
