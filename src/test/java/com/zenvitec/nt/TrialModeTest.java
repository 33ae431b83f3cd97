/*
 * Checks trying an ink from the editor end to end. A saved new note is opened in EditorActivity,
 * and beginTrialMode is started with a dictionary that names the ink. Its status callback writes
 * into an array the test polls. The trial question is answered yes, then the test checks that
 * sending to an app shows no send dialog. It then opens the trial bar's list and taps buy, and
 * expects the purchase-failed alert while the ink stays unbought and on trial.
 */
package com.zenvitec.nt;

import static com.zenvitec.noteanytime.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.zenvitec.cm.CmMimeType;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.ex.SendDialog;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Trying an ink: once the user agrees, the editor is in trial mode (Send with App opens no send
 * dialog) and shows the trial bar with the ink; buying it there answers unpaid with the app's
 * purchase-failed message, and the ink stays on trial, not bought.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialModeTest {

	@Test
	public void trialModeShowsItsBarAndAnInkPurchaseAnswersUnpaid() throws Exception {
		// The large landscape configuration selects the layouts the trial bar and dialogs are
		// looked up in.
		RuntimeEnvironment.setQualifiers("xlarge-land");
		installed();
		// The main activity is started first, as the app does before any note is edited.
		Robolectric.buildActivity(MainActivity.class).setup();
		DmDocumentManager dm = DmDocumentManager.getInstance();
		IDmDocumentEditor note = dm.openNewDocument(null, CmMimeType.MIMETYPE_MODEL_ATDOC);
		String docId = note.getDocumentID();
		// Saved and closed so the editor can open the note by its id.
		dm.closeDocument(note, DmDocumentManagerCloseMode.Save);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
				.putExtra("command", "editNote").putExtra("docid", docId);
		// Must be set before the editor is built so that its layers are made as plain views.
		Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = false; // the host has no hardware-accelerated window
		final EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, open).setup().get();
		final NtEditorWindowController window = NtEditorWindowController.getInstance();
		// waitFor from Screens polls until the note is ready for commands.
		waitFor("the note open", () -> window.isNotePrepared());

		final String ink = "com.zenvitec.ink.gradation";
		Map<String, Object> trial = new HashMap<String, Object>();
		trial.put(NtTrialManager.TRIALDIC_KEY_TYPE, NtTrialManager.ProductType.INK);
		trial.put(NtTrialManager.TRIALDIC_KEY_INAPPPURCHASE_ID, ink);
		trial.put(NtTrialManager.TRIALDIC_KEY_PRODUCT_NAME, "Gradation ink");
		// A one-element array, so the lambda can store the status; -1 means the callback has not
		// answered yet.
		final int[] status = { -1 };
		// The trial does not start at once: it asks first, and the status arrives through the
		// callback.
		NtTrialManager.getInstance().beginTrialMode(trial, s -> status[0] = s);
		final String ask = editor.getString(R.string.Library_Store_Trial_Msg);
		waitFor("the trial question", () -> ask.equals(alertMessage()));
		// Agreeing to the question is what lets the status become START.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("trial mode", () -> status[0] == NtTrialManager.BeginStatus.START);
		assertTrue(NtTrialManager.getInstance().isTryingProduct(ink));
		window.getCommandManager().execCommand(NtCommand.CMD_SEND_TARGET_SERVICE_APPLICATION, null);
		// Runs pending main-thread work, so a send dialog would already be showing if the command
		// opened one.
		idle();
		assertNull("no sending on trial", shown(editor, SendDialog.class));

		final View bar = editor.getTrialModeBar().getView();
		waitFor("the trial bar", () -> bar.isShown());
		// The list must be opened before the ink's entry and its buy button can be reached.
		tap(bar.findViewById(R.id.trialmodebar_openlist));
		waitFor("the ink in the bar's list", () -> showing(bar, "Gradation ink") != null);
		tap(bar.findViewById(R.id.trialmodebar_item_buy));
		final String unpaid = editor.getString(R.string.InAppPurchase_Msg_Purchase_Failed);
		// With no payment made, the purchase ends in the failed message and not in a bought ink.
		waitFor("the purchase-failed message", () -> unpaid.equals(alertMessage()));
		assertFalse(LbInAppPurchaseUtils.isPurchaseProduct(ink));
		// The failed purchase leaves trial mode on.
		assertTrue("still on trial", NtTrialManager.getInstance().isTrialMode());
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(editor.getString(R.string.InAppPurchase_Title_Purchase), String.valueOf(org.robolectric.Shadows.shadowOf(message).getTitle()));
	}
}
