package com.zenvitec.noteanytime;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The ids that the first commit's R files gave stay with their names in aapt's R. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until NoteAnytimeApplication compiles
public class ResourceIdsTest {
    private static final String P = "com.zenvitec.noteanytime:";

    @Test
    public void pinnedFirstCommitIdsResolveToTheirNames() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals(P + "style/NoteAnytimeTheme", res.getResourceName(0x7f0b0001));
        assertEquals(P + "xml/appwidget_info", res.getResourceName(0x7f050000));
        assertEquals(0x7f0b0003, R.style.LogoTheme);
        assertEquals("Note Anytime", res.getString(R.string.app_name));
    }
}
