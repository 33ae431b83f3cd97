/*
 * Moves groups of models through a file in the temporary data directory. An export callback fills
 * a newly created model manager, which is then saved to the file; an import callback reads from a
 * manager restored from such a file. The byte-array variants reuse that path through one fixed
 * internal scratch file that is deleted afterwards, so those calls must not overlap. Every manager
 * opened here is closed before the method returns.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;

import java.io.File;

//////////////////////////////////////////////////////////////////////
public class ModelUtils
{
	//////////////////////////////////////////////////////////////////////
	public interface IModelExportProc
	{
		/**
		 * Receives a new, empty manager bound to the target file; whatever it adds is saved to
		 * that file once it returns.
		 */
		public void doExport(IModelManager manager);
	}

	//////////////////////////////////////////////////////////////////////
	public interface IModelImportProc
	{
		/**
		 * Receives a manager restored from the file; it is closed as soon as this returns, so the
		 * callback must not keep it.
		 */
		public void doImport(IModelManager manager);
	}

	//////////////////////////////////////////////////////////////////////
	// private 
	private static final String DEFAULT_FILENAME = "__exchange.state";
	/**
	 * Scratch file shared by serializeModels and deserializeModels; both delete it when they
	 * finish.
	 */
	private static final String INTERNAL_FILENAME = "__internal.state";

	//////////////////////////////////////////////////////////////////////
	public static IModel cloneModel(IModel src) {
		IModelManager srcManager = src.getModelManager();
		IModelManager dstManager = srcManager;
		
		// Source and destination are the same manager, so the copy is imported back into the
		// model's own manager and the new model is returned.
		return dstManager.importModel(src, true, new ModelManagerImportContext(srcManager, dstManager));
	}
	
	//////////////////////////////////////////////////////////////////////
	public static File getExchangeFile() {
		return new File(CmUtils.getTemporaryDataDirectory(), DEFAULT_FILENAME);
	}

	//////////////////////////////////////////////////////////////////////
	public static File exportModelsToFile(IModelExportProc callback, String filename) {

		File file = null;
		IModelManager manager = null;

		try {
			if (null == filename)
				filename = DEFAULT_FILENAME;
			file = new File(CmUtils.getTemporaryDataDirectory(), filename);

			// Removes whatever is already at the path so the new manager starts from an empty file
			// rather than old state.
			CmUtils.deleteDirOrFile(file);
			
			manager = ModelManagerFactory.newModelManager(file, null);
			if (null != manager) {
				callback.doExport(manager);
				
				// 生データをディスクに保存
				ModelManagerSaveContext saveContext = new ModelManagerSaveContext();
				saveContext.setCramped(true);
				manager.ensureSavedToStateData(saveContext);
				
				// The manager is closed and cleared here so the finally block does not close it a
				// second time; the finally block only closes it when an exception interrupted the
				// export.
				manager.close();
				manager = null;
			}
		}
		catch (Exception ex) {
			CmLog.error(ex);
			// Any failure is logged and reported to the caller as a null file instead of an
			// exception.
			file = null;
		}
		finally {
			if (null != manager) {
				manager.close();
			}
		}

		return file;
	}
	//////////////////////////////////////////////////////////////////////
	public static byte[] serializeModels(IModelExportProc callback) {

		byte[] buff = null;
		try {
			// Reuses the file export with the internal name, then reads the whole file into
			// memory; null means the export failed.
			File file = exportModelsToFile(callback, INTERNAL_FILENAME);
			if (null != file) {				
				buff = CmUtils.loadFileInBuffer(file);
			}
		}
		catch (Exception ex) {
			CmLog.error(ex);
			buff = null;
		}
		finally {
			// Runs even on failure so no scratch file is left behind.
			CmUtils.deleteDirOrFile(CmUtils.getTemporaryDataDirectory(), INTERNAL_FILENAME);
		}

		return buff;
	}


	//////////////////////////////////////////////////////////////////////
	public static void importModelsFromFile(IModelImportProc callback, File file) {
		
		if (null == file) {
			// A null file falls back to the default exchange name; the String overload turns it
			// into a non-null File, so this recursion stops after one step.
			importModelsFromFile(callback, DEFAULT_FILENAME);
		} else {

			IModelManager manager = null;
			try {
				// Unlike the export path, exceptions from restoring or from the callback propagate
				// to the caller; only the close is guaranteed.
				manager = ModelManagerFactory.restoreModelManager(file);
				if (null != manager) {
					callback.doImport(manager);
				}
			}
			finally {
				if (null != manager) {
					manager.close();
				}
			}
		}

	}
	//////////////////////////////////////////////////////////////////////
	public static void importModelsFromFile(IModelImportProc callback, String filename) {

		if (null == filename)
			filename = DEFAULT_FILENAME;

		File file = new File(CmUtils.getTemporaryDataDirectory(), filename);
		importModelsFromFile(callback, file);
	}

	//////////////////////////////////////////////////////////////////////
	public static void deserializeModels(byte[] buff, IModelImportProc callback) {
		try {
			File file = new File(CmUtils.getTemporaryDataDirectory(), INTERNAL_FILENAME);
			// The bytes must first be written to the scratch file, because importing only works
			// from a file on disk.
			CmUtils.saveBufferToFile(file, buff);
			// Any exception from the import, including one from the callback, is caught below and
			// only logged.
			importModelsFromFile(callback, INTERNAL_FILENAME);
		}
		catch (Exception ex) {
			CmLog.error(ex);
		}
		finally {
			CmUtils.deleteDirOrFile(CmUtils.getTemporaryDataDirectory(), INTERNAL_FILENAME);
		}
	}
}
