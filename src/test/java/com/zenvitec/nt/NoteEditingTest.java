/*
 * Drives the note document core the way the editor activity does, under Robolectric. setUp starts
 * the app's services with a plain activity. newNote makes and saves a document through
 * DmDocumentManager, and openInEditor launches EditorActivity on that ID. Both helpers then poll,
 * by running the main looper, until the shared NtEditorWindowController reports the state they
 * expect. Commands are checked the same way: by waiting until the task manager is idle and the
 * page count matches. The last two tests need no editor: one converts an old drawing model in
 * memory, and the other stores a paragraph style into a map.
 */
package com.zenvitec.nt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmMimeType;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.Screens;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.unit.DrUnUnitController;
import com.zenvitec.un.draw2.unit.converter.DrUnModelCompatibilityHandler;
import com.zenvitec.un.text.DataUtil;
import com.zenvitec.un.text.model.paragstyle.MutableParagraphStyle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The note document core as the editor drives it: a new note opened in the editor gets a page that
 * is undone, redone, saved on close and found again on reopening.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteEditingTest {

    /**
     * A singleton shared with the launched EditorActivity, so the test reads the document that the
     * activity opened through it.
     */
    private final NtEditorWindowController window = NtEditorWindowController.getInstance();
    private DmDocumentManager dm;

    @Before
    public void setUp() {
        Screens.installed(); // the first start has installed the library and the samples
        // Startup needs an Activity, so a plain one is built and set up just for this.
        NtStartup.initialize(Robolectric.buildActivity(Activity.class).setup().get());
        dm = DmDocumentManager.getInstance();
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // 400 tries with a 25 ms sleep give roughly ten seconds. The looper runs before each check
        // so that work posted to the main thread is done first.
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
        // Matching the ID as well keeps a note left prepared from an earlier open from satisfying
        // the wait.
        waitFor("note opened", () -> window.isNotePrepared() && docId.equals(window.getDocumentID()));
        return window.getDocument();
    }

    /** A new note as the cabinet makes it through DmDocumentManager. */
    private String newNote() {
        IDmDocumentEditor editor = dm.openNewDocument(null, CmMimeType.MIMETYPE_MODEL_ATDOC);
        String docId = editor.getDocumentID();
        // Saved and closed at once, so the editor can later open it by ID as a stored document.
        dm.closeDocument(editor, DmDocumentManagerCloseMode.Save);
        return docId;
    }

    /** A command, done when its background task is (the app shows its wait screen until then). */
    private void command(NtCommand command, final int pages) throws Exception {
        window.getCommandManager().execCommand(command, new CmContext());
        // Both conditions are needed: the page count alone could match while the command's task is
        // still running, for example pages + 1 after CMD_NEW_PAGE.
        waitFor(command + " gives " + pages + " pages",
                () -> !CmTaskManager.getInstance().isBusy() && window.getMainSheet().getNumberOfPages() == pages);
    }

    private void closeEditor() throws Exception {
        window.getCommandManager().execCommand(NtCommand.CMD_CLOSE_DOCUMENT, null);
        // Waiting for the document to be gone and the task manager idle means the close-time save
        // is done before the document manager is asked for the page count.
        waitFor("note closed", () -> window.getDocument() == null && !CmTaskManager.getInstance().isBusy());
    }

    @Test
    public void addedPageIsUndoneRedoneAndSavedForReopening() throws Exception {
        String docId = newNote();
        NtDocument doc = openInEditor(docId);
        // The starting count comes from the document itself, so the test holds whatever number of
        // pages a new note begins with.
        int pages = doc.getMainSheet().getNumberOfPages();

        command(NtCommand.CMD_NEW_PAGE, pages + 1);
        assertTrue(doc.getModelManager().canUndo());
        command(NtCommand.CMD_UNDO, pages);
        assertTrue(doc.getModelManager().canRedo());
        command(NtCommand.CMD_REDO, pages + 1);

        closeEditor();
        // Read from the document manager without reopening, so it shows what the close saved.
        assertEquals(pages + 1, dm.getDocumentPageCount(docId));
        NtDocument reopened = openInEditor(docId);
        assertEquals(pages + 1, reopened.getMainSheet().getNumberOfPages());
        // The reopened document begins with an empty undo history, even though the added page is
        // kept.
        assertFalse("nothing to undo after reopening", reopened.getModelManager().canUndo());
        closeEditor();
    }

    @Test
    public void anOldDrawingWithoutStylesIsConvertedWithItsStroke() {
        // a drawing kept by an old version (model version 2): one stroke, and no styles ("S") at all
        IModelManager mm = ModelManagerFactory.newOnMemoryModelManager();
        IModel draw = mm.newModel(DrUnUnitController.MODEL_TYPE());
        // Version 2 marks the model as old, so the compatibility handler has something to convert.
        draw.setVersion(2);
        IModel contents = mm.newModel("contents");
        IModel elements = mm.newModel("E");
        IModel stroke = mm.newModel("e");
        stroke.setProperty("i", "5");
        stroke.setProperty("t", 1);
        stroke.setProperty("s", "3");
        elements.add(stroke);
        contents.setProperty("E", elements);
        draw.setProperty("contents", contents);

        // Converts in place: the stroke kept under contents/E is expected under M/EM afterwards,
        // its "i" value of "5" read back as "I" and parsed to 5.
        new DrUnModelCompatibilityHandler().convertModel(draw);
        IModel converted = draw.getPropertyAsModel("M").getPropertyAsModel("EM").getFirstChild();
        assertTrue("the stroke is kept", converted != null);
        assertEquals(5, DrUtIdGenerator.numberFromString(converted.getPropertyAsString("I")));
    }

    @Test
    public void aFirstLineIndentOnlyIsKeptInTheParagraphStyle() {
        MutableParagraphStyle style = new MutableParagraphStyle();
        style.setLeftIndent(2.0f);	// the first line only
        Map<String, Object> stored = new HashMap<String, Object>();
        DataUtil.putStyleOfMMJEdRichTextParagraph(style, stored);
        // The expected strings are built with String.format in the default locale, so they use
        // whatever decimal separator that locale gives.
        assertEquals(String.format("%.1f", 0.0f), stored.get(DataUtil.KEY.PARAGRAPH_PADDING_LEFT));
        assertEquals(String.format("%.1fem", 2.0f), stored.get(DataUtil.KEY.PARAGRAPH_TEXT_INDENT));
    }
}
