/*
 * Runs a shared note between the app and a second client that the test builds from the app's own
 * collaboration classes. The app shares the note open in its editor, and the lobby stub makes a
 * room. A Guest logs in to that room over NsCollaboSocket and attaches to booths, which are page
 * ids or the names ROOM and CHAT. The app's strokes, text units, page list changes and chat reach
 * the Guest as PostData packets whose binary data restores to a direction model. The Guest's posts
 * and mode changes go the other way, and the tests wait for the app's collaboration manager, menu
 * or pallet to show them. Every wait idles the main looper, so work the app has posted keeps
 * running.
 */
package com.zenvitec.noteanytime;

import static com.zenvitec.noteanytime.EditorTextAndImageTest.idle;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.waitFor;
import static com.zenvitec.noteanytime.EditorToolSettingsTest.touchFrom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import com.zenvitec.cm.CmContext;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.TextUnitEdit;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.UnTextUnitStateManager;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextRange;
import org.robolectric.shadows.ShadowAlertDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import android.os.Looper;
import android.view.View;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;
import com.zenvitec.ui.UiSharePalletViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenvitec.cm.CmMimeType;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;

import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.df.model.ByteData;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.ns.NsCollaboDeviceInfo;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboSettings;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboURLConnectionForLoginRoom;
import com.zenvitec.ns.socket.INsCollaboSocketHandler;
import com.zenvitec.ns.socket.NsCollaboSocket;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.ns.ui.NsCollaboMemberSettingsDialog;
import com.zenvitec.ns.ui.NsCreateCollaboDocumentDialogEx;
import com.zenvitec.ui.cabinet.user.management.UserManagementDialog;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.stubs.server.CloudServer;
import com.zenvitec.stubs.server.LobbyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Shared-note collaboration as two users do it. The first user is the app: the note open in its
 * editor is shared through the editor's command and dialog (the lobby creates the room, the app
 * opens the shared note and logs in to the room's socket). Only one app runs in a Robolectric JVM
 * (the collaboration manager and the editor window are the process's), so the second user is a
 * second client made of the app's own ns classes as NsCollaboBgTaskForLogin and NsCollaboManager
 * join them: the lobby's LoginRoom with the room's password, NsCollaboSocket's login and booth
 * attach, and the direction models as NsDirectionManager writes and reads them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text units lay their text out in real glyphs
public class CollaborationTest {
	/**
	 * One editor window controller serves the whole process; a note it holds stays open into the
	 * next test unless tearDown closes it.
	 */
	private final NtEditorWindowController window = NtEditorWindowController.getInstance();
	private CloudServer cloud;
	private LobbyServer lobby;
	private EditorActivity editor;
	/**
	 * Kept so tearDown can disconnect the guest even after a failed assertion.
	 */
	private Guest guest;

	/** The second user: what its socket hands over, as NsCollaboManager receives it. */
	static class Guest implements INsCollaboSocketHandler {
		final NsCollaboSocket socket = new NsCollaboSocket();
		/**
		 * The socket fills this queue and the test thread drains it, hence a blocking queue.
		 */
		final BlockingQueue<Map<String, Object>> received = new LinkedBlockingQueue<Map<String, Object>>();
		Guest() { socket.setHandler(this); }
		public void collaboSocketReceivingData(boolean isReceiving) {}
		public void collaboSocketSendingData(boolean isSending) {}
		public void collaboSocketReceivedData(Map<String, Object> packet, String boothId, String packetNo) {
			// The packet is copied so the booth key can be added without changing the socket's
			// map.
			Map<String, Object> p = new HashMap<String, Object>(packet);
			p.put("booth", boothId);
			received.add(p);
		}
		public void collaboSocketClose() {}
		/** The next packet of the command (with the given values), skipping others. */
		Map<String, Object> next(String cmd, String... keyValues) throws Exception {
			List<Object> seen = new ArrayList<Object>();
			// the app runs on meanwhile (its tasks wait for the main thread)
			for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
				Map<String, Object> p = received.poll(20, TimeUnit.MILLISECONDS);
				if (p == null) {
					shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
					continue;
				}
				boolean match = cmd.equals(p.get("cmd"));
				// A missing key gives null, which never equals the expected value, so such a
				// packet is skipped.
				for (int i = 0; match && i < keyValues.length; i += 2) match = keyValues[i + 1].equals(p.get(keyValues[i]));
				if (match) return p;
				// Each skipped packet is recorded as "cmd@booth", plus " key=value" when it has a
				// key, for the failure message.
				seen.add(p.get("cmd") + "@" + p.get("booth") + (p.containsKey("key") ? " " + p.get("key") + "=" + p.get("value") : ""));
			}
			throw new AssertionError("no " + cmd + " " + Arrays.toString(keyValues) + " in " + seen);
		}
		/** The next direction posted to the booth, as NsDirectionManager reads it: its root (data, target). */
		IModel direction(String booth) throws Exception {
			ByteData data = (ByteData) next("PostData", "booth", booth).get("binaryData");
			IModelManager mm = ModelManagerFactory.restoreOnMemoryModelManager(Arrays.copyOf(data.getByteArray(), data.getLength()), true);
			opened.add(mm);
			return mm.getRootModel();
		}
		final List<IModelManager> opened = new ArrayList<IModelManager>();
		/** A direction as NsDirectionManager writes it (a "direction" root model, saved cramped), posted to the booth. */
		void post(IModel root, String booth) {
			ModelManagerSaveContext save = new ModelManagerSaveContext();
			save.setCramped(true);
			root.getModelManager().ensureSavedToStateData(save);
			byte[] data = root.getModelManager().getOnMemoryModelAsByteArray();
			socket.postCommandDirectionBinary(data, booth, true, true, "0");
		}
		/**
		 * Disconnects first, then closes every model manager opened from received directions.
		 */
		void leave() {
			socket.disconnect();
			for (IModelManager mm : opened) mm.close();
		}
	}



	/**
	 * Builds a tablet-sized app: both stub servers are started and stored as the app's server
	 * addresses, the first user is signed in through the saved settings rather than the screens,
	 * and an empty note is made and opened in the editor.
	 */
	@Before
	public void setUp() throws Exception {
		// the app after its first start, its editor on a tablet
		RuntimeEnvironment.setQualifiers("xlarge-land");
		// Set before any editor is built, so the editor's layers are made with it off.
		Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = false;
		Screens.installed();
		Robolectric.buildActivity(MainActivity.class).setup();
		// This cloud stub gets no drive; the lobby stub is given the cloud.
		cloud = new CloudServer(null);
		lobby = new LobbyServer(cloud);
		NtUserDefaults settings = NtUserDefaults.getInstance();
		settings.setValue(NtUserDefaultsConstants.Keys.DEV_DC_SERVER, cloud.start().baseUrl());
		settings.setValue(NtUserDefaultsConstants.Keys.DEV_LOBBY_SERVER, lobby.start().baseUrl());
		// the first user is signed in to the cloud cabinet and has given the collaboration nickname
		cloud.register("ann@example.org", "secret1", "Ann");
		cloud.register("bo@example.org", "secret2", "Bo");
		CsDCUserInfoSettings users = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo ann = users.getUserInfo();
		ann.email = "ann@example.org";
		ann.loginedPassword = "secret1";
		ann.userType = 4;
		ann.alreadyLogined = true;
		ann.autologin = true;
		users.updateUserInfoForSettings(ann);
		// The app's user is listed under this nickname in the bar's member list.
		NsCollaboDeviceInfo.getInstance().setNickName("Ann");
		DmDocumentManager dm = DmDocumentManager.getInstance();
		// The note is created and closed with Save, so the editor opens it by its document id like
		// any stored note.
		IDmDocumentEditor note = dm.openNewDocument(null, CmMimeType.MIMETYPE_MODEL_ATDOC);
		final String docId = note.getDocumentID();
		dm.closeDocument(note, DmDocumentManagerCloseMode.Save);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class);
		intent.putExtra("command", "editNote");
		intent.putExtra("docid", docId);
		editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
		// The viewport must also be laid out, because draw() and the text taps place their touches
		// by its size.
		waitFor("note open", () -> window.isNotePrepared() && docId.equals(window.getDocumentID()) && editor.getViewport().getWidth() > 0);
	}

	@After
	public void tearDown() throws Exception {
		// Closing the shared note logs the app out of the room (see
		// leavingClosesTheRoomForThatUser), so it is done before the guest leaves and the servers
		// stop.
		if (window.getDocument() != null) {
			window.getCommandManager().execCommand(NtCommand.CMD_CLOSE_DOCUMENT, null);
			waitFor("note closed", () -> window.getDocument() == null);
		}
		if (guest != null) guest.leave();
		lobby.stop();
		cloud.stop();
	}

	/** The open note shared from the editor: the create dialog's start, then the shared note online. */
	private NtDocument share() throws Exception {
		window.getCommandManager().execCommand(NtCommand.CMD_COLLABO_NEW_DOCUMENT, null);
		NsCreateCollaboDocumentDialogEx dlg = Screens.dialog(editor, NsCreateCollaboDocumentDialogEx.class);
		View start = dlg.getDialog().findViewById(R.id.startBtn);
		Screens.tap(start.getVisibility() == View.VISIBLE ? start : dlg.getDialog().findViewById(R.id.startBtnOld));
		waitFor("the shared note online", () -> window.getDocument() != null && window.getDocument().isCollabo()
				&& NsCollaboManager.getInstance().connectStatus() == NsCollaboManager.ConnectStatus.ONLINE);
		return window.getDocument();
	}

	/** The second user (a cabinet user) joins the room with its password through the lobby and attaches to the booths. */
	private Guest join(NtDocument doc, String... booths) throws Exception {
		// The shared note's settings of this type carry the room id and password given by the
		// lobby.
		NsCollaboSettings room = (NsCollaboSettings) doc.getDocumentSettingsForType("MMJNsShareSettings");
		// The connection needs a task, and an empty one suffices because the request is sent right
		// here on the test thread.
		NsCollaboURLConnectionForLoginRoom login = new NsCollaboURLConnectionForLoginRoom(new NsCollaboBgTaskBase(null) {
			protected void taskExec() {}
		});
		login.roomId = room.getRoomId();
		login.roomPassword = room.getRoomPassword();
		login.email = "bo@example.org";
		login.password = "secret2";
		Map<String, Object> reply = login.responseJsonFromRequest();
		Guest g = new Guest();
		// The lobby's reply gives the socket server's address, port and session id; the false is
		// passed as it stands.
		g.socket.connect(NsCollaboManager.<String>GetValue(reply, "serverAddress"),
				((Number) NsCollaboManager.GetValue(reply, "serverPort")).intValue(), false);
		// The nickname is sent Base64-encoded without line breaks; "2" is passed as it stands.
		g.socket.postCommandLoginWithRoomId(room.getRoomId(), "2", NsCollaboManager.<String>GetValue(reply, "sessionID"),
				Base64.encodeToString("Bo".getBytes("UTF-8"), Base64.NO_WRAP));
		// Status "0" is the server's yes; "-1" is its refusal, as the tests below check.
		assertEquals("0", g.next("LoginRoomResult").get("status"));
		// Each booth's attach must answer with that booth's id; with no booths given, the guest
		// only logs in.
		for (String booth : booths) {
			g.socket.postCommandAttachBooth(booth, 0);
			assertEquals(booth, g.next("AttachBoothResult").get("bid"));
		}
		guest = g;
		return g;
	}

	/** The models under m (children and model properties), depth first. */
	private static List<IModel> tree(IModel m, List<IModel> out) {
		out.add(m);
		for (String name : m.getAllPropertyNames()) {
			if (m.getPropertyAsObject(name) instanceof IModel) tree((IModel) m.getPropertyAsObject(name), out);
		}
		for (IModel c = m.getFirstChild(); c != null; c = c.getNextSibling()) tree(c, out);
		return out;
	}

	/**
	 * For a root of type D holding an E with property P this gives "D[...] E[P] ". No entry but
	 * the first has a space before it, so searching for " E[" skips the root's own type.
	 */
	private static String types(IModel m) {
		StringBuilder sb = new StringBuilder();
		for (IModel t : tree(m, new ArrayList<IModel>())) sb.append(t.getModelType()).append(t.getAllPropertyNames()).append(' ');
		return sb.toString();
	}

	/** A finger drawn through the points on the page (pixels from 40% across, 30% down the page area). */
	private void draw(float... xy) throws Exception {
		touchFrom(editor.getViewport(), 0.4f, 0.3f, xy);
	}

	private void command(NtCommand command, CmContext context) throws Exception {
		window.getCommandManager().execCommand(command, context);
		idle();
	}

	/** The commands of the menu entries shown (a sub-menu's entry by its caption). */
	private List<String> menuShown() {
		List<CustomMenuView.MenuItemView> items = new ArrayList<CustomMenuView.MenuItemView>();
		Screens.menuItems(editor.findViewById(R.id.CustomMenuView), items);
		List<String> shown = new ArrayList<String>();
		for (CustomMenuView.MenuItemView item : items) if (item.isShown() && item.GetMenuItem() != null) shown.add(item.GetMenuItem().is_haveSubMenu() ? item.GetMenuItem().get_caption() : String.valueOf(item.GetMenuItem().get_command()));
		return shown;
	}

	/** The entries picked in turn from the editor's main menu (commands by name, sub-menus by caption). */
	private void fromMainMenu(String... entries) throws Exception {
		Screens.tap(editor.findViewById(R.id.editor_commandbar_btn_menu));
		for (String entry : entries) Screens.choose(editor, entry);
	}

	/** The yes of the confirmation the command, picked from the main menu, asks (its message). */
	private void confirm(NtCommand command, int message) throws Exception {
		fromMainMenu(command.name());
		Screens.waitForAlert(editor, editor.getString(message));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Text committed through this connection reaches the view as a soft keyboard's text would.
	 */
	private static InputConnection keyboard(View view) {
		return view.onCreateInputConnection(new EditorInfo());
	}

	/** The text of the next text unit directed to the page whose text has the given part. */
	private static String textReceived(Guest bo, String page, String part) throws Exception {
		for (int i = 0; i < 5; i++) {
			for (IModel m : tree(bo.direction(page), new ArrayList<IModel>())) {
				if (m instanceof TextModel && ((TextModel) m).getText().toString().contains(part)) return ((TextModel) m).getText().toString().trim();
			}
		}
		return null;
	}

	@Test
	public void aSharedNoteIsJoinedWithItsPasswordAndAStrokeATextUnitAndANewPageReachTheOtherUser() throws Exception {
		NtDocument doc = share();
		assertNotNull("the shared note directs its edits", doc.getDirectionManager());
		// Pages are booths named by their page id; ROOM is attached as well, because page list
		// changes go there.
		String page = doc.getMainSheet().getCurrentPage().getPageId();
		Guest bo = join(doc, page, "ROOM");

		editor.findViewById(R.id.editor_modebar_btn_pen).performClick();
		idle();
		draw(0, 0, 40, 30, 80, 10);
		// The stroke's direction targets a unit and holds a model of type E.
		IModel stroke = bo.direction(page); // the page's drawing unit gets the drawn element
		assertTrue(stroke.getPropertyAsString("target") + ": " + types(stroke), stroke.getPropertyAsString("target").contains("[unit]")
				&& types(stroke).contains(" E["));
		IModel element = null; // the element arrives whole: the other user can draw its points
		// The last E found in the tree is kept.
		for (IModel m : tree(stroke, new ArrayList<IModel>())) if ("E".equals(m.getModelType())) element = m;
		// Three points were drawn, so more than two must arrive.
		assertTrue(types(stroke), element.getPropertyAsPointArray("P") != null && element.getPropertyAsPointArray("P").size() > 2);

		CmContext mode = new CmContext();
		// The "index" extra selects the note mode that the command switches to.
		mode.setExtData("index", NtNoteController.NoteMode.TEXT);
		command(NtCommand.CMD_SET_NOTEMODE, mode);
		// A tap at 30% across and 60% down: down and up at one spot 40 ms apart. The looper then
		// runs 400 ms ahead so delayed touch handling finishes.
		long t = SystemClock.uptimeMillis();
		editor.getViewport().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, editor.getViewport().getWidth() * 0.3f, editor.getViewport().getHeight() * 0.6f, 0));
		editor.getViewport().dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, editor.getViewport().getWidth() * 0.3f, editor.getViewport().getHeight() * 0.6f, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
		waitFor("text unit focused", () -> window.getMainSheet().getFocusUnit() instanceof UnTextUnit);
		UnTextUnit unit = (UnTextUnit) window.getMainSheet().getFocusUnit();
		// The view that takes keyboard input is the focused view in the text unit's soft-input
		// root.
		keyboard(unit.getViewForSoftInput().getRootView().findFocus()).commitText("Hi\nworld", 1); // two lines: the unit grows
		idle();
		// The unit's direction is read only after focus is dropped, so text read earlier would not
		// be checked.
		UnTextUnitStateManager.sharedInstance().requestKillTextUnitFocus(); // the text unit is done
		idle();
		assertEquals("Hi\nworld", textReceived(bo, page, "world"));
		// an edit of the unit that keeps its frame (the short line gets longer) reaches the other user too
		float width = unit.getWidth(), height = unit.getHeight();
		window.getMainSheet().requestSetFocus(unit);
		waitFor("text unit focused again", () -> window.getMainSheet().getFocusUnit() == unit);
		// The caret goes two places from the start, after the first two letters, so "!" gives
		// "Hi!\nworld".
		unit.getTextModel().setSelectedTextRange(new TextRange(unit.getTextModel().positionFromPosition(unit.getTextModel().beginningOfDocument(), 2)));
		keyboard(unit.getViewForSoftInput().getRootView().findFocus()).commitText("!", 1);
		idle();
		UnTextUnitStateManager.sharedInstance().requestKillTextUnitFocus();
		idle();
		assertTrue(width == unit.getWidth() && height == unit.getHeight());
		assertEquals("Hi!\nworld", textReceived(bo, page, "!"));

		// The page list change goes to ROOM with target TheNote. The list "il" holds the page it
		// follows, then a list whose first model is the new "$page".
		command(NtCommand.CMD_NEW_PAGE, null);
		IModel insert = bo.direction("ROOM"); // the note's page list: the new page after the first
		assertEquals("TheNote", insert.getPropertyAsString("target"));
		List<?> insertion = insert.getPropertyAsModel("data").getPropertyAsList("il");
		assertEquals(page, insertion.get(0));
		assertEquals("$page", ((IModel) ((List<?>) insertion.get(1)).get(0)).getModelType());
	}

	@Test
	public void presenterAndWriteAccessChangeWhatTheOtherMayDo() throws Exception {
		// Before sharing, the menu offers sharing but no chair.
		fromMainMenu(); // a plain note's main menu: no chair
		assertTrue(menuShown().toString(), menuShown().contains("CMD_COLLABO_NEW_DOCUMENT") && !menuShown().contains("CMD_COLLABO_BECOME_PRESENTER"));
		// Back closes the open menu before the share.
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		NtDocument doc = share();
		// the main menu lists the shared note's share commands; Distribute's ways send the note or ask to send its URL, Roles opens its dialog
		String distribute = editor.getString(R.string.ShareMenu_Distribute_Note);
		fromMainMenu();
		assertTrue(menuShown().toString(), menuShown().containsAll(Arrays.asList("CMD_COLLABO_BECOME_PRESENTER", "CMD_COLLABO_MANAGE_MEMBER", "CMD_COLLABO_DISABLE_WRITE_ACCESS")));
		// A fake app that handles ACTION_SEND for the shared note's MIME type, so distributing by
		// application finds an activity to start.
		ResolveInfo app = new ResolveInfo(); // an app on the device takes the shared note's file
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.example.mail";
		shadowOf(editor.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("application/vnd.zenvitec.atshare"), app);
		Screens.choose(editor, distribute);
		Screens.choose(editor, "CMD_COLLABO_DISTRIBUTE_BY_APPLICATION");
		// getNextStartedActivity removes each intent it returns, so the loop looks through the
		// activities started since the last check.
		waitFor("the shared note sent to the app", () -> { Intent sent = shadowOf(editor).getNextStartedActivity(); return sent != null && "application/vnd.zenvitec.atshare".equals(sent.getType()); });
		fromMainMenu(distribute, "CMD_COLLABO_DISTRIBUTE_URL_BY_APPLICATION");
		Screens.waitForAlert(editor, editor.getString(R.string.Msg_Distribute_ShareNote_Url_To_Application));
		// The URL offer is declined with the negative button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		fromMainMenu("CMD_COLLABO_MANAGE_MEMBER");
		Screens.tap(Screens.dialog(editor, NsCollaboMemberSettingsDialog.class).getDialog().findViewById(R.id.dlg_left_button));
		// A second page is made and left again, so the guest attaches only to the first page; the
		// presenter's move to the second page then shows up as the app following.
		String first = doc.getMainSheet().getCurrentPage().getPageId();
		command(NtCommand.CMD_NEW_PAGE, null);
		String second = doc.getMainSheet().getCurrentPage().getPageId();
		command(NtCommand.CMD_PAGE_BACKW, null);
		waitFor("back on the first page", () -> first.equals(doc.getMainSheet().getCurrentPage().getPageId()));
		Guest bo = join(doc, first);

		// the other user takes the chair and shows the second page: the app's page follows
		bo.socket.postCommandChangeMode("presenter", "enable");
		assertEquals("0", bo.next("ChangeModeResult").get("status"));
		waitFor("a presenter in the room", () -> NsCollaboManager.getInstance().existPresenter());
		// The viewing position is a URL-encoded JSON array whose first element is the page id; the
		// other numbers are passed as they stand.
		bo.socket.postCommandChangeProperty("viewingPosition", java.net.URLEncoder.encode("[\"" + second + "\",0,0,400,300,1]", "UTF-8"));
		waitFor("the app follows the presenter", () -> second.equals(doc.getMainSheet().getCurrentPage().getPageId()));
		// while the other is presenter, the app's user can't take the chair
		bo.socket.postCommandChangeMode("presenter", "disable");
		waitFor("no presenter", () -> !NsCollaboManager.getInstance().existPresenter());
		fromMainMenu("CMD_COLLABO_BECOME_PRESENTER");
		waitFor("the app's user presents", () -> NsCollaboManager.getInstance().isPresenter());
		// The app's user taking the chair sends the guest a RoomUpdated for the mode with self
		// "0", carrying the new mode string.
		assertEquals("owner=enable,presenter=enable,clerk=disable,speaker=enable",
				bo.next("RoomUpdated", "value", "mode", "self", "0").get("mode"));
		bo.socket.postCommandChangeMode("presenter", "enable");
		// With the app's user in the chair, the guest's request for it is refused.
		assertEquals("-1", bo.next("ChangeModeResult").get("status"));

		// write access off: the other may no longer post; on again: it may
		byte[] nothing = { 0 };
		confirm(NtCommand.CMD_COLLABO_DISABLE_WRITE_ACCESS, R.string.UpdateRoomMode_Msg_For_ReadOnly);
		bo.next("ModeChanged", "key", "speaker", "value", "disable");
		bo.socket.postCommandDirectionBinary(nothing, first, false, false, "0");
		assertEquals("-1", bo.next("PostDataResult").get("status"));
		// the menu now offers only the other half of each pair: Resign Chair and Free writing
		waitFor("the room read-only", () -> "readonly".equals(NsCollaboManager.getInstance().roomMode()));
		fromMainMenu();
		assertTrue(menuShown().toString(), menuShown().containsAll(Arrays.asList("CMD_COLLABO_RESIGN_PRESENTER", "CMD_COLLABO_ENABLE_WRITE_ACCESS")) && !menuShown().contains("CMD_COLLABO_BECOME_PRESENTER") && !menuShown().contains("CMD_COLLABO_DISABLE_WRITE_ACCESS"));
		// Back closes the menu left open by the check above, before confirm opens it again.
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		confirm(NtCommand.CMD_COLLABO_ENABLE_WRITE_ACCESS, R.string.UpdateRoomMode_Msg_For_Free);
		bo.next("ModeChanged", "key", "speaker", "value", "enable");
		bo.socket.postCommandDirectionBinary(nothing, first, true, false, "0");
		assertEquals("0", bo.next("PostDataResult").get("status"));

		// invited in Roles as Chair (the default), the other writes in a read-only room only while it holds the chair
		giveBoRole(R.id.roleRadioGroup_presenter);
		confirm(NtCommand.CMD_COLLABO_DISABLE_WRITE_ACCESS, R.string.UpdateRoomMode_Msg_For_ReadOnly);
		bo.next("ModeChanged", "key", "speaker", "value", "disable");
		bo.socket.postCommandDirectionBinary(nothing, first, false, false, "0");
		assertEquals("-1", bo.next("PostDataResult").get("status"));
		waitFor("Bo shown as not writing", () -> NsCollaboManager.getInstance().userInfoArray().stream()
				.anyMatch(u -> "Bo".equals(u.nickName)
						&& (u.userMode & NsCollaboManager.CollaboUserMode.MODE_SPEAKER) == 0));
		fromMainMenu("CMD_COLLABO_RESIGN_PRESENTER");
		// Resigning sends the guest the room's mode with presenter disabled.
		bo.next("RoomUpdated", "value", "mode", "mode", "owner=enable,presenter=disable,clerk=disable,speaker=enable");
		// her own entry comes back too: at once no one chairs the room, and she may take the chair again
		for (int i = 0; i < 10 && NsCollaboManager.getInstance().existPresenter(); i++) idle();
		assertFalse("a chair after Resign Chair", NsCollaboManager.getInstance().existPresenter());
		fromMainMenu("CMD_COLLABO_BECOME_PRESENTER");
		bo.next("RoomUpdated", "value", "mode", "mode", "owner=enable,presenter=enable,clerk=disable,speaker=enable");
		fromMainMenu("CMD_COLLABO_RESIGN_PRESENTER");
		bo.next("RoomUpdated", "value", "mode", "mode", "owner=enable,presenter=disable,clerk=disable,speaker=enable");
		// In the read-only room, taking the chair gives the guest writing (speaker enable), and
		// giving the chair up takes it away.
		bo.socket.postCommandChangeMode("presenter", "enable");
		bo.next("ModeChanged", "key", "speaker", "value", "enable");
		bo.socket.postCommandDirectionBinary(nothing, first, true, false, "0");
		assertEquals("0", bo.next("PostDataResult").get("status"));
		bo.socket.postCommandChangeMode("presenter", "disable");
		bo.next("ModeChanged", "key", "speaker", "value", "disable");
		bo.socket.postCommandDirectionBinary(nothing, first, false, false, "0");
		assertEquals("-1", bo.next("PostDataResult").get("status"));
		confirm(NtCommand.CMD_COLLABO_ENABLE_WRITE_ACCESS, R.string.UpdateRoomMode_Msg_For_Free);
		bo.next("ModeChanged", "key", "speaker", "value", "enable");
		bo.socket.postCommandDirectionBinary(nothing, first, true, false, "0");
		assertEquals("0", bo.next("PostDataResult").get("status"));

		// made a Viewer in Roles, the other may not write nor take the chair
		giveBoRole(R.id.roleRadioGroup_visitor);
		bo.next("ModeChanged", "key", "speaker", "value", "disable");
		bo.socket.postCommandDirectionBinary(nothing, first, false, false, "0");
		assertEquals("-1", bo.next("PostDataResult").get("status"));
		bo.socket.postCommandChangeMode("presenter", "enable");
		assertEquals("-1", bo.next("ChangeModeResult").get("status"));
		waitFor("Bo shown as not writing", () -> NsCollaboManager.getInstance().userInfoArray().stream()
				.anyMatch(u -> "Bo".equals(u.nickName) && (u.userMode & NsCollaboManager.CollaboUserMode.MODE_SPEAKER) == 0));
		// made Presenter, it writes again
		giveBoRole(R.id.roleRadioGroup_speaker);
		bo.next("ModeChanged", "key", "speaker", "value", "enable");
		bo.socket.postCommandDirectionBinary(nothing, first, true, false, "0");
		assertEquals("0", bo.next("PostDataResult").get("status"));
	}

	/** Roles from the main menu: the other user (added the first time) gets the role, then Done sends the roles. */
	private void giveBoRole(int role) throws Exception {
		fromMainMenu("CMD_COLLABO_MANAGE_MEMBER");
		NsCollaboMemberSettingsDialog roles = Screens.dialog(editor, NsCollaboMemberSettingsDialog.class);
		ListView rows = (ListView) roles.getDialog().findViewById(R.id.memberList);
		if (rows.getCount() < 2) {
			Screens.tap(roles.getDialog().findViewById(R.id.addMemberBtn));
			UserManagementDialog invite = Screens.dialog(editor, UserManagementDialog.class);
			((EditText) invite.getDialog().findViewById(R.id.MailaddressText)).setText("bo@example.org");
			Screens.tap(invite.getDialog().findViewById(R.id.dlg_right_button));
		}
		Screens.tap(Screens.find(rows.getChildAt(1).findViewById(role), RadioButton.class));
		Screens.tap(roles.getDialog().findViewById(R.id.dlg_right_button));
	}

	/** Types a chat line, once the bar has set its chat input up (after the login). */
	private void typeChat(String text) throws Exception {
		View input = editor.findViewById(R.id.chatInputField);
		waitFor("chat typed", () -> {
			if (((TextUnitEdit) input).isContentEmpty()) keyboard(input).commitText(text, 1);
			return !((TextUnitEdit) input).isContentEmpty();
		});
	}

	@Test
	public void chatMessagesReachTheOtherUser() throws Exception {
		NtDocument doc = share();
		Guest bo = join(doc, "CHAT");
		typeChat("Coffee at three?");
		Screens.tap(editor.findViewById(R.id.chatSendBtn));
		IModel chat = bo.direction("CHAT");
		// A chat direction targets TheChat, and its data is the line's text model.
		assertEquals("TheChat", chat.getPropertyAsString("target"));
		TextModel said = (TextModel) chat.getPropertyAsModel("data");
		assertEquals("Coffee at three?", said.getText().toString().trim()); // read as it arrives

		// the other user answers with a chat direction of its own: a line of the app's chat list
		said.setText("Fine, at three");
		// Taken before the post: the line's timestamp must match either this time or the time
		// after it arrives, so a clock tick in between does not fail the check.
		Date sent = new Date();
		bo.post(chat, "CHAT");
		ListAdapter lines = ((ListView) editor.findViewById(R.id.chatList)).getAdapter();
		// A one-slot array, so the lambda below can store the line it finds.
		Map<?, ?>[] line = { null };
		waitFor("the answer in the app's chat list", () -> {
			for (int i = 0; i < lines.getCount(); i++) {
				Object m = ((Map<?, ?>) lines.getItem(i)).get("textModel");
				if (m != null && ((TextModel) m).getText().toString().contains("Fine, at three")) line[0] = (Map<?, ?>) lines.getItem(i);
			}
			return line[0] != null;
		});
		// the line shows the time it was said
		assertTrue(line[0].get("timeStamp") + "", Arrays.asList(NsCollaboUtils.timestampString(sent), NsCollaboUtils.timestampString(new Date())).contains(line[0].get("timeStamp")));
		// on a phone the bar's send button opens the chat input, whose Cancel and Done show their words
		RuntimeEnvironment.setQualifiers("w411dp-h891dp-normal-port");
		editor.closeCollaboModeBar();
		editor.openCollaboModeBar();
		Screens.tap(editor.findViewById(R.id.chatSendBtn));
		assertEquals(Arrays.asList("Cancel"), Screens.texts(editor.findViewById(R.id.chat_cancel_button)));
		assertEquals(Arrays.asList("Done"), Screens.texts(editor.findViewById(R.id.chat_done_button)));
		assertTrue("the chat input's Done is on the screen", editor.findViewById(R.id.chat_done_button).getGlobalVisibleRect(new Rect()));
	}

	/** The note opened again in an editor made on a phone. */
	private void openOnAPhone() throws Exception {
		RuntimeEnvironment.setQualifiers("w411dp-h891dp-normal-port");
		Intent open = editor.getIntent();
		window.getCommandManager().execCommand(NtCommand.CMD_CLOSE_DOCUMENT, null);
		waitFor("note closed", () -> window.getDocument() == null);
		editor = Robolectric.buildActivity(EditorActivity.class, open).setup().get();
		waitFor("note open", () -> window.isNotePrepared() && editor.getViewport().getWidth() > 0);
	}

	@Test
	public void onAPhoneThePanelsBackAndTabsTakeTapsAndTheSharePalletOpensItAgain() throws Exception {
		openOnAPhone();
		Guest bo = join(share(), "CHAT");
		// the panel's tabs and Back lie below the top bar: taps there reach them
		Screens.tapInWindow(editor, editor.findViewById(R.id.button_user));
		assertTrue("the User tab took the tap", editor.findViewById(R.id.userListGroup).isShown());
		Screens.tapInWindow(editor, editor.findViewById(R.id.button_chat));
		assertTrue("the Chat tab took the tap", editor.findViewById(R.id.chatListGroup).isShown());
		Screens.tap(editor.findViewById(R.id.chatSendBtn));
		typeChat("Coffee at three?");
		Screens.tap(editor.findViewById(R.id.chat_done_button));
		IModel chat = bo.direction("CHAT");
		waitFor("the line in the app's chat list", () -> ((ListView) editor.findViewById(R.id.chatList)).getAdapter().getCount() > 0);
		Screens.tapInWindow(editor, editor.findViewById(R.id.button_back));
		assertTrue("Back hid the panel", editor.getCollaboModeBar().isHidden());
		// the share pallet shows, its chat button opens the panel again, and the other user's answer marks the button
		UiSharePalletViewGroup pallet = Screens.find(editor.getHover(), UiSharePalletViewGroup.class);
		assertNotNull("the share pallet", pallet);
		ImageButton chatButton = Screens.find(pallet, ImageButton.class);
		Screens.tapInWindow(editor, chatButton);
		assertTrue("the pallet's chat button opened the panel", !editor.getCollaboModeBar().isHidden() && editor.findViewById(R.id.chatList).isShown());
		Screens.tapInWindow(editor, editor.findViewById(R.id.button_back));
		// The button's picture is kept before the answer, and the chat alert is seen as a change
		// to it.
		Bitmap unmarked = ((BitmapDrawable) chatButton.getDrawable()).getBitmap();
		((TextModel) chat.getPropertyAsModel("data")).setText("Fine, at three");
		bo.post(chat, "CHAT");
		waitFor("the chat alert on the pallet", () -> !unmarked.sameAs(((BitmapDrawable) chatButton.getDrawable()).getBitmap()));
	}

	/** The share pallet's chat button picture, once the pallet has redrawn it like, or unlike, the given one. */
	private static Bitmap palletPicture(ImageButton button, Bitmap than, boolean same) throws Exception {
		waitFor("the pallet redrawn", () -> ((BitmapDrawable) button.getDrawable()).getBitmap().sameAs(than) == same);
		return ((BitmapDrawable) button.getDrawable()).getBitmap();
	}

	@Test
	public void onAPhoneTheSharePalletShowsTheMembersModeAndAnotherMembersChair() throws Exception {
		openOnAPhone();
		Guest bo = join(share());
		Screens.tapInWindow(editor, editor.findViewById(R.id.button_back)); // the panel hidden: the pallet shows
		UiSharePalletViewGroup pallet = Screens.find(editor.getHover(), UiSharePalletViewGroup.class);
		ImageButton button = Screens.find(pallet, ImageButton.class);
		NsCollaboManager ns = NsCollaboManager.getInstance();
		// The pictures are compared against the one shown once the app's user may write.
		waitFor("a writer", () -> (ns.collaboUserMode() & NsCollaboManager.CollaboUserMode.MODE_SPEAKER) != 0);
		Bitmap writer = ((BitmapDrawable) button.getDrawable()).getBitmap();
		// the other member takes the chair: the chair picture shows around the writer's, and goes when it resigns
		bo.socket.postCommandChangeMode("presenter", "enable");
		Bitmap chaired = palletPicture(button, writer, false);
		// The centre pixel of the writer's picture must survive inside the chair's picture.
		int mid = writer.getWidth() / 2;
		assertEquals("the writer's picture on the chair's", writer.getPixel(mid, mid), chaired.getPixel(mid, mid));
		bo.socket.postCommandChangeMode("presenter", "disable");
		palletPicture(button, writer, true);
		fromMainMenu("CMD_COLLABO_BECOME_CLERK");
		Bitmap clerk = palletPicture(button, writer, false);
		fromMainMenu("CMD_COLLABO_RESIGN_CLERK");
		palletPicture(button, writer, true);
		// a viewer: the server's word that the app's user may no longer write (the stand-in's owner always writes)
		Map<String, Object> noWriting = new HashMap<String, Object>();
		noWriting.put("cmd", "ModeChanged");
		noWriting.put("key", "speaker");
		noWriting.put("value", "disable");
		// The packet is handed straight to the manager as if it came from the server; the pallet
		// is then redrawn with updateSharePallet.
		ns.collaboSocketReceivedData(noWriting, "*", "S0");
		editor.updateSharePallet(false);
		assertFalse("a viewer looks like a clerk", palletPicture(button, writer, false).sameAs(clerk));
	}

	@Test
	public void theCollaborationBarShowsTheMembersAndTheChat() throws Exception {
		join(share());
		View bar = editor.findViewById(R.id.collabomodebar_layer);
		waitFor("the members in the bar", () -> Screens.texts(bar).containsAll(Arrays.asList("Ann", "Bo")));
		assertTrue(bar.getWidth() + "x" + bar.getHeight(), bar.getWidth() > 0 && bar.getHeight() > 0);
		assertTrue("Bo's name has room", Screens.showing(bar, "Bo").getWidth() > 0);
		// the names stand on the bar's light panel, not on the editor's grey desk
		Bitmap shot = EditorTextAndImageTest.shot(editor);
		TextView name = (TextView) Screens.showing(bar, "Bo");
		int[] nameAt = new int[2];
		name.getLocationInWindow(nameAt);
		// The bar's colour is sampled 4 px right of the name, halfway down. Contrast is (lighter +
		// 0.05) / (darker + 0.05): text luminance 1.0 on 0.2 gives 1.05 / 0.25 = 4.2, which passes
		// the minimum of 3.
		float text = Color.luminance(name.getCurrentTextColor()), behind = Color.luminance(shot.getPixel(nameAt[0] + name.getWidth() + 4, nameAt[1] + name.getHeight() / 2));
		assertTrue("Bo's name reads on the bar", (Math.max(text, behind) + 0.05f) / (Math.min(text, behind) + 0.05f) >= 3);
		assertTrue("the chat input on the screen", editor.findViewById(R.id.chatInputField).getGlobalVisibleRect(new Rect())
				&& editor.findViewById(R.id.chatSendBtn).getGlobalVisibleRect(new Rect()));
		// the bar's buttons (close and open, also the guidance panel's; new meeting, private, chat alert) show their pictures
		for (int id : new int[] { R.id.closeButton, R.id.closeButtonForGuidance, R.id.openButton, R.id.openButtonForGuidance, R.id.subCollaboStartBtn, R.id.subPrivateModeBtn, R.id.chatAlert }) {
			ImageView button = (ImageView) bar.findViewById(id);
			// Measured with no limits, so even hidden buttons report their picture's own size.
			button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			assertTrue(button.getResources().getResourceEntryName(id) + " has a picture", button.getDrawable() != null && button.getMeasuredWidth() > 0 && button.getMeasuredHeight() > 0);
		}
		// the hover's button steps back from the bar
		View button = editor.getHover().getShowBarBtn();
		int[] at = new int[2], barAt = new int[2];
		// The hover's show-bar button must end at or before the bar's left edge.
		waitFor("the hover's button left of the bar", () -> {
			button.getLocationOnScreen(at);
			editor.findViewById(R.id.mainContainer).getLocationOnScreen(barAt);
			return at[0] + button.getWidth() <= barAt[0];
		});
		// close makes the bar small, with its open button drawn and no chat alert before a message; open brings it back
		Screens.tap(bar.findViewById(R.id.closeButton));
		View open = bar.findViewById(R.id.openButton);
		assertTrue("the small bar's open button", open.isShown() && open.getWidth() > 0 && !bar.findViewById(R.id.chatAlert).isShown());
		Screens.tap(open);
		assertTrue("the bar large again", bar.findViewById(R.id.mainContainer).isShown());
	}

	@Test
	public void leavingClosesTheRoomForThatUser() throws Exception {
		share();
		Guest bo = join(window.getDocument());
		// The app's user id is read before closing, because the guest's logout notice must name
		// it.
		String ann = NsCollaboManager.getInstance().userId();
		window.getCommandManager().execCommand(NtCommand.CMD_CLOSE_DOCUMENT, null);
		waitFor("note closed", () -> window.getDocument() == null);
		// Closing the note logs the app out: the guest gets the logout, and the manager is left
		// offline with no collaboration.
		assertEquals(ann, bo.next("RoomUpdated", "value", "logout").get("uid"));
		assertEquals(NsCollaboManager.ConnectStatus.OFFLINE, NsCollaboManager.getInstance().connectStatus());
		assertEquals(NsCollaboManager.CollaboType.COLLABO_NONE, NsCollaboManager.getInstance().collaboType());
	}

	@Test
	public void theBarStaysInThePrivateLayerAndItsButtonBringsTheSharedLayerBack() throws Exception {
		share();
		View bar = editor.findViewById(R.id.collabomodebar_layer);
		Screens.tap(bar.findViewById(R.id.collaboModeBtn)); // to the private layer
		assertEquals(NsCollaboManager.CollaboMode.PRIVATE, NsCollaboManager.getInstance().collaboMode());
		View back = bar.findViewById(R.id.privateModeBtn);
		assertTrue("the bar's private-layer button", back != null && back.isShown() && back.getGlobalVisibleRect(new Rect())); // drawn, not 0 px high
		Screens.tap(back);
		waitFor("the shared layer", () -> NsCollaboManager.getInstance().collaboMode() == NsCollaboManager.CollaboMode.COLLABO);
		idle();
		assertTrue("the share panel", bar.findViewById(R.id.mainContainer).isShown() && bar.findViewById(R.id.collaboModeBtn).isShown());
	}

	@Test
	public void theInviteDialogsMeetingHistoryListsASavedMeeting() throws Exception {
		// the members set for a new shared note are saved as a meeting (the member dialog's done)
		window.getCommandManager().execCommand(NtCommand.CMD_COLLABO_NEW_DOCUMENT, null);
		NsCreateCollaboDocumentDialogEx create = Screens.dialog(editor, NsCreateCollaboDocumentDialogEx.class);
		// The create dialog shows one of two member buttons, and whichever is shown is used for
		// both openings.
		View members = create.getDialog().findViewById(create.getDialog().findViewById(R.id.memberBtn).isShown() ? R.id.memberBtn : R.id.memberBtnOld);
		Screens.tap(members);
		NsCollaboMemberSettingsDialog settings = Screens.dialog(editor, NsCollaboMemberSettingsDialog.class);
		Screens.tap(settings.getDialog().findViewById(R.id.addMemberBtn));
		UserManagementDialog invite = Screens.dialog(editor, UserManagementDialog.class);
		((EditText) invite.getDialog().findViewById(R.id.MailaddressText)).setText("bo@example.org");
		Screens.tap(invite.getDialog().findViewById(R.id.dlg_right_button));
		// a member row's role buttons each read their own whole word
		View roles = ((ListView) settings.getDialog().findViewById(R.id.memberList)).getChildAt(0).findViewById(R.id.roleRadioGroup);
		// The row's radio group lists the three role captions in this order.
		assertEquals(Arrays.asList(editor.getString(R.string.ManageParticipantsDlg_Chair), editor.getString(R.string.ManageParticipantsDlg_Presenter), editor.getString(R.string.ManageParticipantsDlg_Viewer)), Screens.texts(roles));
		Screens.tap(settings.getDialog().findViewById(R.id.dlg_right_button));
		// the next invite dialog's meeting history lists it
		Screens.tap(members);
		settings = Screens.dialog(editor, NsCollaboMemberSettingsDialog.class);
		Screens.tap(settings.getDialog().findViewById(R.id.addMemberBtn));
		invite = Screens.dialog(editor, UserManagementDialog.class);
		View meeting = invite.getDialog().findViewById(R.id.history_meeting_btn);
		assertNotNull("the meeting history button", meeting);
		Screens.tap(Screens.find(meeting, RadioButton.class));
		List<String> rows = Screens.texts(invite.getDialog().findViewById(R.id.listview));
		// The history list must hold a row that starts with the history prefix, left by the
		// meeting saved when the first member dialog was closed with its right-hand button.
		assertTrue(rows.toString(), rows.stream().anyMatch(t -> t.startsWith(editor.getString(R.string.ManageParticipantsDlg_Address_History_Prefix))));
	}
}
