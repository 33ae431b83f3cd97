/*
 * Tests the document manager's metadata store in a Robolectric activity: notes are saved through
 * an editor, then found by title with sorting, paged, renamed and deleted. A save that throws
 * while the tagged drive is write-locked must leave no metadata row, no new-sync record and no
 * search hit, and the same save must succeed once the lock is released. Further tests cover
 * copying a note, copying page thumbnails when one page has none, the path of the local-id
 * database, and the library type each library sync manager writes to the log.
 */
package com.zenvitec.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLocalIdDatabaseHelper;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmMimeType;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmSortCondition;
import com.zenvitec.dm.impl.contents.DmDocumentThumbnailsCacheManager;
import com.zenvitec.dm.impl.metadata.DmDocumentMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmDocumentSearchCondition;
import com.zenvitec.dm.impl.metadata.DmDocumentSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryItemIndexXMLSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryItemSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibrarySheetTemplateIndexXMLSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibrarySheetTemplateSyncDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.nt.NtFactoryMaps;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.td.manager.TdTaggedDriveManager;
import com.zenvitec.td.manager.bean.TdTagInfoBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The notes' metadata in the document store (MMJDmStorageManager.db), as DmDocumentManager keeps
 * it: put when a note is saved, fetched by a search condition with sort, paged, updated and
 * deleted; a save whose transaction throws leaves nothing behind.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentMetaDataStoreTest {

    private DmDocumentManager dm;

    @Before
    public void start() {
        // The utilities, settings, initializer and factory registrations all run before the
        // manager is fetched, so dm is taken only after the environment is set up.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DfUtility.initialize(activity);
        NtSystemSettings.initialize(RuntimeEnvironment.getApplication());
        DmDocumentManagerInitializer.doInitialize();
        NtFactoryMaps.registerUnitContainerExtenders();
        NtFactoryMaps.registerModelCreators();
        dm = DmDocumentManager.getInstance();
    }

    /**
     * The editor stays open; the caller must close it with a mode, and only closing with Save
     * stores the metadata.
     */
    private IDmDocumentEditor open(String title, ArrayList<Object> tags) {
        IDmDocumentEditor editor = dm.openNewDocument(tags, CmMimeType.MIMETYPE_MODEL_ATDOC);
        editor.setMetaData("title", title);
        return editor;
    }

    /** A note saved as the editor saves it. */
    private String note(String title) {
        IDmDocumentEditor editor = open(title, new ArrayList<Object>());
        String docId = editor.getDocumentID();
        // The ID is read before closing, because the editor is handed back to the manager here.
        dm.closeDocument(editor, DmDocumentManagerCloseMode.Save);
        return docId;
    }

    /**
     * The title condition matches part of a title: "Gam" finds "Meta Gamma", and "Meta" does not
     * find "Other". The sort list holds a single key.
     */
    private static DmDocumentSearchCondition byTitle(String title, String sortKey, boolean ascending) {
        DmDocumentSearchCondition cond = new DmDocumentSearchCondition();
        cond.setTitle(title);
        DmSortCondition sort = new DmSortCondition();
        sort.setSortKey(sortKey);
        sort.setAscending(ascending);
        cond.setSortCondition(new ArrayList<DmSortCondition>(Arrays.asList(sort)));
        return cond;
    }

    @Test
    public void noteMetaDataIsPutFetchedUpdatedAndDeleted() {
        // The notes are saved in the order beta, alpha, gamma, so the ascending result alpha,
        // beta, gamma comes from the title sort and not from save order.
        String beta = note("Meta Beta");
        String alpha = note("Meta Alpha");
        String gamma = note("Meta Gamma");
        note("Other");

        // put: each saved note has its row
        assertEquals("Meta Alpha", dm.getDocumentInfo(alpha).getTitle());
        assertEquals(CmMimeType.MIMETYPE_MODEL_ATDOC, dm.getDocumentInfo(alpha).getMimeType());
        // fetched by predicate (title), sorted by title both ways
        assertEquals(Arrays.asList(alpha, beta, gamma), dm.getDocumentIDs(null, byTitle("Meta", "title", true)));
        assertEquals(Arrays.asList(gamma, beta, alpha), dm.getDocumentIDs(null, byTitle("Meta", "title", false)));
        assertEquals(Arrays.asList(gamma), dm.getDocumentIDs(null, byTitle("Gam", "title", true)));
        // paged over all rows, in the store's order
        DmDocumentMetaDataManager store = DmDocumentMetaDataManager.getInstance();
        // Offset 0 with count 0 is used here as "every row", and the paged call below is compared
        // against it.
        ArrayList<DmManagedObjectBase> all = store.getMetaDataAll(0, 0, store.managedObjectContextForUpdate());
        // Offset 1 and count 2 must return rows 1 and 2 of the full list, in the same order.
        ArrayList<DmManagedObjectBase> page = store.getMetaDataAll(1, 2, store.managedObjectContextForUpdate());
        assertEquals(2, page.size());
        assertEquals(all.get(1).getEntityId(), page.get(0).getEntityId());
        assertEquals(all.get(2).getEntityId(), page.get(1).getEntityId());

        // update, as the note-info dialog does: the row changes, no row is added
        DmDocumentMetaData info = dm.getDocumentInfo(beta);
        info.setTitle("Renamed");
        dm.updateDocumentInfo(info);
        assertEquals("Renamed", dm.getDocumentInfo(beta).getTitle());
        // "Renamed" no longer contains "Meta", so beta drops out of the search.
        assertEquals(Arrays.asList(alpha, gamma), dm.getDocumentIDs(null, byTitle("Meta", "title", true)));
        // An unchanged row count shows the update rewrote the existing row and did not add one.
        assertEquals(all.size(), store.getMetaDataAll(0, 0, store.managedObjectContextForUpdate()).size());

        // delete
        dm.deleteDocument(alpha);
        assertNull(dm.getDocumentInfo(alpha));
        // Once its row is gone, the ID counts as a new, unsaved document.
        assertTrue(dm.isNewOpenDocument(alpha));
        assertEquals(Arrays.asList(gamma), dm.getDocumentIDs(null, byTitle("Meta", "title", true)));
    }

    @Test
    public void aSaveWhoseTransactionThrowsLeavesNothingBehind() {
        // The tag is created first, so the editor's tag list refers to a tag that exists.
        dm.createTag(TdTagInfoBean.beanWithTagNameAndColor("work", 0L), true);
        IDmDocumentEditor editor = open("Locked out", new ArrayList<Object>(Arrays.asList("work")));
        String docId = editor.getDocumentID();

        // while sync holds the tagged drive, tagging the note throws inside the save's transaction
        TdTaggedDriveManager drive = TdTaggedDriveManager.getInstance();
        // The lock must actually be taken; without it the save would succeed and fail() would be
        // reached.
        assertTrue(drive.getTaggedDriveLockManager().lockTaggedDriveForWrite());
        try {
            dm.closeDocument(editor, DmDocumentManagerCloseMode.Save);
            fail("the save must fail");
        } catch (CmException expected) {
        } finally {
            // The lock is released in finally, so the retried save below is not blocked even if an
            // assertion fails.
            drive.getTaggedDriveLockManager().unlockTaggedDriveForWrite();
        }
        assertNull(dm.getDocumentInfo(docId));
        assertFalse(DmDocumentSyncDataManager.getInstance().containsNewSyncInfo(docId));
        assertEquals(new ArrayList<String>(), dm.getDocumentIDs(null, byTitle("Locked", "title", true)));

        // the same save without the lock is kept
        dm.closeDocument(editor, DmDocumentManagerCloseMode.Save);
        assertNotNull(dm.getDocumentInfo(docId));
        assertTrue(DmDocumentSyncDataManager.getInstance().containsNewSyncInfo(docId));
        assertEquals(Arrays.asList((Object) "work"), dm.getTagIdListForDocument(docId));
    }

    @Test
    public void aNoteWithNoThumbnailYetIsCopiedWhole() {
        String original = note("Copy Source");
        IDmDocumentEditor copy = dm.copyDocument(original);
        String copyId = copy.getDocumentID();
        // The copy is closed with Discard yet its row still exists, so copyDocument stored the
        // copy itself.
        dm.closeDocument(copy, DmDocumentManagerCloseMode.Discard);

        assertNotNull(dm.getDocumentInfo(copyId));
        assertTrue(DmDocumentSyncDataManager.getInstance().containsNewSyncInfo(copyId));
        // Both the original and the copy match the title, giving 2.
        assertEquals(2, dm.getDocumentIDs(null, byTitle("Copy Source", "title", true)).size());
    }

    @Test
    public void aCopiedNoteKeepsEachPageThumbnailOnItsOwnPage() {
        DmDocumentThumbnailsCacheManager thumbs = DmDocumentThumbnailsCacheManager.getInstance();
        // page 2 has no thumbnail yet
        ArrayList<byte[]> pages = new ArrayList<byte[]>(Arrays.asList("one".getBytes(), null, "three".getBytes()));
        // List index 1 is null, and cache names count from 1, so index 1 maps to pagethmb.2 and
        // index 2 to pagethmb.3.
        assertTrue(thumbs.savePageThumbnailFromList(pages, "thumb-source"));
        assertTrue(thumbs.copyPageThumbnails("thumb-source", "thumb-copy"));

        // The page that had no thumbnail has none in the copy, and the third page's data stays
        // under pagethmb.3 instead of moving up a slot.
        assertNull(thumbs.getCacheData("thumb-copy", "pagethmb.2"));
        assertEquals("three", new String(thumbs.getCacheData("thumb-copy", "pagethmb.3")));
    }

    @Test
    public void localIdHelperOpensTheLocalIdDatabaseNotTheDocumentStore() {
        String path = CmLocalIdDatabaseHelper.getSharedInstance().getWritableDatabase().getPath();
        assertTrue(path, path.endsWith("/.metadata/MMJCmLocalIdManager.db"));
    }

    @Test
    public void itemAndSheetSyncManagersLogTheirOwnLibraryType() {
        // a delete of a library entry that has no sync row yet is skipped, and the log names its library
        File log = new File(Environment.getExternalStorageDirectory(), CmLog.getAppName() + "_log.txt");
        // WARN-level file logging makes the managers' warnings reach the log file read below.
        CmLog.setFileLogLevel(Log.WARN);
        try {
            // Each delete returns false because no sync row exists for its ID yet.
            assertFalse(DmLibraryItemIndexXMLSyncDataManager.getInstance().putContentsSyncDataForDelete("ix-1"));
            assertFalse(DmLibraryItemSyncDataManager.getInstance().putContentsSyncDataForDelete("it-1"));
            assertFalse(DmLibrarySheetTemplateIndexXMLSyncDataManager.getInstance().putContentsSyncDataForDelete("sx-1"));
            assertFalse(DmLibrarySheetTemplateSyncDataManager.getInstance().putContentsSyncDataForDelete("st-1"));
        } finally {
            CmLog.setFileLogLevel(-1);   // file log off again
        }
        // The log is read only after file logging is switched off again.
        String text = CmUtils.readStringFromFile(log);
        // The trailing space in each expected text means a longer type name starting with the same
        // words would not match.
        assertTrue(text, text.contains("id:ix-1, type:LibraryTypeItem "));
        assertTrue(text, text.contains("id:it-1, type:LibraryTypeItem "));
        assertTrue(text, text.contains("id:sx-1, type:LibraryTypeSheetTemplate "));
        assertTrue(text, text.contains("id:st-1, type:LibraryTypeSheetTemplate "));
    }
}
