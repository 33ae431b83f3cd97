/*
 * Turns one touch gesture at a time into a fountain-pen stroke element and submits it as an
 * undoable add command. beginTouch creates a cloned pen style, a point array and a
 * DrOvFountainStrokeDrawer on the stroke layer. moveTouch and endTouch feed smoothed points to
 * both the array and the drawer. On end, the element is either added at once or parked under the
 * drawer's uid until that drawer calls receiveCompletionWithDrawer. The three uid-keyed maps are
 * shared between those two paths, and each is guarded by synchronizing on the map itself. destroy
 * is deferred while any element is still parked, and the last completion finishes it.
 */
package com.zenvitec.un.draw2.module.mode.interaction;

import android.graphics.PointF;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.zenvitec.cm.PointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawer;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerLayer;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerOwner;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvFountainStrokeDrawer;
import com.zenvitec.un.draw2.library.style.pen.DrStFountainPenStyle;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.smoother.DrUtMiddlePointSmoother;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationTarget;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationType;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrAddRemoveDirection;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.stroke.DrFountainStrokeElement;
import com.zenvitec.un.draw2.unit.DrUnUnitContext;

import java.util.ArrayList;

/**
 * Acts as owner of every drawer it creates, so completed drawers report back through
 * receiveCompletionWithDrawer with their uid.
 */
public class DrFountainDrawInteraction implements DrInteraction, DrOvDrawerOwner {

    /**
     * Overrides
     */
    @Override
    public DrInteraction.Type type() {
        return Type.FOUNTAIN_DRAW;
    }

    @Override
    public void handleTouch(DrOvTouch touch) {
        // A null touch is logged and dropped without changing any gesture state.
        if(touch == null) {
            DrUtLogger.error(0, null);
            return;
        }

        // Only the four gesture phases are handled; any other touch type is ignored.
        switch(touch.type()) {
            case BEGAN:
                beginTouch(touch);
                break;
            case MOVED:
                moveTouch(touch);
                break;
            case ENDED:
                endTouch(touch);
                break;
            case CANCELED:
                cancelTouch(touch);
                break;
            default:
                break;
        }
    }

    @Override
    public void destroy() {
        // Set while destruction waits on parked elements, so repeated destroy calls return here
        // until the last completion clears the flag and calls destroy again.
        if(m_delayingDestruction) {
            // ignore
            return;
        }

        if(m_elementMap != null) {
            synchronized(m_elementMap) {
                // Parked elements still need this object when their drawers complete, so it hands
                // itself to the context with stockObject and postpones all teardown.
                if(m_elementMap.size() > 0) {
                    m_delayingDestruction = true;
                    m_context.stockObject(this);
                    return;
                }

                // destroy elements
                int n = m_elementMap.size();
                for(int i=0; i<n; i++) {
                    DrElement element = m_elementMap.valueAt(i);

                    if(element.model() != null) {
                        DrAcModel.destroy(element.model());
                    }

                    element.destroy();
                }

                m_elementMap.clear();
            }
        }

        // cancel
        cancel();

        // The order and marking-point maps are nulled, which is why receiveCompletionWithDrawer
        // null-checks them; m_elementMap is only emptied, never nulled.
        if(m_orderMap != null) {
            synchronized(m_orderMap) {
                m_orderMap.clear();
                m_orderMap = null;
            }
        }

        if(m_markingPointMap != null) {
            synchronized(m_markingPointMap) {
                m_markingPointMap.clear();
                m_markingPointMap = null;
            }
        }

        // destroy members
        m_context = null;
        m_smoother = null;
    }

    @Override
    public boolean isActive() {
        return m_isActive;
    }

    @Override
    public void setIsActive(boolean active) {
        m_isActive = active;
    }

    @Override
    public void receiveCompletionWithDrawer(DrOvDrawer drawer) {
        // The drawer uid is the key into m_elementMap, m_orderMap and m_markingPointMap.
        int uid = drawer.uid();
        int remain;
        int order = -1;
        DrElement element;

        // get and remove element
        synchronized(m_elementMap) {
            element = m_elementMap.get(uid);
            m_elementMap.remove(uid);
            // The remaining count is read under the same lock as the removal, so it reflects this
            // completion and later decides delayed destruction.
            remain = m_elementMap.size();
        }

        // get order
        if(m_orderMap != null) synchronized(m_orderMap) {
            // With no saved order, the -1 default is kept, meaning unspecified.
            order = m_orderMap.get(uid, order);
        }

        // order unspecified?
        if(order < 0 && m_markingPointMap != null) {
            synchronized(m_markingPointMap) {
                PointF point = m_markingPointMap.get(uid);

                if(point != null) {
                    order = m_context.getMarkingOrderAtPoint(point);
                }
            }
        }

        // add element
        if(element != null && m_context != null) {
            // element is null for a uid with no parked entry, such as a stroke already added in
            // endTouch; m_context is null after destroy.
            addElement(element, order);
        }

        // unregister
        if(! doNotClearOverlay()) {
            // When doNotClearOverlay is set, the finished drawer stays on its layer.
            if(drawer.layer() != null) {
                drawer.layer().removeDrawer(drawer);
            }
        }

        // delayed destruction
        if(m_delayingDestruction && remain == 0) {
            // The flag is cleared first so the following destroy passes its early return; with the
            // map now empty it does the full teardown.
            m_delayingDestruction = false;
            m_context.unstockObject(this);
            destroy();
        }
    }

    /**
     * Public
     *
     * delayCompletion : default 'true'
     * YES=after touchEnded, element is added to commandManager on receiveCompletionWithDrawer.
     * NO=touchEnded adds element to commandManager immediately.
     * doNotClearOverlay : default 'false'.
     * YES=finished drawer is not removed from overlay.
     * insertOrder : default '-1'.
     * negative means unspecified.
     * markerModeEnabled : default 'false'.
     * YES=when insertOrder is unspecified, elements are added at the marking order found at the touch start point.
     */
    public DrFountainDrawInteraction(DrUnUnitContext context) {

        m_context = context;
        m_smoother = new DrUtMiddlePointSmoother();
        // Smoothness comes from the context settings once, at construction; later settings changes
        // do not reach this smoother.
        m_smoother.setSmoothness(m_context.settings().fountainStrokeSmoothness);
        m_elementMap = new SparseArray<>();
        m_orderMap = new SparseIntArray();
        m_markingPointMap = new SparseArray<>();
        m_ignoreTouch = false;
        m_delayingDestruction = false;

        // Defaults: unspecified insert order, delayed completion, overlay cleared, marker mode
        // off.
        setInsertOrder(-1);
        setDelayCompletion(true);
        setDoNotClearOverlay(false);
        setMarkerModeEnabled(false);
    }

    public int insertOrder() {
        return m_insertOrder;
    }
    public void setInsertOrder(int insertOrder) {
        m_insertOrder = insertOrder;
    }
    public boolean delayCompletion() {
        return m_delayCompletion;
    }
    public void setDelayCompletion(boolean delayCompletion) {
        m_delayCompletion = delayCompletion;
    }
    public boolean doNotClearOverlay() {
        return m_doNotClearOverlay;
    }
    public void setDoNotClearOverlay(boolean doNotClearOverlay) {
        m_doNotClearOverlay = doNotClearOverlay;
    }
    public boolean markerModeEnabled() {
        return m_markerModeEnabled;
    }
    public void setMarkerModeEnabled(boolean markerModeEnabled) {
        m_markerModeEnabled = markerModeEnabled;
    }
    /**
     * True while any stroke element is parked waiting for its drawer to complete.
     */
    public boolean isDrawing() {

        // drawing while some element still waits for its drawer to complete
        boolean has = false;

        if(m_elementMap != null) {
            synchronized(m_elementMap) {
                if(m_elementMap.size() > 0) {
                    has = true;
                }
            }
        }

        return has;
    }

    /**
     * Private
     */
    private void beginTouch(DrOvTouch touch) {
        // check drawability
        if(! m_context.checkDrawabilityAtPoint(touch.point())) {
            // A start point that is not drawable sets m_ignoreTouch, so the move, end and cancel
            // of this gesture are skipped until end or cancel resets the flag.
            m_ignoreTouch = true;
            return;
        }

        // points
        m_points = DrAcPointArray.newPointArray();

        // pen style
        m_penStyle = (DrStFountainPenStyle) (m_context.getStrokeStyleForTouch(touch).cloneWithFamily(m_context.model()));

        // create drawer
        m_drawer = new DrOvFountainStrokeDrawer();
        m_drawer.setOwner(this);
        // Each stroke gets the next counter value as uid, starting at 0; this uid later keys the
        // pending maps.
        m_drawer.setUid(m_idCounter++);
        m_drawer.setStyle(m_penStyle);
        m_drawer.setZoom(m_context.displayZoom());
        // The realtime reducer delta is divided by display zoom; for example, a delta of 2 at zoom
        // 4 gives 0.5.
        m_drawer.setDelta(m_context.settings().reducerRealtimeDelta / m_drawer.zoom());
        m_drawer.setScDist(m_context.settings().fountainerSCDistance);
        m_drawer.setWcDist(m_context.settings().fountainerWCDistance);
        m_drawer.setTimes(new ArrayList<Long>());

        // add drawer
        DrOvDrawerLayer layer = (DrOvDrawerLayer)touch.overlay().layerWithId(m_context.strokeLayerId());
        layer.addDrawer(m_drawer);

        // smooth
        m_smoother.beginAtPoint(touch.point());
        // After beginAtPoint, the smoother's first result point is the stroke's first point.
        PointF point = DrAcPointArray.pointAtIndex(0, m_smoother.resultPoints());
        DrAcPointArray.addPoint(point, m_points);

        // add point tp list
        m_drawer.begin();
        // The first point gets time offset 0 and is not flagged as the last.
        m_drawer.addPoint(point, 0, false);
    }

    private void moveTouch(DrOvTouch touch) {
        if(m_ignoreTouch) {
            return;
        }

        // The result count before the move locates where the smoother's new output starts.
        int count0 = DrAcPointArray.count(m_smoother.resultPoints());

        // smooth
        m_smoother.moveAtPoint(touch.point());
        int count1 = count0 + 1;
        PointF point0 = DrAcPointArray.pointAtIndex(count0, m_smoother.resultPoints());
        PointF point1 = DrAcPointArray.pointAtIndex(count1, m_smoother.resultPoints());
        // Only the result entry at index count0+1 is kept; for example, with 3 results before the
        // move, index 4 goes to m_points and the drawer with the touch's time offset.
        DrAcPointArray.addPoint(point1, m_points);

        // add point tp list
        m_drawer.addPoint(point1, touch.timeOffset(), false);
    }

    private void endTouch(DrOvTouch touch) {
        if(m_ignoreTouch) {
            m_ignoreTouch = false;
            return;
        }

        // count0 is measured before endAtPoint, whose returned count2 tells how many result
        // entries the end added.
        int count0 = DrAcPointArray.count(m_smoother.resultPoints());

        // smooth
        int count2 = m_smoother.endAtPoint(touch.point());

        // one point?
        if(count0 == 1) {
            // A tap with no moves still yields two points, at indices 1 and 2, and the second is
            // flagged as the last.
            int count1 = count0 + 1;
            PointF point0 = DrAcPointArray.pointAtIndex(count0, m_smoother.resultPoints());
            PointF point1 = DrAcPointArray.pointAtIndex(count1, m_smoother.resultPoints());
            DrAcPointArray.addPoint(point0, m_points);
            DrAcPointArray.addPoint(point1, m_points);

            // add point to list
            m_drawer.addPoint(point0, touch.timeOffset(), false);
            m_drawer.addPoint(point1, touch.timeOffset(), true);
        }
        else {
            // add point to list
            int i, n;
            // Every second new entry is taken; for example, with count0=5 and count2=4, indices 6
            // and 8 are added and 8 is flagged last because n=4 reaches count2.
            for(i=0, n=0; i<count2; i+=2) {
                PointF point = DrAcPointArray.pointAtIndex(count0+i+1, m_smoother.resultPoints());
                DrAcPointArray.addPoint(point, m_points);
                n = i+2;

                // add point to list
                m_drawer.addPoint(point, touch.timeOffset(), (n >= count2));
            }
        }

        // new element
        DrFountainStrokeElement element = DrFountainStrokeElement.newFountainStrokeElementWithFamily(m_context.model(), m_context, null);
        // The element copies its pen style, reducer delta and zoom from this gesture's drawer so
        // that it matches what was drawn.
        element.setPenStyle(m_penStyle);
        element.setReducerDelta(m_drawer.delta());
        element.setReducerZoom(m_drawer.zoom());
        element.setSCDist(m_context.settings().fountainerSCDistance);
        element.setWCDist(m_context.settings().fountainerWCDistance);
        // The element receives the same times list that the drawer filled during the gesture.
        element.setTimes(m_drawer.times());
        element.setPoints(m_points);        //TODO: Points,Times,Pointsの三者で、参照するオブジェクトが違うのを無くしたい

        // The element is parked only when the end point lies inside the overlay and
        // delayCompletion is on; otherwise it is added immediately below.
        if(touch.overlay().containsPoint(touch.point()) && delayCompletion()) {
            int uid = m_drawer.uid();

            // add element to map
            synchronized(m_elementMap) {
                m_elementMap.put(uid, element);
            }

            // save order
            if(insertOrder() >= 0) {
                // A fixed insert order takes precedence over marker mode and is stored by uid for
                // the completion callback.
                synchronized(m_orderMap) {
                    m_orderMap.put(uid, insertOrder());
                }
            }
            else if(markerModeEnabled()) {
                synchronized(m_markingPointMap) {
                    // In marker mode, the start point is saved rather than the order, so the
                    // marking order is looked up only at completion.
                    m_markingPointMap.put(uid, touch.startPoint());
                }
            }
        }
        else {
            // For an immediate add, the marker-mode order is resolved now from the start point.
            int order = insertOrder();
            if(order < 0 && markerModeEnabled()) {
                order = m_context.getMarkingOrderAtPoint(touch.startPoint());
            }

            addElement(element, order);
        }

        // end drawer
        if(touch.overlay().containsPoint(touch.point())) {
            // Ending inside the overlay lets the drawer finish normally; ending outside cancels it
            // and removes it from its layer at once.
            m_drawer.end();
        }
        else {
            m_drawer.cancel();

            if(m_drawer.layer() != null) {
                m_drawer.layer().removeDrawer(m_drawer);
            }
        }

        // The smoother is cleared so the next beginTouch starts from an empty result list.
        m_smoother.clear();

        // clear members
        m_drawer = null;
        // Only this object's references are dropped; the element keeps its pen style and points.
        m_penStyle = null;
        m_points = null;
    }

    private void cancelTouch(DrOvTouch touch) {
        // An ignored gesture only resets the flag; otherwise any in-progress drawer is cancelled.
        if(m_ignoreTouch) {
            m_ignoreTouch = false;
            return;
        }

        cancel();
    }

    private void cancel() {
        // Discards the in-progress stroke without creating an element; destroy also calls this,
        // hence the null checks.
        if(m_drawer != null) {
            m_drawer.cancel();

            if(m_drawer.layer() != null) {
                m_drawer.layer().removeDrawer(m_drawer);
            }

            m_drawer = null;
        }

        if(m_smoother != null) {
            m_smoother.clear();
        }

        m_penStyle = null;
        m_points = null;
    }

    private void addElement(DrElement element, int order) {
        // add element
        element.setInformation(m_context.generateInformation());

        // The add is wrapped in an add/remove direction, and a negative order leaves the position
        // unspecified.
        DrAddRemoveDirection direction = (DrAddRemoveDirection) (new DrAddRemoveDirection().initWithContext(m_context));
        direction.addElement(element, order, null);

        DrCommand command = new DrCommand(m_context);
        command.setDirection(direction);
        // Marks the command as permanent and shared with every collaborator.
        command.setCollaborationType(DrCollaborationType.PERMANENT);
        command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);

        // REGISTER execution hands the command to the command manager.
        m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
    }

    /**
     * Members
     */
    private boolean                             m_isActive;
    private DrModuleContext                     m_context;
    private DrUtMiddlePointSmoother             m_smoother;
    private PointArray                          m_points;
    private DrStFountainPenStyle                m_penStyle;
    private DrOvFountainStrokeDrawer            m_drawer;
    /**
     * Starts at 0 and only increases, giving each drawer of this interaction a distinct uid.
     */
    private int                                 m_idCounter;
    /**
     * Elements waiting for their drawer's completion, keyed by drawer uid.
     */
    private SparseArray<DrFountainStrokeElement>m_elementMap;
    /**
     * Explicit insert orders saved at touch end, keyed by drawer uid.
     */
    private SparseIntArray                      m_orderMap;
    /**
     * Gesture start points for marker-mode order lookup, keyed by drawer uid.
     */
    private SparseArray<PointF>                 m_markingPointMap;
    private int                                 m_insertOrder;
    private boolean                             m_delayCompletion;
    private boolean                             m_doNotClearOverlay;
    private boolean                             m_markerModeEnabled;
    /**
     * True from a rejected BEGAN until that gesture's end or cancel.
     */
    private boolean                             m_ignoreTouch;
    /**
     * True while destruction waits for parked elements to complete.
     */
    private boolean                             m_delayingDestruction;
}
