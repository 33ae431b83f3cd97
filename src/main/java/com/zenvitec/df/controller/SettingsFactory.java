/*
 * Keeps two per-type hooks for settings: one fills a fresh settings model with initial values, the
 * other builds the accessor object that wraps the model. Callers register both with install.
 * createSettings seeds a new model, and createAccessor wraps it and calls its init. A type with no
 * accessor hook gets the generic Settings class instead.
 */
package com.zenvitec.df.controller;

import com.zenvitec.cm.CmLog;
import com.zenvitec.df.model.IModel;

import java.util.HashMap;
import java.util.Map;

public class SettingsFactory {
	/**
	 * Version stamped on the root model when SettingsManager.init creates the settings map for the
	 * first time.
	 */
	public final static int VERSION = 1;
	
	private Map<String, IInitializer> _settingsFactoryMap = null;
	private Map<String, IFactory> _accessorFactoryMap = null;
	
	public interface IInitializer {
		void initSettings(IModel settings);
	}
	
	public interface IFactory {
		ISettings createSettings(SettingsManager manager, String type, IModel settings);
	}
	
	
	public SettingsFactory() {
		_settingsFactoryMap = new HashMap<String, IInitializer>();
		_accessorFactoryMap = new HashMap<String, IFactory>();
	}
	
	/**
	 * Installing a type again replaces both hooks. A null hook is stored as given, and the HashMap
	 * lookups later treat it as absent.
	 */
	public void install(String type, IInitializer settingsFactory, IFactory accessorFactory) {
		_settingsFactoryMap.put(type, settingsFactory);
		_accessorFactoryMap.put(type, accessorFactory);
	}

	/**
	 * An unregistered type leaves the model untouched. Exceptions from the hook are logged and not
	 * rethrown, so the model may be left partly filled.
	 */
	public void createSettings(String type, IModel settings) {
		try {
			IInitializer ifactory = _settingsFactoryMap.get(type);
			if (ifactory != null) {
				ifactory.initSettings(settings);
			}
		} catch (Exception e) {
			CmLog.error("create initial settings failed : " + type);
			CmLog.error(e.toString());
		}
	}
	
	public ISettings createAccessor(SettingsManager manager, String type, IModel settings) {
		try {
			ISettings result = null;
			IFactory ifactory = _accessorFactoryMap.get(type);
			if (ifactory != null) {
				result = ifactory.createSettings(manager, type, settings);
			} else {
				result = new Settings(manager, type, settings);
			}
			// init runs on both paths, so callers always get an initialized accessor. Any
			// exception, including one from init, makes the method return null.
			result.init();
			return result;
		} catch (Exception e) {
			CmLog.error("create settings accessor failed : " + type);
			CmLog.error(e.toString());
		}
		return null;
	}

}
