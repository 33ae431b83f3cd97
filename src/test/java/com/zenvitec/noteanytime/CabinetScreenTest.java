package com.zenvitec.noteanytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenvitec.cm.CmMimeType;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.td.manager.TdFolderManager;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.library.note.LibraryNoteViewDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The cabinet screen (tablet: folder tree and note list) as a user works it: a new note opens the
 * editor, folders are made, renamed and deleted, a note is moved into a folder, deleted and
 * restored from the trash, the list is sorted and searched, and its three modes switch.
 */
@RunWith(RobolectricTestRunner.class)
public class CabinetScreenTest {
	private MainActivity activity;
	private DmDocumentManager dm;

	@Before
	public void setUp() throws Exception {
		RuntimeEnvironment.setQualifiers("xlarge-land");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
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

	/** A tap on a folder in the tree. */
	private void open(CabinetTreeItem folder) throws Exception {
		FolderTreeViewFragment tree = (FolderTreeViewFragment) activity.getFragmentManager().findFragmentById(R.id.folder_tree_view_fragmnet);
		tree.setSelectedFolder(folder);
		activity.onFolderItemClick(folder);
		idle();
	}

	private String newNote(String title, ArrayList<Object> tags) throws Exception {
		IDmDocumentEditor editor = dm.openNewDocument(tags, CmMimeType.MIMETYPE_MODEL_ATDOC);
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

	/** The grid on display, with the position of the item showing the text. */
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

	/** A tap on the shown menu entry whose command has the name. */
	private void choose(String command) throws Exception {
		List<CustomMenuView.MenuItemView> items = new ArrayList<CustomMenuView.MenuItemView>();
		menuItems(activity.findViewById(R.id.CustomMenuView), items);
		for (CustomMenuView.MenuItemView item : items) {
			if (item.GetMenuItem() != null && String.valueOf(item.GetMenuItem().get_command()).equals(command)) {
				press(item);
				return;
			}
		}
		throw new AssertionError("no menu entry " + command);
	}

	private static void menuItems(View view, List<CustomMenuView.MenuItemView> out) {
		if (view instanceof CustomMenuView.MenuItemView) out.add((CustomMenuView.MenuItemView) view);
		else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) menuItems(((ViewGroup) view).getChildAt(i), out);
		}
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

	private void answerYes() throws Exception {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void makeFolder(String name) throws Exception {
		tap(activity.findViewById(R.id.cabinet_commandbar_btn_addmenu));
		choose(NtCommand.CMD_CABINET_MAKE_FOLDER.toString());
		com.zenvitec.ui.dialog.CreateFolder dlg = dialog(com.zenvitec.ui.dialog.CreateFolder.class);
		((EditText) dlg.getDialog().findViewById(R.id.CreateFolder_EditText)).setText(name);
		done(dlg);
		open(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);	// the new folder opens; back to the top
	}

	//---------------------------------------------------------------- jobs
	@Test
	public void newNoteFromATemplateStartsTheEditor() throws Exception {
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





	private void sortBy(int keyButton, int orderButton) throws Exception {
		tap(noteList().findViewById(R.id.cabinet_sort_button));
		com.zenvitec.ui.dialog.SortList dlg = dialog(com.zenvitec.ui.dialog.SortList.class);
		tap(radio(dlg.getDialog().findViewById(keyButton)));
		tap(radio(dlg.getDialog().findViewById(orderButton)));
		done(dlg);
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
		if (view instanceof RadioButton) return (RadioButton) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				RadioButton found = radio(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	private static ListView firstListView(View view) {
		if (view instanceof ListView) return (ListView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = firstListView(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

}
