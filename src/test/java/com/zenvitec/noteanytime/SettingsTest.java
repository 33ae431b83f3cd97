package com.zenvitec.noteanytime;

import static com.zenvitec.noteanytime.Screens.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CompoundButton;

import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.dialog.SystemOption;
import com.zenvitec.ui.dialog.TextSettings;
import com.zenvitec.un.text.UnTextUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The settings dialogs change what they name, and what they set is there again after a restart. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** The app starts: the settings are read from this install's storage, the cabinet opens. */
	private static ActivityController<MainActivity> start() {
		Context context = RuntimeEnvironment.getApplication();
		NtUserDefaults.terminate(context);
		NtUserDefaults.initialize(context);
		installed();
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	private static SystemOption openSystemOption(MainActivity activity) throws Exception {
		tap(activity.findViewById(R.id.cabinet_anytime_button));
		choose(activity, NtCommand.CMD_SYSTEM_OPTION.toString());
		return dialog(activity, SystemOption.class);
	}

	@Test
	public void systemOptionsPersistAcrossARestart() throws Exception {
		RuntimeEnvironment.setQualifiers("xlarge-land");
		ActivityController<MainActivity> running = start();
		SystemOption options = openSystemOption(running.get());
		CompoundButton hover = (CompoundButton) options.getDialog().findViewById(R.id.switch_showhover);
		assertFalse(hover.isChecked());
		tap(hover);
		tap(options.getDialog().findViewById(R.id.dlg_right_button)); // done
		assertTrue("the hover palette is switched on", NtUserDefaults.getInstance().getBoolValue("HoverSelectorEnable", false));

		running.pause().stop().destroy(); // the app ends and starts again
		options = openSystemOption(start().get());
		assertTrue(((CompoundButton) options.getDialog().findViewById(R.id.switch_showhover)).isChecked());
	}

	private static TextSettings openTextSettings(MainActivity activity) throws Exception {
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
		boolean was = shadow.isChecked();
		assertTrue(was == UnTextUnit.getDispTextUnitDropShadow());
		tap(shadow);
		tap(text.getDialog().findViewById(R.id.dlg_right_button)); // done
		assertTrue("the text units' drop shadow is switched", UnTextUnit.getDispTextUnitDropShadow() != was);

		running.pause().stop().destroy();
		text = openTextSettings(start().get());
		assertTrue(((CompoundButton) text.getDialog().findViewById(R.id.switch_textunitdropshadow)).isChecked() != was);
	}
}
