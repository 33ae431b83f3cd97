/*
 * Exercises UiFileSelectDialog inside a plain activity, with a temporary folder as the root it
 * starts in. The dialog reports its pick through the IFileSelectionResult callback, which stores
 * the chosen file and its base folder in fields. Items are clicked in the dialog's list by their
 * shown label, and the looper is idled so the dialog fragments are added before they are looked up
 * by tag.
 */
package com.zenvitec.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * The file chooser that bulk import and note export open: a click on a listed file returns it, and
 * a folder made from the chooser is created, entered and returned.
 */
@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

    /**
     * A new folder is made for each test and deleted afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private File chosen;
    private File chosenIn;

    /**
     * Stores what the dialog returns; both fields stay null if the dialog never calls back.
     */
    private final UiFileSelectDialog.IFileSelectionResult result = new UiFileSelectDialog.IFileSelectionResult() {
        public void fileSelected(File file, File baseDir) {
            chosen = file;
            chosenIn = baseDir;
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // as the app's activities do in onResume: dialogs find their host through it
        UiCurrentActivityManager.getInstance().registerActivity(activity);
    }

    /**
     * Idles first, because the dialog fragment is added by a posted transaction.
     */
    private UiDialog shown(String tag) {
        ShadowLooper.idleMainLooper();
        return (UiDialog) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Finds a row whose toString equals the label and clicks it without a view. Failing to find
     * one throws, which fails the test.
     */
    private static void click(ListView list, String label) {
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(label + " is not listed");
    }

    @Test
    public void aClickedFileIsReturned() throws Exception {
        File dir = tmp.newFolder("notes");
        File note = new File(dir, "a.atdoc");
        assertTrue(note.createNewFile());
        // b.txt gives the listing a file outside the .atdoc filter.
        assertTrue(new File(dir, "b.txt").createNewFile());

        UiFileSelectDialog.selectFileForRead(tmp.getRoot(), new String[] { ".atdoc" }, 0, activity.getFragmentManager(), result);
        Dialog dialog = shown("UiFileSelectDialog").getDialog();
        ListView list = (ListView) dialog.findViewById(R.id.file_selection_list);
        // Folders are listed with a trailing slash; clicking one enters it.
        click(list, "notes/");
        click(list, "a.atdoc");

        assertEquals(note, chosen);
        // The base directory returned is the folder the file was picked in, not the root the
        // dialog started at.
        assertEquals(dir, chosenIn);
    }

    @Test
    public void aNewSubFolderIsMadeAndChosen() {
        UiFileSelectDialog.selectDirectory(tmp.getRoot(), false, null, true, 0, activity.getFragmentManager(), result);
        UiDialog chooser = shown("UiFileSelectDialog");
        // Opens the create-folder dialog on top of the chooser.
        chooser.getDialog().findViewById(R.id.file_selection_create_folder).performClick();

        UiDialog create = shown("UiFileSelectionCreateFolder");
        ((EditText) create.getDialog().findViewById(R.id.CreateFolder_EditText)).setText("export");
        // Confirming the name makes the folder and switches the chooser into it.
        create.onDone(null);
        ShadowLooper.idleMainLooper();
        // Confirming the chooser now returns the folder it is in, which is the one just made.
        chooser.onDone(null);

        File made = new File(tmp.getRoot(), "export");
        assertTrue(made.isDirectory());
        assertEquals(made, chosen);
    }
}
