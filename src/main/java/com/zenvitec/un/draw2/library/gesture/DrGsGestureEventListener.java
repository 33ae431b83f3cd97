/*
 * Receives gesture callbacks for fingers, pens and a mouse, each with began, moved, long-pressed,
 * ended and canceled stages tagged with the sender's uid. Began callbacks carry a Calendar
 * timestamp, and the later stages carry the duration since the gesture began. The recognizer in
 * this package raises only the finger callbacks.
 */
package com.zenvitec.un.draw2.library.gesture;

import android.graphics.PointF;

import java.util.Calendar;

public interface DrGsGestureEventListener {
    void fingerTouchBeganAtPoint(PointF point, int indexOfTouch, Calendar timestamp, int uid);
    void fingerTouchMovedAtPoint(PointF point, int indexOfTouch, long duration, int uid);
    void fingerTouchLongPressedAtPoint(PointF point, int indexOfTouch, long duration, int uid);
    void fingerTouchEndedAtPoint(PointF point, int indexOfTouch, long duration, int uid);
    /**
     * Cancels carry no point, only the index or id, the duration and the uid.
     */
    void fingerTouchCanceled(int indexOfTouch, long duration, int uid);
    void penTouchBeganAtPoint(PointF point, String penId, Calendar timestamp, int uid);
    void penTouchMovedAtPoint(PointF point, String penId, long duration, int uid);
    void penTouchLongPressedAtPoint(PointF point, String penId, long duration, int uid);
    void penTouchEndedAtPoint(PointF point, String penId, long duration, int uid);
    void penTouchCanceled(String penId, long duration, int uid);
    void mouseTouchBeganAtPoint(PointF point, Calendar timestamp, int uid);
    void mouseTouchMovedAtPoint(PointF point, long duration, int uid);
    void mouseTouchLongPressedAtPoint(PointF point, long duration, int uid);
    void mouseTouchEndedAtPoint(PointF point, long duration, int uid);
    void mouseTouchCanceled(long duration, int uid);
}
