package com.zenvitec.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmAppLowMemory;
import com.zenvitec.cm.ICmApplication;
import com.zenvitec.cm.ICmUIProvider;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.metadata.DmManagedObjectRequest;
import com.zenvitec.dm.impl.metadata.DmDocumentSyncDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentSyncData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The document store's metadata (here the documents' sync records, as the sync jobs keep them) in
 * MMJDmStorageManager.db: put, fetch by predicate with sort and paging, update, delete, and
 * transactions. (DmDocumentManager's own calls join once NtDocument compiles.)
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentMetaDataStoreTest {

    /** Until NoteAnytimeApplication compiles: the application parts CmUtils asks for. */
    private static final class App implements ICmApplication, ICmAppLowMemory {
        public ICmAppLowMemory getLowMemoryManager() { return this; }
        public ICmUIProvider getUIProvider() { return null; }
        public boolean isDebug() { return false; }
        public boolean isTabletSize(Context context) { return false; }
        public void onApplicationLowMemory() { }
        public void addLowMemoryEventListener(ILowMemoryListener listener) { }
        public void removeLowMemoryEventListener(ILowMemoryListener listener) { }
    }

    private DmDocumentSyncDataManager store;

    @Before
    public void openStore() {
        CmUtils.initialize(new App(), RuntimeEnvironment.getApplication());
        store = DmDocumentSyncDataManager.getInstance();
        for (String id : store.getEntityIdAllForContext(store.managedObjectContextForUpdate())) {
            store.deleteMetaData(id);
        }
    }

    private DmDocumentSyncData record(String docId, DmEntitySyncType type, String serverId) {
        DmDocumentSyncData data = (DmDocumentSyncData) store.newMutableDataObject();
        data.setEntityId(docId);
        data.setSyncType(type);
        data.setServerId(serverId);
        return data;
    }

    private static ArrayList<String> ids(ArrayList<DmManagedObjectBase> objects) {
        ArrayList<String> ids = new ArrayList<String>();
        for (DmManagedObjectBase o : objects) ids.add(o.getEntityId());
        return ids;
    }

    @Test
    public void metaDataIsPutFetchedUpdatedAndDeleted() {
        assertTrue(store.putMetaData(record("doc-c", DmEntitySyncType.New, "s3")));
        assertTrue(store.putMetaData(record("doc-a", DmEntitySyncType.New, "s1")));
        assertTrue(store.putMetaData(record("doc-d", DmEntitySyncType.Synced, "s4")));
        assertTrue(store.putMetaData(record("doc-b", DmEntitySyncType.New, "s2")));

        // predicate (syncType = New), sorted by entityId
        assertEquals(Arrays.asList("doc-a", "doc-b", "doc-c"), store.getEntityIdListWithSyncType(DmEntitySyncType.New));
        // paging over all rows in entityId order
        DmManagedObjectContext ctx = store.managedObjectContextForUpdate();
        assertEquals(Arrays.asList("doc-b", "doc-c"), ids(store.getMetaDataAll(1, 2, ctx)));
        assertEquals(4, store.metaDataCountForContext(ctx));
        // a bound value
        assertEquals("doc-c", store.getMetaDataWithServerResourceId("s3").getEntityId());

        // an update changes the stored row instead of adding one
        assertTrue(store.putMetaData(record("doc-c", DmEntitySyncType.Update, "s9")));
        assertEquals(4, store.metaDataCountForContext(ctx));
        assertNull(store.getMetaDataWithServerResourceId("s3"));
        assertEquals(DmEntitySyncType.Update, ((DmDocumentSyncData) store.getMetaData("doc-c")).getSyncType());

        // a request's own predicate, ready right after createMyFetchRequest (syncType New, Update or Delete)
        assertTrue(store.initSyncStatus());
        assertEquals("target", ((DmDocumentSyncData) store.getMetaData("doc-c")).getSyncStatus());
        assertNull(((DmDocumentSyncData) store.getMetaData("doc-d")).getSyncStatus());

        // a copy is a new row and leaves its source as it was
        store.copyMetaData("doc-a", "doc-e");
        assertEquals(5, store.metaDataCountForContext(ctx));
        assertEquals("s1", ((DmDocumentSyncData) store.getMetaData("doc-e")).getServerId());
        assertEquals("doc-a", store.getMetaData("doc-a").getEntityId());

        assertTrue(store.deleteMetaData("doc-c"));
        assertFalse(store.containsMetaData("doc-c"));
        assertEquals(4, store.metaDataCountForContext(ctx));
    }

    @Test
    public void transactionThatThrowsLeavesNothingBehind() throws Exception {
        assertTrue(store.putMetaData(record("doc-a", DmEntitySyncType.Synced, "s1")));
        final DmManagedObjectContext ctx = store.managedObjectContextForUpdate();
        DmManagedObjectRequest request = store.createMyFetchRequest();
        try {
            store.executeInTransaction(ctx, request, new Callable<Void>() {
                public Void call() throws Exception {
                    assertTrue(store.putNewSyncInfo("doc-new", ctx));
                    assertTrue(store.putDeleteSyncInfo("doc-a", ctx));
                    assertTrue(store.containsNewSyncInfo("doc-new"));
                    throw new IllegalStateException("abort");
                }
            });
            fail("the transaction's exception must reach the caller");
        } catch (Exception expected) {
        }
        assertFalse(store.containsMetaData("doc-new"));
        assertEquals(DmEntitySyncType.Synced, ((DmDocumentSyncData) store.getMetaData("doc-a")).getSyncType());

        // the same work without the exception is kept
        store.executeInTransaction(ctx, request, new Callable<Void>() {
            public Void call() throws Exception {
                assertTrue(store.putNewSyncInfo("doc-new", ctx));
                return null;
            }
        });
        assertTrue(store.containsNewSyncInfo("doc-new"));
        assertNotNull(store.getMetaData("doc-a"));
    }
}
