/*
 * Contract for a node in the model tree: a typed object with an ID, owned by a model manager. It
 * holds named properties of several value kinds and an ordered list of child models linked as
 * siblings. Code here reads properties by name, stores submodels as model-valued properties, and
 * walks children through the first, last and sibling getters.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.PointArray;

import java.util.List;
import java.util.Map;

public interface IModel {
	// destroy
	public void destroy();
	
	// basic accessors
	public IModelManager getModelManager();
	public String getModelType();
	public int getModelID();
	public int getVersion();
	public void setVersion(int version);
	public boolean isOnMemory();

	// property setter
	public void setProperty(String name, int value);
	public void setProperty(String name, double value);
	public void setProperty(String name, Number value);
	public void setProperty(String name, boolean value);
	public void setProperty(String name, String value);
	public void setProperty(String name, Blob value);
	public void setProperty(String name, Map value);
	public void setProperty(String name, List value);
	public void setProperty(String name, PointArray value);
	public void setProperty(String name, IModel value);
	
	public void setPropertyWithObject(String name, Object value);
	public void deleteProperty(String name);

	// property getter
	public int getPropertyAsInt(String name, int defaultValue);
	public double getPropertyAsDouble(String name, double defaultValue);
	public Number getPropertyAsNumber(String name);
	public boolean getPropertyAsBool(String name, boolean defaultValue);
	public String getPropertyAsString(String name);
	public Blob getPropertyAsBlob(String name);
	public Map getPropertyAsDictionary(String name);
	public List getPropertyAsList(String name);
	public PointArray getPropertyAsPointArray(String name);
	public IModel getPropertyAsModel(String name);
	
	public Object getPropertyAsObject(String name);
	public boolean hasProperty(String name);
	/**
	 * Names can include entries that start with '!', such as "!version", which SettingsManager
	 * skips when resetting settings.
	 */
	public List<String> getAllPropertyNames();
	
	// child models
	public IModel getParent();
	public void add(IModel aChild);
	public void add(List<IModel> children);
	public void remove(IModel aChild);
	public void insertBefore(IModel aChild, IModel refChild);
	
	public IModel getFirstChild();
	public IModel getLastChild();
	public IModel getPrevSibling();
	public IModel getNextSibling();
	
	public List<IModel> getChildModels();
	
	// equality checker
	public boolean equalsToModel(IModel anotherModel);
	
	// memory manager
	public void purgeMemory(boolean recursive);

}
