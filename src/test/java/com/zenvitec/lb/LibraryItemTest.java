/*
 * Registers a hand-built part archive into the library's My Items, then follows it through the
 * page data the library reads: listed on the user page, bookmarked, recorded in history, saved,
 * and deleted. Parts are picked out of loadPageDataArray with LibrarySystemSetupTest.parts. The
 * item is addressed by the entityId read from its listing, which every later call takes.
 */
package com.zenvitec.lb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.lb.LbConstants.LbPageType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A part file as LbPartsUtils exports it: manifest with title and thumbnail, and the drawing. */
    private File partFile(String title) throws Exception {
        // The zip holds the manifest, the drawing XML and the thumbnail; the manifest's ref
        // attributes name the other two entries.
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
        // The source file no longer exists after registering.
        assertFalse("the exported file is taken in", part.exists());

        List<Map<String, Object>> mine = LibrarySystemSetupTest.parts(manager.loadPageDataArray(), LbPageType.LbPageType_USER);
        assertEquals(1, mine.size());
        String entityId = (String) mine.get(0).get("entityId");
        assertEquals("Arrow", mine.get(0).get("title"));
        assertTrue(manager.existsItem(entityId));
        // imagePath points at a stored file whose bytes match the archive's thumbnail entry.
        assertEquals("jpeg bytes", new String(CmUtils.loadFileInBuffer(new File((String) mine.get(0).get("imagePath"))), StandardCharsets.UTF_8));
        // A newly registered item is not bookmarked.
        assertTrue(LibrarySystemSetupTest.parts(manager.loadPageDataArray(), LbPageType.LbPageType_BOOKMARK).isEmpty());

        // After bookmarking and recording use, a freshly loaded page array lists the item on the
        // bookmark and history pages; savePageDataArray stores that array, and the bookmark is
        // still there after a reload.
        manager.updateItemBookmarked(entityId, true);
        manager.updateItemUseDate(entityId);
        List<Object> pages = manager.loadPageDataArray();
        assertEquals(entityId, LibrarySystemSetupTest.parts(pages, LbPageType.LbPageType_BOOKMARK).get(0).get("entityId"));
        assertEquals(entityId, LibrarySystemSetupTest.parts(pages, LbPageType.LbPageType_HISTORY).get(0).get("entityId"));
        manager.savePageDataArray(pages);
        assertEquals(1, LibrarySystemSetupTest.parts(manager.loadPageDataArray(), LbPageType.LbPageType_BOOKMARK).size());

        // After the delete the item has no metadata and existsItem is false.
        manager.deleteItem(entityId, false);
        assertNull(manager.itemMetaData(entityId));
        assertFalse(manager.existsItem(entityId));
        pages = manager.loadPageDataArray();
        assertTrue(LibrarySystemSetupTest.parts(pages, LbPageType.LbPageType_USER).isEmpty());
        // The saved array still listed the item as bookmarked, yet the reload after the delete
        // drops it from both the user and the bookmark pages.
        assertTrue("the saved index drops the dead link", LibrarySystemSetupTest.parts(pages, LbPageType.LbPageType_BOOKMARK).isEmpty());
    }
}
