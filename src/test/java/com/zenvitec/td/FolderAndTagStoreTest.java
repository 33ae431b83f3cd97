/*
 * Drives the cabinet's folder and tag store under Robolectric. firstStart initialises settings and
 * the document manager for each test, and each test then changes the store through
 * DmDocumentManager, CabinetUtils and the DAO in the same calls the cabinet UI makes. The helpers
 * build tagged folders and notes, rename tags, read back child paths, tag names and a folder's
 * notes, and capture the CmException code a call raises. Error codes are compared as numbers.
 * State shared across calls includes the DAO singleton and MainActivity's static search condition
 * and note-list sort. notesIn restores the sort, and liftSearch clears the search after every
 * test.
 */
package com.zenvitec.td;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmMimeType;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.DmDocumentManagerInitializer;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.nt.NtFactoryMaps;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.cabinet.ReOrderInfo;
import com.zenvitec.td.convert.TdTaggedDriveExporter;
import com.zenvitec.td.convert.TdTaggedDriveImporter;
import com.zenvitec.td.manager.TdFolderManagerTransaction;
import com.zenvitec.td.manager.TdTaggedDriveDAO;
import com.zenvitec.td.manager.TdTaggedDriveDBManager;
import com.zenvitec.td.manager.TdTaggedDriveManager;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The cabinet's folders and tags in taggeddrive.db (native TaggedDriveComponent), built by
 * DmDocumentManagerInitializer on a first start and changed through DmDocumentManager the way the
 * cabinet's dialogs, tree and clipboard call it.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderAndTagStoreTest {

    private DmDocumentManager dm;
    private Activity activity;
    /**
     * Recorded before initialisation, so the first-start test can show the file was created by
     * doInitialize and not found already there.
     */
    private boolean noStoreBeforeStart;

    @Before
    public void firstStart() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DfUtility.initialize(activity);
        NtSystemSettings.initialize(RuntimeEnvironment.getApplication());
        noStoreBeforeStart = !TdTaggedDriveDBManager.getInstance().getOriginalDbFile().exists();
        // The store is initialised first, then the unit container extenders and model creators are
        // registered, all before any document is opened.
        DmDocumentManagerInitializer.doInitialize();   // as NtStartup's initialisation
        NtFactoryMaps.registerUnitContainerExtenders();
        NtFactoryMaps.registerModelCreators();
        dm = DmDocumentManager.getInstance();
    }

    /**
     * The search condition is static on MainActivity. A test that fails between two
     * setSearchCondition calls would otherwise leave a tag filter on the note lists of later
     * tests.
     */
    @After
    public void liftSearch() {
        MainActivity.setSearchCondition(null, null, null, false);
    }

    /**
     * Returns a growable ArrayList<Object>, the list type the manager's tag and folder calls take.
     */
    private static ArrayList<Object> list(Object... items) {
        return new ArrayList<Object>(Arrays.asList(items));
    }

    /** As the cabinet's CreateFolder: the tag (an existing one is used as it is), then the folder, first among its siblings. */
    private CabinetTreeItem folder(String... tags) {
        // The last tag names the new folder; its parent folders must already exist. Code 1007 is
        // what createTag raises for a name already present (see the duplicate "A" in
        // tagsAreCreatedRenamedReorderedAndDeleted), so only that code is swallowed and any other
        // propagates.
        try {
            dm.createTag(TdTagInfoBean.beanWithTagNameAndColor(tags[tags.length - 1], 0L), true);
        } catch (CmException e) {
            if (e.getCode() != 1007) throw e;
        }
        // The cast passes the String[] as the varargs array itself, so each tag becomes one list
        // item.
        TdFolderInfoBean bean = TdFolderInfoBean.beanWithTagsList(list((Object[]) tags));
        // Order 1 places each new folder before its siblings, which is why making A and then B
        // lists /B/ before /A/.
        bean.folderOrder = 1L;
        dm.createFolder(bean);
        return CabinetTreeItem.createFromTags(Arrays.asList(tags));
    }

    /** As EntryTag renames a tag: the new tag, the folders and notes renamed, the old tag and its folders removed, the order kept. */
    private void renameTag(String from, String to) {
        // The new tag has to exist before renameTagWithFolder moves folders and notes onto it.
        // That call fills reOrder with sibling orders, which are replayed only after the old tag
        // is deleted. This keeps a renamed folder in its place, for example /W/ before /B/.
        dm.createTag(TdTagInfoBean.beanWithTagNameAndColor(to, 0L), false);
        ArrayList<ReOrderInfo> reOrder = new ArrayList<ReOrderInfo>();
        assertTrue(CabinetUtils.renameTagWithFolder(activity, null, from, to, reOrder));
        assertTrue(CabinetUtils.deleteTagWithFolder(activity, from, null, false));
        dm.deleteTag(from);
        for (ReOrderInfo info : reOrder) {
            dm.reOrderFolderIn(info.ParentTag, info.Childs);
        }
    }

    /** A new note saved in a folder, as the cabinet's new-note command makes it. */
    private String note(CabinetTreeItem folder) {
        // The note is created with the folder's tags, which puts it in that folder. Closing with
        // Save stores it before its id is used.
        IDmDocumentEditor editor = dm.openNewDocument(folder.getTagsObject(), CmMimeType.MIMETYPE_MODEL_ATDOC);
        String docId = editor.getDocumentID();
        dm.closeDocument(editor, DmDocumentManagerCloseMode.Save);
        return docId;
    }

    private List<String> subFolders(String absPath) {
        List<String> ret = new ArrayList<String>();
        for (TdFolderInfoBean bean : dm.getSubFolderList(absPath)) ret.add(bean.absPath);
        return ret;
    }

    private List<String> tagNames() {
        List<String> ret = new ArrayList<String>();
        for (TdTagInfoBean bean : dm.getTagList()) ret.add(bean.name);
        return ret;
    }

    /** The notes the note list shows for a folder (by creation, oldest first). */
    private static List<String> notesIn(CabinetTreeItem item) {
        MainActivity.setNoteListSortKey("create");
        MainActivity.setNoteListAscending(true);
        try {
            return CabinetUtils.getDocumentIDs(item, null);
        } finally {
            MainActivity.setNoteListSortKey("update");
            MainActivity.setNoteListAscending(false);
        }
    }

    /**
     * Returns the code of the CmException the call raises. A call that returns normally fails the
     * test, and the return after fail is never reached. Exceptions of other types propagate.
     */
    private static int codeOf(Runnable call) {
        try {
            call.run();
        } catch (CmException e) {
            return e.getCode();
        }
        fail("no CmException");
        return 0;
    }

    @Test
    public void firstStartBuildsTheStoreFromTheAssets() {
        assertTrue(noStoreBeforeStart);
        assertTrue(DmDocumentManager.taggedDriveDbFile().exists());
        assertTrue(DmDocumentManager.isInitializedTaggedDrive());
        assertEquals(Collections.emptyList(), subFolders("/"));
        assertEquals(Collections.emptyList(), tagNames());
        assertFalse(CabinetUtils.hasFolder(null));
        // The DAO is opened directly and closed in a finally. In a store built from the asset, the
        // current-model-version master row holds "0".
        TdTaggedDriveDAO dao = TdTaggedDriveDAO.getInstance();
        dao.openDB();
        try {
            assertEquals("0", dao.getTaggedDriveMaster(TdConstants.MMJTD_MASTER_CODE_CURRENT_MODEL_VERSION).get("VALUE"));
        } finally {
            dao.closeDBQuietly();
        }
    }

    @Test
    public void foldersAreCreatedRenamedReorderedMovedCopiedAndDeleted() {
        // Stands for "/"; its tag list is what reOrderFolderIn and copyFolder take as the root
        // parent.
        CabinetTreeItem root = FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO;
        folder("A");
        folder("B");
        CabinetTreeItem c = folder("A", "C");
        String inC = note(c);
        assertEquals(Arrays.asList("/B/", "/A/"), subFolders("/"));
        assertTrue(CabinetUtils.hasFolder(null));

        // reorder, as the folder tree's drag does
        dm.reOrderFolderIn(root.getTagsObject(), list("A", "B"));
        assertEquals(Arrays.asList("/A/", "/B/"), subFolders("/"));

        // rename A to W: the folder keeps its place, its subfolder and its note follow
        renameTag("A", "W");
        assertEquals(Arrays.asList("/W/", "/B/"), subFolders("/"));
        assertEquals(Arrays.asList("/W/C/"), subFolders("/W/"));
        // After the rename the note's tags follow its folder path: W, then C.
        assertEquals(list("W", "C"), dm.getTagIdListForDocument(inC));
        assertEquals(Arrays.asList(inC), notesIn(CabinetTreeItem.createFromAbsPath("/W/C/")));
        assertNull(dm.getTag("A"));

        // move /W/C/ under /B/ as the clipboard's paste does: its note goes with it
        CabinetTreeItem wc = CabinetTreeItem.createFromAbsPath("/W/C/");
        CabinetTreeItem b = CabinetTreeItem.createFromAbsPath("/B/");
        // The check is made before the move, in the same order the paste uses.
        assertTrue(dm.checkMoveFolder(wc.getTagsObject(), b.getTagsObject(), null));
        dm.moveFolder(wc.getTagsObject(), b.getTagsObject(), null, true);
        assertEquals(Collections.emptyList(), subFolders("/W/"));
        assertEquals(Arrays.asList("/B/C/"), subFolders("/B/"));
        assertTrue(dm.existsDocumentInFolder(inC, "/B/C/"));

        // copy /B/C/ to the root: both remain, the note is in both
        CabinetTreeItem bc = CabinetTreeItem.createFromAbsPath("/B/C/");
        assertTrue(dm.checkCopyFolderFrom(bc.getTagsObject(), root.getTagsObject(), null));
        dm.copyFolder(bc.getTagsObject(), root.getTagsObject(), null, true);
        // The copy lands first among the root's children, ahead of /W/ and /B/.
        assertEquals(Arrays.asList("/C/", "/W/", "/B/"), subFolders("/"));
        assertTrue(dm.existsDocumentInFolder(inC, "/C/"));
        assertTrue(dm.existsDocumentInFolder(inC, "/B/C/"));

        // delete as the cabinet does, children first; the root stays
        assertTrue(CabinetUtils.deleteFolderWithChild(activity, "B", "/B/"));
        assertEquals(Arrays.asList("/C/", "/W/"), subFolders("/"));
        // Deleting the root gets 1013, the same code folderRulesAreChecked sees for deleting /A/
        // while /A/B/ still exists.
        assertEquals(1013, codeOf(() -> dm.deleteFolder("/")));
    }

    @Test
    public void folderRulesAreChecked() {
        folder("A");
        folder("A", "B");
        // Each call has its own expected code. 1012 is for making /A/ a second time, 1011 for a
        // path repeating tag A, and 1010 for a parent path /Z/ that was never made. 1006 is for a
        // tag name with a colon, the code createTag gives for "a/b".
        assertEquals(1012, codeOf(() -> folder("A")));
        assertEquals(1011, codeOf(() -> folder("A", "B", "A")));
        assertEquals(1010, codeOf(() -> folder("Z", "A")));
        assertEquals(1006, codeOf(() -> dm.createFolder(TdFolderInfoBean.beanWithTagsList(list("A", "a:b")))));
        assertEquals(1013, codeOf(() -> dm.deleteFolder("/A/")));

        // a folder can't land in itself, in its own parent again, or under a path that holds one of its tags
        assertFalse(dm.checkMoveFolder(list("A"), list("A", "B"), null));
        assertFalse(dm.checkCopyFolderFrom(list("A", "B"), list("A"), null));
        assertEquals(1022, codeOf(() -> dm.moveFolder(list("A"), list("A", "B"), null, true)));
        // An empty target list means the root, so this copies /A/B/ to a new /B/. Copying /A/
        // under /B/ would then make /B/A/B/, repeating B, so it is refused and copyFolder raises
        // 1011.
        dm.copyFolder(list("A", "B"), list(), null, true);
        assertFalse(dm.checkCopyFolderFrom(list("A"), list("B"), null));
        assertEquals(1011, codeOf(() -> dm.copyFolder(list("A"), list("B"), null, true)));
        assertEquals(Arrays.asList("/B/", "/A/"), subFolders("/"));

        // while sync holds the write lock nothing is written
        TdTaggedDriveManager drive = TdTaggedDriveManager.getInstance();
        // The lock is a singleton shared with later tests, so the finally always releases it. Both
        // a create and a delete get 1014, and the unchanged tree afterwards shows neither was
        // written.
        assertTrue(drive.getTaggedDriveLockManager().lockTaggedDriveForWrite());
        try {
            assertEquals(1014, codeOf(() -> folder("B", "A")));
            assertEquals(1014, codeOf(() -> dm.deleteFolder("/B/")));
        } finally {
            drive.getTaggedDriveLockManager().unlockTaggedDriveForWrite();
        }
        assertEquals(Arrays.asList("/B/", "/A/"), subFolders("/"));
    }

    @Test
    public void tagsAreCreatedRenamedReorderedAndDeleted() {
        for (String name : new String[] { "A", "B", "C" }) {
            dm.createTag(TdTagInfoBean.beanWithTagNameAndColor(name, 1L), true);
        }
        // Tags are listed newest first.
        assertEquals(Arrays.asList("C", "B", "A"), tagNames());
        // The colour differs from the first "A", yet 1007 is still raised, so the name alone
        // decides the duplicate.
        assertEquals(1007, codeOf(() -> dm.createTag(TdTagInfoBean.beanWithTagNameAndColor("A", 2L), true)));
        assertEquals(1006, codeOf(() -> dm.createTag(TdTagInfoBean.beanWithTagNameAndColor("a/b", 2L), true)));

        // a note tagged B is renamed with the tag; a colour change is an update
        String doc = note(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
        dm.setTagToDocument(doc, list("B"));
        renameTag("B", "Bee");
        assertEquals(list("Bee"), dm.getTagIdListForDocument(doc));
        TdTagInfoBean bee = dm.getTag("Bee");
        // The bean from getTag is changed in place and passed to updateTag, then read again to
        // show the colour was stored.
        bee.color = 5L;
        dm.updateTag(bee);
        assertEquals(5L, dm.getTag("Bee").color);

        // reorder as the tag list does
        dm.reOrderTag(list("A", "Bee", "C"));
        assertEquals(Arrays.asList("A", "Bee", "C"), tagNames());

        // delete as the tag list does: folders of the tag and the tag on notes go with it
        folder("Bee");
        dm.setTagToDocument(doc, list("Bee", "C"));
        // deleteTagWithFolder removes the tag's folders and takes the tag off notes, and deleteTag
        // then removes the tag itself. The note keeps only C.
        assertTrue(CabinetUtils.deleteTagWithFolder(activity, "Bee", null, true));
        dm.deleteTag("Bee");
        assertEquals(Arrays.asList("A", "C"), tagNames());
        assertEquals(Collections.emptyList(), subFolders("/"));
        assertEquals(list("C"), dm.getTagIdListForDocument(doc));
    }

    @Test
    public void notesAreListedByFolderAndByTag() {
        CabinetTreeItem a = folder("A");
        CabinetTreeItem ac = folder("A", "C");
        CabinetTreeItem x = folder("X");
        dm.createTag(TdTagInfoBean.beanWithTagNameAndColor("red", 3L), true);
        CabinetTreeItem root = FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO;
        String d1 = note(a);
        String d2 = note(ac);
        String d3 = note(root);

        // tag a note as the tag picker does; an unknown tag is refused
        dm.setTagToDocument(d1, list("A", "red"));
        // The tags are stored in tag-list order, not the order given. red was created last, so it
        // comes first.
        assertEquals(list("red", "A"), dm.getTagIdListForDocument(d1));   // in the tag list's order
        // appendTagToDocument refuses a tag that was never created, with 1008.
        assertEquals(1008, codeOf(() -> dm.appendTagToDocument(d3, list("nope"))));

        // a note is in a folder when it has the folder's path tags and none of its subfolders'
        assertEquals(Arrays.asList(d1), notesIn(a));
        assertEquals(Arrays.asList(d2), notesIn(ac));
        assertEquals(Arrays.asList(d3), notesIn(root));
        assertEquals(list("red", "X"), dm.getTagsInFolder("/A/"));

        // the notes of a tag: the cabinet's tag search
        MainActivity.setSearchCondition(list("red"), null, null, false);
        assertEquals(Arrays.asList(d1), notesIn(FolderTreeViewFragment.ALL_NOTE_FOLDER_INFO));
        MainActivity.setSearchCondition(list("A"), null, null, false);
        // A search by tag A finds d1 and also d2, which has A through its /A/C/ path. d3 in the
        // root has no tags.
        assertEquals(Arrays.asList(d1, d2), notesIn(FolderTreeViewFragment.ALL_NOTE_FOLDER_INFO));
        MainActivity.setSearchCondition(null, null, null, false);

        // move d1 into /A/C/ (its plain tag stays), copy d2 to /X/, as the clipboard's paste does
        dm.moveDocument(d1, a.getTagsObject(), ac.getTagsObject());
        assertEquals(Arrays.asList(d1, d2), notesIn(ac));
        // Tags were created A, C, X, red, so the tag list runs red, X, C, A. d1 keeps red and its
        // folder tags become C and A, giving red, C, A in that order.
        assertEquals(list("red", "C", "A"), dm.getTagIdListForDocument(d1));
        dm.copyDocument(d2, ac.getTagsObject(), x.getTagsObject());
        assertTrue(dm.existsDocumentInFolder(d2, "/X/"));
        assertTrue(dm.existsDocumentInFolder(d2, "/A/C/"));
        // d2 now sits in /A/C/ and /X/, not in the root, so moving it from the root is refused.
        assertFalse(dm.checkMoveDocument(d2, root.getTagsObject(), a.getTagsObject()));

        // Deleting the note removes it from both folders it was copied into.
        dm.deleteDocument(d2);
        assertEquals(Arrays.asList(d1), notesIn(ac));
        assertEquals(Collections.emptyList(), notesIn(x));
    }

    @Test
    public void theStoreSurvivesAReopen() {
        CabinetTreeItem a = folder("A");
        String d1 = note(a);

        // the next start finds the store and opens it again
        TdTaggedDriveDAO.getInstance().closeDBQuietly();
        TdTaggedDriveDAO.setDefaultDbFilePath(null);
        assertFalse(DmDocumentManager.isInitializedTaggedDrive());
        DmDocumentManagerInitializer.doInitialize();
        assertTrue(DmDocumentManager.isInitializedTaggedDrive());

        assertEquals(Arrays.asList("/A/"), subFolders("/"));
        assertEquals(Arrays.asList("A"), tagNames());
        assertEquals(Arrays.asList(d1), notesIn(a));
    }

    @Test
    public void theTreeExportsAndImportsIntoAFreshStore() {
        folder("A");
        folder("A", "B");
        // as the tagged-drive sync does: export a copy, import it into a store made from the asset, switch to it
        File work = DmUtils.createTempFolderWithPrefix("tdExport");
        // Everything after this works on a copy and a store made fresh from the asset, so the live
        // store is touched only by the deleteFolder below.
        File copy = dm.copyTaggedDriveDbFile(work);
        File exportDir = new File(work, "export");
        exportDir.mkdirs();
        assertTrue(TdTaggedDriveExporter.getInstance().exportTaggedDrive(copy, exportDir));
        File master = new File(work, "master.db");
        assertTrue(CmUtils.copyFileFromAsset("init/td/taggeddrive.db", master));
        assertTrue(TdTaggedDriveImporter.getInstance().importTaggedDrive(master, exportDir));
        dm.deleteFolder("/A/B/");   // a change after the copy: the switch brings the imported tree back
        // Switching to the imported store brings /A/B/ back, showing the tree now comes from the
        // import and not from the live file.
        assertTrue(dm.setTaggedDriveDbFile(master));

        assertEquals(Arrays.asList("/A/"), subFolders("/"));
        assertEquals(Arrays.asList("/A/B/"), subFolders("/A/"));
        // Tags are listed newest first, as in the live store.
        assertEquals(Arrays.asList("B", "A"), tagNames());
        // the folders' conditions are rebuilt by the import
        String d1 = note(CabinetTreeItem.createFromAbsPath("/A/"));
        String d2 = note(CabinetTreeItem.createFromAbsPath("/A/B/"));
        assertEquals(Arrays.asList(d1), notesIn(CabinetTreeItem.createFromAbsPath("/A/")));
        assertEquals(Arrays.asList(d2), notesIn(CabinetTreeItem.createFromAbsPath("/A/B/")));
    }

    @Test
    public void daoFailuresReachTheCallerAsCmException() {
        // getFolder is called before openDB and must fail with CmException.
        TdFolderManagerTransaction transaction = new TdFolderManagerTransaction(null);
        TdTaggedDriveDAO dao = TdTaggedDriveDAO.getInstance();
        try {
            transaction.getFolder("/", dao); // not open
            fail();
        } catch (CmException expected) {
        }
        dao.openDB();
        try {
            // The second addTag of the same row throws a RuntimeException whose message starts
            // with the DAO's prefix. The rollback then removes the first "A" as well.
            dao.beginTransaction();
            HashMap<String, String> tagDef = tagRow("A");
            dao.addTag(tagDef);
            try {
                dao.addTag(tagDef);
                fail();
            } catch (RuntimeException e) {
                assertTrue(e.getMessage().startsWith(TdConstants.EX_MESSAGE_PREFIX));
            }
            dao.rollback();
            assertFalse(dao.existsTagInfo("A"));
        } finally {
            dao.closeDBQuietly();
        }
    }

    @Test
    public void twoThreadsOnTheSharedDaoDoNotCrash() throws Exception {
        folder("A");
        folder("B");
        // as the folder tree's reload on the UI thread while the sync service searches and closes
        TdTaggedDriveDAO dao = TdTaggedDriveDAO.getInstance();
        // Both threads loop until the same deadline, 1.5 s ahead, each opening, searching and
        // closing the one shared DAO.
        long end = System.nanoTime() + 1_500_000_000L;
        Thread sync = new Thread(() -> {
            while (System.nanoTime() < end) {
                try {
                    dao.openDB();
                    dao.searchTagInfoAll();
                } catch (RuntimeException e) {
                } finally {
                    // The sync thread ignores its own exceptions; only the main loop checks them.
                    dao.closeDBQuietly();
                }
            }
        });
        sync.start();
        int rows = 0;
        while (System.nanoTime() < end) {
            try {
                dao.openDB();
                dao.searchTagInfoAll();
                // next() returns null after the last row. Every row read counts toward rows and
                // must be tag A or B.
                for (HashMap<String, String> row; (row = dao.next()) != null; rows++) {
                    assertTrue(row.toString(), Arrays.asList("A", "B").contains(row.get("TAGNAME")));
                }
            } catch (RuntimeException e) {
                // A failure on the main loop must arrive as the DAO's prefixed RuntimeException
                // rather than any other error. join waits for the sync thread, and rows > 0 shows
                // some reads got through.
                assertTrue(e.getMessage(), e.getMessage().startsWith(TdConstants.EX_MESSAGE_PREFIX));
            } finally {
                dao.closeDBQuietly();
            }
        }
        sync.join();
        assertTrue(rows > 0);
    }

    /** A tag row as the DAO stores it. */
    private static HashMap<String, String> tagRow(String name) {
        // The keys are the column names addTag reads, and every value is a string, including
        // COLOR.
        HashMap<String, String> tagDef = new HashMap<String, String>();
        tagDef.put("TAGNAME", name);
        tagDef.put("DISPLAYNAME", name);
        tagDef.put("COLOR", "1");
        return tagDef;
    }

    @Test
    public void aTagIsReadWhileNoTagOrderIsStored() {
        // as the import adds tags: the tags and their order cleared first, then the tag rows only
        TdTaggedDriveDAO dao = TdTaggedDriveDAO.getInstance();
        dao.openDB();
        try {
            dao.beginTransaction();
            // removeTagAll clears the tags and their order, and addTag writes only the tag row. So
            // tag A has no stored order, and getTag reports its order as -1.
            dao.removeTagAll();
            HashMap<String, String> tagDef = tagRow("A");
            dao.addTag(tagDef);
            dao.commit();
        } finally {
            dao.closeDBQuietly();
        }
        TdTagInfoBean tag = dm.getTag("A");
        assertEquals("A", tag.tagId);
        assertEquals(-1L, tag.order);
    }
}
