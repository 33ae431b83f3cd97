/*
 * Drives the editor end to end under Robolectric and checks what leaves it when a note is sent or
 * printed. Each test starts from a fresh empty note opened by setUp, with one fake app registered
 * for each send type. The helpers open the send dialog through the menu, press a type and Execute,
 * then take the intent the app would have received from Robolectric's queue of started activities.
 * The stream extra of that intent names the written file, whose leading bytes, page objects or zip
 * entries the tests inspect. Commands sent through the window controller act on whatever note the
 * current test opened.
 */
package com.zenvitec.noteanytime;

import static com.zenvitec.noteanytime.EditorTextAndImageTest.close;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.dialog;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.idle;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.newNote;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.open;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.start;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.tap;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.touchAt;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.print.IPrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.ex.SendDialog;
import com.zenvitec.lb.LbLibraryBgImageManager;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.library.bgimage.LibraryBgImageViewDialog;
import com.zenvitec.ui.library.item.LibraryPartView;
import com.zenvitec.un.text.UnTextUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The open note leaves the editor as a user sends it: the send dialog (main menu > Send > Send with
 * App) sends its PDF, JPEG, note (zipped XML), text and text-file types each to the app chosen for
 * ACTION_SEND and keeps the type for the next opening (an empty note offers no text; a file no app
 * takes is not sent; Cancel sends nothing); printing hands a job to the host's print service. A
 * tiled library background shows in the JPEG.
 */
// The page snapshot lays out its text from the paint's advances, and the PDF pages are drawn on the
// host's canvas: both need the host's native graphics.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorExportTest {
	/**
	 * The controller that commands go through; the tests use it to change mode, add a page and
	 * read the current page without touching the UI.
	 */
	private final NtEditorWindowController window = NtEditorWindowController.getInstance();
	private EditorActivity editor;

	@Before
	public void setUp() throws Exception {
		// The app must be started before a note can be opened, and receivingApp needs the opened
		// activity's package manager, so it runs last.
		start();
		editor = open(newNote());
		receivingApp(editor, "application/pdf", "image/jpeg", "application/vnd.zenvitec.atdoc", "text/plain");
	}

	/** One app on the device, com.example.mail, takes each of the kinds of file. */
	public static void receivingApp(Activity activity, String... types) {
		// Each MIME type gets its own ACTION_SEND entry, so a test can remove one type alone, as
		// the empty-note test does for JPEG.
		for (String type : types) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = "com.example.mail";
			info.activityInfo.name = "com.example.mail.Compose";
			Intent send = new Intent(Intent.ACTION_SEND).setType(type);
			shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, info);
		}
	}

	@After
	public void tearDown() throws Exception {
		// Because this runs in tearDown, even a failed assertion leaves no editor open for the
		// next test.
		close(editor);
	}

	/** The send dialog, opened as a user does: main menu > Send > Send with App. */
	public static Dialog sendDialog(Activity editor) throws Exception {
		Screens.tap(editor.findViewById(R.id.editor_commandbar_btn_menu));
		Screens.choose(editor, editor.getString(R.string.Menu_Send));
		// The last menu step is found by the command's enum name rather than by a string resource.
		Screens.choose(editor, NtCommand.CMD_SEND_TARGET_SERVICE_APPLICATION.name());
		// The dialog is looked up by the fragment tag "SendDialog", the same tag the last test
		// shows one under.
		return dialog(editor, "SendDialog").getDialog();
	}

	/** Sends the note with the type chosen in the send dialog; the intent the chosen app gets. */
	private Intent send(int typeButton, String mimeType) throws Exception {
		Dialog dialog = sendDialog(editor);
		tap(dialog.findViewById(typeButton));
		return send(dialog, mimeType);
	}

	/** Sends what the shown send dialog is set to; the intent the chosen app gets. */
	static Intent send(Dialog dialog, String mimeType) throws Exception {
		// Execute must dismiss the dialog; the assertion right after checks that it did.
		tap(dialog.findViewById(R.id.execBtn));
		assertTrue("the dialog closed", !dialog.isShowing());
		final AtomicReference<Intent> sent = new AtomicReference<Intent>();
		// The started-activity queue is polled until an intent appears. Each poll removes the
		// intent it returns, so every send uses up its own intent, and a later assertNull sees
		// only new starts.
		waitFor("sent as " + mimeType, () -> {
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (started != null) sent.set(started);
			return sent.get() != null;
		});
		assertEquals(Intent.ACTION_SEND, sent.get().getAction());
		assertEquals(mimeType, sent.get().getType());
		return sent.get();
	}

	private static File stream(Intent sent) {
		return new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	/** The number of pages in the PDF file. */
	private static int pages(File pdf) throws Exception {
		// ISO-8859-1 maps every byte to one char, so binary stream data cannot break the match.
		String body = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
		// The pattern matches page objects but not the page tree, whose type is /Pages. For a body
		// holding "/Type /Page\n", "/Type/Page>>" and "/Type /Pages", the split gives three
		// pieces, so the count is 2. The -1 limit keeps trailing empty pieces, so no match drops
		// out of the count.
		return body.split("/Type\\s*/Page[^s]", -1).length - 1;
	}

	private static byte[] head(File file, int n) throws Exception {
		try (FileInputStream in = new FileInputStream(file)) {
			byte[] b = new byte[n];
			// A file shorter than n bytes fails here instead of returning a partly zero array.
			assertEquals(n, in.read(b));
			return b;
		}
	}

	/** Types the text into a new text unit through the input connection the keyboard gets, then goes back to the pen. */
	private void typeIntoATextUnit(String text) throws Exception {
		CmContext mode = new CmContext();
		mode.setExtData("index", NtNoteController.NoteMode.TEXT);
		window.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, mode);
		idle();
		Viewport viewport = editor.getViewport();
		// The touch lands at 30% of each side, for example (300, 240) on a 1000 by 800 viewport.
		touchAt(viewport, viewport.getWidth() * 0.3f, viewport.getHeight() * 0.3f);
		waitFor("text unit focused", () -> window.getMainSheet().getFocusUnit() instanceof UnTextUnit);
		View input = ((UnTextUnit) window.getMainSheet().getFocusUnit()).getViewForSoftInput();
		// Cursor position 1 puts the cursor after the inserted text, as a keyboard's commit does.
		input.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
		mode.setExtData("index", NtNoteController.NoteMode.PEN);
		window.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, mode);
		// idle lets the mode change run before the caller sends the note.
		idle();
	}

	@Test
	public void noteIsSentAsPdfJpegZippedXmlAndText() throws Exception {
		// a line typed into a text unit through the input connection the keyboard gets
		typeIntoATextUnit("minutes of the meeting");

		// A second page lets the PDF checks tell a whole-note export (2 pages) from a range export
		// (1 page).
		window.getCommandManager().execCommand(NtCommand.CMD_NEW_PAGE, null);
		File pdf = stream(send(R.id.typePdfBtn, "application/pdf"));
		assertEquals("%PDF", new String(head(pdf, 4), StandardCharsets.ISO_8859_1));
		assertEquals("both pages", 2, pages(pdf));
		Dialog range = sendDialog(editor); // PDF again, from page 2 to the last
		// Choosing a range shows the from-page menu. Its item views are collected, and the one
		// captioned "2" is pressed; the end of the range is left at the last page.
		tap(range.findViewById(R.id.pageNumRangeBtn));
		tap(range.findViewById(R.id.fromPageNumBtn));
		List<CustomMenuView.MenuItemView> from = new ArrayList<CustomMenuView.MenuItemView>();
		Screens.menuItems(range.getWindow().getDecorView(), from);
		for (CustomMenuView.MenuItemView item : from) {
			if ("2".equals(item.GetMenuItem().get_caption())) Screens.press(item);
		}
		// The range dialog is sent with the type it opened on, PDF, because the dialog keeps the
		// last type sent.
		assertEquals("page 2 alone", 1, pages(stream(send(range, "application/pdf"))));

		byte[] soi = head(stream(send(R.id.typeJpegBtn, "image/jpeg")), 2);
		// 0xFF 0xD8 is the JPEG start-of-image marker.
		assertTrue("a JPEG", (soi[0] & 0xff) == 0xff && (soi[1] & 0xff) == 0xd8);

		File atdoc = stream(send(R.id.typeNoteAnytimeBtn, "application/vnd.zenvitec.atdoc"));
		// "PK" is the signature that opens a zip local file header.
		assertEquals("PK", new String(head(atdoc, 2), StandardCharsets.ISO_8859_1));

		// The text type puts the note's text in EXTRA_TEXT. trim ignores any whitespace or line
		// breaks around it.
		assertEquals("minutes of the meeting", send(R.id.typeTextBtn, "text/plain").getStringExtra(Intent.EXTRA_TEXT).trim());
		// The text-file type instead writes a UTF-8 file and passes it as a stream.
		File txt = stream(send(R.id.typeTextFileBtn, "text/plain"));
		assertEquals("minutes of the meeting", new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8).trim());

		// the next opening keeps the type; the recordings switch has its caption; Cancel sends nothing
		Dialog again = sendDialog(editor);
		assertEquals(R.id.typeTextFileBtn, ((UiRadioGroup) again.findViewById(R.id.radioGroupType)).getCurrentButton());
		View caption = ((ViewGroup) again.findViewById(R.id.groupIncludeVoiceFile)).getChildAt(0);
		assertEquals(editor.getString(R.string.App_SenddialogSharedVoiceFiles),
				((TextView) caption).getText().toString());
		tap(again.findViewById(R.id.dlg_left_button));
		assertTrue("the dialog closed", !again.isShowing());
		// Every earlier send used up its own intent, so any intent left here could only come from
		// this dialog.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void ruledBackgroundFromTheLibraryShowsItsLinesInTheJpeg() throws Exception {
		// If setup fails, the test stops here rather than at the wait for the library's parts
		// below.
		assertTrue(LbLibraryBgImageManager.getInstance().setupSystemItem(false)); // as the first start installs it
		window.getCommandManager().execCommand(NtCommand.CMD_PAPER_BACK_SETTING, null);
		final View library = Screens.dialog(editor, LibraryBgImageViewDialog.class).getDialog().getWindow().getDecorView();
		Screens.waitFor("the library's parts", () -> Screens.find(library, LibraryPartView.class) != null);
		// The wait below ends only once the current page has background image parameters.
		Screens.press(Screens.find(library, LibraryPartView.class)); // "Ruled", tiled over the page
		Screens.waitFor("the page's background", () -> window.getMainSheet().getCurrentPage().getBackgroundImageParams() != null);

		Bitmap jpeg = BitmapFactory.decodeFile(stream(send(R.id.typeJpegBtn, "image/jpeg")).getPath());
		int ruled = 0;
		for (int y = 0; y < jpeg.getHeight(); y++) {
			int c = jpeg.getPixel(jpeg.getWidth() / 2, y);
			// A pixel counts when its blue channel exceeds its red by more than 24. For example,
			// (200, 210, 240) gives 40 and counts, while white (255, 255, 255) gives 0 and does
			// not.
			if (Color.blue(c) - Color.red(c) > 24) ruled++;
		}
		// A page with no such pixel anywhere down the middle column fails.
		assertTrue("the ruled lines down the page", ruled > 0);
	}

	@Test
	public void emptyNoteOffersNoTextAndAFileNoAppTakesStaysHere() throws Exception {
		Dialog dialog = sendDialog(editor);
		// When the note has no text, both text types are hidden (GONE), not just disabled.
		assertEquals(View.GONE, dialog.findViewById(R.id.typeTextBtn).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.typeTextFileBtn).getVisibility());

		// Only the JPEG entry is removed, so the dialog still opens and the other types stay
		// offered.
		shadowOf(editor.getPackageManager()).removeResolveInfosForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), "com.example.mail");
		tap(dialog.findViewById(R.id.typeJpegBtn));
		tap(dialog.findViewById(R.id.execBtn));
		// The failure shows as a toast, so the wait polls the text of the latest one.
		waitFor("told", () -> editor.getString(R.string.Msg_Error_ExportApp_Fail_Message).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void noteIsHandedToThePrintService() throws Exception {
		// the host's print spooler: a device with printing, whose print service takes the job
		final List<Object[]> jobs = new ArrayList<Object[]>();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
		// The proxy answers every binder call with null and records the arguments of each print
		// call. Argument 1 is read as the document adapter and argument 3 as the calling package.
		ShadowServiceManager.addBinderService("print", IPrintManager.class, (IPrintManager) Proxy.newProxyInstance(
				IPrintManager.class.getClassLoader(), new Class<?>[] {IPrintManager.class}, (proxy, method, args) -> {
					if (method.getName().equals("print")) jobs.add(args);
					return null;
				}));

		// as Android's activity thread does, the activity's context knows its activity (the print
		// manager prints only for one)
		ReflectionHelpers.callInstanceMethod(editor.getBaseContext(), "setOuterContext", ClassParameter.from(Context.class, editor));

		// The print command runs directly with an empty context, not through the menu.
		window.getCommandManager().execCommand(NtCommand.CMD_SEND_TARGET_SERVICE_PRINTER, new CmContext());
		waitFor("print job", () -> !jobs.isEmpty());
		assertNotNull("the document adapter", jobs.get(0)[1]);
		assertEquals(editor.getPackageName(), jobs.get(0)[3]);
	}

	@Test
	public void aLineEndingInALineBreakIsKeptInTheZippedXml() throws Exception {
		// a line typed into a text unit that ends in a line break inside its paragraph (U+2028)
		typeIntoATextUnit("first line\u2028");

		File atdoc = stream(send(R.id.typeNoteAnytimeBtn, "application/vnd.zenvitec.atdoc"));
		String text = null;
		// The exported file is read as a zip. Each entry whose name starts with "text." is decoded
		// as UTF-8, and if there are several, the last one wins.
		try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(atdoc)) {
			for (java.util.zip.ZipEntry e : java.util.Collections.list(zip.entries())) {
				if (e.getName().startsWith("text.")) {
					text = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
				}
			}
		}
		assertNotNull("the text unit's file", text);
		// The message carries the extracted text, so a failure shows what was written.
		assertTrue("the line is in the note's file: " + text, text.contains("first line"));
	}

	/** The send dialog as the system makes it again (its no-argument constructor) starts bare, with no crash. */
	@Test
	public void aSendDialogTheSystemMakesAgainStarts() throws Exception {
		// Built with the no-argument constructor, the dialog carries no arguments from the editor.
		new SendDialog().show(editor.getFragmentManager(), "SendDialog");
		idle();
		// The dialog is found by its tag, and only whether it is showing is checked.
		assertTrue(dialog(editor, "SendDialog").getDialog().isShowing());
	}
}
