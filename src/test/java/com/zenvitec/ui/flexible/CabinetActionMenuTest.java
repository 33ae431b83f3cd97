/*
 * Tests FxManager's cabinet and text menus against a small activity defined here. It holds an add
 * button and a CustomMenuView with the id R.id.CustomMenuView, and it is its own
 * ICommandProcessor, recording every performed command. execFxUi opens a menu anchored on the
 * button. The helpers idle the main looper, walk the view tree for MenuItemViews and tap them with
 * synthetic touches. processInhibitCommand inhibits only CMD_CABINET_SD_ADD_MEMBER, so that is the
 * item expected to be dimmed.
 */
package com.zenvitec.ui.flexible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zenvitec.cm.CmContext;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.flexible.FxManagerDef.FxId;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cabinet's "+" button opens FxManagerDef's items in the screen's CustomMenuView, and a tap
 * runs the item's command through the screen's command manager; a command the screen inhibits
 * is dimmed and does not run.
 */
@RunWith(RobolectricTestRunner.class)
public class CabinetActionMenuTest {

    /** A cabinet screen as NoteListViewActivity builds it: a menu view over the content, and a
     *  command manager over the screen's command processor. */
    public static class CabinetScreen extends Activity implements ICommandProcessor {
        /**
         * Commands that reached performCommand, in order; the tests read the first one or check
         * that none arrived.
         */
        final List<NtCommand> performed = new ArrayList<>();
        /**
         * Built in the field initializer with this screen as its processor, so it exists before
         * onCreate runs.
         */
        NtCommandManager _commandManager = new NtCommandManager(this);
        Button addButton;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            addButton = new Button(this);
            // A fixed 100 by 60 button at the frame's top-left, used as the menu's anchor.
            root.addView(addButton, new FrameLayout.LayoutParams(100, 60));
            CustomMenuView menu = new CustomMenuView(this);
            // The tests look the menu up again by this id.
            menu.setId(R.id.CustomMenuView);
            // -1 is MATCH_PARENT, so the menu view covers the whole screen on top of the button.
            root.addView(menu, new FrameLayout.LayoutParams(-1, -1));
            setContentView(root);
        }

        public NtCommandManager getCommandManager() { return _commandManager; }

        /**
         * Records every command and reports it as handled.
         */
        public boolean performCommand(NtCommand command, CmContext context) { performed.add(command); return true; }
        /**
         * Only the add-member command is inhibited.
         */
        public boolean processInhibitCommand(NtCommand cmd) { return cmd == NtCommand.CMD_CABINET_SD_ADD_MEMBER; }
        /**
         * Both hooks answer false for every command.
         */
        public boolean processEnableCommand(NtCommand cmd, boolean enable) { return false; }
        public boolean processSelectCommand(NtCommand cmd, int idx) { return false; }
    }

    private CabinetScreen screen;
    private CustomMenuView menu;

    @Before
    public void setUp() {
        // terminate followed by initialize gives each test freshly loaded user defaults.
        NtUserDefaults.terminate(RuntimeEnvironment.getApplication());
        NtUserDefaults.initialize(RuntimeEnvironment.getApplication());
        screen = Robolectric.buildActivity(CabinetScreen.class).setup().get();
        menu = (CustomMenuView) screen.findViewById(R.id.CustomMenuView);
    }

    /**
     * Depth-first walk that adds MenuItemViews in child order and does not descend into them, so
     * their own children are never counted.
     */
    private static void collectItems(View view, List<CustomMenuView.MenuItemView> out) {
        if (view instanceof CustomMenuView.MenuItemView) {
            out.add((CustomMenuView.MenuItemView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectItems(group.getChildAt(i), out);
            }
        }
    }

    private List<CustomMenuView.MenuItemView> shownItems() {
        // Lets posted menu work, such as building or closing, run before the tree is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<CustomMenuView.MenuItemView> items = new ArrayList<>();
        collectItems(menu, items);
        return items;
    }

    private CustomMenuView.MenuItemView itemFor(NtCommand command) {
        for (CustomMenuView.MenuItemView view : shownItems()) {
            // Skips item views with no UiMenuItem; the first match in tree order wins.
            if (view.GetMenuItem() != null && view.GetMenuItem().get_command() == command) {
                return view;
            }
        }
        // Fails the test here instead of returning null to the caller.
        throw new AssertionError("no menu item for " + command);
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Both events are at (1, 1) in the view's own coordinates, and the up comes 10 ms after
        // the down, so the pair reads as a tap on the view.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addMenuShowsTheTableItemsAndATapRunsTheCommand() {
        new FxManager(screen).execFxUi(FxId.FXUIID_CABINET_ADD_MENU, screen.addButton, null, FxManager.FxAnchorState.TOP);

        // The items, in the menu's order, with their labels from FxManagerDef; the import entry
        // opens a sub-menu.
        List<CustomMenuView.MenuItemView> items = shownItems();
        // Exactly five item views are in the tree once the add menu is open.
        assertEquals(5, items.size());
        UiMenuItem newNote = items.get(0).GetMenuItem();
        assertEquals(NtCommand.CMD_NEW_DOCUMENT, newNote.get_command());
        assertEquals(R.string.Cabinet_CreateNote, newNote.get_captionid());
        assertEquals(NtCommand.CMD_CABINET_MAKE_FOLDER, items.get(1).GetMenuItem().get_command());
        assertTrue(items.get(2).GetMenuItem().is_haveSubMenu());
        assertEquals(3, items.get(2).GetMenuItem().get_menus().size());

        // Tapping the item runs its command on the screen.
        tap(itemFor(NtCommand.CMD_CABINET_MAKE_FOLDER));
        assertEquals(NtCommand.CMD_CABINET_MAKE_FOLDER, screen.performed.get(0));
        assertTrue(shownItems().isEmpty()); // the menu closed
    }

    @Test
    public void anInhibitedCommandIsDimmedAndDoesNotRun() {
        new FxManager(screen).execFxUi(FxId.FXUIID_CABINET_ADD_MENU, screen.addButton, null, FxManager.FxAnchorState.TOP);

        CustomMenuView.MenuItemView addMember = itemFor(NtCommand.CMD_CABINET_SD_ADD_MEMBER);
        // A dimmed item is a disabled item view.
        assertFalse(addMember.isEnabled());
        tap(addMember);
        // The tap on the disabled item runs no command.
        assertTrue(screen.performed.isEmpty());
    }

    @Test
    public void aSubMenuOpensInPlaceAndItsItemRuns() {
        // The command menu this time, not the add menu.
        new FxManager(screen).execFxUi(FxId.FXUIID_CABINET_COMMAND_MENU, screen.addButton, null, FxManager.FxAnchorState.TOP);

        CustomMenuView.MenuItemView search = null;
        for (CustomMenuView.MenuItemView view : shownItems()) {
            // Picks the item whose sub-menu has four entries; if several match, the last one is
            // kept, and if none matches, the tap below fails on null.
            if (view.GetMenuItem().is_haveSubMenu() && view.GetMenuItem().get_menus().size() == 4) {
                search = view;
            }
        }
        // Opens the sub-menu in the same CustomMenuView, where itemFor then finds the search
        // command.
        tap(search);
        tap(itemFor(NtCommand.CMD_CABINET_SEARCHING_STRING));
        assertEquals(NtCommand.CMD_CABINET_SEARCHING_STRING, screen.performed.get(0));
    }

    @Test
    public void theTextBackgroundColourEntryHasItsOwnLabel() {
        // FxManagerDef's text context entries: background colour is not labeled as bold
        FxManager fx = new FxManager(screen);
        // makeMenuItem builds the UiMenuItem without showing a menu, so the caption ids are
        // compared directly.
        assertEquals(R.string.CHARDECORATION_BACKGROUNDCOLOR,
                fx.makeMenuItem(FxId.FXUIID_TEXT_CTX_BACKGROUNDCOLOR).get_captionid());
        assertEquals(R.string.ContextMenu_TextBold, fx.makeMenuItem(FxId.FXUIID_TEXT_CTX_TEXTBOLD).get_captionid());
    }
}
