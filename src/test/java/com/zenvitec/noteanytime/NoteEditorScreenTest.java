/*
 * Robolectric tests that work the note editor the way a user would, starting from the cabinet
 * activity. Each test makes a note through the document manager and opens EditorActivity with the
 * cabinet's intent extras. It then drives the editor with clicks, synthesized touch events and
 * direct command-manager calls, and checks the result in the page models, the page list, on-screen
 * labels and pixels of a screenshot. The editor window controller and document manager are
 * singletons shared by every test, so tearDown closes any note still open. That way the next test
 * starts with no document loaded. Model-walking, tapping and menu-reading helpers come before the
 * tests that use them.
 */
package com.zenvitec.noteanytime;

import static com.zenvitec.noteanytime.EditorTextAndImageTest.idle;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.waitFor;
import static com.zenvitec.noteanytime.EditorToolSettingsTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmMimeType;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtMRUDocList;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.itemlist.NtPageList;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.dialog.DocumentSettings2;
import com.zenvitec.ui.dialog.DocumentSettings_TitleRule;
import com.zenvitec.ui.dialog.SystemOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.IntPredicate;

/**
 * The editor screen as a user works it, from the cabinet: a new note opens; the pen draws a stroke
 * into the page's model, the eraser removes it, a lasso selection is dragged; undo and redo restore
 * each step; view mode refuses drawing; pages are added from the page list, moved and deleted;
 * the tabs of recent notes stand side by side and one is dragged along the bar, the open note's tab marked and showing
 * its title before it is saved; the top bar's + adds a page and a photo, its menus' captions (and a sub-menu's Back) are drawn, its menu
 * button opens the main menu (closed again by back, the note staying open; with the settings) and Done, even right
 * after a page switch, goes back to the cabinet; a front cover ticked in Template Settings renumbers the page list and
 * the counter at once; the main menu saves the note as a template, whose template settings
 * are kept; and closing saves what reopening the note from the cabinet shows.
 */
// The menus' captions are read from the drawn window, which needs the host's native graphics.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class NoteEditorScreenTest {
	/**
	 * The controller is fetched once per test instance and outlives each EditorActivity, so the
	 * tests read the open document, sheet and pages through it rather than through the activity.
	 */
	private final NtEditorWindowController window = NtEditorWindowController.getInstance();
	/**
	 * Used as the context of every editor intent; the save-and-reopen test replaces it with a
	 * cabinet rebuilt from the intent the closing editor started.
	 */
	private MainActivity cabinet;
	private DmDocumentManager dm;

	@Before
	public void setUp() throws Exception {
		// Set before any activity is built, so the cabinet and editor resolve their resources for
		// an extra-large landscape screen.
		RuntimeEnvironment.setQualifiers("xlarge-land");
		// The host has no hardware-accelerated window, so layers take the ordinary-view path.
		Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = false;
		Screens.installed();
		// setup() takes the cabinet through create, start, resume and visible, so its views exist
		// before notes are added to it.
		cabinet = Robolectric.buildActivity(MainActivity.class).setup().get();
		dm = DmDocumentManager.getInstance();
	}

	/** The user leaves the editor (the window controller outlives the screen). */
	@After
	public void tearDown() throws Exception {
		// Acts only when the current delegate is an editor that still holds a document; tests that
		// closed their note themselves leave the document null, so back is not sent a second time.
		if (NtEditorWindowController.editorDelegate() instanceof EditorActivity && window.getDocument() != null) {
			close((EditorActivity) NtEditorWindowController.editorDelegate());
		}
	}

	//---------------------------------------------------------------- helpers
	/** The back key closes the note (saving it) and returns to the cabinet. */
	private void close(final EditorActivity editor) throws Exception {
		// Only the key-down is sent; the editor's onKeyDown is what starts closing.
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Both conditions are needed: finishing alone can precede the document's release, and the
		// next open must not start while the old note is still held.
		waitFor("editor closed", new Callable<Boolean>() {
			public Boolean call() { return editor.isFinishing() && window.getDocument() == null; }
		});
	}



	/** A new note in the cabinet, with a title. */
	private String newNote(String title) throws Exception {
		// The new document is saved and closed at once so it exists in storage; its title is then
		// set through its metadata rather than through an editor.
		IDmDocumentEditor editor = dm.openNewDocument(null, CmMimeType.MIMETYPE_MODEL_ATDOC);
		String docId = editor.getDocumentID();
		dm.closeDocument(editor, DmDocumentManagerCloseMode.Save);
		DmDocumentMetaData info = dm.getDocumentInfo(docId);
		info.setTitle(title);
		dm.updateDocumentInfo(info);
		// The cabinet reloads so it lists the new note, and idle lets the posted work run before
		// the id is returned.
		cabinet.reloadAllView();
		idle();
		return docId;
	}

	/** The editor as the cabinet starts it for a note (NoteListViewFragment.startEditorActivity). */
	private EditorActivity openEditor(String docId) throws Exception {
		// The extras match what the cabinet sends: an editNote command, the document id, and a
		// writable note.
		Intent intent = new Intent(cabinet, EditorActivity.class);
		intent.putExtra("command", "editNote");
		intent.putExtra("docid", docId);
		intent.putExtra("IsReadOnly", false);
		return open(intent);
	}

	private EditorActivity open(Intent intent) throws Exception {
		// setup() runs the editor through resume, but the note loads afterwards. The wait also
		// requires a laid-out viewport, since positions taken from its size, as in the shape test,
		// would all be zero before layout.
		final EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
		waitFor("note prepared", new Callable<Boolean>() {
			public Boolean call() { return window.isNotePrepared() && editor.getViewport().getWidth() > 0; }
		});
		return editor;
	}

	private static void tap(Activity activity, int id) throws Exception {
		// performClick runs the click listener directly, without touch handling, and idle lets
		// whatever it posted run.
		activity.findViewById(id).performClick();
		idle();
	}

	/** A tap on a page's thumbnail in the page list. */
	private static void tapPage(NtPageList<?> pageList, int index) throws Exception {
		tapPage(pageList, index, pageList.getViewAt(index));
	}

	/** A tap in the middle of a page's item or of one of its views, given to the list as a finger would. */
	private static void tapPage(NtPageList<?> pageList, int index, View part) throws Exception {
		// The item's parent is the list, and the touch goes to the list so its own gesture
		// handling decides what the tap means, as for a finger.
		View list = (View) pageList.getViewAt(index).getParent();
		int[] at = new int[2], origin = new int[2];
		part.getLocationInWindow(at);
		list.getLocationInWindow(origin);
		// The point is the part's centre in the list's coordinates. For example, a 40×40 part at
		// window (300, 500) in a list at (280, 100) gives x = 20 + 20 = 40 and y = 400 + 20 = 420.
		float x = at[0] - origin[0] + part.getWidth() / 2f, y = at[1] - origin[1] + part.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart form a tap, far shorter than a long press.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** A tap on the shown menu entry for the command. */
	private static void choose(Activity activity, NtCommand command) throws Exception {
		List<CustomMenuView.MenuItemView> items = new ArrayList<CustomMenuView.MenuItemView>();
		Screens.menuItems(activity.findViewById(R.id.CustomMenuView), items);
		for (CustomMenuView.MenuItemView item : items) {
			// Entries with no menu item are skipped; the first entry whose command equals the
			// given one is pressed.
			if (item.GetMenuItem() != null && command.equals(item.GetMenuItem().get_command())) {
				long t = SystemClock.uptimeMillis();
				// (1, 1) is in the item's own coordinates, just inside its top-left corner, with
				// the up following 10 ms later.
				item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
				item.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
				idle();
				return;
			}
		}
		// Reaching here means no collected entry carries the command, and the failure names it.
		throw new AssertionError("no menu entry " + command);
	}

	/** The labels of the menu entries shown. */
	private static List<String> menuLabels(Activity activity) {
		List<CustomMenuView.MenuItemView> items = new ArrayList<CustomMenuView.MenuItemView>();
		Screens.menuItems(activity.findViewById(R.id.CustomMenuView), items);
		List<String> labels = new ArrayList<String>();
		for (CustomMenuView.MenuItemView item : items) {
			// Hidden entries are left out, so the list holds only what the user can see, in
			// collection order.
			if (item.isShown() && item.GetMenuItem() != null) labels.add(item.GetMenuItem().get_caption());
		}
		return labels;
	}

	/** The labels of the menu entries whose captions are drawn: dark text pixels in the row on the window. */
	static List<String> drawnLabels(Activity activity) {
		// One screenshot is taken, so every row is measured against the same drawn frame.
		Bitmap shot = EditorTextAndImageTest.shot(activity);
		List<CustomMenuView.MenuItemView> items = new ArrayList<CustomMenuView.MenuItemView>();
		Screens.menuItems(activity.findViewById(R.id.CustomMenuView), items);
		List<String> drawn = new ArrayList<String>();
		for (CustomMenuView.MenuItemView item : items) {
			Rect row = new Rect();
			// A row counts when it is on screen and holds at least one pixel with red, green and
			// blue all below 64. A grey of 80 in each channel is not counted. Comparing this list
			// with menuLabels shows the captions are actually drawn, not only present.
			if (item.getGlobalVisibleRect(row) && item.GetMenuItem() != null
					&& EditorTextAndImageTest.pixels(shot, row, c -> Color.red(c) < 64 && Color.green(c) < 64 && Color.blue(c) < 64) > 0) drawn.add(item.GetMenuItem().get_caption());
		}
		return drawn;
	}

	private void command(NtCommand command, CmContext context) throws Exception {
		// Commands go through the window's command manager as a menu entry would send them; undo
		// and redo take a null context.
		window.getCommandManager().execCommand(command, context);
		idle();
	}


	/** The stroke elements ("E" models) of a page, reached through child and property models. */
	private static List<IModel> strokes(IModel page) {
		// The seen set of model IDs keeps a model reached by two paths, or through a cycle, from
		// being visited or listed twice.
		return find(page, new HashSet<Integer>(), new ArrayList<IModel>());
	}

	private static List<IModel> find(IModel model, Set<Integer> seen, List<IModel> out) {
		// add returns false for an ID already seen, which ends the walk down that path.
		if (!seen.add(model.getModelID())) return out;
		if ("E".equals(model.getModelType())) out.add(model);
		// Property values that are models are followed before child models, so the list is in that
		// depth-first order.
		for (String name : model.getAllPropertyNames()) {
			Object value = model.getPropertyAsObject(name);
			if (value instanceof IModel) find((IModel) value, seen, out);
		}
		for (IModel child : model.getChildModels()) find(child, seen, out);
		return out;
	}

	private List<IModel> strokes() {
		return strokes(window.getMainSheet().getCurrentPage().getModel());
	}

	/** Where the only stroke on the page starts. */
	private static PointF strokeStart(IModel page) {
		List<IModel> strokes = strokes(page);
		// Exactly one stroke must be on the page; its "P" point array's first point is where it
		// starts.
		assertEquals(1, strokes.size());
		return strokes.get(0).getPropertyAsPointArray("P").get(0);
	}

	private PointF strokeStart() {
		return strokeStart(window.getMainSheet().getCurrentPage().getModel());
	}

	private List<String> pageIds() {
		List<String> ids = new ArrayList<String>();
		NtNoteController sheet = window.getMainSheet();
		// The pageId strings are collected in sheet order, so comparing two lists checks both
		// which pages exist and their order.
		for (int i = 0; i < sheet.getNumberOfPages(); i++) ids.add(sheet.getPage(i).getModel().getPropertyAsString("pageId"));
		return ids;
	}

	/** The page counter "current/all" on the bottom bar's page button and the page list's tab. */
	private static void assertPageLabel(Activity editor, String expected) {
		// The bottom bar's page button and the page list's tab must show the same counter.
		assertEquals(expected, ((TextView) editor.findViewById(R.id.bottombar_page)).getText().toString());
		assertEquals(expected, ((TextView) editor.findViewById(R.id.pagelist_label)).getText().toString());
	}

	//---------------------------------------------------------------- jobs
	@Test
	public void newNoteOpensInTheEditor() throws Exception {
		String docId = newNote("New");
		EditorActivity editor = openEditor(docId);

		// The delegate must be this very activity, not only some editor.
		assertSame(editor, NtEditorWindowController.editorDelegate());
		assertEquals(docId, window.getDocumentID());
		// The editor's title bar shows the title set in the metadata by newNote.
		assertEquals("New", ((TextView) editor.findViewById(R.id.editor_title_text)).getText().toString());
		assertEquals(1, window.getMainSheet().getNumberOfPages());
	}

	@Test
	public void penEraserAndSelectionDrawOnThePageWithUndoRedoAndViewModeRefuses() throws Exception {
		String docId = newNote("Sketch");
		EditorActivity editor = openEditor(docId);
		Viewport viewport = editor.getViewport();

		// The pen button must switch the sheet's tool mode before the stroke is drawn.
		tap(editor, R.id.editor_modebar_btn_pen);
		assertEquals(NtDocument.ToolMode.PEN, window.getMainSheet().getToolMode());
		touch(viewport, 0.3f, 0.3f, 0.6f, 0.4f);
		PointF drawn = strokeStart();

		tap(editor, R.id.editor_modebar_btn_eraser);
		// The eraser's path begins before the stroke's start at 0.3 and ends past its end at 0.6,
		// so it crosses the whole stroke.
		touch(viewport, 0.24f, 0.28f, 0.66f, 0.42f);	// along the stroke and past its ends
		assertEquals(0, strokes().size());
		// Undo must bring back the same start point and redo erase it again. The last undo
		// restores the stroke for the selection steps.
		command(NtCommand.CMD_UNDO, null);
		assertEquals(drawn, strokeStart());
		command(NtCommand.CMD_REDO, null);
		assertEquals(0, strokes().size());
		command(NtCommand.CMD_UNDO, null);

		tap(editor, R.id.editor_modebar_btn_select);
		// The lasso runs from 0.2 to 0.7 across and from 0.2 to 0.5 down, closing at its start, so
		// it encloses the stroke drawn from (0.3, 0.3) to (0.6, 0.4).
		touch(viewport, 0.2f, 0.2f, 0.7f, 0.2f, 0.7f, 0.5f, 0.2f, 0.5f, 0.2f, 0.2f);	// a lasso round the stroke
		// The drag starts at (0.45, 0.35), inside the selection, and moves 0.1 across and 0.25
		// down.
		touch(viewport, 0.45f, 0.35f, 0.55f, 0.6f);	// and the selection dragged down
		PointF moved = strokeStart();
		// The thresholds are in model units. The required downward move is larger than the
		// rightward one because the drag went farther down than across.
		assertTrue("moved right and down: " + drawn + " " + moved, moved.x - drawn.x > 50 && moved.y - drawn.y > 100);
		command(NtCommand.CMD_UNDO, null);
		assertEquals(drawn, strokeStart());
		command(NtCommand.CMD_REDO, null);
		assertEquals(moved, strokeStart());

		// In view mode a touch must leave the page as it was, so the stroke still starts where the
		// redo put it.
		tap(editor, R.id.editor_modebar_btn_view);
		assertEquals(NtDocument.EditMode.VIEWMODE, window.getMainSheet().getEditMode());
		touch(viewport, 0.3f, 0.6f, 0.6f, 0.7f);
		assertEquals("view mode draws nothing", moved, strokeStart());
	}

	@Test
	public void shapeIsDrawnFromTheShapePickerIntoThePage() throws Exception {
		EditorActivity editor = openEditor(newNote("Shapes"));
		Viewport viewport = editor.getViewport();
		android.content.res.Resources res = editor.getResources();
		// Cell positions are worked out from the picker's own dimension resources, so they follow
		// its layout.
		int side = res.getDimensionPixelSize(R.dimen.ShapeListSideMargin), top = res.getDimensionPixelSize(R.dimen.ShapeListTopMargin);
		int cell = res.getDimensionPixelSize(R.dimen.ShapeListCellWidth) + res.getDimensionPixelSize(R.dimen.ShapeListCellHorzSpacing);
		tap(editor, R.id.editor_modebar_btn_select);
		for (int column = 0; column < 2; column++) {	// the picker's first cells: a rectangle, an ellipse
			// Presses fall at 0.3 and 0.6 of the viewport's width, at 0.4 of its height.
			float x = viewport.getWidth() * (0.3f + 0.3f * column), y = viewport.getHeight() * 0.4f;
			long t = SystemClock.uptimeMillis();	// a long press on the page opens its menu
			viewport.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			// The main looper's clock is advanced two seconds while the finger is down, so the
			// long press fires before the up.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
			viewport.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
			idle();
			choose(editor, NtCommand.CMD_PUTIN_SHAPE);
			// The picker is found by its fragment tag; its shape grid is the first child of the
			// shapeList view.
			android.app.DialogFragment picker = (android.app.DialogFragment) editor.getFragmentManager().findFragmentByTag("ShapeList");
			View shapes = ((ViewGroup) picker.getDialog().findViewById(R.id.shapeList)).getChildAt(0);
			// The touch lands a third of the way into the column's cell. For example, with a side
			// margin of 10 and a cell plus spacing of 100, column 0 gives 43.3 and column 1 gives
			// 143.3.
			float cx = side + cell * column + cell / 3f, cy = top + cell / 3f;
			shapes.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
			shapes.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, cx, cy, 0));
			idle();
		}
		List<IModel> drawn = strokes();
		assertEquals(2, drawn.size());
		for (int i = 0; i < 2; i++) {
			// The -1 defaults make a missing "T" or "t" property fail the check instead of passing
			// by chance.
			assertEquals("a shape element", 3, drawn.get(i).getPropertyAsInt("T", -1));
			assertEquals("rectangle, then disk", 2 + i, drawn.get(i).getPropertyAsInt("t", -1));
		}
		// The presses were 0.3 of the width apart, so the second shape's X must exceed the first's
		// by more than 100.
		assertTrue("each where it was pressed", drawn.get(0).getPropertyAsDouble("X", 0) + 100 < drawn.get(1).getPropertyAsDouble("X", 0));
	}

	@Test
	public void pagesAreAddedInThePageListMovedAndDeletedWithUndoRedo() throws Exception {
		String docId = newNote("Pages");
		EditorActivity editor = openEditor(docId);
		NtPageList<?> pageList = (NtPageList<?>) editor.getFragmentManager().findFragmentByTag("PageList");

		// The page list is opened from the bottom bar's page button before its add button is used.
		tap(editor, R.id.bottombar_page);
		List<String> one = pageIds();
		tap(editor, R.id.pagelist_add);
		List<String> two = pageIds();
		assertEquals(2, two.size());
		assertEquals(2, pageList.getCount());
		assertTrue("the page list shows the new page", pageList.getViewAt(1) != null);
		// The added page becomes the current one, so the counter reads 2 of 2.
		assertPageLabel(editor, "2/2");
		// in select mode a tap on a page's check mark checks it: the mark unlike the other's on the drawn window (the redo below ends the mode)
		tapPage(pageList, 1);	// the current page: a tap opens its menu
		// The page menu's multi-select entry puts the list into select mode, where a tap on a
		// page's check mark checks that page.
		choose(editor, NtCommand.CMD_PAGE_MULTISELECT_START);
		tapPage(pageList, 1, pageList.getViewAt(1).findViewById(R.id.nt_itemlist_item_check));
		assertTrue("a tap on the mark checks the page", pageList.getViewAt(1).isChecked());
		Rect on = new Rect(), off = new Rect();
		assertTrue(pageList.getViewAt(1).findViewById(R.id.nt_itemlist_item_check).getGlobalVisibleRect(on) && pageList.getViewAt(0).findViewById(R.id.nt_itemlist_item_check).getGlobalVisibleRect(off));
		Bitmap shot = EditorTextAndImageTest.shot(editor);
		// Both crops use the checked mark's size, so the two bitmaps are the same size and differ
		// only in how the marks are drawn.
		assertFalse("the checked page's mark differs", Bitmap.createBitmap(shot, on.left, on.top, on.width(), on.height()).sameAs(Bitmap.createBitmap(shot, off.left, off.top, on.width(), on.height())));
		// The undo removes the added page: the list shrinks and the counter returns to 1/1.
		command(NtCommand.CMD_UNDO, null);
		assertEquals(one, pageIds());
		assertEquals(1, pageList.getCount());
		assertPageLabel(editor, "1/1");
		command(NtCommand.CMD_REDO, null);
		assertEquals(two, pageIds());
		assertPageLabel(editor, "2/2");
		// Previous and next move the counter between 1/2 and 2/2 without changing the pages.
		tap(editor, R.id.bottombar_prev);
		assertPageLabel(editor, "1/2");
		tap(editor, R.id.bottombar_next);
		assertPageLabel(editor, "2/2");

		// The move is given by ext data: the page at index 1 goes to index 0.
		CmContext move = new CmContext();
		move.setExtData("fromPageIndex", 1);
		move.setExtData("toPageIndex", 0);
		command(NtCommand.CMD_PAGE_MOVE, move);
		assertEquals(two.get(1), pageIds().get(0));
		assertPageLabel(editor, "1/2");	// the current page moved with it
		command(NtCommand.CMD_UNDO, null);
		assertEquals(two, pageIds());
		assertPageLabel(editor, "2/2");

		tapPage(pageList, 0);	// selects the page; a second tap opens its menu
		tapPage(pageList, 0);
		// Deleting the first page leaves only the second page's id.
		choose(editor, NtCommand.CMD_PAGE_DELETE);
		assertEquals(two.subList(1, 2), pageIds());
		assertEquals(1, pageList.getCount());
		assertPageLabel(editor, "1/1");
		command(NtCommand.CMD_UNDO, null);
		assertEquals(two, pageIds());
		// Undo puts the deleted page back at the front, and the counter shows the first of two.
		assertPageLabel(editor, "1/2");
		command(NtCommand.CMD_REDO, null);
		assertEquals(two.subList(1, 2), pageIds());
		assertPageLabel(editor, "1/1");
	}

	@Test
	public void historyTabsOfTwoNotesStandSideBySideAndOneIsDraggedAlongTheBar() throws Exception {
		// The first note is opened and closed so it has a tab on the bar before the second is
		// opened.
		close(openEditor(newNote("Start Guide")));
		EditorActivity editor = openEditor(newNote("Second"));
		ViewGroup bar = (ViewGroup) editor.findViewById(R.id.historyTabBar);
		// The note opened last stands first on the bar.
		View second = bar.getChildAt(0), guide = bar.getChildAt(1);
		assertEquals("[Second] [Start Guide]", Screens.texts(second) + " " + Screens.texts(guide));
		// The first tab's right edge may not pass the second's left edge, and the second must end
		// within the bar.
		assertTrue("side by side", second.getX() + second.getWidth() <= guide.getX() && guide.getX() + guide.getWidth() <= bar.getWidth());
		System.gc();	// the panel holds its drop listener weakly
		Rect r = new Rect();
		second.findViewById(R.id.label).getGlobalVisibleRect(r);
		// The final point lies past the other tab by its whole width plus the 20 already moved.
		float x = r.exactCenterX(), y = r.exactCenterY(), far = x + 20 + guide.getWidth();
		long t = SystemClock.uptimeMillis();
		second.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		second.dispatchTouchEvent(MotionEvent.obtain(t, t + 16, MotionEvent.ACTION_MOVE, x + 20, y, 0));	// past the drag threshold
		second.dispatchTouchEvent(MotionEvent.obtain(t, t + 32, MotionEvent.ACTION_MOVE, far, y, 0));
		second.dispatchTouchEvent(MotionEvent.obtain(t, t + 48, MotionEvent.ACTION_UP, far, y, 0));
		idle();
		// Dropping puts the dragged tab after the other one, and the recent-documents list's first
		// entry becomes Start Guide.
		assertTrue("dropped after the other tab", guide.getX() + guide.getWidth() <= second.getX());
		NtMRUDocList mru = NtMRUDocList.getInstance();
		assertEquals("Start Guide", mru.getDocTitle(mru.getMruAt(0)));

		int tabs = bar.getChildCount();	// earlier tests' notes may stand there too
		guide.findViewById(R.id.closeIcon).getGlobalVisibleRect(r);	// the tab's close button takes it off the bar
		x = r.exactCenterX(); y = r.exactCenterY(); t = SystemClock.uptimeMillis();
		// The tap is a down and up on the centre of the tab's close icon.
		guide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		guide.dispatchTouchEvent(MotionEvent.obtain(t, t + 16, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		// The bar loses exactly one tab, whatever other tabs earlier tests left there.
		assertEquals(tabs - 1, bar.getChildCount());
		assertTrue(!Screens.texts(bar).contains("Start Guide"));

		window.getDocument().setDocumentTitle("Renamed");	// as the note settings' Done does; not saved yet
		idle();
		// The open note's tab follows the document title at once, before anything is saved.
		assertEquals("[Renamed]", Screens.texts(bar.getChildAt(0)).toString());
		close(editor);
		editor = open(new Intent(cabinet, EditorActivity.class).putExtra("command", "restore"));	// a new note, never saved
		bar = (ViewGroup) editor.findViewById(R.id.historyTabBar);
		assertEquals("[" + window.getDocument().getDocumentTitle() + "]", Screens.texts(bar.getChildAt(0)).toString());
		// Each tab's first child carries the background, and getCurrent yields the drawable for
		// its present state, read as a plain color.
		Drawable opened = ((ViewGroup) bar.getChildAt(0)).getChildAt(0).getBackground(), other = ((ViewGroup) bar.getChildAt(1)).getChildAt(0).getBackground();
		assertTrue("the open note's tab stands out", opened != null && ((ColorDrawable) opened.getCurrent()).getColor() != ((ColorDrawable) other.getCurrent()).getColor());
	}

	@Test
	public void actionBarAddsAPageAndAPhotoOpensTheMainMenuAndDoneGoesBackToTheCabinet() throws Exception {
		final EditorActivity editor = openEditor(newNote("Bar"));
		tap(editor, R.id.editor_commandbar_btn_newdoc);
		// The + button's menu shows exactly these five entries, in this order, and all of them
		// must be drawn.
		assertEquals("[Add Page, Photo, Shape, Item, Web Page]", menuLabels(editor).toString());
		assertEquals(menuLabels(editor), drawnLabels(editor));
		// The Add Page entry is chosen by caption; the new-page command entry is then pressed,
		// giving a second page.
		Screens.choose(editor, "Add Page");
		choose(editor, NtCommand.CMD_NEW_PAGE);
		assertEquals(2, window.getMainSheet().getNumberOfPages());
		tap(editor, R.id.editor_commandbar_btn_newdoc);
		Screens.choose(editor, "Photo");
		assertEquals("[Photo Library, Camera]", menuLabels(editor).toString());
		Rect back = new Rect();	// the sub-menu's back button shows its whole word
		Screens.find(editor.findViewById(R.id.CustomMenuView), ImageButton.class).getGlobalVisibleRect(back);
		// The back button's image resource is the reference. The button on screen must show more
		// than 90% of its dark pixels; for example, 1000 in the image need over 900 on screen.
		Bitmap word = BitmapFactory.decodeResource(editor.getResources(), R.drawable.menu_back);
		IntPredicate dark = c -> Color.red(c) < 64 && Color.green(c) < 64 && Color.blue(c) < 64;
		assertTrue("Back reads", EditorTextAndImageTest.pixels(EditorTextAndImageTest.shot(editor), back, dark) > 0.9f * EditorTextAndImageTest.pixels(word, new Rect(0, 0, word.getWidth(), word.getHeight()), dark));
		choose(editor, NtCommand.CMD_SELECT_PHOTOLIBRARY);
		// Choosing Photo Library starts a GET_CONTENT request for any image.
		Intent picker = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT + " image/*", picker.getAction() + " " + picker.getType());

		tap(editor, R.id.editor_commandbar_btn_menu);
		assertTrue(menuLabels(editor).toString(), menuLabels(editor).containsAll(java.util.Arrays.asList("Note", "Paper and Background", "Send", "Search", "Settings", "About")));
		assertEquals(menuLabels(editor), drawnLabels(editor));
		// Back is pressed while the main menu is open; the menu must close and the note stay
		// loaded.
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue("back closes the menu, not the note", menuLabels(editor).isEmpty() && window.getDocument() != null);
		tap(editor, R.id.editor_commandbar_btn_menu);
		choose(editor, NtCommand.CMD_SHOW_SEARCH_TEXT_BAR);
		assertTrue("the search bar opens", editor.findViewById(R.id.searchTextBar).isShown());
		tap(editor, R.id.editor_commandbar_btn_menu);
		choose(editor, NtCommand.CMD_SYSTEM_OPTION);
		Screens.dialog(editor, SystemOption.class); // the settings open

		// No idle follows the page switch, so Done arrives before the switch's posted work has
		// run.
		editor.findViewById(R.id.bottombar_prev).performClick(); // Done right after a page switch
		tap(editor, R.id.editor_commandbar_btn_done);
		waitFor("editor closed", new Callable<Boolean>() {
			public Boolean call() { return editor.isFinishing() && window.getDocument() == null; }
		});
		// After closing, the editor has started the cabinet activity.
		assertEquals(MainActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
	}

	/** The main menu's Template Settings on the open note: the dialog, shown as it starts. */
	private DocumentSettings2 templateSettings(EditorActivity editor) throws Exception {
		// Template Settings is reached from the main menu, and the dialog is returned while it is
		// showing.
		tap(editor, R.id.editor_commandbar_btn_menu);
		choose(editor, NtCommand.CMD_NOTETEMPLATE_SETTING);
		return Screens.dialog(editor, DocumentSettings2.class);
	}

	@Test
	public void mainMenuSavesTheNoteAsATemplateWhoseTemplateSettingsAreKept() throws Exception {
		EditorActivity editor = openEditor(newNote("Covered"));
		NtPageList<?> pageList = (NtPageList<?>) editor.getFragmentManager().findFragmentByTag("PageList");
		tap(editor, R.id.bottombar_page);
		tap(editor, R.id.pagelist_add); // on page 2 of 2
		DocumentSettings2 cover = templateSettings(editor);
		Screens.tap(cover.getDialog().findViewById(R.id.dlg_doc_set2_chk_firstpage)); // a front cover
		Screens.tap(cover.getDialog().findViewById(R.id.dlg_right_button)); // done
		// The labels must read 0 and 1 with no reopening: the cover counts as page 0.
		waitFor("the page list numbered 0, 1 at once, the cover as 0", () -> "0 1".equals(((TextView) pageList.getViewAt(0).findViewById(R.id.nt_pagelist_item_label)).getText() + " " + ((TextView) pageList.getViewAt(1).findViewById(R.id.nt_pagelist_item_label)).getText()));
		// With the cover numbered 0, the current second page is page 1 of 1.
		assertPageLabel(editor, "1/1"); // and the counter with it
		close(editor);

		editor = openEditor(newNote("Minutes"));
		tap(editor, R.id.editor_commandbar_btn_menu);
		// The menu entry for a new template from the current note opens the same settings dialog
		// class, here with a Title Rule button.
		choose(editor, NtCommand.CMD_NEW_DOCTEMPLATE_FROM_CURRENT);
		DocumentSettings2 create = Screens.dialog(editor, DocumentSettings2.class);
		assertTrue("the Title Rule button shows", create.getDialog().findViewById(R.id.titleRuleBtn).isShown());
		Screens.tap(create.getDialog().findViewById(R.id.titleRuleBtn));
		DocumentSettings_TitleRule rule = Screens.dialog(editor, DocumentSettings_TitleRule.class);
		((TextView) rule.getDialog().findViewById(R.id.titleRuleText)).setText("Minutes of");
		// The rule's text is set in its field and confirmed before the template dialog is
		// confirmed.
		Screens.tap(rule.getDialog().findViewById(R.id.dlg_right_button)); // done
		Screens.tap(create.getDialog().findViewById(R.id.dlg_doc_set2_chk_firstpage)); // with a front cover
		Screens.tap(create.getDialog().findViewById(R.id.dlg_right_button)); // done
		final List<String> templates = new ArrayList<String>();
		// The template folder must hold exactly one document, and the open note must be prepared
		// again before it is closed.
		waitFor("a new template in Note Templates", new Callable<Boolean>() {
			public Boolean call() { templates.clear(); templates.addAll(CabinetUtils.getLocalDocumentIDs(FolderTreeViewFragment.TEMPLATE_FOLDER_INFO, null)); return templates.size() == 1 && window.isNotePrepared(); }
		});
		close(editor);

		// The new template opens in the editor like any note.
		editor = openEditor(templates.get(0));
		DocumentSettings2 settings = templateSettings(editor);
		assertTrue("the template has the front cover given", ((CompoundButton) settings.getDialog().findViewById(R.id.dlg_doc_set2_chk_firstpage)).isChecked());
		assertTrue("and the title rule", settings.getDialog().findViewById(R.id.titleRuleBtn).isShown() && "Minutes of".equals(settings.getTitleRule()));
		Screens.tap(settings.getDialog().findViewById(R.id.dlg_doc_set2_chk_cover_prt)); // no cover on printing
		Screens.tap(settings.getDialog().findViewById(R.id.dlg_right_button)); // done
		// The change is taken as written back once the document is marked to save when it ends.
		waitFor("the setting written back", new Callable<Boolean>() {
			public Boolean call() { return window.getDocument().isSaveOnEnd(); }
		});
		close(editor);
		// Reopening shows what the template stored, not the dialog's last state.
		settings = templateSettings(openEditor(templates.get(0)));
		assertFalse("the changed setting is kept", ((CompoundButton) settings.getDialog().findViewById(R.id.dlg_doc_set2_chk_cover_prt)).isChecked());
	}

	@Test
	public void closingSavesAndReopeningFromTheCabinetShowsStrokesAndPages() throws Exception {
		String docId = newNote("Kept");
		EditorActivity editor = openEditor(docId);
		tap(editor, R.id.editor_modebar_btn_pen);
		touch(editor.getViewport(), 0.3f, 0.3f, 0.6f, 0.4f);
		PointF drawn = strokeStart();
		tap(editor, R.id.pagelist_add);
		List<String> pages = pageIds();
		assertEquals(2, pages.size());

		close(editor);
		// After closing, the stored document has both pages.
		assertEquals(2, dm.getDocumentPageCount(docId));
		// The cabinet is rebuilt from the intent the closing editor started, as the user returns
		// to it.
		Intent back = shadowOf(editor).getNextStartedActivity();
		cabinet = Robolectric.buildActivity(MainActivity.class, back).setup().get();

		openEditor(docId);
		assertEquals(pages, pageIds());
		// The stroke was drawn on the first page, so after reopening it is looked for on page 0
		// rather than the current page.
		assertEquals(drawn, strokeStart(window.getMainSheet().getPage(0).getModel()));
	}
}
