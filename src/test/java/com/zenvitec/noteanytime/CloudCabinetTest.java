/*
 * Drives the cloud cabinet end to end under Robolectric, through the screens a user sees, against
 * a CloudServer and a DriveServer that each test starts over a temporary folder. Every test begins
 * with start(), directly or through signedInWithANoteInADrive, which reinstalls the app, rebinds
 * the sync receivers, launches MainActivity and points the app at the fresh servers. stop() undoes
 * that after every test. Services the app starts are not run on their own: runServices() runs
 * them, and syncing() calls it, so every wait on a sync must poll syncing() to let it progress.
 * Assertions then read the servers' records and the files the drive keeps under the temporary
 * folder.
 */
package com.zenvitec.noteanytime;

import static com.zenvitec.noteanytime.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenvitec.cm.CmMimeType;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.dm.fw.sync.DmIntentServiceRunManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.lb.LbLibraryItemManager;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdErrCode;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.beans.SdDriveBean;
import com.zenvitec.stubs.server.CloudServer;
import com.zenvitec.stubs.server.DriveServer;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.cabinet.NoteListViewFragment;
import com.zenvitec.ui.cabinet.user.ChangePassword;
import com.zenvitec.ui.cabinet.user.EditAccount;
import com.zenvitec.ui.cabinet.user.EntryUser;
import com.zenvitec.ui.cabinet.user.LoginUser;
import com.zenvitec.ui.cabinet.user.RequiredEula;
import com.zenvitec.ui.cabinet.user.UserViewActivity;
import com.zenvitec.ui.cabinet.user.WithdrawalUser;
import com.zenvitec.ui.cabinet.user.management.DriveMemberAdminDialog;
import com.zenvitec.ui.cabinet.user.management.DriveNameDialog;
import com.zenvitec.ui.cabinet.user.management.UserManagementDialog;
import com.zenvitec.ui.cabinet.user.management.UserManagementItem;
import com.zenvitec.ui.cabinet.user.management.UserManagementListAdapter;
import com.zenvitec.ui.dialog.CabinetUserAccount;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The cloud cabinet as a user works it from the cabinet screen, against the stand-in account
 * service and drive storage: an account made, used and withdrawn; a full sync (notes, tags, folders
 * and a library item); a change made on the drive by another device and one made here, each
 * reaching the other side; a shared drive, its members, an invitation declined and one taken up,
 * and a note in it edited under its edit flag, and one opened from its thumbnail and drawn on, sent by
 * Auto send once the editor closes (on Wi-Fi, not on a mobile network with cellular off); the
 * messages for a wrong password, a forgotten one (its link in each dialog that has one) and an
 * unreachable service. Each test signs out through the app at its end.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudCabinetTest {
	/**
	 * Its root holds the "drive" folder the DriveServer keeps its files in, and tests read uploads
	 * from it directly: the account's files under drive/dav/<userId>/noteanytime, the shared
	 * drives' under drive/sd/<driveId>.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Both servers stay null until start() creates them, which is why stop() checks them before
	 * stopping them.
	 */
	private DriveServer drive;
	private CloudServer cloud;
	/**
	 * Kept so draw() can pause and resume the cabinet around the editor and the rotation test can
	 * recreate it; activity is reassigned after a recreate so the helpers reach the new instance.
	 */
	private ActivityController<MainActivity> main;
	private MainActivity activity;

	private void start() throws Exception {
		// Robolectric gives each test a new application and data folder in the same process: the
		// app's start runs again for this install (NtStartup runs once per process and would keep
		// the tagged drive and drive registry in the earlier test's data folder), and the sync's
		// receivers, which the process's sync controllers registered once with the earlier test's
		// application, are registered with this one, as one application keeps them for the whole
		// process (the controllers stay and register none again, so their events would reach no one).
		RuntimeEnvironment.setQualifiers("xlarge-land");
		// newInstall() runs before the receivers are registered with the new application, and
		// installed() after, so the cabinet below is built on an install that already has them.
		newInstall();
		// The field is read by its name as spelled in DmIntentServiceRunManager; if that field is
		// renamed, getDeclaredField throws NoSuchFieldException and every test fails in start().
		Field receivers = DmIntentServiceRunManager.class.getDeclaredField("_recieverMap");
		receivers.setAccessible(true);
		// Each key is taken as an intent action and each value as the receiver for it, so every
		// receiver gets a filter for exactly its own action.
		for (Map.Entry<?, ?> r : ((Map<?, ?>) receivers.get(DmIntentServiceRunManager.getInstance())).entrySet()) {
			RuntimeEnvironment.getApplication().registerReceiver((BroadcastReceiver) r.getValue(), new IntentFilter((String) r.getKey()));
		}
		installed();
		// setup() takes the activity through create, start and resume, so the cabinet's views can
		// be found and tapped straight away.
		activity = (main = Robolectric.buildActivity(MainActivity.class).setup()).get();
		// The DriveServer is started first because the CloudServer is built on it.
		drive = (DriveServer) new DriveServer(tmp.newFolder("drive")).start();
		cloud = (CloudServer) new CloudServer(drive).start();
		// The base URL is stored before renewConnection() is called, so the renewed connection is
		// made with the new server; stop() removes the key and renews again in the same order.
		NtUserDefaults.getInstance().setValue(NtUserDefaultsConstants.Keys.DEV_DC_SERVER, cloud.baseUrl());
		CsCloudService.renewConnection();
		// the first start's question about the sample notes is answered first, as it sits on top
		idle();
		// Every dialog shown so far is checked, but only an AlertDialog still showing and holding
		// the sample-notes text gets its negative button; any other dialog is left as it is.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog && showing(d.getWindow().getDecorView(), string(R.string.Sample_Note_Msg_Download_Startup)) != null) {
				tap(((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE));
			}
		}
	}

	/**
	 * Runs after each test even when it failed; a failure inside start() can leave cloud or drive
	 * null, hence the checks before stopping them.
	 */
	@After
	public void stop() {
		// a test stopped midway leaves no user signed in for the next (the sign-out's own step)
		if (user().alreadyLogined) new CsDigitalCabinetUserManager().disconnectFromServer();
		NtUserDefaults.getInstance().removeValue(NtUserDefaultsConstants.Keys.DEV_DC_SERVER);
		CsCloudService.renewConnection();
		if (cloud != null) cloud.stop();
		if (drive != null) drive.stop();
	}

	/**
	 * Opens the anytime menu from its button and picks the entry whose text is the command's
	 * toString().
	 */
	private void command(NtCommand cmd) throws Exception {
		tap(activity.findViewById(R.id.cabinet_anytime_button));
		choose(activity, cmd.toString());
	}

	/**
	 * Sets the text straight on the EditText in the dialog's window, with no key events, and
	 * throws ClassCastException if the id is not an EditText there.
	 */
	private static void type(DialogFragment dlg, int id, String text) {
		((EditText) dlg.getDialog().findViewById(id)).setText(text);
	}

	/** Waits for the message and taps its OK. */
	private void answer(String message) throws Exception {
		try {
			// A timeout from waitFor arrives as an AssertionError; it is rethrown with the current
			// screen appended, so a failure shows what was on screen instead of the awaited
			// message.
			waitFor("message " + message, () -> message.equals(alertMessage()));
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + " on " + screen(activity));
		}
		// Only the latest alert dialog is answered, so the awaited message has to be the one on
		// top; idle() then lets the app react to the OK before the caller goes on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private String string(int id) {
		return activity.getString(id);
	}

	/**
	 * Read anew from the system settings on each call, so polling alreadyLogined follows sign-ins
	 * and sign-outs as they happen.
	 */
	private static CsDCUserInfo user() {
		return CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
	}

	/**
	 * The account dialog is only a hop: the button tapped in it opens the dialog of the given
	 * class, which is returned still showing.
	 */
	private <T extends DialogFragment> T account(int button, Class<T> cls) throws Exception {
		command(NtCommand.CMD_MMJID_ACCOUNT);
		CabinetUserAccount account = dialog(activity, CabinetUserAccount.class);
		tap(account.getDialog().findViewById(button));
		return dialog(activity, cls);
	}

	private LoginUser signIn() throws Exception {
		command(NtCommand.CMD_MMJID_SIGNIN);
		return dialog(activity, LoginUser.class);
	}

	/**
	 * Fills both fields and taps Log in; the caller waits for the outcome, either alreadyLogined
	 * or a message through answer().
	 */
	private void logIn(LoginUser login, String email, String password) throws Exception {
		type(login, R.id.EditText_Mainaddress, email);
		type(login, R.id.EditText_Password, password);
		tap(login.getDialog().findViewById(R.id.button_login));
	}

	/** A reset confirmed and the app's answer once the service took it. */
	private static final int[] RESET_SENT = {
		R.string.CabinetUserPasswordResetConfirmMessage, R.string.SystemOption_Msg_CabinetUser_Password_2 };

	/**
	 * A finger tap on the dialog's "forgot password" link, found by its words; then the messages are
	 * answered in turn.
	 */
	private void forgotPassword(DialogFragment dlg, int... messages) throws Exception {
		// The link is found by its text in the whole window, and its width must be above zero so
		// it was laid out and can be hit.
		View decor = dlg.getDialog().getWindow().getDecorView();
		View link = showing(decor, string(R.string.CabinetUserForgotPassword));
		assertTrue("the link shows its words: " + texts(decor), link != null && link.getWidth() > 0);
		int[] at = new int[2];
		// getLocationInWindow gives the link's top-left corner; a link at (100, 40) sized 80 by 20
		// is touched at (140, 50), its centre, as a real touch on the window instead of a click
		// call.
		link.getLocationInWindow(at);
		EditorTextAndImageTest.touchAt(decor, at[0] + link.getWidth() / 2f, at[1] + link.getHeight() / 2f);
		// Each message is awaited and answered with OK in the order given, so the list must follow
		// the order the app shows them.
		for (int message : messages) answer(string(message));
	}

	@Test
	public void anAccountIsMadeUsedAndWithdrawnFromTheCabinet() throws Exception {
		start();
		LoginUser login = signIn();
		// From the sign-in dialog the create-account button opens the entry dialog; both password
		// fields must hold the same text.
		tap(login.getDialog().findViewById(R.id.button_createZenviTecID));
		EntryUser entry = dialog(activity, EntryUser.class);
		type(entry, R.id.EditText_Nickname, "Ann");
		type(entry, R.id.EditText_Mainaddress, "ann@example.org");
		type(entry, R.id.EditText_Password, "secret-one");
		type(entry, R.id.EditText_ConfirmPassword, "secret-one");
		tap(entry.getDialog().findViewById(R.id.button_go_entry));
		answer(string(R.string.MMJID_MAKE_LAST_STEP_MSG));
		// The account's record is read from the CloudServer itself, so the later assertions see
		// the service's side, not the app's.
		CloudServer.User ann = cloud.user("ann@example.org");
		assertEquals("Ann", ann.name);

		// a wrong password is refused with the app's message; the service's new terms are agreed to
		ann.eulaAgreed = false;
		login = dialog(activity, LoginUser.class);
		logIn(login, "ann@example.org", "wrong-pass");
		// The failed login leaves the sign-in dialog up, so it is looked up again before the next
		// step.
		answer(string(R.string.MMJID_CABINET_USER_MSG_REGISTER_FAILED_ADDRORPASS));
		// the "forgot password" link: with no address the app asks for one; one with no account is refused;
		// with Ann's the service takes the reset, here and in the account's dialogs below
		login = dialog(activity, LoginUser.class);
		// An empty address makes the link ask for one and nothing is sent; the same dialog stays,
		// so the next address is typed into it.
		type(login, R.id.EditText_Mainaddress, "");
		forgotPassword(login, R.string.MMJID_CABINET_USER_MSG_REGISTER_INPUT_EMAIL);
		type(login, R.id.EditText_Mainaddress, "nobody@example.org");
		// An address with no account is confirmed first and only then refused by the service.
		forgotPassword(login, R.string.CabinetUserPasswordResetConfirmMessage,
				R.string.MMJID_CABINET_USER_MSG_REGISTER_INVALID_EMAIL);
		login = dialog(activity, LoginUser.class);
		type(login, R.id.EditText_Mainaddress, "ann@example.org");
		forgotPassword(login, RESET_SENT);
		login = dialog(activity, LoginUser.class);
		logIn(login, "ann@example.org", "secret-one");
		// Only reached because the terms flag was cleared above; yes is tapped before the login
		// completes.
		RequiredEula eula = dialog(activity, RequiredEula.class);
		tap(eula.getDialog().findViewById(R.id.button_yes));
		waitFor("logged in", () -> user().alreadyLogined);
		assertTrue(ann.eulaAgreed);

		// The forgot-password link is tried inside the change dialog first; the dialog stays open
		// afterwards, so the password fields are filled in it.
		ChangePassword change = account(R.id.button_cabinetuser_changepassword, ChangePassword.class);
		forgotPassword(change, RESET_SENT);
		type(change, R.id.EditText_Now_Password, "secret-one");
		type(change, R.id.EditText_New_Password, "secret-two");
		type(change, R.id.EditText_New_Password_Confirm, "secret-two");
		tap(change.getDialog().findViewById(R.id.button_changepassword));
		answer(string(R.string.SystemOption_Msg_CabinetUser_Password_1));
		// The stored password on the service is checked, not just the app's message.
		assertEquals("secret-two", ann.password);

		// an edit with a wrong password is refused with the app's message, and changes nothing
		EditAccount edit = account(R.id.button_cabinetuser_editaccount, EditAccount.class);
		forgotPassword(edit, RESET_SENT);
		type(edit, R.id.EditText_Nickname, "Annie");
		type(edit, R.id.EditText_Password, "wrong-pass");
		tap(edit.getDialog().findViewById(R.id.button_editaccount));
		// The refused edit leaves the service's name unchanged and the dialog open, so the correct
		// password is typed into the same dialog.
		answer(string(R.string.Cabinet_User_Msg_Register_Invalid_Password));
		assertEquals("Ann", ann.name);
		type(edit, R.id.EditText_Password, "secret-two");
		tap(edit.getDialog().findViewById(R.id.button_editaccount));
		answer(string(R.string.SystemOption_Msg_CabinetUser_EditAccount_Success));
		assertEquals("Annie", ann.name);
		// The new name must reach both the service and the locally stored user info.
		assertEquals("Annie", user().nickname);

		// Signs out and back in so that the withdrawal below starts from a fresh login.
		signOut();

		logIn(signIn(), "ann@example.org", "secret-two");
		waitFor("logged in again", () -> user().alreadyLogined);
		WithdrawalUser withdraw = account(R.id.button_cabinetuser_withdrawal, WithdrawalUser.class);
		forgotPassword(withdraw, RESET_SENT);
		type(withdraw, R.id.EditText_Password, "secret-two");
		TextView delete = (TextView) withdraw.getDialog().findViewById(R.id.button_withdrawal);
		// The button's label is compared as a literal, so it must read exactly "Delete".
		assertEquals("Delete", delete.getText().toString());
		tap(delete);
		// The tap only raises the confirmation; the account must still exist until it is answered.
		assertNotNull("withdrawn only once the question is answered", cloud.user("ann@example.org"));
		answer(string(R.string.MMJID_DEL_ALERT_MSG));
		answer(string(R.string.MMJID_DEL_FIN));
		assertNull(cloud.user("ann@example.org"));
		assertFalse(user().alreadyLogined);

		// the cabinet's user screen (sign up, sign in, back): its "?" button shows its picture
		ActivityController<UserViewActivity> users = Robolectric.buildActivity(UserViewActivity.class).setup();
		ImageView question = (ImageView) users.get().findViewById(R.id.button_question);
		assertTrue("the ? button has a picture", question.getDrawable() != null && question.getWidth() > 0 && question.getHeight() > 0);
		users.pause().stop().destroy();
	}

	@Test
	public void anUnreachableServerIsToldToTheUser() throws Exception {
		start();
		// under maintenance the service's own text is shown
		cloud.maintenanceText = "maintenance\nen=closed until noon";
		logIn(signIn(), "bo@example.org", "secret-one");
		answer("closed until noon");
		// After the maintenance message the sign-in dialog is still up and is cancelled before
		// trying again.
		tap(dialog(activity, LoginUser.class).getDialog().findViewById(R.id.button_cancel));
		// With the CloudServer stopped, the same login gets the app's network error instead.
		cloud.stop();
		logIn(signIn(), "bo@example.org", "secret-one");
		answer(string(R.string.Cabinet_User_Msg_Network_Error));
		LoginUser login = dialog(activity, LoginUser.class);
		tap(login.getDialog().findViewById(R.id.button_cancel));
		assertFalse(user().alreadyLogined);
	}

	/** Runs the services the app started, as Android would: each service once, on its own worker thread, taking its intents in turn. */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId = 0;

	/**
	 * Drains every intent the app has started so far; a service is built and created once per
	 * class name and then fed each intent with the next startId, the first being 1.
	 */
	private void runServices() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent intent; (intent = app.getNextStartedService()) != null;) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				// The service is built with the intent that first started it, then every intent,
				// that one included, goes through startCommand below.
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				services.put(name, service);
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/** Runs the started services; whether a sync is under way, until the cabinet has heard its end. */
	private boolean syncing() throws Exception {
		// Running the services is what moves a sync forward here, so waiting on this method both
		// advances and watches it.
		runServices();
		// True while the sync manager is still processing or while the cabinet's start-sync flag
		// is still set, so a sync counts as over only once both are cleared.
		return DmDCSyncManager.getInstance().isProcessing() || MainActivity.getStartSyncFlg();
	}

	/** Sign-out from the menu, once a sync under way has ended (the app refuses it during one). */
	private void signOut() throws Exception {
		// Waits first because the app refuses a sign-out during a sync; then two messages follow,
		// the question and the notice that it is done.
		waitFor("no sync under way", () -> !syncing());
		command(NtCommand.CMD_MMJID_SIGNOUT);
		answer(string(R.string.MMJID_SIGNOUT_ALERT_MSG));
		answer(string(R.string.MMJID_SIGNOUT_FIN));
		assertFalse(user().alreadyLogined);
	}

	/** A tap on the sync button, yes to its question, and the sync run to its end. */
	private void sync() throws Exception {
		// The refresh button raises a question, answered yes through the latest alert dialog.
		tap(activity.findViewById(R.id.cabinet_refresh_button));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Waiting for the start first matters: without it the wait for the end could pass before
		// the sync had begun and the test would read the drive too early.
		waitFor("sync started", () -> syncing());
		waitFor("sync ended", () -> !syncing());
	}

	/** What a zip on the drive holds: each entry's text. */
	private static Map<String, String> unzip(File file) throws Exception {
		Map<String, String> entries = new HashMap<>();
		try (ZipFile zip = new ZipFile(file)) {
			// Every entry is read whole into memory and decoded as UTF-8, keyed by its name inside
			// the zip.
			for (ZipEntry e : Collections.list(zip.entries())) entries.put(e.getName(), new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
		}
		return entries;
	}

	@Test
	public void aFullSyncUploadsNotesTagsAndFolders() throws Exception {
		start();
		// The account is made directly on the CloudServer, so the test starts at the login, not at
		// sign-up.
		CloudServer.User cy = cloud.register("cy@example.org", "secret-three", "Cy");
		logIn(signIn(), "cy@example.org", "secret-three");
		waitFor("logged in", () -> user().alreadyLogined);
		DmDocumentManager dm = DmDocumentManager.getInstance();
		dm.createTag(TdTagInfoBean.beanWithTagNameAndColor("Work", 0L), true);
		// The folder is defined by its tag list, here the one tag just made, with folderOrder 1.
		TdFolderInfoBean folder = TdFolderInfoBean.beanWithTagsList(new ArrayList<Object>(Arrays.asList("Work")));
		folder.folderOrder = 1L;
		dm.createFolder(folder);
		// The note is created with the tag "Work" and saved, then retitled through its metadata.
		IDmDocumentEditor editor = dm.openNewDocument(new ArrayList<Object>(Arrays.asList("Work")), CmMimeType.MIMETYPE_MODEL_ATDOC);
		String docId = editor.getDocumentID();
		dm.closeDocument(editor, DmDocumentManagerCloseMode.Save);
		DmDocumentMetaData info = dm.getDocumentInfo(docId);
		info.setTitle("Minutes");
		dm.updateDocumentInfo(info);
		// a part of a page kept in the library as the user's own item ("register as part")
		File part = tmp.newFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(part))) {
			zip.putNextEntry(new ZipEntry("manifest.1.xml"));
			zip.write(("<manifest xmlns=\"http://xmlns.zenvitec.com/noteanytime/partmanifest/1.0\" version=\"1\"><title>Arrow</title>"
					+ "<part type=\"drawelements\" ref=\"drawelements3.1.xml\"/></manifest>").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("drawelements3.1.xml"));
			zip.write("<de:drawelements xmlns:de=\"http://xmlns.zenvitec.com/noteanytime/drawelements/1.0\" version=\"3\"/>".getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(LbLibraryItemManager.getInstance().registerLibraryMyItemFromFile(part));

		sync();
		// No message may be on screen after the sync; the screen's description is the failure
		// text.
		assertNull(screen(activity), alertMessage());
		File home = new File(tmp.getRoot(), "drive/dav/" + cy.userId + "/noteanytime");
		// Exactly one note file is expected in documents, the one created above.
		assertEquals(1, new File(home, "documents").list().length);
		Map<String, String> cabinet = unzip(new File(home, "cabinets/taggeddrive.zip"));
		assertTrue(cabinet.get("TAGDEF_0.json"), cabinet.get("TAGDEF_0.json").contains("Work"));
		assertTrue(cabinet.get("FOLDERDEF_0.json"), cabinet.get("FOLDERDEF_0.json").contains("Work"));
		// the library item goes up under its own id: a zip of its contents as kept in the library and its metadata
		File[] items = new File(home, "libraryitems_na").listFiles();
		assertEquals(1, items.length);
		// The item's file name on the drive is its id URL-encoded, so it is decoded before asking
		// the library for the same item's file.
		String itemId = URLDecoder.decode(items[0].getName(), "UTF-8");
		Map<String, String> item = unzip(items[0]);
		// One of the uploaded entries must equal, byte for byte as UTF-8 text, the file the
		// library keeps for that id.
		assertTrue(item.containsValue(new String(Files.readAllBytes(LbLibraryItemManager.getInstance().getLibraryItemFile(itemId).toPath()), StandardCharsets.UTF_8)));
		// Another entry carries the title as a quoted string, "Arrow"; on failure the entry names
		// are shown.
		assertTrue(item.keySet().toString(), item.values().stream().anyMatch(v -> v.contains("\"Arrow\"")));

		signOut();
	}

	/** A new note with this title, as the cabinet's new note leaves it once closed. */
	private static String note(String title) throws Exception {
		// Opened with no tags, saved on close, then retitled, so the title is in place before any
		// sync.
		IDmDocumentEditor editor = DmDocumentManager.getInstance().openNewDocument(new ArrayList<Object>(), CmMimeType.MIMETYPE_MODEL_ATDOC);
		String docId = editor.getDocumentID();
		DmDocumentManager.getInstance().closeDocument(editor, DmDocumentManagerCloseMode.Save);
		retitle(docId, title);
		return docId;
	}

	private static void retitle(String docId, String title) throws Exception {
		DmDocumentMetaData info = DmDocumentManager.getInstance().getDocumentInfo(docId);
		info.setTitle(title);
		DmDocumentManager.getInstance().updateDocumentInfo(info);
	}

	/** The note on the drive whose contents hold this title, or null. */
	private static File onServer(File documents, String title) throws Exception {
		for (File f : documents.listFiles()) {
			if (unzip(f).get("temporary.bin").contains(title)) return f;
		}
		return null;
	}

	@Test
	public void aChangeOnEitherSideReachesTheOther() throws Exception {
		start();
		CloudServer.User fay = cloud.register("fay@example.org", "secret-six", "Fay");
		logIn(signIn(), "fay@example.org", "secret-six");
		waitFor("logged in", () -> user().alreadyLogined);
		// Two notes go up with the first sync, so two files are on the drive before the changes
		// below.
		String plan = note("Plan");
		String memo = note("Memo");
		sync();
		File documents = new File(tmp.getRoot(), "drive/dav/" + fay.userId + "/noteanytime/documents");
		File planOnServer = onServer(documents, "Plan");
		// what another device uploads for the plan once its user retitled it "Agenda" (made by this
		// app's own upload, then the title taken back here)
		retitle(plan, "Agenda");
		sync();
		byte[] otherDevice = Files.readAllBytes(planOnServer.toPath());
		retitle(plan, "Plan");
		sync();
		assertNull(onServer(documents, "Agenda"));

		// the other device's upload arrives on the drive while the memo is retitled here
		drive.upload(fay.userId, "noteanytime/documents/" + planOnServer.getName(), otherDevice,
				String.format(Locale.US, "%.3f", System.currentTimeMillis() / 1000.0));
		retitle(memo, "Minutes");
		// One sync must bring the plan's new title down and carry the memo's up, with no message
		// shown.
		sync();
		assertNull(screen(activity), alertMessage());
		assertEquals("Agenda", DmDocumentManager.getInstance().getDocumentInfo(plan).getTitle());
		// The plan is still the same file on the drive, and the count of two below shows no extra
		// copy was made by either change.
		assertEquals(planOnServer, onServer(documents, "Agenda"));
		assertTrue(onServer(documents, "Minutes") != null);
		assertEquals(2, documents.list().length);

		signOut();
	}

	private DriveMemberAdminDialog members() throws Exception {
		// The member admin list is opened from the add menu of the command bar, for whichever
		// drive is selected.
		tap(activity.findViewById(R.id.cabinet_commandbar_btn_addmenu));
		choose(activity, NtCommand.CMD_CABINET_SD_ADD_MEMBER.toString());
		return dialog(activity, DriveMemberAdminDialog.class);
	}

	/** The drive opened in the tree and its member admin list, once the member's name shows in it. */
	private DriveMemberAdminDialog members(String driveId, String member) throws Exception {
		// Selecting the drive in the tree and handling the click as the tree would makes it the
		// current folder, so the menu acts on it.
		CabinetTreeItem folder = CabinetTreeItem.createAsSharedDrive(driveId);
		((FolderTreeViewFragment) activity.getFragmentManager().findFragmentById(R.id.folder_tree_view_fragmnet)).setSelectedFolder(folder);
		activity.onFolderItemClick(folder);
		idle();
		DriveMemberAdminDialog members = members();
		// The list fills from the server, so the dialog is returned only once the member's name
		// shows in it.
		waitForText(() -> members.getDialog().getWindow().getDecorView(), member);
		return members;
	}

	/** Another member's device taking ("turnon") or giving back ("turnoff") a drive note's edit flag through the drive's REST. */
	private void editFlag(CloudServer.User member, String password, String driveId, String docId, String turn) throws Exception {
		// Logs into the drive's REST as that member, keeps the session cookie, then turns the
		// note's flag on or off for a location named "tablet", without force.
		String rest = drive.baseUrl() + "sd/rest";
		String session = post(rest + "/users/login", new JSONObject().put("userId", member.userId).put("password", password), null).getHeaderField("Set-Cookie");
		post(rest + "/drives/" + driveId + "/documents/" + docId + "/editflag/" + turn, new JSONObject().put("locationId", "tablet").put("force", false), session);
	}

	private static HttpURLConnection post(String url, JSONObject body, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// Only the part of Set-Cookie before the first semicolon is sent back, e.g. "sid=1;
		// Path=/" becomes "sid=1".
		if (cookie != null) c.setRequestProperty("Cookie", cookie.split(";")[0]);
		c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		// getResponseCode() sends the request, so the body must already be written; any status
		// other than 200 fails the test.
		assertEquals(200, c.getResponseCode());
		return c;
	}

	/** Opens a drive note for editing as the cabinet does (answering the conflict message, if given, with read-only); whether it opened read-only. */
	private boolean openInDrive(String driveId, String docId, String conflict) throws Exception {
		// Null until the opener is called; onCancel sets nothing, so a cancelled open ends with
		// the wait below timing out.
		Boolean[] readOnly = new Boolean[1];
		NoteListViewFragment.editNoteInDrive(activity, docId, driveId, false, new NoteListViewFragment.IDriveDocumentEditorOpener() {
			@Override public void openDriveDocumentEditor(String copiedDocID, String docID, String driveID, boolean isReadOnly) { readOnly[0] = isReadOnly; }
			@Override public void onCancel() { }
		});
		// The conflict message, when expected, is answered with OK before waiting for the opener.
		if (conflict != null) answer(conflict);
		waitFor("note opened", () -> readOnly[0] != null);
		return readOnly[0];
	}

	@Test
	public void aSharedDriveIsMadeAMemberInvitedAndANoteEditedUnderItsEditFlag() throws Exception {
		start();
		CloudServer.User dan = cloud.register("dan@example.org", "secret-four", "Dan");
		CloudServer.User eve = cloud.register("eve@example.org", "secret-five", "Eve");
		logIn(signIn(), "dan@example.org", "secret-four");
		waitFor("logged in", () -> user().alreadyLogined);

		tap(activity.findViewById(R.id.cabinet_commandbar_btn_addmenu));
		// Makes a drive from the add menu; the name is typed in the name dialog and its right
		// button confirms it.
		choose(activity, NtCommand.CMD_CABINET_SD_MAKE_DRIVE.toString());
		DriveNameDialog name = dialog(activity, DriveNameDialog.class);
		((TextView) name.getDialog().findViewById(R.id.driveNameText)).setText("Team");
		tap(name.getDialog().findViewById(R.id.dlg_right_button));
		answer(string(R.string.CabinetSd_MakeDrive_DgMsg_Success));
		// The drive list fills in by a sync, so both the end of the sync and a non-empty list are
		// awaited; the new drive is then the only one, at index 0.
		waitFor("drives synced", () -> !syncing() && !SdDriveManager.getInstance().getDriveAll().isEmpty());
		SdDriveBean team = SdDriveManager.getInstance().getDriveAll().get(0);
		assertEquals("Team", team.getName());
		assertTrue(team.getOwner());

		// the drive open in the tree, its members are listed in the member admin list and one is invited
		DriveMemberAdminDialog members = members(team.getDriveId(), "Dan");
		tap(members.getDialog().findViewById(R.id.addMemberBtn));
		UserManagementDialog invite = dialog(activity, UserManagementDialog.class);
		// a group row of the address history (as the shared-note picker lists them) shows its arrow, laid out to be tapped
		ListView list = (ListView) invite.getDialog().findViewById(R.id.listview);
		// A group row is inserted into the adapter only to check that its arrow image is drawn and
		// laid out, then removed before the invitation is made.
		UserManagementItem group = new UserManagementItem();
		group.initAsGroup("Team", 0);
		((UserManagementListAdapter) list.getAdapter()).insert(group, 0);
		idle();
		ImageView arrow = (ImageView) list.getChildAt(0).findViewById(R.id.image);
		assertTrue("the group's arrow has a picture", arrow.getDrawable() != null && arrow.getWidth() > 0 && arrow.getHeight() > 0);
		((UserManagementListAdapter) list.getAdapter()).remove(group);
		((EditText) invite.getDialog().findViewById(R.id.MailaddressText)).setText("eve@example.org");
		tap(invite.getDialog().findViewById(R.id.dlg_right_button));
		answer(string(R.string.CabinetSd_DriveMember_DgMsg_InvitationSuccess));
		// Eve is listed as invited, and can be invited again until she answers; her row's type buttons each read their own whole word, and a tap on Administrator makes her one on the drive (the list read again shows it)
		String waiting = String.format("[%s] Eve", string(R.string.MailAddrDlg_TableRowPrefixInviting));
		waitForText(() -> members.getDialog().getWindow().getDecorView(), waiting);
		assertTrue(members.getDialog().findViewById(R.id.reinviteBtn).isEnabled());
		// Row 1 is the invited member's, row 0 being the owner's.
		View types = ((ListView) members.getDialog().findViewById(R.id.memberList)).getChildAt(1).findViewById(R.id.typeRadioGroup);
		assertEquals(Arrays.asList(string(R.string.Cabinet_SdDriveEditor), string(R.string.Cabinet_SdDriveAdmin)), texts(types));
		tap(find(types.findViewById(R.id.typeRadioGroup_Admin), RadioButton.class));
		// The list is closed and opened again, so the checked type below is read back from the
		// drive rather than from the tapped button.
		tap(members.getDialog().findViewById(R.id.dlg_right_button)); // close
		DriveMemberAdminDialog again = members();
		waitForText(() -> again.getDialog().getWindow().getDecorView(), waiting);
		assertEquals(R.id.typeRadioGroup_Admin, ((RadioGroup) ((ListView) again.getDialog().findViewById(R.id.memberList)).getChildAt(1).findViewById(R.id.typeRadioGroup)).getCheckedRadioButtonId());
		tap(again.getDialog().findViewById(R.id.dlg_right_button));

		// a note copied into the drive (as a paste there does) goes up with the sync
		SdDriveDocumentManager teamNotes = SdDriveManager.getInstance().getDocumentManagerByDriveId(team.getDriveId());
		String[] copied = new String[1];
		// The code reads copied[0] straight after the call, so it relies on the success block
		// having run before the copy returns.
		teamNotes.copyDocumentFromLocalDrive(note("Minutes"), new ArrayList<String>(), new SdSuccessBlock() {
			@Override public Void call() { copied[0] = (String) getArgument().get("documentId"); return null; }
		}, null);
		String docId = copied[0];
		sync();
		// After the sync the revision on the drive must equal the one recorded locally for the
		// copy.
		String uploaded = drive.document(team.getDriveId(), docId).getString("contentsRevision");
		assertEquals(uploaded, teamNotes.getDocumentInfo(docId).getContentsRevision());

		// Dan's other device invites Eve to a second drive; signed in as Eve, both show invited in the tree after a sync
		String desk = cloud.createDrive(dan, "Desk");
		// The second drive is made on the server for the owner, and the invitation is sent through
		// the service's own endpoint with the owner's session, as another device would; type 0 is
		// the kind of invitation sent.
		String dc = cloud.baseUrl() + "mmjeditor2/2.0";
		String session = post(dc + "/users2/login", new JSONObject().put("email", "dan@example.org").put("password", "secret-four"), null).getHeaderField("Set-Cookie");
		post(dc + "/drives/" + desk + "/invite2", new JSONObject().put("emailList", new JSONArray().put(new JSONObject().put("email", "eve@example.org").put("type", 0))), session);
		signOut();
		logIn(signIn(), "eve@example.org", "secret-five");
		waitFor("logged in", () -> user().alreadyLogined);
		sync();
		FolderTreeViewFragment tree =
				(FolderTreeViewFragment) activity.getFragmentManager().findFragmentById(R.id.folder_tree_view_fragmnet);
		// Invited drives show in the tree as the drive's name followed by the owner's name in
		// brackets.
		waitForText(() -> tree.getView(), "Team (Dan)");
		waitForText(() -> tree.getView(), "Desk (Dan)");
		// she declines the second: it leaves the tree; she joins the first: she is a member and its note comes with the sync
		CabinetTreeItem invited = CabinetTreeItem.createAsInvitedSharedDrive(desk, "Desk", "Dan");
		tree.setSelectedFolder(invited);
		activity.onFolderItemClick(invited);
		idle();
		tap(activity.findViewById(R.id.cabinet_shared_drive_reject_button));
		answer(string(R.string.Cabinet_SdParticipate_RejectConfirm_Msg));
		waitFor("declined drive gone", () -> showing(tree.getView(), "Desk (Dan)") == null);
		invited = CabinetTreeItem.createAsInvitedSharedDrive(team.getDriveId(), "Team", "Dan");
		tree.setSelectedFolder(invited);
		activity.onFolderItemClick(invited);
		idle();
		tap(activity.findViewById(R.id.cabinet_shared_drive_participate_button));
		answer(string(R.string.Cabinet_SdParticipate_AcceptConfirm_Msg));
		// Joining starts a sync; the joined drive must be known and that sync over before its note
		// is read.
		waitFor("joined drive synced", () -> !syncing() && SdDriveManager.getInstance().getDriveById(team.getDriveId()) != null);
		assertEquals("Minutes", SdDriveManager.getInstance().getDocumentManagerByDriveId(team.getDriveId()).getDocumentInfo(docId).getTitle());
		signOut();
		logIn(signIn(), "dan@example.org", "secret-four");
		waitFor("logged in", () -> user().alreadyLogined);
		sync();
		// The drive's document manager is looked up again after signing back in, rather than
		// reusing the one from before.
		teamNotes = SdDriveManager.getInstance().getDocumentManagerByDriveId(team.getDriveId());
		// back as Dan (the note, fetched anew, is downloaded when opened below), Eve is a member now: nobody left to invite again
		DriveMemberAdminDialog joined = members(team.getDriveId(), "Eve");
		// With the invitation accepted there is no one pending, so re-inviting is disabled.
		assertFalse(joined.getDialog().findViewById(R.id.reinviteBtn).isEnabled());
		tap(joined.getDialog().findViewById(R.id.dlg_right_button));

		// while Eve's device holds the note's edit flag, opening it for editing as the cabinet does
		// names her and offers it read-only
		editFlag(eve, "secret-five", team.getDriveId(), docId, "turnon");
		// The app's conflict text uses "%@" for the name; it is turned into "%s" so String.format
		// can put the holder's name in.
		assertTrue(openInDrive(team.getDriveId(), docId, String.format(string(R.string.CabinetSdAlert_ConflictNoticeWithName).replace("%@", "%s"), "Eve")));
		// once she gives it back, the flag is taken on the drive and the note opens for editing
		editFlag(eve, "secret-five", team.getDriveId(), docId, "turnoff");
		assertFalse(openInDrive(team.getDriveId(), docId, null));
		// Opening for editing takes the flag on the drive for the user signed in here.
		assertEquals(dan.userId, drive.document(team.getDriveId(), docId).optString("editUser"));

		// edited and saved as the editor does, then synced: the new contents go up and the flag is gone
		IDmDocumentEditor[] editor = new IDmDocumentEditor[1];
		// As with the copy, editor[0] is read straight after the call, relying on the success
		// block having run by then.
		teamNotes.editDocument(docId, false, new SdSuccessBlock() {
			@Override public Void call() { editor[0] = (IDmDocumentEditor) getArgument().get("editor"); return null; }
		}, null);
		editor[0].setMetaData("title", "Minutes of the team");
		teamNotes.closeDocument(editor[0], DmDocumentManagerCloseMode.Save, null, null);
		sync();
		JSONObject onDrive = drive.document(team.getDriveId(), docId);
		// A new revision on the drive, equal to the local one, and no editUser show the edit went
		// up and the flag was given back.
		assertFalse(uploaded.equals(onDrive.getString("contentsRevision")));
		assertEquals(onDrive.getString("contentsRevision"), teamNotes.getDocumentInfo(docId).getContentsRevision());
		assertFalse(onDrive.has("editUser"));
		assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "drive/sd/" + team.getDriveId() + "/" + docId + ".contents").toPath()), StandardCharsets.UTF_8)
				.contains("Minutes of the team"));

		signOut();
	}

	/** The device's network: connected, of this type. */
	private static void network(int type) {
		// Replaces the active network with a connected one of the given type; the app's choice
		// between Wi-Fi and mobile sending is driven by this.
		Object cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf((ConnectivityManager) cm).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
						NetworkInfo.State.CONNECTED));
	}

	/**
	 * A tap on the note's thumbnail in the list opens it in the editor over the cabinet; pen strokes (x1, y1, x2, y2
	 * each), then what else happens meanwhile, and back closes it: the cabinet comes back as Android brings it (its
	 * new intent, resumed) once the editor has finished.
	 */
	private void draw(String docId, Callable<?> meanwhile, float... strokes) throws Exception {
		// waitForText returns the view holding the title; its parents are climbed until one
		// contains the thumbnail.
		View item = waitForText(() -> MainActivity.getNoteListViewFragment(activity).getView(), "Minutes");
		while (item.findViewById(R.id.thumbnail) == null) item = (View) item.getParent();
		press(item.findViewById(R.id.thumbnail));
		waitFor("editor started", () -> shadowOf(activity).peekNextStartedActivity() != null);
		// The cabinet is paused by hand, as the editor covers it, and the editor is built from the
		// intent the cabinet started.
		main.pause();
		Intent open = shadowOf(activity).getNextStartedActivity();
		ActivityController<EditorActivity> ec = Robolectric.buildActivity(EditorActivity.class, open).setup();
		EditorActivity editor = ec.get();
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		// Strokes are only drawn once the note is prepared and the viewport has a width, so
		// touches land on a laid-out page.
		EditorTextAndImageTest.waitFor("note prepared", () -> window.isNotePrepared() && editor.getViewport().getWidth() > 0);
		assertEquals(docId, window.getDocumentID());
		Callable<Integer> count = () -> EditorToolSettingsTest.strokes(window.getMainSheet().getCurrentPage().getModel())
				.size();
		int before = count.call();
		EditorToolSettingsTest.tap(editor.findViewById(R.id.editor_modebar_btn_pen));
		// Strokes come four values at a time, so eight values make two strokes and the stroke
		// count must grow by exactly two.
		for (int i = 0; i < strokes.length; i += 4) {
			EditorToolSettingsTest.touch(editor.getViewport(), Arrays.copyOfRange(strokes, i, i + 4));
		}
		assertEquals(before + strokes.length / 4, (int) count.call());
		// Runs while the editor is still open, so whatever it does happens before the editor
		// closes.
		if (meanwhile != null) meanwhile.call();
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor("editor finished", () -> editor.isFinishing());
		// The intent the editor started on leaving is delivered to the cabinet as a new intent and
		// then the cabinet resumes, the order Android uses.
		main.newIntent(shadowOf(editor).getNextStartedActivity()).resume();
		ec.pause().stop().destroy();
		assertNull(window.getDocument());
	}

	/**
	 * Starts, registers NAME@example.org, who owns a new drive and signs in, and copies a local note "Minutes" into
	 * the drive; the copy's id goes into copied[0]. Returns the drive's id.
	 */
	private String signedInWithANoteInADrive(String name, String driveName, String[] copied) throws Exception {
		start();
		String email = name + "@example.org";
		// The drive is created on the server before the login, so the sync after it brings the
		// drive in; the password is "secret-" followed by the name.
		String driveId = cloud.createDrive(cloud.register(email, "secret-" + name, name), driveName);
		logIn(signIn(), email, "secret-" + name);
		waitFor("logged in", () -> user().alreadyLogined);
		sync();
		// The copy is local only until the caller syncs; copied[0] is set by the success block.
		SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId).copyDocumentFromLocalDrive(note("Minutes"),
				new ArrayList<String>(), new SdSuccessBlock() {
			@Override public Void call() { copied[0] = (String) getArgument().get("documentId"); return null; }
		}, null);
		return driveId;
	}

	@Test
	public void aDriveNoteOpensFromItsThumbnailAndItsStrokesGoUp() throws Exception {
		String[] copied = new String[1];
		String driveId = signedInWithANoteInADrive("gus", "Desk", copied);
		// This sync uploads the copied note, and its revision on the drive is the baseline for the
		// strokes.
		sync();
		String uploaded = drive.document(driveId, copied[0]).getString("contentsRevision");

		// the drive open in the tree, a tap on the note's thumbnail starts the editor on it; two pen strokes land on its
		// page; on Wi-Fi with Auto send on (as by default), back in the cabinet they go up with no manual sync and the flag
		// is given back, and a drive Ivy invited him to meanwhile shows in the tree
		CabinetTreeItem folder = CabinetTreeItem.createAsSharedDrive(driveId);
		FolderTreeViewFragment tree =
				(FolderTreeViewFragment) activity.getFragmentManager().findFragmentById(R.id.folder_tree_view_fragmnet);
		tree.setSelectedFolder(folder);
		activity.onFolderItemClick(folder);
		// Wi-Fi is set before the editor opens, so closing it triggers Auto send.
		network(ConnectivityManager.TYPE_WIFI);
		String harbor = cloud.createDrive(cloud.register("ivy@example.org", "secret-ivy", "Ivy"), "Harbor");
		String dc = cloud.baseUrl() + "mmjeditor2/2.0";
		JSONObject ivy = new JSONObject().put("email", "ivy@example.org").put("password", "secret-ivy");
		String session = post(dc + "/users2/login", ivy, null).getHeaderField("Set-Cookie");
		JSONObject gusInvited = new JSONObject().put("email", "gus@example.org").put("type", 0);
		JSONObject invite = new JSONObject().put("emailList", new JSONArray().put(gusInvited));
		// The invitation is posted while the editor is open, so it must reach the tree without a
		// manual sync.
		draw(copied[0], () -> post(dc + "/drives/" + harbor + "/invite2", invite, session),
				0.3f, 0.3f, 0.6f, 0.4f, 0.3f, 0.6f, 0.6f, 0.7f);
		Callable<String> revision = () -> drive.document(driveId, copied[0]).getString("contentsRevision");
		// No sync() is called here: the revision must change and the sync end on their own after
		// the editor closed.
		waitFor("strokes sent", () -> !syncing() && !uploaded.equals(revision.call()));
		assertFalse(drive.document(driveId, copied[0]).has("editUser"));
		waitForText(() -> tree.getView(), "Harbor (Ivy)");

		// on a mobile network with cellular off (the choice's default), a stroke stays here until a manual sync
		String sent = revision.call();
		network(ConnectivityManager.TYPE_MOBILE);
		draw(copied[0], null, 0.3f, 0.8f, 0.6f, 0.9f);
		// After idle no sync may be under way and the drive's revision must be unchanged; only the
		// manual sync changes it.
		idle();
		assertFalse(syncing());
		assertEquals(sent, revision.call());
		sync();
		assertFalse(sent.equals(revision.call()));

		signOut();
	}

	@Test
	public void aDriveNoteWhoseFileWasMissingOpensOnceItIsBack() throws Exception {
		String[] copied = new String[1];
		String driveId = signedInWithANoteInADrive("hal", "Shelf", copied);
		SdDriveDocumentManager notes = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);

		// the note's file is not there: opening it fails; once the file is back, the note opens
		File contents = new File(notes.contentsPathWithDocId(copied[0]));
		File aside = new File(tmp.getRoot(), "aside.contents");
		assertTrue(contents.renameTo(aside));
		SdError[] failed = new SdError[1];
		notes.editDocument(copied[0], false, null, new SdFailureBlock() {
			@Override public Void call() { failed[0] = getArgument(); return null; }
		});
		assertEquals(SdErrCode.DocumentNotFoundError, failed[0].getErrCode());
		// With the file moved back the same note must open, showing the failed attempt left no
		// lock behind; it is closed without saving.
		assertTrue(aside.renameTo(contents));
		IDmDocumentEditor[] editor = new IDmDocumentEditor[1];
		notes.editDocument(copied[0], false, new SdSuccessBlock() {
			@Override public Void call() { editor[0] = (IDmDocumentEditor) getArgument().get("editor"); return null; }
		}, null);
		assertNotNull("not left locked", editor[0]);
		notes.closeDocument(editor[0], DmDocumentManagerCloseMode.Discard, null, null);

		signOut();
	}

	@Test
	public void theResetMessageOfAnAccountDialogClosedByARotationIsAnsweredWithoutACrash() throws Exception {
		start();
		cloud.register("di@example.org", "secret-four", "Di");
		logIn(signIn(), "di@example.org", "secret-four");
		waitFor("logged in", () -> user().alreadyLogined);
		EditAccount edit = account(R.id.button_cabinetuser_editaccount, EditAccount.class);
		// Only the confirmation is answered; the app's notice is awaited but left unanswered, so
		// it is still up when the screen turns.
		forgotPassword(edit, R.string.CabinetUserPasswordResetConfirmMessage);
		waitFor("the reset taken", () -> string(R.string.SystemOption_Msg_CabinetUser_Password_2).equals(alertMessage()));
		// the screen turns: the message comes back, the account dialog (restored without being rebuilt) is closed
		activity = main.recreate().get();
		idle();
		// After the rebuild the account dialog is not shown, while the notice is, and answering it
		// must not crash.
		assertNull(shown(activity, EditAccount.class));
		answer(string(R.string.SystemOption_Msg_CabinetUser_Password_2));
		signOut();
	}

	@Test
	public void anInvitationHoldingNoAddressIsCalledInvalid() throws Exception {
		start();
		String driveId = cloud.createDrive(cloud.register("joe@example.org", "secret-joe", "Joe"), "Porch");
		logIn(signIn(), "joe@example.org", "secret-joe");
		waitFor("logged in", () -> user().alreadyLogined);
		sync();
		DriveMemberAdminDialog members = members(driveId, "Joe");
		tap(members.getDialog().findViewById(R.id.addMemberBtn));
		UserManagementDialog invite = dialog(activity, UserManagementDialog.class);

		// only separators typed in the address field: Done calls it invalid and the dialog stays
		((EditText) invite.getDialog().findViewById(R.id.MailaddressText)).setText(", ");
		tap(invite.getDialog().findViewById(R.id.dlg_right_button));
		answer(string(R.string.UserManagement_Invalid_Mailaddress));
		// The invitation dialog stays open after the message, so the typed text can be corrected.
		assertTrue(invite.getDialog().isShowing());

		signOut();
	}
}
