/*
 * Stores tags and their typed properties for objects kept in an objects table, and answers lookups
 * and tag searches over them in SQL. The two tag tables are registered at construction. Every
 * public operation locks on the shared model, prepares the fixed statements once and wraps
 * database failures in CmException. Reads rebuild tag instances from joined rows, one row per
 * property. A search turns its condition into generated SQL plus parameters, filters the hits
 * again in Java against each object and its page, then orders them by tag id and per-tag sort
 * keys.
 */
package com.zenvitec.ct.database;

import android.util.SparseArray;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.RectEx;
import com.zenvitec.ct.CtTagUtil;
import com.zenvitec.ct.CtUtils;
import com.zenvitec.ct.object.CtObjectReference;
import com.zenvitec.ct.object.CtObjectReferenceFactory;
import com.zenvitec.ct.object.CtObjectType;
import com.zenvitec.ct.property.CtProperty;
import com.zenvitec.ct.property.CtPropertyType;
import com.zenvitec.ct.search.CtPropertyCondition;
import com.zenvitec.ct.search.CtSearchCondition;
import com.zenvitec.ct.search.CtSearchResult;
import com.zenvitec.ct.search.CtSortCondition;
import com.zenvitec.ct.search.CtSortKey;
import com.zenvitec.ct.search.CtTagCondition;
import com.zenvitec.ct.tag.CtSystemTagId;
import com.zenvitec.ct.tag.CtTagInstance;
import com.zenvitec.df.model.IModel;
import com.zenvitec.sqldb.SqlDatabase;
import com.zenvitec.sqldb.SqlDatabaseException;
import com.zenvitec.sqldb.SqlModel;
import com.zenvitec.sqldb.SqlPreparedStatement;
import com.zenvitec.sqldb.SqlResultSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implements the tag store for one SqlModel, using a CtObjectDatabase to turn object keys into
 * references and to supply the document id.
 */
class CtTagDatabaseImpl implements CtTagDatabase {
	private static final String SQL_TABLE_NAME_TAG_OBJECTS = "tag_objects";
	private static final String SQL_TABLE_NAME_TAG_PROPERTIES = "tag_properties";
	/**
	 * Each row is one tag applied to one object, and tag_number identifies that tag instance. A
	 * tag id may appear only once per object, and the object row is declared with cascading delete
	 * to its tags.
	 */
	private static final String SQL_CREATE_TABLE_TAG_OBJECTS =
			String.format("CREATE TABLE %s ", "tag_objects")
			+ "("
				+ "tag_number INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "tag_id TEXT NOT NULL, "
				+ "object_number INTEGER NOT NULL, "
				+ "CONSTRAINT uk_tag_object UNIQUE (tag_id, object_number), "
				+ "CONSTRAINT fk_object FOREIGN KEY (object_number) "
					+ "REFERENCES objects (object_number) ON DELETE CASCADE"
			+ ")";
	/**
	 * Holds at most one value per property name per tag instance. prop_val has no declared type,
	 * so prop_type records how to read the value back, and rows are declared to cascade away with
	 * their tag instance.
	 */
	private static final String SQL_CREATE_TABLE_TAG_PROPERTIES =
			String.format("CREATE TABLE %s ", "tag_properties")
			+ "("
				+ "tag_number INTEGER NOT NULL, "
				+ "prop_name TEXT NOT NULL, "
				+ "prop_val NOT NULL, "
				+ "prop_type INTEGER(1) NOT NULL, "
				+ "CONSTRAINT uk_tag_number_name UNIQUE (tag_number, prop_name), "
				+ "CONSTRAINT fk_tag FOREIGN KEY (tag_number) "
					+ "REFERENCES tag_objects (tag_number) ON DELETE CASCADE"
			+ ")";
	/**
	 * Callers bind emptyIfNull(ownerId), so an object without an owner is matched by an empty
	 * owner string.
	 */
	private static final String SQL_GET_OBJECT_NUMBER_FOR_OBJECT =
			"SELECT object_number FROM objects WHERE object_id=? AND object_owner_id=?";
	private static final String SQL_REMOVE_TAGS_FOR_OBJECT = "DELETE FROM tag_objects WHERE object_number=?";
	private static final String SQL_ADD_TAG_FOR_OBJECT = "INSERT INTO tag_objects (tag_id, object_number) VALUES (?, ?)";
	private static final String SQL_ADD_PROP_FOR_TAG = "INSERT INTO tag_properties (tag_number, prop_name, prop_val, prop_type) VALUES (?, ?, ?, ?)";
	private static final String SQL_REMOVE_TAG_FOR_OBJECT = "DELETE FROM tag_objects WHERE object_number=? AND tag_id=?";
	private static final String SQL_LIST_USED_TAGS = "SELECT DISTINCT tag_id FROM tag_objects";
	private static final String SQL_LIST_TAGS_FOR_OBJECT =
			"SELECT tag_id FROM tag_objects "
			+ "INNER JOIN objects ON tag_objects.object_number=objects.object_number "
			+ "WHERE objects.object_id=? AND objects.object_owner_id=?";
	/**
	 * The left join keeps tags that have no properties: such a tag yields one row with null
	 * property columns, while a tag with n properties yields n rows.
	 */
	private static final String SQL_LIST_TAG_INSTANCES_FOR_OBJECT =
			"SELECT tag_id, prop_name, prop_val, prop_type FROM tag_objects "
			+ "INNER JOIN objects ON tag_objects.object_number=objects.object_number "
			+ "LEFT OUTER JOIN tag_properties ON tag_objects.tag_number=tag_properties.tag_number "
			+ "WHERE objects.object_id=? AND objects.object_owner_id=?";
	/**
	 * Readers rely on these column positions: 1 to 8 describe the object, 9 is the tag instance
	 * number, 10 the tag id and 11 to 13 the property.
	 */
	private static final String SQL_LIST_TAG_INSTANCES_FOR_SYSTEM_ID =
			"SELECT object_type, object_id, object_owner_id, object_page_id, object_x, object_y, object_width, object_height, tag_objects.tag_number, tag_id, prop_name, prop_val, prop_type FROM tag_objects "
			+ "INNER JOIN objects ON tag_objects.object_number=objects.object_number "
			+ "LEFT OUTER JOIN tag_properties ON tag_objects.tag_number=tag_properties.tag_number "
			+ "WHERE tag_id=?";
	/**
	 * Counts tag rows for one exact object (type, id, owner) that carry the given tag id; callers
	 * only test whether the count is above zero.
	 */
	private static final String SQL_HAS_SYSTEM_TAG =
			"SELECT COUNT(objects.object_number) FROM objects "
			+ "INNER JOIN tag_objects ON objects.object_number=tag_objects.object_number "
			+ "WHERE objects.object_type=? AND objects.object_id=? AND objects.object_owner_id=? "
			+ "AND tag_objects.tag_id=?";
	/**
	 * Matches the unit whose own id is the given id, plus any element or group owned by that id,
	 * limited to one tag id; parameters come as three type/id pairs followed by the tag id.
	 */
	private static final String SQL_HAS_SYSTEM_TAG_IN_UNIT =
			"SELECT COUNT(objects.object_number) FROM objects "
					+ "INNER JOIN tag_objects ON objects.object_number=tag_objects.object_number "
					+ "WHERE ((object_type=? AND object_id=?) OR (object_type=? AND object_owner_id=?) OR (object_type=? AND object_owner_id=?))"
					+ " AND tag_objects.tag_id=?";
	/**
	 * Uses the same unit, element and group match as the query above but has no tag filter, so any
	 * tag at all counts.
	 */
	private static final String SQL_CONTAINS_TAG =
			"SELECT COUNT(objects.object_number) FROM objects "
					+ "INNER JOIN tag_objects ON objects.object_number=tag_objects.object_number "
					+ "WHERE ((object_type=? AND object_id=?) OR (object_type=? AND object_owner_id=?) OR (object_type=? AND object_owner_id=?))";

	/*!
	 * @brief データベースモデル
	 */
	private SqlModel databaseModel;

	/*!
	 * @brief オブジェクトデータベース
	 */
	private CtObjectDatabase objectDatabase;

	/**
	 * These statements are shared by every call and are null until readyDatabase runs and again
	 * after close, which is why each method calls readyDatabase first inside the lock.
	 */
	private SqlPreparedStatement getObjectNumberForObject;
	private SqlPreparedStatement removeTagsForObject;
	private SqlPreparedStatement addTagForObject;
	private SqlPreparedStatement addPropForTag;
	private SqlPreparedStatement removeTagForObject;
	private SqlPreparedStatement listUsedTags;
	private SqlPreparedStatement listTagsForObject;
	private SqlPreparedStatement listTagInstancesForObject;
	private SqlPreparedStatement listTagInstancesForSystemTagId;
	private SqlPreparedStatement hasSystemTag;
    private SqlPreparedStatement hasSystemTagInUnit;
	private SqlPreparedStatement containsTag;

	/**
	 * Set once all statements are prepared and cleared by close, so readyDatabase prepares at most
	 * once per open period.
	 */
	private boolean ready = false;

	/*!
	 * @brief コンストラクタ
	 */
	CtTagDatabaseImpl(
			SqlModel database,
			CtObjectDatabase objectDatabase) {
		databaseModel = database;
		this.objectDatabase = objectDatabase;

		// Hands each table name and its create statement to the model, with tag_properties
		// registered after the tag_objects table it references.
		databaseModel.registTableName(SQL_TABLE_NAME_TAG_OBJECTS, CtUtils.toList(SQL_CREATE_TABLE_TAG_OBJECTS));
		databaseModel.registTableName(SQL_TABLE_NAME_TAG_PROPERTIES, CtUtils.toList(SQL_CREATE_TABLE_TAG_PROPERTIES));
	}

	@Override
	protected void finalize() throws Throwable {
		// Releases the statements if the instance is collected without an explicit close; close
		// checks each field for null, so a second call only clears the fields again.
		close();

		super.finalize();
	}

	/*!
	 * @brief ステートメントを準備する
	 * @details 各種操作用のステートメントを準備する
	 */
	void readyDatabase() {
		try {
			// If preparing fails partway, ready stays false and the next call prepares every
			// statement again.
			if (!ready) {
				SqlDatabase database = databaseModel.getSqlDatabase();
				getObjectNumberForObject = database.prepareStatement(SQL_GET_OBJECT_NUMBER_FOR_OBJECT);
				removeTagsForObject = database.prepareStatement(SQL_REMOVE_TAGS_FOR_OBJECT);
				addTagForObject = database.prepareStatement(SQL_ADD_TAG_FOR_OBJECT);
				addPropForTag = database.prepareStatement(SQL_ADD_PROP_FOR_TAG);
				removeTagForObject = database.prepareStatement(SQL_REMOVE_TAG_FOR_OBJECT);
				listUsedTags = database.prepareStatement(SQL_LIST_USED_TAGS);
				listTagsForObject = database.prepareStatement(SQL_LIST_TAGS_FOR_OBJECT);
				listTagInstancesForObject = database.prepareStatement(SQL_LIST_TAG_INSTANCES_FOR_OBJECT);
				listTagInstancesForSystemTagId = database.prepareStatement(SQL_LIST_TAG_INSTANCES_FOR_SYSTEM_ID);
				hasSystemTag = database.prepareStatement(SQL_HAS_SYSTEM_TAG);
                hasSystemTagInUnit = database.prepareStatement(SQL_HAS_SYSTEM_TAG_IN_UNIT);
				containsTag = database.prepareStatement(SQL_CONTAINS_TAG);

				ready = true;
			}
		} catch (SqlDatabaseException e) {
			throw new CmException("CT0027", e.getMessage(), e);
		}
	}

	@Override
	public void close() {
		// Closes each statement that exists. If one close throws, the finally block still clears
		// every field, including the model, and resets ready.
		try {
			if (getObjectNumberForObject != null) getObjectNumberForObject.close();
			if (removeTagsForObject != null) removeTagsForObject.close();
			if (addTagForObject != null) addTagForObject.close();
			if (addPropForTag != null) addPropForTag.close();
			if (removeTagForObject != null) removeTagForObject.close();
			if (listUsedTags != null) listUsedTags.close();
			if (listTagsForObject != null) listTagsForObject.close();
			if (listTagInstancesForObject != null) listTagInstancesForObject.close();
			if (listTagInstancesForSystemTagId != null) listTagInstancesForSystemTagId.close();
			if (hasSystemTag != null) hasSystemTag.close();
            if (hasSystemTagInUnit != null) hasSystemTagInUnit.close();
			if (containsTag != null) containsTag.close();
		} catch (SqlDatabaseException e) {
			CmLog.error(e, e.getMessage());
		} finally {
			getObjectNumberForObject = null;
			removeTagsForObject = null;
			addTagForObject = null;
			addPropForTag = null;
			removeTagForObject = null;
			listUsedTags = null;
			listTagsForObject = null;
			listTagInstancesForObject = null;
			listTagInstancesForSystemTagId = null;
			hasSystemTag = null;
            hasSystemTagInUnit = null;
			containsTag = null;
			databaseModel = null;
			ready = false;
		}
	}

	@Override
	public void setTags(String objectKey, List<CtTagInstance> tagInstances, IModel undoModel) {
		// All use of the shared prepared statements is serialized on the model object.
		synchronized (databaseModel) {
			readyDatabase();

			try {
				// getObjectNumber returns 0 when the object row is absent, and in that case the
				// call returns without removing or adding any tag.
				long objectNumber = getObjectNumber(objectKey);
				if (objectNumber > 0) {
					// 既存のタグを削除してから付け直す
					removeTagsForObject.executeUpdate(objectNumber);
					// Each tag id may be inserted only once per object, so a list holding the same
					// tag id twice breaks the uk_tag_object constraint and the error surfaces as
					// CmException.
					for (CtTagInstance tagInstance : tagInstances) {
						String tagId = tagInstance.getTagId();
						addTagForObject.executeUpdate(tagId, objectNumber);
						// 追加したタグの番号
						long tagNumber = databaseModel.getSqlDatabase().getLastInsertRowId();
						// The last insert row id read right after the insert is the new
						// tag_number, so nothing else may insert on this connection between the
						// two calls; the model lock keeps the methods of this class out during
						// that gap.
						List<CtProperty> properties = tagInstance.getProperties();
						for (CtProperty property : properties) {
							String propertyName = property.getName();
							CtPropertyType propertyType = property.getType();
							Object propertyValue = property.getValue();
							// prop_type holds the enum's numeric value, cast to char for binding,
							// and the readers turn it back with CtPropertyType.enumOf(getInt).
							addPropForTag.executeUpdate(tagNumber, propertyName, propertyValue, (char) propertyType.getValue());
						}
					}
				}
			} catch (SqlDatabaseException e) {
				throw new CmException("CT0028", e.getMessage(), e);
			}
		}
	}

	@Override
	public void removeTag(CtTagInstance tagInstance) {
		synchronized (databaseModel) {
			readyDatabase();
			try {
				// Only the tag id and the owning object's key are used to find the row; the
				// instance's property rows are declared to cascade with it.
				String objectKey = tagInstance.getObjectReference().getObjectKey();
				long objectNumber = getObjectNumber(objectKey);
				if (objectNumber > 0) {
					removeTagForObject.executeUpdate(objectNumber, tagInstance.getTagId());
				}
			} catch (SqlDatabaseException e) {
				throw new CmException("CT0029", e.getMessage(), e);
			}
		}
	}

	@Override
	public Set<String> getUsedTagIds() {
		synchronized (databaseModel) {
			readyDatabase();

			try {
				Set<String> tagIds = new HashSet<String>();

				SqlResultSet resultSet = null;
				try {
					// DISTINCT in the query already removes duplicates; the set gives no defined
					// order.
					resultSet = listUsedTags.executeQuery();
					while (resultSet.next()) {
						String tagId = resultSet.getString(1);
						tagIds.add(tagId);
					}
				} finally {
					// The result set is closed even if reading throws, and the exception then
					// surfaces as CmException.
					if (resultSet != null)
						resultSet.close();
				}
				return tagIds;
			} catch (SqlDatabaseException e) {
				throw new CmException("CT0030", e.getMessage(), e);
			}
		}
	}

	@Override
	public Set<String> getTagIds(String objectKey) {
		synchronized (databaseModel) {
			readyDatabase();

			try {
				Set<String> tagIds = new HashSet<String>();
				SqlResultSet resultSet = null;
				try {
					// Only the object id and owner parts of the key take part in the lookup.
					String objectId = CtTagUtil.toObjectId(objectKey);
					String ownerId = CtTagUtil.toOwnerId(objectKey);
					resultSet = listTagsForObject.executeQuery(objectId, CtUtils.emptyIfNull(ownerId));
					while (resultSet.next()) {
						String tagId = resultSet.getString(1);
						tagIds.add(tagId);
					}
				} finally {
					if (resultSet != null)
						resultSet.close();
				}
				return tagIds;
			} catch (SqlDatabaseException e) {
				throw new CmException("CT0031", e.getMessage(), e);
			}
		}
	}

	@Override
	public List<CtTagInstance> getTagInstances(String objectKey) {
		synchronized (databaseModel) {
			readyDatabase();

			try {
				// Every instance built below shares this one reference, taken from the object
				// database.
				CtObjectReference objectReference = objectDatabase.getObjectReference(objectKey);

				Map<String, CtTagInstance.CtTagInstanceBuilder> tagInstanceBuilders = new HashMap<String, CtTagInstance.CtTagInstanceBuilder>();
				SqlResultSet resultSet = null;
				try {
					String objectId = CtTagUtil.toObjectId(objectKey);
					String ownerId = CtTagUtil.toOwnerId(objectKey);
					resultSet = listTagInstancesForObject.executeQuery(objectId, CtUtils.emptyIfNull(ownerId));
					// Rows arrive one per property, so builders are keyed by tag id and filled
					// across rows. Example: tag A with properties x and y, and tag B with none,
					// gives rows (A,x), (A,y), (B,null) and two instances.
					while (resultSet.next()) {
						String tagId = resultSet.getString(1);
						CtTagInstance.CtTagInstanceBuilder tagInstanceBuilder = tagInstanceBuilders.get(tagId);
						if (tagInstanceBuilder == null) {
							tagInstanceBuilder = new CtTagInstance.CtTagInstanceBuilder();
							tagInstanceBuilder.tagId(tagId).objectReference(objectReference);
							tagInstanceBuilders.put(tagId, tagInstanceBuilder);
						}
						String propName = resultSet.getString(2);
						// A null name marks the left-join row of a tag without properties; that
						// row creates the builder but adds no property.
						if (propName != null) {
							CtPropertyType propType = CtPropertyType.enumOf(resultSet.getInt(4));
							// Column 3 is read with the getter chosen by the stored type in column
							// 4.
							Object propValue = propertyValueOf(resultSet, 3, propType);
							CtProperty tagProperty = new CtProperty(propName, propType, propValue);
							tagInstanceBuilder.property(tagProperty);
						}
					}
					// The order follows HashMap iteration, so callers must not rely on the order
					// of the returned instances.
					List<CtTagInstance> tagInstances = new ArrayList<CtTagInstance>();
					for (CtTagInstance.CtTagInstanceBuilder builder : tagInstanceBuilders.values()) {
						tagInstances.add(builder.getTagInstance());
					}
					return tagInstances;
				} finally {
					if (resultSet != null)
						resultSet.close();
				}
			} catch (SqlDatabaseException e) {
				throw new CmException("CT0032", e.getMessage(), e);
			}
		}
	}

	@Override
	public List<CtTagInstance> getTagInstances(CtObjectReference objectReference) {
		synchronized (databaseModel) {
			readyDatabase();

			try {
				Map<String, CtTagInstance.CtTagInstanceBuilder> tagInstanceBuilders = new HashMap<String, CtTagInstance.CtTagInstanceBuilder>();
				SqlResultSet resultSet = null;
				try {
					// Uses the same grouping as the key-based overload, but id and owner come
					// straight from the given reference, which is attached to every instance
					// without a lookup.
					String objectId = objectReference.getObjectId();
					String ownerId = objectReference.getOwnerId();
					resultSet = listTagInstancesForObject.executeQuery(objectId, CtUtils.emptyIfNull(ownerId));
					while (resultSet.next()) {
						String tagId = resultSet.getString(1);
						CtTagInstance.CtTagInstanceBuilder tagInstanceBuilder = tagInstanceBuilders.get(tagId);
						if (tagInstanceBuilder == null) {
							tagInstanceBuilder = new CtTagInstance.CtTagInstanceBuilder();
							tagInstanceBuilder.tagId(tagId).objectReference(objectReference);
							tagInstanceBuilders.put(tagId, tagInstanceBuilder);
						}
						String propName = resultSet.getString(2);
						if (propName != null) {
							CtPropertyType propType = CtPropertyType.enumOf(resultSet.getInt(4));
							Object propValue = propertyValueOf(resultSet, 3, propType);
							CtProperty tagProperty = new CtProperty(propName, propType, propValue);
							tagInstanceBuilder.property(tagProperty);
						}
					}
					List<CtTagInstance> tagInstances = new ArrayList<CtTagInstance>();
					for (CtTagInstance.CtTagInstanceBuilder tagInstanceBuilder : tagInstanceBuilders.values()) {
						tagInstances.add(tagInstanceBuilder.getTagInstance());
					}
					return tagInstances;
				} finally {
					if (resultSet != null)
						resultSet.close();
				}
			} catch (SqlDatabaseException e) {
				throw new CmException("CT0037", e.getMessage(), e);
			}
		}
	}

	@Override
	public List<CtTagInstance> getSystemTagInstances(CtSystemTagId systemTagId) {
		synchronized (databaseModel) {
			readyDatabase();

			try {
				// Keyed by tag_number rather than tag id because every row here has the same tag
				// id; each tag_number is one tag on one object.
				SparseArray<CtTagInstance.CtTagInstanceBuilder> tagInstanceBuilders = new SparseArray<>();
				SqlResultSet resultSet = null;
				try {
					String tagId = CtTagUtil.getTagId(systemTagId);
					resultSet = listTagInstancesForSystemTagId.executeQuery(tagId);
					while (resultSet.next()) {
						// タグインスタンスを特定するためのタグ番号
						int tagNumber = resultSet.getInt(9);
						CtTagInstance.CtTagInstanceBuilder tagInstanceBuilder =
								tagInstanceBuilders.get(tagNumber);
						// The object columns repeat on every property row, so the reference is
						// built only on the first row of each tag instance.
						if (tagInstanceBuilder == null) {
							CtObjectType objectType = CtObjectType.enumOf(resultSet.getInt(1));
							String objectId = resultSet.getString(2);
							// The empty owner stored for ownerless objects becomes null again in
							// the reference.
							String ownerId = CtUtils.nullIfEmpty(resultSet.getString(3));
							String pageId = resultSet.getString(4);
							RectEx objectBounds = new RectEx((float) resultSet.getDouble(5),
															 (float) resultSet.getDouble(6),
															 (float) resultSet.getDouble(7),
															 (float) resultSet.getDouble(8));
							String documentId = objectDatabase.getDocumentId();
							CtObjectReference objectReference = CtObjectReferenceFactory.instance().create(objectType, objectId, ownerId, pageId, objectBounds, null, documentId);

							tagInstanceBuilder = new CtTagInstance.CtTagInstanceBuilder();
							tagInstanceBuilder.tagId(tagId).objectReference(objectReference);
							tagInstanceBuilders.put(tagNumber, tagInstanceBuilder);
						}
						// The property columns sit at 11 to 13 here, not 2 to 4, because the
						// object columns come first.
						String propName = resultSet.getString(11);
						if (propName != null) {
							CtPropertyType propType = CtPropertyType.enumOf(resultSet.getInt(13));
							Object propValue = propertyValueOf(resultSet, 12, propType);
							CtProperty tagProperty = new CtProperty(propName, propType, propValue);
							tagInstanceBuilder.property(tagProperty);
						}
					}
					// SparseArray keeps its keys sorted, so valueAt walks the instances in
					// ascending tag_number, which with AUTOINCREMENT is the order the tags were
					// inserted.
					List<CtTagInstance> tagInstances = new ArrayList<CtTagInstance>();
					int size = tagInstanceBuilders.size();
					for (int i = 0; i < size; ++i) {
						tagInstances.add(tagInstanceBuilders.valueAt(i).getTagInstance());
					}
					return tagInstances;
				} finally {
					if (resultSet != null)
						resultSet.close();
				}
			} catch (SqlDatabaseException e) {
				// This wrapping also passes the SQL error code.
				throw new CmException("CT0038",
									  e.getMessage(),
									  e.getErrorCode(),
									  e);
			}
		}
	}

	@Override
	public CtSearchResult searchTaggedObjects(CtSearchCondition searchCondition) {
		synchronized (databaseModel) {
			readyDatabase();
			try {
				List<CtObjectReference> objectReferences = new ArrayList<CtObjectReference>();
				Set<String> objectKeys = new HashSet<String>();
				Map<String, CtObjectReference> objectRefMap = new HashMap<String, CtObjectReference>();
				SqlResultSet resultSet = null;
				SqlPreparedStatement search = null;

				try {
					// A null map means a tag condition produced no SQL text or no parameters, and
					// the search then returns an empty result without running a query.
					Map<String, Object> searchSqlMap = searchSqlMap(searchCondition);
					if (searchSqlMap == null) {
						return new CtSearchResult(Collections.<CtObjectReference> emptyList(), searchCondition);
					}
					String sql = ((StringBuilder) searchSqlMap.get("sql")).toString();
					List<Object> params = (List<Object>) searchSqlMap.get("params");

					// The generated text changes with the condition, so it gets its own statement,
					// which the finally block closes instead of keeping it like the fixed ones.
					search = databaseModel.getSqlDatabase().prepareStatement(sql);
					// The parameter list was built in the same left-to-right order as the
					// placeholders in the generated text.
					resultSet = search.executeQuery(params.toArray(new Object[params.size()]));
					while (resultSet.next()) {
						CtObjectType objectType = CtObjectType.enumOf(resultSet.getInt(1));
						String objectId = resultSet.getString(2);
						String ownerId = CtUtils.nullIfEmpty(resultSet.getString(3));
						// The key is rebuilt with the empty owner turned back into null, and rows
						// whose object the object database cannot resolve are dropped.
						String objectKey = CtTagUtil.toObjectKey(objectType, objectId, ownerId);
						CtObjectReference objectRef = objectDatabase.getObjectReference(objectKey);
						if (objectRef!=null){
							objectRefMap.put(objectKey, objectRef);
							objectKeys.add(objectKey);
						}
					}
				} finally {
					if (resultSet != null)
						resultSet.close();
					if (search != null)
						search.close();
				}

				// When no hit resolves there is nothing to filter or sort.
				if (objectKeys.size() <= 0) {
					return new CtSearchResult(Collections.<CtObjectReference>emptyList(), searchCondition);
				}


				// ページ上のオブジェクトから、検索結果に含まれるページへの対応
				Map<CtObjectReference, CtObjectReference> parentMap = new HashMap<CtObjectReference, CtObjectReference>();
				CtObjectReference pageData = null;
				String pageKey;
				// Units, groups and elements are linked to their page only when that page is
				// itself a hit. Pages get no parent, so the chain walked below is at most one step
				// long.
				for (String objectKey : objectKeys) {
					CtObjectReference objectRef = objectRefMap.get(objectKey);

					switch (objectRef.getObjectType()) {
					case CT_OBJTYPE_UNIT:
					case CT_OBJTYPE_GROUP:
					case CT_OBJTYPE_ELEM:
						pageKey = CtTagUtil.toObjectKey(CtObjectType.CT_OBJTYPE_PAGE, objectRef.getPageId(), null);
						pageData = objectRefMap.get(pageKey);
						if (pageData != null) {
							parentMap.put(objectRef, pageData);
						}
						break;
					case CT_OBJTYPE_PAGE:
						// Do nothing
						break;
					}
				}
				// An object passes if every tag id in the condition is found on the object or on
				// its linked page. This step checks only tag presence; the property tests exist
				// only in the generated SQL.
				int conditionSize = searchCondition.getTagConditions().size();
				for (String objectKey: objectKeys) {
					Set<String> checker = new HashSet<String>();
					CtObjectReference objectRef = objectRefMap.get(objectKey);
					Set<String> objectTags = getTagIds(objectRef.getObjectKey());
					for (String tagId : searchCondition.getTagConditions().keySet()) {
						if (objectTags.contains(tagId)) {
							checker.add(tagId);
						}
					}
					// Example: with conditions A and B, element E tagged A on page P tagged B,
					// where both are hits, E collects A itself and B from P and passes, while P
					// alone has only B and is dropped.
					CtObjectReference path = objectRef;
					while (parentMap.get(path) != null) {
						Set<String> parentObjectTags = getTagIds(parentMap.get(path).getObjectKey());
						for (String tagId : searchCondition.getTagConditions().keySet()) {
							if(parentObjectTags .contains(tagId)) {
								checker.add(tagId);
							}
						}
						// Stops if an object were mapped to itself, which would otherwise loop
						// forever.
						if (path == parentMap.get(path)) break;
						path = parentMap.get(path);
					}

					if (checker.size() == conditionSize) {
						objectReferences.add(objectRef);
					}
				}

				return sort(objectReferences, searchCondition);
			} catch (SqlDatabaseException e) {
				throw new CmException("CT0034", e.getMessage(), e);
			}
		}
	}

	@Override
	public boolean hasSystemTag(
			CtSystemTagId systemTagId,
			CtObjectType objectType,
			String objectId,
			String ownerId) {
		synchronized (databaseModel) {
			readyDatabase();

			SqlResultSet resultSet = null;

			try {
				String tagId = CtTagUtil.getTagId(systemTagId);
				// A null owner is bound as an empty string, as in the other lookups.
				resultSet = hasSystemTag.executeQuery(objectType.getValue(),
						objectId,
						CtUtils.emptyIfNull(ownerId),
						tagId);
				// COUNT without GROUP BY returns one row, so the false branch covers only an empty
				// result set.
				if (resultSet.next()) {
					int count = resultSet.getInt(1);
					return (count > 0);
				}
				return false;
			} catch (SqlDatabaseException e) {
				throw new CmException("CT0034", e.getMessage(), e);
			} finally {
				// A failure while closing is rethrown with the same code, and it replaces any
				// exception already thrown from the try block.
				if (resultSet != null) {
					try {
						resultSet.close();
					} catch (SqlDatabaseException e) {
						throw new CmException("CT0034", e.getMessage(), e);
					}
				}
			}
		}
	}

    @Override
    public boolean hasSystemTag(
            CtSystemTagId systemTagId,
            String ownerId) {
        synchronized (databaseModel) {
            readyDatabase();
            SqlResultSet resultSet = null;

            try {
                String tagId = CtTagUtil.getTagId(systemTagId);
                // Bound in the query's order of three type/id pairs: the unit by its own id, then
                // elements and groups by owner, then the tag id.
                resultSet = hasSystemTagInUnit.executeQuery(CtObjectType.CT_OBJTYPE_UNIT.getValue(),
                                                        ownerId,CtObjectType.CT_OBJTYPE_ELEM.getValue(),
                                                        CtUtils.emptyIfNull(ownerId),
                                                        CtObjectType.CT_OBJTYPE_GROUP.getValue(),
                                                        CtUtils.emptyIfNull(ownerId),
                                                        tagId);
                if (resultSet.next()) {
                    int count = resultSet.getInt(1);
                    return (count > 0);
                }
                return false;
            } catch (SqlDatabaseException e) {
                throw new CmException("CT0035", e.getMessage(), e);
            } finally {
                if (resultSet != null) {
                    try {
                        resultSet.close();
                    } catch (SqlDatabaseException e) {
                        throw new CmException("CT0035", e.getMessage(), e);
                    }
                }
            }
        }
    }

	@Override
	public boolean isContainsTagIn(String ownerId) {
		synchronized (databaseModel) {
			readyDatabase();

			SqlResultSet resultSet = null;

			try {
				// Uses the same three pairs without a tag id, so the result is true if the unit or
				// anything owned by it carries any tag.
				resultSet = containsTag.executeQuery(CtObjectType.CT_OBJTYPE_UNIT.getValue(),
						ownerId, CtObjectType.CT_OBJTYPE_ELEM.getValue(),
						CtUtils.emptyIfNull(ownerId),
						CtObjectType.CT_OBJTYPE_GROUP.getValue(),
						CtUtils.emptyIfNull(ownerId));
				if (resultSet.next()) {
					int count = resultSet.getInt(1);
					return (count > 0);
				}
				return false;
			} catch (SqlDatabaseException e) {
				throw new CmException("CT0036", e.getMessage(), e);
			} finally {
				if (resultSet != null) {
					try {
						resultSet.close();
					} catch (SqlDatabaseException e) {
						throw new CmException("CT0036", e.getMessage(), e);
					}
				}
			}
		}
	}

	/*!
	 * @brief ソートする
	 * @details searchConditionのソート条件に基づきsortする
	 * @param unsortedObjectReferences ソートするobjectReferences
	 * @param searchCondition 検索条件
	 */
	CtSearchResult sort(List<CtObjectReference> unsortedObjectReferences, final CtSearchCondition searchCondition) {
		// Tag ids are visited in ascending String.compareTo order, which sets the main grouping of
		// the result.
		Set<String> tagIds = new TreeSet<String>(new Comparator<String>() {
			@Override
            public int compare(String lhs, String rhs) {
				return lhs.compareTo(rhs);
			}
		});

		Map<String, List<CtTagInstance>> tagIdToTagInstances = new HashMap<String, List<CtTagInstance>>();
		for (CtObjectReference objectReference : unsortedObjectReferences) {
			// getTagInstances is re-entered while the caller holds the model lock; Java monitors
			// are reentrant, so this does not block.
			for(CtTagInstance tagInstance : getTagInstances(objectReference.getObjectKey())) {
				List<CtTagInstance> tagInstances = tagIdToTagInstances.get(tagInstance.getTagId());
				if (tagInstances == null) {
					tagInstances = new ArrayList<CtTagInstance>();
					tagIdToTagInstances.put(tagInstance.getTagId(), tagInstances);
				}
				tagInstances.add(tagInstance);

				tagIds.add(tagInstance.getTagId());
			}
		}
		for (List<CtTagInstance> tagInstances : tagIdToTagInstances.values()) {
			// Each tag's list is ordered by that tag's own sort condition. Collections.sort is
			// stable, so with no condition the retrieval order is kept.
			Collections.sort(tagInstances, new Comparator<CtTagInstance>() {
				public int compare(CtTagInstance lhs, CtTagInstance rhs) {
					CtSortCondition condition = searchCondition.getSortConditions() != null ? searchCondition.getSortConditions().get(lhs.getTagId()) : null;
					return compareTagInstance(lhs, rhs, condition);
				}
			});
		}

		List<CtObjectReference> sortedObjectReferences = new ArrayList<CtObjectReference>();
		Set<String> objectKeys = new HashSet<String>();
		// An object lands at the place of the first tag, in id order, that it carries, and later
		// tags skip it. Example: O1 tagged B, O2 tagged A and B, O3 tagged A, with A sorting O3
		// before O2, gives O3, O2, O1.
		for (String tagId : tagIds) {
			for (CtTagInstance tagInstance : tagIdToTagInstances.get(tagId)) {
				CtObjectReference objectReference = tagInstance.getObjectReference();
				if (objectKeys.contains(objectReference.getObjectKey())) {
					continue;
				}
				sortedObjectReferences.add(objectReference);
				objectKeys.add(objectReference.getObjectKey());
			}
		}

		return new CtSearchResult(sortedObjectReferences, searchCondition);
	}

	/*! @brief タグインスタンスを比較する */
	int compareTagInstance(CtTagInstance tagInstance1, CtTagInstance tagInstance2, CtSortCondition sortCondition) {
		// With no condition or no keys the pair compares equal, which keeps the stable sort's
		// order.
		if (sortCondition == null) {
			return 0;
		}

		if (sortCondition.getSortKeys() == null) {
			return 0;
		}
		// Keys are tried in order, and the first key whose properties differ decides. A descending
		// key flips the sign, so a compareProperty result of 1 becomes -1.
		for (CtSortKey sortKey : sortCondition.getSortKeys()) {
			CtProperty p1 = tagInstance1.getProperty(sortKey.getKey());
			CtProperty p2 = tagInstance2.getProperty(sortKey.getKey());

			int result = compareProperty(p1, p2);
			if (result != 0) {
				return result * (sortKey.isAscending() ? 1 : -1);
			}
		}

		return 0;
	}

	/*! @brief プロパティを比較する */
	int compareProperty(CtProperty property1, CtProperty property2) {
		// A missing property sorts before a present one when the key is ascending and after it
		// when descending; two present properties defer to CtProperty.compareTo.
		if (property1 == null && property2 == null) {
			return 0;
		} else if (property1 == null && property2 != null) {
			return -1;
		} else if (property1 != null && property2 == null) {
			return 1;
		} else {
			return property1.compareTo(property2);
		}
	}

	/**
	 * The caller must have run readyDatabase and hold the model lock, because the shared prepared
	 * statement is reused. Only the first row is read, and 0 is returned when no object matches.
	 */
	long getObjectNumber(String objectKey) throws SqlDatabaseException {
		long objectNumber = 0;
		String objectId = CtTagUtil.toObjectId(objectKey);
		String ownerId = CtTagUtil.toOwnerId(objectKey);
		SqlResultSet resultSet = getObjectNumberForObject.executeQuery(objectId, CtUtils.emptyIfNull(ownerId));
		try {
			if (resultSet.next()) {
				objectNumber = resultSet.getLong(1);
			}
		} finally {
			if (resultSet != null)
				resultSet.close();
		}
		return objectNumber;
	}

	/**
	 * Picks the typed getter from the stored prop_type. DATE and DATETIME are both read with
	 * getDate, and a type not listed leaves null.
	 */
	Object propertyValueOf(SqlResultSet resultSet, int index, CtPropertyType type) throws SqlDatabaseException {
		Object value = null;
		switch (type) {
		case CT_PROPTYPE_STRING:
			value = resultSet.getString(index);
			break;

		case CT_PROPTYPE_INTEGER:
			value = resultSet.getInt(index);
			break;

		case CT_PROPTYPE_BOOL:
			value = resultSet.getBoolean(index);
			break;

		case CT_PROPTYPE_NUMBER:
			value = resultSet.getDouble(index);
			break;

		case CT_PROPTYPE_DATE:
			value = resultSet.getDate(index);
			break;

		case CT_PROPTYPE_DATETIME:
			value = resultSet.getDate(index);
			break;
		}
		return value;
	}


	/*! @brief プロパティ条件リストを配置する(OR)  */
	List<List<CtPropertyCondition>> arrangePropertyConditions(List<CtPropertyCondition> propertyConditions) {

		// Groups conditions by property name so each group can be tested against a single row. A
		// null list yields an empty result, group order follows HashMap iteration, and input order
		// is kept within a group.
		List<List<CtPropertyCondition>> arrangedPropertyConditions = new ArrayList<List<CtPropertyCondition>>();
		if (propertyConditions != null) {
			Map<String, List<CtPropertyCondition>> map = new HashMap<String, List<CtPropertyCondition>>();
			for (CtPropertyCondition propertyCondition : propertyConditions) {
				List<CtPropertyCondition> list = map.get(propertyCondition.getName());
				if (list == null) {
					list = new ArrayList<CtPropertyCondition>();
					map.put(propertyCondition.getName(), list);
				}
				list.add(propertyCondition);
			}
			for (String key : map.keySet()) {
				arrangedPropertyConditions.add(map.get(key));
			}
		}

		return arrangedPropertyConditions;
	}

	/*! @brief プロパティ条件 IF文を生成する */
	Map<String, Object> propertyConditionMap(CtPropertyCondition propertyCondition) {
		StringBuilder sql = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		Map<String, Object> propertyConditionDictionary = CtUtils.toMap("sql", sql, "params", params);
		// Produces only the value test; arrangedPropertyConditionsMap adds the name and type tests
		// once per group.
		switch (propertyCondition.getOperator()) {

		case CT_OPERATOR_EQ:
			// WHEN ((tag_properties.prop_name=? AND tag_properties.prop_type=? AND tag_properties.prop_val=?)
			sql.append("tag_properties.prop_val=?");
			// The comparison operators bind the resolved value, while the LIKE operators below
			// build their pattern from the raw value, where a null value becomes the text null.
			params.add(propertyCondition.getResolvedValue());
			break;

		case CT_OPERATOR_NOT_EQ:
			// WHEN ((tag_properties.prop_name=? AND tag_properties.prop_type=? AND tag_properties.prop_val!=?)
			sql.append("tag_properties.prop_val!=?");
			params.add(propertyCondition.getResolvedValue());
			break;

		case CT_OPERATOR_LT:
			// WHEN ((tag_properties.prop_name=? AND tag_properties.prop_type=? AND tag_properties.prop_val<?)
			sql.append("tag_properties.prop_val<?");
			params.add(propertyCondition.getResolvedValue());
			break;


		case CT_OPERATOR_LTE:
			// WHEN ((tag_properties.prop_name=? AND tag_properties.prop_type=? AND tag_properties.prop_val<=?)
			sql.append("tag_properties.prop_val<=?");
			params.add(propertyCondition.getResolvedValue());
			break;

		case CT_OPERATOR_GT:
			// WHEN ((tag_properties.prop_name=? AND tag_properties.prop_type=? AND tag_properties.prop_val>?)
			sql.append("tag_properties.prop_val>?");
			params.add(propertyCondition.getResolvedValue());
			break;

		case CT_OPERATOR_GTE:
			// WHEN ((tag_properties.prop_name=? AND tag_properties.prop_type=? AND tag_properties.prop_val>=?)
			sql.append("tag_properties.prop_val>=?");
			params.add(propertyCondition.getResolvedValue());
			break;

		case CT_OPERATOR_STARTS_WITH:
			// WHEN ((tag_properties.prop_name=? AND tag_properties.prop_type=? AND tag_properties.prop_val LIKE ?)
			sql.append("tag_properties.prop_val LIKE ? ESCAPE '$'");
			// Escapes with '$'. '$' is doubled first so the later escapes are not doubled, then
			// '%' and '_' are escaped and a trailing % is added. Example: 5%_a gives the pattern
			// 5$%$_a%.
			String escapedParameter = String.format(Locale.US, "%s%%",
					String.valueOf(propertyCondition.getValue()).replace("$", "$$").replace("%", "$%").replace("_", "$_"));
			params.add(escapedParameter);

			break;

		case CT_OPERATOR_ENDS_WITH:
			// WHEN ((tag_properties.prop_name=? AND tag_properties.prop_type=? AND tag_properties.prop_val LIKE ?)
			sql.append("tag_properties.prop_val LIKE ? ESCAPE '$'");
			// Uses the same escaping with the wildcard in front, so it matches values that end
			// with the text.
			escapedParameter = String.format(Locale.US, "%%%s",
					String.valueOf(propertyCondition.getValue()).replace("$", "$$").replace("%", "$%").replace("_", "$_"));
			params.add(escapedParameter);
			break;

		case CT_OPERATOR_CONTAINS:
			// WHEN ((tag_properties.prop_name=? AND tag_properties.prop_type=? AND tag_properties.prop_val LIKE ?)
			sql.append("tag_properties.prop_val LIKE ? ESCAPE '$'");
			// Wildcards on both sides match the text anywhere in the value.
			escapedParameter = String.format(Locale.US, "%%%s%%",
					String.valueOf(propertyCondition.getValue()).replace("$", "$$").replace("%", "$%").replace("_", "$_"));
			params.add(escapedParameter);
			break;

		case CT_OPERATOR_NOT_CONTAINS:
			// WHEN ((tag_properties.prop_name=? AND tag_properties.prop_type=? AND tag_properties.prop_val NOT LIKE ?)
			sql.append("tag_properties.prop_val NOT LIKE ? ESCAPE '$'");
			// Uses NOT LIKE with the contains pattern, so rows whose value contains the text are
			// excluded.
			escapedParameter = String.format(Locale.US, "%%%s%%",
					String.valueOf(propertyCondition.getValue()).replace("$", "$$").replace("%", "$%").replace("_", "$_"));
			params.add(escapedParameter);
			break;

		default:
			// An unknown operator adds the literal 0 and no parameter, so that group's test is
			// always false.
			sql.append("0");
			break;
		}
		return propertyConditionDictionary;
	}

	/*! @brief 配置済みプロパティ条件リストIF文を生成する */
	Map<String, Object> arrangedPropertyConditionsMap(List<CtPropertyCondition> arrangedPropertyConditions) {
		StringBuilder sql = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		Map<String, Object> arrangedPropertyConditionsMap = CtUtils.toMap("sql", sql, "params", params);
		// The name and type tests are written once, from the first condition, and every
		// condition's value test is then ANDed, so all conditions on one name must hold on the
		// same row. Example: a=1 and a=2 give (prop_name=? AND prop_type=? AND prop_val=? AND
		// prop_val=?) with params a, type, 1, 2.
		boolean first = true;
		for (CtPropertyCondition propertyCondition : arrangedPropertyConditions) {
			if (first) {
				sql.append("(");
				sql.append("tag_properties.prop_name=?");
				sql.append(" AND ");
				sql.append("tag_properties.prop_type=?");
				params.addAll(CtUtils.toList(new Object[]{propertyCondition.getName(), propertyCondition.getType()}));
				first = false;
			}
			Map<String, Object> propertyConditionMap = propertyConditionMap(propertyCondition);
			sql.append(String.format(Locale.US, " AND %s", ((StringBuilder) propertyConditionMap.get("sql")).toString()));
			params.addAll((List<Object>) propertyConditionMap.get("params"));
		}
		// An empty list would give just ')', but callers pass only the non-empty groups that
		// arrangePropertyConditions builds.
		sql.append(")");

		return arrangedPropertyConditionsMap;
	}

	Map<String, Object> propertyConditionsMap(List<CtPropertyCondition> propertyConditions) {
		StringBuilder sql = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		Map<String, Object> propertyConditionsMap = CtUtils.toMap("sql", sql, "params", params);
		// Groups for different names are joined with OR because one row carries one property name;
		// requiring every name is left to the HAVING count in searchSqlMap. Null or empty
		// conditions give empty text and no parameters.
		for (List<CtPropertyCondition> arrangedPropertyConditions : arrangePropertyConditions(propertyConditions)) {
			if (sql.length() > 0) {
				sql.append(" OR ");
			}
			Map<String, Object> arrangedPropertyConditionsMap = arrangedPropertyConditionsMap(arrangedPropertyConditions);
			String arrangedPropertyConditionsSql = ((StringBuilder) arrangedPropertyConditionsMap.get("sql")).toString();
			List<Object> arrangedPropertyConditionsParams = (List<Object>) arrangedPropertyConditionsMap.get("params");
			if (arrangedPropertyConditionsSql.length() > 0) {
				sql.append(arrangedPropertyConditionsSql);
			}
			if (arrangedPropertyConditionsParams.size() > 0) {
				params.addAll(arrangedPropertyConditionsParams);
			}
		}
		return propertyConditionsMap;
	}

	/*! @brief タグ条件IF文を生成する */
	Map<String, Object> tagConditionMap(CtTagCondition tagCondition) {
		StringBuilder sql = new StringBuilder();
		List<Object> params = new ArrayList<Object>();

		Map<String, Object> tagConditionMap = CtUtils.toMap("sql", sql, "params", params);
		// Builds one WHEN branch of the WHERE CASE: the tag id test, then the ORed property groups
		// in parentheses if there are any, then THEN 1. Example: tag T with b>5 gives WHEN
		// tag_objects.tag_id=? AND ((prop_name=? AND prop_type=? AND prop_val>?)) THEN 1.
		sql.append(" WHEN tag_objects.tag_id=?");
		params.add(tagCondition.getTagId());
		Map<String, Object> propertyConditionsMap = propertyConditionsMap(tagCondition.getPropertyConditions());
		String propertyConditionsSql = ((StringBuilder) propertyConditionsMap.get("sql")).toString();
		List<Object> propertyConditionsParams = (List<Object>) propertyConditionsMap.get("params");
		if (propertyConditionsSql.length() > 0) {
			sql.append(" AND (");
			sql.append(propertyConditionsSql);
			sql.append(")");
		}
		// Parameters follow the placeholders from left to right: the tag id first, then each
		// group's name, type and values.
		if (propertyConditionsParams.size() > 0) {
			params.addAll(propertyConditionsParams);
		}
		sql.append(" THEN 1");
		return tagConditionMap;
	}

	/*! @brief 検索条件SQL文を生成する */
	Map<String, Object> searchSqlMap(CtSearchCondition searchCondition) {
		// A row survives the WHERE only if some WHEN branch yields 1; a row that matches no branch
		// makes the CASE give NULL and is filtered out. The left join lets conditions on tags
		// without properties match.
		StringBuilder sql = new StringBuilder("SELECT DISTINCT objects.object_type, objects.object_id, objects.object_owner_id FROM objects INNER JOIN tag_objects ON objects.object_number = tag_objects.object_number LEFT OUTER JOIN tag_properties ON tag_objects.tag_number = tag_properties.tag_number WHERE CASE");
		List<Object> params = new ArrayList<Object>();
		Map<String, Object> searchSqlMap = CtUtils.toMap("sql", sql, "params", params);

		for (CtTagCondition tagCondition : searchCondition.getTagConditions().values()) {
			Map<String, Object> tagConditionMap = tagConditionMap(tagCondition);
			String tagConditionSql = ((StringBuilder) tagConditionMap.get("sql")).toString();
			List<Object> tagConditionParams = (List<Object>) tagConditionMap.get("params");
			// A single branch without text or parameters aborts the whole search with null.
			if (tagConditionSql.length() > 0 && tagConditionParams.size() > 0) {
				sql.append(tagConditionSql);
				params.addAll(tagConditionParams);
			} else {
				return null;
			}
		}
		sql.append(" END");
		// Rows are grouped per tag instance, and each group must have at least as many matched
		// rows as its condition has distinct property names. Example: a=1 and b>5 on tag T need 2,
		// so an instance passes only when both its a row and its b row match.
		sql.append(" GROUP BY objects.object_number, tag_objects.tag_number HAVING count(objects.object_number)>=CASE");
		// タグごとに、一致すべきプロパティ名の数を要求する
		for (CtTagCondition tagCondition : searchCondition.getTagConditions().values()) {
			List<CtPropertyCondition> propertyConditions = tagCondition.getPropertyConditions();
			List<List<CtPropertyCondition>> arrangedPropertyConditions = arrangePropertyConditions(propertyConditions);
			// Each THEN binds the number of name groups as a parameter. With no property
			// conditions the bound is 0, so any instance of the tag passes.
			sql.append(" WHEN tag_objects.tag_id=? THEN ?");
			params.add(tagCondition.getTagId());
			params.add(arrangedPropertyConditions.size());
		}
		sql.append(" END");
		return searchSqlMap;
	}

}
