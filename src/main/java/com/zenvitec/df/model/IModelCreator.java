/*
 * Factory hook that produces a Model of a given type and ID for a ModelManager.
 */
package com.zenvitec.df.model;

public interface IModelCreator {
	Model newModel(String modelType, ModelManager modelManager, int modelID);
}
