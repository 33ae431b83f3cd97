/*
 * Keeps a per-document SQL index of drawing objects: one row per object, keyed by object id and
 * owner id, with an optional page, bounds and a thumbnail in a side table linked by the object's
 * row number. All statements are prepared lazily by readyDatabase on first use, and every public
 * operation holds the SqlModel's monitor so that statement use and the last-insert row id stay
 * consistent. A null owner id is written as an empty string and read back as null. Database errors
 * are rethrown as CmException with a per-method code, except in the two single-object lookups,
 * which log them and return a default.
 */
package com.zenvitec.ct.database;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.RectEx;
import com.zenvitec.ct.CtTagUtil;
import com.zenvitec.ct.CtUtils;
import com.zenvitec.ct.object.CtObjectReference;
import com.zenvitec.ct.object.CtObjectReferenceFactory;
import com.zenvitec.ct.object.CtObjectType;
import com.zenvitec.df.model.IModel;
import com.zenvitec.sqldb.SqlDatabase;
import com.zenvitec.sqldb.SqlDatabaseException;
import com.zenvitec.sqldb.SqlModel;
import com.zenvitec.sqldb.SqlPreparedStatement;
import com.zenvitec.sqldb.SqlResultSet;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds open prepared statements as mutable state, so an instance belongs to one SqlModel and one
 * document until close.
 */
class CtObjectDatabaseImpl implements CtObjectDatabase {

    private static final String SQL_TABLE_NAME_OBJECTS =
        "objects";

    /**
     * The owner column is NOT NULL and part of the unique key, which is why callers store a
     * missing owner as an empty string; object_number is the generated key that object_images
     * points to.
     */
    private static final String SQL_CREATE_TABLE_OBJECTS =
        "CREATE TABLE objects ("
      + "object_number INTEGER PRIMARY KEY AUTOINCREMENT, "
      + "object_type INTEGER NOT NULL, "
      + "object_id TEXT NOT NULL, "
      + "object_owner_id TEXT NOT NULL, "
      + "object_page_id TEXT, "
      + "object_x REAL, "
      + "object_y REAL, "
      + "object_width REAL, "
      + "object_height REAL, "
      + "CONSTRAINT uk_object UNIQUE (object_id, object_owner_id)"
      + ")";

    /**
     * Position and size columns are not set here; they stay NULL until the dimension update runs
     * for the same id and owner.
     */
    private static final String SQL_ADD_OBJECT =
        "INSERT INTO objects (object_type, object_id, object_owner_id, object_page_id)"
      + " VALUES (?, ?, ?, ?)";

    private static final String SQL_LIST_OBJECTS_FOR_PAGE =
        "SELECT object_type, object_id, object_owner_id FROM objects WHERE object_page_id=?";

    private static final String SQL_REMOVE_OBJECTS_FOR_PAGE =
        "DELETE FROM objects WHERE object_page_id=?";

    /**
     * Binds three type/value pairs: for unit "U1" it matches the unit row whose own id is U1, plus
     * element and group rows whose owner id is U1, and no other row.
     */
    private static final String SQL_LIST_OBJECTS_FOR_UNIT =
        "SELECT object_type, object_id, object_owner_id FROM objects"
      + " WHERE (object_type=? AND object_id=?) OR (object_type=? AND object_owner_id=?) OR (object_type=? AND object_owner_id=?)";

    private static final String SQL_REMOVE_OBJECTS_FOR_UNIT =
        "DELETE FROM objects"
      + " WHERE (object_type=? AND object_id=?) OR (object_type=? AND object_owner_id=?) OR (object_type=? AND object_owner_id=?)";

    /**
     * Deletes by the unique key, so at most one row matches.
     */
    private static final String SQL_REMOVE_OBJECT =
        "DELETE FROM objects WHERE object_id=? AND object_owner_id=?";

    private static final String SQL_UPDATE_OBJECT_DIMENSION =
        "UPDATE objects SET object_x=?, object_y=?, object_width=?, object_height=?"
      + " WHERE object_id=? AND object_owner_id=?";

    /**
     * Because (object_id, object_owner_id) is unique, the count is 0 or 1.
     */
    private static final String SQL_GET_OBJECT_COUNT =
        "SELECT count(object_number) FROM objects WHERE object_id=? AND object_owner_id=?";

    /**
     * The LEFT OUTER JOIN still returns an object that has no object_images row, with object_image
     * as NULL; the column order here fixes the ordinals 1 to 9 read in getObjectReference.
     */
    private static final String SQL_GET_OBJECT_INFO =
        "SELECT object_type, object_id, object_owner_id, object_page_id,"
      + " object_x, object_y, object_width, object_height, object_image"
      + " FROM objects LEFT OUTER JOIN object_images ON objects.object_number=object_images.object_number"
      + " WHERE object_id=? AND object_owner_id=?";

    private static final String SQL_LIST_ALL_OBJECTS =
        "SELECT object_type, object_id, object_owner_id FROM objects";


    private static final String SQL_TABLE_NAME_OBJECT_IMAGES =
        "object_images";

    /**
     * object_number is the objects row number rather than a new key, so each object has at most
     * one image row; ON DELETE CASCADE declares that the image row goes with its object.
     */
    private static final String SQL_CREATE_TABLE_OBJECT_IMAGES =
        "CREATE TABLE object_images ("
      + "object_number INTEGER PRIMARY KEY, "
      + "object_image BLOB, "
      + "CONSTRAINT fk_object FOREIGN KEY (object_number) REFERENCES objects (object_number) ON DELETE CASCADE"
      + ")";

    private static final String SQL_ADD_OBJECT_IMAGE =
        "INSERT INTO object_images (object_number, object_image)"
      + " VALUES (?, ?)";

    /**
     * Only updates an existing image row, found through the object's id and owner; it never
     * inserts one, so it relies on the row that setObject creates.
     */
    private static final String SQL_UPDATE_OBJECT_IMAGE =
        "UPDATE object_images SET object_image=?"
      + " WHERE object_number=(SELECT object_number FROM objects WHERE object_id=? AND object_owner_id=?)";

    private static final String SQL_REMOVE_OBJECT_IMAGE =
        "DELETE FROM object_images WHERE object_number=(SELECT object_number FROM objects WHERE object_id=? AND object_owner_id=?)";


    /**
     * True once all statements below are prepared; close resets it to false.
     */
    private boolean       ready = false;
    /**
     * Source of the SqlDatabase, and also the lock object shared by every public method.
     */
    private SqlModel      databaseModel;
    /**
     * Returned by getDocumentId and passed into each reference built by getObjectReference.
     */
    private String        documentId;

    // objects
    private SqlPreparedStatement addObject;
    private SqlPreparedStatement listObjectsForPage;
    private SqlPreparedStatement removeObjectsForPage;
    private SqlPreparedStatement listObjectsForUnit;
    private SqlPreparedStatement removeObjectsForUnit;
    private SqlPreparedStatement removeObject;
    private SqlPreparedStatement updateObjectDimension;
    private SqlPreparedStatement getObjectCount;
    private SqlPreparedStatement getObjectInfo;
    private SqlPreparedStatement listAllObjects;

    // object images
    private SqlPreparedStatement addObjectImage;
    private SqlPreparedStatement updateObjectImage;
    private SqlPreparedStatement removeObjectImage;

    /**
     * Only records the two table names with their CREATE statements on the model; no statement is
     * prepared until readyDatabase runs.
     */
    CtObjectDatabaseImpl(SqlModel databaseModel, String documentId) {
        this.databaseModel = databaseModel;
        this.documentId    = documentId;

        this.databaseModel.registTableName(SQL_TABLE_NAME_OBJECTS, CtUtils.toList(new String[]{SQL_CREATE_TABLE_OBJECTS}));
        this.databaseModel.registTableName(SQL_TABLE_NAME_OBJECT_IMAGES, CtUtils.toList(new String[]{SQL_CREATE_TABLE_OBJECT_IMAGES}));
    }

    /*package*/ void readyDatabase() {
        // Preparing is done once: later calls see ready set and return at once, so each public
        // method can call this first at no extra cost.
        try {
            if (!this.ready) {
                SqlDatabase database = this.databaseModel.getSqlDatabase();

                this.addObject             = database.prepareStatement(SQL_ADD_OBJECT);
                this.addObjectImage        = database.prepareStatement(SQL_ADD_OBJECT_IMAGE);
                this.listObjectsForPage    = database.prepareStatement(SQL_LIST_OBJECTS_FOR_PAGE);
                this.removeObjectsForPage  = database.prepareStatement(SQL_REMOVE_OBJECTS_FOR_PAGE);
                this.listObjectsForUnit    = database.prepareStatement(SQL_LIST_OBJECTS_FOR_UNIT);
                this.removeObjectsForUnit  = database.prepareStatement(SQL_REMOVE_OBJECTS_FOR_UNIT);
                this.removeObject          = database.prepareStatement(SQL_REMOVE_OBJECT);
                this.updateObjectDimension = database.prepareStatement(SQL_UPDATE_OBJECT_DIMENSION);
                this.updateObjectImage     = database.prepareStatement(SQL_UPDATE_OBJECT_IMAGE);
                this.removeObjectImage     = database.prepareStatement(SQL_REMOVE_OBJECT_IMAGE);
                this.getObjectCount        = database.prepareStatement(SQL_GET_OBJECT_COUNT);
                this.getObjectInfo         = database.prepareStatement(SQL_GET_OBJECT_INFO);
                this.listAllObjects        = database.prepareStatement(SQL_LIST_ALL_OBJECTS);

                this.ready = true;
            }
        } catch (SqlDatabaseException e) {
            // A failed prepare leaves ready false, so the next call tries again and prepares every
            // statement anew.
            throw new CmException("CT0014", e.getMessage(), e);
        }
    }

    /**
     * Releases the statements if the instance is collected without an explicit close.
     */
    @Override
    protected void finalize() throws Throwable {
        this.close();
        super.finalize();
    }

    @Override
    public String getDocumentId() {
        return this.documentId;
    }

    /**
     * Closes each statement that was prepared; a close error is logged, not thrown, and the
     * finally block then clears all fields and the ready flag whatever happened.
     */
    @Override
    public void close() {
        try {
            if (this.addObject != null)
                this.addObject.close();
            if (this.addObjectImage != null)
                this.addObjectImage.close();
            if (this.listObjectsForPage != null)
                this.listObjectsForPage.close();
            if (this.removeObjectsForPage != null)
                this.removeObjectsForPage.close();
            if (this.listObjectsForUnit != null)
                this.listObjectsForUnit.close();
            if (this.removeObjectsForUnit != null)
                this.removeObjectsForUnit.close();
            if (this.removeObject != null)
                this.removeObject.close();
            if (this.updateObjectDimension != null)
                this.updateObjectDimension.close();
            if (this.updateObjectImage != null)
                this.updateObjectImage.close();
            if (this.removeObjectImage != null)
                this.removeObjectImage.close();
            if (this.getObjectCount != null)
                this.getObjectCount.close();
            if (this.getObjectInfo != null)
                this.getObjectInfo.close();
            if (this.listAllObjects != null)
                this.listAllObjects.close();
        } catch (SqlDatabaseException ignore) {
            CmLog.error(ignore, ignore.getMessage());
        } finally {
            this.addObject = null;
            this.addObjectImage = null;
            this.listObjectsForPage = null;
            this.removeObjectsForPage = null;
            this.listObjectsForUnit = null;
            this.removeObjectsForUnit = null;
            this.removeObject = null;
            this.updateObjectDimension = null;
            this.updateObjectImage = null;
            this.removeObjectImage = null;
            this.getObjectCount = null;
            this.getObjectInfo = null;
            this.listAllObjects = null;
            this.documentId = null;
            this.databaseModel = null;
            this.ready = false;
        }
    }

    /**
     * Adds one object row and then its empty image row; the object must not yet exist under the
     * same id and owner, or the unique constraint makes the insert fail with CT0015.
     */
    @Override
    public void setObject(CtObjectReference objectReference) {
        synchronized (this.databaseModel) {
            this.readyDatabase();
            try {
                CtObjectType type     = objectReference.getObjectType();
                String       objectId = objectReference.getObjectId();
                String       ownerId  = objectReference.getOwnerId();
                String       pageId   = objectReference.getPageId();

                // Bounds are not written here; they come later through updateObject.
                this.addObject.executeUpdate(type.getValue(), objectId, CtUtils.emptyIfNull(ownerId), pageId);

                // Read right after the insert and inside the same lock, so the row id belongs to
                // this insert; for example, if the insert yields row 7, the next step writes image
                // row (7, null).
                long objectNumber = this.databaseModel.getSqlDatabase().getLastInsertRowId();

                // Creates the image row with a null image now, so later thumbnail updates, which
                // only run UPDATE, have a row to change.
                this.addObjectImage.executeUpdate(objectNumber, null);

            } catch (SqlDatabaseException e) {
                throw new CmException("CT0015", e.getMessage(), e);
            }
        }
    }

    /**
     * Deletes every object whose page id equals pageId; their image rows are covered by the
     * cascade declared on object_images.
     */
    @Override
    public void removeObjectsInPage(String pageId, IModel undoModel) {
        synchronized (this.databaseModel) {
            this.readyDatabase();
            try {
                // A null page is skipped, since object_page_id=NULL matches no row in SQL anyway.
                if (pageId != null) {
                    this.removeObjectsForPage.executeUpdate(pageId);
                }
            } catch (SqlDatabaseException e) {
                throw new CmException("CT0016", e.getMessage(), e);
            }
        }
    }

    /**
     * Removes the same set of rows that getObjectKeysInUnit lists for this unit id.
     */
    @Override
    public void removeObjectsInUnit(String unitId, IModel undoModel) {
        synchronized (this.databaseModel) {
            this.readyDatabase();
            try {
                this.removeObjectsForUnit.executeUpdate(
                        CtObjectType.CT_OBJTYPE_UNIT.getValue(),  unitId,
                        CtObjectType.CT_OBJTYPE_ELEM.getValue(),  unitId,
                        CtObjectType.CT_OBJTYPE_GROUP.getValue(), unitId);
            } catch (SqlDatabaseException e) {
                throw new CmException("CT0017", e.getMessage(), e);
            }
        }
    }

    /**
     * Each key is split into object id and owner id and deleted in turn; the first failure stops
     * the loop, and rows deleted before it stay deleted.
     */
    @Override
    public void removeObjects(List<String> objectKeys, IModel undoModel) {
        synchronized (this.databaseModel) {
            this.readyDatabase();
            try {
                for (String objectKey : objectKeys) {
                    String objectId = CtTagUtil.toObjectId(objectKey);
                    String ownerId  = CtTagUtil.toOwnerId(objectKey);

                    // A key with no owner part maps to the empty string, matching how setObject
                    // stored it.
                    this.removeObject.executeUpdate(objectId, CtUtils.emptyIfNull(ownerId));
                }
            } catch (SqlDatabaseException e) {
                throw new CmException("CT0018", e.getMessage(), e);
            }
        }
    }

    /**
     * Writes position and size for an existing object; if no row matches, the update changes
     * nothing and raises no error.
     */
    @Override
    public void updateObject(String objectKey, RectEx objectBounds) {
        synchronized (this.databaseModel) {
            this.readyDatabase();
            try {
                String objectId = CtTagUtil.toObjectId(objectKey);
                String ownerId  = CtTagUtil.toOwnerId(objectKey);

                this.updateObjectDimension.executeUpdate(
                        objectBounds.x, objectBounds.y, objectBounds.width, objectBounds.height,
                        objectId, CtUtils.emptyIfNull(ownerId));
            } catch (SqlDatabaseException e) {
                throw new CmException("CT0019", e.getMessage(), e);
            }
        }
    }

    /**
     * Replaces only the image of the object's existing image row; a missing row changes nothing.
     */
    @Override
    public void updateObject(String objectKey, Blob thumbnail) {
        synchronized (this.databaseModel) {
            this.readyDatabase();
            try {
                String objectId = CtTagUtil.toObjectId(objectKey);
                String ownerId  = CtTagUtil.toOwnerId(objectKey);

                // A non-null Blob stores its raw data only; getObjectReference reads it back with
                // a generic binary content type.
                if (thumbnail != null) {
                    this.updateObjectImage.executeUpdate(
                            thumbnail.getData(),
                            objectId, CtUtils.emptyIfNull(ownerId));
                } else {
                    // A null thumbnail sets the image to null and keeps the image row, so a later
                    // non-null thumbnail still finds the row to update.
                    this.updateObjectImage.executeUpdate(null, objectId, CtUtils.emptyIfNull(ownerId));
                }
            } catch (SqlDatabaseException e) {
                throw new CmException("CT0020", e.getMessage(), e);
            }
        }
    }

    /**
     * Runs the bounds update and then the image update as two separate statements, with the same
     * rules as the two single-purpose overloads.
     */
    @Override
    public void updateObject(String objectKey, RectEx objectBounds, Blob thumbnail) {
        synchronized (this.databaseModel) {
            this.readyDatabase();
            try {
                String objectId = CtTagUtil.toObjectId(objectKey);
                String ownerId  = CtTagUtil.toOwnerId(objectKey);

                this.updateObjectDimension.executeUpdate(
                        objectBounds.x, objectBounds.y, objectBounds.width, objectBounds.height,
                        objectId, CtUtils.emptyIfNull(ownerId));

                if (thumbnail != null) {
                    this.updateObjectImage.executeUpdate(
                            thumbnail.getData(),
                            objectId, CtUtils.emptyIfNull(ownerId));
                } else {
                    this.updateObjectImage.executeUpdate(null, objectId, CtUtils.emptyIfNull(ownerId));
                }
            } catch (SqlDatabaseException e) {
                throw new CmException("CT0021", e.getMessage(), e);
            }
        }
    }

    /**
     * Returns true only when a row with this id and owner exists; any error in the query is logged
     * and the answer is false.
     */
    @Override
    public boolean isRegisteredObject(String objectKey) {
        synchronized (this.databaseModel) {
            this.readyDatabase();

            SqlResultSet  resultSet = null;
            boolean       result    = false;
            try {
                String objectId = CtTagUtil.toObjectId(objectKey);
                String ownerId  = CtTagUtil.toOwnerId(objectKey);

                // The owner part is mapped with emptyIfNull so that a key with no owner matches
                // rows stored with an empty owner.
                resultSet = this.getObjectCount.executeQuery(objectId, CtUtils.emptyIfNull(ownerId));
                if (resultSet.next()) {
                    result = resultSet.getInt(1) > 0;
                }
            } catch (Throwable e) {
                // Catching Throwable here means a bad key or SQL error reads as "not registered"
                // rather than failing the caller.
                CmLog.error(e, e.getMessage());
            } finally {
                if (resultSet != null) {
                    try {
                        resultSet.close();
                    } catch (SqlDatabaseException e) {
                        // Only a failure to close the result set escapes as CT0022.
                        throw new CmException("CT0022", e.getMessage(), e);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Builds a reference from the stored row, with its bounds and thumbnail; it returns null when
     * no row matches or when reading fails, since those errors are logged here.
     */
    @Override
    public CtObjectReference getObjectReference(String objectKey) {
        synchronized (this.databaseModel) {
            this.readyDatabase();

            SqlResultSet     resultSet = null;
            CtObjectReference result    = null;
            try {
                String objectId = CtTagUtil.toObjectId(objectKey);
                String ownerId  = CtTagUtil.toOwnerId(objectKey);

                // The joined query returns at most one row, because id and owner are unique.
                resultSet = this.getObjectInfo.executeQuery(objectId, CtUtils.emptyIfNull(ownerId));
                if (resultSet.next()) {
                    CtObjectType objectType  = CtObjectType.enumOf(resultSet.getInt(1));

                    objectId = resultSet.getString(2);
                    // Turns the stored empty owner back into null, the reverse of emptyIfNull on
                    // write.
                    ownerId  = CtUtils.nullIfEmpty(resultSet.getString(3));
                    String pageId   = resultSet.getString(4);
                    double x        = resultSet.getDouble(5);
                    double y        = resultSet.getDouble(6);
                    double width    = resultSet.getDouble(7);
                    double height   = resultSet.getDouble(8);
                    // NULL when the object has no image row or its image was set to null.
                    byte[] image    = resultSet.getBlob(9);

                    CtObjectReference objectReferenceBare = CtObjectReferenceFactory.instance().create(
                            objectType, objectId, ownerId, pageId, this.documentId);
                    // The stored REAL values are narrowed to float for RectEx, so precision beyond
                    // float is lost.
                    RectEx objectBounds = new RectEx((float)x, (float)y, (float)width, (float)height);
                    Blob   thumbnail    = null;
                    // A null or zero-length image both give a null thumbnail, so the reference
                    // carries no empty Blob.
                    if (image != null && image.length > 0) {
                        thumbnail = new Blob(image, "application/octet-stream");
                    }
                    // Builds the bare reference first, then asks the factory for one that carries
                    // bounds and thumbnail; the result is what update returns.
                    result = CtObjectReferenceFactory.instance().update(objectReferenceBare, objectBounds, thumbnail);
                }
            } catch (Throwable e) {
                // Like isRegisteredObject, any failure leaves result null instead of throwing.
                CmLog.error(e, e.getMessage());
            } finally {
                if (resultSet != null) {
                    try {
                        resultSet.close();
                    } catch (SqlDatabaseException e) {
                        throw new CmException("CT0023", e.getMessage(), e);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Lists a key for every stored object, rebuilt from type, id and owner; the set is new on each
     * call.
     */
    @Override
    public Set<String> getAllObjectKeys() {
        synchronized (this.databaseModel) {
            this.readyDatabase();
            try {
                // A HashSet gives no order, and keys that map to the same string appear once.
                Set<String>   objectKeys = new HashSet<String>();
                SqlResultSet  resultSet  = null;

                try {
                    resultSet = this.listAllObjects.executeQuery();
                    while (resultSet.next()) {
                        CtObjectType objectType = CtObjectType.enumOf(resultSet.getInt(1));
                        String       objectId   = resultSet.getString(2);
                        String       ownerId    = CtUtils.nullIfEmpty(resultSet.getString(3));
                        // Owner is converted back to null first, so the key is built the same way
                        // a caller built it for an object without owner.
                        objectKeys.add(CtTagUtil.toObjectKey(objectType, objectId, ownerId));
                    }
                } finally {
                    // Closes the result set even when reading a row fails; the
                    // SqlDatabaseException from either path becomes CT0024.
                    if (resultSet != null)
                        resultSet.close();
                }
                return objectKeys;
            } catch (SqlDatabaseException e) {
                throw new CmException("CT0024", e.getMessage(), e);
            }
        }
    }

    /**
     * Returns an empty set for a null page instead of querying, matching removeObjectsInPage.
     */
    @Override
    public Set<String> getObjectKeysInPage(String pageId) {
        synchronized (this.databaseModel) {
            this.readyDatabase();
            try {
                Set<String> objectKeys = new HashSet<String>();
                if (pageId != null) {
                    SqlResultSet resultSet = null;
                    try {
                        resultSet = this.listObjectsForPage.executeQuery(pageId);
                        while (resultSet.next()) {
                            CtObjectType objectType = CtObjectType.enumOf(resultSet.getInt(1));
                            String       objectId   = resultSet.getString(2);
                            String       ownerId    = CtUtils.nullIfEmpty(resultSet.getString(3));
                            objectKeys.add(CtTagUtil.toObjectKey(objectType, objectId, ownerId));
                        }
                    } finally {
                        if (resultSet != null)
                            resultSet.close();
                    }
                }
                return objectKeys;
            } catch (SqlDatabaseException e) {
                throw new CmException("CT0025", e.getMessage(), e);
            }
        }
    }

    /**
     * Lists the unit row itself plus element and group rows owned by the unit; a null unitId binds
     * NULL, which matches no row, so the set is empty.
     */
    @Override
    public Set<String> getObjectKeysInUnit(String unitId) {
        synchronized (this.databaseModel) {
            this.readyDatabase();
            try {
                Set<String>   objectKeys = new HashSet<String>();
                SqlResultSet  resultSet  = null;

                try {
                    // The three pairs must follow the OR order of the query: unit type with the
                    // object id, then element and group types with the owner id.
                    resultSet = this.listObjectsForUnit.executeQuery(
                            CtObjectType.CT_OBJTYPE_UNIT.getValue(),  unitId,
                            CtObjectType.CT_OBJTYPE_ELEM.getValue(),  unitId,
                            CtObjectType.CT_OBJTYPE_GROUP.getValue(), unitId);
                    while (resultSet.next()) {
                        CtObjectType objectType = CtObjectType.enumOf(resultSet.getInt(1));
                        String       objectId   = resultSet.getString(2);
                        String       ownerId    = CtUtils.nullIfEmpty(resultSet.getString(3));
                        objectKeys.add(CtTagUtil.toObjectKey(objectType, objectId, ownerId));
                    }
                } finally {
                    if (resultSet != null)
                        resultSet.close();
                }
                return objectKeys;
            } catch (SqlDatabaseException e) {
                throw new CmException("CT0026", e.getMessage(), e);
            }
        }
    }

}
