package com.zenvitec.noteanytime;

import static com.zenvitec.noteanytime.EditorTextAndImageTest.close;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.dialog;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.done;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.idle;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.newNote;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.open;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.pixels;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.shot;
import static com.zenvitec.noteanytime.EditorToolSettingsTest.palletButton;
import static com.zenvitec.noteanytime.EditorToolSettingsTest.showImages;
import static com.zenvitec.noteanytime.EditorToolSettingsTest.tap;
import static com.zenvitec.noteanytime.EditorToolSettingsTest.touch;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.DetailFrame;
import com.zenvitec.ui.DetailSelector;
import com.zenvitec.ui.DetailView;
import com.zenvitec.ui.DetailWindow;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.unit.DrUnUnitController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

/**
 * The zoom (detail) window and the laser pointer as a user works them: the zoom window opens at the bottom,
 * below the top bar, with the page and its frame above it; a stroke written in it lands on the page inside
 * its frame, at the page's scale, undo and redo take it back and forth, and the window's settings dialog
 * applies; its selector opens a one-row pen bar inside the window, whose pen writes the next stroke, the
 * frame shows the page through it, and the top bar's pen palette draws and takes taps over the frame; the laser pointer draws on its own layer while the finger moves, fades to nothing after,
 * leaves the page untouched, and its settings dialog changes the next trace's thickness; the view
 * palette's tiles (view, laser), the eraser palette's and the voice palette's stop and add-label tiles each
 * show their whole word, as the mode bar's buttons do, the selected mode's standing out; the top bar's voice
 * button opens and closes the voice palette, and shows its recording image while its rec tile records.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the view palette's tiles are read from the drawn window
public class EditorZoomAndLaserTest {
	private final NtEditorWindowController window = NtEditorWindowController.getInstance();
	private EditorActivity editor;

	@Before
	public void setUp() throws Exception {
		EditorTextAndImageTest.start();
		editor = open(newNote());
	}

	@After
	public void tearDown() throws Exception {
		if (editor != null) close(editor);
	}

	private List<IModel> strokes() {
		return EditorToolSettingsTest.strokes(window.getMainSheet().getCurrentPage().getModel());
	}

	//---------------------------------------------------------------- zoom window
	@Test
	public void zoomWindowWritesIntoThePageAndItsSettingsApply() throws Exception {
		tap(editor.findViewById(R.id.editor_modebar_btn_pen));
		tap(editor.findViewById(R.id.bottombar_dwindow));
		assertTrue(editor.isDetailWindowOpen());
		DetailWindow zoom = editor.getDetailWindow();
		final Viewport detail = ((DetailView) zoom.getView().findViewById(R.id.dwindow_view)).getViewport();
		waitFor("the zoom window laid out", () -> detail.getWidth() > 0 && detail.getZoomScale() > 1);
		RectF frame = zoom.getPosition();	// the page area the window shows
		// the window opens at the bottom, its close button below the top bar, the page and its zoom frame above it
		int[] bar = new int[2], at = new int[2], shown = new int[2];
		editor.findViewById(R.id.actionbar).getLocationInWindow(bar);
		zoom.getView().getLocationInWindow(at);
		View close = zoom.getView().findViewById(R.id.dwindow_close);
		assertTrue("the zoom window below the top bar", at[1] >= bar[1] + editor.findViewById(R.id.actionbar).getHeight() && close.isShown() && close.getHeight() > 0);
		View frameView = Screens.find(editor.getWindow().getDecorView(), DetailFrame.class);
		frameView.getLocationInWindow(shown);
		assertTrue("the zoom frame on the page above the window", frameView.getHeight() > 0 && shown[1] + frameView.getHeight() <= at[1]);
		// pen, eraser, undo, redo and option show their pictures, the selected mode's apart
		ImageButton pen = (ImageButton) zoom.getView().findViewById(R.id.dwindow_pen), eraser = (ImageButton) zoom.getView().findViewById(R.id.dwindow_eraser);
		for (int id : new int[] {R.id.dwindow_pen, R.id.dwindow_eraser, R.id.dwindow_undo, R.id.dwindow_redo, R.id.dwindow_option}) {
			ImageButton b = (ImageButton) zoom.getView().findViewById(id);
			assertTrue("a picture on " + editor.getResources().getResourceEntryName(id), b.getDrawable() != null && b.getWidth() > 0 && b.getHeight() > 0);
		}
		assertTrue(pen.isSelected() && !eraser.isSelected());
		Drawable penOn = pen.getDrawable().getCurrent(), eraserOff = eraser.getDrawable().getCurrent();
		tap(eraser);
		assertTrue(eraser.isSelected() && !pen.isSelected());
		assertNotSame("the pen's selected look", penOn, pen.getDrawable().getCurrent());
		assertNotSame("the eraser's selected look", eraserOff, eraser.getDrawable().getCurrent());
		tap(pen);

		touch(detail, 0.2f, 0.4f, 0.6f, 0.6f);
		List<IModel> drawn = strokes();
		assertEquals(1, drawn.size());
		List<PointF> points = drawn.get(0).getPropertyAsPointArray("P").getBackingStoreList();
		for (PointF p : points) {
			assertTrue(p + " inside the frame " + frame, frame.left - 1 <= p.x && p.x <= frame.right + 1 && frame.top - 1 <= p.y && p.y <= frame.bottom + 1);
		}
		float across = points.get(points.size() - 1).x - points.get(0).x;
		assertEquals("at the page's scale", 0.4f * detail.getWidth() / detail.getZoomScale(), across, 0.1f * across);
		tap(zoom.getView().findViewById(R.id.dwindow_undo));
		assertEquals("undone", 0, strokes().size());
		tap(zoom.getView().findViewById(R.id.dwindow_redo));
		assertEquals("redone", 1, strokes().size());

		tap(zoom.getView().findViewById(R.id.dwindow_option));
		DialogFragment settings = dialog(editor, "dwindow_option");
		tap(settings.getDialog().findViewById(R.id.switch_dwindow_show_margin));
		done(settings);
		Map<?, ?> saved = NtUserDefaults.getInstance().getMapValue("DetailWindowSettings");
		assertEquals(Boolean.FALSE, saved.get("marginLineVisible"));
	}

	@Test
	public void strokesWrittenOnThePageAreFoundAtTheirOrderWithinARange() throws Exception {
		tap(editor.findViewById(R.id.editor_modebar_btn_pen));
		for (float y : new float[] {0.3f, 0.4f, 0.5f}) touch(editor.getViewport(), 0.3f, y, 0.6f, y);
		assertEquals(3, strokes().size());
		Field field = DrUnUnitController.class.getDeclaredField("m_context");
		field.setAccessible(true);
		Object unit = window.getMainSheet().getCurrentRootUnitController();
		DrElementManager elements = ((DrModuleContext) field.get(unit)).elementManager();
		assertEquals(3, elements.elementCount());
		assertEquals("the second, in a range from it", 1, elements.getOrderOfElement(elements.getElementByOrder(1), 1, 2));
		assertEquals("the last", 2, elements.getOrderOfElement(elements.getElementByOrder(2), 1, 2));
		assertEquals("the first, outside", -1, elements.getOrderOfElement(elements.getElementByOrder(0), 1, 2));
	}

	@Test
	public void reorderingStrokesWithARemovedOneKeepsTheirModelsInListOrder() throws Exception {
		tap(editor.findViewById(R.id.editor_modebar_btn_pen));
		for (float y : new float[] {0.3f, 0.4f, 0.5f}) touch(editor.getViewport(), 0.3f, y, 0.6f, y);
		Field field = DrUnUnitController.class.getDeclaredField("m_context");
		field.setAccessible(true);
		Object unit = window.getMainSheet().getCurrentRootUnitController();
		DrElementManager elements = ((DrModuleContext) field.get(unit)).elementManager();
		DrElement first = elements.getElementByOrder(0), second = elements.getElementByOrder(1);
		DrElement last = elements.getElementByOrder(2);
		elements.removeElement(first);	// no longer active
		assertTrue(elements.changeOrderOfElements(Arrays.asList(last, first), 0));
		assertSame(last, elements.getElementByOrder(0));
		assertEquals("the models in the list's order", Arrays.asList(last.model(), second.model()),
				elements.model().getChildModels());
	}

	@Test
	public void zoomWindowsPenBarPicksAPenAndItsFrameShowsThePage() throws Exception {
		tap(editor.findViewById(R.id.editor_modebar_btn_pen));
		tap(editor.findViewById(R.id.bottombar_dwindow));
		DetailWindow zoom = editor.getDetailWindow();
		final Viewport detail = ((DetailView) zoom.getView().findViewById(R.id.dwindow_view)).getViewport();
		waitFor("the zoom window laid out", () -> detail.getWidth() > 0 && detail.getZoomScale() > 1);
		touch(detail, 0.2f, 0.4f, 0.6f, 0.5f);
		int[] at = new int[2], moved = new int[2], bar = new int[2];
		zoom.getView().getLocationInWindow(at);

		// the selector opens a one-row pen bar inside the window, which stays at the bottom
		tap(zoom.getView().findViewById(R.id.dwindow_select));
		View popup = Screens.find(editor.getWindow().getDecorView(), DetailSelector.class);
		ViewGroup pens = (ViewGroup) popup.findViewById(R.id.dwindow_bar);
		zoom.getView().getLocationInWindow(moved);
		popup.getLocationInWindow(bar);
		assertEquals("the window stays at the bottom", at[1], moved[1]);
		assertEquals("one button high", pens.getChildAt(0).getHeight(), popup.getHeight());
		assertTrue("the bar inside the window", bar[0] >= 0 && bar[0] + popup.getWidth() <= zoom.getView().getWidth() && bar[1] >= at[1]);
		// a pen picked there writes the next stroke in the zoom view
		NtPenSettings settings = (NtPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
		int before = settings.getCurrentIndex(), pick = (before + 3) % settings.getCount();
		assertNotEquals("another colour", settings.getPenAt(before).getLineColor(), settings.getPenAt(pick).getLineColor());
		Screens.tapInWindow(editor, pens.getChildAt(pick));
		assertEquals(pick, settings.getCurrentIndex());
		assertNull("the bar closed", Screens.find(editor.getWindow().getDecorView(), DetailSelector.class));
		touch(detail, 0.2f, 0.7f, 0.6f, 0.8f);
		List<IModel> drawn = strokes();
		IModel last = drawn.get(0).getPropertyAsPointArray("P").get(0).y > drawn.get(1).getPropertyAsPointArray("P").get(0).y ? drawn.get(0) : drawn.get(1);
		String colour = last.getPropertyAsModel("p").getPropertyAsString("C");
		assertEquals("the picked pen's colour", settings.getPenAt(pick).getLineColor() & 0xffffff, colour == null ? 0 : Integer.parseInt(colour, 16));
		// the bar's close closes it
		tap(zoom.getView().findViewById(R.id.dwindow_select));
		Screens.tapInWindow(editor, Screens.find(editor.getWindow().getDecorView(), DetailSelector.class).findViewById(R.id.dwindow_bar_close));
		assertNull("closed", Screens.find(editor.getWindow().getDecorView(), DetailSelector.class));

		// the strokes show on the page inside the frame (its border and size handle left out), the top bar's
		// pen palette closed by its button
		tap(editor.findViewById(R.id.editor_modebar_btn_pen));
		View frame = Screens.find(editor.getWindow().getDecorView(), DetailFrame.class);
		frame.getLocationInWindow(at);
		Rect inside = new Rect(at[0] + frame.getWidth() / 10, at[1] + 4, at[0] + frame.getWidth() * 7 / 10, at[1] + frame.getHeight() - 4);
		assertTrue("strokes seen in the frame", pixels(shot(editor), inside, c -> Color.red(c) + Color.green(c) + Color.blue(c) < 450) > 0);

		// the palette opened again draws its pens over the frame, and a tap on one there picks it
		tap(editor.findViewById(R.id.editor_modebar_btn_pen));
		RectF over = new RectF(at[0], at[1], at[0] + frame.getWidth(), at[1] + frame.getHeight());
		for (int i = 0; i < settings.getCount(); i++) {
			View pen = palletButton(editor.getWindow().getDecorView(), FxManagerDef.FxId.values()[FxManagerDef.FxId.FXUIID_PEN_INDEX0.ordinal() + i]);
			pen.getLocationInWindow(at);
			Rect shown = new Rect(at[0], at[1], at[0] + pen.getWidth(), at[1] + pen.getHeight());
			if (i == settings.getCurrentIndex() || !RectF.intersects(over, new RectF(shown))) continue;
			// what the window shows there is what it shows without the frame
			Bitmap with = shot(editor);
			frame.setVisibility(View.INVISIBLE);
			Bitmap without = shot(editor);
			frame.setVisibility(View.VISIBLE);
			int differ = 0;
			for (int y = shown.top; y < shown.bottom; y++) {
				for (int x = shown.left; x < shown.right; x++) if (with.getPixel(x, y) != without.getPixel(x, y)) differ++;
			}
			assertEquals("pen " + i + " drawn over the frame", 0, differ);
			Screens.tapInWindow(editor, pen);
			assertEquals("pen " + i + " picked", i, settings.getCurrentIndex());
			return;
		}
		fail("no pen of the palette over the frame");
	}

	//---------------------------------------------------------------- laser pointer
	/** The laser layer's drawing, or null when the layer is gone. */
	private Graphics laser() {
		Layer layer = editor.getViewport().getOverLayer2();
		return layer == null ? null : layer.getStage().getSprite().getGraphics();
	}

	private View laserButton() {
		return palletButton(editor.getWindow().getDecorView(), FxManagerDef.FxId.FXUIID_LASER_MODE);
	}

	private static final IntPredicate DARK = c -> Color.red(c) + Color.green(c) + Color.blue(c) < 150;
	private static final IntPredicate LIGHT = c -> Color.red(c) + Color.green(c) + Color.blue(c) > 600;

	/** The share of its placeholder's word (its dark or light pixels) that a tile of a tiny palette shows on the window. */
	private float wordShown(FxManagerDef.FxId tile, int placeholder, IntPredicate ink) {
		View button = palletButton(editor.getWindow().getDecorView(), tile);
		int[] at = new int[2];
		button.getLocationInWindow(at);
		Bitmap word = BitmapFactory.decodeResource(editor.getResources(), placeholder);
		return pixels(shot(editor), new Rect(at[0], at[1], at[0] + button.getWidth(), at[1] + button.getHeight()), ink)
				/ (float) pixels(word, new Rect(0, 0, word.getWidth(), word.getHeight()), ink);
	}

	/** The share of its placeholder's dark word that a mode bar button shows (above the pen's ink stripe). */
	private float modeWordShown(int id, int placeholder) {
		View button = editor.findViewById(id);
		int[] at = new int[2];
		button.getLocationInWindow(at);
		Bitmap word = BitmapFactory.decodeResource(editor.getResources(), placeholder);
		return pixels(shot(editor), new Rect(at[0], at[1], at[0] + button.getWidth(), at[1] + button.getHeight() * 3 / 4), DARK)
				/ (float) pixels(word, new Rect(0, 0, word.getWidth(), word.getHeight() * 3 / 4), c -> Color.alpha(c) > 128 && DARK.test(c));
	}

	/** The share of its placeholder's light word that a top bar button, its image stretched over it, shows on the window. */
	private float barWordShown(View button, int placeholder) {
		int[] at = new int[2];
		button.getLocationInWindow(at);
		Bitmap word = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(editor.getResources(), placeholder), button.getWidth(), button.getHeight(), true);
		return pixels(shot(editor), new Rect(at[0], at[1], at[0] + button.getWidth(), at[1] + button.getHeight()), LIGHT)
				/ (float) pixels(word, new Rect(0, 0, word.getWidth(), word.getHeight()), LIGHT);
	}

	/** The ground of a mode bar button on the window (by its top left corner). */
	private int modeGround(int id) {
		View button = editor.findViewById(id);
		int[] at = new int[2];
		button.getLocationInWindow(at);
		return shot(editor).getPixel(at[0] + 2, at[1] + 2);
	}

	/** A finger held on the page and moved right; returns what the laser layer shows before it lifts. */
	private RectF trace(float y) throws Exception {
		Viewport viewport = editor.getViewport();
		float w = viewport.getWidth(), h = viewport.getHeight();
		long down = SystemClock.uptimeMillis(), t = down;
		viewport.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, 0.3f * w, y * h, 0));
		for (int i = 1; i <= 10; i++) {
			t += 16;
			viewport.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, (0.3f + 0.03f * i) * w, y * h, 0));
			Thread.sleep(20);
		}
		idle();
		RectF shown = laser().getBounds() == null ? null : new RectF(laser().getBounds());
		viewport.dispatchTouchEvent(MotionEvent.obtain(down, t + 16, MotionEvent.ACTION_UP, 0.6f * w, y * h, 0));
		idle();
		return shown;
	}

	@Test
	public void laserPointerShowsWhileTouchingAndClearsAfter() throws Exception {
		// the note opens in view mode, its palette shown: the laser there
		waitFor("the view palette shown", () -> laserButton() != null && laserButton().isShown());
		// each tile shows its whole word inside its slot, the selected one too
		assertTrue("view reads", wordShown(FxManagerDef.FxId.FXUIID_VIEW_MODE, R.drawable.bar_hover_view_s, DARK) > 0.9f);
		// the mode bar's view button shows its word unstretched, on the selected ground
		float word = modeWordShown(R.id.editor_modebar_btn_view, R.drawable.bar_hover_view);
		assertTrue("view reads on the bar: " + word, 0.9f < word && word < 1.1f);
		assertNotEquals("view stands out", modeGround(R.id.editor_modebar_btn_pen), modeGround(R.id.editor_modebar_btn_view));
		tap(laserButton());
		assertEquals(NtNoteController.NoteMode.LASER, window.getMainSheet().getNoteMode());
		assertTrue("pointer reads", wordShown(FxManagerDef.FxId.FXUIID_LASER_MODE, R.drawable.bar_hover_pointer_s, DARK) > 0.9f);
		float zoom = editor.getViewport().getZoomScale();
		RectF shown = trace(0.3f);
		assertNotNull("the trace is drawn while the finger moves", shown);
		assertEquals("the default thickness", 10 / zoom, shown.height(), 1);
		waitFor("the trace faded", () -> laser().getBounds() == null);
		assertEquals("nothing written into the page", 0, strokes().size());

		// the selected laser button tapped again
		tap(laserButton());
		DialogFragment style = dialog(editor, "LaserPointerStyle");
		// its colour page's palette shows its arrows and bottles, the selected bottle standing out
		showImages(style.getDialog().findViewById(R.id.container), false, R.id.paletteLeftButton, R.id.paletteRightButton);
		showImages(style.getDialog().findViewById(R.id.container), true, R.id.bottle0, R.id.bottle1);
		tap(style.getDialog().findViewById(R.id.laserpointer_thickness));
		tap(style.getDialog().findViewById(R.id.preSize5));
		done(style);
		assertEquals(20f, NtUserDefaults.getInstance().getFloatValue("LaserPointerThickness", 0), 0.01f);
		assertEquals("the next trace is thicker", 20 / zoom, trace(0.5f).height(), 1);

		tap(editor.findViewById(R.id.editor_modebar_btn_pen));
		assertNull("the laser layer leaves with the laser", editor.getViewport().getOverLayer2());
		assertFalse(window.getMainSheet().getNoteMode() == NtNoteController.NoteMode.LASER);
		word = modeWordShown(R.id.editor_modebar_btn_pen, R.drawable.bar_hover_pen_std1);
		assertTrue("pen reads on the bar: " + word, 0.9f < word && word < 1.1f);
		assertNotEquals("pen stands out", modeGround(R.id.editor_modebar_btn_eraser), modeGround(R.id.editor_modebar_btn_pen));

		// the eraser palette's tiles read as well
		tap(editor.findViewById(R.id.editor_modebar_btn_eraser));
		assertTrue("clear reads", wordShown(FxManagerDef.FxId.FXUIID_ERASER_CLEAR_PAGE, R.drawable.hover_icon_eraser_clear, LIGHT) > 0.9f);
		// the bar's voice button opens the voice palette under it; rec starts a recording, the tiles turn to
		// stop and label, their words readable, and the button to its recording image; stop ends it, the
		// button turns back, and a second tap on the button closes the palette
		View voice = editor.findViewById(R.id.editor_commandbar_btn_voice);
		float idle = barWordShown(voice, R.drawable.bar_hover_voice);
		assertTrue("voice reads on the bar: " + idle, idle > 0.9f);
		tap(voice);
		tap(palletButton(editor.getWindow().getDecorView(), FxManagerDef.FxId.FXUIID_VC_PALLET_REC_STOP));
		waitFor("recording", () -> VcRecorder.getSharedInstance().getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.RECORDING);
		assertTrue("stop reads", wordShown(FxManagerDef.FxId.FXUIID_VC_PALLET_REC_STOP, R.drawable.hover_icon_voice_rec_stop, LIGHT) > 0.9f);
		assertTrue("label reads", wordShown(FxManagerDef.FxId.FXUIID_VC_PALLET_PLAY_PAUSE_INDEX, R.drawable.hover_icon_voice_add_label, c -> Color.red(c) + Color.green(c) + Color.blue(c) > 720) > 0.9f);
		assertTrue("recording reads on the bar", barWordShown(voice, R.drawable.bar_btn_voice_recording) > 0.9f);
		tap(palletButton(editor.getWindow().getDecorView(), FxManagerDef.FxId.FXUIID_VC_PALLET_REC_STOP));
		waitFor("stopped", () -> VcRecorder.getSharedInstance().getRecordingStatus() != VcRecorder.VC_RECORDING_STATUS.RECORDING);
		assertEquals("voice again on the bar", idle, barWordShown(voice, R.drawable.bar_hover_voice), 0.01f);
		tap(voice);
		assertNull("the palette closed", palletButton(editor.getWindow().getDecorView(), FxManagerDef.FxId.FXUIID_VC_PALLET_REC_STOP));
	}
}
