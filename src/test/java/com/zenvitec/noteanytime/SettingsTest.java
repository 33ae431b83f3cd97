/*
 * Tests that drive the settings dialogs as a user does and check that the values survive a
 * restart. start() re-reads NtUserDefaults from storage and sets up MainActivity. restart() also
 * rebuilds NtSystemSettings, as a new process would. Each test changes controls, taps Done,
 * asserts the stored values, ends the activity, starts again, reopens the dialog and asserts that
 * it shows the kept values. The editor-based tests create and save a note first, then leave the
 * editor with the back key, so the note is saved and closed before the restart.
 */
package com.zenvitec.noteanytime;

import static com.zenvitec.noteanytime.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.CompoundButton;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmMimeType;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.df.controller.SystemSettings;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.stubs.server.CloudServer;
import com.zenvitec.tle.TextLineExtractorManager;
import com.zenvitec.ui.common.UiRadioButton;
import com.zenvitec.ui.dialog.DocumentSettings2;
import com.zenvitec.ui.dialog.PenSettings2;
import com.zenvitec.ui.dialog.SystemOption;
import com.zenvitec.ui.dialog.SystemOption_User;
import com.zenvitec.ui.dialog.TextSettings;
import com.zenvitec.un.text.UnTextUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** The settings dialogs (system options, text, pen) change what they name, and what they set is there again after a restart. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** The app starts: the settings are read from this install's storage, the cabinet opens. */
	private static ActivityController<MainActivity> start() {
		// Terminate and initialize make the defaults come from this install's storage rather than
		// from the instance still in memory. installed() runs after them so its values land in the
		// new instance.
		Context context = RuntimeEnvironment.getApplication();
		NtUserDefaults.terminate(context);
		NtUserDefaults.initialize(context);
		installed();
		// setup() takes the activity through create, start and resume in one call.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	private static SystemOption openSystemOption(MainActivity activity) throws Exception {
		tap(activity.findViewById(R.id.cabinet_anytime_button));
		// The menu entry is matched by the command's toString() text.
		choose(activity, NtCommand.CMD_SYSTEM_OPTION.toString());
		return dialog(activity, SystemOption.class);
	}

	@Test
	public void systemOptionsPersistAcrossARestart() throws Exception {
		// The xlarge-land qualifiers pick the large-screen landscape layouts.
		RuntimeEnvironment.setQualifiers("xlarge-land");
		ActivityController<MainActivity> running = start();
		SystemOption options = openSystemOption(running.get());
		// The switch starts off, so a single tap must turn it on, and the restart check expects it
		// on.
		CompoundButton hover = (CompoundButton) options.getDialog().findViewById(R.id.switch_showhover);
		assertFalse(hover.isChecked());
		tap(hover);
		int[][] radios = { // each pair's button shown checked at first, and the other one, tapped
				{ R.id.button1_onetapscroller_location, R.id.button2_onetapscroller_place },
				{ R.id.button2_commandbuttons, R.id.button1_commandbuttons },
				{ R.id.button2_positionmap, R.id.button1_positionmap },
				{ R.id.button_paintresponse_high, R.id.button_paintresponse_low } };
		// Each pair's first button must start checked; the RadioButton inside the second button is
		// tapped. After the restart the roles swap: the second must be checked and the first not.
		for (int[] radio : radios) {
			assertTrue("the current setting is shown", ((UiRadioButton) options.getDialog().findViewById(radio[0])).isChecked());
			tap(find(options.getDialog().findViewById(radio[1]), RadioButton.class));
		}
		TextView delay = (TextView) options.getDialog().findViewById(R.id.textview_onetapscroller_displaydeelay);
		TextView drawTime = (TextView) options.getDialog().findViewById(R.id.textview_drawtime);
		// These labels show the values before any change. The labels are asserted straight after
		// setProgress, with no idle, so they must update during the progress change itself.
		assertEquals("Display delay: 0.1 sec", delay.getText().toString());
		assertEquals("Long-press time: 0.5 sec", drawTime.getText().toString());
		((SeekBar) options.getDialog().findViewById(R.id.seekbar_onetapscroller_displaydeelay)).setProgress(5);
		((SeekBar) options.getDialog().findViewById(R.id.seekbar_drawtime)).setProgress(7);
		assertEquals("the text follows its slider", "Display delay: 0.5 sec", delay.getText().toString());
		assertEquals("the text follows its slider", "Long-press time: 0.9 sec", drawTime.getText().toString());
		tap(options.getDialog().findViewById(R.id.dlg_right_button)); // done
		NtUserDefaults defaults = NtUserDefaults.getInstance();
		// Each default passed here differs from the value expected, so a key that was never stored
		// fails the assertion.
		assertTrue("the hover palette is switched on", defaults.getBoolValue("HoverSelectorEnable", false));
		assertEquals("the one-tap scroller on the right", 1, defaults.getIntValue("OneTapScrollerLocation", 0));
		assertEquals("no command buttons", 0, defaults.getIntValue("CommandButtons", 1));
		assertEquals("the position map at the left bottom", 16, defaults.getIntValue("DungeonMapPos", 0));
		assertEquals("the low paint response", 2, defaults.getIntValue("PaintResponse", 0));

		// The old activity is taken through pause, stop and destroy before start() re-reads the
		// defaults.
		running.pause().stop().destroy(); // the app ends and starts again
		// Only the long-press label is rechecked after the restart; the display delay is not.
		options = openSystemOption(start().get());
		assertTrue(((CompoundButton) options.getDialog().findViewById(R.id.switch_showhover)).isChecked());
		for (int[] radio : radios) {
			assertTrue("the setting kept is shown", ((UiRadioButton) options.getDialog().findViewById(radio[1])).isChecked());
			assertFalse(((UiRadioButton) options.getDialog().findViewById(radio[0])).isChecked());
		}
		assertEquals("the long-press time kept is shown", "Long-press time: 0.9 sec", ((TextView) options.getDialog().findViewById(R.id.textview_drawtime)).getText().toString());
	}

	@Test
	public void userSettingsNameEachSwitchAndGreyItsNameWithIt() throws Exception {
		RuntimeEnvironment.setQualifiers("xlarge-land");
		MainActivity activity = start().get();
		// The server is started here rather than through Screens.startServers.
		CloudServer cloud = new CloudServer(null); // the account service, which the dialog asks for the user's plan
		NtUserDefaults.getInstance().setValue(NtUserDefaultsConstants.Keys.DEV_DC_SERVER, cloud.start().baseUrl());
		// renewConnection makes the cloud service use the server address just stored.
		CsCloudService.renewConnection();
		cloud.register("ann@example.org", "secret1", "Ann");
		CsDCUserInfoSettings users = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		// The user info is written directly as signed in with sync on, so no sign-in dialog is
		// needed. updateUserInfoForSettings stores it where the dialog reads it.
		CsDCUserInfo ann = users.getUserInfo(); // signed in (the User button needs that), cloud sync and auto send on
		ann.email = "ann@example.org";
		ann.loginedPassword = "secret1";
		ann.userType = 4;
		ann.alreadyLogined = ann.autologin = ann.useSync = ann.autoSync = true;
		users.updateUserInfoForSettings(ann);
		try {
			// The User button is tapped inside the System Option dialog, which opens the user
			// settings dialog.
			tap(openSystemOption(activity).getDialog().findViewById(R.id.button_user));
			Dialog user = dialog(activity, SystemOption_User.class).getDialog();
			// The cloud switch becomes enabled once the plan has come back from the server, so the
			// rows are checked only after that.
			waitFor("the user's plan read", () -> user.findViewById(R.id.switch_useCloud).isEnabled());
			int[][] pairs = { { R.id.textview_useCloud, R.id.switch_useCloud },
					{ R.id.autosync_sutosync_label, R.id.switch_autosync },
					{ R.id.autosync_cellular_label, R.id.switch_autosync_cellular },
					{ R.id.autosync_interval_label, R.id.autosync_interval_group } };
			String[] words = { "Use Cloud Sync", "Send Automatically", "Also Send over Mobile Networks",
					"Send Interval" };
			// as opened, auto send switched off, then cloud sync off too
			int[] taps = { 0, R.id.switch_autosync, R.id.switch_useCloud };
			boolean[][] enabled = { { true, true, true, true }, { true, true, false, false },
					{ true, false, false, false } };
			// Step 0 taps nothing and checks the dialog as opened. Each enabled row gives the
			// expected state of all four rows after that step's tap. For example, with auto send
			// off, only the cloud and auto-send rows stay enabled.
			for (int t = 0; t < taps.length; t++) {
				if (taps[t] != 0) tap(user.findViewById(taps[t]));
				for (int i = 0; i < pairs.length; i++) {
					TextView caption = (TextView) user.findViewById(pairs[i][0]);
					View control = user.findViewById(pairs[i][1]);
					// The caption and its control must share the parent that holds the control.
					ViewGroup row = (ViewGroup) control.getParent();
					assertEquals(words[i], caption.getText().toString());
					// the interval choices show to trial and Gold users only (the stand-in service has no licence)
					assertTrue(words[i] + " shown", caption.isShown() || pairs[i][0] == R.id.autosync_interval_label);
					// The caption must sit at the index just before its control's in that parent.
					assertEquals(words[i] + " directly above its control", row.indexOfChild(caption) + 1,
							row.indexOfChild(control));
					// The caption's enabled state must follow its control's at every step.
					assertEquals(words[i] + " greyed with its control", enabled[t][i], caption.isEnabled());
					assertEquals(enabled[t][i], control.isEnabled());
				}
			}
		} finally {
			// The finally block signs out, removes the server key and renews the connection again,
			// so later tests do not keep using a stopped server. The server is stopped last.
			new CsDigitalCabinetUserManager().disconnectFromServer(); // signed out for the next test
			NtUserDefaults.getInstance().removeValue(NtUserDefaultsConstants.Keys.DEV_DC_SERVER);
			CsCloudService.renewConnection();
			cloud.stop();
		}
	}

	private static TextSettings openTextSettings(MainActivity activity) throws Exception {
		// The text settings open from a button in the System Option dialog, not from a menu.
		SystemOption options = openSystemOption(activity);
		tap(options.getDialog().findViewById(R.id.SystemOption_TextModeSettings_btn));
		return dialog(activity, TextSettings.class);
	}

	@Test
	public void textSettingsPersistAcrossARestart() throws Exception {
		RuntimeEnvironment.setQualifiers("xlarge-land");
		ActivityController<MainActivity> running = start();
		TextSettings text = openTextSettings(running.get());
		CompoundButton shadow = (CompoundButton) text.getDialog().findViewById(R.id.switch_textunitdropshadow);
		// The starting value is read rather than assumed; the test only requires that it matches
		// UnTextUnit and that it flips.
		boolean was = shadow.isChecked();
		assertTrue(was == UnTextUnit.getDispTextUnitDropShadow());
		tap(shadow);
		assertTrue("the current level is shown", ((UiRadioButton) text.getDialog().findViewById(R.id.button2_TextLineExtractLevel)).isChecked());
		// This taps the RadioButton inside the low-level button.
		tap(find(text.getDialog().findViewById(R.id.button3_TextLineExtractLevel), RadioButton.class)); // low
		tap(text.getDialog().findViewById(R.id.dlg_right_button)); // done
		// After Done, the static getters must already return the new values, before any restart.
		assertTrue("the text units' drop shadow is switched", UnTextUnit.getDispTextUnitDropShadow() != was);
		assertEquals(TextLineExtractorManager.TextLineExtractLevel.ExtractLevel_Low, TextLineExtractorManager.getTextLineExtractLevelSetting());

		running.pause().stop().destroy();
		text = openTextSettings(start().get());
		// After the restart the switch must show the opposite of the first value.
		assertTrue(((CompoundButton) text.getDialog().findViewById(R.id.switch_textunitdropshadow)).isChecked() != was);
		assertTrue("the level kept is shown", ((UiRadioButton) text.getDialog().findViewById(R.id.button3_TextLineExtractLevel)).isChecked());
		assertFalse(((UiRadioButton) text.getDialog().findViewById(R.id.button2_TextLineExtractLevel)).isChecked());
	}

	private static String newNote() {
		// The note is created and closed with Save, so it exists under its ID before an editor
		// opens it by that ID.
		DmDocumentManager dm = DmDocumentManager.getInstance();
		IDmDocumentEditor note = dm.openNewDocument(null, CmMimeType.MIMETYPE_MODEL_ATDOC);
		String docId = note.getDocumentID();
		dm.closeDocument(note, DmDocumentManagerCloseMode.Save);
		return docId;
	}

	/** The note opened in the editor. */
	private static ActivityController<EditorActivity> edit(String docId) throws Exception {
		Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = false; // the host has no hardware-accelerated window
		// The editor gets its note from the "command" and "docid" extras of the intent.
		ActivityController<EditorActivity> editing = Robolectric.buildActivity(EditorActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class).putExtra("command", "editNote").putExtra("docid", docId)).setup();
		// setup() returns before the note is loaded, so the test waits for isNotePrepared.
		waitFor("the note open", () -> NtEditorWindowController.getInstance().isNotePrepared());
		return editing;
	}

	/** The user leaves the editor with the back key: the note is saved and closed. */
	private static void leave(ActivityController<EditorActivity> editing) throws Exception {
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		// Back is sent at most three times, and only while a document is still open, with an idle
		// after each press. The wait that follows still requires the note to end up closed.
		for (int i = 0; i < 3 && window.getDocument() != null; i++) {
			editing.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			idle();
		}
		waitFor("the note closed", () -> window.getDocument() == null);
	}

	/** A new process's system settings, read from this install's storage (the old process lets go of its file). */
	private static void newProcessSystemSettings() throws Exception {
		// The old SystemSettings object is closed through its private _settings field first, so
		// its file is let go before the reference is dropped.
		Field settings = NtSystemSettings.class.getDeclaredField("_settings");
		settings.setAccessible(true);
		((SystemSettings) settings.get(NtSystemSettings.getInstance())).close();
		// Clearing the static _instance makes NtSystemSettings.getInstance() hand out the object
		// that initialize builds next.
		Field instance = NtSystemSettings.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		NtSystemSettings.initialize(RuntimeEnvironment.getApplication()); // as NtStartup does
	}

	/** The app ends and starts again: the new process reads the system settings from storage again. */
	private static ActivityController<MainActivity> restart(ActivityController<MainActivity> running) throws Exception {
		// System settings are rebuilt before start(), so the new activity sees both the re-read
		// system settings and the re-read defaults.
		running.pause().stop().destroy();
		newProcessSystemSettings();
		return start();
	}

	private static DocumentSettings2 openDocumentSettings(EditorActivity editor) throws Exception {
		// The dialog is opened by running its command directly, not through a menu.
		NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_DOCUMENT_SETTING2, null);
		return dialog(editor, DocumentSettings2.class);
	}

	@Test
	public void documentSettingsPersistAcrossARestart() throws Exception {
		RuntimeEnvironment.setQualifiers("xlarge-land");
		ActivityController<MainActivity> running = start();
		String docId = newNote();
		ActivityController<EditorActivity> editing = edit(docId);
		DocumentSettings2 settings = openDocumentSettings(editing.get());
		((EditText) settings.getDialog().findViewById(R.id.dlg_doc_set2_txt_title)).setText("Minutes");
		// The new title is typed with setText, and Done applies it.
		tap(settings.getDialog().findViewById(R.id.dlg_right_button)); // done
		// The title is checked on the open document before leaving, so the later check after the
		// restart tests what was saved.
		waitFor("the note renamed", () -> "Minutes".equals(NtEditorWindowController.getInstance().getDocument().getDocumentTitle()));

		leave(editing);
		restart(running);
		// The title is read from the document manager's info, without opening the note.
		assertEquals("Minutes", DmDocumentManager.getInstance().getDocumentInfo(docId).getTitle());
		// Reopening the note and the dialog checks that the title field starts from the saved
		// title.
		settings = openDocumentSettings(edit(docId).get());
		assertEquals("the settings start from the note's title", "Minutes",
				((EditText) settings.getDialog().findViewById(R.id.dlg_doc_set2_txt_title)).getText().toString());
	}

	/** The pen settings as the process has them (a new process reads them again from storage). */
	private static NtPenSettings pens() {
		// The settings object is looked up on every call and never cached, so after restart() it
		// comes from the rebuilt NtSystemSettings.
		return (NtPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
	}

	@Test
	public void penSettingsPersistAcrossARestart() throws Exception {
		RuntimeEnvironment.setQualifiers("xlarge-land");
		newProcessSystemSettings(); // this install's, not those an earlier test's process left open
		ActivityController<MainActivity> running = start();
		ActivityController<EditorActivity> editing = edit(newNote());
		NtEditorWindowController window = NtEditorWindowController.getInstance();

		// The pen index and its width are read before the change; the later checks compare against
		// them.
		int pen = pens().getCurrentIndex();
		float width = pens().getPenAt(pen).lineWidth;
		CmContext tapOnThePen = new CmContext();
		tapOnThePen.setExtData("index", pen); // a tap on the pen in use opens its settings
		// CMD_SELECTPEN with the current pen's index in the context's "index" extra opens that
		// pen's settings.
		window.getCommandManager().execCommand(NtCommand.CMD_SELECTPEN, tapOnThePen);
		PenSettings2 settings = dialog(editing.get(), PenSettings2.class);
		tap(settings.getDialog().findViewById(R.id.penWeight4)); // the thickest
		tap(settings.getDialog().findViewById(R.id.dlg_right_button)); // done
		// The width is read again through pens() after Done, so it reflects what the dialog
		// stored.
		float thickest = pens().getPenAt(pen).lineWidth;
		assertTrue("the pen is thicker", thickest > width);

		leave(editing);
		restart(running);
		// A tolerance of 0.001 allows for float rounding between storage and reading back.
		assertEquals(thickest, pens().getPenAt(pen).lineWidth, 0.001f);
	}
}
