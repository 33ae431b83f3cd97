/*
 * Checks the cabinet's notify button against stub servers. The sysinfo.properties file in the
 * temporary folder sets the notice URL. The button's mark is found by drawing the button on a
 * bitmap and counting circle draws. Opening the notice through the button's menu shows its URL in
 * a preview and clears the mark. Rereading the same notice leaves no mark, while a changed URL
 * brings it back. A server that has been stopped makes the system-info state read offline.
 */
package com.zenvitec.nt.notify;

import static com.zenvitec.noteanytime.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;

import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.stubs.server.SysInfoServer;
import com.zenvitec.ui.dialog.PreviewView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A notice that system-info names shows as a mark on the cabinet's notify button; choosing
 * "Notice" in the button's menu opens it, and the mark goes until the notice changes; an
 * unreachable server reads as offline.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
	/**
	 * Holds the stub servers' files and the keys file; it is removed after each test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Whether the button draws its notice mark. */
	private static boolean marked(NtAnytimeNotifyButton button) {
		// At least 16×16, because before layout the button can have zero size, and a bitmap cannot
		// be made with zero width or height.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(button.getWidth(), 16), Math.max(button.getHeight(), 16), Bitmap.Config.ARGB_8888));
		button.draw(canvas);
		// The mark is drawn as a circle, so any circle draw means the button is marked.
		return shadowOf(canvas).getCirclePaintHistoryCount() > 0;
	}

	@Test
	public void aNewNoticeMarksTheButtonAndOpensFromItsMenu() throws Exception {
		RuntimeEnvironment.setQualifiers("xlarge-land");
		startServers(tmp.getRoot());
		File keys = new File(tmp.getRoot(), "sysinfo.properties");
		// Written after the servers start; the updates below read the notice from it.
		Files.write(keys.toPath(), "notice=http://127.0.0.1/notice/1\n".getBytes(StandardCharsets.UTF_8));

		installed();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final NtAnytimeNotifyButton button = (NtAnytimeNotifyButton) activity.findViewById(R.id.cabinet_anytime_button);
		// The mark appears only after the first system-info read, which runs in the background.
		waitFor("the notice mark", () -> marked(button));

		tap(button);
		// "Notice" sits under the About entry, so that entry is chosen first.
		choose(activity, activity.getString(R.string.Menu_About));
		choose(activity, NtCommand.CMD_LOOK_NOTIFY.toString());
		PreviewView notice = dialog(activity, PreviewView.class);
		WebView page = (WebView) notice.getDialog().findViewById(R.id.webview_preview);
		assertEquals("http://127.0.0.1/notice/1", shadowOf(page).getLastLoadedUrl());
		// Opening the notice counts as reading it, so the mark is gone at once.
		assertFalse("read", marked(button));

		// the same notice again leaves no mark; a changed one marks the button anew
		NtSysInfoManager.updateStateAsync(button);
		waitFor("system info read", () -> NtSysInfoManager.GetState() == NtSysInfoManager.STATE_ONLINE);
		// The state can turn online before the button has updated, so main-thread work is run
		// before the mark is checked.
		idle();
		assertFalse(marked(button));
		// Only the URL changes, and that is enough to count as a new notice.
		Files.write(keys.toPath(), "notice=http://127.0.0.1/notice/2\n".getBytes(StandardCharsets.UTF_8));
		NtSysInfoManager.updateStateAsync(button);
		waitFor("the new notice's mark", () -> marked(button));
		assertTrue(marked(button));

		// an unreachable server reads as offline
		SysInfoServer gone = new SysInfoServer(keys);
		// Started only to get a base URL and then stopped, so the settings point at an address
		// where nothing answers.
		NtUserDefaults.getInstance().setValue(NtUserDefaultsConstants.Keys.DEV_SYSINFO_SERVER, gone.start().baseUrl());
		gone.stop();
		NtSysInfoManager.updateStateAsync(button);
		waitFor("offline", () -> NtSysInfoManager.GetState() == NtSysInfoManager.STATE_OFFLINE);
	}
}
