/*
 * Maps each settings type name to a child model stored under the "settings" property of a root
 * model, and caches one accessor per type. init must run first, because it finds or creates that
 * map model. getSettings then seeds missing models through SettingsFactory and wraps them. The
 * reset and replace methods drop the cache entry and change the stored model.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 設定マップで設定オブジェクトを取得・生成・削除・初期化などの
 *  面倒を見るクラス
 */
public class SettingsManager {
	public class ModelDef {
		public final static String OWNER_SETTINGS = "settings";
	}

	/**
	 * Property name on the root model under which the per-type settings map is kept.
	 */
	public final static String MODELTYPE = ModelDef.OWNER_SETTINGS;
	
	private IModel _model = null;
	private SettingsFactory _factory = null;
	private IModel _mapModel = null;
	private Map<String, ISettings> _accessorsCache = null;
	
	public void init(IModel model, SettingsFactory sf) {
		_model = model;
		_factory = sf;
		_accessorsCache = new HashMap<String, ISettings>();

		_mapModel = _model.getPropertyAsModel(MODELTYPE);
		if (_mapModel == null) {
			_mapModel = _model.getModelManager().newModel(MODELTYPE);
			// Only a newly created map stamps the root version; an existing map keeps whatever
			// version was stored.
			_model.setVersion(SettingsFactory.VERSION);
			_model.setProperty(MODELTYPE, _mapModel);
		}
	}
	
	public void destroy() {
		for (ISettings s : _accessorsCache.values()) {
			if (s != null) {
				s.destroy();
			}
		}
		_accessorsCache.clear();
		
		_model = null;
		_factory = null;
		_mapModel = null;
		_accessorsCache = null;
	}
	
	public ISettings getSettings(String type) {
		// キャッシュを調べる
		ISettings settings = _accessorsCache.get(type);
		if (settings != null) {
			return settings;
		}
		
		// 設定をあたる
		IModel keyModel = _mapModel.getPropertyAsModel(type);
		if (keyModel == null) {
			// A missing type gets a new model, which the factory's initializer seeds before it is
			// stored. The stored model therefore starts with its initial values.
			keyModel = _model.getModelManager().newModel(type);
			
			_factory.createSettings(type, keyModel);
			
			_mapModel.setProperty(type, keyModel);
		}
		
		// アクセッサ作成
		settings = _factory.createAccessor(this, type, keyModel);
		// createAccessor already calls init; a null from a failed creation is returned uncached.
		if (settings != null) {
			_accessorsCache.put(type, settings);
		}
		
		return settings;
	}
	
	public void resetSettings(String type) {
		// キャッシュから外す
		if (_accessorsCache.containsKey(type)) {
			// Only the cache entry is dropped and the accessor is not destroyed. The next
			// getSettings call builds a fresh model and accessor for this type.
			_accessorsCache.remove(type);
		}
		
		_mapModel.deleteProperty(type);
	}

	public void resetAllSettings() {

		List<String> names = _mapModel.getAllPropertyNames();
		if (names != null) {
			for (String name : names) {
				// '!'で始まるプロパティは設定ではないので残す
				if (name.charAt(0) == '!') {
					continue;
				}
				resetSettings(name);
			}
		}
	}
	
	
	// 設定モデルの直接取得・差し替え
	public IModel settingsModelForType(String type) {
		return _mapModel.getPropertyAsModel(type);
	}
	
	public void replaceSettingsModel(IModel settingsModel, String type) {
		// キャッシュから外す
		_accessorsCache.remove(type);
		
		_mapModel.setProperty(type, settingsModel);
	}

}
