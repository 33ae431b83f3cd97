/*
 * Runs bulk export and import through the cabinet's dialogs under Robolectric. setUp starts the
 * app as already installed and registers a plain Activity as the current cabinet. The test fills
 * folder Trip with two titled notes, exports them through doExport and a folder created in the
 * file chooser, then imports that folder into Trip copy. Dialogs are found by fragment tag after
 * idling the main looper, and buttons are clicked by view id. Each run is finished by starting
 * BulkImportActivity from the intent left behind and polling until its return button shows.
 */
package com.zenvitec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.zenvitec.cm.CmMimeType;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.noteanytime.R;
import com.zenvitec.noteanytime.Screens;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.dialog.UiDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

/**
 * Bulk export and import from the cabinet: a folder's notes are written as note files into a
 * folder made in the file chooser, and importing that folder into another cabinet folder gives the
 * same notes there.
 */
@RunWith(RobolectricTestRunner.class)
public class BulkExportImportTest {

    private DmDocumentManager dm;
    private Activity cabinet;

    @Before
    public void setUp() {
        Screens.installed(); // the first start has installed the library and the samples
        cabinet = Robolectric.buildActivity(Activity.class).setup().get();
        NtStartup.initialize(cabinet);
        UiCurrentActivityManager.getInstance().registerActivity(cabinet);
        dm = DmDocumentManager.getInstance();
    }

    /**
     * Idles the main looper before each check so posted work runs first. It makes up to 400 tries
     * 25 ms apart, about 10 s of sleeping, then fails with the given name.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        fail("timed out: " + what);
    }

    private CabinetTreeItem folder(String name) {
        // There is no catch here, so each folder name must be new.
        dm.createTag(TdTagInfoBean.beanWithTagNameAndColor(name, 0L), true);
        dm.createFolder(TdFolderInfoBean.beanWithTagsList(new ArrayList<Object>(Arrays.asList(name))));
        return CabinetTreeItem.createFromTags(Arrays.asList(name));
    }

    private void note(CabinetTreeItem folder, String title) {
        IDmDocumentEditor editor = dm.openNewDocument(folder.getTagsObject(), CmMimeType.MIMETYPE_MODEL_ATDOC);
        // The title becomes the key in notesIn and the exported file name, for example "Day
        // 1.atdoc".
        editor.setMetaData("title", title);
        dm.closeDocument(editor, DmDocumentManagerCloseMode.Save);
    }

    /** Title to page count of the notes in a folder. */
    private TreeMap<String, Long> notesIn(CabinetTreeItem folder) throws Exception {
        // A TreeMap keyed by title makes two folders compare equal whatever order their notes are
        // listed in. Notes with the same title would collapse into one entry.
        TreeMap<String, Long> notes = new TreeMap<String, Long>();
        for (String docId : CabinetUtils.getDocumentIDs(folder, null)) {
            notes.put(dm.getDocumentInfo(docId).getTitle(), dm.getDocumentPageCount(docId));
        }
        return notes;
    }

    private UiDialog shown(String tag) {
        // Idling first lets a dialog that a click just asked for become attached before the
        // lookup.
        ShadowLooper.idleMainLooper();
        return (UiDialog) cabinet.getFragmentManager().findFragmentByTag(tag);
    }

    /** The Done button of a dialog's header. */
    private static void done(UiDialog dialog) {
        dialog.getDialog().findViewById(R.id.dlg_right_button).findViewById(R.id.control_button_header).performClick();
    }

    /** Runs the BulkImportActivity the chooser's answer started, until its back button shows. */
    private void runBulk() throws Exception {
        // getNextStartedActivity takes the intent the chooser's answer started. The same intent is
        // used to build the activity, so whatever it carries reaches BulkImportActivity.
        Intent started = shadowOf(cabinet).getNextStartedActivity();
        assertEquals(BulkImportActivity.class.getName(), started.getComponent().getClassName());
        final Activity bulk = Robolectric.buildActivity(BulkImportActivity.class, started).setup().get();
        waitFor("bulk done", () -> bulk.findViewById(R.id.button_return).getVisibility() == View.VISIBLE);
        bulk.findViewById(R.id.button_return).findViewById(R.id.control_button_base).performClick();
    }

    @Test
    public void exportedFolderImportsBackAsTheSameNotes() throws Exception {
        CabinetTreeItem trip = folder("Trip");
        note(trip, "Day 1");
        note(trip, "Day 2");
        CabinetTreeItem copy = folder("Trip copy");

        BulkImportActivity.doExport(cabinet, trip);
        UiDialog chooser = shown("UiFileSelectDialog");
        // Create-folder opens a second dialog. The name is typed and confirmed, then Done on the
        // chooser picks the new folder.
        chooser.getDialog().findViewById(R.id.file_selection_create_folder).performClick();
        UiDialog create = shown("UiFileSelectionCreateFolder");
        ((EditText) create.getDialog().findViewById(R.id.CreateFolder_EditText)).setText("Trip export");
        done(create);
        done(shown("UiFileSelectDialog"));
        runBulk();

        // The chosen folder is read back from the user default LastAtdocDir, which must name "Trip
        // export" and hold both notes as .atdoc files.
        File dir = new File(NtUserDefaults.getInstance().getStringValue("LastAtdocDir", null));
        assertEquals("Trip export", dir.getName());
        List<String> files = Arrays.asList(dir.list());
        assertTrue(files.toString(), files.contains("Day 1.atdoc") && files.contains("Day 2.atdoc"));

        BulkImportActivity.doImport(cabinet, copy);
        // Done is pressed without browsing, so the folder the chooser starts in is the one
        // imported.
        done(shown("UiFileSelectDialog"));
        runBulk();

        assertEquals(notesIn(trip), notesIn(copy));
        // Equal maps alone would also pass if both folders were empty; the size check rules that
        // out.
        assertEquals(2, notesIn(copy).size());
    }
}
