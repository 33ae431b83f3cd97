/*
 * Drives the editor as a user would, checking that each library dialog puts its choice onto the
 * open note. Before each test a new note is created and saved through the document manager, then
 * opened in an EditorActivity by its id. After each test the note is closed without saving and the
 * activity is torn down. Each test opens a library dialog by issuing an editor command through the
 * shared window controller and taps a listed part. It then waits for the model change it expects:
 * an undoable step, a page background, an extra page, or more strokes.
 */
package com.zenvitec.ui.library;

import static com.zenvitec.noteanytime.Screens.*;
import static com.zenvitec.noteanytime.EditorToolSettingsTest.touchFrom;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenvitec.cm.CmMimeType;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.lb.LbConstants.LbPageType;
import com.zenvitec.lb.LbLibraryBgImageManager;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.library.bgimage.LibraryBgImageViewDialog;
import com.zenvitec.ui.library.item.LibraryPartView;
import com.zenvitec.ui.library.item.LibraryViewDialog;
import com.zenvitec.ui.library.sheet.LibrarySheetViewDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Set;


/**
 * From the editor's menus, the library puts on the open page a sheet template (Change Paper), a
 * background image (Background Image), a front cover (Front Cover) and an item (Parts).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryOnPageTest {
	/**
	 * Kept so the teardown can pause, stop and destroy the editor that the setup built; it is null
	 * if the setup failed before building it.
	 */
	private ActivityController<EditorActivity> editing;
	private EditorActivity editor;
	/**
	 * The singleton controller that the editor registers its note with; the tests read the
	 * document, pages and command manager through it rather than through the activity.
	 */
	private final NtEditorWindowController window = NtEditorWindowController.getInstance();

	@Before
	public void openANote() throws Exception {
		// Set before any activity is built, so every layout the tests inspect is the large
		// landscape one.
		RuntimeEnvironment.setQualifiers("xlarge-land");
		// the library's system contents, as the first start installs them
		assertTrue(LbLibrarySheetTemplateManager.getInstance().setupSystemSheetTemplate(false));
		assertTrue(LbLibraryBgImageManager.getInstance().setupSystemItem(false));
		installed();
		Robolectric.buildActivity(MainActivity.class).setup();
		DmDocumentManager dm = DmDocumentManager.getInstance();
		// The note only has to give the editor a saved document id to open, so it is saved and
		// closed at once.
		IDmDocumentEditor note = dm.openNewDocument(null, CmMimeType.MIMETYPE_MODEL_ATDOC);
		String docId = note.getDocumentID();
		dm.closeDocument(note, DmDocumentManagerCloseMode.Save);
		Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = false; // the host has no hardware-accelerated window
		// The "editNote" command with the saved id makes the editor open that note instead of a
		// new one.
		editing = Robolectric.buildActivity(EditorActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
				.putExtra("command", "editNote").putExtra("docid", docId)).setup();
		editor = editing.get();
		// The viewport needs a width before the touch helper, which places its points relative to
		// the viewport, can be used.
		waitFor("the note open", () -> window.isNotePrepared() && editor.getMainSheet().getViewport().getWidth() > 0);
	}

	@After
	public void leaveTheNote() {
		// the next test opens a note of its own
		if (window.getDocument() != null) window.closeDocument(NtEditorWindowController.DiscardOption.Yes);
		if (editing != null) editing.pause().stop().destroy();
	}

	/** A tap on the first part the library dialog lists. */
	private void pickFirstPart(DialogFragment library) throws Exception {
		// The dialog's own window root, since the library is a fragment dialog outside the
		// editor's view tree.
		final View shown = library.getDialog().getWindow().getDecorView();
		waitFor("the library's parts", () -> find(shown, LibraryPartView.class) != null);
		press(find(shown, LibraryPartView.class));
	}

	/** The editor's command, as its menu entry issues it, and the library dialog it opens. */
	private <T extends DialogFragment> T open(NtCommand command, Class<T> library) throws Exception {
		// Runs the command the menu entry issues, with no argument, then returns the dialog of the
		// given class that the editor shows in answer.
		window.getCommandManager().execCommand(command, null);
		return dialog(editor, library);
	}

	@Test
	public void aSheetTemplateFromTheLibraryIsAppliedToTheCurrentPage() throws Exception {
		// A fresh note has nothing to undo, so canUndo turning true below shows the sheet reached
		// the model.
		assertFalse(window.getDocument().getModelManager().canUndo());
		pickFirstPart(open(NtCommand.CMD_PAPER_SELECT, LibrarySheetViewDialog.class));
		// Applying a sheet first asks, in an alert with a list, where to apply it.
		waitFor("the question how to apply it", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		shadowOf(choices).performItemClick(1); // the current page
		waitFor("the sheet applied (an undoable step)", () -> window.getDocument().getModelManager().canUndo());
	}

	@Test
	public void aBackgroundImageFromTheLibraryBecomesThePagesBackground() throws Exception {
		assertNull(window.getMainSheet().getCurrentPage().getBackgroundImageParams());
		pickFirstPart(open(NtCommand.CMD_PAPER_BACK_SETTING, LibraryBgImageViewDialog.class));
		waitFor("the page's background image", () -> window.getMainSheet().getCurrentPage().getBackgroundImageParams() != null);
		// A set ImageBlob shows the page carries image data, not only its parameters.
		assertNotNull(window.getMainSheet().getCurrentPage().getBackgroundImageParams().ImageBlob);
	}

	@Test
	public void aFrontCoverFromTheLibraryIsAddedBeforeTheFirstPage() throws Exception {
		int pages = window.getMainSheet().getNumberOfPages();
		// The front cover uses the same background-image dialog as the background test; only the
		// command differs.
		pickFirstPart(open(NtCommand.CMD_COVER_SELECT_AND_INSERT, LibraryBgImageViewDialog.class));
		// pages is read before the command, so exactly one added page is expected; for example, 1
		// page becomes 2.
		waitFor("the cover", () -> window.getMainSheet().getNumberOfPages() == pages + 1);
		waitFor("the cover's background", () -> window.getMainSheet().getPage(0).getBackgroundImageParams() != null);
		// The former first page, now at index 1, still has no background, so the cover was
		// inserted ahead of it rather than restyling the current page.
		assertNull(window.getMainSheet().getPage(1).getBackgroundImageParams());
	}

	/** A finger through the points (pixels from the page area at 40% across, 20% down), as touch events. */
	private void touch(float... xy) throws Exception {
		touchFrom(editor.getViewport(), 0.4f, 0.2f, xy);
	}

	/** The pen strokes on the current page (stroke elements: "E" models with points). */
	private int strokes() {
		// Starts from the page's root model with an empty set of visited ids.
		return strokes(window.getMainSheet().getCurrentPage().getModel(), new HashSet<Integer>());
	}

	private static int strokes(IModel model, Set<Integer> seen) {
		// Each model id counts once, so a model reached both as a property and as a child, or
		// through a cycle, adds nothing the second time.
		if (!seen.add(model.getModelID())) return 0;
		// A stroke is a model of type "E" that has a "P" point array; any other model counts 0 but
		// is still walked.
		int n = "E".equals(model.getModelType()) && model.getPropertyAsPointArray("P") != null ? 1 : 0;
		for (String name : model.getAllPropertyNames()) {
			Object value = model.getPropertyAsObject(name);
			if (value instanceof IModel) n += strokes((IModel) value, seen);
		}
		for (IModel child : model.getChildModels()) n += strokes(child, seen);
		return n;
	}

	/** The shown part of the library page of the type, or null. */
	private static LibraryPartView part(View view, LbPageType type) {
		// Depth-first through the view tree; the first part view whose "type" entry is the same
		// LbPageType wins, and null means no part of that page type is shown.
		if (view instanceof LibraryPartView && ((LibraryPartView) view).m_partDic.get("type") == type) return (LibraryPartView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				LibraryPartView found = part(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void anItemRegisteredFromTheSelectionIsPutOnThePageFromTheLibrary() throws Exception {
		editor.findViewById(R.id.editor_modebar_btn_pen).performClick();
		idle();
		touch(0, 0, 60, 40, 120, 0);
		touch(0, 80, 120, 80);
		waitFor("the two strokes", () -> strokes() == 2);
		editor.findViewById(R.id.editor_modebar_btn_select).performClick();
		idle();
		// The closed path runs from -30,-30 to 160,120, between 30 and 40 pixels outside both
		// strokes on every side.
		touch(-30, -30, 160, -30, 160, 120, -30, 120, -30, -30); // the lasso round both
		choose(editor, editor.getString(R.string.ContextMenu_Operation)); // "Arrange"
		// Registers the lassoed strokes as a user item, which the Parts library then lists as a
		// user page part.
		choose(editor, "CMD_REGISTERMYITEM");

		LibraryViewDialog library = open(NtCommand.CMD_PUTIN_PARTS, LibraryViewDialog.class);
		final View shown = library.getDialog().getWindow().getDecorView();
		// Steps through the library's pages until a user part is shown, stopping at the first
		// index whose page type is unknown.
		for (int i = 0; library.pageTypeOfIndex(i) != LbPageType.LbPageType_UNKNOWN && part(shown, LbPageType.LbPageType_USER) == null; i++) {
			library.setCurrentIndex(i); // the user pages through to My Items
			idle();
		}
		// Edit shows the delete button on the user's item, Done hides it again
		tap((View) showing(shown, editor.getString(R.string.Button_Edit)).getParent());
		ImageView delete = part(shown, LbPageType.LbPageType_USER).findViewById(R.id.button_library_delete);
		assertTrue("the delete button is drawn", delete.getVisibility() == View.VISIBLE && delete.getDrawable() != null && delete.getWidth() > 0);
		tap(library.getDialog().findViewById(R.id.dlg_right_button));
		press(part(shown, LbPageType.LbPageType_USER));
		// Four strokes: the two drawn, plus the two that the registered item puts back on the
		// page.
		waitFor("the item's strokes on the page", () -> strokes() == 4);
	}
}
