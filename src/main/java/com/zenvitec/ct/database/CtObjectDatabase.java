/*
 * Declares a per-document store of object references, keyed by object key strings and grouped by
 * page and unit. CtDatabaseFactory creates its implementation, and a tag database can be built on
 * top of one.
 */
package com.zenvitec.ct.database;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.RectEx;
import com.zenvitec.ct.object.CtObjectReference;
import com.zenvitec.df.model.IModel;

import java.util.List;
import java.util.Set;

public interface CtObjectDatabase {
    public String getDocumentId();
    public CtObjectReference getObjectReference(String objectKey);
    public boolean isRegisteredObject(String objectKey);
    public Set<String> getAllObjectKeys();
    public Set<String> getObjectKeysInPage(String pageKey);
    public Set<String> getObjectKeysInUnit(String unitKey);
    public void setObject(CtObjectReference objectReference);
    /**
     * These overloads update the display rectangle, the XML blob, or both for the object with the
     * given key.
     */
    public void updateObject(String objectKey, RectEx displayRect , Blob xml);
    public void updateObject(String objectKey, RectEx displayRect);
    public void updateObject(String objectKey, Blob xml);
    /**
     * Each removal form takes an IModel for the page along with the keys, page or unit that select
     * the objects.
     */
    public void removeObjects(List<String> objectKeyList, IModel modelForPage);
    public void removeObjectsInPage(String pageKey, IModel modelForPage);
    public void removeObjectsInUnit(String unitKey, IModel modelForPage);
    public void close();
}
