/*
 * Stores tag classes inside a settings model as one dictionary property, keyed by tag id, whose
 * values are the models produced by CtTagClass.getModel. Every accessor reads that dictionary
 * afresh. Readers rebuild CtTagClass objects from the stored models, while writers change the map
 * and then set it back on the settings model with setProperty. An absent dictionary reads as no
 * tags, and among the instance methods only createTagClass creates one. New tag-class models are
 * built with the settings model's own model manager, which the constructor captures.
 */
package com.zenvitec.ct.template;

import com.zenvitec.ct.tag.CtTagClass;
import com.zenvitec.df.controller.Settings;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CtTagTemplateSettings extends Settings implements CtTagTemplates {

	public static final String NT_SYSTEM_TAG_TEMPLATE_SETTINGS_TYPE = "STagTemplate";

	private static final String NT_TAG_PROP_CLASSES = "TCC";

	
	// --------------------------------------------------------------------------------------
	// Constructors
	// --------------------------------------------------------------------------------------
	
	public CtTagTemplateSettings(SettingsManager owner, String type, IModel model) {
		super(owner, type, model);
		
		this.modelManager = model.getModelManager();
	}

	
	// ----------------------------------------------
	// 初期モデルの構築
	// ----------------------------------------------

	public static void buildInitModel(IModel model){
		model.setVersion(1);
	}
	
	/**
	 * Seeds the dictionary from a preset list; if two classes share an id, only the later one is
	 * kept.
	 */
	public static void buildInitModel(IModel model, List<CtTagClass> tagClasses) {
		
		Map<String, IModel> map = new HashMap<String, IModel>();
		
		for(CtTagClass tagClass : tagClasses) {
			String tagId = tagClass.getTagId();
			
			// モデル情報を作成する
			IModel tagClassModel = tagClass.getModel(model.getModelManager());
			map.put(tagId, tagClassModel);
		}
		
		model.setProperty(CtTagTemplateSettings.NT_TAG_PROP_CLASSES, map);
	}

	private IModelManager modelManager;
	
	@Override
	public List<CtTagClass> getTagClasses() {
		
		List<CtTagClass> result = new ArrayList<CtTagClass>();
		// The result follows the map's iteration order.
		Map<String, IModel> map = getModel().getPropertyAsDictionary(CtTagTemplateSettings.NT_TAG_PROP_CLASSES);
		if(map != null) {
			for(IModel model : map.values()) {
				
				// CtTagClass を再構築する
				CtTagClass tagClass = new CtTagClass(model);
				
				result.add(tagClass);
			}
			
		}

		return result;
	}

	@Override
	public CtTagClass getTagClass(String tagId) {
		
		Map<String, IModel> map = getModel().getPropertyAsDictionary(CtTagTemplateSettings.NT_TAG_PROP_CLASSES);
		if(map != null) {
			IModel model = map.get(tagId);
			if(model != null) {
				return new CtTagClass(model);				
			}
		}
		
		return null;
	}

	@Override
	public void createTagClass(CtTagClass tagClass) {

		String tagId = tagClass.getTagId();
		
		// map を取得する
		Map<String, IModel> map = getModel().getPropertyAsDictionary(CtTagTemplateSettings.NT_TAG_PROP_CLASSES);
		if(map == null) {
			map = new HashMap<String, IModel>();
		} else {
			IModel model = map.get(tagId);
			// Use updateTagClass to change an existing entry; this method never replaces one.
			if(model != null) {
				return; // すでにあるので無視
			}
		}

		// モデルを作成する
		IModel model = tagClass.getModel(modelManager);
		
		// map に追加し、モデルをセットする
		map.put(tagId, model);
		getModel().setProperty(NT_TAG_PROP_CLASSES, map);
	}

	@Override
	public void deleteTagClass(String tagId) {
		
		// map を取得する
		Map<String, IModel> map = getModel().getPropertyAsDictionary(CtTagTemplateSettings.NT_TAG_PROP_CLASSES);
		if(map != null) {
			// Removing an id that is not present leaves the map unchanged, but the map is still
			// written back.
			map.remove(tagId);
			getModel().setProperty(NT_TAG_PROP_CLASSES, map);				
		}
	}

	@Override
	public void updateTagClass(CtTagClass tagClass) {
		
		String tagId = tagClass.getTagId();
		
		// map を取得する
		Map<String, IModel> map = getModel().getPropertyAsDictionary(CtTagTemplateSettings.NT_TAG_PROP_CLASSES);
		if(map != null) {

			// モデルを更新する
			IModel oldModel = map.get(tagId);
			IModel newModel = tagClass.getModel(modelManager);

			// An id not yet in the map is simply added here, so an update can also create an
			// entry. With no dictionary at all, nothing happens.
			map.remove(tagId);
			map.put(tagId, newModel);
			getModel().setProperty(NT_TAG_PROP_CLASSES, map);	

		}
	}

	@Override
	public void renameTag(String fromTagId, String toTagId) {
		
		// map を取得する
		Map<String, IModel> map = getModel().getPropertyAsDictionary(CtTagTemplateSettings.NT_TAG_PROP_CLASSES);
		if(map != null) {

			IModel model = map.get(fromTagId);
			if(model != null) {
				// The moved model's "name" property takes the new id along with its key. If
				// toTagId already had an entry, put replaces it, and a missing fromTagId changes
				// nothing.
				model.setProperty("name", toTagId);
				map.remove(fromTagId);
				map.put(toTagId, model);
				getModel().setProperty(NT_TAG_PROP_CLASSES, map);
			}
		}
	}
}
