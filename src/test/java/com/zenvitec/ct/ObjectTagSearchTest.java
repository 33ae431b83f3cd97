package com.zenvitec.ct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmAppLowMemory;
import com.zenvitec.cm.ICmApplication;
import com.zenvitec.cm.ICmUIProvider;
import com.zenvitec.ct.database.CtDatabaseFactory;
import com.zenvitec.ct.database.CtObjectDatabase;
import com.zenvitec.ct.database.CtTagDatabase;
import com.zenvitec.ct.object.CtObjectReference;
import com.zenvitec.ct.object.CtObjectReferenceFactory;
import com.zenvitec.ct.object.CtObjectType;
import com.zenvitec.ct.property.CtProperty;
import com.zenvitec.ct.property.CtPropertyType;
import com.zenvitec.ct.search.CtPropertyCondition;
import com.zenvitec.ct.search.CtSearchCondition;
import com.zenvitec.ct.search.CtSortCondition;
import com.zenvitec.ct.search.CtSortKey;
import com.zenvitec.ct.search.CtTagCondition;
import com.zenvitec.ct.tag.CtTagInstance;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelFactory;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.sqldb.SqlModel;
import com.zenvitec.sqldb.SqlModelCreator;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Object tags in a document's tag database: set on an object, found by a property search, removed. */
@RunWith(RobolectricTestRunner.class)
public class ObjectTagSearchTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Until NoteAnytimeApplication compiles: the application parts the model manager asks for. */
    private static final class App implements ICmApplication, ICmAppLowMemory {
        public ICmAppLowMemory getLowMemoryManager() { return this; }
        public ICmUIProvider getUIProvider() { return null; }
        public boolean isDebug() { return false; }
        public boolean isTabletSize(Context context) { return false; }
        public void onApplicationLowMemory() { }
        public void addLowMemoryEventListener(ILowMemoryListener listener) { }
        public void removeLowMemoryEventListener(ILowMemoryListener listener) { }
    }

    private SqlModelCreator creator;
    private CtObjectDatabase objects;
    private CtTagDatabase tags;

    @Before
    public void openDatabase() throws Exception {
        CmUtils.initialize(new App(), RuntimeEnvironment.getApplication());
        creator = new SqlModelCreator();
        ModelFactory.registerModelCreator(creator);
        IModelManager manager = ModelManagerFactory.newModelManager(new File(tmp.getRoot(), "doc.state"), null);
        SqlModel model = (SqlModel) manager.newModel("$sqldb");   // as CtFactory makes the document's CT_SQLDB
        model.setDatabaseFilePath(new File(tmp.getRoot(), "sqldb/doc-1.ctagdb").getPath());
        objects = CtDatabaseFactory.instance().createObjectDatabase(model, "doc-1");
        tags = CtDatabaseFactory.instance().createTagDatabase(model, objects);
    }

    @After
    public void closeDatabase() {
        tags.close();
        objects.close();
        ModelFactory.unregisterModelCreator(creator);
    }

    private CtObjectReference unit(String id) {
        CtObjectReference ref = CtObjectReferenceFactory.instance().create(CtObjectType.CT_OBJTYPE_UNIT, id, null, "page-1", "doc-1");
        objects.setObject(ref);
        return ref;
    }

    private static CtSearchCondition todo(CtPropertyCondition condition, CtSortKey sortKey) {
        return new CtSearchCondition(
                Collections.singletonMap("todo", new CtTagCondition("todo", Arrays.asList(condition))),
                sortKey == null ? null : Collections.singletonMap("todo", new CtSortCondition(Arrays.asList(sortKey))));
    }

    @Test
    public void tagSetOnObjectIsFoundByPropertySearchAndRemoved() {
        CtObjectReference alice = unit("u1");
        CtObjectReference bob = unit("u2");
        tags.setTags(alice.getObjectKey(), Arrays.asList(new CtTagInstance("todo", Arrays.asList(
                new CtProperty("owner", "alice"), new CtProperty("priority", CtPropertyType.CT_PROPTYPE_INTEGER, 2)), alice)), null);
        tags.setTags(bob.getObjectKey(), Arrays.asList(new CtTagInstance("todo", Arrays.asList(
                new CtProperty("owner", "bob_b"), new CtProperty("priority", CtPropertyType.CT_PROPTYPE_INTEGER, 5)), bob)), null);

        CtPropertyCondition isAlice = new CtPropertyCondition("owner", CtPropertyType.CT_PROPTYPE_STRING, CtPropertyCondition.Operator.CT_OPERATOR_EQ, "alice");
        assertEquals(Arrays.asList(alice), tags.searchTaggedObjects(todo(isAlice, null)).getObjectReferences());
        // LIKE with its wildcard escaped: "_" matches only itself
        assertEquals(Arrays.asList(bob), tags.searchTaggedObjects(todo(new CtPropertyCondition("owner",
                CtPropertyType.CT_PROPTYPE_STRING, CtPropertyCondition.Operator.CT_OPERATOR_CONTAINS, "_"), null)).getObjectReferences());
        // a number comparison, sorted by the property, descending
        assertEquals(Arrays.asList(bob, alice), tags.searchTaggedObjects(todo(new CtPropertyCondition("priority",
                CtPropertyType.CT_PROPTYPE_INTEGER, CtPropertyCondition.Operator.CT_OPERATOR_GTE, 2), new CtSortKey("priority", false))).getObjectReferences());

        List<CtTagInstance> onAlice = tags.getTagInstances(alice.getObjectKey());
        assertEquals(1, onAlice.size());
        assertEquals(Integer.valueOf(2), onAlice.get(0).getProperty("priority").getValue());
        assertEquals("alice", onAlice.get(0).getProperty("owner").getStringValue());

        tags.removeTag(onAlice.get(0));
        assertTrue(tags.searchTaggedObjects(todo(isAlice, null)).getObjectReferences().isEmpty());
        assertTrue(tags.getTagIds(alice.getObjectKey()).isEmpty());
        assertEquals(Collections.singleton("todo"), tags.getUsedTagIds());
    }
}
