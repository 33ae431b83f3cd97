package com.zenvitec.nt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmMimeType;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.HashGenerator;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.noteanytime.Screens;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The note document core as the editor drives it: a new note opened in the editor gets a page that
 * is undone, redone, saved on close and found again on reopening; the open note exports as zipped
 * XML that imports back as a new note, and a protected note's export opens only with its password.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteEditingTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final NtEditorWindowController window = NtEditorWindowController.getInstance();
    private DmDocumentManager dm;

    @Before
    public void setUp() {
        Screens.installed(); // the first start has installed the library and the samples
        NtStartup.initialize(Robolectric.buildActivity(Activity.class).setup().get());
        dm = DmDocumentManager.getInstance();
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        fail("timed out: " + what);
    }

    /** The note opened in the editor as the cabinet opens it. */
    private NtDocument openInEditor(String docId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class);
        intent.putExtra("command", "editNote");
        intent.putExtra("docid", docId);
        Robolectric.buildActivity(EditorActivity.class, intent).setup();
        waitFor("note opened", () -> window.isNotePrepared() && docId.equals(window.getDocumentID()));
        return window.getDocument();
    }

    /** A new note as the cabinet makes it through DmDocumentManager. */
    private String newNote() {
        IDmDocumentEditor editor = dm.openNewDocument(null, CmMimeType.MIMETYPE_MODEL_ATDOC);
        String docId = editor.getDocumentID();
        dm.closeDocument(editor, DmDocumentManagerCloseMode.Save);
        return docId;
    }

    /** A command, done when its background task is (the app shows its wait screen until then). */
    private void command(NtCommand command, final int pages) throws Exception {
        window.getCommandManager().execCommand(command, new CmContext());
        waitFor(command + " gives " + pages + " pages",
                () -> !CmTaskManager.getInstance().isBusy() && window.getMainSheet().getNumberOfPages() == pages);
    }

    private void closeEditor() throws Exception {
        window.getCommandManager().execCommand(NtCommand.CMD_CLOSE_DOCUMENT, null);
        waitFor("note closed", () -> window.getDocument() == null && !CmTaskManager.getInstance().isBusy());
    }

    @Test
    public void addedPageIsUndoneRedoneAndSavedForReopening() throws Exception {
        String docId = newNote();
        NtDocument doc = openInEditor(docId);
        int pages = doc.getMainSheet().getNumberOfPages();

        command(NtCommand.CMD_NEW_PAGE, pages + 1);
        assertTrue(doc.getModelManager().canUndo());
        command(NtCommand.CMD_UNDO, pages);
        assertTrue(doc.getModelManager().canRedo());
        command(NtCommand.CMD_REDO, pages + 1);

        closeEditor();
        assertEquals(pages + 1, dm.getDocumentPageCount(docId));
        NtDocument reopened = openInEditor(docId);
        assertEquals(pages + 1, reopened.getMainSheet().getNumberOfPages());
        assertFalse("nothing to undo after reopening", reopened.getModelManager().canUndo());
        closeEditor();
    }

    /** Imports as the importer does, in the background; a password dialog is answered on the UI thread. */
    private String importNote(final File file, String... passwords) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        CmTaskManager.getInstance().runOnBackground(() -> {
            try {
                result.set(NtDocument.importHayabusaDoc(file, null, null, null, false));
            } catch (RuntimeException e) {
                result.set(e);
            }
        }, null);
        final Activity editor = window.getEditorPage();
        DialogFragment asked = null;
        for (String password : passwords) {
            final DialogFragment previous = asked;
            waitFor("password asked", () -> editor.getFragmentManager().findFragmentByTag("getDecrypter") != previous);
            asked = (DialogFragment)editor.getFragmentManager().findFragmentByTag("getDecrypter");
            AlertDialog dialog = (AlertDialog)asked.getDialog();
            if (previous != null) {
                assertEquals("asked again after a wrong password", editor.getString(R.string.Password_Error_Wrong),
                        ((TextView)dialog.findViewById(R.id.message)).getText().toString());
            }
            ((EditText)dialog.findViewById(R.id.password)).setText(password);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        waitFor("import done", () -> result.get() != null);
        if (result.get() instanceof RuntimeException) throw (RuntimeException)result.get();
        return (String)result.get();
    }

    @Test
    public void zippedXmlExportImportsAsNewNoteAndProtectedExportOpensOnlyWithThePassword() throws Exception {
        NtDocument doc = openInEditor(newNote());
        doc.setDocumentTitle("Minutes");
        command(NtCommand.CMD_NEW_PAGE, doc.getMainSheet().getNumberOfPages() + 1);
        int pages = doc.getMainSheet().getNumberOfPages();

        File plain = tmp.newFile("plain.atdoc");
        StringBuffer error = new StringBuffer();
        assertTrue(error.toString(), doc.exportAsHayabusadoc(plain, null, error, null, true, true, VcRecordingsDef.VcConvOption.SHARED));
        String imported = importNote(plain);
        assertNotEquals(doc.getDocumentID(), imported);
        assertEquals(pages, dm.getDocumentPageCount(imported));
        assertEquals("Minutes", dm.getDocumentInfo(imported).getTitle());

        HashGenerator gen = new HashGenerator(HashGenerator.Algorithm.SHA1);
        gen.append("sesame");
        gen.appendSecretSeed();
        doc.setPassword("sesame", gen.getHashString());
        File locked = tmp.newFile("locked.atdoc");
        assertTrue(doc.exportAsHayabusadoc(locked, null, new StringBuffer(), null, true, true, VcRecordingsDef.VcConvOption.SHARED));
        String opened = importNote(locked, "guess", "sesame");
        assertEquals("Minutes", dm.getDocumentInfo(opened).getTitle());
        closeEditor();
    }
}
