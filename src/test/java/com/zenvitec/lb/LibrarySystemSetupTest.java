/*
 * Checks the first-start install of the system library through three singleton managers: the item,
 * sheet-template and background-image managers each run their setup, then their page data is read
 * back and filtered to system pages by the parts helper. The first test also reruns the item setup
 * to show that a second install leaves exactly one system item. The second test registers a
 * downloaded sheet built from a part with no updateDate, then gives the same part a date and
 * expects needUpdate to report it as newer.
 */
package com.zenvitec.lb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvitec.lb.LbConstants.LbPageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** At first start NtStartup installs the system library from the assets' init/library products. */
@RunWith(RobolectricTestRunner.class)
public class LibrarySystemSetupTest {

    /** The parts (entityId, title) of the pages of one type. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> parts(List<Object> pages, LbPageType type) {
        // Collects the parts of every matching page into one flat list, in page order, so two
        // system pages with one part each give a list of two.
        List<Map<String, Object>> parts = new ArrayList<Map<String, Object>>();
        for (Object page : pages) {
            Map<String, Object> pageDic = (Map<String, Object>) page;
            // A reference comparison: a page matches only when its map holds this very enum
            // constant under "type", so a type stored as a string or number is never matched.
            if (pageDic.get("type") == type) {
                // Every page of the wanted type must carry a "partsArray" list; a null there
                // throws NullPointerException in the for-each.
                for (Object part : (List<Object>) pageDic.get("partsArray")) parts.add((Map<String, Object>) part);
            }
        }
        return parts;
    }

    @Test
    public void firstStartInstallsTheSystemItemSheetAndBackgroundImages() throws Exception {
        LbLibraryItemManager items = LbLibraryItemManager.getInstance();
        // The setup must report success before its page data is read, since the assertions below
        // rely on the install having finished.
        assertTrue(items.setupSystemItem(false, true));
        List<Map<String, Object>> systemItems = parts(items.loadPageDataArray(), LbPageType.LbPageType_SYSTEM);
        assertEquals(1, systemItems.size());
        assertEquals("item-system001-001", systemItems.get(0).get("entityId"));
        assertEquals("Pen strokes", systemItems.get(0).get("title"));
        assertTrue(items.existsItem("item-system001-001"));
        // The part's imagePath must name a non-empty file, so the thumbnail was actually written
        // during the install.
        assertTrue("thumbnail taken from the part", new File((String) systemItems.get(0).get("imagePath")).length() > 0);
        BufferedImage thumbnail = ImageIO.read(new File((String) systemItems.get(0).get("imagePath")));
        // getRGB returns packed ARGB, so the low byte is the blue channel of the top-left pixel;
        // above 0xf0 means a near-white corner rather than a dark background.
        assertTrue("the strokes on white, not a black square", (thumbnail.getRGB(0, 0) & 0xff) > 0xf0);

        LbLibrarySheetTemplateManager sheets = LbLibrarySheetTemplateManager.getInstance();
        assertTrue(sheets.setupSystemSheetTemplate(false));
        List<Map<String, Object>> systemSheets = parts(sheets.loadPageDataArray(), LbPageType.LbPageType_SYSTEM);
        // Two system sheets are expected, and the next two lines check each of them by its entity
        // id.
        assertEquals(2, systemSheets.size());
        assertTrue(sheets.existsSheetTemplate("sheet-system001-001"));
        assertTrue("the front cover's sheet", sheets.existsSheetTemplate("com.zenvitec.noteanytime.sheet.system001.002"));

        LbLibraryBgImageManager images = LbLibraryBgImageManager.getInstance();
        assertTrue(images.setupSystemItem(false));
        // The boolean picks which list of background images is loaded; the sheet image and the
        // cover image are read from the two lists separately.
        List<Map<String, Object>> sheetImages = parts(images.loadPageDataArray(true), LbPageType.LbPageType_SYSTEM);
        List<Map<String, Object>> coverImages = parts(images.loadPageDataArray(false), LbPageType.LbPageType_SYSTEM);
        assertEquals("bgimage-sheet001-001", sheetImages.get(0).get("entityId"));
        assertEquals("bgimage-cover001-001", coverImages.get(0).get("entityId"));
        // The sheet image's "image" path must point at a non-empty file, not just be listed.
        assertTrue(new File((String) sheetImages.get(0).get("image")).length() > 0);

        // a version up installs them again, once
        assertTrue(items.setupSystemItem(true, true));
        // Still exactly one system part after the rerun, so a repeated setup replaces the entry
        // instead of adding a second copy.
        assertEquals(1, parts(items.loadPageDataArray(), LbPageType.LbPageType_SYSTEM).size());
    }

    /** A store sheet kept without dates has no update date; the store's newer part of it is then an update, no crash. */
    @Test
    public void aSheetKeptWithoutDatesTakesTheStoresNewerPart() throws Exception {
        // The manager is a process-wide singleton, so this test shares its state with any earlier
        // setup in the same run.
        LbLibrarySheetTemplateManager sheets = LbLibrarySheetTemplateManager.getInstance();
        Map<String, Object> part = new HashMap<String, Object>();
        part.put("entityId", "store-sheet-001");
        Map<String, Object> product = new HashMap<String, Object>();
        product.put("p_id", "pack1");
        product.put("p_isFree", "1");
        // The product lists the same entity id as the part, so the metadata built from them
        // describes one downloaded sheet of this product.
        product.put("p_partsArray", new ArrayList<Object>(Arrays.asList(Collections.singletonMap("entityId", "store-sheet-001"))));
        File file = File.createTempFile("sheet", ".state");
        Files.write(file.toPath(), "sheet".getBytes(StandardCharsets.UTF_8));
        // Registers a small temporary file as the sheet's contents, using metadata built from a
        // part that has no updateDate yet.
        assertTrue(sheets.registerLibrarySheetTemplateFromFile(file,
                sheets.createLibraryDownloadSheetTemplateMetaData(part, product, false, "en"), "store-sheet-001", false));
        // The same part map now carries a date, as the store's newer copy would, so needUpdate has
        // to compare a dated part against a sheet kept without one.
        part.put("updateDate", "2026-02-01T00:00:00.000Z");
        assertTrue(sheets.needUpdate("store-sheet-001", part, false));
    }
}
