/*
 * Helpers for the Robolectric screen tests, which run with a paused main looper: time moves only
 * when frame() advances the clock by 20 ms and runs the main-looper tasks that are due. idle() and
 * waitFor() are built on frame(), and the dialog, alert and text waits are built on waitFor().
 * Views are found by depth-first walks of the view tree (clickable, menuItems, collect, showing,
 * find). installed(), host() and newInstall() set static or singleton state, so they must run
 * before an activity is built. On a timeout, screen() adds the visible texts to the failure
 * message.
 */
package com.zenvitec.noteanytime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.stubs.server.StubHttp;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.user.LoginUser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** What a user does on the screens (tap, choose a menu entry, read texts), for the screen tests. */
public final class Screens {
	private Screens() { }

	/** Starts the stand-in servers with their data under root and points the app's settings at them. */
	public static Map<String, String> startServers(File root) throws Exception {
		// StubHttp.startAll returns a map, and each entry is written into NtUserDefaults under its
		// own key, so the app reads each value under that key. The same map is returned so the
		// test can use the values too.
		Map<String, String> servers = StubHttp.startAll(root);
		for (Map.Entry<String, String> e : servers.entrySet()) {
			NtUserDefaults.getInstance().setValue(e.getKey(), e.getValue());
		}
		return servers;
	}

	/**
	 * The app as installed and started before: the first start's answers are in (library and samples
	 * set up, no sign-in offer), so a start asks nothing and its startup task ends; on the host's settings.
	 */
	public static void installed() {
		// The values go into the NtUserDefaults instance that exists now. A later terminate and
		// initialize drops them, which is why SettingsTest.start calls this right after
		// initialize.
		NtUserDefaults ud = NtUserDefaults.getInstance();
		ud.setValue("LastVersion", 6);
		ud.setValue("SampleDocumentsVersion", 1);
		ud.setValue("LibraryDocumentTemplateVersion", 5);
		ud.setValue("LibraryItemVersion", 4);
		ud.setValue("LibraryTemplateVersion", 4);
		ud.setValue("LibraryBgImageVersion", 4);
		ud.setValue("ZenviTec_ID_Guide_Hide", true);
		host();
	}

	/**
	 * The host's settings that the screens need: its window has no hardware acceleration, so layers
	 * take the ordinary-view path; the device's storage, where sent files wait, is mounted.
	 */
	public static void host() {
		// This is a static field, so it stays false for every later test in the same process.
		Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * A new install's first start: settings of its own, and NtStartup not yet run, as in the new
	 * process that starts it (NtStartup runs its startup task once per process).
	 */
	public static void newInstall() throws Exception {
		// Terminate and then initialize replaces the in-memory settings with a fresh instance, and
		// anything written before is lost, including the values from installed().
		NtUserDefaults.terminate(RuntimeEnvironment.getApplication());
		NtUserDefaults.initialize(RuntimeEnvironment.getApplication());
		// The static NtStartup._instance is cleared by reflection; set(null, null) addresses a
		// static field, so the next use builds a new NtStartup and its startup task runs again. A
		// renamed field makes this throw NoSuchFieldException.
		Field startup = NtStartup.class.getDeclaredField("_instance");
		startup.setAccessible(true);
		startup.set(null, null);
		NtEditorWindowController.retainData().clear(); // nor the note an earlier test left open, which the start would restore
	}

	/** Lets posted work and the next frames run, and background threads post theirs. */
	public static void idle() throws InterruptedException {
		// Five frames move the virtual clock 100 ms, and the real sleeps give background threads
		// about 100 ms to post their results.
		for (int i = 0; i < 5; i++) {
			frame();
			Thread.sleep(20);
		}
	}

	/**
	 * The clock goes on by a frame and the main looper runs what is due. An animation that posts
	 * itself again at once (a scroller's rewind) gets one run per frame, as on a device, where
	 * idling until nothing is due would never end.
	 */
	private static void frame() {
		// The cast holds only in Robolectric's paused looper mode; in the legacy mode it throws
		// ClassCastException.
		ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
		ShadowSystemClock.advanceBy(Duration.ofMillis(20));
		long now = SystemClock.uptimeMillis();
		// A zero next-task time means the queue is empty, and a task due after now waits for a
		// later frame. The 200-task cap ends the loop even if a task keeps posting itself due at
		// the current time.
		for (int i = 0; i < 200 && main.getNextScheduledTaskTime().toMillis() != 0 && main.getNextScheduledTaskTime().toMillis() <= now; i++) {
			main.runOneTask();
		}
	}

	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Each of the 600 rounds moves the clock 20 ms and sleeps 25 ms, so a timeout comes after
		// 12 s of virtual time and at least 15 s of real time. The condition is checked only after
		// a frame, so even a condition already true costs one frame.
		for (int i = 0; i < 600; i++) {
			frame();
			if (condition.call()) return;
			Thread.sleep(25);
		}
		throw new AssertionError("timed out: " + what);
	}

	public static void tap(View view) throws Exception {
		// clickable() can return null for a group with no leaf views under it, and performClick
		// would then throw a NullPointerException.
		clickable(view).performClick();
		idle();
	}

	/** A finger tap through the activity's window at the middle of the view: the view on top there takes it. */
	public static void tapInWindow(Activity activity, View view) throws Exception {
		// Window coordinates plus half the width and height give the view's centre. For example, a
		// view at (100, 40) sized 60×20 is touched at (130, 50).
		int[] at = new int[2];
		view.getLocationInWindow(at);
		EditorTextAndImageTest.touchAt(activity.getWindow().getDecorView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
	}

	/** A finger down and up on the view (for views that act on touches, not clicks). */
	public static void press(View view) throws Exception {
		long t = SystemClock.uptimeMillis();
		// Both events are at (1, 1) in the view's own coordinates, with the up event 10 ms after
		// the down. They are sent straight to the view, so views on top of it never see them.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/** The view or the first view under it that takes clicks. */
	public static View clickable(View view) {
		// A view with click listeners returns itself. Otherwise a group searches its children
		// depth-first, and a leaf without listeners returns itself. So a group with no listener
		// anywhere yields its first leaf, and only a group with no leaves under it yields null.
		if (view.hasOnClickListeners()) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = clickable(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return view instanceof ViewGroup ? null : view;
	}

	/** A tap on the shown menu entry whose command has the name, or which shows the text (a sub-menu). */
	public static void choose(Activity activity, String command) throws Exception {
		// Every MenuItemView under the decor view is collected, and the first match in depth-first
		// order gets the press.
		List<CustomMenuView.MenuItemView> items = new ArrayList<CustomMenuView.MenuItemView>();
		menuItems(activity.getWindow().getDecorView(), items);
		for (CustomMenuView.MenuItemView item : items) {
			// String.valueOf turns a null command into "null". A caption match is the way to reach
			// entries that open a sub-menu.
			if (item.GetMenuItem() != null && (String.valueOf(item.GetMenuItem().get_command()).equals(command) || command.equals(item.GetMenuItem().get_caption()))) {
				press(item);
				return;
			}
		}
		List<String> shown = new ArrayList<String>();
		// The failure message lists each entry as caption=command, with "-" for an entry that has
		// no menu item.
		for (CustomMenuView.MenuItemView item : items) shown.add(item.GetMenuItem() == null ? "-" : item.GetMenuItem().get_caption() + "=" + item.GetMenuItem().get_command());
		throw new AssertionError("no menu entry " + command + " in " + shown);
	}

	/** The menu entries that the view holds. */
	public static void menuItems(View view, List<CustomMenuView.MenuItemView> out) {
		if (view instanceof CustomMenuView.MenuItemView) out.add((CustomMenuView.MenuItemView) view);
		else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) menuItems(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/** The shown dialog fragment of the class, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends DialogFragment> T shown(Activity activity, Class<T> cls) {
		// Both the given activity and the one UiCurrentActivityManager reports are searched, so a
		// dialog shown from another activity is found too. When they are the same activity, it is
		// searched twice.
		Activity current = UiCurrentActivityManager.getInstance().getCurrentActivity();
		for (Activity a : new Activity[] { activity, current }) {
			if (a == null) continue;
			for (Fragment f : a.getFragmentManager().getFragments()) {
				// A fragment counts only while its dialog exists and is showing, so a dismissed
				// fragment that is still attached is skipped.
				if (cls.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) return (T) f;
			}
		}
		return null;
	}

	public static <T extends DialogFragment> T dialog(final Activity activity, final Class<T> cls) throws Exception {
		try {
			// On a timeout, the texts of the screen and of every showing dialog are added to the
			// message.
			waitFor(cls.getSimpleName() + " shown", () -> shown(activity, cls) != null);
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + "; the screen: " + screen(activity));
		}
		T dlg = shown(activity, cls);
		// the window manager gives the new top window the focus (the host leaves that out)
		if (!dlg.getDialog().getWindow().getDecorView().hasWindowFocus()) {
			dlg.getDialog().getWindow().getDecorView().dispatchWindowFocusChanged(true);
			idle();
		}
		return dlg;
	}

	/** Signs in on the Sign In dialog the activity shows, as a user types it, and waits until signed in. */
	public static void signIn(Activity activity, String email, String password) throws Exception {
		// The fields are filled with setText, not key events, so no keyboard is involved.
		LoginUser login = dialog(activity, LoginUser.class);
		((EditText) login.getDialog().findViewById(R.id.EditText_Mainaddress)).setText(email);
		((EditText) login.getDialog().findViewById(R.id.EditText_Password)).setText(password);
		tap(login.getDialog().findViewById(R.id.button_login));
		// The wait ends only when the saved user info has alreadyLogined set, so it covers the
		// server round trip.
		waitFor("signed in", () -> CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().alreadyLogined);
	}

	/** The showing dialog window with the text (a title), waited for. */
	public static Dialog dialogShowing(final Activity activity, final String text) throws Exception {
		// A one-element array holds the result because the lambda can only capture effectively
		// final variables.
		final Dialog[] found = new Dialog[1];
		try {
			waitFor("a dialog showing \"" + text + "\"", () -> {
				for (Dialog d : ShadowDialog.getShownDialogs()) {
					// The loop does not break, so among several matching dialogs the last one in
					// getShownDialogs order is kept. Once found, the holder is never cleared.
					if (d.isShowing() && showing(d.getWindow().getDecorView(), text) != null) found[0] = d;
				}
				return found[0] != null;
			});
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + "; the screen: " + screen(activity));
		}
		return found[0];
	}

	/** Waits for an alert with the message. */
	public static void waitForAlert(Activity activity, final String message) throws Exception {
		try {
			waitFor("the message \"" + message + "\"", () -> message.equals(alertMessage()));
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + "; the screen: " + screen(activity));
		}
	}

	/** The message of the latest alert shown (AlertDialog or a UiAlertDialog's dialog), or null. */
	public static String alertMessage() {
		Dialog latest = ShadowDialog.getLatestDialog();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// An AlertDialog counts only if it is also the latest dialog of any kind and is still
		// showing. A plain Dialog opened after the alert makes this return null.
		if (alert == null || (latest != null && latest != alert) || !alert.isShowing()) return null;
		// String.valueOf turns a null message into the text "null".
		return String.valueOf(shadowOf(alert).getMessage());
	}

	/** What the screen shows: the activity's texts and each dialog's (for failure messages). */
	public static String screen(Activity activity) {
		// The result is the simple class name followed by the list's toString, for example
		// "MainActivity[Notes, Settings] / dialog [OK]".
		StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName()).append(texts(activity.getWindow().getDecorView()));
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) sb.append(" / dialog ").append(texts(d.getWindow().getDecorView()));
		}
		return sb.toString();
	}

	/** The visible texts under a view, in screen order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// A view that is INVISIBLE or GONE hides its whole subtree. Texts are gathered in
		// child-index order, depth-first.
		if (view == null || view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/** The visible view under root that shows the text, or null. */
	public static View showing(View root, String text) {
		if (root == null || root.getVisibility() != View.VISIBLE) return null;
		// The match is on the whole text and is case-sensitive; a view that only contains the text
		// does not match.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = showing(((ViewGroup) root).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Waits until a view under the root's current content shows the text; returns it. */
	public static View waitForText(final Callable<View> root, final String text) throws Exception {
		try {
			// The root is a Callable, so each round searches the content as it is now, even after
			// the root view has been replaced.
			waitFor("\"" + text + "\" shown", () -> showing(root.call(), text) != null);
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + " in " + texts(root.call()));
		}
		return showing(root.call(), text);
	}

	/** The first visible view of the class under root, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View root, Class<T> cls) {
		// Visibility is checked before the type, so an invisible view of the class is skipped
		// together with its children.
		if (root == null || root.getVisibility() != View.VISIBLE) return null;
		if (cls.isInstance(root)) return (T) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), cls);
				if (found != null) return found;
			}
		}
		return null;
	}
}
