package com.zenvitec.noteanytime;

import static com.zenvitec.noteanytime.EditorTextAndImageTest.close;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.idle;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.newNote;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.open;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.start;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.touchAt;
import static com.zenvitec.noteanytime.EditorTextAndImageTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.cm.CmContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtJumpLocation;
import com.zenvitec.nt.NtLinkJump;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.itemlist.NtJumpList;
import com.zenvitec.nt.itemlist.NtJumpLocationSettingSupport;
import com.zenvitec.ui.library.item.LibraryPartView;
import com.zenvitec.ui.library.sheet.LibrarySheetViewDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Link jumps and forms on the editor screen: a place on page 3 kept in the jump list is jumped to
 * from page 1 and the jump list's back button returns; the previous and next link jumps go to the
 * pages of the kept places; a form picked from the sheet library is applied to a new page.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorLinksAndFormsTest {
	private final NtEditorWindowController window = NtEditorWindowController.getInstance();
	private EditorActivity editor;

	@Before
	public void setUp() throws Exception {
		start();
		editor = open(newNote());
	}

	@After
	public void tearDown() throws Exception {
		close(editor);
	}

	//---------------------------------------------------------------- the editor as a user opens it (also for EditorPdfAndWebClipTest)

	static void tap(View view) throws Exception {
		Screens.clickable(view).performClick();
		idle();
	}

	private void command(NtCommand command) throws Exception {
		window.getCommandManager().execCommand(command, new CmContext());
		idle();
	}

	private int page() {
		return window.getMainSheet().getCurrentPageIndex();
	}

	/** The jump list's add button, then Register in the frame's menu: the place shown is kept. */
	private void keepPlace(NtJumpList<?> jumps) throws Exception {
		int kept = jumps.getCount();
		tap(jumps.getView().findViewById(R.id.nt_jumplist_add));
		String register = editor.getString(R.string.JumpLocation_Regist);
		waitFor("the frame's menu", () -> {
			try {
				Screens.choose(editor, register);
				return true;
			} catch (AssertionError notYet) {
				return false;
			}
		});
		waitFor("the place kept", () -> jumps.getCount() == kept + 1);
	}

	@Test
	public void aPlaceKeptInTheJumpListIsJumpedToAndTheBackButtonReturns() throws Exception {
		command(NtCommand.CMD_NEW_PAGE);
		command(NtCommand.CMD_NEW_PAGE);
		assertEquals(3, window.getMainSheet().getNumberOfPages());
		waitFor("on page 3", () -> page() == 2);

		tap(editor.findViewById(R.id.bottombar_jump));
		NtJumpList<?> jumps = editor.getJumpList();
		keepPlace(jumps);

		command(NtCommand.CMD_PAGE_BACKW);
		command(NtCommand.CMD_PAGE_BACKW);
		waitFor("on page 1", () -> page() == 0);

		// a tap on the kept place in the list
		ViewGroup list = (ViewGroup) jumps.getView().findViewById(R.id.nt_itemlist_listview);
		Rect item = new Rect();
		list.getChildAt(0).getHitRect(item);
		touchAt(list, item.exactCenterX(), item.exactCenterY());
		waitFor("jumped to page 3", () -> page() == 2);

		View back = jumps.getView().findViewById(R.id.nt_jumplist_back);
		assertTrue("back is offered", back.isEnabled());
		tap(back);
		waitFor("back on page 1", () -> page() == 0);
	}

	@Test
	public void thePreviousAndNextLinkJumpsGoToThePagesOfTheKeptPlaces() throws Exception {
		tap(editor.findViewById(R.id.bottombar_jump));
		NtJumpList<?> jumps = editor.getJumpList();
		keepPlace(jumps);
		command(NtCommand.CMD_NEW_PAGE);
		command(NtCommand.CMD_NEW_PAGE);
		waitFor("on page 3", () -> page() == 2);
		keepPlace(jumps);
		// the note keeps the places in the list's order (it rebuilds the list from them)
		assertEquals(jumps.getItemAt(1), window.getMainSheet().getLinkJumpManager().getLinks().get(1));

		tap(editor.findViewById(R.id.prevHistory));
		waitFor("jumped to page 1", () -> page() == 0);
		tap(editor.findViewById(R.id.nextHistory));
		waitFor("jumped to page 3", () -> page() == 2);
	}

	@Test
	public void aFormPickedFromTheSheetLibraryIsAppliedToANewPage() throws Exception {
		assertTrue(LbLibrarySheetTemplateManager.getInstance().setupSystemSheetTemplate(false)); // as the first start installs them
		int pages = window.getMainSheet().getNumberOfPages();
		command(NtCommand.CMD_SELECTFORM_NEW_PAGE);
		LibrarySheetViewDialog library = Screens.dialog(editor, LibrarySheetViewDialog.class);
		View plain = Screens.waitForText(() -> library.getDialog().getWindow().getDecorView(), "Plain");
		while (!(plain instanceof LibraryPartView)) plain = (View) plain.getParent();
		idle(); // the library has read its forms
		Screens.press(plain);

		waitFor("a new page", () -> window.getMainSheet().getNumberOfPages() == pages + 1);
		waitFor("the new page shown", () -> page() == pages);
		// the new page has the form's paper
		IModelManager form = ModelManagerFactory.restoreModelManager(LbLibrarySheetTemplateManager.getInstance().getLibrarySheetTemplateFile("sheet-system001-001"));
		IModel formPage = form.getRootModel().getFirstChild();
		assertEquals(formPage.getPropertyAsDouble("paperWidth", 0), window.getMainSheet().getCurrentPage().getPaperWidth(), 0.5);
		assertEquals(formPage.getPropertyAsDouble("paperHeight", 0), window.getMainSheet().getCurrentPage().getPaperHeight(), 0.5);
		form.close();

		command(NtCommand.CMD_UNDO);
		assertEquals(pages, window.getMainSheet().getNumberOfPages());
	}

	@Test
	public void aPlaceKeptWhereTheLocaleWritesDecimalCommasIsReadBackAsKept() throws Exception {
		Locale was = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			tap(editor.findViewById(R.id.bottombar_jump));
			keepPlace(editor.getJumpList());
			NtJumpLocation kept = window.getMainSheet().getLinkJumpManager().getLinks().get(0);
			// the note stores the place as its url and reads it back from there
			NtJumpLocation read = NtLinkJump.linkJumpWithURLString(kept.toURLString());
			assertEquals(kept.toURLString(), kept.getSize().width, read.getSize().width, 0.01);
			assertEquals(kept.toURLString(), kept.getSize().height, read.getSize().height, 0.01);
			assertEquals(kept.getOffset().x, read.getOffset().x, 0.01);
			assertEquals(kept.getOffset().y, read.getOffset().y, 0.01);
			assertEquals(kept.getScale(), read.getScale(), 0.0001);
		} finally {
			Locale.setDefault(was);
		}
	}

	@Test
	public void aFormUnitsContentShownAndWidenedAfterItsFirstDrawingIsDrawn() {
		// as UnFormBase builds a form unit: a clipping sprite holding its content, hidden until placed
		Sprite unit = new Sprite();
		unit.setClipping(true);
		unit.setWidth(20);
		unit.setHeight(20);
		unit.getGraphics().drawRect(0, 0, 10, 10);
		Sprite content = new Sprite();
		content.setVisible(false);
		content.getGraphics().drawRect(0, 0, 150, 150);
		unit.addChild(content);
		assertEquals("drawn before it is placed", 10, unit.getBounds().right, 1);
		// placed (setGeometricProps): widened, then its content shown
		unit.setWidth(200);
		unit.setHeight(200);
		content.setVisible(true);
		// paintContent skips what lies outside these bounds
		assertEquals(150, unit.getBounds().right, 1);
		assertEquals(150, unit.getBounds().bottom, 1);
	}

	@Test
	public void aTapOutsideTheJumpFrameReachesItsOwnerAtTheStagePointTapped() throws Exception {
		List<PointF> outside = new ArrayList<PointF>();
		NtJumpLocationSettingSupport frame = new NtJumpLocationSettingSupport(window.getMainSheet()) {
			@Override
			public void contextShowDelay() {
			}

			@Override
			public void notifyOutOfBoundsTapped(PointF tapped) {
				outside.add(new PointF(tapped.x, tapped.y));
			}
		};
		// the jump list's add button puts the note in jump-setting mode; the frame is shown as it shows its own
		tap(editor.findViewById(R.id.bottombar_jump));
		tap(editor.getJumpList().getView().findViewById(R.id.nt_jumplist_add));
		frame.begin(NtNoteController.NoteMode.PEN);
		idle();
		// a tap near the top left corner, outside the frame that begins in the viewport's middle
		Viewport viewport = editor.getViewport();
		touchAt(viewport, 4, 4);
		frame.end();
		String cancel = editor.getString(R.string.JumpLocation_Cancel);
		waitFor("the frame's menu", () -> {
			try {
				Screens.choose(editor, cancel);
				return true;
			} catch (AssertionError notYet) {
				return false;
			}
		});
		assertEquals(1, outside.size());
		PointF stage = viewport.viewportToStage(new PointF(4, 4));
		assertEquals(stage.x, outside.get(0).x, 0.01);
		assertEquals(stage.y, outside.get(0).y, 0.01);
	}
}
