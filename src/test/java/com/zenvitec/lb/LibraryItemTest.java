package com.zenvitec.lb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenvitec.cm.CmByteBuffer;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmAppLowMemory;
import com.zenvitec.cm.ICmApplication;
import com.zenvitec.cm.ICmUIProvider;
import com.zenvitec.lb.LbConstants.LbPageType;
import com.zenvitec.nt.NtUserDefaults;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** "Register as part" puts the selection's part file into My Items; the library lists, bookmarks and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class LibraryItemTest {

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

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void init() {
        App app = new App();
        CmUtils.initialize(app, RuntimeEnvironment.getApplication());
        CmTaskManager.initialize(app, app);
        CmByteBuffer.initialize(app);
        NtUserDefaults.initialize(RuntimeEnvironment.getApplication());
    }

    /** A part file as LbPartsUtils exports it: manifest with title and thumbnail, and the drawing. */
    private File partFile(String title) throws Exception {
        File file = tmp.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            String[][] entries = {
                {"manifest.1.xml", "<manifest xmlns=\"http://xmlns.zenvitec.com/noteanytime/partmanifest/1.0\" version=\"1\">"
                        + "<title>" + title + "</title><part type=\"drawelements\" ref=\"drawelements3.1.xml\"/>"
                        + "<thumbnail ref=\"thumbnail.jpg\"/></manifest>"},
                {"drawelements3.1.xml", "<de:drawelements xmlns:de=\"http://xmlns.zenvitec.com/noteanytime/drawelements/1.0\" version=\"3\"/>"},
                {"thumbnail.jpg", "jpeg bytes"},
            };
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    @Test
    public void myItemIsRegisteredListedBookmarkedAndDeleted() throws Exception {
        LbLibraryItemManager manager = LbLibraryItemManager.getInstance();
        File part = partFile("Arrow");
        assertTrue(manager.registerLibraryMyItemFromFile(part));
        assertFalse("the exported file is taken in", part.exists());

        List<Map<String, Object>> mine = LibrarySystemSetupTest.parts(manager.loadPageDataArray(), LbPageType.LbPageType_USER);
        assertEquals(1, mine.size());
        String entityId = (String) mine.get(0).get("entityId");
        assertEquals("Arrow", mine.get(0).get("title"));
        assertTrue(manager.existsItem(entityId));
        assertEquals("jpeg bytes", new String(CmUtils.loadFileInBuffer(new File((String) mine.get(0).get("imagePath"))), StandardCharsets.UTF_8));
        assertTrue(LibrarySystemSetupTest.parts(manager.loadPageDataArray(), LbPageType.LbPageType_BOOKMARK).isEmpty());

        manager.updateItemBookmarked(entityId, true);
        manager.updateItemUseDate(entityId);
        List<Object> pages = manager.loadPageDataArray();
        assertEquals(entityId, LibrarySystemSetupTest.parts(pages, LbPageType.LbPageType_BOOKMARK).get(0).get("entityId"));
        assertEquals(entityId, LibrarySystemSetupTest.parts(pages, LbPageType.LbPageType_HISTORY).get(0).get("entityId"));
        manager.savePageDataArray(pages);
        assertEquals(1, LibrarySystemSetupTest.parts(manager.loadPageDataArray(), LbPageType.LbPageType_BOOKMARK).size());

        manager.deleteItem(entityId, false);
        assertNull(manager.itemMetaData(entityId));
        assertFalse(manager.existsItem(entityId));
        pages = manager.loadPageDataArray();
        assertTrue(LibrarySystemSetupTest.parts(pages, LbPageType.LbPageType_USER).isEmpty());
        assertTrue("the saved index drops the dead link", LibrarySystemSetupTest.parts(pages, LbPageType.LbPageType_BOOKMARK).isEmpty());
    }
}
