package com.zenvitec.noteanytime;

import static com.zenvitec.noteanytime.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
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
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.beans.SdDriveBean;
import com.zenvitec.stubs.server.CloudServer;
import com.zenvitec.stubs.server.DriveServer;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.cabinet.user.ChangePassword;
import com.zenvitec.ui.cabinet.user.EditAccount;
import com.zenvitec.ui.cabinet.user.EntryUser;
import com.zenvitec.ui.cabinet.user.LoginUser;
import com.zenvitec.ui.cabinet.user.RequiredEula;
import com.zenvitec.ui.cabinet.user.WithdrawalUser;
import com.zenvitec.ui.cabinet.user.management.DriveMemberDialog;
import com.zenvitec.ui.cabinet.user.management.DriveNameDialog;
import com.zenvitec.ui.cabinet.user.management.UserManagementDialog;
import com.zenvitec.ui.dialog.CabinetUserAccount;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The cloud cabinet as a user works it from the cabinet screen, against the stand-in account
 * service and drive storage: an account made, used and withdrawn; a full sync (notes, tags, folders
 * and a library item); a shared drive and its members; the messages for a wrong password and an
 * unreachable service. Each test signs out through the app at its end.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudCabinetTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private DriveServer drive;
	private CloudServer cloud;
	private MainActivity activity;

	private void start() throws Exception {
		// What the process holds from an earlier test's application goes, as in a new process: the
		// drive registry opened in that test's data directory, the sync's receivers registered
		// with that application.
		Field registry = SdDriveManager.class.getDeclaredField("_instance");
		registry.setAccessible(true);
		registry.set(null, null);
		Method terminate = DmIntentServiceRunManager.class.getDeclaredMethod("terminate");
		terminate.setAccessible(true);
		terminate.invoke(DmIntentServiceRunManager.getInstance());
		RuntimeEnvironment.setQualifiers("xlarge-land");
		installed();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		drive = (DriveServer) new DriveServer(tmp.newFolder("drive")).start();
		cloud = (CloudServer) new CloudServer(drive).start();
		NtUserDefaults.getInstance().setValue(NtUserDefaultsConstants.Keys.DEV_DC_SERVER, cloud.baseUrl());
		CsCloudService.renewConnection();
		// the first start's question about the sample notes is answered first, as it sits on top
		idle();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog && showing(d.getWindow().getDecorView(), string(R.string.Sample_Note_Msg_Download_Startup)) != null) {
				tap(((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE));
			}
		}
	}

	@After
	public void stop() {
		// a test stopped midway leaves no user signed in for the next (the sign-out's own step)
		if (user().alreadyLogined) new CsDigitalCabinetUserManager().disconnectFromServer();
		NtUserDefaults.getInstance().removeValue(NtUserDefaultsConstants.Keys.DEV_DC_SERVER);
		CsCloudService.renewConnection();
		if (cloud != null) cloud.stop();
		if (drive != null) drive.stop();
	}

	private void command(NtCommand cmd) throws Exception {
		tap(activity.findViewById(R.id.cabinet_anytime_button));
		choose(activity, cmd.toString());
	}

	private static void type(DialogFragment dlg, int id, String text) {
		((EditText) dlg.getDialog().findViewById(id)).setText(text);
	}

	/** Waits for the message and taps its OK. */
	private void answer(String message) throws Exception {
		try {
			waitFor("message " + message, () -> message.equals(alertMessage()));
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + " on " + screen(activity));
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private String string(int id) {
		return activity.getString(id);
	}

	private static CsDCUserInfo user() {
		return CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
	}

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

	private void logIn(LoginUser login, String email, String password) throws Exception {
		type(login, R.id.EditText_Mainaddress, email);
		type(login, R.id.EditText_Password, password);
		tap(login.getDialog().findViewById(R.id.button_login));
	}

	@Test
	public void anAccountIsMadeUsedAndWithdrawnFromTheCabinet() throws Exception {
		start();
		LoginUser login = signIn();
		tap(login.getDialog().findViewById(R.id.button_createZenviTecID));
		EntryUser entry = dialog(activity, EntryUser.class);
		type(entry, R.id.EditText_Nickname, "Ann");
		type(entry, R.id.EditText_Mainaddress, "ann@example.org");
		type(entry, R.id.EditText_Password, "secret-one");
		type(entry, R.id.EditText_ConfirmPassword, "secret-one");
		tap(entry.getDialog().findViewById(R.id.button_go_entry));
		answer(string(R.string.MMJID_MAKE_LAST_STEP_MSG));
		CloudServer.User ann = cloud.user("ann@example.org");
		assertEquals("Ann", ann.name);

		// a wrong password is refused with the app's message; the service's new terms are agreed to
		ann.eulaAgreed = false;
		login = dialog(activity, LoginUser.class);
		logIn(login, "ann@example.org", "wrong-pass");
		answer(string(R.string.MMJID_CABINET_USER_MSG_REGISTER_FAILED_ADDRORPASS));
		login = dialog(activity, LoginUser.class);
		logIn(login, "ann@example.org", "secret-one");
		RequiredEula eula = dialog(activity, RequiredEula.class);
		tap(eula.getDialog().findViewById(R.id.button_yes));
		waitFor("logged in", () -> user().alreadyLogined);
		assertTrue(ann.eulaAgreed);

		ChangePassword change = account(R.id.button_cabinetuser_changepassword, ChangePassword.class);
		type(change, R.id.EditText_Now_Password, "secret-one");
		type(change, R.id.EditText_New_Password, "secret-two");
		type(change, R.id.EditText_New_Password_Confirm, "secret-two");
		tap(change.getDialog().findViewById(R.id.button_changepassword));
		answer(string(R.string.SystemOption_Msg_CabinetUser_Password_1));
		assertEquals("secret-two", ann.password);

		EditAccount edit = account(R.id.button_cabinetuser_editaccount, EditAccount.class);
		type(edit, R.id.EditText_Nickname, "Annie");
		type(edit, R.id.EditText_Password, "secret-two");
		tap(edit.getDialog().findViewById(R.id.button_editaccount));
		answer(string(R.string.SystemOption_Msg_CabinetUser_EditAccount_Success));
		assertEquals("Annie", ann.name);
		assertEquals("Annie", user().nickname);

		signOut();

		logIn(signIn(), "ann@example.org", "secret-two");
		waitFor("logged in again", () -> user().alreadyLogined);
		WithdrawalUser withdraw = account(R.id.button_cabinetuser_withdrawal, WithdrawalUser.class);
		type(withdraw, R.id.EditText_Password, "secret-two");
		tap(withdraw.getDialog().findViewById(R.id.button_withdrawal));
		answer(string(R.string.MMJID_DEL_ALERT_MSG));
		answer(string(R.string.MMJID_DEL_FIN));
		assertNull(cloud.user("ann@example.org"));
		assertFalse(user().alreadyLogined);
	}

	@Test
	public void anUnreachableServerIsToldToTheUser() throws Exception {
		start();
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

	private void runServices() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent intent; (intent = app.getNextStartedService()) != null;) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				services.put(name, service);
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/** Sign-out from the menu, once a sync under way has ended (the app refuses it during one). */
	private void signOut() throws Exception {
		waitFor("no sync under way", () -> { runServices(); return !DmDCSyncManager.getInstance().isProcessing(); });
		command(NtCommand.CMD_MMJID_SIGNOUT);
		answer(string(R.string.MMJID_SIGNOUT_ALERT_MSG));
		answer(string(R.string.MMJID_SIGNOUT_FIN));
		assertFalse(user().alreadyLogined);
	}

	/** A tap on the sync button, yes to its question, and the sync run to its end. */
	private void sync() throws Exception {
		tap(activity.findViewById(R.id.cabinet_refresh_button));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		waitFor("sync started", () -> { runServices(); return DmDCSyncManager.getInstance().isProcessing(); });
		waitFor("sync ended", () -> { runServices(); return !DmDCSyncManager.getInstance().isProcessing(); });
	}

	/** What a zip on the drive holds: each entry's text. */
	private static Map<String, String> unzip(File file) throws Exception {
		Map<String, String> entries = new HashMap<>();
		try (ZipFile zip = new ZipFile(file)) {
			for (ZipEntry e : Collections.list(zip.entries())) entries.put(e.getName(), new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
		}
		return entries;
	}

	@Test
	public void aFullSyncUploadsNotesTagsAndFolders() throws Exception {
		start();
		CloudServer.User cy = cloud.register("cy@example.org", "secret-three", "Cy");
		logIn(signIn(), "cy@example.org", "secret-three");
		waitFor("logged in", () -> user().alreadyLogined);
		DmDocumentManager dm = DmDocumentManager.getInstance();
		dm.createTag(TdTagInfoBean.beanWithTagNameAndColor("Work", 0L), true);
		TdFolderInfoBean folder = TdFolderInfoBean.beanWithTagsList(new ArrayList<Object>(Arrays.asList("Work")));
		folder.folderOrder = 1L;
		dm.createFolder(folder);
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
		assertNull(screen(activity), alertMessage());
		File home = new File(tmp.getRoot(), "drive/dav/" + cy.userId + "/noteanytime");
		assertEquals(1, new File(home, "documents").list().length);
		Map<String, String> cabinet = unzip(new File(home, "cabinets/taggeddrive.zip"));
		assertTrue(cabinet.get("TAGDEF_0.json"), cabinet.get("TAGDEF_0.json").contains("Work"));
		assertTrue(cabinet.get("FOLDERDEF_0.json"), cabinet.get("FOLDERDEF_0.json").contains("Work"));
		// the library item goes up under its own id: a zip of its contents as kept in the library and its metadata
		File[] items = new File(home, "libraryitems_na").listFiles();
		assertEquals(1, items.length);
		String itemId = URLDecoder.decode(items[0].getName(), "UTF-8");
		Map<String, String> item = unzip(items[0]);
		assertTrue(item.containsValue(new String(Files.readAllBytes(LbLibraryItemManager.getInstance().getLibraryItemFile(itemId).toPath()), StandardCharsets.UTF_8)));
		assertTrue(item.keySet().toString(), item.values().stream().anyMatch(v -> v.contains("\"Arrow\"")));

		signOut();
	}

	private DriveMemberDialog members() throws Exception {
		tap(activity.findViewById(R.id.cabinet_commandbar_btn_addmenu));
		choose(activity, NtCommand.CMD_CABINET_SD_ADD_MEMBER.toString());
		return dialog(activity, DriveMemberDialog.class);
	}

	@Test
	public void aSharedDriveIsMadeAndAMemberInvited() throws Exception {
		start();
		cloud.register("dan@example.org", "secret-four", "Dan");
		cloud.register("eve@example.org", "secret-five", "Eve");
		logIn(signIn(), "dan@example.org", "secret-four");
		waitFor("logged in", () -> user().alreadyLogined);

		tap(activity.findViewById(R.id.cabinet_commandbar_btn_addmenu));
		choose(activity, NtCommand.CMD_CABINET_SD_MAKE_DRIVE.toString());
		DriveNameDialog name = dialog(activity, DriveNameDialog.class);
		((TextView) name.getDialog().findViewById(R.id.driveNameText)).setText("Team");
		tap(name.getDialog().findViewById(R.id.dlg_right_button));
		answer(string(R.string.CabinetSd_MakeDrive_DgMsg_Success));
		waitFor("drives synced", () -> { runServices(); return !DmDCSyncManager.getInstance().isProcessing() && !SdDriveManager.getInstance().getDriveAll().isEmpty(); });
		SdDriveBean team = SdDriveManager.getInstance().getDriveAll().get(0);
		assertEquals("Team", team.getName());
		assertTrue(team.getOwner());

		// the drive open in the tree, its members are listed and one is invited
		CabinetTreeItem folder = CabinetTreeItem.createAsSharedDrive(team.getDriveId());
		((FolderTreeViewFragment) activity.getFragmentManager().findFragmentById(R.id.folder_tree_view_fragmnet)).setSelectedFolder(folder);
		activity.onFolderItemClick(folder);
		idle();
		DriveMemberDialog members = members();
		waitForText(() -> members.getDialog().getWindow().getDecorView(), "Dan");
		tap(members.getDialog().findViewById(R.id.inviteButton));
		UserManagementDialog invite = dialog(activity, UserManagementDialog.class);
		((EditText) invite.getDialog().findViewById(R.id.MailaddressText)).setText("eve@example.org");
		tap(invite.getDialog().findViewById(R.id.dlg_right_button));
		answer(string(R.string.CabinetSd_DriveMember_DgMsg_InvitationSuccess));
		tap(members.getDialog().findViewById(R.id.dlg_right_button)); // close
		DriveMemberDialog again = members();
		waitForText(() -> again.getDialog().getWindow().getDecorView(), "Eve");
		tap(again.getDialog().findViewById(R.id.dlg_right_button));

		signOut();
	}
}
