/*
 * Drives EntryActivity with VIEW intents the way another app would, then follows the intent it
 * starts into ImportActivity or EditorActivity. It checks the note count, the dialog shown and the
 * title of the note handed to the editor. Helpers build each input file in a temporary folder,
 * launch the activity, and poll the main looper until the import or the editor reaches the
 * expected state. All tests share the document manager fetched after startup.
 */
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
import android.widget.TextView;

import com.zenvitec.cm.CmMimeType;
import com.zenvitec.cm.IntentContent;
import com.zenvitec.cm.PBE;
import com.zenvitec.df.model.IModel;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.doceditor.NtDocumentEditorForQuickEdit;
import com.zenvitec.ui.ImportActivity;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.image.UnImageUnit;
import com.zenvitec.un.text.UnTextUnit;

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

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Another app hands a file to EntryActivity as Android would (VIEW with the file and its type): a
 * note file becomes a new note that the editor opens, a password note asks for its password, a PDF
 * becomes a new note after the placement dialog, a file that is no note and an Office file (Google
 * Drive is not available) are reported, a type the app does not take is refused, and an image
 * or a text file opens the editor with the image or the text on the page.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenOutsideContentTest {
	/**
	 * Holds the exported notes and crafted files; JUnit deletes it after each test, so no file
	 * outlives its test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Tests compare this manager's document count before and after an import to prove that exactly
	 * one note was added, or none.
	 */
	private DmDocumentManager dm;

	/**
	 * Runs before each test: the library is installed first, then NtStartup initializes against a
	 * bare activity, and only then is the document manager instance fetched.
	 */
	@Before
	public void setUp() {
		Screens.installed(); // the first start has installed the library and the samples
		NtStartup.initialize(Robolectric.buildActivity(Activity.class).setup().get());
		dm = DmDocumentManager.getInstance();
	}

	/**
	 * Polls up to 400 times, idling the main looper before each check and sleeping 25 ms after a
	 * failed one, so a condition gets about 400 x 25 = 10000 ms of sleep before the test fails
	 * with the given label. Idling first lets posted callbacks run before the condition is read.
	 */
	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) return;
			Thread.sleep(25);
		}
		// Reached only when every check returned false; fail throws, so a caller never continues
		// past a timeout.
		fail("timed out: " + what);
	}

	/** A note exported as another device would send it. */
	private File exportedNote(String title, PBE password) throws Exception {
		// A new note of the model MIME type is created, titled and saved, then reopened for quick
		// edit, because the export takes its model manager.
		IDmDocumentEditor editor = dm.openNewDocument(null, CmMimeType.MIMETYPE_MODEL_ATDOC);
		editor.setMetaData("title", title);
		String docId = editor.getDocumentID();
		dm.closeDocument(editor, DmDocumentManagerCloseMode.Save);
		NtDocumentEditorForQuickEdit quick = (NtDocumentEditorForQuickEdit) dm.openEditorForQuickEdit(docId);
		File file = new File(tmp.getRoot(), title + ".atdoc");
		// The export must report success; the password is null for a plain note or a PBE for an
		// encrypted one, which the password test relies on.
		assertTrue(NtDocument.exportAsHayabusadoc(null, quick.getModelManager(), true, file, null, null, password, null, false, true));
		quick.dispose();
		return file;
	}

	/** The activity Android picks for another app's VIEW of the file, from the manifest's filters. */
	private static String viewer(File file, String type) {
		// Resolves the intent through the package manager with no flags, so the answer comes from
		// the manifest's intent filters alone; if nothing matches, resolveActivity returns null
		// and reading activityInfo throws, failing the test.
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(Uri.fromFile(file), type);
		return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name;
	}

	/** EntryActivity given the file: the activity it hands over to, or null. */
	private Activity entry(File file, String type) throws Exception {
		// Builds EntryActivity with the VIEW intent, runs it through setup, then idles the main
		// looper once so that work it posted has run before callers read the activity it started.
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(Uri.fromFile(file), type);
		Activity entry = Robolectric.buildActivity(EntryActivity.class, view).setup().get();
		ShadowLooper.idleMainLooper();
		return entry;
	}

	/** Follows EntryActivity to ImportActivity and runs it until it closes or shows a dialog. */
	private ImportActivity importing(File file, String type) throws Exception {
		// The next started activity must be ImportActivity with closeDocument set to true;
		// getNextStartedActivity removes the intent it returns, so it is read only once here.
		Intent next = shadowOf(entry(file, type)).getNextStartedActivity();
		assertEquals(ImportActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("closeDocument", false));
		final ImportActivity act = Robolectric.buildActivity(ImportActivity.class, next).setup().get();
		// The wait ends on either outcome, the activity finishing after a successful import or an
		// alert after a failed one, so the same helper serves both kinds of test.
		waitFor("import done", () -> act.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
		return act;
	}

	/**
	 * Reads the message of the latest alert; String.valueOf turns a null message into the text
	 * "null", so a comparison fails instead of throwing.
	 */
	private static String shownMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return String.valueOf(shadowOf(alert).getMessage());
	}

	/**
	 * Requires the next started activity to be EditorActivity with command editNote, then looks up
	 * the title of the note its docid extra names. A second call on the same activity finds no
	 * intent.
	 */
	private String openedNoteTitle(Activity act) {
		Intent editor = shadowOf(act).getNextStartedActivity();
		assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("editNote", editor.getStringExtra("command"));
		return dm.getDocumentInfo(editor.getStringExtra("docid")).getTitle();
	}

	@Test
	public void noteFileBecomesANewNoteThatTheEditorOpens() throws Exception {
		File file = exportedNote("Minutes", null);
		// Counted before the import so the test can prove it adds exactly one note.
		int before = dm.getDocumentIDs(null, null).size();

		// Also checks that the manifest routes the note MIME type to EntryActivity, not only that
		// EntryActivity handles it when started directly.
		assertEquals(EntryActivity.class.getName(), viewer(file, "application/vnd.zenvitec.atdoc"));
		ImportActivity act = importing(file, "application/vnd.zenvitec.atdoc");

		assertEquals(before + 1, dm.getDocumentIDs(null, null).size());
		assertEquals("Minutes", openedNoteTitle(act));
	}

	@Test
	public void passwordNoteAsksForItsPassword() throws Exception {
		// The note is exported with the password "sesame" and sent with the generic octet-stream
		// type rather than the note type.
		File file = exportedNote("Secret", new PBE("sesame"));
		Intent next = shadowOf(entry(file, "application/octet-stream")).getNextStartedActivity();
		final ImportActivity act = Robolectric.buildActivity(ImportActivity.class, next).setup().get();
		// The password prompt is a dialog fragment tagged getDecrypter.
		waitFor("password asked", () -> act.getFragmentManager().findFragmentByTag("getDecrypter") != null);

		// Kept so the wait below can tell the first prompt from the one shown after a wrong
		// password.
		final DialogFragment first = (DialogFragment) act.getFragmentManager().findFragmentByTag("getDecrypter");
		AlertDialog ask = (AlertDialog) first.getDialog();
		((EditText) ask.findViewById(R.id.password)).setText("guess");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// a wrong password is asked again, saying so
		waitFor("asked again", () -> act.getFragmentManager().findFragmentByTag("getDecrypter") instanceof DialogFragment
				&& act.getFragmentManager().findFragmentByTag("getDecrypter") != first);
		// The new prompt must show the wrong-password message before the right password is tried.
		ask = (AlertDialog) ((DialogFragment) act.getFragmentManager().findFragmentByTag("getDecrypter")).getDialog();
		assertEquals(act.getString(R.string.Password_Error_Wrong), ((TextView) ask.findViewById(R.id.message)).getText().toString());
		((EditText) ask.findViewById(R.id.password)).setText("sesame");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the correct password lets the import finish and start the editor.
		waitFor("import done", act::isFinishing);

		assertEquals("Secret", openedNoteTitle(act));
	}

	@Test
	public void fileThatIsNoNoteIsReportedInvalid() throws Exception {
		// An .atdoc file holding plain text instead of a zip archive, so it carries the note type
		// without a note's content.
		File file = tmp.newFile("broken.atdoc");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("no zip".getBytes("UTF-8"));
		}
		int before = dm.getDocumentIDs(null, null).size();

		ImportActivity act = importing(file, "application/vnd.zenvitec.atdoc");

		// Invalid content must show the invalid-file-type alert, add no note and start no editor.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Msg_Error_ImportInvalidFileType_Message), shownMessage());
		assertEquals(before, dm.getDocumentIDs(null, null).size());
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	@Test
	public void officeFileReportsThatGoogleDriveCannotConvert() throws Exception {
		// An empty file is enough: the test checks only that the DOCX type yields the
		// conversion-failed alert and starts nothing.
		File file = tmp.newFile("plan.docx");

		ImportActivity act = importing(file, CmMimeType.MIMETYPE_APPLICATION_DOCX);

		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.MsgConvertingByGoogleDriveFailed), shownMessage());
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	@Test
	public void unknownTextTypeIsRefused() throws Exception {
		// No import helper here: for an HTML file EntryActivity itself must start nothing, show
		// the invalid-type alert and stay open.
		File file = tmp.newFile("page.html");

		Activity entry = entry(file, "text/html");

		assertNull(shadowOf(entry).getNextStartedActivity());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Msg_Error_ImportInvalidFileType_Message), shownMessage());
		assertFalse(entry.isFinishing());
	}

	/** A one-page PDF of 200 x 300 points. */
	private File pdf(String name) throws Exception {
		// Three objects numbered 1 to 3 by array index plus one: the catalog points at the page
		// tree, which points at the single page.
		String[] objs = {
			"<< /Type /Catalog /Pages 2 0 R >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] >>",
		};
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		// The table begins with the free entry for object 0, so it lists 4 entries, matching /Size
		// 4 in the trailer.
		StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
		for (int i = 0; i < objs.length; i++) {
			// Each entry records where its object starts, which is the builder's length before the
			// object is appended. After the 9-character header "%PDF-1.4\n", the first object's
			// entry is 0000000009.
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		// startxref must give the offset of the xref keyword, taken before the table is appended.
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size 4 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		File file = tmp.newFile(name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// ISO-8859-1 writes one byte per character here, so the character offsets recorded
			// above are byte offsets.
			out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
		}
		return file;
	}

	@Test
	public void pdfBecomesANewNoteAfterThePlacementDialog() throws Exception {
		File file = pdf("Handout.pdf");
		int before = dm.getDocumentIDs(null, null).size();
		assertEquals(EntryActivity.class.getName(), viewer(file, "application/pdf"));
		Intent next = shadowOf(entry(file, "application/pdf")).getNextStartedActivity();
		assertEquals(ImportActivity.class.getName(), next.getComponent().getClassName());
		final ImportActivity act = Robolectric.buildActivity(ImportActivity.class, next).setup().get();
		// The placement options come as a dialog fragment tagged PdfImportOption.
		waitFor("placement asked", () -> act.getFragmentManager().findFragmentByTag("PdfImportOption") != null);

		UiDialog placement = (UiDialog) act.getFragmentManager().findFragmentByTag("PdfImportOption");
		// The Done control is the header button inside the dialog's right button view.
		placement.getDialog().findViewById(R.id.dlg_right_button).findViewById(R.id.control_button_header).performClick(); // Done
		waitFor("import done", act::isFinishing);

		assertEquals(before + 1, dm.getDocumentIDs(null, null).size());
		// The note takes the file name without its extension as its title: Handout.pdf gives
		// "Handout".
		assertEquals("Handout", openedNoteTitle(act));
	}

	/**
	 * Counts, depth first and including the root, the models with the given type; a page holding
	 * one image unit gives 1.
	 */
	private static int count(IModel model, String type) {
		int n = type.equals(model.getModelType()) ? 1 : 0;
		for (IModel child : model.getChildModels()) {
			n += count(child, type);
		}
		return n;
	}

	@Test
	public void imageOpensTheEditorWithTheImageOnThePage() throws Exception {
		File file = tmp.newFile("photo.png");
		// A real 120 x 80 RGB image written as PNG, so the file has decodable image content.
		ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", file);

		assertEquals(EntryActivity.class.getName(), viewer(file, "image/png"));
		Intent next = shadowOf(entry(file, "image/png")).getNextStartedActivity();
		assertEquals(EditorActivity.class.getName(), next.getComponent().getClassName());
		EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, next).setup().get();
		final NtEditorWindowController window = NtEditorWindowController.getInstance();
		// The wait needs both a prepared note and an alert, the one its label calls the resolution
		// question, which the positive button answers.
		waitFor("resolution asked", () -> window.isNotePrepared() && ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The image counts as placed once exactly one image unit is in the current page's model
		// tree.
		waitFor("image on the page", () -> count(window.getMainSheet().getCurrentPage().getModel(), UnImageUnit.MODELTYPE) == 1);

		// Closing through the command manager must end the note so that the editor activity
		// finishes.
		window.getCommandManager().execCommand(NtCommand.CMD_CLOSE_DOCUMENT, null);
		waitFor("note closed", editor::isFinishing);
	}

	@Test
	public void textFileOpensTheEditorWithTheTextOnThePage() throws Exception {
		File file = tmp.newFile("memo.txt");
		// Written as UTF-8; the text is trimmed before it is compared, so surrounding whitespace
		// does not matter.
		Files.write(file.toPath(), "Buy milk".getBytes(StandardCharsets.UTF_8));

		assertEquals(EntryActivity.class.getName(), viewer(file, "text/plain"));
		Intent next = shadowOf(entry(file, "text/plain")).getNextStartedActivity();
		assertEquals(EditorActivity.class.getName(), next.getComponent().getClassName());
		EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, next).setup().get();
		final NtEditorWindowController window = NtEditorWindowController.getInstance();
		// The text lands in a text unit that becomes the sheet's focus unit.
		waitFor("text unit on the page", () -> window.isNotePrepared() && window.getMainSheet().getFocusUnit() instanceof UnTextUnit);
		assertEquals("Buy milk", ((UnTextUnit) window.getMainSheet().getFocusUnit()).getTextModel().getText().toString().trim());

		// closed unsaved: the host measures no glyph widths, and a text unit without columns can't be
		// drawn into the page thumbnail that saving takes
		window.closeDocument(NtEditorWindowController.DiscardOption.Yes);
		editor.finish();
	}

	@Test
	public void imageSharedWithoutAStreamGivesNoContent() {
		// An ACTION_SEND with a type but no stream must give null content instead of throwing.
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("image/png");
		assertNull(IntentContent.getContentForSend(send, RuntimeEnvironment.getApplication().getContentResolver(), ".jpg"));
	}
}
