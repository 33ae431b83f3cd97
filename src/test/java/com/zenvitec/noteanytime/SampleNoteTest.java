package com.zenvitec.noteanytime;

import static com.zenvitec.noteanytime.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.zenvitec.dm.DmDocumentManager;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * At the first start the app offers the sample note; "Download" fetches it from the address that
 * system-info names, and it lands in the cabinet with the sample tag (beside the start guide, which
 * then opens).
 */
@RunWith(RobolectricTestRunner.class)
public class SampleNoteTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** A note file as the store serves samples: the state file of the app's own plain sheet. */
	private static byte[] noteFile() throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("init/library/com.zenvitec.noteanytime.sheet.system001.product");
				ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				if (e.getName().endsWith(".state")) return zip.readAllBytes();
			}
		}
		throw new AssertionError("no note in the asset");
	}

	@Test
	public void theFirstStartPromptDownloadsTheSampleNoteIntoTheCabinet() throws Exception {
		RuntimeEnvironment.setQualifiers("xlarge-land");
		newInstall(); // the settings and the start of this install, not an earlier test's
		File root = tmp.getRoot();
		String store = startServers(root).get("DevStoreServer");
		File sample = new File(root, "store/samples/android/sample1");
		sample.mkdirs();
		Files.write(new File(sample, "sample1.state").toPath(), noteFile());
		Files.write(new File(sample, "index.dat").toPath(),
				"{\"samples\":[{\"targetLocale\":[\"*\"],\"stateFile\":\"sample1.state\"}]}".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(root, "sysinfo.properties").toPath(),
				("sample_note=" + store + "store/Product/samples/android/sample1.zip\n").getBytes(StandardCharsets.UTF_8));
		ArrayList<Object> sampleTag = new ArrayList<Object>();
		sampleTag.add("Sample for Android");

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, launch).setup().get();
		final String prompt = startup.getString(R.string.Sample_Note_Msg_Download_Startup);
		// the sign-in offer comes first (unless an earlier start in this process settled it); later
		try {
			waitFor("the sign-in offer or the sample prompt", () -> shown(startup, LoginUser.class) != null || prompt.equals(alertMessage()));
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + "; the screen: " + screen(startup) + " next " + shadowOf(startup).peekNextStartedActivity());
		}
		LoginUser login = shown(startup, LoginUser.class);
		if (login != null) tap(login.getDialog().findViewById(R.id.button_cancel));
		waitFor("the sample prompt", () -> prompt.equals(alertMessage()));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		final Intent[] next = new Intent[1];
		waitFor("the start guide", () -> (next[0] = shadowOf(startup).getNextStartedActivity()) != null);
		assertEquals(EditorActivity.class.getName(), next[0].getComponent().getClassName());
		ArrayList<String> samples = DmDocumentManager.getInstance().getDocumentIDs(sampleTag, null);
		samples.remove(next[0].getStringExtra("docid")); // the start guide has the sample tag too
		assertFalse(samples.isEmpty());
		assertNotNull(DmDocumentManager.getInstance().getDocumentInfo(samples.get(0)));
	}
}
