/*
 * Rebuilds a clean install from a drive folder that an earlier run uploaded, signs in, runs a full
 * sync and checks that the folder tree, note lists, tag store and library hold that folder's
 * notes, tag and library item. The zipped folder is unpacked into a temporary directory and served
 * by a DriveServer behind a CloudServer. The app is pointed at the cloud's base URL and its
 * connection is renewed, so every later request reaches these stubs. The sync runs in services the
 * app starts; syncing() delivers their queued intents and reports whether the sync is still busy.
 * stop() signs out and clears the server setting before it stops the servers.
 */
package com.zenvitec.noteanytime;

import static com.zenvitec.noteanytime.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.impl.metadata.DmLibraryItemMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryItemSearchCondition;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.lb.LbLibraryItemManager;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.stubs.server.CloudServer;
import com.zenvitec.stubs.server.DriveServer;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;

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

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A clean install signed in as a user whose notes are on the drive gets them back with a full sync:
 * its notes, their tags and folders, and the user's library item.
 *
 * The drive's folder, cloud-drive-home.zip beside this class, is what this app uploaded in an earlier
 * run, made once with a throw-away copy of CloudCabinetTest's full-sync test: the account below
 * registered (its user id then set to USER_ID) and signed in from the cabinet; the tag and folder
 * "Work" with the note "Minutes" in it, the note "Shopping" at the top, and the library item "Arrow"
 * (that test's part zip); a sync from the sync button; sign-out; then the DriveServer's folder
 * (the files under dav/USER_ID/noteanytime and their .props) zipped as it stood. It names no server
 * address: the servers here start on free ports and the app is pointed at them at run time.
 *
 * The class has one test, so its JVM starts with no note databases or settings: a new install, whose
 * first start's questions are taken as answered (Screens.installed) so that it asks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudCleanInstallTest {
	/**
	 * The registered account's user id is replaced with this value so the cloud looks for the
	 * user's files under the same dav folder that the zip holds.
	 */
	private static final String USER_ID = "6f1c2a4e-0b7d-4c1e-9a53-2d8e7f10c4b9";

	/**
	 * JUnit deletes this folder after the test, and the unpacked drive with it.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private DriveServer drive;
	private CloudServer cloud;
	private MainActivity activity;

	@After
	public void stop() {
		if (CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().alreadyLogined) new CsDigitalCabinetUserManager().disconnectFromServer();
		// Cleared so a later test class in the same JVM does not inherit this stub's address.
		NtUserDefaults.getInstance().removeValue(NtUserDefaultsConstants.Keys.DEV_DC_SERVER);
		if (cloud != null) cloud.stop();
		if (drive != null) drive.stop();
	}

	/** The drive's folder as the earlier run left it. */
	private File driveHome() throws Exception {
		// Each zip entry becomes a file under this root at the entry's relative path.
		File root = tmp.newFolder("drive");
		try (InputStream in = getClass().getResourceAsStream("cloud-drive-home.zip"); ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				File f = new File(root, e.getName());
				// Parent folders are made for every entry, so files need no directory entries of
				// their own in the zip.
				f.getParentFile().mkdirs();
				// readAllBytes on a ZipInputStream stops at the end of the current entry, so each
				// file gets only its own bytes.
				Files.write(f.toPath(), zip.readAllBytes());
			}
		}
		return root;
	}

	/** Runs the services the app started, as Android would: each service once, taking its intents in turn. */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Grows by one per delivered intent, so the first start gets id 1.
	 */
	private int startId = 0;

	/**
	 * Drains every started-service intent queued so far, then reports busy while the sync manager
	 * is processing or MainActivity's start flag is set. waitFor calls it repeatedly, so services
	 * started during one call are run on the next.
	 */
	private boolean syncing() throws Exception {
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
		// Either signal counts as syncing, so the wait for the end needs both to be clear.
		return DmDCSyncManager.getInstance().isProcessing() || MainActivity.getStartSyncFlg();
	}

	/**
	 * Selects the folder in the tree fragment, as a tap on the tree would, then runs the
	 * activity's click handler and idles so the note list is loaded.
	 */
	private void open(CabinetTreeItem folder) throws Exception {
		((FolderTreeViewFragment) activity.getFragmentManager().findFragmentById(R.id.folder_tree_view_fragmnet)).setSelectedFolder(folder);
		activity.onFolderItemClick(folder);
		idle();
	}

	@Test
	public void aCleanInstallSignedInGetsTheUsersNotesTagsFoldersAndLibraryItemBack() throws Exception {
		// Set before the activity is built, so it inflates the large-screen layout that holds the
		// folder tree fragment looked up later.
		RuntimeEnvironment.setQualifiers("xlarge-land");
		installed();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		drive = (DriveServer) new DriveServer(driveHome()).start();
		cloud = (CloudServer) new CloudServer(drive).start();
		cloud.register("gil@example.org", "secret-seven", "Gil").userId = USER_ID;
		NtUserDefaults.getInstance().setValue(NtUserDefaultsConstants.Keys.DEV_DC_SERVER, cloud.baseUrl());
		// Renewed after the server setting is written, so the cloud service connects to the stub
		// rather than to an address it had before.
		CsCloudService.renewConnection();
		idle();

		tap(activity.findViewById(R.id.cabinet_anytime_button));
		choose(activity, NtCommand.CMD_MMJID_SIGNIN.toString());
		signIn(activity, "gil@example.org", "secret-seven");

		tap(activity.findViewById(R.id.cabinet_refresh_button));
		// The refresh button asks for confirmation first; its positive button starts the sync.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Waiting for the start before waiting for the end keeps the end check from passing before
		// the sync has begun.
		waitFor("sync started", () -> syncing());
		waitFor("sync ended", () -> !syncing());
		// No screen left open after the sync; if one is, the alert's message becomes the failure
		// text.
		assertNull(screen(activity), alertMessage());

		open(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
		View tree = activity.findViewById(R.id.folder_tree_view_fragmnet);
		waitForText(() -> tree, "Work");
		waitForText(() -> MainActivity.getNoteListViewFragment(activity).getView(), "Shopping");
		// That note belongs to the tagged folder, so the top level must not list it.
		assertFalse(texts(MainActivity.getNoteListViewFragment(activity).getView()).contains("Minutes"));
		// A tree item built from the one tag stands for the folder of that tag.
		CabinetTreeItem work = CabinetTreeItem.createFromTags(Arrays.asList("Work"));
		open(work);
		waitForText(() -> MainActivity.getNoteListViewFragment(activity).getView(), "Minutes");
		// the note keeps its tag (under the local id this install gave it), and the item is in the library
		List<String> inWork = CabinetUtils.getDocumentIDs(work, null);
		assertEquals(1, inWork.size());
		// The tag id list equals the tag's name; the Object cast only makes the list type match
		// for assertEquals.
		assertEquals(Arrays.asList((Object) "Work"), DmDocumentManager.getInstance().getTagIdListForDocument(inWork.get(0)));
		DmLibraryItemSearchCondition arrow = new DmLibraryItemSearchCondition();
		arrow.setName("Arrow");
		// Exactly one library item carries the name, and its id must also exist in the library
		// item manager.
		List<String> items = DmLibraryItemMetaDataManager.getInstance().searchLibraryItemId(arrow);
		assertEquals(1, items.size());
		assertTrue(LbLibraryItemManager.getInstance().existsItem(items.get(0)));
	}
}
