/*
 * Exercises the "$sqldb" model end to end on an SQLite file inside a JUnit temporary folder.
 * openModel registers the model creator, gets a model from a new model manager, sets its database
 * path and registers table t, and only after that takes the SqlDatabase the tests use. Each test
 * binds values into t and reads them back through SqlResultSet, closing every result set it opens.
 * Two tests carry a row across models, once through an XML write and read and once through saved
 * state data and a restore, and check that null columns stay null. closeModel closes the database
 * before it unregisters the creator.
 */
package com.zenvitec.sqldb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelFactory;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelManagerSaveContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The "$sqldb" model, as the tag database uses it: tables, bound values, transactions, errors. */
@RunWith(RobolectricTestRunner.class)
public class SqlDatabaseModelTest {

    /**
     * Each test gets a fresh root directory, so the state files and database files of one test
     * never meet those of another; JUnit deletes the folder after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private SqlModelCreator creator;
    private SqlDatabase db;

    @Before
    public void openModel() throws Exception {
        creator = new SqlModelCreator();
        // Registered before the manager below is asked for "$sqldb", and unregistered in
        // closeModel, so every test registers its own creator.
        ModelFactory.registerModelCreator(creator);   // as NtFactoryMaps.registerModelCreators does

        IModelManager manager = ModelManagerFactory.newModelManager(new File(tmp.getRoot(), "doc.state"), null);
        SqlModel model = (SqlModel) manager.newModel("$sqldb");
        // Every test here sets the path first, then registers the table, then calls
        // getSqlDatabase.
        model.setDatabaseFilePath(new File(tmp.getRoot(), "db/tags.sqlite").getPath());
        // IF NOT EXISTS lets the same statement run on a file that already holds t, as it does
        // when the export test opens a second model on this tags.sqlite.
        model.registTableName("t", Arrays.asList(
                "CREATE TABLE IF NOT EXISTS t (id INTEGER PRIMARY KEY, name TEXT, data BLOB, at REAL, score REAL, flag INTEGER)"));
        db = model.getSqlDatabase();
    }

    @After
    public void closeModel() throws Exception {
        // Closed before the creator is unregistered.
        db.close();
        ModelFactory.unregisterModelCreator(creator);
    }

    /**
     * Returns the row count of t. The finally block closes the result set even when the assertion
     * fails, so no statement is left open for the next call or for a rollback.
     */
    private long count() throws SqlDatabaseException {
        SqlResultSet rs = db.executeQuery("SELECT count(*) FROM t");   // its statement stays open
        try {
            assertTrue(rs.next());
            // count(*) yields one row with one column, read here by its 1-based index.
            return rs.getLong(1);
        } finally {
            rs.close();
        }
    }

    @Test
    public void everyColumnTypeIsBoundAndReadBack() throws Exception {
        // Mixes accented Latin, Japanese and a character outside the Basic Multilingual Plane (a
        // surrogate pair in Java), so the TEXT binding must round-trip all three.
        String name = "Ünïcødé ノート 😀";
        // Holds a zero byte and 0xff, so the BLOB binding is checked on bytes that are not text.
        byte[] data = { 0, 1, (byte) 0xff, 0x7f };
        Date at = new Date(1760000000123L);
        // The arguments bind in order to the five placeholders as String, byte[], Date, double and
        // boolean. id is left out so SQLite assigns it as the INTEGER PRIMARY KEY.
        db.executeUpdate("INSERT INTO t (name, data, at, score, flag) VALUES (?, ?, ?, ?, ?)", name, data, at, 2.5, true);
        // Read straight after the first insert, before the second insert changes the last row id.
        long id = db.getLastInsertRowId();
        // Java nulls bind as SQL NULL, and a char is bound to the flag column and read back with
        // getChar below.
        db.executeUpdate("INSERT INTO t (name, data, at, score, flag) VALUES (?, ?, ?, ?, ?)", null, null, null, null, 'A');

        // ORDER BY id makes the first row the one inserted first.
        SqlResultSet rs = db.executeQuery("SELECT id, name, data, at, score, flag FROM t ORDER BY id");
        assertTrue(rs.next());
        assertEquals(id, rs.getLong(1));
        assertEquals(SqlColumnType.SQL_COLUMN_TYPE_TEXT, rs.type(2));
        assertEquals(name, rs.getString(2));
        assertArrayEquals(data, rs.getBlob(3));
        // Date.equals compares getTime(), so the value has to survive the REAL column to the
        // millisecond.
        assertEquals(at, rs.getDate(4));
        // A delta of 0 works because 2.5 is exact in binary floating point.
        assertEquals(2.5, rs.getDouble(5), 0);
        assertTrue(rs.getBoolean(6));
        assertTrue(rs.next());
        // type() reports the type stored in the current row, so column 2 is TEXT in the first row
        // and NULL here.
        assertEquals(SqlColumnType.SQL_COLUMN_TYPE_NULL, rs.type(2));
        assertNull(rs.getString(2));
        assertNull(rs.getBlob(3));
        assertEquals('A', rs.getChar(6));
        assertFalse(rs.next());
        rs.close();

        // Column infos are 0-based in declaration order, unlike the 1-based result-set columns, so
        // index 1 is name and index 2 is data.
        List<SqlColumnInfo> columns = db.getColumnInfos("t");
        assertEquals("name", columns.get(1).getName());
        assertEquals(SqlColumnType.SQL_COLUMN_TYPE_BLOB, columns.get(2).getType());
    }

    @Test
    public void rollbackDropsTheTransactionsRows() throws Exception {
        db.executeUpdate("INSERT INTO t (name) VALUES (?)", "kept");
        // The insert above is already committed; turning auto-commit off makes the next insert
        // part of an open transaction.
        db.setAutoCommit(false);
        try {
            db.executeUpdate("INSERT INTO t (name) VALUES (?)", "dropped");
            // count() runs on the same connection and so sees the uncommitted row: 1 kept plus 1
            // pending gives 2.
            assertEquals(2, count());
            db.rollback();
        } finally {
            // Restored in finally, so a failed assertion does not leave auto-commit off when
            // closeModel runs.
            db.setAutoCommit(true);
        }
        // After the rollback only the committed row is left.
        assertEquals(1, count());
    }

    @Test
    public void sqlErrorRaisesSqlDatabaseException() throws Exception {
        try {
            db.executeUpdate("INSERT INTO missing (name) VALUES (?)", "x");
            fail();
        } catch (SqlDatabaseException e) {
            assertEquals(1, e.getErrorCode());   // SQLITE_ERROR
            assertTrue(e.getMessage(), e.getMessage().contains("no such table"));
            // The exception also carries a file name ending in .c and a positive line number,
            // besides the code and the message.
            assertTrue(e.getFileName().endsWith(".c"));
            assertTrue(e.getLineNumber() > 0);
        }
        db.executeUpdate("INSERT INTO t (id, name) VALUES (?, ?)", 7, "a");
        try {
            // Reusing id 7 breaks the primary key.
            db.executeUpdate("INSERT INTO t (id, name) VALUES (?, ?)", 7, "b");
            fail();
        } catch (SqlDatabaseException e) {
            // The low byte is SQLite's primary result code, so the check also passes if an
            // extended constraint code is reported.
            assertEquals(19, e.getErrorCode() & 0xff);   // SQLITE_CONSTRAINT, rolled back
        }
        // Only the row (7, "a") remains; the failed insert added nothing.
        assertEquals(1, count());
    }

    @Test
    public void nullColumnsComeBackFromTheNotesXmlAndAreSaved() throws Exception {
        // Puts a row in the setUp database file with name, data and flag bound to null; at and
        // score are not listed, so they are NULL as well.
        db.executeUpdate("INSERT INTO t (id, name, data, flag) VALUES (?, ?, ?, ?)", 1, null, null, null);
        File xml = new File(tmp.getRoot(), "tags.xml");
        // A second manager and model on the same tags.sqlite play the note being exported, with
        // their own state file so they stay apart from the setUp manager.
        IModelManager manager = ModelManagerFactory.newModelManager(new File(tmp.getRoot(), "export.state"), null);
        SqlModel model = (SqlModel) manager.newModel("$sqldb");
        model.setDatabaseFilePath(new File(tmp.getRoot(), "db/tags.sqlite").getPath());
        model.registTableName("t", Arrays.asList(
                "CREATE TABLE IF NOT EXISTS t (id INTEGER PRIMARY KEY, name TEXT, data BLOB, at REAL, score REAL, flag INTEGER)"));
        model.writeTo(xml, null);   // as the note export writes it

        IModelManager imported = ModelManagerFactory.newModelManager(new File(tmp.getRoot(), "imported.state"), null);
        SqlModel back = (SqlModel) imported.newModel("$sqldb");
        // A different database file, so any rows read back can only have come from the XML.
        back.setDatabaseFilePath(new File(tmp.getRoot(), "db/imported.sqlite").getPath());
        back.readFrom(xml, null);   // as the note import reads it
        SqlResultSet rs = back.getSqlDatabase().executeQuery("SELECT name, flag FROM t");
        assertTrue(rs.next());
        // Both columns have to come back as NULL, not as an empty string or 0.
        assertEquals(SqlColumnType.SQL_COLUMN_TYPE_NULL, rs.type(1));
        assertEquals(SqlColumnType.SQL_COLUMN_TYPE_NULL, rs.type(2));
        rs.close();
        ((SqlModelImpl) back).rememberContentModified();
        imported.ensureSavedToStateData(new ModelManagerSaveContext());   // the imported note is saved
    }

    @Test
    public void nullColumnsComeBackFromTheSavedStateData() throws Exception {
        File state = new File(tmp.getRoot(), "note.state");
        File dbFile = new File(tmp.getRoot(), "db/note.sqlite");
        // Here the $sqldb model is the manager's root model, so it lives in the state file that is
        // saved and then restored.
        IModelManager manager = ModelManagerFactory.newModelManager(state, "$sqldb");
        SqlModel model = (SqlModel) manager.getRootModel();
        model.setDatabaseFilePath(dbFile.getPath());
        model.registTableName("t", Arrays.asList(
                "CREATE TABLE IF NOT EXISTS t (id INTEGER PRIMARY KEY, name TEXT, data BLOB, at REAL, score REAL, flag INTEGER)"));
        // Every column except the key is bound to null.
        model.getSqlDatabase().executeUpdate("INSERT INTO t (id, name, data, at, score, flag) VALUES (?, ?, ?, ?, ?, ?)",
                1, null, null, null, null, null);
        model.rememberContentModified();
        manager.ensureSavedToStateData(new ModelManagerSaveContext());   // the note is saved
        manager.close();   // the note is closed: its database file goes, the state data holds it
        assertFalse(dbFile.exists());

        // The restored manager rebuilds the root model from the state file alone.
        IModelManager restored = ModelManagerFactory.restoreModelManager(state);
        SqlModel back = (SqlModel) restored.getRootModel();
        // The same path is set again, but the file was deleted on close and registTableName is not
        // called, so table t and its row can only come from the state data.
        back.setDatabaseFilePath(dbFile.getPath());
        SqlDatabase backDb = back.getSqlDatabase();
        SqlResultSet rs = backDb.executeQuery("SELECT name, data, at, score, flag FROM t");
        assertTrue(rs.next());
        // All five non-key columns, counted from 1, must read as NULL.
        for (int col = 1; col <= 5; col++) {
            assertEquals("column " + col, SqlColumnType.SQL_COLUMN_TYPE_NULL, rs.type(col));
        }
        rs.close();
        // The database is closed first, then the manager, the same order as closeModel.
        backDb.close();
        restored.close();
    }
}
