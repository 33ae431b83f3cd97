package com.zenvitec.noteanytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.NtUserDefaults;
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shortcuts on the home screen start the app as the launcher would, with the intent the app asked
 * the launcher to install: a folder shortcut opens the cabinet on that folder.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeShortcutsTest {

	@Before
	public void setUp() throws Exception {
		// The first start has installed the library and the samples.
		NtUserDefaults ud = NtUserDefaults.getInstance();
		ud.setValue("LastVersion", 6);
		ud.setValue("SampleDocumentsVersion", 1);
		ud.setValue("LibraryDocumentTemplateVersion", 5);
		ud.setValue("LibraryItemVersion", 4);
		ud.setValue("LibraryTemplateVersion", 4);
		ud.setValue("LibraryBgImageVersion", 4);
		ud.setValue("ZenviTec_ID_Guide_Hide", true);
		NtStartup.initialize(Robolectric.buildActivity(Activity.class).setup().get());
		waitFor("startup", () -> !NtStartup.isNeedDisplayStartupActivity());
	}

	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) return;
			Thread.sleep(25);
		}
		fail("timed out: " + what);
	}

	/** The shortcut intent in the last install request the app sent to the launcher. */
	private static Intent installedShortcut() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent install = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		return install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
	}

	@Test
	public void folderShortcutOpensItsFolder() throws Exception {
		DmDocumentManager dm = DmDocumentManager.getInstance();
		dm.createTag(TdTagInfoBean.beanWithTagNameAndColor("Work", 0L), true);
		dm.createFolder(TdFolderInfoBean.beanWithTagsList(new ArrayList<Object>(Arrays.asList("Work"))));
		CabinetTreeItem work = CabinetTreeItem.createFromTags(Arrays.asList("Work"));
		FolderTreeViewFragment.setCurrentFolder(null, FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);

		ShortcutManager.createFolderShortcutOnHome(work, "Work");
		Activity startup = Robolectric.buildActivity(StartupActivity.class, installedShortcut()).setup().get();
		ShadowLooper.idleMainLooper();

		Intent cabinet = shadowOf(startup).getNextStartedActivity();
		String screen = cabinet.getComponent().getClassName();
		assertTrue(screen, screen.equals(MainActivity.class.getName()) || screen.equals(NoteListViewActivity.class.getName()));
		assertEquals(work.getAbsPath(), FolderTreeViewFragment.getCurrentFolder().getAbsPath());
	}
}
