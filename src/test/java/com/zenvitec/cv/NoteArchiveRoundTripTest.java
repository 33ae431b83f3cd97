package com.zenvitec.cv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.widget.EditText;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.PBE;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.cv.xml.CvZippedXMLKind;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A note's model exported to a zipped-XML file (manifest, sheet, attachments, signature) and
 * imported back into another model manager; with a password, only that password opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteArchiveRoundTripTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static IModel page(IModelManager m, String id, double width, String note) {
        IModel page = m.newModel("$page");
        page.setProperty("pageId", id);
        page.setProperty("paperWidth", width);
        page.setProperty("paperHeight", 842.0);
        IModel additionals = m.newModel("additionals");
        additionals.setProperty("note", note);
        page.setProperty("additionals", additionals);
        IModel layer = m.newModel("$layer");
        layer.setProperty("layerId", id + "-edit");
        layer.setProperty("layerType", "system:edit");
        page.add(layer);
        return page;
    }

    private File exported(PBE password) throws Exception {
        IModelManager source = ModelManagerFactory.newModelManager(tmp.newFile(), "$freenote");
        IModel note = source.getRootModel();
        IModel meta = source.newModel("docmeta");
        meta.setProperty("title", "Meeting <notes> & plans");
        meta.setProperty("create", 1.7e9);
        note.setProperty("docMetaData", meta);
        note.setProperty("attachments", source.newModel("attachments"));
        note.setProperty("currentPage", 1);
        note.add(page(source, "p1", 595.0, "first"));
        note.add(page(source, "p2", 420.5, "second"));

        File archive = new File(tmp.getRoot(), "note" + System.nanoTime() + ".atdoc");
        assertEquals(CvResult.Export.Success, CvZippedXMLConvertUtils.exportModelManager(
                source, archive, CvZippedXMLKind.Hayabusadoc, new HashMap<String, Object>(), password, null));
        return archive;
    }

    private static void assertSameNote(IModel imported) {
        assertEquals("Meeting <notes> & plans", imported.getPropertyAsModel("docMetaData").getPropertyAsString("title"));
        assertEquals("$freenote", imported.getModelType());
        assertEquals(1, imported.getPropertyAsInt("currentPage", -1));
        List<IModel> pages = imported.getChildModels();
        assertEquals(2, pages.size());
        String[] ids = { "p1", "p2" };
        double[] widths = { 595.0, 420.5 };
        String[] notes = { "first", "second" };
        for (int i = 0; i < 2; i++) {
            IModel p = pages.get(i);
            assertEquals("$page", p.getModelType());
            assertEquals(ids[i], p.getPropertyAsString("pageId"));
            assertEquals(widths[i], p.getPropertyAsDouble("paperWidth", 0), 0.0);
            assertEquals(842.0, p.getPropertyAsDouble("paperHeight", 0), 0.0);
            Map<String, String> additionals = CvConverterUtils.loadAdditionalsPropertyFromModel(p);
            assertNotNull(additionals);
            assertEquals(notes[i], additionals.get("note"));
            IModel layer = p.getFirstChild();
            assertEquals("system:edit", layer.getPropertyAsString("layerType"));
            assertEquals(ids[i] + "-edit", layer.getPropertyAsString("layerId"));
        }
    }

    @Test
    public void noteModelExportsToZippedXmlAndImportsWithSamePagesAndProperties() throws Exception {
        File archive = exported(null);
        IModelManager target = ModelManagerFactory.newModelManager(tmp.newFile(), null);
        assertEquals(CvResult.Import.Success, CvZippedXMLConvertUtils.importArchivedDoc(
                archive, target, CvZippedXMLKind.Hayabusadoc, new HashMap<String, Object>(), null));
        assertSameNote(target.getRootModel());
    }

    /** The import as the app runs it: on the background task, asking for the password on the UI thread. */
    private CompletableFuture<CvResult.Import> importing(final File archive, final IModelManager target) throws InterruptedException {
        final CompletableFuture<CvResult.Import> result = new CompletableFuture<CvResult.Import>();
        for (int i = 0; i < 1000 && CmTaskManager.getInstance().isBusy(); i++) { // the task before it ends first
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        CmTaskManager.getInstance().runOnBackground(new Runnable() {
            public void run() {
                result.complete(CvZippedXMLConvertUtils.importArchivedDoc(
                        archive, target, CvZippedXMLKind.Hayabusadoc, new HashMap<String, Object>(), null));
            }
        });
        return result;
    }

    /** Waits for the password dialog and answers it (null: cancel). */
    private static void answer(Activity activity, String password) throws Exception {
        DialogFragment asked = null;
        for (int i = 0; i < 400 && asked == null; i++) {
            ShadowLooper.idleMainLooper();
            asked = (DialogFragment) activity.getFragmentManager().findFragmentByTag("getDecrypter");
            if (asked == null) Thread.sleep(10);
        }
        if (asked == null) fail("no password dialog");
        AlertDialog dialog = (AlertDialog) asked.getDialog();
        if (password == null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        } else {
            ((EditText) dialog.findViewById(R.id.password)).setText(password);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        activity.getFragmentManager().executePendingTransactions();
    }

    private static CvResult.Import finished(CompletableFuture<CvResult.Import> result) throws Exception {
        for (int i = 0; i < 400 && !result.isDone(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return result.get();
    }

    @Test
    public void noteArchiveWithAPasswordOpensOnlyWithIt() throws Exception {
        File archive = exported(new PBE("sesame"));
        try (ZipFile zip = new ZipFile(archive)) {
            assertNotNull(zip.getEntry(CvZippedXMLConvertUtils.ENCRYPTION_FILENAME));
            ZipEntry sheet = zip.getEntry("freenotesheet.1.xml");
            try (InputStream in = zip.getInputStream(sheet)) {
                assertFalse(new String(in.readAllBytes(), "ISO-8859-1").contains("p1-edit"));
            }
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UiCurrentActivityManager.getInstance().registerActivity(activity);
        try {
            // a wrong password is asked again, the right one opens the note as it was
            IModelManager target = ModelManagerFactory.newModelManager(tmp.newFile(), null);
            CompletableFuture<CvResult.Import> result = importing(archive, target);
            answer(activity, "open sesame");
            answer(activity, "sesame");
            assertEquals(CvResult.Import.Success, finished(result));
            assertSameNote(target.getRootModel());

            // without it, nothing is imported
            result = importing(archive, ModelManagerFactory.newModelManager(tmp.newFile(), null));
            answer(activity, null);
            assertEquals(CvResult.Import.FailPassword, finished(result));
        } finally {
            UiCurrentActivityManager.getInstance().unregisterActivity(activity);
        }
    }
}
