/*
 * Turns a single-finger touch stream supplied from outside into strokes or erasures on a dedicated
 * overlay, using the drawing unit's pen and eraser modes. The constructor builds the overlay with
 * a stroke layer and an eraser layer on the main thread. It also creates one reusable touch
 * object, one interaction per pen type plus an erase interaction, and two modes. A caller sets a
 * type while no touch is active, then feeds began, moved, ended or canceled events; each event
 * updates the shared touch and forwards it to the mode for the current type. Begin and end are
 * bracketed by editor window notifications, and overlay geometry changes are mirrored into the
 * context's external display zoom, which destroy resets to zero.
 */
package com.zenvitec.un.draw2.unit.proxy;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.un.draw2.library.overlay.DrOvOverlay;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerLayer;
import com.zenvitec.un.draw2.library.style.pen.DrStCalligraphicPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.application.DrUtApplicationUtility;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.module.mode.DrMode;
import com.zenvitec.un.draw2.module.mode.interaction.DrCalligraphicDrawInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrEraseInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrFountainDrawInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrReducibleDrawInteraction;
import com.zenvitec.un.draw2.unit.DrUnUnitContext;

import java.util.Calendar;

public class DrUnExternalInteractionProxy {
    //-------------------------------------------------------------------
    // Member objects
    private DrUnUnitContext m_context;
    /**
     * Built inside the main-thread action in the constructor; the stroke layer is added first and
     * the eraser layer second.
     */
    private DrOvOverlay m_overlay;
    /**
     * One touch object is reused for every gesture, and each began resets its per-gesture fields.
     */
    private DrOvTouch m_touch;
    /**
     * One interaction per pen type; touchBeganAtPoint picks one from the current pen style and
     * reconfigures it for every gesture.
     */
    private DrReducibleDrawInteraction m_reducibleDrawInteraction;
    private DrCalligraphicDrawInteraction m_calligraphicDrawInteraction;
    private DrFountainDrawInteraction m_fountainDrawInteraction;
    private DrEraseInteraction m_eraseInteraction;
    /**
     * Its interaction is rebound on each DRAW began, because the choice depends on the pen style
     * in effect at that moment.
     */
    private DrMode m_penMode;
    /**
     * Bound once in the constructor to the erase interaction, so erasing needs no per-touch
     * rebinding.
     */
    private DrMode m_eraserMode;

    //-------------------------------------------------------------------
    // Values
    private DrUnExternalInteractionType m_type;
    /**
     * Set on every began, cleared by clearOverlay and touchCanceled, and also set by
     * touchEndedAtPoint when the end point lies outside the overlay.
     */
    private boolean m_recommendsClearOverlay;
    /**
     * True from an accepted began until ended or canceled; while true, setType,
     * updateOverlayCoordinatesWithZoom, a second began and clearOverlay are refused or skipped.
     */
    private boolean m_touching;
    /**
     * True only after userDrawingStart has reached a non-null editor controller, so userDrawingEnd
     * is sent only for gestures whose start was announced.
     */
    private boolean m_notifyingTouch;
    /**
     * Set when a DRAW began lands where drawing is not allowed; moved events are dropped, and
     * ended or canceled reset it.
     */
    private boolean m_ignoreTouch;
    /**
     * Set once by destroy; after that, every guarded method logs code 0 and does nothing.
     */
    private boolean m_closed;

    //===================================================================
    // DrUnExternalInteractionProxy
    public DrUnExternalInteractionProxy(DrUnUnitContext context) {
        m_context = context;
        m_type = DrUnExternalInteractionType.NONE;
        // overlay
        DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
            @Override
            public void run() {
                m_overlay = new DrOvOverlay();
                // Each proxy's overlay gets a fresh id from the context, while both layer ids
                // below come from fixed context accessors.
                m_overlay.setUid(m_context.generateExternalOverlayId());
                // stroke layer
                DrOvDrawerLayer strokeLayer = new DrOvDrawerLayer();
                strokeLayer.setUid(m_context.strokeLayerId());
                strokeLayer.setAutoVisible(true);
                m_overlay.addLayer(strokeLayer);
                // eraser layer
                DrOvDrawerLayer eraserLayer = new DrOvDrawerLayer();
                eraserLayer.setUid(m_context.eraserLayerId());
                eraserLayer.setAutoVisible(true);
                m_overlay.addLayer(eraserLayer);
            }
        });
        // touch
        m_touch = new DrOvTouch();
        m_touch.setType(DrOvTouch.Type.NONE);
        m_touch.setDevice(DrOvTouch.Device.FINGER);
        // The finger number is negated, so a context number of 3 gives the touch uid -3.
        m_touch.setUid(-m_context.generateExternalFingerNumber());
        m_touch.setOverlay(m_overlay);
        // interactions
        m_reducibleDrawInteraction = new DrReducibleDrawInteraction(m_context);
        m_calligraphicDrawInteraction = new DrCalligraphicDrawInteraction(m_context);
        m_fountainDrawInteraction = new DrFountainDrawInteraction(m_context);
        m_eraseInteraction = new DrEraseInteraction(m_context);
        // Erasing gets its completion delay once, here; the draw interactions have theirs set per
        // gesture in touchBeganAtPoint.
        m_eraseInteraction.setDelayCompletion(true);
        // DrMode for pen
        m_penMode = new DrMode(m_context);
        // DrMode for eraser
        m_eraserMode = new DrMode(m_context);
        // Only the eraser mode is bound here; the pen mode's binding waits for a began, since the
        // interaction depends on the pen style.
        m_eraserMode.setInteractionForTouch(m_touch, m_eraseInteraction, DrMode.Process.NORMAL_TOUCH);
        // Publishes the overlay's initial zoom so the context knows an external display is active.
        m_context.setExternalDisplayZoom(m_overlay.zoom());
        m_recommendsClearOverlay = false;
        m_touching = false;
        m_notifyingTouch = false;
        m_ignoreTouch = false;
        m_closed = false;
    }

    //===================================================================
    // Override Object methods
    @Override
    protected void finalize() throws Throwable {
        try {
            // Releases resources for a proxy that was never destroyed explicitly; super.finalize
            // still runs in the finally block even if destroy throws.
            if (!m_closed) {
                destroy();
            }
        } finally {
            super.finalize();
        }
    }

    //===================================================================
    // Methods
    // Controlling interaction type
    public DrUnExternalInteractionType type() {
        return m_type;
    }

    /**
     * Refused while closed (code 0) or during a touch (code 1), because moved, ended and canceled
     * pick their mode from m_type, and a change mid-gesture would send later events to a mode that
     * never saw the began.
     */
    public void setType(DrUnExternalInteractionType type) {
        if (m_closed) {
            DrUtLogger.error(0, null);
        } else if (m_touching) {
            DrUtLogger.error(1, null);
        } else {
            switch (type) {
            case NONE:
            case DRAW:
            case ERASE:
                m_type = type;
                break;
            // Not reached with the three constants handled above.
            default:
                DrUtLogger.error(1, null);
                break;
            }
        }
    }

    // Accessing current overlay
    public Stage overlay() {
        return m_overlay;
    }

    /**
     * Returns null when closed, so callers must handle a null result.
     */
    public RectEx overlayBounds() {
        RectEx bounds = null;
        if (m_closed) {
            DrUtLogger.error(0, null);
        } else {
            bounds = m_overlay.displayBounds();
        }
        return bounds;
    }

    /**
     * Falls back to 0 radians when closed.
     */
    public float overlayAngleInRadians() {
        float angle;
        if (m_closed) {
            DrUtLogger.error(0, null);
            angle = 0.0f;
        } else {
            angle = m_overlay.angleInRadians();
        }
        return angle;
    }

    /**
     * Falls back to a zoom of 1 when closed.
     */
    public float overlayZoom() {
        float zoom;
        if (m_closed) {
            DrUtLogger.error(0, null);
            zoom = 1.0f;
        } else {
            zoom = m_overlay.zoom();
        }
        return zoom;
    }

    /**
     * The translation is the origin of the overlay's display bounds; when closed it is (0, 0).
     */
    public PointF overlayTranslate() {
        PointF translate;
        if (m_closed) {
            DrUtLogger.error(0, null);
            translate = new PointF();
        } else {
            RectEx displayBounds = m_overlay.displayBounds();
            translate = new PointF(displayBounds.x, displayBounds.y);
        }
        return translate;
    }

    public boolean recommendsClearOverlay() {
        return m_recommendsClearOverlay;
    }

    // Updating overlay
    public void updateOverlayCoordinatesWithZoom(float zoom, PointF translate) {
        // Refused during a touch, so geometry stays fixed for the length of a gesture; a zoom of
        // zero or less is rejected with code 2.
        if (m_closed) {
            DrUtLogger.error(0, null);
        } else if (m_touching) {
            DrUtLogger.error(1, null);
        } else if (zoom <= 0.0f) {
            DrUtLogger.error(2, null);
        } else {
            m_overlay.updateCoordinatesWithZoom(zoom, translate);
            // Reads the zoom back from the overlay instead of passing the argument on, so the
            // context receives whatever value the overlay stored.
            m_context.setExternalDisplayZoom(m_overlay.zoom());
        }
    }

    /**
     * Unlike the zoom variant, this is not refused during a touch. If the controller cannot
     * convert the global bounds into local geometry, it logs code 1 and leaves the overlay
     * unchanged.
     */
    public void updateOverlayCoordinatesWithGlobalBounds(RectF globalBounds, float globalZoom) {
        if (m_closed) {
            DrUtLogger.error(0, null);
        } else {
            GeometricProps geometry = new GeometricProps();
            if (!m_context.controller().checkLocalValueOfGlobalBounds(globalBounds, globalZoom, geometry)) {
                DrUtLogger.error(1, null);
            } else {
                // The controller's origin and size become the display bounds, its rotation becomes
                // the angle and its content scale becomes the zoom.
                RectEx displayBounds = new RectEx(geometry.origin.x, geometry.origin.y, geometry.size.width, geometry.size.height);
                float angleInRadians = geometry.rotation;
                float zoom = geometry.contentScale;
                m_overlay.updateCoordinates(displayBounds, angleInRadians, zoom);
                m_context.setExternalDisplayZoom(m_overlay.zoom());
            }
        }
    }

    // Handling touch
    public void touchBeganAtPoint(PointF point) {
        // Uses the current time as the gesture's start time, which the overloads without time
        // arguments later subtract from.
        touchBeganAtPoint(point, Calendar.getInstance());
    }

    public void touchBeganAtPoint(PointF point, Calendar dateTime) {
        if (m_closed) {
            DrUtLogger.error(0, null);
        } else if (m_touching) {
            DrUtLogger.error(1, null);
        } else {
            // Marked as touching before any notification or mode call, so a second began during
            // handling is rejected with code 1.
            m_touching = true;
            if (!m_notifyingTouch) {
                NtEditorWindowController editorViewController = m_context.editorWindowController();
                if (null != editorViewController) {
                    // With no editor controller, no start is sent and m_notifyingTouch stays
                    // false, so ended and canceled will skip userDrawingEnd.
                    editorViewController.userDrawingStart();
                    m_notifyingTouch = true;
                }
            } else {
                // An unmatched earlier notification is logged as code 2, but the touch is still
                // processed.
                DrUtLogger.error(2, null);
            }
            // Resets every per-gesture field on the shared touch: start point equals the current
            // point and the time offset starts at 0.
            m_touch.setType(DrOvTouch.Type.BEGAN);
            m_touch.setPoint(point);
            m_touch.setStartPoint(point);
            m_touch.setTimeOffset(0);
            m_touch.setStartDateTime(dateTime);
            m_touch.setLongPressed(false);
            m_touch.setTargetSelectionId(null);
            switch (m_type) {
            case DRAW:
                // A failed drawability check silences this whole gesture in DRAW mode, yet the
                // editor notification above has already been sent.
                if (!m_context.checkDrawabilityAtPoint(point))
                {
                    m_ignoreTouch = true;
                }
                else
                {
                    // get pen style
                    DrStPenStyle penStyle = m_context.currentPenStyle();
                    boolean markerModeEnabled = m_context.markerModeEnabled();
                    // set interaction according to the pen style
                    DrInteraction interaction = null;
                    switch (penStyle.penType()) {
                        case SIMPLE:
                            interaction = m_reducibleDrawInteraction;
                            // Marker mode flips both flags: with marker off, completion is delayed
                            // and the overlay is kept; with marker on, neither happens.
                            m_reducibleDrawInteraction.setDelayCompletion(!markerModeEnabled);
                            m_reducibleDrawInteraction.setDoNotClearOverlay(!markerModeEnabled);
                            DrStSimplePenStyle simplePenStyle = (DrStSimplePenStyle)penStyle;
                            if (simplePenStyle.lineDash() != null) {
                                // The dash is rescaled by density divided by zoom, so a density of
                                // 2 at zoom 4 gives a factor of 0.5.
                                simplePenStyle.updateLineDashWithScale(m_overlay.density() / m_overlay.zoom(), true);
                            }
                            m_reducibleDrawInteraction.setMarkerModeEnabled(markerModeEnabled);
                            break;
                        case CALLIGRAPHIC:
                            interaction = m_calligraphicDrawInteraction;
                            DrStCalligraphicPenStyle calligraphicPenStyle = (DrStCalligraphicPenStyle)penStyle;
                            switch (calligraphicPenStyle.inkType()) {
                                case STANDARD:
                                    m_calligraphicDrawInteraction.setDelayCompletion(!markerModeEnabled);
                                    m_calligraphicDrawInteraction.setDoNotClearOverlay(!markerModeEnabled);
                                    break;
                                // Gradation and two-color ink always complete at once and allow
                                // clearing, whatever the marker mode.
                                case GRADATION:
                                case TWO_COLORS:
                                    m_calligraphicDrawInteraction.setDelayCompletion(false);
                                    m_calligraphicDrawInteraction.setDoNotClearOverlay(false);
                                    break;
                            }
                            m_calligraphicDrawInteraction.setMarkerModeEnabled(markerModeEnabled);
                            break;
                        case FOUNTAIN:
                            interaction = m_fountainDrawInteraction;
                            m_fountainDrawInteraction.setDelayCompletion(false);
                            m_fountainDrawInteraction.setDoNotClearOverlay(false);
                            m_fountainDrawInteraction.setMarkerModeEnabled(markerModeEnabled);
                            break;
                    }
                    // The pen mode must be bound to the chosen interaction before the stroke style
                    // is attached and the touch is handled.
                    m_penMode.setInteractionForTouch(m_touch, interaction, DrMode.Process.NORMAL_TOUCH);

                    m_context.setStrokeStyleForTouch(m_touch, penStyle);
                    // handle it
                    m_penMode.handleTouch(m_touch);
                }
                break;
            case ERASE:
            {
                // set eraser style
                DrStSimplePenStyle style = m_context.currentEraserStyle();
                // The eraser width is scaled by density over zoom, so width 10 with density 2 at
                // zoom 0.5 becomes 40.
                style.setLineWidth(style.lineWidth() * m_overlay.density() / m_overlay.zoom());
                m_context.setEraserStyleForTouch(m_touch, style);
                // handle it
                m_eraserMode.handleTouch(m_touch);
            }
            break;
            default:
                break;
            }
            // recommends clear overlay
            m_recommendsClearOverlay = true;
        }
    }

    public void touchMovedAtPoint(PointF point) {
        // The offset is measured from the start time stored at touchBegan. If no touch has begun,
        // the offset is 0 and the called overload logs and ignores the call.
        long ms = (m_touch == null || m_touch.startDateTime() == null) ? 0 : Calendar.getInstance().getTimeInMillis() - m_touch.startDateTime().getTimeInMillis();
        touchMovedAtPoint(point, ms);
    }

    /**
     * Only the point and time offset change here; the start point and start time from the began
     * are kept.
     */
    public void touchMovedAtPoint(PointF point, long timeOffset) {
        if (m_closed) {
            DrUtLogger.error(0, null);
        } else if (!m_touching) {
            DrUtLogger.error(1, null);
        } else {
            m_touch.setType(DrOvTouch.Type.MOVED);
            m_touch.setPoint(point);
            m_touch.setTimeOffset(timeOffset);
            switch (m_type) {
            case DRAW:
                // Moves of an ignored gesture are dropped without clearing the flag, which stays
                // set until ended or canceled.
                if (!m_ignoreTouch)
                {
                    m_penMode.handleTouch(m_touch);
                }
                break;
            case ERASE:
                m_eraserMode.handleTouch(m_touch);
                break;
            default:
                break;
            }
        }
    }

    public void touchEndedAtPoint(PointF point) {
        // Measures elapsed time from the stored start, or uses 0 when no start exists; the
        // overload then logs and returns if no touch is active.
        long ms = (m_touch == null || m_touch.startDateTime() == null) ? 0 : Calendar.getInstance().getTimeInMillis() - m_touch.startDateTime().getTimeInMillis();
        touchEndedAtPoint(point, ms);
    }

    public void touchEndedAtPoint(PointF point, long timeOffset) {
        if (m_closed) {
            DrUtLogger.error(0, null);
        } else if (!m_touching) {
            DrUtLogger.error(1, null);
        } else {
            m_touch.setType(DrOvTouch.Type.ENDED);
            m_touch.setPoint(point);
            m_touch.setTimeOffset(timeOffset);
            switch (m_type) {
            case DRAW:
                // Clearing the flag here ensures the next gesture starts with normal handling.
                if (m_ignoreTouch) {
                    m_ignoreTouch = false;
                } else {
                    m_penMode.handleTouch(m_touch);
                }
                break;
            case ERASE:
                m_eraserMode.handleTouch(m_touch);
                break;
            default:
                break;
            }
            // Mirrors the start notification, and the flag is cleared even if the controller is
            // now null, so no end is ever sent twice.
            if (m_notifyingTouch) {
                NtEditorWindowController editorViewController = m_context.editorWindowController();
                if (null != editorViewController) {
                    editorViewController.userDrawingEnd();
                }
                m_notifyingTouch = false;
            }
            // check recommendation of clearing overlay
            if (!m_recommendsClearOverlay && !m_overlay.containsPoint(point)) {
                m_recommendsClearOverlay = true;
            }
            // Cleared last, so the mode handlers and notifications above still run while the
            // gesture counts as active.
            m_touching = false;
        }
    }

    public void touchCanceled() {
        // Same elapsed-time computation as the other overloads without time arguments.
        long ms = (m_touch == null || m_touch.startDateTime() == null) ? 0 : Calendar.getInstance().getTimeInMillis() - m_touch.startDateTime().getTimeInMillis();
        touchCanceled(ms);
    }

    /**
     * A cancel carries no point; the touch keeps the last point from began or moved.
     */
    public void touchCanceled(long timeOffset) {
        if (m_closed) {
            DrUtLogger.error(0, null);
        } else if (!m_touching) {
            DrUtLogger.error(1, null);
        } else {
            m_touch.setType(DrOvTouch.Type.CANCELED);
            m_touch.setTimeOffset(timeOffset);
            switch (m_type) {
            case DRAW:
                if (m_ignoreTouch) {
                    m_ignoreTouch = false;
                } else {
                    m_penMode.handleTouch(m_touch);
                }
                break;
            case ERASE:
                m_eraserMode.handleTouch(m_touch);
                break;
            default:
                break;
            }
            if (m_notifyingTouch) {
                NtEditorWindowController editorViewController = m_context.editorWindowController();
                if (null != editorViewController) {
                    editorViewController.userDrawingEnd();
                }
                m_notifyingTouch = false;
            }
            m_touching = false;
            // recommend clear overlay
            m_recommendsClearOverlay = false;
        }
    }

    // Clearing overlay
    public void clearOverlay() {
        // While a touch is active, the request is skipped without logging, and the recommendation
        // is left as it is.
        if (m_closed) {
            DrUtLogger.error(0, null);
        } else if (!m_touching) {
            m_overlay.clearAllLayers();
            m_recommendsClearOverlay = false;
        }
    }

    // Closing proxy
    public void destroy() {
        // Order matters: the zoom is reset, any active touch is canceled while the modes still
        // exist, then the modes and overlay are destroyed and references are dropped.
        if (!m_closed) {
            m_context.setExternalDisplayZoom(0.0f);
            if (m_touching) {
                // Runs before m_closed is set, so the cancel passes its guards and sends the end
                // notification.
                touchCanceled();
            }
            if (m_penMode != null) {
                m_penMode.destroy();
                m_penMode = null;
            }
            if (m_eraserMode != null) {
                m_eraserMode.destroy();
                m_eraserMode = null;
            }
            if (m_overlay != null) {
                DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each layer is destroyed before the overlay's layer list is emptied and
                        // the overlay itself is destroyed.
                        for (int i = 0; i < m_overlay.layerCount(); i++) {
                            m_overlay.layerAtIndex(i).destroy();
                        }
                        m_overlay.removeAllLayers();
                        m_overlay.destroy();
                        m_overlay = null;
                    }
                });
            }
            m_reducibleDrawInteraction = null;
            m_calligraphicDrawInteraction = null;
            m_fountainDrawInteraction = null;
            m_eraseInteraction = null;
            m_touch = null;
            m_context = null;
            m_closed = true;
        }
    }
}
