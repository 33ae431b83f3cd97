package com.zenvitec.noteanytime;

import static com.zenvitec.noteanytime.EditorTextAndImageTest.touchAt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenvitec.cm.CmMimeType;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.dm.impl.contents.DmDocumentThumbnailsCacheManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.stubs.server.StubHttp;
import com.zenvitec.td.manager.TdFolderManager;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.ImportActivity;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.DetailNormalTagView;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.cabinet.NoteListViewActivity;
import com.zenvitec.ui.cabinet.TreeAdapter;
import com.zenvitec.ui.dialog.DocumentPassword;
import com.zenvitec.ui.library.note.LibraryNoteViewDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The cabinet screen (tablet: folder tree and note list) as a user works it: the first start leads
 * through its questions and the start guide to the cabinet, a new note opens the editor, folders
 * are made, renamed and deleted, a note and a folder are dragged into a folder, a note is moved with
 * its More menu, a note is deleted and restored from the trash, the list is sorted and searched, and
 * its three modes switch, a note tapped in multi-select showing its check; on a phone the folder tree
 * shows whole names, the note list's bar the tablet bar's buttons, its + menu its captions, and the
 * list shows a folder made in it; a note given a password shows the lock and asks for it when tapped.
 *
 * The tests share one process, as the app's statics do, so each works in a folder of its own: the
 * notes earlier tests left behind belong to their own data directories.
 */
// The + menu's captions are read from the drawn window, which needs the host's native graphics.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class CabinetScreenTest {
	private static int s_serial = 0;

	private ActivityController<MainActivity> main;
	private MainActivity activity;
	private DmDocumentManager dm;

	/** The cabinet as the start opens it, on a tablet, showing the top of the local cabinet. */
	private void startCabinet() throws Exception {
		RuntimeEnvironment.setQualifiers("xlarge-land");
		Screens.installed();
		activity = (main = Robolectric.buildActivity(MainActivity.class).setup()).get();
		dm = DmDocumentManager.getInstance();
		open(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
	}

	//---------------------------------------------------------------- helpers
	private static void idle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));	// the layout passes wait for the next frame
			Thread.sleep(20);
		}
	}

	private static String unique(String name) {
		return name + (++s_serial);
	}

	private FolderTreeViewFragment tree() {
		return (FolderTreeViewFragment) activity.getFragmentManager().findFragmentById(R.id.folder_tree_view_fragmnet);
	}

	/** A tap on a folder in the tree. */
	private void open(CabinetTreeItem folder) throws Exception {
		tree().setSelectedFolder(folder);
		activity.onFolderItemClick(folder);
		idle();
	}

	/** A note in the folder on display, with its title and the tags given. */
	private String newNote(String title, String... tags) throws Exception {
		ArrayList<Object> all = FolderTreeViewFragment.getCurrentFolder().getTagsObject();
		all.addAll(Arrays.asList((Object[]) tags));
		IDmDocumentEditor editor = dm.openNewDocument(all, CmMimeType.MIMETYPE_MODEL_ATDOC);
		String docId = editor.getDocumentID();
		dm.closeDocument(editor, DmDocumentManagerCloseMode.Save);
		DmDocumentMetaData info = dm.getDocumentInfo(docId);
		info.setTitle(title);
		dm.updateDocumentInfo(info);
		activity.reloadAllView();
		idle();
		return docId;
	}

	private View noteList() {
		return MainActivity.getNoteListViewFragment(activity).getView();
	}

	/** The visible texts under a view, in screen order. */
	private static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view == null || view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/** The first view of the class under the view. */
	private static <T extends View> T find(View view, Class<T> cls) {
		if (cls.isInstance(view)) return cls.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), cls);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The grid on display. */
	private GridView grid() {
		for (int id : new int[]{R.id.cabinet_normal_view, R.id.cabinet_detail_view, R.id.cabinet_simple_view}) {
			View v = noteList().findViewById(id);
			if (v.getVisibility() == View.VISIBLE) return (GridView) v;
		}
		throw new AssertionError("no note grid shown");
	}

	private View itemShowing(String text) {
		GridView grid = grid();
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (texts(grid.getChildAt(i)).contains(text)) return grid.getChildAt(i);
		}
		throw new AssertionError("no item shows " + text + " in " + texts(grid));
	}

	private void longPress(String text) throws Exception {
		GridView grid = grid();
		View item = itemShowing(text);
		int pos = grid.getFirstVisiblePosition() + grid.indexOfChild(item);
		if (grid.getOnItemLongClickListener() != null) {
			grid.getOnItemLongClickListener().onItemLongClick(grid, item, pos, pos);
		} else {
			// 通常表示：サムネイルを長押しして離す（ノートはサムネイル表示のあとメニュー）
			View thumb = longClickable(item);
			thumb.performLongClick();
			long t = SystemClock.uptimeMillis();
			thumb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		}
		idle();
	}

	private static View longClickable(View view) {
		if (view.isLongClickable()) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = longClickable(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/** A finger put on the thumbnail of the item showing from, moved onto the item showing to, and lifted there. */
	private void drag(String from, String to) throws Exception {
		GridView grid = grid();
		int[] origin = new int[2];
		grid.getLocationOnScreen(origin);
		int[] a = centre(itemShowing(from).findViewById(R.id.thumbnail));
		int[] b = centre(itemShowing(to));
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, a[0], a[1], origin));
		grid.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, a[0], a[1] + 60, origin));	// past the touch slop: the grid takes the drag over
		grid.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, b[0], b[1], origin));
		grid.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, b[0], b[1], origin));
		idle();
	}

	private static int[] centre(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return new int[]{at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
	}

	// 画面座標のイベントを、グリッドの中の座標にして渡す
	private static MotionEvent touch(long t, int action, int x, int y, int[] origin) {
		MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
		event.offsetLocation(-origin[0], -origin[1]);
		return event;
	}

	/** A tap on the shown menu entry whose command has the name. */
	private void choose(String command) throws Exception {
		List<CustomMenuView.MenuItemView> items = new ArrayList<CustomMenuView.MenuItemView>();
		Screens.menuItems(activity.findViewById(R.id.CustomMenuView), items);
		for (CustomMenuView.MenuItemView item : items) {
			if (item.GetMenuItem() != null && String.valueOf(item.GetMenuItem().get_command()).equals(command)) {
				press(item);
				return;
			}
		}
		throw new AssertionError("no menu entry " + command);
	}

	/** A finger down and up on the view (for views that act on touches, not clicks). */
	private void press(View view) throws Exception {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	private void tap(View view) throws Exception {
		view.performClick();
		idle();
	}

	@SuppressWarnings("unchecked")
	private <T extends DialogFragment> T dialog(Class<T> cls) {
		for (Fragment f : activity.getFragmentManager().getFragments()) {
			if (cls.isInstance(f)) return (T) f;
		}
		throw new AssertionError("no " + cls.getSimpleName() + " shown");
	}

	private void done(DialogFragment dlg) throws Exception {
		tap(clickable(dlg.getDialog().findViewById(R.id.dlg_right_button)));	// UiButtonHeader takes taps on its inner button
	}

	private static View clickable(View view) {
		if (view.hasOnClickListeners()) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = clickable(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The view that takes the taps on the view: itself or the nearest parent with a click listener. */
	private static View taker(View view) {
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
		return view;
	}

	private void answerYes() throws Exception {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** A folder made with the + menu in the folder on display; the new folder opens. */
	private CabinetTreeItem makeFolder(String name) throws Exception {
		tap(activity.findViewById(R.id.cabinet_commandbar_btn_addmenu));
		choose(NtCommand.CMD_CABINET_MAKE_FOLDER.toString());
		com.zenvitec.ui.dialog.CreateFolder dlg = dialog(com.zenvitec.ui.dialog.CreateFolder.class);
		((EditText) dlg.getDialog().findViewById(R.id.CreateFolder_EditText)).setText(name);
		done(dlg);
		CabinetTreeItem folder = FolderTreeViewFragment.getCurrentFolder();
		assertEquals(name, folder.getTagId());
		return folder;
	}

	/** A folder of the test's own at the top of the cabinet, open. */
	private CabinetTreeItem desk() throws Exception {
		startCabinet();
		return makeFolder(unique("Desk"));
	}

	//---------------------------------------------------------------- jobs
	@Test
	public void firstStartAsksItsQuestionsThenShowsTheCabinetWithTheDefaultFolders() throws Exception {
		RuntimeEnvironment.setQualifiers("xlarge-land");
		Screens.newInstall();
		for (Map.Entry<String, String> e : StubHttp.startAll(new File("target/cabinet-test-servers")).entrySet()) {
			NtUserDefaults.getInstance().setValue(e.getKey(), e.getValue());	// the stand-in servers, as Launch starts them
		}
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// another background task runs until the start has set up: closing the last note waits its turn
		final CountDownLatch busy = new CountDownLatch(1);
		CmTaskManager.getInstance().ensureRunOnBackground(() -> { try { busy.await(30, TimeUnit.SECONDS); } catch (InterruptedException e) { } }, null, null);
		Activity startup = Robolectric.buildActivity(StartupActivity.class, launcher).setup().get();

		// The user answers what the start asks: no sign-in now, the samples later.
		Intent next = null;
		for (int i = 0, settled = 0; i < 400 && next == null; i++) {
			idle();
			if (!NtStartup.isNeedDisplayStartupActivity() && ++settled == 3) busy.countDown();
			for (Dialog shown : ShadowDialog.getShownDialogs()) {
				if (!shown.isShowing()) continue;
				if (shown instanceof AlertDialog && ((AlertDialog) shown).getButton(DialogInterface.BUTTON_NEGATIVE) != null
						&& startup.getString(R.string.Download_Msg_Later).equals(((AlertDialog) shown).getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString())) {
					((AlertDialog) shown).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
				} else {
					TextView cancel = shows(shown.getWindow().getDecorView(), startup.getString(R.string.MMJID_SIGNIN_DLG_CANCEL_BTN));
					if (cancel != null) taker(cancel).performClick();
				}
			}
			next = shadowOf(startup).getNextStartedActivity();
		}
		assertNotNull("the start leads on", next);
		// a new install opens its start guide, installed from the assets; the user leaves it for the cabinet
		assertEquals(EditorActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("startGuide", next.getStringExtra("command"));
		assertEquals("Start Guide", DmDocumentManager.getInstance().getDocumentInfo(next.getStringExtra("docid")).getTitle());
		EditorActivity guide = Robolectric.buildActivity(EditorActivity.class, next).setup().get();
		EditorTextAndImageTest.waitFor("the guide open", () -> NtEditorWindowController.getInstance().isNotePrepared());
		EditorTextAndImageTest.close(guide);
		next = shadowOf(guide).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		idle();
		@SuppressWarnings("unchecked")
		TreeAdapter<CabinetTreeItem> folders = (TreeAdapter<CabinetTreeItem>) tree()._treeView.getAdapter();
		List<CabinetTreeItem> top = new ArrayList<CabinetTreeItem>();
		for (int i = 0; i < folders.getCount(); i++) {
			if (folders.getItem(i).getParent() == null) top.add(folders.getItem(i));
		}
		List<CabinetTreeItem> defaults = Arrays.asList(FolderTreeViewFragment.ALL_NOTE_FOLDER_INFO, FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO,
				FolderTreeViewFragment.TEMPLATE_FOLDER_INFO, FolderTreeViewFragment.RECYCYLE_BIN_FOLDER_INFO);
		top.retainAll(defaults);	// after other tests in this process the shared drives they joined show too
		assertEquals(defaults, top);
		assertTrue(texts(tree().getView()).containsAll(Arrays.asList(activity.getString(R.string.Cabinet_All), activity.getString(R.string.Cabinet_Root),
				activity.getString(R.string.Cabinet_NoteTemplate_Title), activity.getString(R.string.Cabinet_RecycleBin))));
	}

	@Test
	public void newNoteFromATemplateStartsTheEditor() throws Exception {
		CabinetTreeItem desk = desk();
		// the sheets the start sets up from init/library
		assertTrue(LbLibrarySheetTemplateManager.getInstance().setupSystemSheetTemplate(false));
		tap(activity.findViewById(R.id.cabinet_commandbar_btn_addmenu));
		choose(NtCommand.CMD_NEW_DOCUMENT.toString());
		LibraryNoteViewDialog library = dialog(LibraryNoteViewDialog.class);
		Map<String, Object> part = firstPart(LbLibrarySheetTemplateManager.getInstance().loadPageDataArray());
		assertNotNull("the library has sheets", part);
		library.selectPart(part);
		idle();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditorActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("copyFromTemplate", started.getStringExtra("command"));
		assertEquals(part.get("entityId"), started.getStringExtra("docid"));

		// renamed in Note Settings before its first save, the new note stays in its folder
		Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = false;
		EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, started).setup().get();
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		EditorTextAndImageTest.waitFor("note prepared", () -> window.isNotePrepared());
		String docId = window.getDocumentID();
		window.getCommandManager().execCommand(NtCommand.CMD_DOCUMENT_SETTING2, null);
		DialogFragment settings = EditorTextAndImageTest.dialog(editor, "DocumentSettings2");
		((EditText) settings.getDialog().findViewById(R.id.dlg_doc_set2_txt_title)).setText("Agenda");
		EditorTextAndImageTest.done(settings);
		EditorTextAndImageTest.close(editor);
		assertTrue(dm.existsDocumentInFolder(docId, desk.getAbsPath()));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> firstPart(Object data) {
		if (data instanceof Map) {
			if (((Map<String, Object>) data).get("entityId") instanceof String) return (Map<String, Object>) data;
			data = ((Map<String, Object>) data).values();
		}
		if (data instanceof Iterable) {
			for (Object o : (Iterable<Object>) data) {
				Map<String, Object> part = firstPart(o);
				if (part != null) return part;
			}
		}
		return null;
	}

	@Test
	public void folderIsMadeRenamedAndDeleted() throws Exception {
		CabinetTreeItem desk = desk();
		String work = unique("Work"), projects = unique("Projects");
		makeFolder(work);
		assertTrue(TdFolderManager.getInstance().existsFolder(desk.getAbsPath() + work));
		// two deep, the path bar shows the cabinet and both folders, each label drawn whole inside the bar
		View path = activity.findViewById(R.id.cabinet_folder_path_view);
		assertEquals(Arrays.asList(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO.getTagId() + " ＞ ", desk.getTagId(), work), texts(path));
		Rect bar = new Rect(), label = new Rect();
		assertTrue(path.getGlobalVisibleRect(bar));
		for (String name : new String[]{desk.getTagId(), work}) {
			View shown = Screens.showing(path, name);
			assertTrue(name + " drawn: " + label + " in " + bar, shown.getGlobalVisibleRect(label) && label.height() == shown.getHeight() && shown.getHeight() > 0 && bar.contains(label));
		}
		// a tap on the first label opens that folder
		int[] at = centre(Screens.showing(path, desk.getTagId())), barAt = new int[2];
		path.getLocationOnScreen(barAt);
		touchAt(path, at[0] - barAt[0], at[1] - barAt[1]);
		assertEquals(desk.getAbsPath(), FolderTreeViewFragment.getCurrentFolder().getAbsPath());
		open(desk);
		assertTrue(texts(noteList()).contains(work));
		// a second folder of that name is refused with a message that says the name is taken
		// (a message left from the start, about an earlier test's folder, would hide it)
		com.zenvitec.ui.dialog.UiAlertDialog.dismissAllDialogs();
		tap(activity.findViewById(R.id.cabinet_commandbar_btn_addmenu));
		choose(NtCommand.CMD_CABINET_MAKE_FOLDER.toString());
		com.zenvitec.ui.dialog.CreateFolder again = dialog(com.zenvitec.ui.dialog.CreateFolder.class);
		((EditText) again.getDialog().findViewById(R.id.CreateFolder_EditText)).setText(work);
		done(again);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("already"));
		answerYes();
		again.dismiss();
		idle();
		assertEquals(1, Collections.frequency(texts(noteList()), work));

		// 名前の変更はタグの編集で：タグ一覧で絞り込み、タグをタップして名前を入れ直す
		tap(activity.findViewById(R.id.cabinet_anytime_button));
		choose(NtCommand.CMD_CABINET_TAG_EDIT.toString());
		com.zenvitec.ui.dialog.TagList tagList = dialog(com.zenvitec.ui.dialog.TagList.class);
		((EditText) tagList.getDialog().findViewById(R.id.Tag_SearchText)).setText(work);
		idle();
		ListView tags = (ListView) tagList.getDialog().findViewById(R.id.cabinet_tag_list_view);
		assertEquals(1, tags.getAdapter().getCount());
		// the tag's name is drawn whole in its row: a positive text size below the label's top padding, the label inside the row
		DetailNormalTagView tag = find(tags.getChildAt(0), DetailNormalTagView.class);
		Field layout = DetailNormalTagView.class.getDeclaredField("_layout");
		layout.setAccessible(true);
		Layout name = (Layout) layout.get(tag);
		float size = name.getPaint().getTextSize();
		Rect row = new Rect(), shown = new Rect();
		assertTrue(name.getText() + " at " + size + "px", work.equals(name.getText().toString()) && size > 0 && tag.getPaddingTop() + size <= tag.getHeight()
				&& tags.getChildAt(0).getGlobalVisibleRect(row) && tag.getGlobalVisibleRect(shown) && shown.height() == tag.getHeight() && row.contains(shown));
		tap(tag);	// a tap on the tag label opens its editor
		com.zenvitec.ui.dialog.EntryTag entry = dialog(com.zenvitec.ui.dialog.EntryTag.class);
		((EditText) entry.getDialog().findViewById(R.id.EntryTag_EditText)).setText(projects);
		done(entry);
		done(tagList);
		assertTrue(TdFolderManager.getInstance().existsFolder(desk.getAbsPath() + projects));
		assertFalse(TdFolderManager.getInstance().existsFolder(desk.getAbsPath() + work));
		assertTrue(texts(noteList()).contains(projects));

		longPress(projects);
		choose("CABINET_DELETE_FOLDER");
		answerYes();
		assertFalse(TdFolderManager.getInstance().existsFolder(desk.getAbsPath() + projects));
		assertFalse(texts(noteList()).contains(projects));
	}

	@Test
	public void noteDraggedOntoAFolderMovesIntoIt() throws Exception {
		CabinetTreeItem desk = desk();
		CabinetTreeItem box = makeFolder(unique("Box"));
		open(desk);
		String docId = newNote("Letter");

		drag("Letter", box.getTagId());
		choose("CABINET_MOVE_NOTE");

		assertTrue(dm.existsDocumentInFolder(docId, box.getAbsPath()));
		assertFalse(texts(noteList()).contains("Letter"));
		open(box);
		assertTrue(texts(noteList()).contains("Letter"));
	}

	@Test
	public void noteMovedFromItsMoreMenuGoesIntoTheChosenFolder() throws Exception {
		CabinetTreeItem desk = desk();
		CabinetTreeItem box = makeFolder(unique("Box"));
		open(desk);
		String docId = newNote("Parcel");

		longPress("Parcel");
		Screens.choose(activity, activity.getString(R.string.ContextMenu_TextUnitOthers));
		choose("CABINET_MOVE_NOTE");
		com.zenvitec.ui.dialog.SelectNote dlg = Screens.dialog(activity, com.zenvitec.ui.dialog.SelectNote.class);
		final GridView folders = (GridView) dlg.getDialog().findViewById(R.id.cabinet_normal_view);
		View thumb = null;
		for (int i = 0; i < folders.getChildCount(); i++) {
			if (texts(folders.getChildAt(i)).contains(box.getTagId())) thumb = folders.getChildAt(i).findViewById(R.id.thumbnail);
		}
		int[] at = centre(thumb);
		long t = SystemClock.uptimeMillis();
		thumb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));	// a touch on the folder opens it in the dialog
		Screens.waitFor("the folder opened in the dialog", () -> !texts(folders).contains(box.getTagId()));
		done(dlg);

		assertTrue(dm.existsDocumentInFolder(docId, box.getAbsPath()));
		assertFalse(texts(noteList()).contains("Parcel"));
	}

	@Test
	@Config(qualifiers = "w411dp-h891dp-normal-port")
	public void phoneFolderTreeShowsWholeFolderNamesAndTheNoteListANewFolder() throws Exception {
		Screens.installed();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		ViewGroup rows = tree()._treeView;
		assertTrue(rows.getChildCount() > 0);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView title = (TextView) rows.getChildAt(i).findViewWithTag("FolderTreeViewFragment.titleText");
			assertTrue(title.getText() + " is cut", title.getWidth() >= title.getPaint().measureText(title.getText().toString()));
		}
		// a folder made with + in the note list is shown there: the list and its path bar move into it
		activity.onFolderItemClick(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
		Activity list = Robolectric.buildActivity(NoteListViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		idle();
		// the phone's bar gives its buttons the tablet bar's pictures and words; the shown ones are measured
		for (int id : new int[]{R.id.cabinet_anytime_button, R.id.cabinet_commandbar_btn_addmenu, R.id.cabinet_commandbar_btn_help, R.id.cabinet_system_button, R.id.cabinet_synccancel_button}) {
			View phone = list.findViewById(id), tablet = activity.findViewById(id);
			if (tablet instanceof TextView && ((TextView) tablet).length() > 0) assertEquals(((TextView) tablet).getText().toString(), ((TextView) phone).getText().toString());
			else assertEquals(tablet.getBackground().getConstantState(), phone.getBackground().getConstantState());
			assertTrue(phone.getVisibility() != View.VISIBLE || phone.getWidth() > 0);
		}
		String name = unique("Phone");
		Screens.tap(list.findViewById(R.id.cabinet_commandbar_btn_addmenu));
		// the + menu's captions are drawn (Add Member, with no shared drive, is disabled and grey)
		assertEquals("[New Note, New Folder, Import, New Shared Drive]", NoteEditorScreenTest.drawnLabels(list).toString());
		Screens.choose(list, NtCommand.CMD_CABINET_MAKE_FOLDER.toString());
		com.zenvitec.ui.dialog.CreateFolder dlg = Screens.dialog(list, com.zenvitec.ui.dialog.CreateFolder.class);
		((EditText) dlg.getDialog().findViewById(R.id.CreateFolder_EditText)).setText(name);
		Screens.tap(dlg.getDialog().findViewById(R.id.dlg_right_button));
		assertEquals(Arrays.asList(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO.getTagId() + " ＞ ", name), texts(list.findViewById(R.id.cabinet_folder_path_view)));
		// the mode row is wider than a phone: it scrolls sideways to Multiselect, which starts multi-select, whose Delete shows its word
		View multi = list.findViewById(R.id.cabinet_multiselect_button);
		multi.requestRectangleOnScreen(new Rect(0, 0, multi.getWidth(), multi.getHeight()), true);
		idle();
		Rect shown = new Rect();
		assertTrue("Multiselect is on the screen", multi.getGlobalVisibleRect(shown) && shown.width() == multi.getWidth() && multi.getWidth() > 0);
		Screens.tap(clickable(multi));
		Button delete = (Button) list.findViewById(R.id.cabinet_multiselect_delete_button);
		assertEquals(View.VISIBLE, list.findViewById(R.id.cabinet_multiselect_layout).getVisibility());
		assertEquals(activity.getString(R.string.Cabinet_ContextMenu_Delete), delete.getText().toString());
		assertTrue("Delete is cut", delete.getWidth() >= delete.getPaint().measureText(delete.getText().toString()));
		// a drive invitation the check finds while the note list is up shows in the tree once back on it
		com.zenvitec.sd.SdDriveManager.getInstance()
				.setInvitedDriveList(List.of(Map.of("id", unique("inv"), "name", "Harbor", "ownerName", "Ivy")));
		MainActivity.handleHasInvitation(list);
		Screens.tap(list.findViewById(R.id.cabinet_list_button));
		activity.onNewIntent(shadowOf(list).getNextStartedActivity());
		idle();
		assertTrue(texts(tree().getView()).contains("Harbor (Ivy)"));
		com.zenvitec.sd.SdDriveManager.getInstance().clearInviedDriveList();
	}

	@Test
	public void folderDraggedOntoAFolderMovesIntoIt() throws Exception {
		CabinetTreeItem desk = desk();
		CabinetTreeItem box = makeFolder(unique("Box"));
		open(desk);
		CabinetTreeItem inbox = makeFolder(unique("Inbox"));
		open(desk);

		drag(inbox.getTagId(), box.getTagId());
		choose("DRAG_DROP_MOVE_FOLDER");

		assertTrue(TdFolderManager.getInstance().existsFolder(box.getAbsPath() + inbox.getTagId()));
		assertFalse(TdFolderManager.getInstance().existsFolder(inbox.getAbsPath()));
		assertFalse(texts(noteList()).contains(inbox.getTagId()));
	}

	@Test
	public void deletedNoteGoesToTheTrashAndComesBack() throws Exception {
		CabinetTreeItem desk = desk();
		String old = unique("Old");
		String docId = newNote(old);
		longPress(old);
		choose("CABINET_DELETE_NOTE");
		answerYes();
		assertTrue(dm.isInTrashDocument(docId));
		assertFalse(texts(noteList()).contains(old));

		open(FolderTreeViewFragment.RECYCYLE_BIN_FOLDER_INFO);
		longPress(old);
		choose("CABINET_RESTORE_NOTE");
		assertFalse(dm.isInTrashDocument(docId));
		open(desk);
		assertTrue(texts(noteList()).contains(old));
	}

	private void sortBy(int keyButton, int orderButton) throws Exception {
		tap(noteList().findViewById(R.id.cabinet_sort_button));
		com.zenvitec.ui.dialog.SortList dlg = dialog(com.zenvitec.ui.dialog.SortList.class);
		tap(radio(dlg.getDialog().findViewById(keyButton)));
		tap(radio(dlg.getDialog().findViewById(orderButton)));
		done(dlg);
	}

	@Test
	public void listIsSortedByTitleAndByDate() throws Exception {
		desk();
		newNote("Banana");
		Thread.sleep(1100);	// the update times differ by a second at least
		newNote("Apple");

		sortBy(R.id.cabinet_sort_title_btn, R.id.cabinet_sort_ascending_btn);
		assertEquals("title", MainActivity.getNoteListSortKey());
		List<String> shown = texts(noteList());
		assertTrue(shown.toString(), shown.contains("Apple") && shown.indexOf("Apple") < shown.indexOf("Banana"));

		sortBy(R.id.cabinet_sort_updated_btn, R.id.cabinet_sort_ascending_btn);
		shown = texts(noteList());
		assertTrue(shown.toString(), shown.contains("Apple") && shown.indexOf("Banana") < shown.indexOf("Apple"));
	}

	private void search(String command) throws Exception {
		tap(noteList().findViewById(R.id.cabinet_search_button));
		choose(command);
	}

	@Test
	public void listIsSearchedByTitleAndByTag() throws Exception {
		desk();
		String red = unique("red");
		dm.createTag(TdTagInfoBean.beanWithTagNameAndColor(red, 0), false);
		newNote("Shopping");
		String tagged = newNote("Recipe", red);

		search(NtCommand.CMD_CABINET_SEARCHING_STRING.toString());
		com.zenvitec.ui.dialog.SearchString byText = dialog(com.zenvitec.ui.dialog.SearchString.class);
		((EditText) byText.getDialog().findViewById(R.id.SearchString_EditText)).setText("Shop");
		tap(radio(byText.getDialog().findViewById(R.id.target_title)));
		done(byText);
		assertEquals("Shop", MainActivity.getSearchTitleString());
		assertTrue(texts(noteList()).contains("Shopping"));
		assertFalse(texts(noteList()).contains("Recipe"));

		search(NtCommand.CMD_CABINET_SEARCHING_SELECT_TAG.toString());
		com.zenvitec.ui.dialog.SearchTagList byTag = dialog(com.zenvitec.ui.dialog.SearchTagList.class);
		((EditText) byTag.getDialog().findViewById(R.id.Tag_SearchText)).setText(red);
		idle();
		ListView list = (ListView) byTag.getDialog().findViewById(R.id.cabinet_search_tag_list_view);
		list.performItemClick(list.getChildAt(0), 0, 0);
		done(byTag);
		assertEquals(Collections.singletonList(red), MainActivity.getSearchTags());
		assertTrue(texts(noteList()).contains("Recipe"));
		assertFalse(texts(noteList()).contains("Shopping"));
		assertTrue(dm.getTagIdListForDocument(tagged).contains(red));

		search(NtCommand.CMD_CABINET_SEARCHING_RELEASE.toString());
		assertTrue(texts(noteList()).containsAll(Arrays.asList("Shopping", "Recipe")));
	}

	/** The text view under the view showing the text. */
	private static TextView shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = shows(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The radio button a UiRadioButton takes its taps with. */
	private static RadioButton radio(View view) {
		return find(view, RadioButton.class);
	}

	@Test
	public void listSwitchesBetweenItsThreeModes() throws Exception {
		desk();
		String memoId = newNote("Memo");
		int[][] modes = {
			{R.id.cabinet_detail_mode_button, R.id.cabinet_detail_view},
			{R.id.cabinet_simple_mode_button, R.id.cabinet_simple_view},
			{R.id.cabinet_normal_mode_button, R.id.cabinet_normal_view}};
		for (int[] mode : modes) {
			ImageButton button = (ImageButton) noteList().findViewById(mode[0]);
			Drawable picture = button.getDrawable(), off = picture == null ? null : picture.getCurrent();
			press(button);
			assertEquals(mode[1], grid().getId());
			assertTrue(texts(grid()).contains("Memo"));
			assertTrue("the mode button shows its picture, another while on", picture != null && button.getWidth() > 0 && picture.getCurrent() != off);
		}
		// in multi-select a tapped note's check mark turns on, on the drawn window
		press(noteList().findViewById(R.id.cabinet_detail_mode_button));
		tap(clickable(noteList().findViewById(R.id.cabinet_multiselect_button)));
		View memo = itemShowing("Memo");
		Rect check = new Rect();
		assertTrue("the check is drawn", memo.findViewById(R.id.cabinetMultiSelectCheck).getGlobalVisibleRect(check));
		Bitmap before = EditorTextAndImageTest.shot(activity);
		grid().performItemClick(memo, grid().getPositionForView(memo), 0);
		idle();
		Bitmap after = EditorTextAndImageTest.shot(activity);
		assertFalse("the selected note's check shows", Bitmap.createBitmap(before, check.left, check.top, check.width(), check.height())
				.sameAs(Bitmap.createBitmap(after, check.left, check.top, check.width(), check.height())));
		// while it syncs, the note shows the sync mark
		MainActivity.showNoteListSyncInfo(activity, memoId, true);
		idle();
		assertTrue("the sync mark is drawn", itemShowing("Memo").findViewById(R.id.cabinetSync).getWidth() > 0);
		MainActivity.hideNoteListSyncInfo(activity, memoId);
	}

	/** A tap on the note's tile in the list: the editor it starts. */
	private EditorActivity tapNote(String title) throws Exception {
		press(itemShowing(title).findViewById(R.id.thumbnail));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("editNote", started.getStringExtra("command"));
		return Robolectric.buildActivity(EditorActivity.class, started).setup().get();
	}

	/** The password question shown under the tag, once it is up. */
	private static AlertDialog asked(Activity activity, String tag) throws Exception {
		Screens.waitFor("password asked",
				() -> activity.getFragmentManager().findFragmentByTag(tag) instanceof DialogFragment);
		return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** The password the opened note asks for, typed and answered with the button. */
	private static void answer(Activity editor, String password, int button) throws Exception {
		AlertDialog ask = asked(editor, "acheckPassword");
		((EditText) ask.findViewById(R.id.password)).setText(password);
		ask.getButton(button).performClick();
		idle();
	}

	/** Note Settings > Password: its check box switched, the password given (and typed again) when one is set, Done. */
	private void switchPassword(Activity editor, String password) throws Exception {
		NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_DOCUMENT_SETTING2, null);
		DialogFragment settings = EditorTextAndImageTest.dialog(editor, "DocumentSettings2");
		EditorTextAndImageTest.tap(settings.getDialog().findViewById(R.id.dlg_doc_set2_btn_password));
		DialogFragment dialog = EditorTextAndImageTest.dialog(editor, DocumentPassword.class.getName());
		tap(dialog.getDialog().findViewById(R.id.dlg_doc_password_chk));
		if (password != null) ((EditText) dialog.getDialog().findViewById(R.id.dlg_doc_password_txt)).setText(password);
		done(dialog);
		if (password != null) answer(editor, password, DialogInterface.BUTTON_POSITIVE); // typed again
		EditorTextAndImageTest.done(settings);
	}

	@Test
	public void noteWithAPasswordAsksForItWhenTappedInTheList() throws Exception {
		CabinetTreeItem desk = desk();
		String title = unique("Vault");
		String docId = newNote(title);
		// a stroke, then Note Settings > Password: protect the note with a password, Done
		Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = false;
		EditorActivity editor = EditorTextAndImageTest.open(docId);
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		EditorTextAndImageTest.tap(editor.findViewById(R.id.editor_modebar_btn_pen));
		EditorToolSettingsTest.touch(editor.getViewport(), 0.3f, 0.3f, 0.6f, 0.4f);
		switchPassword(editor, "sesame");
		EditorTextAndImageTest.close(editor);
		// its tile's picture is the lock placeholder
		String icon = DmDocumentThumbnailsCacheManager.getInstance().getIconThumbnailPath(docId);
		assertArrayEquals(CmUtils.getBytesFromAsset("cabinet/lock_note.png"), Files.readAllBytes(Paths.get(icon)));

		// tapped in the list it asks for its password: a wrong one is asked again, Cancel goes back to the list
		press(noteList().findViewById(R.id.cabinet_normal_mode_button));
		EditorActivity opened = tapNote(title);
		answer(opened, "guess", DialogInterface.BUTTON_POSITIVE);
		TextView refused = (TextView) asked(opened, "acheckPassword").findViewById(R.id.message);
		assertEquals(activity.getString(R.string.Password_Error_Wrong), refused.getText().toString());
		answer(opened, "", DialogInterface.BUTTON_NEGATIVE);
		Screens.waitFor("back in the cabinet", opened::isFinishing);
		assertNull("no error screen", opened.findViewById(R.id.error_info));
		assertNull(window.getDocument());
		Intent back = shadowOf(opened).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		activity = Robolectric.buildActivity(MainActivity.class, back).setup().get();
		open(desk);

		// the right one opens it with its stroke, protected as it was
		opened = tapNote(title);
		answer(opened, "sesame", DialogInterface.BUTTON_POSITIVE);
		Screens.waitFor("note open", () -> window.isNotePrepared() && docId.equals(window.getDocumentID()));
		assertEquals(1, EditorToolSettingsTest.strokes(window.getMainSheet().getCurrentPage().getModel()).size());
		// sent by Send with App as the note file, the file asks for the password when it is imported
		EditorExportTest.receivingApp(opened, CmMimeType.MIMETYPE_MODEL_ATDOC);
		Dialog send = EditorExportTest.sendDialog(opened);
		EditorTextAndImageTest.tap(send.findViewById(R.id.typeNoteAnytimeBtn));
		Intent sent = EditorExportTest.send(send, CmMimeType.MIMETYPE_APPLICATION_HAYABUSADOC);
		Uri file = (Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(file, sent.getType());
		Activity entry = Robolectric.buildActivity(EntryActivity.class, view).setup().get();
		Intent next = shadowOf(entry).getNextStartedActivity();
		asked(Robolectric.buildActivity(ImportActivity.class, next).setup().get(), "getDecrypter")
				.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		EditorTextAndImageTest.close(opened);
		// with its password taken away in Note Settings it opens with no question
		activity = Robolectric.buildActivity(MainActivity.class, shadowOf(opened).getNextStartedActivity()).setup().get();
		opened = tapNote(title);
		answer(opened, "sesame", DialogInterface.BUTTON_POSITIVE);
		Screens.waitFor("note open", () -> window.isNotePrepared() && docId.equals(window.getDocumentID()));
		switchPassword(opened, null);
		EditorTextAndImageTest.close(opened);
		activity = Robolectric.buildActivity(MainActivity.class, shadowOf(opened).getNextStartedActivity()).setup().get();
		opened = tapNote(title);
		Screens.waitFor("note open", () -> window.isNotePrepared() && docId.equals(window.getDocumentID()));
		assertNull(opened.getFragmentManager().findFragmentByTag("acheckPassword"));
		EditorTextAndImageTest.close(opened);
	}

	@Test
	public void theThirteenthNewNoteBringsTheNoteAnytimeOffer() throws Exception {
		File servers = new File("target/cabinet-test-servers-offer");
		servers.mkdirs();
		Files.write(new File(servers, "sysinfo.properties").toPath(),
				"promo_na=http://127.0.0.1/offer/na\n".getBytes("UTF-8"));
		for (Map.Entry<String, String> e : StubHttp.startAll(servers).entrySet()) {
			NtUserDefaults.getInstance().setValue(e.getKey(), e.getValue());
		}
		desk();
		EditorTextAndImageTest.waitFor("system info read", () -> com.zenvitec.nt.notify.NtSysInfoManager.GetState()
				== com.zenvitec.nt.notify.NtSysInfoManager.STATE_ONLINE);
		// twelve notes made before, each checked for an offer when the editor closed
		NtUserDefaults.getInstance().setValue("NewDocumentCount", 12);
		NtUserDefaults.getInstance().setValue("LastPromotionCount", 12);
		// the thirteenth from a template with the + menu, then the check the return from its editor makes
		assertTrue(LbLibrarySheetTemplateManager.getInstance().setupSystemSheetTemplate(false));
		tap(activity.findViewById(R.id.cabinet_commandbar_btn_addmenu));
		choose(NtCommand.CMD_NEW_DOCUMENT.toString());
		Map<String, Object> part = firstPart(LbLibrarySheetTemplateManager.getInstance().loadPageDataArray());
		dialog(LibraryNoteViewDialog.class).selectPart(part);
		idle();
		com.zenvitec.nt.cabinet.PromotionDialogManager.Instance().mayShowPromotionDialog(0.0f, activity);
		idle();
		DialogFragment offer = dialog(com.zenvitec.ui.dialog.AnotherProductPromotionDialog.class);
		android.webkit.WebView page = (android.webkit.WebView) offer.getDialog().findViewById(R.id.APPwebPreview);
		assertEquals("http://127.0.0.1/offer/na", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void aTagPickerOpenWhenTheAppIsStoppedIsClosedWhenItComesBack() throws Exception {
		desk();
		tap(activity.findViewById(R.id.cabinet_commandbar_btn_addmenu));
		choose(NtCommand.CMD_CABINET_MAKE_FOLDER.toString());
		com.zenvitec.ui.dialog.CreateFolder folder = dialog(com.zenvitec.ui.dialog.CreateFolder.class);
		tap(clickable(folder.getDialog().findViewById(R.id.cabinet_create_folder_select_tag_btn)));
		dialog(com.zenvitec.ui.dialog.SelectTag.class);
		// the app is stopped in the background, its process ends, and it starts again from its saved state
		Bundle saved = new Bundle();
		main.pause().stop().saveInstanceState(saved);
		activity = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
		idle();
		assertNull(activity.getFragmentManager().findFragmentByTag("SelectTag"));
		open(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);	// the shared current folder back at the top for the next test
	}
}
