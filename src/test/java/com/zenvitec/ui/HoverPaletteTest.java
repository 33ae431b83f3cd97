/*
 * Drives the hover palette inside an EditorActivity under Robolectric. setUp switches the hover
 * setting on, forces an extra-large landscape configuration, starts the app, creates and saves an
 * empty note, opens it in the editor and waits until the window controller reports that same note
 * prepared. Touches go to the editor's decor view at points given in the hover's own coordinates,
 * and the main looper is idled afterwards so posted work runs before the checks. tearDown switches
 * the setting off, closes the document through the command manager and waits for the activity to
 * finish.
 */
package com.zenvitec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zenvitec.cm.CmMimeType;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.noteanytime.Screens;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController.NoteMode;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * The hover palette in a note open in the editor (a tablet, with the hover turned on in the
 * settings): a tap on its center opens the band of pen choices, a choice selects that pen and
 * closes the band, and a drag moves the hover and keeps its position.
 */
@RunWith(RobolectricTestRunner.class)
public class HoverPaletteTest {

    /**
     * The editor window controller singleton; the wait conditions read the open note's state from
     * it.
     */
    private final NtEditorWindowController window = NtEditorWindowController.getInstance();
    private EditorActivity editor;
    private HoverSelectorView hover;

    @Before
    public void setUp() throws Exception {
        Screens.installed(); // the first start has installed the library and the samples
        NtUserDefaults.getInstance().setValue("HoverSelectorEnable", true); // SystemOption's switch
        // Set before any activity is built, so the activities built below take the xlarge
        // landscape configuration.
        RuntimeEnvironment.setQualifiers("xlarge-land");
        NtStartup.initialize(Robolectric.buildActivity(Activity.class).setup().get());

        DmDocumentManager dm = DmDocumentManager.getInstance();
        // Creates an empty note and saves it, so the editor is asked to open an existing document
        // by id.
        IDmDocumentEditor note = dm.openNewDocument(null, CmMimeType.MIMETYPE_MODEL_ATDOC);
        final String docId = note.getDocumentID();
        dm.closeDocument(note, DmDocumentManagerCloseMode.Save);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class);
        intent.putExtra("command", "editNote");
        intent.putExtra("docid", docId);
        editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        // Opening does not finish within setup(), so this polls until a prepared note is present
        // and it is the one created above.
        waitFor("note opened", () -> window.isNotePrepared() && docId.equals(window.getDocumentID()));
        ShadowLooper.idleMainLooper();

        CustomHoverSelectorView host = editor.getHover();
        // Looks only at the host's direct children. If several are HoverSelectorViews the last one
        // is kept; if none is, hover stays null and the visibility check throws.
        for (int i = 0; i < host.getChildCount(); i++) {
            if (host.getChildAt(i) instanceof HoverSelectorView) {
                hover = (HoverSelectorView) host.getChildAt(i);
            }
        }
        assertEquals(View.VISIBLE, hover.getVisibility());
    }

    @After
    public void tearDown() throws Exception {
        // NtUserDefaults is a singleton that outlives the test, so the setting is turned back off
        // here.
        NtUserDefaults.getInstance().setValue("HoverSelectorEnable", false);
        // Closes the note through the same command path as the editor UI; the activity finishing
        // marks that as done.
        window.getCommandManager().execCommand(NtCommand.CMD_CLOSE_DOCUMENT, null);
        waitFor("note closed", editor::isFinishing);
    }

    /**
     * Polls up to 400 times, 25 ms apart (about 10 seconds), idling the main looper before each
     * check so posted work can make the condition true. When time runs out, it fails with the
     * given description.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        fail("timed out: " + what);
    }

    /** A touch on the editor's window at a point given in the hover's coordinates at the touch's start. */
    private void touch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            // The hover's window position is captured only on ACTION_DOWN, so the MOVE and UP of a
            // drag stay relative to where the hover was when the drag began, even after it has
            // moved.
            hover.getLocationInWindow(origin);
        }
        long t = SystemClock.uptimeMillis();
        // Event time and down time are both the current uptime. Dispatching to the decor view
        // sends the event through the window's normal path to the hover.
        editor.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, origin[0] + x, origin[1] + y, 0));
    }

    /**
     * Window coordinates of the hover's top-left corner, filled in by getLocationInWindow on each
     * down.
     */
    private final int[] origin = new int[2];

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // The up comes at the same point as the down, so the gesture reads as a tap, not a drag.
        touch(MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper();
    }

    private static int currentPen() {
        // Index of the current pen in the shared pen settings, read fresh on every call.
        return ((NtPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtPenSettings")).getCurrentIndex();
    }

    @Test
    public void aTapShowsThePenChoicesAndAChoiceSelectsThatPen() throws Exception {
        int closedWidth = hover.getWidth();
        assertTrue(closedWidth > 0);

        tap(closedWidth / 2f, hover.getHeight() / 2f);
        assertTrue(hover.isOpen());
        assertTrue(hover.getWidth() > closedWidth);
        Rect inView = new Rect(0, 0, hover.getWidth(), hover.getHeight());
        // Each pen rectangle has to lie inside the opened view and must not overlap its neighbour,
        // so a tap on a pen's center hits only that pen.
        for (int i = 0; i < HoverSelectorView.PEN_COUNT; i++) {
            assertTrue(inView.contains(hover.getPenRect(i)));
            if (i > 0) {
                assertFalse(Rect.intersects(hover.getPenRect(i), hover.getPenRect(i - 1)));
            }
        }

        // Two steps past the current pen, wrapped by PEN_COUNT, so it differs from the current pen
        // whenever PEN_COUNT is above 2; with a current index of 4 and a count of 5, (4 + 2) % 5
        // gives 1.
        final int chosen = (currentPen() + 2) % HoverSelectorView.PEN_COUNT;
        Rect pen = new Rect(hover.getPenRect(chosen));
        tap(pen.centerX(), pen.centerY());
        // The selection may land after the tap's looper idle, so it is polled.
        waitFor("pen " + chosen + " selected", () -> currentPen() == chosen);
        assertFalse(hover.isOpen());
        // Closing the band returns the hover to the width it had before the first tap.
        assertEquals(closedWidth, hover.getWidth());
    }

    @Test
    public void aDragMovesTheHoverAndKeepsItsPosition() {
        Rect before = new Rect();
        hover.getHoverPosition(before);
        // Drags from the hover's center by (-100, -60), with no idle between the events.
        float cx = hover.getWidth() / 2f, cy = hover.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_MOVE, cx - 100, cy - 60);
        touch(MotionEvent.ACTION_UP, cx - 100, cy - 60);
        // Runs the work posted by the UP event before the position is read.
        ShadowLooper.idleMainLooper();

        Rect after = new Rect();
        hover.getHoverPosition(after);
        // The hover moves by exactly the drag offset, 100 to the left and 60 up.
        assertEquals(before.left - 100, after.left);
        assertEquals(before.top - 60, after.top);
        assertFalse(hover.isOpen()); // a drag is no tap
        NtUserDefaults defaults = NtUserDefaults.getInstance();
        // The new position is stored in the user defaults; -1 as the default makes a value that
        // was never written fail the check.
        assertEquals(after.left, defaults.getIntValue("HoverSelectorPositionLeft", -1));
        assertEquals(after.top, defaults.getIntValue("HoverSelectorPositionTop", -1));
    }

    @Test
    public void aModeIconIsTheNormalOneOnScreenAndTheShareOneWhenCompressed() {
        // The normal and share eraser bitmaps must differ, or the two sameAs checks below would
        // not tell them apart.
        Bitmap normal = HoverCm.getRealSizeImage(R.drawable.bar_hover_eraser);
        Bitmap share = HoverCm.getRealSizeImage(R.drawable.bar_hover_eraser_share);
        assertFalse(normal.sameAs(share));
        // sameAs requires equal size and pixels, so getImage at 40 by 40 must match the real-size
        // bitmaps: the normal one when the flag is false, the share one when it is true.
        assertTrue(HoverCm.getImage(NoteMode.ERASER, 40, 40, false).sameAs(normal));
        assertTrue(HoverCm.getImage(NoteMode.ERASER, 40, 40, true).sameAs(share));
    }
}
