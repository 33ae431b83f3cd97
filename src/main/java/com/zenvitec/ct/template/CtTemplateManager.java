/*
 * Routes tag-class lookups to one of two stores: system tag ids go to a CtTagTemplateSettings kept
 * in a settings file, and other ids go to CtNoteTagTemplates, which is backed by the document
 * manager. The single instance is built during class initialization. Its constructor registers the
 * system template settings type with a SettingsFactory, supplying an initializer that seeds the
 * voice tag and a factory that creates CtTagTemplateSettings, and then opens SystemSettings on
 * "TagTemplate.state". Both stores are created on first request and cached. Saving, cleanup,
 * closing and reset are forwarded to that SystemSettings.
 */
package com.zenvitec.ct.template;

import com.zenvitec.ct.CtTagUtil;
import com.zenvitec.ct.style.CtTagStyle;
import com.zenvitec.ct.style.CtTagStyleFactory;
import com.zenvitec.ct.tag.CtSystemTagId;
import com.zenvitec.ct.tag.CtTagClass;
import com.zenvitec.df.controller.ISettings;
import com.zenvitec.df.controller.SettingsFactory;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.controller.SystemSettings;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.ModelManagerCleanupContext;
import com.zenvitec.df.model.ModelManagerSaveContext;

import java.util.ArrayList;
import java.util.List;

/**
 * タグにまつわるさまざまな情報を管理する
 * 
 */
public class CtTemplateManager {

	/**
	 * インスタンスを取得する
	 * static 変数初期化ロックを利用するので
	 * synchronized キーワードは不要
	 */
	public static CtTemplateManager instance() {
		return SINGLETON;
	}

	public static void terminate() {
	}


	/**
	 * タグ ID からタグ情報を取得する
	 * 
	 * @param tagId
	 */
	public CtTagClass getTagClass(String tagId) {

		CtTagClass tagClass = null;

		// Either store returns null for an id it does not hold.
		if(CtTagUtil.isSystemTagId(tagId)) {
			tagClass = getSystemTagTemplate().getTagClass(tagId); 
		} else {
			tagClass = getNoteTagTemplate().getTagClass(tagId);
		}

		return tagClass;
	}

	/**
	 * タグ ID のリストからタグ情報のリストを取得する
	 * テンプレートに存在しないタグ ID を指定した場合は結果から除外される
	 * 
	 * @param tagIds
	 */
	public List<CtTagClass> getTagClasses(List<String> tagIds) {

		List<CtTagClass> tagClasses = new ArrayList<CtTagClass>();
		
		// Results keep the order of tagIds, and a repeated id yields a repeated entry.
		for(String tagId : tagIds) {
			
			CtTagClass tagClass = getTagClass(tagId);
			if(tagClass != null) {
				tagClasses.add(tagClass);
			}
		}

		return tagClasses;
	}
	
	
	/**
	 * 変更が保存されていることを保証する
	 */
	public void ensureSaved() {
		
		// Each call makes a fresh save context, just as cleanup makes a fresh cleanup context.
		ModelManagerSaveContext context = new ModelManagerSaveContext();
		settingsManager.ensureSaved(context);
		
	}

	/**
	 * 未使用の領域のクリーンアップを行う
	 */
	public void cleanup() {
		ModelManagerCleanupContext context = new ModelManagerCleanupContext();
		settingsManager.cleanup(context);
	}
	
	/**
	 * データを閉じる
	 */
	public void close() {
		settingsManager.close();
	}
	
	/**
	 * すべてのセッティング情報を初期化する
	 */
	public void resetAllSettings() {
		settingsManager.resetAllSettings();
	}
	
	/**
	 * Note タグテンプレートの取得
	 */
	public CtTagTemplates getNoteTagTemplate() {
		if(noteTagTemplates == null) {
			noteTagTemplates = new CtNoteTagTemplates();
		}
		return noteTagTemplates;
	}
	
	/**
	 * システムタグテンプレートの取得
	 */
	public CtTagTemplates getSystemTagTemplate() {
		if(systemTagTemplateSettings == null) {
			// The settings object for this type is built by the factory registered in the
			// constructor, which is why the cast holds.
			systemTagTemplateSettings = (CtTagTemplateSettings) settingsManager.getSettings(CtTagTemplateSettings.NT_SYSTEM_TAG_TEMPLATE_SETTINGS_TYPE);
		}
		return systemTagTemplateSettings;
	}
	
	// --------------------------------------------------------------------------------------
	// Constructors
	// --------------------------------------------------------------------------------------
	
	private static CtTemplateManager SINGLETON = new CtTemplateManager();
	
	private CtNoteTagTemplates noteTagTemplates;
	private CtTagTemplateSettings systemTagTemplateSettings;
	private SystemSettings settingsManager;
	private CtTemplateManager(){
		
		SettingsFactory factory = new SettingsFactory();
		
		// -------------------------------------------------
		// システムタグテンプレート設定情報初期化
		// -------------------------------------------------

		final List<CtTagClass> systemPresetTags = new ArrayList<CtTagClass>();
		{
			// The preset list is declared final so the anonymous initializer can capture it; its
			// one entry is the voice tag with its voice style.
			CtTagStyle voiceTagStyle = CtTagStyleFactory.instance().createVoiceTagStyle();
			CtTagClass tagClass = new CtTagClass(CtSystemTagId.CT_TAGID_VOICE, voiceTagStyle);
			systemPresetTags.add(tagClass);
		}
		factory.install(CtTagTemplateSettings.NT_SYSTEM_TAG_TEMPLATE_SETTINGS_TYPE, new SettingsFactory.IInitializer() {
			
			@Override
			public void initSettings(IModel model) {
				CtTagTemplateSettings.buildInitModel(model, systemPresetTags);
			}
		}, new SettingsFactory.IFactory(){

			@Override
			public ISettings createSettings(SettingsManager manager, String type,
					IModel model) {
				return new CtTagTemplateSettings(manager, type, model);
			}
		});
		
		// The settings are opened only after the type is installed, so the factory already knows
		// how to build and initialize the system template settings.
		this.settingsManager = SystemSettings.open("TagTemplate.state", factory, null);
		
	}
}
