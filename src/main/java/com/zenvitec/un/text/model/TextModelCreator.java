/*
 * Builds a TextModel for the type "$text" and returns null for any other type; type must not be
 * null, because equals is called on it.
 */
package com.zenvitec.un.text.model;

import com.zenvitec.df.model.IModelCreator;
import com.zenvitec.df.model.Model;
import com.zenvitec.df.model.ModelManager;

/**
 * TextModel を生成するためのクラスです。
 */
public class TextModelCreator implements IModelCreator {

	@Override
	public Model newModel(String type,
						  ModelManager modelManager,
						  int modelId) {
		Model model = null;
		if (type.equals("$text")) {
			model = new TextModel(modelManager, modelId);
		}
		return model;
	}
}
