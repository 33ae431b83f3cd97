/*
 * Turns single-finger touch and long-press events from the sprite stage into
 * DrGsGestureEventListener callbacks, mapping each point from viewport to canvas coordinates. The
 * flag m_touching tracks one active gesture. A start sets it and records m_startTime; move, end
 * and cancel act only while it is set and report durations from that time; end, cancel and
 * cancelAll clear it. The mapping matrix is rebuilt by updateCoordinates, which needs setBaseView
 * first, or by updateCoordinatesWithZoom. updateLongPressSettings pushes the hold and drag
 * thresholds into the stage's viewport.
 */
package com.zenvitec.un.draw2.library.gesture;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.SystemClock;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.TouchEvent;
import com.zenvitec.df.sprite.TouchListener;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.Calendar;
import java.util.HashSet;

public class DrGsGestureRecognizer implements TouchListener, LongPressListener {
    /**
     * Index reported for every finger callback, since at most one finger is tracked.
     */
    private static final int TOUCH_INDEX = 1;
    
    private HashSet<DrGsGestureEventListener> m_listeners = new HashSet<DrGsGestureEventListener>();
    private HashSet<String> m_penIds = new HashSet<String>();
    /**
     * True between a start and the matching end or cancel; a second start while it is set is
     * ignored.
     */
    private boolean m_touching = false;
    /**
     * Milliseconds on the uptime clock at the gesture start, subtracted from later event times to
     * give durations.
     */
    private long m_startTime;
    
    private Stage m_baseView;
    /**
     * Maps stage viewport coordinates to canvas coordinates; it is the identity until one of the
     * update methods runs.
     */
    private final Matrix m_matrixFromViewportToCanvas = new Matrix();
    private final RectEx m_displayBounds = new RectEx();
    private float m_angleInRadians;
    private float m_zoom;
    private final PointF m_translate = new PointF();
    private int m_permittedFingerCount = 1;
    private boolean m_restrictPenToRegisteredId;
    private int m_uid;
    private boolean m_recognizeMouse = false;
    /**
     * Seconds; converted to milliseconds in updateLongPressSettings.
     */
    private double m_longPressDuration = 0.5;
    /**
     * Multiplied by the display density in updateLongPressSettings to get the drag threshold.
     */
    private float m_longPressMovement = 10.0f;
    private float m_uncancelThreshold;
    
    public Stage baseView() {
        return m_baseView;
    }
    
    public RectEx displayBounds() {
        return m_displayBounds;
    }
    
    public float angleInRadians() {
        return m_angleInRadians;
    }
    
    public float zoom() {
        return m_zoom;
    }

    public PointF translate() {
        return m_translate;
    }
    
    public void setBaseView(Stage value) {
        m_baseView = value;
    }
    
    public int permittedFingerCount() {
        return m_permittedFingerCount;
    }
    
    // only a single finger is supported
    public void setPermittedFingerCount(int value) {
        // The argument is only checked; m_permittedFingerCount is not assigned, so the getter
        // keeps returning 1.
        if (value != 1) {
            DrUtLogger.error(0, "not suppoted");
        }
    }
    
    public boolean restrictPenToRegisteredId() {
        return m_restrictPenToRegisteredId;
    }
    
    public void setRestrictPenToRegisteredId(boolean value) {
        m_restrictPenToRegisteredId = value;
    }
    
    public boolean recognizeMouse() {
        return m_recognizeMouse;
    }
    
    public void setRecognizeMouse(boolean value) {
        m_recognizeMouse = value;
    }
    
    public double longPressDucration() {
        return m_longPressDuration;
    }
    
    /**
     * Takes effect on the viewport only when updateLongPressSettings is called afterwards; the
     * same holds for setLongPressMovement.
     */
    public void setLongPressDuration(double value) {
        m_longPressDuration = value;
    }
    
    public float longPressMovement() {
        return m_longPressMovement;
    }
    
    public void setLongPressMovement(float value) {
        m_longPressMovement = value;
    }
    
    public float uncancelThreshold() {
        return m_uncancelThreshold;
    }
    
    public void setUncancelThreshold(float value) {
        m_uncancelThreshold = value;
    }
    
    public int uid() {
        return m_uid;
    }

    public void setUid(int value) {
        m_uid = value;
    }
    
    public void addEventListener(DrGsGestureEventListener listener) {
        // Backed by a HashSet, so adding the same listener twice registers it once, and callback
        // order is unspecified.
        m_listeners.add(listener);
    }
    
    public void removeEventListener(DrGsGestureEventListener listener) {
        m_listeners.remove(listener);
    }
    
    public void removeAllEventListeners(){
        m_listeners.clear();
    }
    
    public void updateCoordinatesWithZoom(float displayZoom, PointF translate) {
        m_zoom = displayZoom;
        m_translate.set(translate);
        // Setting the scale and then pre-translating maps a point p to (p + translate) /
        // displayZoom; e.g. zoom 2, translate (10, 20) and point (30, 40) give (20, 30). Display
        // bounds and angle keep their earlier values.
        m_matrixFromViewportToCanvas.setScale(1.0f / displayZoom, 1.0f / displayZoom);
        m_matrixFromViewportToCanvas.preTranslate(translate.x,translate.y);
    }
    
    // Builds the viewport-to-canvas matrix: center of the viewport maps to the center of displayBounds,
    // with rotation and inverse zoom applied around it.
    public void updateCoordinates(RectEx displayBounds, float angleInRadians, float zoom) {
        m_displayBounds.set(displayBounds);
        m_angleInRadians = angleInRadians;
        m_zoom = zoom;
        // m_translate takes the bounds origin, while the matrix below uses the bounds centre.
        m_translate.set(m_displayBounds.x, m_displayBounds.y);
        // setBaseView must have been called first, because m_baseView is dereferenced without a
        // null check.
        Viewport view = m_baseView.getViewport();
        if (view == null) {
            // Falls back to the main view of the current editor document when the stage has no
            // viewport.
            view = NtEditorWindowController.getInstance().getDocument().getMainView();
        }
        if (view == null) {
            // With no view the matrix keeps its previous value, although the bounds, angle and
            // zoom fields above are already updated.
            DrUtLogger.error(0, null);
        } else {
            float tx = IOSUtil.CGRectGetMidX(displayBounds);
            float ty = IOSUtil.CGRectGetMidY(displayBounds);
            m_matrixFromViewportToCanvas.setTranslate(tx,ty);
            // Android Matrix rotation takes degrees, hence the conversion.
            m_matrixFromViewportToCanvas.preRotate((float)Math.toDegrees(angleInRadians));
            m_matrixFromViewportToCanvas.preScale(1.0f/zoom, 1.0f/zoom);
            tx = view.getWidth()/2.0f;
            ty = view.getHeight()/2.0f;
            // Because each step is pre-concatenated, a point is first shifted by the viewport
            // centre, then scaled, rotated and moved to the bounds centre; e.g. bounds (100, 50,
            // 200, 100), a 400 by 300 view, angle 0 and zoom 2 map (300, 150) to (100, 0), then
            // (50, 0), then (250, 100).
            m_matrixFromViewportToCanvas.preTranslate(-tx,-ty);
        }
    }
    
    public void registerPenId(String penId) {
        // Duplicate ids are stored once.
        m_penIds.add(penId);
    }
    
    public void unregisterPenId(String penId) {
        m_penIds.remove(penId);
    }

    public void cancelAll() {
        // Sends a cancel for the active gesture without needing a touch event, and does nothing if
        // no gesture is active.
        if (m_touching) {
            // Uses uptime because touchStart records event time, which is on the same clock;
            // longPressStart records uptime as well.
            long timeOffset = SystemClock.uptimeMillis() - m_startTime;
            for (DrGsGestureEventListener listener : m_listeners) {
                listener.fingerTouchCanceled(TOUCH_INDEX,timeOffset, m_uid);
            }
            m_touching = false;
        }
    }
    
    // just callback registered listener
    @Override
    public void touchStart(TouchEvent ev) {
        // Only the first start is reported; further starts while a gesture is active are dropped,
        // which keeps the single-finger limit.
        if (!m_touching) {
            m_touching = true;
            m_startTime = ev.getEventTime();
            // Listeners get wall-clock time for the start, while durations use event time relative
            // to m_startTime.
            Calendar calendar = Calendar.getInstance();
            PointF point = locationOfTouch(ev);
            for (DrGsGestureEventListener listener : m_listeners) {
                listener.fingerTouchBeganAtPoint(point, TOUCH_INDEX, calendar, m_uid);
            }
        }
    }
    
    @Override
    public void touchMove(TouchEvent ev) {
        if (m_touching) {
            // For example, a start at event time 1000 and a move at 1250 report a duration of 250
            // milliseconds.
            long timeOffset = ev.getEventTime() - m_startTime;
            PointF point = locationOfTouch(ev);
            for (DrGsGestureEventListener listener : m_listeners) {
                listener.fingerTouchMovedAtPoint(point, TOUCH_INDEX, timeOffset, m_uid);
            }
        }
    }
    
    @Override
    public void touchEnd(TouchEvent ev) {
        if (m_touching) {
            long timeOffset = ev.getEventTime() - m_startTime;
            PointF point = locationOfTouch(ev);
            for (DrGsGestureEventListener listener : m_listeners) {
                listener.fingerTouchEndedAtPoint(point, TOUCH_INDEX, timeOffset, m_uid);
            }
            // Clearing the flag after notifying lets the next touchStart begin a new gesture.
            m_touching = false;
        }
    }
    
    @Override
    public void touchCancel(TouchEvent ev) {
        if (m_touching) {
            // No point is reported for a cancel, only the duration.
            long timeOffset = ev.getEventTime() - m_startTime;
            for (DrGsGestureEventListener listener : m_listeners) {
                listener.fingerTouchCanceled(TOUCH_INDEX, timeOffset, m_uid);
            }
            m_touching = false;
        }
    }

    @Override
    public void longPressStart(TouchEvent ev) {
        // A long press opens a gesture only when none is active; it then reports a start and a
        // long press at the same point, with duration 0.
        if (!m_touching) {
            m_touching = true;
            Calendar now = Calendar.getInstance();
            // Stored as uptime milliseconds, the same time base as event times, so later offsets
            // for this gesture are comparable.
            m_startTime = SystemClock.uptimeMillis();
            PointF point = locationOfTouch(ev);
            for (DrGsGestureEventListener listener : m_listeners) {
                listener.fingerTouchBeganAtPoint(point, TOUCH_INDEX, now, m_uid);
                listener.fingerTouchLongPressedAtPoint(point, TOUCH_INDEX, 0, m_uid);
            }
        }
    }

    @Override
    public void longPressMove(TouchEvent ev) {
        // Delegating means long-press moves, ends and cancels share the m_touching gate and the
        // m_startTime of whichever start opened the gesture.
        touchMove(ev);
    }

    @Override
    public void longPressEnd(TouchEvent ev) {
        touchEnd(ev);
    }

    @Override
    public void longPressCancel(TouchEvent ev) {
        touchCancel(ev);
    }

    // maps the event position from viewport to canvas coordinates
    PointF locationOfTouch(TouchEvent ev) {
        // A new PointF is returned on each call, so a point handed to listeners is not overwritten
        // by later events.
        float[] matrixPoint = new float[]{ev.getX(), ev.getY()}; 
        m_matrixFromViewportToCanvas.mapPoints(matrixPoint);
        return new PointF(matrixPoint[0], matrixPoint[1]);
    }
    
    public int touchCount() {
        // Either 0 or 1, matching the single tracked gesture.
        return m_touching ? 1: 0;
    }
    

    // applies the long press settings to the viewport; non-positive settings disable long press
    public void updateLongPressSettings() {
        // Does nothing until setBaseView supplies a stage with a viewport.
        if (m_baseView != null) {
            Viewport view = m_baseView.getViewport();
            if (view != null) {
                if ((m_longPressDuration > 0.0) && (m_longPressMovement > 0)) {
                    // Seconds become milliseconds and movement is scaled by display density; e.g.
                    // 0.5 s and 10 at density 2 give a hold threshold of 500 and a drag threshold
                    // of 20.
                    view.setHoldThreshold((long)(m_longPressDuration * 1000));
                    view.setDragThreshold(m_longPressMovement * view.getResources().getDisplayMetrics().density);
                } else {
                    // A hold threshold of Integer.MAX_VALUE milliseconds, about 24 days, is out of
                    // reach for any real press.
                    view.setHoldThreshold(Integer.MAX_VALUE);
                    view.setDragThreshold(-1.0f);
                }
            }
        }
    }
}
