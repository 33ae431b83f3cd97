/*
 * Declares the tag store for one document. setTags and removeTag change tag instances, with
 * setTags taking a model for undo, while the other methods read tags by object key, object
 * reference or system tag id, run a search condition, or test for system tags.
 */
package com.zenvitec.ct.database;

import com.zenvitec.ct.object.CtObjectReference;
import com.zenvitec.ct.object.CtObjectType;
import com.zenvitec.ct.search.CtSearchCondition;
import com.zenvitec.ct.search.CtSearchResult;
import com.zenvitec.ct.tag.CtSystemTagId;
import com.zenvitec.ct.tag.CtTagInstance;
import com.zenvitec.df.model.IModel;

import java.util.List;
import java.util.Set;

/**
 * Tags and their properties on the objects of one document's object database.
 */
public interface CtTagDatabase {
    public void close();
    /**
     * Replaces the object's tags with tagInstances; an object not in the object database is skipped.
     */
    public void setTags(String objectKey, List<CtTagInstance> tagInstances, IModel undoModel);
    public void removeTag(CtTagInstance tagInstance);
    public Set<String> getUsedTagIds();
    public Set<String> getTagIds(String objectKey);
    public List<CtTagInstance> getTagInstances(String objectKey);
    public List<CtTagInstance> getTagInstances(CtObjectReference objectReference);
    public List<CtTagInstance> getSystemTagInstances(CtSystemTagId systemTagId);
    public CtSearchResult searchTaggedObjects(CtSearchCondition searchCondition);
    public boolean hasSystemTag(CtSystemTagId systemTagId, CtObjectType objectType, String objectId, String ownerId);
    public boolean hasSystemTag(CtSystemTagId systemTagId, String ownerId);
    public boolean isContainsTagIn(String ownerId);
}
