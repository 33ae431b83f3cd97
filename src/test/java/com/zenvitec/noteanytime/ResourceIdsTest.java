/*
 * Pins resource ids, names, values and styleable indices in the generated R class and resources to
 * fixed numbers. It also checks string formatting, a boolean that follows the smallest-width
 * qualifier, and state-list drawables. Each test reads the application's Resources from the
 * Robolectric runtime.
 */
package com.zenvitec.noteanytime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.StateListDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ids that the first commit's R files gave stay with their names in aapt's R. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    /**
     * The package prefix that getResourceName puts before type/name, so "attr/maintitle" is
     * expected as P + "attr/maintitle".
     */
    private static final String P = "com.zenvitec.noteanytime:";

    private static Resources res() {
        return RuntimeEnvironment.getApplication().getResources();
    }

    @Test
    public void pinnedFirstCommitIdsResolveToTheirNames() {
        Resources res = res();
        // Pairs of a fixed id and the type/name it must resolve to; getResourceName throws for an
        // id with no resource, so a vanished id fails too.
        Object[][] pins = {
            {0x7f010000, "attr/maintitle"}, {0x7f020353, "drawable/resize_midpoint"},
            {0x7f040004, "anim/slide_in_editor"}, {0x7f050000, "xml/appwidget_info"},
            {0x7f060000, "bool/isTabletSize"}, {0x7f070005, "color/main_stage_background"},
            {0x7f090491, "id/menu_settings"}, {0x7f0b0001, "style/NoteAnytimeTheme"},
            {0x7f0b0004, "style/UiAlertDialogTheme"}, {0x7f0c0000, "menu/activity_main"},
        };
        for (Object[] pin : pins) {
            assertEquals(P + pin[1], res.getResourceName((Integer) pin[0]));
        }
        assertEquals(P + "dimen/bodyPaddingTop", res.getResourceName(R.dimen.bodyPaddingTop));
        // The R fields themselves must keep these exact numbers, not only their names.
        assertEquals(0x7f080015, R.dimen.bodyPaddingTop);
        assertEquals(0x7f0b0003, R.style.LogoTheme);
        assertEquals("Zenvitec Notes", res.getString(R.string.app_name));
        assertEquals(P + "string/Msg_CANCEL", res.getResourceName(0x7f0a0003));
        // The participant string takes one format argument: 3 gives "3 participants".
        assertEquals("3 participants", String.format(res.getString(R.string.ShareBar_Participants_Count), 3));
        // ui/cabinet/CabinetDef's names stand for the first commit's dimens
        assertEquals(res.getDimensionPixelSize(R.dimen.cabinetTagWidth), res.getDimensionPixelSize(R.dimen.cabinet_tag_width));
    }

    @Test
    public void tabletSwitchFollowsTheSmallestWidth() {
        // The default configuration reports a phone; the leading + in "+sw600dp" adds to the
        // current qualifiers, and the boolean must then be true.
        assertFalse(res().getBoolean(R.bool.isTabletSize));
        RuntimeEnvironment.setQualifiers("+sw600dp");
        assertTrue(res().getBoolean(R.bool.isTabletSize));
    }

    @Test
    public void placeholderDrawablesLoadAndStateListsChangeWithState() throws Exception {
        // the way DrUnUnitContext.getImageWithResourceName finds a drawable by name
        int id = (Integer) R.drawable.class.getField("rubberband_extra_handle").get(null);
        // Decoding must give a bitmap rather than null, so the drawable found by field name is a
        // real image.
        assertNotNull(BitmapFactory.decodeResource(res(), id));

        // For this state list, enabled-and-pressed and the empty state set must each select a
        // different drawable from the enabled one.
        StateListDrawable undo = (StateListDrawable) res().getDrawable(R.drawable.floater_undo, null);
        undo.setState(new int[] {android.R.attr.state_enabled});
        Object normal = undo.getCurrent();
        undo.setState(new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed});
        assertNotSame(normal, undo.getCurrent());
        undo.setState(new int[] {});
        assertNotSame(normal, undo.getCurrent()); // disabled
    }

    @Test
    public void styleablesKeepTheFirstCommitsIndices() {
        // The attribute array must match element by element, framework attributes first, because
        // each styleable index constant is a position in it; index 11 is the last of the 12
        // entries.
        assertArrayEquals(new int[] {android.R.attr.enabled, android.R.attr.layout_width, android.R.attr.layout_height,
                android.R.attr.checked, android.R.attr.minWidth, 0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
                0x7f010004, 0x7f010008, 0x7f010011}, R.styleable.UiRadioButton);
        assertEquals(11, R.styleable.UiRadioButton_radiobutton_type);
        // UiButton reads its attributes by raw position: 10 is button_type, 14 force_resizable
        assertEquals(10, R.styleable.UiButton_button_type);
        assertEquals(14, R.styleable.UiButton_force_resizable);
        // UiPlainSlider's tick_color index is pinned the same way.
        assertEquals(11, R.styleable.UiPlainSlider_tick_color);
    }
}
