package com.zenvitec.td;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.zenvitec.cm.CmByteBuffer;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmAppLowMemory;
import com.zenvitec.cm.ICmApplication;
import com.zenvitec.cm.ICmUIProvider;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.td.convert.TdTaggedDriveExporter;
import com.zenvitec.td.convert.TdTaggedDriveImporter;
import com.zenvitec.td.manager.TdDocumentManager;
import com.zenvitec.td.manager.TdFolderManager;
import com.zenvitec.td.manager.TdFolderManagerTransaction;
import com.zenvitec.td.manager.TdTagInfoManager;
import com.zenvitec.td.manager.TdTaggedDriveDAO;
import com.zenvitec.td.manager.TdTaggedDriveDBManager;
import com.zenvitec.td.manager.TdTaggedDriveManager;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.td.manager.bean.TdTagOrderBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The cabinet's folders and tags in taggeddrive.db (native TaggedDriveComponent), through the td
 * managers the cabinet's DmDocumentManager calls. (DmDocumentManager and its initializer join once
 * they compile; until then firstStart() does what DmDocumentManagerInitializer does on a first
 * start: copy init/td/taggeddrive.db and import init/td/data/default.)
 */
@RunWith(RobolectricTestRunner.class)
public class FolderAndTagStoreTest {

    /** Until NoteAnytimeApplication compiles: the application parts CmUtils asks for. */
    private static final class App implements ICmApplication, ICmAppLowMemory, CmTaskManager.IWaitingScreen {
        public ICmAppLowMemory getLowMemoryManager() { return this; }
        public ICmUIProvider getUIProvider() { return null; }
        public boolean isDebug() { return false; }
        public boolean isTabletSize(Context context) { return false; }
        public void onApplicationLowMemory() { }
        public void addLowMemoryEventListener(ILowMemoryListener listener) { }
        public void removeLowMemoryEventListener(ILowMemoryListener listener) { }
        public void start(boolean asBackground) { }
        public void end() { }
    }

    private final TdFolderManager folders = TdFolderManager.getInstance();
    private final TdTagInfoManager tags = TdTagInfoManager.getInstance();
    private final TdDocumentManager docs = TdDocumentManager.getInstance();
    private final TdTaggedDriveManager drive = TdTaggedDriveManager.getInstance();

    @Before
    public void firstStart() {
        App app = new App();
        CmUtils.initialize(app, RuntimeEnvironment.getApplication());
        CmTaskManager.initialize(app, app);
        CmByteBuffer.initialize(app);
        File dbFile = TdTaggedDriveDBManager.getInstance().initialDbFromAssets();
        assertNotNull(dbFile);
        TdTaggedDriveDAO.setDefaultDbFilePath(dbFile.getAbsolutePath());
        File json = DmUtils.createTempFolderWithPrefix("tdInitDataJson");
        for (String name : new String[] { "TAGDEF", "TAGORDER", "FOLDERDEF", "FOLDERPROPERTY", "TD_MASTER" }) {
            assertTrue(CmUtils.copyFileFromAsset("init/td/data/default/" + name + ".json", new File(json, name + "_0.json")));
        }
        assertTrue(TdTaggedDriveImporter.getInstance().importTaggedDrive(dbFile, json));
    }

    private void tag(String... names) {
        for (String name : names) {
            assertEquals(TdErrorCode.NoError, tags.createTagInfo(TdTagInfoBean.beanWithTagNameAndColor(name, 1L)));
        }
    }

    private TdErrorCode folder(String... path) {
        return folders.addFolder(TdFolderInfoBean.beanWithTagsList(new ArrayList<Object>(Arrays.asList((Object[])path))));
    }

    private List<String> subFolders(String absPath) {
        List<String> ret = new ArrayList<String>();
        for (TdFolderInfoBean bean : folders.getSubFolder(absPath)) ret.add(bean.absPath);
        return ret;
    }

    private List<String> tagNames() {
        List<String> ret = new ArrayList<String>();
        for (TdTagInfoBean bean : tags.getTagInfoAll()) ret.add(bean.name);
        return ret;
    }

    private static ArrayList<Object> list(Object... items) {
        return new ArrayList<Object>(Arrays.asList(items));
    }

    @Test
    public void firstStartBuildsTheStoreFromTheAssets() {
        assertTrue(TdTaggedDriveDAO.isInitialized());
        assertTrue(folders.existsFolder("/"));
        assertEquals(new ArrayList<String>(), subFolders("/"));
        assertEquals(new ArrayList<Object>(), tags.getTagOrder().tagOrder);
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
        tag("A", "B", "C", "X");
        assertEquals(TdErrorCode.NoError, folder("A"));
        assertEquals(TdErrorCode.NoError, folder("B"));
        assertEquals(TdErrorCode.NoError, folder("A", "C"));
        // a new folder comes first among its siblings
        assertEquals(Arrays.asList("/B/", "/A/"), subFolders("/"));
        assertEquals(1, folders.getFolderSiblingCount("/A/C/"));

        // reorder
        TdFolderInfoBean root = folders.getFolder("/");
        root.childrenOrder = list("A", "B");
        assertEquals(TdErrorCode.NoError, folders.reOrderSubFolder(root));
        assertEquals(Arrays.asList("/A/", "/B/"), subFolders("/"));

        // rename /B/ to /X/ as the cabinet does: new folder in the old one's place, old one deleted
        assertEquals(TdErrorCode.NoError, folder("X"));
        root = folders.getFolder("/");
        root.childrenOrder = list("A", "X", "B");
        assertEquals(TdErrorCode.NoError, folders.reOrderSubFolder(root));
        assertEquals(TdErrorCode.NoError, folders.removeLeafFolder("/B/"));
        assertEquals(Arrays.asList("/A/", "/X/"), subFolders("/"));

        // move /A/C/ under /X/: gone from /A/, recorded as deleted for sync
        assertEquals(TdErrorCode.NoError, drive.moveFolder("/A/C/", "/X/", null));
        assertFalse(folders.existsFolder("/A/C/"));
        assertTrue(folders.isLeafFolder("/A/"));
        assertEquals(Arrays.asList("/X/C/"), subFolders("/X/"));
        assertEquals(TdErrorCode.NoError, docs.addDocument("d1"));
        assertEquals(TdErrorCode.NoError, docs.setTagToDocument("d1", list("X", "C")));
        assertEquals(Arrays.asList("d1"), folders.getFolderDocumentList("/X/C/"));
        assertEquals(new ArrayList<String>(), folders.getFolderDocumentList("/X/"));

        // copy /X/C/ to the root: both remain
        assertEquals(TdErrorCode.NoError, drive.copyFolder("/X/C/", "/", null));
        assertEquals(Arrays.asList("/C/", "/A/", "/X/"), subFolders("/"));
        assertTrue(folders.existsFolder("/X/C/"));
        assertEquals(Arrays.asList("d1"), folders.getFolderDocumentList("/C/"));

        // delete: only leaves, never the root
        assertEquals(TdErrorCode.NotLeafFolderError, folders.removeLeafFolder("/X/"));
        assertEquals(TdErrorCode.NoError, folders.removeLeafFolder("/X/C/"));
        assertEquals(TdErrorCode.NoError, folders.removeLeafFolder("/X/"));
        assertEquals(Arrays.asList("/C/", "/A/"), subFolders("/"));
        assertEquals(TdErrorCode.NotLeafFolderError, folders.removeLeafFolder("/"));
    }

    @Test
    public void folderRulesAreChecked() {
        tag("A", "B");
        assertEquals(TdErrorCode.NoError, folder("A"));
        assertEquals(TdErrorCode.NoError, folder("A", "B"));
        assertEquals(TdErrorCode.TagAlreadyExistsInSibling, folder("A"));
        assertEquals(TdErrorCode.TagAlreadyExistsInParent, folder("A", "B", "A"));
        assertEquals(TdErrorCode.ParentPathNotExist, folder("Z", "A"));
        assertEquals(TdErrorCode.InvalidTagName, folder("A", "a:b"));
        assertEquals(TdErrorCode.FolderNotExist, folders.removeLeafFolder("/Z/"));

        assertEquals(TdErrorCode.CopyFolderIsSameDestination, drive.copyFolder("/A/B/", "/A/", null));
        assertEquals(TdErrorCode.CopyFolderPathIsInvalid, drive.moveFolder("/A/", "/A/B/", null));
        assertFalse(drive.checkMoveFolder("/A/", "/A/B/", null));
        // a tree may not land under a path that holds one of its tags
        assertEquals(TdErrorCode.NoError, drive.copyFolder("/A/B/", "/", null));
        assertEquals(TdErrorCode.TagAlreadyExistsInParent, drive.copyFolder("/A/", "/B/", null));
        // a failed check leaves nothing behind
        assertTrue(drive.checkCopyFolder("/B/", "/A/B/", null) == false);
        assertEquals(Arrays.asList("/B/", "/A/"), subFolders("/"));

        // while sync holds the write lock nothing is written
        assertTrue(drive.getTaggedDriveLockManager().lockTaggedDriveForWrite());
        try {
            assertEquals(TdErrorCode.WriteLockForSync, folder("B", "A"));
            assertEquals(TdErrorCode.WriteLockForSync, folders.removeLeafFolder("/B/"));
        } finally {
            drive.getTaggedDriveLockManager().unlockTaggedDriveForWrite();
        }
        assertEquals(Arrays.asList("/B/", "/A/"), subFolders("/"));
    }

    @Test
    public void tagsAreCreatedRenamedReorderedAndDeleted() {
        tag("A", "B", "C");
        assertEquals(Arrays.asList("C", "B", "A"), tagNames());
        assertEquals(TdErrorCode.TagAlreadyExists, tags.createTagInfo(TdTagInfoBean.beanWithTagNameAndColor("A", 2L)));
        assertEquals(TdErrorCode.InvalidTagName, tags.createTagInfo(TdTagInfoBean.beanWithTagNameAndColor("a/b", 2L)));

        TdTagInfoBean b = tags.getTagInfo("B");
        b.name = "Bee";
        assertEquals(TdErrorCode.NoError, tags.updateTag(b));
        assertEquals("Bee", tags.getTagInfo("B").name);

        TdTagOrderBean order = tags.getTagOrder();
        order.tagOrder = list("A", "B", "C");
        assertEquals(TdErrorCode.NoError, tags.reOrderTag(order));
        assertEquals(Arrays.asList("A", "Bee", "C"), tagNames());

        assertEquals(TdErrorCode.NoError, tags.removeTag("A"));
        assertFalse(tags.existsTagInfo("A"));
        assertEquals(Arrays.asList("Bee", "C"), tagNames());
        assertEquals(list("B", "C"), tags.getTagOrder().tagOrder);
        assertEquals(2, tags.getTagCount());
    }

    @Test
    public void notesAreListedByFolderAndByTag() {
        tag("A", "C", "X", "red");
        assertEquals(TdErrorCode.NoError, folder("A"));
        assertEquals(TdErrorCode.NoError, folder("A", "C"));
        assertEquals(TdErrorCode.NoError, folder("X"));
        for (String id : new String[] { "d1", "d2", "d3" }) {
            assertEquals(TdErrorCode.NoError, docs.addDocument(id));
        }
        assertEquals(TdErrorCode.NoError, docs.setTagToDocument("d1", list("A", "red")));
        assertEquals(TdErrorCode.NoError, docs.setTagToDocument("d2", list("A", "C")));
        assertEquals(TdErrorCode.TagNotExist, docs.setTagToDocument("d3", list("nope")));

        // a note is in a folder when it has the folder's path tags and none of its children's
        assertEquals(Arrays.asList("d1"), folders.getFolderDocumentList("/A/"));
        assertEquals(Arrays.asList("d2"), folders.getFolderDocumentList("/A/C/"));
        assertEquals(Arrays.asList("d3"), folders.getFolderDocumentList("/"));
        assertEquals(Arrays.asList("d1", "d2"), folders.getDocumentListInFolderTreeRecursive("/A/"));
        assertEquals(Arrays.asList("d1", "d2"), docs.getDocumentIdsForTag("A"));
        assertEquals(list("red", "X"), folders.getAvailableTagNamesInFolder("/A/"));

        // move d1 from /A/ to /A/C/ (its plain tag stays), copy d2 to /X/
        assertEquals(TdErrorCode.NoError, drive.moveDocument("d1", "/A/", "/A/C/"));
        assertEquals(Arrays.asList("d1", "d2"), folders.getFolderDocumentList("/A/C/"));
        assertEquals(list("red", "C", "A"), docs.getTagIdsForDocument("d1"));
        assertEquals(TdErrorCode.NoError, drive.copyDocument("d2", "/A/C/", "/X/"));
        assertTrue(folders.existsDocumentInFolder("d2", "/X/"));
        assertTrue(folders.existsDocumentInFolder("d2", "/A/C/"));
        assertEquals(TdErrorCode.DocumentNotExist, drive.moveDocument("d2", "/", "/A/"));

        assertEquals(TdErrorCode.NoError, docs.removeDocument("d2"));
        assertEquals(Arrays.asList("d1"), docs.getDocumentIdsForTag("C"));
    }

    @Test
    public void theStoreSurvivesAReopen() {
        tag("A");
        assertEquals(TdErrorCode.NoError, folder("A"));
        assertEquals(TdErrorCode.NoError, docs.addDocument("d1"));
        assertEquals(TdErrorCode.NoError, docs.setTagToDocument("d1", list("A")));
        assertEquals(TdErrorCode.NoError, folders.setCurrentFolder("/A/"));

        // a second start finds the registered file and opens it again
        TdTaggedDriveDAO.getInstance().closeDBQuietly();
        TdTaggedDriveDAO.setDefaultDbFilePath(null);
        assertFalse(TdTaggedDriveDAO.isInitialized());
        File dbFile = TdTaggedDriveDBManager.getInstance().getDbFile();
        assertTrue(dbFile.exists());
        TdTaggedDriveDAO.setDefaultDbFilePath(dbFile.getAbsolutePath());

        assertEquals(Arrays.asList("/A/"), subFolders("/"));
        assertEquals(Arrays.asList("d1"), folders.getFolderDocumentList("/A/"));
        assertEquals("/A/", folders.getCurrentFolder());
        assertEquals(TdErrorCode.NoError, folders.removeCurrentFolder());
        assertNull(folders.getCurrentFolder());
    }

    @Test
    public void theTreeExportsAndImportsIntoAFreshStore() {
        tag("A", "B");
        assertEquals(TdErrorCode.NoError, folder("A"));
        assertEquals(TdErrorCode.NoError, folder("A", "B"));
        File exportDir = DmUtils.createTempFolderWithPrefix("tdExport");
        assertTrue(TdTaggedDriveExporter.getInstance().exportTaggedDrive(TdTaggedDriveDBManager.getInstance().getDbFile(), exportDir));

        // as the tagged-drive sync does: a store made from the asset, filled from the export
        File fresh = TdTaggedDriveDBManager.getInstance().initialDbFromAssets();
        assertTrue(TdTaggedDriveImporter.getInstance().importTaggedDrive(fresh, exportDir));
        TdTaggedDriveDAO.setDefaultDbFilePath(fresh.getAbsolutePath());
        assertEquals(Arrays.asList("/A/"), subFolders("/"));
        assertEquals(Arrays.asList("/A/B/"), subFolders("/A/"));
        assertEquals(Arrays.asList("B", "A"), tagNames());
        assertEquals(list("B", "A"), tags.getTagOrder().tagOrder);
        // the folders' conditions are rebuilt by the import
        assertEquals(TdErrorCode.NoError, docs.addDocument("d1"));
        assertEquals(TdErrorCode.NoError, docs.addDocument("d2"));
        assertEquals(TdErrorCode.NoError, docs.setTagToDocument("d1", list("A")));
        assertEquals(TdErrorCode.NoError, docs.setTagToDocument("d2", list("A", "B")));
        assertEquals(Arrays.asList("d1"), folders.getFolderDocumentList("/A/"));
        assertEquals(Arrays.asList("d2"), folders.getFolderDocumentList("/A/B/"));
    }

    @Test
    public void daoFailuresReachTheCallerAsCmException() {
        TdFolderManagerTransaction transaction = new TdFolderManagerTransaction(null);
        TdTaggedDriveDAO dao = TdTaggedDriveDAO.getInstance();
        try {
            transaction.getFolder("/", dao); // not open
            fail();
        } catch (CmException expected) {
        }
        dao.openDB();
        try {
            dao.beginTransaction();
            HashMapOf tagDef = new HashMapOf("TAGNAME", "A", "DISPLAYNAME", "A", "COLOR", "1");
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

    private static final class HashMapOf extends java.util.HashMap<String, String> {
        HashMapOf(String... keyValues) {
            for (int i = 0; i < keyValues.length; i += 2) put(keyValues[i], keyValues[i + 1]);
        }
    }
}
