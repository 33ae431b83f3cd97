package com.zenvitec.noteanytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.zenvitec.cm.CmMimeType;
import com.zenvitec.cm.PBE;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.doceditor.NtDocumentEditorForQuickEdit;
import com.zenvitec.ui.ImportActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Another app hands a file to EntryActivity as Android would (VIEW with the file and its type): a
 * note file becomes a new note that the editor opens, a password note asks for its password, a
 * file that is no note and an Office file (Google Drive is not available) are reported, and a type
 * the app does not take is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenOutsideContentTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private DmDocumentManager dm;

	@Before
	public void setUp() {
		// The first start has installed the library and the samples.
		NtUserDefaults ud = NtUserDefaults.getInstance();
		ud.setValue("LastVersion", 6);
		ud.setValue("SampleDocumentsVersion", 1);
		ud.setValue("LibraryDocumentTemplateVersion", 5);
		ud.setValue("LibraryItemVersion", 4);
		ud.setValue("LibraryTemplateVersion", 4);
		ud.setValue("LibraryBgImageVersion", 4);
		ud.setValue("ZenviTec_ID_Guide_Hide", true);
		NtStartup.initialize(Robolectric.buildActivity(Activity.class).setup().get());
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

	/** A note exported as another device would send it. */
	private File exportedNote(String title, PBE password) throws Exception {
		IDmDocumentEditor editor = dm.openNewDocument(null, CmMimeType.MIMETYPE_MODEL_ATDOC);
		editor.setMetaData("title", title);
		String docId = editor.getDocumentID();
		dm.closeDocument(editor, DmDocumentManagerCloseMode.Save);
		NtDocumentEditorForQuickEdit quick = (NtDocumentEditorForQuickEdit) dm.openEditorForQuickEdit(docId);
		File file = new File(tmp.getRoot(), title + ".atdoc");
		assertTrue(NtDocument.exportAsHayabusadoc(null, quick.getModelManager(), true, file, null, null, password, null, false, true));
		quick.dispose();
		return file;
	}

	/** EntryActivity given the file: the activity it hands over to, or null. */
	private Activity entry(File file, String type) throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(Uri.fromFile(file), type);
		Activity entry = Robolectric.buildActivity(EntryActivity.class, view).setup().get();
		ShadowLooper.idleMainLooper();
		return entry;
	}

	/** Follows EntryActivity to ImportActivity and runs it until it closes or shows a dialog. */
	private ImportActivity importing(File file, String type) throws Exception {
		Intent next = shadowOf(entry(file, type)).getNextStartedActivity();
		assertEquals(ImportActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("closeDocument", false));
		final ImportActivity act = Robolectric.buildActivity(ImportActivity.class, next).setup().get();
		waitFor("import done", () -> act.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
		return act;
	}

	private static String shownMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return String.valueOf(shadowOf(alert).getMessage());
	}

	private String openedNoteTitle(Activity act) {
		Intent editor = shadowOf(act).getNextStartedActivity();
		assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("editNote", editor.getStringExtra("command"));
		return dm.getDocumentInfo(editor.getStringExtra("docid")).getTitle();
	}

	@Test
	public void noteFileBecomesANewNoteThatTheEditorOpens() throws Exception {
		File file = exportedNote("Minutes", null);
		int before = dm.getDocumentIDs(null, null).size();

		ImportActivity act = importing(file, "application/vnd.zenvitec.atdoc");

		assertEquals(before + 1, dm.getDocumentIDs(null, null).size());
		assertEquals("Minutes", openedNoteTitle(act));
	}

	@Test
	public void passwordNoteAsksForItsPassword() throws Exception {
		File file = exportedNote("Secret", new PBE("sesame"));
		Intent next = shadowOf(entry(file, "application/octet-stream")).getNextStartedActivity();
		final ImportActivity act = Robolectric.buildActivity(ImportActivity.class, next).setup().get();
		waitFor("password asked", () -> act.getFragmentManager().findFragmentByTag("getDecrypter") != null);

		AlertDialog ask = (AlertDialog) ((DialogFragment) act.getFragmentManager().findFragmentByTag("getDecrypter")).getDialog();
		((EditText) ask.findViewById(R.id.password)).setText("sesame");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("import done", act::isFinishing);

		assertEquals("Secret", openedNoteTitle(act));
	}

	@Test
	public void fileThatIsNoNoteIsReportedInvalid() throws Exception {
		File file = tmp.newFile("broken.atdoc");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("no zip".getBytes("UTF-8"));
		}
		int before = dm.getDocumentIDs(null, null).size();

		ImportActivity act = importing(file, "application/vnd.zenvitec.atdoc");

		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Msg_Error_ImportInvalidFileType_Message), shownMessage());
		assertEquals(before, dm.getDocumentIDs(null, null).size());
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	@Test
	public void officeFileReportsThatGoogleDriveCannotConvert() throws Exception {
		File file = tmp.newFile("plan.docx");

		ImportActivity act = importing(file, CmMimeType.MIMETYPE_APPLICATION_DOCX);

		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.MsgConvertingByGoogleDriveFailed), shownMessage());
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	@Test
	public void unknownTextTypeIsRefused() throws Exception {
		File file = tmp.newFile("page.html");

		Activity entry = entry(file, "text/html");

		assertNull(shadowOf(entry).getNextStartedActivity());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Msg_Error_ImportInvalidFileType_Message), shownMessage());
		assertFalse(entry.isFinishing());
	}
}
