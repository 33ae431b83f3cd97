/*
 * Exposes the tags held by the DmDocumentManager singleton through the CtTagTemplates interface.
 * Reads walk the manager's tag list and build a fresh CtTagClass per tag, turning the tag's
 * numeric color into a color-index style. Writes go the other way. The "colorIndex" property is
 * read from the style's model, which is built in a temporary in-memory model manager that is
 * closed in a finally block, and the value goes back to the document manager in a TdTagInfoBean.
 * Nothing is cached here, so every call sees the manager's current list.
 */
package com.zenvitec.ct.template;

import com.zenvitec.ct.style.CtTagStyle;
import com.zenvitec.ct.style.CtTagStyleFactory;
import com.zenvitec.ct.tag.CtTagClass;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.td.manager.bean.TdTagInfoBean;

import java.util.ArrayList;
import java.util.List;

public class CtNoteTagTemplates implements CtTagTemplates {

	/**
	 * Package-private; CtTemplateManager creates the one instance it caches and hands out.
	 */
	CtNoteTagTemplates() {
	}

	@Override
	public List<CtTagClass> getTagClasses() {
		
		List<CtTagClass> result = new ArrayList<CtTagClass>();
		
		DmDocumentManager documentManager = DmDocumentManager.getInstance();
		List<TdTagInfoBean> allTags = documentManager.getTagList();

		for(TdTagInfoBean tagInfo : allTags) {
			String tagId = tagInfo.name;
			// The bean's color is cast to int to serve as the style's color index.
			int colorIndex = (int)tagInfo.color;
			CtTagStyle tagStyle = CtTagStyleFactory.instance().createColorIndexStyle(colorIndex);
			CtTagClass tagClass = new CtTagClass(tagId, tagStyle);
			result.add(tagClass);
		}
		
		return result;
	}

	@Override
	public CtTagClass getTagClass(String tagId) {
		
		DmDocumentManager documentManager = DmDocumentManager.getInstance();
		List<TdTagInfoBean> allTags = documentManager.getTagList();

		CtTagClass ctc = null;
		
		for(TdTagInfoBean tagInfo : allTags) {
			
			// tagId must be non-null. The first tag whose name matches wins, and null is returned
			// when none matches.
			if(tagId.equals(tagInfo.name)) {
				int colorIndex = (int)tagInfo.color;
				CtTagStyle tagStyle = CtTagStyleFactory.instance().createColorIndexStyle(colorIndex);
				ctc = new CtTagClass(tagId, tagStyle);
				break;				
			}
		}
		
		return ctc; 
	}

	@Override
	public void createTagClass(CtTagClass tagClass) {
		
		// CtTagStyle から color 情報を抽出する
		IModelManager modelManager = ModelManagerFactory.newOnMemoryModelManager();
		try {
			CtTagStyle tagStyle = tagClass.getTagStyle();
			// A style model with no "colorIndex" property yields index 0.
			int colorIndex = tagStyle.getModel(modelManager).getPropertyAsInt("colorIndex", 0);
		
			DmDocumentManager documentManager = DmDocumentManager.getInstance();
			TdTagInfoBean tagInfo = TdTagInfoBean.beanWithTagNameAndColor(tagClass.getTagId(), colorIndex);
			documentManager.createTag(tagInfo, true);
		} finally {
			modelManager.close();
		}
	}

	@Override
	public void deleteTagClass(String tagId) {
	
		DmDocumentManager documentManager = DmDocumentManager.getInstance();
		documentManager.deleteTag(tagId);
		
	}

	@Override
	public void updateTagClass(CtTagClass tagClass) {

		// CtTagStyle から color 情報を抽出する
		IModelManager modelManager = ModelManagerFactory.newOnMemoryModelManager();
		try {
			CtTagStyle tagStyle = tagClass.getTagStyle();
			int colorIndex = tagStyle.getModel(modelManager).getPropertyAsInt("colorIndex", 0);

			DmDocumentManager documentManager = DmDocumentManager.getInstance();
			TdTagInfoBean tagInfo = documentManager.getTag(tagClass.getTagId());
			tagInfo.color = colorIndex;
			documentManager.updateTag(tagInfo);
		} finally {
			modelManager.close();
		}
	}

	@Override
	public void renameTag(String fromTagId, String toTagId) {

		// 旧タグを削除し、新しい tagId で作り直す

		DmDocumentManager documentManager = DmDocumentManager.getInstance();
		TdTagInfoBean tagInfo = documentManager.getTag(fromTagId);
		// Both fields take the new id, since lookups in this class match on name.
		tagInfo.tagId = toTagId;
		tagInfo.name = toTagId;

		// The bean was read before the old tag is deleted, so the recreated tag keeps the old
		// color.
		documentManager.deleteTag(fromTagId);
		documentManager.createTag(tagInfo, false);
	}

}
