package com.zenvitec.ui.library;

import static com.zenvitec.noteanytime.Screens.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmMimeType;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.lb.LbLibraryBgImageManager;
import com.zenvitec.lb.LbLibraryItemManager;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.library.bgimage.LibraryBgImageViewDialog;
import com.zenvitec.ui.library.item.LibraryPartView;
import com.zenvitec.ui.library.item.LibraryViewDialog;
import com.zenvitec.ui.library.sheet.LibrarySheetViewDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** A background image from the library is put on the open page. */
@RunWith(RobolectricTestRunner.class)
public class LibraryOnPageTest {
	private EditorActivity editor;
	private final NtEditorWindowController window = NtEditorWindowController.getInstance();

	@Before
	public void openANote() throws Exception {
		RuntimeEnvironment.setQualifiers("xlarge-land");
		// the library's system contents, as the first start installs them
		assertTrue(LbLibraryItemManager.getInstance().setupSystemItem(false, true));
		assertTrue(LbLibrarySheetTemplateManager.getInstance().setupSystemSheetTemplate(false));
		assertTrue(LbLibraryBgImageManager.getInstance().setupSystemItem(false));
		installed();
		Robolectric.buildActivity(MainActivity.class).setup();
		DmDocumentManager dm = DmDocumentManager.getInstance();
		IDmDocumentEditor note = dm.openNewDocument(null, CmMimeType.MIMETYPE_MODEL_ATDOC);
		String docId = note.getDocumentID();
		dm.closeDocument(note, DmDocumentManagerCloseMode.Save);
		Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = false; // the host has no hardware-accelerated window
		editor = Robolectric.buildActivity(EditorActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
				.putExtra("command", "editNote").putExtra("docid", docId)).setup().get();
		waitFor("the note open", () -> window.isNotePrepared() && editor.getMainSheet().getViewport().getWidth() > 0);
	}

	/** A tap on the first part the library dialog lists. */
	private void pickFirstPart(final DialogFragment library) throws Exception {
		waitFor("the library's parts", () -> find(library.getDialog().getWindow().getDecorView(), LibraryPartView.class) != null);
		LibraryPartView pv = find(library.getDialog().getWindow().getDecorView(), LibraryPartView.class);
		press(pv);
	}

	private <T extends DialogFragment> T show(T library) throws Exception {
		((LibraryViewDialog) library).setCmContext(new CmContext());
		if (library instanceof LibraryBgImageViewDialog) ((LibraryBgImageViewDialog) library).configurePage(); // as the opener does, once the dialog is made
		library.show(editor.getFragmentManager(), library.getClass().getSimpleName());
		return dialog(editor, (Class<T>) library.getClass());
	}

	/** The models of the current page (a unit or layer put in brings new ones). */
	private Set<Integer> models() {
		Set<Integer> ids = new HashSet<Integer>();
		collect(window.getMainSheet().getCurrentPage().getModel(), ids);
		return ids;
	}

	private static void collect(IModel model, Set<Integer> ids) {
		if (!ids.add(model.getModelID())) return;
		for (IModel child : model.getChildModels()) collect(child, ids);
	}

	@Test
	public void aBackgroundImageFromTheLibraryBecomesThePagesBackground() throws Exception {
		assertNull(window.getMainSheet().getCurrentPage().getBackgroundImageParams());
		pickFirstPart(show(new LibraryBgImageViewDialog()));
		waitFor("the page's background image", () -> window.getMainSheet().getCurrentPage().getBackgroundImageParams() != null);
		assertNotNull(window.getMainSheet().getCurrentPage().getBackgroundImageParams().ImageBlob);
	}
}
