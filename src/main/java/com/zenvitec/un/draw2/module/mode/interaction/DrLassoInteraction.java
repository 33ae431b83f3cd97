/*
 * Turns a finger drag into a lasso that selects drawing elements, and turns a tap into a pick of
 * one element. beginTouch, moveTouch and endTouch run in that order for each gesture. They pass
 * touch points through a middle-point smoother, append each smoothed quadratic piece to an overlay
 * drawer and to m_path, and hit-test every piece against the mesh through m_searchContext, whose
 * owner is this object. The mesh reports hits back through receiveHitReportWithId, which fills
 * m_elementMap and m_inclusionMap. endTouch closes the loop, tests the enclosed area, filters by
 * group and runs a select command, then either keeps the drawn lasso or cancels it.
 */
package com.zenvitec.un.draw2.module.mode.interaction;

import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.share.Path;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.group.DrGrGroupManager;
import com.zenvitec.un.draw2.library.mesh.DrMsSearchContext;
import com.zenvitec.un.draw2.library.mesh.DrMsSearchOwner;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawer;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerLayer;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerOwner;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvSimpleStrokeDrawer;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.library.utility.smoother.DrUtMiddlePointSmoother;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrSelectDirection;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.selection.DrLasso;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DrLassoInteraction implements DrInteraction, DrOvDrawerOwner, DrMsSearchOwner
{
    /**
     * Last raw touch point that passed the movement threshold; moveTouch measures distance from
     * it, not from the smoothed curve.
     */
    private final PointF               m_prevPoint              = new PointF();
    /**
     * Smoothed first point of the stroke; endTouch compares the final smoothed point with it to
     * decide whether a closing segment must be searched.
     */
    private final PointF               m_startPoint             = new PointF();
    private boolean                    m_isActive;
    private DrModuleContext            m_context;
    private DrOvSimpleStrokeDrawer     m_drawer;
    private Path                       m_path;
    /**
     * Fill alpha of the lasso style, saved in beginTouch while the fill is forced to 0 during
     * drawing, and put back in endTouch only when a selection is kept.
     */
    private float                      m_fillAlpha;
    private float                      m_hitTestMargin;
    private float                      m_movementThreshold;
    /**
     * Set once any move passes the threshold; endTouch uses it to tell a lasso from a tap.
     */
    private boolean                    m_moved;
    /**
     * Every element hit by any search during this gesture, keyed by id; checkExclusionWithId
     * reports these ids as excluded, and a repeated hit only overwrites the same entry.
     */
    private HashMap<DrUtId, DrElement> m_elementMap;
    /**
     * Filled only in inclusion-only mode, with elements whose sample points all lie inside the
     * closed lasso; endTouch may replace it with a group-filtered copy.
     */
    private HashMap<DrUtId, DrElement> m_inclusionMap;
    private boolean                    m_inclusionOnly          = false;
    private DrUtMiddlePointSmoother    m_smoother;
    private DrMsSearchContext          m_searchContext;

    public DrLassoInteraction(DrModuleContext context)
    {
        super();
        m_context = context;

        m_smoother = new DrUtMiddlePointSmoother();
        m_smoother.setSmoothness(m_context.settings().lassoSmoothness);

        m_elementMap = new HashMap<DrUtId, DrElement>();

        m_inclusionMap = new HashMap<DrUtId, DrElement>();

        m_searchContext = new DrMsSearchContext();
        // The search context calls back into this object, so destroy must clear this link.
        m_searchContext.owner = this;

        setInclusionOnly(false);
    }

    // inclusionOnly
    // true  - select only included elements.
    // false - select included and crossing elements.
    //
    // default is false.

    public boolean inclusionOnly()
    {
        return m_inclusionOnly;
    }

    public void setInclusionOnly(boolean inclusionOnly)
    {
        m_inclusionOnly = inclusionOnly;
    }

    //
    // --- DrInteraction ---
    //

    @Override
    public Type type()
    {
        return Type.LASSO;
    }

    @Override
    public void handleTouch(DrOvTouch touch)
    {
        // A null touch is logged and ignored.
        if (touch == null)
        {
            DrUtLogger.error(0, null);
            return;
        }

        switch (touch.type())
        {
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

        // Long presses are left to other interactions; the lasso ignores them.
        case LONG_PRESSED:
            break;

        default:
            break;
        }
    }

    @Override
    public void destroy()
    {
        // cancel runs first because it still uses m_smoother, which is released just below.
        cancel();

        m_context = null;

        m_smoother = null;

        if (m_searchContext != null)
        {
            m_searchContext.owner = null;
            m_searchContext = null;
        }
    }

    @Override
    public boolean isActive()
    {
        return m_isActive;
    }

    @Override
    public void setIsActive(boolean isActive)
    {
        m_isActive = isActive;
    }

    //
    // --- DrOvDrawerOwner ---
    //

    @Override
    public void receiveCompletionWithDrawer(DrOvDrawer drawer)
    {
        // do nothing
    }

    //
    // --- DrMsSearchOwner ---
    //

    @Override
    public boolean checkExclusionWithId(DrUtId uid)
    {
        // Exclusion elements which are already hit.
        return (m_elementMap.get(uid) != null) ? true : false;
    }

    /**
     * Called back by the mesh search for each candidate element. The test it applies depends on
     * m_searchContext.type, which is set just before each search call.
     */
    @Override
    public void receiveHitReportWithId(DrUtId uid, RectEx block, int index)
    {
        PointF samplePoint;

        // An id that has no live element is logged and skipped.
        DrElement element = m_context.elementManager().getElementById(uid);
        if (element == null)
        {
            DrUtLogger.error(0, DrUtIdGenerator.stringFromId(uid));
            return;
        }

        switch (m_searchContext.type)
        {
        case HIT_TEST_WITH_POINT:
        {
            // point -> element
            if (element.distanceToPoint(m_searchContext.point1, index) <= m_hitTestMargin)
            {
                m_elementMap.put(uid, element);
            }
            break;
        }

        case HIT_TEST_WITH_SEGMENT:
        {
            // segment -> element
            if (element.distanceToSegment(m_searchContext.point1, m_searchContext.point2, index) == 0)
            {
                m_elementMap.put(uid, element);
            }
            break;
        }

        case HIT_TEST_WITH_AREA:
        {
            // area -> element

            boolean inclusion = true; // all points are included in area.

            // Without inclusion-only, the first sample point inside the path accepts the element.
            // With inclusion-only, the first sample point outside rejects it. For sample points
            // [out, in, out], normal mode ends true at the second point, while inclusion-only ends
            // false at the first.
            for (int i = 0; i < element.samplePointCount(); i++)
            {
                samplePoint = element.samplePointAtIndex(i);

                if (IOSUtil.CGPathContainsPoint(m_path, null, samplePoint, true))
                {
                    if (inclusionOnly() == false)
                    {
                        inclusion = true;
                        break;
                    }
                }
                else
                {
                    inclusion = false;
                    if (inclusionOnly())
                    {
                        break;
                    }
                }
            }

            // An element with zero sample points leaves inclusion true, so it is accepted in both
            // modes.
            if (inclusion)
            {
                m_elementMap.put(uid, element);

                if (inclusionOnly())
                {
                    m_inclusionMap.put(uid, element);
                }
            }
            break;
        }

        default:
        {
            DrUtLogger.error(1, null);
            break;
        }
        }
    }

    //
    // --- action ---
    //

    private void beginTouch(DrOvTouch touch)
    {
        DrStSimplePenStyle lassoStyle = (DrStSimplePenStyle)m_context.getLassoStyleForTouch(touch).cloneWithFamily(null);

        // hitTestMargin

        float zoom = m_context.displayZoom();
        // Scaled by the inverse of the display zoom; for example, a setting of 20 at zoom 2 gives
        // 10. The value is also copied into the search context.
        m_hitTestMargin = m_context.settings().hitTestMargin / zoom;
        m_searchContext.hitTestMargin = m_hitTestMargin;

        // movementThreshold

        m_movementThreshold = m_context.settings().lassoMovementThreshold / zoom;

        // m_drawer

        m_drawer = new DrOvSimpleStrokeDrawer();
        m_drawer.setOwner(this);
        m_drawer.setStyle(lassoStyle);

        // add drawer

        DrOvDrawerLayer dlayer = (DrOvDrawerLayer)touch.overlay().layerWithId(m_context.lassoLayerId());
        dlayer.addDrawer(m_drawer);

        // no fill when drawing in progress

        m_fillAlpha = m_drawer.style().fillAlpha();
        // The fill stays hidden while the stroke is open.
        m_drawer.style().setFillAlpha(0);

        // m_path

        m_path = Path.create();

        // smoother

        m_smoother.beginAtPoint(touch.point());
        PointArray resultPoints = m_smoother.resultPoints();
        // The first smoothed point, not the raw touch, starts both the drawer and the path, so
        // they join the curves appended later.
        PointF startPoint = DrAcPointArray.pointAtIndex(0, resultPoints);

        m_drawer.begin();
        m_drawer.moveToPoint(startPoint);

        m_path.moveTo(startPoint.x, startPoint.y);

        // flags etc.

        m_moved = false;

        // The raw point is stored for threshold checks, while the smoothed point marks where the
        // loop starts.
        m_prevPoint.set(touch.point());

        m_startPoint.set(startPoint);
    }

    private void moveTouch(DrOvTouch touch)
    {
        float distance = DrUtPathUtility.getDistanceBetweenPoints(touch.point(), m_prevPoint);
        // A move shorter than the threshold from the last accepted point is dropped entirely, so
        // it neither extends the stroke nor sets m_moved.
        if (distance < m_movementThreshold)
        {
            return;
        }

        // smoother

        int i1 = DrAcPointArray.count(m_smoother.resultPoints()) - 1;

        // i1 indexes the last smoothed point before this move. moveAtPoint appends two more
        // points, which are read at i1+1 and i1+2 as the control and end points of a quadratic
        // that starts at p1.
        PointF p1 = DrAcPointArray.pointAtIndex(i1++, m_smoother.resultPoints());

        m_smoother.moveAtPoint(touch.point());

        PointF p2 = DrAcPointArray.pointAtIndex(i1++, m_smoother.resultPoints());
        PointF p3 = DrAcPointArray.pointAtIndex(i1++, m_smoother.resultPoints());

        searchAndDrawWithStartPoint(p1, p2, p3);

        // flags

        m_moved = true;
        m_prevPoint.set(touch.point());
    }

    private void endTouch(DrOvTouch touch)
    {
        PointF prevPoint;
        // A lasso is kept only if the finger moved and something is selected; the flag is cleared
        // below when the selection map is empty.
        boolean needsSelection = m_moved;

        if (m_moved)
        {
            // smoother

            int i1 = DrAcPointArray.count(m_smoother.resultPoints()) - 1;

            prevPoint = DrAcPointArray.pointAtIndex(i1++, m_smoother.resultPoints());

            // endAtPoint returns how many points it appended. They are consumed as control/end
            // pairs, each curve starting at the previous end; for example, 4 points give two
            // curves.
            int resultPointCount = m_smoother.endAtPoint(touch.point());

            for (int i = 0; i < resultPointCount; i += 2)
            {
                PointF p1 = prevPoint;
                PointF p2 = DrAcPointArray.pointAtIndex(i1++, m_smoother.resultPoints());
                PointF p3 = DrAcPointArray.pointAtIndex(i1++, m_smoother.resultPoints());

                searchAndDrawWithStartPoint(p1, p2, p3);

                prevPoint = p3;
            }

            // m_path

            m_path.close();

            // search segment

            if (IOSUtil.CGPointEqualToPoint(m_startPoint, prevPoint) == false)
            {
                m_searchContext.type = DrMsSearchContext.DrMsSearchType.HIT_TEST_WITH_SEGMENT;
                m_searchContext.point1 = prevPoint;
                m_searchContext.point2 = m_startPoint;
                m_context.meshManager().searchWithContext(m_searchContext);
            }

            // search area

            m_searchContext.type = DrMsSearchContext.DrMsSearchType.HIT_TEST_WITH_AREA;
            m_searchContext.area = m_path;
            m_context.meshManager().searchWithContext(m_searchContext);
        }
        else
        {
            // search point

            m_searchContext.type = DrMsSearchContext.DrMsSearchType.HIT_TEST_WITH_POINT;
            m_searchContext.point1 = touch.point();
            m_context.meshManager().searchWithContext(m_searchContext);
        }

        // filtering in the case of inclusionOnly

        if (inclusionOnly() && m_inclusionMap.size() > 0)
        {
            HashMap<DrUtId, DrElement> map = new HashMap<DrUtId, DrElement>();
            Set<DrUtId> joinedGroups = new HashSet<DrUtId>();
            DrGrGroupManager groupManager = m_context.groupManager();

            for (DrElement element : m_inclusionMap.values())
            {
                Set<DrUtId> groups = groupManager.getGroupsContainingMember(element.uid(), true, true);

                if ((groups == null) || (groups.size() == 0))
                {
                    // not in group
                    map.put(element.uid(), element);
                    continue;
                }

                for (DrUtId groupId : groups)
                {
                    // do not process twice
                    if (joinedGroups.contains(groupId) == true)
                    {
                        continue;
                    }

                    Set<DrUtId> members = groupManager.getMembersOfGroup(groupId);

                    boolean allOfMaxMembersAreIncluded = true;

                    for (DrUtId memberId : members)
                    {
                        if (m_inclusionMap.get(memberId) == null)
                        {
                            allOfMaxMembersAreIncluded = false;
                            break;
                        }
                    }

                    if (allOfMaxMembersAreIncluded)
                    {
                        for (DrUtId memberId : members)
                        {
                            map.put(memberId, m_inclusionMap.get(memberId));
                        }
                    }

                    // mark group as checked
                    joinedGroups.add(groupId);
                }
            }

            // The filtered copy replaces the inclusion map and is what gets selected.
            m_inclusionMap = map;
        }

        // makeSelection

        HashMap<DrUtId, DrElement> selectMap;
        if (inclusionOnly())
        {
            // Inclusion-only mode selects from the filtered map; otherwise everything hit, whether
            // crossing or inside, is selected.
            selectMap = m_inclusionMap;
        }
        else
        {
            selectMap = m_elementMap;
        }

        if (selectMap.size() > 0)
        {
            // perform command direction

            DrSelectDirection direction = new DrSelectDirection();
            direction = (DrSelectDirection)direction.initWithContext(m_context);

            direction.setOverlay(touch.overlay());
            direction.setTouch(touch);

            // A lasso selects every element in the map at once.
            if (m_moved)
            {
                // select all elements

                for (DrElement element : selectMap.values())
                {
                    direction.selectElement(element);
                }
            }
            else
            {
                // select top most element in selectElements
                List<DrUtId> elementIds = m_context.elementManager().getSortedElementIdsByAscending(true, selectMap.keySet());
                if (elementIds.size() > 0)
                {
                    DrElement element = selectMap.get(elementIds.get(elementIds.size() - 1));
                    direction.selectElement(element);
                }
                else
                {
                    DrUtLogger.error(0, null);
                }

                direction.setTouchPosition(touch.point());
            }

            // command

            DrCommand command = new DrCommand(m_context);
            command.setDirection(direction);
            m_context.commandManager().executeCommand(command, DrCommandExecutionType.NORMAL);
        }
        else
        {
            needsSelection = false;
        }

        // completion

        if (needsSelection == true)
        {
            // restore fill
            m_drawer.style().setFillAlpha(m_fillAlpha);

            // drawer
            m_drawer.close();
            m_drawer.end();
            m_drawer.repaint();

            // keep lasso
            DrLasso lasso = new DrLasso(m_drawer, m_path);
            m_context.keepLassoForTouch(touch, lasso);

            // reset
            m_elementMap.clear();
            m_inclusionMap.clear();
            m_smoother.clear();
            m_drawer = null;
            m_path = null;
        }
        else
        {
            // Taps and lassos that select nothing discard the stroke and clear all state.
            cancel();
        }
    }

    private void cancelTouch(DrOvTouch touch)
    {
        cancel();
    }

    /**
     * Tolerates repeated calls and calls after destroy, because each member is null-checked. The
     * drawer is removed from its layer before it is dropped.
     */
    private void cancel()
    {
        if (m_drawer != null)
        {
            m_drawer.cancel();

            if (m_drawer.layer() != null)
            {
                m_drawer.layer().removeDrawer(m_drawer);
            }

            m_drawer = null;
        }

        if (m_elementMap != null)
        {
            m_elementMap.clear();
        }

        if (m_inclusionMap != null)
        {
            m_inclusionMap.clear();
        }

        if (m_smoother != null)
        {
            m_smoother.clear();
        }

        m_path = null;
    }

    /**
     * Hit-tests one smoothed quadratic piece as straight segments, then appends the same curve to
     * the drawer and m_path. This keeps the drawn stroke and the area path identical.
     */
    private void searchAndDrawWithStartPoint(PointF startPoint, PointF controlPoint, PointF endPoint)
    {
        m_searchContext.type = DrMsSearchContext.DrMsSearchType.HIT_TEST_WITH_SEGMENT;

        // When the control point equals an end, the curve is a straight line from start to end.
        // When all three points coincide, the piece has zero length and is neither searched nor
        // drawn.
        if (IOSUtil.CGPointEqualToPoint(startPoint, controlPoint))
        {
            if (IOSUtil.CGPointEqualToPoint(controlPoint, endPoint))
            {
                return;
            }

            m_searchContext.point1 = startPoint;
            m_searchContext.point2 = endPoint;
            m_context.meshManager().searchWithContext(m_searchContext);
        }
        else if (IOSUtil.CGPointEqualToPoint(controlPoint, endPoint))
        {
            m_searchContext.point1 = startPoint;
            m_searchContext.point2 = endPoint;
            m_context.meshManager().searchWithContext(m_searchContext);
        }
        else if (IOSUtil.CGPointEqualToPoint(startPoint, endPoint))
        {
            m_searchContext.point1 = startPoint;
            m_searchContext.point2 = DrUtPathUtility.getPointOnQuadCurve(startPoint, controlPoint, endPoint, 0.5f);
            m_context.meshManager().searchWithContext(m_searchContext);
        }
        else
        {
            // A general curve is searched as the polyline between consecutive approximation
            // points.
            PointArray approximatePoints = DrUtPathUtility.getApproximateSegmentsOfQuadCurve(startPoint, controlPoint, endPoint);

            PointF p0, p1;

            p0 = DrAcPointArray.pointAtIndex(0, approximatePoints);

            for (int i = 1; i < DrAcPointArray.count(approximatePoints); i++)
            {
                p1 = DrAcPointArray.pointAtIndex(i, approximatePoints);

                m_searchContext.point1 = p0;
                m_searchContext.point2 = p1;
                m_context.meshManager().searchWithContext(m_searchContext);

                p0 = p1;
            }
        }

        // Drawing happens only after the search, for every piece that was not skipped above.
        m_drawer.addQuadCurveToPoint(endPoint, controlPoint);

        m_path.quadTo(controlPoint.x, controlPoint.y, endPoint.x, endPoint.y);
    }
}
