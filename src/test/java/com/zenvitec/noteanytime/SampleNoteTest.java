/*
 * Runs a first start against servers over a temporary folder. The test writes a sample note, its
 * index and a system-info file naming the sample's address. It then starts StartupActivity,
 * cancels Sign In, accepts the sample prompt, and checks that a sample-tagged note exists beside
 * the start guide the editor opens. Two more starts, each resetting NtStartup's static state,
 * check that Sign In returns after a plain cancel and not after a cancel with its switch on.
 */
package com.zenvitec.noteanytime;

import static com.zenvitec.noteanytime.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.ui.cabinet.user.LoginUser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * At the first start the app offers the sample note; "Download" fetches it from the address that
 * system-info names, and it lands in the cabinet with the sample tag (beside the start guide, which
 * then opens). Sign In, offered before it, comes again at the next start unless its captioned switch
 * was on when it was cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleNoteTest {
	/**
	 * Root for the store files and sysinfo.properties; JUnit clears it after the test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** A note file as the store serves samples: the state file of the app's own plain sheet. */
	private static byte[] noteFile() throws Exception {
		// Opens the plain sheet product from the assets as a zip and returns the bytes of the
		// first entry whose name ends in .state; the stream then stands at that entry, so
		// readAllBytes reads just that entry.
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("init/library/com.zenvitec.noteanytime.sheet.system001.product");
				ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				if (e.getName().endsWith(".state")) return zip.readAllBytes();
			}
		}
		// Reached only when no entry ends in .state.
		throw new AssertionError("no note in the asset");
	}

	@Test
	public void theFirstStartPromptDownloadsTheSampleNoteIntoTheCabinet() throws Exception {
		RuntimeEnvironment.setQualifiers("xlarge-land");
		newInstall(); // the settings and the start of this install, not an earlier test's
		File root = tmp.getRoot();
		// startServers returns addresses by name; the store address is the prefix of the sample
		// URL written below.
		String store = startServers(root).get("DevStoreServer");
		File sample = new File(root, "store/samples/android/sample1");
		sample.mkdirs();
		Files.write(new File(sample, "sample1.state").toPath(), noteFile());
		// The index lists one sample for every locale ("*"), whose state file is sample1.state.
		Files.write(new File(sample, "index.dat").toPath(),
				"{\"samples\":[{\"targetLocale\":[\"*\"],\"stateFile\":\"sample1.state\"}]}".getBytes(StandardCharsets.UTF_8));
		// The sample_note key names the sample zip under the store address.
		Files.write(new File(root, "sysinfo.properties").toPath(),
				("sample_note=" + store + "store/Product/samples/android/sample1.zip\n").getBytes(StandardCharsets.UTF_8));
		// The tag list that getDocumentIDs uses to find the sample notes.
		ArrayList<Object> sampleTag = new ArrayList<Object>();
		sampleTag.add("Sample for Android");

		StartupActivity startup = start();
		// The prompt text is read first so the wait can recognise the sample alert by its message.
		final String prompt = startup.getString(R.string.Sample_Note_Msg_Download_Startup);
		// the sign-in offer comes first; the caption above its switch says what the switch does
		LoginUser login = dialog(startup, LoginUser.class);
		View hide = login.getDialog().findViewById(R.id.switch_guideHide);
		// The caption is the view just before the switch in the same parent; anything but a
		// TextView there yields null and fails the comparison.
		View caption = ((ViewGroup) hide.getParent()).getChildAt(((ViewGroup) hide.getParent()).indexOfChild(hide) - 1);
		assertEquals(startup.getString(R.string.MMJID_SIGNIN_DLG_GUIDE_HIDE_LABEL),
				caption instanceof TextView ? ((TextView) caption).getText().toString() : null);
		tap(login.getDialog().findViewById(R.id.button_cancel));
		waitFor("the sample prompt", () -> prompt.equals(alertMessage()));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button accepts the download.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		final Intent[] next = new Intent[1];
		// The one-element array lets the lambda store the intent it polls for; the first started
		// activity must be the editor with the start guide.
		waitFor("the start guide", () -> (next[0] = shadowOf(startup).getNextStartedActivity()) != null);
		assertEquals(EditorActivity.class.getName(), next[0].getComponent().getClassName());
		ArrayList<String> samples = DmDocumentManager.getInstance().getDocumentIDs(sampleTag, null);
		samples.remove(next[0].getStringExtra("docid")); // the start guide has the sample tag too
		// At least one other sample-tagged note must remain, and it must have document info.
		assertFalse(samples.isEmpty());
		assertNotNull(DmDocumentManager.getInstance().getDocumentInfo(samples.get(0)));

		// Cancel with the switch off: the next start offers Sign In again; with it on: the start after that does not
		StartupActivity again = start();
		// The second start offers Sign In again because the first cancel left the switch off; this
		// time the switch is turned on before cancelling.
		login = dialog(again, LoginUser.class);
		tap(login.getDialog().findViewById(R.id.switch_guideHide));
		tap(login.getDialog().findViewById(R.id.button_cancel));
		// After the cancel, the cabinet shows up as the next started activity.
		waitFor("the cabinet", () -> shadowOf(again).getNextStartedActivity() != null);
		StartupActivity last = start();
		waitFor("the cabinet", () -> shadowOf(last).getNextStartedActivity() != null);
		// On the third start the cabinet comes with no Sign In dialog.
		assertNull(shown(last, LoginUser.class));
	}

	/** A start of the app in a new process: NtStartup not yet run, Sign In not yet settled. */
	private static StartupActivity start() throws Exception {
		// Reflection sets _instance to null and s_needZenvitecIdSetup to true. The stored settings
		// are left alone, so the switch choice made at one start is seen by the next.
		for (String name : new String[] {"_instance", "s_needZenvitecIdSetup"}) {
			Field f = NtStartup.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, name.equals("_instance") ? null : true);
		}
		// A MAIN intent in the LAUNCHER category, the way the home screen starts the app.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(StartupActivity.class, launch).setup().get();
	}
}
