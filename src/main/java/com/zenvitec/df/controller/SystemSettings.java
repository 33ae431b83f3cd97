/*
 * Wraps a dedicated model manager that is persisted to a named file in the app's private data
 * directory, and exposes a SettingsManager built on that manager's root model. open restores the
 * file if it exists or creates a fresh manager, then init attaches the settings manager. The
 * settings methods pass straight through, ensureSaved writes state data, and close cleans up and
 * closes the manager.
 */
package com.zenvitec.df.controller;

import android.content.Context;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerCleanupContext;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelManagerSaveContext;

import java.io.File;

/** アプリ全体の様々な設定を取り纏める入れ物。設定アクセッサを提供する。
 *  システム設定専用のモデルマネージャを持ち、state-dataに保存する。
 */
public class SystemSettings {
	IModelManager		_modelManager = null;
	SettingsManager		_settingsManager = null;
	
	/**
	 * Protected, so instances come from open or from a subclass that calls init itself.
	 */
	protected SystemSettings() {
	}
	
	protected void init(IModelManager modelManager, SettingsFactory settingsfactory) {
		_modelManager = modelManager;
		
		_settingsManager = new SettingsManager();
		_settingsManager.init(_modelManager.getRootModel(), settingsfactory);
	}
	
	public static SystemSettings open(String name, SettingsFactory settingsfactory, Context ctx) {
		File privateDataDir = CmUtils.getPrivateDataDirectory();
		File systemSettingsFile = new File(privateDataDir, name);
		IModelManager modelManager = null;
		if (systemSettingsFile.exists()) {
			// If the file exists but restoring it yields null, the code falls through and creates
			// a new manager for the same file.
			modelManager = ModelManagerFactory.restoreModelManager(systemSettingsFile);
		}
		
		if (modelManager == null) {
			modelManager = ModelManagerFactory.newModelManager(systemSettingsFile, "SystemSettings");
			if (modelManager == null) {
				// Throws only when neither restoring nor creating produced a manager.
				throw new CmException("DF0001", "failed to create new state file : " + systemSettingsFile.getAbsolutePath());
			}
		}
		
		SystemSettings settings = new SystemSettings();
		settings.init(modelManager, settingsfactory);
		return settings;
	}
	
	public void ensureSaved(ModelManagerSaveContext option) {
		_modelManager.ensureSavedToStateData(option);
	}
	
	public void cleanup(ModelManagerCleanupContext context) {
		_modelManager.cleanupModels(context);
	}
	
	/**
	 * Runs a default cleanup and then closes the manager. Because it nulls the manager,
	 * ensureSaved, cleanup and another close cannot follow it.
	 */
	public void close() {
		ModelManagerCleanupContext mmcCtx = new ModelManagerCleanupContext();
		_modelManager.cleanupModels(mmcCtx);
		_modelManager.close();
		_modelManager = null;
	}
	
	public ISettings getSettings(String type) {
		return _settingsManager.getSettings(type);
	}
	
	public void resetSettings(String type) {
		_settingsManager.resetSettings(type);
	}

	public void resetAllSettings() {
		_settingsManager.resetAllSettings();
	}

	
	// 設定モデルの直接取得・差し替え
	public IModel settingsModelForType(String type) {
		return _settingsManager.settingsModelForType(type);
	}
	
	public void replaceSettingsModel(IModel settingsModel, String type) {
		_settingsManager.replaceSettingsModel(settingsModel, type);
	}
}
