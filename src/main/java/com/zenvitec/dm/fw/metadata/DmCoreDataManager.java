/*
 * Singleton that sends fetches, writes, deletes and transactions for managed objects through the
 * sqlDriver of each DmManagedObjectRequest, and records which DmManagedObjectContext each returned
 * or stored object belongs to. It holds a common read context and a common update context, and
 * callers can also make their own contexts. Transactions come in two forms: executeInTransaction
 * wraps a Callable, while startTransaction must be paired with endTransaction using the id it
 * returns. Every transaction end resets the context and the driver, so no object stays listed as a
 * transaction object afterwards.
 */
package com.zenvitec.dm.fw.metadata;

import com.zenvitec.cm.CmLog;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Entry point of the managed-object layer. The metadata managers lock on the one shared
 * instance; every read and write runs on the driver of the request it is given.
 */
public class DmCoreDataManager {

	private static DmCoreDataManager _sharedManager = null;
	private static final Object _lockObject = new Object();

	/**
	 * 読み込み用の共通コンテキスト
	 */
	private final DmManagedObjectContext m_managedObjectContext = new DmManagedObjectContext();

	/**
	 * 更新用の共通コンテキスト
	 */
	private final DmManagedObjectContext m_managedObjectContextForUpdate = new DmManagedObjectContext();

	private DmCoreDataManager() {
		super();
	}

	public static DmCoreDataManager sharedManager() {
		// Creation happens under _lockObject, so concurrent first calls still make only one
		// instance.
		synchronized (_lockObject) {
			if (_sharedManager == null) {
				_sharedManager = new DmCoreDataManager();
			}
		}
		return _sharedManager;
	}

	public DmManagedObjectContext managedObjectContext() {
		return m_managedObjectContext;
	}

	public DmManagedObjectContext managedObjectContextForUpdate() {
		return m_managedObjectContextForUpdate;
	}

	public DmManagedObjectContext newManagedObjectContext() {
		return new DmManagedObjectContext();
	}

	/**
	 * Fetches with the given predicate, sort order and paging (offset and limit 0 = all rows).
	 * The results belong to context. Returns null when the query fails.
	 */
	public ArrayList<DmManagedObjectBase> executeFetchRequest(DmManagedObjectRequest request, DmManagedObjectContext context,
			DmPredicate predicate, ArrayList<DmSortDescriptor> sortDescriptors, int offset, int limit) {
		// These settings stay on the request after the call, so a later fetch that reuses the
		// request carries them unless they are set again.
		request.setPredicate(predicate);
		request.setSortDescriptors(sortDescriptors);
		request.setFetchOffset(offset);
		request.setFetchLimit(limit);
		ArrayList<DmManagedObjectBase> results = request.sqlDriver().executeFetchRequest(request);
		// A failed query (null) is passed back as it is. Each returned object is attached to
		// context, replacing any context it had before.
		if (results != null) {
			for (DmManagedObjectBase object : results) {
				object.setManagedObjectContext(context);
			}
		}
		return results;
	}

	/**
	 * Writes the object (update of its row, or insert); on success it belongs to context.
	 */
	public boolean putManagedObject(DmManagedObjectRequest request, DmManagedObjectBase object, DmManagedObjectContext context) {
		boolean ret = request.sqlDriver().putObject(object);
		// On failure the object keeps whatever context it had.
		if (ret) {
			object.setManagedObjectContext(context);
		}
		return ret;
	}

	public boolean deleteManagedObject(DmManagedObjectRequest request, DmManagedObjectBase object, DmManagedObjectContext context) {
		boolean ret = request.sqlDriver().deleteObject(object);
		if (ret) {
			// The deleted object is detached from every context, and the context argument is not
			// used.
			object.setManagedObjectContext(null);
		}
		return ret;
	}

	/**
	 * Deletes the object and commits a transaction begun on the driver.
	 */
	public boolean deleteManagedObjectAndCommit(DmManagedObjectRequest request, DmManagedObjectBase object, DmManagedObjectContext context) {
		boolean ret = deleteManagedObject(request, object, context);
		// save runs only after a successful delete, so false means that either step failed.
		if (ret) {
			ret = request.sqlDriver().save();
		}
		return ret;
	}

	/**
	 * Reads the stored row again into the common context; null when it no longer exists.
	 */
	public DmManagedObjectBase refreshManagedObject(DmManagedObjectRequest request, DmManagedObjectId objectId) {
		// Always reads into the common read context, whatever context the object came from.
		return m_managedObjectContext.objectWithID(request, objectId);
	}

	public void reset(DmManagedObjectRequest request) {
		// Resets only the common read context and the request's driver. The update context keeps
		// its list of transaction objects.
		m_managedObjectContext.reset(request);
	}

	/**
	 * Runs callable in one database transaction: committed when it returns, rolled back when it
	 * throws (the exception reaches the caller).
	 */
	public <T> T executeInTransaction(DmManagedObjectContext context, DmManagedObjectRequest request, Callable<T> callable)
			throws Exception {
		try {
			return request.sqlDriver().executeInTransaction(callable);
		} catch (Exception e) {
			// Rolled-back objects are detached before reset clears the list, because reset alone
			// would leave them pointing at this context.
			context.discardTransactionObjects();
			throw e;
		} finally {
			// Runs on success too, so the list of transaction objects is always empty afterwards.
			context.reset(request);
		}
	}

	/**
	 * Begins a transaction on the request's driver; the returned id must be handed to endTransaction.
	 */
	public UUID startTransaction(DmManagedObjectContext context, DmManagedObjectRequest request) {
		synchronized (context) {
			UUID transactionId = UUID.randomUUID();
			request.sqlDriver().beginTransaction();
			// A second start on the same context replaces the stored id, so endTransaction then
			// refuses the earlier id.
			context.setTransactionId(transactionId);
			return transactionId;
		}
	}

	/**
	 * Commits (ret true) or rolls back (ret false) the transaction begun by startTransaction.
	 * Returns false for an unknown transaction id or a rollback.
	 */
	public boolean endTransaction(DmManagedObjectContext context, DmManagedObjectRequest request, UUID transactionId, boolean ret) {
		synchronized (context) {
			// A mismatched id returns before the driver is touched, so nothing is committed or
			// rolled back and the stored id stays set.
			if (transactionId == null || !transactionId.equals(context.transactionId())) {
				CmLog.error("Unknown transaction: %s", transactionId);
				return false;
			}
			DmSqlDriver driver = request.sqlDriver();
			if (ret) {
				// ret becomes the result of save, so a failed commit also returns false.
				ret = driver.save();
			} else {
				driver.rollback();
				context.discardTransactionObjects();
			}
			// Clearing the id means a repeated endTransaction with the same id is refused.
			context.setTransactionId(null);
			context.reset(request);
			return ret;
		}
	}
}
