/*
 * Holds one process-wide wrapper around a SystemSettings opened from the "SystemSettings.state"
 * file with the factory from NtFactoryMaps. initialize must run before getInstance, which
 * otherwise returns null. Every other method forwards to the wrapped SystemSettings; getSettings
 * first swaps the pen settings type for its trial variant when the trial manager reports trial
 * mode.
 */
package com.zenvitec.nt;

import android.content.Context;

import com.zenvitec.df.controller.ISettings;
import com.zenvitec.df.controller.SettingsFactory;
import com.zenvitec.df.controller.SystemSettings;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.ModelManagerCleanupContext;
import com.zenvitec.df.model.ModelManagerSaveContext;

public class NtSystemSettings
{
    private static NtSystemSettings _instance;
    private SystemSettings _settings = null;
    
    protected NtSystemSettings(Context ctx) {
        SettingsFactory settingsFactory = NtFactoryMaps.createSystemSettingsFactory();
        this._settings = SystemSettings.open("SystemSettings.state", settingsFactory, ctx);
    }
    
    public static void initialize(Context ctx) {
        // Later calls are ignored, so the context from the first call is the one that stays in
        // use.
        if (_instance == null) {
            _instance = new NtSystemSettings(ctx);
        }
    }
    
    public static NtSystemSettings getInstance() {
        return _instance;
    }
    
    public void cleanup(ModelManagerCleanupContext modelManagerCleanupContext) {
        _settings.cleanup(modelManagerCleanupContext);
    }
    
    public void ensureSaved(ModelManagerSaveContext modelManagerSaveContext) {
        _settings.ensureSaved(modelManagerSaveContext);
    }
    
    public ISettings getSettings(String modeltype) {
    	// Only this exact type is redirected; the trial check runs on every call, so the returned
    	// settings follow the current trial state.
    	if("MMJNtPenSettings".equals(modeltype)) {
    		if(NtTrialManager.getInstance().isTrialMode()) {
    			modeltype = "MMJNtPenSettings.trial";
    		}
    	}
    	return _settings.getSettings(modeltype);
    }
    
    public void resetSettings(String type) {
        _settings.resetSettings(type);
    }
    
    public void resetAllSettings() {
        _settings.resetAllSettings();
    }

    public IModel settingsModelForType(String type) {
        return _settings.settingsModelForType(type);
    }

    public void replaceSettingsModel(IModel settingsModel, String type) {
        _settings.replaceSettingsModel(settingsModel, type);
    }
}
