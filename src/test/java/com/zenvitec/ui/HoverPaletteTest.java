package com.zenvitec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmAppLowMemory;
import com.zenvitec.cm.ICmAppLowMemory.ILowMemoryListener;
import com.zenvitec.cm.ICmApplication;
import com.zenvitec.cm.ICmUIProvider;
import com.zenvitec.nt.NtUserDefaults;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The editor's hover palette, as CustomHoverSelectorView hosts it: a tap on its center opens the
 * band of pen choices, a choice closes it again, and a drag moves it and keeps the position.
 */
@RunWith(RobolectricTestRunner.class)
public class HoverPaletteTest {

    private static final class App implements ICmApplication, ICmAppLowMemory, CmTaskManager.IWaitingScreen {
        public ICmAppLowMemory getLowMemoryManager() { return this; }
        public ICmUIProvider getUIProvider() { return null; }
        public boolean isDebug() { return false; }
        public boolean isTabletSize(Context context) { return false; }
        public void onApplicationLowMemory() { }
        public void addLowMemoryEventListener(ILowMemoryListener listener) { }
        public void removeLowMemoryEventListener(ILowMemoryListener listener) { }
        public void start(boolean asBackground) { }
        public void end() { }
    }

    private HoverSelectorView hover;

    @Before
    public void setUp() {
        App app = new App();
        CmUtils.initialize(app, RuntimeEnvironment.getApplication());
        CmTaskManager.initialize(app, app);
        NtUserDefaults.terminate(RuntimeEnvironment.getApplication());
        NtUserDefaults.initialize(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomHoverSelectorView host = new CustomHoverSelectorView(activity, null);
        activity.setContentView(host, new FrameLayout.LayoutParams(-1, -1));
        idle();
        for (int i = 0; i < host.getChildCount(); i++) {
            if (host.getChildAt(i) instanceof HoverSelectorView) {
                hover = (HoverSelectorView) host.getChildAt(i);
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        hover.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        idle();
    }

    @Test
    public void aTapOpensTheBandOfPenChoicesAndAChoiceClosesIt() {
        int closedWidth = hover.getWidth();
        assertTrue(closedWidth > 0);

        tap(closedWidth / 2f, hover.getHeight() / 2f);
        assertTrue(hover.isOpen());
        Rect inView = new Rect(0, 0, hover.getWidth(), hover.getHeight());
        assertTrue(hover.getWidth() > closedWidth);
        for (int i = 0; i < HoverSelectorView.PEN_COUNT; i++) {
            Rect pen = hover.getPenRect(i);
            assertTrue(inView.contains(pen));
            if (i > 0) {
                assertFalse(Rect.intersects(pen, hover.getPenRect(i - 1)));
            }
        }

        Rect third = hover.getPenRect(2);
        tap(third.centerX(), third.centerY());
        assertFalse(hover.isOpen());
        assertEquals(closedWidth, hover.getWidth());
    }

    @Test
    public void aDragMovesTheHoverAndKeepsItsPosition() {
        Rect before = new Rect();
        hover.getHoverPosition(before);
        float cx = hover.getWidth() / 2f, cy = hover.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_MOVE, cx - 100, cy - 60);
        touch(MotionEvent.ACTION_UP, cx - 100, cy - 60);
        idle();

        Rect after = new Rect();
        hover.getHoverPosition(after);
        assertEquals(before.left - 100, after.left);
        assertEquals(before.top - 60, after.top);
        assertFalse(hover.isOpen()); // a drag is no tap
        NtUserDefaults defaults = NtUserDefaults.getInstance();
        assertEquals(after.left, defaults.getIntValue("HoverSelectorPositionLeft", -1));
        assertEquals(after.top, defaults.getIntValue("HoverSelectorPositionTop", -1));
    }
}
