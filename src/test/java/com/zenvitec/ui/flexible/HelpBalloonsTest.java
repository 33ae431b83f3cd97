/*
 * Registers three toolbar buttons as help parts with an FxManager and launches help groups over
 * them. A group shows a balloon only for the parts that belong to it, drawn in a CustomHelpView
 * added to the activity. The manager reports the showing parts as an array of FxId ordinals. That
 * array can be saved and passed to a new manager to restore the balloons after recreation. A hint
 * group does not show again on its own once it has been shown, even from a new FxManager.
 */
package com.zenvitec.ui.flexible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.CustomHelpView;
import com.zenvitec.ui.flexible.FxManagerDef.FxId;
import com.zenvitec.ui.help.HelpItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A help group shows a balloon for each of its registered parts; a hint group shows on its own
 * only the first time, and its balloons come back after the screen is recreated.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpBalloonsTest {

    private Activity activity;
    /**
     * Three 120×60 buttons in a row; their bounds give the balloons their anchors.
     */
    private Button search, edit, sort;

    @Before
    public void setUp() {
        // Fresh defaults, so no earlier test has already marked the hint group as shown.
        NtUserDefaults.terminate(RuntimeEnvironment.getApplication());
        NtUserDefaults.initialize(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout bar = new LinearLayout(activity);
        search = new Button(activity);
        edit = new Button(activity);
        sort = new Button(activity);
        bar.addView(search, new LinearLayout.LayoutParams(120, 60));
        bar.addView(edit, new LinearLayout.LayoutParams(120, 60));
        bar.addView(sort, new LinearLayout.LayoutParams(120, 60));
        activity.setContentView(bar);
        // Idles so the bar is laid out and the buttons have bounds before they are registered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FxManager registered() {
        FxManager fx = new FxManager(activity);
        // Each part is registered with an empty Rect and anchored at its center.
        fx.putHelpItem(FxId.FXUIID_CABINET_SEARCH_MENU, search, new Rect(), FxManager.FxAnchorState.CENTER);
        fx.putHelpItem(FxId.FXUIID_CABINET_EDIT_BTN, edit, new Rect(), FxManager.FxAnchorState.CENTER);
        fx.setHelpItem(FxId.FXUIID_CABINET_SORT_BTN, sort, new Rect(), FxManager.FxAnchorState.CENTER);
        return fx;
    }

    private CustomHelpView drawnHelpView() {
        shadowOf(Looper.getMainLooper()).idle();
        CustomHelpView view = (CustomHelpView) activity.findViewById(R.id.CustomHelpView);
        assertNotNull(view);
        // Bitmap.createBitmap rejects zero sizes, so each side is at least 1. The view is drawn
        // once so its balloons are laid out before their frames are read.
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void aHelpGroupShowsTheBalloonsOfItsParts() {
        FxManager fx = registered();
        fx.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_CABINET_BASE);

        CustomHelpView view = drawnHelpView();
        assertEquals(View.VISIBLE, view.getVisibility());
        // Search and edit belong to the base group; sort does not.
        assertEquals(2, fx.getHelpController().getItems().size());
        HelpItem first = fx.getHelpController().getItems().get(0);
        assertTrue(first.layoutFin());
        // With a CENTER anchor, the balloon's frame starts at or below the bottom of the search
        // button.
        assertTrue(first.frame().top >= search.getBottom()); // below its part (CENTER)
        // The visible list holds the parts' FxId ordinals in registration order.
        assertArrayEquals(new int[] { FxId.FXUIID_CABINET_SEARCH_MENU.ordinal(), FxId.FXUIID_CABINET_EDIT_BTN.ordinal() },
                fx.getHintHelpVisibleList());

        fx.getHelpController().hideHelp();
        // Hiding help hides the whole help view, not only its balloons.
        assertEquals(View.GONE, view.getVisibility());
        fx.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_ALL);
        // The all group includes sort too, so all three registered parts get a balloon.
        assertEquals(3, fx.getHelpController().getItems().size());
    }

    @Test
    public void aHintGroupShowsOnceAndComesBackAfterRecreation() {
        FxManager fx = registered();
        fx.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_CABINET_BASE);
        // The list is saved as the activity's state would be before recreation.
        int[] saved = fx.getHintHelpVisibleList();

        // The recreated screen launches the hint again: it is not shown a second time...
        FxManager again = registered();
        again.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_CABINET_BASE);
        // The hint is already marked as shown, so the second launch shows no balloons.
        assertEquals(0, again.getHintHelpVisibleList().length);
        // ...but the balloons that were showing are restored.
        again.restoreHintHelpVisibleList(saved);
        // Restoring the saved ordinals brings back exactly the balloons that were showing.
        assertArrayEquals(saved, again.getHintHelpVisibleList());
    }
}
