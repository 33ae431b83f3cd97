package com.zenvitec.noteanytime;

import static com.zenvitec.noteanytime.EditorToolSettingsTest.showImages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmMimeType;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.common.UiRadioButton;
import com.zenvitec.ui.library.bgimage.LibraryBgImageViewDialog;
import com.zenvitec.un.bgimage.UnBGImageUnit;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.IntPredicate;

/**
 * The editor's text and image jobs as a user does them: text typed into a text unit through the
 * input connection the keyboard gets, styled from the style bar (bold, size, colour, list, alignment)
 * and undone; a word searched from the search bar with its hits stepped through; a paper background
 * set from an image picked in the gallery; an image inserted from a file, its mask and opacity changed.
 */
// Text units lay out glyph by glyph from the paint's advances, and closing a note paints its
// thumbnail: both need the host's native graphics (zero advances otherwise).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTextAndImageTest {
	private final NtEditorWindowController window = NtEditorWindowController.getInstance();
	private EditorActivity editor;

	@Before
	public void setUp() throws Exception {
		start();
		editor = open(newNote());
	}

	/** The app as it runs after its first start, the editor's window on a tablet. */
	static void start() {
		RuntimeEnvironment.setQualifiers("xlarge-land");
		Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = false;
		Screens.installed();
		NtStartup.initialize(Robolectric.buildActivity(Activity.class).setup().get());
	}

	@After
	public void tearDown() throws Exception {
		if (editor != null) close(editor);
	}

	static void close(EditorActivity editor) throws Exception {
		final NtEditorWindowController window = NtEditorWindowController.getInstance();
		// the user leaves the editor with the back key (the note is saved and closed)
		for (int i = 0; i < 3 && editor != null && window.getDocument() != null; i++) {
			editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			idle();
		}
		waitFor("note closed", () -> window.getDocument() == null);
	}

	//---------------------------------------------------------------- helpers
	static void idle() throws Exception {
		for (int i = 0; i < 10 || CmTaskManager.getInstance().isBusy(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			Thread.sleep(20);
			if (i > 500) fail("the editor stays busy");
		}
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			idle();
			if (condition.call()) return;
		}
		fail("timed out: " + what);
	}

	static String newNote() {
		DmDocumentManager dm = DmDocumentManager.getInstance();
		IDmDocumentEditor ed = dm.openNewDocument(null, CmMimeType.MIMETYPE_MODEL_ATDOC);
		String docId = ed.getDocumentID();
		dm.closeDocument(ed, DmDocumentManagerCloseMode.Save);
		return docId;
	}

	/** The editor as the cabinet starts it for a note. */
	static EditorActivity open(String docId) throws Exception {
		final NtEditorWindowController window = NtEditorWindowController.getInstance();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class);
		intent.putExtra("command", "editNote");
		intent.putExtra("docid", docId);
		final EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
		waitFor("note prepared", () -> window.isNotePrepared() && docId.equals(window.getDocumentID())
				&& activity.getViewport().getWidth() > 0);
		return activity;
	}

	void command(NtCommand command, CmContext context) throws Exception {
		window.getCommandManager().execCommand(command, context);
		idle();
	}

	/** A tap on a button (the app's composite buttons take it on an inner view). */
	static void tap(View view) throws Exception {
		clickable(view).performClick();
		idle();
	}

	private static View clickable(View view) {
		if (view.hasOnClickListeners() || view instanceof android.widget.CompoundButton || !(view instanceof ViewGroup)) return view;
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			View inner = clickable(((ViewGroup) view).getChildAt(i));
			if (inner.hasOnClickListeners()) return inner;
		}
		return view;
	}

	/** A tap on the shown menu entry whose command is named so. */
	void choose(String command) throws Exception {
		List<CustomMenuView.MenuItemView> items = new ArrayList<CustomMenuView.MenuItemView>();
		Screens.menuItems(editor.getWindow().getDecorView(), items);
		for (CustomMenuView.MenuItemView item : items) {
			if (item.GetMenuItem() != null && command.equals(String.valueOf(item.GetMenuItem().get_command()))) {
				long t = SystemClock.uptimeMillis();
				item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
				item.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
				idle();
				return;
			}
		}
		throw new AssertionError("no menu entry " + command);
	}

	/** The dialog the editor shows under the tag, once it is up. */
	DialogFragment dialog(String tag) throws Exception {
		return dialog(editor, tag);
	}

	static DialogFragment dialog(final Activity editor, final String tag) throws Exception {
		waitFor(tag + " shown", () -> editor.getFragmentManager().findFragmentByTag(tag) instanceof DialogFragment
				&& ((DialogFragment) editor.getFragmentManager().findFragmentByTag(tag)).getDialog() != null);
		return (DialogFragment) editor.getFragmentManager().findFragmentByTag(tag);
	}

	/** The dialog's Done button. */
	static void done(DialogFragment dialog) throws Exception {
		tap(dialog.getDialog().findViewById(R.id.dlg_right_button));
	}

	/** The palette's first row of colour cells (the view that takes the taps). */
	static View firstPaletteRow(View palette) {
		for (View v = palette; ; ) {
			if (!(v instanceof ViewGroup) || ((ViewGroup) v).getChildCount() == 0) return v;
			ViewGroup g = (ViewGroup) v;
			View next = null;
			for (int i = 0; i < g.getChildCount() && next == null; i++) {
				if (g.getChildAt(i).getClass().getSimpleName().equals("UiColorPaletteView") || g.getChildAt(i) instanceof ViewGroup) next = g.getChildAt(i);
			}
			if (next == null) return v;
			v = next;
		}
	}

	/** A finger tap on a view at a point in its own coordinates. */
	static void touchAt(View view, float x, float y) throws Exception {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** A finger tap on the note at a point given in fractions of the viewport. */
	void tapPage(float x, float y) throws Exception {
		Viewport viewport = editor.getViewport();
		float px = x * viewport.getWidth(), py = y * viewport.getHeight();
		long t = SystemClock.uptimeMillis();
		viewport.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
		viewport.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, px, py, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
		idle();
	}

	/** A new text unit, focused, and the input connection the keyboard gets from the focused view. */
	private InputConnection newTextUnit() throws Exception {
		CmContext mode = new CmContext();
		mode.setExtData("index", NtNoteController.NoteMode.TEXT);
		command(NtCommand.CMD_SET_NOTEMODE, mode);
		tapPage(0.3f, 0.3f);
		waitFor("text unit focused", () -> window.getMainSheet().getFocusUnit() instanceof UnTextUnit);
		// the view the keyboard serves: the focused one in the text unit's window
		View focused = textUnit().getViewForSoftInput().getRootView().findFocus();
		assertTrue("the text unit's input view has the focus: " + focused, focused instanceof UnTextUnit.ViewForSoftInput);
		assertTrue(focused.onCheckIsTextEditor());
		return focused.onCreateInputConnection(new EditorInfo());
	}

	private UnTextUnit textUnit() {
		return (UnTextUnit) window.getMainSheet().getFocusUnit();
	}

	/** The editor's window as drawn now. */
	public static Bitmap shot(Activity editor) {
		View root = editor.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		return shot;
	}

	/** How many pixels of the frame have the colour. */
	public static int pixels(Bitmap shot, Rect frame, IntPredicate colour) {
		int n = 0;
		for (int y = frame.top; y < frame.bottom; y++) {
			for (int x = frame.left; x < frame.right; x++) if (colour.test(shot.getPixel(x, y))) n++;
		}
		return n;
	}

	/** The unit's frame on the editor's window (its edge pixels left out). */
	static Rect frame(DfController unit) {
		Viewport viewport = NtEditorWindowController.getInstance().getMainSheet().getViewport();
		RectF r = viewport.stageToViewport(unit.getStage().spriteToStage(unit.getBaseSprite().localToGlobal(
				new RectF(0, 0, unit.getBaseSprite().getWidth(), unit.getBaseSprite().getHeight()))));
		int[] at = new int[2];
		viewport.getLocationInWindow(at);
		return new Rect(at[0] + (int) r.left + 2, at[1] + (int) r.top + 2, at[0] + (int) r.right - 2, at[1] + (int) r.bottom - 2);
	}

	/** The controller of the model among the controller's own. */
	static DfController unit(DfController parent, IModel model) {
		if (parent.getModel() == model) return parent;
		for (DfController child : parent.getChildren()) {
			DfController found = child == null ? null : unit(child, model);
			if (found != null) return found;
		}
		return null;
	}

	//---------------------------------------------------------------- jobs
	@Test
	public void typedTextIsStyledFromTheStyleBarAndUndone() throws Exception {
		InputConnection ic = newTextUnit();
		ic.commitText("Hello", 1);
		ic.commitText(" world", 1);
		idle();
		TextModel text = textUnit().getTextModel();
		assertEquals("Hello world", text.getText().toString().trim());
		assertEquals("Hello", ic.getTextBeforeCursor(11, 0).toString().substring(0, 5));

		assertFalse("the keyboard does not select", ic.setSelection(0, 5));
		command(NtCommand.CMD_TEXT_SHOW_CONTEXT_MENU, null);
		choose("SelectAll");
		TextRange hello = textUnit().getSelectedTextRange();
		assertEquals("Hello world", text.textInRange(hello).toString().trim());
		tap(editor.findViewById(R.id.boldBtn));
		assertTrue("bold", textUnit().GetAttributesInRange(hello).isBold());
		float size = textUnit().GetAttributesInRange(hello).getFontSize();
		tap(editor.findViewById(R.id.fontsizePlusBtn));
		assertTrue("bigger", textUnit().GetAttributesInRange(hello).getFontSize() > size);

		tap(editor.findViewById(R.id.textAlignBtn));
		choose("Center");
		assertEquals(ParagraphStyle.Align.Centering, text.getParagraphTable().paragraphInfoAt(0).getParagraphStyle().getAlign());
		tap(editor.findViewById(R.id.textColorBtn));
		DialogFragment colours = dialog("TextAndBackgroundColor");
		// each page's palette shows its arrows and bottles, the selected bottle standing out
		for (int page : new int[] {R.id.button_backgroundcolor, R.id.button_textcolor}) {
			tap(colours.getDialog().findViewById(page));
			View shown = colours.getDialog().findViewById(R.id.container);
			showImages(shown, false, R.id.paletteLeftButton, R.id.paletteRightButton);
			showImages(shown, true, R.id.bottle0, R.id.bottle1);
		}
		int black = textUnit().GetAttributesInRange(hello).getColor().getUIColor();
		View palette = colours.getDialog().findViewById(R.id.colorPalette);
		View row = firstPaletteRow(palette);
		touchAt(row, Math.min(row.getWidth(), palette.getWidth()) / 2f, row.getHeight() / 4f);
		done(colours);
		assertNotEquals("coloured", black, textUnit().GetAttributesInRange(hello).getColor().getUIColor());

		tap(editor.findViewById(R.id.listBtn));
		choose("BulletedList");
		DialogFragment bullets = dialog("SelectBulletedListChar");
		ListView chars = (ListView) bullets.getDialog().findViewById(R.id.list);
		chars.performItemClick(chars.getChildAt(4), 4, 4);
		done(bullets);
		assertEquals(ParagraphStyle.ListKind.BulletedList, text.getParagraphTable().paragraphInfoAt(0).getParagraphStyle().getListKind());

		command(NtCommand.CMD_UNDO, null);
		assertEquals(ParagraphStyle.ListKind.NoList, textUnit().getTextModel().getParagraphTable().paragraphInfoAt(0).getParagraphStyle().getListKind());
		command(NtCommand.CMD_UNDO, null);
		assertEquals("colour undone", black, textUnit().GetAttributesInRange(hello).getColor().getUIColor());
		assertTrue("bold kept", textUnit().GetAttributesInRange(hello).isBold());
	}

	@Test
	public void searchedWordIsFoundAndTheHitsAreSteppedThrough() throws Exception {
		InputConnection ic = newTextUnit();
		ic.commitText("one two one", 1);
		idle();
		UnTextUnit unit = textUnit();
		// the letters' pixels: dark grey, or a little bluer under a selected word's tint
		IntPredicate ink = c -> Color.red(c) < 128 && Color.green(c) < 128 && Color.blue(c) < Color.red(c) + 60;
		CmContext pen = new CmContext();
		pen.setExtData("index", NtNoteController.NoteMode.PEN);
		command(NtCommand.CMD_SET_NOTEMODE, pen);
		int selected = pixels(shot(editor), frame(unit), ink); // the unit selected, its knobs around it

		command(NtCommand.CMD_SHOW_SEARCH_TEXT_BAR, null);
		((EditText) editor.findViewById(R.id.stb_keyword)).setText("one");
		tap(editor.findViewById(R.id.stb_next));
		TextModel text = textUnit().getTextModel();
		TextRange first = textUnit().getSelectedTextRange();
		assertEquals("one", text.textInRange(first).toString());
		assertEquals(0, text.offsetFromPosition(text.beginningOfDocument(), first.getStart()));
		tap(editor.findViewById(R.id.stb_next));
		assertEquals(8, text.offsetFromPosition(text.beginningOfDocument(), textUnit().getSelectedTextRange().getStart()));
		tap(editor.findViewById(R.id.stb_prev));
		assertEquals(0, text.offsetFromPosition(text.beginningOfDocument(), textUnit().getSelectedTextRange().getStart()));

		((EditText) editor.findViewById(R.id.stb_keyword)).setText("three");
		tap(editor.findViewById(R.id.stb_next));
		assertEquals("a word not in the note moves nothing", 0,
				text.offsetFromPosition(text.beginningOfDocument(), textUnit().getSelectedTextRange().getStart()));
		int found = pixels(shot(editor), frame(unit), ink); // the word found selected, the text's knobs around it

		CmContext view = new CmContext();
		view.setExtData("index", NtNoteController.NoteMode.VIEW);
		command(NtCommand.CMD_SET_NOTEMODE, view);
		int letters = pixels(shot(editor), frame(unit), ink);
		assertTrue("the selected unit's letters read around its knobs: " + selected + " of " + letters, selected > 0.9 * letters);
		assertTrue("the selected word's letters read around the knobs: " + found + " of " + letters, found > 0.9 * letters);
	}

	/** The unit models of a type on the current page. */
	static List<IModel> units(String type) {
		List<IModel> out = new ArrayList<IModel>();
		collect(NtEditorWindowController.getInstance().getMainSheet().getCurrentPage().getModel(), type, new HashSet<Integer>(), out);
		return out;
	}

	private static void collect(IModel model, String type, Set<Integer> seen, List<IModel> out) {
		if (!seen.add(model.getModelID())) return;
		if (type.equals(model.getModelType())) out.add(model);
		for (IModel child : model.getChildModels()) collect(child, type, seen, out);
	}

	@Test
	public void paperBackgroundIsSetFromAPickedImage() throws Exception {
		File png = new File(editor.getCacheDir(), "paper.png");
		Bitmap paper = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		paper.eraseColor(Color.YELLOW);
		try (FileOutputStream out = new FileOutputStream(png)) {
			paper.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		int[] widths = new int[2]; // the page background's width with Normal, then with High
		for (int high = 0; high < 2; high++) {
			command(NtCommand.CMD_PAPER_BACK_SETTING, null);
			View album = Screens.showing(dialog(LibraryBgImageViewDialog.TAG).getDialog().getWindow().getDecorView(), editor.getString(R.string.SheetBackGround_Image_Album));
			tap((View) album.getParent()); // the background library's "from the album" button
			DialogFragment dialog = dialog("PaperBackground");
			tap(dialog.getDialog().findViewById(R.id.dlg_paper_bk_btn_inport));
			ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
			shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
			idle();
			// the layout shows Tiled chosen; a tap on Fit to paper moves the choice
			ViewGroup layout = (ViewGroup) dialog.getDialog().findViewById(R.id.dlg_paper_bk_gr2);
			assertTrue("Tiled shown chosen", ((UiRadioButton) layout.getChildAt(3)).isChecked() && !((UiRadioButton) layout.getChildAt(1)).isChecked());
			tap(layout.getChildAt(1));
			assertTrue("Fit to paper shown chosen", ((UiRadioButton) layout.getChildAt(1)).isChecked() && !((UiRadioButton) layout.getChildAt(3)).isChecked());
			if (high == 1) {
				tap(dialog.getDialog().findViewById(R.id.dlg_paper_bk_btn_high));
			}
			done(dialog);
			waitFor("background set", () -> units("$bgimage").size() == 1);
			assertEquals("fitted, not tiled", UnBGImageUnit.Style.FIT_TO_PAPER.intValue(), units("$bgimage").get(0).getPropertyAsInt(UnBGImageUnit.ModelDef.BGSTYLE, -1));
			byte[] background = window.getMainSheet().getCurrentPage().getBackgroundImageParams().ImageBlob.getData();
			widths[high] = BitmapFactory.decodeByteArray(background, 0, background.length).getWidth();
		}
		// the picture is kept at the size the resolution allows, not as the dialog's 64 px preview
		assertTrue("Normal " + widths[0] + " px, High " + widths[1] + " px", widths[0] > 64 && widths[1] > widths[0]);
	}

	@Test
	public void imageFromAFileIsInsertedAndItsMaskAndOpacityChanged() throws Exception {
		// the user has a keyboard: the editor's window is out of touch mode, the page's view takes the focus
		close(editor);
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(false);
		editor = open(newNote());
		File png = new File(editor.getCacheDir(), "photo.png");
		Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(png)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// the note opens for viewing (no unit has the focus); the user picks a photo from the album with +
		assertEquals(NtNoteController.NoteMode.VIEW, window.getMainSheet().getNoteMode());
		command(NtCommand.CMD_SELECT_PHOTOLIBRARY, null);
		ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		idle();
		// standard resolution
		((AlertDialog) dialog("selectDialog").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("image added", () -> units("$image").size() == 1);
		IModel image = units("$image").get(0);
		float width = (float) image.getPropertyAsDouble("maskWidth", 0);
		// the picture, selected, shows around its knobs, and nothing covers the page around it
		Bitmap shot = shot(editor);
		Rect frame = frame(unit(window.getMainSheet(), image));
		assertEquals("the page below it", Color.WHITE, shot.getPixel(frame.centerX(), frame.bottom + frame.height()));
		assertTrue("the picture reads around its knobs", pixels(shot, frame, c -> c == Color.RED) > 0.9 * frame.width() * frame.height());

		command(NtCommand.CMD_EDIT_PHOTO, null);
		DialogFragment edit = dialog("ImageEdit");
		View imageEditor = edit.getDialog().findViewById(R.id.imageEditor);
		// the rectangle and lasso buttons show their pictures, the selected one apart
		ImageButton rect = (ImageButton) edit.getDialog().findViewById(R.id.select_rect), lasso = (ImageButton) edit.getDialog().findViewById(R.id.select_lasso);
		for (ImageButton b : new ImageButton[] {rect, lasso}) {
			assertTrue("a picture on " + editor.getResources().getResourceEntryName(b.getId()), b.getDrawable() != null && b.getWidth() > 0 && b.getHeight() > 0);
		}
		tap(lasso);
		Drawable rectOff = rect.getDrawable().getCurrent();
		tap(rect);
		assertTrue(rect.isSelected() && !lasso.isSelected());
		assertNotSame("the selected rectangle button looks apart", rectOff, rect.getDrawable().getCurrent());
		// the mask's lower right handle (the 200x100 picture sits 45dp in from the editor's edges) drawn in
		float m = 45 * editor.getResources().getDisplayMetrics().density;
		drag(imageEditor, m + 200, m + 100, m + 120, m + 60);
		SeekBar opacity = (SeekBar) edit.getDialog().findViewById(R.id.seek_bar);
		drag(opacity, opacity.getWidth() * 0.5f, opacity.getHeight() / 2f, opacity.getWidth() * 0.3f, opacity.getHeight() / 2f);
		done(edit);
		assertTrue("masked: " + (float) image.getPropertyAsDouble("maskWidth", 0), (float) image.getPropertyAsDouble("maskWidth", 0) < width);
		assertTrue("see-through: " + (float) image.getPropertyAsDouble("opacity", 1), (float) image.getPropertyAsDouble("opacity", 1) < 1f);

		command(NtCommand.CMD_UNDO, null);
		assertEquals(width, (float) image.getPropertyAsDouble("maskWidth", 0), 0.01f);
		assertEquals(1f, (float) image.getPropertyAsDouble("opacity", 1), 0.01f);

		// + → Photo → Camera: given no EXTRA_OUTPUT, the camera answers with only the picture's Bitmap in "data"; Back adds nothing
		command(NtCommand.CMD_TAKE_A_PICTURE, null);
		ShadowActivity.IntentForResult camera = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		shadowOf(editor).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals("Back adds nothing", 1, units("$image").size());
		for (NtNoteController.NoteMode mode : new NtNoteController.NoteMode[] {NtNoteController.NoteMode.PEN, NtNoteController.NoteMode.VIEW}) {
			CmContext noteMode = new CmContext();
			noteMode.setExtData("index", mode);
			command(NtCommand.CMD_SET_NOTEMODE, noteMode);
			command(NtCommand.CMD_TAKE_A_PICTURE, null);
			camera = shadowOf(editor).getNextStartedActivityForResult();
			shadowOf(editor).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
			idle();
			((AlertDialog) dialog("selectDialog").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			int count = mode == NtNoteController.NoteMode.PEN ? 2 : 3;
			waitFor("the camera's photo added in " + mode, () -> units("$image").size() == count);
		}
	}

	/** A finger drawn across a view from one point to another. */
	static void drag(View view, float x0, float y0, float x1, float y1) throws Exception {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x1, y1, 0));
		idle();
	}

	@Test
	public void aTextColourChosenStaysWhenTheDialogGetsItsStateBack() throws Exception {
		InputConnection ic = newTextUnit();
		ic.commitText("Hello", 1);
		idle();
		command(NtCommand.CMD_TEXT_SHOW_CONTEXT_MENU, null);
		choose("SelectAll");
		TextRange hello = textUnit().getSelectedTextRange();
		tap(editor.findViewById(R.id.textColorBtn));
		DialogFragment colours = dialog("TextAndBackgroundColor");
		tap(colours.getDialog().findViewById(R.id.button_textcolor));
		com.zenvitec.ui.common.UiColorSelectionView2 palette =
				(com.zenvitec.ui.common.UiColorSelectionView2) colours.getDialog().findViewById(R.id.colorPalette);
		View row = firstPaletteRow(palette);
		touchAt(row, Math.min(row.getWidth(), palette.getWidth()) / 2f, row.getHeight() / 4f);
		int chosen = palette.getSelectedColor();
		// the dialog's views save their state and get it back, as when the screen turns
		android.os.Bundle state = colours.getDialog().onSaveInstanceState();
		colours.getDialog().onRestoreInstanceState(state);
		idle();
		assertEquals("the colour shown chosen", chosen, palette.getSelectedColor());
		done(colours);
		int colour = textUnit().GetAttributesInRange(hello).getColor().getUIColor();
		assertEquals("the text's colour", chosen & 0xffffff, colour & 0xffffff);
	}

	@Test
	public void backspaceDeletesAfterTheKeyboardClearsItsCompositionWithAnEmptyRegion() throws Exception {
		InputConnection ic = newTextUnit();
		ic.setComposingText("note", 1);
		// the keyboard ends the word by setting an empty composing region at the caret
		assertTrue(ic.setComposingRegion(4, 4));
		assertTrue("backspace is taken", ic.deleteSurroundingText(1, 0));
		idle();
		assertEquals("not", textUnit().getTextModel().getText().toString().trim());
	}

	@Test
	public void searchingBackFindsTheWordBeforeAHandwrittenWord() throws Exception {
		InputConnection ic = newTextUnit();
		ic.commitText("one ", 1);
		// a handwriting keyboard commits a word kept as strokes after it
		com.zenvitec.mazecapi.Stroke line = new com.zenvitec.mazecapi.Stroke();
		line.setPoints(java.util.Arrays.asList(new android.graphics.PointF(2, -24),
				new android.graphics.PointF(12, -4)), null);
		line.setStyle(new com.zenvitec.mazecapi.StrokeStyle());
		com.zenvitec.mazecapi.Strokes word = new com.zenvitec.mazecapi.Strokes(-32, 0);
		word.addStroke(line);
		word.setOuterBounds(new RectF(2, -24, 12, -4));
		android.os.Bundle data = new android.os.Bundle();
		data.putParcelable("stroke_data", new com.zenvitec.mazecapi.StrokesAndStyles(word));
		ic.performPrivateCommand("com.zenvitec.mazecapi.client_action.commit", data);
		idle();
		TextModel text = textUnit().getTextModel();
		assertEquals(2, text.getStringWsArrayObject().getCount());

		command(NtCommand.CMD_SHOW_SEARCH_TEXT_BAR, null);
		((EditText) editor.findViewById(R.id.stb_keyword)).setText("one");
		tap(editor.findViewById(R.id.stb_prev));
		assertEquals("one", String.valueOf(text.textInRange(textUnit().getSelectedTextRange())));
	}

	/** The cabinet's strip of page thumbnails for a new note whose page thumbnail files are those given, loaded. */
	private com.zenvitec.ui.ThumbView thumbnailStrip(int shown, byte[]... files) throws Exception {
		String docId = newNote();
		com.zenvitec.dm.impl.contents.DmDocumentThumbnailsCacheManager.getInstance().savePageThumbnailFromList(
				new ArrayList<byte[]>(java.util.Arrays.asList(files)), docId);
		com.zenvitec.ui.ThumbView strip = new com.zenvitec.ui.ThumbView(editor, new Rect(0, 0, 100, 100), docId, 1000);
		((ViewGroup) editor.getWindow().getDecorView()).addView(strip); // as the cabinet shows it
		ViewGroup thumbs = (ViewGroup) strip._hScrollView.getChildAt(0);
		waitFor(shown + " pages in the strip", () -> thumbs.getChildCount() == shown + 1); // and the leading spacer
		return strip;
	}

	private static byte[] picture() {
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	@Test
	public void aPageThumbnailThatCannotBeDecodedIsLeftOutOfTheThumbnailStrip() throws Exception {
		// page 1's thumbnail file is damaged, page 2's is a picture
		com.zenvitec.ui.ThumbView strip = thumbnailStrip(1, "no picture".getBytes(), picture());
		ViewGroup page = (ViewGroup) ((ViewGroup) strip._hScrollView.getChildAt(0)).getChildAt(1);
		assertEquals("2", ((android.widget.TextView) page.getChildAt(page.getChildCount() - 1)).getText().toString());
	}

	@Test
	public void theThumbnailStripScrollsStepByStepAndStopsWhereItIsStopped() throws Exception {
		byte[][] pages = new byte[20][];
		java.util.Arrays.fill(pages, picture());
		com.zenvitec.ui.ThumbView strip = thumbnailStrip(20, pages);
		android.widget.HorizontalScrollView scroll = strip._hScrollView;
		assertTrue(scroll.getChildAt(0).getWidth() > scroll.getWidth() + 100);

		strip.scrollRight(); // the finger dragged past the right margin
		for (int i = 0; i < 5000 && scroll.getScrollX() == 0; i++) {
			Thread.sleep(1);
			shadowOf(Looper.getMainLooper()).idle();
		}
		strip.stopScroll(); // and back as soon as the strip moves
		idle();
		int stopped = scroll.getScrollX();
		assertTrue("stopped at " + stopped, stopped > 0 && stopped < 50);
		idle();
		assertEquals(stopped, scroll.getScrollX());
	}
}
