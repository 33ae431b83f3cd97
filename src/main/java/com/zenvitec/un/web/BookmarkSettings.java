/*
 * Holds the stored bookmark tree in a settings model. The model's root-folder property points to a
 * folder whose children are bookmarks or further folders. The static helpers read and write names
 * and URLs after checking each model's type, so the same calls work on both kinds of node.
 */
package com.zenvitec.un.web;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.controller.Settings;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.noteanytime.R;

public class BookmarkSettings extends Settings {
    /**
     * BookmarkListDialog uses this key to fetch this settings object from NtSystemSettings.
     */
    public final static String MODELTYPE = "MMJUnWebBookmarkSettings";

	public BookmarkSettings(SettingsManager settingsManager, String type, IModel model) {
		super(settingsManager, type, model);
		
        return;
	}

    /**
     * Fills a new settings model: it sets the version, stores a new root folder, and adds one
     * default bookmark named from a string resource.
     */
    public static void buildInitModel(IModel model) {
    	model.setVersion(ModelDef.VERSION_LATEST);
    	
    	IModel root = model.getModelManager().newModel(ModelDef.Folder.MODELTYPE);
    	model.setProperty(ModelDef.ROOT_FOLDER, root);

    	IModel bookmarkRootModel = model.getModelManager().newModel(ModelDef.Bookmark.MODELTYPE);
    	setName(bookmarkRootModel, CmUtils.loadString(R.string.Bookmark_DefaultUrlTitle));
    	setUrl(bookmarkRootModel, "http://www.google.com");
    	root.add(bookmarkRootModel);

    	return;
    }
    
    public IModel getRootFolderModel() {
    	return _model.getPropertyAsModel(ModelDef.ROOT_FOLDER);
    }
    
    public IModel newBookmarkModel() {
    	return _model.getModelManager().newModel(ModelDef.Bookmark.MODELTYPE);
    }
    
    public IModel newFolderModel() {
    	return _model.getModelManager().newModel(ModelDef.Folder.MODELTYPE);
    }
    
    public static boolean isBookmark(IModel model) {
    	return ModelDef.Bookmark.MODELTYPE.equals(model.getModelType());
    }
    
    public static boolean isBookmarkFolder(IModel model) {
    	return ModelDef.Folder.MODELTYPE.equals(model.getModelType());
    }
    
    /**
     * Bookmarks and folders keep their names under separate keys. Any other model type gives null,
     * and setName leaves it unchanged.
     */
    public static String getName(IModel model) {
    	return isBookmark(model) ? model.getPropertyAsString(ModelDef.Bookmark.NAME) :
    			isBookmarkFolder(model) ? model.getPropertyAsString(ModelDef.Folder.NAME) :
    				null;
    }
    
    public static void setName(IModel model, String name) {
    	if (isBookmark(model)) {
    		model.setProperty(ModelDef.Bookmark.NAME, name);
    	} else if (isBookmarkFolder(model)){
    		model.setProperty(ModelDef.Folder.NAME, name);
    	}
    }
    
    /**
     * Only bookmarks carry a URL, so folders give null here and setUrl on a folder changes
     * nothing.
     */
    public static String getUrl(IModel model) {
    	return isBookmark(model) ? model.getPropertyAsString(ModelDef.Bookmark.URL) :
				null;
    }
    
    public static void setUrl(IModel model, String url) {
    	if (isBookmark(model)) {
    		model.setProperty(ModelDef.Bookmark.URL, url);
    	}
    }
    
    // model definitions
    final private static class ModelDef {
        final static int    VERSION_LATEST   = 1;

        final public static class Bookmark {
        	final public static String MODELTYPE = "bookmark";

        	final public static String NAME = "name";
        	final public static String URL = "url";
        }

        final public static class Folder {
        	final public static String MODELTYPE = "bookmarkfolder";

        	final public static String NAME = "name";
        }
        
        /**
         * Property on the settings model that holds the root folder model returned by
         * getRootFolderModel.
         */
        final public static String ROOT_FOLDER = "rootFolder";		// Folder
    }
}
