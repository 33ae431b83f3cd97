/*
 * Copies a page in one note and pastes it into a second note, which shows that the app-level
 * clipboard outlives the first note's editor. The copied page is marked with a pageTitle, so the
 * paste is recognised by that title and not by its index. The test waits for the copy to reach the
 * clipboard before the first editor closes, and undo must bring the second note's page count back.
 */
package com.zenvitec.noteanytime;

import static com.zenvitec.noteanytime.EditorTextAndImageTest.close;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.idle;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.newNote;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.open;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.start;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteDataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A page copied in one note goes to the app's clipboard (NtNoteDataProvider) and is pasted into
 * another note as a new page, which undo takes out again.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorPageCopyTest {
	private final NtEditorWindowController window = NtEditorWindowController.getInstance();

	private void command(NtCommand command) throws Exception {
		window.getCommandManager().execCommand(command, new CmContext());
		idle();
	}

	@Test
	public void pageCopiedInOneNoteIsPastedIntoAnother() throws Exception {
		start();
		EditorActivity first = open(newNote());
		window.getMainSheet().getCurrentPage().getModel().setProperty("pageTitle", "copied");
		// The copy runs with a null context and without idle; the waitFor after it does the idling
		// until getClipboard returns something.
		window.getCommandManager().execCommand(NtCommand.CMD_PAGE_COPY, null);
		waitFor("page on the clipboard", () -> NtNoteDataProvider.getClipboard(CmUtils.getApplicationContext(), 1) != null);
		close(first);

		EditorActivity second = open(newNote());
		int pages = window.getMainSheet().getNumberOfPages();
		command(NtCommand.CMD_PAGE_PASTE);
		waitFor("page pasted", () -> window.getMainSheet().getNumberOfPages() == pages + 1);
		// found is ORed over every page, so the check holds wherever the paste put the new page.
		boolean found = false;
		for (int i = 0; i < window.getMainSheet().getNumberOfPages(); i++) {
			found |= "copied".equals(window.getMainSheet().getPage(i).getModel().getPropertyAsString("pageTitle"));
		}
		assertTrue("the pasted page is the copied one", found);
		command(NtCommand.CMD_UNDO);
		// One undo takes out the pasted page, bringing the count back to what it was before the
		// paste.
		assertEquals(pages, window.getMainSheet().getNumberOfPages());
		close(second);
	}
}
