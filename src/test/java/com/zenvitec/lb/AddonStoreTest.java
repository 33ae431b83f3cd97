/*
 * Walks the cabinet screen to the add-on store with a signed-in account and taps the one-month
 * purchase button. The servers start after the activity is built. The app's cloud server setting
 * is then pointed at the CloudServer's address and the connection renewed, all before the user
 * signs in through the menu. The purchase must end in the purchase-failed alert, and none of the
 * gold-service product ids may count as purchased afterwards.
 */
package com.zenvitec.lb;

import static com.zenvitec.noteanytime.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.stubs.server.CloudServer;
import com.zenvitec.stubs.server.DriveServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The add-on store opens from the cabinet's anytime menu; a signed-in user's purchase of the
 * service there answers unpaid (the billing stand-in's account pays nothing) with the app's
 * purchase-failed message, and nothing is bought.
 */
@RunWith(RobolectricTestRunner.class)
public class AddonStoreTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private DriveServer drive;
	private CloudServer cloud;

	@After
	public void stop() {
		// Null checks, because a failure before the servers start leaves these fields unset.
		if (cloud != null) cloud.stop();
		if (drive != null) drive.stop();
	}

	/**
	 * Opens the anytime menu and picks the item whose label is the command's toString.
	 */
	private static void command(MainActivity cabinet, NtCommand cmd) throws Exception {
		tap(cabinet.findViewById(R.id.cabinet_anytime_button));
		choose(cabinet, cmd.toString());
	}

	@Test
	public void aPurchaseInTheAddonStoreAnswersUnpaid() throws Exception {
		// Qualifiers are set before the activity is built, so its layout is inflated for an
		// extra-large landscape screen.
		RuntimeEnvironment.setQualifiers("xlarge-land");
		installed();
		MainActivity cabinet = Robolectric.buildActivity(MainActivity.class).setup().get();
		drive = (DriveServer) new DriveServer(tmp.newFolder("drive")).start();
		cloud = (CloudServer) new CloudServer(drive).start();
		NtUserDefaults.getInstance().setValue(NtUserDefaultsConstants.Keys.DEV_DC_SERVER, cloud.baseUrl());
		// The connection is renewed after the server address changes, so the cloud service talks
		// to this server.
		CsCloudService.renewConnection();
		cloud.register("ann@example.org", "secret-one", "Ann");
		command(cabinet, NtCommand.CMD_MMJID_SIGNIN);
		signIn(cabinet, "ann@example.org", "secret-one");

		tap(cabinet.findViewById(R.id.cabinet_anytime_button));
		choose(cabinet, cabinet.getString(R.string.Menu_About));
		// The store entry is reached through the About submenu.
		choose(cabinet, NtCommand.CMD_LOOK_STORE.toString());
		Dialog store = dialogShowing(cabinet, cabinet.getString(R.string.Menu_AddonStore));
		View month = store.findViewById(R.id.layout_goldservice_base1_1month);
		View buy = month.findViewById(R.id.goldservice_button_purchase);
		TextView plan = (TextView) store.findViewById(R.id.account_cource);
		// The plan text and the button's enabled state arrive from the service later, so the tap
		// waits until the plan reads free and the button is enabled.
		waitFor("the account's plan from the service, and the purchase button", () -> "free".equals(plan.getText().toString()) && buy.isEnabled());
		tap(buy);
		// Both the message and the title of the alert are checked against the app's in-app
		// purchase strings.
		waitForAlert(cabinet, cabinet.getString(R.string.InAppPurchase_Msg_Purchase_Failed));
		assertEquals(cabinet.getString(R.string.InAppPurchase_Title_Purchase),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// Every gold-service product must still read as not purchased after the failure.
		for (String product : LbInAppPurchaseConstants.NRS_GOLDSERVICE_PRODUCT_IDS) {
			assertFalse(LbInAppPurchaseUtils.isPurchaseProduct(product));
		}
	}
}
