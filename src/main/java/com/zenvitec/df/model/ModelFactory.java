/*
 * Picks the Model subclass for a model type string by asking registered creators in registration
 * order, and the first non-null result is used. A plain Model is built when the type is null, no
 * creator is registered or none accepts the type.
 */
package com.zenvitec.df.model;

import java.util.ArrayList;
import java.util.List;

public class ModelFactory {
	/**
	 * Static and created on first registration; null means no creators.
	 */
	private static List<IModelCreator> modelCreators = null;
	
	public static void registerModelCreator(IModelCreator creator)
	{
		if (modelCreators == null) {
			modelCreators = new ArrayList<IModelCreator>();
		}
		// A creator registered twice is asked twice, and each unregister call removes one
		// occurrence.
		modelCreators.add(creator);
	}
	
	public static void unregisterModelCreator(IModelCreator creator)
	{
		if (modelCreators != null) {
			modelCreators.remove(creator);
		}
	}
	
	public static Model newModel(String type, ModelManager manager, int index)
	{
		Model model = null;
		if (type != null) {
			if (modelCreators != null) {
				for (IModelCreator creator : modelCreators) {
					model = creator.newModel(type, manager, index);
					if (model != null)
						break;
				}
			}
		}
		if (model == null) {
			model = new Model(manager, index);
		}
		return model;
	}
}
