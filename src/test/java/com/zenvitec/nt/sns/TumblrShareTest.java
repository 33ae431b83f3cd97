/*
 * Sends the open note's current page to a stub Tumblr server. The stub is started on a temporary
 * folder whose accounts file gives the sign-in and the blog. The app's Tumblr server setting is
 * then pointed at it. The test saves a new note, opens it in the editor, runs the Send to Tumblr
 * command, agrees to the prompt and signs in through the login dialog. It passes when one
 * non-empty file appears in the blog's folder and a token has been stored.
 */
package com.zenvitec.nt.sns;

import static com.zenvitec.noteanytime.Screens.*;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.zenvitec.cm.CmMimeType;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.stubs.server.TumblrServer;
import com.zenvitec.ui.dialog.TumblrLogin;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** Send > Tumblr: the user agrees, signs in to Tumblr, and the current page goes to the blog as a photo. */
@RunWith(RobolectricTestRunner.class)
public class TumblrShareTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set inside the test and stopped after it, so the server does not outlive the test.
	 */
	private TumblrServer tumblr;

	@After
	public void stop() {
		tumblr.stop();
	}

	@Test
	public void thePageImageIsPostedToTheBlogAfterSigningIn() throws Exception {
		File folder = tmp.newFolder("tumblr");
		// Each line maps an account to its password and blog; the login dialog below enters the
		// same account and password.
		Files.write(new File(folder, "accounts.properties").toPath(), "me@example.com=secret myblog\n".getBytes("UTF-8"));
		tumblr = new TumblrServer(folder);
		tumblr.start();
		RuntimeEnvironment.setQualifiers("xlarge-land");
		installed();
		// Set after installed() and before the main activity starts, so the app posts to the stub
		// and not to the real service.
		NtUserDefaults.getInstance().setValue(NtUserDefaultsConstants.Keys.DEV_TUMBLR_SERVER, tumblr.baseUrl());
		Robolectric.buildActivity(MainActivity.class).setup();
		DmDocumentManager dm = DmDocumentManager.getInstance();
		IDmDocumentEditor note = dm.openNewDocument(null, CmMimeType.MIMETYPE_MODEL_ATDOC);
		String docId = note.getDocumentID();
		dm.closeDocument(note, DmDocumentManagerCloseMode.Save);
		EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
				.putExtra("command", "editNote").putExtra("docid", docId)).setup().get();
		final NtEditorWindowController window = NtEditorWindowController.getInstance();
		// The wait also needs a laid-out viewport with nonzero width before the page is sent.
		waitFor("the note open", () -> window.isNotePrepared() && editor.getMainSheet().getViewport().getWidth() > 0);

		window.getCommandManager().execCommand(NtCommand.CMD_SEND_TARGET_SERVICE_TUMBLR, null);
		waitForAlert(editor, editor.getString(R.string.Tumblr_Msg_Judg));
		// Agreeing to the judgement prompt leads to the login dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TumblrLogin login = dialog(editor, TumblrLogin.class);
		((EditText) login.getDialog().findViewById(R.id.dlg_tumblr_email_edit)).setText("me@example.com");
		((EditText) login.getDialog().findViewById(R.id.dlg_tumblr_pass_edit)).setText("secret");
		// Tapping the dialog's right button submits the sign-in, which goes on to the post.
		tap(login.getDialog().findViewById(R.id.dlg_right_button));

		final File blog = new File(tmp.getRoot(), "tumblr/myblog");
		// The stub stores each post as a file in the blog's folder, so exactly one non-empty file
		// means exactly one photo arrived.
		waitFor("the photo on the blog", () -> blog.isDirectory() && blog.list().length == 1 && blog.listFiles()[0].length() > 0);
		// Signing in leaves the token in user defaults, so a later send can skip the login.
		assertTrue(NtUserDefaults.getInstance().getStringValue("TumblrKeyToken").length() > 0);
	}
}
