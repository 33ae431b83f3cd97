/*
 * Drives the item library's store end to end: a product folder is written under a temporary root,
 * local StoreServer, DriveServer and CloudServer instances are started, and the app is pointed at
 * them through developer user defaults. The user is signed in, a subscription purchase is injected
 * and restored so contents count as unlimited, a note is opened, and the library's store dialog is
 * walked from its page index to the product's download button until the item exists. A second test
 * writes part contents straight through the contents manager and checks that the item library sees
 * them at once.
 */
package com.zenvitec.lb;

import static com.zenvitec.noteanytime.Screens.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.zenvitec.cm.CmMimeType;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.impl.contents.DmLibraryItemContentsManager;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.lb.iab.LbIabHelper;
import com.zenvitec.lb.iab.LbPurchaseInfo;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;

import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.stubs.server.CloudServer;
import com.zenvitec.stubs.server.DriveServer;
import com.zenvitec.stubs.server.StoreServer;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.library.item.LibraryStoreViewDialog;
import com.zenvitec.ui.library.item.LibraryViewDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The library store (Add Item, then the store button) lists the stand-in store's page and downloads
 * a product into the item library.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreDownloadTest {
    /**
     * A fresh folder per test holds the product tree and the drive's storage, so nothing carries
     * over between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Servers are kept in fields only so that stop can shut down whichever ones a test started.
     */
    private StoreServer store;
    private DriveServer drive;
    private CloudServer cloud;

    @After
    public void stop() {
        // Each server is checked for null because the second test starts none, and a failure
        // part-way through may leave some unstarted.
        if (store != null) store.stop();
        if (cloud != null) cloud.stop();
        if (drive != null) drive.stop();
    }

    /** A tap on the anytime menu's entry in the cabinet. */
    private static void command(MainActivity cabinet, NtCommand cmd) throws Exception {
        // Opens the cabinet's anytime menu first, since choose only finds entries in the menu
        // currently shown.
        tap(cabinet.findViewById(R.id.cabinet_anytime_button));
        choose(cabinet, cmd.toString());
    }

    /** The app's button (a UiButton) that shows the text. */
    private static View button(View root, String text) {
        // Finds the view showing the text, which may be a label inside the button, then climbs
        // parents until the enclosing UiButton is reached.
        View v = showing(root, text);
        while (!(v instanceof UiButton)) v = (View) v.getParent();
        return v;
    }

    @Test
    public void theLibraryStoreDownloadsAProductIntoTheItemLibrary() throws Exception {
        // a product of the store's item page (page type 1): its index and one part, as the library's products hold them
        File product = new File(tmp.getRoot(), "store/1/items/pack1");
        // The path store/1/items/pack1 places the product under the store's page type 1 and its
        // items page, matching the tap on "items" below.
        product.mkdirs();
        Files.write(new File(product, "product.properties").toPath(), "title=Pack one\n".getBytes(StandardCharsets.UTF_8));
        // The index names one part whose partFile points at the .part file copied in next, so the
        // download has real part contents to install.
        Files.write(new File(product, LbConstants.PRODUCT_INDEX_FILE_NAME).toPath(), ("{\"p_id\":\"pack1\",\"p_parts\":[{\"entityId\":\"store-item-001\","
                + "\"title\":{\"*\":\"Store item\"},\"partFile\":\"store-item-001.part\"}]}").getBytes(StandardCharsets.UTF_8));
        // Takes the first system item product from the app's assets and copies each .part entry in
        // it into the product folder.
        try (ZipInputStream in = new ZipInputStream(RuntimeEnvironment.getApplication().getAssets().open("init/library/com.zenvitec.noteanytime.item.system001.product"))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                // Files.copy refuses to overwrite, so this relies on the asset holding a single
                // .part entry.
                if (e.getName().endsWith(".part")) Files.copy(in, new File(product, "store-item-001.part").toPath());
            }
        }
        // The store serves the "store" folder, whose subfolders make up its pages and products.
        store = new StoreServer(new File(tmp.getRoot(), "store"));
        store.start();
        drive = (DriveServer) new DriveServer(tmp.newFolder("drive")).start();
        cloud = (CloudServer) new CloudServer(drive).start();
        cloud.register("ann@example.org", "secret-one", "Ann");
        RuntimeEnvironment.setQualifiers("xlarge-land");
        installed();
        // Points the app at the local store and cloud servers; both values must be set before the
        // cabinet starts and the connection is renewed.
        NtUserDefaults.getInstance().setValue(NtUserDefaultsConstants.Keys.DEV_STORE_SERVER, store.baseUrl());
        NtUserDefaults.getInstance().setValue(NtUserDefaultsConstants.Keys.DEV_DC_SERVER, cloud.baseUrl());
        MainActivity cabinet = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Renewed after DEV_DC_SERVER is set so the cloud service connects to the local cloud
        // server.
        CsCloudService.renewConnection();

        // the store's contents are for a signed-in user whose account holds the contents subscription (restored in the add-on store)
        command(cabinet, NtCommand.CMD_MMJID_SIGNIN);
        signIn(cabinet, "ann@example.org", "secret-one");
        // A purchase of the all-items subscription is added as though the billing service reported
        // it, with purchaseState 0 and the current time.
        LbIabHelper.addPurchaseForTest(new LbPurchaseInfo("{\"orderId\":\"1\",\"productId\":\"" + LbInAppPurchaseConstants.PRODUCTID_SUBSCRIPTION_ITEMALL
                + "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":0}", "signature"));
        tap(cabinet.findViewById(R.id.cabinet_anytime_button));
        choose(cabinet, cabinet.getString(R.string.Menu_About));
        choose(cabinet, NtCommand.CMD_LOOK_STORE.toString());
        Dialog addons = dialogShowing(cabinet, cabinet.getString(R.string.Menu_AddonStore));
        // The restore button makes the app pick up that purchase; the alert confirms it, and
        // isContentsUnlimited must then be true.
        tap(addons.findViewById(R.id.button_restore));
        waitForAlert(cabinet, cabinet.getString(R.string.InAppPurchase_Msg_Restored));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(LbInAppPurchaseUtils.isContentsUnlimited());
        addons.dismiss();
        // The restore continues on the task manager, so the test waits until it is idle before
        // opening a note.
        waitFor("the restore's work done", () -> !CmTaskManager.getInstance().isBusy());

        DmDocumentManager dm = DmDocumentManager.getInstance();
        // A new note is created, saved and closed, and its id is then passed to the editor through
        // the intent extras.
        IDmDocumentEditor note = dm.openNewDocument(null, CmMimeType.MIMETYPE_MODEL_ATDOC);
        String docId = note.getDocumentID();
        dm.closeDocument(note, DmDocumentManagerCloseMode.Save);
        Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = false; // the host has no hardware-accelerated window
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra("command", "editNote").putExtra("docid", docId)).setup().get();
        NtEditorWindowController window = NtEditorWindowController.getInstance();
        // The editor prepares the note asynchronously, so commands run only after isNotePrepared.
        waitFor("the note open", () -> window.isNotePrepared());

        // The put-in-parts command opens the library dialog whose store button starts the store
        // flow.
        window.getCommandManager().execCommand(NtCommand.CMD_PUTIN_PARTS, null);
        LibraryViewDialog library = dialog(editor, LibraryViewDialog.class);
        assertTrue("Store shown outside the footer, which this library hides", library.getDialog().findViewById(R.id.storeButton).isShown());
        tap(library.getDialog().findViewById(R.id.storeButton));
        LibraryStoreViewDialog storeDialog = dialog(editor, LibraryStoreViewDialog.class);
        View page = storeDialog.getDialog().getWindow().getDecorView();
        // The store's first view lists its pages; the test waits for the "items" entry before
        // tapping it.
        waitForText(() -> page, "items"); // the store's index of pages
        tap(button(page, "items"));
        // Tapping a page opens a new dialog on top, detected when the latest dialog is no longer
        // the store's own.
        waitFor("the page's store dialog", () -> ShadowDialog.getLatestDialog() != storeDialog.getDialog());
        View products = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        products.dispatchWindowFocusChanged(true); // the window manager gives the new top window the focus
        waitForText(() -> products, "Pack one");
        // The item must be absent before the tap, so the wait below proves the download installed
        // it.
        assertFalse(LbLibraryItemManager.getInstance().existsItem("store-item-001"));
        tap(button(products, editor.getString(R.string.Library_Store_DownloadBtn)));
        // The download finishes in the background, so the test waits until the item library
        // reports the part's entity id.
        waitFor("the product in the library", () -> LbLibraryItemManager.getInstance().existsItem("store-item-001"));
    }

    /** The store page looks each part up (which names its file) just before a download writes it, often within the same second. */
    @Test
    public void aPartWrittenRightAfterItsLookUpStaysInTheLibrary() throws Exception {
        // Precondition: no item with this id exists before the write.
        assertFalse(LbLibraryItemManager.getInstance().existsItem("store-item-002"));
        // Writes the contents as an item file directly, as a download does right after the store
        // page has looked up the part.
        assertTrue(DmLibraryItemContentsManager.getInstance().writeContentsDataFromData("part".getBytes(StandardCharsets.UTF_8), "store-item-002", LbConstants.LIBRARY_CONTENTS_FILE_TYPE_ITEM));
        // The item library must report the part as present immediately after the write.
        assertTrue(LbLibraryItemManager.getInstance().existsItem("store-item-002"));
    }
}
