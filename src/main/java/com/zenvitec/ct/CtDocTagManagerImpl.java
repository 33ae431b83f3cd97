/*
 * Keeps the tags of one document's objects in a SQL-backed object database and tag database, and
 * keeps an in-memory set of registered object keys in step with them. Each public method that
 * changes tags turns auto-commit off on the shared SqlDatabase, does its work through
 * package-level helpers such as attachTags and removeTagInstance, and commits. Only after the
 * commit does it update the key cache, flag the document to be saved at end when the database
 * changed, refresh tag sprites and fire tag-changed or tag-removed events. On any failure it rolls
 * back and rethrows as a CmException carrying a per-method code. The constructor binds the
 * SqlModel and both databases, and close releases them and clears the references.
 */
package com.zenvitec.ct;

import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.RectEx;
import com.zenvitec.ct.database.CtDatabaseFactory;
import com.zenvitec.ct.database.CtObjectDatabase;
import com.zenvitec.ct.database.CtTagDatabase;
import com.zenvitec.ct.object.CtObjectReference;
import com.zenvitec.ct.object.CtObjectReferenceFactory;
import com.zenvitec.ct.object.CtObjectType;
import com.zenvitec.ct.search.CtSearchCondition;
import com.zenvitec.ct.search.CtSearchResult;
import com.zenvitec.ct.tag.CtSystemTagId;
import com.zenvitec.ct.tag.CtTagClass;
import com.zenvitec.ct.tag.CtTagInstance;
import com.zenvitec.ct.template.CtTemplateManager;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.sqldb.SqlDatabase;
import com.zenvitec.sqldb.SqlModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * シート文書のタグを管理するクラス。
 */
class CtDocTagManagerImpl implements CtDocTagManager
{
    private String   documentId;                        // 文書ID
    private IModel   ownerModel;                        // オーナーモデル
    private SqlModel sqlModel;                          // SQLモデル
    /**
     * Holds one object reference per object key, with page and unit membership and bounds; the tag
     * database is built on top of it.
     */
    private CtObjectDatabase objectDatabase;            // オブジェクト管理データベース
    private CtTagDatabase tagDatabase;                  // タグ管理データベース
    private NsDirectionManager directionManager;        // 指示管理マネージャ
    /**
     * Null until makeDirectable sets it; getDirectionHandlerID returns it to the direction
     * manager.
     */
    private String   directionHandlerId;                // 指示管理マネージャハンドラID
    
    /**
     * Fired after a commit with one CtEventTagChanged per object whose tags changed.
     */
    private CmEventListener<List<CtEventTagChanged>> tagChangedEventListener; // タグ変更イベントリスナ
    /**
     * Fired with the tag instances dropped when tagged objects are removed, or when duplicate tag
     * ids are discarded while merging or transferring objects.
     */
    private CmEventListener<Set<CtTagInstance>> tagRemovedEventListener; // タグ削除イベントリスナ
    
	/**
	 * Mirror of the object database's keys; isRegisteredObject reads only this set, so every
	 * committed insert or delete of an object reference must be reflected here, otherwise later
	 * calls would skip registered objects or treat removed ones as present.
	 */
	private Set<String> objectKeyCache; // オブジェクトキーのキャッシュ
  
    /**
     * コンストラクタ。
     * 
     * @param model     オーナーモデル
     * @param docId     文書ID
	 */
    CtDocTagManagerImpl(IModel model, String docId)
    {
        this.ownerModel = model;
        this.documentId = docId;
        
        // Reuses the SQL model stored under the owner's "CT_SQLDB" property when there is one, so
        // every manager built for the same owner model shares one database file.
        this.sqlModel = (SqlModel)this.ownerModel.getPropertyAsModel("CT_SQLDB");
        if (this.sqlModel != null)
        {
        	this.sqlModel.setDatabaseFilePath(this.generateDatabaseFilePath(this.documentId));
            // The maybe-modified flag follows the document's current save-on-end state.
            this.sqlModel.setMaybeModified(NtDocument.isSaveOnEnd(this.ownerModel.getModelManager()));
        }
        else
        {
        	// With no stored model a new "$sqldb" model is created, tagged with datakind
        	// "CT_SQLDB" and stored back on the owner so the next construction takes the branch
        	// above.
        	this.sqlModel = (SqlModel)this.ownerModel.getModelManager().newModel("$sqldb");
        	this.sqlModel.setDatabaseFilePath(this.generateDatabaseFilePath(this.documentId));
            this.sqlModel.setMaybeModified(NtDocument.isSaveOnEnd(this.ownerModel.getModelManager()));
            this.sqlModel.setProperty("datakind", "CT_SQLDB");
            this.ownerModel.setProperty("CT_SQLDB", this.sqlModel);
        }
        this.sqlModel.setVersion(1);
        
        // The object database is created first because the tag database on the next line is given
        // it.
        this.objectDatabase = CtDatabaseFactory.instance().createObjectDatabase(this.sqlModel, this.documentId);
        this.tagDatabase = CtDatabaseFactory.instance().createTagDatabase(this.sqlModel, this.objectDatabase);
        
        this.directionHandlerId = null;
        
        this.tagChangedEventListener = new CmEventListener<List<CtEventTagChanged>>();
        this.tagRemovedEventListener = new CmEventListener<Set<CtTagInstance>>();
        
    	// The cache is loaded once from the database; from then on only this class's committed
    	// changes keep it current.
    	this.objectKeyCache = new HashSet<String>(this.objectDatabase.getAllObjectKeys());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void finalize() throws Throwable
    {
        // close checks each database for null before closing it, so finalizing a manager that was
        // already closed does not close them again.
        this.close();
        
        super.finalize();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    {
        // 指示管理マネージャから登録解除
        this.directionHandlerId = null;
        this.directionManager = null;
        
        // データベースを無効化
        if (this.tagDatabase != null)
        {
            // The tag database is closed before the object database it was built on.
            this.tagDatabase.close();
            this.tagDatabase = null;
        }
        
        if (this.objectDatabase != null)
        {
            this.objectDatabase.close();
            this.objectDatabase = null;
        }
        
        this.sqlModel = null;
        
        //
        // 参照情報をクリア
        //
        
        this.documentId = null;
        this.ownerModel = null;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void performUndoOrRedo(boolean isUndo, IModel actionModel)
    {
        // TODO: undo/redo
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attachTags(CtObjectReference objRef, NtPageController pageController, List<CtTagInstance> tagInstances, IModel actionModel)
    {
    	// Type, id and owner id are read up front because the tag-changed event after the commit
    	// needs them.
    	CtObjectType objectType = objRef.getObjectType();
    	String objectId = objRef.getObjectId();
    	String ownerId = objRef.getOwnerId();

    	RectEx bounds = objRef.getObjectBounds();

    	// Snapshot of the current tags, taken before any change, becomes the event's before set.
    	Set<CtTagInstance> before = new HashSet<CtTagInstance>(this.tagDatabase.getTagInstances(objRef));
    	// The requested list becomes the after set; equal instances collapse into one.
    	Set<CtTagInstance> after = new HashSet<CtTagInstance>(tagInstances);
    	
    	SqlDatabase db = null;
		try
		{
			db = this.sqlModel.getSqlDatabase();
			// Turning auto-commit off groups the object insert or delete and the tag write into
			// one transaction.
			db.setAutoCommit(false);
			
	        // The helper returns a two-slot array: slot 0 holds a newly registered object key,
	        // slot 1 a key whose object reference was deleted; either may be null.
	        String[] addedAndRemovedObjectKey = this.attachTags(tagInstances, objectType, objectId, ownerId, pageController, bounds);
	        
	        db.commit();

	        // The cache changes only after the commit, so a rollback leaves it matching the
	        // database.
	        if (addedAndRemovedObjectKey[0] != null)
	        {
	        	this.objectKeyCache.add(addedAndRemovedObjectKey[0]);
	        }
	        if (addedAndRemovedObjectKey[1] != null)
	        {
	        	this.objectKeyCache.remove(addedAndRemovedObjectKey[1]);
	        }

	        // Only a real change in the database flags the document to be saved when editing ends.
	        if (this.sqlModel.isDatabaseModified())
			{
				this.setSaveOnEndIfNeeded();
			}
	        
	        // No event is fired when both before and after are empty.
	        this.fireEventTagChanged(objectType, objectId, ownerId, before, after);
		}
		catch (Throwable t)
		{
			// db is null when getSqlDatabase itself threw, so there is nothing to roll back.
			if (db != null)
			{
				try 
				{
					db.rollback();
				}
				catch (Throwable t2)
				{
					CmLog.error(t2, "rollback failed: %s", t2.getMessage());
				}
			}
			// Any Throwable, including errors and a failed rollback, leaves as CmException
			// "CT0001" wrapping the cause.
			throw new CmException("CT0001", t.getMessage(), t);
		}
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public void removeTagInstance(CtTagInstance tagInstance, IModel actionModel)
    {
    	CtObjectReference objectRef = tagInstance.getObjectReference();		
    	CtObjectType objectType = objectRef.getObjectType();
    	String objectId = objectRef.getObjectId();
    	String ownerId = objectRef.getOwnerId();

		// Before holds the object's current tags and after the same set minus the removed
		// instance; the event compares the two.
		Set<CtTagInstance> before = new HashSet<CtTagInstance>(this.tagDatabase.getTagInstances(objectRef));
    	Set<CtTagInstance> after = new HashSet<CtTagInstance>(before);
    	after.remove(tagInstance);
    	
    	SqlDatabase db = null;
		try 
		{
			db = this.sqlModel.getSqlDatabase();
			db.setAutoCommit(false);
			
			// The helper returns the object key only when the object has no tags left and its
			// reference was deleted, otherwise null.
			String removedObjectKey = this.removeTagInstance(tagInstance);
			
			db.commit();
			
			if (removedObjectKey != null)
			{
				this.objectKeyCache.remove(removedObjectKey);
			}
			
			if (this.sqlModel.isDatabaseModified())
			{
				this.setSaveOnEndIfNeeded();
			}
			
			this.fireEventTagChanged(objectType, objectId, ownerId, before, after);
		}
		catch (Throwable t)
		{
			if (db != null)
			{
				try 
				{
					db.rollback();
				}
				catch (Throwable t2)
				{
					CmLog.error(t2, "rollback failed: %s", t2.getMessage());
				}
			}
			throw new CmException("CT0002", t.getMessage(), t);
		}
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void setSystemTagInstance(CtTagInstance tagInstance, CtObjectReference objectReference, NtPageController pageController, IModel actionModel) {
    	// Builds a new full tag list and hands it to attachTags, which replaces the object's tags
    	// in its own transaction and fires the event.
    	List<CtTagInstance> cur = this.getTagInstances(objectReference);

    	List<CtTagInstance> newList = new ArrayList<CtTagInstance>();
    	boolean done = false;
    	for (CtTagInstance ti : cur) {
    		// An instance with the same tag id is replaced in place, keeping list order. Example:
    		// current [A, B] with a new B2 of B's id gives [A, B2]; a new C of an unseen id gives
    		// [A, B, C] through the append below.
    		if (ti.getTagId().equals(tagInstance.getTagId())) {
    			newList.add(tagInstance);
    			done = true;
    		} else {
    			newList.add(ti);
    		}
    	}

    	if (!done) {
			newList.add(tagInstance);
    	}

    	this.attachTags(objectReference, pageController, newList, actionModel);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void resetSystemTagInstance(CtSystemTagId tagId, CtObjectReference objectReference, NtPageController pageController, IModel actionModel) {
    	List<CtTagInstance> cur = this.getTagInstances(objectReference);

    	List<CtTagInstance> newList = new ArrayList<CtTagInstance>();
    	for (CtTagInstance ti : cur) {
    		// Keeps every instance whose system tag id differs; if nothing is left, attachTags
    		// deletes the object reference.
    		if (ti.getSystemTagId() != tagId) {
    			newList.add(ti);
    		}
    	}

    	this.attachTags(objectReference, pageController, newList, actionModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CtTagInstance getSystemTagInstance(CtSystemTagId tagId, CtTaggableObject obj) {
    	// Returns the first instance with the given system tag id, or null when the object has
    	// none.
    	List<CtTagInstance> cur = this.getTagInstances(obj);
    	for (CtTagInstance ti : cur) {
    		if (ti.getSystemTagId() == tagId) {
    			return ti;
    		}
    	}

		return null;
    }

    @Override
    public List<CtTagInstance> getSystemTagInstances(CtSystemTagId tagId, List<CtTaggableObject> objs, boolean includeContents) {
    	// One flag serves both page and unit, so includeContents expands either container to its
    	// member objects.
    	return this.getSystemTagInstances(tagId, objs, includeContents, includeContents);
    }

    @Override
    public List<CtTagInstance> getSystemTagInstances(CtSystemTagId tagId, List<CtTaggableObject> objs, boolean inUnit, boolean inPage) {
    	List<CtTagInstance> result = new ArrayList<CtTagInstance>();

    	// Pages and units either look only at themselves or, with their flag set, at every member
    	// object. Groups and elements are always looked up directly, and other types add nothing.
    	for (CtTaggableObject obj : objs) {
    		switch (obj.getObjectType()) {
    		case CT_OBJTYPE_PAGE:
    		{
    			if (inPage == false) {
    				CtTagInstance tag = this.getSystemTagInstance(tagId, obj);
    				if (tag != null) {
    					result.add(tag);
    				}
    				// With the page flag off only the page's own tag is checked; this break leaves
    				// the switch.
    				break;
    			}

            	// The database lists every object key on the page, and each key's tags are
            	// scanned.
            	Set<String> objKeys = this.objectDatabase.getObjectKeysInPage(obj.getObjectId());
            	if (objKeys != null) {
            		for (String objKey : objKeys) {
            			List<CtTagInstance> tags = this.getTagInstances(objKey);
            			if (tags != null) {
            				for (CtTagInstance tag : tags) {
            					if (tag.getSystemTagId() == tagId) {
            						result.add(tag);
            						// Leaves only the inner loop, so each member object adds at
            						// most one instance.
            						break;
            					}
            				}
            			}    		
            		}
            	}

    		}
    		break;
    		case CT_OBJTYPE_UNIT:
    		{
    			if (inUnit == false) {
    				CtTagInstance tag = this.getSystemTagInstance(tagId, obj);
    				if (tag != null) {
    					result.add(tag);
    				}
    				break;
    			}

    			// Same member scan as for pages, over the objects listed for the unit.
    			Set<String> objKeys = this.objectDatabase.getObjectKeysInUnit(obj.getObjectId());
    			if (objKeys != null) {
    				for (String objKey : objKeys) {
    					List<CtTagInstance> tags = this.getTagInstances(objKey);
    					if (tags != null) {
    						for (CtTagInstance tag : tags) {
    							if (tag.getSystemTagId() == tagId) {
    								result.add(tag);
    								break;
    							}

    						}

    					}
    				}
    			}
    		}
    		break;
    		case CT_OBJTYPE_GROUP:
    		case CT_OBJTYPE_ELEM:
    		{
    			CtTagInstance tag = this.getSystemTagInstance(tagId, obj);
    			if (tag != null) {
    				result.add(tag);
    			}
    		}
    		}
    	}

		return result;
    }

    @Override
    public List<CtTagInstance> getSystemTagInstances(CtSystemTagId tagId) {
    	// Document-wide lookup handled entirely by the tag database.
    	return this.tagDatabase.getSystemTagInstances(tagId);
    }

    @Override
    public boolean hasSystemTagInstance(CtSystemTagId tagId, CtObjectType objectType, String objectId, String ownerId) {
		// Only units and elements are checked; every other type answers false.
		boolean result = false;
		
		String objectKey = null;
		switch (objectType)
		{
		case CT_OBJTYPE_UNIT:
			objectKey = CtTagUtil.toObjectKey(objectType, ownerId, objectId);
			// The cache is checked first, so an unregistered object answers false without a
			// database query.
			if (this.isRegisteredObject(objectKey))
	        {
				result = this.tagDatabase.hasSystemTag(tagId, objectType, ownerId, null);
	        }
			break;

		case CT_OBJTYPE_ELEM:
			objectKey = CtTagUtil.toObjectKey(objectType, objectId, ownerId);
			if (this.isRegisteredObject(objectKey))
	        {
				result = this.tagDatabase.hasSystemTag(tagId, objectType, objectId, ownerId);
	        }
			break;

		default:
			break;
		}

		return result;
	}
    @Override
    public boolean hasSystemTagInstanceInUnit(CtSystemTagId tagId, String ownerId) {
    	// Asks the tag database directly, without the cache check used above.
    	return this.tagDatabase.hasSystemTag(tagId, ownerId);
    }

    @Override
    public void geometricPropsChanged(CtTaggableObject obj, NtPageController pageController, EditContext editContext, IModel actionModel)
    {
    	SqlDatabase db = null;
		try 
		{
			db = this.sqlModel.getSqlDatabase();
			db.setAutoCommit(false);
			
			// Updates stored bounds only for registered objects; this path fires no tag events.
			this.changeGeometricProperties(obj);
			
			db.commit();
			
			if (this.sqlModel.isDatabaseModified())
			{
				this.setSaveOnEndIfNeeded();
			}
		}
		catch (Throwable t)
		{
			if (db != null)
			{
				try 
				{
					db.rollback();
				}
				catch (Throwable t2)
				{
					CmLog.error(t2, "rollback failed: %s", t2.getMessage());
				}
			}
			throw new CmException("CT0003", t.getMessage(), t);
		}
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void removeObjectsInPage(String pageId, IModel actionModel)
    {
    	SqlDatabase db = null;
		try 
		{
			db = this.sqlModel.getSqlDatabase();
			db.setAutoCommit(false);
			
			// Copied into a new set so the database's own set is not changed by the cache update
			// below.
			Set<String> objectKeys = new HashSet<String>();			
			objectKeys.addAll(this.objectDatabase.getObjectKeysInPage(pageId));
			
			// Only registered keys that still have tags appear in the map.
			Map<String, Set<CtTagInstance>> objectKeyToRemovingTagInstances = this.getObjectKeyToTagInstances(objectKeys);
			// With nothing tagged on the page the empty transaction is committed and no cache,
			// save-flag or event work follows.
			if (objectKeyToRemovingTagInstances.size() <= 0)
			{
				db.commit();
			}
			else
			{			
				// Deletes every object listed for the page, not just the keys in the map.
				this.objectDatabase.removeObjectsInPage(pageId, null);
				
				db.commit();
				
				// Drops all page keys from the cache to match the deletion above.
				this.objectKeyCache.removeAll(objectKeys);
				
				if (this.sqlModel.isDatabaseModified())
				{
					this.setSaveOnEndIfNeeded();
				}
				
				// One event per removed object: before is its tags, after is empty.
				this.fireEventTagChanged(objectKeys, objectKeyToRemovingTagInstances);
			}
		}
		catch (Throwable t)
		{
			if (db != null)
			{
				try 
				{
					db.rollback();
				}
				catch (Throwable t2)
				{
					CmLog.error(t2, "rollback failed: %s", t2.getMessage());
				}
			}
			throw new CmException("CT0004", t.getMessage(), t);
		}
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void removeObjectsInUnit(String unitId, NtPageController pageController, IModel actionModel)
    {
    	SqlDatabase db = null;
		try 
		{
			db = this.sqlModel.getSqlDatabase();
			db.setAutoCommit(false);
			
			Set<String> objectKeys = new HashSet<String>();			
			// Same flow as removeObjectsInPage, applied to the objects listed for the unit.
			objectKeys.addAll(this.objectDatabase.getObjectKeysInUnit(unitId));
			
			Map<String, Set<CtTagInstance>> objectKeyToRemovingTagInstances = this.getObjectKeyToTagInstances(objectKeys);
			if (objectKeyToRemovingTagInstances.size() <= 0)
			{
				db.commit();
			}
			else
			{
				this.objectDatabase.removeObjectsInUnit(unitId, null);
				
				db.commit();
				
				this.objectKeyCache.removeAll(objectKeys);
				
				if (this.sqlModel.isDatabaseModified())
				{
					this.setSaveOnEndIfNeeded();
				}	
				
				this.fireEventTagChanged(objectKeys, objectKeyToRemovingTagInstances);
			}
		}
		catch (Throwable t)
		{
			if (db != null)
			{
				try 
				{
					db.rollback();
				}
				catch (Throwable t2)
				{
					CmLog.error(t2, "rollback failed: %s", t2.getMessage());
				}
			}
			// Failure code CT0005 separates this path from the page removal.
			throw new CmException("CT0005", t.getMessage(), t);
		}
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void removeObjects(List<CtTaggableObject> objs, IModel actionModel)
    {
    	SqlDatabase db = null;
		try 
		{
			db = this.sqlModel.getSqlDatabase();
			db.setAutoCommit(false);
			
			// Pages and units expand to their member objects' keys; other objects give their own
			// key.
			Set<String> objectKeys = this.getObjectKeys(objs);
			
			Map<String, Set<CtTagInstance>> objectKeyToRemovingTagInstances = this.getObjectKeyToTagInstances(objectKeys);
			if (objectKeyToRemovingTagInstances.size() <= 0)
			{
			    db.commit();
			}
			else
			{
			    // Only keys that still had tags are deleted from the database, while the cache
			    // drops every collected key.
			    this.objectDatabase.removeObjects(new ArrayList<String>(objectKeyToRemovingTagInstances.keySet()), null);
				
				db.commit();
				
				this.objectKeyCache.removeAll(objectKeys);
				
				if (this.sqlModel.isDatabaseModified())
				{
					this.setSaveOnEndIfNeeded();
				}
				
				this.fireEventTagChanged(objectKeys, objectKeyToRemovingTagInstances);
			}
		}
		catch (Throwable t)
		{
			if (db != null)
			{
				try
				{
					db.rollback();
				}
				catch (Throwable t2)
				{
					CmLog.error(t2, "rollback failed: %s", t2.getMessage());
				}
			}
			throw new CmException("CT0006", t.getMessage(), t);
		}
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<CtTagInstance> getTagInstances(CtTaggableObject obj)
    {
    	// Looks the object up by the key CtTagUtil derives from it.
    	return this.tagDatabase.getTagInstances(CtTagUtil.toObjectKey(obj));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void makeDirectable(NsDirectionManager manager, String directionHandlerID)
    {
        // A previous manager is released first so this handler is never registered with two
        // managers.
        if (this.directionManager != null)
        {
            this.unmakeDirectable();
        }
        
        this.directionManager = manager;
        this.directionHandlerId = directionHandlerID;
        
        // Registering comes last because the handler id must be set before the manager can read
        // it.
        this.directionManager.registerHandler(this);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void unmakeDirectable()
    {
        // 指示管理マネージャから登録解除
        if (this.directionManager != null)
        {
            // Safe to call repeatedly: with no manager only the fields are cleared.
            this.directionManager.unregisterHandler(this);
        }
        
        // ハンドラーの登録解除
        this.directionManager = null;
        this.directionHandlerId = null;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getObjectIdsInTaggableObject(CtTaggableObject obj)
    {
    	List<String> result =  new ArrayList<String>();
    	// Takes the owner id from the object's key and lists every object in that unit except the
    	// object itself. Example: for element e1 in a unit holding keys for e1 and e2, the result
    	// is only e2's object id.
    	String oKey = CtTagUtil.toObjectKey(obj);
		String target = CtTagUtil.toOwnerId(oKey);

    	Set<String> objKeys = this.objectDatabase.getObjectKeysInUnit(target);
    	for (String k : objKeys) {
    		if (!k.equals(oKey)) {
		    	String id = CtTagUtil.toObjectId(k);
		    	result.add(id);
    		}
    	}

    	return result;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getAllUsedTagNames()
    {
        List<String> result = new ArrayList<String>();
        
        CtTemplateManager templateManager = CtTemplateManager.instance();
        
        // Tag ids unknown to the template manager are skipped, so the list can be shorter than the
        // set of used ids.
        for (String tagId: this.tagDatabase.getUsedTagIds())
        {
            CtTagClass tagClass = templateManager.getTagClass(tagId);
            if (tagClass != null)
            {
                String tagName = tagClass.getDisplayName();
                result.add(tagName);
            }
        }
        
        return result;
    }
    
    /**
     * 使用済みタグクラス群を取得。
     * 
     * @return  使用済みタグクラス群。
     */
    @Override
    public List<CtTagClass> getAllUsedTagClasses()
    {
        List<CtTagClass> result = new ArrayList<CtTagClass>();
        
        CtTemplateManager templateManager = CtTemplateManager.instance();
        
        // Same lookup as getAllUsedTagNames, returning the tag classes instead of their display
        // names.
        for (String tagId: this.tagDatabase.getUsedTagIds())
        {
            CtTagClass tagClass = templateManager.getTagClass(tagId);
            if (tagClass != null)
            {
                result.add(tagClass);
            }
        }
        
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CtTagInstance> getTagInstances(CtObjectReference objRef)
    {
    	return this.tagDatabase.getTagInstances(objRef);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CtSearchResult searchTaggedObjects(CtSearchCondition condition)
    {
    	CtSearchResult result;
    	// Without tag conditions no query runs; an empty result carrying the condition is
    	// returned.
    	if (condition.getTagConditions() != null && condition.getTagConditions().size() > 0)
    	{
    		result = this.tagDatabase.searchTaggedObjects(condition);
    	}
    	else
    	{
    		result = new CtSearchResult(Collections.<List<CtObjectReference>>emptyList(), condition);
    	}
    	
        return result;
    }
    
    // ========================================================================
    // 指示管理マネージャハンドラープロトコル
    // ========================================================================
    
    /**
     * {@inheritDoc}
     */
	@Override
	public String getDirectionHandlerID()
	{
		// Null until makeDirectable has run and again after unmakeDirectable.
		return this.directionHandlerId;
	}

	/**
     * {@inheritDoc}
     */
    @Override
    public void handleDirections(List<NsReceivedDirection> directions, INsDirectionObserver observer, Runnable completion)
    {
        // 処理なし
        completion.run();
    }

    // ========================================================================
    // タグ付きオブジェクトマネージャプロトコル
    // ========================================================================

    @Override
    public void notifyObjectGeometricChanged(CtTaggableObject obj)
    {
        // Wraps the single object so it follows the same transaction path as the list form.
        this.notifyObjectsGeometricChanged(Collections.singletonList(obj));
    }

    @Override
    public void notifyObjectsGeometricChanged(List<CtTaggableObject> objs)
    {
		SqlDatabase db = null;
		try
		{
			db = this.sqlModel.getSqlDatabase();
			db.setAutoCommit(false);

			// All objects share one transaction, so a failure on any of them rolls back the
			// updates for all.
			for (CtTaggableObject obj : objs)
			{
				this.changeGeometricProperties(obj);
			}

			db.commit();

			if (this.sqlModel.isDatabaseModified())
			{
				this.setSaveOnEndIfNeeded();
			}

            // タグアイコンをアップデート
            this.updateTagSprite(objs);
		}
		catch (Throwable t)
		{
			if (db != null)
			{
				try
				{
					db.rollback();
				}
				catch (Throwable t2)
				{
					CmLog.error(t2, "rollback failed: %s", t2.getMessage());
				}
			}
			throw new CmException("CT0007", t.getMessage(), t);
		}
    }

    @Override
    public void notifyObjectRemoving(CtTaggableObject obj)
    {
        this.notifyObjectsRemoving(Collections.singletonList(obj));
    }

    @Override
    public void notifyObjectsRemoving(List<CtTaggableObject> objs)
    {
		SqlDatabase db = null;
		try
		{
			db = this.sqlModel.getSqlDatabase();
			db.setAutoCommit(false);

			// Same collection as removeObjects; pages and units expand to their members.
			Set<String> objectKeys = this.getObjectKeys(objs);
			Map<String, Set<CtTagInstance>> objectKeyToRemovingTagInstances = this.getObjectKeyToTagInstances(objectKeys);

			if (objectKeyToRemovingTagInstances.size() <= 0)
			{
			    db.commit();
			}
			else
			{
			    // Deletes only keys with tags. Sprites, tag-changed events and the tag-removed
			    // event follow, all after the commit.
			    this.objectDatabase.removeObjects(new ArrayList<String>(objectKeyToRemovingTagInstances.keySet()), null);
				db.commit();

				this.objectKeyCache.removeAll(objectKeys);

				if (this.sqlModel.isDatabaseModified())
				{
					this.setSaveOnEndIfNeeded();
				}

	            // タグアイコンをアップデート
	            this.updateTagSprite(objs);

	            this.fireEventTagChanged(objectKeys, objectKeyToRemovingTagInstances);

			    // Union of every removed instance across objects, used for the single tag-removed
			    // event.
			    Set<CtTagInstance> removingTagInstances = new HashSet<CtTagInstance>();
			    for (Set<CtTagInstance> tagInstances : objectKeyToRemovingTagInstances.values())
			    {
			        removingTagInstances.addAll(tagInstances);
			    }

			    if (removingTagInstances.size() > 0)
			    {
		            // Fired after the tag-changed events, and only when some instance was actually
		            // removed.
		            this.tagRemovedEventListener.fire(removingTagInstances);
			    }
			}
		}
		catch (Throwable t)
		{
			if (db != null)
			{
				try
				{
					db.rollback();
				}
				catch (Throwable t2)
				{
					CmLog.error(t2, "rollback failed: %s", t2.getMessage());
				}
			}
			throw new CmException("CT0008", t.getMessage(), t);
		}
    }

    /**
     * The overloads without a page controller do nothing; the page-taking overloads below do the
     * work.
     */
    @Override
    public void notifyObjectDivided(CtTaggableObject fObj, List<CtTaggableObject> tObjs)
    { /* ignore */ }

    @Override
    public void notifyObjectUnificated(List<CtTaggableObject> fObjs, CtTaggableObject tObj)
    { /* ignore */ }

    @Override
    public void notifyObjectTransferred(CtTaggableObject fObj, CtTaggableObject tObj)
    { /* ignore */ }

    @Override
    public void notifyObjectDivided(CtTaggableObject fObj, List<CtTaggableObject> tObjs, NtPageController page)
    {
		SqlDatabase db = null;
		// Holds a key taken out of the cache before the commit so the catch block can put it back.
		String uncachedObjectKey = null;
		try
		{
			db = this.sqlModel.getSqlDatabase();
			db.setAutoCommit(false);

			String fromObjectKey = CtTagUtil.toObjectKey(fObj);
			// A source with no registered tags needs nothing; the empty transaction is committed.
			if (this.isRegisteredObject(fromObjectKey) == false)
			{
				// タグが無い場合は無視する
			    db.commit();
				return;
			}

	        // Tags are read before the source reference is deleted, since deleting it would lose
	        // them.
	        List<CtTagInstance> tags = this.tagDatabase.getTagInstances(fromObjectKey);
			this.objectDatabase.removeObjects(Collections.singletonList(fromObjectKey), null);
			this.objectKeyCache.remove(fromObjectKey);
			uncachedObjectKey = fromObjectKey;

			CtTaggableObject tObj = null;
			// Only the first target receives the source's tags; the other targets get only a
			// sprite refresh.
			if (tObjs.size() > 0)
			{
				tObj = tObjs.get(0);
			}
	        // The target's bounds come from its transform against the page's paper sprite.
	        String[] addedAndRemovedObjectKey = this.attachTags(tags, tObj.getObjectType(), tObj.getObjectId(), CtTagUtil.getOwnerId(tObj), page, CtTagUtil.getTransformRect(page.getPaperSprite(), tObj));
			db.commit();
			// Cleared after the commit so the catch block no longer restores the source key.
			uncachedObjectKey = null;

			// The source key leaves the cache before attachTags so the target is registered
			// anew; a rollback puts it back, keeping the cache matching the database.
			this.objectKeyCache.remove(fromObjectKey);

            // Slot 0 holds the target key when attachTags had to register it.
            if (addedAndRemovedObjectKey[0] != null)
            {
            	this.objectKeyCache.add(addedAndRemovedObjectKey[0]);
            }
            if (addedAndRemovedObjectKey[1] != null)
            {
            	this.objectKeyCache.remove(addedAndRemovedObjectKey[1]);
            }

			if (this.sqlModel.isDatabaseModified())
			{
				this.setSaveOnEndIfNeeded();
			}

            // タグアイコンをアップデート
            this.updateTagSprite(Collections.singletonList(fObj));
            // Source and every target are refreshed, since tag icons leave one and appear on
            // another.
            this.updateTagSprite(tObjs);

	        // With an empty map no source event is built; the target event has a null before set
	        // and the moved tags as after.
	        this.fireEventTagChanged(fromObjectKey, CtTagUtil.toObjectKey(tObj), new HashSet<CtTagInstance>(tags), Collections.<String, Set<CtTagInstance>>emptyMap());
		}
		catch (Throwable t)
		{
			if (db != null)
			{
				try
				{
					db.rollback();
				}
				catch (Throwable t2)
				{
					CmLog.error(t2, "rollback failed: %s", t2.getMessage());
				}
			}
			if (uncachedObjectKey != null)
			{
				this.objectKeyCache.add(uncachedObjectKey);
			}
			throw new CmException("CT0009", t.getMessage(), t);
		}
    }

    @Override
    public void notifyObjectUnificated(List<CtTaggableObject> fObjs, CtTaggableObject tObj, NtPageController page)
    {
		SqlDatabase db = null;
		try
		{
			db = this.sqlModel.getSqlDatabase();
			db.setAutoCommit(false);

			// Only sources registered in the cache take part; the rest carry no tags.
			List<String> fromObjectKeys = new ArrayList<String>();
			for (CtTaggableObject fObj : fObjs)
			{
				String fromObjectKey = CtTagUtil.toObjectKey(fObj);
				if (this.isRegisteredObject(fromObjectKey) == false)
				{
					continue;
				}
				fromObjectKeys.add(fromObjectKey);
			}

			// None of the sources is tagged, so the empty transaction is committed and nothing
			// else happens.
			if (fromObjectKeys.size() <= 0)
			{
				// タグが無い場合は無視する
			    db.commit();
				return;
			}

	        Map<String, Set<CtTagInstance>> objectKeyToTagInstances = new HashMap<String, Set<CtTagInstance>>();
	        Set<CtTagInstance> removingTagInstances = new HashSet<CtTagInstance>();
	        // Merges the sources' tags, keeping the first instance of each tag id. Example:
	        // sources a with X, Y and b with Y2, Z, where Y2 shares Y's id, give X, Y, Z and mark
	        // Y2 for removal.
	        Set<CtTagInstance> tags = this.getFirstComeTagInstances(fObjs, objectKeyToTagInstances, removingTagInstances);
	        // Registered sources may still hold no tag instances; then nothing is moved.
	        if (tags.size() <= 0)
	        {
	            db.commit();
	            return;
	        }

	        // Source references are deleted before the merged tags are written to the target.
	        this.objectDatabase.removeObjects(fromObjectKeys, null);
	        String[] addedAndRemovedObjectKey = this.attachTags(new ArrayList<CtTagInstance>(tags), tObj.getObjectType(), tObj.getObjectId(), CtTagUtil.getOwnerId(tObj), page, CtTagUtil.getTransformRect(page.getPaperSprite(), tObj));
			db.commit();

			// Copied into a set so the source keys can be removed from the cache in one call.
			this.objectKeyCache.removeAll(new HashSet<String>(fromObjectKeys));

            if (addedAndRemovedObjectKey[0] != null)
            {
            	this.objectKeyCache.add(addedAndRemovedObjectKey[0]);
            }
            if (addedAndRemovedObjectKey[1] != null)
            {
            	this.objectKeyCache.remove(addedAndRemovedObjectKey[1]);
            }

			if (this.sqlModel.isDatabaseModified())
			{
				this.setSaveOnEndIfNeeded();
			}

            // タグアイコンをアップデート
            this.updateTagSprite(fObjs);
            this.updateTagSprite(Collections.singletonList(tObj));

	        // One event per source with all its former tags as before, plus one target event with
	        // the merged set as after.
	        this.fireEventTagChanged(new HashSet<String>(objectKeyToTagInstances.keySet()), objectKeyToTagInstances, CtTagUtil.toObjectKey(tObj), tags);
	        if (removingTagInstances.size() > 0)
	        {
	            // Reports the instances dropped as duplicates during the merge.
	            this.tagRemovedEventListener.fire(removingTagInstances);
	        }
		}
		catch (Throwable t)
		{
			if (db != null)
			{
				try
				{
					db.rollback();
				}
				catch (Throwable t2)
				{
					CmLog.error(t2, "rollback failed: %s", t2.getMessage());
				}
			}
			throw new CmException("CT0010", t.getMessage(), t);
		}
    }

    @Override
    public void notifyObjectTransferred(CtTaggableObject fObj, CtTaggableObject tObj, NtPageController page)
    {
		SqlDatabase db = null;
		try
		{
			db = this.sqlModel.getSqlDatabase();
			db.setAutoCommit(false);

			String fromObjectKey = CtTagUtil.toObjectKey(fObj);
			// An untagged source means nothing to transfer; the empty transaction is committed.
			if (this.isRegisteredObject(fromObjectKey) == false)
			{
				// タグが無い場合は無視する
			    db.commit();
				return;
			}

	        Map<String, Set<CtTagInstance>> objectKeyToTagInstances = new HashMap<String, Set<CtTagInstance>>();
	        Set<CtTagInstance> removingTagInstances = new HashSet<CtTagInstance>();
	        // Source first, target second, so the source's instance wins for each shared tag id.
	        // Example: source X, Y and target Y2, Z give X, Y, Z, and Y2 goes to
	        // removingTagInstances.
	        Set<CtTagInstance> tags = this.getFirstComeTagInstances(Arrays.asList(fObj, tObj), objectKeyToTagInstances, removingTagInstances);

	        // The source reference goes, then the target's tags are replaced by the merged set.
	        this.objectDatabase.removeObjects(Collections.singletonList(fromObjectKey), null);
	        String[] addedAndRemovedObjectKey = this.attachTags(new ArrayList<CtTagInstance>(tags), tObj.getObjectType(), tObj.getObjectId(), CtTagUtil.getOwnerId(tObj), page, CtTagUtil.getTransformRect(page.getPaperSprite(), tObj));
			db.commit();

			this.objectKeyCache.remove(fromObjectKey);

            if (addedAndRemovedObjectKey[0] != null)
            {
            	this.objectKeyCache.add(addedAndRemovedObjectKey[0]);
            }
            if (addedAndRemovedObjectKey[1] != null)
            {
            	this.objectKeyCache.remove(addedAndRemovedObjectKey[1]);
            }

			if (this.sqlModel.isDatabaseModified())
			{
				this.setSaveOnEndIfNeeded();
			}

            // タグアイコンをアップデート
            this.updateTagSprite(Collections.singletonList(fObj));
            this.updateTagSprite(Collections.singletonList(tObj));

	        // The source event has its old tags as before; the target event has its former tags as
	        // before and the merged set as after.
	        this.fireEventTagChanged(fromObjectKey, CtTagUtil.toObjectKey(tObj), tags, objectKeyToTagInstances);
	        if (removingTagInstances.size() > 0)
	        {
	            this.tagRemovedEventListener.fire(removingTagInstances);
	        }
		}
		catch (Throwable t)
		{
			if (db != null)
			{
				try
				{
					db.rollback();
				}
				catch (Throwable t2)
				{
					CmLog.error(t2, "rollback failed: %s", t2.getMessage());
				}
			}
			throw new CmException("CT0011", t.getMessage(), t);
		}
    }

    /* package */
    Set<CtTagInstance> getFirstComeTagInstances(List<CtTaggableObject> objs, Map<String, Set<CtTagInstance>> objectKeyToTagInstances, Set<CtTagInstance> removingTagInstances)
    {
        // result gathers the winning instances; tagIdSet records tag ids already taken.
        Set<CtTagInstance> result = new HashSet<CtTagInstance>();
        Set<String> tagIdSet = new HashSet<String>();

        for (CtTaggableObject obj : objs)
        {
            String objectKey = CtTagUtil.toObjectKey(obj);
            List<CtTagInstance> tagInstances = this.tagDatabase.getTagInstances(objectKey);
            // Objects with no tags add nothing to the map or result.
            if (tagInstances.size() > 0)
            {
                // An object key seen twice merges into the set already in the map.
                Set<CtTagInstance> tagInstanceSet = objectKeyToTagInstances.get(objectKey);
                if (tagInstanceSet == null)
                {
                    tagInstanceSet = new HashSet<CtTagInstance>();
                    objectKeyToTagInstances.put(objectKey, tagInstanceSet);
                }
                tagInstanceSet.addAll(tagInstances);

                // 同じタグIDは先に現れたものを採用し、重複分は削除対象とする
                for (CtTagInstance tagInstance : tagInstances)
                {
                    // The first instance of a tag id is kept; later ones with the same id go to
                    // removingTagInstances.
                    if (tagIdSet.contains(tagInstance.getTagId()) == false)
                    {
                        result.add(tagInstance);
                        tagIdSet.add(tagInstance.getTagId());
                    }
                    else
                    {
                        removingTagInstances.add(tagInstance);
                    }
                }
            }
        }

        return result;
    }

    /* package */
    Set<CtTagInstance> getLastComeTagInstances(List<CtTaggableObject> objs, Map<String, Set<CtTagInstance>> objectKeyToTagInstances, Set<CtTagInstance> removingTagInstances)
    {
        // Reverses a copy, leaving the caller's list untouched, so the last object in the list
        // wins each tag id.
        List<CtTaggableObject> reversed = new ArrayList<CtTaggableObject>(objs);
        Collections.reverse(reversed);
        return this.getFirstComeTagInstances(reversed, objectKeyToTagInstances, removingTagInstances);
    }

    @Override
    public void addTagChangedEventHandler(ICmEventHandler<List<CtEventTagChanged>> handler)
    {
        // Handlers receive the event lists fired by the fireEventTagChanged overloads.
        this.tagChangedEventListener.add(handler);
    }

    @Override
    public void removeTagChangedEventHandler(ICmEventHandler<List<CtEventTagChanged>> handler)
    {
        this.tagChangedEventListener.remove(handler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addTagRemovedEventHandler(ICmEventHandler<Set<CtTagInstance>> handler)
    {
        // Handlers receive the instances dropped when objects are removed, merged or transferred.
        this.tagRemovedEventListener.add(handler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeTagRemovedEventHandler(ICmEventHandler<Set<CtTagInstance>> handler)
    {
        this.tagRemovedEventListener.remove(handler);
    }

    // ========================================================================
    // 内部処理
    // ========================================================================

    /**
     * データベースファイルのパスを生成。
     *
     * @param docId     文書ID
     * @return データベースファイルのパス。
     */
    /* package */
    String generateDatabaseFilePath(String docId)
    {
        // The file lives under the private data directory in a "sqldb" folder. Example: document
        // id d1 gives .../sqldb/d1.ctagdb.
        File databaseFilesDir = CmUtils.getPrivateDataDirectory();
        File cacheDir = new File(databaseFilesDir, "sqldb");

        // キャッシュようフォルダが存在しなかったら作成する
        if (cacheDir.mkdirs() == false)
        {
            // mkdirs also returns false when the folder already exists, so only a non-directory
            // path is an error.
            if (cacheDir.isDirectory() == false)
            {
                throw new CmException("CT0012", String.format(Locale.US, "cannot create cache directory: %s", cacheDir));
            }
        }

        // データベースファイルのパスを生成
        try
        {
            // Locale.US keeps the name format fixed whatever the default locale is; the canonical
            // path resolves relative parts.
            return new File(cacheDir, String.format(Locale.US, "%s.%s", docId, "ctagdb")).getCanonicalPath();
        }
        catch (IOException exception)
        {
            throw new CmException("CT0013", exception.getMessage(), exception);
        }
    }

    /* package */
    boolean isRegisteredObject(String objectKey)
    {
    	// Reads only the cache, never the database, so it is only as current as the cache updates
    	// in the callers.
    	return this.objectKeyCache.contains(objectKey);
    }

    /* package */
    Set<CtObjectReference> getObjectReferences(List<String> objectKeys)
    {
    	// Keys with no stored reference are skipped; the set removes duplicate references.
    	Set<CtObjectReference> result = new HashSet<CtObjectReference>();

        for (String objectKey : objectKeys)
        {
            CtObjectReference objectRef = this.objectDatabase.getObjectReference(objectKey);
            if (objectRef != null)
            {
                result.add(objectRef);
            }
        }

        return result;
    }

    /* package */
    List<CtTagInstance> getTagInstances(String objectKey)
    {
    	return this.tagDatabase.getTagInstances(objectKey);
    }

    /* package */
    String[] attachTags(List<CtTagInstance> tagInstances, CtObjectType objectType, String objectId, String ownerId, NtPageController pageController, RectEx rect)
    {
        // Empty or null input means all tags on the object are being cleared.
        boolean setTag = false;
    	String[] addedAndRemovedObjectKey = new String[2];

        if (tagInstances != null && tagInstances.size() > 0)
        {
        	setTag = true;
        }

        String objectKey = CtTagUtil.toObjectKey(objectType, objectId, ownerId);
        boolean existObjectReference = this.isRegisteredObject(objectKey);

        // Creates a reference only for an unregistered object that is getting tags; with no tags,
        // both slots stay null.
        if (!existObjectReference)
        {
        	if (!setTag)
        	{
        		return addedAndRemovedObjectKey;
        	}

        	String pageId = null;
        	// Without a page controller the reference has no page id and no bounds are stored.
        	if (pageController != null)
        	{
        		pageId = pageController.getPageId();
        	}

        	CtObjectReference objectRef = CtObjectReferenceFactory.instance().create(objectType, objectId, ownerId, pageId, this.documentId);
			this.objectDatabase.setObject(objectRef);
			addedAndRemovedObjectKey[0] = objectKey;

			// ページに張り付いているオブジェクトのみ範囲を更新
			if (pageId != null)
			{
			    this.objectDatabase.updateObject(objectKey, rect, null);
			}
        }

		// Replaces the object's whole tag set with the given list.
		this.tagDatabase.setTags(objectKey, tagInstances, null);

		// A registered object left with no tags loses its reference, and its key is reported in
		// slot 1.
		if (existObjectReference && setTag == false)
		{
		    this.objectDatabase.removeObjects(Collections.singletonList(objectKey), null);
            addedAndRemovedObjectKey[1] = objectKey;
		}

        return addedAndRemovedObjectKey;
    }

    /* package */
    String removeTagInstance(CtTagInstance tagInstance)
    {
    	// The tag goes first; the remaining tag ids then decide whether the object reference
    	// stays.
    	this.tagDatabase.removeTag(tagInstance);

		CtObjectReference objectRef = tagInstance.getObjectReference();
        String objectKey = objectRef.getObjectKey();

        Set<String> tagIds = this.tagDatabase.getTagIds(objectKey);
        // With no tags left the reference is deleted and its key returned so the caller can drop
        // it from the cache.
        if (tagIds.size() <= 0)
        {
            // オブジェクトリファレンスを削除
            this.objectDatabase.removeObjects(Collections.singletonList(objectKey), null);
        }
        else
        {
            objectKey = null;
        }

        return objectKey;
    }

    /* package */
    void changeGeometricProperties(CtTaggableObject object)
    {
        String objectKey = CtTagUtil.toObjectKey(object);
        // Objects without tags have no stored bounds, so they are skipped.
        if (this.isRegisteredObject(objectKey))
        {
            NtPageController pageController = CtTagUtil.getPageController(object);
            // With no page controller a null paper sprite is passed to the transform.
            RectEx rect = CtTagUtil.getTransformRect(pageController != null ? pageController.getPaperSprite() : null, object);
            this.objectDatabase.updateObject(objectKey, rect);
        }
    }

    /* package */
    Set<String> getObjectKeys(List<CtTaggableObject> objs)
    {
        Set<String> objectKeys = new HashSet<String>();

        for (CtTaggableObject obj : objs)
        {
            switch (obj.getObjectType())
            {
                case CT_OBJTYPE_PAGE:
                {
                	// Expects a page-type object to be an NtPageController; the cast fails
                	// otherwise.
                	NtPageController page = (NtPageController)obj;
                	objectKeys.addAll(this.objectDatabase.getObjectKeysInPage(page.getPageId()));
                	break;
                }
                case CT_OBJTYPE_UNIT:
                {
                	objectKeys.addAll(this.objectDatabase.getObjectKeysInUnit(obj.getObjectId()));
                	break;
                }
                default:
                {
                	// Groups, elements and other types contribute their own key.
                	objectKeys.add(CtTagUtil.toObjectKey(obj));
                	break;
                }
            }
        }

        return objectKeys;
    }

    /* package */
    Map<String, Set<CtTagInstance>> getObjectKeyToTagInstances(Set<String> objectKeys)
    {
        Map<String, Set<CtTagInstance>> objectKeyToTagInstances = new HashMap<String, Set<CtTagInstance>>();

        for (String objectKey : objectKeys)
        {
            // Unregistered keys are skipped without a database query.
            if (this.isRegisteredObject(objectKey) == false)
            {
                continue;
            }

            List<CtTagInstance> tagInstances = this.tagDatabase.getTagInstances(objectKey);
            // Keys with no tags are left out, so an empty map means nothing to remove.
            if (tagInstances.size() > 0)
            {
                Set<CtTagInstance> tagInstanceSet = objectKeyToTagInstances.get(objectKey);
                if (tagInstanceSet == null)
                {
                    tagInstanceSet = new HashSet<CtTagInstance>();
                    objectKeyToTagInstances.put(objectKey, tagInstanceSet);
                }
                tagInstanceSet.addAll(tagInstances);
            }
        }

        return objectKeyToTagInstances;
    }

    /* package */
    boolean isContainsTagInstanceIn(CtObjectType objectType, String objectId, String ownerId)
    {
        boolean result = false;
        // Units are checked by their own id, groups and elements by their owner id; other types
        // give false. The result fills each event's containsTagInstance flag.
        switch (objectType)
        {
        case CT_OBJTYPE_UNIT:
            result = this.tagDatabase.isContainsTagIn(objectId);
            break;

        case CT_OBJTYPE_GROUP:
        case CT_OBJTYPE_ELEM:
            result = this.tagDatabase.isContainsTagIn(ownerId);
            break;

        default:
            break;
        }
        return result;
    }

    /* package */
    void fireEventTagChanged(CtObjectType objectType, String objectId, String ownerId, Set<CtTagInstance> before, Set<CtTagInstance> after)
        {
			// Skipped when the object had no tags before and has none after.
			if (before.size() > 0 || after.size() > 0)
			{
				// Computed after the commit, so the flag reflects the new database state.
				boolean containsTagInstance = this.isContainsTagInstanceIn(objectType, objectId, ownerId);
				CtEventTagChanged event = new CtEventTagChanged(objectType, objectId, ownerId, containsTagInstance, before, after);
	            this.tagChangedEventListener.fire(Collections.singletonList(event));
			}
		}

    /* package */
    void fireEventTagChanged(Set<String> objectKeys, Map<String, Set<CtTagInstance>> objectKeyToRemovingTagInstances)
    {
        List<CtEventTagChanged> tagChangedEvents = new ArrayList<CtEventTagChanged>();

        for (String objectKey : objectKeys)
        {
            Set<CtTagInstance> removingTagInstances = objectKeyToRemovingTagInstances.get(objectKey);
            // Only objects that lost tags yield an event; all events go out in one batch.
            if (removingTagInstances != null && removingTagInstances.size() > 0)
            {
            	CtObjectType objectType = CtTagUtil.toObjectType(objectKey);
            	String objectId = CtTagUtil.toObjectId(objectKey);
                String ownerId = CtTagUtil.toOwnerId(objectKey);
                boolean containsTagInstance = this.isContainsTagInstanceIn(objectType, objectId, ownerId);

                Set<CtTagInstance> before = removingTagInstances;
                Set<CtTagInstance> after = Collections.<CtTagInstance>emptySet();

                CtEventTagChanged event = new CtEventTagChanged(objectType, objectId, ownerId, containsTagInstance, before, after);
                tagChangedEvents.add(event);
            }
        }

        if (tagChangedEvents.size() > 0)
        {
            this.tagChangedEventListener.fire(tagChangedEvents);
        }
    }

    /* package */
    void fireEventTagChanged(Set<String> removingObjectKeys, Map<String, Set<CtTagInstance>> objectKeyToRemovingTagInstances, String addedObjectKey, Set<CtTagInstance> tagInstances)
    {
        List<CtEventTagChanged> tagChangedEvents = new ArrayList<CtEventTagChanged>();

        // Removal events for each source that lost tags, followed by an addition event for the
        // target.
        for (String removingObjectKey : removingObjectKeys)
        {
            Set<CtTagInstance> removingTagInstances = objectKeyToRemovingTagInstances.get(removingObjectKey);
            if (removingTagInstances != null && removingTagInstances.size() > 0)
            {
            	CtObjectType objectType = CtTagUtil.toObjectType(removingObjectKey);
            	String objectId = CtTagUtil.toObjectId(removingObjectKey);
                String ownerId = CtTagUtil.toOwnerId(removingObjectKey);
                boolean containsTagInstance = this.isContainsTagInstanceIn(objectType, objectId, ownerId);

                Set<CtTagInstance> before = removingTagInstances;
                Set<CtTagInstance> after = Collections.<CtTagInstance>emptySet();

                CtEventTagChanged event = new CtEventTagChanged(objectType, objectId, ownerId, containsTagInstance, before, after);
                tagChangedEvents.add(event);
            }
        }

        // The target event is added only when tags were actually moved onto it.
        if (tagInstances.size() > 0)
        {
        	CtObjectType objectType = CtTagUtil.toObjectType(addedObjectKey);
        	String objectId = CtTagUtil.toObjectId(addedObjectKey);
            String ownerId = CtTagUtil.toOwnerId(addedObjectKey);
            boolean containsTagInstance = this.isContainsTagInstanceIn(objectType, objectId, ownerId);

            Set<CtTagInstance> before = Collections.emptySet();
            Set<CtTagInstance> after = tagInstances;

            CtEventTagChanged event = new CtEventTagChanged(objectType, objectId, ownerId, containsTagInstance, before, after);
            tagChangedEvents.add(event);
        }

        if (tagChangedEvents.size() > 0)
        {
            this.tagChangedEventListener.fire(tagChangedEvents);
        }
    }

    /* package */
    void fireEventTagChanged(String fromObjectKey, String toObjectKey, Set<CtTagInstance> tagInstances, Map<String, Set<CtTagInstance>> objectKeyToTagInstances)
    {
    	List<CtEventTagChanged> tagChangedEvents = new ArrayList<CtEventTagChanged>();
		{
    		// Source event only when the map holds tags for the source key.
    		Set<CtTagInstance> removingTagInstances = objectKeyToTagInstances.get(fromObjectKey);
			if (removingTagInstances != null && removingTagInstances.size() > 0)
			{
                CtObjectType objectType = CtTagUtil.toObjectType(fromObjectKey);
                String objectId = CtTagUtil.toObjectId(fromObjectKey);
                String ownerId = CtTagUtil.toOwnerId(fromObjectKey);
	            boolean containsTagInstance = this.isContainsTagInstanceIn(objectType, objectId, ownerId);

				Set<CtTagInstance> before = removingTagInstances;
				Set<CtTagInstance> after = Collections.emptySet();
				CtEventTagChanged event = new CtEventTagChanged(objectType, objectId, ownerId, containsTagInstance, before, after);
				tagChangedEvents.add(event);
			}
    	}

		{
			Set<CtTagInstance> before = objectKeyToTagInstances.get(toObjectKey);
			// Target event when it had tags before or receives tags now.
			if ((before != null && before.size() > 0) || tagInstances.size() > 0)
			{
                CtObjectType objectType = CtTagUtil.toObjectType(toObjectKey);
                String objectId = CtTagUtil.toObjectId(toObjectKey);
                String ownerId = CtTagUtil.toOwnerId(toObjectKey);
                boolean containsTagInstance = this.isContainsTagInstanceIn(objectType, objectId, ownerId);

				Set<CtTagInstance> after = tagInstances;
				CtEventTagChanged event = new CtEventTagChanged(objectType, objectId, ownerId, containsTagInstance, before, after);
				tagChangedEvents.add(event);
			}
		}

        if (tagChangedEvents.size() > 0)
        {
            this.tagChangedEventListener.fire(tagChangedEvents);
        }
    }

    /* package */
    void setSaveOnEndIfNeeded()
    {
    	// Uses the editor window's current document, not the owner model; with no window or
    	// document nothing happens.
    	NtEditorWindowController wndController = NtEditorWindowController.getInstance();
        if (wndController != null)
        {
        	NtDocument document = wndController.getDocument();
            if (document != null)
            {
            	document.setSaveOnEnd(true);
            }
        }
    }

    /* package */
    void updateTagSprite(List<CtTaggableObject> objs)
    {
        for (CtTaggableObject obj : objs)
        {
            // Each object's tag icon is redrawn from its current tags.
            CtTagUtil.updateTagSprite(obj);
        }
    }

}
