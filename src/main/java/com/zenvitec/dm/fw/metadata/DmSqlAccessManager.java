/*
 * SQL driver for a single ORMLite entity class T. The constructor finds T's class, obtains its
 * DAO, creates its table if absent and reads its table name. executeFetchRequest turns a request's
 * predicate, sort descriptors, limit and offset into a prepared query and fills placeholders from
 * the predicate's bindings. countForFetchRequest and objectWithId build on that fetch. putObject
 * upserts through update-then-insert, and deleteObject removes a row. Each DAO call locks on
 * _dbHelper.
 */
package com.zenvitec.dm.fw.metadata;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.DmDatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DmSqlAccessManager<T extends DmManagedObjectBase> extends DmSqlDriver {
	private static final String TAG = DmSqlDriver.class.getSimpleName();

	private Where<T, Integer> _queryPredicate;
	private QueryBuilder<T, Integer> _queryBuilder = null;
	private Class<T> _type;
	Dao<T, Integer> _dao;
	private String _tableName;

	@SuppressWarnings("unchecked")
	public DmSqlAccessManager(DmDatabaseHelper dbHelper, T... typeToken) {
		super(dbHelper);

		Class<T> type = (Class<T>) typeToken.getClass().getComponentType();

		_type = type;
		try {
			// _dao stays null if this fails, and later methods call it without a check.
			_dao = dbHelper.getDao(_type);
		} catch (SQLException ex) {
			_dao = null;
			CmLog.error(ex, "Unable to get Dao");
		}
		try {
			TableUtils.createTableIfNotExists(_connectionSource, _type);
		} catch (SQLException e1) {
			CmLog.error("Unable to create table : %s", _type.getName());
		}

		// T must carry @DatabaseTable, since the annotation is read without a null check.
		DatabaseTable ann = _type.getAnnotation(DatabaseTable.class);
		_tableName = ann.tableName();
	}

	/**
	 * Creates the builder and Where once and caches them, so every call returns the same Where and
	 * clauses added by callers remain on it.
	 */
	public Where<T, Integer> getQueryPredicate() {
		if (_queryBuilder == null) {
			_queryBuilder = _dao.queryBuilder();
		}
		if (_queryPredicate == null) {
			_queryPredicate = _queryBuilder.where();
		}
		return _queryPredicate;
	}
	
	private int update(T obj) {
		synchronized (_dbHelper) {
			int cnt = 0;
			try {
				cnt = _dao.update(obj);
			} catch (SQLException e) {
				CmLog.error("Unable to update record");
			}
			return cnt;
		}
	}

	private int delete(T obj) {
		synchronized (_dbHelper) {
			int cnt = 0;
			try {
				cnt = _dao.delete(obj);
			} catch (SQLException e) {
				CmLog.error("Unable to delete record");
			}
			return cnt;
		}
	}

	private int insert(T obj) {
		synchronized (_dbHelper) {
			int cnt = 0;
			try {
				cnt = _dao.create(obj);
			} catch (SQLException e) {
				CmLog.error("Unable to create record");
			}
			return cnt;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public ArrayList<DmManagedObjectBase> executeFetchRequest(DmManagedObjectRequest request) {
		synchronized (_dbHelper) {
			Where<T, Integer> cond = null;
			DmPredicate predicate = request.predicate();
			HashMap<SelectArg, String> bindings = null;
			if (predicate != null) {
				bindings = predicate.getBindings();
				cond = (Where<T, Integer>) request.predicate().getPredicate();
				if (cond != null) {
					// Without bindings, probe the condition; an unusable one is dropped
					try {
						// With bindings present the probe is skipped, because the placeholders get
						// their values only after prepare.
						if (bindings != null && bindings.size() != 0) {
						} else {
							CloseableIterator<T> it = cond.iterator();
							try {
								it.close();
							} catch (Exception closeEx) {
								CmLog.error("Unable to close iterator");
							}
						}
					} catch (Exception e) {
						cond = null;
					}
				}
			}
			QueryBuilder<T, Integer> statementBuilder = _dao.queryBuilder();
			if (cond != null) {
				statementBuilder.setWhere(cond);
			}

			ArrayList<DmSortDescriptor> sortDescs = request.sortDescriptors();
			if (sortDescs != null) {
				for (DmSortDescriptor sortDesc : sortDescs) {
					statementBuilder.orderBy(sortDesc.itemForComparing(), sortDesc.isAscending());
				}
			}
			// Only a positive limit or offset is applied, so 0 means no limit and no offset.
			long fetchLimit = request.fetchLimit();
			if (fetchLimit > 0) {
				statementBuilder.limit(fetchLimit);
			}
			long fetchOffset = request.fetchOffset();
			if (fetchOffset > 0) {
				try {
					statementBuilder.offset(fetchOffset);
				} catch (SQLException e) {
					CmLog.error("Unable to set fetch offset");
					return null;
				}
			}
			PreparedQuery<T> preparedQuery;
			try {
				preparedQuery = statementBuilder.prepare();
			} catch (SQLException e) {
				CmLog.error("Unable to prepare query");
				return null;
			} catch (Exception e) {
				CmLog.error("Unexpected failure in preparing query");
				return null;
			}
			// Placeholders are filled after prepare and before query, which is when their values
			// are read.
			if (bindings != null) {
				for (SelectArg arg : bindings.keySet()) {
					arg.setValue(bindings.get(arg));
				}
			}
			List<T> results;
			try {
				results = _dao.query(preparedQuery);
			} catch (SQLException e) {
				CmLog.error("Unable to execute query");
				return null;
			} catch (Exception e) {
				CmLog.error("Unexpected failure in executing query");
				return null;
			}
			return new ArrayList<DmManagedObjectBase>(results);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public int countForFetchRequest(DmManagedObjectRequest request) {
		int result = 0;
		ArrayList<DmManagedObjectBase> list = executeFetchRequest(request);
		result = list == null ? 0 : list.size();
		return result;
	}

	@Override
	public boolean putObject(DmManagedObjectBase obj) {
		boolean result = false;
		if (obj == null) {
			CmLog.debug("error: object for putObject is null");
		} else if (obj.getEntityId() == null) {
			CmLog.debug("error: entityId for putObject is null");
		} else {
			int cnt = update((T) obj);
			if (cnt < 1) {
				cnt = insert((T) obj);
			}
			result = (cnt == 1);
		}
		return result;
	}

	@Override
	public boolean deleteObject(DmManagedObjectBase obj) {
		boolean result = false;
		if (obj == null) {
			CmLog.debug("error: object for deleteObject is null");
		} else if (obj.getEntityId() == null) {
			CmLog.debug("error: entityId for deleteObject is null");
		} else {
			int cnt = delete((T) obj);
			if (cnt >= 1) {
				result = (cnt == 1);
			}
		}
		return result;
	}

	@Override
	public void reset() {
	}

	@Override
	public boolean save() {
		return commit();
	}

	@Override
	public DmManagedObjectBase objectWithId(DmManagedObjectRequest request, DmManagedObjectId objectId) {
		DmManagedObjectBase result = null;
		QueryBuilder<T, Integer> statementBuilder = _dao.queryBuilder();
		Where<T, Integer> where = statementBuilder.where();
		DmPredicate pred = new DmPredicate(where);
		HashMap<SelectArg, String> bindings = pred.getBindings();
		SelectArg arg = new SelectArg();
		try {
			where.eq("entityId", arg);
		} catch (SQLException e) {
			CmLog.error("Unable to add predicate to query");
			return result;
		}
		bindings.put(arg, objectId.id());
		request.setPredicate(pred);
		ArrayList<DmManagedObjectBase> list = executeFetchRequest(request);
		if (list != null && list.size() > 0) {
			result = list.get(0);
		}
		return result;
	}

	@Override
	public DmPredicate getPredicate() {
		QueryBuilder<T, Integer> statementBuilder = _dao.queryBuilder();
		Where<T, Integer> where = statementBuilder.where();
		return new DmPredicate(where);
	}
}
