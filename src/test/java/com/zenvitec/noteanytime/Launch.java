package com.zenvitec.noteanytime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.stubs.server.StubHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The start: runs the app under Robolectric as Android would and shows what a user sees. It starts
 * the stand-in servers, points the app's server settings at them, sets the host's window and
 * storage as the screens need them (Screens.host), creates StartupActivity (the
 * Application comes first, from the manifest), then follows every activity the app starts, idling
 * the main looper and the background threads until the app waits for the user. Each screen is
 * printed (activity, dialogs, visible texts) and saved as a PNG under target/screens/. It answers
 * no dialog and presets nothing the app asks the user: the user's own answers may be given as
 * launch.taps, the texts of the buttons to tap in turn, each once the app waits with it on the screen.
 *
 * Run alone: mvn -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 * System properties: launch.qualifiers (default "w1280dp-h800dp-xlarge-land", a tablet; e.g.
 * "w411dp-h891dp-normal-port" for a phone), launch.extra.NAME=VALUE for each extra of the
 * launching intent (LaunchCommand, docId, entityId, folderPath ...), launch.taps (e.g. "Cancel,No"),
 * launch.quietMillis (how long
 * nothing may happen before the app counts as waiting, default 3000), launch.timeoutMillis
 * (default 120000).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	/**
	 * The path is relative, so the PNGs land under the working directory the test runs in.
	 */
	private final File m_screens = new File("target/screens");
	/**
	 * Incremented before each save, so the first file is 01-…. Past 99 the number simply grows to
	 * three digits.
	 */
	private int m_screenNo = 0;
	/**
	 * Splitting an empty property gives one empty string, so with no launch.taps the queue holds
	 * [""]. tapped() treats a blank head as nothing to tap.
	 */
	private final LinkedList<String> m_taps = new LinkedList<String>(Arrays.asList(System.getProperty("launch.taps", "").split(",")));

	@Test
	public void start() throws Exception {
		// The qualifiers are set before any activity is built, so every resource resolves for that
		// screen size and orientation.
		RuntimeEnvironment.setQualifiers(System.getProperty("launch.qualifiers", "w1280dp-h800dp-xlarge-land"));
		m_screens.mkdirs();
		Screens.host();

		// The stand-in servers, and the app's server settings pointed at them.
		Map<String, String> servers = StubHttp.startAll(new File("target/launch-servers"));
		for (Map.Entry<String, String> e : servers.entrySet()) {
			NtUserDefaults.getInstance().setValue(e.getKey(), e.getValue());
			System.out.println("server " + e.getKey() + " = " + e.getValue());
		}

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Every property named launch.extra.X becomes a String extra X; for example
		// -Dlaunch.extra.docId=abc puts "docId" = "abc". All extras are strings.
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("launch.extra.")) {
				intent.putExtra(name.substring("launch.extra.".length()), System.getProperty(name));
			}
		}
		follow(StartupActivity.class, intent);
	}

	/**
	 * Creates the activity, then each one it starts, until the app waits for the user: nothing new
	 * on the screen, no task of the app's task manager running, for launch.quietMillis. Changed
	 * texts (progress) are printed; a PNG is saved for each new activity or dialog and for the
	 * screen the app waits on.
	 */
	private void follow(Class<? extends Activity> first, Intent firstIntent) throws Exception {
		// Long.getLong falls back to the default when the property is absent or not a number.
		long quiet = Long.getLong("launch.quietMillis", 3000);
		// The deadline is absolute, so the loop stops even if the app is still busy or keeps
		// changing its texts.
		long deadline = System.currentTimeMillis() + Long.getLong("launch.timeoutMillis", 120000);
		List<ActivityController<? extends Activity>> running = new ArrayList<ActivityController<? extends Activity>>();
		ActivityController<? extends Activity> current = Robolectric.buildActivity(first, firstIntent).setup();
		running.add(current);
		// lastShown holds the last description printed, and each pass compares against it to
		// detect a change.
		String lastShown = show(current.get(), true);
		// saved records whether the screen as currently described already has a PNG; text-only
		// changes clear it.
		boolean saved = true;

		long lastChange = System.currentTimeMillis();
		while (System.currentTimeMillis() < deadline) {
			settle();
			// getNextStartedActivity takes the oldest start from the current activity's queue, so
			// only starts made by the current activity are followed.
			Intent next = shadowOf(current.get()).getNextStartedActivity();
			if (next != null) {
				System.out.println("started: " + next);
				lastChange = System.currentTimeMillis();
				// An intent with no component is only logged. lastChange was reset above, so the
				// quiet period starts again.
				if (next.getComponent() == null) {
					continue;	// an outside app (browser, mail ...): nothing of ours to show
				}
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				// The screen being left gets a PNG first if its last change was only printed.
				if (!saved) {
					show(current.get(), true);
				}
				// The current activity is paused and stopped, as Android does when another
				// activity covers it. One that is already finishing is left to the sweep below,
				// which destroys it.
				if (!current.get().isFinishing()) {
					current.pause().stop();
				}
				current = Robolectric.buildActivity(cls, next).setup();
				running.add(current);
				lastShown = show(current.get(), true);
				saved = true;
				continue;
			}
			// The loop iterates over a copy, so removing from running inside it cannot throw
			// ConcurrentModificationException.
			for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(running)) {
				// The current activity is never destroyed here, and an activity already destroyed
				// is not destroyed a second time.
				if (c != current && c.get().isFinishing() && !c.get().isDestroyed()) {
					c.destroy();
					running.remove(c);
				}
			}
			// A new dialog or new texts on the screen count as a change too.
			String now = describe(current.get());
			// A PNG is written only when the activity or dialog lines changed. If only texts
			// changed (for example progress), saved becomes false so a PNG is taken later, before
			// leaving the screen or when stopping.
			if (!now.equals(lastShown)) {
				boolean newWindow = !windows(now).equals(windows(lastShown));
				lastShown = show(current.get(), newWindow);
				saved = newWindow;
				lastChange = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - lastChange > quiet && !CmTaskManager.getInstance().isBusy()) {
				if (!saved) {
					show(current.get(), true);
				}
				// A tap counts as a change and restarts the quiet clock. poll removes the text
				// that was just used.
				View button = tapped(current.get());
				if (button != null) {
					System.out.println("tap \"" + m_taps.poll() + "\"");
					button.performClick();
					lastChange = System.currentTimeMillis();
					continue;
				}
				System.out.println("waiting for the user on " + current.get().getClass().getName());
				// Returning here ends the test normally; neither this point nor the timeout fails
				// the test.
				return;
			}
		}
		System.out.println("timeout; last screen " + current.get().getClass().getName());
		show(current.get(), true);
	}

	// The button of the next launch.taps text on the screen (the last dialog's first), or null.
	private View tapped(Activity activity) {
		// A blank head stops all tapping, whether it is the lone "" from an empty launch.taps or
		// the middle of "a,,b". Texts are trimmed, so "Cancel, No" also works.
		if (m_taps.isEmpty() || m_taps.peek().trim().isEmpty()) {
			return null;
		}
		List<View> roots = new ArrayList<View>();
		// Each dialog's root is inserted at index 0, so the last dialog in the list is searched
		// first and the activity's own window last.
		for (Dialog dialog : dialogs(activity)) {
			roots.add(0, dialog.getWindow().getDecorView());
		}
		roots.add(activity.getWindow().getDecorView());
		for (View root : roots) {
			View view = Screens.showing(root, m_taps.peek().trim());
			// From the view that Screens.showing returned for the text, this climbs to the nearest
			// ancestor with a click listener, stopping at the window's root.
			while (view != null && !view.hasOnClickListeners() && view.getParent() instanceof View) {
				view = (View) view.getParent();
			}
			if (view != null) {
				return view;
			}
		}
		return null;
	}

	// The activity and dialog lines of a description.
	private static String windows(String description) {
		// Keeps only the lines that name a window. Text lines start with two spaces and a quote,
		// so they never match.
		StringBuilder sb = new StringBuilder();
		for (String line : description.split("\n")) {
			if (line.startsWith("activity ") || line.startsWith("dialog ")) sb.append(line).append('\n');
		}
		return sb.toString();
	}

	// Gives the background threads time to post, and lets the main looper's clock go on as much
	// (running what falls due, delayed posts too).
	private static void settle() throws InterruptedException {
		// idle runs what is due now. The 100 ms real sleep lets background threads post, and
		// idleFor moves the looper clock on by 100 ms so delayed posts fall due.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private String show(Activity activity, boolean png) throws Exception {
		// The description is always printed, with or without a PNG, and is returned so the caller
		// can keep it as lastShown.
		String text = describe(activity);
		System.out.println("==== " + text);
		if (!png) {
			return text;
		}
		// The activity's PNG is named by its simple name, and every dialog gets the same name plus
		// "-dialog"; the running number keeps the files apart.
		save(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
		for (Dialog dialog : dialogs(activity)) {
			save(dialog.getWindow().getDecorView(), activity.getClass().getSimpleName() + "-dialog");
		}
		return text;
	}

	private String describe(Activity activity) {
		// The format is "activity X", then one line per visible text, then "dialog Y" followed by
		// that dialog's texts. Any visible text change therefore changes the string.
		StringBuilder sb = new StringBuilder("activity " + activity.getClass().getName() + "\n");
		texts(activity.getWindow().getDecorView(), sb);
		for (Dialog dialog : dialogs(activity)) {
			sb.append("dialog ").append(dialog.getClass().getName()).append("\n");
			texts(dialog.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	// The dialogs showing: the activity's dialog fragments (UiDialog) and plain dialogs.
	private static List<Dialog> dialogs(Activity activity) {
		List<Dialog> list = new ArrayList<Dialog>();
		// Showing dialog fragments are listed first, then any other dialog the shadow saw shown
		// and still showing that is not already in the list.
		for (Fragment f : activity.getFragmentManager().getFragments()) {
			if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
				list.add(((DialogFragment) f).getDialog());
			}
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && !list.contains(d)) {
				list.add(d);
			}
		}
		return list;
	}

	private static void texts(View view, StringBuilder sb) {
		// A view that is not VISIBLE is skipped together with its whole subtree, so hidden texts
		// never count as changes.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence t = ((TextView) view).getText();
			// Empty texts are left out, so a view that is cleared drops its line instead of
			// leaving a blank one.
			if (t != null && t.length() > 0) {
				sb.append("  \"").append(t).append("\"\n");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) view;
			for (int i = 0; i < g.getChildCount(); i++) {
				texts(g.getChildAt(i), sb);
			}
		}
	}

	private void save(View root, String name) throws Exception {
		// A view with no size has not been laid out yet. It is skipped, no file is written and the
		// counter does not move.
		if (root.getWidth() <= 0 || root.getHeight() <= 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// For example, the third save, made for EditorActivity, is written as
		// "03-EditorActivity.png".
		File file = new File(m_screens, String.format("%02d-%s.png", ++m_screenNo, name));
		OutputStream out = new FileOutputStream(file);
		// The stream is closed in finally, even if compress throws.
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("saved " + file);
	}
}
