/*
 * Checks the new-note library, opened from the cabinet's add menu in a tablet layout. The first
 * test saves two notes as note templates, opens the library's Note templates tab and taps the
 * second, capturing the editor intent it starts. It then reopens the library, checks the footer
 * buttons and the pictures on the Plain and Cover tiles, and taps Plain. Finally it opens an
 * editor from each captured intent and checks that each makes a new note. The second test renames
 * a system sheet template through its info dialog and reads the name back from the metadata
 * manager and from the tile.
 */
package com.zenvitec.ui.library;

import static com.zenvitec.noteanytime.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.zenvitec.cm.CmMimeType;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.dm.impl.contents.DmDocumentThumbnailsCacheManager;
import com.zenvitec.dm.impl.metadata.DmLibrarySheetTemplateMetaDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmLibrarySheetTemplateMetaData;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteTemplateSettings;
import com.zenvitec.ui.library.item.LibraryInfoDialog;
import com.zenvitec.ui.library.item.LibraryPartView;
import com.zenvitec.ui.library.note.LibraryNoteViewDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.stream.IntStream;

/**
 * The note-template library lists the system template, and a tap on it makes a new note from it; its
 * Note templates tab lists the templates made from notes, and a tap on one makes a new note from that.
 * The system sheets' tiles, Plain and Cover, show their pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteTemplateLibraryTest {

	@Test
	public void theSystemTemplateIsListedAndMakesANewNote() throws Exception {
		// Set before MainActivity is built, so the dialog is laid out for the tablet footer
		// checked below.
		RuntimeEnvironment.setQualifiers("xlarge-land");
		assertTrue(LbLibrarySheetTemplateManager.getInstance().setupSystemSheetTemplate(false)); // as the first start does
		installed();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		DmDocumentManager dm = DmDocumentManager.getInstance();
		String[] templates = new String[2];
		for (int i = 0; i < 2; i++) { // two notes saved as note templates
			IDmDocumentEditor note = dm.openNewDocument(new ArrayList<Object>(), CmMimeType.MIMETYPE_MODEL_ATDOC);
			String noteId = note.getDocumentID();
			NtNoteTemplateSettings settings = new NtNoteTemplateSettings(); // as Save as Note Template reads them
			// The settings are read from the open note's model manager, so this must come before
			// the note is closed.
			settings.applyFromModelMgr(note.getModelManager());
			note.setMetaData("title", "Minutes " + i);
			dm.closeDocument(note, DmDocumentManagerCloseMode.Save);
			ByteArrayOutputStream png = new ByteArrayOutputStream(); // the thumbnail the editor's save leaves
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
			// An 8 by 8 PNG is stored as the icon thumbnail under the note's id before the
			// template is made from that id.
			DmDocumentThumbnailsCacheManager.getInstance().saveIconThumbnail(png.toByteArray(), noteId);
			// Returns the new template's own document id, kept per index so the intent checked
			// later can be matched to the second template.
			templates[i] = dm.newNoteTemplateBasedOnNote(noteId, settings, false);
		}

		tap(activity.findViewById(R.id.cabinet_commandbar_btn_addmenu));
		choose(activity, NtCommand.CMD_NEW_DOCUMENT.toString());
		final LibraryNoteViewDialog fromTab = dialog(activity, LibraryNoteViewDialog.class);
		// The Note templates radio button is found inside the tab group's second child and tapped.
		tap(find(((ViewGroup) fromTab.getDialog().findViewById(R.id.noteTemplateTabGroup)).getChildAt(1), RadioButton.class)); // the Note templates tab
		// Waiting for the first title as well shows both templates are listed, not just the one
		// tapped.
		waitForText(() -> fromTab.getDialog().getWindow().getDecorView(), "Minutes 0");
		View minutes = waitForText(() -> fromTab.getDialog().getWindow().getDecorView(), "Minutes 1");
		while (!(minutes.getParent() instanceof GridView)) minutes = (View) minutes.getParent();
		ImageView mark = minutes.findViewById(R.id.cabinetnotetemplateicon);
		assertTrue("the note template's mark is drawn", mark.getDrawable() != null && mark.getWidth() > 0);
		GridView grid = (GridView) minutes.getParent();
		// Clicks the cell through the grid's item-click path, at the position the grid reports for
		// it.
		grid.performItemClick(minutes, grid.getPositionForView(minutes), 0);
		idle();
		// Robolectric takes this intent off the queue of started activities, so the next call sees
		// only the one that the Plain tile starts.
		Intent fromTemplate = shadowOf(activity).getNextStartedActivity();
		assertNotNull("the editor is started from the note template", fromTemplate);
		// The intent carries the second template's id, so the click reached the tapped cell rather
		// than the first one.
		assertEquals(templates[1], fromTemplate.getStringExtra("noteTemplateDocId"));

		// The library is opened afresh for the system template checks.
		tap(activity.findViewById(R.id.cabinet_commandbar_btn_addmenu));
		choose(activity, NtCommand.CMD_NEW_DOCUMENT.toString());
		final LibraryNoteViewDialog library = dialog(activity, LibraryNoteViewDialog.class);
		View store = library.getDialog().findViewById(R.id.storeButton); // the tablet's footer shows Details, and Store apart from it
		assertTrue("Store shown", store.isShown());
		// Compares the screen rectangles of the Details label and the Store button; any overlap
		// fails.
		assertFalse("Details and Store apart", Rect.intersects(onScreen(waitForText(() -> library.getDialog().getWindow().getDecorView(),
				activity.getString(R.string.LIBRARY_LABEL_NOTICE_DETAIL))), onScreen(store)));
		View part = waitForText(() -> library.getDialog().getWindow().getDecorView(), "Plain");
		while (!(part instanceof LibraryPartView)) part = (View) part.getParent();
		View cover = waitForText(() -> library.getDialog().getWindow().getDecorView(), "Cover");
		while (!(cover instanceof LibraryPartView)) cover = (View) cover.getParent();
		final ImageView[] tiles = {part.findViewById(R.id.image_library_thumbnail), cover.findViewById(R.id.image_library_thumbnail)};
		assertNotNull("the delete button's picture, for arranging", ((ImageView) part.findViewById(R.id.button_library_delete)).getDrawable());
		// Both tiles must hold bitmap drawables before their pixels can be read.
		waitFor("the Plain and Cover tiles' pictures", () -> tiles[0].getDrawable() instanceof BitmapDrawable && tiles[1].getDrawable() instanceof BitmapDrawable);
		Bitmap[] pictures = {((BitmapDrawable) tiles[0].getDrawable()).getBitmap(), ((BitmapDrawable) tiles[1].getDrawable()).getBitmap()};
		for (Bitmap picture : pictures) {
			// Reads every pixel; more than one distinct colour means the tile is not a single flat
			// fill.
			int[] pixels = new int[picture.getWidth() * picture.getHeight()];
			picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
			assertTrue("a picture, not a blank tile", IntStream.of(pixels).distinct().count() > 1);
		}
		// sameAs compares size, config and pixels, so false means the two tiles show different
		// pictures.
		assertFalse("Plain and Cover told apart", pictures[0].sameAs(pictures[1]));
		press(part);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull("the editor is started", started);
		assertEquals(EditorActivity.class.getName(), started.getComponent().getClassName());
		// The intent names the system template's own id in "docid"; the editor built from it must
		// still make a new note, as checked below.
		assertEquals("sheet-system001-001", started.getStringExtra("docid"));

		Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = false; // the host has no hardware-accelerated window
		// Built from the intent that Plain started, as the platform would build it.
		final EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, started).setup().get();
		final NtEditorWindowController window = NtEditorWindowController.getInstance();
		waitFor("the new note open", () -> window.isNotePrepared() && editor.getMainSheet().getViewport().getWidth() > 0);
		final String docId = window.getDocumentID();
		// A different id shows the editor copied the template into a new note.
		assertNotEquals("a new note, not the template", "sheet-system001-001", docId);
		assertEquals("the template's page", 1, window.getMainSheet().getNumberOfPages());

		// Built from the first captured intent; the window controller is the same singleton, so it
		// still holds the previous editor's note.
		final EditorActivity fromNote = Robolectric.buildActivity(EditorActivity.class, fromTemplate).setup().get();
		// Waiting for an id other than docId keeps the check from passing on the previous note,
		// which is still prepared.
		waitFor("the note from the note template open", () -> window.isNotePrepared() && !docId.equals(window.getDocumentID()) && fromNote.getMainSheet().getViewport().getWidth() > 0);
		DmDocumentMetaData made = dm.getDocumentInfo(window.getDocumentID());
		assertNotEquals("a new note, not the note template", templates[1], window.getDocumentID());
		assertEquals("Minutes 1", made.getTitle());
		// The new note takes the template's title but not its template flag.
		assertFalse("a note, not a template", made.getTemplateFlg());
	}

	/**
	 * The view's rectangle on screen, from its screen location and its laid-out size.
	 */
	private static Rect onScreen(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
	}

	@Test
	public void aSheetTemplateRenamedFromItsInfoKeepsTheNewName() throws Exception {
		RuntimeEnvironment.setQualifiers("xlarge-land");
		assertTrue(LbLibrarySheetTemplateManager.getInstance().setupSystemSheetTemplate(false)); // as the first start does
		installed();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		tap(activity.findViewById(R.id.cabinet_commandbar_btn_addmenu));
		choose(activity, NtCommand.CMD_NEW_DOCUMENT.toString());
		final LibraryNoteViewDialog library = dialog(activity, LibraryNoteViewDialog.class);
		View plain = waitForText(() -> library.getDialog().getWindow().getDecorView(), "Plain");
		while (!(plain instanceof LibraryPartView)) plain = (View) plain.getParent();
		LibraryPartView part = (LibraryPartView) plain;
		// The part's entityId keys the metadata read back after the rename.
		String entityId = (String) part.m_partDic.get("entityId");
		// Calls the part's context command directly, without its menu, passing no extra argument.
		part.onSelect(part, LibraryPartView.ContextCommand.SHOW_PARTINFO, null); // the part's "info" command
		LibraryInfoDialog info = dialog(activity, LibraryInfoDialog.class);
		((EditText) info.getDialog().findViewById(R.id.edit_libinfo_title)).setText("Plain lined");
		// The right button confirms the dialog; idle lets the save and the tile refresh run before
		// the checks.
		tap(info.getDialog().findViewById(R.id.dlg_right_button));
		idle();
		assertEquals("the sheet template keeps its new name", "Plain lined",
				((DmLibrarySheetTemplateMetaData) DmLibrarySheetTemplateMetaDataManager.getInstance().getMetaData(entityId)).getName());
		// The tile is found by its new text, so the list was refreshed.
		assertNotNull("its tile shows it", showing(library.getDialog().getWindow().getDecorView(), "Plain lined"));
	}
}
