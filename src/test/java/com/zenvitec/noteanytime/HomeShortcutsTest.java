/*
 * Drives the app's home-screen entry points under Robolectric the way a launcher and a widget host
 * would. Each test has ShortcutManager install a shortcut or add a widget entry, then takes the
 * intent the app handed out: either the last INSTALL_SHORTCUT broadcast, or the activity a tapped
 * widget row starts. It feeds that intent to StartupActivity and checks which screen
 * StartupActivity starts next, and with what extras. setUp runs before every test and returns only
 * once NtStartup is past its startup screen. waitFor is the shared polling loop that lets the main
 * looper and background threads make progress in between.
 */
package com.zenvitec.noteanytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.zenvitec.cm.CmMimeType;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.cabinet.NoteListViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shortcuts on the home screen start the app as the launcher would, with the intent the app asked
 * the launcher to install: a folder shortcut opens the cabinet on that folder, a New Note shortcut
 * a new note made from its sheet. The home widget, placed and configured as the manifest declares
 * it, lists the notes added to it, less those deleted on its configure screen, and a tap on one
 * opens that note.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeShortcutsTest {

	/**
	 * Runs before each test. The tests use DmDocumentManager and the library at once, so setUp
	 * returns only after NtStartup reports it no longer needs its startup screen; if that takes
	 * longer than waitFor allows, the test fails.
	 */
	@Before
	public void setUp() throws Exception {
		Screens.installed(); // the first start has installed the library and the samples
		// NtStartup.initialize needs an activity, so a plain Activity, built and taken through
		// create, start and resume by Robolectric, is passed in.
		NtStartup.initialize(Robolectric.buildActivity(Activity.class).setup().get());
		waitFor("startup", () -> !NtStartup.isNeedDisplayStartupActivity());
	}

	/**
	 * Polls up to 400 times, sleeping 25 ms after each failed check. That is about 400 × 25 ms =
	 * 10 s of sleep, plus whatever the looper work and the checks cost, before the test fails.
	 */
	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			// The looper is idled before each check, so anything a background thread posted during
			// the last sleep has run and is visible to the condition.
			ShadowLooper.idleMainLooper();
			if (condition.call()) return;
			Thread.sleep(25);
		}
		// fail throws an AssertionError, so the message names the wait that ran out.
		fail("timed out: " + what);
	}

	/** The shortcut intent in the last install request the app sent to the launcher. */
	private static Intent installedShortcut() {
		// getBroadcastIntents lists every broadcast the application sent, oldest first. Only the
		// last one is taken, so this must run right after the ShortcutManager call that made the
		// request.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent install = sent.get(sent.size() - 1);
		// Makes sure the last broadcast really is a launcher install request and not some other
		// broadcast sent later.
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		// The intent the launcher would fire on a tap travels inside the request as
		// EXTRA_SHORTCUT_INTENT, and that inner intent is what the tests launch.
		return install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
	}

	@Test
	public void folderShortcutOpensItsFolder() throws Exception {
		DmDocumentManager dm = DmDocumentManager.getInstance();
		// The folder is built from a tag list holding "Work", and the CabinetTreeItem comes from
		// the same list, so its absolute path is the one the cabinet should show after the
		// shortcut.
		dm.createTag(TdTagInfoBean.beanWithTagNameAndColor("Work", 0L), true);
		dm.createFolder(TdFolderInfoBean.beanWithTagsList(new ArrayList<Object>(Arrays.asList("Work"))));
		CabinetTreeItem work = CabinetTreeItem.createFromTags(Arrays.asList("Work"));
		// Resetting the current folder to the cabinet root means the last assertion can only pass
		// if launching the shortcut moved it to "Work".
		FolderTreeViewFragment.setCurrentFolder(null, FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);

		ShortcutManager.createFolderShortcutOnHome(work, "Work");
		// StartupActivity receives the shortcut's own intent, as if the icon were tapped; idling
		// afterwards lets what it posted during setup run.
		Activity startup = Robolectric.buildActivity(StartupActivity.class, installedShortcut()).setup().get();
		ShadowLooper.idleMainLooper();

		Intent cabinet = shadowOf(startup).getNextStartedActivity();
		String screen = cabinet.getComponent().getClassName();
		// Either cabinet screen is accepted, and on failure the assertion message is the class
		// that was actually started.
		assertTrue(screen, screen.equals(MainActivity.class.getName()) || screen.equals(NoteListViewActivity.class.getName()));
		// The folder is checked through FolderTreeViewFragment's static current folder, not
		// through the started intent's extras.
		assertEquals(work.getAbsPath(), FolderTreeViewFragment.getCurrentFolder().getAbsPath());
	}

	@Test
	public void newNoteShortcutOpensANewNoteFromItsSheet() throws Exception {
		// the library's system sheets, as the first start installs them
		assertTrue(LbLibrarySheetTemplateManager.getInstance().setupSystemSheetTemplate(true));
		FolderTreeViewFragment.setCurrentFolder(null, FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO); // the cabinet's folder
		DmDocumentManager dm = DmDocumentManager.getInstance();
		HashSet<String> before = new HashSet<String>(dm.getDocumentIDs(null, null));

		// The sheet id is passed as it stands; an 8 × 8 ARGB bitmap serves as the shortcut's icon.
		ShortcutManager.createNewShortcutOnHome("sheet-system001-001", "Plain", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		Activity startup = Robolectric.buildActivity(StartupActivity.class, installedShortcut()).setup().get();
		ShadowLooper.idleMainLooper();
		// The only activity StartupActivity may start for this shortcut is the editor, checked on
		// the next line.
		Intent open = shadowOf(startup).getNextStartedActivity();
		assertEquals(EditorActivity.class.getName(), open.getComponent().getClassName());
		// The editor prepares the note asynchronously, so the test waits on the
		// NtEditorWindowController singleton's isNotePrepared before reading the document ID and
		// sheet.
		EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, open).setup().get();
		final NtEditorWindowController window = NtEditorWindowController.getInstance();
		waitFor("new note opened", () -> window.isNotePrepared());

		assertFalse(before.contains(window.getDocumentID()));
		assertTrue(window.getMainSheet().getNumberOfPages() >= 1);
		// The note is closed through the editor's own close command, and the test then waits until
		// the editor activity is finishing, so it ends with the document closed.
		window.getCommandManager().execCommand(NtCommand.CMD_CLOSE_DOCUMENT, null);
		waitFor("note closed", editor::isFinishing);
	}

	/**
	 * The Android resource namespace, used to read the attributes of the widget provider XML by
	 * name.
	 */
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";

	@Test
	public void widgetListsItsOpenShortcutAndATapOpensTheNote() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		DmDocumentManager dm = DmDocumentManager.getInstance();
		// The note is created, titled, saved and closed before it is added to the widget. Its
		// docId is kept, because the tap at the end must open exactly this document.
		IDmDocumentEditor note = dm.openNewDocument(null, CmMimeType.MIMETYPE_MODEL_ATDOC);
		note.setMetaData("title", "Diary");
		String docId = note.getDocumentID();
		dm.closeDocument(note, DmDocumentManagerCloseMode.Save);
		ShortcutManager.createOpenShortcutInWidget(docId, "Diary"); // the note list's "add to widget"
		// A second note, "Draft", is added too, so the configure screen starts with two entries
		// and the deletion can be seen taking one away.
		IDmDocumentEditor draft = dm.openNewDocument(null, CmMimeType.MIMETYPE_MODEL_ATDOC);
		draft.setMetaData("title", "Draft");
		dm.closeDocument(draft, DmDocumentManagerCloseMode.Save);
		ShortcutManager.createOpenShortcutInWidget(draft.getDocumentID(), "Draft");

		// The launcher places the widget the manifest's receiver declares and runs its configure screen.
		int xml = app.getPackageManager().getReceiverInfo(new ComponentName(app, AnytimeAppWidgetProvider.class),
				PackageManager.GET_META_DATA).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		// The receiver's meta-data gives the resource id of its widget provider XML. The parser is
		// moved to the first start tag, the root element, whose attributes hold the initial layout
		// and the configure activity.
		XmlResourceParser info = app.getResources().getXml(xml);
		while (info.next() != XmlResourceParser.START_TAG) { }
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		// The shadow creates a widget instance that uses the provider's initialLayout and returns
		// its id; later steps use that id for the configure result and the host view.
		int id = shadowOf(widgets).createWidget(AnytimeAppWidgetProvider.class, info.getAttributeResourceValue(ANDROID, "initialLayout", 0));
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClassName(app, info.getAttributeValue(ANDROID, "configure")).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		assertEquals(AnytimeAppWidgetConfig.class.getName(), app.getPackageManager().resolveActivity(configure, 0).activityInfo.name);
		Activity config = Robolectric.buildActivity(AnytimeAppWidgetConfig.class, configure).setup().get();
		GridView listed = (GridView) config.findViewById(R.id.widget_shortcuts);
		// Both entries are listed in the order they were added, so "Diary" sits at position 0 and
		// "Draft" at position 1.
		assertEquals(2, listed.getCount());
		assertEquals("Diary", ((ShortcutManager.WidgetItem) listed.getItemAtPosition(0)).getTitle());
		// Child 1 is Draft's row. Its delete image must have a drawable and a non-zero size, which
		// relies on setup() having laid the screen out.
		ImageView delete = (ImageView) listed.getChildAt(1).findViewById(R.id.widget_item_delete);
		assertTrue("the delete button shows its picture", delete.getDrawable() != null && delete.getWidth() > 0 && delete.getHeight() > 0);
		delete.performClick(); // the user deletes "Draft" from the widget
		assertEquals(1, listed.getCount());
		// The header's right button holds an inner control_button_header view, and the click is
		// performed on that inner view.
		config.findViewById(R.id.dlg_right_button).findViewById(R.id.control_button_header).performClick(); // Done
		// A widget host keeps the widget only on RESULT_OK with the same widget id, so both are
		// checked.
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		// The widget host fills the list from the app's RemoteViewsService; the user taps the note.
		assertEquals("android.permission.BIND_REMOTEVIEWS",
				app.getPackageManager().getServiceInfo(new ComponentName(app, AnytimeAppWidgetService.class), 0).permission);
		// The list is taken from the view the shadow built from the widget's initial layout; the
		// rows come from the app's service.
		GridView list = (GridView) shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_shortcuts);
		// The factory comes straight from the service. onCreate and onDataSetChanged are called in
		// that order, as a host does, before the count or any row is asked for.
		final RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(AnytimeAppWidgetService.class)
				.onGetViewFactory(new Intent(app, AnytimeAppWidgetService.class));
		rows.onCreate();
		rows.onDataSetChanged();
		// This adapter plays the widget host's part. Each row is the factory's RemoteViews applied
		// in the list's context; getItem is never needed, so it returns null.
		list.setAdapter(new BaseAdapter() {
			public int getCount() { return rows.getCount(); }
			public Object getItem(int position) { return null; }
			public long getItemId(int position) { return rows.getItemId(position); }
			public View getView(int position, View convertView, ViewGroup parent) {
				RemoteViews row = rows.getViewAt(position);
				// Marks the row as a child of a collection, as a host does when it applies the
				// rows of a collection widget.
				row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				return row.apply(parent.getContext(), parent);
			}
		});
		// An exact 1000 × 1000 measure and layout make the GridView create its child views;
		// without them getChildCount would stay 0.
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 1000);
		// Two rows means Draft's deletion on the configure screen reached what the service lists.
		assertEquals(2, list.getChildCount()); // the app itself, then the note
		View shown = list.getChildAt(1);
		assertEquals("Diary", ((TextView) shown.findViewById(R.id.widget_item_title)).getText().toString());
		// The tap goes to widget_item, the row's own view, not to the title text.
		shown.findViewById(R.id.widget_item).performClick();

		// The activity started from the widget row is recorded on the application's shadow, not on
		// an activity's.
		Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(StartupActivity.class.getName(), tapped.getComponent().getClassName());
		// StartupActivity gets the tapped intent as it stands, and must forward it to the editor
		// with command "editNote" and the Diary note's docId.
		Activity startup = Robolectric.buildActivity(StartupActivity.class, tapped).setup().get();
		ShadowLooper.idleMainLooper();
		Intent open = shadowOf(startup).getNextStartedActivity();
		assertEquals(EditorActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("editNote", open.getStringExtra("command"));
		assertEquals(docId, open.getStringExtra("docid"));
	}
}
