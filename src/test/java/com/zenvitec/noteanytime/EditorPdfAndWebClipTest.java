/*
 * PDFs built by pdf() are imported through the app's own entry path, and the notes they become are
 * checked; the tests then drive the web page reader and its clip back into the editor. A PDF goes
 * to EntryActivity as a VIEW intent, the activity started next is built as ImportActivity, and
 * once the placement dialog is answered, the activity ImportActivity starts names the new note to
 * open. Web tests start WebPageActivity from the editor's command and pass its result back to the
 * editor with receiveResult. Native graphics mode lets the captured clip be decoded and its pixels
 * read.
 */
package com.zenvitec.noteanytime;

import static com.zenvitec.noteanytime.EditorTextAndImageTest.close;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.idle;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.newNote;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.open;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.start;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.units;
import static com.zenvitec.noteanytime.EditorLinksAndFormsTest.tap;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.widget.EditText;
import android.widget.ImageButton;

import com.zenvitec.cm.CmContext;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.model.IModel;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.ui.ImportActivity;
import com.zenvitec.ui.WebPageActivity;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.pdf.UnPDFUnit;
import com.zenvitec.un.web.UnWebUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * PDF pages and web clips on the editor screen: a PDF opened while a note is edited becomes a note
 * with a page for each PDF page, which the editor opens (placed as chosen in the import options),
 * and the PDF location dialog moves it on its page; a web page read from the editor's command
 * is loaded in WebPageActivity; Done clips it into a web unit on the open page, Cancel leaves the
 * note as it was.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorPdfAndWebClipTest {
	private final NtEditorWindowController window = NtEditorWindowController.getInstance();

	/** A PDF whose pages have the sizes given (width, height in points). */
	private static File pdf(String name, int[]... sizes) throws Exception {
		// Objects are numbered from 1 in the order they are added: 1 is the catalog, 2 the page
		// tree, and page i gets number i + 3, which is why kids starts at 3.
		List<String> objs = new ArrayList<String>();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < sizes.length; i++) kids.append(i + 3).append(" 0 R ");
		objs.add("<< /Type /Catalog /Pages 2 0 R >>");
		objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + sizes.length + " >>");
		for (int[] s : sizes) objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + s[0] + " " + s[1] + "] >>");
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		// The cross-reference table has one entry for each object plus free entry 0. Each entry
		// records the byte offset where its object starts, taken as pdf.length() just before that
		// object is appended.
		StringBuilder xref = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objs.size(); i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
		}
		// startxref must hold the byte offset of the xref keyword, so it is taken before the table
		// is appended. Counting chars gives byte offsets because every char is ASCII and the text
		// is written as ISO-8859-1.
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		// The temp file serves only to locate the temp directory, and the PDF is written there
		// under the name given.
		File file = new File(File.createTempFile("pdf", "").getParentFile(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
		}
		return file;
	}

	/** The PDF unit under a page's controller, or null. */
	private static UnPDFUnit pdfUnit(DfController controller) {
		// The search is depth first over the controller tree: null children are skipped, and the
		// first PDF unit found is returned.
		if (controller instanceof UnPDFUnit) return (UnPDFUnit) controller;
		for (DfController child : controller.getChildren()) {
			UnPDFUnit found = child == null ? null : pdfUnit(child);
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * Another app (or the cabinet's import menu) opens the PDF with the app while a note is edited;
	 * the placement dialog gets taps on the labels given, then Done. Returns the intent that opens the new note.
	 */
	private Intent importWhileEditing(File file, String... choices) throws Exception {
		// A VIEW intent carrying the PDF's type, as another app sends it. The activity
		// EntryActivity starts next is then built as ImportActivity.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf");
		Activity entry = Robolectric.buildActivity(EntryActivity.class, view).setup().get();
		Intent next = shadowOf(entry).getNextStartedActivity();
		final ImportActivity importing = Robolectric.buildActivity(ImportActivity.class, next).setup().get();
		// The edited note must be closed first, and only then is the placement dialog looked up
		// under its tag.
		waitFor("the edited note closed", () -> window.getDocument() == null);
		waitFor("placement asked", () -> importing.getFragmentManager().findFragmentByTag("PdfImportOption") != null);
		UiDialog placement = (UiDialog) importing.getFragmentManager().findFragmentByTag("PdfImportOption");
		// Each choice is a label found showing in the dialog; with no choices, Done keeps the
		// default placement.
		for (String choice : choices) tap(Screens.showing(placement.getDialog().getWindow().getDecorView(), choice));
		tap(placement.getDialog().findViewById(R.id.dlg_right_button)); // Done
		// The import is done once ImportActivity is finishing; the activity it started must be the
		// editor, and its docid extra names the new note.
		waitFor("imported", importing::isFinishing);
		Intent opened = shadowOf(importing).getNextStartedActivity();
		assertEquals(EditorActivity.class.getName(), opened.getComponent().getClassName());
		return opened;
	}

	@Test
	public void aPdfOpenedWhileANoteIsEditedBecomesANoteWithItsPages() throws Exception {
		start();
		String edited = newNote();
		open(edited);
		File file = pdf("Slides.pdf", new int[] { 600, 400 }, new int[] { 400, 600 }, new int[] { 600, 400 });
		// No choices are given, so the placement dialog is confirmed as it opens.
		Intent opened = importWhileEditing(file); // placement as is
		// The new note's id differs from the edited one, so the import made a note of its own
		// rather than adding to the open note.
		assertNotEquals(edited, opened.getStringExtra("docid"));
		EditorActivity editor = open(opened.getStringExtra("docid"));
		NtNoteController sheet = window.getMainSheet();
		assertEquals("a page for each PDF page", 3, sheet.getNumberOfPages());
		// These expected sizes are the three MediaBoxes given to pdf() above, in page order.
		int[][] sizes = { { 600, 400 }, { 400, 600 }, { 600, 400 } };
		for (int i = 0; i < 3; i++) {
			if (i > 0) {
				// Each page after the first is reached with the forward command, waiting until the
				// current index matches.
				window.getCommandManager().execCommand(NtCommand.CMD_PAGE_FORW, new CmContext());
				final int page = i;
				waitFor("page " + (i + 1), () -> sheet.getCurrentPageIndex() == page);
			}
			assertTrue("page " + (i + 1) + " shows its PDF page", sheet.getCurrentPage().isBackgroundPDF());
			// The PDF unit's page property counts from one, so page index i holds PDF page i + 1.
			assertEquals(i + 1, units(UnPDFUnit.MODELTYPE).get(0).getPropertyAsInt(UnPDFUnit.MODELPROP_PDF_PAGE, 0));
			UnPDFUnit pdfUnit = pdfUnit(sheet.getCurrentPage());
			assertEquals(sizes[i][0], pdfUnit.pdfSize().width, 0.5);
			assertEquals(sizes[i][1], pdfUnit.pdfSize().height, 0.5);
		}
		close(editor);
	}

	@Test
	public void aPdfPlacedInACornerIsShrunkToTwoThirdsInThatCorner() throws Exception {
		start();
		open(newNote());
		Intent opened = importWhileEditing(pdf("Corner.pdf", new int[] { 600, 400 }), "Top right");
		EditorActivity editor = open(opened.getStringExtra("docid"));
		NtPageController page = window.getMainSheet().getCurrentPage();
		assertEquals("the paper keeps the PDF page's size", 600, page.getPaperWidth(), 0.5);
		assertEquals(400, page.getPaperHeight(), 0.5);
		UnPDFUnit pdfUnit = pdfUnit(page);
		// Top right keeps the paper at the PDF's 600 by 400 and scales the unit by two thirds, to
		// 400 by about 267. Its x is then 600 − 400 = 200 and its y is 0, which puts it in the
		// top-right corner.
		assertEquals(2f / 3, pdfUnit.getSprite().getScaleX(), 0.001);
		assertEquals("right edge", 200, pdfUnit.getSprite().getX(), 0.5);
		assertEquals("top edge", 0, pdfUnit.getSprite().getY(), 0.5);
		close(editor);
	}

	@Test
	public void thePdfLocationDialogMovesThePdfOnThePageAndUndoPutsItBack() throws Exception {
		start();
		open(newNote());
		Intent opened = importWhileEditing(pdf("Moved.pdf", new int[] { 600, 400 }));
		EditorActivity editor = open(opened.getStringExtra("docid"));
		// The location dialog is looked up by tag straight after idle, with no wait.
		window.getCommandManager().execCommand(NtCommand.CMD_PDF_LOCATION, new CmContext());
		idle();
		UiDialog location = (UiDialog) editor.getFragmentManager().findFragmentByTag("PdfLocation");
		View view = location.getDialog().findViewById(R.id.dlg_pdflocation);
		// The drag starts at the centre of the dialog's view. d is 0, 20, 40 and 40 for down,
		// move, move and up, so the PDF is dragged 40 pixels right and 40 down, with events 50 ms
		// apart.
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) { // the PDF is dragged right and down
			float d = Math.min(i, 2) * 20;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], x + d, y + d, 0));
		}
		tap(location.getDialog().findViewById(R.id.dlg_right_button)); // Done
		UnPDFUnit pdfUnit = pdfUnit(window.getMainSheet().getCurrentPage());
		// The dialog's scale relative to the page is not known here, so only the direction is
		// checked, along with x equal to y for the diagonal drag; the scale stays 1 because the
		// drag only moves the PDF.
		assertTrue("moved right", pdfUnit.getSprite().getX() > 0);
		assertEquals("and down as far", pdfUnit.getSprite().getX(), pdfUnit.getSprite().getY(), 0.5);
		assertEquals("same size", 1, pdfUnit.getSprite().getScaleX(), 0.001);
		// Undoing the single move brings the sprite back to the origin of the as-is placement.
		window.getCommandManager().execCommand(NtCommand.CMD_UNDO, new CmContext());
		idle();
		assertEquals(0, pdfUnit(window.getMainSheet().getCurrentPage()).getSprite().getX(), 0.5);
		assertEquals(0, pdfUnit(window.getMainSheet().getCurrentPage()).getSprite().getY(), 0.5);
		close(editor);
	}

	/** Starts the editor's web page reader and returns it with the page shown in it. */
	private static WebPageActivity readWebPage(EditorActivity editor, ShadowActivity.IntentForResult[] read) throws Exception {
		// The read command starts WebPageActivity for a result. read[0] keeps that request so the
		// caller can hand the result back to the editor with the same intent.
		NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_READ_WEBPAGE, new CmContext());
		idle();
		read[0] = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(WebPageActivity.class.getName(), read[0].intent.getComponent().getClassName());
		// The reader opens on the web unit's default URL, passed in the KEY_URL extra.
		assertEquals(UnWebUnit.ModelDef.DEFAULT_URL, read[0].intent.getStringExtra(WebPageActivity.KEY_URL));
		return Robolectric.buildActivity(WebPageActivity.class, read[0].intent).setup().get();
	}

	/** View.setFrame itself, which a WebView leaves to its engine. */
	@ForType(View.class)
	interface ViewFrame {
		/**
		 * Through reflector, the call runs View's own setFrame on the WebView rather than
		 * WebView's override, which passes the frame to the view delegate that the proxy below
		 * replaces.
		 */
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}

	/**
	 * The host's WebView has no engine: its view delegate drops the frame its parent lays out and
	 * draws nothing. This gives it what an engine does: the frame goes to View.setFrame, the page is
	 * drawn (in one colour), and the layout is run again.
	 */
	private static void engine(final WebView page, final int color) throws Exception {
		// mProvider is read and replaced by reflection, because WebView offers no setter for its
		// provider.
		final Object provider = ReflectionHelpers.getField(page, "mProvider");
		final Object views = ((WebViewProvider) provider).getViewDelegate();
		// The proxy delegate answers setFrame itself and returns that result. onDraw paints the
		// canvas in one colour and is then still forwarded, as is every other call, to the
		// original delegate.
		final Object delegate = Proxy.newProxyInstance(WebViewProvider.ViewDelegate.class.getClassLoader(),
				new Class<?>[] { WebViewProvider.ViewDelegate.class }, (proxy, method, args) -> {
					if (method.getName().equals("setFrame")) return reflector(ViewFrame.class, page).setFrame((Integer) args[0], (Integer) args[1], (Integer) args[2], (Integer) args[3]);
					if (method.getName().equals("onDraw")) ((Canvas) args[0]).drawColor(color);
					return method.invoke(views, args);
				});
		// The outer proxy swaps only getViewDelegate and sends every other provider call to the
		// original provider.
		ReflectionHelpers.setField(page, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
				new Class<?>[] { WebViewProvider.class }, (proxy, method, args) ->
						method.getName().equals("getViewDelegate") ? delegate : method.invoke(provider, args)));
		page.setWillNotDraw(false); // as the engine does: the page is drawn in onDraw
		// requestLayout followed by idle lays the WebView out again, now through the proxy's
		// setFrame, so it gets a real width and height.
		page.requestLayout();
		idle();
	}

	@Test
	public void aWebPageReadFromTheEditorIsLoadedInWebPageActivityAndCancelAddsNothing() throws Exception {
		start();
		EditorActivity editor = open(newNote());
		ShadowActivity.IntentForResult[] read = new ShadowActivity.IntentForResult[1];
		WebPageActivity web = readWebPage(editor, read);
		WebView page = (WebView) web.findViewById(R.id.web_view);
		// The shadow records the last URL the WebView was asked to load, which shows the URL the
		// activity asked for.
		assertEquals(UnWebUnit.ModelDef.DEFAULT_URL, shadowOf(page).getLastLoadedUrl());
		assertFalse("no clip before the page is loaded", web.findViewById(R.id.done).isEnabled());
		assertTrue("the header buttons show their words", Screens.showing(web.findViewById(R.id.cancel), "Cancel") != null && Screens.showing(web.findViewById(R.id.done), "Done") != null);
		for (int id : new int[] { R.id.back, R.id.forward, R.id.bookmark }) { // each of the bottom buttons shows its picture
			ImageButton button = (ImageButton) web.findViewById(id);
			assertTrue(web.getResources().getResourceEntryName(id) + " has a picture", button.getDrawable() != null && button.getWidth() > 0 && button.getHeight() > 0);
		}
		shadowOf(page).performSuccessfulPageLoadClientCallbacks(); // the host's WebView ends each load it starts from now on
		String url = "http://localhost/clip.html";
		EditText address = (EditText) web.findViewById(R.id.text_url);
		address.setText(url);
		// GO on the address field is how a user submits a URL, and the activity then loads it.
		address.onEditorAction(EditorInfo.IME_ACTION_GO);
		idle();
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		assertTrue("the loaded page can be clipped", web.findViewById(R.id.done).isEnabled());

		// Cancel finishes the reader. Its result code and intent are then delivered to the editor,
		// and no web unit may appear on the page.
		tap(web.findViewById(R.id.cancel));
		assertTrue(web.isFinishing());
		shadowOf(editor).receiveResult(read[0].intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		idle();
		assertEquals(0, units(UnWebUnit.MODELTYPE).size());
		close(editor);
	}

	@Test
	public void aWebPageClippedWithDoneLandsInTheOpenNote() throws Exception {
		start();
		EditorActivity editor = open(newNote());
		// the note opens for viewing, as a tap on its tile opens it: no unit has the focus, and + still offers Web Page
		assertEquals(NtNoteController.NoteMode.VIEW, window.getMainSheet().getNoteMode());
		ShadowActivity.IntentForResult[] read = new ShadowActivity.IntentForResult[1];
		WebPageActivity web = readWebPage(editor, read);
		WebView page = (WebView) web.findViewById(R.id.web_view);
		// The engine paints the page blue, so the centre pixel of the capture can be checked
		// against that colour.
		engine(page, Color.BLUE);
		assertTrue("laid out at the window's size", page.getWidth() > 0 && page.getHeight() > 0);
		String url = "http://localhost/clip.html";
		// the page loads as the engine reports it, to the client the activity set
		shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
		shadowOf(page).getWebViewClient().onPageFinished(page, url);
		// The activity shows the finished page's URL in its address field.
		assertEquals(url, ((EditText) web.findViewById(R.id.text_url)).getText().toString());

		tap(web.findViewById(R.id.done));
		assertTrue("Done captures the page and finishes", web.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		// The capture is read from WebPageActivity's static capturedBlob, not from the result
		// intent. Its size must match the WebView's, and its centre must be the engine's blue.
		Bitmap clip = BitmapFactory.decodeByteArray(WebPageActivity.capturedBlob.getData(), 0, WebPageActivity.capturedBlob.getData().length);
		assertEquals(page.getWidth(), clip.getWidth());
		assertEquals(page.getHeight(), clip.getHeight());
		assertEquals(Color.BLUE, clip.getPixel(clip.getWidth() / 2, clip.getHeight() / 2));

		shadowOf(editor).receiveResult(read[0].intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		idle();
		// The web unit is awaited first, and then its REQUEST_URL is checked against the URL of
		// the page clipped.
		waitFor("the clip is a web unit on the page", () -> units(UnWebUnit.MODELTYPE).size() == 1);
		List<IModel> clips = units(UnWebUnit.MODELTYPE);
		assertEquals(url, clips.get(0).getPropertyAsString(UnWebUnit.ModelDef.REQUEST_URL));
		close(editor);
	}
}
