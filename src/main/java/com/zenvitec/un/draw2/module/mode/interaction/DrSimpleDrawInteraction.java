/*
 * Turns a touch sequence into a smoothed stroke element and adds it to the document through a
 * registered add command. A touch begin creates a stroke drawer on the overlay's stroke layer and
 * a new element. Each move and the end feed points through the middle-point smoother and the path
 * utility; the utility writes the geometry into the element, and each segment it builds is
 * mirrored onto the drawer. With delayed completion, the finished element waits in maps keyed by
 * drawer uid until the drawer calls receiveCompletionWithDrawer, which resolves the insert order
 * and adds it. While any such strokes are pending, destroy is postponed and the object is stocked
 * in the context.
 */
package com.zenvitec.un.draw2.module.mode.interaction;

import android.graphics.PointF;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawer;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerLayer;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerOwner;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvSimpleStrokeDrawer;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.library.utility.smoother.DrUtMiddlePointSmoother;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationTarget;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationType;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrAddRemoveDirection;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.stroke.DrSimpleStrokeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;

public class DrSimpleDrawInteraction implements DrInteraction, DrOvDrawerOwner {

    private DrModuleContext                 m_context;

    // settings from the owner
    private int                             m_insertOrder;      // index to insert the element at
    private boolean                         m_delayCompletion;
    private boolean                         m_doNotClearOverlay;
    private boolean                         m_markerModeEnabled;

    // drawing
    private DrOvSimpleStrokeDrawer          m_drawer;
    /**
     * Source of drawer uids. It is never reset, so each stroke of this instance gets its own key
     * in the pending maps.
     */
    private int                             m_idCounter;
    /**
     * Element for the stroke in progress; set in beginTouch and cleared at touch end or cancel.
     */
    private DrSimpleStrokeElement           m_strokeElement;
    private DrUtMiddlePointSmoother         m_smoother;
    private DrUtPathUtility                 m_pathUtility;
    /**
     * Ended strokes waiting for their drawer to complete, keyed by drawer uid. While this map is
     * non-empty, isDrawing is true and destroy is deferred.
     */
    private SparseArray<DrSimpleStrokeElement>              m_elementMap;
    /**
     * Explicit insert order captured at touch end, keyed by drawer uid.
     */
    private SparseIntArray                                  m_orderMap;
    /**
     * Start point of each pending marker-mode stroke, used to look up its marking order when the
     * drawer completes.
     */
    private SparseArray<PointF>                             m_markingPointMap;
    /**
     * Set when a touch begins at an undrawable point; stays set through that touch's moves.
     */
    private boolean                         m_ignoreTouch;
    /**
     * True between stockObject and unstockObject, while destroy waits for pending strokes.
     */
    private boolean                         m_delayingDestruction;
    private boolean                         m_isActive;

    // =============================================================================================
    // DrSimpleDrawInteraction

    public DrSimpleDrawInteraction(DrModuleContext context) {
        m_context                       = context;

        // The smoothness and both inference ratios are read from the context settings once, here;
        // nothing else in this class reconfigures the smoother.
        m_smoother                      = new DrUtMiddlePointSmoother();
        m_smoother.setSmoothness        (m_context.settings().simpleStrokeSmoothness);
        m_smoother.setInferenceRatio1   (m_context.settings().middlePointSmootherInferenceRatio1);
        m_smoother.setInferenceRatio2   (m_context.settings().middlePointSmootherInferenceRatio2);

        m_pathUtility                   = new DrUtPathUtility();

        // Each of these maps is guarded by synchronizing on the map object itself.
        m_elementMap                    = new SparseArray<DrSimpleStrokeElement>();
        m_orderMap                      = new SparseIntArray();
        m_markingPointMap               = new SparseArray<PointF>();

        m_ignoreTouch                   = false;
        m_delayingDestruction           = false;

        // initialize settings
        setInsertOrder                  (-1);
        // Defaults: no explicit insert order, completion delayed until the drawer finishes,
        // overlay cleared after completion, marker ordering off.
        setDelayCompletion              (true);
        setDoNotClearOverlay            (false);
        setMarkerModeEnabled            (false);
    }

    // =============================================================================================
    // Accessors

    // settings from the owner
    public int insertOrder() { return m_insertOrder; }
    /**
     * A negative value means no explicit order. endTouch and receiveCompletionWithDrawer then use
     * the marking order if marker mode is on; otherwise the negative order goes unchanged to
     * addElement.
     */
    public void setInsertOrder(int value) { m_insertOrder = value; }

    // settings from the owner
    public boolean delayCompletion() { return m_delayCompletion; }
    /**
     * When true, a stroke that ends inside the overlay is added only after its drawer reports
     * completion; when false, it is added at touch end.
     */
    public void setDelayCompletion(boolean value) { m_delayCompletion = value; }

    // settings from the owner
    public boolean doNotClearOverlay() { return m_doNotClearOverlay; }
    /**
     * When true, receiveCompletionWithDrawer leaves the finished drawer on its layer instead of
     * removing it.
     */
    public void setDoNotClearOverlay(boolean value) { m_doNotClearOverlay = value; }

    public boolean markerModeEnabled() { return m_markerModeEnabled; }

    /**
     * With marker mode on and no explicit insert order, the order comes from
     * getMarkingOrderAtPoint at the stroke's start point, either at touch end or at drawer
     * completion.
     */
    public void setMarkerModeEnabled(boolean value) {
        m_markerModeEnabled = value;
    }

    /**
     * Counts only strokes that have ended and still await drawer completion; a stroke still being
     * drawn is not counted.
     */
    public boolean isDrawing() {
        boolean result = false;
        if (m_elementMap != null) {
            synchronized (m_elementMap) {
                if (m_elementMap.size() > 0) result = true;
            }
        }
        return result;
    }

    // =============================================================================================
    // DrInteraction

    @Override public DrInteraction.Type type() { return DrInteraction.Type.SIMPLE_DRAW; }

    @Override
    public void handleTouch(DrOvTouch touch) {
        // A null touch is logged and dropped.
        if (touch == null) {
            DrUtLogger.error(0, null);
            return;
        }

        // Touch types other than these four are ignored. beginTouch must come first, because it
        // creates the drawer, element and smoother state that the other handlers use.
        switch (touch.type()) {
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
        }
    }

    @Override
    public void destroy() {
        // While destruction is already postponed, another call does nothing; teardown happens
        // later from receiveCompletionWithDrawer.
        if ( ! m_delayingDestruction) {
            if (m_elementMap != null) {
                synchronized (m_elementMap) {
                    // If strokes are still pending, the object is handed to stockObject, and
                    // teardown waits until receiveCompletionWithDrawer sees no remaining strokes.
                    if (m_elementMap.size() > 0) {
                        m_delayingDestruction = true;
                        m_context.stockObject(this);
                        return;
                    }
                    int n = m_elementMap.size();
                    for (int i = 0; i < n; i++) {
                        DrSimpleStrokeElement element = m_elementMap.valueAt(i);
                        if (element.model() != null) {
                            DrAcModel.destroy(element.model());
                        }
                        element.destroy();
                    }
                    m_elementMap.clear();
                }
            }

            // Discards any stroke in progress before the helpers it uses are released below.
            cancel();

            if (m_orderMap != null) {
                synchronized (m_orderMap) {
                    m_orderMap.clear();
                    m_orderMap = null;
                }
            }

            if (m_markingPointMap != null) {
                synchronized (m_markingPointMap) {
                    m_markingPointMap.clear();
                    m_markingPointMap = null;
                }
            }

            // The instance must not get further touches after this, since beginTouch dereferences
            // m_context and m_smoother.
            m_context = null;
            m_smoother = null;
            m_pathUtility = null;
        }
    }

    @Override
    public boolean isActive() { return m_isActive; }

    @Override
    public void setIsActive(boolean isActive) { m_isActive = isActive; }

    // =============================================================================================
    // DrOvDrawerOwner

    @Override
    public void receiveCompletionWithDrawer(DrOvDrawer vanishingDrawer) {
        // The drawer uid is the key under which endTouch stored the element, the order and the
        // start point.
        int uid = vanishingDrawer.uid();
        DrStrokeElement        element;
        int                    remainingElementCount;
        synchronized (m_elementMap) {
            element = m_elementMap.get(uid);
            // The remaining count is read under the same lock as the removal, so the
            // deferred-destroy check below sees a consistent value.
            m_elementMap.remove(uid);
            remainingElementCount = m_elementMap.size();
        }
        
        // An order stored at touch end takes priority, and -1 is the default when none was stored.
        // Only in that case is the marking order looked up from the saved start point. For
        // example, with insertOrder 3 at touch end, order becomes 3 and the marking point is never
        // read.
        int order = -1;
        if (m_orderMap != null) synchronized (m_orderMap) {
            order = m_orderMap.get(uid, order);
        }
        if (order < 0 && m_markingPointMap != null) {
            synchronized (m_markingPointMap) {
                PointF value = m_markingPointMap.get(uid);
                if (value != null) {
                    order = m_context.getMarkingOrderAtPoint(value);
                }
            }
        }

        // No element is stored under the uid when the stroke was added directly at touch end, so
        // nothing is added twice.
        if (element != null && m_context != null) {
            addElement(element, order);
        }

        if ( ! doNotClearOverlay() && vanishingDrawer.layer() != null) {
            vanishingDrawer.layer().removeDrawer(vanishingDrawer);
        }

        // Finishes a deferred destroy once the last pending stroke has been handled. unstockObject
        // must run before destroy, because destroy sets m_context to null.
        if (m_delayingDestruction && remainingElementCount == 0) {
            m_delayingDestruction = false;
            m_context.unstockObject(this);
            destroy();
        }
    }

    // =============================================================================================
    // Privates

    // ---------------------------------------------------------------------------------------------
    // Events

    private void beginTouch(DrOvTouch useTouch) {
        // An undrawable start point marks the whole touch as ignored. Its moves are then skipped,
        // and its end or cancel only reset the flag.
        if ( ! m_context.checkDrawabilityAtPoint(useTouch.point())) {
            m_ignoreTouch = true;

        } else {
            // create style
            DrStSimplePenStyle simpleStyle = (DrStSimplePenStyle) m_context.getStrokeStyleForTouch(useTouch)
                    .cloneWithFamily(m_context.model());

            // create drawer
            m_drawer = new DrOvSimpleStrokeDrawer();
            // The cloned style is shared by the drawer and the element, so both use the same pen.
            m_drawer.setOwner(this);
            // Post-increment gives uids 0, 1, 2 and so on to successive strokes.
            m_drawer.setUid(m_idCounter++);
            m_drawer.setStyle(simpleStyle);
            // The stroke layer is looked up by the context's id on the touch's overlay; the cast
            // requires that layer to be a drawer layer.
            DrOvDrawerLayer layer = (DrOvDrawerLayer) useTouch.overlay().layerWithId(m_context.strokeLayerId());
            layer.addDrawer(m_drawer);

            // create element
            m_strokeElement = DrSimpleStrokeElement.newSimpleStrokeElementWithFamily(m_context.model(), m_context, null);
            m_strokeElement.setPenStyle(simpleStyle);

            // start smoothing
            m_smoother.beginAtPoint(useTouch.point());
            // Index 0 of the result points is the smoothed start point produced by beginAtPoint.
            PointF point = DrAcPointArray.pointAtIndex(0, m_smoother.resultPoints());

            // start path construction
            m_pathUtility.setBezierPoints(m_strokeElement.points());
            // Together with the points array above, this makes the path utility write straight
            // into the element's Bezier points, path and rects, so the element's geometry grows as
            // segments are built.
            m_pathUtility.setBezierPath(m_strokeElement.bezierPath());
            m_pathUtility.setPathRects(m_strokeElement.pathRects());
            m_pathUtility.setOptimizeForAcuteAngle(false);
            m_pathUtility.beginConstructionAtPoint(point);

            // start drawing
            m_drawer.begin();
            // The drawer path starts at the same smoothed point as the element path.
            m_drawer.moveToPoint(point);
        }
    }

    private void moveTouch(DrOvTouch useTouch) {
        if (m_ignoreTouch) {
            // do nothing

        } else {
            // get points
            int resultPointCount = DrAcPointArray.count(m_smoother.resultPoints());

            // record point, perform smoothing
            m_smoother.moveAtPoint(useTouch.point());

            // construct path
            PointF controlPoint = DrAcPointArray.pointAtIndex(resultPointCount++, m_smoother.resultPoints());
            // The count was read before moveAtPoint, so the new points start at that index. With 1
            // result point before the move, the control point is index 1 and the end point is
            // index 2.
            PointF endPoint = DrAcPointArray.pointAtIndex(resultPointCount++, m_smoother.resultPoints());
            // The end point is passed first, then the control point.
            m_pathUtility.addQuadCurveToPoint(endPoint, controlPoint);

            // build path in drawer
            if (m_pathUtility.startPointMoved()) {
                // When the utility shifts a segment's start, the drawer moves there too, so the
                // drawn path stays in step with the element's path.
                m_drawer.moveToPoint(m_pathUtility.lastStartPoint());
            }

            // add to drawer path
            switch (m_pathUtility.addedPathType()) {
                // The drawer repeats the kind of segment the utility chose: a curve, one line, or
                // a line to the control point followed by a line to the end.
                case QUAD_CURVE:
                    m_drawer.addQuadCurveToPoint(m_pathUtility.lastEndPoint(), m_pathUtility.lastControlPoint());
                    break;
                case SINGLE_LINE_SEGMENT:
                    m_drawer.addLineToPoint(m_pathUtility.lastEndPoint());
                    break;
                case DOUBLE_LINE_SEGMENTS:
                    m_drawer.addLineToPoint(m_pathUtility.lastControlPoint());
                    m_drawer.addLineToPoint(m_pathUtility.lastEndPoint());
                    break;
            }

            // output temporary quad curve along the inference path
            if (DrAcPointArray.count(m_smoother.inferentialPoints()) == 2) {
                // With exactly two inferential points, index 1 is the end and index 0 the control
                // of a provisional curve drawn ahead of the built path.
                m_drawer.addTemporaryQuadCurveToPoint(
                        DrAcPointArray.pointAtIndex(1, m_smoother.inferentialPoints()),
                        DrAcPointArray.pointAtIndex(0, m_smoother.inferentialPoints())
                );
            }
        }
    }

    private void endTouch(DrOvTouch useTouch) {
        if (m_ignoreTouch) {
            // Ending an ignored touch only clears the flag for the next touch.
            m_ignoreTouch = false;

        } else {
            // get points
            int resultPointCount = DrAcPointArray.count(m_smoother.resultPoints());

            // perform smoothing and record last point on scribble
            int count = m_smoother.endAtPoint(useTouch.point());

            // construct path
            for (int i = 0; i < count; i+=2) {
                // endAtPoint returns how many result points it added, and they are used in
                // control/end pairs. A count of 4 starting at index n gives two curves, at n, n+1
                // and n+2, n+3.
                PointF controlPoint = DrAcPointArray.pointAtIndex(resultPointCount++, m_smoother.resultPoints());
                PointF endPoint = DrAcPointArray.pointAtIndex(resultPointCount++, m_smoother.resultPoints());
                m_pathUtility.addQuadCurveToPoint(endPoint, controlPoint);

                // build path in drawer
                if (m_pathUtility.startPointMoved()) {
                    // Same start-point sync as in moveTouch.
                    m_drawer.moveToPoint(m_pathUtility.lastStartPoint());
                }

                // add to drawer path
                switch (m_pathUtility.addedPathType()) {
                    case QUAD_CURVE:
                        m_drawer.addQuadCurveToPoint(m_pathUtility.lastEndPoint(), m_pathUtility.lastControlPoint());
                        break;
                    case SINGLE_LINE_SEGMENT:
                        m_drawer.addLineToPoint(m_pathUtility.lastEndPoint());
                        break;
                    case DOUBLE_LINE_SEGMENTS:
                        m_drawer.addLineToPoint(m_pathUtility.lastControlPoint());
                        m_drawer.addLineToPoint(m_pathUtility.lastEndPoint());
                        break;
                }
            }

            // store paths in the element
            m_strokeElement.updatePoints(m_strokeElement.points());

            // complete drawing in drawer
            boolean shouldDraw = useTouch.overlay().containsPoint(useTouch.point());
            // Completion is delayed only when the touch ends inside the overlay and
            // delayCompletion is on. Otherwise the element is added right away, with its order
            // resolved here.
            if (shouldDraw && delayCompletion()) {
                int uid = m_drawer.uid();
                synchronized (m_elementMap) {
                    // From here the map holds the element until receiveCompletionWithDrawer
                    // removes and adds it.
                    m_elementMap.put(uid, m_strokeElement);
                }
                // At most one of order or marking point is stored; receiveCompletionWithDrawer
                // checks the order first.
                if (insertOrder() >= 0) {
                    synchronized (m_orderMap) {
                        m_orderMap.put(uid, insertOrder());
                    }
                } else if (markerModeEnabled()) {
                    synchronized (m_markingPointMap) {
                        m_markingPointMap.put(uid, useTouch.startPoint());
                    }
                }
            } else {
                int order = insertOrder();
                if (order < 0 && markerModeEnabled()) {
                    // The marking order is taken at the touch's start point, not where it ended.
                    order = m_context.getMarkingOrderAtPoint(useTouch.startPoint());
                }
                addElement(m_strokeElement, order);
            }
            // Inside the overlay the drawer is ended normally; otherwise it is cancelled and taken
            // off its layer.
            if (shouldDraw) {
                m_drawer.end();

            } else {
                m_drawer.cancel();
                if (m_drawer.layer() != null) {
                    m_drawer.layer().removeDrawer(m_drawer);
                }
            }

            // done all processing
            m_smoother.clear();
            m_pathUtility.clearConstruction();
            // Releasing these references leaves the element with the map or the command, and lets
            // the next beginTouch create fresh ones.
            m_drawer = null;
            m_strokeElement = null;
        }
    }

    private void cancelTouch(DrOvTouch useTouch) {
        if (m_ignoreTouch) {
            // Cancelling an ignored touch only clears the flag.
            m_ignoreTouch = false;

        } else {
            // A cancelled stroke is discarded and nothing is added.
            cancel();
        }
    }

    private void cancel() {
        // Only the stroke in progress is discarded; elements already waiting in the maps are left
        // alone.
        if (m_strokeElement != null) {
            if (m_strokeElement.model() != null) {
                // The element's model is destroyed before the element itself.
                DrAcModel.destroy(m_strokeElement.model());
            }
            m_strokeElement.destroy();
            m_strokeElement = null;
        }
        if (m_drawer != null) {
            m_drawer.cancel();
            if (m_drawer.layer() != null) {
                m_drawer.layer().removeDrawer(m_drawer);
            }
            m_drawer = null;
        }
        // The null checks let this run after destroy has released the smoother and the path
        // utility.
        if (m_smoother != null) {
            m_smoother.clear();
        }
        if (m_pathUtility != null) {
            m_pathUtility.clearConstruction();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Element operation

    private void addElement(DrElement element, int order) {
        // generate information
        element.setInformation(m_context.generateInformation());

        // create command direction
        DrAddRemoveDirection addRemoveDirection = (DrAddRemoveDirection)
                (new DrAddRemoveDirection().initWithContext(m_context));
        // The order is passed on unchanged, including a negative value when none was resolved.
        addRemoveDirection.addElement(element, order, null);

        // create command
        DrCommand command = new DrCommand(m_context);
        command.setDirection(addRemoveDirection);
        // The add is sent as a permanent change to every collaborator and executed with REGISTER.
        command.setCollaborationType(DrCollaborationType.PERMANENT);
        command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);

        // execute command
        m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
    }
}
