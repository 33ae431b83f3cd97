package com.zenvitec.noteanytime;

import static com.zenvitec.noteanytime.EditorTextAndImageTest.close;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.dialog;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.done;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.firstPaletteRow;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.idle;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.newNote;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.open;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.start;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.touchAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.zenvitec.cm.PointArray;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.common.UiAngleSlider;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.ui.flexible.FxPalletButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The editor's tool settings as a user changes them: the pen settings dialog (the selected pen
 * tapped again in the palette) changes the kind, width and colour of the next stroke; the shape
 * settings dialog (from the shape picker) those of the next shape; and the note's own dialogs
 * (note settings, paper size) open from the editor and apply what is chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorToolSettingsTest {
	private final NtEditorWindowController window = NtEditorWindowController.getInstance();
	private EditorActivity editor;

	@Before
	public void setUp() throws Exception {
		start();
		editor = open(newNote());
	}

	@After
	public void tearDown() throws Exception {
		if (editor != null) close(editor);
	}

	//---------------------------------------------------------------- helpers (also for EditorZoomAndLaserTest)

	/** A tap on a button (the app's composite buttons take it on an inner view). */
	static void tap(View view) throws Exception {
		View target = clickable(view);
		(target == null ? view : target).performClick();
		idle();
	}

	private static View clickable(View view) {
		if (view.hasOnClickListeners()) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View inner = clickable(((ViewGroup) view).getChildAt(i));
			if (inner != null) return inner;
		}
		return null;
	}

	static void touch(Viewport viewport, float... xy) throws Exception {
		float w = viewport.getWidth(), h = viewport.getHeight();
		long down = SystemClock.uptimeMillis(), t = down;
		viewport.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, xy[0] * w, xy[1] * h, 0));
		for (int p = 2; p < xy.length; p += 2) {
			for (int i = 1; i <= 10; i++) {
				float f = i / 10f;
				t += 16;
				viewport.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE,
						(xy[p - 2] + (xy[p] - xy[p - 2]) * f) * w, (xy[p - 1] + (xy[p + 1] - xy[p - 1]) * f) * h, 0));
			}
		}
		viewport.dispatchTouchEvent(MotionEvent.obtain(down, t + 16, MotionEvent.ACTION_UP, xy[xy.length - 2] * w, xy[xy.length - 1] * h, 0));
		idle();
	}

	/** A finger drawn through points given in pixels from a start point at fractions (fx, fy) of the viewport. */
	public static void touchFrom(Viewport viewport, float fx, float fy, float[] px) throws Exception {
		float[] xy = new float[px.length];
		for (int i = 0; i < px.length; i++) xy[i] = i % 2 == 0 ? fx + px[i] / viewport.getWidth() : fy + px[i] / viewport.getHeight();
		touch(viewport, xy);
	}

	static List<IModel> strokes(IModel page) {
		return find(page, new HashSet<Integer>(), new ArrayList<IModel>());
	}

	private static List<IModel> find(IModel model, Set<Integer> seen, List<IModel> out) {
		if (!seen.add(model.getModelID())) return out;
		if ("E".equals(model.getModelType())) out.add(model);
		for (String name : model.getAllPropertyNames()) {
			Object value = model.getPropertyAsObject(name);
			if (value instanceof IModel) find((IModel) value, seen, out);
		}
		for (IModel child : model.getChildModels()) find(child, seen, out);
		return out;
	}

	/** The palette button for a pen, eraser or mode, shown under root. */
	public static FxPalletButton palletButton(View root, FxManagerDef.FxId id) {
		if (root instanceof FxPalletButton && ((FxPalletButton) root).get_fxid() == id) return (FxPalletButton) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				FxPalletButton b = palletButton(((ViewGroup) root).getChildAt(i), id);
				if (b != null) return b;
			}
		}
		return null;
	}

	/** A tap in the first row of a colour palette, at a fraction of its width. */
	static void pickColour(DialogFragment dialog, float at) throws Exception {
		View palette = dialog.getDialog().findViewById(R.id.colorPalette);
		View row = firstPaletteRow(palette);
		touchAt(row, Math.min(row.getWidth(), palette.getWidth()) * at, row.getHeight() / 4f);
	}

	/**
	 * Each of the buttons under root that is not gone shows an image and is measured with room for it;
	 * with selected, one of them is selected and its image is not the others'.
	 */
	static void showImages(View root, boolean selected, int... ids) {
		Drawable.ConstantState on = null;
		List<Drawable.ConstantState> off = new ArrayList<Drawable.ConstantState>();
		for (int id : ids) {
			ImageView button = (ImageView) root.findViewById(id);
			String name = root.getResources().getResourceEntryName(id);
			assertNotNull(name + " shows no image", button.getDrawable());
			if (button.getVisibility() == View.GONE) continue;
			assertTrue(name + " has no room", button.getMeasuredWidth() > 0 && button.getMeasuredHeight() > 0);
			if (button.isSelected()) on = button.getDrawable().getCurrent().getConstantState();
			else off.add(button.getDrawable().getCurrent().getConstantState());
		}
		if (!selected) return;
		assertNotNull("none selected", on);
		for (Drawable.ConstantState other : off) assertNotSame("the selected one looks like the others", on, other);
	}

	/** The indexes of the radio group's buttons that show checked. */
	static List<Integer> checked(View group) {
		List<Integer> on = new ArrayList<Integer>();
		for (int i = 0; i < ((ViewGroup) group).getChildCount(); i++) {
			if (((com.zenvitec.ui.common.UiRadioButton) ((ViewGroup) group).getChildAt(i)).isChecked()) on.add(i);
		}
		return on;
	}

	/** The selected pen tapped in the palette shown with its mode: its settings. */
	private DialogFragment penSettings(NtPenSettings pens) throws Exception {
		palletButton(editor.getWindow().getDecorView(), FxManagerDef.FxId.values()[FxManagerDef.FxId.FXUIID_PEN_INDEX0.ordinal() + pens.getCurrentIndex()]).performClick();
		idle();
		return dialog(editor, "PenSettings");
	}

	/** The pen style model ("S") a stroke element was drawn with. */
	private static IModel style(IModel stroke) {
		return stroke.getPropertyAsModel("p");
	}

	/** A style's line colour (kept as a hex string; none is black). */
	private static int colour(IModel style) {
		return style.getPropertyAsString("C") == null ? 0 : Integer.parseInt(style.getPropertyAsString("C"), 16);
	}

	private List<IModel> strokes() {
		return strokes(window.getMainSheet().getCurrentPage().getModel());
	}

	/** A long press on the page opens its menu; the shape picker is chosen from it. */
	private DialogFragment shapePicker(float x, float y) throws Exception {
		Viewport viewport = editor.getViewport();
		long t = SystemClock.uptimeMillis();
		viewport.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * viewport.getWidth(), y * viewport.getHeight(), 0));
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		viewport.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x * viewport.getWidth(), y * viewport.getHeight(), 0));
		idle();
		List<com.zenvitec.ui.CustomMenuView.MenuItemView> items = new ArrayList<com.zenvitec.ui.CustomMenuView.MenuItemView>();
		Screens.menuItems(editor.getWindow().getDecorView(), items);
		for (com.zenvitec.ui.CustomMenuView.MenuItemView item : items) {
			if (item.GetMenuItem() != null && NtCommand.CMD_PUTIN_SHAPE.equals(item.GetMenuItem().get_command())) {
				touchAt(item, 1, 1);
				return dialog(editor, "ShapeList");
			}
		}
		throw new AssertionError("no shape entry in the page's menu");
	}

	/** The picker's first cell (a rectangle). */
	private void pickRectangle(DialogFragment picker) throws Exception {
		android.content.res.Resources res = editor.getResources();
		int cell = res.getDimensionPixelSize(R.dimen.ShapeListCellWidth) + res.getDimensionPixelSize(R.dimen.ShapeListCellHorzSpacing);
		View shapes = ((ViewGroup) picker.getDialog().findViewById(R.id.shapeList)).getChildAt(0);
		touchAt(shapes, res.getDimensionPixelSize(R.dimen.ShapeListSideMargin) + cell / 3f, res.getDimensionPixelSize(R.dimen.ShapeListTopMargin) + cell / 3f);
	}

	//---------------------------------------------------------------- jobs
	@Test
	public void penSettingsChangeTheNextStroke() throws Exception {
		Viewport viewport = editor.getViewport();
		tap(editor.findViewById(R.id.editor_modebar_btn_pen));
		touch(viewport, 0.3f, 0.3f, 0.6f, 0.4f);
		IModel before = style(strokes().get(0));

		// the selected pen tapped in the palette shown with its mode, its settings
		NtPenSettings pens = (NtPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
		DialogFragment settings = penSettings(pens);
		// the pen types, the palette's arrows and its page bottles show their images, the selected ones standing out
		View shown = settings.getDialog().findViewById(R.id.control_dialog);
		showImages(shown, true, R.id.pentypeStd1, R.id.pentypeMrk1, R.id.pentypeCal1, R.id.pentypeFnt1, R.id.pentypeBrs1);
		showImages(shown, false, R.id.paletteLeftButton, R.id.paletteRightButton);
		showImages(shown, true, R.id.bottle0, R.id.bottle1, R.id.bottle2, R.id.bottle3, R.id.bottle4);
		tap(settings.getDialog().findViewById(R.id.pentypeMrk1));
		// no calligraphy row for a pen that is not the calligraphy pen
		assertFalse("no calligraphy row", settings.getDialog().findViewById(R.id.radiogroup_pen_calligraphy).isShown()
				|| settings.getDialog().findViewById(R.id.radiogroup_pen_calligraphy_lite).isShown());
		tap(settings.getDialog().findViewById(R.id.penWeight4));
		pickColour(settings, 0.7f);
		done(settings);
		assertEquals("markerpen", pens.getPenAt(pens.getCurrentIndex()).getType());

		touch(viewport, 0.3f, 0.6f, 0.6f, 0.7f);
		List<IModel> drawn = strokes();
		assertEquals(2, drawn.size());
		// the new stroke is the lower one
		IModel after = style(drawn.get(0).getPropertyAsPointArray("P").get(0).y > drawn.get(1).getPropertyAsPointArray("P").get(0).y ? drawn.get(0) : drawn.get(1));
		assertEquals("the first stroke keeps its style", 0.6, before.getPropertyAsDouble("W", 0), 0.01);
		assertEquals("width", pens.getPenAt(pens.getCurrentIndex()).getLineWidth(), after.getPropertyAsDouble("W", 0), 0.01);
		assertTrue("wider", after.getPropertyAsDouble("W", 0) > 3 * before.getPropertyAsDouble("W", 0));
		assertEquals("colour", pens.getPenAt(pens.getCurrentIndex()).getLineColor() & 0xffffff, colour(after));
		assertNotEquals("a colour, not black", 0, colour(after));
		assertTrue("a marker is translucent", after.getPropertyAsDouble("A", 1) < 1);

		// the calligraphy pen's B, tapped, shows chosen and gives its pen; the dialog opens on it again
		settings = penSettings(pens);
		tap(settings.getDialog().findViewById(R.id.pentypeCal1));
		// one calligraphy row shows, the one whose B below gives the pen
		View calligraphy = settings.getDialog().findViewById(R.id.radiogroup_pen_calligraphy);
		View lite = settings.getDialog().findViewById(R.id.radiogroup_pen_calligraphy_lite);
		assertTrue("one calligraphy row", calligraphy.isShown() != lite.isShown());
		if (!calligraphy.isShown()) calligraphy = lite;
		assertEquals("A shown chosen", Arrays.asList(0), checked(calligraphy));
		tap(((ViewGroup) calligraphy).getChildAt(1));
		assertEquals("B shown chosen", Arrays.asList(1), checked(calligraphy));
		done(settings);
		assertEquals("com.zenvitec.pen.builtin.calligraphy2", pens.getPenAt(pens.getCurrentIndex()).getPenId());
		settings = penSettings(pens);
		assertEquals("B shown chosen on opening", Arrays.asList(1), checked(settings.getDialog().findViewById(calligraphy.getId())));
		// the standard pen's Dash, tapped, gives the dashed pen to the next stroke
		tap(settings.getDialog().findViewById(R.id.pentypeStd1));
		View standard = settings.getDialog().findViewById(R.id.radiogroup_pen_standard);
		assertEquals("Mapping shown chosen", Arrays.asList(0), checked(standard));
		tap(((ViewGroup) standard).getChildAt(1));
		assertEquals("Dash shown chosen", Arrays.asList(1), checked(standard));
		done(settings);
		assertEquals("com.zenvitec.pen.builtin.standard2", pens.getPenAt(pens.getCurrentIndex()).getPenId());
		touch(viewport, 0.3f, 0.8f, 0.6f, 0.85f);
		IModel dashed = null;
		for (IModel stroke : strokes()) if (dashed == null || stroke.getPropertyAsPointArray("P").get(0).y > dashed.getPropertyAsPointArray("P").get(0).y) dashed = stroke;
		assertNotNull("the next stroke is dashed", style(dashed).getPropertyAsObject("d"));
	}

	@Test
	public void penSettingsWidgetsKeepTheirOwnBehaviour() throws Exception {
		// a bottle given a click listener of its own is still chosen when tapped, and the listener runs
		tap(editor.findViewById(R.id.editor_modebar_btn_pen));
		DialogFragment settings = penSettings((NtPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtPenSettings"));
		View bottle = settings.getDialog().findViewById(R.id.bottle2);
		final int[] clicks = {0};
		bottle.setOnClickListener(v -> clicks[0]++);
		tap(bottle);
		assertEquals(1, clicks[0]);
		assertTrue("chosen", bottle.isSelected());
		done(settings);
		// the angle slider's labels take the font size that its layout gives
		UiAngleSlider slider = new UiAngleSlider(editor, Robolectric.buildAttributeSet().addAttribute(R.attr.font_size, "20").build());
		Field size = UiAngleSlider.class.getDeclaredField("mFontSizePx");
		size.setAccessible(true);
		assertEquals((int) (20 * editor.getResources().getDisplayMetrics().density), size.getInt(slider));
	}

	@Test
	public void shapeSettingsChangeTheNextShape() throws Exception {
		tap(editor.findViewById(R.id.editor_modebar_btn_select));
		pickRectangle(shapePicker(0.3f, 0.4f));
		DialogFragment picker = shapePicker(0.6f, 0.4f);
		tap(picker.getDialog().findViewById(R.id.dlg_shapesettings));
		DialogFragment settings = dialog(editor, "SapeSettings");
		tap(settings.getDialog().findViewById(R.id.button_thickness));
		tap(settings.getDialog().findViewById(R.id.penWeight4));
		tap(settings.getDialog().findViewById(R.id.button_inkcolor));
		pickColour(settings, 0.7f);
		// the line's and the fill's palettes show their arrows and bottles, the selected bottle standing out
		View shown = settings.getDialog().findViewById(R.id.control_dialog);
		showImages(shown, false, R.id.paletteLeftButton, R.id.paletteRightButton);
		showImages(shown, true, R.id.bottle0, R.id.bottle1, R.id.bottle2, R.id.bottle3, R.id.bottle4);
		View lineOrFill = settings.getDialog().findViewById(R.id.radiogroup_shape_setting);
		assertEquals("Line shown chosen", Arrays.asList(0), checked(lineOrFill));
		assertEquals("Mapping shown chosen", Arrays.asList(0), checked(settings.getDialog().findViewById(R.id.radiogroup_pen_standard)));
		tap(((ViewGroup) lineOrFill).getChildAt(1));
		// Fill shows the fill page and its switch, which turns the fill on
		assertEquals("Fill shown chosen", Arrays.asList(1), checked(lineOrFill));
		assertTrue("the fill page", settings.getDialog().findViewById(R.id.style_fill).isShown() && !settings.getDialog().findViewById(R.id.style_line).isShown());
		tap(settings.getDialog().findViewById(R.id.button_shape_fill));
		assertTrue("fill on", settings.getDialog().findViewById(R.id.button_shape_fill).isSelected());
		tap(settings.getDialog().findViewById(R.id.button_inkcolor_fill));
		showImages(shown, false, R.id.paletteLeftButton_fill, R.id.paletteRightButton_fill);
		showImages(shown, true, R.id.bottle0_fill, R.id.bottle1_fill, R.id.bottle2_fill);
		tap(((ViewGroup) settings.getDialog().findViewById(R.id.radiogroup_shape_setting)).getChildAt(0));
		tap(settings.getDialog().findViewById(R.id.dlg_left_button));	// back to the picker: the settings are kept
		pickRectangle(picker);

		List<IModel> shapes = strokes();
		assertEquals(2, shapes.size());
		IModel first = shapes.get(0).getPropertyAsDouble("X", 0) < shapes.get(1).getPropertyAsDouble("X", 0) ? shapes.get(0) : shapes.get(1);
		IModel second = first == shapes.get(0) ? shapes.get(1) : shapes.get(0);
		for (IModel shape : shapes) assertEquals("a rectangle", 2, shape.getPropertyAsInt("t", -1));
		NtUserDefaults ud = NtUserDefaults.getInstance();
		assertEquals("width", ud.getFloatValue("ShapeLineWidth", 0), style(second).getPropertyAsDouble("W", 0), 0.01);
		assertTrue("wider", style(second).getPropertyAsDouble("W", 0) > style(first).getPropertyAsDouble("W", 0));
		assertNotEquals("coloured", colour(style(first)), colour(style(second)));
		assertEquals("the fill switched on fills the next shape", 1, style(second).getPropertyAsInt("ft", 0));

		// the next picker starts from the saved settings
		pickRectangle(shapePicker(0.45f, 0.7f));
		IModel third = null;
		for (IModel shape : strokes()) if (shape.getModelID() != first.getModelID() && shape.getModelID() != second.getModelID()) third = shape;
		assertEquals(style(second).getPropertyAsDouble("W", 0), style(third).getPropertyAsDouble("W", 0), 0.01);
	}

	@Test
	public void noteSettingsAndPaperSizeOpenFromTheEditorAndApply() throws Exception {
		window.getCommandManager().execCommand(NtCommand.CMD_DOCUMENT_SETTING2, null);
		DialogFragment note = dialog(editor, "DocumentSettings2");
		assertTrue("no Title Rule in Note Settings", !note.getDialog().findViewById(R.id.titleRuleBtn).isShown());
		((EditText) note.getDialog().findViewById(R.id.dlg_doc_set2_txt_title)).setText("Renamed");
		done(note);
		assertEquals("Renamed", window.getDocument().getDocumentTitle());

		NtPageController page = window.getMainSheet().getCurrentPage();
		float width = page.getPaperWidth(), height = page.getPaperHeight();
		window.getCommandManager().execCommand(NtCommand.CMD_PAPER_SIZE_SETTING, null);
		done(dialog(editor, "PaperSelect"));
		assertEquals("Done alone keeps the size", width, window.getMainSheet().getCurrentPage().getPaperWidth(), 0.01);
		window.getCommandManager().execCommand(NtCommand.CMD_PAPER_SIZE_SETTING, null);
		DialogFragment paper = dialog(editor, "PaperSelect");
		tap(paper.getDialog().findViewById(R.id.editor_dlg_paperselect_btn_3));
		done(paper);
		page = window.getMainSheet().getCurrentPage();
		assertTrue("another size: " + page.getPaperWidth() + "x" + page.getPaperHeight(), page.getPaperWidth() != width || page.getPaperHeight() != height);
		window.getCommandManager().execCommand(NtCommand.CMD_UNDO, null);
		idle();
		assertEquals(width, window.getMainSheet().getCurrentPage().getPaperWidth(), 0.01);
	}

	@Test
	public void noteTagsNarrowedByASearchShowAllAgainAfterANewTag() throws Exception {
		com.zenvitec.dm.DmDocumentManager dm = com.zenvitec.dm.DmDocumentManager.getInstance();
		dm.createTag(com.zenvitec.td.manager.bean.TdTagInfoBean.beanWithTagNameAndColor("Alpha", 0), true);
		dm.createTag(com.zenvitec.td.manager.bean.TdTagInfoBean.beanWithTagNameAndColor("Beta", 1), true);
		window.getCommandManager().execCommand(NtCommand.CMD_DOCUMENT_SETTING2, null);
		DialogFragment note = dialog(editor, "DocumentSettings2");
		tap(note.getDialog().findViewById(R.id.dlg_doc_set2_btn_tag));
		DialogFragment tags = dialog(editor, com.zenvitec.ui.dialog.DocumentInfoTagList.class.getName());
		EditText search = (EditText) tags.getDialog().findViewById(R.id.Tag_SearchText);
		search.setText("alp");
		idle();
		// a new tag made while the search shows Alpha alone
		tap(tags.getDialog().findViewById(R.id.dlg_docinfo_new_tag_btn));
		DialogFragment entry = dialog(editor, "EntryTag");
		((EditText) entry.getDialog().findViewById(R.id.EntryTag_EditText)).setText("Gamma");
		done(entry);
		// the search cleared, every tag shows again and Beta, hidden while the tag was made, can be chosen
		search.setText("");
		idle();
		android.widget.ListView list = (android.widget.ListView) tags.getDialog().findViewById(R.id.dlg_docinfo_tag_list_view);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			shown.add(((android.widget.TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(1)).getText().toString());
		}
		assertTrue("all tags shown: " + shown, shown.containsAll(Arrays.asList("Alpha", "Beta", "Gamma")));
		int beta = shown.indexOf("Beta");
		list.performItemClick(list.getChildAt(beta), list.getFirstVisiblePosition() + beta, 0);
		done(tags);
		done(note);
		assertEquals(Arrays.asList((Object) "Beta"), window.getDocument().getDocumentTags());
	}

	@Test
	public void textSizeSetToTheDefaultStaysTheDefaultWhenTheDefaultIsFractional() throws Exception {
		// a text unit whose default size is 10.5 points, with 12 points set, is set back to the default
		com.zenvitec.ui.dialog.TextSize size = new com.zenvitec.ui.dialog.TextSize(12f, true, 10.5f);
		size.show(editor.getFragmentManager(), "TextSize");
		done(dialog(editor, "TextSize"));
		assertTrue("the text goes back to the default size", size.isToDefault());
	}

	@Test
	public void calligraphyAndFountainStrokesEndWhereThePenIsLifted() throws Exception {
		Viewport viewport = editor.getViewport();
		tap(editor.findViewById(R.id.editor_modebar_btn_pen));
		touch(viewport, 0.3f, 0.3f, 0.6f, 0.3f);
		PointArray line = strokes().get(0).getPropertyAsPointArray("P");
		NtPenSettings pens = (NtPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
		// the same line, lower down, with the calligraphy pen and then the fountain pen
		float y = 0.5f;
		for (int pen : new int[] {R.id.pentypeCal1, R.id.pentypeFnt1}) {
			Set<Integer> before = new HashSet<Integer>();
			for (IModel stroke : strokes()) before.add(stroke.getModelID());
			DialogFragment settings = penSettings(pens);
			tap(settings.getDialog().findViewById(pen));
			done(settings);
			touch(viewport, 0.3f, y, 0.6f, y);
			y += 0.2f;
			IModel drawn = null;
			for (IModel stroke : strokes()) if (!before.contains(stroke.getModelID())) drawn = stroke;
			PointArray points = drawn.getPropertyAsPointArray("P");
			String name = editor.getResources().getResourceEntryName(pen);
			assertEquals(name + " starts where the pen went down", line.get(0).x, points.get(0).x, 1);
			assertEquals(name + " ends where it was lifted", line.get(line.size() - 1).x, points.get(points.size() - 1).x, 1);
		}
	}
}
