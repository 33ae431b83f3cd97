package com.zenvitec.ui.library;

import static com.zenvitec.noteanytime.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.zenvitec.df.sprite.Layer;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.library.item.LibraryPartView;
import com.zenvitec.ui.library.note.LibraryNoteViewDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The note-template library lists the system template, and a tap on it makes a new note from it. */
@RunWith(RobolectricTestRunner.class)
public class NoteTemplateLibraryTest {

	@Test
	public void theSystemTemplateIsListedAndMakesANewNote() throws Exception {
		RuntimeEnvironment.setQualifiers("xlarge-land");
		assertTrue(LbLibrarySheetTemplateManager.getInstance().setupSystemSheetTemplate(false)); // as the first start does
		installed();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		tap(activity.findViewById(R.id.cabinet_commandbar_btn_addmenu));
		choose(activity, NtCommand.CMD_NEW_DOCUMENT.toString());
		final LibraryNoteViewDialog library = dialog(activity, LibraryNoteViewDialog.class);
		View part = waitForText(() -> library.getDialog().getWindow().getDecorView(), "Plain");
		while (!(part instanceof LibraryPartView)) part = (View) part.getParent();
		press(part);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull("the editor is started", started);
		assertEquals(EditorActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("sheet-system001-001", started.getStringExtra("docid"));

		Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = false; // the host has no hardware-accelerated window
		final EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, started).setup().get();
		final NtEditorWindowController window = NtEditorWindowController.getInstance();
		waitFor("the new note open", () -> window.isNotePrepared() && editor.getMainSheet().getViewport().getWidth() > 0);
		String docId = window.getDocumentID();
		assertNotEquals("a new note, not the template", "sheet-system001-001", docId);
		assertEquals("the template's page", 1, window.getMainSheet().getNumberOfPages());
	}
}
