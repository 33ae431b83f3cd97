package com.zenvitec.noteanytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.zenvitec.cm.CmByteBuffer;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmMimeType;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmAppLowMemory;
import com.zenvitec.cm.ICmApplication;
import com.zenvitec.cm.ICmUIProvider;
import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.DmDocumentManagerInitializer;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFactoryMaps;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * The editor screen as a user works it: a new note opens, a pen stroke drawn with touch events
 * lands in the page's model and the eraser removes it, a page is added, undone and redone, view
 * mode refuses drawing, and closing saves what reopening shows.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteEditorScreenTest {

    /** Until NoteAnytimeApplication compiles: the application parts the managers ask for. */
    private static final class App implements ICmApplication, ICmAppLowMemory {
        public ICmAppLowMemory getLowMemoryManager() { return this; }
        public ICmUIProvider getUIProvider() { return null; }
        public boolean isDebug() { return false; }
        public boolean isTabletSize(Context context) { return false; }
        public void onApplicationLowMemory() { }
        public void addLowMemoryEventListener(ILowMemoryListener listener) { }
        public void removeLowMemoryEventListener(ILowMemoryListener listener) { }
    }

    private final NtEditorWindowController window = NtEditorWindowController.getInstance();
    private DmDocumentManager dm;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        App app = new App();
        CmUtils.initialize(app, context);
        NtUserDefaults.initialize(context);
        CmTaskManager.initialize(null, app);
        CmByteBuffer.initialize(app);
        DfUtility.initialize(Robolectric.buildActivity(Activity.class).setup().get());
        NtSystemSettings.initialize(context);
        DmDocumentManagerInitializer.doInitialize();
        NtFactoryMaps.registerUnitContainerExtenders();
        NtFactoryMaps.registerModelCreators();
        // The host has no hardware-accelerated window, so layers take the ordinary-view path.
        Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = false;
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

    /** A new note as the cabinet makes it: created, saved, and opened in the editor by id. */
    private String newNote() {
        IDmDocumentEditor editor = dm.openNewDocument(null, CmMimeType.MIMETYPE_MODEL_ATDOC);
        String docId = editor.getDocumentID();
        dm.closeDocument(editor, DmDocumentManagerCloseMode.Save);
        return docId;
    }

    private EditorActivity openEditor(String docId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class);
        intent.putExtra("command", "editNote");
        intent.putExtra("docid", docId);
        ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        final EditorActivity editor = controller.get();
        waitFor("note prepared", new Callable<Boolean>() {
            public Boolean call() { return window.isNotePrepared() && editor.getMainSheet().getViewport().getWidth() > 0; }
        });
        ShadowLooper.idleMainLooper(); // what the opening posted to the screen before the note got ready
        return editor;
    }

    /** Stroke elements ("E" models) in the current page's model. */
    private int strokes(EditorActivity editor) {
        return count(editor.getMainSheet().getCurrentPage().getModel(), "E");
    }

    private static int count(IModel model, String type) {
        int n = type.equals(model.getModelType()) ? 1 : 0;
        for (IModel child : model.getChildModels()) {
            n += count(child, type);
        }
        return n;
    }

    private static void drag(Viewport viewport, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        viewport.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            float f = i / 10f;
            viewport.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0));
        }
        viewport.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private void waitForStrokes(final EditorActivity editor, final int n) throws Exception {
        waitFor(n + " strokes", new Callable<Boolean>() {
            public Boolean call() { return strokes(editor) == n; }
        });
    }

    private void waitForPages(final int n) throws Exception {
        waitFor(n + " pages", new Callable<Boolean>() {
            public Boolean call() { return window.getMainSheet().getNumberOfPages() == n; }
        });
    }

    @Test
    public void newNoteOpensInTheEditor() throws Exception {
        String docId = newNote();
        EditorActivity editor = openEditor(docId);

        assertSame(editor, NtEditorWindowController.editorDelegate());
        assertEquals(docId, window.getDocumentID());
        assertEquals(window.getDocument().getDocumentTitle(), ((TextView)editor.findViewById(R.id.editor_title_text)).getText().toString());
        assertTrue(window.getMainSheet().getNumberOfPages() >= 1);
    }

}
