/*
 * Tests that write two lines of strokes on a new note through touch events, lasso them, convert
 * them from the selection's CustomMenuView, and inspect the page's model tree. setUp starts
 * MainActivity, saves a new note and opens it in EditorActivity. It waits until the note is
 * prepared and the viewport has a width, because the touch helpers place points relative to the
 * viewport. strokes() and textUnits() walk the models of the current page; undo is run as a
 * command. tearDown switches the text line engine off and closes the note, so later tests start
 * without either.
 */
package com.zenvitec.noteanytime;

import static com.zenvitec.noteanytime.EditorTextAndImageTest.idle;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.waitFor;
import static com.zenvitec.noteanytime.EditorToolSettingsTest.touchFrom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmMimeType;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.stubs.ime.HandwritingKeyboard;
import com.zenvitec.tle.TextLineExtractorManager;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.model.StringWithStrokesArray;
import com.zenvitec.un.text.model.TextModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Strokes to text as a user does it in the editor: two handwritten lines are drawn with the pen,
 * lassoed, and converted from the selection's menu. To handwriting, each line becomes a text unit
 * holding its strokes; to font text, the handwriting keyboard reads each line; without a keyboard
 * that reads strokes the app says it cannot convert them. Undo brings the strokes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StrokesToTextTest {
	/**
	 * The field is read when the test object is built, and JUnit builds a new object for each test
	 * method.
	 */
	private final NtEditorWindowController window = NtEditorWindowController.getInstance();
	private EditorActivity editor;

	@Before
	public void setUp() throws Exception {
		RuntimeEnvironment.setQualifiers("xlarge-land");
		// The host has no hardware-accelerated window, so layers take the ordinary-view path.
		Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = false;
		Screens.installed();
		// MainActivity is set up first, after installed(), so the editor opened next starts in an
		// already installed app.
		Robolectric.buildActivity(MainActivity.class).setup();
		DmDocumentManager dm = DmDocumentManager.getInstance();
		// The note is saved and closed so that the editor can open it by its ID.
		IDmDocumentEditor doc = dm.openNewDocument(null, CmMimeType.MIMETYPE_MODEL_ATDOC);
		String docId = doc.getDocumentID();
		dm.closeDocument(doc, DmDocumentManagerCloseMode.Save);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class);
		intent.putExtra("command", "editNote");
		intent.putExtra("docid", docId);
		editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
		waitFor("note prepared", new Callable<Boolean>() {
			// A laid-out viewport has a non-zero width; before that, touches placed relative to it
			// would land wrongly.
			public Boolean call() { return window.isNotePrepared() && editor.getViewport().getWidth() > 0; }
		});
	}

	@After
	public void tearDown() throws Exception {
		// The engine setting is switched off even in tests that never turned it on.
		TextLineExtractorManager.setUseTextLineExtractSetting(false);
		// The note is closed only if one is still open, and the wait makes sure it has closed
		// before the next test.
		if (window.getDocument() != null) {
			window.getCommandManager().execCommand(NtCommand.CMD_CLOSE_DOCUMENT, null);
			waitFor("note closed", new Callable<Boolean>() {
				public Boolean call() { return window.getDocument() == null; }
			});
		}
	}

	//---------------------------------------------------------------- helpers


	/** A finger drawn through the points (pixels from the page area at 40% across, 20% down the note), as touch events. */
	private void touch(float... xy) throws Exception {
		touchFrom(editor.getViewport(), 0.4f, 0.2f, xy);
	}

	private void bar(float x, float top) throws Exception {
		// A stroke 60 px tall with a slight sideways bend: (x, top), (x+6, top+30), (x+2, top+60).
		touch(x, top, x + 6, top + 30, x + 2, top + 60);
	}

	private void ring(float cx, float cy) throws Exception {
		// Nine points go once round an ellipse of radii 22 across and 28 down, starting at the
		// top. The ninth point equals the first, which closes the ring. For ring(90, 30) the first
		// point is (90, 2) and the third is (112, 30).
		float[] xy = new float[2 * 9];
		for (int i = 0; i <= 8; i++) {
			double a = -Math.PI / 2 + 2 * Math.PI * i / 8;
			xy[2 * i] = (float) (cx + 22 * Math.cos(a));
			xy[2 * i + 1] = (float) (cy + 28 * Math.sin(a));
		}
		touch(xy);
	}

	/** "lo" written above "ol" (the first underlined or not), then the pen's strokes lassoed: the selection's menu shows. */
	private void writeTwoLinesAndSelectThem(boolean underlined) throws Exception {
		// Strokes are drawn only in pen mode, so the mode is switched before any touch.
		editor.findViewById(R.id.editor_modebar_btn_pen).performClick();
		idle();
		// Line one is a bar at x 40 (y 0 to 60) followed by a ring at (90, 30), which spans y 2 to
		// 58. Line two is a ring at (60, 230), which spans y 202 to 258, followed by a bar at x
		// 120 (y 200 to 260).
		bar(40, 0);
		ring(90, 30);
		ring(60, 230);
		bar(120, 200);
		// The underline runs from x 30 to 130 at about y 76, just below line one, whose bottom is
		// at 60.
		if (underlined) touch(30, 75, 80, 79, 130, 76);
		// Each bar, ring and underline is one stroke, so the page holds 4 strokes, or 5 with the
		// underline.
		assertEquals(underlined ? 5 : 4, strokes().size());
		editor.findViewById(R.id.editor_modebar_btn_select).performClick();
		idle();
		lassoAll();
	}

	/** A tap on the shown menu entry for the command. */
	private void choose(NtCommand command) throws Exception {
		// Only the CustomMenuView is searched, and a command is matched by equals. Nothing here
		// idles afterwards, so callers do that.
		List<CustomMenuView.MenuItemView> items = new ArrayList<CustomMenuView.MenuItemView>();
		Screens.menuItems(editor.findViewById(R.id.CustomMenuView), items);
		for (CustomMenuView.MenuItemView item : items) {
			if (item.GetMenuItem() != null && command.equals(item.GetMenuItem().get_command())) {
				long t = SystemClock.uptimeMillis();
				// The down and up at (1, 1) are sent straight to the item, as in Screens.press,
				// but without its idle.
				item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
				item.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
				return;
			}
		}
		throw new AssertionError("no menu entry " + command);
	}

	/** The pen strokes on the current page: stroke elements ("E" models with points). */
	private List<IModel> strokes() {
		List<IModel> strokes = new ArrayList<IModel>();
		// Only "E" models that have a "P" point array are counted.
		for (IModel e : pageModels("E")) if (e.getPropertyAsPointArray("P") != null) strokes.add(e);
		return strokes;
	}

	/** The models of a type on the current page, reached through child and property models. */
	private List<IModel> pageModels(String type) {
		// The walk starts at the current page's model; both the seen-ID set and the result list
		// start empty.
		return find(window.getMainSheet().getCurrentPage().getModel(), type, new HashSet<Integer>(), new ArrayList<IModel>());
	}

	private static List<IModel> find(IModel model, String type, Set<Integer> seen, List<IModel> out) {
		// A model reached twice, as a property and as a child or through a cycle, is visited only
		// once, by its model ID.
		if (!seen.add(model.getModelID())) return out;
		if (type.equals(model.getModelType())) out.add(model);
		for (String name : model.getAllPropertyNames()) {
			Object value = model.getPropertyAsObject(name);
			if (value instanceof IModel) find((IModel) value, type, seen, out);
		}
		for (IModel child : model.getChildModels()) find(child, type, seen, out);
		return out;
	}

	/** Per text unit, top to bottom: its text, and "+n" for the n strokes it holds. */
	private List<String> textUnits() {
		List<IModel> units = pageModels(UnTextUnit.MODELTYPE);
		Collections.sort(units, new Comparator<IModel>() {
			// Units are sorted by their "y" property, with 0 if it is missing. For example, the
			// unit made from line one, near y 0, comes before the one from line two, near y 200.
			public int compare(IModel a, IModel b) { return Double.compare(a.getPropertyAsDouble("y", 0), b.getPropertyAsDouble("y", 0)); }
		});
		List<String> out = new ArrayList<String>();
		for (IModel unit : units) {
			StringWithStrokesArray texts = ((TextModel) unit).getStringWsArrayObject();
			int strokes = 0;
			// Strokes are summed over every string of the unit. A handwriting unit from "lo" has
			// empty text and 2 strokes, so it shows as "+2".
			for (int i = 0; i < texts.getCount(); i++) {
				for (IHandwriteStrokes s : texts.textsAtIndex(i).getStrokes()) strokes += s.getCountOfStroke();
			}
			out.add(((TextModel) unit).getText() + "+" + strokes);
		}
		return out;
	}

	private void command(NtCommand command) throws Exception {
		// The command runs with an empty CmContext, followed by an idle.
		window.getCommandManager().execCommand(command, new CmContext());
		idle();
	}

	/** The selection's menu converts to font text and the not-supported message shows: its OK closes it. */
	private void toFontShowsNotSupported() throws Exception {
		choose(NtCommand.CMD_EDIT_CONVERTTEXT_TOFONT);
		DialogFragment shown = null;
		// This polls up to 300 times, each time running the main looper's tasks due within 20 ms
		// and sleeping 20 ms, until the "selectDialog" fragment is present.
		for (int i = 0; i < 300 && shown == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			Thread.sleep(20);
			shown = (DialogFragment) editor.getFragmentManager().findFragmentByTag("selectDialog");
		}
		assertTrue("the not-supported message shows", shown != null);
		AlertDialog dialog = (AlertDialog) shown.getDialog();
		assertEquals(editor.getString(R.string.Msg_NotSupportConvertStrokes),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// Tapping the positive button closes the message before the test goes on.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** A tap on empty paper (dropping any selection), then a lasso round both lines. */
	private void lassoAll() throws Exception {
		// A single touch well left of and below every stroke drops any selection.
		touch(-60, 400);
		// The lasso is a closed rectangle from (0, -40) to (200, 320), which encloses both lines
		// and the underline.
		touch(0, -40, 200, -40, 200, 320, 0, 320, 0, -40);
	}

	//---------------------------------------------------------------- jobs
	@Test
	public void twoHandwrittenLinesBecomeTwoHandwritingTextUnitsAndUndoRestoresTheStrokes() throws Exception {
		writeTwoLinesAndSelectThem(false);
		choose(NtCommand.CMD_EDIT_CONVERTTEXT_TOSTROKE);
		idle();
		// Each line becomes one unit holding its two strokes, and no loose strokes remain.
		assertEquals(Arrays.asList("+2", "+2"), textUnits());
		assertEquals(0, strokes().size());
		// A single undo must bring back all four strokes and remove both units.
		command(NtCommand.CMD_UNDO);
		assertEquals(4, strokes().size());
		assertEquals(0, textUnits().size());
	}

	@Test
	public void toFontTextNeedsAKeyboardThatReadsStrokesAndUndoRestoresThem() throws Exception {
		writeTwoLinesAndSelectThem(false);
		// no keyboard that reads strokes: the app says so and keeps them
		toFontShowsNotSupported();
		assertEquals(4, strokes().size());
		assertEquals(0, textUnits().size());

		// Once installed, the keyboard reads the strokes, and answers records its results in
		// order.
		HandwritingKeyboard keyboard = HandwritingKeyboard.install(editor);
		// The lines are lassoed again before this second conversion.
		lassoAll();
		choose(NtCommand.CMD_EDIT_CONVERTTEXT_TOFONT);
		idle();
		// The keyboard reads line one as "lo" and line two as "ol", and each unit keeps its two
		// strokes.
		assertEquals(Arrays.asList("lo", "ol"), keyboard.answers);
		assertEquals(Arrays.asList("lo+2", "ol+2"), textUnits());
		assertEquals(0, strokes().size());
		command(NtCommand.CMD_UNDO);
		assertEquals(4, strokes().size());
		assertEquals(0, textUnits().size());
	}

	@Test
	public void withTheTextLineEngineOnAnUnderlineStaysAStroke() throws Exception {
		// the text settings' "use the text line engine" switch, as its Done stores it
		TextLineExtractorManager.setUseTextLineExtractSetting(true);
		writeTwoLinesAndSelectThem(true);
		choose(NtCommand.CMD_EDIT_CONVERTTEXT_TOSTROKE);
		idle();
		assertEquals(Arrays.asList("+2", "+2"), textUnits());
		// The units still hold two strokes each, so the underline is left on the page as the one
		// remaining stroke.
		assertEquals(1, strokes().size());
	}
}
