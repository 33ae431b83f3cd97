/*
 * Keeps metadata records keyed by entityId on top of a shared core data manager
 * (m_coreDataManager) and an SQL driver that each subclass supplies. Every request comes from
 * createMyFetchRequest and is bound to that driver, and lookups reuse the subclass's predicate,
 * filtered on entityId. putMetaData and deleteMetaData work in a fresh context and commit at once.
 * The *Trans variants work in a context the caller passes in and register touched objects with it,
 * for use between startTransaction and endTransaction or inside executeInTransaction. Most
 * single-record methods lock on m_coreDataManager, so that field must be set before any call.
 */
package com.zenvitec.dm.fw.metadata;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.DmDatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Callable;

@SuppressWarnings("unused")
public abstract class DmMetaDataManagerBase {

	protected DmDatabaseHelper m_databaseHelper;
	/**
	 * Shared core manager that runs fetches, puts and deletes, and is also the monitor for every
	 * synchronized block here, so it must be non-null before first use.
	 */
	protected DmCoreDataManager m_coreDataManager;

	public DmMetaDataManagerBase() {
		super();
	}
	/**
	 * Builds a new request on each call, bound to the subclass's driver, so predicate and sort
	 * state never carry over between operations.
	 */
	public DmManagedObjectRequest createMyFetchRequest() {
		DmSqlDriver sqlAccessManager = sqlAccessManager();
		DmManagedObjectRequest request = new DmManagedObjectRequest();
		request.setSqlDriver(sqlAccessManager);
		return request;
	}
	/**
	 * getMetaData and getMetaDataByIds clear the returned Where before adding their own entityId
	 * clause, so any clause it already held is discarded.
	 */
	protected abstract DmPredicate getPredicate();
	public abstract DmSqlDriver sqlAccessManager();

	public DmManagedObjectContext managedObjectContextForUpdate() {
		return m_coreDataManager.managedObjectContextForUpdate();
	}

	public DmManagedObjectBase newManagedMetaData(DmManagedObjectContext managedObjectContext) {
		synchronized (m_coreDataManager) {
			return newMetaData(true, managedObjectContext);
		}
	}

	/**
	 * When managedFlg is false the context argument is ignored and null is passed on, giving an
	 * object that is not attached to any context.
	 */
	private DmManagedObjectBase newMetaData(boolean managedFlg, DmManagedObjectContext managedObjectContext) {
		return managedFlg?newMetaDataInner(managedObjectContext):newMetaDataInner(null);
	}

    /**
     * The base version returns null, so newManagedMetaData and newMutableDataObject yield null
     * unless a subclass overrides this.
     */
    public DmManagedObjectBase newMetaDataInner(DmManagedObjectContext managedObjectContext) {
    	return null;
    }

    public DmManagedObjectBase getMetaData(String entityId) {
    	return getMetaData(entityId, m_coreDataManager.managedObjectContext());
    }

    /**
     * A null id returns null without querying. Otherwise the filter is entityId equal to a
     * placeholder whose value comes from the bindings map. The fetch runs with offset 0 and limit
     * 1, so at most the first matching record is returned.
     */
    public DmManagedObjectBase getMetaData(String entityId, DmManagedObjectContext managedObjectContext) {
		synchronized (m_coreDataManager) {
	        if (entityId == null) {
	        	return null;
	        }
	        DmManagedObjectRequest request = createMyFetchRequest();
	        DmPredicate predicate = this.getPredicate();
	        Where<?, Integer> where = predicate.getPredicate();
	        HashMap<SelectArg, String> bindings = predicate.getBindings();
	        where.clear();
	        // The id is not written into the SQL; the driver copies the bound value into this
	        // placeholder just before the query runs.
	        SelectArg arg = new SelectArg();
	        try {
				where.eq("entityId", arg);
			} catch (SQLException e) {
				CmLog.error("Unable to set checking entityId to where-phrase");
				return null;
			}
	        bindings.put(arg, entityId);
	        request.setPredicate(predicate);
	        ArrayList<DmManagedObjectBase> result = m_coreDataManager.executeFetchRequest(request, managedObjectContext, predicate, null, 0, 1);
	        if (result != null && 1 <= result.size()) {
	        	return result.get(0);
	        }
		}
		return null;
	}


    /**
     * Upserts by entityId in a fresh update context. It loads the stored record in that context.
     * If none exists, it creates a new managed object when data has no context, or re-resolves
     * data's objectID in the new context. It then copies every value from data onto that object
     * and puts it. Null data or a null entityId only logs and returns false.
     */
    public boolean putMetaData(DmManagedObjectBase data) {
		synchronized (m_coreDataManager) {
			boolean ret = false;
			if (data == null) {
				CmLog.debug("error putMetadata is null.");
	        } else if (data.getEntityId() == null) {
				CmLog.debug("error putMetadata entityId is null.");
	        } else {

	        	DmManagedObjectRequest request = createMyFetchRequest();
	            DmManagedObjectContext contextForUpdate = m_coreDataManager.newManagedObjectContext();
	            DmManagedObjectId srcObjectId = data.objectID();

	            // Snapshot of all of data's values; these overwrite the target's fields whether
	            // the target is the stored record or a new one.
	            HashMap<String, Object> updateValueDic = data.dictionary();
	            DmManagedObjectBase updateData = getMetaData(data.getEntityId(), contextForUpdate);
	            if (updateData == null) {
	            	if (data.managedObjectContext() == null) {
	            		updateData = newManagedMetaData(contextForUpdate);
	            	}else{
	            		updateData = contextForUpdate.objectWithID(request, srcObjectId);
	            	}

	            }

	            updateData.setValues(updateValueDic);

	            ret = this.m_coreDataManager.putManagedObject(request, updateData, contextForUpdate);
	            // Only after a successful put is the update context reset and the object refreshed
	            // in the core manager, so other contexts pick up the stored values.
	            if (ret == true) {
	                contextForUpdate.reset(request);
	                m_coreDataManager.refreshManagedObject(request, updateData.objectID());
	            }
	        }
	        return ret;
		}
	}


    /**
     * Looks the record up in a fresh context and hands it to the core manager to delete and commit
     * in one step; the boolean comes from that call.
     */
    public boolean deleteMetaData(String entityId) {
		synchronized (m_coreDataManager) {
			DmManagedObjectRequest request = createMyFetchRequest();
			DmManagedObjectContext contextForUpdate = m_coreDataManager.newManagedObjectContext();
			DmManagedObjectBase metadata = this.getMetaData(entityId, contextForUpdate);
	        return m_coreDataManager.deleteManagedObjectAndCommit(request, metadata, contextForUpdate);
		}
	}

    /**
     * Uses a full single-record fetch in the default context, so existence costs the same as
     * getMetaData.
     */
    public boolean containsMetaData(String entityId) {
        DmManagedObjectBase newFile = getMetaData(entityId);
        if (newFile != null) {
            return true;
        }
        return false;
    }

    /**
     * Reads the source in the default context and copies all its values into a detached object. It
     * then sets copyEntityId and stores it through putMetaData, so an existing record under
     * copyEntityId is overwritten. Example: copying "A" to "B" leaves B with A's values and
     * entityId "B". If the source is missing, nothing happens.
     */
    public void copyMetaData(String srcEntityId, String copyEntityId) {
        DmManagedObjectBase srcData = this.getMetaData(srcEntityId);
        if (srcData != null) {
            HashMap<String,Object> srcValue = srcData.dictionary();
            DmManagedObjectBase newData = newMutableDataObject();
            newData.setValues(srcValue);
            newData.setEntityId(copyEntityId);
            this.putMetaData(newData);
        }
	}
    public void reset() {
        DmManagedObjectRequest request = createMyFetchRequest();
        m_coreDataManager.reset(request);
	}
    /**
     * The context argument is dropped by newMetaData(false, ...), so the object is always
     * detached.
     */
    public DmManagedObjectBase newMutableDataObject() {
    	return newMetaData(false, m_coreDataManager.managedObjectContext());
    }



	/**
	 * Only this entry point takes the m_coreDataManager lock; startTransaction and endTransaction
	 * do not.
	 */
	public <T> T executeInTransaction(DmManagedObjectContext context, DmManagedObjectRequest request, Callable<T> callable)
			throws Exception {
		synchronized (m_coreDataManager) {
			return this.m_coreDataManager.executeInTransaction(context, request, callable);
		}
	}

	/**
	 * The returned id must be passed to endTransaction together with the outcome flag.
	 */
	public UUID startTransaction(DmManagedObjectContext context, DmManagedObjectRequest request) {
		return this.m_coreDataManager.startTransaction(context, request);
	}

	public boolean endTransaction(DmManagedObjectContext context, DmManagedObjectRequest request, UUID transactionId,
			boolean ret) {
		return this.m_coreDataManager.endTransaction(context, request, transactionId, ret);
	}


	/**
	 * Same upsert path as putMetaData, but in the caller's context, with no lock and no commit. On
	 * success the object is registered through addTransactionObject so the transaction end can act
	 * on it. Any exception is logged and yields false.
	 */
	public boolean putMetaDataTrans(DmManagedObjectBase data, DmManagedObjectContext ctx) {
		boolean result = false;
		try {
			if (data == null) {
				CmLog.debug("error putMetaData is null.");
			} else if (data.getEntityId() == null) {
				CmLog.debug("error putMetaData entityId is null.");
			} else {

				HashMap<String, Object> updateValueDic = data.dictionary();
				DmManagedObjectRequest request = createMyFetchRequest();
				DmManagedObjectBase updateData = this.getMetaData(data.getEntityId(), ctx);

				if (updateData == null) {
					if (data.managedObjectContext() == null) {
						updateData = this.newManagedMetaData(ctx);
					} else {
						updateData = ctx.objectWithID(request, data.objectID());
					}
				}
				// Guards the case where newManagedMetaData returns null because newMetaDataInner
				// was not overridden.
				if (updateData != null) {
					updateData.setValues(updateValueDic);

					boolean ret = this.m_coreDataManager.putManagedObject(request, updateData, ctx);

					if (ret) {
						ctx.addTransactionObject(updateData);
						result = true;
					}
				}
			}
		} catch (Exception exception) {
			CmLog.warn("put meta data transaciton occurs error:%s", exception.getMessage());
		}
		return result;
	}

	/**
	 * The source is read through the default context, not ctx. A missing source counts as success
	 * and returns true; a thrown exception returns false.
	 */
	public boolean copyMetaDataTrans(String srcEntityId, String copyEntityId, DmManagedObjectContext ctx) {
		boolean result = true;
		try {
			DmManagedObjectBase srcData = this.getMetaData(srcEntityId);
			if (srcData != null) {
				HashMap<String, Object> srcValue = srcData.dictionary();
				DmManagedObjectBase newData = newMutableDataObject();
				newData.setValues(srcValue);
				newData.setEntityId(copyEntityId);

				result = this.putMetaDataTrans(newData, ctx);
			}
		} catch (Exception exception) {
			CmLog.warn("copy meta data transaciton occurs error:%s", exception.getMessage());
			result = false;
		}
		return result;
	}

	/**
	 * The lookup runs outside the try, so its failures propagate to the caller. A failure during
	 * delete returns false without registering anything. On success the record is deleted without
	 * commit and registered with ctx.
	 */
	public boolean deleteMetaDataTrans(String entityId, DmManagedObjectContext ctx) {
		boolean result = true;
		DmManagedObjectBase metadata = this.getMetaData(entityId, ctx);
		try {
			DmManagedObjectRequest request = createMyFetchRequest();
			this.m_coreDataManager.deleteManagedObject(request, metadata, ctx);
		} catch (Exception exception) {
			CmLog.warn("delete meta data transaciton occurs error:%s", exception.getMessage());
			result = false;
			return result;
		}
		ctx.addTransactionObject(metadata);
		return result;
	}


	/**
	 * Fetches with no predicate, no sort and 0 for both offset and limit; DmSqlAccessManager skips
	 * an offset or limit that is not positive. A null fetch result gives null rather than an empty
	 * list.
	 */
	public ArrayList<String> getEntityIdAllForContext(DmManagedObjectContext ctx) {
		ArrayList<String> idResults = null;

		DmManagedObjectRequest request = createMyFetchRequest();
		try {
			ArrayList<DmManagedObjectBase> results = this.m_coreDataManager.executeFetchRequest(request, ctx, null,
					null, 0, 0);
			if (results != null) {
				idResults = new ArrayList<String>();
				for (DmManagedObjectBase obj : results) {
					idResults.add(obj.getEntityId());
				}
			}
			return idResults;
		} catch (Throwable e) {
			throw e;
		}
	}

	public ArrayList<DmManagedObjectBase> getMetaDataAllForContext(DmManagedObjectContext ctx) {
		return getMetaDataAll(0, 0, ctx);
	}

	/**
	 * Orders by entityId ascending and pages with offset and limit, so offset 20 with limit 10
	 * returns the 21st to 30th records in id order. Each result is copied into a detached object,
	 * so callers can edit the list without touching context-managed instances.
	 */
	public ArrayList<DmManagedObjectBase> getMetaDataAll(int offset, int limit, DmManagedObjectContext ctx) {
		DmManagedObjectRequest request = createMyFetchRequest();
		try {
			DmSortDescriptor sortEntityId = new DmSortDescriptor("entityId", true);
			ArrayList<DmSortDescriptor> sortDescArray = new ArrayList<DmSortDescriptor>();
			sortDescArray.add(sortEntityId);
			ArrayList<DmManagedObjectBase> results = this.m_coreDataManager.executeFetchRequest(request, ctx, null,
					sortDescArray, offset, limit);
			ArrayList<DmManagedObjectBase> arr = new ArrayList<DmManagedObjectBase>(results.size());
			for (DmManagedObjectBase obj : results) {
				DmManagedObjectBase newObj = newMutableDataObject();
				HashMap<String, Object> updateValueDic = obj.dictionary();
				newObj.setValues(updateValueDic);
				arr.add(newObj);
			}
			return arr;
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * The request carries no predicate, so the count covers every record that the context's driver
	 * returns.
	 */
	public int metaDataCountForContext(DmManagedObjectContext ctx) {
		try {
			DmManagedObjectRequest request = createMyFetchRequest();
			return ctx.countForFetchRequest(request);
		} catch (Throwable e) {
			throw e;
		}
	}

	public boolean containsMetaData(String entityId, DmManagedObjectContext ctx) {
		DmManagedObjectBase newFile = getMetaData(entityId, ctx);
		if (newFile != null) {
			return true;
		}
		return false;
	}

	public void resetForContext(DmManagedObjectContext ctx) {
		DmManagedObjectRequest request = createMyFetchRequest();
		ctx.reset(request);
	}

	public ArrayList<DmManagedObjectBase> getMetaDataByIds(ArrayList<String> entityIds){
		return getMetaDataByIds(entityIds, m_coreDataManager.managedObjectContext());
	}

    /**
     * A null list returns null. Otherwise the filter is entityId IN the given ids, with the values
     * placed in the clause directly rather than through bindings. There is no limit or ordering. A
     * failure while building the clause logs and returns null.
     */
    public ArrayList<DmManagedObjectBase> getMetaDataByIds(ArrayList<String> entityIds, DmManagedObjectContext managedObjectContext) {
		ArrayList<DmManagedObjectBase> list = null;
		synchronized (m_coreDataManager) {
	        if (entityIds != null) {
	        	DmManagedObjectRequest request = createMyFetchRequest();
	        	DmPredicate predicate = this.getPredicate();
	        	Where<?, Integer> where = predicate.getPredicate();
	        	where.clear();
		        try {
					where.in("entityId", entityIds);
				} catch (SQLException e) {
					CmLog.error("Unable to set checking entityId to where-phrase");
					return list;
				}
				request.setPredicate(predicate);
				list = m_coreDataManager.executeFetchRequest(request, managedObjectContext, predicate, null, 0, 0);
	        }
		}
		return list;
	}
}
